/*
 * Keeps one row per customer with four charge flags stored as "Y"/"N" text, plus the audit
 * columns. Insert and update share one binder with the customer id last. Loading fills a given
 * object and fails when the row is absent. A separate query only tests whether the customer's row
 * exists.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerGeneral;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the customer's general settings (table CUSTOMERGENERAL, one row per customer): non-garment charges and charges of circulating inventory changes. */
@Repository
public class PDCustomerGeneral extends PersistenceDelegate<CustomerGeneral> implements IPDCustomerGeneral
{
	private static final String SELECT = "select NONGARMENTCHARGELOSSCHARGE, CHARGEDECREASEOFCIRCINV, CHARGEINCREASEOFCIRCINV, NONGARMENTCHARGERESIDUALVALUE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERGENERAL ";

	public PDCustomerGeneral()
	{
		// Seven parameters in bind's order: four flags, user, time, then the customer id.
		CREATE = "insert into CUSTOMERGENERAL (NONGARMENTCHARGELOSSCHARGE, CHARGEDECREASEOFCIRCINV, CHARGEINCREASEOFCIRCINV, NONGARMENTCHARGERESIDUALVALUE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(7) + ")";
		LOAD = SELECT + "where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERGENERAL set NONGARMENTCHARGELOSSCHARGE = ?, CHARGEDECREASEOFCIRCINV = ?, CHARGEINCREASEOFCIRCINV = ?, NONGARMENTCHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERGENERAL where CUSTOMER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerGeneral po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// The customer's id is returned; no key is generated.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerGeneral po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row is turned into a NO_DATA_FOUND SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerGeneral po, long sysUserID) throws SQLException
	{
		int i = 1;
		// Each flag is stored as "Y" or "N", never as a null.
		stmt.setString(i++, po.isNonGarmentChargeLossCharge() ? "Y" : "N");
		stmt.setString(i++, po.isChargeDecreaseOfCircInv() ? "Y" : "N");
		stmt.setString(i++, po.isChargeIncreaseOfCircInv() ? "Y" : "N");
		stmt.setString(i++, po.isNonGarmentChargeResidualValue() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static CustomerGeneral read(ResultSet rs, CustomerGeneral po) throws SQLException
	{
		// Only exactly "Y" reads as true, so a NULL or any other value reads as false.
		po.setNonGarmentChargeLossCharge("Y".equals(rs.getString(1)));
		po.setChargeDecreaseOfCircInv("Y".equals(rs.getString(2)));
		po.setChargeIncreaseOfCircInv("Y".equals(rs.getString(3)));
		po.setNonGarmentChargeResidualValue("Y".equals(rs.getString(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGeneral po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/** Whether the customer has a general settings row. */
	@Override
	public boolean existsCustomerGeneralRecord(long customerID) throws ServerArchipelException
	{
		// Selecting a constant checks existence without reading any column.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select 1 from CUSTOMERGENERAL where CUSTOMER_ID = ?"))
		{
			stmt.setLong(1, customerID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next();
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// False is also returned when the handler returns after an SQLException, so a query
			// failure looks like a missing row.
			return false;
		}
	}
}
