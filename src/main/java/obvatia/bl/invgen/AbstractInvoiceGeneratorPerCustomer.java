package obvatia.bl.invgen;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorDirect.DirectDocuments;
import obvatia.bl.plant.PlantService;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;

/**
 * A run that invoices customers one by one for amounts of their own (down payments, client excess
 * amounts, ...): one invoice per customer with a line of each amount record, made by
 * CustomerInvoiceGeneratorDirect.
 *
 * @param <T> the kind of input object
 */
public abstract class AbstractInvoiceGeneratorPerCustomer<T extends PersistentObject> extends AbstractInvoiceGenerator<T> {

	/** Invoices the customer for the records (one line each); returns the invoice made, if any. */
	protected ArrayList<InvoiceHeader> invoiceRecords(Customer customer, DirectDocuments documents, List<? extends PersistentObject> records,
			Date downPaymentsDate) throws ServerArchipelException {
		ArrayList<InvoiceHeader> result = new ArrayList<>();
		// With no records, no invoice is made, but the customer still counts as one progress step.
		if (records == null || records.isEmpty()) {
			writeWarningLOG("\t\tCustomer " + customer.getNumber() + ": nothing to invoice");
			incrementProgressBar();
			return result;
		}
		CustomerInvoiceGeneratorDirect cig = Main.getBean(CustomerInvoiceGeneratorDirect.class);
		cig.setDocuments(documents);
		// Records and the down payments date must be on the generator before doGenerate.
		cig.setRecords(records);
		cig.setDownPaymentsDate(downPaymentsDate);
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
		InvoiceHeader invoiceHeader = cig.doGenerate(customer, invoiceEntities, parameters);
		if (invoiceHeader != null) {
			result.add(invoiceHeader);
		}
		// Counted whether or not an invoice came back.
		incrementProgressBar();
		return result;
	}

	/** Without an invoice date the customers are invoiced today. */
	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		if (param.getInvoiceDate() == null) {
			// Today in the server's default time zone.
			param.setInvoiceDate(Date.valueOf(LocalDate.now()));
		}
		return true;
	}

	@Override
	protected void initializeFixedData(List<T> inputs, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Unlike document runs, an empty or missing input does not stop the run. It goes on with
		// an empty list.
		if (inputs == null || inputs.isEmpty()) {
			writeMessageLOG("No customers to invoice !");
			inputPersistentObjects = new ArrayList<>();
		}
	}

	@Override
	protected boolean validateParameters(T input) throws ServerArchipelException {
		// Every input is accepted, so the subclasses pick the records.
		return true;
	}

	@Override
	protected void initializeFixedDataPersistentObjectDependent(T input) throws ServerArchipelException {
		writeDebugMessage(2, getClass().getSimpleName() + ": input " + input.getID());
	}

	@Override
	protected List<?> collect(T input, GlobalCollection name, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// These runs use no global collection, so any key throws.
		throw new IllegalArgumentException("Collection " + name + " not implemented!!! Check " + getClass().getName() + ".collect method");
	}

	/** The amounts get their invoiced state with the invoice itself. */
	@Override
	public void doUpdateStatusOfPersistentObject(T input) throws ServerArchipelException {
		writeDebugMessage(4, "Input " + input.getID() + " is marked invoiced with its invoice");
	}

	@Override
	protected void lockSequences() throws ServerArchipelException {
		PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_CONSIGNMENT");
	}

	@Override
	protected void startOperations(List<T> inputs) throws ServerArchipelException {
		writeMessage("Customers to invoice: " + inputs.size());
	}

	@Override
	protected void endOperations(List<T> inputs) throws ServerArchipelException {
		writeMessage("Invoices made: " + getInvoices().size());
	}

	/** Delivery notes of last minute scans belong to route control invoicing. */
	@Override
	public void generateDNForLastMinuteScans(T input) throws ServerArchipelException {
		writeDebugMessage(4, "No delivery notes for last minute scans on " + getClass().getSimpleName());
	}

	/** Soil tickets belong to route control invoicing. */
	@Override
	public void doGenerateAndExportSoilTickets(T input) throws ServerArchipelException {
		writeDebugMessage(4, "No soil tickets on " + getClass().getSimpleName());
	}
}
