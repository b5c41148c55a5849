package obvatia.bl.invgen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.Main;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.ProcessedCustomerCollections;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * What the invoices of one generation run share (invoice line types, statuses, the direct invoice
 * frequency, the plant language, loaded once) and what the invoice of the current customer builds
 * up (line numbers, processed source documents, skip flags), reset per customer.
 */
public class InvoiceEntities {

	/** status type of invoice headers in table STATUS */
	public static final String STATUSTYPE_INVOICE = "IN";
	/** status type of weighing tickets in table STATUS */
	public static final String STATUSTYPE_WEIGHINGTICKET = "WN";
	/** the invoice frequency of direct invoices */
	public static final long DIRECT_INVOICE_FREQUENCY_ID = 0L;

	/**
	 * The parameter is the special charge ID.
	 */
	private static final String SQL_INVOICELINETYPES_OF_SPECIALCHARGE = "select SPECIALCHARGE_ID, INVOICELINETYPE_ID, SYSTEMUSER_ID, TIMESTAMP "
			+ "from INVOICELINETYPECHARGE where SPECIALCHARGE_ID = ? ";

	// shared by the whole run
	private HashMap<Integer, InvoiceLineType> invoiceLineTypes;
	private HashMap<String, Status> statusInvoice = new HashMap<>();
	private HashMap<String, Status> statusWeighingTicket = new HashMap<>();
	/**
	 * Built from ID 0 only; it is not loaded.
	 */
	private InvoiceFrequency directInvoiceFrequency = new InvoiceFrequency(DIRECT_INVOICE_FREQUENCY_ID);
	private Language plantLanguage;
	/**
	 * Size definitions, product groups and the line types of each special charge are kept for the
	 * whole run, not reset per customer.
	 */
	private final HashMap<Long, SizeDefinition> sizeDefinitions = new HashMap<>();
	private final HashMap<Long, ProductGroup> productGroups = new HashMap<>();
	private final HashMap<Long, List<InvoiceLineType>> invoiceLineTypesPerSpecialCharge = new HashMap<>();

	// per customer
	private int lastLineNumber;
	private ProcessedCustomerCollections processedInvoiceEntities = new ProcessedCustomerCollections();
	private boolean otherGenerateInvoiceForThisWeek;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	private Map<Long, Boolean> bm4PlpcBillingDay = new HashMap<>();
	private Map<Long, Boolean> oneTimeOrderPLPCBillingDay = new HashMap<>();
	/**
	 * Not cleared per customer. Entries are keyed by customer ID and last the whole run.
	 */
	private final HashMap<Long, CostCenter> defaultCostCenters = new HashMap<>();
	private final HashMap<Long, ArrayList<StandardDeliveryLine>> standardDeliveryLinesPerPLPC = new HashMap<>();
	private final HashMap<Long, HashMap<Integer, ArrayList<SpecialCharge>>> specialChargesPerCustomer = new HashMap<>();

	/** Loads what the whole run shares: line types by type number, the invoice and weighing ticket statuses, the plant language. */
	public void loadGeneralData(Session session) throws ServerArchipelException {
		// A line type with a type number already present replaces the earlier one.
		invoiceLineTypes = new HashMap<>();
		for (InvoiceLineType ilt : Main.getBean(IPDInvoiceLineType.class).getCollection(new SelectionCriteria())) {
			invoiceLineTypes.put(ilt.getType(), ilt);
		}
		IPDStatus pdStatus = Main.getBean(IPDStatus.class);
		// Only invoice status codes 1, 2 and 3 and weighing ticket code 30 are looked up.
		for (String code : new String[] { "1", "2", "3" }) {
			addStatus(pdStatus, statusInvoice, STATUSTYPE_INVOICE, code);
		}
		for (String code : new String[] { "30" }) {
			addStatus(pdStatus, statusWeighingTicket, STATUSTYPE_WEIGHINGTICKET, code);
		}
		// Without a session or plant, the plant language stays as it was, which is null on the
		// first load.
		if (session != null && session.getCurrentPlant() != null) {
			plantLanguage = session.getCurrentPlant().getLanguage();
		}
	}

