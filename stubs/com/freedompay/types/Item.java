/* Stand-in for outside code that cannot be had here: a generated type of the FreedomPay Freeway card gateway web service, with the members the program calls only. */
package com.freedompay.types;

public class Item
{
	private String custom1;

	public String getCustom1()
	{
		return custom1;
	}

	public void setCustom1(String custom1)
	{
		this.custom1 = custom1;
	}

	private String productName;

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	private String productSKU;

	public String getProductSKU()
	{
		return productSKU;
	}

	public void setProductSKU(String productSKU)
	{
		this.productSKU = productSKU;
	}

	private String productCode;

	public String getProductCode()
	{
		return productCode;
	}

	public void setProductCode(String productCode)
	{
		this.productCode = productCode;
	}

	private String productDescription;

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	private String quantity;

	public String getQuantity()
	{
		return quantity;
	}

	public void setQuantity(String quantity)
	{
		this.quantity = quantity;
	}

	private String unitPrice;

	public String getUnitPrice()
	{
		return unitPrice;
	}

	public void setUnitPrice(String unitPrice)
	{
		this.unitPrice = unitPrice;
	}

	private String totalAmount;

	public String getTotalAmount()
	{
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount)
	{
		this.totalAmount = totalAmount;
	}

	private String taxAmount;

	public String getTaxAmount()
	{
		return taxAmount;
	}

	public void setTaxAmount(String taxAmount)
	{
		this.taxAmount = taxAmount;
	}

	private String discountAmount;

	public String getDiscountAmount()
	{
		return discountAmount;
	}

	public void setDiscountAmount(String discountAmount)
	{
		this.discountAmount = discountAmount;
	}

	private String unitOfMeasure;

	public String getUnitOfMeasure()
	{
		return unitOfMeasure;
	}

	public void setUnitOfMeasure(String unitOfMeasure)
	{
		this.unitOfMeasure = unitOfMeasure;
	}

	private String saleCode;

	public String getSaleCode()
	{
		return saleCode;
	}

	public void setSaleCode(String saleCode)
	{
		this.saleCode = saleCode;
	}

	private String taxIncludedFlag;

	public String getTaxIncludedFlag()
	{
		return taxIncludedFlag;
	}

	public void setTaxIncludedFlag(String taxIncludedFlag)
	{
		this.taxIncludedFlag = taxIncludedFlag;
	}

	private String commodityCode;

	public String getCommodityCode()
	{
		return commodityCode;
	}

	public void setCommodityCode(String commodityCode)
	{
		this.commodityCode = commodityCode;
	}
}
