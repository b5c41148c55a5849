/*
 * Holds a credit booked against wearer inventory: the invoice header it belongs to, an amount, a
 * quantity and a return date. Each value is set and read through plain accessors with no checks or
 * conversions.
 */
package obvatia.bl.garment;

import obvatia.bl.billing.InvoiceHeader;
import java.sql.Date;
import obvatia.bl.PersistentObject;

public class WearerInventoryCredit extends PersistentObject
{
	private InvoiceHeader invoiceHeader;
	/**
	 * Reads 0.0, and quantity reads 0, until the matching setter runs, since numeric fields
	 * default to zero.
	 */
	private double amount;
	private int quantity;
	private Date returnDate;

	public WearerInventoryCredit()
	{
		super(-1);
	}

	public WearerInventoryCredit(long id)
	{
		super(id);
	}

	public InvoiceHeader getInvoiceHeader()
	{
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader)
	{
		this.invoiceHeader = invoiceHeader;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setReturnDate(Date returnDate)
	{
		this.returnDate = returnDate;
	}

	public double getAmount()
	{
		return amount;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public Date getReturnDate()
	{
		return returnDate;
	}
}
