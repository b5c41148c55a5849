/*
 * Records one invoice's draw on a contract purchase order: which invoice, when, for which customer
 * and how much. It is a Serializable bag of fields filled through setters after the no-argument
 * constructor, with no equality or computation of its own.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;

/** A use of a contract purchase order: an invoice and the amount it bills on the order. */
public class DTOContractPurchaseOrderUsage implements Serializable
{
	/**
	 * Fixed so serialized forms stay readable across compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private long invoiceHeaderID;
	private long invoiceNumber;
	/**
	 * A java.sql.Date, null until set; the getter hands out the stored object, so changing that
	 * object changes this record too.
	 */
	private Date invoiceDate;
	private long customerID;
	private String customerNumber;
	/**
	 * A double, so sums over many usages can pick up binary rounding; nothing here rounds the
	 * value or checks its sign.
	 */
	private double amount;

	public DTOContractPurchaseOrderUsage()
	{
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber()
	{
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber)
	{
		this.invoiceNumber = invoiceNumber;
	}

	public Date getInvoiceDate()
	{
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate)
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

	public String getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber)
	{
		this.customerNumber = customerNumber;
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
