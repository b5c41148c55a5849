/*
 * Maps client invoice categories to rows of CLIENTINVOICECATEGORY. The constructor sets the SQL
 * texts, and create, store and loadInfo fill or read the statements built from them. create and
 * store share bind, which fills the parameters in the order both CREATE and STORE list their
 * columns, with the id last. This shared order is what lets one binder serve both the insert and
 * the update.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** The invoice categories of clients (CLIENTINVOICECATEGORY): code and minimum invoice amount. */
@Repository
public class PDClientInvoiceCategory extends PersistenceDelegate<ClientInvoiceCategory> implements IPDClientInvoiceCategory
{
	public PDClientInvoiceCategory()
	{
		// getParams(5) supplies one placeholder per listed column. The id is placed last so that
		// it lines up with the where-clause parameter of STORE.
		CREATE = "insert into CLIENTINVOICECATEGORY (CODE, MININVOICEAMOUNT, SYSTEMUSER_ID, TIMESTAMP, CLIENTINVOICECATEGORY_ID) values (" + getParams(5) + ")";
		LOAD = "select CLIENTINVOICECATEGORY_ID, CODE, MININVOICEAMOUNT, SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ?";
		STORE = "update CLIENTINVOICECATEGORY set CODE = ?, MININVOICEAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICECATEGORY_ID = ?";
		REMOVE = "delete from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICECATEGORY where CLIENTINVOICECATEGORY_ID = ? for update";
		TABLENAME = "CLIENTINVOICECATEGORY";
		TABLENAME_ID = "CLIENTINVOICECATEGORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ClientInvoiceCategory category, long sysUserID) throws Exception
	{
		// The new id is taken from the table's next-id source before binding, so bind's last
		// parameter becomes the new row's key. The same id is then returned.
		category.setID(getTableNextID(Transaction.getConnection(), "CLIENTINVOICECATEGORY"));
		bind(stmt, category, sysUserID);
		stmt.executeUpdate();
		return category.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ClientInvoiceCategory category, long sysUserID) throws Exception
	{
		bind(stmt, category, sysUserID);
		// Zero updated rows means no row has this id, and this is reported as a NO_DATA_FOUND
		// SQLException.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ClientInvoiceCategory category, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, category.getCode());
		stmt.setDouble(i++, category.getMinInvoiceAmount());
		stmt.setLong(i++, sysUserID);
		// The stored timestamp is the server clock at binding time, not the timestamp the object
		// carries.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, category.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientInvoiceCategory category) throws Exception
	{
		stmt.setLong(1, category.getID());
		// Reading starts at column 2 because column 1 of LOAD is the id, which is already set on
		// the category.
		try (ResultSet rs = reload(stmt, category))
		{
			category.setCode(rs.getString(2));
			category.setMinInvoiceAmount(rs.getDouble(3));
			category.setSystemUserID(rs.getLong(4));
			category.setTimestamp(rs.getTimestamp(5));
		}
	}
}
