package obvatia.bl.billing;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.springframework.stereotype.Service;

import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Merchandise buy-out (MBYO): garments a customer buys out when they are flagged; the buy-out of
 * an item runs from the start date of its flag.
 */
@Service
public class MBYOProcessing
{
	/** Moves the start of the buy-out of the unique item to the date its flag starts. */
	public void updateUniqueMBYOStartDate(long uniqueItemID, Date startDate) throws ServerArchipelException
	{
		// Binds the start date, the current user, a timestamp and then the item id, matching the
		// placeholder order of update().
		update("update UNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?", uniqueItemID, startDate);
	}

	/** Moves the start of the buy-out of the non-unique item to the date its flag starts. */
	public void updateNonUniqueMBYOStartDate(long nonUniqueItemID, Date startDate) throws ServerArchipelException
	{
		update("update NONUNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?", nonUniqueItemID, startDate);
	}

	/**
	 * The wearer inventory's inactive date changed: with an inactive date its items not yet bought
	 * out are registered for the buy-out from that date (the dates of those not yet invoiced follow
	 * it); without one the registrations not yet invoiced are taken back.
	 */
	public void processingForWI(WearerInventory wi, Date prevDateInactive) throws ServerArchipelException
	{
		Date inactive = wi.getDateInActive();
		if (inactive == null)
		{
			// Without an inactive date, only registrations not yet invoiced are removed. Invoiced
			// ones stay.
			execute("delete from UNIQUEITEMMBYO where INVOICELINE_ID is null and UNIQUEITEM_LINK_ID in "
					+ "(select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)", wi.getID());
			execute("delete from NONUNIQUEITEMMBYO where INVOICELINE_ID is null and WEARERINVENTORY_ID = ?", wi.getID());
			return;
		}
		// Rows already on an invoice line keep their start date. The updates run before the
		// inserts, so they only touch registrations that already existed.
		execute("update UNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null "
				+ "and UNIQUEITEM_LINK_ID in (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)", inactive, wi.getID());
		execute("update NONUNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null "
				+ "and WEARERINVENTORY_ID = ?", inactive, wi.getID());
		// "not exists" keeps one registration per item, so running this again adds nothing. An
		// item that was ever registered, even if already invoiced, is not registered again.
		execute("insert into UNIQUEITEMMBYO (UNIQUEITEM_LINK_ID, INVOICELINE_ID, FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select UINP.UNIQUEITEM_ID, null, ?, ?, ? from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID = ? "
				+ "and not exists (select 1 from UNIQUEITEMMBYO UM where UM.UNIQUEITEM_LINK_ID = UINP.UNIQUEITEM_ID)", inactive, wi.getID());
		// The non-unique registration copies the item's row as it is at this moment. Later changes
		// to NONUNIQUEITEM are not carried over.
		execute("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, FLAG_ID, FLAGSTARTDATE, "
				+ "FREEITEM, REASONCODE_ID, REPLACEMENTWORKORDERLINE_ID, CHARGEDFORLOSS, LOSSCHARGEINVOICELINE_ID, INVOICELINE_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) "
				+ "select NUI.NONUNIQUEITEM_ID, NUI.WEARERINVENTORY_ID, NUI.SEQUENCENUMBER, NUI.ISSUEDATE, NUI.FLAG_ID, ?, NUI.FREEITEM, "
				+ "NUI.REASONCODE_ID, NUI.REPLACEMENTWORKORDERLINE_ID, NUI.CHARGEDFORLOSS, NUI.LOSSCHARGEINVOICELINE_ID, null, ?, ? "
				+ "from NONUNIQUEITEM NUI where NUI.WEARERINVENTORY_ID = ? "
				+ "and not exists (select 1 from NONUNIQUEITEMMBYO NM where NM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID)", inactive, wi.getID());
	}

	/**
	 * The product per customer's inactive date changed: the wearer inventories of the customer's
	 * wearers for its product, size and finishing method follow it as in processingForWI.
	 */
	public void processingForPLPC(obvatia.bl.customer.ProductListPerCustomer plpc, Date prevDateInactive) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		java.sql.ResultSet rs = null;
		java.util.List<Long> ids = new java.util.ArrayList<Long>();
		try
		{
			// All ids are read out and the statement is closed before any update runs on the same
			// connection.
			stmt = con.prepareStatement("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W "
					+ "where WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and W.WEARER_ID = WE.WEARER_ID and W.CUSTOMER_ID = ? "
					+ "and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and WI.FINISHINGMETHOD_ID = ?");
			// Uses the loaded customer's id if there is one, otherwise the plain customer id.
			stmt.setLong(1, plpc.getCustomer() != null ? plpc.getCustomer().getID() : plpc.getCustomerID());
			stmt.setLong(2, plpc.getProduct().getID());
			stmt.setLong(3, plpc.getSizeDefinition().getID());
			stmt.setLong(4, plpc.getFinishingMethod().getID());
			rs = stmt.executeQuery();
			while ( rs.next() )
				ids.add(rs.getLong(1));
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for ( long id : ids )
		{
			// processingForWI reads only the id and the inactive date, so a WearerInventory
			// holding just those two is enough.
			WearerInventory wi = new WearerInventory(id);
			wi.setDateInActive(plpc.getDateInactive());
			processingForWI(wi, prevDateInactive);
		}
	}

