/*
 * Keeps the per-line tax totals of invoices in INVOICELINEEXTRAINFO, keyed by the invoice line id.
 * Single-row create, store and load follow the base class, and loadInvoiceLineExtraInfo reads the
 * columns after the id. The set-based methods work on all lines of an invoice, fill rows from the
 * VERTEXTRANSACTIONLOG tax log, or copy a line for a credit invoice. They and the tax lookups go
 * through executeUpdate and selectOne, which bind their arguments by position, so each argument
 * list must follow the order of the placeholders in its SQL.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The tax service's totals of an invoice line: one row per line, under the line's id. */
@Repository
public class PDInvoiceLineExtraInfo extends PersistenceDelegate<InvoiceLineExtraInfo> implements IPDInvoiceLineExtraInfo
{
	public PDInvoiceLineExtraInfo()
	{
		TABLENAME = "INVOICELINEEXTRAINFO";
		TABLENAME_ID = "INVOICELINE_ID";
		TABLE_FIELDS = "INVOICELINE_ID, TOTALTAX, TOTALTAXPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINEEXTRAINFO (" + TABLE_FIELDS + ") values (?, ?, ?, ?, ?)";
		STORE = "update INVOICELINEEXTRAINFO set TOTALTAX = ?, TOTALTAXPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?";
		REMOVE = "delete from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINEEXTRAINFO where INVOICELINE_ID = ? for update";
	}

