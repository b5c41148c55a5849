/*
 * Keeps a contract's garment charge settings in one CONTRACTCOMPONENTGRMCHARGES row keyed by the
 * contract id. The persistence base class runs the constructor's SQL through create, store and
 * loadInfo, which handle only the user and timestamp columns through bind. Other columns are read
 * or set by direct queries through GarmentJdbc: the size surcharge flag, the rent specification,
 * and the loss charge and residual value flags.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The garment charge settings of the contracts (CONTRACTCOMPONENTGRMCHARGES, keyed by the contract id). */
@Repository
public class PDContractComponentGrmCharges extends PersistenceDelegate<ContractComponentGrmCharges> implements IPDContractComponentGrmCharges
{
	public PDContractComponentGrmCharges()
	{
		CREATE = "insert into CONTRACTCOMPONENTGRMCHARGES (SYSTEMUSER_ID, TIMESTAMP, CONTRACT_ID) values (" + getParams(3) + ")";
		LOAD = "select CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?";
		STORE = "update CONTRACTCOMPONENTGRMCHARGES set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTGRMCHARGES";
		TABLENAME_ID = "CONTRACT_ID";
	}

	/** The row takes the contract's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractComponentGrmCharges charges, long sysUserID) throws Exception
	{
		// The object's id is bound as CONTRACT_ID, so it must hold the contract id before create.
		bind(stmt, charges, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentGrmCharges charges, long sysUserID) throws Exception
	{
		bind(stmt, charges, sysUserID);
		// No updated row is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentGrmCharges charges, long sysUserID) throws SQLException
	{
		stmt.setLong(1, sysUserID);
		// Each write stamps the current time; the id fills the last placeholder of both the insert
		// and the update.
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, charges.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentGrmCharges charges) throws Exception
	{
		stmt.setLong(1, charges.getID());
		try (ResultSet rs = reload(stmt, charges))
		{
			// LOAD starts with CONTRACT_ID, so the user and timestamp are at columns 2 and 3.
			charges.setSystemUserID(rs.getLong(2));
			charges.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** True when the contract prices its product sizes with a surcharge. */
	@Override
	public boolean isContractProdSizeSurchargePricing(long contractID) throws ServerArchipelException
	{
		// A missing row, or a flag other than Y, reads as false.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ? and PRODSIZESURCHARGEPRICING = 'Y'", contractID) > 0;
	}

	/** The garment rent specification of the contract; 0 when it sets none. */
	@Override
	public int getContractGarmentRentSpecification(long contractID) throws ServerArchipelException
	{
		// nvl turns NULL into 0, and Math.max lifts any negative result to 0.
		return (int) Math.max(0, GarmentJdbc.queryLong("select nvl(GARMENTRENTSPECIFICATION, 0) from CONTRACTCOMPONENTGRMCHARGES where CONTRACT_ID = ?", contractID));
	}

	@Override
	public void updateChargeLossChargeAndResidualValueForBillAssure(boolean enableBillAssure, long contractID) throws ServerArchipelException
	{
		// Both charge flags take the same value. The user comes from getSysUserID rather than from
		// a parameter, and the timestamp is the current time.
		GarmentJdbc.update("update CONTRACTCOMPONENTGRMCHARGES set CHARGELOSSCHARGE = ?, CHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?",
				enableBillAssure, enableBillAssure, getSysUserID(), new Timestamp(System.currentTimeMillis()), contractID);
	}
}
