/*
 * Carries the choice of what cleanroom pack notes are built from as plain fields: a per-batch
 * flag, a batch id and number, and a distribution point id with a delivery date. Each field has
 * its own getter and setter, and no method checks them or ties one field to another.
 */
package obvatia.bl.ors;

import java.sql.Date;

/**
 * What to make packing notes for from cleanroom batches: one batch, or a distribution point on a delivery date.
 */
public class DTOCleanroomInfo
{
	/**
	 * The flag is not linked to the other fields here, so callers decide which of the batch or
	 * distribution point fields to fill and read; a new instance has false, zeros and a null date.
	 */
	private boolean scanPerBatch;
	private long batchID;
	private long batchNumber;
	private long distribPointID;
	private Date deliveryDate;

	public boolean isScanPerBatch()
	{
		return scanPerBatch;
	}

	public void setScanPerBatch(boolean scanPerBatch)
	{
		this.scanPerBatch = scanPerBatch;
	}

	public long getBatchID()
	{
		return batchID;
	}

	public void setBatchID(long batchID)
	{
		this.batchID = batchID;
	}

	public long getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public long getDistribPointID()
	{
		return distribPointID;
	}

	public void setDistribPointID(long distribPointID)
	{
		this.distribPointID = distribPointID;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}
}
