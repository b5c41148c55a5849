package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dal.PDPOChild;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The stock rooms that service a business unit (STOCKROOMSSERVICINGBU, by priority). The object's
 * id is the stock room's; the business unit is the session's current one.
 */
@Repository
public class PDStockRoomServicingBU extends PDPOChild<StockRoomServicingBU> implements IPDStockRoomServicingBU
{
	private IPDStockRoom pdStockRoom;

	public PDStockRoomServicingBU()
	{
		// A new link gets the unit's highest PRIORITY plus 1, or 1 for the first link. The
		// business unit is bound twice.
		CREATE = "insert into STOCKROOMSSERVICINGBU (BUSINESSUNIT_ID, STOCKROOM_ID, PRIORITY) values (?, ?, (select nvl(max(PRIORITY), 0) + 1 "
				+ "from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ?))";
		LOAD = "select STOCKROOM_ID from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ? and STOCKROOM_ID = ?";
		// The column is set to itself, so the update changes nothing. It only checks that the link
		// exists, and no row means NO_DATA_FOUND.
		STORE = "update STOCKROOMSSERVICINGBU set STOCKROOM_ID = STOCKROOM_ID where BUSINESSUNIT_ID = ? and STOCKROOM_ID = ?";
	}

	/** The stock rooms servicing the business unit (parent), by priority, as the unit's load reads them. */
	@Override
	public ArrayList<StockRoomServicingBU> loadAll(long parentID) throws ServerArchipelException
	{
		return new ArrayList<>(GarmentJdbc.queryList("select STOCKROOM_ID from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ? order by PRIORITY, STOCKROOM_ID",
				rs -> new StockRoomServicingBU(rs.getLong(1)), parentID));
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		return businessUnitID();
	}

	private long businessUnitID()
	{
		// -1 when there is no session or no current business unit.
		return getSession() != null && getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;
	}

	/** Links the stock room (the object's id) to the session's business unit, last in priority; 0 keeps the id. */
	@Override
	public long create(PreparedStatement stmt, StockRoomServicingBU po, long sysUserID) throws Exception
	{
		long buID = businessUnitID();
		stmt.setLong(1, buID);
		stmt.setLong(2, po.getID());
		stmt.setLong(3, buID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, StockRoomServicingBU po, long sysUserID) throws Exception
	{
		stmt.setLong(1, businessUnitID());
		stmt.setLong(2, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockRoomServicingBU po) throws Exception
	{
		stmt.setLong(1, businessUnitID());
		stmt.setLong(2, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			po.setID(rs.getLong(1));
			po.setDbFlag('X');
		}
	}

	/** Unlinks the stock room from the session's business unit. */
	@Override
	public void remove(long id) throws ServerArchipelException
	{
		removeStockRoomServicingBU(businessUnitID(), id);
	}

	@Override
	public void removeStockRoomServicingBU(long businessUnitID, long stockRoomID) throws ServerArchipelException
	{
		GarmentJdbc.update("delete from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ? and STOCKROOM_ID = ?", businessUnitID, stockRoomID);
	}

	/** Of the stock rooms servicing the session's business unit, the one it also manages with the highest priority; null when there is none. */
	@Override
	public StockRoom getDefaultStockroomServicingAndManagedBYBU() throws ServerArchipelException
	{
		long buID = businessUnitID();
		// The order by puts the highest-priority stock room first. The same unit must both be
		// serviced and manage the stock room.
		long stockRoomID = GarmentJdbc.queryLong("select SB.STOCKROOM_ID from STOCKROOMSSERVICINGBU SB join STOCKROOM SR on SR.STOCKROOM_ID = SB.STOCKROOM_ID "
				+ "where SB.BUSINESSUNIT_ID = ? and SR.MANAGEDBYBU_ID = ? order by SB.PRIORITY, SB.STOCKROOM_ID", buID, buID);
		if ( stockRoomID <= 0 )
			return null;
		StockRoom stockRoom = new StockRoom(stockRoomID);
		pdStockRoom.loadInfo(stockRoom);
		return stockRoom;
	}
}
