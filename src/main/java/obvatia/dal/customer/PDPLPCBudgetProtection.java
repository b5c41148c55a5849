/*
 * Maps PLPCBudgetProtection objects to PLPCBUDGETPROTECTION, one row per product per customer,
 * with that id as the key. The constructor builds the statements around FIELDS. create and store
 * share bind, and loadInfo reads the columns back in the same order. getPLPCBudgetProtection wraps
 * load so that a product without protection gives null.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the budget protection of a product per customer (table PLPCBUDGETPROTECTION, keyed
 * by the product per customer's id): the protected components and their percentages.
 */
@Repository
public class PDPLPCBudgetProtection extends PersistenceDelegate<PLPCBudgetProtection> implements IPDPLPCBudgetProtection
{
	/**
	 * Twelve columns in the order that bind and loadInfo use: five Y/N flags, five percentages,
	 * user and timestamp. CREATE and STORE add the key column after them.
	 */
	private static final String FIELDS = "GARMENTLOSS, GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, GARMENTEMBLEM, MLPSPECIFICPERCENTAGE, "
			+ "MMPSPECIFICPERCENTAGE, GARMENTLOSSPERCENTAGE, MBYOPPERCENTAGE, MATERIALLOSSPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	public PDPLPCBudgetProtection()
	{
		CREATE = "insert into PLPCBUDGETPROTECTION (" + FIELDS + ", PRODUCTLISTPERCUSTOMER_ID) values (" + getParams(13) + ")";
		LOAD = "select " + FIELDS + " from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ?";
		STORE = "update PLPCBUDGETPROTECTION set GARMENTLOSS = ?, GARMENTMAINTENANCE = ?, GARMENTREPAIR = ?, GARMENTSETUP = ?, GARMENTEMBLEM = ?, "
				+ "MLPSPECIFICPERCENTAGE = ?, MMPSPECIFICPERCENTAGE = ?, GARMENTLOSSPERCENTAGE = ?, MBYOPPERCENTAGE = ?, MATERIALLOSSPERCENTAGE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCBUDGETPROTECTION where PRODUCTLISTPERCUSTOMER_ID = ? for update";
		TABLENAME = "PLPCBUDGETPROTECTION";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PLPCBudgetProtection bp, long sysUserID) throws Exception
	{
		// No id is generated. The object must already carry the product per customer's id, which
		// bind puts last and create returns.
		bind(stmt, bp, sysUserID);
		stmt.executeUpdate();
		return bp.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBudgetProtection bp, long sysUserID) throws Exception
	{
		bind(stmt, bp, sysUserID);
		// No updated row raises an SQLException whose vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PLPCBudgetProtection bp, long sysUserID) throws SQLException
	{
		int i = 1;
		// Flags are written as Y or N, and loadInfo maps only Y back to true, so a null or any
		// other value reads as false.
		stmt.setString(i++, bp.isGarmentLoss() ? "Y" : "N");
		stmt.setString(i++, bp.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(i++, bp.isGarmentRepair() ? "Y" : "N");
		stmt.setString(i++, bp.isGarmentSetup() ? "Y" : "N");
		stmt.setString(i++, bp.isGarmentEmblem() ? "Y" : "N");
		stmt.setDouble(i++, bp.getMlpSpecificPercentage());
		stmt.setDouble(i++, bp.getMmpSpecificPercentage());
		stmt.setDouble(i++, bp.getGarmentLossPercentage());
		stmt.setDouble(i++, bp.getMBYOPercentage());
		stmt.setDouble(i++, bp.getMaterialLossPercentage());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// i is 13 here, which matches the getParams(13) of CREATE and the key placeholder of
		// STORE.
		stmt.setLong(i, bp.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBudgetProtection bp) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, bp.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			bp.setGarmentLoss("Y".equals(rs.getString(i++)));
			bp.setGarmentMaintenance("Y".equals(rs.getString(i++)));
			bp.setGarmentRepair("Y".equals(rs.getString(i++)));
			bp.setGarmentSetup("Y".equals(rs.getString(i++)));
			bp.setGarmentEmblem("Y".equals(rs.getString(i++)));
			bp.setMlpSpecificPercentage(rs.getDouble(i++));
			bp.setMmpSpecificPercentage(rs.getDouble(i++));
			bp.setGarmentLossPercentage(rs.getDouble(i++));
			bp.setMBYOPercentage(rs.getDouble(i++));
			// Percentages come back as doubles, and JDBC getDouble gives 0 for a null column.
			bp.setMaterialLossPercentage(rs.getDouble(i++));
			bp.setSystemUserID(rs.getLong(i++));
			bp.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			// Only the result set is closed, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/** The budget protection of the product per customer, flagged 'U'; null when it has none. */
	@Override
	public PLPCBudgetProtection getPLPCBudgetProtection(long plpcID) throws ServerArchipelException
	{
		PLPCBudgetProtection bp = new PLPCBudgetProtection(plpcID);
		try
		{
			// A NoDataFoundException from load gives null, and any other failure reaches the
			// caller.
			load(bp, false);
		}
		catch ( NoDataFoundException e)
		{
			return null;
		}
		// The 'U' flag is set only on an object that was found.
		bp.setDbFlag('U');
		return bp;
	}
}
