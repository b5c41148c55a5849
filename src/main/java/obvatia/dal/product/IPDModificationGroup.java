package obvatia.dal.product;

import java.util.List;

import obvatia.bl.product.ModificationGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for ModificationGroup. */
public interface IPDModificationGroup extends IPersistenceDelegate<ModificationGroup>
{
	/** All modification groups, for the route assistant download. */
	List<ModificationGroup> getAllModificationGroupsForRA() throws ServerArchipelException;
}
