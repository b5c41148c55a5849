package obvatia.bl.product;

/**
 * The price types that the system setting SIZESPECIALCHARGEOPTIONS turns size surcharge (special
 * size) prices on for: a sum of flags, 1 rent, 2 replacement, 4 sales.
 */
public enum PriceTypeBySSChargeSpecialSize
{
	/**
	 * Each flag is its own bit, so any sum of them can be taken apart again.
	 */
	RENT(1), REPLACEMENT(2), SALES(4);

	private final int flag;

	private PriceTypeBySSChargeSpecialSize(int flag)
	{
		this.flag = flag;
	}

	public int getFlag()
	{
		return flag;
	}

	public boolean isIn(int options)
	{
		// Options 5 (1 + 4) is in RENT and SALES but not REPLACEMENT; options 0 is in none.
		return (options & flag) != 0;
	}

	public static boolean isForRentPrice(int options)
	{
		return RENT.isIn(options);
	}

	public static boolean isForReplacementPrice(int options)
	{
		return REPLACEMENT.isIn(options);
	}

	public static boolean isForSalesPrice(int options)
	{
		return SALES.isIn(options);
	}
}
