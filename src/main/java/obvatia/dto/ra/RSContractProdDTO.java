/*
 * Carries one contract product's ids, description, prices, billing and delivery settings, and its
 * child lists as a plain bean. Prices use the boxed Double so null can mark a missing price, while
 * the other numeric fields are primitives that default to 0 or false. The four child lists start
 * null and are stored by reference, so a caller that sets a list and later changes it changes what
 * the getter returns.
 */
package obvatia.dto.ra;

import java.util.List;

/**
 * A product of a regional service contract as the route assistant gets it (prices null when there is none).
 */
public class RSContractProdDTO
{
	/** the delivery screen of the route assistant for the contract product */
	private long deliveryScreen_id;

	/**
	 * The _id fields are bare long ids, 0 until set, and hold no object references.
	 */
	private long contractProduct_id;
	private long rsContract_id;
	private long product_id;
	private long sizeDefinition_id;
	private long finishingMethod_id;
	private String productDescription;
	private int minimumTurnararound;
	/**
	 * A primitive double, unlike the four prices below, so it can never be null and reads 0.0 when
	 * unset.
	 */
	private double src;
	/**
	 * Code reading these prices must check for null before unboxing: for example, double total =
	 * getRentPrice() * 2 throws NullPointerException when no rent price was set.
	 */
	private Double rentPrice;
	private Double washPrice;
	private Double salesPrice;
	private Double replacementPrice;
	/**
	 * All boolean flags default to false until set.
	 */
	private boolean sizeBillingGroup;
	private boolean mountedProduct;
	private boolean straightEvenReturnYN;
	/**
	 * An int, not a boolean like straightEvenReturnYN above; 0 until set.
	 */
	private int delayedEvenExchange;
	/**
	 * Same name and type as the field in ProductDTO, but held separately, so the two values are
	 * independent for one product.
	 */
	private int typeOfMerchandise;
	private int billingMethod;
	private int inventoryBillingType;
	/**
	 * changesPerWeek and rentPriceFrequency are plain booleans; rent prices paired with a changes
	 * count are held by the RSContractProdChngDTO entries of rsContractProdChngList, not here.
	 */
	private boolean changesPerWeek;
	private boolean rentPriceFrequency;
	private int priceUsage;
	private boolean uniquelyCoded;
	private int uniqueItemServiceType;
	private long billingScreen_id;
	/**
	 * Each RSContractProdChngDTO pairs a changes count with a nullable rentPrice and holds a
	 * parent id in rsContractProdDto_id, a plain long this class neither sets nor checks.
	 */
	private List<RSContractProdChngDTO> rsContractProdChngList;
	private List<RSContractProdDelFDTO> rsContractProdDelList;
	private List<RSContractProdInsPDTO> rsContractProdInsList;
	/**
	 * Each RSContractProdComplDelFreqDTO holds one deliveryFrequency int and a parent id in
	 * rsContractProdDtoID; the list is null until set.
	 */
	private List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList;

	public long getContractProduct_id()
	{
		return contractProduct_id;
	}

	public void setContractProduct_id(long contractProduct_id)
	{
		this.contractProduct_id = contractProduct_id;
	}

	public long getRsContract_id()
	{
		return rsContract_id;
	}

	public void setRsContract_id(long rsContract_id)
	{
		this.rsContract_id = rsContract_id;
	}

	public long getProduct_id()
	{
		return product_id;
	}

	public void setProduct_id(long product_id)
	{
		this.product_id = product_id;
	}

	public long getSizeDefinition_id()
	{
		return sizeDefinition_id;
	}

	public void setSizeDefinition_id(long sizeDefinition_id)
	{
		this.sizeDefinition_id = sizeDefinition_id;
	}

	public long getFinishingMethod_id()
	{
		return finishingMethod_id;
	}

	public void setFinishingMethod_id(long finishingMethod_id)
	{
		this.finishingMethod_id = finishingMethod_id;
	}

	public String getProductDescription()
	{
		return productDescription;
	}

	public void setProductDescription(String productDescription)
	{
		this.productDescription = productDescription;
	}

	public int getMinimumTurnararound()
	{
		return minimumTurnararound;
	}

