/*
 * Settles and refunds credit card transactions through a USAEpayService client built from the
 * plant's stored credit card settings, then records the outcome on credit card transactions, AR
 * transactions, remit batches and cash applications. For settling, processCreditCardTransactions
 * loads the unsettled transactions and passes each one alone to settleTransactions, which calls
 * the service and, on approval, hands the response to processARTransactionsAfterSettleRun to store
 * it, link the AR transaction to one shared remit batch and apply the payment. For refunds,
 * refundTransactions sends each stored reference number to the service, updates the status and
 * then uses processARTransactionsAfterRefundRun to create the refund records and unapply or apply
 * cash. Both flows write to a ScheduledProcessLogFile and, when a callback is given, to a progress
 * listener.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.plant.IPDPlantCreditCardEBC;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.ws.usaepay.USAEpayService;

import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ProcessCreditCardTransactionUSAEPay extends ProcessCreditCardTransactionCommon {
	
	/**
	 * Supplies the server version passed to every USAEpayService this class builds, in
	 * getWebServiceClient and in testCredentials.
	 */
	private ServerVersionCheckMgr serverVersionCheckMgr;
	
	/**
	 * Loads the PlantCreditCardEBC of the current business unit's plant and wraps it in a new
	 * client on each call. Any failure while loading or building returns null;
	 * processCreditCardTransactions reads null as a plant that is not configured for credit cards.
	 */
	public USAEpayService getWebServiceClient() { 
		
		try {
			PlantCreditCardEBC creditCardDto = billingService.genericLoad(getCurrentBusinessUnit().getPlant().getID(), PlantCreditCardEBC.class);
			
			return new USAEpayService(creditCardDto, serverVersionCheckMgr.getServerVersion());
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void resendBatch(CallbackObject pl, ArrayList<Long> transactions, long buID, RemitBatch remitBatch, PlantProcess pp, String dialogCode) throws ServerArchipelException {
	
	}
	
	
	
	/**
	 * Writes one customer and transaction line at level -1 and then advances the bar by one, so
	 * proxyPL must not be null.
	 */
	protected void writeLineInLog(ProxyCallbackProgressListener proxyPL,  ScheduledProcessLogFile logProcessing, Customer cust, CreditCardTransaction cct){
		String lineForLog=createLineInLogFile(cust, cct);
		
		addToLog(logProcessing, proxyPL, lineForLog, -1);
		
		proxyPL.incrementBar();
	}
	


	/**
	 * 
	 * The process to settle credit card transactions
	 */
	@Override
	public void processCreditCardTransactions(PlantProcess plantprocess) throws ServerArchipelException {

		ScheduledProcessLogFile logProcessing = null;
		ABSResourceBundle res=ABSResourceBundle.getBundle("CreditCardTransaction_Res");
		
		// Built before the try so that a missing configuration can be reported in the log file
		// created just below.
		USAEpayService wsClient = getWebServiceClient();
		
		try {
			logProcessing=createScheduledProcessLogFile(plantprocess);
			

			// Without a client the error is logged at level 3, the plant process gets status 3 and
			// nothing is queried; the finally block still runs.
			if (wsClient == null){
				if (logProcessing!=null){
					logProcessing.addMessageLinePlusNewLine(res.getString("msgErrorPlantNotConfiguredForUsingCreditCard"), 3);
					logProcessing.end();
					plantprocess.setStatus(3);
				}
				return;
			}

	
			createHeaderLog(res.getString("settleCreditCard1"), null, logProcessing, Date.valueOf(LocalDate.now()), null);
		
			SelectionCriteria sc = new SelectionCriteria();
			// Only rows matching both the unSettled and the origin condition are settled here.
			sc.addCondition("unSettled", 1,"", 9);
			sc.addCondition("origin", 2, 2, 9);
			ArrayList<CreditCardTransaction> ccTransactions = billingService.genericGetAll(sc, CreditCardTransaction.class);

			// Running counters for the batch summary, kept across all transactions; remit stays
			// null until the first transaction is handled.
			int authorized = 0;
			RemitBatch remit = null;
			double totalBatchAmount = 0.0;
			double totalBatchAuthorizedAmount = 0.0;
			
			// Each transaction is wrapped in its own one-element list, so buildTransactionsHashMap
			// yields a map with one remit batch key and that transaction's ID.
			for (CreditCardTransaction c : ccTransactions) {
				List<CreditCardTransaction> trans = new ArrayList<CreditCardTransaction>();
				trans.add(c);
				
				HashMap<RemitBatch, List<Long>> cctsPerRB = buildTransactionsHashMap(trans);
				
				pdBusinessUnit.loadInfo(c.getBusinessUnit());
				
				// Only the first transaction decides the batch: a key with a negative ID creates a
				// new batch, otherwise the stored batch is loaded. Every later transaction reuses
				// this same batch.
				if (remit == null){
					remit = getRemitBatch(cctsPerRB, getBUDetails(c.getBusinessUnit().getID()), c); 
				}
				
				// The total grows by the AR amount of every transaction, approved or not, and is
				// written to the batch each time; for amounts 10.00 and 25.50 the stored total
				// goes 10.0, then 35.5.
				totalBatchAmount += c.getArtransaction().getAmount();
				pdRemitBatch.updateRBTotalAmount(remit.getID(), totalBatchAmount);
				
				// Moves the ID list of the map's only key onto the shared remit batch, so that
				// settleTransactions can find the batch for this transaction.
				ArrayList<Long> art = (ArrayList<Long>) ((HashMap<RemitBatch, List<Long>>)cctsPerRB).get(cctsPerRB.keySet().iterator().next());
				// Clearing before the put matters when the original key is not the shared batch:
				// otherwise the map would hold two entries and settleTransactions would send the
				// ID of whichever entry the iterator returns first.
				cctsPerRB.clear();
				cctsPerRB.put(remit, art);

				// A null callback means settleTransactions writes only to logProcessing and
				// creates no progress listener.
				int result = settleTransactions(null, cctsPerRB, c.getBusinessUnit().getID(), plantprocess, logProcessing);
	
				// Only an approved result (1) counts as authorized here. An empty response
				// comes back as 3.
				if (result == 1){
					authorized ++;
					
					// The authorized amount also comes from the stored AR amount, not the
					// response; e.g. three transactions of 20, 25 and 15 with the first two
					// approved give 60 in total and 45 authorized.
					totalBatchAuthorizedAmount += c.getArtransaction().getAmount();
				}
			}

			// no batch exists when there was nothing to settle
			if (remit != null){
				// Only reached when at least one transaction was loaded, because remit is set on
				// the first loop pass.
				addBatchInfoToLog(logProcessing, ccTransactions, authorized, remit, totalBatchAmount, totalBatchAuthorizedAmount, res);
			}
		}  catch (RuntimeException e){  
			// Runtime exceptions leave unlogged and without a status change; the finally block
			// still ends the log.
			throw e;
			
		}   catch (Exception e) {
			
			// Other exceptions are logged at level 3, mark the plant process with status 3 and are
			// passed to the server exception handler instead of being thrown.
			if (logProcessing!=null){
				logProcessing.addMessageLinePlusNewLine(res.getString("msgError")+" "+e.getMessage(),3);
				plantprocess.setStatus(3);
			}
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
		}
		finally{
			if (logProcessing!=null){
				logProcessing.end();
			}
			
		}
		
	}
	
	
	/**
	 * Builds four summary lines by padding each label and value with spaces through RightPad
	 * (labels to 42 or 30, values to 20 or 10). The failed count and amount are derived, not
	 * counted: with 5 transactions, 3 authorized, a total of 100.0 and 70.0 authorized, the failed
	 * line shows 2 and 30.0.
	 */
	public void addBatchInfoToLog(ScheduledProcessLogFile logProcessing, ArrayList<CreditCardTransaction> ccTransactions, int authorized, RemitBatch remit,
			double totalBatchAmount, double totalBatchAuthorizedAmount, ABSResourceBundle res) throws ServerArchipelException {
		String batchLine = ABSStringUtils.RightPad(res.getString("RemitBatchNumber"),
				42, ' ') + " " + ABSStringUtils.RightPad(
						String.valueOf(remit.getBatchNumber()), 20, ' ');

		String totalLine = ABSStringUtils.RightPad(res.getString("TotalNumber"), 42,
				' ')
				+ " "
				+ ABSStringUtils.RightPad(String.valueOf(ccTransactions.size()), 10,
						' ')
				+ " "
				+ ABSStringUtils.RightPad(res.getString("TotalAmount"), 30, ' ')
				+ " " + ABSStringUtils.RightPad(String.valueOf(totalBatchAmount), 10,
						' ');

		String authorizedLine = ABSStringUtils.RightPad(res.getString("AuthorizedNumber"),
				42, ' ')
				+ " "
				+ ABSStringUtils.RightPad(String.valueOf(authorized), 10, ' ')
				+ " "
				+ ABSStringUtils.RightPad(res.getString("TotalAuthorizedAmount"),
						30, ' ')
						+ " "
						+ ABSStringUtils.RightPad(String.valueOf(totalBatchAuthorizedAmount),
								10, ' ');

		String failedLine = ABSStringUtils.RightPad(res.getString("FailedNumber"), 42,
				' ')
				+ " "
				+ ABSStringUtils.RightPad(
						String.valueOf(ccTransactions.size() - authorized), 10, ' ')
				+ " "
				+ ABSStringUtils.RightPad(res.getString("TotalFailedAmount"), 30, ' ')
				+ " "
				+ ABSStringUtils.RightPad(
						String.valueOf(totalBatchAmount - totalBatchAuthorizedAmount),
						10, ' ');

		logProcessing.addMessageLinePlusNewLine(batchLine);
		logProcessing.addMessageLinePlusNewLine(totalLine);
		logProcessing.addMessageLinePlusNewLine(authorizedLine);
		logProcessing.addMessageLinePlusNewLine(failedLine);
	}
	
	
	/**
	 * Attaches the process job's ID only when the plant's log destination setting is above -1 and
	 * not 1; for setting 1, for -1, or with no job, the ID passed on stays -1.
	 */
	public ScheduledProcessLogFile createScheduledProcessLogFile(PlantProcess plantprocess) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		// The log is named after the process's log file name and stamped with the plant process's
		// last run time as a string.
		ScheduledProcessLogFile logProcessing=new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()),
				null, 0, absLogProcessJobID, settingLogDestination);

		logProcessing.addMessageLinePlusNewLine("");
		return logProcessing;
	}
	
	
	@Override
	public void refundTransactions(CallbackObject pl, ArrayList<Long> transactions
			 , long buID, ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, PlantProcess pp, String dialogCode) throws ServerArchipelException {
		
		ABSResourceBundle res=ABSResourceBundle.getBundle("CreditCardTransaction_Res");
		
		ProxyCallbackProgressListener proxyPL=null;
		
		// The listener is always created here, so the finally block can call endProcess without a
		// null check.
		proxyPL = new ProxyCallbackProgressListener(pl);
		
		ScheduledProcessLogFile logProcessing=null;
		
		USAEpayService wsClient = getWebServiceClient();
		
		try{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			BusinessUnit bu=getBUDetails(buID);
			Date currentDate=Date.valueOf(LocalDate.now());
			
			Plant plant=getProcessPlant(bu, pp);
			
			// The refund log is created for the plant resolved from the business unit and plant
			// process, under the "Refund" label.
			logProcessing=createLogFile(currentDate, plant, pp, "Refund");
			
			createHeaderLog(res.getString("settleCreditCard26"), proxyPL, logProcessing, currentDate, null);
			
			addToLog(logProcessing, null, res.getString("msgTransTypeR"), 5);
			
			Customer cust=null;
			
			// Each ID is loaded fresh, and its customer is read through the AR transaction's
			// bill-to link before the log line is written.
			for (Long transactionID : transactions) {
				CreditCardTransaction creditCardTransaction=new CreditCardTransaction(transactionID);
				
				pdCreditCardTransaction.loadInfo(creditCardTransaction);
				
				cust=pdCustomer.loadCustInfoForCCT(creditCardTransaction.getArtransaction().getBillToCustomerLinK().getID());
				creditCardTransaction.setCustomer(cust);
				
				writeLineInLog(proxyPL, logProcessing, cust, creditCardTransaction);
				
				addToLog(logProcessing, proxyPL, res.getString("msgSendToEBiz"), 1);
				// The stored reference number is parsed as a decimal integer; a non-numeric or
				// null value throws here and reaches the outer catch, which ends the loop for the
				// remaining IDs.
				BigInteger refNum = new BigInteger(creditCardTransaction.getTxRefNum());
				
				CreditCardTransaction response=null;
				try {
					// A full refund sends 0.0 as the amount and a partial refund sends
					// refundAmount; a service failure is only logged, so response stays null and
					// the loop goes on.
					response = wsClient.runRefundTransaction(refNum, (fullRefund) ? 0.0 : refundAmount);
				}
				catch (Exception wsEx) {
					
					if (proxyPL!=null){
						proxyPL.setErrorMessage(res.getString("msgError")+" "+wsEx.getMessage());
					}
					creditCardTransaction.setRespCodeMessage(wsEx.getMessage());
					if (logProcessing!=null){
						logProcessing.addMessageLinePlusNewLine(res.getString("msgError")+" "+wsEx.getMessage(), 3);
					}
				}
				
				// No response from the service marks the transaction with status 4 and creates no
				// refund records.
				if (response==null){
					updateCreditCardTransaction(creditCardTransaction, 4);
					
				}
				else{
					// The refund amount set here drives the later choice between a partial and a
					// full unapply: a full refund always equals the original AR amount.
					if (fullRefund) {
						response.setRefundAmount(creditCardTransaction.getArtransaction().getAmount());
					} else {
						response.setRefundAmount(refundAmount);
					}
					try {
						// The status (5 for full, 6 for partial) is written through
						// runThroughProxy on a method annotated REQUIRES_NEW with commit, before
						// any AR processing.
						runThroughProxy(this).updateCreditCardTransactionStatus(creditCardTransaction.getID()
								, (fullRefund) ? 5 : 6);
						
						processARTransactionsAfterRefundRun(proxyPL, creditCardTransaction, logProcessing
								, response, remark, res);
						
					} catch (Exception ex) {
						// The failure is logged and rethrown, so the outer catch stops the loop
						// and the remaining IDs are not processed.
						addToLog(logProcessing, proxyPL, res.getString("msgCreditCardApprovedNotProcessed"), -1);
						throw ex;
					}
				}
			}
		}     
		catch (ProcessCancelledException pce){
			// Cancellation passes through unchanged; the finally block still ends the listener and
			// the log.
			throw pce;
		}
		catch (Exception ex) {
			// Any other exception is shown on the listener and passed to the server exception
			// handler rather than thrown.
			proxyPL.setErrorMessage(res.getString("msgError")+ ex.getMessage());
			ExceptionHandlerServer.handle(ex, res.getString("msgError"));
		}
		finally{
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			if (logProcessing!=null){
				logProcessing.end();
			}
		}
	}
	
	/**
	 * Sends the first credit card transaction of the given map to USAePay and processes the response.
	 * Returns the approval status of the response, or 3 when no response was received.
	 * @throws ServerArchipelException 
	 */
	@Override
	@AbsTransactional ( propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public int settleTransactions(CallbackObject pl, HashMap<RemitBatch, List<Long>> cctsPerRB, long buID, PlantProcess pp, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		
		ABSResourceBundle res=ABSResourceBundle.getBundle("CreditCardTransaction_Res");
		
		// A client is built per call; the null case is not checked here, so any failure using it
		// lands in the catch below.
		USAEpayService wsClient = getWebServiceClient();
		
		ProxyCallbackProgressListener proxyPL=null;
		
		if (pl!=null){
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		// Stays 3 when the map is empty, when the service returns nothing, or when an exception
		// happens before the response status is read.
		int result = 3;
		
		CreditCardTransaction creditCardTransaction = null;
		try{
			if (proxyPL!=null){
				proxyPL.startProcess();
				// The bar is sized by the number of map entries, not by the number of IDs.
				proxyPL.setNoOfUnitsBar(cctsPerRB.size());
			}
			
			BusinessUnit bu=getBUDetails(buID);
			Date currentDate=Date.valueOf(LocalDate.now());
			
			getProcessPlant(bu, pp);
			
			if (!cctsPerRB.isEmpty()){
				// A header is written to the listener only when the caller is interactive and
				// supplied no log file.
				if (logProcessing==null && proxyPL !=null){
					createHeaderLog(res.getString("settleCreditCard1"), proxyPL, null, currentDate, null);
				}
				
				// Only the first ID of the first entry is sent; any other IDs or entries in the
				// map are not processed.
				@SuppressWarnings("unchecked")
				List<Long> values = ((Map<RemitBatch, List<Long>>)cctsPerRB).entrySet().iterator().next().getValue();
				
				creditCardTransaction=new CreditCardTransaction(values.get(0));
				
				loadInfoCreditCardTransaction(bu, creditCardTransaction);
				if (proxyPL!=null){
					proxyPL.incrementBar();
				}
				if (logProcessing!=null || proxyPL!=null){
					addToLog(logProcessing, proxyPL, createLineInLogFile(creditCardTransaction.getCustomer(), creditCardTransaction), -1);
				}
				if (proxyPL!=null){
					proxyPL.incrementBar();
				}
				
				CreditCardTransaction response=null;
				
				addToLog(logProcessing, proxyPL, res.getString("msgSendToEBiz"), 1);
				try {
					response = wsClient.runCustomerTransaction(creditCardTransaction);
				}
				catch (Exception wsEx) {
					creditCardTransaction.setRespCodeMessage(wsEx.getMessage());
					logException(logProcessing, proxyPL, wsEx);
				}
				
				if (response==null){
						// With no response the transaction gets status 3 and its AR transaction's
						// remit batch is reset to -1, detaching it from any batch it was linked to
						// earlier.
						updateCreditCardTransaction(creditCardTransaction, 3);
						pdARTransaction.updateRemitBatchForARTrans(creditCardTransaction.getArtransaction().getID(), -1);
				}
				else{
					// The response carries the stored ID so updateCreditCardTransactionAferEPayRun
					// reloads the matching row.
					response.setID(creditCardTransaction.getID());
					
					// Set before the AR processing, so an exception thrown while applying the
					// payment still returns this status; an approved response then counts as
					// authorized in processCreditCardTransactions.
					result = response.getApprovalStatus();
					processARTransactionsAfterSettleRun(response, bu, logProcessing, proxyPL, cctsPerRB, res);
				}
			}
			else{
				// An empty map only logs a "no transaction found" message with the current
				// timestamp.
				addToLog(logProcessing, proxyPL, res.getString("msgNoTransactionFound") + " " + new Timestamp(System.currentTimeMillis()), -1);
			}
				
		} catch (Exception ex) {
			// Exceptions are logged and handled rather than thrown, so the caller always gets a
			// status code back.
			logException(logProcessing, proxyPL, ex);
			ExceptionHandlerServer.handle(ex, res.getString("msgError"));
		}
		finally{
			if (proxyPL!=null){
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
		return result;
	}
	
	/**
	 * Takes the map's first key; a negative ID means the batch is not stored yet, so a new one is
	 * created from this transaction's AR amount and its AR transaction is linked to it. Otherwise
	 * the existing batch is loaded into the key object.
	 */
	public RemitBatch getRemitBatch(HashMap<RemitBatch, List<Long>> cctsPerRB, BusinessUnit bu, CreditCardTransaction creditCardTransaction) throws ServerArchipelException {
		RemitBatch remit = cctsPerRB.keySet().iterator().next();
		
		if (remit.getID() < 0){
			remit = processNewRemitBatch(creditCardTransaction.getArtransaction().getID(), creditCardTransaction.getArtransaction().getAmount(), bu);
		}
		else{
			pdRemitBatch.load(remit);
		}
		return remit;
	}
	
	



	@Override
	public <T extends PersistentObject> void resetPassword(T creditCardDto) throws ServerArchipelException {
		// The given settings are stored as-is; an object that is not a PlantCreditCardEBC fails on
		// the cast.
		pdPlantCreditCardEBC.createOrUpdatePlantCreditCardEBC((PlantCreditCardEBC)creditCardDto);
		
	}

	private IPDPlantCreditCardEBC pdPlantCreditCardEBC;

	
	
	/**
	 * Creates a new remit batch and links the AR transaction to it.
	 * 
	 * @param arTransactionID
	 * @throws ServerArchipelException
	 */
	protected RemitBatch processNewRemitBatch(long arTransactionID, double amount, BusinessUnit bu) throws ServerArchipelException {
		// New batches always use remit status code "2", resolved to a status through
		// getRemitStatus.
		RemitBatch remitb = buildNewRemitBatch(bu, amount, "2");
		
		// The ID returned by create, not the batch object, is what links the AR transaction to the
		// new batch.
		long remitBatchID = pdRemitBatch.create(remitb);
		
		pdARTransaction.updateRemitBatchForARTrans(arTransactionID, remitBatchID);
		
		return remitb;
	}
	
	/**
	 * The batch is dated today and its total starts at the given amount; nothing is stored until
	 * the caller creates it.
	 */
	protected RemitBatch buildNewRemitBatch(BusinessUnit bu, double amount, String remitStatusCode) throws ServerArchipelException{
		RemitBatch remitb = new RemitBatch();
		remitb.setBusinessUnit(bu);
		remitb.setBatchDate(Date.valueOf(LocalDate.now()));
		remitb.setTotalAmount(amount);
		remitb.setStatus(new Status(getRemitStatus(remitStatusCode)));
		
		return remitb;
	}
	
	/**
	 * When a credit card transaction is settled certain fields are changed: the response fields are copied onto the
	 * stored transaction and its status is set from the approval status.
	 * @param responseTransaction 
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional ( propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public CreditCardTransaction updateCreditCardTransactionAferEPayRun(CreditCardTransaction responseTransaction) throws ServerArchipelException{
		// The stored row is reloaded so that only the response fields listed below overwrite it,
		// while all other stored fields are kept.
		CreditCardTransaction originalCreditCardTransaction = new CreditCardTransaction(responseTransaction.getID());
		pdCreditCardTransaction.load(originalCreditCardTransaction);
		
		originalCreditCardTransaction.setProfileNumber(responseTransaction.getProfileNumber());
		originalCreditCardTransaction.setMerchantID(responseTransaction.getMerchantID());
		originalCreditCardTransaction.setLastExportTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		originalCreditCardTransaction.setRespDateTime(responseTransaction.getRespDateTime());
		originalCreditCardTransaction.setTxRefNum(responseTransaction.getTxRefNum());
		originalCreditCardTransaction.setTxRefldx(responseTransaction.getTxRefldx());
		originalCreditCardTransaction.setAuthorizationCode(responseTransaction.getAuthorizationCode());
		originalCreditCardTransaction.setApprovalStatus(responseTransaction.getApprovalStatus());
		// Approval status 1 maps to status 2; any other approval status maps to status 3.
		if (originalCreditCardTransaction.getApprovalStatus() == 1){
			originalCreditCardTransaction.setStatus(2);
		}
		else{
			originalCreditCardTransaction.setStatus(3);
		}
		originalCreditCardTransaction.setRespCodeMessage(responseTransaction.getRespCodeMessage());
		originalCreditCardTransaction.setProcStatusMessage(responseTransaction.getProcStatusMessage());
		
		pdCreditCardTransaction.store(originalCreditCardTransaction);
		
		return originalCreditCardTransaction;
	}
	
	
	/**
	 * Stores the settle response. When it was approved, the AR transaction is linked to the remit batch
	 * and the payment is applied.
	 * 
	 * @param creditCardTransaction
	 * @throws ServerArchipelException 
	 */
	public int processARTransactionsAfterSettleRun(CreditCardTransaction creditCardTransaction,
			BusinessUnit bu, ScheduledProcessLogFile logProcessing, ProxyCallbackProgressListener proxyPL, HashMap<RemitBatch, List<Long>> cctsPerRB, 
			ABSResourceBundle res) throws ServerArchipelException{
		
		// The response is stored first, through runThroughProxy on a REQUIRES_NEW method, so the
		// approval status is recorded even if linking the batch or applying the payment fails
		// afterwards.
		CreditCardTransaction originalCreditCardTransaction = runThroughProxy(this).updateCreditCardTransactionAferEPayRun(creditCardTransaction);
		
		if (originalCreditCardTransaction.getApprovalStatus() == 1){
			
			addToLog(logProcessing, proxyPL, res.getString("msgEBizApproved"), 1);
			
			try {
				
				// In processCreditCardTransactions the map key is already the shared batch, so
				// this reloads that batch instead of creating another.
				RemitBatch remit = getRemitBatch(cctsPerRB, bu, originalCreditCardTransaction); 
					
				pdARTransaction.updateRemitBatchForARTrans(originalCreditCardTransaction.getArtransaction().getID(), remit.getID());
				
				applyPayment(originalCreditCardTransaction, logProcessing, proxyPL, res);
					
			} catch (ServerArchipelException ex) {
				// The error is logged at level 3 and rethrown; settleTransactions catches it.
				addToLog(logProcessing, proxyPL, res.getString("msgCreditCardApprovedNotProcessed"), 3);
				throw ex;
			}
		}
		else{
			// The rejection reason is read from the response object passed in, not from the
			// reloaded row.
			addToLog(logProcessing, proxyPL, res.getString("msgEBizRejected") + " " + creditCardTransaction.getRespCodeMessage(), 3);
		}
		if (proxyPL!=null){
			proxyPL.incrementBar();
		}
		
		// Returns the approval status as stored after the update.
		return originalCreditCardTransaction.getApprovalStatus();
	}
	
	/**
	 * Applies the payment to the invoice or statement of the credit card transaction
	 * 
	 * @throws ServerArchipelException
	 */
	protected void  applyPayment(CreditCardTransaction creditCardTransaction, ScheduledProcessLogFile logProcessing, 
			ProxyCallbackProgressListener proxyPL, ABSResourceBundle res) throws ServerArchipelException{
	  	 // Without an invoice header nothing is applied, and the payment stays as unapplied cash.
	  	 if  (creditCardTransaction.getInvoiceHeader()==null){ 
		  	 return;
		   }

		double appliedAmount = 0.0;
		
		// Document type 1 applies the full AR amount as cash to the invoice; types other than 1
		// and 2 apply nothing.
		if (creditCardTransaction.getInvoiceHeader().getDocumentType() == 1){  
			applyCashForInvoice(logProcessing, creditCardTransaction, appliedAmount, creditCardTransaction.getArtransaction().getAmount(), 
					(byte) 1); 
		

		} 
		else if  (creditCardTransaction.getInvoiceHeader().getDocumentType() == 2){ 
			// The discount fields must be loaded before the discount is computed just below.
			pdInvoiceHeader.getDiscountInfoFromIHEI(creditCardTransaction.getInvoiceHeader());
	
			// The discount is the pre-billed amount times the payment discount percentage, rounded
			// to the currency's invoice decimals; e.g. 200.00 at 2 gives 4.00, so a statement
			// payment needs at least 196.00.
			double invoiceDiscount = ABSNumberUtils.round(creditCardTransaction.getInvoiceHeader().getPreBilledAmount()
					* creditCardTransaction.getInvoiceHeader().getPaymentDiscount() / 100.0, creditCardTransaction.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
	
			// A payment below the discounted statement amount is logged at level 3 and left
			// unapplied.
			if ((creditCardTransaction.getArtransaction().getAmount() < creditCardTransaction.getInvoiceHeader().getPreBilledAmount()
					- invoiceDiscount)) {
	
				addToLog(logProcessing, proxyPL, res.getString("msgErrPaymentAmounLesThanStatement") + " "
						+ getCCTStatusDescription(creditCardTransaction.getStatus(), res) + " " + res.getString("msgErrResponseNotProcessed")
						, 3);
				return;
			}
			applyCashForStatement(creditCardTransaction, appliedAmount, creditCardTransaction.getArtransaction().getAmount(),
					(byte) 1); 
		}
	}
 
	
	/**
	 * Create a new CreditCardTransaction for this Refund
	 * @param originalCreditCardTransaction
	 * @param responseTransaction
	 */
	protected CreditCardTransaction buildRefundCreditCardTransaction(CreditCardTransaction originalCreditCardTransaction, CreditCardTransaction responseTransaction) {
		
		// The refund record is a new row in the current business unit with origin 2, profile
		// number "0" and retry trace 0, pointing back to the original transaction. It still
		// carries the original AR transaction until processRefund replaces it.
		CreditCardTransaction refundCreditCardTransaction = new CreditCardTransaction();
		refundCreditCardTransaction.setBusinessUnit(getCurrentBusinessUnit());
		refundCreditCardTransaction.setCreationDate(Date.valueOf(LocalDate.now()));
		refundCreditCardTransaction.setOrigin(2);
		refundCreditCardTransaction.setInvoiceHeader(originalCreditCardTransaction.getInvoiceHeader());
		refundCreditCardTransaction.setArtransaction(originalCreditCardTransaction.getArtransaction());
		refundCreditCardTransaction.setProfileNumber("0");
		refundCreditCardTransaction.setMerchantID(responseTransaction.getMerchantID());
		refundCreditCardTransaction.setLastExportTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		refundCreditCardTransaction.setRetryTrace(0);
		refundCreditCardTransaction.setRefundAmount(responseTransaction.getRefundAmount());
		refundCreditCardTransaction.setOriginalTransaction(originalCreditCardTransaction);
		refundCreditCardTransaction.setTxRefNum(responseTransaction.getTxRefNum());
		refundCreditCardTransaction.setTxRefldx(responseTransaction.getTxRefldx());
		// The response authorization code is cut to at most 6 characters; shorter or missing
		// codes are kept as they are.
		String authorizationCode = responseTransaction.getAuthorizationCode();
		refundCreditCardTransaction.setAuthorizationCode((authorizationCode != null && authorizationCode.length() > 6) ? authorizationCode.substring(0, 6) : authorizationCode);
		// An approved refund gets status 2; any other approval status gets status 4.
		if (responseTransaction.getApprovalStatus() == 1){
			refundCreditCardTransaction.setStatus(2);
		}
		else{
			refundCreditCardTransaction.setStatus(4);
		}
		refundCreditCardTransaction.setRespCodeMessage(responseTransaction.getRespCodeMessage());
		refundCreditCardTransaction.setProcStatusMessage(responseTransaction.getProcStatusMessage());
		
		return refundCreditCardTransaction;
	}
	
	
	/**
	 * Test the given credentials against USAePay
	 */
	@Override
	public <T extends PersistentObject>  String  testCredentials(T creditCardDto) throws ServerArchipelException {
		
		ABSResourceBundle res=ABSResourceBundle.getBundle("CreditCardTransaction_Res");
				
		// The client is built from the settings passed in, not from the plant's stored settings,
		// so credentials can be checked before they are saved.
		USAEpayService wsClient = new USAEpayService(creditCardDto, serverVersionCheckMgr.getServerVersion());
		
		try {
			return wsClient.testSecurityToken();
		}
		catch (Exception e) {
			// A failure is passed to the server exception handler and the method returns null
			// instead of throwing.
			ExceptionHandlerServer.handle(e, res.getString("msgError"));
			return null;
		}
		
		
	}
	
	/**
	 * When a credit card transaction is refunded, a refund credit card transaction is created. If the refund was approved,
	 * the cash applications of the original transaction are unapplied and the refund is processed.
	 * @param originalCreditCardTransaction
	 * @param responseTransaction 
	 * @throws ServerArchipelException 
	 */
	protected void processARTransactionsAfterRefundRun(ProxyCallbackProgressListener proxyPL, 
			CreditCardTransaction originalCreditCardTransaction, ScheduledProcessLogFile logProcessing, CreditCardTransaction responseTransaction, String remark, 
			ABSResourceBundle res) throws ServerArchipelException {
		
		// The refund record is built before the approval check because both branches store it,
		// either through processRefund or directly.
		CreditCardTransaction refundCreditCardTransaction = buildRefundCreditCardTransaction(originalCreditCardTransaction, responseTransaction);
		
		boolean fullRefund = false;
		
		if (responseTransaction.getApprovalStatus() == 1){
			
			addToLog(logProcessing, proxyPL, res.getString("msgEBizApproved"), 1);
			addToLog(logProcessing, proxyPL, res.getString("msgProcessRefund_As_UnappliedCredit"), 1);
			
			InvoiceHeader ih = (InvoiceHeader) originalCreditCardTransaction.getArtransaction().getInvoiceHeader();
			
			// Partial path: refund below the AR amount with no invoice header or an invoice of
			// document type 1; e.g. 40 of 100 on an invoice unapplies only the cash applications
			// that are not refunds.
			if (refundCreditCardTransaction.getRefundAmount() < originalCreditCardTransaction.getArtransaction().getAmount() && (ih == null || ih.getDocumentType() == 1)){
				
				unapplyForPartialRefund(originalCreditCardTransaction.getArtransaction().getID());
			}
			else if (refundCreditCardTransaction.getRefundAmount() == originalCreditCardTransaction.getArtransaction().getAmount() || (ih != null && ih.getDocumentType()== 2)){
				
				fullUnapply(originalCreditCardTransaction.getArtransaction().getID());
				
				fullRefund = true;
			}
			
			processRefund(originalCreditCardTransaction, remark, refundCreditCardTransaction, fullRefund, res);
		}
		else {
			
			// A rejected refund is still stored, with status 4 and the original AR transaction,
			// and no refund AR transaction is created.
			pdCreditCardTransaction.create(refundCreditCardTransaction);
			
			addToLog(logProcessing, proxyPL, res.getString("msgEBizRejected") + refundCreditCardTransaction.getRespCodeMessage(), 1);
		}
	}
	
	protected void processRefund(CreditCardTransaction originalCreditCardTransaction, String remark, CreditCardTransaction refundCreditCardTransaction
			, boolean fullRefund, ABSResourceBundle res) throws ServerArchipelException {
		
		// Full refunds use the AR transaction type for usage 2 and partial refunds the type for
		// usage 3.
		ARTransactionType transactionType = (fullRefund) 
				? pdARTransactionType.getARTransactionTypeForUsage(2, false)
				: pdARTransactionType.getARTransactionTypeForUsage(3, false);
		
		ARTransaction refundTransaction = createRefundARTransaction(refundCreditCardTransaction, remark, transactionType);
		// The swap must follow createRefundARTransaction, which reads the customer and currency
		// from the refund record's AR transaction while it still points to the original.
		refundCreditCardTransaction.setArtransaction(refundTransaction);
		pdCreditCardTransaction.create(refundCreditCardTransaction);
		// Links the original AR transaction as credit to the new refund AR transaction as debit.
		applyRefund(originalCreditCardTransaction.getArtransaction(), refundTransaction);
		applyRefundDiscounts(originalCreditCardTransaction, res);
	}
	
	/**
	 * For full refunds we want to set all cash applications created for this credit card transaction to unapplied.
	 * 
	 * @param creditARTransactionID
	 * @throws ServerArchipelException 
	 */
	protected void fullUnapply(long creditARTransactionID) throws ServerArchipelException{
		// Every applied cash application of the credit AR transaction is unapplied, including
		// earlier refund applications.
		List<CashApplication> cashApplicationList = pdCashApplication.getAppliedCashApplications(creditARTransactionID);
		
		for (CashApplication cashApplication : cashApplicationList) {
			storeUnnapliedCashApplication(cashApplication);
		}
	}
	
	/**
	 * Create an ARTransaction for the refund
	 * 
	 * @param creditCardTransaction
	 * @param remark
	 * @param transactionType
	 * @throws ServerArchipelException
	 */
	protected ARTransaction createRefundARTransaction (CreditCardTransaction creditCardTransaction, String remark, ARTransactionType transactionType) throws ServerArchipelException{
		// Refund AR transactions are debits ("D") dated today, with payment type 9, origin 9 and
		// no original AR transaction (-1); the amount is the refund amount of the credit card
		// transaction passed in.
		ARTransaction refundTransaction = new ARTransaction();
		refundTransaction.setARTransactionType(transactionType);
		refundTransaction.setBusinessUnit(creditCardTransaction.getBusinessUnit());
		refundTransaction.setBillToCustomerLinK(creditCardTransaction.getArtransaction().getBillToCustomerLinK());
		refundTransaction.setArtransactionDate(Date.valueOf(LocalDate.now()));
		refundTransaction.setDebitCredit("D");
		refundTransaction.setCurrency(creditCardTransaction.getArtransaction().getCurrency());
		refundTransaction.setAmount(creditCardTransaction.getRefundAmount());
		refundTransaction.setPaymenttype(9);
		refundTransaction.setRemark(remark);
		refundTransaction.setProcessBusinessUnit(creditCardTransaction.getBusinessUnit());
		refundTransaction.setOriginalArtransaction(-1);
		refundTransaction.setOrigin(9);
		
		// The ID returned by create is set on the object so applyRefund and the refund record can
		// reference the new row.
		refundTransaction.setID(pdARTransaction.create(refundTransaction));
		
		return refundTransaction;
	}
	
	/**
	 * Apply the refund transaction to the history of the credit card transaction
	 * 
	 * @param creditARTransaction
	 * @param refundARTransaction
	 * @throws ServerArchipelException
	 */
	protected void applyRefund(ARTransaction creditARTransaction, ARTransaction refundARTransaction) throws ServerArchipelException{
		// Refund cash applications are applied now by the current user, start with no unapply
		// data, and have origin 5.
		CashApplication caRefund = new CashApplication();
		caRefund.setCreditARTransaction(creditARTransaction);
		caRefund.setDebitARTransaction(refundARTransaction);
		caRefund.setApplyDate(Date.valueOf(LocalDate.now()));
		caRefund.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		caRefund.setApplySystemUserID(getCurrentSystemUser().getID());
		caRefund.setAmount(refundARTransaction.getAmount());
		caRefund.setUnapplyDate(null);
		caRefund.setUnapplyTimestamp(null);
		caRefund.setUnapplySystemUserID(-1);
		caRefund.setUnapplied_YN(false);
		caRefund.setOrigin((byte) 5);
		
		pdCashApplication.create(caRefund);
	}
	
	/**
	 * For refunds of less than the total amount of the payment we want all cash applications to be unapplied that are not with origin "Refund"
	 * 
	 * @param creditARTransactionID
	 * @throws ServerArchipelException
	 */
	protected void unapplyForPartialRefund(long creditARTransactionID) throws ServerArchipelException{
		// Only cash applications that are not refunds are unapplied, so earlier refund
		// applications stay in place.
		List<CashApplication> cashApplicationList = pdCashApplication.getAppliedCashApplicationsNoRefund(creditARTransactionID);
		
		for (CashApplication cashApplication : cashApplicationList) {
			storeUnnapliedCashApplication(cashApplication);
		}
	}
	
	/**
	 * If the AR transaction of the credit card transaction has an invoice header, the discounts must be removed and a refund must be entered for them.
	 * 
	 * @param originalCreditCardTransaction
	 * @param res
	 * @throws ServerArchipelException
	 */
	protected void applyRefundDiscounts(CreditCardTransaction originalCreditCardTransaction, ABSResourceBundle res) throws ServerArchipelException {
		
		// The AR transaction type ("D", 4, "N") is loaded even when no invoice header exists.
		ARTransactionType transactionType = pdARTransactionType.getARTransactionType("D", 4, "N");
		
		ARTransaction originalDebitTransaction = originalCreditCardTransaction.getArtransaction(); 
		if (originalDebitTransaction.getInvoiceHeader() != null){
			// For each discount cash application, the discount is unapplied and a new refund AR
			// transaction is created and applied against that discount's credit AR transaction.
			List<CashApplication> discountCashApplicationList = pdCashApplication.getDiscountCreditList(originalDebitTransaction.getID());
			for (CashApplication discountCashApplication : discountCashApplicationList) {
				storeUnnapliedCashApplication(discountCashApplication);
				
				ARTransaction refundDebitTransaction = createRefundARTransaction(originalCreditCardTransaction, res.getString("Refund"), transactionType);
				applyRefund(discountCashApplication.getCreditARTransaction(), refundDebitTransaction);
			}
		}
	}
	
	/**
	 * Apply unapplied flags to this CashApplication
	 * 
	 * @param cashApplication
	 * @throws ServerArchipelException
	 */
	protected void storeUnnapliedCashApplication(CashApplication cashApplication) throws ServerArchipelException{
		// The unapply flag, date, timestamp and current user are set together before the row is
		// stored.
		cashApplication.setUnapplied_YN(true);
		cashApplication.setUnapplyDate(Date.valueOf(LocalDate.now()));
		cashApplication.setUnapplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		cashApplication.setUnapplySystemUserID(getCurrentSystemUser().getID());
		
		pdCashApplication.store(cashApplication);
	}
	
	/**
	 * Runs in its own committed transaction, so the status survives a failure in the refund
	 * processing that follows it.
	 */
	@AbsTransactional (propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updateCreditCardTransactionStatus(long creditCardTransactionID, int statusCode) throws ServerArchipelException {
		pdCreditCardTransaction.updateCreditCardTransactionStatus(creditCardTransactionID, statusCode);
	}
}
