package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.scan.IPDRepairType;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ScanService extends GenericService {
	
	private IPDUniqueItem pdUniqueItem;

	private IPDUniqueItemNonPool pdUniqueItemNonPool;

	private IPDWearerInventory pdWearerInventory;
	
	private IPDCustomer pdCustomer;
	
	private IPDScan pdScan;
	
	private IPDProductListPerCustomer pdProductListPerCustomer;
	
	private IPDRepairHistory pdRepairHistory;
	
	private IPDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
	
	private IPDRepairType pdRepairType;
	
	private IPDProduct pdProduct;
	
	private IPDResidualValueScheme pdResidualValueScheme;
	
	private IPDModification pdModification;
	
	private AppServerCache appServerCache;
	
	private DatabaseSettingsCache databaseSettingsCache;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem)
			throws ServerArchipelException {
		Date today = new Date(System.currentTimeMillis());
		UniqueItem oldUniqueItem = null;
		boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		// This is counted before the item is stored, so the modification update further down knows
		// how many rows existed before this change.
		long noOfExistingModifications = pdUniqueItem.getNoOfExistingModifications(uniqueItem.getID());
		if(uniqueItem instanceof UniqueItemNonPool)
			oldUniqueItem=new UniqueItemNonPool(uniqueItem.getID());
		else if(uniqueItem instanceof UniqueItemPool)
			oldUniqueItem=new UniqueItemPool(uniqueItem.getID());
		else
			return;
		try {
			// The old item is reloaded from the database here, before the store further down, so
			// every comparison below (ownership, free extra, product, size, location,
			// modifications) is made against the persisted state. Moving this after the store
			// would make old and new look the same.
			pdUniqueItem.load(oldUniqueItem);
			if(oldUniqueItem instanceof UniqueItemNonPool)
				pdUniqueItemNonPool.load((UniqueItemNonPool)oldUniqueItem);
		}
		catch (NoDataFoundException ndfe) {
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItemNotFound"));
		}
		ResidualValueScheme rvs = null;
		// When the item becomes customer owned, full rent ends today. When it returns to the
		// laundry, the end date comes from the customer's residual value scheme, or the maximum
		// date when there is no customer.
		if(uniqueItem.isCustomerOwned() && !oldUniqueItem.isCustomerOwned()) {
			uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(today);
		}
		else
			if(!uniqueItem.isCustomerOwned() && oldUniqueItem.isCustomerOwned()) {
				Date endDateFullRent = ABSDateUtils.getABSMaxDate();
				if(uniqueItem.getCustomer() != null) {
					ArrayList returned = getEndDateFullRent(uniqueItem.getCustomer().getID(), today, uniqueItem);
					// getEndDateFullRent always returns the date and the scheme, but the scheme
					// may be null. In that case the end date falls back to the maximum date.
					if(returned != null && returned.size() == 2) {
						endDateFullRent = (Date) returned.get(0);
						rvs = (ResidualValueScheme) returned.get(1);
					}
					else {
						endDateFullRent = ABSDateUtils.getABSMaxDate();
						rvs = null;
					}
				}
				uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(endDateFullRent);
			}
		
		boolean wasFreeExtra = false;
		boolean isFreeExtra = false;
		if (uniqueItem instanceof UniqueItemNonPool) {
			wasFreeExtra = ((UniqueItemNonPool)oldUniqueItem).isFreeExtraGarment();
			isFreeExtra = ((UniqueItemNonPool)uniqueItem).isFreeExtraGarment();

			// This only applies when the item stops being a free extra garment. The first matching
			// free-of-charge flag is marked 'D' so the store below drops it, which means this must
			// run before the store.
			if (uniqueItem.getAllUniqueItemFlags() != null && wasFreeExtra && !isFreeExtra) {
				Flag flagFreeOfCharge = (Flag)appServerCache.getAutoFlag(5);
				if (flagFreeOfCharge != null) {
					UniqueItemFlag uif = null;
					boolean found = false;
					Iterator it = uniqueItem.getAllUniqueItemFlags().iterator();
					while (it.hasNext() && !found) {
						uif = (UniqueItemFlag)it.next();
						if (uif.getID() == flagFreeOfCharge.getID()) {
							found = true;
							uif.setDbFlag('D');
						}
					}
				}
			}
		}

		pdUniqueItem.store(uniqueItem);
		
		// Create Transaction for web services
		pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1L);
		
		long stockQuantityID = updateStockWhenChangingUniqueItem(uniqueItem,oldUniqueItem);
		// A value of -1 means the stock room update below did not run, either because the MAG
		// module is off or because the status code is not "10". Only in that case are the
		// modifications stored here with the stock update.
		if(stockQuantityID == -1L)
		 pdUniqueItem.storeAllModificationsUpdateStock(uniqueItem, uniqueItem.getAllUniqueItemModifications(),noOfExistingModifications);
		// The item is going back from customer owned to laundry owned. An out-of-circulation
		// history is recorded with the residual value, reusing the scheme found by
		// getEndDateFullRent when there is one.
		if(!uniqueItem.isCustomerOwned() && oldUniqueItem.isCustomerOwned() && uniqueItem.getUniqueItemFixedInfo().getReasonCode().isChargeResidualValue() && uniqueItem.getCustomer() != null) {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()),uniqueItem.getCustomer().getID(),uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null? -1L : uniqueItem.getFinishingMethod().getID());
			if(plpc != null){
				if(rvs == null)
					rvs = plpc.getResidualValueScheme();
				pdResidualValueScheme.load(rvs);
			}
			IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
	 		List<PriceListPerCustomer> prices = pdPrices.getAllActivePriceLists(uniqueItem.getCustomer(), 3, today, PriceListPerCustomer.class);
	 		ProductListPerCustomer dummyPlpc = new ProductListPerCustomer();
	 		dummyPlpc.setCustomerID(uniqueItem.getCustomer().getID());
	 		dummyPlpc.setProduct(uniqueItem.getProduct());
	 		dummyPlpc.setSizeDefinition(uniqueItem.getSizeDefinition());
	 		GenericPrice price = pdPrices.findPriceForPriceLists(3, prices, dummyPlpc, today, false);
	 		uniqueItem.getCustomer().setCurrency(pdCustomer.getCustomerCurrency(uniqueItem.getCustomer().getID()));
	 		int normLifeTime = 0;
			double calculatedPercentage = 0.0;
			ArrayList normValueAndResValue = null;
			// Without a scheme, the norm lifetime and percentage stay at 0.
			if(rvs != null)
			{
				normValueAndResValue = rvs.determineResidualValue(today,uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue(),uniqueItem.getUniqueItemFixedInfo().getLastIssueDate(),uniqueItem.getWashesTotal());
				normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue();
				calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue();
			}
			OutOfCirculationHistory history = getScanProcedures().makeOutOfCirculationHistory(uniqueItem, null, new ResidualValueAmtPerc(calculatedPercentage), calculatedPercentage, normLifeTime, price, uniqueItem.getSizeDefinition(), false, uniqueItem.getPoolItem() == 1, 0, null, null);
			if (hasResidualValueHistory && rvs != null && rvs.getCalculationBasis() == 3)
			{
				normValueAndResValue = getScanProcedures().calculateResidualValueActualWeeksInUse(rvs, uniqueItem, price != null ? price.getPrice() : 0, null, true);
				history.setTheoreticalPercentage(((Double)normValueAndResValue.get(1)).doubleValue());
				history.setAmount(((Double)normValueAndResValue.get(0)).doubleValue());
			}
			// Without the residual value history module, the history is still written, but with
			// amount 0.
			if (hasResidualValueHistory == false)
				history.setAmount(0);
			history.setStatus(0);
			this.createResidualValueHistory(uniqueItem, today, rvs, calculatedPercentage, history, 6);
		}
		// The item is becoming customer owned. A history is recorded only when the reason code
		// charges residual value and a customer is set.
		if(uniqueItem.isCustomerOwned() && !oldUniqueItem.isCustomerOwned() && uniqueItem.getUniqueItemFixedInfo().getReasonCode().isChargeResidualValue() && uniqueItem.getCustomer() != null) {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()),uniqueItem.getCustomer().getID(),uniqueItem.getProduct().getID(),uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() == null? -1L : uniqueItem.getFinishingMethod().getID());
			if(plpc != null){
				rvs = null;
				// A scheme specific to the reason code is looked up only for the BNL company.
				// Otherwise, or when none is found, the product list's own scheme is used.
				if (CustomerCode.BNL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()))
					rvs = pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(plpc.getID(), uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID());
				if(rvs == null){
					rvs = plpc.getResidualValueScheme();
				}
				pdResidualValueScheme.load(rvs);
			}
			makeOutOfCircHistoryForCustOwned(uniqueItem, today, rvs);
		}
		
		if (uniqueItem instanceof UniqueItemNonPool) {
			WearerInventory wearerInventory = ((UniqueItemNonPool)uniqueItem).getWearerInventory();
			// The wearer inventory is touched only when the free extra state flips in either
			// direction. The row is locked before being changed and stored.
			if (wearerInventory != null && ((wasFreeExtra && (!isFreeExtra)) || ((!wasFreeExtra) && isFreeExtra))) {
				pdWearerInventory.loadInfo(wearerInventory);
				pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
				int adjustMaxInventAndMaxFree = 0;
				try {
					// If the setting cannot be read, the failure is only logged and the value
					// stays 0, so the maximum counts are left unchanged.
					adjustMaxInventAndMaxFree = systemSettingsAndModulesMgr.getIntSettingValue("ADJUSTMAXINVENTANDMAXFREE");
				}
				catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
				if (wasFreeExtra && !isFreeExtra) {
					// Every decrement here and below is clamped at zero, so the counts never go
					// negative.
					wearerInventory.setFreeOfChargeQty(Math.max(wearerInventory.getFreeOfChargeQty()-1,0));
					wearerInventory.setCircInventory(wearerInventory.getCircInventory()+1);
					
					if (adjustMaxInventAndMaxFree == 1) {
						wearerInventory.setMaxFreeOfCharge(Math.max(wearerInventory.getMaxFreeOfCharge()-1,0));
						wearerInventory.setMaxInventory(wearerInventory.getMaxInventory()+1);
					}
					
				}
				else {
					wearerInventory.setFreeOfChargeQty(wearerInventory.getFreeOfChargeQty()+1);
					wearerInventory.setCircInventory(Math.max(wearerInventory.getCircInventory()-1, 0));
					
					if (adjustMaxInventAndMaxFree == 1) {
						wearerInventory.setMaxFreeOfCharge(wearerInventory.getMaxFreeOfCharge()+1);
						wearerInventory.setMaxInventory(Math.max(wearerInventory.getMaxInventory()-1, 0));
					}
				}
				pdWearerInventory.storeInfo(wearerInventory);
			}
			
		}
		
		//Create repairHistory
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool oldUinp=(UniqueItemNonPool) oldUniqueItem;
			// Null modification lists are treated as empty, so the diff below works on both sides.
			List oldModif = (oldUinp.getAllUniqueItemModifications() != null) ? oldUinp.getAllUniqueItemModifications() : new ArrayList();
			 UniqueItemNonPool uinp=(UniqueItemNonPool) uniqueItem;
			 List modif = (uinp.getAllUniqueItemModifications() != null) ? uinp.getAllUniqueItemModifications() : new ArrayList();
			 ArrayList addedModif =new ArrayList();
			 if (modif != null && !modif.isEmpty()) {
				 for(Iterator it = modif.iterator(); it.hasNext();) {
					 Modification mod=(Modification)it.next();
					 // New modifications are found through contains, which relies on the equality
					 // of the modification objects.
					 if(!oldModif.contains(mod))
						 addedModif.add(mod);
				 }
			 }
			 if (!addedModif.isEmpty()) {
				 long varServ = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "VARIABLESERVICES",
						 (Long)uinp.getWearerEmployment().getWearer().getCustomer().getID());
			 
				 // When the customer's variable services value is 0, no repair history is written
				 // for the added modifications.
				 if (varServ != 0L) {
					 for(Iterator it = addedModif.iterator(); it.hasNext();) {
						 UniqueItemModification mod=(UniqueItemModification)it.next();
						 RepairHistory repairHistory=new RepairHistory();
						 repairHistory.setCustomer(uinp.getWearerEmployment().getWearer().getCustomer());
						 repairHistory.setDistributionPoint(uinp.getWearerEmployment().getDistributionPoint());
					     repairHistory.setWearerEmployment(uinp.getWearerEmployment());
						 repairHistory.setProduct(uinp.getProduct());
						 repairHistory.setUniqueItem(uniqueItem);
						 Timestamp now=new Timestamp(System.currentTimeMillis());
						 repairHistory.setRepairDate(now);
						 repairHistory.setYear(ABSDateUtils.getYearNumber(now));
						 repairHistory.setWeek(ABSDateUtils.getWeekNumber(now));
						 repairHistory.setDay(ABSDateUtils.getABSDayOfWeek(now));
						 repairHistory.setBusinessUnit(getSession().getCurrentBusinessUnit());
						 repairHistory.setPool(false);
						 repairHistory.setUnitPrice(-999.0);
						 repairHistory.setPricePerMinute(-999.0);
						 // The unit price and price per minute of -999.0 are set as they stand.
						 // The status comes from computeRepairHistoryStatus.
						 repairHistory.setStatus(computeRepairHistoryStatus(varServ,uniqueItem.getUniqueItemFixedInfo().getReasonCode()));
						 repairHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(repairHistory.getCustomer().getID(),uinp.getProduct().getID(),true,false));
						 repairHistory.setPrimaryID(uinp.getPrimaryID());
						 repairHistory.setAmount(0.0);
						 repairHistory.setQuantity(1);
						 repairHistory.setCustomerOwned(uniqueItem.isCustomerOwned());
						 pdModification.loadInfo((Modification)mod);
						 if (!uniqueItem.isCustomerOwned())
							 repairHistory.setRepairType(mod.getRepairType());
						 else
							 repairHistory.setRepairType(mod.getRepairTypeCOG());
						 
						 // If the modification itself has no repair type, the type is taken from
						 // the product's modification group with the same sequence number. The
						 // customer-owned variant is used when the item is customer owned.
						 if (repairHistory.getRepairType() == null) {
							 ModificationGroup modGroup = pdModification.getGroupByProductAndSeq(uinp.getProduct().getID(), mod.getSequenceNumber());
							 if (modGroup != null) {
								 if (!uniqueItem.isCustomerOwned())
									 repairHistory.setRepairType(modGroup.getRepairType());
								 else
									 repairHistory.setRepairType(modGroup.getRepairTypeCOG());
								 
							 }
						 }
						 
						 // A history row is created only when a repair type was resolved. Its
						 // minutes are the type's default time.
						 if (repairHistory.getRepairType() != null) {
							 pdRepairType.loadInfo(repairHistory.getRepairType());
							 repairHistory.setMinutes(repairHistory.getRepairType().getDefaultTime());
							 pdRepairHistory.create(repairHistory);
						 }
					 }
				 }
			 }
		}
		
	}
	
	
	/**
	 * Returns 1 when variable services equals 1 or the reason code does not charge modifications,
	 * and 0 otherwise.
	 */
	public int computeRepairHistoryStatus(long variableServices, ReasonCode reasonCode) {
		return ( (variableServices == 1) || (!reasonCode.isChargeModification()) ) ? 1 : 0;
	}
	
	
	
	/**
	 * Returns a two-element list: the end date of full rent, and the residual value scheme, which
	 * is null when no product list with a scheme exists. In that case the date is the maximum
	 * date.
	 */
	public ArrayList getEndDateFullRent(long customerID, Date baseDate, UniqueItem uniqueItem) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		Date date = null;
		ResidualValueScheme rvs = null;
		// The product list is first looked up with the finishing method, then with -1 as a
		// fallback for any finishing method.
		if(uniqueItem.getFinishingMethod() != null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		if(plpc == null)
			plpc = pdProductListPerCustomer.getProductListPerCustomer(new Date(System.currentTimeMillis()), customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), -1L);
		if(plpc != null && plpc.getResidualValueScheme() != null) {
			pdResidualValueScheme.load(plpc.getResidualValueScheme());
			rvs = plpc.getResidualValueScheme();
			// Full rent ends after the scheme's calculation weeks, minus the days already in
			// circulation from the previous issue. For example, 52 weeks and 14 prior days give
			// 7*52-14 = 350 days after the base date. When the end rent date method is 1, the days
			// between the base date and the last issue date are also subtracted.
			date = ABSDateUtils.getDatePlusDays(baseDate,(7*rvs.getCalculationWeeks()-uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()) - (plpc.getEndRentDateMethod() == 1 ? ABSDateUtils.getDaysBetween(baseDate,uniqueItem.getUniqueItemFixedInfo().getLastIssueDate()) : 0));
		}
		else 
			date = ABSDateUtils.getABSMaxDate();
		ArrayList result = new ArrayList();
		result.add(date);
		result.add(rvs);
		return result;
	}
	
	
	/**
	 * Writes the scans for the change and returns the stock quantity ID, or -1 when the stock room
	 * is not updated.
	 */
	public long updateStockWhenChangingUniqueItem(UniqueItem uniqueItem, UniqueItem oldUniqueItem) throws ServerArchipelException {
		// Only one transaction type is chosen, in this precedence: product, then size, then
		// ownership, then location. A location change can therefore be hidden behind a product
		// change.
		boolean productChanged = !uniqueItem.getProduct().equals(oldUniqueItem.getProduct());
		boolean sizeChanged = !uniqueItem.getSizeDefinition().equals(oldUniqueItem.getSizeDefinition());
		boolean laundryOwnedChanged = uniqueItem.isCustomerOwned() != oldUniqueItem.isCustomerOwned();
		boolean rowLocationChanged = false;
		// Both locations being null counts as unchanged. Exactly one null counts as changed.
		// Otherwise the row and location codes are compared.
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null && oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null)
			rowLocationChanged = false;
		else if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null && oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode().equals(oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getRowCode())
					&& uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode().equals(oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getLocationCode()))
				rowLocationChanged = false;
			else
				rowLocationChanged = true;
		}
		else
			rowLocationChanged = true;
		long stockQuantityID = -1L;		
		long transactionTypeID = -1L;
		// transaction type: 81 product, 82 size, 85/86 ownership, 93 location, 80 other change
		if(productChanged) transactionTypeID = 81L;
		else if(sizeChanged)  transactionTypeID = 82L;
		else if(laundryOwnedChanged) 
			if (uniqueItem.isCustomerOwned()) transactionTypeID = 85L;
			else transactionTypeID = 86L;
		else if (rowLocationChanged) transactionTypeID = 93L;
		else transactionTypeID = 80L;
	
		createScan(uniqueItem, oldUniqueItem, transactionTypeID);
		
		// Reason codes that are stock inventory transactions get an extra scan of type 65,
		// recorded with the old ownership and no issue date or distribution point.
		if (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getReasonCode() != null && uniqueItem.getUniqueItemFixedInfo().getReasonCode().isStockInventoryTransaction()) {
			Scan scanInvTrans = uniqueItem.makeScan(getSession().toUserSession(), 65L);
			scanInvTrans.setCustomerOwned(oldUniqueItem.isCustomerOwned());
			scanInvTrans.setIssueDate(null);
			scanInvTrans.setDistributionPointLink(null);		
			pdScan.create(scanInvTrans);
			// A separate move scan is added only when the location changed but the main scan was
			// not already of type 93, which avoids writing two location scans.
			if (rowLocationChanged && 93L != transactionTypeID) {
				Scan scanMove = uniqueItem.makeScan(getSession().toUserSession(), 93L);
				scanMove.setCustomerOwned(oldUniqueItem.isCustomerOwned());
				scanMove.setIssueDate(null);
				scanMove.setDistributionPointLink(null);		
				pdScan.create(scanMove);
			}
		}
		

		if(systemSettingsAndModulesMgr.hasModule(ABSModules.MAG) && uniqueItem.getStatus().getCode().equals("10")) {
			stockQuantityID = stockRoomService.updateStockInfoForUniqueItem(oldUniqueItem, uniqueItem, transactionTypeID, uniqueItem.getUniqueItemFixedInfo().getReasonCode(), false);
		}
		return stockQuantityID;
	}
	
	
}
