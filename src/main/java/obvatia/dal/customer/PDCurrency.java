/*
 * Maps Currency objects to the CURRENCY table and looks up the currency of a customer or of a
 * business unit's plant country. create and store share bind, which writes the columns in the
 * order of CREATE and STORE with the id last. loadInfo and find share read, which takes the
 * columns by position in the order of SELECT. find appends a join-and-where clause with a single
 * id parameter to SELECT and returns only the first row.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the currencies (table CURRENCY): code, description, decimals of prices and of
 * invoice amounts, exchange rate and rounding method.
 */
@Repository
public class PDCurrency extends PersistenceDelegate<Currency> implements IPDCurrency
{
	private static final String SELECT = "select CU.CURRENCY_ID, CU.CODE, CU.DESCRIPTION, CU.DECIMALS, CU.INVOICEAMOUNTDECIMALS, CU.EXCHANGERATE, "
			+ "CU.ROUNDINGMETHOD, CU.SYSTEMUSER_ID, CU.TIMESTAMP from CURRENCY CU ";

	public PDCurrency()
	{
		// Nine parameters: the eight data and audit columns, then CURRENCY_ID, matching the order
		// bind writes and STORE's where clause.
		CREATE = "insert into CURRENCY (CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE, ROUNDINGMETHOD, SYSTEMUSER_ID, TIMESTAMP, CURRENCY_ID) values ("
				+ getParams(9) + ")";
		LOAD = SELECT + "where CU.CURRENCY_ID = ?";
		STORE = "update CURRENCY set CODE = ?, DESCRIPTION = ?, DECIMALS = ?, INVOICEAMOUNTDECIMALS = ?, EXCHANGERATE = ?, ROUNDINGMETHOD = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CURRENCY_ID = ?";
		REMOVE = "delete from CURRENCY where CURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CURRENCY where CURRENCY_ID = ? for update";
		TABLENAME = "CURRENCY";
		TABLENAME_ID = "CURRENCY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, Currency currency, long sysUserID) throws Exception
	{
		// The id is set before bind, which writes it as the ninth parameter.
		currency.setID(getTableNextID(Transaction.getConnection(), "CURRENCY"));
		bind(stmt, currency, sysUserID);
		stmt.executeUpdate();
		return currency.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Currency currency, long sysUserID) throws Exception
	{
		bind(stmt, currency, sysUserID);
		// No updated row means the currency does not exist. It is raised as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, Currency currency, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, currency.getCode());
		stmt.setString(i++, currency.getDescription());
		stmt.setInt(i++, currency.getDecimals());
		stmt.setInt(i++, currency.getInvoiceAmountDecimals());
		stmt.setDouble(i++, currency.getExchangeRate());
		stmt.setInt(i++, currency.getRoundingMethod());
		stmt.setLong(i++, sysUserID);
		// Each create or store stamps the current time, not the object's timestamp.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, currency.getID());
	}

	private static Currency read(ResultSet rs, Currency currency) throws SQLException
	{
		int i = 1;
		currency.setID(rs.getLong(i++));
		currency.setCode(rs.getString(i++));
		currency.setDescription(rs.getString(i++));
		currency.setDecimals(rs.getInt(i++));
		currency.setInvoiceAmountDecimals(rs.getInt(i++));
		currency.setExchangeRate(rs.getDouble(i++));
		currency.setRoundingMethod(rs.getInt(i++));
		currency.setSystemUserID(rs.getLong(i++));
		currency.setTimestamp(rs.getTimestamp(i));
		return currency;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Currency currency) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, currency.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, currency);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The first currency the query finds for the id, or null. */
	private Currency find(String where, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// Only the first row is read, so when a join matches several rows the rest are
			// ignored.
			return rs.next() ? read(rs, new Currency()) : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// If handle returns rather than throwing, the lookup answers null, as for no match.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The currency the customer is billed in; null when the customer has none. */
	@Override
	public Currency getCurrencyInfoBasedOnCustomerID(long customerID) throws ServerArchipelException
	{
		return find("join CUSTOMER C on C.CURRENCY_ID = CU.CURRENCY_ID where C.CUSTOMER_ID = ?", customerID);
	}

	/** The currency of the country of the business unit's plant; null when it has none. */
	@Override
	public Currency getPlantCurrencyByBU(long businessUnitID) throws ServerArchipelException
	{
		// The path runs from the business unit to its plant, from the plant to its country and
		// from the country to its currency. A missing link anywhere gives null.
		return find("join COUNTRY CO on CO.CURRENCY_ID = CU.CURRENCY_ID join PLANT P on P.COUNTRY_ID = CO.COUNTRY_ID "
				+ "join BUSINESSUNIT BU on BU.PLANT_ID = P.PLANT_ID where BU.BUSINESSUNIT_ID = ?", businessUnitID);
	}
}
