/*
 * Processes the approved, still unprocessed route transactions of one route control and turns them
 * into changes on wearers, wearer inventory, lockers, delivery variations and replacement work
 * orders. processRouteOrderTransactions selects the transactions, splits off those of type 314 and
 * passes both groups to processRouteAssistantTransaction. That method reads its system settings
 * once per group and dispatches each transaction by type ID to a handler. The handlers return an
 * empty string on success or an error text, and updateProcessingStatusOnRouteTrans stores status 2
 * or 3 together with that text. The wearer and inventory handlers share one
 * ParamsRelatedProcessWearerTransMethods instance per group, so inventory lines from several
 * transactions of one wearer can be gathered into a single work order.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderGenerationResult;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dto.billing.FlagsProcessingDTO;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/***********************************************************
 *
 *  @file RouteOrderTransactionProcessing.java
 *  Defines RouteOrderTransactionProcessing class
 *
 ***********************************************************/

/**
 * Method object created for routecontrol processing of routeordertransactions used to process the retrieved routeordertransactions.
 *
 */

@Service
public class RouteOrderTransactionProcessing implements MethodObject {
    /**
     * Prefix put before an exception message when a failed load is reported through the progress
     * listener.
     */
    private static final String ERROR = "Error : ";
    private static final String WEARER_TABLE = "WEARER";
    /**
     * Message reported by checkIfExistsWearer when the wearer ID can no longer be found in the
     * wearer table.
     */
    private static final String WEARER_DOES_NOT_EXIST = "Wearer does not exist anymore.";
    private static final String TAB = "\t";
    private static final String SPACE = " ";
    public static final String CRLF = "\r\n";
    /**
     * Success result of the handlers. Callers test results with equals("") or against this
     * constant, so any other value would turn every success into status 3.
     */
    public static final String PROCESS_OK = "";
    /**
     * Text passed to the exception log when a replacement step throws, in
     * processScanGarmentReplaceTrans and processLossReplacementTrans.
     */
    public static final String GENERIC_ERROR = "Error";
	
	/**
	 * Number of characters an ID code must have, all of them digits, for isSmartBarcode to accept
	 * it.
	 */
	private static final int SMART_BARCODES_LENGTH = 10;
    
    private ContractService contractService;

	private GarmentService garmentService;
	
    /**
     * Data-access components, one per entity type; each handler uses those for the records it
     * reads or writes.
     */
    private IPDUniqueItem pdUniqueItem;
    private IPDWearer pdWearer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDWorkOrder pdWorkOrder;
    private IPDStop pdStop;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDRouteTransactionType pdRouteTransactionType;
    private IPDReasonCode pdReasonCode;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDCustomer pdCustomer;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDPackingNote pdPackingNote;
    private IPDOrderPriority pdOrderPriority;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDLocker pdLocker;
    private IPDDefaultWearerPrice pdDefaultWearerPrice;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDDepartment pdDepartment;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDCustomerExtraInfo pdCustomerExtraInfo;
    private IPDBusinessUnit pdBusinessUnit;

