/*
 * Persists an invoice line's price and amounts per currency type, with each row addressed by the
 * line id together with the type. create, store and loadInfo bind the type as its decimal text and
 * read parses it back, so writes and reads must keep that conversion in step. setCurrency and read
 * both treat a missing currency as SQL NULL. getCollectionWithInvoiceHeaderCurrency filters the
 * line's rows against the currency types of the line's invoice header.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The price and amount of an invoice line in the invoice's other currencies (INVOICELINECURRENCY, keyed by line and currency type). */
@Repository
public final class PDInvoiceLineCurrency extends PersistenceDelegate<InvoiceLineCurrency> implements IPDInvoiceLineCurrency
{
	public PDInvoiceLineCurrency()
	{
		TABLENAME = "INVOICELINECURRENCY";
		// The id column alone names the line, not one row: REMOVE deletes the rows of every
		// currency type of that line.
		TABLENAME_ID = "INVOICELINE_ID";
		CREATE = "insert into INVOICELINECURRENCY (INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update INVOICELINECURRENCY set CURRENCY_ID = ?, PRICE = ?, AMOUNT = ?, REPAIRPRICEPERMINUTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		LOAD = "select INVOICELINE_ID, CURRENCY_ID, INVOICECURRENCYTYPE, PRICE, AMOUNT, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP from INVOICELINECURRENCY"
				+ " where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		REMOVE = "delete from INVOICELINECURRENCY where INVOICELINE_ID = ?";
	}

	/** The row takes the id of its invoice line. */
	@Override
	public long create(PreparedStatement stmt, InvoiceLineCurrency currency, long sysUserID) throws Exception
	{
		stmt.setLong(1, currency.getID());
		setCurrency(stmt, 2, currency);
		// The integer type is stored as text; for example, type 2 is written as "2".
		stmt.setString(3, String.valueOf(currency.getInvoiceCurrencyType()));
		stmt.setDouble(4, currency.getPrice());
		stmt.setDouble(5, currency.getAmount());
		stmt.setDouble(6, currency.getRepairPricePerMinute());
		stmt.setLong(7, sysUserID);
		stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return 0;
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineCurrency currency, long sysUserID) throws Exception
	{
		setCurrency(stmt, 1, currency);
		stmt.setDouble(2, currency.getPrice());
		stmt.setDouble(3, currency.getAmount());
		stmt.setDouble(4, currency.getRepairPricePerMinute());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		// The two where placeholders come last, with the line id at 7 and the type text at 8, so
		// the update can change the currency id itself.
		stmt.setLong(7, currency.getID());
		stmt.setString(8, String.valueOf(currency.getInvoiceCurrencyType()));
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setCurrency(PreparedStatement stmt, int index, InvoiceLineCurrency currency) throws SQLException
	{
		if ( currency.getCurrency() != null )
			stmt.setLong(index, currency.getCurrency().getID());
		else
			stmt.setNull(index, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineCurrency currency) throws Exception
	{
		stmt.setLong(1, currency.getID());
		stmt.setString(2, String.valueOf(currency.getInvoiceCurrencyType()));
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, currency);
		}
	}

	private static void read(ResultSet rs, InvoiceLineCurrency currency) throws SQLException
	{
		currency.setID(rs.getLong(1));
		long currencyID = rs.getLong(2);
		currency.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		String type = rs.getString(3);
		// Trimming removes surrounding blanks before parsing, and a null type reads as 0. Text
		// that is not an integer makes parseInt throw NumberFormatException.
		currency.setInvoiceCurrencyType(type != null ? Integer.parseInt(type.trim()) : 0);
		currency.setPrice(rs.getDouble(4));
		currency.setAmount(rs.getDouble(5));
		currency.setRepairPricePerMinute(rs.getDouble(6));
		currency.setSystemUserID(rs.getLong(7));
		currency.setTimestamp(rs.getTimestamp(8));
	}

	/** The line's amounts in the currencies of its invoice (those of the invoice's currency types), by currency type. */
	@Override
	public ArrayList<InvoiceLineCurrency> getCollectionWithInvoiceHeaderCurrency(long invoiceLineID) throws ServerArchipelException
	{
		ArrayList<InvoiceLineCurrency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A row of the line is kept when the header has no currency rows at all, or when the
			// header has a row of the same type; the header's type is cast to text to compare with
			// the line's stored text. For example, with header types 1 and 2 and line rows of
			// types 1, 2 and 3, rows 1 and 2 come back; with no header rows, all three do.
			stmt = Transaction.getConnection().prepareStatement("select ILC.INVOICELINE_ID, ILC.CURRENCY_ID, ILC.INVOICECURRENCYTYPE, ILC.PRICE, ILC.AMOUNT,"
					+ " ILC.REPAIRPRICEPERMINUTE, ILC.SYSTEMUSER_ID, ILC.TIMESTAMP from INVOICELINECURRENCY ILC join INVOICELINE IL on IL.INVOICELINE_ID = ILC.INVOICELINE_ID"
					+ " where ILC.INVOICELINE_ID = ? and (not exists (select 1 from INVOICEHEADERCURRENCY IHC where IHC.INVOICEHEADER_ID = IL.INVOICEHEADER_ID)"
					+ " or exists (select 1 from INVOICEHEADERCURRENCY IHC where IHC.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
					+ " and cast(IHC.INVOICECURRENCYTYPE as varchar(255)) = ILC.INVOICECURRENCYTYPE)) order by ILC.INVOICECURRENCYTYPE");
			stmt.setLong(1, invoiceLineID);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				InvoiceLineCurrency currency = new InvoiceLineCurrency();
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
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
