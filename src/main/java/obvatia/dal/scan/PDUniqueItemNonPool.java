package obvatia.dal.scan;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The personal part of a non pool unique item (UNIQUEITEMNONPOOL, keyed by the unique item id): the wearer inventory line
 * it is issued on, its garment sequence, washes of this issue and the loss charge mark. The row's own update info is not
 * put on the item, which carries the UNIQUEITEM row's.
 */
@Repository
public class PDUniqueItemNonPool extends PersistenceDelegate<UniqueItemNonPool> implements IPDUniqueItemNonPool
{
	/**
	 * Shared by CREATE and LOAD. bind sets these columns in the same order, so a column added here
	 * needs a matching set in bind and shifted indexes in loadInfo.
	 */
	private static final String COLUMNS = "WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, REPLACEMENTWORKORDERLINE_ID, CHARGEDFORLOSS, FREEEXTRAGARMENT, "
			+ "GARMENTSEQUENCENUMBER, WASHESTHISISSUE, REPAIRSTHISISSUE, REWASHTHISISSUE, SYSTEMUSER_ID, TIMESTAMP";

	/** Items of a line in circulation; the charged mark and the stay are added by the callers. */
	private static final String ITEMS_OF_LINE = "select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI "
			+ "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? and UI.STATUS_ID = ? "
			+ "and nvl(UINP.FREEEXTRAGARMENT, 'N') = 'N' ";

	/**
	 * Needs two more parameters after ITEMS_OF_LINE's: the flag id and the date. A flag starting
	 * on the date itself counts.
	 */
	private static final String FLAGGED_SINCE = " and exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
			+ "and F.FLAG_ID = ? and F.STARTDATE <= ?) ";

	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;

