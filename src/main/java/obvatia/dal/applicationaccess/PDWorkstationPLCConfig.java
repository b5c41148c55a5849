package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationPLCConfig;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the PLC configurations of workstations (table WORKSTATIONPLCCONFIG). A configuration is for the work orders of
 * a customer and reason code (priority 1), of a customer (priority 2) or for all work orders of the workstation (priority 3).
 */
@Repository
public class PDWorkstationPLCConfig extends PersistenceDelegate<WorkstationPLCConfig> implements IPDWorkstationPLCConfig
{
	/**
	 * CUSTOMER_LINK_ID and REASONCODE_ID are filtered on but not read; a found configuration
	 * carries only its workstation.
	 */
	private static final String SELECT = "select PC.WORKSTATIONPLCCONFIG_ID, PC.WORKSTATION_ID, PC.SYSTEMUSER_ID, PC.TIMESTAMP from WORKSTATIONPLCCONFIG PC ";

	public PDWorkstationPLCConfig()
	{
		// The id comes last in both CREATE and STORE, so one bind() fills either.
		CREATE = "insert into WORKSTATIONPLCCONFIG (WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP, WORKSTATIONPLCCONFIG_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where PC.WORKSTATIONPLCCONFIG_ID = ?";
		STORE = "update WORKSTATIONPLCCONFIG set WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONPLCCONFIG_ID = ?";
		REMOVE = "delete from WORKSTATIONPLCCONFIG where WORKSTATIONPLCCONFIG_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONPLCCONFIG where WORKSTATIONPLCCONFIG_ID = ? for update";
		TABLENAME = "WORKSTATIONPLCCONFIG";
		TABLENAME_ID = "WORKSTATIONPLCCONFIG_ID";
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationPLCConfig config, long sysUserID) throws Exception
	{
		config.setID(getTableNextID(Transaction.getConnection(), "WORKSTATIONPLCCONFIG"));
		bind(stmt, config, sysUserID);
		stmt.executeUpdate();
		return config.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationPLCConfig config, long sysUserID) throws Exception
	{
		bind(stmt, config, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, WorkstationPLCConfig config, long sysUserID) throws SQLException
	{
		// A workstation missing, or with an id of 0 or less, is stored as NULL.
		if ( config.getWorkstation() != null && config.getWorkstation().getID() > 0 )
			stmt.setLong(1, config.getWorkstation().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, config.getID());
	}

	private static WorkstationPLCConfig read(ResultSet rs, WorkstationPLCConfig config) throws SQLException
	{
		config.setID(rs.getLong(1));
		long workstationID = rs.getLong(2);
		// 0, which getLong gives for NULL, reads back as no workstation.
		config.setWorkstation(workstationID > 0 ? new Workstation(workstationID) : null);
		config.setSystemUserID(rs.getLong(3));
		config.setTimestamp(rs.getTimestamp(4));
		return config;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationPLCConfig config) throws Exception
	{
		stmt.setLong(1, config.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, config);
		}
	}

	/** The configuration of the workstation for the work order's customer and reason code; null when none. */
	@Override
	public WorkstationPLCConfig getPLCConfigForWorkorderPrio1(long workstationID, long workOrderID) throws ServerArchipelException
	{
		// Both columns must equal the work order's values, so a configuration with a NULL reason
		// code never matches here.
		return find("join WORKORDER WO on WO.CUSTOMER_LINK_ID = PC.CUSTOMER_LINK_ID and WO.REASONCODE_ID = PC.REASONCODE_ID "
				+ "where PC.WORKSTATION_ID = ? and WO.WORKORDER_ID = ?", workstationID, workOrderID);
	}

	/** The configuration of the workstation for the work order's customer, for any reason code; null when none. */
	@Override
	public WorkstationPLCConfig getPLCConfigForWorkorderPrio2(long workstationID, long workOrderID) throws ServerArchipelException
	{
		// Matches only configurations with no reason code; a configuration for the customer and a
		// specific reason code is left to priority 1.
		return find("join WORKORDER WO on WO.CUSTOMER_LINK_ID = PC.CUSTOMER_LINK_ID "
				+ "where PC.WORKSTATION_ID = ? and WO.WORKORDER_ID = ? and PC.REASONCODE_ID is null", workstationID, workOrderID);
	}

	/** The general configuration of the workstation (no customer, no reason code) when the work order exists; null when none. */
	@Override
	public WorkstationPLCConfig getPLCConfigForWorkorderPrio3(long workstationID, long workOrderID) throws ServerArchipelException
	{
		// Without the exists test any work order id would match; with it, an unknown work order
		// gives null even when a general configuration exists.
		return find("where PC.WORKSTATION_ID = ? and PC.CUSTOMER_LINK_ID is null and PC.REASONCODE_ID is null "
				+ "and exists (select 1 from WORKORDER WO where WO.WORKORDER_ID = ?)", workstationID, workOrderID);
	}

	/** The first configuration the query finds for the workstation and work order, or null. */
	private WorkstationPLCConfig find(String where, long workstationID, long workOrderID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Among several matches, the ordering returns the one with the lowest id.
			stmt = Transaction.getConnection().prepareStatement(SELECT + where + " order by PC.WORKSTATIONPLCCONFIG_ID");
			// Every where clause passed in must have the workstation parameter first and the work
			// order parameter second.
			stmt.setLong(1, workstationID);
			stmt.setLong(2, workOrderID);
			rs = stmt.executeQuery();
			return rs.next() ? read(rs, new WorkstationPLCConfig()) : null;
		}
		catch ( SQLException e)
		{
			// If handle() returns, an SQL error gives null, the same as no configuration.
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
