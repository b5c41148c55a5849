/*
 * Maps Language objects to rows of LANGUAGES and finds a language by its code or by a customer.
 * The constructor fills the insert, load, update, delete and lock statements, which create, store
 * and loadInfo then bind and run. create, store and read all use the same column order. Lookups go
 * through findOne, which prepares its own statement, maps the first row with read and returns null
 * when no row matches.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the languages (table LANGUAGES) that descriptions, customers and documents use.
 */
@Repository
public final class PDLanguage extends PersistenceDelegate<Language> implements IPDLanguage
{
	/**
	 * Ends in a space and names the table L, so a where or join clause can follow directly, as in
	 * LOAD and the lookups.
	 */
	private static final String SELECT = "select L.LANGUAGE_ID, L.CODE, L.DESCRIPTION, L.TRANSLATEDESCRIPTION, L.LEGACYLANGUAGECODE, L.SYSTEMUSER_ID, L.TIMESTAMP from LANGUAGES L ";

	public PDLanguage()
	{
		CREATE = "insert into LANGUAGES (LANGUAGE_ID, CODE, DESCRIPTION, TRANSLATEDESCRIPTION, LEGACYLANGUAGECODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = SELECT + "where L.LANGUAGE_ID = ?";
		STORE = "update LANGUAGES set CODE = ?, DESCRIPTION = ?, TRANSLATEDESCRIPTION = ?, LEGACYLANGUAGECODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LANGUAGE_ID = ?";
		REMOVE = "delete from LANGUAGES where LANGUAGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LANGUAGES where LANGUAGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Language language, long sysUserID) throws Exception
	{
		// The new id is bound first and returned, but the Language object is not given it here.
		long id = getTableNextID(Transaction.getConnection(), "LANGUAGES");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setString(idx++, language.getCode());
		stmt.setString(idx++, language.getDescription());
		// The flag is stored as Y or N, and read turns only Y back into true.
		stmt.setString(idx++, language.isTranslateDescription() ? "Y" : "N");
		stmt.setString(idx++, language.getLegacyLanguageCode());
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the server clock at the time of writing, not the value held on
		// the object.
		stmt.setTimestamp(idx, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Language language, long sysUserID) throws Exception
	{
		int idx = 1;
		stmt.setString(idx++, language.getCode());
		stmt.setString(idx++, language.getDescription());
		stmt.setString(idx++, language.isTranslateDescription() ? "Y" : "N");
		stmt.setString(idx++, language.getLegacyLanguageCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx, language.getID());
		// No updated row means the id no longer exists. This is reported as an SQLException whose
		// vendor code is NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Language language) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, language.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			read(rs, language);
		}
		finally
		{
			// Only the result set is closed here, because the statement is passed in and stays
			// with the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads by position, so SELECT must keep this column order: id, code, description, flag,
	 * legacy code, user, timestamp.
	 */
	private static void read(ResultSet rs, Language language) throws SQLException
	{
		language.setID(rs.getLong(1));
		language.setCode(rs.getString(2));
		language.setDescription(rs.getString(3));
		language.setTranslateDescription("Y".equals(rs.getString(4)));
		language.setLegacyLanguageCode(rs.getString(5));
		language.setSystemUserID(rs.getLong(6));
		language.setTimestamp(rs.getTimestamp(7));
	}

	/**
	 * The language with the code, null when there is none.
	 */
	@Override
	public Language getLanguageForCode(String code) throws ServerArchipelException
	{
		return findOne(SELECT + "where L.CODE = ?", code);
	}

	/**
	 * The language of the customer, null when the customer has none.
	 */
	@Override
	public Language getLanguageForCustomer(long customerID) throws ServerArchipelException
	{
		return findOne(SELECT + "join CUSTOMER C on C.LANGUAGE_ID = L.LANGUAGE_ID where C.CUSTOMER_ID = ?", customerID);
	}

	/**
	 * The language of the customer, read for its code; null when the customer has none.
	 */
	@Override
	public Language getLanguageCode(long customerID) throws ServerArchipelException
	{
		// Returns the same full Language as getLanguageForCustomer, and the caller takes the code
		// from it.
		return getLanguageForCustomer(customerID);
	}

	private Language findOne(String sql, Object key) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// setObject lets the same helper take a String code or a boxed long customer id.
			stmt.setObject(1, key);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				Language language = new Language();
				read(rs, language);
				return language;
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Both are closed on every path, including the early return of a found language,
			// because this method prepared the statement.
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
