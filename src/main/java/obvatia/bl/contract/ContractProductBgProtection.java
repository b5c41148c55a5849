/*
 * Holds the budget protection options of a contract product. These are five garment flags (emblem,
 * loss, maintenance, repair, setup), a loss percentage, three further percentages and a compliancy
 * rule. It extends ContractProduct, so it also carries the product fields, and it adds no logic
 * beyond the getters and setters.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The budget protection settings of a contract product (CONTRACTPRODUCTBGPROTECTION), keyed by the contract product id. */
public class ContractProductBgProtection extends ContractProduct
{
	/**
	 * An int code with default 0. Its values are not defined here.
	 */
	private int compliancyRule;
	/**
	 * All five garment flags are false on a new instance, and each one is stored independently of
	 * the others.
	 */
	private boolean garmentEmblem;
	private boolean garmentLoss;
	/**
	 * Kept apart from the garmentLoss flag. Setting that flag to false does not reset this
	 * percentage.
	 */
	private double garmentLossPercentage;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;
	/**
	 * The accessors are spelled getMBYOPercentage and getMLPSpecificPercentage. JavaBeans
	 * introspection therefore names these properties MBYOPercentage and MLPSpecificPercentage, not
	 * after the fields. For the third field it gives mmpSpecificPercentage.
	 */
	private double mBYOPercentage;
	private double mLPSpecificPercentage;
	/**
	 * Doubles with default 0. Nothing here checks their range.
	 */
	private double mmpSpecificPercentage;

	public ContractProductBgProtection()
	{
	}

	public ContractProductBgProtection(long id)
	{
		super(id);
	}

	public int getCompliancyRule()
	{
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule)
	{
		this.compliancyRule = compliancyRule;
	}

	public boolean isGarmentEmblem()
	{
		return garmentEmblem;
	}

	public void setGarmentEmblem(boolean garmentEmblem)
	{
		this.garmentEmblem = garmentEmblem;
	}

	public boolean isGarmentLoss()
	{
		return garmentLoss;
	}

	public void setGarmentLoss(boolean garmentLoss)
	{
		this.garmentLoss = garmentLoss;
	}

	public double getGarmentLossPercentage()
	{
		return garmentLossPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage)
	{
		this.garmentLossPercentage = garmentLossPercentage;
	}

	public boolean isGarmentMaintenance()
	{
		return garmentMaintenance;
	}

	public void setGarmentMaintenance(boolean garmentMaintenance)
	{
		this.garmentMaintenance = garmentMaintenance;
	}

	public boolean isGarmentRepair()
	{
		return garmentRepair;
	}

	public void setGarmentRepair(boolean garmentRepair)
	{
		this.garmentRepair = garmentRepair;
	}

	public boolean isGarmentSetup()
	{
		return garmentSetup;
	}

	public void setGarmentSetup(boolean garmentSetup)
	{
		this.garmentSetup = garmentSetup;
	}

	public double getMBYOPercentage()
	{
		return mBYOPercentage;
	}

	public void setMBYOPercentage(double mBYOPercentage)
	{
		this.mBYOPercentage = mBYOPercentage;
	}

	public double getMLPSpecificPercentage()
	{
		return mLPSpecificPercentage;
	}

	public void setMLPSpecificPercentage(double mLPSpecificPercentage)
	{
		this.mLPSpecificPercentage = mLPSpecificPercentage;
	}

	public double getMmpSpecificPercentage()
	{
		return mmpSpecificPercentage;
	}

	public void setMmpSpecificPercentage(double mmpSpecificPercentage)
	{
		this.mmpSpecificPercentage = mmpSpecificPercentage;
	}
}
