package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.contract.RouteContractTransactionProcessing;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.RouteUniqueItemServiceTransactionProcessing;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.webservices.ra.RAMobileInvoicing;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SettlementAndSoilCountProcessing implements MethodObject {

	private IPDRoute pdRoute;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDSoilTicket pdSoilTicket;
	private IPDReasonCode pdReasonCode;
	private IPDPackingNote pdPackingNote;
	private IPDStop pdStop;
	private IPDRagReason pdRagReason;
	private IPDCashApplication pdCashApplication;
	private IPDContractPurchaseOrder pdContractPurchaseOrder;
	private IPDRouteTransaction pdRouteTransaction;
	private AppServerCache appServerCache;

	private TurnoverGroupForInvoiceLineProcessingDTO extractTurnoverGroupForInvoiceLineProcessing(
			TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
			HashMap turnoverGroupsPerSubtypesEmblem,
			TurnoverGroup[] turnoverGroups, List<TaxGroup> taxGroups,
			TaxAuthoritiesDTO taxAuthoritiesUS, InvoiceLine line,
			Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes,
			boolean isTaxDefinitionUS, boolean hasVariableServices) {
		InvoiceHeader invoice = line.getInvoiceHeader();

		TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
		data.setInvoiceline(line);
		data.setTaxes(taxGroups);
		data.setTaxDefinitionUS(isTaxDefinitionUS);
		data.setTurnoverGroups(turnoverGroups);
		data.setCustomer(invoice.getCustomer());
		data.setCurrency(invoice.getCurrency());
		// Turnover group is required and is resolved per invoice line, not per customer, and the
		// line itself is updated with the result.
		data.setTurnoverGroupObligated(true);
		data.setShouldDetermineTurnoverGroupOnCustomerLevel(false);
		data.setUpdateInvoiceLine(true);
		data.setTaxAuthoritiesUS(taxAuthoritiesUS);
		data.setTurnoverGroupsPerLineTypes(turnoverGroupsPerLineTypes);

		// line type 6 takes the repair subtypes, line type 12 the emblem subtypes
		if (hasVariableServices
				&& ((int) line.getInvoiceLineType().getID() == 6)) {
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
		String message = resSettlement.getString("msgCompleteSettlement_42")
				+ " "
				+ resSettlement.getString("msgCompleteSettlement_34") + " "
				+ invoice.getInvoiceNumber() + " "
				+ resSettlement.getString("msgCompleteSettlement_35") + " "
				+ invoice.getCustomer().getNumber() + " "
				+ resSettlement.getString("msgCompleteSettlement_36") + " "
				+ iltDescription + " " + line.getCode();
		// A customer that requires a PO rejects any line without a contract PO, except line type
		// 18; the invoice gets settlement reject reason 1, is persisted at once and the method
		// reports not settled.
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
			// The incoming invoiceSettled flag is only ever lowered here, never raised, so a
			// caller can chain this check across all lines of an invoice.
			invoiceSettled = false;
		} else if (line.getContractPO() != null) {
			pdContractPurchaseOrder.loadMinimalInfo(line.getContractPO());
			// Price is only checked against the PO line when the contract purchase order type is
			// neither 0 nor 3.
			if (line.getContractPOLine() != null
					&& (line.getContractPO().getContract()
							.getPurchaseOrderType() != 0 && line
							.getContractPO().getContract()
							.getPurchaseOrderType() != 3)) {
				loadContractPOLineFromList(line.getContractPOLine(),
						contractPOLineList);

				// Price mismatch between the PO line and the invoice line uses reject reason 2;
				// the comparison is exact, so any difference at all rejects the invoice.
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
			// When the PO is over-invoiced, close action 0 blocks settlement with an error, while
			// close action 1 only warns, and only when the PO value is positive.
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
		// The remark, reference, packing note and cause note are cleared and the variation starts
		// unprocessed with a non-fixed amount, so the objects passed in are reset before use.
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
		
		// Invoice adjustments are processed before approval and duplicate marking, only when this
		// setting is 1.
		if (getIntSettingValue("INVOICELINEADJAPPROVERULE") == 1) {
			processAllInvoicesAdjustments(proxyPL,routeControl,resSettlement);
		}
		
		// Without the check-in screen, all transactions of the route control are approved here;
		// with it, approval is expected to have been done there already.
		if (!useRouteCheckInScreen) {
			pdRouteTransaction.approveAllTransForRouteControl(routeControl
					.getID());
		}

		// Duplicates are marked before the contract, order, unique item and one-off steps so those
		// steps see the final process status.
		setProcessStatusForDuplicatesTransaction(routeControl.getID());

		proxyPL.setMessage("\t"
				+ resSettlement.getString("msgCompleteSettlement_45"));
		RouteContractTransactionProcessing routeContractTransactionProcessing = Main.getBean(RouteContractTransactionProcessing.class);
		routeContractTransactionProcessing.processRouteContractTransactions(
				proxyPL, routeControl);
		proxyPL.incrementBar();
		proxyPL.setMessage("\t"
				+ resSettlement.getString("msgCompleteSettlement_32"));
		
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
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
		sc2.addCondition("routeControl", 1,
				currentRouteControlID, 9);
		long statusSettledInvoiceID = appServerCache.getStatusID("IN",
				"2", getCurrentLocale());
		// With contract POs only invoices already in status "2" of the "IN" status set are
		// selected; otherwise every invoice of the route control is returned.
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
		SelectionCriteria sc = new SelectionCriteria();
		// Only the first rag reason flagged for processing lost items is used; null is returned
		// when none is flagged.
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
		SelectionCriteria sc = new SelectionCriteria();
		// Only the first reason code flagged for processing lost items is used; null is returned
		// when none is flagged.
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
		double amountNotInBalance = pdARTransaction
				.getNotInBalanceAmount(arTransID);
		// Any nonzero difference, however small, aborts settlement with an exception after the
		// error is logged.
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
		ca.setCreditARTransaction(arTrans);
		ca.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));
		// The applied amount is the smaller of what is still to pay and the cash collected; for
		// example, 80 to pay with 100 collected applies 80.
		double amount = getInvoiceTotalAmountToPay(invoice) < invoice
				.getCashCollected() ? getInvoiceTotalAmountToPay(invoice)
				: invoice.getCashCollected();
		// With the custom module the cap is the unapplied part of the payment instead of the cash
		// collected; e.g. a payment of 100 with 30 already applied leaves 70.
		if (hasModuleUnfCustom) {
			double openPaymentAmount = arTrans.getAmount()
					- arTrans.getTotalAppliedAmount();
			amount = getInvoiceTotalAmountToPay(invoice) < openPaymentAmount ? getInvoiceTotalAmountToPay(invoice)
					: openPaymentAmount;
		}
		// A zero amount creates no cash application and skips reloading the payment transaction.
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
			// The payment is reloaded after creation so its applied totals reflect what the
			// database changed while recording the application.
			pdARTransaction.loadInfo(arTrans);
		}
	}

	/**
	 * Amount still due: the pay-this amount minus any open payment value already used, e.g. 120 -
	 * 20 = 100.
	 */
	private double getInvoiceTotalAmountToPay(InvoiceHeader invoice) {
		return invoice.getPayThisAmount() - invoice.getOpenPaymentValueUsed();
	}

	private void createPaymentArTransaction(boolean hasBlueMartiniModule,
			ARTransactionType arType, long arTypeC5ID,
			RouteControl routeControl, ARTransaction arTrans,
			InvoiceHeader invoice) {
		arTrans.setDebitCredit("C");
		arType.setID(arTypeC5ID);
		arTrans.setARTransactionType(arType);
		arTrans.setAmount(invoice.getCashCollected());
		arTrans.setAllARTransactionDetails(null);
		arTrans.setIsOpen_YN(true);
		// Without a check number the remit identification falls back to the fixed text
		// "Settlement".
		if (invoice.getCheckNumber() == null) {
			arTrans.setRemitIdentification("Settlement");
		} else {
			arTrans.setRemitIdentification(invoice.getCheckNumber());
		}
		// Route number 1000 with an invoice layout of "BM" and the module present is recorded as
		// payment type 2 and carries the accept giro reference as remark; otherwise type 0 is cash
		// and type 1 is a check.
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
		// The generated ID is written back so a later cash application can point to this credit
		// transaction.
		arTrans.setID(arTransID);
	}

	private void updatePackingNoteSpecialOrder(
			ProxyCallbackProgressListenerWithLogger proxyPL,
			long packingNoteIDForSpecialOrder, RouteControl newRouteControl,
			Stop stop) {
		try {
			// An ID of 0 or below means there is no special order packing note to update.
			if (packingNoteIDForSpecialOrder > 0) {
				// The stop's route control takes the new route before the packing note is updated;
				// failures are only logged and do not stop settlement.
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

		pdRoute.loadInfo(newRouteControl.getRoute());

		// The invoice amount is always the pre-billed amount
		invoice.setPayThisAmount(invoice.getPreBilledAmount());
		invoice.setAdjustmentReason(null);

		// Invoice header and soil ticket are both repointed to the same route control and stop so
		// they stay consistent.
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

}
