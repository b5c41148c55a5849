/*
 * Holds one counted delivery: a quantity of a product in a given size and finishing method,
 * delivered to a distribution point on a date and linked to a cleanroom batch. It extends
 * PersistentObject and carries only state, each field read and written through a plain getter and
 * setter with no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class CleanCountDelivery extends PersistentObject
{
	private DistributionPoint distributionPoint;
	private Date deliveryDate;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Plain int with no range check; it stays 0 until setQuantity is called.
	 */
	private int quantity;
	private CleanroomBatch cleanroomBatch;

	public CleanCountDelivery()
	{
	}

	/**
	 * For a record whose id is already known; the id itself is handled by PersistentObject.
	 */
	public CleanCountDelivery(long id)
	{
		super(id);
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public Date getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public CleanroomBatch getCleanroomBatch()
	{
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch)
	{
		this.cleanroomBatch = cleanroomBatch;
	}
}
