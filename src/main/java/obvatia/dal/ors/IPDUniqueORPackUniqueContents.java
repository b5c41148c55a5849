package obvatia.dal.ors;

import obvatia.bl.ors.UniqueORPackUniqueContents;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of unique items as contents of unique OR packs. */
public interface IPDUniqueORPackUniqueContents extends IPersistenceDelegate<UniqueORPackUniqueContents>
{
}
