package obvatia.dal.scan;

import java.util.List;

import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the emblems of unique items. */
public interface IPDUniqueItemEmblem extends IPersistenceDelegate<UniqueItemEmblem>
{
	/** Unlinks the emblems of the unique items from their emblem template lines. */
	void removeEmblemTemplateLineLink(List uniqueItems) throws ServerArchipelException;
}
