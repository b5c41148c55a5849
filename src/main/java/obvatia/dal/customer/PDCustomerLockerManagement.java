/*
 * Maps a customer's locker management settings to a single row keyed by the customer's id. create
 * and store share bind, which puts the customer id last to match CREATE's last column and STORE's
 * where clause. loadInfo reads the five columns in LOAD's order and fails on a missing row.
 * loadIfExists builds an object for the customer, loads it and answers null when a
 * NoDataFoundException arises.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the customer's locker management (table CUSTOMERLOCKERMANAGEMENT, one row per
 * customer, keyed by the customer's id): whether rent and service are charged and the fixed number bank.
 */
@Repository
public class PDCustomerLockerManagement extends PersistenceDelegate<CustomerLockerManagement> implements IPDCustomerLockerManagement
{
	public PDCustomerLockerManagement()
	{
		CREATE = "insert into CUSTOMERLOCKERMANAGEMENT (CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(6) + ")";
		LOAD = "select CHARGERENT, CHARGESERVICE, FIXEDNUMBERBANK, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERLOCKERMANAGEMENT set CHARGERENT = ?, CHARGESERVICE = ?, FIXEDNUMBERBANK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
		TABLENAME = "CUSTOMERLOCKERMANAGEMENT";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		// The id is the customer's and is set by the caller, so it is answered unchanged.
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update of a customer that has no row matches nothing; it is raised as NO_DATA_FOUND
		// rather than inserted.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerLockerManagement po, long sysUserID) throws SQLException
	{
		int i = 1;
		// The rent, service and number bank settings are all stored as integers.
		stmt.setInt(i++, po.getChargeRent());
		stmt.setInt(i++, po.getChargeService());
		stmt.setInt(i++, po.getFixedNumberBank());
		stmt.setLong(i++, sysUserID);
		// The row gets the time of binding, not the object's timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerLockerManagement po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A customer without a row raises NO_DATA_FOUND here; loadIfExists catches
			// NoDataFoundException for that case.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setChargeRent(rs.getInt(1));
			po.setChargeService(rs.getInt(2));
			po.setFixedNumberBank(rs.getInt(3));
			po.setSystemUserID(rs.getLong(4));
			po.setTimestamp(rs.getTimestamp(5));
		}
	}

	/** The customer's locker management; null when the customer has none. */
	@Override
	public CustomerLockerManagement loadIfExists(long customerID) throws ServerArchipelException
	{
		// The new object holds only the customer's id, which is the key LOAD binds.
		CustomerLockerManagement clm = new CustomerLockerManagement(customerID);
		try
		{
			// Failures other than NoDataFoundException are not caught and reach the caller.
			loadInfo(clm, false);
			return clm;
		}
		catch ( NoDataFoundException e)
		{
			return null;
		}
	}
}
