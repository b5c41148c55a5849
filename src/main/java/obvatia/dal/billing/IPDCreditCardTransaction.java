/*
 * Declares the data-access contract for CreditCardTransaction records by extending
 * IPersistenceDelegate bound to that type, then adding status updates, remit-batch and
 * business-unit queries, and lookups that return DTOs from the two ws packages. Every method
 * declares the checked ServerArchipelException, so each caller must catch or propagate it.
 * Statuses are passed as plain int values with no enum, so the compiler accepts any number.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.ws.cardconnect.clientrestws.dto.CreditCardTransactionsInfo;
import obvatia.ws.freedompay.dto.FreedomPayCCTransactionsInfo;

import java.sql.Timestamp;
import java.util.List;

public interface IPDCreditCardTransaction extends IPersistenceDelegate<CreditCardTransaction> {

	/**
	 * First of four overloads that all take the transaction id and the new status. The later ones
	 * add an amount, or an authorization code and reference number, or all three, so the number of
	 * arguments picks the overload.
	 */
	void updateCreditCardTransactionStatus(
			long creditCardTransactionId, 
			int newStatus) throws ServerArchipelException;

	void updateCreditCardTransactionStatus(
			final long creditCardTransactionId, 
			int newStatus, 
			double amount) throws ServerArchipelException;

	void updateCreditCardTransactionStatus(
			final long creditCardTransactionId,
			final int newStatus,
			final String authorizationCode, 
			final String referenceNumber) throws ServerArchipelException;

	void updateCreditCardTransactionStatus(
			final long creditCardTransactionId,
			final int newStatus,
			final String authorizationCode, 
			final String referenceNumber, 
			double amount) throws ServerArchipelException;

	/**
	 * Returns a CreditCardTransaction rather than a boolean, unlike the exists methods below, so
	 * the caller gets an object back despite the name.
	 */
	CreditCardTransaction existCreditCardTransaction(
			final long creditCardTransactionId) throws ServerArchipelException;

	/**
	 * Takes fourteen positional arguments, nine of them String. Swapping any two String arguments
	 * still compiles, so the argument order must match this declaration exactly.
	 */
	void updateCreditCardTransactionInfo(
			final long creditCardTransactionId,
			int newStatus, 
			String authorizationCode, 
			String referenceNumber,
			int resultCode, 
			String resultMessage, 
			Timestamp processedDate, 
			int attempts,
			String cardType, 
			String cardPanLast4, 
			String cardHolderName, 
			String cardExpiration, 
			String gatewayTransactionId,
			String gatewayResponse) throws ServerArchipelException;

	List<CreditCardTransaction> getCollectionForRemitBatch(
			long remitBatchId) throws ServerArchipelException;

	List<CreditCardTransaction> getCollectionOfNewCCTForBU(
			long businessUnitId) throws ServerArchipelException;

	/**
	 * Despite the remit-batch wording in the name, the only argument is a business-unit id.
	 */
	int getNumberOfNewCCTInARemitBatch(long businessUnitId) throws ServerArchipelException;

	void insertPartialRefundARTransaction(long creditCardTransactionId, long settlementLineId) throws ServerArchipelException;

	boolean existsCollectionForRemitBatch(long remitBatchID) throws ServerArchipelException;

	List<ARTransaction> getAllPartialRefundARTransaction(long creditCardTransactionId) throws ServerArchipelException;

	boolean existsCCTForInvoice(long invoiceLineID) throws ServerArchipelException;

	List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(
			final SelectionCriteria selectionCriteria) throws ServerArchipelException;
	
	/**
	 * The four take-payment queries all take a business-unit id but return different types: a list
	 * of Long here, then CreditCardTransactionsInfo lists or a single instance in the next three.
	 */
	List<Long> getCollectionForTakeElectronicPaymentFreedomPay(final long businessUnitId) throws ServerArchipelException;
	List<CreditCardTransactionsInfo> getGroupedCollectionForTakeElectronicPaymentCardConnect(final long businessUnitId) throws ServerArchipelException;
	List<CreditCardTransactionsInfo> getCollectionForTakeElectronicPaymentCardConnect(final long businessUnitId) throws ServerArchipelException;
    CreditCardTransactionsInfo getCreditCardTransactionsInfo(final long businessUnitId) throws ServerArchipelException;

	/**
	 * newStatus and statusfilter are both int and sit next to each other, so passing them in
	 * swapped order compiles without warning, as does swapping the two String arguments after
	 * them.
	 */
	void updateCreditCardTransactionStatuses(final long remitBatchId, final int newStatus, final int statusfilter, final String cardConnectToken, final String cardConnectBatchId,
			final List<CreditCardTransaction> selectedCollection) throws ServerArchipelException;
	
	void updateCreditCardTransactionWhenSuccess(final CreditCardTransaction item) throws ServerArchipelException;
	
	void updateCreditCardTransactionStatusForTransaction(final long remitBatchId, final boolean settlementBatchStarted) throws ServerArchipelException;

	int deleteDuplicateRecords() throws ServerArchipelException;

	List<FreedomPayCCTransactionsInfo> getGroupedCollectionForTakeElectronicPaymentFreedomPay(long businessUnitId) throws ServerArchipelException;
	List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria selectionCriteria) throws ServerArchipelException;

}
