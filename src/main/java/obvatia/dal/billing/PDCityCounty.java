/*
 * Maps CityCounty objects to CITYCOUNTY rows. The constructor sets the SQL texts, and create,
 * store and loadInfo fill prepared statements whose placeholders match CREATE, STORE and LOAD.
 * bind writes the shared values for both insert and update, and readDataIntoObject reads them
 * back, so both must follow the COLUMNS order. getCityCountyByTaxAuthority finds a record by its
 * tax authority code on the transaction's connection.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Cities and counties (US tax authorities below state level): name, tax authority code, and the turnover group their taxes book on. */
@Repository
public final class PDCityCounty extends PersistenceDelegate<CityCounty> implements IPDCityCounty
{
	/**
	 * Column order shared by CREATE, LOAD, bind and readDataIntoObject; a column added here needs
	 * a placeholder in CREATE and a matching step in both methods.
	 */
	private static final String COLUMNS = "CITYCOUNTY_ID, NAME, TAXAUTHORITYCODE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCityCounty()
	{
		TABLENAME = "CITYCOUNTY";
		TABLENAME_ID = "CITYCOUNTY_ID";
		TABLE_FIELDS = COLUMNS;
		// The id is the first placeholder, so create sets it at 1 and bind starts at 2.
		CREATE = "insert into CITYCOUNTY (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?)";
		STORE = "update CITYCOUNTY set NAME = ?, TAXAUTHORITYCODE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CITYCOUNTY_ID = ?";
		LOAD = "select " + COLUMNS + " from CITYCOUNTY where CITYCOUNTY_ID = ?";
		REMOVE = "delete from CITYCOUNTY where CITYCOUNTY_ID = ?";
		// Reads the last writer and write time of the row while taking a row lock (for update).
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CITYCOUNTY where CITYCOUNTY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CityCounty cityCounty, long sysUserID) throws Exception
	{
		// The new id is taken from the table's sequence on the current transaction's connection
		// before any value is bound.
		long id = getTableNextID(Transaction.getConnection(), "CITYCOUNTY");
		stmt.setLong(1, id);
		bind(stmt, cityCounty, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CityCounty cityCounty, long sysUserID) throws Exception
	{
		// Starting at 1, bind fills placeholders 1 to 5 and returns 6, the index of the id in the
		// where clause of STORE.
		int index = bind(stmt, cityCounty, sysUserID, 1);
		stmt.setLong(index, cityCounty.getID());
		// An update that matches no row, such as one for a deleted id, is reported as a
		// NO_DATA_FOUND SQLException instead of passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds name, tax authority code, turnover group id (SQL NULL without a group), user and
	 * current time from index on, and returns the next free index; from 2 it fills 2 to 6 and
	 * returns 7.
	 */
	private static int bind(PreparedStatement stmt, CityCounty cityCounty, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, cityCounty.getName());
		stmt.setString(index++, cityCounty.getTaxAuthorityCode());
		if ( cityCounty.getTurnoverGroup() != null )
			stmt.setLong(index++, cityCounty.getTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the time of this write, not the one held in the object.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CityCounty cityCounty) throws Exception
	{
		stmt.setLong(1, cityCounty.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, cityCounty, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CityCounty cityCounty, int idx) throws SQLException
	{
		cityCounty.setID(rs.getLong(idx++));
		cityCounty.setName(rs.getString(idx++));
		cityCounty.setTaxAuthorityCode(rs.getString(idx++));
		// getLong gives 0 for a NULL column, so wasNull is what tells a missing turnover group
		// from an id of 0.
		long turnoverGroupID = rs.getLong(idx++);
		cityCounty.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		cityCounty.setSystemUserID(rs.getLong(idx++));
		cityCounty.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public CityCounty getCityCountyByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ordering by id makes the lowest id the one returned when several rows share the
			// code.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from CITYCOUNTY where TAXAUTHORITYCODE = ? order by CITYCOUNTY_ID");
			stmt.setString(1, taxAuthorityCode);
			rs = stmt.executeQuery();
			// No matching row gives null, not an exception.
			if ( !rs.next() )
				return null;
			CityCounty cityCounty = new CityCounty();
			readDataIntoObject(rs, cityCounty, 1);
			return cityCounty;
		}
		catch ( Exception e)
		{
			// Any failure goes to the server exception handler; if it returns instead of throwing,
			// the caller gets null as for no match.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
