package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractAmendment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPlantsPerRSContract;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionFM;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ContractService extends GenericService {
    
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDCustomer pdCustomer;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDUniqueItem pdUniqueItem;
    private IPDProductConversion pdProductConversion;
    private IPDContractPriceList pdContractPriceList;
    private IPDGeneralPriceList pdGeneralPriceList;
    private IPDContractCustomer pdContractCustomer;
    private IPDAddress pdAddress;
    private IPDStatus pdStatus;
    private IPDContract pdContract;
    private IPDContractAmendment pdContractAmendment;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDPlantsPerRSContract pdPlantsPerRSContract;
    private IPDProductConversionLine pdProductConversionLine;
    private IPDProductConversionFM pdProductConversionFM;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
        ABSResourceBundle resContract = ABSResourceBundle.getBundle("Contract_Res");

        long id = 0;
        // If the contract has got a new address assigned, it is saved first
        boolean hasSpecialSizeChargePriceList = false;
        // An ID of -1 marks an address that has not been saved yet. It has to be created before
        // the contract so that the contract can refer to it.
        if (contract.getAddress() != null && contract.getAddress().getID() == -1) {
            pdAddress.create(contract.getAddress());
        }

        // If the contract has a status assigned without an ID, load it from the db by its unique index
        if (contract.getStatus() != null && contract.getStatus().getID() <= 0) {
            // A status with an ID of 0 or less is filled from the database by its unique index
            // before the contract is saved.
            pdStatus.loadByUniqueIndex(contract.getStatus());
        }

        // Save the contract into the db.
        id = pdContract.create(contract);

        String message = "";
        StringBuilder sb = new StringBuilder("");
        // We need to persist then the general price list and the contract price list
        if (id > 0) {
            Iterator<GeneralPriceList> it = contract.getContractGeneralPricelist().iterator();
            while (it.hasNext()) {
                boolean saved = false;
                GeneralPriceList gpl = it.next();
                ContractPriceList cpl = gpl.getContractPriceList();
                // Price lists flagged 'V' already exist, so they are only stored. All others are
                // created, and their special size prices are created together with them.
                if (cpl.getDbFlag() != 'V') {
                    String oldCode = gpl.getCode();
                    // On a duplicate code, retry with the next free numeric code for the price type
                    while (!saved) {
                        try {
                            id = pdGeneralPriceList.create(gpl);
                            gpl.setID(id);
                            createSpecialSizePrices(gpl);
                            saved = true;
                        } catch (UniqueConstrainedException ex) {
                            gpl.setCode(pdGeneralPriceList.getMaxNumericCodeForType(gpl.getPriceType()));
                        }
                    }
                    // Every renamed price list adds one line to the message returned to the
                    // caller, for example "OLD SavedAs 1005", with the label text taken from the
                    // resource bundle.
                    if (!oldCode.equals(gpl.getCode())) {
                        sb = sb.append(oldCode + " " + resContract.getString("txtSavedAs") + " " + gpl.getCode() + "\n");
                    }
                } else {
                    pdGeneralPriceList.store(gpl);
                }
                cpl.setGeneralPriceList(gpl);
                cpl.setContract(contract);
                pdContractPriceList.create(cpl);
               //reflect 'Special Size Charges' price type in hasSpecialSizeChargePriceList
                if (gpl.getPriceType() == 12) {
                    hasSpecialSizeChargePriceList = true;
                }
            }

            // if no Special Size Charge Price list is added with contract and the module 'One-Off Special Size Charge' is present
            //add Special Size Charge default price lists
            if(!hasSpecialSizeChargePriceList && hasModuleOneOffSpecialSizeCharge()){
                ArrayList<GeneralPriceList> specialSizeChargePriceLists = loadDefaultSpecialSizeChargePriceLists(contract);

                if (!specialSizeChargePriceLists.isEmpty()) {
                    for (GeneralPriceList specialSizeChargePriceList : specialSizeChargePriceLists) {
                        createContractPriceList(contract, specialSizeChargePriceList);
                    }
                }
            }
            //add Replacement default price lists
            int ssAutoAddDefrePlacementpl = autoAddDefrePlacementpl();
            // Any positive value of the setting turns this on. Only the first default replacement
            // list that matches the contract currency is attached.
            if (ssAutoAddDefrePlacementpl > 0) {
                ArrayList<GeneralPriceList> replacementPriceLists = loadDefaultReplacementPriceLists(contract);

                if (!replacementPriceLists.isEmpty()) {
                    GeneralPriceList replacementPriceList = replacementPriceLists.get(0);
                    createContractPriceList(contract, replacementPriceList);
                }
            }
            
            // Also save the contract amendments
            for (ContractAmendment ca : contract.getContractAmendments()) {
                ca.setContract(contract);
                pdContractAmendment.create(ca);
            }

            // saving the contract purchase orders
            for (ContractPurchaseOrder cpo : contract.getContractPurchaseOrderList()) {
                cpo.setContract(contract);
                pdContractPurchaseOrder.create(cpo);
            }
        }

        // A contract customer link is created only when the Contract Management module is absent
        // and no link exists yet, so running this twice does not create duplicates.
        if (!hasModuleContractManagement() && contract.getCustomer() != null) {
            long contractCustomerID = pdContractCustomer.getContractCustomerID(contract.getCustomer().getID(), contract.getID());

            if (contractCustomerID <= 0) {
                contractService.createContractCustomer(contract);
            }
        }

        // Category 4 contracts store their plant list. All other categories receive the group
        // attributes instead.
        if (contract.getCategory() == 4) {
            // Save the plants for the RS contract
            pdPlantsPerRSContract.storeAll(contract.getID(), contract.getPlantsPerRSContractList());
        } else {
            // Add all group attributes to the contract
            contractService.addAllGroupAttributesToContract(contract.getID());
        }

        // Only category 1 contracts with a primary contract, and only with the Contract Management
        // module, inherit the primary contract's attributes and are linked to it as a secondary
        // contract.
        if (contract.getCategory() == 1 && hasModuleContractManagement() && contract.getPrimaryContractID() > 0) {
            // Copy the attributes of the primary contract
            contractService.copyPrimaryContractAttributes(contract.getID(), contract.getPrimaryContractID());

            // Link the secondary contract to the primary contract
            contractService.linkSecondaryToPrimary(contract.getID(), contract.getPrimaryContractID());
        }
        message = String.valueOf(sb);
        return message;
    }
    
    /**
     * Create one ContractPriceList used by a contract for a given price list.
     *
     * @param contract The contract for which the price list is to be created
     * @param specialSizeChargePriceList The price list to be used by contract
     * @throws ServerArchipelException 
     */
    private void createContractPriceList(Contract contract, GeneralPriceList specialSizeChargePriceList) throws ServerArchipelException {
        ContractPriceList contractPriceList = new ContractPriceList();
        contractPriceList.setContract(contract);
        contractPriceList.setGeneralPriceList(specialSizeChargePriceList);
        // The link is valid from now until the end date of the contract.
        contractPriceList.setStartDate(new Date(System.currentTimeMillis()));
        contractPriceList.setEndDate(contract.getEndDate());
        contractPriceList.setAgreed(true);
        contractPriceList.setPriceType((short) specialSizeChargePriceList.getPriceType());

        pdContractPriceList.create(contractPriceList);
    }

    /**
     * Used to load the default special size charge price lists.
     * Will choose the default special price list based on contract currency.
     *
     * @param contract - contract used to get the currency
     * @return The default special size charge price lists
     * @throws ServerArchipelException
     */
    private ArrayList<GeneralPriceList> loadDefaultSpecialSizeChargePriceLists(Contract contract) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // The price type and the "Y" flags must match exactly. When the contract currency has no
        // default list, the result is empty and nothing is added.
        sc.addCondition("pricetype", 1, 12, 9); // Price type
        sc.addCondition("defaultpricelist", 1, "Y", 9); // The default special price list is returned
        sc.addCondition("active", 1, "Y", 9); // Active
        sc.addCondition("currency", 1, contract.getCurrency().getID(), 9); // The currency is based on the contract currency
        return pdGeneralPriceList.getCollection(sc);
    }

    /**
     * Used to load the default replacement price lists.
     * Will choose the default replacement price list based on contract currency.
     *
     * @param contract - contract used to get the currency
     * @return The default replacement price lists
     * @throws ServerArchipelException
     */
    private ArrayList<GeneralPriceList> loadDefaultReplacementPriceLists(Contract contract) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("pricetype", 1, 3, 9); // Price type
        sc.addCondition("defaultpricelist", 1, "Y", 9); // The default replacement price list is returned
        sc.addCondition("active", 1, "Y", 9); // Active
        sc.addCondition("currency", 1, contract.getCurrency().getID(), 9); // The currency is based on the contract currency
        return pdGeneralPriceList.getCollection(sc);
    }
    
    /**
     * Read the system setting 'AUTOADDDEFREPLACEMENTPL'.
     * @return the value of AUTOADDDEFREPLACEMENTPL, 0 if it cannot be read
     */
    private int autoAddDefrePlacementpl() {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue("AUTOADDDEFREPLACEMENTPL");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting AUTOADDDEFREPLACEMENTPL not found !");
            return 0;
        }
    }

    /**
     * Check if the module 'One-Off Special Size Charge' exists.
     *
     * @return true if module exists
     */
    private boolean hasModuleOneOffSpecialSizeCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ONEOFFSPECIALSIZECHARGE);
    }
    /**
     * Check if the module 'Merchandise Buyout Charge' exists.
     * @return true if this module exists
     */
    private boolean hasModuleMerchandiseBuyoutCharge() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
    }
    /**
     * Check if the module 'Charge Special Size' exists.
     * @return true if this module exists
     */
    private boolean hasModuleChargeSpecialSize() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
    }
    
    /**
     * Check if the module 'Contact Manager' exists.
     * @return true if this module exists
     */
    public boolean hasModuleContactManager() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
    }
    
     /**
     * Check if the module 'Contract Management' exists.
     * @return true if this module exists
     */
    private boolean hasModuleContractManagement() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
    }
    
    /**
     * Check if the module 'Commission' exists.
     * @return true if this module exists
     */
    private boolean hasModuleCommission() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
    }
    
    /**
     * Check if the module 'Zip Sales Employee' exists.
     * @return true if this module exists
     */
    private boolean hasModuleZipSalesEmployee() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
    }
    
    /**
     * Check if the module 'Unique Item Service' exists.
     * @return true if this module exists
     */
    private boolean hasModuleUniqueItemService() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
    }
    
    /**
     * Check if the module 'Billing Method 6' exists.
     * @return true if this module exists
     */
    private boolean hasModuleBillingMethod6() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
    }
    
    /**
     * This is read for the current business unit's plant. Any failure is only logged, and the
     * result is false.
     */
    private boolean isKeepSalesPersonEnabled() {
        boolean toReturn = false;
        try {
            toReturn = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "KEEPSALESPERSON");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return toReturn;
    }
    
    /**
     * This is enabled only when the plant's COMMISSIONEXTENSION setting is exactly 1. Any failure
     * is only logged, and the result is false.
     */
    private boolean isCommissionExtended() {
        boolean toReturn = false;
        try {
            toReturn = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                                                                      "COMMISSIONEXTENSION") == 1;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return toReturn;
    }
    
    /**
     * Change the finishing method for a product/size for a customer.
     * @param pl - the ProgressListener object
     * @param dialogCode - the dialogCode
     * @param oldProductListPerCustomers - a list of old product list per customer records
     * @param newProductListPerCustomers - a list of new product list per customer records
     * @param plpcValues - a list containing the desired user-related changes per record
     * @param minDepID - the minimum department object ID to be included
     * @param maxDepID - the maximum department object ID to be included
     * @param minDepCode - needed for the activity log
     * @param maxDepCode - needed for the activity log
     * @param minDipID - the minimum distribution point object ID to be included
     * @param maxDipID - the maximum distribution point object ID to be included
     * @param minDipCode - needed for the activity log
     * @param maxDipCode - needed for the activity log
     * @param minFunctionID - the minimum function object ID to be included
     * @param maxFunctionID - the maximum function object ID to be included
     * @param minFunctionCode - needed for the activity log
     * @param maxFunctionCode - needed for the activity log
     * @param reasonCodeID - the reason code object ID
     * @param reasonCode - the reason code
     * @param includeAlsoPrices - true if the prices should be inserted in the customer price list, false otherwise
     * @throws ServerArchipelException 
     */
    public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> oldProductListPerCustomers, List<ProductListPerCustomer> newProductListPerCustomers, List<Integer> plpcValues,
                                      long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID,
                                      String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {
        final String LOG_DIRECTORY = "ChangeFinishingMethod";
        ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
        ScheduledProcessLogFile processingLog = null;
        // This is true only when every old record's product has merchandise type 2. It is also
        // true for an empty list, although the get(0) below would fail on an empty list anyway.
        boolean showFunction = oldProductListPerCustomers.parallelStream().allMatch(plpc -> plpc.getProduct().getTypeOfMerchandise() == 2);
        ProxyCallbackProgressListener proxyPL = null;
        try {
            processingLog = getChangeFMProcessLog(dialogCode, LOG_DIRECTORY);

            proxyPL = new ProxyCallbackProgressListener(pl);
            proxyPL.startProcess();
            // The customer is taken from the first old record only, so all records in the list
            // must belong to one customer. An empty list throws IndexOutOfBoundsException here.
            Customer customer = oldProductListPerCustomers.get(0).getCustomer();
            ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(customer.getID(), minDepID, maxDepID,
                                                                                                                           minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode); // Get all user selected dips

            // With no active distribution point in the selection, nothing can be changed, so the
            // whole run is aborted before any record is touched.
            if (distributionPoints == null || distributionPoints.isEmpty()) {
                throw new ServerArchipelException(resPLPC.getString("msgChangeFinishingMethod_19") + " "
                                                  + customer.getNumber());
            }
            // The progress bar is sized as records times distribution points times 6. For example,
            // 3 records and 4 distribution points give 72 units.
            proxyPL.setNoOfUnitsBar(oldProductListPerCustomers.size() * distributionPoints.size() * 6);
            // The old list, the new list and plpcValues are walked by the same index. They must
            // have the same length and order, or a new record gets paired with the wrong old one.
            for (int i = 0; i < oldProductListPerCustomers.size(); i++) {
                ProductListPerCustomer plpcNew = newProductListPerCustomers.get(i);
                ProductListPerCustomer plpcOld = oldProductListPerCustomers.get(i);
                // 0 creates a new record from the old one, and 1 only resets the validity period
                // of plpcNew. Any other value skips both branches but still runs the inactivation,
                // price and per-distribution-point steps below.
                int val = plpcValues.get(i);
                // The finishing method is reloaded by ID when its code is missing, so that the
                // activity log can show the code.
                if (plpcNew.getFinishingMethod().getCode() == null || "".equals(plpcNew.getFinishingMethod().getCode())) {
                    plpcNew.setFinishingMethod(genericLoadInfo(plpcNew.getFinishingMethod().getID(), FinishingMethod.class)); // This is needed only for activity log
                }

                changeFMShowMessageInitial(plpcOld, plpcNew, minDepCode, maxDepCode, minDipCode, maxDipCode, minFunctionCode, maxFunctionCode, reasonCode, resPLPC, processingLog,
                                           showFunction, proxyPL);
                long sizeStarID = pdSizeDefinition.getSizeStarID();
                if (val == 0) { // a new record is created from the existing one
                    // The load below overwrites every field with the old record's data, the
                    // finishing method included, so the chosen destination is kept here and put
                    // back afterwards.
                    FinishingMethod destinationFinMeth = plpcNew.getFinishingMethod(); // Save destination finishing method before reloading
                    
                    plpcNew.setID(plpcOld.getID());
                    pdProductListPerCustomer.load(plpcNew); // Load all the info of the existing record
                    // The ID must be reset to -1 after the load, or create() would work on the old
                    // record's ID instead of making a new one.
                    plpcNew.setID(-1); // Make sure new record is created
                    plpcNew.setDateActive(Date.valueOf(LocalDate.now())); // Enable new created line
                    plpcNew.setDateInactive(ABSDateUtils.getABSMaxDate());
                    plpcNew.setFinishingMethod(destinationFinMeth);
                    
                    // Only chipped items should have values for parameters Chipping Rate (DEE) and Exchange Settings
                    if (!plpcNew.getFinishingMethod().isChipped()){
                        plpcNew.setUseChippingRateDEE(0);
                        plpcNew.setUseChippingRateExchangeCart(0);
                    }
                    
                    if (plpcOld.getBudgetUsage() == 2 && plpcOld.getAllPLPCDistribPointNoBudget() != null && !plpcOld.getAllPLPCDistribPointNoBudget().isEmpty()) {
                        plpcNew.setAllPLPCDistribPointNoBudget(new ArrayList<>(plpcOld.getAllPLPCDistribPointNoBudget().size()));
                        // Copies the old record's no-budget distribution points onto the new
                        // record, flagged 'I' so they are inserted for the new record. The same
                        // objects are reused rather than copied, so the old record's list now
                        // holds entries flagged 'I' too.
                        Iterator it2 = plpcOld.getAllPLPCDistribPointNoBudget().iterator();
                        while (it2.hasNext()) {
                            PLPCDistribPointNoBudget noBudget = (PLPCDistribPointNoBudget) it2.next();
                            noBudget.setDbFlag('I');
                            plpcNew.getAllPLPCDistribPointNoBudget().add(noBudget);
                        }
                    }
                    pdProductListPerCustomer.create(plpcNew);
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_5"));
                } else if (val == 1) {
                    // Only the validation period (date active/inactive) of the record is modified
                    pdProductListPerCustomer.updateDateActiveAndDateInactiveForPLPC(plpcNew.getID(), new Date(System.currentTimeMillis()),
                                                                                    ABSDateUtils.getABSMaxDate());
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_6"));
                }

                // All six range IDs equal to -1 means the user selected no range. Only then is the
                // old record made inactive, because with a range the old finishing method stays
                // valid outside that range.
                if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1 && minFunctionID == -1
                    && maxFunctionID == -1) { // If no department, distribution point or function range is selected, inactivate the old record
                    pdProductListPerCustomer.checkAndProcessForMBYO(plpcOld);
                    pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DATEINACTIVE", plpcOld.getID(), new Date(System.currentTimeMillis())); // Set date inactive
                    // This prints the date inactive held in memory by plpcOld, not the one just
                    // written by updateColumn, so the logged date is the value from before the
                    // update.
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgDateInactiveOldPLPC") + " " + plpcOld.getDateInactive().toString());
                }

                if (val == 0) { // Move the product conversions of the old record to the new one
                    // A record is first looked up as the source line of product conversions. Only
                    // when it is the source of none is it looked up as the destination, so a
                    // record that is both source and destination only has its source lines moved.
                    List<ProductConversionLine> pclList = pdProductConversionLine.getProductLineToConvertTo(plpcOld.getID(), -1, -1, -1); // Chk if old PLPC is source line for the pc
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setSourcePLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    } else {
                        pclList = pdProductConversionLine.getProductLineToConvertTo(-1, plpcOld.getID(), -1, -1); // Chk if old PLPC is destination line for the pc
                        for (ProductConversionLine pcl : pclList) {
                            pcl.setDestinationPLPC(new ProductListPerCustomer(plpcNew.getID()));
                        }
                    }
                    // The lines are changed in place only when the old record is made inactive.
                    // When a department, distribution point or function range limits the change,
                    // the old record stays active, so its lines are kept and copies pointing to
                    // the new record are created.
                    if (!pclList.isEmpty()) {
                        for (ProductConversionLine pcl : pclList) {
                            if (minDepID == -1 && maxDepID == -1 && minDipID == -1 && maxDipID == -1
                                && minFunctionID == -1 && maxFunctionID == -1) { // If the old plpc is inactivated, change the lines containing old plpc
                                pdProductConversionLine.store(pcl);
                            } else { // Otherwise keep the previous lines as they were and add copies with the new plpc
                                pcl.setID(-1);
                                pdProductConversionLine.create(pcl);
                            }

                        }
                    }

                    //This is for productConversionFM record
                    int pcfmRecordCount = 0;
                    //Here i want to check if the old plpc is used in the source
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer()
                                                                                                 .getID(), plpcOld.getProduct()
                                                                                                                  .getID(), -1)) {
                        pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), plpcOld.getFinishingMethod()
                                                                                                           .getID(), -1,
                                                                                        plpcNew.getFinishingMethod().getID());
                    }
                    //Here i want to check if the old plpc is used in the destination
                    for (ProductConversion pc : pdProductConversion.getProductConversion(plpcOld.getCustomer()
                                                                                                 .getID(), -1, plpcOld.getProduct()
                                                                                                                      .getID())) {
                        pcfmRecordCount += pdProductConversionFM.updateFinishingMethodID(pc.getID(), -1, plpcOld.getFinishingMethod()
                                                                                                               .getID(), plpcNew.getFinishingMethod().getID());
                    }
                    // The message is shown when conversion lines were moved or at least one
                    // finishing-method conversion row was updated.
                    if (!pclList.isEmpty() || pcfmRecordCount > 0) {
                        showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_ProductConversion"));
                    }
                }
                
                if (includeAlsoPrices) {
                    changeFMCopyCustomerPrices(plpcOld, plpcNew, resPLPC, processingLog, proxyPL);
                }
                
                for (DistributionPoint dip : distributionPoints) {
                    showMessage(proxyPL, processingLog, resPLPC.getString("msgChangeFinishingMethod_20") + " "
                                                        + dip.getDistributionPointNumber() + " " + resPLPC.getString("msgChangeFinishingMethod_200") + " "
                                                        + dip.getDepartment().getNumber());
                    changeFMPLPD(plpcOld, plpcNew, reasonCodeID, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMDeliveryVar(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMInternetOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMWearerInvUniqueItem(plpcOld, plpcNew, minFunctionID, maxFunctionID,
                                                minFunctionCode, maxFunctionCode, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMWorkOrder(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    changeFMPoolItems(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                    // This takes the selection ranges instead of the distribution point, yet it
                    // still runs once for each distribution point.
                    changeFMSoilTicket(plpcOld, plpcNew, minDepID, maxDepID, minDipID, maxDipID, resPLPC, processingLog, proxyPL, sizeStarID);
                    changeFMDeliveryNote(plpcOld, plpcNew, resPLPC, processingLog, proxyPL, sizeStarID, dip);
                }
            }
        } finally {
            try {
                if (processingLog != null) {
                    processingLog.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            try {
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }
    
    private void changeFMPoolItems(ProductListPerCustomer plpcOld, ProductListPerCustomer plpcNew, ABSResourceBundle resPLPC,
                                   ScheduledProcessLogFile processingLog, ProxyCallbackProgressListener proxyPL, long sizeStarID, DistributionPoint dip) throws ServerArchipelException {
        Customer cust = pdCustomer.getCustomerRelatedInfo(plpcOld.getCustomer().getID());
        if (cust != null) {
            // Pick the customer the pool items are related to
            long customerRelated_id = cust.getID();
            // Values 1 to 5 choose which related customer owns the pool items. Any other value
            // falls back to the customer itself. The chosen related customer must be set, or its
            // getID() call fails.
            if (cust.getCustomerRelated() == 1) {
                customerRelated_id = cust.getID();
            } else if (cust.getCustomerRelated() == 2) {
                customerRelated_id = cust.getDebtor().getID();
            } else if (cust.getCustomerRelated() == 3) {
                customerRelated_id = cust.getMasterAccount().getID();
            } else if (cust.getCustomerRelated() == 4) {
                customerRelated_id = cust.getCommonCustomer().getID();
            } else if (cust.getCustomerRelated() == 5) {
                customerRelated_id = cust.getOtherCustomer().getID();
            }
            int countUpdatedUIPool = pdUniqueItem.updateFinishingMethodFoUniqueItemPool(dip.getID(), plpcOld.getProduct().getID(),
                                                                                        plpcOld.getSizeDefinition().getID(), sizeStarID, plpcNew.getFinishingMethod().getID(), customerRelated_id);
            if (countUpdatedUIPool > 0) {
                showMessage(proxyPL, processingLog, "\t" + countUpdatedUIPool + " " + resPLPC.getString("msgChangeFinishingMethod_32") + " " + resPLPC.getString("msgChangeFinishingMethod_21"));
            }
        }
    }

}
