/*
 * Generates route-control invoices for US customers: each customer on a route stop is validated,
 * given an invoice header, run through a fixed sequence of line generators that add lines to that
 * header, saved, and then every consumed source record is marked invoiced. collect maps each
 * CustomerCollection name to the data-access query that supplies those records. State passes
 * through inherited fields, chiefly invoiceHeader, parameters and the invoice entities. The
 * entities' processed collections are filled while lines are generated and read back by
 * updateInvoiceSourceDocuments once the saved header has an ID. Separate paths build a loss-credit
 * invoice from a copy of the debit header, and one sales invoice per sales note's delivery notes.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.bl.invgen.line.InvoiceLineAutoReplace;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.invgen.line.InvoiceLineCashDelay;
import obvatia.bl.invgen.line.InvoiceLineCreditLoss;
import obvatia.bl.invgen.line.InvoiceLineCustomGarmentCharge;
import obvatia.bl.invgen.line.InvoiceLineEmblem;
import obvatia.bl.invgen.line.InvoiceLineExchange;
import obvatia.bl.invgen.line.InvoiceLineFinanceCharge;
import obvatia.bl.invgen.line.InvoiceLineGarmentInsurance;
import obvatia.bl.invgen.line.InvoiceLineImageCare;
import obvatia.bl.invgen.line.InvoiceLineLease;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_UnrelatedLoan;
import obvatia.bl.invgen.line.InvoiceLineLossCharge_oldPLPCforUS;
import obvatia.bl.invgen.line.InvoiceLineLossCreditForPool;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_Garments;
import obvatia.bl.invgen.line.InvoiceLineMerchandiseBuyoutCharge_NonGarments;
import obvatia.bl.invgen.line.InvoiceLineMinimum;
import obvatia.bl.invgen.line.InvoiceLineMiscellaneous;
import obvatia.bl.invgen.line.InvoiceLineRemainValue;
import obvatia.bl.invgen.line.InvoiceLineRepair;
import obvatia.bl.invgen.line.InvoiceLineReplace;
import obvatia.bl.invgen.line.InvoiceLineReplaceLoss;
import obvatia.bl.invgen.line.InvoiceLineRestocking;
import obvatia.bl.invgen.line.InvoiceLineService;
import obvatia.bl.invgen.line.InvoiceLineSoilClean_Weighing;
import obvatia.bl.invgen.line.InvoiceLineSpecialCharge;
import obvatia.bl.invgen.line.InvoiceLineStatementFee;
import obvatia.bl.invgen.line.InvoiceLineStockCharge;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.invgen.line.OLDPLPCbased_InvoiceLineLOSS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentBM6;
import obvatia.bl.invgen.line.rent.InvoiceLineRentDirectUS;
import obvatia.bl.invgen.line.rent.InvoiceLineRentWearer;
import obvatia.bl.invgen.line.sales.InvoiceLineSales;
import obvatia.bl.invgen.line.sales.InvoiceLineSalesFromWO;
import obvatia.bl.invgen.line.wash.InvoiceLineWashGenerator;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDNotChargedInvoiceLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.dal.garment.IPDDeliveredQtyPerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemLoss;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance on every lookup, so per-run fields such as
 * invoiceHeader and the lazily fetched utilityBean are not shared between generator runs.
 */
@Service
@Scope("prototype")
public class CustomerInvoiceGeneratorRouteControlUS extends CustomerInvoiceGeneratorRouteControlParent {

	/**
	 * Used by initializeCustomerDetails to load the customer's state and its city and county tax
	 * authorities in place before any line is generated.
	 */
	private IPDStates pdStates;
	private IPDCityCounty pdCityCounty;
	/**
	 * Loads the customer's budget protection record, but only when that line type, the module and
	 * a protection record are all present.
	 */
	private IPDCustomerBudgetProtection pdCustomerBudgetProtection;
	/**
	 * These item-level handles are used only after saving, to flag unique, non-pool unique and
	 * non-unique items as charged for loss.
	 */
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDNonUniqueItem pdNonUniqueItem;
	/**
	 * Marks delivered-quantity-per-inventory rows as invoiced against the saved header ID and the
	 * route's driving date.
	 */
	private IPDDeliveredQtyPerInventory pdDeliveredQtyPerInventory;
	/**
	 * Used for sales-note work: grouping delivery notes per sales note, reading the purchase-order
	 * reference, and flagging sales and credit notes as invoiced.
	 */
	private IPDWorkOrder pdWorkOrder;
	/**
	 * Serves both the loss-for-pool and the credit-for-pool collections; a boolean argument
	 * selects which one, both when reading and when flagging lines invoiced.
	 */
	private IPDUniqueItemLoss pdUniqueItemLoss;
	/**
	 * Persists the not-charged invoice lines gathered during generation, each one linked to the
	 * saved header.
	 */
	private IPDNotChargedInvoiceLine pdNotChargedInvoiceLine;
	/**
	 * Supplies the re-bill entities placed on the parameters in createInvoiceHeaderObject.
	 */
	private IPDInvoiceLine pdInvoiceLine;

	/**
	 * Log messages are indented by concatenating this tab, so two or three copies mark deeper
	 * nesting levels in the invoice log.
	 */
	public static final String TAB = "\t";

