package obvatia.dal.delivery;

import obvatia.bl.delivery.ReferenceWeighingDetails;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the detail lines of reference weighings, which give piece weights per product and
 * size.
 */
public interface IPDReferenceWeighingDetails extends IPersistenceDelegate<ReferenceWeighingDetails>
{
	/** The weight of one piece of the product in that size from the reference weighings. */
	double getPieceWeight(long productID, long sizeID) throws ServerArchipelException;
}
