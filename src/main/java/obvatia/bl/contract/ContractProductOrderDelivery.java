/*
 * Holds a contract product's order and delivery settings as a plain bean: yes/no options as
 * booleans, coded choices as ints and the auto soil share as a double. Each setter stores its
 * argument unchecked. The only constructor takes the contract product id, so every instance is
 * made for a known contract product.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** Order and delivery settings of a contract product (CONTRACTPRODUCTORDERDELIVERY), keyed by the contract product id. */
public class ContractProductOrderDelivery extends ContractProduct
{
	/**
	 * An int code, unlike the boolean straightEvenExchange; no range is checked here.
	 */
	private int delayedEvenExchange;
	private int deeDeliveryFrequency;
	private boolean straightEvenExchange;
	private boolean orderViaWeb;
	/**
	 * Coded as an int, and the class keeps no list of valid methods.
	 */
	private int soilCountMethod;
	private boolean cleanCount;
	private boolean codeUniquely;
	private boolean onsiteInventoryCount;
	/**
	 * Boolean options are false until set.
	 */
	private boolean automaticSales;
	private boolean customerRelated;
	private boolean autoReplAfterLifeTime;
	/**
	 * Coded as an int rather than a boolean, so it can carry more than two choices; it is
	 * unchecked here.
	 */
	private int allowReturnToStock;
	private int raggedItemAction;
	/**
	 * Each settings record carries its own compliancy rule int, and this one is a separate field
	 * from the others.
	 */
	private int compliancyRule;
	/**
	 * Stored as given with no range check; the class does not fix whether it is a fraction or a 0
	 * to 100 figure.
	 */
	private double autoSoilPercentage;
	/**
	 * An int code that is 0 until set.
	 */
	private int quantityControl;

	/**
	 * Being the only constructor, it removes Java's implicit no-argument constructor, so code that
	 * creates the class must pass the contract product id.
	 */
	public ContractProductOrderDelivery(long id)
	{
		super(id);
	}

	public int getDelayedEvenExchange()
	{
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(int delayedEvenExchange)
	{
		this.delayedEvenExchange = delayedEvenExchange;
	}

	public int getDeeDeliveryFrequency()
	{
		return deeDeliveryFrequency;
	}

	public void setDeeDeliveryFrequency(int deeDeliveryFrequency)
	{
		this.deeDeliveryFrequency = deeDeliveryFrequency;
	}

	public boolean isStraightEvenExchange()
	{
		return straightEvenExchange;
	}

	public void setStraightEvenExchange(boolean straightEvenExchange)
	{
		this.straightEvenExchange = straightEvenExchange;
	}

	public boolean isOrderViaWeb()
	{
		return orderViaWeb;
	}

	public void setOrderViaWeb(boolean orderViaWeb)
	{
		this.orderViaWeb = orderViaWeb;
	}

	public int getSoilCountMethod()
	{
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod)
	{
		this.soilCountMethod = soilCountMethod;
	}

	public boolean isCleanCount()
	{
		return cleanCount;
	}

	public void setCleanCount(boolean cleanCount)
	{
		this.cleanCount = cleanCount;
	}

	public boolean isCodeUniquely()
	{
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely)
	{
		this.codeUniquely = codeUniquely;
	}

	public boolean isOnsiteInventoryCount()
	{
		return onsiteInventoryCount;
	}

	public void setOnsiteInventoryCount(boolean onsiteInventoryCount)
	{
		this.onsiteInventoryCount = onsiteInventoryCount;
	}

	public boolean isAutomaticSales()
	{
		return automaticSales;
	}

	public void setAutomaticSales(boolean automaticSales)
	{
		this.automaticSales = automaticSales;
	}

	public boolean isCustomerRelated()
	{
		return customerRelated;
	}

	public void setCustomerRelated(boolean customerRelated)
	{
		this.customerRelated = customerRelated;
	}

	public boolean isAutoReplAfterLifeTime()
	{
		return autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(boolean autoReplAfterLifeTime)
	{
		this.autoReplAfterLifeTime = autoReplAfterLifeTime;
	}

	public int getAllowReturnToStock()
	{
		return allowReturnToStock;
	}

	public void setAllowReturnToStock(int allowReturnToStock)
	{
		this.allowReturnToStock = allowReturnToStock;
	}

	public int getRaggedItemAction()
	{
		return raggedItemAction;
	}

	public void setRaggedItemAction(int raggedItemAction)
	{
		this.raggedItemAction = raggedItemAction;
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public double getAutoSoilPercentage()
	{
		return autoSoilPercentage;
	}

	public void setAutoSoilPercentage(double autoSoilPercentage)
	{
		this.autoSoilPercentage = autoSoilPercentage;
	}

	public int getQuantityControl()
	{
		return quantityControl;
	}

	public void setQuantityControl(int quantityControl)
	{
		this.quantityControl = quantityControl;
	}
}
