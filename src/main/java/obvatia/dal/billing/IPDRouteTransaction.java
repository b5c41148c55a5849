/*
 * Declares the persistence contract that billing code uses to read and write route transactions.
 * It covers the route check-in screen, invoice adjustments, contract billing, payments and wearer
 * flows, along with bulk status, approval and link updates. It holds signatures only, so every
 * result and side effect comes from the implementing class. Every method declares
 * ServerArchipelException as its sole failure channel. Most calls are keyed by plain long ids for
 * route control, customer, transaction or invoice header; a few take whole RouteTransaction,
 * InvoiceHeader or DTO objects instead.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerSpecialChargeComparable;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOMinInvoiceAmount;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the generic persistence delegate typed to RouteTransaction, so an implementation must
 * also meet whatever that parent declares for this entity, on top of the operations below.
 */
public interface IPDRouteTransaction extends IPersistenceDelegate<RouteTransaction> {
   /**
    * The check-in screen loaders take a SelectionCriteria instead of fixed ids. This one is
    * declared to return a List, while the order and contract variants return ArrayList, so code
    * moved between them must not rely on the concrete list type.
    */
   public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria criteria) throws ServerArchipelException;
   public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria criteria) throws ServerArchipelException;
   /**
    * Returns a count, and the includeInactive flag decides whether inactive rows take part, so the
    * same route control and customer can yield two different totals.
    */
   public int countRouteTransPerCategory(long routeControlId, long customerId, boolean includeInactive) throws ServerArchipelException;
   public void updateRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException;
   public void processRejectedTransForRouteControl(long routeControlId) throws ServerArchipelException;
   public void UpdateTransactionsForNewlyAddedPerson(long transactionId) throws ServerArchipelException;
   /**
    * The result is an int rather than a boolean, so callers receive a number from the
    * implementation, not a yes or no.
    */
   public int hasRouteTransactionInPending(long routeControlId, long customerId) throws ServerArchipelException;
   public List<Long> getRouteTransactionIdsWithSameMaster(RouteTransaction transaction) throws ServerArchipelException;
   /**
    * The int type picks which kind of route transaction to match. It comes last here but first in
    * getRouteTansactionForRouteControl, so argument order differs between these otherwise similar
    * lookups.
    */
   public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(InvoiceHeader invoice, InvoiceLine line, int type) throws ServerArchipelException;
   public RouteTransaction getRouteTansactionForRouteControl(int type, long routeControlId) throws ServerArchipelException;
   public void approveAllTransForRouteControl(long routeControlId) throws ServerArchipelException;
   public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader header) throws ServerArchipelException;
   /**
    * Rows are selected by transTypeId, and the process status to write is passed in rather than
    * fixed, together with an error text.
    */
   public void updateTransWithIHToProcessed(long transTypeId, int processStatus, String error) throws ServerArchipelException;
   /**
    * Works from a TransactionDTO and a contract id and returns a bare long id rather than an
    * entity.
    */
   public long getOldMasterRouteTransactionID(TransactionDTO dto, long contractId) throws ServerArchipelException;
   public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria criteria) throws ServerArchipelException;
   /**
    * This method and the two delivery and quit variants below share the shape (transactionId,
    * processStatus) and return Lists. Each takes the process status as an argument rather than
    * hard-coding it.
    */
   public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long transactionId, int processStatus) throws ServerArchipelException;
   public int getAllApprovedContractTrans(long transactionId) throws ServerArchipelException;
   public void updateRouteContractTransactionStatusAsProcessed(long transactionId, long transTypeId) throws ServerArchipelException;
   public void updateRouteTransactionStatusAsError(long transactionId, String error) throws ServerArchipelException;
   public void updateContractAdjustmentsTransactionsForCheckInScreen(RouteTransaction transaction) throws ServerArchipelException;
   public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long transactionId, int processStatus) throws ServerArchipelException;
   public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling(long transactionId, int processStatus) throws ServerArchipelException;
   /**
    * Applies one approvalStatus value to every transaction in the list. By contrast,
    * updateRouteTransactionsMultipleApprovalStatus takes DTOs and no shared status argument.
    */
   public void updateRouteTransactionsApprovalStatus(List<RouteTransaction> transactions, int approvalStatus) throws ServerArchipelException;
   public boolean isRouteTransactionAlreadyProcessed(RouteTransaction rt, int type) throws ServerArchipelException;
   public int getNumberOfItemsScannedForReturn(long routeControlId) throws ServerArchipelException;
   public long getRouteControlFromRouteTransaction(long transTypeId, long routeControlId) throws ServerArchipelException;
   public long getRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId) throws ServerArchipelException;
   /**
    * All check-in tab counts for a route control come back together in one DTORouteCheckInCounts
    * object.
    */
   public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlId) throws ServerArchipelException;
   public List<RouteTransaction> getApprovedUIServiceTransactions(long routeControlId) throws ServerArchipelException;
   public void updateRouteTransactionStatusAsProcessed(long transactionId) throws ServerArchipelException;
   public boolean existsApplyPaymentTransaction(long invoiceId, long paymentId, long routeId) throws ServerArchipelException;
   public void updateContractAdjustmentsTransactionsForCheckInScreenOnSameDepartment(RouteTransaction transaction) throws ServerArchipelException;
   public boolean hasOpenTransactionsForContract(List<Long> ids) throws ServerArchipelException;
   public ArrayList<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria criteria) throws ServerArchipelException;
   public List<RouteTransaction> getApprovedOneOffTransactions(long routeControlId) throws ServerArchipelException;
   /**
    * Ids arrive as Sets, so duplicates are collapsed before the call. The route control creation
    * date is passed as a double, not a java.sql.Date.
    */
   public List<TransactionDTO> getTransactionsAlreadyUploaded(Set<Long> routeControlIds, Set<Long> stopIds, Set<Long> deliveryPointIds, double routeControlCreationDate) throws ServerArchipelException;
   /**
    * Bulk form of updateRouteTransactionStatusAsProcessed, taking a list of ids in one call.
    */
   public void updateRouteTransactionsStatusAsProcessed(List<Long> routeTransactionIds) throws ServerArchipelException;
   public RouteTransaction getDecreaseWearerInventoryTransaction(long wearerId, long routeControlId) throws ServerArchipelException;
   /**
    * Unlike the single-transaction status updates, this one is keyed by route control id and also
    * stores an int rejection reason.
    */
   public void updateRouteTransactionStatusAsProcessedWithErrorMessage(long routeControlId, String errorMessage, int rejectionReason) throws ServerArchipelException;
   /**
    * Ids come back as Integer here, whereas getRouteTransactionIdsWithSameMaster returns Long ids.
    */
   public List<Integer> getRouteTransactionIDsForStopAndWearerInventory(long stopId, long wearerInventoryId) throws ServerArchipelException;
   public boolean existsInvoiceLineLossAdjustmentTransaction(long routeControlId, long invoiceLineId) throws ServerArchipelException;
   public void setProcessStatusForDuplicatesTransaction(long stopId) throws ServerArchipelException;
   public boolean isRouteTransactionProcessed(long wearerId) throws ServerArchipelException;
   public void updateRouteTransactionsReasonCodeAndRebill(List<RouteTransaction> transactions) throws ServerArchipelException;
   public boolean hasInvoiceAdjustmentsNotApproved(List<Long> idsList) throws ServerArchipelException;
   public void updateRouteTransactionStatusAsProcessedByInvoiceHeaderId(long invoiceHeaderId) throws ServerArchipelException;
   public List<RouteTransactionForCountDTO> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException;
   /**
    * Transactions for the invoice header come back grouped into lists under Long keys.
    */
   public Map<Long,List<TransactionDTO>> getRouteTransactionsForInvoiceAdjust(long invoiceHeaderId) throws ServerArchipelException;
   public List<DTOMinInvoiceAmount> getRouteTransactionsAndInvoiceLinesForProcessedInvoices(List<Long> invoiceHeaderIds, boolean inclusiveInActive) throws ServerArchipelException;

