/*
 * Maps the unique items of stock transfers to rows of STOCKTRANSFERUNIQUEITEM. Each row links a
 * header, a line and an item from the unique item pool, and carries a primary id string. create
 * assigns a new table id and binds the columns, store binds the same columns against the update,
 * and loadInfo reads them back in select order. ACCEPTED is handled only by the insert text.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.StockTransferUniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the unique items on stock transfers (STOCKTRANSFERUNIQUEITEM); ACCEPTED N until the target accepts them. */
@Repository
public class PDStockTransferUniqueItem extends PersistenceDelegate<StockTransferUniqueItem> implements IPDStockTransferUniqueItem
{
	/**
	 * Six columns; with the id they make seven parameters.
	 */
	private static final String COLUMNS = "STOCKTRANSFERHEADER_ID, STOCKTRANSFERLINE_ID, UNIQUEITEM_LINK_ID, PRIMARY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDStockTransferUniqueItem()
	{
		// ACCEPTED is written as the literal 'N' in front of the placeholders and is not in
		// COLUMNS. So getParams(7) covers only the six columns and the id, store never changes
		// ACCEPTED, and loadInfo never reads it.
		CREATE = "insert into STOCKTRANSFERUNIQUEITEM (ACCEPTED, " + COLUMNS + ", STOCKTRANSFERUNIQUEITEM_ID) values ('N', " + getParams(7) + ")";
		LOAD = "select STOCKTRANSFERUNIQUEITEM_ID, " + COLUMNS + " from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = ?";
		STORE = "update STOCKTRANSFERUNIQUEITEM set " + COLUMNS.replace(",", " = ?,") + " = ? where STOCKTRANSFERUNIQUEITEM_ID = ?";
		REMOVE = "delete from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = ? for update";
		TABLENAME = "STOCKTRANSFERUNIQUEITEM";
		TABLENAME_ID = "STOCKTRANSFERUNIQUEITEM_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferUniqueItem po, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes it as parameter 7.
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKTRANSFERUNIQUEITEM"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferUniqueItem po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Positions 1 to 6 follow COLUMNS and position 7 is the id, for both the insert and the
	 * update.
	 */
	private static void bind(PreparedStatement stmt, StockTransferUniqueItem u, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, u.getStockTransferHeader());
		setID(stmt, i++, u.getStockTransferLine());
		setID(stmt, i++, u.getUniqueItemLink());
		stmt.setString(i++, u.getPrimaryId());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, u.getID());
	}

	/**
	 * A link that is null or has an id of 0 or less becomes SQL NULL.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferUniqueItem u) throws Exception
	{
		stmt.setLong(1, u.getID());
		try (ResultSet rs = reload(stmt, u))
		{
			int i = 1;
			long id;
			u.setID(rs.getLong(i++));
			// getLong gives 0 for NULL, so an absent link is read back as null.
			u.setStockTransferHeader((id = rs.getLong(i++)) > 0 ? new StockTransferHeader(id) : null);
			u.setStockTransferLine((id = rs.getLong(i++)) > 0 ? new StockTransferLine(id) : null);
			u.setUniqueItemLink((id = rs.getLong(i++)) > 0 ? new UniqueItemPool(id) : null);
			u.setPrimaryId(rs.getString(i++));
			u.setSystemUserID(rs.getLong(i++));
			u.setTimestamp(rs.getTimestamp(i));
		}
	}
}
