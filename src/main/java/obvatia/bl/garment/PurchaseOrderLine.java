/*
 * One line of a purchase order as a persistent object: its header, product and size definition,
 * ordered and received quantities with separate direct-issue counts, and a unique item flag. Every
 * member is a plain getter and setter pair.
 */
package obvatia.bl.garment;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.bl.PersistentObject;

public class PurchaseOrderLine extends PersistentObject
{
	/**
	 * Reference to the owning header; setting it adds this line to no list on the header, since
	 * the header holds none.
	 */
	private PurchaseOrderHeader purchaseOrderHeader;

	public PurchaseOrderLine()
	{
		// Passes -1 as the ID to the base class.
		super(-1);
	}

	public PurchaseOrderLine(long id)
	{
		super(id);
	}

	public PurchaseOrderHeader getPurchaseOrderHeader()
	{
		return purchaseOrderHeader;
	}

	public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader)
	{
		this.purchaseOrderHeader = purchaseOrderHeader;
	}

	private Product product;

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	private SizeDefinition sizeDefinition;

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * The four quantity fields are independent counters: none is derived from another, and none is
	 * checked against the ordered amount or against being negative.
	 */
	private int quantityOrdered;

	public int getQuantityOrdered()
	{
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered)
	{
		this.quantityOrdered = quantityOrdered;
	}

	private int quantityOrderedDirrectIssue;

	public int getQuantityOrderedDirrectIssue()
	{
		return quantityOrderedDirrectIssue;
	}

	public void setQuantityOrderedDirrectIssue(int quantityOrderedDirrectIssue)
	{
		this.quantityOrderedDirrectIssue = quantityOrderedDirrectIssue;
	}

	private int quantityReceived;

	public int getQuantityReceived()
	{
		return quantityReceived;
	}

	public void setQuantityReceived(int quantityReceived)
	{
		this.quantityReceived = quantityReceived;
	}

	private int quantityReceivedDirectIssue;

	public int getQuantityReceivedDirectIssue()
	{
		return quantityReceivedDirectIssue;
	}

	public void setQuantityReceivedDirectIssue(int quantityReceivedDirectIssue)
	{
		this.quantityReceivedDirectIssue = quantityReceivedDirectIssue;
	}

	/**
	 * False until set.
	 */
	private boolean uniqueitem;

	public boolean isUniqueitem()
	{
		return uniqueitem;
	}

	public void setUniqueitem(boolean uniqueitem)
	{
		this.uniqueitem = uniqueitem;
	}
}
