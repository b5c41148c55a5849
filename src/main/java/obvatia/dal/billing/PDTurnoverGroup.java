/*
 * Persists turnover groups through the PersistenceDelegate statements set in the constructor and
 * answers lookups of a group by invoice line type, by subtype or by a product's rent group. SELECT
 * fixes the five columns that read maps in order. query appends a join or where clause to it, and
 * first picks the earliest hit for the single lookups. getCollection applies SelectionCriteria
 * and, once its result set is closed, can load each group's descriptions in all languages and its
 * ledger accounts through pdLedgerAcctsPerTurnovergroup.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Turnover groups of the bookkeeping (TURNOVERGROUP): code, description, active flag; the group
 * of an invoice line type (INVOICELINETYPE) or subtype (INVOICELINESUBTYPE) and a product's rent group.
 */
@Repository
public class PDTurnoverGroup extends PersistenceDelegate<TurnoverGroup> implements IPDTurnoverGroup
{
	/**
	 * The trailing space is needed because join and where clauses are appended directly.
	 */
	private static final String SELECT = "select TG.TURNOVERGROUP_ID, TG.CODE, TG.DESCRIPTION, TG.SYSTEMUSER_ID, TG.TIMESTAMP from TURNOVERGROUP TG ";

	/**
	 * Used only by getCollection when ledger accounts are requested.
	 */
	private IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;

	public PDTurnoverGroup()
	{
		// The ID comes last in CREATE, as in STORE, so one bind method fills CODE, DESCRIPTION,
		// SYSTEMUSER_ID, TIMESTAMP and the ID for both statements.
		CREATE = "insert into TURNOVERGROUP (CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, TURNOVERGROUP_ID) values (" + getParams(5) + ")";
		LOAD = SELECT + "where TG.TURNOVERGROUP_ID = ?";
		STORE = "update TURNOVERGROUP set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TURNOVERGROUP_ID = ?";
		REMOVE = "delete from TURNOVERGROUP where TURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TURNOVERGROUP where TURNOVERGROUP_ID = ? for update";
		TABLENAME = "TURNOVERGROUP";
		TABLENAME_ID = "TURNOVERGROUP_ID";
	}

	@Override
	public long create(PreparedStatement stmt, TurnoverGroup group, long sysUserID) throws Exception
	{
		// The ID is set on the object before binding because bind reads it for the last parameter.
		group.setID(getTableNextID(Transaction.getConnection(), "TURNOVERGROUP"));
		bind(stmt, group, sysUserID);
		stmt.executeUpdate();
		return group.getID();
	}

	@Override
	public void store(PreparedStatement stmt, TurnoverGroup group, long sysUserID) throws Exception
	{
		bind(stmt, group, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, TurnoverGroup group, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, group.getCode());
		stmt.setString(i++, group.getDescription());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The last parameter is the key for both CREATE and STORE.
		stmt.setLong(i, group.getID());
	}

