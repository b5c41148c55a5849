/*
 * Persists the budget protection flags and percentages of a contract product in
 * CONTRACTPRODUCTBGPROTECTION, one row per contract product sharing its id. create and store share
 * bind, and loadInfo reverses it; the constructor derives the update text from FIELDS so both
 * statements keep the same column order. A compliancy rule of NO_RULE in the object corresponds to
 * NULL in the table in both directions, while the single-column rule query reports a NULL rule as
 * -1 instead. The remaining methods are direct queries and one update on the same table, keyed by
 * contract product id.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.ContractProductBgProtection;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The budget protection settings of the contract products (CONTRACTPRODUCTBGPROTECTION, one row per contract product, keyed by its id). */
@Repository
public class PDContractProductBgProtection extends PersistenceDelegate<ContractProductBgProtection> implements IPDContractProductBgProtection
{
	/**
	 * Twelve columns; CREATE adds CONTRACTPRODUCT_ID after them for 13 placeholders, and bind sets
	 * them in exactly this order.
	 */
	private static final String FIELDS = "COMPLIANCYRULE, GARMENTEMBLEM, GARMENTLOSS, GARMENTLOSSPERCENTAGE, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, "
			+ "MBYOPPERCENTAGE, MLPSPECIFICPERCENTAGE, MMPSPECIFICPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	/** 999 stands for "no compliancy rule" and is kept as NULL. */
	private static final int NO_RULE = 999;

	public PDContractProductBgProtection()
	{
		CREATE = "insert into CONTRACTPRODUCTBGPROTECTION (" + FIELDS + ", CONTRACTPRODUCT_ID) values (" + getParams(13) + ")";
		// CONTRACTPRODUCT_ID comes first here, which is why loadInfo begins at column 2.
		LOAD = "select CONTRACTPRODUCT_ID, " + FIELDS + " from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ?";
		// Each comma becomes " = ?," and a final " = ?" closes the list, so "COMPLIANCYRULE,
		// GARMENTEMBLEM" turns into "COMPLIANCYRULE = ?, GARMENTEMBLEM = ?", followed by the key
		// as the last parameter.
		STORE = "update CONTRACTPRODUCTBGPROTECTION set " + FIELDS.replace(",", " = ?,") + " = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? for update";
		TABLENAME = "CONTRACTPRODUCTBGPROTECTION";
		TABLENAME_ID = "CONTRACTPRODUCT_ID";
	}

	/** The row takes the contract product's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ContractProductBgProtection bg, long sysUserID) throws Exception
	{
		bind(stmt, bg, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductBgProtection bg, long sysUserID) throws Exception
	{
		bind(stmt, bg, sysUserID);
		// No updated row means the contract product has no budget protection row, and this is
		// raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Fills parameters 1 to 13 with the key last, matching both the insert column list and the
	 * update's where clause.
	 */
	private static void bind(PreparedStatement stmt, ContractProductBgProtection bg, long sysUserID) throws SQLException
	{
		int i = 1;
		if ( bg.getCompliancyRule() == NO_RULE )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setInt(i++, bg.getCompliancyRule());
		// Flags are written as 'Y' or 'N'; loadInfo treats anything but 'Y' as false.
		stmt.setString(i++, bg.isGarmentEmblem() ? "Y" : "N");
		stmt.setString(i++, bg.isGarmentLoss() ? "Y" : "N");
		stmt.setDouble(i++, bg.getGarmentLossPercentage());
		stmt.setString(i++, bg.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(i++, bg.isGarmentRepair() ? "Y" : "N");
		stmt.setString(i++, bg.isGarmentSetup() ? "Y" : "N");
		stmt.setDouble(i++, bg.getMBYOPercentage());
		stmt.setDouble(i++, bg.getMLPSpecificPercentage());
		stmt.setDouble(i++, bg.getMmpSpecificPercentage());
		stmt.setLong(i++, sysUserID);
		// The audit columns come from the caller's user id and the current clock, not from bg.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, bg.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductBgProtection bg) throws Exception
	{
		stmt.setLong(1, bg.getID());
		try (ResultSet rs = reload(stmt, bg))
		{
			// Column 1 is the key already held in bg, so reading skips it.
			int i = 2;
			int rule = rs.getInt(i++);
			// wasNull must follow getInt directly, since getInt returns 0 for NULL and 0 would
			// otherwise be taken as a real rule.
			bg.setCompliancyRule(rs.wasNull() ? NO_RULE : rule);
			bg.setGarmentEmblem("Y".equals(rs.getString(i++)));
			bg.setGarmentLoss("Y".equals(rs.getString(i++)));
			bg.setGarmentLossPercentage(rs.getDouble(i++));
			bg.setGarmentMaintenance("Y".equals(rs.getString(i++)));
			bg.setGarmentRepair("Y".equals(rs.getString(i++)));
			bg.setGarmentSetup("Y".equals(rs.getString(i++)));
			bg.setMBYOPercentage(rs.getDouble(i++));
			bg.setMLPSpecificPercentage(rs.getDouble(i++));
			bg.setMmpSpecificPercentage(rs.getDouble(i++));
			bg.setSystemUserID(rs.getLong(i++));
			bg.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** Sets the merchandise buyout percentage of the contract product to 0. */
	@Override
	public void clearMBYOForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// Also stamps the current user and time; nothing checks whether a row was actually
		// updated.
		GarmentJdbc.update("update CONTRACTPRODUCTBGPROTECTION set MBYOPPERCENTAGE = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), contractProductID);
	}

	/** The rule kept for the contract product; -1 when it keeps none. */
	@Override
	public int getBgProtectionCompliancyRuleForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// Unlike loadInfo, a NULL rule comes back as -1 here, not as NO_RULE.
		return (int) GarmentJdbc.queryLong("select nvl(COMPLIANCYRULE, -1) from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ?", contractProductID);
	}

	@Override
	public boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? and GARMENTLOSS = 'Y'", contractProductID) > 0;
	}

	@Override
	public boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? and GARMENTMAINTENANCE = 'Y'", contractProductID) > 0;
	}

	/** True when the contract product has a merchandise buyout percentage. */
	@Override
	public boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException
	{
		// A zero or NULL percentage does not count as having a buyout percentage.
		return GarmentJdbc.queryLong("select count(*) from CONTRACTPRODUCTBGPROTECTION where CONTRACTPRODUCT_ID = ? and MBYOPPERCENTAGE > 0", contractProductID) > 0;
	}
}
