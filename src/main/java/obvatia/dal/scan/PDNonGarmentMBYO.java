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

/** The non garment items customers buy out (NONGARMENTMBYO): quantity and price per item, charged once. */
@Repository
public class PDNonGarmentMBYO implements IPDNonGarmentMBYO
{
	/** The customer's items bought out by the date and not yet charged. */
	@Override
	public ArrayList<DTOMerchandiseBuyout> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException
	{
		// The literal null keeps the fifth column in the layout PDUniqueItemMBYO.readBuyout reads,
		// and NVL gives a missing price as 0. Only items with no invoice line yet and bought out
		// by the date are returned.
		return new ArrayList<>(GarmentJdbc.queryList("select NONGARMENTMBYO_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, null, QUANTITY, "
				+ "NVL(PRICE, 0) from NONGARMENTMBYO where CUSTOMER_ID = ? and INVOICELINE_ID is null and BUYOUTDATE <= ? order by NONGARMENTMBYO_ID",
				PDUniqueItemMBYO::readBuyout, customerID, date));
	}

	/** The items (DTOMerchandiseBuyout) are marked charged on their invoice line. */
	@Override
	public void updateMBYOInvoiceLine(List<?> items) throws ServerArchipelException
	{
		// Every element must be a DTOMerchandiseBuyout. Each one gets its own update with the
		// current user and time.
		for ( Object o : items )
		{
			DTOMerchandiseBuyout item = (DTOMerchandiseBuyout) o;
			GarmentJdbc.update("update NONGARMENTMBYO set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONGARMENTMBYO_ID = ?",
					item.getInvoiceLineID(), ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()), item.getItemID());
		}
	}
}
