/*
 * Builds invoice lines for one invoice line type and subtype, fixed per instance, and holds the
 * helpers that line generators share. These helpers create product, wearer and various lines,
 * compute rounded amounts, look up and scale rent prices, derive extra priced plpc copies for
 * sizes seen in deliveries or circulation, and fill cost center, client and activity detail. After
 * construction, initializeVariable fetches collaborating beans and reads the current customer
 * invoice generator from the session cache. That generator's invoice entities (line types by key,
 * the running line number) and settings are read by most helpers. createProductInvoiceLine and one
 * createVariousInvoiceLine overload pass through fillInvoiceLine, which decides whether the header
 * receives the line. doMainGenerateDirectLines runs the direct-line hook and then appends rebill
 * adjustment lines for this line type.
 */
package obvatia.bl.invgen.line;

import static obvatia.bl.Main.getBean;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.InvoiceLineClient;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.GeneralRentDiscount;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashDiscount;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.DTOSQMaxItemInCirculation;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.CustomerInvoice_UtillityBean;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDWCPCSpecialCharge;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPricePerChangesPerWeekAndMaxInventoryPDHelper;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDSQMatInCirculation;
import obvatia.dal.garment.IPDSQSetInCirculation;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDRagReason;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SessionCache;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

/**
 * Holds the data-access helpers, beans and per-invoice context that line generators share. The
 * numeric line type and subtype are fixed per instance by the constructor, and no line is produced
 * until a caller invokes doMainGenerateDirectLines or one of the protected builders.
 */
public abstract class AbstractInvoiceLineGenerator implements MethodObject {

	// standard delivery line
	protected IPDStandardDeliveryLine pdStandardDeliveryLine;

	// soil ticket line
	protected IPDSoilTicketLine pdSoilTicketLine;

	// tax group
	protected IPDTaxGroup pdTaxGroup;

	// product finishing method
	protected IPDProductFinishingMethod pdProductFinishingMethod;

	// invoice Line
	protected IPDInvoiceLine pdInvoiceLine;

	// temporary delivery stop
	protected IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

	// onsite inventory adjustment
	protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	// customer delivery scheme
	protected IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	// wearer inventory
	protected IPDWearerInventory pdWearerInventory;

	// residual value scheme
	protected IPDResidualValueScheme pdResidualValueScheme;

	// delivery scan
	protected IPDDeliveryScan pdDeliveryScan;

	// wearer employment link
	protected IPDWearerEmploymentLink pdWearerEmploymentLink;

	// customer activities
	protected IPDCustomerActivities pdCustomerActivities;

	// product list per customer
	protected IPDProductListPerCustomer pdProductListPerCustomer;

	// product group per customer
	protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;

	// product group
	protected IPDProductGroup pdProductGroup;

	// packing note line
	protected IPDPackingNoteLine pdPackingNoteLine;

	// distribution point
	protected IPDDistributionPoint pdDistributionPoint;

	// special charge
	protected IPDSpecialCharge pdSpecialCharge;
	// WCPC special charge
	protected IPDWCPCSpecialCharge pdWCPCSpecialCharge;

	// packing note
	protected IPDPackingNote pdPackingNote;

	// cost center
	protected IPDCostCenter pdCostCenter;

	// standard inventory
	protected IPDStandardInventory pdStandardInventory;

	// invoice correction type
	protected IPDInvoiceCorrectionType pdInvoiceCorrectionType;

	// prices
	protected IPricesPDHelper pdPrices;

	// invoice frequency
	protected IPDInvoiceFrequency pdInvoiceFrequency;

	// garment service
	protected GarmentService garmentService;

	// SQ process helper
	protected SQProcessHelper sqProcessHelper;

	// SQMat in circulation
	protected IPDSQMatInCirculation pdSQMatInCirculation;

	// SQSet in circulation
	protected IPDSQSetInCirculation pdSQSetInCirculation;

	// rental quantity adjustment
	protected IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	// customer
	protected IPDCustomer pdCustomer;

	// invoice header
	protected IPDInvoiceHeader pdInvoiceHeader;

	// customer insurance price
	protected IPDCustomerInsurancePrice pdCustomerInsurancePrice;

	// invoice line type
	protected IPDInvoiceLineType pdInvoiceLineType;

	// client
	protected IPDClient pdClient;

	// department room
	protected IPDDepartmentRoom pdDepartmentRoom;

	// price per changes per week and max inventory
	protected IPricePerChangesPerWeekAndMaxInventoryPDHelper pricePerChangesPerWeekAndMaxInventoryPDHelper;

	// rag reason
	protected IPDRagReason pdRagReason;

	// utility bean
	protected InvoiceLineUtilityBean invoiceLineUtilityBean;
	
	// rent utility bean
	protected InvoiceLineRentUtilityBean ivlRentUtilityBean;

	/**
	 * Key of this generator's line type in invoiceEntities.getInvoiceLineTypes() and in the rebill
	 * map. Together with invoiceLineSubType, it also forms the tax group key built by
	 * attachTaxGroupToInvoiceLine.
	 */
	protected final int invoiceLineType;
	protected final int invoiceLineSubType;
	
	// customer invoice generator
	protected AbstractCustomerInvoiceGenerator<?> custInvGen;
	
	// settings
	protected InvoiceSettingAndModulesReader settingsAndModules;
	
	// cost center report
	protected CostCenterReportProcess ccrp;
	
	// cost center invoice line
	protected CostCenterInvoiceLineProcess ccil;
	
	// invoice line activity
	protected InvoiceLineActivityProcess ilap;
	
	protected CustomerInvoice_UtillityBean utilityBean;
	
	/**
	 * Shared invoice state taken from the customer invoice generator: line types by integer key
	 * and the running line number counter. It stays null until initializeVariable finds a cached
	 * generator or setInvoiceEntities is called.
	 */
	protected InvoiceEntities invoiceEntities;
	
	/**
	 * Separator constants. NEWLINE is the two-character CR LF sequence rather than the platform
	 * line separator.
	 */
	protected static final String SPACE = " ";
	protected static final String TAB = "\t";
	protected static final String COMMA = ",";
	protected static final String NEWLINE = "\r\n";
		
	/**
	 * Both are assigned in initializeVariable: session is the current server session, and res is
	 * the InvoiceGenerator_Res bundle in that session's current language.
	 */
	protected Session session;
	protected ABSResourceBundle res;
	
	// rent utility bean
	protected InvoiceLineRentUtilityBean invoiceLineRentUtilityBean;
	
	/**
	 * Stores only the line type and subtype keys. All other state is filled after construction by
	 * initializeVariable or the setters, so the protected helpers depend on that having happened
	 * first.
	 */
	protected AbstractInvoiceLineGenerator(int invoiceLineType, int invoiceLineSubType) {
		this.invoiceLineType = invoiceLineType;
		this.invoiceLineSubType = invoiceLineSubType;
	}

	/**
	 * Runs once after the container builds the bean. Order matters: custInvGen must be read from
	 * the session cache before invoiceEntities and settingsAndModules can be copied from it, and
	 * session must be set before res, which reads the session's language.
	 */
	@PostConstruct
	public void initializeVariable() {

		ccrp = Main.getBean(CostCenterReportProcess.class);
		ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
		ilap = Main.getBean(InvoiceLineActivityProcess.class);
		utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
		// Looks up the generator stored in the session cache under the key
		// CustomerInvoiceGenerator, with null as the fallback value.
		custInvGen = (AbstractCustomerInvoiceGenerator<?>) SessionCache.getSessionVariable(AbstractCustomerInvoiceGenerator.class, "CustomerInvoiceGenerator", null);
		// When no generator is cached, invoiceEntities and settingsAndModules stay null. They must
		// then be supplied through setInvoiceEntities and setSettingsAndModules before any builder
		// that reads them runs.
		if (custInvGen != null) {
			invoiceEntities = custInvGen.getInvoiceEntities();
			settingsAndModules = custInvGen.getSettingOrModule();
		}
		session = ServerSessionMgr.getCurrentSession();
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
		// invoiceLineRentUtilityBean is a plain new instance, while ivlRentUtilityBean a few lines
		// below comes from the bean container. They are separate objects, and the helpers here
		// read only invoiceLineRentUtilityBean.
		invoiceLineRentUtilityBean = new InvoiceLineRentUtilityBean();
		pdPrices = getBean(IPricesPDHelper.class);
		invoiceLineUtilityBean = getBean(InvoiceLineUtilityBean.class);
		ivlRentUtilityBean = getBean(InvoiceLineRentUtilityBean.class);
		// Keeps an SQProcessHelper that is already set and looks one up only while the field is
		// still null.
		if (sqProcessHelper == null) {
			sqProcessHelper = getBean(SQProcessHelper.class);
		}
		pricePerChangesPerWeekAndMaxInventoryPDHelper = Main.getBean(IPricePerChangesPerWeekAndMaxInventoryPDHelper.class);
	}

