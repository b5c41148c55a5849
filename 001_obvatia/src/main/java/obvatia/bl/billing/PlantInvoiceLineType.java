package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantInvoiceLineType extends PersistentObject
{
	private InvoiceLineType invoiceLineType;
	private Plant plant;

	public PlantInvoiceLineType()
	{
	}

	public PlantInvoiceLineType(long id)
	{
		super(id);
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
