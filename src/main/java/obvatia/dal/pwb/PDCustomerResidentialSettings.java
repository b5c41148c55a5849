/*
 * Reads and writes a customer's single CUSTOMERRESIDENTIALSETTINGS row, whose key is the
 * customer's id rather than a generated one. The constructor sets the SQL texts. create and store
 * share bind, whose order (fields, user, time, then customer id) matches both statements. loadInfo
 * reads the row back and turns a null sorting-method column into a null reference.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.LTXSortingMethod;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.PDQueries;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the residential settings of a customer (table CUSTOMERRESIDENTIALSETTINGS, one
 * row per customer, keyed by the customer's id): sorting, repairs, special scans on the invoice and
 * how its clients are filtered when products are assigned to them.
 */
@Repository
public class PDCustomerResidentialSettings extends PersistenceDelegate<CustomerResidentialSettings> implements IPDCustomerResidentialSettings
{
	public PDCustomerResidentialSettings()
	{
		// Seven placeholders: four settings columns, user, timestamp, and the customer id last.
		CREATE = "insert into CUSTOMERRESIDENTIALSETTINGS (LTXSORTINGMETHOD_ID, SORTGROUP, ALLOWREPAIR, INVOICESPECIALSCANS, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values ("
				+ getParams(7) + ")";
		LOAD = "select LTXSORTINGMETHOD_ID, SORTGROUP, ALLOWREPAIR, INVOICESPECIALSCANS, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?";
		STORE = "update CUSTOMERRESIDENTIALSETTINGS set LTXSORTINGMETHOD_ID = ?, SORTGROUP = ?, ALLOWREPAIR = ?, INVOICESPECIALSCANS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?";
		TABLENAME = "CUSTOMERRESIDENTIALSETTINGS";
		TABLENAME_ID = "CUSTOMER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws Exception
	{
		// No id is drawn here. The settings must already carry the customer's id, which becomes
		// the row key and the returned value.
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row means the customer has no settings row, reported as
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the fields, then the customer's id. */
	private static void bind(PreparedStatement stmt, CustomerResidentialSettings po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing sorting method is bound as SQL NULL of type NUMERIC instead of dereferencing
		// null.
		if ( po.getLtxSortingMethod() == null )
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(i++, po.getLtxSortingMethod().getID());
		stmt.setString(i++, po.getSortGroup());
		stmt.setInt(i++, po.getAllowRepair());
		stmt.setInt(i++, po.getInvoiceSpecialScans());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The customer id is bound last, as the final value of CREATE or the where parameter of
		// STORE.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerResidentialSettings po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// With no row, loading fails instead of leaving the fields unchanged.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// getLong returns 0 for SQL NULL, so wasNull decides the case. For example, NULL gives
			// a null sorting method, while 12 gives new LTXSortingMethod(12).
			long sortingMethodID = rs.getLong(1);
			po.setLtxSortingMethod(rs.wasNull() ? null : new LTXSortingMethod(sortingMethodID));
			po.setSortGroup(rs.getString(2));
			po.setAllowRepair(rs.getInt(3));
			po.setInvoiceSpecialScans(rs.getInt(4));
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		}
	}

	/** How the customer's clients are filtered when products are assigned to them; 0 when the customer has no residential settings. */
	@Override
	public int getClientFilterAssignProductForCustomer(long customerID) throws ServerArchipelException
	{
		// The column is read as a long and narrowed to int.
		return (int) PDQueries.queryLong("select CLIENTFILTERASSIGNPRODUCT from CUSTOMERRESIDENTIALSETTINGS where CUSTOMER_ID = ?", 0, customerID);
	}
}
