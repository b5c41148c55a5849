/*
 * Maps the ARTRANSACTIONTYPE table to ARTransactionType objects for the persistence base class.
 * The base class runs the SQL texts set in the constructor and calls back into create, store and
 * loadInfo with statements prepared from them. bindFields supplies the seven non-key columns in
 * the same order for insert and update. readDataIntoObject reads all eight columns back in the
 * order of COLUMNS, so a change to COLUMNS means changing both. Every lookup goes through one
 * private query helper that orders rows by id, so each single-result lookup returns the lowest-id
 * match.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * AR transaction types: debit (D) or credit (C), a type number, a usage (what the program books
 * with it) and a write-off flag (Y/N).
 */
@Repository
public final class PDARTransactionType extends PersistenceDelegate<ARTransactionType> implements IPDARTransactionType
{
	/**
	 * The order here fixes the placeholder order of CREATE and the read order of
	 * readDataIntoObject, with the id first.
	 */
	private static final String COLUMNS = "ARTRANSACTIONTYPE_ID, DEBITCREDIT, TYPENUMBER, USAGE, WRITEOFF, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

	public PDARTransactionType()
	{
		TABLENAME = "ARTRANSACTIONTYPE";
		TABLENAME_ID = "ARTRANSACTIONTYPE_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into ARTRANSACTIONTYPE (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update ARTRANSACTIONTYPE set DEBITCREDIT = ?, TYPENUMBER = ?, USAGE = ?, WRITEOFF = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where ARTRANSACTIONTYPE_ID = ?";
		LOAD = "select " + COLUMNS + " from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARTRANSACTIONTYPE where ARTRANSACTIONTYPE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ARTransactionType type, long sysUserID) throws Exception
	{
		// The new id comes from getTableNextID and is bound to placeholder 1; bindFields then
		// fills placeholders 2 to 8.
		long id = getTableNextID(Transaction.getConnection(), "ARTRANSACTIONTYPE");
		stmt.setLong(1, id);
		bindFields(stmt, type, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ARTransactionType type, long sysUserID) throws Exception
	{
		// bindFields fills placeholders 1 to 7 and returns 8, which is the index of the id in the
		// where clause. An update that touches no row is reported as NO_DATA_FOUND.
		int index = bindFields(stmt, type, sysUserID, 1);
		stmt.setLong(index, type.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * SYSTEMUSER_ID is stamped with the caller's user and TIMESTAMP with the current time; the
	 * object's own values for those two fields are not written. A null write-off flag is stored as
	 * N. Returns the index after the last one bound.
	 */
	private static int bindFields(PreparedStatement stmt, ARTransactionType type, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, type.getDebitCredit());
		stmt.setInt(index++, type.getTypeNumber());
		stmt.setInt(index++, type.getUsage());
		stmt.setString(index++, type.getWriteOff() != null ? type.getWriteOff() : "N");
		stmt.setString(index++, type.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARTransactionType type) throws Exception
	{
		stmt.setLong(1, type.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// A missing row raises NO_DATA_FOUND instead of leaving the object unfilled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, type, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARTransactionType type, int idx) throws SQLException
	{
		// Reads the eight COLUMNS in order starting at idx and returns the index after the last,
		// so a caller can go on reading later columns of the same row.
		type.setID(rs.getLong(idx++));
		type.setDebitCredit(rs.getString(idx++));
		type.setTypeNumber(rs.getInt(idx++));
		type.setUsage(rs.getInt(idx++));
		type.setWriteOff(rs.getString(idx++));
		type.setDescription(rs.getString(idx++));
		type.setSystemUserID(rs.getLong(idx++));
		type.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public long getARTransactionTypeID(String debitCredit, int typeNumber) throws ServerArchipelException
	{
		ARTransactionType type = getARTransactionType(debitCredit, typeNumber);
		return type != null ? type.getID() : -1;
	}

	@Override
	public ARTransactionType getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException
	{
		ArrayList<ARTransactionType> found = query("where DEBITCREDIT = ? and TYPENUMBER = ?", debitCredit, typeNumber);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public ARTransactionType getARTransactionType(String debitCredit, int typeNumber, String writeOff) throws ServerArchipelException
	{
		ArrayList<ARTransactionType> found = query("where DEBITCREDIT = ? and TYPENUMBER = ? and WRITEOFF = ?", debitCredit, typeNumber, writeOff);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The first type (lowest id) of the usage and sign other than the excluded one; null when none. */
	@Override
	public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws ServerArchipelException
	{
		ArrayList<ARTransactionType> found = query("where USAGE = ? and DEBITCREDIT = ? and ARTRANSACTIONTYPE_ID <> ?", usage, debitCredit,
				excludingArTransactionTypeId);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException
	{
		// The boolean picks C or D, and -1 is passed as the id to exclude.
		return getARTransactionTypeForUsage(usage, credit ? "C" : "D", -1);
	}

	/** The type number a new type gets: one above the highest in use. */
	@Override
	public int getDefaultTypeNumber() throws ServerArchipelException
	{
		Object max = selectOneColumnGeneric("select max(TYPENUMBER) from ARTRANSACTIONTYPE");
		// max over no rows gives null, so an empty table yields 1; a highest number of 7 yields 8.
		// The result is cast through Number because the driver's type for the aggregate is not
		// fixed here.
		return max != null ? ((Number) max).intValue() + 1 : 1;
	}

	/** The write-off types (WRITEOFF = Y) of the sign. */
	@Override
	public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException
	{
		// The Y flag is written into the SQL text; only the sign is bound.
		return query("where WRITEOFF = 'Y' and DEBITCREDIT = ?", credit ? "C" : "D");
	}

	private ArrayList<ARTransactionType> query(String where, Object... params) throws ServerArchipelException
	{
		ArrayList<ARTransactionType> types = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The where text is put into the SQL as given, and its placeholders are bound from
			// params in order with setObject. Sorting by id makes the first row the lowest id.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from ARTRANSACTIONTYPE " + where + " order by ARTRANSACTIONTYPE_ID");
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
			{
				ARTransactionType type = new ARTransactionType();
				readDataIntoObject(rs, type, 1);
				types.add(type);
			}
		}
		catch ( Exception e)
		{
			// Any failure goes to the server exception handler. If the handler returns, the rows
			// read so far are returned, and the finally block closes the result set and statement
			// either way.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return types;
	}
}
