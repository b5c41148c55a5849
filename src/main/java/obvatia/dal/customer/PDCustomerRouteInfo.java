/*
 * Maps a customer's single CUSTOMERROUTEINFO row to a CustomerRouteInfo. The object's id is used
 * as the customer's id both when writing and when reading. create and store bind the same four
 * parameters, and loadInfo reads the description, user and timestamp back by that id.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence of the customer's route info (table CUSTOMERROUTEINFO, one row per customer, keyed by the customer's id): the route description. */
@Repository
public class PDCustomerRouteInfo extends PersistenceDelegate<CustomerRouteInfo>
{
	private static final String SELECT = "select ROUTEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERROUTEINFO ";

	public PDCustomerRouteInfo()
	{
		// No id is drawn for a new row: the key is the customer's id already on the object, which
		// create returns unchanged.
		CREATE = "insert into CUSTOMERROUTEINFO (ROUTEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERROUTEINFO set ROUTEDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERROUTEINFO where CUSTOMER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRouteInfo po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRouteInfo po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Storing for a customer that has no row yet fails with NO_DATA_FOUND instead of inserting
		// one.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerRouteInfo po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getRouteDescription());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The customer's id comes last, as the insert's last column and the update's where value.
		stmt.setLong(i, po.getID());
	}

	/**
	 * The id is not read back, because it is the key loadInfo searched by and is already on the
	 * object.
	 */
	private static CustomerRouteInfo read(ResultSet rs, CustomerRouteInfo po) throws SQLException
	{
		po.setRouteDescription(rs.getString(1));
		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRouteInfo po) throws Exception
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
