package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadScanBatchContKnt;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the counted contents of multi-read scan batches. */
public interface IPDMultiReadScanBatchContKnt extends IPersistenceDelegate<MultiReadScanBatchContKnt>
{
}
