package obvatia.bl;

import java.io.Serializable;

/** The standard amount of a delivery line for one day of the week (day number as Day.getDayNumber). */
public class AmountPerDay implements Serializable
{
	/**
	 * The no-argument constructor leaves dayNumber, amount and dayID at 0 until the setters fill
	 * them.
	 */
	private static final long serialVersionUID = 1L;

	private int dayNumber;
	private int amount;
	/** the DAY's id, where the amount is read with it: a day equals the amount of its day */
	private long dayID;

	public AmountPerDay()
	{
	}

	/**
	 * dayID stays 0 here; call setDayID when the amount is read with a stored day.
	 */
	public AmountPerDay(int dayNumber, int amount)
	{
		this.dayNumber = dayNumber;
		this.amount = amount;
	}

	public int getDayNumber()
	{
		return dayNumber;
	}

	public void setDayNumber(int dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public int getAmount()
	{
		return amount;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public long getDayID()
	{
		return dayID;
	}

	public void setDayID(long dayID)
	{
		this.dayID = dayID;
	}
}
