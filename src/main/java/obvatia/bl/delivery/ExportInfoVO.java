/*
 * Plain value object holding customer, delivery scheme, product, size and finishing method IDs
 * plus a packing sequence. Every field is a primitive, so an unset ID reads 0 rather than null. It
 * defines no equals or hashCode, so two objects with equal fields are not equal as map keys.
 */
package obvatia.bl.delivery;

public class ExportInfoVO
{
	private long customerID;
	private long deliverySchemeID;
	private long productID;
	private long sizeID;
	private long finMethodID;
	private int packingSequence;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDeliverySchemeID()
	{
		return deliverySchemeID;
	}

	public void setDeliverySchemeID(long deliverySchemeID)
	{
		this.deliverySchemeID = deliverySchemeID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeID()
	{
		return sizeID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public long getFinMethodID()
	{
		return finMethodID;
	}

	public void setFinMethodID(long finMethodID)
	{
		this.finMethodID = finMethodID;
	}

	public int getPackingSequence()
	{
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence)
	{
		this.packingSequence = packingSequence;
	}
}
