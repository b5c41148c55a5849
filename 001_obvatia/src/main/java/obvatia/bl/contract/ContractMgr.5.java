package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PriceListPerMarketSegment;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductsInServiceTableRowHelper;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.IPDCustomerRentDiscount;
import obvatia.dal.customer.IPDCustomerWashDiscount;
import obvatia.dal.customer.IPDCustomerWeightDiscount;
import obvatia.dal.customer.IPDDiscountListPerCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDPriceListPerMarketSegment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDSeason;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.product.ProductInServiceTableHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
/**
 * Business logic implementation of Contract management 
 *
 */
public class ContractMgr extends GenericManager implements IContractMgr {

	private IPDProductListPerCustomer pdProductListPerCustomer = null;
	private IPDGeneralPriceList pdGeneralPriceList = null;
	private IPDPriceListPerCustomer pdPriceListPerCustomer = null;
	private IPDDiscountListPerCustomer pdDiscountListPerCustomer = null;

	private IPDCustomerWashDiscount pdCustomerWashDiscount = null;
	private IPDCustomerRentDiscount pdCustomerRentDiscount = null;
	private IPDCustomerWeightDiscount pdCustomerWeightDiscount = null;
	
	private IPDPriceListPerMarketSegment pdPriceListPerMarketSegment = null;

	private IPDSeasonType pdSeasonType = null;
	private IPDSeason pdSeason = null;	
	

	private AppServerCache appServerCache;	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr = null;

