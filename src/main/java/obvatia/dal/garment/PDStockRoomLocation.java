/*
 * Persists stock room locations and lists the ones a product may be placed in. The constructor
 * derives its statements from one COLUMNS list. bind writes those columns in that order and puts
 * the location id last, where it serves both as the last insert value and as the update's where
 * id, so create and store can share bind unchanged. read maps a row back to an object.
 * getAvailableLocations, getStockRoomLocationForUI and loadStockRoomLocation all select with
 * SELECT and read; value and longValue pull criteria out of a SelectionCriteria.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the locations of stock rooms (STOCKROOMLOCATION, row and location code); the
 * standard locations of a product (and size) are in STANDARDLOCATIONPERPRODUCT / STANDARDLOCATIONPERSIZE.
 */
@Repository
public class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> implements IPDStockRoomLocation
{
	private static final String COLUMNS = "STOCKROOM_ID, LOCATIONTYPE_ID, ROWCODE, LOCATIONCODE, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * replace puts SRL. before each column after the first, and the concatenation puts it before
	 * the first, giving the id plus six SRL columns in the order read expects.
	 */
	private static final String SELECT = "select SRL.STOCKROOMLOCATION_ID, SRL." + COLUMNS.replace(", ", ", SRL.") + " from STOCKROOMLOCATION SRL ";