/**
 * The map is keyed by Integer, so each RouteTransactionType is looked up by an int key.
 */
public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException;
   /**
    * Yields one Double per special-charge key for the invoice header. The inclusiveInactive flag
    * controls whether inactive rows are taken into account.
    */
   public Map<CustomerSpecialChargeComparable, Double> getOverAmountsPerSpecialCharge(long invoiceHeaderId, boolean inclusiveInactive) throws ServerArchipelException;
   /**
    * Returns an InvoiceLine, found by invoice header id, an int status and a delivery ticket
    * string.
    */
   public InvoiceLine getInvoiceLineAndRouteTransaction(long invoiceHeaderId, int status, String deliveryTicket) throws ServerArchipelException;
   /**
    * Takes both the old and the new invoice header ids plus a transaction id, all as long, so a
    * swapped pair still compiles.
    */
   public void updateRouteTransactionsInvoiceLineID(long oldInvoiceHeaderId, long newInvoiceHeaderId, long transId)throws ServerArchipelException;
   public void deleteAndRecreateRouteTransactionsForAdjustAllTo0(RouteTransaction transaction) throws ServerArchipelException;
   public void updateInvoiceAdjustmentRouteTransaction(RouteTransaction transaction) throws ServerArchipelException;
   public void updateApprovalStatusRouteTransaction(long transactionId) throws ServerArchipelException;
   public void updateRouteTransactionStringValue10(List<Long> transactionIds) throws ServerArchipelException;
   public List<DTOVertexTaxRecalculationOnWebX> getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(List<Long> invoiceIds) throws ServerArchipelException;
   /**
    * The tax percentage is a double and the account id an int, while the charge and invoice ids
    * are long.
    */
   public void updateRouteTransactionForTaxLine(double taxPcg, int accountId, long chargeId, long invoiceId) throws ServerArchipelException;
   public void updateRouteTransactionsMultipleApprovalStatus(List<DTOServiceRouteTransaction> trans) throws ServerArchipelException;
   /**
    * Counts come back as a list of DTONumber objects, not as a single int.
    */
   public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long routeControlId) throws ServerArchipelException;
   public void rejectRTWearerMaintenance(long transactionId) throws ServerArchipelException;
   public void updateNewRouteForUndeliverableStop(List<Long> ids) throws ServerArchipelException;
   public void deleteRouteTransactionsForFullCreditOnWebX(DTOInvoiceHeaderForInvoiceAdj dto) throws ServerArchipelException;
   /**
    * Matches on route control, customer and exchange charge together; all three are long, so
    * argument order matters.
    */
   public boolean existsApprovedExchangeAdjustmentTransaction(long routeControlId, long customerId, long exchangeChargeId) throws ServerArchipelException;

}
