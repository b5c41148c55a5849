package obvatia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import obvatia.bl.customer.CustomerCode;

/**
 * System and collection helpers.
 */
public class ABSSystemUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	/** The server runs on Linux. */
	public static boolean isLinuxOS()
	{
		// Without os.name the text is empty and the answer false.
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}

	/** The list without repeated values, in the order they first came. */
	public static <T> ArrayList<T> removeDuplicates(ArrayList<T> list)
	{
		// The LinkedHashSet keeps each value's first place, by equals and hashCode; a new list is
		// returned and the given one stays as it is.
		return list == null ? null : new ArrayList<>(new LinkedHashSet<>(list));
	}

	/** Whether the business unit code is one of the LST installation's: it begins with the LST company code. */
	public static boolean isBUCodeFromLST(String buCode)
	{
		String lst = CustomerCode.LST.getCode();
		// The prefix is compared without case; a code shorter than the LST code never matches.
		return buCode != null && buCode.regionMatches(true, 0, lst, 0, lst.length());
	}
}
