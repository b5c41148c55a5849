/*
 * Declares the persistence contract for UniqueItemFlag as a child type through IPDPOChild, with
 * many operations that create, update, remove, count and read flags by unique item, wearer,
 * customer, work order line, wearer inventory or selection filter. Several names are overloaded
 * with growing parameter lists, so the argument count picks the variant. Most methods report
 * failure through ServerArchipelException.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueItemsSelectFilter;
import obvatia.dal.IPDPOChild;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.id.ItemDispenseUIFlagDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/** Persistence of the flags set on unique items. */
public interface IPDUniqueItemFlag extends IPDPOChild<UniqueItemFlag>
{
	/** The flags of the unique item; with justActive only those whose start date has come. */
	ArrayList<UniqueItemFlag> loadAll(long parentID, boolean justActive) throws ServerArchipelException;
	String getFreeTextRepairFlag(long uniqueItemId) throws ServerArchipelException;
	/**
	 * Unlike most members, this declares no checked exception and takes any PersistentObject, not
	 * only a UniqueItemFlag.
	 */
	String getErrorMessage(PersistentObject po);
	/**
	 * Takes the same put-or-remove switch, flag, remark, date and filter as
	 * setMessagesPutUniqueItemsFlag, so a count and the real run can be made with one set of
	 * arguments.
	 */
	long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, Date flagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException;
	/**
	 * Throws a raw SQLException instead of ServerArchipelException, so callers must catch or
	 * declare it separately from the other members.
	 */
	long createUniqueItemFlag(long uniqueItemID, UniqueItemFlag uif) throws SQLException;
	void setMessagesPutUniqueItemsFlag(ProxyCallbackProgressListener proxyPL, UniqueItemsSelectFilter filter, boolean bPutFlag, Flag flag, String flagRemark, Date flagDate) throws ServerArchipelException;
	/**
	 * Returns a String and also takes a List<Object> of bind variables next to the filter, put
	 * switch and flag id.
	 */
	String getUniqueItemsCollectionExtended(UniqueItemsSelectFilter filter, boolean bPutFlag, long flagID, List<Object> bindVariables) throws ServerArchipelException;
	/**
	 * Four overloads share this name; each longer one adds parameters (inscan, rent start source
	 * and date, then two boolean switches), and every one returns an int.
	 */
	int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity) throws ServerArchipelException;
	int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan) throws ServerArchipelException;
	int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan, int startRentFrom, Date startRentDate) throws ServerArchipelException;
	/**
	 * Unlike the update overloads, this returns a Set<Long> instead of an int, and it takes a
	 * cancelWO switch.
	 */
	Set<Long> removeUniqueItemFlagWhenReplaced(long issuedByWorkOrderID, long workOrderLineID, int quantity, boolean cancelWO) throws ServerArchipelException;
	int updateUniqueItemFlagWhenReplaced(long replacementWorkOrderLineID, long replacementWorkOrderID, int quantity, boolean inscan, int startRentFrom, Date startRentDate, boolean detStartRentNotAtMomentOfGenerationWO, boolean removeUniqueItemFlagBeforeReplacement) throws ServerArchipelException;
	List<UniqueItemFlag> loadAllForWEB(long uiID, WebLanguagesDTO languages) throws ServerArchipelException;
	UniqueItemFlag getUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException;
	UniqueItemFlag getUniqueItemFlag(long uniqueItemID, long flagID, boolean loadInfo) throws ServerArchipelException;
	int activateUniqueItemFlagForSubstitute(long substituteWorkOrderID, long substituteWorkOrderLineID, int quantity) throws ServerArchipelException;
	int updateUniqueItemFlagWhenSubstitute(long workOrderLineID, int quantity) throws ServerArchipelException;
	void createUniqueItemFlagWhenMakeCOG(List<Long> wiList, long flagID, Date invoiceDate) throws ServerArchipelException;
	/**
	 * Two overloads share this name with different scope: this one takes a unique item id and a
	 * flag row id, while the one-argument form takes only a customer id.
	 */
	void removeUniqueItemFlag(long uniqueItemID, long uifID) throws ServerArchipelException;
	void createUniqueItemFlagWhenForReplacedItems(long lossChargeInvoiceLineID, long flagID, Date invoiceDate) throws ServerArchipelException;
	void updateUniqueItemFlagReplacementOnDeliveryNoteProcessing(long packingNoteID, Date deliveryDate) throws ServerArchipelException;
	/**
	 * The PLPC pairs here and in the service variants at the end all take the same customer,
	 * product, finishing method and size ids; only the create-or-update calls also take a start
	 * date.
	 */
	void createOrUpdateUniqueItemFlagForPLPC(long customer_ID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException;
	void removeUniqueItemFlagForPLPC(long customerID, long prodID, long fmID, long sdID) throws ServerArchipelException;
	/**
	 * Four overloads; each longer one adds wearer and flag ids, then free text, then a raw
	 * ArrayList of changed employments.
	 */
	void createOrUpdateUniqueItemFlag(long customer_ID, Date flagStartDate) throws ServerArchipelException;
	void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate) throws ServerArchipelException;
	void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText) throws ServerArchipelException;
	void createOrUpdateUniqueItemFlag(long customer_ID, long wearer_id, long flag_id, Date flagStartDate, String freeText, ArrayList changedEmployments) throws ServerArchipelException;
	void removeUniqueItemFlag(long customer_ID) throws ServerArchipelException;
	void updateUniqueItemFlagForWS(UniqueItemFlag uif) throws ServerArchipelException;
	void removeUniqueItemFlagForFlag(long uniqueItemId, long flagId) throws ServerArchipelException;
	/**
	 * Returns and takes raw ArrayList types, so element types are not checked at compile time.
	 */
	ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException;
	void removeForTreatmentTypeIDs(long uniqueItemID, ArrayList toBeRemoved) throws ServerArchipelException;
	void deleteUPUCRemovableFlags(long uniqueItemID) throws ServerArchipelException;
	String getFreeTextReplacementFlagFutureDate(long uiID) throws ServerArchipelException;
	ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException;
	boolean existsAutomaticFlagForUnique(int automaticFlag, long uniqueItem_ID) throws ServerArchipelException;
	void removeUniqueItemFlagsForWearerInv(long wearerInventoryId, long flagId) throws ServerArchipelException;
	boolean existsFlagForUniqueItem(long flagID, long uniqueItem_ID) throws ServerArchipelException;
	void addUniqueItemFlagRA(long uniqueItem_ID, long flagID, Date startDate, String freeTextItem) throws ServerArchipelException;
	String getStartDateForUniqueItemAutomaticFlag(int automaticFlagID, long uniqueItemID) throws ServerArchipelException;
	List<ItemDispenseUIFlagDTO> getAllUniqueItemFlagsForItemDispense(long webUserId) throws ServerArchipelException;
	void removeFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID) throws ServerArchipelException;
	/**
	 * The result maps a Long key to a list of Integer values for the given wearer inventory lines
	 * and replacement flag id.
	 */
	Map<Long, ArrayList<Integer>> getNoOfUniqueItemNonPoolForReplacementFlag(List<WearerInventory> wiList, long autoReplacementFlagID) throws ServerArchipelException;
	String createLostItemFlagForWearerGarments(long wearerID, long productID, long flagID, String uiFreeText) throws ServerArchipelException;
	void removeUniqueItemFlagsWhenLostItemIsFound(UniqueItemFlag uif, long wearerID) throws ServerArchipelException;
	long getWearerForUniqueItemFlag(long flag, long uniqueItemID) throws ServerArchipelException;
	void storeAllFlags(long uniqueItemID, List<UniqueItemFlag> uniqueItemFlags) throws ServerArchipelException;
	void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID, Date flagStartDate) throws ServerArchipelException;
	void removeUniqueItemServiceFlagForPLPC(long customerID, long prodID, long fmID, long sdID) throws ServerArchipelException;
}
