package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This class is the main entry point for the billing system.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDStates pdStates;

	private IPDCityCounty pdCityCounty;
	
	private IPDCustomerSpecialCharge pdCustomerSpecialCharge;

	private IPDCustomerBillingComment pdCustomerBillingComment;

	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDARTransaction pdARTransaction;
	private IPDCustomer pdCustomer;
	private IPDARBalance pdARBalance;
	private IPDPackingNoteLine pdPackingNoteLine;

	private IPDInvoiceAppendix pdInvoiceAppendix;
	
	private IPDARTransLedgerAccounts pdARTransLedgerAccounts;
	
	private IPDPaymentTerms pdPaymentTerms;
	
	private IPDPackingNote pdPackingNote;

	

	/*
	 * (non-Javadoc)
	 * @see
	 * obvatia.bl.billing.IBillingMgr#loadCustomerInfoForInvoice(obvatia.bl
	 * .customer.Customer)
	 */
	public Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		return loadCustomerInfoForInvoice(customer, false, -999);
	}
	
	public Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException {
		pdCustomer.loadCustomerInfoForInvoice(customer);
		if(customer.getDebtor().getCustomerBillingInfo() != null) {
			pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}
		
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true, false));
		customer.setInvoiceComment(pdCustomerBillingComment.loadComment(customer.getID(), 1, activeInvoiceComments, ABSDateUtils.fromLongToDate(dateForComments)));
		
		if (customer.getStates() != null) {
			pdStates.load(customer.getStates());
		}
		if (customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if (customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}
		
		return customer;
	}	


	public void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			ArrayList data = pdARTransaction.getCollection(sc);
			proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, data);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public void processInvoices(CallbackObject pl, ArrayList arTransactions) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		processInvoices(proxyPL, arTransactions);
	}

	public void processInvoices(ProxyCallbackProgressListener proxyPL, ArrayList arTransactions){
		try {
			if (proxyPL != null && !proxyPL.isProcessStarted())
				proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, arTransactions);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if (proxyPL != null)
				proxyPL.setMessage("Error: " + e.getMessage());
		} finally {			
			if (getSession() != null && proxyPL != null)
				proxyPL.endProcess(getSession());
			
		}
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact( CallbackObject pl, int period, int exportAccount, SelectionCriteria sc )
			throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		ArrayList arTransactions = pdARTransaction.getCollection(sc);
		
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {		
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu( CallbackObject pl, int period, int exportAccount, SelectionCriteria sc )
			throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		ArrayList arTransactions = pdARTransaction.getCollection(sc);
		
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu(CallbackObject pl, ArrayList arTransactions, int period, int exportAccount)
			throws ServerArchipelException {
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	public ArrayList getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			long lfromDate, long ltoDate, ArrayList appendixes, boolean excludeCustInACluster, boolean applyAppendixFrequency) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, 
				fromDate, toDate, appendixes, excludeCustInACluster, applyAppendixFrequency);		
	}
	
	
	public ArrayList getInvoicesToPrintWithoutAppendix(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			long lfromDate, long ltoDate, boolean excludeCustInACluster)throws ServerArchipelException  {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoicesToPrintWithoutAppendix(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, 
				fromDate, toDate, excludeCustInACluster);
	}
	
	public ArrayList getInvoiceAppendixesToPrint(ArrayList appendixes, ArrayList invoiceHeaders) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(appendixes, invoiceHeaders);
	}
	
	@AbsTransactional(doCommit = true)
	public void resetProcessedFlag(ArrayList transactions) throws ServerArchipelException {
		pdARTransaction.resetProcessedFlag(transactions);
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return billingService.resetExportedFlag(pdARTransaction.getCollection(sc));
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
		return billingService.resetExportedFlag(transactions);
	}
	public List getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException{
	    	return pdARTransLedgerAccounts.loadAll(arTransactionID);
	}
    
	public ArrayList getInvoicesToPrint(
		 	 CallbackObject pl,
		 	 int actionType,
		 	 long clusterID,
			long invoiceFrequencyID,
			long minCustomerNr,
			long maxCustomerNr,
			long minInvoiceNr,
			long maxInvoiceNr,
			long lfromDate,
			long ltoDate,
			boolean hasExportSystem,
			boolean excludeCustInACluster,
			boolean excludeManualInvoices,
			boolean pwbCustomers,
			int pwbSelection,
			boolean allCustomers,
			boolean pwbClients,
			boolean allClients,
			long minClientNo,
			long maxClientNo,
			boolean printInvoices,
			boolean includeExternalInvoices,
			boolean includePayByInvoices,
			BusinessUnit startBusinessUnit,
			String dialogCode, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode,
					"PrintEUInvoices", getSession(), true);
		}
		
			return getInvoicesToPrint(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
					minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, hasExportSystem, excludeCustInACluster, excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers,
					pwbClients, allClients, minClientNo, maxClientNo, printInvoices, includeExternalInvoices, includePayByInvoices,
					startBusinessUnit, fillWeekStatistics, finalizeRevenueInvoices, postRevenueToLedger, downPaymentInvoices);
		}
	
	
	public PersistentObject getCustomerInfoForPrint(PersistentObject obj) throws ServerArchipelException {
		return pdInvoiceHeader.getCustomerInfoForPrint(obj);
	}
	
	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		return billingService.getInvoiceInfoForExport(obj);
	}
	
	public InvoiceHeader getInvoiceInfoAppendixForExport(InvoiceHeader obj) throws ServerArchipelException {
		pdInvoiceHeader.getInvoiceInfoForExport(obj);
		ArrayList alApp = pdInvoiceAppendix.getDNAppendixesForDirectInvoice(obj.getID());
		obj.setAllAppendixes(alApp);
		return obj;
	}
	
	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		return pdInvoiceHeader.getStatementInfoForExport(statementNumber);
	}
	
	public long countInvoicesToDelete(int actionType,  long clusterID,
			long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate,
			boolean excludeCustInACluster, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo
			) throws ServerArchipelException {
		
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		
		ArrayList invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(actionType, clusterID,
				invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster,  pwbCustomers,
				 pwbSelection,  allCustomers,  pwbClients,
				 allClients,  minClientNo,  maxClientNo, false);
		if (invoiceHeaderList == null)
			return 0;
		return invoiceHeaderList.size();
	}
	
	@AbsTransactional(doCommit = true)
	public void cleanupInvoices(CallbackObject pl, int actionType, long clusterID,
			long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, 
			boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo
			) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers,
				pwbClients, allClients, minClientNo, maxClientNo, false);
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID,
			long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean isRestore,
			boolean excludeCustInACluster, boolean pwbCustomers,
			int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo, boolean cleanRevenueInvoices
			) throws ServerArchipelException {
		
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		
		Main.getBean(CleanupInvoices.class).cleanupInvoices(proxyPL, actionType, clusterID,
				invoiceFrequencyID, minCustomerNr, maxCustomerNr,
				minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, 
				allCustomers, pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);	
	}
	
	public ArrayList getAllARBalances(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdARBalance.getCollection(sc);
	}
	
	@AbsTransactional(doCommit = true)
	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException{
	    MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
	    try {
	    mairb.closeFinancialPeriod(pl);
	    }
	    catch(ProcessCancelledException pce){
	        ExceptionHandlerServer.addToLog("Process CloseFinancialPeriod cancelled by user!");
	        throw pce;
	    }
	}
	
	@AbsTransactional(doCommit = true)
	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException{
	    MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
	    try {
	    mairb.reopenFinancialPeriod(pl, arBalanceID);
	    }

	    catch(ProcessCancelledException pce){
	        ExceptionHandlerServer.addToLog("Process ReopenFinancialPeriod cancelled by user!");
	        throw pce;
	    }
	}
	
	public PackingNote getPackingNoteForSpecialOrder(long packingNoteID) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.load(packingNote);
		List pnlLines = pdPackingNoteLine.loadAll(packingNote.getID());
		if (packingNote.getInvoiceStatus() == 2){
			if (billingService.checkInvoiceHeader(pnlLines)){
				PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
				if (pnLine.getInvoiceHeader()!=null){
					InvoiceHeader invoiceHeader = (InvoiceHeader) billingService.getInvoiceHeader(pnLine.getInvoiceHeader().getID());
					invoiceHeader.setSpecial(true);
					pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
					packingNote.setInvoiceHeaderShortCut(invoiceHeader);
				}
				return packingNote;
			}
			else{
				return null;
			}
		}
		return null;
	}
	
	@AbsTransactional(doCommit = true)
	public PackingNote createSpecialOrder(PackingNote packingNote, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges,
			boolean loadAllspecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    
	    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
	    invoiceManualMaintenance.refreshDBInfoForManualIH();

	    if(loadAllspecialCharges) {
	    	for(Iterator it = packingNote.getInvoiceHeaderShortCut().getInvoiceLines().iterator(); it.hasNext();) {
	    		InvoiceLine invoiceLine = (InvoiceLine) it.next();
	    		invoiceLine.setAllSpecialCharges(
	    				invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
	    	}
	    }
	    
		return specialOrderMaintenance.createSpecialOrderAndCommitChanges(packingNote, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrder(packingNote);
	}

	@AbsTransactional(doCommit = true)
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine,
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException{
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    return specialOrderMaintenance.createSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine,
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException{
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    specialOrderMaintenance.updateSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@AbsTransactional(doCommit = true)
	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException{
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
	    specialOrderMaintenance.deleteSpecialOrderLine(packingNote, invoiceLine, updateSpecialCharges);
	}
	
	
	@AbsTransactional(doCommit = true)
	public PackingNote updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrderStatus(packingNote, statusCode);
		return getPackingNoteForSpecialOrder(packingNote.getID());
	}
	
	public long getSpecialOrderID(long customerID, long ldeliveryDate, String referenceNumber) throws ServerArchipelException {
	    Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
	    SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		return specialOrderMaintenance.getSpecialOrderID(customerID, deliveryDate, referenceNumber);
	}
	
	/**
	 * @return the oldest invoice date.
	 * @throws ServerArchipelException
	 */
	public long getMinInvoiceDate()throws ServerArchipelException{
	    return ABSDateUtils.fromDateToLong(pdInvoiceHeader.getMinInvoiceDate());
	}
	
	public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs) throws ServerArchipelException {
		printInvoices(pl, invoiceIDList, sortingType, passIDs, null);
	}
	

}
