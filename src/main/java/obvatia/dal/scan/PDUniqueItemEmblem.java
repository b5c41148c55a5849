/*
 * Maps emblem objects to UNIQUEITEMEMBLEM rows through the SQL strings the constructor sets on the
 * inherited CREATE, STORE, LOAD and REMOVE fields. create and store both fill their parameters
 * through bind, which writes the 18 columns of COLUMNS in order, and loadInfo reads them back in
 * that same order, so the three must change together. Foreign keys of zero or less become SQL NULL
 * on write and null references on read, and flags are kept as Y or N. removeEmblemTemplateLineLink
 * clears the template line link of every emblem of the given items in one batch.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The emblems attached to unique items (UNIQUEITEMEMBLEM). */
@Repository
public class PDUniqueItemEmblem extends PersistenceDelegate<UniqueItemEmblem> implements IPDUniqueItemEmblem
{
	private static final String COLUMNS = "UNIQUEITEM_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, DESCRIPTION, EMBLEMTYPE, QUANTITY, "
			+ "EMBLEMTEMPLATELINE_ID, WOEMBLEMLINE_ID, ATTACHDATE, DETACH, RETURNTOSTOCK, RETURNSTOCKROOM_ID, STOCKROOMLOCATION_ID, "
			+ "RETURNREASON_ID, FROMSTOCK, REQUESTEDQTY, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemEmblem()
	{
		// One leading placeholder for the new id plus 18 for COLUMNS, 19 in all; create fills the
		// id at 1 and the columns at 2..19.
		CREATE = "insert into UNIQUEITEMEMBLEM (UNIQUEITEMEMBLEM_ID, " + COLUMNS + ") values (?" + ", ?".repeat(18) + ")";
		// The 18 set placeholders come first and the id last, so store binds the columns at 1..18
		// through bind and the id at 19.
		STORE = "update UNIQUEITEMEMBLEM set UNIQUEITEM_LINK_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, DESCRIPTION = ?, "
				+ "EMBLEMTYPE = ?, QUANTITY = ?, EMBLEMTEMPLATELINE_ID = ?, WOEMBLEMLINE_ID = ?, ATTACHDATE = ?, DETACH = ?, RETURNTOSTOCK = ?, "
				+ "RETURNSTOCKROOM_ID = ?, STOCKROOMLOCATION_ID = ?, RETURNREASON_ID = ?, FROMSTOCK = ?, REQUESTEDQTY = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where UNIQUEITEMEMBLEM_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemEmblem uie, long sysUserID) throws Exception
	{
		// A new id is taken for the table here, as the object carries none before the insert.
		long id = getTableNextID("UNIQUEITEMEMBLEM");
		stmt.setLong(1, id);
		bind(stmt, 2, uie, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemEmblem uie, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, uie, sysUserID);
		stmt.setLong(idx, uie.getID());
		// An update that matches no row is turned into an SQLException carrying the NO_DATA_FOUND
		// code instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Returns the index after the last bound parameter: started at 2 it binds 2..19 and returns
	 * 20, started at 1 it binds 1..18 and returns 19.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemEmblem uie, long sysUserID) throws SQLException
	{
		setID(stmt, idx++, uie.getUniqueItem());
		setID(stmt, idx++, uie.getProduct());
		setID(stmt, idx++, uie.getSizeDefinition());
		stmt.setString(idx++, uie.getDescription());
		stmt.setInt(idx++, uie.getEmblemType());
		stmt.setLong(idx++, uie.getQuantity());
		// A loaded template line object wins over the bare id; loadInfo restores only the id, so
		// both forms must be accepted here.
		long templateLineID = uie.getEmblemTemplateLine() != null ? uie.getEmblemTemplateLine().getID() : uie.getEmblemTemplateLineID();
		if ( templateLineID > 0 )
			stmt.setLong(idx++, templateLineID);
		else
			stmt.setNull(idx++, Types.NUMERIC);
		if ( uie.getWOEmblemLineID() > 0 )
			stmt.setLong(idx++, uie.getWOEmblemLineID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setDate(idx++, uie.getAttachDate());
		// Booleans are written as Y or N; loadInfo treats any other value, null included, as
		// false.
		stmt.setString(idx++, uie.isDetach() ? "Y" : "N");
		stmt.setString(idx++, uie.isReturnToStock() ? "Y" : "N");
		setID(stmt, idx++, uie.getReturnStockRoom());
		setID(stmt, idx++, uie.getStockRoomLocation());
		setID(stmt, idx++, uie.getReturnReason());
		stmt.setString(idx++, uie.isFromStock() ? "Y" : "N");
		stmt.setDouble(idx++, uie.getRequestedQty());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the time of this write, not the object's own timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemEmblem uie) throws Exception
	{
		stmt.setLong(1, uie.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			long id;
			// getLong returns 0 for SQL NULL, so the > 0 test turns a missing link into a null
			// reference; the objects built here carry only their id.
			uie.setUniqueItem((id = rs.getLong(idx++)) > 0 ? new UniqueItemPool(id) : null);
			uie.setProduct((id = rs.getLong(idx++)) > 0 ? new Product(id) : null);
			uie.setSizeDefinition((id = rs.getLong(idx++)) > 0 ? new SizeDefinition(id) : null);
			uie.setDescription(rs.getString(idx++));
			uie.setEmblemType(rs.getInt(idx++));
			uie.setQuantity(rs.getLong(idx++));
			// Only the id is restored, not a template line object, and a NULL column reads as 0.
			uie.setEmblemTemplateLineID(rs.getLong(idx++));
			uie.setWOEmblemLineID(rs.getLong(idx++));
			uie.setAttachDate(rs.getDate(idx++));
			uie.setDetach("Y".equals(rs.getString(idx++)));
			uie.setReturnToStock("Y".equals(rs.getString(idx++)));
			uie.setReturnStockRoom((id = rs.getLong(idx++)) > 0 ? new StockRoom(id) : null);
			uie.setStockRoomLocation((id = rs.getLong(idx++)) > 0 ? new StockRoomLocation(id) : null);
			uie.setReturnReason((id = rs.getLong(idx++)) > 0 ? new ReasonCode(id) : null);
			uie.setFromStock("Y".equals(rs.getString(idx++)));
			uie.setRequestedQty(rs.getDouble(idx++));
			uie.setSystemUserID(rs.getLong(idx++));
			uie.setTimestamp(rs.getTimestamp(idx++));
		}
	}

	/** The emblems of the unique items no longer belong to an emblem template line. */
	@Override
	public void removeEmblemTemplateLineLink(List uniqueItems) throws ServerArchipelException
	{
		// Null or empty input returns before any statement is prepared.
		if ( uniqueItems == null || uniqueItems.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update UNIQUEITEMEMBLEM set EMBLEMTEMPLATELINE_ID = null, SYSTEMUSER_ID = ?, "
					+ "TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?");
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for ( Object o : uniqueItems )
			{
				// Elements may be UniqueItem objects or Numbers holding the item id; any other
				// type fails with a ClassCastException.
				long uniqueItemID = o instanceof UniqueItem ? ((UniqueItem) o).getID() : ((Number) o).longValue();
				stmt.setLong(1, getSysUserID());
				stmt.setTimestamp(2, now);
				stmt.setLong(3, uniqueItemID);
				stmt.addBatch();
			}
			// Every emblem of each item is updated, as the filter is the item id, not the emblem
			// id; all rows share the one timestamp taken before the loop.
			stmt.executeBatch();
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
