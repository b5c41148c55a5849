/*
 * Maps a contract's budget protection settings to one CONTRACTCOMPONENTBGPROTECTION row whose key
 * is the contract id itself. The constructor builds its SQL from FIELDS, and the persistence base
 * class runs it through create, store and loadInfo using bind and read.
 * getContractComponentBgProtectionByContractID reuses LOAD. Flags are stored as Y or N and
 * percentages as doubles. bind, read and FIELDS must list the columns in the same order.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The budget protection component of the contracts (CONTRACTCOMPONENTBGPROTECTION, keyed by the contract id). */
@Repository
public class PDContractComponentBgProtection extends PersistenceDelegate<ContractComponentBgProtection> implements IPDContractComponentBgProtection
{
	/**
	 * Eleven columns; adding CONTRACT_ID gives the insert twelve parameters, which bind fills in
	 * FIELDS order followed by the id.
	 */
	private static final String FIELDS = "GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, "
			+ "MBYOPERCENTAGE, MATERIALLOSSPERCENTAGE, MATERIALMAINTENANCEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	public PDContractComponentBgProtection()
	{
		CREATE = "insert into CONTRACTCOMPONENTBGPROTECTION (" + FIELDS + ", CONTRACT_ID) values (" + getParams(12) + ")";
		LOAD = "select CONTRACT_ID, " + FIELDS + " from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ?";
		// Each comma becomes = ?, and one = ? closes the list, giving GARMENTEMBLEM = ?,
		// GARMENTLOSS = ?, ... TIMESTAMP = ?. The id then fills the where clause as the twelfth
		// parameter.
		STORE = "update CONTRACTCOMPONENTBGPROTECTION set " + FIELDS.replace(",", " = ?,") + " = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ? for update";
		TABLENAME = "CONTRACTCOMPONENTBGPROTECTION";
		TABLENAME_ID = "CONTRACT_ID";
	}

	/** The row takes the contract's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractComponentBgProtection bg, long sysUserID) throws Exception
	{
		// The contract id must already be on the object, since bind writes it as CONTRACT_ID.
		bind(stmt, bg, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentBgProtection bg, long sysUserID) throws Exception
	{
		bind(stmt, bg, sysUserID);
		// No updated row means the contract has no such row, which is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ContractComponentBgProtection bg, long sysUserID) throws SQLException
	{
		int i = 1;
		// Flags are written as Y or N.
		stmt.setString(i++, bg.isGarmentEmblem() ? "Y" : "N");
		stmt.setString(i++, bg.isGarmentLoss() ? "Y" : "N");
		stmt.setDouble(i++, bg.getGarmentLossPercentage());
		stmt.setString(i++, bg.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(i++, bg.isGarmentRepair() ? "Y" : "N");
		stmt.setString(i++, bg.isGarmentSetup() ? "Y" : "N");
		stmt.setDouble(i++, bg.getMBYOPercentage());
		stmt.setDouble(i++, bg.getMaterialLossPercentage());
		stmt.setDouble(i++, bg.getMaterialMaintenancePercentage());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, bg.getID());
	}

	private static ContractComponentBgProtection read(ResultSet rs, ContractComponentBgProtection bg) throws SQLException
	{
		// LOAD selects CONTRACT_ID first, so the fields start at column 2 and the timestamp ends
		// at column 12.
		int i = 1;
		bg.setID(rs.getLong(i++));
		// Any value other than Y, NULL included, reads as false.
		bg.setGarmentEmblem("Y".equals(rs.getString(i++)));
		bg.setGarmentLoss("Y".equals(rs.getString(i++)));
		bg.setGarmentLossPercentage(rs.getDouble(i++));
		bg.setGarmentMaintenance("Y".equals(rs.getString(i++)));
		bg.setGarmentRepair("Y".equals(rs.getString(i++)));
		bg.setGarmentSetup("Y".equals(rs.getString(i++)));
		bg.setMBYOPercentage(rs.getDouble(i++));
		bg.setMaterialLossPercentage(rs.getDouble(i++));
		bg.setMaterialMaintenancePercentage(rs.getDouble(i++));
		bg.setSystemUserID(rs.getLong(i++));
		bg.setTimestamp(rs.getTimestamp(i));
		return bg;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentBgProtection bg) throws Exception
	{
		stmt.setLong(1, bg.getID());
		try (ResultSet rs = reload(stmt, bg))
		{
			read(rs, bg);
		}
	}

	@Override
	public ContractComponentBgProtection getContractComponentBgProtectionByContractID(long contractID) throws ServerArchipelException
	{
		List<ContractComponentBgProtection> list = GarmentJdbc.queryList(LOAD, rs -> read(rs, new ContractComponentBgProtection()), contractID);
		// null when the contract has no budget protection row.
		return list.isEmpty() ? null : list.get(0);
	}
}
