/*
 * A serializable persistent record shaped like MultiReadScanBatchContKnt, holding an ID code, a
 * last scan time, a sub-batch number, a timestamp, a unique item batch number kept as text, and
 * the batch it belongs to, each behind a plain accessor.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

/**
 * No constructor is declared, so only the implicit no-argument one exists; unlike
 * MultiReadScanBatchContKnt there is no constructor taking an id.
 */
public class MultiReadScanBatchContents extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String iDCode;
	private Timestamp lastScanTimestamp;
	private int subBatchNumber;
	private Timestamp timestamp;
	private String uniqueItemBatchNumber;
	/**
	 * The batch is held as an object reference; setting it does not register this record with the
	 * batch, which has no fields.
	 */
	private MultiReadScanBatch multiReadScanBatch;

	public void setIDCode(String iDCode)
	{
		this.iDCode = iDCode;
	}

	public void setLastScanTimestamp(Timestamp lastScanTimestamp)
	{
		this.lastScanTimestamp = lastScanTimestamp;
	}

	public void setSubBatchNumber(int subBatchNumber)
	{
		this.subBatchNumber = subBatchNumber;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setUniqueItemBatchNumber(String uniqueItemBatchNumber)
	{
		this.uniqueItemBatchNumber = uniqueItemBatchNumber;
	}

	public void setMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch)
	{
		this.multiReadScanBatch = multiReadScanBatch;
	}


	public String getIDCode()
	{
		return iDCode;
	}

	public Timestamp getLastScanTimestamp()
	{
		return lastScanTimestamp;
	}

	public int getSubBatchNumber()
	{
		return subBatchNumber;
	}

	public String getUniqueItemBatchNumber()
	{
		return uniqueItemBatchNumber;
	}

	public MultiReadScanBatch getMultiReadScanBatch()
	{
		return multiReadScanBatch;
	}
}
