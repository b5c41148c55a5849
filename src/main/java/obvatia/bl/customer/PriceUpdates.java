package obvatia.bl.customer;

import java.util.Locale;
import java.util.MissingResourceException;
import obvatia.util.ABSResourceBundle;

/**
 * Names of the price list types that price updates and ratifications work on.
 */
public class PriceUpdates
{
	/**
	 * Only static members; the private constructor keeps the class from being instantiated.
	 */
	private PriceUpdates()
	{
	}

	/**
	 * The code of a price list type (1 WASH, 2 RENT, 3 REPLACEMENT, 4 SALES, 5 WEIGHT, 6 REPAIR, 10
	 * SPECIALCHARGE, 106 RESIDENTIALRENT), in the language of the locale where the server messages
	 * translate it (key priceListType_CODE); an unknown type gives its number.
	 */
	public static String getPriceListTypeCode(int priceListType, Locale locale)
	{
		String code;
		switch (priceListType)
		{
			case 1:
				code = "WASH";
				break;
			case 2:
				code = "RENT";
				break;
			case 3:
				code = "REPLACEMENT";
				break;
			case 4:
				code = "SALES";
				break;
			case 5:
				code = "WEIGHT";
				break;
			case 6:
				code = "REPAIR";
				break;
			case 10:
				code = "SPECIALCHARGE";
				break;
			case 106:
				code = "RESIDENTIALRENT";
				break;
			default:
				// Returns before the bundle lookup, so an unknown type never reaches the resource
				// bundle.
				return String.valueOf(priceListType);
		}
		try
		{
			// For type 2 the key is priceListType_RENT.
			return ABSResourceBundle.getBundle(ABSResourceBundle.SERVER_MESSAGES, locale).getString("priceListType_" + code);
		}
		catch (MissingResourceException e)
		{
			// A missing key gives the untranslated code, for example RENT.
			return code;
		}
	}
}
