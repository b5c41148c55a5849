package obvatia.dto;

import java.io.Serializable;

/**
 * The residual value entered for an item: a percentage of its replacement price, or a custom
 * amount (then the percentage is worked out from the price).
 */
public class ResidualValueAmtPerc implements Serializable
{
	private static final long serialVersionUID = 1L;

	private double percentage;
	private double amount;
	/**
	 * Only setAmount sets this, and nothing clears it, so once true it stays true.
	 */
	private boolean customAmount;

	/** A residual value entered as a percentage. */
	public ResidualValueAmtPerc(double percentage)
	{
		this.percentage = percentage;
	}

	/**
	 * Returns the percentage as stored, even after a custom amount has been set.
	 */
	public double getPercentage()
	{
		return percentage;
	}

	/** The percentage of the replacement price: the entered one, or the custom amount's share of the price. */
	public double getPercentage(double replacementPrice)
	{
		if (!customAmount)
			return percentage;
		// A zero price gives 0 instead of a division by zero. For example, amount 25 on price 200
		// gives 12.5.
		return replacementPrice == 0 ? 0 : amount * 100.0 / replacementPrice;
	}

	public double getAmount()
	{
		return amount;
	}

	/** Enters the residual value as a custom amount instead of a percentage. */
	public void setAmount(double amount)
	{
		this.amount = amount;
		this.customAmount = true;
	}

	public boolean isCustomAmount()
	{
		return customAmount;
	}
}
