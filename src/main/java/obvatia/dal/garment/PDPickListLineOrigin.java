package obvatia.dal.garment;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/**
 * The origins of pick list lines (PICKLISTLINEORIGIN): the work order line (BASELINETABLE
 * WORKORDERLINE, BASELINETABLE_LINK_ID) a pick list line picks for, with the quantity issued;
 * the pick list line (PICKLISTLINE) keeps the total issued.
 */
@Repository
public class PDPickListLineOrigin implements IPDPickListLineOrigin
{
	/**
	 * An issue on the work order line: the quantity is added to the issued quantity of the line's
	 * first origin whose pick list line picks the grade reservation and stock type, and to that pick
	 * list line. Origin type and work order are the caller's; the line identifies the origin.
	 */
	@Override
	public void updatePickListIssuedQuantity(long quantity, long workOrderLineID, int originWo, long stockReservationPerGradeID, int stockType, long workOrderID)
			throws ServerArchipelException
	{
		// Only origins linked to WORKORDERLINE rows match. Of several, the lowest origin id gets
		// the quantity.
		long originID = GarmentJdbc.queryLong("select PLO.PICKLISTLINEORIGIN_ID from PICKLISTLINEORIGIN PLO join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
				+ "where PLO.BASELINETABLE = 'WORKORDERLINE' and PLO.BASELINETABLE_LINK_ID = ? and PLL.STOCKRESERVATIONPERGRADE_ID = ? and PLL.STOCKTYPE = ? "
				+ "order by PLO.PICKLISTLINEORIGIN_ID", workOrderLineID, stockReservationPerGradeID, stockType);
		// Without a matching origin nothing is updated and no error is raised.
		if ( originID > 0 )
			addIssued(originID, quantity);
	}

	/** An issue from the pick list: the quantity is added to the origin's issued quantity and to its pick list line's, when the origin is on the pick list. */
	@Override
	public void updatePLIssuedQuantityFromPLBasedIssue(long quantity, long pickListID, long pickListLineOriginID, long workOrderID) throws ServerArchipelException
	{
		long originID = GarmentJdbc.queryLong("select PLO.PICKLISTLINEORIGIN_ID from PICKLISTLINEORIGIN PLO join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
				+ "where PLO.PICKLISTLINEORIGIN_ID = ? and PLL.PICKLIST_ID = ?", pickListLineOriginID, pickListID);
		// An origin on another pick list is not updated.
		if ( originID > 0 )
			addIssued(originID, quantity);
	}

	private static void addIssued(long originID, long quantity) throws ServerArchipelException
	{
		// nvl makes a NULL count start at 0: NULL + 3 gives 3 instead of NULL.
		GarmentJdbc.update("update PICKLISTLINEORIGIN set QUANTITYISSUED = nvl(QUANTITYISSUED, 0) + ? where PICKLISTLINEORIGIN_ID = ?", quantity, originID);
		// The same quantity goes to the origin and its pick list line, so the line's total moves
		// with its origins.
		GarmentJdbc.update("update PICKLISTLINE set QUANTITYISSUED = nvl(QUANTITYISSUED, 0) + ? where PICKLISTLINE_ID = (select PICKLISTLINE_ID from PICKLISTLINEORIGIN "
				+ "where PICKLISTLINEORIGIN_ID = ?)", quantity, originID);
	}
}