	public void setMinimumTurnararound(int minimumTurnararound)
	{
		this.minimumTurnararound = minimumTurnararound;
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

	public void setRentPrice(Double rentPrice)
	{
		this.rentPrice = rentPrice;
	}

	public Double getWashPrice()
	{
		return washPrice;
	}

	public void setWashPrice(Double washPrice)
	{
		this.washPrice = washPrice;
	}

	public Double getSalesPrice()
	{
		return salesPrice;
	}

	public void setSalesPrice(Double salesPrice)
	{
		this.salesPrice = salesPrice;
	}

	public Double getReplacementPrice()
	{
		return replacementPrice;
	}

	public void setReplacementPrice(Double replacementPrice)
	{
		this.replacementPrice = replacementPrice;
	}

	public boolean isSizeBillingGroup()
	{
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(boolean sizeBillingGroup)
	{
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public boolean isMountedProduct()
	{
		return mountedProduct;
	}

	public void setMountedProduct(boolean mountedProduct)
	{
		this.mountedProduct = mountedProduct;
	}

	public boolean isStraightEvenReturnYN()
	{
		return straightEvenReturnYN;
	}

	public void setStraightEvenReturnYN(boolean straightEvenReturnYN)
	{
		this.straightEvenReturnYN = straightEvenReturnYN;
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public int getTypeOfMerchandise()
	{
		return typeOfMerchandise;
	}

	public void setTypeOfMerchandise(int typeOfMerchandise)
	{
		this.typeOfMerchandise = typeOfMerchandise;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public int getInventoryBillingType()
	{
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType)
	{
		this.inventoryBillingType = inventoryBillingType;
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

	public int getPriceUsage()
	{
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage)
	{
		this.priceUsage = priceUsage;
	}

	public boolean isUniquelyCoded()
	{
		return uniquelyCoded;
	}

	public void setUniquelyCoded(boolean uniquelyCoded)
	{
		this.uniquelyCoded = uniquelyCoded;
	}

	public int getUniqueItemServiceType()
	{
		return uniqueItemServiceType;
	}

	public void setUniqueItemServiceType(int uniqueItemServiceType)
	{
		this.uniqueItemServiceType = uniqueItemServiceType;
	}

	/**
	 * A bare long like deliveryScreen_id, 0 until set.
	 */
	public long getBillingScreen_id()
	{
		return billingScreen_id;
	}

	public void setBillingScreen_id(long billingScreen_id)
	{
		this.billingScreen_id = billingScreen_id;
	}

	/**
	 * Returns the list object itself, so changes made through it are seen by every holder of this
	 * DTO.
	 */
	public List<RSContractProdChngDTO> getRsContractProdChngList()
	{
		return rsContractProdChngList;
	}

	/**
	 * Stores the argument without copying or a null check; passing null makes the getter return
	 * null.
	 */
	public void setRsContractProdChngList(List<RSContractProdChngDTO> rsContractProdChngList)
	{
		this.rsContractProdChngList = rsContractProdChngList;
	}

	public List<RSContractProdDelFDTO> getRsContractProdDelList()
	{
		return rsContractProdDelList;
	}

	public void setRsContractProdDelList(List<RSContractProdDelFDTO> rsContractProdDelList)
	{
		this.rsContractProdDelList = rsContractProdDelList;
	}

	public List<RSContractProdInsPDTO> getRsContractProdInsList()
	{
		return rsContractProdInsList;
	}

	public void setRsContractProdInsList(List<RSContractProdInsPDTO> rsContractProdInsList)
	{
		this.rsContractProdInsList = rsContractProdInsList;
	}

	/**
	 * May return null when the setter was never called, so check it before looping over it.
	 */
	public List<RSContractProdComplDelFreqDTO> getRsContractProdComplDelFreqList()
	{
		return rsContractProdComplDelFreqList;
	}

	public void setRsContractProdComplDelFreqList(List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList)
	{
		this.rsContractProdComplDelFreqList = rsContractProdComplDelFreqList;
	}

	/**
	 * Reads the field documented at the top of the class, declared first but with its accessors
	 * last.
	 */
	public long getDeliveryScreen_id()
	{
		return deliveryScreen_id;
	}

	public void setDeliveryScreen_id(long deliveryScreen_id)
	{
		this.deliveryScreen_id = deliveryScreen_id;
	}
}
