/*
 * Stores, updates and reads competitor rows; the statements prepared from the SQL set in the
 * constructor reach create, store and loadInfo. The shared bind fills code, name, system user and
 * a fresh timestamp, so both insert and update stamp the audit columns in the same parameter
 * order.
 */
package obvatia.dal.contract;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.contract.Competitor;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for Competitor (COMPETITOR; the description is the NAME column). */
@Repository
public class PDCompetitor extends PersistenceDelegate<Competitor> implements IPDCompetitor
{
	public PDCompetitor()
	{
		TABLENAME = "COMPETITOR";
		TABLENAME_ID = "COMPETITOR_ID";
		CREATE = "insert into COMPETITOR (COMPETITOR_ID, CODE, NAME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update COMPETITOR set CODE = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COMPETITOR_ID = ?";
		LOAD = "select CODE, NAME, SYSTEMUSER_ID, TIMESTAMP from COMPETITOR where COMPETITOR_ID = ?";
		REMOVE = "delete from COMPETITOR where COMPETITOR_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMPETITOR where COMPETITOR_ID = ? for update";
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "code".equals(property) )
			return "COMPETITOR.CODE";
		// The business object's description is held in NAME, so both property names map to it; any
		// other name is rejected with IllegalArgumentException.
		if ( "description".equals(property) || "name".equals(property) )
			return "COMPETITOR.NAME";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public long create(PreparedStatement stmt, Competitor po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "COMPETITOR");
		stmt.setLong(1, id);
		// bind fills parameters 2 to 5 after the new id at 1, matching the column order of CREATE.
		bind(stmt, po, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Competitor po, long sysUserID) throws Exception
	{
		// bind fills parameters 1 to 4 and answers 5, the index of the where-clause id in STORE.
		// An update of no row means the competitor is gone and is reported as NO_DATA_FOUND.
		stmt.setLong(bind(stmt, po, sysUserID, 1), po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, Competitor po, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		stmt.setLong(index++, sysUserID);
		// The timestamp is taken from the server clock at binding time.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Competitor po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Columns are read in the order of the LOAD select: code, name, user, timestamp.
			int index = 1;
			po.setCode(rs.getString(index++));
			po.setDescription(rs.getString(index++));
			po.setSystemUserID(rs.getLong(index++));
			po.setTimestamp(rs.getTimestamp(index));
		}
	}
}
