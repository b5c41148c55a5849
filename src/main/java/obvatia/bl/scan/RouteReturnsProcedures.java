package obvatia.bl.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.scan.DTORouteTransactionInfoRouteReturns;
import obvatia.dto.scan.DTOUniqueItemToBeProcessedRouteReturns;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SmartBarcodeUtils;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteReturnsProcedures extends SmartBarcodesProcedures {
	
	/**
	 * Procedure codes for generateScanForCancellingUniqueItems. Codes 1 and 2 select the route
	 * control or invoice loss charge source. Any other code leaves the list empty.
	 */
	public static final int PROCEDURE_ROUTERETURN = 1;
	public static final int PROCEDURE_INVOICELOSSCHARGE = 2;
	
	private ABSResourceBundle res = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res", ABSStringUtils.getLocale(this.session.getCurrentLanguage().getCode()));
	private IPDUniqueItem pdUniqueItem;
	private PDRouteReturns pdRouteReturns;
	private IPDRouteTransaction pdRouteTransaction;
	private IPDRouteControl pdRouteControl;
	private IPDStop pdStop;
	private IPDRoute pdRoute;
	private IPDWearerInventory pdWearerInventory;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDScan pdScan;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDRaggedItem pdRaggedItem;
	private IPDBusinessUnit pdBusinessUnit;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	
	public RouteReturnsProcedures() throws ServerArchipelException{
		super();
	}
	
	public RouteReturnsPO getAndValidateUniqueItemForScan(String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
		checkUniqueIdConfiguration(idCode);
		long raggedItemId = this.pdUniqueItem.getRagItemId(idCode, ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
		// Ragged items are found first and validated by route control only. Status, plant and
		// ownership checks are not run for them.
		if(raggedItemId>-1){
			return validateRaggedItem(raggedItemId, routeControlId);
		}
		UniqueItem ui = getUniqueItemForScan(idCode);
		return this.validateUniqueItem(ui, idCode, routeControlId, routeDate);
	}

	private RouteReturnsPO validateRaggedItem(long raggedItemId, long routeControlId) throws ServerArchipelException {
		RouteReturnsPO hint = null;
		RaggedItem raggedItem = new RaggedItem(raggedItemId);
		this.pdRaggedItem.load(raggedItem);
		if(routeControlId > 0){
			hint = this.checksOnRouteTransactionForUniqueItem(raggedItem, routeControlId);
		} else {
			hint = new RouteReturnsPO(raggedItem);
		}
		return hint;
	}
	
	public RouteReturnsPO getAndValidateSmartBarcodeForScan(String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
		checkUniqueIdConfiguration(idCode);
		UniqueItem ui = getUniqueItemForSmartBarcodeScan(idCode);
		// if the smart barcode does not exist
			RouteReturnsPO hint = null;
			if(ui == null) {
				hint = validateNonExistingSmartBarcode(idCode, routeControlId);
			} else { // if the smart barcode exists (and is multi or single)
			    hint = validateExistingSmartBarcode(ui, idCode, routeControlId, routeDate);
		    }
			// This is computed after both branches, so the setting that rejects unexpected
			// garments applies to new and existing smart barcodes alike.
			hint.setGarmentNotScannedOnRoute(isNotScannedOnRoute(hint));
			if(ssROUTERETURNSUNEXPECTED == 1 && hint.isGarmentNotScannedOnRoute()) {
				throw new ServerArchipelException(res.getString("msgErrorGarmentNotScannedOnRoute"));
			}
			return hint;
	}

	
	private UniqueItem getUniqueItemForScan(final String idCode) throws ServerArchipelException {
		long itemID = -1;
		final boolean checkOnBU = !this.databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
		itemID = this.pdUniqueItem.getUniqueItemID(idCode, checkOnBU);
		// The item is looked up again by ID code when the first lookup returns -1.
		if(itemID == -1) {
			final UniqueItem ui = this.pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(-1, idCode, true, false, false, false);
			itemID = ui == null ? -1 : ui.getID();
		}
		return this.loadUniqueItemForScan(itemID);
	}
	
	private UniqueItem getUniqueItemForSmartBarcodeScan(String idCode) throws ServerArchipelException {
		long itemID = this.pdUniqueItem.getUniqueItemIdWithMinimumSequence(idCode);
		return loadUniqueItemForScan(itemID);
	}

	private RouteReturnsPO validateUniqueItem(UniqueItem ui, final String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
		// if the idCode does not exist
		if(ui == null){
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgIdCodeNotFound"), idCode));
		}
		// checks if it isn't a garment
		final long stayIDGarmentRouteReturned = this.appServerCache.getStayID(1, 45, this.session.getLocale());
		// Only non-pool items, or items whose previous stay is the route-returned stay, pass this
		// check. Such a pool item, a garment taken to stock from the route returns, is not taken
		// back: the route checks below can only tell that it was processed already.
		if(!(ui instanceof UniqueItemNonPool) && (ui.getPrevStay() == null || ui.getPrevStay().getID() != stayIDGarmentRouteReturned)){
			throw new ServerArchipelException(res.getString("msgNotAGarment"));
		}
		// check if the UI belongs to the same plant
		this.pdBusinessUnit.loadBuCodeAndPlant(ui.getBusinessUnit());
		// The item's plant must equal the plant of the current business unit. Plant code and name
		// are loaded on the line before so the message can show them.
		if(ui.getBusinessUnit().getPlant().getID() != this.session.getCurrentBusinessUnit().getPlant().getID())	{
			final String plantCode = ui.getBusinessUnit().getPlant().getCode();
			final String plantName = ui.getBusinessUnit().getPlant().getName();
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgItemBelongsToPlant"), idCode, plantCode, plantName));
		}
		
		// checks if the status is one of the accepted statuses
		this.checkForStatus(ui);
		
		// check if the garment is still linked to a packing note in progress
		long inProgressPNLinked = this.pdUniqueItem.getPackingNoteInProgressForUniqueItem(ui.getID());
		// A non-zero result is the in-progress packing note the item is still linked to.
		if(inProgressPNLinked != 0){
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgItemStillConnected"), inProgressPNLinked));
		}
		
		// checks if it is a customer owned garment
		if(ui.isCustomerOwned()){
			throw new ServerArchipelException(res.getString("msgItemCustomerOwned"));
		}
		
		RouteReturnsPO hint = null;
		// Without a route control, no route transaction checks run and the wearer inventory is not
		// checked.
		if (routeControlId > 0) {
			hint = this.checksOnRouteTransactionForUniqueItem(ui, routeControlId);
		} else {
			hint = new RouteReturnsPO(ui);
		}
		if (hint.getUniqueItemNonPool() == null) {
			throw new ServerArchipelException(res.getString("msgNotAGarment"));
		}
		this.checkForMBYO(hint);
		
		// checks if the items of the wearer inventory are expected for return
		if (routeControlId > 0) {
			checkItemsExpectedForReturnOnWearerInventory(ui, routeDate, hint);
		}
		return hint;
	}

	private void checkItemsExpectedForReturnOnWearerInventory(UniqueItem ui, Date routeDate,
			RouteReturnsPO hint) throws ServerArchipelException {
		// Garments already scanned in RA skip the wearer-inventory expectation check.
		if(!hint.isScannedInRA() && !this.pdWearerInventory.checkItemsExpectedForReturnOnWearerInventory(((UniqueItemNonPool) ui).getWearerInventory().getID(), routeDate)) {
			throw new ServerArchipelException(this.res.getString("msgItemNotExpectedForReturn"));
		}
	}

	/**
	 * checks if the status is one of the accepted statuses
	 * @param ui
	 * @throws ServerArchipelException
	 */
	public void checkForStatus(final UniqueItem ui) throws ServerArchipelException {
		// Only status codes 20, 30 and 70 are accepted. A missing status or code is also rejected.
		if(!(ui.getStatus() != null && ui.getStatus().getCode() != null && (ui.getStatus().getCode().equals("20") || ui.getStatus().getCode().equals("30") || ui.getStatus().getCode().equals("70")))) {
			// Falls back to the factory description when there is none in the current language.
			final String statusDesc = ui.getStatus().getDescription(session.getCurrentLanguage()) == null ? ui.getStatus().getFactoryDescription() : ui.getStatus().getDescription(session.getCurrentLanguage()).getDescription();
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgGarmentNotAccepted"),statusDesc));
		}
	}
	
	private RouteReturnsPO checksOnRouteTransactionForUniqueItem(IUniqueItem ui, final long routeControlId) throws ServerArchipelException {
		RouteReturnsPO hint = new RouteReturnsPO(ui);
		long itemID = ui.getID();
		// if the garment has been scanned on the current route control
		DTORouteTransactionInfoRouteReturns routeTransactionInfo = this.pdRouteReturns.getRouteReturnTransactionInfoForCurrentRouteControl(itemID, routeControlId);
		if(routeTransactionInfo != null){
			// A positive third number value means the item is already processed on this route. A
			// value of 1 gives the ragged message, and any other positive value gives the stock
			// message.
			if(routeTransactionInfo.getNumberValue3() > 0) {
				throw new ServerArchipelException(prepareErrorMessageWhenProcessedOnCurrentRoute(routeTransactionInfo.getNumberValue3()));
			}
			hint.setRouteTransactionId(routeTransactionInfo.getRouteTransactionId());
			// The item counts as scanned in RA when the second number value is 0. Route
			// transactions created here store 1.
			hint.setScannedInRA(0 == routeTransactionInfo.getNumberValue2());
		} else { // check if the garment has been scanned on another route control and was not already returned
			routeTransactionInfo = this.pdRouteReturns.getRouteReturnTransactionInfoForNotYetProcessedOnOtherRouteControl(itemID);
			// Rejected only when the other route control has not yet processed the item, that is,
			// when the third number value is 0.
			if(routeTransactionInfo != null && routeTransactionInfo.getNumberValue3() == 0){
				throw new ServerArchipelException(prepareErrorMessageWhenScannedOnAnotherRoute(routeTransactionInfo.getRouteControlId()));
			}
			if (ui instanceof UniqueItemPool) {
				throw new ServerArchipelException(res.getString("msgNotAGarment"));
			}
			// otherwise check if the garment is a valid garment for the customer for the route control and prepare it 
			// to be scanned onto the system as a return for mobile
			if(!checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, hint)) {
				throw new ServerArchipelException(res.getString("msgCustomerNotFoundOnRoute"));
			}
			hint.setGarmentNotScannedOnRoute(isNotScannedOnRoute(hint));
			if(ssROUTERETURNSUNEXPECTED == 1 && hint.isGarmentNotScannedOnRoute()) {
				throw new ServerArchipelException(res.getString("msgErrorGarmentNotScannedOnRoute"));
			}
		}
		return hint;
	}

	/**
	 * Checks if the garment has not been scanned on the route
	 */
	private static boolean isNotScannedOnRoute(RouteReturnsPO hint) {
		// A garment counts as not scanned on the route when a stop had to be chosen for it, or
		// when it is flagged 1 or 2.
		return hint.getStopIdForAddingItemToRoute() > 0 || hint.getFlag() == 1 || hint.getFlag() == 2;
	}

	private String prepareErrorMessageWhenProcessedOnCurrentRoute(int numberValue3) {
		return numberValue3 == 1 ? res.getString("msgItemAlreadyProcessedRagged") : res.getString("msgItemAlreadyProcessedStock");
	}
	
	/**
	 * this method checks if the garment is a valid garment for the customer for the route control and prepares it 
	 * to be scanned onto the system as a return for mobile
	 * 
	 * @throws ServerArchipelException
	 */
	private boolean checksAndPreparationsWhenNotScannedOnThisRoute(IUniqueItem ui, final long routeControlId, RouteReturnsPO hint) throws ServerArchipelException {
		// if the customer is not valid for the route control
		final List<Stop> stopsForCustomerInRouteControl = this.pdStop.getStopsForCustomerInRouteControl(ui.getCustomer().getID(), routeControlId, true, true);
		if(!ABSSystemUtils.isEmpty(stopsForCustomerInRouteControl)){
			// The first stop found is used as the stop for adding the item to the route.
			hint.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
			return true;
		}
		return false;
	}

	private RouteReturnsPO validateExistingSmartBarcode(UniqueItem ui, final String idCode, long routeControlId, Date routeDate) throws ServerArchipelException {
		// if the smart barcode is not a multi or a single
		if(!(ui instanceof UniqueItemNonPool)) {
			throw new ServerArchipelException(res.getString("msgNotAGarment"));
		}
		RouteReturnsPO hint = new RouteReturnsPO((UniqueItemNonPool) ui);
		// check if one of the multi barcodes has been scanned on the route control
		final DTORouteTransactionInfoRouteReturns uiDtoForCurrentRouteControl = this.pdRouteReturns.getFirstUniqueItemIdForRoute(idCode, routeControlId);
		if(uiDtoForCurrentRouteControl != null) {
			if(uiDtoForCurrentRouteControl.getNumberValue3() > 0) {
				// An ID of -1 sends the hint down the create branch of processUniqueItemForScan.
				// Flag 2 marks a barcode already processed on the route.
				hint.getUniqueItemNonPool().setID(-1l);
				hint.setFlag(2);
				return hint;
			}
			if(ui.getID() != uiDtoForCurrentRouteControl.getUniqueItemId()) {
				ui = loadUniqueItemForScan(uiDtoForCurrentRouteControl.getUniqueItemId());
				hint.setUniqueItemNonPool((UniqueItemNonPool) ui);
			}
			hint.setRouteTransactionId(uiDtoForCurrentRouteControl.getRouteTransactionId());
			hint.setScannedInRA(0 == uiDtoForCurrentRouteControl.getNumberValue2());
		} else {
		    DTORouteTransactionInfoRouteReturns routeTransactionInfo = pdRouteReturns.getRouteTransactionInfoForReturnForPrimaryID(idCode);
			if(routeTransactionInfo != null && routeTransactionInfo.getNumberValue3() > 0) {
				 if(checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, hint)) {
					 // Same marking as above. The item is processed on another route, but its
					 // customer has a stop on this route control, so a new item is created here.
					 hint.getUniqueItemNonPool().setID(-1l);
					 hint.setFlag(2);
					 return hint;
				 }
				 // Processed elsewhere and the customer has no stop on this route control.
				 throw new ServerArchipelException(prepareErrorMessageWhenScannedOnAnotherRoute(routeTransactionInfo.getRouteControlId()));
			}
			if(routeTransactionInfo != null && ui.getID() != routeTransactionInfo.getUniqueItemId()) {
				ui = loadUniqueItemForScan(routeTransactionInfo.getUniqueItemId());
				hint.setUniqueItemNonPool((UniqueItemNonPool) ui);
			}
			if(ui != null && !checksAndPreparationsWhenNotScannedOnThisRoute(ui, routeControlId, hint)){
				throw new ServerArchipelException(res.getString("msgCustomerNotFoundOnRoute"));
			}
			if(routeTransactionInfo == null) {
				checkItemsExpectedForReturnOnWearerInventory(ui, routeDate, hint);
			}
		}
		checkForDuplicateSmartBarcodesWithDifferentSetup(hint, idCode);
		return hint;
	}
	
	private void checkForDuplicateSmartBarcodesWithDifferentSetup(RouteReturnsPO hint, String idCode) throws ServerArchipelException {
		// duplicate smartbarcode check
		List<Long> duplicateUniqueItemsIDs = this.pdRouteReturns.getDuplicateSmartBarcodesWithDifferentSetup(idCode);
		if(!duplicateUniqueItemsIDs.isEmpty()){
			// Flag 3 means several unique items share this barcode with different setups. The ID
			// is cleared so the caller must pick one from the selection list.
			hint.getUniqueItemNonPool().setID(-1L);
			hint.setFlag(3);
			hint.setSmartBarcodeSelectionList(this.pdRouteReturns.getInfoForDuplicateSmartBarcodesWithDifferentSetup(duplicateUniqueItemsIDs));
		}
	}
	
	private RouteReturnsPO validateNonExistingSmartBarcode(String idCode, final long routeControlId) throws ServerArchipelException {
		// check if day and route number is valid for the route control
		UniqueItemNonPool ui = new UniqueItemNonPool();
		ui.setPrimaryID(idCode);
		RouteReturnsPO hint = new RouteReturnsPO(ui);
		// Flag 1 marks a smart barcode that does not exist yet. isNotScannedOnRoute treats flags 1
		// and 2 as not scanned on the route.
		hint.setFlag(1);
		int routeNumberFromSmartBarcode = SmartBarcodeUtils.getRouteNumber(idCode);
		DTONumber routeNumberAndDay = this.pdRoute.getRouteNumberAndDay(routeControlId);
		if(routeNumberAndDay == null) {
			throw new ServerArchipelException(res.getString("msgRouteInfoNotFound"));
		} else if(routeNumberAndDay.getID() != routeNumberFromSmartBarcode || !SmartBarcodeUtils.validateRouteDay(idCode, routeNumberAndDay.getNumber())) {
		  	long customerId = this.getCustomerForSmartBarcodeCharSeq(idCode);
	    	if(customerId > 0) {
	    		List<Stop> stopsForCustomerInRouteControl=this.pdStop.getStopsForCustomerInRouteControl(customerId, routeControlId, true);
	    		if (!ABSSystemUtils.isEmpty(stopsForCustomerInRouteControl)) {
	    			hint.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
	    			hint.setCustomerIdForSmartBarcode(customerId);
	    		}
	    		else {
	    			throw new ServerArchipelException(res.getString("msgNotScannedForRouteAndDay"));
	    		}
			} else {
			    throw new ServerArchipelException(res.getString("msgNotScannedForRouteAndDay"));
			}
		}
		return hint;
	}

	public RouteReturnsPO validateAndBuildUI(RouteReturnsPO hint, final long routeControlId, Date routeDate) throws ServerArchipelException {
			long customerId =-1;
			// A customer already resolved during validation is reused instead of being looked up
			// again by sort sequence.
			if(hint.getCustomerIdForSmartBarcode()>0){
				customerId = hint.getCustomerIdForSmartBarcode();
			}else{
				customerId = this.getCustomerForSmartBarcodeAndRouteControl(hint.getUniqueItemNonPool().getPrimaryID(), routeControlId);
				hint.setCustomerIdForSmartBarcode(customerId);
			}
			hint = selectWearerEmployment(hint, customerId, routeControlId, routeDate);
		return hint;
	}
	
	private long getCustomerForSmartBarcodeAndRouteControl(final String idCode, final long routeControlId) throws ServerArchipelException {
    	List<Long> foundCustomers = this.pdStop.getCustomerBySortSequence(routeControlId, SmartBarcodeUtils.getSortSequence(idCode));
		if (foundCustomers.isEmpty()) {
			throw new ServerArchipelException(res.getString("msgCustomerNotFound"));
		}
		// The sort sequence must identify exactly one customer on the route control. Zero or
		// several matches are rejected.
		if(foundCustomers.size() > 1) {
			throw new ServerArchipelException(res.getString("msgMultipleCustomersFound"));
		}
    	return foundCustomers.get(0).longValue();
    }

   @Override
    public void processNewSmartBarcodeForScan(RouteReturnsPO hint, long routeControlId) throws ServerArchipelException {
		UniqueItemNonPool uinp = hint.getUniqueItemNonPool();

		// Fill in the data that still needs to be made for the unique item
		this.fillUniqueItemNonPool(uinp);
		UniqueItemFixedInfo uifi = this.createUniqueItemFixedInfo(uinp);
		uinp.setUniqueItemFixedInfo(uifi);
		uinp.setBusinessUnit(this.pdBusinessUnit.getBusinessUnitByProductAndCustomer(uinp.getProduct().getID(), uinp.getCustomer().getID()));
		
		// Create the unique item
		uinp.setID(this.pdUniqueItem.create(uinp)); //NOPMD - This is a DAO
		this.pdUniqueItem.load(uinp); //NOPMD - This is a DAO
		this.pdUniqueItemNonPool.load(uinp); //NOPMD - This is a DAO
		
		// Delete one non unique item
		long flagID = this.deleteOneNonUniqueItemForWearerInventory(uinp.getWearerInventory().getID(), uinp.getID());
		
		// reactivate if flag on NUI
		if(flagID > 0){
			UniqueItemFlag uif = new UniqueItemFlag(flagID);
			uif.setStartDate(new Date(System.currentTimeMillis()));
			try {
				this.pdUniqueItemFlag.createUniqueItemFlag(uinp.getID(), uif);
			} catch (SQLException sqle){
				throw new ServerArchipelException(sqle.getMessage());
			}
		}
		// if there is no stop id yet, take the first stop of the customer on this route control, if any
		if(hint.getStopIdForAddingItemToRoute() <= 0) {
			final List<Stop> stopsForCustomerInRouteControl = this.pdStop.getStopsForCustomerInRouteControl(uinp.getCustomer().getID(), routeControlId, true);
			if(!ABSSystemUtils.isEmpty(stopsForCustomerInRouteControl)){
				hint.setStopIdForAddingItemToRoute(stopsForCustomerInRouteControl.get(0).getID());
			}
		}
	}

    /** 
     * Deletes one non unique item from the given wearerinventory.
     * 
     * @param wearerInventoryId the ID of the wearer inventory
     * @return the flag ID of the deleted non unique item, or -1
     * @throws ServerArchipelException
     */
    public long deleteOneNonUniqueItemForWearerInventory(long wearerInventoryId, long uniqueItemID, boolean isReturnsOnRA) throws ServerArchipelException {
    	final Map<Long,Long> nonUniqueAndFlagID;
    	if(isReturnsOnRA) {
    		nonUniqueAndFlagID = pdNonUniqueItem.getOneNonUniqueItemForWearerInventoryForReturnsOnRA(wearerInventoryId);
    	} else {
	    	// get one non-unique item for the wearer inventory
			nonUniqueAndFlagID = pdNonUniqueItem.getOneNonUniqueItemForWearerInventory(wearerInventoryId);
    	}
		long workOrderID = -1;
		long flagID = -1;
		// The lookup is expected to return exactly one entry. A key of zero or less means no
		// non-unique item was found, and its value is then ignored.
		final long nonUniqueID = nonUniqueAndFlagID.keySet().iterator().next();
		if(nonUniqueID>0){
			flagID = nonUniqueAndFlagID.get(nonUniqueID);
			// get the replacementworkorder
			workOrderID = this.pdNonUniqueItem.getReplacementWorkOrder(nonUniqueID);
			// delete the non-unique item
			this.pdNonUniqueItem.remove(nonUniqueID);
		} else {
			// Add one to the circulating inventory
			this.pdNonUniqueItem.updateByAddingToColumn("WEARERINVENTORY", "WEARERINVENTORY_ID", wearerInventoryId, "CIRCINVENTORY", 1);
		}
		// if we actually found a non-unique item
		if(workOrderID > 0) {
			// Replacement workorder of new unique item
			this.pdNonUniqueItem.updateColumn("UNIQUEITEM", "REPLACEMENTWORKORDER_ID", uniqueItemID, Long.valueOf(workOrderID));
		}
		return flagID;
    }

    /** 
     * Deletes one non unique item from the given wearerinventory.
     * 
     * @param wearerInventoryId the ID of the wearer inventory
     * @return the flag ID of the deleted non unique item, or -1
     * @throws ServerArchipelException
     */
    public long deleteOneNonUniqueItemForWearerInventory(long wearerInventoryId, long uniqueItemID) throws ServerArchipelException {
    	return deleteOneNonUniqueItemForWearerInventory(wearerInventoryId,uniqueItemID,false);
    }
    
	private String prepareErrorMessageWhenScannedOnAnotherRoute(final long routeControlId) throws ServerArchipelException {
		DTORouteDeliveryDateInfo dtoRouteInfo=this.pdRouteControl.getRouteInfoForRouteControl(routeControlId);
		String formattedDate=ABSStringUtils.getABSDateFormatted(this.session.getLocale(), dtoRouteInfo.getDeliveryDate());
		return MessageFormat.format(res.getString("msgScannedForRoute"), dtoRouteInfo.getRouteNumber(), dtoRouteInfo.getRouteDescription(),formattedDate);
	}

	public RouteReturnsPO processUniqueItemForScan(RouteReturnsPO hint, long routeControlId, boolean updateRouteControl) throws ServerArchipelException {
		if(hint == null) {
			return null;
		}
		UniqueItemNonPool ui = hint.getUniqueItemNonPool();
		if(ui == null){
			return processRaggedItemForScan(hint);
		}
		Timestamp timestamp;
		// if the unique item does not exist yet, create it here
		if(ui.getID() < 0){
			// Must run before creation, because processNewSmartBarcodeForScan persists the item.
			this.checkForMBYO(hint);
			this.processNewSmartBarcodeForScan(hint, routeControlId);
			hint.setScannedInRA(false);
		} else {
			// Flag 3 items are reloaded with the ID chosen from the selection list before the stay
			// is updated.
			if(hint.getFlag() == 3){
				ui = (UniqueItemNonPool) this.loadUniqueItemForScan(ui.getID());
				hint.setUniqueItemNonPool(ui);
				hint.setScannedInRA(true);
				this.checkForMBYO(hint);
			}
			final long stayID = this.appServerCache.getStayID(1, 45, this.session.getLocale());
			ui.setStay(new Stay(stayID));
			// The returned timestamp is kept on the item for later updates.
			timestamp = this.pdUniqueItem.updateStayStatus(ui.getID(), ui.getStay().getID(), true);
			ui.setTimestamp(timestamp);
		}

		// Create scan
		final Scan scan = ui.makeScan(this.session.toUserSession(), 18L);
		this.pdScan.create(scan);
		// if there is a stop id, then create a route transaction with the correct properties for the stop
		if(hint.getStopIdForAddingItemToRoute() > 0) {
			hint.setRouteTransactionId(this.createRouteTransaction(hint, routeControlId));
			hint.setScannedInRA(false);
		}
		if(updateRouteControl) {
			// NOWAIT makes a locked route control fail at once with the busy message instead of
			// blocking the scan.
			updateRouteControlReturnStatus(routeControlId, 2, "NOWAIT");
		}
		
		return hint;
	}
	
	private RouteReturnsPO processRaggedItemForScan(RouteReturnsPO hint) throws ServerArchipelException {
			if(hint.getRaggedItem() == null){
				return null;
			}
			RaggedItem raggedItem = hint.getRaggedItem();
			long statusID = this.appServerCache.getStatusID("UI", "40", this.session.getLocale());
			final long stayID = this.appServerCache.getStayID(1, 45, this.session.getLocale());
			Scan scan =  raggedItem.makeScan(this.session.toUserSession(), 18L, statusID, stayID);
			this.pdScan.create(scan);
		return hint;
	}
	
	private long createRouteTransaction(RouteReturnsPO hint, long routeControlId) throws ServerArchipelException {
		
		final UniqueItemNonPool ui = hint.getUniqueItemNonPool();
		final LocalDateTime nowTS = LocalDateTime.now();
		
		final RouteTransaction rt = new RouteTransaction();
		rt.setDeviceTransaction_ID(0);
		rt.setRouteControl(new RouteControl(routeControlId));
		rt.setStop(new Stop(hint.getStopIdForAddingItemToRoute()));
		// Route transactions created here always have approval status 1 and process status 0.
		rt.setRouteTransactionType(new RouteTransactionType(804L));
		rt.setWearer(ui.getWearerEmployment().getWearer());
		rt.setWearerInventory(ui.getWearerInventory());
		rt.setReasonCode(null);
		rt.setStringValue1(ui.getPrimaryID());
		rt.setDateValue1(LocalDateTime.now());
		rt.setNumberValue1(ui.getID());
		rt.setNumberValue2(1L);
		rt.setApprovalStatus(1);
		rt.setCreationSystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setImportedTimestamp(nowTS);
		rt.setPdaCreationTimestamp(nowTS);
		rt.setApprovalTimestamp(nowTS);
		rt.setMobileDevice(null);
		rt.setProcessStatus(0);
		rt.setProcessErrorMessage(null);
		return this.pdRouteTransaction.create(rt);
	}
	
	/**
	 * Runs in its own transaction and commits regardless of the caller's transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void processRouteCompleteForRCInvoicing(long routeControlId) throws ServerArchipelException {
		// An empty waitForLock is passed through to lockRouteControl.
		processRouteComplete(routeControlId, "");
	}
	
	  
	/**
	 * The return status is set to 3 under the lock before the scans cancel the route return status
	 * of the items.
	 */
	public void processRouteComplete(long routeControlId, String waitForLock) throws ServerArchipelException {
	  // Set the status flag on the route control to completed returns 
	  updateRouteControlReturnStatus(routeControlId, 3, waitForLock);
	  // Create scans for cancelling the route return status of the unique items
	  generateScanForCancellingUniqueItems(PROCEDURE_ROUTERETURN, routeControlId);
	}
	
	public int generateScanForCancellingUniqueItems(int procedure, long uniqueItemsLoadingID) throws ServerArchipelException {
		List<Long> uniqueItemsForStatusUpdate = new ArrayList<>();
		if (hasSmartBarcodes) {
			List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItemsToBeProcessed = new ArrayList<>();
			switch (procedure) {
			case (PROCEDURE_ROUTERETURN):
				uniqueItemsToBeProcessed = this.pdRouteReturns.getUniqueItemsToBeProcessed(uniqueItemsLoadingID);
				break;
			case (PROCEDURE_INVOICELOSSCHARGE):
				uniqueItemsToBeProcessed = this.pdUniqueItem.getUniqueItemsDTOForStatusUpdate(uniqueItemsLoadingID);
				break;
			}
			// IDs are collected before the removeIf below, because that call removes the same
			// entries from the list. Items whose primary ID is not 10 characters long only get
			// their status reset.
			uniqueItemsForStatusUpdate = uniqueItemsToBeProcessed.stream()
				        .filter(d -> d.getUniqueItemPrimaryID().length() != 10)
				        .map(v -> v.getID())
				        .collect(Collectors.toList());

			// What remains are 10-character single smart barcodes. processSmartBarcodes deletes
			// those and adjusts the wearer inventory instead of resetting their status.
			uniqueItemsToBeProcessed.removeIf(x -> x.getUniqueItemPrimaryID().length() != 10);
			processSmartBarcodes(uniqueItemsToBeProcessed);
		} else {
			switch (procedure) {
			case (PROCEDURE_ROUTERETURN):
				uniqueItemsForStatusUpdate = this.pdRouteReturns.getUniqueItemsForStatusUpdate(uniqueItemsLoadingID);
				break;
			case (PROCEDURE_INVOICELOSSCHARGE):
				uniqueItemsForStatusUpdate = this.pdUniqueItem.getUniqueItemsForStatusUpdate(uniqueItemsLoadingID);
				break;
			}
		}
		return createScanForCancellingStatusRouteReturn(uniqueItemsForStatusUpdate);
	}
	
	/***
	 * Method for deleting single smart barcodes and adjusting wearer inventory.
	 * 
	 * @param uniqueItemsToBeProcessed: DTO-s of single smart barcodes to be processed
	 */
	public void processSmartBarcodes(List<DTOUniqueItemToBeProcessedRouteReturns> uniqueItemsToBeProcessed) throws ServerArchipelException {
		for (DTOUniqueItemToBeProcessedRouteReturns dto : uniqueItemsToBeProcessed) {
			int updateRows = this.pdWearerInventory.updateWearerInventoryCircInventory(dto.getWearerInventoryID());
			// When no wearer inventory row is updated, the item is kept as a new non-unique item
			// instead.
			if (updateRows == 0) {
				createNonUniqueItem(dto);
			}
			// The unique item is removed in both cases, after the inventory has been adjusted.
			this.pdUniqueItem.remove(dto.getID());
		}
	}
	
	private void createNonUniqueItem(DTOUniqueItemToBeProcessedRouteReturns dto) throws ServerArchipelException {
		NonUniqueItem nonUniqueItem = new NonUniqueItem();
		nonUniqueItem.setIssueDate(dto.getIssueDate() != null ? dto.getIssueDate() : new Date(System.currentTimeMillis()));
		int sequenceNr = this.pdNonUniqueItem.getMaxSequenceForWearerInventory(dto.getWearerInventoryID());
		// Sequence numbers continue from the current maximum for the wearer inventory. For
		// example, a maximum of 4 gives 5.
		nonUniqueItem.setSequenceNumber(sequenceNr + 1);
		nonUniqueItem.setReasonCode(new ReasonCode(dto.getReasonCodeID()));
		nonUniqueItem.setWearerInventory(new WearerInventory(dto.getWearerInventoryID()));
		setFlag(dto, nonUniqueItem);
		nonUniqueItem.setSystemUserID(ServerSessionMgr.getCurrentSysUserID());
		nonUniqueItem.setTimestamp(new Timestamp(System.currentTimeMillis()));
		nonUniqueItem.setStartRentDate(Date.valueOf(LocalDate.now()));
		this.pdNonUniqueItem.create(nonUniqueItem);
	}

	/***
	 * Determines the flag of the created new non-unique item and sets the start date of the flag.
	 */
	private void setFlag(DTOUniqueItemToBeProcessedRouteReturns dto, NonUniqueItem nonUniqueItem) {
		Flag flag = null;
		Date flagStartDate = null;
		// Only the first matching rule sets the flag. A real wearer end date wins when the
		// inventory end date is still the maximum or not after it, then a real inventory end date,
		// then a replacement work order, then both dates at the maximum. If no rule matches, both
		// the flag and its start date stay null.
		if (!ABSServerUtils.isABSMaxDate(dto.getWearerEndDate()) && (ABSServerUtils.isABSMaxDate(dto.getWearerInventoryEndDate()) || ABSDateUtils.compareSQLDates(dto.getWearerEndDate(), dto.getWearerInventoryEndDate()) >= 0)) {
			flag = this.appServerCache.getAutoFlag(8);
			flagStartDate = dto.getWearerEndDate();
		} else if (!ABSServerUtils.isABSMaxDate(dto.getWearerInventoryEndDate())) {
			flag = this.appServerCache.getAutoFlag(24);
			flagStartDate = dto.getWearerInventoryEndDate();
		} else if (dto.getReplacementWorkOrderID() > 0) {
			flag = this.appServerCache.getAutoFlag(4);
			flagStartDate = Date.valueOf(LocalDate.now());
		} else if (ABSServerUtils.isABSMaxDate(dto.getWearerEndDate()) && ABSServerUtils.isABSMaxDate(dto.getWearerInventoryEndDate())) {
			flag = this.appServerCache.getAutoFlag(7);
			flagStartDate = Date.valueOf(LocalDate.now());
		}
		nonUniqueItem.setFlag(flag);
		nonUniqueItem.setFlagStartDate(flagStartDate);
	}

	/**
	 * For each uniqueItemID in the given list, cancel the return status by scanning a UI cancelreturnstatus, and reset the UI status.
	 * @return the number of records cancelled
	 */
	public int createScanForCancellingStatusRouteReturn(List<Long> uniqueItemsForStatusUpdate) throws ServerArchipelException {
		for (Long uniqueItemId	   : uniqueItemsForStatusUpdate) {
			this.pdUniqueItem.updateStatusToPreviousStatus(uniqueItemId);
			
			final UniqueItemNonPool ui = new UniqueItemNonPool(uniqueItemId);
			this.pdUniqueItem.load(ui);
			this.pdUniqueItemNonPool.load(ui);
			
			final Scan scan = ui.makeScan(this.session.toUserSession(), 0);
			if (hasSmartBarcodes && ui.getPrimaryID().length() == 10) {
				// For a 10-character barcode, the cancel scan is dated after the stay change by
				// the ID-code sequence number in seconds. For example, sequence 3 gives stay
				// change date + 3 s. Without a stay change date, the offset is taken from now.
				scan.setScanTimestamp(ui.getStayChangeDate() != null ? Timestamp.from(ui.getStayChangeDate().toInstant().plusSeconds(ui.getIdCodeSequenceNumber())) : Timestamp.valueOf(LocalDateTime.now().plusSeconds(ui.getIdCodeSequenceNumber())));
			}
			this.pdScan.create(scan);
		}
		return uniqueItemsForStatusUpdate != null ? uniqueItemsForStatusUpdate.size() : 0;
	
	}

	public void updateRouteControlReturnStatus(long routeControlID, int returnStatus, String waitForLock) throws ServerArchipelException {
		try {
			// The lock is taken before the status update. A busy route control is reported as a
			// message to try later.
			this.pdRouteControl.lockRouteControl(routeControlID, waitForLock);
			this.pdRouteControl.updateRouteControlReturnStatus(routeControlID, returnStatus);
	    } catch (ResourceBusyException e) {
	      throw new ServerArchipelException(this.res.getString("msgRouteBlockedTryLater"));
	    }
	}
	
}
