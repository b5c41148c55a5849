package obvatia.dal.product;

import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for Modification. */
public interface IPDModification extends IPersistenceDelegate<Modification>
{
	/** The modification group of the product at the given sequence number, or null. */
	ModificationGroup getGroupByProductAndSeq(long productID, int sequenceNumber) throws ServerArchipelException;

	/** All modifications, for the route assistant download. */
	java.util.List<Modification> getAllModificatiosForRA() throws ServerArchipelException;
}
