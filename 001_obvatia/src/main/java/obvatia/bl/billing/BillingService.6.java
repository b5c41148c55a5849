package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDPlant;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Contains generic methods and objects that can be used for the whole billing process (ManualInvoice, 
 * SettlementAndSoilCount) <Br>
 * Called by billing business logic classes.<br>
 */
@Service
public class BillingService  extends GenericService {
    
    /**
     * Field is not assigned anywhere in this class; the calls on it below depend on whatever sets
     * it outside this class.
     */
    private IPDRouteControl pdRouteControl;
    
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDARTransaction pdARTransaction;
    private IPDSoilTicket pdSoilTicket;
    private IPDPlant pdPlant;
    private IPDPackingNote pdPackingNote;
    private IPDCurrency pdCurrency;
    private IPDClientInvoiceHeader pdClientInvoiceHeader;
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr  systemSettingsAndModulesMgr;
    
    /**
     * log list of CustomerActivities to LogFile 
     */
    public void logCustomerActivitiesNotInvoced(ArrayList<CustomerActivities> custActiv){
        long absLogProcessJobID = -1;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
        
        int settingLogDestination = 1;
        String folder = null;
        // An empty log folder setting makes "INVOICE" a path relative to the working directory
        // instead of a subfolder of the log folder.
        if (ABSFolders.getInstance().getLogFolder().length() > 0){
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        }else{
            folder = "INVOICE";    
        }
        
        // With settingLogDestination fixed at 1, this branch never runs, so absLogProcessJobID
        // stays -1 and no AbsLogProcessJob is created.
        if(settingLogDestination > - 1 && settingLogDestination != 1){
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if(absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
        }  
        
        try{
            // The timestamp has minute resolution, e.g. "20240131_14h05", so two runs within the
            // same minute get the same name part.
            ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile("NotInvoicedCustomerActivities", java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(java.time.LocalDateTime.now()), absLogProcessJobID, settingLogDestination, folder);

            // An empty list still creates the log file but writes no lines to it.
            if(!custActiv.isEmpty()){
              custActiv.forEach((x) -> {
                  // Each activity must have a customer, an activity and a cut-off date; a null in
                  // any of them throws inside the loop and is not caught by the
                  // ServerArchipelException handler.
                  String msg = "Customer: " + x.getCustomer().getNumber() + " | " + x.getCustomer().getName() + "; Activity code: " + x.getActivity().getCode() + "; CutOffDate: " +x.getCutOffDate().toString();
                addToLog(proxyPL, logProcessing, msg, 1); 
              });
            }
        }catch(ServerArchipelException e){
            ExceptionHandlerServer.addToLog(e.getMessage());
        }
          
    }
    
	/**
     * It tries to add a message to LogFile and also, if the ProxyCallBack parameter is not null, it will add the message 
     * to the GUI progress bar.
     * @param proxyPL Proxy call back for communaction with Progress Bar GUI.
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile and shown to GUI.
     * @param priority The priority of the message.
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority){
       // Failures from either the progress listener or the log file are logged and swallowed, so
       // one bad line never stops the caller's loop.
       try{
            if (proxyPL != null)
                proxyPL.setMessage(message);

            fw.addMessageLine(message, priority, true);
        }catch( ServerArchipelException ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * Updates routeControl data for a given list with invoiceHeaders (transactions) 
     * @param invList a list with invoices
     * @param rc the route control
     * @param checkInvoiceDate true means that we must use the invoice date in order to obtain the stop, false means that we must use the system date 
     * @param assignRoute true: we are on GUI maintain invoices and we assign routes, false, we are on soil data maintain and we add a route
     * @return a info that will be displayed as a message in GUI
     * @throws ServerArchipelException 
     */
    protected ArrayList updateInvoiceHeaderRouteControl(final List invList, final RouteControl rc, final boolean checkInvoiceDate, boolean assignRoute) throws ServerArchipelException {
        // The result always has two entries: index 0 is the message text (null when nothing is
        // reported, "" when invList is null), index 1 is always false.
        ArrayList returnInfo = new ArrayList();
        boolean END_PROCESS = false;
        String EMPTY = "";
        if(invList == null){
            returnInfo.add(EMPTY);
            returnInfo.add(END_PROCESS);
            return returnInfo;
        }
        
        //obtain the id only one time
        long statusIdSettled = this.appServerCache.getStatusID("IN", "2", getSession().getLocale());
        
        Iterator it = invList.iterator();
        String errorMsgToShow = null;
        boolean isFirstIH = true;
        
        while(it.hasNext()){
            InvoiceHeader invoiceHeader = (InvoiceHeader)it.next();
            pdInvoiceHeader.load(invoiceHeader);
            // The route control lookup only runs for the first invoice, using that invoice's
            // customer and type; later invoices are not checked against it.
            if (isFirstIH) {
                //Build selection for the route control
                SelectionCriteria sc = new SelectionCriteria();   
                sc.addCondition("drivingDate", 1, rc.getDrivingDate(), 9);
                // The last argument is true only when assigning routes and the first invoice has
                // type 2.
                ArrayList ar = pdRouteControl.getAllRouteControlsForSpecialOrders(sc, invoiceHeader.getCustomer().getID(), rc.getRoute().getID(), assignRoute, (assignRoute && invoiceHeader.getInvoiceType() == 2));
                // No matching route control for the driving date stops the whole call before any
                // invoice is updated.
                if(ar == null || ar.isEmpty()){
                    String errorMsg = null;
                    errorMsg = getResourceBundle().getString("msgErrorRoute2");
                    returnInfo.add(errorMsg);
                    returnInfo.add(END_PROCESS);
                    return returnInfo;
                }
                isFirstIH = false;
            }
            
            Stop stop = null;
            long packingNoteID = 0 ;
            boolean isSpecialOrder = false;
            try{
                // Origin 5 marks a special order; any exception here is ignored and the invoice is
                // treated as an ordinary one with packingNoteID 0.
                packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
                if (packingNoteID != 0)
                    isSpecialOrder = true;
            }catch(Exception e) {}

            // checkInvoiceDate true finds the stop by the invoice date; false uses the shorter
            // overload, which the parameter doc says relies on the system date.
            if (checkInvoiceDate) {
                stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, null, invoiceHeader.getInvoiceDate(), isSpecialOrder, false, true);
            }else{
                stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(invoiceHeader.getCustomer(), rc, isSpecialOrder);
            }

            String errorMsg = null;

            // A settled invoice gets a message, but the stop checks below can replace that
            // message, since each one assigns errorMsg again.
            if (invoiceHeader.getStatus().getID() == statusIdSettled) {
                errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " is already settled. " + getResourceBundle().getString("msgBilling10") + ". ";
            }

            // Stop status 1 means not assigned; status 2 means the stop was moved and the message
            // names the target route and driving date. A null stop is not reported and the update
            // still goes ahead with a null stop.
            if (stop!=null){
                if (stop.getStatus()==1) {
                    errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgNotAssigned") + " " + getResourceBundle().getString("msgBilling10")+". " + getResourceBundle().getString("msgBilling1");
                }else if (stop.getStatus()==2) {
                    errorMsg = getResourceBundle().getString("msgInvoice") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgNotAssigned") + " " +
                          getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " " + getResourceBundle().getString("msgBilling3") + " " + (stop.getMoveToStop().getRouteControl().getDrivingDate()) + " . " +
                          getResourceBundle().getString("msgBilling8");
                }
            }

          // Messages are joined with newlines and the invoice is skipped; invoices that fail a
          // check are left unchanged while the rest are still updated.
          if (errorMsg != null) {
            if (errorMsgToShow == null) {
                errorMsgToShow = EMPTY;
            } else {
                errorMsgToShow += "\n";
            }
            errorMsgToShow += errorMsg;
            continue;
          }

          // Invoice header and soil tickets are updated with the same rc and stop, so both keep
          // the same route.
          pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
          pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);
          
          //check if the invoice mark the end for the soilticket group
          boolean soilTicketCompleted = false;
          // Soil count status 3 triggers completion of this invoice's unprocessed ("N") soil
          // tickets. completeSoilTickets is called even when the list is null or empty; only a
          // non-empty list reports completion.
          if (rc != null && rc.getSoilcountstatus() == 3 ) {
              SelectionCriteria sc = new SelectionCriteria();
              sc.addCondition("invoiceNumber", 1, invoiceHeader.getInvoiceNumber(), 9);
              sc.addCondition("processed", 1, "N", 9);
              ArrayList soilTickets = pdSoilTicket.getCollection(sc); 
              if (soilTickets != null && !soilTickets.isEmpty()) {
                  soilTicketCompleted = true;
              }
              SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
              settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc, false);
          }
          
