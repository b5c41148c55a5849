/*
 * Keeps a contract's internet ordering and soil count flags in one CONTRACTCOMPONENTMISC row keyed
 * by the contract id. The persistence base class runs the constructor's SQL through create, store
 * and loadInfo. One bind fills the insert and the update alike, since both list the four columns
 * before CONTRACT_ID.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentMisc;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The miscellaneous component of a contract (CONTRACTCOMPONENTMISC): internet ordering and soil counting, one row per contract keyed by CONTRACT_ID. */
@Repository
public class PDContractComponentMisc extends PersistenceDelegate<ContractComponentMisc> implements IPDContractComponentMisc
{
	private static final String COLUMNS = "INTERNETORDERING, SOILCOUNT, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractComponentMisc()
	{
		CREATE = "insert into CONTRACTCOMPONENTMISC (" + COLUMNS + ", CONTRACT_ID) values (" + getParams(5) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTCOMPONENTMISC where CONTRACT_ID = ?";
		STORE = "update CONTRACTCOMPONENTMISC set INTERNETORDERING = ?, SOILCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTMISC where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTMISC where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTMISC";
		TABLENAME_ID = "CONTRACT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentMisc po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// Returns the contract id the object already holds, so it must be set before create.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentMisc po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentMisc po, long sysUserID) throws SQLException
	{
		int i = 1;
		// Flags are written as Y or N.
		stmt.setString(i++, po.isInternetOrdering() ? "Y" : "N");
		stmt.setString(i++, po.isSoilCount() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentMisc po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// LOAD does not select CONTRACT_ID, so the flags are at columns 1 and 2.
			int i = 1;
			// Anything but Y, NULL included, reads as false.
			po.setInternetOrdering("Y".equals(rs.getString(i++)));
			po.setSoilCount("Y".equals(rs.getString(i++)));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}
}
