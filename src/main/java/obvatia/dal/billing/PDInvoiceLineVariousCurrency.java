/*
 * Persists InvoiceLineVariousCurrency rows, one per invoice line and currency type, for the
 * PersistenceDelegate base; a row has no id of its own, so the line id with the currency type
 * forms the key in LOAD and STORE. create and store bind the currency and then the shared block of
 * amounts, user and time through bindAmounts, and read maps the ten COLUMNS back by position for
 * loadInfo and loadAll. The currency type is stored as text and parsed back to an int on reading.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The various (percentage, tax, minimum) amounts of an invoice line in the invoice's other currencies (keyed by line and currency type). */
@Repository
public final class PDInvoiceLineVariousCurrency extends PersistenceDelegate<InvoiceLineVariousCurrency> implements IPDInvoiceLineVariousCurrency
{
	/**
	 * Ten columns at the positions read takes them from.
	 */
	private static final String COLUMNS = "INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, OVERAMOUNT, MINIMUMAMOUNT, MAXIMUMAMOUNT, VATAMOUNT, SYSTEMUSER_ID,"
			+ " TIMESTAMP";

	public PDInvoiceLineVariousCurrency()
	{
		TABLENAME = "INVOICELINEVARIOUSCURRENCY";
		TABLENAME_ID = "INVOICELINE_ID";
		CREATE = "insert into INVOICELINEVARIOUSCURRENCY (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update INVOICELINEVARIOUSCURRENCY set CURRENCY_ID = ?, PRICE = ?, OVERAMOUNT = ?, MINIMUMAMOUNT = ?, MAXIMUMAMOUNT = ?, VATAMOUNT = ?, SYSTEMUSER_ID = ?,"
				+ " TIMESTAMP = ? where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		LOAD = "select " + COLUMNS + " from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		// Only the line id is bound, so a removal deletes the line's rows of every currency type.
		REMOVE = "delete from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ?";
	}

	/** The row takes the id of its invoice line. */
	@Override
	public long create(PreparedStatement stmt, InvoiceLineVariousCurrency currency, long sysUserID) throws Exception
	{
		// The row id is the invoice line's id, which must be set before the call; 0 is returned
		// since no new id is made.
		stmt.setLong(1, currency.getID());
		setCurrency(stmt, 2, currency);
		// The currency type is written as its decimal text, so 2 is stored as "2".
		stmt.setString(3, String.valueOf(currency.getInvoiceCurrencyType()));
		// Amounts, user and time fill parameters 4 to 10.
		bindAmounts(stmt, currency, sysUserID, 4);
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineVariousCurrency currency, long sysUserID) throws Exception
	{
		setCurrency(stmt, 1, currency);
		// Currency at 1, amounts from 2 to 8; bindAmounts returns 9, where the line id goes, and
		// the type follows at 10.
		int index = bindAmounts(stmt, currency, sysUserID, 2);
		stmt.setLong(index++, currency.getID());
		stmt.setString(index, String.valueOf(currency.getInvoiceCurrencyType()));
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds five amounts, the user and the current time from index on and returns index plus
	 * seven, the next free index.
	 */
	private static int bindAmounts(PreparedStatement stmt, InvoiceLineVariousCurrency currency, long sysUserID, int index) throws SQLException
	{
		stmt.setDouble(index++, currency.getPrice());
		stmt.setDouble(index++, currency.getOverAmount());
		stmt.setDouble(index++, currency.getMinimumAmount());
		stmt.setDouble(index++, currency.getMaximumAmount());
		stmt.setDouble(index++, currency.getVatAmount());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	private static void setCurrency(PreparedStatement stmt, int index, InvoiceLineVariousCurrency currency) throws SQLException
	{
		// A missing currency is written as SQL NULL.
		if ( currency.getCurrency() != null )
			stmt.setLong(index, currency.getCurrency().getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineVariousCurrency currency) throws Exception
	{
		stmt.setLong(1, currency.getID());
		// LOAD needs both key parts: the line id and the currency type as text.
		stmt.setString(2, String.valueOf(currency.getInvoiceCurrencyType()));
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, currency);
		}
	}

	private static void read(ResultSet rs, InvoiceLineVariousCurrency currency) throws SQLException
	{
		currency.setID(rs.getLong(1));
		long currencyID = rs.getLong(2);
		currency.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		String type = rs.getString(3);
		// The stored type is trimmed before parsing, so padded text such as "2 " reads as 2; NULL
		// reads as 0, and non-numeric text throws NumberFormatException.
		currency.setInvoiceCurrencyType(type != null ? Integer.parseInt(type.trim()) : 0);
		currency.setPrice(rs.getDouble(4));
		currency.setOverAmount(rs.getDouble(5));
		currency.setMinimumAmount(rs.getDouble(6));
		currency.setMaximumAmount(rs.getDouble(7));
		currency.setVatAmount(rs.getDouble(8));
		currency.setSystemUserID(rs.getLong(9));
		currency.setTimestamp(rs.getTimestamp(10));
	}

	/** The line's various amounts in each of its currencies, by currency type. */
	@Override
	public List<InvoiceLineVariousCurrency> loadAll(long invoiceLineID) throws ServerArchipelException
	{
		List<InvoiceLineVariousCurrency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ? order by INVOICECURRENCYTYPE");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceLineVariousCurrency currency = new InvoiceLineVariousCurrency();
				read(rs, currency);
				result.add(currency);
			}
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closed whether the read succeeds or fails; failures go to
			// ExceptionHandlerServer.handle.
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
