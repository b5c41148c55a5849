/*
 * Holds, for one invoice line, its amount and the minimum invoice amount side by side, with the
 * ids that tie the line to its invoice header, line type, route control, route transaction and
 * stop. It also carries an approval status and three flags, one of them telling whether the line
 * is subject to the minimum. Every field has a plain getter and setter and no logic, so any
 * comparison of amount with minInvoiceAmount is done by the caller.
 */
package obvatia.dto.billing;

public class DTOMinInvoiceAmount
{
	private double amount;
	/**
	 * The approval status is an int code whose values are not defined here; it is stored without
	 * checks.
	 */
	private int approvalStatus;
	/**
	 * Stored and returned as is; no field in this class is derived from it.
	 */
	private double doubleValue1;
	private long invoiceHeaderID;
	private long invoiceLineID;
	private int invoiceLineTypeID;
	private long routeControlID;
	private long routeTransactionID;
	private int routeTransactionTypeID;
	private long stopID;
	private boolean extend;
	/**
	 * All three flags default to false until their setters are called.
	 */
	private boolean routeTransactionLinkedToExistingInvoiceLine;
	private boolean subjectToMinimum;
	/**
	 * minInvoiceAmount and amount are independent doubles; no method compares them or rounds
	 * either one.
	 */
	private double minInvoiceAmount;

	/**
	 * All ids start at 0, amounts at 0.0 and flags at false until set.
	 */
	public DTOMinInvoiceAmount()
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

	public int getApprovalStatus()
	{
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus)
	{
		this.approvalStatus = approvalStatus;
	}

	public double getDoubleValue1()
	{
		return doubleValue1;
	}

	public void setDoubleValue1(double doubleValue1)
	{
		this.doubleValue1 = doubleValue1;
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

	public boolean isSubjectToMinimum()
	{
		return subjectToMinimum;
	}

	public void setSubjectToMinimum(boolean subjectToMinimum)
	{
		this.subjectToMinimum = subjectToMinimum;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount)
	{
		this.minInvoiceAmount = minInvoiceAmount;
	}

	public double getMinInvoiceAmount()
	{
		return minInvoiceAmount;
	}
}
