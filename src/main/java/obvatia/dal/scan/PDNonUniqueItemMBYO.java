package obvatia.dal.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.invgen.DTOMerchandiseBuyout;
import obvatia.exceptions.ServerArchipelException;

/**
 * The non-unique garments customers buy out (NONUNIQUEITEMMBYO, written by MBYOProcessing):
 * charged from the start date of the buy-out on, once; no value is kept per item, so at price 0.
 */
@Repository
public class PDNonUniqueItemMBYO implements IPDNonUniqueItemMBYO
{
	/** The buy-out of the garments the work order line replaces, not yet charged, is charged from today on. */
	@Override
	public void updateChargeAfterDate(long workOrderLineID) throws ServerArchipelException
	{
		// Rows already on an invoice line keep their start date, so a charged buy-out is not moved
		// or charged again.
		GarmentJdbc.update("update NONUNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null "
				+ "and REPLACEMENTWORKORDERLINE_ID = ?", new Date(System.currentTimeMillis()), ServerSessionMgr.getCurrentSysUserID(),
				new Timestamp(System.currentTimeMillis()), workOrderLineID);
	}

	/** One line per garment of the customer's wearer inventories, its buy-out started by the date and not yet charged. */
	@Override
	public ArrayList<DTOMerchandiseBuyout> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException
	{
		// Columns are read by PDUniqueItemMBYO::readBuyout, so their order must match what it
		// expects; the constant 0 is the price, since no value is kept per item. Only rows without
		// an invoice line qualify, so a charged garment is not returned again.
		return new ArrayList<>(GarmentJdbc.queryList("select M.NONUNIQUEITEM_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, "
				+ "WI.WEAREREMPLOYMENT_ID, 1, 0 from NONUNIQUEITEMMBYO M join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = M.WEARERINVENTORY_ID "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID "
				+ "where W.CUSTOMER_ID = ? and M.INVOICELINE_ID is null and M.FLAGSTARTDATE <= ? order by M.NONUNIQUEITEM_ID",
				PDUniqueItemMBYO::readBuyout, customerID, date));
	}

	/** The garments (DTOMerchandiseBuyout) are marked charged on their invoice line. */
	@Override
	public void updateMBYOInvoiceLine(List<?> items) throws ServerArchipelException
	{
		for ( Object o : items )
		{
			// An element that is not a DTOMerchandiseBuyout throws ClassCastException after
			// earlier elements were already updated.
			DTOMerchandiseBuyout item = (DTOMerchandiseBuyout) o;
			// An item ID without a NONUNIQUEITEMMBYO row matches nothing and changes nothing.
			GarmentJdbc.update("update NONUNIQUEITEMMBYO set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?",
					item.getInvoiceLineID(), ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()), item.getItemID());
		}
	}
}
