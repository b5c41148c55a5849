/*
 * Declares the data-access contract for WearerInventory records, as an interface that extends
 * IPDPOChild typed to WearerInventory. The added operations query, count and update inventory data
 * keyed mostly by long identifiers for customers, wearers, wearer employments, products and sizes,
 * often bounded by java.sql.Date values. The interface declares no fields and no method bodies, so
 * it holds no shared state and enforces no call order; the implementing class decides both. Every
 * method declared here throws the checked ServerArchipelException, so each call site must catch it
 * or declare it.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.rentbm1cpwmax.PLPCTempRentStop;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.QuantityOrderedDTO;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.wof.InfoDataForScanUniqueItemDTO;
import obvatia.dal.IPDPOChild;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.garment.DTOWearerInventorySmall;
import obvatia.dto.ra.WearerInventoryModDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Because the type argument is WearerInventory, every method inherited from IPDPOChild is bound to
 * that type, alongside the methods declared below.
 */
public interface IPDWearerInventory extends IPDPOChild<WearerInventory> {
	
	/**
	 * Returns the small DTO form rather than full WearerInventory objects; the two booleans sit on
	 * either side of the SelectionCriteria argument, so their positions cannot be swapped by
	 * mistake without a type error.
	 */
	public List<DTOWearerInventorySmall> getShortWearerInventoryForCustomer (long customerID, boolean includeTransaction,
			SelectionCriteria selCri, boolean sortByWearerNumber) throws ServerArchipelException;
	/**
	 * The six getWearerInvToInvoice overloads are chosen at compile time by argument count and
	 * types. Passing (long, Date, boolean) selects this one, while adding a second Date and
	 * boolean selects the five-argument form below.
	 */
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date tillDate, boolean until) throws ServerArchipelException;
	/**
	 * Differs from the three-argument form only by the trailing List<CustomerActivities> and
	 * boolean pair, so a call that drops that pair silently binds to the shorter overload.
	 */
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date tillDate, boolean until, List<CustomerActivities> productExceptionList, boolean except) throws ServerArchipelException;
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date startDate, boolean from, Date endDate, boolean until) throws ServerArchipelException;
	/**
	 * Identical to the previous overload except for one trailing boolean. Omitting
	 * totalPLPCQuantity at a call site still compiles, because it then resolves to the
	 * five-argument version.
	 */
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date startDate, boolean from, Date endDate, boolean until, boolean totalPLPCQuantity) throws ServerArchipelException;
	/**
	 * Has three booleans around the list argument (until, except, until2); Java checks only their
	 * types, so a swapped pair compiles unchanged.
	 */
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date startDate, boolean from, Date endDate, boolean until, List<CustomerActivities> productExceptionList, boolean except, boolean until2) throws ServerArchipelException;
	/**
	 * The longest overload, adding an InvoiceLineProduct and a minusSwingSuit flag to the previous
	 * parameter list.
	 */
	public List<WearerInventory> getWearerInvToInvoice (long customerID, Date startDate, boolean from, Date endDate, boolean until, List<CustomerActivities> productExceptionList, boolean except, boolean until2, InvoiceLineProduct invProd, boolean minusSwingSuit) throws ServerArchipelException;
	
	/**
	 * Returns a primitive int, so the result can never be null; the same (customerID,
	 * applicationDate) pair feeds the next method and the two per-PSFM variants.
	 */
	public int getMaxInventory (long customerID, Date applicationDate) throws ServerArchipelException;
	public int getInCircInventory (long customerID, Date applicationDate) throws ServerArchipelException;
	
	/**
	 * Declared to return the concrete ArrayList type, so implementations must return an ArrayList
	 * or a subclass, and callers may use ArrayList-specific methods.
	 */
	public ArrayList<CustomerProdSizeFM> getInCircInventoryPerPSFM (long customerID, Date applicationDate) throws ServerArchipelException;
	public ArrayList<CustomerProdSizeFM> getMaxInventoryPerPSFM (long customerID, Date applicationDate) throws ServerArchipelException;
	
	/**
	 * setCharged and qtyInSet are short. Java does not narrow int arguments in a method call, so
	 * even a literal needs a cast, for example (short) 1.
	 */
	public void updateSwingSuitSetCharged (List <WearerInventory> wearerInventories, short setCharged, short qtyInSet) throws ServerArchipelException;
	/**
	 * The four overloads of this name share the first three parameters. The later ones add
	 * invoiceLoss, a raw ArrayList of categories, or both together with inclUniqueItemsGDOnly.
	 */
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date afterDate, int sqlLimitFilters) throws ServerArchipelException;
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date afterDate, int sqlLimitFilters, boolean invoiceLoss) throws ServerArchipelException;
	/**
	 * categories is a raw ArrayList, so the compiler does not check its element type; any mismatch
	 * surfaces only where elements are cast.
	 */
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date afterDate, int sqlLimitFilters, ArrayList categories) throws ServerArchipelException;
	public List<WearerInventory> getOldWearerInvOrWithReplacedItemsToInvoice(long customerID, Date afterDate, int sqlLimitFilters, boolean invoiceLoss, ArrayList categories, boolean inclUniqueItemsGDOnly) throws ServerArchipelException;
	
	/**
	 * The return type is the general PersistentObject, so any narrower type must be reached with a
	 * checked cast at the call site.
	 */
	public PersistentObject getDefaultEmblemTemplate(long wfID, long customerID, long plantID) throws ServerArchipelException;
	
	/*
	 * Checks if per wearer/product/size/finishing method there exists not completed work orders to be replaced. if no work orders exists, a 0 will be returned.
	 * if yes, all work order ids found are written in the list.
	 * deliveredQty is a check if the qty > 0. because sometimes still a work order with 0 can be found. this must not be seen as real existing work order being replaced
	 */
	public long existNotCompletedWorkOrderForWearerInventory (long wId, long prodID, long sizeID, long fMID) throws ServerArchipelException;
	/**
	 * Takes the same four long ids in the same order as the method above; because all four are
	 * long, passing them in the wrong order still compiles.
	 */
	public List<Long> getNotCompletedWorkOrderForWearerInventory (long wId, long prodID, long sizeID, long fMID, boolean delivQty) throws ServerArchipelException;
	
	/**
	 * Returns a List even though it is given a single wearer inventory id, so callers must handle
	 * a list of any size.
	 */
	public List<WearerInventory> getInfoWearerInventory (long wInvID) throws ServerArchipelException;
	
	/**
	 * modID is short here and in the three methods that follow, so int values must be cast
	 * explicitly before they can be passed.
	 */
	public void deleteWearerInventoryModification(long wearerInvID, short modID) throws ServerArchipelException ;
	/**
	 * Create and update take an identical parameter list, so the method name alone decides which
	 * one runs.
	 */
	public void createWearerInventoryModification(long wearerInvID, short modID, long originalWorkOrderLineID) throws ServerArchipelException;
	public void updateWearerInventoryModification(long wearerInvID, short modID, long originalWorkOrderLineID) throws ServerArchipelException ;
	public WearerInventoryModification getUniqueWearerInventoryModification(long wearerInvID, short modID) throws ServerArchipelException ;
	/**
	 * Returns a raw ArrayList; elements come back as Object and need a cast.
	 */
	public ArrayList loadAllModifications (long wearerInvID)throws ServerArchipelException;
	
	/**
	 * Returns void, so any loaded data can reach the caller only through the WearerInventory
	 * argument or persisted state.
	 */
	public void loadInfoForPrintQueue (WearerInventory wearerInventory, Language language) throws ServerArchipelException;
	/**
	 * Four booleans follow the id in a fixed order (increase, then three resets); the compiler
	 * cannot catch a transposed pair.
	 */
	public void updateWearerInventoryForReturnToStock(long wearerInvID, boolean increaseReturnQty, boolean resetQtyToBeRet, boolean resetQtyOrdered, boolean resetQtyIssueWO) throws ServerArchipelException;
	
	/**
	 * Returns a raw ArrayList; workOrderDate must be a java.sql.Date, so a java.util.Date needs
	 * converting first, e.g. new java.sql.Date(d.getTime()).
	 */
	public ArrayList getWearerInvToIssue(long wearerID, Date workOrderDate) throws ServerArchipelException;

	public WearerInventory getWearerInvInfoToIssue(long wearerInvID) throws ServerArchipelException;
	
	/**
	 * Three int quantities precede three booleans. Both groups are positional and share a type, so
	 * ordering mistakes compile.
	 */
	public void updateWearerInventoryForReturnToStockNonUnique (long ID, int qtyToBeRet, int qtyIssueWO, int qtyDiffForGD, boolean increaseReturnQty, boolean resetQtyToBeRet, boolean resetQtyIssueWO) throws ServerArchipelException;
	
	/**
	 * Nine parameters: oldWearerInvID and oldWOTillDate are used together with substituteGarment,
	 * and the trailing three booleans are all reset flags.
	 */
	public void updateWearerInventoryForIssueWO (long wearerInvID, int max, boolean increaseMax, boolean substituteGarment, long oldWearerInvID, Date oldWOTillDate, boolean resetToBeInvoicedFlag, boolean resetLostFlag, boolean resetQtyToBeRet) throws ServerArchipelException;
	
	/**
	 * Takes a list of ids plus a date range; List<Long> holds boxed values, so a null element
	 * would throw NullPointerException if it is unboxed.
	 */
	public void updateWearerInventoryTemporaryRentStop(List<Long> wearerInventoryIDs, Date fromDate, Date tillDate) throws ServerArchipelException ;
	/**
	 * All four id parameters are long, so their order is checked only by the caller.
	 */
	public WearerInventory loadInfoOutscanWearerInventory(long wearerInvID, long productID, long sizeID, long fmID)throws ServerArchipelException ;
	
	/**
	 * subsequentOfQuarantine is a boxed Boolean, so callers may pass null as a third state besides
	 * true and false; attachOrRemoveFlagUniqueItem takes the same boxed parameter.
	 */
	public void updateWearerInventoryForOutscan(long wearerInvID,boolean substituteGarment, Boolean subsequentOfQuarantine)throws ServerArchipelException;
	/**
	 * Returns the List interface, unlike many neighbours that return ArrayList, so callers should
	 * not assume a concrete list class.
	 */
	public List<WearerInventory> getWInvForInitialUpload(long customerID)throws ServerArchipelException ;
	
	/**
	 * The only typed ArrayList<WearerInventory> return in this group; it takes the WebLanguagesDTO
	 * rather than a Language.
	 */
	public ArrayList<WearerInventory> getCollectionForWEB(long wearerID, WebLanguagesDTO languages) throws ServerArchipelException;
	public void updateWearerInventoriesEndDate(long wearerID,Date theDate) throws ServerArchipelException;
	public boolean isWearerInventoryWFComplete(long wearerInvID,long wearerFunctionID) throws ServerArchipelException;
	/**
	 * Takes ArrayList<Long> but returns a raw ArrayList, so result elements need casts.
	 */
	public ArrayList getAllProducts(ArrayList <Long> productIDs, WebLanguagesDTO languages)throws ServerArchipelException;
	/**
	 * maxQtyDestroyed is an int; lastModifiedBy is passed as a long id.
	 */
	public void updateWearerInventoryChangesPerWeek(long wearerInvID,long lastModifiedBy, int maxQtyDestroyed) throws ServerArchipelException;
	
	/**
	 * Two overloads share this name; the second adds notForReplacementItems, and calling with two
	 * arguments selects the first.
	 */
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice (long customerID, Date tillDate) throws ServerArchipelException;
	public List<WearerInventory> getWearerInvForLeaseWashToInvoice (long customerID, Date tillDate, boolean notForReplacementItems) throws ServerArchipelException;
	
	/**
	 * Returns a primitive boolean, given a required int qty along with the two ids.
	 */
	public boolean existsWearerInventoryForWearerFunction(long wearerID, long wearerFunctionID, int qty) throws ServerArchipelException;

	/**
	 * standardQty is an int, and the result is a raw ArrayList.
	 */
	public ArrayList getAllWearerInventoriesForStandardInventory(long customerID, long productID, int standardQty) throws ServerArchipelException;

	/**
	 * Returns an int count for one customer.
	 */
	public int countWearerInventoryWithCircInventory(long customerID) throws ServerArchipelException;
	/**
	 * Takes four separate java.sql.Date values (statusStart, statusEnd, firstCircDate,
	 * lastCircDate) in that order; all share one type.
	 */
	public void updateInventoriesForGDWearer(long customerID, Date statusStart, Date statusEnd, Date firstCircDate, Date lastCircDate) throws ServerArchipelException;
	/**
	 * Raw ArrayList return, with the same four ids as the not-completed work order methods above.
	 */
	public ArrayList getAllNotCompletedWorkOrderLinesForWearerInventory(long wearerID, long productID, long sizeID,long finishID) throws ServerArchipelException;
	
	public boolean hasWearerInventorySubstitutes(long wearerInvID) throws ServerArchipelException;
	
	/**
	 * tillDate comes before wearerID here, the reverse of most methods, which lead with the id.
	 */
	public ArrayList getAllWInvForRagAfterGracePeriod(Date tillDate, long wearerID) throws ServerArchipelException;
	/**
	 * lines is a raw List. The second overload adds includeInvoiced, and calls with one argument
	 * resolve to this first form.
	 */
	public void updateLossInvoiceLine(List lines) throws ServerArchipelException;
	public void updateLossInvoiceLine(List lines, boolean includeInvoiced) throws ServerArchipelException;
	
	public ArrayList getAllWearerInventoriesWithCredits(long wearerID) throws ServerArchipelException;
	/**
	 * Raw ArrayList return; updateOpenCredits takes a raw List of credits together with the owning
	 * id.
	 */
	public ArrayList loadAllOpenCredits(long wearerInvID) throws ServerArchipelException;
	public void updateOpenCredits(List credits, long wearerInvID) throws ServerArchipelException;
	/**
	 * Nine parameters mixing six longs and three booleans; long and boolean cannot be swapped with
	 * each other, but values within each group can.
	 */
	public ArrayList getAllWearerInventoriesForUpdateEmblem(long plantID, long wearerID, long productID, long sizeID, long fmID, boolean embItemTemplate, long emblemTypeID, long embTemplateID, boolean includeNoEmbTemplate) throws ServerArchipelException;
	/**
	 * Returns a boolean result for the update rather than void.
	 */
	public boolean updateEmblem(long wearerInvID, long embTemplateID) throws ServerArchipelException;
	
	/**
	 * Returns a String, unlike the id-returning lookups around it.
	 */
	public String getUniqueItemForUpdateEmblem(long wearerID, long productID, boolean embItemTemplate) throws ServerArchipelException;
	
	/**
	 * sizeID is an int here, while other methods take long size ids, so a long value needs an
	 * explicit cast to call this.
	 */
	public int getNoOfNotAddedProducts(long wearerID, long productID, int sizeID) throws ServerArchipelException;
	
	/**
	 * Returns a single BusinessUnit for a customer id.
	 */
	public BusinessUnit getBUOfFirstInventoryLine (long customerID) throws ServerArchipelException;
	
	public boolean isSizeUsedByWearerInventory(long sizeID) throws ServerArchipelException;
	
	/**
	 * These three lookups take the identical (wearerID, productID, sizeID) triple; the middle one
	 * returns only a primitive long id.
	 */
	public WearerInventory getWearerInventory(long wearerID, long productID, long sizeID) throws ServerArchipelException;
	public long getWearerInventoryID(long wearerID, long productID, long sizeID) throws ServerArchipelException;
	public WearerInventory getFirstWearerInventory(long wearerID, long productID, long sizeID) throws ServerArchipelException;
	
	
	/**
	 * Takes both the wearer inventory id and the wearer, product, size and finishing method ids.
	 */
	public void updateWearerInventoryReturnedQty(long wearerInvID, long wearerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;
	/**
	 * Applies one dateInactive to a whole list of ids.
	 */
	public void updateWearerInventoriesDateInactive(List<Long> wearerInvIDs, Date dateInactive) throws ServerArchipelException;
	
	public boolean hasInvoicableItemsInCirculation(long customerID, Date untilDate) throws ServerArchipelException;
	
	public boolean existsCOGQuantity(long wearerInvID) throws ServerArchipelException;
	
	/**
	 * Takes only a customer id and returns a List<Long> of ids.
	 */
	public List<Long> updateWearerInventoriesIssuedQuitAndEndDateForAllWearers(long customerId) throws ServerArchipelException;
	public void loadAdditionalInfoForMoveUniqueItems(PersistentObject item) throws ServerArchipelException;
	/**
	 * Two long ids, wInvID then wId, with no type difference to stop them being swapped.
	 */
	public boolean isSales(long wInvID, long wId) throws ServerArchipelException;
	
	public long getInventoryQtyPerWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;
	
	/**
	 * Returns the concrete EmblemTemplate type, unlike getDefaultEmblemTemplate, which returns
	 * PersistentObject.
	 */
	public EmblemTemplate getEmblemTemplateFromWearerFunctionOrPLPC(long wearerID, long wearerFunctionID, long productID, long sizeID, long fmID) throws ServerArchipelException;
	
	/**
	 * Five long parameters in a row, so argument order is unchecked by the compiler.
	 */
	public ArrayList getAllInventoriesForProductConversion(long wearerID,long wearerFunctionID,long fmID,long targetProdSizeID,long productID) throws ServerArchipelException;
	
	public ArrayList getAllInventoriesForInvoiceCategory(long invoiceCategoryID) throws ServerArchipelException;
	
	/**
	 * Shares its name with a six-parameter overload further down that returns
	 * ArrayList<WearerInventory>. Java picks between them by parameter list, and this one, with
	 * maxQty, inclSubstituteGarment and daysBefore, returns an int.
	 */
	public int getInventoryForCustomerProductSizeFM (long customerID, long productID, long sizeID, long fmID, Date untilDate, boolean maxQty , boolean inclSubstituteGarment, int daysBefore ) throws ServerArchipelException;
	
	/**
	 * Maps a wearer inventory id to its customer id as a primitive long.
	 */
	public long getCustomerIDFromWearerInventory(long wInvID) throws ServerArchipelException;
	
	/**
	 * Takes the inventory as a general PersistentObject plus a finishing method id, and returns
	 * void.
	 */
	public void loadDetailForPLPCDefined(PersistentObject wInv, long finishingMethodID) throws ServerArchipelException;
	
	/**
	 * notInvoiced is the only flag, and the result is an int quantity.
	 */
	public int loadLossChargedQty(long wearerInvID, boolean notInvoiced) throws ServerArchipelException;

	/**
	 * Takes both finishMethodID and oldFinishMethodID as adjacent longs and returns a String.
	 */
	public String existsWearerInventoryWithDifferentFinishMethod(long wearerID, long prodID, long sizeID, long finishMethodID, long oldFinishMethodID, long customerID) throws ServerArchipelException;
		
	/**
	 * The two lookups take the same (wearerID, productID) pair and return SizeDefinition and
	 * FinishingMethod.
	 */
	public SizeDefinition getSizeFromWI (long wearerID, long productID) throws ServerArchipelException;
	public FinishingMethod getFinishingMethodFromWI(long wearerID, long productID) throws ServerArchipelException;

	/**
	 * simpleOnly is the only flag; the result is a raw ArrayList.
	 */
	public ArrayList getInfoCollectionExtended (long wearerEmploymentID, long wearerID, boolean simpleOnly) throws ServerArchipelException;
	
	public WearerInventory getWearerInventoryAndEmployment(long wIID) throws ServerArchipelException;
	
	/**
	 * Returns a WearerInventory rather than a boolean, so callers must test the returned object
	 * itself.
	 */
	public WearerInventory hasAlreadyWearerInventory(long wearerID, long productID, long sizeID) throws ServerArchipelException;
	
	public List<WearerInventory> fillInfoForWearerInv(List<Long> wearerInvIDs) throws ServerArchipelException;
	/**
	 * maxForNewWOL is an int passed together with the old WorkOrderLine object.
	 */
	public void updateQtyToBeReturnedDecreaseMaxForOldWI(long wearerInvID,WorkOrderLine oldWorkOrderLine, int maxForNewWOL) throws ServerArchipelException;
	/**
	 * The result is a HashMap keyed by WearerInventory, so lookups depend on that class's equals
	 * and hashCode.
	 */
	public HashMap<WearerInventory, QuantityOrderedDTO> getOrderedQtyForWearerInventory(List<WearerInventory> wearerInvs) throws ServerArchipelException;
	
	/**
	 * Three java.sql.Date parameters named strategy, interval and endDate follow the id; their
	 * order is positional.
	 */
	public boolean existsOtherWearerInvEmployment(long wEID, Date strategy, Date interval, Date endDate) throws ServerArchipelException;
	/**
	 * remark is a String placed before theDate, after four long ids.
	 */
	public void createOrUpdateWearerInventoryForLctTransaction(long wearerEmploymentID, long productID, long sizeID, long fmID, String remark, Date theDate) throws ServerArchipelException;
	
	public ArrayList getWearerInventoriesForIssueBagContents(long wearerID) throws ServerArchipelException;
	/**
	 * Takes both the wInvID and a WearerInventory object, plus an articleCode String.
	 */
	public void updateWearerInventoryForIssuebagContentsScan (long wInvID, String articleCode, WearerInventory wInv) throws ServerArchipelException;

	public int countWearerInventories(long customerID) throws ServerArchipelException;

	/**
	 * uniqueItem is a String sitting between two long ids.
	 */
	public long getFirstProductWithoutInvLine(long wearerEmploymentID, String uniqueItem, long productID) throws ServerArchipelException;
	
	/**
	 * Mixes a primitive boolean addItem with a boxed Boolean that may be null, and takes the
	 * Wearer object.
	 */
	public void attachOrRemoveFlagUniqueItem(WearerInventory wInv, boolean addItem, Boolean subsequentOfQuarantine, Wearer wearer) throws ServerArchipelException;	
	
	public void deleteModifications (long wInvID) throws ServerArchipelException;
	public void updateWearerInventoryForSwingSuitInvoicing(long wInvID) throws ServerArchipelException;
	public ArrayList getWearerInventoryInfoForDefaultGrade(long wearerEmploymentID) throws ServerArchipelException;

	/**
	 * maxQty is an int applied to one inventory id.
	 */
	public void updateWIMaxInventory(long wInvID, int maxQty) throws ServerArchipelException;
	
	/**
	 * The uniqueItem boolean, given with the inventory id, selects the variant of the lookup.
	 */
	public long getReplacementWearerInventoryID (long wInvID, boolean uniqueItem) throws ServerArchipelException;
	/**
	 * Takes full WearerInventory objects rather than ids.
	 */
	public void updateReplStillToBeCharged(List<WearerInventory> wInvs) throws ServerArchipelException;
	public void deleteWearerInventory (long wearerInventoryID) throws ServerArchipelException;
	
	/**
	 * The six-parameter overload of getInventoryForCustomerProductSizeFM; dropping the last three
	 * arguments of the int-returning version lands here and changes the return type.
	 */
	public ArrayList<WearerInventory> getInventoryForCustomerProductSizeFM (long customerID, long productID, long sizeID, long fMID, Date invoicedTill,boolean inclSubstituteGarments) throws ServerArchipelException;
	/**
	 * Takes an already loaded list of inventories along with the invoicedTill, frequency and
	 * ProductListPerCustomer arguments.
	 */
	public List<WearerInventory> getWearerInventoryToInvoiceDepreciationLoss (List<WearerInventory> allWearerInv, Date invoicedTill, long frequencyID, ProductListPerCustomer plpc) throws ServerArchipelException;
	/**
	 * Same leading arguments as the previous method, but with a long productID in place of the
	 * ProductListPerCustomer object, and a raw ArrayList result.
	 */
	public ArrayList getWearerInvToInvoiceDepreciationLossInactivePLPC(List<WearerInventory> allWearerInv, Date invoicedTill, long frequencyID, long productID) throws ServerArchipelException;
	
	public void attachDecreaseFlagNonUniqueItem(long wearerEmploymentID, int qty) throws ServerArchipelException;

	/**
	 * productSizeFM is typed Object, so the compiler accepts any argument there; qty is an int.
	 */
	public WearerInventory getWearerInventoryForGD(long wearerEmploymentID, Object productSizeFM, String uniqueItem, String articleExact, long prodMatchingID, int qty ) throws ServerArchipelException;
	/**
	 * articleName is a String, maxQty an int, and fMID a long.
	 */
	public void updateWearerInventoryForGD (long wInvID, long fMID, String articleName, int maxQty) throws ServerArchipelException;
	public void updateWearerInventoriesDateInactiveInSettlement(List<Long> wInvIDs) throws ServerArchipelException;
	
	/**
	 * Returns a long; changeProduct selects between the two conversion modes.
	 */
	public long addWearerInventoryWithProductConversion (WearerInventory wIToCopy,PersistentObject newProdSizeFM, boolean changeProduct) throws ServerArchipelException;

	/**
	 * Returns a long id for a wearer employment and customer pair.
	 */
	public long getProcessingBUForWI(long wearerEmploymentID,long customerID) throws ServerArchipelException;
	public void removeAllOtherSimilarPhaseout(long wearerEmploymentID, long productID) throws ServerArchipelException;
	
	public void loadRelatedInfoForInvoiceLine(WearerInventory wearerInventory, Language language) throws ServerArchipelException;

	public void loadProdSizeFmIDs(WearerInventory wearerInventory) throws ServerArchipelException;
	
	/**
	 * Mirrors getReplacementWearerInventoryID but takes a wearer employment id.
	 */
	public long getReplacementWorkOrderID (long wearerEmploymentID, boolean uniqueItem) throws ServerArchipelException;
	
	/**
	 * qtyToBeReturned is a double, unlike the int quantities elsewhere, and subtract selects the
	 * direction of the change.
	 */
	public void updateQtytoBeReturned(long wearerInvID, boolean subtract, double qtyToBeReturned)throws ServerArchipelException;
	
	/**
	 * Returns an int count for one inventory id.
	 */
	public int getNumberOfSubstitutesForWearerInventory (long wInvID) throws ServerArchipelException;

	public List<WearerInventoryModDTO> getAllModificationsPerWearerInvForRA(long wearerInvId) throws ServerArchipelException;

	/**
	 * Returns a typed List<WearerInventoryModification>, while loadAllModifications returns a raw
	 * ArrayList.
	 */
	public List<WearerInventoryModification> loadModificationAndModificationGroupDesc(long wearerInvID,Language language) throws ServerArchipelException;

	/**
	 * Returns a Map with Integer values. fromNoOfSwingSuitSets is an int, and two booleans follow
	 * it.
	 */
	public Map<WearerInventory, Integer> getWearerInventoryForBudgetProtection(long customerID, long wearerEmploymentID, long productID, long sizeID, Date dateUntil, int fromNoOfSwingSuitSets, boolean searchOnIssuedQty, boolean loadModForLaundryPartner) throws ServerArchipelException;

	public ArrayList getWearerInventoriesForPriceUpdate(long customerID,long wearerEmploymentID, long productID, long sizeID) throws ServerArchipelException;

	/**Updates the lossChargeDate column of the WearerInventory table with the given date, 
	 * info:only loss invoice lines can have this column filled*/
	public void updateLossChargeDate(long wearerInvID, Date lossChargeDate) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<WearerInventoryCredit>.
	 */
	public ArrayList<WearerInventoryCredit> loadAllWearerInventoryCredits(long wearerInvID) throws ServerArchipelException;

	public List<Long> getWearerInventoriesForWearerEmployment(long wearerEmploymentID) throws ServerArchipelException;

	/**
	 * uniqueItem is a boxed Boolean, so null is accepted alongside true and false.
	 */
	public List<UniqueItemNonPool> getAllInventoriesForDecreaseWithMBYO(WearerInventory wearerInventory, Wearer wearer, 	Boolean uniqueItem) throws ServerArchipelException;

	public List<Long> getWearerInventoriesForPLPC(long plpcID) throws ServerArchipelException;

	/**
	 * The two methods take the same wearer employment id and java.sql.Date inLast, and return
	 * DTOCodeDouble lists.
	 */
	public List<DTOCodeDouble> getWearerInventoryProductsForProductSortGroup(long wearerEmployementID,String productSortCode, Date inLast) throws ServerArchipelException;
	public List<DTOCodeDouble> getWearerInventorySizesForProduct(long wearerEmployementID, long productID, Date inLast) throws ServerArchipelException;

	public void loadFmID(WearerInventory soldWearerInventory) throws ServerArchipelException;

	/**
	 * Returns an int and takes the old Wearer object.
	 */
	public int attachOrRemoveFlagUniqueItemWhenReturned(WearerInventory wearerInventory, Wearer oldWearer) throws ServerArchipelException;

	public boolean checkItemsExpectedForReturnOnWearerInventory(long wearerID, Date tillDate) throws ServerArchipelException;

	/**
	 *Sets the quitReturnDate in the PersistentObjectchild table for all wearerInventories 
	 * @throws ServerArchipelException
	 */
	public void putAutomaticFlagQuitWearerInventory(Date quitDate,long wearerID, boolean isParentReturned) throws ServerArchipelException;

	/**
	 *Returns true if the wearerInventory is end dated before tillDate 
	 * @throws ServerArchipelException
	 */
	public boolean isWearerInventoryEndDatedBeforeInvoice(long wearerInventoryID,Date tillDate) throws ServerArchipelException;
	
	/**
	 * Keyed by wearer employment, product and size ids, with no finishing method id.
	 */
	public void deleteWearerInventoryWithoutMaxInvAndCircInv(long wearerEmploymentID, long productID, long sizeID) throws ServerArchipelException;
	
	public InfoDataForScanUniqueItemDTO getInfoForIssueGarmentWOValidation( long wearerInvID) throws ServerArchipelException;
	
	/**
	 * deleteItems is the only flag.
	 */
	public void attachReturnFlagOldestNewestItems(WearerInventory wI, boolean deleteItems) throws ServerArchipelException;
	public void updateRemark(long wInvID, String remark) throws ServerArchipelException;
	
	public long getWearerInventorySizeDefinitionId(long wInvID) throws ServerArchipelException;
	
	/**
	 * Returns an int from an update given only the inventory id.
	 */
	public int updateWearerInventoryCircInventory(long wInvID) throws ServerArchipelException;
	
	/**
	 * Takes a whole PLPCTempRentStop object rather than ids and dates.
	 */
	public void updateWearerInventoryTemporaryRentStopForPLPC(PLPCTempRentStop pTempRentStop) throws ServerArchipelException;
	
	public void updateWearerInventoryDateInactiveForFinalizeInvoice(long wInvID, Date startDate) throws ServerArchipelException;
	public void removeWearerInventoryForIssuebagContentsScan(WearerInventory wearerInventory) throws ServerArchipelException;
	
	/**
	 * Takes a String articleName and returns a long id.
	 */
	public long getWearerInventoryForUniqueItem (String articleName) throws ServerArchipelException;
	/**
	 * Same leading parameters as getInventoryForCustomerProductSizeFM, but uses applicationDate
	 * and has no daysBefore.
	 */
	public int getInventoryForCustomerProductSizeFMForImageCare	(long customerID, long productID, long sizeID, long fMID, Date applicationDate, boolean inclSubstituteGarment) throws ServerArchipelException;
	
	/**
	 * Declared without the public modifier, but interface methods are implicitly public and
	 * abstract, so access is the same as for the others.
	 */
	WorkOrder getReplacementWorkOrder(long wearerEmploymentID, boolean uniqueItem) throws ServerArchipelException;
	/**
	 * Batch form taking a list of WearerInventory objects.
	 */
	public void updateWearerInventoryCircInventoryInBatch(List<WearerInventory> wearerInvs) throws ServerArchipelException;
	/**
	 * Takes two separate id lists, parentIDs then childIDs; the types give no guarantee that they
	 * line up.
	 */
	public void updateDateInactiveForReplacedInventoriesInBatch(List<Long> parentIDs, List<Long> childIDs) throws ServerArchipelException;
	/**
	 * Returns a Map<Long, Long> built from a list of work order line ids.
	 */
	public Map<Long, Long> getWearerInventoryPerWorOrderLine(List<Long> workOrderLineIDs) throws ServerArchipelException;
	/**
	 * List counterpart of loadInfoForPrintQueue, taking the same Language argument.
	 */
	public void loadWearerInventoriesForPrintQueue(List<WearerInventory> wearerInvs, Language language) throws ServerArchipelException;
	public boolean isReplacementOnSameWearerInventory(WearerInventory wearerInventory) throws ServerArchipelException;
	/**
	 * Returns a List for one wearer id.
	 */
	public List<WearerInventory> getReplacedWearerInvStillToBeCharged(long wearerId) throws ServerArchipelException;

}
