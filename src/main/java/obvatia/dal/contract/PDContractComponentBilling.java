/*
 * Keeps a contract's billing component as one CONTRACTCOMPONENTBILLING row keyed by the contract
 * id, holding only the user and timestamp of the last write. The persistence base class runs the
 * constructor's SQL through create, store and loadInfo. One bind serves both insert and update,
 * since both list the user, the timestamp and the contract id in that order.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentBilling;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The billing component of a contract (CONTRACTCOMPONENTBILLING), one row per contract keyed by CONTRACT_ID. */
@Repository
public class PDContractComponentBilling extends PersistenceDelegate<ContractComponentBilling> implements IPDContractComponentBilling
{
	private static final String COLUMNS = "SYSTEMUSER_ID, TIMESTAMP";

	public PDContractComponentBilling()
	{
		CREATE = "insert into CONTRACTCOMPONENTBILLING (" + COLUMNS + ", CONTRACT_ID) values (" + getParams(3) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ?";
		STORE = "update CONTRACTCOMPONENTBILLING set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTBILLING";
		TABLENAME_ID = "CONTRACT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentBilling po, long sysUserID) throws Exception
	{
		// The contract id must be on the object before create, because it is bound as CONTRACT_ID
		// and returned as the new id.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentBilling po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the contract has no billing row, which is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentBilling po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, sysUserID);
		// Every write stamps the current time.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentBilling po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// LOAD does not select CONTRACT_ID, so the user is at column 1 and the timestamp at
			// column 2.
			int i = 1;
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}
}
