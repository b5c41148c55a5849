package obvatia.dto.invgen;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A lost pool item to charge, or a found one to credit (loss for pool). */
public class DTOUniqueItemLoss {

	/** the loss record */
	private long uniqueItemLossID;
	/** the lost unique item */
	private long uniqueItemID;
	/** product */
	private Product product;
	/** size */
	private SizeDefinition sizeDefinition;
	/** finishing method */
	private FinishingMethod finishingMethod;
	/** the wearer employment the item was issued to */
	private WearerEmployment wearerEmployment;
	/** date the loss was recorded */
	private java.sql.Date lossDate;
	/** loss price */
	private double price;
	/** the invoice line that charged or credited it, once invoiced */
	private long invoiceLineID;

	/**
	 * uniqueItemLossID identifies the loss record and uniqueItemID the item itself; the two are
	 * separate IDs and must not be swapped.
	 */
	public long getUniqueItemLossID() {
		return uniqueItemLossID;
	}

	public void setUniqueItemLossID(long uniqueItemLossID) {
		this.uniqueItemLossID = uniqueItemLossID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	/**
	 * Null until set.
	 */
	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/**
	 * A java.sql.Date that is null until set.
	 */
	public java.sql.Date getLossDate() {
		return lossDate;
	}

	public void setLossDate(java.sql.Date lossDate) {
		this.lossDate = lossDate;
	}

	/**
	 * A double, so sums of many losses can pick up binary rounding. Nothing here fixes its sign
	 * for a charge or a credit.
	 */
	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * A primitive long, so a loss that is not yet invoiced, charged or credited reads 0, not null.
	 */
	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}
}
