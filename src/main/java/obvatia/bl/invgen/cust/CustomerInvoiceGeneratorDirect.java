package obvatia.bl.invgen.cust;

import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.invgen.line.InvoiceLineClientExcessAmount;
import obvatia.bl.invgen.line.InvoiceLineDownPayment;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.exceptions.ServerArchipelException;

/**
 * The direct invoice of documents of one customer, outside a route: its sales notes (their lines at
 * the sales prices), the sales orders of its delivery notes, or its delivery notes (the wash of
 * what they delivered and their sales orders). Only the documents' own lines are taken in.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorDirect extends AbstractCustomerInvoiceGenerator<Customer> {

	/** What documents the invoice is made of. */
	public enum DirectDocuments {
		SALES_NOTES, SALES_ORDERS, DELIVERY_NOTES, DOWN_PAYMENTS, CLIENT_EXCESS_AMOUNTS
	}

	private static final String TAB = "\t";

	/**
	 * Delivery notes unless set otherwise.
	 */
	private DirectDocuments documents = DirectDocuments.DELIVERY_NOTES;
	/** the invoice frequency of the invoice; the direct invoice frequency when not set */
	private InvoiceFrequency invoiceFrequency;
	/** the down payments or client invoices with excess amounts a line is made of each */
	private List<? extends PersistentObject> records = new ArrayList<>();
	/** the record each amount line was made of, to link them once saved */
	private final LinkedHashMap<InvoiceLine, PersistentObject> recordPerLine = new LinkedHashMap<>();
	/** the down payments date the down payments are charged for */
	private Date downPaymentsDate;

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
	private IPDPackingNote pdPackingNote;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDWorkOrder pdWorkOrder;
	private IPDWorkOrderLine pdWorkOrderLine;

	public void setDocuments(DirectDocuments documents) {
		this.documents = documents;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public List<? extends PersistentObject> getRecords() {
		return records;
	}

	public void setRecords(List<? extends PersistentObject> records) {
		this.records = records;
	}

	public Date getDownPaymentsDate() {
		return downPaymentsDate;
	}

	public void setDownPaymentsDate(Date downPaymentsDate) {
		this.downPaymentsDate = downPaymentsDate;
	}

	/** Notes the record the amount line was made of. */
	public void addLineOfRecord(InvoiceLine line, PersistentObject record) {
		// This only counts when called after doGenerateInvoiceLines has started and before the
		// invoice is saved.
		recordPerLine.put(line, record);
	}

	@Override
	protected boolean validateCustomerAndLogInfo(Customer source, Customer customer, Date invoiceDate) throws ServerArchipelException {
		writeMessageLOG("Process Customer " + customer.getNumber() + " (" + documents + ")");
		// Only the active flag is checked. An inactive customer is logged as a warning and gets no
		// invoice.
		if (!customer.isActive()) {
			writeWarningLOG(TAB + TAB + "Customer " + customer.getNumber() + ": the customer is not active");
			return false;
		}
		return true;
	}

	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer,
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {
		// The frequency set on this generator wins over the run's direct invoice frequency.
		InvoiceHeader header = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer, parameters,
				invoiceFrequency != null ? invoiceFrequency : invoiceEntities.getDirectInvoiceFrequency());
		// Without an end date, the invoice period ends on the invoice date.
		if (header.getEndDate() == null) {
			header.setEndDate(header.getInvoiceDate());
		}
		utilityBean.setGarmentRentStop(header, invoiceEntities, parentInvoiceGenerator);
		return header;
	}

	@Override
	public void doGenerateInvoiceLines(Customer source) throws ServerArchipelException {
		// The links of the previous customer are dropped before the new lines note theirs.
		recordPerLine.clear();
		// Down payments and excess amounts give an invoice of those amounts and taxes only.
		if (documents == DirectDocuments.DOWN_PAYMENTS || documents == DirectDocuments.CLIENT_EXCESS_AMOUNTS) {
			if (documents == DirectDocuments.DOWN_PAYMENTS) {
				Main.getBean(InvoiceLineDownPayment.class).doMainGenerateDirectLines(invoiceHeader);
			} else {
				Main.getBean(InvoiceLineClientExcessAmount.class).doMainGenerateDirectLines(invoiceHeader);
			}
			Main.getBean(InvoiceLineTaxes.class).doMainGenerateDirectLines(invoiceHeader);
			return;
		}
		if (documents == DirectDocuments.DELIVERY_NOTES) {
			// Wash lines are made only for delivery notes. For every other kind, sales, special
			// charges, minimum and taxes follow in this order, with taxes last.
			Main.getBean(InvoiceLineWashGenerator.class).doMainGenerateDirectLines(invoiceHeader);
		}
		Main.getBean(InvoiceLineSales.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineSpecialCharge.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineMinimum.class).doMainGenerateDirectLines(invoiceHeader);
		Main.getBean(InvoiceLineTaxes.class).doMainGenerateDirectLines(invoiceHeader);
	}

	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
		Customer customer = parameters.getCustomer();
		Date invoiceDate = getGlobalParam().getInvoiceDate();
		switch (name) {
		case PLPC:
			// -1 when the run has no plant language.
			return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate,
					invoiceEntities.getPlantLanguage() != null ? invoiceEntities.getPlantLanguage().getID() : -1);
		case DELIVERYNOTE:
			// Only the notes the caller handed in are used, and none gives an empty list.
			return parameters.getDeliveryNotes() != null ? parameters.getDeliveryNotes() : new ArrayList<PackingNote>();
		case WORKORDERSFORSALES:
			if (documents == DirectDocuments.SALES_NOTES) {
				ArrayList<WorkOrderLine> lines = new ArrayList<>();
				// The caller must have set the work orders for a sales notes invoice. Each line
				// gets its work order before it is handed out.
				for (WorkOrder workOrder : parameters.getWorkOrders()) {
					for (WorkOrderLine line : workOrder.getAllWorkOrderLines()) {
						line.setWorkOrder(workOrder);
						lines.add(line);
					}
				}
				return lines;
			}
			// the delivery notes select their sales orders, whenever entered (the start date is the invoice date)
			return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(parameters.getInvoiceBU(), customer, parameters.getDeliveryNotesIDs(),
					getSettingOrModule().getSettingEmblemsOnSalesNote() == 1, null);
		default:
			// a direct invoice of documents takes in nothing but the documents' lines
			return new ArrayList<>();
		}
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
		// The status stored under "1" in the run's invoice statuses is the status of a made
		// invoice. If it is missing, the status is null.
		invoiceHeader.setStatus((Status) invoiceEntities.getStatusInvoice().get("1"));
		return Main.getBean(InvoiceHeaderCreator.class).createInvoiceUS(invoiceHeader, invoiceEntities);
	}

	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities)
			throws ServerArchipelException {
		// Only delivery note invoices mark their notes. The work order lines this invoice took in
		// are marked for every kind.
		if (documents == DirectDocuments.DELIVERY_NOTES && parameters.getDeliveryNotes() != null) {
			pdPackingNote.setDeliveryNotesToInvoiced(parameters.getDeliveryNotes(), invoiceHeader);
		}
		pdWorkOrder.setLinesToInvoiced(processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);
		// This runs after the save, because the links use the IDs of the saved lines.
		linkRecordsToLines();
		// The invoice number is updated last, after the documents are marked.
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, InvoiceHeaderCreator.INVOICE_NUMBER_SEQUENCE);
	}

	/** Marks the client excess amounts as invoiced on their line and notes the down payments charged on theirs. */
	private void linkRecordsToLines() throws ServerArchipelException {
		for (Map.Entry<InvoiceLine, PersistentObject> entry : recordPerLine.entrySet()) {
			InvoiceLine line = entry.getKey();
			// An invoice header record is a client invoice with an excess amount. Its excess line
			// is marked as taken into this line.
			if (entry.getValue() instanceof InvoiceHeader) {
				ArrayList<Long> excessLineIDs = new ArrayList<>();
				excessLineIDs.add(((InvoiceHeader) entry.getValue()).getInvoicelineExcess().getID());
				pdInvoiceLine.updateInvoiceLineExcessAmount(excessLineIDs, line.getID());
			} else if (entry.getValue() instanceof CustomerDownPayment) {
				CustomerDownPaymentInvLine charged = new CustomerDownPaymentInvLine();
				charged.setCustomerDownPayment((CustomerDownPayment) entry.getValue());
				charged.setInvoiceLine(line);
				charged.setDownPaymentsDate(downPaymentsDate);
				charged.setAmount(line.getAmount());
				pdCustomerDownPaymentInvLine.create(charged);
			}
		}
	}

	/** Documents invoiced directly carry no loss credits. */
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException {
		// This is written only at debug level 4.
		writeDebugMessage(4, "No loss credits on a direct invoice of " + documents);
	}

	/** The sales orders are the documents of this invoice itself. */
	@Override
	protected InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
		// The header is returned unchanged, so doGenerate goes on to the standard lines, where the
		// sales orders are invoiced as lines.
		return invoiceHeader;
	}

	@Override
	protected void resetInvoiceEntities() {
		invoiceEntities.resetInvoiceEntitiesForCustomer();
	}
}
