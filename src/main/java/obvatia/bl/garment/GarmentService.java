package obvatia.bl.garment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.ABSModules;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

/** The garment service: work on wearers, wearer inventories and their garments. */
@Service
public class GarmentService extends GenericService
{
	/** locker status of a free locker */
	private static final int LOCKER_FREE = 1;
	/** stock type of a unique item reservation */
	private static final int UNIQUE = 1;

	/**
	 * The data access objects and the cache the methods below work through; all must be set before
	 * any method is called.
	 */
	private IPDWearer pdWearer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDStockReservationPerGrade pdStockReservationPerGrade;
	private AppServerCache appServerCache;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;
	private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Stores the work order line. */
	public void updateWorkOrderLine(WorkOrderLine workOrderLine) throws ServerArchipelException
	{
		pdWorkOrderLine.store(workOrderLine);
	}

	/**
	 * Reserves stock for the work order line and its emblems, its work order delivered from
	 * deliverFrom (the DEFAULTWORKORDERDELFROM setting); a line out of service gets none.
	 */
	public void makeReservations(long workOrderLineID, int deliverFrom) throws ServerArchipelException
	{
		WorkOrderLine wol = new WorkOrderLine(workOrderLineID);
		pdWorkOrderLine.loadInfo(wol);
		WorkOrder wo = wol.getWorkOrder();
		pdWorkOrder.loadInfo(wo);
		// Set after loadInfo, so the reservation below uses the given deliverFrom rather than
		// whatever loadInfo read for the work order.
		wo.setDeliverFrom(deliverFrom);
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
		try
		{
			// The third argument tells the reservation whether the PSPOOS module is on.
			reserve.makeWorkOrderLineReservation(wol, wo, systemSettingsAndModulesMgr.hasModule(ABSModules.PSPOOS));
		}
		catch (OutOfServiceException e)
		{
			// A line out of service also leaves its emblems without reservations, since the loop
			// below is skipped.
			return;
		}
		// Emblems are reserved only once the line itself has been reserved.
		for (WorkOrderLineEmblem wole : pdWorkOrderLineEmblem.loadAll(workOrderLineID))
			reserve.makeWorkOrderLineEmblemReservation(wole);
	}

	/** Cancels the open work orders of the wearer inventory; the numbers of the work orders touched. */
	public List<Long> cancelOpenWorkOrders(long wearerInventoryID) throws ServerArchipelException
	{
		// The condition goes into the query text as it is, so it must be a fixed string with
		// exactly one ? for the id.
		return cancelLines("WI.WEARERINVENTORY_ID = ?", wearerInventoryID);
	}

	/** Cancels the open work orders of the wearer inventory and keeps their numbers on it. */
	public void cancelOpenWorkOrders(WearerInventory wearerInventory) throws ServerArchipelException
	{
		// Replaces any numbers already kept on the inventory.
		wearerInventory.setCanceledWorkOrderNumbers(cancelOpenWorkOrders(wearerInventory.getID()));
	}

	/**
	 * Stores the quitting wearer (with storeWearer) and its employments (with storeEmployments),
	 * frees the lockers its employments held (with releaseLockers) and cancels the open work
	 * orders of its inventories (with cancelWorkOrders, their numbers kept on the wearer).
	 */
	public void updateWearerAndLockerOnTrans(Wearer wearer, boolean storeWearer, boolean storeEmployments, boolean releaseLockers, boolean cancelWorkOrders)
			throws ServerArchipelException
	{
		// Runs before the employments are stored, since it finds the lockers through the stored
		// WEAREREMPLOYMENT rows; if the new employments drop their lockers, storing them first
		// would leave those lockers unfreed.
		if (releaseLockers)
			GarmentJdbc.update("update LOCKER set LOCKERSTATUS = ? where LOCKER_ID in (select LOCKER_ID from WEAREREMPLOYMENT where WEARER_ID = ?"
					+ " and LOCKER_ID is not null)", LOCKER_FREE, wearer.getID());
		if (storeWearer)
			pdWearer.store(wearer);
		// With no employments on the wearer, the stored ones are left as they are.
		if (storeEmployments && wearer.getWearerEmployments() != null)
			pdWearerEmployment.storeAll(wearer.getID(), wearer.getWearerEmployments());
		// Covers the inventories of every employment of the wearer.
		if (cancelWorkOrders)
			wearer.setCanceledWorkOrderNumbers(cancelLines("WE.WEARER_ID = ?", wearer.getID()));
	}

