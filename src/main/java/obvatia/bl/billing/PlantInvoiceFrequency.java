/*
 * Links an invoice frequency to a plant, together with the type of document the link serves.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantInvoiceFrequency extends PersistentObject
{
	private InvoiceFrequency invoiceFrequency;
	private Plant plant;
	/** the documents the frequency serves in the plant: 1 invoices, 2 statements */
	private int documentType = 1;

	public PlantInvoiceFrequency()
	{
	}

	/**
	 * documentType is still 1 here, because field initializers run after super(id) returns.
	 */
	public PlantInvoiceFrequency(long id)
	{
		super(id);
	}

	public InvoiceFrequency getInvoiceFrequency()
	{
		return invoiceFrequency;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public int getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(int documentType)
	{
		this.documentType = documentType;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency)
	{
		this.invoiceFrequency = invoiceFrequency;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