	/**
	 * The unique item of the wearer inventory, flagged for replacement, is bought out from the
	 * start of its flag, when the reason code charges a buy-out (or none is given).
	 */
	public void createUniqueMBYOForReplacement(long customerID, WearerInventory wi, obvatia.bl.scan.UniqueItemNonPool uinp,
			obvatia.bl.scan.UniqueItemFlag flag, obvatia.bl.garment.ReasonCode reasonCode) throws ServerArchipelException
	{
		// A null reason code counts as charging the buy-out.
		if (reasonCode != null && !reasonCode.isChargeMBYO())
			return;
		// Falls back to today when there is no flag or the flag has no start date.
		java.sql.Date start = flag != null && flag.getStartDate() != null ? new java.sql.Date(flag.getStartDate().getTime()) : new java.sql.Date(System.currentTimeMillis());
		// This uses the four-argument execute: item id, start date, user, timestamp, then the item
		// id again for the "not exists" check.
		execute("insert into UNIQUEITEMMBYO (UNIQUEITEM_LINK_ID, INVOICELINE_ID, FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select ?, null, ?, ?, ? from DUAL where not exists (select 1 from UNIQUEITEMMBYO where UNIQUEITEM_LINK_ID = ?)",
				uinp.getID(), start, uinp.getID());
	}

