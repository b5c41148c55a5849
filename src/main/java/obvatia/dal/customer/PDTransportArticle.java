/*
 * Maps TRANSPORTARTICLE rows to TransportArticle objects and back. The constructor fills the
 * statement texts the base class works with. create and store share bind, which writes the
 * parameters in one order for both the insert and the update. loadInfo and the default lookup
 * share read, which reads columns in the order of SELECT. create first gives the object a new id
 * from the table's id source, so that bind can write it.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.TransportArticle;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the transport articles (TRANSPORTARTICLE): what deliveries are packed in, one of
 * them marked the default (DEFAULTTRANSPORTARTICLE = 'Y').
 */
@Repository
public class PDTransportArticle extends PersistenceDelegate<TransportArticle> implements IPDTransportArticle
{
	/**
	 * read depends on this column order: id, code, user, timestamp at positions 1 to 4. Changing
	 * the list means changing read as well.
	 */
	private static final String SELECT = "select TA.TRANSPORTARTICLE_ID, TA.CODE, TA.SYSTEMUSER_ID, TA.TIMESTAMP from TRANSPORTARTICLE TA ";

	public PDTransportArticle()
	{
		// The id column comes last so that the four insert parameters line up with bind exactly as
		// the update parameters do.
		CREATE = "insert into TRANSPORTARTICLE (CODE, SYSTEMUSER_ID, TIMESTAMP, TRANSPORTARTICLE_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where TA.TRANSPORTARTICLE_ID = ?";
		STORE = "update TRANSPORTARTICLE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TRANSPORTARTICLE where TRANSPORTARTICLE_ID = ? for update";
		TABLENAME = "TRANSPORTARTICLE";
		TABLENAME_ID = "TRANSPORTARTICLE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, TransportArticle ta, long sysUserID) throws Exception
	{
		// The id must be set on the object before bind runs, because bind writes getID() as
		// parameter 4.
		ta.setID(getTableNextID(Transaction.getConnection(), "TRANSPORTARTICLE"));
		bind(stmt, ta, sysUserID);
		stmt.executeUpdate();
		return ta.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TransportArticle ta, long sysUserID) throws Exception
	{
		bind(stmt, ta, sysUserID);
		// Zero updated rows means no row has that id. This is reported as a SQLException whose
		// vendor code is NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, TransportArticle ta, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, ta.getCode());
		stmt.setLong(i++, sysUserID);
		// Each create and each store overwrites TIMESTAMP with the current time and SYSTEMUSER_ID
		// with sysUserID, whatever the object holds.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// This is the last parameter (4), so i is not incremented.
		stmt.setLong(i, ta.getID());
	}

	private static TransportArticle read(ResultSet rs, TransportArticle ta) throws SQLException
	{
		int i = 1;
		ta.setID(rs.getLong(i++));
		ta.setCode(rs.getString(i++));
		ta.setSystemUserID(rs.getLong(i++));
		ta.setTimestamp(rs.getTimestamp(i));
		return ta;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TransportArticle ta) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, ta.getID());
			rs = reload(stmt, ta);
			read(rs, ta);
		}
		finally
		{
			// The result set is closed here even when reload or read throws.
			DbUtils.close(rs);
		}
	}

	/** The transport article marked default (the lowest id when several); null when none is. */
	@Override
	public TransportArticle getDefaultTransportArticle() throws ServerArchipelException
	{
		// The order by id makes list.get(0) the lowest id when several rows are flagged. The flag
		// itself is only filtered on and is never read into the object.
		ArrayList<TransportArticle> list = PDQueries.query(SELECT + "where TA.DEFAULTTRANSPORTARTICLE = 'Y' order by TA.TRANSPORTARTICLE_ID",
				rs -> read(rs, new TransportArticle()));
		return list.isEmpty() ? null : list.get(0);
	}
}
