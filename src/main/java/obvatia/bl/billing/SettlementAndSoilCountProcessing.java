package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.contract.ContractService;
import obvatia.bl.contract.EDI_O_Invoice;
import obvatia.bl.contract.RouteContractTransactionProcessing;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.RouteUniqueItemServiceTransactionProcessing;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.RagReason;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservices.ra.RAMobileInvoicing;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDVertexBatchControl;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.contract.IPDEDI_O_Invoice;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcessAlternative;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dal.scan.RagInBatchParameter;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SettlementNeedRefreshPageException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Spring service bean implementing MethodObject, whose runThroughProxy is used to reach this
 * bean's own transactional methods; all per-call state lives in locals and parameters, while the
 * fields hold only collaborators, data-access interfaces and caches.
 */
@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

	/**
	 * Used only to find the next delivery date with a route stop when a soil count must end up
	 * with a delivery date after today.
	 */
	private ContractService contractService;
	/**
	 * Called after every rental quantity adjustment with the ID of the adjustment's product list
	 * per distribution point entry.
	 */
	private ProductService productService;
	/**
	 * Processes deliveries and pickups during settlement, processes the correction notes made for
	 * rejects, and calculates the route on those notes.
	 */
	private DeliveryService deliveryService;

	/**
	 * Only used to log the case where no planned out date could be determined for a soil delivery
	 * variation.
	 */
	private ApplicationAccessService applicationAccessService;

	/**
	 * Creates next-week route controls, corrects the new route of undeliverable stops, and decides
	 * whether a loss line updates the customer product list; protected, so subclasses share it.
	 */
	protected BillingService billingService;

	/**
	 * Data-access interfaces, one per record type this class locks, reads or writes; every
	 * database step below goes through one of them.
	 */
	private IPDRouteControl pdRouteControl;
	private IPDRoute pdRoute;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDARTransactionType pdARTransactionType;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDSoilTicket pdSoilTicket;
	private IPDSoilTicketLine pdSoilTicketLine;
	private IPDSoilHistory pdSoilHistory;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDReasonCode pdReasonCode;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDRemitBatch pdRemitBatch;
	private IPDTaxGroup pdTaxGroup;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDPlant pdPlant;
	private IPDDeliveryScheme pdDeliveryScheme;
	private IPDProductListPerDistributionPoint pdPLPDP;
	private IPDPackingNote pdPackingNote;
	private IPDUnrelatedLoan pdUnrelatedLoan;
	private IPDStop pdStop;
	private IPDRouteStop pdRouteStop;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDTransportArticle pdTransportArticle;
	private IPDRagReason pdRagReason;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDCurrency pdCurrency;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDWearerInventory pdWearerInventory;
	private IPDSoilCount pdSoilCount;
	private IPDSoilCountLine pdSoilCountLine;
	private IPDProductFinishingMethod pdProductFinishingMethod;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDCashApplication pdCashApplication;
	private IPDBagTag pdBagTag;
	private IPDEmployee pdEmployee;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private IPDUniqueItemRoute pdUniqueItemRoute;
	private IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDContract pdContract;
	private IPDContractProduct pdContractProduct;
	private IPDProductConversionCPL pdProductConversionCPL;
	private IPDProductConversion pdProductConversion;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDPlantDepartment pdPlantDepartment;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	private IPDWashingProcessAlternative pdWashingProcessAlternative;
	private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	private IPDCleanroomBatch pdCleanroomBatch;
	private IPDContractCustomer pdContractCustomer;
	private IPDCustomerExtraInfo pdCustomerExtraInfo;
	private IPDVertexBatchControl pdVertexBatchControl;
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	private IPDWearer pdWearer;
	private IPDContact pdContact;

	/**
	 * Supplies status IDs by type and code and the automatic flags, so these lookups need no query
	 * per invoice.
	 */
	private AppServerCache appServerCache;

	/**
	 * Answers plant-specific module checks, the tax definition flag and single setting reads.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * TAB indents progress messages by nesting level and SP separates the parts of an error
	 * message.
	 */
	private static final String TAB = "\t";
	private static final String SP = " ";
	private static final String NL = "\n";

	/**
	 * Completes the unprocessed soil tickets of one route control in a transaction of its own that
	 * commits at the end. It returns an empty string on success, the route control ID as text when
	 * the route control was skipped because invoices still wait for settlement, the exception's
	 * original message when no data was found, and the exception message for any other failure.
	 * Only ProcessCancelledException escapes to the caller.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public String completeSoilTicketsForOneRouteControl(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl,
			boolean setNotExitForNotVistingDate, boolean checkSettlementStatus, boolean autoCompleteSoilPrevRoute) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

		// Only a value of 1 turns on the settlement check below; any other value always completes
		// the tickets.
		int automaticSoilCountProcessing = getIntSettingValue("AUTOMATICSOILPROCESSING");
		String retMessage = "";
		// errorMessage is reassigned as each step starts, so the general catch logs and reports
		// the last step reached; this first text stands for a failure while locking or loading.
		String errorMessage = res.getString("msgCompleteSoilTicket_1") + "* ";

		try {
			long routeControlID = routeControl.getID();
			proxyPL.setRouteControlID(routeControlID);
			// The route control row is locked before its soil tickets and lines, and both before
			// anything is read, because completeSoilTickets expects the tickets and their lines to
			// be locked already.
			pdRouteControl.lockRouteControl(routeControlID);
			pdSoilTicket.lockSoilTicketsAndLines(routeControlID);
			// Loaded after locking, so the settlement status checked below is the one of the
			// locked row.
			pdRouteControl.loadInfo(routeControl);
			// With AUTOMATICSOILPROCESSING 1, checkSettlementStatus set and a settlement status
			// other than 3, the route control is left alone when one of its stops still has an
			// invoice to process. Example: route control 812 with settlement status 4 and one such
			// stop returns "812", and no ticket or status changes.
			if (automaticSoilCountProcessing == 1 && checkSettlementStatus && routeControl.getSettlementstatus() != 3) {
				boolean existAtLeastOneStopWithInvoice = pdRouteControl.existStopWithInvoiceToProcess(routeControlID);

				if (existAtLeastOneStopWithInvoice) {
					return String.valueOf(routeControl.getID());
				}
			}

			// Route and, when present, driver are loaded before the route control is handed to
			// billingService.createRouteControl below; the route number also goes into the
			// progress message.
			pdRoute.loadInfo(routeControl.getRoute());
			if (routeControl.getRoute().getDriver() != null) {
				pdEmployee.loadInfo(routeControl.getRoute().getDriver());
			}
			proxyPL.setMessage(res.getString("msgCompleteSoilTicket_2") + " " + routeControl.getRoute().getRouteNumber() + "/" + routeControl.getDrivingDate());
			SelectionCriteria selectionCriteria = new SelectionCriteria();

			// Only tickets of this route control whose processed flag is N are selected, so
			// tickets completed by an earlier run are not booked twice.
			selectionCriteria.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
			selectionCriteria.addCondition("processed", 1, "N", 9);

			errorMessage = res.getString("msgCompleteSoilTicket_3") + " " + routeControl.getDrivingDate();

			ArrayList<SoilTicket> soilTickets = pdSoilTicket.getCollection(selectionCriteria);
			errorMessage = TAB + res.getString("msgCompleteSoilTicket_5") + " ";

			// Each ticket is marked processed and stored inside completeSoilTickets, ticket by
			// ticket.
			completeSoilTickets(proxyPL, soilTickets, routeControl, setNotExitForNotVistingDate);

			// Soil count status 3 is set only after all selected tickets went through
			// completeSoilTickets; an exception escaping from there skips this store.
			routeControl.setSoilcountstatus(3);
			errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_7") + " ";
			pdRouteControl.store(routeControl);

			// A next-week route control is created only when none exists yet, ROUTECONTROLCREATION
			// is 3 or 4, and the call does not come from autoCompleteSoilPrevRoute.
			RouteControl nextWeekRouteControl = pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
			int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
			if (nextWeekRouteControl == null && (settingRouteControl == 3 || settingRouteControl == 4) && !autoCompleteSoilPrevRoute) {
				errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_8");
				try {
					// A UniqueConstrainedException here only adds an error line to the listener;
					// the completed tickets and the status stay, and the method still returns an
					// empty string.
					billingService.createRouteControl(routeControl, false);
				} catch (UniqueConstrainedException e) {
					proxyPL.setErrorMessage(errorMessage + SP + res.getString("msgCompleteSoilTicket_9"));
				}
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown, so the caller's process stops instead of getting a message
			// back.
			throw pce;
		} catch (NoDataFoundException e) {
			// A no-data-found failure returns the original message with the ORA-01403: prefix
			// removed and writes no error line to the listener; a null original message returns
			// null.
			retMessage = e.getOriginalMessage();
			if (retMessage != null) {
				retMessage = retMessage.replace("ORA-01403:", "");
			} 
		} catch (Exception e) {
			// Logs with the step text held in errorMessage, but the returned value carries only
			// the exception's own message.
			ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
			proxyPL.setErrorMessage(errorMessage + SP + e.getMessage());
			retMessage = e.getMessage();
		}
		return retMessage;
	}

	/**
	 * Expects the soil tickets and their lines to be locked by the caller.
	 */
	public void completeSoilTickets(ProxyCallbackProgressListener proxyPL, ArrayList<SoilTicket> soilTickets, RouteControl routeControl, boolean setNotExitForNotVistingDate)
			throws ServerArchipelException {
		// For each non-null ticket the lines are reloaded, and every line writes soil history,
		// then either raises the returned quantity of an inactive customer product list entry or
		// writes delivery variations, handles unrelated loans and books on-site inventory; the
		// ticket is then flagged processed and stored. Failures of the history, variation, loan
		// and inventory steps are caught per line, so one bad line does not stop the rest.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		// Settings and the star size ID are read once and reused for every line of every ticket.
		boolean recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
		int ssDelVarDateDetermination = getIntSettingValue("DELVARDATEDETERMINATION");
		// The star size ID is passed on so that shortage, reject, abuse and loss variations are
		// not written for lines of that size.
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		// A null or empty list returns at once without touching the progress bar.
		if (soilTickets != null && !soilTickets.isEmpty()) {
			if (proxyPL != null) {
				// The bar counts tickets and advances before each ticket is handled.
				proxyPL.setNoOfSubunitsBar(soilTickets.size());
			}
			Iterator<SoilTicket> soilTicketIterator = soilTickets.iterator();
			while (soilTicketIterator.hasNext()) {
				if (proxyPL != null) {
					proxyPL.incrementSubUnitsBar();
				}
				SoilTicket soilTicket = soilTicketIterator.next();
				if (proxyPL != null) {
					proxyPL.setMessage(TAB + res.getString("msgCompleteSoilTicket_4") + " " + soilTicket.getSoilTicketNumber());
				}
				// A null entry is passed over and nothing is stored for it.
				if (soilTicket == null) {
					continue;
				}
				long customerID = soilTicket.getCustomer().getID();
				// Soil history and on-site inventory of every line of this ticket are booked on
				// the last distribution point of the customer's last department.
				long dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
				// SoilTickets lines must be already locked
				soilTicket.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(soilTicket.getID()));
				// Lines are read back from the store rather than taken from the caller's object,
				// so the counts stored since the ticket was loaded are the ones used.
				List<SoilTicketLine> soilTicketLines = soilTicket.getAllSoilTicketsLines();
				// A ticket without lines is still marked processed and stored.
				if (soilTicketLines != null && !soilTicketLines.isEmpty()) {
					Iterator<SoilTicketLine> soilTicketLineIterator = soilTicketLines.iterator();
					while (soilTicketLineIterator.hasNext()) {
						SoilTicketLine soilTicketLine = soilTicketLineIterator.next();
						// -999 marks a count that was not entered
						int qtySoil = (soilTicketLine.getCountLightFrame() == -999 ? 0 : soilTicketLine.getCountLightFrame());
						// qtySoil adds the light frame, keypad and converted counts, each -999
						// read as 0, and then the abused and lost counts as stored. Example: light
						// frame -999, keypad 12, converted -999, abused 2 and loss 1 give qtySoil
						// 15, qtyAbused 2 and qtyLoss 1.
						qtySoil += (soilTicketLine.getCountKeyPad() == -999 ? 0 : soilTicketLine.getCountKeyPad());
						qtySoil += (soilTicketLine.getCountConverted() == -999 ? 0 : soilTicketLine.getCountConverted());
						qtySoil += soilTicketLine.getCountAbused();
						qtySoil += soilTicketLine.getCountLoss();
						int qtyAbused = soilTicketLine.getCountAbused();
						int qtyLoss = soilTicketLine.getCountLoss();
						try {
							// Tickets have no heavy soil or clean return, so 0 is passed for both;
							// only soil, abused and loss quantities go into the history.
							writeUpdateSoilHistory(soilTicket, soilTicketLine, customerID, dipID, qtySoil, qtyAbused, 0, 0, qtyLoss);
						} catch (Exception e) {
							// A history failure is reported with the product, size and finishing
							// method codes, and the line goes on with the product list and
							// variation steps.
							ExceptionHandlerServer.handle(e);
							if (proxyPL != null) {
								proxyPL.setErrorMessage(TAB + TAB + res.getString("msgCompleteSoilTicket_6") + SP + soilTicketLine.getProduct().getCode() + "/"
										+ soilTicketLine.getSizeDefinition().getCode() + "/" + soilTicketLine.getFinishingMethod().getCode() + SP + e.getMessage());
							}
						}
						// Lines that are not unrelated loans: if a most recent inactive customer
						// product list entry exists for the product, size and finishing method at
						// the count date, its returned quantity grows by qtySoil minus abused
						// minus loss (15 - 2 - 1 = 12 in the example above) and no delivery
						// variation is written; otherwise variations are written.
						if (!soilTicketLine.isUnrelatedLoan()) {
							long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(soilTicket.getCustomer().getID(), soilTicketLine.getProduct().getID(),
									soilTicketLine.getSizeDefinition().getID(), soilTicketLine.getFinishingMethod().getID(), soilTicket.getCountDate());

							if (plpcID > -1) {
								pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, (qtySoil - qtyAbused - qtyLoss));
							} else {
								try {
									// The route control's route and driving date are used, and
									// qtyLoss is passed so that a loss replacement variation can
									// be written, which only soil tickets get.
									writeDeliveryVariationsSoilCount(soilTicket, soilTicketLine, routeControl.getRoute().getID(), sizeStarID, qtySoil, qtyAbused, routeControl
											.getDrivingDate(), false, false, qtyLoss, ssDelVarDateDetermination, -1L, setNotExitForNotVistingDate, res);
								} catch (Exception e) {
									ExceptionHandlerServer.handle(e);
									if (proxyPL != null) {
										proxyPL.setErrorMessage(e.getMessage());
									}
								}
							}
						}
						if (soilTicketLine.isUnrelatedLoan()) {
							// The unrelated-loan reference is the split-up description of the
							// invoice whose number the ticket carries, or null when no such
							// invoice is found.
							InvoiceHeader invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(soilTicket.getInvoiceNumber());
							String referenceNumber = invoiceHeader != null ? invoiceHeader.getSplitUpDesc() : null;
							try {
								// The quantity passed is qtySoil plus qtyAbused with the
								// "returnedqty" argument; a result above 0.0 raises a warning
								// naming product, size and finishing method.
								if (pdUnrelatedLoan.processUnrelatedLoan(soilTicket.getCustomer().getID(), soilTicketLine.getProduct().getID(), soilTicketLine.getSizeDefinition().getID(),
										(double) qtySoil + qtyAbused, referenceNumber, "returnedqty", true, soilTicket.getCountDate()) > 0.0) {
									if (proxyPL != null) {
										proxyPL.setWarningMessage(res.getString("msgCompleteSoilTicket_15") + SP + soilTicketLine.getProduct().getCode() + "/"
												+ soilTicketLine.getSizeDefinition().getCode() + "/" + soilTicketLine.getFinishingMethod().getCode());
									}
								}
							} catch (Exception e) {
								ExceptionHandlerServer.handle(e);
								if (proxyPL != null) {
									proxyPL.setErrorMessage(e.getMessage());
								}
							}
						}
						// With RECORDONSITEINVENTORY on, a nonzero qtySoil is booked as an on-site
						// inventory adjustment of -qtySoil with type 4 and the ticket number as
						// reference; a failure is handled but not shown on the listener.
						if (recordOnSiteInventory && (qtySoil != 0)) {
							try {
								pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilTicket.getCountDate(), customerID, dipID, soilTicketLine.getProduct().getID(), soilTicketLine
										.getSizeDefinition().getID(), soilTicketLine.getFinishingMethod().getID(), 4, String
										.valueOf(soilTicket.getSoilTicketNumber()), -(qtySoil));
							} catch (Exception e) {
								ExceptionHandlerServer.handle(e);
							}
						}
					}
				}
				// Set even when line steps failed, since those failures were caught; only an
				// exception from loading the lines or from the product list and invoice lookups
				// leaves the ticket unprocessed.
				soilTicket.setProcessed(true);
				pdSoilTicket.storeInfo(soilTicket);
			}
		}
	}

	/**
	 * Settles one route control by calling the list overload directly on this instance, not
	 * through runThroughProxy as completeSettlementWithCommit does.
	 */
	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID) throws ServerArchipelException {
		return completeSettlement(proxyPL, Arrays.asList(routeControlID));
	}

	/**
	 * Same as completeSettlement for one ID, but the call goes through runThroughProxy, the path
	 * this class uses whenever an annotated REQUIRES_NEW method is to run in its own committed
	 * transaction.
	 */
	public List<InvoiceHeader> completeSettlementWithCommit(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID) throws ServerArchipelException {
		return runThroughProxy(this).completeSettlement(proxyPL, Arrays.asList(routeControlID));
	}

	
	/**
	 * Settles one invoice outside a route-control run: settings and modules are read here and
	 * passed on, no remit batch is given, and the private overload returns false instead of
	 * throwing when settling fails.
	 */
	public boolean completeSettlementForOneInvoice(InvoiceHeader ih, ProxyCallbackProgressListenerWithLogger proxyPL) throws Exception {
		ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");	
		boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
		return completeSetlementForOneInvoice(ih, proxyPL, null, res, resSettlement, 
				isUseTurnoverGroup, isTaxDefinitionUS, hasVariableServices);		
	}

	/**
	 * Settles each route control of the list in order, in one transaction that is new and
	 * committed at the end. Returns the invoices to export to PDF, or null when any exception
	 * occurred, in which case the listener is told that all previous changes are discarded.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> routeControlList) throws ServerArchipelException {
		ABSResourceBundle res;
		ABSResourceBundle resSettlement;
		List<InvoiceHeader> invoicesToBeExportedToPDF  = new ArrayList<InvoiceHeader>();	
		res = ABSResourceBundle.getBundle("ServerMessages_Res");
		resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		// Modules and settings are read once and hold for every route control of the list.
		boolean hasModuleVertexTax = hasVertexTax();
		boolean hasUNFCUSTOM = hasModule(ABSModules.UNFCUSTOM);
		boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
		boolean useRouteCheckInScreen = getBooleanSettingValue("USEROUTECHECKINSCREEN");
		boolean hasContractPO = hasModule(ABSModules.CONTRACTPO);
		boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
		try {				
			int nrOfRouteControlsToSettle = routeControlList.size();
			// Example of the bar count: 5 invoices, 2 route controls, settlement active and
			// check-in screen used give 5 + 2*2 + 2*1 = 11 bars.
			int nrOfProgressBars = pdInvoiceHeader.getNumberOfInvoicesForRoutes(routeControlList) +	// Each Invoice Header takes 1 progress bar
								   nrOfRouteControlsToSettle * 									  	// For each RouteControl to settle
	    	   			                  (settingSettlementActive ? 2 : 1) +							// Depending if Settlement is active or not we need resp. 2 or 1 progress bars
	    	   			                    nrOfRouteControlsToSettle * ((useRouteCheckInScreen)?1:0);      // If the route check-in screen is used we need one progress further, times number route controls 
			proxyPL.setNoOfUnitsBar(nrOfProgressBars);

			// Invoice line types are loaded once and shared by every invoice of every route
			// control.
			ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);					

			//--------------------------------------------------------------------------------
			/**
			 * For Each Route Control to settle
			 */
			for (Long routeControlID : routeControlList) {
	    		proxyPL.setRouteControlID(routeControlID);
	    		// Stays true only while every invoice of this route control settles; it decides
	    		// between settlement status 3 and 4.
	    		boolean completeSettlement = true; 
				// The remit batch starts empty for each route control, is filled by the invoices
				// that need one, and is stored after the last invoice.
				RemitBatch remitbatch 		 = null;
				// Lock the Invoices
				RouteControl routeControl = new RouteControl(routeControlID);
				// Lock order: invoice headers and lines first, then the route control with the
				// NOWAIT mode, then the packing notes when settlement is active.
				pdInvoiceHeader.lockInvoiceHeadersAndLines(routeControlID);
				pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");	// Lock the Route Control as nowait
				if(settingSettlementActive) {
					pdPackingNote.lockPackingNotes(routeControlID);
				}
				// Reload the route control after locking it
				pdRouteControl.load(routeControl);
				
				proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_33") + 
						" " + routeControl.getRoute().getRouteNumber() + " " + ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate()));

				// With exactly one business unit in the system it becomes the processing unit of
				// every AR transaction; otherwise each invoice looks its unit up.
				BusinessUnit theOnlyBU = null;
				ArrayList<BusinessUnit> allBUs = this.pdBusinessUnit.getCollection(null);
				if (allBUs != null && allBUs.size() == 1) {
					theOnlyBU = allBUs.get(0);
				}

				//--------------------------------------------------------------------------------
				// Process each invoice for this Route Control if we have invoices for this RC
				List<InvoiceHeader> listIhs = getAllInvoiceHeadersForTheRouteControl(hasContractPO, routeControlID); 
														
				// Route transactions are processed and approved before any invoice of this route
				// control is settled, also when the route control has no invoices.
				routeTransactionProcessingAndApproval(proxyPL, useRouteCheckInScreen, routeControl, resSettlement);

				// Without invoices the loop is skipped and completeSettlement stays true, so the
				// route control still gets settlement status 3.
				if(ABSCollectionsUtils.isNotEmpty(listIhs)) {
					if(hasUNFCUSTOM) {
						// With UNFCUSTOM the whole invoice list is flagged for re-billing before
						// any invoice is settled.
						pdInvoiceHeader.flagInvoicesForReBill(listIhs);
					}
					
					
					// Turnover groups are checked and fetched once per route control and handed to
					// each invoice, whereas completeSettlementForOneInvoice fetches them for its
					// single invoice.
					SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
					settlementUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
					settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasModuleVertexTax, isTaxDefinitionUS, listIhs, ServerSessionMgr.getCurrentSession());
					TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
					HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
					TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
					TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = 
							Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
					
					for (InvoiceHeader invoiceHeader : listIhs) {
						// Each invoice gets the locked and reloaded route control object, whose
						// dates, route and ID the per-invoice code reads.
						invoiceHeader.setRouteControl(routeControl);
						List<Object> result = completeSetlementForOneInvoice(invoiceHeader, proxyPL, routeControl, theOnlyBU, remitbatch, 
								turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups,
								turnoverGroupForInvoiceLineProcessing,
								res, resSettlement, invoiceLineTypes);
						// Each call passes in the remit batch from the previous invoice and
						// returns it, so one batch runs through the whole route control.
						// completeSettlement stays false once any invoice of the route
						// control was not settled.
						completeSettlement = completeSettlement && (boolean) result.get(0);
						remitbatch 		   = (RemitBatch) result.get(1);
					}
				}
				
				// Collect the invoices of this route control that are marked for export to PDF
				if(!hasModuleVertexTax) {
					// Invoices for PDF export are collected only without VERTEXTAX; an exception
					// later in the run still empties the whole result.
					invoicesToBeExportedToPDF.addAll(pdInvoiceHeader.getInvoicesToExportToPDF(routeControlID.longValue(), false));
				}
				
				//--------------------------------------------------------------------------------
				// Process the deliveries/pickups if we have Packaging Process defined for this customer
				processDeliveryNotes(proxyPL, settingSettlementActive, routeControl, resSettlement);
				
				//--------------------------------------------------------------------------------
				updateRouteControlStatuses(completeSettlement, routeControl);

				//--------------------------------------------------------------------------------
				routeControl = refreshRouteControlValues(routeControlID, routeControl);
				
				proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_15"));
				// One bar per route control, part of the per-route-control share counted in
				// nrOfProgressBars.
				proxyPL.incrementBar();					
				
				if (remitbatch != null) {
					// Stored once after all invoices, so its total holds the sum of every credit
					// the invoices of this route control added to it.
					pdRemitBatch.store(remitbatch);				
				}
	    	}
			
			// Tax posting (VERTEXTAX only) runs after every route control of the list has been
			// settled.
			processingForVertexTax(proxyPL, routeControlList, hasModuleVertexTax, resSettlement);
			
		} catch(Exception e) {
			// A partial PDF list is never returned; null tells the caller that the run failed.
			invoicesToBeExportedToPDF = null;
			
			String allPreviousChangesDiscardedMsg = resSettlement.getString("msgCompleteSettlement_16");
			
			// A deadlock is reported as a changed invoice; any other exception with its own
			// message.
			if (e instanceof DeadlockException) {
				proxyPL.setErrorMessage(res.getString("msgInvoiceChanged") + "\n" + allPreviousChangesDiscardedMsg);	
			} else {
				proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage() + "\n" + allPreviousChangesDiscardedMsg);	
			}
			ExceptionHandlerServer.handle(e);
		}
		return invoicesToBeExportedToPDF;
	}

	// Generates the tax posting data of each route control when Vertex tax is used
	private void processingForVertexTax(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> routeControlList,
			boolean hasModuleVertexTax, ABSResourceBundle resSettlement) throws ServerArchipelException {
		// Each route control is posted on its own; a failure for one is handled and the next one
		// is still posted.
		if (hasModuleVertexTax) {
			for (Long routeControlID : routeControlList) {
				try {						
					generateTaxPostingData(routeControlID,  proxyPL, resSettlement);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	/**
	 * With SETTLEMENTACTIVE, every delivery note returned for the route control and its original
	 * driving date is processed through PackingNoteProcessor at the current plant, and one bar is
	 * advanced; without it nothing happens and no bar moves.
	 */
	private void processDeliveryNotes(ProxyCallbackProgressListenerWithLogger proxyPL, boolean settingSettlementActive,
			RouteControl routeControl, ABSResourceBundle resSettlement) throws ServerArchipelException {
		if(settingSettlementActive){
			proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_14"));
		
			List<Long> dnList = pdPackingNote.getDeliveryNotesOnCompleteSettlement(routeControl.getID(), routeControl.getOriginalDrivingDate());
			PackingNoteProcessor pnProcessor = Main.getBean(PackingNoteProcessor.class);
			// The lambda cannot throw the checked ServerArchipelException, so a failing note is
			// only logged and the next note is processed.
			dnList.forEach((id) -> {
				try {
					pnProcessor.process(proxyPL, id, getCurrentPlant(), false, true);
				} catch (ServerArchipelException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			});

			proxyPL.incrementBar();
		}
	}

	/**
	 * Sets the statuses a settled route control ends with; the caller stores them later through
	 * refreshRouteControlValues.
	 */
	private void updateRouteControlStatuses(boolean completeSettlement, RouteControl routeControl) throws ServerArchipelException {
		// Deliveries and pickups are processed only for pocket PC status 2 with
		// straight-even-return status 1; moving that status to 2 keeps a later settlement from
		// processing them again.
		if(routeControl.getPocketPCStatus() == 2 && routeControl.getStraightEvenReturnStatus() == 1) {
			// get all deliveries and pickups 
			ArrayList aStraightEvenReturn = deliveryService.getAllDeliveriesAndPickUps(routeControl);
			deliveryService.processDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
			routeControl.setStraightEvenReturnStatus(2);
		}
		//update settlement status
		routeControl.setSettlementstatus(completeSettlement ? 3 : 4);

		// Packing status always ends as 4.
		if(routeControl.getPackingstatus() != 4) {
			routeControl.setPackingstatus(4);
		}
		
		// Invoice generation status becomes 3 only for spare routes; the route is loaded first
		// because isSpareRoute reads the route's loaded data.
		if(routeControl.getInvoicesGenStatus() != 3) {
			// load the route info before checking whether it is a spare route
			pdRoute.loadInfo(routeControl.getRoute());
			if(routeControl.getRoute().isSpareRoute()) {
				routeControl.setInvoicesGenStatus(3);
			}
		}
		
		//set pocket PC status to 0 (Done) once settlement is complete
		if((routeControl.getPocketPCStatus() == 1 || routeControl.getPocketPCStatus() == 3) && routeControl.getSettlementstatus() == 3) {
			routeControl.setPocketPCStatus(0);
		}
	}

	/**
	 * The order matters: the stored invoice sums are updated, the route control's sum fields are
	 * filled from the invoices, those sums are copied into its totals, and the route control is
	 * stored. The returned object replaces the caller's reference.
	 */
	private RouteControl refreshRouteControlValues(long currentRouteControlID, RouteControl routeControl) throws ServerArchipelException {
		//update route control with new total amounts from invoice header
		pdInvoiceHeader.updateRCPrebillAndPayThisAmount(currentRouteControlID);
		// Reassigned because the fill call returns the route control object to go on with.
		routeControl = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
		updateRouteControlTotals(routeControl);
		
		//update totals of route control
		pdRouteControl.storeInfo(routeControl);
		return routeControl;
	}

	private boolean completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RemitBatch remitbatch,
												   ABSResourceBundle res, ABSResourceBundle resSettlement,
												   boolean isUseTurnoverGroup, boolean isTaxDefinitionUS, boolean hasVariableServices) throws Exception {
		try {
			// The invoice row is locked and reloaded before anything else reads it.
			pdInvoiceHeader.lockAndGetUpdateInfo(invoice);
			SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
			List<InvoiceHeader> listIhs = new ArrayList<InvoiceHeader>();
			listIhs.add(invoice);
			// Turnover groups are checked for this single invoice only.
			settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, listIhs, ServerSessionMgr.getCurrentSession());
			TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
			HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
			TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
			TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = 
					Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

			// prepare things for invoice processing
			ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);			
			//Load transaction route control object, (it's real content needed for some methods during invoice processing)
			if (invoice.getRouteControl() != null) {
				// Only the route control's info is loaded; without a route control the core method
				// takes the route from the invoice's route stop instead.
				pdRouteControl.loadInfo(invoice.getRouteControl());
			}
			// No single business unit is passed, so the AR processing unit is looked up for the
			// invoice; the remit batch the core returns is dropped and only the settled flag is
			// used.
			return (boolean) completeSetlementForOneInvoice(invoice,  proxyPL, invoice.getRouteControl(), null, remitbatch,
															turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, 
															turnoverGroups, turnoverGroupForInvoiceLineProcessing, 
															res, resSettlement, invoiceLineTypes).get(0);

		} catch(Exception e) {
			// Any failure becomes an error line and a log entry and returns false; nothing is
			// rethrown to the caller.
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.addToLog(e.getMessage());
			return false;
		}
	}	


    /**
     * Settles one invoice and returns a two-element list: a Boolean that is false only when
     * contract PO checks reject the invoice, and the remit batch, which the caller passes into the
     * next invoice. An adjustment reason with cancel code 3 or 4 moves the invoice to another
     * route control, any other reason reverses it; without a reason the invoice is settled through
     * loss handling, line adjustments, a rebuilt amount to pay, PO checks, AR debit, payments,
     * install dates and the settled status. Storing, credit card payment, correction note,
     * deferred loss work, EDI records and the rebill contact follow.
     */
    private List<Object> completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl, BusinessUnit theOnlyBU, RemitBatch remitbatch, TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
                                                        HashMap turnoverGroupsPerSubtypesEmblem, TurnoverGroup[] turnoverGroups, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing, ABSResourceBundle res, ABSResourceBundle resSettlement, ArrayList<InvoiceLineType> invoiceLineTypes) throws Exception {
        // Never changed below, so a list that reaches the end always reports true.
        boolean result = true;
        ARTransaction arTrans = new ARTransaction();
        ARTransactionShadow arTransShadow = new ARTransactionShadow();
        // Settings and modules are read per invoice, not per route control.
        boolean settingARTransForZeroInvoice = getBooleanSettingValue("ARTRANSFORZEROINVOICE");
        List<InvoiceLine> invoiceLinesAdj = null;
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_3") + " " + invoice.getInvoiceNumber());
        ReasonCode reasonCode = null;
        boolean generateARTransaction = true;
        // Deferred work: wearer inventory IDs collected while settling are ragged or made COG only
        // after the invoice header has been stored.
        List<Long> wiLinesForRagInBatchOrMakeCOG = new ArrayList<>(); //batch loss
        List<Long> wiLinesForMakeCOGGracePeriod = new ArrayList<>();//lines with a make cog when the grace period setting has been set
        boolean moveInvoice = false;
        List<TaxGroup> taxGroups = null;
        TaxAuthoritiesDTO taxAuthoritiesUS = null;
        int weeksWarnLossCharge = getIntSettingValue("WEEKSWARNLOSSCHARGE");
        int processLossInSettlement = getIntSettingValue("PROCESSLOSSINSETTLEMENT");
        int weeksLossGracePeriod = getIntSettingValue("WEEKSLOSSGRACEPERIOD");
        int fillARTransactionDateSysSetting = getIntSettingValue("FILLARTRANSDATESETTLEMENT");
        boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
        boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
        boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
        int prepAndEmbChargeOn1stInv = getIntSettingValue("PREPANDEMBCHARGEON1STINV");
        boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
        InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
        invoiceUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
        Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();
        ArrayList<ContractPurchaseOrderLine> contractPOLineList = new ArrayList<>();
        // Status IDs are looked up by type IN: the cancelled status under code 3 and the settled
        // status under code 2.
        long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getCurrentLocale());
        long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", getCurrentLocale());

        Status statusCancelledInvoice = new Status(statusCancelledInvoiceID);
        // When the cache has no such automatic flag, lossFlag is null and no loss flags are
        // written for items.
        Flag lossFlag = appServerCache.getAutoFlag(14);
        Status statusSettledInvoice = new Status(statusSettledInvoiceID);
        boolean hasCreditCardInterface = hasModule(ABSModules.CREDITCARDINTERFACE);
        boolean hasModuleUnfCustom = hasModule(ABSModules.UNFCUSTOM);
        boolean skip = false;
        long arTransID = 0;
        long arTransIDForInvoiceD1 = 0;
        long packingNoteIDForSpecialOrder;

        CustomerLink billToCustomer = new CustomerLink();
        CustomerLink delToCustomer = new CustomerLink();
        DistributionPoint dip = new DistributionPoint();
        // Both are null when no reason code or rag reason is marked for processing lost items; the
        // loss steps throw when they need one that is missing.
        ReasonCode reasonCodeProcessLostItems = getProcessLossItemsReasonCode();
        RagReason ragReasonProcessLostItems = getRagReasonCodeForProcessLostItems();
        // All reason codes are loaded once per invoice so getReasonCode can search the list
        // instead of querying per adjustment.
        ArrayList<ReasonCode> allReasonCodes = pdReasonCode.getCollection(null);
        List<Object> result2 = new ArrayList<>();
        // IDs of the AR transaction types used for the invoice debit (D1) and for the payment
        // credit (C5).
        long arTypeD1ID = Main.getBean(SettlementUtilityBean.class).getArType1();
        long arTypeC5ID = Main.getBean(SettlementUtilityBean.class).getArType5();

        // The invoice is reloaded, so amounts and status come from the stored row, not from the
        // caller's object.
        pdInvoiceHeader.loadInfo(invoice);

        pdInvoiceHeader.getInvoiceExtraInfo(invoice);

        // No AR debit when the amount to pay is 0 and ARTRANSFORZEROINVOICE is off, or when the
        // invoice already has the settled status; collected cash can still create a payment below.
        if ((invoice.getPayThisAmount() == 0 && !settingARTransForZeroInvoice) || invoice.getStatus().getID() == statusSettledInvoiceID) {
            generateARTransaction = false;
        }

        // Check if invoice needs to be moved to a new RC/Shipment
        if (invoice.getAdjustmentReason() != null) {
            // An unknown reason ID gives null, which leaves both flags unchanged and sends the
            // invoice to the reversing branch with no reason code.
            reasonCode = getReasonCode(allReasonCodes, invoice.getAdjustmentReason().getID());

            if (reasonCode != null) {
                // Cancel codes 3 and 4 move the invoice, codes 1 and 2 suppress the AR debit, and
                // code 0 does neither.
                if (reasonCode.getCancelInvoice() == 3 || reasonCode.getCancelInvoice() == 4) {
                    moveInvoice = true;
                }
                if (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2) {
                    generateARTransaction = false;
                }
            }
        }
        // Customer, debtor and billing data are loaded before any branch, since moving, reversing
        // and settling all read them.
        loadCustomersOnInvoice(invoice);
        // -1 when the invoice has no packing note of origin 5 or the lookup fails.
        packingNoteIDForSpecialOrder = getPackingNoteIDForSpecialOrder(invoice);
        if (invoice.getAdjustmentReason() != null) {
            if (moveInvoice) {
                if (reasonCode.getCancelInvoice() == 3) { // move the invoice but keep the RC of the invoice
                    // The invoice business unit is loaded because its plant selects the target
                    // route control: same plant, the current route control's driving date and the
                    // same route number.
                    pdBusinessUnit.loadInfo(invoice.getInvoiceBusinessUnit());
                    RouteControl newRouteControl = pdRouteControl.getRouteForMoveInvoice(invoice.getInvoiceBusinessUnit().getPlant().getID(), invoice.getRouteControl().getDrivingDate(), invoice.getRouteStop().getRoute().getRouteNumber());
                    // With no such route control the invoice is taken off every route control and
                    // stop and a warning is shown; otherwise stop, invoice, soil ticket and
                    // special-order packing note are moved to it.
                    if (newRouteControl == null) {
                        // make sure it is not linked to a route/rc
                        disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
                        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(List.of(invoice.getInvoiceNumber()), true);
                        proxyPL.setWarningMessage(resSettlement.getString("msgCompleteSettlement_31"));
                    } else {
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    }
                } else if (reasonCode.getCancelInvoice() == 4) { //move RC
                    // The target comes from the route transaction of type 202 for the invoice's
                    // stop; when there is none (ID 0 or less) nothing is moved and, like every
                    // moved invoice, the header is not stored below.
                    long routeControlFromRouteTransactionID = pdRouteTransaction.getRouteControlFromRouteTransaction(invoice.getStop().getID(), 202L);
                    if (routeControlFromRouteTransactionID > 0) {
                        RouteControl newRouteControl = new RouteControl(routeControlFromRouteTransactionID);
                        pdRouteControl.loadInfo(newRouteControl);
                        // When the target route control's pocket PC status is not 0, undeliverable
                        // stops with a wrong new route are corrected in a transaction of their
                        // own, and if any were found the settlement stops with
                        // SettlementNeedRefreshPageException listing them.
                        if (newRouteControl.getPocketPCStatus() != 0) {
                            List<DTOUndeliverableInfo> undeliverableStopsWithWrongNewRoute = checkAndUpdateUndeliverableStopsWithWrongNewRoute(invoice.getRouteControl().getID());
                            if (ABSCollectionsUtils.isNotEmpty(undeliverableStopsWithWrongNewRoute)) {
                                String errorMsg = MessageFormat.format(res.getString("msgRoute_already_transferred"), DTOUndeliverableInfo.getUndeliverableStopNbForErrorMsg(undeliverableStopsWithWrongNewRoute));
                                throw new SettlementNeedRefreshPageException(errorMsg);
                            }
                        }
                        Stop stop = determineStop(invoice, newRouteControl);
                        updateSoilTicketAndInvoice(invoice, newRouteControl, stop);
                        updatePackingNoteSpecialOrder(proxyPL, packingNoteIDForSpecialOrder, newRouteControl, stop);
                    }
                }
            }//end if moveInvoice
            else { //reverse invoice
                // What reversing does depends on the reason code's cancel code, handled in
                // disconnectInvoiceFromRouteControl.
                disconnectInvoiceFromRouteControl(invoice, reasonCode, statusCancelledInvoice);
            }
        }//end if reverse/move
        else { //normal processing on an invoice
            // Tax data is needed only when turnover groups are used without VERTEXTAX: a US tax
            // definition reads the invoice's tax authorities, otherwise the tax groups of the
            // customer's country are loaded and must not be empty.
            if (isUseTurnoverGroup && !hasVertexTax()) {
                if (isTaxDefinitionUS) {
                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(invoice);
                } else {//EU
                    taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoice.getCustomer().getCountry().getID());
                    if (null == taxGroups || taxGroups.isEmpty()) {
                        throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                    }
                }//end else (no USA)
            }//end if
            // The first distribution point of the customer's first department becomes dip, used
            // for product list per distribution point lookups and for the correction delivery
            // note.
            pdCurrency.loadInfo(invoice.getCurrency());
            getFirstDistributionPointAndLoadInfo(dip, pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
            // exportToPDF holds only when the debtor's billing info asks for invoices sent
            // directly by email.
            boolean exportToPDF = invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null && invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();
            if (exportToPDF) {
                if (invoice.getPayThisAmount() != 0) { //If amount is cashed upfront, send email is only shown for informational purposes instead of sending
                    invoice.setEmailStatus(3);
                }
            }

            // Check loss for each invoice
            if (!invoice.getCustomer().isChargeLossCharge()) {
                // Possible loss is checked only for customers that are not charged loss charges.
                // Returned wearer inventories are marked charged for loss on unique and non-unique
                // items; with PROCESSLOSSINSETTLEMENT above 0 an inventory with negative max
                // inventory is ragged in batch (setting 1) or made COG (setting 2) at once, and
                // any other is deferred.
                ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(invoice.getCustomer().getID(), invoice.getInvoiceDate(), invoice.getCustomer().getGarmentInsurance(), weeksWarnLossCharge, processLossInSettlement > 0);
                if (al != null && !al.isEmpty()) {
                    pdUniqueItemNonPool.updateChargedForLoss(al, null, null, false);
                    pdNonUniqueItem.updateChargedForLoss(al, null, null);
                    if (processLossInSettlement > 0) {
                        Iterator itt = al.iterator();
                        while (itt.hasNext()) {
                            WearerInventory wi = (WearerInventory) itt.next();
                            if (wi.getMaxInventory() < 0) {
                                List<Long> wiList = new ArrayList<>();
                                wiList.add(wi.getID());
                                if (processLossInSettlement == 1) {
                                    if (ragReasonProcessLostItems == null) {
                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                    }
                                    // The flag start date is the invoice date minus
                                    // WEEKSWARNLOSSCHARGE weeks; with 4 weeks that is 28 days
                                    // before the invoice date.
                                    pdUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true, -1);//invoicedATDate (not DelDat!)
                                    pdNonUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7), true);
                                } else if (processLossInSettlement == 2) { //make COG
                                    pdUniqueItem.makeCOGFromCompleteSettlement(wiList, reasonCodeProcessLostItems, true, ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7));
                                }
                            } else {
                                // Deferred to processWiLinesForRagInBatchOrMakeCOG, which runs
                                // after the invoice header is stored.
                                wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
                            }
                        }
                    }
                }
            }
            //1st time COG 
            ragInBatchForMBYO(proxyPL, invoice, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);
            // Cleared by the contract PO checks; when false the invoice gets neither the settled
            // status nor an AR transaction.
            boolean invoiceSettled = true;
            // Maps each contract PO touched by this invoice to its invoiced amount before this
            // invoice, so those amounts can be restored if the invoice is rejected.
            Map<Long, Double> contractPOLinkedToInvoice = new HashMap<>();
            // Lines are read from the store for this invoice only.
            ArrayList<InvoiceLine> invoiceLines = getInvoiceLines(invoice);
            if (invoiceLines != null && !invoiceLines.isEmpty()) {
                // Turnover groups are set and stored on the lines before the loop, so the AR
                // details built from these lines later find them.
                if (isUseTurnoverGroup && !hasVertexTax()) {
                    updateTurnoverGroupForInvoiceLines(proxyPL, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS,
                            turnoverGroupForInvoiceLineProcessing, invoiceLines, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
                }//end if
                // The amount to pay is rebuilt from the lines: each extended line adds its amount,
                // or in net its adjustment amount when it has an adjustment reason.
                double invoicePayThisAmount = 0;
                for (InvoiceLine line : invoiceLines) {
                    // Reset for every line; a missing product list entry sets it and skips the
                    // rest of that line.
                    skip = false;
                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_4") + " " + line.getCode() + "/" + line.getDescription());
                    if (line instanceof InvoiceLineProduct) {
                        InvoiceLineProduct invoiceline = (InvoiceLineProduct) line;
                        //----LOSS----
                        //2nd time COG
                        processLossInvoiceLine(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, wiLinesForMakeCOGGracePeriod, weeksWarnLossCharge, processLossInSettlement, weeksLossGracePeriod, statusCancelledInvoice, lossFlag, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoiceline);

                        //----end LOSS----
                        if (invoiceline.getAdjustmentDeliveredQty() != 0) {
                            // Lines with a delivered-quantity adjustment are reloaded and
                            // collected for the correction delivery note; a line without product,
                            // size or finishing method only gets a message.
                            if (invoiceline.getProduct() == null || invoiceline.getSizeDefinition() == null || invoiceline.getFinishingMethod() == null) {
                                proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_27"));
                            } else {
                                if (invoiceLinesAdj == null) {
                                    invoiceLinesAdj = new ArrayList();
                                }
                                InvoiceLine il = new InvoiceLineProduct(invoiceline.getID());
                                pdInvoiceLine.loadInfo(il);
                                invoiceLinesAdj.add(il);
                            }
                        }
                        // Adjustments become four parallel arrays: the line's own adjustment
                        // reason first, if any, then each InvoiceLineAdjust. Example: a reason on
                        // the line plus two adjustments give sizevector 3; index 0 takes the
                        // billed adjustment quantity with both dates a week after the invoice
                        // date, and indexes 1 and 2 take quantity and dates from the adjustments.
                        List invoiceLineAdj = invoiceline.getAllAdjustments();
                        int sizevector;
                        sizevector = invoiceline.getAdjustmentReason() != null ? 1 : 0;
                        sizevector = sizevector + (invoiceLineAdj != null ? invoiceLineAdj.size() : 0);
                        long[] adjID = new long[sizevector];
                        int[] qty = new int[sizevector];
                        Date[] dtStart = new Date[sizevector];
                        Date[] dtEnd = new Date[sizevector];
                        int startIndex = 0;
                        // For an extended line with an adjustment reason the two additions net to
                        // the adjustment amount: amount 100 and adjustment amount 80 add 100 + (80
                        // - 100) = 80.
                        if (invoiceline.isExtend()) {
                            invoicePayThisAmount += invoiceline.getAmount();
                        }
                        //if header reason not null
                        if (invoiceline.getAdjustmentReason() != null) {
                            adjID[startIndex] = invoiceline.getAdjustmentReason().getID();
                            qty[startIndex] = (int) invoiceline.getAdjustmentBilledQty();
                            dtStart[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            dtEnd[startIndex] = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
                            if (invoiceline.isExtend()) {
                                invoicePayThisAmount += invoiceline.getAdjustmentAmount() - invoiceline.getAmount();
                            }
                            startIndex++;
                        }
                        for (int i = startIndex; i < sizevector; i++) {
                            adjID[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getReasonCode().getID();
                            qty[i] = (int) ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getQuantity();
                            dtStart[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getStartDate();
                            dtEnd[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getEndDate();
                        }
                        // Fresh objects per line; createDelVarAndRentalQTY puts the same dip,
                        // product, size, finishing method and product list entry into rentQty and
                        // delVar, so setting their IDs below updates both.
                        Product product = new Product();
                        SizeDefinition size = new SizeDefinition();
                        FinishingMethod finMethod = new FinishingMethod();
                        ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                        RentalQuantityAdjustment rentQty = new RentalQuantityAdjustment();
                        DeliveryVariations delVar = new DeliveryVariations();
                        createDelVarAndRentalQTY(dip, product, size, finMethod, plpdp, rentQty, delVar);
                        if ((sizevector > 0) & !skip) {
                            if (invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null
                                    && invoiceline.getFinishingMethod() != null) {

                                product.setID(invoiceline.getProduct().getID());
                                size.setID(invoiceline.getSizeDefinition().getID());
                                finMethod.setID(invoiceline.getFinishingMethod().getID());
                                // A product list per distribution point entry is required unless
                                // the line is of type 1 with related product 1 or 2. When none
                                // exists the line is left with continue, which also skips the
                                // contract PO steps for that line.
                                if (!((invoiceline.getRelatedProduct() == 1)
                                        && invoiceline.getInvoiceLineType().getID() == 1)
                                        && !((invoiceline.getRelatedProduct() == 2)
                                        && invoiceline.getInvoiceLineType().getID() == 1)) {
                                    plpdp.setID(pdPLPDP.getPLPDPID(dip.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));
                                    if (plpdp.getID() < 0) {
                                        skip = true;
                                        proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_5") + " "
                                                + dip.getDistributionPointNumber() + "/" + invoiceline.getProduct().getCode() + "/"
                                                + invoiceline.getSizeDefinition().getCode() + "/" + invoiceline.getFinishingMethod().getCode());
                                        continue;
                                    }
                                }
                            }
                        }
                        if (!skip) {
                            // Each adjustment fills the shared rentQty and delVar, then acts by
                            // the reason code's inventory trigger: triggers 1, 2, 3, 4 and 6 only
                            // for merchandise type 1, trigger 10 for types 1 and 3.
                            for (int i = 0; i < sizevector; i++) {
                                reasonCode = getReasonCode(allReasonCodes, adjID[i]);
                                rentQty.setReasonCode(reasonCode);
                                rentQty.setQuantity(qty[i]);
                                rentQty.setAdjustmentDate(new java.sql.Date(System.currentTimeMillis()));
                                delVar.setAdjustmentReason(reasonCode);
                                delVar.setAmount(qty[i]);
                                delVar.setDeliveryDate(dtStart[i]);
                                delVar.setOrigin(8);
                                delVar.setUpdateRentQty(true);
                                if (invoiceline.getProduct() != null && invoiceline.getProduct().getTypeOfMerchandise() == 1) {
                                    // Trigger 1 updates the invoice's delivered amount and records
                                    // a rental quantity adjustment.
                                    if (reasonCode.getInventoryTrigger() == 1) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_6"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                            pdInvoiceHeader.updateDeliveredAmountForInvoice(invoice.getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
                                                    invoiceline.getFinishingMethod().getID(), invoiceline.getAdjustmentBilledQty());
                                        }
                                        updateRentalQtyAdjustment(rentQty);
                                    }
                                    if (reasonCode.getInventoryTrigger() == 2) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_7"));
                                        updateDeliveryVariations(delVar);
                                    }
                                    // Trigger 3 writes the quantity at the start date and its
                                    // negative at the end date, except for line type 1 with
                                    // related product 2. A special-order line of type 1 only gets
                                    // the negative. Example: quantity 5 gives +5 at the start and
                                    // -5 at the end.
                                    if (reasonCode.getInventoryTrigger() == 3) {
                                        if (invoiceline.getInvoiceLineType().getID() == 1 && invoiceline.getRelatedProduct() == 2) {
                                            //nothing to do
                                        } else {
                                            if (packingNoteIDForSpecialOrder > 0 && invoiceline.getInvoiceLineType().getID() == 1) {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8bis"));
                                            } else {
                                                proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8"));
                                                updateDeliveryVariations(delVar);
                                            }
                                            delVar.setDeliveryDate(dtEnd[i]);
                                            // The amount is negated in place; the next adjustment
                                            // sets it again from qty.
                                            delVar.setAmount(-delVar.getAmount());
                                            updateDeliveryVariations(delVar);
                                        }
                                    }
                                    // Trigger 4 writes a variation and raises the minimum quantity
                                    // in the customer product list from the start date.
                                    if (reasonCode.getInventoryTrigger() == 4) {
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_9"));
                                        updateDeliveryVariations(delVar);
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_10"));
                                        if (invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                            pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(invoice.getCustomer().getID(), invoiceline.getProduct().getID(),
                                                    invoiceline.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID(), qty[i], dtStart[i]);
                                        }
                                    }
                                    // Trigger 6 writes a variation dated today that does not
                                    // update the rental quantity.
                                    if (reasonCode.getInventoryTrigger() == 6) {
                                        delVar.setUpdateRentQty(false);
                                        delVar.setOrigin(7);
                                        delVar.setDeliveryDate(new java.sql.Date(System.currentTimeMillis()));
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_11"));
                                        updateDeliveryVariations(delVar);
                                    }
                                }
                                if (invoiceline.getProduct() != null && (invoiceline.getProduct().getTypeOfMerchandise() == 1 || invoiceline.getProduct().getTypeOfMerchandise() == 3)) {
                                    // Trigger 10 writes a variation that does not update the
                                    // rental quantity.
                                    if (reasonCode.getInventoryTrigger() == 10) {
                                        delVar.setUpdateRentQty(false);
                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_28"));
                                        updateDeliveryVariations(delVar);
                                    }
                                }
                            }
                        }
                    } else //any other invoiceline
                    if (line.getAdjustmentReason() != null) {
                        if (line.isExtend()) {
                            invoicePayThisAmount += line.getAmount();
                        }
                        if (line.isExtend()) {
                            invoicePayThisAmount += line.getAdjustmentAmount() - line.getAmount();
                        }
                    } else {
                        if (line.isExtend()) {
                            invoicePayThisAmount += line.getAmount();
                        }
                    }

                    // Contract PO handling
                    updateInvoicedAmountOnPurchaseOrder(line, contractPOLinkedToInvoice);

                    // PO checks run after the line's amount was added to its PO, so the over-value
                    // test sees this line included.
                    if (hasModule(ABSModules.CONTRACTPO) && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck()) {
                        String iltDescription = "";
                        // The line type's description is used in the messages; it stays empty when
                        // the type is not in the loaded list.
                        if (invoiceLineTypes != null && invoiceLineTypes.indexOf(line.getInvoiceLineType()) > -1) {
                            iltDescription = invoiceLineTypes.get(invoiceLineTypes.indexOf(line.getInvoiceLineType())).getFactoryDescription();
                        }
                        invoiceSettled = contractPOChecks(invoice, proxyPL, invoiceSettled, line, iltDescription, resSettlement, contractPOLineList);
                    }

                }
                // Only invoices with lines get the rebuilt amount; others keep the stored amount
                // to pay.
                invoice.setPayThisAmount(invoicePayThisAmount);
            }//end if (invoice lines not empty)
            // A rejected invoice restores the invoiced amounts of its POs and returns false with
            // the unchanged remit batch, before any AR transaction, status change or store.
            if (!invoiceSettled) {
                //restore the initial invoiced amounts of the contract POs
                if (hasModule(ABSModules.CONTRACTPO)) {
                    contractPOLinkedToInvoice.forEach((cpoID, cpoInitialInvoicedAmount) -> {
                        try {
                            // A restore failure is logged and does not stop the other POs.
                            pdContractPurchaseOrder.updateColumn("CONTRACTPURCHASEORDER", "INVOICEDAMOUNT", cpoID, cpoInitialInvoicedAmount);
                        } catch (ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    });

                }

                result2.add(false);
                result2.add(remitbatch);
                return result2;
            }
            // The AR block runs when a debit is due or cash was collected, so collected cash is
            // booked even when the debit is suppressed.
            if (generateARTransaction || invoice.getCashCollected() != 0) {
                //create arTransaction
                String companyName = getCompanyShortName();
                Route route = null;
                // Without a route control, as in single-invoice settlement, the route comes from
                // the invoice's route stop and is loaded here.
                if (routeControl != null) {
                    route = routeControl.getRoute();
                } else {
                    route = invoice.getRouteStop().getRoute();
                    pdRoute.loadInfo(route);
                }
                proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_12"));
                arTrans.setBusinessUnit(invoice.getInvoiceBusinessUnit());
                billToCustomer.setID(invoice.getDebtor().getID());
                delToCustomer.setID(invoice.getCustomer().getID());
                arTrans.setBillToCustomerLinK(billToCustomer);
                arTrans.setDelToCustomerLink(delToCustomer);
                // With FILLARTRANSDATESETTLEMENT 1 and a route control the AR date is the driving
                // date; otherwise the invoice date.
                arTrans.setArtransactionDate(fillARTransactionDateSysSetting == 1 && routeControl != null ? routeControl.getDrivingDate() : invoice.getInvoiceDate());
                arTrans.setCurrency(invoice.getCurrency());
                arTrans.setRoute(route);
                arTrans.setInvoiceHeader(invoice);
                arTrans.setInvoiceNumber(invoice.getInvoiceNumber());
                arTrans.setRemitBatch(null);
                arTrans.setExportStatus(0);
                arTrans.setProcessBusinessUnit(getCurrentBusinessUnit());
                // Processing unit: the system's only business unit when there is one, else the
                // unit found for this invoice, else the current one.
                BusinessUnit processingBusinessUnit = (theOnlyBU != null ? theOnlyBU : pdInvoiceHeader.getProcessBUForARTransaction(invoice.getID(), true, invoice.getCustomer().getDefaultBU().getID()));
                if (processingBusinessUnit == null) {
                    processingBusinessUnit = getCurrentBusinessUnit();
                }
                ARTransactionType arType = new ARTransactionType();
                boolean hasBlueMartiniModule = systemSettingsAndModulesMgr.hasModuleForPlant(getCurrentPlant().getCode(), ABSModules.BLUEMARTINI);
                if (generateARTransaction) {
                    // Collection type 1 gives payment type 0 with the check number, or Settlement,
                    // as remit identification; other collection types give payment type 1.
                    if (invoice.getRealCollectionType() == 1) {
                        arTrans.setPaymenttype(0);

                        if (invoice.getCheckNumber() == null) {
                            arTrans.setRemitIdentification("Settlement");
                        } else {
                            arTrans.setRemitIdentification(invoice.getCheckNumber());
                        }
                        // With BLUEMARTINI, an invoice of form layout BM on route 1000 takes its
                        // accept giro reference as remark.
                        if (hasBlueMartiniModule && route.getRouteNumber() == 1000
                                && invoice.getFormLayoutCode().equals("BM")) // BM invoice on route 1000
                        {
                            arTrans.setRemark(invoice.getAcceptGiroReference());
                        } else {
                            arTrans.setRemark("Payment by route");
                        }
                    } else {
                        arTrans.setPaymenttype(1);
                    }
                    arTrans.setDebitCredit("D");
                    arType.setID(arTypeD1ID);
                    arTrans.setARTransactionType(arType);
                    // The debit is for the rebuilt amount to pay and stays open unless that amount
                    // is 0.
                    arTrans.setAmount(invoice.getPayThisAmount());
                    arTrans.setTotalAppliedAmount(0);
                    arTrans.setIsOpen_YN(invoice.getPayThisAmount() != 0);
                    List<ARTransactionDetail> arDetails = null;
                    // AR details are built per turnover group and business unit, except under
                    // VERTEXTAX for invoices that credit no other invoice, which get no details.
                    if (!hasVertexTax() || invoice.getCreditedInvoiceHeader() != null) {
                        arDetails = createARDetails(invoice.getID(), invoiceLines, (BusinessUnit) arTrans.getBusinessUnit(), false);
                    }
                    arTrans.setAllARTransactionDetails(arDetails);
                    arTrans.setProcessBusinessUnit(processingBusinessUnit);
                    // Returns -1 after logging when creation fails, and the flow goes on with that
                    // ID.
                    arTransID = createArTransactionWithExtraLog(arTrans, invoice);
                    // Without VERTEXTAX a debit whose details do not add up throws, which fails
                    // the whole settlement run.
                    if (!hasVertexTax()) { //VERTEX:no need for this double check
                        checkARDetailsBalance(proxyPL, arTransID, invoice, resSettlement);
                    }
                    // Kept apart because arTrans is reused below for the payment credit.
                    arTransIDForInvoiceD1 = arTransID;
                    // Open payments the invoice used are applied against the new debit.
                    processApplyOpenPaymentToInvoice(proxyPL, invoice, arTransID, resSettlement);
                }//end if generateARTransaction
                //create aR - C5
                if (CustomerCode.CUS.getCode().equalsIgnoreCase(companyName)) {
                    ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = Main.getBean(ProcessPaymentTransForArTransShadow.class);
                    processPaymentTransForArTransShadow.createPaymentTransForArTransShadow(hasBlueMartiniModule, arTransIDForInvoiceD1, billToCustomer, delToCustomer, arType, arTypeC5ID, routeControl, arTransShadow, invoice);
                } else if (invoice.getCashCollected() != 0) {
                    // With UNFCUSTOM and a route control, an existing payment from route
                    // transaction type 752 is reused; without one a new C5 credit is made.
                    if (hasModuleUnfCustom && routeControl != null) {
                        ARTransaction arTransPayment = pdARTransaction.getPaymentARTransactionfromRouteTransaction(752, routeControl.getID(), delToCustomer.getID(), invoice.getID());
                        if (arTransPayment == null) {
                            // createPaymentArTransaction turns the same arTrans object into the
                            // payment credit, replacing the debit's values on it.
                            createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                        } else {
                            arTrans = arTransPayment;// work with existing RT 752-
                        }
                    } else {
                        createPaymentArTransaction(hasBlueMartiniModule, arType, arTypeC5ID, routeControl, arTrans, invoice);
                    }

                    // Collection type 2 without UNFCUSTOM sends the credit to a remit batch,
                    // fetched or created once and reused by later invoices; the batch total grows
                    // by the credit amount.
                    if (invoice.getRealCollectionType() == 2 && !hasModuleUnfCustom) {
                        if (remitbatch == null) {
                            remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());//create or defined the new remit batch
                            pdRemitBatch.loadInfo(remitbatch);
                        }
                        arTrans.setRemitBatch(remitbatch);
                        remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
                        arTrans.setIsOpen_YN(true);

                        pdARTransaction.storeInfo(arTrans);
                    } else if (arTransIDForInvoiceD1 > 0) {
                        // Otherwise, when a debit was created, collected cash is applied to it.
                        CashApplication ca = new CashApplication();
                        // Nothing is applied when the amount to pay after open payments is 0.
                        if (getInvoiceTotalAmountToPay(invoice) != 0) {
                            if (arTransIDForInvoiceD1 > 0) {
                                createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(arTransIDForInvoiceD1, arTrans, invoice, hasModuleUnfCustom, ca);
                            }
                        }
                        // Cash beyond the amount to pay closes earlier cash-delay debits or goes
                        // to the remit batch.
                        remitbatch = processCashDelays(invoice, remitbatch, arTrans, hasModuleUnfCustom, arTransIDForInvoiceD1, arTypeD1ID);
                    }
                }//end else
            }//end if
            // Install and first-service dates are handled for every settled invoice, whether or
            // not AR transactions were made.
            updateContractCustomerInstallDateAndContractDates(settingSettlementActive, invoice, arTrans);
            updateWearerInstallDate(settingSettlementActive, prepAndEmbChargeOn1stInv, invoice);//Check if prep and embellishments are to be invoiced on the 1st invoice, only then install date have to be set
            updateFirstServiceDate(settingSettlementActive, invoice);

            // The settled status and a reset reject reason of -999 are set only on this branch;
            // moved and reversed invoices keep their own.
            invoice.setStatus(statusSettledInvoice);
            invoice.setSettlementRejectReason(-999);
        }

        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_13"));
        //update invoice header

        if (!moveInvoice) {
            // Moved invoices skip this store; their header was already rewritten during the move.
            pdInvoiceHeader.updateInvoiceForCompleteSettlement(invoice);
            // With CREATEPDFINVOICE 1, an invoice whose email status is still 0 gets its
            // PDF-created status updated.
            if (systemSettingsAndModulesMgr.getIntSettingValue("CREATEPDFINVOICE") == 1 && invoice.getEmailStatus() == 0) {
                pdInvoiceHeader.updatePdfCreatedStatus(invoice.getID(), 0, 1);
            }
        }

        // A credit card payment is made only with CREDITCARDINTERFACE, debtor payment type 2,
        // billing info that generates payments and sends no statement, a positive pre-billed
        // amount, and an AR debit due.
        if (hasCreditCardInterface && invoice.getCustomer().getDebtor() != null
                && invoice.getCustomer().getDebtor().getPaymentType() == 2
                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1
                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendStatement() != 1
                && invoice.getPreBilledAmount() > 0 && generateARTransaction) {
            //create a payment ARTransaction and a credit card transaction
            ARTransaction ar = createARTransactionForPaymentWhenPaymentIsNotClosed(invoice);
            createCreditCardTransaction(invoice, ar);
        }
        // A correction delivery note is made only for invoices that credit no other invoice.
        if (invoice.getCreditedInvoiceHeader() == null && invoiceLinesAdj != null && !invoiceLinesAdj.isEmpty()) {
            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_25"));
            createCorrectionDeliveryNote(invoice, (ArrayList) invoiceLinesAdj, resSettlement, dip);
            invoiceLinesAdj = null;
        }
        // Deferred loss work runs last, after the invoice header was stored.
        processWiLinesForRagInBatchOrMakeCOG(invoice, resSettlement, wiLinesForRagInBatchOrMakeCOG, processLossInSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems);
        processWiLinesForMakeCOGGracePeriod(invoice, resSettlement, wiLinesForMakeCOGGracePeriod, weeksLossGracePeriod, lossFlag, reasonCodeProcessLostItems);

        createEdiRecordsForUSPS(invoice);

        generateContactForReBillInvoice(invoice, proxyPL);
        proxyPL.incrementBar();
        // result is always true here; the rejected case returned earlier.
        result2.add(result);
        result2.add(remitbatch);

        return result2;
    }


    /**
     * Finds undeliverable stops of the route control with a wrong new route and, when any exist,
     * corrects them through runThroughProxy in a transaction of their own, so the correction stays
     * even though the caller then throws.
     */
    private List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
            runThroughProxy(this).updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));
        }
        return undeliverableWithWrongNewRoute;
    }

    /**
     * Runs in a new transaction that commits at the end and only delegates to billingService.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
        billingService.updateNewRouteForUndeliverableStop(rtIds);
    }

    /**
     * With CONTRACTPO, an extended line of a PO-checked type linked to a PO adds its amount to the
     * PO's invoiced amount, and the amount before the invoice's first such line is kept in the
     * map. Example: a PO invoiced 500 with lines of 100 and 50 stores 650 while the map keeps 500
     * for a rollback.
     */
    private void updateInvoicedAmountOnPurchaseOrder(InvoiceLine line, Map<Long, Double> contractPOLinkedToInvoice) throws ServerArchipelException {
        if (hasModule(ABSModules.CONTRACTPO) && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck() && line.getContractPO() != null) {
            if (!contractPOLinkedToInvoice.containsKey(line.getContractPO().getID())) {
                pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
                contractPOLinkedToInvoice.put(line.getContractPO().getID(), line.getContractPO().getInvoicedAmount());
            }
            // An adjustment reason makes the adjustment amount count instead of the amount.
            double amount = line.getAdjustmentReason() != null ? line.getAdjustmentAmount() : line.getAmount();
            pdContractPurchaseOrder.updateInvoicedAmount(line.getContractPO().getID(), amount);
        }
    }

    /**
     * rag in batch for MBYO
     *
     * @param proxyPL
     * @param invoice
     * @param resSettlement
     * @param reasonCodeProcessLostItems
     * @param ragReasonProcessLostItems
     * @throws Exception
     */
    private void ragInBatchForMBYO(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice, ABSResourceBundle resSettlement, ReasonCode reasonCodeProcessLostItems,
                                   RagReason ragReasonProcessLostItems) throws Exception {
        // Only for customers using the merchandise buyout charge when that module is installed; a
        // missing rag reason stops the invoice's settlement with an exception.
        if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(invoice.getCustomer().getID())) {
            if (ragReasonProcessLostItems == null) {
                throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
            }
            pdUniqueItem.ragInBatchForMBYO(proxyPL, resSettlement, reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
            pdNonUniqueItem.ragInBatchForMBYO(reasonCodeProcessLostItems, ragReasonProcessLostItems, invoice.getID());
        }
    }

    private void processLossInvoiceLine(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForRagInBatchOrMakeCOG, List<Long> wiLinesForMakeCOGGracePeriod,
                                        int weeksWarnLossCharge, int processLossInSettlement, int weeksLossGracePeriod, Status statusCancelledInvoice, Flag lossFlag,
                                        ReasonCode reasonCodeProcessLostItems, RagReason ragReasonProcessLostItems, InvoiceLineProduct invoiceline) throws Exception {
        // Only extended lines of type 9, other than subtype 16, with a product, on an invoice that
        // is not cancelled.
        if (invoiceline.getProduct() != null && invoice.getStatus().getID() != statusCancelledInvoice.getID() && invoiceline.getInvoiceLineType().getID() == 9
                && invoiceline.getInvoiceLineSubType() != 16 && invoiceline.isExtend()) {
            // Flags from earlier loss charges are reset first when this line credits them.
            processResetFlags(invoice, invoiceline);

            String referenceNumber = null;
            if (invoiceline.getWearerEmployment() != null) {
                referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
            }

            // Whether the customer product list is updated depends on the line, on whether the
            // invoice has type 2, and on the credited invoice.
            boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine = billingService.hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(invoiceline, invoice.getInvoiceType() == 2,
                    invoice.getCreditedInvoiceHeader());

            // RECHARGE LOSS AFTER CREDITING !!!
            double quantityReturned = processReChargeLossAfterCreditingNonGarment(invoiceline, hasToUpdateProductListPerCustomerForProcessLossInvoiceLine);

            // Returns the wearer inventory IDs the loss applies to, using the returned quantity
            // computed above.
            List<Long> wiIds = pdInvoiceLine.processLossInvoiceLine(invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(), invoiceline
                    .getFinishingMethod().getID(), (invoiceline.getWearerEmployment() != null ? invoiceline.getWearerEmployment().getID() : 0L), invoice.getInvoiceDate(), quantityReturned,
                    invoiceline.getInvoiceLineSubType(), invoiceline.getRelatedProduct(), referenceNumber, processLossInSettlement, weeksLossGracePeriod != 0, invoiceline.getID(),
                    hasToUpdateProductListPerCustomerForProcessLossInvoiceLine);

            if (wiIds != null && !wiIds.isEmpty()) {
                // Subtypes other than 36 and 39 get their loss charge date now and are deferred:
                // with a grace period (WEEKSLOSSGRACEPERIOD not 0) to the make-COG list, otherwise
                // to the rag-or-COG list.
                if (invoiceline.getInvoiceLineSubType() != 36 && invoiceline.getInvoiceLineSubType() != 39) {
                    pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
                    if (weeksLossGracePeriod != 0) {
                        wiLinesForMakeCOGGracePeriod.addAll(wiIds);
                    } else {
                        wiLinesForRagInBatchOrMakeCOG.addAll(wiIds);
                    }
                } else {

                    // Subtypes 36 and 39 are handled at once by PROCESSLOSSINSETTLEMENT: 1 rags
                    // unique and non-unique items in batch, 2 makes unique items COG; a needed
                    // reason code or rag reason that is missing throws.
                    if (processLossInSettlement > 0 && reasonCodeProcessLostItems == null) {
                        throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                    }
                    Date flagStartDate = invoiceline.isExtend() ? invoice.getInvoiceDate() : ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), -1 * weeksWarnLossCharge * 7);
                    if (processLossInSettlement == 1) {

                        if (ragReasonProcessLostItems == null) {
                            throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                        }

                        pdUniqueItem.ragInBatch(wiIds, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, flagStartDate, true, invoiceline.getID());

                        // Non-unique items carry the subtype's automatic flag, and the line's ID
                        // as loss charge line when the line is extended.
                        RagInBatchParameter ragInBatchParameter = new RagInBatchParameter().setAdjustmentReason(reasonCodeProcessLostItems).setRagReason(ragReasonProcessLostItems).setOnlyReplacedItems(true)
                                .setFlagStartDate(flagStartDate).setFromSettlement(true).setFlag(getAutomaticFlag((int) invoiceline.getInvoiceLineSubType()))
                                .setLossChargeInvoiceLineId(invoiceline.isExtend() ? invoiceline.getID() : -1);
                        pdNonUniqueItem.ragInBatch(wiIds, ragInBatchParameter);
                    } else if (processLossInSettlement == 2) {
                        pdUniqueItem.makeCOGFromCompleteSettlement(wiIds, reasonCodeProcessLostItems, true, flagStartDate);
                    }

                    // Replaced items get the loss flag only when the cache provided one.
                    if (lossFlag != null) {
                        pdUniqueItemFlag.createUniqueItemFlagWhenForReplacedItems(invoiceline.getID(), lossFlag.getID(), invoice.getInvoiceDate());
                    }
                    pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());

                    // The quantity to be returned changes on each inventory only for lines with a
                    // wearer employment and a positive billed quantity.
                    if (invoiceline.getWearerEmployment() != null && invoiceline.isExtend() && invoiceline.getBilledQty() > 0) {
                        for (Long wiId : wiIds) {
                            pdWearerInventory.updateQtytoBeReturned(wiId, invoiceline.getInvoiceLineSubType() == 36, invoiceline.getBilledQty());
                        }
                    }
                }
                // The loss charge date is set on the wearer inventories in both branches.
                pdWearerInventory.updateLossChargeDate(invoiceline.getID(), invoice.getInvoiceDate());
            }
        }
    }

    /**
     * Runs only when collected cash exceeds the amount to pay and UNFCUSTOM is absent; returns the
     * remit batch, created here when needed.
     */
    private RemitBatch processCashDelays(InvoiceHeader invoice, RemitBatch remitbatch, ARTransaction arTrans, boolean hasModuleUnfCustom, long arTransIDForInvoiceD1, long arTypeD1ID)
            throws ServerArchipelException {
        if (invoice.getCashCollected() > getInvoiceTotalAmountToPay(invoice) && !hasModuleUnfCustom) {
            List<ARTransaction> cashDelays = new ArrayList<ARTransaction>();
            // The surplus is rounded to the currency's invoice decimals: pay 100 with 20 of open
            // payment used and 130 cash gives 130 - 80 = 50. The call fills cashDelays and tells
            // whether they can be closed.
            if (pdARTransaction.canCloseCashDelaysTransactions(invoice.getCustomer().getID(), arTypeD1ID, ABSNumberUtils.round((invoice.getCashCollected() - getInvoiceTotalAmountToPay(invoice)),
                    invoice.getCurrency().getInvoiceAmountDecimals()), arTransIDForInvoiceD1, cashDelays)) {

                if (!cashDelays.isEmpty()) {
                    for (ARTransaction arDelay : cashDelays) {
                        CashApplication ca = new CashApplication();
                        ca.setCreditARTransaction(arTrans);
                        ca.setDebitARTransaction(new ARTransaction(arDelay.getID()));
                        // Each cash delay gets a cash application for its still open part, amount
                        // minus applied amount.
                        ca.setAmount(arDelay.getAmount() - arDelay.getTotalAppliedAmount());
                        ca.setApplyDate(new Date(System.currentTimeMillis()));
                        ca.setApplyTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                        ca.setApplySystemUserID(getCurrentSystemUser().getID());
                        ca.setUnapplied_YN(false);
                        ca.setUnapplyDate(null);
                        ca.setUnapplySystemUserID(-1);
                        ca.setUnapplyTimestamp(null);
                        ca.setOrigin((byte) 2);

                        pdCashApplication.create(ca);
                    }
                }
            } else {
                // Otherwise the payment credit is reloaded, put into the remit batch, kept open
                // and stored, and the batch total grows by its amount.
                if (remitbatch == null) {
                    remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                    pdRemitBatch.loadInfo(remitbatch);
                }
                pdARTransaction.loadInfo(arTrans);
                arTrans.setRemitBatch(remitbatch);
                remitbatch.setTotalAmount(remitbatch.getTotalAmount() + arTrans.getAmount());
                arTrans.setIsOpen_YN(true);
                pdARTransaction.storeInfo(arTrans);
            }
        }
        return remitbatch;
    }

    private void processWiLinesForMakeCOGGracePeriod(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForMakeCOGGracePeriod, int weeksLossGracePeriod, Flag lossFlag,
                                                     ReasonCode reasonCodeProcessLostItems) throws Exception {
        // Acts only when the list has items and the grace period is positive; a missing reason
        // code throws.
        if (wiLinesForMakeCOGGracePeriod != null && !wiLinesForMakeCOGGracePeriod.isEmpty() && weeksLossGracePeriod > 0) {
            if (reasonCodeProcessLostItems == null) {
                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
            }

            // After the items are made COG, the loss flag is written when available and the
            // inventories are set inactive at the invoice date.
            pdUniqueItem.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod, reasonCodeProcessLostItems);

            if (lossFlag != null) {
                pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
                pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
            }

            pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForMakeCOGGracePeriod, invoice.getInvoiceDate());
        }
    }

    private void processWiLinesForRagInBatchOrMakeCOG(InvoiceHeader invoice, ABSResourceBundle resSettlement, List<Long> wiLinesForRagInBatchOrMakeCOG, int processLossInSettlement,
                                                      ReasonCode reasonCodeProcessLostItems, RagReason ragReasonProcessLostItems) throws Exception {
        // Acts only with items and PROCESSLOSSINSETTLEMENT above 0; duplicates are removed first
        // because both the possible-loss check and the loss lines can add the same inventory.
        if (wiLinesForRagInBatchOrMakeCOG != null && !wiLinesForRagInBatchOrMakeCOG.isEmpty() && processLossInSettlement > 0) {
            wiLinesForRagInBatchOrMakeCOG = ABSSystemUtils.removeDuplicates((ArrayList<Long>) wiLinesForRagInBatchOrMakeCOG);
            if (reasonCodeProcessLostItems == null) {
                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
            }
            if (processLossInSettlement == 1) {
                if (ragReasonProcessLostItems == null) {
                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                }
                pdUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
                pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
            }
            if (processLossInSettlement == 2) {
                pdUniqueItem.makeCOGFromCompleteSettlement(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
            }
            // Inventories are set inactive at the invoice date for both settings.
            pdWearerInventory.updateWearerInventoriesDateInactive(wiLinesForRagInBatchOrMakeCOG, invoice.getInvoiceDate());
        }
    }

    private void createEdiRecordsForUSPS(InvoiceHeader invoice) throws ServerArchipelException {
        // With the USPS module, one header record and one record per invoice line are created;
        // every line must then carry a contract PO and a PO line.
        if (hasModule(ABSModules.USPS)) {
            IPDEDI_O_Invoice pdEDIOInvoice = Main.getBean(IPDEDI_O_Invoice.class);
            createEdiRecordForInvoiceHeader(pdEDIOInvoice, invoice);
            for (InvoiceLine il : (ArrayList<InvoiceLine>) (ArrayList) invoice.getInvoiceLines()) {
                createEdiRecordForInvoiceLine(pdEDIOInvoice, invoice, il);
            }
        }
    }

    private void generateContactForReBillInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
        // Invoice types 1 and 2 use one contact generator and type 4 another; other types get no
        // contact.
        if (invoice.hasToReBill()) {
            if (invoice.getInvoiceType() == 2 || invoice.getInvoiceType() == 1) {
                // generating contact for reBill invoices
                pdContact.generateContactForReBillInvoiceGeneratedOrManual(invoice, proxyPL);
            } else if (invoice.getInvoiceType() == 4) {
                pdContact.generateContactForReBillInvoiceAdditional(invoice, proxyPL);
            }
        }
    }

    private long getPackingNoteIDForSpecialOrder(InvoiceHeader invoice) {

        long packingNoteIDForSpecialOrder = -1;
        try {
            // Any failure, including finding no such note, yields -1.
            packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoice.getID(), 5);
        } catch (Exception ex) {
        }
        return packingNoteIDForSpecialOrder;
    }

    private void loadCustomersOnInvoice(InvoiceHeader invoice) throws ServerArchipelException {
        // The name on the invoice's customer is kept and set as legal name after the customer is
        // reloaded.
        String customerName = invoice.getCustomer().getName();

        pdCustomer.loadCustomerInfoForInvoice(invoice.getCustomer());
        invoice.getCustomer().setLegalName(customerName);

        if (invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
            pdCustomerBillingInfo.loadInfo(invoice.getCustomer().getDebtor().getCustomerBillingInfo());
            // Pay-by customer and send-invoice-by are copied to the invoice only when a pay-by
            // customer is set.
            if (invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                invoice.setPayByCustomer(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer());
                invoice.setSendInvoiceBy(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendInvoiceBy());
            }
        }
    }

    /**
     * Always clears the route control and disconnects the soil ticket. Cancel code 0 drops the
     * adjustment reason and resets the amount to pay to the pre-billed amount; 2 restores put-up;
     * 1 and 2 set the cancelled status and clean additional info. A null reason code only
     * disconnects.
     */
    private void disconnectInvoiceFromRouteControl(InvoiceHeader invoice, ReasonCode reasonCode, Status statusCancelledInvoice) throws ServerArchipelException {
        invoice.setRouteControl(null);
        pdSoilTicket.disconnectSoilTicketFromRouteControl(invoice.getInvoiceNumber(), invoice.getCustomer().getID());
        if (reasonCode != null && reasonCode.getCancelInvoice() == 0) {
            invoice.setAdjustmentReason(null);
            invoice.setPayThisAmount(invoice.getPreBilledAmount());
        }
        if (reasonCode != null && reasonCode.getCancelInvoice() == 2) {
            pdInvoiceHeader.restorePutUpForInvoice(invoice.getID());
        }
        if (reasonCode != null && (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2)) {
            invoice.setStatus(statusCancelledInvoice);
            pdInvoiceHeader.cleanAdditionalInfo(invoice.getID(), reasonCode.getCancelInvoice() == 1);
        }
    }

	
	private double processReChargeLossAfterCreditingNonGarment(InvoiceLineProduct invoiceline, boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) throws ServerArchipelException {
		// By default the returned quantity is billed plus adjustment quantity, e.g. 10 + (-4) = 6.
		double quantityReturned = invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty();

		// Credited lines use RECHARGELOSSAFTERCREDITNG: 0 gives 0 for full credit else the billed
		// quantity (10); 1 gives 0 for full credit else billed plus adjustment (6); 2 gives the
		// billed quantity; any other value is logged and keeps the default.
		if(hasToUpdateProductListPerCustomerForProcessLossInvoiceLine) {
			if (invoiceline.getAdjustmentBilledQty() < 0 || invoiceline.isFullCreditAmount()) {
	         	switch (getIntSettingValue("RECHARGELOSSAFTERCREDITNG")) {
	         		case 0:
	         			quantityReturned = invoiceline.isFullCreditAmount() ? 0 : invoiceline.getBilledQty();break;
	         		
	         		case 1:
	         			quantityReturned = invoiceline.isFullCreditAmount() ? 0 : invoiceline.getBilledQty() +	invoiceline.getAdjustmentBilledQty();break;
	         					
	         		case 2:
	         			quantityReturned = invoiceline.getBilledQty();break;
	         		
	         		default: ExceptionHandlerServer.handleWithLogOnly(new Exception(), "SystemSetting.RECHARGELOSSAFTERCREDITNG");
	         	}
	        }			
		}
		
		return quantityReturned;
	}

	private void createCreditCardTransaction(InvoiceHeader invoice, ARTransaction ar) throws ServerArchipelException {
		// Records a credit card transaction for the invoice and its payment AR transaction under
		// the current business unit, with origin 5, the debtor's profile number, the unit's
		// merchant ID and status 0.
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
		cct.setBusinessUnit(getCurrentBusinessUnit());
		cct.setOrigin(5);
		cct.setInvoiceHeader(invoice);
		cct.setArtransaction(ar);

		cct.setProfileNumber(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getProfileNumber());
		cct.setMerchantID(getCurrentBusinessUnit().getMerchantId());

		cct.setStatus(0);
		cct.setLastExportTimestamp(null);
		pdCreditCardTransaction.create(cct);
	}

	private ARTransaction createARTransactionForPaymentWhenPaymentIsNotClosed(InvoiceHeader invoice) throws ServerArchipelException {
		ARTransaction ar = new ARTransaction();
		ar.setBusinessUnit(getCurrentBusinessUnit());
		ar.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getDebtor().getID()));
		ar.setDelToCustomerLink(null);
		ar.setArtransactionDate(invoice.getInvoiceDate());
		ar.setDebitCredit("C");
		// Credit type looked up by debit/credit C and number 5.
		ARTransactionType arTransactionType = new ARTransactionType(pdARTransactionType.getARTransactionTypeID("C", 5));
		ar.setARTransactionType(arTransactionType);
		ar.setCurrency(invoice.getCustomer().getDebtor().getCurrency());
		
		// A payment discount in percent is taken off: pay 200 with discount 2.5 gives 200 - 5.00 =
		// 195.00, the discount rounded to the currency's invoice decimals.
		if(invoice.getPaymentDiscount() == 0)
			ar.setAmount(invoice.getPayThisAmount());
		else
			ar.setAmount(invoice.getPayThisAmount() - ABSNumberUtils.round(invoice.getPayThisAmount() * (invoice.getPaymentDiscount() / 100), ar.getCurrency().getInvoiceAmountDecimals()));
		
		ar.setRoute(null);
		ar.setPaymenttype(invoice.getCustomer().getDebtor().getPaymentMethod());
		// The invoice number goes into the remit identification, while the invoice number field
		// and the header link stay empty.
		ar.setRemitIdentification(String.valueOf(invoice.getInvoiceNumber()));
		ar.setInvoiceNumber(0L);
		
		ar.setRemark(null);
		ar.setRemitBatch(null);
		ar.setInvoiceHeader(null);
		ar.setOrigin(3);
		ar.setIsOpen_YN(true);
		// The created ID is set on the object that the caller passes on to the credit card
		// transaction.
		ar.setID(pdARTransaction.create(ar));
		return ar;
	}

	private void processResetFlags(InvoiceHeader invoice, InvoiceLineProduct invoiceline) throws ServerArchipelException {
		// Wearer inventories charged for loss on this product, size and wearer employment; none
		// means there is nothing to reset.
		List<Long> wearerInventoriesChargedForLoss = pdInvoiceLine.getWearerInventoriesToCreditLossChargeLine(invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
																											  (invoiceline.getWearerEmployment()  != null ? invoiceline.getWearerEmployment().getID() : 0L));
		if (wearerInventoriesChargedForLoss == null || wearerInventoriesChargedForLoss.isEmpty()) {
			return;
		}

		// Lost Charged ?
		int rechargeLossAfterCredit = getIntSettingValue("RECHARGELOSSAFTERCREDIT");
		// RECHARGELOSSAFTERCREDIT 1 resets when the line is credited (negative adjustment or full
		// credit); 0 resets when billed plus adjustment quantity is 0, e.g. 3 + (-3).
		if  ((rechargeLossAfterCredit == 1 && (invoiceline.getAdjustmentBilledQty() < 0 || invoiceline.isFullCreditAmount())) ||
			 (rechargeLossAfterCredit == 0 && (invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty()) == 0))	   {

			List<WearerInventory> wearerInv = pdWearerInventory.fillInfoForWearerInv(wearerInventoriesChargedForLoss);
			resetFlags(invoice, invoiceline, wearerInv);
		}
	}
	
	private void processApplyOpenPaymentToInvoice(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice, long arTransID, ABSResourceBundle resSettlement) throws ServerArchipelException {
		// Nothing to apply when no open payment value is used
		if(invoice.getOpenPaymentValueUsed() <= 0)
			return;

		// RAAUTOUSECODOPENPAYMENT 0 turns the automatic application off.
		if(getIntSettingValue("RAAUTOUSECODOPENPAYMENT") == 0)
			return;

		proxyPL.setMessage(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceStarted"));

		// Open payments of the customer are used in the order returned.
		List<ARTransaction> customerOpenPaymentsList = pdARTransaction.getOpenPaymentsARTransactionListForCustomerID(invoice.getCustomer().getID());

		// loop the open payments
		double totalAmountToBeApplied = invoice.getOpenPaymentValueUsed();
		for(ARTransaction openPaymentARTransaction : customerOpenPaymentsList) {
			// Each payment gets the smaller of its open amount and what is still to apply.
			// Example: 150 to apply over payments open 100 and 80 applies 100, then 50, then
			// stops.
			double toApply = openPaymentARTransaction.getAmountOpenDifference() <= totalAmountToBeApplied ? openPaymentARTransaction.getAmountOpenDifference() : totalAmountToBeApplied;
			openPaymentARTransaction.setTotalAppliedAmount(toApply);
			
			createCashApplicationForOpenPayment(proxyPL, openPaymentARTransaction, arTransID, resSettlement);

			
			// The payment's full open amount is subtracted, so after a partial application the
			// remainder drops to 0 or below and the loop ends.
			totalAmountToBeApplied -= openPaymentARTransaction.getAmountOpenDifference();
			if (totalAmountToBeApplied <= 0)
				break;
		}
		
		proxyPL.setMessage(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceFinished"));
	}

	private void createCashApplicationForOpenPayment(ProxyCallbackProgressListenerWithLogger proxyPL, ARTransaction openPayment, long arTransID, ABSResourceBundle resSettlement) throws ServerArchipelException {

		// Create the Cash Application
		CashApplication cashApplication = new CashApplication();
		cashApplication.setCreditARTransaction(openPayment);			// the open payment
		cashApplication.setDebitARTransaction(new ARTransaction(arTransID));
		cashApplication.setApplyDate(new java.sql.Date(System.currentTimeMillis()));
		// The applied amount set on the open payment by the caller becomes the cash application
		// amount.
		cashApplication.setAmount(openPayment.getTotalAppliedAmount());
		cashApplication.setUnapplyDate(null);
		cashApplication.setUnapplyTimestamp(null);
		cashApplication.setUnapplySystemUserID(-1L);
		cashApplication.setUnapplied_YN(false);
		cashApplication.setApplyTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		cashApplication.setApplySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		cashApplication.setOrigin((byte) 2);
		pdCashApplication.create(cashApplication);

		proxyPL.setMessage(MessageFormat.format(resSettlement.getString("msgProcessApplyOpenPaymentToInvoiceCashApplicationCreated"), cashApplication.getID()));
	}

	/**
	 * Public variant that loads turnover groups, tax groups and settings itself and updates each
	 * line of the given invoice one at a time; failures are handled and not rethrown.
	 */
	public void updateTurnoverGroupForInvoiceLineWithLoadedTurnoverGroups(ProxyCallbackProgressListenerWithLogger proxyPL, TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceHeader invoiceHeader) throws ServerArchipelException {

		TurnoverGroup[] turnoverGroupsPerSubtypesRepair;
		HashMap turnoverGroupsPerSubtypesEmblem;
		TurnoverGroup[] turnoverGroups;

		SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
		boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
		boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
		boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
		// invoice line types and their turnover groups
		Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = Main.getBean(InvoiceUtilityBean.class).retrieveTurnoverGroupPerInvoiceLineType();

		List<InvoiceHeader> invoiceHeaders = new ArrayList<>();
		invoiceHeaders.add(invoiceHeader);
		settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, invoiceHeaders, ServerSessionMgr.getCurrentSession());

		turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
		turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
		turnoverGroups = settlementUtilityBean.getTurnOverGroups();
	
		// Tax groups of the customer's country are loaded whatever the tax definition.
		List<TaxGroup> taxGroups = pdTaxGroup.loadTaxGroupsForCountry(invoiceHeader.getCustomer().getCountry().getID());

		// Object used to process an Invoice Line for switching the Turnover Group
	    TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

		try {
			for (InvoiceLine il : (ArrayList<InvoiceLine>)invoiceHeader.getInvoiceLines()) {
				updateTurnoverGroupForInvoiceLine(proxyPL, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups, taxAuthoritiesUS, il, turnoverGroupForInvoiceLineProcessing,
													turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
	     	}	
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private void updateTurnoverGroupForInvoiceLines(ProxyCallbackProgressListenerWithLogger proxyPL, TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
			TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
			List<InvoiceLine> invoiceLines, Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes, boolean isTaxDefinitionUS, boolean hasVariableServices) throws ServerArchipelException {

		// Caches shared by every line of the call, so each product, weighing category and
		// turnover-group key is resolved once.
		Map<Long, Product> cachedProducts = new HashMap<>();
		Map<Long, WeighingCategory> cachedWeighingCategories = new HashMap<>();
		Map<TurnoverGroupKey, TurnoverGroupValue> cachedTurnoverGroups = new HashMap<>();
		// Fallback turnover groups per line type for lines whose data has none
		InvoiceUtilityBean invoiceUtilityBean = Main.getBean(InvoiceUtilityBean.class);
		// Fallback for lines whose data carries no turnover groups per line type.
		Map<Integer, TurnoverGroup> turnoverGroupPerLineTypes = invoiceUtilityBean.retrieveTurnoverGroupPerInvoiceLineType();
		
		List<TurnoverGroupForInvoiceLineProcessingDTO> turnoverGroupForInvoiceLineProcessingList = new ArrayList<>();
		for (InvoiceLine invoiceLine : invoiceLines) {

			try {
				TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups,
																												taxAuthoritiesUS, invoiceLine, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableServices);
				// if we don't have set any of tg per line types we will set this now
				if(data.getTurnoverGroupsPerLineTypes() == null || data.getTurnoverGroupsPerLineTypes().isEmpty())
					data.setTurnoverGroupsPerLineTypes(turnoverGroupPerLineTypes);
				
				// Determines the turnover group into cachedTurnoverGroups; the stores happen in
				// the second loop.
				turnoverGroupForInvoiceLineProcessing.processInvoiceLineForTurnoverGroup(data, cachedProducts, cachedWeighingCategories, cachedTurnoverGroups);
				turnoverGroupForInvoiceLineProcessingList.add(data);

			} catch (Exception ex) {
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + ex.getMessage());	
				}
				// The message is shown and the exception rethrown, which stops the invoice's
				// settlement.
				throw ex;
			}
		}
		
		// Update collected turnover groups for invoice lines
		Map<Long, List<Long>> invoiceLinesForTurnoverGroup = new HashMap<>();
		for(TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine : turnoverGroupForInvoiceLineProcessingList) {
		
			// we need to load product as all is cached in same place, so we just load product when needed
			Product product = extractProductFromInvoiceLine(turnoverGroupForInvoiceLineProcessing, cachedProducts, turnoverGroupForInvoiceLine);
			// Lines without a product store the turnover group already on the line, if any, one
			// line at a time.
			if (product == null) {
				// No product for this line: store the turnover group already set on the line
				if(turnoverGroupForInvoiceLine.getInvoiceline() == null || turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup() == null)
					continue;
				
				pdInvoiceLine.updateTurnoverGroupForOneInvoiceLine(turnoverGroupForInvoiceLine.getInvoiceline().getTurnoverGroup().getID(), turnoverGroupForInvoiceLine.getInvoiceline().getID());
			}
			else {
				// Lines with a product read the group cached under product, line type and subtype;
				// a key without value leaves the line unchanged.
				TurnoverGroupKey turnoverGroupKey = new TurnoverGroupKey(product.getID(), turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID(), turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineSubType());
				TurnoverGroupValue turnoverGroupValue = cachedTurnoverGroups.get(turnoverGroupKey);
								
				if (turnoverGroupValue == null) {
					continue;
				}				
				
				turnoverGroupForInvoiceLine.getInvoiceline().setTurnoverGroup(turnoverGroupValue.getTurnoverGroup());
				
				// Skipped lines are not checked nor stored
				if(!turnoverGroupValue.isSkip()) {
					// An obligated line without a group throws with the cached message and the
					// line type.
					if (turnoverGroupForInvoiceLine.isTurnoverGroupObligated() && turnoverGroupValue.getTurnoverGroup() == null) {
						String message = turnoverGroupValue.getMessage() + " " + turnoverGroupValue.getLineType() + ".";
						if (proxyPL != null) {
							proxyPL.setMessage("\t\t" + message);	
						}
						throw new ServerArchipelException(message, message);
					}
					
					// update it only when needed
					if(turnoverGroupForInvoiceLine.isUpdateInvoiceLine())
						invoiceLinesForTurnoverGroup.compute(turnoverGroupValue.getTurnoverGroup().getID(), (turnoverGroupID, invoiceLineIDs) -> addInvoiceLineToList(invoiceLineIDs, turnoverGroupForInvoiceLine.getInvoiceline().getID()));
				}
			}		
			
			// Each entry of the grouped map is stored, one update per turnover group with its line
			// IDs; failures are only logged.
			invoiceLinesForTurnoverGroup.entrySet().stream().forEach(this::updateTurnoverGroupForInvoiceLines);
		}
	}

	private Product extractProductFromInvoiceLine(TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing, Map<Long, Product> cachedProducts, TurnoverGroupForInvoiceLineProcessingDTO turnoverGroupForInvoiceLine) throws ServerArchipelException {
		// Only these invoice line types carry a product
		long invoiceLineTypeID = turnoverGroupForInvoiceLine.getInvoiceline().getInvoiceLineType().getID();
		// Only line types 1, 2, 5, 7, 8, 9, 26 and 30 are looked up for a product; others return
		// null.
		if(invoiceLineTypeID != 1L
			&& invoiceLineTypeID != 2L 
			&& invoiceLineTypeID != 5L
			&& invoiceLineTypeID != 7L 
			&& invoiceLineTypeID != 8L
			&& invoiceLineTypeID != 9L
			&& invoiceLineTypeID != 26L
			&& invoiceLineTypeID != 30L) {
			return null;
		}

		return turnoverGroupForInvoiceLineProcessing.loadProductFromInvoiceLine(turnoverGroupForInvoiceLine, cachedProducts);
	}

	private void updateTurnoverGroupForInvoiceLines(Map.Entry<Long, List<Long>> entry) {
		try {
			pdInvoiceLine.updateTurnoverGroupForInvoiceLines(entry.getKey(), entry.getValue());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Could not update turnover group " + entry.getKey() + " for lines: " + Arrays.toString(entry.getValue().toArray()));
		}
	}

	/**
	 * Used with Map.compute: creates the list for a turnover group's first line and appends the
	 * later ones.
	 */
	private List<Long> addInvoiceLineToList(List<Long> invoiceLineIDs, long invoiceLineID) {
		if (invoiceLineIDs == null)
				invoiceLineIDs = new ArrayList<>();
		invoiceLineIDs.add(invoiceLineID);
		return invoiceLineIDs;
	}

	private void updateTurnoverGroupForInvoiceLine(ProxyCallbackProgressListenerWithLogger proxyPL, TurnoverGroup[] turnoverGroupsPerSubtypesRepair, HashMap turnoverGroupsPerSubtypesEmblem,
		 TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups, TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceLine line, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
		Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes, boolean isTaxDefinitionUS, boolean hasVariableService) throws Exception {
		
		try {
			TurnoverGroupForInvoiceLineProcessingDTO data = extractTurnoverGroupForInvoiceLineProcessing(turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, taxGroups,taxAuthoritiesUS, line, turnoverGroupsPerLineTypes, isTaxDefinitionUS, hasVariableService);
			turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setMessage("\t\t" + ex.getMessage());	
			}
			throw ex;
		}	
	}


	private TurnoverGroupForInvoiceLineProcessingDTO extractTurnoverGroupForInvoiceLineProcessing(
			TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
			HashMap turnoverGroupsPerSubtypesEmblem,
			TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups,
			TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceLine line,
			Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes,
			boolean isTaxDefinitionUS, boolean hasVariableServices) {
		// Every line gets obligated turnover groups, line update on, and no determination at
		// customer level.
		InvoiceHeader invoice = line.getInvoiceHeader();

		TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
		data.setInvoiceline(line);
		data.setTaxes(taxGroups);
		data.setTaxDefinitionUS(isTaxDefinitionUS);
		data.setTurnoverGroups(turnoverGroups);
		data.setCustomer(invoice.getCustomer());
		data.setCurrency(invoice.getCurrency());
		data.setTurnoverGroupObligated(true);
		data.setShouldDetermineTurnoverGroupOnCustomerLevel(false);
		data.setUpdateInvoiceLine(true);
		data.setTaxAuthoritiesUS(taxAuthoritiesUS);
		data.setTurnoverGroupsPerLineTypes(turnoverGroupsPerLineTypes);

		// line type 6 takes the repair subtypes, line type 12 the emblem subtypes
		if (hasVariableServices
				&& ((int) line.getInvoiceLineType().getID() == 6)) {
			// Repair subtypes apply to line type 6 only with VARIABLESERVICES; emblem subtypes to
			// line type 12 whatever the modules.
			data.setTurnoverGroupsPerSubtypesRepair(turnoverGroupsPerSubtypesRepair);
		} else if (((int) line.getInvoiceLineType().getID() == 12)) {
			data.setTurnoverGroupsPerSubtypesEmblem(turnoverGroupsPerSubtypesEmblem);
		}
		return data;
	}

	/**
	 * Checks on purchase order on invoice header line level
	 * 
	 */
	private boolean contractPOChecks(InvoiceHeader invoice,
			ProxyCallbackProgressListenerWithLogger proxyPL,
			boolean invoiceSettled, InvoiceLine line, String iltDescription,
			ABSResourceBundle resSettlement,
			ArrayList<ContractPurchaseOrderLine> contractPOLineList)
			throws ServerArchipelException {
		// Message prefix naming invoice, customer, line type and line code, shared by the errors
		// and warnings below.
		String message = resSettlement.getString("msgCompleteSettlement_42")
				+ " "
				+ resSettlement.getString("msgCompleteSettlement_34") + " "
				+ invoice.getInvoiceNumber() + " "
				+ resSettlement.getString("msgCompleteSettlement_35") + " "
				+ invoice.getCustomer().getNumber() + " "
				+ resSettlement.getString("msgCompleteSettlement_36") + " "
				+ iltDescription + " " + line.getCode();
		// A customer that requires a PO rejects any line without one, except line type 18; reject
		// reason 1 is stored on the invoice right away.
		if (invoice.getCustomer().getPoRequired() == 1
				&& line.getContractPO() == null
				&& line.getInvoiceLineType().getID() != 18L) {

			invoice.setSettlementRejectReason(1);
			ArrayList<InvoiceHeader> invHeaders = new ArrayList<InvoiceHeader>();
			invHeaders.add(invoice);
			pdInvoiceHeader.updateInvoicesForSettlementRejectReason(
					invHeaders, 1);
			proxyPL.setErrorMessage(message + " "
					+ resSettlement.getString("msgCompleteSettlement_38"));
			invoiceSettled = false;
		} else if (line.getContractPO() != null) {
			// The PO is reloaded, so its invoiced amount includes this line's addition.
			pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
			// Prices are compared only for lines with a PO line whose contract PO type is not 0 or
			// 3; a difference stores reject reason 2.
			if (line.getContractPOLine() != null
					&& (line.getContractPO().getContract()
							.getPurchaseOrderType() != 0 && line
							.getContractPO().getContract()
							.getPurchaseOrderType() != 3)) {
				// PO lines already loaded for this invoice are copied from the list instead of
				// queried again.
				loadContractPOLineFromList(line.getContractPOLine(),
						contractPOLineList);

				if (line.getContractPOLine().getPrice() != line.getPrice()) {
					invoice.setSettlementRejectReason(2);
					ArrayList<InvoiceHeader> invHeaders = new ArrayList<InvoiceHeader>();
					invHeaders.add(invoice);
					pdInvoiceHeader.updateInvoicesForSettlementRejectReason(invHeaders,
									2);
					proxyPL.setErrorMessage(resSettlement
							.getString("msgCompleteSettlement_39"));
					invoiceSettled = false;
				}
			}
			// Above the PO value, close action 0 rejects the invoice and 1 only warns, and only
			// when the value is positive. Example: value 1000, 950 invoiced before and a line of
			// 100 make 1050.
			if (line.getContractPO().getInvoicedAmount() > line
					.getContractPO().getValue()) {
				if (line.getContractPO().getCloseAction() == 0) {
					proxyPL.setErrorMessage(message
							+ " "
							+ resSettlement
									.getString("msgCompleteSettlement_37")
							+ " "
							+ line.getContractPO().getPurchaseOrderNumber()
							+ " "
							+ resSettlement
									.getString("msgCompleteSettlement_41"));
					invoiceSettled = false;
				} else if (line.getContractPO().getCloseAction() == 1) {
					if (line.getContractPO().getValue() > 0) {
						proxyPL.setWarningMessage(message
								+ " "
								+ resSettlement
										.getString("msgCompleteSettlement_37")
								+ " "
								+ line.getContractPO().getPurchaseOrderNumber());
					}
				}
			}
		}
		return invoiceSettled;
	}

	private void createDelVarAndRentalQTY(DistributionPoint dip,
			Product product, SizeDefinition size, FinishingMethod finMethod,
			ProductListPerDistributionPoint plpdp,
			RentalQuantityAdjustment rentQty, DeliveryVariations delVar) {
		// Ties rentQty to the product list entry and delVar to the shared dip, product, size and
		// finishing objects, with fixed amount off and no reference, packing note or cause note.
		rentQty.setProductListPerDistributionPoint(plpdp);
		rentQty.setRemark(null);

		delVar.setDistributionPoint(dip);
		delVar.setProduct(product);
		delVar.setSizeDefinition(size);
		delVar.setFinishingMethod(finMethod);
		delVar.setFixedAmount(false);
		delVar.setReference(null);
		delVar.setProcessed(false);
		delVar.setPackingNote(null);
		delVar.setCauseNote(null);
	}

	private ArrayList<InvoiceLine> getInvoiceLines(InvoiceHeader invoice)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("invoiceHeader", invoice.getID());
		return pdInvoiceLine.getCollection(sc, false, false, false, false, true, false,false,false);
	}

	private void setProcessStatusForDuplicatesTransaction(long routeControlId)
			throws ServerArchipelException {
		pdRouteTransaction
				.setProcessStatusForDuplicatesTransaction(routeControlId);

	}

	private void processAllInvoicesAdjustments(
			ProxyCallbackProgressListenerWithLogger proxyPL,
			RouteControl routeControl, ABSResourceBundle resSettlement)
			throws ServerArchipelException {
		proxyPL.setMessage("\t"
				+ resSettlement
						.getString("msgCompleteSettlement_48"));
		// Invoice adjustment transactions of the route control, grouped under long keys, are
		// handed to RAMobileInvoicing.
		Map<Long,List<TransactionDTO>> allInvoiceAdjTransHM = pdRouteTransaction.getRouteTransactionsForInvoiceAdjust(routeControl.getID());
		proxyPL.setMessage("\t"
				+ resSettlement
						.getString("msgCompleteSettlement_49"));
		RAMobileInvoicing raMobileInvoicing = Main.getBean(RAMobileInvoicing.class);
		raMobileInvoicing.processAllInvoicesAdjDuringSettlement(proxyPL,allInvoiceAdjTransHM);
	}
	
	private void routeTransactionProcessingAndApproval(
			ProxyCallbackProgressListenerWithLogger proxyPL,
			boolean useRouteCheckInScreen, RouteControl routeControl,
			ABSResourceBundle resSettlement) throws ServerArchipelException {
		
		// INVOICELINEADJAPPROVERULE 1 processes invoice adjustments from route transactions first.
		if (getIntSettingValue("INVOICELINEADJAPPROVERULE") == 1) {
			processAllInvoicesAdjustments(proxyPL,routeControl,resSettlement);
		}
		
		// Without the check-in screen every route transaction of the route control is approved
		// here.
		if (!useRouteCheckInScreen) {
			pdRouteTransaction.approveAllTransForRouteControl(routeControl
					.getID());
		}

		// Duplicate transactions get their process status before contract, order, service and
		// one-off transactions are processed.
		setProcessStatusForDuplicatesTransaction(routeControl.getID());

		proxyPL.setMessage("\t"
				+ resSettlement.getString("msgCompleteSettlement_45"));
		// Contract and order transactions always run and advance one bar each; unique item service
		// and one-off orders run, with a bar, only with their modules.
		RouteContractTransactionProcessing routeContractTransactionProcessing = Main.getBean(RouteContractTransactionProcessing.class);
		routeContractTransactionProcessing.processRouteContractTransactions(
				proxyPL, routeControl);
		proxyPL.incrementBar();
		proxyPL.setMessage("\t"
				+ resSettlement.getString("msgCompleteSettlement_32"));
		
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
		// This instance is passed along with the driving date.
		routeOrderTransProcessing.processRouteOrderTransactions(proxyPL,
				routeControl, this, routeControl.getDrivingDate());
		proxyPL.incrementBar();

		if (hasUNIQUEITEMSERVICE()) {
			proxyPL.setMessage("\t"
					+ resSettlement.getString("msgCompleteSettlement_46"));
			RouteUniqueItemServiceTransactionProcessing routeUIServiceTransProcessing = Main.getBean(RouteUniqueItemServiceTransactionProcessing.class);
			routeUIServiceTransProcessing.processUIServiceTransactions(proxyPL,
					routeControl);
			proxyPL.incrementBar();
		}

		if (hasROUTEASSISTANTONEOFFORDER()) {
			proxyPL.setMessage("\t"
					+ resSettlement.getString("msgCompleteSettlement_47"));
			RouteOneOffOrderTransactionProcessing routeOneOffOrderTransProcessing = Main.getBean(RouteOneOffOrderTransactionProcessing.class);
			routeOneOffOrderTransProcessing.processOneOffOrderTransactions(
					proxyPL, routeControl);
			proxyPL.incrementBar();
		}

	}

	private ArrayList<InvoiceHeader> getAllInvoiceHeadersForTheRouteControl(
			boolean hasContractPO, long currentRouteControlID)
			throws ServerArchipelException {
		SelectionCriteria sc2 = new SelectionCriteria();
		// Invoices of the route control; with CONTRACTPO a condition on the settled status ID is
		// added.
		sc2.addCondition("routeControl", 1,
				currentRouteControlID, 9);
		long statusSettledInvoiceID = appServerCache.getStatusID("IN",
				"2", getCurrentLocale());
		if (hasContractPO) {
			sc2.addCondition("status", 2,
					statusSettledInvoiceID, 9);
		}
		return pdInvoiceHeader.getCollection(sc2,true);
	}

	/**
	 * Check if there is Vertex Tax module installed
	 * 
	 */
	private boolean hasVertexTax() {
		return this.hasModule(ABSModules.VERTEXTAX);
	}

	private boolean hasUNIQUEITEMSERVICE() {
		return this.hasModule(ABSModules.UNIQUEITEMSERVICE);
	}

	private boolean hasROUTEASSISTANTONEOFFORDER() {
		return this.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
	}

	/**
	 * Return RagReason for process lost items
	 * 
	 */
	public RagReason getRagReasonCodeForProcessLostItems()
			throws ServerArchipelException {
		// The first rag reason whose PROCESSLOSTITEMS is Y, or null.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PROCESSLOSTITEMS", 1,
				"Y", 9);
		ArrayList list1 = pdRagReason.getCollection(sc);
		RagReason ragReasonProcessLostItems = null;
		if ((list1 != null) && (!(list1.isEmpty()))) {
			ragReasonProcessLostItems = (RagReason) list1.get(0);
		}
		return ragReasonProcessLostItems;
	}

	/**
	 * Return reasonCode for process lost items
	 * 
	 */
	public ReasonCode getProcessLossItemsReasonCode()
			throws ServerArchipelException {
		// The first reason code whose processlostitems is Y, or null.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("processlostitems", 
				1, "Y",
				9);
		ArrayList list = pdReasonCode.getCollection(sc);
		ReasonCode reasonCodeProcessLostItems = null;
		if ((list != null) && (!(list.isEmpty()))) {
			reasonCodeProcessLostItems = (ReasonCode) list.get(0);
		}
		return reasonCodeProcessLostItems;
	}

	private void checkARDetailsBalance(
			ProxyCallbackProgressListenerWithLogger proxyPL, long arTransID,
			InvoiceHeader invoice, ABSResourceBundle resSettlement)
			throws Exception {
		// A nonzero imbalance is shown with invoice number, amount and currency, then an exception
		// aborts the settlement.
		double amountNotInBalance = pdARTransaction
				.getNotInBalanceAmount(arTransID);
		if (amountNotInBalance != 0.0) {
			proxyPL.setErrorMessage(resSettlement
					.getString("msgCompleteSettlement_22")
					+ " "
					+ invoice.getInvoiceNumber()
					+ " "
					+ resSettlement.getString("msgCompleteSettlement_23")
					+ " "
					+ amountNotInBalance
					+ invoice.getCurrency().getCode() + ".");
			throw new Exception(resSettlement
					.getString("msgCompleteSettlement_43"));
		}
	}

	private void createCashApplicationAndReloadArTransactionForPaymentAfterTriggers(
			long arTransIDForInvoiceD1, ARTransaction arTrans,
			InvoiceHeader invoice, boolean hasModuleUnfCustom,
			CashApplication ca) throws ServerArchipelException {
		// The credit side is the payment, the debit side the invoice debit referenced by ID.
		ca.setCreditARTransaction(arTrans);
		ca.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));
		// Applies the smaller of amount to pay and cash collected: 80 to pay with 100 cash applies
		// 80.
		double amount = getInvoiceTotalAmountToPay(invoice) < invoice
				.getCashCollected() ? getInvoiceTotalAmountToPay(invoice)
				: invoice.getCashCollected();
		// With UNFCUSTOM the cap is the payment's open amount instead of the cash collected.
		if (hasModuleUnfCustom) {
			double openPaymentAmount = arTrans.getAmount()
					- arTrans.getTotalAppliedAmount();
			amount = getInvoiceTotalAmountToPay(invoice) < openPaymentAmount ? getInvoiceTotalAmountToPay(invoice)
					: openPaymentAmount;
		}
		// An amount of 0 creates nothing and does not reload arTrans.
		if (amount != 0.0) {
			ca.setAmount(amount);
			ca.setApplyDate(new java.sql.Date(System.currentTimeMillis()));
			ca.setApplyTimestamp(new java.sql.Timestamp(System
					.currentTimeMillis()));
			ca.setApplySystemUserID(getCurrentSystemUser().getID());
			ca.setUnapplied_YN(false);
			ca.setUnapplyDate(null);
			ca.setUnapplySystemUserID(-1L);
			ca.setUnapplyTimestamp(null);
			ca.setOrigin((byte) 2);

			pdCashApplication.create(ca);
			// The payment is read back after the cash application is created, so its stored state
			// is current.
			pdARTransaction.loadInfo(arTrans);
		}
	}

	private double getInvoiceTotalAmountToPay(InvoiceHeader invoice) {
		// Amount still to pay after open payments: 100 to pay with 30 open payment used gives 70.
		return invoice.getPayThisAmount() - invoice.getOpenPaymentValueUsed();
	}

	private void createPaymentArTransaction(boolean hasBlueMartiniModule,
			ARTransactionType arType, long arTypeC5ID,
			RouteControl routeControl, ARTransaction arTrans,
			InvoiceHeader invoice) {
		// Rewrites the given arTrans and arType in place as a C5 credit for the collected cash,
		// without details, and sets the new ID on arTrans.
		arTrans.setDebitCredit("C");
		arType.setID(arTypeC5ID);
		arTrans.setARTransactionType(arType);
		arTrans.setAmount(invoice.getCashCollected());
		arTrans.setAllARTransactionDetails(null);
		arTrans.setIsOpen_YN(true);
		if (invoice.getCheckNumber() == null) {
			arTrans.setRemitIdentification("Settlement");
		} else {
			arTrans.setRemitIdentification(invoice.getCheckNumber());
		}
		// BLUEMARTINI, route 1000 and form layout BM give payment type 2; otherwise 0 without
		// check number and 1 with one. routeControl must not be null when BLUEMARTINI is
		// installed.
		if (hasBlueMartiniModule
				&& (routeControl.getRoute().getRouteNumber() == 1000L)
				&& invoice.getFormLayoutCode().equals("BM")) {
			arTrans.setPaymenttype(2);
			arTrans.setRemark(invoice.getAcceptGiroReference());
		} else {
			arTrans.setRemark("Payment by route");
			if (invoice.getCheckNumber() == null) {
				arTrans.setPaymenttype(0);
			} else {
				arTrans.setPaymenttype(1);
			}
		}

		long arTransID = createArTransactionWithExtraLog(arTrans, invoice);
		arTrans.setID(arTransID);
	}

	private void updatePackingNoteSpecialOrder(
			ProxyCallbackProgressListenerWithLogger proxyPL,
			long packingNoteIDForSpecialOrder, RouteControl newRouteControl,
			Stop stop) {
		try {
			// Only an existing special-order note is moved; failures only become a progress
			// message.
			if (packingNoteIDForSpecialOrder > 0) {
				// The stop's route control takes the new route before the note is updated with the
				// stop.
				stop.getRouteControl().setRoute(newRouteControl.getRoute());
				pdPackingNote.updatePackingNoteWithStop(
						packingNoteIDForSpecialOrder, stop);
			}
		} catch (Exception erse) {
			proxyPL.setMessage("\t\t" + erse.getMessage());
		}
	}

	private void updateSoilTicketAndInvoice(InvoiceHeader invoice,
			RouteControl newRouteControl, Stop stop)
			throws ServerArchipelException {

		// The new route is loaded before invoice and soil ticket are pointed at the new route
		// control and stop.
		pdRoute.loadInfo(newRouteControl.getRoute());

		// The invoice amount is always the pre-billed amount
		invoice.setPayThisAmount(invoice.getPreBilledAmount());
		// The adjustment reason is cleared, so the moved invoice carries no cancel code anymore.
		invoice.setAdjustmentReason(null);

		pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoice,
				newRouteControl, stop);
		pdSoilTicket.updateRouteControl(invoice.getInvoiceNumber(),
				newRouteControl, stop);

	}

	private Stop determineStop(InvoiceHeader invoice,
			RouteControl newRouteControl) throws ServerArchipelException {
		// determine stop
		long deliveyPointID = -1;
		long contactPersonID = -1;
		int deliveryFee = 0;
		long routeStopID = -1;
		// Without a stop, -1 IDs and fee 0 are passed; otherwise the stop's delivery point,
		// contact, route stop and fee select the matching stop on the new route control.
		if (invoice.getStop() != null) {
			pdStop.loadInfo(invoice.getStop());
			if (invoice.getStop().getDeliveryPoint() != null) {
				deliveyPointID = invoice.getStop().getDeliveryPoint().getID();
			}
			if (invoice.getStop().getContactPerson() != null) {
				contactPersonID = invoice.getStop().getContactPerson().getID();
			}
			if (invoice.getStop().getRouteStop() != null) {
				routeStopID = invoice.getStop().getRouteStop().getID();
			}
			deliveryFee = invoice.getStop().getDeliveryFee();
		}
		return pdStop.getStopForCustomerForRoute(
				newRouteControl.getID(), invoice.getCustomer().getID(),
				deliveyPointID, contactPersonID, deliveryFee, routeStopID);
	}


    /**
     * Sets the flags on garments and wearerinventory items to 0 for the selected invoice line of the invoice.
     *
     * @param invoice     - the invoice currently being adjusted
     * @param invoiceline - the invoice line selected
     * @param wearerInv   - list of wearer inventory records that have loss billed on in this adjustment line
     * @throws ServerArchipelException if an error occurs on the DB layer
     */
    private void resetFlags(InvoiceHeader invoice, InvoiceLineProduct invoiceline, List<WearerInventory> wearerInv) throws ServerArchipelException {
        // a negative adjustment quantity is reset as a positive quantity
        double qtyToReset = invoiceline.getAdjustmentBilledQty() < 0 ? -invoiceline.getAdjustmentBilledQty() : 0;//for full credit amount the real qty
        // Full credit resets the billed quantity; otherwise a negative adjustment of -3 resets 3
        // and a non-negative one 0.
        qtyToReset = invoiceline.isFullCreditAmount() ? invoiceline.getBilledQty() : qtyToReset;
        resetFlagsForItems(invoice, invoiceline, wearerInv, qtyToReset);
        // The wearer inventories' loss invoice line is updated after the item flags.
        pdWearerInventory.updateLossInvoiceLine(wearerInv, true);
    }

    private void resetFlagsForItems(InvoiceHeader invoice, InvoiceLineProduct invoiceline, List<WearerInventory> wearerInv, double qtyToReset) throws ServerArchipelException {
        // Items returned through RA are reset first and counted; when they cover the whole
        // quantity nothing more is done.
        int quantityReturnedFromRA = resetFlagsForItemsReturnedFromRA(wearerInv);
        if (qtyToReset > 0 && qtyToReset <= quantityReturnedFromRA) {
            return;
        }
        // Otherwise only the rest is reset: 5 to reset with 2 returned leaves 3. A quantity of 0
        // stays 0 and the resets below still run with it.
        qtyToReset = qtyToReset > 0 && qtyToReset > quantityReturnedFromRA ? qtyToReset - quantityReturnedFromRA : 0;
        // CHARGELOSSUSINGSTAY 1 makes item resets use the stay.
        boolean chargeLossBasedOnStay = getIntSettingValue("CHARGELOSSUSINGSTAY") == 1;
        //UNIQUE ITEMS
        int qtyUniqueReseted = resetToZeroLossInvoiceLineFromSettlement(invoice, chargeLossBasedOnStay, wearerInv, qtyToReset, (int) invoiceline.getInvoiceLineSubType());
        //NON UNIQUE
        updateChargeForLoss(invoice, chargeLossBasedOnStay, (int) invoiceline.getInvoiceLineSubType(), wearerInv, qtyToReset, qtyUniqueReseted);
    }

    private int resetToZeroLossInvoiceLineFromSettlement(InvoiceHeader invoice, boolean chargeLossBasedOnStay, List<WearerInventory> wearerInv, double qtyToReset, int invoiceLineSubType) throws ServerArchipelException {
        // Subtypes 36 and 39 reset unique items and return how many; other subtypes reset fixed
        // info and return 0.
        if (isSubTypeReplacementOrDecrease(invoiceLineSubType)) {
            return pdUniqueItem.resetToZeroLossReplacementOrDecreaseInvoiceLineFromSettlement(wearerInv, invoice.getInvoiceDate(), chargeLossBasedOnStay, qtyToReset, getAutomaticFlag(invoiceLineSubType));
        } else {
            pdUniqueItemFixedInfo.resetToZeroLossInvoiceLineFromSettlement(wearerInv, qtyToReset);
            return 0;
        }
    }

    private void updateChargeForLoss(InvoiceHeader invoice, boolean chargeLossBasedOnStay, int invoiceLineSubType, List<WearerInventory> wearerInv, double qtyToReset, int qtyUniqueReseted) throws ServerArchipelException {
        // For those subtypes with a positive quantity, non-unique items get what unique items did
        // not cover, 3 to reset with 2 unique giving 1; otherwise all garments of the inventory
        // are reset.
        if (qtyToReset > 0 && isSubTypeReplacementOrDecrease(invoiceLineSubType)) {
            pdUniqueItemNonPool.updateChargedForLossToNoForReplacementOrDecrease(wearerInv, chargeLossBasedOnStay, qtyUniqueReseted, invoice.getInvoiceDate(), true, getAutomaticFlag(invoiceLineSubType));
            pdNonUniqueItem.updateChargedForLossToNoForReplacementOrDecrease(wearerInv, qtyToReset - qtyUniqueReseted, invoice.getInvoiceDate(), getAutomaticFlag(invoiceLineSubType));
        } else {
            resetFlagsForAllGarmentsPerWearerInv(chargeLossBasedOnStay, wearerInv, qtyToReset);
        }
    }

    // sub types 36 and 39 are the replacement and decrease adjustments
    private int getAutomaticFlag(int invoiceLineSubType) {
        // Any other subtype gets flag 0.
        switch (invoiceLineSubType) {
            case 36:
                return 4;
            case 39:
                return 7;
            default:
                return 0;
        }
    }

    private boolean isSubTypeReplacementOrDecrease(int invoiceLineSubType) {
        return invoiceLineSubType == 36
                || invoiceLineSubType == 39;
    }

    private int resetFlagsForItemsReturnedFromRA(List<WearerInventory> wearerInventories) throws ServerArchipelException {
        // Fixed info of RA-returned items is reset for all inventories, but the returned count
        // comes only from the first inventory picked by getWearerInventoryIDForUpdate; with none
        // it is 0.
        pdUniqueItemFixedInfo.resetToZeroLossInvoiceLineForItemsReturnedFromRA(wearerInventories);
        Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
        if (wearerInventory.isPresent()) {
            return pdUniqueItemNonPool.updateUniqueItemsReturnedFromRA(wearerInventory.get().getID());
        }
        return 0;
    }

    private void resetFlagsForAllGarmentsPerWearerInv(boolean chargeLossBasedOnStay, List<WearerInventory> wearerInventories, double qtyToReset) throws ServerArchipelException {
        // Negative quantities become 0; unique items of the first eligible inventory are reset
        // first and non-unique items get the rest.
        qtyToReset = qtyToReset > 0 ? qtyToReset : 0;
        int qtyUniqueReseted = 0;
        Optional<WearerInventory> wearerInventory = getWearerInventoryIDForUpdate(wearerInventories);
        if (wearerInventory.isPresent()) {
            qtyUniqueReseted = pdUniqueItemNonPool.updateChargedForLossToNo(wearerInventory.get().getID(), chargeLossBasedOnStay, qtyToReset);
        }
        pdNonUniqueItem.updateChargedForLossToNo(wearerInventories, qtyToReset - qtyUniqueReseted);
    }

    private Optional<WearerInventory> getWearerInventoryIDForUpdate(List<WearerInventory> wearerInventories){
        // Picks the first inventory that has a loss charge line, or that has a dummy flag start
        // date and either that date differs from the maximum date or decrease inventory is
        // positive.
        return wearerInventories.stream()
                .filter(wi -> wi.getLossChargeInvoiceLine() != null || wi.getDummyFlagStartDate() != null && (ABSDateUtils.compareSQLDates(wi.getDummyFlagStartDate(), ABSDateUtils.getABSMaxDate()) != 0 || wi.getDecreaseInventory() > 0))
                .findFirst();
    }

    /**
     * Creates the edi record for an invoice line.
     *
     * @param pdEDIOInvoice session
     * @param invoice
     * @param il
     * @throws ServerArchipelException
     */
    private void createEdiRecordForInvoiceLine(IPDEDI_O_Invoice pdEDIOInvoice, InvoiceHeader invoice, InvoiceLine il) throws ServerArchipelException {

        // Line record (type 2): quantity and amount from the line, PO number and PO line number
        // from its contract PO.
        EDI_O_Invoice ediOInvoice = new EDI_O_Invoice();

        ediOInvoice.setSupplierId(19723535L);
        ediOInvoice.setTransactionSetID(870);
        ediOInvoice.setRecordTypeID(2);
        ediOInvoice.setShipmentID(invoice.getInvoiceNumber());
        ediOInvoice.setInvoiceNumber(invoice.getInvoiceNumber());
        ediOInvoice.setContractNumber("3CMROP-13-B-0019");	// Hard coded.
        ediOInvoice.setContractLineNumber(0);				// Hard coded.
        ediOInvoice.setUspsOrderNumber(il.getContractPO().getPurchaseOrderNumber());
        ediOInvoice.setSupplierOrderNumber(String.valueOf(invoice.getInvoiceNumber()));
        ediOInvoice.setUspsOrderLine(il.getContractPOLine().getLineNumber());
        ediOInvoice.setUnitOfMeasure("EA");				// Hard coded.
        ediOInvoice.setInvoiceQuantity(il.getBilledQty());
        ediOInvoice.setInvoiceAmount(il.getAmount());
        // Only product lines have a delivered quantity; other lines leave the shipment quantity
        // unset.
        if (il instanceof InvoiceLineProduct)
            ediOInvoice.setShipmentQuantity(((InvoiceLineProduct) il).getDeliveredQty());
        ediOInvoice.setShipmentTax(0.0);
        ediOInvoice.setShipmentFreight(0);
        ediOInvoice.setItemSerialNumber("");
        ediOInvoice.setPropertyControlNo("");
        pdEDIOInvoice.create(ediOInvoice);
    }

    /**
     * Creates the edi record for an invoice header.
     *
     * @param invoice
     * @throws ServerArchipelException
     */
    private void createEdiRecordForInvoiceHeader(IPDEDI_O_Invoice pdEDI_O_Invoice, InvoiceHeader invoice) throws ServerArchipelException {

        // Header record (type 1) with shipment city and state from the customer's invoice address,
        // the invoice date as ship date and the customer's store number.
        EDI_O_Invoice edi_O_Invoice = new EDI_O_Invoice();

        edi_O_Invoice.setSupplierId(19723535L);
        edi_O_Invoice.setTransactionSetID(870);
        edi_O_Invoice.setRecordTypeID(1);
        edi_O_Invoice.setShipmentID(invoice.getInvoiceNumber());
        edi_O_Invoice.setShipmentCity(invoice.getCustomer().getInvoiceAddress().getCity());
        edi_O_Invoice.setShipmentZipCode(invoice.getCustomer().getInvoiceAddress().getState());
        edi_O_Invoice.setTrackingNumber("");
        edi_O_Invoice.setBillofLadingNumber("");
        edi_O_Invoice.setCarrierInvoiceNumber("");
        edi_O_Invoice.setCarrierId("");
        edi_O_Invoice.setShipDate(ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
        edi_O_Invoice.setFedstripNumber(invoice.getCustomer().getCustomerExtraInfo().getStoreNumber());
        edi_O_Invoice.setTransactionStatus("P");

        pdEDI_O_Invoice.create(edi_O_Invoice);
    }

    /**
     * Updates the install date on contract customer and contract dates .
     *
     * @param arTrans
     * @param settingSettlementActive
     * @throws ServerArchipelException if an error occurs on the DB layer
     **/
    public void updateContractCustomerInstallDateAndContractDates(boolean settingSettlementActive, InvoiceHeader invoice, ARTransaction arTrans) throws ServerArchipelException {

        // Runs only with settlement active, an active contract customer without install date, and
        // a positive amount on the AR transaction.
        if (settingSettlementActive && pdContractCustomer.existsActiveContractCustomerWithoutInstallDate(invoice.getCustomer().getID()) && arTrans.getAmount() > 0) {
            int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");
            int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");
            Map<Long, Long> contractCustomerList = pdInvoiceHeader.getContractCustomersForCustomerID(invoice.getCustomer().getID());
            // Each contract customer (key) with its contract (value) gets the invoice date as
            // install date; contract dates change only when no other customer of the contract has
            // an install date. A failure for one entry is printed and the next is processed.
            contractCustomerList.entrySet().forEach(contractCustomerInfo -> {
                try {
                    pdContractCustomer.updateInstallDate(contractCustomerInfo.getKey().longValue(), ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
                    //check contract
                    if (!pdContract.hasOtherCustomersWithInstallDate(contractCustomerInfo.getKey().longValue(), contractCustomerInfo.getValue().longValue())) {
                        updateContractDates(invoice, ssContractStartDateControl, ssContractEndDateControl, contractCustomerInfo);
                    }
                } catch (ServerArchipelException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void updateContractDates(InvoiceHeader invoice, int ssContractStartDateControl, int ssContractEndDateControl, Map.Entry<Long, Long> contractCustomerInfo) throws ServerArchipelException {
        // CONTRACTENDDATECONTROL 1 updates product end dates, either setting 1 updates contract
        // dates, and CONTRACTSTARTDATECONTROL 1 updates PO start and end dates, all from the
        // invoice date.
        ContractDTO contract = pdContract.getContractMinimalInfo(contractCustomerInfo.getValue().longValue());
        if (contract != null) {
            if (ssContractEndDateControl == 1) { // endDateControl = 1 , then ss : end date = install date.
                pdContractProduct.updateContractProductsEndDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractEndDateControl == 1);
            }
            if (ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
                pdContract.updateContractDates(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()), ssContractStartDateControl == 1, ssContractEndDateControl == 1);
            }
            if (ssContractStartDateControl == 1) {
                pdContractPurchaseOrder.updateContractPurchaseOrdersStartDateEndDate(contract, ABSDateUtils.fromDateToLong(invoice.getInvoiceDate()));
            }
        }
    }


    /**
     * Updates install date on all wearers from the customer of the invoice
     *
     * @param invoice
     * @param prepAndEmbChargeOn1stInv
     * @throws ServerArchipelException if an error occurs on the DB layer
     **/
    private void updateWearerInstallDate(boolean settlementActive, int prepAndEmbChargeOn1stInv, InvoiceHeader invoice) throws ServerArchipelException {
        // Only with settlement active, PREPANDEMBCHARGEON1STINV 1 or 2, invoice type 1 and a
        // positive amount to pay; failures are handled.
        if (settlementActive && (prepAndEmbChargeOn1stInv == 1 || prepAndEmbChargeOn1stInv == 2) &&
                invoice.getInvoiceType() == 1 && invoice.getPayThisAmount() > 0) {
            try {
                pdWearer.updateWearerInstallDate(invoice);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Updates first service date for invoice's customer
     *
     * @param invoice
     * @throws ServerArchipelException if an error occurs on the DB layer
     **/
    private void updateFirstServiceDate(boolean settlementActive, InvoiceHeader invoice) throws ServerArchipelException {
        // Same gate as the wearer install date, without the prep setting.
        if (settlementActive && invoice.getInvoiceType() == 1 && invoice.getPayThisAmount() > 0) {
            try {
                pdCustomer.updateFirstServiceDate(invoice.getCustomer().getID(), invoice.getInvoiceDate());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Creates ARTransactionDetail objects, one per turnover group and business unit, out of the list
     * of InvoiceLines given.
     *
     * @param invoicelines list of InvoiceLine objects associated with the InvoiceHeader
     * @param arTransBU    the current ARTransaction's BusinessUnit reference
     */
    public List<ARTransactionDetail> createARDetails(long invoiceHeaderID, ArrayList<InvoiceLine> invoicelines, BusinessUnit arTransBU, boolean updateArTrans) {
        // A null or empty list returns an empty list without storing anything.
        if (ABSSystemUtils.isEmpty(invoicelines)) {
            return new ArrayList<>();
        }
        List<ARTransactionDetail> arDetails = new ArrayList<>();
        // Only extended lines with a turnover group contribute.
        invoicelines.stream()
                .filter(line -> line.getTurnoverGroup() != null && line.isExtend())
                .forEach(line -> buildARTRansactionDetailForInvoiceLine(line, arTransBU, arDetails));
        if (updateArTrans) {
            // With updateArTrans the details are stored on the invoice's existing AR transaction.
            stareARTransactionDetails(invoiceHeaderID, arDetails);

        }
        return arDetails;
    }

    protected void buildARTRansactionDetailForInvoiceLine(InvoiceLine line, BusinessUnit arTransBU, List<ARTransactionDetail> arDetails) {
        // Lines of one turnover group and business unit add up in one detail: 40 and 60 in the
        // same group and unit give one detail of 100. The line's processing unit wins over the
        // transaction's.
        double amount = line.getAdjustmentReason() != null ? line.getAdjustmentAmount() : line.getAmount();
        boolean exists = false;
        if (arDetails != null && !arDetails.isEmpty()) {
            for (ARTransactionDetail detail : arDetails) {
                BusinessUnit bu = (line.getProcessingBusinessUnit() != null) ?
                        line.getProcessingBusinessUnit() : arTransBU;
                if (detail.getTurnoverGroup().getID() == line.getTurnoverGroup().getID() &&
                        detail.getBusinessUnit().getID() == bu.getID()) {
                    //update detail
                    exists = true;
                    detail.setAmount(amount + detail.getAmount());
                    break;
                }
            }
        }
        if (!exists) {
            //create new detail
            ARTransactionDetail detail = new ARTransactionDetail();
            detail.setTurnoverGroup(line.getTurnoverGroup());
            detail.setAmount(amount);
            detail.setDbFlag('I');
            detail.setBusinessUnit((line.getProcessingBusinessUnit() != null) ?
                    line.getProcessingBusinessUnit() : arTransBU);
            if (arDetails != null)
                arDetails.add(detail);
        }
    }

    protected void stareARTransactionDetails(long invoiceHeaderID, List<ARTransactionDetail> arDetails) {
        ARTransaction artrans = null;
        try {

            // Looks up the AR transaction of the invoice; failures are only logged with its ID, or
            // -1.
            long artransID = pdARTransaction.getARTransactionIDByInvoiceHeaderId(invoiceHeaderID);
            artrans = new ARTransaction(artransID);
            artrans.setAllARTransactionDetails(arDetails);
            pdARTransaction.storeDetailsInProcessBCI(artrans);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.addToLog("Error in creating ar details for artrans: " + (artrans != null ? artrans.getID() : -1L));
        }
    }

    private ReasonCode getReasonCode(ArrayList reasonCodes, long reasonCodeID) {
        // Linear search; null when the ID is absent.
        Iterator it = reasonCodes.iterator();
        ReasonCode r;
        while (it.hasNext()) {
            r = (ReasonCode) it.next();
            if (r.getID() == reasonCodeID) {
                return r;
            }
        }
        return null;
    }

    public ArrayList<RentalQuantityAdjustment> getRentalQtyAdjustmentQty(long plpdpID, Date adjDate) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("productListPerDistributionPoint", 1, Long.valueOf(plpdpID), 9);
        sc.addCondition("adjustmentDate", 1, adjDate, 9);
        return pdRentalQuantityAdjustment.getCollection(sc);
    }

    /**
     * Creates or stores the record of rental quantity adjustment for a ProductListPerDistributionPoint and Date.
     *
     * @param rentQty
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void updateRentalQtyAdjustment(RentalQuantityAdjustment rentQty) throws ServerArchipelException {
        try {
            // The unique index allows one record per product list entry and date; on a clash the
            // quantity is added to the stored one, existing 3 plus new 2 storing 5.
            pdRentalQuantityAdjustment.create(rentQty, false);
        } catch (UniqueConstrainedException ex) {
            //unique index constraint does not permit to have more records with the same plpdp and adjustment date
            ArrayList<RentalQuantityAdjustment> al = getRentalQtyAdjustmentQty(rentQty.getProductListPerDistributionPoint().getID(), rentQty.getAdjustmentDate());
            if (al != null && !al.isEmpty()) {
                Iterator<RentalQuantityAdjustment> it = al.iterator();
                RentalQuantityAdjustment existingRentQty = it.next();
                long id = existingRentQty.getID();
                int q = existingRentQty.getQuantity();
                rentQty.setID(id);
                rentQty.setQuantity(rentQty.getQuantity() + q);
                rentQty.setTimestamp(new Timestamp(System.currentTimeMillis()));
                rentQty.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
                try {
                    pdRentalQuantityAdjustment.store(rentQty);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }
        // Runs in every case, also after a failed store.
        productService.updateAutosoilForPLPC(rentQty.getProductListPerDistributionPoint().getID());
    }

    /**
     * Creates or stores a DeliveryVariation record.
     *
     * @param delVar
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void updateDeliveryVariations(DeliveryVariations delVar) throws ServerArchipelException {
        // Origin is forced to 8 for every variation stored through here, whatever the caller set.
        delVar.setOrigin(8);
        pdDeliveryVariations.createOrStoreDV(delVar, true);
    }


	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket, boolean setNotExitForNotVistingDate) throws ServerArchipelException
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		// A failure reading the setting is handled and on-site inventory stays off.
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		// The route control is locked, then loaded, so its route ID reaches the soil header
		// processing.
		pdRouteControl.lockRouteControl(routeControlID);
		RouteControl routeControl = new RouteControl(routeControlID);

		pdRouteControl.loadInfo(routeControl);

		processCompleteSoilHeader(routeControl.getRoute().getID(), soilTicket, recordOnSiteInventory, setNotExitForNotVistingDate, res);

	}

	public Date processCompleteSoilCount(SoilCount soilCount, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer, boolean setNotExitForNotVistingDate, Date requiredSterilizationDate) throws ServerArchipelException
	{

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

		// Route ID -999 means no route: for delayed even exchange 4 with no last route this raises
		// an error instead of producing a date.
		Date date = processCompleteSoilHeader(-999, soilCount, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer, setNotExitForNotVistingDate, requiredSterilizationDate, res);

		return date;
	}

	public Date processCompleteSoilHeader(long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean setNotExitForNotVistingDate, ABSResourceBundle res) throws ServerArchipelException
	{
		// Defaults: no future delivery date, no cleanroom batch (-1), no container and no
		// sterilization date.
		return processCompleteSoilHeader(routeID, soilHeader, recordOnSiteInventory, false, -1, null, setNotExitForNotVistingDate, null, res);
	}

	public Date processCompleteSoilHeader(boolean isFromRouteAssistant, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean setNotExitForNotVistingDate) throws ServerArchipelException
	{

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		return processCompleteSoilHeader(routeID, soilHeader, recordOnSiteInventory, false, isFromRouteAssistant, -1, null, setNotExitForNotVistingDate, null, res);
	}

	public void processCompleteSoilHeaderBagTag(SoilCount soilHeader, boolean recordOnSiteInventory, long customerID) throws ServerArchipelException
	{

		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		// Counts are booked incrementally: only what was counted since the last processing is
		// posted.
		long dipID = soilHeader.getDistributionPoint().getID();

		if (soilHeader.getBagTag() != null) {
			pdBagTag.load(soilHeader.getBagTag());
		}

		List soilLines = soilHeader.getAllSoilLines();
		if (soilLines != null && !soilLines.isEmpty()) {
			Iterator itl = soilLines.iterator();
			while (itl.hasNext()) {
				SoilCountLine soilLine = (SoilCountLine) itl.next();
				pdSoilCountLine.load(soilLine);
				// Difference from the processed counts: keypad 10 with 6 processed gives 4. A
				// keypad never entered (-999) with nothing processed gives exactly -999 and counts
				// as 0.
				int noSoilCount = soilLine.getCountKeyPad() - soilLine.getProcessedSoilCount();
				if (noSoilCount == -999) {
					noSoilCount = 0;
				}

				int noHeavySoil = soilLine.getCountHeavySoil() - soilLine.getProcessedHeavySoil();
				int noCleanReturn = soilLine.getCountCleanReturn() - soilLine.getProcessedCleanReturn();

				// Lines with no new soil, heavy soil or clean return are skipped.
				if (noSoilCount != 0 || noHeavySoil != 0 || noCleanReturn != 0) {

					// All three differences add up into qtySoil for history, product list and
					// on-site inventory.
					int qtySoil = noSoilCount + noHeavySoil + noCleanReturn;
					try {
						writeUpdateSoilHistory(soilHeader, soilLine, customerID, dipID, qtySoil, 0, noHeavySoil, noCleanReturn, 0);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					long plpcID = -1;
					plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
					// The inactive product list entry's returned quantity grows, and variations
					// are still written below, unlike for soil tickets.
					if (plpcID > -1) {
						pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtySoil);
					}

					try {
						writeDeliveryVariationsSoilCountBagTag(soilHeader, soilLine, noSoilCount, noHeavySoil, noCleanReturn, res);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					if (recordOnSiteInventory && qtySoil != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 4, null, -qtySoil);
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
				}
			}
		}

		// Processed counts are set to the current counts on every line, so the next run books only
		// new differences.
		Iterator it = soilHeader.getAllSoilLines().iterator();
		while (it.hasNext()) {
			SoilCountLine scl = (SoilCountLine) it.next();
			scl.setProcessedSoilCount(scl.getCountKeyPad());
			scl.setProcessedHeavySoil(scl.getCountHeavySoil());
			scl.setProcessedCleanReturn(scl.getCountCleanReturn());
			scl.setDbFlag('U');
		}
		try {
			pdSoilCountLine.storeAll(soilHeader.getID(), soilHeader.getAllSoilLines());
		} catch (RecordChangedException ex) {
			// A concurrent change reloads the stored lines into the header instead of failing.
			List newSoilCountLines = pdSoilCountLine.loadAll(soilHeader.getID());
			BillingService.reloadSoilLines(newSoilCountLines, soilHeader.getAllSoilLines(), soilHeader, 0, true);
		}
		if (soilHeader.getBagTag() != null) {
			BagTag bt = soilHeader.getBagTag();
			// The bag tag gets status 1; when the stop has no bags left, its sorting status and
			// its route control's soil count status become 3 and a next-week route control may be
			// created.
			pdBagTag.updateColumn("BAGTAG", "STATUS", bt.getID(), Integer.valueOf(1));
			if (bt.getStop() != null) {
				int nrBags = pdBagTag.getNumberOfBagsAttachedToStop(bt.getStop().getID());
				if (nrBags == 0) {
					pdStop.updateColumn("STOP", "SORTINGSTATUS", bt.getStop().getID(), Integer.valueOf(3));
					if (bt.getStop().getRouteControl() != null) {
						RouteControl routeControl = bt.getStop().getRouteControl();
						pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControl.getID(), Integer.valueOf(3));
						pdRouteControl.loadInfo(routeControl);
						pdRoute.loadInfo(routeControl.getRoute());
						if (routeControl.getRoute().getDriver() != null) {
							pdEmployee.loadInfo(routeControl.getRoute().getDriver());
						}
						RouteControl nextWeekRouteControl = pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
						int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
						// Created when none exists and ROUTECONTROLCREATION is 3 or 4; a clash
						// with an existing one is ignored.
						if (nextWeekRouteControl == null && (settingRouteControl == 3 || settingRouteControl == 4)) {
							try {
								billingService.createRouteControl(routeControl, false);
							} catch (UniqueConstrainedException e) {
								// route control already exists
							}
						}

					}
				}
			}
		}
	}

	public Date processCompleteSoilHeader(long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer, boolean setNotExitForNotVistingDate, Date requiredSterilizationDate, ABSResourceBundle res) throws ServerArchipelException
	{
		return processCompleteSoilHeader(routeID, soilHeader, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer, setNotExitForNotVistingDate, requiredSterilizationDate, res);
	}

	/**
	 * Books every soil line of a soil ticket or soil count and returns the delivery date of the
	 * last line that wrote variations, or null when none did.
	 */
	public Date processCompleteSoilHeader(long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean futureDeliveryDate, boolean isFromRouteAssistant, long cleanroomBatchID, String customerContainer, boolean setNotExitForNotVistingDate, Date requiredSterilizationDate, ABSResourceBundle res) throws ServerArchipelException {
        Date date = null;
        long sizeStarID = 0;
        // The original route ID, restored for each line because a line can switch routeID to the
        // route found for its next delivery.
        long bkrouteID = routeID;
        long plantIdOfRoute = 0;
        // The route's plant is looked up only for positive route IDs and is used when a
        // route-assistant call creates a route control.
        if(routeID>0){
        	plantIdOfRoute =HelperService.getIDByCode("ROUTE", "ROUTE_ID", "PLANT_ID", routeID);
		}

        String referenceNumberUnrelatedLoan = null;
        String referenceNumber = null;
        long customerID = -1;
        long dipID = -1;
        long deptID = -1;
        long currencyID = -1;

		sizeStarID = pdSizeDefinition.getSizeStarID();

		int ssDelVarDateDetermination = getIntSettingValue("DELVARDATEDETERMINATION");

		// Soil tickets take customer, reference and last distribution point from the ticket and
		// its invoice; soil counts take them from the distribution point.
		if (soilHeader instanceof SoilTicket) {
			InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(((SoilTicket) soilHeader).getInvoiceNumber());
			referenceNumberUnrelatedLoan = (ih != null) ? ih.getSplitUpDesc() : null;
			referenceNumber = String.valueOf(((SoilTicket) soilHeader).getSoilTicketNumber());
			customerID = ((SoilTicket) soilHeader).getCustomer().getID();
			dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
			if (deptID == -1)
				deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
		}
		if (soilHeader instanceof SoilCount) {
			dipID = ((SoilCount) soilHeader).getDistributionPoint().getID();
			customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);
			if (((SoilCount) soilHeader).getDistributionPoint().getDepartment() != null)
				deptID = ((SoilCount) soilHeader).getDistributionPoint().getDepartment().getID();
			else
				deptID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
		}

		List soilLines = soilHeader.getAllSoilLines();
		if (soilLines != null && !soilLines.isEmpty()) {
			Iterator itl = soilLines.iterator();
			while (itl.hasNext()) {
				SoilLine soilLine = (SoilLine) itl.next();

				// -999 means not entered and counts as 0.
				int qtyCounted = (soilLine.getCounted() == -999) ? 0 : soilLine.getCounted();
				int qtyAbused = (soilLine.getAbused() == -999) ? 0 : soilLine.getAbused();

				// A line is skipped when counted, abused, rejected and shortage are all 0.
				if (qtyCounted != 0 || qtyAbused != 0 || soilLine.getRejectedTyped() != 0 || soilLine.getShortageTyped() != 0) {
					// qtySoil is counted plus abused, e.g. 8 + 2 = 10.
					int qtySoil = qtyCounted + qtyAbused;

					try {
						writeUpdateSoilHistory(soilHeader, soilLine, customerID, dipID, qtySoil, qtyAbused, 0, 0, 0);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					if (!soilLine.isUnrelatedLoan()) {
                        long plpcID = -1;
                        plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
                        if (plpcID > -1) {
							// Only the counted part (8) raises the inactive entry's returned
							// quantity, and no variations are written in that case.
							pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, qtyCounted);
						} else
						{
							// Variation base date: driving date of the ticket's route control, or
							// today for soil counts.
							Date date2 = new Date(System.currentTimeMillis());
							if (soilHeader instanceof SoilTicket) {
								RouteControl routeControl = ((SoilTicket) soilHeader).getRouteControl();
								pdRouteControl.loadInfo(routeControl);
								date2 = routeControl.getDrivingDate();
							}
							try {
								routeID=bkrouteID;
								DeliveryVariations dvSoilCount = writeDeliveryVariationsSoilCount(soilHeader, soilLine, routeID, sizeStarID, qtySoil, qtyAbused, date2, futureDeliveryDate, isFromRouteAssistant, 0, ssDelVarDateDetermination, cleanroomBatchID, setNotExitForNotVistingDate, res);
								date = dvSoilCount.getDeliveryDate();

								Route route = null;
								int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
								// With ROUTECONTROLCREATION 3 or 4, or a cleanroom batch, the next
								// delivery date after the variation's date and the route stop for
								// it are looked up.
								if (settingRouteControl == 3 || settingRouteControl == 4 || cleanroomBatchID > 0 ) {
									RouteStop routeStop = null;

									DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
									date = deliverySchemeProcedures.getNextDeliveryDate(date, customerID, deptID, soilLine.getProduct().getTypeOfMerchandise(), true, -1, true);
									routeStop = deliverySchemeProcedures.getRouteStopForCustomer(date, customerID, -1, getCurrentPlant(), 0);

									if (routeStop != null)
										route = routeStop.getRoute();

									if (route != null) {
										pdRoute.loadInfo(route);
										if (route.getDriver() != null) {
											pdEmployee.loadInfo(route.getDriver());
										}

										routeID = route.getID();
										// A route control for that route and date is created when
										// missing, only under ROUTECONTROLCREATION 3 or 4.
										if (settingRouteControl == 3 || settingRouteControl == 4) {
											RouteControl rc = null;
											if (routeID > 0)
												rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, date);
											if (routeID > 0 && rc == null) {
												PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
												// Route-assistant calls use the plant of the
												// original route, others the plant of the route
												// found.
												packingNoteGenerator.createNewRouteControl(route, date, isFromRouteAssistant?new Plant(plantIdOfRoute):route.getPlant(), 1, true);
											}
										}
									}
								}


								// Cleanroom batch content is recorded only for soil count lines
								// with a product list entry.
								if(cleanroomBatchID > 0 && soilHeader instanceof SoilCount && ((SoilCountLine) soilLine).getPlpc() != null){
									processingForCleanroomBatch(soilHeader, cleanroomBatchID, customerContainer, (SoilCountLine) soilLine, qtySoil, dvSoilCount, route, requiredSterilizationDate, customerID);
								}

							} catch (Exception e) {
								ExceptionHandlerServer.handle(e);
							}
						}
					}

					if (soilLine.isUnrelatedLoan()) {
						try {
							// The quantity passed is qtySoil plus qtyAbused; only soil tickets
							// have an invoice reference here.
							pdUnrelatedLoan.processUnrelatedLoan(customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), qtySoil + qtyAbused, referenceNumberUnrelatedLoan, "returnedqty", true, soilHeader.getCountDate());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}

					// On-site inventory books counted plus abused as type 4, shortage as type 10
					// and rejects as type 11, each negated.
					if (recordOnSiteInventory && qtyCounted + qtyAbused != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 4, referenceNumber, -(qtyCounted + qtyAbused));
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					if (recordOnSiteInventory && soilLine.getShortageTyped() != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 10, referenceNumber, -soilLine.getShortageTyped());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					if (recordOnSiteInventory && soilLine.getRejectedTyped() != 0)
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(soilHeader.getCountDate(), customerID, dipID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), 11, referenceNumber, -soilLine.getRejectedTyped());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}

					if (soilLine.getShortageTyped() + soilLine.getRejectedTyped() > 0 && currencyID == -1) {
						Currency currency = pdCustomer.getCustomerCurrency(customerID);
						currencyID = (currency != null) ? currency.getID() : -1;

					}
				}

			}
		}
		if (soilHeader instanceof SoilCount) {
			// Stops of the distribution point are updated once all lines of a soil count are
			// booked.
			pdStop.updateStopsForCompleteSoilCount(dipID);
		}
		return date;
	}


	public void processingForCleanroomBatch(final SoilHeader soilHeader,final long cleanroomBatchID,final String customerContainer,
			                                 final SoilCountLine soilLine,final int qtySoil, final DeliveryVariations dvSoilCount,final Route route,
			                                 Date requiredSterilizationDate,final long customerID) throws ServerArchipelException
	{

		// The batch customer record comes first, because the count content links to it.
		CleanroomBatchCustomer cleanroomBatchCustomer = createOrUpdateCleanroomBatchCustomer(soilHeader, cleanroomBatchID,
				dvSoilCount, route, requiredSterilizationDate);

		createOrUpdateCleanroomBatchCountContent(soilHeader, customerContainer, soilLine, qtySoil, dvSoilCount,
				requiredSterilizationDate, customerID, cleanroomBatchCustomer);
	}

	public void createOrUpdateCleanroomBatchCountContent(final SoilHeader soilHeader, final String customerContainer,
			final SoilCountLine soilLine, final int qtySoil, final DeliveryVariations dvSoilCount, Date requiredSterilizationDate,
			final long customerID, final CleanroomBatchCustomer cleanroomBatchCustomer) throws ServerArchipelException
	{
		// create cleanroombatchcountcontent object 
		CleanroomBatchCountContent cleanroomBatchCountContent = new CleanroomBatchCountContent();
		cleanroomBatchCountContent.setProductLink(new ProductLink(soilLine.getProduct().getID()));
		cleanroomBatchCountContent.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
		cleanroomBatchCountContent.setFinishingMethod(soilLine.getFinishingMethod());
		cleanroomBatchCountContent.setCleanroomBatchCustomer(cleanroomBatchCustomer);
		cleanroomBatchCountContent.setCustomerContainer(customerContainer);
		// Looks up existing content for product, size, finishing method, batch customer and
		// container; an ID of 0 or less means none.
		cleanroomBatchCountContent.setID(pdCleanroomBatchCountContent.getUnique(cleanroomBatchCountContent));
		// drop the sterilization date when the customer's product does not require it
		requiredSterilizationDate = verifyIfSterilizationDateIsRequired(soilLine, requiredSterilizationDate, customerID);

		// New content gets the quantity, the variation when stored (ID above 0), workstation,
		// weight from the product list entry and the soil count. Existing content only adds the
		// quantity, 4 + 6 giving 10, and replaces the date when one is given.
		if (cleanroomBatchCountContent.getID() <= 0)
		{

			cleanroomBatchCountContent.setQuantity(qtySoil);
			cleanroomBatchCountContent.setDeliveryVariations(dvSoilCount.getID() > 0 ? dvSoilCount : null);
			cleanroomBatchCountContent.setEntryWorkstation(this.getCurrentWorkstation());
			cleanroomBatchCountContent.setProductWeight(soilLine.getPlpc().getSoilWeight());
			cleanroomBatchCountContent.setSoilCount((SoilCount) soilHeader);

			// only after value were check assigne the requiredSterilizationDate value
			if (requiredSterilizationDate != null)
			{
				cleanroomBatchCountContent.setRequiredSterilizationDate(requiredSterilizationDate);
			}
			pdCleanroomBatchCountContent.create(cleanroomBatchCountContent);

		}
		else
		// update the existing count content by increasing the quantity with the new
		// quantity posted from the soil header
		{

			pdCleanroomBatchCountContent.updateByAddingToColumn("CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID",
					cleanroomBatchCountContent.getID(), "QUANTITY", qtySoil);
			if (requiredSterilizationDate != null)
			{
				pdCleanroomBatchCountContent.updateColumn("CLEANROOMBATCHCOUNTCONTENT", "REQUIREDSTERILIZATIONDATE",
						cleanroomBatchCountContent.getID(), requiredSterilizationDate);
			}
		}

	}
	

	public Date verifyIfSterilizationDateIsRequired( final SoilCountLine soilLine,
		 Date requiredSterilizationDate, final long customerID) throws ServerArchipelException
	{

		if (requiredSterilizationDate != null)
		{
			    // A given date is dropped to null when the customer's product needs no
			    // sterilization; a null date stays null.
			    boolean sterilizationDateRequired = pdProductListPerCustomer.isSterilizationRequired(customerID,
					soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), false);
			if (!sterilizationDateRequired)
			{
				return null;
			}

		}
		return requiredSterilizationDate;

	}

	
	public CleanroomBatchCustomer createOrUpdateCleanroomBatchCustomer(final SoilHeader soilHeader, final long cleanroomBatchID, final DeliveryVariations dvSoilCount, final Route route, Date requiredSterilizationDate)
			throws ServerArchipelException
	{
		// create cleanroomBatchCustomer

		CleanroomBatchCustomer cleanroomBatchCustomer = new CleanroomBatchCustomer();	
		// Keyed by batch, distribution point, delivery date and route; created only when the
		// lookup finds no existing record.
		cleanroomBatchCustomer.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		cleanroomBatchCustomer.setDistributionPoint(((SoilCount) soilHeader).getDistributionPoint());
		cleanroomBatchCustomer.setDeliveryDate(dvSoilCount.getDeliveryDate());
		cleanroomBatchCustomer.setDeliveryRoute(route);
		cleanroomBatchCustomer.setID(pdCleanroomBatchCustomer.getUnique(cleanroomBatchCustomer));
		if (requiredSterilizationDate != null)
		{
			cleanroomBatchCustomer.setRequiredSterilizationDate(requiredSterilizationDate);
		}
		if (cleanroomBatchCustomer.getID() <= 0)
		{
			// the object is not in archipel
			// create the object
			pdCleanroomBatchCustomer.create(cleanroomBatchCustomer);

		}
		// prepare to create cleanroombatchcountcontent object
		return cleanroomBatchCustomer;

	}

	protected void writeUpdateSoilHistory(final SoilHeader soilHeader, final SoilLine soilLine, final long customerID,
			final long dipID, int qtySoil, int qtyAbused, int qtyHeavySoil, int qtyCleanReturn, int qtyLoss) throws Exception
	{
		SoilHistory soilHistory = new SoilHistory();
		Date receivingDate = null;
		//verify if the object is soil ticket header
		if (soilHeader instanceof SoilTicket)
		{
			// Receiving date: the ticket's invoice date or the count date; day, week and year are
			// derived from it.
			receivingDate = ((SoilTicket) soilHeader).getInvoiceDate();
		}
		//verify if the object si soil count header
		if (soilHeader instanceof SoilCount)
		{
			receivingDate = soilHeader.getCountDate();
		}
        //calculate the receivingdate day, week and year numbers
		int dayNumber = ABSDateUtils.getABSDayOfWeek(receivingDate);
		int weekNumber = ABSDateUtils.getWeekNumber(receivingDate);
		int yearNumber = ABSDateUtils.getYearNumberOfWeek(receivingDate);
		soilHistory.setCustomerLink(new CustomerLink(customerID));
		soilHistory.setDistributionPoint(new DistributionPoint(dipID));
		soilHistory.setProductLink(new ProductLink(soilLine.getProduct().getID()));
		soilHistory.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
		
		soilHistory.setProcessBusinessUnit(new BusinessUnit(soilHeader.getProcessBusinessUnit().getID()));
		soilHistory.setReceivingDate(receivingDate);
		soilHistory.setYear(yearNumber);
		soilHistory.setWeek(weekNumber);
		soilHistory.setDayNumber(dayNumber);
		soilHistory.setInvoiceHeader(null);
        // For the Soil History set up the Bag Tag from the Soil Count
		if (soilHeader instanceof SoilCount && ((SoilCount) soilHeader).getBagTag() != null)
		{
			soilHistory.setBagTag(((SoilCount) soilHeader).getBagTag());
		}
        // Get invoice bu
		long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(soilHistory.getCustomerLink().getID(),
				soilHistory.getProductLink().getID(), soilHistory.getProcessBusinessUnit().getID());
		// The invoice business unit for customer, product and process unit, else the process unit
		// itself.
		if (invoiceBusinessUnitID > 0)
		{
			soilHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
		}
		else
		{
			soilHistory.setInvoiceBusinessUnit(soilHistory.getProcessBusinessUnit());
		}
		SoilHistory soilHistoryOLD = null;

		// A record with the same key gets the new quantities added: soil 10 stored plus 5 gives
		// 15.
		soilHistoryOLD = pdSoilHistory.getUnique(soilHistory, true);

		//if the soil history witch should be stored have not unique id
		//  then the soil quantities are assigned 
		if (soilHistoryOLD.getID() == -1)
		{

			soilHistory.setQuantitySoil(qtySoil);
			soilHistory.setQuantityAbused(qtyAbused);
			soilHistory.setQuantityHeavySoil(qtyHeavySoil);
			soilHistory.setQuantityCleanReturn(qtyCleanReturn);
			soilHistory.setQuantityLoss(qtyLoss);
		}
		// if there is one soil history with same uniq keys
		// the quantities are added to the old object
		else
		{
			soilHistory.setID(soilHistoryOLD.getID());
			soilHistory.setQuantityAbused(soilHistoryOLD.getQuantityAbused() + qtyAbused);
			soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + qtySoil);
			soilHistory.setQuantityHeavySoil(soilHistoryOLD.getQuantityHeavySoil() + qtyHeavySoil);
			soilHistory.setQuantityCleanReturn(soilHistoryOLD.getQuantityCleanReturn() + qtyCleanReturn);
			soilHistory.setQuantityLoss(soilHistoryOLD.getQuantityLoss() + qtyLoss);
		}
		try
		{
			if (soilHistoryOLD.getID() == -1)
			{
			    pdSoilHistory.create(soilHistory, false);
			}
			else
			{
				// update the existing soil history
			     pdSoilHistory.store(soilHistory);
			}
		}
		catch (UniqueConstrainedException ex)
		{
			// the create hit a unique constraint, so update instead
			if (soilHistoryOLD.getID() == -1)
			{
				// A create that hits the unique constraint is tried again as a store.
				pdSoilHistory.store(soilHistory);
			}

		}

	}


    /**
     * Writes delivery variations for a soil count or soil ticket.
     *
     * @param bRouteAssistant if true (and internal calculation is active) the plant department is retrieved from
     *                        the customer product, otherwise the default plant department of the plant is used
     * @return a copy of the soil count delivery variation
     * @throws Exception
     */
    protected DeliveryVariations writeDeliveryVariationsSoilCount(SoilHeader soilHeader, SoilLine soilLine,
                                                                  long routeID, long sizeStarID, int qtySoil,
                                                                  int qtyAbused, Date drivingDate,
                                                                  boolean futureDeliveryDate,
                                                                  boolean bRouteAssistant, int qtyLoss,
                                                                  int ssDelVarDateDetermination,
                                                                  long cleanroomBatchID,
                                                                  boolean setNotExitForNotVistingDate,
                                                                  ABSResourceBundle res) throws Exception {

        final Date date = null;
        String errorMessage = "";

        // Returns a copy of the soil-count variation made right after its store, before the same
        // object is reused for shortage and rejects.
        DeliveryVariations dvSoilCountCopy = new DeliveryVariations();
        try {
            Date currentDate = new Date(System.currentTimeMillis());
            Calendar cal = ABSCalendar.getInstance();

            // Two variations: dvSoilCount (origin 1) for counted soil, shortage and rejects, and
            // dvReplacement (origin 7) for abused and lost replacements.
            DeliveryVariations dvSoilCount = new DeliveryVariations();
            DeliveryVariations dvReplacement = new DeliveryVariations();

            long dipID = -1;
            long customerID = -1;
            long delPointID = -1;
            long departmentID = -1;
            String reference = null;
            Date dvDate = null; // is de datum waarop we moeten kijken naar de rittenschema's om te bepalen wanneer de inwasserij het artikel terug verwacht (deliveryDate).
            Date lastVisitDate = null;
            Route lastInRoute = null;
            final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

            boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
            // Soil tickets use the ticket's customer, its last distribution point and the invoice
            // date; department, delivery point and last visit stay unset.
            if (soilHeader instanceof SoilTicket) {
                customerID = ((SoilTicket) soilHeader).getCustomer().getID();
                dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
                reference = String.valueOf(((SoilTicket) soilHeader).getSoilTicketNumber());
                dvDate = ((SoilTicket) soilHeader).getInvoiceDate();
            }

            long plantID = -1;

            long filterOnDeliverySchemeIdFromCpl = -1;

            // Soil counts derive department, delivery point, plant, last route and last visit date
            // from the distribution point.
            if (soilHeader instanceof SoilCount) {
                dipID = ((SoilCount) soilHeader).getDistributionPoint().getID();
                customerID = pdDistributionPoint.getCustomerOfDistributionPoint(dipID);

                if (((SoilCount) soilHeader).getDistributionPoint().getDepartment() == null) {
                    pdDistributionPoint.loadInfo(((SoilCount) soilHeader).getDistributionPoint());
                }
                departmentID = ((SoilCount) soilHeader).getDistributionPoint().getDepartment().getID();
                dvDate = soilHeader.getCountDate();


                if (((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint() == null) {
                    pdDistributionPoint.loadInfo(((SoilCount) soilHeader).getDistributionPoint());
                    delPointID = ((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint().getID();
                }
                if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                    pdProduct.loadInfo(soilLine.getProduct());
                }

                // als de klant niet op de leggerkendatum langskomt, dan wordt de laatste leverdatum gebruikt.
                boolean isVisited = false;
                // A customer not visited on the count date, or with DELVARDATEDETERMINATION 0 not
                // on one of its visit days, gets the header's last delivery date as base date
                // instead.
                try {
                    isVisited = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(dvDate, customerID, true);
                    if (ssDelVarDateDetermination == 0) {
                        ArrayList custDays =
                            pdCustomer.getVisitDaysOfCustomer(customerID, departmentID,
                                                              soilLine.getProduct().getTypeOfMerchandise());
                        if (isVisited && (custDays != null) && (!custDays.isEmpty())) {
                            int visitDay = ABSDateUtils.getABSDayOfWeek(dvDate);
                            if (!custDays.contains(visitDay)) {
                                isVisited = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
                }
                if (!isVisited && soilHeader.getLastDeliveryDate() != null) {
                    dvDate = soilHeader.getLastDeliveryDate();
                }


                // With INTERNALCALC the plant is that of the business unit processing this product
                // for the customer; otherwise the plant of the header's process unit.
                if (hasInternalCalc) {
                    // plant of the business unit that processes this product for the customer
                    BusinessUnit processBU =
                        pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(customerID, soilLine.getProduct().getID());
                    if (processBU != null) {
                        plantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processBU.getID());
                    }
                } else
                    plantID = pdPlant.getPlantForBusinessUnit(soilHeader.getProcessBusinessUnit().getID());

                // For DEE-returned merchandise, the most frequent delivery scheme of the standard
                // delivery lines filters the route and date lookups.
                if (ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(soilLine.getDelayedEvenExchange())) {
                    filterOnDeliverySchemeIdFromCpl =
                            pdProductListPerCustomer.getHighestFreqDeliverySchemeIdFromSdl(customerID, dipID, dvDate, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                }

                if (((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint() != null)
                    delPointID = ((SoilCount) soilHeader).getDistributionPoint().getDeliveryPoint().getID();

                // The first element is the last route, the second the last visit date.
                ArrayList al =
                    pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, dvDate,
                                                                        soilLine.getProduct().getTypeOfMerchandise(),
                                                                        delPointID, false, plantID, true,
                                                                        filterOnDeliverySchemeIdFromCpl);
                lastInRoute = (Route) al.get(0);
                lastVisitDate = (Date) al.get(1);

                // A product list location, when set, replaces the reference.
                if (soilLine instanceof SoilCountLine) {
                    SoilCountLine scl = (SoilCountLine) soilLine;
                    if ((scl.getPlpc() != null) && (scl.getPlpc().getLocation() != null) &&
                        (scl.getPlpc().getLocation().length() > 0)) {
                        reference = scl.getPlpc().getLocation();
                    }

                }
            }

            int maxDayNumber = -1;
            int actualDayNumber = -1;
            // ABS day of the week of the base date, used by delayed even exchange 3.
            int dayNumber = ABSDateUtils.getABSDayOfWeek(dvDate);
            //write the delivery variation for the soil count
            dvSoilCount.setDistributionPoint(new DistributionPoint(dipID));
            dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
            dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvSoilCount.setOrigin(1);
            dvSoilCount.setSoilCountSubType(1);
            dvSoilCount.setFixedAmount(false);
            dvSoilCount.setProcessed(false);
            dvSoilCount.setPackingNote(null);
            dvSoilCount.setCauseNote(null);
            dvSoilCount.setUpdateRentQty(false);
            dvSoilCount.setAdjustmentReason(null);
            dvSoilCount.setDeliveryDate(currentDate);
            dvSoilCount.setReference(reference);
            if (cleanroomBatchID > 0) {
                dvSoilCount.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
                dvSoilCount.setReference(String.valueOf(pdCleanroomBatch.getNumber(cleanroomBatchID)));
            }

            PlantDepartment plantDep = null;
            // Plant department: from the customer product with INTERNALCALC in route-assistant
            // calls; otherwise the plant's default for route-assistant calls, or the
            // workstation's.
            if (hasInternalCalc && bRouteAssistant) {
                plantDep =
                        pdCustomerActivities.getCustProductPlantDepartForInternal(soilLine.getProduct().getID(), customerID);
            }
            if (plantDep == null) {
                if (bRouteAssistant)
                    plantDep = pdPlantDepartment.getDefaultPlantDepartment(plantID);
                else
                    plantDep = getCurrentWorkstation().getPlantDepartment();
            }
            dvSoilCount.setPlantDepartment(plantDep);
            dvSoilCount.setOldPlantDepartment(plantDep);
            if (soilHeader instanceof SoilCount)
                dvSoilCount.setSoilCountDate(((SoilCount) soilHeader).getCountDate());

            //write the delivery variation that tells how many articels should be replaced
            dvReplacement.setDistributionPoint(new DistributionPoint(dipID));
            dvReplacement.setProduct(new Product(soilLine.getProduct().getID()));
            dvReplacement.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvReplacement.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvReplacement.setOrigin(7);
            dvReplacement.setFixedAmount(false);
            dvReplacement.setProcessed(false);
            dvReplacement.setPackingNote(null);
            dvReplacement.setCauseNote(null);
            dvReplacement.setUpdateRentQty(false);
            dvReplacement.setAdjustmentReason(null);
            dvReplacement.setDeliveryDate(currentDate);
            dvReplacement.setReference(reference);
            dvReplacement.setPlantDepartment(plantDep);

            // DELVARDATEDETERMINATION 1 dates the variation by the unique item route's planned out
            // date, found through the product list entry (exact size, then star size); a date
            // before today is looked up again from that date.
            if (ssDelVarDateDetermination == 1) {
                ProductListPerCustomer plpc =
                    pdProductListPerCustomer.getProductListPerCustomerLoadInfo(soilHeader instanceof SoilCount ?
                                                                               lastVisitDate : currentDate, customerID,
                                                                               soilLine.getProduct().getID(),
                                                                               soilLine.getSizeDefinition().getID(),
                                                                               soilLine.getFinishingMethod().getID());
                if (plpc == null) {
                    plpc =
pdProductListPerCustomer.getProductListPerCustomerLoadInfo(soilHeader instanceof SoilCount ? lastVisitDate :
                                                                                                    currentDate,
                                                                                               customerID,
                                                                                               soilLine.getProduct().getID(),
                                                                                               sizeStarID,
                                                                                               soilLine.getFinishingMethod().getID());
                }
                long paramPlantID = (plpc != null ? pdCustomerActivities.getPlantIDForProcessingBUForPLPC(plpc.getID()) : getCurrentPlant().getID());
                long paramPlpcID = (plpc != null ? plpc.getID() : -1);

                UniqueItemRoute uir =
pdUniqueItemRoute.determineDeliveryDateRouteSoil(paramPlantID, customerID, delPointID, departmentID,
							     soilLine.getProduct().getTypeOfMerchandise(), dvDate, paramPlpcID,
							     dipID, "N",
 							     true);
                if (ABSDateUtils.compareSQLDates(uir.getPlannedOutDate(), currentDate) < 0) {
                    uir =
pdUniqueItemRoute.determineDeliveryDateRouteSoil(paramPlantID, customerID, delPointID, departmentID,
								     soilLine.getProduct().getTypeOfMerchandise(),
								     uir.getPlannedOutDate(), paramPlpcID, dipID, "N",
								     true);

                }
                // A missing planned out date is logged and leaves the date null, filled in further
                // down.
                if (uir.getPlannedOutDate() == null) {
                    applicationAccessService.logNoPackdeterminedelivery(ServerSessionMgr.getCurrentSession(),
                                                                        "NOPACKDETERMDELIVERY",
                                                                        Thread.currentThread().getStackTrace()[2],
                                                                        null);
                }
                dvSoilCount.setDeliveryDate(uir.getPlannedOutDate());
            } else {
                // Otherwise the line's delayed even exchange chooses the date.
                int soilLineDelayedExchange = soilLine.getDelayedEvenExchange();
                switch (soilLineDelayedExchange) {
                case 0: //Use the current date
                    dvSoilCount.setDeliveryDate(currentDate);
                    break;
                case 1://Next day
                case 8:
                {
                    // Tickets use today; counts use the next delivery date from the last visit
                    // plus 1 day for code 1, or plus 0 days for code 8.
                    if (soilHeader instanceof SoilTicket) {
                        dvSoilCount.setDeliveryDate(currentDate);
                    }
                    if (soilHeader instanceof SoilCount) {
                        try {
                            lastVisitDate =
                                deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate,
                                                                                                          soilLine.getDelayedEvenExchange() ==
                                                                                                          1 ? 1 : 0),
                                                                             customerID,
                                                                             departmentID,
                                                                             soilLine.getProduct().getTypeOfMerchandise(),
                                                                             true,
                                                                             filterOnDeliverySchemeIdFromCpl, true);
                        }
                        catch (Exception ex) {
                            // Without setNotExitForNotVistingDate the failure propagates; with it,
                            // today is used when no date exists.
                            if (!setNotExitForNotVistingDate)
                                throw ex;
                            ExceptionHandlerServer.addToLogOnly("lastVisitDate not use the next del date, for reason : " +
                                                                ex.getMessage());
                            if (lastVisitDate == null)
                                lastVisitDate = currentDate;
                        }
                        if (lastVisitDate == null) {
                            lastVisitDate = currentDate;
                        }
                        dvSoilCount.setDeliveryDate(lastVisitDate);
                    }
                }
                    break;

                case 2://Next week
                    // Tickets: base date plus 7 days. Counts: last visit plus 7, or with a DEE
                    // filter the next delivery after the last visit.
                    if (soilHeader instanceof SoilTicket) {
                        dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(dvDate,
                                                                                 7));
                    }
                    if (soilHeader instanceof SoilCount) {
                        if (filterOnDeliverySchemeIdFromCpl <= 0)
                            dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate, 7));
                        else {
                            Date nextVisitDate = currentDate;
                            try {
                                nextVisitDate =
                                        deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(lastVisitDate, 1),
                                                customerID,
                                                departmentID,
                                                soilLine.getProduct().getTypeOfMerchandise(),
                                                true,
                                                filterOnDeliverySchemeIdFromCpl, false);
                            } catch (Exception ex) {
                                ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : "
                                        + ex.getMessage());
                            }
                            dvSoilCount.setDeliveryDate(nextVisitDate);
                        }

                    }
                    break;

                case 4: {//Based on plan

                    // Code 4 with no route (-999) and no last route raises an error naming
                    // customer, count date, delivery point and scheme codes; a garment without a
                    // delivery day gets its own message.
                    if (routeID == -999 && lastInRoute == null) {

                        Customer customer = new Customer(customerID);
                        pdCustomer.loadInfo(customer);
                        String deliverySchemeCode = null;
                        String deliveryPointCode = null;
                        try {
                            deliverySchemeCode = (String) HelperService.getObjectByCode("deliveryscheme",
                                    "code", 1, new String[] { "deliveryscheme_id" },
                                    new Object[] { filterOnDeliverySchemeIdFromCpl });
                            deliveryPointCode = (String) HelperService.getObjectByCode("deliverypoint",
                                    "code", 1, new String[] { "deliverypoint_id" },
                                    new Object[] { delPointID });
                        } catch (ExhaustedResultSetException e) {
                            if (filterOnDeliverySchemeIdFromCpl < 0)
	                            if (soilLine.getProduct().getTypeOfMerchandise() == 2)
	                            	if (!pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(customerID, 2)) {
				    					final String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
	                                	throw new ServerArchipelException(msg);
	                            	}
                        }
                        if (soilLine.getProduct().getTypeOfMerchandise() == 2)
                        	if (!pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(customerID, 2)) {
			    					final String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                                	throw new ServerArchipelException(msg);
                            	}

                        String msg = res.getString("msgCompleteSoilTicket_16") + " " + customer.getNumber() +
                                " / " + soilHeader.getCountDate();
                        msg += ".\n" + res.getString("msgCompleteSoilTicket_17_1") + " "
                                + deliveryPointCode + " "
                                + res.getString("msgCompleteSoilTicket_17_2") + " "
                                + deliverySchemeCode + " "
                                + res.getString("msgCompleteSoilTicket_17_3");

                        final String msg2 = msg + (plantID > 0 ? " PlantID=" + plantID : "");
                        throw new ServerArchipelException(msg, msg2);
                    }

                    // The last route, when known, replaces the given route.
                    if (lastInRoute != null) {
                        routeID = lastInRoute.getID();
                    }
                    Date nextDeliveryDate =
pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, customerID, delPointID,
						                                                (soilHeader instanceof SoilCount ?
						                                                 lastVisitDate : dvDate), cal,
						                                                filterOnDeliverySchemeIdFromCpl);
				    // A date before both today and the base date is computed again from the base
				    // date.
				    if (ABSDateUtils.compareSQLDates(nextDeliveryDate, currentDate) < 0 &&
				    		ABSDateUtils.compareSQLDates(nextDeliveryDate, dvDate) < 0) {
                        nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, customerID, delPointID, dvDate, cal, filterOnDeliverySchemeIdFromCpl);
				    }
                    dvSoilCount.setDeliveryDate(nextDeliveryDate);
                }
                    break;
                // Codes 5 and 6 add 14 and 28 days to the base date.
                case 5: //Next two weeks
                    dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(dvDate,
                                                                             14));
                    break;
                case 6: //Next four weeks
                    dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(dvDate,
                                                                             28));
                    break;
                case 7: {
                    // use DEE delivery scheme.
                    ProductListPerCustomer plpc = null;
                    // Code 7 uses the product list entry's DEE delivery scheme, trying the exact
                    // size first, then the star size.
                    plpc =
pdProductListPerCustomer.getProductListPerCustomer(soilHeader instanceof SoilCount ? lastVisitDate :
                                                                                                           currentDate,
                                                                                                   customerID,
                                                                                                   soilLine.getProduct().getID(),
                                                                                                   soilLine.getSizeDefinition().getID(),
                                                                                                   soilLine.getFinishingMethod().getID());
                    if (plpc == null) {
                        plpc =
pdProductListPerCustomer.getProductListPerCustomer(soilHeader instanceof SoilCount ? lastVisitDate :
                                                                                                           currentDate,
                                                                                                   customerID,
                                                                                                   soilLine.getProduct().getID(),
                                                                                                   sizeStarID,
                                                                                                   soilLine.getFinishingMethod().getID());
                    }
                    if (plpc != null && plpc.getDeeDeliveryScheme() != null) {
                        if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                            pdProduct.loadInfo(soilLine.getProduct());
                        }

                        // DELIVERYDAYS_US chooses the plant-based lookup, otherwise the
                        // department-based one.
                        boolean deliveryDaysUS = getBooleanSettingValue(getCurrentPlant(), "DELIVERYDAYS_US");

                        Date deliveryDate = null;
                        if (deliveryDaysUS) {
                            deliveryDate =
                                deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
                                                                                                      getCurrentPlant(),
                                                                                                      customerID, plpc,
                                                                                                      soilLine.getProduct().getTypeOfMerchandise(),
                                                                                                      (soilHeader instanceof SoilCount ? currentDate :
                                                                                                       drivingDate));
                        } else {
                            deliveryDate =
                                    deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(plpc.getDeeDeliveryScheme(),
                                            customerID,
                                            soilLine.getProduct().getTypeOfMerchandise(),
                                            (soilHeader instanceof SoilCount ? dvDate : drivingDate),
                                            departmentID);
                        }
                        if (deliveryDate != null) {
                            dvSoilCount.setDeliveryDate(deliveryDate);
                        } else {
                            // no delivery date found: for merchandise type 3 retry without a merchandise type
                            if (soilLine.getProduct().getTypeOfMerchandise() == 3) {
                                // Merchandise type 3 retries without a merchandise type (-1);
                                // other types keep no date here.
                                if (deliveryDaysUS) {
                                    deliveryDate =
                                            deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(),
                                                    getCurrentPlant(),
                                                    customerID, plpc,
                                                    -1,
                                                    currentDate);
                                } else {
                                    deliveryDate =
                                            deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(plpc.getDeeDeliveryScheme(),
                                                    customerID,
                                                    -1,
                                                    dvDate,
                                                    departmentID);
                                }
                                dvSoilCount.setDeliveryDate(deliveryDate);
                            }
                        }
                    } else {
                        // could not find a DEE delivery scheme
                        if (soilHeader instanceof SoilTicket) {
                            // Without a DEE scheme tickets use today and counts the last visit
                            // date.
                            dvSoilCount.setDeliveryDate(currentDate);
                        }
                        if (soilHeader instanceof SoilCount) {
                            dvSoilCount.setDeliveryDate(lastVisitDate);
                        }
                    }
                }
                    break;
                case 3: {//Next relevant deliveryday for that merchandise
                    // Code 3: the last delivery day of the week before the base day, plus 10 days;
                    // with none, the highest delivery day plus 7.
                    Product product = dvSoilCount.getProduct();
                    pdProduct.loadInfo(product);
                    errorMessage = ("\t\t" + res.getString("msgCompleteSoilTicket_12") + " ");
                    ArrayList customerDeliveryDays =
                        pdCustomer.getAllDeliveryDays(customerID,
                                                      product.getTypeOfMerchandise());

                    Iterator it = customerDeliveryDays.iterator();
                    Day day;
                    while (it.hasNext()) {
                        day = (Day) it.next();
                        if (day.getID() > maxDayNumber)
                            maxDayNumber = (int) day.getID();
                        // Example: base day 4 with delivery days 2 and 5 gives actual 2 and max 5,
                        // so day 2 of that week plus 10 days. With only days 5 and 6, actual stays
                        // -1 and day 6 plus 7 is used.
                        if (day.getID() < dayNumber && actualDayNumber <= day.getID()) {
                            actualDayNumber = (int) day.getID();
                        }
                    }


                    if (actualDayNumber < dayNumber && actualDayNumber > -1) {
                        cal.setTime(dvDate);
                        cal.set(Calendar.DAY_OF_WEEK,
                                ABSDateUtils.fromABSToJavaDayOfWeek(actualDayNumber));
                        dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(cal.getTime().
                                getTime()), 10));
                    } else {
                        cal.setTime(dvDate);
                        cal.set(Calendar.DAY_OF_WEEK,
                                ABSDateUtils.fromABSToJavaDayOfWeek(maxDayNumber));
                        dvSoilCount.setDeliveryDate(ABSDateUtils.getDatePlusDays(new Date(cal.getTime().
                                getTime()), 7));

                    }
                }
                    break;

                }
            }

            // With futureDeliveryDate, a soil count date on or before today moves to the next
            // delivery date with a route stop from tomorrow.
            if(futureDeliveryDate && soilHeader instanceof SoilCount && ABSDateUtils.compareSQLDates(dvSoilCount.getDeliveryDate(), currentDate) <= 0 ){
                    SoilCount soilCount = (SoilCount)soilHeader;
                    Date deldate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(currentDate, 1), soilCount.getDistributionPoint().getDepartment().getCustomer().getID(), soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID());
                    dvSoilCount.setDeliveryDate(deldate);
                }

            // Any path that left no date falls back to today for tickets and the last visit for
            // counts.
            if (dvSoilCount.getDeliveryDate() == null) {
                if (soilHeader instanceof SoilTicket) {
                    dvSoilCount.setDeliveryDate(currentDate);
                }
                if (soilHeader instanceof SoilCount) {
                    dvSoilCount.setDeliveryDate(lastVisitDate);
                }
            }

            
            int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
            // SOILCOUNTCHECKDELSCHEME 1 dates the variation again by the standard delivery line's
            // scheme when both scheme and product list entry are found.
            if (soilCountCheckDelScheme == 1) {
                long productID = dvSoilCount.getProduct().getID();
                long sizeDefinitionID = dvSoilCount.getSizeDefinition().getID();
                long finishingMethodID = dvSoilCount.getFinishingMethod().getID();
                long distributionPointID = dvSoilCount.getDistributionPoint().getID();
                DeliveryScheme deliveryScheme =
                    pdStandardDeliveryLine.getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(productID,
                                                                                                                    sizeDefinitionID,
                                                                                                                    finishingMethodID,
                                                                                                                    distributionPointID);
                ProductListPerCustomer productListPerCustomer =
                    pdProductListPerCustomer.getProductListPerCustomer(date, customerID,
                                                                       productID);
                if (deliveryScheme != null && productListPerCustomer != null) {
                    Date deliveryDate =
                        deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(deliveryScheme,
                                                                                              dvSoilCount.getPlantDepartment().getPlant(),
                                                                                              customerID,
                                                                                              productListPerCustomer,
                                                                                              pdProduct.getTypeOfMerchandise(productID),
                                                                                              ABSDateUtils.getMaxDate(soilHeader.getCountDate(),
                                                                                                                      new Date(System.currentTimeMillis())));
                    dvSoilCount.setDeliveryDate(deliveryDate);
                }
            }

            // The replacement variation always takes the final soil-count date.
            dvReplacement.setDeliveryDate(dvSoilCount.getDeliveryDate());

            int ssAlwaysConsiderDelStopCPL = getIntSettingValue("ALWAYSCONSIDERDELSTOPCPL");
            if (ssAlwaysConsiderDelStopCPL == 2) { // skip the matching if it hits a delivery stop
                boolean hasTempDeliveryStop =
                    pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(dvSoilCount.getProduct().getID(),
                                                                     dvSoilCount.getSizeDefinition().getID(),
                                                                     dvSoilCount.getFinishingMethod().getID(),
                                                                     dvSoilCount.getDistributionPoint().getID(),
                                                                     dvSoilCount.getDeliveryDate());
                if (hasTempDeliveryStop) {
                    // Both variations are then stored as processed.
                    dvSoilCount.setProcessed(true);
                    dvReplacement.setProcessed(true);
                }
            }

            // the soil count delivery variation is only stored when delayedEvenExchange is not 0 and qtySoil is not 0
            if (soilLine.getDelayedEvenExchange() != 0 &&
                qtySoil != 0) {
                // Stored only when qtySoil and delayed even exchange are both nonzero; a phase-out
                // copy is stored first when the product is being phased out.
                dvSoilCount.setAmount(qtySoil);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_13") + " ");
                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
            }
            // The copy keeps qtySoil as amount and subtype 1 for the caller.
            dvSoilCountCopy = (DeliveryVariations) dvSoilCount.makeCopy();

            //write the delivery variation for the shortage
            if (soilLine.getShortageTyped() != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                // Shortage (subtype 2) and rejects (subtype 3) reuse dvSoilCount; like abused and
                // loss they are skipped for the star size.
                dvSoilCount.setAmount(soilLine.getShortageTyped());
                dvSoilCount.setSoilCountSubType(2);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_13_2") + " ");
                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount,
                                                     true);
            }

            if (soilLine.getRejectedTyped() != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                int noDeliveryOFRejects;
                try {
                    noDeliveryOFRejects = getIntSettingValue("NODELIVERYOFREJECTS");
                } catch (Exception exception) {
                    ExceptionHandlerServer.handleWithLogOnly(exception,
                                                             "Error getting system setting NODELIVERYOFREJECTS");
                    noDeliveryOFRejects =
                            0;
                }
                dvSoilCount.setAmount(soilLine.getRejectedTyped());
                dvSoilCount.setSoilCountSubType(3);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_13_3") + " ");

                // NODELIVERYOFREJECTS 1 stores rejects as processed and creates and processes a
                // correction packing note for them; a failure reading the setting counts as 0.
                if (noDeliveryOFRejects == 1) {
                    dvSoilCount.setProcessed(true);
                    createProcessCorrectionTicketForRejects(dvSoilCount,
                                                            soilHeader,
                                                            customerID, res);
                }
                checkPhaseOutProductAndCreateDV(dvSoilCount);
                pdDeliveryVariations.createOrStoreDV(dvSoilCount,
                                                     true);
            }

            //write the delivery variation that tells what is the replacement amount for the used articels
            if (qtyAbused != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                // Abused quantities use replacement subtype 0; losses use subtype 6 and only for
                // soil tickets.
                dvReplacement.setAmount(qtyAbused);
                dvReplacement.setSoilCountSubType(0);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_14_1") + " ");
                checkPhaseOutProductAndCreateDV(dvReplacement); // use dvReplacement here since dvSoilCount was already stored
                pdDeliveryVariations.createOrStoreDV(dvReplacement,
                                                     true);
            }

            // write the delivery variation that tells what is the lost replacement amount

            if ((soilHeader instanceof SoilTicket) && qtyLoss != 0 &&
                dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyLoss);
                dvReplacement.setSoilCountSubType(6);
                errorMessage = ("\t\t\t" + res.getString("msgCompleteSoilTicket_14_2") + " ");
                checkPhaseOutProductAndCreateDV(dvReplacement); // use dvReplacement here since dvSoilCount was already stored
                pdDeliveryVariations.createOrStoreDV(dvReplacement,
                                                     true);
            }
            return dvSoilCountCopy;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
            throw e;
        }
    }

	
	protected void writeDeliveryVariationsSoilCountBagTag(SoilHeader soilHeader, SoilLine soilLine, int qtySoil,
			int qtyHeavySoil, int qtyCleanReturn, ABSResourceBundle res) throws Exception
	{
		String errorMessage = res.getString("msgCompleteSoilTicket_13");
		try
		{
			// Delayed even exchange 0 writes nothing.
			if (soilLine.getDelayedEvenExchange() == 0)
			{
				return;
			}
			DeliveryVariations dvSoilCount = new DeliveryVariations();
			
			dvSoilCount.setDistributionPoint(new DistributionPoint(((SoilCount) soilHeader).getDistributionPoint()
					.getID()));
			dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
			dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
			dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
			dvSoilCount.setOrigin(1);
			dvSoilCount.setFixedAmount(false);
			dvSoilCount.setProcessed(false);
			dvSoilCount.setPackingNote(null);
			dvSoilCount.setCauseNote(null);
			dvSoilCount.setUpdateRentQty(false);
			dvSoilCount.setAdjustmentReason(null);
			dvSoilCount.setReference(null);
			dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
			
			// The delivery date comes from the bag tag's planned date; without a bag tag it stays
			// unset.
			if (((SoilCount) soilHeader).getBagTag() != null)
			{
				dvSoilCount.setDeliveryDate(((SoilCount) soilHeader).getBagTag().getPlannedDeliveryDate());
			}
			
			// soil (values of -999 and below are ignored)
			if (qtySoil > 0)
			{
				// Positive differences create or store a variation and reset the ID so the next
				// kind starts as new; negative ones above -999 reduce or remove other variations.
				dvSoilCount.setAmount(qtySoil);
				dvSoilCount.setSoilCountSubType(1);
				
				pdDeliveryVariations.createOrStoreDV(dvSoilCount, false);
				dvSoilCount.setID(-1L);
			}
			else if (qtySoil < 0 && qtySoil > -999)
			{
				dvSoilCount.setAmount(qtySoil);
				dvSoilCount.setSoilCountSubType(1);
				
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
			}
			
			// HS
			if (qtyHeavySoil > 0)
			{
				dvSoilCount.setAmount(qtyHeavySoil);
				// Heavy soil uses subtype 4 and clean return subtype 5, with the same positive and
				// negative rules.
				dvSoilCount.setSoilCountSubType(4);
				
				pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
				dvSoilCount.setID(-1L);
			}
			else if (qtyHeavySoil < 0 && qtyHeavySoil > -999)
			{
				dvSoilCount.setAmount(qtyHeavySoil);
				dvSoilCount.setSoilCountSubType(4);
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
			}
			
			// CR
			if (qtyCleanReturn > 0)
			{
				dvSoilCount.setAmount(qtyCleanReturn);
				dvSoilCount.setSoilCountSubType(5);
				
				pdDeliveryVariations.createOrStoreDV(dvSoilCount, true);
				dvSoilCount.setID(-1L);
			}
			else if (qtyCleanReturn < 0 && qtyCleanReturn > -999)
			{
				dvSoilCount.setAmount(qtyCleanReturn);
				dvSoilCount.setSoilCountSubType(5);
				pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, false);
			}
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
			throw e;
		}
		
	}
	
	/**
	 * Create soil tickets: for each stop in a route control that has soil tickets and no soil ticket yet, create one
	 * soil ticket. Afterwards the route control is marked with SOILTICKETSPRINTED = 'Y'.
	 * 
	 * @param routeControls
	 *            list of route controls to be processed for soil tickets creation
	 * @throws ServerArchipelException
	 */
	public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode)
			throws ServerArchipelException
	{
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		String errorMessage = "";
		try
		{
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CreateSoilTickets",
					ServerSessionMgr.getCurrentSession(), true);
			proxyPL.startProcess();
			for (Iterator<RouteControl> itRC = routeControls.iterator(); itRC.hasNext();)
			{
				RouteControl rc = itRC.next();
				
				// lock route control row before soil ticket processing
				pdRouteControl.lockRouteControl(rc.getID());
				
				// errorMessage names the step that may fail, for the catch below.
				errorMessage = "Cannot find stops per route " + rc.getRoute().getRouteNumber() + " for day "
						+ rc.getDrivingDate();
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("routeControl", 1, rc.getID(), 9);
				ArrayList<Stop> stopsPerRouteControl = pdStop.getCollection(sc);
				
				for (Iterator<Stop> itSTOPS = stopsPerRouteControl.iterator(); itSTOPS.hasNext();)
				{
					Stop stop = itSTOPS.next();
					// Stops without a route stop, or whose route stop has no soil tickets, are
					// skipped.
					if (stop.getRouteStop() == null)
					{
						continue;
					}
					pdRouteStop.loadInfo(stop.getRouteStop());
					
					if (stop.getRouteStop().getSoilTickets() <= 0)
					{
						continue;
					}
					long soilTicketID = 0;
					try
					{
						errorMessage = "Cannot find soilticket for stop " + stop.getStopNumber() + " /route "
								+ rc.getRoute().getRouteNumber() + " /day " + rc.getDrivingDate() + " /customer "
								+ stop.getCustomer().getNumber();
						// An existing ticket for the stop gives its ID; none throws
						// ExhaustedResultSetException and leaves 0. Any other failure is reported
						// and also leaves 0, so a ticket is still created.
						soilTicketID = HelperService.getIDByCode("SOILTICKET", "STOP_ID", "SOILTICKET_ID",
								stop.getID());
					}
					catch (ExhaustedResultSetException e)
					{
						// no soil ticket yet for this stop
					}
					catch (Exception e)
					{
						proxyPL.setErrorMessage(errorMessage + e.getMessage());
					}
					
					if (soilTicketID == 0)
					{
						// Each ticket is created through runThroughProxy in its own committed
						// transaction; createSoilTicket reports its own failures.
						runThroughProxy(this).createSoilTicket(proxyPL, rc, stop);
					}
					else
					{
						proxyPL.setMessage("For stop " + stop.getStopNumber() + " soil ticket is already generated!");
					}
				}
				
				// The route control is marked printed after all its stops, also when some tickets
				// could not be created.
				pdRouteControl.updateColumn("RouteControl", "SOILTICKETSPRINTED", rc.getID(), "Y");
				
			}
		}
		catch (ServerArchipelException e)
		{
			// A ServerArchipelException or cancellation stops the remaining route controls;
			// tickets already created stay.
			proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
			ExceptionHandlerServer.handle(e, errorMessage);
		}
		catch (ProcessCancelledException e)
		{
			proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
			ExceptionHandlerServer.handle(e, errorMessage);
		}
		finally
		{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void createSoilTicket(ProxyCallbackProgressListener proxyPL, RouteControl routeControl, Stop stop)
	{
		String errorMessage = "";
		try
		{
			// Count, import and export dates start at the maximum date; invoice number 0 and the
			// driving date as invoice date.
			SoilTicket soilTicket = new SoilTicket();
			soilTicket.setCustomer(stop.getCustomer());
			soilTicket.setStop(stop);
			soilTicket.setRouteControl(routeControl);
			soilTicket.setRouteStopNumber(stop.getStopNumber());
			soilTicket.setInvoiceNumber(0);
			soilTicket.setInvoiceDate(routeControl.getDrivingDate());
			soilTicket.setProcessBusinessUnit(getCurrentBusinessUnit());
			
			soilTicket.setCountDate(ABSDateUtils.getABSMaxDate());
			soilTicket.setImportDate(ABSDateUtils.getABSMaxDate());
			soilTicket.setExportDate(ABSDateUtils.getABSMaxDate());
			soilTicket.setEmployee(null);
			soilTicket.setAllSoilTicketsLines(new ArrayList<SoilTicketLine>());
			errorMessage = "Cannot find soil lines";
			// create lines
			ArrayList soilPLPC = pdProductListPerCustomer
					.getSoilPLPC(stop.getCustomer(), routeControl.getDrivingDate());
			boolean hasAUJCustom = hasModule(ABSModules.AUJCUSTOM);
			
			if (soilPLPC != null)
			{
				Iterator itSoilPLPC = soilPLPC.iterator();
				while (itSoilPLPC.hasNext())
				{
					errorMessage = "";
					ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
					// A product list entry gets a line when AUJCUSTOM is installed, or its
					// merchandise is not type 2, or it is not coded uniquely; entries with the
					// special size never do.
					if ((hasAUJCustom || plpc.getProduct().getTypeOfMerchandise() != 2 || !plpc.isCodeUniquely())
							&& plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID())
					{
						SoilTicketLine stl = new SoilTicketLine(-1); // new white line
						stl.setProduct(plpc.getProduct());
						stl.setSizeDefinition(plpc.getSizeDefinition());
						stl.setFinishingMethod(plpc.getFinishingMethod());
						// The line copies delayed even exchange from the entry.
						stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
						stl.setUnrelatedLoan(false);
						stl.setDbFlag('I');
						
						soilTicket.getAllSoilTicketsLines().add(stl);
					}
				}
			}
			// No ticket is created without lines; an error line is written instead.
			if (!soilTicket.getAllSoilTicketsLines().isEmpty())
			{
				errorMessage = "Cannot create soil ticket for stop " + stop.getStopNumber();
				pdSoilTicket.create(soilTicket);
				proxyPL.setMessage("For stop " + stop.getStopNumber() + " generated soil ticket "
						+ soilTicket.getSoilTicketNumber());
			}
			else
			{
				proxyPL.setErrorMessage("No soil lines found. Soil ticket for stop " + stop.getStopNumber()
						+ " cannot be created.");
			}
		}
		catch (ServerArchipelException e)
		{
			proxyPL.setErrorMessage(errorMessage + " Soil ticket for stop cannot be created");
		}
		catch (ProcessCancelledException e)
		{
			proxyPL.setErrorMessage(errorMessage + " Soil ticket for stop cannot be created");
		}
	}
	
	private PackingNote createCorrectionDeliveryNote(InvoiceHeader invoice, ArrayList invoiceLines,
			ABSResourceBundle resSettlement, DistributionPoint dip) throws Exception
	{
		PackingNote pn = new PackingNote();
		
		ArrayList pnl = new ArrayList(invoiceLines.size());
		// The department is the customer's first one; its first distribution point replaces dip
		// when dip has no ID yet.
		Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(invoice.getCustomer().getID()));
		pdDepartment.loadInfo(dep);
		if (dip.getID() <= 0)
		{
			getFirstDistributionPointAndLoadInfo(dip, dep.getID());
		}
		pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
		pn.setProductionDate(invoice.getInvoiceDate());
		pn.setDeliveryDate(invoice.getInvoiceDate());
		// Status PN code 10, dated on the invoice date, origin 3 and invoice status 2.
		pn.setStatus(new Status(appServerCache.getStatusID("PN", "10", getCurrentLocale())));
		pn.setRemark(resSettlement.getString("msgCompleteSettlement_24"));
		pn.setDistributionPoint(dip);
		pn.setDeliveryPoint(dip.getDeliveryPoint());
		pn.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle());
		
		pn.setProcessBU(getCurrentBusinessUnit());
		pn.setInternalProcessingBU(pn.getProcessBU());
		pn.setInvoiceBU(invoice.getInvoiceBusinessUnit());
		pn.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession());
		
		// A session without default plant department throws, and the note is not created.
		if (pn.getPlantDepartment() == null)
		{
			throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_26"));
		}
		
		pn.setRoute(invoice.getRouteStop() != null ? invoice.getRouteStop().getRoute() : null);
		if (invoice.getStop() != null)
		{
			pdStop.loadInfo(invoice.getStop());
		}
		pn.setStop(invoice.getStop());
		pn.setStopNumber(invoice.getStop() != null ? invoice.getStop().getStopNumber() : 0);
		pn.setRouteControl(invoice.getRouteControl());
		
		pn.setSequenceNumber((byte) 1);
		
		pn.setOccupancy(dep.getOccupancy());
		
		pn.setInvoiceHeaderShortCut(invoice);
		
		pn.setOriginalDate(invoice.getInvoiceDate());
		pn.setEndDateForUse(invoice.getInvoiceDate());
		
		pn.setOrigin(3);
		pn.setInvoiceStatus(2);
		pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(invoice.getInvoiceDate()));
		pn.setCorrectedNoteNumber(0);
		pn.setConsignmentNoteID(-1);
		
		InvoiceLineProduct invoiceline;
		for (Iterator it = invoiceLines.iterator(); it.hasNext();)
		{
			invoiceline = (InvoiceLineProduct) it.next();
			// Lines of the same product, size and finishing method merge: adjustments of 2 and 3
			// give one line delivering 5.
			PackingNoteLine pnlFound = getExistingPackingNoteLine(pnl, invoiceline);
			if (pnlFound != null)
			{
				// same product/size/finishing already on the note: add the quantity
				pnlFound.setDeliveredAmount(pnlFound.getDeliveredAmount()
						+ (int) invoiceline.getAdjustmentDeliveredQty());
				pnlFound.setInvoiceHeader(invoice);
				
			}
			else
			{
				PackingNoteLine line = new PackingNoteLine();
				
				line.setDbFlag('I');
				line.setProduct(invoiceline.getProduct());
				line.setSizeDefinition(invoiceline.getSizeDefinition());
				line.setFinishingMethod(invoiceline.getFinishingMethod());
				line.setDeliveredAmount((int) invoiceline.getAdjustmentDeliveredQty());
				line.setCustomCode(invoiceline.getCode());
				// Descriptions longer than 30 characters are cut to their first 30.
				if (invoiceline.getDescription() != null && invoiceline.getDescription().length() > 30)
					line.setCustomDesc(invoiceline.getDescription().substring(0, 30));
				else
					line.setCustomDesc(invoiceline.getDescription());
				line.setAdjustmentReason(invoiceline.getAdjustmentReason());
				line.setOrigin(3);
				line.setInvoiceHeader(invoice);
				// Put-up type from the customer product list at the invoice date.
				line.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(invoice.getInvoiceDate(),
						invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline
								.getSizeDefinition().getID(), invoiceline.getFinishingMethod().getID()));
				line.setPackingNote(pn);
				pnl.add(line);
			}
		}
		
		pn.setAllPackingNoteLines(pnl);
		pdPackingNote.create(pn);
		
		return pn;
	}
	
	private void getFirstDistributionPointAndLoadInfo(DistributionPoint dip, long departmentID)
			throws ServerArchipelException
	{
		// Sets dip's ID to the department's first distribution point and loads it.
		dip.setID(pdDistributionPoint.getFirstDistributionPointOfDepartment(departmentID, false));
		pdDistributionPoint.loadInfo(dip);
	}
	
	private PackingNoteLine getExistingPackingNoteLine(ArrayList pnls, InvoiceLineProduct il)
	{
		if (pnls == null || pnls.isEmpty())
		{
			return null;
		}
		
		PackingNoteLine pnl;
		for (Iterator it = pnls.iterator(); it.hasNext();)
		{
			pnl = (PackingNoteLine) it.next();
			
			// Matches by equals on product, size and finishing method; the first match wins.
			if (il.getProduct().equals(pnl.getProduct()) && il.getSizeDefinition().equals(pnl.getSizeDefinition())
					&& il.getFinishingMethod().equals(pnl.getFinishingMethod()))
			{
				return pnl;
			}
		}
		return null;
	}
	
	/**
	 * Gets the soil count of a distribution point for the given date.
	 * 
	 * @param dipID
	 * @param customerID
	 * @param ldate
	 * @param loadCircInventory
	 * @param alsoLoanProd
	 * @return the soil count, or null on error
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory,
			boolean alsoLoanProd) throws ServerArchipelException
	{
		// The long date is converted; any failure returns null after handling.
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);
		try
		{
			SoilCount soilCount = getSoilCount(dipID, customerID, date, loadCircInventory, false, alsoLoanProd, null);
			return soilCount;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}
	
	/**
	 * <b>Description:</b> Gets soil count per distribution points within the route.
	 * 
	 * @param routeControl
	 * @param loadCircInv
	 * @param stopId
	 * @return list of soil counts
	 */
	public ArrayList getSoilCounts(RouteControl routeControl, boolean loadCircInv, long stopId)
			throws ServerArchipelException
	{
		return getSoilCounts(routeControl, loadCircInv, stopId, false);
	}
	
	/**
	 * <b>Description:</b> Gets soil count per distribution points within the route.
	 * 
	 * @param routeControl
	 * @param loadCircInv
	 * @param stopId
	 *            -1 for all stops; otherwise only existing soil counts are loaded
	 * @param isForRouteAssistant
	 * @return list of soil counts, empty on error
	 * @throws ServerArchipelException
	 */
	public ArrayList getSoilCounts(RouteControl routeControl, boolean loadCircInv, long stopId,
			boolean isForRouteAssistant) throws ServerArchipelException
	{
		try
		{
			boolean onlyExisting = false;
			// stopId -1 means all stops and adds missing lines; any other stop keeps only existing
			// lines.
			if (stopId != -1)
			{
				onlyExisting = true;
			}
			ArrayList soilCounts = new ArrayList();
			
			ArrayList dipPerRouteControl = pdDistributionPoint
					.getAllActiveDistrPointsForRouteControl(routeControl.getID(), stopId);
			
			if (dipPerRouteControl == null || dipPerRouteControl.isEmpty())
			{
				return soilCounts;
			}
			
			long previousCustomerID = -1;
			Stop firstStopPerCustomer = null;
			for (Iterator itDip = dipPerRouteControl.iterator(); itDip.hasNext();)
			{
				DistributionPoint dip = (DistributionPoint) itDip.next();
				
				// load soil counts and create new if any
				List<SoilCount> soilCountsPerDP = runThroughProxy(this).loadOrCreateSoilCount(dip.getID(),
						routeControl.getDrivingDate());
				
				// Each soil count found or created in its own transaction is then filled as
				// getSoilCount does.
				for (Iterator<SoilCount> itSCL = soilCountsPerDP.iterator(); itSCL.hasNext();)
				{
					SoilCount soilCount = itSCL.next();
					
					// fill information on new list, the same information as on simple getSoilCount()
					soilCount = getSoilCount(dip.getID(), dip.getDepartment().getCustomer().getID(),
							routeControl.getDrivingDate(), loadCircInv, onlyExisting, false, soilCount,
							isForRouteAssistant);
					
					// The stop for the dip's delivery point, else the customer's first stop in the
					// route control.
					Stop stop = pdStop.getFirstStopForDeliveryPoint(dip.getDepartment().getCustomer().getID(),
							routeControl.getID(), dip.getDeliveryPoint().getID());
					
					soilCount.setDistributionPoint(dip);
					// Customer stops are fetched only when the customer changes, so consecutive
					// distribution points of one customer share its first stop.
					if (previousCustomerID != dip.getDepartment().getCustomer().getID())
					{
						// fetch customer stops
						List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(dip.getDepartment().getCustomer()
								.getID(), routeControl.getID(), true);
						
						// use first stop if no dip stop found
						firstStopPerCustomer = stops.get(0);
					}
					
					// set dip stop or the first stop for the customer
					soilCount.setStop(stop == null ? firstStopPerCustomer : stop);
					
					previousCustomerID = dip.getDepartment().getCustomer().getID();
					soilCounts.add(soilCount);
				}
			}
			return soilCounts;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return new ArrayList(); // fall safe
	}


    protected SoilCount getSoilCount(long dipID, long customerID, Date date) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, false, null);
    }

    /**
     * Finds soil counts for distribution point, count date and current business unit; when none
     * exists one is created, reloaded and returned as the only element, in a transaction of its
     * own.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public List<SoilCount> loadOrCreateSoilCount(long dipID, Date date) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("distributionPointLink", 1, Long.valueOf(dipID), 9);
        sc.addCondition("countDate", 1, date, 9);
        sc.addCondition("processBusinessUnit", 1, Long.valueOf(getCurrentBusinessUnit().getID()), 9);
        List<SoilCount> soilCountList = pdSoilCount.getCollection(sc);
        if (soilCountList.isEmpty()) {
            SoilCount soilCount = new SoilCount();
            soilCount.setDistributionPoint(new DistributionPoint(dipID));
            soilCount.setCountDate(date);
            soilCount.setProcessBusinessUnit(getCurrentBusinessUnit());
            soilCount.setID(pdSoilCount.create(soilCount));
            pdSoilCount.loadInfo(soilCount);
            soilCountList.add(soilCount);
        }
        return soilCountList;
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean isForRouteAssistant) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount, isForRouteAssistant, false, false, -1L, -1L);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount,
                                     boolean isForRouteAssistant, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
        return getSoilCount(dipID, customerID, date, loadCircInv, onlyExisting, alsoLoanProd, soilCount,
                isForRouteAssistant, fromSoilCountEntryPerCons, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
    }

    protected SoilCount getSoilCount(long dipID, long customerID, Date date, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount,
                                     boolean isForRouteAssistant, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
        DTOSoilCountProcessing soilCountDTO = new DTOSoilCountProcessing();
        soilCountDTO.setDistributionPointID(dipID);
        soilCountDTO.setCustomerID(customerID);
        soilCountDTO.setCountDate(date);
        soilCountDTO.setLoadCircInv(loadCircInv);
        soilCountDTO.setOnlyExisting(onlyExisting);
        soilCountDTO.setAlsoLoanProducts(alsoLoanProd);
        soilCountDTO.setSoilCount(soilCount);
        soilCountDTO.setForRouteAssistant(isForRouteAssistant);
        soilCountDTO.setFromSoilCountEntryPerConsPoint(fromSoilCountEntryPerCons);
        soilCountDTO.setFromCleanroomBatch(calledFromCleanroomBatch);
        soilCountDTO.setWashingProcessID(washingProcessID);
        soilCountDTO.setCleanroomBatchID(cleanroomBatchID);
        soilCountDTO.setFromInscan(fromInscan);
        // Packs the arguments into a DTO and calls the transactional getSoilCount through
        // runThroughProxy.
        return runThroughProxy(this).getSoilCount(soilCountDTO);
    }

    /**
     * Builds the soil count in order: load or create, take the first found count when none was
     * given or for route assistant, load its existing lines, sync their delayed even exchange with
     * the product list, add lines from product list and unrelated loans unless only existing ones
     * are wanted (route assistant always adds), then reload all lines.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public SoilCount getSoilCount(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<SoilCount> soilCountList = loadOrCreateSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());
        if (soilCountDTO.getSoilCount() == null || soilCountDTO.isForRouteAssistant()) {
            soilCountDTO.setSoilCount(soilCountList.get(0));
        }
        List<SoilCountLine> initialLines = loadInitialSoilCountLines(soilCountDTO, soilCountList);
        soilCountDTO.getSoilCount().setAllSoilLines(initialLines);
        storeDelayEvenExchangeForInitialSCL(soilCountDTO.getCustomerID(), initialLines);
        if (!soilCountDTO.isOnlyExisting() || soilCountDTO.isForRouteAssistant()) {
            addSoilCountLines(soilCountDTO);
        }
        List<SoilCountLine> allSoilCountLines = loadSoilCountLines(soilCountDTO);
        soilCountDTO.getSoilCount().setAllSoilLines(allSoilCountLines);
        return soilCountDTO.getSoilCount();
    }

    private void addSoilCountLines(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<SoilCountLine> allLines = getSoilCountLinesFromPLPC(soilCountDTO);
        allLines.addAll(getSoilCountLinesFromUnrelatedLoans(soilCountDTO));
        soilCountDTO.getSoilCount().setAllSoilLines(allLines);
        // Stored, then reloaded, so the lines read next include the new ones.
        pdSoilCount.store(soilCountDTO.getSoilCount());
        pdSoilCount.loadInfo(soilCountDTO.getSoilCount());
    }

    private List<SoilCountLine> loadSoilCountLines(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasModule(ABSModules.INTERNALCALC) && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // Count date only for circulating inventory or cleanroom batch; customer and distribution
        // point are -1 unless INTERNALCALC or circulating inventory.
        Date countDate = (soilCountDTO.isLoadCircInv() || soilCountDTO.isFromCleanroomBatch()) ? soilCountDTO.getCountDate() : null;
        long customerID = (!hasInternalCalc && !soilCountDTO.isLoadCircInv()) ? -1L : soilCountDTO.getCustomerID();
        long distributionPointID = (!hasInternalCalc && !soilCountDTO.isLoadCircInv()) ? -1L : soilCountDTO.getDistributionPointID();
        return pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(), soilCountDTO.isLoadCircInv(),
                customerID, distributionPointID, countDate, hasInternalCalc, soilCountDTO.isFromCleanroomBatch(),
                soilCountDTO.getWashingProcessID(), soilCountDTO.getCleanroomBatchID(), soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob);
    }

    private boolean shouldSkipUnrelatedLoan(UnrelatedLoan unrelatedLoan, SoilCountLine scl) throws ServerArchipelException {
        // get finishing method (might be more than 1 but you only want 1)
        ArrayList<ProductFinishingMethod> prodFinMeths = pdProductFinishingMethod.loadAll(unrelatedLoan.getProduct().getID(), true, false);
        // The product's first finishing method is used; without any the loan is skipped, and a
        // loan already present as a line of this count is skipped too.
        if (prodFinMeths != null && !prodFinMeths.isEmpty()) {
            // set a finishing method (because one is required -> the first one)
            scl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
            scl.setUnrelatedLoan(true);
            // if soiltype already exist at the current defaultcustomer + DIP, then disregard (is  already for soil counting)
            return pdSoilCountLine.getUnique(scl) > -1L;
        } else {
            return true;
        }
    }

    private List<SoilCountLine> getSoilCountLinesFromUnrelatedLoans(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        // get all soiltypes which are unrelated loans (fixed for current defaultcustomerID)
        List<UnrelatedLoan> allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(), soilCountDTO.isFromCleanroomBatch());
        List<SoilCountLine> soilCountLines = new ArrayList<>();
        for (UnrelatedLoan unrelatedLoan : allUnrelatedLoans) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(unrelatedLoan.getProduct());
            scl.setSizeDefinition(unrelatedLoan.getSizeDefinition());
            if(shouldSkipUnrelatedLoan(unrelatedLoan, scl)) {
                continue;
            }
            // New lines start with keypad, light frame and converted at -999 (not entered) and
            // abused at 0.
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(soilCountDTO.getCountDate(), soilCountDTO.getCustomerID(), scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID());
            scl.setPlpc(plpc);
            // Cleanroom batch lines always get a product list entry; a soil weight of 0 or less
            // takes the product's theoretical weight.
            if (soilCountDTO.isFromCleanroomBatch()) {
                if (scl.getPlpc() == null) {
                    scl.setPlpc(new ProductListPerCustomer());
                }
                scl.getPlpc().setSoilWeight(scl.getPlpc().getSoilWeight() > 0 ? scl.getPlpc().getSoilWeight() : scl.getProduct().getTheoreticalWeight());
            }
            scl.setDbFlag('I');
            long washingProcessToCheck = -1L;
            // Cleanroom batch lines are kept only when their washing process (entry's, else
            // product's) matches the requested one or its alternative.
            if (soilCountDTO.isFromCleanroomBatch() && scl.getPlpc() != null) {
                washingProcessToCheck = (scl.getPlpc().getWashProcess() != null) ?
                        scl.getPlpc().getWashProcess().getID() : scl.getProduct().getWashingProcess().getID();
            }
            if (washingProcessToCheck == -1L ||
                    pdWashingProcessAlternative.washingProcessMatchesAlternative(washingProcessToCheck, soilCountDTO.getWashingProcessID())) {
                soilCountLines.add(scl);
            }
        }
        return soilCountLines;
    }

    private List<SoilCountLine> getSoilCountLinesFromPLPC(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        List<ProductListPerCustomer> allPLPC = getPLPCForSoil(soilCountDTO);
        List<SoilCountLine> soilCountLines = new ArrayList<>();
        for (ProductListPerCustomer plpc : allPLPC) {
            SoilCountLine scl = new SoilCountLine();
            scl.setSoilCount(soilCountDTO.getSoilCount());
            scl.setProduct(plpc.getProduct());
            scl.setSizeDefinition(plpc.getSizeDefinition());
            scl.setFinishingMethod(plpc.getFinishingMethod());
            scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
            scl.setUnrelatedLoan(false);
            scl.setCountConverted(-999);
            scl.setCountKeyPad(-999);
            scl.setCountLightFrame(-999);
            scl.setCountAbused(0);
            scl.setPlpc(plpc);
            scl.setDbFlag('I');
            soilCountLines.add(scl);
        }
        return soilCountLines;
    }

    /*
     Selects all soiltypes out of PLPC for current defaultcustomer, business unit,
     date and distribution point - no matter if these soiltypes are
     already in the soilcount or not
     */
    private List<ProductListPerCustomer> getPLPCForSoil(DTOSoilCountProcessing soilCountDTO) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // INTERNALCALC uses the internal-calc query, otherwise the query by soil count and process
        // unit; SOILCOUNTCHECKDELSCHEME 1 then filters the result by delivery scheme.
        List<ProductListPerCustomer> allPLPC = (hasInternalCalc)
                ? pdProductListPerCustomer.getCollectionForSoilCountInternalCalc(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                soilCountDTO.getSoilCount(), soilCountDTO.isAlsoLoanProducts(), soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), internalCalcAndBatchJob)
                : pdProductListPerCustomer.getCollectionForSoilCount(soilCountDTO.getDistributionPointID(), soilCountDTO.getCustomerID(), soilCountDTO.getCountDate(),
                soilCountDTO.getSoilCount().getID(), soilCountDTO.isAlsoLoanProducts(), soilCountDTO.getSoilCount().getProcessBusinessUnit().getID(), soilCountDTO.isFromCleanroomBatch(),
                soilCountDTO.getWashingProcessID());
        int soilCountCheckDelScheme = getIntSettingValue("SOILCOUNTCHECKDELSCHEME");
        if (soilCountCheckDelScheme == 1) {
            allPLPC = pdProductListPerCustomer.getSoilCountFilteredOnDeliveryScheme(allPLPC, soilCountDTO.getDistributionPointID(), soilCountDTO.getCountDate());
        }
        return allPLPC;
    }

    private void storeDelayEvenExchangeForInitialSCL(long customerID, List<SoilCountLine> initialLines) throws ServerArchipelException {
        for (SoilCountLine soilCountLine : initialLines) {
            // Each initial line whose value differs from the product list is stored at once.
            int delayEvenExchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLPC(customerID, soilCountLine.getProduct().getID(),
                    soilCountLine.getSizeDefinition().getID(), soilCountLine.getFinishingMethod().getID());
            // Update DelayedEvenExchange value if it is different
            if (soilCountLine.getDelayedEvenExchange() != delayEvenExchange) {
                soilCountLine.setDelayedEvenExchange(delayEvenExchange);
                pdSoilCountLine.store(soilCountLine);
            }
        }
    }

    private List<SoilCountLine> loadInitialSoilCountLines(DTOSoilCountProcessing soilCountDTO, List<SoilCount> soilCountList) throws ServerArchipelException {
        boolean hasInternalCalc = hasModule(ABSModules.INTERNALCALC);
        boolean internalCalcAndBatchJob = hasInternalCalc && hasModule(ABSModules.BATCHJOB) && soilCountDTO.isFromInscan();
        // With INTERNALCALC the lines of every found soil count are gathered; otherwise only those
        // of the chosen soil count at this distribution point.
        Date countDate = soilCountDTO.isFromCleanroomBatch() ? soilCountDTO.getCountDate() : null;
        List<SoilCountLine> initialLines = new ArrayList<>();
        if (hasInternalCalc) {
            for (SoilCount soilCountTemp : soilCountList) {
                initialLines.addAll(pdSoilCountLine.loadAll(soilCountTemp.getID(), false, soilCountDTO.getCustomerID(), soilCountDTO.getDistributionPointID(), countDate, true,
                        soilCountDTO.isFromCleanroomBatch(), soilCountDTO.getWashingProcessID(), soilCountDTO.getCleanroomBatchID(), soilCountDTO.isFromSoilCountEntryPerConsPoint(), internalCalcAndBatchJob));
            }
        } else {
            initialLines = pdSoilCountLine.loadAll(soilCountDTO.getSoilCount().getID(), soilCountDTO.getDistributionPointID(), soilCountDTO.isFromSoilCountEntryPerConsPoint());
        }
        return initialLines;
    }

    public long createArTransactionWithExtraLog(ARTransaction arTrans, InvoiceHeader invoice) {
        long otherArTransactionID = -1;
        try {
            // Origin 3 is set and the invoice header is updated on the transaction before it is
            // created.
            arTrans.setOrigin(3);
            arTrans.updateInvoiceHeader();
            return pdARTransaction.create(arTrans);
        } catch (Exception e) {
            /* add more data to Exception */
            Date date = new Date(System.currentTimeMillis());
            // A failed create is logged with business unit, invoice number, ID and status, and
            // with the ID of a matching existing transaction; -1 is returned instead of throwing.
            Exception exe = new Exception();
            if (invoice != null) {
                ExceptionHandlerServer.handleWithLogOnly(exe, "Error in creating artransaction in complete settlement : " + date +
                        " BusinessUnit_id : " + ((getCurrentBusinessUnit() != null) ? getCurrentBusinessUnit().getID() : -1) + " For invoice nr : " + invoice.getInvoiceNumber() +
                        " invoice_id" + invoice.getID() + " invoice status" + ((invoice.getStatus() != null) ? invoice.getStatus().getID() : -1));
            }
            try {
                otherArTransactionID = pdARTransaction.verifyIfAnyOtherTransactionExist(arTrans.getBusinessUnit().getID(), arTrans.getARTransactionType().getID(),
                        arTrans.getDebitCredit(), arTrans.getOriginalArtransaction());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error in finding the other artransaction that exists !");
            }
            ExceptionHandlerServer.handleWithLogOnly(exe, "ARTransaction_id for the existing one is : " + otherArTransactionID);
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return -1;
    }

    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
        return getSoilCountForInternalCalc(dipID, customerID, ldate, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
    }

    public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
        // Soil count for internal calculation: circulating inventory and entry per consumption
        // point are on; failures return null.
        Date date = ABSDateUtils.fromLongToDate(ldate);
        try {
            return getSoilCount(dipID, customerID, date, true, false,
                    false, null, false, true, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromInscan);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
    }



  /**
   * Copies the summed invoice totals of a route control onto its own totals.
   * <p>
   * <b>Parameters</b> <br>
   * a routecontrol; nothing is done when it is null.
   */
  public void updateRouteControlTotals(RouteControl routeControl) {
    if (routeControl != null) {
      routeControl.setTotalChargeMinusAdj(routeControl.getSumInvoicesTotalChargeMinusAdj());
      routeControl.setTotalChargePlusAdj(routeControl.getSumInvoicesTotalChargePlusAdj());
      routeControl.setTotalCodMinusAdj(routeControl.getSumInvoicesTotalCODMinusAdj());
      routeControl.setTotalCodPlusAdj(routeControl.getSumInvoicesTotalCODPlusAdj());
      routeControl.setTotalChargePayThisAmnt(routeControl.getSumInvoicesChargePayThisAmnt());
      routeControl.setTotalCodPayThisAmnt(routeControl.getSumInvoicesCODPayThisAmnt());
      routeControl.setTotalChargeUndelivered(routeControl.getSumInvoicesTotalChargeUndelivered());
      routeControl.setTotalCodUndelivered(routeControl.getSumInvoicesTotalCODUndelivered());
      routeControl.setTotalCodDelayed(routeControl.getSumInvoicesTotalCODDelayed());
      routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled());
      routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled());
      routeControl.setTotalChargeCollections(routeControl.getSumInvoicesTotalChargeCollections());
    }
  }

  /**
   * Load Contract Purchase Order Line data
   * <p>
   * <b>Parameters</b> <br>
   * contractPOLine <br>
   * contractPOLineList
   */
  protected void loadContractPOLineFromList(ContractPurchaseOrderLine contractPOLine, ArrayList<ContractPurchaseOrderLine> contractPOLineList) throws ServerArchipelException {
    // PO lines are found in the list by indexOf, so by equals; a hit copies price and quantity, a
    // miss loads the line and adds it.
    int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);

    if (contractPOLineIndex >= 0) {
      ContractPurchaseOrderLine cpoLine = contractPOLineList.get(contractPOLineIndex);
      contractPOLine.setPrice(cpoLine.getPrice());
      contractPOLine.setQuantity(cpoLine.getQuantity());
    } else {
      pdContractPurchaseOrderLine.loadInfo(contractPOLine);
      contractPOLineList.add(contractPOLine);
    }
  }

  /**
   * Creates or stores a copy of the delivery variation for the destination product,
   * size and finishing method when its product is being phased out.
   * <p>
   * <b>Parameters</b> <br>
   * deliveryVariation
   *
   * @throws ServerArchipelException
   */
  protected void checkPhaseOutProductAndCreateDV(DeliveryVariations deliveryVariation) throws ServerArchipelException {
    // A positive phase-out conversion for product, size, finishing method, distribution point and
    // delivery date leads to destination IDs; only when all three come back is a copy stored for
    // them.
    long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(), deliveryVariation.getFinishingMethod().getID(), deliveryVariation.getDistributionPoint().getID(), deliveryVariation.getDeliveryDate());

    if (phaseOutProdID > 0) {
      List<Long> prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(), deliveryVariation.getFinishingMethod().getID(), phaseOutProdID);

      if (prodSizeFM.size() == 3) {
        DeliveryVariations dvPhaseOut = (DeliveryVariations) (deliveryVariation.makeCopy());
        dvPhaseOut.setProduct(new Product(prodSizeFM.get(0)));
        dvPhaseOut.setSizeDefinition(new SizeDefinition(prodSizeFM.get(1)));
        dvPhaseOut.setFinishingMethod(new FinishingMethod(prodSizeFM.get(2)));
        pdDeliveryVariations.createOrStoreDV(dvPhaseOut, true);
      }
    }
  }

  private void createProcessCorrectionTicketForRejects(DeliveryVariations dvSoilCount, SoilHeader soilCount, long customerID, ABSResourceBundle res) throws ServerArchipelException {
    // Note header, one line, create, then process the note at once at the current plant.
    PackingNote pn = createCorrectionTicketForRejects(dvSoilCount, soilCount, customerID, res);
    ArrayList<PackingNoteLine> pnl = createCorrectionTicketLineForRejects(dvSoilCount, customerID, pn);
    pn.setAllPackingNoteLines(pnl);
    pdPackingNote.create(pn);
    deliveryService.processDeliveryNote(null, pn, getCurrentPlant(), true, false);
  }

  private ArrayList<PackingNoteLine> createCorrectionTicketLineForRejects(DeliveryVariations dvSoilCount, long customerID, PackingNote pn) throws ServerArchipelException {

    ArrayList<PackingNoteLine> pnl = new ArrayList<>(1);
    PackingNoteLine line = new PackingNoteLine();
    line.setDbFlag('I');
    line.setProduct(dvSoilCount.getProduct());
    line.setSizeDefinition(dvSoilCount.getSizeDefinition());
    line.setFinishingMethod(dvSoilCount.getFinishingMethod());
    // The line delivers the reject amount negated: 4 rejects give -4.
    line.setDeliveredAmount(dvSoilCount.getAmount() * -1);

    ArrayList<String> plpcInfo = pdProductListPerCustomer.getCustomDescriptions(dvSoilCount.getSoilCountDate(), dvSoilCount.getProduct().getID(), dvSoilCount.getSizeDefinition().getID(), dvSoilCount.getFinishingMethod().getID(), customerID);

    if (plpcInfo.isEmpty()) {
      //Fall back to the "*" size definition
      long sizeStarID = pdSizeDefinition.getSizeStarID();
      plpcInfo = pdProductListPerCustomer.getCustomDescriptions(dvSoilCount.getSoilCountDate(), dvSoilCount.getProduct().getID(), sizeStarID, dvSoilCount.getFinishingMethod().getID(), customerID);
    }

    // The first element is the custom code, the second the description.
    if (!plpcInfo.isEmpty()) {
      line.setCustomCode(plpcInfo.get(0));
      line.setCustomDesc(plpcInfo.get(1));
    }

    //set qty for COG if the plpc has billing method 4 and charges washes only for COG.
    Transaction.startCaching(CacheManager.OBJECTS);
    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(pn.getDeliveryDate(), pn.getCustomer().getID(), line.getProduct().getID(), line.getSizeDefinition().getID(), line.getFinishingMethod().getID());
    if (plpc != null) {
      // Billing method 4 with charge washes only for COG 3 also sets the delivered COG quantity.
      if ((plpc.getBillingMethod() == 4) && (plpc.getChargeWashesOnlyForCOG() == 3)) {
        line.setDeliveredCogQty(line.getDeliveredAmount());
      }
    }

    line.setPackingNote(pn);
    pnl.add(line);

    return pnl;
  }

  private PackingNote createCorrectionTicketForRejects(DeliveryVariations dvSoilCount, SoilHeader soilCount, long customerID, ABSResourceBundle res) throws ServerArchipelException {
    PackingNote pn = new PackingNote();
    pn.setNoteNumber(pdPackingNote.getNoteNumber(getCurrentBusinessUnit().getCode()));
    pn.setProductionDate(dvSoilCount.getSoilCountDate());
    pn.setDeliveryDate(dvSoilCount.getSoilCountDate());
    // Status PN code 20, dated on the soil count date, with remark and reference marking it as a
    // rejection.
    pn.setStatus(new Status(appServerCache.getStatusID("PN", "20", getCurrentLocale())));

    pn.setDistributionPoint(dvSoilCount.getDistributionPoint());
    if (pn.getDistributionPoint().getDepartment() == null) {
      pn.getDistributionPoint().setDepartment(new Department());
    }
    if (pn.getDistributionPoint().getDepartment().getCustomer() == null) {
      pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
    }

    pn.setPlantDepartment(ServerSessionMgr.getCurrentSession().getDefaultPlantDepartmentForSession());
    pn.setRemark(res.getString("msgRejection"));
    pn.setReferenceNumber("REJECTION");
    pn.setProcessBU(soilCount.getProcessBusinessUnit());

    // The first unit is the internal processing unit, used only with a positive ID; the second is
    // the invoice unit.
    ArrayList<BusinessUnit> businessUnitList = pdCustomerActivities.getInternalAndInvBUForProduct(customerID, dvSoilCount.getProduct().getID(), soilCount.getProcessBusinessUnit().getID());
    if (businessUnitList != null) {
      BusinessUnit bu = businessUnitList.get(0);
      if (bu.getID() > 0) {
        pn.setInternalProcessingBU(bu);
      }
      pn.setInvoiceBU(businessUnitList.get(1));
    }

    pn.setTransportArticle((TransportArticle) pdTransportArticle.getDefaultTransportArticle());

    long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(dvSoilCount.getDistributionPoint().getID());
    pn.setDeliveryPoint(new DeliveryPoint(deliveryPointID));

    //calculate the route after the packing note fields it is derived from are set
    deliveryService.calculateRouteOnPackingNote(pn);

    pn.setSequenceNumber((byte) 1);
    pn.setOccupancy((short) 100);

    pn.setOrigin(3);
    pn.setOriginalDate(dvSoilCount.getSoilCountDate());
    pn.setEndDateForUse(dvSoilCount.getSoilCountDate());
    pn.setDayNumber(ABSDateUtils.getABSDayOfWeek(pn.getDeliveryDate()));

    return pn;
  }

  /**
   * Creates the Vertex tax batch for a route control and updates the tax status of
   * the route control and its invoices.
   * <p>
   * <b>Parameters</b> <br>
   * routeControlID <br>
   * proxyPL - used to log messages. <br>
   * resSettlement - resource bundle for the warning message. <br>
   *
   * @throws ServerArchipelException
   */
  public void generateTaxPostingData(long routeControlID, ProxyCallbackProgressListenerWithLogger proxyPL, ABSResourceBundle resSettlement) throws ServerArchipelException {
    //Only minimal route control info is needed for the tax batch
    RouteControl routeControl = pdRouteControl.getRouteControlMinimalInfoForVertexTax(routeControlID);

    InvoiceLineUtilityBean utility = Main.getBean(InvoiceLineUtilityBean.class);

    // Creates the tax batch for the route control; its result picks the branch below.
    long batchID = utility.createVertexBatchAndLines(routeControl, 0, false, proxyPL);
    // Tax status 4 is set when the batch ID is not -2 and either a batch was made or the route
    // does not have only delivery invoices; otherwise route control and invoices get status 5.
    if ((batchID != -2) && (batchID > 0 || !pdInvoiceHeader.hasRouteOnlyDeliveryInvoices(routeControlID))) {
      pdInvoiceHeader.updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(routeControlID);
      pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 4, 1);

      // No batch: a warning and invoice tax status 6. A batch: its ID is stored on the route
      // control extra info and its control status set to 1.
      if (batchID <= 0) {
        proxyPL.setWarningMessage(resSettlement.getString("msgWarningVertexTagGenerateTaxPostingData1") + routeControlID);
        pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 6, false);
      } else {
        //Store the batch ID in the route control extra info
        pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "VERTEXPOSTINGBATCHID", batchID, 1);
        pdVertexBatchControl.updateVertexBatchControlStatus(batchID, 1);
        proxyPL.setMessage("Created batch ID: " + batchID);
      }
    } else {
      pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", routeControlID, "TAXSTATUS", 5, 1);
      pdInvoiceHeader.updateTaxStatusForRouteControlID(routeControlID, 5, true);
    }
  }
}
