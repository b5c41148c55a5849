/*
 * A serializable persistent record of one scanned ID code in a batch, holding its sub-batch
 * number, scan time, its own timestamp and the batch it belongs to; every accessor stores or
 * returns a field unchanged.
 */
package obvatia.bl.scan;

import java.io.Serializable;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class MultiReadScanBatchContKnt extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String iDCode;
	private Timestamp scanTimestamp;
	private int subBatchNumber;
	private Timestamp timestamp;
	private MultiReadScanBatch multiReadScanBatch;

	/**
	 * Unlike the id constructor, this one passes no id and relies on the superclass's no-argument
	 * constructor running implicitly.
	 */
	public MultiReadScanBatchContKnt()
	{
	}

	public MultiReadScanBatchContKnt(long id)
	{
		super(id);
	}

	public String getIDCode()
	{
		return iDCode;
	}

	public Timestamp getScanTimestamp()
	{
		return scanTimestamp;
	}

	public int getSubBatchNumber()
	{
		return subBatchNumber;
	}

	/**
	 * Overrides the superclass getter so that it returns the timestamp given to this class's
	 * setter.
	 */
	@Override
	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public MultiReadScanBatch getMultiReadScanBatch()
	{
		return multiReadScanBatch;
	}

	public void setIDCode(String iDCode)
	{
		this.iDCode = iDCode;
	}

	public void setScanTimestamp(Timestamp scanTimestamp)
	{
		this.scanTimestamp = scanTimestamp;
	}

	public void setSubBatchNumber(int subBatchNumber)
	{
		this.subBatchNumber = subBatchNumber;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setMultiReadScanBatch(MultiReadScanBatch multiReadScanBatch)
	{
		this.multiReadScanBatch = multiReadScanBatch;
	}

}
