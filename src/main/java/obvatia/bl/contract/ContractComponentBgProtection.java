/*
 * Holds the budget protection settings of one contract as plain values: five garment flags, four
 * percentages and a one-character flag. Each field is read and written only through its paired
 * getter and setter, with no checks, so every value comes back exactly as it was stored.
 * ContractComponentGrmCharges carries an instance of this class as its budget protection
 * component.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** The budget protection component of a contract (CONTRACTCOMPONENTBGPROTECTION), keyed by the contract id. */
public class ContractComponentBgProtection extends PersistentObject implements IPOChild
{
	/**
	 * Starts as 'X' on every new instance, from either constructor, and keeps that value until
	 * setDbFlag replaces it; any char is accepted.
	 */
	private char dbFlag = 'X';
	private boolean garmentEmblem;
	private boolean garmentLoss;
	/**
	 * Stored as given with no range check and 0.0 on a fresh instance; it is kept apart from the
	 * garmentLoss flag, so the flag can be false while a percentage is stored.
	 */
	private double garmentLossPercentage;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	private boolean garmentSetup;
	/**
	 * Like the other percentages, defaults to 0.0 and accepts any double, negative values
	 * included.
	 */
	private double mBYOPercentage;
	private double materialLossPercentage;
	private double materialMaintenancePercentage;

	public ContractComponentBgProtection()
	{
	}

	public ContractComponentBgProtection(long id)
	{
		super(id);
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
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
}
