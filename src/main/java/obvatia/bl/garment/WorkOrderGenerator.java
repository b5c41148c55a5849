package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStockRoom;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerBudgetTransaction;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.IPDWorkOrderReferenceCustomer;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOWoGeneration;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class WorkOrderGenerator implements MethodObject {

    private ABSResourceBundle res;

    private Session session = ServerSessionMgr.getCurrentSession();

    private DeliveryService deliveryService;
    private StockRoomService stockRoomService;

    private IPDCustomer pdCustomer;
    private IPDWorkOrder pdWorkOrder;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearer pdWearer;
    private IPDReasonCode pdReasonCode;
    private IPDEmblemTemplate pdEmblemTemplate;
    private IPDProductListPerCustomer pdPLPC;
    private IPDQualityGrade pdQualityGrade;
    private IPDWearerBudgetTransaction pdWearerBudgetTransaction;
    private IPDCustomerActivities pdCustomerActivities;
    private IPDPlant pdPlant;
    private IPDStockRoom pdStockRoom;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlantProductSettings pdPlantProductSettings;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;
    private IPDWorkOrderReferenceCustomer pdWorkOrderReferenceCustomer;
    private IPDDepartment pdDepartment;
    private IPDRouteControl pdRouteControl;

    private boolean hasWearerGarmentBudgetModule;
    long dialogID;

    private String doLogFor;

    int defaultStartRentSysSetting;
    int ssWORKORDERRESERVATION;
    int ssWEBWORKORDERRESERVATION;
    int defaultWOdelFrom;
    boolean hasCentralStock;
    boolean hasBatchJob;
    boolean hasEXTENDEDCUSTOMERSERVICE;
    boolean hasADVANCEDPURCHASING;
    boolean hasFIXEDWOREFERENCE;
    boolean settingWoPerInventory;
    Status statusNewWO;
    Status statusWaitForApprove;
    Status statusWaitSupervisorApprove;

    @PostConstruct
    private void initialize() {
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        languageCode = languageCode.toLowerCase();
        res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));

        hasWearerGarmentBudgetModule = hasModule(ABSModules.WEARERGARMENTSBUDGET);

        try {
            defaultStartRentSysSetting = getIntSettingValue("DEFAULTSTARTRENT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " DEFAULTSTARTRENT.");
        }
        try {
            ssWORKORDERRESERVATION = getIntSettingValue("WORKORDERRESERVATION");
            ssWEBWORKORDERRESERVATION = getIntSettingValue("WEBWORKORDERRESERVATION");
            // If reading any of these fails, the settings and statuses that follow stay unset,
            // because they share one try block.
            statusNewWO = deliveryService.getStatus("WO", "10");
            statusWaitForApprove = deliveryService.getStatus("WO", "05");
            statusWaitSupervisorApprove = deliveryService.getStatus("WO", "3");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        try {
            defaultWOdelFrom = getIntSettingValue("DEFAULTWORKORDERDELFROM");
        } catch (Exception ex) {
            // When the setting cannot be read, 0 is used, and for web orders deliverFrom 0 then
            // leads to the default.
            defaultWOdelFrom = 0;
        }
        hasCentralStock = hasModule(ABSModules.CENTRALSTOCK);
        hasBatchJob = hasModule(ABSModules.BATCHJOB);
        hasEXTENDEDCUSTOMERSERVICE = hasModule(ABSModules.EXTENDEDCUSTOMERSERVICE);
        hasADVANCEDPURCHASING = hasModule(ABSModules.ADVANCEDPURCHASING);
        hasFIXEDWOREFERENCE = hasModule(ABSModules.FIXEDWOREFERENCE);
        try {
            settingWoPerInventory = getBooleanSettingValue("CREATEWORKORDERPERINVENT");
        } catch (Exception ex) {
            settingWoPerInventory = false;
            ExceptionHandler.handleWithLogOnly(ex, "");
        }
    }

    public WorkOrderGenerationResult generateWorkOrders(CallbackObject pl, Wearer wearer, int onlyMaxInv,
            DTOWoReplacement dto, DTOWoGeneration dtoGen) throws ServerArchipelException {

        if (dto.getBusinessUnit() != null) {
            pdBusinessUnit.loadInfo(dto.getBusinessUnit());
        } else {
            dto.setBusinessUnit(session.getCurrentBusinessUnit());
        }

        WorkOrderGenerationResult workOrderGenerationResult = generateWorkOrdersOnTrans(pl, true, wearer, onlyMaxInv, dto, dtoGen);

        pdWorkOrder.updateOpportunity(workOrderGenerationResult.getWorkOrderList(), dtoGen.getOpportunity());

        return workOrderGenerationResult;
    }

    private WorkOrderGenerationResult generateWorkOrdersOnTrans(CallbackObject pl,
            boolean bTransCommit,
            Wearer wearer,
            int onlyMaxInv,
            DTOWoReplacement dto,
            DTOWoGeneration dtoGen) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = null;

        long processingStockRoomWiID = dto.getStockroomID();
        boolean fixedStockRoom = false;
        boolean expressOrder = dto.isExpressOrder();

        List<WorkOrderGenerationResult> workOrderGenerationResultList = new ArrayList<>();

        try {

            if (pl != null) {
                proxyPL = (getDoLogFor() == null)
                        ? new ProxyCallbackProgressListener(pl)
                        : new ProxyCallbackProgressListenerWithLogger(pl, getDoLogFor(),
                                "GenerateWorkOrder", session);
            }

            if (proxyPL != null) {
                proxyPL.startProcess();
            }

            // Inventories are sorted by wearer number and then employment ID, so that each
            // employment's lines are adjacent. A group ends when the employment changes or, with
            // central stock, when the processing stock room, its fixed flag or the express flag
            // changes. Each group becomes its own call.
            if ((dtoGen.getWearerInventories() != null) && !dtoGen.getWearerInventories().isEmpty()) {

                Collections.sort(dtoGen.getWearerInventories(), new MyWearerInventoriesComparator());
                Iterator it = dtoGen.getWearerInventories().iterator();
                ArrayList wearerInvSameEmployment = null;
                WearerInventory wi = null;
                long wempID = -1l;
                boolean newStock = false;

                // inventories are grouped per employment and processing stock room; each group gets its own work order
                while (it.hasNext()) {
                    wi = (WearerInventory) it.next();

                    if (hasCentralStock && (wi.getWorkOrder() != null)
                            && (wi.getWorkOrder().getProcessingStockRoom() != null)) {
                        // The first line (wempID -1) never starts a new group. It only sets the
                        // stock room and express values the following lines are compared with.
                        if ((wempID != -1l)
                                && ((processingStockRoomWiID != wi.getWorkOrder().getProcessingStockRoom().getID())
                                || (fixedStockRoom != wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom())
                                || (expressOrder != wi.getWorkOrder().isExpressOrder()))) {
                            newStock = true;
                        } else {
                            newStock = false;
                        }
                    }

                    if ((wempID != -1l) && ((wempID != wi.getWearerEmployment().getID()) || newStock)) {
                        // The shared DTO is reused. Its inventory list is replaced by the finished
                        // group before each call, and its stock room and express flag are then set
                        // for the next group.
                        dtoGen.setWearerInventories(wearerInvSameEmployment);
                        WorkOrderGenerationResult list = generateWorkOrdersOnTrans(
                                proxyPL, bTransCommit, wearer,
                                onlyMaxInv, null, 1, false, dto, dtoGen
                        );
                        if (list != null) {
                            workOrderGenerationResultList.add(list);
                        }

                        wempID = wi.getWearerEmployment().getID();
                        processingStockRoomWiID = ((wi.getWorkOrder() != null)
                                && (wi.getWorkOrder().getProcessingStockRoom() != null))
                                ? wi.getWorkOrder().getProcessingStockRoom().getID() : dto.getStockroomID();
                        fixedStockRoom = ((wi.getWorkOrder() != null)
                                && (wi.getWorkOrder().getProcessingStockRoom() != null))
                                ? wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom() : false;
                        expressOrder = (wi.getWorkOrder() != null)
                                ? wi.getWorkOrder().isExpressOrder() : false;
                        dto.setStockroomID(processingStockRoomWiID);
                        dto.setExpressOrder(expressOrder);
                        // The list object already handed to the last call is cleared and reused
                        // for the next group.
                        wearerInvSameEmployment.clear();
                        wearerInvSameEmployment.add(wi);
                    } else {
                        wempID = wi.getWearerEmployment().getID();
                        if (wearerInvSameEmployment == null) {
                            wearerInvSameEmployment = new ArrayList<>();
                        }
                        wearerInvSameEmployment.add(wi);
                        processingStockRoomWiID = ((wi.getWorkOrder() != null)
                                && (wi.getWorkOrder().getProcessingStockRoom() != null))
                                ? wi.getWorkOrder().getProcessingStockRoom().getID() : dto.getStockroomID();
                        fixedStockRoom = ((wi.getWorkOrder() != null)
                                && (wi.getWorkOrder().getProcessingStockRoom() != null))
                                ? wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom() : false;
                        expressOrder = (wi.getWorkOrder() != null)
                                ? wi.getWorkOrder().isExpressOrder() : false;
                        dto.setStockroomID(processingStockRoomWiID);
                        dto.setExpressOrder(expressOrder);
                    }
                }
                WorkOrderGenerationResult workOrderGenerationResult = null;
                if ((wearerInvSameEmployment != null) && !wearerInvSameEmployment.isEmpty()) {
                    dtoGen.setWearerInventories(wearerInvSameEmployment);
                    workOrderGenerationResult = generateWorkOrdersOnTrans(
                            proxyPL, bTransCommit, wearer,
                            onlyMaxInv, null, 1, false, dto, dtoGen
                    );
                    workOrderGenerationResultList.add(workOrderGenerationResult);
                }

                if (workOrderGenerationResult != null) {
                    if (proxyPL != null) {
                        proxyPL.setMessage(res.getString("msgThere_are") + " "
                                + workOrderGenerationResult.getWorkOrderList().size() + " "
                                + res.getString("msgwork_orders_generated"));
                    }
                }
            } else {
                WorkOrderGenerationResult workOrderGenerationResult = generateWorkOrdersOnTrans(
                        proxyPL, bTransCommit, wearer,
                        onlyMaxInv, null, 1, false, dto, dtoGen
                );
                if (workOrderGenerationResult != null && proxyPL != null) {
                    proxyPL.setMessage(res.getString("msgThere_are") + " "
                            + workOrderGenerationResult.getWorkOrderList().size() + " "
                            + res.getString("msgwork_orders_generated"));
                }
                workOrderGenerationResultList.add(workOrderGenerationResult);
            }
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(session);
            }
        }
        StringBuilder errorMessage = new StringBuilder();
        List<WorkOrder> workOrderList = new ArrayList<>();
        // Each group's messages are simply concatenated and its work orders collected, in group
        // order.
        for (WorkOrderGenerationResult workOrderGenerationRecord : workOrderGenerationResultList) {
            errorMessage.append(workOrderGenerationRecord.getErrorMessage());
            workOrderList.addAll(workOrderGenerationRecord.getWorkOrderList());
        }
        return new WorkOrderGenerationResult(errorMessage.toString(), workOrderList);
    }

    private WorkOrderGenerationResult generateWorkOrdersOnTrans(ProxyCallbackProgressListener proxyPL,
            boolean bTransCommit,
            Wearer wearer,
            int onlyMaxInv,
            String webUserLoginName,
            int origin,
            boolean detCustForStock,
            DTOWoReplacement dto,
            DTOWoGeneration dtoGen
    ) throws ServerArchipelException {
        return generateWorkOrdersOnTransProcess(proxyPL, bTransCommit, wearer, onlyMaxInv, webUserLoginName, origin,
                detCustForStock, false, -1l, dto, dtoGen);
    }

    /**
     * Calls the transactional variant through the proxy and collects its result.
     * A transaction that must not be committed is not treated as an error.
     */
    private WorkOrderGenerationResult generateWorkOrdersOnTransProcess(
            ProxyCallbackProgressListener proxyPL,
            boolean bTransCommit,
            Wearer wearer, int onlyMaxInv, String webUserLoginName, int origin, boolean detCustForStock,
            boolean isStartedFromWearerPortal, long webUserId, DTOWoReplacement dto,
            DTOWoGeneration dtoGen)
            throws ServerArchipelException {
        WorkOrderGenerationResult workOrderGenerationResult = new WorkOrderGenerationResult();
        try {
            // The call goes through the proxy so that the @AbsTransactional annotation on the
            // public overload takes effect. A plain this-call would bypass the transaction
            // handling.
            runThroughProxy(this).generateWorkOrdersOnTransProcess(
                    proxyPL, bTransCommit, wearer, onlyMaxInv, webUserLoginName, origin, detCustForStock,
                    isStartedFromWearerPortal, webUserId, workOrderGenerationResult, dto, dtoGen);
        } catch (TransactionShouldNotBeCommittedException e) {

        } catch (ServerArchipelException ex) {
            throw ex;
        }
        return workOrderGenerationResult;
    }

    @AbsTransactional(doCommit = true)
    public void generateWorkOrdersOnTransProcess(
            ProxyCallbackProgressListener proxyPL, boolean bTransCommit, Wearer wearer, int onlyMaxInv,
            String webUserLoginName, int origin, boolean detCustForStock,
            boolean isStartedFromWearerPortal, long webUserId,
            WorkOrderGenerationResult workOrderGenerationResult, DTOWoReplacement dto,
            DTOWoGeneration dtoGen)
            throws ServerArchipelException {

        String errorMessage = null;
        boolean hasBKLINTERNETMAINORDERS = hasModule(ABSModules.BKLINTERNETMAINORDERS);
        int ssACTIVATEMAINORDER = 0;
        try {
            ssACTIVATEMAINORDER = getIntSettingValue(dto.getBusinessUnit().getPlant(), "ACTIVATEMAINORDER");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        try {

            // The work order sequence of the business unit stays locked for the whole generation,
            // so numbers are drawn in order. The finally block releases it even when the method
            // returns early.
            PlantService.lockBUSequence(dto.getBusinessUnit(), "SEQ_WORKORDER");

            long sizeDefinitionStarId = 0;
            int sysSettingSwingSwitMethod;

            try {
                sizeDefinitionStarId = (Long) HelperService
                        .getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
                sysSettingSwingSwitMethod = 0;
            } catch (Exception e) {
                if (proxyPL != null) {
                    proxyPL.setMessage(res.getString(" proxyPL_Message52"));
                }
                ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order ");
                workOrderGenerationResult.setErrorMessage(res.getString("msg_web_generatewo4") + " "
                        + res.getString("msg_web_generatewo3"));
                return;
            }

            try {
                if (dto.getBusinessUnit().getPlant() == null) {
                    pdBusinessUnit.loadInfo(dto.getBusinessUnit());
                    pdPlant.loadInfo(dto.getBusinessUnit().getPlant());
                }
                sysSettingSwingSwitMethod = getIntSettingValue(dto.getBusinessUnit().getPlant(), "SWINGSUITMETHOD");

                if (isStartedFromWearerPortal) {
                    ssWEBWORKORDERRESERVATION = getIntSettingValue(dto.getBusinessUnit().getPlant(), "WEBWORKORDERRESERVATION");
                }

            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order");
                sysSettingSwingSwitMethod = 0;
            }

            Customer customer = null;
            boolean multipleWO = false;
            boolean useWearerGarmentsBudget = hasWearerGarmentBudgetModule;
            boolean fixedStockRoom = false;
            long processingStockRoom = -1;

            if ((dtoGen.getWearerInventories() != null) && !dtoGen.getWearerInventories().isEmpty()) {

                multipleWO = true;

                WearerInventory wi = dtoGen.getWearerInventories().get(0);
                if (hasCentralStock && (wi.getWorkOrder() != null) && (wi.getWorkOrder().getProcessingStockRoom() != null)) {
                    fixedStockRoom = wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom();
                    processingStockRoom = wi.getWorkOrder().getProcessingStockRoom().getID();
                }

                //reducing in order to select only one employment from wearer
                WearerEmployment we = wi.getWearerEmployment();
                // A negative ID marks an employment that is not stored yet. It is matched to a
                // loaded employment by sequence number.
                if (we.getID() < 0) {
                    List<WearerEmployment> wempl = we.getWearer().getWearerEmployments();
                    if (wempl != null) {
                        for (int j = 0; j < wempl.size(); j++) {
                            if (wempl.get(j).getSequenceNumber() == we.getSequenceNumber()) {
                                pdWearerEmployment.load(wempl.get(j));
                                we = wempl.get(j);
                                break;
                            }
                        }
                    }
                } else {
                    pdWearerEmployment.load(we);
                }

                pdWearer.load(we.getWearer());

                // When no wearer is passed, inactive modifications are allowed and reported by
                // default (1).
                short allowInactiveModifications = (wearer == null)
                        ? (short) 1
                        : wearer.getAllowInactiveModifications(); // set default value

                wearer = we.getWearer();
                wearer.setAllowInactiveModifications(allowInactiveModifications);

                customer = we.getWearer().getCustomer();
                pdCustomer.loadInfo(customer);

                WearerInventory wi2 = null;
                boolean found = false;
                // Only inventories still in the requested list are kept on the employment. A
                // requested line with a negative ID matches any inventory. The wearer is then cut
                // down to this one employment so that one work order is built for it.
                if ((we.getWearerInventories() != null) && !we.getWearerInventories().isEmpty()) {
                    Iterator<WearerInventory> itwe = we.getWearerInventories().iterator();
                    while (itwe.hasNext()) {
                        wi = itwe.next();
                        Iterator<WearerInventory> itwi = dtoGen.getWearerInventories().iterator();
                        found = false;
                        while (itwi.hasNext() && !found) {
                            wi2 = itwi.next();
                            if ((wi2.getID() == wi.getID()) || (wi2.getID() < 0)) {
                                found = true;
                                itwi.remove();
                            } else {
                                continue;
                            }
                        }
                        if (!found) {
                            itwe.remove();
                        }
                    }
                    List<WearerEmployment> empl = new ArrayList<>();
                    empl.add(we);
                    wearer.setWearerEmployments(empl);
                }

            } else {

                pdWearer.load(wearer);
                customer = wearer.getCustomer();
                pdCustomer.loadInfo(customer);

            }

            if ((webUserLoginName != null) && !webUserLoginName.isEmpty()) {
                if (customer.isInternetOrdering()) {
                    CustomerInternetOptions cio = new CustomerInternetOptions();
                    cio.setID(customer.getID());
                    customer.setCustomerInternetOptions(cio);
                    try {
                        pdCustomerInternetOptions.loadInfo(customer.getCustomerInternetOptions(), false);
                    } catch (NoDataFoundException e) {
                        // no internet options stored for this customer
                    }
                }
            }

            useWearerGarmentsBudget = useWearerGarmentsBudget && customer.isWearerGarmentsBudget();

            // load some quality grades
            if (customer.getFirstDaysGrade() != null) {
                pdQualityGrade.loadInfo(customer.getFirstDaysGrade());
            }
            if (customer.getFirstIssueGrade() != null) {
                pdQualityGrade.loadInfo(customer.getFirstIssueGrade());
            }
            if (customer.getQualityGrade() != null) {
                pdQualityGrade.loadInfo(customer.getQualityGrade());
            }

            //Output text
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString(" proxyPL_Message53") + " " + customer.getNumber() + " "
                        + res.getString(" proxyPL_Message54") + " " + wearer.getWearerNumber());
            }

            if (proxyPL != null) {
                int makeCircEqualsToMaxOnChangeMax = getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
                proxyPL.setMessage(
                        ABSStringUtils.rightPadAndTrim(res.getString("Product"), 12, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Size"), 12, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Fin"), 6, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Max"), 6, ' ') + "-"
                        + ((makeCircEqualsToMaxOnChangeMax == 1)
                        ? ABSStringUtils.rightPadAndTrim(res.getString("TempMax"), 11, ' ')
                        : (ABSStringUtils.rightPadAndTrim(res.getString("Circ"), 6, ' ') + "+"
                        + ABSStringUtils.rightPadAndTrim(res.getString("Substitute"), 11, ' ') + "-"
                        + ABSStringUtils.rightPadAndTrim(res.getString("Outstanding"), 11, ' ') + "+"
                        + ABSStringUtils.rightPadAndTrim(res.getString("Marked"), 8, ' ')))
                        + "="
                        + ABSStringUtils.rightPadAndTrim(res.getString("Tobe"), 7, ' ')
                );
                proxyPL.setMessage(
                        ABSStringUtils.rightPadAndTrim("", 12, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim("", 12, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Method"), 6, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Invent"), 6, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Invent"), 6, ' ') + " "
                        + ((makeCircEqualsToMaxOnChangeMax == 0)
                        ? (ABSStringUtils.rightPadAndTrim(res.getString("Workorders"), 11, ' ') + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("ForRepl"), 8, ' ')) : " ")
                        + " "
                        + ABSStringUtils.rightPadAndTrim(res.getString("Ordered"), 7, ' ')
                );
            }

            List<WearerEmployment> wearerEmployments = wearer.getWearerEmployments();

            Iterator<WearerEmployment> it = wearerEmployments.iterator();

            while (it.hasNext()) {

                WearerEmployment we = it.next();
                // With a given inventory list the employment is already loaded above.
                if (!multipleWO) {
                    pdWearerEmployment.load(we);
                }

                List<WearerInventory> inventoriesForEmployment = new ArrayList<>();
                List<WearerInventory> inventories = new ArrayList<>();

                int numberOfSubstitutes = 0;

                for (WearerInventory nextWi : we.getWearerInventories()) {

                    numberOfSubstitutes = pdWearerInventory
                            .getNumberOfSubstitutesForWearerInventory(nextWi.getID());
                    nextWi.setNumberOfSubstitutes(numberOfSubstitutes);
                    inventoriesForEmployment.add(nextWi);
                    inventories.add(nextWi);
                }

                if ((inventories != null) && !inventories.isEmpty()) {
                    //Specific values for each WearerEmployment
                    dto.setWe(we);

                    // With CREATEWORKORDERPERINVENT each inventory line gets its own work order.
                    // Only the first error message is kept.
                    if (dtoGen.isCreateWoPerInventoryLine()) {
                        Iterator<WearerInventory> itInv = inventoriesForEmployment.iterator();
                        List<WorkOrder> workOrders = new ArrayList<>(workOrderGenerationResult.getWorkOrderList());
                        while (itInv.hasNext()) {
                            inventories = new ArrayList<>();
                            inventories.add(itInv.next());
                            dtoGen.setWearerInventories(inventories);

                            WorkOrderGenerationResult resultForWinv = generateFillAndProcessWorkOrder(
                                    proxyPL, onlyMaxInv, origin, detCustForStock, customer, wearer,
                                    ssACTIVATEMAINORDER, hasBKLINTERNETMAINORDERS, sysSettingSwingSwitMethod,
                                    webUserLoginName, fixedStockRoom, useWearerGarmentsBudget, processingStockRoom,
                                    errorMessage, sizeDefinitionStarId, isStartedFromWearerPortal, webUserId,
                                    dto, dtoGen
                            );

                            // Only the first error message is kept, so later lines do not
                            // overwrite the message that explains the first failure.
                            if (errorMessage == null) {
                                errorMessage = resultForWinv.getErrorMessage();
                            }
                            workOrders.addAll(resultForWinv.getWorkOrderList());
                        }
                        workOrderGenerationResult.setErrorMessage(errorMessage);
                        workOrderGenerationResult.setWorkOrderList(workOrders);

                    } else {
                        dtoGen.setWearerInventories(inventories);
                        WorkOrderGenerationResult workOrderGenerationResultFromMethod = generateFillAndProcessWorkOrder(
                                proxyPL, onlyMaxInv, origin, detCustForStock, customer, wearer,
                                ssACTIVATEMAINORDER, hasBKLINTERNETMAINORDERS, sysSettingSwingSwitMethod,
                                webUserLoginName, fixedStockRoom, useWearerGarmentsBudget, processingStockRoom,
                                errorMessage, sizeDefinitionStarId, isStartedFromWearerPortal, webUserId,
                                dto, dtoGen
                        );
                        if (errorMessage == null) {
                            errorMessage = workOrderGenerationResultFromMethod.getErrorMessage();
                        }
                        workOrderGenerationResult.setErrorMessage(errorMessage);
                        List<WorkOrder> allWorkOrders = new ArrayList<>();
                        if (workOrderGenerationResult.getWorkOrderList() != null) {
                            allWorkOrders.addAll(workOrderGenerationResult.getWorkOrderList());
                        }
                        allWorkOrders.addAll(workOrderGenerationResultFromMethod.getWorkOrderList());
                        workOrderGenerationResult.setWorkOrderList(allWorkOrders);
                    }
                } else if (errorMessage == null) {
                    errorMessage = res.getString("msg_web_generatewo5") + " " + wearer.getWearerNumber()
                            + " "
                            + res.getString("msg_web_generatewo6") + " " + we.getSequenceNumber();
                }

            }

        } finally {
            PlantService.unlockBUSequence(dto.getBusinessUnit(), "SEQ_WORKORDER");
        }
        // The exception is thrown only after all work orders and lines have been built and the
        // sequence lock has been released. It makes the transactional proxy skip the commit, so a
        // dry run (bTransCommit false) leaves nothing in the database. The private wrapper catches
        // it and returns the collected result.
        if (!bTransCommit) {
            throw new TransactionShouldNotBeCommittedException();
        }
    }

    private WorkOrderGenerationResult generateFillAndProcessWorkOrder(ProxyCallbackProgressListener proxyPL,
            int onlyMaxInv, int origin, boolean detCustForStock, Customer customer,
            Wearer wearer, int ssACTIVATEMAINORDER, boolean hasBKLINTERNETMAINORDERS,
            int sysSettingSwingSwitMethod, String webUserLoginName, boolean fixedStockRoom,
            boolean useWearerGarmentsBudget, long processingStockRoom, String errorMessage,
            long sizestarID, boolean isStartedFromWearerPortal, long webUserID, DTOWoReplacement dto,
            DTOWoGeneration dtoGen) throws ServerArchipelException {
        WorkOrderGenerationResult workOrderGenerationResult = new WorkOrderGenerationResult();
        try {
            // The call goes through the proxy so that the nested-transaction annotation applies.
            // Each work order gets its own savepoint, so one failing work order does not undo the
            // others generated in the same outer transaction.
            runThroughProxy(this).generateFillAndProcessWorkOrder(
                    proxyPL, onlyMaxInv, origin, detCustForStock, customer, wearer,
                    ssACTIVATEMAINORDER, hasBKLINTERNETMAINORDERS,
                    sysSettingSwingSwitMethod, webUserLoginName, fixedStockRoom,
                    useWearerGarmentsBudget, processingStockRoom, errorMessage,
                    sizestarID, isStartedFromWearerPortal, webUserID, workOrderGenerationResult, dto, dtoGen);
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
        }
        return workOrderGenerationResult;
    }

    @AbsTransactional(propagation = AbsPropagation.NESTED, doCommit = true)
    public void generateFillAndProcessWorkOrder(ProxyCallbackProgressListener proxyPL, int onlyMaxInv, int origin,
            boolean detCustForStock, Customer customer, Wearer wearer,
            int ssACTIVATEMAINORDER, boolean hasBKLINTERNETMAINORDERS, int sysSettingSwingSwitMethod,
            String webUserLoginName, boolean fixedStockRoom, boolean useWearerGarmentsBudget,
            long processingStockRoom, String errorMessage,
            long sizestarID, boolean isStartedFromWearerPortal, long webUserID,
            WorkOrderGenerationResult workOrderGenerationResult, DTOWoReplacement dto,
            DTOWoGeneration dtoGen) throws ServerArchipelException {

        boolean workOrderGenerationFailed = false;
        boolean isOutOfServiceException = false;

        List<WorkOrder> workOrderList = new ArrayList<>();
        Date today = new Date(System.currentTimeMillis());
        int neededBudget = 0;
        String messageInactiveModification = null;
        int makeCircEqualToMaxOnChangeMax = getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");

        try {

            DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
            Date woInternalShippingDate = null;

            //Generic values
            WorkOrder wo = buildNewWorkOrder(dtoGen.getStartRent(), dtoGen.getStartRentDate(), origin, detCustForStock, dto.getWe(),
                    customer, webUserLoginName, dto);

            // Desktop orders take their status from the reservation setting. Web (origin 3) and
            // route-assistant (origin 4) orders, and every order with a web login, take the other
            // branch.
            if ((webUserLoginName == null) && (origin != 3)
                    && (origin != 4)) {

                try {
                    dialogID = (Long) HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Wearer");
                    wo.setDialogID(dialogID);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Dialog Code Wearer was not found into database");
                }

                // The status is "new" only when a reservation was asked for and
                // WORKORDERRESERVATION is 1 or 3. Otherwise the work order waits for approval.
                wo.setStatus(
                        (dtoGen.isMakeReservation()
                                && ((ssWORKORDERRESERVATION == 1) || (ssWORKORDERRESERVATION == 3)))
                                        ? statusNewWO
                                        : statusWaitForApprove);
                if (dto.getStockroomID() != -1) {
                    wo.setProcessingStockRoom(new StockRoom(dto.getStockroomID()));
                    if (hasCentralStock) {
                        wo.setFixedStockRoom(fixedStockRoom);
                    }
                } else {
                    wo.setProcessingStockRoom(null);
                }

            } else {
                setWOProcessingStockRoomForWEBorROUTEASSISTANT(customer, processingStockRoom, wo);

                if (wo.getOrigin() == 3
                        && customer.getCustomerInternetOptions() != null) {
                    // Supervisor approval takes precedence. After it comes auto-approval without
                    // central stock, then WEBWORKORDERRESERVATION 2, which means waiting for a
                    // supervisor.
                    boolean woRequiresSupervisorApproval = deliveryService
                            .isSupervisorApprovalRequired(
                                    dto.getWe().getDistributionPoint()
                                            .getDepartment(),
                                    customer, webUserID);
                    if (woRequiresSupervisorApproval) {
                        wo.setStatus(statusWaitForApprove);
                        wo.setiApprovedByCustomer(1);
                    } else if (!hasCentralStock
                            && (customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1)) {
                        wo.setStatus(statusNewWO);
                    } else if (ssWEBWORKORDERRESERVATION == 2) {
                        wo.setStatus(statusWaitSupervisorApprove);
                    } else {
                        wo.setStatus(statusWaitForApprove);
                    }
                } else if (dto.getDeliverFrom() == 0) {
                    setWOStatusForReservation(wo);
                    wo.setDeliverFrom(defaultWOdelFrom);
                } else if (!dtoGen.isMakeReservation()) {
                    if (dto.getDeliverFrom() == 1) {
                        setWOStatusForDefaultReservation(wo);
                    }
                } else if (dto.getDeliverFrom() == 2) {
                    setWOStatusForDefaultReservation(wo);
                }

                // Only web work orders of customers with stored internet options count as not yet
                // approved by the customer.
                wo.setApprovedByCustomer(
                        (wo.getOrigin() != 3)
                        || (customer.getCustomerInternetOptions() == null));
            }

            dto.setRequestedDate(calculateAndSetWOEDDAndRDD(dto.getRequestedDate(), dto.getWe(), dtoGen.getWearerInventories(),
                    customer, wearer, today, statusNewWO, wo));

            // A main-order reason code uses the customer's main-order delivery date. This applies
            // only before the cut-off date and only when that delivery date is not earlier than
            // the cut-off.
            if ((ssACTIVATEMAINORDER == 1)
                    && hasBKLINTERNETMAINORDERS
                    && (dto.getReasonCode() != null) && dto.getReasonCode().isReasonForMainOrder()
                    && (customer.getMainOrderCutOffDate() != null)
                    && (customer.getMainOrderExpectedDeliveryDate() != null)
                    && (ABSDateUtils.compareSQLDates(today, customer.getMainOrderCutOffDate()) <= 0)
                    && (ABSDateUtils.compareSQLDates(customer.getMainOrderExpectedDeliveryDate(), customer.getMainOrderCutOffDate()) >= 0)) {
                wo.setExpectedCompleteDate(customer.getMainOrderExpectedDeliveryDate());
            }

            // The expected date from the DTO is used only while the work order still carries the
            // maximum date, that is, when no other rule has set a date.
            if ((ABSDateUtils.compareSQLDates(ABSDateUtils.getABSMaxDate(), wo.getExpectedCompleteDate()) == 0)
                    && (dto.getExpectedDate() != null)) {
                wo.setExpectedCompleteDate(dto.getExpectedDate());
            }

            long delPointID = claculateDeliveryPoint(dto.getWe());
            RouteStop routeStop = calculateRoute(dto.getRequestedDate(), dto.getBusinessUnit(), origin, customer, deliverySchemesProcedures, delPointID);
            if (routeStop != null) {
                wo.setRoute(routeStop.getRoute());
            }

            long[] wearerActBudget = new long[4];
            long[] originalWearerActBudget = new long[4];

            if (useWearerGarmentsBudget) {
                wearerActBudget = pdWearerEmployment.getWearerActualBudget(dto.getWe().getID(), today, today);
                neededBudget = 0;
                // Actual and reserved budget are copied here because the loop below raises
                // wearerActBudget[2] line by line. The final check must compare against the values
                // from before generation.
                originalWearerActBudget[0] = wearerActBudget[0];
                originalWearerActBudget[1] = wearerActBudget[1];
                originalWearerActBudget[2] = wearerActBudget[2];
            }

            List<WearerBudgetTransaction> wearerGarmentBudgetRecords = new ArrayList<>();
            List<WorkOrderLine> workOrderLines = null;
            List<WorkOrderLine> secondWorkOrderLines = null;
            int amount, amountFree;
            HashMap<WearerInventory, QuantityOrderedDTO> hash = pdWearerInventory.getOrderedQtyForWearerInventory(dtoGen.getWearerInventories());
            boolean twoWorkOrders = false;
            Iterator<WearerInventory> it2 = dtoGen.getWearerInventories().iterator();
            while (it2.hasNext()) {
                // specific combination
                WearerInventory wi = it2.next();
                // When a single product/size is requested (product ID in getID, size ID in
                // getNumber), other lines are skipped. A positive onlyMaxInv likewise keeps only
                // lines with exactly that maximum.
                if (((dtoGen.getProductAndSizeIds() != null)
                        && ((wi.getProduct().getID() != dtoGen.getProductAndSizeIds().getID())
                        || (wi.getSizeDefinition().getID() != dtoGen.getProductAndSizeIds().getNumber())))
                        || ((onlyMaxInv > 0) && (onlyMaxInv != wi.getMaxInventory()))) {
                    continue;
                }
                if (wearer.isDummyForPool() || wi.isPersonalizedGarment()) {
                    // Only pool dummies or personalized garments that are still active after today
                    // are ordered. Other lines record a "not orderable" message, once per run.
                    if (wi.getDateInActive().after(today)) {

                        QuantityOrderedDTO qtyToBeOrderedDTO = new QuantityOrderedDTO();
                        try {
                            qtyToBeOrderedDTO = hash.get(wi);
                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                        // This is the net quantity already on order for the line: work orders
                        // without replacement, minus those marked for replacement, plus
                        // replacement work orders. The free-of-charge figure follows the same
                        // rule.
                        amount = qtyToBeOrderedDTO.getQuantityWoNoReplacement()
                                - qtyToBeOrderedDTO.getQuantityMarkedForReplacement()
                                + qtyToBeOrderedDTO.getQuantityWoReplacement();
                        amountFree = qtyToBeOrderedDTO.getQuantityWoNoReplacementFree()
                                - qtyToBeOrderedDTO.getQuantityMarkedForReplacementFree()
                                + qtyToBeOrderedDTO.getQuantityWoReplacementFree();

                        boolean canBeOrdered = qtyToBeOrderedDTO.canBeOrdered(false, makeCircEqualToMaxOnChangeMax);

                        if (wo.getOrigin() == 4) {
                            addToLogErrMsgWONotCreatedOrigRA(proxyPL, wearer, dto, makeCircEqualToMaxOnChangeMax, wi, qtyToBeOrderedDTO, canBeOrdered);
                        }

                        // Chargeable lines need a reason code and room to order. The
                        // free-of-charge block below is checked separately, so one inventory line
                        // can produce both a charged line and a free line.
                        if ((dto.getReasonCode() != null) && canBeOrdered) { // has mutation reason code
                            // mutation order - !! in Work Order Generation method BudgetTransaction records are created separately!
                            twoWorkOrders = customer.isSwingSuitDelivery()
                                    && (dto.getReasonCode().isFirstIssue())
                                    && (wi.getCircInventory() == 0)
                                    && (amount == 0)
                                    && (wi.getMaxInventory() > 2);
                            twoWorkOrders = twoWorkOrders && (sysSettingSwingSwitMethod != 1);

                            if (workOrderLines == null) {
                                workOrderLines = new ArrayList<>();
                            }
                            QualityGrade grade = null;
                            if (dto.getSpecialGrade() == null) {
                                grade = QualityGrade.determineDefaultGrade(wi.getProduct()
                                        .getID(),
                                        wi.getSizeDefinition().getID(), customer, dto.getWe(),
                                        dto.getReasonCode());
                            } else {
                                grade = wo.getSpecialGrade();
                            }
                            // When no default grade is found, the work order's special grade is
                            // used as a fallback. Without any grade the line is skipped with a
                            // message.
                            if (grade == null && wo.getSpecialGrade() != null) {
                                grade = wo.getSpecialGrade();
                            }
                            if (grade == null) {
                                //Output text
                                if (proxyPL != null) {
                                    proxyPL.setMessage(res.getString(" proxyPL_Message55") + " "
                                            + customer.getNumber() + "/"
                                            + wi.getProduct().getCode() + "/"
                                            + wearer.getWearerNumber() + "/"
                                            + dto.getWe().getSequenceNumber() + "/"
                                            + dto.getReasonCode().getCode());
                                }
                                if (errorMessage == null) {
                                    errorMessage = res.getString("msg_web_generatewo9") + " "
                                            + wi.getProduct().getCode() + "/"
                                            + wi.getSizeDefinition().getCode() + "/"
                                            + wi.getFinishingMethod().getCode() + "."
                                            + res.getString("msg_web_generatewo3");
                                }
                                continue;
                            } else {
                                ProductListPerCustomer plpc = null;
                                try { // get record from PLPC Table for specific combination
                                    // Route-assistant orders (origin 4) use the extended lookup
                                    // and reject a price list entry that only becomes active after
                                    // the requested date. Both paths fall back to the "*" size
                                    // definition when there is no exact size.
                                    if (wo.getOrigin() == 4) {
                                        plpc = pdPLPC.getProductListPerCustomer(
                                                new Date(System.currentTimeMillis()),
                                                wearer.getCustomer().getID(), wi
                                                        .getProduct().getID(), wi
                                                        .getSizeDefinition().getID(), wi
                                                        .getFinishingMethod().getID(), -1,
                                                false, true, false, true, false);
                                        if (plpc == null) {
                                            plpc = pdPLPC.getProductListPerCustomer(
                                                    new Date(System.currentTimeMillis()),
                                                    wearer.getCustomer().getID(), wi
                                                            .getProduct().getID(),
                                                    sizestarID, wi.getFinishingMethod().getID());
                                        }
                                        if (plpc != null) {
                                            if (ABSDateUtils.compareSQLDates(plpc.getDateActive(),
                                                    dto.getRequestedDate()) > 0) {
                                                plpc = null;
                                            }
                                        }
                                    } else {
                                        plpc = pdPLPC.getProductListPerCustomerLoadInfo(
                                                new Date(System.currentTimeMillis()),
                                                wearer.getCustomer().getID(), wi
                                                        .getProduct().getID(), wi
                                                        .getSizeDefinition().getID(), wi
                                                        .getFinishingMethod().getID());
                                        if (plpc == null) {
                                            plpc = pdPLPC.getProductListPerCustomerLoadInfo(
                                                    new Date(System.currentTimeMillis()),
                                                    wearer.getCustomer().getID(), wi
                                                            .getProduct().getID(),
                                                    sizestarID, wi.getFinishingMethod().getID());
                                        }
                                    }
                                } catch (Exception e) {
                                    //Output text
                                    if (proxyPL != null) {
                                        proxyPL.setMessage(
                                                res.getString(" proxyPL_Message56")
                                                        + " "
                                                        + wearer.getCustomer().getNumber() + "/"
                                                        + wi.getProduct().getCode() + "/"
                                                        + wi.getSizeDefinition().getCode() + "/"
                                                        + wi.getFinishingMethod().getCode()
                                        );
                                    }
                                    ExceptionHandlerServer.handleWithLogOnly(e,
                                            "Generate Work Order");
                                    if (errorMessage == null) {
                                        errorMessage = res.getString("msg_web_generatewo10")
                                                + " "
                                                + wi.getProduct().getCode()
                                                + "/"
                                                + wi.getSizeDefinition()
                                                        .getCode()
                                                + "/"
                                                + wi.getFinishingMethod()
                                                        .getCode()
                                                + ".";
                                    }
                                    continue;
                                }

                                if (plpc == null) {
                                    //Output text
                                    if (proxyPL != null) {
                                        proxyPL.setMessage(res.getString(" proxyPL_Message56")
                                                + " " + wearer.getCustomer().getNumber()
                                                + "/" + wi.getProduct().getCode()
                                                + "/" + wi.getSizeDefinition().getCode()
                                                + "/" + wi.getFinishingMethod().getCode());
                                    }
                                    if (errorMessage == null) {
                                        errorMessage = res.getString("msg_web_generatewo10")
                                                + " "
                                                + wi.getProduct().getCode()
                                                + "/"
                                                + wi.getSizeDefinition()
                                                        .getCode()
                                                + "/"
                                                + wi.getFinishingMethod()
                                                        .getCode()
                                                + ".";
                                    }
                                    continue;
                                }

                                WorkOrderLine line = buildNewWorkOrderLine(dto.getReasonCode(), wi, grade);
                                line.setInstructions(wi.getRemark());
                                if (dtoGen.getStartRentDate() != null) {
                                    int determineStartRent = getIntSettingValue("DETERMINESTARTRENT");
                                    if ((determineStartRent == 1) || (determineStartRent == 2)) {
                                        line.setStartRentDate(dtoGen.getStartRentDate());
                                    }
                                }
                                if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
                                    line.setExpectedDate(calculateWOLExpectedDeliveryDateForExtendedCustomerService(wearer, wo, wi));
                                } else {
                                    line.setExpectedDate(ABSDateUtils.getABSMaxDate());
                                }

                                line.setPrewash(calculateWOLPrewash(wo.getOrigin(), line.getExpectedDate(),
                                        (wo.getCustomer() != null) ? wo.getCustomer().getID() : -1,
                                        line.getProduct().getID(), line.getSizeDefinition().getID(),
                                        line.getFinishingMethod().getID()
                                ));

                                //Date is equal Max date if HasExtendedCustomerService is not set
                                if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
                                    line.setInternalShippingDate(calculateWOLInternalShippingDate(
                                            (wo.getProcessingStockRoom() != null) ? wo.getProcessingStockRoom().getID() : -1,
                                            (wo.getCustomer() != null) ? wo.getCustomer().getID() : -1,
                                            wo.getBusinessUnit().getID(),
                                            wo.getEntryDate(), line.getPrewash()
                                    ));
                                    if (ABSDateUtils.compareSQLDates(line.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0) {
                                        // The work order's internal shipping date is the latest of
                                        // its lines' real dates. Lines still at the maximum date
                                        // are ignored.
                                        woInternalShippingDate = ABSDateUtils.getMaxDateAcceptNull(woInternalShippingDate,
                                                line.getInternalShippingDate());
                                    }
                                }
                                line.setCodeUniquely(plpc.isCodeUniquely());
                                if (!twoWorkOrders) {
                                    if (makeCircEqualToMaxOnChangeMax == 1) {
                                        // With MAKECIRC=MAXONCHANGEMAX set to 1 only the rise over
                                        // the temporary maximum is ordered. For example, max 5 and
                                        // temp max 3 orders 2.
                                        line.setQuantityOrdered(wi.getMaxInventory() - wi.getTemporaryMaxInventory());
                                    } else {
                                        // The quantity ordered is max − (circulating −
                                        // substitutes) − already ordered. For example, max 5,
                                        // circulating 3, 1 substitute and 1 on order gives 5 − 2 −
                                        // 1 = 2.
                                        line.setQuantityOrdered(wi.getMaxInventory() - (wi.getCircInventory() - wi.getNumberOfSubstitutes()) - amount);
                                    }
                                } else {
                                    // For a swing-suit first issue the maximum is split over two
                                    // work orders. The first takes half plus one, for example max
                                    // 4 gives 3 and max 5 gives 3. The second line (at line 1040)
                                    // takes the rest: 1 and 2.
                                    if ((wi.getMaxInventory() % 2) == 0) {
                                        line.setQuantityOrdered((wi.getMaxInventory() / 2) + 1);
                                    } else {
                                        line.setQuantityOrdered(((wi.getMaxInventory() - 1) / 2) + 1);
                                    }
                                }
                                // Without central stock, web work orders that are auto-approved
                                // still wait for approval when any line exceeds the minimum
                                // approval quantity.
                                if (!hasCentralStock
                                        && (customer.getCustomerInternetOptions() != null)
                                        && (customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1)
                                        && (wo.getiApprovedByCustomer() != 1)) {
                                    boolean waiting = hasLineWhichExceedsMinApprovalQty(line);
                                    if (waiting) {
                                        wo.setStatus(statusWaitForApprove);
                                    }
                                }
                                if (wi.getEmblemTemplate() != null) {
                                    line.setEmblemTemplate(wi.getEmblemTemplate());
                                }
                                if (useWearerGarmentsBudget) {
                                    line.setWearerGarmentBudgetValue(plpc.getWearerGarmentsBudgetValue());
                                }

                                line.setDbFlag('I');
                                if (useWearerGarmentsBudget) {
                                    WearerBudgetTransaction wbt = buildNewWearerBudgetTransaction(dto.getWe(), today, wo, wearerActBudget, line, plpc);

                                    wearerGarmentBudgetRecords.add(wbt);
                                }
                                if (useWearerGarmentsBudget) {
                                    neededBudget += (line.getQuantityOrdered() * plpc.getWearerGarmentsBudgetValue());
                                }

                                WorkOrderLine secondLine = null;
                                if (twoWorkOrders) {
                                    secondLine = (WorkOrderLine) line.makeCopy();
                                    // The second line takes whatever the first did not order, so
                                    // the two lines together always add up to the maximum
                                    // inventory.
                                    secondLine.setQuantityOrdered(wi.getMaxInventory() - line.getQuantityOrdered());
                                }
                                // process modifications:
                                List<WearerInventoryModification> modifications = wi.getAllModifications();
                                if ((modifications != null) && !modifications.isEmpty()) {
                                    List<WorkOrderLineModification> wolModif = new ArrayList<>();
                                    Iterator<WearerInventoryModification> it3 = modifications.iterator();
                                    Date currentDate = new Date(System.currentTimeMillis());
                                    // compareSQLDates returning 1 means today is after the
                                    // requested date, so the requested date is the reference date
                                    // in that case.
                                    Date referenceDate = (ABSDateUtils.compareSQLDates(currentDate, dto.getRequestedDate()) == 1)
                                            ? dto.getRequestedDate() : currentDate;
                                    short allowInactiveModifications = wearer.getAllowInactiveModifications();
                                    while (it3.hasNext()) {
                                        WearerInventoryModification wim = it3.next();
                                        // Modifications that became inactive before the reference
                                        // date are dropped when allowInactiveModifications is 0.
                                        // At 1 they are kept and reported, and a negative value
                                        // disables the check. The reference date is the earlier of
                                        // today and the requested date.
                                        if ((allowInactiveModifications >= 0)
                                                && (ABSDateUtils.compareSQLDates(wim.getDateInactive(), referenceDate) < 0)) {
                                            if (allowInactiveModifications != 1) {
                                                continue;
                                            }
                                            messageInactiveModification
                                                    = (messageInactiveModification != null) ? messageInactiveModification + "\n" : "";
                                            messageInactiveModification += res.getString("msgModification") + " "
                                                    + wim.getCode() + " " + res.getString("msgInactive");
                                        }
                                        WorkOrderLineModification wolm = new WorkOrderLineModification(wim, wim.getSequenceNumber());
                                        wolm.setStockWithStandardSize(wim.isStockWithStandardSize());
                                        wolModif.add(wolm);
                                    }
                                    line.setAllWorkOrderLineModification((ArrayList) wolModif);
                                    if (twoWorkOrders) {
                                        secondLine.setAllWorkOrderLineModification((ArrayList) wolModif);
                                    }
                                }

                                // process emblems
                                if (wi.getEmblemTemplate() != null) {
                                    pdEmblemTemplate.load(wi.getEmblemTemplate());
                                    List<EmblemTemplateLine> emblems = (ArrayList) wi
                                            .getEmblemTemplate().getAllEmblems().stream()
                                            .filter(EmblemTemplateLine::isActive)
                                            .collect(Collectors.toList());
                                    if (emblems != null) {
                                        line.setAllEmblems(emblems.stream()
                                                .map(embl -> buildNewWorkOrderLineEmblem(dto.getWe(), line.getQuantityOrdered(), embl))
                                                .collect(Collectors.toList()));
                                        if (twoWorkOrders) {
                                            int qtyOrdered = secondLine.getQuantityOrdered();
                                            secondLine.setAllEmblems(emblems.stream()
                                                    .map(embl -> buildNewWorkOrderLineEmblem(dto.getWe(), qtyOrdered, embl))
                                                    .collect(Collectors.toList()));
                                        }
                                    }
                                }

                                // A supplier ID of 0 or below means the price list entry has no
                                // default supplier.
                                long defaultSupplierId = (long) HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER",
                                        "PRODUCTLISTPERCUSTOMER_ID", "DEFAULTSUPPLIER_ID", plpc.getID());
                                if (defaultSupplierId > 0) {
                                    line.setDefaultSupplier(new Supplier(defaultSupplierId));
                                }

                                // increase inventory for temporary ...
                                line.setMaxInventoryIncrease(wi.getMaxInventory() - wi.getTemporaryMaxInventory());
                                wi.setTemporaryMaxInventory(wi.getMaxInventory());
                                pdWearerInventory.updateColumn("WEARERINVENTORY", "temporaryMaxInventory",
                                        wi.getID(), wi.getMaxInventory());

                                workOrderLines.add(line);

                                if (proxyPL != null) {
                                    proxyPL.setMessage(
                                            ABSStringUtils.rightPadAndTrim(
                                                    (line.getProduct() != null)
                                                            ? line.getProduct().getCode() : "", 12, ' ') + " "
                                            + ABSStringUtils.rightPadAndTrim(
                                                    (line.getSizeDefinition() != null)
                                                            ? line.getSizeDefinition().getCode()
                                                            : "", 12, ' ') + " "
                                            + ABSStringUtils.rightPadAndTrim(
                                                    (line.getFinishingMethod() != null)
                                                            ? line.getFinishingMethod()
                                                                    .getCode()
                                                            : "", 6, ' ') + " "
                                            + ABSStringUtils.rightPadAndTrim(
                                                    "" + qtyToBeOrderedDTO.getQuantityMax(), 6,
                                                    ' ')
                                            + "-"
                                            + ((makeCircEqualToMaxOnChangeMax == 1)
                                            ? ABSStringUtils.rightPadAndTrim(""
                                                    + qtyToBeOrderedDTO
                                                            .getQuantityMaxTemp(), 11,
                                                    ' ')
                                            : (ABSStringUtils.rightPadAndTrim(
                                                    ""
                                                    + qtyToBeOrderedDTO
                                                            .getQuantityCirc(), 6,
                                                    ' ') + "+"
                                            + ABSStringUtils
                                                    .rightPadAndTrim(
                                                            ""
                                                            + qtyToBeOrderedDTO
                                                                    .getQuantitySubstitute(),
                                                            11, ' ')
                                            + "-"
                                            + ABSStringUtils.rightPadAndTrim(
                                                    ""
                                                    + (qtyToBeOrderedDTO
                                                            .getQuantityWoNoReplacement()
                                                    + qtyToBeOrderedDTO
                                                            .getQuantityWoReplacement()),
                                                    11, ' ')
                                            + "+"
                                            + ABSStringUtils.rightPadAndTrim(
                                                    ""
                                                    + qtyToBeOrderedDTO
                                                            .getQuantityMarkedForReplacement(),
                                                    8, ' ')))
                                            + "="
                                            + ABSStringUtils
                                                    .rightPadAndTrim(
                                                            ""
                                                            + (qtyToBeOrderedDTO
                                                                    .getQuantityMax()
                                                            - ((makeCircEqualToMaxOnChangeMax == 1)
                                                            ? qtyToBeOrderedDTO
                                                                    .getQuantityMaxTemp()
                                                            : (qtyToBeOrderedDTO
                                                                    .getQuantityCirc()
                                                            + qtyToBeOrderedDTO
                                                                    .getQuantitySubstitute()
                                                            - qtyToBeOrderedDTO
                                                                    .getQuantityWoNoReplacement()
                                                            + qtyToBeOrderedDTO
                                                                    .getQuantityMarkedForReplacement()
                                                            - qtyToBeOrderedDTO
                                                                    .getQuantityWoReplacement())
                                                            )),
                                                            7, ' '));
                                    // The inactive-modification notice is shown once, after the
                                    // progress line for this work order line, and then cleared so
                                    // it is not repeated for the next line.
                                    if (messageInactiveModification != null) {
                                        proxyPL.setErrorMessage(messageInactiveModification);
                                        messageInactiveModification = null;
                                    }
                                }
                                if (twoWorkOrders) {
                                    if (secondWorkOrderLines == null) {
                                        secondWorkOrderLines = new ArrayList<>();
                                    }
                                    secondWorkOrderLines.add(secondLine);
                                }
                            }
                        }
                        // free of charge order
                        if (qtyToBeOrderedDTO.canBeOrdered(true, makeCircEqualToMaxOnChangeMax)
                                && (dto.getReasonCodeFreeOfCharge() != null)) { // has free of charge reason code

                            if (workOrderLines == null) {
                                workOrderLines = new ArrayList<>();
                            }
                            QualityGrade grade = QualityGrade.determineDefaultGrade(wi.getProduct().getID(),
                                    wi.getSizeDefinition().getID(), customer, dto.getWe(),
                                    dto.getReasonCodeFreeOfCharge());
                            if (grade == null) {
                                // output text
                                if (proxyPL != null) {
                                    proxyPL.setMessage(
                                            res.getString(" proxyPL_Message55") + " "
                                            + customer.getNumber()
                                            + "/" + wi.getProduct().getCode()
                                            + "/" + wearer.getWearerNumber()
                                            + "/" + dto.getWe().getSequenceNumber()
                                            + "/" + dto.getReasonCodeFreeOfCharge().getCode());
                                }
                                if (errorMessage == null) {
                                    errorMessage = res.getString("msg_web_generatewo9") + " "
                                            + wi.getProduct().getCode() + "/"
                                            + wi.getSizeDefinition().getCode()
                                            + "/" + wi.getFinishingMethod().getCode()
                                            + "." + res.getString("msg_web_generatewo3");
                                }
                                continue;
                            } else {
                                ProductListPerCustomer plpc = null;
                                try {
                                    plpc = getProductListPerCustomer(wearer, sizestarID, dto, wo, wi);
                                } catch (Exception e) {
                                    // output text
                                    if (proxyPL != null) {
                                        proxyPL.setMessage(
                                                res.getString(" proxyPL_Message56") + " "
                                                + wearer.getCustomer().getNumber()
                                                + "/" + wi.getProduct().getCode()
                                                + "/" + wi.getSizeDefinition().getCode()
                                                + "/" + wi.getFinishingMethod().getCode());
                                    }
                                    ExceptionHandlerServer.handleWithLogOnly(e, "Generate Work Order");
                                    if (errorMessage == null) {
                                        errorMessage = res.getString("msg_web_generatewo10") + " "
                                                + wi.getProduct().getCode() + "/"
                                                + wi.getSizeDefinition().getCode()
                                                + "/" + wi.getFinishingMethod().getCode() + ".";
                                    }
                                    continue;
                                }

                                if (plpc == null) {
                                    // output text
                                    if (proxyPL != null) {
                                        proxyPL.setMessage(
                                                res.getString(" proxyPL_Message56") + " "
                                                + wearer.getCustomer().getNumber() + "/"
                                                + wi.getProduct().getCode() + "/"
                                                + wi.getSizeDefinition().getCode() + "/"
                                                + wi.getFinishingMethod().getCode());
                                    }
                                    if (errorMessage == null) {
                                        errorMessage = res.getString("msg_web_generatewo10") + " "
                                                + wi.getProduct().getCode() + "/"
                                                + wi.getSizeDefinition().getCode() + "/"
                                                + wi.getFinishingMethod().getCode() + ".";
                                    }
                                    continue;
                                }

                                WorkOrderLine line = buildNewWorkOrderLine(dto.getReasonCodeFreeOfCharge(), wi, grade);

                                if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
                                    line.setExpectedDate(calculateWOLExpectedDeliveryDateForExtendedCustomerService(wearer, wo, wi));
                                } else {
                                    line.setExpectedDate(ABSDateUtils.getABSMaxDate());
                                }

                                line.setPrewash(calculateWOLPrewash(wo.getOrigin(), line.getExpectedDate(),
                                        wo.getCustomer() != null ? wo.getCustomer().getID() : -1,
                                        line.getProduct().getID(), line.getSizeDefinition().getID(),
                                        line.getFinishingMethod().getID()
                                ));

                                //Date is equal Max date if HasExtendedCustomerService is not set
                                if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
                                    line.setInternalShippingDate(calculateWOLInternalShippingDate(
                                            (wo.getProcessingStockRoom() != null) ? wo.getProcessingStockRoom().getID() : -1,
                                            (wo.getCustomer() != null) ? wo.getCustomer().getID() : -1,
                                            wo.getBusinessUnit().getID(),
                                            wo.getEntryDate(), line.getPrewash()
                                    ));
                                    if (ABSDateUtils.compareSQLDates(line.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0) {
                                        woInternalShippingDate = ABSDateUtils.getMaxDateAcceptNull(woInternalShippingDate,
                                                line.getInternalShippingDate());
                                    }
                                }

                                line.setCodeUniquely(plpc.isCodeUniquely());
                                // The free-of-charge quantity is the free maximum minus what has
                                // already been issued free and the net free quantity already on
                                // order. For example, 3 − 1 − 1 = 1.
                                line.setQuantityOrdered(wi.getMaxFreeOfCharge() - wi.getFreeOfChargeQty() - amountFree);
                                if (wi.getEmblemTemplate() != null) {
                                    line.setEmblemTemplate(wi.getEmblemTemplate());
                                } else {
                                    line.setEmblemTemplate(plpc.getEmblemTemplate());
                                }
                                if (useWearerGarmentsBudget) {
                                    line.setWearerGarmentBudgetValue(plpc.getWearerGarmentsBudgetValue());
                                }
                                line.setDbFlag('I');
                                if (useWearerGarmentsBudget) {
                                    WearerBudgetTransaction wbt = buildNewWearerBudgetTransaction(dto.getWe(), today, wo, wearerActBudget, line, plpc);

                                    wearerGarmentBudgetRecords.add(wbt);
                                }
                                if (useWearerGarmentsBudget) {
                                    neededBudget += (line.getQuantityOrdered() * plpc.getWearerGarmentsBudgetValue());
                                }

                                // process modifications:
                                List<WearerInventoryModification> modifications = wi.getAllModifications();
                                if ((modifications != null) && !modifications.isEmpty()) {
                                    List<WorkOrderLineModification> wolModif = new ArrayList<WorkOrderLineModification>();
                                    Iterator<WearerInventoryModification> it3 = modifications.iterator();
                                    Date currentDate = new Date(System.currentTimeMillis());
                                    Date referenceDate = (ABSDateUtils.compareSQLDates(currentDate, dto.getRequestedDate()) == 1)
                                            ? dto.getRequestedDate() : currentDate;
                                    short allowInactiveModifications = wearer.getAllowInactiveModifications();
                                    while (it3.hasNext()) {
                                        WearerInventoryModification wim = it3.next();
                                        if ((allowInactiveModifications >= 0)
                                                && (ABSDateUtils.compareSQLDates(wim.getDateInactive(), referenceDate) < 0)) {
                                            if (allowInactiveModifications != 1) {
                                                continue;
                                            }
                                            messageInactiveModification
                                                    = (messageInactiveModification != null) ? messageInactiveModification + "\n" : "";
                                            messageInactiveModification += res.getString("msgModification") + " "
                                                    + wim.getCode() + " " + res.getString("msgInactive");
                                        }
                                        WorkOrderLineModification wolm = new WorkOrderLineModification(wim, wim.getSequenceNumber());
                                        wolm.setStockWithStandardSize(wim.isStockWithStandardSize());
                                        wolModif.add(wolm);
                                    }
                                    line.setAllWorkOrderLineModification((ArrayList) wolModif);
                                }

                                // process emblems
                                if (wi.getEmblemTemplate() != null) {
                                    pdEmblemTemplate.load(wi.getEmblemTemplate());
                                    List<EmblemTemplateLine> emblems = (ArrayList) wi
                                            .getEmblemTemplate().getAllEmblems().stream()
                                            .filter(EmblemTemplateLine::isActive)
                                            .collect(Collectors.toList());
                                    if (emblems != null) {
                                        List<WorkOrderLineEmblem> workorderlinesEmblems = new ArrayList<>();
                                        Iterator<EmblemTemplateLine> it4 = emblems.iterator();
                                        while (it4.hasNext()) {
                                            EmblemTemplateLine embl = it4.next();
                                            WorkOrderLineEmblem wole = buildNewWorkOrderLineEmblem(dto.getWe(), line.getQuantityOrdered(), embl);
                                            workorderlinesEmblems.add(wole);
                                        }
                                        line.setAllEmblems((ArrayList) workorderlinesEmblems);
                                    }
                                }

                                long defaultSupplierId = (long) HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER",
                                        "PRODUCTLISTPERCUSTOMER_ID", "DEFAULTSUPPLIER_ID",
                                        plpc.getID());
                                if (defaultSupplierId > 0) {
                                    line.setDefaultSupplier(new Supplier(defaultSupplierId));
                                }

                                workOrderLines.add(line);

                                if (proxyPL != null) {
                                    proxyPL.setMessage(
                                            ABSStringUtils.rightPadAndTrim((line.getProduct() != null) ? line.getProduct().getCode() : "",
                                                    12, ' ') + " "
                                            + ABSStringUtils.rightPadAndTrim((line.getSizeDefinition() != null) ? line.getSizeDefinition().getCode() : "",
                                                    12, ' ') + " "
                                            + ABSStringUtils.rightPadAndTrim((line.getFinishingMethod() != null) ? line.getFinishingMethod().getCode() : "",
                                                    6, ' ') + " "
                                            + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityMaxFree(),
                                                    6, ' ') + "-"
                                            + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityCircFree(),
                                                    6, ' ') + "-"
                                            + ABSStringUtils.rightPadAndTrim(""
                                                    + (qtyToBeOrderedDTO.getQuantityWoNoReplacementFree() + qtyToBeOrderedDTO.getQuantityWoReplacementFree()),
                                                    11, ' ') + "+"
                                            + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityMarkedForReplacementFree(),
                                                    8, ' ')
                                            + "="
                                            + ABSStringUtils.rightPadAndTrim("" + (qtyToBeOrderedDTO.getQuantityMaxFree() - qtyToBeOrderedDTO.getQuantityCircFree()
                                                    - qtyToBeOrderedDTO.getQuantityWoNoReplacementFree() + qtyToBeOrderedDTO.getQuantityMarkedForReplacementFree()
                                                    - qtyToBeOrderedDTO.getQuantityWoReplacementFree()),
                                                    7, ' '));
                                    if (messageInactiveModification != null) {
                                        proxyPL.setErrorMessage(messageInactiveModification);
                                        messageInactiveModification = null;
                                    }
                                }
                            }
                        }
                    }
                } else if (errorMessage == null) {
                    errorMessage = res.getString("msg_web_generatewo7") + " " + wi.getProduct().getCode() + "/"
                            + wi.getSizeDefinition().getCode() + "/" + wi.getFinishingMethod().getCode() + " "
                            + res.getString("msg_web_generatewo8") + " " + res.getString("msg_web_generatewo3");
                }
            }
            if ((wo.getOrigin() == 3)
                    && (customer.getCustomerInternetOptions() != null)) {
                // For web orders reservations are made exactly when the work order ended up in
                // status "new". Such work orders are delivered from stock (2).
                dtoGen.setMakeReservation(
                        (wo.getStatus().equals(statusNewWO)) ? true : false);
                if (wo.getStatus().equals(statusNewWO)) {
                    wo.setDeliverFrom(2L);
                }
            }
            // When no line was produced and nothing else has been reported, a generic "nothing
            // generated" message is set so the caller learns why the list is empty.
            if ((workOrderLines == null || workOrderLines.isEmpty())
                    && (errorMessage == null)) {
                errorMessage = res.getString("msg_web_generatewo11");
            }

            // check on reservation for PS/POOS
            boolean hasPSPOOS = hasModulePSPOOS();

            if ((workOrderLines != null) && !workOrderLines.isEmpty()) {
                ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
                reserve.initialize(session.getCurrentBusinessUnit().getPlant());
                wo.setAllWorkOrderLines(workOrderLines);
                boolean createWO = true;
                // The budget check uses the snapshot taken before any line was added. Available
                // budget is actual minus reserved, so with 100 actual, 60 reserved and 50 needed
                // the work order is refused with a shortfall of 10.
                if (useWearerGarmentsBudget && (neededBudget > ((int) originalWearerActBudget[1]
                        - (int) originalWearerActBudget[2]))) {
                    //Output text
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString("msg_repl_Failed_to_create_wo"));
                        proxyPL.setWarningMessage(res.getString("msgActualBudget") + " "
                                + (int) originalWearerActBudget[1]);
                        proxyPL.setWarningMessage(res.getString("msgReservedBudget") + " "
                                + (int) originalWearerActBudget[2]);
                        proxyPL.setWarningMessage(res.getString("msgAvailableBudget") + " "
                                + ((int) originalWearerActBudget[1]
                                - (int) originalWearerActBudget[2]));
                        Iterator<WorkOrderLine> itwol = workOrderLines.iterator();
                        WorkOrderLine wol = null;
                        while (itwol.hasNext()) {
                            wol = itwol.next();
                            proxyPL.setWarningMessage(res.getString("msgSPProduct") + " ["
                                    + wol.getProduct().getCode() + "] "
                                    + res.getString("msgQuantity") + " "
                                    + wol.getQuantityOrdered() + " "
                                    + res.getString("msgNeededbudget") + " "
                                    + (wol.getQuantityOrdered() * wol.getWearerGarmentBudgetValue()));
                        }
                        proxyPL.setWarningMessage(res.getString("msgTotalneededbudget") + " " + neededBudget);
                        proxyPL.setErrorMessage(res.getString("msgShortbudget") + " "
                                + (neededBudget
                                - ((int) originalWearerActBudget[1]
                                - (int) originalWearerActBudget[2])));
                        if (errorMessage == null) {
                            errorMessage = res.getString("msg_web_generatewo12") + res.getString("msgTotalneededbudget") + " "
                                    + neededBudget + " "
                                    + res.getString("msgShortbudget") + " "
                                    + (neededBudget - ((int) originalWearerActBudget[1]
                                    - (int) originalWearerActBudget[2])) + ".";
                        }
                    }

                    // A web order refused for budget reasons is still returned, flagged, so the
                    // web side can report why no work order was created.
                    if (wo.getOrigin() == 3) {
                        wo.setNotCreatedBecauseOfGarmentBudget(true);
                        workOrderList.add(wo);
                    }

                    createWO = false;
                }

                if (createWO) {
                    if (webUserLoginName != null) {
                        wo.setPlantDepartment(pdWorkOrder.getPlantDepartmentIDForWebWorkOrder(
                                wo.getBusinessUnit().getID(), session.getWorkstation().getID()));
                        wo.setWebUserName(webUserLoginName);
                    } else {
                        if (hasBatchJob) {
                            wo.setPlantDepartment(customer.getPlantDepartment());
                        } else {
                            wo.setPlantDepartment(session.getDefaultPlantDepartmentForSession());
                        }
                        wo.setWebUserName(null);
                    }
                    wo.setCreationUserID(ServerSessionMgr.getCurrentSysUserID());
                    // Only a reason code with inventory trigger 6 marks the work order as a
                    // replacement.
                    wo.setReplacement(wo.getReasonCode().getInventoryTrigger() == 6);
                    wo.setWorkOrderPrinted(false);
                    WorkOrderLine wol = wo.getAllWorkOrderLines().get(0);
                    // The internal processing business unit is decided by the first line's
                    // product. When none is set for it, the session's business unit is used.
                    wo.setInternalProcessingBU(pdCustomerActivities.getInternalBUForProduct(customer.getID(),
                            wol.getProduct().getID(), wo.getBusinessUnit().getID()));
                    if (wo.getInternalProcessingBU() == null) {
                        wo.setInternalProcessingBU(session.getCurrentBusinessUnit());
                    }

                    if (hasEXTENDEDCUSTOMERSERVICE && woInternalShippingDate != null) {
                        wo.setInternalShippingDate(woInternalShippingDate);
                    }

                    if (hasEXTENDEDCUSTOMERSERVICE && (wo.getExpectedCompleteDate() != null) && hasFIXEDWOREFERENCE) {
                        pdWorkOrderReferenceCustomer.updateExpectedCompleteDateForReference(wo.getExpectedCompleteDate(),
                                dto.getWorkOrderReferenceNumberID(), customer.getID());
                    }

                    if (!workOrderGenerationFailed) {
                        createWOandWearerBudgetTransaction(useWearerGarmentsBudget, workOrderList, wo,
                                wearerGarmentBudgetRecords, customer, dto);
                    }

                    if ((wo.getAllWorkOrderLines() != null) && dtoGen.isMakeReservation()) {
                        Iterator<WorkOrderLine> it3 = wo.getAllWorkOrderLines().iterator();
                        while (it3.hasNext()) {
                            wol = it3.next();
                            // Stock is reserved only for work orders delivered from stock
                            // (deliverFrom 2). With advanced purchasing, deliverFrom 1 lines go
                            // into back-order processing for a direct purchase order instead.
                            if (wo.getDeliverFrom() == 2L) {
                                try {
                                    reserve.makeWorkOrderLineReservation(wol, wo, hasPSPOOS);
                                } catch (OutOfServiceException ex) {
                                    // A line whose stock room is out of service is dropped from
                                    // the work order. The whole nested transaction is then marked
                                    // failed and rolled back at the end.
                                    it3.remove();
                                    // Output text
                                    if (proxyPL != null) {
                                        proxyPL.setErrorMessage(res.getString("proxyPL_Message28") + ex.getMessage());
                                    }
                                    workOrderGenerationFailed = true;
                                    isOutOfServiceException = true;
                                    continue;
                                }
                            } else if (hasADVANCEDPURCHASING && (wo.getDeliverFrom() == 1L)) {
                                processBackOrderWOlForDirectPO(wo, wol, reserve);
                            }
                            List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
                            Iterator<WorkOrderLineEmblem> itEmblem = workOrderLineEmblems.iterator();
                            while (itEmblem.hasNext()) {
                                WorkOrderLineEmblem workOrderLineEmblem = itEmblem.next();
                                reserve.makeWorkOrderLineEmblemReservation(workOrderLineEmblem);
                            }
                        }
                    }
                    if ((proxyPL != null) && !workOrderGenerationFailed) {
                        proxyPL.setCancelledMessage(
                                res.getString(" proxyPL_CancelledMessage") + " "
                                + wo.getWorkOrderNumber() + " "
                                + res.getString("msgfor_employment") + " "
                                + dto.getWe().getSequenceNumber());
                    }

                    // second work order
                    if ((secondWorkOrderLines != null) && !secondWorkOrderLines.isEmpty()) {
                        wo = (WorkOrder) wo.makeCopy();
                        wo.setAllWorkOrderLines(secondWorkOrderLines);
                        // The copy would otherwise keep the first work order's ID and be skipped
                        // by createWOandWearerBudgetTransaction.
                        wo.setID(-1);
                        if (wo.getOrigin() == 3) {
                            wo.setNotCreatedBecauseOfGarmentBudget(false);
                        }

                        // The copied work order number is reset to the placeholder so that a new
                        // number is assigned when it is created.
                        wo.setWorkOrderNumber(-999L);
                        // The second work order of a swing-suit split is requested and needed 7
                        // days after the first one.
                        wo.setRequestDate(ABSDateUtils.getDatePlusDays(dto.getOrderedDate(), 7));
                        wo.setNeededDate(ABSDateUtils.getDatePlusDays(dto.getRequestedDate(), 7));

                        if (hasEXTENDEDCUSTOMERSERVICE && (woInternalShippingDate != null)) {
                            wo.setInternalShippingDate(woInternalShippingDate);
                        }

                        createWOandWearerBudgetTransaction(useWearerGarmentsBudget, workOrderList, wo,
                                null, customer, dto);

                        if ((wo.getAllWorkOrderLines() != null) && dtoGen.isMakeReservation()) {
                            Iterator<WorkOrderLine> it3 = wo.getAllWorkOrderLines().iterator();
                            while (it3.hasNext()) {
                                wol = it3.next();
                                if (wo.getDeliverFrom() == 2L) {
                                    try {
                                        reserve.makeWorkOrderLineReservation(wol, wo, hasPSPOOS);
                                    } catch (OutOfServiceException ex) {
                                        it3.remove();
                                        // Output text
                                        if (proxyPL != null) {
                                            proxyPL.setErrorMessage(res.getString("proxyPL_Message28") + ex.getMessage());
                                        }
                                        workOrderGenerationFailed = true;
                                        isOutOfServiceException = true;
                                        continue;
                                    }
                                }
                                List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
                                Iterator<WorkOrderLineEmblem> itEmblem = workOrderLineEmblems.iterator();
                                while (itEmblem.hasNext()) {
                                    WorkOrderLineEmblem workOrderLineEmblem = itEmblem.next();
                                    reserve.makeWorkOrderLineEmblemReservation(workOrderLineEmblem);
                                }
                            }
                        }
                        if ((proxyPL != null) && !workOrderGenerationFailed) {
                            proxyPL.setCancelledMessage(res.getString(" proxyPL_CancelledMessage") + " " + wo.getWorkOrderNumber());
                        }
                    }
                }
            }
        } catch (SeqNextValFailure snvfe) {
            //Output text
            if (proxyPL != null) {
                proxyPL.setMessage(res.getString("proxyPL_Message28") + snvfe.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(snvfe, res.getString("Generate_work_orders"));
            if (errorMessage == null) {
                errorMessage = res.getString("Generate_work_orders") + " " + snvfe.getMessage();
            }
        } catch (Exception ex) {
            workOrderGenerationFailed = true;
            //Output text
            String message = ex.getMessage();
            if (proxyPL != null && message != null) {
                proxyPL.setMessage(res.getString("proxyPL_Message28") + message);
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_work_orders"));
            if (errorMessage == null) {
                errorMessage = res.getString("Generate_work_orders") + message;
            }
        }

        workOrderGenerationResult.setErrorMessage(errorMessage);
        // A failed run reports its error message but no work orders, so callers never see work
        // orders whose creation was rolled back.
        if (!workOrderGenerationFailed) {
            workOrderGenerationResult.setWorkOrderList(workOrderList);
        }

        if (workOrderGenerationFailed) {
            // Any failure rolls back this nested transaction by throwing. The flag passed is false
            // only when a reservation hit an out-of-service stock room, so the caller can tell
            // that case apart from other failures.
            throw new NestedTransactionProcessException(
                    "Work order generation failed or transation should not be committed! [workOrderGenerationFailed = "
                    + workOrderGenerationFailed + "]",
                    (!isOutOfServiceException));
        }
    }

    private void addToLogErrMsgWONotCreatedOrigRA(ProxyCallbackProgressListener proxyPL, Wearer wearer, DTOWoReplacement dto,
            int makeCircEqualToMaxOnChangeMax, WearerInventory wi,
            QuantityOrderedDTO qtyToBeOrderedDTO, boolean canBeOrdered) {
        if (!canBeOrdered || (dto.getReasonCode() == null)) {
            proxyPL.setErrorMessage(
                    MessageFormat.format(res.getString("proxyPL_Message156"),
                            (wi.getProduct() != null) ? wi.getProduct().getCode() : "",
                            (wi.getSizeDefinition() != null) ? wi.getSizeDefinition().getCode() : "",
                            (wi.getFinishingMethod() != null) ? wi.getFinishingMethod().getCode() : "",
                            wearer.getWearerNumber()));
        }
        if (!canBeOrdered) {
            if (makeCircEqualToMaxOnChangeMax == 1) {
                proxyPL.setErrorMessage(res.getString("proxyPL_Message157"));
                proxyPL.setErrorMessage(
                        ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityMax(), 10, ' ')
                        + "-" + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityMaxTemp(), 11, ' ')
                        + "=" + ABSStringUtils.rightPadAndTrim("" + (qtyToBeOrderedDTO.getQuantityMax() - qtyToBeOrderedDTO.getQuantityMaxTemp()), 7, ' '));
            } else {
                proxyPL.setErrorMessage(res.getString("proxyPL_Message158"));
                proxyPL.setErrorMessage(
                        ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityMax(), 10, ' ')
                        + "-(" + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityCirc(), 6, ' ') + "-"
                        + ABSStringUtils.rightPadAndTrim(qtyToBeOrderedDTO.getQuantitySubstitute() + ")", 11, ' ') + "-"
                        + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityWoNoReplacement(), 6, ' ') + "+"
                        + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityMarkedForReplacement(), 8, ' ') + "-"
                        + ABSStringUtils.rightPadAndTrim("" + qtyToBeOrderedDTO.getQuantityWoReplacement(), 11, ' ') + "="
                        + ABSStringUtils.rightPadAndTrim("" + (qtyToBeOrderedDTO.getQuantityMax() - (qtyToBeOrderedDTO.getQuantityCirc()
                                - qtyToBeOrderedDTO.getQuantitySubstitute() + qtyToBeOrderedDTO.getQuantityWoNoReplacement()
                                - qtyToBeOrderedDTO.getQuantityMarkedForReplacement() + qtyToBeOrderedDTO.getQuantityWoReplacement())), 7, ' '));
            }
        } else if (dto.getReasonCode() == null) {
            proxyPL.setErrorMessage(res.getString("proxyPL_Message159"));
        }
    }

    private boolean hasLineWhichExceedsMinApprovalQty(WorkOrderLine line) throws ServerArchipelException {
        //check for Minimum approval qty on Product/PlantProductSettings
        //Note: Currently line can have only one product!
        PlantProductSettings pps = new PlantProductSettings();
        pps.setProduct(line.getProduct());
        pps.setPlant(session.getCurrentBusinessUnit().getPlant());
        try {
            pdPlantProductSettings.load(pps);
        } catch (NoDataFoundException e) {
        }
        // The plant-specific minimum wins when it is positive. Only a plant value of 0 falls back
        // to the product's own minimum. For example, plant 0 and product 10 means ordering 11
        // needs approval.
        return ((pps.getMinApprovalQty() > 0) && (line.getQuantityOrdered() > pps.getMinApprovalQty()))
                || ((pps.getMinApprovalQty() == 0) && (line.getProduct().getMinApprovalQty() > 0)
                && (line.getQuantityOrdered() > line.getProduct().getMinApprovalQty()));
    }

    private void setWOStatusForDefaultReservation(WorkOrder wo) {
        wo.setStatus(
                (ssWORKORDERRESERVATION == 1) || (ssWORKORDERRESERVATION == 3)
                        ? statusNewWO : statusWaitForApprove);
    }

    private void setWOStatusForReservation(WorkOrder wo) {
        switch (ssWORKORDERRESERVATION) {
            case 1:
                wo.setStatus(statusNewWO);
                break;
            case 2:
                wo.setStatus(wo.isReplacement() ? statusNewWO : statusWaitForApprove);
                break;
            case 3:
            case 4:
                wo.setStatus(statusWaitForApprove);
                break;
            default:
                break;
        }
    }

    private ProductListPerCustomer getProductListPerCustomer(Wearer wearer, long sizestarID, DTOWoReplacement dto, WorkOrder wo, WearerInventory wi)
            throws ServerArchipelException {
        ProductListPerCustomer plpc = null;
        if (wo.getOrigin() == 4) {
            plpc = pdPLPC.getProductListPerCustomer(
                    new Date(System.currentTimeMillis()),
                    wearer.getCustomer().getID(), wi
                            .getProduct().getID(), wi
                            .getSizeDefinition().getID(), wi
                            .getFinishingMethod().getID(), -1, false,
                    true, false, true, false);
            if (plpc == null) {
                plpc = pdPLPC.getProductListPerCustomer(
                        new Date(System.currentTimeMillis()),
                        wearer.getCustomer().getID(), wi
                                .getProduct().getID(),
                        sizestarID, wi.getFinishingMethod().getID());
            }
            if (plpc != null) {
                if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), dto.getRequestedDate()) > 0) {
                    plpc = null;
                }
            }
        } else {
            plpc = pdPLPC.getProductListPerCustomerLoadInfo(
                    new Date(System.currentTimeMillis()),
                    wearer.getCustomer().getID(), wi
                            .getProduct().getID(), wi
                            .getSizeDefinition().getID(), wi
                            .getFinishingMethod().getID());
            if (plpc == null) {
                plpc = pdPLPC.getProductListPerCustomerLoadInfo(
                        new Date(System.currentTimeMillis()),
                        wearer.getCustomer().getID(), wi
                                .getProduct().getID(),
                        sizestarID, wi.getFinishingMethod().getID());
            }
        }
        return plpc;
    }

    private void createWOandWearerBudgetTransaction(boolean useWearerGarmentsBudget,
            List<WorkOrder> workOrderList,
            WorkOrder wo,
            List<WearerBudgetTransaction> wearerGarmentBudgetRecords,
            Customer customer,
            DTOWoReplacement dto) throws ServerArchipelException {

        // Only unsaved work orders (ID 0 or below) are inserted. This is why the copied second
        // work order has its ID reset to -1.
        if (wo.getID() <= 0) {
            if (hasEXTENDEDCUSTOMERSERVICE && (wo.getExpectedCompleteDate() != null) && hasFIXEDWOREFERENCE) {
                pdWorkOrderReferenceCustomer.updateExpectedCompleteDateForReference(wo.getExpectedCompleteDate(),
                        dto.getWorkOrderReferenceNumberID(), customer.getID());
            }
            createWO(wo);
            workOrderList.add(wo);
            if (useWearerGarmentsBudget && (wearerGarmentBudgetRecords != null) && !wearerGarmentBudgetRecords.isEmpty()) {
                Iterator<WearerBudgetTransaction> itwgbr = wearerGarmentBudgetRecords.iterator();
                WearerBudgetTransaction wbt = null;
                while (itwgbr.hasNext()) {
                    wbt = itwgbr.next();
                    // Budget transactions were built before the work order number existed, while
                    // it still held the -999 placeholder. The real number is set only after
                    // createWO.
                    wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
                    pdWearerBudgetTransaction.create(wbt);
                }
            }
        }
    }

    private void createWO(WorkOrder wo) throws ServerArchipelException {
        wo.setID(pdWorkOrder.create(wo));
    }

    protected RouteStop calculateRoute(Date requestedDate, BusinessUnit businessUnit, int origin, Customer customer, DeliverySchemeProcedures deliverySchemesProcedures, long delPointID) throws ServerArchipelException {
        long customerPlantID = -1l;
        // Web orders are routed from the plant of the customer's default business unit rather than
        // from the work order's business unit.
        if (origin == 3) {
            customerPlantID = pdPlant.getPlantForBusinessUnit(customer.getDefaultBU().getID());
        }
        RouteStop routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(requestedDate,
                customer.getID(), -1l, 2, true, ((delPointID != -1l) ? delPointID : -2L),
                (customerPlantID != -1l) ? customerPlantID : businessUnit.getPlant().getID());
        // When no next route stop is found, the route stop of the delivery point is tried if there
        // is one. Failing that, the stop for the customer's next delivery date is used.
        if (routeStop == null && delPointID > -1l) {
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(requestedDate, customer.getID(),
                    delPointID, (customerPlantID != -1L) ? new Plant(customerPlantID) : businessUnit.getPlant(), 0l);
        }
        if (routeStop == null) {
            Date nextDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(requestedDate,
                    customer.getID(), -1L, 2, true, false);
            routeStop = deliverySchemesProcedures.getRouteStopForCustomer(nextDeliveryDate,
                    customer.getID(), delPointID, (customerPlantID != -1l) ? new Plant(customerPlantID)
                    : businessUnit.getPlant(), 0l);
        }
        return routeStop;
    }

    /**
     * The delivery point is taken from the employment itself, then from its locker, then from its
     * garment dispenser. -1 means none.
     */
    protected long claculateDeliveryPoint(WearerEmployment we) {
        long delPointID = -1;
        if (we.getDeliveryPoint() != null) {
            delPointID = we.getDeliveryPoint().getID();
        } else if (we.getLocker() != null) {
            delPointID = we.getLocker().getDeliveryPoint().getID();
        } else if (we.getGarmentDispenser() != null) {
            delPointID = we.getGarmentDispenser().getDeliveryPoint().getID();
        }
        return delPointID;
    }

    protected Date calculateAndSetWOEDDAndRDD(Date requestedDate, WearerEmployment we, List<WearerInventory> inventories, Customer customer, Wearer wearer, Date today, Status statusNewWO, WorkOrder wo) throws Exception {

        // The maximum date stands for "no requested date given", so one is derived. With extended
        // customer service it is the latest expected delivery date over all lines. Otherwise it
        // comes from the delivery scheme, starting at the earliest future activation date.
        if (ABSDateUtils.compareSQLDates(requestedDate, ABSDateUtils.getABSMaxDate()) == 0) {
            if (hasEXTENDEDCUSTOMERSERVICE && statusNewWO.equals(wo.getStatus())) {
                //Latest expected delivery date of all inventory lines
                Date expectedDeliveryDate = ABSDateUtils.getABSMinDate();
                for (WearerInventory wi : inventories) {
                    expectedDeliveryDate = ABSDateUtils.getMaxDate(expectedDeliveryDate,
                            calculateWOLExpectedDeliveryDateForExtendedCustomerService(wearer, wo, wi)
                    );
                }
                wo.setExpectedCompleteDate(expectedDeliveryDate);
                requestedDate = expectedDeliveryDate;
            } else {
                Date minFutureDate = calculateMinWearerInventoryFutureDate(inventories, today);
                requestedDate = deliveryService.getNeededDateForWOrkOrderGeneration(
                        ABSDateUtils.fromDateToLong(minFutureDate),
                        customer.getID(),
                        we.getDistributionPoint().getDepartment().getID(),
                        2,
                        true,
                        wearer.getID(),
                        getSystemSettingDefaultRequestedDeliveryDays());
            }
        }

        wo.setNeededDate(requestedDate);
        return requestedDate;
    }

    protected void setWOProcessingStockRoomForWEBorROUTEASSISTANT(Customer customer, long processingStockRoom, WorkOrder wo) throws ServerArchipelException {
        // Only web and route-assistant orders get a stock room here. With central stock they use
        // the one passed in. Otherwise they use the customer's ordering stock room, or else the
        // business unit's highest-priority stock room.
        if ((wo.getOrigin() == 3) || (wo.getOrigin() == 4)) {
            if (hasCentralStock) {
                wo.setProcessingStockRoom(new StockRoom(processingStockRoom));
            } else {
                if (customer.getOrderingStockRoom() != null) {
                    wo.setProcessingStockRoom(customer.getOrderingStockRoom());
                } else {
                    StockRoom stockRoom = stockRoomService.getStockRoomHighestPriorityForBU(wo.getBusinessUnit().getID());
                    wo.setProcessingStockRoom(stockRoom);
                }
            }
        }
    }

    protected WorkOrder buildNewWorkOrder(int startRent, Date startRentDate, int origin, boolean detCustForStock, WearerEmployment we,
            Customer customer, String webUserLoginName, DTOWoReplacement dto) throws ServerArchipelException {
        WorkOrder wo = new WorkOrder();
        wo.setWorkOrderNumber(-999L); // negative number as placeholder
        wo.setWearerEmployment(we);
        wo.setCustomer(customer);
        // For stock determination the customer is swapped for its related customer, or cleared
        // when the order is not customer-related.
        if (detCustForStock) {
            if (dto.isCustomerRelated()) {
                wo.setCustomer(pdCustomer.getCustomerRelatedInfo(customer.getID()));
            } else {
                wo.setCustomer(null);
            }
        }
        wo.setRemark(dto.getRemark());
        // no instructions...
        wo.setEntryDate(new Date(System.currentTimeMillis()));
        wo.setRequestDate(dto.getOrderedDate());
        wo.setCompletionDate(ABSDateUtils.getABSMaxDate()); // Open work order
        wo.setReferenceNumber(dto.getCustomerReference());
        wo.setBusinessUnit(dto.getBusinessUnit());
        wo.setDeliverFrom(dto.getDeliverFrom());
        wo.setCustomerOwned(dto.isCustomerOwned());
        wo.setBillToCustomerRelated(dto.isCustomerRelated());
        wo.setAllowPhasedDelivery(dto.isAllowPhasedDelivery());
        wo.setExpressOrder(dto.isExpressOrder());
        if (dto.getReasonCode() != null) {
            wo.setReasonCode(dto.getReasonCode());
        } else {
            wo.setReasonCode(dto.getReasonCodeFreeOfCharge());
        }

        // Any call with a web login counts as a web order (origin 3), whatever origin was passed.
        if (webUserLoginName == null) {
            wo.setOrigin(origin);
        } else {
            wo.setOrigin(3);
        }
        wo.setStartRentFrom(startRent);
        wo.setStartRentDate(startRentDate);
        if (dto.getPriorityID() > 0) {
            wo.setOrderPriority(new OrderPriority(dto.getPriorityID()));
        }
        if (dto.getWorkOrderReferenceNumberID() > 0) {
            wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(dto.getWorkOrderReferenceNumberID()));
        }
        if (dto.getSpecialGradeID() > 0) {
            wo.setSpecialGrade((dto.getSpecialGrade() == null) ? new QualityGrade(dto.getSpecialGradeID()) : dto.getSpecialGrade());
        }
        if (origin == 4) {
            Employee driverEmployee = pdRouteControl.getDriverEmployeeFromRouteControl(dto.getRouteTransactionID());
            wo.setDriverEmployee(driverEmployee);
        }
        return wo;
    }

    /**
     * This returns the earliest activation date still after today, or null when every line is
     * already active.
     */
    protected Date calculateMinWearerInventoryFutureDate(List<WearerInventory> inventories, Date today) {
        Date minFutureDate = null;
        if ((inventories != null) && !inventories.isEmpty()) {
            for (WearerInventory wi : inventories) {
                if ((ABSDateUtils.compareSQLDates(today, wi.getDateActive()) < 0)
                        && ((minFutureDate == null) || (ABSDateUtils.compareSQLDates(minFutureDate, wi.getDateActive()) > 0))) {
                    minFutureDate = wi.getDateActive();
                }
            }
        }
        return minFutureDate;
    }

    protected WorkOrderLine buildNewWorkOrderLine(ReasonCode reasonCode, WearerInventory wi, QualityGrade grade) {
        WorkOrderLine line = new WorkOrderLine();
        line.setProduct(wi.getProduct());
        line.setSizeDefinition(wi.getSizeDefinition());
        line.setFinishingMethod(wi.getFinishingMethod());
        line.setRequestedGrade(grade);
        line.setReasonCode(reasonCode);
        line.setCompletionDate(ABSDateUtils.getABSMaxDate()); // NOT COMPLETE
        return line;
    }

    protected boolean hasModulePSPOOS() {
        return hasModule(ABSModules.PSPOOS);
    }

    protected WearerBudgetTransaction buildNewWearerBudgetTransaction(WearerEmployment we, Date today,
            WorkOrder wo, long[] wearerActBudget, WorkOrderLine line, ProductListPerCustomer plpc) {
        WearerBudgetTransaction wbt = new WearerBudgetTransaction();
        // fill wbt
        wbt.setWearerEmployment(we);
        wbt.setTransactionDate(today);
        wbt.setActualBudget((int) wearerActBudget[1]);
        // The reserved adjustment is the quantity ordered times the budget value per garment, for
        // example 3 × 15 = 45.
        wbt.setReservedAdjustment(line.getQuantityOrdered() * plpc.getWearerGarmentsBudgetValue());
        wbt.setActualReserved((int) wearerActBudget[2] + wbt.getReservedAdjustment());
        // The running reserved total in the shared array is raised by each line's adjustment. The
        // next transaction therefore builds on it, for example 60 + 20 = 80, then 80 + 10 = 90.
        wearerActBudget[2] += wbt.getReservedAdjustment();
        wbt.setOrigin((byte) 5);
        wbt.setWorkWorderNumber(wo.getWorkOrderNumber());
        wbt.setProduct(line.getProduct());

        return wbt;
    }

    protected WorkOrderLineEmblem buildNewWorkOrderLineEmblem(WearerEmployment we, int quantityOrdered, EmblemTemplateLine embl) {
        WorkOrderLineEmblem wole = new WorkOrderLineEmblem();
        // fill wole
        wole.setEmblemTemplateLine(embl);
        wole.setProduct(null);
        wole.setSizeDefinition(null);
        wole.setAttachmentBy(embl.getAttachmentBy());
        // The emblem quantity scales with the garments ordered, for example 2 per garment × 3
        // garments = 6.
        wole.setQtyRequested(embl.getQtyPerGarment() * quantityOrdered);
        wole.setQtyIssued(0);
        wole.setPlacement(embl.getPlacement());
        wole.setDbFlag('I');
        wole.setEmbroideryLettering(embl.isEmbroideryLettering());
        if (embl.isEmbroideryLettering()) {
            // Emblem type 2 takes its lettering from the wearer employment. Other lettered emblems
            // use the template's text.
            if (embl.getEmblemType() == 2) {
                // use personalisation from wearer!
                wole.setEmbroideryLetteringLine1(we.getEmbroideryLetteringLine1());
                wole.setEmbroideryLetteringLine2(we.getEmbroideryLetteringLine2());
                wole.setEmbroideryLetteringLine3(we.getEmbroideryLetteringLine3());
            } else {
                wole.setEmbroideryLetteringLine1(embl.getEmbroideryLetteringLine1());
                wole.setEmbroideryLetteringLine2(embl.getEmbroideryLetteringLine2());
                wole.setEmbroideryLetteringLine3(embl.getEmbroideryLetteringLine3());
            }
        }
        return wole;
    }

    /**
     * Returns the first generated work order, or null if none was generated.
     */
    public WorkOrder generateWorkOrderFromWEBService(long wearerEmpID, long reasonCodeID,
            Date requestedDate, String reference, String remark, boolean allowPhasedDelivery,
            boolean garmentFunctionObligated, String webUserLoginName, boolean customerOwned,
            int deliverFrom, long priorityID)
            throws ServerArchipelException {

        // The same flag is passed for both customer-owned and bill-to-related.
        WorkOrderGenerationResult workOrderGenerationResult = generateWorkOrderFromWEBOnTrans(true,
                wearerEmpID, reasonCodeID, requestedDate, reference, remark, allowPhasedDelivery,
                garmentFunctionObligated, webUserLoginName, customerOwned, customerOwned,
                3, false, deliverFrom, null, priorityID, null);
        List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
        if ((workOrderList != null) && !workOrderList.isEmpty()) {
            return workOrderList.get(0);
        }
        return null;
    }

    /**
     * Website orders use origin 1, with no delivery source (-1) and neither customer-owned nor
     * related.
     */
    public WorkOrderGenerationResult generateWorkOrderFromWEBSiteOnlyOnTrans(boolean bTransCommit, long wearerEmpID, long reasonCodeID, Date requestedDate, String reference, String remark, boolean allowPhasedDelivery, boolean garmentFunctionObligated, String webUserLoginName, DTONumber productAndSizeIds, long priorityID, boolean isStartedFromWearerPortal, long webUserId) throws ServerArchipelException {
        return generateWorkOrderFromWEBOnTransProcess(bTransCommit, wearerEmpID, reasonCodeID, requestedDate,
                reference, remark, allowPhasedDelivery, garmentFunctionObligated, webUserLoginName, false, false,
                1, false, -1, productAndSizeIds, priorityID,
                isStartedFromWearerPortal, null, webUserId, -1, -1, null);
    }

    public WorkOrderGenerationResult generateWorkOrderFromWEBOnTrans(boolean bTransCommit, long wearerEmpID,
            long reasonCodeID, Date requestedDate, String reference, String remark, boolean allowPhasedDelivery,
            boolean garmentFunctionObligated, String webUserLoginName, boolean customerOwned, boolean billToCustomerRelated,
            int origin, boolean detCustForStock, long priorityID, ArrayList wearerInventories)
            throws ServerArchipelException {
        return generateWorkOrderFromWEBOnTrans(bTransCommit, wearerEmpID, reasonCodeID, requestedDate,
                reference, remark, allowPhasedDelivery, garmentFunctionObligated, webUserLoginName,
                customerOwned, billToCustomerRelated, origin, detCustForStock, -1, null, priorityID, wearerInventories);
    }

    public WorkOrderGenerationResult generateWorkOrderFromWEBOnTrans(boolean bTransCommit, long wearerEmpID,
            long reasonCodeID, Date requestedDate, String reference, String remark, boolean allowPhasedDelivery,
            boolean garmentFunctionObligated, String webUserLoginName, boolean customerOwned,
            boolean billToCustomerRelated, int origin, boolean detCustForStock, int deliverFrom,
            DTONumber productAndSizeIds, long priorityID, ArrayList wearerInventories)
            throws ServerArchipelException {
        return generateWorkOrderFromWEBOnTransProcess(bTransCommit, wearerEmpID, reasonCodeID, requestedDate, reference,
                remark, allowPhasedDelivery, garmentFunctionObligated, webUserLoginName, customerOwned,
                billToCustomerRelated, origin, detCustForStock, deliverFrom, productAndSizeIds, priorityID, false,
                wearerInventories, -1, -1, -1, null);
    }

    /*
     * If the list of workorders is empty, a reason will be generated
     */
    public WorkOrderGenerationResult generateWorkOrderFromWEBOnTransProcess(
            boolean bTransCommit,
            long wearerEmpID,
            long reasonCodeID,
            Date requestedDate,
            String reference,
            String remark, boolean allowPhasedDelivery,
            boolean garmentFunctionObligated,
            String webUserLoginName,
            boolean customerOwned,
            boolean billToCustomerRelated,
            int origin,
            boolean detCustForStock,
            int deliverFrom,
            DTONumber productAndSizeIds,
            long priorityID,
            boolean isStartedFromWearerPortal,
            List wearerInventories,
            long webUserId,
            long specialGradeID,
            long routeTransactionID,
            ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
        WorkOrderGenerationResult workOrderGenerationResult = new WorkOrderGenerationResult();
        try {
            // load info
            ArrayList workOrders = null;
            WearerEmployment wEmp = new WearerEmployment(wearerEmpID);
            pdWearerEmployment.loadRelatedInfo(wEmp);
            // Only route-assistant orders may pass their own inventory lines. All other origins
            // load the employment's full inventory.
            if ((wearerInventories != null) && !wearerInventories.isEmpty()
                    && (origin == 4)) {
                wEmp.setWearerInventories(wearerInventories);
            } else {
                wEmp.setWearerInventories(pdWearerInventory.getInfoCollectionExtended(wEmp.getID(), wEmp.getWearer().getCustomer().getID(), false));
            }
            if (garmentFunctionObligated && !pdWearerInventory.isWearerInventoryWFComplete(wearerEmpID,
                    (wEmp.getWearerFunction() == null) ? -1L : wEmp.getWearerFunction().getID())) {
                throw new WorkOrderNotCompleteException();
            }
            ReasonCode reasonCode = new ReasonCode(reasonCodeID);
            pdReasonCode.loadInfo(reasonCode);
            BusinessUnit bu = pdWearerInventory.getBUOfFirstInventoryLine(wEmp.getWearer().getID());
            // A null business unit means the wearer has no stock, and the result carries only the
            // message. An ID of -1 falls back to the customer's default business unit.
            if (bu == null) { // no stock...
                workOrderGenerationResult.setErrorMessage(res.getString("msg_web_generatewo2")
                        + res.getString("msg_web_generatewo3"));
                return workOrderGenerationResult; // Return it as nothing with list of workorders
            } else if (bu.getID() == -1l) {
                bu = wEmp.getWearer().getCustomer().getDefaultBU();
            }
            pdBusinessUnit.loadInfo(bu);
            pdPlant.loadInfo(bu.getPlant());

            int startRent = 0;
            // Start rent stays 0 unless a delivery source is given. With DEFAULTSTARTRENT 4 or 5
            // the start rent date is today.
            if (deliverFrom <= 0) {
                startRent = 0;
            } else {
                startRent = defaultStartRentSysSetting;
            }

            Date startRentDate = null;
            Date currentDate = new Date(System.currentTimeMillis());
            if ((deliverFrom != -1) && ((startRent == 4) || (startRent == 5))) {
                startRentDate = currentDate;
            }

            wearerInventories = wEmp.getWearerInventories();
            if (wearerInventories != null) {
                Iterator<WearerInventory> itwi = wearerInventories.iterator();
                StockRoom stockRoom = null;
                if (hasCentralStock) {
                    while (itwi.hasNext()) {
                        WearerInventory wi = itwi.next();
                        stockRoom = determineDefaultStockroomForPLPC(wEmp, reasonCode, bu, stockRoom, wi);
                        // hack just to fill processing stock room!!
                        wi.setWorkOrder(new WorkOrder(-1));
                        WorkOrderLine wol = new WorkOrderLine(-1);
                        ArrayList<WorkOrderLine> wolList = new ArrayList<>(1);
                        wolList.add(wol);
                        wi.getWorkOrder().setAllWorkOrderLines(wolList);
                        wi.getWorkOrder().setProcessingStockRoom(stockRoom);
                        wi.getWorkOrder().setFixedStockRoom(
                                (stockRoom != null) ? stockRoom.isFixedStockroom() : false
                        );
                        wi.getWorkOrder().setExpressOrder(false);
                    }
                }
            }
            boolean createWoPerInventoryLine = false;
            if (settingWoPerInventory) {
                createWoPerInventoryLine = true;
            }

            List<WorkOrderGenerationResult> results = new ArrayList<>();
            // A deliverFrom of -1 is stored as 0, which makes the generator use the default
            // delivery source.
            DTOWoReplacement dto = new DTOWoReplacement(reference, new Date(System.currentTimeMillis()), requestedDate,
                    reasonCode, (deliverFrom == -1) ? 0 : deliverFrom,
                    customerOwned, billToCustomerRelated
            );
            if (specialGradeID > 0) {
                dto.setSpecialGradeID(specialGradeID);
            }
            if (origin == 4) {
                dto.setRouteTransactionID(routeTransactionID);
            }
            if ((wearerInventories != null) && !wearerInventories.isEmpty() && hasCentralStock) {
                Iterator it = wearerInventories.iterator();
                ArrayList wearerInvSameWO = null;
                WearerInventory wi = null;
                long wempID = -1l;
                boolean newStock = false;
                long processingStockRoomWiID = -1;
                boolean fixedStockRoom = false;

                boolean firstTime = true;

                // a new work order is generated whenever the processing stock room changes
                while (it.hasNext()) {
                    wi = (WearerInventory) it.next();
                    if (hasCentralStock && (wi.getWorkOrder() != null)
                            && (wi.getWorkOrder().getProcessingStockRoom() != null)) {
                        if ((!firstTime) && ((processingStockRoomWiID != wi.getWorkOrder().getProcessingStockRoom().getID())
                                || (fixedStockRoom != wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom()))) {
                            newStock = true;
                        } else {
                            newStock = false;
                        }
                        firstTime = false;
                    }
                    if (!newStock) {
                        wempID = wi.getWearerEmployment().getID();
                        if (wearerInvSameWO == null) {
                            wearerInvSameWO = new ArrayList<>();
                        }
                        wearerInvSameWO.add(wi);
                    } else {
                        fillDTO(allowPhasedDelivery, remark, bu, processingStockRoomWiID, priorityID, dto);
                        // Earlier groups are run without a progress listener. Only the last group
                        // reports progress.
                        results.add(generateWorkOrdersOnTransProcess(null, bTransCommit,
                                wEmp.getWearer(), -1, webUserLoginName, origin, detCustForStock,
                                isStartedFromWearerPortal, webUserId,
                                dto, getDTOWoGen(deliverFrom == 2,
                                        productAndSizeIds, startRent, startRentDate, wearerInvSameWO,
                                        createWoPerInventoryLine)));
                        wearerInvSameWO.clear();
                        wearerInvSameWO.add(wi);
                    }
                    processingStockRoomWiID = ((wi.getWorkOrder() != null)
                            && (wi.getWorkOrder().getProcessingStockRoom() != null))
                                    ? wi.getWorkOrder().getProcessingStockRoom().getID() : -1l;
                    fixedStockRoom = (wi.getWorkOrder() != null)
                            && (wi.getWorkOrder().getProcessingStockRoom() != null)
                            && wi.getWorkOrder().getProcessingStockRoom().isFixedStockroom();
                }
                if ((wearerInvSameWO != null) && !wearerInvSameWO.isEmpty()) {
                    fillDTO(allowPhasedDelivery, remark, bu,
                            wi.getWorkOrder().getProcessingStockRoom().getID(), priorityID, dto);
                    results.add(generateWorkOrdersOnTransProcess(proxyPL, bTransCommit,
                            wEmp.getWearer(), -1, webUserLoginName, origin, detCustForStock,
                            isStartedFromWearerPortal, webUserId,
                            dto, getDTOWoGen(
                                    deliverFrom == 2,
                                    productAndSizeIds, startRent, startRentDate, wearerInvSameWO,
                                    createWoPerInventoryLine)));
                }
            } else {
                fillDTO(allowPhasedDelivery, remark, bu, -1, priorityID, dto);
                results.add(generateWorkOrdersOnTransProcess(null, bTransCommit, wEmp.getWearer(), -1,
                        webUserLoginName, origin, detCustForStock, isStartedFromWearerPortal, webUserId,
                        dto, getDTOWoGen(deliverFrom == 2,
                                productAndSizeIds, startRent, startRentDate, wEmp.getWearerInventories(),
                                createWoPerInventoryLine)));
            }
            StringBuilder errorMessage = new StringBuilder();
            List<WorkOrder> workOrderList = new ArrayList<>();
            for (WorkOrderGenerationResult workOrderGenerationResultRecord : results) {
                errorMessage.append(workOrderGenerationResultRecord.getErrorMessage());
                workOrderList.addAll(workOrderGenerationResultRecord.getWorkOrderList());
            }
            workOrderGenerationResult.setErrorMessage(errorMessage.toString());
            workOrderGenerationResult.setWorkOrderList(workOrderList);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return workOrderGenerationResult;
    }

    private StockRoom determineDefaultStockroomForPLPC(WearerEmployment wEmp, ReasonCode reasonCode,
            BusinessUnit bu, StockRoom stockRoom, WearerInventory wi) {
        try {
            stockRoom = pdStockRoom.getDefaultStockroomForPLPC(
                    wEmp.getWearer().getCustomer().getID(),
                    wi.getProduct().getID(),
                    wi.getSizeDefinition().getID(),
                    wi.getFinishingMethod().getID(),
                    reasonCode.getID(),
                    true, bu.getID()
            );
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting StockRoom!");
        }
        return stockRoom;
    }

    private DTOWoGeneration getDTOWoGen(boolean makeReservation, DTONumber productAndSizeIds, int startRent,
            Date startRentDate, List wearerInvSameWO, boolean createWoPerInventoryLine) {
        DTOWoGeneration dto = new DTOWoGeneration();
        dto.setMakeReservation(makeReservation);
        dto.setProductAndSizeIds(productAndSizeIds);
        dto.setStartRent(startRent);
        dto.setStartRentDate(startRentDate);
        dto.setWearerInventories(wearerInvSameWO);
        dto.setCreateWoPerInventoryLine(createWoPerInventoryLine);
        return dto;
    }

    private void fillDTO(boolean allowPhasedDelivery, String remark,
            BusinessUnit bu, long id, long priorityID, DTOWoReplacement dto) {
        dto.setAllowPhasedDelivery(allowPhasedDelivery);
        // Each call to the web generator is built for chargeable lines only. The expected date is
        // cleared so the derived date is used.
        dto.setReasonCodeFreeOfCharge(null);
        dto.setRemark(remark);
        dto.setBusinessUnit(bu);
        dto.setStockroomID(id);
        dto.setPriorityID(priorityID);
        dto.setExpectedDate(null);
    }

    public String getDoLogFor() {
        return doLogFor;
    }

    public void setDoLogFor(String doLogFor) {
        this.doLogFor = doLogFor;
    }

    /**
     * Sorting is by wearer number, then by employment ID, so lines of one employment are adjacent.
     * Lines without a wearer compare by employment ID only.
     */
    private static class MyWearerInventoriesComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            WearerInventory wi1 = (WearerInventory) o1;
            WearerInventory wi2 = (WearerInventory) o2;

            int i = 0;

            if ((wi1.getWearerEmployment() != null) && (wi2.getWearerEmployment() != null)
                    && (wi1.getWearerEmployment().getWearer() != null) && (wi2.getWearerEmployment().getWearer() != null)) {
                i = compareNumbers(
                        wi1.getWearerEmployment().getWearer().getWearerNumber(),
                        wi2.getWearerEmployment().getWearer().getWearerNumber()
                );
            }
            if (i != 0) {
                return i;
            } else {
                return compareNumbers(
                        wi1.getWearerEmployment().getID(),
                        wi2.getWearerEmployment().getID()
                );
            }
        }

        private int compareNumbers(long n1, long n2) {
            if (n1 == n2) {
                return 0;
            } else {
                return (n1 < n2) ? -1 : 1;
            }
        }
    }

    private int calculateWOLPrewash(long woOrigin, Date wolExpectedDate, long customerID, long productID,
            long sizeDefinitionID, long finishingMethodID) {
        int wolPrewash = 0;
        try {
            wolPrewash = pdWorkOrderLine.calculateWOLPrewash(woOrigin, wolExpectedDate,
                    customerID, productID, sizeDefinitionID, finishingMethodID);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleWithLogOnly(e, "");
        }
        return wolPrewash;
    }

    private Date calculateWOLInternalShippingDate(long processingStockRoomID, long customerID, long businessUnitID,
            Date woEntryDate, int wolPreWashForGarments) {
        // Without a stock room and a customer no internal shipping date is calculated, and the
        // maximum date means "not set". The same maximum is returned when the calculation fails.
        if ((processingStockRoomID > 0) && (customerID > 0)) {
            try {
                DTOWorkOrderDelivery dtoWODelivery = Main.getBean(ExpectedDeliveryDateHelper.class).
                        calculateInternalShippingDateForExtendedCustomerService(processingStockRoomID, customerID,
                                businessUnitID, ABSDateUtils.fromDateToLong(woEntryDate), wolPreWashForGarments);
                return dtoWODelivery.getDefaultDeliveryDate();
            } catch (ServerArchipelException e) {
                ExceptionHandler.handleWithLogOnly(e, "");
            }
        }
        return ABSDateUtils.getABSMaxDate();
    }

    private Date calculateWOLExpectedDeliveryDateForExtendedCustomerService(Wearer wearer, WorkOrder wo, WearerInventory wi) throws ServerArchipelException {
        long departmentID = -1;
        if (wi.getWearerEmployment() != null) {
            departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wi.getWearerEmployment().getID());
        }
        long businessUnitID = -1;
        if (wo.getBusinessUnit() != null) {
            businessUnitID = wo.getBusinessUnit().getID();
        }
        DTOWorkOrderDelivery dto = Main.getBean(ExpectedDeliveryDateHelper.class).
                calculateExpectedDeliveryDateForExtendedCustomerServiceForWI(
                        (wo.getProcessingStockRoom() != null) ? wo.getProcessingStockRoom().getID() : -1,
                        (wo.getCustomer() != null) ? wo.getCustomer().getID() : -1,
                        wearer.getID(), businessUnitID, ABSDateUtils.fromDateToLong(new Date(System.currentTimeMillis())),
                        wi.getID(), departmentID);
        return dto.getDefaultDeliveryDate();
    }

    public void processBackOrderWOlForDirectPO(WorkOrder wo, WorkOrderLine wol, ReserveProductSizeGradeOnStock reserve)
            throws ServerArchipelException {
        try {
            long buID = -1;
            if ((wo != null) && (wo.getBusinessUnit() != null)) {
                buID = wo.getBusinessUnit().getID();
            } else {
                buID = session.getCurrentBusinessUnit().getID();
            }
            boolean useStockRoomPriority = getBooleanSettingValue("USESTOCKROOMPRIORITY");
            // Origins 8 and 9 never use stock room priority.
            if ((wo != null)
                    && ((wo.getOrigin() == 8) || (wo.getOrigin() == 9))) {
                useStockRoomPriority = false;
            }

            ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wo, wol);
            StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(
                    stockrooms, false,
                    (wo.getProcessingStockRoom() != null) ? wo.getProcessingStockRoom().getID() : -1,
                    useStockRoomPriority, buID);
            StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(),
                    wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());

            BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
            backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg,
                    wol.getQuantityOrdered() - wol.getQuantityCancelled() - wol.getQuantityFilled(), wol.getRequestedGrade());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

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

    public void approveWorkOrderBySupervisorFromWeb(List<WorkOrder> workOrders, WEBUser webUser) throws ServerArchipelException {
        Map<Long, CustomerInternetOptions> customerInternetOptions = new HashMap<>();
        // Internet options are loaded once per customer and shared by all of that customer's work
        // orders.
        for (WorkOrder wo : workOrders) {
            CustomerInternetOptions cio = customerInternetOptions.get(wo.getCustomer().getID());
            if (cio == null) {
                cio = new CustomerInternetOptions(wo.getCustomer().getID());
                pdCustomerInternetOptions.loadInfo(cio, false);
                customerInternetOptions.put(wo.getCustomer().getID(), cio);
            }

            wo.getCustomer().setCustomerInternetOptions(cio);
            wo.setStatus(getWebWOStatusAfterSupervisorApproval(wo));
            if (wo.getStatus().equals(statusNewWO)) { //Approved
                makeReservationsForSupervisorApprovalFromWeb(wo);
            }
            pdWorkOrder.updateWOApprovedByWEBSupervisor(wo, webUser.getLoginName());
        }
    }

    private Status getWebWOStatusAfterSupervisorApproval(WorkOrder wo) throws ServerArchipelException {
        Status status = statusWaitForApprove;
        // Only customers without central stock and with auto-approval move to "new". Any line
        // above its minimum approval quantity keeps the work order waiting. A lookup error counts
        // as not exceeding.
        if (!hasCentralStock && (wo.getCustomer().getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1)) {
            if (wo.getAllWorkOrderLines() == null) {
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(wo.getID()));
            }
            boolean waiting = wo.getAllWorkOrderLines().stream().anyMatch(wol -> {
                try {
                    return hasLineWhichExceedsMinApprovalQty(wol);
                } catch (Exception e) {
                    return false;
                }
            });

            if (!waiting) {
                status = statusNewWO;
            }
        }
        return status;
    }

    private void makeReservationsForSupervisorApprovalFromWeb(WorkOrder wo) throws ServerArchipelException {
        ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
        // A work order approved by the supervisor is delivered from stock. Out-of-service lines
        // are skipped without a reservation, and their emblems are not reserved.
        wo.setDeliverFrom(2L);
        if (wo.getAllWorkOrderLines() != null) {
            for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
                try {
                    reserve.makeWorkOrderLineReservation(wol, wo, hasModulePSPOOS());
                } catch (OutOfServiceException ex) {
                    continue;
                }
                List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
                for (WorkOrderLineEmblem wole : workOrderLineEmblems) {
                    reserve.makeWorkOrderLineEmblemReservation(wole);
                }
            }
        }
    }

}
