/*
 * Holds one customer product line in flat form. It carries ids of the line, customer, product,
 * size, finMethod and emblem template; active dates; billing, pricing, insurance and protection
 * codes; three lists of extra prices; and a delivery and a billing screen id. Most setters store
 * the value as given. The four price setters instead take a GenericPrice and keep only its amount
 * as a Double, so the DTO holds no reference to the price object. Those four getters return null
 * when no price was given, while the other numbers are primitives that start at 0 and cannot
 * express none.
 */
package obvatia.dto.ra;

import java.util.List;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCBudgetProtection;

/**
 * A product of a customer (PLPC) as the route assistant gets it; prices are taken as amounts (none: null).
 */
public class CustomerProductDTO
{
	/** the delivery screen of the route assistant for the product */
	private long deliveryScreenID;

	/**
	 * The line's own id; the product, size, finMethod and emblem template ids below are separate
	 * longs, each 0 until set.
	 */
	private long plpc_id;
	private long customer_id;
	private long product_id;
	private long size_id;
	private long finMethod_id;
	/**
	 * Both dates are plain longs whose unit is set by whoever fills them. Both start at 0, and
	 * nothing checks that dateInactive comes after dateActive.
	 */
	private long dateActive;
	private long dateInactive;
	private long emblemTemplate_id;
	private String customCode;
	private String customDescription;
	/**
	 * The YN fields are booleans despite the suffix, and they start false until set.
	 */
	private boolean confirmOnPDAYN;
	private boolean straightEvenReturnYN;
	private boolean enterPickUpQtyYN;
	/**
	 * Billing method, price usage and srcMethod are int codes whose valid values are not defined
	 * here.
	 */
	private int billingMethod;
	private int priceUsage;
	private int srcMethod;
	/**
	 * src is a primitive double, so it cannot be null and starts at 0.0, unlike the four Double
	 * prices below.
	 */
	private double src;
	/**
	 * A boxed Double, so null can mean no price. A caller that assigns a getter result to a
	 * primitive double will throw NullPointerException when the price is null, for example
	 * setRentPrice(null) followed by double d = getRentPrice().
	 */
	private Double rentPrice;
	private Double washPrice;
	private Double salesPrice;
	private Double replacementPrice;
	/**
	 * A primitive double, unlike the four prices above: its setter takes the amount directly, and
	 * it reads 0.0 when never set.
	 */
	private double oneOffOrderingBM6Price;
	private int uniqueItemServiceType;
	private long productConvertedID;
	private boolean merchandiseBuyoutCharge;
	/**
	 * A long id, 0 until set, kept separate from product_id.
	 */
	private long contractProductId;
	/**
	 * A stored flag; this type never works it out from the other fields.
	 */
	private boolean shouldEnableIncreaseDecreaseBtn;
	private int weeklyUsage;
	private int typeOfMerchandise;
	/**
	 * changesPerWeek and rentPriceFrequency are flags only. The per-change and per-frequency rent
	 * prices sit in customerProdChngList and customerProdDelFList, and this type does not tie the
	 * flags to those lists.
	 */
	private boolean changesPerWeek;
	private boolean rentPriceFrequency;
	private int inventoryBillingType;
	/**
	 * delayedEvenExchange is an int rather than a flag, while straightEvenReturnYN above is a
	 * boolean.
	 */
	private int delayedEvenExchange;
	private boolean mountedProduct;
	/**
	 * Kept per product as an int code. CustomerDTO also holds linen and garment default return
	 * schedules, and this type does not fall back to them.
	 */
	private int returnSchedule;
	/**
	 * The loss and damage tax flags are independent booleans, both false until set.
	 */
	private boolean lossChargeTax;
	private boolean damageChargeTax;
	/**
	 * Held as text here, while CustomerDTO keeps a sizeBillingGroup field of the same name as a
	 * boolean.
	 */
	private String sizeBillingGroup;
	private int minimumTurnaroud;
	private int imageCare;
	/**
	 * Insurance and protection settings are int codes, each 0 until set; the per-type insurance
	 * prices are in customerProdInsPList.
	 */
	private int garmentInsurance;
	private int insurancePriceType;
	private int materialMaintenanceProtection;
	private int materialLossProtection;
	/**
	 * Unlike the prices, the PLPCBudgetProtection is stored as the reference given, so later
	 * changes to that object show through getBudgetProtection.
	 */
	private PLPCBudgetProtection budgetProtection;
	private int damageInsurance;
	private int lossInsurance;
	/**
	 * A long id like deliveryScreenID, 0 until set.
	 */
	private long billingScreenID;
	/**
	 * The three lists start null rather than empty, so callers must check before iterating. Their
	 * setters store, and their getters return, the very list given.
	 */
	private List<CustomerProdChngDTO> customerProdChngList;
	private List<CustomerProdDelFDTO> customerProdDelFList;
	private List<CustomerProdInsPDTO> customerProdInsPList;

	public long getPlpc_id()
	{
		return plpc_id;
	}

	public void setPlpc_id(long plpc_id)
	{
		this.plpc_id = plpc_id;
	}

