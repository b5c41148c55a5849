/*
 * Updates issued quantities on pick list line origins, with no entity type bound since it extends
 * the basic delegate.
 */
package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The origins (work order lines) of pick list lines. */
public interface IPDPickListLineOrigin extends IPersistenceDelegateBasic
{
	void updatePickListIssuedQuantity(long quantity, long workOrderLineID, int originWo, long stockReservationPerGradeID, int stockType, long workOrderID) throws ServerArchipelException;

	/**
	 * Variant keyed by pick list and origin id instead of work order line and reservation per
	 * grade.
	 */
	void updatePLIssuedQuantityFromPLBasedIssue(long quantity, long pickListID, long pickListLineOriginID, long workOrderID) throws ServerArchipelException;
}
