package obvatia.bl.invgen;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Periodical invoices: for each customer of the invoice frequency in the customer number range (or
 * the customers given), one invoice of the frequency for its delivery notes of the period (from
 * date to to date) not yet invoiced.
 */
public abstract class AbstractInvoiceGeneratorPeriodical extends AbstractInvoiceGenerator<Customer> {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private AppServerCache appServerCache;

	/** the invoice type of the invoices made; 0 for an ordinary invoice */
	protected int getInvoiceType() {
		return 0;
	}

	/** The customers of the invoice frequency in the number range (all with allCustomers). */
	@SuppressWarnings("unchecked")
	protected List<Customer> selectCustomers(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException {
		// With allCustomers the range 0 to Long.MAX_VALUE is used, whatever bounds the DTO holds.
		long min = dto.isAllCustomers() ? 0 : dto.getMinCustomerNo();
		long max = dto.isAllCustomers() ? Long.MAX_VALUE : dto.getMaxCustomerNo();
		return pdCustomer.getCustomersToInvoice(dto.getInvoiceFrequency().getID(), min, max, false,
				dto.isExcludeCustomersInCluster(), null, dto.getInvoiceBU(), false);
	}

	protected InvoiceParametersForPeriodicalInvoiceDTO periodParam() {
		// The run's global parameters must be a periodical DTO, otherwise this cast throws
		// ClassCastException.
		return (InvoiceParametersForPeriodicalInvoiceDTO) invoiceParametersForGlobalUseDTO;
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO dto = (InvoiceParametersForPeriodicalInvoiceDTO) param;
		// the revenue forecast hands the end of its period as the invoice date
		if (dto.getToDate() == null) {
			dto.setToDate(dto.getInvoiceDate());
		}
		// The period end is still null here only when neither it nor the invoice date was given.
		// The run then does not start.
		if (dto.getInvoiceFrequency() == null || dto.getToDate() == null) {
			writeErrorLOG("No invoice frequency or period end given");
			return false;
		}
		// Without an invoice date, the invoice is dated at the period end.
		if (dto.getInvoiceDate() == null) {
			dto.setInvoiceDate(dto.getToDate());
		}
		return true;
	}

	/** Without customers given, the customers selectCustomers gives. */
	@Override
	protected void initializeFixedData(List<Customer> customers, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Customers are selected only when no list is given. A given empty list is kept and only
		// logged below.
		if (customers == null) {
			inputPersistentObjects = selectCustomers(periodParam());
		}
		if (inputPersistentObjects == null || inputPersistentObjects.isEmpty()) {
			writeMessageLOG("No customers to invoice !");
			inputPersistentObjects = new ArrayList<>();
		}
	}

	@Override
	protected boolean validateParameters(Customer customer) throws ServerArchipelException {
		return true;
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer customer) throws ServerArchipelException {
		writeMessageLOG("Process Customer " + customer.getNumber());
	}

	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer customer) throws ServerArchipelException {
		ArrayList<InvoiceHeader> result = new ArrayList<>();
		InvoiceParametersForPeriodicalInvoiceDTO dto = periodParam();
		pdCustomer.loadInfo(customer);
		@SuppressWarnings("unchecked")
		// the printed (status PN 30) notes of the invoice business unit delivered in the period (from the start without a period start)
		long printed = appServerCache.getStatusID("PN", "30", session.getLocale());
		// -1 is passed as business unit ID when no invoice business unit is given.
		ArrayList<PackingNote> notes = pdPackingNote.getNotInvoicedNotes(customer.getID(), printed, dto.getInvoiceBU() != null ? dto.getInvoiceBU().getID() : -1,
				dto.getFromDate() != null ? dto.getFromDate() : new Date(0), dto.getToDate(), false, false, getInvoiceType(), true);
		ArrayList<PackingNote> periodNotes = new ArrayList<>();
		// Kept in the same order as periodNotes, one ID per note.
		ArrayList<Long> ids = new ArrayList<>();
		if (notes != null) {
			for (PackingNote note : notes) {
				// The query's notes are checked again against the period, inclusive at both ends.
				// Without a from date only the end bound applies.
				if ((dto.getFromDate() == null || ABSDateUtils.compareSQLDates(note.getDeliveryDate(), dto.getFromDate()) >= 0)
						&& ABSDateUtils.compareSQLDates(note.getDeliveryDate(), dto.getToDate()) <= 0) {
					// the line generators count what the notes' lines delivered that no invoice took yet
					ArrayList<obvatia.bl.delivery.PackingNoteLine> lines = pdPackingNoteLine.loadAll(note.getID());
					// Lines already on an invoice are dropped. A note whose lines are all invoiced
					// is left off the invoice entirely.
					lines.removeIf(line -> line.getInvoiceHeader() != null);
					if (lines.isEmpty()) {
						continue;
					}
					note.setAllPackingNoteLines(lines);
					periodNotes.add(note);
					ids.add(note.getID());
				}
			}
		}
		// No notes left means no invoice, but the customer still counts as one progress step.
		if (periodNotes.isEmpty()) {
			writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": no delivery notes in the period");
			incrementProgressBar();
			return result;
		}
		CustomerInvoiceGeneratorDirect cig = Main.getBean(CustomerInvoiceGeneratorDirect.class);
		cig.setDocuments(DirectDocuments.DELIVERY_NOTES);
		cig.setInvoiceFrequency(dto.getInvoiceFrequency());
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(dto);
		InvoiceParametersForCustomerDTO parameters = new InvoiceParametersForCustomerDTO();
		parameters.setCustomer(customer);
		parameters.setInvoiceBU(dto.getInvoiceBU() != null ? dto.getInvoiceBU() : session.getCurrentBusinessUnit());
		// Without a period start, the start is the delivery date of the first kept note, in the
		// order the query returned them.
		parameters.setStartDate(dto.getFromDate() != null ? dto.getFromDate() : periodNotes.get(0).getDeliveryDate());
		parameters.setEndDate(dto.getToDate());
		parameters.setDeliveryNotes(periodNotes);
		parameters.setDeliveryNotesIDs(ids);
		// The same invoice type that selected the notes goes on the invoice.
		parameters.setInvoiceType(getInvoiceType());
		InvoiceHeader invoiceHeader = cig.doGenerate(customer, invoiceEntities, parameters);
		if (invoiceHeader != null) {
			result.add(invoiceHeader);
		}
		incrementProgressBar();
		return result;
	}

	@Override
	protected List<?> collect(Customer customer, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
	}

	/** Customers get their invoiced state through their delivery notes. */
	@Override
	public void doUpdateStatusOfPersistentObject(Customer customer) throws ServerArchipelException {
		writeDebugMessage(4, "Customer " + customer.getNumber() + " is marked through its delivery notes");
	}

	@Override
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}

	@Override
	protected void startOperations(List<Customer> customers) throws ServerArchipelException {
		InvoiceParametersForPeriodicalInvoiceDTO dto = periodParam();
		Date from = dto.getFromDate();
		writeMessage("Periodical invoices " + (from != null ? from + " - " : "up to ") + dto.getToDate() + " for " + customers.size() + " customers");
	}

	@Override
	protected void endOperations(List<Customer> customers) throws ServerArchipelException {
		writeMessage("Periodical invoices made: " + getInvoices().size());
		if (periodParam().isGenerateRevenueInvoices()) {
			// the revenue forecast finalizes and removes the invoices of its own run only
			List<Long> ids = new ArrayList<>();
			for (InvoiceHeader invoice : getInvoices()) {
				// The IDs of every invoice made in this run, in the order getInvoices gives them.
				ids.add(invoice.getID());
			}
			obvatia.dal.billing.PDGenericInvoiceHeader.setRevenueInvoiceIDs(ids);
		}
	}

	/** Delivery notes of last minute scans belong to route control invoicing. */
	@Override
	public void generateDNForLastMinuteScans(Customer customer) throws ServerArchipelException {
		writeDebugMessage(4, "No delivery notes for last minute scans on periodical invoices");
	}

	/** Soil tickets belong to route control invoicing. */
	@Override
	public void doGenerateAndExportSoilTickets(Customer customer) throws ServerArchipelException {
		writeDebugMessage(4, "No soil tickets on periodical invoices");
	}
}
