/*
 * Declares the persistence operations for ARTransaction beyond the inherited delegate methods.
 * These cover lookups of open, debit and credit transactions by customer, invoice, statement, date
 * range and selection criteria. They also cover applying, unapplying and reversing payments,
 * transferring transactions to another bill-to debtor, and resetting export and processing flags
 * on lists of transactions.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.billing.ProcessCreditCardTransactionElectronicPayment.Amount;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import obvatia.bl.billing.ARTransaction;
import obvatia.dal.IPersistenceDelegate;

/**
 * Every method here reports failure as ServerArchipelException. Several take or return a raw
 * ArrayList, List or HashMap, whose element types the signature does not fix, so callers must
 * cast.
 */
public interface IPDARTransaction extends IPersistenceDelegate<ARTransaction>
{

	/**
	 * The route transaction type is an int, while the route control, customer and invoice are
	 * identified by long ids.
	 */
	ARTransaction getPaymentARTransactionfromRouteTransaction(int routeTransactionType, long routeControlID, long delToCustomerID, long invoiceID) throws ServerArchipelException;

	/**
	 * Takes the surplus as a double along with the list of cash delay transactions, and answers
	 * only yes or no.
	 */
	boolean canCloseCashDelaysTransactions(long customerID, long arTypeID, double surplus, long invoiceARTransactionID, List<ARTransaction> cashDelays) throws ServerArchipelException;

	List<ARTransaction> getOpenPaymentsARTransactionListForCustomerID(long customerID) throws ServerArchipelException;

	double getNotInBalanceAmount(long arTransID) throws ServerArchipelException;

	long getARTransactionIDByInvoiceHeaderId(long invoiceHeaderID) throws ServerArchipelException;

	void storeDetailsInProcessBCI(ARTransaction at) throws ServerArchipelException;

	long verifyIfAnyOtherTransactionExist(long businessUnitID, long arTransactionTypeID, String debitCredit, long originalARTransactionID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList; the variant for web RCI below takes the same criteria and returns a
	 * typed List<ARTransaction>.
	 */
	ArrayList getARTransForAragingControl(SelectionCriteria sc) throws ServerArchipelException;

	List<ARTransaction> getARTransForAragingControlForWebRCI(SelectionCriteria sc) throws ServerArchipelException;

	void updateRemitBatchForARTrans(long arTransactionID, long remitBatchID) throws ServerArchipelException;

	long getMaxInvNumberForDebitsInApplyCash(List<Long> debitIDs) throws ServerArchipelException;

	ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException;

	ArrayList<ARTransaction> getAllChildTransactions(long parentID, int exportStatus) throws ServerArchipelException;

	/**
	 * The list is raw; the simple flag chooses between variants of the reset, and
	 * resetExportedFlagOther takes an int export system instead.
	 */
	void resetExportedFlag(ArrayList transactions, boolean simple) throws ServerArchipelException;

	/** The open debit amounts of the invoice per kind of amount (the card payments' Amount: charge, total, line total, line tax). */
	Map<Amount, Double> getOpenDebitAmountPerInvoice(long invoiceHeaderID) throws ServerArchipelException;

	/** As getOpenDebitAmountPerInvoice, for a statement. */
	Map<Amount, Double> getOpenDebitAmountPerStatement(long statementHeaderID) throws ServerArchipelException;

	List<ARTransaction> getOpenDebitArtransForCCTAcceptPayment(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Takes a Language besides the criteria and the business unit flag.
	 */
	ArrayList getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, boolean allBusinessUnits, Language language) throws ServerArchipelException;

	/**
	 * allBusinessUnits, withInvoices, withStatements and positiveOnly filter the result, and
	 * webUserID is passed as well.
	 */
	ArrayList<ARTransaction> getOpenDebitARTransactions(long customerID, boolean allBusinessUnits, boolean withInvoices, boolean withStatements, boolean positiveOnly, long webUserID) throws ServerArchipelException;

	/**
	 * Like getOpenDebitARTransactions, with a java.sql.Date range, and with onlyOpen as a flag
	 * instead of only open transactions.
	 */
	ArrayList<ARTransaction> getDebitARTransactions(long customerID, Date fromDate, Date toDate, boolean allBusinessUnits, boolean withInvoices, boolean onlyOpen, boolean positiveOnly, long webUserID) throws ServerArchipelException;

	/**
	 * The credit counterpart of getDebitARTransactions, with no invoice, statement, positive-only
	 * or web user parameters; it returns a raw ArrayList.
	 */
	ArrayList getCreditARTransactions(long customerID, Date fromDate, Date toDate, boolean allBusinessUnits, boolean onlyOpen) throws ServerArchipelException;

	List<CashApplication> getDebitsForCredit(long creditID, long billToCustomerID, String remitIdentification, Date date, long businessUnitID) throws ServerArchipelException;

	List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits) throws ServerArchipelException;

