/*
 * Reads and writes STATEMENTLINE rows, each tying a statement header to an invoice header and an
 * AR transaction, with a line number, code, description and amount. It also serves the statement
 * run: the invoice numbers to print, the debtors in bounds and their open AR transactions. The
 * constructor fills the inherited SQL strings from one column list, and create, store and
 * readDataIntoObject rely on that list's order. create puts the new id first, store puts it last
 * for the where, and bindFields fills the nine columns between them. References read back are
 * stubs holding only their id, and the query methods close their result set and statement in
 * finally.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.StatementLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Debtor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The lines of statements: each names an open AR transaction of the debtor (and its invoice) on
 * the statement, with the open amount.
 */
@Repository
public class PDStatementLine extends PersistenceDelegate<StatementLine> implements IPDStatementLine
{
	/**
	 * This order is the order readDataIntoObject reads and the insert binds, with the id first;
	 * reordering it means changing both.
	 */
	private static final String COLUMNS = "STATEMENTLINE_ID, STATEMENTHEADER_ID, INVOICEHEADER_ID, ARTRANSACTION_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT,"
			+ " SYSTEMUSER_ID, TIMESTAMP";

	public PDStatementLine()
	{
		TABLENAME = "STATEMENTLINE";
		TABLENAME_ID = "STATEMENTLINE_ID";
		TABLE_FIELDS = COLUMNS;
		// There are ten placeholders: the id, then the nine fields that bindFields fills from
		// index 2.
		CREATE = "insert into STATEMENTLINE (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The nine fields take placeholders 1 to 9 and the id the tenth, which matches bindFields
		// starting at 1 and returning 10.
		STORE = "update STATEMENTLINE set STATEMENTHEADER_ID = ?, INVOICEHEADER_ID = ?, ARTRANSACTION_ID = ?, LINENUMBER = ?, CODE = ?, DESCRIPTION = ?, AMOUNT = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where STATEMENTLINE_ID = ?";
		LOAD = "select " + COLUMNS + " from STATEMENTLINE where STATEMENTLINE_ID = ?";
		REMOVE = "delete from STATEMENTLINE where STATEMENTLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STATEMENTLINE where STATEMENTLINE_ID = ? for update";
	}

