/*
 * Persists remit batches and answers the lookups around them: finding or creating today's open
 * batch, changing a batch total and checking a user group's access to a business unit. The nine
 * COLUMNS fix one order that CREATE, LOAD and readDataIntoObject all follow. bindFields fills the
 * eight non-id values for both create and store, which differ only in where the id goes. Lookups
 * go through firstID, which turns a single number into a long and gives -1 for nothing found, and
 * plain updates go through update. The open state is the status id that openStatusID resolves for
 * type RB, code 1.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.RemitBatch;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Remit batches: the payments of a business unit booked together on a date, with their total. */
@Repository
public final class PDRemitBatch extends PersistenceDelegate<RemitBatch> implements IPDRemitBatch
{
	private static final String COLUMNS = "REMITBATCH_ID, BATCHNUMBER, STATUS_ID, TOTALAMOUNT, BATCHDATE, BUSINESSUNIT_ID, PAYMENTTYPE, SYSTEMUSER_ID, TIMESTAMP";

	public PDRemitBatch()
	{
		TABLENAME = "REMITBATCH";
		TABLENAME_ID = "REMITBATCH_ID";
		TABLE_FIELDS = COLUMNS;
		CREATE = "insert into REMITBATCH (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update REMITBATCH set BATCHNUMBER = ?, STATUS_ID = ?, TOTALAMOUNT = ?, BATCHDATE = ?, BUSINESSUNIT_ID = ?, PAYMENTTYPE = ?, SYSTEMUSER_ID = ?,"
				+ " TIMESTAMP = ? where REMITBATCH_ID = ?";
		LOAD = "select " + COLUMNS + " from REMITBATCH where REMITBATCH_ID = ?";
		REMOVE = "delete from REMITBATCH where REMITBATCH_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REMITBATCH where REMITBATCH_ID = ? for update";
	}

