package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dto.billing.DTORebillSalesNote;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.InternalImage;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring creates a new instance of a prototype-scoped bean on each lookup, so the running totals,
 * the undeliverable flag and the wearer-inventory map held in fields below belong to a single
 * caller and do not mix across imports.
 */
@Service
@Scope("prototype")
public class RAMobileInvoicing extends RouteAssistantMobileBasicWS {

	/** Flag applicable only for Loss Charge Inventory Type = Maximum */
	private static final int LOSSCHARGE_BASED_ON_MAX = 2;

	/**
	 * True when the invoice header carries an adjustment reason. While set, line adjustments are
	 * reset to zero instead of applied, nothing is added to the running sums, and no adjustment
	 * route transactions are created for the invoice.
	 */
	private boolean isInvoiceUndeliverable;
	/**
	 * The three sums below are reset to zero before each invoice's line pass, grow while that
	 * invoice's lines are processed, and are rounded and written to the header in
	 * updateInvoiceHeaderAmounts. The minus sum holds magnitudes: an adjustment of -3.50 adds 3.50
	 * to it.
	 */
	private double sumPayThisAmount;
	private double sumTotalPlusAdjustments;
	private double sumTotalMinusAdjustments;

	/**
	 * Data-access objects for AR transaction types, cash applications, currencies and garment
	 * sales history, used by the apply-payment path and by the additional-invoice rebill path.
	 */
	private IPDARTransactionType pdARTransactionType;
	private IPDCashApplication pdCashApplication;
	private IPDCurrency pdCurrency;
	private PDGarmentSalesHistory pdGarmentSalesHistory;

	/* For Loss Charge */
	private Map<Long, List<String>> wearerInventoriesAndIDs;

	/**
	 * Upload entry point: no progress listener, and createRouteTransactions is always true, so
	 * route import status is checked and settle and order transactions are handled.
	 * processAdjustmentsOnUpload decides whether lines are also updated directly. Unlike the
	 * settlement entry point it does not load the plant or initialise the log file itself.
	 */
	public void processAllInvoicesAdjAndSettleTransactionsDuringUpload(Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM, boolean processAdjustmentsOnUpload) throws WebServicesException {
		processAllInvoicesAdjAndSettleTransactions(null, allInvoiceAdjTransHM, processAdjustmentsOnUpload, true);
	}