	private static void addStatus(IPDStatus pdStatus, HashMap<String, Status> statuses, String type, String code) {
		Status status = new Status();
		status.setStatusType(type);
		status.setCode(code);
		try {
			pdStatus.loadByUniqueIndex(status);
			statuses.put(code, status);
		} catch (ServerArchipelException e) {
			// a status code that is not defined is left out; callers find no status for it
		}
	}

	/** Clears what the previous customer's invoice built up. */
	public void resetInvoiceEntitiesForCustomer() {
		// Line numbering restarts at 1 for each customer.
		lastLineNumber = 1;
		processedInvoiceEntities = new ProcessedCustomerCollections();
		otherGenerateInvoiceForThisWeek = false;
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;
		// New maps rather than clear(), so maps handed out for the previous customer keep their
		// contents.
		bm4PlpcBillingDay = new HashMap<>();
		oneTimeOrderPLPCBillingDay = new HashMap<>();
		standardDeliveryLinesPerPLPC.clear();
	}

	/** the line number for the next line, counting on from there */
	public int getAndIncrementLastLineNumber() {
		// Returns the current number and then counts up: after a reset, calls give 1, 2, 3.
		return lastLineNumber++;
	}

	public int getLastLineNumber() {
		return lastLineNumber;
	}

	public void setLastLineNumber(int lastLineNumber) {
		this.lastLineNumber = lastLineNumber;
	}

	/** invoice line types by their type number */
	public HashMap<Integer, InvoiceLineType> getInvoiceLineTypes() {
		return invoiceLineTypes;
	}

	public void setInvoiceLineTypes(HashMap<Integer, InvoiceLineType> invoiceLineTypes) {
		this.invoiceLineTypes = invoiceLineTypes;
	}

	/** invoice statuses by code */
	public HashMap<String, Status> getStatusInvoice() {
		return statusInvoice;
	}

	/** weighing ticket statuses by code */
	public HashMap<String, Status> getStatusWeighingTicket() {
		return statusWeighingTicket;
	}

	public InvoiceFrequency getDirectInvoiceFrequency() {
		return directInvoiceFrequency;
	}

	public Language getPlantLanguage() {
		return plantLanguage;
	}

	public void setPlantLanguage(Language plantLanguage) {
		this.plantLanguage = plantLanguage;
	}

	public ProcessedCustomerCollections getProcessedInvoiceEntities() {
		return processedInvoiceEntities;
	}

	public boolean isOtherGenerateInvoiceForThisWeek() {
		return otherGenerateInvoiceForThisWeek;
	}

	public void setOtherGenerateInvoiceForThisWeek(boolean otherGenerateInvoiceForThisWeek) {
		this.otherGenerateInvoiceForThisWeek = otherGenerateInvoiceForThisWeek;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = skip;
	}

	public boolean isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen() {
		return skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen;
	}

	public void setSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen(boolean skip) {
		this.skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = skip;
	}

	public boolean isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	public boolean isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES() {
		return skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES;
	}

	public void setSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES(boolean skip) {
		this.skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = skip;
	}

	/** billing method 4 plpcs (by id) and whether they are billed on the invoice's billing day */
	public Map<Long, Boolean> getBm4PlpcBillingDay() {
		return bm4PlpcBillingDay;
	}

	/** one time order plpcs (by id) and whether they are billed on the invoice's billing day */
	public Map<Long, Boolean> getOneTimeOrderPLPCBillingDay() {
		return oneTimeOrderPLPCBillingDay;
	}

	public void setDefaultCostCenter(long customerID, CostCenter costCenter) {
		defaultCostCenters.put(customerID, costCenter);
	}

	/** the customer's default cost center; a cost center with id -1 when the customer has none */
	public CostCenter getDefaultCostCenter(long customerID) {
		CostCenter costCenter = defaultCostCenters.get(customerID);
		// A new cost center with ID -1 on each call. It is not stored.
		return costCenter != null ? costCenter : new CostCenter(-1);
	}

	/** The standard delivery lines of the plpc active on the invoice date, read once per customer. */
	public ArrayList<StandardDeliveryLine> getStandardDeliveryLines(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc) throws ServerArchipelException {
		ArrayList<StandardDeliveryLine> lines = standardDeliveryLinesPerPLPC.get(plpc.getID());
		// Cached by plpc only. Later calls for the same plpc get the lines of the first call's
		// invoice date. An empty query result is stored too, so it is not read again.
		if (lines == null) {
			lines = Main.getBean(IPDStandardDeliveryLine.class).getAllSDLsFromPLPCMinimal(plpc.getID(), invoiceHeader.getInvoiceDate());
			if (lines == null) {
				lines = new ArrayList<>();
			}
			standardDeliveryLinesPerPLPC.put(plpc.getID(), lines);
			if (custInvGen != null) {
				custInvGen.writeDebugMessage(6, "Standard delivery lines of plpc " + plpc.getID() + ": " + lines.size());
			}
		}
		return lines;
	}