	/** A batch without a number is numbered by its id. */
	@Override
	public long create(PreparedStatement stmt, RemitBatch batch, long sysUserID) throws Exception
	{
		// The id is drawn before binding so a batch without a number can take it; for example, id
		// 42 gives batch number "42".
		long id = getTableNextID(Transaction.getConnection(), "REMITBATCH");
		if ( batch.getBatchNumber() == null )
			batch.setBatchNumber(String.valueOf(id));
		stmt.setLong(1, id);
		// The id takes parameter 1 of CREATE, so the other eight columns start at 2.
		bindFields(stmt, batch, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RemitBatch batch, long sysUserID) throws Exception
	{
		// In STORE the id comes last: bindFields fills parameters 1 to 8 and returns 9, which is
		// where the id goes.
		int index = bindFields(stmt, batch, sysUserID, 1);
		stmt.setLong(index, batch.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bindFields(PreparedStatement stmt, RemitBatch batch, long sysUserID, int index) throws SQLException
	{
		stmt.setString(index++, batch.getBatchNumber());
		// A batch without a status or business unit stores NULL, which readDataIntoObject turns
		// back into null.
		if ( batch.getStatus() != null )
			stmt.setLong(index++, batch.getStatus().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, batch.getTotalAmount());
		stmt.setDate(index++, batch.getBatchDate());
		if ( batch.getBusinessUnit() != null )
			stmt.setLong(index++, batch.getBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, batch.getPaymentType());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RemitBatch batch) throws Exception
	{
		stmt.setLong(1, batch.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, batch, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RemitBatch batch, int idx) throws SQLException
	{
		batch.setID(rs.getLong(idx++));
		batch.setBatchNumber(rs.getString(idx++));
		// getLong yields 0 for a NULL column, so wasNull is checked right after the read to tell a
		// missing status from id 0. The same holds for the business unit below.
		long id = rs.getLong(idx++);
		batch.setStatus(rs.wasNull() ? null : new Status(id));
		batch.setTotalAmount(rs.getDouble(idx++));
		batch.setBatchDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		batch.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		batch.setPaymentType(rs.getInt(idx++));
		batch.setSystemUserID(rs.getLong(idx++));
		batch.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column, so a caller can go on reading further columns
		// from the same row.
		return idx;
	}

	private long openStatusID() throws ServerArchipelException
	{
		// The session's locale is used when there is a session, and the JVM default otherwise.
		return appServerCache.getStatusID("RB", "1", getSession() != null ? getSession().getLocale() : Locale.getDefault());
	}

	/** Fills the batch from the open batch (status RB/1) of the business unit, date and payment type, if there is one. */
	@Override
	public void loadOpenRemitBatchForBUDateAndPaymentType(RemitBatch remitBatch, long buID, Date date, int paymentType) throws ServerArchipelException
	{
		// Several open batches for the same key resolve to the lowest id. With none, the passed
		// batch is left as it was.
		long id = firstID("select REMITBATCH_ID from REMITBATCH where BUSINESSUNIT_ID = ? and BATCHDATE = ? and PAYMENTTYPE = ? and STATUS_ID = ?"
				+ " order by REMITBATCH_ID", buID, date, paymentType, openStatusID());
		if ( id > 0 )
		{
			remitBatch.setID(id);
			loadInfo(remitBatch);
		}
	}

	/**
	 * Today's open batch of the business unit (the customer's default one when none is given);
	 * a new empty one when there is none.
	 */
	@Override
	public RemitBatch findRemitBatchOrCreateNewOne(long customerID, BusinessUnit invoiceBusinessUnit) throws ServerArchipelException
	{
		long buID = invoiceBusinessUnit != null ? invoiceBusinessUnit.getID()
				: firstID("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
		// A java.sql.Date built from the current time, used both to find a batch and to date a new
		// one.
		Date today = new Date(System.currentTimeMillis());
		// Unlike loadOpenRemitBatchForBUDateAndPaymentType, this match leaves out the payment
		// type, so any open batch of the day is reused.
		long id = firstID("select REMITBATCH_ID from REMITBATCH where BUSINESSUNIT_ID = ? and BATCHDATE = ? and STATUS_ID = ? order by REMITBATCH_ID", buID, today,
				openStatusID());
		RemitBatch batch = new RemitBatch(id);
		if ( id > 0 )
		{
			loadInfo(batch);
			return batch;
		}
		batch.setBusinessUnit(new BusinessUnit(buID));
		batch.setBatchDate(today);
		batch.setTotalAmount(0);
		batch.setStatus(new Status(openStatusID()));
		create(batch);
		return batch;
	}

	@Override
	public void increaseRBTotalAmount(long remitBatchID, double amount) throws ServerArchipelException
	{
		// coalesce lets the first amount land on a NULL total: NULL plus 25.50 stores 25.50 rather
		// than NULL.
		update("update REMITBATCH set TOTALAMOUNT = coalesce(TOTALAMOUNT, 0) + ? where REMITBATCH_ID = ?", amount, remitBatchID);
	}

	@Override
	public void updateRBTotalAmount(long remitID, double totalBatchAmount) throws ServerArchipelException
	{
		update("update REMITBATCH set TOTALAMOUNT = ? where REMITBATCH_ID = ?", totalBatchAmount, remitID);
	}

	/** The lowest route number of the invoices paid in the batch. */
	@Override
	public void getMinRouteForRemitBatch(RemitBatch rb) throws ServerArchipelException
	{
		// min over no rows gives one NULL row, which firstID maps to -1, so a batch with no paid
		// invoices gets -1.
		rb.setMinRouteNumber(firstID("select min(R.ROUTENUMBER) from ARTRANSACTION AT join INVOICEHEADER IH on IH.INVOICEHEADER_ID = AT.INVOICEHEADER_ID"
				+ " join ROUTE R on R.ROUTE_ID = IH.ROUTE_ID where AT.REMITBATCH_ID = ?", rb.getID()));
	}

	/**
	 * Whether the current user's group may work in the business unit (the customer's default one
	 * when none is given).
	 */
	@Override
	public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException
	{
		// Without a session, profile or user group, the answer is false before any query runs.
		if ( getSession() == null || getSession().getSysUserProfile() == null || getSession().getSysUserProfile().getUserGroup() == null )
			return false;
		long buID = businessUnitID > 0 ? businessUnitID : firstID("select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
		// count(*) always returns a row, so zero matching rows gives 0 and the result false.
		return firstID("select count(*) from BUSINESSUNITSPERUSERGROUP where USERGROUP_ID = ? and BUSINESSUNIT_ID = ?",
				getSession().getSysUserProfile().getUserGroup().getID(), buID) > 0;
	}

	/** The first column of the first row as a number; -1 when there is no row or it is null. */
	private long firstID(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if ( !rs.next() )
				return -1;
			long value = rs.getLong(1);
			// getLong reads NULL as 0, so wasNull separates a NULL result from a real 0.
			return rs.wasNull() ? -1 : value;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when the handler returns, and the failure then looks like no row.
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
