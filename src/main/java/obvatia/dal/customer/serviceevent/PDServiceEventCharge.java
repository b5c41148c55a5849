/*
 * Implements service event charge storage with single SQL statements run through PDQueries.
 * Deletion and the charged check both filter by rental quantity adjustment id. The reset builds
 * one update over all the given invoice ids and stamps it with the current system user and time.
 */
package obvatia.dal.customer.serviceevent;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDQueries;
import obvatia.exceptions.ServerArchipelException;

/**
 * The charges of service events (restocking fees, preparation charges) of rental quantity
 * adjustments (table SERVICEEVENTCHARGE; status 0 open, 1 charged on the invoice INVOICEHEADER_ID).
 */
@Repository
public class PDServiceEventCharge implements IPDServiceEventCharge
{
	private static final int STATUS_OPEN = 0;
	private static final int STATUS_CHARGED = 1;

	@Override
	public void deleteServiceEventChargeForRQA(long rentalQuantityAdjustmentID) throws ServerArchipelException
	{
		PDQueries.update("delete from SERVICEEVENTCHARGE where RENTALQTYADJUSTMENT_ID = ?", rentalQuantityAdjustmentID);
	}

	@Override
	public boolean existsServiceEventChargeWithStatusChargedForRQA(long rentalQuantityAdjustmentID) throws ServerArchipelException
	{
		// A count above zero means at least one charge of the adjustment is already on an invoice.
		return PDQueries.queryLong("select count(*) from SERVICEEVENTCHARGE where RENTALQTYADJUSTMENT_ID = ? and STATUS = ?", 0, rentalQuantityAdjustmentID, STATUS_CHARGED) > 0;
	}

	/** The charges charged on the invoices are open again, on no invoice. */
	@Override
	public void resetServiceEventCharges(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException
	{
		// Null or empty input returns before any SQL is built, since an empty in () list is not
		// valid SQL.
		if ( invoiceHeaders == null || invoiceHeaders.isEmpty() )
			return;
		// Parameter order must match the placeholders: status, user, timestamp, then one id per
		// invoice. For example, two invoices give five parameters and in (?, ?).
		ArrayList<Object> params = new ArrayList<>();
		params.add(STATUS_OPEN);
		params.add(ServerSessionMgr.getCurrentSysUserID());
		params.add(new Timestamp(System.currentTimeMillis()));
		for ( InvoiceHeader ih : invoiceHeaders)
			params.add(ih.getID());
		PDQueries.update("update SERVICEEVENTCHARGE set STATUS = ?, INVOICEHEADER_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID in ("
				+ String.join(", ", Collections.nCopies(invoiceHeaders.size(), "?")) + ")", params.toArray());
	}
}
