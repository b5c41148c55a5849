package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.invgen.InvoiceGeneratorClientExcessAmounts;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDivision;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private IPDRouteControl pdRouteControl;
	
	private IPDRouteStop pdRouteStop;
		
	private IPDInvoiceHeader pdInvoiceHeader;
	
	private IPDInvoiceLine pdInvoiceLine;

	
	private IPDARTransaction pdARTransaction;
	
	private IPDCustomer pdCustomer;
	
	private IPDProductListPerCustomer pdProductListPerCustomer;
	
	private IPDSoilTicket pdSoilTicket;
	
	private IPDSoilCount pdSoilCount;
	
	private IPDSoilCountLine pdSoilCountLine;
	
	private IPDInvoiceAppendix pdInvoiceAppendix;
	
	private IPDStop pdStop;
	
	private IPDRoute pdRoute;
	
	private IPDBusinessUnit pdBusinessUnit;
	
	private IPDDivision pdDivision;
	
	private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	
	private IPDWeekStatistics pdWeekStatistics;
	
	private IPDCleanCountDelivery pdCleanCountDelivery;

	private IPDRouteTransaction pdRouteTransaction;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void generateClientExcessAmountInvoices (CallbackObject pl, ArrayList customers, long invoiceDate) throws ServerArchipelException {
		try {
			InvoiceGeneratorClientExcessAmounts invoiceGeneratorClientExcessAmounts = Main.getBean(InvoiceGeneratorClientExcessAmounts.class);
			InvoiceParametersForDirectInvoiceEUDTO invoiceParametersForClientExcessAmountsDTO = new InvoiceParametersForDirectInvoiceEUDTO();
			invoiceParametersForClientExcessAmountsDTO.setCallbackobject(pl);
			invoiceParametersForClientExcessAmountsDTO.setInvoiceDate(ABSDateUtils.fromLongToDate(invoiceDate));
			invoiceParametersForClientExcessAmountsDTO.setProcessingFileName("ClientExcessAmountInvoices");
			invoiceParametersForClientExcessAmountsDTO.setDialogcode("ClientExcessAmount");
			
			invoiceGeneratorClientExcessAmounts.doGenerate(customers, invoiceParametersForClientExcessAmountsDTO);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	public ArrayList getCollectionInvoiceLineExcessAmount (SelectionCriteria sc) throws ServerArchipelException {
		try {
			return pdInvoiceLine.getCollectionInvoiceLineExcessAmount(sc);
		} catch (Exception ex) {
			// Errors are only logged, so callers receive null instead of an exception.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@AbsTransactional(doCommit = true)
	public void saveApprovalStatusForRouteTransactions(List<RouteTransaction> list) throws ServerArchipelException {
		List<RouteTransaction> approvedRouteTransactions = new ArrayList<RouteTransaction>();
		List<RouteTransaction> rejectedRouteTransactions = new ArrayList<RouteTransaction>();
		List<RouteTransaction> pendingRouteTransactions = new ArrayList<RouteTransaction>();
		for (RouteTransaction rt : list) {
			// Only statuses 0, 1 and 2 are saved; transactions with any other status are left out.
			// Each group is written with a single update call, and empty groups make no call.
			if(rt.getApprovalStatus() == 1) {
				approvedRouteTransactions.add(rt);
			}
			if (rt.getApprovalStatus() == 2) {
				rejectedRouteTransactions.add(rt);
			}
			if (rt.getApprovalStatus() == 0) {
				pendingRouteTransactions.add(rt);
			}
		}
		if(!approvedRouteTransactions.isEmpty()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(approvedRouteTransactions, 1);
		}
		if(!rejectedRouteTransactions.isEmpty()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(rejectedRouteTransactions, 2);
		}
		if(!pendingRouteTransactions.isEmpty()) {
			pdRouteTransaction.updateRouteTransactionsApprovalStatus(pendingRouteTransactions, 0);
		}
		
	}
	
	public InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long ihID) throws ServerArchipelException {
		return pdInvoiceLine.getInvoiceLineExcessAmountDummy(ihID);
	}
	
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException {
		return getSoilCountAfterProcessingForInternalCalc(soilCount, loadCirculatingInventory, fromSoilCountEntryPerConsPoint, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, false);
	}
	
	/**
	 * Returns null for a null header. With no lines, the header comes back with an empty line
	 * list.
	 */
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
		if(soilCount == null) {
			return null;
		}
		List allLines = soilCount.getAllSoilLines();
		// The header's lines are replaced by a fresh list and rebuilt from the database. Each
		// distinct soil count contributes all of its reloaded lines, so the result can hold more
		// lines than were passed in.
		soilCount.setAllSoilLines(new ArrayList());
		ArrayList soilCountIDs = new ArrayList();
		// Batch-job plus internal-calc handling only applies when both modules are present and the
		// call comes from inscan; the six-argument overload always passes false.
		boolean internalCalcAndBatchJobCombination = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB) && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && fromInscan;
		if (allLines != null && !allLines.isEmpty()) {
			long soilCountID = -1;
			SoilCount soilCountTemp = null;
			for (int j = 0; j < allLines.size(); j++) {
				SoilCountLine sclTemp = (SoilCountLine)allLines.get(j);
				// Lines are expected to arrive grouped by soil count. The quick check against the
				// previous ID skips repeats within a run, and the list check stops a count that
				// reappears later from being loaded and added twice.
				if (sclTemp.getSoilCount().getID() != soilCountID && !soilCountIDs.contains(sclTemp.getSoilCount().getID())) {
					soilCountIDs.add(sclTemp.getSoilCount().getID());
					soilCountID = sclTemp.getSoilCount().getID();
					soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
					pdSoilCount.loadInfo(soilCountTemp);
					ArrayList soilLinesTemp = pdSoilCountLine.loadAll(soilCountTemp.getID(), true, -1,soilCountTemp.getDistributionPoint().getID(), soilCountTemp.getCountDate(), true, calledFromCleanroomBatch, washingProcessID, cleanroomBatchID, fromSoilCountEntryPerConsPoint, internalCalcAndBatchJobCombination);      			
					soilCountTemp.setAllSoilLines(soilLinesTemp);
					soilCount.getAllSoilLines().addAll(soilLinesTemp);
				}
			}
		}
		return soilCount;
	}
	
	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void resetPassword(T creditcardResObj) throws ServerArchipelException {
		ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().resetPassword(creditcardResObj);
	}
	
	public List getSoilCountsLinesForBagTag(long bagTagId) throws ServerArchipelException {
		long soilCountId = 0;
		try {	
			// Any lookup failure, including no matching bag tag, yields an empty list rather than
			// an error. A zero or negative ID also gives an empty list.
			soilCountId = HelperService.getIDByCode("SOILCOUNT", "BAGTAG_ID", "SOILCOUNT_ID", bagTagId);
		} catch (Exception e) {
			return new ArrayList();
		}

		if (soilCountId > 0) {
			return  pdSoilCountLine.loadAll(soilCountId);
		} else
			return new ArrayList();

	}

	
	public void exportARExchecker (CallbackObject pl, ArrayList arTransactions, SelectionCriteria sc) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			// -1 stands for no logged-in system user profile; the same convention is used in the
			// other exports.
			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1; 

			// Get settings for division here
			BusinessUnit bu = pdBusinessUnit.loadMinimalInfo(getSession().getCurrentBusinessUnit().getID());
			pdDivision.load(bu.getDivision());
			String divisionCode = bu.getDivision().getCode();
			
			// map the division code to its export letter
			if ("1".equals(bu.getDivision().getCode())) 
				divisionCode = "L";
			else if ("2".equals(bu.getDivision().getCode())) 
				divisionCode = "C";
			else if ("3".equals(bu.getDivision().getCode())) 
				divisionCode = "W";
			
			// When selection criteria are given, the passed-in transactions are ignored and
			// reloaded; an empty result ends the export without writing report parameters. A null
			// sc with a null list fails at the iterator.
			if(sc != null) {
				arTransactions = pdARTransaction.getCollection(sc);
				if (arTransactions == null || arTransactions.isEmpty()) 
					return;
			}

			Iterator it = arTransactions.iterator();
			ReportParam rp = null;
			ARTransaction ar = null;
			String msg = null;
			List<ReportParam> parameters = new ArrayList<ReportParam>();

			while(it.hasNext()) {
				ar = (ARTransaction)it.next();
				// Each transaction ID is written as a report parameter row; the procedure reads
				// the selected transactions through reportRunID rather than through arguments.
				rp = new ReportParam(ar.getID(), 0);
				rp.setNumber1Value(ar.getID());
				parameters.add(rp);
			}
			
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			
			Map<Integer, Object> map = pdGenericInvoiceHeaderForExport.exportARExchecker(reportRunID, divisionCode, systemUserID);
			
			// The export procedure returns its outputs keyed by position: 6 is the status, 5 the
			// error message and 7 the success message, which is reformatted with line breaks.
			int result = (Integer)map.get(6);
			if ( result != 0) {
				proxyPL.setMessage((String) map.get(5));
			} else {
				msg = (String) map.get(7);
				proxyPL.setMessage(billingService.formatStringWithNewLine(msg));
			}
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
			
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
	
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException{
		return pdInvoiceAppendix.hasInvoiceAppendixesForSalesNote(customerCode);
	}
	
	public ArrayList getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException{
		return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceID, sc,  reprint, exceptAcceptGiro, onlyDirect);
	}
		
	
	public ArrayList getSoilTicketsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		ArrayList soilTicketList = null;
		try {
			ArrayList soilTicketIDList = getSoilTicketIDsForRouteControls(routeControls);
			soilTicketList = new ArrayList();
			for (int i=0; i<soilTicketIDList.size(); i++) {
				long soilTicketID = (Long)soilTicketIDList.get(i);
				// Non-positive IDs are skipped.
				if (soilTicketID > 0) {
					SoilTicket st = new SoilTicket(soilTicketID);
					try {
						pdSoilTicket.load(st);
					} catch (NoDataFoundException e) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket "+ soilTicketID + " not found");   
						// A missing ticket is logged and rethrown, so one bad ID makes the whole
						// method return null via the outer handler rather than a partial list.
						throw e;
					}
					soilTicketList.add(st);
				}
			}
			for (int i=0; i<soilTicketList.size(); i++) {
				SoilTicket st = (SoilTicket)soilTicketList.get(i);
				
				int soilTicketNo = 0;
				boolean hasRouteNumber = false;
				boolean hasCustomer = false;
				
				if (st.getRouteControl() != null) {
					pdRouteControl.loadInfo(st.getRouteControl());
					pdRoute.loadInfo(st.getRouteControl().getRoute());
					hasRouteNumber = true;
				}
				if (st.getCustomer() != null) {
					pdCustomer.loadInfo(st.getCustomer());
					hasCustomer = true;
				}
				

				if (hasRouteNumber && hasCustomer) {
					long routeStopID = 0;
					try {
					// The route stop is looked up by customer, route and stop number. When no row
					// matches, the ticket's own stop is used to find its route stop instead; if
					// that also fails, the ticket keeps no route-stop ticket count.
					routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", 
							"CUSTOMER_ID", st.getCustomer().getID(),
							"ROUTE_ID", st.getRouteControl().getRoute().getID(),
							"STOPNUMBER", st.getRouteStopNumber());
					RouteStop rs = new RouteStop(routeStopID);
					pdRouteStop.loadInfo(rs);
					soilTicketNo = rs.getSoilTickets();
					st.setNoSoilTicketsFromRS(soilTicketNo);
                    } catch (ExhaustedResultSetException ers) {
                    	try {
                    	Stop s = new Stop(st.getStop().getID());
                		pdStop.loadInfo(s);
                		if (s.getRouteStop() != null){
                			RouteStop rs = new RouteStop(s.getRouteStop().getID());
                			pdRouteStop.loadInfo(rs);
                			soilTicketNo = rs.getSoilTickets();
                			st.setNoSoilTicketsFromRS(soilTicketNo);
                		}
                    	} catch (ExhaustedResultSetException e) {
       		    		
                    	}
                    }
				}
			}
			return soilTicketList;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}
	
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(CallbackObject co, ArrayList allBuIDs, long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear) throws ServerArchipelException{
		ProxyCallbackProgressListenerWithLogger proxy = null;
		DTOExportData data = null;
		try {			
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics", getSession(), true);
			data = pdWeekStatistics.getRecordsForExportWeekStatisticsPerWeek(allBuIDs, minBillTo, maxBillTo, fromWeek, fromYear, toWeek, toYear);
		} catch(Exception ex) {
			// On failure the progress listener is ended and null is returned. On success the
			// listener is not ended here.
			if(proxy != null) proxy.endProcess(getSession());
		}
		return data;	
	}

	public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, long ldeliveryDate) throws ServerArchipelException {
		Date ddeliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdRouteControl.getRouteControlsForRouteRangeAndDate(minRouteNo, maxRouteNo, ddeliveryDate);
	}	
	
	public long getNextAvailableDateToBeCredited(long plantId, long customerId, boolean houseRoute) throws ServerArchipelException{
		
		// The house-route flag only chooses which date query is used; both take the same plant and
		// customer.
		if(houseRoute){
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteChecked(plantId, customerId);
		} else {
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(plantId, customerId);
	
		}
	}
	
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.existsSDLForPLPC(plpcID);
	}

	@AbsTransactional(doCommit = true)
	public void updateInvoiceHeadersForShowOnWeb (ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(invoiceHeaders);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatusToNotApplicable(customerID);
	}
	
	public ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException {
		return pdInvoiceHeader.getChildrenForConsolidatedInvoices(parentInvoiceID);
	}
	
	public void exportToFinance (CallbackObject pl, ArrayList arTransactions, int period, int bookKeepingSystem) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			// The call goes through the proxy so that innerExportToFinance's own REQUIRES_NEW
			// transaction applies; calling it directly on this would bypass the transactional
			// annotation.
			runThroughProxy(this).innerExportToFinance(arTransactions, period, bookKeepingSystem, proxyPL);
		} catch (TransactionShouldNotBeCommittedException e) {
			// the export reported a failure and its transaction was rolled back
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}
	
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerExportToFinance (ArrayList arTransactions, int period, int bookKeepingSystem, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException, SQLException {
		proxyPL.startProcess();
		proxyPL.setNoOfUnitsBar(1);
		
		long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1; 		
		// Exported flags for system 7 are reset before the export procedure runs, inside the same
		// transaction, so a failed export restores them.
		pdARTransaction.resetExportedFlagOther(arTransactions, 7);
		
		Map<Integer, Object> map = null;
		if(bookKeepingSystem == 11) {
			map = pdGenericInvoiceHeaderForExport.exportToBGG(systemUserID, period);
		}else if(bookKeepingSystem == 13) {
			map = pdGenericInvoiceHeaderForExport.exportARToMamut(systemUserID);
		}
		else{
			map = pdGenericInvoiceHeaderForExport.exportToFinanceSun(systemUserID, period);
		} 
		// Mamut's result map uses different keys: its status code is at 3 and message at 4, while
		// BGG and Sun put the status at 4 and message at 5. Adding a bookkeeping system means
		// checking which layout its export returns.
		int result = (Integer)map.get(bookKeepingSystem == 13 ? 3 : 4);
		proxyPL.setMessage((String) map.get(bookKeepingSystem == 13 ? 4 : 5));
		proxyPL.incrementBar();
		
		// A non-zero status throws so that this REQUIRES_NEW transaction is rolled back, undoing
		// the exported-flag reset together with the export. The caller catches the exception and
		// leaves the message already set on the progress listener.
		if ( result != 0) {
			throw new TransactionShouldNotBeCommittedException();
		}
	}
	
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.getTimestampFromPLPC(plpcID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateCleanCountDelivery(long id,int qty) throws ServerArchipelException{
		// The quantity is added to the stored column value, not assigned, so qty may be negative
		// to reduce it.
		pdCleanCountDelivery.updateByAddingToColumn("CLEANCOUNTDELIVERY", "CLEANCOUNTDELIVERY_ID", id, "QUANTITY", qty);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException{
		
		pdRouteControl.updateNotConnectedNotes(routeControlId);
		
	}

	@AbsTransactional(doCommit = true)
	public void exportToPocWin4 (CallbackObject pl, ArrayList arTransactions, String exportCustomers, String exportInvoices) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);
			
			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;
			// Same pattern as the finance export, with system 8. Here the procedure's result is
			// not inspected, so the reset is committed whenever no SQLException escapes.
			pdARTransaction.resetExportedFlagOther(arTransactions, 8);
			
			pdGenericInvoiceHeaderForExport.exportToPocWin4(systemUserID, exportCustomers, exportInvoices);
			proxyPL.incrementBar();
		} catch (SQLException sqlE) {
			ExceptionHandlerServer.handle(sqlE);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	
	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID, long sizeID, long fmID, int lineNumber) throws ServerArchipelException {
		InvoiceLineProduct autoReplacementLine = pdInvoiceLine.getInvoiceLineProductTypeAutoReplacement(invoiceHeaderID, productID, sizeID, fmID, lineNumber);
		// Special charges are loaded lazily, only when the line exists and has none attached yet.
		if(autoReplacementLine != null && autoReplacementLine.getAllSpecialCharges() == null){
			autoReplacementLine.setAllSpecialCharges(getSpecialChargeCollection(autoReplacementLine));
		}
		return autoReplacementLine;
	}

}
