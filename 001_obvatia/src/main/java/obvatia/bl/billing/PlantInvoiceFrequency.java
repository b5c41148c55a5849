package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantInvoiceFrequency extends PersistentObject
{
	private InvoiceFrequency invoiceFrequency;
	private Plant plant;

	public PlantInvoiceFrequency()
	{
	}

	public PlantInvoiceFrequency(long id)
	{
		super(id);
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
