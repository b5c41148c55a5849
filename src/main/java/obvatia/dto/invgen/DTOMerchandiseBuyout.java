package obvatia.dto.invgen;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** An item the customer buys out (merchandise buyout charge): what it is, how many and at what price. */
public class DTOMerchandiseBuyout {

	/** the unique item, non unique item or non garment record bought out */
	private long itemID;
	/** product */
	private Product product;
	/** size */
	private SizeDefinition sizeDefinition;
	/** finishing method */
	private FinishingMethod finishingMethod;
	/** the wearer employment of a garment, null for non garments */
	private WearerEmployment wearerEmployment;
	/** quantity bought out */
	private int quantity;
	/** buyout price per item */
	private double price;
	/** the invoice line that charged it, once invoiced */
	private long invoiceLineID;

	/**
	 * A primitive long, so it cannot tell which of the three record kinds the ID refers to; that
	 * has to be known from elsewhere.
	 */
	public long getItemID() {
		return itemID;
	}

	public void setItemID(long itemID) {
		this.itemID = itemID;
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
	 * Stays null for non garments, so callers must check it before use.
	 */
	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/**
	 * quantity and price are kept apart, and no total is computed here. For example, 3 items at
	 * 12.50 each come to 37.50.
	 */
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	/**
	 * A double, so sums over many lines can pick up binary rounding; for example, 0.1 + 0.2 gives
	 * 0.30000000000000004.
	 */
	public void setPrice(double price) {
		this.price = price;
	}

	/**
	 * A primitive long, so an item not yet invoiced reads 0, not null.
	 */
	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}
}
