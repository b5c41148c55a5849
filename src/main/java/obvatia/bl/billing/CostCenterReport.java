/*
 * Holds a CostCenter's figures for one year and week: amount, quantity, delivered and minimum
 * quantities, and an InvoiceLine reference. They are plain fields with accessors and no checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

public class CostCenterReport extends PersistentObject
{
	private double amount;
	private CostCenter costCenter;
	private double deliveredQty;
	/**
	 * Null until setInvoiceLine is called.
	 */
	private InvoiceLine invoiceLine;
	private double minimumQty;
	/**
	 * A double, as are deliveredQty and minimumQty, and nothing here keeps the three in any order.
	 */
	private double quantity;
	/**
	 * The setters take any int, so a week of 0 or above 53 and any year are stored as given. Both
	 * start at 0.
	 */
	private int week;
	private int year;

	public CostCenterReport()
	{
	}

	public CostCenterReport(long id)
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

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public double getDeliveredQty()
	{
		return deliveredQty;
	}

	public void setDeliveredQty(double deliveredQty)
	{
		this.deliveredQty = deliveredQty;
	}

	public InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	public double getMinimumQty()
	{
		return minimumQty;
	}

	public void setMinimumQty(double minimumQty)
	{
		this.minimumQty = minimumQty;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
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
}
