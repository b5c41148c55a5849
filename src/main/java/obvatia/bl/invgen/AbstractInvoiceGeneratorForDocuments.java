package obvatia.bl.invgen;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.bl.plant.PlantService;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * A direct invoice run over documents (sales notes, delivery notes): the documents of a customer
 * go on one invoice when grouped, else each on its own, made by CustomerInvoiceGeneratorDirect.
 *
 * @param <T> the kind of document
 */
public abstract class AbstractInvoiceGeneratorForDocuments<T extends PersistentObject> extends AbstractInvoiceGenerator<T> {

	/**
	 * IDs of the documents already put on an invoice in this run.
	 */
	private final Set<Long> invoicedDocuments = new HashSet<>();

	/** Loads the document with its lines. */
	protected abstract void loadDocument(T document) throws ServerArchipelException;

	/** the customer the document is for */
	protected abstract Customer getCustomerOf(T document);

	/** what the invoice is made of */
	protected abstract DirectDocuments getDocuments();

	/** whether the documents of one customer go on one invoice */
	protected abstract boolean isGroupedPerCustomer();

	/** Puts the documents on the customer's invoice parameters. */
	protected abstract void fillParameters(InvoiceParametersForCustomerDTO parameters, List<T> documents);

	/** Invoices the document, with the other documents of its customer when grouped; those are then skipped. */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(T document) throws ServerArchipelException {
		ArrayList<InvoiceHeader> result = new ArrayList<>();
		// add returns false when the ID is already there. A document taken into an earlier
		// customer's group, or given twice, then yields no invoice and no progress step.
		if (!invoicedDocuments.add(document.getID())) {
			return result;
		}
		Customer customer = getCustomerOf(document);
		List<T> group = new ArrayList<>();
		group.add(document);
		if (isGroupedPerCustomer()) {
			// Only runs when grouped. Every input document of the same customer (compared by ID)
			// joins this invoice, and documents without a customer are passed over.
			for (T other : inputPersistentObjects) {
				// The add comes last in the condition, so only documents that really join the
				// group are marked. A document of another customer stays unmarked for its own
				// turn.
				if (other != document && getCustomerOf(other) != null && getCustomerOf(other).getID() == customer.getID()
						&& invoicedDocuments.add(other.getID())) {
					group.add(other);
				}
			}
		}
		CustomerInvoiceGeneratorDirect cig = Main.getBean(CustomerInvoiceGeneratorDirect.class);
		cig.setDocuments(getDocuments());
		cig.setParentAbstractInvoiceGenerator(this);
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		InvoiceParametersForCustomerDTO parameters = new InvoiceParametersForCustomerDTO();
		parameters.setCustomer(customer);
		// Without an invoice business unit, the session's current business unit is used.
		parameters.setInvoiceBU(invoiceParametersForGlobalUseDTO.getInvoiceBU() != null ? invoiceParametersForGlobalUseDTO.getInvoiceBU()
				: session.getCurrentBusinessUnit());
		// Start and end are both the invoice date, so the invoice covers that one day.
		parameters.setStartDate(invoiceParametersForGlobalUseDTO.getInvoiceDate());
		parameters.setEndDate(invoiceParametersForGlobalUseDTO.getInvoiceDate());
		// The group always holds the given document first, followed by the others in input order.
		fillParameters(parameters, group);
		InvoiceHeader invoiceHeader = cig.doGenerate(customer, invoiceEntities, parameters);
		if (invoiceHeader != null) {
			result.add(invoiceHeader);
		}
		// Counted whether or not an invoice came back.
		incrementProgressBar();
		return result;
	}

	@Override
	protected boolean validateParameters(T document) throws ServerArchipelException {
		if (getCustomerOf(document) == null) {
			writeErrorLOG("Document " + document.getID() + " has no customer");
			return false;
		}
		return true;
	}

	@Override
	protected void initializeFixedData(List<T> documents, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Emptied at the start of each run so that IDs from a previous run skip nothing.
		invoicedDocuments.clear();
		// An empty or missing selection stops the run with an exception instead of running with
		// nothing.
		if (documents == null || documents.isEmpty()) {
			writeMessageLOG("Nothing selected to invoice !");
			throw new ServerArchipelException("Nothing selected to invoice !");
		}
		// grouped per customer, a document's group is taken before the others' turn: they are loaded (customer, lines) now
		if (isGroupedPerCustomer()) {
			for (T document : documents) {
				loadDocument(document);
			}
		}
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(T document) throws ServerArchipelException {
		// Loaded again here even when initializeFixedData already loaded all documents for
		// grouping.
		loadDocument(document);
		writeDebugMessage(2, "Document " + document.getID());
	}

	/** Without an invoice date the documents are invoiced today. */
	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		if (param.getInvoiceDate() == null) {
			param.setInvoiceDate(Date.valueOf(LocalDate.now()));
		}
		return true;
	}

	@Override
	protected List<?> collect(T document, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Document runs use no global collection, so any key throws.
		throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
	}

	/** The documents get their invoiced state with the invoice itself. */
	@Override
	public void doUpdateStatusOfPersistentObject(T document) throws ServerArchipelException {
		writeDebugMessage(4, "Document " + document.getID() + " is marked invoiced with its invoice");
	}

	@Override
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}

	@Override
	protected void startOperations(List<T> documents) throws ServerArchipelException {
		writeMessage("Documents to invoice: " + documents.size());
	}

	@Override
	protected void endOperations(List<T> documents) throws ServerArchipelException {
		writeMessage("Invoices made: " + getInvoices().size());
	}

	/** Delivery notes of last minute scans belong to route control invoicing. */
	@Override
	public void generateDNForLastMinuteScans(T document) throws ServerArchipelException {
		writeDebugMessage(4, "No delivery notes for last minute scans on direct invoices of documents");
	}

	/** Soil tickets belong to route control invoicing. */
	@Override
	public void doGenerateAndExportSoilTickets(T document) throws ServerArchipelException {
		writeDebugMessage(4, "No soil tickets on direct invoices of documents");
	}
}
