package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

	private ContractService contractService;
	private ProductService productService;
	private DeliveryService deliveryService;

	private ApplicationAccessService applicationAccessService;

	protected BillingService billingService;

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

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private static final String TAB = "\t";
	private static final String SP = " ";
	private static final String NL = "\n";

	/**
	 * Runs in its own transaction and commits on return. A failure in one route control therefore
	 * does not roll back work already committed for other route controls processed by the same
	 * caller.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public String completeSoilTicketsForOneRouteControl(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl,
			boolean setNotExitForNotVistingDate, boolean checkSettlementStatus, boolean autoCompleteSoilPrevRoute) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

		int automaticSoilCountProcessing = getIntSettingValue("AUTOMATICSOILPROCESSING");
		String retMessage = "";
		// errorMessage is rewritten before each step so that the generic catch below reports which
		// step failed.
		String errorMessage = res.getString("msgCompleteSoilTicket_1") + "* ";

		try {
			long routeControlID = routeControl.getID();
			proxyPL.setRouteControlID(routeControlID);
			// Lock the route control before its soil tickets and lines, and both before any data
			// is loaded, so concurrent runs on the same route control wait here instead of
			// completing the same tickets twice.
			pdRouteControl.lockRouteControl(routeControlID);
			pdSoilTicket.lockSoilTicketsAndLines(routeControlID);
			pdRouteControl.loadInfo(routeControl);
			// With automatic soil processing on, a route control whose settlement is not yet
			// status 3 is left alone while any stop still has an invoice to process. The route
			// control ID is returned in place of the empty success string so the caller can tell
			// it was deferred. Nothing is locked beyond this transaction and nothing is stored.
			if (automaticSoilCountProcessing == 1 && checkSettlementStatus && routeControl.getSettlementstatus() != 3) {
				boolean existAtLeastOneStopWithInvoice = pdRouteControl.existStopWithInvoiceToProcess(routeControlID);

				if (existAtLeastOneStopWithInvoice) {
					return String.valueOf(routeControl.getID());
				}
			}

			pdRoute.loadInfo(routeControl.getRoute());
			if (routeControl.getRoute().getDriver() != null) {
				pdEmployee.loadInfo(routeControl.getRoute().getDriver());
			}
			proxyPL.setMessage(res.getString("msgCompleteSoilTicket_2") + " " + routeControl.getRoute().getRouteNumber() + "/" + routeControl.getDrivingDate());
			SelectionCriteria selectionCriteria = new SelectionCriteria();

			selectionCriteria.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);
			// Only tickets not yet processed are picked up, so a rerun after a partial failure
			// skips tickets already marked processed.
			selectionCriteria.addCondition("processed", 1, "N", 9);

			errorMessage = res.getString("msgCompleteSoilTicket_3") + " " + routeControl.getDrivingDate();

			ArrayList<SoilTicket> soilTickets = pdSoilTicket.getCollection(selectionCriteria);
			errorMessage = TAB + res.getString("msgCompleteSoilTicket_5") + " ";

			completeSoilTickets(proxyPL, soilTickets, routeControl, setNotExitForNotVistingDate);

			// Soil count status 3 is set only after every ticket has gone through
			// completeSoilTickets. Per-line failures inside it do not prevent this.
			routeControl.setSoilcountstatus(3);
			errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_7") + " ";
			pdRouteControl.store(routeControl);

			RouteControl nextWeekRouteControl = pdRouteControl.getRouteControlForNextWeek(routeControl.getID());
			int settingRouteControl = getIntSettingValue("ROUTECONTROLCREATION");
			// A next-week route control is created only when none exists, ROUTECONTROLCREATION is
			// 3 or 4, and this run is not auto-completing a previous route. A duplicate is
			// reported as an error but does not fail the run.
			if (nextWeekRouteControl == null && (settingRouteControl == 3 || settingRouteControl == 4) && !autoCompleteSoilPrevRoute) {
				errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_8");
				try {
					billingService.createRouteControl(routeControl, false);
				} catch (UniqueConstrainedException e) {
					proxyPL.setErrorMessage(errorMessage + SP + res.getString("msgCompleteSoilTicket_9"));
				}
			}
		} catch (ProcessCancelledException pce) {
			// Cancellation is rethrown so it is not swallowed by the catch-all below and reported
			// as an ordinary error.
			throw pce;
		} catch (NoDataFoundException e) {
			// A no-data condition is returned as a message with the Oracle error prefix stripped.
			// It is not sent to the progress listener as an error.
			retMessage = e.getOriginalMessage();
			if (retMessage != null) {
				retMessage = retMessage.replace("ORA-01403:", "");
			} 
		} catch (Exception e) {
			// Any other failure is logged, reported to the listener with the current step text,
			// and returned as the message. An empty return means the route control was completed.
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
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		boolean recordOnSiteInventory = getBooleanSettingValue("RECORDONSITEINVENTORY");
		int ssDelVarDateDetermination = getIntSettingValue("DELVARDATEDETERMINATION");
		long sizeStarID = pdSizeDefinition.getSizeStarID();
		// A null or empty list does nothing. proxyPL may be null throughout; progress and messages
		// are then skipped.
		if (soilTickets != null && !soilTickets.isEmpty()) {
			if (proxyPL != null) {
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
				// Null entries in the list are skipped.
				if (soilTicket == null) {
					continue;
				}
				long customerID = soilTicket.getCustomer().getID();
				// One distribution point, the last one of the customer's last department, is used
				// for every line of the ticket.
				long dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
				// SoilTickets lines must be already locked
				soilTicket.setAllSoilTicketsLines(pdSoilTicketLine.loadAll(soilTicket.getID()));
				List<SoilTicketLine> soilTicketLines = soilTicket.getAllSoilTicketsLines();
				if (soilTicketLines != null && !soilTicketLines.isEmpty()) {
					Iterator<SoilTicketLine> soilTicketLineIterator = soilTicketLines.iterator();
					while (soilTicketLineIterator.hasNext()) {
						SoilTicketLine soilTicketLine = soilTicketLineIterator.next();
						// -999 marks a count that was not entered
						int qtySoil = (soilTicketLine.getCountLightFrame() == -999 ? 0 : soilTicketLine.getCountLightFrame());
						qtySoil += (soilTicketLine.getCountKeyPad() == -999 ? 0 : soilTicketLine.getCountKeyPad());
						qtySoil += (soilTicketLine.getCountConverted() == -999 ? 0 : soilTicketLine.getCountConverted());
						qtySoil += soilTicketLine.getCountAbused();
						qtySoil += soilTicketLine.getCountLoss();
						int qtyAbused = soilTicketLine.getCountAbused();
						int qtyLoss = soilTicketLine.getCountLoss();
						try {
							// A failure writing soil history is logged and reported, and
							// processing continues with the rest of the line.
							writeUpdateSoilHistory(soilTicket, soilTicketLine, customerID, dipID, qtySoil, qtyAbused, 0, 0, qtyLoss);
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
							if (proxyPL != null) {
								proxyPL.setErrorMessage(TAB + TAB + res.getString("msgCompleteSoilTicket_6") + SP + soilTicketLine.getProduct().getCode() + "/"
										+ soilTicketLine.getSizeDefinition().getCode() + "/" + soilTicketLine.getFinishingMethod().getCode() + SP + e.getMessage());
							}
						}
						if (!soilTicketLine.isUnrelatedLoan()) {
							long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(soilTicket.getCustomer().getID(), soilTicketLine.getProduct().getID(),
									soilTicketLine.getSizeDefinition().getID(), soilTicketLine.getFinishingMethod().getID(), soilTicket.getCountDate());

							// If the customer has a recent inactive product list entry for this
							// product, size and finishing, only the good returns are added to it,
							// for example 9 - 1 - 1 = 7. No delivery variation is written in that
							// case.
							if (plpcID > -1) {
								pdProductListPerCustomer.increaseQuantityReturnedWith(plpcID, (qtySoil - qtyAbused - qtyLoss));
							} else {
								try {
									// Otherwise the count becomes a delivery variation on this
									// route and driving date. Errors are reported and the line
									// continues.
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
						// Unrelated-loan lines are booked against the loan, using the split-up
						// description of the ticket's invoice as reference when the invoice
						// exists.
						if (soilTicketLine.isUnrelatedLoan()) {
							InvoiceHeader invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(soilTicket.getInvoiceNumber());
							String referenceNumber = invoiceHeader != null ? invoiceHeader.getSplitUpDesc() : null;
							try {
								// A positive result from processUnrelatedLoan raises a warning
								// naming the product, size and finishing. Errors are reported and
								// the loop goes on.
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
						// On-site inventory is reduced by the whole soiled quantity under
						// adjustment type 4, with the ticket number as reference. Lines with a
						// zero quantity are skipped. Failures here are only logged, not shown to
						// the user.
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
				// The ticket is marked processed even when some of its lines failed above, so it
				// will not be selected again by the unprocessed filter.
				soilTicket.setProcessed(true);
				pdSoilTicket.storeInfo(soilTicket);
			}
		}
	}

	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID) throws ServerArchipelException {
		// Convenience overload that wraps a single route control ID in a list. It runs in the
		// caller's transaction.
		return completeSettlement(proxyPL, Arrays.asList(routeControlID));
	}

	public List<InvoiceHeader> completeSettlementWithCommit(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID) throws ServerArchipelException {
		// The call goes through the proxy so the transactional behaviour of completeSettlement
		// applies. A plain call on this would bypass it.
		return runThroughProxy(this).completeSettlement(proxyPL, Arrays.asList(routeControlID));
	}

}
