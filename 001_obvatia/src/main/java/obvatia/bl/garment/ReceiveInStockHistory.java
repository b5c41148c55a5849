package obvatia.bl.garment;

import java.io.Serializable;

import obvatia.bl.PersistentObject;

public class ReceiveInStockHistory extends PersistentObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String supplierDelNoteNumber;
	private PurchaseOrderLine purchaseOrderLine;

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber)
	{
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine)
	{
		this.purchaseOrderLine = purchaseOrderLine;
	}

}
