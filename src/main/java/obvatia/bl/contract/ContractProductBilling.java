/*
 * Holds the billing settings of a contract product as plain fields. These are the billing method,
 * minimum quantity, frequency and turnaround, separate compliancy rules for billing and pricing,
 * loss, rent and wash charging options, inventory billing and an optional ContractProductBM6
 * object. It extends ContractProduct and redeclares product, sizeDefinition and startDate, and its
 * own accessors for them override the inherited ones. No method here combines, derives or
 * validates any of the values.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** The billing settings of a contract product (CONTRACTPRODUCTBILLING), keyed by the contract product id. */
public class ContractProductBilling extends ContractProduct
{
	/**
	 * These three fields hide the private ones in ContractProduct. Because the accessors below
	 * override the parent's, getProduct, getSizeDefinition and getStartDate return the values
	 * stored here. This holds even when the object is reached through a ContractProduct reference.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;
	private Date startDate;
	/**
	 * An int code with default 0. Nothing in this class ties it to contractProductBM6.
	 */
	private int billingMethod;
	private boolean changesPerWeek;
	private boolean chargeLossForPool;
	/**
	 * Defaults to 0, and it is stored whether or not chargeLossForPool is true.
	 */
	private int chargeLossUniquePoolDays;
	private boolean chargeOverUse;
	private int chargeRentNoReturnPoolAfterWks;
	/**
	 * These three charge settings are int codes, not booleans, and any int value is accepted.
	 */
	private int chargeRentNotReturned;
	private int chargeWashesOnlyForCOG;
	private int chargeWashesPack;
	private int compliancyRule;
	/**
	 * Kept apart from compliancyRule, so the billing and pricing rules can differ. Both default to
	 * 0.
	 */
	private int compliancyRulePricing;
	/**
	 * Null unless set. It is filled independently of billingMethod.
	 */
	private ContractProductBM6 contractProductBM6;
	private boolean invWashBasedOnSoilCount;
	/**
	 * An int code with default 0. It is stored independently of invWashBasedOnSoilCount.
	 */
	private int inventoryBillingType;
	private boolean invoiceFreqRelatedRentPrice;
	/**
	 * The three minimums are ints that default to 0. Nothing here rejects negative values.
	 */
	private int minimumFrequency;
	private int minimumQuantity;
	private int minimumTurnAround;
	/**
	 * A float. The class does not fix whether it is a fraction or a whole-number percent, and it
	 * sets no range.
	 */
	private float percentageAfterDepreciation;
	private int priceUsage;
	private boolean rentPricePerFrequency;
	private boolean returnStockAllowed;

	public ContractProductBilling()
	{
	}

	public ContractProductBilling(long id)
	{
		super(id);
	}

	/**
	 * Overrides ContractProduct.getProduct. The parent's product field is never read by this
	 * class.
	 */
	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * Overrides the parent's getStartDate, but getEndDate is not overridden. On this object the
	 * start date comes from this class while the end date still comes from ContractProduct's
	 * field.
	 */
	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public int getBillingMethod()
	{
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod)
	{
		this.billingMethod = billingMethod;
	}

	public boolean isChangesPerWeek()
	{
		return changesPerWeek;
	}

	public void setChangesPerWeek(boolean changesPerWeek)
	{
		this.changesPerWeek = changesPerWeek;
	}

	public boolean isChargeLossForPool()
	{
		return chargeLossForPool;
	}

	public void setChargeLossForPool(boolean chargeLossForPool)
	{
		this.chargeLossForPool = chargeLossForPool;
	}

