/*
 * Declares the data-access contract for invoice headers: lookups, status and amount updates,
 * cleanup runs, print selection and file or system exports over invoices, route controls, stops
 * and customers. An implementing delegate supplies all of the behaviour. Callers pick an overload
 * by argument types, so several names carry two to four variants that differ only in extra flags,
 * ids or a progress listener. Most methods signal failure with ServerArchipelException, but a few
 * throw java.sql.SQLException or declare no checked exception. Every Date here is java.sql.Date,
 * and many lists are raw ArrayList whose element types the compiler does not check.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.DTOInvoiceWithSignature;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.PaymentTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxAuthoritiesDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Binding the generic delegate to InvoiceHeader types every inherited persistence operation to
 * invoice headers. Everything declared below is specific to invoices.
 */
public interface IPDGenericInvoiceHeader extends IPersistenceDelegate<InvoiceHeader> {

    /**
     * This form takes no Connection, so the implementation obtains its own database access.
     * Compare the overload that takes a caller-held Connection.
     */
    RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl routeControl) throws ServerArchipelException;

    /**
     * Passing a java.sql.Connection lets the work run on a connection the caller already holds.
     * The signature sets no rule on who closes it, so check the implementation before closing or
     * reusing the connection afterwards.
     */
    RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(Connection conn, RouteControl routeControl) throws ServerArchipelException;

    RouteControl fillRouteControlTotalAmountsFromInvoiceHeaderForRouteCheckIn(RouteControl routeControl) throws ServerArchipelException;

    /**
     * Two overloads take a second argument of type String or Boolean. A bare null in that position
     * matches both and fails to compile as ambiguous, so cast it to the intended type.
     */
    ArrayList getCollection(SelectionCriteria selectionCriteria, String selectionCriteriaInterpretation) throws ServerArchipelException;

    /**
     * The second parameter is the boxed Boolean. Passing a literal true or a primitive boolean
     * picks the primitive overload instead, because a match without boxing wins. Passing a Boolean
     * variable picks this one.
     */
    ArrayList getCollection(SelectionCriteria selectionCriteria, Boolean datesInPeriod) throws ServerArchipelException;

    /**
     * The parameter list (SelectionCriteria, String, boolean) is the same as the memory-improved
     * variant and getCollectionMemoryImprov. Callers can swap between these methods without
     * reordering arguments.
     */
    ArrayList getCollectionByMissingPrice(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod)
            throws ServerArchipelException;

    /**
     * This overload adds datesInPeriod to the two-argument form. The signature does not say which
     * value the shorter form uses.
     */
    ArrayList getCollectionByRouteControlNotNull(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod)
            throws ServerArchipelException;

    ArrayList getCollectionByRouteControlNotNull(SelectionCriteria selectionCriteria, String selectionLanguage) throws ServerArchipelException;

    /**
     * swTickets and paper are adjacent booleans. Swapping them still compiles, so keep the
     * declared order.
     */
    ArrayList getCollection(SelectionCriteria selectionCriteria, String selectionLanguage, boolean swTickets, boolean paper) throws ServerArchipelException;

    /**
     * The parameter types match dynamicGetCollection one for one: SelectionCriteria, String,
     * boolean, String, boolean, int, boolean, String, boolean. Because Strings and booleans
     * alternate, a shifted argument still compiles and silently changes meaning.
     */
    ArrayList getCollection(SelectionCriteria sc, String criteriaInterpretation, boolean datesInPeriod, String criteriaInterpretation2, boolean groupByDebtor,
            int status, boolean sw, String paperElectronicSeparationCriteria, boolean descOrder) throws ServerArchipelException;

    /**
     * This is the primitive-boolean two-argument overload. A literal such as getCollection(sc,
     * false) resolves here, not to the Boolean one.
     */
    ArrayList getCollection(SelectionCriteria selectionCriteria, boolean datesInPeriod) throws ServerArchipelException;

    ArrayList getCollectionMemoryImprovByMissingPrice(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod)
            throws ServerArchipelException;

    /**
     * This has the same argument shape as getCollection with a primitive boolean. Only the method
     * name distinguishes the two calls.
     */
    ArrayList getCollectionMemoryImprov(SelectionCriteria sc, String criteriaInterpretation, boolean datesInPeriod) throws ServerArchipelException;

    /**
     * Arguments line up position for position with the nine-argument getCollection, so either can
     * be called with the same argument list. The second parameter is named selectionLanguage here
     * but criteriaInterpretation there.
     */
    ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria, String selectionLanguage, boolean datesInPeriod, String criteriaInterpretation,
            boolean groupByDebtor, int status, boolean sw, String paperElectronicSeparationCriteria, boolean descOrder) throws ServerArchipelException;

    /**
     * Both arguments are plain longs, header id first and status id second. Reversing them
     * compiles without warning.
     */
    void updateInvoiceHeaderStatus(long invoiceHeaderId, long newStatusId) throws ServerArchipelException;

    /**
     * The four flags are positional. The first three name which stored amounts the update touches,
     * and fromCreditRoutout marks the calling context.
     */
    void updateInvoiceHeaderAmounts(InvoiceHeader headerToUpdate, boolean updateTotalWithoutTax, boolean updateTotalWithTax, boolean updateTaxPercent,
            boolean fromCreditRoutout) throws ServerArchipelException;

    /**
     * This links a header to both a RouteControl and a Stop in one call. Compare connectIHToRC,
     * which takes the same three types.
     */
    void updateInvoiceHeaderRouteControl(InvoiceHeader header, RouteControl routeControl, Stop stop) throws ServerArchipelException;

    /**
     * Adds a String selStr to the one-argument overload. The signature gives no meaning to its
     * content.
     */
    void updateInvoiceNumber(InvoiceHeader invoiceHeader, String selStr) throws ServerArchipelException;

    void updateInvoiceNumber(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * Takes a typed List<RouteControl> but returns a raw ArrayList, so callers must cast the
     * elements they read.
     */
    ArrayList getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * Unlike the invoice-number lookup for the same input, the result here is typed as
     * ArrayList<InvoiceHeader>. The extra boolean put further selects what is returned.
     */
    ArrayList<InvoiceHeader> getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean put) throws ServerArchipelException;

    /**
     * Both the input list of notes and the result are raw ArrayLists. Element types are fixed only
     * by the implementation.
     */
    ArrayList getInvoicesToPrintForDeliveryNotes(ArrayList notes) throws ServerArchipelException;

    ArrayList getInvoicesWithoutSWTicket(long customerId) throws ServerArchipelException;

    void updateRCPrebillAndPayThisAmount(RouteControl routeControl) throws ServerArchipelException;

    /**
     * Accepts any PersistentObject, not just InvoiceHeader, plus a java.sql.Date. A java.util.Date
     * will not be accepted without conversion.
     */
    void updateSubsetExtraInfo(PersistentObject header, Date invoicePeriodEndDateForProceesDelete) throws ServerArchipelException;

    /**
     * Three overloads share the name existsGeneratedInvoice but two return long and one returns
     * boolean. Since return types play no part in overload resolution, the argument list decides.
     * For example, (long, long, Date, Date) yields a long and (long, long, long) yields a boolean.
     */
    long existsGeneratedInvoice(long customerId, long debtorId, Date startDate, Date endDate) throws ServerArchipelException;

    boolean existsGeneratedInvoice(long customerId, long debtorId, long remitToPlantId) throws ServerArchipelException;

    /**
     * The trailing raw ArrayList collectivehdrInvIds is passed in alongside the dates. Its element
     * type is not declared.
     */
    long existsGeneratedInvoice(long customerId, long debtorId, Date date, Date startDate, ArrayList collectivehdrInvIds)
            throws ServerArchipelException;

    boolean existsCreditedRestoreInvWithUnsettledCredit(long customerId, long debtorId) throws ServerArchipelException;

    boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Takes eleven arguments: six longs, two Dates, a raw ArrayList and two booleans. The six
     * leading longs are interchangeable to the compiler, so ids must follow the declared order
     * exactly.
     */
    ArrayList getInvoiceAppendixesToPrint(long customerId, long debtorId, long plantId, long applUnitId, long panNationalId, long panInternationalId,
            Date originDate, Date appDate, ArrayList appTypeDource, boolean byInvoice, boolean byProcessBU) throws ServerArchipelException;

    /**
     * This form works from lists of invoices and appendix types instead of the id-and-date filter
     * of the eleven-argument overload.
     */
    ArrayList getInvoiceAppendixesToPrint(ArrayList invoices, ArrayList appTypes) throws ServerArchipelException;

    /**
     * The overloads grow by appending parameters: this one has five, the next adds hdrInvIds, and
     * the third adds directOrPeriodical. Callers choose by how many arguments they pass.
     */
    InvoiceHeader getPreviousGeneratedInvoice(long customerId, long debtorId, String type, boolean byApplicationBU, long applUnitId)
            throws ServerArchipelException;

    InvoiceHeader getPreviousGeneratedInvoice(long customerId, long debtorId, String type, boolean byApplicationBU, long applUnitId,
            ArrayList hdrInvIds) throws ServerArchipelException;

    InvoiceHeader getPreviousGeneratedInvoice(long customerId, long debtorId, String type, boolean byApplicationBU, long applUnitId,
            ArrayList hdrInvIds, boolean directOrPeriodical) throws ServerArchipelException;

    /**
     * This is the single-header form. The list-based overloads take an ArrayList of header ids
     * instead.
     */
    void cleanAdditionalInfo(long headerId) throws ServerArchipelException;

    /**
     * For one header id, the boolean is keepPricingHistory. The overload taking an ArrayList and
     * one boolean reads that boolean as fromProcessDelete, so switching from a long to a list
     * changes what the flag means.
     */
    void cleanAdditionalInfo(long headerId, boolean keepPricingHistory) throws ServerArchipelException;

    /**
     * Takes twenty-eight positional arguments, including a run of seven booleans from invPL to
     * panInternationalPL. A misplaced flag compiles silently, so match the declared order when
     * adding or moving parameters.
     */
    ArrayList getInvoicesToPrint(long customerId, long debtorId, long printBUId, long panNationalId, long panInternationalId, long printRouteId,
            Date minPrintDate, Date maxPrintDate, long searchCustomerId, boolean invPL, boolean statusPL, boolean panNationalPL,
            boolean erpPL, boolean invoicePeriodPL, boolean exceptionPL, boolean panInternationalPL, int paymentTypeInt, boolean lastReminder, boolean reopenCollective,
            boolean cancelCollective, long oracleSalesRepId, long counselorId, boolean cityPL, boolean regionPL, int invoiceTypeInt, long salesRepId,
            boolean payByPL, boolean seqPrint) throws ServerArchipelException;

    /**
     * There are three overloads: eleven arguments returning a raw ArrayList, fourteen adding
     * seqPrint, seqPrintPL and method, and sixteen with a typed ArrayList<InvoiceHeader>.
     */
    ArrayList getConsolidatedInvoicesToPrint(Date invoicePeriodStartDate, long customerId, long debtorId, long printBUId, long panNationalId,
            long panInternationalId, long printRouteId, Date invoiceDateFrom, Date invoiceDateTo, long invoiceId, boolean skipStepAppendixes)
            throws ServerArchipelException;

    ArrayList getConsolidatedInvoicesToPrint(Date invoicePeriodStartDate, long customerId, long debtorId, long printBUId, long panNationalId,
            long panInternationalId, long printRouteId, Date invoiceDateFrom, Date invoiceDateTo, long invoiceId, boolean skipStepAppendixes,
            boolean seqPrint, boolean seqPrintPL, boolean method) throws ServerArchipelException;

    /**
     * This form replaces the trailing method flag with allExceptions and forceSequencial and
     * appends cityId. It is the only one of the three whose result is typed.
     */
    ArrayList<InvoiceHeader> getConsolidatedInvoicesToPrint(Date invoicePeriodStartDate, long customerId, long debtorId, long printBUId, long panNationalId,
            long panInternationalId, long printRouteId, Date invoiceDateFrom, Date invoiceDateTo, long invoiceId, boolean skipStepAppendixes,
            boolean seqPrint, boolean seqPrintPL, boolean allExceptions, boolean forceSequencial, long cityId) throws ServerArchipelException;

    /**
     * Takes eighteen arguments. The first is an int selection, followed by six ids, two Dates, and
     * then alternating flags, ids and an int paymentTypeInt.
     */
    ArrayList getInvoicesToDelete(int selection, long customerId, long debtorId, long printBUId, long panNationalId, long printRouteId, long printStopId,
            Date minPrintDate, Date maxPrintDate, boolean usePayByInvoiceParams, boolean payByPL, int paymentTypeInt, boolean activePayByCustomerPL,
            boolean invoicePeriodPL, boolean generatedInvoicePL, long newInternalPanNationalId, long periodId, boolean creditRestoreInvPL)
            throws ServerArchipelException;

    /**
     * Returns nothing, so any loaded values can reach the caller only through the PersistentObject
     * passed in.
     */
    void loadWithLock(PersistentObject header) throws ServerArchipelException;

    /**
     * Despite the get prefix this returns void. Any number it obtains must reach the caller
     * through the header or business unit argument.
     */
    void getInvoiceNumber(InvoiceHeader header, BusinessUnit businessUnit) throws ServerArchipelException;

    /**
     * The argument and result are both PersistentObject. Callers cast the result to the concrete
     * type they expect.
     */
    PersistentObject getCustomerInfoForPrint(PersistentObject invoiceHeaderWithCustomerInfo) throws ServerArchipelException;

    PersistentObject getInvoiceInfoForExport(PersistentObject invoiceHeader) throws ServerArchipelException;

    /**
     * Adds useLoadForEDI to the single-argument export lookup. The shorter overload does not show
     * which value it uses.
     */
    PersistentObject getInvoiceInfoForExport(PersistentObject invoiceHeaderWithCustomerInfo, boolean useLoadForEDI)
            throws ServerArchipelException;

    /**
     * This lookup is keyed by customer id alone rather than by a header object.
     */
    PersistentObject getStatementInfoForExport(long customerId) throws ServerArchipelException;

    void updateEmailStatus(long headerId, int emailStatus) throws ServerArchipelException;

    /**
     * Has the same argument types as updateInvoiceHeaderStatus: a header id followed by a long
     * status.
     */
    void updateStatus(long headerId, long status) throws ServerArchipelException;

    /**
     * Comes in three forms: one period id, a raw list of period ids, or a list with a
     * ProxyCallbackProgressListener.
     */
    void cleanAdditionalInfoOldFinal(long periodId) throws ServerArchipelException;

    void cleanAdditionalInfoOldFinal(ArrayList periodIds) throws ServerArchipelException;

    void cleanAdditionalInfoOldFinal(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList periodIds) throws ServerArchipelException;

    /**
     * Each non-listener form ends with fromOracleAccReceivableXMLExport. The listener form instead
     * takes onlySendEmailBulkZeroInvoices and a FileWriter.
     */
    void cleanAdditionalInfoFinal(long periodId, boolean fromOracleAccReceivableXMLExport) throws ServerArchipelException;

    void cleanAdditionalInfoFinal(ArrayList periodIds, boolean fromOracleAccReceivableXMLExport) throws ServerArchipelException;

    /**
     * The FileWriter is supplied by the caller. The signature does not say whether the
     * implementation closes or flushes it, so the caller should keep track of its lifecycle.
     */
    void cleanAdditionalInfoFinal(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList periodIds, boolean onlySendEmailBulkZeroInvoices,
            FileWriter fileWriter) throws ServerArchipelException;

    long getParentInvoiceID(long customerId) throws ServerArchipelException;

    ArrayList getChildsOfConsolidatedInvoice(long customerId) throws ServerArchipelException;

    /**
     * Returns an int computed for the given period id. Its range is not constrained by the
     * signature.
     */
    int checkARTransactionForInvoice(long periodId) throws ServerArchipelException;

    void restorePutUpForInvoice(long headerId) throws ServerArchipelException;

    /**
     * Mixes four long ids with a double amountToDeliver. Keep the id order exactly as declared.
     */
    void updateDeliveredAmountForInvoice(long arTransactionId, long currentDeliveredAmountId, long itemId, long productStatusId, double amountToDeliver)
            throws ServerArchipelException;

    void setInvoiceToNullInHistoryTables(long headerId) throws ServerArchipelException;

    /**
     * The overloads append parameters: this one has five, the next adds selectionCriteria and
     * machineId, and the last adds two threshold flags.
     */
    ArrayList<InvoiceHeader> getAddSplitUpInvoices(long customerId, long debtorId, Date minPrintDate, long avcId, long invoiceId)
            throws ServerArchipelException;

    ArrayList<InvoiceHeader> getAddSplitUpInvoices(long customerId, long debtorId, Date minPrintDate, long avcId, long invoiceId, int selectionCriteria,
            String machineId) throws ServerArchipelException;

    /**
     * checkForMaxThreshold and useRegFileAmountTh are adjacent booleans, so their order must be
     * kept.
     */
    ArrayList<InvoiceHeader> getAddSplitUpInvoices(long customerId, long debtorId, Date minPrintDate, long avcId, long invoiceId, int selectionCriteria,
            String machineId, boolean checkForMaxThreshold, boolean useRegFileAmountTh) throws ServerArchipelException;

    /**
     * Returns a full InvoiceHeader for a number. The lookup by number and document type adds an
     * int discriminator, and geInvoiceHeaderIDByNumber returns only the long id.
     */
    InvoiceHeader getInvoiceHeaderByNumber(long invoiceNumber) throws ServerArchipelException;

    InvoiceHeader getDocumentHeaderByNumber(long invoiceNumber, int documentType) throws ServerArchipelException;

    Date getMinInvoiceDate() throws ServerArchipelException;

    /**
     * Returns a raw ArrayList for a header id. The element type is set by the implementation.
     */
    ArrayList getTaxPercentages(long headerId) throws ServerArchipelException;

    ArrayList getInvoiceNumbersForStop(Stop stop) throws ServerArchipelException;

    ArrayList getInvoicesForStop(Stop stop, long invoiceTypeId) throws ServerArchipelException;

    /**
     * In this list form the boolean is fromProcessDelete. The next overload places
     * keepPricingHistory before it.
     */
    void cleanAdditionalInfo(ArrayList headerIds, boolean fromProcessDelete) throws ServerArchipelException;

    void cleanAdditionalInfo(ArrayList headerIds, boolean keepPricingHistory, boolean fromProcessDelete) throws ServerArchipelException;

    /**
     * The listener forms add removeBulkGenerated after fromProcessDelete. The five-argument form
     * also inserts keepPricingHistory before them.
     */
    void cleanAdditionalInfo(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList headerIds, boolean fromProcessDelete,
            boolean removeBulkGenerated) throws ServerArchipelException;

    void cleanAdditionalInfo(ProxyCallbackProgressListener proxyCallbackProgressListener, ArrayList headerIds, boolean keepPricingHistory,
            boolean fromProcessDelete, boolean removeBulkGenerated) throws ServerArchipelException;

    /**
     * Takes a raw ArrayList of headers. Compare cancelInvoiceHeader, which has the same parameter
     * type.
     */
    void removeInvoiceHeaders(ArrayList headers) throws ServerArchipelException;

    void cancelInvoiceHeader(ArrayList headers) throws ServerArchipelException;

    /**
     * updateRCPrebillAndPayThisAmount has three overloads, taking a RouteControl, a raw ArrayList,
     * or a long status id. A null argument matches both reference forms and will not compile
     * without a cast.
     */
    void updateRCPrebillAndPayThisAmount(ArrayList routeControls) throws ServerArchipelException;

    ArrayList getSpecChargeCodes(long headerId) throws ServerArchipelException;

    /**
     * Takes an origin id, a source-type String and an InternalImage. The image type comes from
     * obvatia.util.
     */
    void createInvoiceSignature(long originId, String signatureSourceType, InternalImage internalImage) throws ServerArchipelException;

    /**
     * The result is a double, so the amount carries floating-point rounding rather than BigDecimal
     * precision.
     */
    double getPreviousBalanceForStatement(Date periodEndDate, Customer debtor, Customer customer) throws ServerArchipelException;

    /**
     * minDays and maxDays bound an age window in days. Whether the ends are inclusive is not fixed
     * by the signature.
     */
    double getOldTransactionsAmountByDays(long customerId, int minDays, int maxDays) throws ServerArchipelException;

    /**
     * Takes only the customer id. The overload that also takes a minimum invoice Date and a flag
     * narrows the selection further.
     */
    List<InvoiceHeader> getGeneratedInvoiceHeaders(long customerId) throws ServerArchipelException;

    List<InvoiceHeader> getManualInvoiceHeaders(long customerId) throws ServerArchipelException;

    /**
     * Takes ten arguments: six long ids, two Dates, then includeGeneratedInvoices and
     * includeManualInvoices.
     */
    ArrayList getInvoicesForEdiFAKT(long sessionCustomerId, long customerId, long debtorId, long avcId, long invoiceId, long applicationBUId,
            Date invoicePeriodStartDate, Date invoicePeriodEndDate, boolean includeGeneratedInvoices, boolean includeManualInvoices) throws ServerArchipelException;

    boolean existsInvoiceLinesFinanceCharge(long invoiceHeaderId) throws ServerArchipelException;

    boolean existsInvoiceWithEndDateBiggerThanCutOffDate(Date cutOffDate, long customerId, long debtorId, long itemId) throws ServerArchipelException;

    void updateFinanceChargeForCancel(InvoiceHeader headerToUpdate) throws ServerArchipelException;

    /**
     * The overload with an extra itemId narrows the same lookup.
     */
    InvoiceHeader getPreviousFinalInvoice(long customerId, Date invoicePeriodStartDate) throws ServerArchipelException;

    InvoiceHeader getPreviousFinalInvoice(long customerId, Date invoicePeriodStartDate, long itemId) throws ServerArchipelException;

    /**
     * The nine-argument overload appends routeNumber and directOrPeriodical to these seven.
     */
    int getWashBilledQuantity(long customerId, long panNationalId, long applicationBUId, long washLineCodeId, boolean filterWashLineCode, Date firstDate,
            Date lastDate) throws ServerArchipelException;

    int getWashBilledQuantity(long customerId, long panNationalId, long applicationBUId, long washLineCodeId, boolean filterWashLineCode, Date firstDate,
            Date lastDate, long routeNumber, boolean directOrPeriodical) throws ServerArchipelException;

    void loadUSInfo(PersistentObject invoiceHeader) throws ServerArchipelException;

    /**
     * updateRouteControl, updateRouteControl2 and reverseOrder are three adjacent booleans. The
     * compiler cannot catch a swap among them.
     */
    void updateChildInvoices(ArrayList childIHIds, Status newStatus, InvoiceHeader parentInv, boolean updateRouteControl, boolean updateRouteControl2,
            boolean reverseOrder) throws ServerArchipelException;

    /**
     * Takes a raw list of route controls, the list counterpart to the single-RouteControl methods
     * above.
     */
    void resetRCInvoiceStatus(ArrayList routeControls) throws ServerArchipelException;

    void updateInvoiceForCompleteSettlement(InvoiceHeader headerToUpdate) throws ServerArchipelException;

    void updateInvoiceForFinalizeInvoices(InvoiceHeader headerToUpdate) throws ServerArchipelException;

    /**
     * Returns void, so extra info is delivered by filling the passed object.
     */
    void getInvoiceExtraInfo(PersistentObject invoiceHeader) throws ServerArchipelException;

    ArrayList<InvoiceHeader> getInvoicesReadyToSend(long customerId, int invoiceTypeInt, boolean forEdiFaktCorrection) throws ServerArchipelException;

    ArrayList getInvoicesForEDIFaktSeeburger(long customerId, Date minInvoiceDate, Date maxInvoiceDate) throws ServerArchipelException;

    ArrayList getInvoicesForEDIFaktRipplinger(long customerId, Date minInvoiceDate, Date maxInvoiceDate) throws ServerArchipelException;

    ArrayList getInvoicesForEDIFaktVolvo(long customerId, Date minInvoiceDate, Date maxInvoiceDate, String controllerName) throws ServerArchipelException;

    ArrayList getInvoicesForAvenanceExport(long customerId, Date originDate, Date appDate) throws ServerArchipelException;

    void lockInvoiceHeadersAndLines(long headerId) throws ServerArchipelException;

    boolean isInvoiceAppendixDefinedForCustomer(long sessionCustomerId, int avcTypeInt) throws ServerArchipelException;

    /**
     * The overload adds onlyHeader after sortAsc. byHeader and sortAsc stay in the same positions
     * in both forms.
     */
    ArrayList getAppendixesToPrintForInvoice(long headerId, int avcTypeInt, boolean byHeader, boolean sortAsc) throws ServerArchipelException;

    ArrayList getAppendixesToPrintForInvoice(long headerId, int avcTypeInt, boolean byHeader, boolean sortAsc, boolean onlyHeader)
            throws ServerArchipelException;

    InvoiceHeader getInvoiceInfoForPrinting(long headerId, int invoiceTypeInt) throws ServerArchipelException;

    /**
     * The invoice number bounds are Strings, not longs, unlike the long-numbered lookups
     * elsewhere.
     */
    ArrayList getInvoiceInfoFromPayByListForPrinting(long customerId, long payByCustomerId, Date invoicePeriodStartDateFrom, Date invoicePeriodStartDateTo,
            String invoiceNumberFrom, String invoiceNumberTo) throws ServerArchipelException;

    int getPaymenttypeForPayByCustomer(long headerId) throws ServerArchipelException;

    /**
     * The boolean validateAcceptGiroNumberUniqueness makes the uniqueness check optional per call.
     */
    void fillInvoiceExtraInfoForAcceptGiro(InvoiceHeader headerToUpdate, boolean validateAcceptGiroNumberUniqueness) throws ServerArchipelException;

    /**
     * The no-argument overload takes no business unit id.
     */
    void restoreCutOffDate(long applicationBUId) throws ServerArchipelException;

    void restoreCutOffDate() throws ServerArchipelException;

    /**
     * The parameter is an InvoiceHeader even though it is named id.
     */
    boolean isLastGeneratedInvoice(InvoiceHeader id) throws ServerArchipelException;

    /**
     * The three-argument overload adds panNationalId.
     */
    ArrayList getNotFinalizedInvoices(long customerId, long applicationBUId) throws ServerArchipelException;

    ArrayList getNotFinalizedInvoices(long customerId, long applicationBUId, long panNationalId) throws ServerArchipelException;

    /**
     * selectionCriteria is a String here, not the SelectionCriteria type used by the collection
     * methods. It is followed by four booleans in a fixed order.
     */
    boolean existsNotInvoicedInfo(String selectionCriteria, long productStatusId, long invoiceCustomerId, boolean skipUrgentOrders, boolean skipOnHold, boolean includeProductLineCreditInfo)
            throws ServerArchipelException;

    /**
     * The four-argument overload adds plantId and includePanNational.
     */
    List<InvoiceHeader> getInvoicesToExportToPDF(long sessionCustomerId, boolean includeJobLog) throws ServerArchipelException;

    void updateInvoiceCheckNumber(long headerId, String temporaryNumber) throws ServerArchipelException;

    /**
     * Returns an int for a product status id and a delivery Date.
     */
    int getFirstRouteNumberForDateAndCustomer(long productStatusId, Date deliveryDate) throws ServerArchipelException;

    void loadOnlyDebtorAndSplitUpCode(InvoiceHeader invoice) throws ServerArchipelException;

    String getGeneralInvoiceRemark(long invoiceId) throws ServerArchipelException;

    long getCustomerInvoiceByNumberAndType(int invoiceTypeInt, long invoiceNumber) throws ServerArchipelException;

    TaxAuthoritiesDTO getTaxAuthorities(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    /**
     * Receives a caller-supplied NumberFormat, so number formatting in the export follows whatever
     * locale or pattern the caller configured.
     */
    void exportOracleAccountReceivableInvoiceInfo(PlantProcess plantProcess, NumberFormat nf) throws ServerArchipelException;

    String getConsolidatedInvoiceLayout(long customerId) throws ServerArchipelException;

    ArrayList getInvoiceCollectionForRotaformExport(Date fromDate, Date toDate, ArrayList customerIds) throws ServerArchipelException;

    ArrayList getChildInvoicesRotaformExport(long invoiceId) throws ServerArchipelException;

    /**
     * The five-argument overload appends isNewParentInv.
     */
    void updateInvoicesForRotaFormAndDocuware(long jplantId, long javcId, Date date, boolean custPayByPL) throws ServerArchipelException;

    void updateInvoicesForRotaFormAndDocuware(long jplantId, long javcId, Date date, boolean custPayByPL, boolean isNewParentInv)
            throws ServerArchipelException;

    InvoiceHeader getInvoiceInfoForDocuware(long invoiceId) throws ServerArchipelException;

    ArrayList getAllInvoicesForDocuwareExport() throws ServerArchipelException;

    ArrayList getAdditionalPwbDataForInvoiceAppendix(long customerId) throws ServerArchipelException;

    /**
     * The parameter is typed InvoiceHeader despite its name.
     */
    void updateConsInvoiceLayout(InvoiceHeader consInvoiceId) throws ServerArchipelException;

    BusinessUnit getProcessBUForARTransaction(long customerId, boolean isForExportToPayBy, long arTransactionId) throws ServerArchipelException;

    /**
     * Takes the same listener and raw list of header ids as the cleanup overloads. The after
     * variant adds isCleanUpFinal. The interface does not enforce any call order between them.
     */
    void actionsBeforeCleanUp(ProxyCallbackProgressListener pProgressListener, ArrayList headerIds) throws ServerArchipelException;

    void actionsAfterCleanUp(ProxyCallbackProgressListener pProgressListener, ArrayList headerIds, boolean isCleanUpFinal) throws ServerArchipelException;

    ArrayList getChildrenOfConsolidatedInvoice(long customerId) throws ServerArchipelException;

    /**
     * Has no arguments and no checked exception. It returns an int unrelated by signature to any
     * specific call.
     */
    int countStepsCleanAdditionalInfo();

    int countStepsCleanAdditionalInfoOldFinal();

    /**
     * The overloads differ by number of longs: none, an application business unit id, or invoiceId
     * followed by customerId.
     */
    ArrayList getInvoicesForStralforsExport() throws ServerArchipelException;

    ArrayList getInvoicesForStralforsExport(long applicationBUID) throws ServerArchipelException;

    InvoiceHeader getInvoiceInfoForStralforsExport(long invoiceId) throws ServerArchipelException;

    ArrayList getInvoicesForStralforsExport(long invoiceId, long customerId) throws ServerArchipelException;

    void updateInvoiceForStralfors(long updateKey, long subtype, Date startDate, Date endDate) throws ServerArchipelException;

    /**
     * Takes a Language alongside the customer id.
     */
    BusinessUnit getStralforsProcessingBU(long customerId, Language language) throws ServerArchipelException;

    /**
     * The second parameter is a Language even though its name reads otherwise.
     */
    ArrayList getChildFrontPageInfoForStralforsExport(long userStatus, Language inavcType) throws ServerArchipelException;

    ArrayList getAllChildsForPayByDeatilStralforsExport(long invoiceHeaderId) throws ServerArchipelException;

    void loadDebtorInfoForPrint(PersistentObject invoiceHeader) throws ServerArchipelException;


    /**
     * Returns a typed list. includeEuWebTrans sits between the customer and business-unit ids.
     */
    ArrayList<InvoiceHeader> getEUInvoicesForWeb(Date invoicePeriodStartDate, long customerId, boolean includeEuWebTrans, long applicationBUId)
            throws ServerArchipelException;

    List<InvoiceHeader> getChildrenForConsolidatedInvoicesForWeb(long consInvoiceId) throws ServerArchipelException;

    /**
     * One overload filters by customer, debtor and date range, the other takes a single header id.
     * Both return List<InvoiceHeader>.
     */
    List<InvoiceHeader> getExportResendPostingToAxapta(long customerId, long debtorId, Date minInvoiceDate, Date maxInvoiceDate)
            throws ServerArchipelException;

    List<InvoiceHeader> getExportResendPostingToAxapta(long headerId) throws ServerArchipelException;

    void export_AxaptaDK(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    int hasChildInvoiceInAdvance(long consinvId) throws ServerArchipelException;

    /**
     * Receives a raw ArrayList of invoice ids.
     */
    void updateInvoicesForPaidAmount(ArrayList invoiceIds) throws ServerArchipelException;

    void updateInvoicesForUndExport(long invoiceId, Date date) throws ServerArchipelException;

    /**
     * Takes a raw list and a java.sql.Date, and returns a raw ArrayList.
     */
    ArrayList getInvoicesForUndExport(ArrayList arList, Date specDate) throws ServerArchipelException;

    /**
     * toSave is passed with the header. Its effect on persistence is defined by the
     * implementation.
     */
    void createOrUpdateEDIInfo(InvoiceHeader currentObject, boolean toSave) throws ServerArchipelException;

    InvoiceHeader getPreviousDirectOrPeriodicalInvoice(long customerId, Date minInvoiceDate) throws ServerArchipelException;

    ArrayList getInvoicesToCorrectForInAdvanceLines(long jlatestCount,Date stopDateToCorrect, long plantId) throws ServerArchipelException;

    /**
     * The singular form returns one InvoiceHeader, while the plural form with the same five
     * parameters returns a raw ArrayList.
     */
    InvoiceHeader getGeneratedInvoiceInAdvance(long customerId, long debtorId, Date invoicePeriodStartDate, Date invoicePeriodEndDate,
            ArrayList parentInvoices) throws ServerArchipelException;

    ArrayList getGeneratedInvoicesInAdvance(long customerId, long debtorId, Date invoicePeriodStartDate, Date invoicePeriodEndDate,
            ArrayList parentInvoices) throws ServerArchipelException;

    void updateRouteControlTotalAmountsFromInvoiceHeader(List<RouteControl> routeControlList) throws ServerArchipelException;

    ArrayList getInvoiceHeadersForSchedule(long jplantId, long productStatus, boolean byPlant) throws ServerArchipelException;

    void updatePrintDate(ArrayList ids, boolean updatePrintedFlag) throws ServerArchipelException;

    void updateInvoiceJob(ArrayList ids, long key) throws ServerArchipelException;

    /**
     * Takes an InvoiceHeader and returns a String.
     */
    String getIncompleteEDIInformation(InvoiceHeader ejavcId) throws ServerArchipelException;

    void updateInvoiceExtraPayCustForFinalizeInvoices(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    long getNoOfCreditedChildrenForConsolidatedInvoices(long consinvId) throws ServerArchipelException;

    /**
     * Shares the InvoiceHeader, RouteControl and Stop parameter types with
     * updateInvoiceHeaderRouteControl.
     */
    void connectIHToRC(InvoiceHeader firstIH, RouteControl routeControlForSemarisCollectionRestoreCredit, Stop tabPagePUT) throws ServerArchipelException;

    /**
     * Returns a String. The int mobileDeviceType and double bulkRemainingAmount follow a raw list
     * of ids.
     */
    String getExportInvoiceForPDA(long stopId, ArrayList conslinvIds, int mobileDeviceType, double bulkRemainingAmount) throws ServerArchipelException;

    ArrayList getInvoicesForPDAStop(Stop stop, long jlatestCount) throws ServerArchipelException;

    /**
     * Unlike its overload keyed by payment terms id, this form declares no checked exception. It
     * takes a header plus an int year and month.
     */
    Date getPaymentTermsDueDate(InvoiceHeader id, int year, int month);

    Date getPaymentTermsDueDate(long jpaymentTermsId) throws ServerArchipelException;

    String getInvoiceLayout(long customerId) throws ServerArchipelException;

    void updateInvoiceDateForInvoiceHeaders(ArrayList ids, Date dueDate) throws ServerArchipelException;

    /**
     * This adds invoiceAppendixtToPrint to the five-parameter plural lookup.
     */
    ArrayList getGeneratedInvoicesInAdvance(long customerId, long debtorId, Date invoicePeriodStartDate, Date invoicePeriodEndDate,
            ArrayList parentInvoices, boolean invoiceAppendixtToPrint) throws ServerArchipelException;

    InvoiceHeader getInvoiceHeaderInfoForStralfors(long customerId, Language language) throws ServerArchipelException;

    long getInvoiceNumberForInvoiceHeaderID(long headerId) throws ServerArchipelException;

    ArrayList getPrevInvoicesInAdvToBeCredited(long invoiceHeaderId) throws ServerArchipelException;

    boolean getNotFinalizedInvoicesPerActivity(long customerId, long activityBuId, long applicationBUId) throws ServerArchipelException;

    boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(Date cutOffDate, long customerId, long activityBUId, long applBuId)
            throws ServerArchipelException;

    boolean checkInvoicesForPayByCustomer(long payByCustomerId) throws ServerArchipelException;

    void updateInvoicesForPayByCustomer(long jpayByCustomerId, long pPayByCustomerId) throws ServerArchipelException;

    Customer getCustomerFromInvoiceNumber(long invoiceNumber) throws ServerArchipelException;

    ArrayList getSimpleCollection(SelectionCriteria sc, long invoiceTypeId, boolean datesInPeriod) throws ServerArchipelException;

    Customer getCustInfoForFinancialDetails(long customerId) throws ServerArchipelException;

    ArrayList getInvoiceInfoAfterUpdateOfSpecialOrder(long spOrder_BP_ID) throws ServerArchipelException;

    /**
     * Returns a BigDecimal for a long rowid and declares no checked exception.
     */
    BigDecimal getInvoiceHeaderReference(long rowid);

    ArrayList getInvoicesToPrintForBatches(ArrayList batches) throws ServerArchipelException;

    void loadMinInfo(InvoiceHeader header) throws ServerArchipelException;

    void updateCostCenterHistInvDataStatus(long costCenterId, long scheduledProcessLogId) throws ServerArchipelException;

    ArrayList getInvoiceHeadersForCleanUpHistInvData(ScheduledProcessLogFile logFile) throws ServerArchipelException;

    ArrayList getInvoicesForStralforsExportDTO(long customerId, long debtorId, long applicationBUID) throws ServerArchipelException;

    /**
     * Converts a DTOInvoiceHeaderForExportStralfors into an InvoiceHeader. It may still throw
     * ServerArchipelException.
     */
    InvoiceHeader fromDTOToInvoiceHeader(DTOInvoiceHeaderForExportStralfors dtoInvoiceHeader) throws ServerArchipelException;

    /**
     * The other overload takes a List<Long> of header ids instead of a customer id and flag.
     */
    boolean hasCreditedInvoiceLines(long customerId, boolean checkNumberOfInv) throws ServerArchipelException;

    boolean existNotExportedInvStralfors(long customerId) throws ServerArchipelException;

    boolean existNotExportedInvItella(long customerId) throws ServerArchipelException;

    /**
     * Returns a single customer id chosen from the passed raw list for a settlement Date.
     */
    long getCustomerWithNotSettledInvoice(ArrayList currentCustomerArrayList, Date settlementDate) throws ServerArchipelException;

    /**
     * Comes in a single-id form and a raw-list form.
     */
    void updateInvoiceHeaderForCancelStop(long invoiceIDtoUpdate) throws ServerArchipelException;

    void updateInvoiceHeaderForCancelStop(ArrayList ihIdForUnprintInvoices) throws ServerArchipelException;

    void getDiscountInfoFromIHEI(PersistentObject invoiceHeader) throws ServerArchipelException;

    void updateChanges_Customer_Wearer(long costCenterId, long contactId, Date endDate) throws ServerArchipelException;

    int getInvoiceCredited(long invoiceHeaderId) throws ServerArchipelException;

    void updateInvoiceRouteNumber(InvoiceHeader invoiceHeaderId) throws ServerArchipelException;

    /**
     * Returns a raw Hashtable. The overload also accepts routeNumber and an existing Hashtable
     * quantities, so a caller can hand in a table; check the implementation before relying on
     * whether entries are added to it.
     */
    Hashtable getWashBilledQuantityPerYearWeek(long customerId, long panNationalId, long applicationBUId, long itemId, boolean filterItem, Date firstDate,
            Date lastDate) throws ServerArchipelException;

    Hashtable getWashBilledQuantityPerYearWeek(long customerId, long panNationalId, long applicationBUId, long itemId, boolean filterItem, Date firstDate,
            Date lastDate, long routeNumber, Hashtable quantities) throws ServerArchipelException;

    void updateDueDateForInvoicesAfterGenerateStatement(Date statementDueDate, Customer debtor, long customerId) throws ServerArchipelException;

    void updateBankAccount(long invoiceHeaderId, String applicationBankAccount, long bankAccountNumber) throws ServerArchipelException;

    /**
     * jdeliveredAmount is a long here but an int in updateCredited, so values may need narrowing
     * between the two.
     */
    void updateInvoiceLineExcessAmountForCredit(long jdeliveredAmount) throws ServerArchipelException;

    void updateCredited(long ihAdvId, int jdeliveredAmount) throws ServerArchipelException;

    /**
     * One of the few methods returning a typed ArrayList<InvoiceAppendix>. It takes a
     * SelectionCriteria plus three booleans.
     */
    ArrayList<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceHeaderId, SelectionCriteria sc, boolean byHeader, boolean sortAsc,
            boolean otherParams) throws ServerArchipelException;

    Date getInvoiceDateFromInvoiceLine(long arTransactionId) throws ServerArchipelException;

    long getPayByCustomerFromInvoiceNumberAndType(int type, long invoiceNumber) throws ServerArchipelException;

    /**
     * Returns a boolean result of the update.
     */
    boolean updateTotalPlusTotalMinusAdj(InvoiceHeader invoice) throws ServerArchipelException;

    ArrayList<InvoiceHeader> getChildrenForConsolidatedInvoices(long invoiceId) throws ServerArchipelException;

    /**
     * Returns a typed List<InvoiceDTO>. It takes a Stop, a nullExport flag and a double
     * excessAmount.
     */
    List<InvoiceDTO> getInvoiceDTOsForPDAStop(Stop stop, boolean nullExport, double excessAmount) throws ServerArchipelException;

    boolean existsInvoiceFinalized(ArrayList ids) throws ServerArchipelException;

    String getEmailAddressForInvoiceHeader(long invoiceHeaderId) throws ServerArchipelException;

    List<InvoiceHeader> getGeneratedInvoiceHeaders(long customerId, Date minInvoiceDate, boolean woExpAPIBS) throws ServerArchipelException;

    List<InvoiceHeader> getRedelivInvoiceHeaders(long customerId, Date minInvoiceDate) throws ServerArchipelException;

    List<InvoiceHeader> getManualInvoiceHeaders(long customerId, Date minInvoiceDate, boolean woExpAPIBS) throws ServerArchipelException;

    Date getLastDayInvoicePeriod(ArrayList rowId) throws ServerArchipelException;

    void updateParentForConsolidatedInvoice(long arInvoiceId) throws ServerArchipelException;

    /**
     * This overload takes only a long status id rather than route controls.
     */
    void updateRCPrebillAndPayThisAmount(long newstatusId) throws ServerArchipelException;

    void updateInvoicesForSettlementRejectReason(ArrayList selectedInvoices, int idForLog) throws ServerArchipelException;

    void storeUS(PersistentObject invoiceHeader) throws ServerArchipelException;

    /**
     * Uses a typed ArrayList<Long>, unlike the raw id lists elsewhere.
     */
    void lockInvoiceHeaders(ArrayList<Long> invoiceHeaderIds) throws ServerArchipelException;

    /**
     * Throws java.sql.SQLException rather than ServerArchipelException, so callers must handle the
     * JDBC exception directly. It returns a Map keyed by Integer.
     */
    Map<Integer, Object> callAccPacExport(long invoiceHeaderId) throws SQLException;

    /**
     * Returns void and declares no checked exception. Its result can only show through changes to
     * the passed list or other side effects.
     */
    void removeInvoicesWithOustandingSERfromCollection(ArrayList collection);

    /**
     * Also throws SQLException. It returns a double price from a debtor id, a budget definition
     * and a header.
     */
    double callBudgetPrice(long debtorId, CustomerBudgetDefinition pcbdi, InvoiceHeader currentObject) throws SQLException;

    /**
     * Takes a file location String and a payment system type id.
     */
    void importReconciliationFile(String fileLocation, long paymentSystemTypeId) throws ServerArchipelException;

    void importNotReconciliatedPayments(String fileLocation, long paymentSystemTypeId) throws ServerArchipelException;

    /**
     * Takes eight arguments and returns a long. The two file location Strings are adjacent, so
     * their order matters.
     */
    long exportCustomerData(long paymentSystemTypeId, boolean modifyCustomer, String createCstomerExportFileLocation, String updateCustomerExportLocation,
            long varibaleSimbolKlantID, long klantID, Date changesFrom, Date changesTo) throws ServerArchipelException;

    /**
     * processPaymentTransaction and processOpenCredit share the same four parameter types and both
     * throw SQLException.
     */
    void processPaymentTransaction(PaymentTransaction pPaymentTransaction, long jArItems, String jArItemsDue, long paymentSystemTypeId) throws SQLException;

    void processOpenCredit(PaymentTransaction pPaymentTransaction, long jArItems, String jArItemsDue, long paymentSystemTypeId) throws SQLException;

    /**
     * Takes no arguments, unlike the customer-filtered export overloads.
     */
    List<InvoiceHeader> getClientInvoicesToExportToPDF() throws ServerArchipelException;

    PersistentObject getClientInvoiceInfoForExport(PersistentObject invoiceHeader) throws ServerArchipelException;

    boolean existsInvoice(long customerId) throws ServerArchipelException;

    /**
     * Takes a String loginName along with the customer id.
     */
    ArrayList<InvoiceHeader> getBrothersPartofConsolidatedInvoice(long customerId, String loginName) throws ServerArchipelException;

    boolean hasTestInvoices(long customerId) throws ServerArchipelException;

    /**
     * Returns a typed List<Long> of ids for a list of route controls.
     */
    List<Long> getSampleInvoicesForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException;

    void removeAllSampleInvoices() throws ServerArchipelException;

    void updateSampleInvoiceNumber(InvoiceHeader invoice) throws ServerArchipelException;

    boolean existsGeneratedSampleInvoice(long customerId, long debtorId, Date minInvoiceDate) throws ServerArchipelException;

    InvoiceHeader getInvoiceHeaderForARTransaction(long arTransactionId) throws ServerArchipelException;

    boolean existsEDIInfo(InvoiceHeader invoiceId) throws ServerArchipelException;

    void deleteTempTableInvoiceHeadersForCleanUpHistInvData() throws ServerArchipelException;

    List<Long> getStatementsForExportToPdf(long customerId, boolean includeJobLog) throws ServerArchipelException;

    void updateFinalizationSystemUserAndTimestamp(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    InvoiceHeader getPreviousDirectGeneratedInvoice(long customerId, long debtorId) throws ServerArchipelException;

    void loadInvoiceLines(InvoiceHeader object) throws ServerArchipelException;

    /**
     * reverseOrder is passed per call rather than fixed.
     */
    List<InvoiceHeader> getInvoiceHeadersForVertexBatchControl(long customerId, boolean reverseOrder) throws ServerArchipelException;

    boolean isOpenCashApplication(long customerId, InvoiceHeader invoice) throws ServerArchipelException;

    /**
     * Takes and returns typed ArrayList<InvoiceHeader>.
     */
    ArrayList<InvoiceHeader> loadPrintDate(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException;

    void removeInvoiceRouteInfo(ArrayList invoices) throws ServerArchipelException;

    /**
     * This four-argument form extends the two-argument PDF export lookup.
     */
    List<InvoiceHeader> getInvoicesToExportToPDF(long sessionCustomerId, boolean includeJobLog, long plantId, boolean includePanNational)
            throws ServerArchipelException;

    ArrayList getInvoicesToPrintWithoutAppendix(long customerId, long debtorId, long printBUId, long panNationalId, long panInternationalId,
            long printRouteId, Date minPrintDate, Date maxPrintDate, boolean invoicePeriodPL) throws ServerArchipelException;

    /**
     * The child-invoice variant takes the parent header.
     */
    void updateCreditInvoiceSeries(InvoiceHeader invoice) throws ServerArchipelException;

    void updateCreditInvoiceSeriesForChildInvoices(InvoiceHeader parentIH) throws ServerArchipelException;

    boolean hasCreditedInvoiceLines(List<Long> invoiceHeaderIds) throws ServerArchipelException;

    /**
     * Returns a long id for an invoice number.
     */
    long geInvoiceHeaderIDByNumber(long invoiceNumber) throws ServerArchipelException;

    /**
     * The paired query takes a long id and returns a boolean.
     */
    void setInvoiceHeaderLockAndAutoSettleOnRA(InvoiceHeader invoiceHeader) throws ServerArchipelException;

    boolean isInvoiceHeaderLockAndAutoSettleOnRA(long id) throws ServerArchipelException;

    /**
     * Takes a typed List<Long> of invoice ids and a splitInvoice flag.
     */
    void disconnectListOfIHFromRCAndStop(List<Long> invIds, boolean splitInvoice) throws ServerArchipelException;

    boolean existsInvoiceInQuotationVertexBatchControl(long invoiceHeaderId) throws ServerArchipelException;

    ArrayList getStatementsForCustomerFinancialDetails(Date customerBalanceDate, long sessioncusId, boolean invoiceInAdvance)
            throws ServerArchipelException;

    void updateRouteControlAfterChangeVisitStatusForStop(long customerStatus) throws ServerArchipelException;

    List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopId) throws ServerArchipelException;

    /**
     * Takes both a new and an original int status along with the header id.
     */
    void updatePdfCreatedStatus(long invoiceHeaderId, int statusPdfCreated, int originalStatusPdfCreated) throws ServerArchipelException;

	/**
	 * Takes a single long site id and returns a typed list.
	 */
	List<InvoiceHeader> getInvoicesNeedToCreatePDF(long siteId) throws ServerArchipelException;

	/**
	 * Returns a boolean from a customer id, a java.sql.Date and a route number.
	 */
	boolean isCustomerAlreadyInvoicedOnDateOnDifferentRoute(long customerId, Date dateToCheck, long routeNumber) throws ServerArchipelException;
}
