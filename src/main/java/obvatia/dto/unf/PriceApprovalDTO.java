package obvatia.dto.unf;

/**
 * The outcome of approving a price: record found, timestamp still the same, and whether the start date was set.
 */
public class PriceApprovalDTO
{
	/**
	 * Both checks start as passed, so a caller sets only the one that failed. allOk starts false
	 * and is true only once set.
	 */
	private boolean recordFound = true;
	private boolean timestampMatch = true;
	private boolean allOk;

	public boolean isRecordFound()
	{
		return recordFound;
	}

	public void setRecordFound(boolean recordFound)
	{
		this.recordFound = recordFound;
	}

	public boolean isTimestampMatch()
	{
		return timestampMatch;
	}

	public void setTimestampMatch(boolean timestampMatch)
	{
		this.timestampMatch = timestampMatch;
	}

	public boolean isAllOk()
	{
		return allOk;
	}

	public void setAllOk(boolean allOk)
	{
		this.allOk = allOk;
	}
}
