package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;

/** Route control data worked out from several tables. */
@Component
public class RouteControlProcessor implements IABSInjectable
{
	private DeliverySchemeProcedures deliverySchemeProcedures;

	/**
	 * The date from which an adjustment of the invoice line applies by default: the first delivery
	 * day of the invoice's delivered customer after the invoice date; null when the line or a
	 * delivery day is not found.
	 */
	public Date getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException
	{
		Date invoiceDate = null;
		long customerID = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select IH.INVOICEDATE, IH.DELTOCUSTOMER_LINK_ID from INVOICEHEADER IH "
					+ "join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID where IL.INVOICELINE_ID = ?");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				invoiceDate = rs.getDate(1);
				customerID = rs.getLong(2);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// No row, a null invoice date or a customer id of 0 or less all give null without asking
		// for a delivery date.
		if (invoiceDate == null || customerID <= 0)
			return null;
		try
		{
			// The search starts one day after the invoice date, so a delivery on the invoice date
			// itself never counts. An invoice of the 10th looks from the 11th on.
			return deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(invoiceDate, 1), customerID, -1, 0, true, false);
		}
		catch (ServerArchipelException e)
		{
			// the customer has no delivery day: the caller takes its own default
			return null;
		}
	}
}
