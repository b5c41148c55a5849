/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class QuotationResponseType
{
	private String documentNumber;
	private CustomerType customer;
	private BigDecimal totalTax;
	private List<LineItemQSOType> lineItem;

	public String getDocumentNumber()
	{
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber)
	{
		this.documentNumber = documentNumber;
	}

	public CustomerType getCustomer()
	{
		return customer;
	}

	public void setCustomer(CustomerType customer)
	{
		this.customer = customer;
	}

	public BigDecimal getTotalTax()
	{
		return totalTax;
	}

	public void setTotalTax(BigDecimal totalTax)
	{
		this.totalTax = totalTax;
	}

	/** the live list of response lines (JAXB style: no setter) */
	public List<LineItemQSOType> getLineItem()
	{
		if (lineItem == null)
			lineItem = new ArrayList<>();
		return lineItem;
	}
}
