package obvatia.bl.scan;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDPlantDeptPerCustAct;
import obvatia.dal.customer.IPDPlantDeptPerCustActDept;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemEmblem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dto.DTONumber2;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

/** The steps of scanning garments in and out; one instance per scanning session. */
@Service
@Scope("prototype")
public class ScanProcedures
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private AppServerCache appServerCache;
	private UniqueItemLoadService uniqueItemLoadService;
	private IPDUniqueItem pdUniqueItem;
	private IPDScan pdScan;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDAutomaticFlag pdAutomaticFlag;
	private IPDIssueHistory pdIssueHistory;
	private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
	private IPDUniqueItemEmblem pdUniqueItemEmblem;
	private IPDDeliveryScan pdDeliveryScan;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDBatchJobContent pdBatchJobContent;
	private IPDGarmentSalesHistory pdGarmentSalesHistory;
	private obvatia.dal.garment.IPDWearerInventory pdWearerInventory;
	private obvatia.dal.customer.IPDProductListPerCustomer pdProductListPerCustomer;
	private obvatia.dal.customer.IPDResidualValueScheme pdResidualValueScheme;
	private IPDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	private IPDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	private obvatia.bl.contract.ContractService contractService;

	/** Unique item status codes (status type UI) and transaction types of the scans made here. */
	public static final String STATUS_IN_CIRCULATION = "20";
	/**
	 * Codes, not ids: statusID turns them into ids through the cache for the session's locale.
	 */
	public static final String STATUS_IN_STOCK = "10";
	public static final String STATUS_RAGGED = "40";
	public static final long TRANSACTION_INSCAN = 1L;
	public static final long TRANSACTION_OUTSCAN = 2L;
	public static final long TRANSACTION_ISSUE = 50L;
	public static final long TRANSACTION_RAG = 42L;
	public static final long TRANSACTION_RETURN_TO_STOCK = 65L;

	/** The unique items this run is working on, by id and by id code. */
	private final Map<Long, UniqueItem> currentItemsByID = new HashMap<>();
	private final Map<String, UniqueItem> currentItemsByCode = new HashMap<>();
	private SortingColor lastSortingColor;

	private PlantProcess plantProcess;
	private int deliveryDetermination;

	/**
	 * Prepares the procedures for a run, in the plant process when one runs them (null outside a
	 * plant process): reads the delivery determination setting, the plant's own value in a plant
	 * process, else the system's value; a setting that can't be read counts as 0.
	 */
	public void initialize(PlantProcess plantProcess) throws ServerArchipelException
	{
		this.plantProcess = plantProcess;
		try
		{
			// The plant's own setting is read only when the plant process has a plant; otherwise
			// the system-wide value.
			if ( plantProcess != null && plantProcess.getPlant() != null )
				deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "DELIVERYDETERMINATION");
			else
				deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		}
		catch (ServerArchipelException ex)
		{
			// A failed read does not stop the run: 0 means planning from the delivery schemes.
			deliveryDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATION error reading systemsetting");
		}
	}

	/** The DELIVERYDETERMINATION setting read by initialize: 0 plans from the delivery schemes, 1 from the unique item routes. */
	public int getDeliveryDetermination()
	{
		return deliveryDetermination;
	}

	private Session session()
	{
		return ServerSessionMgr.getCurrentSession();
	}

	private long statusID(String code) throws ServerArchipelException
	{
		// Every call resolves the code again for the current session's locale.
		return appServerCache.getStatusID("UI", code, session().getLocale());
	}

	// ----- the items of this run

	/** Keeps the item as one this run works on, by id and id code. */
	public void addUI(UniqueItem ui)
	{
		if ( ui == null )
			return;
		// A later put of the same id replaces the earlier object, so lookups see the latest one
		// added.
		currentItemsByID.put(ui.getID(), ui);
		if ( ui.getPrimaryID() != null )
			currentItemsByCode.put(ui.getPrimaryID(), ui);
	}

	/** Releases the item from this run. */
	public void removeUI(UniqueItem ui)
	{
		if ( ui == null )
			return;
		// The code entry is removed by the item's current id code.
		currentItemsByID.remove(ui.getID());
		if ( ui.getPrimaryID() != null )
			currentItemsByCode.remove(ui.getPrimaryID());
	}

	/** The item of this run with the id code; else the item of the code in the session's business unit, then kept for the run; null if none. */
	public UniqueItem getCurrentUniqueItem(String idCode) throws ServerArchipelException
	{
		UniqueItem ui = currentItemsByCode.get(idCode);
		if ( ui == null )
		{
			// The search is limited to the session's current business unit; the row found only
			// supplies the id, and the full item is loaded next.
			UniqueItem found = pdUniqueItem.getUniqueItemByIDCode(session().getCurrentBusinessUnit().getID(), idCode);
			if ( found != null )
			{
				ui = uniqueItemLoadService.getUniqueItem(found.getID());
				addUI(ui);
			}
		}
		return ui;
	}

	/** The item of this run with the id; else loaded and kept for the run. */
	public UniqueItem getCurrentUniqueItem(long uniqueItemID) throws ServerArchipelException
	{
		UniqueItem ui = currentItemsByID.get(uniqueItemID);
		// An id of 0 or less is never loaded; the result is then null unless the map holds it.
		if ( ui == null && uniqueItemID > 0 )
		{
			ui = uniqueItemLoadService.getUniqueItem(uniqueItemID);
			addUI(ui);
		}
		return ui;
	}

	/** The item of the id code in the business unit (-1: any business unit), not ragged when checkRag. */
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean checkRag) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueItemByIDCode(businessUnitID, idCode, checkRag);
	}

	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID,
			boolean loadAlsoStatusCode) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueItemByIDCode(businessUnitID, idCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode);
	}

	/** The item of the id code in the business unit, loaded with all its data for an out scan; null if there is none. */
	public UniqueItem getUniqueItemForOutScan(long businessUnitID, String idCode) throws ServerArchipelException
	{
		// checkRag true: a ragged item is not found, so null is returned.
		UniqueItem found = pdUniqueItem.getUniqueItemByIDCode(businessUnitID, idCode, true);
		return found == null ? null : getCurrentUniqueItem(found.getID());
	}

	/**
	 * The non-pool item of the id code in unique stock (status in stock) that may be issued to the
	 * customer: stock of nobody or of the customer, its debtor, master account or common
	 * customers; null when the code is no such item, a ScanException when it is another customer's.
	 */
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long debtorID, long masterAccountID,
			long commonCustomerID, long commonCustomerID2, boolean checkRag, boolean forSales, int maxStatusCode) throws ServerArchipelException, ScanException
	{
		UniqueItem found = pdUniqueItem.getUniqueItemByIDCode(session().getCurrentBusinessUnit().getID(), idCode, checkRag);
		if ( found == null )
			return null;
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(found.getID());
		// Pool items and items of any status but in stock give null, not an exception; the status
		// is compared by id, resolved from the code.
		if ( !(ui instanceof UniqueItemNonPool) || ui.getStatus() == null || ui.getStatus().getID() != statusID(STATUS_IN_STOCK) )
			return null;
		// -1 when the item has no related customer, so stock of nobody passes the owner check
		// below.
		long owner = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1;
		// The owner passes when it matches any of the five ids; only a positive owner matching
		// none of them throws.
		if ( owner > 0 && owner != customerID && owner != debtorID && owner != masterAccountID && owner != commonCustomerID
				&& owner != commonCustomerID2 )
			throw new ScanException("The item " + idCode + " in stock belongs to another customer");
		return (UniqueItemNonPool) ui;
	}

	/** The scan info of the id code (packContentsID -1: not as pack contents); null when the customer is given and the item is of another customer. */
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode, int packageType, long packContentsID, long customerID)
			throws ServerArchipelException
	{
		// pool and wearer's items alike (3); the pack contents are checked only for a pack contents row
		UniqueItemScanInfo info = pdUniqueItem.getUniqueItemInfoForScanInPack(idCode, packageType, packContentsID, (byte) 3, false, -1, -1, packContentsID > 0);
		// The item is kept when the customer is its customer or its related customer; an id of 0
		// or less on either side skips the check.
		if ( info != null && customerID > 0 && info.getCustomerID() > 0 && info.getCustomerID() != customerID
				&& info.getRelatedCustomerID() != customerID )
			return null;
		return info;
	}

	// ----- plant department

	/** Throws when the item's customer activity is not processed by the session's plant department (department exceptions first). */
	public void validatePlantDeptForBatchJobAndInternalCalc(CollectionForPlantDeptValidation validationIDs) throws ServerArchipelException
	{
		// Department exceptions win: the customer activity's departments are read only when there
		// are no exceptions. When both lists are empty the check below always throws.
		List<Long> plantDepartmentIDs = pdPlantDeptPerCustActDept.getInternalPlantDepartmentExceptionsIDs(validationIDs);
		if ( plantDepartmentIDs.isEmpty() )
			plantDepartmentIDs = pdPlantDeptPerCustAct.getInternalPlantDepartmentIDs(validationIDs);
		if ( !plantDepartmentIDs.contains(validationIDs.getPlantDepartmentID()) )
			throw new ServerArchipelException("The item is not processed by plant department " + validationIDs.getPlantDepartmentID());
	}

	public boolean isScanByRoute()
	{
		// Only the value 1 plans by route; any other value, also an unknown one, counts as not by
		// route.
		return deliveryDetermination == 1;
	}

	// ----- scans

	/**
	 * Processes a scan of the item: out scan types (2, and 95 the delivery out scan) send it out,
	 * every other type is an in scan recorded under that type as transaction type. Not accepted
	 * scans only record the scan. Returns the item and its scan (the delivery scan of an out scan).
	 */
	public ArrayList processScan(long uniqueItemID, ArrayList scanFlags, int scanType, boolean accept, String cleanroomBatchNumber,
			Date inscanDate, long qualityTestTypeID, long pickListID, int outscanNo, int outscanNoDelivery, Date outscanDate,
			long outgoingRouteID, Date outgoingRouteDate, long outgoingStopID, CleanroomBatch cleanroomBatch, String container,
			double productWeight, long sterilizationDate, long distributionPointForPool, long deliveryLoadID) throws ServerArchipelException
	{
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		ArrayList result = new ArrayList();
		result.add(ui);
		// 2 is TRANSACTION_OUTSCAN; 95 is the delivery out scan and takes the same path.
		if ( scanType == TRANSACTION_OUTSCAN || scanType == 95 )
		{
			// Set before the out scan because outScan copies the item's last out route onto the
			// scan.
			if ( outgoingRouteID > 0 && ui.getUniqueItemRoute() != null )
			{
				ui.getUniqueItemRoute().setLastOutRoute(new Route(outgoingRouteID));
				ui.getUniqueItemRoute().setLastOutDate(outgoingRouteDate);
			}
			// issue false: the status of the item is left as it is.
			result.add(processOutScan(ui, scanFlags, accept, false, scanType, outscanNoDelivery));
		}
		else
		{
			// A scan type of 0 or less is recorded as an ordinary in scan (type 1).
			result.add(inScan(ui, accept, cleanroomBatchNumber, container, scanType > 0 ? scanType : TRANSACTION_INSCAN, inscanDate));
		}
		return result;
	}

	/** The in scan: the item is back in the plant (washed once more) and the scan is recorded; a not accepted scan only records the scan. */
	public Scan processInScan(UniqueItem ui, ArrayList scanFlags, boolean accept, String cleanroomBatchNumber, String container,
			double productWeight) throws ServerArchipelException
	{
		return inScan(ui, accept, cleanroomBatchNumber, container, TRANSACTION_INSCAN, null);
	}

	/** The in scan with the transaction type of the scan, at the scan date when one is given. */
	private Scan inScan(UniqueItem ui, boolean accept, String cleanroomBatchNumber, String container, long transactionTypeID, Date scanDate)
			throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The scan is made before the item changes; a given scan date replaces only the scan's
		// timestamp, while the item's dates take the current time.
		Scan scan = ui.makeScan(session(), transactionTypeID);
		if ( scanDate != null )
			scan.setScanTimestamp(new Timestamp(scanDate.getTime()));
		// The cleanroom batch number wins over the container when both are given.
		scan.setBatchnumber(cleanroomBatchNumber != null ? cleanroomBatchNumber : container);
		if ( accept )
		{
			ui.setLastInScanDate(now);
			ui.setLastScanDate(now);
			// Each accepted in scan adds exactly one wash.
			ui.setWashesTotal(ui.getWashesTotal() + 1);
			pdUniqueItem.store(ui);
		}
		// The scan is created for accepted and not accepted scans alike.
		pdScan.create(scan);
		return scan;
	}

	/** The cleanroom pack-out scan of the item: an in scan recorded under the cleanroom batch number. */
	public void processCleanroomPackoutScan(UniqueItem ui, ArrayList scanFlags, boolean accept, String cleanroomBatchNumber)
			throws ServerArchipelException
	{
		processInScan(ui, scanFlags, accept, cleanroomBatchNumber, null, 0);
	}

	/**
	 * The out scan: the item leaves the plant for its customer; the scan (transaction type) and a
	 * delivery scan of the business unit are recorded. A not accepted scan only records the scan
	 * and gives no delivery scan.
	 */
	public DeliveryScan processOutScan(UniqueItem ui, ArrayList scanFlags, boolean accept, boolean issue, long transactionTypeID,
			int outscanNoDelivery) throws ServerArchipelException
	{
		// -1: no reason code on the scan.
		return outScan(ui, accept, issue, transactionTypeID, outscanNoDelivery, -1);
	}

	/** The out scan, under the reason code when one is given (positive). */
	private DeliveryScan outScan(UniqueItem ui, boolean accept, boolean issue, long transactionTypeID, int outscanNoDelivery, long reasonCodeID)
			throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Scan scan = ui.makeScan(session(), transactionTypeID);
		if ( reasonCodeID > 0 )
			scan.setReasonCode(new ReasonCode(reasonCodeID));
		// The scan takes the route as it stands on the item now, so callers set a new last out
		// route before calling.
		if ( ui.getUniqueItemRoute() != null )
			scan.setRoute(ui.getUniqueItemRoute().getLastOutRoute());
		// Created before the accept check, so a not accepted scan is still recorded.
		pdScan.create(scan);
		if ( !accept )
			return null;
		ui.setLastOutScanDate(now);
		ui.setLastScanDate(now);
		// what an undo of the out scan (DeliveryService.undoOutscan) restores
		ui.setPrevStay(ui.getStay());
		// A pool item keeps its current distribution point as the last one; an id of 0 or less
		// leaves none.
		if ( ui instanceof UniqueItemPool )
			((UniqueItemPool) ui).setLastDistributionPointLink(ui.getDistributionPointID() > 0 ? new DistributionPointLink(ui.getDistributionPointID()) : null);
		// Only an issue changes the status; a plain out scan keeps it.
		if ( issue )
			ui.setStatus(new Status(statusID(STATUS_IN_CIRCULATION)));
		// The item is stored before its delivery scan is created.
		pdUniqueItem.store(ui);
		DeliveryScan ds = new DeliveryScan();
		ds.setBusinessUnit(session().getCurrentBusinessUnit());
		ds.setUniqueItemLink(new UniqueItemLink(ui.getID()));
		ds.setCustomerLink(ui.getCustomer() != null ? new CustomerLink(ui.getCustomer().getID()) : null);
		ds.setDistributionPointLink(ui.getDistributionPointID() > 0 ? new DistributionPointLink(ui.getDistributionPointID()) : null);
		ds.setProductLink(ui.getProduct() != null ? new obvatia.bl.product.ProductLink(ui.getProduct().getID()) : null);
		ds.setSizeDefinitionLink(ui.getSizeDefinition() != null ? new obvatia.bl.product.SizeDefinitionLink(ui.getSizeDefinition().getID()) : null);
		ds.setFinishingMethod(ui.getFinishingMethod());
		if ( ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null )
			ds.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) ui).getWearerEmployment().getID()));
		ds.setPlannedDeliveryDate(ui.getPlannedDeliveryDate());
		ds.setScanStation(session().getWorkstationCode());
		ds.setScanTimeStamp(now);
		ds.setOutscanNoDelivery(outscanNoDelivery);
		// The id comes back from the create and is put on the returned object.
		ds.setID(pdDeliveryScan.create(ds));
		return ds;
	}

	/** The out scan of an issue (issue true) or delivery, with the reason code of the scan when given. */
	public DeliveryScan processOutScan(UniqueItem ui, ArrayList scanFlags, boolean accept, boolean issue, PackingNoteLine packingNoteLine,
			PackingNote packingNote, long customerID, boolean updateItem, int outscanNoDelivery, Route route, boolean fromDeliveryNote,
			Date deliveryDate, long reasonCodeID, int dummy) throws ServerArchipelException
	{
		// As in processScan: the route is set before the scan so the scan carries it.
		if ( route != null && ui.getUniqueItemRoute() != null )
		{
			ui.getUniqueItemRoute().setLastOutRoute(route);
			ui.getUniqueItemRoute().setLastOutDate(deliveryDate);
		}
		DeliveryScan ds = outScan(ui, accept, issue, TRANSACTION_OUTSCAN, outscanNoDelivery, reasonCodeID);
		// The packing note goes on in a second write, after the delivery scan has its id.
		if ( ds != null && packingNote != null )
		{
			ds.setPackingNote(packingNote);
			pdDeliveryScan.store(ds);
		}
		return ds;
	}

	/**
	 * The out scan of the item on the packing note line: the delivery scan for the customer and the
	 * note's distribution point, the line's counts kept, the note's status kept when it changed; the
	 * delivery scans by packing note line with the labels to print (none here).
	 */
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uniqueItemID, List scanFlags, boolean accept, long customerID,
			PackingNoteLine packingNoteLine, boolean statusChanged, long transactionTypeID, boolean updateItem, Route route, Date deliveryDate,
			String batchNumber, String container, PackingNote packingNote, boolean checkFlags) throws ServerArchipelException
	{
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		// The flag list is copied into a new list; outscanNoDelivery is always 0 on this path.
		DeliveryScan ds = processOutScan(ui, scanFlags != null ? new ArrayList(scanFlags) : null, accept, false, transactionTypeID, 0);
		if ( ds != null && packingNote != null )
		{
			ds.setPackingNote(packingNote);
			// The customer and distribution point of the packing note replace the ones outScan
			// took from the item; the customer only when customerID is positive.
			if ( customerID > 0 )
				ds.setCustomerLink(new CustomerLink(customerID));
			if ( packingNote.getDistributionPoint() != null )
				ds.setDistributionPointLink(new DistributionPointLink(packingNote.getDistributionPoint().getID()));
			pdDeliveryScan.store(ds);
		}
		if ( packingNoteLine != null )
			pdPackingNoteLine.store(packingNoteLine);
		// When statusChanged is true the packing note must have a status, which is dereferenced
		// here.
		if ( statusChanged && packingNote != null )
			pdPackingNote.updatePackingNoteStatus(packingNote.getID(), packingNote.getStatus().getID());
		HashMap<Long, ArrayList<PrintQueue>> result = new HashMap<>();
		// The key is -1 without a packing note line; the value is always an empty list.
		result.put(packingNoteLine != null ? packingNoteLine.getID() : -1L, new ArrayList<PrintQueue>());
		return result;
	}

	/** The delivery scan of an item packed for a cleanroom batch on the packing note. */
	public DeliveryScan createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNumber, UniqueItem ui, long customerID)
			throws ServerArchipelException
	{
		DeliveryScan ds = new DeliveryScan();
		ds.setBusinessUnit(session().getCurrentBusinessUnit());
		ds.setUniqueItemLink(new UniqueItemLink(ui.getID()));
		ds.setCustomerLink(new CustomerLink(customerID));
		ds.setPackingNote(packingNote);
		ds.setScanTimeStamp(new Timestamp(System.currentTimeMillis()));
		ds.setCleanroomBatchNumber(batchNumber);
		ds.setID(pdDeliveryScan.create(ds));
		return ds;
	}

	/** Undoes the sort batch out scan of the item with the outscan code: its delivery scans go, its stay goes back; 0 when undone, -1 when the code is unknown. */
	public int undoOutscanSortBatch(String outscanNo, int outscanNoDelivery) throws ServerArchipelException
	{
		long uniqueItemID = pdUniqueItem.getUniqueItemID(outscanNo, false);
		// An id of 0 or less means the code is unknown.
		if ( uniqueItemID <= 0 )
			return -1;
		UniqueItem ui = getCurrentUniqueItem(uniqueItemID);
		// All delivery scans of the item are deleted, not only those of one out scan.
		pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(ui.getID(), -1);
		if ( ui.getPrevStay() != null )
			ui.setTimestamp(pdUniqueItem.updateStayStatus(ui.getID(), ui.getPrevStay().getID(), true));
		return 0;
	}

	/** The outgoing route of the item: the return route of its distribution point for the next pick-up. */
	public void calculateOutgoingRoute(UniqueItemNonPool ui) throws ServerArchipelException
	{
		// Fills an empty last out route from the last in route; an existing last out route is
		// never overwritten.
		if ( ui.getUniqueItemRoute() != null && ui.getUniqueItemRoute().getLastOutRoute() == null && ui.getUniqueItemRoute().getLastInRoute() != null )
			ui.getUniqueItemRoute().setLastOutRoute(ui.getUniqueItemRoute().getLastInRoute());
	}

	// ----- flags

	/** The flag linked to the automatic flag (e.g. 11 missing emblem); null when none is linked. */
	public Flag getAutomaticFlag(int automaticFlagID) throws ServerArchipelException
	{
		long flagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(automaticFlagID);
		// An id of 0 or less means no flag is linked.
		return flagID > 0 ? new Flag(flagID) : null;
	}

	/** Puts the automatic flag (e.g. 11, max washes) on the item when it is linked to a flag and the item has it not yet; true when put. */
	public boolean attachMaxXXWashesFlag(long uniqueItemID, int automaticFlagID) throws ServerArchipelException
	{
		Flag flag = getAutomaticFlag(automaticFlagID);
		// No second automatic flag of the same kind; false also when no flag is linked.
		if ( flag == null || pdUniqueItemFlag.existsAutomaticFlagForUnique(automaticFlagID, uniqueItemID) )
			return false;
		// The flag starts today, with no remark.
		pdUniqueItemFlag.addUniqueItemFlagRA(uniqueItemID, flag.getID(), new Date(System.currentTimeMillis()), null);
		return true;
	}

	/** The active flags of the item as they are now in the database (the dialog's own selection is applied by the caller). */
	public List getAndRefreshUniqueItemFlagsPerDialogWithinTrans(long uniqueItemID, int dialogID) throws ServerArchipelException
	{
		List<UniqueItemFlag> flags = pdUniqueItemFlag.loadAll(uniqueItemID, true);
		// Only an item already in this run gets its flags replaced; nothing is loaded otherwise.
		UniqueItem ui = currentItemsByID.get(uniqueItemID);
		if ( ui != null )
			ui.setAllUniqueItemActiveFlags(new ArrayList<>(flags));
		return new ArrayList(flags);
	}

	// ----- issue

	/** The pool item issue: the stock item of the id code (or id) goes to the customer of the work order; returns the item. */
	public ArrayList issuePoolItem(boolean isDirectIssue, long workOrderID, long customerID, long productID, long sizeDefinitionID,
			long finishingMethodID, long reasonCodeID, long requestedQualityGradeID, long issuedQualityGradeID, String primaryID,
			long codeLabelLayoutID, ArrayList processedEmblems, Date endDateFullRent, boolean customerOwnedStock, boolean customerRelatedStock,
			BusinessUnit businessUnit, Supplier supplier, long codeLabelPrinterID, long uniqueItemID, boolean calledFromReceiveItemsFromPO,
			PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, Date missingFlagDate,
			String missingFlagRemark, WorkOrderLine workOrderLine, DistributionPoint distributionPoint, boolean itemWillBeSold,
			String secondaryID, long[] fabricCharges) throws ServerArchipelException
	{
		// The id wins over the id code; a lookup by code may load the item and keep it for the
		// run. With neither found, a new pool item is made.
		UniqueItem ui = uniqueItemID > 0 ? getCurrentUniqueItem(uniqueItemID) : primaryID != null ? getCurrentUniqueItem(primaryID) : null;
		Date today = new Date(System.currentTimeMillis());
		boolean created = ui == null;
		if ( created )
		{
			ui = new UniqueItemPool();
			ui.setPrimaryID(primaryID);
			ui.setSecondaryID(secondaryID);
			// 1 marks a pool item; a non-pool item gets 2 when issued.
			ui.setPoolItem(1);
			ui.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
			ui.getUniqueItemFixedInfo().setPurchaseDate(today);
			ui.getUniqueItemFixedInfo().setSupplier(supplier);
			ui.getUniqueItemFixedInfo().setPurchaseOrderLine(purchaseOrderLine);
		}
		ui.setProduct(new Product(productID));
		ui.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		ui.setFinishingMethod(finishingMethodID > 0 ? new FinishingMethod(finishingMethodID) : null);
		ui.setCustomer(customerID > 0 ? new Customer(customerID) : null);
		// A related customer only for customer related stock that has a customer.
		ui.setRelatedCustomer(customerRelatedStock && customerID > 0 ? new Customer(customerID) : null);
		// An item that will be sold counts as customer owned.
		ui.setCustomerOwned(customerOwnedStock || itemWillBeSold);
		ui.setBusinessUnit(businessUnit);
		// Only a pool item takes the distribution point; an existing non-pool item found by id or
		// code keeps its own.
		if ( ui instanceof UniqueItemPool )
			((UniqueItemPool) ui).setDistributionPoint(distributionPoint);
		ui.setReplacementPrice(replacementPrice);
		ui.setStatus(new Status(statusID(STATUS_IN_CIRCULATION)));
		ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		UniqueItemFixedInfo uifi = ui.getUniqueItemFixedInfo();
		uifi.setReasonCode(new ReasonCode(reasonCodeID));
		uifi.setQualityGrade(new QualityGrade(issuedQualityGradeID));
		uifi.setEndDateFullRent(endDateFullRent);
		uifi.setIssuedByWorkOrder(workOrderID > 0 ? new WorkOrder(workOrderID) : null);
		// The first issue date is set once; the last issue date and the count change on every
		// issue, e.g. a third issue keeps the first date and the count goes from 2 to 3.
		if ( uifi.getFirstIssueDate() == null )
			uifi.setFirstIssueDate(today);
		uifi.setLastIssueDate(today);
		uifi.setNumberOfIssues(uifi.getNumberOfIssues() + 1);
		// A new item is created and gets its id here; addUI comes after it, because the map is
		// keyed by that id.
		if ( created )
			ui.setID(pdUniqueItem.create(ui));
		else
			pdUniqueItem.store(ui);
		addUI(ui);
		// The missing flag needs the item's id, so it follows the create or store.
		if ( putMissingFlag )
			putMissingFlag(ui.getID(), missingFlagDate, missingFlagRemark);
		pdScan.create(ui.makeScan(session(), TRANSACTION_ISSUE));
		ArrayList result = new ArrayList();
		result.add(ui);
		return result;
	}

	/** Issues a non-pool unique item from a purchase order receipt or stock (no purchase order line, no product list line). */
	public List issueNonPoolUniqueItem(boolean issueDirect, WearerInventory wearerInventory, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, WearerEmployment wearerEmployment, long workOrderID, BusinessUnit processBusinessUnit,
			Date deliveryDate, Route route, int startRentFrom, Date startDateFullRent, Date endDateFullRent, ReasonCode reasonCode,
			Date flagStartDate, Supplier supplier, Currency currency, Customer relatedCustomer, boolean itemWillBeSold,
			boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade, int garmentSequenceNumber, boolean fromWorkOrder,
			UniqueItemNonPool uniqueItem, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID,
			long codeLabelPrinterID, long nameLabelPrinterID, boolean fromUniqueStock, boolean issueAsLeaseItem, double replacementPrice,
			boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize,
			WorkOrderLine workOrderLine, boolean issueCustomerOwned, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue,
			List uiFlagMissingModifications, int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, List<QualityGrade> cachedQualityGrades)
			throws ServerArchipelException
	{
		return issueNonPoolUniqueItem(issueDirect, wearerInventory, product, sizeDefinition, finishingMethod, wearerEmployment, workOrderID,
				processBusinessUnit, deliveryDate, route, startRentFrom, startDateFullRent, endDateFullRent, reasonCode, flagStartDate, supplier,
				currency, relatedCustomer, itemWillBeSold, itemFreeOfCharge, qualityGrade, requestedGrade, garmentSequenceNumber, fromWorkOrder,
				uniqueItem, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
				fromUniqueStock, false, null, issueAsLeaseItem, replacementPrice, putMissingFlag, missingFlagDate, missingFlagRemark,
				substProduct, substSize, workOrderLine, issueCustomerOwned, updateUniqueItemsProductSize, calledFromDirectIssue,
				uiFlagMissingModifications, optionSelected, stopID, dtoPhaseInQty, null, cachedQualityGrades);
	}

	/**
	 * Issues the non-pool unique item to the wearer: the item gets the wearer's inventory line,
	 * product, size and finishing method (or the substitute's), the customer, the in circulation
	 * status, the rent start (today when startRentFrom is 1, else the delivery date) and end; a new
	 * item is created, a known one stored. Its issue history is created. Returns the item and the
	 * issue history.
	 */
	public List issueNonPoolUniqueItem(boolean issueDirect, WearerInventory wearerInventory, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, WearerEmployment wearerEmployment, long workOrderID, BusinessUnit processBusinessUnit,
			Date deliveryDate, Route route, int startRentFrom, Date startDateFullRent, Date endDateFullRent, ReasonCode reasonCode,
			Date flagStartDate, Supplier supplier, Currency currency, Customer relatedCustomer, boolean itemWillBeSold,
			boolean itemFreeOfCharge, QualityGrade qualityGrade, QualityGrade requestedGrade, int garmentSequenceNumber, boolean fromWorkOrder,
			UniqueItemNonPool uniqueItem, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID,
			long codeLabelPrinterID, long nameLabelPrinterID, boolean fromUniqueStock, boolean calledFromReceiveItemsFromPO,
			PurchaseOrderLine purchaseOrderLine, boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, Date missingFlagDate,
			String missingFlagRemark, SubstituteProduct substProduct, SubstituteSize substSize, WorkOrderLine workOrderLine,
			boolean issueCustomerOwned, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, List uiFlagMissingModifications,
			int optionSelected, long stopID, DTONumber2 dtoPhaseInQty, ProductListPerCustomer productListPerCustomer,
			List<QualityGrade> cachedQualityGrades) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// Today when startRentFrom is 1 or no delivery date is given, else the delivery date.
		Date inCircDate = startRentFrom == 1 || deliveryDate == null ? today : deliveryDate;
		// wearerEmployment must not be null; without a wearer the item gets no customer.
		Customer customer = wearerEmployment.getWearer() != null ? wearerEmployment.getWearer().getCustomer() : null;
		uniqueItem.setWearerInventory(wearerInventory);
		uniqueItem.setWearerEmployment(wearerEmployment);
		uniqueItem.setLastWearerEmpLink(new WearerEmploymentLink(wearerEmployment.getID()));
		// A substitute's product and size go on the item; the product and size asked for go on the
		// issue history as its substitute fields.
		uniqueItem.setProduct(substProduct != null ? substProduct.getProduct() : product);
		uniqueItem.setSizeDefinition(substSize != null ? substSize.getSize() : sizeDefinition);
		uniqueItem.setFinishingMethod(finishingMethod);
		uniqueItem.setCustomer(customer);
		uniqueItem.setRelatedCustomer(relatedCustomer);
		uniqueItem.setCustomerOwned(issueCustomerOwned || itemWillBeSold);
		uniqueItem.setBusinessUnit(processBusinessUnit);
		uniqueItem.setPoolItem(2);
		uniqueItem.setGarmentSequenceNumber(garmentSequenceNumber);
		uniqueItem.setStartRentFrom(startRentFrom);
		uniqueItem.setReplacementPrice(replacementPrice);
		uniqueItem.setStatus(new Status(statusID(STATUS_IN_CIRCULATION)));
		uniqueItem.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		// Existing fixed info is kept; the purchase date is set only when it is made here.
		if ( uniqueItem.getUniqueItemFixedInfo() == null )
		{
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
			uniqueItem.getUniqueItemFixedInfo().setPurchaseDate(today);
		}
		UniqueItemFixedInfo uifi = uniqueItem.getUniqueItemFixedInfo();
		uifi.setSupplier(supplier);
		uifi.setCurrency(currency);
		uifi.setReasonCode(reasonCode);
		uifi.setQualityGrade(qualityGrade);
		// A null purchase order line keeps the line already on the item.
		uifi.setPurchaseOrderLine(purchaseOrderLine != null ? purchaseOrderLine : uifi.getPurchaseOrderLine());
		uifi.setIssuedByWorkOrder(workOrderID > 0 ? new WorkOrder(workOrderID) : null);
		uifi.setEndDateFullRent(endDateFullRent);
		if ( uifi.getFirstIssueDate() == null )
			uifi.setFirstIssueDate(inCircDate);
		uifi.setLastIssueDate(inCircDate);
		uifi.setNumberOfIssues(uifi.getNumberOfIssues() + 1);
		// An id of 0 or less means a new item.
		if ( uniqueItem.getID() <= 0 )
			uniqueItem.setID(pdUniqueItem.create(uniqueItem));
		else
			pdUniqueItem.store(uniqueItem);
		// After the create, so the item is kept under its new id.
		addUI(uniqueItem);

		IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(session(), processBusinessUnit, customer, relatedCustomer, inCircDate,
				itemFreeOfCharge, itemWillBeSold, qualityGrade, requestedGrade, reasonCode, uniqueItem.getProduct(),
				uniqueItem.getSizeDefinition(), wearerEmployment);
		issueHistory.setUniqueItem(uniqueItem);
		issueHistory.setQuantity(1);
		issueHistory.setWorkOrder(workOrderID > 0 ? new WorkOrder(workOrderID) : null);
		if ( substProduct != null )
		{
			issueHistory.setSubstituteProduct(product);
			issueHistory.setSubstituteSizeDefinition(sizeDefinition);
		}
		// Runs before the issue history is created, so a free of charge status is stored with it.
		postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, uniqueItem, wearerEmployment, 1);
		issueHistory.setID(pdIssueHistory.create(issueHistory));
		if ( putMissingFlag )
			putMissingFlag(uniqueItem.getID(), missingFlagDate, missingFlagRemark);
		List result = new ArrayList();
		result.add(uniqueItem);
		result.add(issueHistory);
		return result;
	}

	/**
	 * Issues one non-unique piece of the wearer's inventory line: a non-unique item of the line
	 * in circulation from the rent start date. Returns the item.
	 */
	public List issueNonPoolNonUniqueItem(WearerInventory wearerInventory, WearerEmployment wearerEmployment, Date startDateFullRent,
			Date flagStartDate, ReasonCode reasonCode, boolean itemFreeOfCharge, int garmentSequenceNumber, long codeLabelLayoutID,
			long nameLabelLayoutID, long codeLabelPrinterID, long nameLabelPrinterID, boolean putMissingFlag, Date missingFlagDate,
			SubstituteProduct substProduct, SubstituteSize substSize, long workOrderLineID) throws ServerArchipelException
	{
		NonUniqueItem nu = new NonUniqueItem();
		nu.setWearerInventory(wearerInventory);
		// Today when no rent start date is given.
		nu.setIssueDate(startDateFullRent != null ? startDateFullRent : new Date(System.currentTimeMillis()));
		nu.setReasonCode(reasonCode);
		nu.setGarmentSequenceNumber(garmentSequenceNumber);
		nu.setFreeOfCharge(itemFreeOfCharge);
		nu.setWorkOrderLine(workOrderLineID > 0 ? new WorkOrderLine(workOrderLineID) : null);
		nu.setID(pdNonUniqueItem.create(nu));
		List result = new ArrayList();
		result.add(nu);
		return result;
	}

	/** Puts the missing flag (automatic flag 11) on the item from the date with the remark. */
	private void putMissingFlag(long uniqueItemID, Date flagDate, String remark) throws ServerArchipelException
	{
		Flag flag = getAutomaticFlag(11);
		if ( flag != null )
			pdUniqueItemFlag.addUniqueItemFlagRA(uniqueItemID, flag.getID(), flagDate != null ? flagDate : new Date(System.currentTimeMillis()),
					remark);
	}

	/** True when the employment was never issued a garment before. */
	public boolean isFirstIssuePerEmployment(long wearerEmploymentID) throws ServerArchipelException
	{
		// The answer depends on the stored issue history, so it can differ before and after this
		// issue's history is created.
		return !pdIssueHistory.hasIssueHistoryForEmployment(wearerEmploymentID);
	}

	/** Issue status of emblems: 0 free of charge (the item is, or the customer is charged in advance), else 1. */
	public int computeEmblemHistoryStatus(boolean itemFreeOfCharge, Customer customer)
	{
		// No customer also gives 0.
		return itemFreeOfCharge || customer == null || customer.isChargePreCharge() ? 0 : 1;
	}

	/**
	 * Pieces within the free allowance of the item's wearer inventory line (maximum free of charge
	 * above the pieces given free so far) are issued free of charge: issue status 0, and the line
	 * counts them as given free. The history's invoicing business unit is the process business unit
	 * when unset.
	 */
	public void postIssueHistoryStatusToFreeOfCharge(IssueHistory issueHistory, BusinessUnit processBusinessUnit, UniqueItem ui,
			WearerEmployment wearerEmployment, int quantity) throws ServerArchipelException
	{
		// Set before the early return, so the invoicing business unit is filled in every case.
		if ( issueHistory.getInvoicedBusinessUnit() == null )
			issueHistory.setInvoicedBusinessUnit(processBusinessUnit);
		WearerInventory wi = wearerInventoryOf(ui);
		// A status already 0 stays and the line is not counted again; a quantity of 0 or less
		// changes nothing.
		if ( wi == null || quantity <= 0 || issueHistory.getIssueStatus() == 0 )
			return;
		// The whole quantity must fit, e.g. maximum 3 and 2 given free: one piece makes 3 and is
		// free, a fourth piece is charged. Nothing is split.
		if ( wi.getFreeOfChargeQty() + quantity <= wi.getMaxFreeOfCharge() )
		{
			issueHistory.setIssueStatus(0);
			wi.setFreeOfChargeQty(wi.getFreeOfChargeQty() + quantity);
			pdWearerInventory.store(wi);
		}
	}

	/** On the wearer's first issue, the preparation and emblem charges are not charged: issue status 0. */
	public void postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(IssueHistory issueHistory,
			BusinessUnit processBusinessUnit, UniqueItem ui, WearerEmployment wearerEmployment) throws ServerArchipelException
	{
		// Only the first issue of the employment is set free; the status is otherwise left
		// unchanged.
		if ( isFirstIssuePerEmployment(wearerEmployment.getID()) )
			issueHistory.setIssueStatus(0);
		if ( issueHistory.getInvoicedBusinessUnit() == null )
			issueHistory.setInvoicedBusinessUnit(processBusinessUnit);
	}

	/** An exchange (a garment of the employment returned on the same work order) is charged: issue status 1. */
	public void setIssueHistoryExchangeChargeStatus(IssueHistory issueHistory, long workOrderID, WearerEmployment wearerEmployment)
	{
		// A customer charged in advance, or no customer, keeps the status as it is.
		if ( issueHistory.getCustomer() != null && !issueHistory.getCustomer().isChargePreCharge() )
			issueHistory.setIssueStatus(1);
	}

	/** Attaches the emblems to the issued item (quantity per piece), as new or stored emblem lines; the issue's data go on each line. */
	public void updateUIEmblems(List emblems, UniqueItem ui, Product product, IssueHistory issueHistory, Customer customer,
			DistributionPoint distributionPoint, WearerEmployment wearerEmployment, ReasonCode reasonCode, int emblemHistoryStatus, int quantity,
			long workOrderLineID) throws ServerArchipelException
	{
		updateUIEmblems(emblems, ui, product, issueHistory, customer, distributionPoint, wearerEmployment, reasonCode, emblemHistoryStatus,
				quantity, workOrderLineID, false);
	}

	public void updateUIEmblems(List emblems, UniqueItem ui, Product product, IssueHistory issueHistory, Customer customer,
			DistributionPoint distributionPoint, WearerEmployment wearerEmployment, ReasonCode reasonCode, int emblemHistoryStatus, int quantity,
			long workOrderLineID, boolean fromStock) throws ServerArchipelException
	{
		if ( emblems == null || ui == null )
			return;
		Date today = new Date(System.currentTimeMillis());
		for ( Object o : emblems )
		{
			UniqueItemEmblem uie = (UniqueItemEmblem) o;
			uie.setUniqueItem(ui);
			// fromStock only adds the mark; an emblem already from stock stays so.
			uie.setFromStock(fromStock || uie.isFromStock());
			// An attach date already set is kept.
			if ( uie.getAttachDate() == null )
				uie.setAttachDate(today);
			// An id of 0 or less means a new emblem line.
			if ( uie.getID() <= 0 )
				uie.setID(pdUniqueItemEmblem.create(uie));
			else
				pdUniqueItemEmblem.store(uie);
		}
	}

	/** Marks the item's emblems detached (they leave with the ragged item). */
	public void detachEmblems(UniqueItem ui, RagReason ragReason) throws ServerArchipelException
	{
		// Pool items and items without an emblem list are left unchanged.
		if ( !(ui instanceof UniqueItemNonPool) || ((UniqueItemNonPool) ui).getAllEmblems() == null )
			return;
		for ( Object o : ((UniqueItemNonPool) ui).getAllEmblems() )
		{
			// Entries that are not emblems are skipped.
			if ( o instanceof UniqueItemEmblem )
			{
				UniqueItemEmblem uie = (UniqueItemEmblem) o;
				uie.setDetach(true);
				pdUniqueItemEmblem.store(uie);
			}
		}
	}

	/** A garment sales history line: the item or non-unique quantity sold to the customer at the price, stamped now. */
	public GarmentSalesHistory createGarmentSalesHistory(UniqueItem ui, Customer customer, Department department,
			DistributionPoint distributionPoint, WearerEmployment wearerEmployment, Product product, SizeDefinition sizeDefinition,
			QualityGrade qualityGrade, boolean customerRelated, int quantity, double resValPercentage, StockRoom stockRoom,
			WorkOrderLine workOrderLine, int status, ReasonCode reasonCode) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		GarmentSalesHistory gsh = new GarmentSalesHistory();
		// Only a non-pool item is linked; the id code is recorded for any item.
		gsh.setUniqueItem(ui instanceof UniqueItemNonPool ? (UniqueItemNonPool) ui : null);
		gsh.setPrimaryID(ui != null ? ui.getPrimaryID() : null);
		gsh.setCustomer(customer);
		gsh.setDepartment(department);
		gsh.setDistributionPoint(distributionPoint);
		gsh.setWearerEmployment(wearerEmployment);
		gsh.setProduct(product);
		gsh.setSizeDefinition(sizeDefinition);
		gsh.setQualityGrade(qualityGrade);
		gsh.setCustomerRelated(customerRelated);
		gsh.setQuantity(quantity);
		gsh.setResValPercentage(resValPercentage);
		gsh.setStockRoom(stockRoom);
		gsh.setWorkOrderLine(workOrderLine);
		gsh.setStatus(status);
		gsh.setReasonCode(reasonCode);
		gsh.setProcessBusinessUnit(session().getCurrentBusinessUnit());
		gsh.setSalesdate(now);
		gsh.setYear(ABSDateUtils.getYearNumberOfWeek(now));
		gsh.setWeek(ABSDateUtils.getWeekNumber(now));
		gsh.setDay(ABSDateUtils.getABSDayOfWeek(now));
		gsh.setID(pdGarmentSalesHistory.create(gsh));
		return gsh;
	}

	// ----- out of circulation, residual value

	/**
	 * The out of circulation history of the item: now, at the session's business unit, with the
	 * residual value percentage (entered and calculated), norm lifetime, the item's price (0 when
	 * none), quantity 1 and status 0.
	 */
	public OutOfCirculationHistory makeOutOfCirculationHistory(UniqueItem ui, RagReason ragReason, ResidualValueAmtPerc enteredPercentage,
			double calculatedPercentage, int normLifeTime, GenericPrice price, SizeDefinition sizeDefinition, boolean customerOwned,
			boolean poolItem, double amount, ReasonCode reasonCode, StockRoom stockRoom)
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		OutOfCirculationHistory och = new OutOfCirculationHistory();
		och.setUniqueItem(ui);
		och.setPrimaryID(ui.getPrimaryID());
		och.setProduct(ui.getProduct());
		och.setSizeDefinition(sizeDefinition);
		och.setCustomer(ui.getCustomer());
		och.setCustomerOwned(customerOwned);
		och.setCustomerRelated(ui.getRelatedCustomer() != null);
		och.setRagReason(ragReason);
		och.setReasonCode(reasonCode);
		och.setStockRoom(stockRoom);
		och.setProcessBusinessUnit(session().getCurrentBusinessUnit());
		och.setForBusinessUnit(ui.getBusinessUnit());
		och.setOutOfCircDate(now);
		och.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(now));
		och.setOutOfCircWeek(ABSDateUtils.getWeekNumber(now));
		och.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(now));
		// Without an entered value, the calculated percentage is recorded as entered too.
		och.setEnteredPercentage(enteredPercentage != null ? enteredPercentage.getPercentage() : calculatedPercentage);
		och.setToBeChargePercentage(calculatedPercentage);
		och.setNormLifeTime(normLifeTime);
		// The residual value field holds the price itself, 0 without a price.
		och.setResidualValue(price != null ? price.getPrice() : 0);
		och.setAmount(amount);
		och.setQuantity(1);
		och.setStatus(0);
		och.setWorkstationCode(session().getWorkstationCode());
		if ( ui.getUniqueItemFixedInfo() != null )
		{
			och.setQualityGrade(ui.getUniqueItemFixedInfo().getQualityGrade());
			och.setInCircDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
			och.setEndDateFullRent(ui.getUniqueItemFixedInfo().getEndDateFullRent());
		}
		return och;
	}

	/**
	 * The residual value from the weeks the item was actually in use: [amount, percentage], the
	 * percentage falling evenly from 100 over the scheme's calculation weeks (with rounding to
	 * whole weeks when roundWeeks), the amount that percentage of the replacement price.
	 */
	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, Date date,
			boolean roundWeeks)
	{
		return calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, date, roundWeeks, false, null);
	}

	public ArrayList calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, Date date,
			boolean roundWeeks, boolean forHistory, Date lastIssueDate)
	{
		// Without a date, today.
		Date until = date != null ? date : new Date(System.currentTimeMillis());
		// A given last issue date wins over the one in the fixed info.
		Date from = lastIssueDate;
		int daysPrev = 0;
		if ( ui.getUniqueItemFixedInfo() != null )
		{
			if ( from == null )
				from = ui.getUniqueItemFixedInfo().getLastIssueDate();
			// Days in circulation from earlier issues are added to the current span.
			daysPrev = ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue();
		}
		// A from date after the until date counts as 0 days, not negative.
		double days = daysPrev + (from != null ? Math.max(0, ABSDateUtils.getDaysBetween(from, until)) : 0);
		// E.g. 52 days give 7.43 weeks, or 7 when roundWeeks.
		double weeks = roundWeeks ? Math.floor(days / 7) : days / 7;
		int calculationWeeks = rvs != null ? rvs.getCalculationWeeks() : 0;
		// E.g. 104 calculation weeks and 26 weeks in use give 75, and a replacement price of 40
		// gives 30. Past the calculation weeks, or with no calculation weeks, the percentage is 0.
		double percentage = calculationWeeks > 0 ? Math.max(0, 100 * (1 - weeks / calculationWeeks)) : 0;
		ArrayList result = new ArrayList();
		result.add(Double.valueOf(replacementPrice * percentage / 100));
		result.add(Double.valueOf(percentage));
		return result;
	}

	/**
	 * [norm lifetime, residual value percentage] of the item at the date by the residual value
	 * scheme of the product list line; without a scheme [0, the item's stored residual value].
	 */
	public ArrayList determineResidualValue(UniqueItem ui, Date date, ProductListPerCustomer productListPerCustomer) throws ServerArchipelException
	{
		ResidualValueScheme rvs = productListPerCustomer != null ? productListPerCustomer.getResidualValueScheme() : null;
		// Without a scheme or fixed info: [0, the item's stored residual value].
		if ( rvs == null || ui.getUniqueItemFixedInfo() == null )
		{
			ArrayList result = new ArrayList();
			result.add(Integer.valueOf(0));
			result.add(Double.valueOf(ui.getResidualValue()));
			return result;
		}
		// The scheme is loaded before it determines the value.
		pdResidualValueScheme.load(rvs);
		return rvs.determineResidualValue(date, ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue(), ui.getUniqueItemFixedInfo().getLastIssueDate(),
				ui.getWashesTotal());
	}

	/** As determineResidualValue with the product list line of the item's customer (the wearer's customer for a non-pool item). */
	public ArrayList determineResidualValue(UniqueItem ui, Date date) throws ServerArchipelException
	{
		return determineResidualValue(ui, date, productListLineOf(ui, date));
	}

	private ProductListPerCustomer productListLineOf(UniqueItem ui, Date date) throws ServerArchipelException
	{
		Customer customer = ui.getCustomer();
		// Without its own customer, a non-pool item uses its wearer's customer.
		if ( customer == null && ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null
				&& ((UniqueItemNonPool) ui).getWearerEmployment().getWearer() != null )
			customer = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer().getCustomer();
		if ( customer == null || ui.getProduct() == null || ui.getSizeDefinition() == null )
			return null;
		// -1 as finishing method when the item has none.
		return pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customer.getID(), ui.getProduct().getID(),
				ui.getSizeDefinition().getID(), ui.getFinishingMethod() == null ? -1 : ui.getFinishingMethod().getID());
	}

	/** [norm lifetime, residual value percentage] on the date of non-unique pieces issued on the issue date, by the scheme of the customer's product list line; [0, 0] without one. */
	public ArrayList determineResidualValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date issueDate,
			Date date) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(date, customerID, productID, sizeDefinitionID,
				finishingMethodID);
		ResidualValueScheme rvs = plpc != null ? plpc.getResidualValueScheme() : null;
		if ( rvs == null )
		{
			ArrayList result = new ArrayList();
			result.add(Integer.valueOf(0));
			result.add(Double.valueOf(0));
			return result;
		}
		pdResidualValueScheme.load(rvs);
		// Non-unique pieces have no earlier days in circulation and no washes.
		return rvs.determineResidualValue(date, 0, issueDate, 0);
	}

	/** The replacement price of the ragged item: its residual value charged when known, else 0. */
	public double determineReplacementPriceForRaggedItem(RaggedItem raggedItem)
	{
		return raggedItem.getResValueCharged();
	}

	/** The purchase order line the item was received on (first in, first out): the line in its fixed info, -1 when none. */
	public long determinePurchaseOrderLineForFIFOUniqueItem(UniqueItemFixedInfo uifi, long productID, long sizeDefinitionID, long qualityGradeID)
	{
		return uifi != null && uifi.getPurchaseOrderLine() != null ? uifi.getPurchaseOrderLine().getID() : -1;
	}

	/** The return to stock data of the item with the residual value [norm lifetime, percentage]. */
	public ReturnToStockUIPO fillReturntoStockUIPoMinimal(UniqueItemNonPool ui, ArrayList normAndResidualValue)
	{
		ReturnToStockUIPO dto = new ReturnToStockUIPO();
		dto.setUniqueItem(ui);
		dto.setSize(ui.getSizeDefinition());
		dto.setQualityGrade(ui.getUniqueItemFixedInfo() != null ? ui.getUniqueItemFixedInfo().getQualityGrade() : null);
		// Needs both entries; the entered percentage then starts equal to the calculated one.
		if ( normAndResidualValue != null && normAndResidualValue.size() > 1 )
		{
			dto.setNormLifeTime(((Number) normAndResidualValue.get(0)).intValue());
			dto.setCalculatedPercentage(((Number) normAndResidualValue.get(1)).doubleValue());
			dto.setEnteredPercentage(new ResidualValueAmtPerc(dto.getCalculatedPercentage()));
		}
		return dto;
	}

	/**
	 * Rags the item (takes it out of circulation): status ragged, the rag scan, and its out of
	 * circulation history with the residual value of the return data.
	 */
	public void ragUniqueItem(boolean createHistory, boolean fromProcess, ReturnToStockUIPO dto, RagReason ragReason, long replacementWorkOrderID,
			boolean rentalToRebuild, List<Flag> flagsFromCache) throws ServerArchipelException
	{
		UniqueItem ui = dto.getUniqueItem();
		// The ragged status is stored before the rag scan is created.
		ui.setStatus(new Status(statusID(STATUS_RAGGED)));
		ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		pdUniqueItem.store(ui);
		Scan scan = ui.makeScan(session(), TRANSACTION_RAG);
		scan.setReasonCode(dto.getReasonCode());
		pdScan.create(scan);
		if ( createHistory || fromProcess )
		{
			// a rag reason that charges the residual value records it: its percentage of the item's replacement price
			GenericPrice price = null;
			Date today = new Date(System.currentTimeMillis());
			// Only a rag reason that charges the residual value looks up a price; otherwise the
			// price is null, the replacement price 0 and the amount 0.
			ProductListPerCustomer plpc = ragReason != null && ragReason.isChargeResidualValue() ? productListLineOf(ui, today) : null;
			if ( plpc != null )
				price = contractService.findPrice(3, plpc, today);
			double replacementPrice = price != null ? price.getPrice() : 0;
			// An entered percentage, read against the replacement price, wins over the calculated
			// one.
			double percentage = dto.getEnteredPercentage() != null ? dto.getEnteredPercentage().getPercentage(replacementPrice) : dto.getCalculatedPercentage();
			OutOfCirculationHistory och = makeOutOfCirculationHistory(ui, ragReason, dto.getEnteredPercentage(), dto.getCalculatedPercentage(),
					dto.getNormLifeTime(), price, dto.getSize(), ui.isCustomerOwned(), ui.getPoolItem() == 1, replacementPrice * percentage / 100,
					dto.getReasonCode(), null);
			pdOutOfCirculationHistory.create(och);
		}
		// Released from the run, so a later lookup reloads the item instead of using this object.
		removeUI(ui);
	}

	/** Rags a pool item from stock: status ragged and the rag scan. */
	public void ragUniqueItemFromStock(UniqueItemPool ui, RagReason ragReason, boolean fromModifiedStock) throws ServerArchipelException
	{
		ReturnToStockUIPO dto = new ReturnToStockUIPO();
		dto.setUniqueItem(ui);
		dto.setSize(ui.getSizeDefinition());
		// Always with history; the dto carries no entered percentage.
		ragUniqueItem(true, false, dto, ragReason, -1, false, null);
	}

	/** Rags non-unique pieces of the wearer: one out of circulation history for the quantity. */
	public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragReason, boolean fromSettlement) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		OutOfCirculationHistory och = new OutOfCirculationHistory();
		och.setRagReason(ragReason);
		och.setReasonCode(dto.getReasonCode());
		och.setProduct(new Product(dto.getProductID()));
		och.setSizeDefinition(new SizeDefinition(dto.getSizeID()));
		och.setCustomer(dto.getCustomerID() > 0 ? new Customer(dto.getCustomerID()) : null);
		och.setWearerEmployment(dto.getwEmplID() > 0 ? new WearerEmployment(dto.getwEmplID()) : null);
		och.setQuantity(dto.getQuantity());
		och.setNormLifeTime(dto.getNormLifeTime());
		och.setToBeChargePercentage(dto.getCalculatedPercentage());
		och.setEnteredPercentage(dto.getEnteredPercentage() != null ? dto.getEnteredPercentage().getPercentage() : dto.getCalculatedPercentage());
		och.setProcessBusinessUnit(session().getCurrentBusinessUnit());
		och.setOutOfCircDate(now);
		och.setOutOfCircYear(ABSDateUtils.getYearNumberOfWeek(now));
		och.setOutOfCircWeek(ABSDateUtils.getWeekNumber(now));
		och.setOutOfCircDay(ABSDateUtils.getABSDayOfWeek(now));
		och.setWorkstationCode(session().getWorkstationCode());
		och.setStatus(0);
		pdOutOfCirculationHistory.create(och);
	}

	/** Returns the item to stock: status in stock, the return scan, and the item released from its wearer. */
	public void returnToStockUniqueItem(ReturnToStockUIPO dto) throws ServerArchipelException
	{
		UniqueItem ui = dto.getUniqueItem();
		ui.setStatus(new Status(statusID(STATUS_IN_STOCK)));
		ui.setStatusChangeDate(new Timestamp(System.currentTimeMillis()));
		// The quality grade is changed only when the item has fixed info.
		if ( dto.getQualityGrade() != null && ui.getUniqueItemFixedInfo() != null )
			ui.getUniqueItemFixedInfo().setQualityGrade(dto.getQualityGrade());
		if ( ui.getUniqueItemFixedInfo() != null )
			ui.getUniqueItemFixedInfo().setLastOnStockDate(new Date(System.currentTimeMillis()));
		// A non-pool item no longer belongs to a wearer or an inventory line.
		if ( ui instanceof UniqueItemNonPool )
		{
			((UniqueItemNonPool) ui).setWearerEmployment(null);
			((UniqueItemNonPool) ui).setWearerInventory(null);
		}
		pdUniqueItem.store(ui);
		Scan scan = ui.makeScan(session(), TRANSACTION_RETURN_TO_STOCK);
		scan.setReasonCode(dto.getReasonCode());
		pdScan.create(scan);
	}

	/**
	 * The non-pool item left its wearer (returned, to stock): its wearer inventory line (of the
	 * product list line) circulates one piece less; a line with nothing left in circulation and no
	 * maximum inventory ends on the date. origin tells where the return was made (2 route
	 * assistant, -1 plant); it does not change the booking.
	 */
	public void createOrUpdateWearerInventory(UniqueItem ui, long productListPerCustomerID, int origin, Date date) throws ServerArchipelException
	{
		WearerInventory wi = wearerInventoryOf(ui);
		if ( wi == null )
			return;
		// Never below 0; e.g. 1 in circulation and maximum 0: the count drops to 0 and the line
		// ends on the date, while with maximum 2 it stays active.
		wi.setCircInventory(Math.max(0, wi.getCircInventory() - 1));
		if ( wi.getCircInventory() == 0 && wi.getMaxInventory() == 0 )
			wi.setDateInActive(date);
		pdWearerInventory.store(wi);
	}

	/** As createOrUpdateWearerInventory; the wearer also gets the piece back as dispense credit. */
	public void createOrUpdateWearerInvAndInvCredit(UniqueItem ui, long productListPerCustomerID, int origin, Date date) throws ServerArchipelException
	{
		WearerInventory wi = wearerInventoryOf(ui);
		if ( wi == null )
			return;
		wi.setCircInventory(Math.max(0, wi.getCircInventory() - 1));
		// The credit grows even when nothing was left in circulation.
		wi.setDispenseCredit(wi.getDispenseCredit() + 1);
		if ( wi.getCircInventory() == 0 && wi.getMaxInventory() == 0 )
			wi.setDateInActive(date);
		pdWearerInventory.store(wi);
	}

	private WearerInventory wearerInventoryOf(UniqueItem ui) throws ServerArchipelException
	{
		if ( !(ui instanceof UniqueItemNonPool) || ((UniqueItemNonPool) ui).getWearerInventory() == null )
			return null;
		// The line is read afresh by id; changes go to this copy, not to the object held by the
		// item.
		WearerInventory wi = new WearerInventory(((UniqueItemNonPool) ui).getWearerInventory().getID());
		pdWearerInventory.load(wi);
		return wi;
	}

	// ----- sort batch jobs

	/** The sorting colour given last in this run (null when none was). */
	public SortingColor getLastSortingColor()
	{
		return lastSortingColor;
	}

	/** Starts the run's sorting colours afresh. */
	public void synchronizeSortingColorsForBatchJob()
	{
		lastSortingColor = null;
	}

	/**
	 * The content of the session's current batch job for the department (its id in the
	 * department's batch job content id when it has one already), delivered on the date.
	 */
	public void createBatchJobContentAndCpl(Department department, Date date) throws ServerArchipelException
	{
		BatchJob batchJob = session().getCurrentBatchJob();
		// A department that already has content reuses it, and only the planned delivery date
		// changes.
		if ( department.getBatchJobContentID() > 0 )
		{
			BatchJobContent content = new BatchJobContent(department.getBatchJobContentID());
			pdBatchJobContent.load(content);
			content.setPlannedDeliveryDate(date);
			pdBatchJobContent.store(content);
			return;
		}
		BatchJobContent content = new BatchJobContent();
		content.setBatchJob(batchJob);
		content.setDepartment(department);
		content.setPlannedDeliveryDate(date);
		content.setStatus(0);
		content.setID(pdBatchJobContent.create(content));
		// The new id goes back on the department object so the next call reuses the content; the
		// department itself is not stored here.
		department.setBatchJobContentID(content.getID());
	}
}
