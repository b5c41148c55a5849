/*
 * Holds an invoice frequency, with a description, a factory description, a description in the
 * customer's language and a frequency number, on top of the fields inherited from
 * PersistentObjectDesc. Each is set through a plain setter.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class InvoiceFrequency extends PersistentObjectDesc
{
	private String description;
	private String factoryDescription;
	/**
	 * Read and set as a plain int with no range check.
	 */
	private int invoiceFrequencyNumber;

	public InvoiceFrequency()
	{
	}

	public InvoiceFrequency(long id)
	{
		super(id);
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFactoryDescription()
	{
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription)
	{
		this.factoryDescription = factoryDescription;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber)
	{
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	private String custLanguageDescription;

	public void setCustLanguageDescription(String custLanguageDescription)
	{
		this.custLanguageDescription = custLanguageDescription;
	}

	public int getInvoiceFrequencyNumber()
	{
		return invoiceFrequencyNumber;
	}
}
