/*
 * Adds to the generic persistence of multi-read scan batches three operations that each act on a
 * batch by its id and return an int.
 */
package obvatia.dal.scan;

import java.util.Map;

import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence and processing of multi-read scan batches. */
public interface IPDMultiReadScanBatch extends IPersistenceDelegate<MultiReadScanBatch>
{
	/**
	 * Takes only the batch and sub-batch, while doMultiReadProcedure also takes a screen type, an
	 * id-code operation and named parameters.
	 */
	int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException;

	int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException;

	int doStackCheckValidation(long multiReadScanBatchID, int stackSize) throws ServerArchipelException;
}
