/*
 * Declares the persistence contract through which callers read and change packing notes together
 * with their lines, stops, route controls, invoice headers and containers. Every member is
 * abstract, so an implementing class supplies all queries and updates. The only state the contract
 * exposes is the Hashtable behind setBtCreatedPerCust and getBtCreatedPerCust. Identifiers pass as
 * primitive long, most dates as java.sql.Date, and many results come back as a raw ArrayList whose
 * element type the compiler cannot check. Failures surface as ServerArchipelException, except for
 * four pack-contents methods that throw SQLException and the two Hashtable accessors, which
 * declare no checked exception.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DTOPackingNoteFound;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExportDeliveryNoteToCSV;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteMinInfoDTO;
import obvatia.bl.delivery.PackingNoteTax;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.ors.RecallPNLCBean;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOPnl;
import obvatia.dto.bpa.response.BPADeliveryDayDTO;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.dto.inwatec.DTOInwatecValidationInfo;
import obvatia.dto.inwatec.DTOPackingNoteInfoForContainterStickerInAdvance;
import obvatia.dto.inwatec.DTOPriorityListResponse;
import obvatia.dto.la.LAPackingNoteHeaderDTO;
import obvatia.dto.la.LAPackingNoteItemDTO;
import obvatia.dto.pa.PADeliveryDayDTO;
import obvatia.dto.pa.PAPackingNScanResponseDTO;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.dto.ra.DeliveryPickUpDTO;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.dto.tla.TLAContainerDetailsDTO;
import obvatia.dto.tla.TLAPackingNoteDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.entities.ProcessPackingNoteResponse;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Inherits every operation of IPersistenceDelegate with its type parameter bound to PackingNote,
 * so inherited methods take and return PackingNote. The members below add queries and bulk updates
 * on top of those. An implementing class must provide both sets, since nothing here has a default
 * body.
 */
public interface IPDPackingNote extends IPersistenceDelegate<PackingNote> {

	/**
	 * Returns a raw ArrayList, like many methods in this contract. The compiler cannot check the
	 * element type, so callers cast each element, and a wrong cast fails only at run time with
	 * ClassCastException.
	 */
	public ArrayList getCollectionForCancel(SelectionCriteria criteria, boolean includeLinkedCustomer) throws ServerArchipelException;

	/**
	 * Spells out java.sql.Date in full, although the same class is imported and used elsewhere as
	 * Date; both spellings name one type. The status and date values travel alongside separate
	 * checkOnStatus and checkOnDate flags.
	 */
	public ArrayList getCollectionForCleanUp(boolean checkOnStatus, boolean statusNew, boolean statusInProgress, java.sql.Date deliveryDate, boolean checkOnDate, boolean includeLinkedCustomerInstructore) throws ServerArchipelException;

	/**
	 * Mixes an int day count with a java.sql.Date, so the same call carries a relative and an
	 * absolute point in time.
	 */
	public boolean isAnyBulkOrBinForCleanUp(int nrOfDaysInPast, boolean checkOnStatus, boolean statusNew, boolean statusInProgress, java.sql.Date cancellationDate) throws ServerArchipelException;

	/**
	 * Takes the base PersistentObject type rather than PackingNote, so any persistent object
	 * compiles at the call site. Which concrete types are accepted is up to the implementation.
	 */
	public void setToNullBulkPackingNote(PersistentObject persistentObject) throws ServerArchipelException;

	public boolean hasLines(long packingNoteID) throws ServerArchipelException;

	/**
	 * Returns an int rather than a loaded PackingNote, unlike loadInfoForOrderForm. The outcome
	 * reaches the caller through that int and whatever the implementation does with the passed
	 * object.
	 */
	public int loadWithLock(PersistentObject persistentObject) throws ServerArchipelException;

	public PackingNote loadInfoForOrderForm(long packingNoteID) throws ServerArchipelException;

	public boolean isPackingNoteFound(DTOPackingNoteFound packingNoteFound) throws ServerArchipelException;

	/**
	 * All five keys are primitives and cannot be null. A caller without one of the values still
	 * has to pass some number, and the implementation decides how that number is treated.
	 */
	public PackingNote getPackingNote(long customerID, Date deliveryDate, int number, long routeControlID, long packingNoteID) throws ServerArchipelException;

	/**
	 * First of eight getNotInvoicedNotes overloads. Here statuses is a raw ArrayList and four
	 * booleans close the list, so two swapped boolean arguments still compile without warning.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, ArrayList statuses, long packingNoteID, long customerCountryID, Date prePaymentDate, boolean withVAN_PAID, boolean withBUT_NOT_PAID, boolean dispatchedExcluded, boolean loadLines) throws ServerArchipelException;

	/**
	 * This nine-argument form shares its first eight parameter types with the ten-argument form
	 * further down, but the int in eighth place is named status here and plant there. A call with
	 * nine arguments binds the int as status. Adding a trailing boolean, as in (1L, 0L, 2L, d, d,
	 * true, false, 3, true, false), selects the other overload and passes 3 as plant.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long packingNoteID, long customerCountryID, Date prePaymentDate, Date deliveryDate, boolean withVAN_PAID, boolean withBUT_NOT_PAID, int status, boolean loadLines) throws ServerArchipelException;

	/**
	 * The previous overload plus a trailing raw ArrayList. With ten arguments, Java chooses
	 * between this form and the plant/coffeeVAN form only by whether the last argument is an
	 * ArrayList or a boolean.
	 */
	public ArrayList getNotInvoicedNotes(long customerID, long packingNoteID, long customerCountryID, Date prePaymentDate, Date deliveryDate, boolean withVAN_PAID, boolean withBUT_NOT_PAID, int status, boolean loadLines, ArrayList persistentObjects) throws ServerArchipelException;

