/*
 * Flattens one product-list-per-customer entry into IDs and display text for contract, customer,
 * product, size and finishing method, with no behaviour beyond field access. It defines no
 * equality of its own, so two instances with the same IDs are distinct objects to sets and maps.
 * As a Serializable class with only primitive and String fields, it serializes without further
 * setup.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** A product of a customer on a contract (PRODUCTLISTPERCUSTOMER) that no contract product covers. */
public class DTOContractProductPLPC implements Serializable
{
	/**
	 * Fixed so serialized forms stay compatible across compatible field changes; changing it
	 * breaks reading earlier serialized instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * ID fields are primitive longs, so an unset ID reads as 0 and cannot be told apart from a
	 * stored 0.
	 */
	private long contractID;
	private long customerID;
	/**
	 * A String here, while DTOContractCustomerForQuantityControl holds the customer number as a
	 * long; converting between them needs parsing or formatting.
	 */
	private String customerNumber;
	private String customerName;
	/**
	 * The ID of the entry itself; productID, sizeDefinitionID and finishingMethodID identify what
	 * the entry points to, each followed by its display text, and no setter checks that an ID and
	 * its text belong together.
	 */
	private long productListPerCustomerID;
	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeDefinitionID;
	private String sizeDescription;
	private long finishingMethodID;
	private String finishingMethodDescription;

	public DTOContractProductPLPC()
	{
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getProductListPerCustomerID()
	{
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID)
	{
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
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

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeDescription()
	{
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription)
	{
		this.sizeDescription = sizeDescription;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public String getFinishingMethodDescription()
	{
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription)
	{
		this.finishingMethodDescription = finishingMethodDescription;
	}
}
