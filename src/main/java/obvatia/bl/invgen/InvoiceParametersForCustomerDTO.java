/*
 * Holds the settings and looked-up entities used to generate invoices for one customer, as a
 * mutable bag of values. Callers fill it through setters, and invoice generation code reads the
 * values back through getters or, for the six package-access flags, directly. No method validates,
 * copies or derives anything: each getter returns exactly the value or reference last stored, so
 * lists, sets and maps passed in stay shared with whoever passed them. The only logic is in the
 * constructor, which turns five flags on before any setter runs, so a caller that needs them off
 * must clear them explicitly.
 */
package obvatia.bl.invgen;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class InvoiceParametersForCustomerDTO {
	private Customer customer;
	private Stop stop;
	private RouteControl routeControl;
	private RouteStop routeStop;
	private Route route;
	private boolean sampleInvoice;
	/**
	 * Both dates are java.sql.Date, the same type as the helperDates elements through the import;
	 * nothing here checks that startDate precedes endDate, and both stay null until set.
	 */
	private java.sql.Date startDate;
	private java.sql.Date endDate;
	private Address address;
	/**
	 * A plain int with no range check; it reads as 0 until setInvoiceType is called.
	 */
	private int invoiceType;
	private Cluster cluster;
	private String extraName1;
	private String extraName2;
	private BusinessUnit invoiceBU;
	/**
	 * The list fields are stored by reference, so adding to the list returned by getWorkOrders
	 * changes what every other holder of this object sees.
	 */
	private ArrayList<WorkOrder> workOrders;
	private boolean param1Boolean;
	private CostCenter defaultCostCenter;
	private ArrayList<PackingNote> deliveryNotes;
	/**
	 * Kept apart from deliveryNotes; nothing here keeps these IDs in step with the PackingNote
	 * list, so a caller that changes one must update the other itself.
	 */
	private ArrayList<Long> deliveryNotesIDs;
	private boolean forSalesOrder;
	/**
	 * Independent of deliveryNotes: setting one neither fills nor filters the other.
	 */
	private ArrayList<PackingNote> deliveryNotesExcludingTrade;
	private Language plantLanguage;
	private PaymentTerms paymentTerms;
	private ArrayList<Date> helperDates;
	private int noOfDeliveries;
	private boolean direct;
	/**
	 * A raw HashSet, so element types are not checked at compile time; readers must cast, and a
	 * wrong element type only fails at that cast.
	 */
	private HashSet deliveryDates;
	/**
	 * Of the four create flags, the constructor sets the first three to true, while
	 * createTransactions keeps the default false.
	 */
	private boolean createSpecialChargeLines;
	private boolean createMinInvAmountLines;
	private boolean createTaxInvoiceLines;
	private boolean createTransactions;
	/**
	 * These six fields have package access with no private modifier, so classes in
	 * obvatia.bl.invgen can read or write them directly without going through the accessors.
	 */
	boolean settingStoreTestInvoiceJob;
	boolean generateRevenueInvoices;
	boolean alwaysAttachTaxes;
	boolean isEndOfYearInvoicing;
	boolean fromDeliveryNote;
	boolean customerChanged;
	/**
	 * The constructor does not touch checkFreeOfCharge or excludeSPforSplitByReference, so both
	 * start false.
	 */
	private boolean checkFreeOfCharge;
	private boolean excludeSPforSplitByReference;
	private ArrayList<CostCenter> costCenters;
	private InvoiceLineRentInvoiceEntities invoiceLineRentInvoiceEntities;
	/**
	 * A primitive long, so an unset plant reads as 0 rather than null, and a reader cannot tell
	 * "not set" from an ID of 0.
	 */
	private long plantID;
	private boolean differentInvoiceForSalesFromRSC;
	/**
	 * A raw ArrayList like deliveryDates; the element type is unchecked and the list is null until
	 * set.
	 */
	private ArrayList weighingTickets;
	private boolean customerWithSalesNotesNotVisited;
	/**
	 * Maps an Integer key to lists of rebill line entities; it is null until set, so readers must
	 * handle a missing map as well as missing keys.
	 */
	private Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> reBillEntities;


	/**
	 * Sets five flags to true through their setters; every other field keeps its Java default of
	 * false, 0 or null. For example, a fresh instance answers true from isCreateTaxInvoiceLines(),
	 * false from isCreateTransactions() and null from getCustomer().
	 */
	public InvoiceParametersForCustomerDTO() {
		super();
		this.setCreateMinInvAmountLines(true);
		this.setCreateSpecialChargeLines(true);
		this.setCreateTaxInvoiceLines(true);
		this.setAlwaysAttachTaxes(true);
		this.setSettingStoreTestInvoiceJob(true);
	}

	/**
	 * Reads differentInvoiceForSalesFromRSC; the accessor says "From" where the field says "For",
	 * so a search for every use must try both spellings.
	 */
	public boolean isDifferentInvoiceFromSalesFromRSC() {
		return differentInvoiceForSalesFromRSC;
	}

	/**
	 * Stores the argument unchanged into differentInvoiceForSalesFromRSC, whatever the parameter
	 * is called.
	 */
	public void setDifferentInvoiceFromSalesFromRSC(boolean secondInvoiceFromSalesFromRSC) {
		this.differentInvoiceForSalesFromRSC = secondInvoiceFromSalesFromRSC;
	}

	public boolean isExcludeSPforSplitByReference() {
		return excludeSPforSplitByReference;
	}

	public void setExcludeSPforSplitByReference(boolean excludeSPforSplitByReference) {
		this.excludeSPforSplitByReference = excludeSPforSplitByReference;
	}
	public ArrayList getWeighingTickets() {
		return this.weighingTickets;
	}

	public void setWeighingTickets(ArrayList weighingTickets) {
		this.weighingTickets = weighingTickets;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public boolean isCreateTransactions() {
		return createTransactions;
	}

	public void setCreateTransactions(boolean createTransactions) {
		this.createTransactions = createTransactions;
	}

	public boolean isSettingStoreTestInvoiceJob() {
		return settingStoreTestInvoiceJob;
	}

	/**
	 * Because the field has package access, code in obvatia.bl.invgen can write it without calling
	 * this setter; a breakpoint here will not catch every change.
	 */
	public void setSettingStoreTestInvoiceJob(boolean settingStoreTestInvoiceJob) {
		this.settingStoreTestInvoiceJob = settingStoreTestInvoiceJob;
	}

	public boolean isAlwaysAttachTaxes() {
		return alwaysAttachTaxes;
	}

	public void setAlwaysAttachTaxes(boolean alwaysAttachTaxes) {
		this.alwaysAttachTaxes = alwaysAttachTaxes;
	}

	/**
	 * The getter and the field share the name isEndOfYearInvoicing, while the setter drops the
	 * "is", so bean tools see the property as endOfYearInvoicing.
	 */
	public boolean isEndOfYearInvoicing() {
		return isEndOfYearInvoicing;
	}

	public void setEndOfYearInvoicing(boolean isEndOfYearInvoicing) {
		this.isEndOfYearInvoicing = isEndOfYearInvoicing;
	}

	public ArrayList<CostCenter> getCostCenters() {
		return costCenters;
	}

	public void setCostCenters(ArrayList<CostCenter> costCenters) {
		this.costCenters = costCenters;
	}

	public boolean isCreateSpecialChargeLines() {
		return createSpecialChargeLines;
	}

	public void setCreateSpecialChargeLines(boolean createSpecialChargeLines) {
		this.createSpecialChargeLines = createSpecialChargeLines;
	}

	public boolean isCreateMinInvAmountLines() {
		return createMinInvAmountLines;
	}

	public void setCreateMinInvAmountLines(boolean createMinInvAmountLines) {
		this.createMinInvAmountLines = createMinInvAmountLines;
	}

	public boolean isCreateTaxInvoiceLines() {
		return createTaxInvoiceLines;
	}

	public void setCreateTaxInvoiceLines(boolean createTaxInvoiceLines) {
		this.createTaxInvoiceLines = createTaxInvoiceLines;
	}

	/**
	 * Returns the stored raw set itself, not a copy, so changes made through it are visible to
	 * everyone holding this object.
	 */
	public HashSet getDeliveryDates() {
		return deliveryDates;
	}

	public void setDeliveryDates(HashSet deliveryDates) {
		this.deliveryDates = deliveryDates;
	}

	public ArrayList<Date> getHelperDates() {
		return helperDates;
	}

	public void setHelperDates(ArrayList<Date> helperDates) {
		this.helperDates = helperDates;
	}

	/**
	 * Defaults to 0; nothing ties it to the size of deliveryNotes or deliveryDates, so the caller
	 * keeps them consistent.
	 */
	public int getNoOfDeliveries() {
		return noOfDeliveries;
	}

	public void setNoOfDeliveries(int noOfDeliveries) {
		this.noOfDeliveries = noOfDeliveries;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public Language getPlantLanguage() {
		return plantLanguage;
	}

	public void setPlantLanguage(Language plantLanguage) {
		this.plantLanguage = plantLanguage;
	}

	public ArrayList<PackingNote> getDeliveryNotesExcludingTrade() {
		return deliveryNotesExcludingTrade;
	}

	public void setDeliveryNotesExcludingTrade(ArrayList<PackingNote> deliveryNotesExcludingTrade) {
		this.deliveryNotesExcludingTrade = deliveryNotesExcludingTrade;
	}

	public boolean isForSalesOrder() {
		return forSalesOrder;
	}

	public void setForSalesOrder(boolean forSalesOrder) {
		this.forSalesOrder = forSalesOrder;
	}

	public ArrayList<Long> getDeliveryNotesIDs() {
		return deliveryNotesIDs;
	}

	public void setDeliveryNotesIDs(ArrayList<Long> deliveryNotesIDs) {
		this.deliveryNotesIDs = deliveryNotesIDs;
	}

	public CostCenter getDefaultCostCenter() {
		return defaultCostCenter;
	}

	public void setDefaultCostCenter(CostCenter defaultCostCenter) {
		this.defaultCostCenter = defaultCostCenter;
	}

	/**
	 * A plain flag that defaults to false; the constructor does not set it.
	 */
	public boolean isParam1Boolean() {
		return param1Boolean;
	}

	public void setParam1Boolean(boolean param1Boolean) {
		this.param1Boolean = param1Boolean;
	}

	/**
	 * The matching setter, setInvoiceBU, is declared further down, after the extraName accessors.
	 */
	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	/**
	 * @return the customer
	 */
	public Customer getCustomer() {
		return customer;
	}

	/**
	 * @param customer
	 *            the customer to set
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * @return the stop
	 */
	public Stop getStop() {
		return stop;
	}

	/**
	 * @param stop
	 *            the stop to set
	 */
	public void setStop(Stop stop) {
		this.stop = stop;
	}

	/**
	 * @return the routeControl
	 */
	public RouteControl getRouteControl() {
		return routeControl;
	}

	/**
	 * @param routeControl
	 *            the routeControl to set
	 */
	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	/**
	 * @return the routeStop
	 */
	public RouteStop getRouteStop() {
		return routeStop;
	}

	/**
	 * @param routeStop
	 *            the routeStop to set
	 */
	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	/**
	 * @return the sampleInvoice
	 */
	public boolean isSampleInvoice() {
		return sampleInvoice;
	}

	/**
	 * @param sampleInvoice
	 *            the sampleInvoice to set
	 */
	public void setSampleInvoice(boolean sampleInvoice) {
		this.sampleInvoice = sampleInvoice;
	}

	/**
	 * @return the startDate
	 */
	public java.sql.Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(java.sql.Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public java.sql.Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate
	 *            the endDate to set
	 */
	public void setEndDate(java.sql.Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(Address address) {
		this.address = address;
	}

	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	public void setGenerateRevenueInvoices(boolean generateRevenueInvoices) {
		this.generateRevenueInvoices = generateRevenueInvoices;
	}

	/**
	 * @return the invoiceType
	 */
	public int getInvoiceType() {
		return invoiceType;
	}

	/**
	 * @param invoiceType
	 *            the invoiceType to set
	 */
	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	/**
	 * @return the cluster
	 */

	public Cluster getCluster() {
		return cluster;
	}

	/**
	 * @param cluster
	 *            the cluster to set
	 */
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	/**
	 * @return the extraName1
	 */
	public String getExtraName1() {
		return extraName1;
	}

	/**
	 * @param extraName1
	 *            the extraName1 to set
	 */
	public void setExtraName1(String extraName1) {
		this.extraName1 = extraName1;
	}

	/**
	 * @return the extraName2
	 */
	public String getExtraName2() {
		return extraName2;
	}

	/**
	 * @param extraName2
	 *            the extraName2 to set
	 */
	public void setExtraName2(String extraName2) {
		this.extraName2 = extraName2;
	}

	/**
	 * Pairs with getInvoiceBU above; it stores the reference with no null check.
	 */
	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public ArrayList<WorkOrder> getWorkOrders() {
		return workOrders;
	}

	public void setWorkOrders(ArrayList<WorkOrder> workOrders) {
		this.workOrders = workOrders;
	}

	public ArrayList<PackingNote> getDeliveryNotes() {
		return deliveryNotes;
	}

	public void setDeliveryNotes(ArrayList<PackingNote> deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public boolean isFromDeliveryNote() {
		return fromDeliveryNote;
	}

	public void setFromDeliveryNote(boolean fromDeliveryNote) {
		this.fromDeliveryNote = fromDeliveryNote;
	}

	public InvoiceLineRentInvoiceEntities getInvoiceLineRentInvoiceEntities() {
		return invoiceLineRentInvoiceEntities;
	}

	public void setInvoiceLineRentInvoiceEntities(InvoiceLineRentInvoiceEntities invoiceLineRentInvoiceEntities) {
		this.invoiceLineRentInvoiceEntities = invoiceLineRentInvoiceEntities;
	}

	/**
	 * Also readable directly as a package-access field, so this getter is not the only read path.
	 */
	public boolean isCustomerChanged() {
		return customerChanged;
	}

	public void setCustomerChanged(boolean customerChanged) {
		this.customerChanged = customerChanged;
	}

	public boolean isCheckFreeOfCharge() {
		return checkFreeOfCharge;
	}

	public void setCheckFreeOfCharge(boolean checkFreeOfCharge) {
		this.checkFreeOfCharge = checkFreeOfCharge;
	}

	/**
	 * Returns 0 when no plant was set.
	 */
	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public boolean isCustomerWithSalesNotesNotVisited() {
		return customerWithSalesNotesNotVisited;
	}

	/**
	 * Stores the argument exactly as given, without negating it despite the parameter's wording,
	 * so passing true makes isCustomerWithSalesNotesNotVisited() return true.
	 */
	public void setCustomerWithSalesNotesNotVisited(boolean customerVisitedWithSalesNotes) {
		this.customerWithSalesNotesNotVisited = customerVisitedWithSalesNotes;
	}

	/**
	 * Returns the live map, not a copy; it may be null if setReBillEntities was never called.
	 */
	public Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> getReBillEntities() {
		return reBillEntities;
	}

	public void setReBillEntities(Map<Integer, List<InvoiceLine.RebillInvoiceLineEntities>> reBillEntities) {
		this.reBillEntities = reBillEntities;
	}
}
