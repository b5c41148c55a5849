/*
 * Overrides equals and hashCode to compare by id alone, and adds setters for amounts, percentages
 * and a start date, each held in its own field.
 */
package obvatia.bl.billing;

import java.sql.Date;

/** A customer special charge that is equal to another of the same id, for use as a map key. */
public class CustomerSpecialChargeComparable extends CustomerSpecialCharge
{
	private double newAmount;
	private double newPercentage;
	private double oldAmount;
	private double oldPercentage;
	private Date startDate;

	public CustomerSpecialChargeComparable()
	{
	}

	public CustomerSpecialChargeComparable(long id)
	{
		super(id);
	}

	public void setNewAmount(double newAmount)
	{
		this.newAmount = newAmount;
	}

	public void setNewPercentage(double newPercentage)
	{
		this.newPercentage = newPercentage;
	}

	public void setOldAmount(double oldAmount)
	{
		this.oldAmount = oldAmount;
	}

	public void setOldPercentage(double oldPercentage)
	{
		this.oldPercentage = oldPercentage;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	/**
	 * Only the id counts here. Two instances with id 42 but different amounts are equal and share
	 * one map slot. A plain CustomerSpecialCharge with id 42 is never equal, because the
	 * instanceof test fails.
	 */
	@Override
	public boolean equals(Object other)
	{
		return other instanceof CustomerSpecialChargeComparable && ((CustomerSpecialChargeComparable) other).getID() == getID();
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(getID());
	}
}
