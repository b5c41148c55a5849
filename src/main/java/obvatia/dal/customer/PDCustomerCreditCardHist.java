/*
 * Answers whether a customer has any archived earlier card by counting that customer's history
 * rows.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The cards a customer had before its present one (table CUSTOMERCREDITCARDHIST, written by PDCustomerCreditCard's store). */
@Repository
public class PDCustomerCreditCardHist implements IPDCustomerCreditCardHist
{
	@Override
	public boolean hasCreditCardHistory(long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select count(*) from CUSTOMERCREDITCARDHIST where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A count above zero means history exists; if handle returns after a failure, the
			// answer is false.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally
		{
			// Closes the result set and the statement on every path.
			DbUtils.close(rs, stmt);
		}
	}
}
