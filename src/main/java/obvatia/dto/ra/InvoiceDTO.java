/*
 * Holds one invoice header with its customer, the StopDTO it belongs to, its amounts, tax status,
 * country and state ids, and its list of InvoiceLineDTO lines. The class only stores what its
 * setters get: it computes no totals from the lines and checks nothing.
 */
package obvatia.dto.ra;

import java.util.List;

/**
 * An open invoice of a stop as the route assistant gets it (dates as milliseconds).
 */
public class InvoiceDTO
{
	/**
	 * The getter and setter keep the underscore, so by JavaBeans naming the property is named
	 * original_id.
	 */
	private long original_id;
	private long invoiceNumber;
	private long invoiceDate;
	private long customerID;
	private StopDTO stop;
	private double prebilledAmount;
	private int taxStatus;
	private double minInvoiceAmount;
	private long countryID;
	private long stateID;
	/**
	 * The list has no initial value, so getInvoiceLineList returns null until a list is set. The
	 * setter keeps the given list and the getter returns that same list, so lines added through
	 * the getter go into this invoice.
	 */
	private List<InvoiceLineDTO> invoiceLineList;

	public long getOriginal_id()
	{
		return original_id;
	}

	public void setOriginal_id(long original_id)
	{
		this.original_id = original_id;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public long getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(long invoiceDate)
	{
		this.invoiceDate = invoiceDate;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public StopDTO getStop()
	{
		return stop;
	}

	public void setStop(StopDTO stop)
	{
		this.stop = stop;
	}

	public double getPrebilledAmount()
	{
		return prebilledAmount;
	}

	public void setPrebilledAmount(double prebilledAmount)
	{
		this.prebilledAmount = prebilledAmount;
	}

	public int getTaxStatus()
	{
		return taxStatus;
	}

	public void setTaxStatus(int taxStatus)
	{
		this.taxStatus = taxStatus;
	}

	public double getMinInvoiceAmount()
	{
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount)
	{
		this.minInvoiceAmount = minInvoiceAmount;
	}

	public long getCountryID()
	{
		return countryID;
	}

	public void setCountryID(long countryID)
	{
		this.countryID = countryID;
	}

	public long getStateID()
	{
		return stateID;
	}

	public void setStateID(long stateID)
	{
		this.stateID = stateID;
	}

	public List<InvoiceLineDTO> getInvoiceLineList()
	{
		return invoiceLineList;
	}

	public void setInvoiceLineList(List<InvoiceLineDTO> invoiceLineList)
	{
		this.invoiceLineList = invoiceLineList;
	}
}
