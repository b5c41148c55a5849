/*
 * Keeps a contract's non-garment charges component in one CONTRACTCOMPONENTNONGRMCHARGES row keyed
 * by the contract id. The persistence base class runs the constructor's SQL through create, store
 * and loadInfo, which write and read only the user and timestamp. The loss charge and residual
 * value flags are set by one direct update through GarmentJdbc.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentNonGrmCharges;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The non-garment charges component of a contract (CONTRACTCOMPONENTNONGRMCHARGES), one row per contract keyed by CONTRACT_ID. */
@Repository
public class PDContractComponentNonGrmCharges extends PersistenceDelegate<ContractComponentNonGrmCharges> implements IPDContractComponentNonGrmCharges
{
	private static final String COLUMNS = "SYSTEMUSER_ID, TIMESTAMP";

	public PDContractComponentNonGrmCharges()
	{
		CREATE = "insert into CONTRACTCOMPONENTNONGRMCHARGES (" + COLUMNS + ", CONTRACT_ID) values (" + getParams(3) + ")";
		LOAD = "select " + COLUMNS + " from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ?";
		STORE = "update CONTRACTCOMPONENTNONGRMCHARGES set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTNONGRMCHARGES";
		TABLENAME_ID = "CONTRACT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentNonGrmCharges po, long sysUserID) throws Exception
	{
		// The contract id must be on the object before create, because it is bound as CONTRACT_ID
		// and returned.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentNonGrmCharges po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the contract has no such row, which is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentNonGrmCharges po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The id fills the last placeholder of both the insert and the update.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentNonGrmCharges po) throws Exception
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

	/** With bill assure the contract's non-garment losses and residual values are charged, without it not (as for its garment charges). */
	@Override
	public void updateChargeNonGarmentLossAndResidualValueForBillAssure(boolean enableBillAssure, long contractID) throws ServerArchipelException
	{
		// Both flags take the same value. The user comes from getSysUserID rather than from a
		// parameter, and the timestamp is the current time.
		GarmentJdbc.update("update CONTRACTCOMPONENTNONGRMCHARGES set CHARGELOSSCHARGE = ?, CHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?",
				enableBillAssure, enableBillAssure, getSysUserID(), new Timestamp(System.currentTimeMillis()), contractID);
	}
}
