package obvatia.dto.ra;

/**
 * A compliance delivery frequency of a contract product, as the route assistant gets it.
 */
public class RSContractProdComplDelFreqDTO
{
	private long rsContractProdDtoID;

	public long getRsContractProdDtoID()
	{
		return rsContractProdDtoID;
	}

	public void setRsContractProdDtoID(long rsContractProdDtoID)
	{
		this.rsContractProdDtoID = rsContractProdDtoID;
	}
}
