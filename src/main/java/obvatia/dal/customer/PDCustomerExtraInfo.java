/*
 * Stores one extra-info row per customer, keyed by the customer id, mapping boolean flags to
 * "Y"/"N" text and the optional template reference to a nullable number. Insert and update share
 * one binder with the customer id last, and loading fills a given object, failing when the row is
 * absent. Two direct helpers read or set only the buy-out flag. The setter creates a full row when
 * its update touches none.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the customer's extra info (table CUSTOMEREXTRAINFO, one row per customer, keyed
 * by the customer's id): merchandise buy-out charge, mobile template, store number, exchange and
 * special size charges, on-site delivery scans of the route assistant.
 */
@Repository
public class PDCustomerExtraInfo extends PersistenceDelegate<CustomerExtraInfo> implements IPDCustomerExtraInfo
{
	/**
	 * FIELDS fixes the column order that bind sets and loadInfo reads by position, so all three
	 * must change together.
	 */
	private static final String FIELDS = "MERCHANDISEBUYOUTCHARGE, RAATEMPLATEHEADER_ID, STORENUMBER, CHARGEEXCHANGECHARGE, RAONSITEDELIVERYSCAN, SPECIALSIZECHARGE, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerExtraInfo()
	{
		CREATE = "insert into CUSTOMEREXTRAINFO (" + FIELDS + ", CUSTOMER_ID) values (" + getParams(9) + ")";
		LOAD = "select " + FIELDS + " from CUSTOMEREXTRAINFO where CUSTOMER_ID = ?";
		STORE = "update CUSTOMEREXTRAINFO set MERCHANDISEBUYOUTCHARGE = ?, RAATEMPLATEHEADER_ID = ?, STORENUMBER = ?, CHARGEEXCHANGECHARGE = ?,"
				+ " RAONSITEDELIVERYSCAN = ?, SPECIALSIZECHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMEREXTRAINFO where CUSTOMER_ID = ?";
		// This select locks the customer's row with "for update" and returns its audit columns.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREXTRAINFO where CUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerExtraInfo info, long sysUserID) throws Exception
	{
		bind(stmt, info, sysUserID);
		stmt.executeUpdate();
		return info.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerExtraInfo info, long sysUserID) throws Exception
	{
		bind(stmt, info, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerExtraInfo info, long sysUserID) throws SQLException
	{
		int idx = 1;
		// Flags are written as "Y" or "N"; on read only exactly "Y" is true, so null or any other
		// text reads as false.
		stmt.setString(idx++, info.isMerchandiseBuyoutCharge() ? "Y" : "N");
		// A missing template is written as a numeric SQL NULL, not as 0.
		if ( info.getMobileTemplateHeader() == null )
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, info.getMobileTemplateHeader().getID());
		stmt.setString(idx++, info.getStoreNumber());
		stmt.setString(idx++, info.isChargeExchangeCharge() ? "Y" : "N");
		stmt.setString(idx++, info.isRaOnSiteDeliveryScan() ? "Y" : "N");
		stmt.setString(idx++, info.isSpecialSizeCharge() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx, info.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerExtraInfo info) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, info.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			info.setMerchandiseBuyoutCharge("Y".equals(rs.getString(1)));
			// getLong returns 0 for a NULL column, so wasNull is checked to tell "no template"
			// from a template id of 0.
			long templateID = rs.getLong(2);
			info.setMobileTemplateHeader(rs.wasNull() ? null : new PersistentObject(templateID));
			info.setStoreNumber(rs.getString(3));
			info.setChargeExchangeCharge("Y".equals(rs.getString(4)));
			info.setRaOnSiteDeliveryScan("Y".equals(rs.getString(5)));
			info.setSpecialSizeCharge("Y".equals(rs.getString(6)));
			info.setSystemUserID(rs.getLong(7));
			info.setTimestamp(rs.getTimestamp(8));
		}
		finally
		{
			// Only the result set is closed here; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	/** Whether the customer is charged for merchandise buy-out; false without extra info. */
	public boolean isCustomerUsingMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select MERCHANDISEBUYOUTCHARGE from CUSTOMEREXTRAINFO where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// A customer without a row yields false, as does a row holding "N".
			return rs.next() && "Y".equals(rs.getString(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an SQLException.
		return false;
	}

	/** Sets whether the customer is charged for merchandise buy-out, making its extra info when it has none. */
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean merchandiseBuyoutCharge) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("update CUSTOMEREXTRAINFO set MERCHANDISEBUYOUTCHARGE = ? where CUSTOMER_ID = ?");
			stmt.setString(1, merchandiseBuyoutCharge ? "Y" : "N");
			stmt.setLong(2, customerID);
			// One or more updated rows ends the call. Zero means the customer has no row yet, so
			// control falls through to create one.
			if ( stmt.executeUpdate() > 0 )
				return;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// The new object is keyed by the customer id and only the buy-out flag is set; every other
		// field keeps the default of a new CustomerExtraInfo.
		CustomerExtraInfo info = new CustomerExtraInfo(customerID);
		info.setMerchandiseBuyoutCharge(merchandiseBuyoutCharge);
		create(info);
	}
}
