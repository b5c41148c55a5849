/*
 * Stores stock rooms and decides which stock room to use, based on the reason code, the business
 * units each room serves in priority order, and whether the room keeps a product and size. The
 * constructor's statements and create, store and loadInfo follow the inherited persistence flow
 * and share bind and read. selectOne maps the lookups with read and keeps only the first row, so
 * each lookup's order by decides which room wins. getProductValue separately prices a set of grade
 * quantities from their FIFO lots.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The stock rooms (STOCKROOM), the business units they serve by priority
 * (STOCKROOMSSERVICINGBU), the default stock room per reason code and business unit
 * (STOCKROOMSPERREASONCODE) and the value of stock from its FIFO lots (STOCKVALUEFIFO).
 */
@Repository
public class PDStockRoom extends PersistenceDelegate<StockRoom> implements IPDStockRoom
{
	/**
	 * read relies on this column order by index; the SR prefix lets the lookups join other tables.
	 */
	private static final String COLUMNS = "SR.STOCKROOM_ID, SR.CODE, SR.NAME, SR.FIXEDSTOCKROOM, SR.MANAGEDBYBU_ID, SR.SYSTEMUSER_ID, SR.TIMESTAMP";

	public PDStockRoom()
	{
		CREATE = "insert into STOCKROOM (STOCKROOM_ID, CODE, NAME, FIXEDSTOCKROOM, MANAGEDBYBU_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select " + COLUMNS + " from STOCKROOM SR where SR.STOCKROOM_ID = ?";
		STORE = "update STOCKROOM set CODE = ?, NAME = ?, FIXEDSTOCKROOM = ?, MANAGEDBYBU_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOM_ID = ?";
		REMOVE = "delete from STOCKROOM where STOCKROOM_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKROOM where STOCKROOM_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, StockRoom po, long sysUserID) throws Exception
	{
		// The id is set on the object only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STOCKROOM");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockRoom po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row updated is reported as a NO_DATA_FOUND SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Writes the 6 columns that follow the id and returns the next index; started at 1 it returns
	 * 7, the where id. Fixed is stored as 'Y' or 'N', and a missing managing business unit as
	 * NULL.
	 */
	private static int bind(PreparedStatement stmt, int idx, StockRoom po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getName());
		stmt.setString(idx++, po.isFixedStockroom() ? "Y" : "N");
		if (po.getManagedByBU() != null)
			stmt.setLong(idx++, po.getManagedByBU().getID());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockRoom po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	private static StockRoom read(ResultSet rs, StockRoom po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setName(rs.getString(3));
		// Anything but 'Y', null included, reads as not fixed.
		po.setFixedStockroom("Y".equals(rs.getString(4)));
		long buID = rs.getLong(5);
		// Counterpart of bind: a NULL or non-positive unit id becomes null.
		po.setManagedByBU(buID > 0 ? new BusinessUnit(buID) : null);
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
		return po;
	}

	private static StockRoom selectOne(String sql, Object... params) throws ServerArchipelException
	{
		List<StockRoom> rooms = GarmentJdbc.queryList(sql, rs -> read(rs, new StockRoom()), params);
		return rooms.isEmpty() ? null : rooms.get(0);
	}

	@Override
	public StockRoom getCodeAndName(long stockRoomID) throws ServerArchipelException
	{
		// Builds a partial room with only id, code and name; the other fields stay as the
		// constructor leaves them.
		List<StockRoom> rooms = GarmentJdbc.queryList("select STOCKROOM_ID, CODE, NAME from STOCKROOM where STOCKROOM_ID = ?", rs -> {
			StockRoom room = new StockRoom(rs.getLong(1));
			room.setCode(rs.getString(2));
			room.setName(rs.getString(3));
			return room;
		}, stockRoomID);
		return rooms.isEmpty() ? null : rooms.get(0);
	}

	@Override
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID,
			boolean checkExistingPLPC) throws ServerArchipelException
	{
		// Passing -1 as the business unit makes the full overload fall back to the customer's
		// default business unit.
		return getDefaultStockroomForPLPC(customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC, -1);
	}

	/**
	 * The default stock room of the customer's product line (with checkExistingPLPC only when the
	 * customer has one active today): of the business unit (the customer's default one when none
	 * is given) the default stock room of the reason code, else its stock room of highest priority
	 * that keeps the product and size, else its stock room of highest priority; null when none.
	 */
	@Override
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID,
			boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException
	{
		if (checkExistingPLPC)
		{
			// The product line must be active today, meaning DATEACTIVE on or before today and
			// DATEINACTIVE after it; a result of 0 or less returns null before any stock room is
			// looked at.
			Date today = new Date(System.currentTimeMillis());
			if (GarmentJdbc.queryLong("select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
					+ " and FINISHINGMETHOD_ID = ? and DATEACTIVE <= ? and DATEINACTIVE > ?", customerID, productID, sizeID, finishingMethodID, today, today) <= 0)
				return null;
		}
		// A given unit wins over the customer's default; when neither is positive, no stock room
		// can be chosen.
		long buID = businessUnitID > 0 ? businessUnitID : GarmentJdbc.queryLong("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
		if (buID <= 0)
			return null;
		if (reasonCodeID > 0)
		{
			// The reason code's default stock room for the unit is tried first, and only when a
			// reason code is given.
			StockRoom room = selectOne("select " + COLUMNS + " from STOCKROOMSPERREASONCODE SPR, STOCKROOM SR where SR.STOCKROOM_ID = SPR.DEFAULTSTOCKROOM_ID"
					+ " and SPR.REASONCODE_ID = ? and SPR.BUSINESSUNIT_ID = ?", reasonCodeID, buID);
			if (room != null)
				return room;
		}
		// Among the rooms serving the unit that have a stock definition for the product and size,
		// the lowest PRIORITY value wins, with ties going to the lowest id; the finishing method
		// plays no part here.
		StockRoom room = selectOne("select " + COLUMNS + " from STOCKROOMSSERVICINGBU SB, STOCKROOM SR where SR.STOCKROOM_ID = SB.STOCKROOM_ID"
				+ " and SB.BUSINESSUNIT_ID = ? and exists (select 1 from STOCKDEFINITIONPERITEM SDPI where SDPI.STOCKROOM_ID = SR.STOCKROOM_ID"
				+ " and SDPI.PRODUCT_ID = ? and SDPI.SIZEDEFINITION_ID = ?) order by SB.PRIORITY, SR.STOCKROOM_ID", buID, productID, sizeID);
		return room != null ? room : getStockRoomWithHighestPriorityForBusinessUnit(buID);
	}

	/**
	 * The value per item of the quantities of the grades: each quantity is taken from its grade's
	 * FIFO lots, oldest first (newest first with a positive fifoOrder), and valued at their prices.
	 */
	@Override
	public StockValueDTO getProductValue(ArrayList productSizeQualities, int fifoOrder) throws ServerArchipelException
	{
		// value and quantity add up over all grades, so the result is one weighted average.
		double value = 0;
		long quantity = 0;
		for (Object o : productSizeQualities)
		{
			ProductSizeQuality psq = (ProductSizeQuality) o;
			long left = psq.getQuantity();
			// Only lots with a positive quantity are read, oldest receipt first (newest first when
			// fifoOrder > 0), with ties ordered by lot id.
			List<double[]> lots = GarmentJdbc.queryList("select QUANTITY, PRICE from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ? and QUANTITY > 0"
					+ " order by RECEIPTDATE " + (fifoOrder > 0 ? "desc" : "asc") + ", STOCKVALUEFIFO_ID", rs -> new double[] { rs.getDouble(1), rs.getDouble(2) },
					psq.getStockReservationPerGrade_ID());
			for (double[] lot : lots)
			{
				if (left <= 0)
					break;
				// Takes whichever is less, what is still needed or the whole lot. For a need of 5
				// and lots of 3 at 10.0 and 4 at 12.0 it takes 3 (30.0) and then 2 (24.0), and
				// 54.0 over 5 gives 10.8. The cast drops any fraction of a lot's quantity.
				long taken = (long) Math.min(left, lot[0]);
				value += taken * lot[1];
				quantity += taken;
				left -= taken;
			}
		}
		StockValueDTO dto = new StockValueDTO();
		// The average is over the quantity the lots covered, not the quantity requested; when
		// nothing was taken the price is 0.
		dto.setCalculationPrice(quantity > 0 ? value / quantity : 0);
		return dto;
	}

	@Override
	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException
	{
		// Lowest PRIORITY first, with ties going to the lowest stock room id.
		return selectOne("select " + COLUMNS + " from STOCKROOMSSERVICINGBU SB, STOCKROOM SR where SR.STOCKROOM_ID = SB.STOCKROOM_ID and SB.BUSINESSUNIT_ID = ?"
				+ " order by SB.PRIORITY, SR.STOCKROOM_ID", businessUnitID);
	}

	@Override
	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException
	{
		// True only when the query returns a value above 0, that is, when a link row exists.
		return GarmentJdbc.queryLong("select 1 from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?", stockRoomID, businessUnitID) > 0;
	}
}
