/*
 * Carries one accounts-receivable aging result: open amounts in the current, 30, 60, 90 and 120
 * buckets, the unapplied amount, and the earliest due date.
 */
package obvatia.bl.billing;

import java.sql.Date;

public class ARAgingControlDTO
{
	/**
	 * The amounts are doubles that default to 0, so a bucket that was never set reads as zero
	 * rather than as missing.
	 */
	private double amount120;
	private double amount30;
	private double amount60;
	private double amount90;
	private double amountCurrent;
	private double amountUnapplied;
	/**
	 * Uses java.sql.Date, so a value read from a JDBC result can be set without conversion.
	 */
	private Date dueDateMin;

	public ARAgingControlDTO()
	{
	}

	public double getAmount120()
	{
		return amount120;
	}

	public double getAmount30()
	{
		return amount30;
	}

	public double getAmount60()
	{
		return amount60;
	}

	public double getAmount90()
	{
		return amount90;
	}

	public double getAmountCurrent()
	{
		return amountCurrent;
	}

	public double getAmountUnapplied()
	{
		return amountUnapplied;
	}

	public void setDueDateMin(Date dueDateMin)
	{
		this.dueDateMin = dueDateMin;
	}

	public void setAmount120(double amount120)
	{
		this.amount120 = amount120;
	}

	public void setAmount30(double amount30)
	{
		this.amount30 = amount30;
	}

	public void setAmount60(double amount60)
	{
		this.amount60 = amount60;
	}

	public void setAmount90(double amount90)
	{
		this.amount90 = amount90;
	}

	public void setAmountCurrent(double amountCurrent)
	{
		this.amountCurrent = amountCurrent;
	}

	public void setAmountUnapplied(double amountUnapplied)
	{
		this.amountUnapplied = amountUnapplied;
	}
}
