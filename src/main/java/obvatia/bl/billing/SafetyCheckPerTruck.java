/*
 * Pairs a safety check with a truck and the date that check was last done, as a persistent object
 * whose fields are only set and read.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Truck;

public class SafetyCheckPerTruck extends PersistentObject
{
	private SafetyCheck safetyCheck;

	/**
	 * Null until set; nothing here updates it when a SafetyCheckHistory is made.
	 */
	private Date lastCheckDate;
	private Truck truck;

	public SafetyCheckPerTruck()
	{
	}

	public SafetyCheckPerTruck(long id)
	{
		super(id);
	}

	public Date getLastCheckDate()
	{
		return lastCheckDate;
	}

	public void setLastCheckDate(Date lastCheckDate)
	{
		this.lastCheckDate = lastCheckDate;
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