	/**
	 * Overloads the method below with a languageID.
	 */
	List<CashApplication> getCreditsForDebit(long debitID, long languageID) throws ServerArchipelException;

	List<CashApplication> getCreditsForDebit(long debitID) throws ServerArchipelException;

	ArrayList getAppliedDebits(long creditID, long remitBatchID) throws ServerArchipelException;

	/**
	 * The raw HashMap parameter carries the debit transactions with neutralizing write-offs;
	 * unapplySelectedPayment narrows the same operation to one debit and one cash application.
	 */
	void unapplyPayment(long paymentID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException;

	/**
	 * recordNsfFee and remark are passed along with the reversal transaction type.
	 */
	void reversePayment(long paymentID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException;

	boolean isPaymentReversed(long paymentID) throws ServerArchipelException;

	void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException;

	long getARTransBillToCustID(long invoiceNumber) throws ServerArchipelException;

	ArrayList<ARTransaction> findPaymentsForStatement(long statementNumber) throws ServerArchipelException;

	void checkStatementForApply(InvoiceHeader statement) throws ServerArchipelException;

	/**
	 * documentType and filterForBU are ints, and loadArtrans is a flag.
	 */
	ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long documentNumber, int documentType, long businessUnitID, boolean loadArtrans, int filterForBU) throws ServerArchipelException;

	/**
	 * Takes the AR transaction ids and the invoice header ids as separate lists, together with the
	 * new debtor id, and returns a Customer.
	 */
	Customer updateForTransferBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceHeaderIDs) throws ServerArchipelException;

	List<ARTransaction> getOpenARTransactionsIdList(long delToCustomerID) throws ServerArchipelException;

	boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException;

	int checkOpenARTransactionsForCustomer(long customerID) throws ServerArchipelException;

	ArrayList getPaymentForUnapply(long paymentID) throws ServerArchipelException;

	void unapplySelectedPayment(long debitID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException;

	ArrayList getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException;

	boolean existsARTransactions(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getWriteOffTransaction(long arTransactionID, boolean credit) throws ServerArchipelException;

	ArrayList getARTransactionsForOpenChargesInApplyCash(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getARTransactionForComboBox(long arTransactionID) throws ServerArchipelException;

	void resetExportedFlagOther(ArrayList transactions, int exportSystem) throws ServerArchipelException;

	boolean hasCustomerOpenPayments(long customerID) throws ServerArchipelException;

	boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException;

	boolean hasIssuedTransactions(long customerID, String cardNumber) throws ServerArchipelException;

	double getRemainingBalance(long arTransactionID) throws ServerArchipelException;

	/**
	 * raVersion is a double.
	 */
	List<InvoiceDTO> getOpenedInvoices(List<Long> customerIDList, double raVersion) throws ServerArchipelException;

	/** The debtor's outstanding cash on delivery transactions of the customer. */
	ArrayList<ARTransaction> getOutstandCashDelayTransactions(long debtorID, long customerID) throws ServerArchipelException;

	/** The debtor's debit transactions still open that date from before the date. */
	List<ARTransaction> getOpenTransactionsBefore(long debtorID, Date date) throws ServerArchipelException;
}
