/*
 * Holds the ids that tie a sales note rebill to its sources: invoice line, route transaction,
 * packing note and packing note line, garment sales history, work order and work order emblem
 * line. It also carries an adjusted billed quantity, a price and two flags. Fields are filled one
 * by one through setters, and every field except invoiceHeaderId has a getter. No value is checked
 * or derived.
 */
package obvatia.dto.billing;

public class DTORebillSalesNote
{
	/**
	 * The adjusted billed quantity is a long stored as given; no check is made on its sign or
	 * range.
	 */
	private long adjustmentBilledQty;
	private long garmentSalesHistoryId;
	private long invoiceLineId;
	private long packingNoteId;
	private long packingNoteLineId;
	/**
	 * The price is stored as is; this class never multiplies it by adjustmentBilledQty.
	 */
	private double price;
	private long routeTransactionId;
	private long workOrderLineEmblemId;
	/**
	 * fullCredit and salesWearer default to false.
	 */
	private boolean fullCredit;
	private boolean salesWearer;
	private long invoiceHeaderId;
	private long workOrderId;

	/**
	 * Leaves all ids at 0, the price at 0.0 and both flags false.
	 */
	public DTORebillSalesNote()
	{
	}

	public long getAdjustmentBilledQty()
	{
		return adjustmentBilledQty;
	}

	public void setAdjustmentBilledQty(long adjustmentBilledQty)
	{
		this.adjustmentBilledQty = adjustmentBilledQty;
	}

	public long getGarmentSalesHistoryId()
	{
		return garmentSalesHistoryId;
	}

	public void setGarmentSalesHistoryId(long garmentSalesHistoryId)
	{
		this.garmentSalesHistoryId = garmentSalesHistoryId;
	}

	public long getInvoiceLineId()
	{
		return invoiceLineId;
	}

	public void setInvoiceLineId(long invoiceLineId)
	{
		this.invoiceLineId = invoiceLineId;
	}

	public long getPackingNoteId()
	{
		return packingNoteId;
	}

	public void setPackingNoteId(long packingNoteId)
	{
		this.packingNoteId = packingNoteId;
	}

	public long getPackingNoteLineId()
	{
		return packingNoteLineId;
	}

	public void setPackingNoteLineId(long packingNoteLineId)
	{
		this.packingNoteLineId = packingNoteLineId;
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
	}

	public long getRouteTransactionId()
	{
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId)
	{
		this.routeTransactionId = routeTransactionId;
	}

	public long getWorkOrderLineEmblemId()
	{
		return workOrderLineEmblemId;
	}

	public void setWorkOrderLineEmblemId(long workOrderLineEmblemId)
	{
		this.workOrderLineEmblemId = workOrderLineEmblemId;
	}

	public boolean isFullCredit()
	{
		return fullCredit;
	}

	public void setFullCredit(boolean fullCredit)
	{
		this.fullCredit = fullCredit;
	}

	public boolean isSalesWearer()
	{
		return salesWearer;
	}

	public void setSalesWearer(boolean salesWearer)
	{
		this.salesWearer = salesWearer;
	}

	public void setInvoiceHeaderId(long invoiceHeaderId)
	{
		this.invoiceHeaderId = invoiceHeaderId;
	}

	public long getWorkOrderId()
	{
		return workOrderId;
	}

	public void setWorkOrderId(long workOrderId)
	{
		this.workOrderId = workOrderId;
	}
}
