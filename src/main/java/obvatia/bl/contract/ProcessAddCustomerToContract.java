/*
 * Attaches a set of customers to one contract and copies the contract's purchase orders, price
 * lists, products, emblem templates, wearer functions and special charges onto each customer as
 * customer-level records. initialize stores the run's options and dates and reads module flags.
 * doProcess then walks the customer list, reporting through a ProxyCallbackProgressListener, and
 * sends each customer through doProcessOneContractCustomer, whose steps all use the contract
 * customer it saves first. Each copy option is COPY_ALL, COPY_NONE or COPY_SELECTION and is held
 * in fields shared by every step of the run. Public helpers such as updatePLPCForContractProduct,
 * copyListIfNecessary and copyPriceListForEmblemIfNecessary reuse the same price-list,
 * budget-protection and billing-method-6 logic for customer products that already exist.
 */
package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6DelDays;
import obvatia.bl.billing.bm6.ContractProductBM6;
import obvatia.bl.billing.bm6.ContractProductBM6DelDays;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.PriceUpdates;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.EmblemTemplatePrice;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.bm6.IPDPLPCBM6;
import obvatia.dal.billing.bm6.IPDPLPCBM6DelDays;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractComponentQtyCtrl;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractCustomerBrand;
import obvatia.dal.contract.IPDContractCustomerGainLoss;
import obvatia.dal.contract.IPDContractEmbTemp;
import obvatia.dal.contract.IPDContractPOCustomer;
import obvatia.dal.contract.IPDContractPriceList;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductPLPC;
import obvatia.dal.contract.IPDContractPurchaseOrder;
import obvatia.dal.contract.IPDContractSpecialCharge;
import obvatia.dal.contract.IPDContractStdInventory;
import obvatia.dal.contract.IPDContractWearerFunction;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDPLPCBudgetProtection;
import obvatia.dal.customer.IPDPLPCChargePercentage;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumber2;
import obvatia.dto.contract.DTOPLPCForLinkingToContract;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.GeneralPriceListException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring prototype scope gives each bean lookup its own instance, and the fields below hold one
 * run's state: options, dates, flags and the progress listener.
 */
@Service
@Scope("prototype")
public class ProcessAddCustomerToContract implements MethodObject {

    /**
     * Data-access objects for contracts, customers and customer products. None is assigned in this
     * class, so all must be set before initialize runs, because initialize already calls
     * systemSettingsAndModulesMgr and pdSizeDefinition.
     */
    private IPDContractCustomer pdContractCustomer;
    private IPDContractPurchaseOrder pdContractPurchaseOrder;
    private IPDContractPOCustomer pdContractPOCustomer;
    private IPDContractPriceList pdContractPriceList;
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private IPDContractProduct pdContractProduct;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDContractProductPLPC pdContractProductPLPC;
    private IPDCustomer pdCustomer;
    private IPDProduct pdProduct;
    private IPDContract pdContract;
    private IPDContractEmbTemp pdContractEmbTemp;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDWearerFunction pdWearerFunction;
    private IPDContractWearerFunction pdContractWearerFunction;
    private IPDContractStdInventory pdContractStdInventory;
    private IPDContractCustomerBrand pdContractCustomerBrand;
    private IPDContractComponentQtyCtrl pdContractComponentQtyCtrl;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDContractSpecialCharge pdContractSpecialCharge;
    private IPDPLPCBudgetProtection pdPLPCBudgetProtection;
    private IPDPLPCChargePercentage pdPLPCChargePercentage;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDCustomerBudgetProtection pdCustomerBudgetProtection;
    /**
     * Contract whose data is copied; its ID drives the lookup of contract purchase orders, price
     * lists, products, emblem templates, wearer functions and special charges.
     */
    private Contract contract = null;
    /**
     * Raw callback from the caller; doProcess wraps it in proxyPL, and all progress output goes
     * through that wrapper.
     */
    private CallbackObject pl = null;
    /**
     * Customers to attach. Null entries and entries without a customer are skipped, but they still
     * advance the progress bar.
     */
    private List<ContractCustomer> contractCustomers = null;
    /**
     * Brand linked to each contract customer when its ID is positive; a null brand skips the link.
     */
    private ContractBrand contractBrand = null;
    /**
     * Run dates set by initialize. buildContractCustomer writes them onto every contract customer,
     * and the COPY_ALL purchase order lookup uses them to pick available orders.
     */
    private Date startDate = null;
    private Date endDate = null;
    /**
     * Copy option fields hold COPY_ALL, COPY_NONE or COPY_SELECTION. The -1 default matches none
     * of them, so the step is skipped when initialize was never called. The matching selected list
     * is read only for COPY_SELECTION.
     */
    private int rbCopyPOSelected = -1;
    private ArrayList<ContractPurchaseOrder> selectedContractPurchaseOrders = null;
    private int rbCopyPriceListSelected = -1;
    private ArrayList<ContractPriceList> selectedContractPriceLists = null;
    private int rbCopyProductSelected = -1;
    private ArrayList<Long> selectedContractProductIDs = null;
    /**
     * Unlike its neighbours, this field has no -1 default; an instance not passed through
     * initialize holds 0, which equals COPY_ALL.
     */
    private int rbCopyEmblemTemplatesSelected;
    private List<Long> selectedContractEmblemTemplatesIDs;
    /**
     * Read from the DELIVERYDAYS_US plant setting. When true, createCustomerDeliveryDays attaches
     * the customer's delivery days to each new customer product.
     */
    private boolean deliveryDaysUS;
    private boolean hasContractManagementBrand;
    /**
     * True when the brand module exists and the contract is branded. The COPY_ALL queries for
     * products, emblem templates and wearer functions then add a filter on the contract customer's
     * brand.
     */
    private boolean brandRestriction;
    /**
     * Message bundle, loaded in doProcess or lazily by helpers that can run without doProcess.
     */
    private ABSResourceBundle res;
    /**
     * Null until doProcess or setProxyCallbackProgressListener sets it, which is why addMessage
     * and addErrorMessage check for null.
     */
    private ProxyCallbackProgressListener proxyPL;
    private int rbContractWearerFunctions = -1;
    private ArrayList<ContractWearerFunction> selectedContractWearerFunctions = null;
    /**
     * Scratch list shared by two methods. prepareContractStdInventoryForInsert fills it for one
     * contract wearer function, and createAndInsertToDBContractWearerFunction attaches it right
     * after, so the two calls must stay paired.
     */
    private List<ContractStdInventory> contractStandardInventories = null;
    /**
     * Like rbCopyEmblemTemplatesSelected, this field has no -1 default, so 0 (COPY_ALL) applies
     * when initialize is skipped.
     */
    private int specialChargesCopySelection;
    private List<Long> specialChargesToCopy;
    /**
     * When true, an emblem template the customer already has is overwritten with the contract's
     * version instead of only being linked.
     */
    private boolean updateForCompliancy;
    /**
     * Module flag. With it, doProcess refreshes each customer's merchandise buyout setting, which
     * setAllowReturnToStock later reads.
     */
    private boolean hasMerchandiseBuyOutCharge;
    private IPDCustomerExtraInfo pdCustomerExtraInfo;
    /**
     * Size definition ID from getSizeStarID, read in readSystemSettingsAndModules;
     * setAllowReturnToStock compares product sizes with it. If the lookup fails, it keeps its
     * earlier value, 0 on a fresh instance.
     */
    private long sizeStarID;
    private IPDSizeDefinition pdSizeDefinition;
    private CustomerService customerService;
    private IPDPLPCBM6DelDays pdPlpcBM6DelDays;
    /**
     * Module flag exposed through hasBillingMethod6; it gates all billing method 6 work in this
     * class.
     */
    private boolean hasBillingMethod6;
    private boolean hasImageCare;
    private IPDPLPCBM6 pdPlpcBm6;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDContractCustomerGainLoss pdContractCustomerGainLoss;
    private HelperService helperService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private ContractService contractService;
    private IPDAutoSoilQuantity pdAutoSoilQuantity;
    /**
     * Values for the copy option fields. COPY_NONE is never tested directly: any value other than
     * COPY_ALL or COPY_SELECTION skips the copy.
     */
    public static final int COPY_ALL = 0;
    public static final int COPY_NONE = 1;
    public static final int COPY_SELECTION = 2;

    /**
     * Must be called before doProcess. It keeps every list by reference, converts the two long
     * dates with ABSDateUtils, and ends by reading settings and module flags for the current
     * session's plant.
     */
    public void initialize(
            CallbackObject pl,
            Contract contract,
            List<ContractCustomer> contractCustomers,
            ContractBrand contractBrand,
            long startDateLong,
            long endDateLong,
            int rbCopyPOSelected,
            ArrayList<ContractPurchaseOrder> selectedContractPurchaseOrders,
            int rbCopyPriceListSelected,
            ArrayList<ContractPriceList> selectedContractPriceLists,
            int rbCopyProductSelected,
            ArrayList<Long> selectedContractProductIDs,
            int rbCopyEmblemTemplatesSelected,
            List<Long> selectedContractEmblemTemplatesIDs,
            int rbContractWearerFunctions,
            ArrayList<ContractWearerFunction> selectedContractWearerFunctions,
            int rbCopySpecialChargesSelected,
            List<Long> contractSpecialChargesIDs,
            boolean updateForCompliancy) {
        this.pl = pl;
        this.contract = contract;
        this.contractCustomers = contractCustomers;
        this.contractBrand = contractBrand;
        // Converted once here. buildContractCustomer and the purchase order lookup read these Date
        // values, and later steps compare contract dates with them.
        this.startDate = ABSDateUtils.fromLongToDate(startDateLong);
        this.endDate = ABSDateUtils.fromLongToDate(endDateLong);
        this.rbCopyPOSelected = rbCopyPOSelected;
        this.selectedContractPurchaseOrders = selectedContractPurchaseOrders;
        this.rbCopyPriceListSelected = rbCopyPriceListSelected;
        this.selectedContractPriceLists = selectedContractPriceLists;
        this.rbCopyProductSelected = rbCopyProductSelected;
        this.selectedContractProductIDs = selectedContractProductIDs;
        this.rbCopyEmblemTemplatesSelected = rbCopyEmblemTemplatesSelected;
        this.selectedContractEmblemTemplatesIDs = selectedContractEmblemTemplatesIDs;
        this.rbContractWearerFunctions = rbContractWearerFunctions;
        this.selectedContractWearerFunctions = selectedContractWearerFunctions;
        this.specialChargesCopySelection = rbCopySpecialChargesSelected;
        this.specialChargesToCopy = contractSpecialChargesIDs;
        this.updateForCompliancy = updateForCompliancy;
        // Reading settings here means each run sees the module state as of initialize.
        readSystemSettingsAndModules();

    }

    /**
     * Refreshes the flags this class branches on. The method is public, so a caller using the
     * helpers without initialize can load them too.
     */
    public void readSystemSettingsAndModules() {
        // A failed setting read is only logged, and deliveryDaysUS keeps its prior value, false on
        // a fresh instance.
        try {
            deliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "DELIVERYDAYS_US");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DELIVERYDAYS_US System setting");
        }
        
