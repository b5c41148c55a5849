package obvatia.dal.garment;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;

/**
 * Back orders: the quantity of a work order line that the stock could not give, waiting on a
 * grade of a stock room (BACKORDERWOL, one row per line), and the move of work orders' stock
 * between truck stock room locations.
 */
@Component
@Scope("prototype")
public class BackOrderProcessing
{
	/**
	 * The back order of the line becomes the quantity on the grade (unique or non-unique items of
	 * the grade); a quantity of 0 or less ends it. The grade's ordered count follows the change.
	 */
	public void processBackOrderWOL(boolean unique, long workOrderLineID, StockReservationPerGrade srg, int quantity, QualityGrade grade)
			throws ServerArchipelException
	{
		// The old back order is taken off its grade's ordered count before it is deleted, so the
		// count never holds both the old and the new quantity. For example, an old 3 on grade A
		// and a new 5 on grade B give A -3 and B +5.
		List<long[]> existing = GarmentJdbc.queryList("select STOCKRESERVATIONPERGRADE_ID, QUANTITY from BACKORDERWOL where WORKORDERLINE_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2) }, workOrderLineID);
		for (long[] row : existing)
			addOrdered(row[0], unique, -row[1]);
		GarmentJdbc.update("delete from BACKORDERWOL where WORKORDERLINE_ID = ?", workOrderLineID);
		// The old back order is already gone at this point, so a quantity of 0 or less, or no
		// grade, leaves the line without one.
		if (quantity <= 0 || srg == null)
			return;
		// The quality grade may be NULL. unique is stored as 'Y' or 'N' by GarmentJdbc.
		GarmentJdbc.update("insert into BACKORDERWOL (WORKORDERLINE_ID, STOCKRESERVATIONPERGRADE_ID, QUALITYGRADE_ID, UNIQUEITEM, QUANTITY, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", workOrderLineID, srg.getID(), grade != null ? grade.getID() : null, unique, quantity,
				ServerSessionMgr.getCurrentSysUserID(), new java.sql.Timestamp(System.currentTimeMillis()));
		addOrdered(srg.getID(), unique, quantity);
	}

	private static void addOrdered(long srgID, boolean unique, long quantity) throws ServerArchipelException
	{
		// unique picks the counter that changes, and a negative quantity lowers it.
		GarmentJdbc.update("update STOCKRESERVATIONPERGRADE set " + (unique ? "QTYUNIQUEORDERED = QTYUNIQUEORDERED + ?" : "QTYNONUNIQUEORDERED = QTYNONUNIQUEORDERED + ?")
				+ " where STOCKRESERVATIONPERGRADE_ID = ?", quantity, srgID);
	}

	/**
	 * The back order of a line ordered through a direct purchase order follows the line's open
	 * quantity (ordered less cancelled and filled) on the grade it waits on.
	 */
	public void synchronizeBackOrderWOLForDirectPurchaseOrder(WorkOrderLine line) throws ServerArchipelException
	{
		long srgID = GarmentJdbc.queryLong("select STOCKRESERVATIONPERGRADE_ID from BACKORDERWOL where WORKORDERLINE_ID = ?", line.getID());
		// queryLong gives -1 when there is no row, so a line without a back order is left alone.
		if (srgID <= 0)
			return;
		// For example, ordered 10, cancelled 2 and filled 5 leave 3 on back order. A result of 0
		// or less ends it.
		processBackOrderWOL(line.isCodeUniquely(), line.getID(), new StockReservationPerGrade(srgID),
				line.getQuantityOrdered() - line.getQuantityCancelled() - line.getQuantityFilled(), line.getRequestedGrade());
	}

	/**
	 * The stock reserved for the work order (a work order of a packing note has origin 90 and
	 * packingNote set) moves from the source truck location to the target one for delivery on the
	 * date: the reserved quantities at the source move along and the work order is needed on the
	 * date.
	 */
	public void processWorkOrderToMove(long id, int origin, long sourceStockRoomLocationID, long targetStockRoomLocationID, boolean packingNote,
			Date deliveryDate) throws ServerArchipelException
	{
		// When the locations are the same or either is unset, nothing moves and the needed date is
		// left unchanged.
		if (sourceStockRoomLocationID == targetStockRoomLocationID || sourceStockRoomLocationID <= 0 || targetStockRoomLocationID <= 0)
			return;
		// This sums the work order's reserved quantities per grade, counting only grades that have
		// stock at the source location.
		List<long[]> moves = GarmentJdbc.queryList("select SQ.STOCKRESERVATIONPERGRADE_ID, sum(WOLR.QUANTITY) from WORKORDERLINERESERVATION WOLR,"
				+ " WORKORDERLINE WOL, STOCKQUANTITY SQ where WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID and WOL.WORKORDER_ID = ?"
				+ " and SQ.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID and SQ.STOCKROOMLOCATION_ID = ?"
				+ " group by SQ.STOCKRESERVATIONPERGRADE_ID", rs -> new long[] { rs.getLong(1), rs.getLong(2) }, id, sourceStockRoomLocationID);
		for (long[] move : moves)
		{
			GarmentJdbc.update("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE - ? where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
					move[1], move[0], sourceStockRoomLocationID);
			// An update of zero rows means the grade has no stock row at the target yet. A new row
			// then gets the moved quantity and zero unique counts.
			if (GarmentJdbc.update("update STOCKQUANTITY set QTYNONUNIQUE = QTYNONUNIQUE + ? where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
					move[1], move[0], targetStockRoomLocationID) == 0)
				GarmentJdbc.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYUNIQUE,"
						+ " QTYUNIQUEWITHMODIFICATIONS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, 0, 0, ?, ?)", GarmentJdbc.nextID("STOCKQUANTITY"),
						move[0], targetStockRoomLocationID, move[1], ServerSessionMgr.getCurrentSysUserID(), new java.sql.Timestamp(System.currentTimeMillis()));
		}
		// The needed date is set even when no stock moved.
		GarmentJdbc.update("update WORKORDER set NEEDEDDATE = ? where WORKORDER_ID = ?", deliveryDate, id);
	}
}
