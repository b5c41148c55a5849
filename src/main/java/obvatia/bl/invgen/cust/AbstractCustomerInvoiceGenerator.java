package obvatia.bl.invgen.cust;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.AbstractInvoiceGenerator;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SessionCache;

/**
 * The invoice of one customer within an invoice generation run: it makes the header, lets the line
 * generators add the lines, saves the invoice and marks its source documents as invoiced. The data
 * the line generators read (wearer inventories, delivery notes, ...) is collected once per customer
 * and handed out through getInitialCollection.
 *
 * @param <T> what the customer is invoiced for, e.g. a route stop
 */
public abstract class AbstractCustomerInvoiceGenerator<T extends PersistentObject> {

	/** session cache name under which the line generators find the customer invoice generator */
	public static final String SESSION_VARIABLE = "CustomerInvoiceGenerator";
	private static final String TAB = "\t";

	protected InvoiceHeader invoiceHeader;
	protected InvoiceParametersForCustomerDTO parameters;
	protected InvoiceParametersForGlobalUseDTO globalParam;
	protected AbstractInvoiceGenerator<?> parentInvoiceGenerator;
	protected InvoiceEntities invoiceEntities;
	protected Session session;
	protected ABSResourceBundle res;
	protected CustomerInvoice_UtillityBean utilityBean;

	protected IPDWearerEmploymentLink pdWearerEmploymentLink;
	protected IPDCustomer pdCustomer;

	/**
	 * Cleared at the start of every doGenerate, so one customer's data never reaches the next
	 * customer.
	 */
	private final HashMap<CustomerCollection, List<?>> initialCollections = new HashMap<>();

