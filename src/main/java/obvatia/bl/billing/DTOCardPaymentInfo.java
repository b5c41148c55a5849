/*
 * A serializable carrier for the amounts behind a card payment, filled by setters and read by
 * getters, with no logic of its own.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** What a card payment request comes to: the open amount per invoice number and their total. */
public class DTOCardPaymentInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	/**
	 * The LinkedHashMap keeps invoices in the order they were put. The total is held apart and is
	 * not summed from this map.
	 */
	private Map<Long, Double> openAmountPerInvoice = new LinkedHashMap<>();
	private double totalAmount;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Map<Long, Double> getOpenAmountPerInvoice()
	{
		return openAmountPerInvoice;
	}

	public void setOpenAmountPerInvoice(Map<Long, Double> openAmountPerInvoice)
	{
		this.openAmountPerInvoice = openAmountPerInvoice;
	}

	public double getTotalAmount()
	{
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount)
	{
		this.totalAmount = totalAmount;
	}
}
