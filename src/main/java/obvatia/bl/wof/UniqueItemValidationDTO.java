/*
 * Serializable holder of a unique item's ID, its primary and secondary codes, a pool-item number
 * and a primary flag. It has plain setters and getters only.
 */
package obvatia.bl.wof;

import java.io.Serializable;

public class UniqueItemValidationDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int poolItem;
	private boolean primary;
	/**
	 * The code fields are the only nullable ones; they stay null until they are set.
	 */
	private String primaryCode;
	private String secondaryCode;
	private long uniqueItemID;

	public void setPoolItem(int poolItem)
	{
		this.poolItem = poolItem;
	}

	public void setPrimary(boolean primary)
	{
		this.primary = primary;
	}

	public void setPrimaryCode(String primaryCode)
	{
		this.primaryCode = primaryCode;
	}

	public void setSecondaryCode(String secondaryCode)
	{
		this.secondaryCode = secondaryCode;
	}

	public void setUniqueItemID(long uniqueItemID)
	{
		this.uniqueItemID = uniqueItemID;
	}

	public int getPoolItem()
	{
		return poolItem;
	}

	public boolean isPrimary()
	{
		return primary;
	}

	public String getPrimaryCode()
	{
		return primaryCode;
	}

	public String getSecondaryCode()
	{
		return secondaryCode;
	}

	public long getUniqueItemID()
	{
		return uniqueItemID;
	}
}