	/**
	 * Invoices the customer of the parameters for source: validation, header, lines, saving,
	 * marking the source documents, then the credit invoice for loss credits. Returns the saved
	 * invoice, or null when none was made.
	 */
	public InvoiceHeader doGenerate(T source, InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException {
		// One instance serves customer after customer, so the fields of the previous customer are
		// reset before anything else.
		this.invoiceEntities = invoiceEntities;
		this.parameters = parameters;
		this.invoiceHeader = null;
		initialCollections.clear();
		// The session may be null, and each use of it below checks for that.
		session = ServerSessionMgr.getCurrentSession();
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", session != null ? session.getLocale() : null);
		// Fetched once and kept for the customers that follow.
		if (utilityBean == null) {
			utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
		}
		// Put in the session cache before any line is generated, so the line generators find this
		// instance under SESSION_VARIABLE.
		SessionCache.setSessionVariable(AbstractCustomerInvoiceGenerator.class, SESSION_VARIABLE, this);
		// Cleared before this customer's data is set up, so nothing of the previous customer is
		// taken in.
		resetInvoiceEntities();
		// the route runs hand no invoice business unit: the run's, else the session's
		if (parameters.getInvoiceBU() == null) {
			parameters.setInvoiceBU(getGlobalParam().getInvoiceBU() != null ? getGlobalParam().getInvoiceBU()
					: session != null ? session.getCurrentBusinessUnit() : null);
		}
		// Made only when the caller handed none, so a caller's own instance is kept.
		if (parameters.getInvoiceLineRentInvoiceEntities() == null) {
			parameters.setInvoiceLineRentInvoiceEntities(new InvoiceLineRentInvoiceEntities());
		}
		Customer customer = parameters.getCustomer();
		// Loaded first, because the default cost center, the validation and the header all read
		// the customer.
		loadCustomer(customer);
		if (parameters.getDefaultCostCenter() != null) {
			// The default cost center is kept under the customer's ID in the shared invoice data.
			invoiceEntities.setDefaultCostCenter(customer.getID(), parameters.getDefaultCostCenter());
		}
		Date invoiceDate = getGlobalParam().getInvoiceDate();
		// A customer that fails validation gets no invoice and no loss credit invoice, and the
		// header stays null.
		if (!validateCustomerAndLogInfo(source, customer, invoiceDate)) {
			return null;
		}
		invoiceHeader = createInvoiceHeaderObject(parameters, customer, Main.getBean(InvoiceHeaderCreator.class));
		// When no header is made, nothing is logged here and no loss credits are made.
		if (invoiceHeader == null) {
			return null;
		}
		if (getGlobalParam().isForSalesOrder()) {
			// sales orders get invoices of their own before the customer's standard invoice
			invoiceHeader = createSalesInvoice(invoiceEntities, parameters);
			// The returned header replaces the one just made. The flag is cleared and the shared
			// data reset, so the standard invoice starts clean.
			parameters.setDifferentInvoiceFromSalesFromRSC(false);
			resetInvoiceEntities();
			// When the sales invoices leave no header, or the customer was not visited, there is
			// no standard invoice and no loss credit invoice.
			if (invoiceHeader == null || parameters.isCustomerWithSalesNotesNotVisited()) {
				return null;
			}
		}
		// The line generators add to this list, so it has to exist before they run.
		if (invoiceHeader.getInvoiceLines() == null) {
			invoiceHeader.setInvoiceLines(new ArrayList<>());
		}
		doGenerateInvoiceLines(source);
		InvoiceHeader saved = null;
		// A header without lines is not saved, and it is logged as nothing to invoice.
		if (!invoiceHeader.getInvoiceLines().isEmpty()) {
			saved = saveInvoiceHeaderAndLines(invoiceEntities, parameters);
		}
		if (saved != null) {
			// Only a saved invoice marks its documents as invoiced and is reported to the run.
			// From here on the saved header is used.
			invoiceHeader = saved;
			updateProcessedCustomerCollection(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());
			writeMessageLOG(TAB + TAB + "Create invoice " + invoiceHeader.getInvoiceNumber());
			addObjectToProxyPL(invoiceHeader.getInvoiceNumber());
			parentInvoiceGenerator.addInvoiceGenerated(invoiceHeader);
		} else {
			writeWarningLOG(TAB + TAB + "Customer " + customer.getNumber() + ": Nothing found to invoice");
		}
		// This runs whether or not an invoice was saved.
		createAnOtherInvoiceHeader_for_CREDIT_LOSS();
		return saved;
	}

	/** Loads the customer, and its debtor when that is another customer, as the invoice needs them. */
	protected void loadCustomer(Customer customer) throws ServerArchipelException {
		pdCustomer.loadInfo(customer);
		// A customer that is its own debtor is not loaded twice.
		if (customer.getDebtor() != null && customer.getDebtor().getID() != customer.getID()) {
			pdCustomer.loadInfo(customer.getDebtor());
		}
	}

	/** Whether the customer is to be invoiced for source; the reason is logged when not. */
	protected abstract boolean validateCustomerAndLogInfo(T source, Customer customer, Date invoiceDate) throws ServerArchipelException;

	/** The new invoice header of the customer, with its billing data. */
	protected abstract InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO parameters, Customer customer,
			InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException;

	/** Lets the line generators add their lines to invoiceHeader. */
	public abstract void doGenerateInvoiceLines(T source) throws ServerArchipelException;

	/** Saves invoiceHeader with its lines; null when nothing was saved. */
	protected abstract InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException;

	/** Marks the source documents the saved invoice took in as invoiced. */
	protected abstract void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader, ProcessedCustomerCollections processedInvoiceEntities)
			throws ServerArchipelException;

	/** Makes the credit invoice for loss charges to credit. */
	protected abstract void createAnOtherInvoiceHeader_for_CREDIT_LOSS() throws ServerArchipelException;

