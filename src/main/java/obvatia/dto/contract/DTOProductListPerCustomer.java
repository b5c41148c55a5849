/*
 * Identifies a customer's product by three ids, for product, size definition and finishing method,
 * on a persistent object built with or without an id.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

/** A customer's product by its product, size and finishing method ids. */
public class DTOProductListPerCustomer extends PersistentObject
{
	/**
	 * The three ids default to 0 when not set, and nothing here checks that they were set.
	 */
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;

	public DTOProductListPerCustomer()
	{
	}

	public DTOProductListPerCustomer(long id)
	{
		super(id);
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}
}
