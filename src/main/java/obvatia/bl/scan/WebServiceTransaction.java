/*
 * Holds one record of a change to be reported to a web service: the table and record changed, the
 * action, the scan and customer it belongs to, when it was created and whether it has been
 * processed. Plain getters and setters keep these values, and the id is left to PersistentObject.
 */
package obvatia.bl.scan;

import java.sql.Timestamp;

import obvatia.bl.PersistentObject;

/** A change to a unique item that the customer's web service is to be told of (action U, I, D). */
public class WebServiceTransaction extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String tableName;
	private long recordID;
	private String action;
	/**
	 * scanID and customerID are primitive longs, so they read 0 until set; there is no null case.
	 */
	private long scanID;
	private long customerID;
	private Timestamp creationDate;
	/**
	 * A new instance starts with processed false until setProcessed(true) is called.
	 */
	private boolean processed;

	public WebServiceTransaction()
	{
		// Without an id, the constructor hands -1 to PersistentObject.
		super(-1);
	}

	public WebServiceTransaction(long id)
	{
		super(id);
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public long getRecordID()
	{
		return recordID;
	}

	public void setRecordID(long recordID)
	{
		this.recordID = recordID;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public long getScanID()
	{
		return scanID;
	}

	public void setScanID(long scanID)
	{
		this.scanID = scanID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Timestamp getCreationDate()
	{
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate)
	{
		this.creationDate = creationDate;
	}

	public boolean isProcessed()
	{
		return processed;
	}

	public void setProcessed(boolean processed)
	{
		this.processed = processed;
	}
}
