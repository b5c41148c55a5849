package obvatia.util;

/**
 * Reads the fields of a smart barcode, a garment id code that tells where the garment goes:
 * route number (2 digits), driving day (1 digit, the route's DRIVINGDAY_ID), the stop's sort
 * sequence on the route (2 characters), the last 3 characters of the wearer's locker, then the
 * product sort group code (the rest). The first 5 characters (route, day, sort sequence) name the
 * customer's stop.
 */
public final class SmartBarcodeUtils
{
	/**
	 * E.g. "07301123XYZ" gives route 7, day 3, sort sequence "01", locker "123" and sort group
	 * "XYZ".
	 */
	public static final int ROUTE_NUMBER_START = 0;
	public static final int ROUTE_DAY_START = 2;
	public static final int SORT_SEQUENCE_START = 3;
	public static final int LOCKER_START = 5;
	public static final int PRODUCT_SORT_GROUP_START = 8;

	/** The steps of choosing wearer, product and size for a new smart barcode in route returns. */
	public enum SelectionSteps
	{
		SELECT_WEARER_EMPLOYMENT,
		SELECT_WEARER_INVENTORY_PRODUCT,
		SELECT_WEARER_INVENTORY_SIZE
	}

	private SmartBarcodeUtils()
	{
	}

	public static int getRouteNumber(String idCode)
	{
		// Trimmed, so a route such as " 7" parses; the day below is not trimmed and throws
		// NumberFormatException on a space.
		return Integer.parseInt(idCode.substring(ROUTE_NUMBER_START, ROUTE_DAY_START).trim());
	}

	public static int getRouteDay(String idCode)
	{
		return Integer.parseInt(idCode.substring(ROUTE_DAY_START, SORT_SEQUENCE_START));
	}

	public static String getSortSequence(String idCode)
	{
		return idCode.substring(SORT_SEQUENCE_START, LOCKER_START);
	}

	public static String getLockerNumber(String idCode)
	{
		// Codes shorter than 8 characters throw StringIndexOutOfBoundsException here and in
		// getProductSortGroupCode.
		return idCode.substring(LOCKER_START, PRODUCT_SORT_GROUP_START);
	}

	public static String getProductSortGroupCode(String idCode)
	{
		return idCode.substring(PRODUCT_SORT_GROUP_START);
	}

	/** True when the barcode's driving day is the given route driving day. */
	public static boolean validateRouteDay(String idCode, long drivingDayID)
	{
		return getRouteDay(idCode) == drivingDayID;
	}
}