	/**
	 * Six-argument form keyed on erpCustKey, with an int chapter prefix and no status or delivery
	 * date. Its Date parameter is the only date it takes.
	 */
	public ArrayList getNotInvoicedNotes(long erpCustKey, long packingNoteID, long customerCountryID, Date erpPrePaymentDate, int chapterInternalPrefix, boolean includeInvoicedDeliveryWhenNotUsed) throws ServerArchipelException;

	/**
	 * Adds a trailing raw ArrayList to the six-argument form. The signature alone allows that list
	 * to be read, filled or both, so callers follow the implementation before relying on either.
	 */
	public ArrayList getNotInvoicedNotes(long erpCustKey, long packingNoteID, long customerCountryID, Date erpPrePaymentDate, int chapterInternalPrefix, boolean includeInvoicedDeliveryWhenNotUsed, ArrayList persistentObjects) throws ServerArchipelException;

	/**
	 * Takes only a raw ArrayList of note numbers. Whatever type those numbers are stored as is
	 * fixed by the implementation, not checked by the compiler.
	 */
	public ArrayList getNotInvoicedNotes(ArrayList packingNoteNrs) throws ServerArchipelException;

	/** The delivery notes of the client delivery notes of the batches with lines not yet invoiced. */
	public ArrayList<PackingNote> getNotInvoicedNotesOfClientBatches(List<Long> batchIDs) throws ServerArchipelException;

	/**
	 * Takes int plant in the position where the nine-argument form takes int status. The trailing
	 * boolean coffeeVAN is what makes a call resolve here.
	 */
	public ArrayList getNotInvoicedNotes(long erpCustKey, long packingNoteID, long customerCountryID, Date erpPrePaymentDate, Date deliveryDay, boolean vanPaid, boolean butNotPaid, int plant, boolean loadLines, boolean coffeeVAN) throws ServerArchipelException;

	/**
	 * Eleven-argument form: the ten plant/coffeeVAN parameters followed by a raw ArrayList. It
	 * grows the same way the status form does.
	 */
	public ArrayList getNotInvoicedNotes(long erpCustKey, long packingNoteID, long customerCountryID, Date erpPrePaymentDate, Date deliveryDay, boolean vanPaid, boolean butNotPaid, int plant, boolean loadLines, boolean coffeeVAN, ArrayList persistentObjects) throws ServerArchipelException;

	public boolean isNoteInvoiced(long packingNoteID) throws ServerArchipelException;

	public boolean isNoteAlreadyCorrected(long erpCustKey, long deliveryNoteNr) throws ServerArchipelException;

	/**
	 * Typed as List<PackingNote>, so unlike the raw-list methods the compiler rejects other
	 * element types. The invoice header is passed as a whole object rather than by ID.
	 */
	public void setDeliveryNotesToInvoiced(List<PackingNote> persistentObjects, InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Keys are boxed Long and values boxed Boolean. A lookup with an int literal, such as
	 * ahsMap.get(7), boxes to Integer, which never equals a Long key, so it returns null; use 7L.
	 * A null Boolean unboxed in a condition throws NullPointerException.
	 */
	public void updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(ArrayList<PackingNote> packingNotes, InvoiceHeader invoiceHeader, Map<Long, Boolean> ahsMap) throws ServerArchipelException;

	/**
	 * Returns the general PersistentObject type rather than a number. The caller casts the result
	 * to the concrete class the implementation produces.
	 */
	public PersistentObject getNextNoteNumber(long erpCustKey, long customerCountryID) throws ServerArchipelException;

	public ArrayList getNotesInfo(long customerID, ArrayList packingLinesNrs, long chapterInternalPrefix, Date deliveryDateFrom, Date deliveryDateTo, boolean deliveryDateCriteria) throws ServerArchipelException;

	public ArrayList getPackingNotesForRouteControls(List<RouteControl> routeControls, String countryCode, String postalCode, boolean onlyFromSameCustomer, boolean loadPackingLineCustomer) throws ServerArchipelException;

	public ArrayList getPackingNotesForRouteControl(RouteControl routeControl, String countryCode, String postalCode, boolean onlyFromSameCustomer) throws ServerArchipelException;

	public List<Long> getDeliveryNotesOnCompleteSettlement(long erpCustKey, Date erpDate) throws ServerArchipelException;

	/**
	 * Maps a String batch number to a primitive long. The result cannot be null, so the
	 * implementation chooses which number stands for no match.
	 */
	public long getNoteNumber(String erpBatchNo) throws ServerArchipelException;

	public PackingNote getLastNote(long erpCustKey) throws ServerArchipelException;

	/**
	 * Eleven parameters, four of them long status or type codes supplied by the caller. Because
	 * these codes share one type with erpCustKey, an argument placed in the wrong long position
	 * still compiles.
	 */
	public List<PackingNote> getNotesForConsignment(long erpCustKey, Date erpPrePaymentDate, long packingLineStatusDispatched, long packingNoteStatusCancelled, String countryCode, String postalCode, int numberOfNotesForConsignment, boolean groupOutliers, long routeStatusApproved, long packingNoteBulk, String filterOnContainer) throws ServerArchipelException;

	/**
	 * Shares countryCode, postalCode, numberOfNotesForConsignment and groupOutliers with
	 * getNotesForConsignment, so both calls can be given one set of filter values. It takes five
	 * status codes as long.
	 */
	public int getRemainingPNNotesForNotConsignment(long erpCustKey, long packingNoteStatusNew, long packingNoteStatusInProgress, Date chosenPrePaymentDate, boolean invoiced, long routeStatusPlanned, long routeStatusApproved, String countryCode, String postalCode, int numberOfNotesForConsignment, boolean groupOutliers, long packingNoteStatusCanceled) throws ServerArchipelException;

	public void setNotesForConsignment(List<PackingNote> packingNoteList, long consignmentNumber) throws ServerArchipelException;

	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date date) throws ServerArchipelException;