	public ArrayList getAllPriceListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		return this.pdPriceListPerCustomer.getCollection(sc, onlyActive);
	}
	public boolean checkLifeSpanPriceListPerCustomer(long id, long lstartDate, long lendDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException {
		// Both bounds are given as epoch milliseconds and converted to SQL dates before the
		// overlap check against the stored price list.
		Date startDate = obvatia.util.ABSDateUtils.fromLongToDate(lstartDate);
		Date endDate = obvatia.util.ABSDateUtils.fromLongToDate(lendDate);
		return this.pdPriceListPerCustomer.checkLifeSpan(id, startDate, endDate, additionalWhereFields, additionalWhereValues);
	}

	public ArrayList getAllDiscountListPerCustomers(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		return this.pdDiscountListPerCustomer.getCollection(sc, onlyActive);
	}
	
	public boolean existsCustomerSpecificPrice(long customerId, int priceListType) throws ServerArchipelException {
		return this.pdPriceListPerCustomer.existsCustomerSpecificPrice(customerId, priceListType);
	}
	
	@AbsTransactional(doCommit=true)
	public void saveAllCustomerDiscounts(int priceType, List lines) throws ServerArchipelException {
		// Only price types 1 (wash), 2 (rent) and 5 (weight) are stored. Any other value matches
		// no case and returns without saving or error.
		switch (priceType) {
			case 1:
				pdCustomerWashDiscount.storeAllCustomerWashDiscounts(lines);
				break;
			case 2:
				pdCustomerRentDiscount.storeAllCustomerRentDiscounts(lines);
				break;
			case 5:
				pdCustomerWeightDiscount.storeAllCustomerWeightDiscounts(lines);
				break;
		}
	}
	
	@AbsTransactional(doCommit=true)
	public void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices) throws ServerArchipelException{
		// Prices count as contract prices only when the parent is a contract template or one of
		// its lines. Any other parent, including null, is saved as plain customer prices.
		boolean contractPrices = parentPO instanceof ContractEmbTemp || parentPO instanceof ContractEmbTempLine;
		Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(priceType, parentPO, prices, contractPrices);
	}	
	
	@AbsTransactional(doCommit=true)
	public void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts) throws ServerArchipelException{
		Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(priceType, parentPO, discounts);
	}
	
	public ArrayList getAllCustomerPrices(int priceType, PersistentObject parentPO) throws ServerArchipelException{
		return Main.getBean(PricesPDHelper.class).getAllCustomerPrices(priceType, parentPO);
	}
	
	public ArrayList getAllCustomerDiscounts(int priceType, PersistentObject parentPO) throws ServerArchipelException{
		return Main.getBean(PricesPDHelper.class).getAllCustomerDiscounts(priceType, parentPO);
	}
	
	public ArrayList getAllBudgetProtectionCustomerPrices(PersistentObject parentPO, int priceComponent) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllBudgetProtectionCustomerPrices(parentPO, priceComponent);
	}
	
	public GenericPrice findPrice(int priceType, PersistentObject po, long ldate) throws ServerArchipelException{		
		// Prices are resolved on the date converted from the millisecond value; every other
		// date-based lookup in this class follows the same conversion.
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return contractService.findPrice(priceType, po, date);
	}
	
	public GenericPrice findPriceWithVolume(int priceType, PersistentObject po, long ldate, int qty) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		// This sets a flag on the helper bean before the lookup. It is never reset here, so later
		// calls that share the same bean instance see it still set.
		Main.getBean(PricesPDHelper.class).setWashCOGPriceSeparate(true);  
		return Main.getBean(PricesPDHelper.class).findPriceWithVolume(priceType, po, date, qty);
	}
	
	public CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate, int washPriceType) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		// The three true flags and the wash price type are forwarded unchanged, and the result is
		// cast to CustomerWashPrice. A different subtype returned by the helper would fail the
		// cast.
		return (CustomerWashPrice)Main.getBean(PricesPDHelper.class).findCustomerWashPriceDiscount(plpc, date, true, true, true, washPriceType);
	}
	
	
	
	public GenericDiscount findDiscount(int priceType, PersistentObject po, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).findDiscount(priceType, po, date);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException{		
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(priceType, price);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException{		
		Main.getBean(PricesPDHelper.class).deleteCustomerDiscount(priceType, discount);
	}	
	
	public Hashtable getSpecificPriceListPriorities(long customerID, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriorities(customerID, date);		
	}

	public Hashtable getSpecificDiscountListPriorities(long customerID, long ldate) throws ServerArchipelException{		
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		return Main.getBean(PricesPDHelper.class).getSpecificDiscountListPriorities(customerID, date);		
	}

	public ArrayList getCurrentCWRentPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException{		
		// Uses the current system time as the price date, so results depend on when the call is
		// made. Any time-of-day part is carried in the millisecond value.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrices(plpc, new java.sql.Date(System.currentTimeMillis()), true, matchExactCustomerFrequency);		
	}

	public ArrayList getCurrentWashPrices(ProductListPerCustomer plpc) throws ServerArchipelException{		
		// Wash prices are looked up for today, taken from the server clock.
		return Main.getBean(PricesPDHelper.class).findWashPrices(plpc, new java.sql.Date(System.currentTimeMillis()));		
	}

	public Hashtable<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException{		
		return contractService.getAllProductListPerCustomerPrices(plpc);
	}

	public GenericRentPrice getDefaultWearerInventoryPrice(int noOfChanges, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean useSysSettingSetPricePerChange, boolean fromWearerInv) throws ServerArchipelException{
		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);
		try {
			// The caller's flag only survives if SETPRICEPERCHANGE is also true; it can narrow the
			// choice but never enable per-change pricing on its own. Any error while reading the
			// setting disables it.
			useSysSettingSetPricePerChange = useSysSettingSetPricePerChange && systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");
		} catch(Exception ex) {			
			useSysSettingSetPricePerChange = false;
		}

		// The leading 2 is passed through as the price type for this lookup, and false is passed
		// for the flag that follows the date.
		return Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(2, noOfChanges, customerID, productID, sizeDefinitionID, finishingMethodID, date, false, useSysSettingSetPricePerChange, fromWearerInv);
	}

	public PersistentObject getPriceListPerMarketSegment(long id) throws ServerArchipelException{
		// The object is built from its id and filled in place by load, so the returned instance is
		// the one passed to load.
		PriceListPerMarketSegment obj = new PriceListPerMarketSegment(id);
		this.pdPriceListPerMarketSegment.load(obj);
		return obj;
	}

	@AbsTransactional(doCommit=true)
	public long addPriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
		// Returns the key produced by create.
		return this.pdPriceListPerMarketSegment.create(obj);
	}

	@AbsTransactional(doCommit=true)
	public void updatePriceListPerMarketSegment(PriceListPerMarketSegment obj) throws ServerArchipelException {
		this.pdPriceListPerMarketSegment.store(obj);
	}

	@AbsTransactional(doCommit=true)
	public void deletePriceListPerMarketSegment(long id) throws ServerArchipelException{
		this.pdPriceListPerMarketSegment.remove(id);
	}
	
	public int getSpecificPriceListPriority(long customerID, int priceType, long ldate) throws ServerArchipelException {

		Date date = obvatia.util.ABSDateUtils.fromLongToDate(ldate);		
		return Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(customerID, priceType, date);

	}

	public List<Season> getAllSeasonsForSeasonType(long seasonTypeID) throws ServerArchipelException {

		// The season type info is loaded once and attached to each season below, same as in
		// getAllPLPCSeasons. Here the id comes straight from the caller and is not checked for
		// being positive.
		SeasonType st = new SeasonType(seasonTypeID);
		this.pdSeasonType.loadInfo(st);
		List<Season> seasons = this.pdSeason.loadAll(seasonTypeID);
		Iterator<Season> it = seasons.iterator();
		while(it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}
		return seasons;
	}
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate);
	}

	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
	}

	public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException {
		return this.pdSeason.getSeasonsForPLPC(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
	}
	
	public boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException {
		return this.pdSeasonType.existsPLPCForSeasonType(seasonTypeID);
	}

	public List<Season> getAllPLPCSeasons(long plpcID) throws ServerArchipelException {
		// A season type id of zero or less means the product line has no season type. Callers then
		// get null rather than an empty list and must check for it.
		long seasonTypeID = this.pdProductListPerCustomer.getSeasonTypeID(plpcID);
		if(seasonTypeID<=0)
			return null;
			
		SeasonType st = new SeasonType(seasonTypeID);
		this.pdSeasonType.loadInfo(st);
		// Every loaded season is given the same SeasonType instance, so it carries the info loaded
		// just above without a lookup per season.
		List<Season> seasons = this.pdSeason.loadAll(seasonTypeID);
		Iterator<Season> it = seasons.iterator();
		while(it.hasNext()) {
			Season s = it.next();
			s.setSeasonType(st);
		}
		return seasons;
	}


	public boolean isCustomerVisited(long lvisitDate, long customerID, boolean checkNonBusinessDays) throws ServerArchipelException {
		Date visitDate = obvatia.util.ABSDateUtils.fromLongToDate(lvisitDate);
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.isCustomerVisited(visitDate, customerID, checkNonBusinessDays);
	}

	public boolean isCustomerVisitedOrHasMovedInStop(long lvisitDate, long customerID, boolean checkNonBusinessDays, boolean weekCheck) throws ServerArchipelException {
		Date visitDate = obvatia.util.ABSDateUtils.fromLongToDate(lvisitDate);
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		return deliverySchemesProcedures.isCustomerVisitedOrHasMovedInStop(visitDate, customerID, checkNonBusinessDays, weekCheck);
	}
	
	public ArrayList getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices, boolean loadRentalQuantity) throws ServerArchipelException{
		boolean ssCOGEnabled = false;
		try {
			// Both settings must hold for COG charging: the boolean flag set and
			// CHANGESWEEKRELATEDTOMAX equal to 2. Any failure reading either setting leaves
			// ssCOGEnabled false instead of aborting the load.
			ssCOGEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK") && systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX") == 2;
		} catch(Exception ex) {			
		}
		// The same variable holds PRICEACCESS and then DISCOUNTACCESS. If reading DISCOUNTACCESS
		// throws, access keeps the PRICEACCESS value, so a PRICEACCESS of 2 or 3 would also turn
		// discounts on. If both reads throw, access stays 0 and nothing is shown.
		int access = 0;
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("PRICEACCESS");
		} catch(Exception ex) {
				
		}
		// Prices are shown for any access level above 1, so 2, 3 or higher all qualify.
		boolean displayPrices = access > 1;
		
		try {
			access = systemSettingsAndModulesMgr.getIntSettingValue("DISCOUNTACCESS");
		} catch(Exception ex) {

		}		
		// Unlike prices, discounts are shown only for exactly 2 or 3; a level of 4 shows prices
		// but hides discounts.
		boolean displayDiscounts = access==2 || access==3;
		
		// This read is outside any try block, so a failure here propagates to the caller, unlike
		// the settings read above.
		boolean recordOnSite = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		ProductsInServiceTableRowHelper tableRowHelper = new ProductsInServiceTableRowHelper(appServerCache, getSession().getCurrentLanguage(), systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE), recordOnSite, ssCOGEnabled, displayPrices, displayDiscounts);
		ProductInServiceTableHelper helper = Main.getBean(ProductInServiceTableHelper.class);
		helper.initialize(tableRowHelper, loadPrices, loadRentalQuantity, recordOnSite);
		return helper.dynamicGetCollection(sc);
	}
	
	public List<String> getPriceIndexCodes(SelectionCriteria sc) throws ServerArchipelException {
		return this.pdGeneralPriceList.getPriceIndexCodes(sc);
	}

	public double getRentProductPricePerCustomer(long customerID, long productID) throws ServerArchipelException {
		// Rent price for the customer and product as of the server's current date.
		return Main.getBean(PricesPDHelper.class).findCustomerProductPrice(customerID, productID, new java.sql.Date(System.currentTimeMillis()));
	}
	
	/**
	 * Returns a two-element list: index 0 is the existence code as an Integer, index 1 is the same
	 * plpc object that was passed in.
	 */
	public ArrayList existsProductListPerCustomer(ProductListPerCustomer plpc) throws ServerArchipelException {
		int val = this.pdProductListPerCustomer.existsProductListPerCustomer(plpc);
		ArrayList al = new ArrayList(2);
		al.add(val);
		al.add(plpc);
		return al;
	}
	
	/**
	 * Always passes false as the second argument. The overload below adds the size wildcard flag.
	 */
	public int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException{
		return this.pdProductListPerCustomer.existsProductListPerCustomer(plpc, false);
	}

	public int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException{
		return this.pdProductListPerCustomer.existsProductListPerCustomer(plpc, false, sizeStar);
	}
	
	@AbsTransactional(doCommit=true)
	public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> plpcOld, List<ProductListPerCustomer> plpcNew, List<Integer> val, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException {
		contractService.changeFinishingMethod(pl, dialogCode, plpcOld, plpcNew, val, minDepID, maxDepID, minDepCode, maxDepCode, minDipID, maxDipID, minDipCode, maxDipCode, minFunctionID, maxFunctionID, minFunctionCode, maxFunctionCode, reasonCodeID, reasonCode, includeAlsoPrices);
	}

}