	/**
	 * Settlement entry point: it loads the current session's plant and sets up logging before
	 * processing with processAdjustments true and createRouteTransactions false. Lines are
	 * therefore changed directly, no route transactions or settle data are written, and rebill
	 * lines may be generated. A WebServicesException is rewrapped with its message only.
	 */
	public void processAllInvoicesAdjDuringSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM) throws ServerArchipelException {
		try {
			Plant p = new Plant(ServerSessionMgr.getCurrentSession().getCurrentPlantID());
			pdPlant.loadInfo(p);
			initLogFilePlantAndSettings(p, null);
			// The flags here mean the route-control import status is not checked, so routes
			// already in settlement are still processed.
			processAllInvoicesAdjAndSettleTransactions(proxyPL, allInvoiceAdjTransHM, true, false);
		} catch (WebServicesException ex) {
			throw new ServerArchipelException(ex.getMessage());
		}
	}

	/**
	 * Process the invoice adjustment transactions
	 *
	 * @param processAdjustments Process adjustments
	 *
	 * @throws WebServicesException
	 */
	private void processAllInvoicesAdjAndSettleTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM, boolean processAdjustments, boolean createRouteTransactions) throws WebServicesException {
		// A null or empty map logs a message and returns before any status lookup or database
		// read.
		if (allInvoiceAdjTransHM == null || allInvoiceAdjTransHM.isEmpty()) {
			writeMessage(proxyPL, "No Invoice Transactions found to import!");
			return;
		}

		try {
			Map<Long, List<TransactionDTO>> allInvTrans = allInvoiceAdjTransHM;
			Iterator<Map.Entry<Long, List<TransactionDTO>>> itHash = allInvTrans.entrySet().iterator();
			InvoiceHeader invoice;
			RouteControl routeControl = null;
			// get the status invoiceHeader
			long statusSettledInvoiceID = appServerCache.getStatusID("IN", "2", session.getLocale());
			long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", session.getLocale());
			// The status IDs looked up with codes "2" and "3" serve below as the settled and
			// cancelled states; comparing Status objects relies on their equals, as the checks
			// against invoice.getStatus() do.
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);
			Status statusCancelledInvoice = new Status(statusCancelledInvoiceID);

			// Each map entry is one invoice: the key is the invoice header ID and the value is
			// every transaction the device sent for it, in device order.
			while (itHash.hasNext()) {// for all invoices

				Map.Entry<Long, List<TransactionDTO>> pairsHash = itHash.next();
				long invoiceID = (long) pairsHash.getKey();

				invoice = new InvoiceHeader(invoiceID);
				writeMessage(proxyPL, MessageFormat.format("Processing Adjustment and Settle Transactions for Invoice Header ID = {0}", String.valueOf(invoiceID)), 6);

				// A header that cannot be loaded aborts the whole import, while the cancelled,
				// unassigned and settled cases below only skip to the next invoice.
				try {
					pdInvoiceHeader.loadInfo(invoice);
				} catch (Exception ex) {
					writeError(proxyPL, MessageFormat.format("Error processing Adjustment and Settle Transactions for Invoice Header ID = {0}! Could not find invoice in database!",
							String.valueOf(invoiceID)), ex);
					throw new WebServicesException("999");
				}

				if (invoice != null && statusCancelledInvoice.equals(invoice.getStatus())) {
					writeWarning(proxyPL, MessageFormat.format("Invoice number {0} was cancelled while it was on mobile device and will not be imported anymore!",
							String.valueOf(invoice.getInvoiceNumber())));
					continue;
				}

				// Skipping invoices without a route control also guards the
				// getRouteControl().getID() call below.
				if (invoice != null && invoice.getRouteControl() == null) {
					writeWarning(proxyPL, MessageFormat.format("Invoice number {0} was unassigned from route control while it was on mobile device and will not be imported anymore!",
							String.valueOf(invoice.getInvoiceNumber())));
					continue;
				}

				// The route control is reloaded so that canBeRouteImported sees its current
				// settlement and device statuses.
				try {
					routeControl = new RouteControl(invoice.getRouteControl().getID());
					pdRouteControl.loadInfo(routeControl);
				} catch (Exception ex) {
					writeError(MessageFormat.format("Error processing Adjustment and Settle Transactions for Route Control ID = {0}! Could not find routeControl in database!",
							String.valueOf(routeControl.getID())), ex);
					throw new WebServicesException("999");
				}

				if (createRouteTransactions && !canBeRouteImported(routeControl)) {
					continue;
				}
				// continue when invoice is already settled
				if (invoice.getStatus().equals(statusSettledInvoice)) {
					// Settled invoices are reported through writeError, yet the loop carries on
					// with the next invoice rather than failing.
					writeError(proxyPL, "Invoice header is already settled, import is not done for it !! " + invoice.getInvoiceNumber());
					continue;
				}

				writeMessage(proxyPL, "Start of Import invoice number " + invoice.getInvoiceNumber());

				List<TransactionDTO> invoiceAdjustmentTransList = pairsHash.getValue();

				// The progress bar gets one subunit per transaction of this invoice.
				if (proxyPL != null) {
					// how many transactions have to be processed
					proxyPL.setNoOfSubunitsBar(invoiceAdjustmentTransList.size());
				}

				TransactionDTO invoiceAdjTrans;

				InvoiceLine invoiceLine;
				InvoiceLine currentInvoiceLine = null;
				ListIterator<InvoiceLine> itInvoiceLine = null;
				TransactionDTO settleTrans;
				// get all records for the current invoice
				SelectionCriteria scInvHeadID = new SelectionCriteria();
				scInvHeadID.addCondition("invoiceHeader", 1, invoice.getID(), 9);
				// Every line of the invoice is loaded once; lines created in the first pass below
				// are appended, so the second pass also visits them.
				ArrayList<InvoiceLine> allInvoiceLines = pdInvoiceLine.getCollection(scInvHeadID, true);

				// process all transactions for the invoice
				ListIterator<TransactionDTO> itTransList = invoiceAdjustmentTransList.listIterator();
				// existsFullCreditTrans and fullCreditTransDTO record a type-707 transaction for
				// the whole invoice; isFullCreditForSettlementProcess is set when a device-side
				// minus adjustment of a full credit is applied to a line. Both change how
				// updateInvoiceHeaderAmounts fills the header.
				boolean existsFullCreditTrans = false;
				boolean isFullCreditForSettlementProcess = false;
				TransactionDTO fullCreditTransDTO = null;

				List<Long> invoiceLineDTOIDs = new ArrayList<>();
				List<Long> invoiceLineDTOIDsForCreatedRT = new ArrayList<>();
				// Set before the first pass because the route-transaction branch there depends on
				// it.
				isInvoiceUndeliverable = invoice.getAdjustmentReason() != null;
				// Create new invoice line
				while (itTransList.hasNext()) {
					invoiceAdjTrans = itTransList.next();

					// The first pass deals only with types 703, 705 and 706 whose invoiceLineID is
					// -1, that is transactions for lines the server does not have yet.
					if ((invoiceAdjTrans.getType() == 703 || invoiceAdjTrans.getType() == 705
							|| invoiceAdjTrans.getType() == 706) && invoiceAdjTrans.getInvoiceLineID() == -1) {
						// In direct-processing mode a real invoice line is created and, during
						// settlement, the device's route transactions are relinked to the new
						// line's ID.
						if (processAdjustments) {
							// save the invoice adjustment transaction
							writeMessage(proxyPL, MessageFormat.format("Process Invoice Transaction for New Invoice Lines! Transaction DTO ID = {0} and Transaction Type = {1}",
									String.valueOf(invoiceAdjTrans.getTransactionDtoID()), String.valueOf(invoiceAdjTrans.getType())), 6);

							invoiceLine = processNewInvoiceLine(proxyPL, invoice, invoiceAdjTrans);
							allInvoiceLines.add(invoiceLine);
							updateRouteTransactionsInvoiceLineID(createRouteTransactions, invoiceID, invoiceAdjTrans, invoiceLine);
						} else if (createRouteTransactions && !isInvoiceUndeliverable && invoiceAdjTrans != null && useRouteCheckInScreen) {
							// Without direct processing, the route transaction is created with no
							// invoice line, and the device line ID is recorded for the matching in
							// the second pass.
							createRouteTransactionForInvoiceLineAdjustment(invoice, null, invoiceAdjTrans);

							if (!invoiceLineDTOIDs.contains(invoiceAdjTrans.getInvoiceLineDtoID())) {
								invoiceLineDTOIDsForCreatedRT.add(invoiceAdjTrans.getInvoiceLineDtoID());
							}
							invoiceLineDTOIDs.add(invoiceAdjTrans.getInvoiceLineDtoID());
						}
					}

					// Any type-707 transaction marks the invoice for full credit; when several are
					// sent, the last one is kept.
					if (invoiceAdjTrans.getType().intValue() == 707) { // find full
						// credit
						existsFullCreditTrans = true;
						fullCreditTransDTO = invoiceAdjTrans;
					}
				}
				// The first pass consumed the iterator, so a fresh one is needed.
				// handleSettleTransaction takes the first type-700 transaction and marks its
				// status 2; during settlement no settle transaction is looked for.
				itTransList = invoiceAdjustmentTransList.listIterator();
				// find settlement only if it is mobile for processing
				settleTrans = createRouteTransactions ? handleSettleTransaction(itTransList) : null;

				// process all invoice lines
				isInvoiceUndeliverable = invoice.getAdjustmentReason() != null;
				// Resetting the instance sums here keeps the previous invoice's totals from
				// leaking into this one.
				sumPayThisAmount = 0d;
				sumTotalPlusAdjustments = 0d;
				sumTotalMinusAdjustments = 0d;

				itInvoiceLine = allInvoiceLines.listIterator();
				// Second pass: for each line, every remaining transaction of the invoice is tested
				// against it.
				while (itInvoiceLine.hasNext()) {
					currentInvoiceLine = itInvoiceLine.next();

					// The line is read again by ID so that values stored by earlier steps are
					// current; the list element is kept when the first result is null.
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("invoiceLine_id", 1, currentInvoiceLine.getID(), 9);

					// get invoice line
					ArrayList<InvoiceLine> result = pdInvoiceLine.getCollection(sc, false);
					InvoiceLine resultInvoiceLine = result.get(0);
					currentInvoiceLine = resultInvoiceLine != null ? resultInvoiceLine : currentInvoiceLine;
					// Transactions matched in filterAndProcessInvoiceAdjTrans or in the order
					// branch are removed from the list, so later lines no longer see them;
					// unmatched ones are checked again for every following line.
					itTransList = invoiceAdjustmentTransList.listIterator();
					// Cleared per line so that the line's amount is added to sumPayThisAmount at
					// most once during this pass.
					currentInvoiceLine.setSumToPayThisAmount(false);

					while (itTransList.hasNext()) {
						TransactionDTO currentTrans = itTransList.next();
						int transType = currentTrans.getType();

						// Types 701 to 706 are the adjustment types; other types fall through to
						// the order check below.
						if (transType == 701 || transType == 702
								|| transType == 703 || transType == 704
								|| transType == 705 || transType == 706) {

							writeMessage(proxyPL, MessageFormat.format("Process Invoice Transaction for Transaction DTO ID = {0} and Transaction Type = {1}", String.valueOf(currentTrans.getTransactionDtoID()),
									String.valueOf(currentTrans.getType())), 6);

							// minus adjustment created on the device for a full credit
							if (isMinusAdjustmentTransactionCreatedForFullCredit(processAdjustments, createRouteTransactions, currentInvoiceLine, currentTrans, transType)) {
								// During settlement a device-side minus adjustment tagged with 707
								// in long10 updates the line as a full credit and skips the usual
								// adjustment handling; the transaction stays in the list.
								updateInvoiceLineForMinusAdjustment(currentInvoiceLine, currentTrans);
								isFullCreditForSettlementProcess = true;
								continue;
							}

							// A type-705 transaction for a new line is only matched against lines
							// that have its price (double3), so it is left in the list for another
							// line.
							if (isDamageInvTransactionForCurrentInvLine(currentInvoiceLine, currentTrans, transType)) {
								continue;
							}

							// filterAndProcessInvoiceAdjTrans returns true whenever a transaction
							// targets this line by ID, and also for any new-line transaction
							// tested against a product line of type 9 or 10 whose device line ID
							// has no route transaction yet, whether or not the product matched. In
							// those cases the route-transaction branch below is skipped.
							if (filterAndProcessInvoiceAdjTrans(invoice, currentInvoiceLine, currentTrans, itTransList, processAdjustments, createRouteTransactions, invoiceLineDTOIDsForCreatedRT)) {
								continue;
							}

							// Handles manual adjustments (701, 702, and 704 when not processing
							// directly) that belong to a line created on the device: they carry no
							// server line ID, so they are linked through the device line ID
							// recorded in the first pass.
							if (createRouteTransactions && !isInvoiceUndeliverable && useRouteCheckInScreen
									&& (transType == 701 || transType == 702
											|| (transType == 704 && !processAdjustments))
									&& invoiceLineDTOIDs.contains(currentTrans.getInvoiceLineDtoID())) {

								createRouteTransactionForInvoiceLineAdjustment(invoice, null, currentTrans);

								// The transaction is not removed from the list and will be seen
								// again for later lines; removing one occurrence of the device
								// line ID lets each first-pass entry produce a single route
								// transaction. With [5, 5], two such adjustments create two route
								// transactions and a third creates none.
								invoiceLineDTOIDs.remove(currentTrans.getInvoiceLineDtoID());
								if (!invoiceLineDTOIDs.contains(currentTrans.getInvoiceLineDtoID())) {
									invoiceLineDTOIDsForCreatedRT.add(currentTrans.getInvoiceLineDtoID());
								}
							}
						}

						// Type-310 transactions for this line are handled only on upload and are
						// removed once processed.
						if (createRouteTransactions && transType == 310 && currentTrans.getInvoiceLineID() == currentInvoiceLine.getID()) {
							writeMessage(MessageFormat.format("Process One Time Transaction for Transaction DTO ID = {0, number}", currentTrans.getTransactionDtoID()), 6);

							TransactionDTO invLineOrderTrans = currentTrans;
							processOrderTransaction(invoice, currentInvoiceLine, invLineOrderTrans);
							itTransList.remove(); // remove order trans from list
						}
					}

					if (existsFullCreditTrans && currentInvoiceLine.isExtend()) {
						if (processAdjustments) {
							updateInvoiceLineForMinusAdjustment(currentInvoiceLine, fullCreditTransDTO);
						}

						if (createRouteTransactions && useRouteCheckInScreen) {
							createRouteTransactionForFullCredit(fullCreditTransDTO, currentInvoiceLine, 701);
						}
					}

					// sum pay this amount
					if (processAdjustments) {
						// Extended lines not yet counted by an adjustment add their own amount
						// here. Example: a line of 20.00 with no adjustments adds 20.00, while a
						// line of 20.00 adjusted by -5.00 already added 20.00 and then -5.00,
						// totalling 15.00.
						if (!currentInvoiceLine.hasSumToPayThisAmount() && currentInvoiceLine.isExtend() && !isInvoiceUndeliverable) {
							sumPayThisAmount(currentInvoiceLine);
						}
					}
				}

				// After all lines, one header-level 707 route transaction is created for the
				// invoice.
				if (createRouteTransactions && existsFullCreditTrans && fullCreditTransDTO != null) {
					createRouteTransactionForFullCredit(fullCreditTransDTO, null, 707);
				}

				// Header totals are written only in direct-processing mode; rebill adjustment
				// lines are generated only during settlement, and the lost revenue tracking values
				// are updated afterwards from the stored lines.
				if (processAdjustments) {
					// save the invoice header
					updateInvoiceHeaderAmounts(proxyPL, invoice, existsFullCreditTrans, isFullCreditForSettlementProcess);

					if (!createRouteTransactions) {
						generateReBillAdjustmentLines(invoice);
					}

					// update invoice header adjustment lost revenue
					// tracking values
					pdInvoiceHeader.updateAdjustmentsToLostRevenueTrackingValues(invoice.getID());
				}

				// process settlement
				if (createRouteTransactions) {
					// Settle data is written after the lines and header so the settle
					// transaction's check number and cash collected are stored on the header last.
					processSettleTransaction(settleTrans, invoice);
				}

				// update the status
				if (processAdjustments) {
					// After direct processing, the invoice's route transactions are marked as
					// processed.
					pdRouteTransaction.updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(invoiceID);
				}

			}
		} catch (Exception e) {
			// Any failure on any invoice stops the loop and reports code 999, so later invoices in
			// the map are not processed.
			writeError(proxyPL, "Error while processing Invoice Adjustments", e);
			throw new WebServicesException("999");
		}

	}

	/**
	 * Adds the line's original amount and flags the line, which stops the final check in the line
	 * loop from adding it a second time.
	 */
	private void sumPayThisAmount(InvoiceLine currentInvoiceLine) {
		sumPayThisAmount += currentInvoiceLine.getAmount();
		currentInvoiceLine.setSumToPayThisAmount(true);
	}

	/**
	 * True only on upload without direct processing, for 701 or 702 adjustments on a line of type
	 * 16 where the device set string4 to "Y"; the caller then deletes the special charges linked
	 * to the line's code.
	 */
	public boolean isSpecialChargeAdjustment(boolean processAdjustments, boolean createRouteTransactions, InvoiceLine currentInvoiceLine, TransactionDTO currentTrans, int transType) {
		return createRouteTransactions && !processAdjustments && (transType == 701 || transType == 702)
				&& currentInvoiceLine.getInvoiceLineType() != null && currentInvoiceLine.getInvoiceLineType().getID() == 16L
				&& ("Y".equals(currentTrans.getString4()));
	}

	private void treatSpecialChargeAdjustment(long invoiceHeaderId, InvoiceLine currentInvoiceLine) throws ServerArchipelException {
		pdInvoiceLine.deleteSpecialChargePerInvoiceLine(invoiceHeaderId, currentInvoiceLine.getCode());
	}

	/**
	 * Only during settlement: route transactions the device created for this transaction are
	 * pointed at the newly created line. The ID check means nothing is relinked unless the created
	 * line carries a positive ID.
	 */
	private void updateRouteTransactionsInvoiceLineID(boolean createRouteTransactions, long invoiceID, TransactionDTO invoiceAdjTrans, InvoiceLine invoiceLine) throws ServerArchipelException {
		if (!createRouteTransactions) {
			if (invoiceAdjTrans.getInvoiceLineID() == -1 && invoiceLine.getID() > 0) {
				pdRouteTransaction.updateRouteTransactionsInvoiceLineID(invoiceAdjTrans.getTransactionDtoID(), invoiceLine.getID(), invoiceID);
			}
		}
	}

	/**
	 * All conditions must hold: the transaction targets this exact line, the line is extended, the
	 * code runs in settlement mode (direct processing without route transactions), the type is
	 * 701, and long10 is 707.
	 */
	private static boolean isMinusAdjustmentTransactionCreatedForFullCredit(boolean processAdjustments, boolean createRouteTransactions, InvoiceLine currentInvoiceLine, TransactionDTO currentTrans, int transType) {
		return currentTrans.getInvoiceLineID() == currentInvoiceLine.getID() && currentInvoiceLine.isExtend() && processAdjustments && !createRouteTransactions && transType == 701
				&& currentTrans.getLong10() != null && currentTrans.getLong10() == 707L;
	}

	/**
	 * With the Vertex tax module, the extra-info total tax update is called with a null
	 * transaction instead of the device's tax value.
	 */
	private void updateInvoiceLineForMinusAdjustment(InvoiceLine currentInvoiceLine, TransactionDTO currentTrans) throws ServerArchipelException {

		pdInvoiceLine.updatesForFullCreditOnRA(currentInvoiceLine.getID(), currentTrans.getReasonCodeID());
		if (hasVertexTaxModule) {
			pdInvoiceLineExtraInfo.updateInvoiceLineExtraInfoTotalTax(currentInvoiceLine.getID(), null);
		}
	}

	private void createRouteTransactionForFullCredit(TransactionDTO trans, InvoiceLine invoiceLine, int transType) throws ServerArchipelException {

		RouteTransaction rt = new RouteTransaction();
		rt.setDeviceTransaction_ID(trans.getTransactionDtoID());
		rt.setRouteControl(new RouteControl(trans.getRouteID()));
		if (trans.getStopID() != null) {
			rt.setStop(new Stop(trans.getStopID()));
		}
		if (trans.getCustomerID() != null && trans.getCustomerID() > 0) {
			rt.setCustomerLink(new CustomerLink(trans.getCustomerID()));
		}
		rt.setRouteTransactionType(new RouteTransactionType(transType));
		if (trans.getInvoiceID() != null && trans.getInvoiceID() > 0) {
			rt.setInvoiceHeader(new InvoiceHeader(trans.getInvoiceID()));
		}
		if (trans.getReasonCodeID() != null && trans.getReasonCodeID() > 0) {
			rt.setReasonCode(new ReasonCode(trans.getReasonCodeID()));
		}

		// The device timestamp conversion depends on the RA app version, and the same value is
		// used as the creation time and, for 707, as the approval time.
		LocalDateTime transCreationTS = ABSMobileUtils.fromLongToLocalDateTimeForMobile(trans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion());

		// Example for 701: a line with billed quantity 12 and amount 48.00 yields numberValue1 -12
		// and doubleValue1 -48.00, tagged 707 in numberValue10 so it can be told apart from
		// ordinary minus adjustments; approval follows isApprovedStatus, which reads the invoice
		// line set just before.
		if (transType == 701) {
			rt.setNumberValue1((long) -invoiceLine.getBilledQty());
			rt.setDoubleValue1(-invoiceLine.getAmount());
			rt.setNumberValue10(707L);
			// With the UNF custom module the rebill marker is "N"; otherwise it stays null.
			rt.setStringValue10(hasUNFCustomModule() ? "N" : null);
			rt.setInvoiceLine(invoiceLine);
			updateApprovalStatus(rt, transCreationTS);
		} else {
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(transCreationTS);
			rt.setApprovedBySystemUserID(trans.getCreationSystemUserID());
		}

		rt.setCreationSystemUserID(trans.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(transCreationTS);
		rt.setImportedTimestamp(LocalDateTime.now());
		rt.setMobileDevice(mobileDevice);
		rt.setSystemUserID(trans.getCreationSystemUserID());
		rt.setTimestamp(new Timestamp(System.currentTimeMillis()));
		// Process status 2 is set when adjustment approval rule 0 is configured or for the
		// header-level transaction; otherwise it keeps its default.
		if (invoiceLineAdjApproveRule == 0 || transType == 707) {
			rt.setProcessStatus(2);
		}

		// Because && binds before ||, a 707 transaction is always created, while a 701 transaction
		// is skipped when the line amount is zero, so zero-value lines produce no route
		// transaction.
		if (transType == 701 && rt.getDoubleValue1() != 0 || transType == 707) {
			pdRouteTransaction.create(rt);
		}
	}

	/**
	 * Only with the UNFCUSTOM module: invoice types 1 and 2 have their rebill lines generated by
	 * the header DAO, type 4 goes through the packing-note copy logic, and all other types are
	 * left alone.
	 */
	private void generateReBillAdjustmentLines(InvoiceHeader invoice) throws ServerArchipelException {
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
			return;
		}
		if (invoice.getInvoiceType() == 2 || invoice.getInvoiceType() == 1) {
			pdInvoiceHeader.generateReBillGeneratedOrManualAdjustmentLines(invoice.getID());
		}
		// additional receivable invoice
		else if (invoice.getInvoiceType() == 4) {
			treatInvoiceGeneratedAdditional(invoice);
		}
	}

	/**
	 * For an additional invoice, each referenced packing note is copied, the moved quantities of
	 * its lines are copied onto the new note together with their garment sales history, and each
	 * referenced work order is allowed partial invoicing.
	 */
	private void treatInvoiceGeneratedAdditional(InvoiceHeader invoice) throws ServerArchipelException {
		List<DTORebillSalesNote> infoRebillSalesNoteList = pdInvoiceHeader.getInfoRebillSalesNote(invoice.getID());
		if (ABSCollectionsUtils.isEmpty(infoRebillSalesNoteList)) {
			return;
		}

		Set<Long> packingNoteIds = infoRebillSalesNoteList.stream().map(DTORebillSalesNote::getPackingNoteId).collect(Collectors.toSet());
		Set<Long> woIds = infoRebillSalesNoteList.stream().map(DTORebillSalesNote::getWorkOrderId).collect(Collectors.toSet());
		// Grouping by packing-note line ID gives each line all DTO rows that belong to it, for
		// example one row per invoice line or emblem.
		Map<Long, List<DTORebillSalesNote>> packingNoteLineIdsWithDTORebillSalesNote = infoRebillSalesNoteList.stream().collect(Collectors.groupingBy(DTORebillSalesNote::getPackingNoteLineId));

		// treat Packing note
		List<PackingNote> packingNotes = pdPackingNote.getPackingNotes(packingNoteIds);
		for (PackingNote pn : packingNotes) {
			// Taken before duplicatePackingNoteForAdditional overwrites the object's ID with -1;
			// the line filter below needs the original ID.
			long oldPNId = pn.getID();
			long newPNId = duplicatePackingNoteForAdditional(pn);
			long newPNNumber = pn.getNoteNumber();

			// Only rows of this packing note with a positive line ID are used, and the set removes
			// lines that appear in several rows.
			Set<Long> packingNoteLineIds = infoRebillSalesNoteList.stream().filter(x -> x.getPackingNoteId() == oldPNId && x.getPackingNoteLineId() > 0).map(DTORebillSalesNote::getPackingNoteLineId)
					.collect(Collectors.<Long>toSet());
			for (long pnlId : packingNoteLineIds) {
				treatPackingNoteLineForAdditional(packingNoteLineIdsWithDTORebillSalesNote.get(pnlId), newPNId, pnlId, newPNNumber);
			}

		}

		// treat WorkOrder
		for (long woId : woIds) {
			// Non-positive work-order IDs are ignored inside the called method.
			updateWorkOrderAllowPartialInvoicingAsTrueForAdditional(woId);
		}
	}

	/**
	 * Determines how much quantity moves from one packing-note line to the copy, copies the line,
	 * then moves garment sales history row by row and stamps the route transactions with the new
	 * note number.
	 */
	private void treatPackingNoteLineForAdditional(List<DTORebillSalesNote> dtoRebillSalesNoteForPNLList, long newPNId, long pnlId, long newPNNumber) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(dtoRebillSalesNoteForPNLList)) {
			return;
		}
		PackingNoteLine pnl = new PackingNoteLine(pnlId);
		pdPackingNoteLine.load(pnl);
		DTORebillSalesNote dtoForGarment = null;
		int sumAdjBilledQty = 0;
		// with several lines, use the single line without emblem if there is one, otherwise the summed quantity
		if (dtoRebillSalesNoteForPNLList.size() > 1) {
			// Example: three rows, two with an emblem ID above zero and one without; the single
			// row without an emblem is used. With two rows without an emblem, or none, no single
			// row is picked and the summed quantity is used instead.
			List<DTORebillSalesNote> filterWorkOrderLines = dtoRebillSalesNoteForPNLList.stream().filter(d -> d.getWorkOrderLineEmblemId() <= 0).collect(Collectors.toList());
			dtoForGarment = filterWorkOrderLines != null && filterWorkOrderLines.size() == 1 ? filterWorkOrderLines.get(0) : null;
			if (dtoForGarment == null) {
				// Adjustment quantities are negative, so the sum is negated: rows for invoice
				// lines A (-3) and B (-2) give 5.
				sumAdjBilledQty = -1 * sumAdjBilledQty(dtoRebillSalesNoteForPNLList);
			}
		} else {
			dtoForGarment = dtoRebillSalesNoteForPNLList.get(0);
		}

		// Negating the chosen row's adjustment gives the moved quantity, for example -4 becomes 4;
		// it is 0 when the summed quantity is used.
		int positiveAdjBilledQty = dtoForGarment != null ? (int) -dtoForGarment.getAdjustmentBilledQty() : 0;

		// treat PackingNoteLine
		duplicatePackingNoteLineForAdditional(newPNId, pnl, dtoForGarment != null ? positiveAdjBilledQty : sumAdjBilledQty);

		// Starting quantity left to move per invoice line; with duplicate invoice lines the first
		// row's value is kept. treatGarmentSalesHistoryForAditional overwrites entries with what
		// remains after each history row.
		Map<Long, Integer> adjBilledQtyByInvoiceLine = dtoRebillSalesNoteForPNLList.stream()
				.collect(Collectors.toMap(DTORebillSalesNote::getInvoiceLineId, dto1 -> (int) -dto1.getAdjustmentBilledQty(), (oldValue, newValue) -> oldValue));

		for (DTORebillSalesNote dto : dtoRebillSalesNoteForPNLList) {
			boolean isTradeSalesWearer = hasTradeSalesWearer && dto.isSalesWearer();
			// Distribution applies only when no single garment row was chosen, the row is not a
			// trade-sales wearer row and it is not a full credit.
			boolean isAdjBilledQtyDistribution = !isTradeSalesWearer && dtoForGarment == null && !dto.isFullCredit();

			// Distribute adjusted billed qty over multiple GarmentSaleHistory by only SW!
			if (isTradeSalesWearer) {
				// In the case matching neither branch the variable keeps its current value, which
				// is the chosen row's quantity or what an earlier iteration assigned.
				positiveAdjBilledQty = (int) -dto.getAdjustmentBilledQty();
			} else if (isAdjBilledQtyDistribution) {
				positiveAdjBilledQty = adjBilledQtyByInvoiceLine.get(dto.getInvoiceLineId());
			}

			// The route transaction is stamped with the note number even when the garment history
			// step returns early.
			treatGarmentSalesHistoryForAditional(pnl, positiveAdjBilledQty, isAdjBilledQtyDistribution, dto, adjBilledQtyByInvoiceLine);

			updateRouteTransactionNbValue13ForAdditional(dto.getRouteTransactionId(), newPNNumber);
		}
	}

	private static int sumAdjBilledQty(List<DTORebillSalesNote> dtoRebillSalesNoteForPNLList) {
		// each invoice line is counted only once

		int sumAdjBilledQty = 0;
		Set<Long> treatedinvLineIds = new HashSet<>();

		for (DTORebillSalesNote dto : dtoRebillSalesNoteForPNLList) {
			if (!treatedinvLineIds.contains(dto.getInvoiceLineId())) {
				treatedinvLineIds.add(dto.getInvoiceLineId());
				sumAdjBilledQty += dto.getAdjustmentBilledQty();
			}
		}
		return sumAdjBilledQty;
	}

	private void treatGarmentSalesHistoryForAditional(PackingNoteLine pnl, int positiveAdjBilledQty, boolean isAdjBilledQtyDistribution, DTORebillSalesNote dto, Map<Long, Integer> adjBilledQtyByInvoiceLine)
			throws ServerArchipelException {

		// Rows without a history ID are skipped, as are rows that are not a full credit and have
		// nothing left to move.
		long gshId = dto.getGarmentSalesHistoryId();

		if (gshId <= 0 || !dto.isFullCredit() && positiveAdjBilledQty <= 0) {
			return;
		}

		GarmentSalesHistory gsh = new GarmentSalesHistory(gshId);
		pdGarmentSalesHistory.load(gsh);

		// In distribution mode only history rows sold at the row's price take part; the prices are
		// compared exactly.
		if (isAdjBilledQtyDistribution && gsh.getSalesPrice() != dto.getPrice()) {
			return;
		}

		int remainedAdjBilledQty = 0;
		// adusted billed qty dto.getAdjustmentBilledQty() for full credit -> positiveAdjBilledQty = 0
		if (dto.isFullCredit() && positiveAdjBilledQty == 0) {
			// A full credit with nothing computed moves the whole history quantity.
			positiveAdjBilledQty = gsh.getQuantity();
		} // adusted billed qty dto.getAdjustmentBilledQty() for minus adjustment.
		else if (isAdjBilledQtyDistribution) {
			// Example: 5 left for the invoice line and a history row of 3 moves 3 and leaves 2; a
			// following row of 4 then moves 2 and leaves 0, after which further rows are skipped.
			if (positiveAdjBilledQty >= gsh.getQuantity()) {
				remainedAdjBilledQty = positiveAdjBilledQty - gsh.getQuantity();
				positiveAdjBilledQty = gsh.getQuantity();
			} else {
				remainedAdjBilledQty = 0;
			}

			// set the remained adjusted billed qty for next usage for the other
			// gsh of the dto's invoice line.
			adjBilledQtyByInvoiceLine.put(dto.getInvoiceLineId(), remainedAdjBilledQty);
		}

		// The order matters: the quantity update needs the loaded ID and quantity, which the
		// duplication overwrites with -1 and the moved quantity. Example: 10 on hand and 4 moved
		// leaves 6 on the old row and creates a new row of 4.
		updateGarmentSalesHistoryQuantityForAdditional(positiveAdjBilledQty, gsh);
		duplicateGarmentSalesHistoryForAdditional(pnl, positiveAdjBilledQty, gsh);
	}

	/**
	 * Mutates the loaded packing note and inserts it as a new one: the ID of -1 makes create
	 * insert, the delivery date moves one day later, route and stop links are cleared, invoice
	 * status returns to 0, and the current session user becomes creator and processor. The created
	 * note's ID is returned.
	 */
	private long duplicatePackingNoteForAdditional(PackingNote pn) throws ServerArchipelException {
		pn.setID(-1);
		pn.setNoteNumber(0);
		pn.setDeliveryDate(ABSDateUtils.getDatePlusDays(pn.getDeliveryDate(), 1));
		pn.setRouteControl(null);
		pn.setRoute(null);
		pn.setStop(null);
		pn.setStopNumber(0);
		pn.setInvoiceStatus(0);
		pn.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pn.setCreationSystemUserID(ServerSessionMgr.getCurrentSysUserID());
		pn.setProcessedTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pn.setProcessedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		return pdPackingNote.create(pn);
	}

	/**
	 * Writes the new note number into NUMBERVALUE13 of the linked route transaction; rows without
	 * one are skipped.
	 */
	private void updateRouteTransactionNbValue13ForAdditional(long rtId, long newPNNumber) throws ServerArchipelException {
		if (rtId <= 0) {
			return;
		}
		pdRouteTransaction.updateColumn("ROUTETRANSACTION", "NUMBERVALUE13", rtId, newPNNumber);
	}

	/**
	 * Sets ALLOWPARTIALINVOICING to "Y" on the work order.
	 */
	private void updateWorkOrderAllowPartialInvoicingAsTrueForAdditional(long workOrderId) throws ServerArchipelException {
		if (workOrderId <= 0) {
			return;
		}
		pdWorkOrder.updateColumn("WORKORDER", "ALLOWPARTIALINVOICING", workOrderId, "Y");
	}

	/**
	 * Reuses the loaded history object as the copy: no invoice header, the moved quantity, and the
	 * new packing-note line.
	 */
	private void duplicateGarmentSalesHistoryForAdditional(PackingNoteLine pnl, int positiveAdjBilledQty, GarmentSalesHistory gsh) throws ServerArchipelException {
		gsh.setID(-1);
		gsh.setInvoiceHeader(null);
		gsh.setQuantity(positiveAdjBilledQty);
		gsh.setPackingNoteLine(pnl);
		pdGarmentSalesHistory.create(gsh);
	}

	/**
	 * Skips objects without a positive ID, which is why the caller runs this before the
	 * duplication resets the ID.
	 */
	private void updateGarmentSalesHistoryQuantityForAdditional(int positiveAdjBilledQty, GarmentSalesHistory gsh) throws ServerArchipelException {
		if (gsh == null || !(gsh.getID() > 0)) {
			return;
		}

		// subtract the moved quantity
		pdGarmentSalesHistory.updateColumn("GARMENTSALESHISTORY", "QUANTITY", gsh.getID(), gsh.getQuantity() - positiveAdjBilledQty);
	}

	/**
	 * The loaded line becomes the copy on the new note, with standard, delivered and
	 * to-be-delivered amounts all set to the moved quantity and no invoice header.
	 */
	private long duplicatePackingNoteLineForAdditional(long newPNId, PackingNoteLine pnl, int positiveAdjBilledQty) throws ServerArchipelException {

		pnl.setID(-1);
		pnl.setPackingNote(new PackingNote(newPNId));

		pnl.setStandardAmount(positiveAdjBilledQty);
		pnl.setDeliveredAmount(positiveAdjBilledQty);
		pnl.setToBeDeliveredAmount(positiveAdjBilledQty);
		pnl.setInvoiceHeader(null);

		return pdPackingNoteLine.create(pnl);
	}

	/**
	 * Scans from the iterator's current position and stops at the first type-700 transaction,
	 * which is marked with status 2 and returned; null when there is none. Later type-700
	 * transactions are ignored.
	 */
	private static TransactionDTO handleSettleTransaction(ListIterator<TransactionDTO> itTransList) {
		TransactionDTO invAdjTransOrSettle;
		TransactionDTO settleTrans = null;
		while (itTransList.hasNext()) {
			invAdjTransOrSettle = itTransList.next();
			if (invAdjTransOrSettle.getType() == 700) {

				settleTrans = invAdjTransOrSettle;
				// set status to settled
				invAdjTransOrSettle.setStatus(2);

				break;
			}
		}
		return settleTrans;
	}

	/**
	 * The price test compares the transaction's double3 with the line price exactly.
	 */
	private static boolean isDamageInvTransactionForCurrentInvLine(InvoiceLine currentInvoiceLine, TransactionDTO currentTrans, int transType) {
		return transType == 705 && currentTrans.getInvoiceLineID() == -1
				&& currentTrans.getDouble3() != currentInvoiceLine.getPrice();
	}

	/**
	 * Fills the header from the running sums. Deliverable invoices without full credit get plus,
	 * minus and pay-this from the sums; with full credit the minus total equals the pre-billed
	 * amount and pay-this is 0; undeliverable invoices get all amounts and cash collected reset to
	 * 0.
	 */
	private void updateInvoiceHeaderAmounts(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoice, boolean existsFullCreditTrans, boolean isFullCreditForSettlementProcess)
			throws ServerArchipelException {
		// For Full Credit only with undeliverable, pay amount is not
		// calculated and have no rules assigned!
		sumPayThisAmount = ABSNumberUtils.round(sumPayThisAmount, 2);
		// All three sums are rounded to two decimals before use, so the consistency check below
		// compares rounded values.
		sumTotalPlusAdjustments = ABSNumberUtils.round(sumTotalPlusAdjustments, 2);
		sumTotalMinusAdjustments = ABSNumberUtils.round(sumTotalMinusAdjustments, 2);

		if (!isInvoiceUndeliverable) {
			invoice.setTotalPlusAdjustment(sumTotalPlusAdjustments);

			// Both the header-level full credit and the per-line device full credit lead to the
			// same result.
			if (!existsFullCreditTrans && !isFullCreditForSettlementProcess) {
				// TotalMinusAdjustment should be positive
				invoice.setTotalMinusAdjustment(sumTotalMinusAdjustments);
				invoice.setPayThisAmount(sumPayThisAmount);
			} else { // in both cases (full credit/isFullCreditForSettlementProcess) we should do the same
				invoice.setTotalMinusAdjustment(invoice.getPreBilledAmount());
				invoice.setPayThisAmount(0);
			}
		} else { // for undeliverable full credit or creation of invoice
			// header adjustment then all fields are reset to 0
			invoice.setTotalMinusAdjustment(0);
			invoice.setTotalPlusAdjustment(0);
			invoice.setPayThisAmount(0);
			invoice.setCashCollected(0);
		}

		// verify whether the values are correctly calculated
		if (!isInvoiceUndeliverable) {
			// Checks that pre-billed equals pay-this minus plus plus minus. Example: pre-billed
			// 100.00, plus 10.00, minus 5.00 needs pay-this 105.00, since 105 - 10 + 5 = 100. A
			// mismatch only logs warnings; the header is still stored.
			if (ABSNumberUtils.round(invoice.getPreBilledAmount(), 2) != ABSNumberUtils.round(invoice.getPayThisAmount() - invoice.getTotalPlusAdjustment() + invoice.getTotalMinusAdjustment(), 2)) {
				writeWarning(proxyPL, "Invoice " + invoice.getInvoiceNumber() + " pay this amount != prebilled + plus - minus " + "invoice.getPayThisAmount()=" + invoice.getPayThisAmount() + " "
						+ "invoice.getTotalPlusAdjustment() =" + invoice.getTotalPlusAdjustment() + " invoice" + ".getTotalMinusAdjustment() =" + invoice.getTotalMinusAdjustment()
						+ " invoice.getPreBilledAmount() = " + invoice.getPreBilledAmount());
				writeWarning(proxyPL, "Please solve this problem in settlement form!");
			}
		}

		// total amount excluding VAT of the extended lines, without line types 18 and 14
		SelectionCriteria scInvHeader = new SelectionCriteria();
		// The total excluding VAT is recomputed from the stored lines rather than from the running
		// sums, so it also covers lines not touched in this import.
		scInvHeader.addCondition("invoiceHeader", 1, invoice.getID(), 9);
		scInvHeader.addCondition("invoiceLineType_id", 2, 18L, 9);
		scInvHeader.addCondition("extend", 1, "Y", 9);
		scInvHeader.addCondition("invoiceLineType_id", 2, 14, 9);
		double totalAmtExclVAT = ABSNumberUtils.round(pdInvoiceLine.getSumOfAmountsOrAdjustments(scInvHeader), 2);
		invoice.setTotalAmountExclVAT(totalAmtExclVAT);
		// save invoice
		pdInvoiceHeader.storeInfo(invoice);
	}

	/**
	 * Matches a transaction to the current line either by line ID or, for new-line transactions
	 * against product lines of type 9 or 10, by wearer employment, product, size and finishing
	 * method. A matched transaction is processed and removed from the list.
	 */
	private boolean filterAndProcessInvoiceAdjTrans(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO currentTrans, ListIterator<TransactionDTO> itTransList,
			boolean processAdjustments, boolean createRouteTransactions, List<Long> invoiceLineDTOIDsForCreatedRT) throws ServerArchipelException {
		// A line-ID match also triggers the special charge deletion when isSpecialChargeAdjustment
		// holds.
		if (currentTrans.getInvoiceLineID() == currentInvoiceLine.getID()) {
			processInvoiceAdjustmentTransaction(invoice, currentInvoiceLine, currentTrans, processAdjustments, createRouteTransactions);
			itTransList.remove();
			if (isSpecialChargeAdjustment(processAdjustments, createRouteTransactions, currentInvoiceLine, currentTrans, currentTrans.getType())) {
				treatSpecialChargeAdjustment(invoice.getID(), currentInvoiceLine);
			}
			return true;
		} else if (currentTrans.getInvoiceLineID() == -1 && (currentInvoiceLine.getInvoiceLineType().getID() == 9L
				|| currentInvoiceLine.getInvoiceLineType().getID() == 10L) && currentInvoiceLine instanceof InvoiceLineProduct
				&& !invoiceLineDTOIDsForCreatedRT.contains(currentTrans.getInvoiceLineDtoID())) {

			WearerInventory wi = new WearerInventory(currentTrans.getWearerInvID());
			pdWearerInventory.loadProdSizeFmIDs(wi);
			// The line must belong to the wearer's first-sequence employment for the product match
			// to succeed.
			long wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(currentTrans.getWearerID());
			InvoiceLineProduct cilProduct = (InvoiceLineProduct) currentInvoiceLine;
			// Each of the three attributes must be present on the line and equal to the wearer
			// inventory's; a null product, size or finishing method on the line prevents the
			// match.
			if (cilProduct.getWearerEmployment() != null && wearerEmploymentID == cilProduct.getWearerEmployment().getID() && cilProduct.getProduct() != null
					&& cilProduct.getProduct().getID() == wi.getProduct().getID() && cilProduct.getSizeDefinition() != null && cilProduct.getSizeDefinition().getID() == wi.getSizeDefinition().getID()
					&& cilProduct.getFinishingMethod() != null && cilProduct.getFinishingMethod().getID() == wi.getFinishingMethod().getID()) {
				processInvoiceAdjustmentTransaction(invoice, currentInvoiceLine, currentTrans, processAdjustments, createRouteTransactions);
				itTransList.remove();

				if (processAdjustments) {
					updateWILossChargeMaxInvoiceLine(currentInvoiceLine, wi);
				}
			}
			// Returned whether or not the product matched, so the caller skips its remaining
			// checks for this line either way.
			return true;
		}
		return false;
	}

	/**
	 * Applies only when the loss charge inventory type equals LOSSCHARGE_BASED_ON_MAX.
	 */
	private void updateWILossChargeMaxInvoiceLine(InvoiceLine currentInvoiceLine, WearerInventory wi) throws ServerArchipelException {
		// The first extended type-9 line that matches is linked to the wearer inventory through
		// LOSSCHARGEMAXINVOICELINE_ID; once the inventory has a link it is not replaced.
		if (getLossChargeInventoryType() == LOSSCHARGE_BASED_ON_MAX) {
			if (currentInvoiceLine.getInvoiceLineType().getID() == 9L && wi.getLossChargeMaxInvoiceLine() == null && currentInvoiceLine.isExtend()) {
				HashMap<String, Object> updatableFields = new HashMap<String, Object>();
				updatableFields.put("LOSSCHARGEMAXINVOICELINE_ID", currentInvoiceLine.getID());
				helperService.updateColumns("WEARERINVENTORY", "WEARERINVENTORY_ID", wi.getID(), updatableFields);
			}
		}
	}

	/**
	 * Process order for one time pickup.
	 * <p>
	 * Create a new invoice line adjustment based on route transaction values.
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineOrderTrans
	 * @throws Exception
	 */
	private void processOrderTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans) throws Exception {

		// Missing reason or quantity does nothing; so does an undeliverable invoice, a
		// non-positive reason or a zero quantity.
		if (invLineOrderTrans.getReasonCodeID() == null || invLineOrderTrans.getLong1() == null) {
			return;
		}
		// if invoice was Undeliverable do not correct the line
		if (!isInvoiceUndeliverable && invLineOrderTrans.getReasonCodeID() > 0 && invLineOrderTrans.getLong1() != 0) {
			// Without the route check-in screen an invoice line adjustment is created directly;
			// with it a route transaction is created or updated for later approval.
			if (!useRouteCheckInScreen) {
				processInvoiceLineOrderTrans(invoice, currentInvoiceLine, invLineOrderTrans);
			} else {
				createRouteTransactionForOneTimeOrder(invoice, currentInvoiceLine, invLineOrderTrans);
			}
		}
	}

	/**
	 * Process invoice adjustment transactions
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineAdjTrans
	 */
	private void processInvoiceAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjTrans, boolean processAdjustmentsOnUpload,
			boolean createRouteTransactions) throws ServerArchipelException {

		// Types outside 701 to 706 are ignored here.
		int transType = invLineAdjTrans.getType();

		// if manual invoice line adjustment with plus or minus
		if (transType == 701 || transType == 702) {
			processManualInvoiceLineAdjustmentTransaction(invoice, currentInvoiceLine, invLineAdjTrans, processAdjustmentsOnUpload, createRouteTransactions);
		} // otherwise the other adjustment types
		else if (transType == 703 || transType == 704
				|| transType == 705 || transType == 706) {
			processOtherInvoiceLineAdjustmentTransaction(invoice, currentInvoiceLine, invLineAdjTrans, processAdjustmentsOnUpload, createRouteTransactions);
		}
	}

	/**
	 * During settlement the manual adjustment is applied to the line; on upload with the check-in
	 * screen it becomes a route transaction, plus an inventory route transaction when the reason
	 * code requires one.
	 */
	private void processManualInvoiceLineAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjTrans, boolean processAdjustments,
			boolean createRouteTransactions) throws ServerArchipelException {

		if (processAdjustments) {
			processOnlyManualInvoiceLineAdjustmentTransaction(currentInvoiceLine, invLineAdjTrans);
		}

		if (createRouteTransactions && !isInvoiceUndeliverable && useRouteCheckInScreen) {
			createRouteTransactionForInvoiceLineAdjustment(invoice, currentInvoiceLine, invLineAdjTrans);

			Long reasonCodeIDFromTrans = invLineAdjTrans.getReasonCodeID();

			if (reasonCodeIDFromTrans != null && reasonCodeIDFromTrans > 0) { // Increase/Decrease of product
																				// Inventory
				ReasonCode adjReasoncode = new ReasonCode(reasonCodeIDFromTrans);
				pdReasonCode.loadInfo(adjReasoncode);
				int reasonCodeInventoryTrigger = adjReasoncode.getInventoryTrigger();
				// Stays -1 for non-product lines and lines without a product, so they fail the
				// merchandise test below.
				int typeOfMerchandise = -1;
				if (currentInvoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct) currentInvoiceLine).getProduct() != null) {
					typeOfMerchandise = ((InvoiceLineProduct) currentInvoiceLine).getProduct().getTypeOfMerchandise();
				}
				// inventory triggers 1 to 4 and 6, only for product lines without wearer
				if (((reasonCodeInventoryTrigger >= 1 && reasonCodeInventoryTrigger <= 4) || reasonCodeInventoryTrigger == 6) && typeOfMerchandise == 1
						&& currentInvoiceLine instanceof InvoiceLineProduct) {

					// Lines tied to a wearer employment are excluded; only non-wearer product
					// lines get the inventory route transaction.
					if (((InvoiceLineProduct) currentInvoiceLine).getWearerEmployment() == null) {
						createRtForInvLineInvDecreaseOrIncrease(invoice, currentInvoiceLine, invLineAdjTrans, reasonCodeInventoryTrigger);
					}
				}
			}
		}
	}

	/**
	 * Processes manual invoice line adjustment transaction
	 *
	 * @param currentInvoiceLine
	 * @param invLineAdjTrans
	 */
	private void processOnlyManualInvoiceLineAdjustmentTransaction(InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjTrans) throws ServerArchipelException {

		// update the adjustment values
		Double adjAmountFromTrans = null;
		// if invoice was Undeliverable do not correct the line
		if (!isInvoiceUndeliverable) {
			// add the amount to the sum
			if (currentInvoiceLine.isExtend()) {
				// On the first adjustment of an extended line, the line's original amount is added
				// to the pay-this sum; the adjustment delta itself is added further down.
				if (currentInvoiceLine.getAdjustmentAmount() == 0d) {
					sumPayThisAmount(currentInvoiceLine);
				}
			}

			Long adjBilledQtyFromTrans = invLineAdjTrans.getLong1();
			// Adjusted billed quantity accumulates across transactions; a null quantity leaves it
			// unchanged.
			currentInvoiceLine.setAdjustmentBilledQty((adjBilledQtyFromTrans != null) ? currentInvoiceLine.getAdjustmentBilledQty() + adjBilledQtyFromTrans : currentInvoiceLine.getAdjustmentBilledQty());

			Long adjDelivQtyFromTrans = invLineAdjTrans.getLong2();
			if (currentInvoiceLine instanceof InvoiceLineProduct) {
				InvoiceLineProduct ilpp = (InvoiceLineProduct) currentInvoiceLine;
				if (adjDelivQtyFromTrans != null) {
					// The delivered quantity adjustment replaces the previous value instead of
					// adding to it.
					ilpp.setAdjustmentDeliveredQty(adjDelivQtyFromTrans);
				}
				setProductListPerCustomerOnInvoiceLine(ilpp);
			}

			// The first reason set on the line wins; a non-positive or missing reason clears it
			// only when none was set yet.
			if (currentInvoiceLine.getAdjustmentReason() == null || currentInvoiceLine.getAdjustmentReason().getID() == -1) {
				Long reasonCodeIDFromTrans = invLineAdjTrans.getReasonCodeID();
				currentInvoiceLine.setAdjustmentReason((reasonCodeIDFromTrans != null && reasonCodeIDFromTrans > 0) ? new ReasonCode(reasonCodeIDFromTrans) : null);
			}

			adjAmountFromTrans = invLineAdjTrans.getDouble1();
			// Example: a line of 20.00 adjusted by -5.00 becomes 15.00; a second adjustment of
			// -2.00 then gives 13.00. A null amount leaves the adjustment unchanged.
			if (currentInvoiceLine.getAdjustmentAmount() == 0d) {
				// first adjustments
				currentInvoiceLine.setAdjustmentAmount((adjAmountFromTrans != null) ? currentInvoiceLine.getAmount() + adjAmountFromTrans : currentInvoiceLine.getAdjustmentAmount());
			} else {
				// following adjustments
				currentInvoiceLine.setAdjustmentAmount((adjAmountFromTrans != null) ? currentInvoiceLine.getAdjustmentAmount() + adjAmountFromTrans : currentInvoiceLine.getAdjustmentAmount());
			}

			// round to 2 decimals
			currentInvoiceLine.setAdjustmentAmount(ABSNumberUtils.round(currentInvoiceLine.getAdjustmentAmount(), 2));

			// Runs after the adjustment is computed, so the Vertex tax total is stored alongside
			// the new amount.
			updateInvoiceLineExtraInfoForVertexTax(currentInvoiceLine, invLineAdjTrans);
		} else { // reset all adjustment values for undeliverable invoice
			// An undeliverable invoice clears the line's adjustments instead of applying the
			// device values.
			currentInvoiceLine.setAdjustmentBilledQty(0d);
			currentInvoiceLine.setAdjustmentAmount(0d);
		}

		// add overamount if invoice line is invoice line various
		Double overAmountFromTrans = invLineAdjTrans.getDouble2();
		// Over-amount is stored only on various-type lines: it is replaced by the device value, or
		// zeroed when the invoice is undeliverable or no value was sent.
		if (currentInvoiceLine instanceof InvoiceLineVarious) {
			InvoiceLineVarious ilv = (InvoiceLineVarious) currentInvoiceLine;
			if (!isInvoiceUndeliverable && overAmountFromTrans != null) {
				ilv.setOverAmount(overAmountFromTrans);
			} else {
				ilv.setOverAmount(0d);
			}
		}


		// add to pay this amount only if invline is extendable and invoice was
		// not undeliverable
		if (currentInvoiceLine.isExtend() && !isInvoiceUndeliverable && adjAmountFromTrans != null) {
			// Example: an adjustment of +2.50 adds 2.50 to the plus total, one of -3.00 adds 3.00
			// to the minus total; both change pay-this by their signed value.
			sumPayThisAmount += adjAmountFromTrans;
			double adjAmountValueFromTrans = adjAmountFromTrans;
			if (adjAmountValueFromTrans >= 0) {
				sumTotalPlusAdjustments += adjAmountValueFromTrans;
			} else {
				sumTotalMinusAdjustments -= adjAmountValueFromTrans;
			}
		}

		// store the changes in the db
		pdInvoiceLine.storeInfo(currentInvoiceLine);
	}

	/**
	 * With the Vertex module and a device tax total in double6, the existing extra-info row is
	 * updated; when the update changes zero rows a new row is created with that total.
	 */
	private void updateInvoiceLineExtraInfoForVertexTax(InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjTrans) throws ServerArchipelException {
		if (hasVertexTaxModule) {
			if (invLineAdjTrans.getDouble6() != null) {
				if (pdInvoiceLineExtraInfo.updateInvoiceLineExtraInfoTotalTax(currentInvoiceLine.getID(), invLineAdjTrans) == 0) {
					InvoiceLineExtraInfo invoiceLineExtraInfo = new InvoiceLineExtraInfo(currentInvoiceLine.getID());
					invoiceLineExtraInfo.setTotalTax(invLineAdjTrans.getDouble6());
					pdInvoiceLineExtraInfo.create(invoiceLineExtraInfo);
				}
			}
		}

	}

	/**
	 * Processes invoice line adjustment transactions that are marked for further approval.
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param adjustmentTransaction
	 * @throws ServerArchipelException
	 */
	private void processOtherInvoiceLineAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO adjustmentTransaction, boolean processAdjustmentsOnUpload,
			boolean createRouteTransactions) throws ServerArchipelException {

		// Same split as manual adjustments: direct change during settlement, a route transaction
		// on upload when the invoice is deliverable and the check-in screen is used.
		if (processAdjustmentsOnUpload) {
			processOnlyOtherInvoiceLineAdjustmentTransaction(invoice, currentInvoiceLine, adjustmentTransaction);
		}
		if (createRouteTransactions && !isInvoiceUndeliverable && adjustmentTransaction != null && useRouteCheckInScreen) {
			createRouteTransactionForInvoiceLineAdjustment(invoice, currentInvoiceLine, adjustmentTransaction);
		}
	}

	/**
	 * Processes other invoice line adjustment transaction that are directly imported!
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param adjustmentTransaction
	 */
	private void processOnlyOtherInvoiceLineAdjustmentTransaction(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO adjustmentTransaction) throws ServerArchipelException {

		// Similar to the manual path, but a non-extended line is first turned into an extended
		// line with zero billed quantity and zero amount, and type 705 for a new line is not
		// counted twice.
		Double adjAmountFromTrans = null;
		// if invoice was Undeliverable do not correct the line
		if (!isInvoiceUndeliverable) {
			if (adjustmentTransaction != null) {
				// add the amount to the sum
				if (currentInvoiceLine.isExtend()) {
					if (currentInvoiceLine.getAdjustmentAmount() == 0d) {
						sumPayThisAmount(currentInvoiceLine);
					}
				}

				// Runs after the pay-this check above, so a line that was not extended is not
				// counted there and its amount is reset to 0 before the adjustment is added.
				markInvoiceLineAsBilled(invoice, currentInvoiceLine, adjustmentTransaction);

				int transType = adjustmentTransaction.getType();
				Long adjBilledQtyFromTrans = adjustmentTransaction.getLong1();

				// type 705 without an existing invoice line does not add to the billed quantity
				if ((transType != 705) || (adjustmentTransaction.getInvoiceLineID() != -1)) {
					// A 705 transaction for a new line already supplied its quantity when
					// processNewInvoiceLine created the line, so it is not added again.
					currentInvoiceLine.setAdjustmentBilledQty((adjBilledQtyFromTrans != null) ? currentInvoiceLine.getAdjustmentBilledQty() + adjBilledQtyFromTrans : currentInvoiceLine.getAdjustmentBilledQty());
				}

				if (currentInvoiceLine.getAdjustmentReason() == null || currentInvoiceLine.getAdjustmentReason().getID() == -1) {
					Long reasonCodeIDFromTrans = adjustmentTransaction.getReasonCodeID();
					currentInvoiceLine.setAdjustmentReason((reasonCodeIDFromTrans != null && reasonCodeIDFromTrans > 0) ? new ReasonCode(reasonCodeIDFromTrans) : null);
				}

				adjAmountFromTrans = adjustmentTransaction.getDouble1();

				if (adjAmountFromTrans != null) {
					// Example: a new 705 line created with amount 0 and adjustment 30.00 stays at
					// 0 + 30.00 = 30.00 here instead of doubling to 60.00.
					if (currentInvoiceLine.getAdjustmentAmount() != 0d && ((transType != 705) || (adjustmentTransaction.getInvoiceLineID() != -1))) {
						// subsequent adjustments
						currentInvoiceLine.setAdjustmentAmount(currentInvoiceLine.getAdjustmentAmount() + adjAmountFromTrans);
					} else {
						// first adjustments
						currentInvoiceLine.setAdjustmentAmount(currentInvoiceLine.getAmount() + adjAmountFromTrans);
					}
				}

				// round to 2 decimals
				currentInvoiceLine.setAdjustmentAmount(ABSNumberUtils.round(currentInvoiceLine.getAdjustmentAmount(), 2));

				// The tax total is only handled when a transaction was passed; undeliverable
				// invoices skip it.
				updateInvoiceLineExtraInfoForVertexTax(currentInvoiceLine, adjustmentTransaction);

			}
		} else {
			// reset all adjustment values for undeliverable invoice
			currentInvoiceLine.setAdjustmentBilledQty(0d);
			currentInvoiceLine.setAdjustmentAmount(0d);
		}

		// add to pay this amount only if invline is extendable and invoice was not undeliverable
		if (currentInvoiceLine.isExtend() && !isInvoiceUndeliverable && adjAmountFromTrans != null) {
			sumPayThisAmount += adjAmountFromTrans;
			double adjAmountValueFromTrans = adjAmountFromTrans;
			if (adjAmountValueFromTrans >= 0) {
				sumTotalPlusAdjustments += adjAmountValueFromTrans;
			} else {
				sumTotalMinusAdjustments -= adjAmountValueFromTrans;
			}
		}

		// store the changes in the db
		pdInvoiceLine.storeInfo(currentInvoiceLine);
	}

	/**
	 * Types 703, 705 and 706 ensure the line is extended; only 703 also marks the wearer's items
	 * as invoiced.
	 */
	private void markInvoiceLineAsBilled(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO adjustmentTransaction) {
		if ((adjustmentTransaction.getType() == 703) || (adjustmentTransaction.getType() == 705)
				|| (adjustmentTransaction.getType() == 706)) {
			// An extended line keeps its billed quantity and amount; only a non-extended one is
			// reset to zero.
			if (!currentInvoiceLine.isExtend()) {
				currentInvoiceLine.setExtend(true);
				currentInvoiceLine.setBilledQty(0);
				currentInvoiceLine.setAmount(0);
			}
			if (adjustmentTransaction.getType() == 703) {
				markItemsAsInvoiced(invoice, currentInvoiceLine, adjustmentTransaction);
			}
		}
	}

	/**
	 * Returns false when the settlement status is above 1 or the device status is 2, logging a
	 * message; the caller then skips the invoice without failing.
	 */
	private boolean canBeRouteImported(RouteControl routeControl) {
		if (routeControl.getSettlementstatus() > 1) {
			if (routeControl.getSettlementstatus() == 2) {
				writeMessage("Route " + routeControl.getRoute().getRouteNumber() + " not imported. Settlement is in progress!");
				return false;
			} else {
				writeMessage("Route" + routeControl.getRoute().getRouteNumber() + " not imported." + "Settlement in complete!");
				return false;
			}
		}
		if (routeControl.getSettlementstatus() == 3) {
			writeMessage("Route " + routeControl.getRoute().getRouteNumber() + " it is already completed!");
			return false;
		}
		if (routeControl.getPocketPCStatus() == 2) {
			writeMessage("Route " + routeControl.getRoute().getRouteNumber() + " it is already imported!");
			return false;
		}
		return true;
	}

	/**
	 * Process one time pickup.
	 * <p>
	 * Create a new invoice line adjustment based on route transaction values.
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineOrderTrans
	 * @throws Exception
	 */
	private void processInvoiceLineOrderTrans(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans) throws Exception {
		// if no order transaction was found return
		if (invLineOrderTrans == null) {
			writeMessage("No Order Transactions found to import for" + " for invoiceLineID " + currentInvoiceLine.getID(), 1);
			return;
		}

		// Builds an invoice line adjustment for the transaction's line with the device quantity
		// and loaded reason code, sets its start and end dates, then stores it. Any failure
		// outside the inner handlers is logged and rethrown.
		try {
			writeMessage("Create invoiceline adjustment for invoice " + invoice.getInvoiceNumber() + ", invoice line " + currentInvoiceLine.getLineNumber(), 1);

			InvoiceLineAdjust invoiceLineAdjust = new InvoiceLineAdjust(invLineOrderTrans.getInvoiceLineID());
			invoiceLineAdjust.setQuantity(invLineOrderTrans.getLong1());

			ReasonCode reasoncode = null;
			reasoncode = new ReasonCode(invLineOrderTrans.getReasonCodeID());
			pdReasonCode.loadInfo(reasoncode);
			invoiceLineAdjust.setReasonCode(reasoncode);

			// retrieve the default start date (first deliveryday after invoice
			// date)
			try {
				// The default start date comes from the route control processor; when none is
				// returned the invoice date plus seven days is used, for example an invoice dated
				// on the 3rd gives the 10th.
				Date startdate = Main.getBean(RouteControlProcessor.class).getDefaultStartDateForInvoiceLineAdjust(currentInvoiceLine.getID());
				if (startdate == null) {
					startdate = ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 7);
				}
				invoiceLineAdjust.setStartDate(startdate);

				// if indefinite set end date too
				if (reasoncode.getInventoryTrigger() == 3) {
					// Inventory trigger 3 gets an end date seven days after the start date.
					invoiceLineAdjust.setEndDate(ABSDateUtils.getDatePlusDays(startdate, 7));
				}
			} catch (ServerArchipelException ex) {
				writeError("Error customer has no visit days or No " + "delivery scheme found for customer!", ex);
			}

			// create the invoice adjustment line
			try {
				// When create fails the adjustment is stored as an update; a failure of that is
				// only logged.
				pdInvoiceLineAdjust.create(invoiceLineAdjust, false);
			} catch (Exception e) {
				try {
					pdInvoiceLineAdjust.storeInfo(invoiceLineAdjust);
				} catch (Exception ex) {
					writeError("Error while processing Invoice Line Order Transaction for invoicelineID ", ex);
				}
			}
		} catch (Exception e) {
			writeError("Error while processing Invoice Line Order Transaction for invoicelineID " + currentInvoiceLine.getID(), e);
			throw e;
		}
	}

	/**
	 * Process one time pickup.
	 * <p>
	 * Create or update the one time order route transaction of the invoice line.
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineOrderTrans
	 */
	private void createRouteTransactionForOneTimeOrder(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineOrderTrans) {

		// Reuses an existing type-310 route transaction for the same invoice and line when one
		// exists, otherwise creates one; the device values then overwrite its fields. All failures
		// are logged and not rethrown.
		LocalDateTime nowTS = LocalDateTime.now();
		// if no order transaction was found return
		if (invLineOrderTrans == null) {
			writeMessage("No Order Transactions found to import for" + " for invoiceLineID " + currentInvoiceLine.getID(), 1);
			return;
		}

		// create the route transaction relevant for this order (one time
		// pickup)
		try {
			boolean createTrans = false;
			RouteTransaction rt = pdRouteTransaction.getRouteTransactionForInvoiceLineAndTransType(invoice, currentInvoiceLine, 310);

			if (rt == null) {
				rt = new RouteTransaction();
				createTrans = true;

				rt.setRouteTransactionType(new RouteTransactionType(310L));
				pdRouteTransactionType.load(rt.getRouteTransactionType());
				// check if route must be approved
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					// A new transaction waits for approval when its type requires manual approval;
					// otherwise it is approved immediately by the current session user.
					rt.setApprovalStatus(0);
				} else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
				}
			}

			rt.setRouteControl(new RouteControl(invLineOrderTrans.getRouteID()));
			rt.setMobileDevice(mobileDevice);
			rt.setStop(new Stop(invLineOrderTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			rt.setReasonCode(new ReasonCode(invLineOrderTrans.getReasonCodeID()));
			rt.setCreationSystemUserID(invLineOrderTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(invLineOrderTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(invLineOrderTrans.getTransactionDtoID());
			rt.setNumberValue1(invLineOrderTrans.getLong1());

			// set the product, size and finishingMethod for product invoice
			// lines
			if (currentInvoiceLine instanceof InvoiceLineProduct) {
				// Product, size and finishing method IDs are stored as -1 when missing on the
				// line.
				rt.setNumberValue3(((InvoiceLineProduct) currentInvoiceLine).getProduct() != null ? ((InvoiceLineProduct) currentInvoiceLine).getProduct().getID() : -1);
				rt.setNumberValue4(((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition() != null ? ((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition().getID() : -1);
				rt.setNumberValue5(((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod() != null ? ((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod().getID() : -1);

				// get or retrieve the plpc object to set it on the route
				// transaction
				if (((InvoiceLineProduct) currentInvoiceLine).getProductListPerCustomer() != null) {
					rt.setPlpc(((InvoiceLineProduct) currentInvoiceLine).getProductListPerCustomer());
				} else {
					// When the line has no product list entry, the first active one for the
					// customer, product, size and finishing method is looked up; a failed lookup
					// is logged and leaves null on the transaction.
					ProductListPerCustomer plpc = null;
					try {
						plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(invoice.getCustomer().getID(), ((InvoiceLineProduct) currentInvoiceLine).getProduct() != null
								? ((InvoiceLineProduct) currentInvoiceLine).getProduct().getID() : -1, -1, ((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition() != null
										? ((InvoiceLineProduct) currentInvoiceLine).getSizeDefinition().getID()
										: -1, ((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod() != null
												? ((InvoiceLineProduct) currentInvoiceLine).getFinishingMethod().getID()
												: -1);
					} catch (Exception ex) {
						writeError("", ex);
					}
					rt.setPlpc(plpc);

				}
			}

			try {
				if (createTrans)
					pdRouteTransaction.create(rt);
				else
					pdRouteTransaction.store(rt);
			} catch (Exception ex) {
				writeError("Error occurred while creating RouteTransaction for " + "INVENTORY_TRANSACTION_ONE_TIME_ORDER transactiontype ", ex);
			}
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for " + "INVENTORY_TRANSACTION_ONE_TIME_ORDER transactiontype ", ex);
		}

	}

	/**
	 * Checks if there is special charge item for an invoice line.
	 * <p>
	 * Used in processing correction transactions.
	 *
	 * @param invoiceLineID
	 *            ID of invoice line.
	 * @return True if there are special charge items linked to this invoice line, false otherwise.
	 */
	public boolean hasSpecialChargePerInvoiceLine(long invoiceLineID) {
		// Any failure in the lookup is logged and reported as false.
		try {
			return pdInvoiceLine.hasSpecialChargePerInvoiceLine(invoiceLineID);
		} catch (Exception ex) {
			writeError("Error occurred while calling RAMobileInvoicing.hasSpecialChargePerInvoiceLine upon upload " + "for invoiceLineID " + invoiceLineID, ex);
		}
		return false;
	}

	/**
	 * Checks if the route transaction status should be approved or waiting for approval.
	 *
	 * @param rt
	 * @return
	 */
	private boolean isApprovedStatus(RouteTransaction rt) {
		// Approval checks in order: line types 18 and 17 are always approved; approval rule 0
		// approves everything; type-16 lines with linked special charges are approved; under rule
		// 1 the route transaction type decides. Any other rule value leads to waiting status.
		if (rt.getInvoiceLine() != null && rt.getInvoiceLine().getInvoiceLineType() != null
				&& (rt.getInvoiceLine().getInvoiceLineType().getID() == 18L || rt.getInvoiceLine().getInvoiceLineType().getID() == 17L)) {
			return true;
		}
		if (invoiceLineAdjApproveRule == 0) {
			return true;
		}
		if (rt.getInvoiceLine() != null && rt.getInvoiceLine().getInvoiceLineType() != null && rt.getInvoiceLine().getInvoiceLineType().getID() == 16L
				&& hasSpecialChargePerInvoiceLine(rt.getInvoiceLine().getID())) { // SpecialCharge that
			// had their
			// InventoryTrigger updated
			// to
			// indefinite (merchandise
			// charge)
			// are no more linked to
			// InvoiceLineProduct
			// (InvoiceLineInventory)
			// therefore,
			// InvoiceHeaderProcessThread
			// cannot update them
			return true;
		}

		// The route transaction type must be loaded before this point, since its ID and
		// manual-approval flag are read.
		long type = rt.getRouteTransactionType().getID();

		// Example under rule 1 with a manually approved type: 702, 703, 705 and 706 wait; 701 and
		// 704 are approved when the value rule is 1 and wait otherwise.
		if (invoiceLineAdjApproveRule == 1) {
			// minusApproval not checked -> manual adjustment
			if (!rt.getRouteTransactionType().isApproveManually_YN()) {
				return true;
			} else {
				if (type == 702L || type == 703L
						|| type == 705L || type == 706L) {
					return false;
				}

				if (invoiceLineAdjValueRule == 1) {
					if (type == 701L || type == 704L) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Approved transactions record the current session user as approver, not the device user.
	 */
	private void updateApprovalStatus(RouteTransaction rt, LocalDateTime approvalTS) {
		if (isApprovedStatus(rt)) {
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(approvalTS);
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		} else {
			rt.setApprovalStatus(0);
		}
	}

	/**
	 * Create a route transaction for later processing
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineAdjustTrans
	 */
	private void createRouteTransactionForInvoiceLineAdjustment(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjustTrans) {

		// Creates a route transaction from a device adjustment, copying its numeric, text and tax
		// values; with a null line it describes a line created on the device. Failures are logged
		// and not rethrown, so the import continues.
		try {
			// set the route transaction type based on the invoice lines
			RouteTransaction rt = new RouteTransaction();
			RouteTransactionType rtType = new RouteTransactionType(invLineAdjustTrans.getType());
			// manual adjustment: type follows the sign of the adjusted amount
			if (invLineAdjustTrans.getType() == 701
					|| invLineAdjustTrans.getType() == 702) {
				// Manual adjustments take their type from the sign of the amount: +2.50 gives 702,
				// -2.50 gives 701, and 0 gives 702.
				rtType.setID(invLineAdjustTrans.getDouble1() >= 0 ? 702L : 701L);
			}

			rt.setRouteTransactionType(rtType);
			pdRouteTransactionType.load(rt.getRouteTransactionType());
			rt.setRouteControl(new RouteControl(invLineAdjustTrans.getRouteID()));
			rt.setMobileDevice(mobileDevice);
			rt.setStop(new Stop(invLineAdjustTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);

			if (invLineAdjustTrans.getReasonCodeID() != null && invLineAdjustTrans.getReasonCodeID() > 0) {
				rt.setReasonCode(new ReasonCode(invLineAdjustTrans.getReasonCodeID()));
			}

			LocalDateTime nowTS = LocalDateTime.now();
			// Must follow the type load and the invoice line assignment, since isApprovedStatus
			// reads both.
			updateApprovalStatus(rt, nowTS);

			rt.setCreationSystemUserID(invLineAdjustTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(invLineAdjustTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(invLineAdjustTrans.getTransactionDtoID());

			if (invLineAdjustTrans.getWearerID() != null && invLineAdjustTrans.getWearerID() > 0) {
				rt.setWearer(new Wearer(invLineAdjustTrans.getWearerID()));
			}
			if (invLineAdjustTrans.getWearerInvID() != null && invLineAdjustTrans.getWearerInvID() > 0) {
				rt.setWearerInventory(new WearerInventory(invLineAdjustTrans.getWearerInvID()));
			}
			// Quantities and amount are stored twice, in value 1 and 11 (and 2 and 12), when the
			// device sent them.
			if (invLineAdjustTrans.getLong1() != null) {
				rt.setNumberValue1(invLineAdjustTrans.getLong1());
				rt.setNumberValue11(invLineAdjustTrans.getLong1());
			}
			if (invLineAdjustTrans.getLong2() != null) {
				rt.setNumberValue2(invLineAdjustTrans.getLong2());
				rt.setNumberValue12(invLineAdjustTrans.getLong2());
			}

			if (invLineAdjustTrans.getInvoiceLineDtoID() != null) {
				rt.setNumberValue9(invLineAdjustTrans.getInvoiceLineDtoID());
			}

			if (invLineAdjustTrans.getLong10() != null) {
				rt.setNumberValue10(invLineAdjustTrans.getLong10());
			}

			if (invLineAdjustTrans.getDouble1() != null) {
				rt.setDoubleValue1(invLineAdjustTrans.getDouble1());
				rt.setDoubleValue11(invLineAdjustTrans.getDouble1());
			}
			if (invLineAdjustTrans.getDouble2() != null) {
				rt.setDoubleValue2(invLineAdjustTrans.getDouble2());
			}
			if (invLineAdjustTrans.getDouble3() != null) {
				rt.setDoubleValue3(invLineAdjustTrans.getDouble3());
			}
			if (hasVertexTaxModule) {
				if (invLineAdjustTrans.getDouble6() != null) {
					rt.setDoubleValue6(invLineAdjustTrans.getDouble6());
				}
				if (invLineAdjustTrans.getDouble7() != null) {
					rt.setDoubleValue7(invLineAdjustTrans.getDouble7());
				}
			}

			if (invLineAdjustTrans.getString1() != null) {
				rt.setStringValue1(invLineAdjustTrans.getString1());
			}
			if (invLineAdjustTrans.getString2() != null) {
				rt.setStringValue2(invLineAdjustTrans.getString2());
			}
			if (invLineAdjustTrans.getString3() != null) {
				rt.setStringValue3(invLineAdjustTrans.getString3());
			}

			if (hasUNFCustomModule() && (invLineAdjustTrans.getType() == 701
					|| invLineAdjustTrans.getType() == 704)) {
				// For invoice type 4 only a negative quantity counts toward rebill; other invoice
				// types always do.
				boolean businessRuleRebill = invoice.getInvoiceType() != 4 || invLineAdjustTrans.getLong1() != null && invLineAdjustTrans.getLong1() < 0;

				boolean invoiceLineTypeRebill = currentInvoiceLine != null && currentInvoiceLine.getInvoiceLineType() != null && currentInvoiceLine.getInvoiceLineType().isRebillAdjustment();

				// The rebill marker is "Y" only when the line's type is marked for rebill and the
				// invoice rule above holds.
				rt.setStringValue10(invoiceLineTypeRebill && businessRuleRebill ? "Y" : "N");
			}

			pdRouteTransaction.create(rt);

		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for invoice line adjustment ", ex);
		}
	}

	/**
	 * Only lines without a product list entry are looked up, by invoice date, customer, product,
	 * size and finishing method (-1 for missing ones); the result is set through both setters and
	 * may be null.
	 */
	private void setProductListPerCustomerOnInvoiceLine(InvoiceLineProduct ilp) throws ServerArchipelException {
		if (ilp.getProductListPerCustomer() == null) {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ilp.getInvoiceHeader().getInvoiceDate(), ilp.getInvoiceHeader().getCustomer().getID(),
					ilp.getProduct() != null ? ilp.getProduct().getID() : -1, ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getID() : -1,
							ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getID() : -1);

			ilp.setProductListPerCustomer(plpc);
			ilp.setPLPC(plpc);
		}
	}

	/**
	 * Create a route transaction for later processing. Route transaction type is 309 (increase inventory) or
	 * 308 (decrease inventory), depending on the sign of the quantity.
	 *
	 * @param invoice
	 * @param currentInvoiceLine
	 * @param invLineAdjustTrans
	 */
	private void createRtForInvLineInvDecreaseOrIncrease(InvoiceHeader invoice, InvoiceLine currentInvoiceLine, TransactionDTO invLineAdjustTrans, int reasonCodeInventoryTrigger) {
		// Any failure in building or creating the inventory route transaction is logged, not
		// thrown.
		try {
			InvoiceLineProduct ilp = (InvoiceLineProduct) currentInvoiceLine;
			// set the route transaction type based on the invoice lines
			RouteTransaction rt = new RouteTransaction();
			// A quantity of zero counts as an increase.
			RouteTransactionType rtType = new RouteTransactionType(invLineAdjustTrans.getLong1() >= 0 ? 309L : 308L);

			rt.setRouteTransactionType(rtType);
			pdRouteTransactionType.load(rt.getRouteTransactionType());
			LocalDateTime nowTS = LocalDateTime.now();
			// Approval depends only on the route transaction type's manual flag here, not on
			// isApprovedStatus.
			if (rt.getRouteTransactionType().isApproveManually_YN()) {
				rt.setApprovalStatus(0);
			} else {
				rt.setApprovalStatus(1);
				rt.setApprovalTimestamp(nowTS);
				rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
			}

			rt.setRouteControl(new RouteControl(invLineAdjustTrans.getRouteID()));
			rt.setMobileDevice(mobileDevice);
			rt.setStop(new Stop(invLineAdjustTrans.getStopID()));
			rt.setInvoiceHeader(invoice);
			rt.setInvoiceLine(currentInvoiceLine);
			rt.setReasonCode(new ReasonCode(invLineAdjustTrans.getReasonCodeID()));

			rt.setCreationSystemUserID(invLineAdjustTrans.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(invLineAdjustTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(nowTS);
			rt.setDeviceTransaction_ID(invLineAdjustTrans.getTransactionDtoID());
			setProductListPerCustomerOnInvoiceLine(ilp);
			rt.setPlpc(ilp.getProductListPerCustomer());

			rt.setNumberValue1(invLineAdjustTrans.getLong1());// quantity

			// set the product, size and finishingMethod for product invoice
			// lines

			rt.setNumberValue3(ilp.getProduct() != null ? ilp.getProduct().getID() : -1);
			rt.setNumberValue4(ilp.getSizeDefinition() != null ? ilp.getSizeDefinition().getID() : -1);
			rt.setNumberValue5(ilp.getFinishingMethod() != null ? ilp.getFinishingMethod().getID() : -1);

			DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			// The next delivery date is searched from the day after the invoice date and truncated
			// to midnight.
			LocalDateTime nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(invoice.getInvoiceDate(), 1), invoice.getCustomer().getID(), -1L, 0, false, false)
					.toLocalDate().atStartOfDay();
			rt.setDateValue1(nextDeliveryDate);
			// trigger 3 also gets an end date one week later
			if (reasonCodeInventoryTrigger == 3) {
				// Trigger 3 also gets an end date one week after the next delivery date.
				rt.setDateValue2(nextDeliveryDate.plusDays(7));
			}

			try {
				pdRouteTransaction.create(rt);
			} catch (Exception ex) {
				writeError("Error occurred while creating RouteTransaction for " + "INVENTORY_TRANSACTION_INCREASE_OR_DECREASE_INVENTORY or "
						+ " transactiontype ", ex);
			}
		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for " + "INVENTORY_TRANSACTION_INCREASE_OR_DECREASE_INVENTORY" + " transactiontype ", ex);
		}

	}

	/**
	 * Process settle transactions
	 *
	 * @param settleTrans
	 * @param invoice
	 */
	private void processSettleTransaction(TransactionDTO settleTrans, InvoiceHeader invoice) throws WebServicesException {

		// if no settle transaction was sent return
		if (settleTrans == null) {
			writeMessage("No Settle Transactions found to import for for invoice " + invoice.getInvoiceNumber());
			return;
		}
		// Copies check number and cash collected to the header, stores the signature when one was
		// sent, creates the settle route transaction, then stores the header and its check number.
		// Any failure reports code 999, which stops the whole import.
		try {
			// process all settle transactions
			invoice.setCheckNumber(settleTrans.getString2());
			invoice.setCashCollected(settleTrans.getDouble2());

			// The signature is sent Base64-encoded and is stored with its decoded byte length.
			if (settleTrans.getImageSignature() != null) {
				byte[] mydata = Base64.getDecoder().decode(settleTrans.getImageSignature());
				InternalImage signature = new InternalImage();
				signature.setInternalImageSize(mydata.length);
				signature.setInternalImageData(mydata);
				// set the person that signed for it
				String personIdentification = settleTrans.getString3();
				// The identification is cut to its first 15 characters, so a 20-character value
				// keeps only 15.
				if (personIdentification != null && personIdentification.length() > 15) {
					personIdentification = settleTrans.getString3().substring(0, 15);
				}
				pdInvoiceHeader.createInvoiceSignature(invoice.getID(), personIdentification, signature);
				writeMessage("Create signature for invoice " + invoice.getInvoiceNumber(), 1);
			}

			long settleTransID = createSettleTransaction(settleTrans);
			writeMessage("Create settle route transaction " + settleTransID);

			pdInvoiceHeader.storeInfo(invoice);
			pdInvoiceHeader.updateInvoiceCheckNumber(invoice.getID(), invoice.getCheckNumber());

		} catch (Exception e) {
			writeError("Error while processing Settle Transaction for invoice " + invoice.getInvoiceNumber(), e);
			throw new WebServicesException("999");
		}

	}

	/**
	 * Create the settle route transaction
	 *
	 * @param settleTrans
	 */
	private long createSettleTransaction(TransactionDTO settleTrans) throws ServerArchipelException {
		// create a new route transaction to associate with the settle
		// transaction
		RouteTransaction rt = new RouteTransaction();

		// The settle route transaction is approved at the device's creation time by the device
		// user and written with process status 2; missing amounts are stored as 0.
		rt.setDeviceTransaction_ID(settleTrans.getTransactionDtoID());
		rt.setRouteControl(new RouteControl(settleTrans.getRouteID()));

		if (settleTrans.getStopID() != null) {
			rt.setStop(new Stop(settleTrans.getStopID()));
		}
		if (settleTrans.getCustomerID() != null && settleTrans.getCustomerID() > 0) {
			rt.setCustomerLink(new CustomerLink(settleTrans.getCustomerID()));
		}

		rt.setRouteTransactionType(new RouteTransactionType(settleTrans.getType()));
		if (settleTrans.getInvoiceID() != null && settleTrans.getInvoiceID() > 0) {
			rt.setInvoiceHeader(new InvoiceHeader(settleTrans.getInvoiceID()));
		}

		// set the necessary fields
		rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(settleTrans.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rt.setStringValue1(settleTrans.getString1());
		rt.setStringValue2(settleTrans.getString2()); // checknumber
		rt.setStringValue3(settleTrans.getString3()); // personsign
		rt.setDoubleValue1(settleTrans.getDouble1() != null ? settleTrans.getDouble1() : 0);
		rt.setDoubleValue2(settleTrans.getDouble2() != null ? settleTrans.getDouble2() : 0);
		rt.setDoubleValue3(settleTrans.getDouble3() != null ? settleTrans.getDouble3() : 0);

		rt.setApprovalStatus(1);
		rt.setApprovalTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(settleTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		// The approver is the device user, unlike adjustment route transactions, which use the
		// session user.
		rt.setApprovedBySystemUserID(settleTrans.getCreationSystemUserID());

		rt.setCreationSystemUserID(settleTrans.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(settleTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(LocalDateTime.now());
		rt.setMobileDevice(mobileDevice);
		rt.setSystemUserID(settleTrans.getCreationSystemUserID());
		rt.setTimestamp(new Timestamp(System.currentTimeMillis()));
		rt.setProcessStatus(2);

		return pdRouteTransaction.create(rt);

	}

	/**
	 * Processes the new invoice line, invoice transaction type order transaction
	 *
	 * @param proxyPL
	 * @param invoiceHeader
	 * @param transaction
	 * @return
	 * @throws ServerArchipelException
	 */
	private InvoiceLine processNewInvoiceLine(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoiceHeader, TransactionDTO transaction) throws ServerArchipelException {

		// Creates a product invoice line from the transaction's wearer inventory: next line
		// number, line type 9 for 703 and 706 and 10 otherwise, tax settings from that type, zero
		// billed quantity and amount, and the device price as both price and replacement price.
		Language plantLanguage = plant.getLanguage(); // needed for wearer inventory and product load info

		InvoiceLineProduct newInvoiceLine = new InvoiceLineProduct();

		int taxType = 0;
		TaxGroup taxGroup = null;
		WearerInventory currentWearerInventory;

		newInvoiceLine.setInvoiceHeader(invoiceHeader);
		// get next invoice line number
		int nextInvoiceLineNumber = pdInvoiceHeader.getNextInvoiceLineNumber(invoiceHeader.getID());
		newInvoiceLine.setLineNumber(nextInvoiceLineNumber);

		// line type 9 for types 703 and 706, otherwise 10
		newInvoiceLine.setInvoiceLineType(new InvoiceLineType(transaction.getType() != 703
				&& transaction.getType() != 706 ? 10L : 9L));

		// get the tax
		pdInvoiceLineType.getInvoiceLineTypeForType(newInvoiceLine.getInvoiceLineType().getType());
		// The tax group and tax type are read by line type ID and set both on the line type object
		// and on the line.
		taxGroup = pdInvoiceLineType.getDefaultMiscTaxGroup(newInvoiceLine.getInvoiceLineType().getID());
		taxType = pdInvoiceLineType.getTaxType(newInvoiceLine.getInvoiceLineType().getID());

		newInvoiceLine.getInvoiceLineType().setTaxType(taxType);
		newInvoiceLine.getInvoiceLineType().setTaxGroup(taxGroup);

		// derive the wearer inventory from the wearerInvID field
		try {
			// A wearer inventory that cannot be loaded is rethrown, which ends the whole import
			// through the caller's handler.
			currentWearerInventory = new WearerInventory(transaction.getWearerInvID());
			pdWearerInventory.loadRelatedInfoForInvoiceLine(currentWearerInventory, plantLanguage);
		} catch (Exception e) {
			writeError(proxyPL, MessageFormat.format("Error processing New Invoice Line for Invoice Header ID = {0}! Could not find related record for Wearer Inventory "
					+ "ID {1} from Transaction DTO ID {2}!", String.valueOf(invoiceHeader.getID()), String.valueOf(transaction.getWearerInvID()),
					String.valueOf(transaction.getTransactionDtoID())), e);
			// only re-throw and break this invoice
			throw e;
		}
		newInvoiceLine.setInvoiceLineSubType(retrieveInvoiceLineSubType(transaction));
		newInvoiceLine.setProduct(currentWearerInventory.getProduct());
		newInvoiceLine.setSizeDefinition(currentWearerInventory.getSizeDefinition());
		newInvoiceLine.setFinishingMethod(currentWearerInventory.getFinishingMethod());
		newInvoiceLine.setWearerEmployment(currentWearerInventory.getWearerEmployment());
		newInvoiceLine.setCode(transaction.getString1());
		newInvoiceLine.setDescription(transaction.getString2());
		newInvoiceLine.setDeliveredQty(0);
		newInvoiceLine.setBilledQty(0);
		newInvoiceLine.setInventoryQty(currentWearerInventory.getCircInventory());
		newInvoiceLine.setInvoiceQtyColumn(0L);
		newInvoiceLine.setPrice(transaction.getDouble3());
		newInvoiceLine.setDiscountPercentage(0);
		newInvoiceLine.setExtend(true);
		newInvoiceLine.setAmount(0);

		// set adjustment values only for type 705
		newInvoiceLine.setAdjustmentBilledQty(transaction.getType() == 705 ? transaction.getLong1() : 0);
		// Only type 705 carries an adjusted quantity and amount into the new line; other types
		// start with zero adjustments.
		newInvoiceLine.setAdjustmentPrice(0);
		newInvoiceLine.setAdjustmentAmount(transaction.getType() == 705 ? transaction.getDouble1() : 0);
		newInvoiceLine.setAdjustmentReason(new ReasonCode(transaction.getReasonCodeID()));

		newInvoiceLine.setSubjectToMinimum(newInvoiceLine.getInvoiceLineType().isIncludeInMinimumCalc());
		newInvoiceLine.setTaxType(taxType);
		newInvoiceLine.setTaxGroup(taxGroup);

		newInvoiceLine.setBillingMethod(0);
		newInvoiceLine.setMinPercentage(0);

		newInvoiceLine.setSoilCountMethod(0);
		newInvoiceLine.setSoilQuantity(0);
		newInvoiceLine.setAbusedQuantity(0);
		newInvoiceLine.setProductGroup(currentWearerInventory.getProduct().getProductGroup());

		newInvoiceLine.setReplacementPrice(transaction.getDouble3());
		newInvoiceLine.setPriceFactor(currentWearerInventory.getFinishingMethod().getPriceFactor());

		// The invoice's business unit is preferred; without one, the session's current business
		// unit is used.
		if (invoiceHeader.getInvoiceBusinessUnit() != null) {
			newInvoiceLine.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		} else {
			newInvoiceLine.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
		}

		pdInvoiceLine.create(newInvoiceLine);
		// When setWearerInventoriesAndIDs supplied entries for this wearer inventory, the listed
		// items are charged for loss and linked to the line; this runs after create so the new
		// line can be referenced.
		if (wearerInventoriesAndIDs != null && !wearerInventoriesAndIDs.isEmpty() && wearerInventoriesAndIDs.containsKey(currentWearerInventory.getID())) {
			pdUniqueItemNonPool.updateUniqueIemChargeForLoss(wearerInventoriesAndIDs.get(currentWearerInventory.getID()));
			pdUniqueItemFixedInfo.setDamageInvoiceLink(newInvoiceLine, wearerInventoriesAndIDs.get(currentWearerInventory.getID()));
		}
		return newInvoiceLine;
	}

	/**
	 * Type 705 maps to 48, 706 to 40, and 703 to a value chosen from the route transaction types
	 * recorded for the stop and wearer inventory; everything else, including a 703 with none of
	 * those types, maps to 39.
	 */
	private long retrieveInvoiceLineSubType(TransactionDTO transaction) throws ServerArchipelException {
		if (transaction.getType() == 705) {
			return 48L;
		}
		if (transaction.getType() == 706) {
			return 40L;
		}
		if (transaction.getType() == 703) {
			List<Integer> transactionTypeIDs = pdRouteTransaction.getRouteTransactionIDsForStopAndWearerInventory(transaction.getStopID(), transaction.getWearerInvID());
			// The checks run in order, so types [303, 301] give 35, [303] gives 34, and [304] or
			// [305] gives 36.
			if (transactionTypeIDs.contains(301)) {
				return 35L;
			} else if (transactionTypeIDs.contains(303)) {
				return 34L;
			} else if (transactionTypeIDs.contains(304) || transactionTypeIDs.contains(305)) {
				return 36L;
			}
		}

		return 39L;
	}

	/*
	 * Marks the garments of the invoice line's wearer inventory as invoiced.
	 *
	 * Works only while the wearer inventory of the invoice line still exists.
	 */
	private void markItemsAsInvoiced(InvoiceHeader invoiceHeader, InvoiceLine currentInvoiceLine, TransactionDTO adjustmentTransaction) {

		// Stays -1 when the lookup fails, and then nothing is marked.
		long wearerInventoryID = -1;
		try {
			wearerInventoryID = pdInvoiceLine.getWearerInventoryIdForInvoiceLine(currentInvoiceLine.getID());
		} catch (ServerArchipelException e3) {
			writeError("Error occurred while determining the wearerinventory of invoiceline with ID =  " + currentInvoiceLine.getID(), e3);
		}

		if (wearerInventoryID == -1) {
			return;
		}

		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		try {
			pdWearerInventory.loadInfo(wearerInventory);
			// A load failure is only logged; marking still runs with the unloaded wearer
			// inventory.
			wearerInventory.setLossChargeInvoiceLine((InvoiceLineProduct) currentInvoiceLine);

		} catch (ServerArchipelException e2) {
			writeError("Error loading wearerinventory for id = " + wearerInventoryID, e2);
		}
		// decide based on the invoice line sub type what to mark

		try {
			// Sub types 33, 34 and 35 share one handling; 36 and 39 have their own; any other sub
			// type marks nothing. Lines created from type 703 carry 34, 35, 36 or 39.
			if (currentInvoiceLine.getInvoiceLineSubType() == 33L
					|| currentInvoiceLine.getInvoiceLineSubType() == 34L || currentInvoiceLine.getInvoiceLineSubType() == 35L) {
				markAsInvoicedLossChargeGarmentsForQuit(wearerInventory, invoiceHeader);
			} else if (currentInvoiceLine.getInvoiceLineSubType() == 36L) {
				// Which replacement branch runs depends on whether an approved exchange adjustment
				// exists for the invoice's route control, the stop and the wearer inventory.
				boolean existsApprovedExchangeAdjustmentTransaction = pdRouteTransaction.existsApprovedExchangeAdjustmentTransaction(invoiceHeader.getRouteControl().getID(),
						adjustmentTransaction.getStopID(), wearerInventoryID);
				markAsInvoicedLossChargeGarmentsForReplacement(wearerInventory, invoiceHeader, existsApprovedExchangeAdjustmentTransaction);
			} else if (currentInvoiceLine.getInvoiceLineSubType() == 39L) {
				markAsInvoicedLossChargeGarmentsForDecrease(wearerInventory, invoiceHeader);
			}
		} catch (Exception e) {
			writeError("Error occurred while marking items as invoiced belonging to wearerinventory of invoiceline with ID =  " + currentInvoiceLine.getID(), e);
		}
	}

	/**
	 * The list-based DAO calls receive a one-element list with this wearer inventory.
	 */
	private void markAsInvoicedLossChargeGarmentsForQuit(WearerInventory wearerInventory, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		List<WearerInventory> processedLossWearerInventories = new ArrayList<>();
		processedLossWearerInventories.add(wearerInventory);

		pdWearerInventory.updateLossInvoiceLine(processedLossWearerInventories);
		pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossWearerInventories, chargeLossUsingStay == 1);
		pdUniqueItemNonPool.updateChargedForLoss(processedLossWearerInventories, null, invoiceHeader.getInvoiceDate(), chargeLossUsingStay == 1);
		pdNonUniqueItem.updateChargedForLoss(processedLossWearerInventories, null, invoiceHeader.getInvoiceDate());
	}

	private void markAsInvoicedLossChargeGarmentsForReplacement(WearerInventory wearerInventory, InvoiceHeader invoiceHeader, boolean existsApprovedExchangeAdjustmentTransaction)
			throws ServerArchipelException {
		List<WearerInventory> processedLossWearerInventoriesR = null;
		List<WearerInventory> processedLossWearerInventories = null;
		// Only one of the two lists is filled; the other is passed as null to the final two calls.
		if (existsApprovedExchangeAdjustmentTransaction) {
			processedLossWearerInventories = new ArrayList<>();
			processedLossWearerInventories.add(wearerInventory);
			pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossWearerInventories, chargeLossUsingStay == 1);
		} else {
			processedLossWearerInventoriesR = new ArrayList<>();
			processedLossWearerInventoriesR.add(wearerInventory);
			pdUniqueItem.updateLossInvoiceLine(processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate(), chargeLossUsingStay == 1);
		}
		pdUniqueItemNonPool.updateChargedForLoss(processedLossWearerInventories, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate(), chargeLossUsingStay == 1);
		pdNonUniqueItem.updateChargedForLoss(processedLossWearerInventories, processedLossWearerInventoriesR, invoiceHeader.getInvoiceDate());
	}

	private void markAsInvoicedLossChargeGarmentsForDecrease(WearerInventory wearerInventory, InvoiceHeader invoiceHeader) throws Exception {

		// Flags are processed before the loss decrease updates; a failure there is rethrown and
		// the updates below are skipped.
		processAttachOrRemoveFlagsForBillLoss(wearerInventory, invoiceHeader);
		List<WearerInventory> processedLossDecreaseWearerInventories = new ArrayList<>();
		processedLossDecreaseWearerInventories.add(wearerInventory);

		pdUniqueItemFixedInfo.updateLossInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate(), chargeLossUsingStay == 1, false);
		pdUniqueItem.updateLossDecreaseInvoiceLine(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate(), chargeLossUsingStay == 1);
		pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate(), chargeLossUsingStay == 1);
		pdNonUniqueItem.updateChargedForLossDecreaseInv(processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());
	}

	private void processAttachOrRemoveFlagsForBillLoss(WearerInventory wearerInventory, InvoiceHeader invoiceHeader) throws ServerArchipelException {

		// Without a decrease route transaction for the invoice's stop and this wearer inventory,
		// nothing is done.
		RouteTransaction routeTransaction = pdRouteTransaction.getDecreaseWearerInventoryTransaction(invoiceHeader.getStop().getID(), wearerInventory.getID());

		if (routeTransaction == null) {
			return;
		}

		String errorMessage = "Error on processing attach or remove flags when decreasing quantity product";
		CustomerExtraInfo cei = null;
		// With the merchandise buyout module the customer's extra info is loaded; a missing record
		// leaves it null.
		boolean hasMBYO = hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		if (hasMBYO) {
			cei = new CustomerExtraInfo(invoiceHeader.getCustomer().getID());
			try {
				pdCustomerExtraInfo.loadInfo(cei);
			} catch (NoDataFoundException sqle) {
				cei = null;
			}
		}

		// A failed setting lookup is logged and leaves the value 0.
		int settingFlagReturnItems = 0;
		try {
			settingFlagReturnItems = getIntSettingValue("DEFAULTFLAGRETURNITEMS");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting DEFAULTFLAGRETURNITEMS System setting");
		}

		// A setting of 1 is passed to the flags processor as 2; other values pass unchanged.
		if (settingFlagReturnItems == 1) {
			settingFlagReturnItems = 2;
		}

		FlagsProcessingDTO flagsProcessingDTO = new FlagsProcessingDTO();
		try {

			flagsProcessingDTO.setRouteTransaction(routeTransaction);
			flagsProcessingDTO.setRouteDate(routeTransaction.getRouteControl().getDrivingDate());
			flagsProcessingDTO.setSettingFlagReturnItems(settingFlagReturnItems);
			flagsProcessingDTO.setMakeCircEqualToMaxOnChangeMax(makeCircEqualToMaxOnChangeMax);
			flagsProcessingDTO.setCurrentDate(new Date(System.currentTimeMillis()));
			flagsProcessingDTO.setWearer(wearerInventory.getWearerEmployment().getWearer());
			flagsProcessingDTO.setCustomerExtraInfo(cei);
			flagsProcessingDTO.setWearerInventory(wearerInventory);
			flagsProcessingDTO.setErrorMessage(errorMessage);

			Main.getBean(FlagsProcessor.class).processAttachOrRemoveFlags(flagsProcessingDTO);

			// Success marks the route transaction with status 2 and an empty message; failure
			// marks it with status 3 and the error message, then rethrows.
			pdRouteTransaction.updateRouteTransactionStatusAsProcessedWithErrorMessage(routeTransaction.getID(), "", 2);
		} catch (Exception ex) {
			writeError(flagsProcessingDTO.getErrorMessage(), ex);
			pdRouteTransaction.updateRouteTransactionStatusAsProcessedWithErrorMessage(routeTransaction.getID(), flagsProcessingDTO.getErrorMessage(), 3);
			throw ex;

		}

	}

	/**
	 * Process the statement transactions
	 *
	 * @param listTransaction
	 * @param allInvoiceAdjTransHM
	 *
	 * @throws WebServicesException
	 */

	public List<InvoiceHeader> processAllStatementsTransactions(List<TransactionDTO> listTransaction, Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM) throws WebServicesException {

		// Creates route transactions for statement transactions and returns the invoice headers
		// that should be emailed, each with the email address the device sent.
		List<InvoiceHeader> invoicesToBeEmailed = new ArrayList<>();
		// Returns an empty list when either the transactions or the invoice map is empty, because
		// apply-payment needs the invoice map to find settle transactions.
		if (listTransaction == null || listTransaction.isEmpty() || allInvoiceAdjTransHM == null || allInvoiceAdjTransHM.isEmpty()) {
			return new ArrayList<>();
		}

		// With the UNFCUSTOM module, apply-payment transactions are handled per stop here before
		// the loop.
		creditTransactionsForEachCustomerByStop(listTransaction, allInvoiceAdjTransHM);

		for (TransactionDTO transDTO : listTransaction) {

			if (transDTO.getType() == 752) {
				// apply payment is already handled per stop when the UNFCUSTOM module is active
				if (!hasUNFCustomModule) {
					// Without the module each type-752 transaction becomes a plain apply-payment
					// route transaction with no settle data; type-752 transactions never reach the
					// email list.
					createRouteTransactionApplyPayment(transDTO, null, false);
				}
				continue;
			}

			RouteTransaction routeTransaction = createRouteTransactionStatementRelated(transDTO);

			// A route transaction that failed to be created was already logged and is skipped.
			if (routeTransaction == null) {
				continue;
			}
			addInvoiceHeaderToInvoicesToBeEmailed(routeTransaction, invoicesToBeEmailed, transDTO);
		}
		return invoicesToBeEmailed;
	}

	/**
	 * Groups the distinct type-752 transactions by stop and threads one credit AR transaction
	 * through each group, so only the group's first applicable payment creates it and the rest
	 * reuse it.
	 */
	private void creditTransactionsForEachCustomerByStop(List<TransactionDTO> listTransaction, Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM) throws WebServicesException {
		// For UNFC build for each stop one ARTransaction of type Credit
		if (hasUNFCustomModule) {
			// create ARTransaction (one ARTransaction for each stop with customer = del to customer)
			List<TransactionDTO> listTransactionForApplyPayment = listTransaction.stream().filter(t -> t.getType() == 752).distinct()
					.collect(Collectors.toList());

			Map<Long, List<TransactionDTO>> mapOfTransactionForApplyPayment = listTransactionForApplyPayment.stream().collect(Collectors.groupingBy(TransactionDTO::getStopID));

			for (Map.Entry<Long, List<TransactionDTO>> entry : mapOfTransactionForApplyPayment.entrySet()) {
				ARTransaction creditARTransaction = new ARTransaction();
				List<TransactionDTO> listTransactionPerStop = entry.getValue();

				for (TransactionDTO transDTO : listTransactionPerStop) {
					// The returned object replaces the current one, so once it has a positive ID
					// later payments of the stop reuse it.
					creditARTransaction = applyPaymentTransactions(transDTO, allInvoiceAdjTransHM, creditARTransaction);
				}
			}
		}
	}

	private void addInvoiceHeaderToInvoicesToBeEmailed(RouteTransaction routeTransaction, List<InvoiceHeader> invoicesToBeEmailed, TransactionDTO transDTO) {

		InvoiceHeader ih = null;

		// For type 750 the route transaction's own invoice header is used; other types look the
		// header up by the AR transaction ID in numberValue1, and a failed lookup adds nothing.
		if (transDTO.getType() == 750) {
			ih = routeTransaction.getInvoiceHeader();
			ih.setEmailAddress(routeTransaction.getStringValue5());
			invoicesToBeEmailed.add(ih);
		} else {
			try {
				ih = pdInvoiceHeader.getInvoiceHeaderForARTransaction(routeTransaction.getNumberValue1());

			} catch (ServerArchipelException ex) {
				writeError("Error occurred while getting Invoice Header for arTransactionID: " + routeTransaction.getNumberValue1(), ex);
			}

			if (ih != null) {
				// set the current email on it before adding it to list of
				// customer to be emailed
				ih.setEmailAddress(routeTransaction.getStringValue5());
				invoicesToBeEmailed.add(ih);
			}
		}
	}

	/**
	 * Applies one device payment to an AR transaction: it needs a settle transaction in the
	 * invoice map and no earlier apply-payment route transaction for the same device transaction,
	 * stop (-1 when missing) and route. Any failure reports code 999.
	 */
	private ARTransaction applyPaymentTransactions(TransactionDTO transDTO, Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM, ARTransaction creditARTransaction) throws WebServicesException {
		try {

			TransactionDTO settleTransaction = RAMobileInvoicingHelper.getSettleTransaction(transDTO, allInvoiceAdjTransHM);

			boolean existsApplyPaymentTransaction = pdRouteTransaction.existsApplyPaymentTransaction(transDTO.getTransactionDtoID(), transDTO.getStopID() != null ? transDTO.getStopID() : -1,
					transDTO.getRouteID());

			if (settleTransaction == null || existsApplyPaymentTransaction) {
				return creditARTransaction;
			}

			// The route transaction is created before the balance check, so it exists even when
			// the payment is not applied.
			RouteTransaction routeTransaction = createRouteTransactionApplyPayment(transDTO, settleTransaction, true);

			// Check on balance should be done before cash application creation
			if (pdARTransaction.getRemainingBalance(routeTransaction.getNumberValue1()) >= routeTransaction.getDoubleValue1()) {

				// Example: a remaining balance of 80.00 and a payment of 50.00 is applied; a
				// balance of 40.00 leaves the route transaction with process status 0.
				long customerID = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", transDTO.getStopID());
				long systemUserID = session.getSysUserProfile().getID();
				long delToCustomerID = pdInvoiceHeader.getDelToCustomerID(routeTransaction.getNumberValue1());

				ARTransactionType arTransactionType = (ARTransactionType) pdARTransactionType.getARTransactionType("C", 5);
				Currency currency = pdCurrency.getCurrencyInfoBasedOnCustomerID(customerID);

				// The credit AR transaction is created once per stop, using the settle
				// transaction's cash collected.
				if (creditARTransaction.getID() <= 0) {
					Double cashCollected = settleTransaction.getDouble2();
					creditARTransaction = RAMobileInvoicingHelper.createCreditARTransactionRecord(routeTransaction, customerID, delToCustomerID, arTransactionType, currency, systemUserID, cashCollected);

					// A credit whose remit identification is "Settlement, MOI" is dated with the
					// route control's driving date instead.
					if (creditARTransaction.getRemitIdentification().equals("Settlement, MOI")) {

						Date routeDrivingDate = new Date(((Timestamp) HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, new String[] { "ROUTECONTROL_ID" },
								new Object[] { routeTransaction.getRouteControl().getID() })).getTime());

						creditARTransaction.setArtransactionDate(routeDrivingDate);

					}

					createCreditARTransaction(creditARTransaction);
				}

				// Each applied payment gets its own cash application against the shared credit.
				CashApplication cashApplication = RAMobileInvoicingHelper.createCashApplicationRecord(creditARTransaction, routeTransaction, systemUserID);
				createCashApplication(cashApplication);

				pdARTransaction.updateColumn("ARTRANSACTION", "REMARK", routeTransaction.getNumberValue1(), res.getString("markOtherInvoicesNote"));

				// numberValue15 and numberValue16 record the delivered-to customer and the credit
				// AR transaction, and process status 2 marks the payment as applied.
				routeTransaction.setNumberValue15(delToCustomerID);
				routeTransaction.setNumberValue16(creditARTransaction.getID());

				routeTransaction.setProcessStatus(2);
				pdRouteTransaction.storeInfo(routeTransaction);
			}
			return creditARTransaction;
		} catch (Exception e) {
			writeError("Error while processing Invoice Adjustments", e);
			throw new WebServicesException("999");
		}
	}

	/**
	 * Only when the auto-use open payment setting is 1: every type-700 transaction across all
	 * invoices with a positive double3 updates its invoice's used open payment value.
	 */
	public void processApplyOpenPaymentToInvoice(Map<Long, List<TransactionDTO>> allInvoiceAdjTransHM) throws ServerArchipelException {

		if (getRaAutoUseCODOpenPayment() != 1 || allInvoiceAdjTransHM == null)
			return;

		List<TransactionDTO> settledTransactionList = allInvoiceAdjTransHM.values().stream().flatMap(Collection::stream)
				.filter(t -> t.getType() == 700 && t.getDouble3() != null && t.getDouble3() > 0).collect(Collectors.toList());

		for (TransactionDTO settleTransaction : settledTransactionList) {
			pdInvoiceHeader.updateOpenPaymentValueUsed(settleTransaction.getInvoiceID(), settleTransaction.getDouble3());
		}
	}

	private void createCreditARTransaction(ARTransaction creditARTransaction) throws ServerArchipelException {
		pdARTransaction.create(creditARTransaction);
	}

	/**
	 * A failure is logged and rethrown unchecked, which applyPaymentTransactions turns into code
	 * 999.
	 */
	private void createCashApplication(CashApplication cashApplication) {
		try {
			pdCashApplication.create(cashApplication);
		} catch (Exception ex) {
			writeError("Error occurred while creating CashApplication for transactiontype INVOICE_TRANSACTION_APPLY_PAYMENT", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates an approved statement route transaction with approver -1 and process status 0; any
	 * failure is logged and null is returned, which the caller skips.
	 */
	public RouteTransaction createRouteTransactionStatementRelated(TransactionDTO transDTO) {
		try {
			// create a new route transaction to associate with the
			// transaction
			RouteTransaction rt = new RouteTransaction();

			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
			rt.setRouteControl(new RouteControl(transDTO.getRouteID()));

			if (transDTO.getStopID() != null) {
				rt.setStop(new Stop(transDTO.getStopID()));
			}
			if (transDTO.getCustomerID() != null && transDTO.getCustomerID() > 0) {
				rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID()));
			}

			rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType()));
			if (transDTO.getInvoiceID() != null && transDTO.getInvoiceID() > 0) {
				rt.setInvoiceHeader(new InvoiceHeader(transDTO.getInvoiceID()));
			}

			if (transDTO.getLong1() != null) {
				rt.setNumberValue1(transDTO.getLong1());
			}
			rt.setStringValue5(transDTO.getString5());

			// set the necessary fields
			rt.setApprovalStatus(1);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setApprovedBySystemUserID(-1);
			rt.setImportedTimestamp(LocalDateTime.now());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setApprovalTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setMobileDevice(mobileDevice);
			rt.setSystemUserID(transDTO.getCreationSystemUserID());
			rt.setTimestamp(new Timestamp(System.currentTimeMillis()));

			rt.setProcessStatus(0);
			rt.setProcessErrorMessage(null);

			pdRouteTransaction.create(rt);

			return rt;

		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for transactiontype: " + transDTO.getType(), ex);
		}
		return null;
	}

	/**
	 * The hasUNFCustomModule parameter is the caller's choice and not the field of the same name;
	 * settleTransaction is read only when it is true, so callers passing false may pass null.
	 */
	public RouteTransaction createRouteTransactionApplyPayment(TransactionDTO transDTO, TransactionDTO settleTransaction, boolean hasUNFCustomModule) {
		try {
			// create a new route transaction to associate with the
			// transaction
			RouteTransaction rt = new RouteTransaction();

			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
			rt.setRouteControl(new RouteControl(transDTO.getRouteID()));

			if (transDTO.getStopID() != null) {
				rt.setStop(new Stop(transDTO.getStopID()));
			}

			rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType()));
			rt.setNumberValue1(transDTO.getLong1());
			rt.setDoubleValue1(transDTO.getDouble1());

			// set the necessary fields
			rt.setApprovalStatus(1);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			// Approver -1 and process status 0 leave the transaction to later processing;
			// applyPaymentTransactions changes the status to 2 once the payment is applied.
			rt.setApprovedBySystemUserID(-1);
			rt.setImportedTimestamp(LocalDateTime.now());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setApprovalTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setMobileDevice(mobileDevice);
			rt.setSystemUserID(transDTO.getCreationSystemUserID());
			rt.setTimestamp(new Timestamp(System.currentTimeMillis()));

			rt.setProcessStatus(0);
			rt.setProcessErrorMessage(null);

			if (transDTO.getInvoiceID() != null && transDTO.getInvoiceID() > 0) {
				rt.setInvoiceHeader(new InvoiceHeader(transDTO.getInvoiceID()));
			}

			// for UNFC set the check number of the settle transaction
			if (hasUNFCustomModule) {
				// The settle transaction's check number is copied into stringValue2.
				rt.setStringValue2(settleTransaction.getString2());
			}

			pdRouteTransaction.create(rt);

			return rt;

		} catch (Exception ex) {
			writeError("Error occurred while creating RouteTransaction for transactiontype: " + transDTO.getType(), ex);
		}
		return null;
	}

	/**
	 * Stores the given map reference; processNewInvoiceLine reads it, keyed by wearer inventory
	 * ID, so it must be set before processing to take effect.
	 */
	public void setWearerInventoriesAndIDs(Map<Long, List<String>> wearerInventoriesAndIDs) {
		this.wearerInventoriesAndIDs = wearerInventoriesAndIDs;
	}
}
