/*
 * Stores which unique items sit in which cleanroom batch and for which batch customer, and answers
 * scan-time questions about them. The inherited create, store and load path covers only batch,
 * customer, item and inscan record; the outscan record and the ragged item are only cleared, moved
 * or matched by the targeted statements here. Lookups go through ORSSql, so missing rows give
 * false, an empty list or null rather than an error.
 */
package obvatia.dal.ors;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * The unique items in cleanroom batches (CLEANROOMBATCHCONTENT): per batch and batch customer the
 * item (or ragged item, RAGGEDITEM_ID) with its inscan and outscan record.
 */
@Repository
public class PDCleanroomBatchContent extends PersistenceDelegate<CleanroomBatchContent> implements IPDCleanroomBatchContent
{
	/**
	 * This is the shared head of both route-and-date lookups. The inner join drops rows without a
	 * batch customer, and the trailing space lets the callers append their "and" clause.
	 */
	private static final String ROUTE_AND_DATE = "select CC.DELIVERYDATE, CC.DELIVERYROUTE_ID from CLEANROOMBATCHCONTENT C "
			+ "join CLEANROOMBATCHCUSTOMER CC on CC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID where C.CLEANROOMBATCH_ID = ? ";

	public PDCleanroomBatchContent()
	{
		// Seven placeholders, filled by bind in this column order with the id last;
		// OUTSCANRECORD_ID and RAGGEDITEM_ID are left out.
		CREATE = "insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCH_ID, CLEANROOMBATCHCUSTOMER_ID, UNIQUEITEM_ID, INSCANRECORD_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "CLEANROOMBATCHCONTENT_ID) values (" + getParams(7) + ")";
		LOAD = "select CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, CLEANROOMBATCHCUSTOMER_ID, UNIQUEITEM_ID, INSCANRECORD_ID, SYSTEMUSER_ID, TIMESTAMP "
				+ "from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?";
		// Same order as CREATE, with the id moved into the where clause, so one bind serves both.
		STORE = "update CLEANROOMBATCHCONTENT set CLEANROOMBATCH_ID = ?, CLEANROOMBATCHCUSTOMER_ID = ?, UNIQUEITEM_ID = ?, INSCANRECORD_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where CLEANROOMBATCHCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ? for update";
		TABLENAME = "CLEANROOMBATCHCONTENT";
		TABLENAME_ID = "CLEANROOMBATCHCONTENT_ID";
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Batch and customer accept either the column name in any case or the camel-case property.
		// uniqueItem is matched only in that exact spelling, and any other name gives null.
		if ( "CLEANROOMBATCH".equalsIgnoreCase(property) || "cleanroomBatch".equals(property) )
			return "CLEANROOMBATCH_ID";
		if ( "CLEANROOMBATCHCUSTOMER".equalsIgnoreCase(property) || "cleanroomBatchCustomer".equals(property) )
			return "CLEANROOMBATCHCUSTOMER_ID";
		if ( "uniqueItem".equals(property) )
			return "UNIQUEITEM_ID";
		return null;
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchContent content, long sysUserID) throws Exception
	{
		// The new id must be set before bind, which writes it as the seventh parameter.
		content.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCONTENT"));
		bind(stmt, content, sysUserID);
		stmt.executeUpdate();
		return content.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchContent content, long sysUserID) throws Exception
	{
		bind(stmt, content, sysUserID);
		// Zero rows changed raises NO_DATA_FOUND, so storing a deleted row is reported.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, CleanroomBatchContent content, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, content.getCleanroomBatch());
		setID(stmt, i++, content.getCleanroomBatchCustomer());
		setID(stmt, i++, content.getUniqueItem());
		setID(stmt, i++, content.getInscanRecord());
		stmt.setLong(i++, sysUserID);
		// Each create or store stamps the system user and the current time.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, content.getID());
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		long id = rs.getLong(i);
		// wasNull separates a NULL column from a stored 0; loadInfo maps the -1 to a null
		// reference.
		return rs.wasNull() ? -1 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchContent content) throws Exception
	{
		stmt.setLong(1, content.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 holds the id the row was loaded by, so reading starts at column 2.
			int i = 2;
			long id = id(rs, i++);
			// References are rebuilt from their ids alone; a null column leaves the reference
			// null.
			content.setCleanroomBatch(id < 0 ? null : new CleanroomBatch(id));
			id = id(rs, i++);
			content.setCleanroomBatchCustomer(id < 0 ? null : new CleanroomBatchCustomer(id));
			id = id(rs, i++);
			content.setUniqueItem(id < 0 ? null : new UniqueItem(id));
			id = id(rs, i++);
			content.setInscanRecord(id < 0 ? null : new Scan(id));
			content.setSystemUserID(rs.getLong(i++));
			content.setTimestamp(rs.getTimestamp(i));
		}
	}

	@Override
	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException
	{
		// count(*) always returns one row, and any row for the customer, scanned or not, gives
		// true.
		return ORSSql.queryLong("select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroomBatchCustomerID) > 0;
	}

	@Override
	public void clearOutscanRecordIDForUniqueItem(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException
	{
		// Clears the outscan on every row of the item in the batch, not just one.
		ORSSql.update("update CLEANROOMBATCHCONTENT set OUTSCANRECORD_ID = null where UNIQUEITEM_ID = ? and CLEANROOMBATCH_ID = ?", uniqueItemID, cleanroomBatchID);
	}

	@Override
	public void deleteCleanroomBatchContentForRaggedItem(long raggedItemID, long cleanroomBatchID) throws ServerArchipelException
	{
		// Removes all rows of the ragged item in that batch. Rows already moved to a unique item
		// no longer match.
		ORSSql.update("delete from CLEANROOMBATCHCONTENT where RAGGEDITEM_ID = ? and CLEANROOMBATCH_ID = ?", raggedItemID, cleanroomBatchID);
	}

	/** The rows of the item whose batch customer was packed on the packing note of the line. */
	@Override
	public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID, long packingNoteLineID) throws ServerArchipelException
	{
		// The line only leads to its packing note. Rows of the item for every batch customer on
		// that note are deleted, in any batch, and an unknown line deletes nothing.
		ORSSql.update("delete from CLEANROOMBATCHCONTENT where UNIQUEITEM_ID = ? and CLEANROOMBATCHCUSTOMER_ID in (select CC.CLEANROOMBATCHCUSTOMER_ID "
				+ "from CLEANROOMBATCHCUSTOMER CC join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = CC.PACKINGNOTE_ID where PNL.PACKINGNOTELINE_ID = ?)",
				uniqueItemID, packingNoteLineID);
	}

	@Override
	public boolean existsInscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException
	{
		// True when at least one row of the item in the batch has an inscan; rows without one do
		// not count.
		return ORSSql.queryLong("select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID = ? and INSCANRECORD_ID is not null",
				cleanroomBatchID, uniqueItemID) > 0;
	}

	@Override
	public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException
	{
		// Mirrors the inscan test on OUTSCANRECORD_ID, which clearOutscanRecordIDForUniqueItem
		// resets to null.
		return ORSSql.queryLong("select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID = ? and OUTSCANRECORD_ID is not null",
				cleanroomBatchID, uniqueItemID) > 0;
	}

	@Override
	public List<Long> getCleanroomBatchCustomerForRaggedItem(long raggedItemID, long cleanroomBatchID) throws ServerArchipelException
	{
		// distinct lists each customer once even when there are several rows, and rows without a
		// customer are skipped; no rows give an empty list.
		return ORSSql.query("select distinct CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCONTENT where RAGGEDITEM_ID = ? and CLEANROOMBATCH_ID = ? "
				+ "and CLEANROOMBATCHCUSTOMER_ID is not null", rs -> rs.getLong(1), raggedItemID, cleanroomBatchID);
	}

	/** The selected rows, each with a sterilization run object to hold its charge number. */
	@Override
	public ArrayList<CleanroomBatchContent> getCollectionForTreatmentBatchContent(SelectionCriteria sc) throws ServerArchipelException, SQLException
	{
		// Rows already carrying a run keep it; only rows with a null run get a new empty one.
		ArrayList<CleanroomBatchContent> contents = getCollection(sc);
		for ( CleanroomBatchContent content : contents )
			if ( content.getSterilizationRun() == null )
				content.setSterilizationRun(new SterilizationRun());
		return contents;
	}

	/** The flags the unique item of the row has. */
	@Override
	public List<Flag> getFlagsForCleanroomBatchContent(CleanroomBatchContent content) throws SQLException
	{
		// No item means no flags, and no query is run.
		if ( content.getUniqueItem() == null )
			return new ArrayList<>();
		try
		{
			return ORSSql.query("select FLAG_ID from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? order by FLAG_ID", rs -> new Flag(rs.getLong(1)),
					content.getUniqueItem().getID());
		}
		catch ( ServerArchipelException e )
		{
			// The interface method declares only SQLException, so the ORSSql error is rewrapped
			// with its message and cause.
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * The outscanned row of the item for the packing note of the line: ID the row, number its batch
	 * customer, or -1 when the row has no inscan record (then the undo deletes it); null when none.
	 */
	@Override
	public DTONumber getInfoForUndoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException
	{
		// dto.getID() is the unique item, and the first outscanned row by lowest content id wins.
		// Example: row 55 of customer 9 with an inscan gives 55 and 9; the same row without an
		// inscan gives 55 and -1. A missing packing note line binds -1 as the line id.
		return ORSSql.queryFirst("select C.CLEANROOMBATCHCONTENT_ID, case when C.INSCANRECORD_ID is null then -1 else C.CLEANROOMBATCHCUSTOMER_ID end "
				+ "from CLEANROOMBATCHCONTENT C join CLEANROOMBATCHCUSTOMER CC on CC.CLEANROOMBATCHCUSTOMER_ID = C.CLEANROOMBATCHCUSTOMER_ID "
				+ "join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = CC.PACKINGNOTE_ID where C.UNIQUEITEM_ID = ? and PNL.PACKINGNOTELINE_ID = ? "
				+ "and C.OUTSCANRECORD_ID is not null order by C.CLEANROOMBATCHCONTENT_ID", rs -> new DTONumber(rs.getLong(1), rs.getLong(2)), dto.getID(),
				dto.getPackingNoteLine() != null ? dto.getPackingNoteLine().getID() : -1);
	}

	@Override
	public Map<Date, Long> getRouteAndDateForUniqueItem(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException
	{
		// Newest row first, so the customer of the item's latest content row in the batch decides.
		// No row gives null, and the item must not be null.
		return ORSSql.queryFirst(ROUTE_AND_DATE + "and C.UNIQUEITEM_ID = ? order by C.CLEANROOMBATCHCONTENT_ID desc", PDCleanroomBatchCustomer::readRouteAndDate,
				cleanroomBatchID, uniqueItem.getID());
	}

	@Override
	public Map<Date, Long> getRouteAndDateForUniqueItemWithSameProductSizeFM(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException
	{
		// Matches rows of any item in the batch, the item itself included, that has the same
		// product, size and finishing method. nvl makes two missing sizes or methods equal by
		// comparing -1 with -1. The earliest delivery date wins, with ties going to the lowest
		// content id.
		return ORSSql.queryFirst(ROUTE_AND_DATE + "and exists (select 1 from UNIQUEITEM UI, UNIQUEITEM ME where UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID "
				+ "and ME.UNIQUEITEM_ID = ? and UI.PRODUCT_ID = ME.PRODUCT_ID and nvl(UI.SIZEDEFINITION_ID, -1) = nvl(ME.SIZEDEFINITION_ID, -1) "
				+ "and nvl(UI.FINISHINGMETHOD_ID, -1) = nvl(ME.FINISHINGMETHOD_ID, -1)) order by CC.DELIVERYDATE, C.CLEANROOMBATCHCONTENT_ID",
				PDCleanroomBatchCustomer::readRouteAndDate, cleanroomBatchID, uniqueItem.getID());
	}

	@Override
	public void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, long raggedItemID, long cleanroomBatchID) throws ServerArchipelException
	{
		// Moves every row of the ragged item in the batch to the unique item and clears
		// RAGGEDITEM_ID, so later ragged-item lookups no longer find them.
		ORSSql.update("update CLEANROOMBATCHCONTENT set UNIQUEITEM_ID = ?, RAGGEDITEM_ID = null where RAGGEDITEM_ID = ? and CLEANROOMBATCH_ID = ?", uniqueItemID,
				raggedItemID, cleanroomBatchID);
	}
}
