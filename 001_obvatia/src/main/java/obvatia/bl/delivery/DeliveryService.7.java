package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.Product;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainerType;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDProduct pdProduct;
	private IPDCustomer pdCustomer;
	private IPDDepartment pdDepartment;
	private IPDDistributionPoint pdDistributionPoint;	
	private IPDStop pdStop;	
	private IPDRouteControl pdRouteControl;
	private IPDProductListPerCustomer pdProductListPerCustomer;	
	private IPDContainer pdContainer;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDContainerScan pdContainerScan;
	private IPDPickedUpContainers pdPickedUpContainers;
	private IPDContainerType pdContainerType;	
	private IPDUniqueItem pdUniqueItem;
	private IPDReasonCode pdReasonCode;
	private IPDUniqueORPack pdUniqueORPack;
	
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * This method will check if for the bulk packing note that is linked to the normal packing notes 
	 * there was scanned a container in the packing note container page.
	 * If yes, then for all normal packing notes this newly scanned container will be copied.
	 * @param bulkPackingNote Id of the bulk packing note
	 * @throws ServerArchipelException
	 */
	public void copyContainerFromBulkPackingNoteToCPNs(long bulkPackingNote) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("bulkpackingnote", 1, bulkPackingNote, 9);
		
		ArrayList<PackingNote> all = pdPackingNote.getCollection(sc);
		PackingNoteContainer pnc = pdPackingNoteContainer.getPackingNoteContainerFromPN(bulkPackingNote);
		// If the bulk note has no container, nothing is copied, even when notes are linked to it.
		if (pnc != null) {
			pdPackingNoteContainer.loadInfo(pnc);
			
			for(PackingNote pnb : all) {
				// The same container object is reused for every note. Only its note ID changes
				// before each create.
				pnc.setPackingNoteID(pnb.getID());
				// This suppresses a container scan for each copied link.
				pnc.setCreateContainerScanAfterStore(false);
				pdPackingNoteContainer.create(pnc);			
			}
		}				
	}
	
	/**
	 * Gets packing sequence for delivery variation or for altered product.
	 * @param productID delivered product ID
	 * @return packing sequence
	 * @throws ServerArchipelException
	 */
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		int packingSequence = pdProduct.getPackingSequenceForDeliveryVariations(productID);
		// A negative value means no delivery variation sequence was found. The product's own
		// packing sequence is used instead.
		if(packingSequence < 0) {
			Product product = new Product(productID);
			pdProduct.loadInfo(product);
			packingSequence = product.getPackingSequence();
		}
		return packingSequence;
	}
	
	/**
	 * Creates the list of PackingNoteLines from list of PackingNotes.
	 * @param packingNotes
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
		List<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();
		for(PackingNote pn : packingNotes) {
			List<PackingNoteLine> packingNoteLinesCurrentPN = pdPackingNoteLine.loadALLForMultireadShipment(pn.getID());			
			for(PackingNoteLine pnl : packingNoteLinesCurrentPN) {
				// Each line is given its parent note, so callers can tell which note a line came
				// from once all lines are merged.
				pnl.setPackingNote(pn);
			}			
			packingNoteLines.addAll(packingNoteLinesCurrentPN);
		}		
		return packingNoteLines;
	}
	
	/**
	 * Stores PackingNoteContainer to DB from Packing Note List for multi read shipment
	 * and updates container.
	 * @param containerID
	 * @param bulkPackingNote
	 * @param packingNotes
	 * @throws ServerArchipelException 
	 */
	public void updateContainersForMultiReadPackingNotes(long containerID, PackingNote bulkPackingNote,
		List<PackingNote> packingNotes) throws ServerArchipelException {

		long transactionTypeID = 0;
		try {
			transactionTypeID = 540L;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		long stayID = 0;
		try {
			stayID = appServerCache.getStayID(2, 20, getSession().getLocale());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		if (bulkPackingNote != null) {
			createPackingNoteContainerIfNotExists(stayID, container, bulkPackingNote);
		}
		
		if (packingNotes != null) {
			// Notes are processed from last to first. Each newly linked note overwrites the
			// container's distribution point and last note number, so the first note in the list
			// that needed a link ends up on the stored container.
			for (int i = packingNotes.size() - 1; i >= 0; i--) {
				PackingNote pn = packingNotes.get(i);
				createPackingNoteContainerIfNotExists(stayID, container, pn);
			}
		}
		// Only one container scan is written per call, however many notes were linked, including
		// when none were new.
		ContainerScan cs = container.makeScan(getSession().toUserSession(),	transactionTypeID);
		cs.setDistributionPoint(container.getDistributionPoint());
		pdContainerScan.create(cs);
	}
	
	private void createPackingNoteContainerIfNotExists(long stayID, Container container, PackingNote pn) throws ServerArchipelException {
		// The existence check keeps one link per note and container. Calling this again for the
		// same pair creates nothing, does not touch the container and does not raise its shipment
		// count.
		if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(pn.getID(), container.getID())) {
			PackingNoteContainer packingNoteContainer = createPackingNoteContainer(pn, container);
			pdPackingNoteContainer.create(packingNoteContainer);
			updateContainerForPackingNoteMultiRead(container, pn, stayID);
		}
	}
	
	private PackingNoteContainer createPackingNoteContainer(PackingNote bulkPackingNote, Container container) throws ServerArchipelException {
		PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
		packingNoteContainer.setContainer(container);
		packingNoteContainer.setPackingNoteID(bulkPackingNote.getID());
		// Sequence numbers are counted per packing note, so each note numbers its containers on
		// its own.
		packingNoteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(bulkPackingNote.getID()));
		packingNoteContainer.setTareWeight(0d);
		packingNoteContainer.setGrossWeight(0d);
		packingNoteContainer.setSoilPortion(0d);
		packingNoteContainer.setWeightDecimals(0);
		// The store must not create its own container scan, because the caller writes a single
		// scan after all links are made.
		packingNoteContainer.setCreateContainerScanAfterStore(false);
		return packingNoteContainer;
	}
	
	private void updateContainerForPackingNoteMultiRead(Container container, PackingNote packingNote, long stayID) throws ServerArchipelException {
		// The container is reloaded because an earlier call in the same loop may already have
		// stored it. Without the reload, that stored state would be overwritten with stale fields.
		pdContainer.loadInfo(container);
		// The previous stay must be copied before the stay is replaced, or both would hold the new
		// stay.
		container.setPrevStay(container.getStay());
		container.setStay(new Stay(stayID));
		container.setStayChangeDate(new Timestamp(System.currentTimeMillis()));
		container.setLastOutScanDate(new Timestamp(System.currentTimeMillis()));
		container.setLastBusinessUnit(container.getBusinessUnit());
		container.setBusinessUnit(getSession().getCurrentBusinessUnit());
		if (container.getDistributionPoint() != null) {
			container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
		} else {
			container.setLastDistributionPoint(null);
		}
		// Each newly linked note counts as one shipment. For example, a bulk note plus three
		// notes, none linked yet, raise the count by 4.
		container.setNumberOfShipments(container.getNumberOfShipments() + 1);
		container.setLastNoteNumber(packingNote.getNoteNumber());
		// The distribution point is taken from the packing note being outscanned
		container.setDistributionPoint(packingNote.getDistributionPoint()); 
		pdContainer.store(container);
	}
	
	/**
	 * Returns true if at least one product on on packing note lines is uniquely
	 * coded/authorisation code.
	 * 
	 * @param packingNote
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
		List<PackingNoteLine> packingNoteLines = pdPackingNoteLine.loadAll(packingNote.getID());
		if (packingNoteLines != null) {
			for (PackingNoteLine pnl : packingNoteLines) {
				ProductListPerCustomer plpc =  pdProductListPerCustomer.getProductListPerCustomer(
						new java.sql.Date(System.currentTimeMillis()),
						packingNote.getCustomer().getID(),
						pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(),
						-1,
						false,
						true);
				// The product list entry is looked up for today's date, not the note's delivery
				// date. Lines with no entry are skipped. A null line list, or no uniquely coded
				// product, gives false.
				if (plpc != null && plpc.isCodeUniquely() ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Update all packing notes with bulk_packingNote = null
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		for(PackingNote pn : packingNotes){
			pdPackingNote.updatePackingNoteWithBulkPackingNoteNull(pn);
		}
	}
	
	/**
	 * Finds list of available customers for the picked up containers of the 
	 * attached route control.
	 * 
	 * @param routeControl
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		// A null route control is rejected before any lookup.
		if (routeControl == null) {
			throw new IllegalArgumentException();
		}
		
		List<Customer> customers = pdRouteControl.getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(routeControl);
		for(Customer c : customers) {
			pdCustomer.loadInfo(c);
		}
		return customers;
	}	

	/**
	 * Returns all available containers for the given route control and the selected customer.
	 * 
	 * @param routeControl
	 * @param customer
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException {
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForCustomer(routeControl, customer);
		return loadDetailsOnPickedUpContainers(pickedUpContainers);
	}
	
	/**
	 * Returns all available containers for the given route control.
	 * 
	 * @param routeControl
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForRouteControl(routeControl);		
		return loadDetailsOnPickedUpContainers(pickedUpContainers);		
	}	
	
	public List<PickedUpContainers> loadDetailsOnPickedUpContainers(List<PickedUpContainers> pickedUpContainers) throws ServerArchipelException {
		for(PickedUpContainers c : pickedUpContainers) {
			pdStop.load(c.getStop());
			pdContainerType.loadInfo(c.getContainerType());
			pdDistributionPoint.loadInfo(c.getDistributionPoint());
			pdDepartment.loadInfo(c.getDistributionPoint().getDepartment());
		}		
		return pickedUpContainers;
	}
	
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
		List<PickedUpContainers> pickedUpContainers = findPickedUpContainersForRouteControl(routeControl);
		
		// Pickups are seeded only when the route control has none. This keeps repeated
		// initialization from creating duplicates.
		if(pickedUpContainers == null || pickedUpContainers.isEmpty()) {
			pickedUpContainers = pdPickedUpContainers.findContainerPickupToAddToRouteControl(routeControl);
			for(PickedUpContainers p : pickedUpContainers) {
				pdPickedUpContainers.create(p);
			}
		}
	}
	
	public void disconnectORPack(PackingNoteLine pnl, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);
		// undo mode 1 cancels the whole pack, any other mode disconnects the pack and its content
		if (undoMode != 1) {
			// The delivered quantity drops by one for the pack itself. Its content items do not
			// lower it further.
			pdPackingNoteLine.updateDeliveredQty(true, -1, pnl.getID(), true);			
			disconnectORItem(pnl, uniqueItem);
			// The pack is disconnected before its content items. Each content item is loaded first
			// so its current state is used.
			List<UniqueItemNonPool> uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(uniqueItem.getID());			
			for (UniqueItemNonPool uiPackContent : uiListPackContent) {
				pdUniqueItem.load(uiPackContent);
				disconnectORItem(pnl, uiPackContent);
			}
		} else {
			long employeeID = getSession().getSysUserProfile().getEmployee().getID();
			long reasonCodeID = pdReasonCode.getReasonCodeForCancelORPacksForDN(false).getID();
			pdUniqueORPack.cancelPack(uniqueItem.getID(), reasonCodeID, employeeID, chargeNumber, 0);
		}		
	}
	
	public void disconnectORItem(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException {
		// The previous status and stay are restored before the cancelled transaction is written.
		pdUniqueItem.updateUniqueItemPreviousStatusAndStay(uniqueItem);
		pdUniqueItem.updateUniqueItemORPack(uniqueItem.getID());
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), pnl.getPackingNote().getID());
	}	
	
	/**
	 * When (at least) one packing note is no pre packing note, return false
	 * 
	 * @param packingNoteIDs
	 * @return
	 * @throws ServerArchipelException 
	 */
	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		// An empty list returns true. The loop stops at the first note that is not a pre packing
		// note.
		for (long pn : packingNoteIDs) {
			boolean isPrePacking = pdPackingNote.isPrePackingNote(pn);						
			if (!isPrePacking) {
				return false;
			}
		}
		return true;
	}
	
	public void undoOutscan(PackingNoteLine pnl, Long uniqueItemID) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);
		pnl.setPackingNote(pdPackingNote.loadInfoForErrorMessage(pnl.getPackingNote().getID()));
		
		// Only pool items get their last distribution point reset.
		if(uniqueItem.getPoolItem() == 1){
			pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);
		}							
		// The previous state is restored for pool items and for products whose pack type is 2.
		if(uniqueItem.getPoolItem() == 1 || (pnl.getProduct() != null && pnl.getProduct().getPackType() == 2)) {
			pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);
		}
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		// If the item is customer owned and the product charges washes only for customer owned
		// goods, the first argument of the delivered quantity update becomes false.
		boolean decreaseCOG = uniqueItem.isCustomerOwned() 
			&& pdProductListPerCustomer.isProductChargeWashOnlyForCog(pnl.getPackingNote().getDeliveryDate(), 
				pnl.getPackingNote().getCustomer().getID(), uniqueItem.getProduct().getID(), 
				uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		
		// The scanned quantity is lowered only while it is positive, so it never goes below zero.
		if (pnl.getScannedQty() > 0) {
			pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE", "PACKINGNOTELINE_ID", pnl.getID(), "SCANNEDQTY", -1);
		}
		int numberOfUpdatedDeliveryScans = restoreDeliveryScans(pnl.getPackingNote().getID(), uniqueItem);
		// The delivered quantity drops by the number of delivery scans restored. This is one when
		// scans were simply deleted.
		pdPackingNoteLine.updateDeliveredQty(!decreaseCOG, -numberOfUpdatedDeliveryScans, pnl.getID(), true);		
	}
	
	public void updateUniqueItemWashes(long uniqueItemID) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);		
		// Only the first character of the setting is used. 'O' always lowers the wash count. 'I'
		// lowers it only when the item's previous stay matches the looked-up stay.
		char countWashesAt = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0);
		long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
		if(countWashesAt == 'O' 
			|| (countWashesAt == 'I' && uniqueItem.getPrevStay().getID() == stayID)) {
			// The wash total is never lowered below zero.
			if(uniqueItem.getWashesTotal() > 0)
				pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() - 1);
		}
	}
	
	public void updateNoChargeQuantitiesOnPackingNoteLine(long packingNoteID, long uniqueItemID, PackingNoteLine packingNoteLine) throws ServerArchipelException {
		UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uniqueItemID);
		ProductListPerCustomer productListPerCustomer = 
				pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(new java.sql.Date(System.currentTimeMillis()), uniqueItem);
		DeliveryScan deliveryScan = pdDeliveryScan.getDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, uniqueItemID);
		pdPackingNoteLine.load(packingNoteLine);
		// Values 0, 1 and 3 are treated as wash-only charging for customer owned goods.
		boolean chargWashesOnly = (productListPerCustomer.getChargeWashesOnlyForCOG() == 0 ||
				productListPerCustomer.getChargeWashesOnlyForCOG() == 1 ||
				productListPerCustomer.getChargeWashesOnlyForCOG() == 3);
		java.sql.Date pnDeliveryDate = pdPackingNote.getDeliveryDate(packingNoteID);
		boolean decreaseNoChargeSeason = 
			!pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(
				pnDeliveryDate, 
				productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), 
				productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID(), ABSDateUtils.getWeekNumber(pnDeliveryDate));
		
		// Without a delivery scan, no counter changes, but the reloaded line is still stored.
		if(deliveryScan != null) {
			if(!deliveryScan.isChargeWashing()) {
				if(uniqueItem.isCustomerOwned() && chargWashesOnly) {
					// Each no-charge counter is lowered by one at most and never below zero.
					if(packingNoteLine.getNoChargeFirstIssueCog() > 0)
						packingNoteLine.setNoChargeFirstIssueCog(packingNoteLine.getNoChargeFirstIssueCog() - 1);
				}
				else {
					if(packingNoteLine.getNoChargeFirstIssue() > 0)
						packingNoteLine.setNoChargeFirstIssue(packingNoteLine.getNoChargeFirstIssue() - 1);
				}
			}
			else {
				// The active season counter is lowered only when the product is not in an active
				// season of charged washings for the note's delivery week.
				if(decreaseNoChargeSeason)
					if(packingNoteLine.getNoChargeActiveSeason() > 0)
						packingNoteLine.setNoChargeActiveSeason(packingNoteLine.getNoChargeActiveSeason() - 1);
			}
		}
		pdPackingNoteLine.store(packingNoteLine);
	}		
	
	public int restoreDeliveryScans(long packingNoteID, UniqueItem uniqueItem) throws ServerArchipelException {
		boolean existsWearerEmploymentForDeliveryScan = pdDeliveryScan.existsWearerEmploymentForDeliveryScan(uniqueItem.getID(), packingNoteID);		
		// The default is 1, the count used when the scans are deleted instead of restored.
		int numberOfUpdatedDeliveryScans = 1;
		
		if(existsWearerEmploymentForDeliveryScan) {
			// Duplicates are removed first, so the restore count reflects distinct scans only.
			pdDeliveryScan.deleteDeliveryscanDuplicates(packingNoteID, uniqueItem.getID());						
			numberOfUpdatedDeliveryScans = pdDeliveryScan.restoreAllForCancelPackingNote(packingNoteID, uniqueItem.getID());			
		}
		else {
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), packingNoteID);			
		}		
		return numberOfUpdatedDeliveryScans;
	}	
}