	public long getCustomer_id()
	{
		return customer_id;
	}

	public void setCustomer_id(long customer_id)
	{
		this.customer_id = customer_id;
	}

	public long getProduct_id()
	{
		return product_id;
	}

	public void setProduct_id(long product_id)
	{
		this.product_id = product_id;
	}

	public long getSize_id()
	{
		return size_id;
	}

	public void setSize_id(long size_id)
	{
		this.size_id = size_id;
	}

	public long getFinMethod_id()
	{
		return finMethod_id;
	}

	public void setFinMethod_id(long finMethod_id)
	{
		this.finMethod_id = finMethod_id;
	}

	public long getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(long dateActive)
	{
		this.dateActive = dateActive;
	}

	public long getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(long dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public long getEmblemTemplate_id()
	{
		return emblemTemplate_id;
	}

	public void setEmblemTemplate_id(long emblemTemplate_id)
	{
		this.emblemTemplate_id = emblemTemplate_id;
	}

	public String getCustomCode()
	{
		return customCode;
	}

	public void setCustomCode(String customCode)
	{
		this.customCode = customCode;
	}

	public String getCustomDescription()
	{
		return customDescription;
	}

	public void setCustomDescription(String customDescription)
	{
		this.customDescription = customDescription;
	}

	public boolean isConfirmOnPDAYN()
	{
		return confirmOnPDAYN;
	}

	public void setConfirmOnPDAYN(boolean confirmOnPDAYN)
	{
		this.confirmOnPDAYN = confirmOnPDAYN;
	}

	public boolean isStraightEvenReturnYN()
	{
		return straightEvenReturnYN;
	}

	public void setStraightEvenReturnYN(boolean straightEvenReturnYN)
	{
		this.straightEvenReturnYN = straightEvenReturnYN;
	}

	public boolean isEnterPickUpQtyYN()
	{
		return enterPickUpQtyYN;
	}

	public void setEnterPickUpQtyYN(boolean enterPickUpQtyYN)
	{
		this.enterPickUpQtyYN = enterPickUpQtyYN;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public int getPriceUsage()
	{
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage)
	{
		this.priceUsage = priceUsage;
	}

	public int getSrcMethod()
	{
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod)
	{
		this.srcMethod = srcMethod;
	}

	public double getSrc()
	{
		return src;
	}

	public void setSrc(double src)
	{
		this.src = src;
	}

	public Double getRentPrice()
	{
		return rentPrice;
	}

	/** Takes the amount of the price as it is now (no price: null). */
	public void setRentPrice(GenericPrice rentPrice)
	{
		// A null argument stores null rather than 0, so getRentPrice can tell a missing price
		// apart from a set one.
		this.rentPrice = rentPrice != null ? Double.valueOf(rentPrice.getPrice()) : null;
	}

	public Double getWashPrice()
	{
		return washPrice;
	}

	/** Takes the amount of the price as it is now (no price: null). */
	public void setWashPrice(GenericPrice washPrice)
	{
		// Follows the same null rule as setRentPrice, for the wash price.
		this.washPrice = washPrice != null ? Double.valueOf(washPrice.getPrice()) : null;
	}

	public Double getSalesPrice()
	{
		return salesPrice;
	}

	/** Takes the amount of the price as it is now (no price: null). */
	public void setSalesPrice(GenericPrice salesPrice)
	{
		// Follows the same null rule as setRentPrice, for the sales price.
		this.salesPrice = salesPrice != null ? Double.valueOf(salesPrice.getPrice()) : null;
	}

	public Double getReplacementPrice()
	{
		return replacementPrice;
	}

	/** Takes the amount of the price as it is now (no price: null). */
	public void setReplacementPrice(GenericPrice replacementPrice)
	{
		// Follows the same null rule as setRentPrice, for the replacement price.
		this.replacementPrice = replacementPrice != null ? Double.valueOf(replacementPrice.getPrice()) : null;
	}

	public double getOneOffOrderingBM6Price()
	{
		return oneOffOrderingBM6Price;
	}

	public void setOneOffOrderingBM6Price(double oneOffOrderingBM6Price)
	{
		this.oneOffOrderingBM6Price = oneOffOrderingBM6Price;
	}

	public int getUniqueItemServiceType()
	{
		return uniqueItemServiceType;
	}

	public void setUniqueItemServiceType(int uniqueItemServiceType)
	{
		this.uniqueItemServiceType = uniqueItemServiceType;
	}

	public long getProductConvertedID()
	{
		return productConvertedID;
	}

	public void setProductConvertedID(long productConvertedID)
	{
		this.productConvertedID = productConvertedID;
	}

	public boolean isMerchandiseBuyoutCharge()
	{
		return merchandiseBuyoutCharge;
	}

	public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge)
	{
		this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
	}

	public long getContractProductId()
	{
		return contractProductId;
	}

	public void setContractProductId(long contractProductId)
	{
		this.contractProductId = contractProductId;
	}

	public boolean isShouldEnableIncreaseDecreaseBtn()
	{
		return shouldEnableIncreaseDecreaseBtn;
	}

	public void setShouldEnableIncreaseDecreaseBtn(boolean shouldEnableIncreaseDecreaseBtn)
	{
		this.shouldEnableIncreaseDecreaseBtn = shouldEnableIncreaseDecreaseBtn;
	}

	public int getWeeklyUsage()
	{
		return weeklyUsage;
	}

	public void setWeeklyUsage(int weeklyUsage)
	{
		this.weeklyUsage = weeklyUsage;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public boolean isChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isRentPriceFrequency()
	{
		return rentPriceFrequency;
	}

	public void setRentPriceFrequency(boolean rentPriceFrequency)
	{
		this.rentPriceFrequency = rentPriceFrequency;
	}

	public int getInventoryBillingType()
	{
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType)
	{
		this.inventoryBillingType = inventoryBillingType;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public boolean isMountedProduct()
	{
		return mountedProduct;
	}

	public void setMountedProduct(boolean mountedProduct)
	{
		this.mountedProduct = mountedProduct;
	}

	public int getReturnSchedule()
	{
		return returnSchedule;
	}

	public void setReturnSchedule(int returnSchedule)
	{
		this.returnSchedule = returnSchedule;
	}

	public boolean isLossChargeTax()
	{
		return lossChargeTax;
	}

	public void setLossChargeTax(boolean lossChargeTax)
	{
		this.lossChargeTax = lossChargeTax;
	}

	public boolean isDamageChargeTax()
	{
		return damageChargeTax;
	}

	public void setDamageChargeTax(boolean damageChargeTax)
	{
		this.damageChargeTax = damageChargeTax;
	}

	public String getSizeBillingGroup()
	{
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(String sizeBillingGroup)
	{
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public int getMinimumTurnaroud()
	{
		return minimumTurnaroud;
	}

	public void setMinimumTurnaroud(int minimumTurnaroud)
	{
		this.minimumTurnaroud = minimumTurnaroud;
	}

	public int getImageCare()
	{
		return imageCare;
	}

	public void setImageCare(int imageCare)
	{
		this.imageCare = imageCare;
	}

	public int getGarmentInsurance()
	{
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance)
	{
		this.garmentInsurance = garmentInsurance;
	}

	public int getInsurancePriceType()
	{
		return insurancePriceType;
	}

	public void setInsurancePriceType(int insurancePriceType)
	{
		this.insurancePriceType = insurancePriceType;
	}

	public int getMaterialMaintenanceProtection()
	{
		return materialMaintenanceProtection;
	}

	public void setMaterialMaintenanceProtection(int materialMaintenanceProtection)
	{
		this.materialMaintenanceProtection = materialMaintenanceProtection;
	}

	public int getMaterialLossProtection()
	{
		return materialLossProtection;
	}

	public void setMaterialLossProtection(int materialLossProtection)
	{
		this.materialLossProtection = materialLossProtection;
	}

	public PLPCBudgetProtection getBudgetProtection()
	{
		return budgetProtection;
	}

	/**
	 * Stores the reference as given; passing null clears it.
	 */
	public void setBudgetProtection(PLPCBudgetProtection budgetProtection)
	{
		this.budgetProtection = budgetProtection;
	}

	public int getDamageInsurance()
	{
		return damageInsurance;
	}

	public void setDamageInsurance(int damageInsurance)
	{
		this.damageInsurance = damageInsurance;
	}

	public int getLossInsurance()
	{
		return lossInsurance;
	}

	public void setLossInsurance(int lossInsurance)
	{
		this.lossInsurance = lossInsurance;
	}

	public long getBillingScreenID()
	{
		return billingScreenID;
	}

	public void setBillingScreenID(long billingScreenID)
	{
		this.billingScreenID = billingScreenID;
	}

	/**
	 * Returns the stored list itself, which is null unless setCustomerProdChngList was called.
	 */
	public List<CustomerProdChngDTO> getCustomerProdChngList()
	{
		return customerProdChngList;
	}

	public void setCustomerProdChngList(List<CustomerProdChngDTO> customerProdChngList)
	{
		this.customerProdChngList = customerProdChngList;
	}

	public List<CustomerProdDelFDTO> getCustomerProdDelFList()
	{
		return customerProdDelFList;
	}

	public void setCustomerProdDelFList(List<CustomerProdDelFDTO> customerProdDelFList)
	{
		this.customerProdDelFList = customerProdDelFList;
	}

	public List<CustomerProdInsPDTO> getCustomerProdInsPList()
	{
		return customerProdInsPList;
	}

	public void setCustomerProdInsPList(List<CustomerProdInsPDTO> customerProdInsPList)
	{
		this.customerProdInsPList = customerProdInsPList;
	}

	/**
	 * Read and written like billingScreenID, as a plain long that starts at 0.
	 */
	public long getDeliveryScreenID()
	{
		return deliveryScreenID;
	}

	public void setDeliveryScreenID(long deliveryScreenID)
	{
		this.deliveryScreenID = deliveryScreenID;
	}
}