	/** The row takes the id of its invoice line. */
	@Override
	public long create(PreparedStatement stmt, InvoiceLineExtraInfo info, long sysUserID) throws Exception
	{
		stmt.setLong(1, info.getID());
		stmt.setDouble(2, info.getTotalTax());
		stmt.setDouble(3, info.getTotalTaxPercentage());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineExtraInfo info, long sysUserID) throws Exception
	{
		stmt.setDouble(1, info.getTotalTax());
		stmt.setDouble(2, info.getTotalTaxPercentage());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, info.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineExtraInfo info) throws Exception
	{
		stmt.setLong(1, info.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the id the object already holds, so reading begins at 2.
			loadInvoiceLineExtraInfo(rs, 2, info);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineExtraInfo info, int idx) throws SQLException
	{
		info.setID(rs.getLong(idx++));
		return loadInvoiceLineExtraInfo(rs, idx, info);
	}

	/** Reads the columns after the id (in TABLE_FIELDS order) from idx on; returns the next index. */
	public int loadInvoiceLineExtraInfo(ResultSet rs, int idx, InvoiceLineExtraInfo info) throws SQLException
	{
		info.setTotalTax(rs.getDouble(idx++));
		info.setTotalTaxPercentage(rs.getDouble(idx++));
		info.setSystemUserID(rs.getLong(idx++));
		info.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void copyLinesForCreditInvoice(long origInvoiceLineID, long creditInvoiceLineID, boolean partlyCreditedPercentageSpecialChargeLine)
			throws ServerArchipelException
	{
		// a partly credited percentage special charge line gets its tax worked out anew, so nothing is copied
		if ( partlyCreditedPercentageSpecialChargeLine )
			return;
		// Copies the original line's row to the credit line with the tax negated and the
		// percentage kept; for example, a tax of 12.50 becomes -12.50. An original line without a
		// row inserts nothing. The arguments follow the placeholders: credit line, user, time,
		// then original line.
		executeUpdate("insert into INVOICELINEEXTRAINFO (INVOICELINE_ID, TOTALTAX, TOTALTAXPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " select ?, -TOTALTAX, TOTALTAXPERCENTAGE, ?, ? from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?",
				creditInvoiceLineID, getSysUserID(), new Timestamp(System.currentTimeMillis()), origInvoiceLineID);
	}

	/**
	 * The tax of each line of the invoice is the line tax the tax service answered for the
	 * document in the batch (log rows matched by line number); lines with a row are updated,
	 * the others get one.
	 */
	@Override
	public void createOrUpdateLinesForVertex(long batchID, String invoiceNumber, long invoiceHeaderID) throws ServerArchipelException
	{
		// Each subquery sums, or takes the maximum, over the log rows of the batch and document
		// whose line item number equals the invoice line's number. Each one brings two
		// placeholders, batch id then invoice number.
		String logTax = "(select sum(VTL.TOTALLINEITEMTAX) from VERTEXTRANSACTIONLOG VTL where VTL.BATCHID = ? and VTL.DOCUMENTNUMBER = ?"
				+ " and VTL.LINEITEMNUMBER = IL.LINENUMBER)";
		String logRate = "(select max(VTL.COMBINEDRATE) from VERTEXTRANSACTIONLOG VTL where VTL.BATCHID = ? and VTL.DOCUMENTNUMBER = ?"
				+ " and VTL.LINEITEMNUMBER = IL.LINENUMBER)";
		Timestamp now = new Timestamp(System.currentTimeMillis());
		long sysUserID = getSysUserID();
		executeUpdate("update INVOICELINEEXTRAINFO ILE set (TOTALTAX, TOTALTAXPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP) = (select coalesce(" + logTax + ", 0), coalesce("
				+ logRate + ", 0), ?, ? from INVOICELINE IL where IL.INVOICELINE_ID = ILE.INVOICELINE_ID)"
				+ " where ILE.INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)",
				batchID, invoiceNumber, batchID, invoiceNumber, sysUserID, now, invoiceHeaderID);
		// Next, each line of the invoice that still has no row gets one, computed the same way, so
		// the two statements together cover the invoice's lines.
		executeUpdate("insert into INVOICELINEEXTRAINFO (INVOICELINE_ID, TOTALTAX, TOTALTAXPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " select IL.INVOICELINE_ID, coalesce(" + logTax + ", 0), coalesce(" + logRate + ", 0), ?, ? from INVOICELINE IL"
				+ " where IL.INVOICEHEADER_ID = ? and not exists (select 1 from INVOICELINEEXTRAINFO ILE where ILE.INVOICELINE_ID = IL.INVOICELINE_ID)",
				batchID, invoiceNumber, batchID, invoiceNumber, sysUserID, now, invoiceHeaderID);
	}

	@Override
	public void deleteLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException
	{
		// Removes the rows of all lines of the invoice by way of their header; the invoice lines
		// themselves stay.
		executeUpdate("delete from INVOICELINEEXTRAINFO where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)",
				invoiceHeaderID);
	}

	/** The tax area of the line's last tax service answer: the log row of its invoice and line number. */
	@Override
	public String getLineTaxAreaID(long invoiceLineID) throws ServerArchipelException
	{
		// The log is matched on the invoice number as text and on the line number. When several
		// log rows match, max returns one tax area id; when none match, the query yields null,
		// which is returned as null.
		Object value = selectOne("select max(VTL.TAXAREAID) from VERTEXTRANSACTIONLOG VTL, INVOICELINE IL, INVOICEHEADER IH"
				+ " where IL.INVOICELINE_ID = ? and IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
				+ " and VTL.DOCUMENTNUMBER = cast(IH.INVOICENUMBER as varchar(255)) and VTL.LINEITEMNUMBER = IL.LINENUMBER", invoiceLineID);
		return value != null ? value.toString() : null;
	}

	@Override
	public double getSumTotalTax(long invoiceHeaderID) throws ServerArchipelException
	{
		Object value = selectOne("select sum(ILE.TOTALTAX) from INVOICELINEEXTRAINFO ILE, INVOICELINE IL"
				+ " where IL.INVOICELINE_ID = ILE.INVOICELINE_ID and IL.INVOICEHEADER_ID = ?", invoiceHeaderID);
		// A sum over no rows gives null, so an invoice without tax rows totals 0. The value is
		// read as a Number because the column type decides the class returned.
		return value != null ? ((Number) value).doubleValue() : 0;
	}

	@Override
	public double getTotalTax(long invoiceLineID) throws ServerArchipelException
	{
		Object value = selectOne("select TOTALTAX from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?", invoiceLineID);
		// A line without a row reads as tax 0.
		return value != null ? ((Number) value).doubleValue() : 0;
	}

	/** The tax comes in the transaction's sixth double; without a transaction the tax becomes zero. */
	@Override
	public int updateInvoiceLineExtraInfoTotalTax(long invoiceLineID, TransactionDTO transaction) throws ServerArchipelException
	{
		// Returns the number of rows updated, which is 0 when the line has no row. Only the tax
		// changes; the percentage stays as it was.
		double totalTax = transaction != null && transaction.getDouble6() != null ? transaction.getDouble6() : 0;
		return executeUpdate("update INVOICELINEEXTRAINFO set TOTALTAX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?",
				totalTax, getSysUserID(), new Timestamp(System.currentTimeMillis()), invoiceLineID);
	}

	/**
	 * Binds the arguments by position with setObject, so their Java types decide the SQL types. It
	 * returns the update count, or 0 if the handler returns after an exception.
	 */
	private int executeUpdate(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row; like executeUpdate,
	 * it gives null if the handler returns after an exception.
	 */
	private Object selectOne(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
