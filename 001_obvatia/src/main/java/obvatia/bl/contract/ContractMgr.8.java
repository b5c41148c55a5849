package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDUserGroup;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDCompetitor;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractType;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDFinishingCode;
import obvatia.dal.garment.IPDLabelLayout;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.ors.IPDTreatmentCheckScheme;
import obvatia.dal.product.IPDWashingProcess;
import obvatia.dto.DTOGeneralAndContractPriceListID;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOFixedInfoForContractScreen;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
    private IPDCompetitor pdCompetitor;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDGainLostReason pdGainLostReason;
    private IPDDeliveryScheme pdDeliveryScheme;
    private IPDResidualValueScheme pdResidualValueScheme;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDSeasonType pdSeasonType;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrder pdWorkOrder;
    private IPDStop pdStop;
    private IPDContractType pdContractType;
    private IPDContractCustomer pdCustomerContracts;
    private IPDContractPriceList pdContractPriceList;
    private IPDWashingProcess pdWashingProcess;
    private IPDFinishingCode pdFinishingCode;
    private IPDTreatmentCheckScheme pdTreatmentCheckScheme;
    private IPDLabelLayout pdLabelLayout;
    private IPDUserGroup pdUserGroup;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private IPDQualityGrade pdQualityGrade;

    @AbsTransactional(doCommit = true)
    public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException {
        GeneralPriceList gpl = new GeneralPriceList(gplID);
        pdGeneralPriceList.loadInfo(gpl);
        if (gpl.getUsage() != 0) {
            gpl.setUsage(0);
            pdGeneralPriceList.store(gpl);
        }
        return pdContractPriceList.create(cpl);
    }

    @AbsTransactional(doCommit = true)
    public void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
        GeneralPriceList gpl = (GeneralPriceList) obj;
        ContractPriceList cpl = gpl.getContractPriceList();
        pdGeneralPriceList.store(gpl);
        if (cpl != null){
            cpl.setGeneralPriceList(gpl);

            // Loaded from the database before the store below; afterwards the old start date could
            // no longer be compared.
            ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
            pdContractPriceList.loadContractPriceList(oldCpl, false);

            pdContractPriceList.store(cpl);
            // Per-customer price lists are only touched when the start date really changed.
            if (ABSDateUtils.compareSQLDates(oldCpl.getStartDate(), cpl.getStartDate()) != 0) {
                pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public DTOGeneralAndContractPriceListID addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException {
        boolean hasMasterAccountManagementModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        // With the master account management module up to 10 save attempts are made, otherwise
        // only 1, so a code clash is not retried.
        int saveMaxNR = hasMasterAccountManagementModule ? 10 : 1;
        GeneralPriceList gpl = (GeneralPriceList) obj;
        // Name holds the success flag as the text "false"/"true", and ID receives the created
        // general price list ID.
        DTONumber result = new DTONumber(0, (long) -1, String.valueOf(false));
        int currentSaveNr = 0;
        // retry with a new code after a unique constraint violation
        while (!Boolean.parseBoolean(result.getName()))
            try{
                // Each attempt runs through the proxy so the REQUIRES_NEW transaction of
                // processGeneralPriceList applies; a failed attempt rolls back on its own without
                // undoing this outer transaction. result and currentSaveNr carry state between
                // attempts.
                currentSaveNr = runThroughProxy(this).processGeneralPriceList(saveMaxNR, gpl, result, currentSaveNr);
            }
            catch(TransactionShouldNotBeCommittedException e){}
            catch(ServerArchipelException ex){ExceptionHandlerServer.handle(ex);}

        // Reached only if the loop ended without success; -1 marks that no contract price list was
        // created.
        if (!Boolean.parseBoolean(result.getName()))
            return new DTOGeneralAndContractPriceListID(result.getID(), -1);
        gpl.setID((long) result.getID());
        ContractPriceList cpl = gpl.getContractPriceList();
        if (cpl != null){ // a new contract price list has been added
            cpl.setGeneralPriceList(gpl);
            pdContractPriceList.create(cpl);
            // Runs after the contract price list is created, so per-customer price lists pick up
            // its start date.
            pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
        }
        // -1 means no contract price list came with the general price list.
        return new DTOGeneralAndContractPriceListID(gpl.getID(), cpl != null ? cpl.getID() : -1);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public int processGeneralPriceList(int saveMaxNR, GeneralPriceList gpl, DTONumber result, int currentSaveNr) throws ServerArchipelException {
        try{
            result.setID(pdGeneralPriceList.create(gpl));
            gpl.setID(result.getID());
            createSpecialSizePrices(gpl);
            result.setName(String.valueOf(true));
        }
        catch (UniqueConstrainedException ex)
        {
            // The count is raised before the comparison. With saveMaxNR 1 the first clash gives 1
            // == 1, so no retry is made and the error is handled instead.
            if (++currentSaveNr != saveMaxNR){
                gpl.setCode(getMaxNumericCodeForType(gpl.getPriceType()));
                throw new TransactionShouldNotBeCommittedException();
            }
            ExceptionHandlerServer.handle(ex);
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        return currentSaveNr;
    }

    public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException {
        return pdDeliveryScheme.matchDeliveryScheme(dScheme1, dScheme2);
    }

    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, processingBusinessUnitID);
    }

    public ArrayList getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint, processingBusinessUnitID);
    }

    /**
     * True when a stop exists for the customer on the given driving date.
     */
    public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException {
        Stop stopOnDate = pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(drivingDate), checkRouteStop);
        if (stopOnDate != null)
            return true;
        return false;
    }

    public ArrayList getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException {
        return pdPriceListPerCustomer.getPriceListsPerContractCustomer(sc);
    }

    /**
     * Errors are not rethrown. They go to the progress listener, if any, and to the log, and the
     * log file is always closed and the process ended.
     */
    public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode, boolean nonGarments, boolean garments, boolean sales, boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain, long chainID, boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException {
        String LOG_DIRECTORY_CONNECTTMP = "Processes";
        FileWriter logProcessing = null;
        ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
        ProxyCallbackProgressListener proxyPL = null;
        // pl may be null; then no progress is reported and only the log file records messages.
        if (pl != null)
            proxyPL = new ProxyCallbackProgressListener(pl);
        try{
            if (proxyPL != null)
                proxyPL.startProcess();
            //create log file
            logProcessing = new FileEncodingWriter(ContractService.createLogFile("CopyProductListPerCustomer", LOG_DIRECTORY_CONNECTTMP));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime") + ": " + new Timestamp(System.currentTimeMillis()));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser") + ": " + getSession().getSysUserProfile().getName());

            ProductListPerCustomerAdditional productListPerCustomerAdditional = Main.getBean(ProductListPerCustomerAdditional.class);
            productListPerCustomerAdditional.copyProductListPerCustomer(proxyPL, logProcessing,
                fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode,
                nonGarments, garments, sales, emblems, residential, minCustomerNo, maxCustomerNo, onlyChain,
                chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);
        }
        catch(Exception e)
        {
            if (proxyPL != null){
                String errStr = "Error: ";
                if (e instanceof ServerArchipelException){
                    try {
                        // Only the first line of the original message is shown to the user. The
                        // reader works on an in-memory string, so the IOException is not expected
                        // in practice.
                        errStr = new BufferedReader(new StringReader(((ServerArchipelException) e).getOriginalMessage())).readLine();
                    } catch (IOException e1) {
                    }
                }
                else
                    errStr = e.getMessage();
                // Carries a double "Error: " prefix when the exception is neither
                // ServerArchipelException nor has a message.
                proxyPL.setErrorMessage("Error: " + errStr);
            }
            ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
        }
        finally
        {
            try {
                if (logProcessing != null)
                    logProcessing.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
    }

    public long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        // Returns the ID produced by ReportParamCreator for the customer price report. The
        // progress process is always ended, even when building the parameters fails.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
        try
        {
            Date forDate = ABSDateUtils.fromLongToDate(forDateLongValue);
            proxyPL.startProcess();
            List<ReportParam> reportParamsForCustomerPrices = pdProductListPerCustomer.getPricesPerCustomerForReport(proxyPL, forDate, minCustomerNumber, maxCustomerNumber, buID);
            return Main.getBean(ReportParamCreator.class).createReportParams(reportParamsForCustomerPrices);
        }
        finally
        {
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }
    }

    public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException {
        return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(pohIDs);
    }

    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        return pdCustomerContracts.hasCustomerDefinedAnyContract(customerID);
    }

    /**
     * True when the customer has at least one active price list of the given type on the date; a
     * null result counts as none.
     */
    public boolean getAllActivePriceLists(Customer customer, int priceType, long date) throws ServerArchipelException {
        List<PriceListPerCustomer> ar = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(
                customer, priceType, ABSDateUtils.fromLongToDate(date), PriceListPerCustomer.class);
        return ((ar != null) && !ar.isEmpty());
    }

    public CustomerRentPrice findCustomerChangesPerWeekFrequency(final ProductListPerCustomer plpc, long date) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class)
                .findCustomerChangesPerWeekFrequency(plpc, ABSDateUtils.fromLongToDate(date));
    }

    /**
     * When findBestFitPriceForGivenNoOfChanges is null, the best-fit search is used only if the
     * SETPRICEPERCHANGE setting is off. A failure reading the setting counts as off.
     */
    public GenericRentPrice findPricePerPLPCAndFrequency(final ProductListPerCustomer plpc, long date, final int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
        GenericRentPrice gPrice = null;
        boolean useSysSettingSetPricePerChange = false;
        try {
            useSysSettingSetPricePerChange = systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");
        } catch (Exception e) {
            useSysSettingSetPricePerChange = false;
        }
        boolean findBestFitPriceForGivenNoOfChangesPerWeek = findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange : findBestFitPriceForGivenNoOfChanges;

        gPrice = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(
                plpc.getRentType(false), changesPerWeek, plpc.getCustomer().getID(), plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                ABSDateUtils.fromLongToDate(date), findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange, false);

        return gPrice;
    }

    /**
     * Each combo list is loaded on its own. A failure is only logged and leaves that list null, so
     * one bad lookup does not block the screen.
     */
    public DTOFixedInfoForContractScreen getFixedInfoForCombosInContractScreen() throws ServerArchipelException {
        DTOFixedInfoForContractScreen fixedInfo = new DTOFixedInfoForContractScreen();
        SelectionCriteria sc = new SelectionCriteria();

        try {fixedInfo.setContractUserGroups(pdUserGroup.getUserGroupsForContract());}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractUserGroups(null);
        }

        try {fixedInfo.setContractTypes(pdContractType.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractTypes(null);
        }

        try {fixedInfo.setCountries(contractService.genericGetAll(null, Country.class));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCountries(null);
        }

        try {
            sc.addCondition("gainreason", 1, "Y", 9);
            fixedInfo.setGainReasons(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setGainReasons(null);
        }

        try {fixedInfo.setCompetitors(pdCompetitor.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCompetitors(null);
        }

        try {
            // The same criteria object is reused, so the gain reason condition must be cleared
            // before adding the lost reason one.
            sc.resetConditions();
            sc.addCondition("lostreason", 1, "Y", 9);
            fixedInfo.setLostReasons(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setLostReasons(null);
        }

        try {fixedInfo.setPriceIndexes(customerService.genericGetAll(null, PriceIndex.class));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setPriceIndexes(null);
        }

        return fixedInfo;
    }

    /**
     * The caller reads the lists by position 0 to 11 as marked below. The order must be kept, and
     * a failed lookup adds null so the later positions do not shift.
     */
    public ArrayList getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
        ArrayList info = new ArrayList(12);
        SelectionCriteria sc = new SelectionCriteria();
        /*0*/try {info.add(pdResidualValueScheme.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        /*1*/try {
            sc.addCondition("active", 1, "Y", 9);
            info.add(pdSeasonType.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*2*/try {
            sc.addCondition("type", 1, 0, 9);
            info.add(pdWashingProcess.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*3*/try {
            sc.addCondition("active", 1, "Y", 9);
            info.add(pdFinishingCode.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*4*/try {
            sc.addCondition("active_YN", 1, true, 9);
            info.add(pdTreatmentCheckScheme.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*5*/try {
            sc.addCondition("gainreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        /*6*/try {info.add(pdCompetitor.getCollection(null));}
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*7*/try {
            sc.addCondition("lostreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*8*/try {
            sc.addCondition("labelType", 1, 5, 9);
            info.add(pdLabelLayout.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        sc.resetConditions();
        /*9*/try {
            // sc was just reset, so all quality grades are fetched.
            info.add(pdQualityGrade.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        sc.resetConditions();
        /*10*/try {
            sc.addCondition("labelType", 1, 1, 9);
            sc.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }

        sc.resetConditions();
        /*11*/try {
            sc.addCondition("labelType", 1, 2, 9);
            sc.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(sc));
        }
        catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        return info;
    }

    public long getDeliveryStandardForDistributionPoint(long distributionpointID) throws ServerArchipelException {
        return pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionpointID);
    }

    public boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        // True when the query returns at least one work order for this wearer employment, product,
        // size and finishing method.
        ArrayList list = pdWorkOrder.existsNotCompletedWorkOrders(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID);
        return !list.isEmpty();
    }

}
