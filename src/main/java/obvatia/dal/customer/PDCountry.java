/*
 * Maps Country objects to the COUNTRY table and answers lookups of a customer's country, a plant's
 * country and the tax-defining country. create and store bind columns by a running index and share
 * bindCurrency for the nullable currency. Every loader goes through read, which expects the column
 * order of SELECT, and the lookups run through find, which collects all matching rows. A country's
 * default currency is carried as a Currency built from its id alone. SQL errors in the lookups go
 * to ExceptionHandlerServer.handle, while loadInfo lets them propagate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the countries (table COUNTRY), with the country that defines tax.
 */
@Repository
public final class PDCountry extends PersistenceDelegate<Country> implements IPDCountry
{
	/**
	 * read takes the columns by position in this order. The trailing space lets callers append a
	 * join or where clause directly.
	 */
	private static final String SELECT = "select CO.COUNTRY_ID, CO.CODE, CO.DESCRIPTION, CO.CURRENCY_ID, CO.SYSTEMUSER_ID, CO.TIMESTAMP from COUNTRY CO ";

	public PDCountry()
	{
		// Unlike STORE, the id is the first parameter here, so create binds it first and the
		// timestamp last.
		CREATE = "insert into COUNTRY (COUNTRY_ID, CODE, DESCRIPTION, CURRENCY_ID, DEFINETAX, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = SELECT + "where CO.COUNTRY_ID = ?";
		STORE = "update COUNTRY set CODE = ?, DESCRIPTION = ?, CURRENCY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COUNTRY_ID = ?";
		REMOVE = "delete from COUNTRY where COUNTRY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COUNTRY where COUNTRY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Country country, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "COUNTRY");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setString(idx++, country.getCode());
		stmt.setString(idx++, country.getDescription());
		bindCurrency(stmt, idx++, country);
		// Every new country starts with DEFINETAX 'N'. STORE has no DEFINETAX column, so store
		// never changes it.
		stmt.setString(idx++, "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Country country, long sysUserID) throws Exception
	{
		int idx = 1;
		stmt.setString(idx++, country.getCode());
		stmt.setString(idx++, country.getDescription());
		bindCurrency(stmt, idx++, country);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx, country.getID());
		if (stmt.executeUpdate() == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private static void bindCurrency(PreparedStatement stmt, int idx, Country country) throws SQLException
	{
		if (country.getDefaultCurrency() != null)
		{
			stmt.setLong(idx, country.getDefaultCurrency().getID());
		}
		else
		{
			// A country without a default currency gets a NULL CURRENCY_ID, which read turns back
			// into a null currency.
			stmt.setNull(idx, Types.NUMERIC);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Country country) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, country.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, country);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private static Country read(ResultSet rs, Country country) throws SQLException
	{
		country.setID(rs.getLong(1));
		country.setCode(rs.getString(2));
		country.setDescription(rs.getString(3));
		long currencyID = rs.getLong(4);
		// wasNull tells a NULL column apart from a stored 0, since getLong answers 0 for both.
		country.setDefaultCurrency(rs.wasNull() ? null : new Currency(currencyID));
		country.setSystemUserID(rs.getLong(5));
		country.setTimestamp(rs.getTimestamp(6));
		return country;
	}

	private ArrayList<Country> find(String sql, Object key) throws ServerArchipelException
	{
		ArrayList<Country> countries = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// A null key means the SQL has no parameter, as in getTaxableCountry without
			// arguments.
			if (key != null)
			{
				stmt.setObject(1, key);
			}
			rs = stmt.executeQuery();
			while (rs.next())
			{
				countries.add(read(rs, new Country()));
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return countries;
	}

	/**
	 * The country of the customer, null when the customer has none.
	 */
	@Override
	public Country getCountryOfCustomer(long customerID) throws ServerArchipelException
	{
		// A customer without a country, or an unknown customer, yields no joined row and so null.
		ArrayList<Country> countries = find(SELECT + "join CUSTOMER C on C.COUNTRY_ID = CO.COUNTRY_ID where C.CUSTOMER_ID = ?", customerID);
		return countries.isEmpty() ? null : countries.get(0);
	}

	/**
	 * The country that defines tax, when exactly one country does; otherwise null, and tax is then
	 * taken per country.
	 */
	@Override
	public Country getTaxableCountry() throws ServerArchipelException
	{
		ArrayList<Country> countries = find(SELECT + "where CO.DEFINETAX = 'Y'", null);
		// With two or more countries marked 'Y', as with none, the answer is null.
		return countries.size() == 1 ? countries.get(0) : null;
	}

	/**
	 * The country when it defines tax, null when it does not (or does not exist).
	 */
	@Override
	public Country getTaxableCountry(long countryID, boolean writeToLog) throws ServerArchipelException
	{
		ArrayList<Country> countries = find(SELECT + "where CO.DEFINETAX = 'Y' and CO.COUNTRY_ID = ?", countryID);
		return countries.isEmpty() ? null : countries.get(0);
	}

	/**
	 * The country of the plant, -1 when the plant has none.
	 */
	@Override
	public long getCountryIdForPlant(long plantID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select COUNTRY_ID from PLANT where PLANT_ID = ?");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long countryID = rs.getLong(1);
				// A plant with no row and a plant with a NULL COUNTRY_ID both give -1.
				return rs.wasNull() ? -1 : countryID;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return -1;
	}
}
