/*
 * Persists the control rows of tax service batches, keyed by BATCHID, through the
 * PersistenceDelegate statements. It also reads and updates a batch's status directly and writes a
 * tax status into the extra info of a batch's invoices. When locating a row, a positive batch ID
 * takes precedence over the generic ID, and loadInfo sets both to BATCHID. The update helper binds
 * values positionally and passes errors to the server handler.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.VertexBatchControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The batches of invoices sent to the tax service: batch id, status, plant and whether it posts (distribution) or quotes (VERTEXBATCHCONTROL, keyed by BATCHID). */
@Repository
public final class PDVertexBatchControl extends PersistenceDelegate<VertexBatchControl> implements IPDVertexBatchControl
{
	public PDVertexBatchControl()
	{
		TABLENAME = "VERTEXBATCHCONTROL";
		TABLENAME_ID = "BATCHID";
		TABLE_FIELDS = "BATCHID, BATCHSTATUS, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DISTRIBUTIONBATCH";
		CREATE = "insert into VERTEXBATCHCONTROL (BATCHID, BATCHSTATUS, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DISTRIBUTIONBATCH) values (?, ?, ?, ?, ?, ?)";
		// STORE leaves DISTRIBUTIONBATCH unchanged, so the flag keeps its value from creation.
		STORE = "update VERTEXBATCHCONTROL set BATCHSTATUS = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHID = ?";
		LOAD = "select BATCHID, BATCHSTATUS, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP, DISTRIBUTIONBATCH from VERTEXBATCHCONTROL where BATCHID = ?";
		REMOVE = "delete from VERTEXBATCHCONTROL where BATCHID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from VERTEXBATCHCONTROL where BATCHID = ? for update";
	}

	/** A batch without batch id takes the next one of the sequence; the object's id is its batch id. */
	@Override
	public long create(PreparedStatement stmt, VertexBatchControl vbc, long sysUserID) throws Exception
	{
		// A batch ID of 0 or less takes the next table ID, which is written back to the object; a
		// positive batch ID is kept as given.
		long batchID = vbc.getBatchID() > 0 ? vbc.getBatchID() : getTableNextID(Transaction.getConnection(), "VERTEXBATCHCONTROL");
		vbc.setBatchID(batchID);
		stmt.setLong(1, batchID);
		stmt.setInt(2, vbc.getBatchStatus());
		stmt.setLong(3, vbc.getPlantID());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		// The flag is stored as "Y" or "N", and loadInfo reads any value other than "Y" as false.
		stmt.setString(6, vbc.isDistributionBatch() ? "Y" : "N");
		stmt.executeUpdate();
		return batchID;
	}

	@Override
	public void store(PreparedStatement stmt, VertexBatchControl vbc, long sysUserID) throws Exception
	{
		stmt.setInt(1, vbc.getBatchStatus());
		stmt.setLong(2, vbc.getPlantID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		// Falls back to the generic ID when the batch ID is not positive, the same rule loadInfo
		// uses.
		stmt.setLong(5, vbc.getBatchID() > 0 ? vbc.getBatchID() : vbc.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, VertexBatchControl vbc) throws Exception
	{
		stmt.setLong(1, vbc.getBatchID() > 0 ? vbc.getBatchID() : vbc.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The generic ID and the batch ID are both set to BATCHID.
			vbc.setID(rs.getLong(1));
			vbc.setBatchID(rs.getLong(1));
			vbc.setBatchStatus(rs.getInt(2));
			vbc.setPlantID(rs.getLong(3));
			vbc.setSystemUserID(rs.getLong(4));
			vbc.setTimestamp(rs.getTimestamp(5));
			vbc.setDistributionBatch("Y".equals(rs.getString(6)));
		}
	}

	/** The batch's status; -1 when there is no such batch. */
	@Override
	public int getBatchStatus(long batchID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement("select BATCHSTATUS from VERTEXBATCHCONTROL where BATCHID = ?");
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			// -1 can be told apart from a real status only if no status is ever -1.
			return rs.next() ? rs.getInt(1) : -1;
		}
		catch ( Exception e)
		{
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void updateVertexBatchControlStatus(long batchID, int status) throws ServerArchipelException
	{
		// Only the status and timestamp change; SYSTEMUSER_ID keeps its old value.
		update("update VERTEXBATCHCONTROL set BATCHSTATUS = ?, TIMESTAMP = ? where BATCHID = ?", status, new Timestamp(System.currentTimeMillis()), batchID);
	}

	/**
	 * The invoices of the batch (its tax service log's documents; the failing invoice when the
	 * batch names one) get the tax status in their extra info.
	 */
	@Override
	public void updateInvoiceHeaderTaxStatusToFailed(VertexBatchControl vbc, String taxStatus) throws ServerArchipelException
	{
		// The tax status must be numeric after trimming; otherwise parseInt throws before any
		// update runs.
		int status = Integer.parseInt(taxStatus.trim());
		// The invoice set is written into the SQL text, either as a one-ID list or as a subquery.
		// The subquery matches the log's document number against the invoice number cast to text.
		String invoices = vbc.getFaillingInvoiceID() > 0 ? "(" + vbc.getFaillingInvoiceID() + ")"
				: "(select IH.INVOICEHEADER_ID from INVOICEHEADER IH join VERTEXTRANSACTIONLOG VTL on VTL.DOCUMENTNUMBER = cast(IH.INVOICENUMBER as varchar(255))"
						+ " where VTL.BATCHID = " + vbc.getBatchID() + ")";
		// Together with the following insert this works as an upsert: invoices that have an extra
		// info row are updated, and those without one get a new row holding only the ID and the
		// tax status.
		update("update INVOICEHEADEREXTRAINFO set TAXSTATUS = ? where INVOICEHEADER_ID in " + invoices, status);
		// The not-exists condition keeps the insert from adding a second row for invoices the
		// update already handled.
		update("insert into INVOICEHEADEREXTRAINFO (INVOICEHEADER_ID, TAXSTATUS) select IH.INVOICEHEADER_ID, ? from INVOICEHEADER IH where IH.INVOICEHEADER_ID in "
				+ invoices + " and not exists (select 1 from INVOICEHEADEREXTRAINFO E where E.INVOICEHEADER_ID = IH.INVOICEHEADER_ID)", status);
	}

	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			// params[0] is bound to parameter 1; the statement is closed even when the update
			// fails.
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
