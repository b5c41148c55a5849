package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.AppServerCache;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Reads the cash-in summary of a route control from its invoices. */
@Repository
public class PDCashInSummary
{
	private AppServerCache appServerCache;

	/** The invoices of the route control on which cash was collected, and the cash. */
	public void loadDTOCashInSummaryForCOD(DTOCashInSummary dto) throws ServerArchipelException
	{
		// Only invoices with cash collected count. The coalesce turns the sum over no rows (null)
		// into 0.
		double[] result = sum("select count(*), coalesce(sum(CASHCOLLECTED), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and DOCUMENTTYPE = 1"
				+ " and CASHCOLLECTED <> 0", dto.getRouteControlID());
		dto.setCodInvoiceCount((int) result[0]);
		dto.setCodAmount(result[1]);
	}

	/** The invoices of the route control and the amount they charge. */
	public void loadDTOCashInSummaryForCharge(DTOCashInSummary dto) throws ServerArchipelException
	{
		double[] result = sum("select count(*), coalesce(sum(PAYTHISAMOUNT), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and DOCUMENTTYPE = 1",
				dto.getRouteControlID());
		dto.setChargeInvoiceCount((int) result[0]);
		dto.setChargeAmount(result[1]);
	}

	/** The settled invoices (status IN/2) of the route control and their amount. */
	public void loadDTOCashInSummaryForTotalSettled(DTOCashInSummary dto) throws ServerArchipelException
	{
		// The settled status id is looked up by its code pair IN/2 for the default locale, not
		// fixed in the SQL.
		long settled = appServerCache.getStatusID("IN", "2", Locale.getDefault());
		double[] result = sum("select count(*), coalesce(sum(PAYTHISAMOUNT), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and DOCUMENTTYPE = 1"
				+ " and STATUS_ID = ?", dto.getRouteControlID(), settled);
		dto.setSettledInvoiceCount((int) result[0]);
		dto.setTotalSettled(result[1]);
	}

	/**
	 * Both columns come back as double, so the count is cast back to int by the callers.
	 */
	private static double[] sum(String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			rs.next();
			return new double[] { rs.getDouble(1), rs.getDouble(2) };
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// If handle returns, the caller gets zeros: no invoices, no amount.
			return new double[2];
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