        // Each module flag is read anew on every call.
        hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
        hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        hasMerchandiseBuyOutCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
        hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
        // A failed size-star lookup goes to ExceptionHandler and leaves sizeStarID unchanged.
        try {sizeStarID = pdSizeDefinition.getSizeStarID();} 
        catch (ServerArchipelException e) {ExceptionHandler.handle(e);}
    }

    /**
     * Settings and message locale are taken from this session. The method is protected, so a
     * subclass can supply another session.
     */
    protected Session getSession() {
        return ServerSessionMgr.getCurrentSession();
    }

    /**
     * Runs the whole addition: loads messages, starts the listener, then handles each customer in
     * its own call of doProcessOneContractCustomer. The finally block ends the listener on every
     * exit path.
     */
    @Override
    public void doProcess() throws ServerArchipelException {

        // Every step message comes from this bundle, so it is loaded before anything else.
        this.res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");

        proxyPL = new ProxyCallbackProgressListener(pl);
        try {

            //start process
            proxyPL.startProcess();

            // A null or empty list ends the run with a message; the finally block still ends the
            // process.
            if (contractCustomers == null || contractCustomers.isEmpty()) {
                proxyPL.setMessage(this.res.getString("msgNoCustomers"));

                return;

            }

            // Computed once per run, not per customer.
            brandRestriction = hasContractManagementBrand && contract.isBranded();
            // One unit per list entry. The bar is incremented once for every entry, whether
            // skipped, failed or done, so it reaches the total unless the run is cancelled.
            proxyPL.setNoOfUnitsBar(contractCustomers.size());

            for (ContractCustomer contractCustomer : contractCustomers) {

                // Such entries cannot be processed; the bar still moves so the count stays right.
                if (contractCustomer == null || contractCustomer.getCustomer() == null) {
                    proxyPL.incrementBar();
                    continue;
                }

                try {

                    // Customer details are reloaded before any step reads them, for example
                    // getDefaultBU in the purchase order step and getNumber in messages.
                    pdCustomer.loadInfo(contractCustomer.getCustomer());

                    if (hasMerchandiseBuyOutCharge) {
                        // The extra info object is created when absent so the buyout flag has
                        // somewhere to live. setAllowReturnToStock checks that it is non-null and
                        // reads the flag.
                        if (contractCustomer.getCustomer().getCustomerExtraInfo() == null) {
                            contractCustomer.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(contractCustomer.getCustomer().getID()));
                        }

                        contractCustomer.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge(
                                pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(contractCustomer.getCustomer().getID()));
                    }

                    // Invoked through runThroughProxy instead of a plain self-call. The target is
                    // annotated with @AbsTransactional, REQUIRES_NEW and commit, so each customer
                    // gets its own transaction.
                    runThroughProxy(this).doProcessOneContractCustomer(contractCustomer);

                } catch (Exception e) {
                    proxyPL.setErrorMessage(e.getMessage());

                    ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                }

                //inc bar
                proxyPL.incrementBar();
            }

        } catch (ProcessCancelledException e) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }
            ExceptionHandlerServer.handle(e);

            return;
        } finally {

            // Runs on every exit, including the early return for an empty list.
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    /**
     * Saves or updates one contract customer, then runs the copy steps in a fixed order. The
     * contract customer comes first because every later step uses its ID, and the progress sub-bar
     * advances after each step.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void doProcessOneContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
        proxyPL.setNoOfSubunitsBar(7);

        //save contract customer
        if (contractCustomer.getID() > 0) {
            // Read before buildContractCustomer replaces the start and end dates with the run's
            // dates.
            boolean custEnded = contractCustomer.isCustomerEnded();
            proxyPL.setMessage(this.res.getString("existingCC") + " " + contractCustomer.getCustomer().getNumber()
                    + " " + contractCustomer.getCustomer().getName());
            //existing contract customer: update the contract link and dates
            buildContractCustomer(contractCustomer);
            // For an existing record, only the end date is written back, and only when the
            // customer had ended. Otherwise the new dates stay in memory, where later steps use
            // them to clip purchase order, price list and product dates.
            if (custEnded) {
                pdContractCustomer.updateEndDateOnCustContract(contractCustomer);
            }

        } else {
            proxyPL.setMessage(this.res.getString("createCC") + " " + contractCustomer.getCustomer().getNumber()
                    + " " + contractCustomer.getCustomer().getName());
            // Reassigned from the return value, which carries the ID set by create or the ID found
            // for an existing customer-contract pair.
            contractCustomer = createAndInsertToDBContractCustomer(contractCustomer);
        }
        //inc bar
        proxyPL.incrementSubUnitsBar();

        //save contract customer brand relationship
        if (contractBrand != null && contractBrand.getID() > 0) {
            // Only a saved brand, with a positive ID, is linked;
            // createAndInsertToDBContractCustomerBrand skips links that already exist.
            proxyPL.setMessage(this.res.getString("createCCB") + " " + contractBrand.getCode() + " " + contractBrand.getDescription());
            createAndInsertToDBContractCustomerBrand(contractCustomer, contractBrand);
        }

        //inc bar
        proxyPL.incrementSubUnitsBar();

        //copy contract purchase orders
        doProcessPurchaseOrders(contractCustomer);

        //inc bar
        proxyPL.incrementSubUnitsBar();

        //copy contract price lists
        doProcessPriceLists(contractCustomer);

        //inc bar
        proxyPL.incrementSubUnitsBar();

        //copy contract products
        doProcessProducts(contractCustomer);

        //inc bar
        proxyPL.incrementSubUnitsBar();

        //copy contract emblem templates
        doProcessEmblemTemplates(contractCustomer);

        //inc bar
        proxyPL.incrementSubUnitsBar();

        //copy wearer functions
        doProcessWearerFunctions(contractCustomer);

        //inc bar
        proxyPL.incrementSubUnitsBar();

        //copy special charges
        doProcessSpecialCharges(contractCustomer);

        //inc bar
        proxyPL.incrementSubUnitsBar();
    }

    /**
     * Copies contract products to the customer as product-list-per-customer records, then links
     * customer products that are not yet tied to this contract.
     */
    private void doProcessProducts(ContractCustomer contractCustomer) throws ServerArchipelException {
        //copy contract products?
        if (rbCopyProductSelected == COPY_ALL || rbCopyProductSelected == COPY_SELECTION) {
            Map<ContractProduct, List<ContractProduct>> contractProducts = null;

            if (rbCopyProductSelected == COPY_ALL) {
                proxyPL.setMessage(this.res.getString("savingContractProducts"));

                // COPY_ALL reads every contract product, restricted to the contract customer's
                // brand when brandRestriction is set. The map key is the contract product and the
                // value holds its parts, in the order createAndInsertToDBProductListPerCustomer
                // indexes them.
                contractProducts = pdContractProduct.getContractProductsForCopyPLPC(
                        contract.getID(), null, brandRestriction, contractCustomer.getID());

            } else if (rbCopyProductSelected == COPY_SELECTION) {
                proxyPL.setMessage(this.res.getString("saveSelectedContractProducts"));

                if (selectedContractProductIDs != null && !selectedContractProductIDs.isEmpty()) {
                    // An explicit selection bypasses the brand filter: false and -1 are passed
                    // instead of brandRestriction and the contract customer ID.
                    contractProducts = pdContractProduct.getContractProductsForCopyPLPC(
                            contract.getID(), selectedContractProductIDs, false, -1);
                }
            }

            if (contractProducts != null && !contractProducts.isEmpty()) {
                int counter = 0;

                for (Map.Entry<ContractProduct, List<ContractProduct>> entry : contractProducts.entrySet()) {
                    try {
                        // Each product goes through its own proxied call, annotated NESTED, and a
                        // failure is caught here so the other products are still processed.
                        runThroughProxy(this).createAndInsertToDBProductListPerCustomer(entry.getKey(),
                                entry.getValue(), contractCustomer, res, proxyPL);
                        // Counts calls that returned normally, including those that returned early
                        // without inserting, such as billing method 0 or a product already on the
                        // customer.
                        counter++;
                    } catch (Exception e) {
                        proxyPL.setErrorMessage(e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                    }
                }
                String message = MessageFormat.format(this.res.getString("savedContractProduct"), counter);
                proxyPL.setMessage(message);

            } else {
                proxyPL.setMessage(this.res.getString("noContractProductToProcess"));
            }

        }

        //revise products not linked to contract
        try {
            // Runs for every option, COPY_NONE included, and a failure here is only reported.
            runThroughProxy(this).revisePLPCNotLinkedToContract(contractCustomer.getCustomer().getID(), contractCustomer.getContractID());
        } catch (Exception e) {
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
    }

    /**
     * Adds the contract's price lists to the customer for the chosen option, then end-dates the
     * customer's old contract price lists.
     */
    private void doProcessPriceLists(ContractCustomer contractCustomer) throws ServerArchipelException {
        int counter = 0;

        if (rbCopyPriceListSelected == COPY_ALL) {
            proxyPL.setMessage(this.res.getString("savingCPL"));

            // Only contract price lists whose general price list is not yet on the customer are
            // returned. The last argument is 0 here, against 7 and 4 in
            // copyPriceListForEmblemIfNecessary.
            List<ContractPriceList> cplList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(contractCustomer.getCustomer().getID(), contract.getID(), 0);
            counter = processContractPriceLists(contractCustomer, cplList);

        } else if (rbCopyPriceListSelected == COPY_SELECTION) {
            proxyPL.setMessage(this.res.getString("saveSelectedCPL"));

            if (selectedContractPriceLists != null && !selectedContractPriceLists.isEmpty()) {
                counter = processContractPriceLists(contractCustomer, selectedContractPriceLists);
            }
        }
        //end-date the old price lists per customer
        int updPL = pdPriceListPerCustomer.updateInactiveDateOldPriceListPerCustomer(contractCustomer.getContractID(),
                contractCustomer.getCustomerID());
        // The end-dating runs for every option, COPY_NONE included; the message appears only when
        // rows changed.
        if (updPL > 0) {
            proxyPL.setMessage(this.res.getString("endDatedCPL"));
        }

        // The counter includes reactivated lists, so the message appears only when nothing was
        // inserted or reactivated. Under COPY_NONE the counter stays 0 and the message always
        // shows.
        if (counter == 0) {
            proxyPL.setMessage(this.res.getString("noCPLToProcess"));
        }
    }

    /**
     * Inserts the given lists, then reactivates contract price lists for general price lists
     * already on the customer, and returns the sum: 2 inserted and 1 reactivated give 3.
     */
    private int processContractPriceLists(ContractCustomer contractCustomer, List<ContractPriceList> cplList) throws ServerArchipelException {
        int counter = insertPriceListPerCustomerReturnNoOfInsertedRows(contractCustomer, cplList, true);
        //reactivate contract price lists for the customer's general price lists
        int counterReactivateCPL = pdContractPriceList.reactivateContractPriceListsForGeneralPriceListPerCustomer(contract.getID(), contractCustomer.getCustomer().getID());
        // Reported even when the count is 0.
        String message = MessageFormat.format(this.res.getString("savedContractPLforCustomerGPL"), counterReactivateCPL);
        proxyPL.setMessage(message);

        return counter + counterReactivateCPL;
    }

    /**
     * For each contract price list still running after the contract customer's start, picks a free
     * priority and inserts a price-list-per-customer row. Returns the number of lists handled.
     */
    private int insertPriceListPerCustomerReturnNoOfInsertedRows(ContractCustomer contractCustomer,
            List<ContractPriceList> cplList, boolean shouldWriteToLog) throws ServerArchipelException {
        int minValue = 1;
        int counter = 0;

        for (ContractPriceList cpl : cplList) {
            // Strict comparison: a list that ends exactly on the contract customer's start date is
            // skipped.
            if (cpl.getEndDate().compareTo(contractCustomer.getStartDateCustomerContract()) > 0) {
                // minValue is the lower bound passed to the priority lookup; see getMinValue for
                // its bands.
                minValue = getMinValue(cpl, contractCustomer);

                short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                        contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
                createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);

                if (shouldWriteToLog) {
                    String message = MessageFormat.format(this.res.getString("savedContractPL"), 
                            PriceUpdates.getPriceListTypeCode(cpl.getPriceType(), getSession().getLocale()));
                    proxyPL.setMessage(message);
                }

                // Counted even when the row already existed, because
                // createAndInsertToDBPriceListPerCustomer swallows the unique-constraint case.
                counter++;
            }
        }

        return counter;
    }

    /**
     * Returns the lower priority bound for a customer price list from three facts: whether the
     * contract list is agreed, whether the customer is its own master account, and general price
     * list usage 1 or 0. Agreed gives 10 or 20 for an own master account and 30 or 40 otherwise;
     * not agreed gives 50 or 70 for an own master account and 60 or 80 otherwise. The first of
     * each pair is for usage 1. Without a general price list, or with another usage, the result
     * stays 1. Example: agreed, not own master, usage 0 gives 1 + 39 = 40.
     */
    public static int getMinValue(ContractPriceList cpl, ContractCustomer contractCustomer) {
        int minValue = 1;
        if (cpl.isAgreed()) {
            if (contractCustomer.getCustomer().isOwnMasterAccount()) {
                if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
                    minValue += 9;
                } else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
                    minValue += 19;
                }
            } else {
                if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
                    minValue += 29;
                } else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
                    minValue += 39;
                }
            }
        } else {
            if (contractCustomer.getCustomer().isOwnMasterAccount()) {
                if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
                    minValue += 49;
                } else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
                    minValue += 69;
                }
            } else {
                if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) {
                    minValue += 59;
                } else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) {
                    minValue += 79;
                }
            }
        }
        return minValue;
    }
    
    /**
     * Links contract purchase orders to the contract customer, with dates clipped to the
     * customer's contract period.
     */
    private void doProcessPurchaseOrders(ContractCustomer contractCustomer) throws ServerArchipelException {
        int counter = 0;

        if (rbCopyPOSelected == COPY_ALL) {
            proxyPL.setMessage(this.res.getString("savingCPO"));

            // COPY_ALL takes the orders available within the run's dates for the customer's
            // default business unit only.
            ArrayList<ContractPurchaseOrder> contractPurchaseOrdersList =
                    pdContractPurchaseOrder.getAvailableContractPurchaseOrders(contract.getID(), startDate, endDate,
                            Arrays.asList(contractCustomer.getCustomer().getDefaultBU().getID()));

            for (ContractPurchaseOrder contractPurchaseOrder : contractPurchaseOrdersList) {
                createAndInsertToDBContractPOCustomer(contractPurchaseOrder, contractCustomer);

                String message = MessageFormat.format(this.res.getString("savedContractPO"),
                        contractPurchaseOrder.getPurchaseOrderNumber());
                proxyPL.setMessage(message);
                // Counted even when the link already existed, since
                // createAndInsertToDBContractPOCustomer swallows duplicates.
                counter++;
            }

            // update purchase order with the contract purchase order number if needed
            this.updatePurchaseOrderNumber(contractCustomer);
            
        } else if (rbCopyPOSelected == COPY_SELECTION) {
            proxyPL.setMessage(this.res.getString("saveSelectedCPO"));

            // Selected orders are linked without the date or business unit filter used for
            // COPY_ALL.
            if (selectedContractPurchaseOrders != null && !selectedContractPurchaseOrders.isEmpty()) {

                for (ContractPurchaseOrder contractPurchaseOrder : selectedContractPurchaseOrders) {
                    createAndInsertToDBContractPOCustomer(contractPurchaseOrder, contractCustomer);

                    String message = MessageFormat.format(this.res.getString("savedContractPO"),
                            contractPurchaseOrder.getPurchaseOrderNumber());
                    proxyPL.setMessage(message);
                    counter++;
                }
            }
        }

        // Under COPY_NONE the counter stays 0, so this message shows.
        if (counter == 0) {
            proxyPL.setMessage(this.res.getString("noCPOToProcess"));
        }
    }

    /**
     * If needed update the purchase order number with the contract purchase order number
     */
    private void updatePurchaseOrderNumber(ContractCustomer contractCustomer) throws ServerArchipelException {
        // The contract's own purchase order number is copied only when the CONTRACTPO module is
        // absent or the contract's purchase order type is 5, and only when the number is not
        // blank.
        boolean hasContractPO = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);

        if (this.contract != null && (!hasContractPO || this.contract.getPurchaseOrderType() == 5)
                && this.contract.getPurchaseOrder() != null && !this.contract.getPurchaseOrder().isBlank()) {
            contractCustomer.setPurchaseOrderNumber(this.contract.getPurchaseOrder());

            // Only these two columns of the CONTRACTCUSTOMER row are updated, keyed by the
            // contract customer ID. The timestamp is today's date without a time part, because
            // java.sql.Date.valueOf takes a LocalDate.
            HashMap<String, Object> updatableFields = new HashMap<>();
            updatableFields.put("PURCHASEORDERNUMBER", contractCustomer.getPurchaseOrderNumber());
            updatableFields.put("TIMESTAMP", Date.valueOf(LocalDate.now()));

            helperService.updateColumns("CONTRACTCUSTOMER", "CONTRACTCUSTOMER_ID",
                    contractCustomer.getID(), updatableFields);
        }
    }
    
    /**
     * Copies contract wearer functions to the customer. Each becomes a customer wearer function
     * that is linked back to its contract wearer function.
     */
    private void doProcessWearerFunctions(ContractCustomer contractCustomer) throws ServerArchipelException {
        int counter = 0;

        if (rbContractWearerFunctions == COPY_ALL) {
            proxyPL.setMessage(this.res.getString("savingWearerFunctions"));

            // Passes the contract customer ID, which getCollectionContractWearerFunctions uses for
            // the brand filter.
            List<ContractWearerFunction> contractWearerFunctions = getCollectionContractWearerFunctions(contractCustomer.getID());

            for (ContractWearerFunction contractWearerFunction : contractWearerFunctions) {
                // Details and prices are loaded before the copy, because
                // createAndInsertToDBContractWearerFunction copies the object as it stands.
                prepareContractWearerFunctionForInsert(contractWearerFunction);
                createAndInsertToDBContractWearerFunction(contractWearerFunction, contractCustomer);

                String message = MessageFormat.format(this.res.getString("savedWearerFunctions"),
                        contractWearerFunction.getCode());
                proxyPL.setMessage(message);
                // Counted even when the function was skipped because a standard inventory product
                // is missing from the customer's products.
                counter++;
            }

        } else if (rbContractWearerFunctions == COPY_SELECTION) {
            proxyPL.setMessage(this.res.getString("saveSelectedWearerFunctions"));

            if (selectedContractWearerFunctions != null && !selectedContractWearerFunctions.isEmpty()) {
                for (ContractWearerFunction contractWearerFunction : selectedContractWearerFunctions) {
                    // Selected objects are reloaded first, then prepared the same way as in
                    // COPY_ALL.
                    pdContractWearerFunction.loadInfo(contractWearerFunction);
                    prepareContractWearerFunctionForInsert(contractWearerFunction);
                    createAndInsertToDBContractWearerFunction(contractWearerFunction, contractCustomer);

                    String message = MessageFormat.format(this.res.getString("savedWearerFunctions"),
                            contractWearerFunction.getCode());
                    proxyPL.setMessage(message);
                    counter++;
                }
            }
        }

        if (counter == 0) {
            proxyPL.setMessage(this.res.getString("noWearerFunctionsToProcess"));
        }
    }

    /**
     * Copies contract emblem templates to the customer as customer emblem templates. A
     * ServerArchipelException for one template is reported and the others continue; any other
     * exception ends the step.
     */
    public void doProcessEmblemTemplates(ContractCustomer contractCustomer) throws ServerArchipelException {
        int counter = 0;

        if (rbCopyEmblemTemplatesSelected == COPY_ALL) {
            if (proxyPL != null) {
                proxyPL.setMessage(this.res.getString("savingEmbTemp"));
            }

            SelectionCriteria sc = new SelectionCriteria();
            // Only active templates of the contract are taken, narrowed to the contract customer's
            // brand when brandRestriction holds.
            sc.addCondition("CONTRACT", 1, Long.valueOf(contract.getID()), 9);
            sc.addCondition("active", 1, Boolean.valueOf(true), 9);
            if (brandRestriction) {
                sc.addCondition("FILTERFORCONTRACTCUSTOMERBRAND", 1, Long.valueOf(contractCustomer.getID()), 9);
            }
            List<ContractEmbTemp> cetList = pdContractEmbTemp.getCollection(sc, true, true, false);

            for (ContractEmbTemp cet : cetList) { 
                try {
                    createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
                    addMessage(MessageFormat.format(this.res.getString("savedEmbTemp"), cet.getCode()));
                    counter++;
                } catch (ServerArchipelException e) {
                    addErrorMessage(e.getMessage());
                }
            }
        } else if (rbCopyEmblemTemplatesSelected == COPY_SELECTION) {
            addMessage(this.res.getString("saveSelectedEmbTemp"));
            if (!ABSSystemUtils.isEmpty(selectedContractEmblemTemplatesIDs)) {
                // Selected IDs become bare objects whose info, lines and prices are loaded here.
                // These loads sit outside the try, so a failure in them ends the step.
                List<ContractEmbTemp> cetList = selectedContractEmblemTemplatesIDs.stream().map((id) -> new ContractEmbTemp(id)).collect(Collectors.toList());
                for (ContractEmbTemp cet : cetList) {
                    pdContractEmbTemp.loadInfo(cet);
                    pdContractEmbTemp.loadLines(cet);
                    pdContractEmbTemp.loadPrices(cet);
                    try {
                        createAndInsertToDBContractEmblemTemplate(cet, contractCustomer);
                        addMessage(MessageFormat.format(this.res.getString("savedEmbTemp"), cet.getCode()));
                        counter++;
                    } catch (ServerArchipelException e) {
                        addErrorMessage(e.getMessage());
                    }
                }
            }
        }
        // Under COPY_NONE the counter stays 0, so this message shows.
        if (counter == 0) {
            addMessage(this.res.getString("noEmbTempToProcess"));
        }
    }

    /**
     * Copies contract special charges to the customer. A GeneralPriceListException from one charge
     * leaves this method and skips the remaining charges; other ServerArchipelExceptions skip only
     * that charge.
     */
    public void doProcessSpecialCharges(ContractCustomer contractCustomer) throws ServerArchipelException {
        int counter = 0;
        if (specialChargesCopySelection == COPY_ALL) {
            if (proxyPL != null) {
                proxyPL.setMessage(this.res.getString("savingSpecialCharges"));
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("CONTRACT", 1, Long.valueOf(contract.getID()), 9);
            // COPY_ALL takes every special charge of the contract, with no active or brand filter.
            List<ContractSpecialCharge> cscList = pdContractSpecialCharge.getCollection(sc);
            for (ContractSpecialCharge csc : cscList) {
                boolean cscAddedOk = doProcessSpecialCharge(csc, contractCustomer);
                if (cscAddedOk) {
                    counter++;
                }
            }
        } else if (specialChargesCopySelection == COPY_SELECTION) {
            addMessage(this.res.getString("saveSelectedSpecialCharges"));
            if (!ABSSystemUtils.isEmpty(specialChargesToCopy)) {
                List<ContractSpecialCharge> cscList = specialChargesToCopy.stream().map((id) -> new ContractSpecialCharge(id.longValue())).collect(Collectors.toList());
                for (ContractSpecialCharge csc : cscList) {
                    // The contract ID is set before loadInfo;
                    // createAndInsertToDBContractSpecialCharge later reads it to find the contract
                    // code and the priority.
                    csc.setContractID(contractCustomer.getContractID());
                    pdContractSpecialCharge.loadInfo(csc);
                    boolean cscAddedOk = doProcessSpecialCharge(csc, contractCustomer);
                    if (cscAddedOk) {
                        counter++;
                    }
                }
            }
        }
        if (counter == 0) {
            addMessage(this.res.getString("noSpecialChargeToProcess"));
        }
    }

    /**
     * Creates one customer special charge and reports its code. Returns true only when the
     * creation and the code lookup both succeed.
     */
    public boolean doProcessSpecialCharge(ContractSpecialCharge csc, ContractCustomer contractCustomer) throws ServerArchipelException {
        boolean success = false;
        try {
            createAndInsertToDBContractSpecialCharge(csc, contractCustomer);
            String specialChargeCode = (String) HelperService.getObjectByCode(
                        "SPECIALCHARGE", "CODE", 1,
                        new String[]{"SPECIALCHARGE_ID"}, new Object[] {csc.getID()});
            addMessage(MessageFormat.format(this.res.getString("savedSpecialCharge"), specialChargeCode));
            success = true;
        } catch (GeneralPriceListException e) {
            throw e;
        } catch (ServerArchipelException e) {
            // Other failures are shown and the method returns false, so the charge is not counted.
            addErrorMessage(e.getMessage());
        }
        return success;
    }

    /**
     * Output is optional, because the public helpers may run before any listener is set.
     */
    private void addMessage(String message) {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
    }

    private void addErrorMessage(String message) {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
    }

    /**
     * Creates the customer's copy of a contract wearer function, or finds an existing one, and
     * links the two. Nothing is written when a standard inventory product is missing from the
     * customer's products.
     */
    public void createAndInsertToDBContractWearerFunction(ContractWearerFunction contractWearerFunction,
            ContractCustomer contractCustomer) throws ServerArchipelException {
        //keep the contract ID, the object's ID may be changed below
        long contractWearerFunctionID = contractWearerFunction.getID();
        long wearerFunctionID = -1;

        // Fills contractStandardInventories, which the next line attaches; both rely on that field
        // holding this function's inventories.
        if (prepareContractStdInventoryForInsert(contractWearerFunction, contractCustomer.getCustomer())) {
            //set the std inventories collection to the contract wearer function
            contractWearerFunction.setDefaultInventories(contractStandardInventories);

            try {
                contractWearerFunction.setCustomer(contractCustomer.getCustomer());

                // The copy, not the contract object, is created as the customer wearer function,
                // and create returns its new ID.
                WearerFunction wearerFunction = (WearerFunction) contractWearerFunction.makeCopy();

                wearerFunctionID = pdWearerFunction.create(wearerFunction);
            } catch (UniqueConstrainedException e) {
                // On a duplicate, getUnique finds the existing customer wearer function and its ID
                // is written onto the contract object. That is why the contract ID was saved
                // before this point.
                contractWearerFunction.setID(pdWearerFunction.getUnique(contractWearerFunction));
                wearerFunctionID = contractWearerFunction.getID();
            }

            try {
                // Links the contract wearer function to the customer wearer function. An existing
                // link is left alone, so repeating a run adds nothing.
                pdContractWearerFunction.createContractWearerFunctionCust(contractWearerFunctionID, wearerFunctionID);
            } catch (UniqueConstrainedException e) {
                //already linked, ignore
            }
        }
    }

    /**
     * Creates the customer's copy of a contract emblem template, or reuses an existing one, and
     * links the two.
     */
    public void createAndInsertToDBContractEmblemTemplate(ContractEmbTemp cet, ContractCustomer cc) throws ServerArchipelException {
        //keep the contract ID, the object's ID is changed below
        long contractEmbTempID = cet.getID();
        long emblemTemplateID = -1;

        // After this call, cet has ID -1 and the customer set, so create inserts it as a new
        // customer emblem template; the contract ID was saved just above.
        this.prepareContractEmbTempObjectForInsertIntoEmblemTemplateTable(cet, cc);

        try {
            emblemTemplateID = pdEmblemTemplate.create(cet);
        } catch (UniqueConstrainedException e) {
            // On a duplicate, the existing template's ID is taken; with updateForCompliancy, its
            // stored content is then replaced by the contract's version.
            cet.setID(pdEmblemTemplate.getUnique(cet));
            emblemTemplateID = cet.getID();
            if (updateForCompliancy) {
                pdEmblemTemplate.storeInfo(cet);
            }
        }

        try {
            // Duplicate links are ignored, so re-running the step adds nothing.
            pdContractEmbTemp.createContractEmbTempCust(contractEmbTempID, emblemTemplateID);
        } catch (UniqueConstrainedException e) {
            //already linked, ignore
        }
    }

    /**
     * Loads details and prices, then marks each wearer price with 'I', the flag this class sets on
     * every child row it prepares for creation under a new owner.
     */
    public void prepareContractWearerFunctionForInsert(ContractWearerFunction contractWearerFunction) throws ServerArchipelException {
        pdContractWearerFunction.loadDetails(contractWearerFunction);
        pdContractWearerFunction.loadPrices(contractWearerFunction);

        if (contractWearerFunction.getWearerPrices() != null) {
            contractWearerFunction.getWearerPrices().stream().forEach(p -> p.setDbFlag('I'));
        }
    }

    /**
     * Loads the standard inventories of one contract wearer function into
     * contractStandardInventories and readies them for the customer: emblem templates are mapped
     * or created for the customer, and rows and prices are flagged 'I'. Returns false, after a
     * message naming the wearer function, at the first product that is missing from the customer's
     * product list.
     */
    private boolean prepareContractStdInventoryForInsert(ContractWearerFunction cwf, Customer customer) throws ServerArchipelException {
        if (this.res == null) {
            // Loaded here because this path can be reached through the public
            // createAndInsertToDBContractWearerFunction without doProcess.
            this.res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
        }

        this.contractStandardInventories = pdContractStdInventory.loadAll(cwf.getID());

        if (this.contractStandardInventories != null) {
            for (ContractStdInventory contractStandardInventory : this.contractStandardInventories) {
                if (contractStandardInventory.getContractEmbTemp() != null) {
                    // Resolves the customer's emblem template with the same code, creating one
                    // from the contract template when none exists.
                    long emblemTemplateID = getEmblemTemplateCorespondingForContract(contractStandardInventory
                            .getContractEmbTemp().getCode(), customer, contractStandardInventory.getContractEmbTemp());

                    contractStandardInventory.setEmblemTemplate(new EmblemTemplate(emblemTemplateID));
                }

                if (contractStandardInventory.getProduct() != null) {
                    boolean existsPLPC = pdContractStdInventory.existsPLPC(customer.getID(), contractStandardInventory);

                    // Emblem templates already created for earlier inventories in this loop stay
                    // in place when this returns false.
                    if (!existsPLPC) {
                        this.proxyPL.setMessage(MessageFormat.format(this.res.getString("msgWearerFunctionProductNotExists"), cwf.getCode()));
                        return false;
                    }
                }

                contractStandardInventory.setDbFlag('I');
                contractStandardInventory.setWearerFunction(cwf);

                // Prices are loaded after the flag and owner are set, and then marked 'I' in turn.
                pdContractStdInventory.loadPrices(contractStandardInventory);

                if (contractStandardInventory.getDefaultPrices() != null) {
                    contractStandardInventory.getDefaultPrices().stream().forEach(p -> p.setDbFlag('I'));
                }
            }
        }

        return true;
    }

    /**
     * Static, so it fetches IPDEmblemTemplate from Main.getBean instead of using the field. Looks
     * up a customer emblem template by customer and code; when the result is 0 or less, it inserts
     * the contract template itself under the customer and returns the new ID.
     */
    public static long getEmblemTemplateCorespondingForContract(String code, Customer customer, ContractEmbTemp contractEmbTemp) throws ServerArchipelException {
        EmblemTemplate emblemTemplate = new EmblemTemplate();
        emblemTemplate.setCustomer(customer);
        emblemTemplate.setCode(code);

        IPDEmblemTemplate pdEmblemTemplate = Main.getBean(IPDEmblemTemplate.class);

        long emblemTemplateID = pdEmblemTemplate.getUnique(emblemTemplate);
        if (emblemTemplateID <= 0) {
            // The contract template object is reused, so the caller's object also has its customer
            // changed.
            EmblemTemplate et = contractEmbTemp;

            et.setCustomer(customer);

            long id = pdEmblemTemplate.create(et);

            return id;
        }

        return emblemTemplateID;
    }

    /**
     * Turns a contract emblem template into an insertable customer emblem template in place: ID
     * -1, the customer set, lines and embroidery colors flagged 'I', and line prices of type 7 and
     * template prices of type 8 rebuilt as emblem template prices.
     */
    private void prepareContractEmbTempObjectForInsertIntoEmblemTemplateTable(ContractEmbTemp cet, ContractCustomer cc) {
        cet.setID(-1);
        cet.setCustomer(cc.getCustomer());
        if (cet.getAllEmblems() != null) {
            for (EmblemTemplateLine etl : cet.getAllEmblems()) {
                etl.setDbFlag('I');
                if (etl.getEmbroideryColors() != null) {
                    etl.getEmbroideryColors().stream().forEach(ec -> ec.setDbFlag('I'));
                }
                copyEmblemTemplateLinePrices(etl, 7);
            }
        }

        //emblem template prices
        if (cet.getAllPrices(8) != null) {
            // Every type-8 price must be a ContractEmbTempPrice, as the cast requires. The new
            // price keeps the amount, start date and template reference, and gets ID -1 and flag
            // 'I'.
            List<GenericPrice> pricesForEmblemTemplate = cet.getAllPrices(8).stream()
                    .map(cetp -> new EmblemTemplatePrice(-1l, cetp.getPrice(), cetp.getStartDate(),
                                    ((ContractEmbTempPrice) cetp).getContractEmbTemp(), 'I'))
                    .collect(Collectors.toList());

            cet.setAllPrices(8, new ArrayList<>(pricesForEmblemTemplate));
        }

    }

    /**
     * Rebuilds the line's prices of the given type as EmblemTemplateLinePrice objects with ID -1
     * and flag 'I'. Prices of that type that are not ContractEmbTempLinePrice are dropped from the
     * list, and a null list is left as is.
     */
    public static void copyEmblemTemplateLinePrices(EmblemTemplateLine etl, int priceType) {
        if (etl.getAllPrices(priceType) != null) {
            List<GenericPrice> pricesForEmblemTemplateLine = etl.getAllPrices(priceType).stream()
                    .filter(t -> t instanceof ContractEmbTempLinePrice).map(cetlp -> new EmblemTemplateLinePrice(-1,
                            cetlp.getPrice(),
                            cetlp.getStartDate(),
                            ((ContractEmbTempLinePrice) cetlp).getContractEmbTempLine(),
                            'I'))
                    .collect(Collectors.toList());

            etl.setAllPrices(priceType, new ArrayList<GenericPrice>(pricesForEmblemTemplateLine));
        }
    }

    /**
     * If the contract customer already exists it is loaded as it stands (dates, quantity control,
     * gain/loss), keeping the given customer, and nothing is written. A new contract customer first
     * inherits the contract's quantity control; gain/loss data is copied after create, because it
     * needs the new ID.
     */
    public ContractCustomer createAndInsertToDBContractCustomer(ContractCustomer cc) throws ServerArchipelException {
        // A negative result means no contract customer exists yet for this customer and contract.
        long contratcCustomerID = pdContractCustomer.getContractCustomerID(cc.getCustomerID(), contract.getID());
        if (contratcCustomerID < 0) {
            buildContractCustomer(cc);
            setProcessContractQuantityControl(cc);

            // Quantity control is set before create so the new row carries it.
            pdContractCustomer.create(cc);

            // Runs after create because the gain/loss record is keyed by the new contract customer
            // ID.
            setGainLossInformation(cc);
        } else {
            cc.setID(contratcCustomerID);
            // loadInfo fills cc from storage, and the customer object loaded in doProcess, with
            // its extra info, is put back afterwards.
            Customer customer = cc.getCustomer();
            pdContractCustomer.loadInfo(cc);
            cc.setCustomer(customer);
        }

        return cc;
    }

    /**
     * Copies the contract's gain/loss data onto the new contract customer. Errors are handled
     * without undoing or stopping the creation.
     */
    private void setGainLossInformation(ContractCustomer contractCustomer) {
        ContractCustomerGainLoss contractCustomerGainLoss = loadGainLossInfoFromContract(contractCustomer.getContractID());
        if (contractCustomerGainLoss != null) {
            // The gain/loss record takes the contract customer ID as its own ID.
            contractCustomerGainLoss.setID(contractCustomer.getID());

            try {
                pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomerGainLoss);
            } catch (ServerArchipelException e) {
                ExceptionHandler.handle(e);
            }
        }
    }

    /**
     * Loads the gain/loss information from the contract. Returns null if it
     * could not be loaded.
     */
    private ContractCustomerGainLoss loadGainLossInfoFromContract(long contractID) {
        try {
            return pdContract.createContractCustomerGainLossFromContractInfo(contractID);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * Sets the contract references, customer ID and run dates in memory only; the callers decide
     * whether anything is written.
     */
    private void buildContractCustomer(ContractCustomer cc) {
        cc.setContract(new Contract(contract.getID()));
        cc.setContractID(contract.getID());
        cc.setCustomerID(cc.getCustomer().getID());
        cc.setStartDateCustomerContract(startDate);
        cc.setEndDateCustomerContract(endDate);
    }

    /**
     * Links a contract purchase order to the contract customer for the overlap of their periods:
     * the start is the later of the two starts, and the end is the earlier of the two ends.
     * Example: an order running from day 5 to day 200 and a contract customer running from day 30
     * to day 120 give day 30 to day 120.
     */
    public void createAndInsertToDBContractPOCustomer(ContractPurchaseOrder cpo, ContractCustomer cc) throws ServerArchipelException {
        ContractPOCustomer cpoc = new ContractPOCustomer();
        // The link row takes the contract purchase order ID as its own ID.
        cpoc.setID(cpo.getID());
        cpoc.setContractCustomer(new ContractCustomer(cc.getID()));
        cpoc.setStartDateContractPOCustomer((cpo.getStartDate().compareTo(cc.getStartDateCustomerContract())) > 0 //max
                ? cpo.getStartDate() : cc.getStartDateCustomerContract());
        cpoc.setEndDateContractPOCustomer((cpo.getExpirationDate().compareTo(cc.getEndDateCustomerContract())) < 0 //min
                ? cpo.getExpirationDate() : cc.getEndDateCustomerContract());

        // An existing link is skipped without a message, so the step can be repeated.
        try {
            pdContractPOCustomer.create(cpoc);
        } catch (UniqueConstrainedException e) {
            //skip the already existing (i.e. duplicated) records
        }
    }

    /**
     * The brand link is keyed by the contract customer ID and inserted only when the existence
     * check returns false.
     */
    public void createAndInsertToDBContractCustomerBrand(ContractCustomer cc, ContractBrand cb) throws ServerArchipelException {
        if (!pdContractCustomerBrand.existsContractCustomerBrand(cc.getID(), cb.getID())) {
            ContractCustomerBrand ccb = new ContractCustomerBrand();
            ccb.setID(cc.getID());
            ccb.setContractBrandID(cb.getID());

            pdContractCustomerBrand.create(ccb);
        }
    }

    /**
     * Inserts a customer price list for one contract price list with the given priority. It is
     * active from the later of the list start and the contract customer start, and has no end. On
     * a duplicate, only the existing row's ID is fetched and the row is not changed.
     */
    public void createAndInsertToDBPriceListPerCustomer(ContractPriceList cpl, ContractCustomer contractCustomer, short priority) throws ServerArchipelException {
        PriceListPerCustomer prlpc = new PriceListPerCustomer();

        prlpc.setCustomer(contractCustomer.getCustomer());
        prlpc.setPriceType(cpl.getPriceType());
        prlpc.setPriority(priority);
        prlpc.setGeneralPriceList(cpl.getGeneralPriceList());
        prlpc.setDateActive(cpl.getStartDate().compareTo(contractCustomer.getStartDateCustomerContract()) > 0 //max
                ? cpl.getStartDate() : contractCustomer.getStartDateCustomerContract());
        prlpc.setDateInactive(ABSDateUtils.getABSMaxDate());

        // Add price list per customer
        try {
            pdPriceListPerCustomer.create(prlpc);
        } catch (UniqueConstrainedException e) {
            //update PLPC IDs if the PLPC already exists
            prlpc.setID(pdPriceListPerCustomer.getUnique(prlpc));
        }
    }

    /**
     * Turns one contract product and its parts into a customer product record plus related rows.
     * It returns without writing when billing is missing or 0, when billing method 6 meets a
     * customer with several billing days or distribution points, or when the product is already on
     * the customer. The record is created before auto soil quantities, special charges, the DEE
     * scheme, the contract link and the billing method 6 record, because all of those use its ID.
     */
    @AbsTransactional(propagation = AbsPropagation.NESTED, doCommit = true)
    public void createAndInsertToDBProductListPerCustomer(ContractProduct cp,
            List<ContractProduct> productParts, ContractCustomer cc, ABSResourceBundle res,
            ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // productParts must hold seven entries in this order: billing, additional billing, order
        // delivery, miscellaneous, budget protection, image care, pricing. A shorter list throws
        // before anything is written. The entries may be null, and each one is checked before use.
        ContractProductBilling cpb = (ContractProductBilling) productParts.get(0);
        ContractProductAddBilling cpab = (ContractProductAddBilling) productParts.get(1);
        ContractProductOrderDelivery cpod = (ContractProductOrderDelivery) productParts.get(2);
        ContractProductMiscellaneous cpm = (ContractProductMiscellaneous) productParts.get(3);
        ContractProductBgProtection cpbgp = (ContractProductBgProtection) productParts.get(4);
        ContractProductImageCare cpim = (ContractProductImageCare) productParts.get(5);
        ContractProductPricing cpp = (ContractProductPricing) productParts.get(6);
        long customerID = cc.getCustomer().getID();
        long customerNumber = cc.getCustomer().getNumber();

        if (cpb == null || cpb.getBillingMethod() == 0) {
            return;
        }

        if (hasBillingMethod6() && cpb.getBillingMethod() == 6
                && cpb.getContractProductBM6() != null) {
            // Counts the customer's delivery days for the arguments 1 and "B". More than one makes
            // billing method 6 impossible for this customer, so the product is skipped with a
            // warning.
            int noOfBillingDays = pdCustomerDeliveryScheme.getNumberOfDeliveryDaysOfType(customerID, 1, "B");

            if (noOfBillingDays > 1) {
                proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgErrorCustomerHasMultipleBillingDays"),
                        String.valueOf(customerNumber), cp.getProduct().getCode()));
                return;
            }

            int noOfCPLs = pdDistributionPoint.getNoDistrPointsPerCustomer(customerID);

            // Likewise, more than one distribution point skips the product.
            if (noOfCPLs > 1) {
                proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgErrorCustomerHasMultipleCPL"),
                        String.valueOf(customerNumber), cp.getProduct().getCode()));
                return;
            }
        }

        // Product, size and finishing are set as ID-only references. The active date is the later
        // of the contract product start and the contract customer start.
        ProductListPerCustomer plpc = setContractProductBasicAttributesOnPLPC(cp, cc);

        // Checked before any attribute is set, so a product the customer already has is at most
        // relinked to this contract product.
        if (isProductAlreadyDefinedForCopyPLPC(cp, cc, plpc)) {
            return;
        }

        //set billing attributes
        setContractProductBillingAttributesOnPLPC(cpb, plpc);

        // set the additional billing attributes
        if (cpab != null) {
            setContractProductAdditionalBillingAttributesOnPLPC(cpab, plpc);
        }

        //set order delivery attributes
        if (cpod != null) {
            setContractProductOrderDeliveryAttributesOnPLPC(cc, cpod, plpc);
        }

        //set product miscellaneous fields
        if (cpm != null) {
            setContractProductMiscellaneousAttributesOnPLPC(cpm, plpc);
        }

        //set budget protection fields
        if (cpbgp != null) {
            setContractProductBudgetProtectionOnPLPC(cp, res, proxyPL, cpbgp, cc, plpc);
        }

        //set image care field
        if (cpim != null) {
            plpc.setImageCare(cpim.getImageCare());
        }

        //set pricing fields
        if (cpp != null) {
            plpc.setLossChargePercentage(cpp.getLossChargePercentage());
            plpc.setSrChargePercentage(cpp.getSrChargePercentage());
        }

        // The delivery days set here are also passed to addCustomerSpecialChargePerDelDaysForBM6
        // further down.
        this.createCustomerDeliveryDays(plpc, cp.getID(), customerID);

        //create the PGPC record and plpc customer activities
        customerService.createPgpcAndCustomerActivities(plpc.getProduct(), plpc.getCustomer());

        // For billing method 6, the source method from the additional billing part is applied
        // again.
        this.prepareProductForBM6IfNeeded(plpc, cpab);

        // The ID returned by create is stored for the rows that follow.
        plpc.setID(pdProductListPerCustomer.create(plpc));

        // Does something only when the order delivery part has a non-zero auto soil percentage.
        this.createAutoSoilQuantity(cpod, customerID, plpc);

        //create special charges per delivery days for billing method 6
        contractService.addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getDeliveryDays());

        //update plpc with most frequent scheme if dee delivery is activated
        if (plpc.getDelayedEvenExchange() == 7) {
            // When the delayed even exchange value is 7, the new record gets one of the customer's
            // most frequent delivery schemes.
            updatePLPCWithMostFrequentScheme(customerNumber, customerID, plpc.getID(), res, proxyPL);
        }

        //add the contract products plpc released to it
        createContractProductPLPC(cp, plpc);

        // Last step. With fromUpdateToCust false, it inserts the billing method 6 record directly.
        this.createPLPCBM6IfNeeded(cpb, cpab, plpc, false);
    }

    /**
     * Returns true when the customer already has this product, so no new record is made. If the
     * active record is linked to a contract product whose contract customer ended before today,
     * its CONTRACTPRODUCTPLPC row is repointed to this contract product. If the record is not
     * linked at all, a new link is created. If it is linked and the link is still running, it is
     * left alone.
     */
    private boolean isProductAlreadyDefinedForCopyPLPC(ContractProduct cp, ContractCustomer cc,
            ProductListPerCustomer plpc) throws ServerArchipelException {
        boolean isProductAlreadyDefinedForCopyPLPC = false;
        try {
            if (pdProductListPerCustomer.checkProductAlreadyDefinedForCopyPLPC(cc.getCustomer(), plpc) > 0) {
                // When the check finds a match but no active record comes back, the method returns
                // false and a new record is created.
                DTOPLPCForLinkingToContract plpcCForLinkingToContract = pdContractProductPLPC.getActivePLPCForLinkingToContract(plpc);
                if (plpcCForLinkingToContract != null && plpcCForLinkingToContract.getPlpcID() > 0) {

                    // Example: a record linked through a contract customer that ended yesterday
                    // gets CONTRACTPRODUCT_ID, user and timestamp updated to this contract
                    // product.
                    if (plpcCForLinkingToContract.getContractProductID() > 0
                            && Date.valueOf(LocalDate.now()).compareTo(plpcCForLinkingToContract.getContractCustomerEndDate()) > 0) {
                        HashMap<String, Object> updatableFields = new HashMap<>();
                        updatableFields.put("CONTRACTPRODUCT_ID", cp.getID());
                        updatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
                        updatableFields.put("TIMESTAMP", new Timestamp(System.currentTimeMillis()));
                        helperService.updateColumns("CONTRACTPRODUCTPLPC", "PRODUCTLISTPERCUSTOMER_ID",
                                plpcCForLinkingToContract.getPlpcID(), updatableFields);
                    } else //release only if contract product id is not defined on the active plpc
                    if (plpcCForLinkingToContract.getContractProductID() <= 0) {
                        // The existing record's ID is placed on plpc so the new link points at it.
                        plpc.setID(plpcCForLinkingToContract.getPlpcID());
                        this.createContractProductPLPC(cp, plpc);
                    }
                    isProductAlreadyDefinedForCopyPLPC = true;
                }
            }
        } catch (SQLException e) {
            // An SQL error is handled, and the product is then treated as already defined, so
            // nothing is inserted for it.
            ExceptionHandlerServer.handle(e);
            isProductAlreadyDefinedForCopyPLPC =  true;
        }
        return isProductAlreadyDefinedForCopyPLPC;
    }

    /**
     * Attaches budget protection to the new customer product only when the customer has budget
     * protection settings. Fields the customer has not enabled are not copied and are named in a
     * warning.
     */
    private void setContractProductBudgetProtectionOnPLPC(ContractProduct cp, ABSResourceBundle res,
            ProxyCallbackProgressListener proxyPL, ContractProductBgProtection cpbgp,
            ContractCustomer cc, ProductListPerCustomer plpc) throws ServerArchipelException {
        PLPCBudgetProtection plpcBudgetProtection = new PLPCBudgetProtection();
        CustomerBudgetProtection customerBudgetProtection
                = new CustomerBudgetProtection(cc.getCustomer().getID());

        try {
            // A NoDataFoundException here means the customer has no budget protection. plpc then
            // gets none, and a warning is shown only if the contract product asks for any field.
            pdCustomerBudgetProtection.loadInfo(customerBudgetProtection, false);

            String budgetProtectionFieldsNotUpdated = this.setPLPCBudgetProtectionAndReturnNotSettedFields(cpbgp,
                    plpcBudgetProtection, customerBudgetProtection);

            if (!"".equals(budgetProtectionFieldsNotUpdated)) {
                proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"),
                        cp.getProduct().getCode(), budgetProtectionFieldsNotUpdated,
                        String.valueOf(cc.getCustomer().getNumber())));
            }

            // Flagged 'I' like the other child rows this class prepares for creation.
            plpcBudgetProtection.setDbFlag('I');
            plpc.setPlpcBudgetProtection(plpcBudgetProtection);
        } catch (NoDataFoundException e) {

            if (this.areAnyBPFieldsSetOnContractProduct(cpbgp)) {
                proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"),
                        cp.getProduct().getCode(), "", String.valueOf(cc.getCustomer().getNumber())));
            }
        }
    }

    /**
     * Only for billing method 6 with the module present; copies the source method from the
     * additional billing part when there is one.
     */
    private void prepareProductForBM6IfNeeded(ProductListPerCustomer plpc, ContractProductAddBilling cpab) {
        if (this.hasBillingMethod6() && plpc.getBillingMethod() == 6) {
            if (cpab != null) {
                plpc.setSrcMethod(cpab.getSrcMethod());
            }
        }
    }

    /**
     * Builds the billing method 6 record for plpc from the contract product's settings and
     * delivery-day rows; plpc must already have its ID. With fromUpdateToCust true, the whole plpc
     * is stored with the record attached; otherwise only the record is inserted.
     */
    public void createPLPCBM6IfNeeded(ContractProductBilling cpb, ContractProductAddBilling cpab, ProductListPerCustomer plpc, boolean fromUpdateToCust) throws ServerArchipelException {
        if (this.hasBillingMethod6() && plpc.getBillingMethod() == 6
                && cpb.getContractProductBM6() != null) {
            ContractProductBM6 cpBm6 = cpb.getContractProductBM6();

            List<ContractProductBM6DelDays> delDaysPerWeek = cpBm6.getDelDaysPerWeek();
            // A missing delivery-day list gives a record with no day rows.
            delDaysPerWeek = (delDaysPerWeek != null) ? delDaysPerWeek : new ArrayList<>();

            List<PLPCBM6DelDays> plpcbm6DelDays = new ArrayList<>();

            PLPCBM6 plpcbm6 = new PLPCBM6(plpc.getID());
            plpcbm6.setOneOffPriceMultiplier(cpBm6.getOneOffPriceMultiplier());
            plpcbm6.setInventoryMaintPerc(cpBm6.getInventoryMaintPerc());

            this.populatePlpcBM6DelDays(plpc, delDaysPerWeek, plpcbm6DelDays);
            plpcbm6.setPlpcBM6DelDays(plpcbm6DelDays);
            plpc.setPlpcBM6(plpcbm6);

            if (cpab != null) {
                plpc.setSrcMethod(cpab.getSrcMethod());
            }

            // The update path stores the whole plpc because the record is only attached to it in
            // memory.
            if (fromUpdateToCust) {
                pdProductListPerCustomer.store(plpc);
            } else {
                pdPlpcBm6.create(plpcbm6);
            }
        }
    }

    /**
     * Appends one customer row for each contract delivery-day entry, copying deliveries per week,
     * the inventory multiplier and the load percentage, each pointing at plpc.
     */
    private void populatePlpcBM6DelDays(ProductListPerCustomer plpc,
            List<ContractProductBM6DelDays> delDaysPerWeek, List<PLPCBM6DelDays> plpcbm6DelDays) {
        for (ContractProductBM6DelDays day : delDaysPerWeek) {
            PLPCBM6DelDays plpcbm6DelDay = new PLPCBM6DelDays();
            plpcbm6DelDay.setDeliveriesPerWeek(day.getDeliveriesPerWeek());
            plpcbm6DelDay.setCircInventoryMultiplier(day.getCircInventoryMultiplier());
            plpcbm6DelDay.setLoadPercentPerDay(day.getLoadPercentPerDay());
            plpcbm6DelDay.setProductListPerCustomer(plpc);
            plpcbm6DelDays.add(plpcbm6DelDay);
        }
    }

    /**
     * Refreshes the billing method 6 settings of a customer product that stays on billing method
     * 6. Existing day rows are deleted, the record is created in memory if missing, values and day
     * rows are copied from cpbm6, and plpc is stored with the changed-factor flag set. Does
     * nothing when cpbm6 is null.
     */
    public void updateForSameBM6(DTONumber plpcAndDeliverySchemeIDsDTO, ProductListPerCustomer plpc, ContractProductBM6 cpbm6) throws ServerArchipelException {
        if (cpbm6 != null) {
            List<PLPCBM6DelDays> plpcbm6DelDays = new ArrayList<>();

            // The DTO's ID is the customer product ID; day rows are deleted only when a record
            // exists for it.
            if (pdPlpcBm6.existsPlpcBM6(plpcAndDeliverySchemeIDsDTO.getID())) {
                pdPlpcBM6DelDays.deleteDeliveryDays(plpcAndDeliverySchemeIDsDTO.getID());
            }

            if (plpc.getPlpcBM6() == null) {
                PLPCBM6 plpcBM6 = new PLPCBM6(plpc.getID());
                plpc.setPlpcBM6(plpcBM6);
            }

            plpc.getPlpcBM6().setOneOffPriceMultiplier(cpbm6.getOneOffPriceMultiplier());
            plpc.getPlpcBM6().setInventoryMaintPerc(cpbm6.getInventoryMaintPerc());

            List<ContractProductBM6DelDays> delDaysPerWeek = cpbm6.getDelDaysPerWeek();
            delDaysPerWeek = (delDaysPerWeek != null) ? delDaysPerWeek : new ArrayList<>();

            populatePlpcBM6DelDays(plpc, delDaysPerWeek, plpcbm6DelDays);
            plpc.getPlpcBM6().setPlpcBM6DelDays(plpcbm6DelDays);
            // Marks the factor change before the store, so the store sees the new values as
            // changed.
            plpc.getPlpcBM6().setChangedPLPCFactor(true);
            pdProductListPerCustomer.store(plpc);
        }
    }

    /**
     * Links the contract product to the customer product; plpc must carry a valid ID.
     */
    private void createContractProductPLPC(ContractProduct cp, ProductListPerCustomer plpc) throws ServerArchipelException {
        ContractProductPLPC contractProductPLPC = new ContractProductPLPC(cp.getID());
        contractProductPLPC.setPlpc(plpc);
        pdContractProductPLPC.create(contractProductPLPC);
    }

    /**
     * Copies sales, code, competitor and remark fields; the competitor getters fill gainedFrom and
     * lostTo.
     */
    private void setContractProductMiscellaneousAttributesOnPLPC(ContractProductMiscellaneous cpm, ProductListPerCustomer plpc) {
        plpc.setCustomCode(cpm.getCustomCode());
        plpc.setCustomDescription(cpm.getCustomDescription());
        plpc.setEANNumber(cpm.getEanNumber());
        plpc.setNANNumber(cpm.getNanNumber());
        plpc.setSalesPerson(cpm.getSalesEmployee());
        plpc.setCommissionPayable(cpm.isCommissionPayable());
        plpc.setSalesEmployee2(cpm.getSalesEmployee2());
        plpc.setContractPurchaseOrder(cpm.getContractPurchaseOrder());
        plpc.setContractPurchaseOrderLine(cpm.getContractPurchaseOrderLine());
        plpc.setGainReason(cpm.getGainReason());
        plpc.setGainedFrom(cpm.getGainCompetitor());
        plpc.setLostReason(cpm.getLostReason());
        plpc.setLostTo(cpm.getLostCompetitor());
        plpc.setRemark(cpm.getRemark());
    }

    /**
     * Copies the order delivery settings. The auto soil flag is derived, not copied: a percentage
     * of 12.5 gives 1, and 0 gives 0.
     */
    private void setContractProductOrderDeliveryAttributesOnPLPC(ContractCustomer cc, ContractProductOrderDelivery cpod, ProductListPerCustomer plpc) {
        plpc.setDelayedEvenExchange(cpod.getDelayedEvenExchange());
        plpc.setDeeDeliveryFrequency(cpod.getDeeDeliveryFrequency());
        plpc.setStraightEvenExchange(cpod.isStraightEvenExchange());
        plpc.setOrderViaWeb(cpod.isOrderViaWeb());
        plpc.setSoilCountMethod(cpod.getSoilCountMethod());
        plpc.setCleanCount(cpod.isCleanCount());
        plpc.setCodeUniquely(cpod.isCodeUniquely());
        plpc.setOnSiteInventoryCount(cpod.isOnsiteInventoryCount());
        plpc.setAutomaticSales(cpod.isAutomaticSales());
        plpc.setCustomerRelated(cpod.isCustomerRelated());
        plpc.setAutoReplAfterLifeTime(cpod.isAutoReplAfterLifeTime());
        // setAllowReturnToStock may rewrite the value for customers without merchandise buyout.
        setAllowReturnToStock(cc, cpod, plpc);
        plpc.setRaggedItemAction(cpod.getRaggedItemAction());
        plpc.setSoilCountMethod(cpod.getSoilCountMethod());
        plpc.setAutoSoilPercentage(cpod.getAutoSoilPercentage());
        plpc.setAutoSoil(cpod.getAutoSoilPercentage() > 0 ? 1 : 0);
    }

    /**
     * Builds the new customer product with only the basic fields set; the caller fills in the
     * rest.
     */
    private ProductListPerCustomer setContractProductBasicAttributesOnPLPC(ContractProduct cp, ContractCustomer cc) {
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(cc.getCustomer());
        plpc.setProduct(new Product(cp.getProduct().getID()));
        plpc.setSizeDefinition(new SizeDefinition(cp.getSizeDefinition().getID()));
        plpc.setFinishingMethod(new FinishingMethod(cp.getFinishingMethod().getID()));
        // Example: a contract product starting on day 10 and a contract customer starting on day
        // 40 give an active date of day 40.
        Date dateActive = (cp.getStartDate().compareTo(cc.getStartDateCustomerContract())) > 0 //max
                ? cp.getStartDate() : cc.getStartDateCustomerContract();
        plpc.setDateActive(dateActive);
        // ABSDateUtils.getABSMaxDate leaves the record without an end.
        plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
        return plpc;
    }

    /**
     * Copies the seasonal, residual value and source charge settings from the additional billing
     * part.
     */
    private void setContractProductAdditionalBillingAttributesOnPLPC(ContractProductAddBilling cpab, ProductListPerCustomer plpc) {
        plpc.setSeasonType(cpab.getSeasonType());
        plpc.setSeasonalRent(cpab.getSeasonalRent());
        plpc.setChargeRentInactiveSeason(cpab.isChargeWashInactiveSeason());
        plpc.setResidualValueScheme(cpab.getResidualValueScheme());
        plpc.setSrcMethod(cpab.getSrcMethod());
        plpc.setSrcPercentageSoilCount(cpab.getSrcPercentageSoilCount());
        plpc.setSrcPercentageInventory(cpab.getSrcPercentageInventory());
        plpc.setSrcPercentageBilledQty(cpab.getSrcPercentageBilledQty());
        plpc.setSrcFrequency(cpab.getSrcFrequency());
        plpc.setSrcChargeRent(cpab.getSrcChargeRent());
        plpc.setShowFOCRentOnInvoice(cpab.isShowFOCRentOnInvoice());
        plpc.setResetRvUponReissue(cpab.getResetRVUponReissue());
        plpc.setDeliverReplaceQty(cpab.isDeliverReplacementQty());
    }

    /**
     * Copies the billing settings. Billing method 0 never reaches this method, because the caller
     * returns first.
     */
    private void setContractProductBillingAttributesOnPLPC(ContractProductBilling cpb, ProductListPerCustomer plpc) {
        plpc.setBillingMethod(cpb.getBillingMethod());
        plpc.setChangesPerWeek(cpb.isChangesPerWeek());
        plpc.setChargeOverUse(cpb.isChargeOverUse());
        plpc.setRentPriceFrequency(cpb.isRentPricePerFrequency());
        plpc.setChargeWashesOnlyForCOG(cpb.getChargeWashesOnlyForCOG());
        plpc.setInventoryBillingType(cpb.getInventoryBillingType());
        plpc.setMinimumTurnAround(cpb.getMinimumTurnAround());
        plpc.setMinimumQuantity(cpb.getMinimumQuantity());
        plpc.setMinFrequency(cpb.getMinimumFrequency());
        plpc.setChargeLossForPool(cpb.isChargeLossForPool());
        plpc.setChargeLossUniquePoolDays(cpb.getChargeLossUniquePoolDays());
        plpc.setPriceUsage(cpb.getPriceUsage());
        plpc.setChargeRentNoReturnPoolAfterWeeks(cpb.getChargeRentNoReturnPoolAfterWks());
        plpc.setChargeRentNotReturned(cpb.getChargeRentNotReturned());
        plpc.setPercentageAfterDepreciation(cpb.getPercentageAfterDepreciation());
        plpc.setInvoiceFreqRelatedRentPrice(cpb.isInvoiceFreqRelatedRentPrice());
        plpc.setInvWashBasedOnSoil(cpb.isInvWashBasedOnSoilCount());
        plpc.setChargeWashesPack(cpb.getChargeWashesPack());
        plpc.setReturnStockAllowed(cpb.isReturnStockAllowed());
    }

    /**
     * Sets a customer product's DEE delivery scheme to the first of the customer's two most
     * frequent schemes. Two results still use the first but raise a warning about several schemes;
     * no result means no update and a different warning.
     */
    private void updatePLPCWithMostFrequentScheme(long customerNumber, long customerID,
            long plpcID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        List<Long> delSchemesForCustomer = pdCustomerDeliveryScheme.findFirstTwoMostFrequentCustomerDeliverySchemesIDs(
                customerID);
        if (!delSchemesForCustomer.isEmpty()) {
            pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID, delSchemesForCustomer.get(0));

            if (delSchemesForCustomer.size() > 1) {
                proxyPL.setWarningMessage(MessageFormat.format(
                        res.getString("msgWarningMultipleDeliverySchemes"), String.valueOf(customerNumber)));
            }
        } else {
            proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgWarningCustomerNoDeliveryScheme"),
                    String.valueOf(customerNumber)));
        }
    }

    /**
     * Updates the customer's active record for a contract product after the contract product has
     * changed, instead of creating one. The DTO's number is treated as the current DEE scheme ID,
     * 0 for none, and number2 as the billing method before the update. With no active record, an
     * error message is shown and nothing changes.
     */
    public void updatePLPCForContractProduct(ContractProduct cp, List<ContractProduct> productParts,
            ContractCustomer cc, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // The customer is reloaded first, since later steps read its ID and number.
        pdCustomer.loadInfo(cc.getCustomer());
        DTONumber2 plpcInfo = pdProductListPerCustomer.getActivePlpcInfoForContractProductAndCustomer(cp.getID(),
                cc.getCustomer().getID());
        ContractProductBilling cpb = (ContractProductBilling) productParts.get(0);
        ContractProductAddBilling cpab = (ContractProductAddBilling) productParts.get(1);
        ContractProductOrderDelivery cpod = (ContractProductOrderDelivery) productParts.get(2);
        ContractProductBgProtection cpbgp = (ContractProductBgProtection) productParts.get(4);
        ContractProductPricing cpp = (ContractProductPricing) productParts.get(6);
        long customerID = cc.getCustomer().getID();
        long customerNumber = cc.getCustomer().getNumber();

        if (plpcInfo != null) {
            // The column update comes first; the remaining steps add or adjust related rows around
            // the record.
            pdProductListPerCustomer.updatePLPCForContractProduct(plpcInfo.getID(), productParts, cc);

            this.createAutoSoilQuantityIfNotExists(plpcInfo, cpod, customerID);

            this.doBM6Processing(cpb, cpab, plpcInfo);

            // Inserts customer price lists for the available contract price lists of the product's
            // contract, without log messages.
            this.createPriceListsPerCustomerForContractPriceLists(cp, cc);

            if (cpod != null) {
                // DEE turned on with no scheme assigned gets one; DEE turned off while a scheme is
                // assigned has the column cleared.
                if (cpod.getDelayedEvenExchange() == 7
                        && plpcInfo.getNumber() == 0) {
                    updatePLPCWithMostFrequentScheme(customerNumber, customerID,
                            plpcInfo.getID(), res, proxyPL);
                } else if (cpod.getDelayedEvenExchange() != 7
                        && plpcInfo.getNumber() > 0) {
                    pdProductListPerCustomer.updateColumn("PRODUCTLISTPERCUSTOMER", "DEEDELIVERYSCHEME_ID", plpcInfo.getID(), null, 2);
                }
            }

            // Charge percentages are updated only when the pricing part exists.
            if (cpp != null) {
                this.createOrStorePLPCChargePercentage(cpp, plpcInfo);
            }

            if (cpbgp != null) {

                PLPCBudgetProtection plpcBGP = new PLPCBudgetProtection(plpcInfo.getID());
                CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection(customerID);
                try {
                    pdCustomerBudgetProtection.loadInfo(customerBudgetProtection, false);
                } catch (NoDataFoundException e) {
                    if (this.areAnyBPFieldsSetOnContractProduct(cpbgp)) {
                        proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"),
                                cp.getProduct().getCode(), "", String.valueOf(customerNumber)));
                    }
                    // With no customer budget protection, the method ends here. Budget protection
                    // is the last step, so nothing else is skipped.
                    return;
                }

                String budgetProtectionFieldsNotUpdated = this.createOrStorePLPCBudgetProtection(cpbgp,
                        plpcBGP, customerBudgetProtection);

                // An empty string means every requested field was copied.
                if (!"".equals(budgetProtectionFieldsNotUpdated)) {
                    proxyPL.setWarningMessage(MessageFormat.format(res.getString("msgWarningBudgetProtectionFields"),
                            cp.getProduct().getCode(), budgetProtectionFieldsNotUpdated, String.valueOf(customerNumber)));
                }
            }

        } else {
            //the plpc is inactive or removed, so it is not updated
            proxyPL.setErrorMessage(res.getString("msgErrorPLPCInactivatedOrRemoved") + customerNumber);
        }
    }

    /**
     * Creates one auto soil row per customer delivery day of type 1, with no quantity, when the
     * auto soil percentage is not zero.
     */
    private void createAutoSoilQuantity(ContractProductOrderDelivery cpod, long customerID, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (cpod != null && cpod.getAutoSoilPercentage() != 0.0) {
            List<DeliveryDay> customerDeliveryDays = pdCustomer.loadDeliveryDays(customerID, 1);
            for (DeliveryDay day : customerDeliveryDays) {
                AutoSoilQuantity autoSoilQuantity = new AutoSoilQuantity();
                autoSoilQuantity.setProductListPerCustomer(plpc);
                autoSoilQuantity.setDay(day);
                pdAutoSoilQuantity.create(autoSoilQuantity);
            }
        }
    }

    /**
     * Only when the record has no auto soil rows yet. One quantity is computed from the record and
     * the percentage and used for every day.
     */
    private void createAutoSoilQuantityIfNotExists(DTONumber2 plpcInfo, ContractProductOrderDelivery cpod, long customerID) throws ServerArchipelException {
        if (cpod != null && cpod.getAutoSoilPercentage() != 0.0 && !pdAutoSoilQuantity.hasRecords(plpcInfo.getID())) {
            int quantity = pdAutoSoilQuantity.getAutoSoilQuantity(plpcInfo.getID(), cpod.getAutoSoilPercentage());
            List<DeliveryDay> customerDeliveryDays = pdCustomer.loadDeliveryDays(customerID, 1);
            for (DeliveryDay day : customerDeliveryDays) {
                AutoSoilQuantity autoSoilQuantity = new AutoSoilQuantity();
                autoSoilQuantity.setProductListPerCustomer(new ProductListPerCustomer(plpcInfo.getID()));
                autoSoilQuantity.setDay(day);
                autoSoilQuantity.setQuantity(quantity);
                pdAutoSoilQuantity.create(autoSoilQuantity);
            }
        }
    }

    /**
     * Updates the record's budget protection if it loads, otherwise creates it; a load failure of
     * any kind leads to the create. Returns the codes of the fields not copied.
     */
    private String createOrStorePLPCBudgetProtection(ContractProductBgProtection cpbgp, PLPCBudgetProtection plpcBGP,
            CustomerBudgetProtection customerBudgetProtection) throws ServerArchipelException {
        String budgetProtectionFieldsNotUpdated;
        try {
            pdPLPCBudgetProtection.loadInfo(plpcBGP);
            budgetProtectionFieldsNotUpdated = this.setPLPCBudgetProtectionAndReturnNotSettedFields(cpbgp, plpcBGP,
                    customerBudgetProtection);
            pdPLPCBudgetProtection.store(plpcBGP);
        } catch (ServerArchipelException e) {
            budgetProtectionFieldsNotUpdated = this.setPLPCBudgetProtectionAndReturnNotSettedFields(cpbgp, plpcBGP,
                    customerBudgetProtection);
            pdPLPCBudgetProtection.create(plpcBGP);
        }
        return budgetProtectionFieldsNotUpdated;
    }

    /**
     * Reuses the insertion of contract price lists for the product's contract, with logging turned
     * off.
     */
    private void createPriceListsPerCustomerForContractPriceLists(ContractProduct cp, ContractCustomer cc) throws ServerArchipelException {
        List<ContractPriceList> cplList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(cc.getCustomer().getID(), cp.getContract().getID(), 0);

        insertPriceListPerCustomerReturnNoOfInsertedRows(cc, cplList, false);
    }

    /**
     * Stores the charge percentages on an existing record, or creates a new one when loading
     * fails.
     */
    private void createOrStorePLPCChargePercentage(ContractProductPricing cpp, DTONumber plpcAndDeliverySchemeIDsDTO) throws ServerArchipelException {
        PLPCChargePercentage plpcCP = new PLPCChargePercentage(plpcAndDeliverySchemeIDsDTO.getID());
        try {
            pdPLPCChargePercentage.loadInfo(plpcCP, false);
            setPLPCChargePercentageFields(cpp, plpcCP);
            pdPLPCChargePercentage.store(plpcCP);
        } catch (ServerArchipelException e) {
            setPLPCChargePercentageFields(cpp, plpcCP);
            pdPLPCChargePercentage.create(plpcCP);
        }
    }

    /**
     * Copies allow-return-to-stock. With the buyout module, known extra info and a customer not
     * using merchandise buyout, value 4 is rewritten: a size-star product gets 0 and any other
     * size gets 3. Example: value 4 on a non-star size gives 3, and value 2 is kept as is.
     */
    private void setAllowReturnToStock(ContractCustomer cc, ContractProductOrderDelivery cpod, ProductListPerCustomer plpc) {
        plpc.setAllowReturnToStock(cpod.getAllowReturnToStock());

        if (hasMerchandiseBuyOutCharge
                && cc.getCustomer().getCustomerExtraInfo() != null
                && !cc.getCustomer().getCustomerExtraInfo().isMerchandiseBuyoutCharge()
                && plpc.getAllowReturnToStock() == 4) {
            if (plpc.getSizeDefinition().getID() == sizeStarID) {
                plpc.setAllowReturnToStock(0);
            } else {
                plpc.setAllowReturnToStock(3);
            }
        }
    }

    /**
     * For merchandise type 2, copies the customer's linen delivery days into customer delivery
     * days of type 2 when any exist. With DELIVERYDAYS_US set, plpc gets the customer's delivery
     * days for its merchandise type, with type 3 using the type 1 days.
     */
    private void createCustomerDeliveryDays(ProductListPerCustomer plpc, long contractProductID, long customerID) throws ServerArchipelException {
        int productTypeOfMerchandise = pdProduct.getTypeOfMerchandiseForContractProduct(contractProductID);

        if (productTypeOfMerchandise == 2) {
            List<DeliveryDay> linenDeliveryDays = pdProduct.getLinenDeliveryDays(customerID);
            if (!linenDeliveryDays.isEmpty()) {
                pdCustomer.storeDeliveryDays(customerID, 2, (ArrayList) linenDeliveryDays);
            }
        }

        if (deliveryDaysUS) {
            ArrayList<DeliveryDay> customerDeliveryDays;
            if (productTypeOfMerchandise == 3) {
                customerDeliveryDays = pdCustomer.loadDeliveryDays(customerID, 1);
            } else {
                customerDeliveryDays = pdCustomer.loadDeliveryDays(customerID, productTypeOfMerchandise);
            }

            plpc.setDeliveryDays(customerDeliveryDays);
        }
    }

    /**
     * For each customer record not linked to this contract, links it to the contract product with
     * the same product, size and finishing when one exists. removeExpiredContractProduct is then
     * called for every such record, matched or not.
     */
    @AbsTransactional(propagation = AbsPropagation.NESTED, doCommit = true)
    public void revisePLPCNotLinkedToContract(long customerID, long contractID) throws ServerArchipelException {
        ArrayList<DTOProductListPerCustomer> plpcList = pdContractProductPLPC.getPLPCNotLinkedToContract(customerID,
                contractID);

        for (DTOProductListPerCustomer plpc : plpcList) {
            long contractProductID = pdContractProduct.getContractProductForContractAndPLPC(contractID,
                    plpc.getProductID(), plpc.getSizeDefinitionID(), plpc.getFinishingMethodID());

            // A result of 0 or less means the contract has no matching product, so no link is
            // made.
            if (contractProductID > 0) {
                ContractProductPLPC cpPLPC = new ContractProductPLPC(contractProductID);
                cpPLPC.setPlpc(new ProductListPerCustomer(plpc.getID()));
                pdContractProductPLPC.create(cpPLPC);
            }

            pdContractProductPLPC.removeExpiredContractProduct(plpc.getID());
        }
    }

    /**
     * Adds to the customer only those contract price lists whose general price list actually
     * prices this contract product. A dummy customer product built from the billing part serves as
     * the key for the price lookups. Lists are split by price type into rent 2, wash 1, sales 4,
     * replace 3 and insurance 9. The first four need a matching price, and insurance lists are
     * always added. Inserts go through the instance passed in, not through this one.
     */
    public void copyListIfNecessary(ContractProduct contractProduct,
            ProcessAddCustomerToContract processAddCustomerToContract, ContractCustomer contractCustomer, List<ContractProduct> productParts,
            ContractService contractService) throws ServerArchipelException {
        ProductListPerCustomer plpc = contractService.createDummyPLPC(contractProduct,
                (ContractProductBilling) productParts.get(0));

        // Loads the contract so the contract object on contractProduct is filled before its ID is
        // read below.
        pdContract.loadInfo(contractProduct.getContract());

        List<ContractPriceList> contractList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(contractCustomer.getCustomer().getID(), contractProduct.getContract().getID(), 0);

        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        Date date = new Date(System.currentTimeMillis());

        List<ContractPriceList> rentList = contractList.stream()
                .filter(el -> el.getPriceType() == 2)
                .collect(Collectors.toList());

        List<ContractPriceList> washList = contractList.stream()
                .filter(el -> el.getPriceType() == 1)
                .collect(Collectors.toList());

        List<ContractPriceList> salesList = contractList.stream()
                .filter(el -> el.getPriceType() == 4)
                .collect(Collectors.toList());

        List<ContractPriceList> replaceList = contractList.stream()
                .filter(el -> el.getPriceType() == 3)
                .collect(Collectors.toList());

        List<ContractPriceList> insuranceList = contractList.stream()
                .filter(el -> el.getPriceType() == 9)
                .collect(Collectors.toList());

        int minValue = 1;

        //1. rent general price list
        if (rentList != null && !rentList.isEmpty()) {
            for (ContractPriceList cpl : rentList) {
                // The rent lookup signals no price with -999d; any other value counts as a price.
                boolean rentPrice = pricesPDHelper.getGeneralRentPriceForReleaseProduct(cpl.getGeneralPriceList(), plpc, null, true, false) != -999d;

                if (rentPrice) {
                    // Each list gets its own bound; the initial 1 is always replaced before use.
                    minValue = getMinValue(cpl, contractCustomer);

                    short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                            contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                    processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
                }
            }
        }

        //2. wash general price list
        if (washList != null && !washList.isEmpty()) {
            for (ContractPriceList cpl : washList) {
                boolean washPrice = pricesPDHelper.existsGeneralWashPriceForReleaseContractProduct(cpl.getGeneralPriceList(), plpc);

                if (washPrice) {
                    minValue = getMinValue(cpl, contractCustomer);

                    short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                            contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                    processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
                }
            }
        }

        //3. sale general price list
        if (salesList != null && !salesList.isEmpty()) {
            for (ContractPriceList cpl : salesList) {
                boolean salePrice = pricesPDHelper.existsAndNotZeroGeneralSalesPriceForReleasedContractProduct(cpl.getGeneralPriceList(), plpc);

                if (salePrice) {
                    minValue = 1;
                    minValue = getMinValue(cpl, contractCustomer);

                    short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                            contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                    processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
                }
            }
        }

        //4. replace general price list
        if (replaceList != null && !replaceList.isEmpty()) {
            for (ContractPriceList cpl : replaceList) {
                boolean replacePrice = pricesPDHelper.existsGeneralReplacePriceForReleaseProduct(cpl.getGeneralPriceList(), plpc);

                if (replacePrice) {
                    minValue = getMinValue(cpl, contractCustomer);

                    short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                            contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                    processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
                }
            }
        }

        //5. insurance general price list
        if (insuranceList != null && !insuranceList.isEmpty()) {
            for (ContractPriceList cpl : insuranceList) {
                // Insurance lists skip the price check.
                minValue = getMinValue(cpl, contractCustomer);

                short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                        contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                processAddCustomerToContract.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);
            }
        }
    }

    /**
     * Contract wearer functions for COPY_ALL, filtered by the contract customer's brand when
     * brandRestriction holds.
     */
    public List<ContractWearerFunction> getCollectionContractWearerFunctions(long contractCustomerID) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("CONTRACT", 1, Long.valueOf(contract.getID()), 9);

        if (brandRestriction) {
            sc.addCondition("FILTERFORCONTRACTCUSTOMERBRAND", 1, Long.valueOf(contractCustomerID), 9);
        }

        return pdContractWearerFunction.getCollection(sc);
    }

    /**
     * Falls back to new ContractComponentQtyCtrl(contractID, true) when loading throws, so
     * setProcessContractQuantityControl still gets an object on failure.
     */
    private ContractComponentQtyCtrl loadContractQuantityControl(long contractID) {
        try {
            return pdContractComponentQtyCtrl.getContractComponentQtyControl(contractID);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e);
        }

        return new ContractComponentQtyCtrl(contractID, true);
    }

    /**
     * The contract customer inherits the quantity control settings of the
     * contract.
     */
    private void setProcessContractQuantityControl(ContractCustomer contractCustomer) {
        ContractComponentQtyCtrl contractComponentQtyCtrl = this.loadContractQuantityControl(
                contractCustomer.getContractID());

        contractCustomer.setWearerQtyControl(contractComponentQtyCtrl.isWearerQtyControl());
        contractCustomer.setCplQtyControl(contractComponentQtyCtrl.isCplQtyControl());
    }

    /**
     * Lets callers of the public helpers supply the listener that doProcess would otherwise
     * create.
     */
    public void setProxyCallbackProgressListener(ProxyCallbackProgressListener proxyPL) {
        this.proxyPL = proxyPL;
    }

    /**
     * Adds emblem price lists and sales price lists to the customer for one emblem template. A
     * contract price list is inserted once, as soon as any template line with a product has a
     * matching general price in it; lines with no price or no sales price are left out of the
     * matching.
     */
    public void copyPriceListForEmblemIfNecessary(ContractEmbTemp emblemTemplate, ContractCustomer contractCustomer) throws ServerArchipelException {

        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);

        // The contract customer is reloaded so its contract ID and customer are filled in.
        pdContractCustomer.loadInfo(contractCustomer);

        List<ContractEmbTempLine> emblemWithPriceList = (List) emblemTemplate.getAllEmblems().stream()
                .filter(em -> em.getPrice() != null)
                .collect(Collectors.toList());

        if (!emblemWithPriceList.isEmpty()) {
            List<ContractPriceList> contractEmblemPriceList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(
                    contractCustomer.getCustomer().getID(), contractCustomer.getContractID(), 7);

            for (ContractPriceList cpl : contractEmblemPriceList) {
                boolean toAdd = true;
                // toAdd ends the inner loop after the first match, so each list is inserted at
                // most once.
                for (int i = 0; i < emblemWithPriceList.size() && toAdd; i++) {
                    ContractEmbTempLine emblemWithEmblemPrice = emblemWithPriceList.get(i);

                    if (emblemWithEmblemPrice.getProduct() != null
                            && pricesPDHelper.existsGeneralEmblemPriceForEmblemTemplateLine(
                                    cpl.getGeneralPriceList(), emblemWithEmblemPrice, null)) {

                        int minValue = getMinValue(cpl, contractCustomer);

                        short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                                contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                        this.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);

                        toAdd = false;
                    }
                }
            }
        }

        List<ContractEmbTempLine> emblemWithSalesPriceList = (List) emblemTemplate.getAllEmblems().stream()
                .filter(em -> em.getSalesPrice() != null)
                .collect(Collectors.toList());

        if (!emblemWithSalesPriceList.isEmpty()) {
            List<ContractPriceList> contractSalesPriceList = pdContractPriceList.getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(
                    contractCustomer.getCustomer().getID(), contractCustomer.getContractID(), 4);

            for (ContractPriceList cpl : contractSalesPriceList) {
                boolean toAdd = true;
                // Same rule as above, for sales prices.
                for (int i = 0; i < emblemWithSalesPriceList.size() && toAdd; i++) {
                    ContractEmbTempLine emblemWithSalesPrice = emblemWithSalesPriceList.get(i);

                    if (emblemWithSalesPrice.getProduct() != null
                            && pricesPDHelper.existsGeneralEmblemSalesPrice(
                                    cpl.getGeneralPriceList(), emblemWithSalesPrice, null)) {

                        int minValue = getMinValue(cpl, contractCustomer);

                        short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                                contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);

                        this.createAndInsertToDBPriceListPerCustomer(cpl, contractCustomer, minPriority);

                        toAdd = false;
                    }
                }
            }
        }
    }

    /**
     * Copies one contract special charge to the customer: the customer special charge under the
     * customer's default business unit, a BillAssure update when enabled, a customer price list of
     * type 10 for the contract's general special charge price, and the contract link. If no
     * general price is found, it throws GeneralPriceListException after the customer special
     * charge has already been written.
     */
    public void createAndInsertToDBContractSpecialCharge(ContractSpecialCharge contractSpecialCharge, ContractCustomer contractCustomer)
            throws ServerArchipelException {
        pdContractCustomer.loadInfo(contractCustomer);
        long customerID = contractCustomer.getCustomer().getID();
        CustomerSpecialCharge newCustomerSpecialCharge = new CustomerSpecialCharge(customerID, contractSpecialCharge);
        // The business unit is read from the customer's DEFAULTBUSINESSUNIT_ID column.
        long defaultBusinessUnitID = HelperService.getIDByCode("CUSTOMER", 
                "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(customerID));
        newCustomerSpecialCharge.setBusinessUnit(new BusinessUnit(defaultBusinessUnitID));

        try {
            pdCustomerSpecialCharge.create(newCustomerSpecialCharge, false);
        } catch (UniqueConstrainedException e) {
            // On a duplicate, the existing customer special charge ID is fetched instead.
            newCustomerSpecialCharge.setID(pdCustomerSpecialCharge.getUnique(newCustomerSpecialCharge));
        }
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLASSURE) && contractSpecialCharge.isEnableBillAssure()) {
            customerService.updateChargeLossChargeAndResidualValueForBillAssure(true, customerID);
        }

        String contractCode = (String) HelperService.getObjectByCode("CONTRACT", "CODE", 1,
                new String[] {"CONTRACT_ID"}, new Object[] {contractSpecialCharge.getContractID()});

        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        // The price is found by contract code, which is why the code is looked up first.
        GenericSpecialChargePrice gp = pricesPDHelper.getContractGeneralSpecialChargelPrice(contractCode, contractSpecialCharge);

        if (gp == null) {
            if (res == null) {
                res = ABSResourceBundle.getBundle("ContractCustomerAdd_Res");
            }

            throw new GeneralPriceListException(res.getString("msgErrorSpecialChargePriceListMissing"));
        }
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(contractCustomer.getCustomer());
        plpc.setPriceType((short) 10);
        // getPriority uses the contract price list with the same contract, general price list and
        // type 10.
        plpc.setPriority(getPriority(contractSpecialCharge.getContractID(), contractCustomer, gp.getGeneralPriceList().getID()));
        plpc.setGeneralPriceList(gp.getGeneralPriceList());
        plpc.setDateActive(new Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSDateUtils.getABSMaxDate());

        try {
            pdPriceListPerCustomer.create(plpc, false);
        } catch (UniqueConstrainedException e) {
            // On a duplicate, the existing row's inactive date is set to the ABS max date.
            plpc.setID(pdPriceListPerCustomer.getUnique(plpc));
            //update the end date of the existing price list per customer
            pdPriceListPerCustomer.updatePriceListsPerCustomersEndDate(plpc.getID(), ABSDateUtils.fromDateToLong(plpc.getDateInactive()));
        }

        try {
            pdContractSpecialCharge.createContractSpecialChargeCust(contractSpecialCharge, customerID);
        } catch (UniqueConstrainedException e) {
            // An existing link is only logged.
            ExceptionHandlerServer.addToLogOnly("ContractSpecialCharge already created for:" + contractSpecialCharge.getID());
        }
    }

    /**
     * Finds the type-10 contract price list for this contract and general price list, loads it,
     * and asks for a free priority using getMinValue's bound.
     */
    private short getPriority(long contractID, ContractCustomer contractCustomer, long generalPriceListID) throws ServerArchipelException {
        long contractPriceListID = HelperService.getIDByCode("CONTRACTPRICELIST", "CONTRACTPRICELIST_ID", 3,
                new String[] {"CONTRACT_ID", "GENERALPRICELIST_ID", "PRICETYPE"},
                new Object[] {contractID, generalPriceListID, 10});

        ContractPriceList cpl = customerService.genericLoadInfo(contractPriceListID, ContractPriceList.class);
        int minValue = getMinValue(cpl, contractCustomer);

        short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(
                contractCustomer.getCustomer().getID(), cpl.getPriceType(), cpl.getPriority(), minValue);
        return minPriority;
    }

    /**
     * For each budget protection field, copies the contract product's value only when the customer
     * has it enabled, by flag or by a percentage above 0. When the customer lacks it but the
     * contract product asks for it, the field's code is appended with a trailing space. Example: a
     * customer with only garment loss and a product with garment loss and repair gives loss copied
     * and "GRP " returned.
     */
    private String setPLPCBudgetProtectionAndReturnNotSettedFields(ContractProductBgProtection cpbgp, PLPCBudgetProtection plpcBGP,
            CustomerBudgetProtection cbp) {
        String budgetProtectionFieldsNotUpdated = "";

        if (cbp.isGarmentLoss()) {
            plpcBGP.setGarmentLoss(cpbgp.isGarmentLoss());
            plpcBGP.setGarmentLossPercentage(cpbgp.getGarmentLossPercentage());
        } else if (cpbgp.isGarmentLoss()) {
            budgetProtectionFieldsNotUpdated += "GLP ";
        }

        if (cbp.isGarmentMaintenance()) {
            plpcBGP.setGarmentMaintenance(cpbgp.isGarmentMaintenance());
        } else if (cpbgp.isGarmentMaintenance()) {
            budgetProtectionFieldsNotUpdated += "GMP ";
        }

        if (cbp.isGarmentRepair()) {
            plpcBGP.setGarmentRepair(cpbgp.isGarmentRepair());
        } else if (cpbgp.isGarmentRepair()) {
            budgetProtectionFieldsNotUpdated += "GRP ";
        }

        if (cbp.isGarmentSetup()) {
            plpcBGP.setGarmentSetup(cpbgp.isGarmentSetup());
        } else if (cpbgp.isGarmentSetup()) {
            budgetProtectionFieldsNotUpdated += "GSP ";
        }

        if (cbp.isGarmentEmblem()) {
            plpcBGP.setGarmentEmblem(cpbgp.isGarmentEmblem());
        } else if (cpbgp.isGarmentEmblem()) {
            budgetProtectionFieldsNotUpdated += "GEP ";
        }
        if (cbp.getMaterialMaintenancePercentage() > 0) {
            plpcBGP.setMmpSpecificPercentage(cpbgp.getMmpSpecificPercentage());
        } else if (cpbgp.getMmpSpecificPercentage() > 0) {
            budgetProtectionFieldsNotUpdated += "MMP ";
        }
        if (cbp.getMaterialLossPercentage() > 0) {
            plpcBGP.setMaterialLossPercentage(cpbgp.getMLPSpecificPercentage());
        } else if (cpbgp.getMLPSpecificPercentage() > 0) {
            budgetProtectionFieldsNotUpdated += "MLP ";
        }
        if (cbp.getMBYOPercentage() > 0) {
            plpcBGP.setMBYOPercentage(cpbgp.getMBYOPercentage());
        } else if (cpbgp.getMBYOPercentage() > 0) {
            budgetProtectionFieldsNotUpdated += "MBYOP ";
        }
        return budgetProtectionFieldsNotUpdated;
    }

    /**
     * True when the contract product requests any budget protection field; it decides whether a
     * missing customer setup deserves a warning.
     */
    private boolean areAnyBPFieldsSetOnContractProduct(ContractProductBgProtection cpbgp) {
        return cpbgp.isGarmentLoss() || cpbgp.isGarmentMaintenance() || cpbgp.isGarmentRepair()
                || cpbgp.isGarmentSetup() || cpbgp.isGarmentEmblem() || cpbgp.getMBYOPercentage() > 0
                || cpbgp.getMmpSpecificPercentage() > 0 || cpbgp.getMLPSpecificPercentage() > 0;
    }

    private void setPLPCChargePercentageFields(ContractProductPricing cpp, 
            PLPCChargePercentage plpcCP) {
        plpcCP.setLossChargePercentage(cpp.getLossChargePercentage());
        plpcCP.setSrChargePercentage(cpp.getSrChargePercentage());
    }

    /**
     * Set by readSystemSettingsAndModules.
     */
    public boolean hasBillingMethod6() {
        return this.hasBillingMethod6;
    }

    public boolean hasImageCare() {
        return hasImageCare;
    }

    /**
     * Applies a billing method change to an existing customer product. It loads the record, then
     * creates, updates or removes its billing method 6 record, and adds per-delivery-day special
     * charges when the record moves to method 6. Nothing happens without the module or without the
     * record info.
     */
    public void doBM6Processing(ContractProductBilling contractProductBilling, ContractProductAddBilling contractProductAddBilling, DTONumber2 oldPlpcInfo) throws ServerArchipelException {
        if (this.hasBillingMethod6() && oldPlpcInfo != null) {

            ProductListPerCustomer plpc = new ProductListPerCustomer(oldPlpcInfo.getID());
            (pdProductListPerCustomer).load(plpc);

            this.createStoreRemoveBM6(contractProductBilling, contractProductAddBilling, oldPlpcInfo, plpc);

            // Only a switch from another method to 6 adds the charges.
            if (contractProductBilling.getBillingMethod() == 6
                    && (int) oldPlpcInfo.getNumber2() != contractProductBilling.getBillingMethod()) {
                plpc.setBillingMethod(contractProductBilling.getBillingMethod());
                contractService.addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getDeliveryDays());
            }
        }
    }

    /**
     * Transitions: 6 to 6 refreshes the record, another method to 6 creates it by storing plpc, 6
     * to another method removes it, and other pairs do nothing. Example: old 6 and new 2 removes
     * the record.
     */
    private void createStoreRemoveBM6(ContractProductBilling contractProductBilling, ContractProductAddBilling contractProductAddBilling, DTONumber2 oldPlpcInfo, ProductListPerCustomer plpc) throws ServerArchipelException {
        int oldBillingMethod = (int) oldPlpcInfo.getNumber2();
        ContractProductBM6 cpbm6 = contractProductBilling.getContractProductBM6();
        int newBillingMethod = contractProductBilling.getBillingMethod();

        if (newBillingMethod == oldBillingMethod) {
            if (newBillingMethod == 6) {
                this.updateForSameBM6(oldPlpcInfo, plpc, cpbm6);
            }
        }

        if (oldBillingMethod != 6 && newBillingMethod == 6) {
            this.createPLPCBM6IfNeeded(contractProductBilling, contractProductAddBilling, plpc, true);
        }

        if (oldBillingMethod == 6 && newBillingMethod != 6) {
            pdPlpcBm6.remove(plpc.getID());
        }
    }
}
