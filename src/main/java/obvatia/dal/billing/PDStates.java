/*
 * Reads and writes STATES rows and looks up a state by its tax authority code. The constructor
 * fills the inherited SQL from one column list. create binds the new id first and the fields from
 * 2, store binds the fields from 1 and the id last, and both share bind. bind writes the state's
 * code into both the code and tax authority code columns, so after any write through this class
 * the two match, and reading skips the tax authority column.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.States;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** States: code, name, the tax authority code the tax service uses for them, and the turnover group their taxes book on. */
@Repository
public final class PDStates extends PersistenceDelegate<States> implements IPDStates
{
	private static final String COLUMNS = "STATES_ID, CODE, NAME, TAXAUTHORITYCODE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDStates()
	{
		TABLENAME = "STATES";
		TABLENAME_ID = "STATES_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into STATES (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STATES set CODE = ?, NAME = ?, TAXAUTHORITYCODE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATES_ID = ?";
		LOAD = "select " + COLUMNS + " from STATES where STATES_ID = ?";
		REMOVE = "delete from STATES where STATES_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STATES where STATES_ID = ? for update";
	}

	/** The state's tax authority code is its code. */
	@Override
	public long create(PreparedStatement stmt, States state, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "STATES");
		stmt.setLong(1, id);
		bind(stmt, state, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, States state, long sysUserID) throws Exception
	{
		int index = bind(stmt, state, sysUserID, 1);
		stmt.setLong(index, state.getID());
		// If no row was updated, the state no longer exists, and no-data-found is raised.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, States state, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, state.getCode());
		stmt.setString(index++, state.getName());
		// The code is written a second time, as the tax authority code.
		stmt.setString(index++, state.getCode());
		// Without a turnover group the column is written as NULL.
		if ( state.getTurnoverGroup() != null )
			stmt.setLong(index++, state.getTurnoverGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, States state) throws Exception
	{
		stmt.setLong(1, state.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, state, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, States state, int idx) throws SQLException
	{
		state.setID(rs.getLong(idx++));
		state.setCode(rs.getString(idx++));
		state.setName(rs.getString(idx++));
		// Skips TAXAUTHORITYCODE: it is not read into the state, and after writes from this class
		// it holds the same value as the code.
		idx++;
		long turnoverGroupID = rs.getLong(idx++);
		state.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		state.setSystemUserID(rs.getLong(idx++));
		state.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public States getStateByTaxAuthority(String taxAuthorityCode) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// When several states share the code, the one with the lowest id is returned; no match
			// gives null.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from STATES where TAXAUTHORITYCODE = ? order by STATES_ID");
			stmt.setString(1, taxAuthorityCode);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return null;
			States state = new States();
			readDataIntoObject(rs, state, 1);
			return state;
		}
		catch ( Exception e)
		{
			// If the handler returns, a failure also gives null, the same as no match.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