	/** Fills the size definition from the run's list, loading it the first time. */
	public SizeDefinition getSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
		if (sizeDefinition == null) {
			return null;
		}
		SizeDefinition loaded = sizeDefinitions.get(sizeDefinition.getID());
		// The first object passed in is loaded and becomes the stored one. Later, other objects
		// with that ID only get its code copied and the stored object is returned.
		if (loaded == null) {
			Main.getBean(IPDSizeDefinition.class).loadInfo(sizeDefinition);
			sizeDefinitions.put(sizeDefinition.getID(), sizeDefinition);
			return sizeDefinition;
		}
		if (loaded != sizeDefinition) {
			sizeDefinition.setCode(loaded.getCode());
		}
		return loaded;
	}

	/** Fills the product group from the run's list, loading it the first time. */
	public ProductGroup getProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException {
		if (productGroup == null) {
			return null;
		}
		ProductGroup loaded = productGroups.get(productGroup.getID());
		// Same rule as size definitions: the first object loaded is kept, later ones only get its
		// code.
		if (loaded == null) {
			Main.getBean(IPDProductGroup.class).loadInfo(productGroup);
			productGroups.put(productGroup.getID(), productGroup);
			return productGroup;
		}
		if (loaded != productGroup) {
			productGroup.setCode(loaded.getCode());
		}
		return loaded;
	}

	/**
	 * The customer's special charges per invoice line type (type number), from the line types each
	 * special charge is linked to (INVOICELINETYPECHARGE).
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Integer, ArrayList<SpecialCharge>> getInvLineTypeCustSpecCharges(Customer customer) throws ServerArchipelException {
		// Cached per customer ID for the whole run, so later changes to a customer's special
		// charges are not seen within the run.
		HashMap<Integer, ArrayList<SpecialCharge>> perType = specialChargesPerCustomer.get(customer.getID());
		if (perType != null) {
			return perType;
		}
		perType = new HashMap<>();
		if (customer.getAllSpecialCharges() != null) {
			IPDInvoiceLineType pdInvoiceLineType = Main.getBean(IPDInvoiceLineType.class);
			for (CustomerSpecialCharge csc : customer.getAllSpecialCharges()) {
				SpecialCharge specialCharge = csc.getSpecialCharge();
				if (specialCharge == null) {
					continue;
				}
				List<InvoiceLineType> types = invoiceLineTypesPerSpecialCharge.get(specialCharge.getID());
				// The line types of a special charge are queried once per run.
				if (types == null) {
					types = pdInvoiceLineType.loadRelatedChildren(SQL_INVOICELINETYPES_OF_SPECIALCHARGE, specialCharge.getID(),
							InvoiceLineType.class.getName());
					invoiceLineTypesPerSpecialCharge.put(specialCharge.getID(), types);
				}
				for (InvoiceLineType type : types) {
					InvoiceLineType known = findInvoiceLineType(type.getID());
					// Line types the run knows are keyed by their type number, others by their ID
					// cast to int. A type with ID 12 and type number 5 gives key 5; an unknown ID
					// 12 gives key 12.
					int typeNumber = known != null ? known.getType() : (int) type.getID();
					// A special charge linked to several line types goes into each list. A link to
					// the same type twice adds it twice.
					perType.computeIfAbsent(typeNumber, k -> new ArrayList<>()).add(specialCharge);
				}
			}
		}
		specialChargesPerCustomer.put(customer.getID(), perType);
		return perType;
	}

	private InvoiceLineType findInvoiceLineType(long id) {
		// Before loadGeneralData nothing is found, so the ID itself becomes the key.
		if (invoiceLineTypes == null) {
			return null;
		}
		for (InvoiceLineType ilt : invoiceLineTypes.values()) {
			if (ilt.getID() == id) {
				return ilt;
			}
		}
		return null;
	}
}
