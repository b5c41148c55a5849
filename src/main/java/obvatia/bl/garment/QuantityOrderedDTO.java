/*
 * Serializable set of int quantities for one ordering check: maximums, circulation, substitutes,
 * work order amounts with and without replacement, and amounts marked for replacement, most with a
 * separate free-of-charge counterpart. Callers fill the fields through setters and then call
 * canBeOrdered. That method combines the fields into a quantity still to order and answers whether
 * it is positive.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class QuantityOrderedDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Every counter starts at 0, so a counter left unset drops out of the sums in canBeOrdered.
	 */
	private int quantityMarkedForReplacement;
	private int quantityMarkedForReplacementFree;
	/**
	 * Read only by the non-free check when the setting passed in equals 1.
	 */
	private int quantityMaxTemp;
	private int quantityWoNoReplacement;
	private int quantityWoNoReplacementFree;
	private int quantityWoReplacement;
	private int quantityWoReplacementFree;
	private int quantityMax;
	private int quantityMaxFree;
	private int quantityCirc;
	private int quantityCircFree;
	private int quantitySubstitute;
	/**
	 * canBeOrdered does not read this value; it is only stored and returned.
	 */
	private int quantityWoReplacementChargeForFree;

	public int getQuantityMarkedForReplacement()
	{
		return quantityMarkedForReplacement;
	}

	public void setQuantityMarkedForReplacement(int quantityMarkedForReplacement)
	{
		this.quantityMarkedForReplacement = quantityMarkedForReplacement;
	}

	public int getQuantityMarkedForReplacementFree()
	{
		return quantityMarkedForReplacementFree;
	}

	public void setQuantityMarkedForReplacementFree(int quantityMarkedForReplacementFree)
	{
		this.quantityMarkedForReplacementFree = quantityMarkedForReplacementFree;
	}

	public int getQuantityMaxTemp()
	{
		return quantityMaxTemp;
	}

	public void setQuantityMaxTemp(int quantityMaxTemp)
	{
		this.quantityMaxTemp = quantityMaxTemp;
	}

	public int getQuantityWoNoReplacement()
	{
		return quantityWoNoReplacement;
	}

	public void setQuantityWoNoReplacement(int quantityWoNoReplacement)
	{
		this.quantityWoNoReplacement = quantityWoNoReplacement;
	}

	public int getQuantityWoNoReplacementFree()
	{
		return quantityWoNoReplacementFree;
	}

	public void setQuantityWoNoReplacementFree(int quantityWoNoReplacementFree)
	{
		this.quantityWoNoReplacementFree = quantityWoNoReplacementFree;
	}

	public int getQuantityWoReplacement()
	{
		return quantityWoReplacement;
	}

	public void setQuantityWoReplacement(int quantityWoReplacement)
	{
		this.quantityWoReplacement = quantityWoReplacement;
	}

	public int getQuantityWoReplacementFree()
	{
		return quantityWoReplacementFree;
	}

	public void setQuantityWoReplacementFree(int quantityWoReplacementFree)
	{
		this.quantityWoReplacementFree = quantityWoReplacementFree;
	}

	public void setQuantityMax(int quantityMax)
	{
		this.quantityMax = quantityMax;
	}

	public void setQuantityMaxFree(int quantityMaxFree)
	{
		this.quantityMaxFree = quantityMaxFree;
	}

	public void setQuantityCirc(int quantityCirc)
	{
		this.quantityCirc = quantityCirc;
	}

	public void setQuantityCircFree(int quantityCircFree)
	{
		this.quantityCircFree = quantityCircFree;
	}

	public void setQuantitySubstitute(int quantitySubstitute)
	{
		this.quantitySubstitute = quantitySubstitute;
	}

	public void setQuantityWoReplacementChargeForFree(int quantityWoReplacementChargeForFree)
	{
		this.quantityWoReplacementChargeForFree = quantityWoReplacementChargeForFree;
	}

	public int getQuantityMax()
	{
		return quantityMax;
	}

	public int getQuantityMaxFree()
	{
		return quantityMaxFree;
	}

	public int getQuantityCirc()
	{
		return quantityCirc;
	}

	public int getQuantityCircFree()
	{
		return quantityCircFree;
	}

	public int getQuantitySubstitute()
	{
		return quantitySubstitute;
	}

	public int getQuantityWoReplacementChargeForFree()
	{
		return quantityWoReplacementChargeForFree;
	}

	/**
	 * Whether more is to be ordered: for free of charge the free maximum less the free circulation and
	 * the free quantity on order; otherwise, with MAKECIRC=MAXONCHANGEMAX 1, the maximum less the
	 * temporary maximum, else the maximum less the own circulation (circulating less substitutes) and
	 * the quantity on order (orders without replacement less marked for replacement plus replacement orders).
	 */
	public boolean canBeOrdered(boolean freeOfCharge, int makeCircEqualToMaxOnChangeMax)
	{
		// The remaining quantity can be negative when more is held or on order than allowed; only
		// a value above 0 gives true.
		int toOrder;
		// Free of charge is tested first, so it takes precedence over the setting passed in.
		if (freeOfCharge)
		{
			// Example: free maximum 5, free circulation 2, free orders without replacement 2,
			// marked free 1 and free replacement orders 1 give 5 - 2 - (2 - 1 + 1) = 1, so the
			// result is true.
			toOrder = quantityMaxFree - quantityCircFree
					- (quantityWoNoReplacementFree - quantityMarkedForReplacementFree + quantityWoReplacementFree);
		}
		else if (makeCircEqualToMaxOnChangeMax == 1)
		{
			// Example: maximum 4 and temporary maximum 4 give 0, so the result is false;
			// circulation and orders are ignored on this path.
			toOrder = quantityMax - quantityMaxTemp;
		}
		else
		{
			// Example: maximum 6, circulation 5, substitutes 1, orders without replacement 1,
			// marked 1 and replacement orders 0 give 6 - (5 - 1) - (1 - 1 + 0) = 2, so the result
			// is true.
			toOrder = quantityMax - (quantityCirc - quantitySubstitute)
					- (quantityWoNoReplacement - quantityMarkedForReplacement + quantityWoReplacement);
		}
		// Exactly 0 left to order gives false.
		return toOrder > 0;
	}
}