	/**
	 * Cancels the open quantity of the open work order lines (status not completed 30 nor
	 * cancelled 40) of the wearer inventories meeting the condition: their stock reservations and
	 * back orders are given back, and a work order left without open lines is cancelled.
	 */
	private List<Long> cancelLines(String condition, long id) throws ServerArchipelException
	{
		// The status IDs of codes 30 and 40 are looked up for the session locale.
		long completed = appServerCache.getStatusID("WO", "30", getSession().getLocale());
		long cancelled = appServerCache.getStatusID("WO", "40", getSession().getLocale());
		// A work order without a status counts as open (null becomes -1). A line is open while
		// ordered exceeds cancelled plus filled, nulls as 0; e.g. ordered 5, cancelled 1, filled 2
		// leaves 2 open. Only lines of the inventory's own product and size are taken.
		List<long[]> lines = GarmentJdbc.queryList("select WOL.WORKORDERLINE_ID, WO.WORKORDER_ID, WO.WORKORDERNUMBER"
				+ " from WORKORDERLINE WOL, WORKORDER WO, WEARERINVENTORY WI, WEAREREMPLOYMENT WE"
				+ " where " + condition + " and WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID and WO.WEAREREMPLOYMENT_LINK_ID = WI.WEAREREMPLOYMENT_ID"
				+ " and WOL.WORKORDER_ID = WO.WORKORDER_ID and WOL.PRODUCT_LINK_ID = WI.PRODUCT_ID and WOL.SIZEDEFINITION_LINK_ID = WI.SIZEDEFINITION_ID"
				+ " and nvl(WO.STATUS_ID, -1) not in (?, ?) and nvl(WOL.QUANTITYORDERED, 0) > nvl(WOL.QUANTITYCANCELLED, 0) + nvl(WOL.QUANTITYFILLED, 0)",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, id, completed, cancelled);
		// One number per work order, in the order first met, even when several of its lines are
		// cancelled.
		List<Long> numbers = new ArrayList<>();
		for (long[] line : lines)
		{
			// Each reservation is given back with its quantity negated, on the unique side for
			// stock type 1 and on the non-unique side otherwise; e.g. a non-unique 3 gives (-3, 0)
			// and a unique 2 gives (0, -2).
			for (long[] reservation : GarmentJdbc.queryList("select STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, QUANTITY from WORKORDERLINERESERVATION"
					+ " where WORKORDERLINE_ID = ?", rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3) }, line[0]))
				pdStockReservationPerGrade.updateQtyNONUniqueReserved(reservation[0], reservation[1] == UNIQUE ? 0 : -reservation[2],
						reservation[1] == UNIQUE ? -reservation[2] : 0);
			// Deleted only after the loop above has read the quantities.
			GarmentJdbc.update("delete from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", line[0]);
			// True when the line has a back order marked as a unique item.
			boolean uniqueBackOrder = GarmentJdbc.queryLong("select 1 from BACKORDERWOL where WORKORDERLINE_ID = ? and UNIQUEITEM = ?", line[0], "Y") > 0;
			Main.getBean(BackOrderProcessing.class).processBackOrderWOL(uniqueBackOrder, line[0], null, 0, null);
			// Sets the open quantity to 0; e.g. ordered 5, filled 2 gives cancelled 3. This must
			// run before the status update below, which looks for lines still open.
			GarmentJdbc.update("update WORKORDERLINE set QUANTITYCANCELLED = nvl(QUANTITYORDERED, 0) - nvl(QUANTITYFILLED, 0) where WORKORDERLINE_ID = ?", line[0]);
			// Runs for every line, so the work order is cancelled once its last open line has been
			// cancelled; a work order with other open lines keeps its status.
			GarmentJdbc.update("update WORKORDER set STATUS_ID = ? where WORKORDER_ID = ? and not exists (select 1 from WORKORDERLINE WOL"
					+ " where WOL.WORKORDER_ID = ? and nvl(WOL.QUANTITYORDERED, 0) > nvl(WOL.QUANTITYCANCELLED, 0) + nvl(WOL.QUANTITYFILLED, 0))",
					cancelled, line[1], line[1]);
			// Skips a number already listed.
			if (!numbers.contains(line[2]))
				numbers.add(line[2]);
		}
		return numbers;
	}
}
