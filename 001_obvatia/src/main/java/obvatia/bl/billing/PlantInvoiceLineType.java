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

	public InvoiceLineType getInvoiceLineType()
	{
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}
}
