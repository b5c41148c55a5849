/*
 * Stores each client's invoice category in CLIENTBILLINGINFO, keyed by the client's own id rather
 * than a generated one. CREATE and STORE list their columns in the same order (category, user,
 * time, client id), so a single bind method serves both. isInsuranceCompany checks whether any row
 * names the customer in INSURANCECOMPANY_ID.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The billing info of the clients (CLIENTBILLINGINFO, one row per client, keyed by the client's id). */
@Repository
public class PDClientBillingInfo extends PersistenceDelegate<ClientBillingInfo> implements IPDClientBillingInfo
{
	public PDClientBillingInfo()
	{
		// The column order matches STORE's placeholders, which lets bind fill either statement.
		CREATE = "insert into CLIENTBILLINGINFO (CLIENTINVOICECATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP, CLIENT_ID) values (" + getParams(4) + ")";
		LOAD = "select CLIENT_ID, CLIENTINVOICECATEGORY_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTBILLINGINFO where CLIENT_ID = ?";
		STORE = "update CLIENTBILLINGINFO set CLIENTINVOICECATEGORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ?";
		REMOVE = "delete from CLIENTBILLINGINFO where CLIENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTBILLINGINFO where CLIENT_ID = ? for update";
		TABLENAME = "CLIENTBILLINGINFO";
		TABLENAME_ID = "CLIENT_ID";
	}

	/** The row takes the client's id; answers 0 so the object keeps it. */
	@Override
	public long create(PreparedStatement stmt, ClientBillingInfo info, long sysUserID) throws Exception
	{
		// The object's id must already be the client's id, because it is bound as CLIENT_ID.
		bind(stmt, info, sysUserID);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, ClientBillingInfo info, long sysUserID) throws Exception
	{
		bind(stmt, info, sysUserID);
		// No changed row means the client has no billing info yet, reported with the NO_DATA_FOUND
		// code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ClientBillingInfo info, long sysUserID) throws SQLException
	{
		// Without a category the column is set to SQL NULL rather than 0.
		if ( info.getInvoiceCategory() != null )
			stmt.setLong(1, info.getInvoiceCategory().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, info.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientBillingInfo info) throws Exception
	{
		stmt.setLong(1, info.getID());
		try (ResultSet rs = reload(stmt, info))
		{
			// Column 1, the client id, is already on the object. A NULL category reads as 0 and
			// gives no category.
			long categoryID = rs.getLong(2);
			info.setInvoiceCategory(categoryID > 0 ? new ClientInvoiceCategory(categoryID) : null);
			info.setSystemUserID(rs.getLong(3));
			info.setTimestamp(rs.getTimestamp(4));
		}
	}

	/** True when the billing info of a client names the customer as the client's insurance company. */
	@Override
	public boolean isInsuranceCompany(long customerID) throws ServerArchipelException
	{
		// The count runs across all clients, so a single client row naming the customer is enough
		// for true.
		return GarmentJdbc.queryLong("select count(*) from CLIENTBILLINGINFO where INSURANCECOMPANY_ID = ?", customerID) > 0;
	}
}
