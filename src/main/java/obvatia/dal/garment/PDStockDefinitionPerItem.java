/*
 * Maps StockDefinitionPerItem objects to rows of STOCKDEFINITIONPERITEM: create and store fill
 * their statements through bind, while loadInfo and getStockDefinitionPerItem turn SELECT rows
 * into objects through read. bind and read share one convention, in which a missing or
 * non-positive stock room or product is SQL NULL in the row and null in the object.
 * deleteStockDefinitionPerItem deletes by ID and only logs a failure.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the stock definitions per item (STOCKDEFINITIONPERITEM): a product and size kept in a stock room. */
@Repository
public class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> implements IPDStockDefinitionPerItem
{
	/**
	 * read takes its columns by position in this order; the trailing space lets a where clause be
	 * appended.
	 */
	private static final String SELECT = "select STOCKDEFINITIONPERITEM_ID, STOCKROOM_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKDEFINITIONPERITEM ";

	public PDStockDefinitionPerItem()
	{
		// The ID comes last here as in STORE, so bind sets parameters 1 to 5 the same way for
		// both.
		CREATE = "insert into STOCKDEFINITIONPERITEM (STOCKROOM_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP, STOCKDEFINITIONPERITEM_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where STOCKDEFINITIONPERITEM_ID = ?";
		STORE = "update STOCKDEFINITIONPERITEM set STOCKROOM_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKDEFINITIONPERITEM_ID = ?";
		REMOVE = "delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ? for update";
		TABLENAME = "STOCKDEFINITIONPERITEM";
		TABLENAME_ID = "STOCKDEFINITIONPERITEM_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws Exception
	{
		// The new ID is set on the object before bind, which writes it as parameter 5.
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKDEFINITIONPERITEM"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No row updated means the ID no longer exists; it is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws SQLException
	{
		setID(stmt, 1, po.getStockRoom());
		setID(stmt, 2, po.getProduct());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A null object or an ID of 0 or less is written as NULL; for example a product with ID 0
		// leaves PRODUCT_ID empty.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static StockDefinitionPerItem read(ResultSet rs, StockDefinitionPerItem po) throws SQLException
	{
		long id;
		po.setID(rs.getLong(1));
		// An ID of 0, which getLong also returns for NULL, gives a null reference, the reverse of
		// setID.
		po.setStockRoom((id = rs.getLong(2)) > 0 ? new StockRoom(id) : null);
		po.setProduct((id = rs.getLong(3)) > 0 ? new Product(id) : null);
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockDefinitionPerItem po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/** Deletes the definition; a failure is logged. */
	@Override
	public void deleteStockDefinitionPerItem(Long stockDefinitionPerItemId)
	{
		try
		{
			GarmentJdbc.update("delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?", stockDefinitionPerItemId);
		}
		catch ( ServerArchipelException e)
		{
			// The exception is logged and not rethrown, so the caller cannot tell that nothing was
			// deleted.
			logger.error("Deleting stock definition per item " + stockDefinitionPerItemId + " failed", e);
		}
	}

	/**
	 * The definition of the product and size in the stock room, customer owned or not; the one
	 * with the finishing method first when one is given. Null when there is none.
	 */
	@Override
	public StockDefinitionPerItem getStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned, long finishingMethodID)
			throws ServerArchipelException
	{
		// nvl counts a NULL CUSTOMEROWNED as 'N'. Rows whose finishing method matches sort first,
		// then by ID: with rows 10 (method 9) and 12 (method 4), method 4 gives 12 first and
		// method 5 gives 10.
		List<StockDefinitionPerItem> found = GarmentJdbc.queryList(SELECT + "where STOCKROOM_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and nvl(CUSTOMEROWNED, 'N') = ? order by case when FINISHINGMETHOD_ID = ? then 0 else 1 end, STOCKDEFINITIONPERITEM_ID",
				rs -> read(rs, new StockDefinitionPerItem()), stockRoomID, productID, sizeDefinitionID, customerOwned ? "Y" : "N", finishingMethodID);
		return found.isEmpty() ? null : found.get(0);
	}
}
