package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Runs the parameterised queries and updates of the customer delegates on the transaction's
 * connection (parameters bound in order with setObject; a null as SQL NULL).
 */
public final class PDQueries
{
	private PDQueries()
	{
	}

	/** Reads one row of a result set. */
	@FunctionalInterface
	public interface RowReader<R>
	{
		R read(ResultSet rs) throws SQLException;
	}

	private static void bind(PreparedStatement stmt, Object... params) throws SQLException
	{
		for ( int i = 0; i < params.length; i++)
		{
			if ( params[i] == null )
				stmt.setNull(i + 1, java.sql.Types.NULL);
			else
				stmt.setObject(i + 1, params[i]);
		}
	}

	/** The rows of the query, each read by the reader. */
	public static <R> ArrayList<R> query(String sql, RowReader<R> reader, Object... params) throws ServerArchipelException
	{
		ArrayList<R> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while ( rs.next())
				result.add(reader.read(rs));
		}
		catch ( SQLException e)
		{
			// When the handler returns, the rows read so far are answered.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The first column of the first row as a number (a null as 0); the default when there is no row. */
	public static long queryLong(String sql, long noRow, Object... params) throws ServerArchipelException
	{
		ArrayList<Long> values = query(sql, rs -> rs.getLong(1), params);
		// getLong reads NULL as 0, so noRow applies only when there is no row at all. count(*) and
		// coalesce queries always have one.
		return values.isEmpty() ? noRow : values.get(0);
	}

	/** Runs the update and answers the number of rows it changed. */
	public static int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			bind(stmt, params);
			return stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns. The caller then sees no row changed.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
