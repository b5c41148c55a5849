/*
 * Holds a CostCenter with an amount, an original amount, a quantity and a delivered quantity, as
 * plain fields read and written through accessors.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

public class CostCenterInvoiceLine extends PersistentObject
{
	private double amount;
	private CostCenter costCenter;
	/**
	 * Has its own setter, so changing amount leaves this value as it was.
	 */
	private double originalAmount;
	private double quantity;
	/**
	 * An int, unlike the double quantity, so it cannot hold a fractional delivered count.
	 */
	private int deliveredQuantity;

	public CostCenterInvoiceLine()
	{
	}

	public CostCenterInvoiceLine(long id)
	{
		super(id);
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public CostCenter getCostCenter()
	{
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter)
	{
		this.costCenter = costCenter;
	}

	public double getOriginalAmount()
	{
		return originalAmount;
	}

	public void setOriginalAmount(double originalAmount)
	{
		this.originalAmount = originalAmount;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public void setDeliveredQuantity(int deliveredQuantity)
	{
		this.deliveredQuantity = deliveredQuantity;
	}

	public int getDeliveredQuantity()
	{
		return deliveredQuantity;
	}
}
