/*
 * Holds the budget protection settings of one distribution point: three switches for garment loss,
 * maintenance and repair, plus a loss percentage. DistributionPoint keeps one of these in its
 * distribPointBgProtection field and exposes it through two setters.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The budget protection of a distribution point; its id is the distribution point id.
 */
public class DistribPointBgProtection extends PersistentObject implements IPOChild
{
	private boolean garmentLoss;
	private boolean garmentMaintenance;
	private boolean garmentRepair;
	/**
	 * Independent of garmentLoss: turning the loss switch off neither clears nor checks this
	 * value, and no range is enforced, so 0.0 or 250.0 are stored as given.
	 */
	private double garmentLossPercentage;
	private char dbFlag;

	public DistribPointBgProtection()
	{
		super();
	}

	public DistribPointBgProtection(long id)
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
