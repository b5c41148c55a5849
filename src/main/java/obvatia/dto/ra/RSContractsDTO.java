package obvatia.dto.ra;

import java.util.List;

/**
 * A regional service contract as the route assistant gets it, with its products.
 */
public class RSContractsDTO
{
	private long contract_id;
	/**
	 * Stored as given and null until set. The getter returns this same list, so changes through it
	 * show here.
	 */
	private List<RSContractProdDTO> rsContractProducList;

	public long getContract_id()
	{
		return contract_id;
	}

	public void setContract_id(long contract_id)
	{
		this.contract_id = contract_id;
	}

	public List<RSContractProdDTO> getRsContractProducList()
	{
		return rsContractProducList;
	}

	public void setRsContractProducList(List<RSContractProdDTO> rsContractProducList)
	{
		this.rsContractProducList = rsContractProducList;
	}
}
