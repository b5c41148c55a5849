/*
 * A product invoice line. It extends InvoiceLine with everything a product charge is priced and
 * counted from: the product, its group, size, finishing method and weighing category, the
 * customer's product list entry, delivered, inventory, soil and minimum quantities, prices, the
 * period and delivery scheme, and correction data. All members are plain fields with accessors,
 * and none is derived from another, so callers must keep related fields such as quantities and
 * prices, or start and end dates, consistent themselves. InvoiceManualMaintenance adds such a line
 * by hand through addManualInvoiceLineProduct, which numbers it below the tax line range and
 * stores it.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;

public class InvoiceLineProduct extends InvoiceLine
{
	/**
	 * A second line type held apart from the line's own type in InvoiceLine; nothing here ties the
	 * two together.
	 */
	private InvoiceLineType parentInvoiceLineType;
	/**
	 * A whole-unit count held as a long, unlike the delivered, inventory and adjustment
	 * quantities, which are doubles and may hold fractions.
	 */
	private long abusedQuantity;
	private double adjustmentDeliveredQty;
	/**
	 * The base and replacement prices are separate figures next to the price that InvoiceLine
	 * keeps; nothing here derives one from another.
	 */
	private double basePrice;
	/**
	 * Int codes such as billing method, delayed even exchange, price factor, related product and
	 * soil count method are stored as given; their allowed values are not defined in this class.
	 */
	private int billingMethod;
	/**
	 * Together with invoiceCorrectionType, this records which invoice a correction line corrects;
	 * both are null until set.
	 */
	private InvoiceHeader correctedInvoiceHeader;
	private int delayedEvenExchange;
	private double deliveredQty;
	private String deliverySchemeCode;
	/**
	 * enddate and startdate are java.sql.Date values, exposed as getEnddate and getStartdate with
	 * a lowercase "date". No order between them is enforced.
	 */
	private Date enddate;
	private FinishingMethod finishingMethod;
	private double inventoryQty;
	private InvoiceCorrectionType invoiceCorrectionType;
	private long invoiceQtyColumn;
	/**
	 * Two separate minimum figures, a percentage and a quantity; this class applies neither of
	 * them and only stores them.
	 */
	private double minPercentage;
	private long minQuantity;
	private int numberOfWeeks;
	/**
	 * plpc and productListPerCustomer are separate fields of the same type, with separate
	 * accessors (getPLPC and getProductListPerCustomer), so setting one leaves the other
	 * unchanged.
	 */
	private ProductListPerCustomer plpc;
	private int priceFactor;
	private Product product;
	private ProductGroup productGroup;
	private ProductListPerCustomer productListPerCustomer;
	/**
	 * The only boxed quantity, so unlike the primitive fields it can be null; unboxing a null
	 * value throws NullPointerException.
	 */
	private Double qtyOverUnderUse;
	private int relatedProduct;
	private double replacementPrice;
	private SizeDefinition sizeDefinition;
	/**
	 * The soil fields are stored independently, and soilAverage is not computed here. For example,
	 * setting soil1 to 10 and soil2 to 14 leaves soilAverage at its last set value, 0 by default.
	 */
	private long soil1;
	private long soil2;
	private double soilAverage;
	private int soilCountMethod;
	private long soilQuantity;
	private Date startdate;
	private long swingSuitBilledQty;
	/**
	 * The wearer employment this line is billed for, null until set; InvoiceLineAddition carries
	 * the same kind of reference for each addition.
	 */
	private WearerEmployment wearerEmployment;
	private WeighingCategory weighingCategory;
	private boolean fullCreditAmount;
	private boolean specialSizeGroupPrice;
	private String laundryProductCode;
	private String laundryProductDescription;
	/**
	 * An int code that InvoiceLineVarious also has, set only through setService.
	 */
	private int service;

	public InvoiceLineProduct()
	{
	}

	public InvoiceLineProduct(long id)
	{
		super(id);
	}

	public long getAbusedQuantity()
	{
		return abusedQuantity;
	}

	public void setAbusedQuantity(long abusedQuantity)
	{
		this.abusedQuantity = abusedQuantity;
	}

	public double getAdjustmentDeliveredQty()
	{
		return adjustmentDeliveredQty;
	}

	public void setAdjustmentDeliveredQty(double adjustmentDeliveredQty)
	{
		this.adjustmentDeliveredQty = adjustmentDeliveredQty;
	}

	public double getBasePrice()
	{
		return basePrice;
	}

	public void setBasePrice(double basePrice)
	{
		this.basePrice = basePrice;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public InvoiceHeader getCorrectedInvoiceHeader()
	{
		return correctedInvoiceHeader;
	}

	public void setCorrectedInvoiceHeader(InvoiceHeader correctedInvoiceHeader)
	{
		this.correctedInvoiceHeader = correctedInvoiceHeader;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public double getDeliveredQty()
	{
		return deliveredQty;
	}

	public void setDeliveredQty(double deliveredQty)
	{
		this.deliveredQty = deliveredQty;
	}

	public String getDeliverySchemeCode()
	{
		return deliverySchemeCode;
	}

	public void setDeliverySchemeCode(String deliverySchemeCode)
	{
		this.deliverySchemeCode = deliverySchemeCode;
	}

	public Date getEnddate()
	{
		return enddate;
	}

	public void setEnddate(Date enddate)
	{
		this.enddate = enddate;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public double getInventoryQty()
	{
		return inventoryQty;
	}

	public void setInventoryQty(double inventoryQty)
	{
		this.inventoryQty = inventoryQty;
	}

	public InvoiceCorrectionType getInvoiceCorrectionType()
	{
		return invoiceCorrectionType;
	}

	public void setInvoiceCorrectionType(InvoiceCorrectionType invoiceCorrectionType)
	{
		this.invoiceCorrectionType = invoiceCorrectionType;
	}

	public long getInvoiceQtyColumn()
	{
		return invoiceQtyColumn;
	}

	public void setInvoiceQtyColumn(long invoiceQtyColumn)
	{
		this.invoiceQtyColumn = invoiceQtyColumn;
	}

	public double getMinPercentage()
	{
		return minPercentage;
	}

	public void setMinPercentage(double minPercentage)
	{
		this.minPercentage = minPercentage;
	}

	public long getMinQuantity()
	{
		return minQuantity;
	}

	public void setMinQuantity(long minQuantity)
	{
		this.minQuantity = minQuantity;
	}

	public int getNumberOfWeeks()
	{
		return numberOfWeeks;
	}

	public void setNumberOfWeeks(int numberOfWeeks)
	{
		this.numberOfWeeks = numberOfWeeks;
	}

	public ProductListPerCustomer getPLPC()
	{
		return plpc;
	}

	public void setPLPC(ProductListPerCustomer plpc)
	{
		this.plpc = plpc;
	}

	public int getPriceFactor()
	{
		return priceFactor;
	}

	public void setPriceFactor(int priceFactor)
	{
		this.priceFactor = priceFactor;
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public ProductGroup getProductGroup()
	{
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup)
	{
		this.productGroup = productGroup;
	}

	public ProductListPerCustomer getProductListPerCustomer()
	{
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer)
	{
		this.productListPerCustomer = productListPerCustomer;
	}

	public Double getQtyOverUnderUse()
	{
		return qtyOverUnderUse;
	}

	public void setQtyOverUnderUse(Double qtyOverUnderUse)
	{
		this.qtyOverUnderUse = qtyOverUnderUse;
	}

	public int getRelatedProduct()
	{
		return relatedProduct;
	}

	public void setRelatedProduct(int relatedProduct)
	{
		this.relatedProduct = relatedProduct;
	}

	public double getReplacementPrice()
	{
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice)
	{
		this.replacementPrice = replacementPrice;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public long getSoil1()
	{
		return soil1;
	}

	public void setSoil1(long soil1)
	{
		this.soil1 = soil1;
	}

	public long getSoil2()
	{
		return soil2;
	}

	public void setSoil2(long soil2)
	{
		this.soil2 = soil2;
	}

	public double getSoilAverage()
	{
		return soilAverage;
	}

	public void setSoilAverage(double soilAverage)
	{
		this.soilAverage = soilAverage;
	}

	public int getSoilCountMethod()
	{
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod)
	{
		this.soilCountMethod = soilCountMethod;
	}

	public long getSoilQuantity()
	{
		return soilQuantity;
	}

	public void setSoilQuantity(long soilQuantity)
	{
		this.soilQuantity = soilQuantity;
	}

	public Date getStartdate()
	{
		return startdate;
	}

	public void setStartdate(Date startdate)
	{
		this.startdate = startdate;
	}

	public long getSwingSuitBilledQty()
	{
		return swingSuitBilledQty;
	}

	public void setSwingSuitBilledQty(long swingSuitBilledQty)
	{
		this.swingSuitBilledQty = swingSuitBilledQty;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public WeighingCategory getWeighingCategory()
	{
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory)
	{
		this.weighingCategory = weighingCategory;
	}

	public boolean isFullCreditAmount()
	{
		return fullCreditAmount;
	}

	public boolean isSpecialSizeGroupPrice()
	{
		return specialSizeGroupPrice;
	}

	public void setLaundryProductCode(String laundryProductCode)
	{
		this.laundryProductCode = laundryProductCode;
	}

	public void setLaundryProductDescription(String laundryProductDescription)
	{
		this.laundryProductDescription = laundryProductDescription;
	}

	public void setService(int service)
	{
		this.service = service;
	}

	/**
	 * An int frequency kept beside deliverySchemeCode; nothing links the two.
	 */
	private int deliverySchemeFrequency;

	public void setDeliverySchemeFrequency(int deliverySchemeFrequency)
	{
		this.deliverySchemeFrequency = deliverySchemeFrequency;
	}

	public void setSpecialSizeGroupPrice(boolean specialSizeGroupPrice)
	{
		this.specialSizeGroupPrice = specialSizeGroupPrice;
	}

	public InvoiceLineType getParentInvoiceLineType()
	{
		return parentInvoiceLineType;
	}

	public void setParentInvoiceLineType(InvoiceLineType parentInvoiceLineType)
	{
		this.parentInvoiceLineType = parentInvoiceLineType;
	}
}