	private static TurnoverGroup read(ResultSet rs, TurnoverGroup group) throws SQLException
	{
		int i = 1;
		group.setID(rs.getLong(i++));
		group.setCode(rs.getString(i++));
		// A NULL description leaves the group's descriptions untouched; the cast selects the
		// setAllDescriptions overload that takes a Language.
		String description = rs.getString(i++);
		if ( description != null )
			group.setAllDescriptions((Language) null, description);
		group.setSystemUserID(rs.getLong(i++));
		group.setTimestamp(rs.getTimestamp(i));
		return group;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TurnoverGroup group) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, group.getID());
			rs = stmt.executeQuery();
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, group);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "ID":
			case "id":
				return "TG.TURNOVERGROUP_ID";
			case "code":
				return "TG.CODE";
			case "description":
				return "TG.DESCRIPTION";
			// ACTIVE can be used in conditions, but SELECT does not read it into the group.
			case "active":
				return "TG.ACTIVE";
			default:
				// Unknown properties map to null rather than throwing.
				return null;
		}
	}

	/** The groups the query finds, in its order. */
	private ArrayList<TurnoverGroup> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<TurnoverGroup> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + where);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new TurnoverGroup()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private static TurnoverGroup first(ArrayList<TurnoverGroup> groups)
	{
		return groups.isEmpty() ? null : groups.get(0);
	}

	/** The turnover group of the subtype of the invoice line type (given by its type number); null when it has none. */
	@Override
	public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(long invoiceLineTypeID, long subType) throws ServerArchipelException
	{
		// The first argument is compared with ILT.TYPE, not with INVOICELINETYPE_ID. With several
		// matching rows, the first one returned wins, since there is no order by.
		return first(query("join INVOICELINESUBTYPE ILS on ILS.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID "
				+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = ILS.INVOICELINETYPE_ID where ILT.TYPE = ? and ILS.SUBTYPE = ?", invoiceLineTypeID, subType));
	}

	@Override
	public TurnoverGroup getTurnoverGroupForInvoiceLineType(int invoiceLineType) throws ServerArchipelException
	{
		return first(query("join INVOICELINETYPE ILT on ILT.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID where ILT.TYPE = ?", invoiceLineType));
	}

	/** The code of the turnover group of the invoice line type; null when it has none. */
	@Override
	public String getTurnoverGroupCodeForInvoiceLineType(int invLineType) throws ServerArchipelException
	{
		TurnoverGroup group = getTurnoverGroupForInvoiceLineType(invLineType);
		return group == null ? null : group.getCode();
	}

	/** The code of the product's rent turnover group; null when it has none. */
	@Override
	public String getRentTurnoverGroupCodeForProduct(long productID) throws ServerArchipelException
	{
		TurnoverGroup group = first(query("join PRODUCT P on P.RENTTURNOVERGROUP_ID = TG.TURNOVERGROUP_ID where P.PRODUCT_ID = ?", productID));
		return group == null ? null : group.getCode();
	}

	/** The turnover groups that no state books its tax on (not STATES.TURNOVERGROUP_ID), by code. */
	@Override
	public ArrayList getTurnoverGroupsNotTaxableByStates() throws ServerArchipelException
	{
		return query("where not exists (select 1 from STATES S where S.TURNOVERGROUP_ID = TG.TURNOVERGROUP_ID) order by TG.CODE");
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts) throws ServerArchipelException
	{
		return getCollection(sc, loadLedgerAccounts, false);
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts, boolean loadDescriptions) throws ServerArchipelException
	{
		// A null where means there are no conditions, so the statement gets no where clause and
		// nothing is bound.
		String where = getSQLWhere(sc);
		ArrayList<TurnoverGroup> groups = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where != null ? "where " + where : "") + " order by TG.CODE");
			if ( where != null )
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next() )
				groups.add(read(rs, new TurnoverGroup()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// This runs after the statement is closed and queries once per group for each requested
		// option, so n groups can cost up to 2n more queries.
		for ( TurnoverGroup group : groups)
		{
			if ( loadDescriptions )
				group.setAllDescriptions(descriptions(group.getID()));
			if ( loadLedgerAccounts )
			{
				SelectionCriteria ledgerSC = new SelectionCriteria();
				ledgerSC.addCondition("turnoverGroupID", SelectionCriteria.EQUAL, group.getID(), 9);
				group.setLedgerAccounts(pdLedgerAcctsPerTurnovergroup.getCollection(ledgerSC));
			}
		}
		return groups;
	}

	/** The descriptions of the group in all languages (TURNOVERGROUP_DESC). */
	private ArrayList<DescriptionObject> descriptions(long turnoverGroupID) throws ServerArchipelException
	{
		ArrayList<DescriptionObject> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select LANGUAGE_ID, DESCRIPTION from TURNOVERGROUP_DESC where TURNOVERGROUP_ID = ? order by LANGUAGE_ID");
			stmt.setLong(1, turnoverGroupID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(new DescriptionObject('X', new Language(rs.getLong(1)), rs.getString(2)));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
