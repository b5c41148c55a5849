/*
 * Reads and writes cleanroom batch rows, both as whole objects and through single-column updates
 * for status, closing, completion, rejection, cart and wash cycle. The constructor builds the
 * inherited statement strings from the one FIELDS list, and bind and read walk the columns in that
 * same order, so the three must stay aligned. The batch number is stored as text but read and
 * compared as a number.
 */
package obvatia.dal.ors;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The cleanroom batches (CLEANROOMBATCH); status 0 open, 2 completed, 3 rejected. Their items are in
 * CLEANROOMBATCHCONTENT, their treatment scan is the one of the scans with the batch number.
 */
@Repository
public class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch
{
	private static final int STATUS_COMPLETED = 2;
	/**
	 * This column order fixes the placeholder order. bind writes these 19 values in this order and
	 * then the id, which CREATE puts last in its column list and STORE puts in its where clause,
	 * so one bind serves both. COMPLETIONDATE is not listed, so create and store never write it;
	 * only setCompletionDate does.
	 */
	private static final String FIELDS = "CLEANROOMBATCHNUMBER, BATCHSTATUS, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, TREATMENTTYPE_ID, REMARK, CHARACTERISTICSFILE, "
			+ "WASHCYCLENUMBER, INTERNALCART_ID, WORKSTATION_ID, CLOSINGWORKSTATION_ID, COMPLETIONWORKSTATION_ID, REJECTIONREASONCODE_ID, CREATIONUSER, "
			+ "CREATIONDATE, CLOSINGDATE, CLOSINGEMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Prefixes each column with the alias. The first column gets CB. here and the rest get it by
	 * replacing each comma-space. The result is the id followed by the 19 fields, which is the
	 * order read expects from column 1.
	 */
	private static final String SELECT = "select CB.CLEANROOMBATCH_ID, CB." + FIELDS.replace(", ", ", CB.") + " from CLEANROOMBATCH CB ";

