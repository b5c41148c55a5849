/*
 * Carries one invoice header for an invoice adjustment. Id and number are fixed at construction
 * and read back; route control and stop have both setters and getters; the remaining values (the
 * bill-to, customer and deliver-to parties, the route, the dates, the amounts, the comments and
 * the type) have setters only. Nothing is derived or checked, and each setter stores its argument
 * as given.
 */
package obvatia.dto.billing;

import java.sql.Date;

public class DTOInvoiceHeaderForInvoiceAdj
{
	private long id;
	private long routeControlID;
	private long stopID;
	/**
	 * Each of the three customer roles is kept as an id, a name and a number set separately, so a
	 * caller must fill all three for one customer to be described consistently.
	 */
	private long billToCustomerID;
	private String billToCustomerName;
	private long billToCustomerNumber;
	/**
	 * The money values are doubles stored without any rounding here.
	 */
	private double cashCollected;
	private long customerID;
	private String customerName;
	private long customerNumber;
	private long delToCustomerID;
	private String delToCustomerName;
	private long delToCustomerNumber;
	private boolean fullCreditRouteTransactions;
	private String invoiceComments;
	/**
	 * Invoice date and original invoice date are set independently; nothing here compares them.
	 */
	private Date invoiceDate;
	/**
	 * A raw int code; no constant or check in this class limits its values.
	 */
	private int invoiceType;
	private Date originalInvoiceDate;
	private double payThisAmount;
	private double prebillAmount;
	private long routeID;
	private int routeNumber;
	private String routeStopCode;
	private int stopNumber;

	/**
	 * There is no setter, so the number comes only from the two-argument constructor; the empty
	 * one leaves it and id at 0.
	 */
	private long invoiceNumber;

	public DTOInvoiceHeaderForInvoiceAdj()
	{
	}

	public DTOInvoiceHeaderForInvoiceAdj(long id, long invoiceNumber)
	{
		this.id = id;
		this.invoiceNumber = invoiceNumber;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public long getID()
	{
		return id;
	}

	public long getRouteControlID()
	{
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID)
	{
		this.routeControlID = routeControlID;
	}

	public long getStopID()
	{
		return stopID;
	}

	public void setStopID(long stopID)
	{
		this.stopID = stopID;
	}

	public void setBillToCustomerID(long billToCustomerID)
	{
		this.billToCustomerID = billToCustomerID;
	}

	public void setBillToCustomerName(String billToCustomerName)
	{
		this.billToCustomerName = billToCustomerName;
	}

	public void setBillToCustomerNumber(long billToCustomerNumber)
	{
		this.billToCustomerNumber = billToCustomerNumber;
	}

	public void setCashCollected(double cashCollected)
	{
		this.cashCollected = cashCollected;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setDelToCustomerID(long delToCustomerID)
	{
		this.delToCustomerID = delToCustomerID;
	}

	public void setDelToCustomerName(String delToCustomerName)
	{
		this.delToCustomerName = delToCustomerName;
	}

	public void setDelToCustomerNumber(long delToCustomerNumber)
	{
		this.delToCustomerNumber = delToCustomerNumber;
	}

	public void setFullCreditRouteTransactions(boolean fullCreditRouteTransactions)
	{
		this.fullCreditRouteTransactions = fullCreditRouteTransactions;
	}

	public void setInvoiceComments(String invoiceComments)
	{
		this.invoiceComments = invoiceComments;
	}

	public void setInvoiceDate(Date invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public void setInvoiceType(int invoiceType)
	{
		this.invoiceType = invoiceType;
	}

	public void setOriginalInvoiceDate(Date originalInvoiceDate)
	{
		this.originalInvoiceDate = originalInvoiceDate;
	}

	public void setPayThisAmount(double payThisAmount)
	{
		this.payThisAmount = payThisAmount;
	}

	public void setPrebillAmount(double prebillAmount)
	{
		this.prebillAmount = prebillAmount;
	}

	public void setRouteID(long routeID)
	{
		this.routeID = routeID;
	}

	public void setRouteNumber(int routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public void setRouteStopCode(String routeStopCode)
	{
		this.routeStopCode = routeStopCode;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}
}
