/*
 * Carries two on/off settings of a contract, internet ordering and soil count, each false on a new
 * instance until its setter is called; neither depends on the other.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The miscellaneous component of a contract (CONTRACTCOMPONENTMISC), keyed by the contract id. */
public class ContractComponentMisc extends PersistentObject
{
	private boolean internetOrdering;
	private boolean soilCount;

	public ContractComponentMisc()
	{
	}

	public ContractComponentMisc(long id)
	{
		super(id);
	}

	public boolean isInternetOrdering()
	{
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering)
	{
		this.internetOrdering = internetOrdering;
	}

	public boolean isSoilCount()
	{
		return soilCount;
	}

	public void setSoilCount(boolean soilCount)
	{
		this.soilCount = soilCount;
	}
}
