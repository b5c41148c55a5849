/*
 * Links carts to cleanroom batches by setting CART.CLEANROOMBATCH_ID, and unlinks them by clearing
 * it, matched by cart, by batch or by both.
 */
package obvatia.dal.ors;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/** Which cleanroom batch a cart (CART) carries: CART.CLEANROOMBATCH_ID. */
@Repository
public class PDCart implements IPDCart
{
	@Override
	public void connectCartToCleanroombatch(long cleanroomBatchID, long cartID) throws ServerArchipelException
	{
		ORSSql.update("update CART set CLEANROOMBATCH_ID = ? where CART_ID = ?", cleanroomBatchID, cartID);
	}

	/** Both -1: nothing to disconnect. */
	@Override
	public void disconnectCartFromCleanroombatch(long cartID, long cleanroomBatchID) throws ServerArchipelException
	{
		// -1 works as a wildcard in the clear below, so both -1 would unlink every linked cart.
		// cartID -1 with batch 4 unlinks all carts of batch 4.
		if ( cartID == -1 && cleanroomBatchID == -1 )
			return;
		ORSSql.update("update CART set CLEANROOMBATCH_ID = null where CLEANROOMBATCH_ID is not null and (? = -1 or CART_ID = ?) and (? = -1 or CLEANROOMBATCH_ID = ?)",
				cartID, cartID, cleanroomBatchID, cleanroomBatchID);
	}
}
