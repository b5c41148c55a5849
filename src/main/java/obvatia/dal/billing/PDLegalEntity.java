/*
 * Reads and writes legal entities, each a code with the user and time of its last change. The
 * constructor fills the inherited SQL fields, and bind and read carry a record to and from them.
 * loadInfoMultiple fills many entities in one select keyed by id. The business unit lookup joins
 * BUSINESSUNIT to return a code. existsLegalEntity counts rows through the private value helper.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.LegalEntity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Legal entities (LEGALENTITY) that business units belong to (BUSINESSUNIT.LEGALENTITY_ID). */
@Repository
public class PDLegalEntity extends PersistenceDelegate<LegalEntity> implements IPDLegalEntity
{
	/**
	 * The LE alias lets loadInfoMultiple append conditions on LE.LEGALENTITY_ID. read expects id,
	 * code, user and timestamp in this order.
	 */
	private static final String SELECT = "select LE.LEGALENTITY_ID, LE.CODE, LE.SYSTEMUSER_ID, LE.TIMESTAMP from LEGALENTITY LE ";

	public PDLegalEntity()
	{
		// Insert and update share the order code, user, timestamp, id, so one bind fits both.
		// getParams is given four.
		CREATE = "insert into LEGALENTITY (CODE, SYSTEMUSER_ID, TIMESTAMP, LEGALENTITY_ID) values (" + getParams(4) + ")";
		LOAD = SELECT + "where LE.LEGALENTITY_ID = ?";
		STORE = "update LEGALENTITY set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LEGALENTITY_ID = ?";
		REMOVE = "delete from LEGALENTITY where LEGALENTITY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LEGALENTITY where LEGALENTITY_ID = ? for update";
		TABLENAME = "LEGALENTITY";
		TABLENAME_ID = "LEGALENTITY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, LegalEntity legalEntity, long sysUserID) throws Exception
	{
		// The id is set before bind because bind writes it as the last parameter.
		legalEntity.setID(getTableNextID(Transaction.getConnection(), "LEGALENTITY"));
		bind(stmt, legalEntity, sysUserID);
		stmt.executeUpdate();
		return legalEntity.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LegalEntity legalEntity, long sysUserID) throws Exception
	{
		bind(stmt, legalEntity, sysUserID);
		// Zero updated rows means the id is not stored, and the error carries NO_DATA_FOUND as its
		// vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, LegalEntity legalEntity, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, legalEntity.getCode());
		stmt.setLong(i++, sysUserID);
		// The current time, not the entity's timestamp, is written.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, legalEntity.getID());
	}

	private static LegalEntity read(ResultSet rs, LegalEntity legalEntity) throws SQLException
	{
		int i = 1;
		legalEntity.setID(rs.getLong(i++));
		legalEntity.setCode(rs.getString(i++));
		legalEntity.setSystemUserID(rs.getLong(i++));
		legalEntity.setTimestamp(rs.getTimestamp(i));
		return legalEntity;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LegalEntity legalEntity) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, legalEntity.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, legalEntity);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public boolean existsLegalEntity() throws ServerArchipelException
	{
		// True once at least one row exists. value yields 0 if the count returns no row.
		return value("select count(*) from LEGALENTITY") > 0;
	}

	/** Fills each value of the map (a new legal entity when null) with the stored legal entity of its key; ids not stored are left as they are. */
	@Override
	public void loadInfoMultiple(Map<Long, LegalEntity> legalEntities) throws ServerArchipelException
	{
		if ( legalEntities == null || legalEntities.isEmpty() )
			return;
		// The keys are copied into a list so that placeholder positions and bound ids follow one
		// fixed order. prepareConditionsForSqlInSplitted is given the column and that count.
		ArrayList<Long> ids = new ArrayList<>(legalEntities.keySet());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where " + prepareConditionsForSqlInSplitted("LE.LEGALENTITY_ID", ids.size()));
			for ( int i = 0; i < ids.size(); i++)
				stmt.setLong(i + 1, ids.get(i));
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				// The id is read first to find the map entry. With keys 5 (mapped to null) and 7
				// (mapped to an entity), row 5 creates LegalEntity(5) and puts it under key 5,
				// while row 7 refills the existing object.
				long id = rs.getLong(1);
				LegalEntity legalEntity = legalEntities.get(id);
				if ( legalEntity == null )
				{
					legalEntity = new LegalEntity(id);
					legalEntities.put(id, legalEntity);
				}
				read(rs, legalEntity);
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The code of the business unit's legal entity; null when it has none. */
	@Override
	public String getLegalEntityCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select LE.CODE from LEGALENTITY LE join BUSINESSUNIT BU on BU.LEGALENTITY_ID = LE.LEGALENTITY_ID where BU.BUSINESSUNIT_ID = ?");
			stmt.setLong(1, businessUnitID);
			rs = stmt.executeQuery();
			// Only the first joined row is read. Null comes back both when the business unit is
			// absent and when no legal entity matches its LEGALENTITY_ID.
			return rs.next() ? rs.getString(1) : null;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private long value(String sql) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			rs = stmt.executeQuery();
			// A count query returns one row, and a missing row gives 0.
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