	// ####################################################################################
	@Override
	public void doGenerateInvoiceLines(RouteStop routeStop) throws ServerArchipelException {
		// Every generator is fetched fresh from the bean container and given the same
		// invoiceHeader, so lines build up on one shared header in exactly the order of these
		// calls. The routeStop argument is not read here; everything comes from inherited state.
		AbstractInvoiceLineRentGenerator invoiceLineRentDirectUS = Main.getBean(InvoiceLineRentDirectUS.class);
		invoiceLineRentDirectUS.doMainGenerateDirectLines(invoiceHeader);
		
		AbstractInvoiceLineRentGenerator invoiceLineRentBM6 = Main.getBean(InvoiceLineRentBM6.class);
		invoiceLineRentBM6.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineWashGenerator invoiceLineWashGenerator = Main.getBean(InvoiceLineWashGenerator.class);
		invoiceLineWashGenerator.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineSales invoiceLineSales = Main.getBean(InvoiceLineSales.class);
		invoiceLineSales.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineReplace invoiceLineReplace = Main.getBean(InvoiceLineReplace.class);
		invoiceLineReplace.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineReplaceLoss invoiceLineReplaceLoss = Main.getBean(InvoiceLineReplaceLoss.class);
		invoiceLineReplaceLoss.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineAutoReplace invoiceLineAutoReplace = Main.getBean(InvoiceLineAutoReplace.class);
		invoiceLineAutoReplace.doMainGenerateDirectLines(invoiceHeader);

		// The loss-charge generators, for garments, the older product-list basis and unrelated
		// loans, each add their own lines. The wearer-inventory sets they handle are later flagged
		// by the loss updates in updateInvoiceSourceDocuments.
		InvoiceLineLossCharge_Garments invoiceLineLossCharge_Garments = Main.getBean(InvoiceLineLossCharge_Garments.class);
		invoiceLineLossCharge_Garments.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineImageCare invoiceLineImageCare = Main.getBean(InvoiceLineImageCare.class);
		invoiceLineImageCare.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineBudgetProtection invoiceLineBudgetProtection = Main.getBean(InvoiceLineBudgetProtection.class);
		invoiceLineBudgetProtection.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLossCharge_oldPLPCforUS invoiceLineLossCharge_oldPLPCforUS = Main.getBean(InvoiceLineLossCharge_oldPLPCforUS.class);
		invoiceLineLossCharge_oldPLPCforUS.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRentWearer invoiceLineRentWearer = Main.getBean(InvoiceLineRentWearer.class);
		invoiceLineRentWearer.doMainGenerateDirectLines(invoiceHeader);

		OLDPLPCbased_InvoiceLineLOSS oldPLPCbasedInvoiceLineLOSS = Main.getBean(OLDPLPCbased_InvoiceLineLOSS.class);
		oldPLPCbasedInvoiceLineLOSS.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLossCharge_UnrelatedLoan invoiceLineLossCharge_UnrelatedLoan = Main.getBean(InvoiceLineLossCharge_UnrelatedLoan.class);
		invoiceLineLossCharge_UnrelatedLoan.doMainGenerateDirectLines(invoiceHeader);
		
		// Adds the pool loss credit lines; the unique-item loss rows behind them are stamped with
		// the invoice ID only when the LOSSFORPOOL module is active.
		InvoiceLineLossCreditForPool llossCreditPool = Main.getBean(InvoiceLineLossCreditForPool.class);
		llossCreditPool.doMainGenerateDirectLines(invoiceHeader);

		// MERCHANDISE BUYOUT CHARGE
		if (getSettingOrModule().isModuleMERCHANDISEBUYOUTCHARGE()) {
			// Merchandise buyout lines for garments and non-garments are generated only when the
			// module setting is on. updateInvoiceSourceDocuments guards its buyout updates with
			// the matching module check.
			InvoiceLineMerchandiseBuyoutCharge_Garments lMBYOGarment = Main
					.getBean(InvoiceLineMerchandiseBuyoutCharge_Garments.class);
			lMBYOGarment.doMainGenerateDirectLines(invoiceHeader);

			InvoiceLineMerchandiseBuyoutCharge_NonGarments lMBYONonGarment = Main
					.getBean(InvoiceLineMerchandiseBuyoutCharge_NonGarments.class);
			lMBYONonGarment.doMainGenerateDirectLines(invoiceHeader);

		}
		// Soil and clean weighing tickets collected for this customer feed these lines; both
		// ticket lists are later copied into the processed entities and flagged invoiced.
		InvoiceLineSoilClean_Weighing invoiceLineSoilClean_Weighing = Main.getBean(InvoiceLineSoilClean_Weighing.class);
		invoiceLineSoilClean_Weighing.doMainGenerateDirectLines(invoiceHeader);

		// Sales lines from work orders draw on the SALES_CREDIT_NOTELINES collection, whose route
		// filter is relaxed under certain direct-invoice handling settings.
		InvoiceLineSalesFromWO invoiceLineSalesFromWO = Main.getBean(InvoiceLineSalesFromWO.class);
		invoiceLineSalesFromWO.doMainGenerateDirectLines(invoiceHeader);

		// Insurance lines come from getInsuranceLines, which yields null rather than an empty list
		// when the customer is not billed that day or another invoice already exists this week.
		InvoiceLineGarmentInsurance invoiceLineGarmentInsurance = Main.getBean(InvoiceLineGarmentInsurance.class);
		invoiceLineGarmentInsurance.doMainGenerateDirectLines(invoiceHeader);

		// exchange charge lines
		InvoiceLineExchange lExchange = Main.getBean(InvoiceLineExchange.class);
		lExchange.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineCustomGarmentCharge lGarmentCharge = Main.getBean(InvoiceLineCustomGarmentCharge.class);
		lGarmentCharge.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineEmblem invoiceLineEmblem = Main.getBean(InvoiceLineEmblem.class);
		invoiceLineEmblem.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRestocking invoiceLineRestocking = Main.getBean(InvoiceLineRestocking.class);
		invoiceLineRestocking.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRemainValue invoiceLineRemainValue = Main.getBean(InvoiceLineRemainValue.class);
		invoiceLineRemainValue.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineLease invoiceLineLease = Main.getBean(InvoiceLineLease.class);
		invoiceLineLease.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineStockCharge invoiceLineStockCharge = Main.getBean(InvoiceLineStockCharge.class);
		invoiceLineStockCharge.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineMiscellaneous invoiceLineMiscellaneous = Main.getBean(InvoiceLineMiscellaneous.class);
		invoiceLineMiscellaneous.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineRepair invoiceLineRepair = Main.getBean(InvoiceLineRepair.class);
		invoiceLineRepair.doMainGenerateDirectLines(invoiceHeader);
		
		InvoiceLineService invoiceLineService = Main.getBean(InvoiceLineService.class);
		invoiceLineService.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineSpecialCharge invoiceLineSpecialCharge = Main.getBean(InvoiceLineSpecialCharge.class);
		invoiceLineSpecialCharge.doMainGenerateDirectLines(invoiceHeader);

		// The minimum-charge generator runs after every charge generator above, so the header it
		// receives already holds all of their lines.
		InvoiceLineMinimum invoiceLineMinimum = Main.getBean(InvoiceLineMinimum.class);
		invoiceLineMinimum.doMainGenerateDirectLines(invoiceHeader);

		// Finance charge, statement fee and cash-delay lines follow the minimum. Cash delay reads
		// outstanding transactions for the customer's debtor through the ARTRANSACTION collection.
		InvoiceLineFinanceCharge invoiceLineFinanceCharge = Main.getBean(InvoiceLineFinanceCharge.class);
		invoiceLineFinanceCharge.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineStatementFee invoiceLineStatementFee = Main.getBean(InvoiceLineStatementFee.class);
		invoiceLineStatementFee.doMainGenerateDirectLines(invoiceHeader);

		InvoiceLineCashDelay invoiceLineCashDelay = Main.getBean(InvoiceLineCashDelay.class);
		invoiceLineCashDelay.doMainGenerateDirectLines(invoiceHeader);

		// at the end we calculate Taxes again
		InvoiceLineTaxes ltaxes = Main.getBean(InvoiceLineTaxes.class);
		// Lines added after this call would not be on the header when the tax generator runs, so
		// new charge generators belong above this point.
		ltaxes.doMainGenerateDirectLines(invoiceHeader);

		// wear-inventories warning
		showWINVWarnings(invoiceHeader.getInvoiceDate());

		// Runs only after all generators, copying the customer's initial source collections into
		// the processed entities. updateInvoiceSourceDocuments later reads those entities to mark
		// each source document invoiced against the saved header.
		this.saveCustomerInitialCollectionIntoProcessedInvoiceEntities();
	}
	
	/**
	 * Sales-only line generation, used once per delivery-note group by createSalesInvoice. It
	 * calls doGenerateLines and doGenerateDirectLines instead of the doMainGenerateDirectLines
	 * used for the full route-stop invoice, and still finishes with taxes.
	 */
	public void doGenerateSalesInvoiceLines() throws ServerArchipelException {
		InvoiceLineSales invoiceLineSales = Main.getBean(InvoiceLineSales.class);
		invoiceLineSales.doGenerateLines(invoiceHeader);
		
		// at the end we calculate Taxes again
		InvoiceLineTaxes ltaxes = Main.getBean(InvoiceLineTaxes.class);
		ltaxes.doGenerateDirectLines(invoiceHeader);
	}

