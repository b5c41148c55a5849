/*
 * Holds one addition booked against a product invoice line: a quantity for a given week and year,
 * optionally tied to a wearer's employment, plus flags and counts set by whoever builds it. It is
 * a plain persistent bean. Every field keeps its Java default (0, false or null) until it is set,
 * and nothing here checks ranges or the links between fields.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.WearerEmployment;

public class InvoiceLineAddition extends PersistentObject
{
	/**
	 * The product line this addition belongs to; the shown code links only from the addition to
	 * the line, not back.
	 */
	private InvoiceLineProduct invoiceLine;
	/**
	 * A double, so fractional quantities are kept exactly as given; no rounding happens here.
	 */
	private double quantity;
	private int sequenceNumber;
	private WearerEmployment wearerEmployment;
	/**
	 * Week and year are separate ints, and nothing checks that the week exists in that year.
	 */
	private int week;
	private int year;
	private boolean extended;
	private int numberOfDistinctWeeks;
	private int plantSuppressPrinting;

	public InvoiceLineAddition()
	{
	}

	public InvoiceLineAddition(long id)
	{
		super(id);
	}

	public InvoiceLineProduct getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLineProduct invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}

	public void setExtended(boolean extended)
	{
		this.extended = extended;
	}

	public void setNumberOfDistinctWeeks(int numberOfDistinctWeeks)
	{
		this.numberOfDistinctWeeks = numberOfDistinctWeeks;
	}

	public void setPlantSuppressPrinting(int plantSuppressPrinting)
	{
		this.plantSuppressPrinting = plantSuppressPrinting;
	}

	public boolean isExtended()
	{
		return extended;
	}
}
