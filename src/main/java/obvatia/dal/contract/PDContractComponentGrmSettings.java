/*
 * Keeps a contract's garment settings component in one CONTRACTCOMPONENTGRMSETTINGS row keyed by
 * the contract id. The persistence base class runs the constructor's SQL through create, store and
 * loadInfo, which only write and read the user and timestamp. The name label layout is read by a
 * direct query through GarmentJdbc.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentGrmSettings;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The garment settings component of the contracts (CONTRACTCOMPONENTGRMSETTINGS, keyed by the contract id). */
@Repository
public class PDContractComponentGrmSettings extends PersistenceDelegate<ContractComponentGrmSettings> implements IPDContractComponentGrmSettings
{
	public PDContractComponentGrmSettings()
	{
		CREATE = "insert into CONTRACTCOMPONENTGRMSETTINGS (SYSTEMUSER_ID, TIMESTAMP, CONTRACT_ID) values (" + getParams(3) + ")";
		LOAD = "select CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMSETTINGS where CONTRACT_ID = ?";
		STORE = "update CONTRACTCOMPONENTGRMSETTINGS set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTGRMSETTINGS where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMSETTINGS where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTGRMSETTINGS";
		TABLENAME_ID = "CONTRACT_ID";
	}

	/** The row takes the contract's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractComponentGrmSettings settings, long sysUserID) throws Exception
	{
		// The object's id is bound as CONTRACT_ID, so it must hold the contract id before create.
		bind(stmt, settings, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentGrmSettings settings, long sysUserID) throws Exception
	{
		bind(stmt, settings, sysUserID);
		// No updated row means the contract has no settings row, which is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentGrmSettings settings, long sysUserID) throws SQLException
	{
		stmt.setLong(1, sysUserID);
		// Each write stamps the current time; the id fills the last placeholder of both the insert
		// and the update.
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, settings.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentGrmSettings settings) throws Exception
	{
		stmt.setLong(1, settings.getID());
		try (ResultSet rs = reload(stmt, settings))
		{
			// Column 1 is CONTRACT_ID, so the user and timestamp are at columns 2 and 3.
			settings.setSystemUserID(rs.getLong(2));
			settings.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The name label layout the contract's garment settings name; 0 when none. */
	@Override
	public long existsNameLabelLayout(long contractID) throws ServerArchipelException
	{
		// nvl maps NULL to 0, and Math.max turns any negative value into 0, so a caller can test
		// the result against 0.
		return Math.max(0, GarmentJdbc.queryLong("select nvl(NAMELABELLAYOUT_ID, 0) from CONTRACTCOMPONENTGRMSETTINGS where CONTRACT_ID = ?", contractID));
	}
}
