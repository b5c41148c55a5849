/*
 * Holds the additional billing options of a contract product. These are the season type and
 * seasonal rent, a residual value scheme, a compliancy rule and a group of src charge settings
 * with a method, a frequency, a rent flag and three percentages. As a ContractProduct subclass,
 * one instance carries the product fields together with these options. Each getter returns what
 * its setter last stored, and nothing is computed or validated.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;

/** The additional billing settings of a contract product (CONTRACTPRODUCTADDBILLING), keyed by the contract product id. */
public class ContractProductAddBilling extends ContractProduct
{
	/**
	 * Defaults to false. It is kept independently of seasonType and seasonalRent.
	 */
	private boolean chargeWashInactiveSeason;
	/**
	 * An int code, also declared in ContractProductBilling and ContractProductBgProtection. Its
	 * allowed values are not defined in this class.
	 */
	private int compliancyRule;
	private boolean deliverReplacementQty;
	/**
	 * A boolean, unlike resetRVUponReissue below, which is an int code even though its name reads
	 * like an option. Nothing here limits the int's range.
	 */
	private int resetRVUponReissue;
	/**
	 * The scheme and the season type are held as objects and are null until set. The int settings
	 * beside them default to 0.
	 */
	private ResidualValueScheme residualValueScheme;
	private SeasonType seasonType;
	/**
	 * An int code with default 0. No check ties it to the season type set above.
	 */
	private int seasonalRent;
	/**
	 * Defaults to false. Setting it changes nothing else in this object.
	 */
	private boolean showFOCRentOnInvoice;
	private int srcChargeRent;
	/**
	 * The src frequency, method and rent settings are independent ints. None of them is validated
	 * against the others.
	 */
	private int srcFrequency;
	private int srcMethod;
	/**
	 * The three src percentages are floats and hold only about seven significant digits. The class
	 * does not fix whether 50 or 0.5 stands for half, and it does not fix a range.
	 */
	private float srcPercentageBilledQty;
	private float srcPercentageInventory;
	private float srcPercentageSoilCount;

	public ContractProductAddBilling()
	{
	}

	public ContractProductAddBilling(long id)
	{
		super(id);
	}

	public boolean isChargeWashInactiveSeason()
	{
		return chargeWashInactiveSeason;
	}

	public void setChargeWashInactiveSeason(boolean chargeWashInactiveSeason)
	{
		this.chargeWashInactiveSeason = chargeWashInactiveSeason;
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public boolean isDeliverReplacementQty()
	{
		return deliverReplacementQty;
	}

	public void setDeliverReplacementQty(boolean deliverReplacementQty)
	{
		this.deliverReplacementQty = deliverReplacementQty;
	}

	public int getResetRVUponReissue()
	{
		return resetRVUponReissue;
	}

	public void setResetRVUponReissue(int resetRVUponReissue)
	{
		this.resetRVUponReissue = resetRVUponReissue;
	}

	public ResidualValueScheme getResidualValueScheme()
	{
		return residualValueScheme;
	}

	public void setResidualValueScheme(ResidualValueScheme residualValueScheme)
	{
		this.residualValueScheme = residualValueScheme;
	}

	public SeasonType getSeasonType()
	{
		return seasonType;
	}

	public void setSeasonType(SeasonType seasonType)
	{
		this.seasonType = seasonType;
	}

	public int getSeasonalRent()
	{
		return seasonalRent;
	}

	public void setSeasonalRent(int seasonalRent)
	{
		this.seasonalRent = seasonalRent;
	}

	public boolean isShowFOCRentOnInvoice()
	{
		return showFOCRentOnInvoice;
	}

	public void setShowFOCRentOnInvoice(boolean showFOCRentOnInvoice)
	{
		this.showFOCRentOnInvoice = showFOCRentOnInvoice;
	}

	public int getSrcChargeRent()
	{
		return srcChargeRent;
	}

	public void setSrcChargeRent(int srcChargeRent)
	{
		this.srcChargeRent = srcChargeRent;
	}

	public int getSrcFrequency()
	{
		return srcFrequency;
	}

	public void setSrcFrequency(int srcFrequency)
	{
		this.srcFrequency = srcFrequency;
	}

	public int getSrcMethod()
	{
		return srcMethod;
	}

	public void setSrcMethod(int srcMethod)
	{
		this.srcMethod = srcMethod;
	}

	public float getSrcPercentageBilledQty()
	{
		return srcPercentageBilledQty;
	}

	public void setSrcPercentageBilledQty(float srcPercentageBilledQty)
	{
		this.srcPercentageBilledQty = srcPercentageBilledQty;
	}

	public float getSrcPercentageInventory()
	{
		return srcPercentageInventory;
	}

	public void setSrcPercentageInventory(float srcPercentageInventory)
	{
		this.srcPercentageInventory = srcPercentageInventory;
	}

	public float getSrcPercentageSoilCount()
	{
		return srcPercentageSoilCount;
	}

	public void setSrcPercentageSoilCount(float srcPercentageSoilCount)
	{
		this.srcPercentageSoilCount = srcPercentageSoilCount;
	}
}
