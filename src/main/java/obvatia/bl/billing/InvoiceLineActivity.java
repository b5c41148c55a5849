/*
 * Persistent record of one activity under an invoice line: the amount and billed quantity for a
 * processing business unit in a given week and year. It holds a reference back to its InvoiceLine,
 * which setInvoiceLine fills; the activity list on the line is set separately, so both sides have
 * to be set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class InvoiceLineActivity extends PersistentObject
{
	private double amount;
	private double billedQty;
	private InvoiceLine invoiceLine;
	private BusinessUnit processingBusinessUnit;
	/**
	 * Week and year are stored as given with no range check, so a week of 0 or 60 is kept
	 * unchanged.
	 */
	private int week;
	private int year;

	public InvoiceLineActivity()
	{
	}

	public InvoiceLineActivity(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getBilledQty()
	{
		return billedQty;
	}

	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public BusinessUnit getProcessingBusinessUnit()
	{
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit)
	{
		this.processingBusinessUnit = processingBusinessUnit;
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

	public void setBilledQty(double billedQty)
	{
		this.billedQty = billedQty;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}
}
