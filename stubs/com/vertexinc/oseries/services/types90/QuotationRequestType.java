/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public class QuotationRequestType
{
	private XMLGregorianCalendar documentDate;
	private String documentNumber;
	private String documentType;
	private SaleTransactionType transactionType;
	private SellerType seller;
	private CustomerType customer;
	private List<LineItemQSIType> lineItem;

	public XMLGregorianCalendar getDocumentDate()
	{
		return documentDate;
	}

	public void setDocumentDate(XMLGregorianCalendar documentDate)
	{
		this.documentDate = documentDate;
	}

	public String getDocumentNumber()
	{
		return documentNumber;
	}

	public void setDocumentNumber(String documentNumber)
	{
		this.documentNumber = documentNumber;
	}

	public String getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(String documentType)
	{
		this.documentType = documentType;
	}

	public SaleTransactionType getTransactionType()
	{
		return transactionType;
	}

	public void setTransactionType(SaleTransactionType transactionType)
	{
		this.transactionType = transactionType;
	}

	public SellerType getSeller()
	{
		return seller;
	}

	public void setSeller(SellerType seller)
	{
		this.seller = seller;
	}

	public CustomerType getCustomer()
	{
		return customer;
	}

	public void setCustomer(CustomerType customer)
	{
		this.customer = customer;
	}

	/** the live list of request lines (JAXB style: no setter) */
	public List<LineItemQSIType> getLineItem()
	{
		if (lineItem == null)
			lineItem = new ArrayList<>();
		return lineItem;
	}
}
