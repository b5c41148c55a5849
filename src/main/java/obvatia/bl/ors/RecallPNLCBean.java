/*
 * Carries ids for a pnl record, product, size and fm entry, plus an amount, a system user id and a
 * timestamp, as plain mutable fields with getters and setters. No value is checked or derived, and
 * a new instance has every number at 0 and a null timestamp.
 */
package obvatia.bl.ors;

import java.sql.Timestamp;

public class RecallPNLCBean
{
	private long pnlID;
	private long productID;
	private long sizeID;
	private long fmID;
	/**
	 * An int with no sign or range check, so a negative amount is stored as given.
	 */
	private int amount;
	private long systemUser;
	/**
	 * The setter stores the given Timestamp object itself, so later changes to that object show
	 * through the getter.
	 */
	private Timestamp timestamp;

	public long getPnlID()
	{
		return pnlID;
	}

	public void setPnlID(long pnlID)
	{
		this.pnlID = pnlID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public long getFmID()
	{
		return fmID;
	}

	public void setFmID(long fmID)
	{
		this.fmID = fmID;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public long getSystemUser()
	{
		return systemUser;
	}

	public void setSystemUser(long systemUser)
	{
		this.systemUser = systemUser;
	}

	public Timestamp getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp)
	{
		this.timestamp = timestamp;
	}
}