	public PDStockRoomLocation()
	{
		// The id comes last, matching bind, which ends with the id at index 7.
		CREATE = "insert into STOCKROOMLOCATION (" + COLUMNS + ", STOCKROOMLOCATION_ID) values (" + getParams(7) + ")";
		LOAD = SELECT + "where SRL.STOCKROOMLOCATION_ID = ?";
		// Turns each comma into ' = ?,' so that every column is set, then appends ' = ?' for the
		// last one; the where id is the seventh parameter, just as bind writes it.
		STORE = "update STOCKROOMLOCATION set " + COLUMNS.replace(",", " = ?,") + " = ? where STOCKROOMLOCATION_ID = ?";
		REMOVE = "delete from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ? for update";
		TABLENAME = "STOCKROOMLOCATION";
		TABLENAME_ID = "STOCKROOMLOCATION_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StockRoomLocation po, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes po.getID() as the last insert value.
		po.setID(getTableNextID(Transaction.getConnection(), "STOCKROOMLOCATION"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockRoomLocation po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, StockRoomLocation l, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing or non-positive stock room or location type is written as NULL.
		setID(stmt, i++, l.getStockRoom());
		setID(stmt, i++, l.getLocationType());
		stmt.setString(i++, l.getRowCode());
		stmt.setString(i++, l.getLocationCode());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, l.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static StockRoomLocation read(ResultSet rs, StockRoomLocation l) throws SQLException
	{
		int i = 1;
		long id;
		l.setID(rs.getLong(i++));
		// A NULL column reads as 0 and so becomes null; the location type is built empty and given
		// only its id.
		l.setStockRoom((id = rs.getLong(i++)) > 0 ? new StockRoom(id) : null);
		LocationType type = null;
		if ( (id = rs.getLong(i++)) > 0 )
		{
			type = new LocationType();
			type.setID(id);
		}
		l.setLocationType(type);
		l.setRowCode(rs.getString(i++));
		l.setLocationCode(rs.getString(i++));
		l.setSystemUserID(rs.getLong(i++));
		l.setTimestamp(rs.getTimestamp(i));
		return l;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockRoomLocation l) throws Exception
	{
		stmt.setLong(1, l.getID());
		try (ResultSet rs = reload(stmt, l))
		{
			read(rs, l);
		}
	}

	private static Object value(SelectionCriteria sc, String field)
	{
		SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField(field) : null;
		return co != null ? co.value : null;
	}

	private static long longValue(SelectionCriteria sc, String field)
	{
		Object v = value(sc, field);
		// A missing criteria object, a missing condition or a non-number value gives -1, which the
		// callers treat as no filter.
		return v instanceof Number ? ((Number) v).longValue() : -1;
	}

	@Override
	public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException
	{
		return getAvailableLocations(sc, onlyActive, null);
	}

	/**
	 * The locations of the stock room (criterion stockRoomID) but the excluded one: the standard
	 * locations of the product (productID) and size (sizeDefinitionID, for products defined per size);
	 * with criterion standardVSOverflow false any location, the product's standard ones first, overflow last.
	 * onlyActive: locations of a stock room that still exists.
	 */
	@Override
	public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean onlyActive, Long excludedLocationID) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		// Starting with a condition that is always true lets every filter be appended with ' and'.
		StringBuilder where = new StringBuilder("where 1 = 1");
		long stockRoomID = longValue(sc, "stockRoomID");
		if ( stockRoomID > 0 )
		{
			where.append(" and SRL.STOCKROOM_ID = ?");
			// params must follow the placeholder order of the final text: stock room, excluded id,
			// and then the product subquery's product and size, which comes last whether it sits
			// in the where or in the order by.
			params.add(stockRoomID);
		}
		if ( onlyActive )
			where.append(" and exists (select 1 from STOCKROOM SR where SR.STOCKROOM_ID = SRL.STOCKROOM_ID)");
		if ( excludedLocationID != null )
		{
			where.append(" and SRL.STOCKROOMLOCATION_ID <> ?");
			params.add(excludedLocationID);
		}
		long productID = longValue(sc, "productID");
		String order = "";
		if ( productID > 0 )
		{
			long sizeID = longValue(sc, "sizeDefinitionID");
			// When a size is given, a standard location of the product counts if it is not defined
			// per size (null counts as 'N') or if it has a STANDARDLOCATIONPERSIZE row for that
			// size.
			String standard = "exists (select 1 from STANDARDLOCATIONPERPRODUCT SLP where SLP.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SLP.PRODUCT_ID = ?"
					+ (sizeID > 0 ? " and (nvl(SLP.DEFINEPERSIZE, 'N') = 'N' or exists (select 1 from STANDARDLOCATIONPERSIZE SLS "
							+ "where SLS.STANDARDLOCATIONPERPRODUCT_ID = SLP.STANDARDLOCATIONPERPRODUCT_ID and SLS.SIZEDEFINITION_ID = ?))" : "") + ")";
			params.add(productID);
			if ( sizeID > 0 )
				params.add(sizeID);
			// Only an explicit false widens the result to all locations, sorting the standard ones
			// first (0 before 1); a missing criterion or true keeps only the standard ones.
			if ( Boolean.FALSE.equals(value(sc, "standardVSOverflow")) )
				order = "case when " + standard + " then 0 else 1 end, ";
			else
				where.append(" and ").append(standard);
		}
		// Non-overflow locations come before overflow ones because 'N' sorts before 'Y', then by
		// row and location code, with ties ordered by id.
		return new ArrayList<>(GarmentJdbc.queryList(SELECT + where + " order by " + order + "nvl(SRL.OVERFLOWLOCATION, 'N'), SRL.ROWCODE, SRL.LOCATIONCODE, "
				+ "SRL.STOCKROOMLOCATION_ID", rs -> read(rs, new StockRoomLocation()), params.toArray()));
	}

	/** The location the unique item is stored at (UNIQUEITEMFIXEDINFO); null when it has none. */
	@Override
	public StockRoomLocation getStockRoomLocationForUI(long uniqueItemID) throws ServerArchipelException
	{
		// When several rows match, the first is returned.
		List<StockRoomLocation> found = GarmentJdbc.queryList(SELECT + "join UNIQUEITEMFIXEDINFO UIFI on UIFI.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID "
				+ "where UIFI.UNIQUEITEM_ID = ?", rs -> read(rs, new StockRoomLocation()), uniqueItemID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Loads the location (criterion stockRoomLocation, else its own id) into the object. */
	@Override
	public void loadStockRoomLocation(StockRoomLocation stockRoomLocation, SelectionCriteria sc) throws ServerArchipelException
	{
		long id = longValue(sc, "stockRoomLocation");
		// read fills the given object itself, so the caller's object ends up holding the row; the
		// criterion id is used when it is positive.
		List<StockRoomLocation> found = GarmentJdbc.queryList(SELECT + "where SRL.STOCKROOMLOCATION_ID = ?", rs -> read(rs, stockRoomLocation),
				id > 0 ? id : stockRoomLocation.getID());
		// When no row is found, a NO_DATA_FOUND SQLException is passed to
		// ExceptionHandlerServer.handle.
		if ( found.isEmpty() )
			ExceptionHandlerServer.handle(new SQLException("StockRoomLocation " + stockRoomLocation.getID() + " not found", "", ExceptionHandlerServer.NO_DATA_FOUND));
	}
}
