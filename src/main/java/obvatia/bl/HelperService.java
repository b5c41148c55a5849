package obvatia.bl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reads and writes single columns of a table row found by other columns, in the thread's
 * transaction. A lookup that finds no row throws ExhaustedResultSetException.
 */
@Service
public class HelperService
{
	/** The resultColumn of the row whose keyColumn is keyValue. */
	public static long getIDByCode(String table, String keyColumn, String resultColumn, Object keyValue) throws ServerArchipelException
	{
		return toLong(select(table, resultColumn, new String[] {keyColumn}, new Object[] {keyValue}, 1));
	}

	/** The resultColumn of the row whose keyColumn1 is value1 and keyColumn2 is value2. */
	public static long getIDByCode(String table, String resultColumn, String keyColumn1, Object value1, String keyColumn2, Object value2)
			throws ServerArchipelException
	{
		return toLong(select(table, resultColumn, new String[] {keyColumn1, keyColumn2}, new Object[] {value1, value2}, 2));
	}

	/** The resultColumn of the row whose keyColumn1, keyColumn2 and keyColumn3 have the values. */
	public static long getIDByCode(String table, String resultColumn, String keyColumn1, Object value1, String keyColumn2, Object value2, String keyColumn3,
			Object value3) throws ServerArchipelException
	{
		return toLong(select(table, resultColumn, new String[] {keyColumn1, keyColumn2, keyColumn3}, new Object[] {value1, value2, value3}, 3));
	}

	/** The resultColumn of the row whose first count columns of fieldNames have the values. */
	public static long getIDByCode(String table, String resultColumn, int count, String[] fieldNames, Object[] values) throws ServerArchipelException
	{
		// Only the first count names and values make the WHERE clause; the arrays may be longer.
		// With count 0 there is no WHERE, and the first row of the whole table is returned.
		return toLong(select(table, resultColumn, fieldNames, values, count));
	}

	/** The value of resultColumn of the row whose first count columns of fieldNames have the values. */
	public static Object getObjectByCode(String table, String resultColumn, int count, String[] fieldNames, Object[] values) throws ServerArchipelException
	{
		return select(table, resultColumn, fieldNames, values, count);
	}

	/** As getObjectByCode, the value converted to the type (Long, Integer, Double, String, Timestamp, Date). */
	public static <T> T getObjectByCode(String table, String resultColumn, int count, String[] fieldNames, Object[] values, Class<T> type)
			throws ServerArchipelException
	{
		return convert(select(table, resultColumn, fieldNames, values, count), type);
	}

	/** The resultColumn of the row whose keyColumn is keyValue (the first one of several). */
	public long getIdByCode(String table, String resultColumn, String keyColumn, Object keyValue) throws ServerArchipelException
	{
		return toLong(select(table, resultColumn, new String[] {keyColumn}, new Object[] {keyValue}, 1));
	}

	/** The resultColumn of the first row whose keyColumn is keyValue. */
	public long getFirstID(String table, String resultColumn, String keyColumn, Object keyValue) throws ServerArchipelException
	{
		// Without ORDER BY, which of several matching rows comes first depends on the database.
		return toLong(select(table, resultColumn, new String[] {keyColumn}, new Object[] {keyValue}, 1));
	}

