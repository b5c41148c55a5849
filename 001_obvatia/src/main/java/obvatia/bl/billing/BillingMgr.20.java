package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.rest.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;
import obvatia.bl.rest.RouteDocumentGeneratorResponseDTO;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.exceptions.gateway.RestWebServicesException;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private HelperService helperService;
	private IPDRouteControl pdRouteControl;
	private IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDStop pdStop;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDReasonCode pdReasonCode;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;

	private RouteControlFinalizationService routeControlFinalizationService;

	private AutomatedRouteDocumentGeneratorService generatorService;

	@Override
	public List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException {
		return pdPlantInvoiceFrequency.getInvoiceFrequenciesForCurrentPlant();
	}

	@Override
	public Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException {
		return pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl);
	}

	@Override
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		return pdRouteTransaction.existsInvoiceLineLossAdjustmentTransaction(stopID, wearerInventoryID);
	}

	@Override
	public boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException {
		return pdRouteControl.isRouteControlSettled(routeControlID);
	}

	@Override
	public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
		return pdRouteControl.getRouteControlsWithAttachedInvoiceForCustomer(customerID, routeIDs);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException {
		return billingService.approvePrice(tableName, recordId, timestamp);
	}
	
	@Override
	public List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException{
		// The list from the first call gets the second call's results appended in place. It must
		// therefore be a mutable list. The result holds the type-2 entries first, then the type-9
		// entries, and duplicates are not removed.
		List<RouteTransactionType> data = genericLoadAll(2L, RouteTransactionType.class);
		data.addAll(genericLoadAll(9L, RouteTransactionType.class));
		return data;
	}
	
	public int getRouteControlSettlementstatus(long rcID) throws ServerArchipelException {
		// The first SETTLEMENTSTATUS found for this route control is narrowed from long to int.
		// This assumes status codes fit in an int.
		return (int)helperService.getFirstID("ROUTECONTROL","SETTLEMENTSTATUS","ROUTECONTROL_ID",rcID);
	}

	@Override
	public boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException{ 
		return pdARTransaction.isArTransHugeDebtorWithActiveDelCustomer(customerID);
	}

	@Override
	public ArrayList getStatementsForCustomerFinancialDetails(long fromDate,long customerID,boolean allBusinessUnits) throws ServerArchipelException{
		return pdInvoiceHeader.getStatementsForCustomerFinancialDetails(ABSDateUtils.fromLongToDate(fromDate), customerID, allBusinessUnits);
	}
	
	@Override
	public List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria sc) throws ServerArchipelException {
		return pdCreditCardTransaction.getCreditCardTransactionList(sc);
	}

	@Override
	public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList) throws ServerArchipelException{
		return billingService.getDTOBlockSettlement(routeControlIDList);
	}

	@Override
	public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(long routeControlId) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceHeaderForInvoiceAdjustementsFromWebX(routeControlId);
	}

	@Override
	public List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long routeControlId, boolean showAdjustedLinesOnly, boolean showTaxLines)
			throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceLinesForInvoiceAdjustmentsFromWebX(routeControlId, showAdjustedLinesOnly, showTaxLines);
	}

	@Override
	public Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
		// Each row from the DAL is mapped to a type and counted. A type only appears as a key if
		// at least one row maps to it, so callers must handle a missing key as zero. The parallel
		// stream does not change the counts, because groupingBy with counting gives the same
		// totals in any order.
		return pdRouteTransaction.getCountsForReviewedDialog(routeControlId).parallelStream().collect(Collectors.groupingBy(RouteTransactionForCountDTO::mapToType, Collectors.counting()));
	}

	@Override
	public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException {
		return pdRouteTransaction.getRTTypesForAddModifyDialog();
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public long createRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId) throws ServerArchipelException {
		// The approver is always the current session user, and the approval time is the server's
		// local time. Both overwrite whatever the caller set on obj before it is saved.
		long sysUserID = getSession().getSysUserProfile().getID();
		obj.setApprovedBySystemUserID(sysUserID);
		obj.setApprovalTimestamp(LocalDateTime.now());

		// The new transaction is created before the additional WebX update and before the original
		// is marked. All three steps commit together, so a failure rolls back the new row too.
		long id = pdRouteTransaction.create(obj);
		billingService.updateRouteTransactionAdditionalFromWebX(Arrays.asList(obj), false);

		// The original route transaction's approval status is updated only after its replacement
		// is stored.
		pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);

		return id;
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void storeRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId) throws ServerArchipelException {
		long sysUserID = getSession().getSysUserProfile().getID();
		obj.setApprovedBySystemUserID(sysUserID);
		obj.setApprovalTimestamp(LocalDateTime.now());

		// Same order as createRouteTransactionFromWebX, but this updates the existing
		// invoice-adjustment row instead of inserting a new one.
		pdRouteTransaction.updateInvoiceAdjustmentRouteTransaction(obj);
		billingService.updateRouteTransactionAdditionalFromWebX(Arrays.asList(obj), false);

		pdRouteTransaction.updateApprovalStatusRouteTransaction(origRouteTransactionId);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException {
		pdRouteTransaction.updateRouteTransactionStringValue10(routeTransactionRebillIDList);
	}

	@Override
	public List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException {
		return pdReasonCode.getAdjustmentReasonCodes(filterTransaction);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		billingService.processAdjustAllTo0(routeTransaction);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RouteDocumentGeneratorResponseDTO startInvoiceProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException, RestWebServicesException {
		return generatorService.startInvoiceProcessService(request);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException {
		return billingService.cancelFullCreditTransaction(invoiceHeaderDto);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateOrdersReview(long routeControlID) throws ServerArchipelException {
		pdRouteControl.updateOrdersReview(routeControlID);
	}
	
	@Override
	public boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException {
		return pdRouteControlExtraInfo.areRouteControlsFinalized(routeControlIDs);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RouteDocumentGeneratorGetStatusResponseDTO startRouteControlStatusVerificationProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException {
		return generatorService.getRouteControlStatusService(request);
	}

	@Override
	public List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopID) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoicesWithSignaturePerStop(stopID);
	}

	@Override
	public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
		return billingService.getInvoiceHeaderPayThisAmount(invoiceHeaderId);
	}

	@Override
	public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID) throws ServerArchipelException {
		return pdRouteTransaction.getDTOCountsOfRouteTransactionsToBeCancelledList(stopID);
	}

	@Override
	public boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException {
		// Settlement status 1 is treated as "not started". Any other value, including a status
		// that has changed since it was last read, returns false.
		return pdRouteControl.getUpdatedSettlementStatus(routeControlID) == 1;
	}

	/**
	 * Returns the undeliverable stops that were found, whether or not any update ran. An empty
	 * result means nothing was changed.
	 */
	@Override
	public List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
		// find the undeliverable stop(s) with wrong new_route_ID
		List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);

		// perform the processing with a new transaction
		if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
			// Called through the proxy, not on this, so the REQUIRES_NEW transaction on
			// updateNewRouteForUndeliverableStop takes effect. A direct self-call would skip the
			// proxy, and the update would run inside this method's transaction with none of its
			// own.
			runThroughProxy(this).updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverableWithWrongNewRoute));
		}
		
		return undeliverableWithWrongNewRoute;
		
	}
	
	/**
	 * Runs in a separate transaction that commits on its own. The corrected new route stays saved
	 * even if the calling transaction later rolls back.
	 */
	@Override
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException {
		billingService.updateNewRouteForUndeliverableStop(rtIds);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public RouteDocumentGeneratorResponseDTO startRouteFinalizationProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException, RestWebServicesException {
		return generatorService.startRouteFinalizationProcessService(request);
	}
	
	@Override
	public Long getMinutesInProgressForActiveFinalization(long routeControlID) throws ServerArchipelException {
		return routeControlFinalizationService.getMinutesInProgressForActiveFinalization(routeControlID);
	}
}
