/*
 * Persists the extra currencies of an invoice. create and store share bindValues, which writes
 * currency, type, rate, user and timestamp from a given parameter index and answers the next one.
 * readDataIntoObject reads the seven COLUMNS in order and serves both loadInfo and the list query.
 * loadAll selects the rows of one invoice through a criterion on the invoiceHeader property.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceHeaderCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The currencies an invoice is shown in besides its own: currency type and exchange rate per invoice. */
@Repository
public final class PDInvoiceHeaderCurrency extends PersistenceDelegate<InvoiceHeaderCurrency> implements IPDInvoiceHeaderCurrency
{
	/**
	 * The order here is the order CREATE binds and readDataIntoObject reads, so a change to it
	 * must be made in both.
	 */
	private static final String COLUMNS = "INVOICEHEADERCURRENCY_ID, INVOICEHEADER_ID, CURRENCY_ID, INVOICECURRENCYTYPE, EXCHANGERATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDInvoiceHeaderCurrency()
	{
		TABLENAME = "INVOICEHEADERCURRENCY";
		TABLENAME_ID = "INVOICEHEADERCURRENCY_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into INVOICEHEADERCURRENCY (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update INVOICEHEADERCURRENCY set CURRENCY_ID = ?, INVOICECURRENCYTYPE = ?, EXCHANGERATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where INVOICEHEADERCURRENCY_ID = ?";
		LOAD = "select " + COLUMNS + " from INVOICEHEADERCURRENCY where INVOICEHEADERCURRENCY_ID = ?";
		REMOVE = "delete from INVOICEHEADERCURRENCY where INVOICEHEADERCURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADERCURRENCY where INVOICEHEADERCURRENCY_ID = ? for update";
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only these two properties have columns; any other property answers null. loadAll's
		// condition names invoiceHeader, whose column this answers.
		return "invoiceHeader".equals(property) ? "INVOICEHEADER_ID" : "currency".equals(property) ? "CURRENCY_ID" : null;
	}

	/** The invoice header is not part of the object: a new row takes no header (createForHeader links one). */
	@Override
	public long create(PreparedStatement stmt, InvoiceHeaderCurrency currency, long sysUserID) throws Exception
	{
		// The new id is taken first, because it is parameter 1 of the insert and the value
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "INVOICEHEADERCURRENCY");
		stmt.setLong(1, id);
		// The header column is left null, since the object holds no invoice header.
		stmt.setNull(2, Types.NUMERIC);
		// Starting at 3, the values fill parameters 3 to 7 after the id and the header.
		bindValues(stmt, currency, sysUserID, 3);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeaderCurrency currency, long sysUserID) throws Exception
	{
		// Starting at 1, the values take parameters 1 to 5 and the index returned is 6, the where
		// clause's id.
		int index = bindValues(stmt, currency, sysUserID, 1);
		stmt.setLong(index, currency.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bindValues(PreparedStatement stmt, InvoiceHeaderCurrency currency, long sysUserID, int index) throws SQLException
	{
		// A missing currency is stored as NULL rather than as id 0.
		if ( currency.getCurrency() != null )
			stmt.setLong(index++, currency.getCurrency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, currency.getInvoiceCurrencyType());
		stmt.setDouble(index++, currency.getExchangeRate());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the time of this write.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeaderCurrency currency) throws Exception
	{
		stmt.setLong(1, currency.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, currency, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderCurrency currency, int idx) throws SQLException
	{
		currency.setID(rs.getLong(idx++));
		// Skips INVOICEHEADER_ID, which the object does not hold.
		idx++;
		long currencyID = rs.getLong(idx++);
		// getLong answers 0 for NULL, so wasNull tells a missing currency from id 0. A found
		// currency is a new object with only its id set.
		currency.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		currency.setInvoiceCurrencyType(rs.getInt(idx++));
		currency.setExchangeRate(rs.getDouble(idx++));
		currency.setSystemUserID(rs.getLong(idx++));
		currency.setTimestamp(rs.getTimestamp(idx++));
		// Answers the index after the last column read (8 when reading starts at 1), where a
		// caller's next columns begin.
		return idx;
	}

	/** The currencies the criteria select, by currency type. */
	@Override
	public ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException
	{
		String where = getSQLWhere(sc);
		ArrayList<InvoiceHeaderCurrency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Without criteria every row is selected; rows come ordered by currency type.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from INVOICEHEADERCURRENCY" + (where != null ? " where " + where : "")
					+ " order by INVOICECURRENCYTYPE");
			// Variables are bound only when the criteria gave a where clause, matching the
			// statement built above.
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceHeaderCurrency currency = new InvoiceHeaderCurrency();
				readDataIntoObject(rs, currency, 1);
				result.add(currency);
			}
		}
		catch ( Exception e)
		{
			// Any exception, not only an SQL one, goes to the handler.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Result set and statement are closed whether or not the query failed.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The invoice's currencies. */
	@Override
	public ArrayList<InvoiceHeaderCurrency> loadAll(long invoiceHeaderID) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		// The condition compares the invoiceHeader property with the id passed as a Long.
		sc.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderID), 9);
		return getInvoiceHeaderCurrencies(sc);
	}
}
