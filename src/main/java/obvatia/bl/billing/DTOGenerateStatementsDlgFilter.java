/*
 * A serializable set of choices passed from a dialog to a statement run. It covers the business
 * unit, frequency, cut-off and statement dates, customer and chain ranges, sort order, and whether
 * zero amounts are included. It only stores what it is given.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/** What the statements dialog asks of a statement run (BillingMgr.generateStatement); sortOn -1: finance charges only. */
public class DTOGenerateStatementsDlgFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long defaultBUId;
	private long frequencyID;
	/**
	 * Both dates are held as long rather than Date, so the sender and the reader must agree on the
	 * unit.
	 */
	private long lcutOffDate;
	private long lstatementDate;
	/**
	 * The chain codes and the customer numbers each form a min/max pair. Nothing checks that min
	 * is at most max, or that either value is set.
	 */
	private String maxChainCode;
	private long maxCustNo;
	private String minChainCode;
	private long minCustNo;
	/**
	 * Stored as any int, with no range check in the class.
	 */
	private int sortOn;
	private boolean includeZeroAmount;

	public DTOGenerateStatementsDlgFilter()
	{
	}

	public long getDefaultBUId()
	{
		return defaultBUId;
	}

	public void setDefaultBUId(long defaultBUId)
	{
		this.defaultBUId = defaultBUId;
	}

	public long getFrequencyID()
	{
		return frequencyID;
	}

	public void setFrequencyID(long frequencyID)
	{
		this.frequencyID = frequencyID;
	}

	public long getLcutOffDate()
	{
		return lcutOffDate;
	}

	public void setLcutOffDate(long lcutOffDate)
	{
		this.lcutOffDate = lcutOffDate;
	}

	public long getLstatementDate()
	{
		return lstatementDate;
	}

	public void setLstatementDate(long lstatementDate)
	{
		this.lstatementDate = lstatementDate;
	}

	public String getMaxChainCode()
	{
		return maxChainCode;
	}

	public void setMaxChainCode(String maxChainCode)
	{
		this.maxChainCode = maxChainCode;
	}

	public long getMaxCustNo()
	{
		return maxCustNo;
	}

	public void setMaxCustNo(long maxCustNo)
	{
		this.maxCustNo = maxCustNo;
	}

	public String getMinChainCode()
	{
		return minChainCode;
	}

	public void setMinChainCode(String minChainCode)
	{
		this.minChainCode = minChainCode;
	}

	public long getMinCustNo()
	{
		return minCustNo;
	}

	public void setMinCustNo(long minCustNo)
	{
		this.minCustNo = minCustNo;
	}

	public int getSortOn()
	{
		return sortOn;
	}

	public void setSortOn(int sortOn)
	{
		this.sortOn = sortOn;
	}

	public boolean isIncludeZeroAmount()
	{
		return includeZeroAmount;
	}

	public void setIncludeZeroAmount(boolean includeZeroAmount)
	{
		this.includeZeroAmount = includeZeroAmount;
	}
}
