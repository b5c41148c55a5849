/*
 * Holds one item's purchase, issue and stock dates and counters, its prices, quality grade, reason
 * code, currency, supplier and order references, as plain fields with getters and setters and no
 * logic. UniqueItem reads the quality grade, reason code and last issue date from it when it
 * builds scans and receive-in-stock records. When an item holds no such object, UniqueItem passes
 * null for those values instead.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Supplier;
import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Setters take any value, null or negative, with no checks, and no field is derived from another.
 */
public class UniqueItemFixedInfo extends PersistentObject
{
	/**
	 * Both historic prices are plain doubles, 0.0 until set; nothing here computes them from
	 * purchasePrice.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private StockRoomLocation stockRoomLocation;
	private int daysInCircPrevIssue;
	private int daysInStockPrevious;
	private Date endDateFullRent;
	private Date firstIssueDate;
	/**
	 * UniqueItem.makeScan copies this into each scan as its issue date.
	 */
	private Date lastIssueDate;
	private Date lastOnStockDate;
	/**
	 * The int counters start at 0 and are never incremented here; only setNumberOfIssues changes
	 * this one.
	 */
	private int numberOfIssues;
	private Date purchaseDate;
	private double purchasePrice;
	/**
	 * Read by both UniqueItem.makeScan and UniqueItem.makeReceiveInStockHistory, as reasonCode is.
	 */
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	private String remark;
	private boolean temporaryID;
	/**
	 * Stored as a bare id rather than an object, unlike supplier, currency and the invoice line.
	 */
	private long wearerInventoryCreditID;
	private Currency currency;
	private InvoiceLineProduct lossChargeInvoiceLine;
	private Supplier supplier;

	public UniqueItemFixedInfo()
	{
		super(-1);
	}

	public UniqueItemFixedInfo(long id)
	{
		super(id);
	}

	public double getHistReplacementPriceFirstUse()
	{
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse)
	{
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse()
	{
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse)
	{
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public StockRoomLocation getStockRoomLocation()
	{
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation)
	{
		this.stockRoomLocation = stockRoomLocation;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue)
	{
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public void setDaysInStockPrevious(int daysInStockPrevious)
	{
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public void setEndDateFullRent(Date endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	public void setFirstIssueDate(Date firstIssueDate)
	{
		this.firstIssueDate = firstIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate)
	{
		this.lastIssueDate = lastIssueDate;
	}

	public void setLastOnStockDate(Date lastOnStockDate)
	{
		this.lastOnStockDate = lastOnStockDate;
	}

	public void setNumberOfIssues(int numberOfIssues)
	{
		this.numberOfIssues = numberOfIssues;
	}

	public void setPurchaseDate(Date purchaseDate)
	{
		this.purchaseDate = purchaseDate;
	}

	public void setPurchasePrice(double purchasePrice)
	{
		this.purchasePrice = purchasePrice;
	}

	public void setQualityGrade(QualityGrade qualityGrade)
	{
		this.qualityGrade = qualityGrade;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public void setTemporaryID(boolean temporaryID)
	{
		this.temporaryID = temporaryID;
	}

	public void setWearerInventoryCreditID(long wearerInventoryCreditID)
	{
		this.wearerInventoryCreditID = wearerInventoryCreditID;
	}

	public void setCurrency(Currency currency)
	{
		this.currency = currency;
	}

	public void setLossChargeInvoiceLine(InvoiceLineProduct lossChargeInvoiceLine)
	{
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	public void setSupplier(Supplier supplier)
	{
		this.supplier = supplier;
	}

	public int getDaysInCircPrevIssue()
	{
		return daysInCircPrevIssue;
	}

	public int getDaysInStockPrevious()
	{
		return daysInStockPrevious;
	}

	public Date getEndDateFullRent()
	{
		return endDateFullRent;
	}

	public Date getFirstIssueDate()
	{
		return firstIssueDate;
	}

	public Date getLastIssueDate()
	{
		return lastIssueDate;
	}

	public Date getLastOnStockDate()
	{
		return lastOnStockDate;
	}

	public int getNumberOfIssues()
	{
		return numberOfIssues;
	}

	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	public double getPurchasePrice()
	{
		return purchasePrice;
	}

	public QualityGrade getQualityGrade()
	{
		return qualityGrade;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public String getRemark()
	{
		return remark;
	}

	public boolean isTemporaryID()
	{
		return temporaryID;
	}

	public long getWearerInventoryCreditID()
	{
		return wearerInventoryCreditID;
	}

	public Currency getCurrency()
	{
		return currency;
	}

	public InvoiceLineProduct getLossChargeInvoiceLine()
	{
		return lossChargeInvoiceLine;
	}

	public Supplier getSupplier()
	{
		return supplier;
	}

	/**
	 * Held as a WorkOrder object, set and read only through its own accessors.
	 */
	private WorkOrder issuedByWorkOrder;

	public WorkOrder getIssuedByWorkOrder()
	{
		return issuedByWorkOrder;
	}

	public void setIssuedByWorkOrder(WorkOrder issuedByWorkOrder)
	{
		this.issuedByWorkOrder = issuedByWorkOrder;
	}

	/**
	 * Independent of the line passed to UniqueItem.makeReceiveInStockHistory; that method neither
	 * reads nor sets this field.
	 */
	private PurchaseOrderLine purchaseOrderLine;

	public PurchaseOrderLine getPurchaseOrderLine()
	{
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine)
	{
		this.purchaseOrderLine = purchaseOrderLine;
	}
}
