/*
 * Maps PLPCChargePercentage objects to PLPCCHARGEPERCENTAGE, one row per product per customer,
 * keyed by its id. create and store share bind, which fills the two percentages, user and
 * timestamp, and the key last. The column order of COLUMNS and of STORE must therefore stay the
 * same.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The charge percentages of a customer's product line (PLPCCHARGEPERCENTAGE): loss charge and standard replacement charge, keyed by PRODUCTLISTPERCUSTOMER_ID. */
@Repository
public class PDPLPCChargePercentage extends PersistenceDelegate<PLPCChargePercentage> implements IPDPLPCChargePercentage
{
	private static final String COLUMNS = "LOSSCHARGEPERCENTAGE, SRCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	public PDPLPCChargePercentage()
	{
		CREATE = "insert into PLPCCHARGEPERCENTAGE (" + COLUMNS + ", PRODUCTLISTPERCUSTOMER_ID) values (" + getParams(5) + ")";
		LOAD = "select " + COLUMNS + " from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID = ?";
		STORE = "update PLPCCHARGEPERCENTAGE set LOSSCHARGEPERCENTAGE = ?, SRCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID = ? for update";
		TABLENAME = "PLPCCHARGEPERCENTAGE";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PLPCChargePercentage po, long sysUserID) throws Exception
	{
		// The key is not generated. It must already be set on the object and is returned
		// unchanged.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PLPCChargePercentage po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row raises an SQLException whose vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PLPCChargePercentage po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setDouble(i++, po.getLossChargePercentage());
		stmt.setDouble(i++, po.getSrChargePercentage());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// i is 5 here, the key placeholder in both CREATE and STORE.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCChargePercentage po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// Columns are read without calling next, so the result set from reload must already be on
		// the row. try-with-resources closes it.
		try (ResultSet rs = reload(stmt, po))
		{
			int i = 1;
			po.setLossChargePercentage(rs.getDouble(i++));
			po.setSrChargePercentage(rs.getDouble(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}
}
