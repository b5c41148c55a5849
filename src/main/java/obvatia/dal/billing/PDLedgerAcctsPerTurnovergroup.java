/*
 * Reads and writes the rows that give a turnover group an account number per ledger account type,
 * country and market segment. The constructor fills the inherited SQL fields, and bind and read
 * carry a record to and from those statements. getDBColumnByProperty turns property names into
 * this table's columns. loadAllSpecific reads one group's rows for a country and segment.
 * storeAllSpecific walks a list and, by each record's db flag, calls the inherited create, store
 * or remove.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.LedgerAccountPerTurnoverGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the ledger accounts of turnover groups by ledger account type, specific to a country and
 * market segment or not (-1) (table LEDGERACCTPERTURNOVERGROUP).
 */
@Repository
public class PDLedgerAcctsPerTurnovergroup extends PersistenceDelegate<LedgerAccountPerTurnoverGroup> implements IPDLedgerAcctsPerTurnovergroup
{
	/**
	 * The column order here fixes read's indexes 1 to 8, with the id first. The trailing space
	 * lets a where clause follow directly.
	 */
	private static final String SELECT = "select LEDGERACCTPERTURNOVERGROUP_ID, TURNOVERGROUP_ID, COUNTRY_ID, MARKETSEGMENT_ID, LEDGERACCOUNTTYPE, ACCOUNTNUMBER,"
			+ " SYSTEMUSER_ID, TIMESTAMP from LEDGERACCTPERTURNOVERGROUP ";

	public PDLedgerAcctsPerTurnovergroup()
	{
		// Insert and update list the same seven columns in the same order with the id last, which
		// lets bind serve both. getParams is given eight.
		CREATE = "insert into LEDGERACCTPERTURNOVERGROUP (TURNOVERGROUP_ID, COUNTRY_ID, MARKETSEGMENT_ID, LEDGERACCOUNTTYPE, ACCOUNTNUMBER, SYSTEMUSER_ID, TIMESTAMP,"
				+ " LEDGERACCTPERTURNOVERGROUP_ID) values (" + getParams(8) + ")";
		LOAD = SELECT + "where LEDGERACCTPERTURNOVERGROUP_ID = ?";
		STORE = "update LEDGERACCTPERTURNOVERGROUP set TURNOVERGROUP_ID = ?, COUNTRY_ID = ?, MARKETSEGMENT_ID = ?, LEDGERACCOUNTTYPE = ?, ACCOUNTNUMBER = ?,"
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where LEDGERACCTPERTURNOVERGROUP_ID = ?";
		REMOVE = "delete from LEDGERACCTPERTURNOVERGROUP where LEDGERACCTPERTURNOVERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LEDGERACCTPERTURNOVERGROUP where LEDGERACCTPERTURNOVERGROUP_ID = ? for update";
		TABLENAME = "LEDGERACCTPERTURNOVERGROUP";
		TABLENAME_ID = "LEDGERACCTPERTURNOVERGROUP_ID";
	}

	@Override
	public long create(PreparedStatement stmt, LedgerAccountPerTurnoverGroup po, long sysUserID) throws Exception
	{
		// The id is set first because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "LEDGERACCTPERTURNOVERGROUP"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LedgerAccountPerTurnoverGroup po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means the id is not stored, and the error carries NO_DATA_FOUND as its
		// vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, LedgerAccountPerTurnoverGroup po, long sysUserID) throws SQLException
	{
		// Positions 1 to 7 are the data columns and 8 is the id. The timestamp is the current time
		// on every write.
		int i = 1;
		stmt.setLong(i++, po.getTurnoverGroupID());
		stmt.setLong(i++, po.getCountryID());
		stmt.setLong(i++, po.getMarketSegmentID());
		stmt.setLong(i++, po.getLedgerAccountType());
		stmt.setString(i++, po.getAccountNumber());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LedgerAccountPerTurnoverGroup po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	private static LedgerAccountPerTurnoverGroup read(ResultSet rs, LedgerAccountPerTurnoverGroup po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setTurnoverGroupID(rs.getLong(2));
		po.setCountryID(rs.getLong(3));
		po.setMarketSegmentID(rs.getLong(4));
		po.setLedgerAccountType(rs.getLong(5));
		po.setAccountNumber(rs.getString(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
		return po;
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// The id form and the object form of turnover group, country and market segment map to the
		// same column. Any other name yields null, and a null property throws NullPointerException
		// from the switch.
		switch ( property )
		{
			case "turnoverGroupID":
			case "turnoverGroup":
				return "TURNOVERGROUP_ID";
			case "country":
			case "countryID":
				return "COUNTRY_ID";
			case "marketSegment":
			case "marketSegmentID":
				return "MARKETSEGMENT_ID";
			case "ledgerAccountType":
				return "LEDGERACCOUNTTYPE";
			case "accountNumber":
				return "ACCOUNTNUMBER";
			default:
				return null;
		}
	}

	/** The group's ledger accounts specific to the country and market segment, by ledger account type. */
	@Override
	public ArrayList loadAllSpecific(long countryID, long marketSegmentID, long tgID) throws ServerArchipelException
	{
		ArrayList<LedgerAccountPerTurnoverGroup> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Rows match only when country, segment and group all equal the arguments, so rows
			// stored with -1 come back only when -1 is passed. The result is sorted by type, then
			// id.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where COUNTRY_ID = ? and MARKETSEGMENT_ID = ? and TURNOVERGROUP_ID = ?"
					+ " order by LEDGERACCOUNTTYPE, LEDGERACCTPERTURNOVERGROUP_ID");
			stmt.setLong(1, countryID);
			stmt.setLong(2, marketSegmentID);
			stmt.setLong(3, tgID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new LedgerAccountPerTurnoverGroup()));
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

	/** Stores the ledger accounts as their db flag says: 'I' created, 'U' stored, 'D' removed; others left as they are. */
	@Override
	public void storeAllSpecific(List specificLedgerAccounts) throws ServerArchipelException
	{
		// A null list is a no-op.
		if ( specificLedgerAccounts == null )
			return;
		for ( Object element : specificLedgerAccounts)
		{
			// Every element must be a LedgerAccountPerTurnoverGroup. Otherwise a
			// ClassCastException stops the loop, and the earlier elements have already been
			// written.
			LedgerAccountPerTurnoverGroup po = (LedgerAccountPerTurnoverGroup) element;
			switch ( po.getDbFlag())
			{
				case 'I':
					create(po);
					// After a create or store the flag becomes 'X', so a second pass over the same
					// list skips these records. Records flagged 'D' keep their flag, so a second
					// pass would call remove for their ids again.
					po.setDbFlag('X');
					break;
				case 'U':
					store(po);
					po.setDbFlag('X');
					break;
				case 'D':
					remove(po.getID());
					break;
				default:
					break;
			}
		}
	}
}
