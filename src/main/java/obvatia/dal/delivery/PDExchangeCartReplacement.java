/*
 * Stores the link between a container and the exchange cart it replaces, and looks up a
 * container's replacement rows. create, store and loadInfo run the base delegate's statements with
 * fixed parameter positions. The two lookups share one query builder that returns a single column
 * from the container's lowest-id row, and can skip one replacement id so a row can be checked
 * against its container's other rows.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartReplacement;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the exchange cart replacements (table EXCHANGECARTREPLACEMENT): a container (CONTAINER_ID) replacing an exchange cart (EXCHANGECART_ID). */
@Repository
public class PDExchangeCartReplacement extends PersistenceDelegate<ExchangeCartReplacement> implements IPDExchangeCartReplacement
{
	/**
	 * The id is the last parameter in both CREATE and STORE, so bind's fixed positions 1 to 5 fit
	 * both.
	 */
	public PDExchangeCartReplacement()
	{
		CREATE = "insert into EXCHANGECARTREPLACEMENT (CONTAINER_ID, EXCHANGECART_ID, SYSTEMUSER_ID, TIMESTAMP, EXCHANGECARTREPLACEMENT_ID) values (" + getParams(5) + ")";
		LOAD = "select CONTAINER_ID, EXCHANGECART_ID, SYSTEMUSER_ID, TIMESTAMP from EXCHANGECARTREPLACEMENT where EXCHANGECARTREPLACEMENT_ID = ?";
		STORE = "update EXCHANGECARTREPLACEMENT set CONTAINER_ID = ?, EXCHANGECART_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTREPLACEMENT_ID = ?";
		REMOVE = "delete from EXCHANGECARTREPLACEMENT where EXCHANGECARTREPLACEMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EXCHANGECARTREPLACEMENT where EXCHANGECARTREPLACEMENT_ID = ? for update";
		TABLENAME = "EXCHANGECARTREPLACEMENT";
		TABLENAME_ID = "EXCHANGECARTREPLACEMENT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartReplacement replacement, long sysUserID) throws Exception
	{
		// The next table id is set on the object before bind, because bind reads it for parameter
		// 5.
		replacement.setID(getTableNextID(Transaction.getConnection(), "EXCHANGECARTREPLACEMENT"));
		bind(stmt, replacement, sysUserID);
		stmt.executeUpdate();
		return replacement.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartReplacement replacement, long sysUserID) throws Exception
	{
		bind(stmt, replacement, sysUserID);
		// An update that touches no rows raises an SQLException with vendor code NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A null container or exchange cart is bound as SQL NULL; the timestamp is the current time on
	 * each write.
	 */
	private static void bind(PreparedStatement stmt, ExchangeCartReplacement replacement, long sysUserID) throws SQLException
	{
		if ( replacement.getContainer() != null )
			stmt.setLong(1, replacement.getContainer().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		if ( replacement.getExchangeCart() != null )
			stmt.setLong(2, replacement.getExchangeCart().getID());
		else
			stmt.setNull(2, Types.NUMERIC);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, replacement.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartReplacement replacement) throws Exception
	{
		stmt.setLong(1, replacement.getID());
		// This method runs the query and checks the row itself, throwing NO_DATA_FOUND when the id
		// has no row.
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			long containerID = rs.getLong(1);
			// wasNull separates a NULL column from an id of 0.
			replacement.setContainer(rs.wasNull() ? null : new Container(containerID));
			long exchangeCartID = rs.getLong(2);
			replacement.setExchangeCart(rs.wasNull() ? null : new ExchangeCart(exchangeCartID));
			replacement.setSystemUserID(rs.getLong(3));
			replacement.setTimestamp(rs.getTimestamp(4));
		}
	}

	/** The exchange cart the container replaces, leaving out the replacement filterID (-1: none); 0 when none. */
	@Override
	public long getExchangeCartReplacement(long containerID, long filterID) throws ServerArchipelException
	{
		return find("EXCHANGECART_ID", containerID, filterID);
	}

	/** The id of the container's replacement row, leaving out the replacement filterID (-1: none); 0 when none. */
	@Override
	public long getExchangeCartReplacementID(long containerID, long filterID) throws ServerArchipelException
	{
		return find("EXCHANGECARTREPLACEMENT_ID", containerID, filterID);
	}

	/**
	 * column is concatenated into the SQL, so it must be one of the fixed column names passed by
	 * the two callers. It returns the column from the lowest-id row of the container, or 0 when
	 * there is none.
	 */
	private static long find(String column, long containerID, long filterID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The exclusion clause and its parameter 2 appear only when filterID is not -1. For
			// example, container 7 with rows 3 and 5 and filterID 3 gives row 5's value.
			stmt = Transaction.getConnection().prepareStatement("select " + column + " from EXCHANGECARTREPLACEMENT where CONTAINER_ID = ?"
					+ (filterID != -1 ? " and EXCHANGECARTREPLACEMENT_ID <> ?" : "") + " order by EXCHANGECARTREPLACEMENT_ID");
			stmt.setLong(1, containerID);
			if ( filterID != -1 )
				stmt.setLong(2, filterID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch ( SQLException e)
		{
			// On a database error the exception goes to ExceptionHandlerServer.handle, and 0 is
			// returned if that call comes back.
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			// Runs on every path, including early returns, to close the result set and statement
			// that this method opened.
			DbUtils.close(rs, stmt);
		}
	}
}
