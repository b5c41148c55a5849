/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A line of a quotation response: the taxes computed for the request line of the same number. */
public class LineItemQSOType
{
	private Long lineItemNumber;
	private BigDecimal extendedPrice;
	private BigDecimal totalTax;
	private List<TaxesType> taxes;

	public Long getLineItemNumber()
	{
		return lineItemNumber;
	}

	public void setLineItemNumber(Long lineItemNumber)
	{
		this.lineItemNumber = lineItemNumber;
	}

	public BigDecimal getExtendedPrice()
	{
		return extendedPrice;
	}

	public void setExtendedPrice(BigDecimal extendedPrice)
	{
		this.extendedPrice = extendedPrice;
	}

	public BigDecimal getTotalTax()
	{
		return totalTax;
	}

	public void setTotalTax(BigDecimal totalTax)
	{
		this.totalTax = totalTax;
	}

	/** the live list of taxes (JAXB style: no setter) */
	public List<TaxesType> getTaxes()
	{
		if (taxes == null)
			taxes = new ArrayList<>();
		return taxes;
	}
}
