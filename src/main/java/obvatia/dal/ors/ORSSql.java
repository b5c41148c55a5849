package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Small parameterised SQL helpers for the OR and scan persistence delegates. */
public final class ORSSql
{
	/** Reads one row of a result set. */
	public interface RowReader<R>
	{
		R read(ResultSet rs) throws SQLException;
	}

	private ORSSql()
	{
	}

	/** Binds the values from the first parameter on; null is bound as SQL NULL. */
	public static void bind(PreparedStatement stmt, Object... params) throws SQLException
	{
		// JDBC parameters are numbered from 1, so value i goes to parameter i + 1.
		for ( int i = 0; i < params.length; i++ )
		{
			// Booleans are stored as 1 or 0, not passed to setObject.
			if ( params[i] == null )
				stmt.setNull(i + 1, Types.NULL);
			else if ( params[i] instanceof Boolean )
				stmt.setInt(i + 1, ((Boolean) params[i]) ? 1 : 0);
			else
				stmt.setObject(i + 1, params[i]);
		}
	}

	/** Runs the update; the number of rows changed. */
	public static int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch ( SQLException e )
		{
			ExceptionHandlerServer.handle(e);
			// If the handler returns instead of throwing, the caller sees 0 rows changed.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** The rows of the query, each read by the reader. */
	public static <R> ArrayList<R> query(String sql, RowReader<R> reader, Object... params) throws ServerArchipelException
	{
		ArrayList<R> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next() )
				rows.add(reader.read(rs));
		}
		catch ( SQLException e )
		{
			// If the handler returns, the rows read before the failure are still returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/** The first row of the query read by the reader, or null. */
	public static <R> R queryFirst(String sql, RowReader<R> reader, Object... params) throws ServerArchipelException
	{
		List<R> rows = query(sql, reader, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The number in the first column of the first row, or 0. */
	public static long queryLong(String sql, Object... params) throws ServerArchipelException
	{
		Long value = queryFirst(sql, rs -> rs.getLong(1), params);
		// A missing row, a NULL value and a stored 0 all give 0.
		return value != null ? value : 0;
	}
}
