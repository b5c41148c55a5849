package obvatia.bl.scan;

import org.springframework.stereotype.Service;

import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;

/** Loads a unique item as the kind it is: a pool item (pool item 1 or 3) or a non-pool item (2) with its wearer's part. */
@Service
public class UniqueItemLoadService
{
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;

	/** The unique item with all its data. */
	public UniqueItem getUniqueItem(long itemID) throws ServerArchipelException
	{
		return getUniqueItem(itemID, true);
	}

	/** The unique item; with loadAll its details (fixed info, flags, emblems), else its own data only. */
	public UniqueItem getUniqueItem(long itemID, boolean loadAll) throws ServerArchipelException
	{
		// Only the value 2 gives a non-pool item. Every other value, 1, 3 or anything else, gives
		// a pool item.
		UniqueItem uniqueItem = pdUniqueItem.getPoolItem(itemID) == 2 ? new UniqueItemNonPool(itemID) : new UniqueItemPool(itemID);
		if ( loadAll )
			pdUniqueItem.load(uniqueItem);
		else
			pdUniqueItem.loadInfo(uniqueItem);
		// This runs whatever loadAll is, after the common load.
		if ( uniqueItem instanceof UniqueItemNonPool )
			pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
		return uniqueItem;
	}
}
