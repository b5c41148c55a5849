package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The link of a secondary contract to its primary contract (CONTRACTPRIMARYTOSECLINK). */
public class ContractPrimaryToSecLink extends PersistentObject
{
	/**
	 * Holds the primary contract only as an id; it is 0 until set and nothing here checks that it
	 * exists.
	 */
	private long primaryContractID;

	public ContractPrimaryToSecLink()
	{
	}

	public ContractPrimaryToSecLink(long id)
	{
		super(id);
	}

	public long getPrimaryContractID()
	{
		return primaryContractID;
	}

	public void setPrimaryContractID(long primaryContractID)
	{
		this.primaryContractID = primaryContractID;
	}
}