    /**
     * Supplies the over-all unique garment ID setting used when unique items and ragged items are
     * looked up by code.
     */
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * @param proxyPL
     * @param rc
     * @param settlementAndSoilCountProcessing
     * @param dateRoute
     */
    @SuppressWarnings("unchecked")
	public void processRouteOrderTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc, 
    		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing, Date dateRoute) {
        // The payment handler is fetched from the application context on each call and passed down
        // for type 752 transactions.
        ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow = 
        		(ProcessPaymentTransForArTransShadow)Main.getBean(ProcessPaymentTransForArTransShadow.class);
        List<RouteTransaction> approvedRouteTransactions = null;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Only transactions of this route control with approval status 1 and processed status
            // 0 are selected; transactions with any other status are left out.
            sc.addCondition("ROUTECONTROL_ID", 1, rc.getID(), 9);
            sc.addCondition("approvalStatus", 1, 1L, 9);
            sc.addCondition("processedStatus", 1, 0L, 9);
            approvedRouteTransactions = pdRouteTransaction.getRouteOrderTransactionsForProcessing(sc);
            if (proxyPL != null){
                // One bar unit per transaction, added inside the processing loop, plus one for the
                // rejected-transaction step at the end; e.g. 4 transactions give 5 units.
                proxyPL.setNoOfSubunitsBar(approvedRouteTransactions.size() + 1);
            }
            Date currentDate = Date.valueOf(LocalDate.now());
            Date dateForUpdate;
            // Date used as the inventory start date when a transaction has none: the route date,
            // capped at today. A route date two days ahead becomes today, a past route date is
            // kept, and a null route date stays null.
            if (dateRoute != null) {
            	dateForUpdate = null;
            	if (dateRoute.after(currentDate)) {
            		dateForUpdate = currentDate;
            	} else {
            		dateForUpdate = dateRoute;
            	}
            } else {
            	dateForUpdate = null;
            }
            
            if (approvedRouteTransactions != null && !approvedRouteTransactions.isEmpty()) { 
                // Read from the route control record; getDrivingDate falls back to today when the
                // ID is 0 or the lookup fails with a checked exception.
                Date drivingDate = getDrivingDate(rc.getID(), currentDate, proxyPL); 
                // partitioningBy always yields both keys, true for type 314 and false for
                // everything else, so both lists exist, possibly empty, and the Optional is never
                // empty here.
                Optional<Map<Boolean, List<RouteTransaction>>> modifyWearerInventory = 
                        Optional.ofNullable(approvedRouteTransactions.stream().collect(Collectors.partitioningBy(routeTrans -> 
                            routeTrans.getRouteTransactionType().getID() == 314L)));
                // When a group stops early, the method returns before the rejected transactions
                // are handled and before the last bar unit is added.
                if (hasAnError(proxyPL, settlementAndSoilCountProcessing, processPaymentTransForArTransShadow, 
                    		drivingDate, modifyWearerInventory, currentDate, dateForUpdate)) {
                	return;
                }
            }
            // Runs whether or not approved transactions were found.
            pdRouteTransaction.processRejectedTransForRouteControl(rc.getID());
            if (proxyPL != null){
                proxyPL.incrementSubUnitsBar();
            }
        } catch(Exception e) { 
            if (proxyPL != null){
                proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
            }
            ExceptionHandlerServer.writeExceptionToLog(e, "");
        }
    }
    
    /**
     * @param proxyPL 
     * @param settlementAndSoilCountProcessing 
     * @param processPaymentTransForArTransShadow 
     * @param drivingDate
     * @param modifyWearerInventory
     * @param currentDate
     * @param dateForUpdate
     * @return boolean
     * @throws ServerArchipelException
     */
    private boolean hasAnError(ProxyCallbackProgressListenerWithLogger proxyPL, 
    		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing,
    		ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow,
			Date drivingDate, Optional<Map<Boolean,List<RouteTransaction>>> modifyWearerInventory, 
			Date currentDate, Date dateForUpdate) throws ServerArchipelException {
        // Only a guard; with partitioningBy the map is always present.
        if (!modifyWearerInventory.isPresent()) {
        	return false;
        }
    	// The type-314 group runs first, and the short-circuit || skips the second group when the
    	// first returns false. Both calls pass true for isCalledFromSettlement, so scan
    	// replacements report their work orders through processWOList.
    	return !processRouteAssistantTransaction(proxyPL, settlementAndSoilCountProcessing, 
				processPaymentTransForArTransShadow, drivingDate, modifyWearerInventory.get().get(true), 
				currentDate, dateForUpdate, true) ||
				!processRouteAssistantTransaction(proxyPL, settlementAndSoilCountProcessing, 
						processPaymentTransForArTransShadow, drivingDate,
						modifyWearerInventory.get().get(false), currentDate, dateForUpdate, true);
	}

	/**
	 * @param proxyPL
	 * @param settlementAndSoilCountProcessing 
	 * @param processPaymentTransForArTransShadow 
	 * @param drivingDate
	 * @param routeTransactionList
	 * @param currentDate
	 * @param dateForUpdate
	 * @param isCalledFromSettlement
	 * @return boolean
	 * @throws ServerArchipelException
	 */
    private boolean processRouteAssistantTransaction(
    		ProxyCallbackProgressListenerWithLogger proxyPL, 
    		SettlementAndSoilCountProcessing settlementAndSoilCountProcessing, 
    		ProcessPaymentTransForArTransShadow processPaymentTransForArTransShadow, 
    		Date drivingDate, 
    		List<RouteTransaction> routeTransactionList, 
    		Date currentDate, 
    		Date dateForUpdate, 
    		boolean isCalledFromSettlement) throws ServerArchipelException {
        // Queue of wearer inventory lines waiting to be put into a work order; filled by the add
        // and increase handlers and drained per wearer by extractWearerInventoriesForOneWorkOrder.
        List<WearerInventory> wearerInventoriesForWorkOrders = new ArrayList<>();
        // Each setting is read once per group; a failed read is logged and the default set here is
        // kept, so ACTIVATEREPLACEMENTFLAG falls back to 1 and the others to 0 or false.
        int settingActivateReplacementFlag = 1;
        try {
            settingActivateReplacementFlag = getIntSettingValue("ACTIVATEREPLACEMENTFLAG");
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting ACTIVATEREPLACEMENTFLAG System setting");
        }
        
        boolean settingSwingSuitDelivery = false;
        try {
            settingSwingSuitDelivery = getBooleanSettingValue("SWINGSUITDELIVERY");
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting SWINGSUITDELIVERY System setting");
        }
        
        int defaultWearerNr = 0;
        try {
            defaultWearerNr = getIntSettingValue("DEFAULTWEARERNR");
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting DEFAULTWEARERNR System setting");
        }
        int wearerInventorySelection = 0;
        try {
            wearerInventorySelection = getIntSettingValue("WEARERINVENTORYSELECTION");
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting WEARERINVENTORYSELECTION System setting");
        }
        int settingFlagReturnItems = 0;
        try {
            settingFlagReturnItems = getIntSettingValue("DEFAULTFLAGRETURNITEMS");
        } catch(Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"Error getting DEFAULTFLAGRETURNITEMS System setting");
        }
        
        int makeCircEqualToMaxOnChangeMax = 0;
        try {
        	makeCircEqualToMaxOnChangeMax = getIntSettingValue("MAKECIRC=MAXONCHANGEMAX");
        } catch(Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"Error getting MAKECIRC=MAXONCHANGEMAX System setting");
        }
        // A null or empty group returns true, so hasAnError goes on to the next group.
        if (routeTransactionList != null && !routeTransactionList.isEmpty()) {
            // Transactions whose work order is postponed because a later transaction of the same
            // wearer is still waiting, keyed by wearer ID.
            Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = new HashMap<>();
            ParamsRelatedProcessWearerTransMethods params = new ParamsRelatedProcessWearerTransMethods();
            params.setSettingSwingSuitDelivery(settingSwingSuitDelivery).setWearerInventorySelection(wearerInventorySelection)
				.setProxyPL(proxyPL).setWearerInventoriesForWorkOrders(wearerInventoriesForWorkOrders)
				.setRouteTransactionList(routeTransactionList).setNoWorkOrderRTByWearerId(noWorkOrderRTByWearerId);
            // The current transaction is removed from the list before it is handled, so the list
            // shared through params holds only the transactions still waiting.
            // existsOtherTransAddWearerForThisWearer and
            // existsTransOfAddProductOrIncreaseInventoryForThisWearer rely on this to tell whether
            // the current one is the last for its wearer.
            Iterator<RouteTransaction> itr = routeTransactionList.iterator();
            while (itr.hasNext()) {
                String errorMessage = "";
                Customer customer = null;
                Stop stop = null;
                if (proxyPL != null) {
                	proxyPL.incrementSubUnitsBar();
                }
                RouteTransaction routeTrans = itr.next();
                itr.remove();
                try {
                	// A customer link wins over the stop; when neither is set the customer stays
                	// null and is passed to the handler as null.
                	if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
                		customer = new Customer(routeTrans.getCustomerLink().getID());
                		pdCustomer.load(customer);
                	} else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
	                    stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
	                    customer = stop.getCustomer();
	                    pdCustomer.load(customer);
                	}
                } catch (ServerArchipelException e) {
                    String msgError = "Error while searching stop for" + 
                    		(routeTrans.getStop() != null ? " stopID " + routeTrans.getStop().getID() : 
                    			" customerID " + routeTrans.getCustomerLink().getID());
                    proxyPL.setErrorMessage(TAB + TAB + msgError);
                    ExceptionHandlerServer.writeExceptionToLog(e,"");
                    return false;
                }
                // A failed type load is reported, but the loop goes on with a type object that
                // holds only its ID.
                long transTypeID = routeTrans.getRouteTransactionType().getID();
                RouteTransactionType rtt = new RouteTransactionType(transTypeID);
                try {
                    pdRouteTransactionType.load(rtt);
                } catch (ServerArchipelException e) {
                    proxyPL.setErrorMessage (TAB + TAB + ERROR + e.getMessage());
                    ExceptionHandlerServer.addToLogOnly("Error loading info for  with id"+transTypeID);
                }
                routeTrans.setRouteTransactionType(rtt);
                // Only approval status 1 is handled; a transaction with any other status gets no
                // processing status update.
                if (routeTrans.getApprovalStatus() == 1) {
                    Language plantLanguage = getCurrentPlant().getLanguage();
                    // Uses the description in the plant language when one exists, otherwise the
                    // factory description.
                    String rttDesc = rtt.getDescription(plantLanguage) != null ? rtt.getDescription(plantLanguage).getDescription() : rtt.getFactoryDescription();
                    proxyPL.setMessage(processingRouteTransactionDesc( stop,  customer, rttDesc));                    
                    // Dispatch by transaction type ID; each branch yields an empty string on
                    // success or an error text for the status update below.
                    if (transTypeID == 300L) {
                    	errorMessage = processAddWearerTrans(routeTrans, customer, defaultWearerNr, 
                    			currentDate, dateForUpdate, params);
                    } else if (transTypeID == 301L) {
                    	errorMessage = processQuitWearerTrans(routeTrans, customer, drivingDate, proxyPL);
                    } else if (transTypeID == 302L) {
                    	errorMessage = processAddProduct(routeTrans, customer, currentDate, dateForUpdate, params);
                    } else if (transTypeID == 303L) {
                    	errorMessage = processQuitProduct(routeTrans, customer, proxyPL);
                    } else if (transTypeID == 307L) {
                    	errorMessage = processIncreaseQtyProductTrans(routeTrans, drivingDate, customer, params);
                    } else if (transTypeID == 306L && routeTrans.getProcessStatus() != 2L) {
                    	errorMessage = processDecreaseQtyProductTrans(routeTrans, drivingDate, 
                    			settingFlagReturnItems, makeCircEqualToMaxOnChangeMax, currentDate, proxyPL);
                    } else if (transTypeID == 305L || transTypeID == 304L) {
                    	errorMessage = processExchangeProductTrans(routeTrans, customer, drivingDate, 
                    			settingActivateReplacementFlag, proxyPL);
                    } else if (transTypeID == 309L || transTypeID == 308L) {
                    	errorMessage = processIncreaseOrDecreaseInventory(routeTrans, customer, 
                    			settlementAndSoilCountProcessing, proxyPL);
                    } else if (transTypeID == 310L) {
                    	errorMessage = processOneTimeOrder(routeTrans, customer, settlementAndSoilCountProcessing, proxyPL);
                    } else if (transTypeID == 805L || transTypeID == 807L) {
                    	errorMessage = processScanGarmentReplaceTrans(routeTrans, settingActivateReplacementFlag, 
						null, currentDate, proxyPL, isCalledFromSettlement);
                    } else if ( transTypeID == 752L ) {
                    	errorMessage = processPaymentTransForArTransShadow.processApplyPaymentTrans(routeTrans);
                    	if(!errorMessage.equals("") ) {
                    		proxyPL.setErrorMessage(errorMessage);
                    	}
                    } else if ( transTypeID == 314L ) {
                    	errorMessage = processWearerInventoryModification(routeTrans, proxyPL);
                    	if(!errorMessage.equals("") ) {
                    		proxyPL.setErrorMessage(errorMessage);
                    	}
                    }
                    // Stores status 2 for an empty message and 3 otherwise; a type not listed
                    // above reaches this with an empty message and is stored with status 2.
                    updateProcessingStatusOnRouteTrans(routeTrans, errorMessage);
                }
            }
            // Apart from a failed customer lookup, the group reports true even when single
            // transactions ended with errors; those errors exist only in the stored status and
            // message.
            return true;
        }
        return true;
    }

   	private String processWearerInventoryModification(
			RouteTransaction routeTrans, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
        // Checks in order that the wearer exists and an inventory line is set, writes the remark
        // from string value 7, and only then requires a new emblem template. Because the remark is
        // stored first, a transaction without emblem still changes the remark while returning an
        // error.
        Wearer w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
        if(w == null) {
        	return "Wearer does not exist anymore";
        }
        WearerInventory wi = routeTrans.getWearerInventory();
    	if(wi == null) {
        	return "WearerInventory does not exist anymore";
    	}
    	this.pdWearerInventory.updateRemark(wi.getID(), routeTrans.getStringValue7());

    	if(routeTrans.getNewEmblemTemplate() == null) {
    		return "New Emblem is not set";
    	}
    	long newEmblemTemplateID = routeTrans.getNewEmblemTemplate().getID();
    	// a negative emblem template id is stored as -999
    	this.pdWearerInventory.updateEmblem(wi.getID(), newEmblemTemplateID > -1? newEmblemTemplateID : -999L);
    	return PROCESS_OK;
	}

	/**
	 * Example: stop 12 and customer 400 named Name give two tabs followed by "Process transaction
	 * <desc> for stop 12, customer 400 Name"; absent stop or customer parts are dropped.
	 */
	private String processingRouteTransactionDesc(Stop stop, Customer customer, String rttDesc) {
		return TAB+ TAB + "Process transaction " +rttDesc+
                (stop != null? " for stop " + stop.getStopNumber() + "," : "") +
                (customer != null? " customer " + customer.getNumber() + SPACE + customer.getName() : "" );
	}

	/**
     * for each customer exists separate wearer numbers
     * @param invTrans
     * @param cust
     * @param defaultWearerNr
     * @param currentDate 
     * @param dateForUpdate 
     * @param params
     * @return
     */
	public String processAddWearerTrans(RouteTransaction invTrans, Customer cust, int defaultWearerNr, 
			Date currentDate, Date dateForUpdate, ParamsRelatedProcessWearerTransMethods params) {
		// Validates first, creates the wearer and its first employment only when the transaction
		// has no wearer yet, then creates the inventory line through processCreateWearerInvTrans.
		String msgError = "Error on creating wearer method";
		ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
		msgError = checkValidAddWearerInvTrans(invTrans, cust, proxyPL);
		if(!msgError.equals("")){
			return msgError;
		}
    	// A wearer is already set when an earlier add-wearer transaction with the same master
    	// created it; in that case only the inventory line is added.
    	if(invTrans.getWearer() == null) {
    		Wearer wearer;
    		int wearerNameDefinition;
    		WearerEmployment we;
    		try {
    		// A configured default wearer number of 0 is treated as 1.
    		if(defaultWearerNr == 0) {
    			defaultWearerNr = 1;
    		}
    		long wearerNr = -1;
    		// msgError is set before each risky step so the catch reports the step that failed.
    		msgError = "Get a new wearer number when necessary for " +invTrans.getNumberValue7()+" check for errors in server log !!";
    		// Asks for a free wearer number for the customer, given the requested number and the
    		// default. When the result differs from the requested number the transaction is
    		// updated, so the wearer is created under the returned number; e.g. 15 requested and
    		// 16 returned gives a wearer with number 16.
    		wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber( cust.getID(),invTrans.getNumberValue7(),defaultWearerNr, null );
    		wearerNameDefinition = getIntSettingValue("WEARERNAMEDEFINITION");
    		if(wearerNr != invTrans.getNumberValue7()) {
    			msgError = "A new wearer number "+wearerNr+" was generated because the wearer from PDA with number "+invTrans.getNumberValue7() +" already exists!";
    			proxyPL.setMessage(TAB+ TAB + msgError);
    			invTrans.setNumberValue7(wearerNr);
    		}
        	} catch(Exception ex){
        	    	proxyPL.setErrorMessage(TAB + TAB + msgError);
        	    	return msgError;
        	}
        	wearer = new Wearer();
        	wearer.setWearerNumber(invTrans.getNumberValue7());
        	wearer.setCustomer(cust);
        	// WEARERNAMEDEFINITION 1 takes string value 3 as full name; any other value takes
        	// string value 1.
        	wearer.setFullName(wearerNameDefinition == 1 ? invTrans.getStringValue3() : invTrans.getStringValue1());
        	wearer.setFirstName(invTrans.getStringValue4());
        	wearer.setEmblemName(invTrans.getStringValue2());
        	// Search name is string value 3 cut to 20 characters, so a 25-character name keeps its
        	// first 20; string value 3 must not be null.
        	wearer.setSearchName(invTrans.getStringValue3().length() > 20 ? invTrans.getStringValue3().substring(0, 20) : invTrans.getStringValue3());
        	wearer.setRemark(invTrans.getStringValue5());
        	// Both date values must be set; a null date throws out of this method.
        	wearer.setDateActive(Date.valueOf(invTrans.getDateValue1().toLocalDate()));
        	wearer.setDateInactive(Date.valueOf(invTrans.getDateValue2().toLocalDate()));
        	wearer.setDummyForPool(false);
        	wearer.setSex('U');
        	wearer.setCustomerEmployeeNumber(invTrans.getStringValue8());
        	wearer.setFlag(null);
        	wearer.setFlagStartDate(null);
        	try {
        		proxyPL.setMessage(TAB + TAB + "Creating wearer  " + wearer.getWearerNumber() + ", "
        	    + wearer.getFullName());
        		pdWearer.create(wearer);
        	} catch (Exception e) {
        		msgError = "Error when create wearer record " + invTrans.getNumberValue7();
        		proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
        		return msgError;
        	}

			// The new employment gets sequence number 1, the number getWearerEmpl looks for first.
			we = new WearerEmployment();
        	we.fillDefaultValues();
        	we.setWearer(wearer);
        	we.setSequenceNumber((short) 1);
        	long dpID = -1;
        	DistributionPoint dp = null;
        	String bankStr = invTrans.getStringValue9();
        	String lockerStr = invTrans.getStringValue10();
        	try {
        	    msgError = "Department ID " + invTrans.getNumberValue8() + "does not exists";
        	    long deptNr = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER",
        		    invTrans.getNumberValue8());
        	    msgError = "First Distribution point record for wearer " + invTrans.getNumberValue7()
        		    + " on department " + deptNr + " can not be found.";
        	    // A distribution point in number value 11 wins; otherwise the first distribution
        	    // point of the department in number value 8 is used.
        	    dpID = invTrans.getNumberValue11() > 0 ?
        	    		invTrans.getNumberValue11() :
                        pdDistributionPoint.getFirstDistributionPointOfDepartment(invTrans.getNumberValue8(), false);
        	    dp = new DistributionPoint(dpID);
        	    pdDistributionPoint.load(dp);
        	    we.setDistributionPoint(dp);
				// With a bank, a locker text or a locker ID the delivery point is cleared for the
				// locker logic; otherwise the distribution point's delivery point is used.
				if ((bankStr != null && !"".equals(bankStr))
						|| (lockerStr != null && !"".equals(lockerStr))
						|| invTrans.getDoubleValue2() > 0) 
        	    {
        	    	we.setDeliveryPoint(null);
        	    } else {
        	    	we.setDeliveryPoint(dp.getDeliveryPoint());
        	    }
        	} catch (Exception e) {
        	    proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
        	    return msgError;
        	}
        	// A function ID of 0 or less means the employment has no function.
        	we.setWearerFunction(invTrans.getNumberValue10() <= 0 ? null : new WearerFunction(invTrans.getNumberValue10()));
        	// Rent specifications 3 and 5 copy the function's default prices onto the employment,
        	// and the first price copied becomes the actual price. A failed price load is only
        	// reported, and the employment is then created without prices.
        	if((cust.getGarmentRentSpecification() == 3 ||
        	        cust.getGarmentRentSpecification() == 5) &&  we.getWearerFunction()!= null )
        	{
        		List<DefaultWearerPrice> prices = null;
        		List<WearerEmpPrice> wearerEmpPrices = null;
        	    try {
        	        prices = pdDefaultWearerPrice.loadAll(we.getWearerFunction().getID());
        	    } catch (Exception e) {
        	        msgError = "No fixed wearer price found for this wearer function";
        	        proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
        	    }
        	    if(prices != null && !prices.isEmpty()){
        	    	wearerEmpPrices = new ArrayList<>();
        	    	Iterator<DefaultWearerPrice> itPrice = prices.iterator();
        	    	while(itPrice.hasNext()){
        	    	    DefaultWearerPrice defaultWearerPrice = itPrice.next();
        	    		WearerEmpPrice wearerEmpPrice = new WearerEmpPrice(-1L);
        	    		wearerEmpPrice.setDbFlag('I');
        	    		wearerEmpPrice.setPrice(defaultWearerPrice.getPrice());
        	    		wearerEmpPrice.setStartDate(defaultWearerPrice.getStartDate());
        	    		wearerEmpPrice.setSystemUserID(defaultWearerPrice.getSystemUserID());
        	    		wearerEmpPrice.setTimestamp(defaultWearerPrice.getTimestamp());
        	    		wearerEmpPrice.setWearerEmployment(we);
        	    		wearerEmpPrices.add(wearerEmpPrice);
        	    		if(we.getActualPrice() == null){
        	    	    		we.setActualPrice(wearerEmpPrice);
        	    		}
        	    	}
        	    	we.setDefaultPrices(wearerEmpPrices);
        	    }
        	}
        	we.setFlagStartDate(null);
        	// When no locker results, the employment takes the distribution point's delivery
        	// point, restoring the value cleared above.
        	we.setLocker(createOrUpdateLocker(invTrans, cust, we.getDistributionPoint(), proxyPL));
        	if(we.getLocker() == null){
        		we.setDeliveryPoint(dp.getDeliveryPoint());
        	}
        	// A failed create returns the message without reporting it through the listener.
        	try {
        	    msgError = "Error when create wearer employment record for wearer " + invTrans.getNumberValue7()
        		    + " :please check if wearer employment already exists.";
        	    pdWearerEmployment.create(we);
        	} catch (Exception e) {
        	    return msgError;
        	}
        	List<WearerEmployment> wearerEmployments = new ArrayList<>();
        	wearerEmployments.add(we);
        	wearer.setWearerEmployments(wearerEmployments);
        	invTrans.setWearer(wearer);
        	//set the created wearer for other add wearer transactions with the same master transaction
			Iterator<RouteTransaction> itTrans = params.getRouteTransactionList().listIterator();
        	while(itTrans.hasNext()){
        		RouteTransaction currentTrans = itTrans.next();
				if(currentTrans.getRouteTransactionType().getID() == 300 && invTrans.getMasterRouteTransaction() != null && 
						currentTrans.getMasterRouteTransaction() != null && 
						currentTrans.getMasterRouteTransaction().getID() == invTrans.getMasterRouteTransaction().getID() ){
					currentTrans.setWearer(wearer);	    	
				}
        	}
    	}
    	
    	// Takes the first employment of the wearer; for a wearer that came with the transaction,
    	// its employment list must already be filled.
    	WearerEmployment wemp = (WearerEmployment) invTrans.getWearer().getWearerEmployments().get(0);
    	// The inventory start date passed on is the transaction's date value 1.
    	return processCreateWearerInvTrans(invTrans, cust, wemp, Date.valueOf(invTrans.getDateValue1().toLocalDate()), 
    			currentDate, dateForUpdate, params);
	}

	/**
	 * @param invTrans
	 * @param cust
	 * @param proxyPL
	 * @return String
	 */
	private String checkValidAddWearerInvTrans(RouteTransaction invTrans, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Returns an empty string when the transaction was not processed before and each given
		// department, function and locker ID belongs to this customer. Runtime exceptions are
		// rethrown; checked ones turn into the message current at that point.
		String msgError = "Error on checking if valid Add Wrarer Transaction";
		try {
            if(pdRouteTransaction.isRouteTransactionAlreadyProcessed(invTrans, 300)){
            	msgError = "Transaction was already processed! ";
            	return msgError;
            } 
        } catch(RuntimeException re){
        	throw re;
        } catch (Exception ex){
                proxyPL.setErrorMessage(TAB + TAB + msgError);
                return msgError;
        }
		// The department in number value 8 is checked only when positive; the same rule applies to
		// the function and locker below.
		if (invTrans.getNumberValue8() > 0){
			try {
				long custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getNumberValue8()); 
				msgError = "Department ID " + invTrans.getNumberValue8() + " does not exist any longer for customer "+cust.getNumber();
				if (custID != cust.getID()){
					proxyPL.setErrorMessage(TAB + TAB + msgError);
					return msgError;
				}
			} catch(RuntimeException re){
	        	throw re;
	        } catch (Exception ex){
				proxyPL.setErrorMessage(TAB + TAB + msgError);
				return msgError;
			}			
		}
		if (invTrans.getNumberValue10() > 0){
			try {
				msgError =  "Function ID " + invTrans.getNumberValue10() + " does not exist any longer for customer "+cust.getNumber();
				long custID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getNumberValue10());
				if (custID != cust.getID()) {
					proxyPL.setErrorMessage(TAB + TAB + msgError);
					return msgError;
				}
			} catch(RuntimeException re){
	        	throw re;
	        } catch (Exception ex){
				proxyPL.setErrorMessage(TAB + TAB + msgError);
				return msgError;
			}			
		}
		// The locker ID travels as double value 2 and is cast to long, e.g. 12.0 becomes 12.
		if (invTrans.getDoubleValue2() > 0){
			try {
				msgError =  "Locker ID " + (long)invTrans.getDoubleValue2() + " does not exist any longer for customer "+cust.getNumber();
				long custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", (long)invTrans.getDoubleValue2());
				if (custID != cust.getID()) {
					proxyPL.setErrorMessage(TAB + TAB + msgError);
					return msgError;
				}
			} catch(RuntimeException re){
	        	throw re;
	        } catch (Exception ex){
				proxyPL.setErrorMessage(TAB + TAB + msgError);
				return msgError;
			}			
		}
		return PROCESS_OK;
	}

	/**
	 * @param invTrans
	 * @param cust
	 * @param distributionPoint
	 * @param proxyPL
	 * @return locker
	 */
	private Locker createOrUpdateLocker(RouteTransaction invTrans, Customer cust, DistributionPoint distributionPoint, ProxyCallbackProgressListenerWithLogger proxyPL){
		// Two paths. With a locker text and no locker ID, the locker is looked up by bank and
		// text: status 2 gives a warning and no locker, status 1 is taken and set to 2, and no
		// match creates a new locker with status 2. With a locker ID that locker is loaded and set
		// to status 2. Other cases return null, and each failure reports and returns null.
		String msgError = "Error on create locker method";
		Locker locker = null;
		WearerEmployment we = null;
		Wearer w = null;
		// The employment to link is found only when the transaction already has a wearer that
		// loads; otherwise the locker is linked to no employment.
		if(invTrans.getWearer() != null) {
    		w = new Wearer(invTrans.getWearer().getID());
    		try {
				pdWearer.load(w);
			} catch (ServerArchipelException e) {
				w = null;
			}
    		if(w != null) {
        		we =  getWearerEmpl(w, proxyPL);
    		}
    	}

		if(invTrans.getStringValue10() != null && !"".equals(invTrans.getStringValue10()) && invTrans.getDoubleValue2() <= 0) {
        		try {
        			Locker existingLocker =
					pdLocker.getLockerByBankAndLocker(cust.getID(), invTrans.getStringValue9(), invTrans.getStringValue10());
					if (existingLocker != null) {
						if (existingLocker.getLockerStatus() == 2) {
							proxyPL.setWarningMessage(String.format(
									"Wearer cannot be added to this locker (bank: %s, locker: %s) "
											+ "since it is already in use.",
									invTrans.getStringValue9(),
									invTrans.getStringValue10()));
						} else if (existingLocker.getLockerStatus() == 1) {
							locker = existingLocker;
							locker.setLockerStatus((short)2);
							locker.setConnectedWearerEmp(we);
							locker.setCustomer(cust);
							pdLocker.store(locker);
						}
					} else {
					locker = new Locker();
					locker.setLocker(invTrans.getStringValue10());
					locker.setLockerStatus((short)2);
					locker.setConnectedWearerEmp(we);
					locker.setCustomer(cust);
        			locker.setBank(invTrans.getStringValue9());
					// A new locker takes the distribution point's delivery point, so a
					// distribution point must be passed.
					locker.setDeliveryPoint(distributionPoint.getDeliveryPoint());
        			pdLocker.create(locker);
					}
        		} catch (Exception ex) {
        			proxyPL.setErrorMessage(TAB + TAB + msgError + ex.getMessage());
        			return null;
        		}
		} else if(invTrans.getDoubleValue2() > 0){
			try {
				msgError = "Error when load locker ID record " + invTrans.getDoubleValue2() + " for wearer "
						+ invTrans.getNumberValue7()
						+ " : Please check, locker does not exits ";
				locker = new Locker();
				locker.setID((long)invTrans.getDoubleValue2());
				pdLocker.load(locker);
				// With the UNFCUSTOM module a locker whose status is not 1 is swapped for the
				// customer's first locker with status 1, with a warning naming both; if none
				// exists the method warns and returns null.
				if(hasModule(ABSModules.UNFCUSTOM) && locker.getLockerStatus() != 1) {
					String oldLocker = locker.getLocker();
					locker = pdLocker.getFirstLockerFromCustomerByStatus(cust.getID(), 1);
					if(locker == null) {	 
						proxyPL.setWarningMessage(TAB + TAB + "No available locker found for customer: " + cust.getNumber());
						return null;
					}
					proxyPL.setWarningMessage(TAB+ TAB + "Locker occupied: " + oldLocker + ", locker to be used for this wearer: " + locker.getLocker());
				}
				locker.setLockerStatus((short)2);
				locker.setConnectedWearerEmp(we);
				msgError = "Error when update locker record with status occupied  : locker/ bank  "+locker.getLocker()+"/ "+locker.getBank()+" for wearer "+invTrans.getNumberValue7();
				pdLocker.store(locker);
				return locker;
			}catch (Exception e) {
                proxyPL.setErrorMessage(TAB + TAB + msgError + e.getMessage());
				return null;
			}
		}
		return locker;
	}

	/**
	 * Set wearer inactive
	 * @param routeTrans
	 * @param customer
	 * @param routeDate 
	 * @param proxyPL
	 * @return
	 */
	private String processQuitWearerTrans(RouteTransaction routeTrans, Customer customer, Date routeDate, 
			ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Rejects a missing wearer and a route date before the wearer's start date; otherwise sets
		// the inactive date from date value 2, adjusts each employment, stores through
		// updateWearerAndLocker and logs the canceled work orders.
		String msgError = "Error on quit wearer";
		try {
			Wearer w = null;
		    if(routeTrans.getWearer() == null){
		    	msgError = "Customer " + customer.getNumber() + SPACE + customer.getName() + " 's wearer does not exist anymore";
		    	proxyPL.setErrorMessage(TAB+ TAB + msgError);
		    	return msgError;
		    } 
		    w = new Wearer(routeTrans.getWearer().getID());
			pdWearer.load(w);
			// A route date one day before the wearer's active date returns the error; an equal
			// date passes.
			if (routeDate.compareTo(w.getDateActive()) < 0) {
				msgError = "Route date is smaller than start date of wearer  " +w.getWearerNumber()+ ", wearer can not be quit ";
				return msgError;
			}
            w.setChangeDateInactive(true);
			w.setDateInactive(Date.valueOf(routeTrans.getDateValue2().toLocalDate()));
			List<WearerEmployment> wearerEmplList = w.getWearerEmployments();
			for(WearerEmployment we : wearerEmplList){
				// Without the SMARTBARCODES module each employment loses its locker and takes the
				// locker's delivery point, or the distribution point's when the locker has none,
				// and is marked for update.
				if(!hasSmartBarcodes()){
				    if(we.getLocker() != null){
						DeliveryPoint deliveryPoint = we.getLocker().getDeliveryPoint() != null ? we.getLocker().getDeliveryPoint()
								: we.getDistributionPoint().getDeliveryPoint();
						we.setDeliveryPoint(deliveryPoint);
					    we.setLocker(null);
				    }
					we.setDbFlag('U');
					we.setWearer(w);
				}
				// With the buyout charge module, records are created per employment through
				// createMBYORecords.
				if(hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
				    createMBYORecords(we);
				}
			}
			String updateWearerAndLocker = updateWearerAndLocker(w);
            // Canceled work order numbers are read from the wearer after the update call.
            logCanceledWorkOrderNumberList(proxyPL, w.getCanceledWorkOrderNumbers());
			return updateWearerAndLocker;
		} catch(Exception ex) {
			proxyPL.setErrorMessage(TAB + TAB + msgError);
			return msgError;
		}
	}

	private boolean hasSmartBarcodes() {
		return hasModule(ABSModules.SMARTBARCODES);
	}
	
	/**
	 * @param w
	 * @return String
	 */
	private String updateWearerAndLocker(Wearer w) {
		// The fourth flag is true only without smart barcodes, matching the locker release done in
		// processQuitWearerTrans. Runtime exceptions are rethrown; checked ones become the error
		// text.
		try {
			this.garmentService.updateWearerAndLockerOnTrans(w, true, true, !hasSmartBarcodes(), true);
		} catch(RuntimeException re){
        	throw re;
        } catch(Exception e){
			return "Error on procedure for quit wearer: update wearer/ release lockers "+w.getWearerNumber()+", wearer can not be quit";
		}
		return PROCESS_OK;
	}

	/**
	 * @param routeTrans
	 * @param cust
	 * @param proxyPL
	 * @return String
	 */
	private String processQuitProduct(RouteTransaction routeTrans, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Validates wearer, product, size and employment, then ends the inventory line: inactive
		// date from date value 2, all circulating items to be returned, open work orders canceled
		// and quit flags set. Errors return the message that was current when the step failed.
		String msgError = "Error on quit product method";
		try {
		Wearer w = null;
		msgError = "Wearer does not exist anymore";
		w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
		if(w == null) {
			return msgError;
		}
		// check if product, size and fin mehtod exists
		msgError = getTransInvDetail(routeTrans);
		WearerEmployment we = null;
		msgError = existsProdSize(routeTrans.getNumberValue3(), routeTrans.getNumberValue4(),
				routeTrans.getNumberValue5(), routeTrans.getNumberValue6(),
				cust,proxyPL);
		if (!msgError.equals("")) {
			return msgError;
		}
		msgError = "Error when determining wearer employment!";
		we =  getWearerEmpl(w, proxyPL);
		if(we == null) {
			return msgError;
		}
		msgError = "Product does not exists when try to quit a wearer inventory record";
		// getCodeValue throws when a code is missing, and the outer catch reports the message set
		// just before.
		String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
		msgError = "Size definition does not exists when try to quit a wearer inventory record";
		String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
		WearerInventory wInv = routeTrans.getWearerInventory();
		Date routeDate = Date.valueOf(routeTrans.getDateValue2().toLocalDate());
		if (wInv != null) {
			pdWearerInventory.load(wInv);
			// The route date may not precede the start date of the inventory line.
			if (routeDate.compareTo(wInv.getDateActive()) < 0) {
				msgError = "Route date is smaller than start date of wearer inventory of wearer "
						+ w.getWearerNumber()
						+ " this product "
						+ prodCode
						+ " size "
						+ sizeCode
						+ "  can not be quit on this date";
                proxyPL.setErrorMessage(TAB + TAB + msgError);
				return msgError;
			}
			wInv.setDateInActive(Date.valueOf(routeTrans.getDateValue2().toLocalDate()));
			// Everything still in circulation must come back; e.g. a circulation of 4 sets the
			// quantity to be returned to 4.
			wInv.setQtyToBeReturnedDecreaseMax(wInv.getCircInventory());
			try {
				msgError = "Error when update wearer inventory for quit. ";
				pdWearerInventory.store(wInv);
				msgError = "Error when update with flag for quit wearer all garments in circulation.";
				Date date = new Date(System.currentTimeMillis());
            	garmentService.cancelOpenWorkOrders(wInv);
                logCanceledWorkOrderNumberList(proxyPL, wInv.getCanceledWorkOrderNumbers());
				// The flag date is the earlier of now and the route date, so a future route date
				// flags from now and a past one from the route date.
				pdWearerInventory.putAutomaticFlagQuitWearerInventory(
						date.compareTo(new Date(routeDate.getTime())) <= 0 ? date
								: new Date(routeDate.getTime()), wInv.getID(),
						false);
				// Process Merchandise Buyout Charge records for quited
				// products
				if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
					MBYOProcessing mbyoProcessing = (MBYOProcessing) Main
							.getBean(MBYOProcessing.class);
					CustomerExtraInfo cei = new CustomerExtraInfo(
							cust != null ? cust.getID() : -1);
					try {
						pdCustomerExtraInfo.loadInfo(cei);
					} catch (NoDataFoundException sqle) {
						cei = null;
					}
					// Charges are created only when the wearer's customer has extra info and the
					// loaded record has the buyout flag set.
					if (w.getCustomer().getCustomerExtraInfo() != null && cei != null && cei.isMerchandiseBuyoutCharge()) {
						mbyoProcessing.createMBYOPerWinv(cust != null ? cust.getID() : -1, wInv.getID(), routeDate, null, false);
					}
				}
			} catch (ServerArchipelException ex) {
                proxyPL.setErrorMessage(TAB + TAB + msgError);
				return msgError;
			}

		} else {	
			msgError =  "Wearer inventory cannot be found";
			return msgError;
		}
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			proxyPL.setErrorMessage(TAB + TAB + msgError + SPACE + ex.getMessage());
			return msgError;
		}
		return PROCESS_OK;
	}

	/**
     * @param routeTrans
     * @param cust
     * @param currentDate 
     * @param dateForUpdate 
     * @param params
     * @return String
     */
    public String processAddProduct(RouteTransaction routeTrans, Customer cust, Date currentDate, 
    		Date dateForUpdate, ParamsRelatedProcessWearerTransMethods params) {
    	// Loads the wearer and its employment, then creates the inventory line through
    	// processCreateWearerInvTrans with date value 1 as start. Any exception is reported and
    	// returns the message of the step that failed.
    	WearerEmployment we = null;
    	String msgError = "Error on add product method";
    	ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
    	try {
			Wearer w = null;
			msgError = "Wearer does not exist anymore";
	    	w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
		if(w == null) {
	    		return msgError;
	    	}
	    	msgError = "Error when determining wearer employment!";
        we =  getWearerEmpl(w, proxyPL);
		if(we == null) {
	    		return msgError;
	    	}
    		msgError = "Error importing wearer inventory!";
	    	// The employment is reloaded and linked back to the wearer, because the work order
	    	// step reads the wearer through the employment.
	    	pdWearerEmployment.load(we);
	    	we.setWearer(w);
        //checks product and size; the result is ignored here
    	getTransInvDetail(routeTrans);
    	return processCreateWearerInvTrans(routeTrans, cust, we, Date.valueOf(routeTrans.getDateValue1().toLocalDate()), 
    			 currentDate, dateForUpdate, params);
		} catch (Exception e) {
			proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());
			return msgError;
		}
	}

	/**
	 * @param routeTrans
	 * @param cust
	 * @param we
	 * @param routeDate 
	 * @param currentDate 
	 * @param dateForUpdate 
	 * @param params
	 * @return String
	 */
	public String processCreateWearerInvTrans(RouteTransaction routeTrans, Customer cust, WearerEmployment we, Date routeDate, 
			Date currentDate, Date dateForUpdate, ParamsRelatedProcessWearerTransMethods params) {
		// Creates or reuses one inventory line for the employment and then either generates a work
		// order now or postpones it. Postponing applies only with WEARERINVENTORYSELECTION 1: the
		// line is queued and the transaction joins the wearer's deferred list while another
		// transaction of this wearer is still waiting. On the error paths
		// generateWOIfLastRTWithError gives the queued lines a work order when this was the
		// wearer's last transaction.
		String msgError = "Error on creating wearer inventory method";
		WearerInventory updateWearerInventory = null;
        long updateWearerInventoryGradeID = -1;
        long transTypeID = routeTrans.getRouteTransactionType().getID();
        ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
        // Type 300 looks for other add-wearer transactions of this wearer, other types for waiting
        // types 302 or 307; with the setting not 1 the value is false and each transaction gets
        // its own work order.
        boolean existAnyOtherTransOfTheseTypes = params.getWearerInventorySelection() == 1 ? 
        		(transTypeID == 300L ? 
        				existsOtherTransAddWearerForThisWearer(routeTrans, params.getRouteTransactionList()) : 
        					existsTransOfAddProductOrIncreaseInventoryForThisWearer(routeTrans, params.getRouteTransactionList())) : 
        						false;
        if(routeTrans.getRouteTransactionType().getID() == 300L) {
	    	msgError =  existsProdSize(routeTrans.getNumberValue3(), 
					routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), routeTrans.getNumberValue6(), cust, proxyPL);
	    	if(!msgError.equals("")) {
	    		generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
	    		return msgError;
	    	}
        }
        boolean wiFound = false;
        // For types other than 300 and 302, an existing line for the product, size, finishing
        // method and emblem blocks the import; the error is returned only for type IDs of 302 and
        // higher.
        if(routeTrans.getRouteTransactionType().getID() != 300){
           if(routeTrans.getRouteTransactionType().getID() != 302){
          	   //checking that want to import an inventory line which already exists per wearer/ prod/ size/ feature
      	    	msgError = checkIfProdSizeExistsPerWearer(routeTrans.getNumberValue3(), 
    				routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), 
    				routeTrans.getNumberValue6(), we, cust,  false, proxyPL); 
      	    	if(!msgError.equals("") && routeTrans.getRouteTransactionType().getID() >= 302){
      	    		generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
               		return msgError;
      	    	} 
      	    }
        } else {
        	// For add-wearer transactions the existing lines of the product, size and finishing
        	// method are examined: a line inactive by today with nothing in circulation is
        	// deleted, while a line inactive no later than the maximum date and without a work
        	// order line is kept for reuse. The grade of the last line examined is carried over.
        	ArrayList listWI = getProductSizePerWearer(routeTrans.getNumberValue3(),/*Product ID*/
    				routeTrans.getNumberValue4(),/*Size ID*/ routeTrans.getNumberValue5(),
    				routeTrans.getNumberValue6(), we, cust, proxyPL);
        	try {
        		if (listWI != null && !listWI.isEmpty()) {
		        	wiFound = true;
		        	Iterator it = listWI.iterator();
		        	while (it.hasNext()) {
						WearerInventory wi = (WearerInventory) it.next();
						if (wi.getDateInActive().compareTo(currentDate) <= 0 
								&& wi.getCircInventory() == 0) {
							pdWearerInventory.deleteWearerInventory(wi.getID());
							wiFound = false;
						} else if (wi.getDateInActive().compareTo(
								ABSDateUtils.getABSMaxDate()) <= 0) {
									if(!pdWorkOrder.existsWorkOrderLine(wi)){
										updateWearerInventory = wi;
									}
								}
						updateWearerInventoryGradeID = wi.getSpecialGrade().getID();	
					}
				}
        	} catch (Exception ex) {
        		proxyPL.setErrorMessage(TAB + TAB + ex.getMessage());
        	}
        }
		WearerInventory wi = new WearerInventory();
		wi.fillDefaultValues();
		wi.setWearerEmployment(we);
		wi.setProduct(new Product(routeTrans.getNumberValue3()));
		wi.setSizeDefinition(new SizeDefinition(routeTrans.getNumberValue4()));
		String prodCode = "";
		String sizeCode = "";
        msgError = "";
	    try {
			msgError = "Product does not exists";
			prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
			msgError = "Size definition does not exists";
			sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION"+"_ID",
					routeTrans.getNumberValue4());
	    } catch(RuntimeException re){
        	throw re;
        } catch(Exception e) {
	    	generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
	    	return msgError;
	    }
        // Finishing method 0 means the first finishing method the customer's product list has for
        // this product and size.
        long idFM = routeTrans.getNumberValue5();
		if (idFM == 0) {
			try {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(cust.getID(), routeTrans.getNumberValue3(), routeTrans.getNumberValue4());	
			if(plpc.getFinishingMethod() != null) {
				idFM = plpc.getFinishingMethod().getID();
			}
		    } catch(RuntimeException re){
		    	generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
	        	throw re;
	        } catch(Exception e) {
		    	generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
		    	msgError = "Error when determine first finishing method for customer "
						+ cust.getNumber() + " product " + prodCode + " size "
						+ sizeCode;
		    	return msgError;
		    }
		}
		String finMethodCode = "";
		// Without a finishing method no line is created and an error is returned.
		if(idFM > 0){
			wi.setFinishingMethod(new FinishingMethod(idFM));
			try {
				msgError = "Finishing method ID " +idFM+ "does not exists";
				finMethodCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", idFM);
		    } catch(RuntimeException re){
		    	generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
	        	throw re;
	        }  catch(Exception e) {
		    	generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
		    	return msgError;
		    }
			if(routeTrans.getNumberValue6() > 0){
			  wi.setEmblemTemplate(new EmblemTemplate(routeTrans.getNumberValue6()));
			}
			wi.setMaxInventory((int)routeTrans.getNumberValue1());
			wi.setChangesPerWeek((int)routeTrans.getNumberValue2());
			// Start date is date value 1, or the capped route date when it is absent.
			wi.setDateActive(routeTrans.getDateValue1() != null ? Date.valueOf(routeTrans.getDateValue1().toLocalDate()) : dateForUpdate);
			wi.setDateInActive(Date.valueOf(routeTrans.getDateValue2().toLocalDate()));
			// The stored inactive date is the maximum date; date value 2 must still be set, since
			// it is read first.
			wi.setDateInActive(ABSDateUtils.getABSMaxDate());
			wi.setPersonalizedGarment(true);
			// The grade ID arrives as double value 3; an unknown grade is only reported and is
			// still set on the line.
			long gradeID = (long)routeTrans.getDoubleValue3();
			if(gradeID > 0){
				try {
					getCodeValue("QUALITYGRADE", "QUALITYGRADE_ID", gradeID);
				} catch(Exception e) {
					proxyPL.setMessage ("\t\tRequested grade does not exists with ID: " +gradeID+ " "+ e.getMessage());
				}
				wi.setSpecialGrade(new QualityGrade(gradeID));
			}
			// With no matching line the new one is created, or, when an existing line was kept for
			// reuse, stored over it with that line's ID and grade.
			String check = checkIfProdSizeExistsPerWearer(routeTrans.getNumberValue3(), 
					routeTrans.getNumberValue4(), routeTrans.getNumberValue5(), 
					routeTrans.getNumberValue6(), we, cust,  false, proxyPL); 
		    if(check.equals("")){
				try {
				    if(wiFound) { 
				    	if(updateWearerInventory != null){
							wi.setID(updateWearerInventory.getID());
							if (updateWearerInventoryGradeID > 0) {
								wi.setSpecialGrade(new QualityGrade(updateWearerInventoryGradeID));
							}
							pdWearerInventory.store(wi);
						}
				    } else {
				    	pdWearerInventory.create(wi);
				    }
				}catch (Exception e){
                    ExceptionHandlerServer.writeExceptionToLog(e,
                            "An exception has occurred while processing the creation of wearer inventory: "+
                            e.getMessage());
				}
				params.getWearerInventoriesForWorkOrders().add(wi);
				long wearerId = we.getWearer().getID();
				// With no later transaction for this wearer the work order is made now from the
				// wearer's queued lines; otherwise the transaction waits in the deferred map for
				// the wearer's last one.
				if(!existAnyOtherTransOfTheseTypes){
					return generateWorkOrder(routeTrans, cust, we, routeDate, params);
				}
				if (params.getNoWorkOrderRTByWearerId() != null) {
					((List<RouteTransaction>)params.getNoWorkOrderRTByWearerId().
							computeIfAbsent(wearerId, k -> new ArrayList<>())).add(routeTrans);
				}
		    } else {
		    	generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
		    	msgError = "Error importing wearer inventory for wearer "+we.getWearer().getWearerNumber()+" product "+
		    			prodCode + " size " + sizeCode +" finishing method "+ finMethodCode +". Inventory line already exists!";
		    	return msgError;
		    }
		} else {
			generateWOIfLastRTWithError(cust, we, routeDate, params, existAnyOtherTransOfTheseTypes);
	    	msgError = "No finishing method for customer "
					+ cust.getNumber() + " product " + prodCode + " size "
					+ sizeCode+".";
	    	return msgError;
	    }
		 return PROCESS_OK;
	}

	/**
	 * @param cust
	 * @param we
	 * @param routeDate 
	 * @param params
	 * @param existAnyOtherTransOfTheseTypes
	 */
	public void generateWOIfLastRTWithError(Customer cust, WearerEmployment we, Date routeDate,
			ParamsRelatedProcessWearerTransMethods params, boolean existAnyOtherTransOfTheseTypes) {
		// Runs only when the failing transaction is the wearer's last. If earlier transactions of
		// the wearer are waiting, a work order is generated from the first of them with the queued
		// lines, and its number is written to each waiting transaction's row; when none is made
		// only a message is shown.
		if(!existAnyOtherTransOfTheseTypes){
			long wearerId = we.getWearer().getID();
			ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
			Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = params.getNoWorkOrderRTByWearerId();
			if(noWorkOrderRTByWearerId != null && 
					ABSCollectionsUtils.isNotEmpty(noWorkOrderRTByWearerId.get(wearerId))){
				try {
					List<WorkOrder> workOrderList =  generateWorkOrderForWI(routeDate, 
							noWorkOrderRTByWearerId.get(wearerId).get(0), cust, we, params);
					if(workOrderList != null && !workOrderList.isEmpty()){
						WorkOrder work = workOrderList.get(0);
						long woNumber = work.getWorkOrderNumber();
						String msgError = "Work order "+ woNumber+" is created for wearer "+we.getWearer().getWearerNumber()+".";
						proxyPL.setMessage(TAB + TAB + msgError);
						for(RouteTransaction rt : noWorkOrderRTByWearerId.get(wearerId)){
							pdRouteTransaction.updateColumn("ROUTETRANSACTION", "WORKORDERNUMBER", rt.getID(), woNumber);
						}
					} else {
						String msgError = "No Work Order it is created for wearer "+we.getWearer().getWearerNumber()+".";
						proxyPL.setMessage(TAB + TAB + msgError);
					}
				} catch(ServerArchipelException | ProcessCancelledException e) {
					proxyPL.setErrorMessage(TAB + TAB + "Error: " + e.getMessage());
                    ExceptionHandlerServer.writeExceptionToLog(e, "");
				}
			}
		}
	}

	/**
	 * @param routeTrans
	 * @param cust
	 * @param we
	 * @param routeDate
	 * @param params
	 * @return
	 */
	private String generateWorkOrder(RouteTransaction routeTrans, Customer cust,
			WearerEmployment we, Date routeDate, ParamsRelatedProcessWearerTransMethods params) {
		// Returns an empty string when a work order was made and the message otherwise. The
		// wearer's deferred entry is removed only after generateWorkOrderImportPDA, which reads
		// that entry to stamp the earlier transactions.
		long woNumber;
		String msgError = null;
		woNumber = generateWorkOrderImportPDA( routeDate, routeTrans, cust, we, params);
		if (woNumber > -1) {
			msgError = "Work order "+ woNumber+" is created for wearer "+we.getWearer().getWearerNumber()+".";
			ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
			proxyPL.setMessage(TAB + TAB + msgError);
			Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = params.getNoWorkOrderRTByWearerId();
			if(noWorkOrderRTByWearerId != null){
				noWorkOrderRTByWearerId.remove(we.getWearer().getID());
			}
			return PROCESS_OK;
		} else {
			msgError = "No Work Order it is created for wearer "+we.getWearer().getWearerNumber()+".";
			params.getProxyPL().setMessage(TAB + TAB + msgError);
			 return msgError;
		}
	}

	/**
     * @param wID
     * @param proxyPL
     * @return
     */
    private Wearer checkIfExistsWearer(long wID, ProxyCallbackProgressListenerWithLogger proxyPL) {
	// Confirms the ID by looking it up in the wearer table and then loads the wearer. Returns null
	// when the ID is not found, when the load fails or on a checked exception; runtime exceptions
	// are rethrown.
	String msgError = "Error on checking if exists wearer method";
	Wearer w = null;
	//checking if already wearer exists
	try {
		long idW = HelperService.getIDByCode(WEARER_TABLE, "wearer_ID", "wearer_ID", wID);
	    if (idW != wID) {
	    	msgError = WEARER_DOES_NOT_EXIST;
            proxyPL.setErrorMessage(TAB + TAB + msgError);
	    	return null;
	    }
		w = new Wearer(idW);
		try {
		    pdWearer.load(w);
			return w;
		} catch(Exception ex) {
		    	msgError = "Error when load wearer " ;
                proxyPL.setErrorMessage(TAB + TAB + msgError+ex.getMessage());
		    	return null;
		}
	} catch(RuntimeException re){
    	throw re;
    } catch(Exception ex) {
		msgError = WEARER_DOES_NOT_EXIST;
		return null;
	}
    }

    /**
     * @param routeTrans
     * @param routeDate
     * @param settingFlagReturnItems
     * @param makeCircEqualToMaxOnChangeMax
     * @param currentDate
     * @param proxyPL
     * @return
     */
    public String processDecreaseQtyProductTrans(RouteTransaction routeTrans, Date routeDate, 
    		int settingFlagReturnItems,	int makeCircEqualToMaxOnChangeMax, Date currentDate, 
    		ProxyCallbackProgressListenerWithLogger proxyPL) {
    	// The DTO's error message is set before each step, so the catch reports the step that
    	// failed. After wearer and product checks, each inventory line of the product and size on
    	// the employment is handed to FlagsProcessor with the same settings.
    	FlagsProcessingDTO flagsProcessingDTO = new FlagsProcessingDTO();
		try {
		Wearer wearer = null;
		WearerEmployment we = null;
		
		String msgError = "Error on decreasing quantity product method";
		try {
			msgError = "Wearer does not exist anymore";
			flagsProcessingDTO.setErrorMessage(msgError);
			wearer = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
			if (wearer == null) {
				return msgError;
			}
		} catch(Exception e) {
			proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());
			ExceptionHandlerServer.writeExceptionToLog(e, "Error");
			return msgError;
		}
		// check wearer employment
	    we = getWearerEmpl(wearer, proxyPL);
		// check if product and size exist
		msgError = getTransInvDetail(routeTrans);
		flagsProcessingDTO.setErrorMessage(msgError);
		if (!msgError.equals("")) {
			return msgError;
		}
		// get wearer inventory to be updated
		msgError = "Product does not exist for this wearer";
		flagsProcessingDTO.setErrorMessage(msgError);
		ArrayList listWI = getWearerInvForProdSizePerWearer(routeTrans.getNumberValue3(),/*Product ID*/
				routeTrans.getNumberValue4(),/*Size ID*/
				wearer, we, proxyPL);
		// No line for this product and size on the wearer ends with an error.
		if(listWI.isEmpty()){
			return msgError;
		}
		// The wearer's customer is read from the wearer table when missing, because
		// getCustomerExtraInfoForMBYO needs its ID.
		if(routeTrans.getWearer().getCustomer() == null) {
			long customerID = (long)HelperService.getObjectByCode(WEARER_TABLE, "CUSTOMER_ID", 1, new String[]{"WEARER_ID"}, 
					new Object[]{Long.valueOf(routeTrans.getWearer().getID())}, Long.class);
			routeTrans.getWearer().setCustomer(new Customer(customerID));
		}
		CustomerExtraInfo customerExtraInfo = getCustomerExtraInfoForMBYO(routeTrans);
		Iterator itWearerInv = listWI.iterator();
		while (itWearerInv.hasNext()) {
			WearerInventory wearerInventory = (WearerInventory)itWearerInv.next();
			// The one DTO is refilled for each line before it is processed.
			flagsProcessingDTO.setRouteTransaction(routeTrans);
			flagsProcessingDTO.setRouteDate(routeDate);
			flagsProcessingDTO.setSettingFlagReturnItems(settingFlagReturnItems);
			flagsProcessingDTO.setMakeCircEqualToMaxOnChangeMax(makeCircEqualToMaxOnChangeMax);
			flagsProcessingDTO.setCurrentDate(currentDate);
			flagsProcessingDTO.setWearer(wearer);
			flagsProcessingDTO.setCustomerExtraInfo(customerExtraInfo);
			flagsProcessingDTO.setWearerInventory(wearerInventory);
            Main.getBean(FlagsProcessor.class).processAttachOrRemoveFlags(flagsProcessingDTO);
		} 
		} catch (Exception ex) {
			if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + flagsProcessingDTO.getErrorMessage());}
            ExceptionHandlerServer.writeExceptionToLog(ex,"Error");
            return flagsProcessingDTO.getErrorMessage();
        }
    	return PROCESS_OK;
    }

	/**
	 * @param routeTrans
	 * @throws ServerArchipelException
	 */
	private CustomerExtraInfo getCustomerExtraInfoForMBYO(RouteTransaction routeTrans) 
			throws ServerArchipelException {
		// Returns null without the buyout module or when the customer has no extra info.
		CustomerExtraInfo customerExtraInfo = null;
		boolean hasMBYO = hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		if(hasMBYO){
			customerExtraInfo = new CustomerExtraInfo(routeTrans.getWearer().getCustomer().getID());
			try {
				pdCustomerExtraInfo.loadInfo(customerExtraInfo);
			} catch(NoDataFoundException sqle) {
				customerExtraInfo = null;
			}
		}
		return customerExtraInfo;
	}
    
    /**
     * Type 300 skips the check. Other types get "Product does not exists" or the size message when
     * a code lookup fails; runtime exceptions are rethrown.
     */
    private String getTransInvDetail(RouteTransaction routeTrans) {
	String msg = "Error getting inventory transaction details method";
    // check if product and size exist
	if (routeTrans.getRouteTransactionType().getID() != 300) {
		msg = "Product does not exists";
		try {
			getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
			msg = "Size definition  does not exists";
			getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
		}catch(RuntimeException re){
        	throw re;
        } catch(Exception e) {
			return msg;
		}
	} 
	return PROCESS_OK;
    }

    /**
     * @param routeTrans
     * @param routeDate
     * @param customer
     * @param params
     * @return
     */
    public String processIncreaseQtyProductTrans(RouteTransaction routeTrans, 
    		Date routeDate, Customer customer, ParamsRelatedProcessWearerTransMethods params) {
    	// Sets the first inventory line of the product and size to the new maximum and changes per
    	// week, then generates or postpones the work order under the same rule as
    	// processCreateWearerInvTrans.
    	String msgError = "Error on increasing quantity product method";
    	boolean existAnyOtherTransOfTheseTypes = params.getWearerInventorySelection() == 1 && 
        		existsTransOfAddProductOrIncreaseInventoryForThisWearer(routeTrans, params.getRouteTransactionList());
    	WearerEmployment we = null;
    	ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
    	try {
		Wearer w = null;
		try {
			msgError = "Wearer does not exist anymore";
			w = checkIfExistsWearer(routeTrans.getWearer().getID(), proxyPL);
			if(w == null) {
		    		return msgError;
		    }
		} catch(Exception e) {
			proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());
                   ExceptionHandlerServer.writeExceptionToLog(e, "Error");
                   return msgError;
		}
		// check wearer employment
		msgError =  "Error while determining wearer employment";
		we = getWearerEmpl(w, proxyPL);
		if(we == null){
			return msgError;
		} 
        //checks product and size; the result is ignored here
		 getTransInvDetail(routeTrans);
		// get wearer inventory to be updated
		msgError = "Product does not exist for this wearer";
		ArrayList listWI = getWearerInvForProdSizePerWearer(routeTrans.getNumberValue3(),/*Product ID*/
				routeTrans.getNumberValue4(),/*Size ID*/
				w, we, proxyPL);
		if(listWI == null) {
			generateWOIfLastRTWithError(customer, we, routeDate, params, existAnyOtherTransOfTheseTypes);
			return msgError;
		}
			Iterator itWearerInv = listWI.iterator();
		// Only the first matching line is changed.
		if (itWearerInv.hasNext()) {
			WearerInventory wInv = (WearerInventory) itWearerInv.next();
			int maxInventoryTrans = (int)routeTrans.getNumberValue1();
			int chgTrans = (int)routeTrans.getNumberValue2();
			//adjust the quantity still to be returned from an earlier max inventory decrease
			if (wInv.getQtyToBeReturnedDecreaseMax() > 0) {
				//calculate the new no of items to be returned
				int diffNewOldMaxInv = maxInventoryTrans - wInv.getMaxInventory();
				int newQtyToBeReturnedDecreaseMax = wInv.getQtyToBeReturnedDecreaseMax() - diffNewOldMaxInv;
				wInv.setQtyToBeReturnedDecreaseMax((newQtyToBeReturnedDecreaseMax >= 0 ? newQtyToBeReturnedDecreaseMax : 0));
            }
			// The previous maximum is kept as the temporary maximum before the new one is set.
			wInv.setTemporaryMaxInventory(wInv.getMaxInventory());
			wInv.setMaxInventory(maxInventoryTrans);
            wInv.setChangesPerWeek(chgTrans);
            long gradeID = (long)routeTrans.getDoubleValue3();
            if(gradeID > 0){
            	 msgError = "Requested grade does not exists when try to increase qty on a wearer inventory record";
            	 // An unknown grade throws here, and the outer catch returns the grade message.
            	 getCodeValue("QUALITYGRADE", "QUALITYGRADE_ID", gradeID);
            }
            msgError = "Product does not exists when try to increase qty on a wearer inventory record";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", routeTrans.getNumberValue3());
            msgError = "Size definition does not exists when try to increase qty on a wearer inventory record";
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", routeTrans.getNumberValue4());
            try {
            	msgError =  "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " Product " + prodCode + " Size " + sizeCode;
            	pdWearerInventory.store(wInv);
            	// Stored lines are queued for the work order, and the same now-or-postpone rule as
            	// for new lines applies.
            	params.getWearerInventoriesForWorkOrders().add(wInv);
    			long wearerId = we.getWearer().getID();
    			if(!existAnyOtherTransOfTheseTypes){
    				return generateWorkOrder(routeTrans, customer, we, routeDate, params);
    			}
    			if (params.getNoWorkOrderRTByWearerId() != null) {
    				((List<RouteTransaction>)params.getNoWorkOrderRTByWearerId().
    						computeIfAbsent(wearerId, k -> new ArrayList<>())).add(routeTrans);
    			}
            }catch(Exception ex){
            	generateWOIfLastRTWithError(customer, we, routeDate, params, existAnyOtherTransOfTheseTypes);
            	proxyPL.setErrorMessage(TAB + TAB + "Error : " + ex.getMessage());
                ExceptionHandlerServer.writeExceptionToLog(ex, "Error");
            	return msgError;
            }
	    }
		} catch (ServerArchipelException | ProcessCancelledException ex) {
			if (we != null) {
				generateWOIfLastRTWithError(customer, we, routeDate, params, existAnyOtherTransOfTheseTypes);
			}
			proxyPL.setErrorMessage(TAB + TAB + "Error : " + ex.getMessage());
            ExceptionHandlerServer.writeExceptionToLog(ex,"Error");
            return msgError;
		}
    	return PROCESS_OK;
    }

    /**
     * @param invTrans
     * @param cust
     * @param routeDate
     * @param settingActivateReplacementFlag
     * @param proxyPL
     */
	private String processExchangeProductTrans(RouteTransaction invTrans, Customer cust, 
			Date routeDate, int settingActivateReplacementFlag, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Replaces a product or size on the wearer's employment: checks that the target
		// combination is not present, removes empty lines of the target product and size, builds
		// one replacement selection and lets the replacement procedure create the work orders. An
		// empty selection list returns the product size change message.
		String msgError = "Error on exchangeProduct method";
		try {
			Wearer w = null;
			try {
				msgError = "Wearer does not exist anymore";
				w = checkIfExistsWearer(invTrans.getWearer().getID(), proxyPL);
				if(w == null) {
			    		return msgError;
			    }
			} catch(Exception e) {
				proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());
                ExceptionHandlerServer.writeExceptionToLog(e, "Error" +e.getMessage());
                return msgError;
			}
	        WearerEmployment we =  getWearerEmpl(w, proxyPL);
	        msgError = getTransInvDetail(invTrans);
			if(!msgError.equals("")){
				return msgError;
			}
	    	try {
				msgError = "Error when loading the wearer employment";
				pdWearerEmployment.loadRelatedInfo(we);
				ReasonCode reasonCode = retrieveReasonCode(invTrans, proxyPL);
				long newProdID = 0;
				long newSizeID = 0;
				long fmID = 0;
				long embTmpID = 0;
				newProdID = invTrans.getNumberValue3();
				newSizeID = invTrans.getNumberValue4();
				fmID = invTrans.getNumberValue5();
				embTmpID = invTrans.getNumberValue6();
				// With circInventoryCondition true, only lines that also meet the circulation and
				// maximum conditions count as existing.
				msgError = checkIfProdSizeExistsPerWearer(newProdID, newSizeID, fmID, embTmpID, we, cust,  true, proxyPL);
				if(!msgError.equals("")) {
					return msgError;
				}
				msgError = "Error when removing the empty wearer inventory lines";
				pdWearerInventory.deleteWearerInventoryWithoutMaxInvAndCircInv(newProdID,
						newSizeID, 
						we != null ? we.getID() : -1);
				msgError =  "Error on Product size change function!";
				List<ReplacementRenewal> selections = null;
				selections = productSizeChange(we,invTrans, routeDate);
				if (selections != null && !selections.isEmpty()) {
					msgError =  "Replacement : Error, please see log file of this process: ";
					ReplacementRenewalProcedure replren = (ReplacementRenewalProcedure) Main.getBean(ReplacementRenewalProcedure.class);
					long dpID = pdWearer.getDeliveryPointOfEmployment(w.getID(),
							we != null ? (int)we.getSequenceNumber() : -1);
					// The requested date is the next delivery with a route stop after the day
					// following the route date, for the employment's delivery point.
					Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(routeDate, 1), 
							we != null ? we.getWearer().getCustomer().getID() : -1, 
							-1,
	                        2, true, dpID);
					OrderPriority orderPriority = retrieveOrderPriority();
	                replren.setDiffCircMethod(1);
	                String workOrderRef = invTrans.getStringValue6();
	                String workOrderRemark = invTrans.getStringValue7();
	                DTOWoReplacement dto = createDTOWoReplacement(invTrans, settingActivateReplacementFlag, we, 
	                		reasonCode, selections, requestedDate, orderPriority, workOrderRef, workOrderRemark);
	                List<WorkOrder> woList = replren.replaceSelectionsOnTrans(null, 
	                		true, we != null ? we.getWearer().getID() : -1, null,
			    			4, -1, false, dto, null);
						// Once the replacement call has run the transaction is reported as
						// processed; processWOList reports only when no work order came back.
						msgError = processWOList(invTrans, cust, proxyPL, msgError, woList);
						processMerchandiseBuyoutCharge(invTrans, cust, routeDate);
						return PROCESS_OK;
				} 
				return msgError;
			} catch (ServerArchipelException | ProcessCancelledException e) {
                if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + "Error : " + e.getMessage());}
                ExceptionHandlerServer.writeExceptionToLog(e, "Error");
				return msgError;
			} 
		} catch (ProcessCancelledException ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "Error");
            proxyPL.setErrorMessage(TAB + TAB + "Error : " + ex.getMessage());
			return msgError;
		}
	}
	
	
	private DTOWoReplacement createDTOWoReplacement(RouteTransaction invTrans, int settingActivateReplacementFlag,
			WearerEmployment we, ReasonCode reasonCode, List<ReplacementRenewal> selections, 
			Date requestedDate, OrderPriority orderPriority,String workOrderRef, String workOrderRemark) {
		// Reference from string value 6, dates from date values 1 and 2, remark from string value
		// 7 and grade from double value 3.
		DTOWoReplacement dto = new DTOWoReplacement(workOrderRef, Date.valueOf(invTrans.getDateValue1().toLocalDate()),
		requestedDate, reasonCode);
		dto.setCustomerID(we != null ? we.getWearer().getCustomer().getID() : -1);
		dto.setSelections(selections);
		dto.setDeliverFrom(2);
		dto.setActivateFlag(settingActivateReplacementFlag);
		dto.setExpectedDate(Date.valueOf(invTrans.getDateValue2().toLocalDate()));		        
        dto.setRemark(workOrderRemark);
        dto.setPriorityID(orderPriority.getID());
		dto.setSpecialGradeID((long)invTrans.getDoubleValue3());
		dto.setRouteTransactionID(invTrans.getID());
		dto.setRouteTransactionTypeID(invTrans.getRouteTransactionType().getID());
		return dto;
	}

	/**
	 * @return 
	 * @throws ServerArchipelException
	 */
	private OrderPriority retrieveOrderPriority() throws ServerArchipelException {
		// The default work order priority, or a new priority built from the work order type value
		// when none is set.
		OrderPriority orderPriority = null;
		orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER,true);
		if(orderPriority == null){
			orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
		}
		return orderPriority;
	}

	/**
	 * @param invTrans
	 * @param cust
	 * @throws ServerArchipelException
	 */
	private void processMerchandiseBuyoutCharge(RouteTransaction invTrans, 
			Customer cust, Date routeDate) throws ServerArchipelException {
		// Runs only with the buyout module, a wearer inventory on the transaction and a customer
		// whose extra info has the buyout flag.
		if(hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
			if(invTrans.getWearerInventory() != null){
				CustomerExtraInfo cei = new CustomerExtraInfo(cust.getID());
				try {
					pdCustomerExtraInfo.loadInfo(cei);
				} catch(NoDataFoundException sqle) {
					cei = null;
				}
				if(cei != null && cei.isMerchandiseBuyoutCharge()) {
					MBYOProcessing mbyoProcessing =
							(MBYOProcessing) Main.getBean(MBYOProcessing.class);
					mbyoProcessing.createMBYOPerWinv(cust.getID(), invTrans.getWearerInventory().getID(), routeDate, null, false);
				}
		    }
		}
	}

	/**
	 * @param invTrans
	 * @param proxyPL
	 * @return
	 */
	private ReasonCode retrieveReasonCode(RouteTransaction invTrans, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Returns null when the transaction has no reason code, and the unloaded object when the
		// load fails; the failure is shown only when a listener is given.
		ReasonCode reasonCode = null;
		long reasonCodeID = -1;
		try {
			reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
			pdReasonCode.load(reasonCode);
		} catch (Exception e) {
			if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + ERROR + e.getMessage());}
		    ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID "+reasonCodeID);
		}
		return reasonCode;
	}

	/**
	 * @param invTrans
	 * @param cust
	 * @param proxyPL
	 * @param msgError
	 * @param woList
	 * @return
	 * @throws ServerArchipelException
	 */
	private String processWOList(RouteTransaction invTrans, Customer cust, 
			ProxyCallbackProgressListenerWithLogger proxyPL, String msgError, List<WorkOrder> woList) 
					throws ServerArchipelException {
		// Writes each work order number onto the transaction and stores it, so the last number
		// remains; the message lists all, e.g. "Replacement: Work order(s) created:101; 102; ".
		// The incoming message is returned unchanged when work orders exist.
		if (woList != null && !woList.isEmpty()) {
			 Iterator<WorkOrder> itWO = woList.iterator();
			 StringBuilder buff = new StringBuilder(TAB);	
			 buff.append("Replacement: Work order(s) created:");
			 while (itWO.hasNext()) {
			     WorkOrder woGen = itWO.next();
			     invTrans.setWorkOrderNumber(woGen.getWorkOrderNumber());
			     pdRouteTransaction.store(invTrans);		     
			     buff.append(woGen.getWorkOrderNumber());
			     buff.append("; ");
			 }
			 proxyPL.setMessage(TAB + TAB + buff.toString());
		} else {
			msgError = "Customer "+cust.getName()+" Replacement: no work orders created, please check log file for existing work orders ";
			proxyPL.setErrorMessage(TAB + TAB + msgError);
		}
		return msgError;
	}

	/**
	 * Get wearer employment of wearer
	 * @param w
	 * @return
	 */
	private WearerEmployment getWearerEmpl(Wearer w, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Walks the employments and stops at sequence number 1; without one the last employment is
		// returned. Each visited employment is linked back to the wearer. Sequences 2, 1, 3 give
		// the one with 1; sequences 2, 3 give 3; an empty list or an exception gives null.
		WearerEmployment we = null;
		try { 
	    	List weList = w.getWearerEmployments();
			if(weList != null && !weList.isEmpty()) { 
				Iterator itWE = weList.iterator();
				while(itWE.hasNext()) {
					we = (WearerEmployment)itWE.next();
					we.setWearer(w);
					if(we.getSequenceNumber() == 1){
						break;
					}
				}
			} 
			if(we != null){
				return we;
			}
	    	return null;
		}catch (Exception ex) {
			if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + ex.getMessage());}
	            return null;
		}
	}

	
	/**
	 * @param pID
	 * @param sID
	 * @param fID
	 * @param tID
	 * @param cust
	 * @param proxyPL
	 * @return
	 */
	private String existsProdSize(long pID, long sID, long fID, long tID,
			Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Checks each positive ID in turn and returns the first failure. Product, size and
		// finishing method must be found under their own ID; the emblem template only has to be
		// found, as its lookup result is not compared.
		String msgError =  "Error when checking if product, size, fm exists method";
		if (pID > 0) {
			try {
				msgError =  "Product " + pID
						+ " does not exist any longer!";
				long prodID = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID",
						"PRODUCT_ID", pID);
				if (prodID != pID)
				{
					if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError);}
					return msgError;
				}
			} catch (Exception ex) {
				if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError+" "+ex.getMessage());}
				return msgError;
			}
		}
		if (sID > 0) {
			try {
				msgError =  "Size " + sID
						+ " does not exist any longer!";
				long sizeID = HelperService.getIDByCode("SIZEDEFINITION", "SIZEDEFINITION_ID",
						"SIZEDEFINITION_ID", sID);
				if (sizeID != sID) {
					if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError);}
					return msgError;
				}
			} catch (Exception ex) {
				if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError+ " "+ex.getMessage());}
				return msgError;
			}
		}
		if (fID > 0) {
			try {
				msgError =  "Fin method " + fID
						+ " does not exist any longer!" ;
				long finID = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID",
						"FINISHINGMETHOD_ID", fID);
				if (finID != fID) {
					if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError);}
					return msgError;
				}
			} catch (Exception ex) {
				if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError+ " "+ex.getMessage());}
				return msgError;
			}
		}
		if (tID > 0) {
			try {
				msgError =  "Emblem template " + tID
						+ " does not exist any longer for customer "+ cust.getNumber() ;
				HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID",
						"CUSTOMER_ID", tID);
			} catch (Exception ex) {
				if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + msgError+ " "+ex.getMessage());}
				return msgError;
			}
		}
		return PROCESS_OK;
	}

    /**
     * @param tableName
     * @param idStr
     * @param idValue
     * @return
     * @throws ServerArchipelException
     */
    private String getCodeValue(String tableName, String idStr, long idValue) throws ServerArchipelException {
    	// Reads the CODE column of the row with the given ID. A lookup exception becomes
    	// ExhaustedResultSetException; an empty code returns the ID column name instead, e.g.
    	// "PRODUCT_ID".
    	if(idStr == null || "".equals(idStr)){
    		return idStr;
    	}
		String rtn = "";
		String[] codeFld = new String[1];
		codeFld[0] = idStr;
		Long[] codeVal = new Long[1];
		codeVal[0] = idValue;
		String fldName =  "CODE";
		try {
			rtn = (String)HelperService.getObjectByCode(tableName, fldName, 
		    1, codeFld, codeVal);	    	
		} catch(Exception ex) {
			rtn = "";
			throw new ExhaustedResultSetException("No data found !");
		}
		if(rtn == null || "".equals(rtn)){ 
			rtn = idStr;
		}
		return rtn;
	}

	/**
	 * @param pID
	 * @param sID
	 * @param fID
	 * @param tID
	 * @param we
	 * @param cust
	 * @param circInventoryCondition
	 * @param proxyPL
	 * @return
	 */
	private String checkIfProdSizeExistsPerWearer(long pID, long sID, 
			long fID, long tID, WearerEmployment we,
			Customer cust, boolean circInventoryCondition, ProxyCallbackProgressListenerWithLogger proxyPL){
		// Returns an empty string when no line of the combination exists on the employment, an
		// error naming product, size and finishing method otherwise, and "Error" on exception.
		// Finishing method and emblem template narrow the query only when positive.
		String msgError = "Error when checking if product,size,fm exists per wearer method";
		try {
			  // check if product, size, fin method and emblem template exists
				  msgError = existsProdSize(pID, sID, fID, tID, cust, proxyPL);
				  if(!msgError.equals("")){
					  return msgError;
				  }
				msgError = "Product does not exists";
				String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);
				msgError = "Size definition does not exists";
				String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION"+"_ID", sID);
				msgError = "Fin method does not exists";
				String finCode = "";
				if(fID > 0) {
					finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
				}
				// get wearer inventory to be updated
				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("product", 1, pID, 9);
				sc.addCondition("sizeDefinition", 1, sID, 9);
				if(fID > 0) {
					sc.addCondition("finishingMethod", 1, fID, 9);
				}
				if(tID > 0) {
				    sc.addCondition("emblemTemplate", 1, tID, 9);
				}
				sc.addCondition("weareremployment_id", 1, we.getID(),
					9);
				if(circInventoryCondition){
					sc.addCondition("circInventory", 3, 0, 9);
					sc.addCondition("maxInventory", 3, 0, 9);
				}
				ArrayList<WearerInventory> listWI = pdWearerInventory.getCollection(sc);	
				if(listWI == null || listWI.isEmpty()){
					return PROCESS_OK;
				}
	    		msgError = "Product "+prodCode+" size "+sizeCode+" fin method "+finCode+" already exist for this wearer "+we.getWearer().getWearerNumber();
	    		proxyPL.setErrorMessage(TAB + TAB + msgError);
	    		return msgError;
	    	} catch(Exception ex){
	            	if(proxyPL!= null) {proxyPL.setErrorMessage(TAB + TAB + ex.getMessage());}
	            	return "Error";
	    	}
	    }

    /**
     * @param pID
     * @param sID
     * @param fID
     * @param tID
     * @param we
     * @param cust
     * @param proxyPL
     * @return ArrayList listWI
     */
    
    private ArrayList<WearerInventory> getProductSizePerWearer(long pID, long sID, long fID, long tID, 
    		WearerEmployment we, Customer cust, ProxyCallbackProgressListenerWithLogger proxyPL){
		// Returns an empty list when validation fails or an exception occurs; unlike
		// checkIfProdSizeExistsPerWearer, the emblem template does not narrow the query.
		String msgError = "Error getting product,size, fm per wearer method";
		try {
			  // check if product, size, fin method and emblem template exists
			boolean bOkProdSize = existsProdSize(pID, sID, fID, tID, cust, proxyPL).equals("");
			if(!bOkProdSize){
				return new ArrayList<>();
			}
			
			// get wearer inventory to be updated
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("product", 1, pID, 9);
			sc.addCondition("sizeDefinition", 1, sID, 9);
			if(fID > 0) {
				sc.addCondition("finishingMethod", 1, fID, 9);
			}
			sc.addCondition("weareremployment_id", 1, we.getID(),
					9);
			
			return pdWearerInventory.getCollection(sc);	
	    	}catch (Exception ex) {
	    		proxyPL.setErrorMessage(TAB + TAB + "Error: " + ex.getMessage());
	    		return new ArrayList<>();
	    	}
    }
    
    /**
     * @param dateRoute
     * @param routeTrans
     * @param cust
     * @param we
     * @param params
     * @return
     */
    public long generateWorkOrderImportPDA(Date dateRoute, RouteTransaction routeTrans, Customer cust, WearerEmployment we, ParamsRelatedProcessWearerTransMethods params){
		// Returns the number of the first work order created, or -1. With WEARERINVENTORYSELECTION
		// 1 the number is also written to the wearer's earlier transactions.
		try {
			  List<WorkOrder> workOrderList =  generateWorkOrderForWI(dateRoute, routeTrans, cust, we, params);
			  if(workOrderList == null || workOrderList.isEmpty()){
				    return -1;
			  }
			  WorkOrder work = workOrderList.get(0);
			  routeTrans.setWorkOrderNumber(work.getWorkOrderNumber());
			  pdRouteTransaction.store(routeTrans);
			  // The wearer's deferred entry may be absent, in which case the update receives null.
			  if(params.getWearerInventorySelection() == 1) {
				  long wearerId = we.getWearer().getID();
				  Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId = params.getNoWorkOrderRTByWearerId();
				  updateWorkOrderForPreviousAddProductOrIncreaseInventoryForThisWearer(routeTrans, 
						  work, noWorkOrderRTByWearerId.get(wearerId));
				}
			  return routeTrans.getWorkOrderNumber();
		  } catch (ServerArchipelException  | ProcessCancelledException e) {
				params.getProxyPL().setErrorMessage(TAB + TAB +"Error: " + e.getMessage());
	            ExceptionHandlerServer.writeExceptionToLog(e,"");
	            return -1;
	       }
    }

	/**
	 * @param dateRoute
	 * @param routeTrans
	 * @param cust
	 * @param we
	 * @param params 
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<WorkOrder> generateWorkOrderForWI(Date dateRoute, RouteTransaction routeTrans, Customer cust,
			WearerEmployment we, ParamsRelatedProcessWearerTransMethods params) throws ServerArchipelException {
		// Builds the request for WorkOrderGenerator: reason from the transaction, default
		// priority, and a requested date that is the next route-stop delivery after the day
		// following the route date, or the route date itself when that lookup fails.
		OrderPriority orderPriority = null;
	    long idReason = routeTrans.getReasonCode().getID();
	    // Replaces the customer's internet options with one holding only the ID and garment
	    // functions off, which the generator call reads back.
	    CustomerInternetOptions cio = new CustomerInternetOptions();
	    cio.setID(cust.getID());
	    cio.setGarmentsUseFunctions(false);
		cust.setCustomerInternetOptions(cio);
	    orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER,false);
	    if(orderPriority == null){
	    	orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
	    }
	    WorkOrderGenerator workOrderGenerator = (WorkOrderGenerator)Main.getBean(WorkOrderGenerator.class);
	    Date requestedDate = new Date(dateRoute.getTime());
	    ProxyCallbackProgressListenerWithLogger proxyPL = params.getProxyPL();
	    try {
	        long dpID = pdWearer.getDeliveryPointOfEmployment(we.getWearer().getID(),
				    we.getSequenceNumber());
	        requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSDateUtils.getDatePlusDays(dateRoute, 1), 
	        		we.getWearer().getCustomer().getID(), -1, 2, true, dpID);
		} catch(Exception ex) {
			proxyPL.setErrorMessage(TAB + TAB + "Error: " + ex.getMessage());
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
		}
		WorkOrderGenerationResult workOrderGenerationResult = workOrderGenerator.generateWorkOrderFromWEBOnTransProcess(
    			false, we.getID(), idReason, 
				requestedDate, routeTrans.getStringValue6(),  
				routeTrans.getStringValue7(), params.getSettingSwingSuitDelivery(), cust.getCustomerInternetOptions().isGarmentsUseFunctions(), null, 
				false, false, 4, false, -1, 
				null,
				orderPriority.getID(), false,
    			extractWearerInventoriesForOneWorkOrder(we, params.getWearerInventorySelection(), params.getWearerInventoriesForWorkOrders()), 
    			-1, (long)routeTrans.getDoubleValue3(), routeTrans.getID(), proxyPL);
	   return workOrderGenerationResult.getWorkOrderList();
	}

	/**
	 * @param routeTrans
	 * @param work
	 * @param noWorkOrderRTByWearerId
	 * @throws ServerArchipelException
	 */
	private void updateWorkOrderForPreviousAddProductOrIncreaseInventoryForThisWearer(RouteTransaction routeTrans, WorkOrder work,
			List<RouteTransaction> noWorkOrderRTByWearerId) throws ServerArchipelException {
		// Add-wearer transactions with a master stamp each transaction of that master; types 302
		// and 307 stamp the wearer's deferred transactions; other cases change nothing.
		boolean transAddWearer = routeTrans.getRouteTransactionType().getID() == 300;
		if((transAddWearer && routeTrans.getMasterRouteTransaction() != null) ||
				(routeTrans.getRouteTransactionType().getID() == 302 || 
				routeTrans.getRouteTransactionType().getID() == 307)){
			List<Long> transactionIdList = transAddWearer ? pdRouteTransaction.getRouteTransactionIdsWithSameMaster(routeTrans) : 
				getRouteTransactionIds(noWorkOrderRTByWearerId);
			if (ABSCollectionsUtils.isNotEmpty(transactionIdList)) {
				for(Long rtId : transactionIdList){
					pdRouteTransaction.updateColumn("ROUTETRANSACTION", "WORKORDERNUMBER", rtId,
							work.getWorkOrderNumber());
				}
			}
		}
	}

	/**
	 * @param noWorkOrderRTByWearerId
	 * @return
	 */
	private static List<Long> getRouteTransactionIds(List<RouteTransaction> noWorkOrderRTByWearerId) {
		// Null or empty input gives an empty list.
		return ABSCollectionsUtils.isEmpty(noWorkOrderRTByWearerId) ? new ArrayList<>() : 
			noWorkOrderRTByWearerId.stream().map(rt -> rt.getID()).collect(Collectors.toList());
	}

	/**
	 * Example: a queue of A for wearer 7, B for wearer 9 and C for wearer 7, asked for wearer 7,
	 * returns A and C and leaves B.
	 */
	private List<WearerInventory> extractWearerInventoriesForOneWorkOrder(WearerEmployment we, 
			int wearerInventorySelection, List<WearerInventory> wearerInventoriesForWorkOrders) {
		List<WearerInventory> wearerInventoriesForOneWorkOrder = null;
		if(wearerInventorySelection == 1 && !ABSSystemUtils.isEmpty(wearerInventoriesForWorkOrders) ){
			wearerInventoriesForOneWorkOrder = wearerInventoriesForWorkOrders.stream()
					.filter(wi -> isForSameWearer(we, wi))
					.collect(Collectors.toList());
			wearerInventoriesForWorkOrders.removeAll(wearerInventoriesForOneWorkOrder);
		}
		return wearerInventoriesForOneWorkOrder;
	}

	/**
	 * @param we
	 * @param wi
	 * @return
	 */
	private static boolean isForSameWearer(WearerEmployment we, WearerInventory wi) {
		// Lines without employment or wearer never match.
		return wi.getWearerEmployment() != null && wi.getWearerEmployment().getWearer() != null &&
				wi.getWearerEmployment().getWearer().getID() == we.getWearer().getID();
	}

	/**
	 * update processing status
	 * @param routeTrans
	 * @param errorMessage
	 * @throws ServerArchipelException
	 */
	private void updateProcessingStatusOnRouteTrans(RouteTransaction routeTrans,
    		String errorMessage) throws ServerArchipelException {
		// Reloads the row first, so the final store starts from the stored values, including work
		// order numbers written through updateColumn.
		pdRouteTransaction.load(routeTrans);
		routeTrans.setProcessStatus(errorMessage.equals(PROCESS_OK) ? 2: 3); //update processed info based on error message
		routeTrans.setProcessedBySystemUserID(getCurrentSystemUser().getID());
		routeTrans.setProcessedTimestamp(LocalDateTime.now());
		routeTrans.setProcessErrorMessage(errorMessage);
		pdRouteTransaction.store(routeTrans);
	}

	/**
	 * @param rt
	 * @throws ServerArchipelException
	 */
	private void updateWorkOrderNumberOnRouteTrans(RouteTransaction rt) throws ServerArchipelException {
		// Only a positive number is written; the system user and timestamp are then refreshed from
		// the stored update info.
		if (rt.getWorkOrderNumber() > 0) {
			pdRouteTransaction.updateColumn("ROUTETRANSACTION", "WORKORDERNUMBER", rt.getID(),
					Long.valueOf(rt.getWorkOrderNumber()));
			rt.updateSystemUserAndTimestampFromPOUpdateInfo(pdRouteTransaction.getPOUpdateInfo(rt.getID()));
		}
	}
    
    /**
     * get processing driving date based on route control id
     * @param routeControlID
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Date getDrivingDate(long routeControlID, Date currentDate, ProxyCallbackProgressListenerWithLogger proxyPL) 
    		throws Exception {
      // Returns the driving date of the route control; ID 0 or a checked lookup failure returns
      // currentDate, which is null when the caller passes null. Runtime exceptions are rethrown.
      if(routeControlID != 0){
      try {      
	String[] colNames = {"ROUTECONTROL_ID"};
        Object[] colValues = {routeControlID};
        return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, colNames,colValues,Date.class);
      } catch(RuntimeException re){
    	  throw re;
      } catch (Exception ex) {
            if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + "Error when determine driving date route    "+routeControlID);}
        	       return currentDate;
        }
      }else {
    	if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + "Error routeControlID not set, please check!" +routeControlID);}
    	return currentDate;
      }
    }
    
    
    /**
     * @param pID
     * @param sID
     * @param w 
     * @param we
     * @param proxyPL
     * @return ArrayList listWI
     */
    private ArrayList getWearerInvForProdSizePerWearer(long pID, long sID, Wearer w, WearerEmployment we, 
    		ProxyCallbackProgressListenerWithLogger proxyPL) {
    	// Never returns null; a missing combination reports and returns an empty list, as does any
    	// exception.
    	String prodCode = "";
    	String sizeCode = "";
		String msgError = "";
    	try { 
			  msgError =  "Product does not exists";
			  prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);
			  msgError = "Size definition does not exists";
			  sizeCode= getCodeValue("SIZEDEFINITION", "SIZEDEFINITION"+"_ID", sID);
			  // get wearer inventory to be updated
			  SelectionCriteria sc = new SelectionCriteria();
			  sc.addCondition("product", 1, pID, 9);
			  sc.addCondition("sizeDefinition", 1, sID, 9);
			  sc.addCondition("weareremployment_id", 1, we.getID(), 9);
			  msgError = "Error when get the product "+prodCode+" size "+sizeCode+" for this wearer "+w.getWearerNumber();
			  ArrayList listWI = pdWearerInventory.getCollection(sc);	
			  if(listWI == null || listWI.isEmpty()) {
				  if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + "Product "+prodCode+" size  "+sizeCode+" does not exist for this wearer "+w.getWearerNumber());}
				  return new ArrayList();
			  }
			 return listWI;
		} catch(Exception ex) { 
            if(proxyPL != null) {proxyPL.setErrorMessage(TAB + TAB + msgError);}
			ExceptionHandlerServer.writeExceptionToLog(ex, "Error");
			return new ArrayList();
		}  
    }

    /**
     * Product size change function
     * @param wearerEmployment
     * @param invTrans
     * @param routeDate
     * @return List
     * @throws ServerArchipelException
     */
    private List<ReplacementRenewal> productSizeChange(WearerEmployment wearerEmployment, RouteTransaction invTrans, Date routeDate) throws ServerArchipelException
    {
		// Source product and size come from the wearer inventory, else from the old product list
		// entry, else stay 0. Targets come from the transaction, finishing method only when
		// non-zero and emblem only when positive; start is the route date, end the maximum date.
		// Any exception gives an empty list.
		ReplacementRenewal replace = null;
		List<ReplacementRenewal> selections = null;
		ProductListPerCustomer oldPLPC = null;
		try {
			long prodID = 0;
			long sizeID = 0;
			long newProdID = 0;
			long newSizeID = 0;
			long fmID = 0;
			long embTmpID = 0;
			newProdID = invTrans.getNumberValue3();
			newSizeID = invTrans.getNumberValue4();
			fmID = invTrans.getNumberValue5();
			embTmpID = invTrans.getNumberValue6();
			// get actual product and size on this garment to be changed
			if(invTrans.getWearerInventory() != null) {
				WearerInventory wiOld = invTrans.getWearerInventory();  
				pdWearerInventory.load(wiOld);
				prodID = wiOld.getProduct().getID();
				sizeID = wiOld.getSizeDefinition().getID();
			} else if(invTrans.getOldPlpc() != null){
				oldPLPC = pdProductListPerCustomer.loadPLPCminInfo(invTrans.getOldPlpc().getID());
				prodID =oldPLPC.getProduct().getID();
				sizeID = oldPLPC.getSizeDefinition().getID();
			}
			replace = new ReplacementRenewal();
			replace.setWearerEmployment(wearerEmployment);
			replace.setProduct(new Product(prodID));
			replace.setSize(new SizeDefinition(sizeID));	  		  
			replace.setDestProduct(new Product(newProdID));
			replace.setDestSize(new SizeDefinition(newSizeID));
			if(fmID != 0) {		    	      
			    replace.setDestFinishingMethod(new FinishingMethod(fmID));
			}
			if (embTmpID > 0) {
				replace.setDestEmblemTemplate(new EmblemTemplate(embTmpID));
			}
			replace.setDestMaxInventory((int)invTrans.getNumberValue1());
			replace.setDestChangesPerWeek((int)invTrans.getNumberValue2());
			replace.setDestStartDate(new Date(routeDate.getTime())); 
			replace.setDestEndDate(ABSDateUtils.getABSMaxDate());
			selections = new ArrayList<>();
			selections.add(replace);
		} catch (Exception ex) {
		    ExceptionHandlerServer.writeExceptionToLog(ex, "Error on Product size change function!"+ex.getMessage()); 
		    return new ArrayList<>();
		}
		return selections;
	}
    
    /**
     * Increase/decrese inventory for customer 
     * @param invTrans
     * @param customer
     * @param settlementAndSoilCountProcessing
     * @param proxyPL
     * @return 
     */
    private String processIncreaseOrDecreaseInventory(RouteTransaction invTrans, 
    		Customer customer, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing,
			ProxyCallbackProgressListenerWithLogger proxyPL) {
    	// Books a quantity change at the customer's first distribution point according to the
    	// reason code's inventory trigger: 1 a rental quantity adjustment, 2 one delivery
    	// variation, 3 a variation and its reversal, 4 the minimum quantity in the customer
    	// product list, 6 a variation with origin 7. Without a product list entry for the
    	// distribution point it returns a message.
    	String msgError = "Error on processIncreaseOrDecreaseInventory method";
    	int qty;
    	ReasonCode reasonCode = null;
    	long reasonCodeID = -1;
		// Any type other than 308 is treated as 309.
		int transTypeID = invTrans.getRouteTransactionType().getID() == 308 ? 308 : 309;
    	try {
			 try {
				reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
				pdReasonCode.load(reasonCode);
		    } catch (Exception e) {
		    	proxyPL.setErrorMessage(TAB + TAB + ERROR + e.getMessage());
		    	ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID "+reasonCodeID);
			}
	    	
    		Product product = new Product(invTrans.getNumberValue3());
    		SizeDefinition size = new SizeDefinition(invTrans.getNumberValue4());
    		FinishingMethod finMethod = new FinishingMethod(invTrans.getNumberValue5()); 
    		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(pdDepartment.getFirstDepartmentOfCustomer
    				(customer.getID()), false);
    		DistributionPoint dip = new DistributionPoint(dipID);
    		ProductListPerDistributionPoint plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, product.getID(),
    				size.getID(), finMethod.getID());
    		msgError = "No actions based on adjustment reasons will be done for this routetransaction because product list per distribution point "
	    			+ "was not found (dip/ product/ size/ finMeth) : "+
	    			dipID+ "/ "+ product.getID()+ "/ "+ size.getID()+ "/ "+ finMethod.getID();
    		if(plpdp == null){
	    		return msgError;
	    	}
    		int qtyFromTrans = (int)invTrans.getNumberValue1();
    		// Type 309 keeps the sign; type 308 is forced negative, so 5 becomes -5 and -5 stays
    		// -5.
    		qty = transTypeID == 309 ? qtyFromTrans :
    			qtyFromTrans < 0 ? qtyFromTrans : qtyFromTrans*-1;
    		Date deliveryDate = invTrans.getDateValue1() != null ? Date.valueOf(invTrans.getDateValue1().toLocalDate()) : null;
    		// Without date value 1 but with an invoice line, the delivery date is the next
    		// delivery after the day following the invoice date and is written back to the
    		// transaction; trigger 3 also sets date value 2 seven days later.
    		if(deliveryDate == null) {
    			if(invTrans.getInvoiceLine() != null) {
	    			try {
						DeliverySchemeProcedures deliverySchemeProcedures = (DeliverySchemeProcedures) Main.getBean(DeliverySchemeProcedures.class);
						Date invoiceDate = pdInvoiceHeader.getInvoiceDateFromInvoiceLine(invTrans.getInvoiceLine().getID());
						deliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(invoiceDate, 1), customer.getID(), -1, 0, false, false);
					} catch (ServerArchipelException e) {
						ExceptionHandlerServer.writeExceptionToLog(e, e.getMessage());
					}
	    			invTrans.setDateValue1(deliveryDate.toLocalDate().atStartOfDay());
		    		if(reasonCode.getInventoryTrigger() == 3) {
	    				invTrans.setDateValue2(ABSDateUtils.getDatePlusDays(deliveryDate, 7).toLocalDate().atStartOfDay());
	    			}
    			}
    		}
    		DeliveryVariations delVar = null;
    		delVar = new DeliveryVariations();
    		delVar.setDistributionPoint(dip);
    		delVar.setProduct(product);
    		delVar.setSizeDefinition(size);
    		delVar.setFinishingMethod(finMethod);
    		delVar.setFixedAmount(false);
    		delVar.setReference(null);
    		delVar.setProcessed(false);
    		delVar.setPackingNote(null);
    		delVar.setCauseNote(null);
    		delVar.setOrigin(8);
    		delVar.setUpdateRentQty(true);
    		delVar.setAdjustmentReason(reasonCode);
    		delVar.setAmount(qty);
    		delVar.setDeliveryDate(deliveryDate);  	
    		if(reasonCode.getInventoryTrigger() == 1){
	    		RentalQuantityAdjustment rentQty = null;
	    		rentQty = new RentalQuantityAdjustment();
			    rentQty.setProductListPerDistributionPoint(plpdp);
			    rentQty.setRemark(null);
			    rentQty.setReasonCode(reasonCode);
			    rentQty.setAdjustmentDate(deliveryDate);
			    rentQty.setQuantity(qty);
			    settlementAndSoilCountProcessing.updateRentalQtyAdjustment(rentQty);
    		}
    		if(reasonCode.getInventoryTrigger() == 2){
    			settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
    		}
    		if(reasonCode.getInventoryTrigger() == 3){
	    		InvoiceLineProduct il = new InvoiceLineProduct(invTrans.getInvoiceLine().getID());
			    pdInvoiceLine.loadInfo(il);
			    long packingNoteIDForSpecialOrder = -1;
			    try {
					packingNoteIDForSpecialOrder = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invTrans.getInvoiceHeader().getID(),
							5);
				} catch (Exception erse) {
					ExceptionHandlerServer.writeExceptionToLog(erse, "Error");
				}
			    // For trigger 3 nothing is booked for line type 1 with related product 2.
			    // Otherwise the first variation is booked unless a packing note with origin 5
			    // exists for a type-1 line, and the reversal is booked on date value 2 with the
			    // opposite quantity, e.g. -5 then +5.
			    if(!(il.getInvoiceLineType().getID() == 1 && il.getRelatedProduct() == 2)){
				    if(!(packingNoteIDForSpecialOrder > 0 && il.getInvoiceLineType().getID() == 1)){
				    	settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
				    }
				    // The same object is changed after the first booking, so the order of these
				    // calls matters.
				    delVar.setDeliveryDate(Date.valueOf(invTrans.getDateValue2().toLocalDate()));
				    delVar.setAmount(-qty);
				    settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
			    }
			}
    		
    		if(reasonCode.getInventoryTrigger() == 4){
    			pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(customer.getID(), product.getID(),
    				size.getID(), finMethod.getID(),
    			    qty, deliveryDate);
    		}
    		// Trigger 6 books without rent update or reason, with origin 7.
    		if(reasonCode.getInventoryTrigger() == 6){
    			delVar.setUpdateRentQty(false);
    			delVar.setAdjustmentReason(null);
    			delVar.setOrigin(7);
    			delVar.setDeliveryDate(deliveryDate);
	    		settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
	    	}
    	}catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "Error");
            proxyPL.setErrorMessage(TAB + TAB + ERROR + ex.getMessage());
    		return msgError;
        }
    	return PROCESS_OK;
    }
    
    /**
     * One time order
     * @param invTrans
     * @param customer
     * @param settlementAndSoilCountProcessing
     * @param proxyPL
     * @return 
     */
    private String processOneTimeOrder(RouteTransaction invTrans, 
    		Customer customer, SettlementAndSoilCountProcessing settlementAndSoilCountProcessing,
			ProxyCallbackProgressListenerWithLogger proxyPL) {
    	// Books one delivery variation with origin 8 and no rent update. Trigger 10 uses the
    	// existing product list entry found for the customer; other reasons use the customer's
    	// first distribution point. The quantity keeps its sign.
    	String msgError = "Error on processIncreaseOrDecreaseInventory method";
    	int qty;
    	ReasonCode reasonCode = null;
    	long reasonCodeID = -1;
    	try {
			 try {
				reasonCode = new ReasonCode(invTrans.getReasonCode().getID());
				pdReasonCode.load(reasonCode);
		    } catch (Exception e) {
		    	proxyPL.setErrorMessage(TAB + TAB + ERROR + e.getMessage());
		    	ExceptionHandlerServer.addToLogOnly("Error loading info for reasonCode ID "+reasonCodeID);
			}
	    	
    		Product product = new Product(invTrans.getNumberValue3());
    		SizeDefinition size = new SizeDefinition(invTrans.getNumberValue4());
    		FinishingMethod finMethod = new FinishingMethod(invTrans.getNumberValue5()); 
    		ProductListPerDistributionPoint plpdp = null;
    		DistributionPoint dip = null;
    		if(reasonCode != null && reasonCode.getInventoryTrigger() == 10){
    			plpdp = pdProductListPerDistributionPoint.getExistingPLPDForInventoryTriggerWithoutAdjustment(product.getID(),
        				size.getID(), finMethod.getID(), customer.getID());
    			if(plpdp != null){
    				dip = plpdp.getDistributionPoint();
    			}
    			
    		} else {
	    		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(pdDepartment.getFirstDepartmentOfCustomer
	    				(customer.getID()), false);
	    		dip = new DistributionPoint(dipID);
	    		plpdp = pdProductListPerDistributionPoint.getPLPD(dipID, product.getID(),
	    				size.getID(), finMethod.getID());
    		}
    		msgError = "No actions based on adjustment reasons will be done for this routetransaction because product list per distribution point "
	    			+ "was not found (dip/ product/ size/ finMeth) : "+ (dip != null ? dip.getID() : -1)+
	    			"/ "+ product.getID()+ "/ "+ size.getID()+ "/ "+ finMethod.getID();
    		if(plpdp == null){
	    		return msgError;
	    	}
    		qty = (int)invTrans.getNumberValue1();
    		Date deliveryDate = null;
    		if(invTrans.getDateValue1() != null ){
    			deliveryDate = Date.valueOf(invTrans.getDateValue1().toLocalDate());
    		}
    		// Without date value 1 but with an invoice line, the invoice line's default start date
    		// is written back; trigger 3 sets date value 2 seven days later, and trigger 10 takes
    		// the new date as delivery date.
    		if(deliveryDate == null) {
    			if(invTrans.getInvoiceLine() != null) {
    				Date startDateValue1 = getDefaultStartDateForInvoiceLineAdjust(invTrans);
    				if(startDateValue1 != null) {
    					invTrans.setDateValue1(startDateValue1.toLocalDate().atStartOfDay());
    				}
		    		if(reasonCode != null && reasonCode.getInventoryTrigger() == 3 && startDateValue1 != null) {
	    				invTrans.setDateValue2(ABSDateUtils.getDatePlusDays(startDateValue1, 7).toLocalDate().atStartOfDay());
	    			}
		    		if(reasonCode != null && reasonCode.getInventoryTrigger() == 10) {
		    			deliveryDate = Date.valueOf(invTrans.getDateValue1().toLocalDate());
		    		}
    			}
    		}
    		DeliveryVariations delVar = null;
    		delVar = new DeliveryVariations();
    		delVar.setDistributionPoint(dip);
    		delVar.setProduct(product);
    		delVar.setSizeDefinition(size);
    		delVar.setFinishingMethod(finMethod);
    		delVar.setFixedAmount(false);
    		delVar.setReference(null);
    		delVar.setProcessed(false);
    		delVar.setPackingNote(null);
    		delVar.setCauseNote(null);
    		delVar.setOrigin(8);
    		delVar.setUpdateRentQty(false);
    		delVar.setAmount(qty);
    		delVar.setDeliveryDate(deliveryDate);  	
    		settlementAndSoilCountProcessing.updateDeliveryVariations(delVar);
    	}catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "Error");
            proxyPL.setErrorMessage(TAB + TAB + ERROR + ex.getMessage());
    		return msgError;
        }
    	return PROCESS_OK;
    }

	/**
	 * Returns null after logging when the lookup fails.
	 */
	private Date getDefaultStartDateForInvoiceLineAdjust(RouteTransaction invTrans) {
		try {
			return ((RouteControlProcessor)Main.getBean(RouteControlProcessor.class)).getDefaultStartDateForInvoiceLineAdjust(invTrans.getInvoiceLine().getID());
		} catch(ServerArchipelException e) {
			ExceptionHandlerServer.writeExceptionToLog(e, e.getMessage());
			return null;
		}
	}

	/**
	 * True when a still-waiting type 300 transaction has the same wearer and another device
	 * transaction ID.
	 */
	private static boolean existsOtherTransAddWearerForThisWearer(RouteTransaction routeTrans, List<RouteTransaction> approvedRouteTransactions) {
		boolean exists = false;
		Iterator<RouteTransaction> it = approvedRouteTransactions.iterator();
		while (it.hasNext()) {
			RouteTransaction rtIt = it.next();
			if(rtIt.getRouteTransactionType().getID() == 300 && 
					(routeTrans.getWearer() != null && rtIt.getWearer() != null && 
					routeTrans.getWearer().getID() == rtIt.getWearer().getID() &&
					rtIt.getDeviceTransaction_ID() != routeTrans.getDeviceTransaction_ID())){
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	/**
	 * The same test for waiting types 302 and 307.
	 */
	private boolean existsTransOfAddProductOrIncreaseInventoryForThisWearer(RouteTransaction routeTrans, List<RouteTransaction> approvedRouteTransactions) {
		boolean exists = false;
		Iterator<RouteTransaction> it = approvedRouteTransactions.iterator();
		while (it.hasNext()) {
			RouteTransaction rtIt = it.next();
			if((rtIt.getRouteTransactionType().getID() == 302 ||
					rtIt.getRouteTransactionType().getID() == 307) && 
					(routeTrans.getWearer() != null && rtIt.getWearer() != null && 
					routeTrans.getWearer().getID() == rtIt.getWearer().getID() &&
					rtIt.getDeviceTransaction_ID() != routeTrans.getDeviceTransaction_ID())){
				exists = true;
				break;
			}
		}
		return exists;
	}
	
    /**
     * Presets status 3, then replaces through a given unique item, a smart barcode lookup or a
     * unique item lookup by ID code; when no item is found or any step throws, it falls back to
     * the ragged item path. A non-empty result is prefixed with "Error replacing " and stored as
     * the transaction's error message.
     */
    public String processScanGarmentReplaceTrans(RouteTransaction routeTransaction, 
    		int settingActivateReplacementFlag, UniqueItem uiCreatedBasedOnSmartBarcode, Date currentDate,
			ProxyCallbackProgressListenerWithLogger proxyPL, boolean isCalledFromSettlement)
					throws ServerArchipelException {
    	String errorReplacingStr = "Error replacing ";
    	String rtCodeID = routeTransaction.getStringValue1();
		routeTransaction.setProcessStatus(3);
		Date drivingDate;
		try {
			drivingDate = this.getDrivingDate(routeTransaction.getRouteControl().getID(), currentDate, proxyPL);
	   	} catch (Exception e) {
	   		return errorReplacingStr + rtCodeID + " driving date cannot be found.";
	   	}
		String msgError;
    	try {
			if(uiCreatedBasedOnSmartBarcode != null){
				msgError = processScannedGarment(routeTransaction, uiCreatedBasedOnSmartBarcode, 
						settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
			} else if (hasModule(ABSModules.SMARTBARCODES) && isSmartBarcode(rtCodeID)) {
				long uiID = pdUniqueItem.getUniqueItemWithoutReplacementWol(rtCodeID, 
						routeTransaction.getWearerInventory().getID());
				if(uiID > 0){
					msgError = processScannedGarmentReplaceRouteTrans(routeTransaction, new UniqueItemNonPool(uiID), 
							settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
				} else {
					msgError = replacementWhenUiWasRagged(routeTransaction, settingActivateReplacementFlag, drivingDate);
				}
			} else {
				UniqueItem ui = getOverruledUniqueItemByIDCode(routeTransaction, rtCodeID);
				if(ui != null){
					msgError = processScannedGarmentReplaceRouteTrans(routeTransaction, ui, 
							settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
				} else {
					msgError = replacementWhenUiWasRagged(routeTransaction, settingActivateReplacementFlag, drivingDate);
				}
			}
    	} catch (Exception ex) {
		   ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
		   msgError = replacementWhenUiWasRagged(routeTransaction, settingActivateReplacementFlag, drivingDate);
		}
    	String msgProcessed = "";
    	if(!"".equals(msgError)){
    		msgProcessed = errorReplacingStr + msgError;
    		routeTransaction.setProcessErrorMessage(msgProcessed);
    	}
    	return  msgProcessed;
    }

	/**
	 * @param routeTransaction
	 * @param rtCodeID
	 * @return UniqueItem
	 * @throws ServerArchipelException
	 */
	protected UniqueItem getOverruledUniqueItemByIDCode(RouteTransaction routeTransaction, String rtCodeID) 
			throws ServerArchipelException {
		// The business unit is found from the wearer inventory and stop, so both must be set.
		// Types 805 and 807 use the two-argument lookup; others also pass the over-all unique
		// garment ID setting.
		boolean isOverruledGradeRouteTransaction = routeTransaction.getRouteTransactionType().getID() == 805L || 
				routeTransaction.getRouteTransactionType().getID() == 807L;
		long businessUnitID = pdBusinessUnit.getProcessingBusinessUnitByWearerInventoryAndStop(routeTransaction.
				getWearerInventory().getID(), routeTransaction.getStop().getID());
		UniqueItem ui;
		if(isOverruledGradeRouteTransaction){
			ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, rtCodeID);
		} else {
			ui = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, rtCodeID, false, 
					databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID());
		}
		return ui;
	}
    
    /**
     * Example: "0123456789" matches; nine digits or any letter does not.
     */
    private boolean isSmartBarcode(String idCode) {
		return hasModule(ABSModules.SMARTBARCODES) && idCode.matches("\\d{" + SMART_BARCODES_LENGTH + "}");
	}
    

	/**
     * @param routeTransaction
     * @param ui
     * @param settingActivateReplacementFlag
     * @param proxyPL
     * @param isCalledFromSettlement
     * @return
     * @throws Exception
     */
    public String processScannedGarmentReplaceRouteTrans(RouteTransaction routeTransaction, UniqueItem ui,
    		int settingActivateReplacementFlag, ProxyCallbackProgressListenerWithLogger proxyPL, boolean isCalledFromSettlement) throws Exception
    {
		// Stores the transaction's reason code on the item's fixed info before the replacement
		// runs.
		pdUniqueItem.load(ui);
		ui.getUniqueItemFixedInfo().setReasonCode(routeTransaction.getReasonCode());
		pdUniqueItemFixedInfo.store(ui.getUniqueItemFixedInfo());
		return processScannedGarment(routeTransaction, ui, settingActivateReplacementFlag, proxyPL, isCalledFromSettlement);
    }
    
    /**
     * @param routeTransaction
     * @param ui
     * @param settingActivateReplacementFlag
     * @param proxyPL
     * @param isCalledFromSettlement
     * @return
     */
    public String processScannedGarment(RouteTransaction routeTransaction, UniqueItem ui, 
    		int settingActivateReplacementFlag, ProxyCallbackProgressListenerWithLogger proxyPL,
			boolean isCalledFromSettlement) {
		// Only non-pool items are replaced. Without a replacement work order line a one-item
		// selection is replaced; from settlement the work orders go through processWOList,
		// otherwise the first number is stored and status set to 2. With a line already present
		// the message is empty when the item is charged for loss with replacement or the
		// transaction is at status 2. Exceptions carry their text only when a listener exists.
		String msgError = "";
		try {
			if (ui instanceof UniqueItemNonPool) {
				UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
				pdUniqueItemNonPool.load(uip);
				if (uip.getReplacementWorkOrderLine() == null) {
					//load wearer employment for wearer
					pdWearerEmployment.loadRelatedInfo(uip.getWearerEmployment());
					// create the replacementRenewal object
					ArrayList<ReplacementRenewal> selections = new ArrayList<>();
					selections.add(createReplacementRenewal(ui, uip));
					ReplacementRenewalProcedure replren = (ReplacementRenewalProcedure) Main
							.getBean(ReplacementRenewalProcedure.class);
					// Types 806 and 807 set the damage-scan search flag.
					boolean searchForDamageScanFlag = routeTransaction.getRouteTransactionType().getID() == 806L
							|| routeTransaction.getRouteTransactionType().getID() == 807L;
					DTOWoReplacement dto = createDTOWoReplacement(routeTransaction,
							uip.getWearerEmployment(), selections,
							settingActivateReplacementFlag);
					List<WorkOrder> woList = replren.replaceSelectionsOnTrans(null, false,
							uip.getWearerEmployment().getWearer().getID(), null,
							4, -1,
							searchForDamageScanFlag, dto, null);
					if (isCalledFromSettlement) {
						msgError = processWOList(routeTransaction, uip.getCustomer(), proxyPL, msgError,
								woList);
					} else {
						if (!ABSCollectionsUtils.isEmpty(woList)) {
							routeTransaction.setWorkOrderNumber(woList.get(0).getWorkOrderNumber());
						}
						updateWorkOrderNumberOnRouteTrans(routeTransaction);
						routeTransaction.setProcessStatus(2);
					}
				} else {
					if (!pdUniqueItemNonPool.isChargedForLossAndHasReplacement(ui.getID())) {
						pdRouteTransaction.load(routeTransaction);
						msgError = routeTransaction.getProcessStatus() == 2 ? ""
								: routeTransaction.getStringValue1() + ". Replacement already in progress.";
					}
				}
			} else {
				msgError = routeTransaction.getStringValue1() + ". Replace not allowed for pool items.";
			}
		} catch (Exception e) {
			msgError =  "Error on replacing ";
			if (proxyPL != null){
                msgError += e.getMessage();
                proxyPL.setErrorMessage(TAB + TAB + msgError);
			}
			ExceptionHandlerServer.writeExceptionToLog(e, msgError);
		}
		return msgError;
	}
    
    /**
     * create a replacement based on the ragged item with the unique garment id
     * @param routeTransaction
     * @param settingActivateReplacementFlag
     * @param drivingDate 
     * @return
     * @throws ServerArchipelException
     */
    public String replacementWhenUiWasRagged(RouteTransaction routeTransaction, 
    		int settingActivateReplacementFlag, Date drivingDate) throws ServerArchipelException {
		// Finds the ragged item by code, per business unit when the over-all unique garment ID
		// setting is on, BATCHJOB is absent and INTERNALCALC is present, else per customer. When
		// found, the replacement runs with the transaction's wearer even if the ragged item
		// belonged to another, which only adds a message.
		String msgError = "";
		Wearer wearer = routeTransaction.getWearer();
		pdWearer.loadInfo(wearer);
 		boolean checkForInternalProcessingBU = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() && 
 				!hasModule(ABSModules.BATCHJOB) && hasModule(ABSModules.INTERNALCALC);
 		RaggedItem raggedItem = null;
 		if(checkForInternalProcessingBU){
 			raggedItem = Main.getBean(PDRaggedItem.class).getRaggedItem(routeTransaction.getStringValue1(), getCurrentBusinessUnit().getID());
 		} else {
 			raggedItem = Main.getBean(PDRaggedItem.class).getRaggedItemForCustomer(routeTransaction.getStringValue1(),
 	 				wearer.getCustomer().getID());
 		}
		if (raggedItem != null) {
		    ReplacementRenewalProcedure replren	= (ReplacementRenewalProcedure)Main.getBean(ReplacementRenewalProcedure.class);
		    if(wearer.getID() != raggedItem.getWearerEmployment().getWearer().getID()){
	            msgError =  "\t\tError replacing " +routeTransaction.getStringValue1()+" transaction wearer is not the same as rag wearer\n";
	    	}
	    	raggedItem.getWearerEmployment().setWearer(wearer);
            long dpID = pdWearer.getDeliveryPointOfEmployment(wearer.getID(),
			    raggedItem.getWearerEmployment().getSequenceNumber());
			// The requested date search starts from the driving date itself.
			Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(drivingDate, 
					wearer.getCustomer().getID(), -1, 2, true, dpID);
            // create the replacementRenewal object
            ArrayList<ReplacementRenewal> selections = new ArrayList<>();
            selections.add(createReplacementRenewal(raggedItem));
            createDTOandReplacement(routeTransaction, settingActivateReplacementFlag, drivingDate,
					raggedItem, selections, replren, requestedDate);
			return msgError;
		} else {
			msgError = "No ragged items found for unique item id : " +routeTransaction.getStringValue1();
			return msgError;
		}
	}

	/**
	 * @param routeTransaction
	 * @param settingActivateReplacementFlag
	 * @param drivingDate
	 * @param raggedItem
	 * @param selections
	 * @param replren
	 * @param requestedDate
	 * @throws ServerArchipelException
	 */
	private void createDTOandReplacement(RouteTransaction routeTransaction,
			int settingActivateReplacementFlag, Date drivingDate, RaggedItem raggedItem,
			ArrayList<ReplacementRenewal> selections, ReplacementRenewalProcedure replren,
			Date requestedDate) throws ServerArchipelException {
		// Reference from string value 2, remark from string value 4, expected date the maximum
		// date, grade from double value 3; status 2 is set once the call returns.
		OrderPriority orderPriority = getOrderPriority();
		ReasonCode reasonCode = retrieveReasonCode(routeTransaction, null);
		boolean searchForDamageScanFlag = routeTransaction.getRouteTransactionType().getID() == 806L || 
				routeTransaction.getRouteTransactionType().getID() == 807L;
		DTOWoReplacement dto = new DTOWoReplacement(routeTransaction.getStringValue2(), new Date(drivingDate.getTime()),
				requestedDate, reasonCode);
		WearerEmployment wearerEmployment = raggedItem.getWearerEmployment();
		dto.setCustomerID(wearerEmployment.getWearer().getCustomer().getID());
		dto.setSelections(selections);
		dto.setDeliverFrom(2);
		dto.setActivateFlag(settingActivateReplacementFlag);
		dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
		dto.setRemark(routeTransaction.getStringValue4());
        dto.setPriorityID(orderPriority.getID());
        dto.setRouteTransactionID(routeTransaction.getID());
        replren.replaceSelectionsOnTrans(null,
    			false, wearerEmployment.getWearer().getID(), null, 4,
    			(long)routeTransaction.getDoubleValue3(), searchForDamageScanFlag, dto, raggedItem);
		routeTransaction.setProcessStatus(2);
	}

	/**
	 * @return OrderPriority
	 * @throws ServerArchipelException
	 */
	private OrderPriority getOrderPriority() throws ServerArchipelException {
		OrderPriority orderPriority;
		orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER,true);
		if(orderPriority == null){
			orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());    
		}
		return orderPriority;
	}

	/**
	 * @param drivingDate
	 * @param wearerEmployment
	 * @param proxyPL
	 * @return Date requestedDate
	 */
	private Date calculateRequestedDate(Date drivingDate, WearerEmployment wearerEmployment, 
			ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Starts at the day after the driving date; a failed lookup keeps that value and logs.
		Date requestedDate = ABSDateUtils.getDatePlusDays(drivingDate, 1);
		try {
			long dpID = pdWearer.getDeliveryPointOfEmployment(wearerEmployment.getWearer().getID(),
					wearerEmployment.getSequenceNumber());
			requestedDate = contractService
					.getNextDeliveryDateWithRouteStop(
							requestedDate,
							wearerEmployment.getWearer().getCustomer().getID(),
							-1, 2, true, dpID);
		} catch (Exception ex) {
		    ExceptionHandlerServer.writeExceptionToLog(ex,"");
			if(proxyPL != null) {
				proxyPL.setDebugMessage(TAB + TAB+ "Error getting requestedDate " + ex.getMessage());
			}
		}
		return requestedDate;
	}
    
    /**
     * @param ui
     * @param uip
     * @return
     */
    private ReplacementRenewal createReplacementRenewal(UniqueItem ui, UniqueItemNonPool uip)
	{
		// Product, size and finishing method come from the item, the employment from the non-pool
		// record.
		ReplacementRenewal rr = new ReplacementRenewal(); 
		rr.setWearerEmployment(uip.getWearerEmployment());
		rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
		rr.setProduct(ui.getProduct());
		rr.setSize(ui.getSizeDefinition());
		rr.setFinishingMethod(ui.getFinishingMethod());
		rr.addUniqueID(uip.getID());
		return rr;
	}
    
    /**
     * @param rag
     * @return
     */
    private ReplacementRenewal createReplacementRenewal(RaggedItem rag)
	{
		// Replaces quantity only, with a target maximum of 1.
		ReplacementRenewal rr = new ReplacementRenewal(); 
		rr.setWearerEmployment(rag.getWearerEmployment());
		rr.setEmploymentNr(rag.getWearerEmployment().getSequenceNumber());
		rr.setProduct(new Product(rag.getProductLink().getID()));
		rr.setSize(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		rr.setReplaceOnlyQty(true);
		rr.setDestMaxInventory(1);
		return rr;
	}
    
    /**
     * @param we
     * @throws ServerArchipelException
     */
    private void createMBYORecords(WearerEmployment we) throws ServerArchipelException{
    	// Loads the wearer when its customer is missing, then creates records only when the
    	// customer's extra info has the buyout flag.
    	MBYOProcessing mbyoProcessing = (MBYOProcessing)Main.getBean(MBYOProcessing.class);
        Wearer w = we.getWearer();
        if (w.getCustomer() == null) {
		pdWearer.loadInfo(w);
        }
        CustomerExtraInfo cei = new CustomerExtraInfo(w.getCustomer().getID());
        try {
		pdCustomerExtraInfo.loadInfo(cei);
        } catch(NoDataFoundException sqle){
		cei = null;
        }
        if(cei != null && cei.isMerchandiseBuyoutCharge()){
            mbyoProcessing.createMBYORecordsPerWempl(we, w.getCustomer().getID());
        }
    }
    
    /**
     * Replacement of garment because of loss and replace with the same product/size
     * @param routeTransaction
     * @param settingActivateReplacementFlag
     * @throws ServerArchipelException 
     */
    public String processLossReplacementTrans(RouteTransaction routeTransaction, int settingActivateReplacementFlag) throws ServerArchipelException {
		// Status 3 first; 2 only after the replacement call returns. The ordered quantity is
		// number value 1.
		routeTransaction.setProcessStatus(3);
    	String msgError = "";
    	try {
	   	WearerInventory wi = routeTransaction.getWearerInventory();
	    	pdWearerInventory.load(wi);
	    	pdWearerEmployment.load(wi.getWearerEmployment());
	    	pdWearer.loadInfo(wi.getWearerEmployment().getWearer());
	    	ArrayList<ReplacementRenewal> selections = new ArrayList<>();
	    	selections.add(createReplacementRenewalFromWearerInventory(wi, routeTransaction.getNumberValue1()));
	    	DTOWoReplacement dto = createDTOWoReplacement(routeTransaction, wi.getWearerEmployment(), selections, settingActivateReplacementFlag);
	    	ReplacementRenewalProcedure replren = (ReplacementRenewalProcedure)Main.getBean(ReplacementRenewalProcedure.class);
	        List<WorkOrder> workOrders = replren.replaceSelectionsOnTrans(null,
	        								false, wi.getWearerEmployment().getWearer().getID(), null,
	        								4,
	        								(long)routeTransaction.getDoubleValue3(),
	        								false, dto, null);
	        if (!ABSSystemUtils.isEmpty(workOrders)) {
	        	routeTransaction.setWorkOrderNumber(workOrders.get(0).getWorkOrderNumber());
		}
		updateWorkOrderNumberOnRouteTrans(routeTransaction);
		routeTransaction.setProcessStatus(2);
		return PROCESS_OK;
	    }
	    catch(Exception ex){
			ExceptionHandlerServer.writeExceptionToLog(ex, GENERIC_ERROR);
			msgError = "Error processing Loss Replace "+	routeTransaction.getStringValue1()+".  reasoncode with ID "+
					routeTransaction.getReasonCode().getID();
			return msgError;
		}
	}

	/**
	 * @param routeTransaction
	 * @param we
	 * @param selections
	 * @param settingActivateReplacementFlag
	 * @return
	 * @throws Exception
	 */
	private DTOWoReplacement createDTOWoReplacement(RouteTransaction routeTransaction, WearerEmployment we,
			ArrayList<ReplacementRenewal> selections, int settingActivateReplacementFlag) throws Exception {
		// getDrivingDate gets no current date, so its fallback is null and the DTO date may be
		// null. AUSCUSTOM forces activate flag 1.
		boolean hasAUSCustom = hasModule(ABSModules.AUSCUSTOM);
		Date drivingDate = getDrivingDate(routeTransaction.getRouteControl().getID(), null, null);
		Date requestedDate = calculateRequestedDate(drivingDate, we, null);
		OrderPriority orderPriority = getOrderPriority();
		ReasonCode reasonCode = retrieveReasonCode(routeTransaction, null);
		DTOWoReplacement dto = new DTOWoReplacement(null, drivingDate != null ? new Date(drivingDate.getTime()) : null,
				requestedDate, reasonCode);
		dto.setCustomerID(we.getWearer().getCustomer().getID());
		dto.setSelections(selections);
		dto.setDeliverFrom(2);
		dto.setActivateFlag(hasAUSCustom ? 1 : settingActivateReplacementFlag);
		dto.setExpectedDate(ABSDateUtils.getABSMaxDate());
		dto.setRemark(routeTransaction.getStringValue2());
        dto.setPriorityID(orderPriority.getID());
		dto.setSpecialGradeID((long)routeTransaction.getDoubleValue3());
		dto.setRouteTransactionID(routeTransaction.getID());
		return dto;
	}

    private ReplacementRenewal createReplacementRenewalFromWearerInventory(WearerInventory wi, long orderedQTY)
	{ 
		// Order-only selection copied from the line, with replace option 0 and the ordered
		// quantity cast to int.
		ReplacementRenewal rr = new ReplacementRenewal();
	    rr.setProduct(wi.getProduct());
	    rr.setWearerEmployment(wi.getWearerEmployment());
	    rr.setEmploymentNr(wi.getWearerEmployment().getSequenceNumber());
	    rr.setDepartment(wi.getWearerEmployment().getDistributionPoint().getDepartment());
	    rr.setFunction(wi.getWearerEmployment().getWearerFunction());
	    rr.setStartDate(wi.getWearerEmployment().getWearer().getDateActive());
	    rr.setSize(wi.getSizeDefinition());
	    rr.setFinishingMethod(wi.getFinishingMethod());
	    rr.setNrChanges(wi.getChangesPerWeek());
	    rr.setMaxInventory(wi.getMaxInventory());
	    rr.setReplaceOption(0);
	    rr.setOrderOnlyNoReplace(true);
		rr.setOrderedQty((int)orderedQTY);
	    return rr;
	}


	/**
	 * Holds the settings, listener and shared collections for one group; setters return this for
	 * chaining, and the list and map are changed in place by the handlers.
	 */
	public static class ParamsRelatedProcessWearerTransMethods {
    	boolean settingSwingSuitDelivery;
    	int wearerInventorySelection;
    	ProxyCallbackProgressListenerWithLogger proxyPL;
    	List<WearerInventory> wearerInventoriesForWorkOrders;
    	Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId;
    	List<RouteTransaction> routeTransactionList;
		public boolean getSettingSwingSuitDelivery() {
			return settingSwingSuitDelivery;
		}
		public ParamsRelatedProcessWearerTransMethods setSettingSwingSuitDelivery(boolean settingSwingSuitDelivery) {
			this.settingSwingSuitDelivery = settingSwingSuitDelivery;
			return this;
		}
		public int getWearerInventorySelection() {
			return wearerInventorySelection;
		}
		public ParamsRelatedProcessWearerTransMethods setWearerInventorySelection(int wearerInventorySelection) {
			this.wearerInventorySelection = wearerInventorySelection;
			return this;
		}
		public ProxyCallbackProgressListenerWithLogger getProxyPL() {
			return proxyPL;
		}
		public ParamsRelatedProcessWearerTransMethods setProxyPL(ProxyCallbackProgressListenerWithLogger proxyPL) {
			this.proxyPL = proxyPL;
			return this;
		}
		public List<WearerInventory> getWearerInventoriesForWorkOrders() {
			return wearerInventoriesForWorkOrders;
		}
		public ParamsRelatedProcessWearerTransMethods setWearerInventoriesForWorkOrders(
				List<WearerInventory> wearerInventoriesForWorkOrders) {
			this.wearerInventoriesForWorkOrders = wearerInventoriesForWorkOrders;
			return this;
		}
		public Map<Long, List<RouteTransaction>> getNoWorkOrderRTByWearerId() {
			return noWorkOrderRTByWearerId;
		}
		public ParamsRelatedProcessWearerTransMethods setNoWorkOrderRTByWearerId(
				Map<Long, List<RouteTransaction>> noWorkOrderRTByWearerId) {
			this.noWorkOrderRTByWearerId = noWorkOrderRTByWearerId;
			return this;
		}
		public List<RouteTransaction> getRouteTransactionList() {
			return routeTransactionList;
		}
		public ParamsRelatedProcessWearerTransMethods setRouteTransactionList(
				List<RouteTransaction> routeTransactionList) {
			this.routeTransactionList = routeTransactionList;
			return this;
		}
    }

    /**
     * Example: numbers 11 and 12 give "Canceled WorkOrder Number(s) = 11, 12." because the last ",
     * " is replaced by a period.
     */
    private void logCanceledWorkOrderNumberList(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> canceledWorkOrderNumberList) {
		if(ABSCollectionsUtils.isNotEmpty(canceledWorkOrderNumberList)) {
			StringBuilder msgCanceledWorkOrderNumberList = new StringBuilder("Canceled WorkOrder Number(s) = ");
			canceledWorkOrderNumberList.stream().forEach(woNumber -> msgCanceledWorkOrderNumberList.append(woNumber + ", "));
			int msgLength = msgCanceledWorkOrderNumberList.length();
			proxyPL.setWarningMessage(TAB + TAB + msgCanceledWorkOrderNumberList.replace(msgLength - 2, msgLength, "."));
		}
	}
}
