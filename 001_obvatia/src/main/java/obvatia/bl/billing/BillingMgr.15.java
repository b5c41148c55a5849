package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPaymentTransaction;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr
{

	private IPDRouteStop pdRouteStop;	
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDRemitBatch pdRemitBatch;
	private IPDARTransactionType pdARTransactionType;
	private IPDFinanceCharge pdFinanceCharge;
	private IPDInvoiceAppendix pdInvoiceAppendix;
	private IPDCreditCardTransaction pdCreditCardTransaction;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private IPDCSVExport pdCSVExport;
	private IPDWeekStatistics pdWeekStatistics;
	private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	private IPDPaymentTransaction pdPaymentTransaction;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	@AbsTransactional(doCommit = true )
	public  void exportToCSV(final  long csvExportSessionNo) throws ServerArchipelException
	{
		ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV = 
				Main.<ExportInvoiceAppendixToCSV>getBean(ExportInvoiceAppendixToCSV.class);
		// The exporter bean keeps values between calls, so it is reset before each export.
		exportInvoiceAppendixToCSV.resetValuesForExportToCostsPerWearerCSV();		
		exportInvoiceAppendixToCSV.exportToCSV(csvExportSessionNo);
	}

	public  long getCsvExportSessionNo() throws ServerArchipelException
{
	return pdCSVExport.getCsvExportSessionNo();
	
}

	
	@AbsTransactional(doCommit = true )
	public void exportInvoicesClieop03(   final CallbackObject co,  final ArrayList selectedBUs, 
			   final java.util.Date fromInvoiceDate, final java.util.Date toInvoiceDate,
			   final long fromInvoiceNumber, final long toInvoiceNumber,    final java.util.Date processDate,
			   final boolean reSend ) throws ServerArchipelException {
		
		ProxyCallbackProgressListenerWithLogger proxy = null;
		try {
			proxy  = new ProxyCallbackProgressListenerWithLogger(co, "ExportAutomaticCollectionFileClieop03Form",
					"ExportAutomaticCollectionFileClieop03", this.getSession(), true);
		ExportAutomaticCollectionFileClieop03  exporter = 
				Main.<ExportAutomaticCollectionFileClieop03> getBean(ExportAutomaticCollectionFileClieop03.class);
		exporter.initialize(proxy);
		exporter.startExport(selectedBUs, fromInvoiceDate, toInvoiceDate, 
				fromInvoiceNumber, toInvoiceNumber, processDate, reSend);
		
		} catch(Exception ex) {
			
			// The proxy is null when its own construction failed; otherwise it is ended before the
			// exception is handled so the progress dialog closes.
			if(proxy != null ) {
				proxy.endProcess(getSession());
			}
			
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	
	
	
	@SuppressWarnings("rawtypes")
	public DTOExportData getRecordsForExportWeekStatistics(CallbackObject co, ArrayList allBuIDs,
			long minBillTo, long maxBillTo, int rWeek, int year) throws ServerArchipelException {
		
        ProxyCallbackProgressListenerWithLogger proxy = null;
        DTOExportData data = null;
		try {
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics",
					getSession(), true);
			data = pdWeekStatistics.getRecordsForExportWeekStatistics(allBuIDs, minBillTo, maxBillTo,rWeek, year);
		} catch (Exception ex) {
			// The exception is passed to the handler only when the proxy exists; if building the
			// proxy failed, the error is swallowed and null is returned.
			if(proxy!= null) {
				proxy.endProcess(getSession());
				ExceptionHandlerServer.handle(ex);
            }
		}
		 // Null when loading failed; the proxy is ended only on failure.
		 return data;
	}
	
	public ArrayList<CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException{
		return pdInvoiceLine.getCostCenterInvoiceLines(invoiceLineID);		
	}
	
	
	public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException{
		return pdInvoiceLine.getCostCenterIdFromCostCenterInvoiceLines(invoiceHeaderID);		
	}
	
	@AbsTransactional(doCommit = true )
	public void removeFinanceChargesForCustomer() throws ServerArchipelException{
		pdFinanceCharge.removeFinanceChargesForCustomer();
	}
	
	public long existOutstandingFinanceChargesForCustomer() throws ServerArchipelException{
		// The returned date is converted to a long for the caller.
		return ABSDateUtils.fromDateToLong(pdFinanceCharge.existOutstandingFinanceChargesForCustomer());
	}
	
	
	
	public RouteAssistantTransaction loadRATforPermanentStopChange(long ratID) throws ServerArchipelException {
		return pdRouteAssistantTransaction.loadRATforPermanentStopChange(ratID);
	}
	
	
	public ArrayList getRouteStops(final long  routeID, final long dateActive)
			throws ServerArchipelException	{
		// dateActive is a date encoded as a long and is converted before the lookup.
		return   pdRouteAssistantTransaction.getRouteStops(routeID, ABSDateUtils.fromLongToDate(dateActive));
	}
	
	@AbsTransactional(doCommit = true )
	public  void createNewPermanentRouteStop(final RouteAssistantTransaction rat) 
			throws ServerArchipelException	{
		  pdRouteStop.createNewPermanentRouteStop(rat);
	}
	

	public PersistentObject getPaymentTransaction(final long id) 
			throws ServerArchipelException {
		
		// Creates an object holding only the ID, which the load call then fills from the database.
		PaymentTransaction pt = new PaymentTransaction(id);
		pdPaymentTransaction.load(pt);
		return pt;
		
	}
	
	
	@SuppressWarnings("rawtypes")
	public ArrayList getAllPaymentTransactions(SelectionCriteria sc, 
			boolean isNew, boolean isCorrected, boolean isError, boolean isProcessed) 
					throws ServerArchipelException	{
		return pdPaymentTransaction.getCollection(sc, isNew, isCorrected, isError, isProcessed);
	}
		
	
	@AbsTransactional(doCommit = true )
	public void updatePaymentTransaction(final PersistentObject obj ) throws ServerArchipelException {
		
		// Throws ClassCastException if the object is not a PaymentTransaction.
		PaymentTransaction pt = (PaymentTransaction) obj;
		pdPaymentTransaction.store(pt);
		
		
	}
	
	public void importReconciliationFile(String remark, long dialogID) throws ServerArchipelException {
		pdInvoiceHeader.importReconciliationFile(remark, dialogID);
	}
	
	public void importNotReconciliatedPayments(String remark, long dialogID) throws ServerArchipelException {
		pdInvoiceHeader.importNotReconciliatedPayments(remark, dialogID); 
	}
	
	public long exportCustomerData(long dialogID, boolean notexported, String minbucode, String maxbucode,
			long mincustomer			,long maxcustomer
			,long mindate
			,long maxdate
			) throws ServerArchipelException {
		// mindate and maxdate are dates encoded as longs and are converted before the export.
		return pdInvoiceHeader.exportCustomerData( dialogID,  notexported,  minbucode,  maxbucode
				,  mincustomer					,  maxcustomer
				,  ABSDateUtils.fromLongToDate(mindate)
				,  ABSDateUtils.fromLongToDate(maxdate));
	}
	

	
	public void exportInvoiceData(boolean notexported, String minbucode, String maxbucode
			,long mincustomer, long maxcustomer
			,long mindate, long maxdate, long abslogprocessjobid) throws ServerArchipelException{
		// mindate and maxdate are dates encoded as longs and are converted before the export.
		pdGenericInvoiceHeaderForExport.exportInvoiceData(notexported, minbucode, maxbucode
				, mincustomer, maxcustomer
				, ABSDateUtils.fromLongToDate(mindate), ABSDateUtils.fromLongToDate(maxdate),abslogprocessjobid);
		
	}
	
	@SuppressWarnings("rawtypes")
	public void processPaymentTransaction(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{
		new PaymentTransactionProcedures(this.getSession()).
		processPaymentTransaction(pl, paymentTransactions, remark, pdInvoiceHeader );
	}
	
	
	@SuppressWarnings("rawtypes")
	public void processOpenCredit(CallbackObject pl, ArrayList paymentTransactions, String remark) throws ServerArchipelException
	{
		new PaymentTransactionProcedures(this.getSession()).processOpenCredit(paymentTransactions, remark, pdInvoiceHeader);
	}
	
	// check if the invoice or invoiceLine was already credited
		public boolean hasCreditedInvoiceLines(long parentInvoiceID, boolean useForPartialCrediting) throws ServerArchipelException
		{
			try 
			{
				return pdInvoiceHeader.hasCreditedInvoiceLines(parentInvoiceID, useForPartialCrediting);
			}
			catch(Exception ex) 
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Any failure in the check is only logged and answered as false, i.e. as not yet
			// credited.
			return false;
		}
		

	@AbsTransactional(doCommit = true )
	public long addManualCreditInvoiceHeader(final InvoiceHeader invoiceHeader, final List<String> invoiceComments, ReasonCode creditReasonCode) throws ServerArchipelException {		
		
		// Returns -1 without creating anything when the header has no invoice lines.
		if(ABSSystemUtils.isEmpty(invoiceHeader.getInvoiceLines())) 
		{
			return -1;
		}
		
		return Main.getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(invoiceHeader, false, true, invoiceComments, true, creditReasonCode);
	}
	
	
	public ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException  
	{
		ARTransactionType tt = null; 
		
		try 
		{
			tt = pdARTransactionType.getARTransactionTypeForUsage(usage, credit);			
		}
		catch(Exception ex)
		{
			// Any failure is only logged, and null is returned in place of a transaction type.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return tt;
	}
	
	
	@SuppressWarnings("rawtypes")
	@AbsTransactional(doCommit = true )
	public void resendBatch(CallbackObject pl, ArrayList credicardTransactions, 
			long buID, RemitBatch rb, String dialogCode)
										throws ServerArchipelException
	{
		try
		{
			ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction()
		    .resendBatch(pl, credicardTransactions, buID, rb, null, dialogCode);
		}
		catch(ProcessCancelledException pce)
        {
        	ExceptionHandlerServer.addToLog("Process ResendBatch cancelled by user!");        	
        	throw pce;
        }
	}
	
	
	@SuppressWarnings("rawtypes")
	@AbsTransactional(doCommit = true )
	public void refundTransactions( CallbackObject pl, ArrayList transactions, long buID,
			ArrayList<ARTransaction> refundARTrans, boolean fullRefund, double refundAmount, String remark, String dialogCode) 
					throws ServerArchipelException 
	{
		try {				
			ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().refundTransactions(
        		pl, transactions, buID, refundARTrans,fullRefund, refundAmount, remark, null, dialogCode);		
        	} catch(ProcessCancelledException pce) {
        	ExceptionHandlerServer.addToLog("Process RefundTransactions cancelled by user!");        	
        	throw pce;
        	}
		}
	
	/**
	 * Tests the credit card credentials of the given object and returns the resulting message.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends PersistentObject> String testCreditCardCredentials(T creditCardDto) throws ServerArchipelException {

		return ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().testCredentials(creditCardDto);
	}
	
	@AbsTransactional(doCommit = true )
	public boolean changePasswordForSFTPAccount(final long buID, final String password, final String oldPassword, Timestamp currentTimestamp
			 ) throws ServerArchipelException {
		return pdBusinessUnit.changePasswordForSFTPAccount(buID, password, oldPassword, currentTimestamp);
	}
	

	public boolean existNotExportedInvStralfors( long oldDebtorID) throws ServerArchipelException {
		return pdInvoiceHeader.existNotExportedInvStralfors(oldDebtorID);
	}
	
	public boolean existNotExportedInvItella( long oldDebtorID) throws ServerArchipelException {
		return pdInvoiceHeader.existNotExportedInvItella(oldDebtorID);
	}
	
	
	public boolean isInvoiceLineCredited(long invLineID) throws ServerArchipelException {
		
		return pdInvoiceLine.isInvoiceLineCredited(invLineID);
	}
	
	
	public boolean checkIfExistsRouteStop(int stopNumber, long dateActive, long routeID) throws ServerArchipelException {
		// dateActive is a date encoded as a long and is converted before the lookup.
		return pdRouteStop.checkIfExistsRouteStop(stopNumber, ABSDateUtils.fromLongToDate(dateActive), routeID);
	}
	

	
	@SuppressWarnings("rawtypes")
	public ArrayList finalizeInvoices(CallbackObject pl, ArrayList selectedManualInvoices, boolean hasWeekStatistics,
        boolean fromMaintainInvoices, boolean includeExternalInvoices, boolean shouldExportToTEAPPS) throws ServerArchipelException 
	{
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);	
		
		try 
		{			
			proxyPL.startProcess();
			// One bar unit for finalization and a second one only when the result is also exported
			// to TEAPPS.
			proxyPL.setNoOfUnitsBar(shouldExportToTEAPPS ? 2 : 1);

			InvoiceFinalization invoiceFinalization = Main.<InvoiceFinalization>getBean(InvoiceFinalization.class);		
		
				
			// Only IOException is caught below: it is logged and null is returned, while other
			// exceptions reach the caller. The progress listener is not ended here.
			ArrayList result = invoiceFinalization.finalizeInvoices(proxyPL,  selectedManualInvoices, 
					-1, -1, -1, -1, null, 
					true, true, false, false, null, true, false, -1, -1, 
					includeExternalInvoices, false, false, -1, null, false, false, hasWeekStatistics, fromMaintainInvoices);
			
			if(shouldExportToTEAPPS)
			{
				TeappsExport teapps = Main.<TeappsExport>getBean(TeappsExport.class);
				// Exports exactly the invoices returned by finalization.
				teapps.exportToTeapps(proxyPL, result);
				proxyPL.incrementBar();			
			}
			
			return result;
		} 
		catch (IOException e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			return null;
		}
		
	}
	

	@SuppressWarnings("rawtypes")
	public ArrayList getARTransactionForComboBox(long cctArtransID) throws ServerArchipelException {
		try 
		{			
			return pdARTransaction.getARTransactionForComboBox(cctArtransID);
		}
		catch(Exception ex) 
		{
			// Any failure is only logged and null is returned.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return null;
	}
	
	public int checkInvoiceNumber(long invoiceNumber, long customerID ) throws ServerArchipelException 
	{
		// Starts at 1, so when the lookup fails the method answers as if the number already
		// exists.
		int invoiceNumberExists = 1;
		
		try
		{
			invoiceNumberExists =  pdInvoiceHeader.checkInvoiceNumber(invoiceNumber, customerID);
		} 
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return invoiceNumberExists;
	}
	
	public RemitBatch checkRemitBatchContainingNewCCT(HashMap<RemitBatch, Integer> noOfCCTPerRB) throws ServerArchipelException
	{
		int x;

		try{
			// An empty map returns null without any database call; null also means no batch has
			// more new transactions than recorded.
			if(!noOfCCTPerRB.isEmpty())
			{
				Iterator iterator = noOfCCTPerRB.entrySet().iterator();
				Map.Entry<RemitBatch, Integer> pairs;
				while (iterator.hasNext())
				{
					pairs = (Map.Entry<RemitBatch, Integer>)iterator.next();

					// Reset for each batch so a failed lookup cannot reuse the previous batch's
					// count.
					x = -1;
					try
					{
						x = pdCreditCardTransaction.getNumberOfNewCCTInARemitBatch(pairs.getKey().getID());
					} catch(Exception ex) 
					{
						ExceptionHandlerServer.handleWithLogOnly(ex, "");
					}	

					// The first batch whose current number of new transactions in the database
					// exceeds the count stored in the map is returned, e.g. stored 3 and found 5.
					// When the lookup fails, x stays -1 and that batch is never returned, because
					// no stored count is below -1 unless it is negative itself.
					if(pairs.getValue() < x)
					{
						return pairs.getKey();
					}				
				}
			} 
		} 
		catch(Exception ex) 
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		return null;
	}

	public BusinessUnit loadBUforCreditCard(long buID) throws ServerArchipelException
	{
		return pdBusinessUnit.loadBUforCreditCard(buID);
	}

	@SuppressWarnings("rawtypes")
	@AbsTransactional(doCommit = true )
	public void cancelCreditCardTransaction(CallbackObject pl, CreditCardTransaction parentCreditCardTrans, 
			ARTransactionType arTransType, String remarkText, int action, boolean cancelStatement, long buID) throws ServerArchipelException
	{
		try
        {
			ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().cancelTransaction(pl, parentCreditCardTrans, 
					arTransType, remarkText, action, cancelStatement, buID);
        }
        catch(ProcessCancelledException pce)
        {
        	ExceptionHandlerServer.addToLog("Process CancelCreditCardTransaction cancelled by user!");        	
        	throw pce;
        }
	}

	public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch,
			long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
		
		
		// Same as the overload below with fromInscan set to false.
		return getSoilCountForInternalCalc(dipID, customerID, ldate, calledFromCleanroomBatch,
				washingProcessID, cleanroomBatchID, false);
	
	
	}
	
	public SoilCount getSoilCountForInternalCalc(long dipID, long customerID, long ldate, boolean calledFromCleanroomBatch,
			long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
		

		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.<SettlementAndSoilCountProcessing> getBean(SettlementAndSoilCountProcessing.class);

		
		return settlementAndSoilCountProcessing.getSoilCountForInternalCalc(dipID, customerID, ldate, calledFromCleanroomBatch,
				washingProcessID, cleanroomBatchID, fromInscan);
		
	}

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException {
		return pdInvoiceAppendix.getCollectionForDirectInvoiceAppendixes(sc);
	}

	public void exportAccPac(CallbackObject pl) throws ServerArchipelException 
	{
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		ScheduledProcessLogFile logProcessing = null;
		String folderName = null;
		Timestamp startTimestamp = new Timestamp(System.currentTimeMillis());
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try 
		{
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);

			//Retrieve the destination setting
			settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
			folderName = systemSettingsAndModulesMgr.getStringSettingValue("FINEXPORTDIRECTORY");
			//create the process job id
			LogProcessJob logProcessJob = Main.<LogProcessJob>getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new  ContextAbsLogProcessJobCreation("MaintainARInvoices");

			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			// The job ID stays -1 when no log process job object could be created.
			if(absLogProcessJob !=  null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}

			//create the log file manager
			try {
				// A failure to create the log file is only logged, so the export goes on without a
				// log file.
				logProcessing = new ScheduledProcessLogFile("Export invoices to Accpac", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"");
			}
			// A missing log file manager is passed on as -1, so the export still runs when
			// creating the log file failed above.
			long absLogProcessJobPartID = (logProcessing != null) ? logProcessing.getAbsLogProcessJobPartID() : -1;

			Map<Integer,Object> mapResult = pdInvoiceHeader.callAccPacExport(absLogProcessJobPartID);

			// The export status sits under key 5 of the returned map: any non-zero value means
			// failure and the text under key 4 is shown; on zero, keys 6 and 7 feed the success
			// messages. The cast to Integer throws if key 5 is absent.
			int result = (Integer) mapResult.get(5);
			if(result != 0) {
				proxyPL.setMessage((String)mapResult.get(4));
			} else {
				proxyPL.setMessage(getResourceBundle().getString("msgCreateExportFile") + " " + mapResult.get(6) + ".");
				proxyPL.setMessage(getResourceBundle().getString("msgInvoiceExp") + mapResult.get(7));
			}
			proxyPL.incrementBar();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			// Runs on success and on failure alike, so the progress listener is always closed and
			// the log file, when one was created, is always ended.
			proxyPL.endProcess(getSession());
			if(logProcessing != null)
				logProcessing.end();
		}
	}

	public boolean isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(long businessUnitID, long customerID) throws ServerArchipelException {
		return pdRemitBatch.isBuDefinedInBusinessUnitsPerUserGroupForCurrentUser(businessUnitID, customerID);

	}

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
		try
		{
			return pdInvoiceLine.getCollectionForClientRestExcessAmounts(sc);
		}
		catch(Exception ex)
		{
			// Any failure is only logged and null is returned.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		return null;
	}

}
