/*
 * An invoice line for an excess amount. It extends InvoiceLine with a capped amount, an insurance
 * policy number and who the line is invoiced to: a customer, an invoice-to code and a flag for
 * whether it has gone to the customer. It refers to a customer's invoice line by id rather than by
 * object.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import obvatia.bl.customer.Customer;

public class InvoiceLineExcessAmount extends InvoiceLine
{
	private double cappedAmount;
	private long customerInvoiceLineID;
	private String insurancePolicyNumber;
	private Customer invoiceCustomer;
	/**
	 * A byte code whose values are not defined in this class.
	 */
	private byte invoiceTo;
	private boolean invoicedToCustomer;

	public InvoiceLineExcessAmount()
	{
	}

	public InvoiceLineExcessAmount(long id)
	{
		super(id);
	}

	public double getCappedAmount()
	{
		return cappedAmount;
	}

	public void setCappedAmount(double cappedAmount)
	{
		this.cappedAmount = cappedAmount;
	}

	public long getCustomerInvoiceLineID()
	{
		return customerInvoiceLineID;
	}

	public void setCustomerInvoiceLineID(long customerInvoiceLineID)
	{
		this.customerInvoiceLineID = customerInvoiceLineID;
	}

	public String getInsurancePolicyNumber()
	{
		return insurancePolicyNumber;
	}

	public void setInsurancePolicyNumber(String insurancePolicyNumber)
	{
		this.insurancePolicyNumber = insurancePolicyNumber;
	}

	public Customer getInvoiceCustomer()
	{
		return invoiceCustomer;
	}

	public void setInvoiceCustomer(Customer invoiceCustomer)
	{
		this.invoiceCustomer = invoiceCustomer;
	}

	public byte getInvoiceTo()
	{
		return invoiceTo;
	}

	public void setInvoiceTo(byte invoiceTo)
	{
		this.invoiceTo = invoiceTo;
	}

	public boolean isInvoicedToCustomer()
	{
		return invoicedToCustomer;
	}

	public void setInvoicedToCustomer(boolean invoicedToCustomer)
	{
		this.invoicedToCustomer = invoicedToCustomer;
	}

	/**
	 * A raw ArrayList with no element type. The setter stores the caller's list itself, so later
	 * changes to that list show through here.
	 */
	private ArrayList allClientRestAmounts;

	public void setAllClientRestAmounts(ArrayList allClientRestAmounts)
	{
		this.allClientRestAmounts = allClientRestAmounts;
	}
}
