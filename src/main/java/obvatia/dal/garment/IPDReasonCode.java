/*
 * Persistence contract for reason codes, mostly read-side: single codes looked up by id, code or
 * purpose, lists filtered for web, PDA, billing and dialogs, bare ids for several default
 * purposes, and two bulk updates.
 */
package obvatia.dal.garment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of reason codes, with their descriptions and stock rooms. */
public interface IPDReasonCode extends IPersistenceDelegate<ReasonCode>
{
	ArrayList<ReasonCode> getCollectionForPLPCPerReasonCode() throws ServerArchipelException;
	/**
	 * Takes the web languages DTO plus two booleans, sales and replacement, that narrow the
	 * returned list.
	 */
	ArrayList<ReasonCode> getGarmReasonCodesForWEB(WebLanguagesDTO webLanguagesDTO, boolean sales, boolean replacement) throws ServerArchipelException;
	/**
	 * Keyed by reason code id, so callers resolve many ids in one call instead of one lookup each.
	 */
	Map<Long, ReasonCode> getCollectionByReasonCodeIds(List<Long> reasonCodeIds) throws ServerArchipelException;
	ReasonCode getReasonCodeForIssueFromDeliveryNote(long packingNoteLineId) throws ServerArchipelException;
	ReasonCode getReasonCodeForDeliveryNote() throws ServerArchipelException;
	ArrayList<String> getReasonGroupsForCombo() throws ServerArchipelException;
	ReasonCode getReasonCodeForImportShuttleProcess() throws ServerArchipelException;
	ReasonCode getReasonCodeForCode(String code) throws ServerArchipelException;
	ReasonCode getReasonCodeForCancelORPacksForDN(boolean loadInfo) throws ServerArchipelException;
	long getDefaultReasonForLabeling() throws ServerArchipelException;
	long getDefaultReasonForGarment() throws ServerArchipelException;
	long getDefaultReasonForSDOPush() throws ServerArchipelException;
	/**
	 * Looked up by code together with an inventory trigger value; getInventoryTrigger reads that
	 * trigger back for an id.
	 */
	ReasonCode getReasonCodeForWebService(String code, int inventoryTrigger) throws ServerArchipelException;
	ReasonCode getFixedDeliveryAdjustCircRC() throws ServerArchipelException;
	ArrayList<ReasonCode> getReasonCodesForWebMoveToEmployment(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException;
	ReasonCode getFirstReasonCodeForORS() throws ServerArchipelException;
	ReasonCode getReasonCodeAndDesc(long reasonCodeID) throws ServerArchipelException;
	/**
	 * Declares java.sql.SQLException rather than ServerArchipelException, the only method here
	 * that does, so callers handle a different checked exception.
	 */
	long getReasonCodeIDForPrintLabels() throws java.sql.SQLException;
	long getReasonCodeIDForStockReplenishment() throws ServerArchipelException;
	/**
	 * Bulk updates with no arguments, acting on reason codes as a whole rather than on one id.
	 */
	void updateReasonsAdjustLossToN() throws ServerArchipelException;
	void updateReasonsAdjustReturnedToN() throws ServerArchipelException;
	List<ReasonCode> getAllReasonCodesForPDA() throws ServerArchipelException;
	long getReasonCodeIDForStockInventoryTransaction() throws ServerArchipelException;
	long getReasonCodeIDForDriverSales() throws ServerArchipelException;
	long getReasonCodeIDForMoveClientAdjustRent() throws ServerArchipelException;
	int getInventoryTrigger(long reasonCodeID) throws ServerArchipelException;
	ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException;
	/**
	 * Groups the reason codes per route transaction type id given in the list.
	 */
	Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException;
	List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException;
	List<ReasonCode> getSelectableGarmentReasonCodesForDlg(String dlgName) throws ServerArchipelException;
	List<Long> getReasonCodeIDListForNotChargeModification() throws ServerArchipelException;
}
