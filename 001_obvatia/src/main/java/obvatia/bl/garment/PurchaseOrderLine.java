package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PurchaseOrderLine extends PersistentObject
{
	private PurchaseOrderHeader purchaseOrderHeader;

	public PurchaseOrderLine()
	{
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

}
