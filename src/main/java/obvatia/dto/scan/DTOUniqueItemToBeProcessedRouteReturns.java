/*
 * Holds one unique item awaiting route-returns processing: its issue date, reason code id,
 * replacement work order id, primary id string, wearer and wearer-inventory end dates, and wearer
 * inventory id. It is a plain Serializable bean in which each setter stores the value and each
 * getter returns it, with no checks, so the dates and the primary id are null and the ids 0 until
 * set.
 */
package obvatia.dto.scan;

import java.io.Serializable;
import java.sql.Date;

public class DTOUniqueItemToBeProcessedRouteReturns implements Serializable
{
	/**
	 * Fixed so that serialized instances are checked against this value rather than against a
	 * computed one.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private Date issueDate;
	private long reasonCodeID;
	private long replacementWorkOrderID;
	private String uniqueItemPrimaryID;
	/**
	 * The end dates are java.sql.Date values and stay null when no date was set.
	 */
	private Date wearerEndDate;
	private Date wearerInventoryEndDate;
	private long wearerInventoryID;

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public Date getIssueDate()
	{
		return issueDate;
	}

	public void setIssueDate(Date issueDate)
	{
		this.issueDate = issueDate;
	}

	public long getReasonCodeID()
	{
		return reasonCodeID;
	}

	public void setReasonCodeID(long reasonCodeID)
	{
		this.reasonCodeID = reasonCodeID;
	}

	public long getReplacementWorkOrderID()
	{
		return replacementWorkOrderID;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID)
	{
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	public String getUniqueItemPrimaryID()
	{
		return uniqueItemPrimaryID;
	}

	public void setUniqueItemPrimaryID(String uniqueItemPrimaryID)
	{
		this.uniqueItemPrimaryID = uniqueItemPrimaryID;
	}

	public Date getWearerEndDate()
	{
		return wearerEndDate;
	}

	public void setWearerEndDate(Date wearerEndDate)
	{
		this.wearerEndDate = wearerEndDate;
	}

	public Date getWearerInventoryEndDate()
	{
		return wearerInventoryEndDate;
	}

	public void setWearerInventoryEndDate(Date wearerInventoryEndDate)
	{
		this.wearerInventoryEndDate = wearerInventoryEndDate;
	}

	public long getWearerInventoryID()
	{
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID)
	{
		this.wearerInventoryID = wearerInventoryID;
	}

}
