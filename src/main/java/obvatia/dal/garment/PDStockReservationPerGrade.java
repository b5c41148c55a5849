/*
 * Reads and writes the per-grade quantity rows of a stock item: the on-hand, reserved and ordered
 * counts for unique and non-unique items of one stock definition per item and quality grade. The
 * inherited persistence flow runs the CREATE, LOAD, STORE, REMOVE and lock statements set in the
 * constructor and hands the prepared statement to create, store or loadInfo. Those methods share
 * bind and read, so the column order of COLUMNS and of the statements must stay the same. The
 * lookups go through GarmentJdbc and selectOne, which maps rows with read and keeps only the
 * first. updateQtyNONUniqueReserved changes the reserved counts in the database without loading
 * the row.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The quantities and reservations of a stock item per quality grade (STOCKRESERVATIONPERGRADE). */
@Repository
public class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> implements IPDStockReservationPerGrade
{
	/**
	 * Aliased to SRG so that selectOne callers can join other tables; read expects these 13
	 * columns in exactly this order by index.
	 */
	private static final String COLUMNS = "SRG.STOCKRESERVATIONPERGRADE_ID, SRG.STOCKDEFINITIONPERITEM_ID, SRG.QUALITYGRADE_ID, SRG.QTYNONUNIQUE,"
			+ " SRG.QTYNONUNIQUEORDERED, SRG.QTYNONUNIQUERESERVED, SRG.QTYUNIQUERESERVED, SRG.QTYUNIQUEWITHMODIFRESERVED, SRG.QTYUNIQUEORDERED,"
			+ " SRG.QTYNONUNIQUEORDEREDDIRECTISSUE, SRG.QTYUNIQUEORDEREDDIRECTISSUE, SRG.SYSTEMUSER_ID, SRG.TIMESTAMP";

