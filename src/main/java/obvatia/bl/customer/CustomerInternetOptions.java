/*
 * Collects which web functions a customer may use: six booleans (garment functions,
 * maintainStdDeliv, stock levels, and ordering garments, linen and sales items) plus two work
 * order approval settings. Values are stored as set, with no cross-checks between them.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInternetOptions extends PersistentObject
{
	private boolean garmentsUseFunctions;
	private boolean maintainStdDeliv;
	private boolean maintainStockLevels;
	private boolean orderGarments;
	private boolean orderLinen;
	private boolean orderSalesItems;
	/**
	 * An int, unlike the neighbouring booleans; any value is accepted, and it reads 0 until set.
	 */
	private int autoApproveWebWorkOrder;
	/**
	 * Kept separate from autoApproveWebWorkOrder, and this class does not reconcile the two, so
	 * both can be set at once.
	 */
	private boolean workOrderSupApprovalReq;

	public CustomerInternetOptions()
	{
		super();
	}

	public CustomerInternetOptions(long id)
	{
		super(id);
	}

	public boolean isGarmentsUseFunctions()
	{
		return garmentsUseFunctions;
	}

	public void setGarmentsUseFunctions(boolean garmentsUseFunctions)
	{
		this.garmentsUseFunctions = garmentsUseFunctions;
	}

	public boolean isMaintainStdDeliv()
	{
		return maintainStdDeliv;
	}

	public void setMaintainStdDeliv(boolean maintainStdDeliv)
	{
		this.maintainStdDeliv = maintainStdDeliv;
	}

	public boolean isMaintainStockLevels()
	{
		return maintainStockLevels;
	}

	public void setMaintainStockLevels(boolean maintainStockLevels)
	{
		this.maintainStockLevels = maintainStockLevels;
	}

	public boolean isOrderGarments()
	{
		return orderGarments;
	}

	public void setOrderGarments(boolean orderGarments)
	{
		this.orderGarments = orderGarments;
	}

	public boolean isOrderLinen()
	{
		return orderLinen;
	}

	public void setOrderLinen(boolean orderLinen)
	{
		this.orderLinen = orderLinen;
	}

	public boolean isOrderSalesItems()
	{
		return orderSalesItems;
	}

	public void setOrderSalesItems(boolean orderSalesItems)
	{
		this.orderSalesItems = orderSalesItems;
	}

	public int getAutoApproveWebWorkOrder()
	{
		return autoApproveWebWorkOrder;
	}

	public void setAutoApproveWebWorkOrder(int autoApproveWebWorkOrder)
	{
		this.autoApproveWebWorkOrder = autoApproveWebWorkOrder;
	}

	public boolean isWorkOrderSupApprovalReq()
	{
		return workOrderSupApprovalReq;
	}

	public void setWorkOrderSupApprovalReq(boolean workOrderSupApprovalReq)
	{
		this.workOrderSupApprovalReq = workOrderSupApprovalReq;
	}
}
