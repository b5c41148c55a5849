/*
 * Treats a null collection or map as empty, so callers need no separate null check; each
 * isNotEmpty simply negates the matching isEmpty.
 */
package obvatia.util;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe checks on collections and maps.
 */
public class ABSCollectionsUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		// The null test must come first: the short-circuit keeps isEmpty from being called on
		// null.
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection)
	{
		return !isEmpty(collection);
	}

	public static boolean isNotEmpty(Map<?, ?> map)
	{
		return !isEmpty(map);
	}
}
