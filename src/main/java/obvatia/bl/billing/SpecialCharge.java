/*
 * Describes a special charge by code, frequency and start date, with old and new amounts and
 * percentages, optional minimum and maximum amounts, fixed-amount and bill assure flags, and the
 * database flag that IPOChild needs. All members are plain fields behind accessors, and nothing is
 * computed or checked here.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.PersistentObjectDesc;

public class SpecialCharge extends PersistentObjectDesc implements IPOChild
{
	private String code;
	/**
	 * Starts as 'X' for each new charge and changes only through setDbFlag, which accepts any
	 * char.
	 */
	private char dbFlag = 'X';
	private int frequency;
	/**
	 * Each limit is stored apart from its hasMaxim or hasMinim flag; setting one leaves the other
	 * as it was, so callers set both.
	 */
	private double maximumAmount;
	private double minimumAmount;
	/**
	 * Old and new amount and percentage are four separate doubles, each 0.0 until set; none is
	 * derived from another.
	 */
	private double newAmount;
	private double newPercentage;
	private double oldAmount;
	private double oldPercentage;
	private Date startDate;
	private boolean enableBillAssure;
	/**
	 * The boolean flags start false; fixedAmount is not linked to which of amount or percentage is
	 * filled.
	 */
	private boolean fixedAmount;
	private boolean hasMaxim;
	private boolean hasMinim;

	public SpecialCharge()
	{
	}

	public SpecialCharge(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public double getMaximumAmount()
	{
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount)
	{
		this.maximumAmount = maximumAmount;
	}

	public double getMinimumAmount()
	{
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount)
	{
		this.minimumAmount = minimumAmount;
	}

	public double getNewAmount()
	{
		return newAmount;
	}

	public double getNewPercentage()
	{
		return newPercentage;
	}

	public double getOldAmount()
	{
		return oldAmount;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public boolean isEnableBillAssure()
	{
		return enableBillAssure;
	}

	public boolean isFixedAmount()
	{
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount)
	{
		this.fixedAmount = fixedAmount;
	}

	public boolean isHasMaxim()
	{
		return hasMaxim;
	}

	public void setHasMaxim(boolean hasMaxim)
	{
		this.hasMaxim = hasMaxim;
	}

	public boolean isHasMinim()
	{
		return hasMinim;
	}

	public void setHasMinim(boolean hasMinim)
	{
		this.hasMinim = hasMinim;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}

	public double getOldPercentage()
	{
		return oldPercentage;
	}

	public void setOldPercentage(double oldPercentage)
	{
		this.oldPercentage = oldPercentage;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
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

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setEnableBillAssure(boolean enableBillAssure)
	{
		this.enableBillAssure = enableBillAssure;
	}
}
