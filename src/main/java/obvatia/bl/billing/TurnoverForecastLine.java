package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/** The expected turnover of a turnover group in a week's turnover forecast. */
public class TurnoverForecastLine extends PersistentObject
{
	private TurnoverGroup turnoverGroup;
	/**
	 * Defaults to 0 until set. No currency is held on the line.
	 */
	private double amount;

	public TurnoverForecastLine()
	{
	}

	public TurnoverForecastLine(long id)
	{
		super(id);
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public double getAmount()
	{
		return amount;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}
}
