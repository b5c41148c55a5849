/*
 * Declares the invoice header operations beyond IPDGenericInvoiceHeader: exports to payment and
 * accounting formats, tax status tracking, route, stop and statement queries, rebilling and
 * adjustments, and loaders for outside systems. Most methods take ids and either return a value or
 * write to the database. Several take an InvoiceHeader and return nothing, so their result is the
 * object they fill or the row they change. Two plant process methods declare SQLException instead
 * of ServerArchipelException.
 */
package obvatia.dal.billing;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTORebillSalesNote;
import obvatia.dto.ra.InvoiceForRouteStopDTO;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of invoice headers: the generic invoice header work plus what is particular to them. */
public interface IPDInvoiceHeader extends IPDGenericInvoiceHeader
{
	/**
	 * Returns nothing, so the export information arrives in the given header object; the next
	 * method fills only its invoice date.
	 */
	void loadInfoForExportFIBU(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	void loadInvoiceDateForExportFIBU(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	Date getInvoiceDateForRouteControlAndCustomer(long routeControlID, long customerID) throws ServerArchipelException;

	void updateExportClieop03(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Returns an int, not a boolean, so check what value the implementation gives before using it
	 * as a flag.
	 */
	int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException;

	String loadInvoiceInfoForExportAspect4(long invoiceHeaderID) throws ServerArchipelException;

	void updateInvHeaderPaymentTermsDescWithInvoiceNo(long invoiceHeaderID, long invoiceNumber) throws ServerArchipelException;

	/**
	 * Overloaded: this form takes a list of headers and the next a single header; both return
	 * nothing.
	 */
	void updateInvoiceHeadersForShowOnWeb(ArrayList<InvoiceHeader> invoiceHeaders) throws ServerArchipelException;

	void updateInvoiceHeadersForShowOnWeb(InvoiceHeader ih) throws ServerArchipelException;

	Date getLastCustomerInvoicedBillingDateforReplacement(long customerID) throws ServerArchipelException;

	int getNumberOfInvoicesForRoutes(List<Long> routeControls) throws ServerArchipelException;

	boolean hasDirectInvoicesForNonBusinessDay(long customerID, Date invoiceDate) throws ServerArchipelException;

	/**
	 * This method and processWmuWebSales declare SQLException rather than ServerArchipelException,
	 * so callers must catch that type.
	 */
	int processLossForPoolItems(long plantProcessId) throws SQLException;

	int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException;

	int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException;

	int getNextInvoiceLineNumber(long invoiceHeaderID) throws ServerArchipelException;

	Date getLastCustomerStatementDate(long customerID) throws ServerArchipelException;

	/**
	 * The period runs from dateFrom to dateTo, and both the bill-to and deliver-to customer ids
	 * are part of the check.
	 */
	boolean existsGeneratedInvoiceInPeriod(long billToCustomerID, Date dateFrom, Date dateTo, long delToCustomerID) throws ServerArchipelException;

	int generateDpCostSpecification(long routeControlID, long processLogId) throws ServerArchipelException;

	Map<Long, Long> getContractCustomersForCustomerID(long customerID) throws ServerArchipelException;

	/**
	 * Takes a list of invoice numbers and returns the headers in a map keyed by Long, so look them
	 * up by key, not by list order.
	 */
	Map<Long, InvoiceHeader> loadInvoicesForEBiz(List<Long> invoiceNumberList) throws ServerArchipelException;

	Date getLastCustomerInvoicedBillingDateForPLPC(long customerID, long productID, long sizeID, long fmID) throws ServerArchipelException;

	List<InvoiceHeader> getInvoicesForCustomer(long customerId) throws ServerArchipelException;

	List<InvoiceHeader> loadInvoiceInfoForTeapps(List<Long> invoiceHeaderIDList) throws ServerArchipelException;

	long getDelToCustomerID(long arTransactionID) throws ServerArchipelException;

	/**
	 * Writes the int tax status code and the error text for one invoice header.
	 */
	void updateTaxStatusAndError(long invoiceHeaderID, int taxStatus, String error) throws ServerArchipelException;

	boolean hasToDiscardPrepOrEmblemChargeOnFirstInvoice(long customerID, boolean prepOrEmblemCharge) throws ServerArchipelException;

	/**
	 * This and the next two answer tax questions: by route control id, by route id, and over a
	 * list of RouteControl objects.
	 */
	boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException;

	boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException;

	boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException;

	/**
	 * The boolean decides whether the update covers only the route's delivery invoices.
	 */
	void updateTaxStatusForRouteControlID(long routeControlID, int taxStatus, boolean routeOnlyDeliveryInvoices) throws ServerArchipelException;

	void updateTaxStatusForRouteControlIDBasedOnInvoiceLineExtend(long routeControlID) throws ServerArchipelException;

	void updateInvoiceCommentsForCredit(String invoiceComment, String internalRemark, long invoiceHeaderID) throws ServerArchipelException;

	Date getCreditInvoiceDate(long invoiceHeaderID) throws ServerArchipelException;

	void updateOpenPaymentValueUsed(long invoiceHeaderID, double openPaymentValueUsed) throws ServerArchipelException;

	boolean existNullTaxAreaIdsForInvoiceLines(long invoiceHeaderID) throws ServerArchipelException;

	/**
	 * Takes a list of header ids with no extended invoice lines; the flag tells whether the update
	 * is for invoicing.
	 */
	void updateIHExtraInfoForInvoicesWithNoExtendedLines(List<Long> noExtendedInvoiceLineHeaders, boolean isUsedForInvoicing) throws ServerArchipelException;

	Date getOldestSettledInvoiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	Date getOldestInvoiceDateForAllContractCustomers(long invoiceHeaderID, Date invoiceDate) throws ServerArchipelException;

	List<DTONumber> getCustomerAndInvoiceNumberForMissingPO(List<InvoiceHeader> invoices) throws ServerArchipelException;

	boolean hasRouteOnlyDeliveryInvoices(long routeControlID) throws ServerArchipelException;

	int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException;

	List<String> getUnsettledInvoices(long routeStopID, Date firstVisitedDate) throws ServerArchipelException;

	/**
	 * Takes stop, route control and wearer invoice ids as string lists; the next method leaves out
	 * the wearer ids and serves stops with no invoice.
	 */
	List<InvoiceForRouteStopDTO> getInvoicesForRouteStop(List<String> stopIds, List<String> routeControlIds, List<String> wearerInvIds) throws ServerArchipelException;

	List<InvoiceForRouteStopDTO> getInvoicesWhenRouteStopHasNoInvoice(List<String> stopIds, List<String> routeControlIds) throws ServerArchipelException;

	void loadInvoiceLinesForVertexBCITax(InvoiceHeader invoiceHeader, boolean isDistributionBatch) throws ServerArchipelException;

	void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException;

	/**
	 * Filters the given invoice numbers to those that have a tax transaction log; the next method
	 * takes such a list and returns an int.
	 */
	List<Long> getInvoiceNumberListWhereExistsVertexTransactionLog(List<Long> invoiceNumbers) throws ServerArchipelException;

	int updateVertexBatchStatus(List<Long> invoiceNumberList) throws ServerArchipelException;

	void updateFirstServiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * Returns header DTOs for adjustments by route control id; the next method returns the lines
	 * of one header, filtered by the two flags.
	 */
	List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustementsFromWebX(long routeControlId) throws ServerArchipelException;

	List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long invoiceHeaderId, boolean showAdjustedLinesOnly, boolean showTaxLines) throws ServerArchipelException;

	void generateReBillGeneratedOrManualAdjustmentLines(long invoiceID) throws ServerArchipelException;

	/**
	 * Takes the headers to flag and returns nothing; the lines for one rebilled invoice come from
	 * the method above.
	 */
	void flagInvoicesForReBill(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException;

	/**
	 * Narrows the generated invoices by customer, route control, stop and invoice date together.
	 */
	List<InvoiceHeader> getGeneratedInvoicesForCustomer(long customerId, long routeControlId, long stopId, Date invoiceDate) throws ServerArchipelException;

	boolean hasNewUntaxedInvoices(long routeControlID) throws ServerArchipelException;

	List<DTORebillSalesNote> getInfoRebillSalesNote(long invoiceHeaderId) throws ServerArchipelException;

	void updateAdjustmentsToLostRevenueTrackingValues(long invoiceHeaderID) throws ServerArchipelException;

	/** The invoices of the type that the scheduled Hungarian tax export still has to send. */
	List<DTOManageInvoiceRequest> getInvoicesForSchedulerHUTaxExport(PlantProcess plantprocess, int invoiceType) throws ServerArchipelException;

	/** The invoices of the type with the given ids, to be sent again to the Hungarian tax export. */
	List<DTOManageInvoiceRequest> getInvoicesForResendHUTaxExport(int invoiceType, List<Long> invoiceIDsList) throws ServerArchipelException;

	/** The open amounts of the customer's statements. */
	List<StatementAmountsDTO> getStatementOpenAmounts(long customerId) throws ServerArchipelException;

	/** Writes the amounts (and, when given, the adjustment reason and collected cash) of the invoice. */
	void updateInvoiceHeaderAmounts(double payThisAmount, double totalAmoutExclVAT, double totalMinusAdjustments, double totalPlusAdjustments,
			long invoiceHeaderID, String strAdjustmentReasonID, double cashCollected) throws ServerArchipelException;

	/**
	 * Selects the settled invoices to collect automatically (ClieOp03; business units, invoice dates
	 * and numbers; with reSend those exported before) and hands the file data and each invoice to the exporter.
	 */
	void collectDataAndCallExportClieop03(obvatia.bl.billing.ExportAutomaticCollectionFileClieop03 exporter, ArrayList selectedBUs,
			java.util.Date fromInvoiceDate, java.util.Date toInvoiceDate, long fromInvoiceNumber, long toInvoiceNumber, boolean reSend)
			throws ServerArchipelException;
}
