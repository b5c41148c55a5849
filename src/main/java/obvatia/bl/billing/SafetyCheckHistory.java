/*
 * Holds one safety check result of a truck: which check, on what date, and whether maintenance was
 * found needed, all kept as plain fields that are set and read through accessors.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

public class SafetyCheckHistory extends PersistentObject
{
	private SafetyCheck safetyCheck;

	/**
	 * False until set; the class never derives it from the check or the date.
	 */
	private boolean needsMaintenance;
	private Date checkDate;
	private Truck truck;

	public SafetyCheckHistory()
	{
	}

	public SafetyCheckHistory(long id)
	{
		super(id);
	}

	public boolean isNeedsMaintenance()
	{
		return needsMaintenance;
	}

	public void setNeedsMaintenance(boolean needsMaintenance)
	{
		this.needsMaintenance = needsMaintenance;
	}

	public Date getCheckDate()
	{
		return checkDate;
	}

	public void setCheckDate(Date checkDate)
	{
		this.checkDate = checkDate;
	}

	public Truck getTruck()
	{
		return truck;
	}

	public void setTruck(Truck truck)
	{
		this.truck = truck;
	}

	public SafetyCheck getSafetyCheck()
	{
		return safetyCheck;
	}

	public void setSafetyCheck(SafetyCheck safetyCheck)
	{
		this.safetyCheck = safetyCheck;
	}
}
