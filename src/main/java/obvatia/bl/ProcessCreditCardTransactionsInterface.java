package obvatia.bl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.RemitBatch;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

/**
 * What the server does with credit card transactions through one card gateway: cancel, refund,
 * resend and settle them, and check or reset the gateway credentials.
 */
public interface ProcessCreditCardTransactionsInterface
{
	/**
	 * Cancels the given card transaction; the remark text is passed on with it.
	 */
	public void cancelTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType,
			String remarkText, int action, boolean cancelStatement, long buID) throws ServerArchipelException;

	/**
	 * Refunds the listed transactions, given by ID; refundAmount is passed next to fullRefund for
	 * the case that is not a full refund.
	 */
	public void refundTransactions(CallbackObject pl, ArrayList<Long> transactions, long buID, ArrayList<ARTransaction> refundARTrans,
			boolean fullRefund, double refundAmount, String remark, PlantProcess pp, String dialogCode) throws ServerArchipelException;

	/**
	 * Sends the listed transactions of the remit batch, given by ID, to the gateway again.
	 */
	public void resendBatch(CallbackObject pl, ArrayList<Long> transactions, long buID, RemitBatch remitBatch, PlantProcess pp,
			String dialogCode) throws ServerArchipelException;

	/** Settles the transactions of each remit batch; returns how many were settled. */
	public int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp,
			ScheduledProcessLogFile logProcessing) throws ServerArchipelException;

	/**
	 * The credentials come as a persistent object of the type the implementation expects.
	 */
	public <T extends PersistentObject> void resetPassword(T creditCardDto) throws ServerArchipelException;

	/** Checks the credentials with the gateway; returns its answer. */
	public <T extends PersistentObject> String testCredentials(T creditCardDto) throws ServerArchipelException;

	/**
	 * The scheduled run of the plant process over the gateway's open transactions; a gateway
	 * that keeps no open transactions between runs has none to process.
	 */
	public default void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException
	{
	}
}