	/** Makes the separate sales invoices; returns the header for the customer's standard invoice. */
	protected abstract InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities, InvoiceParametersForCustomerDTO parameters)
			throws ServerArchipelException;

	/** Clears what the previous customer built up in the shared invoice data. */
	protected abstract void resetInvoiceEntities();

	/** Reads the customer's data set of the given name. */
	protected abstract List<?> collect(CustomerCollection name) throws ServerArchipelException;

	/** The customer's data set of the given name, read on the first call and then kept (reduced as lines take items in). */
	public List<?> getInitialCollection(CustomerCollection name) throws ServerArchipelException {
		// On the first call the data is read and copied into a new list, so reducing it never
		// changes the list collect returned. A null result becomes an empty list.
		List<?> collection = initialCollections.get(name);
		if (collection == null) {
			List<?> collected = collect(name);
			collection = collected != null ? new ArrayList<>(collected) : new ArrayList<>();
			initialCollections.put(name, collection);
		}
		return collection;
	}

	/** Replaces the kept data set by what is left of it to process. */
	public void reduceDataToProcess(CustomerCollection name, List<?> rest) {
		// Null is kept as an empty list, so the next getInitialCollection does not read the data
		// again.
		initialCollections.put(name, rest != null ? rest : new ArrayList<>());
	}

	/** Forgets the kept data set, so the next getInitialCollection reads it again. */
	public void resetDataToProcess(CustomerCollection name) {
		initialCollections.remove(name);
	}

	/** Loads the wearer, employment, product, size and finishing method of the wearer inventory for logging and printing. */
	public void loadWearerInvntoryFromLists(WearerInventory wInv) throws ServerArchipelException {
		// A wearer inventory without an employment has only its product, size and finishing method
		// loaded.
		if (wInv.getWearerEmployment() != null) {
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
		}
		InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);
		utility.loadProductFromList(wInv.getProduct());
		utility.loadSizeDefinitionFromList(wInv.getSizeDefinition());
		utility.loadFinishingMethodFromList(wInv.getFinishingMethod());
	}

	/**
	 * This must be set before doGenerate, because logging, the settings and reporting the invoice
	 * all go through the parent.
	 */
	public void setParentAbstractInvoiceGenerator(AbstractInvoiceGenerator<?> parentInvoiceGenerator) {
		this.parentInvoiceGenerator = parentInvoiceGenerator;
	}

	public AbstractInvoiceGenerator<?> getParentInvoiceGenerator() {
		return parentInvoiceGenerator;
	}

	public void setGlobalParam(InvoiceParametersForGlobalUseDTO globalParam) {
		this.globalParam = globalParam;
	}

	public InvoiceParametersForGlobalUseDTO getGlobalParam() {
		return globalParam;
	}

	public InvoiceParametersForCustomerDTO getParam() {
		return parameters;
	}

	public InvoiceEntities getInvoiceEntities() {
		return invoiceEntities;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public InvoiceSettingAndModulesReader getSettingOrModule() {
		return parentInvoiceGenerator.getInvoiceSettingAndModulesReader();
	}

	public boolean hasModule(ABSModules module) {
		return getSettingOrModule().hasModule(module);
	}

	public boolean isInvoiceLineTypeDefined(int type) {
		// False when the run has no invoice line types.
		return invoiceEntities.getInvoiceLineTypes() != null && invoiceEntities.getInvoiceLineTypes().get(type) != null;
	}

	/** Shows the number of a made invoice to the user. */
	protected void addObjectToProxyPL(long invoiceNumber) {
		parentInvoiceGenerator.writeMessage("Invoice " + invoiceNumber);
	}

	public void writeMessageLOG(String message) {
		parentInvoiceGenerator.writeMessageLOG(message);
	}

	public void writeWarningLOG(String message) {
		parentInvoiceGenerator.writeWarningLOG(message);
	}

	public void writeErrorLOG(String message) {
		parentInvoiceGenerator.writeErrorLOG(message);
	}

	public void writeDebugMessage(int level, String message) {
		parentInvoiceGenerator.writeDebugMessage(level, message);
	}
}
