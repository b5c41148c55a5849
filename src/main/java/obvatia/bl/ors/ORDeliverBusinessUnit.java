/*
 * Holds one delivery link from an OR business unit to a unit it delivers to, as a persistent
 * object declared as an IPOChild. Besides the two business units it keeps a plant department, four
 * deposit location strings and a service-day count. All state is plain fields, read and written
 * through accessors without checks.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;

/** A business unit an OR servicing business unit delivers to, with its deposit locations and service days. */
public class ORDeliverBusinessUnit extends PersistentObject implements IPOChild
{
	/**
	 * Every new instance starts with 'X' here, from either constructor, while the other fields
	 * declared here start at null or zero; what each flag value means is left to the code that
	 * reads and sets it.
	 */
	private char dbFlag = 'X';
	private BusinessUnit orBU;
	private BusinessUnit deliverToBU;
	private PlantDepartment orPlantDepartment;
	private String depositInSterile;
	private String depositInNonSterile;
	private String depositOutSterile;
	private String depositOutNonSterile;
	/**
	 * A plain int with no range check; it stays 0 until the setter runs.
	 */
	private int serviceDays;

	public ORDeliverBusinessUnit()
	{
	}

	/**
	 * Passes only the id to PersistentObject; the fields declared here keep their defaults, so
	 * dbFlag is still 'X' and the references are null.
	 */
	public ORDeliverBusinessUnit(long id)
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

	public BusinessUnit getOrBU()
	{
		return orBU;
	}

	public void setOrBU(BusinessUnit orBU)
	{
		this.orBU = orBU;
	}

	public BusinessUnit getDeliverToBU()
	{
		return deliverToBU;
	}

	public void setDeliverToBU(BusinessUnit deliverToBU)
	{
		this.deliverToBU = deliverToBU;
	}

	public PlantDepartment getOrPlantDepartment()
	{
		return orPlantDepartment;
	}

	public void setOrPlantDepartment(PlantDepartment orPlantDepartment)
	{
		this.orPlantDepartment = orPlantDepartment;
	}

	public String getDepositInSterile()
	{
		return depositInSterile;
	}

	public void setDepositInSterile(String depositInSterile)
	{
		this.depositInSterile = depositInSterile;
	}

	public String getDepositInNonSterile()
	{
		return depositInNonSterile;
	}

	public void setDepositInNonSterile(String depositInNonSterile)
	{
		this.depositInNonSterile = depositInNonSterile;
	}

	public String getDepositOutSterile()
	{
		return depositOutSterile;
	}

	public void setDepositOutSterile(String depositOutSterile)
	{
		this.depositOutSterile = depositOutSterile;
	}

	public String getDepositOutNonSterile()
	{
		return depositOutNonSterile;
	}

	public void setDepositOutNonSterile(String depositOutNonSterile)
	{
		this.depositOutNonSterile = depositOutNonSterile;
	}

	public int getServiceDays()
	{
		return serviceDays;
	}

	public void setServiceDays(int serviceDays)
	{
		this.serviceDays = serviceDays;
	}
}
