/*
 * Carries a customer's budget protection settings: the mbyo, material loss and material
 * maintenance percentages, five garment booleans, a garment loss percentage and a dbFlag char.
 * Every setter stores its value as given with no range check, so a percentage may be any double,
 * negative or above 100, and this class does not fix whether it is a fraction or a whole percent.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The budget protection percentages a customer is charged; its id is the customer id.
 */
public class CustomerBudgetProtection extends PersistentObject implements IPOChild
{
	/**
	 * Primitive doubles default to 0.0, so an unset percentage reads as zero rather than as
	 * absent.
	 */
	private double mbyoPercentage;
	private double materialLossPercentage;
	private double materialMaintenancePercentage;
	/**
	 * The five garment booleans default to false until their setters are called.
	 */
	private boolean garmentEmblem;
	private boolean garmentLoss;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;
	/**
	 * Kept apart from the garmentLoss flag, so setting either one leaves the other unchanged.
	 */
	private double garmentLossPercentage;
	private char dbFlag;

	public CustomerBudgetProtection()
	{
		super();
	}

	public CustomerBudgetProtection(long id)
	{
		super(id);
	}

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

	public double getMaterialMaintenancePercentage()
	{
		return materialMaintenancePercentage;
	}

	public void setMaterialMaintenancePercentage(double materialMaintenancePercentage)
	{
		this.materialMaintenancePercentage = materialMaintenancePercentage;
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

	public double getGarmentLossPercentage()
	{
		return garmentLossPercentage;
	}

	public void setGarmentLossPercentage(double garmentLossPercentage)
	{
		this.garmentLossPercentage = garmentLossPercentage;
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
