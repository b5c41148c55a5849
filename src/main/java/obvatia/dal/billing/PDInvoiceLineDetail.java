/*
 * Stores and reads the single detail row of an invoice line, keyed by the line's id and holding
 * the id of the line's invoice header. create and store bind the header through bindHeader, which
 * writes NULL when there is none. loadInfo and readDataIntoObject both end in
 * loadInvoiceLineDetail. It reads the columns after the id in TABLE_FIELDS order and returns the
 * next index, so callers reading wider result sets can continue from there.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/** The detail row of an invoice line: one per line, under the line's id, naming the line's invoice. */
@Repository
public class PDInvoiceLineDetail extends PersistenceDelegate<InvoiceLineDetail>
{
	public PDInvoiceLineDetail()
	{
		TABLENAME = "INVOICELINEDETAIL";
		TABLENAME_ID = "INVOICELINE_ID";
		TABLE_FIELDS = "INVOICELINE_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINEDETAIL (" + TABLE_FIELDS + ") values (?, ?, ?, ?)";
		STORE = "update INVOICELINEDETAIL set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEDETAIL where INVOICELINE_ID = ?";
		REMOVE = "delete from INVOICELINEDETAIL where INVOICELINE_ID = ?";
		// The lock query selects the row's user and timestamp with for update, which holds the row
		// lock until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINEDETAIL where INVOICELINE_ID = ? for update";
	}

	/** The row takes the id of its invoice line. */
	@Override
	public long create(PreparedStatement stmt, InvoiceLineDetail detail, long sysUserID) throws Exception
	{
		stmt.setLong(1, detail.getID());
		bindHeader(stmt, 2, detail);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineDetail detail, long sysUserID) throws Exception
	{
		bindHeader(stmt, 1, detail);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		// The line id fills the where clause at position 4, after the three set values.
		stmt.setLong(4, detail.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindHeader(PreparedStatement stmt, int index, InvoiceLineDetail detail) throws SQLException
	{
		if ( detail.getInvoiceHeader() != null )
			stmt.setLong(index, detail.getInvoiceHeader().getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineDetail detail) throws Exception
	{
		stmt.setLong(1, detail.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reading starts at column 2 because column 1 is the id the object already carries.
			loadInvoiceLineDetail(rs, 2, detail);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineDetail detail, int idx) throws SQLException
	{
		detail.setID(rs.getLong(idx++));
		return loadInvoiceLineDetail(rs, idx, detail);
	}

	/** Reads the columns after the id (in TABLE_FIELDS order) from idx on; returns the next index. */
	public int loadInvoiceLineDetail(ResultSet rs, int idx, InvoiceLineDetail detail) throws SQLException
	{
		// The invoice line is built from the detail's own id, so that id must be set before this
		// call, as readDataIntoObject does.
		detail.setInvoiceLine(new InvoiceLine(detail.getID()));
		long headerID = rs.getLong(idx++);
		detail.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(headerID));
		detail.setSystemUserID(rs.getLong(idx++));
		detail.setTimestamp(rs.getTimestamp(idx++));
		// For example, entered with idx 2, it reads columns 2 to 4 and returns 5.
		return idx;
	}
}
