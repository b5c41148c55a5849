/*
 * Maps residual value scheme definitions to and from their table: create gives the object a new id
 * and inserts it, store updates the row by id, and loadInfo and loadAll fill objects from rows.
 * bind and read are shared by these paths, so all of them depend on the column order in COLUMNS
 * and SELECT, and SELECT puts the id first, where read expects it at index 1.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The age ranges of a residual value scheme and their percentages (RESVALSCHEMEDEFINITION). */
@Repository
public class PDResValSchemeDefinition extends PersistenceDelegate<ResValSchemeDefinition> implements IPDResValSchemeDefinition
{
	/**
	 * This order fixes the order of bind's parameters and of read's columns; the id is kept out so
	 * that it can be placed last in both the insert and the update.
	 */
	private static final String COLUMNS = "RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, RANGESTART, RANGEEND, FIXEDPERCENTAGE, STARTPERCENTAGE, ENDPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select RESVALSCHEMEDEFINITION_ID, " + COLUMNS + " from RESVALSCHEMEDEFINITION ";

	public PDResValSchemeDefinition()
	{
		// Ten placeholders, for the nine columns followed by the id. This is the same order bind
		// fills and STORE uses, where the id is the where parameter.
		CREATE = "insert into RESVALSCHEMEDEFINITION (" + COLUMNS + ", RESVALSCHEMEDEFINITION_ID) values (" + getParams(10) + ")";
		LOAD = SELECT + "where RESVALSCHEMEDEFINITION_ID = ?";
		STORE = "update RESVALSCHEMEDEFINITION set RESIDUALVALUESCHEME_ID = ?, DEFINITIONTYPE = ?, RANGESTART = ?, RANGEEND = ?, FIXEDPERCENTAGE = ?, "
				+ "STARTPERCENTAGE = ?, ENDPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESVALSCHEMEDEFINITION_ID = ?";
		REMOVE = "delete from RESVALSCHEMEDEFINITION where RESVALSCHEMEDEFINITION_ID = ?";
		TABLENAME = "RESVALSCHEMEDEFINITION";
		TABLENAME_ID = "RESVALSCHEMEDEFINITION_ID";
	}

	@Override
	public long create(PreparedStatement stmt, ResValSchemeDefinition po, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "RESVALSCHEMEDEFINITION"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ResValSchemeDefinition po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means no row has this id, and it is reported as an SQLException
		// carrying NO_DATA_FOUND rather than passing silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, ResValSchemeDefinition po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getResidualValueScheme().getID());
		stmt.setInt(i++, po.getDefinitionType());
		stmt.setInt(i++, po.getRangeStart());
		stmt.setInt(i++, po.getRangeEnd());
		stmt.setDouble(i++, po.getFixedPercentage());
		stmt.setDouble(i++, po.getStartPercentage());
		stmt.setDouble(i++, po.getEndPercentage());
		stmt.setLong(i++, sysUserID);
		// The timestamp is the current time at binding, not a value carried by the object.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResValSchemeDefinition po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
	}

	/**
	 * Reads the current row from column 1, so it fits only result sets built from SELECT, whose
	 * first column is the id. A NULL scheme id is read as 0 by getLong, giving a scheme reference
	 * with id 0.
	 */
	private static void read(ResultSet rs, ResValSchemeDefinition po) throws SQLException
	{
		int i = 1;
		po.setID(rs.getLong(i++));
		po.setResidualValueScheme(new ResidualValueScheme(rs.getLong(i++)));
		po.setDefinitionType(rs.getInt(i++));
		po.setRangeStart(rs.getInt(i++));
		po.setRangeEnd(rs.getInt(i++));
		po.setFixedPercentage(rs.getDouble(i++));
		po.setStartPercentage(rs.getDouble(i++));
		po.setEndPercentage(rs.getDouble(i++));
		po.setSystemUserID(rs.getLong(i++));
		po.setTimestamp(rs.getTimestamp(i));
	}

	/** The definitions of the scheme, by range start. */
	public ArrayList<ResValSchemeDefinition> loadAll(long residualValueSchemeID) throws ServerArchipelException
	{
		ArrayList<ResValSchemeDefinition> definitions = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(SELECT + "where RESIDUALVALUESCHEME_ID = ? order by RANGESTART"))
		{
			stmt.setLong(1, residualValueSchemeID);
			try (ResultSet rs = stmt.executeQuery())
			{
				// Each row becomes a new definition filled by read; with no matching rows the list
				// stays empty.
				while ( rs.next())
				{
					ResValSchemeDefinition definition = new ResValSchemeDefinition();
					read(rs, definition);
					definitions.add(definition);
				}
			}
		}
		catch ( SQLException e)
		{
			// Errors from preparing, binding or reading are passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
		return definitions;
	}

	@Override
	public void deleteAllForResidualValueScheme(ResidualValueScheme residualValueScheme) throws ServerArchipelException
	{
		// Passes the scheme's id as the value for RESIDUALVALUESCHEME_ID, so the call targets all
		// of the scheme's definitions rather than one row.
		removeRecords("RESVALSCHEMEDEFINITION", "RESIDUALVALUESCHEME_ID", residualValueScheme.getID());
	}
}
