package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {

	private IPDRouteControl pdRouteControl;

	private IPDInvoiceHeader pdInvoiceHeader;

	private IPDInvoiceLine pdInvoiceLine;

	private IPDRouteTransaction pdRouteTransaction;

	private IPDSoilTicket pdSoilTicket;

	private IPDStop pdStop;

	private IPDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
	
	private IPDPlantInvoiceLineType pdPlantInvoiceLineType;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void updateSpecialChargesFromWebX(List<RouteTransaction> approveRejectRouteTransactionsChanged, Map<Integer, Long> reasonCodesPerRTType,
			boolean changeApprovalStatus) throws ServerArchipelException {
		// Nothing changed, so there is nothing to recalculate.
		if (ABSCollectionsUtils.isEmpty(approveRejectRouteTransactionsChanged)) {
			return;
		}
		List<InvoiceHeader> invoicesWithRTs = new ArrayList<>();
		if (changeApprovalStatus) {
			// Only transactions whose approval status really changed and that belong to a stored
			// invoice line (ID not -1) trigger a recalculation. distinct keeps an invoice from
			// being processed once per transaction.
			invoicesWithRTs = approveRejectRouteTransactionsChanged.stream()
					.filter(rt -> rt.getOldApprovalStatus() != rt.getApprovalStatus() && rt.getInvoiceLine() != null && rt.getInvoiceLine().getID() != -1).map(rt -> rt.getInvoiceHeader())
					.distinct().collect(Collectors.toList());
		} else {
			// Without an approval change only the first transaction is considered, and its invoice
			// is the only one recalculated.
			RouteTransaction processedRouteTransInWebX = approveRejectRouteTransactionsChanged.get(0);
			if (processedRouteTransInWebX.getInvoiceLine() == null || processedRouteTransInWebX.getInvoiceLine().getID() == -1
					|| !pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(16)) {
				return;
			}
			// The header may arrive without a stop, so it takes the transaction's stop before
			// recalculation.
			if (processedRouteTransInWebX.getInvoiceHeader().getStop() == null) {
				processedRouteTransInWebX.getInvoiceHeader().setStop(processedRouteTransInWebX.getStop());
			}
			invoicesWithRTs = Arrays.asList(processedRouteTransInWebX.getInvoiceHeader());
		}
		for (InvoiceHeader invoiceHeader : invoicesWithRTs) {
			updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType);
		}
	}

	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType) throws ServerArchipelException {
		List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(),
				10, invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
		// Charges not applied over other special charges are recalculated first, then those that
		// are. Each pass fetches its own over amounts per special charge for the invoice.
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, false);
		updateRouteTransactionsForSpecialCharges(invoiceHeader, reasonCodesPerRTType, specialChargePriceLists, true);
	}

	private void updateRouteTransactionsForSpecialCharges(InvoiceHeader invoiceHeader, Map<Integer, Long> reasonCodesPerRTType,
			List<PriceListPerCustomer> specialChargePriceLists, boolean appliedOverSpecialCharges) throws ServerArchipelException {
		Map<CustomerSpecialChargeComparable, Double> getOverAmounts = pdRouteTransaction.getOverAmountsPerSpecialCharge(invoiceHeader.getID(),
				appliedOverSpecialCharges);
		for (Map.Entry<CustomerSpecialChargeComparable, Double> entry : getOverAmounts.entrySet()) {
			updateRouteTransactionForSpecialCharge(invoiceHeader, (CustomerSpecialCharge) entry.getKey(), entry.getValue(), reasonCodesPerRTType,
					specialChargePriceLists);
		}
	}

	private void updateRouteTransactionForSpecialCharge(InvoiceHeader invoiceHeader, CustomerSpecialCharge csc, Double overAmount,
			Map<Integer, Long> reasonCodesPerRTType, List<PriceListPerCustomer> specialChargePriceLists) throws ServerArchipelException {
		InvoiceLine specialChargeInvoiceLine = pdRouteTransaction.getInvoiceLineAndRouteTransaction(invoiceHeader.getID(),
				16, csc.getCode());
		// The invoice has no special charge line for this charge code, so there is nothing to
		// adjust.
		if (specialChargeInvoiceLine == null) {
			return;
		}
		GenericSpecialChargePrice currentPrice = Main.getBean(PricesPDHelper.class).findSpecialChargePrice(specialChargePriceLists, csc,
				invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());

		// On this line object the ID of the linked route transaction is carried in the temporary
		// dummy ID. Its current value is carried in the adjustment PDA amount.
		long routeTransactionID = specialChargeInvoiceLine.getTemporarDummyID();
		double routeTransactionDoubleValue1 = specialChargeInvoiceLine.getAdjustmentPDAAmount();

		double newSpecialChargeAmount = calculateSpecialChargeAmount(overAmount, csc, currentPrice, invoiceHeader.getInvoiceDate(),
				invoiceHeader.getCurrency().getInvoiceAmountDecimals());

		// The special charge line stores the original amount, so only the difference is booked as
		// an adjustment. Example: a recalculated 12.50 against a line amount of 10.00 gives an
		// adjustment of 2.50.
		double adjustedAmount = newSpecialChargeAmount - specialChargeInvoiceLine.getAmount();
		if (ABSNumberUtils.compareDoubles(adjustedAmount, 0) != 0) {
			// A non-positive ID means no adjustment route transaction exists yet for this line.
			// One is created instead of updated.
			if (routeTransactionID <= 0) {
				createRouteTransaction(invoiceHeader, specialChargeInvoiceLine, adjustedAmount, reasonCodesPerRTType);
			} else if (ABSNumberUtils.compareDoubles(adjustedAmount, routeTransactionDoubleValue1) != 0) {
				updateRouteTransaction(routeTransactionID, adjustedAmount, reasonCodesPerRTType);
			}
		} else if (routeTransactionID > 0) {
			updateRouteTransaction(routeTransactionID, 0, reasonCodesPerRTType);
		}
	}

	/**
	 * The percentage, minimum and maximum come from the customer's price list when a price is
	 * found, otherwise from the special charge itself. Example: overAmount 250 at 4% gives 10.00;
	 * with a minimum of 15 the result becomes 15.00; then it is rounded to the currency's invoice
	 * decimals.
	 */
	private static double calculateSpecialChargeAmount(double overAmount, CustomerSpecialCharge csc, GenericSpecialChargePrice currentPrice, Date invoiceDate,
			int invoiceAmountDecimals) {
		double percentage = currentPrice != null ? currentPrice.getPercentage() : csc.getActivePercentage(invoiceDate);
		double amount = overAmount * percentage / 100;
		double spcMinAmount = 0;
		double spcMaxAmount = 0;
		if ((csc.isHasMinim() || (currentPrice != null && currentPrice.getMinimumAmount() > 0))) {
			spcMinAmount = currentPrice != null ? currentPrice.getMinimumAmount() : csc.getMinimumAmount();
			// The minimum is enforced only when there is a positive base amount, so a zero or
			// negative overAmount never produces a charge.
			if (amount < spcMinAmount && overAmount > 0) {
				amount = spcMinAmount;
			}
		}
		if ((csc.isHasMaxim()) || (currentPrice != null && currentPrice.getMaximumAmount() > 0)) {
			spcMaxAmount = currentPrice != null ? currentPrice.getMaximumAmount() : csc.getMaximumAmount();
			// A maximum that is not above the minimum is ignored. This keeps the minimum from
			// being overridden by a lower or equal cap. spcMinAmount stays 0 when no minimum
			// applies.
			if (amount > spcMaxAmount && overAmount > 0 && spcMaxAmount > spcMinAmount) {
				amount = spcMaxAmount;
			}
		}
		amount = ABSNumberUtils.round(amount, invoiceAmountDecimals);
		return amount;
	}

	/**
	 * Transactions are recreated before the header totals are recomputed from the invoice's
	 * current transactions and lines.
	 */
	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		pdRouteTransaction.deleteAndRecreateRouteTransactionsForAdjustAllTo0(routeTransaction);

		List<Long> invoiceHeadersIDList = Arrays.asList(routeTransaction.getInvoiceHeader().getID());

		// pull all route transactions and their invoice lines for all the invoices
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(routeTransaction.getInvoiceHeader().getID()), false);
		// update header amounts
		updateInvoiceHeaderAmounts(invoiceHeadersIDList, routeTransactionsAndInvoiceLinesForProcessedInvoices);
	}

	/**
	 * Returns the recomputed header amount after the full credit transactions are removed.
	 */
	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		pdRouteTransaction.deleteRouteTransactionsForFullCreditOnWebX(invoiceHeaderDto);		
		List<DTOMinInvoiceAmount> routeTransactionsAndInvoiceLinesForProcessedInvoices = pdRouteTransaction
				.getRouteTransactionsAndInvoiceLinesForProcessedInvoices(Arrays.asList(invoiceHeaderDto.getID()), false);
		// update invoice Header, totalAmountExcl
        return updateInvoiceHeaderAmounts(Long.valueOf(invoiceHeaderDto.getID()), routeTransactionsAndInvoiceLinesForProcessedInvoices);		
	}

	/**
	 * Order matters. Special charges, the minimum invoice value and taxes are adjusted first, and
	 * header totals are recomputed last so they include every adjustment made before.
	 */
	public void updateRouteTransactionAdditionalFromWebX(List<RouteTransaction> routeTransactions, boolean changeApprovalStatus) throws ServerArchipelException {
		// pull reason code per change approval status of route transactions
		List<Integer> routeTransactionTypeIDs = Arrays.asList(702, 701);
		Map<Integer, Long> reasonCodesPerRTType = pdRouteTransTypeReasonCode.getReasonCodeIDsPerRTTypes(routeTransactionTypeIDs);

		updateSpecialChargesFromWebX(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		calculateMinimumInvoiceValue(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);
		Main.getBean(VertexCalculateTaxService.class).calculateTaxesForVertexTax(routeTransactions, reasonCodesPerRTType, changeApprovalStatus);

		updateInvoiceHeaderAmounts(routeTransactions, changeApprovalStatus);

	}

	public void markReadyForTransferToPDA(RouteControl routeControl) throws ServerArchipelException {
		if (isRouteEligible(routeControl)) {
			try {
				pdRouteControl.updateMarkReadyForTransfer(routeControl.getID());
			} catch (Exception e) {
				// Failures are passed to the server exception handler with the route number
				// instead of being thrown as they are.
				ExceptionHandlerServer.handle(e, "Error in marking route control as ready to transfer with number = " + routeControl.getRoute().getRouteNumber());
			}
		}
	}

	public boolean isRouteEligible(RouteControl routeControl) {
		// A route qualifies only with pocket PC status 0, invoice generation status 3, and a
		// driver that has a mobile device.
		return routeControl.getPocketPCStatus() == 0 && routeControl.getInvoicesGenStatus() == 3
				&& routeControl.getRoute().getDriver() != null && routeControl.getRoute().getDriver().getMobileDevice() != null;
	}

	public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
		List<StopVO> ret = new ArrayList<>();
		// The setting is read once for all route controls. With value 4 the not-visited stops are
		// returned and the selection criteria are not used.
		int deleteNotVisitedStopsValue = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
		for (Long id : rcIds) {
			// Each route control gets its own copy so conditions do not pile up on the shared
			// criteria.
			SelectionCriteria localSC = (SelectionCriteria) sc.makeCopy();

			localSC.addCondition("routeControl", 1, id, 9);
			if (deleteNotVisitedStopsValue == 4) {
				ret.addAll(pdStop.getNotVisitedStops(id));
			} else {
				ret.addAll((Collection<? extends StopVO>) pdStop.getCollection(localSC, true, id, false));
			}
		}
		return ret;
	}

	private void putAllAdjustmentsToRejectForVisitUndeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
			return;
		}
		// Only transactions belonging to this invoice are touched. The stop-wide list may span
		// several invoices.
		List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream().filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID).collect(Collectors.toList());
		lstRTOnInv.forEach(rt -> {
			// Lines of invoice line types 18, 16 and 17 keep their in-memory approval status. All
			// other transactions with a line are set to 2.
			if (rt.getInvoiceLine() != null && rt.getInvoiceLine().getInvoiceLineType().getID() != 18L
					&& rt.getInvoiceLine().getInvoiceLineType().getID() != 16L
					&& rt.getInvoiceLine().getInvoiceLineType().getID() != 17L) {
				rt.setApprovalStatus(2);
			}
		});

		pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 2);

		// update header
		updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
	}

	private void putAllAdjustmentsToApproveForVisitDeliver(long invoiceHeaderID, List<RouteTransaction> lstRtPerStop) throws ServerArchipelException {
		if (ABSCollectionsUtils.isEmpty(lstRtPerStop)) {
			return;
		}
		List<RouteTransaction> lstRTOnInv = lstRtPerStop.stream().filter(rt -> rt.getInvoiceHeader().getID() == invoiceHeaderID).collect(Collectors.toList());
		lstRTOnInv.forEach(rt -> {
			// Only transactions with status 2 are switched to 1. Other statuses stay as they are
			// in memory.
			if (rt.getApprovalStatus() == 2) {
				rt.setApprovalStatus(1);
			}
		});

		pdRouteTransaction.updateRouteTransactionsApprovalStatus(lstRTOnInv, 1);
		updateRouteTransactionAdditionalFromWebX(lstRTOnInv, true);
	}

	/**
	 * The total excluding VAT is payThisAmount minus the amount plus adjustment of the type 18
	 * lines. Example: payThisAmount 120 with type 18 lines summing to 20 gives 100.
	 */
	private void calculateTotalAmtExclVatForVisit(long invoiceHeaderID, double payThisAmount) throws ServerArchipelException {
		List<DTOInvoiceLineForInvoiceAdj> invoiceLinesAndAdjWebXList = pdInvoiceHeader
				.getInvoiceLinesForInvoiceAdjustmentsFromWebX(invoiceHeaderID, false, true).stream().filter(dto -> dto.getInvoiceLineTypeId() == 18L)
				.collect(Collectors.toList());
		double amountAndAdjForTaxes = 0;
		for (DTOInvoiceLineForInvoiceAdj dtoElem : invoiceLinesAndAdjWebXList) {
			amountAndAdjForTaxes += dtoElem.getAmount() + dtoElem.getAdjValue();
		}
		double totalAmtExclVat = payThisAmount - amountAndAdjForTaxes;
		HashMap<String, Object> updateFields = new HashMap<String, Object>();
		updateFields.put("TOTALAMOUNTEXCLVAT", totalAmtExclVat);

		helperService.updateColumns("INVOICEHEADER", "INVOICEHEADER_ID", invoiceHeaderID, updateFields);
	}

	/**
	 * 
	 * @param stop
	 * @param unableToDeliver
	 * @param reasonCode
	 * @param routeControlID
	 * @param rejectRTWearerMaintenance - Flag used to also reject the wearer maintenance route transactions of the stop when it is set as undeliverable.
	 * @throws ServerArchipelException
	 */
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance)
			throws ServerArchipelException {
		if (stop == null) {
			return;
		}

		SelectionCriteria conditions = new SelectionCriteria();
		conditions.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
		conditions.addCondition("stop", 1, Long.valueOf(stop.getID()), 9);
		conditions.addCondition("showAdjustedSpecialChargeLines", 1, Boolean.TRUE, 9);
		conditions.addCondition("showAdjustedTaxLines", 1, Boolean.TRUE, 9);

		List<RouteTransaction> lstRtPerStop = pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);

		// The reason code is kept only for an undeliverable visit. A deliverable visit clears it,
		// and -1 is passed when none is set.
		stop.setReasonCode(unableToDeliver ? reasonCode : null);
		long stopReasonId = -1;
		if (stop.getReasonCode() != null) {
			stopReasonId = stop.getReasonCode().getID();
		}
		pdStop.updateStopReasonAndArrivalTime(stop.getID(), stopReasonId, stopReasonId <= 0);
		pdSoilTicket.cleanRouteStopInfo(stop.getID());

		// Invoices flagged lock and auto-settle are excluded from any visit status change.
		List<InvoiceHeader> lstIh = stop.getInvoiceHeaders().stream().filter(ih -> !ih.isLockAndAutoSettleOnRA()).collect(Collectors.toList());

		for (InvoiceHeader invoiceHeader : lstIh) {
			if (unableToDeliver) {
				changeVisitStatusToUndeliverable(stop, lstRtPerStop, invoiceHeader, rejectRTWearerMaintenance);
			} else {
				changeVisitStatusToDeliverable(stop, lstRtPerStop, invoiceHeader);
			}
		}
		// The route control is updated only when at least one invoice was processed.
		if (ABSCollectionsUtils.isNotEmpty(lstIh)) {
			pdInvoiceHeader.updateRouteControlAfterChangeVisitStatusForStop(routeControlID);
		}

		if (unableToDeliver && systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
			createUndeliverableRouteTransaction(stop, routeControlID);
		}
	}

	private void createUndeliverableRouteTransaction(Stop stop, long routeControlID) throws ServerArchipelException {
		// The same user is recorded as creator, approver and processor. Each timestamp is taken
		// separately.
		RouteTransaction routeTransaction = new RouteTransaction();
		routeTransaction.setRouteTransactionType(new RouteTransactionType(202L));
		routeTransaction.setStop(stop);
		routeTransaction.setRouteControl(new RouteControl(routeControlID));
		routeTransaction.setProcessStatus(2);
		routeTransaction.setReasonCode(stop.getReasonCode());
		routeTransaction.setApprovalStatus(1);

		long currentSysUserID = getSession().getSysUserProfile().getID();
		routeTransaction.setCreationSystemUserID(currentSysUserID);
		routeTransaction.setApprovedBySystemUserID(currentSysUserID);
		routeTransaction.setApprovalTimestamp(LocalDateTime.now());
		routeTransaction.setProcessedBySystemUserID(currentSysUserID);
		routeTransaction.setProcessedTimestamp(LocalDateTime.now());
		pdRouteTransaction.create(routeTransaction);
	}

	private void changeVisitStatusToDeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A delivered visit restores the pre-billed amount before adjustments are re-approved and
		// totals are recomputed.
		invoiceHeader.setPayThisAmount(invoiceHeader.getPreBilledAmount());

		pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(), invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(),
				invoiceHeader.getTotalPlusAdjustment(), invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1",
				invoiceHeader.getCashCollected());

		putAllAdjustmentsToApproveForVisitDeliver(invoiceHeader.getID(), lstRtPerStop);
		double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());
		calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);
	}

	private void changeVisitStatusToUndeliverable(Stop stop, List<RouteTransaction> lstRtPerStop, InvoiceHeader invoiceHeader, boolean rejectRTWearerMaintenance)
			throws ServerArchipelException {
		putAllAdjustmentsToRejectForVisitUndeliver(invoiceHeader.getID(), lstRtPerStop);

		// The stored payThisAmount is read after the adjustments are rejected and before the
		// header is zeroed and written. The total excluding VAT is derived from this value, not
		// from 0.
		double payThisAmount = getInvoiceHeaderPayThisAmount(invoiceHeader.getID());

		// generate invoice header amounts and update in db
		invoiceHeader.setCashCollected(0);
		invoiceHeader.setPayThisAmount(0);
		invoiceHeader.setTotalMinusAdjustment(0);
		invoiceHeader.setTotalPlusAdjustment(0);

		pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader.getPayThisAmount(), invoiceHeader.getTotalAmountExclVAT(), invoiceHeader.getTotalMinusAdjustment(),
				invoiceHeader.getTotalPlusAdjustment(), invoiceHeader.getID(), stop.getReasonCode() != null ? Long.toString(stop.getReasonCode().getID()) : "-1",
				invoiceHeader.getCashCollected());

		// Line adjustments are rejected only after the header amounts are written.
		pdInvoiceLine.rejectAllInvoiceLineAdjustments(invoiceHeader.getID());
	
		calculateTotalAmtExclVatForVisit(invoiceHeader.getID(), payThisAmount);

		// Wearer maintenance transactions are rejected only with the UNFCUSTOM module and when the
		// caller asks for it.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM) && rejectRTWearerMaintenance) {
			pdRouteTransaction.rejectRTWearerMaintenance(stop.getID());
		}
	}

	/**
	 * Get the {@link InvoiceHeader} payThisAmount from the DB
	 * 
	 * @param invoiceHeaderId the {@link InvoiceHeader} ID
	 * @return the {@link InvoiceHeader} payThisAmount
	 * @throws ServerArchipelException
	 */
	public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
		// The value is read as an object and parsed from its text form. A non-numeric value makes
		// parseDouble throw.
		return Double.parseDouble(HelperService.getObjectByCode("INVOICEHEADER", "PAYTHISAMOUNT", 1, new String[] { "INVOICEHEADER_ID" },
				new Long[] { Long.valueOf(invoiceHeaderId) }).toString());
	}

	public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
		pdRouteTransaction.updateNewRouteForUndeliverableStop(rtIds);

	}

}
