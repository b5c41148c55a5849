/*
 * Reads and writes the one budget-protection row of a customer in CUSTOMERBUDGETPROTECTION, keyed
 * by the customer's id. create and store fill their statements through bind, which writes the nine
 * settings, then the user and time, then the id. loadInfo reads the same columns back in that
 * order.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Persistence of the budget protection of customers (CUSTOMERBUDGETPROTECTION): one row per
 * customer, whose id is the customer's.
 */
@Repository
public class PDCustomerBudgetProtection extends PersistenceDelegate<CustomerBudgetProtection> implements IPDCustomerBudgetProtection
{
	public PDCustomerBudgetProtection()
	{
		// 12 placeholders: nine settings, SYSTEMUSER_ID, TIMESTAMP and CUSTOMER_ID. The column
		// lists of CREATE, LOAD and STORE are written out separately and must keep the order that
		// bind and loadInfo follow.
		CREATE = "insert into CUSTOMERBUDGETPROTECTION (MBYOPPERCENTAGE, MATERIALLOSSPERCENTAGE, MATERIALMAINTENANCEPERCENTAGE, GARMENTEMBLEM, GARMENTLOSS, "
				+ "GARMENTMAINTENANCE, GARMENTREPAIR, GARMENTSETUP, GARMENTLOSSPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(12) + ")";
		LOAD = "select MBYOPPERCENTAGE, MATERIALLOSSPERCENTAGE, MATERIALMAINTENANCEPERCENTAGE, GARMENTEMBLEM, GARMENTLOSS, GARMENTMAINTENANCE, GARMENTREPAIR, "
				+ "GARMENTSETUP, GARMENTLOSSPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?";
		// The same eleven columns in the same order as the insert, so one bind serves both, with
		// CUSTOMER_ID as the twelfth parameter in the where clause.
		STORE = "update CUSTOMERBUDGETPROTECTION set MBYOPPERCENTAGE = ?, MATERIALLOSSPERCENTAGE = ?, MATERIALMAINTENANCEPERCENTAGE = ?, GARMENTEMBLEM = ?, "
				+ "GARMENTLOSS = ?, GARMENTMAINTENANCE = ?, GARMENTREPAIR = ?, GARMENTSETUP = ?, GARMENTLOSSPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETPROTECTION where CUSTOMER_ID = ? for update";
		TABLENAME = "CUSTOMERBUDGETPROTECTION";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	/** The row takes the customer's id (set by the caller): answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, CustomerBudgetProtection cbp, long sysUserID) throws Exception
	{
		bind(stmt, cbp, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBudgetProtection cbp, long sysUserID) throws Exception
	{
		bind(stmt, cbp, sysUserID);
		// No row updated means the customer has no row yet, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, CustomerBudgetProtection cbp, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setDouble(i++, cbp.getMBYOPercentage());
		stmt.setDouble(i++, cbp.getMaterialLossPercentage());
		stmt.setDouble(i++, cbp.getMaterialMaintenancePercentage());
		// The five garment flags are stored as Y or N; loadInfo counts only Y as true, so NULL
		// reads as false.
		stmt.setString(i++, cbp.isGarmentEmblem() ? "Y" : "N");
		stmt.setString(i++, cbp.isGarmentLoss() ? "Y" : "N");
		stmt.setString(i++, cbp.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(i++, cbp.isGarmentRepair() ? "Y" : "N");
		stmt.setString(i++, cbp.isGarmentSetup() ? "Y" : "N");
		stmt.setDouble(i++, cbp.getGarmentLossPercentage());
		stmt.setLong(i++, sysUserID);
		// The time of this write, not the object's timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Parameter 12: the customer's id, last for both the insert and the update's where clause.
		stmt.setLong(i, cbp.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetProtection cbp) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, cbp.getID());
			// Reading starts on the result set that reload gives, column by column in the order of
			// LOAD.
			rs = reload(stmt, cbp);
			int i = 1;
			cbp.setMBYOPercentage(rs.getDouble(i++));
			cbp.setMaterialLossPercentage(rs.getDouble(i++));
			cbp.setMaterialMaintenancePercentage(rs.getDouble(i++));
			cbp.setGarmentEmblem("Y".equals(rs.getString(i++)));
			cbp.setGarmentLoss("Y".equals(rs.getString(i++)));
			cbp.setGarmentMaintenance("Y".equals(rs.getString(i++)));
			cbp.setGarmentRepair("Y".equals(rs.getString(i++)));
			cbp.setGarmentSetup("Y".equals(rs.getString(i++)));
			cbp.setGarmentLossPercentage(rs.getDouble(i++));
			cbp.setSystemUserID(rs.getLong(i++));
			cbp.setTimestamp(rs.getTimestamp(i));
			// Set only after every column has been read; an exception above leaves it unset.
			cbp.setDbFlag('X');
		}
		finally
		{
			// Only the result set is closed; the statement was passed in.
			DbUtils.close(rs);
		}
	}
}
