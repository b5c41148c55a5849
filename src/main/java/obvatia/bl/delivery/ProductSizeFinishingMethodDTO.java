/*
 * Holds three final ids that are set once in the constructor and exposed only by getters, so a key
 * cannot change after it is put in a hash map.
 */
package obvatia.bl.delivery;

/** A product in a size and finishing method; equal when all three ids are equal (a map key). */
public class ProductSizeFinishingMethodDTO
{
	private final long productID;
	private final long sizeID;
	private final long finishingMethodID;

	public ProductSizeFinishingMethodDTO(long productID, long sizeID, long finishingMethodID)
	{
		this.productID = productID;
		this.sizeID = sizeID;
		this.finishingMethodID = finishingMethodID;
	}

	public long getProductID()
	{
		return productID;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so equals(null) returns false without a cast.
		if (!(obj instanceof ProductSizeFinishingMethodDTO))
			return false;
		ProductSizeFinishingMethodDTO other = (ProductSizeFinishingMethodDTO) obj;
		return productID == other.productID && sizeID == other.sizeID && finishingMethodID == other.finishingMethodID;
	}

	@Override
	public int hashCode()
	{
		// Combines the three hashes with base 31, as in 1*961 + 2*31 + 3 = 1026 for ids 1, 2 and
		// 3; a large product wraps around in int arithmetic, which hashing tolerates.
		return Long.hashCode(productID) * 31 * 31 + Long.hashCode(sizeID) * 31 + Long.hashCode(finishingMethodID);
	}
}
