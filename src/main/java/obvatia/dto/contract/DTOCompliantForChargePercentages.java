/*
 * Holds three compliance counters: a target count to match and the counts for the loss and SR
 * charge percentages. All three are fixed by the constructor, since the fields are final and there
 * are no setters, so the values never change after creation.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** Counters of how many contract customers comply with the loss and SR charge percentages. */
public class DTOCompliantForChargePercentages
{
	private static final long serialVersionUID = 1L;

	private final int compliancyCounterToMatch;
	private final int compliancyCounterLossChargePercentage;
	private final int compliancyCounterSrChargePercentage;

	/**
	 * The argument order is target, loss, SR. All three are int, so a swap compiles, and no range
	 * check is made, so a negative count is kept as given.
	 */
	public DTOCompliantForChargePercentages(int compliancyCounterToMatch, int compliancyCounterLossChargePercentage, int compliancyCounterSrChargePercentage)
	{
		this.compliancyCounterToMatch = compliancyCounterToMatch;
		this.compliancyCounterLossChargePercentage = compliancyCounterLossChargePercentage;
		this.compliancyCounterSrChargePercentage = compliancyCounterSrChargePercentage;
	}

	public int getCompliancyCounterToMatch()
	{
		return compliancyCounterToMatch;
	}

	public int getCompliancyCounterLossChargePercentage()
	{
		return compliancyCounterLossChargePercentage;
	}

	public int getCompliancyCounterSrChargePercentage()
	{
		return compliancyCounterSrChargePercentage;
	}
}
