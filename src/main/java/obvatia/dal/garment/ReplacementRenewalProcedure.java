/*
 * Turns replacement and renewal selections into replacement work orders for a customer's wearers,
 * flags the garments being replaced or returned, and writes every step to a process log file and,
 * when one is present, a progress listener. All public entry points end in the eleven-argument
 * replaceSelectionsOnTransProcess. That method loops over the selections, then the matching wearer
 * employments, then their wearer inventories. For each inventory it may create or update a
 * destination inventory, reuses or creates one work order per employment, adds paid and
 * free-of-charge lines, and flags items. The instance keeps per-run state: wearerInvList,
 * appendToExistingWorkOrder (set by createWorkOrder, read by createWorkOrderLine) and
 * difCircMethod (set through setDiffCircMethod before a run). Settings and module switches are
 * read once in initialize, and the transaction is committed or rolled back at the end of each run.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.ExpectedDeliveryDateHelper;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.garment.WorkOrderLineReplacement;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDReplacementRenewal;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionLine;
import obvatia.dal.customer.IPDProductConversionSize;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWEBUserCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the per-run fields (wearerInvList,
 * appendToExistingWorkOrder, difCircMethod) and the session captured at construction are never
 * shared between callers.
 */
@Service
@Scope("prototype")
public class ReplacementRenewalProcedure
        implements MethodObject {

    /**
     * Server message bundle in the session locale, loaded in initialize; nearly every log and
     * listener text in this class comes from it.
     */
    private ResourceBundle res;
    /**
     * Taken from ServerSessionMgr in the field initializer, so the instance is tied to whichever
     * session is current when the bean is constructed. Its business unit, plant, locale, language
     * and system user are read throughout the run.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    private DeliveryService deliveryService;
    private StockRoomService stockRoomService;
    private IPDPlant pdPlant;
    private IPDCustomer pdCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDWorkOrder pdWorkOrder;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDProductListPerCustomer pdPLPC;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDQualityGrade pdQualityGrade;
    private IPDWearer pdWearer;
    private IPDProduct pdProduct;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDProductConversion pdProductConversion;
    private IPDProductConversionSize pdProductConversionSize;
    private IPDProductConversionLine pdProductConversionLine;
    private IPDPhaseOutWearerInventory pdPhaseOutWearerInventory;
    private IPDFinishingMethod pdFinishingMethod;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlantProductSettings pdPlantProductSettings;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDStockRoom pdStockRoom;
    private IPDWorkOrderLineReplacement pdWorkOrderLineReplacement;
    private IPDPlantDepartment pdPlantDepartment;
    private IPDModification pdModification;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDWorkOrderReferenceCustomer pdWorkOrderReferenceCustomer;
    private IPDProductSize pdProductSize;
    private IPDWEBUserCustomer pdWEBUserCustomer;
    private IPDDepartment pdDepartment;
    private IPDReasonCode pdReasonCode;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDRaggedItem pdRaggedItem;
    /**
     * Supplies the selection-driven queries used by the main loop: matching employments, their
     * inventories, unique and non-unique garments, in-progress work orders, destination
     * inventories and stored modifications.
     */
    private IPDReplacementRenewal pdReplacementRenewal;
    private IPDRouteControl pdRouteControl;
    /**
     * Source of the auto flags that the main loop requires before it processes anything. A missing
     * flag ends the run with only an error message.
     */
    private AppServerCache appServerCache;
    /**
     * Charset for the process log file, derived from the EXPORTCHARSET setting in initialize. It
     * stays "" when that setting cannot be read.
     */
    protected String charsetName = "";
    /**
     * Set by each createWorkOrder call: true when an existing work order was returned for reuse.
     * createWorkOrderLine reads it to merge into an existing line, and the main loop reads it for
     * its warnings. A work order found again in the run's own list does not reset it, so it keeps
     * the value from the last createWorkOrder call.
     */
    boolean appendToExistingWorkOrder;
    /**
     * PHASEINOUTPLPC module switch. When true, each selection is first checked against an active
     * product conversion, which can rewrite the selection's destination product, size and
     * finishing method.
     */
    private boolean hasProductConvertModule;
    /**
     * Wearer inventories created or reused as destinations during the current run, without
     * duplicates. It is replaced by a new list at the start of every run, and the public getter
     * exposes it.
     */
    private ArrayList<WearerInventory> wearerInvList;
    private boolean hasBatchJob;
    private boolean hasModuleNODELIVERYREASONS;
    /**
     * CENTRALSTOCK module switch. It drives the default stockroom lookup, the fixed-stockroom
     * rule, the check that the processing stockroom services the work order's BU, and it turns off
     * web auto-approval.
     */
    boolean hasCentralStock;
    boolean hasINTERNALCALC;
    /**
     * Circulation quantity method, 0 unless setDiffCircMethod is called. Value 1 floors the source
     * max inventory to 0 and orders the full inventory. Value 2 orders exactly the replaced
     * quantity and sizes a new destination inventory by it. Any other value leaves the computed
     * quantities as they are.
     */
    private int difCircMethod = 0;
    private ScanService scanService;
    private boolean hasAdvancedPurchasing;
    private boolean hasExtendedCustomerService;
    private boolean hasFIXEDWOREFERENCE;
    private boolean hasSmartBarcodeModule;
    private boolean hasUNFCUSTOM;

    //system settings
    boolean ssWearerInventPrice;
    /**
     * 1: Append to existing workorder
     * 2: Automatically create new replacement work order per wearer
     * 3: Reuse an unprinted workorder if exists
     * 4: Append to existing work order only if product/size/finishingmethod combination is the same
     */
    private int ssReplacementWorkOrder = 1;
    /**
     * Reservation of web work orders; 2 means after supervisor approval workflow
     */
    private int ssWebWorkOrderReservation;
    /**
     * CHARGEREPLACEDPRODUCT setting. When set, setPLPCQuantity marks the source inventory as still
     * to be charged for certain billing configurations of its product list per customer.
     */
    private boolean ssChargeReplacedProduct;
    /**
     * Prewash setting; any value other than 0 lets the work order lines take the prewash option of the PLPC
     */
    private int ssPrewashForGarments;
    /**
     * Whether the prewash setting is used as default for the plant
     */
    private boolean isPrewashForGarmentsDefault;
    /**
     * Used only in initialize to ask whether PREWASHFORGARMENTS is used as the plant default.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Runs after construction. Settings are read only when the session has a business unit with a
     * plant; otherwise booleans stay false and int settings become 0. A ServerArchipelException
     * from one read is only logged, and the settings after it keep their earlier values: false, 0,
     * "" for charsetName, or 1 for ssReplacementWorkOrder. Module switches are read outside the
     * try block, so a settings failure never affects them.
     */
    @PostConstruct
    private void initialize() {
        res = ResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
        try {
            ssWearerInventPrice = hasSessionBuAndPlant() && getBooleanSettingValue("WEARERINVENTPRICE");
            // Without a session BU and plant this overwrites the field default of 1 with 0. In
            // that case createWorkOrder still looks for an existing work order but appends to
            // none, and isWorkOrderCreatedBefore reuses any work order of the same employment.
            ssReplacementWorkOrder = hasSessionBuAndPlant() ? getIntSettingValue("REPLACEMENTWORKORDER") : 0;
            ssWebWorkOrderReservation = hasSessionBuAndPlant() ? getIntSettingValue("WEBWORKORDERRESERVATION") : 0;
            ssChargeReplacedProduct = hasSessionBuAndPlant() && getBooleanSettingValue("CHARGEREPLACEDPRODUCT");
            ssPrewashForGarments = hasSessionBuAndPlant() ? getIntSettingValue("PREWASHFORGARMENTS") : 0;
            isPrewashForGarmentsDefault = hasSessionBuAndPlant()
                    && systemSettingsAndModulesMgr.isSettingUsedAsDefault(session.getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS");
            // The integer setting is mapped to a charset name by ABSStringUtils. A value of 0 is
            // passed through when no BU or plant is available.
            int chset = hasSessionBuAndPlant() ? getIntSettingValue("EXPORTCHARSET") : 0;
            charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        hasProductConvertModule = hasModule(ABSModules.PHASEINOUTPLPC);
        hasBatchJob = hasModule(ABSModules.BATCHJOB);
        hasModuleNODELIVERYREASONS = hasModule(ABSModules.NODELIVERYREASONS);
        hasCentralStock = hasModule(ABSModules.CENTRALSTOCK);
        hasINTERNALCALC = hasModule(ABSModules.INTERNALCALC);
        hasAdvancedPurchasing = hasModule(ABSModules.ADVANCEDPURCHASING);
        hasExtendedCustomerService = hasModule(ABSModules.EXTENDEDCUSTOMERSERVICE);
        hasFIXEDWOREFERENCE = hasModule(ABSModules.FIXEDWOREFERENCE);
        hasSmartBarcodeModule = hasModule(ABSModules.SMARTBARCODES);
        hasUNFCUSTOM = hasModule(ABSModules.UNFCUSTOM);
    }//end initialize

    private long getSysUserID() {
        return session.getSysUserProfile().getID();
    }

    /**
     * Returns the destination inventories collected by the most recent run of this instance, or
     * null if no run has started yet.
     */
    public ArrayList getGeneratedWearerInvByReplacement() {
        return wearerInvList;
    }

    /**
     * Uses contains, so an inventory equal to one already collected (for example the same existing
     * inventory reused for several selections) is listed only once.
     */
    private void addGenerateWearerInvByReplacement(WearerInventory wInv) {
        if (!wearerInvList.contains(wInv)) {
            wearerInvList.add(wInv);
        }
    }

    /**
     * replace items on phased delivery
     * the transaction is committed only when dto.dlgCode is not 'ReturnToStockOrRagInBatch'.
     *
     * @return ArrayList<Object>.get(0)-> errorMessage ; ArrayList<Object>.get(1)->
     *         workOrderList.
     * @throws ServerArchipelException
     */
    public ArrayList replaceSelectionsWithPhasedDelivery(CallbackObject pl, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto) throws ServerArchipelException {
        // Phased-delivery entry point. It runs with origin 1, no wearer, no web user and no grade.
        // It commits unless the dialog code is "ReturnToStockOrRagInBatch", so dlgCode must not be
        // null. The free-of-charge reason code in the dto is kept.
        return replaceSelectionsOnTransProcess(pl, !dto.getDlgCode().equals("ReturnToStockOrRagInBatch"), -1, null, 1, -1, -1, false, proxyPL, dto, null);
    }

    public ArrayList replaceSelectionsForWebApp(CallbackObject pl, long wearerID, long webUserID, String webUserLoginName, DTOWoReplacement dto) throws ServerArchipelException {
        // Web entry point. It runs with origin 3, always commits, and passes the web user ID and
        // login name. These later select the web branches for status approval and for reuse of an
        // existing destination inventory.
        return replaceSelectionsOnTransProcess(pl, true, wearerID, webUserLoginName, 3, webUserID, -1, false, null, dto, null);
    }

    public List<WorkOrder> replaceSelections(CallbackObject pl, DTOWoReplacement dto) throws ServerArchipelException {
        // Commits, uses origin 1, and has no wearer. The delegate clears the free-of-charge reason
        // code, so no free-of-charge lines are created.
        return replaceSelectionsOnTrans(pl, true, -1, null, dto);
    }

    public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, DTOWoReplacement dto) throws ServerArchipelException {
        return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, 1, dto);
    }

    public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, DTOWoReplacement dto) throws ServerArchipelException {
        // Clearing the free-of-charge reason code means uniques are never split into
        // free-of-charge lines on this path, and the work order reason code falls back to nothing.
        dto.setReasonCodeFreeOfCharge(null);
        return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, origin, -1, false, dto, null);
    }

    public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long gradeID,
            boolean searchForDamageScanFlag, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
        // Clears the free-of-charge reason code before delegating. Unlike the overload below, this
        // one cannot create free-of-charge lines.
        dto.setReasonCodeFreeOfCharge(null);
        return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, origin, gradeID, searchForDamageScanFlag, null, dto, raggedItem);
    }

    /**
     * @return the generated work orders, or null when only an error message was produced
     */
    public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long gradeID,
            boolean searchForDamageScanFlag, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
        // The process method returns a list of size 1 (error message only), size 2 (error message
        // plus work orders), or empty (test run or handled exception). Only size 2 yields work
        // orders here; every other shape gives null. This overload does not clear the
        // free-of-charge reason code.
        List result = replaceSelectionsOnTransProcess(pl, bCommitTrans, wearerID, webUserLoginName, origin, gradeID, searchForDamageScanFlag, proxyPL, dto, raggedItem);
        if (result != null) {
            if (result.size() == 1) {
                return null;
            }
            if (result.size() == 2) {
                return (ArrayList) result.get(1);
            }
        }
        return null;
    }

    public List<WorkOrder> replaceSelectionsOnTransProcess(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, DTOWoReplacement dto) throws ServerArchipelException {
        // Despite its name this goes through replaceSelectionsOnTrans with origin and dto only.
        // That path clears the free-of-charge reason code and returns just the work order list.
        return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, origin, dto);
    }

    /**
     *
     * Garments that are returned to stock in batch
     * can be immediately replaced
     *
     * @param pl progress listener
     * @return the generated work orders
     * @throws ServerArchipelException
     */
    public List<WorkOrder> generateWOReplForItemReturnToStockInBatch(ReasonCode rc, ReasonCode rcFree, CallbackObject pl,
            DTOUniqueItemReturnToStock uiDTO, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto) throws ServerArchipelException {
        // Rebuilds a replacement request from a unique item whose replacement work order already
        // exists. Dates, stockroom, customer reference and remark are copied from that work order.
        // The item's BU becomes the run's BU, and the item becomes the only selection. The dialog
        // code set below keeps one failed work order from rolling back the whole batch.
        UniqueItem ui = uiDTO.getUniqueItem();
        dto.setUi(ui);
        dto.setOrderedDate(ui.getReplacementWorkOrder().getRequestDate());
        dto.setRequestedDate(ui.getReplacementWorkOrder().getNeededDate());
        dto.setReasonCode(rc);
        dto.setReasonCodeFreeOfCharge(rcFree);
        // Must run after the ordered date is set in the dto, because the renewal's start date is
        // taken from it.
        ReplacementRenewal rr = buildReplacementRenewal(ui, dto.getOrderedDate());
        ArrayList<ReplacementRenewal> replacementRenewalList = new ArrayList<ReplacementRenewal>();
        replacementRenewalList.add(rr);
        dto.setSelections(replacementRenewalList);
        long stockroomID = ui.getReplacementWorkOrder().getProcessingStockRoom().getID();
        dto.setStockroomID(stockroomID);
        String customerReference = ui.getReplacementWorkOrder().getReferenceNumber();
        dto.setCustomerReference(customerReference);
        String remark = ui.getReplacementWorkOrder().getRemark();
        dto.setRemark(remark);
        long customerID = ui.getCustomer().getID();
        dto.setCustomerID(customerID);
        boolean customerOwned = ui.isCustomerOwned();
        dto.setCustomerOwned(customerOwned);
        // True only when a related customer exists and has a positive ID. A placeholder related
        // customer with ID 0 or -1 counts as not related.
        boolean customerRelated = ui.getRelatedCustomer() == null ? false : ui.getRelatedCustomer().getID() > 0;
        dto.setCustomerRelated(customerRelated);
        dto.setDlgCode("ReturnToStockOrRagInBatch");
        dto.setBusinessUnit(ui.getBusinessUnit());
        // Calls the overload that keeps the free-of-charge reason code set above. Items marked as
        // free extra garments can therefore get their own free-of-charge line.
        return replaceSelectionsOnTrans(pl, true, -1, null, 1, -1, false, proxyPL, dto, null);
    }

    /**
     * Builds a single-item selection for one garment. The item is cast to UniqueItemNonPool, so it
     * must be a non-pool item tied to a wearer employment. A missing wearer inventory is encoded
     * as -1, and the ordered date becomes the selection's start date.
     */
    private ReplacementRenewal buildReplacementRenewal(UniqueItem ui, Date orderedDate) {//NOPMD
        ReplacementRenewal rr = new ReplacementRenewal();
        rr.setWearerEmployment(((UniqueItemNonPool) ui).getWearerEmployment());
        rr.setEmploymentNr(((UniqueItemNonPool) ui).getWearerEmployment().getSequenceNumber());
        rr.setProduct(ui.getProduct());
        rr.setSize(ui.getSizeDefinition());
        rr.setFinishingMethod(ui.getFinishingMethod());
        rr.setWearerInventoryId(((UniqueItemNonPool) ui).getWearerInventory() == null ? -1 : ((UniqueItemNonPool) ui).getWearerInventory().getID());
        rr.addUniqueID(ui.getID());
        rr.setStartDate(orderedDate);
        return rr;
    }

    /**
     * Same process as below with webUserID -1, so none of the web-user branches (internet options,
     * web approval, web reuse of an existing inventory) apply.
     */
    @SuppressWarnings("unchecked")
    public ArrayList replaceSelectionsOnTransProcess(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long gradeID,
            boolean searchForDamageScanFlag, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
        return replaceSelectionsOnTransProcess(pl, bCommitTrans, wearerID, webUserLoginName, origin, -1, gradeID, searchForDamageScanFlag, proxyPL, dto, raggedItem);
    }

    /**
     * Core of the class. It checks flags, resolves the business unit, then for each selection,
     * employment and inventory it prepares destination inventories, gets a work order, creates
     * lines and flags garments. Messages go to the log and listener, and the first message is kept
     * as errorMessage. Expected failures skip only the current inventory or employment. An
     * OutOfServiceException while creating a line marks the run as failed.
     */
    @SuppressWarnings("unchecked")
    public ArrayList replaceSelectionsOnTransProcess(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long webUserID, long gradeID,
            boolean searchForDamageScanFlag, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
        String errorMessage = null;
        // Collects work orders created or reused during the run. isWorkOrderCreatedBefore searches
        // it, so a wearer employment gets one work order per run (per product, size and finishing
        // method when REPLACEMENTWORKORDER is 4).
        ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>(1);
        ArrayList result = new ArrayList(2);
        boolean woFailedToCreate = false;
        boolean anyWoFailed = false;
        boolean endProxyPL = false;
        // A listener proxy is built only when a callback was given and the caller supplied no
        // proxy. endProxyPL records that this call owns the proxy, so only a proxy created here is
        // ended in the finally block.
        if (pl != null && proxyPL == null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dto.getDlgCode(), dto.isTest() ? "TestRun" : "FinalRun", session, true);//with logfile
            endProxyPL = true;
        }
        // Replaced, not cleared, so a list handed out earlier by
        // getGeneratedWearerInvByReplacement keeps the previous run's content.
        wearerInvList = new ArrayList<WearerInventory>();

        Flag damageScanFlag = null;
        ProcessLogFile logFile = null;
        try {
            Customer customer = new Customer(dto.getCustomerID());
            pdCustomer.loadInfo(customer);
            // One log file per run, named from the replacement message and the customer number. It
            // is closed in the finally block on every exit path, including the early returns
            // below.
            logFile = new ProcessLogFile(res.getString("msg_repl_Replacement_") + customer.getNumber());
            logFile.start(charsetName);
            String message = "";
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            // The damage-scan auto flag is only needed when damage-scan flags are requested. Like
            // the three flags below, a missing one returns a size-1 result, so the typed wrappers
            // return null.
            if (searchForDamageScanFlag) {
                damageScanFlag = appServerCache.getAutoFlag(32);
                if (damageScanFlag == null) {
                    errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_damage"));
                    result.add(errorMessage);
                    return result;
                }
            }
            // These three auto flags are always required: one marks items to show on replacement,
            // one marks items returned for a max-inventory decrease, and one flags items for
            // replacement.
            Flag flagShowOnRepl = appServerCache.getAutoFlag(20);
            if (flagShowOnRepl == null) {
                errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_before_replace"));
                result.add(errorMessage);
                return result;
            }
            Flag flagReturnStockDecreaseMaxInv = appServerCache.getAutoFlag(7);
            if (flagReturnStockDecreaseMaxInv == null) {
                errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_replace_decrease"));
                result.add(errorMessage);
                return result;
            }
            Flag flagForReplacement = appServerCache.getAutoFlag(4);
            if (flagForReplacement == null) {
                errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_replace"));
                result.add(errorMessage);
                return result;
            }

            // For an outscan sort batch, the first unique ID of the first selection is reloaded
            // and its outscan is undone. The second argument depends on whether NODELIVERYREASONS
            // is active.
            if (dto.isFromOutscanSortBatch()) {
                long id = (Long) ((ReplacementRenewal) dto.getSelections().get(0)).getUniqueIDs().get(0);
                UniqueItemNonPool uinp = new UniqueItemNonPool();
                uinp.setID(id);
                pdUniqueItem.loadInfo(uinp);

                scanService.undoOutscanSortBatch(uinp.getPrimaryID(), hasModuleNODELIVERYREASONS ? 6 : 0);
            }
            // For web users with internet ordering, the customer gets an internet-options object
            // that is loaded when data exists. Later web approval checks read
            // getAutoApproveWebWorkOrder and isWorkOrderSupApprovalReq from it.
            if (webUserID > 0) {
                if (customer.isInternetOrdering()) {
                    CustomerInternetOptions cio = new CustomerInternetOptions();
                    cio.setID(customer.getID());
                    customer.setCustomerInternetOptions(cio);
                    try {
                        pdCustomerInternetOptions.loadInfo(customer.getCustomerInternetOptions(), false);
                    } catch (NoDataFoundException notfound) {
                        //ok - not every customer has this info
                    }
                }
            }

            checkCustomerGrades(customer);

            // The dto's BU wins over the session BU. If the customer lists processing BUs and the
            // chosen one is not among them, the first listed BU is used instead. For example,
            // session BU A with customer BUs [B, C] gives B. An empty list keeps the chosen BU.
            List<BusinessUnit> businessUnits = pdCustomerActivities.getAllProcessingBUForCustomer(customer.getID());
            BusinessUnit bu = dto.getBusinessUnit() != null ? dto.getBusinessUnit() : session.getCurrentBusinessUnit();
            if (!businessUnits.isEmpty() && !businessUnits.contains(bu)) {
                bu = businessUnits.get(0);
            }

            // With a wearer (wearerID 0 or more), the BU of that wearer's first inventory line
            // replaces the one chosen above. No BU found ends the run with an error. A BU with ID
            // -1 falls back to the customer's default BU, which is then loaded with its plant.
            if (wearerID >= 0) {
                bu = pdWearerInventory.getBUOfFirstInventoryLine(wearerID);
                if (bu == null) {
                    message = res.getString("msg_BU_NotDetermine") + " : " + wearerID;
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(message);
                    }
                    logFile.addLine(message);
                    if (errorMessage == null) {
                        errorMessage = res.getString("msg_web_generatewo2") + res.getString("msg_web_generatewo3");
                    }
                    result.add(errorMessage);
                    return result;
                }
                if (bu.getID() == -1) {
                    bu = customer.getDefaultBU();
                }
                pdBusinessUnit.loadInfo(bu);
                pdPlant.load(bu.getPlant());
                logFile.addLine(res.getString("msg_BU_Determine") + " : " + wearerID + " BU Code " + bu.getCode());
            }
            // The BU code must be known, because the work order sequence name is built from it.
            if (bu.getCode() == null) {
                pdBusinessUnit.loadBuCodeAndPlant(bu);
            }
            // check that the work order sequence of the BU exists
            if (!dto.isTest()) {
                if (!pdWorkOrder.existsSequence("SEQ_WORKORDER_" + bu.getCode())) {
                    throw new SequenceNotFound(res.getString("msgWorkOrder"), "");
                }
            }

            // The bar is sized to the number of selections. It is advanced before each selection
            // except the first, and once more after the loop, so it ends full.
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(dto.getSelections().size());
            }

            int orderedQty;
            // A fresh reservation helper initialised with the session's plant, not the plant of
            // the resolved BU. It is shared by every line created in the run.
            ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
            reserve.initialize(session.getCurrentBusinessUnit().getPlant());
            boolean firstSelection = true;
            // Each selection is handled on its own. Note that several steps write back into the
            // selection (destination max inventory, destination special grade), so values set
            // while handling one inventory are seen by the following inventories of the same
            // selection.
            for (ReplacementRenewal replace : dto.getSelections()) { //replace item
                if (!firstSelection && proxyPL != null) {
                    proxyPL.incrementBar();
                }
                firstSelection = false;
                boolean isConvertedProduct = false;
                if (hasProductConvertModule) {
                    // May overwrite the selection's destination product, size, finishing method
                    // and start date from an active product conversion. A true result also lets
                    // inactive inventories through and switches to the conversion's destination
                    // inventory.
                    isConvertedProduct = setDestinationProductAsConvertedProduct(replace, dto.getCustomerID(), dto.getRequestedDate());
                }
                if (proxyPL != null) {
                    displayHeader(customer, replace, proxyPL, logFile, dto.isTest());
                }
                // An empty result is a warning, not a failure: the selection is skipped and the
                // message becomes errorMessage only if none is set yet.
                List<WearerEmployment> employments = pdReplacementRenewal.getAllEmployments(dto.getCustomerID(), replace);
                if (ABSSystemUtils.isEmpty(employments)) {
                    message = res.getString("msg_repl_No_Wearer_found_that");
                    if (proxyPL != null) {
                        proxyPL.setWarningMessage(message);
                    }
                    logFile.addLine(message);
                    if (errorMessage == null) {
                        errorMessage = message;
                    }
                    continue;
                }

                if (proxyPL != null) {
                    displayHeaderTable(proxyPL, logFile);
                }

                for (WearerEmployment wearerEmployment : employments) { //for each wearer employment
                    //for each wearer that meets all criteria
                    boolean displayWearer = false;
                    // Reset per employment. Only an OutOfServiceException while creating a line
                    // sets it. It decides whether the wearer line is displayed and is added to
                    // anyWoFailed after the employment.
                    woFailedToCreate = false;
                    pdWearerEmployment.load(wearerEmployment);
                    pdWearer.loadInfo(wearerEmployment.getWearer());
                    Date today = new Date(System.currentTimeMillis());
                    // A wearer whose inactive date is before today is skipped. Only a listener
                    // warning is issued; nothing is written to the log file or errorMessage.
                    if (ABSDateUtils.compareSQLDates(wearerEmployment.getWearer().getDateInactive(), today) < 0) {
                        message = res.getString("msg_inactive_Wearer");
                        if (proxyPL != null) {
                            proxyPL.setWarningMessage(message);
                        }
                        continue;
                    }

                    WorkOrder wo = null;

                    // Inventories of this employment that match the selection. None found is a
                    // warning that skips the employment.
                    List<WearerInventory> inventories = pdReplacementRenewal.getAllInventories(wearerEmployment.getID(), replace);
                    if (ABSSystemUtils.isEmpty(inventories)) {
                        displayWearerInformation(wearerEmployment, getProxyPL(pl, proxyPL), logFile, "-");
                        message = res.getString("msg_repl_No_wearer_inventories") + " "
                                + wearerEmployment.getWearer().getWearerNumber() + " "
                                + res.getString("Employment") + " " + wearerEmployment.getSequenceNumber();
                        // Here an inactive date equal to today already counts, so the inactive
                        // suffix is appended on the last active day too.
                        if (ABSDateUtils.compareSQLDates(wearerEmployment.getWearer().getDateInactive(), new Date(System.currentTimeMillis())) <= 0) {
                            message += res.getString("msg_inactive_Wearer");
                        }
                        if (proxyPL != null) {
                            proxyPL.setWarningMessage(message);
                        }
                        logFile.addLine(message);
                        if (errorMessage == null) {
                            errorMessage = message;
                        }
                        continue;
                    }
                    // Looked up once per employment and passed to the product-conversion quantity
                    // update.
                    long sizeStarID = pdSizeDefinition.getSizeStarID();

                    // Set when an inventory with free-of-charge quantity replaces more than one
                    // item or has max inventory 1. It only triggers a warning after the
                    // employment's inventories are done.
                    boolean bOldWearerInventoryContainsFOC = false;
                    for (WearerInventory wearerInventory : inventories) {
                        // Inactive inventories are skipped with a formatted warning, unless the
                        // selection was converted by a product conversion. In that case they still
                        // take part.
                        if (!isConvertedProduct && ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), today) < 0) {
                            // wearerInventory is inactive
                            String pattern = res.getString("msgWearerInventoryInactiveSince");
                            MessageFormat messageFormat = new MessageFormat("");
                            messageFormat.applyPattern(pattern);
                            message = messageFormat.format(
                                    new String[]{
                                        String.valueOf(wearerEmployment.getWearer().getWearerNumber()),
                                        wearerInventory.getProduct().getCode(),
                                        ABSDateUtils.formatSimpleDate(wearerInventory.getDateInActive())});
                            if (proxyPL != null) {
                                proxyPL.setWarningMessage(message);
                            }
                            logFile.addLine(message);
                            continue;
                        }

                        // A real (non-pool-dummy) wearer may only have personalized garments
                        // replaced. Other inventories are reported as errors and skipped.
                        if (!wearerEmployment.getWearer().isDummyForPool() && !wearerInventory.isPersonalizedGarment()) {
                            displayWearer = checkDisplayWearer(proxyPL, logFile, wearerEmployment, displayWearer);

                            displayWearerInventorySource(wearerInventory, 0, wearerInventory.getMaxInventory(), getProxyPL(pl, proxyPL), logFile);

                            message = res.getString("msg_repl_not_personalized");
                            if (proxyPL != null) {
                                proxyPL.setErrorMessage(message);
                            }
                            logFile.addLine(message);
                            if (errorMessage == null) {
                                errorMessage = res.getString("msg_web_generatewo7") + " "
                                        + wearerInventory.getProduct().getCode() + "/"
                                        + wearerInventory.getSizeDefinition().getCode() + "/"
                                        + wearerInventory.getFinishingMethod().getCode() + " "
                                        + res.getString("msg_web_generatewo8") + " "
                                        + res.getString("msg_web_generatewo3");
                            }
                            continue;
                        }
                        // When only a destination product is given, the destination size is the
                        // source size code. If the destination product has no size with that code,
                        // the inventory is skipped, but only when a listener is present.
                        if (!isConvertedProduct && replace.getDestProduct() != null && replace.getDestSize() == null) {
                            String wiSizeDefinitionCode = wearerInventory.getSizeDefinition().getCode();
                            List<ProductSize> availableSizesOnDest = pdProductSize.getAllProductSizes(replace.getDestProduct().getID());
                            boolean wiSizeFound = availableSizesOnDest.stream().map(ps -> ps.getCode())
                                    .anyMatch(code -> code.equals(wiSizeDefinitionCode));
                            if (!wiSizeFound && proxyPL != null) {
                                proxyPL.setErrorMessage(res.getString("msgNoCorespondingSize1") + wearerInventory.getProduct().getCode() + "/" + wearerInventory.getSizeDefinition().getCode()
                                        + res.getString("msgNoCorespondingSize2") + replace.getDestProduct().getCode() + res.getString("msgNoCorespondingSize3")
                                        + wearerInventory.getProduct().getCode() + "/" + wearerInventory.getSizeDefinition().getCode() + res.getString("msgNoCorespondingSize4"));
                                continue;
                            }
                        }//end if
                        //if passed this point it means that wearerinventory can be processed
                        boolean existsWorkOrders = pdReplacementRenewal.existsWorkOrdersInProgress(
                                wearerEmployment.getID(),
                                wearerInventory.getProduct().getID(),
                                wearerInventory.getSizeDefinition().getID(),
                                wearerInventory.getFinishingMethod().getID());
                        List<UniqueItemNonPool> uniques = null;
                        List<NonUniqueItem> nonUniques = null;

                        // Garments are searched unless this is a smart-barcode run for a ragged
                        // item, where both lists stay null and the quantities come from the
                        // selection. The cancel status is passed so garments on cancelled work
                        // orders can be told apart.
                        if (!hasSmartBarcodeModule || raggedItem == null) {
                            Status statusCancel = deliveryService.getStatus("WO", "40");
                            uniques = pdReplacementRenewal.getAllUniqueGarments(wearerInventory, replace, hasSmartBarcodeModule, statusCancel);
                            nonUniques = pdReplacementRenewal.getAllNonUniqueGarments(wearerInventory.getID(), replace);

                            // No garments found is reported, but processing continues, because an
                            // order can still be placed for the inventory's quantity.
                            if (ABSSystemUtils.isEmpty(uniques) && ABSSystemUtils.isEmpty(nonUniques)) {
                                displayWearer = checkDisplayWearer(proxyPL, logFile, wearerEmployment, displayWearer);
                                errorMessage = displayWearerInventoryInfo(pl, proxyPL, errorMessage, logFile, wearerEmployment, wearerInventory);
                            }
                        }

                        // Starting quantity: garments found, with null lists counted as 0. The
                        // rules below can replace it.
                        int replacedQty = (uniques == null ? 0 : uniques.size()) + (nonUniques == null ? 0 : nonUniques.size());

                        if (wearerInventory.getFreeOfChargeQty() > 0 && (replacedQty > 1 || wearerInventory.getMaxInventory() == 1)) {
                            bOldWearerInventoryContainsFOC = true;
                        }
                        // Quantity-only replacement without a wearer. The quantity is the smaller
                        // of current and destination max inventory, and it is written back into
                        // the selection. For example, max 4 and destination 6 give 4, and the
                        // selection's destination max becomes 4 for its later inventories.
                        if(wearerID == -1 && replace.isReplaceOnlyQty()) {// old logic
                            replacedQty = wearerInventory.getMaxInventory() <= replace.getDestMaxInventory() ? wearerInventory.getMaxInventory(): replace.getDestMaxInventory();
                            replace.setDestMaxInventory(replacedQty);
                        }
                        // Quantity-only replacement for a known wearer with destination max 1 is
                        // treated as replacing one ragged item. It orders 1 and keeps the
                        // inventory's max unchanged further down.
                        boolean replacedItemWasRagged = replace.isReplaceOnlyQty() && wearerID > 0 && replace.getDestMaxInventory() == 1;
                        if (replacedItemWasRagged) {
                            replacedQty = replace.getDestMaxInventory();
                        }
                        // Renewal that keeps product, size and finishing method: the quantity is
                        // capped by both max inventories. For example, max 5 and destination 3
                        // give 3.
                        if (isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory) && replace.getDestMaxInventory() > 0) {
                            replacedQty = wearerInventory.getMaxInventory() <= replace.getDestMaxInventory() ? wearerInventory.getMaxInventory() : replace.getDestMaxInventory();
                        }
                        WearerInventory destWi = null;
                        boolean updatedDestWi = false;
                        // With a product conversion, the existing destination inventory of the
                        // employment takes the replaced quantity on top of its max. If no such
                        // inventory exists, the selection's destination max is set to the replaced
                        // quantity instead.
                        if (hasProductConvertModule && isConvertedProduct) {
                            destWi = pdReplacementRenewal.getDestinationInventory(wearerEmployment.getID(), replace);
                            updatedDestWi = updateMaxInventoryAndChangesPerWeek(replace, sizeStarID, replacedQty, destWi, updatedDestWi);
                        }

                        // Origin 4 takes the grade from each inventory's special grade, so it can
                        // differ per inventory. A missing grade gives -1, which sets no
                        // destination grade.
                        if (origin == 4) {
                            gradeID = wearerInventory.getSpecialGrade() == null ? -1 : wearerInventory.getSpecialGrade().getID();
                        }
                        // Stored on the selection, so this destination special grade also applies
                        // to the inventories handled after this one.
                        if (gradeID > 0) {
                            replace.setDestSpecialGrade(new QualityGrade(gradeID));
                            pdQualityGrade.load(replace.getDestSpecialGrade());
                        }

                        // A new destination inventory is needed only when product or size changes
                        // and the conversion did not supply one. A change of finishing method
                        // alone falls through to the in-place update below.
                        if (destWi == null && (
                                (replace.getDestProduct() != null && replace.getDestProduct().getID() != wearerInventory.getProduct().getID()) ||
                                        (replace.getDestSize() != null && replace.getDestSize().getID() != wearerInventory.getSizeDefinition().getID())
                        )) {// destination inventory is not created with product conversion module, and we need to make a new one
                            // Built in memory first. It is persisted below unless the employment
                            // already has an inventory with the same product and size.
                            destWi = createDestinationWearerInventory(wearerInventory, wearerEmployment, replace, replacedQty);
                            try {
                                WearerInventory wiOld = pdWearerInventory.hasAlreadyWearerInventory(
                                        destWi.getProduct().getID(),
                                        destWi.getSizeDefinition().getID(),
                                        wearerEmployment.getID()
                                );
                                // For a full (not quantity-only) replacement, an existing
                                // inventory without circulating items that is expired or has max 0
                                // is deleted. It then comes back as null, so a fresh inventory is
                                // created instead.
                                wiOld = removeWearerInventory(replace, wiOld);
                                DTOPhaseOutWearerInventory dtoPhaseoutWi = null;
                                boolean createPhaseInWi = true;
                                // No reusable existing inventory: if the customer has a product
                                // conversion for the new product, phase-out and phase-in
                                // inventories are created through the conversion; otherwise the
                                // destination is created plainly.
                                if (wiOld == null) {
                                    dtoPhaseoutWi = buildPhaseOutWearerInventoryDTO(destWi, replace.getAlternativePhaseInDestSizeID(), replace.getAlternativePhaseInDestEmblemTemplateID());
                                    if (dtoPhaseoutWi == null) {
                                        destWi.setID(pdWearerInventory.create(destWi));
                                    } else {//create destwi with phaseout
                                        createPhaseInWi = createDestWiWithProductConversion(replace, destWi, dtoPhaseoutWi, createPhaseInWi);
                                    }

                                } else {
                                    // Web requests reuse the existing inventory as is, keeping its
                                    // own max. Other callers refuse an inventory still active
                                    // after today through the exception caught below. Otherwise
                                    // they reactivate it with the replaced quantity.
                                    if (webUserLoginName != null && !webUserLoginName.isEmpty() && webUserID>0) {//it's a WEB case
                                        destWi = updateDestWearerInventory(wiOld.getMaxInventory(), wiOld);
                                    } else {//old logic
                                        if (ABSDateUtils.compareSQLDates(wiOld.getDateInActive(), ABSDateUtils.getTruncSysdate()) > 0) {
                                            throw new UniqueConstrainedException("", res.getString("msg_repl_uses_already_the"));
                                        }
                                        wiOld.setDateInActive(null);
                                        destWi = updateDestWearerInventory(replacedQty, wiOld);
                                    }
                                    updatedDestWi = true;
                                }
                                // The destination, and any new phase-in inventory, are added to
                                // the employment's in-memory list. The phase-out linking below
                                // matches against that list.
                                wearerEmployment.getWearerInventories().add(destWi);
                                addPhaseOutWearerInventory(wearerEmployment, dtoPhaseoutWi, createPhaseInWi);

                                loadReplaceWearerInventory(replace);
                                loadPhaseOutWearerInventory(customer, replace, destWi);
                                addGenerateWearerInvByReplacement(destWi);
                            } catch (UniqueConstrainedException e) {
                                displayWearer = checkDisplayWearer(proxyPL, logFile, wearerEmployment, displayWearer);
                                displayWearerInventorySource(wearerInventory, 0, wearerInventory.getMaxInventory(), getProxyPL(pl, proxyPL), logFile);
                                displayWearerInventoryDest(destWi, 0, getProxyPL(pl, proxyPL), logFile);
                                message = res.getString("msg_repl_Wearer")
                                        + " " + wearerEmployment.getWearer().getWearerNumber()
                                        + " " + res.getString("msg_repl_uses_already_the");
                                if (proxyPL != null) {
                                    proxyPL.setErrorMessage(message);
                                }
                                logFile.addLine(message);
                                if (errorMessage == null) {
                                    errorMessage = message;
                                }
                                continue;
                            }
                        } else {//apply only the changes that are different on the current WearerInventory
                            if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() > 0) {
                                wearerInventory.setEmblemTemplate(replace.getDestEmblemTemplate());
                            }
                            if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() < 0) {
                                wearerInventory.setEmblemTemplate(null);
                            }
                            setWearerInventoryModifications(replace, wearerInventory);
                            if (replace.getDestSpecialGrade() != null) {
                                wearerInventory.setSpecialGrade(replace.getDestSpecialGrade());
                            }
                        }
                        //create the work order line for each processed wi
                        orderedQty = replacedQty;
                        // The ordered quantity never exceeds a positive max inventory. For
                        // example, 6 replaced against max 4 orders 4, while max 0 leaves 6.
                        int maxInventory = wearerInventory.getMaxInventory();
                        if (orderedQty > maxInventory && maxInventory > 0) {
                            orderedQty = maxInventory;
                        }

                        // With a destination inventory this also lowers the source max inventory.
                        // difCircMethod 1 or 2 can replace the ordered quantity.
                        orderedQty = setPLPCQuantity(dto, wearerInventory, replacedQty, destWi, updatedDestWi, orderedQty, replace);
                        // The first inventory of an employment that gets this far fetches or
                        // creates the work order. Later inventories of the employment reuse wo
                        // without another lookup.
                        if (wo == null) {
                            wo = isWorkOrderCreatedBefore(workOrders, wearerEmployment, wearerInventory);
                            if (wo == null) { //WO not created yet
                                try {
                                    // Falls back to the free-of-charge reason code when no regular
                                    // one is set. The work order reason code is read again in
                                    // createWorkOrder to set the replacement flag.
                                    dto.setReasonCode(dto.getReasonCode() != null ? dto.getReasonCode() : dto.getReasonCodeFreeOfCharge());
                                    dto.setBusinessUnit(bu);
                                    wo = createWorkOrder(customer, wearerInventory, replace, webUserLoginName, (destWi == null ? wearerInventory : destWi), origin, webUserID, dto);
                                    workOrders.add(wo);
                                } catch (Exception e) {
                                    displayWearerInformation(wearerEmployment, proxyPL, logFile, "-");
                                    displayWearer = true;
                                    displayWearerInventorySource(wearerInventory, replacedQty, maxInventory, proxyPL, logFile);
                                    displayWearerInventoryDest(destWi == null ? wearerInventory : destWi, orderedQty, proxyPL, logFile);
                                    message = res.getString("msg_repl_Failed_to_create_wo") + " " + e.getMessage();
                                    if (proxyPL != null) {
                                        proxyPL.setErrorMessage(message);
                                    }
                                    logFile.addLine(message);
                                    errorMessage = errorMessage == null ? message : errorMessage;
                                    //destroy WearerInventory
                                    if (destWi != null) {
                                        if (!dto.isTest()) {
                                            pdWearerInventory.remove(destWi.getID());
                                        }
                                    }
                                    continue;
                                }
                            }//end if
                        }//end if
                        WorkOrderLine wol = null;
                        WorkOrderLine wolFreeOfCharge = null;
                        int freeOrderedQty = 0;
                        boolean woChanged = false;
                        try {//create WorkOrderLine
                            // Each unique garment marked as a free extra moves one unit from the
                            // paid quantity to the free-of-charge quantity, but only when a
                            // free-of-charge reason code is given. For example, 3 ordered with 1
                            // free extra gives 2 paid and 1 free.
                            if (uniques != null && dto.getReasonCodeFreeOfCharge() != null) {
                                for (UniqueItemNonPool uinp : uniques) {
                                    if (uinp.isFreeExtraGarment()) {
                                        ++freeOrderedQty;
                                        --orderedQty;
                                    }
                                }
                            }
                            // An explicit ordered quantity on the selection replaces the paid
                            // quantity worked out above, including the free-of-charge subtraction.
                            if (replace.getOrderedQty() > 0) {
                                orderedQty = replace.getOrderedQty();
                            }

                            // A paid line is created only for a positive quantity. An
                            // OutOfServiceException is reported and marks the employment as failed
                            // instead of skipping the inventory.
                            if (orderedQty > 0) {
                                try {
                                    wol = createWorkOrderLine(reserve, customer, wearerEmployment, wo, (destWi == null ? wearerInventory : destWi), orderedQty, dto.getReasonCode(), dto.isTest(), replace.isReplaceOnlyQty(), replace.getReplaceOption(), wearerInventory.getID());
                                } catch (OutOfServiceException ex) {
                                    woFailedToCreate = handleWorkOrderFailed(proxyPL, ex);
                                }
                            }
                            if (freeOrderedQty > 0) {
                                try {
                                    wolFreeOfCharge = createWorkOrderLine(reserve, customer, wearerEmployment, wo, (destWi == null ? wearerInventory : destWi), freeOrderedQty, dto.getReasonCodeFreeOfCharge(), dto.isTest(), replace.isReplaceOnlyQty(), replace.getReplaceOption(), wearerInventory.getID());
                                } catch (OutOfServiceException ex) {
                                    woFailedToCreate = handleWorkOrderFailed(proxyPL, ex);
                                }
                            }

                            // Only reports a processing stockroom that does not service the work
                            // order's BU. It does not stop line creation.
                            errorMessage = checkForServicingBU(proxyPL, errorMessage, logFile, wo);

                            // Guarantees a list, because the date helpers below add the new lines
                            // to it.
                            if (wo.getAllWorkOrderLines() == null) {
                                wo.setAllWorkOrderLines(new ArrayList<>());
                            }
                            // Work order dates are merged only after the lines exist. The status
                            // fetched with code 05 is used to park line dates when the work order
                            // waits for approval.
                            Status statusWaitForApprove = deliveryService.getStatus("WO", "05");
                            woChanged = checkWorkOrderDates(webUserID, dto,customer, statusWaitForApprove, wo, wearerInventory, wol, wolFreeOfCharge, woChanged);

                        } catch (Exception e) {
                            if (proxyPL == null) {
                                ExceptionHandlerServer.addToLog(e.getMessage());
                            } else {
                                ExceptionHandlerServer.handleWithLogOnly(e, "");
                            }
                            displayWearerInformation(wearerEmployment, proxyPL, logFile, dto.isTest() ? "" : "" + wo.getWorkOrderNumber());
                            displayWearerInventorySource(wearerInventory, replacedQty, maxInventory, proxyPL, logFile);
                            displayWearerInventoryDest(destWi == null ? wearerInventory : destWi, orderedQty, proxyPL, logFile);

                            message = res.getString("msg_repl_Failed_to_create_wol") + " " + e.getMessage();
                            if (proxyPL != null) {
                                proxyPL.setErrorMessage(message);
                            }
                            logFile.addLine(message);
                            if (errorMessage == null) {
                                errorMessage = message;
                            }
                            //destroy WearerInventory
                            if (destWi != null) {
                                if (!dto.isTest()) {
                                    pdWearerInventory.remove(destWi.getID());
                                }
                            }
                            continue;
                        }
                        // Outscan sort batch with NODELIVERYREASONS: the originally selected item
                        // is linked to the new paid line, with no replacement item yet.
                        if (dto.isFromOutscanSortBatch() && hasModuleNODELIVERYREASONS) {
                            long id = (Long) ((ReplacementRenewal) dto.getSelections().get(0)).getUniqueIDs().get(0);
                            UniqueItemNonPool uinp = new UniqueItemNonPool(id);
                            WorkOrderLineReplacement wolr = new WorkOrderLineReplacement();
                            wolr.setWorkOrderLine(wol);
                            wolr.setUniqueItemLink(new UniqueItemLink(uinp.getID()));
                            wolr.setReplacementUniqueitemLink(null);
                            pdWorkOrderLineReplacement.create(wolr);
                        }
                        // Negative quantities are treated as 0 items to flag.
                        int noOfItemsToBeReplaced = replacedQty > 0 ? replacedQty : 0;
                        // A renewal that lowers max inventory flags the destination max for
                        // replacement and the rest for return. For example, max 5 and destination
                        // 3 flag 3 items for replacement and 2 for return. The return pass sees
                        // only items that the replace pass did not take off the lists.
                        if (isReplacementRenewalAndDecreaseOfInventory(replace, wearerInventory)) {
                            noOfItemsToBeReplaced = replace.getDestMaxInventory();
                            flagItemsForReplace(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplacement, replace, wo, wearerInventory, uniques, nonUniques, replacedItemWasRagged, wol, wolFreeOfCharge, noOfItemsToBeReplaced);
                            int noItemsToBeReturned = maxInventory - replace.getDestMaxInventory();
                            flagItemsForReturn(dto, flagReturnStockDecreaseMaxInv, wearerInventory, uniques, nonUniques, replace, noItemsToBeReturned);
                        } else {
                            // For a quantity-only replacement into a smaller destination
                            // inventory, only as many items as the destination holds are flagged.
                            if (destWi != null && destWi.getMaxInventory()<maxInventory && replace.isReplaceOnlyQty()) {
                                noOfItemsToBeReplaced = destWi.getMaxInventory();
                            }// only flag the max inventory for renew destWi.
                            flagItemsForReplace(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplacement, replace, wo, wearerInventory, uniques, nonUniques, replacedItemWasRagged, wol, wolFreeOfCharge, noOfItemsToBeReplaced);
                        }

                        // Smart-barcode ragged items are linked to the replacement work order and
                        // stored.
                        if (hasSmartBarcodeModule && raggedItem != null && wo != null) {
                            raggedItem.setReplacementWorkOrderID(wo.getID());
                            pdRaggedItem.store(raggedItem);
                        }
                        // Price changes apply only when no destination inventory exists. They are
                        // saved with the source inventory's store below.
                        setDefaultPricesForWearerInventory(replace, wearerInventory, destWi);

                        if (!dto.isTest()) {
                            // When flags are activated at once (activate flag 1), the replaced
                            // quantity is added to what the wearer still has to return.
                            if (dto.getActivateFlag() == 1) {
                                wearerInventory.setQtyToBeReturnedReplacement(wearerInventory.getQtyToBeReturnedReplacement() + replacedQty);
                            }
                            // Same product, size and finishing method: a destination max no
                            // greater than the current max leaves the capped replaced quantity
                            // (max 5, destination 3 gives 3). A larger destination max is taken as
                            // is (destination 7 gives 7). Ragged single-item replacements keep
                            // their max and changes per week.
                            if (isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory)) {
                                if (replace.getDestMaxInventory() > 0 && !replacedItemWasRagged) {
                                    wearerInventory.setMaxInventory(replace.getDestMaxInventory() <= wearerInventory.getMaxInventory() ? replacedQty : replace.getDestMaxInventory());
                                }
                                if (replace.getDestChangesPerWeek() > 0 && !replacedItemWasRagged) {
                                    wearerInventory.setChangesPerWeek(replace.getDestChangesPerWeek());
                                }
                            }

                            // Stores the source inventory with its new max, the reduction from
                            // setPLPCQuantity, its prices and its modifications. Test runs never
                            // persist it.
                            pdWearerInventory.store(wearerInventory);
                        }
                        // After a failed line creation the wearer line was already printed by the
                        // failure handling, so it is not repeated. The source and destination rows
                        // still follow.
                        if (!woFailedToCreate) {
                            displayWearerInformation(wearerEmployment, proxyPL, logFile, dto.isTest() ? "" : "" + wo.getWorkOrderNumber());
                        }
                        displayWearerInventorySource(wearerInventory, replacedQty, wearerInventory.getMaxInventory(), proxyPL, logFile);
                        displayWearerInventoryDest(destWi == null ? wearerInventory : destWi, orderedQty, proxyPL, logFile);
                        // Checks the paid line, or the free-of-charge line when no paid line
                        // exists, against the work order's needed date.
                        checkInactiveModifications(proxyPL, logFile, wol != null ? wol : wolFreeOfCharge, wo.getNeededDate());
                        // Warns that work orders are already in progress only when the line went
                        // onto a new work order. Appending reports the work order number instead.
                        if (existsWorkOrders && !appendToExistingWorkOrder) {
                            message = res.getString("msg_repl_workorders_in_progress");
                            if (proxyPL != null) {
                                proxyPL.setWarningMessage(message);
                            }
                            logFile.addLine(message);
                            if (errorMessage == null) {
                                errorMessage = res.getString("msg_web_generatewo14");
                            }
                        }
                        if (appendToExistingWorkOrder) {
                            message = res.getString("msg_repl_appendToWo") + " " + wo.getWorkOrderNumber();
                            if (proxyPL != null) {
                                proxyPL.setWarningMessage(message);
                            }
                            logFile.addLine(message);
                        }
                    }

                    // Accumulates OutOfService failures over all employments. At the end this
                    // decides between rollback and commit.
                    anyWoFailed |= woFailedToCreate;
                    if (bOldWearerInventoryContainsFOC && proxyPL != null) {
                        proxyPL.setWarningMessage(res.getString("msgWearerInventoryContainsFOC"));
                    }
                }// end for wearerEmployment
                // Without a listener, each selection is committed as soon as it finishes in a real
                // run, when requested and nothing has failed yet. A later rollback then only
                // undoes the selections after the last commit.
                if (proxyPL != null) {
                    displayFooterTable(proxyPL, logFile);
                } else {
                    if (!dto.isTest()) {
                        if (bCommitTrans && !anyWoFailed) {
                            Transaction.commit();
                        }
                    }
                }
            }// end for replacementRenewals

            if (proxyPL != null) {
                proxyPL.incrementBar();
            }

            // Removes work orders created in this run that ended without any line, for example
            // when every inventory was skipped. Work orders found for appending are never removed.
            // Test runs keep the list untouched.
            Iterator it = workOrders.iterator();
            while (it.hasNext() && !dto.isTest()) {
                WorkOrder wo = (WorkOrder) it.next();
                if (wo.isCreateForReplacementNow()) {
                    if (wo.getAllWorkOrderLines() == null || wo.getAllWorkOrderLines().isEmpty()) {
                        pdWorkOrder.remove(wo.getID());
                        it.remove();
                    }
                }
            }
            // Real runs roll back after any OutOfService failure, except in the return-to-stock
            // batch dialog. Otherwise they commit when requested. The result always holds the
            // error message (possibly null), and the work orders are added only when nothing
            // failed.
            if (!dto.isTest()) {
                if (anyWoFailed && !dto.getDlgCode().equals("ReturnToStockOrRagInBatch")) {
                    Transaction.rollback();
                } else if (bCommitTrans) {
                    Transaction.commit();
                }
                result.add(errorMessage);
                if (!anyWoFailed) {
                    result.add(workOrders);
                }
                return result;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("msg_repl_unexpected_exception") + " " + e.getMessage());
            }
            if (logFile != null) {
                logFile.addLine(res.getString("msg_repl_unexpected_exception") + " " + e.getMessage());
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (logFile != null) {
                logFile.end();
            }
            if (proxyPL != null && endProxyPL) {
                proxyPL.endProcess(session);
            }
        }

        // Reached by test runs and after handled checked exceptions. The empty list makes the
        // typed wrappers return null.
        return new ArrayList<Object>();
    }

    /**
     * The first updater uses up part of noOfItems and returns the rest, which limits the second.
     * UNFCUSTOM with replace option 2 or 3, or a full replacement with explicitly marked items,
     * flags non-unique items first; otherwise unique items go first. For example, 3 items with
     * activate flag 1 and 2 uniques flagged leave 1 non-unique to flag.
     */
    private void flagItemsForReplace(boolean searchForDamageScanFlag, DTOWoReplacement dto, Flag damageScanFlag,
            Flag flagShowOnRepl, Flag flagForReplace, ReplacementRenewal replace,
            WorkOrder wo, WearerInventory wearerInventory,
            List<UniqueItemNonPool> uniques, List<NonUniqueItem> nonUniques,
            boolean replacedItemWasRaged, WorkOrderLine wol, WorkOrderLine wolFreeOfCharge, int noOfItems) throws ServerArchipelException {
        if (hasUNFCUSTOM && (
                replace.getReplaceOption() == 2 ||
                replace.getReplaceOption() == 3 ||
                shouldFlagAllItemsMarkedForReplacement(replace))) {
            noOfItems = updateAllNonUniqueItems(dto, flagForReplace, replace, wearerInventory, nonUniques, replacedItemWasRaged, wol, noOfItems);
            updateAllUniqueItems(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplace, replace, wo, wearerInventory, uniques, wol, wolFreeOfCharge, noOfItems);
        } else {
            noOfItems = updateAllUniqueItems(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplace, replace, wo, wearerInventory, uniques, wol, wolFreeOfCharge, noOfItems);
            updateAllNonUniqueItems(dto, flagForReplace, replace, wearerInventory, nonUniques, replacedItemWasRaged, wol, noOfItems);
        }
    }

    /**
     * True for a full (not quantity-only) replacement where the user marked specific unique or
     * non-unique items. The updaters then flag every found item instead of a counted number.
     */
    private boolean shouldFlagAllItemsMarkedForReplacement(ReplacementRenewal replace) {
        return !replace.isReplaceOnlyQty() && hasItemsMarkedForReplace(replace);
    }

    /**
     * Same order rule as flagItemsForReplace, but only replace options 2 and 3 put non-unique
     * items first. Items flagged for replacement have already been removed from both lists, so
     * only leftovers can be flagged for return.
     */
    private void flagItemsForReturn(DTOWoReplacement dto,
            Flag flagForReturn,
            WearerInventory wearerInventory,
            List<UniqueItemNonPool> uniques, List<NonUniqueItem> nonUniques,
            ReplacementRenewal replace, int noOfItems) throws ServerArchipelException {
        if (hasUNFCUSTOM && (replace.getReplaceOption() == 2 || replace.getReplaceOption() == 3)) {
            noOfItems = updateAllNonUniqueItemsForReturn(dto, flagForReturn, wearerInventory, nonUniques, noOfItems);
            updateAllUniqueItemsForReturn(dto, flagForReturn, wearerInventory, uniques, noOfItems);
        } else {
            noOfItems = updateAllUniqueItemsForReturn(dto, flagForReturn, wearerInventory, uniques, noOfItems);
            updateAllNonUniqueItemsForReturn(dto, flagForReturn, wearerInventory, nonUniques, noOfItems);
        }
    }

    /**
     * Guard for reading plant-level settings: a session BU is required and it must have a plant.
     */
    private boolean hasSessionBuAndPlant() {
        return session.getCurrentBusinessUnit() != null
                && session.getCurrentBusinessUnit().getPlant() != null;
    }

    /**
     * Quantity-only replacements always keep an existing destination inventory so the quantity can
     * be added to it. A full replacement deletes one that has nothing circulating and is expired
     * or has max 0, and returns null so a fresh inventory is created. The inactive date must be
     * set for this test.
     */
    private WearerInventory removeWearerInventory(ReplacementRenewal replace, WearerInventory wiOld) throws ServerArchipelException {
        // we can re-use(we are adding X qty) the old wearerinventory only if we have no circ inventory.
        if (!replace.isReplaceOnlyQty()) {//replace all qty (old logic)
            Date currentDate = new Date(System.currentTimeMillis());
            if (wiOld != null && wiOld.getCircInventory() == 0
                    && (wiOld.getDateInActive().compareTo(currentDate) <= 0 || wiOld.getMaxInventory() == 0)) {
                pdWearerInventory.deleteWearerInventory(wiOld.getID());
                wiOld = null;
            }
        }
        return wiOld;
    }

    /**
     * Always true, so the caller marks the employment as failed. The listener, when present, gets
     * the exception message.
     */
    private boolean handleWorkOrderFailed(ProxyCallbackProgressListenerWithLogger proxyPL, OutOfServiceException ex) {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(ex.getMessage());
        }
        return true;
    }

    /**
     * Applies approval and date rules for the paid line, then dates for the free-of-charge line.
     * Only when a date moved is the work order stored in a real run. With FIXEDWOREFERENCE and
     * EXTENDEDCUSTOMERSERVICE the reference's expected completion date is updated too.
     */
    private boolean checkWorkOrderDates(long webUserID, DTOWoReplacement dto, Customer customer,
            Status statusWaitForApprove, WorkOrder wo, WearerInventory wi, WorkOrderLine wol,
            WorkOrderLine wolFreeOfCharge, boolean woChanged) throws ServerArchipelException {
        if (wol != null) {
            checkPlantProductSettingsToUpdateWOStatus(webUserID, customer, statusWaitForApprove, wo, wi, wol);
            woChanged = setWorkOrderDates(dto, statusWaitForApprove, wo, wol, woChanged);
        }
        woChanged = setDatesForFreeOfCharge(wo, wolFreeOfCharge, woChanged);
        if (!dto.isTest()) {
            if (woChanged) {
                pdWorkOrder.storeInfo(wo);
                if (hasFIXEDWOREFERENCE && hasExtendedCustomerService) {
                    pdWorkOrderReferenceCustomer.updateExpectedCompleteDateForReference(wo.getExpectedCompleteDate(), dto.getWorkOrderReferenceNumberID(), customer.getID());
                }
            }
        }
        return woChanged;
    }

    /**
     * Prints the wearer line at most once per employment. The returned flag must be kept by the
     * caller, or the line would be printed again.
     */
    private boolean checkDisplayWearer(ProxyCallbackProgressListenerWithLogger proxyPL, ProcessLogFile logFile, WearerEmployment we, boolean displayWearer) throws ServerArchipelException {
        if (!displayWearer) {
            displayWearerInformation(we, proxyPL, logFile, "-");
            displayWearer = true;
        }

        return displayWearer;
    }

    /**
     * Reports an inventory with no garments to replace and returns errorMessage, which is set to a
     * web-style text only when it was still null. The inactive suffix is added when the wearer's
     * inactive date is today or earlier.
     */
    private String displayWearerInventoryInfo(CallbackObject pl, ProxyCallbackProgressListenerWithLogger proxyPL, String errorMessage,
            ProcessLogFile logFile, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
        displayWearerInventorySource(wi, 0, wi.getMaxInventory(), getProxyPL(pl, proxyPL), logFile);
        String message = res.getString("msg_repl_Wearer") + " " + we.getWearer().getWearerNumber()
                + res.getString("msg_repl__employment_number") + " "
                + we.getSequenceNumber() + " "
                + res.getString("msg_repl__no_itmes_found_for_replace");
        if (ABSDateUtils.compareSQLDates(we.getWearer().getDateInactive(), new Date(System.currentTimeMillis())) <= 0) {
            message += res.getString("msg_inactive_Wearer");
        }
        if (proxyPL != null) {
            proxyPL.setWarningMessage(message);
        }
        logFile.addLine(message);
        if (errorMessage == null) {
            errorMessage = res.getString("msg_repl_Wearer") + " "
                    + we.getWearer().getWearerNumber()
                    + res.getString("msg_repl__employment_number") + " "
                    + we.getSequenceNumber() + " "
                    + res.getString("msg_web_generatewo13");
        }
        return errorMessage;
    }

    /**
     * Loads the selection's employment only when it has no inventories in memory, so the phase-out
     * linking that follows has a list to search.
     */
    private void loadReplaceWearerInventory(ReplacementRenewal replace) throws ServerArchipelException {
        if (replace.getWearerEmployment() != null) {
            if (ABSSystemUtils.isEmpty(replace.getWearerEmployment().getWearerInventories())) {
                pdWearerEmployment.load(replace.getWearerEmployment());
            }
        }
    }

    /**
     * A phase-in inventory is added to the employment's list only when a conversion built one and
     * it was newly created rather than matched to an existing inventory.
     */
    private void addPhaseOutWearerInventory(WearerEmployment we, DTOPhaseOutWearerInventory dtoPhaseoutWi, boolean createPhaseInWi) {
        if (dtoPhaseoutWi != null && createPhaseInWi) {
            we.getWearerInventories().add(dtoPhaseoutWi.getPhaseInWearerInventory());
        }
    }

    /**
     * If the selection's employment already holds an inventory with the phase-in product and size,
     * its ID is reused and no phase-in inventory is created. The resulting flag is returned for
     * addPhaseOutWearerInventory. The selection must carry a wearer employment with loaded
     * inventories.
     */
    private boolean createDestWiWithProductConversion(ReplacementRenewal replace, WearerInventory destWi, DTOPhaseOutWearerInventory dtoPhaseoutWi, boolean createPhaseInWi) throws ServerArchipelException {
        long powiPhaseInProdID = dtoPhaseoutWi.getPhaseInWearerInventory().getProduct().getID();
        long powiPhaseInSizeID = dtoPhaseoutWi.getPhaseInWearerInventory().getSizeDefinition().getID();
        for (WearerInventory wearerInventory : replace.getWearerEmployment().getWearerInventories()) {
            if (wearerInventory.getProduct().getID() == powiPhaseInProdID && wearerInventory.getSizeDefinition().getID() == powiPhaseInSizeID) {
                dtoPhaseoutWi.getPhaseInWearerInventory().setID(wearerInventory.getID());
                createPhaseInWi = false;
                break;
            }
        }
        destWi.setID(pdWearerInventory.addWearerInventoryWithProductConversion(destWi, dtoPhaseoutWi, createPhaseInWi));
        destWi.setPhaseInProductCode(dtoPhaseoutWi.getPhaseInWearerInventory().getProduct().getCode());
        destWi.setPhaseInSizeCode(dtoPhaseoutWi.getPhaseInWearerInventory().getSizeDefinition().getCode());
        return createPhaseInWi;
    }

    /**
     * With a converted destination inventory, the replaced quantity is added to its max. For
     * example, 2 plus 3 replaced gives 5. An inventory inactive today or earlier is reopened to
     * the maximum date. Without one, only the selection's destination max is set.
     */
    private boolean updateMaxInventoryAndChangesPerWeek(ReplacementRenewal replace, long sizeStarID, int replacedQty, WearerInventory destWi, boolean updatedDestWi) throws ServerArchipelException {
        if (destWi != null) {
            // phase in new(destWearerInventory) WearerInventory
            // increase max inventory with dto qty
            destWi.setMaxInventory(destWi.getMaxInventory() + replacedQty);
            destWi.setTemporaryMaxInventory(destWi.getMaxInventory());
            if (ABSDateUtils.compareSQLDates(destWi.getDateInActive(), new Date(System.currentTimeMillis())) < 1) {
                destWi.setDateInActive(ABSDateUtils.getABSMaxDate());
            }
            pdWearerInventory.store(destWi);
            updatedDestWi = true;
        } else {
            replace.setDestMaxInventory(replacedQty);
        }
        return updatedDestWi;
    }

    /**
     * Only for in-place replacements, where no destination inventory exists. A null price with the
     * null-price flag marks all stored prices for deletion. An explicit price becomes the single
     * price to insert. Otherwise the prices are left alone.
     */
    private void setDefaultPricesForWearerInventory(ReplacementRenewal replace, WearerInventory wi, WearerInventory destWi) throws ServerArchipelException {
        if (destWi == null) {//if there is a destination inventory, then we don't need to set this
            if (replace.getDestPrice() == null && replace.isNullPrice()) {//delete price
                List<WearerInvPrice> prices = pdWearerInvPrice.loadAll(wi.getID());
                if (prices != null) {
                    Iterator<WearerInvPrice> priceIterator = prices.iterator();
                    while (priceIterator.hasNext()) {
                        WearerInvPrice wip = priceIterator.next();
                        wip.setDbFlag('D');
                    }
                }
                wi.setDefaultPrices(prices);
            } else if (replace.getDestPrice() != null) {//insert price:
                WearerInvPrice wip = replace.getDestPrice();
                wip.setDbFlag('I');

                List<WearerInvPrice> prices = new ArrayList<>();
                prices.add(wip);

                wi.setDefaultPrices(prices);
            }
        }
    }

    /**
     * load phase out wearer inventory.
     *
     * @throws Exception
     */
    private void loadPhaseOutWearerInventory(Customer customer, ReplacementRenewal replace, WearerInventory destWi) throws Exception {
        // For every inventory of the selection's employment that phases in to the destination's
        // product and size, a phase-out record is created if none exists. Inventories phasing in
        // to the selection's source product and size are linked to the destination too, but only
        // when a customer conversion leads from their product to the destination product.
        if (replace.getWearerEmployment() != null) {
            if (replace.getWearerEmployment().getWearerInventories() != null) {
                for (WearerInventory nextWi : replace.getWearerEmployment().getWearerInventories()) {
                    if (destWi.getProduct().getCode().equals(nextWi.getPhaseInProductCode())
                            && destWi.getSizeDefinition().getCode().equals(nextWi.getPhaseInSizeCode())) {
                        // phase in item found
                        try {
                            // check, phase out item already exists?
                            pdPhaseOutWearerInventory.loadInfo(new PhaseOutWearerInventory(nextWi.getID()));
                        } catch (NoDataFoundException notfoundEx) {
                            linkByPhaseOutWearerInventory(customer.getID(), nextWi, destWi, true);
                        }
                    }

                    if (replace.getProduct().getCode().equals(nextWi.getPhaseInProductCode())
                            && replace.getSize().getCode().equals(nextWi.getPhaseInSizeCode())) {
                        if (pdProductConversion.existsProductConversion(customer.getID(), nextWi.getProduct().getID(), destWi.getProduct().getID())) {
                            // link only product conv between phase out and phase in item
                            linkByPhaseOutWearerInventory(customer.getID(), nextWi, destWi, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the modification list from the selection's three slots, numbered 1 to 3. ID -2
     * leaves a slot out, -1 keeps the stored modification of that slot if any, and any other ID
     * becomes a new insert. The list ends up holding only kept or set slots.
     */
    private void setWearerInventoryModifications(ReplacementRenewal replace, WearerInventory wi) throws ServerArchipelException {
        ArrayList<WearerInventoryModification> modifications = new ArrayList<WearerInventoryModification>();
        WearerInventoryModification wim;
        for (int j = 0; j < 3; j++) {
            if (replace.getDestModification(j).getID() != -2) {
                if (replace.getDestModification(j).getID() == -1) {
                    wim = pdReplacementRenewal.getModification(wi.getID(), wi.getProduct().getID(),(short) (j + 1));
                    if (wim != null) {
                        modifications.add(wim);
                    }
                } else {
                    wim = new WearerInventoryModification(replace.getDestModification(j).getID());
                    wim.setSequenceNumber((short) (j + 1));
                    wim.setDbFlag('I');
                    modifications.add(wim);
                }
            }
        }
        wi.setAllModifications(modifications);
    }

    /**
     * Loads the customer's three optional default grades so grade determination for the new lines
     * finds them complete.
     */
    private void checkCustomerGrades(Customer customer) throws ServerArchipelException {
        if (customer.getFirstDaysGrade() != null) {
            pdQualityGrade.loadInfo(customer.getFirstDaysGrade());
        }
        if (customer.getFirstIssueGrade() != null) {
            pdQualityGrade.loadInfo(customer.getFirstIssueGrade());
        }
        if (customer.getQualityGrade() != null) {
            pdQualityGrade.loadInfo(customer.getQualityGrade());
        }
    }

    /**
     * Only with a destination inventory does the source give up the replaced quantity. For
     * example, max 5 minus 3 gives 2, floored at 0 and forced to 0 by difCircMethod 1. The old max
     * is kept unless the inventory is already marked as still to be charged with an old max set.
     * difCircMethod 2 orders the replaced quantity; method 1 orders the replaced quantity when an
     * existing destination grew, or the new destination's max otherwise.
     */
    private int setPLPCQuantity(DTOWoReplacement dto, WearerInventory wearerInventory, int replacedQty,
            WearerInventory destWi, boolean updatedDestWi, int orderedQty, ReplacementRenewal replace) throws ServerArchipelException {
        if (destWi != null) {
            // recalculate max inventory
            ProductListPerCustomer wiPLPC = pdPLPC.getFirstActiveProductListPerCustomer(
                    dto.getCustomerID(),
                    wearerInventory.getProduct().getID(),
                    -1,
                    wearerInventory.getSizeDefinition().getID(),
                    wearerInventory.getFinishingMethod().getID(),
                    null
            );
            if (ssChargeReplacedProduct) {
                // With CHARGEREPLACEDPRODUCT, billing method 1 with changes per week keeps the old
                // changes per week. Billing method 3 with inventory billing type 2 is also marked
                // still to be charged. Other combinations stay unmarked.
                if (wiPLPC.getBillingMethod() == 1 && wiPLPC.isChangesPerWeek()) {//add ChangesPerWeek
                    wearerInventory.setOldChangesPerWeek(wearerInventory.getChangesPerWeek());
                    wearerInventory.setReplStillToBeCharged("Y");
                } else if (wiPLPC.getBillingMethod() == 3
                        && wiPLPC.getInventoryBillingType() == 2) {
                    wearerInventory.setReplStillToBeCharged("Y");
                }
            }
            if (!"Y".equals(wearerInventory.getReplStillToBeCharged()) || wearerInventory.getOldMaxInventory() == -1) {
                wearerInventory.setOldMaxInventory(wearerInventory.getMaxInventory());
            }
            wearerInventory.setMaxInventory(wearerInventory.getMaxInventory() - replacedQty);
            if (wearerInventory.getMaxInventory() < 0 || difCircMethod == 1) {
                wearerInventory.setMaxInventory(0);
            }
            wearerInventory.setTemporaryMaxInventory(wearerInventory.getMaxInventory());
            if (difCircMethod == 2) {
                orderedQty = replacedQty;
            } else if (difCircMethod == 1) {
                orderedQty = updatedDestWi ? replacedQty : destWi.getMaxInventory();
            }
        } else {
            // Without a destination inventory, difCircMethod 2 orders the circulating quantity
            // when it exceeds max, else the replaced quantity. Method 1 orders the full max, or
            // the lowered destination max for a decrease renewal. Method 0 keeps the quantity
            // passed in.
            if (difCircMethod == 2) {
                orderedQty = wearerInventory.getCircInventory() > wearerInventory.getMaxInventory()
                        ? wearerInventory.getCircInventory() : replacedQty;
            } else if (difCircMethod == 1) {
                orderedQty = wearerInventory.getMaxInventory();
                if (isReplacementRenewalAndDecreaseOfInventory(replace, wearerInventory)) {
                    orderedQty = replace.getDestMaxInventory();
                }
            }
        }
        return orderedQty;
    }

    /**
     * A null destination product, size or finishing method means the same as the source. For
     * example, only a new size that differs from the inventory's gives false.
     */
    private boolean isSameProductSizeAndFinishingMethodToReplace(ReplacementRenewal replace, WearerInventory wearerInventory) {
        return (replace.getDestProduct() == null || replace.getDestProduct().getID() == wearerInventory.getProduct().getID())
                && (replace.getDestSize() == null || replace.getDestSize().getID() == wearerInventory.getSizeDefinition().getID())
                && (replace.getDestFinishingMethod() == null || replace.getDestFinishingMethod().getID() == wearerInventory.getFinishingMethod().getID());
    }

    /**
     * True for a renewal that keeps product, size and finishing method and sets a positive
     * destination max no larger than the current max. For example, 3 against 5 is true; 0 or 6 is
     * false.
     */
    private boolean isReplacementRenewalAndDecreaseOfInventory(ReplacementRenewal replace, WearerInventory wearerInventory) {
        return isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory)
                && replace.getDestMaxInventory() > 0
                && replace.getDestMaxInventory() <= wearerInventory.getMaxInventory();
    }

    /**
     * Adds the free-of-charge line to the work order. A line date equal to the maximum date counts
     * as unset. Otherwise the work order takes the line's date when it is later, or when the work
     * order's own date is still the maximum.
     */
    private boolean setDatesForFreeOfCharge(WorkOrder wo, WorkOrderLine wolFreeOfCharge, boolean woChanged) {
        if (wolFreeOfCharge != null) {
            wo.getAllWorkOrderLines().add(wolFreeOfCharge);
            // a line date equal to ABSMaxDate is ignored; otherwise keep the latest date
            if (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getExpectedDate(), ABSDateUtils.getABSMaxDate()) != 0) {
                if (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getExpectedDate(), wo.getExpectedCompleteDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getExpectedCompleteDate(), ABSDateUtils.getABSMaxDate()) == 0) {
                    wo.setExpectedCompleteDate(wolFreeOfCharge.getExpectedDate());
                    woChanged = true;
                }
            }
            if (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0
                    && (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getInternalShippingDate(), wo.getInternalShippingDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) == 0)) {
                wo.setInternalShippingDate(wolFreeOfCharge.getInternalShippingDate());
                woChanged = true;
            }

        }
        return woChanged;
    }

    private boolean setWorkOrderDates(DTOWoReplacement dto, Status statusWaitForApprove, WorkOrder wo, WorkOrderLine wol, boolean woChanged) throws ServerArchipelException {
        if (statusWaitForApprove != null) {
            // While the work order has the waiting-for-approval status, the line's dates are
            // parked at the maximum date (and stored in real runs). They therefore leave the work
            // order dates unchanged.
            if (statusWaitForApprove.equals(wo.getStatus())) {
                wol.setExpectedDate(ABSDateUtils.getABSMaxDate());
                wol.setInternalShippingDate(ABSDateUtils.getABSMaxDate());

                if (!dto.isTest()) {
                    pdWorkOrderLine.storeInfo(wol);
                }
            }
        }

        wo.getAllWorkOrderLines().add(wol);
        // a line date equal to ABSMaxDate is ignored; otherwise keep the latest date
        if (ABSDateUtils.compareSQLDates(wol.getExpectedDate(), ABSDateUtils.getABSMaxDate()) != 0) {
            // Example: work order expected 10 May, line expected 14 May, so the work order moves
            // to 14 May. A line date of 8 May leaves it, unless the work order date is still the
            // maximum date.
            if (ABSDateUtils.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getExpectedCompleteDate(), ABSDateUtils.getABSMaxDate()) == 0) {
                wo.setExpectedCompleteDate(wol.getExpectedDate());
                woChanged = true;
            }
        }
        if (ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0
                && (ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(), wo.getInternalShippingDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) == 0)) {
            wo.setInternalShippingDate(wol.getInternalShippingDate());
            woChanged = true;
        }

        return woChanged;
    }


    /**
     * Only for web users without central stock, customers with auto-approval, and work orders not
     * yet approved by the customer. If the plant setting cannot be loaded, its defaults apply. A
     * plant minimum above 0 is compared with the ordered quantity (minimum 10, ordered 12 means
     * wait for approval). With a plant minimum of 0 the product minimum is used instead (5,
     * ordered 6 means wait).
     */
    private void checkPlantProductSettingsToUpdateWOStatus(long webUserID, Customer customer, Status statusWaitForApprove,
            WorkOrder wo, WearerInventory wi, WorkOrderLine wol) throws ServerArchipelException {
        if (webUserID > 0 && !hasCentralStock) {
            if (customer.getCustomerInternetOptions() != null && customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1) {
                if (wo.getiApprovedByCustomer() != 1) {
                    PlantProductSettings pps = new PlantProductSettings();
                    pps.setProduct(wi.getProduct());
                    pps.setPlant(session.getCurrentBusinessUnit().getPlant());
                    try {
                        pdPlantProductSettings.load(pps);
                    } catch (NoDataFoundException notfoundEx) {
                    }

                    if (pps.getMinApprovalQty() > 0 && wol.getQuantityOrdered() > pps.getMinApprovalQty()
                            || pps.getMinApprovalQty() == 0 && wol.getProduct().getMinApprovalQty() > 0
                            && wol.getQuantityOrdered() > wol.getProduct().getMinApprovalQty()) {
                        wo.setStatus(statusWaitForApprove);
                        pdWorkOrder.updateWorkOrderStatus(wo);
                    }
                }
            }
        }
    }

    /**
     * Central stock only: a processing stockroom that does not service the work order's BU is
     * reported, but the run continues.
     */
    private String checkForServicingBU(ProxyCallbackProgressListenerWithLogger proxyPL, String errorMessage,
            ProcessLogFile logFile, WorkOrder wo) throws ServerArchipelException {
        if (hasCentralStock && wo.getProcessingStockRoom() != null) {
            boolean isServicingBU = pdStockRoom.isBUServicingStockroom(wo.getProcessingStockRoom().getID(), wo.getBusinessUnit().getID());
            if (!isServicingBU) {
                String message = res.getString("msg_repl_Processing_stockroom") + " "
                        + wo.getProcessingStockRoom().getCode() + " "
                        + res.getString("msg_repl_does_not_service_BU");
                if (proxyPL != null) {
                    proxyPL.setErrorMessage(message);
                }
                if (errorMessage == null) {
                    errorMessage = message + res.getString("msg_web_generatewo3");
                }
                logFile.addLine(message);
            }
        }
        return errorMessage;
    }

    /**
     * The proxy is returned only when the caller passed a callback. With a caller-supplied proxy
     * and no callback, these display rows go to the log file only.
     */
    private ProxyCallbackProgressListenerWithLogger getProxyPL(CallbackObject pl, ProxyCallbackProgressListenerWithLogger proxyPL) {
        if (pl != null) {
            return proxyPL;
        }
        return null;
    }

    /**
     * Flags the non unique items for replacement
     */
    private int updateAllNonUniqueItems(DTOWoReplacement dto, Flag flag, ReplacementRenewal replace, WearerInventory wi, List<NonUniqueItem> nonUniques, boolean replacedItemWasRaged, WorkOrderLine wol, int noOfItems) throws ServerArchipelException {
        // Skipped for order-only selections. Items are flagged up to the count, or all of them for
        // a full replacement with marked items. In ragged mode the count is reset to 1 for every
        // item and the limit is never checked, so all found items are flagged. Flagged items are
        // cut from the front of the caller's list, and the remaining count is returned.
        if (nonUniques != null && !replace.isOrderOnlyNoReplace()) {
            int index = 0;
            //flag all items marked for replacement when not replacing only a quantity
            int noOfItemsToFlagForNonUI = shouldFlagAllItemsMarkedForReplacement(replace) ? nonUniques.size() : noOfItems;
            for (NonUniqueItem nui : nonUniques) {
                if (replacedItemWasRaged) {
                    noOfItems = 1;
                } else if (index >= noOfItemsToFlagForNonUI) {
                    break;
                }
                noOfItems = setFlagForReplacementAndCreateMBYO(dto, flag, wi, wol, noOfItems, nui);
                index++;
            }

            //remove replaced non unique items
            nonUniques.subList(0, index).clear();

            return noOfItems;
        }
        return noOfItems;
    }

    /**
     * Flags the unique items for replacement
     */
    private int updateAllUniqueItems(boolean searchForDamageScanFlag, DTOWoReplacement dto, Flag damageScanFlag, Flag flagShowOnRepl, Flag flag,
            ReplacementRenewal replace, WorkOrder wo, WearerInventory wi, List<UniqueItemNonPool> uniques, WorkOrderLine wol, WorkOrderLine wolFreeOfCharge, int noOfItems) throws ServerArchipelException {
        //flag all items marked for replacement when not replacing only a quantity
        int noOfItemsToFlagForUI = uniques != null && shouldFlagAllItemsMarkedForReplacement(replace) ? uniques.size() : noOfItems;
        // Unique items are flagged unless they are ragged after replacement, quantity-only with
        // replace option 1, or order-only. A missing activate flag is read from
        // ACTIVATEREPLACEMENTFLAG into the dto, so later calls reuse it. Only activate flag 1
        // (outside damage-scan mode) lowers the returned count, so with other flags the non-unique
        // pass gets the full count.
        if (!dto.isRagAfterReplacement() && (!replace.isReplaceOnlyQty() || replace.getReplaceOption() != 1) && !replace.isOrderOnlyNoReplace()) {

            if (uniques != null) {
                if (dto.getActivateFlag() <= 0) {
                    dto.setActivateFlag(getIntSettingValue("ACTIVATEREPLACEMENTFLAG"));
                }
                Iterator<UniqueItemNonPool> it = uniques.iterator();
                int index;
                // Stops at the count computed before the loop. For example, a count of 2 with 3
                // uniques flags the first two and leaves the third for a possible return pass.
                for (index = 0; it.hasNext() && index < noOfItemsToFlagForUI; ++index) {
                    UniqueItemNonPool uinp = it.next();
                    UniqueItemFlag uif = prepareUniqueItemFlag(flag, uinp);
                    // Activate flag 1 starts the flag today. Any other value sets the start date
                    // to the maximum date.
                    if (dto.getActivateFlag() == 1) {
                        uif.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                        if (!searchForDamageScanFlag) {
                            noOfItems--;
                        }
                    } else {
                        uif.setStartDate(ABSDateUtils.getABSMaxDate());
                    }

                    String descr = setUIFlagFreeTextAndGetReasonCodeDesc(dto.getReasonCode(), dto.getReasonCodeFreeOfCharge(), wo, uinp, uif);

                    // MERCHANDISEBUYOUTCHARGE creates a buyout charge per item that the company
                    // owns, using the regular reason code.
                    if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
                        // create MBYO only for company owned items

                        if (flag.getID() == uif.getID() && !uinp.isCustomerOwned()) {
                            // the MBYO use here is controlled by the module
                            MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                            mbyoProcessing.createUniqueMBYOForReplacement(dto.getCustomerID(), wi, uinp, uif, dto.getReasonCode());
                        }
                    }
                    List<UniqueItemFlag> allflags = new ArrayList<>();
                    allflags.add(uif);

                    // Damage-scan mode stores a second flag per item with the same start date rule
                    // and free text.
                    if (searchForDamageScanFlag) {
                        UniqueItemFlag uniqueItemDamageScanFlag = prepareUniqueItemFlag(damageScanFlag, uinp);
                        if (dto.getActivateFlag() == 1) {
                            uniqueItemDamageScanFlag.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                        } else {
                            uniqueItemDamageScanFlag.setStartDate(ABSDateUtils.getABSMaxDate());
                        }

                        setUIFlagFreeTextAndGetReasonCodeDesc(dto.getReasonCode(), dto.getReasonCodeFreeOfCharge(), wo, uinp, uniqueItemDamageScanFlag);
                        allflags.add(uniqueItemDamageScanFlag);
                    }

                    if (!dto.isTest()) {
                        // Activate flags 2 and 3 also store the show-on-replacement flag, dated
                        // today, with a free text that uses the free-of-charge reason code for
                        // free extra garments. Like the others, the text is cut to 80 characters.
                        if (dto.getActivateFlag() == 2 || dto.getActivateFlag() == 3) {
                            UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagShowOnRepl.getID());
                            uniqueItemFlag.setCode(flagShowOnRepl.getCode());
                            uniqueItemFlag.setAllDescriptions(flagShowOnRepl.getAllDescriptions());
                            uniqueItemFlag.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                            uniqueItemFlag.setSystemUserID(session.getSysUserProfile().getID());
                            uniqueItemFlag.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
                            uniqueItemFlag.setUniqueItemID(uinp.getID());
                            if (pdUniqueItemFlag.existsFlagForUniqueItem(flagShowOnRepl.getID(), uinp.getID())) {
                                // update flag
                                uniqueItemFlag.setDbFlag('U');
                            } else {
                                // insert flag
                                uniqueItemFlag.setDbFlag('I');
                            }
                            if (uinp.isFreeExtraGarment() && dto.getReasonCodeFreeOfCharge() != null) {
                                uniqueItemFlag.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber()
                                        + ">,<" + dto.getReasonCodeFreeOfCharge().getCode() + " " + descr
                                        + "> " + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
                            } else {
                                uniqueItemFlag.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber()
                                        + ">,<" + dto.getReasonCode().getCode() + " " + descr
                                        + "> " + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
                            }
                            if (uniqueItemFlag.getFreeText().length() > 80) {
                                uniqueItemFlag.setFreeText(uniqueItemFlag.getFreeText().substring(0, 80));
                            }
                            allflags.add(uniqueItemFlag);
                        }

                        // Items that are free extra garments (with a free-of-charge reason code
                        // and line) point to the free-of-charge line; all others point to the paid
                        // line when one exists. The owning work order gets the returned timestamp
                        // and the current user.
                        pdUniqueItemFlag.storeAll(uinp.getID(), allflags);
                        if (dto.getReasonCodeFreeOfCharge() != null && uinp.isFreeExtraGarment() && wolFreeOfCharge != null) {
                            // FOC
                            pdUniqueItemFlag.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uinp.getID(), "REPLACEMENTWORKORDERLINE_ID", wolFreeOfCharge.getID(), 2);
                            wolFreeOfCharge.getWorkOrder().setTimestamp(pdUniqueItem.updateReplacementWoForUI(wolFreeOfCharge.getWorkOrder().getID(), uinp.getID()));
                            wolFreeOfCharge.getWorkOrder().setSystemUserID(getSysUserID());
                        } else {
                            if (wol != null) {
                                pdUniqueItemFlag.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", uinp.getID(), "REPLACEMENTWORKORDERLINE_ID", wol.getID(), 2);
                                wol.getWorkOrder().setTimestamp(pdUniqueItem.updateReplacementWoForUI(wol.getWorkOrder().getID(), uinp.getID()));
                                wol.getWorkOrder().setSystemUserID(getSysUserID());
                            }
                        }
                        // With BATCHJOB and NODELIVERYREASONS a replacement link is also created
                        // per item. A ServerArchipelException from that create is ignored.
                        if (hasBatchJob && hasModuleNODELIVERYREASONS) {
                            WorkOrderLineReplacement wolr = new WorkOrderLineReplacement();
                            if (dto.getReasonCodeFreeOfCharge() != null && uinp.isFreeExtraGarment() && wolFreeOfCharge != null) {
                                wolr.setWorkOrderLine(wolFreeOfCharge);
                            } else {
                                if (wol != null) {
                                    wolr.setWorkOrderLine(wol);
                                }
                            }
                            wolr.setUniqueItemLink(new UniqueItemLink(uinp.getID()));
                            wolr.setReplacementUniqueitemLink(null);
                            try {
                                pdWorkOrderLineReplacement.create(wolr);
                            } catch (ServerArchipelException e) {
                            }
                        }
                    }
                }
                // Removes the flagged items from the front of the caller's list, so a following
                // return pass only sees unflagged items.
                uniques.subList(0, index).clear();
            }
        }
        return noOfItems;
    }

    /**
     * True when the user picked specific non-unique or unique items on the selection.
     */
    private boolean hasItemsMarkedForReplace(ReplacementRenewal replace) {
        return !ABSSystemUtils.isEmpty(replace.getNonUniqueIDs()) || !ABSSystemUtils.isEmpty(replace.getUniqueIDs());
    }

    /**
     * Flags up to noItems unique items for return, each starting today, and returns the count not
     * used. For example, 2 requested with 3 items flags two and returns 0. Buyout charges follow
     * the module and ownership rules, and flags are stored only in real runs.
     */
    private int updateAllUniqueItemsForReturn(DTOWoReplacement dto, Flag flag, WearerInventory wearerInventory,
            List<UniqueItemNonPool> uniques, int noItems) throws ServerArchipelException {
        if (!ABSSystemUtils.isEmpty(uniques)) {
            Iterator<UniqueItemNonPool> uniquesIterator = uniques.iterator();
            for (; uniquesIterator.hasNext() && noItems > 0; --noItems) {
                UniqueItemNonPool uniqueItemNonPool = uniquesIterator.next();
                UniqueItemFlag uif = prepareUniqueItemFlag(flag, uniqueItemNonPool);
                uif.setStartDate(new java.sql.Date(System.currentTimeMillis()));

                if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && flag.getID() == uif.getID()
                        && !uniqueItemNonPool.isCustomerOwned()) {// create MBYO only for company owned items
                    // the MBYO use here is controlled by the module
                    MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                    mbyoProcessing.createUniqueMBYOForReplacement(dto.getCustomerID(), wearerInventory, uniqueItemNonPool, uif, dto.getReasonCode());
                }
                List<UniqueItemFlag> allflags = new ArrayList<>();
                allflags.add(uif);
                if (!dto.isTest()) {
                    pdUniqueItemFlag.storeAll(uniqueItemNonPool.getID(), allflags);
                }
            }
        }
        return noItems;
    }

    /**
     * Gives up to noItems non-unique items the return flag, starting today, and returns what is
     * left. A buyout charge is skipped when the inventory trigger of the item's reason code is 9.
     * Items are stored only in real runs.
     */
    private int updateAllNonUniqueItemsForReturn(DTOWoReplacement dto, Flag flagForReturn, WearerInventory wearerInventory,
            List<NonUniqueItem> nonUniques, int noItems) throws ServerArchipelException {
        if (!ABSSystemUtils.isEmpty(nonUniques)) {
            Iterator<NonUniqueItem> nonUniquesIterator = nonUniques.iterator();
            for (; nonUniquesIterator.hasNext() && noItems > 0; --noItems) {
                NonUniqueItem nonUniqueItemNonPool = nonUniquesIterator.next();
                nonUniqueItemNonPool.setFlag(flagForReturn);
                nonUniqueItemNonPool.setFlagStartDate(new java.sql.Date(System.currentTimeMillis()));
                if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)
                        && 9 != pdReasonCode.getInventoryTrigger(nonUniqueItemNonPool.getReasonCode().getID())) {
                    MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
                    mbyoProcessing.createNonUniqueMBYOForReplacement(dto.getCustomerID(), wearerInventory, nonUniqueItemNonPool, dto.getReasonCode());
                }
                if (!dto.isTest()) {
                    pdNonUniqueItem.store(nonUniqueItemNonPool);
                }
            }
        }
        return noItems;
    }

    /**
     * @param replacedQty the new max inventory
     * @param wiOld       the existing wearer inventory, updated and stored as destination
     */
    private WearerInventory updateDestWearerInventory(int replacedQty, WearerInventory wiOld) throws ServerArchipelException {
        // Reuses the existing inventory object as the destination with the given max. If it had
        // max 0 and now gets a positive quantity, its still-to-be-charged mark is cleared. It is
        // stored right away.
        int oldMaxInventory = wiOld.getMaxInventory();
        WearerInventory destWi = wiOld;
        destWi.setMaxInventory(replacedQty);
        destWi.setTemporaryMaxInventory(destWi.getMaxInventory());

        //an inventory with no max inventory that gets quantity again is no longer still to be charged
        if (oldMaxInventory == 0
                && replacedQty > 0) {
            destWi.setReplStillToBeCharged(null);
        }

        pdWearerInventory.store(destWi);
        return destWi;
    }

    /**
     * Gives one non-unique item the replacement flag and links it to the paid line (which may be
     * null). The count goes down but never below 0. Storage is skipped in test runs, while the
     * buyout charge follows the same reason-code rule as the return pass.
     */
    private int setFlagForReplacementAndCreateMBYO(DTOWoReplacement dto, Flag flag, WearerInventory wi,
            WorkOrderLine wol, int noItems, NonUniqueItem nui) throws ServerArchipelException {
        nui.setFlag(flag);
        if (dto.getActivateFlag() == 1) {
            nui.setFlagStartDate(new java.sql.Date(System.currentTimeMillis()));
        } else {
            nui.setFlagStartDate(ABSDateUtils.getABSMaxDate());
        }
        if (noItems > 0) {
            --noItems;
        }

        nui.setReplacementWorkOrderLine(wol);
        if (!dto.isTest()) {
            pdNonUniqueItem.store(nui);
        }

        if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)
                && 9 != pdReasonCode.getInventoryTrigger(nui.getReasonCode().getID())) {
            // the MBYO use here is controlled by the module
            MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
            mbyoProcessing.createNonUniqueMBYOForReplacement(dto.getCustomerID(), wi, nui, dto.getReasonCode());
        }
        return noItems;
    }

    /**
     * Reports to the listener and the log, and returns the first error message of the run: an
     * existing errorMessage is never replaced.
     */
    private String composeErrorMessage(ProxyCallbackProgressListenerWithLogger proxyPL, String errorMessage, ProcessLogFile logFile, String message) throws ServerArchipelException {
        if (proxyPL != null) {
            proxyPL.setErrorMessage(message);
        }
        logFile.addLine(message);
        if (errorMessage == null) {
            errorMessage = message;
        }
        return errorMessage;
    }

    /**
     * Free text is prefix, work order number, then reason code and description, then the entry
     * date, cut to 80 characters. For example, a 95-character text keeps its first 80. The
     * free-of-charge reason code is used only for free extra garments when it is given. The
     * description is returned, "" when none exists in the session language.
     */
    private String setUIFlagFreeTextAndGetReasonCodeDesc(ReasonCode reasonCode, ReasonCode reasonCodeFreeOfCharge, WorkOrder wo, UniqueItemNonPool uinp, UniqueItemFlag uif) {
        String descr = "";
        if (uinp.isFreeExtraGarment() && reasonCodeFreeOfCharge != null) {
            if (reasonCodeFreeOfCharge.getDescription(session.getCurrentLanguage()) != null) {
                descr = reasonCodeFreeOfCharge.getDescription(session.getCurrentLanguage()).getDescription();
            }
            uif.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber()
                    + ">,<" + reasonCodeFreeOfCharge.getCode() + " " + descr + "> "
                    + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
        } else {
            if (reasonCode.getDescription(session.getCurrentLanguage()) != null) {
                descr = reasonCode.getDescription(session.getCurrentLanguage()).getDescription();
            }
            uif.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber()
                    + ">,<" + reasonCode.getCode() + " " + descr + "> "
                    + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
        }
        if (uif.getFreeText().length() > 80) {
            uif.setFreeText(uif.getFreeText().substring(0, 80));
        }
        return descr;
    }

    /**
     * Marks the flag for update when the item already has this flag and for insert otherwise, so
     * storing twice does not duplicate it.
     */
    private UniqueItemFlag prepareUniqueItemFlag(Flag flag, UniqueItemNonPool uinp) throws ServerArchipelException {
        UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
        uif.setFlagType(flag.getFlagType());
        if (pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), uinp.getID())) {
            // update flag
            uif.setDbFlag('U');
        } else {
            // insert flag
            uif.setDbFlag('I');
        }
        return uif;
    }

    /**
     * This method checks for the product conversion and builds
     * the DTOPhaseOutWearerInventory needed if there is a alternative phase in size
     *
     * @param phaseOutWi,         the wearerinventory that is involved in replacement and product conversion
     * @param alternativeSizeID,  ID of the alternative size to be used for phase in(automatically is used the size from productconversionsize)
     * @param alternativeEmblemTemplateID, ID of the alternative EmblemTemplate
     * @return a dto that will be used for creation of both PhaseOutWearerInventory and PhaseInWearerInventory, if there is
     * a alternative different size, both will include this
     */
    private DTOPhaseOutWearerInventory buildPhaseOutWearerInventoryDTO(WearerInventory phaseOutWi, long alternativeSizeID, long alternativeEmblemTemplateID) throws ServerArchipelException {
        // Finds the customer's product conversion for the phase-out product. The phase-in size is
        // the alternative size, else the conversion size's destination, else -1. The finishing
        // method comes from the conversion line's destination list entry, else -1. A copy with all
        // quantities at 0 becomes the phase-in inventory, and the pair is added to the employment.
        // Without a conversion, null is returned.
        long custID = phaseOutWi.getWearerEmployment().getWearer().getCustomer().getID();
        long prodID = phaseOutWi.getProduct().getID();
        long sizeID = phaseOutWi.getSizeDefinition().getID();
        long finMethID = phaseOutWi.getFinishingMethod().getID();
        DTOProductConversion dtoProdConv = null;
        ProductConversionSize pcSize = null;
        long destSizeID = -1;
        long destFmID = -1;
        EmblemTemplate destEmblemTemplate = null;
        DTOPhaseOutWearerInventory dtoPhaseOutWi = null;
        try {
            dtoProdConv = pdProductConversion.getProductConversionDTOByCheckingType(custID, prodID, true, -1, false);
            if (dtoProdConv != null) {
                pcSize = pdProductConversionSize.getProductConversionSize(dtoProdConv.getID(), sizeID);
                destSizeID = alternativeSizeID != -1 ? alternativeSizeID : (pcSize != null ? (pcSize.getDestinationSizeDefinition() != null ? pcSize.getDestinationSizeDefinition().getID() : -1) : -1);
                ProductListPerCustomer sourcePLPC = pdPLPC.getProductListPerCustomer(null, custID, prodID, sizeID, finMethID, -1, false, true);
                ProductConversionLine pcLine = pdProductConversionLine.getProductLineToConvertTo(sourcePLPC.getID(), -1);
                if (pcLine != null) {
                    destFmID = (pcLine.getDestinationPLPC().getFinishingMethod() != null ? pcLine.getDestinationPLPC().getFinishingMethod().getID() : -1);
                }
                WearerInventory phaseInWi = (WearerInventory) phaseOutWi.makeCopy();
                if (phaseInWi != null) {
                    phaseInWi.setProduct(new Product(dtoProdConv.getProductID()));
                    pdProduct.load(phaseInWi.getProduct());
                    phaseInWi.setSizeDefinition(new SizeDefinition(destSizeID));
                    pdSizeDefinition.load(phaseInWi.getSizeDefinition());
                    phaseInWi.setFinishingMethod(new FinishingMethod(destFmID));
                    pdFinishingMethod.load(phaseInWi.getFinishingMethod());
                    phaseInWi.setMaxInventory(0);
                    phaseInWi.setMaxFreeOfCharge(0);
                    phaseInWi.setCircInventory(0);
                    phaseInWi.setFreeOfChargeQty(0);
                    phaseInWi.setChangesPerWeek(0);
                    phaseInWi.setDateActive(dtoProdConv.getStartDate());
                    // An explicit alternative emblem template wins. Otherwise the conversion's
                    // template is used when its ID is positive, else none.
                    destEmblemTemplate = alternativeEmblemTemplateID != -1 ? new EmblemTemplate(alternativeEmblemTemplateID) :
                            (dtoProdConv.getEmblemTemplateID()>0 ? new EmblemTemplate(dtoProdConv.getEmblemTemplateID()) : null);
                    phaseInWi.setEmblemTemplate(destEmblemTemplate);
                    dtoPhaseOutWi = new DTOPhaseOutWearerInventory();
                    dtoPhaseOutWi.setPhaseOutWearerInventory(phaseOutWi);
                    dtoPhaseOutWi.setPhaseInWearerInventory(phaseInWi);
                    // The conversion size is attached only when its destination is the chosen
                    // size. An alternative size that differs from it drops the conversion size.
                    dtoPhaseOutWi.setProductConversionSize((pcSize != null && pcSize.getDestinationSizeDefinition() != null && pcSize.getDestinationSizeDefinition().getID() == destSizeID ? pcSize : null));

                    phaseOutWi.getWearerEmployment().getWearerInventoriesForProductConversion().add(dtoPhaseOutWi);
                }
            }
        } catch (Exception Ex) {
            ExceptionHandlerServer.handle(Ex, session.getSysUserProfile().getName());
        }
        return dtoPhaseOutWi;
    }

    /**
     * Automatically create new phase out wearer inventory item which
     * is linked with a specific wearer
     *
     * @param customerID
     * @param sourceWi      phase out wearer inventory which gives
     *                      the information for the creation
     * @param destinationWi phase in wearer inventory which is
     *                      linked with the phase out wearer inventory by its ID
     */
    private void linkByPhaseOutWearerInventory(long customerID, WearerInventory sourceWi,
                                               WearerInventory destinationWi, boolean createPowi) throws Exception {
        // Builds a phase-out record on the source inventory's ID that points to the destination. A
        // conversion size is attached only when its destination size equals the source size. The
        // source gets the destination's product and size codes for the matching done in
        // loadPhaseOutWearerInventory. createPowi chooses between creating a new record and
        // storing an existing one.
        PhaseOutWearerInventory storePowi = new PhaseOutWearerInventory(sourceWi.getID());
        storePowi.setPhaseInWearerInventory(destinationWi);
        ProductConversionSize newPcs = null;
        DTOProductConversion pc = pdProductConversion.getProductConversionDTOByCheckingType(customerID, sourceWi.getProduct().getID(), true, -1, false);
        if (pc != null) {
            ProductConversionSize pcs = pdProductConversionSize.getProductConversionSize(pc.getID(), sourceWi.getSizeDefinition().getID());
            if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == sourceWi.getSizeDefinition().getID()) {
                newPcs = pcs;
            }
        }
        storePowi.setProductConversionSize(newPcs);
        // fill transient fields for cross check
        if (destinationWi.getProduct() != null && destinationWi.getProduct().getCode() != null) {
            sourceWi.setPhaseInProductCode(destinationWi.getProduct().getCode());
        }
        if (destinationWi.getSizeDefinition() != null && destinationWi.getSizeDefinition().getCode() != null) {
            sourceWi.setPhaseInSizeCode(destinationWi.getSizeDefinition().getCode());
        }
        if (createPowi) {
            pdPhaseOutWearerInventory.create(storePowi);
        } else {
            pdPhaseOutWearerInventory.store(storePowi);
        }
    }

    private boolean setDestinationProductAsConvertedProduct(ReplacementRenewal replace, long customerID, Date requestedDate) throws ServerArchipelException {
        // Needs a source product and either a source or a destination size. The source size is
        // preferred, and a missing finishing method is passed as -1.
        if ((replace == null)
                || (replace != null && replace.getProduct() == null)
                || (replace != null && replace.getProduct() != null && replace.getSize() == null && replace.getDestSize() == null)) {
            return false;
        }
        long product_id = replace.getProduct().getID();
        long size_id = (replace.getSize() != null) ? replace.getSize().getID() : replace.getDestSize().getID();
        long finishing_id = (replace.getFinishingMethod() != null) ? replace.getFinishingMethod().getID() : -1;

        ProductListPerCustomer sourcePLPC = pdPLPC.getProductListPerCustomer(null, customerID, product_id, size_id, finishing_id, -1, false, true);
        if (sourcePLPC == null) {
            return false;
        }

        // A conversion applies only when its status is 1 and its start date is on or before the
        // requested date. For example, a start date after the requested date returns false and
        // leaves the destination fields untouched.
        ProductConversionLine conversionLine = pdProductConversionLine.getProductLineToConvertTo(sourcePLPC.getID(), -1);
        if (conversionLine != null) {
            ProductConversion productConversion = conversionLine.getProductConversion();

            if (productConversion.getStatus() != 1) {
                return false;
            }
            pdPLPC.loadInfo(conversionLine.getDestinationPLPC());

            // check for active productConversion
            if (ABSDateUtils.compareSQLDates(productConversion.getStartDate(), requestedDate) <= 0) {

                replace.setDestProduct(productConversion.getDestinationProduct());

                // The destination size comes from the conversion's size mapping, taking the
                // selection's wearer inventory ID into account.
                long sizeToConvertTo = pdProductConversionSize.getSizeToConvertTo(productConversion.getID(), size_id, replace.getWearerInventoryId());
                replace.setDestSize(new SizeDefinition(sizeToConvertTo));
                pdSizeDefinition.loadInfo(replace.getDestSize());

                replace.setDestFinishingMethod(conversionLine.getDestinationPLPC().getFinishingMethod());
                pdFinishingMethod.loadInfo(replace.getDestFinishingMethod());

                replace.setDestStartDate(productConversion.getStartDate());
                return true;
            }

        }
        return false;
    }

    /**
     * Each destination field is taken from the selection when set, otherwise from the source. For
     * emblem template, special grade and season, a positive ID sets them, a non-positive ID clears
     * them, and null copies the source. Quantities start at 0 except max inventory. Dates are
     * clamped to the wearer's active period, and a dispense credit of -999 keeps the source value.
     */
    private WearerInventory createDestinationWearerInventory(WearerInventory wi, WearerEmployment we, ReplacementRenewal replace, int replacedQty) throws ServerArchipelException {
        WearerInventory destWi = new WearerInventory();
        destWi.setWearerEmployment(we);
        destWi.setProduct(replace.getDestProduct() == null ? wi.getProduct() : replace.getDestProduct());
        destWi.setSizeDefinition(replace.getDestSize() == null ? wi.getSizeDefinition() : replace.getDestSize());
        destWi.setFinishingMethod(replace.getDestFinishingMethod() == null ? wi.getFinishingMethod() : replace.getDestFinishingMethod());
        if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() > 0) {
            destWi.setEmblemTemplate(replace.getDestEmblemTemplate());
        } else if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() <= 0) {
            destWi.setEmblemTemplate(null);
        } else {
            destWi.setEmblemTemplate(wi.getEmblemTemplate());
        }

        if (replace.getDestSpecialGrade() != null && replace.getDestSpecialGrade().getID() > 0) {
            destWi.setSpecialGrade(replace.getDestSpecialGrade());
        } else if (replace.getDestSpecialGrade() != null && replace.getDestSpecialGrade().getID() <= 0) {
            destWi.setSpecialGrade(null);
        } else {
            destWi.setSpecialGrade(wi.getSpecialGrade());
        }
        destWi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge());
        destWi.setChangesPerWeek(replace.getDestChangesPerWeek() > 0 ? replace.getDestChangesPerWeek() : wi.getChangesPerWeek());
        destWi.setCircInventory(0);
        destWi.setFreeOfChargeQty(0);
        // difCircMethod 2 sizes the destination by the replaced quantity. Otherwise a positive
        // destination max wins, else the source max. For example, destination 0 with source 4
        // gives 4.
        destWi.setMaxInventory(difCircMethod == 2 ? replacedQty : (replace.getDestMaxInventory() > 0 ? replace.getDestMaxInventory() : wi.getMaxInventory()));
        destWi.setTemporaryMaxInventory(destWi.getMaxInventory());
        java.sql.Date startDate = replace.getDestStartDate() == null ? wi.getDateActive() : replace.getDestStartDate();
        // A start date before the wearer became active moves to the wearer's start. Likewise, an
        // end date after the wearer's inactive date is cut back to it.
        if (ABSDateUtils.compareSQLDates(startDate, we.getWearer().getDateActive()) < 0) {
            startDate = we.getWearer().getDateActive();
        }
        destWi.setDateActive(startDate);
        java.sql.Date endDate = replace.getDestEndDate() == null ? wi.getDateInActive() : replace.getDestEndDate();
        if (ABSDateUtils.compareSQLDates(endDate, we.getWearer().getDateInactive()) > 0) {
            endDate = we.getWearer().getDateInactive();
        }
        destWi.setDateInActive(endDate);
        destWi.setSwingSuitStatus(wi.getSwingSuitStatus());
        if (replace.getDestSeason() != null && replace.getDestSeason().getID() > 0) {
            destWi.setSeason(replace.getDestSeason());
        } else if (replace.getDestSeason() != null && replace.getDestSeason().getID() <= 0) {
            destWi.setSeason(null);
        } else {
            destWi.setSeason(wi.getSeason());
        }
        destWi.setReturnedQty(0);
        destWi.setQtyToBeReturnedDecreaseMax(0);
        destWi.setQtyToBeReturnedReplacement(0);

        destWi.setTemporaryRentStopStartDate(wi.getTemporaryRentStopStartDate());
        destWi.setTemporaryRentStopEndDate(wi.getTemporaryRentStopEndDate());
        destWi.setRemark(wi.getRemark());
        if (replace.getDestDispenseCredit() != -999) {
            destWi.setDispenseCredit(replace.getDestDispenseCredit());
        } else {
            destWi.setDispenseCredit(wi.getDispenseCredit());
        }
        destWi.setPersonalizedGarment(wi.isPersonalizedGarment());

        //Modifications for the destWearerInventory
        ArrayList<WearerInventoryModification> modifications = new ArrayList<WearerInventoryModification>();

        WearerInventoryModification wim;
        // Same three-slot rule as setWearerInventoryModifications, but a 'Same' slot (-1) looks up
        // the stored modification under the destination product.
        for (int j = 0; j < 3; j++) {
            if (replace.getDestModification(j).getID() != -2) { // not mismatched
                if (replace.getDestModification(j).getID() == -1) {  //'Same'
                    wim = pdReplacementRenewal.getModification(wi.getID(), destWi.getProduct().getID(),(short) (j + 1));
                    if (wim != null) {
                        modifications.add(wim);
                    }
                } else { // '', or a real modification
                    wim = new WearerInventoryModification(replace.getDestModification(j).getID());
                    wim.setSequenceNumber((short) (j + 1));
                    wim.setDbFlag('I');
                    modifications.add(wim);
                }
            }
        }
        destWi.setAllModifications(modifications);

        //Prices of the destination wearer inventory
        if (replace.getDestPrice() == null && !replace.isNullPrice()) {//copy prices as they are (old logic)
            List<WearerInvPrice> prices = pdWearerInvPrice.loadAll(wi.getID());
            if (prices != null) {
                Iterator<WearerInvPrice> priceIterator = prices.iterator();
                while (priceIterator.hasNext()) {
                    WearerInvPrice wip = priceIterator.next();
                    wip.setDbFlag('I');
                }
            }
            destWi.setDefaultPrices(prices);
        } else {
            if (replace.getAllPrices() != null) {
                List<WearerInvPrice> prices = new ArrayList<>();
                Iterator<WearerInvPrice> allPricesIterator = replace.getAllPrices().iterator();
                while (allPricesIterator.hasNext()) {
                    WearerInvPrice wip = allPricesIterator.next();
                    wip.setDbFlag('I');
                    if (wip.getWearerInventory() == null) {
                        wip.setWearerInventory(destWi);
                    }
                    prices.add(wip);
                }
                destWi.setDefaultPrices(prices);
            }
        }
        return destWi;
    }

    /**
     * Writes a line to the log file, and also to the listener when one is present.
     */
    private void addMsg(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, String message) throws ServerArchipelException {
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        logFile.addLine(message);
    }

    /**
     * Prints the selection's filter criteria, with "All" for filters that are not set. It then
     * prints the destination values, with "Same" for unset ones and "Empty" for cleared emblem
     * template, season or price. Labels are padded to 30 characters, or 60 for the age and wash
     * filters. The price line appears only with WEARERINVENTPRICE when the customer does not allow
     * wearer total prices.
     */
    private void displayHeader(Customer customer, ReplacementRenewal replace, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, boolean test) throws ServerArchipelException {
        String message;

        message = ABSStringUtils.rightPad(res.getString("msg_repl_Customer"), 30, ' ') + ": " + customer.getNumber() + " " + customer.getName();
        addMsg(proxyPL, logFile, message);
        message = "  ";
        addMsg(proxyPL, logFile, message);
        message = res.getString("msg_repl_Replace");
        addMsg(proxyPL, logFile, message);
        message = "  ";
        addMsg(proxyPL, logFile, message);
        message = ABSStringUtils.rightPad(res.getString("msg_repl_Product"), 30, ' ') + ": " + replace.getProduct().getCode() + " " + (replace.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getProduct().getDescription(session.getCurrentLanguage()).getDescription());
        addMsg(proxyPL, logFile, message);
        message = "  ";
        addMsg(proxyPL, logFile, message);
        if (replace.getWearer() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer"), 30, ' ') + ": " + replace.getWearer().getWearerNumber() + " " + replace.getWearer().getFullName();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getEmploymentNr() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Employment_"), 30, ' ') + ": " + replace.getEmploymentNr();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Employment_"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getDepartment() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Department"), 30, ' ') + ": " + replace.getDepartment().getNumber() + " " + replace.getDepartment().getDescription();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Department"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getFunction() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer_Function"), 30, ' ') + ": " + replace.getFunction().getCode() + " " + replace.getFunction().getDescription();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer_Function"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getStartDate() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearers_s_start_date"), 30, ' ') + ": " + replace.getStartDate();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer_s_start_date"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        message = "  ";
        addMsg(proxyPL, logFile, message);
        if (replace.getSize() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + replace.getSize().getCode() + " " + (replace.getSize().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getSize().getDescription(session.getCurrentLanguage()).getDescription());
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getFinishingMethod() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + replace.getFinishingMethod().getCode() + " " + (replace.getFinishingMethod().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getNrChanges() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + replace.getNrChanges();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        if (replace.getMaxInventory() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + replace.getMaxInventory();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + res.getString("msg_repl_All");
        }
        addMsg(proxyPL, logFile, message);
        message = "  ";
        addMsg(proxyPL, logFile, message);

        if (replace.getNrWeeks() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_with"), 60, ' ') + ": " + replace.getNrWeeks();
            addMsg(proxyPL, logFile, message);
        }
        if (replace.getNrWashes() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_with1"), 60, ' ') + ": " + replace.getNrWashes();
            addMsg(proxyPL, logFile, message);
        }
        if (replace.isEndContractInPast()) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_with2"), 60, ' ');
            addMsg(proxyPL, logFile, message);
        }
        if (replace.getIssuedBefore() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_issued"), 60, ' ') + ": " + replace.getIssuedBefore();
            addMsg(proxyPL, logFile, message);
        }
        message = "  ";
        addMsg(proxyPL, logFile, message);

        message = res.getString("msg_repl_To_be_replace_with");
        addMsg(proxyPL, logFile, message);

        message = "  ";
        addMsg(proxyPL, logFile, message);

        if (replace.getDestProduct() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Product"), 30, ' ') + ": " + replace.getDestProduct().getCode() + " " + (replace.getDestProduct().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getDestProduct().getDescription(session.getCurrentLanguage()).getDescription());
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Product"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestSize() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + replace.getDestSize().getCode() + " " + (replace.getDestSize().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getDestSize().getDescription(session.getCurrentLanguage()).getDescription());
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestFinishingMethod() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + replace.getDestFinishingMethod().getCode() + " " + (replace.getDestFinishingMethod().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getDestFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestChangesPerWeek() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + replace.getDestChangesPerWeek();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestMaxInventory() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + replace.getDestMaxInventory();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestStartDate() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Start_Date"), 30, ' ') + ": " + replace.getDestStartDate();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Start_Date"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestEndDate() != null) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 30, ' ') + ": " + replace.getDestEndDate();
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Emblem_Template"), 30, ' ') + ": " + replace.getDestEmblemTemplate().getCode() + " " + replace.getDestEmblemTemplate().getDescription();
        } else if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() < 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Emblem_Template"), 30, ' ') + ": " + res.getString("msg_repl_Empty");
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Emblem_Template"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);

        if (replace.getDestSeason() != null && replace.getDestSeason().getID() > 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Season"), 30, ' ') + ": " + replace.getDestSeason().getCode();
        } else if (replace.getDestSeason() != null && replace.getDestSeason().getID() < 0) {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Season"), 30, ' ') + ": " + res.getString("msg_repl_Empty");
        } else {
            message = ABSStringUtils.rightPad(res.getString("msg_repl_Season"), 30, ' ') + ": " + res.getString("msg_repl_Same");
        }
        addMsg(proxyPL, logFile, message);
        if (ssWearerInventPrice && !customer.isAllowWearerTotalPrice()) {
            if (replace.getDestPrice() != null) {
                message = ABSStringUtils.rightPad(res.getString("msg_repl_Price_flat_rate_"), 30, ' ') + ": " + replace.getDestPrice().getPrice();
            } else {
                if (replace.isNullPrice()) {
                    message = ABSStringUtils.rightPad(res.getString("msg_repl_Price_flat_rate_"), 30, ' ') + ": " + res.getString("msg_repl_Empty");
                } else {
                    message = ABSStringUtils.rightPad(res.getString("msg_repl_Price_flat_rate_"), 30, ' ') + ": " + res.getString("msg_repl_Same");
                }
            }
            addMsg(proxyPL, logFile, message);
        }

        message = "  ";
        addMsg(proxyPL, logFile, message);

        message = res.getString("msg_repl_type_of_run") + " : " + (test ? res.getString("msg_repl_test") : res.getString("msg_repl_final"));
        addMsg(proxyPL, logFile, message);

    }

    /**
     * The column widths here must match the padding used by the source and destination row
     * printers so the rows line up under these headings.
     */
    private void displayHeaderTable(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
        String message;

        message = ABSStringUtils.rightPad("-", 175, '-');
        addMsg(proxyPL, logFile, message);

        message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer"), 50, ' ')
                + ABSStringUtils.rightPad(res.getString("msg_repl_Employment_"), 60, ' ') + res.getString("msg_repl_Work_Order_");
        addMsg(proxyPL, logFile, message);

        message = ABSStringUtils.rightPad(res.getString("msg_repl_Source_Product"), 40, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 10, ' ')
                + ABSStringUtils.rightPad(res.getString("msg_repl_Fin_Meth_"), 10, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Changes"), 9, ' ')
                + ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inv_"), 9, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Circ_Inv"), 10, ' ')
                + ABSStringUtils.rightPad(res.getString("msg_repl_Replaced"), 9, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Ordered"), 9, ' ')
                + res.getString("msg_repl_remark");
        addMsg(proxyPL, logFile, message);

        message = res.getString("msg_repl_Destination_Product");
        addMsg(proxyPL, logFile, message);

        message = ABSStringUtils.rightPad("-", 175, '-');
        addMsg(proxyPL, logFile, message);
    }


    /**
     * Wearer number and name are padded to 50 and the employment sequence to 60, followed by the
     * work order number or "-".
     */
    private void displayWearerInformation(WearerEmployment we, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, String workorder) throws ServerArchipelException {
        String message = ABSStringUtils.rightPad(we.getWearer().getWearerNumber() + " " + we.getWearer().getFullName(), 50, ' ')
                + ABSStringUtils.rightPad("" + we.getSequenceNumber(), 60, ' ')
                + workorder;
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        logFile.addLine(message);
    }

    /**
     * Prints one source row in the table layout. When both are positive, the lease count replaces
     * the cost-of-goods count in the remark because it is assigned second. The max inventory shown
     * is the value passed in, not necessarily the stored one.
     */
    private void displayWearerInventorySource(WearerInventory sourceWi, int replacedQty, int maxInventory, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
        String remark = "";
        if (sourceWi.getCircInvCOG() > 0) {
            remark = res.getString("msg_repl_cog_items") + " " + sourceWi.getCircInvCOG();
        }
        if (sourceWi.getCircInvLease() > 0) {
            remark = res.getString("msg_repl_lease_items") + " " + sourceWi.getCircInvLease();
        }
        String descr = (sourceWi.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : sourceWi.getProduct().getDescription(session.getCurrentLanguage()).getDescription());
        String message = " " + ABSStringUtils.rightPad(sourceWi.getProduct().getCode() + " " + descr, 39, ' ')
                + ABSStringUtils.rightPad(sourceWi.getSizeDefinition().getCode(), 10, ' ')
                + ABSStringUtils.rightPad(sourceWi.getFinishingMethod().getCode(), 10, ' ')
                + ABSStringUtils.rightPad("" + sourceWi.getChangesPerWeek(), 9, ' ')
                + ABSStringUtils.rightPad("" + maxInventory, 9, ' ')
                + ABSStringUtils.rightPad("" + sourceWi.getCircInventory(), 10, ' ')
                + ABSStringUtils.rightPad("" + replacedQty, 9, ' ')
                + ABSStringUtils.rightPad("", 10, ' ')
                + remark;

        addMsg(proxyPL, logFile, message);
    }

    /**
     * Prints the destination row with its stored max inventory and the ordered quantity in the
     * last column. The circulating and replaced columns are left blank.
     */
    private void displayWearerInventoryDest(WearerInventory sourceWi, int orderedQty, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
        String descr = (sourceWi.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : sourceWi.getProduct().getDescription(session.getCurrentLanguage()).getDescription());
        String message = " " + ABSStringUtils.rightPad(sourceWi.getProduct().getCode() + " " + descr, 39, ' ')
                + ABSStringUtils.rightPad(sourceWi.getSizeDefinition().getCode(), 10, ' ')
                + ABSStringUtils.rightPad(sourceWi.getFinishingMethod().getCode(), 10, ' ')
                + ABSStringUtils.rightPad("" + sourceWi.getChangesPerWeek(), 9, ' ')
                + ABSStringUtils.rightPad("" + sourceWi.getMaxInventory(), 9, ' ')
                + ABSStringUtils.rightPad("", 10, ' ')
                + ABSStringUtils.rightPad("", 9, ' ')
                + orderedQty;

        addMsg(proxyPL, logFile, message);
    }

    private void displayFooterTable(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
        String message;

        message = ABSStringUtils.rightPad("-", 175, '-');
        addMsg(proxyPL, logFile, message);
    }

    /**
     * Looks for a work order already used in this run for the same employment. When
     * REPLACEMENTWORKORDER is 4 it must also hold a line with the same product, size and finishing
     * method. Otherwise the first work order of the employment is returned.
     */
    private WorkOrder isWorkOrderCreatedBefore(ArrayList<WorkOrder> workOrders, WearerEmployment we, WearerInventory wi) {
        Iterator<WorkOrder> it = workOrders.iterator();
        while (it.hasNext()) {
            WorkOrder wo = it.next();
            if (wo.getWearerEmployment().getID() == we.getID()) {
                if (ssReplacementWorkOrder == 4) {
                    if (workOrderContainsWearerInventoryProduct(wi, wo)) {
                        return wo;
                    }
                } else {
                    return wo;
                }
            }
        }
        return null;
    }

    /**
     * Compares product, finishing method and size IDs of each line. The work order's line list
     * must not be null.
     */
    private boolean workOrderContainsWearerInventoryProduct(WearerInventory wi, WorkOrder wo) {
        for (WorkOrderLine wl : wo.getAllWorkOrderLines()) {
            if (wl.getProduct().getID() == wi.getProduct().getID()
                    && wl.getFinishingMethod().getID() == wi.getFinishingMethod().getID()
                    && wl.getSizeDefinition().getID() == wi.getSizeDefinition().getID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The BU's work order sequence is locked for the whole method and released in the finally
     * block, including when an existing work order is returned. Unless REPLACEMENTWORKORDER is 2,
     * an existing work order may be reused. Otherwise a new one is built with a status from the
     * web, reservation and origin rules, dated and routed, and then created, or only numbered in a
     * test run.
     */
    private WorkOrder createWorkOrder(Customer customer, WearerInventory wi, ReplacementRenewal replace,
            String webUserLoginName, WearerInventory destWi, int origin, long webUserID, DTOWoReplacement dto) throws Exception {
        BusinessUnit bu = dto.getBusinessUnit();
        try {
            int ssWORKORDERRESERVATION = getWORKORDERRESERVATION();
            int settingDefaultWorkorderDelFrom = getDEFAULTWORKORDERDELFROM();

            if (bu.getPlant() == null) {
                pdBusinessUnit.loadInfo(bu);
                pdPlant.loadInfo(bu.getPlant());
            }
            PlantService.lockBUSequence(bu, "SEQ_WORKORDER");
            WearerEmployment we = wi.getWearerEmployment();
            WorkOrder workOrder = null;
            StockRoom stockRoom = null;

            // With central stock, the default stockroom is chosen from the destination's product,
            // size, finishing method, reason code and BU.
            if (hasCentralStock) {
                stockRoom = pdStockRoom.getDefaultStockroomForPLPC(customer.getID(), destWi.getProduct().getID(),
                        destWi.getSizeDefinition().getID(), destWi.getFinishingMethod().getID(),
                        (dto.getReasonCode() != null) ? dto.getReasonCode().getID() : -1, true, bu.getID());
            }
            appendToExistingWorkOrder = false;
            if (ssReplacementWorkOrder != 2) {
                // look for an existing work order for the wearer
                dto.setStockroomID((hasCentralStock && stockRoom != null && dto.getStockroomID() == -1) ? stockRoom.getID() : dto.getStockroomID());
                dto.setWaitingForApproval(ssWORKORDERRESERVATION == 4);

                workOrder = pdWorkOrder.getWorkOrderForReplacement(we.getID(), wi.getProduct().getID(),
                        wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(),
                        isFixedStockRoom(dto, stockRoom), dto
                        );
                // Reuse rules: setting 1 always reuses. Setting 3 reuses only an unprinted work
                // order. Setting 4 reuses an unprinted one that already has a line with the same
                // product, size and finishing method.
                if (workOrder != null) {
                    if (ssReplacementWorkOrder == 1 //'Append to existing one'
                            ||
                            (!workOrder.isWorkOrderPrinted()//update the WO if it is not yet printed
                                    && (ssReplacementWorkOrder == 3 || //'Reuse unprinted, if exists'
                                    ((ssReplacementWorkOrder == 4) && //'Append to existing, only if product/size/fm are the same'
                                            workOrderContainsWearerInventoryProduct(wi, workOrder))))) {
                        appendToExistingWorkOrder = true;
                        return workOrder;
                    }
                }
            }

            // Each setting falls back to 0 when it cannot be read. Rent starts from
            // STARTRENTREPLACEMENT only when DETERMINESTARTRENT is positive.
            int determineStartRent = 0;
            int startRentReplacement = 0;
            try {
                determineStartRent = getIntSettingValue(bu.getPlant(), "DETERMINESTARTRENT");
            } catch (Exception e) {//System default
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            }
            try {
                startRentReplacement = getIntSettingValue(bu.getPlant(), "STARTRENTREPLACEMENT");
            } catch (Exception e) {//System default
                ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            }

            Status statusNewWO = deliveryService.getStatus("WO", "10");
            Status statusWaitingWO = deliveryService.getStatus("WO", "05");
            Status statusWaitingSupervisorWO = deliveryService.getStatus("WO", "3");
            workOrder = new WorkOrder();
            workOrder.setCreateForReplacementNow(true);
            // -999 marks a work order that has no real number yet. Creation assigns the real one.
            workOrder.setWorkOrderNumber(-999);//placeholder until the real number is assigned
            workOrder.setWearerEmployment(we);
            workOrder.setCustomer(customer);

            // Web users go through supervisor approval. Callers without a login name follow
            // WORKORDERRESERVATION: with origin 4, values 1 or 2 give status 10 and 3 or 4 give
            // status 05; other origins wait only on 4. A login name without a web user ID waits
            // when deliverFrom is 0 and takes the default deliverFrom.
            if (webUserID > 0) {
                checkSupervisorApproval(customer, replace, webUserID, workOrder, statusNewWO, statusWaitingWO, statusWaitingSupervisorWO);
            } else if (webUserLoginName == null) {
                if (origin == 4) {
                    switch (ssWORKORDERRESERVATION) {
                        case 1:
                        case 2:
                            workOrder.setStatus(statusNewWO);
                            break;
                        case 3:
                        case 4:
                            workOrder.setStatus(statusWaitingWO);
                            break;
                    }
                } else {
                    if (ssWORKORDERRESERVATION == 4) {
                        workOrder.setStatus(statusWaitingWO);
                    } else {
                        workOrder.setStatus(statusNewWO);
                    }
                }
            } else if (dto.getDeliverFrom() == 0) {
                workOrder.setStatus(statusWaitingWO);
                dto.setDeliverFrom(settingDefaultWorkorderDelFrom);
            } else {
                workOrder.setStatus(statusNewWO);
            }
            workOrder.setEntryDate(new java.sql.Date(System.currentTimeMillis()));
            workOrder.setRequestDate(dto.getOrderedDate());
            workOrder.setExpectedCompleteDate(dto.getExpectedDate());

            workOrder.setCompletionDate(ABSDateUtils.getABSMaxDate());
            workOrder.setReferenceNumber(dto.getCustomerReference());
            workOrder.setBusinessUnit(bu);
            setBUforInternalCalc(replace, bu, workOrder);
            workOrder.setDeliverFrom(dto.getDeliverFrom());
            workOrder.setCustomerOwned(dto.isCustomerOwned());
            workOrder.setBillToCustomerRelated(dto.isCustomerRelated());
            workOrder.setAllowPhasedDelivery(dto.isAllowPhasedDelivery());
            workOrder.setOrigin(origin);
            workOrder.setRemark(dto.getRemark());
            workOrder.setReasonCode(dto.getReasonCode());
            // Rent start is chosen by the settings read above, and the start rent date itself is
            // left empty.
            workOrder.setStartRentFrom(determineStartRent > 0 ? startRentReplacement : 0);
            workOrder.setStartRentDate(null);
            workOrder.setCreationUserID(getSysUserID());
            workOrder.setWebUserName(webUserLoginName);
            setWOPlantDepartment(workOrder);
            // Flags the work order as a replacement when its reason code's inventory trigger is 6.
            // The reason code must be set, which the main loop ensures unless both reason codes
            // are null.
            workOrder.setReplacement(workOrder.getReasonCode().getInventoryTrigger() == 6);
            workOrder.setWorkOrderPrinted(false);
            workOrder.setActivateReplacementFlag(dto.getActivateFlag());
            workOrder.setOrderPriority(new OrderPriority(dto.getPriorityID()));
            if(dto.getWorkOrderReferenceNumberID()>0) {
                workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(dto.getWorkOrderReferenceNumberID()));
            }
            setWorkOrderDialogID(dto, workOrder);

            long departmentID = pdDepartment.getDepartmentIDForWearerEmployment(we.getID());
            DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
            setWorkOrderRouteStop(customer, dto, bu, deliverySchemesProcedures, we, workOrder, departmentID);

            setWorkOrderStockRoom(customer, dto, workOrder, stockRoom);

            // A requested date other than the maximum date is used as is. Otherwise the needed
            // date is calculated, which depends on the status set above.
            if (ABSDateUtils.compareSQLDates(dto.getRequestedDate(), ABSDateUtils.getABSMaxDate()) != 0) {
                workOrder.setNeededDate(dto.getRequestedDate());
            } else {// needed date, calculated internal
                workOrder.setNeededDate(calculateWONeededDate(customer.getID(), we.getID(), we.getWearer().getID(),
                        replace.getDestStartDate(), workOrder.getStatus().getCode()));
            }
            if (dto.getSpecialGrade() != null) {
                workOrder.setSpecialGrade(dto.getSpecialGrade());
            } else if (dto.getSpecialGradeID() > 0) {
                workOrder.setSpecialGrade(new QualityGrade(dto.getSpecialGradeID()));
            }
            // Origin 4 takes the driver from the route control given in the dto.
            if (origin == 4) {
                Employee driverEmployee = pdRouteControl.getDriverEmployeeFromRouteControl(dto.getRouteTransactionID());
                workOrder.setDriverEmployee(driverEmployee);
            }
            // Real runs persist the work order and assign its ID. Test runs only take the
            // sequence's next number for display.
            if (!dto.isTest()) {
                workOrder.setID(pdWorkOrder.create(workOrder));
            } else {
                workOrder.setWorkOrderNumber(
                        Long.parseLong(
                                pdWorkOrder.getSequenceNextNumber(
                                        "SEQ_WORKORDER_" + workOrder.getBusinessUnit().getCode()
                                )
                        )
                );
            }
            return workOrder;
        } finally {
            PlantService.unlockBUSequence(bu, "SEQ_WORKORDER");
        }
    }

    /**
     * Falls back to 2 when DEFAULTWORKORDERDELFROM cannot be read. createWorkOrder needs this only
     * for login-name callers whose deliverFrom is 0.
     */
    private int getDEFAULTWORKORDERDELFROM() {
        int settingDefaultWorkorderDelFrom = 2;
        try {//assign to setting value if found
            settingDefaultWorkorderDelFrom = getIntSettingValue("DEFAULTWORKORDERDELFROM");
        } catch (Exception ex) {//system default
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return settingDefaultWorkorderDelFrom;
    }

    /**
     * Falls back to 1 when WORKORDERRESERVATION cannot be read.
     */
    private int getWORKORDERRESERVATION() {
        int ssWORKORDERRESERVATION = 1;
        try {
            ssWORKORDERRESERVATION = getIntSettingValue("WORKORDERRESERVATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            ssWORKORDERRESERVATION = 1;
        }
        return ssWORKORDERRESERVATION;
    }

    /**
     * With central stock, the dto's stockroom wins over the default one, and the express and
     * fixed-stockroom flags are copied. Without central stock the order is: the dto's stockroom,
     * then the customer's ordering stockroom, then the highest-priority stockroom of the work
     * order's BU.
     */
    private void setWorkOrderStockRoom(Customer customer, DTOWoReplacement dto, WorkOrder wo, StockRoom stockRoom) throws ServerArchipelException {
        if (hasCentralStock) {
            wo.setExpressOrder(dto.isExpressOrder());
            wo.setProcessingStockRoom(dto.getStockroomID() != -1 ? new StockRoom(dto.getStockroomID()) : stockRoom);
            wo.setFixedStockRoom(isFixedStockRoom(dto, stockRoom));
        } else {
            if (dto.getStockroomID() != -1) {
                wo.setProcessingStockRoom(new StockRoom(dto.getStockroomID()));
            } else {
                if (customer.getOrderingStockRoom() != null) {
                    wo.setProcessingStockRoom(customer.getOrderingStockRoom());
                } else {
                    StockRoom stockRoomPrio = stockRoomService.getStockRoomHighestPriorityForBU(wo.getBusinessUnit().getID());
                    wo.setProcessingStockRoom(stockRoomPrio);
                }
            }
        }
    }

    /**
     * Asks for the next route stop with the wearer's delivery point, or -1 when there is none. If
     * nothing is found for a real delivery point, it asks again with -2. No stop leaves the route
     * unset.
     */
    private void setWorkOrderRouteStop(Customer customer, DTOWoReplacement dto, BusinessUnit bu, DeliverySchemeProcedures deliverySchemesProcedures, WearerEmployment we, WorkOrder workOrder, long departmentID) throws ServerArchipelException {
        RouteStop routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(dto.getRequestedDate(), customer.getID(),
                departmentID, 2, true,
                ((we.getDeliveryPoint() == null) ? -1 : we.getDeliveryPoint().getID()), bu.getPlant().getID());
        if (routeStop == null && we.getDeliveryPoint() != null && we.getDeliveryPoint().getID() > -1) {
            routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(dto.getRequestedDate(), customer.getID(),
                    departmentID, 2, true, -2, bu.getPlant().getID());
        }
        if (routeStop != null) {
            workOrder.setRoute(routeStop.getRoute());
        }
    }

    /**
     * Looks up the dialog ID by its code. An unknown code is only logged and leaves the dialog ID
     * unset.
     */
    private void setWorkOrderDialogID(DTOWoReplacement dto, WorkOrder workOrder) {
        if (dto.getDlgCode() != null) {
            long dialogID;
            try {
                dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", dto.getDlgCode());
                workOrder.setDialogID(dialogID);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Dialog Code " + dto.getDlgCode() + " was not found into database");
            }
        }
    }

    /**
     * The workstation's plant department wins. Without a workstation, the plant's default
     * department is used.
     */
    private void setWOPlantDepartment(WorkOrder wo) throws ServerArchipelException {
        if (session.getWorkstation() != null) {
            wo.setPlantDepartment(session.getWorkstation().getPlantDepartment());
        } else {
            PlantDepartment pd = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit().getPlant().getID());
            wo.setPlantDepartment(pd);
        }
    }

    /**
     * With INTERNALCALC and selected unique items, the work order is billed to the BU of the first
     * selected item, while the resolved BU becomes its internal processing BU.
     */
    private void setBUforInternalCalc(ReplacementRenewal replace, BusinessUnit bu, WorkOrder wo) throws ServerArchipelException {
        if (hasINTERNALCALC) {
            long buID;
            if (replace.getUniqueIDs() != null && !replace.getUniqueIDs().isEmpty()) {
                long uiID = (Long) replace.getUniqueIDs().get(0);
                buID = HelperService.getIDByCode("UNIQUEITEM", "UNIQUEITEM_ID", "BUSINESSUNIT_ID", uiID);
                wo.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(buID));
                wo.setInternalProcessingBU(bu);
            }
        }
    }

    /**
     * The department supervisor requirement wins and marks customer approval. Otherwise
     * auto-approving customers without central stock get status 10. All others wait with status 3
     * when WEBWORKORDERRESERVATION is 2 and with status 05 otherwise, and customer approval is
     * cleared when customer or web-user settings require it.
     */
    private void checkSupervisorApproval(Customer customer, ReplacementRenewal replace, long webUserID, WorkOrder workOrder, Status statusNewWO, Status statusWaitingWO, Status statusWaitingSupervisorWO) throws ServerArchipelException {
        boolean woRequiresSupervisorApproval = deliveryService.isSupervisorApprovalRequired(replace.getDepartment(), customer, webUserID);
        // status coming from web -> check approval
        if (woRequiresSupervisorApproval) {// department supervisor approval required
            workOrder.setStatus(statusWaitingWO);
            workOrder.setiApprovedByCustomer(1);
        } else if (!hasCentralStock
                && customer.getCustomerInternetOptions() != null && customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1) // auto approve
        {
            workOrder.setStatus(statusNewWO);
        } else {
            if (ssWebWorkOrderReservation == 2) {// After supervisor app workflow
                workOrder.setStatus(statusWaitingSupervisorWO);
            } else {
                workOrder.setStatus(statusWaitingWO);
            }
            if ((customer.getCustomerInternetOptions() != null && customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq())
                    || pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUserID)) {
                workOrder.setApprovedByCustomer(false);
            }
        }
    }

    /**
     * Fixed only under central stock, when the stockroom was picked automatically (dto stockroom
     * -1) and that stockroom is itself marked fixed.
     */
    private boolean isFixedStockRoom(DTOWoReplacement dto, StockRoom stockRoom) {
        //If automatic stockroom selection and the chosen stockroom is a fixed one, we'll keep this one during the wo lifecycle
        return hasCentralStock && stockRoom != null && dto.getStockroomID() == -1 && stockRoom.isFixedStockroom();
    }

    /**
     * When appending, a line with the same product, size, finishing method and reason code gets
     * the quantity added; the reason code must then be non-null. Otherwise a new line is built
     * with grade, product list settings, optional prewash, dates, emblem template, modifications
     * and emblems. In real runs it is created and reserved.
     */
    private WorkOrderLine createWorkOrderLine(ReserveProductSizeGradeOnStock reserve, Customer customer, WearerEmployment we, WorkOrder wo, WearerInventory wi, int orderedQty, ReasonCode reasonCode, boolean test, boolean isReplaceOnlyQty, int replaceOption, long oldWearerInventoryID) throws Exception {
        if (appendToExistingWorkOrder) {
            WorkOrderLine line = pdWorkOrderLine.getWorkOrderLineForReplacement(wo.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(),
                    wi.getFinishingMethod().getID(), reasonCode.getID());

            if (line != null) {
                return updateExistingWOL(reserve, wo, wi, orderedQty, test, line);
            }
        }

        WorkOrderLine line = new WorkOrderLine();
        line.setInstructions(wi.getRemark());
        line.setProduct(wi.getProduct());
        line.setSizeDefinition(wi.getSizeDefinition());
        line.setFinishingMethod(wi.getFinishingMethod());

        QualityGrade grade = determineQualityGrade(customer, we, wo, wi, reasonCode);
        line.setRequestedGrade(grade);
        line.setReasonCode(reasonCode);
        line.setCompletionDate(ABSDateUtils.getABSMaxDate());
        ProductListPerCustomer plpc = getPLPLCViaWearerInventory(customer, wi);
        line.setCodeUniquely(plpc.isCodeUniquely());
        line.setQuantityOrdered(orderedQty);
        // Prewash is taken from the product list entry only when PREWASHFORGARMENTS is non-zero or
        // is used as the plant default.
        if (ssPrewashForGarments != 0 || isPrewashForGarmentsDefault) {
            line.setPrewash(plpc.getAllowPreWash());
        }
        // Extended customer service computes line dates except for work orders with status code
        // 05. The needed date becomes the later of the current needed date and the line date, or
        // just the line date while the needed date is still the maximum date.
        if (hasExtendedCustomerService && wo.getStatus() != null && !"05".equals(wo.getStatus().getCode())) {
            calculateAndSetWOLExpectedDateAndShippingDate(customer, we, wo, line);
            if (ABSDateUtils.compareSQLDates(wo.getNeededDate(), ABSDateUtils.getABSMaxDate()) < 0) {
                wo.setNeededDate(ABSDateUtils.getMaxDate(wo.getNeededDate(), line.getExpectedDate()));
            } else {
                wo.setNeededDate(line.getExpectedDate());
            }
        }
        if (wi.getEmblemTemplate() != null) {
            line.setEmblemTemplate(wi.getEmblemTemplate());
        }
        line.setDbFlag('I');

        createWOLModifications(wi, line);
        createWOLEmblems(we, wi, line);
        // Quantity-only replacements keep the chosen replace option; full replacements use option
        // 0. Both link the line to the old inventory.
        if (isReplaceOnlyQty) {
            line.setReplaceOption(replaceOption);
            line.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
        } else {  //replace all (old logic)
            line.setReplaceOption(0);
            line.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
        }

        line.setWorkOrder(wo);
        if (!test) {
            line.setID(pdWorkOrderLine.create(line));
            // reserve the goods directly after the line is created
            if (wo.getDeliverFrom() == 2) {
                reserve.makeWorkOrderLineReservation(line, wo);
            }

            List<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAll(line.getID());
            Iterator<WorkOrderLineEmblem> itEmblem = emblems.iterator();
            while (itEmblem.hasNext()) {
                WorkOrderLineEmblem emblem = itEmblem.next();
                reserve.makeWorkOrderLineEmblemReservation(emblem);
            }

        }
        return line;
    }

    /**
     * Grade order: the work order's special grade, then the inventory's special grade, then the
     * default grade for product, size, customer, employment and reason code. When no grade
     * results, an exception is thrown that names customer, product, wearer, employment and reason
     * code.
     */
    private QualityGrade determineQualityGrade(Customer customer, WearerEmployment we, WorkOrder wo, WearerInventory wi, ReasonCode reasonCode) throws Exception {
        QualityGrade grade;
        if (wo.getSpecialGrade() != null) { // --1
            grade = wo.getSpecialGrade();
        } else if (wi.getSpecialGrade() != null) // --2
        {
            grade = wi.getSpecialGrade();
        } else {
            grade = QualityGrade.determineDefaultGrade(wi.getProduct().getID(),
                    wi.getSizeDefinition().getID(), customer, we, reasonCode);
            if (wo.getSpecialGrade() != null) { // --1
                grade = wo.getSpecialGrade();
            }
            if (grade == null) {
                throw new Exception(res.getString(" proxyPL_Message55") + " " + customer.getNumber() + "/" + wi.getProduct().getCode()
                        + "/" + we.getWearer().getWearerNumber() + "/" + we.getSequenceNumber() + "/" + reasonCode.getCode());
            }
        }
        return grade;
    }

    /**
     * Looks up today's product list entry for the inventory. A lookup failure and a missing entry
     * both become an exception naming customer, product, size and finishing method, using codes
     * when loaded and IDs otherwise.
     */
    private ProductListPerCustomer getPLPLCViaWearerInventory(Customer customer, WearerInventory wi) throws Exception {
        ProductListPerCustomer plpc = null;
        try {
            plpc = pdPLPC.getProductListPerCustomer(new java.sql.Date(System.currentTimeMillis()),
                    customer.getID(), wi.getProduct().getID(),
                    wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), -1, false, true);
        } catch (Exception e) {
            throw new Exception(res.getString(" proxyPL_Message56") + " "
                    + customer.getNumber() + "/"
                    + (wi.getProduct().getCode() == null ? String.valueOf(wi.getProduct().getID()) : wi.getProduct().getCode()) + "/"
                    + (wi.getSizeDefinition().getCode() == null ? String.valueOf(wi.getSizeDefinition().getID()) : wi.getSizeDefinition().getCode()) + "/"
                    + (wi.getFinishingMethod().getCode() == null ? String.valueOf(wi.getFinishingMethod().getID()) : wi.getFinishingMethod().getCode()));
        }
        if (plpc == null) {
            throw new Exception(res.getString(" proxyPL_Message56") + " "
                    + customer.getNumber() + "/"
                    + (wi.getProduct().getCode() == null ? String.valueOf(wi.getProduct().getID()) : wi.getProduct().getCode()) + "/"
                    + (wi.getSizeDefinition().getCode() == null ? String.valueOf(wi.getSizeDefinition().getID()) : wi.getSizeDefinition().getCode()) + "/"
                    + (wi.getFinishingMethod().getCode() == null ? String.valueOf(wi.getFinishingMethod().getID()) : wi.getFinishingMethod().getCode()));
        }
        return plpc;
    }

    /**
     * Adds the quantity to an existing line and raises each emblem's requested quantity by the
     * same amount. In real runs the line is stored. With deliverFrom 2, only the added quantity is
     * reserved by swapping ordered and cancelled quantities and restoring them afterwards. For
     * example, 4 plus 2 stores 6, reserves 2, then restores 6.
     */
    protected WorkOrderLine updateExistingWOL(ReserveProductSizeGradeOnStock reserve, WorkOrder wo, WearerInventory wi, int orderedQty, boolean test, WorkOrderLine line) throws ServerArchipelException {
        line.setInstructions(wi.getRemark());
        line.setQuantityOrdered(line.getQuantityOrdered() + orderedQty);

        if (!test) {
            //increase the requested quantity of the emblems
            List<WorkOrderLineEmblem> emblems = line.getAllEmblems();
            if (emblems != null) {
                for (WorkOrderLineEmblem e : emblems) {
                    e.setQtyRequested(e.getQtyRequested() + orderedQty);
                    e.setDbFlag('U');
                }
            }

            pdWorkOrderLine.store(line);
            if (wo.getDeliverFrom() == 2) {
                int prevOrdered = line.getQuantityOrdered(),
                        prevCancelled = line.getQuantityCancelled();

                line.setQuantityOrdered(orderedQty); //for reservation purposes
                line.setQuantityCancelled(0); //for reservation purposes

                reserve.makeWorkOrderLineReservation(line, wo);

                line.setQuantityOrdered(prevOrdered);
                line.setQuantityCancelled(prevCancelled);
            } else if (hasAdvancedPurchasing && wo.getDeliverFrom() == 1) {
                BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
                backOrderProcessing.synchronizeBackOrderWOLForDirectPurchaseOrder(line);
            }

            if (emblems != null) {
                Iterator<WorkOrderLineEmblem> itEmblem = emblems.iterator();
                while (itEmblem.hasNext()) {
                    WorkOrderLineEmblem emblem = itEmblem.next();
                    reserve.syncronizeEmblemReservations(emblem);
                }
            }
        }
        return line;
    }

    /**
     * Copies each inventory modification, with its sequence and standard-size flag, onto the line.
     * The line is left untouched when the inventory has none.
     */
    protected void createWOLModifications(WearerInventory wi, WorkOrderLine line) {
        ArrayList<WearerInventoryModification> modifications = wi.getAllModifications();
        if (modifications != null && !modifications.isEmpty()) {
            ArrayList<WorkOrderLineModification> wolModif = new ArrayList<WorkOrderLineModification>();
            Iterator<WearerInventoryModification> modificationIterator = modifications.iterator();
            while (modificationIterator.hasNext()) {
                WearerInventoryModification wim = modificationIterator.next();
                WorkOrderLineModification wolm = new WorkOrderLineModification(wim, wim.getSequenceNumber());
                wolm.setStockWithStandardSize(wim.isStockWithStandardSize());
                wolModif.add(wolm);
            }
            line.setAllWorkOrderLineModification(wolModif);
        }
    }

    /**
     * Only active template emblems become line emblems. The requested quantity is the per-garment
     * quantity times the line quantity; for example, 2 per garment on 3 garments gives 6.
     * Lettering for emblem type 2 comes from the wearer employment, otherwise from the template
     * line.
     */
    protected void createWOLEmblems(WearerEmployment we, WearerInventory wi, WorkOrderLine line) throws ServerArchipelException{
        if (wi.getEmblemTemplate() != null) {
            pdEmblemTemplate.load(wi.getEmblemTemplate());
            List emblems = wi.getEmblemTemplate().getAllEmblems();

            if (emblems != null) {
                ArrayList workorderlinesemblems = new ArrayList();
                EmblemTemplateLine embl;
                WorkOrderLineEmblem wole;
                Iterator emblemIterator = emblems.iterator();
                while (emblemIterator.hasNext()) {
                    embl = (EmblemTemplateLine) emblemIterator.next();
                    if (embl.isActive()) {
                        wole = new WorkOrderLineEmblem();
                        wole.setEmblemTemplateLine(embl);
                        wole.setProduct(null);
                        wole.setSizeDefinition(null);
                        wole.setAttachmentBy(embl.getAttachmentBy());
                        wole.setQtyRequested(embl.getQtyPerGarment() * line.getQuantityOrdered());
                        wole.setQtyIssued(0);
                        wole.setPlacement(embl.getPlacement());
                        wole.setDbFlag('I');
                        wole.setEmbroideryLettering(embl.isEmbroideryLettering());
                        if (embl.isEmbroideryLettering()) {
                            if (embl.getEmblemType() == 2) {
                                wole.setEmbroideryLetteringLine1(we.getEmbroideryLetteringLine1());
                                wole.setEmbroideryLetteringLine2(we.getEmbroideryLetteringLine2());
                                wole.setEmbroideryLetteringLine3(we.getEmbroideryLetteringLine3());
                            } else {
                                wole.setEmbroideryLetteringLine1(embl.getEmbroideryLetteringLine1());
                                wole.setEmbroideryLetteringLine2(embl.getEmbroideryLetteringLine2());
                                wole.setEmbroideryLetteringLine3(embl.getEmbroideryLetteringLine3());
                            }
                        }
                        workorderlinesemblems.add(wole);
                    }//end if
                    line.setAllEmblems(workorderlinesemblems);
                }//end while
            }//end if
        }
    }

    /**
     * Both dates are computed from the processing stockroom, customer, wearer, BU, department,
     * prewash and today's date. The stockroom must be set. A failed calculation is passed to the
     * handler and leaves that date as it was.
     */
    protected void calculateAndSetWOLExpectedDateAndShippingDate(Customer customer, WearerEmployment we, WorkOrder wo, WorkOrderLine line) throws ServerArchipelException {
        long stockRoomID = wo.getProcessingStockRoom().getID();
        long customerID = customer.getID();
        long wearerID = we.getWearer().getID();
        long businessUnitID = -1;
        if (wo.getBusinessUnit() != null) {
            businessUnitID = wo.getBusinessUnit().getID();
        }
        long departmentID = (we.getDistributionPoint() != null && we.getDistributionPoint().getDepartment() != null)
                ? we.getDistributionPoint().getDepartment().getID() : -1;
        int preWash = line.getPrewash();
        long lminimumFutureDate = ABSDateUtils.fromDateToLong(new java.sql.Date(System.currentTimeMillis()));
        long productID = line.getProduct().getID();
        int typeOfMerchandise = line.getProduct().getTypeOfMerchandise();
        DTOWorkOrderDelivery dto = null;

        ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
        //calculate expected delivery date for extended customer service for PSFM
        try {
            dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(stockRoomID, customerID, productID, wearerID, businessUnitID, lminimumFutureDate, preWash, departmentID, typeOfMerchandise);
            line.setExpectedDate(dto.getDefaultDeliveryDate());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
        //calculate internal shipping date for extended customer service
        try {
            dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID, businessUnitID, lminimumFutureDate, preWash);
            line.setInternalShippingDate(dto.getDefaultDeliveryDate());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Must be called before a run to take effect. It changes ordered quantities and destination
     * max inventories for every inventory of later runs on this instance.
     */
    public void setDiffCircMethod(int difCircMethod) {
        this.difCircMethod = difCircMethod;
    }

    /**
     * The reference date is the earlier of today and the work order's needed date. For example,
     * needed 1 March and today 5 March use 1 March. Each line modification already inactive before
     * that date is reported as an error. Load failures are handled per modification.
     */
    private void checkInactiveModifications(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, WorkOrderLine wol,
            Date workOrderNeededDate) throws ServerArchipelException {
        // Check inactive modifications
        if (wol == null) {
            return;
        }
        ArrayList modificationWorkOrderLines = wol.getAllWorkOrderLineModification();
        if (modificationWorkOrderLines != null) {
            Iterator it = modificationWorkOrderLines.iterator();
            WorkOrderLineModification wolm;
            Date referenceDate;
            Date currentDate = new Date(System.currentTimeMillis());
            if (workOrderNeededDate != null && ABSDateUtils.compareSQLDates(currentDate, workOrderNeededDate) == 1) {
                referenceDate = workOrderNeededDate;
            } else {
                referenceDate = currentDate;
            }

            while (it.hasNext()) {
                wolm = (WorkOrderLineModification) it.next();
                try {
                    pdModification.loadInfo(wolm);
                    if (ABSDateUtils.compareSQLDates(referenceDate, wolm.getDateInactive()) == 1) {
                        String message;
                        message = res.getString("msgModification") + " " + wolm.getCode() + " " + res.getString("msgInactive");
                        logFile.addLine(message);
                        if (proxyPL != null) {
                            proxyPL.setErrorMessage(message);
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

        }
    }

    /**
     * Defaults to 0 when DEFAULTREQUESTEDDELDAYS cannot be read, and is passed to the needed-date
     * calculation.
     */
    protected int getSystemSettingDefaultRequestedDeliveryDays() {
        int defaultRequestedDeliveryDays = 0;
        try {
            defaultRequestedDeliveryDays = getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
        } catch (Exception e) {
            ExceptionHandler.handle(e);
            defaultRequestedDeliveryDays = 0;
        }
        return defaultRequestedDeliveryDays;
    }

    /**
     * @return the needed date for the work order
     */
    protected Date calculateWONeededDate(long customerID, long wearerEmploymentID, long wearerID, Date wearerInventoryStartDate,
            String workOrderStatusCode) throws ServerArchipelException {
        // Only with extended customer service and a status other than 05. The earliest of today
        // and the inventory start date (null accepted) is passed as the minimum future date to the
        // delivery service. Otherwise the needed date stays at the maximum date.
        if (hasExtendedCustomerService && !"05".equals(workOrderStatusCode)) {
            Date today = Date.valueOf(LocalDate.now());
            Date minFutureDate = ABSDateUtils.getMinDateAcceptNull(today, wearerInventoryStartDate);
            long departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wearerEmploymentID);
            return deliveryService.getNeededDateForWOrkOrderGeneration(ABSDateUtils.fromDateToLong(minFutureDate), customerID, departmentID,
                    2, true, wearerID, getSystemSettingDefaultRequestedDeliveryDays());
        }
        return ABSDateUtils.getABSMaxDate();
    }
}
