/*
 * Reads and writes the UNIQUEITEMFIXEDINFO row of a unique item and keeps its loss charge links.
 * The row key is the unique item's own id, so create binds the object's id instead of drawing a
 * new one, and LOAD selects that key as column 1 ahead of COLUMNS. create and store share bind,
 * which writes the 21 columns of COLUMNS in order, and loadInfo reads them back from column 2. The
 * update methods link or unlink items to loss or damage invoice lines per wearer inventory line,
 * using the in-circulation status id taken from pdUniqueItem.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** What stays fixed of a unique item (UNIQUEITEMFIXEDINFO, keyed by the unique item id): purchase, issues, loss charge. */
@Repository
public class PDUniqueItemFixedInfo extends PersistenceDelegate<UniqueItemFixedInfo> implements IPDUniqueItemFixedInfo
{
	/**
	 * 21 columns; their order is the bind order in bind and the read order in loadInfo.
	 */
	private static final String COLUMNS = "FIRSTISSUEDATE, LASTISSUEDATE, LASTONSTOCKDATE, PURCHASEDATE, PURCHASEPRICE, SUPPLIER_ID, CURRENCY_ID, "
			+ "QUALITYGRADE_ID, REASONCODE_ID, STOCKROOMLOCATION_ID, NUMBEROFISSUES, DAYSINCIRCPREVISSUE, DAYSINSTOCKPREVIOUS, ENDDATEFULLRENT, "
			+ "HISTREPLACEMENTPRICEFIRSTISSUE, HISTREPLACEMENTPRICELASTISSUE, LOSSCHARGEINVOICELINE_ID, WEARERINVENTORYCREDIT_ID, "
			+ "ISSUEDBYWORKORDER_ID, SYSTEMUSER_ID, TIMESTAMP";

	/** The unique items of a wearer inventory line that are in circulation and not charged for loss yet. */
	private static final String LOST_ITEMS_OF_LINE = "select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI "
			+ "where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? and UI.STATUS_ID = ? "
			+ "and nvl(UINP.CHARGEDFORLOSS, 'N') = 'N' and nvl(UINP.FREEEXTRAGARMENT, 'N') = 'N' ";

	/**
	 * Appended to LOST_ITEMS_OF_LINE when a caller asks for items by stay; it narrows UI to items
	 * whose stay number is in this fixed set and adds no parameter, so the parameter indexes of
	 * the queries stay the same.
	 */
	static final String AT_CUSTOMER = " and UI.STAY_ID in (select S.STAY_ID from STAY S where S.STAYNR in (20, 22, 23, 24, 25, 26, 29)) ";

	/**
	 * Supplies getStatusInCirculationID, bound as the status parameter of the loss updates.
	 */
	private IPDUniqueItem pdUniqueItem;