	public int getChargeLossUniquePoolDays()
	{
		return chargeLossUniquePoolDays;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays)
	{
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public boolean isChargeOverUse()
	{
		return chargeOverUse;
	}

	public void setChargeOverUse(boolean chargeOverUse)
	{
		this.chargeOverUse = chargeOverUse;
	}

	public int getChargeRentNoReturnPoolAfterWks()
	{
		return chargeRentNoReturnPoolAfterWks;
	}

	public void setChargeRentNoReturnPoolAfterWks(int chargeRentNoReturnPoolAfterWks)
	{
		this.chargeRentNoReturnPoolAfterWks = chargeRentNoReturnPoolAfterWks;
	}

	public int getChargeRentNotReturned()
	{
		return chargeRentNotReturned;
	}

	public void setChargeRentNotReturned(int chargeRentNotReturned)
	{
		this.chargeRentNotReturned = chargeRentNotReturned;
	}

	public int getChargeWashesOnlyForCOG()
	{
		return chargeWashesOnlyForCOG;
	}

	public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG)
	{
		this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
	}

	public int getChargeWashesPack()
	{
		return chargeWashesPack;
	}

	public void setChargeWashesPack(int chargeWashesPack)
	{
		this.chargeWashesPack = chargeWashesPack;
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public int getCompliancyRulePricing()
	{
		return compliancyRulePricing;
	}

	public void setCompliancyRulePricing(int compliancyRulePricing)
	{
		this.compliancyRulePricing = compliancyRulePricing;
	}

	public ContractProductBM6 getContractProductBM6()
	{
		return contractProductBM6;
	}

	public void setContractProductBM6(ContractProductBM6 contractProductBM6)
	{
		this.contractProductBM6 = contractProductBM6;
	}

	public boolean isInvWashBasedOnSoilCount()
	{
		return invWashBasedOnSoilCount;
	}

	public void setInvWashBasedOnSoilCount(boolean invWashBasedOnSoilCount)
	{
		this.invWashBasedOnSoilCount = invWashBasedOnSoilCount;
	}

	public int getInventoryBillingType()
	{
		return inventoryBillingType;
	}

	public void setInventoryBillingType(int inventoryBillingType)
	{
		this.inventoryBillingType = inventoryBillingType;
	}

	/**
	 * This flag and rentPricePerFrequency are stored independently. Nothing here stops both from
	 * being true.
	 */
	public boolean isInvoiceFreqRelatedRentPrice()
	{
		return invoiceFreqRelatedRentPrice;
	}

	public void setInvoiceFreqRelatedRentPrice(boolean invoiceFreqRelatedRentPrice)
	{
		this.invoiceFreqRelatedRentPrice = invoiceFreqRelatedRentPrice;
	}

	public int getMinimumFrequency()
	{
		return minimumFrequency;
	}

	public void setMinimumFrequency(int minimumFrequency)
	{
		this.minimumFrequency = minimumFrequency;
	}

	public int getMinimumQuantity()
	{
		return minimumQuantity;
	}

	public void setMinimumQuantity(int minimumQuantity)
	{
		this.minimumQuantity = minimumQuantity;
	}

	public int getMinimumTurnAround()
	{
		return minimumTurnAround;
	}

	public void setMinimumTurnAround(int minimumTurnAround)
	{
		this.minimumTurnAround = minimumTurnAround;
	}

	public float getPercentageAfterDepreciation()
	{
		return percentageAfterDepreciation;
	}

	public void setPercentageAfterDepreciation(float percentageAfterDepreciation)
	{
		this.percentageAfterDepreciation = percentageAfterDepreciation;
	}

	public int getPriceUsage()
	{
		return priceUsage;
	}

	public void setPriceUsage(int priceUsage)
	{
		this.priceUsage = priceUsage;
	}

	public boolean isRentPricePerFrequency()
	{
		return rentPricePerFrequency;
	}

	public void setRentPricePerFrequency(boolean rentPricePerFrequency)
	{
		this.rentPricePerFrequency = rentPricePerFrequency;
	}

	public boolean isReturnStockAllowed()
	{
		return returnStockAllowed;
	}

	public void setReturnStockAllowed(boolean returnStockAllowed)
	{
		this.returnStockAllowed = returnStockAllowed;
	}
}