	/**
	 * The casts are unchecked: each initial collection must hold the element type of the processed
	 * list it is appended to, or a ClassCastException appears later when an element is read.
	 */
	private void saveCustomerInitialCollectionIntoProcessedInvoiceEntities() throws ServerArchipelException {
		ProcessedCustomerCollections processedInvoiceEntities = getInvoiceEntities().getProcessedInvoiceEntities();
		
		// Delivery notes recorded here are the ones setDeliveryNotesToInvoiced flags and, for
		// billing-day customers, the ones the BM4 and one-time-ordering updates rework.
		processedInvoiceEntities.getProcessedDeliveryNotes().addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
		processedInvoiceEntities.getProcessedSoilTickets().addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.SOILTICKET));
		processedInvoiceEntities.getProcessedCleanTickets().addAll((Collection<? extends WeighingTicket>) getInitialCollection(CustomerCollection.CLEANTICKET));
		processedInvoiceEntities.getSalesHistoryLines().addAll((Collection<? extends GarmentSalesHistory>) getInitialCollection(CustomerCollection.SALESHISTORYLINES));
		processedInvoiceEntities.getMiscLines().addAll((Collection<? extends MiscellaneousCharge>) getInitialCollection(CustomerCollection.MISCLINES));
		// The three issue-history lists come from the same query but go to separate processed
		// lists, because each is flagged by its own setLinesToInvoiced variant.
		processedInvoiceEntities.getIssueHistories().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY));
		processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE));
		processedInvoiceEntities.getIssueHistoriesForExchangeCharge().addAll((Collection<? extends IssueHistory>) getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_EXCHANGECHARGE));
		processedInvoiceEntities.getEmblemHistories().addAll((Collection<? extends EmblemHistory>) getInitialCollection(CustomerCollection.EMBLEMHISTORY));
		// Restocking and remaining-value lines are both out-of-circulation history; they are kept
		// apart because the remaining-value flagging has its own skip flag.
		processedInvoiceEntities.getRestockingLines().addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.RESTOCKINGLINES));
		processedInvoiceEntities.getRemainingValueLines().addAll((Collection<? extends OutOfCirculationHistory>) getInitialCollection(CustomerCollection.REMAINING_VALUE));
		processedInvoiceEntities.getSqLeaseItemsLines().addAll((Collection<? extends SQLease>) getInitialCollection(CustomerCollection.SQLEASEITEMSLINES));
		processedInvoiceEntities.getRepairLines().addAll((Collection<? extends RepairHistory>) getInitialCollection(CustomerCollection.REPAIRLINES));
	}

	// ####################################################################################################
	// create the invoice header and set up the customer billing data
	@Override
	protected InvoiceHeader createInvoiceHeaderObject(InvoiceParametersForCustomerDTO invoiceParametersForCustomerDTO,
			Customer customer, InvoiceHeaderCreator invoiceHeaderCreator) throws ServerArchipelException {

		// create invoice header
		InvoiceHeader invoiceHeader = invoiceHeaderCreator.createInvoiceHeaderObject(this, customer,
				invoiceParametersForCustomerDTO, getInvoiceEntities().getDirectInvoiceFrequency());
		// The header's period ends on the invoice date itself, so both date bounds point at the
		// same day.
		invoiceHeader.setEndDate(invoiceHeader.getInvoiceDate());

		// set dates for uniforms/laundry/wearerAllgarments for checking rent
		if (utilityBean == null) {
			// The utility bean is fetched once per generator instance and reused for every later
			// customer.
			utilityBean = Main.getBean(CustomerInvoice_UtillityBean.class);
		}
		// Sets the garment rent stop dates on the header before any rent generator reads them.
		utilityBean.setGarmentRentStop(invoiceHeader, getInvoiceEntities(), parentInvoiceGenerator);

		// Must run before the next line: the debtor's billing info may still be null until it is
		// loaded here.
		loadCustomerBillingInfo(invoiceHeader);

		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();

		// Needs the billing info loaded just above, because it reads the statement flags and the
		// billing-info ID.
		checkStatementSettings(customer, invoiceHeader, billingInfo);

		// check we are handling NORMAL INVOICE or SAMPLE (to pick products in plant)
		invoiceHeader.setInvoiceType(invoiceParametersForCustomerDTO.isSampleInvoice() ? 9 : 1);

		// Receives the same invoice entities whose skip flags, the
		// isSkip...DIRECTINVHANDLINGCHARGES family, are consulted in updateInvoiceSourceDocuments.
		utilityBean.defineSkipVariables(invoiceParametersForCustomerDTO, getInvoiceEntities(), getSettingOrModule(),
				invoiceHeader.getInvoiceDate());
		
		// With the UNFCUSTOM module, re-bill entities are fetched only when the customer is billed
		// for linen or garments on the invoice date; otherwise the parameters keep their current
		// value.
		if (hasModule(ABSModules.UNFCUSTOM)) {
			if (customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())
					|| customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate())) { 
				// Takes the customer ID from the parameters object rather than the customer
				// argument; both refer to the customer being invoiced.
				invoiceParametersForCustomerDTO.setReBillEntities(pdInvoiceLine.getReBillEntities(invoiceParametersForCustomerDTO.getCustomer().getID()));
			}
		}

		return invoiceHeader;
	}

	/**
	 * A false result means the customer gets no invoice from this route stop. Example: a customer
	 * not visited and without a sales note returns false before any details are loaded; a customer
	 * not visited but with a sales note continues, flagged as sales-only.
	 */
	@Override
	protected boolean validateCustomerAndLogInfo(RouteStop routeStop, Customer customer,
			Date invoiceDate) throws ServerArchipelException {
		// Clears per-customer lists before anything is logged or loaded for the new customer.
		actionsAfterSwitchingCustomer();

		logCustomerInformation(customer);
		// Any exception inside this check is logged and reported as not visited, which sends the
		// customer down the sales-note check below.
		boolean isCustomerVisitedOrHasMovedStops = isCustomerVisitedOrHasMovedStops(routeStop, customer, invoiceDate);
		
		// will generate invoice only for sales (no rent or delivered qty)
		if (!isCustomerVisitedOrHasMovedStops) {
			// Asks the route control whether this customer has a sales note. Without one, an
			// unvisited customer has nothing to invoice.
			if (!parameters.getRouteControl().hasSalesNote(customer.getID())) {
				return false;
			}
			// Marks the run as sales-notes-only for a customer who was not visited, so the rest of
			// the process knows rent and delivered quantities do not apply.
			parameters.setCustomerWithSalesNotesNotVisited(true);
		}

		// check if all needed infos for customer can be loaded
		initializeCustomerDetails(customer);

		// check weekly invoice
		checkIfExistsAnOtherGenerateInvoiceForThisWeek(customer, invoiceDate);
		// The weekly check sets this flag on the invoice entities. getInsuranceLines reads the
		// same flag, so it must be evaluated before line generation.
		if (invoiceEntities.isOtherGenerateInvoiceForThisWeek()) {
			return false;
		}

		return true;
	}

	// ###################################################################################################
	// a. credits for loss charge
	@Override
	protected void createAnOtherInvoiceHeader_for_CREDIT_LOSS()
			throws ServerArchipelException {

		// The per-customer entities are reset first, so this runs after the debit invoice has used
		// them, and it happens even when there turn out to be no credits.
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();

		InvoiceHeader creditLossInvoiceHeader = null;
		
		@SuppressWarnings("unchecked")
		ArrayList<WearerInventory> wearerInvCredits = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);
		// No wearer inventories with credits, whether the collection is null or empty, means no
		// credit invoice is created.
		if (wearerInvCredits == null || (wearerInvCredits != null && wearerInvCredits.isEmpty()))	return;
			
		// The credit header starts as a copy of the debit header, so it inherits customer and
		// dates, then gets type 4 and the status entry stored under key "1".
		creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
		creditLossInvoiceHeader.setInvoiceType(4);
		// credit
		creditLossInvoiceHeader.setStatus((Status)getInvoiceEntities().getStatusInvoice().get("1"));		

		InvoiceLineCreditLoss invoiceLineCreditLoss = Main.getBean(InvoiceLineCreditLoss.class);
		// Credit-loss lines are written onto the copy, leaving the shared invoiceHeader untouched.
		invoiceLineCreditLoss.doGenerateDirectLines(creditLossInvoiceHeader);

		// headerinfo & number [credit] SAVED here
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
		// The creator saves and numbers the credit invoice and may return null. The log line below
		// is written only for a returned header.
		creditLossInvoiceHeader = invoiceHeaderCreator.createCreditInvoiceRouteControlUS(getInvoiceEntities(), creditLossInvoiceHeader, parameters, getInvoiceEntities().getProcessedInvoiceEntities());

		if (creditLossInvoiceHeader != null) {
			writeMessageLOG(TAB + TAB + "Create loss credit invoice " + creditLossInvoiceHeader.getInvoiceNumber());
		}
	}

	@Override
	protected InvoiceHeader saveInvoiceHeaderAndLines(InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {

		// save invoice [debit]
		InvoiceHeaderCreator invoiceHeaderCreator = Main.getBean(InvoiceHeaderCreator.class);
		
		// debit
		invoiceHeader.setStatus((Status)getInvoiceEntities().getStatusInvoice().get("1"));
		
		// The saved header returned by the creator replaces the shared field and may be null,
		// hence the null check before the loss-flag update.
		invoiceHeader = invoiceHeaderCreator.createInvoiceUS(invoiceHeader, getInvoiceEntities());
		
		// customers not charged for loss: update the charged-for-loss state of their items
		if (!hasModule(ABSModules.AUSCUSTOM)) { 
			if (invoiceHeader != null && !invoiceHeader.getCustomer().isChargeLossCharge()) {
				// Both unique and non-unique items of such a customer get their charged-for-loss
				// state updated against this header.
				pdUniqueItemNonPool.updateUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(invoiceHeader);
				pdNonUniqueItem.updateNonUniqueChargedForLossWhenCustomerIsGarmentNotChargeLoss(invoiceHeader);
			}
		}

		return invoiceHeader;
	}

	// ###################################################################################################
	// warnings for wi's
	private void showWINVWarnings(java.util.Date invoiceDate) throws ServerArchipelException {
		// Reads the same initial collections the generators used. Entries removed from
		// OLD_WEARERINV below are dropped from the list obtained here.
		@SuppressWarnings("unchecked")
		ArrayList<WearerInventory> wearerInventories = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES);
		@SuppressWarnings("unchecked")
		ArrayList<WearerInventory> oldWInvLines = (ArrayList<WearerInventory>) getInitialCollection(CustomerCollection.OLD_WEARERINV);
		
		// wearer-inventoires not found in the product-catalog
		if (wearerInventories != null && !wearerInventories.isEmpty()) {
			// Every wearer inventory left in this collection is reported under one heading, one
			// log line each.
			writeWarningLOG(TAB + TAB
					+ " WARNING No lease charged for wearer inventories, please check if OK");
			// Each entry is loaded before its getters are read; the log line reads the wearer,
			// employment, product, size and finishing method.
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				loadWearerInvntoryFromLists(wInv);
				writeWarningLOG(TAB + TAB + TAB
						+ "Wearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: "
						+ wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode());
			}
		}

		// The first pass over old wearer inventories reports and removes entries, so the second
		// pass sees only the survivors.
		if (oldWInvLines != null && !oldWInvLines.isEmpty()) {
			// Ensures the heading is written once, just before the first reported entry, and never
			// when nothing matches.
			boolean inactiveWIMessageGiven = false;
			for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();

				// An entry is reported unless both the inventory's and the wearer's inactive dates
				// compare greater than the invoice date. Example: inventory date greater but
				// wearer date not greater gives a false conjunction, so the entry is reported.
				if (!(ABSDateUtils.compareSQLDates(wInv.getDateInActive(), invoiceDate) > 0 && ABSDateUtils
								.compareSQLDates(wInv
										.getWearerEmployment()
										.getWearer()
										.getDateInactive(),
										invoiceDate) > 0)) {
					loadWearerInvntoryFromLists(wInv);
					if (!inactiveWIMessageGiven) {
						writeWarningLOG(TAB + TAB
								+ "WARNING Wearer inventories (inactive) not found in product catalog:");
						inactiveWIMessageGiven = true;
					}
					writeWarningLOG(TAB + TAB + TAB
							+ "Wearer: "
							+ wInv.getWearerEmployment().getWearer().getWearerNumber()
							+ ", Employment Seq: "
							+ wInv.getWearerEmployment().getSequenceNumber()
							+ ", Product: " + wInv.getProduct().getCode()
							+ ", Size Definition: "
							+ wInv.getSizeDefinition().getCode()
							+ ", Finishing Method: "
							+ wInv.getFinishingMethod().getCode());
					// Removing through the iterator avoids a ConcurrentModificationException and
					// keeps this entry out of the second pass.
					it.remove();
				}				
			}
		}

		// wearer-inventoires not found in the product-catalog and have replaced items!
		if (oldWInvLines != null && !oldWInvLines.isEmpty()) {
			// Every entry remaining after the removals is reported, together with its count of
			// replaced items, again under a single heading.
			boolean activeWIForReplacedItemsMessageGiven = false;
			for (Iterator it = oldWInvLines.iterator(); it.hasNext();) {
				WearerInventory wInv = (WearerInventory) it.next();
				loadWearerInvntoryFromLists(wInv);
				if (!activeWIForReplacedItemsMessageGiven) {
					writeWarningLOG(TAB + TAB
							+ "WARNING Wearer inventories (active) not found in product catalog and have replaced items: ");
					activeWIForReplacedItemsMessageGiven = true;
				}
				writeWarningLOG(TAB + TAB + TAB
						+ "Wearer: "
						+ wInv.getWearerEmployment().getWearer().getWearerNumber()
						+ ", Employment Seq: "
						+ wInv.getWearerEmployment().getSequenceNumber()
						+ ", Product: " + wInv.getProduct().getCode()
						+ ", Size Definition: "
						+ wInv.getSizeDefinition().getCode()
						+ ", Finishing Method: "
						+ wInv.getFinishingMethod().getCode()
						+ ", no of replaced items: "
						+ wInv.getCircInventory());
				
			}
		}

	}

	// ###################################################################################################
	private void checkStatementSettings(Customer customer, InvoiceHeader invoiceHeader, CustomerBillingInfo billingInfo)
			throws ServerArchipelException {
		// Starts false and is set only when every statement condition below holds.
		boolean addPrintStatementFee = false;

		// Statement checking applies only when invoice line type 33 is defined, the billing info's
		// send-statement value is 1 and statements are not sent by e-mail.
		boolean checkStatementSettings = isInvoiceLineTypeDefined(33) 
				&& billingInfo
				.getSendStatement() == 1
				&& !billingInfo.isSendStatementByEMail();
		
		if (checkStatementSettings) {
			// With no previous statement date the flag stays false and no period query runs.
			Date lastStatementDate = pdInvoiceHeader.getLastCustomerStatementDate(customer.getID());
			if (lastStatementDate != null) {
				// Restricts the period query to this invoice's customer only when statements are
				// per customer; otherwise -1 is passed instead of an ID.
				long delToCustomerID = billingInfo.isStatementPerCustomer() ? invoiceHeader.getCustomer().getID() : -1;
				// True when no invoice was generated for this billing info between the last
				// statement date and this invoice date. Example: last statement on the 1st,
				// invoice on the 15th, nothing generated in between, gives true.
				addPrintStatementFee = !pdInvoiceHeader.existsGeneratedInvoiceInPeriod(billingInfo.getID(),
								lastStatementDate, invoiceHeader.getInvoiceDate(), delToCustomerID);
			}
		}
	}

	// #########################################################
	private void loadCustomerBillingInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {

		// Loads billing info from the database only when the debtor has none. An existing object
		// is kept as is and reassigned to itself.
		CustomerBillingInfo billingInfo = invoiceHeader.getDebtor().getCustomerBillingInfo();
		if (billingInfo == null) {
			billingInfo = new CustomerBillingInfo(invoiceHeader.getDebtor().getID());
			pdCustomerBillingInfo.loadInfo(billingInfo);
		}
		invoiceHeader.getDebtor().setCustomerBillingInfo(billingInfo);
	}

	// #########################################################
	private void initializeCustomerDetails(Customer customer) throws ServerArchipelException {
		// load DELIVERY DAYS for GARMENTS and LINEN
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 2));
		// Garment days are loaded with type 2 and linen days with type 1, matching the two
		// setters.
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(),1));
		// The product-size surcharge pricing flag is read per customer ID, separately from the
		// customer object.
		customer.setUseProdSizeSurchargePricing(pdCustomer.getUseProdSizeSurchargePricing(customer.getID()));
		
		// Written at debug level 6 only, so it appears only at that verbosity.
		parentInvoiceGenerator.writeDebugMessage(6,
				"Customer GARMENT DELIVERY DAYS="
						+ customer.getGarmentDeliveryDays());
		parentInvoiceGenerator.writeDebugMessage(6, "Customer LINNEN DELIVERY DAYS="	+ customer.getLinenDeliveryDays());

		// States and the city and county tax authorities are loaded in place on the objects the
		// customer already references, and only when they are non-null.
		if (customer.getStates() != null) {
			pdStates.loadInfo(customer.getStates());
		}

		if (customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if (customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}

		// load budget protection when it is invoiced
		if (isInvoiceLineTypeDefined(11) && getSettingOrModule().isModuleBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
			// All three conditions are required, including a non-null protection object on the
			// customer, so a missing record never reaches loadInfo.
			pdCustomerBudgetProtection.loadInfo(customer.getCustomerBudgetProtection());
		}
	}

	// ###################################################################################################
	private boolean isCustomerVisitedOrHasMovedStops(RouteStop routeStop, Customer customer, Date invoiceDate) {
		// Logs the stop and customer numbers before the visit check, so even a skipped customer
		// appears in the log.
		parentInvoiceGenerator.writeMessageLOG("Process Route Stop " + routeStop.getStopNumber() + ", Customer " + customer.getNumber());
		parentInvoiceGenerator.writeDebugMessage(2, "Garment Rent Specification: " + customer.getGarmentRentSpecification());
		try {
			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// A true result from the delivery-scheme procedures is returned directly.
			if (deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(invoiceDate, customer.getID(), true, false)) {
				return true;
			} else {
				parentInvoiceGenerator.writeWarningLOG(TAB + TAB + "Customer " + customer.getNumber()
						+ ": Customer is not visited on this date");
				return false;
			}
		} catch (Exception ex) {
			parentInvoiceGenerator.writeErrorLOG(TAB + TAB + ex.getMessage());
			return false;
		}

	}

	// #########################################################
	@SuppressWarnings("unchecked")
	@Override
	protected List<?> collect(CustomerCollection name) throws ServerArchipelException {
		// The parameters, customer and invoice date are read once at the start of each call,
		// whichever collection is requested.
		InvoiceParametersForCustomerDTO param = getParam();
		Customer customer = param.getCustomer();
		Date invoiceDate = getGlobalParam().getInvoiceDate();
		// Looked up on every call, but only the ticket cases dereference it, so a missing entry
		// under key "30" fails only those cases.
		Status statusWTicket = (Status)getInvoiceEntities().getStatusWeighingTicket().get("30");

		// Read once per call but used only by the two pool-loss cases.
		int lossForPoolMethod = getSettingOrModule().getLossForPoolMethod(); 		
		
		switch (name) {

		case PLPC:
			return pdProductListPerCustomer.getPLPCToInvoice(customer, invoiceDate
							, getInvoiceEntities().getPlantLanguage().getID());

		case OLD_PLPC:

			return pdProductListPerCustomer.getPLPCForLossChargesToInvoice(customer, invoiceDate
							, getInvoiceEntities().getPlantLanguage().getID());

		// The stay-based loss setting is passed as a boolean: true only when CHARGELOSSUSINGSTAY
		// equals 1.
		case OLD_WEARERINV:
			return pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(customer.getID(),
					invoiceDate, getSettingOrModule().getWeeksWarnLossCharge(), false, null, 
					getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1);

		case DELIVERYNOTE:
			return getDeliveryNotes(param, customer, invoiceDate);

		// Rent and loss both use getWearerInventories; the boolean decides whether the stay-based
		// loss setting is applied.
		case WEARERINVENTORIES:
			return getWearerInventories(param, customer, invoiceDate, true);
		
		case WEARERINVENTORIES_FOR_LOSS:
			return getWearerInventories(param, customer, invoiceDate, false);
			
		case REPL_WI_ID:
			return getRepl_WI_IDs(invoiceDate);
		
		// Whether delivered-quantity-per-inventory is active changes which wearer inventories are
		// returned for lease washing.
		case WEARERINVENTORIES_FOR_WASH:
			return pdWearerInventory.getWearerInvForLeaseWashToInvoice(customer.getID(), invoiceDate, 
					getSettingOrModule().isModuleDeliveredQtyPerInventory());
			
		// Depends on the DELIVERYNOTE initial collection, which it reads through
		// getInitialCollection.
		case DELIVERYSCAN_FOR_WASH:
			return getDeliveryScanForWash(customer);
			
		case WEIGHINGCATEGORYPERCUSTOMER:
			return pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate);
		// Soil and clean tickets differ only in the boolean argument, true for soil and false for
		// clean. Both are restricted to the status under key "30" and the current business unit.
		case SOILTICKET:
			return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(),
					true, session.getCurrentBusinessUnit().getID(),invoiceDate,false);
		// The ticket-line queries mirror the ticket queries with the same soil/clean boolean,
		// status and business unit.
		case SOILTICKETLINES:
			return pdWeighingTicketLine.getLinesToInvoice(customer.getID(),
					statusWTicket.getID(), true, session.getCurrentBusinessUnit().getID(),invoiceDate);
		case CLEANTICKET:
			return pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWTicket.getID(), 
					false, session.getCurrentBusinessUnit().getID(), invoiceDate, false); 
		case CLEANTICKETLINES:
			return pdWeighingTicketLine.getLinesToInvoice(customer.getID(),statusWTicket.getID(), 
					false, session.getCurrentBusinessUnit().getID(),invoiceDate);
		case SALESHISTORYLINES:
			return pdGarmentSalesHistory.getLinesToInvoice(session
					.getCurrentBusinessUnit(), customer, invoiceDate);
		case SALES_CREDIT_NOTELINES:
			return getSalesAndCreditNoteLines(param, customer);

		// Looks up outstanding cash-delay transactions by the customer's debtor ID plus the
		// customer ID.
		case ARTRANSACTION:
			return pdARTransaction.getOutstandCashDelayTransactions(
					customer.getDebtor().getID(), customer.getID());

		case EMBLEMHISTORY:
			return pdEmblemHistory.getLinesToInvoice(session
					.getCurrentBusinessUnit(), customer, invoiceDate);
		// These three cases run the identical query; they stay separate because each result is
		// flagged by a different setLinesToInvoiced variant.
		case ISSUEHISTORY:
			return pdIssueHistory.getLinesToInvoice(session
					.getCurrentBusinessUnit(), customer, invoiceDate);
		case ISSUEHISTORY_FOR_SPECIALSIZECHARGE:
			return pdIssueHistory.getLinesToInvoice(session
                            .getCurrentBusinessUnit(), customer, invoiceDate);
		case ISSUEHISTORY_FOR_EXCHANGECHARGE:
			return pdIssueHistory.getLinesToInvoice(session
                            .getCurrentBusinessUnit(), customer, invoiceDate);
		// Restocking is requested with a single charge type and a false flag, while
		// getRemainValueLines passes a list of types and true to the same data-access object.
		case RESTOCKINGLINES:
			return pdOutOfCirculationHistory.getLinesToInvoice(session
					.getCurrentBusinessUnit(), customer, invoiceDate,
					2 /* Restocking Charge */, false);

		// Miscellaneous charges are filtered by customer, business unit and invoice date, with 0
		// as the second argument.
		case MISCLINES:
			return pdMiscellaneousCharge.getNotInvoicedLines(customer.getID(),
					0, session.getCurrentBusinessUnit().getID(), invoiceDate);

		case REMAINING_VALUE:
			return getRemainValueLines(customer, invoiceDate);
			
		//Uniforms Projects(Lease)	
		case SQLEASEITEMSLINES:
			// calculate sq-charge [SQLease], lines collected in the next row
			if (isInvoiceLineTypeDefined(22)) {
				// Runs the lease calculation first, so lines it creates are already stored when
				// the query below reads them. When line type 22 is undefined, only existing lease
				// lines are returned.
				StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
				sqProcess.runSQLeaseFromInvoicing(customer.getID());
			} 
			return pdSQLease.getLinesToInvoiceForCustomer(customer.getID(), session.getCurrentBusinessUnit().getID());
		// Repair lines are read per business unit, customer and invoice date; their flagging later
		// has its own skip flag.
		case REPAIRLINES:
			return pdRepairHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), customer, invoiceDate);
		case INSURANCELINES_PER_PSFM:
			return getInsuranceLines(customer, invoiceDate);
		case WERERINVENTORY_CREDITS:
			return pdWearerInventory.getAllWearerInventoriesWithCredits(customer.getID());
		// The returned list always holds exactly one element, the query result itself, not the
		// rows spread out. The non-unique garment case does the same, while the non-garment case
		// returns the query result directly.
		case MBYO_UNIQUE_GARMENTS: { 
			List listMBYOUniqueGarments = new ArrayList();
			listMBYOUniqueGarments.add(pdUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
			return listMBYOUniqueGarments;

		}
		case MBYO_NONUNIQUE_GARMENTS: { 
			List listMBYONonUniqueGarments = new ArrayList();
			listMBYONonUniqueGarments.add(pdNonUniqueItemMBYO.getLinesToInvoice(customer.getID(), invoiceDate));
			return listMBYONonUniqueGarments;
		}
		case MBYO_NONGARMENTS:
			return pdNonGarmentMBYO.getLinesToInvoice(customer.getID(), invoiceDate);
		// Reads the delivery-note IDs from the parameters, which createSalesInvoice sets for each
		// group, so the same call yields different lines per sales note.
		case WORKORDERSFORSALES:
			return pdWorkOrderLine.getLinesToInvoiceForSalesOrder(param.getInvoiceBU(),
					param.getCustomer(), param.getDeliveryNotesIDs(), getSettingOrModule().getSettingEmblemsOnSalesNote() == 1, 
					param.getStartDate());
		// Pool loss and pool credit use one query; true selects loss lines and false selects
		// credit lines, each with the configured pool method.
		case UILOSSFORPOOL:
			return pdUniqueItemLoss.getUniqueItemLossToDirectInvoice(customer.getID(), invoiceDate, 
					true, lossForPoolMethod);
		case UICREDITFORPOOL:
			return pdUniqueItemLoss.getUniqueItemLossToDirectInvoice(customer.getID(), invoiceDate, 
					false, lossForPoolMethod);
		case PLPCFORLOSSPOOL: 
			return pdProductListPerCustomer.getPLPCToInvoiceLOSSPOOL(customer, invoiceDate, 
					getInvoiceEntities().getPlantLanguage().getID());
		case INACTIVE_REPLACED_NO_LONGER_CHARGED_WI:
			return getInactiveReplacedNoLongerToBeChargedWI(customer.getID(), invoiceDate);
		// Any collection name without a case fails immediately, naming this class, so adding an
		// enum value requires a case here.
		default:
			throw new IllegalArgumentException("Collection "+name+" not implemented!!! Check "
					+this.getClass().getName()+".collect method");
		}

	}

	// ###########################################################
	private ArrayList<CustomerProdSizeFM> getInsuranceLines(Customer customer, Date invoiceDate) throws ServerArchipelException {
		
		// Stays null, not an empty list, when no branch assigns it. Callers therefore see null for
		// a customer not billed that day or already invoiced this week.
		ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
		
		// With US delivery days the customer must be billed on the invoice date. Otherwise the
		// data come from status-quo circulation and are skipped when another invoice exists this
		// week.
		if (getSettingOrModule().isDeliveryDaysUS()) {
			if (isBilledOnDay(customer, invoiceDate)) {
				// Insurance method 1 charges items in circulation; any other value charges the
				// maximum inventory. Example: method 2 on a billing day calls
				// getMaxInventoryPerPSFM.
				if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
					// only in circulation
					insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(customer.getID(), invoiceDate);
				} else {
					// max inventory
					insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(customer.getID(), invoiceDate);
				}
			}
		} else { // from StatusQuo
			if (!invoiceEntities.isOtherGenerateInvoiceForThisWeek()) {
				if (getSettingOrModule().getInvoiceInsuranceMethod() == 1) {
					// only in circulation
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(customer.getID(), invoiceDate);
				} else {
					// max inventory
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(customer.getID(), invoiceDate);
				}
			}
		}
		
		return insuranceLinesPerPSFM;
	}

	// #########################################################
	private List<?> getRemainValueLines(Customer customer, Date invoiceDate) throws ServerArchipelException {
		
		// out-of-circulation causes that are charged with the remaining value
		ArrayList<Integer> allowedChargeTypes = new ArrayList<Integer>();
		// Only out-of-circulation causes 1, 4 and 3 qualify for remaining-value lines, and the
		// query is told with true to apply this list.
		allowedChargeTypes.add(Integer.valueOf(1));
		allowedChargeTypes.add(Integer.valueOf(4));
		allowedChargeTypes.add(Integer.valueOf(3));
		
		return pdOutOfCirculationHistory.getLinesToInvoice(session.getCurrentBusinessUnit(), 
				customer, invoiceDate, allowedChargeTypes, true);
	}

	// #########################################################
	private List<?> getSalesAndCreditNoteLines(InvoiceParametersForCustomerDTO param, Customer customer)
			throws ServerArchipelException {
		
		// The route check stays on unless US delivery days are active and direct-invoice handling
		// is 1 or 2. Example: handling 0 keeps the check on.
		boolean shouldCheckRoute = true;
		if(getSettingOrModule().isDeliveryDaysUS() && (getSettingOrModule().getDirectInvoiceHandlingCharges() == 1 
				|| getSettingOrModule().getDirectInvoiceHandlingCharges() == 2)) {
			shouldCheckRoute = false;
		}

		// The route control must carry a route, because its ID is passed straight into the query.
		RouteControl routeControl = param.getRouteControl();
		return pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(session.getCurrentBusinessUnit()
				, customer, routeControl.getRoute().getID(), false,
				getSettingOrModule().getSettingEmblemsOnSalesNote() == 1,
				shouldCheckRoute);
	}

	// #########################################################
	private List<?> getDeliveryScanForWash(Customer customer)	throws ServerArchipelException {
		
		// Copies the delivery-note collection into a new typed list before handing it to the scan
		// query.
		ArrayList<PackingNote> deliveryNotes = new ArrayList<PackingNote>();
		deliveryNotes.addAll((Collection<? extends PackingNote>) getInitialCollection(CustomerCollection.DELIVERYNOTE));
		
		return pdDeliveryScan.getDeliveryScansPerWearerToInvoice(deliveryNotes, getInvoiceEntities().getPlantLanguage().getID(), customer);
	}
	
	// #########################################################
	private List<?> getWearerInventories(InvoiceParametersForCustomerDTO param, Customer customer,
			Date invoiceDate, boolean neededForRent) throws ServerArchipelException {
		// The route's driving date, not the invoice date, is passed as the driving-date argument.
		RouteControl routeControl = param.getRouteControl();
		// Combined with the company WMU setting, so both must hold for the all-garments rent mode
		// to be requested.
		boolean allGarmentRentSecification =  isAllGarmentRentSpecification(customer);
		
		boolean sampleInvoice=param.isSampleInvoice();

		// Used only for loss: when neededForRent is true the query gets false here, whatever the
		// setting.
		boolean chargeLossBasedOnStay = getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;
		// get all wi's of the customer and check 'still to be charged' indicator
		return pdWearerInventory.getWearerInvToInvoice(customer.getID(), invoiceDate, false,
						routeControl.getDrivingDate(),
						getSettingOrModule().isForCompanyWMU()&& allGarmentRentSecification, null, sampleInvoice,
						neededForRent ? false : chargeLossBasedOnStay, // !!! only for loss charge
						null,
						neededForRent);
	}

	/**
	 * True only for garment rent specifications 1, 2, 3, 4 and 6. Example: 5 returns false, as
	 * does any value outside these five.
	 */
	public static boolean isAllGarmentRentSpecification(Customer customer){
		return (customer.getGarmentRentSpecification() == 1 
				|| customer.getGarmentRentSpecification() == 2 
				|| customer.getGarmentRentSpecification() == 3 
				|| customer.getGarmentRentSpecification() == 4 
				|| customer.getGarmentRentSpecification() == 6);	
	}

	/**
	 * Returns replacing wearer-inventory IDs that are still to be charged but have no invoicable
	 * items in circulation. The list is empty when charging replaced products is off or there are
	 * no wearer inventories.
	 */
	@SuppressWarnings("unchecked")
	private List<?> getRepl_WI_IDs(Date invoiceDate)
			throws ServerArchipelException {

		// A copy is sorted, so the initial collection's own order is untouched.
		ArrayList<WearerInventory> wearerInventories = new ArrayList<WearerInventory>();
		wearerInventories.addAll((Collection<? extends WearerInventory>) getInitialCollection(CustomerCollection.WEARERINVENTORIES));
		ArrayList<Long> notInvoicedReplacingWI = new ArrayList<Long>();

		if (getSettingOrModule().isChargeReplacedProduct() && !wearerInventories.isEmpty()) {

			// make sure the replacing wi-records which have not been generated
			// are collected
			Collections.sort(wearerInventories, new MyWearerInventoryComparator());
			WearerInventory wInventory;
			for (Iterator it = wearerInventories.iterator(); it.hasNext();) {
				wInventory = (WearerInventory) it.next();

				// Only entries flagged "Y" are considered; "N" and null entries are skipped.
				if ("Y".equals(wInventory.getReplStillToBeCharged())) {
					// Passes false here, whereas getInactiveReplacedNoLongerToBeChargedWI passes
					// true to the same lookup.
					long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wInventory.getID(), false);
					// An ID of zero or below means no replacement was found, so nothing is
					// recorded.
					if (replWiID > 0) {

						// The replacing inventory is recorded only when it has no invoicable items
						// in circulation, the opposite test to
						// getInactiveReplacedNoLongerToBeChargedWI.
						boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate);
						if (!considerRepl) {
							// unique-items could have been lost meanwhile
							if (!notInvoicedReplacingWI.contains(replWiID)) {
								notInvoicedReplacingWI.add(replWiID);
							}
						}
					}
				}
			}

		}
		return notInvoicedReplacingWI;
	}

	/**
	 * Collects the replaced WearerInventories still to be charged which have
	 * not been included in the list of wearer-inventories fetched for the
	 * current invoice, but whose replacing WI has invoicable items in
	 * circulation.<br/>
	 * These wearer-inventories would otherwise be missed if only the replacing
	 * WI was found in the list of wearer-inventories for current
	 * customer-invoice.
	 */
	private List<WearerInventory> getInactiveReplacedNoLongerToBeChargedWI(long customerId, Date invoiceDate)
			throws ServerArchipelException {
		List<WearerInventory> outputList = new ArrayList<WearerInventory>();
		// Builds a set of the IDs already being invoiced, so membership is tested in constant time
		// for each replaced inventory.
		Set<Long> wiIdsToInvoice = getInitialCollection(CustomerCollection.WEARERINVENTORIES).stream()
				.map(PersistentObject::getID).collect(Collectors.toSet());

		for (WearerInventory wi : pdWearerInventory.getReplacedWearerInvStillToBeCharged(customerId)) {
			// Inventories already in the invoice list are skipped, so this collection never
			// duplicates them.
			if (wiIdsToInvoice.contains(wi.getID())) {
				continue;
			}

			// Uses true for this lookup, unlike getRepl_WI_IDs, which passes false.
			long replWiID = pdWearerInventory.getReplacementWearerInventoryID(wi.getID(), true);
			if (replWiID > 0) {
				boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(replWiID, invoiceDate);
				// Included only when the replacing inventory still has invoicable items in
				// circulation on the invoice date.
				if (considerRepl) {
					outputList.add(wi);
				}

			}
		}

		return outputList;
	}

	/**
	 * Puts "Y" before "N" and "N" before null in the repl-still-to-be-charged flag; equal flags
	 * compare as 0. Example: comparing "N" with null returns -1, and null with "Y" returns 1.
	 */
	protected static class MyWearerInventoryComparator implements Comparator, Serializable {

		@Override
		public int compare(Object o1, Object o2) {
			WearerInventory wi1 = (WearerInventory) o1;
			WearerInventory wi2 = (WearerInventory) o2;
			if ("Y".equals(wi1.getReplStillToBeCharged())
					&& !"Y".equals(wi2.getReplStillToBeCharged())) {
				return -1;
			}
			if ("N".equals(wi1.getReplStillToBeCharged())
					&& wi2.getReplStillToBeCharged() == null) {
				return -1;
			}
			if (wi1.getReplStillToBeCharged() == null
					&& wi2.getReplStillToBeCharged() != null) {
				return 1;
			}
			if ("N".equals(wi1.getReplStillToBeCharged())
					&& "Y".equals(wi2.getReplStillToBeCharged())) {
				return 1;
			}
			return 0;
		}

	}

	// #################################################################

	protected void actionsAfterSwitchingCustomer() {
		// to be used for those customer specific info that are fetched
		emptyBasicInfoListsPerCustomer();
	}

	// ###############################
	private void emptyBasicInfoListsPerCustomer() {

	}

	// #####################################################################
	private void logCustomerInformation(Customer customer)  {
		// At debug level 0 nothing is built or written; otherwise the message is written at the
		// configured level.
		try {
			if (getSettingOrModule().getDEBUG_LEVEL() == 0) {
				return;
			}
			parentInvoiceGenerator.writeDebugMessage(getSettingOrModule().getDEBUG_LEVEL(),
							"Customer information: DateActive ="
									+ customer.getDateActive() 
									+ ";DateInactive = "
									+ customer.getDateInactive()
									+ ";\n                    SPLITINVOICES = "
									+ customer.getSplitInvoices()
									+ ";\n                    INVOICEADDRESS = "
									+ customer.getInvoiceAddress()
									+ ";\n                    InvoiceFrequency = "
									+ customer.getInvoiceFrequency().getID()
									+ ";\n                    Extraname1 = "
									+ customer.getExtraname1()
									+ ";Extraname2 = "
									+ customer.getExtraname2()
									+ ";\n                    GarmentRentSpecification = "
									+ customer.getGarmentRentSpecification()
									+ ";\n                    Currency:CODE = "	 
									+ customer.getCurrency().getCode()
									+ ";Decimals = "
									+ customer.getCurrency().getDecimals()
									+ ";InvAmtDecimals = "
									+ customer.getCurrency().getInvoiceAmountDecimals()
									+ ";\n                    LanguageID = "
									+ customer.getLanguage().getID()
									+ ";\n                    RentPeriod = "
									+ customer.getRentPeriod()
									+ ";\n                    EmblemSpecification = "
									+ customer.getEmblemSpecification()
									+ ";\n                    InsurancePriceType = "
									+ customer.getInsurancePriceType()
									+ ";\n                    GarmentInsurance = "
									+ customer.getGarmentInsurance()
									+ ";\n                    States="
									+ customer.getStates()
									+ ";CityTaxAuthority = "
									+ customer.getCityTaxAuthority()
									+ ";CountyTaxAuthority = "
									+ customer.getCountyTaxAuthority()
									+ ";\n                    MinimumInvoiceAmount = "
									+ customer.getMinimumInvoiceAmount()
									+ ";\n                    DirectInvDeliveries = "
									+ customer.isDirectInvDeliveries()
									+ (customer.getCustomerLockerManagement() != null ? 
											"\n                    CustomerLockerManagement: ChargeRent ="
											+ customer.getCustomerLockerManagement().getChargeRent()
											+ ";FixedNumberBank ="
											+ customer.getCustomerLockerManagement().getFixedNumberBank()
											+ ";ChargeService ="
											+ customer.getCustomerLockerManagement().getChargeService()
											:
											"\n                    CustomerLockerManagement = NULL "));
				
		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown so the caller can stop the run. Any other exception, such
			// as one from a null currency or language, is logged only and does not stop invoicing.
			throw pce;
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("Cannot_write_to"));
		}
	}

	// #####################################################################
	@Override
	protected void resetInvoiceEntities() {
		// Clears the per-customer invoice entities, the same reset the credit-loss path performs
		// before it starts.
		getInvoiceEntities().resetInvoiceEntitiesForCustomer();
	}

	// #####################################################################
	@Override
	protected void updateProcessedCustomerCollection(InvoiceHeader invoiceHeader
			, ProcessedCustomerCollections processedInvoiceEntities) throws ServerArchipelException {
		// Sample invoices only get a sample number, and their invoice number becomes the header
		// ID. No source document is flagged, so the same records stay available for a real
		// invoice.
		if (parameters.isSampleInvoice()) {
			pdInvoiceHeader.updateSampleInvoiceNumber(invoiceHeader);
			invoiceHeader.setInvoiceNumber(invoiceHeader.getID());
		} else {
			// Regular invoices flag every consumed source record; the header must already be
			// saved, because its ID is written onto those records.
			updateInvoiceSourceDocuments(processedInvoiceEntities, invoiceHeader, 
					getInvoiceEntities(), parameters.getRouteControl());
		}

	}

	// #####################################################################
	private void updateInvoiceSourceDocuments(ProcessedCustomerCollections processedInvoiceEntities
			, InvoiceHeader invoiceHeader
			, InvoiceEntities invoiceEntities
			, RouteControl routeControl) throws ServerArchipelException {
		//
		// pick up packing notes
		if (processedInvoiceEntities.getProcessedDeliveryNotes() != null) {
			// Delivery notes are flagged only when the processed list is not null. The billing-day
			// adjustments below run only inside that check.
			pdPackingNote.setDeliveryNotesToInvoiced(
					processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader);
			
			// update the delivery notes for billing-day-only customers
			if (getSettingOrModule().getBm4BillOnBDayOnly() == 1) { 
				// With BM4 bill-on-billing-day set to 1, the delivery notes are reworked using the
				// per-product-list billing-day map.
				updateDeliveryNotesForBM4(processedInvoiceEntities, invoiceHeader, invoiceEntities.getBm4PlpcBillingDay());
			} 
			
			// Expects a non-null map; the one-time-ordering rework runs only when it has entries.
			if (!invoiceEntities.getOneTimeOrderPLPCBillingDay().isEmpty()) { 
				updateDeliveryNotesForOneTimeOrdering(processedInvoiceEntities, invoiceHeader, invoiceEntities.getOneTimeOrderPLPCBillingDay());
			} 
			
		}

		// pick up weighing-tickets [for soils and clean]
		pdWeighingTicket.setWeighingTicketsToInvoiced(
				processedInvoiceEntities.getProcessedSoilTickets(), invoiceHeader);
		// Soil and clean tickets are flagged with the same call, without any skip flag.
		pdWeighingTicket.setWeighingTicketsToInvoiced(
				processedInvoiceEntities.getProcessedCleanTickets(), invoiceHeader);

		
		
		// pick up LAUNDRY and SALES begins
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			// update garment sales history
			pdGarmentSalesHistory.setLinesToInvoiced(
					processedInvoiceEntities.getSalesHistoryLines(), invoiceHeader);
		}
		// end update sales

		pdWearerInventory.updateSwingSuitSetCharged(
				processedInvoiceEntities.getProcessedWearerInventories(), (short) 1, (short) 2);
		// update (flag) 'ReplStillToBeCharged' in the table wearerInventories
		pdWearerInventory.updateReplStillToBeCharged(
				processedInvoiceEntities.getProcessedWearerInventories());

		// misc
		pdMiscellaneousCharge.setLinesToInvoiced(
				processedInvoiceEntities.getMiscLines(), invoiceHeader);
		// update the canceled lines
		pdMiscellaneousCharge.setCancelledLinesToInvoiced(invoiceHeader);

		// The garment-level skip flag controls issue histories, emblem histories and restocking
		// lines together. Remaining value and repairs each have their own flag below.
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			// issue
			pdIssueHistory.setLinesToInvoiced(
					processedInvoiceEntities.getIssueHistories(), invoiceHeader);
			pdIssueHistory.setLinesToInvoicedForSpecialSizeCharge(
					processedInvoiceEntities.getIssueHistoriesForSpecialSizeCharge(), invoiceHeader);
			pdIssueHistory.setLinesToInvoicedForExchangeCharge(
					processedInvoiceEntities.getIssueHistoriesForExchangeCharge(), invoiceHeader);

			// emblem
			pdEmblemHistory.setLinesToInvoiced(
					processedInvoiceEntities.getEmblemHistories(), invoiceHeader);

			// restock
			pdOutOfCirculationHistory.setLinesToInvoiced(
					processedInvoiceEntities.getRestockingLines(), invoiceHeader);
		}

		// When set, remaining-value lines remain unflagged and so are still open for a later
		// invoice.
		if (!invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			// remaining value
			pdOutOfCirculationHistory.setLinesToInvoiced(
					processedInvoiceEntities.getRemainingValueLines(), invoiceHeader);
		}

		// sq-lease
		pdSQLease.setLinesToInvoiced(
				processedInvoiceEntities.getSqLeaseItemsLines(), invoiceHeader);

		// stock-charge
		pdSQStockCharge.setLinesToInvoiced(invoiceHeader.getCustomer().getID(),
				session.getCurrentBusinessUnit().getID(), invoiceHeader.getID());

		// repair
		if (!invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			// Repair lines follow their own skip flag, separate from the issue and restocking
			// group.
			pdRepairHistory.setLinesToInvoiced(
					processedInvoiceEntities.getRepairLines(), invoiceHeader);
		}
	
		// update wearer-inventories: InvoiceLineLoss [wi charged for loss charge]
		pdWearerInventory.updateLossInvoiceLine(
				processedInvoiceEntities.getProcessedLossWearerInventories());
		// update wearer-inventories charged based on Max Inventory
		pdWearerInventory.updateLossInvoiceLine(
				processedInvoiceEntities.getProcessedLossWearerInventoriesBasedOnMax());
		
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			// The decrease list may be null, so it is checked before being passed on.
			if (processedInvoiceEntities.getProcessedLossDecreaseWearerInventories() != null) {
				pdWearerInventory.updateLossInvoiceLine(
						processedInvoiceEntities.getProcessedLossDecreaseWearerInventories());
			}
		}
		
		// Read once and passed to every loss update that follows, so all of them use the same
		// stay-based mode.
		boolean updateBasedOnStay = getSettingOrModule().getIntSystemSetting("CHARGELOSSUSINGSTAY") == 1;
		// The loss list is always applied. The decrease list below uses another overload with the
		// invoice date and false, and only when the garment skip flag is off.
		pdUniqueItemFixedInfo.updateLossInvoiceLine(
				processedInvoiceEntities.getProcessedLossWearerInventories(), updateBasedOnStay);
		
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItemFixedInfo.updateLossInvoiceLine(
					processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(), 
					invoiceHeader.getInvoiceDate(),
					updateBasedOnStay,
					false);
		}
		
		// The R variant of the processed loss list goes to unique items, with the invoice date and
		// stay mode.
		pdUniqueItem.updateLossInvoiceLine(
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(),
				invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItem.updateLossDecreaseInvoiceLine(
					processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), updateBasedOnStay);
		}
		
		// Non-pool unique items and non-unique items receive both the plain and the R loss lists
		// in one call each.
		pdUniqueItemNonPool.updateChargedForLoss(
				processedInvoiceEntities.getProcessedLossWearerInventories(),
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(),
				invoiceHeader.getInvoiceDate(), 
				updateBasedOnStay);
		
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(
					processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate(), 
					updateBasedOnStay);
		}
		
		pdNonUniqueItem.updateChargedForLoss(
				processedInvoiceEntities.getProcessedLossWearerInventories(),
				processedInvoiceEntities.getProcessedLossWearerInventoriesR(),
				invoiceHeader.getInvoiceDate());
		
		if (!invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			pdNonUniqueItem.updateChargedForLossDecreaseInv(
					processedInvoiceEntities.getProcessedLossDecreaseWearerInventories(),
					invoiceHeader.getInvoiceDate());
		}
				
		// Delivered-quantity rows are tied to the header ID and the route's driving date.
		pdDeliveredQtyPerInventory.setLinesToInvoiced(invoiceHeader.getID(), 
				processedInvoiceEntities.getProcessedWearerInventoriesForDeliveredQty(), 
				routeControl.getDrivingDate());
		
		// update sales/credit notes 
		pdWorkOrder.setLinesToInvoiced(
				processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader);		
		
		// With the TRADE module, sales-order garment sales histories drive packing-note lines,
		// sales history, packing-note status and stop services. Without it, sales history is
		// flagged from work orders.
		if (hasModule(ABSModules.TRADE)) {
			if (processedInvoiceEntities.getGshForSalesOrderLinesInvoiced() != null 
					&& !processedInvoiceEntities.getGshForSalesOrderLinesInvoiced().isEmpty()) {
				// Packing-note lines and sales history are flagged first; then the affected
				// packing notes are looked up from those same lines.
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				// update packingnote and invoicestatus and sales order
				ArrayList<Long> deliveryNotesForSales = (ArrayList<Long>) pdPackingNoteLine.getPackingNoteFromSalesOrder(processedInvoiceEntities.getGshForSalesOrderLinesInvoiced(), invoiceHeader);
				// Passes the parameters' stop when parameters exist and null otherwise.
				pdPackingNote.updateInvoiceStatus(deliveryNotesForSales, parameters != null ? parameters.getStop() : null);
				
				// May reset the invoiced stop from a special delivery to a regular one.
				updateSpecialStopServices(deliveryNotesForSales);
			}
			
			if (processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced() != null
					&& !processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced().isEmpty()) {
				// Emblem lines of sales orders also update the emblem history, in addition to
				// sales history and packing-note lines.
				pdGarmentSalesHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				pdPackingNoteLine.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
				pdEmblemHistory.setLinesToInvoicedForSalesOrder(processedInvoiceEntities.getGshForSalesOrderLineEmblemsInvoiced(), invoiceHeader);
			}
		} else {
			pdGarmentSalesHistory.setLinesToInvoicedForWO(
					processedInvoiceEntities.getSalesAndCreditNotesInvoiced(), invoiceHeader); 		}

		if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) { 
			// The three buyout lists are written back only under the MERCHANDISEBUYOUTCHARGE
			// module, matching the generation guard in doGenerateInvoiceLines.
			pdUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedUniqueItemMBYO());
			pdNonUniqueItemMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonUniqueItemMBYO());
			pdNonGarmentMBYO.updateMBYOInvoiceLine(invoiceEntities.getProcessedInvoiceEntities().getProcessedNonGarmentItemMBYO());
		}
		
		// Runs after all source records are flagged, with the "SEQ_CONSIGNMENT_" prefix passed as
		// given.
		pdInvoiceHeader.updateInvoiceNumber(invoiceHeader, "SEQ_CONSIGNMENT_");
		
		// customer audit reports
		if(getSettingOrModule().isModuleCUSTOMERAUDITREPORTS()) {
			// Audit changes are recorded only with the audit-report module and US delivery days,
			// and only on a matching linen delivery day.
			if(getSettingOrModule().isDeliveryDaysUS()) {
				// on a linen billing day, record the customer/wearer changes
				ArrayList deliveryDays = pdCustomer.loadDeliveryDays(invoiceHeader.getCustomer().getID(), 1);
				
				// The invoice date's day of week is compared with each delivery day's number.
				int day = ABSDateUtils.getABSDayOfWeek(invoiceHeader.getInvoiceDate());
				if(deliveryDays!=null && !deliveryDays.isEmpty()) {
					for (Iterator it = deliveryDays.iterator(); it.hasNext();) {
						DeliveryDay dd = (DeliveryDay) it.next();
						// Each entry of type 'B' on that day triggers the update, so two matching
						// entries would call it twice.
						if(dd.getDeliveryType()=='B' && dd.getDayNumber()==day) {
							pdInvoiceHeader.updateChanges_Customer_Wearer(invoiceHeader.getID(), 
									  invoiceHeader.getCustomer().getID(), 
                                      invoiceHeader.getInvoiceDate());
						}
					}
				}
				
			} 
		} 
		
		// Credit lines are stamped with false and pool-loss lines with true, each only when its
		// list is non-empty.
		if (hasModule(ABSModules.LOSSFORPOOL)) {
			// Update invoice-header for loss for pool
			if (invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit() != null 
					&& !invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit().isEmpty()) {
				pdUniqueItemLoss.setLinesInvoiced(invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit(),
				invoiceHeader.getID(), false);
			} 

			if (invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool() != null 
					&& !invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool().isEmpty()) {
				pdUniqueItemLoss.setLinesInvoiced(invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool(),
				invoiceHeader.getID(), true);
			}
		}
		
		// Each not-charged line receives the saved header ID before it is created, so every stored
		// row points to this invoice.
		if (!ABSSystemUtils.isEmpty(invoiceEntities.getProcessedInvoiceEntities()
							.getNotChargedInvoiceLineCollection())
		) {
			for (NotChargedInvoiceLine notChargedInvoiceLine : invoiceEntities.getProcessedInvoiceEntities()
							.getNotChargedInvoiceLineCollection()
			) {
				notChargedInvoiceLine.setInvoiceHeaderID(invoiceHeader.getID());
				pdNotChargedInvoiceLine.create(notChargedInvoiceLine);
			}
		}
		
	}

	private void updateSpecialStopServices(ArrayList<Long> deliveryNotesForSales) throws ServerArchipelException {
		// Nothing to do when no delivery notes came from sales orders or no parameters exist.
		if (deliveryNotesForSales.isEmpty() || parameters == null) {
			return;
		}

		Stop invoiceStop = parameters.getStop();
		// A stop with services value 1 is reset to 0 in the STOP table's SERVICES column, and the
		// change is logged with the stop number.
		if (invoiceStop != null && invoiceStop.getServices() == 1) {
			pdStop.updateColumn("STOP", "SERVICES", invoiceStop.getID(), Integer.valueOf(0));
			writeMessageLOG(TAB + String.format(
					"The invoiced stop number [ %d ] assigned for sales delivery note is a special delivery stop and has been changed to regular delivery.",
					Integer.valueOf(invoiceStop.getStopNumber())));
		}
	}

	private void updateDeliveryNotesForBM4(ProcessedCustomerCollections processedInvoiceEntities, 
			InvoiceHeader invoiceHeader, Map<Long, Boolean> bm4PlpcBillingDay) throws ServerArchipelException {
		
		// Delivery-note lines are first updated for the billing days in the map, then packing-note
		// lines are inserted for this header with true.
		pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(
				processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, bm4PlpcBillingDay);
        
        pdPackingNote.insertPNLForInvoiceHeader(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, true);
        
        // Wash-line header links are removed before they are updated again for the same header ID,
        // so the update runs on cleared links.
        pdPackingNoteLine.removeInvoiceHeaderForDeliveredWashLines(invoiceHeader.getID());
        
        pdPackingNoteLine.updateInvoiceHeaderForDeliveredWashLines(invoiceHeader.getID());
	}
	
	private void updateDeliveryNotesForOneTimeOrdering(ProcessedCustomerCollections processedInvoiceEntities, 
			InvoiceHeader invoiceHeader, Map<Long, Boolean> oneTimeOrderingBillingDay) throws ServerArchipelException {
		
		 // Same first two steps as the BM4 case but with false, and without the wash-line steps.
		 pdPackingNote.updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, oneTimeOrderingBillingDay);
         
         pdPackingNote.insertPNLForInvoiceHeader(processedInvoiceEntities.getProcessedDeliveryNotes(), invoiceHeader, false);
        
	}
	// ###############################
	@Override
	protected InvoiceHeader createSalesInvoice(InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {
		
		// Without a debit header there is nothing to copy, and null is returned.
		if(invoiceHeader == null) {
			return null;
		}
		
		// The copy keeps the debit header's state as the return value, while the shared
		// invoiceHeader is changed to type 4 and reused for every sales invoice below.
		InvoiceHeader standardInvoiceHeader = (InvoiceHeader)invoiceHeader.makeCopy();
		invoiceHeader.setInvoiceType(4);
		// Marks the parameters so the rest of the process knows these sales invoices are separate
		// from the route-stop invoice.
		parameters.setDifferentInvoiceFromSalesFromRSC(true);
		
		// Sales note IDs are collected into a set, so several lines of one note yield one ID.
		// Example: lines from notes 7, 7 and 9 give {7, 9}.
		List<WorkOrderLine> salesAndCreditNotesLines = (List<WorkOrderLine>) collect(CustomerCollection.WORKORDERSFORSALES);
		Set<Long> salesNoteIDs = salesAndCreditNotesLines.stream().map(line -> line.getWorkOrder().getID()).collect(Collectors.toSet());
		
		// Each map entry yields one sales invoice built from that note's delivery notes; an empty
		// or null map creates none.
		Map<Long, List<Long>> deliveryNotesIDsPerSalesNote = pdWorkOrder.getDeliveryNotesIDsPerSalesNote(salesNoteIDs);
		if(deliveryNotesIDsPerSalesNote != null && !deliveryNotesIDsPerSalesNote.isEmpty()) {
			for(Map.Entry<Long, List<Long>> deliveryNotesIDs: deliveryNotesIDsPerSalesNote.entrySet()) {
				// Lines are cleared before each group, so one group's lines never leak into the
				// next invoice.
				invoiceHeader.setInvoiceLines(new ArrayList<>());
				// Set before generation because collect(WORKORDERSFORSALES) and the
				// reference-number lookup both read these IDs.
				this.parameters.setDeliveryNotesIDs((ArrayList<Long>) deliveryNotesIDs.getValue());

				parameters.setDeliveryNotesIDs( (ArrayList<Long>) deliveryNotesIDs.getValue());
				
				// Lines must exist before doGenerateSalesInvoices, which saves only a header that
				// has lines.
				doGenerateSalesInvoiceLines();
				
				doGenerateSalesInvoices(invoiceEntities, parameters);

				// reset collection
				resetDataToProcess(CustomerCollection.WORKORDERSFORSALES);
				// The sales-order and credit-note processed lists are reset after each group, so
				// the next invoice does not flag the same records again.
				invoiceEntities.getProcessedInvoiceEntities().setGshForSalesOrderLineEmblemsInvoiced(null);
				invoiceEntities.getProcessedInvoiceEntities().setGshForSalesOrderLinesInvoiced(null);
				invoiceEntities.getProcessedInvoiceEntities().getSalesAndCreditNotesInvoiced().clear();
			}
		}

		// Cleared after the loop, so later collection calls are no longer restricted to the last
		// group's delivery notes.
		this.parameters.setDeliveryNotesIDs(null);
		parameters.setDeliveryNotesIDs(null);
		return standardInvoiceHeader;
	}
	
	private void doGenerateSalesInvoices(InvoiceEntities invoiceEntities,
			InvoiceParametersForCustomerDTO parameters) throws ServerArchipelException {

		// A null header or one without lines only logs a warning; nothing is saved or registered.
		if(invoiceHeader == null || invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()) {
			writeWarningLOG(TAB + "Nothing found to invoice for sales");
		} else {
			// set ref-no 
			String refNumber = pdWorkOrder.getReferenceNumberForInvoice(this.parameters.getDeliveryNotesIDs());
			// The purchase order is set only for a non-null, non-blank reference.
			if(refNumber != null && !refNumber.isBlank()) {
				invoiceHeader.setPurchaseOrder(refNumber);
			}
			// Saving replaces the shared header with the saved one, whose ID
			// updateProcessedCustomerCollection needs next.
			invoiceHeader = saveInvoiceHeaderAndLines(invoiceEntities, parameters);
			updateProcessedCustomerCollection(invoiceHeader, invoiceEntities.getProcessedInvoiceEntities());
			// Only positive invoice numbers are logged, but every saved header is passed to the
			// proxy and registered below.
			if(invoiceHeader.getInvoiceNumber() > 0) {
				writeMessageLOG(TAB + TAB + "Create sales invoice with invoice number :" + invoiceHeader.getInvoiceNumber());
			}
			addObjectToProxyPL(invoiceHeader.getInvoiceNumber());
			parentInvoiceGenerator.addInvoiceGenerated(invoiceHeader);
		}
	}
}
