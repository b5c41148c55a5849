/*
 * Holds one invoice line that was not charged: the price, amount and billed quantity it carries, a
 * no-charge reason code, and the ids of the records it refers to (wearer employment, size
 * definition, product, finishing method, invoice header, line type and product list per customer).
 * It is a plain persistent record with one accessor per field and no checks or derived values.
 * Whoever fills it must keep price, quantity and amount consistent.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class NotChargedInvoiceLine extends PersistentObject
{
	/**
	 * The link and id fields hold plain ids, not loaded objects; any of them left unset stays 0.
	 */
	private long wearerEmploymentLinkID;
	/**
	 * Price and amount are stored independently; amount is never computed here from price times
	 * billedQty.
	 */
	private double price;
	private double amount;
	private int billedQty;
	private long invoiceLineSubType;
	private int noChargeReasonType;
	private long sizeDefinitionLinkID;
	private long invoiceHeaderID;
	private long invoiceLineTypeID;
	private long productListPerCustomerID;

	public NotChargedInvoiceLine()
	{
	}

	/**
	 * Only the id goes to PersistentObject; every other field keeps its zero default until its
	 * setter is called.
	 */
	public NotChargedInvoiceLine(long id)
	{
		super(id);
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setBilledQty(int billedQty)
	{
		this.billedQty = billedQty;
	}

	public void setInvoiceLineSubType(long invoiceLineSubType)
	{
		this.invoiceLineSubType = invoiceLineSubType;
	}

	public void setNoChargeReasonType(int noChargeReasonType)
	{
		this.noChargeReasonType = noChargeReasonType;
	}

	public void setSizeDefinitionLinkID(long sizeDefinitionLinkID)
	{
		this.sizeDefinitionLinkID = sizeDefinitionLinkID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID)
	{
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public void setInvoiceLineTypeID(long invoiceLineTypeID)
	{
		this.invoiceLineTypeID = invoiceLineTypeID;
	}

	public void setProductListPerCustomerID(long productListPerCustomerID)
	{
		this.productListPerCustomerID = productListPerCustomerID;
	}

	private long finishingMethodID;

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	private long productLinkID;

	public void setProductLinkID(long productLinkID)
	{
		this.productLinkID = productLinkID;
	}

	public long getWearerEmploymentLinkID()
	{
		return wearerEmploymentLinkID;
	}

	public void setWearerEmploymentLinkID(long wearerEmploymentLinkID)
	{
		this.wearerEmploymentLinkID = wearerEmploymentLinkID;
	}

	public double getAmount()
	{
		return amount;
	}

	public int getBilledQty()
	{
		return billedQty;
	}

	public long getInvoiceLineSubType()
	{
		return invoiceLineSubType;
	}

	public int getNoChargeReasonType()
	{
		return noChargeReasonType;
	}

	public long getSizeDefinitionLinkID()
	{
		return sizeDefinitionLinkID;
	}

	public long getInvoiceHeaderID()
	{
		return invoiceHeaderID;
	}

	public long getInvoiceLineTypeID()
	{
		return invoiceLineTypeID;
	}

	public long getProductListPerCustomerID()
	{
		return productListPerCustomerID;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public long getProductLinkID()
	{
		return productLinkID;
	}
}
