package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.dal.IPDPOChild;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/** Persistence of the lines of work orders. */
public interface IPDWorkOrderLine extends IPDPOChild<WorkOrderLine>
{
	/** The work order line with just what a replacement needs: its work order, product, size and quantities. */
	WorkOrderLine getMinimumInfoForReplacementPerWol(long workOrderLineID) throws ServerArchipelException;

	/** The line of the work order for the product, size, finishing method and reason code; null when it has none. */
	WorkOrderLine getWorkOrderLineForReplacement(long workOrderID, long productID, long sizeDefinitionID, long finishingMethodID, long reasonCodeID)
			throws ServerArchipelException;

	/** The prewash days of a line of a work order of the origin, for the customer's product, size and finishing method. */
	int calculateWOLPrewash(long workOrderOrigin, Date expectedDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException;

	/** Changes the finishing method on the open work order lines of the distribution point; the changed lines. */
	ArrayList changeFinishingMethod(long distributionPointID, long customerID, long productID, long sizeDefinitionID, long oldFinishingMethodID,
			long newFinishingMethodID, long sizeStarID) throws ServerArchipelException;

	/**
	 * Adds the quantity to the push order's line for the product, size, finishing method and
	 * grade, or creates that line.
	 */
	WorkOrderLine createOrUpdateWOLForPushOrder(WorkOrder workOrder, int quantity, long productID, long sizeDefinitionID, long finishingMethodID,
			long qualityGradeID, boolean uniqueItem, int reasonCode) throws ServerArchipelException;

	/**
	 * Whether any work order refers to one of the purchase order headers.
	 */
	boolean existsWOsForPurchaseOrderHeaders(List<Long> purchaseOrderHeaderIDs) throws ServerArchipelException;

	/**
	 * The origin of the work order the line belongs to.
	 */
	int getParentOrigin(long workOrderLineID) throws ServerArchipelException;

	/**
	 * The id of the work order the line belongs to.
	 */
	long getParentWOID(long workOrderLineID) throws ServerArchipelException;

	/**
	 * The number of the work order the line belongs to.
	 */
	long getParentWONumber(long workOrderLineID) throws ServerArchipelException;

	/**
	 * The ids of the stock room's work orders for the report, with texts in the language.
	 */
	ArrayList getWorkOrderIDsForReport(long stockRoomID, String languageCode, ArrayList workOrders) throws ServerArchipelException;

	/**
	 * The ids of the work orders of the purchase order.
	 */
	List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long purchaseOrderID) throws ServerArchipelException;

	/**
	 * The line of the work order for the product and size that is scanned for shipping at the
	 * workstation.
	 */
	WorkOrderLine getWorkOrderLineForStockroomShippingScan(long workOrderID, long productID, long sizeDefinitionID, long workstationID) throws ServerArchipelException;

	/**
	 * The route's work order lines for the web orders tab, filtered by the selection criteria.
	 */
	List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria sc, String routeCode, long plantID) throws ServerArchipelException;

	/**
	 * Whether the line with the reason code counts as a sale.
	 */
	boolean isSales(long reasonCodeID, long workOrderLineID) throws ServerArchipelException;

	/**
	 * All modifications of the work order line.
	 */
	ArrayList<WorkOrderLineModification> loadAllModifications(long workOrderLineID) throws ServerArchipelException;

	/**
	 * Sets the expected date on all lines of the work order.
	 */
	void updateExpectedDateForAll(long workOrderID, Date expectedDate) throws ServerArchipelException;

	/**
	 * Sets the quantity of the line.
	 */
	void updateQuantity(long workOrderLineID, int quantity) throws ServerArchipelException;

	/**
	 * Stores the reason code of the checked-in line.
	 */
	void updateReasonCodeForWebX(WorkOrderLineRouteCheckInDTO line) throws ServerArchipelException;

	/** The customer's sales order lines of the business unit on the delivery notes (all when null) from the start date, to invoice. */
	ArrayList<WorkOrderLine> getLinesToInvoiceForSalesOrder(BusinessUnit businessUnit, Customer customer, List<Long> deliveryNoteIDs, boolean emblemsOnSalesNote, Date startDate) throws ServerArchipelException;

	/** The customer's sales and credit note lines of the business unit on the route (when checkRoute), to invoice. */
	ArrayList<WorkOrderLine> getLinesToInvoiceForSalesCreditNotes(BusinessUnit businessUnit, Customer customer, long routeID, boolean onlyDirect, boolean emblemsOnSalesNote, boolean checkRoute) throws ServerArchipelException;
}
