package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemBufferInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the UHF buffer info of unique items. */
public interface IPDUniqueItemBufferInfo extends IPersistenceDelegate<UniqueItemBufferInfo>
{
	/** The buffer info of the unique item, or null when the item is in no buffer. */
	UniqueItemBufferInfo findUniqueItemBufferInfoForUniqueItemID(long uniqueItemID) throws ServerArchipelException;
}
