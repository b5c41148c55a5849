/*
 * Holds, for one invoice line, its amount and tax totals, along with the ids linking it to its
 * invoice header, line type, route control, route transaction and stop. It also carries a count of
 * invoice amount decimals, two flags and two further double values. Every field has a plain getter
 * and setter. No tax is computed here, so totalTax and totalTaxPercentage hold whatever the caller
 * stored.
 */
package obvatia.dto.billing;

public class DTOVertexTaxRecalculationOnWebX
{
	private double amount;
	/**
	 * Stored and returned unchanged; it is not derived from any other field in this class.
	 */
	private double doubleValue6;
	/**
	 * An int count kept next to the amounts; this class does not round amount or totalTax with it,
	 * and a negative value is stored as given.
	 */
	private int invoiceAmountDecimals;
	private long invoiceHeaderID;
	private long invoiceLineID;
	private int invoiceLineTypeID;
	private long routeControlID;
	private long routeTransactionID;
	private int routeTransactionTypeID;
	private long stopID;
	/**
	 * totalTax and totalTaxPercentage are independent; nothing ensures that totalTax equals amount
	 * times the percentage.
	 */
	private double totalTax;
	private double totalTaxPercentage;
	private boolean extend;
	/**
	 * Both flags default to false until set.
	 */
	private boolean routeTransactionLinkedToExistingInvoiceLine;
	/**
	 * Stored and returned unchanged, like doubleValue6.
	 */
	private double doubleValue1;

	/**
	 * Leaves every id at 0, every amount at 0.0, the decimal count at 0 and both flags false.
	 */
	public DTOVertexTaxRecalculationOnWebX()
	{
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public double getDoubleValue6()
	{
		return doubleValue6;
	}

	public void setDoubleValue6(double doubleValue6)
	{
		this.doubleValue6 = doubleValue6;
	}

	public int getInvoiceAmountDecimals()
	{
		return invoiceAmountDecimals;
	}

	public void setInvoiceAmountDecimals(int invoiceAmountDecimals)
	{
		this.invoiceAmountDecimals = invoiceAmountDecimals;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceLineID()
	{
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID)
	{
		this.invoiceLineID = invoiceLineID;
	}

	public int getInvoiceLineTypeID()
	{
		return invoiceLineTypeID;
	}

	public void setInvoiceLineTypeID(int invoiceLineTypeID)
	{
		this.invoiceLineTypeID = invoiceLineTypeID;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public long getRouteTransactionID()
	{
		return routeTransactionID;
	}

	public void setRouteTransactionID(long routeTransactionID)
	{
		this.routeTransactionID = routeTransactionID;
	}

	public int getRouteTransactionTypeID()
	{
		return routeTransactionTypeID;
	}

	public void setRouteTransactionTypeID(int routeTransactionTypeID)
	{
		this.routeTransactionTypeID = routeTransactionTypeID;
	}

	public long getStopID()
	{
		return stopID;
	}

	public void setStopID(long stopID)
	{
		this.stopID = stopID;
	}

	public double getTotalTax()
	{
		return totalTax;
	}

	public void setTotalTax(double totalTax)
	{
		this.totalTax = totalTax;
	}

	public double getTotalTaxPercentage()
	{
		return totalTaxPercentage;
	}

	public void setTotalTaxPercentage(double totalTaxPercentage)
	{
		this.totalTaxPercentage = totalTaxPercentage;
	}

	public boolean isExtend()
	{
		return extend;
	}

	public void setExtend(boolean extend)
	{
		this.extend = extend;
	}

	public boolean isRouteTransactionLinkedToExistingInvoiceLine()
	{
		return routeTransactionLinkedToExistingInvoiceLine;
	}

	public void setRouteTransactionLinkedToExistingInvoiceLine(boolean routeTransactionLinkedToExistingInvoiceLine)
	{
		this.routeTransactionLinkedToExistingInvoiceLine = routeTransactionLinkedToExistingInvoiceLine;
	}

	public double getDoubleValue1()
	{
		return doubleValue1;
	}

	public void setDoubleValue1(double doubleValue1)
	{
		this.doubleValue1 = doubleValue1;
	}
}
