package obvatia.dal.garment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WorkOrderLine;

/** Persistence of work orders. */
public interface IPDWorkOrder extends IPersistenceDelegate<WorkOrder>
{
	/** The start rent setting of the work order (when rent starts for the items it issues). */
	int getStartRentForWorkOrderID(long workOrderID) throws ServerArchipelException;

	/** The number of work orders of the wearer. */
	long countWorkOrdersOnWearer(long wearerID) throws ServerArchipelException;

	/** Whether the database has the sequence (work order numbers run per business unit: SEQ_WORKORDER_ and its code). */
	boolean existsSequence(String sequenceName) throws ServerArchipelException;

	/**
	 * The open replacement work order of the employment that a replacement of the product, size
	 * and finishing method can be added to (in a fixed stock room or not); null when there is none.
	 */
	WorkOrder getWorkOrderForReplacement(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID, boolean fixedStockRoom,
			DTOWoReplacement dto) throws ServerArchipelException;

	/** Stores the status the work order has now. */
	void updateWorkOrderStatus(WorkOrder workOrder) throws ServerArchipelException;

	/** Links the work orders to the sales opportunity. */
	void updateOpportunity(List<WorkOrder> workOrders, String opportunity) throws ServerArchipelException;

	/** Records that the web supervisor with the login name approved the work order. */
	void updateWOApprovedByWEBSupervisor(WorkOrder workOrder, String webUserLoginName) throws ServerArchipelException;

	/** The plant department a work order entered on the web gets, from the business unit and workstation. */
	PlantDepartment getPlantDepartmentIDForWebWorkOrder(long businessUnitID, long workstationID) throws ServerArchipelException;

	/** Takes the cancelled work orders off the stop. */
	void unlinkCancelledWOFromStop(long stopID) throws ServerArchipelException;

	/** The open push order of the unique item; null when none. */
	WorkOrder checkPushOrder(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Whether the stop still has work orders or pack notes, checked when it is cancelled.
	 */
	boolean existWorkOrdersAndPackNotesForCancelStop(Stop stop) throws ServerArchipelException;

	/** The work orders not completed for the wearer employment, product, size and finishing method. */
	ArrayList existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Whether a work order line exists for the wearer inventory.
	 */
	boolean existsWorkOrderLine(WearerInventory wearerInventory) throws ServerArchipelException;

	/**
	 * The id of the work order with the number in the business unit. Numbers run per business
	 * unit, so the number alone does not identify an order.
	 */
	long findWOByNumberAndBusinessUnit(long workOrderNumber, long businessUnitID) throws ServerArchipelException;

	/**
	 * The ids of the delivery notes, grouped by the id of the sales note in the set they belong
	 * to.
	 */
	Map<Long, List<Long>> getDeliveryNotesIDsPerSalesNote(Set<Long> salesNoteIDs) throws ServerArchipelException;

	/**
	 * The stock move items of the work order that go into transit.
	 */
	int getStockMoveItemsIntoTransit(long workOrderID) throws ServerArchipelException;

	/**
	 * The work orders and pack notes of the stop, as text, that are checked when the stop is
	 * cancelled.
	 */
	ArrayList<String> getWorkOrdersAndPackNotesForCancelStop(long stopID) throws ServerArchipelException;

	/**
	 * Whether the invoice header is of the sales type.
	 */
	boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Whether the picking flag is set on the stockroom register of the work order. flagColumn
	 * names the column to read.
	 */
	boolean isStockroomRegisterPickingFlag(long workOrderID, String flagColumn) throws ServerArchipelException;

	/**
	 * Removes the stock reservations of the work order once it is completed.
	 */
	void removeReservationsForCompletedOrders(long workOrderID) throws ServerArchipelException;

	/**
	 * Updates the work orders of the purchase order line for its approval or rejection.
	 */
	void updateForPurchaseOrderApproval(long purchaseOrderLineID, boolean approved) throws ServerArchipelException;

	/** Moves the mounting and sales orders of the stop to the destination; the ids of the moved work orders. */
	ArrayList<Long> updateMountingAndSalesOrdersToMove(long routeControlID, long stopID, RouteControl destRouteControl, long destStopID) throws ServerArchipelException;

	/**
	 * Sets the stop number on the work orders of the stop.
	 */
	void updateWorkOrderForStopNumber(long stopID, int stopNumber) throws ServerArchipelException;

	/**
	 * Sets the status and the rejected mark from WebClientX on the work order line.
	 */
	void updateWorkOrderFromWebClientX(long workOrderLineID, String status, boolean rejected) throws ServerArchipelException;

	/**
	 * Sets the status of the work order to completed.
	 */
	void updateWorkOrderStatusToCompleted(long workOrderID) throws ServerArchipelException;

	/**
	 * Updates the work orders of the stop when it is cancelled.
	 */
	void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException;

	/**
	 * Does the same for several stops. The list holds their ids.
	 */
	void updateWorkOrdersForCancelStop(List stopIDs) throws ServerArchipelException;

	/**
	 * Moves the work orders of the stop to the destination stop, route control, stop number and
	 * route stop.
	 */
	void updateWorkOrdersForMoveStop(long stopID, long destStopID, RouteControl destRouteControl, int destStopNumber, long destRouteStopID) throws ServerArchipelException;

	/** Loads the minimal information of the work order (its number and status). */
	void loadWorkOrderMinimalInfo(WorkOrder workOrder) throws ServerArchipelException;

	/** The number of the customer of the work order; -1 when the work order has no customer. */
	long getCustomerNumberForWO(long workOrderID) throws ServerArchipelException;

	/** Sets the work order's status from the state of its lines and returns the new status id. */
	long updateWorkOrderStatus(long workOrderID) throws ServerArchipelException;

	/** Links the work orders of the sales and credit note lines to the invoice. */
	void setLinesToInvoiced(List<WorkOrderLine> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/** The reference number of the work orders of the delivery notes, null when they have none. */
	String getReferenceNumberForInvoice(List<Long> deliveryNoteIDs) throws ServerArchipelException;
}
