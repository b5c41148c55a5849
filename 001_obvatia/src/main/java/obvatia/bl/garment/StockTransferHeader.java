package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class StockTransferHeader extends PersistentObject
{
	private boolean accepted;
	private Date dateCreated;
	private PurchaseOrderHeader internalPurchaseOrderHeader;
	private WorkOrder stockDeliveryWorkOrder;
	private long transferType;

	public StockTransferHeader()
	{
		super(-1);
	}

	public StockTransferHeader(long id)
	{
		super(id);
	}

	public void setAccepted(boolean accepted)
	{
		this.accepted = accepted;
	}

	public void setDateCreated(Date dateCreated)
	{
		this.dateCreated = dateCreated;
	}

	public void setInternalPurchaseOrderHeader(PurchaseOrderHeader internalPurchaseOrderHeader)
	{
		this.internalPurchaseOrderHeader = internalPurchaseOrderHeader;
	}

	public void setStockDeliveryWorkOrder(WorkOrder stockDeliveryWorkOrder)
	{
		this.stockDeliveryWorkOrder = stockDeliveryWorkOrder;
	}

	public void setTransferType(long transferType)
	{
		this.transferType = transferType;
	}

	public boolean isAccepted()
	{
		return accepted;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public PurchaseOrderHeader getInternalPurchaseOrderHeader()
	{
		return internalPurchaseOrderHeader;
	}

	public WorkOrder getStockDeliveryWorkOrder()
	{
		return stockDeliveryWorkOrder;
	}

	public long getTransferType()
	{
		return transferType;
	}
}
