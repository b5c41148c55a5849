package obvatia.dal.scan;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.invgen.DTOMerchandiseBuyout;
import obvatia.exceptions.ServerArchipelException;

/**
 * The unique garments customers buy out (UNIQUEITEMMBYO, written by MBYOProcessing): charged from
 * the start date of the buy-out (FLAGSTARTDATE) on, once (INVOICELINE_ID), at the garment's
 * residual value.
 */
@Repository
public class PDUniqueItemMBYO implements IPDUniqueItemMBYO
{
	/** The buy-out of the garments the work order replaces, not yet charged, is charged from today on. */
	@Override
	public void updateChargeAfterDate(long workOrderID) throws ServerArchipelException
	{
		// Only rows with no invoice line move. Charged buy-outs keep their start date.
		GarmentJdbc.update("update UNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null "
				+ "and UNIQUEITEM_LINK_ID in (select UNIQUEITEM_ID from UNIQUEITEM where REPLACEMENTWORKORDER_ID = ?)",
				new Date(System.currentTimeMillis()), ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()), workOrderID);
	}

	/** One line per garment of the customer's wearers, its buy-out started by the date and not yet charged. */
	@Override
	public ArrayList<DTOMerchandiseBuyout> getLinesToInvoice(long customerID, Date date) throws ServerArchipelException
	{
		// Column 6 is a fixed quantity of 1 per garment, and a NULL residual value charges 0. The
		// inner joins leave out garments with no non-pool row, employment or wearer.
		return new ArrayList<>(GarmentJdbc.queryList("select UI.UNIQUEITEM_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, "
				+ "UINP.WEAREREMPLOYMENT_ID, 1, NVL(UI.RESIDUALVALUEAMOUNT, 0) from UNIQUEITEMMBYO M "
				+ "join UNIQUEITEM UI on UI.UNIQUEITEM_ID = M.UNIQUEITEM_LINK_ID join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
				+ "join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID "
				+ "where W.CUSTOMER_ID = ? and M.INVOICELINE_ID is null and M.FLAGSTARTDATE <= ? order by UI.UNIQUEITEM_ID",
				PDUniqueItemMBYO::readBuyout, customerID, date));
	}

	/** The garments (DTOMerchandiseBuyout) are marked charged on their invoice line. */
	@Override
	public void updateMBYOInvoiceLine(List<?> items) throws ServerArchipelException
	{
		for ( Object o : items )
		{
			// Each element must be a DTOMerchandiseBuyout or the cast fails.
			DTOMerchandiseBuyout item = (DTOMerchandiseBuyout) o;
			// Matched on the item alone, so all its buy-out rows get this line.
			GarmentJdbc.update("update UNIQUEITEMMBYO set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?",
					item.getInvoiceLineID(), ServerSessionMgr.getCurrentSysUserID(), new Timestamp(System.currentTimeMillis()), item.getItemID());
		}
	}

	/** A line to charge: item, product, size, finishing method, wearer employment (may be null), quantity and price. */
	static DTOMerchandiseBuyout readBuyout(ResultSet rs) throws SQLException
	{
		DTOMerchandiseBuyout item = new DTOMerchandiseBuyout();
		item.setItemID(rs.getLong(1));
		item.setProduct(new Product(rs.getLong(2)));
		// wasNull refers to the last getLong, so it is checked right after each read. Size,
		// finishing method and employment may be NULL.
		long id = rs.getLong(3);
		item.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(4);
		item.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		id = rs.getLong(5);
		item.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
		item.setQuantity(rs.getInt(6));
		item.setPrice(rs.getDouble(7));
		return item;
	}
}