	/**
	 * Hook for direct invoice lines of this line type. The base version adds nothing, so a
	 * generator that needs direct lines overrides it.
	 */
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// no direct lines by default
	}
	
	/**
	 * Entry point for direct lines: the overridable hook runs first, then rebill adjustment lines
	 * for this line type are appended after whatever the hook added.
	 */
	public void doMainGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateDirectLines(invoiceHeader);
		doGenerateReBillAdjustmentLines(invoiceHeader);
	}

	/**
	 * Runs only when the UNF custom module is active and the parameter object carries a rebill
	 * map. The entry for this generator's line type is read, processed and then removed, so a
	 * second call for the same type finds nothing to rebill.
	 */
	private void doGenerateReBillAdjustmentLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (custInvGen.getSettingOrModule().isModuleUNFCustom() && custInvGen.getParam().getReBillEntities() != null) {
			List<InvoiceLine.RebillInvoiceLineEntities> rebillInvoiceLineEntities = (List<InvoiceLine.RebillInvoiceLineEntities>) custInvGen.getParam().getReBillEntities().get(invoiceLineType);
			if (ABSCollectionsUtils.isNotEmpty(rebillInvoiceLineEntities)) {
				generateReBillAdjustmentLines(invoiceHeader, rebillInvoiceLineEntities);
				custInvGen.getParam().getReBillEntities().remove(invoiceLineType);
			}
		}
	}

	/**
	 * Loads the adjustment lines to rebill for the customer on the invoice parameters and this
	 * line type. Each one is reset for the new header, given the next number from the shared
	 * counter in invoiceEntities, and appended to the header's line list.
	 */
	protected void generateReBillAdjustmentLines(InvoiceHeader invoiceHeader, List<InvoiceLine.RebillInvoiceLineEntities> rebillInvoiceLineEntities) throws ServerArchipelException {
		List<InvoiceLine> rebillAdjustmentLines = pdInvoiceLine.getReBillAdjustmentLines(custInvGen.getParam().getCustomer().getID(), invoiceLineType, rebillInvoiceLineEntities);
		for (InvoiceLine rebillAdjustmentLine : rebillAdjustmentLines) {
			layoutRebillLineForNewInvoice(rebillAdjustmentLine, invoiceHeader);
			// The number is set after layoutRebillLineForNewInvoice because that method resets it
			// to 0; reversing the two calls would lose the number.
			rebillAdjustmentLine.setLineNumber(invoiceEntities.getAndIncrementLastLineNumber());
			invoiceHeader.getInvoiceLines().add(rebillAdjustmentLine);
		}
	}

	/**
	 * Turns a stored adjustment line into a fresh line for the new header. The ID becomes -1,
	 * header and type are replaced, only the adjustment part of each value is carried over, and
	 * the adjustment fields are cleared.
	 */
	private void layoutRebillLineForNewInvoice(InvoiceLine rebillAdjustmentLine, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		rebillAdjustmentLine.setID(Long.valueOf(-1));
		rebillAdjustmentLine.setInvoiceHeader(invoiceHeader);
		rebillAdjustmentLine.setLineNumber(0);
		// get the invoice line type if the invoice line has already a type
		long invoiceLineTypeID = rebillAdjustmentLine.getInvoiceLineType() != null ? rebillAdjustmentLine.getInvoiceLineType().getID() : invoiceLineType;
		// The type comes from the shared map by integer key. A line that already had a type keeps
		// that type's ID; otherwise this generator's type is used.
		rebillAdjustmentLine.setInvoiceLineType((InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get((int) invoiceLineTypeID));
		// Example: amount 100 with an adjustment amount of 30 becomes 70, and the adjustment
		// amount is then zeroed.
		rebillAdjustmentLine.setAmount(rebillAdjustmentLine.getAmount() - rebillAdjustmentLine.getAdjustmentAmount());
		rebillAdjustmentLine.setAdjustmentAmount(0);
		// Billed quantity becomes the negated adjustment billed quantity: an adjustment billed
		// quantity of 5 yields a billed quantity of -5.
		rebillAdjustmentLine.setBilledQty(-rebillAdjustmentLine.getAdjustmentBilledQty());
		rebillAdjustmentLine.setAdjustmentBilledQty(0);
		rebillAdjustmentLine.setAdjustmentPrice(0);
		rebillAdjustmentLine.setAdjustmentReason(null);
		// Lines of type ID 15 keep their turnover group; any other typed line has it cleared.
		if (rebillAdjustmentLine.getInvoiceLineType() != null && rebillAdjustmentLine.getInvoiceLineType().getID() != 15L) {
			rebillAdjustmentLine.setTurnoverGroup(null);
		}
		rebillAdjustmentLine.setCreditedInvoiceLine(null);
		rebillAdjustmentLine.setContractPOLine(null);
		rebillAdjustmentLine.setLossRechargeCancelUserID(0);
		rebillAdjustmentLine.setLossRechargeCancelTimestamp(null);
		rebillAdjustmentLine.setSubjectToMinimum(false);
		// Product lines take the adjustment delivered quantity as their delivered quantity,
		// without the sign change applied to billed quantity.
		if (rebillAdjustmentLine instanceof InvoiceLineProduct) {
			((InvoiceLineProduct) rebillAdjustmentLine).setDeliveredQty(((InvoiceLineProduct) rebillAdjustmentLine).getAdjustmentDeliveredQty());
		}
		if (rebillAdjustmentLine.getInvoiceLineExtraInfo() != null) { // initialize taxes for the new invoice
			rebillAdjustmentLine.getInvoiceLineExtraInfo().setTotalTaxPercentage(0);
			rebillAdjustmentLine.getInvoiceLineExtraInfo().setTotalTax(0);
		}
	}

	protected InvoiceLineProduct createProductInvoiceLineUS(InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount,
			double d, double deliveredAmount, int inventoryQty, boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> map,
			double replacePrice, boolean addSpecialChargesToLine, long processBUID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) throws ServerArchipelException {
		// Convenience overload that resolves this generator's line type from invoiceEntities and
		// delegates, so invoiceEntities must be set.
		return createProductInvoiceLineUS((InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(this.invoiceLineType),
				invoiceHeader, product, sizeDefinition,
				finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, d,
				deliveredAmount, inventoryQty, extend,
				taxGroup, specialCharges, map, replacePrice,
				addSpecialChargesToLine, processBUID, plpc, hasInvoicedSwingSuit);
	}
	
	/**
	 * Builds a product line without adding it to the header. The line number is left at 0, so
	 * placement and numbering belong to the caller.
	 */
	protected InvoiceLineProduct createProductInvoiceLineUS(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount,
			double d, double deliveredAmount, int inventoryQty, boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> map,
			double replacePrice, boolean addSpecialChargesToLine, long processBUID, ProductListPerCustomer plpc, boolean hasInvoicedSwingSuit) {
		// A price equal to the -999.0 marker is stored as 0, so the line carries price 0 and
		// calculateRoundAmount then yields amount 0 for it.
		if (price == -999.0) {
			price = 0d;
		}
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setWeighingCategory(null);
		// Code and description fall back from the custom values to the product's, and to "-" when
		// there is no product. An empty custom string is kept as is here, while
		// createProductInvoiceLine also falls back on empty strings.
		invoiceLine.setCode(customCode != null ? customCode : (product != null ? product.getCode() : "-"));
		invoiceLine.setDescription(customDescription != null ? customDescription
				: (product != null ? product.getStrDescription() : "-"));
		// Parameter d is stored as the delivered quantity and deliveredAmount as the billed
		// quantity. The billed value is the one that feeds the amount below.
		invoiceLine.setDeliveredQty(d);
		invoiceLine.setBilledQty(deliveredAmount);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0d);
		invoiceLine.setAdjustmentPrice(0d);
		invoiceLine.setAdjustmentAmount(0d);
		invoiceLine.setAdjustmentReason(null);
		// Whether the line counts toward the minimum comes from the line type's include-in-minimum
		// flag.
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setSoilQuantity(0L);
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setProductGroup(product != null ? product.getProductGroup() : null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		// calculatePriceFactor ignores factors of 1 or less, so the stored factor is at least 1
		// and the division in calculateRoundAmount never divides by zero.
		int priceFactor = calculatePriceFactor(finMethod);
		invoiceLine.setPriceFactor(priceFactor);
		// Reads the values just stored on the line, so the marker replacement above has already
		// been applied to the price.
		double amount = calculateRoundAmount(invoiceHeader, finMethod, invoiceLine.getPrice(), invoiceLine.getDiscountPercentage(), invoiceLine.getBilledQty());
		invoiceLine.setAmount(amount);
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		// A product list per customer is linked only when it has a positive ID.
		if (plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		// The swing suit billed quantity is a 0 or 1 flag taken from hasInvoicedSwingSuit.
		invoiceLine.setSwingSuitBilledQty(hasInvoicedSwingSuit ? 1L : 0L);
		// Special charges are attached only when requested. The utility bean is fetched here if
		// the field is still null, and the settlement flag from the generator's settings is passed
		// along.
		if (addSpecialChargesToLine) {
			if (invoiceLineUtilityBean == null) {
				invoiceLineUtilityBean = getBean(InvoiceLineUtilityBean.class);
			}
			invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, map,
					custInvGen.getSettingOrModule().isSettlementActive());
		}
		// Debug output at level 6 is written only when a generator is present.
		if (custInvGen != null) {
			custInvGen.writeDebugMessage(6, "Invoice Line Product created : " + invoiceLine.getCode() + " , qty = "
					+ invoiceLine.getBilledQty() + " , price = " + invoiceLine.getPrice() + " , amount = " + invoiceLine.getAmount());
		}
		return invoiceLine;
	}
	
	/**
	 * Computes the line amount and rounds it to the invoice currency's amount decimals; a -999.0
	 * price yields 0 before rounding.
	 */
	protected double calculateRoundAmount(InvoiceHeader invoiceHeader, FinishingMethod finMethod,
			double price, double discount, double billedQty) {
		double notRoundAmount = 0.0;
		if (price != -999.0) {
			// Example: billed quantity 10, price factor 2, price 3.00 and discount 10 give (10 /
			// 2) * 3.00 * 90 / 100 = 13.5, rounded to 13.50 with two decimals.
			notRoundAmount = (billedQty / calculatePriceFactor(finMethod)) * price *  (100 - discount) / 100;
		}
		return ABSNumberUtils.round(notRoundAmount,
				invoiceHeader.getCurrency().getInvoiceAmountDecimals());
	}
	
	/**
	 * Returns the finishing method's price factor when it is above 1, and 1 otherwise, including
	 * for a null method, so callers can divide by it.
	 */
	private int calculatePriceFactor(FinishingMethod finMethod) {
		int priceFactor = 1;
		if (finMethod != null && finMethod.getPriceFactor() > 1) {
			priceFactor = finMethod.getPriceFactor();
		}
		return priceFactor;
	}

	/**
	 * Value key for a year and week pair, usable in hash-based collections through the equals and
	 * hashCode below.
	 */
	protected static class YearWeek {
		int year;
		int week;

		YearWeek(Date date) {
			// The date is split with ABSDateUtils.getYearWeekNumber, index 0 being the year and
			// index 1 the week. The helper is called twice, once for each part.
			this(ABSDateUtils.getYearWeekNumber(date)[0], ABSDateUtils.getYearWeekNumber(date)[1]);
		}

		YearWeek(int year, int week) {
			this.year = year;
			this.week = week;
		}

		@Override
		public boolean equals(Object obj) {

			if (!(obj instanceof YearWeek)) {
				return false;
			}

			YearWeek yw = (YearWeek) obj;
			return (this.year == yw.year && this.week == yw.week);
		}

		@Override
		public int hashCode() {
			// Example: year 10 and week 5 hash to 1005. Pairs with weeks 0 to 99 get distinct
			// codes, and equal pairs hash alike, as equals requires.
			return this.year * 100 + this.week;
		}
	}
	
	protected void loggingPLPCDetails(ProductListPerCustomer plpc) {
		// Writes one debug line at level 3 with the product, size and finishing-method codes, the
		// billing method and the wash-charge description. The plpc and those three parts must be
		// non-null.
		custInvGen.writeDebugMessage(3, "Process "
				+ plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", "
				+ plpc.getFinishingMethod().getCode() + ", Billing method " + plpc.getBillingMethod()
				+ ", charge wash charges for " + plpc.getDescriptionChargeWashesOnlyForCOG());
	}
	
	protected boolean isInvoiceLineTypeDefined(int type) throws ServerArchipelException {
		// True when the shared line-type map holds an entry for the given key. It reads through
		// custInvGen, so the generator must be set.
		return  custInvGen.getInvoiceEntities().getInvoiceLineTypes().get(type) != null;
	}
	
	protected InvoiceLineProduct createProductInvoiceLineDummyPLPC(InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod, double price, double discount, int deliveredQty, int billedQty, int inventoryQty,
			boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> specialChargeE, double replacePrice, long processBusinessUnitID, boolean addSpecialChargesToLine) throws ServerArchipelException {
		// Overload that resolves this generator's line type and delegates to the builder below.
		return createProductInvoiceLineDummyPLPC((InvoiceLineType) invoiceEntities.getInvoiceLineTypes()
				.get(invoiceLineType), invoiceHeader, wearerEmployment,
				customCode, customDescription, billingMethod,  price, discount, deliveredQty,
				billedQty, inventoryQty, extend, taxGroup, specialCharges,
				specialChargeE, replacePrice, processBusinessUnitID, addSpecialChargesToLine);
	}

	/**
	 * Builds a line for a wearer employment rather than a product: product, size, finishing method
	 * and product group are null, and code and description are taken exactly as given. The line is
	 * not added to the header.
	 */
	protected InvoiceLineProduct createProductInvoiceLineDummyPLPC(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, WearerEmployment wearerEmployment,
			String customCode, String customDescription, int billingMethod, double price, double discount, int deliveredQty, int billedQty, int inventoryQty,
			boolean extend, TaxGroup taxGroup, List<?> specialCharges, Map<SpecialCharge, Double> specialChargeE, double replacePrice, long processBusinessUnitID, boolean addSpecialChargesToLine) {
		// As in createProductInvoiceLineUS, the -999.0 marker price is stored as 0.
		if (price == -999.0) {
			price = 0d;
		}
		InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setInvoiceLineSubType(0L);
		invoiceLine.setProduct(null);
		invoiceLine.setSizeDefinition(null);
		invoiceLine.setFinishingMethod(null);
		invoiceLine.setWearerEmployment(wearerEmployment);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setBilledQty(billedQty);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setInvoiceQtyColumn(0L);
		invoiceLine.setAdjustmentBilledQty(0d);
		invoiceLine.setAdjustmentPrice(0d);
		invoiceLine.setAdjustmentAmount(0d);
		invoiceLine.setAdjustmentReason(null);
		
		invoiceLine.setSubjectToMinimum(invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setSoilCountMethod(0);
		invoiceLine.setSoilQuantity(0L);
		invoiceLine.setAbusedQuantity(0L);
		invoiceLine.setProductGroup(null);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setTaxGroup(taxGroup);
		invoiceLine.setExtend(extend);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setReplacementPrice(replacePrice);
		
		double notRoundAmount = 0.0;
		if (invoiceLine.getPrice() != -999.0) {
			// The amount here uses no price factor. Example: billed quantity 3, price 4.00 and
			// discount 25 give 3 * 4.00 * 75 / 100 = 9.00, which is then rounded to the invoice
			// currency's amount decimals.
			notRoundAmount = invoiceLine.getBilledQty() * invoiceLine.getPrice() * (100 - invoiceLine.getDiscountPercentage()) / 100;
		}
		invoiceLine.setAmount(ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLine.setGenerated(true);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBusinessUnitID));
		if (addSpecialChargesToLine) {
			if (invoiceLineUtilityBean == null) {
				invoiceLineUtilityBean = getBean(InvoiceLineUtilityBean.class);
			}
			invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLine, specialCharges, specialChargeE,
					custInvGen.getSettingOrModule().isSettlementActive());
		}
		return invoiceLine;
	}
	
	protected String getInvLineDescription(Language customerLanguage, Language plantLanguage) throws ServerArchipelException {
		// Resolves this generator's line type and returns its description for the given languages.
		return getInvLineDescription((InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(this.invoiceLineType), customerLanguage, plantLanguage);
	}
	
	protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage, Language plantLanguage) {
		// Tries the customer's language first, then the plant's language. It falls back to the
		// line type's factory description when neither has a description object.
		DescriptionObject dObj = invLineType.getDescription(customerLanguage);
		if (dObj == null)
			dObj = invLineType.getDescription(plantLanguage);
		if (dObj != null)
			return dObj.getDescription();
		else
			return invLineType.getFactoryDescription();
	}
	
	/**
	 * Builds a various line and appends it to the header straight away, whatever its amount;
	 * builders that go through fillInvoiceLine append only under that method's rules. Special
	 * charges are then attached to the line.
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceHeader invoiceHeader, String code, String description,
			double amount, double percentage, boolean extend, TaxGroup taxGroup, Date transDate, TurnoverGroup turnoverGroup, double price,
			ArrayList<?> specialCharges, HashMap<SpecialCharge, Double> custSpecChargeAmounts2, long processBUID, double minimumAmount,
			double maximumAmount) throws ServerArchipelException {

		// The line type must be defined in invoiceEntities, since its include-in-minimum flag is
		// read below.
		final InvoiceLineType invLineType = (InvoiceLineType) invoiceEntities.getInvoiceLineTypes().get(invoiceLineType);
		final InvoiceLineVarious invoiceLineVarious = new InvoiceLineVarious();
		invoiceLineVarious.setInvoiceHeader(invoiceHeader);
		invoiceLineVarious.setLineNumber(0);
		invoiceLineVarious.setInvoiceLineType(invLineType);
		invoiceLineVarious.setCode(code);
		invoiceLineVarious.setDescription(description);
		invoiceLineVarious.setPrice(price);
		invoiceLineVarious.setDiscountPercentage(0);
		invoiceLineVarious.setExtend(extend);
		// The given amount is only rounded to the invoice currency's amount decimals. Price and
		// percentage are stored beside it and are not used to compute it.
		invoiceLineVarious.setAmount(ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
		invoiceLineVarious.setAdjustmentBilledQty(0d);
		invoiceLineVarious.setAdjustmentPrice(0d);
		invoiceLineVarious.setAdjustmentAmount(0d);
		invoiceLineVarious.setAdjustmentReason(null);
		invoiceLineVarious.setSubjectToMinimum(invLineType.isIncludeInMinimumCalc());
		invoiceLineVarious.setTaxGroup(taxGroup);
		invoiceLineVarious.setPercentage(percentage);
		invoiceLineVarious.setRemark(null);
		invoiceLineVarious.setTransactionDate(transDate);
		// Stores -999 as the transaction type, the same value the other various-line builder uses.
		invoiceLineVarious.setTransactionType(-999);
		invoiceLineVarious.setTurnoverGroup(turnoverGroup);
		invoiceLineVarious.setGenerated(true);
		invoiceLineVarious.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		invoiceLineVarious.setMinimumAmount(minimumAmount);
		invoiceLineVarious.setMaximumAmount(maximumAmount);
		invoiceLineVarious.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		// The line is appended before the special charges are attached to it.
		invoiceHeader.getInvoiceLines().add(invoiceLineVarious);
		if (invoiceLineUtilityBean == null) {
			invoiceLineUtilityBean = getBean(InvoiceLineUtilityBean.class);
		}
		// Unlike the product builders, special charges are attached here without a request flag.
		invoiceLineUtilityBean.addSpecialChargesToInvLine(invoiceLineVarious, specialCharges, custSpecChargeAmounts2,
				custInvGen.getSettingOrModule().isSettlementActive());
		return invoiceLineVarious;
	}

	
	/**
	 * Possibilities:
	 * - po1 = null , po2 = null => true
	 * - po1 <> null , po2 = null => false
	 * - po1 = null , po2 <> null => false
	 * - po1 <> null , po2 <> null => compare the id's
	 * 
	 * @param po1
	 * @param po2
	 * 
	 * @return 
	 */
	protected boolean equals(PersistentObject po1, PersistentObject po2) {

		// If one of them is null
		if (po1 != null && po2 == null)
			return false;
		
		if (po1 == null && po2 != null)
			return false;
		
		// Reached only when both objects are null or both are set. Two nulls count as equal, and
		// two set objects are compared by getID with ==.
		return (po1 == null || po1.getID() == po2.getID());
	}
	
	/**
	 * Sets the special-size-group price flag on the line only when useSpecialCharge allows it for
	 * this price type. The value is computed from the plpc, the invoice date and the line's
	 * current price; otherwise the line's flag is left untouched.
	 */
	protected void setSpecialSizeGroupPrice(InvoiceLineProduct invoiceLine,
			ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int priceType) throws ServerArchipelException {
		if (useSpecialCharge(invoiceHeader.getCustomer(), priceType)) {
			invoiceLine.setSpecialSizeGroupPrice(
					pdPrices.isSpecialPrice(plpc, invoiceHeader.getInvoiceDate(),
							invoiceLine.getPrice(), priceType));
		}
	}
	
	private boolean useSpecialCharge(Customer customer, int priceType) {
		// All three must hold: the charge-special-size module is active, the customer uses product
		// size surcharge pricing, and the size special charge options cover this price type.
		return custInvGen.getSettingOrModule().isModuleChargeSpecialSize() && customer.isUseProdSizeSurchargePricing() && getSSChargeSpecialSizeForPriceType(priceType);
	}

	private boolean getSSChargeSpecialSizeForPriceType(int priceType) {
		// Maps price type 2 to the rent option, 3 to replacement and 4 to sales in the size
		// special charge options. Any other price type disables the special price.
		switch (priceType) {
		case 2:
			return PriceTypeBySSChargeSpecialSize.isForRentPrice(settingsAndModules.getSizeSpecialChargeOptions());
		case 3:
			return PriceTypeBySSChargeSpecialSize.isForReplacementPrice(settingsAndModules.getSizeSpecialChargeOptions());
		case 4:
			return PriceTypeBySSChargeSpecialSize.isForSalesPrice(settingsAndModules.getSizeSpecialChargeOptions());
		default:
			return false;
		}
	}
	
	/**
	 * Important!!! This method has to be called always incombination with "isInvoiceLineTypeDefined"
	 * 
	 * @param invoiceHeader
	 * @param product
	 * @param sizeDefinition
	 * @param finMethod
	 * @param customCode
	 * @param customDescription
	 * @param billingMethod
	 * @param soilCountMethod
	 * @param price
	 * @param discount
	 * @param billedQty
	 * @param deliveredQty
	 * @param inventoryQty
	 * @param notRoundAmount
	 * @param processBUID
	 * @param soilQty
	 * @param budgetCode
	 * @param plpc
	 * @param repairNumberOfMinutes
	 * @param repairPricePerMinute
	 * @return
	 * @throws ServerArchipelException
	 */
	protected InvoiceLineProduct createProductInvoiceLine(InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount,
			double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBUID, int soilQty, String budgetCode, ProductListPerCustomer plpc,
			int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		// Resolves this generator's line type and delegates to the full builder below.
		return createProductInvoiceLine((InvoiceLineType) invoiceEntities.getInvoiceLineTypes()
				.get(invoiceLineType), invoiceHeader, product,
				sizeDefinition, finMethod, customCode, customDescription, billingMethod,
				soilCountMethod, price, discount, billedQty, deliveredQty,
				inventoryQty, notRoundAmount, processBUID, soilQty, budgetCode, plpc,
				repairNumberOfMinutes, repairPricePerMinute);
	}
	
	/**
	 * Builds a product line, computes its amount when none is given, and hands the line to
	 * fillInvoiceLine, which decides whether the header receives it. The remaining product fields
	 * are set afterwards on the same object.
	 */
	protected InvoiceLineProduct createProductInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finMethod, String customCode, String customDescription, int billingMethod, int soilCountMethod, double price, double discount,
			double billedQty, int deliveredQty, long inventoryQty, double notRoundAmount, long processBUID, int soilQty, String budgetCode,
			ProductListPerCustomer plpc, int repairNumberOfMinutes, double repairPricePerMinute) {

		final InvoiceLineProduct invoiceLine = new InvoiceLineProduct();
		invoiceLine.setInvoiceHeader(invoiceHeader);
		int priceFactor = 1;
		// configuration coefficient
		double coeff = invoiceLineType.getType() == 1
				&& custInvGen.getSettingOrModule().getCoefficientCalculationSS() == 1
						? invoiceHeader.getCustomer().getContractCoefficient() : 1.0;
		// The coefficient is used only for line types whose type is 1 when the coefficient
		// calculation setting is 1. A zero or negative contract coefficient falls back to 1.0 so
		// it cannot cancel or flip the amount.
		if (coeff <= 0.0) {
			coeff = 1.0;
		}

		// Any positive finishing-method price factor is used here, including 1. A null method or a
		// factor of 0 or less leaves the factor at 1.
		if (finMethod != null && finMethod.getPriceFactor() > 0) {
			priceFactor = finMethod.getPriceFactor();
		}
		// The amount is computed only when all of these hold: the price is not the -999.0 marker,
		// the caller passed 0 as notRoundAmount, and either no rent utility bean is set or it
		// reports isCalculateAmount. A nonzero notRoundAmount from the caller is used as is.
		if (price != -999.0 && notRoundAmount == 0
				&& (invoiceLineRentUtilityBean == null || invoiceLineRentUtilityBean.isCalculateAmount())) {
			// Example: billed quantity 4, price 2.50, coefficient 1.2, price factor 1 and discount
			// 20 give 4 * (2.50 * 1.2 / 1) * 80 / 100 = 9.60.
			notRoundAmount = billedQty * ((price  * coeff) / priceFactor) * (100 - discount) / 100;
		}

		custInvGen.writeDebugMessage(5, "notRoundAmount=" + notRoundAmount);

		// Null or empty custom code and description fall back to the product's values, then to
		// "-". The price is rounded to the customer currency's decimals and the amount to the
		// invoice currency's amount decimals, so the two can use different precision.
		fillInvoiceLine(invoiceLine, invoiceLineType, invoiceHeader,
				customCode != null && !"".equals(customCode) ? customCode
						: (product != null ? product.getCode() : "-"),
				customDescription != null && !"".equals(customDescription) ? customDescription
						: (product != null ? product.getStrDescription() : "-"),
				billedQty,
				ABSNumberUtils.round(price, invoiceHeader.getCustomer().getCurrency().getDecimals()),
				discount,
				ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
				priceFactor, budgetCode);
		// For line types whose type is 26, a finishing method wash type of 0 gives subtype 29 and
		// any other wash type gives 30, so finMethod must be non-null for that type. Other types
		// get subtype 0.
		if (invoiceLineType.getType() == 26) {
			if (finMethod.getWashType() == 0) {
				invoiceLine.setInvoiceLineSubType(29L);
			} else {
				invoiceLine.setInvoiceLineSubType(30L);
			}
		} else {
			invoiceLine.setInvoiceLineSubType(0L);
		}
		invoiceLine.setProduct(product);
		invoiceLine.setSizeDefinition(sizeDefinition);
		invoiceLine.setFinishingMethod(finMethod);
		invoiceLine.setWeighingCategory(null);
		invoiceLine.setWearerEmployment(null);
		invoiceLine.setInvoiceQtyColumn(0l);
		invoiceLine.setInventoryQty(inventoryQty);
		invoiceLine.setDeliveredQty(deliveredQty);
		invoiceLine.setAbusedQuantity(0);
		invoiceLine.setSoilQuantity(soilQty);
		invoiceLine.setSoilCountMethod(soilCountMethod);
		invoiceLine.setDelayedEvenExchange(0);
		invoiceLine.setReplacementPrice(0.0d);
		invoiceLine.setBillingMethod(billingMethod);
		invoiceLine.setPriceFactor(priceFactor);
		if (product != null) {
			invoiceLine.setProductGroup(product.getProductGroup());
		}
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		invoiceLine.setBudgetCode(budgetCode);
		// Linked only for a plpc with a positive ID, as in createProductInvoiceLineUS.
		if (plpc != null && plpc.getID() > 0) {
			invoiceLine.setProductListPerCustomer(plpc);
		}
		// Runs after fillInvoiceLine, which clears the remark, so a remark copied from the plpc
		// survives on the line.
		copyInvoiceLineRemarkFromPLPCRemark(invoiceLineType, invoiceHeader, plpc, invoiceLine);
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity, double overAmount, double percentage, double amount, double price, long processBUID, String budgetCode, double minimumAmount,
			double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) throws ServerArchipelException {
		// Resolves this generator's line type and delegates to the builder below.
		return createVariousInvoiceLine((InvoiceLineType) invoiceEntities.getInvoiceLineTypes()
				.get(invoiceLineType), invoiceHeader, code,
				description, billQuantity, overAmount, percentage, amount, price,
				processBUID, budgetCode, minimumAmount, maximumAmount,
				repairNumberOfMinutes, repairPricePerMinute);
	}
	
	/**
	 * Unlike the other various-line builder, this one goes through fillInvoiceLine. The line
	 * therefore joins the header only under its rules, with discount 0 and price factor 1, and the
	 * transaction date is left null.
	 */
	protected InvoiceLineVarious createVariousInvoiceLine(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, String code, String description,
			double billQuantity, double overAmount, double percentage, double amount, double price, long processBUID, String budgetCode, double minimumAmount,
			double maximumAmount, int repairNumberOfMinutes, double repairPricePerMinute) {
		InvoiceLineVarious invoiceLine = new InvoiceLineVarious();
		fillInvoiceLine(invoiceLine, invoiceLineType, invoiceHeader,
				code,
				description,
				billQuantity, price, 0,
				ABSNumberUtils.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
				1, budgetCode);
		invoiceLine.setOverAmount(overAmount);
		invoiceLine.setPercentage(percentage);
		invoiceLine.setTransactionDate(null);
		invoiceLine.setTransactionType(-999);
		invoiceLine.setProcessingBusinessUnit(new BusinessUnit(processBUID));
		invoiceLine.setBudgetCode(budgetCode);
		invoiceLine.setMinimumAmount(minimumAmount);
		invoiceLine.setMaximumAmount(maximumAmount);
		invoiceLine.setRepairNumberOfMinutes(repairNumberOfMinutes);
		invoiceLine.setRepairPricePerMinute(repairPricePerMinute);
		return invoiceLine;
	}
	
	/**
	 * Shared by the product and various builders. It first decides whether the header gets the
	 * line, writes a debug line that says whether it was added, and then sets the common fields on
	 * the same object, whether or not the object was added.
	 */
	protected void fillInvoiceLine(InvoiceLine invoiceLine, InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader,
			String customCode, String customDescription, double billedQuantity, double price, double discount,
			double amount, int priceFactor, String budgetCode) {
		// Creates the header's line list when it is absent, so the add calls below have a list to
		// use.
		if (invoiceHeader.getInvoiceLines() == null) {
			invoiceHeader.setInvoiceLines(new ArrayList<InvoiceLine>());
		}
		// Zero-amount lines are kept when the zero-lines setting is on or the header's document
		// type is 4 or 5.
		final boolean zeroLinesOrRevenue = custInvGen.getSettingOrModule().isZeroLines()
				|| invoiceHeader.getDocumentType() == 4
				|| invoiceHeader.getDocumentType() == 5;
		boolean addedToHeader = true;
		boolean isSubTypeRentFreeOfCharge = false; 
		// The subtype 45 check looks only at the first entry in the line type's subtype list.
		if (invoiceLineType != null && invoiceLineType.getSubType() != null && !invoiceLineType.getSubType().isEmpty()) {
			isSubTypeRentFreeOfCharge = ((InvoiceLineSubType) invoiceLineType.getSubType().get(0)).getSubtype() == 45L;
		}
		
		// normally we don't want to add lines with price != -999 and 0 amount
		if (zeroLinesOrRevenue || (amount != 0) || price == -999.0 
				|| invoiceLine.getInvoiceLineType().getID() == 26L 
				|| invoiceLine.getInvoiceLineType().getID() == 27L
				|| invoiceLineType.getType() == 9
				|| isSubTypeRentFreeOfCharge
				) {
			// A line is added for any one of these: a kept-zero case, a nonzero amount, the -999.0
			// price marker, line type ID 26 or 27, type 9, or subtype 45. The ID tests read the
			// type already on the line, before it is assigned at the end, while the type and
			// subtype tests use the parameter. Example: amount 0 and price 5 with the setting off,
			// document type 1 and no special type is not added.
			invoiceHeader.getInvoiceLines().add(invoiceLine);

		} else if (invoiceLine.getInvoiceLineType().getID() == 15L) {
			// Line type ID 15 is also added when none of the conditions above hold.
			invoiceHeader.getInvoiceLines().add(invoiceLine);
		} else {
			// The line is not added to the header, but it is still filled below and returned to
			// the builder; the debug line records the skip.
			addedToHeader = false;
		}
		// Write a debug line
		if ((invoiceHeader.getInvoiceFrequency().getID() == 115L
				|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
				&& (invoiceLineType.getType() == 1
					|| invoiceLineType.getType() == 19
					|| invoiceLineType.getType() == 20)) {
			// monthly SS
			custInvGen.writeDebugMessage(5,
					"Invoice Line: price/month=" + price + ", discount=" + discount + ", qty=" + billedQuantity
							+ ", amount=" + amount + ", priceFactor=" + priceFactor
							+ (addedToHeader ? ""
									: ", NOT ADDED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ")
							+ ((budgetCode != null && !budgetCode.isEmpty()) ? ", budget code=" + budgetCode : ""));
			// end monthly SS
		} else
			custInvGen.writeDebugMessage(5,
					"Invoice Line: price=" + price + ", discount=" + discount + ", qty=" + billedQuantity
							+ ", amount=" + amount + ", priceFactor=" + priceFactor
							+ (addedToHeader ? ""
									: ", NOT CREATED because of SystemSetting.ZEROAMOUNTINVOICELINES, price and amount! ")
							 + ((budgetCode != null && !budgetCode.isEmpty()) ? ", budget code=" + budgetCode : ""));
		// The common fields are set whatever the add decision was. The line number is 0, tax and
		// turnover groups are cleared, extend becomes true, and the original amount is 0.
		invoiceLine.setInvoiceHeader(invoiceHeader);
		invoiceLine.setLineNumber(0);
		invoiceLine.setInvoiceLineType(invoiceLineType);
		invoiceLine.setRemark(null);
		invoiceLine.setCode(customCode);
		invoiceLine.setDescription(customDescription);
		invoiceLine.setAdjustmentAmount(0d);
		invoiceLine.setAdjustmentPrice(0d);
		invoiceLine.setAdjustmentBilledQty(0d);
		invoiceLine.setExtend(true);
		invoiceLine.setAmount(amount);
		invoiceLine.setPrice(price);
		invoiceLine.setDiscountPercentage(discount);
		invoiceLine.setBilledQty(billedQuantity);
		invoiceLine.setAdjustmentReason(null);
		invoiceLine.setTaxType(0);
		invoiceLine.setTaxGroup(null);
		invoiceLine.setSubjectToMinimum(invoiceLineType == null ? false : invoiceLineType.isIncludeInMinimumCalc());
		invoiceLine.setTurnoverGroup(null);
		invoiceLine.setGenerated(true);
		invoiceLine.setOriginalAmount(0.0);
		invoiceLine.setBudgetCode(budgetCode);
		// The contract coefficient is reset to -999.0 on every line filled here.
		invoiceLine.setContractCoefficient(-999.0);
	}
	
	/**
	 * Returns the rent price valid from the next period start date, or -999.0 when no price lists
	 * are given or no price is found. For invoice frequency IDs 115 and 112, the found price is
	 * passed through transformInMonthlyPrice.
	 */
	protected double getRentPriceAtDate(ProductListPerCustomer plpc,
			 InvoiceHeader invoiceHeader, List<PriceListPerCustomer> priceLists, int frequency) throws ServerArchipelException {
		if (priceLists == null) {
			return -999.0;
		}
		GenericPrice gPrice;
		double price = -999.0;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0) {// billing method 0 is looked up as billing method 3
			plpc.setBillingMethod(3);
		}
		// && binds tighter than ||, so this branch runs for a rent-price-frequency plpc, or for
		// merchandise type 2 with billing method 1 and changes per week.
		if (plpc.isRentPriceFrequency()
				|| plpc.getProduct().getTypeOfMerchandise() == 2
						&& plpc.getBillingMethod() == 1
						&& plpc.isChangesPerWeek()) {
			// A rent-price-frequency plpc is looked up by its rent type, which depends on the
			// UNDERUSE module, and by the given frequency. The other case uses rent type 2 and the
			// plpc's number of special-treatment washes.
			gPrice = pdPrices.findChangesPerWeekFuturePrice(
					plpc.isRentPriceFrequency() ? plpc.getRentType(
							settingsAndModules.hasModule(ABSModules.UNDERUSE)) : 2,
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(),
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodStartDate(), priceLists,null);
		} else {
			// Otherwise the plain future price for price type 2 is read from the price lists at
			// the next period start date.
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc,
							invoiceHeader.getNextPeriodStartDate(), false,null);
		}
		// The customer's contract coefficient is the default scale factor for frequency 112, with
		// 0 treated as 1.0.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			// Frequency 115 uses a fixed coefficient of 4.33. Frequency 112 uses the customer rent
			// price's own coefficient when it is positive, else the contract coefficient. Example:
			// 2.00 under frequency 115 becomes 2.00 * 4.33 = 8.66, unless the coefficient
			// calculation setting is 1, which leaves it at 2.00.
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false,
						settingsAndModules.getCoefficientCalculationSS());
			} else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				if (gPrice instanceof CustomerRentPrice && ((CustomerRentPrice) gPrice).getCoefficient() > 0) {
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false,
						settingsAndModules.getCoefficientCalculationSS());
			}
		}
		return price;

	}
	
	public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
		// True for invoice frequency IDs 111, 121, 131, 141, 161 and 171, and false for any other
		// ID. fillInvoiceLine combines it with ID 115 to choose the price/month debug wording.
		return invoiceFrequencyNumber == 111L || invoiceFrequencyNumber == 121L
				|| invoiceFrequencyNumber == 131L || invoiceFrequencyNumber == 141L
				|| invoiceFrequencyNumber == 161L || invoiceFrequencyNumber == 171L ? true : false;
	}
	
	/**
	 * Copies the remark of the PLPC on the invoice line when the PLPC asks to print it on the invoice.
	 * Only for invoice line types 1 and 2, and not for invoice frequencies 0 and 200.
	 * 
	 * @param invoiceLineType
	 *            invoice line type
	 * @param invoiceHeader
	 *            invoice header
	 * @param plpc
	 *            product list per customer
	 * @param invoiceLine
	 *            invoice line
	 */
	private void copyInvoiceLineRemarkFromPLPCRemark(InvoiceLineType invoiceLineType, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			InvoiceLineProduct invoiceLine) {

		if (plpc == null) {
			return;
		}
		if (invoiceHeader.getInvoiceFrequency().getID() != 0L &&
				invoiceHeader.getInvoiceFrequency().getID() != 200L) {

			if (invoiceLineType.getType() == 1 || invoiceLineType.getType() == 2) {
				if (plpc.isPrintRemarkOnInvoice()) {
					invoiceLine.setRemark(plpc.getRemark());
				}
			}
		}
	}	
	
	/**
	 * Collects the distinct size definitions of client delivery note lines whose product and
	 * finishing method IDs match the plpc and whose delivery date falls within the plpc's active
	 * period. It then builds priced copies of the plpc for those sizes with price type 1, and
	 * returns null rather than an empty list when no size matches.
	 */
	protected List<ProductListPerCustomer> getDummyPLPCLinesFromCDNLines(InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList<?> cdnLines, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists) throws ServerArchipelException {

		ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>();
		for(Iterator<?> it = cdnLines.iterator(); it.hasNext() ;) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			if (plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate())) {
				if (plpc.getProduct().getID() == cdnl.getProduct().getID()
						&& plpc.getFinishingMethod().getID() == cdnl.getFinishingMethod().getID()) {
					// Duplicates are detected with contains, so this depends on SizeDefinition's
					// equals.
					if (!sizeDefinitions.contains(cdnl.getSizeDefinition())) sizeDefinitions.add(cdnl.getSizeDefinition());
				}
			}
		}
		
		if (sizeDefinitions.isEmpty()) {
			return null;
		} 

		// No plpc collection is passed, so a customer rent price found in the next step does not
		// mark a size as different.
		return getDummyPLPCLinesFromSDef(invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists, 1, null);
	}
	
	/**
	 * For each size, copies the plpc, sets the size, and looks up the price and discount at the
	 * header's end date. A copy is kept only when its price or discount comes from a source other
	 * than the base plpc. Kept copies carry the found price and discount for the given price type,
	 * and have their size loaded and described in the customer's language.
	 */
	protected List<ProductListPerCustomer> getDummyPLPCLinesFromSDef(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			List<SizeDefinition> sizeDefinitions, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists, int priceType, List<ProductListPerCustomer> allPlpcs) throws ServerArchipelException {
		
		ArrayList<ProductListPerCustomer> dummyPLPCs = new ArrayList<ProductListPerCustomer>();
		for (Iterator<SizeDefinition> it = sizeDefinitions.iterator(); it.hasNext();) {
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findPriceForPriceLists(priceType, priceLists, dummyPLPC, invoiceHeader.getEndDate(),false);
			GenericDiscount gd = pdPrices.findDiscount(priceType, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			boolean bDifferent = false;
			if (gp != null) {
				// A customer rent price counts as different only when it belongs to another plpc
				// that is also in allPlpcs; with allPlpcs null, this case never counts.
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice)gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID() && allPlpcs != null && allPlpcs.contains(price.getProductListPerCustomer());
				} else if (gp instanceof CustomerWashPrice) {
					CustomerWashPrice price = (CustomerWashPrice)gp;
					// A customer wash price counts as different when it belongs to another plpc.
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof CustomerSalesPrice) {
					CustomerSalesPrice price = (CustomerSalesPrice)gp;
					// Sales prices and general prices count as different when their size differs
					// from the base plpc's size.
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralWashPrice) {
					GeneralWashPrice price = (GeneralWashPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				} else if (gp instanceof GeneralSalesPrice) {
					GeneralSalesPrice price = (GeneralSalesPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			// Discounts are checked only when the price has not already marked the size as
			// different.
			if (!bDifferent && gd != null) {
				if (gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount)gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gd instanceof CustomerWashDiscount) {
					CustomerWashDiscount price = (CustomerWashDiscount)gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount)gd;
					// A general discount counts only when the base plpc's size code is "*" and the
					// discount's size differs from it.
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()
							&& "*".equals(plpc.getSizeDefinition().getCode());
				} else if (gd instanceof GeneralWashDiscount) {
					GeneralWashDiscount price = (GeneralWashDiscount)gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID()
							&& "*".equals(plpc.getSizeDefinition().getCode());
				}
			}
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(priceType, gp);
				dummyPLPC.setCurrentDiscount(priceType, gd);
				invoiceLineUtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				invoiceLineUtilityBean.updateStrDescription(dummyPLPC.getSizeDefinition(),
						invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}
	
	/**
	 * Returns the first plpc built from a client delivery note line whose product has the
	 * requested type of merchandise, priced and described for the customer. It returns null when
	 * the list is null or nothing matches. The caller's list is changed: lines whose needed line
	 * type is not defined, and lines whose activity is not invoiced, are removed from it.
	 */
	protected ProductListPerCustomer getDummyPLPCfromCDN(ArrayList<?> cDeliveryNoteLines,
			Customer customer, Date date, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists,
			int typeOfMerchandise, ArrayList<?> customerActivities) throws ServerArchipelException {

		if (cDeliveryNoteLines == null) {
			return null;
		}
		// this method returns the first plpc found
		for(Iterator<?> it = cDeliveryNoteLines.iterator(); it.hasNext();) {
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
			// buildPLPC sets billing method 4 and an active period from the delivery date to the
			// given date. The billing method is set to 0 below once prices are found.
			ProductListPerCustomer plpc = buildPLPC(customer, date, cdnl);
			// only lines of the requested type of merchandise
			if (plpc.getProduct().getTypeOfMerchandise() == typeOfMerchandise) {
				if (plpc.getProduct().getTypeOfMerchandise() == 3) {
					// Look for the price in a price list at date for Sales price type
					if (!isInvoiceLineTypeDefined(5)) {
						// Type 3 merchandise needs line type 5 to be defined. Without it, the line
						// is removed from the caller's list and the next line is tried.
						it.remove();
						continue;
					}
					// Type 3 looks up only a price of type 4, while other merchandise looks up a
					// type 1 price and a type 1 discount.
					plpc.setCurrentPrice(4, pdPrices.findPriceForPriceLists(
							4, priceLists, plpc, date,false));
				} else {
					// Look for the price in a price list at date
					if (!isInvoiceLineTypeDefined(26)) {
						// Other merchandise needs line type 26 to be defined, with the same
						// removal otherwise.
						it.remove();
						continue;
					}
					plpc.setCurrentPrice(1, pdPrices.findPriceForPriceLists(
							1, priceLists, plpc, date,false));
					// Look for the discount in a discount list at date
					plpc.setCurrentDiscount(1, pdPrices.findDiscount(
							1, discountLists, plpc, date));
				}
				plpc.setBillingMethod(0);
				
				invoiceLineUtilityBean.updateStrDescription(plpc.getProduct(), customer.getLanguage(), invoiceEntities);
				invoiceLineUtilityBean.updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage(), invoiceEntities);
				invoiceLineUtilityBean.updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage(), invoiceEntities);
				
				//Customer specific ProductGroup CustomCodes and Descriptions
				boolean found = false;
				try {
					// loadInfo fills the customer-specific product group record. When it throws
					// NoDataFoundException, the catch leaves found false, and the steps after
					// loadInfo inside the try do not run.
					ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
					pgpc.setCustomer(customer);
					pgpc.setProductGroup(plpc.getProduct().getProductGroup());
					pdProductGroupPerCustomer.loadInfo(pgpc, false);
					// The process business unit comes from the delivery note's invoice business
					// unit when present, otherwise from the customer's activities for the product.
					if (cdnl.getClientDeliveryNote().getInvoiceBU() != null) {
						plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
					} else {
						/*
						 * Load process business unit
						 */
						plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
					}
					if (pgpc.getCustomCode() != null) {
						// A custom code replaces the product group's code and adds the custom
						// description, tagged 'X', to the product group object carried by the
						// plpc.
						plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
						plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
						found = true;
					}					
				} catch (NoDataFoundException ne) {
					//do nothing
				}
				// Without a custom code, the product group is loaded from the shared entities and
				// described in the customer's language.
				if (!found) {
					invoiceEntities.getProductGroupFromList(plpc.getProduct().getProductGroup());
					invoiceLineUtilityBean.updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage(), invoiceEntities);
				}
				
				// With the INVOICEPERACTIVITY module and a customer activity list, the product
				// group's activity must be one of the customer's activities. Otherwise the plpc
				// gets customer ID -1 and its line is removed from the caller's list, and the plpc
				// is still returned with that ID.
				if (custInvGen.hasModule(ABSModules.INVOICEPERACTIVITY)) {
					if (customerActivities != null) {
						pdProductGroup.loadInfo(plpc.getProduct().getProductGroup());
						long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
						boolean activityToBeInvoiced = false;
						for (Iterator<?> cua = customerActivities.iterator(); cua.hasNext();) {
							if (activityID == ((CustomerActivities) cua.next()).getActivity().getID()) {
								activityToBeInvoiced = true;
								break;
							}
						}
						if (!activityToBeInvoiced) {
							plpc.setCustomerID(-1);
							it.remove();
						}
						return plpc;
					}
				}
				return plpc;
			}
		}
		return null;
	}
	
	/**
	 * Builds an unsaved plpc for the customer from one delivery note line, and loads the line's
	 * product, size and finishing method from the shared lists.
	 */
	private ProductListPerCustomer buildPLPC(Customer customer, Date date, ClientDeliveryNoteLine cdnl) throws ServerArchipelException {
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		plpc.setCustomerID(customer.getID());
		plpc.setBillingMethod(4);
		plpc.setProduct(cdnl.getProduct());
		plpc.setSizeDefinition(cdnl.getSizeDefinition());
		plpc.setFinishingMethod(cdnl.getFinishingMethod());
		plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
		// The inactive date is the given date, so the plpc is active from the delivery date up to
		// that date.
		plpc.setDateInactive(date);
		invoiceLineUtilityBean.loadProductFromList(cdnl.getProduct());
		invoiceLineUtilityBean.loadSizeDefinitionFromList(cdnl.getSizeDefinition());
		invoiceLineUtilityBean.loadFinishingMethodFromList(cdnl.getFinishingMethod());
		return plpc;
	}
	
	/**
	 * True when the activities span at least two processing business unit IDs; a null list, an
	 * empty list or a single unit gives false. Example: units 3, 3 and 5 give true. Any activity
	 * without a unit is first given the session's current business unit, which changes the passed
	 * objects.
	 */
	protected boolean hasMoreBU(List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU) {
		if (invoiceLineActivitiesPerProcBU == null) {
			return false;
		}
		Iterator<InvoiceLineActivity> it = invoiceLineActivitiesPerProcBU.iterator();
		InvoiceLineActivity ilA;
		BusinessUnit procBU = null;
		boolean hasMore = false;
		while (it.hasNext()) {
			ilA = it.next();
			if (ilA.getProcessingBusinessUnit() == null) {
				ilA.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
			}
			if (procBU == null) {
				procBU = ilA.getProcessingBusinessUnit();
			} else {
				// hasMore only ever turns true. The loop keeps going, so missing units are filled
				// in on every remaining activity.
				if (procBU.getID() != ilA.getProcessingBusinessUnit().getID()) {
					hasMore = true;
				}
			}
		}
		return hasMore;
	}
	
	/**
	 * Example: price 10.00 with discount 15 gives 10.00 * 85 / 100 = 8.50, rounded to
	 * priceDecimals.
	 */
	protected double getNETPrice(double price, double discount, int priceDecimals) {
		return ABSNumberUtils.round(price * (100 - discount) / 100, priceDecimals);
	}
	
	/**
	 * Gives the line one cost center report record for the year and week and one cost center
	 * invoice record. Both copy the line's billed quantity and amount, and any existing lists on
	 * the line are replaced. A null cost center leaves the line unchanged.
	 */
	protected void createDefaultCostCenterRecords(InvoiceLine invoiceLine, CostCenter costCenter, int year, int week) {
		if (costCenter == null) {
			return;
		}
		ArrayList costCenterReportLines = new ArrayList();
		CostCenterReport costReportInfo = new CostCenterReport();
		costReportInfo.setCostCenter(costCenter);
		costReportInfo.setYear(year);
		costReportInfo.setWeek(week);
		costReportInfo.setQuantity(invoiceLine.getBilledQty());
		costReportInfo.setAmount(invoiceLine.getAmount());
		costCenterReportLines.add(costReportInfo);

		invoiceLine.setAllCostCenterReportLines(costCenterReportLines);

		ArrayList costCenterInvoiceLines = new ArrayList();
		CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
		costCenterInvoiceLine.setCostCenter(costCenter);
		costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
		costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
		costCenterInvoiceLines.add(costCenterInvoiceLine);

		invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		
	}

	/**
	 * Orders price lists by ascending priority, so lower priority values come first. Equal
	 * priorities compare as 0, so a stable sort keeps their relative order. Elements must be
	 * PriceListPerCustomer or the cast fails.
	 */
	protected static class PriceListsComparator implements Comparator, Serializable {
		PriceListsComparator() {
		}

		@Override
		public int compare(Object o1, Object o2) {
			PriceListPerCustomer plpc1 = (PriceListPerCustomer) o1;
			PriceListPerCustomer plpc2 = (PriceListPerCustomer) o2;
			if (plpc1.getPriority() < plpc2.getPriority()) {
				return -1;
			} else if (plpc1.getPriority() > plpc2.getPriority()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Multiplies the price by the coefficient and rounds it to the invoice currency's decimals.
	 * The input comes back unchanged when it is the -999.0 marker, when hasBM2Excess is true, or
	 * when the coefficient calculation setting is 1. With setting 1, createProductInvoiceLine
	 * applies the contract coefficient to type 1 lines when it computes the amount.
	 */
	protected double transformInMonthlyPrice(double weeklyPrice, InvoiceHeader invoiceHeader, double coefficient, boolean hasBM2Excess, int coefficientCalculationSS) {
		if (weeklyPrice != -999.0 && !hasBM2Excess && coefficientCalculationSS != 1) {
			double monthlyPrice = weeklyPrice * coefficient;
			return (ABSNumberUtils.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals()));
		}
		return weeklyPrice;
	}
	
	/**
	 * Works like getRentPriceAtDate, but looks up by the next period end date and also passes the
	 * header's end date. It stores the found price on the plpc as its type 2 price and writes the
	 * scaled price into the returned GenericPrice. Returns null when no price lists are given or
	 * no price is found.
	 */
	protected GenericPrice getRentPriceFuture(ProductListPerCustomer plpc,
			 InvoiceHeader invoiceHeader, List<PriceListPerCustomer> priceLists, int frequency) throws ServerArchipelException {
		if (priceLists == null) {
			return null;
		}
		GenericPrice gPrice;
		double price = -999.0;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0) {// billing method 0 is looked up as billing method 3
			plpc.setBillingMethod(3);
		}
		if (plpc.isRentPriceFrequency()
				|| plpc.getProduct().getTypeOfMerchandise() == 2
						&& plpc.getBillingMethod() == 1
						&& plpc.isChangesPerWeek()) {
			// The UNDERUSE check is read from custInvGen here, while getRentPriceInFuture reads it
			// from settingsAndModules.
			boolean hasUnderUse = custInvGen.hasModule(ABSModules.UNDERUSE);
			gPrice = pdPrices.findChangesPerWeekFuturePrice(
					plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 2,
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(),
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		} else {

			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc,
							invoiceHeader.getNextPeriodEndDate(), false,invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);

		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false,
						settingsAndModules.getCoefficientCalculationSS());
			} else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				if (gPrice instanceof CustomerRentPrice && ((CustomerRentPrice) gPrice).getCoefficient() > 0) {
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false,
						settingsAndModules.getCoefficientCalculationSS());
			}
			// The scaled price is written into the found price object itself.
			gPrice.setPrice(price);
		}
		return gPrice;
	}

	/**
	 * Collects the distinct size definitions of SQ set lines that match the plpc's product and
	 * finishing method IDs. It builds changes-per-week priced copies for them and returns null
	 * when none match.
	 */
	protected ArrayList getDummyPLPCLinesFromSQSet(InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek ,List<DiscountListPerCustomer> discountLists) throws ServerArchipelException {

		ArrayList sizeDefinitions = new ArrayList();
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			SQSetInCirculation sqSetInCirculation = (SQSetInCirculation) it.next();
			if (plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID()
					&& plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID()) {
				if (!sizeDefinitions.contains(sqSetInCirculation.getSizeDefinition()))
					sizeDefinitions.add(sqSetInCirculation.getSizeDefinition());
			}
		}

		if (sizeDefinitions.isEmpty()) {
			return null;
		}

		return getDummyPLPCLinesFromSDefCW(invoiceHeader, plpc, changesPerWeek, sizeDefinitions ,discountLists);
	}
	
	/**
	 * Works like getDummyPLPCLinesFromSDef, but for price type 2, with a changes-per-week price
	 * lookup at the header's end date. A copy is kept only when its price or discount comes from
	 * another plpc or another size.
	 */
	protected ArrayList getDummyPLPCLinesFromSDefCW(InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, int changesPerWeek, ArrayList sizeDefinitions, List<DiscountListPerCustomer> discountLists) throws ServerArchipelException {

		ArrayList dummyPLPCs = new ArrayList();
		for (Iterator it = sizeDefinitions.iterator(); it.hasNext();) {
			SizeDefinition sDef = (SizeDefinition) it.next();
			ProductListPerCustomer dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
			dummyPLPC.setSizeDefinition(sDef);
			GenericPrice gp = pdPrices.findChangesPerWeekPrice(2, changesPerWeek, invoiceHeader.getCustomer().getID(),
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false,false
					,false);
			GenericDiscount gd = pdPrices.findDiscount(2, discountLists, dummyPLPC, invoiceHeader.getEndDate());
			boolean bDifferent = false;
			if (gp != null) {
				if (gp instanceof CustomerRentPrice) {
					CustomerRentPrice price = (CustomerRentPrice)gp;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gp instanceof GeneralRentPrice) {
					GeneralRentPrice price = (GeneralRentPrice)gp;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			if (!bDifferent && gd != null) {
				if (gd instanceof CustomerRentDiscount) {
					CustomerRentDiscount price = (CustomerRentDiscount)gd;
					bDifferent = price.getProductListPerCustomer().getID() != plpc.getID();
				} else if (gd instanceof GeneralRentDiscount) {
					GeneralRentDiscount price = (GeneralRentDiscount)gd;
					bDifferent = price.getSizeDefinition().getID() != plpc.getSizeDefinition().getID();
				}
			}
			// Kept copies have their product, size and finishing method loaded from the shared
			// lists. Unlike getDummyPLPCLinesFromSDef, no description is updated here.
			if (bDifferent) {
				dummyPLPC.setCurrentPrice(2, gp);
				dummyPLPC.setCurrentDiscount(2, gd);

				invoiceLineUtilityBean.loadProductFromList(dummyPLPC.getProduct());
				invoiceLineUtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				invoiceLineUtilityBean.loadFinishingMethodFromList(dummyPLPC.getFinishingMethod());

				dummyPLPCs.add(dummyPLPC);
			}
      	}
		return dummyPLPCs;
	}

	/**
	 * Builds priced plpc copies for sizes found in SQ circulation records. Elements may be
	 * DTOSQItemsInCirculation or DTOSQMaxItemInCirculation, and other element types are skipped.
	 * Returns null for a null list or when no new size matches.
	 */
	protected List<ProductListPerCustomer> getDummyPLPCLinesFromSQ(InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, List sqLines, List<PriceListPerCustomer> priceLists, List<DiscountListPerCustomer> discountLists, int priceType, List<ProductListPerCustomer> allPlpcs) throws ServerArchipelException {
		if (sqLines == null) {
			return null;
		}
		List<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>();
		for (Iterator it = sqLines.iterator(); it.hasNext();) {
			Product product = null;
			SizeDefinition size = null;
			FinishingMethod finMeth = null;
			Object elem = it.next();
			// Product, size and finishing method are rebuilt as new objects carrying only the IDs
			// from the record.
			if (elem instanceof DTOSQItemsInCirculation) {
				product = new Product(((DTOSQItemsInCirculation) elem).getProductID());
				size = new SizeDefinition(((DTOSQItemsInCirculation) elem).getSizeDefID());
				finMeth = new FinishingMethod(((DTOSQItemsInCirculation) elem).getFinishingMethodID());
			}
			if (elem instanceof DTOSQMaxItemInCirculation) {
				product = new Product(((DTOSQMaxItemInCirculation) elem).getProductId());
				size = new SizeDefinition(((DTOSQMaxItemInCirculation) elem).getSizeDefinitionId());
				finMeth = new FinishingMethod(((DTOSQMaxItemInCirculation) elem).getFinishingMethodId());
			}
			if (product != null && size != null && finMeth != null) {
				if (plpc.getProduct().getID() == product.getID() && plpc.getFinishingMethod().getID() == finMeth.getID()) {
					if (!sizeDefinitions.contains(size)) {
						// The exclusion applies only when these ID-built objects compare equal,
						// through equals, to the objects held by a plpc in allPlpcs.
						if (!belongToPLPCCollection(allPlpcs, plpc.getCustomer(), product, size, finMeth)) { //do not add the sizedef included in the PLPC collection!!!!
							sizeDefinitions.add(size);
						}
					}
				}
			}
		}
		
		if (sizeDefinitions.isEmpty()) {
			return null;
		}

		// Passes priceType and allPlpcs on, so a customer rent price from another listed plpc can
		// count as different here.
		return getDummyPLPCLinesFromSDef(invoiceHeader, plpc, sizeDefinitions, priceLists, discountLists,priceType,allPlpcs);
	}
	

	/**
	 * True when any plpc in the list matches on customer, product, size and finishing method by
	 * equals; a null or empty list gives false.
	 */
	protected boolean belongToPLPCCollection(List<ProductListPerCustomer> allPlpcs, Customer customer, Product product, SizeDefinition size, FinishingMethod finMeth) {
		if (allPlpcs == null || allPlpcs.isEmpty()) {
			return false;
		}
		Iterator<ProductListPerCustomer> itPLPCs = allPlpcs.iterator();
		ProductListPerCustomer plpc;
		while (itPLPCs.hasNext()) {
			plpc = itPLPCs.next();
			if (plpc.getCustomer().equals(customer) &&  plpc.getProduct().equals(product)
					&& plpc.getSizeDefinition().equals(size) && plpc.getFinishingMethod().equals(finMeth)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear search by cost center ID; a null or empty list gives false.
	 */
	protected boolean existsCostCenter(List<CostCenter> ar, long costCenterID) {
		if (ar == null || ar.isEmpty()) {
			return false;
		}
		Iterator<CostCenter> it = ar.iterator();
		boolean existsCC = false;
		while (it.hasNext()) {
			CostCenter costCenter = (CostCenter)it.next();
			if (costCenter.getID() == costCenterID) {
				existsCC = true;
				break;
			}
		}
		return existsCC;
	}
	
	/**
	 * Attaches both cost center lists to the line. Per-business-unit invoice line activities are
	 * created only when hasMoreBU finds more than one processing unit.
	 */
	protected void setAllRelatedInfo(List costCenterReportLines, List costCenterInvoiceLines, List<InvoiceLineActivity> invoiceLineActivitiesPerProcBU, InvoiceLine invLine) {
		
		// Fetched on each call rather than taken from the ilap field.
		InvoiceLineActivityProcess ila = getBean(InvoiceLineActivityProcess.class);

		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

		/*
		 * Check if the invoice is using invoice line activity
		 */

		boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
		/*
		 * invoice line activity
		 */
		if (hasMoreBU) {
			ila.createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
		}
	}
	
	/**
	 * Passes billedQty to the insert-or-update helpers for the report and invoice records. A
	 * billed quantity of 0 skips both calls.
	 */
	protected void createCCLines(CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, int year, int week,
			double billedQty, double deliveredQty, boolean updateDelQty) {

		if (billedQty != 0d) {
			ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, billedQty);
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, billedQty, deliveredQty, updateDelQty);
		}
	}
	
	/**
	 * For each sequence key, inserts or updates an invoice line addition for the wearer employment
	 * and week with that sequence's quantity. Keys must be Integer and values Long, or the casts
	 * fail.
	 */
	protected void insertOrUpdateInvoiceLineAddition(ArrayList invoiceLineAdditions, WearerEmployment wEmp, int year, int week, HashMap qtysPerSEQ) {
		for (Iterator it = qtysPerSEQ.keySet().iterator(); it.hasNext();) {
			Integer sequence = (Integer) it.next();
			Long quantity = (Long) qtysPerSEQ.get(sequence);
			invoiceLineRentUtilityBean.insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week,
					quantity.doubleValue(), sequence, false);
		}
	}
	
	/**
	 * Calculate amount per cost center
	 * 
	 * @param costCenterReportLines
	 *            cost center lines
	 * @param price
	 *            price
	 * @param discount
	 *            discount
	 * @param decimals
	 *            round decimals
	 */
	protected double processCostCenterInvoiceFillDelQty(ArrayList costCenterReportLines, double price, double discount,
			int decimals, HashMap deliveredAmtIncludingNoChargePerPrice, int priceFactor, double coefficient) {

		// A price factor of 0 or less is treated as 1, so the amount formula never divides by
		// zero.
		if (priceFactor <= 0) {
			priceFactor = 1;
		}
		Iterator it = costCenterReportLines.iterator();
		CostCenterInvoiceLine costReportInfo;
		double amount = 0.0;
		int delAmtIncludingNoChargePerCC;
		
		// The coefficient is applied here only when the coefficient calculation setting is
		// nonzero; with setting 0 it counts as 1.0.
		double coeffNotYetOnPrice = settingsAndModules.getCoefficientCalculationSS() == 0 ? 1.0 : coefficient;
		while (it.hasNext()) {
			// Elements are cast to CostCenterInvoiceLine, whatever the parameter name suggests.
			// The method returns the sum of their amounts.
			costReportInfo = (CostCenterInvoiceLine) it.next();
			// take the no charges

			delAmtIncludingNoChargePerCC = getDeliveredAmtIncludingNoChargefromHTHT(price, costReportInfo.getCostCenter(),
					deliveredAmtIncludingNoChargePerPrice);
			costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), decimals));
			// The quantity is rounded first, and the amount is computed from the rounded quantity.
			// With the -999.0 price marker, the record's existing amount is kept and still summed.
			// Example: price 3.00, coefficient 1.0, factor 1, quantity 2.5 and discount 0 give
			// 7.50.
			if (price != -999.0) {
				costReportInfo.setAmount(ABSNumberUtils.round(price * coeffNotYetOnPrice / priceFactor * costReportInfo.getQuantity() * (100 - discount) / 100, decimals));
			}
			amount += costReportInfo.getAmount();
			costReportInfo.setDeliveredQuantity(delAmtIncludingNoChargePerCC);
		}
		return amount;
	}
	
	/**
	 * Reads a nested map from price to a map from cost center to delivered count. A null map, a
	 * missing price or a missing cost center gives 0. The price is boxed to Double, so it must
	 * equal the stored key exactly.
	 */
	protected int getDeliveredAmtIncludingNoChargefromHTHT(double price, CostCenter costCenter, HashMap deliveredAmtIncludingNoChargePerPrice) {
		Double dPrice = price;
		if (deliveredAmtIncludingNoChargePerPrice != null && deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null) {
			HashMap ht = (HashMap) deliveredAmtIncludingNoChargePerPrice.get(dPrice);
			if (ht.get(costCenter) != null) {
				Integer valuePerCostCenter = (Integer) ht.get(costCenter);
				return valuePerCostCenter.intValue();
			}
		}
		return 0;
	}
	
	/**
	 * Budget-aware variant of createCCLines keyed by price; it also skips a billed quantity of 0.
	 */
	protected void createCCLinesHTBudget(CostCenter costCenter, HashMap costCenterReportLinesPerPrice,
			HashMap costCenterInvoiceLinesPerPrice, int year, int week, double billedQty, double price, String budget) {
		if (billedQty != 0d) {
			ccrp.insertOrUpdateCostCenterReportHTBudget(costCenterReportLinesPerPrice, costCenter, year, week, billedQty,
					price, budget);
			ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerPrice, costCenter, billedQty, price,
					0.0, false, false, 0.0, budget, "");
		}
	}
	
	/**
	 * Uses the same lookup and scaling as getRentPriceFuture, but returns the scaled price as a
	 * double and leaves the found price object unscaled. Returns -999.0 when no price lists are
	 * given or no price is found.
	 */
	protected double getRentPriceInFuture(ProductListPerCustomer plpc,
			 InvoiceHeader invoiceHeader, List<PriceListPerCustomer> priceLists, int frequency) throws ServerArchipelException {
		if (priceLists == null) {
			return -999.0;
		}
		GenericPrice gPrice;
		double price = -999.0;
		int savBillingMethod = plpc.getBillingMethod();
		if (savBillingMethod == 0) {// billing method 0 is looked up as billing method 3
			plpc.setBillingMethod(3);
		}
		if (plpc.isRentPriceFrequency()
				|| plpc.getProduct().getTypeOfMerchandise() == 2
						&& plpc.getBillingMethod() == 1
						&& plpc.isChangesPerWeek()) {
			boolean hasUnderUse = settingsAndModules.hasModule(ABSModules.UNDERUSE);
			gPrice = pdPrices.findChangesPerWeekFuturePrice(
					plpc.isRentPriceFrequency() ? plpc.getRentType(hasUnderUse) : 2,
					plpc.isRentPriceFrequency() ? frequency : plpc.getNumberWashesSpecialTreatment(),
					invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
					plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					invoiceHeader.getNextPeriodEndDate(), priceLists, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		} else {
			gPrice = pdPrices.findFuturePrice(2, priceLists, plpc,
					invoiceHeader.getNextPeriodEndDate(), false, invoiceHeader.getEndDate());
			plpc.setCurrentPrice(2, gPrice);
		}
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1.0 : invoiceHeader.getCustomer().getContractCoefficient();
		if (gPrice != null) {
			price = gPrice.getPrice();
			
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				price = transformInMonthlyPrice(price, invoiceHeader, 4.33, false,
						settingsAndModules.getCoefficientCalculationSS());
			} else if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				if (gPrice instanceof CustomerRentPrice && ((CustomerRentPrice) gPrice).getCoefficient() > 0) {
					coef = ((CustomerRentPrice) gPrice).getCoefficient();
				}
				price = transformInMonthlyPrice(price, invoiceHeader, coef, false,
						settingsAndModules.getCoefficientCalculationSS());
			}
		}
		return price;
	}
	
	/**
	 * Adds the quantity and weight to the record for this client and line, or creates one. Amounts
	 * use the line price only when it is positive: price times total quantity, or, when this call
	 * brings weight but no positive quantity, price times total weight.
	 */
	protected void fillInvoiceLineClientInfo(final InvoiceLine invLine, final List<InvoiceLineClient> allInvoiceLineClients,
			final double quantity, long clientID, double weight) throws ServerArchipelException {
		// Matches by client ID and invoice line ID, not by object identity.
		Optional<InvoiceLineClient> ilClient =
				allInvoiceLineClients.stream()
						.filter(il -> il.getClient().getID() == clientID && il.getInvoiceLine().getID() == invLine.getID()).findFirst();
		if (ilClient.isPresent()) {
			ilClient.get().setQuantity(ilClient.get().getQuantity() + quantity);
			// Example: an existing quantity of 3 plus 2 at price 4.00 gives quantity 5 and amount
			// 20.00.
			if (invLine.getPrice() > 0) {
				ilClient.get().setAmount(invLine.getPrice() * ilClient.get().getQuantity());
			}
			ilClient.get().setWeight(ilClient.get().getWeight() + weight);
			// The weight rule tests this call's quantity, not the total, and overrides the
			// quantity-based amount set just above.
			if (weight > 0 && quantity <= 0 && invLine.getPrice() > 0) {
				ilClient.get().setAmount(invLine.getPrice() * ilClient.get().getWeight());
			}
		} else {
			InvoiceLineClient invoiceLineClient = new InvoiceLineClient(invLine.getID());
			invoiceLineClient.setInvoiceLine(invLine);
			// The client is loaded by ID. A resident client also gets the room number of its
			// department room.
			Client client = pdClient.getClientByID(clientID);
			invoiceLineClient.setClient(client);
			invoiceLineClient.setClientNumber(client.getClientNumber());
			invoiceLineClient.setName(client.getName());
			invoiceLineClient.setFirstName(client.getFirstName());
			if (invoiceLineClient.getClient() instanceof ClientResident) {
				if (invoiceLineClient.getRoomNumber() == null || invoiceLineClient.getRoomNumber().isEmpty()) {
					ClientResident cr = (ClientResident)invoiceLineClient.getClient();
					pdDepartmentRoom.loadInfo(cr.getDepartmentRoom());
					invoiceLineClient.setRoomNumber(cr.getDepartmentRoom().getRoomNumber());	
				}
			}
			invoiceLineClient.setQuantity(quantity);
			if (invLine.getPrice() > 0) {
				invoiceLineClient.setAmount(invLine.getPrice() * invoiceLineClient.getQuantity());
			}
			invoiceLineClient.setWeight(weight);
			if (weight > 0 && quantity <= 0 && invLine.getPrice() > 0) {
				invoiceLineClient.setAmount(invLine.getPrice() * invoiceLineClient.getWeight());
			}
			allInvoiceLineClients.add(invoiceLineClient);
		}
	}
	
	/**
	 * Returns a result object saying whether direct lines can be built and which sales work order
	 * lines to use. Nothing is loaded when line type 16 is not defined. Nothing is loaded either
	 * when the invoice frequency ID is not 0 and the periodical-invoice condition is false.
	 */
	protected DTODirectLineGeneration prepareDirectLineGeneration(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		DTODirectLineGeneration dtoDirectLineGeneration = new DTODirectLineGeneration();
		if (!custInvGen.isInvoiceLineTypeDefined(16)) {
			return dtoDirectLineGeneration;
		}
		// The periodical condition holds for invoice types 1 and 4 when the TRADE module is
		// present and settlement is not active.
		dtoDirectLineGeneration.setConditionForPeriodicalInvoice((invoiceHeader.getInvoiceType() == 1 || invoiceHeader.getInvoiceType() == 4)
				&& settingsAndModules.hasModule(ABSModules.TRADE) && !settingsAndModules.isSettlementActive());
		//direct invoicing works only on an invoice frequency 0 ...
		if (invoiceHeader.getInvoiceFrequency().getID() != 0L
				//Exception: trade invoices on periodic...
				&& !dtoDirectLineGeneration.isConditionForPeriodicalInvoice()) {
			return dtoDirectLineGeneration;
		}
		// The initial WORKORDERSFORSALES collection is cast to work order lines; a null or empty
		// collection sets the result to false.
		@SuppressWarnings("unchecked")
		ArrayList<WorkOrderLine> salesCollection = (ArrayList<WorkOrderLine>) custInvGen.getInitialCollection(CustomerCollection.WORKORDERSFORSALES);
		if (salesCollection == null || salesCollection.isEmpty()) {
			dtoDirectLineGeneration.setDirectLineGenerationResult(false);
		} else {
			// Keeps only lines whose work order passes the route status control check for the
			// customer's direct-sales-notes flag. The result is true when any line remains.
			dtoDirectLineGeneration.setSalesAndCreditNotesLines(salesCollection.stream()
					.filter(t -> checkConditionIfCommingFromRouteStatusControlInvoice(t.getWorkOrder(),
							invoiceHeader.getCustomer().isDirectInvSalesNotes()))
					.collect(Collectors.toList()));
			dtoDirectLineGeneration.setDirectLineGenerationResult(
					dtoDirectLineGeneration.getSalesAndCreditNotesLines() != null && !dtoDirectLineGeneration.getSalesAndCreditNotesLines().isEmpty());
		}
		return dtoDirectLineGeneration;
		
	}

	public InvoiceSettingAndModulesReader getSettingsAndModules() {
		return settingsAndModules;
	}

	/**
	 * Lets callers supply settings when initializeVariable found no cached generator.
	 */
	public void setSettingsAndModules(InvoiceSettingAndModulesReader settingsAndModules) {
		this.settingsAndModules = settingsAndModules;
	}

	public IPDWearerInventory getPdWearerInventory() {
		return pdWearerInventory;
	}

	public void setPdWearerInventory(IPDWearerInventory pdWearerInventory) {
		this.pdWearerInventory = pdWearerInventory;
	}

	/**
	 * Returns true when no route control is set. With route control, a direct work order passes
	 * only when the customer allows direct sales notes and a different invoice for route control
	 * sales is requested. A non-direct work order passes only when that request is absent. Each
	 * rejection writes a level 2 debug line.
	 */
	protected boolean checkConditionIfCommingFromRouteStatusControlInvoice(WorkOrder workOrder, boolean customerIsDirectSalesNote) {
		if (custInvGen.getParam().getRouteControl() != null) {
			if (!customerIsDirectSalesNote && workOrder.isDirectInvoice()) {
				custInvGen.writeDebugMessage(2, "No direct sales possible for workOrder "
						+ workOrder.getWorkOrderNumber() + "! Please invoice it directly!");
				return false;
			}
			if (workOrder.isDirectInvoice() && !custInvGen.getParam().isDifferentInvoiceFromSalesFromRSC()) {
				custInvGen.writeDebugMessage(2, "skip workOrder "
						+ workOrder.getWorkOrderNumber() + " is direct, will be invoiced separately");
				return false;
			}
			if (custInvGen.getParam().isDifferentInvoiceFromSalesFromRSC() && !workOrder.isDirectInvoice()) {
				custInvGen.writeDebugMessage(2, "skip workOrder "
						+ workOrder.getWorkOrderNumber() + " is not direct, will not be invoiced separately");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Sets the line's tax group from this generator's line type and subtype, not from the type
	 * stored on the line.
	 */
	protected void attachTaxGroupToInvoiceLine(InvoiceHeader invoiceHeader, InvoiceLine invLine) throws ServerArchipelException {
		InvoiceLineTaxes invLineTax = getBean(InvoiceLineTaxes.class);
		TaxGroup taxGroup = null;
		HashMap<Integer, TaxGroup> taxGroups = invLineTax.getTaxGroupPerInvoiceLineType(custInvGen, null,
				invoiceHeader.getCustomer().getID(), invoiceHeader.getCustomer().getCountry().getID(), false);
		// a tax group defined for the line type and subtype combination takes precedence,
		// otherwise the tax group of the line type is used
		HashMap<String, TaxGroup> taxGroupPerInvoiceLineSubtype =
				pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer().getCountry().getID());
		if (taxGroupPerInvoiceLineSubtype != null && !taxGroupPerInvoiceLineSubtype.isEmpty()) {
			// The key joins the generator's type and subtype with an asterisk: for example, type 3
			// and subtype 0 give "3*0".
			String key = invoiceLineType + "*" + invoiceLineSubType;
			taxGroup = taxGroupPerInvoiceLineSubtype.get(key);
		}
		if (taxGroup == null) {
			taxGroup = taxGroups.get(invoiceLineType);
		}
		invLine.setTaxGroup(taxGroup);
	}

	/**
	 * In this method we log in the product overview that the product has a non valid size. We also log this in the debug log that is attached to the invoices/credit notes
	 *
	 * @param product
	 * @param productSize
	 */
	protected void logProductWithNoValidSize(Product product, SizeDefinition productSize){
		String messageForProductsWithNoValidSize = "Product: " + product.getCode() + " has size " + productSize.getCode() + ". This is not a valid size!";
		custInvGen.writeErrorLOG("\t\t" + messageForProductsWithNoValidSize);
		// Needs a session with a system user profile, because the profile name is stored with the
		// message.
		ExceptionHandlerServer.writeMessageToDatabase(2, session.getSysUserProfile().getName(),
				messageForProductsWithNoValidSize, null, null);
	}

	/**
	 * In this method we log in the product overview that no wearer exists for the product, size and fm. We also log this in the debug log that is attached to the invoices/credit notes
	 *
	 * @param product
	 * @param size
	 * @param fm
	 */
	protected void logProductWithNoValidWearer(Product product, SizeDefinition size, FinishingMethod fm){
		String messageForProductsWithNoValidWearer = "Wearer doesn't exist for product: " + product.getCode() + "size: " + size.getCode() + "fm: " + fm.getCode() + ". Delivery wash line cannot be created.";
		custInvGen.writeErrorLOG("\t\t" + messageForProductsWithNoValidWearer);
		ExceptionHandlerServer.writeMessageToDatabase(2, session.getSysUserProfile().getName(),
				messageForProductsWithNoValidWearer, null, null);
	}

	/**
	 * Copies the input into a not-charged line as IDs, using -1 for a missing product, size,
	 * finishing method, wearer employment or plpc. The plpc itself must be non-null, because its
	 * product and finishing method are read directly.
	 */
	protected NotChargedInvoiceLine createNotChargedInvoiceLine(DTONotChargedInvoiceLineInput notChargedInvoiceLineInput){
		NotChargedInvoiceLine notChargedInvoiceLine = new NotChargedInvoiceLine();
		notChargedInvoiceLine.setInvoiceLineTypeID(notChargedInvoiceLineInput.getInvoiceLineType());
		notChargedInvoiceLine.setInvoiceLineSubType(notChargedInvoiceLineInput.getInvoiceLineSubType());
		notChargedInvoiceLine.setNoChargeReasonType(notChargedInvoiceLineInput.getNoChargeReason());
		notChargedInvoiceLine.setProductLinkID(Optional.ofNullable(notChargedInvoiceLineInput.getPlpc().getProduct()).map(p -> p.getID()).orElse(-1L));
		// The size comes from the wearer inventory when one is given, otherwise from the plpc.
		notChargedInvoiceLine.setSizeDefinitionLinkID(Optional.ofNullable(notChargedInvoiceLineInput.getWearerInventory() == null ? notChargedInvoiceLineInput.getPlpc().getSizeDefinition(): notChargedInvoiceLineInput.getWearerInventory().getSizeDefinition()).map(sd -> sd.getID()).orElse(-1L));
		notChargedInvoiceLine.setFinishingMethodID(Optional.ofNullable(notChargedInvoiceLineInput.getPlpc().getFinishingMethod()).map(fm -> fm.getID()).orElse(-1L));
		// Without a wearer inventory, the wearer employment link ID is not set at all.
		if(notChargedInvoiceLineInput.getWearerInventory() != null) {
			notChargedInvoiceLine.setWearerEmploymentLinkID(Optional.ofNullable(notChargedInvoiceLineInput.getWearerInventory().getWearerEmployment()).map(we -> we.getID()).orElse(-1L));
		}
		notChargedInvoiceLine.setPrice(notChargedInvoiceLineInput.getPrice());
		notChargedInvoiceLine.setBilledQty(notChargedInvoiceLineInput.getBillQuantity());
		notChargedInvoiceLine.setAmount(notChargedInvoiceLineInput.getAmount());
		notChargedInvoiceLine.setProductListPerCustomerID(Optional.ofNullable(notChargedInvoiceLineInput.getPlpc()).map(pl -> pl.getID()).orElse(-1L));
		return notChargedInvoiceLine;
	}

	/**
	 * Returns reason 7 when any of the customer's special charges has bill assure enabled,
	 * otherwise 1. anyMatch stops at the first such charge.
	 */
	protected int getNoChargeReasonForCustomer(InvoiceHeader invoiceHeader) {
		boolean isBillAssureSpecialCharge = invoiceHeader.getCustomer().getAllSpecialCharges().stream().anyMatch(c -> c.isEnableBillAssure());
		return isBillAssureSpecialCharge ? 7 : 1;
	}

    /**
     * Lets callers supply the generator when initializeVariable found none cached. It does not
     * refresh invoiceEntities or settingsAndModules, which have their own setters.
     */
    public void setCustInvGen(AbstractCustomerInvoiceGenerator<?> custInvGen) {
        this.custInvGen = custInvGen;
    }

    public void setInvoiceEntities(InvoiceEntities invoiceEntities) {
        this.invoiceEntities = invoiceEntities;
    }
}
