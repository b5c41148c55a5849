/*
 * Holds a standard quantity for one year and week as plain fields with accessors.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
public class CostReportExtraInfo extends PersistentObject
{
	private double standardQuantity;
	/**
	 * Any int is accepted, and a new object has week and year 0 until they are set.
	 */
	private int week;
	private int year;

	public CostReportExtraInfo()
	{
	}

	public CostReportExtraInfo(long id)
	{
		super(id);
	}

	public double getStandardQuantity()
	{
		return standardQuantity;
	}

	public void setStandardQuantity(double standardQuantity)
	{
		this.standardQuantity = standardQuantity;
	}

	public int getWeek()
	{
		return week;
	}

	public void setWeek(int week)
	{
		this.week = week;
	}

	public int getYear()
	{
		return year;
	}

	public void setYear(int year)
	{
		this.year = year;
	}
}
