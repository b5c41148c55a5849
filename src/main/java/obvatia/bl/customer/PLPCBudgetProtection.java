/*
 * A persistent record for a product list entry, holding five yes/no garment switches, five
 * percentage values and a one-character dbFlag. It implements IPOChild, and every accessor just
 * stores or returns a field, with no range checks.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The budget protection of one product of a customer; its id is the product list id.
 */
public class PLPCBudgetProtection extends PersistentObject implements IPOChild
{
	/**
	 * The five garment switches start false, so a new record has none of them set.
	 */
	private boolean garmentLoss;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;
	private boolean garmentEmblem;
	/**
	 * The percentages are unchecked doubles that start at 0.0. Nothing here limits them to a range
	 * or ties them to the switches above; for example, garmentLossPercentage can be 5.0 while
	 * garmentLoss is false.
	 */
	private double mlpSpecificPercentage;
	private double mmpSpecificPercentage;
	private double garmentLossPercentage;
	private double mbyoPercentage;
	private double materialLossPercentage;
	/**
	 * A char field that holds the null character until it is set.
	 */
	private char dbFlag;

	public PLPCBudgetProtection()
	{
		super();
	}

	public PLPCBudgetProtection(long id)
	{
		super(id);
	}

	public boolean isGarmentLoss()
	{
		return garmentLoss;
	}

	public void setGarmentLoss(boolean garmentLoss)
	{
		this.garmentLoss = garmentLoss;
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

	public boolean isGarmentEmblem()
	{
		return garmentEmblem;
	}

	public void setGarmentEmblem(boolean garmentEmblem)
	{
		this.garmentEmblem = garmentEmblem;
	}

	public double getMlpSpecificPercentage()
	{
		return mlpSpecificPercentage;
	}

	public void setMlpSpecificPercentage(double mlpSpecificPercentage)
	{
		this.mlpSpecificPercentage = mlpSpecificPercentage;
	}

	public double getMmpSpecificPercentage()
	{
		return mmpSpecificPercentage;
	}

	public void setMmpSpecificPercentage(double mmpSpecificPercentage)
	{
		this.mmpSpecificPercentage = mmpSpecificPercentage;
	}

	public double getGarmentLossPercentage()
	{
		return garmentLossPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage)
	{
		this.garmentLossPercentage = garmentLossPercentage;
	}

	/**
	 * The accessors use upper-case MBYO while the field is mbyoPercentage, so JavaBeans
	 * introspection sees the property as MBYOPercentage, not mbyoPercentage.
	 */
	public double getMBYOPercentage()
	{
		return mbyoPercentage;
	}

	public void setMBYOPercentage(double mbyoPercentage)
	{
		this.mbyoPercentage = mbyoPercentage;
	}

	public double getMaterialLossPercentage()
	{
		return materialLossPercentage;
	}

	public void setMaterialLossPercentage(double materialLossPercentage)
	{
		this.materialLossPercentage = materialLossPercentage;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
