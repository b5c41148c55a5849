package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The customer's stock charge prices (table CUSTOMERSTOCKCHARGEPRICE, rows by customer). */
@Repository
public class PDCustomerStockChargePrice implements IPDCustomerStockChargePrice
{
	/** Removes all the customer's prices; without writeToLog a failure is thrown without being written to the log. */
	@Override
	public void removeAll(long customerID, boolean writeToLog) throws ServerArchipelException
	{
		// This deletes every row of the customer.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from CUSTOMERSTOCKCHARGEPRICE where CUSTOMER_ID = ?"))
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
