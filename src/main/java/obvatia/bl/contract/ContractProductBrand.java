/*
 * Links a contract product to a contract brand by id. It also keeps the product's id, size
 * definition id and finishing method id, code and description. All links are primitive ids rather
 * than object references, and nothing here loads or checks them against ContractProduct.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract product in a brand of its contract (CONTRACTPRODUCTBRAND). */
public class ContractProductBrand extends PersistentObject
{
	/**
	 * The ids are primitive longs, so a new instance holds 0 in each. That cannot be told apart
	 * from an id that really is 0.
	 */
	private long contractBrandID;
	private long contractProductID;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	/**
	 * Code and description are null on a new instance, not empty strings. They are stored as given
	 * and not refreshed from the product.
	 */
	private String productCode;
	private String productDescription;

	public ContractProductBrand()
	{
	}

	public ContractProductBrand(long id)
	{
		super(id);
	}

	public long getContractBrandID()
	{
		return contractBrandID;
	}

	public void setContractBrandID(long contractBrandID)
	{
		this.contractBrandID = contractBrandID;
	}

	public long getContractProductID()
	{
		return contractProductID;
	}

	public void setContractProductID(long contractProductID)
	{
		this.contractProductID = contractProductID;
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

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}
}
