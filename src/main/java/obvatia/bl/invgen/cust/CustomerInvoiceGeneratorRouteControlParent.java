package obvatia.bl.invgen.cust;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.dal.garment.IPDSQLease;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDNonGarmentMBYO;
import obvatia.dal.scan.IPDNonUniqueItemMBYO;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDUniqueItemMBYO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

/**
 * The invoice of a customer visited on a route stop of a route control: the source documents of the
 * route (delivery notes, weighing tickets, scans, sales, ...) read through these delegates.
 */
public abstract class CustomerInvoiceGeneratorRouteControlParent extends AbstractCustomerInvoiceGenerator<RouteStop> {

	/** invoice frequency number of customers invoiced once a week */
	public static final int WEEKLY_INVOICE_FREQUENCY_NUMBER = 1;

	protected AppServerCache appServerCache;
	protected IPDARTransaction pdARTransaction;
	protected IPDCustomerBillingInfo pdCustomerBillingInfo;
	protected IPDDeliveryScan pdDeliveryScan;
	protected IPDEmblemHistory pdEmblemHistory;
	protected IPDGarmentSalesHistory pdGarmentSalesHistory;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDIssueHistory pdIssueHistory;
	protected IPDMiscellaneousCharge pdMiscellaneousCharge;
	protected IPDNonGarmentMBYO pdNonGarmentMBYO;
	protected IPDNonUniqueItemMBYO pdNonUniqueItemMBYO;
	protected IPDUniqueItemMBYO pdUniqueItemMBYO;
	protected IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected IPDPackingNote pdPackingNote;
	protected IPDPackingNoteLine pdPackingNoteLine;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDRepairHistory pdRepairHistory;
	protected IPDSQItemInCirculation pdSQItemInCirculation;
	protected IPDSQLease pdSQLease;
	protected IPDSQStockCharge pdSQStockCharge;
	protected IPDStop pdStop;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	protected IPDWeighingTicket pdWeighingTicket;
	protected IPDWeighingTicketLine pdWeighingTicketLine;
	protected IPDWorkOrderLine pdWorkOrderLine;

	/** The data sets of a route control customer are persistent objects, except the id lists. */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends PersistentObject> getInitialCollection(CustomerCollection name) throws ServerArchipelException {
		return (List<? extends PersistentObject>) super.getInitialCollection(name);
	}

	/**
	 * A customer invoiced once a week gets no second generated invoice in the week of the invoice
	 * date; the finding is kept in the invoice entities.
	 */
	protected void checkIfExistsAnOtherGenerateInvoiceForThisWeek(Customer customer, Date invoiceDate) throws ServerArchipelException {
		boolean other = false;
		if (customer.getInvoiceFrequency() != null
				&& customer.getInvoiceFrequency().getInvoiceFrequencyNumber() == WEEKLY_INVOICE_FREQUENCY_NUMBER) {
			// With d the ABS day of week of the invoice date, weekStart is the invoice date plus
			// (1 - d) days. For d = 3 that is two days earlier. For d = 1 it is the invoice date
			// itself.
			Date weekStart = ABSDateUtils.getDatePlusDays(invoiceDate, 1 - ABSDateUtils.getABSDayOfWeek(invoiceDate));
			SelectionCriteria sc = new SelectionCriteria();
			ArrayList<Integer> invoiceTypes = new ArrayList<>();
			// Only headers of type 1 count. Sample (9) and type 4 headers, which this package also
			// creates, never block the weekly invoice.
			invoiceTypes.add(1);
			sc.addCondition("customer", SelectionCriteria.EQUAL, customer.getID(), SelectionCriteria.AND);
			sc.addCondition("invoiceType", SelectionCriteria.IN, invoiceTypes, SelectionCriteria.AND);
			sc.addCondition("invoiceDate", SelectionCriteria.GREATER_OR_EQUAL, weekStart, SelectionCriteria.AND);
			// The upper bound is strict, so invoices dated on the invoice date itself do not
			// count. When weekStart equals the invoice date, no invoice can match.
			sc.addCondition("invoiceDate", SelectionCriteria.LESS, invoiceDate, SelectionCriteria.AND);
			other = pdInvoiceHeader.existsInvoice(sc);
			if (other) {
				writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": an invoice is already generated in this week");
			}
		}
		// The flag is written on every call, and it is false for customers not invoiced weekly. So
		// the previous customer's result is never carried over.
		invoiceEntities.setOtherGenerateInvoiceForThisWeek(other);
	}

	/**
	 * The customer's delivery notes not yet invoiced, delivered up to the invoice date; when the
	 * parameters name delivery notes, only those.
	 */
	@SuppressWarnings("unchecked")
	protected List<PackingNote> getDeliveryNotes(InvoiceParametersForCustomerDTO param, Customer customer, Date invoiceDate)
			throws ServerArchipelException {
		// the printed (status PN 30) notes of any business unit delivered on the invoice date
		long printed = appServerCache.getStatusID("PN", "30", session.getLocale());
		ArrayList<PackingNote> notes = pdPackingNote.getNotInvoicedNotes(customer.getID(), printed, -1, invoiceDate, invoiceDate, false, false, -1, true);
		// A null result from the delegate becomes an empty list, so callers can iterate without a
		// null check.
		if (notes == null) {
			return new ArrayList<>();
		}
		if (param.getDeliveryNotesIDs() != null) {
			// The ID filter is applied after the query. A non-null but empty ID list removes every
			// note.
			notes.removeIf(pn -> !param.getDeliveryNotesIDs().contains(pn.getID()));
		}
		// the line generators count what the notes' lines delivered
		for (PackingNote note : notes) {
			// Lines are loaded only for the notes kept by the filter, with one load per note.
			note.setAllPackingNoteLines(pdPackingNoteLine.loadAll(note.getID()));
		}
		return notes;
	}

	/** Whether the customer's linen or garments are billed on the date. */
	protected boolean isBilledOnDay(Customer customer, Date date) {
		return customer.isBilledLinenOnDate(date) || customer.isBilledGarmOnDate(date);
	}
}