	public PDUniqueItemNonPool()
	{
		// 12 parameters: the unique item id, then the 11 COLUMNS.
		CREATE = "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, " + COLUMNS + ") values (" + getParams(12) + ")";
		STORE = "update UNIQUEITEMNONPOOL set WEAREREMPLOYMENT_ID = ?, WEARERINVENTORY_ID = ?, REPLACEMENTWORKORDERLINE_ID = ?, CHARGEDFORLOSS = ?, "
				+ "FREEEXTRAGARMENT = ?, GARMENTSEQUENCENUMBER = ?, WASHESTHISISSUE = ?, REPAIRSTHISISSUE = ?, REWASHTHISISSUE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		// with the wearer's customer and the employment's distribution point, which are the item's
		LOAD = "select UINP.UNIQUEITEM_ID, UINP." + COLUMNS.replace(", ", ", UINP.") + ", WE.WEARER_ID, W.CUSTOMER_ID, WE.DISTRIBUTIONPOINT_ID "
				+ "from UNIQUEITEMNONPOOL UINP left join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID "
				+ "left join WEARER W on W.WEARER_ID = WE.WEARER_ID where UINP.UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemNonPool item, long sysUserID) throws Exception
	{
		stmt.setLong(1, item.getID());
		// The id takes position 1, so the columns bind from 2 to 12.
		bind(stmt, 2, item, sysUserID);
		stmt.executeUpdate();
		return item.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemNonPool item, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, item, sysUserID);
		// bind from 1 fills positions 1 to 11 and returns 12, the key's position in STORE.
		stmt.setLong(idx, item.getID());
		// No row with this id is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the 11 COLUMNS from idx on and returns the next free position. The timestamp is always
	 * now.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemNonPool item, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, item.getWearerEmployment() == null ? -1 : item.getWearerEmployment().getID());
		setID(stmt, idx++, item.getWearerInventory() == null ? -1 : item.getWearerInventory().getID());
		setID(stmt, idx++, item.getReplacementWorkOrderLine() == null ? -1 : item.getReplacementWorkOrderLine().getID());
		// Stored as 'Y' or 'N'. loadInfo reads anything but 'Y' as false.
		stmt.setString(idx++, item.isChargedForLoss() ? "Y" : "N");
		stmt.setString(idx++, item.isFreeExtraGarment() ? "Y" : "N");
		stmt.setInt(idx++, item.getGarmentSequenceNumber());
		stmt.setInt(idx++, item.getWashesThisIssue());
		stmt.setInt(idx++, item.getRepairsThisIssue());
		stmt.setInt(idx++, item.getRewashThisIssue());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		// Ids of 0 or less, such as the -1 bind uses for a missing reference, are written as NULL.
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * LOAD's columns are 1 the item id, 2 to 12 the COLUMNS, 13 wearer, 14 customer and 15
	 * distribution point. The left joins keep an item with no employment, and the missing ids read
	 * as 0.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemNonPool item) throws Exception
	{
		stmt.setLong(1, item.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			long id = rs.getLong(2);
			item.setWearerEmployment(id > 0 ? new WearerEmployment(id) : null);
			id = rs.getLong(3);
			item.setWearerInventory(id > 0 ? new WearerInventory(id) : null);
			id = rs.getLong(4);
			item.setReplacementWorkOrderLine(id > 0 ? new WorkOrderLine(id) : null);
			item.setChargedForLoss("Y".equals(rs.getString(5)));
			item.setFreeExtraGarment("Y".equals(rs.getString(6)));
			item.setGarmentSequenceNumber(rs.getInt(7));
			item.setWashesThisIssue(rs.getInt(8));
			item.setRepairsThisIssue(rs.getInt(9));
			item.setRewashThisIssue(rs.getInt(10));
			// Wearer, customer and distribution point are set only when the employment and its
			// wearer were found.
			if ( item.getWearerEmployment() != null && rs.getLong(13) > 0 )
			{
				item.getWearerEmployment().setWearer(new Wearer(rs.getLong(13)));
				item.getWearerEmployment().getWearer().setCustomer(new Customer(rs.getLong(14)));
				item.getWearerEmployment().setDistributionPoint(rs.getLong(15) > 0 ? new DistributionPoint(rs.getLong(15)) : null);
			}
		}
	}

	/**
	 * Fixed info and flags are loaded only on request, after the item's own row.
	 */
	@Override
	public void loadInfo(UniqueItemNonPool uniqueItem, boolean loadFixedInfo, boolean loadFlags) throws ServerArchipelException
	{
		loadInfo(uniqueItem);
		if ( loadFixedInfo )
		{
			UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
			genericLoadInfo(fixedInfo);
			uniqueItem.setUniqueItemFixedInfo(fixedInfo);
		}
		if ( loadFlags )
			uniqueItem.setAllUniqueItemFlags(pdUniqueItemFlag.loadAll(uniqueItem.getID(), false));
	}

	/** One more than the highest id code sequence number of the primary id in the business unit; 1 for a new id. */
	@Override
	public int getNextIdCodeSequenceNumber(String primaryID, long businessUnitID) throws ServerArchipelException
	{
		// nvl turns no matching row into 0, so the first number is 1. With 3 the highest, 4 comes
		// back.
		return (int) queryLong("select nvl(max(IDCODESEQUENCENUMBER), 0) + 1 from UNIQUEITEM where PRIMARYID = ? and BUSINESSUNIT_ID = ?",
				primaryID, businessUnitID);
	}

	@Override
	public ArrayList getUsedSequencesWI(long wearerInventoryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(
					"select GARMENTSEQUENCENUMBER from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? order by 1");
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			// Ascending, as ordered. After an error the result is null if the handler returns.
			ArrayList<Integer> al = new ArrayList<Integer>();
			while ( rs.next())
				al.add(rs.getInt(1));
			return al;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Whether the item is charged for loss and a replacement work order line was made for it. */
	@Override
	public boolean isChargedForLossAndHasReplacement(long uniqueItemID) throws ServerArchipelException
	{
		return queryLong("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and CHARGEDFORLOSS = 'Y' "
				+ "and REPLACEMENTWORKORDERLINE_ID is not null", uniqueItemID) > 0;
	}

	@Override
	public void updateByAddingToWashesThisIssue(long uniqueItemID, int washesToAdd) throws ServerArchipelException
	{
		// The add happens in the database, and a NULL count counts as 0, so adding 2 to NULL
		// stores 2.
		update("update UNIQUEITEMNONPOOL set WASHESTHISISSUE = nvl(WASHESTHISISSUE, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
				washesToAdd, getSysUserID(), now(), uniqueItemID);
	}

	/**
	 * Marks charged for loss, with the line's loss charge invoice line: the items of each first-list line in circulation
	 * (at the customer with basedOnStay), and the items of each replacement-list line (not in the first list) flagged
	 * for replacement (automatic flag 4) since the date at the latest.
	 */
	@Override
	public void updateChargedForLoss(List wearerInventoryIDs, List replacedWearerInventoryIDs, Date date, boolean basedOnStay) throws ServerArchipelException
	{
		// The stay condition is text appended as is to the subquery, or nothing without
		// basedOnStay.
		String stay = basedOnStay ? PDUniqueItemFixedInfo.AT_CUSTOMER : "";
		if ( wearerInventoryIDs != null )
			for ( Object o : wearerInventoryIDs)
			{
				WearerInventory wInv = (WearerInventory) o;
				// Lines without a loss charge invoice line are skipped, since markCharged stores
				// its id.
				if ( wInv.getLossChargeInvoiceLine() != null )
					markCharged(wInv, stay, null, null);
			}
		if ( replacedWearerInventoryIDs != null )
		{
			// With no automatic flag 4 the replacement list marks nothing.
			Flag flag = getAutoFlag(4);
			for ( Object o : replacedWearerInventoryIDs)
			{
				WearerInventory wInv = (WearerInventory) o;
				// contains relies on the lines' equals to skip lines already handled in the first
				// list.
				if ( flag != null && wInv.getLossChargeInvoiceLine() != null && (wearerInventoryIDs == null || !wearerInventoryIDs.contains(wInv)) )
					markCharged(wInv, stay, flag, date);
			}
		}
	}

	/** Marks charged for loss the items of each line flagged for the decrease of the maximum inventory (automatic flag 7) since the date at the latest. */
	@Override
	public void updateChargedForLossDecreaseMaxInv(List wearerInventoryIDs, Date date, boolean basedOnStay) throws ServerArchipelException
	{
		Flag flag = getAutoFlag(7);
		if ( flag == null || wearerInventoryIDs == null )
			return;
		for ( Object o : wearerInventoryIDs)
		{
			WearerInventory wInv = (WearerInventory) o;
			if ( wInv.getLossChargeInvoiceLine() != null )
				markCharged(wInv, basedOnStay ? PDUniqueItemFixedInfo.AT_CUSTOMER : "", flag, date);
		}
	}

	private void markCharged(WearerInventory wInv, String stay, Flag flag, Date date) throws ServerArchipelException
	{
		// Parameter order is invoice line, user and timestamp, then ITEMS_OF_LINE's line id and
		// in-circulation status, then the flag id and date when a flag is given. Items already
		// charged and free extra garments are left out.
		String sql = "update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'Y', LOSSCHARGEINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where UNIQUEITEM_ID in (" + ITEMS_OF_LINE + "and nvl(UINP.CHARGEDFORLOSS, 'N') = 'N' " + stay + (flag != null ? FLAGGED_SINCE : "") + ")";
		if ( flag == null )
			update(sql, wInv.getLossChargeInvoiceLine().getID(), getSysUserID(), now(), wInv.getID(), pdUniqueItem.getStatusInCirculationID());
		else
			update(sql, wInv.getLossChargeInvoiceLine().getID(), getSysUserID(), now(), wInv.getID(), pdUniqueItem.getStatusInCirculationID(),
					flag.getID(), date);
	}

	/** Takes the charged-for-loss mark off up to the quantity (all with 0) of the line's charged items (at the customer with basedOnStay). */
	@Override
	public int updateChargedForLossToNo(long wearerInventoryID, boolean basedOnStay, double quantityToReset) throws ServerArchipelException
	{
		// The quantity is cut to an int, so 2.7 resets at most 2, and 0 or less resets all. rownum
		// limits the rows updated in no set order. Returns the number of rows changed.
		return update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'N', LOSSCHARGEINVOICELINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where UNIQUEITEM_ID in (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
				+ "and UINP.WEARERINVENTORY_ID = ? and UINP.CHARGEDFORLOSS = 'Y'" + (basedOnStay ? PDUniqueItemFixedInfo.AT_CUSTOMER : "") + ")"
				+ (quantityToReset > 0 ? " and rownum <= " + (int) quantityToReset : ""), getSysUserID(), now(), wearerInventoryID);
	}

	/**
	 * Takes the charged-for-loss mark off up to the quantity (all with 0) of each line's charged items flagged with the
	 * automatic flag (4 replacement, 7 decrease) before the date; with replacement only the items charged on the line's
	 * loss charge invoice line.
	 */
	@Override
	public void updateChargedForLossToNoForReplacementOrDecrease(List<WearerInventory> wearerInventories, boolean basedOnStay, int quantityReset, Date date,
			boolean replacement, int automaticFlag) throws ServerArchipelException
	{
		// && binds tighter than ||, so any flag other than 4 or 7, or a null list, does nothing.
		if ( automaticFlag != 4 && automaticFlag != 7 || wearerInventories == null )
			return;
		Flag flag = getAutoFlag(automaticFlag);
		if ( flag == null )
			return;
		for ( WearerInventory wInv : wearerInventories)
		{
			// Only with replacement and a loss charge invoice line is that line's id an extra
			// parameter, bound between the wearer inventory id and the flag id.
			boolean byLine = replacement && wInv.getLossChargeInvoiceLine() != null;
			// STARTDATE < date here, while markCharged uses <=, so a flag starting on the date
			// itself is not reset.
			String sql = "update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'N', LOSSCHARGEINVOICELINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where UNIQUEITEM_ID in (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
					+ "and UINP.WEARERINVENTORY_ID = ? and UINP.CHARGEDFORLOSS = 'Y'" + (basedOnStay ? PDUniqueItemFixedInfo.AT_CUSTOMER : "")
					+ (byLine ? " and UINP.LOSSCHARGEINVOICELINE_ID = ?" : "")
					+ " and exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID = ? and F.STARTDATE < ?))"
					+ (quantityReset > 0 ? " and rownum <= " + quantityReset : "");
			if ( byLine )
				update(sql, getSysUserID(), now(), wInv.getID(), wInv.getLossChargeInvoiceLine().getID(), flag.getID(), date);
			else
				update(sql, getSysUserID(), now(), wInv.getID(), flag.getID(), date);
		}
	}

	/**
	 * For a customer not charged for loss (CHARGELOSSCHARGE 'N'), marks charged the items in circulation of its lines
	 * still to be returned that ended on the invoice date at the latest, or that carry a loss flag (automatic flag 4 or 7)
	 * since then, as the non unique items are.
	 */
	@Override
	public void updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// The customer check is repeated in the SQL through CHARGELOSSCHARGE.
		if ( invoiceHeader.getCustomer().isChargeLossCharge() )
			return;
		Date invoiceDate = invoiceHeader.getInvoiceDate();
		// MAXINVENTORY - RETURNEDQTY > 0 keeps only lines with garments still out, so a maximum of
		// 5 with 5 returned is skipped. The invoice date is bound twice, for DATEINACTIVE and for
		// the flag start. No loss charge invoice line is set.
		update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID in ("
				+ "select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, WEARERINVENTORY WINV, WEAREREMPLOYMENT WEMP, WEARER W, CUSTOMER C "
				+ "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = WINV.WEARERINVENTORY_ID "
				+ "and WINV.WEAREREMPLOYMENT_ID = WEMP.WEAREREMPLOYMENT_ID and WEMP.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = C.CUSTOMER_ID "
				+ "and W.CUSTOMER_ID = ? and C.CHARGELOSSCHARGE = 'N' and WINV.MAXINVENTORY - WINV.RETURNEDQTY > 0 "
				+ "and nvl(UINP.CHARGEDFORLOSS, 'N') = 'N' and nvl(UINP.FREEEXTRAGARMENT, 'N') = 'N' and UI.STATUS_ID = ? "
				+ "and (WINV.DATEINACTIVE <= ? or exists (select 1 from UNIQUEITEMFLAG F, AUTOMATICFLAG A where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
				+ "and A.FLAG_ID = F.FLAG_ID and A.AUTOMATICFLAG_ID in (4, 7) and F.STARTDATE <= ?)))",
				getSysUserID(), now(), invoiceHeader.getCustomer().getID(), pdUniqueItem.getStatusInCirculationID(), invoiceDate, invoiceDate);
	}

	/** Takes the charged-for-loss mark off the line's items that came back (no longer in circulation); the number reset. */
	@Override
	public int updateUniqueItemsReturnedFromRA(long wearerInventoryID) throws ServerArchipelException
	{
		return update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'N', LOSSCHARGEINVOICELINE_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where WEARERINVENTORY_ID = ? and CHARGEDFORLOSS = 'Y' and UNIQUEITEM_ID in (select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.STATUS_ID <> ?)",
				getSysUserID(), now(), wearerInventoryID, pdUniqueItem.getStatusInCirculationID());
	}

	/** Whether the replace process already made an item with this id code for the wearer: one with a replacement work order line. */
	@Override
	public boolean existsUINPForWearerCreatedByTheReplaceProcess(String idCode, long wearerID) throws ServerArchipelException
	{
		return queryLong("select count(*) from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, WEAREREMPLOYMENT WEMP where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
				+ "and WEMP.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID and UI.PRIMARYID = ? and WEMP.WEARER_ID = ? "
				+ "and UINP.REPLACEMENTWORKORDERLINE_ID is not null", idCode, wearerID) > 0;
	}

	@Override
	public List<DTOCode> getAllPrimaryIdsLinkedToWearerInventory(long wearerInventoryID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCode> codes = new ArrayList<DTOCode>();
		try
		{
			// Ordered by primary id. If the handler returns after an error, the codes read so far
			// are returned.
			stmt = Transaction.getConnection().prepareStatement("select UI.UNIQUEITEM_ID, UI.PRIMARYID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI "
					+ "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? order by UI.PRIMARYID");
			stmt.setLong(1, wearerInventoryID);
			rs = stmt.executeQuery();
			while ( rs.next())
				codes.add(new DTOCode(rs.getLong(1), rs.getString(2)));
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return codes;
	}

	/** Marks the items with the given primary ids charged for loss. */
	@Override
	public void updateUniqueIemChargeForLoss(List<String> idCodes) throws ServerArchipelException
	{
		if ( idCodes == null )
			return;
		// All items with the primary id are marked, whatever their business unit or wearer, with
		// one statement per id code.
		for ( String idCode : idCodes)
			update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where UNIQUEITEM_ID in (select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.PRIMARYID = ?)", getSysUserID(), now(), idCode);
	}

	private static Timestamp now()
	{
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Anything not a String, Date or Timestamp is bound as a long, so a Double is truncated. A
	 * null value fails here, so nulls go in the SQL text instead.
	 */
	private static void bindAll(PreparedStatement stmt, Object... values) throws SQLException
	{
		for ( int i = 0; i < values.length; i++)
		{
			Object v = values[i];
			if ( v instanceof String )
				stmt.setString(i + 1, (String) v);
			else if ( v instanceof Date )
				stmt.setDate(i + 1, (Date) v);
			else if ( v instanceof Timestamp )
				stmt.setTimestamp(i + 1, (Timestamp) v);
			else
				stmt.setLong(i + 1, ((Number) v).longValue());
		}
	}

	/**
	 * Returns the rows changed, or 0 when the handler returns after an error.
	 */
	private int update(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, values);
			return stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private long queryLong(String sql, Object... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bindAll(stmt, values);
			rs = stmt.executeQuery();
			// No row gives 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
