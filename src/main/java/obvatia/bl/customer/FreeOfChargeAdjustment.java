/*
 * Holds one free-of-charge adjustment. It points at a product list entry of a distribution point
 * and records the adjustment's type, date, quantity and remark. All values are plain fields, and
 * the setters accept any value, so the sign and range of the quantity are left to callers.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * A quantity of a customer's product at a distribution point delivered free of charge from a
 * date, of an adjustment type (table FREEOFCHARGEADJUSTMENT).
 */
public class FreeOfChargeAdjustment extends PersistentObject
{
	/**
	 * The product and distribution point are reached only through this entry; the class has no
	 * separate product or point fields.
	 */
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	/**
	 * An int code whose meaning is given by callers; it is 0 until set and is not checked here.
	 */
	private int adjustmentType;
	private Date adjustmentDate;
	private int quantity;
	private String remark;

	public FreeOfChargeAdjustment()
	{
		super();
	}

	public FreeOfChargeAdjustment(long id)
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

	public int getAdjustmentType()
	{
		return adjustmentType;
	}

	public void setAdjustmentType(int adjustmentType)
	{
		this.adjustmentType = adjustmentType;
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

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}
}
