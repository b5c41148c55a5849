/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

import java.math.BigDecimal;

public class LineItemQSIType
{
	private Long lineItemNumber;

	public Long getLineItemNumber()
	{
		return lineItemNumber;
	}

	public void setLineItemNumber(Long lineItemNumber)
	{
		this.lineItemNumber = lineItemNumber;
	}

	private MeasureType quantity;

	public MeasureType getQuantity()
	{
		return quantity;
	}

	public void setQuantity(MeasureType quantity)
	{
		this.quantity = quantity;
	}

	private BigDecimal extendedPrice;

	public BigDecimal getExtendedPrice()
	{
		return extendedPrice;
	}

	public void setExtendedPrice(BigDecimal extendedPrice)
	{
		this.extendedPrice = extendedPrice;
	}

	private String materialCode;

	public String getMaterialCode()
	{
		return materialCode;
	}

	public void setMaterialCode(String materialCode)
	{
		this.materialCode = materialCode;
	}

	private SaleTransactionType transactionType;

	public SaleTransactionType getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(SaleTransactionType transactionType)
	{
		this.transactionType = transactionType;
	}

	private Product product;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	private FlexibleFields flexibleFields;

	public FlexibleFields getFlexibleFields()
	{
		return flexibleFields;
	}

	public void setFlexibleFields(FlexibleFields flexibleFields)
	{
		this.flexibleFields = flexibleFields;
	}
}