	/**
	 * The non-unique item of the wearer inventory, flagged for replacement, is bought out from the
	 * start of its flag, when the reason code charges a buy-out (or none is given).
	 */
	public void createNonUniqueMBYOForReplacement(long customerID, WearerInventory wi, obvatia.bl.scan.NonUniqueItem item,
			obvatia.bl.garment.ReasonCode reasonCode) throws ServerArchipelException
	{
		if (reasonCode != null && !reasonCode.isChargeMBYO())
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, FLAG_ID, "
					+ "FLAGSTARTDATE, FREEITEM, REASONCODE_ID, REPLACEMENTWORKORDERLINE_ID, INVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "select ?, ?, ?, ?, ?, ?, ?, ?, ?, null, ?, ? from DUAL where not exists (select 1 from NONUNIQUEITEMMBYO where NONUNIQUEITEM_ID = ?)");
			// The statement has 12 placeholders: 11 values and then the item id for "not exists".
			// i ends at 12, which is why the last call uses i and not i++.
			int i = 1;
			stmt.setLong(i++, item.getID());
			stmt.setLong(i++, wi.getID());
			stmt.setInt(i++, item.getSequenceNumber());
			stmt.setDate(i++, item.getIssueDate() == null ? null : new java.sql.Date(item.getIssueDate().getTime()));
			// setObject with null writes SQL null for a missing flag, reason code or work order
			// line, which setLong cannot do.
			stmt.setObject(i++, item.getFlag() == null ? null : Long.valueOf(item.getFlag().getID()));
			// Falls back to today when the item has no flag start date.
			stmt.setDate(i++, item.getFlagStartDate() == null ? new java.sql.Date(System.currentTimeMillis()) : new java.sql.Date(item.getFlagStartDate().getTime()));
			stmt.setString(i++, item.isFreeItem() ? "Y" : "N");
			stmt.setObject(i++, item.getReasonCode() == null ? null : Long.valueOf(item.getReasonCode().getID()));
			stmt.setObject(i++, item.getReplacementWorkOrderLine() == null ? null : Long.valueOf(item.getReplacementWorkOrderLine().getID()));
			stmt.setLong(i++, ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i, item.getID());
			stmt.executeUpdate();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The items of the wearer inventory (of a wearer who quits, or of a product taken out) are
	 * registered for the buy-out from the start date, when the reason code charges a buy-out (or none
	 * is given); with updateStartDate the registrations not yet invoiced move to that date as well.
	 */
	public void createMBYOPerWinv(long customerID, long wearerInventoryID, Date startDate, obvatia.bl.garment.ReasonCode reasonCode,
			boolean updateStartDate) throws ServerArchipelException
	{
		if (reasonCode != null && !reasonCode.isChargeMBYO())
			return;
		// Falls back to today when no start date is given.
		Date start = startDate != null ? startDate : new Date(System.currentTimeMillis());
		if (updateStartDate)
		{
			execute("update UNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null "
					+ "and UNIQUEITEM_LINK_ID in (select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?)", start, wearerInventoryID);
			execute("update NONUNIQUEITEMMBYO set FLAGSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID is null "
					+ "and WEARERINVENTORY_ID = ?", start, wearerInventoryID);
		}
		execute("insert into UNIQUEITEMMBYO (UNIQUEITEM_LINK_ID, INVOICELINE_ID, FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select UINP.UNIQUEITEM_ID, null, ?, ?, ? from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID = ? "
				+ "and not exists (select 1 from UNIQUEITEMMBYO UM where UM.UNIQUEITEM_LINK_ID = UINP.UNIQUEITEM_ID)", start, wearerInventoryID);
		execute("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, FLAG_ID, FLAGSTARTDATE, "
				+ "FREEITEM, REASONCODE_ID, REPLACEMENTWORKORDERLINE_ID, CHARGEDFORLOSS, LOSSCHARGEINVOICELINE_ID, INVOICELINE_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) "
				+ "select NUI.NONUNIQUEITEM_ID, NUI.WEARERINVENTORY_ID, NUI.SEQUENCENUMBER, NUI.ISSUEDATE, NUI.FLAG_ID, ?, NUI.FREEITEM, "
				+ "NUI.REASONCODE_ID, NUI.REPLACEMENTWORKORDERLINE_ID, NUI.CHARGEDFORLOSS, NUI.LOSSCHARGEINVOICELINE_ID, null, ?, ? "
				+ "from NONUNIQUEITEM NUI where NUI.WEARERINVENTORY_ID = ? "
				+ "and not exists (select 1 from NONUNIQUEITEMMBYO NM where NM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID)", start, wearerInventoryID);
	}

	/** The items of all wearer inventory of the wearer employment (a wearer who quits) are registered for the buy-out from today. */
	public void createMBYORecordsPerWempl(obvatia.bl.garment.WearerEmployment wearerEmployment, long customerID) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// This covers every wearer inventory of the employment through the join. Unlike
		// createMBYOPerWinv, it does no reason code check.
		execute("insert into UNIQUEITEMMBYO (UNIQUEITEM_LINK_ID, INVOICELINE_ID, FLAGSTARTDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select UINP.UNIQUEITEM_ID, null, ?, ?, ? from UNIQUEITEMNONPOOL UINP join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID "
				+ "where WI.WEAREREMPLOYMENT_ID = ? "
				+ "and not exists (select 1 from UNIQUEITEMMBYO UM where UM.UNIQUEITEM_LINK_ID = UINP.UNIQUEITEM_ID)", today, wearerEmployment.getID());
		execute("insert into NONUNIQUEITEMMBYO (NONUNIQUEITEM_ID, WEARERINVENTORY_ID, SEQUENCENUMBER, ISSUEDATE, FLAG_ID, FLAGSTARTDATE, "
				+ "FREEITEM, REASONCODE_ID, REPLACEMENTWORKORDERLINE_ID, CHARGEDFORLOSS, LOSSCHARGEINVOICELINE_ID, INVOICELINE_ID, "
				+ "SYSTEMUSER_ID, TIMESTAMP) "
				+ "select NUI.NONUNIQUEITEM_ID, NUI.WEARERINVENTORY_ID, NUI.SEQUENCENUMBER, NUI.ISSUEDATE, NUI.FLAG_ID, ?, NUI.FREEITEM, "
				+ "NUI.REASONCODE_ID, NUI.REPLACEMENTWORKORDERLINE_ID, NUI.CHARGEDFORLOSS, NUI.LOSSCHARGEINVOICELINE_ID, null, ?, ? "
				+ "from NONUNIQUEITEM NUI join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = NUI.WEARERINVENTORY_ID where WI.WEAREREMPLOYMENT_ID = ? "
				+ "and not exists (select 1 from NONUNIQUEITEMMBYO NM where NM.NONUNIQUEITEM_ID = NUI.NONUNIQUEITEM_ID)", today, wearerEmployment.getID());
	}

	/**
	 * Binds id, date, user, timestamp, id2, filling 5 placeholders in that order.
	 */
	private void execute(String sql, long id, Date date, long id2) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			stmt.setDate(2, date);
			stmt.setLong(3, ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, id2);
			stmt.executeUpdate();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Runs the statement; with a date it takes (date, user, timestamp, id), else (id). */
	private void execute(String sql, long id) throws ServerArchipelException
	{
		// Without a date only the id is bound, so the statement must have exactly one placeholder.
		execute(sql, null, id);
	}

	/**
	 * With a date it binds date, user, timestamp, id (4 placeholders), which fits the "set
	 * FLAGSTARTDATE" updates and the "select ..., ?, ?, ? ... = ?" inserts.
	 */
	private void execute(String sql, Date date, long id) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(sql);
			int i = 1;
			if (date != null)
			{
				stmt.setDate(i++, date);
				stmt.setLong(i++, ServerSessionMgr.getCurrentSysUserID());
				stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			}
			stmt.setLong(i, id);
			stmt.executeUpdate();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private void update(String sql, long itemID, Date startDate) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try
		{
			stmt = con.prepareStatement(sql);
			stmt.setDate(1, startDate);
			stmt.setLong(2, ServerSessionMgr.getCurrentSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, itemID);
			stmt.executeUpdate();
		}
		catch ( Exception e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
