package obvatia.dto.ra;

/**
 * A compliance delivery frequency of a contract product, as the route assistant gets it.
 */
public class RSContractProdComplDelFreqDTO
{
	/**
	 * Id of the owning contract product. It reads 0 until set.
	 */
	private long rsContractProdDtoID;
	private int deliveryFrequency;

	public long getRsContractProdDtoID()
	{
		return rsContractProdDtoID;
	}

	public void setRsContractProdDtoID(long rsContractProdDtoID)
	{
		this.rsContractProdDtoID = rsContractProdDtoID;
	}

	/** A delivery frequency the contract product allows. */
	public int getDeliveryFrequency()
	{
		return deliveryFrequency;
	}

	/**
	 * Takes any int; nothing here checks the range.
	 */
	public void setDeliveryFrequency(int deliveryFrequency)
	{
		this.deliveryFrequency = deliveryFrequency;
	}
}
