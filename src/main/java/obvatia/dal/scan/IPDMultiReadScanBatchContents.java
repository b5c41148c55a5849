/*
 * Adds to the generic persistence of multi-read batch contents a create-or-update for virtual
 * bundles and stack-check reads returning raw lists.
 */
package obvatia.dal.scan;

import java.util.ArrayList;

import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the contents of multi-read scan batches. */
public interface IPDMultiReadScanBatchContents extends IPersistenceDelegate<MultiReadScanBatchContents>
{
	void createOrUpdateContentsForVirtualBundles(MultiReadScanBatchContents contents) throws ServerArchipelException;

	/**
	 * The two grouped stack-check reads cover the whole batch.
	 */
	ArrayList getBatchContentsForStackCheckGrouped(long multiReadScanBatchID) throws ServerArchipelException;

	ArrayList getExceptionLinesForStackCheckGrouped(long multiReadScanBatchID) throws ServerArchipelException;

	/**
	 * Unlike the grouped reads, this one is limited to one sub-batch.
	 */
	ArrayList getBatchContentsForStackCheck(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException;
}
