/*
 * Persistence contract for garment sales history lines, centred on invoicing: callers fetch the
 * lines to invoice for a business unit and customer, then pass lines, work orders or sales order
 * DTOs with an InvoiceHeader to the setters that mark them invoiced. Further methods serve packing
 * notes, an export per invoice header and parent header, and existence checks by work order or
 * sales order.
 */
package obvatia.dal.garment;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the garment sales history. */
public interface IPDGarmentSalesHistory extends IPersistenceDelegate<GarmentSalesHistory>
{
	/**
	 * Overload with both dates and a forecast flag; the raw ArrayList return means callers cast
	 * each element.
	 */
	ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, boolean tgForecastGen) throws ServerArchipelException;
	/**
	 * Adds a raw list of customer activities to the overload above.
	 */
	ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date startDate, Date endDate, boolean tgForecastGen, ArrayList customerActivities) throws ServerArchipelException;
	/**
	 * Overload with only an end date and no forecast flag.
	 */
	ArrayList getLinesToInvoice(BusinessUnit invoiceBU, Customer customer, Date endDate) throws ServerArchipelException;
	void setLinesToInvoiced(List salesLines, InvoiceHeader invoiceHeader) throws ServerArchipelException;
	void setLinesToInvoicedForWO(List workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException;
	ArrayList getLinesStralforsExport_Sales(long invoiceHeaderID, long parentHeaderID, Language language) throws ServerArchipelException;
	boolean areIssuedItemsforSalesOrder(long salesOrderID) throws ServerArchipelException;
	List<GarmentSalesHistory> getLinesForPackingNote(long salesNoteID) throws ServerArchipelException;
	void updateGarmentSalesHistoryForPackingNote(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException;
	/**
	 * Typed counterpart of the raw-list setters above, taking sales history DTOs.
	 */
	void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> arGarmentSalesHistories, InvoiceHeader invoiceHeader) throws ServerArchipelException;
	boolean existsGarmentSalesHistory(long wo_id) throws ServerArchipelException;
	boolean existsAtLeastOneInvoice(long workorderID) throws ServerArchipelException;
	GarmentSalesHistory getGarmentSalesHistoryForFacilityServices(long packingNoteLineID, long workOrderLineID) throws ServerArchipelException;
}
