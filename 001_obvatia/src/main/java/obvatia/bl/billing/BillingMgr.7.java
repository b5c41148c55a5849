package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.customer.Cluster;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceAppendixDefinition;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExceptionTypeEnum;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
@Service
public class BillingMgr extends GenericManager implements IBillingMgr {
   private IPDRouteControl pdRouteControl;

   private IPDInvoiceHeader pdInvoiceHeader;

   private IPDInvoiceLine pdInvoiceLine;

   private IPDARTransaction pdARTransaction;

   private IPDARTransactionType pdARTransactionType;

   private IPDStatementLine pdStatementLine;

   private IPDStatement pdStatementHeader;

   private IPDSoilTicket pdSoilTicket;

   private IPDFinanceCharge pdFinanceCharge;

   private IPDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;

   private IPDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
   
   private DatabaseSettingsCache databaseSettingsCache;
   
   private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   public ArrayList generateInvoices(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency,
      long minCustomerNo, long maxCustomerNo, boolean allCustomers, long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
      boolean excludeCustomersInCluster, long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales, boolean pwbCustomers,
      int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, boolean onlyGenerateCorectionInv,
      boolean generateCreditInvoice, Boolean isEndOfYearInvoicing,
      boolean corectionsOnly, String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod,
      boolean directInvoiceAllServices, RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate) throws
      ServerArchipelException {
      Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
      Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
      Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
      Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
      Date fromDateInAdvance = ABSDateUtils.fromLongToDate(lfromDateInAdvance);
      Date toDateInAdvance = ABSDateUtils.fromLongToDate(ltoDateInAdvance);
   
      Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);
      // A down payment date switches to down payment invoicing; all other filters and options are
      // then ignored.
      if(downPaymentsDate != null)
         return generateDownPaymentInvoice(pl, dialogCode, invoiceFrequency, minCustomerNo, maxCustomerNo, allCustomers, linvoiceDate,
            lDownPaymentsDate, invoiceBU);

      InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
      dto.setCallbackobject(pl);
      dto.setInvoiceDate(invoiceDate);
      dto.setInvoiceBU(invoiceBU);
      dto.setCluster(cluster);
      dto.setInvoiceFrequency(invoiceFrequency);
      dto.setMinCustomerNo(minCustomerNo);
      dto.setMaxCustomerNo(maxCustomerNo);
      dto.setAllCustomers(allCustomers);
      dto.setCutOffDate(cutOffDate);
      dto.setFromDate(fromDate);
      dto.setToDate(toDate);
      dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
      dto.setFromDateInAdvance(fromDateInAdvance);
      dto.setToDateInAdvance(toDateInAdvance);
      dto.setOnlySales(onlySales);
      dto.setPwbCustomers(pwbCustomers);
      dto.setPwbSelection(pwbSelection);
      dto.setPwbClients(pwbClients);
      dto.setMinClientNo(minClientNo);
      dto.setMaxClientNo(maxClientNo);
      dto.setAllClients(allClients);
      dto.setOnlyGenerateCorectionInv(onlyGenerateCorectionInv);
      dto.setCorectionsOnly(corectionsOnly);
      dto.setGenerateCreditInvoice(generateCreditInvoice);
      dto.setCloseActivitiesForPeriod(closeActivitiesForPeriod);
      dto.setProcessingFileName("GenerateTestInvoices");
      dto.setDialogcode(dialogCode);
      dto.setDirectInvoiceAllServices(directInvoiceAllServices);
      dto.setRouteControl(rc);
      dto.setRouteStop(routeStop);
      dto.setStop(stop);

