package obvatia.util;

/** Product helpers. */
public final class ProductUtils
{
	/**
	 * The type-of-merchandise values named by getTypeOfMerchandize.
	 */
	public static final int TYPE_OF_MERCHANDISE_LINEN = 1;
	public static final int TYPE_OF_MERCHANDISE_GARMENT = 2;
	public static final int TYPE_OF_MERCHANDISE_SALES = 3;

	private ProductUtils()
	{
	}

	/** The name of a product's type of merchandise (1 linen, 2 garment, 3 sales); other values as their number. */
	public static String getTypeOfMerchandize(int typeOfMerchandise)
	{
		switch (typeOfMerchandise)
		{
			case TYPE_OF_MERCHANDISE_LINEN:
				return "LINEN";
			case TYPE_OF_MERCHANDISE_GARMENT:
				return "GARMENT";
			case TYPE_OF_MERCHANDISE_SALES:
				return "SALES";
			default:
				// An unknown type shows as its number, e.g. 7 gives "7", rather than failing.
				return String.valueOf(typeOfMerchandise);
		}
	}
}
