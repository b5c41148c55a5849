package obvatia.cache;

import java.util.HashMap;
import java.util.Map;

import obvatia.bl.scan.UniqueItemScanInfoMultiRead;

/** The multi-read scan infos of one session by item id: an item read again gets the same info object. */
public class UniqueItemScanInfoMultiReadCache
{
	private final Map<Long, UniqueItemScanInfoMultiRead> items = new HashMap<>();

	/** The cached info of the key's item id; the key itself is cached and returned when the id is new. */
	public synchronized UniqueItemScanInfoMultiRead get(UniqueItemScanInfoMultiRead key)
	{
		// A null key leaves the map untouched.
		if ( key == null )
			return null;
		// The first key wins: a later key with the same id gets the cached one back until remove
		// or clear.
		return items.computeIfAbsent(key.getId(), id -> key);
	}

	public synchronized void remove(long itemID)
	{
		items.remove(itemID);
	}

	public synchronized void clear()
	{
		items.clear();
	}
}
