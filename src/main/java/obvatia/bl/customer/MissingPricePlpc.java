/*
 * Flattens one product list entry of a customer into a plain report row. The factory copies the
 * entry id, the customer id, number and name, the product code, the product description in the
 * requested language, and the size and finishing method codes. The price type, the price sub type
 * and the delivery scheme are left for the caller or the three-argument factory to set.
 */
package obvatia.bl.customer;

import obvatia.bl.DescriptionObject;

/**
 * A product of a customer that misses a price of a price type (and sub type), for the missing prices report.
 */
public class MissingPricePlpc
{
	private long productListPerCustomerID;
	private long customerID;
	private long customerNumber;
	private String customerName;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String finishingMethodCode;
	private int priceType;
	private int priceSubType;

	public MissingPricePlpc()
	{
	}

	public long getProductListPerCustomerID()
	{
		return productListPerCustomerID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID)
	{
		this.productListPerCustomerID = productListPerCustomerID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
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

	public String getSizeCode()
	{
		return sizeCode;
	}

	public void setSizeCode(String sizeCode)
	{
		this.sizeCode = sizeCode;
	}

	public String getFinishingMethodCode()
	{
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode)
	{
		this.finishingMethodCode = finishingMethodCode;
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
	}

	public int getPriceSubType()
	{
		return priceSubType;
	}

	public void setPriceSubType(int priceSubType)
	{
		this.priceSubType = priceSubType;
	}

	/**
	 * The report line of a product of a customer, with the product described in the given language.
	 */
	/** As createFromPlpc(plpc, language), for the price of the delivery scheme (its frequency) that is missing. */
	public static MissingPricePlpc createFromPlpc(ProductListPerCustomer plpc, Language language, DeliveryScheme deliveryScheme)
	{
		// Builds the row through the two-argument factory first and then only adds the delivery
		// scheme, so both paths fill the same fields.
		MissingPricePlpc missing = createFromPlpc(plpc, language);
		missing.setDeliveryScheme(deliveryScheme);
		return missing;
	}

	public static MissingPricePlpc createFromPlpc(ProductListPerCustomer plpc, Language language)
	{
		MissingPricePlpc missing = new MissingPricePlpc();
		// The entry id is always copied, so plpc itself must not be null: getID is called on it
		// before any check.
		missing.setProductListPerCustomerID(plpc.getID());
		// Each related object is checked for null on its own, so a missing customer, product, size
		// or finishing method only leaves its fields at null or 0. For example, an entry without a
		// size gets a null size code but still gets its product code.
		if (plpc.getCustomer() != null)
		{
			missing.setCustomerID(plpc.getCustomer().getID());
			missing.setCustomerNumber(plpc.getCustomer().getNumber());
			missing.setCustomerName(plpc.getCustomer().getName());
		}
		if (plpc.getProduct() != null)
		{
			missing.setProductCode(plpc.getProduct().getCode());
			// The description is looked up for the given language; when none is found, the row
			// gets a null description instead of failing.
			DescriptionObject description = plpc.getProduct().getDescription(language);
			missing.setProductDescription(description != null ? description.getDescription() : null);
		}
		if (plpc.getSizeDefinition() != null)
		{
			missing.setSizeCode(plpc.getSizeDefinition().getCode());
		}
		if (plpc.getFinishingMethod() != null)
		{
			missing.setFinishingMethodCode(plpc.getFinishingMethod().getCode());
		}
		return missing;
	}

	/**
	 * An ordinary field like the others, even though it is declared after the factories. It stays
	 * null unless the three-argument factory or the setter fills it.
	 */
	private DeliveryScheme deliveryScheme;

	public DeliveryScheme getDeliveryScheme()
	{
		return deliveryScheme;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme)
	{
		this.deliveryScheme = deliveryScheme;
	}
}
