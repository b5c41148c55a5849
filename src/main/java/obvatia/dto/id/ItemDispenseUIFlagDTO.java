/*
 * Serializable record tying a flag id to a unique item id, with the date the flag was raised; it
 * has only plain getters and setters and no validation.
 */
package obvatia.dto.id;

import java.io.Serializable;

public class ItemDispenseUIFlagDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long flagId;
	/**
	 * Stored as a plain long, so no date check is done here, and it is 0 when never set.
	 */
	private long raisedDate;
	private long uniqueItemId;

	public void setFlagId(long flagId)
	{
		this.flagId = flagId;
	}

	public void setUniqueItemId(long uniqueItemId)
	{
		this.uniqueItemId = uniqueItemId;
	}

	/** The date the flag was raised, as a yyyymmdd number. */
	public long getRaisedDate()
	{
		return raisedDate;
	}

	public void setRaisedDate(long raisedDate)
	{
		this.raisedDate = raisedDate;
	}

	public long getFlagId()
	{
		return flagId;
	}

	public long getUniqueItemId()
	{
		return uniqueItemId;
	}
}
