/*
 * Lists and deletes the links in INVOICEAPPENDIXPERCUSTOMER between a customer and invoice
 * appendixes. Each statement is prepared on Transaction.getConnection() and closed by
 * try-with-resources.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The appendixes a customer's invoices get (table INVOICEAPPENDIXPERCUSTOMER: customer and appendix). */
@Repository
public class PDCustomerInvoiceAppendix implements IPDCustomerInvoiceAppendix
{
	/** The customer's appendixes (its links have no active state, so onlyActive takes them all). */
	@Override
	public ArrayList loadAllCustomerInvoiceAppendixes(long customerID, boolean onlyActive) throws ServerArchipelException
	{
		// Each appendix is built from its id only, in ascending id order; a customer with no links
		// gives an empty list, never null.
		ArrayList<InvoiceAppendix> appendixes = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select INVOICEAPPENDIX_ID from INVOICEAPPENDIXPERCUSTOMER where CUSTOMER_ID = ? "
				+ "order by INVOICEAPPENDIX_ID"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					appendixes.add(new InvoiceAppendix(rs.getLong(1)));
			}
		}
		catch ( SQLException e)
		{
			// If handle returns, the rows read before the failure are still returned.
			ExceptionHandlerServer.handle(e);
		}
		return appendixes;
	}

	/** The customer's invoices no longer get the appendix. */
	@Override
	public void removeCustomerInvoiceAppendix(long customerID, long invoiceAppendixID) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from INVOICEAPPENDIXPERCUSTOMER where CUSTOMER_ID = ? and INVOICEAPPENDIX_ID = ?"))
		{
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceAppendixID);
			// The row count is not checked, so removing a link that is absent passes silently.
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