	public PDStockReservationPerGrade()
	{
		// 13 placeholders: the new id first, then the 12 values that bind writes from index 2.
		CREATE = "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, QTYNONUNIQUE,"
				+ " QTYNONUNIQUEORDERED, QTYNONUNIQUERESERVED, QTYUNIQUERESERVED, QTYUNIQUEWITHMODIFRESERVED, QTYUNIQUEORDERED,"
				+ " QTYNONUNIQUEORDEREDDIRECTISSUE, QTYUNIQUEORDEREDDIRECTISSUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		LOAD = "select " + COLUMNS + " from STOCKRESERVATIONPERGRADE SRG where SRG.STOCKRESERVATIONPERGRADE_ID = ?";
		// bind started at 1 fills the 12 set values and returns 13, the index of the where id.
		STORE = "update STOCKRESERVATIONPERGRADE set STOCKDEFINITIONPERITEM_ID = ?, QUALITYGRADE_ID = ?, QTYNONUNIQUE = ?, QTYNONUNIQUEORDERED = ?,"
				+ " QTYNONUNIQUERESERVED = ?, QTYUNIQUERESERVED = ?, QTYUNIQUEWITHMODIFRESERVED = ?, QTYUNIQUEORDERED = ?, QTYNONUNIQUEORDEREDDIRECTISSUE = ?,"
				+ " QTYUNIQUEORDEREDDIRECTISSUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?";
		REMOVE = "delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception
	{
		// The id is set on the object only after executeUpdate returns, so an insert that throws
		// leaves the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "STOCKRESERVATIONPERGRADE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row updated means the row is gone; this is reported as a NO_DATA_FOUND SQLException
		// rather than ignored.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes the 12 columns that follow the id, starting at idx, and returns the next free index.
	 * From 2 it writes 2..13 and returns 14; from 1 it writes 1..12 and returns 13. A missing item
	 * or grade is written as 0, not as NULL.
	 */
	private static int bind(PreparedStatement stmt, int idx, StockReservationPerGrade po, long sysUserID) throws SQLException
	{
		stmt.setLong(idx++, po.getStockDefinitionPerItem() != null ? po.getStockDefinitionPerItem().getID() : 0);
		stmt.setLong(idx++, po.getQualityGrade() != null ? po.getQualityGrade().getID() : 0);
		stmt.setLong(idx++, po.getQtyNonUnique());
		stmt.setLong(idx++, po.getQtyNonUniqueOrdered());
		stmt.setLong(idx++, po.getQtyNonUniqueReserved());
		stmt.setLong(idx++, po.getQtyUniqueReserved());
		stmt.setLong(idx++, po.getQtyUniqueWithModifReserved());
		stmt.setLong(idx++, po.getQtyUniqueOrdered());
		stmt.setLong(idx++, po.getQtyNonUniqueOrderedDirectIssue());
		stmt.setLong(idx++, po.getQtyUniqueOrderedDirectIssue());
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the current time, not the one held by the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockReservationPerGrade po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/**
	 * Fills po by column position; the item and the grade always become new objects holding only
	 * their id, even when that id is 0.
	 */
	private static StockReservationPerGrade read(ResultSet rs, StockReservationPerGrade po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setStockDefinitionPerItem(new StockDefinitionPerItem(rs.getLong(2)));
		po.setQualityGrade(new QualityGrade(rs.getLong(3)));
		po.setQtyNonUnique(rs.getLong(4));
		po.setQtyNonUniqueOrdered(rs.getLong(5));
		po.setQtyNonUniqueReserved(rs.getLong(6));
		po.setQtyUniqueReserved(rs.getLong(7));
		po.setQtyUniqueWithModifReserved(rs.getLong(8));
		po.setQtyUniqueOrdered(rs.getLong(9));
		po.setQtyNonUniqueOrderedDirectIssue(rs.getLong(10));
		po.setQtyUniqueOrderedDirectIssue(rs.getLong(11));
		po.setSystemUserID(rs.getLong(12));
		po.setTimestamp(rs.getTimestamp(13));
		return po;
	}

	/**
	 * The where text is appended right after the SRG alias, so it must start with a space or with
	 * a comma and further tables; of several rows only the first is returned, and null when there
	 * is none.
	 */
	private static StockReservationPerGrade selectOne(String where, Object... params) throws ServerArchipelException
	{
		List<StockReservationPerGrade> rows = GarmentJdbc.queryList("select " + COLUMNS + " from STOCKRESERVATIONPERGRADE SRG" + where,
				rs -> read(rs, new StockReservationPerGrade()), params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public void deleteStockReservationPerGrade(Long stockReservationPerGradeId)
	{
		try
		{
			GarmentJdbc.update("delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeId);
		}
		catch (ServerArchipelException e)
		{
			// Failures go to handleWithLogOnly and are not rethrown, so the caller is not told
			// that the row stayed.
			ExceptionHandlerServer.handleWithLogOnly(e, "Stock reservation per grade " + stockReservationPerGradeId + " not deleted");
		}
	}

	@Override
	public QualityGrade getSRGQuality(long stockReservationPerGradeID) throws ServerArchipelException
	{
		long gradeID = GarmentJdbc.queryLong("select QUALITYGRADE_ID from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		// An id of 0 or less is reported as no grade (null).
		return gradeID > 0 ? new QualityGrade(gradeID) : null;
	}

	@Override
	public SizeDefinition getSRGSize(long stockReservationPerGradeID) throws ServerArchipelException
	{
		// The size lives on the stock definition per item, so it is reached through the join on
		// STOCKDEFINITIONPERITEM_ID.
		long sizeID = GarmentJdbc.queryLong("select SDPI.SIZEDEFINITION_ID from STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDPI"
				+ " where SRG.STOCKRESERVATIONPERGRADE_ID = ? and SDPI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID", stockReservationPerGradeID);
		return sizeID > 0 ? new SizeDefinition(sizeID) : null;
	}

	/** The grade of the stock item of the product and size (and finishing method when positive) in the stock room, customer owned or not; null when none. */
	@Override
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned,
			long finishingMethodID, long qualityGradeID) throws ServerArchipelException
	{
		// A null CUSTOMEROWNED counts as 'N'. The finishing-method filter is added to the text
		// only when the id is positive, so there are always five bind parameters. Ordering by id
		// makes the lowest id the first match.
		return selectOne(", STOCKDEFINITIONPERITEM SDPI where SDPI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and SDPI.STOCKROOM_ID = ?"
				+ " and SDPI.PRODUCT_ID = ? and SDPI.SIZEDEFINITION_ID = ? and nvl(SDPI.CUSTOMEROWNED, 'N') = ?"
				+ (finishingMethodID > 0 ? " and SDPI.FINISHINGMETHOD_ID = " + finishingMethodID : "") + " and SRG.QUALITYGRADE_ID = ?"
				+ " order by SRG.STOCKRESERVATIONPERGRADE_ID", stockRoomID, productID, sizeDefinitionID, customerOwned ? "Y" : "N", qualityGradeID);
	}

	@Override
	public StockReservationPerGrade getStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException
	{
		return selectOne(" where SRG.STOCKDEFINITIONPERITEM_ID = ? and SRG.QUALITYGRADE_ID = ?", stockDefinitionPerItemID, qualityGradeID);
	}

	/** As getStockReservationPerGrade, with its first location (the lowest with a quantity row). */
	@Override
	public StockReservationPerGrade getStockReservationPerGradeFirstLocation(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException
	{
		StockReservationPerGrade srg = getStockReservationPerGrade(stockDefinitionPerItemID, qualityGradeID);
		if (srg != null)
		{
			// Takes the lowest location id among the grade's STOCKQUANTITY rows; a result of 0 or
			// less leaves the first location null.
			long locationID = GarmentJdbc.queryLong("select min(STOCKROOMLOCATION_ID) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?", srg.getID());
			srg.setFirstLocation(locationID > 0 ? new StockRoomLocation(locationID) : null);
		}
		return srg;
	}

	@Override
	public void updateQtyNONUniqueReserved(long stockReservationPerGradeID, long nonUniqueQuantity, long uniqueQuantity) throws ServerArchipelException
	{
		// The amounts are added in the database, with null columns counted as 0, so a negative
		// amount lowers the reservation: 3 reserved plus -1 gives 2.
		GarmentJdbc.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUERESERVED = nvl(QTYNONUNIQUERESERVED, 0) + ?,"
				+ " QTYUNIQUERESERVED = nvl(QTYUNIQUERESERVED, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ?", nonUniqueQuantity, uniqueQuantity,
				stockReservationPerGradeID);
	}
}
