/*
 * Keeps one row per customer holding two rent calculation method codes, stored as integers, plus
 * the audit columns. Insert and update share one binder with the customer id last. Loading fills a
 * given object by customer id and fails with NO_DATA_FOUND when the row is absent.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerGarmentCharges;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the customer's garment charge settings (table CUSTOMERGARMENTCHARGES, one row per customer): rent calculation methods. */
@Repository
public class PDCustomerGarmentCharges extends PersistenceDelegate<CustomerGarmentCharges>
{
	private static final String SELECT = "select RENTCALCMETHODNEGATIVEMOVE, RENTCALCMETHODPOSITIVEMOVE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERGARMENTCHARGES ";

	public PDCustomerGarmentCharges()
	{
		// The column order matches bind: both methods, the user, the time, then the customer id.
		CREATE = "insert into CUSTOMERGARMENTCHARGES (RENTCALCMETHODNEGATIVEMOVE, RENTCALCMETHODPOSITIVEMOVE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERGARMENTCHARGES set RENTCALCMETHODNEGATIVEMOVE = ?, RENTCALCMETHODPOSITIVEMOVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERGARMENTCHARGES where CUSTOMER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerGarmentCharges po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// The customer's id is returned; no key is generated.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerGarmentCharges po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means the customer has no row, reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerGarmentCharges po, long sysUserID) throws SQLException
	{
		int i = 1;
		// The method codes are bound as given; no range is checked here.
		stmt.setInt(i++, po.getRentCalcMethodNegativeMove());
		stmt.setInt(i++, po.getRentCalcMethodPositiveMove());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	private static CustomerGarmentCharges read(ResultSet rs, CustomerGarmentCharges po) throws SQLException
	{
		// getInt returns 0 for a NULL column, so a missing code reads as 0.
		po.setRentCalcMethodNegativeMove(rs.getInt(1));
		po.setRentCalcMethodPositiveMove(rs.getInt(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGarmentCharges po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}
}
