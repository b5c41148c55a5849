/*
 * Ties an invoice line type to a plant with a per-plant sequence number and suppress-printing
 * value. Both are plain ints stored as given, with no range checks, and are 0 when never set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class PlantInvoiceLineType extends PersistentObject
{
	private InvoiceLineType invoiceLineType;
	private Plant plant;
	private int sequenceNumber;
	/**
	 * An int rather than a boolean, so any code a caller stores passes through unchanged.
	 */
	private int suppressPrinting;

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

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public int getSuppressPrinting()
	{
		return suppressPrinting;
	}

	public void setSuppressPrinting(int suppressPrinting)
	{
		this.suppressPrinting = suppressPrinting;
	}
}
