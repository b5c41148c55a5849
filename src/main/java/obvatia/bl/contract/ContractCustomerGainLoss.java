/*
 * Pairs a lost contract customer's competitor with the reason for the loss; both are object
 * references that start as null and are replaced whole by their setters, with no check that they
 * belong together.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.GainLostReason;

/** Why a contract customer was lost and to which competitor (CONTRACTCUSTOMERGAINLOSS). */
public class ContractCustomerGainLoss extends PersistentObject
{
	private Competitor lostCompetitor;
	private GainLostReason lostReason;

	public ContractCustomerGainLoss()
	{
	}

	public ContractCustomerGainLoss(long id)
	{
		super(id);
	}

	public Competitor getLostCompetitor()
	{
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor)
	{
		this.lostCompetitor = lostCompetitor;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}
}
