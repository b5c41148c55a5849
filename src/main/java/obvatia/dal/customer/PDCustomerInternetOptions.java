/*
 * Maps a customer's web portal options to and from a single CUSTOMERINTERNETOPTIONS row whose key
 * is the customer's id. The constructor sets the SQL templates. create and store share bind, which
 * writes seven flags as "Y"/"N" strings and the auto approval as an integer, then the user id, the
 * current time and the customer id. loadInfo reads the columns back in LOAD's order.
 * existsInternetOptionsForCustomer counts rows to tell whether the customer has any.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the internet (web portal) options of customers (CUSTOMERINTERNETOPTIONS): one row
 * per customer, whose id is the customer's.
 */
@Repository
public class PDCustomerInternetOptions extends PersistenceDelegate<CustomerInternetOptions> implements IPDCustomerInternetOptions
{
	public PDCustomerInternetOptions()
	{
		// CUSTOMER_ID comes last here, as in STORE's where clause, so one bind order serves both
		// statements; the eleven columns match the eleven values bind sets.
		CREATE = "insert into CUSTOMERINTERNETOPTIONS (GARMENTSUSEFUNCTIONS, MAINTAINSTDDEL, MAINTAINSTOCKLEVELS, ORDERGARMENTS, ORDERLINEN, ORDERSALESITEMS, "
				+ "AUTOAPPROVEWEBWORKORDER, WORKORDERSUPAPPROVALREQ, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(11) + ")";
		LOAD = "select GARMENTSUSEFUNCTIONS, MAINTAINSTDDEL, MAINTAINSTOCKLEVELS, ORDERGARMENTS, ORDERLINEN, ORDERSALESITEMS, AUTOAPPROVEWEBWORKORDER, "
				+ "WORKORDERSUPAPPROVALREQ, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERINTERNETOPTIONS set GARMENTSUSEFUNCTIONS = ?, MAINTAINSTDDEL = ?, MAINTAINSTOCKLEVELS = ?, ORDERGARMENTS = ?, ORDERLINEN = ?, "
				+ "ORDERSALESITEMS = ?, AUTOAPPROVEWEBWORKORDER = ?, WORKORDERSUPAPPROVALREQ = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		// "for update" locks the customer's row while its user id and timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ? for update";
		TABLENAME = "CUSTOMERINTERNETOPTIONS";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	/** The row takes the customer's id (set by the caller): answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, CustomerInternetOptions cio, long sysUserID) throws Exception
	{
		bind(stmt, cio, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInternetOptions cio, long sysUserID) throws Exception
	{
		bind(stmt, cio, sysUserID);
		// An update that touches no row means the customer has no options row yet; it is raised as
		// NO_DATA_FOUND rather than inserted.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static String yn(boolean value)
	{
		// loadInfo reverses this mapping by comparing the stored text with "Y".
		return value ? "Y" : "N";
	}

	private static void bind(PreparedStatement stmt, CustomerInternetOptions cio, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, yn(cio.isGarmentsUseFunctions()));
		stmt.setString(i++, yn(cio.isMaintainStdDeliv()));
		stmt.setString(i++, yn(cio.isMaintainStockLevels()));
		stmt.setString(i++, yn(cio.isOrderGarments()));
		stmt.setString(i++, yn(cio.isOrderLinen()));
		stmt.setString(i++, yn(cio.isOrderSalesItems()));
		// The auto approval setting is an integer, not a Y/N flag.
		stmt.setInt(i++, cio.getAutoApproveWebWorkOrder());
		stmt.setString(i++, yn(cio.isWorkOrderSupApprovalReq()));
		stmt.setLong(i++, sysUserID);
		// The row gets the time of binding; the object's own timestamp field is not changed here.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The customer's id goes last, matching the final column of CREATE and the where clause of
		// STORE.
		stmt.setLong(i, cio.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInternetOptions cio) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, cio.getID());
			rs = reload(stmt, cio);
			int i = 1;
			// Any value other than "Y", SQL null included, reads as false.
			cio.setGarmentsUseFunctions("Y".equals(rs.getString(i++)));
			cio.setMaintainStdDeliv("Y".equals(rs.getString(i++)));
			cio.setMaintainStockLevels("Y".equals(rs.getString(i++)));
			cio.setOrderGarments("Y".equals(rs.getString(i++)));
			cio.setOrderLinen("Y".equals(rs.getString(i++)));
			cio.setOrderSalesItems("Y".equals(rs.getString(i++)));
			cio.setAutoApproveWebWorkOrder(rs.getInt(i++));
			cio.setWorkOrderSupApprovalReq("Y".equals(rs.getString(i++)));
			cio.setSystemUserID(rs.getLong(i++));
			cio.setTimestamp(rs.getTimestamp(i));
		}
		finally
		{
			// Only the result set is closed; the statement came from the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existsInternetOptionsForCustomer(long customerID) throws ServerArchipelException
	{
		// 0 is passed as queryLong's second argument; any count above zero answers true.
		return PDQueries.queryLong("select count(*) from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?", 0, customerID) > 0;
	}
}
