/*
 * Carries a contract purchase order: its ID, purchase order number, expiration date, value and
 * invoiced amount. It is Serializable with a fixed serialVersionUID and has three constructors:
 * empty, ID only, or all fields.
 */
package obvatia.dto.garment;

import java.sql.Date;
import java.io.Serializable;

public class DTOContractPurchaseOrder implements Serializable
{
	/**
	 * Fixed at 1, so serialized forms stay compatible as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;
	private long id;
	private String purchaseOrderNumber;
	private Date expirationDate;
	/**
	 * The value and invoiced amount are independent doubles; the class neither computes a
	 * remaining amount nor checks that the invoiced amount stays within the value.
	 */
	private double value;
	private double invoicedAmount;

	public DTOContractPurchaseOrder(long id)
	{
		this.id = id;
	}

	public DTOContractPurchaseOrder()
	{
	}

	public DTOContractPurchaseOrder(long id, String purchaseOrderNumber, Date expirationDate, double value, double invoicedAmount)
	{
		this.id = id;
		this.purchaseOrderNumber = purchaseOrderNumber;
		this.expirationDate = expirationDate;
		this.value = value;
		this.invoicedAmount = invoicedAmount;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public String getPurchaseOrderNumber()
	{
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber)
	{
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public Date getExpirationDate()
	{
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate)
	{
		this.expirationDate = expirationDate;
	}

	public double getValue()
	{
		return value;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public double getInvoicedAmount()
	{
		return invoicedAmount;
	}

	public void setInvoicedAmount(double invoicedAmount)
	{
		this.invoicedAmount = invoicedAmount;
	}
}
