/*
 * Maps StockQuantity objects to STOCKQUANTITY rows, each holding the non-unique, unique and
 * unique-with-modifications quantities of one stock reservation per grade at one stock room
 * location. create, store and loadInfo go through bind and read, and the lookup by location and
 * reservation reuses read on SELECT. getOrCreateStockQuantityPerLocation reads, inserts a zero row
 * when none exists and reads again, while updateQtyNONUniqueSQ changes the non-unique quantity in
 * SQL.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.StockQuantity;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The quantities on stock per stock reservation per grade and location (STOCKQUANTITY): non-unique, unique, unique with modifications. */
@Repository
public class PDStockQuantity extends PersistenceDelegate<StockQuantity> implements IPDStockQuantity
{
	/**
	 * nvl makes a NULL quantity read as 0.
	 */
	private static final String SELECT = "select STOCKQUANTITY_ID, nvl(QTYNONUNIQUE, 0), nvl(QTYUNIQUE, 0), nvl(QTYUNIQUEWITHMODIFICATIONS, 0), SYSTEMUSER_ID, TIMESTAMP "
			+ "from STOCKQUANTITY ";

	public PDStockQuantity()
	{
		// CREATE sets no reservation or location, so a row made this way has neither and matches
		// no lookup by them; the ID comes last as in STORE so bind serves both.
		CREATE = "insert into STOCKQUANTITY (QTYNONUNIQUE, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, SYSTEMUSER_ID, TIMESTAMP, STOCKQUANTITY_ID) values (" + getParams(6) + ")";
		LOAD = SELECT + "where STOCKQUANTITY_ID = ?";
		STORE = "update STOCKQUANTITY set QTYNONUNIQUE = ?, QTYUNIQUE = ?, QTYUNIQUEWITHMODIFICATIONS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKQUANTITY_ID = ?";
		REMOVE = "delete from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKQUANTITY where STOCKQUANTITY_ID = ? for update";
		TABLENAME = "STOCKQUANTITY";
		TABLENAME_ID = "STOCKQUANTITY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockQuantity po, long sysUserID) throws Exception
	{
		// The ID is set before bind, which writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKQUANTITY"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockQuantity po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero rows updated is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, StockQuantity sq, long sysUserID) throws SQLException
	{
		stmt.setLong(1, sq.getQtyNonUnique());
		stmt.setLong(2, sq.getQtyUnique());
		stmt.setLong(3, sq.getQtyUniqueWithModifications());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		// The ID is parameter 6, the where clause of STORE and the last column of CREATE.
		stmt.setLong(6, sq.getID());
	}

	private static StockQuantity read(ResultSet rs, StockQuantity sq) throws SQLException
	{
		sq.setID(rs.getLong(1));
		sq.setQtyNonUnique(rs.getLong(2));
		sq.setQtyUnique(rs.getLong(3));
		sq.setQtyUniqueWithModifications(rs.getLong(4));
		sq.setSystemUserID(rs.getLong(5));
		sq.setTimestamp(rs.getTimestamp(6));
		return sq;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockQuantity sq) throws Exception
	{
		stmt.setLong(1, sq.getID());
		try (ResultSet rs = reload(stmt, sq))
		{
			read(rs, sq);
		}
	}

	/** The quantities of the grade reservation at the location; null when there is no row. */
	@Override
	public StockQuantity getStockQuantityInfoForPickingAssistant(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException
	{
		// Should several rows match, the lowest ID is used.
		List<StockQuantity> found = GarmentJdbc.queryList(SELECT + "where STOCKROOMLOCATION_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? order by STOCKQUANTITY_ID",
				rs -> read(rs, new StockQuantity()), stockRoomLocationID, stockReservationPerGradeID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The quantities of the grade reservation at the location; an empty row is created when there is none. */
	@Override
	public StockQuantity getOrCreateStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException
	{
		// An existing row is returned unchanged, without an insert.
		StockQuantity sq = getStockQuantityInfoForPickingAssistant(stockRoomLocationID, stockReservationPerGradeID);
		if ( sq != null )
			return sq;
		// The new row starts with all three quantities at 0.
		long id = GarmentJdbc.nextID("STOCKQUANTITY");
		GarmentJdbc.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE, "
				+ "QTYUNIQUEWITHMODIFICATIONS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, 0, 0, 0, ?, ?)", id, stockReservationPerGradeID, stockRoomLocationID,
				getSysUserID(), new Timestamp(System.currentTimeMillis()));
		// Read again so the returned object has the stored ID, user and timestamp.
		return getStockQuantityInfoForPickingAssistant(stockRoomLocationID, stockReservationPerGradeID);
	}

	/** Adds (add) or takes off the quantity from the non-unique quantity of the grade reservation at the location. */
	@Override
	public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity, long stockRoomLocationID, boolean add) throws ServerArchipelException
	{
		// The change is made against the stored value in SQL, NULL counting as 0. Example: add
		// false with quantity 3 turns 10 into 7, and a NULL into -3; with no matching row nothing
		// is changed.
		GarmentJdbc.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ? "
				+ "and STOCKROOMLOCATION_ID = ?", add ? quantity : -quantity, getSysUserID(), new Timestamp(System.currentTimeMillis()), stockReservationPerGradeID,
				stockRoomLocationID);
	}
}
