package obvatia.bl.billing;

public class DTOGenerateStatementsDlgFilter
{
	private long defaultBUId;
	private long frequencyID;
	private long lcutOffDate;
	private long lstatementDate;
	private String maxChainCode;
	private long maxCustNo;
	private String minChainCode;
	private long minCustNo;
	private int sortOn;
	private boolean includeZeroAmount;

	public DTOGenerateStatementsDlgFilter()
	{
	}

	public long getDefaultBUId()
	{
		return defaultBUId;
	}

	public long getFrequencyID()
	{
		return frequencyID;
	}

	public long getLcutOffDate()
	{
		return lcutOffDate;
	}

	public long getLstatementDate()
	{
		return lstatementDate;
	}

	public String getMaxChainCode()
	{
		return maxChainCode;
	}

	public long getMaxCustNo()
	{
		return maxCustNo;
	}

	public String getMinChainCode()
	{
		return minChainCode;
	}

	public long getMinCustNo()
	{
		return minCustNo;
	}

	public int getSortOn()
	{
		return sortOn;
	}

	public boolean isIncludeZeroAmount()
	{
		return includeZeroAmount;
	}
}
