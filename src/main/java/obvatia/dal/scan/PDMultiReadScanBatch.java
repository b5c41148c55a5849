package obvatia.dal.scan;

import java.sql.Date;
import java.sql.Savepoint;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Repository;

import obvatia.bl.Main;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The multi-read scan batches (MULTIREADSCANBATCH): the ID codes an RFID reader read at once, in MULTIREADSCANBATCHCONTENTS. */
@Repository
public class PDMultiReadScanBatch extends PersistenceDelegate<MultiReadScanBatch> implements IPDMultiReadScanBatch
{
	public PDMultiReadScanBatch()
	{
		TABLENAME = "MULTIREADSCANBATCH";
		TABLENAME_ID = "MULTIREADSCANBATCH_ID";
	}

	/**
	 * The sub batch of an unattended reader: each garment read is scanned, accepted, under the
	 * multi-read transaction type of the session's workstation (an in scan when it has none), at
	 * the time it was read. Returns the number of garments scanned.
	 */
	@Override
	public int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException
	{
		// Only the first row returned is used. A workstation without a multi-read transaction type
		// yields no row.
		List<Long> types = GarmentJdbc.queryList("select MULTIREADTRANSACTIONTYPE_ID from WORKSTATION where CODE = ? and MULTIREADTRANSACTIONTYPE_ID is not null",
				rs -> rs.getLong(1), getSession().getWorkstationCode());
		// With no type configured, the garments are scanned as in scans.
		int scanType = types.isEmpty() ? (int) ScanProcedures.TRANSACTION_INSCAN : types.get(0).intValue();
		return scanSubBatch(scanType, multiReadScanBatchID, subBatchNumber, true, true);
	}

	/**
	 * The sub batch read on a scan screen: each garment of the session's business unit read
	 * (every code once, codes of no such garment and ragged garments left out) is scanned under
	 * the screen's scan type as ScanProcedures takes it (2 and 95 out scans, any other an in scan
	 * of that transaction type); operationOnIDCodes 0 only records the scans, any other value
	 * accepts them. No caller puts anything in params. A garment whose scan fails is left out,
	 * its changes undone. Returns the number of garments scanned.
	 */
	@Override
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params)
			throws ServerArchipelException
	{
		return scanSubBatch(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes != 0, false);
	}

	/**
	 * Scans the reads of one sub batch in reading order and returns how many scans went through.
	 * accept is passed on to processScan; atReadTime uses each read's last scan time as the scan
	 * date.
	 */
	private int scanSubBatch(int scanType, long multiReadScanBatchID, int subBatchNumber, boolean accept, boolean atReadTime) throws ServerArchipelException
	{
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		List<?> reads = Main.getBean(IPDMultiReadScanBatchContents.class).getBatchContentsForStackCheck(multiReadScanBatchID, subBatchNumber);
		long businessUnitID = getSession().getCurrentBusinessUnit().getID();
		Set<String> codes = new HashSet<>();
		int scanned = 0;
		for ( Object o : reads )
		{
			MultiReadScanBatchContents read = (MultiReadScanBatchContents) o;
			// A code read several times is scanned only once, with its first read.
			if ( !codes.add(read.getIDCode()) )
				continue;
			UniqueItem ui = scanProcedures.getUniqueItemByIDCode(businessUnitID, read.getIDCode(), true);
			// Codes of no garment of the business unit are skipped and not counted.
			if ( ui == null )
				continue;
			// A read without a last scan time, or any read when atReadTime is off, passes null as
			// the scan date.
			Date readAt = atReadTime && read.getLastScanTimestamp() != null ? new Date(read.getLastScanTimestamp().getTime()) : null;
			// Each garment gets its own savepoint, so a scan that throws undoes only its own
			// changes and the loop goes on with the next code.
			Savepoint savepoint = Transaction.setSavepoint();
			try
			{
				scanProcedures.processScan(ui.getID(), null, scanType, accept, null, readAt, -1, -1, -1, -1, null, -1, null, -1, null, null, 0, -1,
						-1, -1);
				Transaction.releaseSavepoint(savepoint);
				scanned++;
			}
			catch (Exception e)
			{
				// The error is only logged, and the garment is not counted.
				Transaction.rollback(savepoint);
				ExceptionHandlerServer.handleWithLogOnly(e, "multi-read scan of " + read.getIDCode());
			}
		}
		return scanned;
	}

	/**
	 * The garments read in the batch (different codes of unique items) against the size of the
	 * stack: 0 when the stack is complete, negative when garments are missing (-1: one), positive
	 * when more were read.
	 */
	@Override
	public int doStackCheckValidation(long multiReadScanBatchID, int stackSize) throws ServerArchipelException
	{
		long read = GarmentJdbc.queryLong("select count(distinct C.IDCODE) from MULTIREADSCANBATCHCONTENTS C where C.MULTIREADSCANBATCH_ID = ? and exists "
				+ "(select 1 from UNIQUEITEM UI where UI.PRIMARYID = C.IDCODE or UI.SECONDARYID = C.IDCODE)", multiReadScanBatchID);
		// Counts distinct codes of the whole batch, all sub batches together. With 12 garments
		// read and a stack of 10 the result is 2; with 9 read it is -1.
		return (int) (read - stackSize);
	}
}
