package obvatia.bl.billing;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import obvatia.bl.MethodObject;
import obvatia.bl.ProcessCreditCardTransactionsInterface;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * What the card gateways share: logging of a run, loading of the transactions, remit batches and
 * the cash application of an approved payment to its invoice or statement.
 */
public abstract class ProcessCreditCardTransactionCommon implements MethodObject, ProcessCreditCardTransactionsInterface
{
	/** Status of a card transaction that was cancelled before it was settled. */
	public static final int STATUS_CANCELLED = 7;

	protected IPDCreditCardTransaction pdCreditCardTransaction;
	protected IPDCashApplication pdCashApplication;
	protected IPDARTransaction pdARTransaction;
	protected IPDARTransactionType pdARTransactionType;
	protected IPDRemitBatch pdRemitBatch;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDCustomer pdCustomer;
	protected IPDBusinessUnit pdBusinessUnit;
	protected BillingService billingService;
	protected AppServerCache appServerCache;

	/**
	 * Cancels the transaction when it is not settled yet; a settled one (status 2 or a refund
	 * status) is left as it is and the refusal is logged.
	 */
	@Override
	public void cancelTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, ARTransactionType arTransType, String remarkText,
			int action, boolean cancelStatement, long buID) throws ServerArchipelException
	{
		// Without a callback object, nothing is reported to a listener.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
		try
		{
			if ( proxyPL != null )
				proxyPL.startProcess();
			// The stored row is reloaded, so the status check below uses the saved status, not the
			// caller's copy.
			pdCreditCardTransaction.load(parentCreditCardTrans);
			// Statuses 2 and above are refused, except 3; lower statuses and 3 are cancelled.
			if ( parentCreditCardTrans.getStatus() >= 2 && parentCreditCardTrans.getStatus() != 3 )
			{
				// Priority 3 shows as an error on the listener; no log file is written.
				addToLog(null, proxyPL, res.getString("msgCannotSave") + " " + getCCTStatusDescription(parentCreditCardTrans.getStatus(), res), 3);
				return;
			}
			// The current authorization code and reference are stored again unchanged.
			updateCreditCardTransactionStatus(parentCreditCardTrans, parentCreditCardTrans.getAuthorizationCode(), parentCreditCardTrans.getTxRefNum());
			// The remark is only written for a saved AR transaction (id above 0) and only when one
			// is given.
			if ( parentCreditCardTrans.getArtransaction() != null && parentCreditCardTrans.getArtransaction().getID() > 0 && remarkText != null )
				pdARTransaction.updateColumn("ARTRANSACTION", "REMARK", parentCreditCardTrans.getArtransaction().getID(), remarkText);
		}
		finally
		{
			if ( proxyPL != null )
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/** Marks the transaction cancelled, keeping the authorization code and reference given. */
	public void updateCreditCardTransactionStatus(CreditCardTransaction cct, String authorizationCode, String referenceNumber) throws ServerArchipelException
	{
		// The database is updated first; if that throws, the object keeps its old status and
		// codes.
		pdCreditCardTransaction.updateCreditCardTransactionStatus(cct.getID(), STATUS_CANCELLED, authorizationCode, referenceNumber);
		cct.setStatus(STATUS_CANCELLED);
		cct.setAuthorizationCode(authorizationCode);
		cct.setTxRefNum(referenceNumber);
	}

	/** Sets the transaction's status and stores it with the gateway's answer text. */
	protected void updateCreditCardTransaction(CreditCardTransaction cct, int status) throws ServerArchipelException
	{
		cct.setStatus(status);
		pdCreditCardTransaction.updateCreditCardTransactionStatus(cct.getID(), status);
		pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION", "RESPCODEMESSAGE", cct.getID(), cct.getRespCodeMessage());
	}

	/**
	 * Writes the line to the log file and to the progress listener; priority -1 writes it
	 * without one, 3 marks an error.
	 */
	public void addToLog(ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL, String line, int priority)
	{
		try
		{
			if ( logProcessing != null )
			{
				// A negative priority writes the line without a priority.
				if ( priority < 0 )
					logProcessing.addMessageLinePlusNewLine(line);
				else
					logProcessing.addMessageLinePlusNewLine(line, priority);
			}
		}
		catch ( ServerArchipelException e )
		{
			// A failed log write is only logged, and the line still reaches the listener.
			ExceptionHandlerServer.handleWithLogOnly(e, line);
		}
		if ( proxyPL != null )
		{
			// Only priority 3 is an error on the listener; every other priority is a plain
			// message.
			if ( priority == 3 )
				proxyPL.setErrorMessage(line);
			else
				proxyPL.setMessage(line);
		}
	}

	/** Writes the exception's message as an error line. */
	public void logException(ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL, Exception e)
	{
		ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res");
		addToLog(logProcessing, proxyPL, res.getString("msgError") + " " + e.getMessage(), 3);
	}

	/** The business unit with the details the card gateways need. */
	public BusinessUnit getBUDetails(long buID) throws ServerArchipelException
	{
		return pdBusinessUnit.loadBUforCreditCard(buID);
	}

	/** The plant of the run: the plant process's, else the business unit's, else the session's. */
	public Plant getProcessPlant(BusinessUnit bu, PlantProcess pp)
	{
		if ( pp != null && pp.getPlant() != null )
			return pp.getPlant();
		if ( bu != null && bu.getPlant() != null )
			return bu.getPlant();
		return getCurrentPlant();
	}

	/** The log of a run: the plant process's log when scheduled, else one named after the action. */
	public ScheduledProcessLogFile createLogFile(Date date, Plant plant, PlantProcess pp, String action) throws ServerArchipelException
	{
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
		if ( pp != null && pp.getProcess() != null )
		{
			long absLogProcessJobID = -1;
			AbsLogProcessJob absLogProcessJob = pp.getAbsLogProcessJob();
			// A log process job id is passed only when the destination is above -1 and not 1;
			// otherwise it stays -1.
			if ( settingLogDestination > -1 && settingLogDestination != 1 && absLogProcessJob != null )
				absLogProcessJobID = absLogProcessJob.getID();
			return new ScheduledProcessLogFile(pp.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(pp.getLastRun()), action, 0,
					absLogProcessJobID, settingLogDestination);
		}
		// Outside a scheduled run, the log is named "CreditCardTransaction" and stamped with the
		// given date.
		return new ScheduledProcessLogFile("CreditCardTransaction", ABSStringUtils.getTimestampToString(new java.sql.Timestamp(date.getTime())), action, 0,
				settingLogDestination);
	}

	/** The title of the run and its date, with the extra text when given. */
	public void createHeaderLog(String title, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Date date, String extra)
	{
		addToLog(logProcessing, proxyPL, title + " " + date + (extra != null ? " " + extra : ""), 1);
	}

	/** Customer number and name, document number, amount and retry count in fixed-width columns. */
	public String createLineInLogFile(Customer cust, CreditCardTransaction cct)
	{
		// The AR transaction's amount comes first, then the card transaction's own, then 0.
		double amount = cct.getArtransaction() != null ? cct.getArtransaction().getAmount() : cct.getAmount() != null ? cct.getAmount() : 0;
		String document = cct.getInvoiceHeader() != null ? String.valueOf(cct.getInvoiceHeader().getInvoiceNumber()) : "";
		return ABSStringUtils.RightPad(cust != null ? String.valueOf(cust.getNumber()) : "", 12, ' ') + " "
				+ ABSStringUtils.RightPad(cust != null ? cust.getName() : "", 30, ' ') + " "
				+ ABSStringUtils.RightPad(document, 20, ' ') + " "
				+ ABSStringUtils.RightPad(getFormat().format(amount), 10, ' ') + " "
				+ ABSStringUtils.RightPad(String.valueOf(cct.getRetryTrace()), 4, ' ');
	}

	/** Amounts in the logs: two decimals. */
	public NumberFormat getFormat()
	{
		// A new instance per call, since DecimalFormat is not thread-safe; 12.5 prints as "12.50".
		return new DecimalFormat("0.00");
	}

	/** Loads the transaction with its business unit and bill-to customer. */
	public void loadInfoCreditCardTransaction(BusinessUnit bu, CreditCardTransaction cct) throws ServerArchipelException
	{
		pdCreditCardTransaction.load(cct);
		cct.setBusinessUnit(bu);
		// The bill-to customer of the AR transaction comes first. When neither link is set, the
		// customer is left as it was.
		if ( cct.getArtransaction() != null && cct.getArtransaction().getBillToCustomerLinK() != null )
			cct.setCustomer(pdCustomer.loadCustInfoForCCT(cct.getArtransaction().getBillToCustomerLinK().getID()));
		else if ( cct.getBillToCustomerLink() != null )
			cct.setCustomer(pdCustomer.loadCustInfoForCCT(cct.getBillToCustomerLink().getID()));
	}

	/** The id of the remit batch status with the code ("RB" statuses). */
	public long getRemitStatus(String code) throws ServerArchipelException
	{
		return appServerCache.getStatusID("RB", code, getCurrentLocale());
	}

	/** The text of a card transaction status (resource key cctStatus plus the status). */
	public String getCCTStatusDescription(int status, ABSResourceBundle res)
	{
		// Status 7, for example, reads resource key "cctStatus7".
		return res.getString("cctStatus" + status);
	}

	/**
	 * The transactions' ids per remit batch of their AR transactions; those without a batch go
	 * under one new (unsaved, id -1) batch.
	 */
	public HashMap<RemitBatch, List<Long>> buildTransactionsHashMap(List<CreditCardTransaction> transactions)
	{
		// Batches are keyed by id here, so transactions with the same batch id share one
		// RemitBatch key object.
		Map<Long, RemitBatch> batches = new HashMap<>();
		// Batches keep the order in which they are first met, and each list keeps the order of the
		// input.
		HashMap<RemitBatch, List<Long>> result = new LinkedHashMap<>();
		for ( CreditCardTransaction cct : transactions )
		{
			RemitBatch rb = cct.getArtransaction() != null ? cct.getArtransaction().getRemitBatch() : null;
			long rbID = rb != null ? rb.getID() : -1;
			// Ids of 0 or less get a new unsaved batch, one per distinct id.
			RemitBatch key = batches.computeIfAbsent(rbID, id -> id > 0 ? new RemitBatch(id) : new RemitBatch());
			result.computeIfAbsent(key, k -> new ArrayList<>()).add(cct.getID());
		}
		return result;
	}

	/** Sets the payment discount of the debit's document and the amount to apply (open amount less the discount). */
	public void fillARTransactionDiscount(ARTransaction debit) throws ServerArchipelException
	{
		double discount = 0;
		InvoiceHeader ih = debit.getInvoiceHeader();
		if ( ih != null && ih.getID() > 0 )
		{
			pdInvoiceHeader.getDiscountInfoFromIHEI(ih);
			// Without a currency, two decimals are used.
			int decimals = debit.getCurrency() != null ? debit.getCurrency().getInvoiceAmountDecimals() : 2;
			// For example, an open amount of 250.00 with a 2% payment discount gives 5.00 discount
			// and 245.00 to apply.
			discount = ABSNumberUtils.round(debit.getAmountOpen() * ih.getPaymentDiscount() / 100.0, decimals);
		}
		debit.setDiscount(discount);
		debit.setAppliedAmount(debit.getAmountOpen() - discount);
	}

	/** Applies the payment to the open debits of the invoice of the transaction. */
	public void applyCashForInvoice(ScheduledProcessLogFile logProcessing, CreditCardTransaction cct, double appliedAmount, double paymentARTransAmount,
			byte cashApplicationOrigin) throws ServerArchipelException
	{
		applyCashToOpenDebits(logProcessing, cct, appliedAmount, paymentARTransAmount, cashApplicationOrigin);
	}

	/** Applies the payment to the open debits of the statement of the transaction. */
	public void applyCashForStatement(CreditCardTransaction cct, double appliedAmount, double paymentARTransAmount, byte cashApplicationOrigin)
			throws ServerArchipelException
	{
		applyCashToOpenDebits(null, cct, appliedAmount, paymentARTransAmount, cashApplicationOrigin);
	}

	/**
	 * The open debits (positive amounts) of the document get their open amount less discount;
	 * the rest of the payment stays on the payment as the difference.
	 */
	private void applyCashToOpenDebits(ScheduledProcessLogFile logProcessing, CreditCardTransaction cct, double appliedAmount, double paymentARTransAmount,
			byte cashApplicationOrigin) throws ServerArchipelException
	{
		// Nothing is applied when the amount already applied covers the payment.
		if ( appliedAmount >= paymentARTransAmount )
			return;
		List<ARTransaction> debits = new ArrayList<>();
		// The transaction must have a document, and an AR transaction with a currency.
		for ( ARTransaction debit : pdARTransaction.getOpenDebitArtransForCCTAcceptPayment(cct.getInvoiceHeader().getID()) )
		{
			// Debits of zero or less are skipped.
			if ( debit.getAmount() <= 0 )
				continue;
			fillARTransactionDiscount(debit);
			debits.add(debit);
			appliedAmount += debit.getAppliedAmount();
		}
		if ( debits.isEmpty() )
		{
			// Coming from applyCashForStatement, both the log and the listener are null, so this
			// message is not written anywhere.
			addToLog(logProcessing, null, ABSResourceBundle.getBundle("CreditCardTransaction_Res").getString("msgNoTransactionFound"), 2);
			return;
		}
		// For example, a 100.00 payment against 120.00 of debits to apply gives -20.00.
		double difference = ABSNumberUtils.round(paymentARTransAmount - appliedAmount, cct.getArtransaction().getCurrency().getInvoiceAmountDecimals());
		billingService.applyCash(debits, cct.getArtransaction().getID(), difference, false, null, cashApplicationOrigin);
	}
}
