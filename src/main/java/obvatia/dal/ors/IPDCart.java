package obvatia.dal.ors;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** Which cart carries which cleanroom batch. */
public interface IPDCart extends IPersistenceDelegateBasic
{
	/** Connects the cart to the batch. */
	void connectCartToCleanroombatch(long cleanroomBatchID, long cartID) throws ServerArchipelException;

	/** Disconnects the cart from the batch (cart or batch -1: any). */
	void disconnectCartFromCleanroombatch(long cartID, long cleanroomBatchID) throws ServerArchipelException;
}
