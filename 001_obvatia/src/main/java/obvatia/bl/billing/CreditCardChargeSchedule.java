package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class CreditCardChargeSchedule extends PersistentObject
{
	private int dayOfMonth;
	private int dayOfWeek;
	private int dayOfWeekInMonth;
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

	public int getDayOfWeek()
	{
		return dayOfWeek;
	}

	public int getDayOfWeekInMonth()
	{
		return dayOfWeekInMonth;
	}

	public int getType()
	{
		return type;
	}
}