	/** The columns of the line's properties in selections. */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Unknown property names give null.
		switch ( property )
		{
			case "statementHeader":
				return "STATEMENTHEADER_ID";
			case "invoiceHeader":
				return "INVOICEHEADER_ID";
			case "ARTransaction":
			case "arTransaction":
				return "ARTRANSACTION_ID";
			case "lineNumber":
				return "LINENUMBER";
			default:
				return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, StatementLine line, long sysUserID) throws Exception
	{
		// The id comes from the table's next id before the insert and is returned; it is not set
		// on the line here.
		long id = getTableNextID(Transaction.getConnection(), "STATEMENTLINE");
		stmt.setLong(1, id);
		bindFields(stmt, line, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StatementLine line, long sysUserID) throws Exception
	{
		int index = bindFields(stmt, line, sysUserID, 1);
		stmt.setLong(index, line.getID());
		// If no row was updated, the line no longer exists, and this is raised as an SQLException
		// with the no-data-found code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the nine fields starting at index and returns the index after the last one, so the
	 * caller can bind the id there. Every write stamps the user and a fresh current-time
	 * timestamp.
	 */
	private static int bindFields(PreparedStatement stmt, StatementLine line, long sysUserID, int index) throws SQLException
	{
		setID(stmt, index++, line.getStatementHeader());
		setID(stmt, index++, line.getInvoiceHeader());
		setID(stmt, index++, line.getARTransaction());
		stmt.setInt(index++, line.getLineNumber());
		stmt.setString(index++, line.getCode());
		stmt.setString(index++, line.getDescription());
		stmt.setDouble(index++, line.getAmount());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	private static void setID(PreparedStatement stmt, int index, PersistentObject po) throws SQLException
	{
		// A missing reference, or one with id 0 or below (not yet saved), is written as SQL NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(index, po.getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StatementLine line) throws Exception
	{
		stmt.setLong(1, line.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises no-data-found.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, line, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StatementLine line, int idx) throws SQLException
	{
		// Reads the columns in COLUMNS order from idx and returns the index after the last one, so
		// a caller reading a wider row can continue from there.
		line.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		// wasNull is checked after each getLong because getLong returns 0 for NULL; a NULL
		// reference becomes null rather than a stub with id 0.
		line.setStatementHeader(rs.wasNull() ? null : new InvoiceHeader(id));
		id = rs.getLong(idx++);
		line.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(id));
		id = rs.getLong(idx++);
		line.setARTransaction(rs.wasNull() ? null : new ARTransaction(id));
		line.setLineNumber(rs.getInt(idx++));
		line.setCode(rs.getString(idx++));
		line.setDescription(rs.getString(idx++));
		line.setAmount(rs.getDouble(idx++));
		line.setSystemUserID(rs.getLong(idx++));
		line.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The numbers of the invoices on the lines of the statements (given by their statement
	 * numbers), each statement's only up to its cut-off date when the list of cut-off dates (in
	 * the statements' order) is given.
	 */
	@Override
	public List<Long> getInvoiceIDsToPrintForStatement(ArrayList statements, ArrayList<Date> printStatementCutOffDateList) throws ServerArchipelException
	{
		List<Long> invoiceIDs = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			for ( int i = 0; i < statements.size(); i++)
			{
				Object statement = statements.get(i);
				// A statement may be given as a header, whose statement number is used, or as that
				// number; any other type fails with ClassCastException.
				long statementNumber = statement instanceof InvoiceHeader ? ((InvoiceHeader) statement).getInvoiceNumber() : ((Number) statement).longValue();
				// The cut-off date is taken from the same position as the statement. A missing
				// list, a shorter list or a null entry means no cut-off.
				Date cutOff = printStatementCutOffDateList != null && i < printStatementCutOffDateList.size() ? printStatementCutOffDateList.get(i) : null;
				// The statement is selected by its number and the statement document type, so
				// every statement header with that number contributes its lines. The query returns
				// invoice numbers, not header ids, and with a cut-off it keeps only invoices dated
				// on or before it.
				stmt = Transaction.getConnection().prepareStatement("select distinct IH.INVOICENUMBER from STATEMENTLINE SL"
						+ " join INVOICEHEADER IH on IH.INVOICEHEADER_ID = SL.INVOICEHEADER_ID join INVOICEHEADER SH on SH.INVOICEHEADER_ID = SL.STATEMENTHEADER_ID"
						+ " where SH.INVOICENUMBER = ? and SH.DOCUMENTTYPE = 2" + (cutOff != null ? " and IH.INVOICEDATE <= ?" : "") + " order by IH.INVOICENUMBER");
				stmt.setLong(1, statementNumber);
				if ( cutOff != null )
					stmt.setDate(2, cutOff);
				rs = stmt.executeQuery();
				// Numbers already found for an earlier statement are skipped, so each number
				// appears once, in order of first appearance. For example, statements with
				// invoices [5, 8] and [8, 11] give 5, 8, 11.
				while ( rs.next() )
					if ( !invoiceIDs.contains(rs.getLong(1)) )
						invoiceIDs.add(rs.getLong(1));
				// Each statement's resources are closed inside the loop and the variables cleared,
				// so finally only closes a pair left open by an exception.
				DbUtils.close(rs, stmt);
				rs = null;
				stmt = null;
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return invoiceIDs;
	}

	/**
	 * The bill-to customers that pay for others or themselves and fall in the bounds: customer
	 * number, invoice frequency (when positive), chain code (when given), default business unit
	 * (when positive); sorted by number (0) or name (1).
	 */
	@Override
	public List<Debtor> getDebtorsForStatement(long minCustomerNumber, long maxCustomerNumber, long invoiceFrequencyID, String minChainCode, String maxChainCode,
			long businessUnitID, int sortOn) throws ServerArchipelException
	{
		List<Debtor> debtors = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		// Only customers that appear as bill-to on at least one AR transaction, open or not, are
		// returned.
		StringBuilder sql = new StringBuilder("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, C.CURRENCY_ID from CUSTOMER C left join CHAIN CH on CH.CHAIN_ID = C.CHAIN_ID"
				+ " where C.CUSTOMERNUMBER between ? and ? and exists (select 1 from ARTRANSACTION AT where AT.BILLTOCUSTOMER_LINK_ID = C.CUSTOMER_ID)");
		params.add(minCustomerNumber);
		params.add(maxCustomerNumber);
		// The frequency and business unit filters apply only when positive, and the chain code
		// bounds only when non-empty. Because CHAIN is left-joined, the chain bounds drop
		// customers without a chain.
		if ( invoiceFrequencyID > 0 )
		{
			sql.append(" and C.INVOICEFREQUENCY_ID = ?");
			params.add(invoiceFrequencyID);
		}
		if ( minChainCode != null && !minChainCode.isEmpty() )
		{
			sql.append(" and CH.CODE >= ?");
			params.add(minChainCode);
		}
		if ( maxChainCode != null && !maxChainCode.isEmpty() )
		{
			sql.append(" and CH.CODE <= ?");
			params.add(maxChainCode);
		}
		if ( businessUnitID > 0 )
		{
			sql.append(" and C.DEFAULTBUSINESSUNIT_ID = ?");
			params.add(businessUnitID);
		}
		// A sortOn of 1 sorts by name, with number breaking ties; any other value sorts by number.
		sql.append(sortOn == 1 ? " order by C.NAME, C.CUSTOMERNUMBER" : " order by C.CUSTOMERNUMBER");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			for ( int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// Each debtor carries only its id, number, name and a currency stub; a NULL
				// currency gives null.
				Debtor debtor = new Debtor(rs.getLong(1));
				debtor.setNumber(rs.getLong(2));
				debtor.setName(rs.getString(3));
				long currencyID = rs.getLong(4);
				debtor.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
				debtors.add(debtor);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return debtors;
	}

	@Override
	public List<ARTransaction> getOpenARTransactionsForStatement(long debtorID, Date cutOffDate) throws ServerArchipelException
	{
		List<ARTransaction> transactions = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Selects the open transactions of the bill-to customer dated on or before the
			// cut-off, oldest first, with the id breaking ties within one date. A NULL applied
			// total reads as 0, so a transaction with nothing applied reports 0.
			stmt = Transaction.getConnection().prepareStatement("select AT.ARTRANSACTION_ID, AT.ARTRANSACTIONTYPE_ID, AT.ARTRANSACTIONDATE, AT.DEBITCREDIT, AT.AMOUNT,"
					+ " coalesce(AT.TOTALAPPLIEDAMOUNT, 0), AT.INVOICEHEADER_ID, AT.INVOICENUMBER, AT.REMARK from ARTRANSACTION AT"
					+ " where AT.BILLTOCUSTOMER_LINK_ID = ? and AT.ISOPEN_YN = 'Y' and AT.ARTRANSACTIONDATE <= ? order by AT.ARTRANSACTIONDATE, AT.ARTRANSACTION_ID");
			stmt.setLong(1, debtorID);
			stmt.setDate(2, cutOffDate);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ARTransaction at = new ARTransaction(rs.getLong(1));
				long typeID = rs.getLong(2);
				// The type and the invoice header become stubs, or null when their column is NULL.
				at.setARTransactionType(rs.wasNull() ? null : new ARTransactionType(typeID));
				at.setArtransactionDate(rs.getDate(3));
				at.setDebitCredit(rs.getString(4));
				at.setAmount(rs.getDouble(5));
				at.setTotalAppliedAmount(rs.getDouble(6));
				long headerID = rs.getLong(7);
				at.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(headerID));
				at.setInvoiceNumber(rs.getLong(8));
				at.setRemark(rs.getString(9));
				transactions.add(at);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return transactions;
	}
}