	public PDUniqueItemFixedInfo()
	{
		// 22 placeholders: the unique item id and the 21 columns.
		CREATE = "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, " + COLUMNS + ") values (" + getParams(22) + ")";
		STORE = "update UNIQUEITEMFIXEDINFO set FIRSTISSUEDATE = ?, LASTISSUEDATE = ?, LASTONSTOCKDATE = ?, PURCHASEDATE = ?, PURCHASEPRICE = ?, "
				+ "SUPPLIER_ID = ?, CURRENCY_ID = ?, QUALITYGRADE_ID = ?, REASONCODE_ID = ?, STOCKROOMLOCATION_ID = ?, NUMBEROFISSUES = ?, "
				+ "DAYSINCIRCPREVISSUE = ?, DAYSINSTOCKPREVIOUS = ?, ENDDATEFULLRENT = ?, HISTREPLACEMENTPRICEFIRSTISSUE = ?, "
				+ "HISTREPLACEMENTPRICELASTISSUE = ?, LOSSCHARGEINVOICELINE_ID = ?, WEARERINVENTORYCREDIT_ID = ?, "
				+ "ISSUEDBYWORKORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		// The key comes back as column 1, which is why loadInfo starts reading at 2.
		LOAD = "select UNIQUEITEM_ID, " + COLUMNS + " from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFixedInfo info, long sysUserID) throws Exception
	{
		// The id must already be the unique item's id; no new id is generated, and the same id is
		// returned.
		stmt.setLong(1, info.getID());
		bind(stmt, 2, info, sysUserID);
		stmt.executeUpdate();
		return info.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFixedInfo info, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, info, sysUserID);
		// bind leaves idx at 22 after columns 1..21, which is the where-clause placeholder.
		stmt.setLong(idx, info.getID());
		// No matching row raises an SQLException with the NO_DATA_FOUND code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Each related object that is null is passed as -1 so setID writes SQL NULL; the loss charge
	 * line is the one exception, written as a plain number.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemFixedInfo info, long sysUserID) throws SQLException
	{
		stmt.setDate(idx++, info.getFirstIssueDate());
		stmt.setDate(idx++, info.getLastIssueDate());
		stmt.setDate(idx++, info.getLastOnStockDate());
		stmt.setDate(idx++, info.getPurchaseDate());
		stmt.setDouble(idx++, info.getPurchasePrice());
		setID(stmt, idx++, info.getSupplier() == null ? -1 : info.getSupplier().getID());
		setID(stmt, idx++, info.getCurrency() == null ? -1 : info.getCurrency().getID());
		setID(stmt, idx++, info.getQualityGrade() == null ? -1 : info.getQualityGrade().getID());
		setID(stmt, idx++, info.getReasonCode() == null ? -1 : info.getReasonCode().getID());
		setID(stmt, idx++, info.getStockRoomLocation() == null ? -1 : info.getStockRoomLocation().getID());
		stmt.setInt(idx++, info.getNumberOfIssues());
		stmt.setInt(idx++, info.getDaysInCircPrevIssue());
		stmt.setInt(idx++, info.getDaysInStockPrevious());
		stmt.setDate(idx++, info.getEndDateFullRent());
		stmt.setDouble(idx++, info.getHistReplacementPriceFirstUse());
		stmt.setDouble(idx++, info.getHistReplacementPriceLastUse());
		// no loss charge line is stored as 0, as the loss queries compare with 0
		stmt.setLong(idx++, info.getLossChargeInvoiceLine() == null ? 0 : info.getLossChargeInvoiceLine().getID());
		// The credit is held as a bare id, so an id of zero or less is stored as NULL and read
		// back as 0.
		setID(stmt, idx++, info.getWearerInventoryCreditID());
		setID(stmt, idx++, info.getIssuedByWorkOrder() == null ? -1 : info.getIssuedByWorkOrder().getID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * Any id of zero or less, including the -1 bind passes for a null object, becomes SQL NULL.
	 */
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		if ( id > 0 )
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFixedInfo info) throws Exception
	{
		stmt.setLong(1, info.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key, already known from info.
			int idx = 2;
			info.setFirstIssueDate(rs.getDate(idx++));
			info.setLastIssueDate(rs.getDate(idx++));
			info.setLastOnStockDate(rs.getDate(idx++));
			info.setPurchaseDate(rs.getDate(idx++));
			info.setPurchasePrice(rs.getDouble(idx++));
			// getLong yields 0 for NULL, so each reference below is rebuilt only for a positive id
			// and otherwise set to null; the rebuilt objects carry only their id.
			long id = rs.getLong(idx++);
			info.setSupplier(id > 0 ? new Supplier(id) : null);
			id = rs.getLong(idx++);
			info.setCurrency(id > 0 ? new Currency(id) : null);
			id = rs.getLong(idx++);
			info.setQualityGrade(id > 0 ? new QualityGrade(id) : null);
			id = rs.getLong(idx++);
			info.setReasonCode(id > 0 ? new ReasonCode(id) : null);
			id = rs.getLong(idx++);
			info.setStockRoomLocation(id > 0 ? new StockRoomLocation(id) : null);
			info.setNumberOfIssues(rs.getInt(idx++));
			info.setDaysInCircPrevIssue(rs.getInt(idx++));
			info.setDaysInStockPrevious(rs.getInt(idx++));
			info.setEndDateFullRent(rs.getDate(idx++));
			info.setHistReplacementPriceFirstUse(rs.getDouble(idx++));
			info.setHistReplacementPriceLastUse(rs.getDouble(idx++));
			id = rs.getLong(idx++);
			// A stored 0 and a NULL both read back as no loss charge line.
			info.setLossChargeInvoiceLine(id > 0 ? new InvoiceLineProduct(id) : null);
			info.setWearerInventoryCreditID(rs.getLong(idx++));
			id = rs.getLong(idx++);
			info.setIssuedByWorkOrder(id > 0 ? new WorkOrder(id) : null);
			info.setSystemUserID(rs.getLong(idx++));
			info.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	/** The stock room location the item is stored at, with its row and location codes (a changed item's location is compared by them). */
	@Override
	public void loadDetails(UniqueItemFixedInfo info) throws ServerArchipelException
	{
		// Nothing is loaded when the item has no location.
		if ( info.getStockRoomLocation() != null )
			genericLoadInfo(info.getStockRoomLocation());
	}

	/** Links the lost items (in circulation, not yet charged; at the customer with basedOnStay) of each line to its loss charge invoice line. */
	@Override
	public void updateLossInvoiceLine(List<WearerInventory> wearerInventories, boolean basedOnStay) throws ServerArchipelException
	{
		// Null or empty input returns before any statement is prepared.
		if ( wearerInventories == null || wearerInventories.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// The outer filter takes only rows without a loss charge line (NULL or 0), so an item
			// already linked keeps its line and a second call for the same lines changes nothing.
			stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMFIXEDINFO set LOSSCHARGEINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where nvl(LOSSCHARGEINVOICELINE_ID, 0) = 0 and UNIQUEITEM_ID in (" + LOST_ITEMS_OF_LINE + (basedOnStay ? AT_CUSTOMER : "") + ")");
			for ( WearerInventory wInv : wearerInventories)
			{
				// Lines without a loss charge invoice line are skipped; every other line runs one
				// update with its own parameters.
				if ( wInv.getLossChargeInvoiceLine() == null )
					continue;
				stmt.setLong(1, wInv.getLossChargeInvoiceLine().getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, wInv.getID());
				// Parameters 4 and 5 belong to LOST_ITEMS_OF_LINE: the wearer inventory line and
				// the in-circulation status.
				stmt.setLong(5, pdUniqueItem.getStatusInCirculationID());
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Links the items of each line flagged for the loss decrease (automatic flag 7, or the replacement flag 4 with
	 * maxInventory) since the invoice date at the latest to the line's loss charge invoice line.
	 */
	@Override
	public void updateLossInvoiceLine(List<WearerInventory> wearerInventories, Date invoiceDate, boolean basedOnStay, boolean maxInventory) throws ServerArchipelException
	{
		if ( wearerInventories == null || wearerInventories.isEmpty() )
			return;
		// The flag is looked up once for all lines, with 4 under maxInventory and 7 otherwise.
		obvatia.bl.garment.Flag flag = getAutoFlag(maxInventory ? 4 : 7);
		// Without such a flag no item is linked.
		if ( flag == null )
			return;
		PreparedStatement stmt = null;
		try
		{
			// Same selection as the other overload, narrowed to items carrying the flag with a
			// start date on or before the invoice date; the flag and the date are parameters 6 and
			// 7, after those of LOST_ITEMS_OF_LINE.
			stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMFIXEDINFO set LOSSCHARGEINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where nvl(LOSSCHARGEINVOICELINE_ID, 0) = 0 and UNIQUEITEM_ID in (" + LOST_ITEMS_OF_LINE + (basedOnStay ? AT_CUSTOMER : "")
					+ " and exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and F.FLAG_ID = ? and F.STARTDATE <= ?))");
			for ( WearerInventory wInv : wearerInventories)
			{
				if ( wInv.getLossChargeInvoiceLine() == null )
					continue;
				stmt.setLong(1, wInv.getLossChargeInvoiceLine().getID());
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, wInv.getID());
				stmt.setLong(5, pdUniqueItem.getStatusInCirculationID());
				stmt.setLong(6, flag.getID());
				stmt.setDate(7, invoiceDate);
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public void updateLossChargeDate(long invoiceLineID, Date chargeDate) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Sets the charge date on every item row linked to the invoice line; unlike store,
			// zero matching rows is not an error.
			stmt = Transaction.getConnection().prepareStatement(
					"update UNIQUEITEMFIXEDINFO set LOSSCHARGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSSCHARGEINVOICELINE_ID = ?");
			stmt.setDate(1, chargeDate);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, invoiceLineID);
			stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Unlinks up to the quantity (all with 0) of the items linked to each line's loss charge invoice line. */
	@Override
	public void resetToZeroLossInvoiceLineFromSettlement(List<WearerInventory> wearerInventories, double quantityToReset) throws ServerArchipelException
	{
		if ( wearerInventories == null || wearerInventories.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// Unlinking writes 0, not NULL, and clears the charge date. The rownum limit is added
			// to the SQL text once, for all lines, and only for a positive quantity.
			stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMFIXEDINFO set LOSSCHARGEINVOICELINE_ID = 0, LOSSCHARGEDATE = null, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSSCHARGEINVOICELINE_ID = ? and UNIQUEITEM_ID in "
					+ "(select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP where UINP.WEARERINVENTORY_ID = ?)"
					+ (quantityToReset > 0 ? " and rownum <= ?" : ""));
			for ( WearerInventory wInv : wearerInventories)
			{
				if ( wInv.getLossChargeInvoiceLine() == null )
					continue;
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(3, wInv.getLossChargeInvoiceLine().getID());
				stmt.setLong(4, wInv.getID());
				// The quantity is cast to int, so 2.7 limits each line to 2 rows and 0.5 gives
				// rownum <= 0, which matches none; the limit applies to each line's update
				// separately, and no order picks which rows go.
				if ( quantityToReset > 0 )
					stmt.setInt(5, (int) quantityToReset);
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Unlinks the loss charge line of the items of each line that are back from the customer (no longer in circulation). */
	@Override
	public void resetToZeroLossInvoiceLineForItemsReturnedFromRA(List<WearerInventory> wearerInventories) throws ServerArchipelException
	{
		if ( wearerInventories == null || wearerInventories.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// Clears any positive loss link of the line's items whose status is not in
			// circulation; items still in circulation keep theirs.
			stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMFIXEDINFO set LOSSCHARGEINVOICELINE_ID = 0, LOSSCHARGEDATE = null, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where nvl(LOSSCHARGEINVOICELINE_ID, 0) > 0 and UNIQUEITEM_ID in "
					+ "(select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
					+ "and UINP.WEARERINVENTORY_ID = ? and UI.STATUS_ID <> ?)");
			for ( WearerInventory wInv : wearerInventories)
			{
				// Unlike the other loss updates, lines are not skipped when they have no loss
				// charge line, as this filter does not use it.
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(3, wInv.getID());
				stmt.setLong(4, pdUniqueItem.getStatusInCirculationID());
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** Links the items with the given primary ids to the damage invoice line, charged on the line's date. */
	@Override
	public void setDamageInvoiceLink(InvoiceLineProduct invoiceLine, List<String> idCodes) throws ServerArchipelException
	{
		if ( invoiceLine == null || idCodes == null || idCodes.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// The outer filter has no check on an existing link, so an item already linked to
			// another line is relinked to this one.
			stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMFIXEDINFO set LOSSCHARGEINVOICELINE_ID = ?, LOSSCHARGEDATE = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID in (select UI.UNIQUEITEM_ID from UNIQUEITEM UI where UI.PRIMARYID = ?)");
			for ( String idCode : idCodes)
			{
				stmt.setLong(1, invoiceLine.getID());
				// The charge date is the current date at each update, not a date taken from the
				// invoice line.
				stmt.setDate(2, new Date(System.currentTimeMillis()));
				stmt.setLong(3, getSysUserID());
				stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				stmt.setString(5, idCode);
				// A primary id that matches no item updates nothing and raises no error.
				stmt.executeUpdate();
			}
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