          if (soilTicketCompleted) {
                if (errorMsgToShow == null) {
                    errorMsgToShow = EMPTY;
                } else {
                    errorMsgToShow += "\n";
                }
                errorMsgToShow += getResourceBundle().getString("msgSoil") + " " + invoiceHeader.getInvoiceNumber() + " " + getResourceBundle().getString("msgIsCompleted");
          }

          try{
                // The packing note's stop is moved to the target route before saving, and the
                // route is set on the stop's RouteControl object itself. Errors here are only
                // logged, so the invoice update already made stays in place.
                if(packingNoteID > 0){
                    if (stop != null && stop.getRouteControl() != null)
                        stop.getRouteControl().setRoute(rc.getRoute());
                    pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);
                }
          }catch(Exception erse){
                ExceptionHandlerServer.handleWithLogOnly(erse, erse.getMessage());
          }

        }
        returnInfo.add(errorMsgToShow);
        returnInfo.add(END_PROCESS);
        return returnInfo;
    }
    
    /**
     * Returns the client invoice headers for the selection, optionally only those with a route control.
     * @throws ServerArchipelException 
     */
    public ArrayList getAllClientInvoiceHeadersByRouteControlNotNull(SelectionCriteria sc, String orderByColumn, boolean filterForRouteControlNotNull) throws ServerArchipelException {
                return pdClientInvoiceHeader.getCollectionByRouteControlNotNull(sc, orderByColumn, filterForRouteControlNotNull);
    }
    
    /**
     * Returns true if the two invoice headers are different split up invoices of the same customer
     * with the same start and end dates, the first one having no parent.
     */
    protected boolean isSplitUpInvoice(InvoiceHeader ih1, InvoiceHeader ih2){
        // Not symmetric: only ih1 must have no parent (ID <= 0), so swapping the arguments can
        // change the result.
        return (ih1.getID() != ih2.getID() && // not itself
                ih1.getCustomer().getID() == ih2.getCustomer().getID() && // same customer
                ih1.getParentInvoiceHeaderID() <= 0 && // no parent 
                ih1.getSplitUpCode() !=null && !ih1.getSplitUpCode().isEmpty() &&//both split up invoices
                ih2.getSplitUpCode() !=null && !ih2.getSplitUpCode().isEmpty() &&//both split up invoices
                ABSDateUtils.compareSQLDates(ih1.getStartDate(), ih2.getStartDate()) == 0 && // same date
                ABSDateUtils.compareSQLDates(ih1.getEndDate(), ih2.getEndDate()) == 0); // same date
    }
    
    /**
     * Resets the exported flag of the given transactions.
     * With scruples bookkeeping, returns the IDs of parents that already have processed children,
     * plus 0 when selected children remain whose parent is not in the list; otherwise returns null.
     * @param transactions the transactions to reset
     * @throws obvatia.exceptions.ServerArchipelException
     */
    protected ArrayList resetExportedFlag(ArrayList transactions) throws ServerArchipelException {
        // Return contract: null when nothing needs reporting, or always when the simple reset is
        // used. Otherwise the list holds parent IDs that already had processed children, plus a
        // trailing 0 if selected children remain whose parent is absent.
        ArrayList result = new ArrayList();
        
        // A null input returns an empty list, not null, unlike the other empty cases.
        if (transactions == null){
            return new ArrayList();
        }
        
        // BOOKKEEPINGSYSTEM 1 means the parent/child handling below; any other value resets all
        // given transactions directly.
        int bookKeepingSystem = systemSettingsAndModulesMgr.getIntSettingValue("BOOKKEEPINGSYSTEM");
        if (bookKeepingSystem == 1) {
            // remove the children from the entire list
                // if they have a parent, they will be reset implicitly
                // only need to reset the children if their parent is left out of the list
                
            ArrayList all = new ArrayList();
            ArrayList childs = new ArrayList();
            ArrayList selectedChilds = new ArrayList();
            ArrayList allChilds = new ArrayList();
            
            Iterator it = transactions.iterator();
            while (it.hasNext()) {
                ARTransaction a = (ARTransaction) it.next();
                pdARTransaction.loadInfo(a);
                if (a.getParentARTransaction() != null) {
                    // A transaction whose parent ID equals its own ID is treated as a parent; one
                    // with a different parent is a child.
                    if (a.getParentARTransaction().getID() == a.getID()) {
                        // fetch any child
                        childs = pdARTransaction.getAllChildTransactions(a.getID(), 0);
                        if (childs == null || childs.isEmpty()) {
                            // no such child: reset the parent and all its children
                            all.add(a);
                            // must also reset children: fetch all
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                ARTransaction c = (ARTransaction) itC.next();
                                // Children are added as new objects holding only their ID; the
                                // contains check further down depends on ARTransaction equality
                                // for such ID-only objects.
                                all.add(new ARTransaction(c.getID()));
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        }else{
                            //the parent has been updated with a child
                            //add the arTransaction child this transaction will be collected in the result list
                            result.add(Long.valueOf(a.getID()));
                            
                            //Recover all children 
                            childs = pdARTransaction.getAllChildTransactions(a.getID(), -1);
                            if (childs == null) {
                                childs = new ArrayList();
                            }
                            Iterator itC = childs.iterator();
                            while (itC.hasNext()) {
                                ARTransaction c = (ARTransaction) itC.next();
                                allChilds.add(new ARTransaction(c.getID()));
                            }
                        }
                    } else {
                        // only remember this one for resetting later if necessary
                        selectedChilds.add(Long.valueOf(a.getID()));
                    }
                } else {
                    // Transactions without a parent are always reset.
                    all.add(a);
                }
            }
            
            // now, remove all child ids from the selection if their parent is in the list (else the table will contain duplicates!)
            it = selectedChilds.iterator();
            while (it.hasNext()) {
                long id = ((Long) it.next()).longValue();
                ARTransaction a = new ARTransaction(id);
                // A selected child whose parent's children were fetched above is dropped, so it
                // does not appear twice in the reset list.
                if (allChilds.contains(a)) {
                    // parent is present: remove from selection
                    it.remove();
                }
            }
            if (selectedChilds != null && !selectedChilds.isEmpty()) 
                result.add(Long.valueOf(0)); // marks that selected children without their parent remain
            // Remaining selected children are not added to all, so they are not reset here; the 0
            // marker leaves them to the caller.
            pdARTransaction.resetExportedFlag(all, false);
        } else {
            // not scruples: simple SIMPLE reset: all exported entries go back to non-exported
            pdARTransaction.resetExportedFlag(transactions, true);
            result = null;
        }
        // An empty result becomes null, so callers only need to check for null.
        if (result != null && result.isEmpty())
            result = null;
        
        return result;
    }
    
    public static void addToLog(FileWriter fw, String text) throws IOException{
		// CRLF line endings are written whatever the platform.
		fw.write(text + "\r\n");
	}
    
    public static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean error) {
		try{
			if (proxyPL != null) {
				if (error)
					proxyPL.setErrorMessage(message);
				else
					proxyPL.setMessage(message);
			}
			addToLog(fw, message);
		}catch( IOException ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write to invoice log");
		}
	}
    
    public static void closeLog(FileWriter logProcessing){
        try{
            if(logProcessing != null)
                logProcessing.close();
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error closing log files");
        }
    }
    
    public static File createLogFile(String fileName){
        // Example: "Invoice" becomes "Invoice_20240131_1405h... .log" with the pattern
        // yyyyMMdd_HHhmm, e.g. "Invoice_20240131_14h05.log".
        fileName = fileName + "_" + java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(java.time.LocalDateTime.now()) + ".log";
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0){
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
        }else{
            folder = "INVOICE";    
        }
        // The folder is created before the File object is returned; the file itself is created
        // only when someone writes to it.
        HelperTools.makeFolder(folder);
        
        return new File(folder , fileName);
    }
    
    
    /**
     * Checks if all the Packing note lines belong to the same Invoice Header
     * @param pnlLines
     * @return 
     */
    public boolean checkInvoiceHeader(List pnlLines){
        // Empty or null input counts as "not all the same", returning false.
        if(pnlLines == null || pnlLines.isEmpty()){
            return false;
        }else{
            Iterator it = pnlLines.iterator();
            // Only the first line's null invoice header is checked; a null header on a later line
            // throws a NullPointerException.
            InvoiceHeader ih = ((PackingNoteLine)it.next()).getInvoiceHeader();
            if (ih == null){
                return false;
            }else{
                long prevLineInvoiceID = ih.getID();
                while(it.hasNext()){
                    long lineInvoiceID = ((PackingNoteLine)it.next()).getInvoiceHeader().getID();
                    if (prevLineInvoiceID != lineInvoiceID)
                        return false;
                }
            }
        }
        return true;
    }
    
    public String formatStringWithNewLine(String s){
        StringBuilder result = new StringBuilder("");
        // Splits on the two-character text backslash-n, not on a real newline, and puts CRLF after
        // every piece, including the last.
        for (String line : s.split("\\\\n")){
              ABSStringUtils.concatenateStringsToStringBuilder(result,new String[]{line, "\r\n"});
        }
        return result.toString();
    }
    
    /**
     * Returns true if the underuse module is present and the underuse method is set per week
     * @return 
     * @throws ServerArchipelException
     */
    public boolean isUNDERUSEPerWeek() throws ServerArchipelException{
        int underuseMethod = systemSettingsAndModulesMgr.getIntSettingValue("UNDERUSEMETHOD");
        boolean hasUnderUseModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
        // Both conditions must hold: the UNDERUSE module is present and UNDERUSEMETHOD is 2.
        return (hasUnderUseModule && underuseMethod ==2);
    }
    
    public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException{
        // The session is built for the unit's plant and then narrowed to the given business unit.
        Session ds = serverSessionMgr.createDummySession(businessUnit.getPlant());
        ds.setBusinessUnit(businessUnit);
        return ds;
    }
    
    /**
     * It tries to add a message to LogFile and also, if the ProxyCallBack parameter is not null, it will add the message 
     * to the GUI progress bar.
     * @param proxyPL Proxy call back for communaction with Progress Bar GUI.
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile and shown to GUI.
     */
    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
          proxyPL.setErrorMessage(message);
        }
        if (fw != null) {
            // Priorities used here: 3 error, 2 warning, 1 info; -1 is used when no priority is
            // given.
            addToLog(fw, message, 3);
        }
    }
    
    /**
     * It tries to add a message to LogFile and also, if the ProxyCallBack parameter is not null, it will add the message 
     * to the GUI progress bar.
     * @param proxyPL Proxy call back for communaction with Progress Bar GUI.
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile and shown to GUI.
     */
    public void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 2);
        }
    }
    
    /**
     * It tries to add a message to LogFile
	 * @param fw the log file.
     * @param message The message which we want to be saved to lfile.
     */
    public void addToLog(ScheduledProcessLogFile fw, String message) {
        addToLog(fw, message, -1);
    }
    
    /**
     * It tries to add a message to LogFile
     * @param fw the log file.
     * @param message The message which we want to be saved to lfile.
     * @param priority The priority of the message.
    */
    public void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        // The message goes to the server logger as well as the file; fw must not be null here.
        if(logger.isInfoEnabled())
            logger.info(message);
        try{
             fw.addMessageLinePlusNewLine(message, priority);
        }catch(ServerArchipelException ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    
    /**
     * shows a message in the progess bar and write the message to a log file
     * @param proxyPL
     * @param fw
     * @param message 
     */
    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null) {
          proxyPL.setMessage(message);
        }
        if (fw != null) {
            addToLog(fw, message, 1);
        }
    }
    
    public RouteControl getRouteControlForRouteAndDateC(final long routeID, final long ldeliveryDate) throws ServerArchipelException{
              Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
              // Looks up the route control by route ID and driving date; the amounts are then
              // filled from the invoice headers for that route control.
              long rcID = HelperService.getIDByCode("ROUTECONTROL","ROUTECONTROL_ID","ROUTE_ID",routeID,"DRIVINGDATE",deliveryDate);
   RouteControl routecontrol = new RouteControl(rcID);
   pdRouteControl.load(routecontrol);
   pdPlant.load(routecontrol.getPlant());
   pdCurrency.load(routecontrol.getPlant().getCountry().getDefaultCurrency());
   routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
      
        // Route totals are copied from the invoice sums so the returned object shows them as its
        // own totals.
        routecontrol.setTotalCodPlusAdj(routecontrol.getSumInvoicesTotalCODPlusAdj());
        routecontrol.setTotalCodMinusAdj(routecontrol.getSumInvoicesTotalCODMinusAdj());
  
      routecontrol.setTotalCodPayThisAmnt(routecontrol.getSumInvoicesCODPayThisAmnt());
      routecontrol.setTotalChargePayThisAmnt(routecontrol.getSumInvoicesChargePayThisAmnt());
      
routecontrol.setTotalChargeCollections(routecontrol.getSumInvoicesTotalChargeCollections());
routecontrol.setTotalCodUndelivered(routecontrol.getSumInvoicesTotalCODUndelivered());
routecontrol.setTotalCodDelayed(routecontrol.getSumInvoicesTotalCODDelayed());

          return routecontrol;
    }

    public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria selection) throws ServerArchipelException {
        Map<InvoiceLineProduct, DTOLossChargesMonitor> invoiceLinesWithDTO = filteredInvoiceLinesForLossChargesMonitor(selection);

        // When there are no matching invoice lines, the map stays empty and an empty list is
        // returned.
        Map<WearerInventory, InvoiceLineProduct> allWearerInventories = new HashMap();
        if(!invoiceLinesWithDTO.isEmpty())
            allWearerInventories = getAllWearerInventories(invoiceLinesWithDTO.keySet(), new ArrayList(invoiceLinesWithDTO.values()));

        List<DTOLossChargesMonitor> dtoList = new ArrayList<DTOLossChargesMonitor>();
        for (Map.Entry<WearerInventory, InvoiceLineProduct> entry: allWearerInventories.entrySet()) {
            WearerInventory wearerInv = entry.getKey();
            InvoiceLineProduct invLine = entry.getValue();
            // One DTO per invoice line is reused and filled for each matching wearer inventory, so
            // several inventories for the same line share that DTO and each fill overwrites it,
            // leaving the values of the last one in every list slot.
            DTOLossChargesMonitor dtoWI = invoiceLinesWithDTO.get(invLine);

            dtoWI.setID(wearerInv.getID());
            dtoWI.setTypeOfLoss((int) invLine.getInvoiceLineSubType());
            dtoWI.setLossDate(getLossDate(wearerInv, invLine));
            dtoWI.setWearerNumber(wearerInv.getWearerEmployment().getWearer().getWearerNumber());
            dtoWI.setWearerName(wearerInv.getWearerEmployment().getWearer().getFullName());
            dtoWI.setQuantity(calculateLossQuantity(wearerInv, invLine));
            dtoWI.setLossPrice(invLine.getPrice());
            // Total is quantity times loss price, e.g. 3 × 12.50 = 37.50.
            dtoWI.setTotalValue(dtoWI.getQuantity() * dtoWI.getLossPrice());
            dtoWI.setInvoiceLineID(invLine.getID());
            dtoList.add(dtoWI);
        }
        
        return dtoList;
    }

}