	public PDCleanroomBatch()
	{
		CREATE = "insert into CLEANROOMBATCH (" + FIELDS + ", CLEANROOMBATCH_ID) values (" + getParams(20) + ")";
		LOAD = SELECT + "where CB.CLEANROOMBATCH_ID = ?";
		// Turns each comma into " = ?," and closes the last column with " = ?", e.g. "BATCHSTATUS
		// = ?, ... TIMESTAMP = ?".
		STORE = "update CLEANROOMBATCH set " + FIELDS.replace(",", " = ?,") + " = ? where CLEANROOMBATCH_ID = ?";
		REMOVE = "delete from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCH where CLEANROOMBATCH_ID = ? for update";
		TABLENAME = "CLEANROOMBATCH";
		TABLENAME_ID = "CLEANROOMBATCH_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatch batch, long sysUserID) throws Exception
	{
		// The id is taken before binding because bind writes it as the last parameter.
		batch.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCH"));
		bind(stmt, batch, sysUserID);
		stmt.executeUpdate();
		return batch.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatch batch, long sysUserID) throws Exception
	{
		bind(stmt, batch, sysUserID);
		// No row changed means the batch is gone. The NO_DATA_FOUND vendor code reports this
		// instead of letting the update pass silently.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the object's id, or a numeric NULL for a missing reference.
	 */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, CleanroomBatch b, long sysUserID) throws SQLException
	{
		int i = 1;
		// The numeric batch number is written as text; read takes it back with getLong.
		stmt.setString(i++, String.valueOf(b.getCleanRoomBatchNumber()));
		stmt.setInt(i++, b.getBatchStatus());
		setID(stmt, i++, b.getBusinessUnit());
		setID(stmt, i++, b.getPlantDepartment());
		setID(stmt, i++, b.getTreatmentType());
		stmt.setString(i++, b.getRemark());
		stmt.setString(i++, b.getCharacteristicsFile());
		stmt.setString(i++, b.getWashCycleNumber());
		setID(stmt, i++, b.getInternalCart());
		setID(stmt, i++, b.getWorkstation());
		setID(stmt, i++, b.getClosingWorkstation());
		setID(stmt, i++, b.getCompletionWorkstation());
		setID(stmt, i++, b.getRejectionReasonCode());
		stmt.setLong(i++, b.getCreationUser());
		stmt.setTimestamp(i++, b.getCreationDate());
		stmt.setTimestamp(i++, b.getClosingDate());
		setID(stmt, i++, b.getClosingEmployee());
		// Every create and store stamps the calling system user and the current time, overwriting
		// the values the object holds.
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// This is the last parameter: the inserted id in CREATE and the where-clause key in STORE.
		stmt.setLong(i, b.getID());
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		// getLong gives 0 for NULL, so wasNull tells a null column from a real 0.
		long id = rs.getLong(i);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * Fills the batch from a row of SELECT, with column 1 being the id. A null or negative
	 * reference id gives a null reference; any other id gives an object built from the id alone. A
	 * null CREATIONUSER or SYSTEMUSER_ID reads as 0.
	 */
	private static CleanroomBatch read(ResultSet rs, CleanroomBatch b) throws SQLException
	{
		int i = 1;
		b.setID(rs.getLong(i++));
		b.setCleanRoomBatchNumber(rs.getLong(i++));
		b.setBatchStatus(rs.getInt(i++));
		long id = id(rs, i++);
		b.setBusinessUnit(id < 0 ? null : new BusinessUnit(id));
		id = id(rs, i++);
		b.setPlantDepartment(id < 0 ? null : new PlantDepartment(id));
		id = id(rs, i++);
		b.setTreatmentType(id < 0 ? null : new TreatmentType(id));
		b.setRemark(rs.getString(i++));
		b.setCharacteristicsFile(rs.getString(i++));
		b.setWashCycleNumber(rs.getString(i++));
		id = id(rs, i++);
		b.setInternalCart(id < 0 ? null : new Cart(id));
		id = id(rs, i++);
		b.setWorkstation(id < 0 ? null : new Workstation(id));
		id = id(rs, i++);
		b.setClosingWorkstation(id < 0 ? null : new Workstation(id));
		id = id(rs, i++);
		b.setCompletionWorkstation(id < 0 ? null : new Workstation(id));
		id = id(rs, i++);
		b.setRejectionReasonCode(id < 0 ? null : new ReasonCode(id));
		b.setCreationUser(rs.getLong(i++));
		b.setCreationDate(rs.getTimestamp(i++));
		b.setClosingDate(rs.getTimestamp(i++));
		id = id(rs, i++);
		b.setClosingEmployee(id < 0 ? null : new Employee(id));
		b.setSystemUserID(rs.getLong(i++));
		b.setTimestamp(rs.getTimestamp(i));
		return b;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatch batch) throws Exception
	{
		// Only the id is bound. An empty result raises NO_DATA_FOUND rather than leaving the batch
		// unfilled.
		stmt.setLong(1, batch.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, batch);
		}
	}

	@Override
	public void changeCleanroomBatchStatus(CleanroomBatch batch) throws ServerArchipelException
	{
		ORSSql.update("update CLEANROOMBATCH set BATCHSTATUS = ? where CLEANROOMBATCH_ID = ?", batch.getBatchStatus(), batch.getID());
	}

	@Override
	public void changeTreatmentDocumentFileName(CleanroomBatch batch, String fileName) throws ServerArchipelException
	{
		ORSSql.update("update CLEANROOMBATCH set CHARACTERISTICSFILE = ? where CLEANROOMBATCH_ID = ?", fileName, batch.getID());
		// Keeps the object in step with the column just written.
		batch.setCharacteristicsFile(fileName);
	}

	@Override
	public void clearInternalCartForCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException
	{
		// Unlinks the cart on the batch side only; the CART row keeps its CLEANROOMBATCH_ID.
		ORSSql.update("update CLEANROOMBATCH set INTERNALCART_ID = null where CLEANROOMBATCH_ID = ?", batch.getID());
	}

	/** The latest treatment scan of the scans carrying the batch number; 0 when none. */
	@Override
	public long findTreatmentScanForCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException, SQLException
	{
		// The number is bound as text to match SCAN.BATCHNUMBER, and nvl turns an empty max into
		// 0. For example, batch 12 with treatment scans 30 and 41 gives 41.
		return ORSSql.queryLong("select nvl(max(TS.TREATMENTSCAN_ID), 0) from TREATMENTSCAN TS join SCAN S on S.SCAN_ID = TS.SCAN_ID where S.BATCHNUMBER = ?",
				String.valueOf(batch.getCleanRoomBatchNumber()));
	}

	@Override
	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchStatus, String primaryID) throws ServerArchipelException
	{
		// The exists test returns each batch once, even when the item has several content rows in
		// it.
		return ORSSql.query(SELECT + "where CB.BATCHSTATUS = ? and exists (select 1 from CLEANROOMBATCHCONTENT C join UNIQUEITEM UI on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID "
				+ "where C.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID and UI.PRIMARYID = ?) order by CB.CLEANROOMBATCH_ID", rs -> read(rs, new CleanroomBatch()),
				batchStatus, primaryID);
	}

