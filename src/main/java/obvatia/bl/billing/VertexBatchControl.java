/*
 * Persists the control state of one batch: its batch id, plant id, an int status, the id of an
 * invoice recorded as failing, and a flag for distribution batches. Every field starts at 0 or
 * false until its setter runs.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class VertexBatchControl extends PersistentObject
{
	private long batchID;
	private int batchStatus;
	/**
	 * Reads 0 until it is set, so an unset value cannot be told apart from an explicit 0.
	 */
	private long faillingInvoiceID;
	private boolean distributionBatch;

	public VertexBatchControl()
	{
	}

	public VertexBatchControl(long id)
	{
		super(id);
	}

	public long getBatchID()
	{
		return batchID;
	}

	public int getBatchStatus()
	{
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus)
	{
		this.batchStatus = batchStatus;
	}

	public long getFaillingInvoiceID()
	{
		return faillingInvoiceID;
	}

	public void setFaillingInvoiceID(long faillingInvoiceID)
	{
		this.faillingInvoiceID = faillingInvoiceID;
	}

	public boolean isDistributionBatch()
	{
		return distributionBatch;
	}

	private long plantID;

	public void setPlantID(long plantID)
	{
		this.plantID = plantID;
	}

	/**
	 * The batch id can be changed after creation, and nothing ties it to the persisted id held in
	 * the base.
	 */
	public void setBatchID(long batchID)
	{
		this.batchID = batchID;
	}

	public void setDistributionBatch(boolean distributionBatch)
	{
		this.distributionBatch = distributionBatch;
	}

	public long getPlantID()
	{
		return plantID;
	}
}
