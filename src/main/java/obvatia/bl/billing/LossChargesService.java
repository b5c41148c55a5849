package obvatia.bl.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Loss charges: garments of a wearer charged because they were lost. */
@Service
public class LossChargesService extends GenericService
{
	/**
	 * The number of items of the wearer inventory that carry a flag (unique items issued on it with a
	 * UNIQUEITEMFLAG row and non-unique items with a FLAG_ID), the quantity a loss is charged for.
	 */
	public int getQtyOfFlaggedItems(long wearerInventoryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Selecting a sum of two counts from DUAL always returns exactly one row, so the 0
			// fallback is only for an empty result. The "in" subquery counts a unique item once
			// even if it has several UNIQUEITEMFLAG rows. For example, 2 flagged unique items and
			// 3 flagged non-unique items give 5. These conditions must stay the same as in
			// markItemsChargedForLoss.
			stmt = Transaction.getConnection().prepareStatement("select (select count(*) from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMFLAG)) "
					+ "+ (select count(*) from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and FLAG_ID is not null) from DUAL");
			// Both placeholders take the same wearer inventory id.
			stmt.setLong(1, wearerInventoryID);
			stmt.setLong(2, wearerInventoryID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private obvatia.bl.session.AppServerCache appServerCache;

	/** Marks the flagged items of the loss's wearer inventory (the DTO's id) as charged for loss on its invoice line. */
	public void markItemsChargedForLoss(obvatia.dto.billing.DTOLossChargesMonitor dtoLossChargesMonitor) throws ServerArchipelException
	{
		// a unique item's flags are its UNIQUEITEMFLAG rows, a non-unique item's its FLAG_ID
		for (String table : new String[] { "UNIQUEITEMNONPOOL", "NONUNIQUEITEM" })
			BillingExportFile.update("update " + table + " set CHARGEDFORLOSS = 'Y', LOSSCHARGEINVOICELINE_ID = ? where WEARERINVENTORY_ID = ? and "
					+ (table.equals("NONUNIQUEITEM") ? "FLAG_ID is not null" : "UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMFLAG)"),
					dtoLossChargesMonitor.getInvoiceLineID(), dtoLossChargesMonitor.getID());
	}

	/**
	 * The unique items of the wearer inventory charged for loss: those staying at the customer become
	 * customer owned (COG), the others are ragged (unique item status 40).
	 */
	public void ragOrMakeCOGItems(long wearerInventoryID) throws ServerArchipelException
	{
		// Without a session the JVM default locale is used for the cache lookups.
		java.util.Locale locale = getSession() != null ? getSession().getLocale() : java.util.Locale.getDefault();
		long stayAtCustomer = appServerCache.getStayID(1, 20, locale);
		long statusRagged = appServerCache.getStatusID("UI", "40", locale);
		// Only items already marked by markItemsChargedForLoss (CHARGEDFORLOSS = 'Y') are
		// affected, so that method has to run first.
		String charged = " where UNIQUEITEM_ID in (select UIN.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UIN where UIN.WEARERINVENTORY_ID = ? and UIN.CHARGEDFORLOSS = 'Y')";
		BillingExportFile.update("update UNIQUEITEM set CUSTOMEROWNED = 'Y'" + charged + " and STAY_ID = ?", wearerInventoryID, stayAtCustomer);
		// "STAY_ID is null" is needed because "<>" against null is not true in SQL, so items with
		// no stay would otherwise be neither customer owned nor ragged. The first update does not
		// change STAY_ID, so the two sets never overlap. The previous status is kept in
		// PREVSTATUS_ID.
		BillingExportFile.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ?" + charged
				+ " and (STAY_ID is null or STAY_ID <> ?)", statusRagged, new java.sql.Date(System.currentTimeMillis()), wearerInventoryID, stayAtCustomer);
	}
}
