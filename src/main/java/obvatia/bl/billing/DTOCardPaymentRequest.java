/*
 * A serializable carrier of one request's customer, web user, invoices, amount, e-mail and return
 * address, with no logic beyond get and set.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A web user's request to pay invoices by card through the USAePay eBizCharge web form. */
public class DTOCardPaymentRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private long webUserID;
	/**
	 * This starts as an empty list, so getInvoiceNumbers returns a list rather than null unless
	 * setInvoiceNumbers is given null.
	 */
	private List<Long> invoiceNumbers = new ArrayList<>();
	/**
	 * The amount is held apart from the invoices, and nothing here checks that it matches their
	 * open amounts.
	 */
	private double amount;
	private String email;
	/**
	 * Stored as given, with no format check.
	 */
	private String returnURL;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getWebUserID()
	{
		return webUserID;
	}

	public void setWebUserID(long webUserID)
	{
		this.webUserID = webUserID;
	}

	public List<Long> getInvoiceNumbers()
	{
		return invoiceNumbers;
	}

	public void setInvoiceNumbers(List<Long> invoiceNumbers)
	{
		this.invoiceNumbers = invoiceNumbers;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getReturnURL()
	{
		return returnURL;
	}

	public void setReturnURL(String returnURL)
	{
		this.returnURL = returnURL;
	}
}
