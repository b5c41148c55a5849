/*
 * Links one CustomerDownPayment to one billing InvoiceLine, together with the down payments date
 * and the amount put on that line. Both references and the date are held as given and may be null.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * An invoice line a customer's down payment is settled on.
 */
public class CustomerDownPaymentInvLine extends PersistentObject
{
	public CustomerDownPaymentInvLine()
	{
		super();
	}

	public CustomerDownPaymentInvLine(long id)
	{
		super(id);
	}

	private CustomerDownPayment customerDownPayment;
	private obvatia.bl.billing.InvoiceLine invoiceLine;
	private java.sql.Date downPaymentsDate;
	/**
	 * Kept on the line itself, so it can differ from the amount of the CustomerDownPayment it came
	 * from; as a primitive it reads 0.0 when unset.
	 */
	private double amount;

	public CustomerDownPayment getCustomerDownPayment()
	{
		return customerDownPayment;
	}

	public void setCustomerDownPayment(CustomerDownPayment customerDownPayment)
	{
		this.customerDownPayment = customerDownPayment;
	}

	public obvatia.bl.billing.InvoiceLine getInvoiceLine()
	{
		return invoiceLine;
	}

	public void setInvoiceLine(obvatia.bl.billing.InvoiceLine invoiceLine)
	{
		this.invoiceLine = invoiceLine;
	}

	/** the down payments date of the run that charged it */
	public java.sql.Date getDownPaymentsDate()
	{
		return downPaymentsDate;
	}

	public void setDownPaymentsDate(java.sql.Date downPaymentsDate)
	{
		this.downPaymentsDate = downPaymentsDate;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}
}