	/** Sets the columns to the values in the row whose keyColumn is id; returns the rows updated. */
	public int updateColumns(String table, String keyColumn, long id, Map<?, ?> values) throws ServerArchipelException
	{
		// An empty map sends no statement and returns 0, as when no row matched.
		if ( values.isEmpty() )
			return 0;
		// One fixed key order serves both the SET clause and the binding loop, so the placeholders
		// line up with the values.
		List<Object> columns = new ArrayList<>(values.keySet());
		// Table and column names go into the statement text; only the values and the id are bound
		// as parameters.
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for ( int i = 0; i < columns.size(); i++)
			sql.append(i > 0 ? ", " : "").append(columns.get(i)).append(" = ?");
		sql.append(" WHERE ").append(keyColumn).append(" = ?");
		PreparedStatement stmt = null;
		try
		{
			// The connection belongs to the thread's transaction: this closes only the statement,
			// and the commit is left to the transaction.
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			int index = 1;
			for ( Object column : columns)
				stmt.setObject(index++, toParameter(values.get(column)));
			// The id fills the WHERE placeholder after the SET ones: with two columns it is
			// parameter 3.
			stmt.setLong(index, id);
			return stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			// When handle returns instead of throwing, the result is 0, the same as for no
			// matching row.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	private static Object select(String table, String resultColumn, String[] fieldNames, Object[] values, int count) throws ServerArchipelException
	{
		StringBuilder sql = new StringBuilder("SELECT ").append(resultColumn).append(" FROM ").append(table);
		for ( int i = 0; i < count; i++)
			sql.append(i == 0 ? " WHERE " : " AND ").append(fieldNames[i]).append(values[i] == null ? " IS NULL" : " = ?");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(sql.toString());
			int index = 1;
			// index advances only for non-null values to follow the placeholders: values (5, null,
			// 7) bind 5 to parameter 1 and 7 to parameter 2.
			for ( int i = 0; i < count; i++)
				if ( values[i] != null )
					stmt.setObject(index++, toParameter(values[i]));
			rs = stmt.executeQuery();
			// Only the first row is read; further matches are ignored.
			if ( !rs.next() )
				throw new ExhaustedResultSetException("No " + table + " row found for " + resultColumn);
			// getObject gives the driver's own type; toLong or convert bring it to the type the
			// caller wants.
			return rs.getObject(1);
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when handle returns. toLong then gives 0 and convert gives null.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** Booleans are stored as Y/N, as the persistence delegates bind them */
	private static Object toParameter(Object value)
	{
		if ( value instanceof Boolean )
			return ((Boolean) value) ? "Y" : "N";
		// A plain java.util.Date is bound as a Timestamp so it keeps its time of day.
		// java.sql.Date and Timestamp pass unchanged.
		if ( value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date) )
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		return value;
	}

	/** a column value as the type; no value stays null */
	private static <T> T convert(Object value, Class<T> type)
	{
		// A Timestamp asked for as java.util.Date is not returned as is; it falls through to the
		// last branch and is copied into a plain Date.
		if ( value == null || type.isInstance(value) && !(type == java.util.Date.class && value instanceof java.sql.Timestamp) )
			return type.cast(value);
		Object converted;
		// The Integer branch narrows with (int), which keeps the low 32 bits: 2147483648 becomes
		// -2147483648.
		if ( type == Long.class )
			converted = toLong(value);
		else if ( type == Integer.class )
			converted = (int) toLong(value);
		else if ( type == Double.class )
			converted = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
		else if ( type == String.class )
			converted = value.toString();
		else if ( type == java.sql.Timestamp.class && value instanceof java.util.Date )
			converted = new java.sql.Timestamp(((java.util.Date) value).getTime());
		else if ( type == java.sql.Date.class && value instanceof java.util.Date )
			converted = new java.sql.Date(((java.util.Date) value).getTime());
		else if ( type == java.util.Date.class && value instanceof java.util.Date )
			converted = new java.util.Date(((java.util.Date) value).getTime());
		else
			throw new ClassCastException(value.getClass().getName() + " is no " + type.getName());
		return type.cast(converted);
	}

	/** a column value as a number; no value (null) is 0 */
	private static long toLong(Object value)
	{
		// A NULL column reads as 0, the same as a stored 0.
		if ( value == null )
			return 0;
		if ( value instanceof Number )
			return ((Number) value).longValue();
		if ( value instanceof Boolean )
			return ((Boolean) value) ? 1 : 0;
		// Any other value must be decimal text, with surrounding spaces trimmed; anything else
		// throws NumberFormatException.
		return Long.parseLong(value.toString().trim());
	}
}