	/**
	 * Returns an int and takes explicitBefore as int but newStatus as long. The two numeric kinds
	 * are not interchangeable at the call site without a cast from long to int.
	 */
	public int updatePackingNotesForCustomerRouteDate(long customerID, long selectedRouteID, Date date, long statusNew, long statusInProgress, int explicitBefore, long newStatus) throws ServerArchipelException;

	public ArrayList getBundlePackingNotesForRouteControls(ArrayList routeControls, String countryCode, String postalCode) throws ServerArchipelException;

	public ArrayList getBundlePackingNotes(ArrayList persistentObjects, boolean loadStops) throws ServerArchipelException;

	public ArrayList getDetailsCollection(String checkListFase, SelectionCriteria criteria, boolean sortAccessoriesOnFamilyFirst) throws ServerArchipelException;

	/**
	 * Overloaded with the five-argument form further down. This one takes a distributionPointID,
	 * while that one takes a customerID and a current date; the argument list decides which runs.
	 */
	public void updatePackingNotesForMoveStop(long stopNumber, long distributionPointID, RouteControl routeControl, int distributionPointNumberBefore) throws ServerArchipelException;

	/**
	 * A Long object passed here unboxes and still selects this single-stop form. An ArrayList
	 * argument selects the list form that follows.
	 */
	public void updatePackingNotesForCancelStop(long stopNumber) throws ServerArchipelException;

	public void updatePackingNotesForCancelStop(ArrayList stops) throws ServerArchipelException;

	public void updatePackingNotesForStopNumber(long stopNumber, int stopNumberExplicit) throws ServerArchipelException;

	/**
	 * Has the same parameter types as updatePackingNoteWithStopForDelivery. Only the method name
	 * separates the two, so the compiler cannot catch a call to the wrong one.
	 */
	public void updatePackingNoteWithStop(long packingNoteID, Stop stop) throws ServerArchipelException;

	public boolean existsBulkPackingNotes(long customerID, long routeControlID) throws ServerArchipelException;

	public PackingNote getNotInvoicedPackingNote(long erpCustKey, Date deliveryDate, int plant) throws ServerArchipelException;

	public void setBulkPackingNote(long packingNoteID) throws ServerArchipelException;

	public ArrayList getCollectionForCombo(SelectionCriteria criteria) throws ServerArchipelException;

	public int getNumberOfAdditionalDeliveryNotes(long packingNoteID) throws ServerArchipelException;

	public Date getDeliveryDate(long packingNoteID) throws ServerArchipelException;

	/**
	 * Keyed on a customer key, while unlockPackingNote and isPackingNoteLockedByAnotherWorkstation
	 * are keyed on a single packing note ID.
	 */
	public void lockPackingNotes(long erpCustKeyID) throws ServerArchipelException;

	/**
	 * Both parameters are long and the first is a stop number, not a packing note ID. Swapping the
	 * arguments compiles silently.
	 */
	public void updatePackingNoteStatus(long stopNumber, long status) throws ServerArchipelException;

	/**
	 * Overloaded with a form that also takes a Stop; the raw ArrayList contents are unchecked in
	 * both.
	 */
	public void updateInvoiceStatus(ArrayList notes) throws ServerArchipelException;

	public ArrayList getOutstandingNotes(long erpCustKey, long dispatchedStatus) throws ServerArchipelException;

	public ArrayList getOutstandingNotInvoicedNotes(long erpCustKey, long dispatchedStatus) throws ServerArchipelException;

	public List<PackingNote> getNotesForBulkConsignment(long erpCustKey, Date erpPrePaymentDate) throws ServerArchipelException;

	/**
	 * Returns a double. The boolean flag is part of the query rather than applied by the caller
	 * afterwards.
	 */
	public double getTheoreticalWeightOfPackingNote(long packingNoteID, boolean isValueAbsolute) throws ServerArchipelException;

	public boolean hasShortagesForReport(long packingNoteID) throws ServerArchipelException;

	/**
	 * Six-argument form. The overload further down adds a boolean forCessionClients, and calls
	 * without that flag resolve here.
	 */
	public long getPackingNoteInProgress(long customerID, long plantDepartmentDefinitionID, long differencePlant, Date deliveryDate, long packingNoteStatusInProgress, long packingNoteTypeID) throws ServerArchipelException;

	public long getRouteID(long packingNoteID) throws ServerArchipelException;

	public PackingNote getPackingNoteInfoForPrintingContainerLabels(long packingNoteID) throws ServerArchipelException;

	public ArrayList getAllForExportToPassePartout(Date deliveryDateFrom, Date deliveryDateTo) throws ServerArchipelException;

	public void insertPackingNoteTax(PackingNoteTax packingNoteTax) throws ServerArchipelException;

	/**
	 * Takes and returns raw lists. The boolean is passed into the query rather than used to filter
	 * the result afterwards.
	 */
	public ArrayList getDeliveryNotesForAsciiPrinting(ArrayList packingNoteIDS, boolean doNotCheckOnPricing) throws ServerArchipelException;

