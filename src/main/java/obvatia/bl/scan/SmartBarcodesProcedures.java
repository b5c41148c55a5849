/*
 * Resolves a scanned smart barcode on a route return to a customer, then to a wearer employment, a
 * wearer inventory product and a size, and finally hands the completed item to the subclass's
 * processNewSmartBarcodeForScan. The three select methods form a chain. At each step, no
 * candidates throws, exactly one candidate is stored on the item and the next step runs, and
 * several candidates are stored with the current step on the RouteReturnsPO so the caller can
 * present that list. Module and setting values are read once in initialize and reused by later
 * calls. Helper methods fill defaults for a new non-pool item and its fixed info.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDCustomerSBCHistory;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDProductSortGroup;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SmartBarcodeUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

public abstract class SmartBarcodesProcedures implements MethodObject {

	/**
	 * Captured when the instance is constructed; the res initialiser below reads it, so this field
	 * must stay declared first and a current session must exist at construction.
	 */
	protected Session session = ServerSessionMgr.getCurrentSession();
	
	private ABSResourceBundle res = ABSResourceBundle.getBundle("WebClient_RouteReturns_Res",ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
	/**
	 * Set in initialize; gates the whole buyout check in checkForMBYO.
	 */
	private boolean hasMERCHANDISEBUYOUTCHARGE;
	/**
	 * Reason code setting looked up by getReasonCodeForCreateSmartBarcode; set in initialize.
	 */
	private String ssREASONCODEFORCREATESBC;
	
	private UniqueItemLoadService uniqueItemLoadService;
	
	private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	
    private IPDProductListPerCustomer pdProductListPerCustomer;
    
	private IPDSizeDefinition			pdSizeDefinition;
	
	private IPDRoute pdRoute;
	
	private IPDWearerEmployment pdWearerEmployment;
	
	private IPDWearerInventory pdWearerInventory;
	
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	
	private IPDCustomer pdCustomer;
	
	private IPDProduct pdProduct;
	
	private IPDReasonCode pdReasonCode;
	
	private IPDProductSortGroup pdProductSortGroup;
	
	private IPDCustomerExtraInfo pdCustomerExtraInfo;
	
	private IPDQualityGrade pdQualityGrade;
	
	private AppServerCache appServerCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	protected boolean hasSmartBarcodes;
	
	private IPDCustomerSBCHistory pdCustomerSBCHistory;
	
	/**
	 * Passed unchanged to the customer history lookup in getCustomerForSmartBarcodeCharSeq.
	 */
	private int deliverySortSeqUsage;
	
	protected int ssROUTERETURNSUNEXPECTED;
	

	public SmartBarcodesProcedures() throws ServerArchipelException
	{
	}

	/**
	 * Reads every module flag and setting through systemSettingsAndModulesMgr, so that manager
	 * must be set before this runs; the values are not refreshed for the life of the instance.
	 */
	@PostConstruct
	public void initialize() throws ServerArchipelException {
		hasMERCHANDISEBUYOUTCHARGE = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
		ssREASONCODEFORCREATESBC = systemSettingsAndModulesMgr.getStringSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(),"REASONCODEFORCREATESBC");
		hasSmartBarcodes = systemSettingsAndModulesMgr.hasModule(ABSModules.SMARTBARCODES);
		deliverySortSeqUsage = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYSORTSEQREUSAGE");
		ssROUTERETURNSUNEXPECTED = systemSettingsAndModulesMgr.getIntSettingValue("ROUTERETURNSUNEXPECTED");
	}
	
	public void checkUniqueIdConfiguration(String idCode) throws ServerArchipelException {
		// No matching configuration for the current business unit means the code is rejected, and
		// idCode is formatted into the message.
		if (pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(session.getCurrentBusinessUnit().getID(), 1, idCode) == null) 
		{
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgInvalidIdCode"), idCode));
		}
	}
	
	public UniqueItem loadUniqueItemForScan(long itemID) throws ServerArchipelException { 
		// Non-positive IDs skip the load and return null, so callers must handle null.
		if (itemID > 0) {
			return uniqueItemLoadService.getUniqueItem(itemID);
		}
		return null;
	}
	
	public long getCustomerForSmartBarcode(String idCode) throws ServerArchipelException 
	{
		//Get all routes and customers for the route number and sort sequence of the smart barcode
		List<DTONumber> possibleRoutesAndCustomers = pdRoute.getRouteInfoForRouteNumberAndSortSequence(SmartBarcodeUtils.getRouteNumber(idCode), SmartBarcodeUtils.getSortSequence(idCode));
		//Keep only the entries whose route day matches the smart barcode
		List<DTONumber> foundRoutesAndCustomers = possibleRoutesAndCustomers.stream().filter(dto -> SmartBarcodeUtils.validateRouteDay(idCode,dto.getNumber())).distinct().collect(Collectors.toList());
		// Stays -1 when no route entry survives the day filter, which tells the caller no customer
		// was found.
		long customerId = -1;
		// distinct() relies on DTONumber equality, so duplicate route rows for the same customer
		// collapse to one. Two different surviving entries throw instead of guessing.
		if (foundRoutesAndCustomers.size() == 1) 
		{
			customerId = foundRoutesAndCustomers.get(0).getID();
		}
		else if (foundRoutesAndCustomers.size() > 1) 
		{
			throw new ServerArchipelException(res.getString("msgMultipleCustomersFound"));
		}
		return customerId;
	}
	
	public long getCustomerForSmartBarcodeCharSeq(String idCode) throws ServerArchipelException 
	{
		
		// Looks up by the first five characters only, so idCode must have at least five characters
		// or substring throws. As above, one match returns the ID, several throw, and none gives
		// -1.
		List<Long> customersIDList = pdCustomerSBCHistory.getCustomerIDForRouteReturns(deliverySortSeqUsage, idCode.substring(0, 5)); 
		if ( customersIDList.size() == 1) {
			return customersIDList.get(0).longValue();
		}else if ( customersIDList.size() > 1) {
			throw new ServerArchipelException(res.getString("msgMultipleCustomersHaveUsedThisCode"));
		}
			return -1;
	}
	
	
	public void checkForMBYO(RouteReturnsPO routeReturnsPO) throws ServerArchipelException 
	{
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		// The check runs only with the buyout module enabled, and only for an item that either
		// already has a finishing method or is new (ID <= 0).
		if (hasMERCHANDISEBUYOUTCHARGE && (ui.getFinishingMethod() != null || ui.getID()<=0))
		{
			// An existing item's customer wins; otherwise the customer resolved from the barcode
			// and stored on the PO is used.
			long customerId = ui.getCustomer() != null ? ui.getCustomer().getID(): routeReturnsPO.getCustomerIdForSmartBarcode();
			if (!pdCustomerExtraInfo.isCustomerUsingMerchandiseBuyoutCharge(customerId)) {
				return;
			}
			// A new item may still lack size and finishing method, and the product list lookup
			// below dereferences both, so they are filled first.
			if (ui.getID()<=0)
			{
				fillSizeAndFinishingMethod(ui);
			}
			Date today = new Date(System.currentTimeMillis());
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerBasicInfo(today, customerId, ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID(), true);
			// The first lookup is for today's date, the exact product, size and finishing method;
			// a miss retries with the size star ID in place of the size.
			if (plpc == null)// fall back to the size star definition
			{
				long sizeStarID = pdSizeDefinition.getSizeStarID();
				plpc = pdProductListPerCustomer.getProductListPerCustomerBasicInfo(today, customerId,
						ui.getProduct().getID(), sizeStarID, ui.getFinishingMethod().getID(), true);
			}
			// A missing product list entry means no buyout block.
			if (plpc!=null && (plpc.getAllowReturnToStock()) == 4)
			{
				throw new ServerArchipelException(res.getString("msgMBYO"));
			}
		}
		
	}
	
	public void fillUniqueItemNonPool(UniqueItemNonPool uinp) throws ServerArchipelException 
	{
		Timestamp nowTS = new Timestamp(System.currentTimeMillis());
		// The sequence number comes from the primary ID and current business unit;
		// garmentSequenceNumber copies it at the end, so this call must come first.
		uinp.setIdCodeSequenceNumber(pdUniqueItemNonPool.getNextIdCodeSequenceNumber(uinp.getPrimaryID(),session.getCurrentBusinessUnit().getID()));
		// Both change dates share one timestamp so they match exactly.
		uinp.setStatusChangeDate(nowTS);
		uinp.setStayChangeDate(nowTS);
		uinp.setCustomerOwned(false);
		uinp.setBusinessUnit(session.getCurrentBusinessUnit());
		uinp.setStatus(new Status(appServerCache.getStatusID("UI", "70", session.getLocale())));
		uinp.setStay(new Stay(appServerCache.getStayID(1, 45, session.getLocale())));
		// Needs the wearer inventory already set, because missing size or finishing method is
		// loaded from it.
		fillSizeAndFinishingMethod(uinp);
		uinp.setPoolItem(2);
		uinp.setStartRentFrom(0);
		uinp.setGarmentSequenceNumber(uinp.getIdCodeSequenceNumber());
	}
	
	/**
	 * With no size, both size and finishing method are loaded from the wearer inventory; with a
	 * size but no finishing method, only the finishing method is loaded; with both set, nothing
	 * changes.
	 */
	private void fillSizeAndFinishingMethod(UniqueItemNonPool uinp) throws ServerArchipelException 
	{
		if (uinp.getSizeDefinition() == null)
		{
			pdWearerInventory.loadProdSizeFmIDs(uinp.getWearerInventory());
			uinp.setSizeDefinition(uinp.getWearerInventory().getSizeDefinition());
			uinp.setFinishingMethod(uinp.getWearerInventory().getFinishingMethod());
		}
		else if (uinp.getFinishingMethod() == null)
		{
			pdWearerInventory.loadFmID(uinp.getWearerInventory());
			uinp.setFinishingMethod(uinp.getWearerInventory().getFinishingMethod());
		}
	}
	
	public RouteReturnsPO selectWearerEmployment(RouteReturnsPO routeReturnsPO ,long customerID, long routeControlId, Date routeDate) throws ServerArchipelException 
	{
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		String idCode = ui.getPrimaryID();
		// Locker number and product sort group code are both parsed from the barcode itself.
		String lockerNumber = SmartBarcodeUtils.getLockerNumber(idCode);
		String productSortGroupCode = SmartBarcodeUtils.getProductSortGroupCode(idCode);
		
		List<DTOCodeDouble> wearerEmployments = pdWearerEmployment.getWearerEmploymentsForLockerAndProductSortGroup(customerID,lockerNumber,productSortGroupCode,routeDate);
		if (ABSSystemUtils.isEmpty(wearerEmployments))
		{
			// The message names the locker and the sort group description so the user can see what
			// failed to match.
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgWearerNotFound"),lockerNumber,pdProductSortGroup.getDescriptionByCode(productSortGroupCode)));	
		} 
		else if (wearerEmployments.size() == 1) 
		{ //only 1 found
			ui.setWearerEmployment(new WearerEmployment(wearerEmployments.get(0).getID()));
			
			// A single match skips user selection and continues straight to the product step.
			routeReturnsPO = selectWearerInventoryProduct(routeReturnsPO, routeControlId, routeDate);
		}
		else
		{ //we found more than 1, so present user the list
			routeReturnsPO.setSelectionList(wearerEmployments);
			routeReturnsPO.setCurrentSelectionStep(SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_EMPLOYMENT);
		}
		return routeReturnsPO;
	}
	
	
	public RouteReturnsPO selectWearerInventoryProduct(RouteReturnsPO routeReturnsPO, long routeControlId, Date routeDate) throws ServerArchipelException 
	{
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		// Requires the wearer employment chosen in the previous step.
		List<DTOCodeDouble> wearerInventoryProducts = pdWearerInventory.getWearerInventoryProductsForProductSortGroup(ui.getWearerEmployment().getID(), SmartBarcodeUtils.getProductSortGroupCode(ui.getPrimaryID()), routeDate);
		// The wearer is loaded and attached before the candidate list is checked, so it is already
		// on the item when this step throws or returns a list.
		Wearer w = pdWearerEmployment.loadWearerAndEmployments(ui.getWearerEmployment().getID());
		routeReturnsPO.getUniqueItemNonPool().getWearerEmployment().setWearer(w);
		
		if (ABSSystemUtils.isEmpty(wearerInventoryProducts))
		{
			throw new ServerArchipelException(res.getString("msgWearerInventoryNotFound"));	
		} 
		else if (wearerInventoryProducts.size() == 1) 
		{ //only 1 found
			ui.setProduct(new Product(wearerInventoryProducts.get(0).getID()));
			
			routeReturnsPO =  selectWearerInventorySizeAndProcessSmartBarcode(routeReturnsPO, routeControlId, routeDate);
		} 
		else 
		{ //we found more than 1, so present user the list
			routeReturnsPO.setSelectionList(wearerInventoryProducts);
			routeReturnsPO.setCurrentSelectionStep(SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_PRODUCT);
		}
		return routeReturnsPO;
	}
	

	public RouteReturnsPO selectWearerInventorySizeAndProcessSmartBarcode(RouteReturnsPO routeReturnsPO, long routeControlId, Date routeDate) throws ServerArchipelException 
	{
		UniqueItemNonPool ui = routeReturnsPO.getUniqueItemNonPool();
		// Requires both the wearer employment and the product chosen earlier.
		List<DTOCodeDouble> wearerInventories = pdWearerInventory.getWearerInventorySizesForProduct(ui.getWearerEmployment().getID(), ui.getProduct().getID(), routeDate);
		if (ABSSystemUtils.isEmpty(wearerInventories))
		{
			throw new ServerArchipelException(res.getString("msgWearerInventoryNotFound"));	
		} 
		else if (wearerInventories.size() == 1) 
		{ //only 1 found
			ui.setWearerInventory(new WearerInventory(wearerInventories.get(0).getID()));
			// The size definition ID is carried in the DTO's number2 double and narrowed to long.
			ui.setSizeDefinition(new SizeDefinition((long)wearerInventories.get(0).getNumber2()));
			
			// The buyout check runs before processing, so a blocked item throws before the
			// subclass handles it.
			checkForMBYO(routeReturnsPO);
			processNewSmartBarcodeForScan(routeReturnsPO, routeControlId);
			// Clearing the list and step marks the selection chain as finished.
			routeReturnsPO.setSelectionList(null);
			routeReturnsPO.setCurrentSelectionStep(null);
		} 
		else 
		{ //we found more than 1, so present user the list
			routeReturnsPO.setSelectionList(wearerInventories);
			routeReturnsPO.setCurrentSelectionStep(SmartBarcodeUtils.SelectionSteps.SELECT_WEARER_INVENTORY_SIZE);
		}
		return routeReturnsPO;
	}
	
	/**
	 * Called once the item has customer, wearer employment, wearer inventory, product and size
	 * resolved and has passed the buyout check.
	 */
	public abstract void processNewSmartBarcodeForScan(RouteReturnsPO routeReturnsPO, long routeControlId) throws ServerArchipelException;
	
	/**
	 * Requires the item's product and wearer employment to be set, since the supplier and currency
	 * are looked up from their IDs. The purchase, first issue and last issue dates each take the
	 * current time separately, and the issue count starts at 1.
	 */
	public UniqueItemFixedInfo createUniqueItemFixedInfo(UniqueItemNonPool uinp) throws ServerArchipelException
	{
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo();
		uifi.setPurchaseDate(new Date(System.currentTimeMillis()));
		uifi.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
		uifi.setSupplier(new Supplier(pdProduct.getSupplierID(uinp.getProduct().getID())));
		uifi.setCurrency(new Currency(pdCustomer.getCustomerCurrencyByWearerEmployment(uinp.getWearerEmployment().getID())));
		uifi.setReasonCode(getReasonCodeForCreateSmartBarcode());
		uifi.setHistReplacementPriceFirstUse(0);
		uifi.setHistReplacementPriceLastUse(0);
		uifi.setFirstIssueDate(new Date(System.currentTimeMillis()));
		uifi.setLastIssueDate(new Date(System.currentTimeMillis()));
		uifi.setQualityGrade(new QualityGrade(pdQualityGrade.getDefaultQualityGradeID()));
		uifi.setNumberOfIssues(1);
		return uifi;
	}
	
	/**
	 * Throws when the setting read in initialize matches no reason code, so creating fixed info
	 * fails until that setting is valid.
	 */
	private ReasonCode getReasonCodeForCreateSmartBarcode() throws ServerArchipelException
	{
		ReasonCode reasonCode = pdReasonCode.getReasonCodeForCode(ssREASONCODEFORCREATESBC);
		if (reasonCode == null) 
		{
			throw new ServerArchipelException(res.getString("msgSSforReasonCodeNotSet"));
		}
		return reasonCode;
	}
	
	
}
