package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Plain statements on the thread's transaction for the stock and back order procedures. */
public final class GarmentJdbc
{
	/** Reads one row into a value. */
	public interface RowReader<T>
	{
		T read(ResultSet rs) throws SQLException;
	}

	private GarmentJdbc()
	{
	}

	/** Runs the insert, update or delete; the number of rows it touched. */
	public static int update(String sql, Object... params) throws ServerArchipelException
	{
		try (PreparedStatement stmt = prepare(sql, params))
		{
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// This 0 is returned only when the handler returns instead of throwing.
			return 0;
		}
	}

	/** The first column of the first row as a long; -1 when there is no row. */
	public static long queryLong(String sql, Object... params) throws ServerArchipelException
	{
		List<Long> values = queryList(sql, rs -> rs.getLong(1), params);
		// A row whose first column is NULL gives 0, not -1.
		return values.isEmpty() ? -1 : values.get(0);
	}

	/** All rows, read by the reader. */
	public static <T> List<T> queryList(String sql, RowReader<T> reader, Object... params) throws ServerArchipelException
	{
		List<T> rows = new ArrayList<>();
		// The result set is closed before the statement.
		try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
				rows.add(reader.read(rs));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return rows;
	}

	/** The next id of the table from its SEQ_ sequence. */
	public static long nextID(String table) throws ServerArchipelException
	{
		// For example, "STOCKQUANTITY" reads SEQ_STOCKQUANTITY.nextval.
		return queryLong("select SEQ_" + table + ".nextval from dual");
	}

	private static PreparedStatement prepare(String sql, Object... params) throws SQLException
	{
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
		{
			Object p = params[i];
			// A plain java.util.Date becomes a Timestamp so that its time of day is kept.
			// java.sql.Date and Timestamp values are bound as they are.
			if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp))
				p = new java.sql.Timestamp(((java.util.Date) p).getTime());
			// Booleans are bound as the texts 'Y' and 'N'.
			if (p instanceof Boolean)
				p = ((Boolean) p) ? "Y" : "N";
			stmt.setObject(i + 1, p);
		}
		// The statement is returned open, and the caller must close it.
		return stmt;
	}
}
