package obvatia.dto.ra;

/**
 * A rent price per number of changes a week of a contract product, as the route assistant gets it (no price: null).
 */
public class RSContractProdChngDTO
{
	/**
	 * Id of the owning contract product. It is a long, so it reads 0 when never set.
	 */
	private long rsContractProdDto_id;
	private int changes;
	/**
	 * Boxed so that no price stays null rather than 0.0. Unboxing a null into a double throws.
	 */
	private Double rentPrice;

	public long getRsContractProdDto_id()
	{
		return rsContractProdDto_id;
	}

	public void setRsContractProdDto_id(long rsContractProdDto_id)
	{
		this.rsContractProdDto_id = rsContractProdDto_id;
	}

	public int getChanges()
	{
		return changes;
	}

	public void setChanges(int changes)
	{
		this.changes = changes;
	}

	public Double getRentPrice()
	{
		return rentPrice;
	}

	public void setRentPrice(Double rentPrice)
	{
		this.rentPrice = rentPrice;
	}
}
