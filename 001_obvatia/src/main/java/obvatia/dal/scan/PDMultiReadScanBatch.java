package obvatia.dal.scan;

import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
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

	/** No job of the program runs the batch procedure (ScanService passes it on for a client only). */
	@Override
	public int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException
	{
		throw new UnsupportedOperationException("doMultiReadProcedureUnattended");
	}

	/** No job of the program runs the batch procedure (ScanService passes it on for a client only). */
	@Override
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params)
			throws ServerArchipelException
	{
		throw new UnsupportedOperationException("doMultiReadProcedure");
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
		return (int) (read - stackSize);
	}
}