	@Override
	public List<CleanroomBatch> getCleanroomBatchForRaggedItem(long raggedItemID) throws ServerArchipelException
	{
		// Uses the same exists test on RAGGEDITEM_ID, so a batch with two rows for the item is
		// listed once.
		return ORSSql.query(SELECT + "where exists (select 1 from CLEANROOMBATCHCONTENT C where C.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID and C.RAGGEDITEM_ID = ?) "
				+ "order by CB.CLEANROOMBATCH_ID", rs -> read(rs, new CleanroomBatch()), raggedItemID);
	}

	@Override
	public long getMaxBatchNumber() throws ServerArchipelException, SQLException
	{
		// The cast compares numbers, not text. With "9" and "10" stored, the text max would be 9
		// but this gives 10; no batch at all gives 0.
		return ORSSql.queryLong("select nvl(max(cast(CLEANROOMBATCHNUMBER as NUMBER(19))), 0) from CLEANROOMBATCH");
	}

	@Override
	public long getNumber(long cleanroomBatchID) throws ServerArchipelException
	{
		// Reads the text column as a long; an unknown id gives 0.
		return ORSSql.queryLong("select CLEANROOMBATCHNUMBER from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?", cleanroomBatchID);
	}

	@Override
	public void setClosingDate(CleanroomBatch batch) throws ServerArchipelException
	{
		// A missing closing workstation or employee is passed as null, which ORSSql binds as SQL
		// NULL, clearing that column.
		ORSSql.update("update CLEANROOMBATCH set CLOSINGDATE = ?, CLOSINGWORKSTATION_ID = ?, CLOSINGEMPLOYEE_ID = ? where CLEANROOMBATCH_ID = ?",
				batch.getClosingDate(), batch.getClosingWorkstation() != null ? batch.getClosingWorkstation().getID() : null,
				batch.getClosingEmployee() != null ? batch.getClosingEmployee().getID() : null, batch.getID());
	}

	/** The completion date is now. */
	@Override
	public void setCompletionDate(CleanroomBatch batch) throws ServerArchipelException
	{
		// Uses the server clock, not a date held by the batch. A missing completion workstation
		// clears the column.
		ORSSql.update("update CLEANROOMBATCH set COMPLETIONDATE = ?, COMPLETIONWORKSTATION_ID = ? where CLEANROOMBATCH_ID = ?", new Timestamp(System.currentTimeMillis()),
				batch.getCompletionWorkstation() != null ? batch.getCompletionWorkstation().getID() : null, batch.getID());
	}

	@Override
	public void storeWashCycleNumber(long cleanroomBatchID, String washCycleNumber) throws ServerArchipelException
	{
		ORSSql.update("update CLEANROOMBATCH set WASHCYCLENUMBER = ? where CLEANROOMBATCH_ID = ?", washCycleNumber, cleanroomBatchID);
	}

	@Override
	public void updateCleanroomBatchStatusToCompleted(List<Long> cleanroomBatchIDs) throws ServerArchipelException
	{
		// A null list does nothing and an empty one runs no statement. Each id gets its own
		// update, and a null id matches no row.
		if ( cleanroomBatchIDs == null )
			return;
		for ( Long id : cleanroomBatchIDs )
			ORSSql.update("update CLEANROOMBATCH set BATCHSTATUS = ? where CLEANROOMBATCH_ID = ?", STATUS_COMPLETED, id);
	}

	/** Stores status, rejection reason code and remark of the rejected batch. */
	@Override
	public void updateRejectedCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException
	{
		// The status is written as the object holds it. A missing reason code clears
		// REJECTIONREASONCODE_ID.
		ORSSql.update("update CLEANROOMBATCH set BATCHSTATUS = ?, REJECTIONREASONCODE_ID = ?, REMARK = ? where CLEANROOMBATCH_ID = ?", batch.getBatchStatus(),
				batch.getRejectionReasonCode() != null ? batch.getRejectionReasonCode().getID() : null, batch.getRemark(), batch.getID());
	}
}
