/*
 * Holds one customer's aged receivable balances on a stop as plain fields, filled one by one
 * through setters after the no-argument constructor. The class computes nothing: total is stored
 * as given and is not derived from the age buckets or the unapplied credit, so whoever fills the
 * object must keep total consistent with them.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * The open accounts receivable of a customer on a stop, by age (current, 30, 60, 90, 120 days and more), less unapplied credit.
 */
public class DTOAccountsReceivable implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int stopNumber;
	private long customerNumber;
	private String customerName;
	/**
	 * Each bucket and the total stay 0.0 until set, so an unfilled bucket reads as no balance
	 * rather than as missing.
	 */
	private double current;
	private double age30;
	private double age60;
	private double age90;
	private double age120;
	private double unappliedCredit;
	private double total;

	public DTOAccountsReceivable()
	{
	}

	public int getStopNumber()
	{
		return stopNumber;
	}

	public void setStopNumber(int stopNumber)
	{
		this.stopNumber = stopNumber;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public double getCurrent()
	{
		return current;
	}

	public void setCurrent(double current)
	{
		this.current = current;
	}

	public double getAge30()
	{
		return age30;
	}

	public void setAge30(double age30)
	{
		this.age30 = age30;
	}

	public double getAge60()
	{
		return age60;
	}

	public void setAge60(double age60)
	{
		this.age60 = age60;
	}

	public double getAge90()
	{
		return age90;
	}

	public void setAge90(double age90)
	{
		this.age90 = age90;
	}

	public double getAge120()
	{
		return age120;
	}

	public void setAge120(double age120)
	{
		this.age120 = age120;
	}

	public double getUnappliedCredit()
	{
		return unappliedCredit;
	}

	public void setUnappliedCredit(double unappliedCredit)
	{
		this.unappliedCredit = unappliedCredit;
	}

	public double getTotal()
	{
		return total;
	}

	public void setTotal(double total)
	{
		this.total = total;
	}
}
