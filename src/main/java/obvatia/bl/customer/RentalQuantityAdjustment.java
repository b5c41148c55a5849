/*
 * Records one change of the rented quantity of a product at a distribution point, with its date,
 * reason, remark and related work order, as plain properties with no logic of their own.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;

/**
 * A change of the rented quantity of a product at a distribution point from a date, with its reason.
 */
public class RentalQuantityAdjustment extends PersistentObject
{
	/**
	 * Back link to the owning distribution point product; it is set independently of that object's
	 * adjustment list.
	 */
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	/**
	 * ProductListPerDistributionPoint.isCounted ignores adjustments whose date is null and uses
	 * only the latest one dated on or before the date it is asked about.
	 */
	private Date adjustmentDate;
	/**
	 * A quantity of 0 in that latest adjustment makes isCounted return false.
	 */
	private int quantity;
	private ReasonCode reasonCode;
	private WorkOrder mountingOrder;
	/**
	 * An Integer, so unlike quantity it can be null when no variation is set.
	 */
	private Integer deliveryVariation;
	private String remark;
	private boolean sampleItem;

	public RentalQuantityAdjustment()
	{
		super();
	}

	public RentalQuantityAdjustment(long id)
	{
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint()
	{
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint)
	{
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public Date getAdjustmentDate()
	{
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate)
	{
		this.adjustmentDate = adjustmentDate;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public WorkOrder getMountingOrder()
	{
		return mountingOrder;
	}

	public void setMountingOrder(WorkOrder mountingOrder)
	{
		this.mountingOrder = mountingOrder;
	}

	public Integer getDeliveryVariation()
	{
		return deliveryVariation;
	}

	public void setDeliveryVariation(Integer deliveryVariation)
	{
		this.deliveryVariation = deliveryVariation;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public boolean isSampleItem()
	{
		return sampleItem;
	}

	public void setSampleItem(boolean sampleItem)
	{
		this.sampleItem = sampleItem;
	}
}
