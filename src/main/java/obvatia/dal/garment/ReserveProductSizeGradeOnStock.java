package obvatia.dal.garment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import obvatia.bl.Main;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;

/**
 * Reserves stock for work order lines and their emblems: the open quantity of a line is reserved
 * on the requested grade of its product and size in the stock rooms of the work order (its
 * processing stock room, else those serving its business unit by priority) as far as they have
 * it free; what stays open becomes a back order on the first stock room.
 */
@Component
@Scope("prototype")
public class ReserveProductSizeGradeOnStock
{
	/** stock types of a reservation */
	private static final int UNIQUE = 1;
	private static final int NON_UNIQUE = 2;

	private Plant plant;
	private StockRoomService stockRoomService;
	private IPDStockRoom pdStockRoom;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrder pdWorkOrder;

	/** The plant whose stock rooms are used. */
	public void initialize(Plant plant)
	{
		this.plant = plant;
	}

	public Plant getPlant()
	{
		return plant;
	}

	/** The stock rooms to reserve in: the processing stock room of the work order, else those serving its business unit, highest priority first. */
	public ArrayList<StockRoom> getStockroomsForReservations(WorkOrder wo, WorkOrderLine wol) throws ServerArchipelException
	{
		ArrayList<StockRoom> stockRooms = new ArrayList<>();
		// An ID of 0 or less counts as no processing stock room. When one is set, it is the only
		// stock room used and the business unit's rooms are not read.
		if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getID() > 0)
		{
			stockRooms.add(wo.getProcessingStockRoom());
			return stockRooms;
		}
		// Without a business unit the list stays empty, so a reservation finds no room and makes
		// no back order.
		if (wo.getBusinessUnit() == null)
			return stockRooms;
		// Ordering by priority, then ID, keeps the order fixed between runs. The first room is the
		// one that gets a work order line's back order.
		stockRooms.addAll(GarmentJdbc.queryList("select SR.STOCKROOM_ID, SR.CODE, SR.NAME, SR.FIXEDSTOCKROOM from STOCKROOMSSERVICINGBU SB, STOCKROOM SR"
				+ " where SB.BUSINESSUNIT_ID = ? and SR.STOCKROOM_ID = SB.STOCKROOM_ID order by SB.PRIORITY, SR.STOCKROOM_ID", rs -> {
					StockRoom stockRoom = new StockRoom(rs.getLong(1));
					stockRoom.setCode(rs.getString(2));
					stockRoom.setName(rs.getString(3));
					stockRoom.setFixedStockroom("Y".equals(rs.getString(4)));
					return stockRoom;
				}, wo.getBusinessUnit().getID()));
		return stockRooms;
	}

	/**
	 * The stock room that buys for the reservation: the processing stock room when given, else
	 * with useStockRoomPriority the business unit's stock room of highest priority, else the first
	 * (with onlyFixed the first fixed) of the stock rooms; null when there is none.
	 */
	public StockRoom getPurchaseStockroomForReservation(List<StockRoom> stockRooms, boolean onlyFixed, long processingStockRoomID,
			boolean useStockRoomPriority, long businessUnitID) throws ServerArchipelException
	{
		// Only the ID is filled in; code, name and fixed flag are not loaded.
		if (processingStockRoomID > 0)
			return new StockRoom(processingStockRoomID);
		if (useStockRoomPriority && businessUnitID > 0)
		{
			StockRoom stockRoom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
			if (stockRoom != null)
				return stockRoom;
		}
		if (stockRooms != null)
			for (StockRoom stockRoom : stockRooms)
				if (!onlyFixed || stockRoom.isFixedStockroom())
					return stockRoom;
		return null;
	}

	/** The grade of the item in the stock room, created when it does not exist yet (the item not customer owned). */
	public StockReservationPerGrade getSRGForReservation(long stockRoomID, long productID, long sizeDefinitionID, boolean customerOwned,
			long finishingMethodID, long qualityGradeID) throws ServerArchipelException
	{
		StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockRoomID, productID, sizeDefinitionID, customerOwned,
				finishingMethodID, qualityGradeID);
		if (srg != null)
			return srg;
		// Created when missing, so every stock room has a grade row to reserve on and to back
		// order on.
		long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, -1, customerOwned, true, -1);
		srg = new StockReservationPerGrade(stockRoomService.createOrGetStockReservationPerGrade(sdpiID, qualityGradeID, true));
		pdStockReservationPerGrade.loadInfo(srg);
		return srg;
	}

	public void makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo) throws ServerArchipelException
	{
		makeWorkOrderLineReservation(wol, wo, false);
	}

	/**
	 * Reserves the open quantity of the line (ordered less cancelled, filled and already reserved)
	 * on the requested grade in the stock rooms of the work order; the rest becomes a back order.
	 * With checkOutOfService a grade that is out of service in the first stock room refuses the line.
	 */
	public void makeWorkOrderLineReservation(WorkOrderLine wol, WorkOrder wo, boolean checkOutOfService) throws ServerArchipelException
	{
		if (wol.getProduct() == null || wol.getSizeDefinition() == null || wol.getRequestedGrade() == null)
			return;
		// A negative sum counts as nothing reserved.
		long reserved = GarmentJdbc.queryLong("select nvl(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", wol.getID());
		// E.g. ordered 10, cancelled 2, filled 3 and 1 already reserved leave 4 open; nothing is
		// done at 0 or less.
		int open = wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled() - (int) Math.max(reserved, 0);
		if (open <= 0)
			return;
		ArrayList<StockRoom> stockRooms = getStockroomsForReservations(wo, wol);
		long finishingMethodID = wol.getFinishingMethod() != null ? wol.getFinishingMethod().getID() : -1;
		boolean unique = wol.isCodeUniquely();
		StockReservationPerGrade first = null;
		// New rows continue after the highest sequence number of the line, starting at 1 when
		// there are none.
		int sequence = (int) Math.max(GarmentJdbc.queryLong("select nvl(max(SEQUENCENUMBER), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", wol.getID()), 0);
		for (StockRoom stockRoom : stockRooms)
		{
			StockReservationPerGrade srg = getSRGForReservation(stockRoom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wo.isCustomerOwned(),
					finishingMethodID, wol.getRequestedGrade().getID());
			if (first == null)
			{
				first = srg;
				// Only the first stock room is checked, and before anything is reserved, so a
				// refused line leaves no new reservation rows.
				if (checkOutOfService && GarmentJdbc.queryLong("select 1 from OUTOFSERVICEPRODUCT where STOCKRESERVATIONPERGRADE_ID = ?", srg.getID()) > 0)
					throw new OutOfServiceException("Product " + wol.getProduct().getID() + " size " + wol.getSizeDefinition().getID() + " is out of service");
			}
			int free = freeQuantity(srg.getID(), unique);
			// E.g. 4 open and 3 free reserves 3 here and tries the next room for the last 1.
			int quantity = Math.min(open, free);
			if (quantity <= 0)
				continue;
			GarmentJdbc.update("insert into WORKORDERLINERESERVATION (WORKORDERLINE_ID, STOCKTYPE, STOCKRESERVATIONPERGRADE_ID, SEQUENCENUMBER, QUANTITY)"
					+ " values (?, ?, ?, ?, ?)", wol.getID(), unique ? UNIQUE : NON_UNIQUE, srg.getID(), ++sequence, quantity);
			// The quantity goes to the counter of the line's stock type and 0 to the other; that
			// is the counter freeQuantity subtracts.
			pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), unique ? 0 : quantity, unique ? quantity : 0);
			open -= quantity;
			// A fully reserved line makes no back order.
			if (open == 0)
				return;
		}
		// What is still open is back ordered on the grade of the first stock room; with no stock
		// rooms nothing is back ordered.
		if (first != null)
			Main.getBean(BackOrderProcessing.class).processBackOrderWOL(unique, wol.getID(), first, open, wol.getRequestedGrade());
	}

	/** Free quantity of the grade: on stock (non-unique count, or unique items at its locations) less reserved. */
	private static int freeQuantity(long srgID, boolean unique) throws ServerArchipelException
	{
		// Unique stock is summed over all stock quantity rows of the grade.
		long free = unique
				? GarmentJdbc.queryLong("select nvl((select sum(QTYUNIQUE) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID), 0)"
						+ " - nvl(SRG.QTYUNIQUERESERVED, 0) from STOCKRESERVATIONPERGRADE SRG where SRG.STOCKRESERVATIONPERGRADE_ID = ?", srgID)
				: GarmentJdbc.queryLong("select nvl(QTYNONUNIQUE, 0) - nvl(QTYNONUNIQUERESERVED, 0) from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", srgID);
		// More reserved than on stock counts as 0 free, not negative.
		return (int) Math.max(free, 0);
	}

	/**
	 * Reserves the emblems still to issue for the emblem line (requested less issued and already
	 * reserved) on the emblem product in the stock rooms of its work order; an emblem line as
	 * loadAll gives it (its line by id) gets its line and work order loaded.
	 */
	public void makeWorkOrderLineEmblemReservation(WorkOrderLineEmblem wole) throws ServerArchipelException
	{
		if (wole.getProduct() == null || wole.getWorkOrderLine() == null)
			return;
		// The line must be loaded first, as its work order is only known afterwards.
		if (wole.getWorkOrderLine().getWorkOrder() == null)
		{
			pdWorkOrderLine.loadInfo(wole.getWorkOrderLine());
			pdWorkOrder.loadInfo(wole.getWorkOrderLine().getWorkOrder());
		}
		long reserved = GarmentJdbc.queryLong("select nvl(sum(QUANTITY), 0) from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ?", wole.getID());
		// Emblems get no back order; what no room can cover stays open.
		int open = wole.getQtyRequested() - wole.getQtyIssued() - (int) Math.max(reserved, 0);
		WorkOrder wo = wole.getWorkOrderLine().getWorkOrder();
		long gradeID = wole.getWorkOrderLine().getRequestedGrade() != null ? wole.getWorkOrderLine().getRequestedGrade().getID() : -1;
		// A missing grade or size is looked up as -1.
		long sizeID = wole.getSizeDefinition() != null ? wole.getSizeDefinition().getID() : -1;
		for (StockRoom stockRoom : getStockroomsForReservations(wo, wole.getWorkOrderLine()))
		{
			if (open <= 0)
				return;
			// Emblems are reserved as not customer owned, without finishing method, and always as
			// non-unique stock.
			StockReservationPerGrade srg = getSRGForReservation(stockRoom.getID(), wole.getProduct().getID(), sizeID, false, -1, gradeID);
			int quantity = Math.min(open, freeQuantity(srg.getID(), false));
			if (quantity <= 0)
				continue;
			GarmentJdbc.update("insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEM_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY) values (?, ?, ?)",
					wole.getID(), srg.getID(), quantity);
			pdStockReservationPerGrade.updateQtyNONUniqueReserved(srg.getID(), quantity, 0);
			open -= quantity;
		}
	}

	/** Gives back the emblem line's reservations and reserves it again for its current quantities. */
	public void syncronizeEmblemReservations(WorkOrderLineEmblem wole) throws ServerArchipelException
	{
		// Read before the delete, so each grade's reserved counter can be lowered by what the row
		// held.
		List<long[]> reservations = GarmentJdbc.queryList("select STOCKRESERVATIONPERGRADE_ID, QUANTITY from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2) }, wole.getID());
		for (long[] reservation : reservations)
			pdStockReservationPerGrade.updateQtyNONUniqueReserved(reservation[0], -reservation[1], 0);
		GarmentJdbc.update("delete from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEM_ID = ?", wole.getID());
		// With the rows gone, the open quantity is requested less issued.
		makeWorkOrderLineEmblemReservation(wole);
	}
}