      // Periodical invoicing runs only when neither correction flag is set; either flag alone
      // sends the request to correction invoicing.
      if((!onlyGenerateCorectionInv) && (!corectionsOnly)) {
         return generatePeriodicalInvoice(dto);
      }
      return generateCorrectionInvoice(dto);

   }

   public void exportSoilTickets(CallbackObject progress, ArrayList routeControlIDs, boolean asc, String dialogCode)
      throws ServerArchipelException {
      Main.getBean(ExportSoilTicket.class).exportSoilTicketsFromRouteControlList(progress, routeControlIDs, dialogCode);
   }

   /**
    * Errors are logged only, and null is returned instead of throwing.
    */
   public PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
      try {
         return pdARTransactionType.getARTransactionType(debitCredit, typeNumber);
      } catch(Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return null;

   }

   /**
    * On error the failure is logged and null is returned.
    */
   public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws
      ServerArchipelException {
      ARTransactionType tt = null;

      try {
         tt = pdARTransactionType.getARTransactionTypeForUsage(usage, debitCredit, excludingArTransactionTypeId);
      } catch(Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return tt;

   }

   public int getDefaultTypeNumber() throws ServerArchipelException {
      return pdARTransactionType.getDefaultTypeNumber();

   }

   @AbsTransactional(doCommit = true)
   public void applyCash(ArrayList debits, long parentTransactionID, double difference, boolean discount) throws ServerArchipelException {
      // The last two arguments are passed fixed as null and 1 for every cash application made
      // through here.
      billingService.applyCash(debits, parentTransactionID, difference, discount, null, (byte) 1);

   }

   /**
    * On error the failure is logged and null is returned instead of a list.
    */
   public ArrayList getAppliedDebits(long artransactionID, long remitbatchID) throws ServerArchipelException {
      try {
         return pdARTransaction.getAppliedDebits(artransactionID, remitbatchID);
      } catch(Exception ex) {
         ExceptionHandlerServer.handleWithLogOnly(ex, "");
      }
      return null;

   }

   public void generateStatement(CallbackObject pl, boolean genFinanceCharge, long lcutOffDateFinance, long layoutID, String dialogCode,
      DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {
      Date cutOffDateFinance = ABSDateUtils.fromLongToDate(lcutOffDateFinance);
      StatementGenerator sg = Main.getBean(StatementGenerator.class);
      ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GenerateStatement", getSession(), true);
      try {
         proxyPL.startProcess();
         if(genFinanceCharge) {
            sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance);
         }
         // A sort value of -1 means finance charges only, without statements.
         if(generateStatementsDlgFilterDTO.getSortOn() != -1) {
            // Called through the proxy so statement generation commits in its own transaction,
            // separate from the finance charge step.
            runThroughProxy(this).generateStatement(layoutID, sg, proxyPL, generateStatementsDlgFilterDTO);
         }
      } catch(Exception e) {
         ExceptionHandlerServer.handleWithLogOnly(e, "");
         proxyPL.setMessage("Error: " + e.getMessage());
         return;
      } finally {
         proxyPL.endProcess(getSession());
      }
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void generateStatement(long layoutID, StatementGenerator sg, ProxyCallbackProgressListenerWithLogger proxyPL,
      DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {
      int sortOn = generateStatementsDlgFilterDTO.getSortOn();
      long lcutOffDate = generateStatementsDlgFilterDTO.getLcutOffDate();
      long lstatementDate = generateStatementsDlgFilterDTO.getLstatementDate();
      long minCustNo = generateStatementsDlgFilterDTO.getMinCustNo();
      long maxCustNo = generateStatementsDlgFilterDTO.getMaxCustNo();
      long frequencyID = generateStatementsDlgFilterDTO.getFrequencyID();
      boolean includeZeroAmount = generateStatementsDlgFilterDTO.isIncludeZeroAmount();
      String minChainCode = generateStatementsDlgFilterDTO.getMinChainCode();
      String maxChainCode = generateStatementsDlgFilterDTO.getMaxChainCode();
      long defaultBUId = generateStatementsDlgFilterDTO.getDefaultBUId();
      Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
      Date statementDate = ABSDateUtils.fromLongToDate(lstatementDate);
      
      sg.generateStatementsOnTrans(proxyPL, sortOn, cutOffDate, statementDate, minCustNo, maxCustNo, frequencyID, includeZeroAmount,
         minChainCode, maxChainCode, layoutID, defaultBUId, 0);
   }

   public PersistentObject getStatementHeader(long id) throws ServerArchipelException {
      InvoiceHeader invoiceHeader = new InvoiceHeader(id);
      pdInvoiceHeader.loadInfo(invoiceHeader);
      pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
      SelectionCriteria sc1 = new SelectionCriteria();
   
      // Lines are loaded by the statement header ID taken from the header just read.
      sc1.addCondition("statementHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);
      invoiceHeader.setInvoiceLines(pdStatementLine.getCollection(sc1));
      return invoiceHeader;
   }

   public ArrayList getStatementsForOpenCharges(ArrayList openCharges, long billToCustomerLink_ID) throws ServerArchipelException {
      return pdStatementHeader.getStatementsForOpenCharges(openCharges, billToCustomerLink_ID);
   }

   public ArrayList getStatementsForReprint(long ldate, long minCustNo, long maxCustNo, int sortOn, long frequencyID,
      String minChainCode, String maxChainCode, long layoutID, long defaultBUId) throws ServerArchipelException {
      Date date = ABSDateUtils.fromLongToDate(ldate);
      return pdStatementHeader.getStatementsForReprint(date, minCustNo, maxCustNo, sortOn, frequencyID, minChainCode,
         maxChainCode, layoutID, defaultBUId);
   }

   @AbsTransactional(doCommit = true)
   public ArrayList getInvoicesToPrintForStatement(ArrayList statements, ArrayList<Long> printStatementCutOffDateList)
      throws ServerArchipelException {
      return billingService.getInvoicesToPrintForStatement(statements, ABSDateUtils.fromLongListToDateList(printStatementCutOffDateList));
   }

   public PersistentObject getInvoiceInfoForPrinting(long invoiceId) throws ServerArchipelException {
      return pdInvoiceHeader.getInvoiceInfoForPrinting(invoiceId, 1);
   }

   public void completeSoilTicket(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException {
      ProxyCallbackProgressListenerWithLogger proxyPL = null;
      try {
         proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSoilTicket", getSession(), true);
         proxyPL.startProcess();
         proxyPL.setNoOfUnitsBar(routeControls.size());
         RouteControl rc;
         // Each route control is handled on its own; a failure on one is reported and the loop
         // moves on to the next.
         for(Iterator it = routeControls.iterator(); it.hasNext(); ) {
            rc = (RouteControl) it.next();
            try {
               SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
               settlementAndSoilCountProcessing.completeSoilTicketsForOneRouteControl(proxyPL, rc, false, false, false);
            } catch(ProcessCancelledException pce) {
               return;
            } catch(ServerArchipelException sae) {
               proxyPL.setErrorMessage("An exception has occurred: route control: " + rc.getID() + " message: " + sae.getMessage());
               ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());
            }
            // The bar advances also after a failed route control, so its count matches the list
            // size.
            proxyPL.incrementBar();
         }
      } finally {
         // The listener may be null when its construction failed, so it is only ended when it
         // exists.
         if(proxyPL != null) {
            proxyPL.endProcess(getSession());
         }
      }

   }

   /**
    * Completes the settlement of a single route control.
    */
   public List<AbsLogProcessJobLine> completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
      if(pdRouteControl.isRouteControlSettledForWebX(routeControlID)) {
         // A route control already settled is rejected before any stamping, so a second request
         // cannot restamp or reprocess it.
         throw new ServerArchipelException(ExceptionTypeEnum.ROUTE_CONTROL_SETTLED.getType());
      }
      try {
         // Status 2 is stamped and the route control locked in its own committed transaction
         // before the settlement runs, so the mark is visible to other sessions while work is in
         // progress.
         runThroughProxy(this).stampCompleteSettlement(Arrays.asList(routeControlID), 2, 2, true);
   
         List<AbsLogProcessJobLine> absLogProcessJobLine =
            applicationAccessService.getLinesOfFirstLogPart(billingService.completeSettlementForWebX(routeControlID, dialogCode));
         return absLogProcessJobLine;
      } catch(ResourceBusyException e) {
         throw e;
      } catch(ServerArchipelException e) {
         // Any other failure rolls the stamp back to status 1 with origin 0, again in a separate
         // transaction, so the route control can be settled later.
         runThroughProxy(this).stampCompleteSettlement(Arrays.asList(routeControlID), 1, 0, false);
         throw e;
      }
   }

   /**
    * Runs in its own committed transaction so the stamp survives or is undone independently of the
    * surrounding settlement work.
    */
   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin, boolean lockRouteControls)
      throws ServerArchipelException {
      
      // Locking is requested when starting a settlement and skipped when resetting after a
      // failure.
      if(lockRouteControls){
         pdRouteControl.lockRouteControls(routeControlIDs);   
      }
      pdRouteControl.stampCompleteSettlement(routeControlIDs, settlementStatus, settlementOrigin);
   }

   public void setMessageAndHandleException(ProxyCallbackProgressListenerWithLogger proxyPL, Exception e) throws ServerArchipelException {
      if(proxyPL != null) {
         proxyPL.setMessage("Error: " + e.getMessage());
      }
      ExceptionHandlerServer.handle(e);
   }

   @AbsTransactional(doCommit = true)
   public List<InvoiceHeader> completeSettlement(CallbackObject pl, List<RouteControl> routeControlList, String dialogCode)
      throws ServerArchipelException {
      List<InvoiceHeader> result = new ArrayList<>();
      List<Long> routeControlIDs = routeControlList.stream().map(rc -> rc.getID()).collect(Collectors.toList());
      ProxyCallbackProgressListenerWithLogger proxyPL = null;
      try {
         proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSettlement", getSession(), true);
         proxyPL.startProcess();
         // Stamping goes through the proxy so the REQUIRES_NEW transaction applies; a direct call
         // on this would run inside the caller's transaction and the stamp would not be committed
         // on its own.
         runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 2, 1, true);
         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
         result = settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControlIDs);
      } catch(ResourceBusyException e) {
         setMessageAndHandleException(proxyPL, e);
      } catch(Exception e) {
         // On any other failure the route controls are reset to status 1 and origin 0 before the
         // error is reported, so they are not left marked as in settlement.
         runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 1, 0, false);
         setMessageAndHandleException(proxyPL, e);
      } finally {
         if(proxyPL != null) {
            proxyPL.endProcess(getSession());
         }
      }
   
      // When an exception is handled without rethrowing, the result is the empty list created at
      // the start.
      return result;
   }

   public ArrayList<InvoiceHeader> getAllStatementsForWeb(SelectionCriteria sc) throws ServerArchipelException {
      ArrayList<InvoiceHeader> statements = null;
      statements = pdStatementHeader.getCollection(sc);
      if((statements != null) && (!statements.isEmpty())) {
         for(Iterator it = statements.iterator(); it.hasNext(); ) {
            InvoiceHeader statement = (InvoiceHeader) it.next();
            SelectionCriteria sc1 = new SelectionCriteria();
   
            // Each statement gets its own lines, costing one query per statement.
            sc1.addCondition("statementHeader", 1, Long.valueOf(statement.getID()), 9);
            statement.setInvoiceLines(pdStatementLine.getCollection(sc1));
         }
      }

      return statements;
   }

   @AbsTransactional(doCommit = true)
   public void unapplyPayment(long artransactionID, HashMap debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
      pdARTransaction.unapplyPayment(artransactionID, debitTransWithNeutralizingWriteOffs);
   }

   @AbsTransactional(doCommit = true)
   public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark)
      throws ServerArchipelException {
      pdARTransaction.reversePayment(artransactionID, transactionTypeID, recordNsfFee, remark);
   }

   public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
      return pdARTransaction.isPaymentReversed(arTransactionID);
   }

   /**
    * The latest finance charge cut-off date is returned as a long for the client.
    */
   public long getMaxCutOffDate() throws ServerArchipelException {
      return ABSDateUtils.fromDateToLong(pdFinanceCharge.getMaxCutOffDate());
   }

   @AbsTransactional(doCommit = true)
   public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {
      int countMode = 0;
      try {
         pdSoilTicket.store(soilTicket);
      } catch(RecordChangedException rce) {
         billingService.reloadSoilQuantities(soilTicket, countMode); // first call the procedure to reload
                                                                     // the soil quantities,then store
         pdSoilTicket.store(soilTicket);
      }

      pdSoilTicket.updateSoilReasonability(soilTicket);

      // Only a route control whose soil count status is 1 moves to status 2; the row is locked
      // with NOWAIT so a concurrent holder causes a failure instead of a wait.
      if(soilTicket.getRouteControl() != null
         && soilTicket.getRouteControl().getSoilcountstatus() == 1) {
         pdRouteControl.lockRouteControl(routeControlID, "NOWAIT");
         pdRouteControl.updateColumn("ROUTECONTROL", "SOILCOUNTSTATUS", routeControlID,
            Integer.valueOf(2));
      }
      // The follow-up processing runs only for tickets already marked processed.
      if(soilTicket.isProcessed()) {
         SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
         settlementAndSoilCountProcessing.processCompleteSoilTicket(routeControlID, soilTicket, false);
      }
   }

   public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob) throws ServerArchipelException {
      // Defaults: not from the client, no cleanroom batch (-1), no customer container and -999 as
      // the sterilization date marker.
      processCompleteSoilCount(soilCount, useBatchJob, false, -1L, null, -999L);
   }

   @AbsTransactional(doCommit = true)
   public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID,
      String customerContainer, long sterilizationDate) throws ServerArchipelException {
      billingService.processCompleteSoilCount(soilCount, useBatchJob, fromClient, cleanroomBatchID, customerContainer,
         sterilizationDate);
   }

   public ArrayList getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException {
      ArrayList all = null;

      // Object caching is switched on before the definitions are read.
      Transaction.startCaching(CacheManager.OBJECTS);
      all = pdInvoiceAppendixDefinition.getCollection(sc);

      // A null or empty result is returned unchanged.
      if((all == null) || (all.isEmpty())) {
         return all;
      }

      String companyShortName = databaseSettingsCache.getCompanyShortName();
      // A missing company short name becomes empty, so every definition bound to a customer code
      // is removed.
      if(companyShortName == null) {
         companyShortName = "";
      }

      Iterator it = all.iterator();
      InvoiceAppendixDefinition iadef = null;

      while(it.hasNext()) {
         iadef = (InvoiceAppendixDefinition) it.next();
         // Definitions tied to another company's code are dropped; a null code applies to every
         // company.
         if((iadef.getCustomerCode() != null) && (!companyShortName.equalsIgnoreCase(iadef.getCustomerCode()))) {
            it.remove();
            continue;
         }
         // Definitions tied to a module are kept only when that module is licensed; the module
         // text must match an ABSModules constant, or valueOf throws.
         if(iadef.getModule() != null && !systemSettingsAndModulesMgr.hasModule(ABSModules.valueOf(iadef.getModule()))) {
            it.remove();
         }
      }
      return all;
   }

   public ArrayList getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException {
      Transaction.startCaching(CacheManager.OBJECTS);

      return pdLedgerAcctsPerTurnovergroup.getCollection(sc);
   }

   public ArrayList getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
      return pdInvoiceLine.getCostCenterReports(invoiceLineID);
   }

   public ArrayList getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
      return pdInvoiceLine.getCostCenterReportLines(invoiceLineID);
   }
   
}
