/*
 * Holds a type and three day settings (a day of month, a day of week and a day of week in month)
 * as plain int fields with accessors.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class CreditCardChargeSchedule extends PersistentObject
{
	private int dayOfMonth;
	private int dayOfWeek;
	private int dayOfWeekInMonth;
	/**
	 * No setter checks a range, and every field starts at 0.
	 */
	private int type;

	public CreditCardChargeSchedule()
	{
	}

	public CreditCardChargeSchedule(long id)
	{
		super(id);
	}

	public int getDayOfMonth()
	{
		return dayOfMonth;
	}

	public void setDayOfMonth(int dayOfMonth)
	{
		this.dayOfMonth = dayOfMonth;
	}

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	public int getDayOfWeekInMonth()
	{
		return dayOfWeekInMonth;
	}

	public void setDayOfWeekInMonth(int dayOfWeekInMonth)
	{
		this.dayOfWeekInMonth = dayOfWeekInMonth;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}
}
