/*
 * Persists the default prices of wearer functions, each with a start date, and lists all prices of
 * one function. The base delegate runs the constructor's SQL, and bind writes the parameters
 * shared by insert and update. One read method turns a result row into an object, used both by
 * loadInfo for a single id and by loadAll for a function's prices.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The default (fixed) wearer prices of wearer functions (DEFAULTWEARERPRICE), each valid from its start date. */
@Repository
public class PDDefaultWearerPrice extends PersistenceDelegate<DefaultWearerPrice> implements IPDDefaultWearerPrice
{
	/**
	 * Column order that read depends on, shared by LOAD and loadAll; it ends with a space so a
	 * where clause can be appended.
	 */
	private static final String SELECT = "select DEFAULTWEARERPRICE_ID, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, WEARERFUNCTION_ID from DEFAULTWEARERPRICE ";

	public PDDefaultWearerPrice()
	{
		CREATE = "insert into DEFAULTWEARERPRICE (STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, WEARERFUNCTION_ID, DEFAULTWEARERPRICE_ID) values (" + getParams(6) + ")";
		LOAD = SELECT + "where DEFAULTWEARERPRICE_ID = ?";
		STORE = "update DEFAULTWEARERPRICE set STARTDATE = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, WEARERFUNCTION_ID = ? where DEFAULTWEARERPRICE_ID = ?";
		REMOVE = "delete from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ? for update";
		TABLENAME = "DEFAULTWEARERPRICE";
		TABLENAME_ID = "DEFAULTWEARERPRICE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, DefaultWearerPrice po, long sysUserID) throws Exception
	{
		// The id is set from the table's next id before bind, because bind writes it into
		// parameter 6.
		po.setID(getTableNextID(Transaction.getConnection(), "DEFAULTWEARERPRICE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, DefaultWearerPrice po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that matches no row is raised as an SQLException with vendor code
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, DefaultWearerPrice po, long sysUserID) throws SQLException
	{
		// The price is bound as a double, and the timestamp is always the current time.
		stmt.setDate(1, po.getStartDate());
		stmt.setDouble(2, po.getPrice());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		// A wearer function with an id of 0 or less is stored as NULL, just like a missing one.
		if ( po.getWearerFunction() != null && po.getWearerFunction().getID() > 0 )
			stmt.setLong(5, po.getWearerFunction().getID());
		else
			stmt.setNull(5, Types.NUMERIC);
		stmt.setLong(6, po.getID());
	}

	private static DefaultWearerPrice read(ResultSet rs, DefaultWearerPrice po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setStartDate(rs.getDate(2));
		po.setPrice(rs.getDouble(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
		long wearerFunctionID = rs.getLong(6);
		// A NULL column reads as 0 from getLong, so both NULL and non-positive ids give no wearer
		// function.
		po.setWearerFunction(wearerFunctionID > 0 ? new WearerFunction(wearerFunctionID) : null);
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DefaultWearerPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/** The prices of the wearer function, oldest first. */
	@Override
	public List<DefaultWearerPrice> loadAll(long wearerFunctionID) throws ServerArchipelException
	{
		// Builds a new object for each row; sorting by STARTDATE gives the prices from the
		// earliest start date on.
		return GarmentJdbc.queryList(SELECT + "where WEARERFUNCTION_ID = ? order by STARTDATE", rs -> read(rs, new DefaultWearerPrice()), wearerFunctionID);
	}
}
