package obvatia.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The caches of one transaction, by number (OBJECTS: the persistent objects loaded), and what is
 * being cached: all objects (from startCaching(OBJECTS)) or objects of some classes only.
 */
public class CacheManager
{
	/** The cache of the persistent objects loaded in the transaction. */
	public static final int OBJECTS = 0;

	private final Map<Integer, ObjectCache> caches = new HashMap<>();
	private final Set<Class<?>> cachedClasses = new HashSet<>();
	/**
	 * The count of open startCaching(int) calls, not a flag; two starts need two stopCaching calls
	 * before caching ends.
	 */
	private int cachingAll;

	/** The cache of that number (created empty on first use). */
	public ObjectCache getCache(int cacheNumber)
	{
		return caches.computeIfAbsent(cacheNumber, n -> new ObjectCache());
	}

	/** Starts caching all objects; calls nest, each stopCaching ends one. */
	public void startCaching(int cacheNumber)
	{
		getCache(cacheNumber);
		cachingAll++;
	}

	/** Ends one startCaching(int); the caches are emptied when the last one ends and no class is cached. */
	public void stopCaching()
	{
		// An unmatched stopCaching leaves the count at zero, but it still empties the caches when
		// nothing else is cached.
		if (cachingAll > 0)
			cachingAll--;
		clearIfIdle();
	}

	/** Starts caching the objects of these classes. */
	public void startCaching(Collection<Class<?>> classes)
	{
		cachedClasses.addAll(classes);
	}

	/**
	 * Removes exactly these classes; a subclass stays cached while one of its superclasses remains
	 * in the set.
	 */
	public void stopCachingForObjects(Collection<Class<?>> classes)
	{
		cachedClasses.removeAll(classes);
		clearIfIdle();
	}

	/** Something is being cached. */
	public boolean isCaching()
	{
		return cachingAll > 0 || !cachedClasses.isEmpty();
	}

	/** Objects of this class are being cached. */
	public boolean isCaching(Class<?> type)
	{
		if (cachingAll > 0)
			return true;
		// Matches by assignability, so caching a superclass caches all of its subclasses.
		for ( Class<?> c : cachedClasses)
			if (c.isAssignableFrom(type))
				return true;
		return false;
	}

	/** Empties all caches. */
	public void clear()
	{
		for ( ObjectCache cache : caches.values())
			cache.clear();
	}

	private void clearIfIdle()
	{
		// Only the contents are emptied; the caches stay in the map, and the same instances are
		// returned later.
		if (!isCaching())
			clear();
	}
}
