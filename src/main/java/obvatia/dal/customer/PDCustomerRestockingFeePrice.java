package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The customer's restocking fee prices (table CUSTOMERRESTOCKINGFEEPRICE, rows by customer). */
@Repository
public class PDCustomerRestockingFeePrice implements IPDCustomerRestockingFeePrice
{
	/** Removes all the customer's prices; without writeToLog a failure is thrown without being written to the log. */
	@Override
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CUSTOMERRESTOCKINGFEEPRICE where CUSTOMER_ID = ?"))
		{
			stmt.setLong(1, customerID);
			// The deleted count is not checked, so a customer without prices passes without error.
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e, "", "", true, writeToLog);
		}
	}
}