	/**
	 * An update that returns a raw ArrayList. Callers that ignore the return value still get the
	 * update.
	 */
	public ArrayList updatePackingNoteForShowOnInvoiceAppendix(long invoiceHeaderID, boolean showOnInvoiceAppendix) throws ServerArchipelException;

	public void updateOutOfCirculationHistoryForPackingNote(PackingNote packingNote, int action) throws ServerArchipelException;

	public boolean containsWiperBox(long customerNr, boolean isRedWiperBox) throws ServerArchipelException;

	public ArrayList getPackingNotesForWiperStickerBNL(ArrayList packingNoteNumbers) throws ServerArchipelException;

	public ArrayList getPackingNotesForWiperStickerBDE(ArrayList packingNoteNumbers) throws ServerArchipelException;

	/**
	 * Takes the scanned batches as List<String> and a String country code, while the note itself
	 * is identified by a long ID.
	 */
	public boolean existOtherPNNotCompleted(long packingNoteID, List<String> scannedBatchList, String prodCountryCode) throws ServerArchipelException;

	/**
	 * The caller supplies two open writers and receives a long. This signature does not close
	 * either writer, so ownership stays with whoever opened them.
	 */
	public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter gSender, java.io.FileWriter bw) throws ServerArchipelException;

	public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException;

	public ArrayList getTransportArticlesForExternalRouteOptimization(long customerID, long plantID) throws ServerArchipelException;

	/**
	 * Mixes int currentStop with long identifiers. Any long stop value must be narrowed with a
	 * cast before this call.
	 */
	public void updateForExternalOptimizing(long erpCustKey, long packingLineStatusID, long stopMovedByOptimizingStatus, int currentStop, long workstationCode) throws ServerArchipelException;

	public ArrayList getDetailsCollection(SelectionCriteria criteria, boolean performAsyncFetch) throws ServerArchipelException;

	public PackingNote getPackingNoteForContainerStickerLST(long packingNoteID) throws ServerArchipelException;

	public ArrayList getPackingNotesForContainerStickerLST(ArrayList packingNotes) throws ServerArchipelException;

	public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException;

	public void automaticReplacementUnitex(List<RouteControl> routeControls) throws ServerArchipelException;

	public boolean verifyFinishedPacking(long packingNoteID) throws ServerArchipelException;

	public PackingNote loadInfoForErrorMessage(long packingNoteID) throws ServerArchipelException;

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException;

	public boolean hasAnyLinesNotBulk(long packingNoteID) throws ServerArchipelException;

	public void updatePackingNotesForMoveStop(long customerID, long stopNumber, RouteControl routeControl, int distributionPointNumberBefore, Date currentDate) throws ServerArchipelException;

	public void unlinkPNFromStop(long stopNumber) throws ServerArchipelException;

	public ArrayList getCollectionFromVCreatePickListRscPnas(long customerID) throws ServerArchipelException;

	public ArrayList getCollectionFromVCreatePickListRscPnps(long customerID, long emptyDeliverable) throws ServerArchipelException;

	public int updatePackingNoteForTruckLoadList(ArrayList packingNoteList) throws ServerArchipelException;

	/**
	 * Takes invoiceNumber as long and originCode as int, and returns an ID as a primitive long
	 * that cannot be null.
	 */
	public long getPackingNoteIDForinvoiceAndOrigin(long invoiceNumber, int originCode) throws ServerArchipelException;

	public ArrayList getPackingNotesForInvoices() throws ServerArchipelException;

	/**
	 * Reads a raw ArrayList but returns ArrayList<Long>, so the result is typed even though the
	 * input is not.
	 */
	public ArrayList<Long> getPackingNotesForDeletedTestInvoices(ArrayList invoiceNumbers) throws ServerArchipelException;

	public boolean isPackingNoteOnPickList(long packingNoteID) throws ServerArchipelException;

	public ArrayList getPackingNotesForExportPDS(long statusNew) throws ServerArchipelException;

	public ArrayList getPackingNotesForPrintingPackers(ArrayList lineIDs) throws ServerArchipelException;

	public ArrayList getPackingNotesToMove(long customerID) throws ServerArchipelException;

	public ArrayList getDeliveryNotesPerRouteControl(long routeControlID, boolean sortByPrePaymentDateAndCustomAndSecondName) throws ServerArchipelException;

	public boolean isPackingNoteLineOnPickList(long packingLineID) throws ServerArchipelException;

	public ArrayList dynamicGetCollection(SelectionCriteria criteria, boolean includePackingLines) throws ServerArchipelException;

	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date date, boolean ordersNotCancelled, long plant) throws ServerArchipelException;

	public void updateNumberOfColli(PackingNote packingNote) throws ServerArchipelException;

	public void updatePackingNoteDeliveryDate(long packingNoteID, Date deliveryDate, boolean flagOnProgressGeneratedCNL) throws ServerArchipelException;

	/**
	 * Returns void; anything produced by the export reaches the caller through the
	 * ExportDeliveryNoteToCSV object it passes in.
	 */
	public void loadAndExportPackingNotesToCSV(List<Long> list, ExportDeliveryNoteToCSV exportPNToCSV) throws ServerArchipelException;

	public void storeNumberOfColliGivenPNL(int totalNumberOfColli, long packingLineID) throws ServerArchipelException;

	public void updateSortBatchesForPN(long packingNoteID) throws ServerArchipelException;

	/**
	 * Returns a typed ArrayList<PackingNote>. The plant and country arrive as separate long
	 * arguments beside the SelectionCriteria.
	 */
	public ArrayList<PackingNote> getPackingNotesForWeb(SelectionCriteria selectionCriteria, long differencePlant, long country) throws ServerArchipelException;

	/**
	 * Returns elements of the nested type SendReportsByEmail.POEmailEntity. The input notes are a
	 * raw ArrayList.
	 */
	public ArrayList<SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(long differencePlant, ArrayList notes) throws ServerArchipelException;

	public boolean existsNewPackingNoteforDistribPoint(long distribPointID, Date deliveryDate) throws ServerArchipelException;

	public boolean getDepartmentEmailMayBeSent(long departmentID) throws ServerArchipelException;

	public void updatePackingNoteSignature(long packingNoteID) throws ServerArchipelException;

	/**
	 * Overloaded with the one-argument form above. This one adds a long emailingStatus.
	 */
	public void updatePackingNoteSignature(long packingNoteID, long emailingStatus) throws ServerArchipelException;

	public PackingNote loadPackingNoteForContainerShipping(long packingNoteID) throws ServerArchipelException;

	/**
	 * Five of the six parameters are long, so argument order is enforced only by position, not by
	 * type.
	 */
	public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date deliveryDate, long differencePlant, long dayOfWeek, long newRouteControl, long newAgent) throws ServerArchipelException;

	public Date getOldestCutoffDate(long erpCustKey) throws ServerArchipelException;

	public void setPackingNotesForRouteToSigned(long routeControlID, boolean isOvernight) throws ServerArchipelException;

	/**
	 * Accepts several plant IDs as List<Long> and returns typed RouteControl objects.
	 */
	public ArrayList<RouteControl> getRouteControlForSelectedDeliveryDate(Date selectedDelivDate, List<Long> differencePlantID) throws ServerArchipelException;

	public void updateStatusEmptyPackingNotes(ArrayList<Long> erpDelivNoteList) throws ServerArchipelException;

	public ArrayList getCollectionForSalesOrders(SelectionCriteria selectionCriteria) throws ServerArchipelException;

	public boolean isTransportCostCalculated(long deliveryNoteNr) throws ServerArchipelException;

	public ArrayList getPackingNotesForTransportCost(ArrayList customerIDS, Date fromDeliveryDate, Date toDeliveryDate) throws ServerArchipelException;

	/**
	 * Declares no checked exception, unlike the other members except its getter. An interface
	 * cannot hold instance fields, so the Hashtable lives in the implementing object. A Hashtable
	 * rejects null keys and null values with NullPointerException.
	 */
	public void setBtCreatedPerCust(Hashtable btCreatedPerCust);

	/**
	 * Returns the raw Hashtable last handed to the setter by whatever the implementation stores.
	 */
	public Hashtable getBtCreatedPerCust();

	public ArrayList getBagTagsForRouteControl(RouteControl routeControl, String countryCode, String postalCode) throws ServerArchipelException;

	public ArrayList getBagTagsForRouteControls(List<RouteControl> routeControls, String countryCode, String postalCode) throws ServerArchipelException;

	public ArrayList getBagTagsForPackingNotes(ArrayList packingNotes, boolean loadLines) throws ServerArchipelException;

	/**
	 * Returns ArrayList<PackingNote> and receives two collaborator objects plus a status code. The
	 * status is supplied by the caller rather than fixed in the contract.
	 */
	public ArrayList<PackingNote> exportToSaperionPDFArchiving(SendReportsFromServer sendReportsFromServer, long packingNoteStatusInProgress, ProcessSaperionPDFArchiving processSaperionPDFArchiving) throws ServerArchipelException;

	public PackingNote loadPackingNoteStatus(PackingNote packingNote) throws ServerArchipelException;

	public void unlockPackingNote(long packingNoteID) throws ServerArchipelException;

	/**
	 * Both parameters are long IDs of different things, so swapping the note and workstation
	 * arguments compiles.
	 */
	public boolean isPackingNoteLockedByAnotherWorkstation(long packingNoteID, long workstationID) throws ServerArchipelException;

	public void updatePackingNoteWithStopForDelivery(long packingNoteID, Stop stop) throws ServerArchipelException;

	public long getPackingNoteInProgress(long customerID, long plantDepartmentDefinitionID, long differencePlant, Date deliveryDate, long packingNoteStatusInProgress, long packingNoteTypeID, boolean forCessionClients) throws ServerArchipelException;

	/**
	 * Returns Map<Long, Long>. Lookups must use long keys such as 12L, because get(12) boxes to
	 * Integer and returns null.
	 */
	public Map<Long, Long> getVisitedDays(long customerID, long plantDepartmentDefinitionID, long differencePlant, long notesStatusNew) throws ServerArchipelException;

	public long existsPackingNoteForDistribPoint(long signingNumber, long distribPointID) throws ServerArchipelException;

	public PackingNote getPNForCRBLWorkstationPlantDep(long plantDepartmentDefinitionID, long workBonVoorType) throws ServerArchipelException;

	public PackingNote getPackingNoteByNumber(long packingNoteNumber) throws ServerArchipelException;

	public List<ProductGroup> getVisitedDaysForDeliveryPoint(long customerID, Date dateFrom, Date dateTo, long packingLineNewStatusID) throws ServerArchipelException;

	/**
	 * Takes a String code and a long. The primitive long result cannot be null.
	 */
	public long getLatestPNForPackingTS(String securityCode, long given) throws ServerArchipelException;

	public long getExistingPackingNoteforPackingTS(long cabinetID, long plant, long countryID, Date deliveryDate) throws ServerArchipelException;

	public int getServiceDaysForPackingNoteProdDate(long packingNoteID) throws ServerArchipelException;

	public void updatePNProductionDate(long packingNoteID, Date productionDate) throws ServerArchipelException;

	/**
	 * Uses int plant, while most plant parameters here are long. A long value needs an explicit
	 * cast to be passed.
	 */
	public PackingNote getPackingNoteFound(long customerID, Date deliveryDate, int plant, long packingNoteID, boolean doNotFillCollectionAndPackingLines) throws ServerArchipelException;

	/**
	 * An update that returns a Workstation object rather than void or a count.
	 */
	public Workstation updateInProcessAtWorkstation(long packingNoteID, long workstation, boolean onlyPNInProcessOnOtherReasonCode) throws ServerArchipelException;

	public long getDeliveryPointID(long packingNoteID) throws ServerArchipelException;

	public ArrayList<PackingNote> getPackingNotesForStop(Stop stop) throws ServerArchipelException;

	public ArrayList<PackingNote> getNotesInProgressAfterDate(long customer, Date date, long concernDepCust, long concernDepSup, long plant) throws ServerArchipelException;

	public List<DeliveryPickUpDTO> getDelPickUpInfoForRAMobile(List<Long> packingNoteIDs) throws ServerArchipelException;

	/**
	 * Returns ArrayList<Boolean>. Its elements are boxed, so unboxing a null entry throws
	 * NullPointerException.
	 */
	public ArrayList<Boolean> existNotesForCancelStop(long stopNumber) throws ServerArchipelException;

	public ArrayList<PackingNote> getAllLinkedNotes(long packingNoteID) throws ServerArchipelException;

	public void updateLinkedNotes(PackingNote packingNote) throws ServerArchipelException;

	public void updateCustomerPN(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Takes a boxed Long, so a caller may pass null. How null is treated is decided by the
	 * implementation.
	 */
	public void updateStatusCustomerPackingNote(Long packingNoteID) throws ServerArchipelException;

	public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException;

	public boolean isCustomerPNWithProcessedLinkedNotes(long packingNoteID) throws ServerArchipelException;

	/**
	 * Takes a raw ArrayList, while the neighbouring single-note methods take one Long or long ID.
	 */
	public void updateStatusCustomerPackingNoteWhenAllLinkedCancelled(ArrayList pnIDs) throws ServerArchipelException;

	public void updateDeliveredQtyCustomerPackingNote(Long packingNoteID) throws ServerArchipelException;

	/**
	 * First of four methods declaring java.sql.SQLException instead of ServerArchipelException.
	 * Callers must catch or propagate SQLException for these.
	 */
	public long getNumberOfExtraBags(long packingNoteId, int beddingType) throws SQLException;

	public ArrayList<RecallPNLCBean> getPackContentsForCreatePackingNote(PackingNoteLine packingNoteLine) throws SQLException;

	/**
	 * Returns an int, while the matching insert below returns void.
	 */
	public int updatePackContentsForCreatePackingNote(RecallPNLCBean recallPNLCBean) throws SQLException;

	public void insertPackContentsForCreatePackingNote(RecallPNLCBean recallPNLCBean) throws SQLException;

	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria criteria) throws ServerArchipelException;

	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(ArrayList<Long> plantIds, SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Returns a String rather than a list, and takes the reduce factor as an int.
	 */
	public String getCustomerWithWrongReduceFactor(List<Long> plantIds, int reduceFactor) throws ServerArchipelException;

	public void updatePrePackingNotes(List<Long> prepLst) throws ServerArchipelException;

	/**
	 * Turns a List<Long> of IDs into a single String result.
	 */
	public String getNoteNumbers(List<Long> list) throws ServerArchipelException;

	public List<DTONumber> getBulkPackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException;

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException;

	public void updatePackingNoteWithBulkPackingNote(PackingNote packingNote, long navID) throws ServerArchipelException;

	public PackingNote getBulkPackingNoteForChild(long packingNoteID) throws ServerArchipelException;

	public void updatePackingNoteSignatureForDelNotes(long packingNoteId, String signatureValue) throws ServerArchipelException;

	public boolean hasDeliveryScansForPackingNote(long packingNoteID) throws ServerArchipelException;

	public void updatePackingNoteWithBulkPackingNoteNull(PackingNote packingNote) throws ServerArchipelException;

	public boolean isPrePackingNote(long packingNoteID) throws ServerArchipelException;

	/**
	 * Takes statuses as List<Status>, a typed list, where the first getNotInvoicedNotes overload
	 * takes a raw ArrayList.
	 */
	public ArrayList getNotInvoicedNotesAlsoFromOtherRC(long customer, List<Status> statusList, long packingNoteID, long countryID, Date prePaymentDate, boolean withVAN_PAID, boolean withBUT_NOT_PAID, boolean dispatchedExcluded, boolean loadLines) throws ServerArchipelException;

	public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException;

	public PackingNote existsPackingNoteForDistributionPoint(long DeliveryPointID, long differencePlant, Date deliveryDate) throws ServerArchipelException;

	/**
	 * Adds a boolean to the three-argument form above. Calls without it resolve to that form.
	 */
	public PackingNote existsPackingNoteForDistributionPoint(long DeliveryPointID, long differencePlant, Date newDate, boolean packingNoteNotOverlimitAndNotAgent) throws ServerArchipelException;

	public void batchUpdatePackingNotesForCustomerRouteDate(ArrayList<Stop> stops) throws ServerArchipelException;

	public PackingNote getPackingNoteForExchangeCart(ExchangeCart exchangeCart, Date currentDate) throws ServerArchipelException;

	public void updatePackingNoteForExchangeCart(long packingNoteID, String countryCode) throws ServerArchipelException;

	public void loadDetailsForContainerScan(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Takes postalCode as a long, while the route-control and consignment methods take it as a
	 * String. A String value must be parsed first: "0123" becomes 123, and letters make
	 * Long.parseLong throw NumberFormatException.
	 */
	public PackingNote existsPackingnoteForPLPC(long customerID, Date date, long postalCode, long countryID, long plantID) throws ServerArchipelException;

	public List<LAPackingNoteHeaderDTO> getLastPackingNotesForCustomer(long customerID) throws ServerArchipelException;

	/**
	 * Takes a long named number and returns List<Date>. No fixed size is enforced by the return
	 * type.
	 */
	public List<Date> getLastTwoDeliveryDaysForCustomer(long customerID, long number) throws ServerArchipelException;

	public List<LAPackingNoteHeaderDTO> getPackingNotesForLastTwoDeliveryDaysForCustomer(Date deliveryDateFrom, Date deliveryDateTo, long customerID, long number) throws ServerArchipelException;

	/**
	 * Pairs a typed customer ID with a raw ArrayList of note numbers.
	 */
	public List<LAPackingNoteItemDTO> getPackingNotesItemsForCustomerAndDeliveryNotes(long customerID, ArrayList pnNumbers) throws ServerArchipelException;

	public void updateEmployeeID(List<Long> packingNoteIds, long emp) throws ServerArchipelException;

	public void blockOutscanForAllLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException;

	public void blockOutscanForCustomerPackingNote(long packingNoteID) throws ServerArchipelException;

	public long getPNLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException;

	public boolean existsNotInvoicedDeliveryNote(long laundryCustomerID, long laundryDepartmentID, Date laundryDeliveryDate, int plant) throws ServerArchipelException;

	public boolean isStandardDeliveryProcessedOnPackingNote(long laundryCustomerID, Date laundryDeliveryDate, int laundryPlant, long deliveryLaundryID, long SystemUserID) throws ServerArchipelException;

	/**
	 * Identifies the note by a String, while the next method identifies it by a long number plus
	 * an int plant.
	 */
	public PAPackingNScanResponseDTO getPackingNoteInfoForScanPA(String packingNoteNr) throws ServerArchipelException;

	public PAPackingNoteDTO getPackingNoteInfoForPASA(long packingNoteNumber, int differencePlant) throws ServerArchipelException;

	public boolean isPackingNoteNewOrInProgress(long packingNoteID) throws ServerArchipelException;

	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException;

	public void updatePackingNoteParkedBy(PAPackingNoteDTO paPackingNote) throws ServerArchipelException;

	public void updatePackingNoteLinesDeliveredAmount(long packingNoteID, int returnReasonCode) throws ServerArchipelException;

	public List<PADeliveryDayDTO> getDeliveryDaysForPA(long systemUserID) throws ServerArchipelException;

	public List<BPADeliveryDayDTO> getDeliveryDaysForBPA(String employeeCode, long stopNumber) throws ServerArchipelException;

	public PAPackingNoteDTO getNextPackingNoteForPA(PARouteControlDTO parcd, PASystemUserDTO systemUser, int returnReasonCode) throws ServerArchipelException;

	public long getPackingNoteStatus(long packingNoteID) throws ServerArchipelException;

	public Workstation getInProcessAtWorkstation(long differencePlant, long packingNoteID) throws ServerArchipelException;

	public ArrayList getDynamicCollectionForSearchField(SelectionCriteria selectionCriteria, ArrayList translatedFields, ArrayList dateFields) throws ServerArchipelException;

	/**
	 * Takes both delivery dates as long rather than Date. Their encoding is agreed between caller
	 * and implementation, not fixed by the type.
	 */
	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(String employeeCode, long deliveryDateFrom, long deliveryDateTo, long labelPrinterID) throws ServerArchipelException;

	public List<String> getPNReferenceListForCustomerAndDate(long customer, Date deliveryDate) throws ServerArchipelException;

	public List<String> getCNReferenceListForCustomerAndDate(long customer, Date deliveryDate) throws ServerArchipelException;

	/**
	 * The boolean lets the caller ask the implementation to bypass its invoice-header check.
	 */
	public void insertPNLForInvoiceHeader(ArrayList<PackingNote> packingNotes, InvoiceHeader invoiceHeader, boolean skipInvoiceHeaderCheck) throws ServerArchipelException;

	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria selectionCriteria) throws ServerArchipelException;

	public String getPNReferenceNumber(long packingNoteID) throws ServerArchipelException;

	public TLAPackingNoteDTO getPackingNoteByContainerIDForTLA(long containerID) throws ServerArchipelException;

	public List<DTOPnl> getCollectionForExportToGalaxie(SelectionCriteria criteria) throws ServerArchipelException;

	public TLAPackingNoteDTO getPackingNoteByNumberForTLA(long packingNoteNumber) throws ServerArchipelException;

	public List<PackingNote> getPackingNotesLinkedToContainer(long containerID, long packingNoteID) throws ServerArchipelException;

	public boolean arePackingNotesNewOrInProgressForCustomerOnRouteControl(long customerID, long routeControlID, long packingNoteID) throws ServerArchipelException;

	public void updatePackingNotesLinkedToContainerAndTruckLoadNotStarted(long containerID, long truckLoadNotStartedStatus) throws ServerArchipelException;

	public void updatePackingNotesTruckLoad(long containerID) throws ServerArchipelException;

	public int getNumberOfTotalContainersForTLA(long containerID) throws ServerArchipelException;

	public int updatePackingNotesThatHaveOnlyThisContainerLeftToOutscan(long containerID, long distributionPointID) throws ServerArchipelException;

	public List<TLAContainerDetailsDTO> getContainerDetailsForTLA(long containerID, long differencePlant, boolean forPlus) throws ServerArchipelException;

	public PackingNote getPackingNoteForUniqueCurtain(UniqueCurtain curtain) throws ServerArchipelException;

	public PackingNoteMinInfoDTO getPackingNoteForRegisterUniqueCurtainScan(UniqueCurtain curtain) throws ServerArchipelException;

	/**
	 * Takes deliveryDate as a long, unlike most date parameters here.
	 */
	public DTOPriorityListResponse getPackingPriorityList(long distributionPointID, long deliveryDate) throws ServerArchipelException;

	public DTOInwatecValidationInfo getPackingNoteInfoForInwatec(long packingNoteID, DTOInwatecValidationInfo info) throws ServerArchipelException;

	public List<Long> getListForCustomerAutoLoadPacking(List<Long> customerIDs) throws ServerArchipelException;

	public void updateExternalStatus(long packingLineID, int status) throws ServerArchipelException;

	public void updatePackingNoteStatusForList(List<Long> packingNotes, long status) throws ServerArchipelException;

	public List<DeliveryVariations> buildDelVarForCancelledPrePackingNoteList(List<Long> idList) throws ServerArchipelException;

	public List<PackingNote> getPackingNoteInfoForRegenerate(List<Long> notNumbers) throws ServerArchipelException;

	public DTOPackingNoteInfoForContainterStickerInAdvance getPackingNoteInfoForContainerInAdvanceReport(long packingNoteID, String octrckCode) throws ServerArchipelException;

	public long getPackingNoteIDForSpecialOrders(long erpCustKey, Date prePaymentDate, String customerSecondRef, int differencePlant) throws ServerArchipelException;

	/**
	 * Returns HashMap<Long, Status>. Look up with long keys, e.g. get(42L), because an int literal
	 * boxes to Integer and never matches.
	 */
	public HashMap<Long, Status> getActualStatusForPN(List<Long> pnList) throws ServerArchipelException;

	/**
	 * Takes and returns ArrayList<PackingNote>. The signature alone does not say whether the
	 * returned list is the same instance or a new one.
	 */
	public ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> pNotesForConsignment) throws ServerArchipelException;

	/**
	 * Takes deliveryDate as a long, like the priority-list query above.
	 */
	public List<PackingNote> getPackingNotesForColliUpdate(long customerID, long deliveryDate) throws ServerArchipelException;

	public List<BPADeliveryDayDTO> getDeliveryDaysForStepPacking(long employeeNumber, int differencePlant) throws ServerArchipelException;

	public List<Long> listOfStopIDsThatHaveASalesNote(Date deliveryDate) throws ServerArchipelException;

	public boolean hasPnNewInProgressLinked(long packingNoteID) throws ServerArchipelException;

	public void linkSalesOrderToPn(long salesOrderID, long packingNoteID) throws ServerArchipelException;

	public PackingNote getTruckReplenishmentPackingNote(long packingNoteID) throws ServerArchipelException;

	public void cancelPnNewInProgressLinked(long packingNoteID) throws ServerArchipelException;

	public List<BPADeliveryDayDTO> getDeliveryDaysForPackingByStop(String scanFieldText, long employeeID) throws ServerArchipelException;

	public int getDeliveredAmtOnPnNewInProgressLinked(long packingNoteID) throws ServerArchipelException;

	public PackingNote getPackingNoteForGarmentSalesHistory(long packingNoteID) throws ServerArchipelException;

	/**
	 * Overload of updateInvoiceStatus that also takes a Stop. A call with only the list resolves
	 * to the earlier form.
	 */
	public void updateInvoiceStatus(ArrayList packingNotes, Stop stop) throws ServerArchipelException;

	public void updateParentPNStatus(long packingNoteID) throws ServerArchipelException;

	public void updateLinkForAllPackingNotesFromBulkToNull(long packingNoteID) throws ServerArchipelException;

	/**
	 * Counts deliveries between two dates and returns an int.
	 */
	public int getNoOfDeliveriesBetween2Dates(long deliveryPointID, Date fromDate, Date TillDate) throws ServerArchipelException;

	public void updateInProcessAtCurrentWorkstation(long packingNoteID, boolean isInProcessAtCurrentWorkstation) throws ServerArchipelException;

	public PackingNote loadPNInProcessAtWorkstationInfo(PackingNote packingNote) throws ServerArchipelException;

	public PackingNote getPackingNoteForResource(long resourceID, boolean doNotFillCollectionAndPackingLines) throws ServerArchipelException;

	public void parkPackingNote(long packingNoteID) throws ServerArchipelException;

	public ProcessPackingNoteResponse getPackingNoteDeliveryDetails(long packingNoteID) throws ServerArchipelException;

	public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int packingLineNewStatus) throws ServerArchipelException;

	/**
	 * Adds a boolean to the two-argument form. Calls without it resolve there.
	 */
	public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int packingLineNewStatus, boolean onlyPNWithCustomerPreference) throws ServerArchipelException;

	/**
	 * Accepts any Collection<Long>, so a List or a Set of IDs works. With a Set, duplicates are
	 * already removed before the call.
	 */
	public List<PackingNote> getPackingNotes(Collection<Long> ids) throws ServerArchipelException;

	public boolean isAutoReplacementAlreadyProcessed(PackingNote packingNote, ProductListPerCustomer productListPerCustomer) throws ServerArchipelException;

	/**
	 * Takes a List<Long> of note IDs and returns void, so callers get no per-note result.
	 */
	public void unlinkPackingNoteFromRouteAndStop(List<Long> packingNoteIDs) throws ServerArchipelException;
}
