/*
 * Declares the server's billing operations as a single interface with no state or logic of its
 * own, so call order and transaction handling rest with the implementation. Parameters are mostly
 * primitive ids and flags, domain objects and DTOs. Several methods return a raw ArrayList or a
 * PersistentObject, which callers must cast. All methods except getEbizWebFormURL declare
 * ServerArchipelException, and startInvoiceProcess and startRouteFinalizationProcess also declare
 * RestWebServicesException. Several export methods mirror the parameters of this package's export
 * services but return void where those return a file or a count.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.CustomerInvLineTypeTogDef;
import obvatia.bl.customer.CustomerProductTaxDef;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.delivery.ExportRoutePlanningInfo;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.InvoiceGeneratorClientExcessAmounts;
import obvatia.bl.invgen.InvoiceGeneratorDeliveryNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorDirectClientInvoicesForBatches;
import obvatia.bl.invgen.InvoiceGeneratorDirectEU;
import obvatia.bl.invgen.InvoiceGeneratorDownPayment;
import obvatia.bl.invgen.InvoiceGeneratorForCorrections;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteEU;
import obvatia.bl.invgen.InvoiceGeneratorSalesNoteUS;
import obvatia.bl.invgen.InvoiceGeneratorSalesOrderFromDelNote;
import obvatia.bl.invgen.InvoiceGeneratorSampleDirectUS;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForDirectInvoiceEUDTO;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.invgen.line.InvoiceLineBudgetProtection;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantTaxExportSettings;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.rest.RouteDocumentGeneratorGetStatusResponseDTO;
import obvatia.bl.rest.RouteDocumentGeneratorRequestDTO;
import obvatia.bl.rest.RouteDocumentGeneratorResponseDTO;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactFollowUpNote;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDRouteDocumentGenerationQ;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDARBalance;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDCreditCardChargeSchedule;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDEmployeeTurnoverGroup;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceAppendixDefinition;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceJobSchedule;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineSubType;
import obvatia.dal.billing.IPDInvoiceLineTax;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDLedgerAccountsPerProduct;
import obvatia.dal.billing.IPDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.billing.IPDPaymentTransaction;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDPlantTurnoverGroup;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionForWebX;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTurnoverForecastHeader;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.billing.IPDVertexTransactionLog;
import obvatia.dal.billing.RouteControlProcessor;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerCreditCardHist;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPDCustomerInvLineTypeTaxDef;
import obvatia.dal.customer.IPDCustomerInvLineTypeTogDef;
import obvatia.dal.customer.IPDCustomerProductTaxDef;
import obvatia.dal.customer.IPDCustomerProductTogDef;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.customer.serviceevent.IPDServiceEventCharge;
import obvatia.dal.database.IPDDatabaseScriptCustomer;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerInventoryMovement;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDDivision;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderDetails;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.dto.unf.PriceApprovalDTO;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ABSSecurityException;
import obvatia.exceptions.CreditCardTransactionUSAEPayWebProcessException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExceptionTypeEnum;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.rest.exceptions.gateway.RestWebServicesException;
import obvatia.rest.gateway.service.AutomatedRouteDocumentGeneratorService;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/** What the clients reach of billing: route controls, invoices, statements, payments, AR and the billing exports (implemented by BillingMgr). */
public interface IBillingMgr
{
	/**
	 * Takes a concrete ArrayList of route controls but hands back the general List type.
	 */
	List<RouteControl> addRouteControl(ArrayList<RouteControl> objList) throws ServerArchipelException;

	long getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException;

	/**
	 * Overloaded by the three-argument form that adds excludeCompletedRouteControl; both return
	 * the untyped PersistentObject, so callers cast.
	 */
	PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate) throws ServerArchipelException;

	/**
	 * Request and result share the RouteControlsArray type.
	 */
	RouteControlsArray getRouteControlsForRouteAndDate(RouteControlsArray routeControls) throws ServerArchipelException;

	PersistentObject getRouteControlForRouteAndDate(long routeID, long ldeliveryDate, boolean excludeCompletedRouteControl) throws ServerArchipelException;

	/**
	 * Separately named variant with the same parameters as the two-argument
	 * getRouteControlForRouteAndDate.
	 */
	PersistentObject getRouteControlForRouteAndDateC(long routeID, long ldeliveryDate) throws ServerArchipelException;

	PersistentObject getPlantInvoiceLineType(long plantID, long invoiceLineTypeID) throws ServerArchipelException;

	PersistentObject getPlantInvoiceFrequency(long plantID, long invoiceFrequencyID) throws ServerArchipelException;

	/**
	 * Takes RouteControl objects, whereas getMissingSoilTicketRouteControls takes ids and returns
	 * route controls.
	 */
	ArrayList getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException;

	/**
	 * Returns PersistentObject rather than InvoiceHeader, so callers cast; compare
	 * getPreviousGeneratedInvoice, which is typed.
	 */
	PersistentObject getInvoiceHeader(long id) throws ServerArchipelException;

	void deleteInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	/**
	 * One of two overloads: this one takes the RouteControl itself and any List of headers, the
	 * other a route id, a date value and an ArrayList.
	 */
	ArrayList updateInvoiceHeaderRouteControl(List<InvoiceHeader> invoiceHeaders, RouteControl rc, boolean checkInvoiceDate) throws ServerArchipelException;

	ArrayList updateInvoiceHeaderRouteControl(ArrayList<InvoiceHeader> invoiceHeaderList, long routeID, long lfromDate, boolean checkInvoiceDate) throws ServerArchipelException;

	boolean existsCurrency(long currencyID, long customerInvoiceCurrencyID, long startdate) throws ServerArchipelException;

	/**
	 * Twenty positional parameters, the first a progress listener, followed by ids, bounds and
	 * boolean flags of like types. Arguments must follow the declared order exactly, since
	 * swapping two longs or two booleans still compiles.
	 */
	ArrayList getConsolidatedInvoicesToPrint(ProxyCallbackProgressListener proxyPL, boolean onlyPrint, long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException;

	/**
	 * Shares most of the selection parameters of getConsolidatedInvoicesToPrint but has no
	 * listener or print flags, and adds emailInvoiceProcess and invoiceBusinessUnitId at the end.
	 */
	ArrayList getConsolidatedInvoices(long linvoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber, long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate, long ltoInvoiceDate, boolean excludeCustomersInCluster, boolean includeExternalInvoices, boolean includePayByInvoices, boolean finalizeRevenueInvoices, boolean emailInvoiceProcess, long invoiceBusinessUnitId) throws ServerArchipelException;

	void cancelMiscellaneousCharge(long id) throws ServerArchipelException;

	/**
	 * Lookup by soil count id with loading flags; the overload below selects by distribution
	 * point, customer and date and is typed as SoilCount.
	 */
	PersistentObject getSoilCount(long id, boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch, long washingProcessID, long cleanroomBatchID) throws ServerArchipelException;

	List<Product> getProductsForSoilCount(long customerID, long ldate) throws ServerArchipelException;

	/**
	 * Needs the product id on top of the customer and date used by getProductsForSoilCount.
	 */
	ArrayList getSizesForSoilCount(long customerID, long ldate, long productID) throws ServerArchipelException;

	List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, long ldate) throws ServerArchipelException;

	/**
	 * Same shape as getSizesForSoilCount, paired with getProductsForSoilCountFromWashPriceTable.
	 */
	ArrayList getSizesForSoilCountFromWashPriceTable(long customerID, long ldate, long productID) throws ServerArchipelException;

	SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCirculatingInventory) throws ServerArchipelException;

	/**
	 * Returns a SoilCount for the bag tag and distribution point pair.
	 */
	SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException;

	void updateAndProcessSoilCountLinesForTs(SoilCount soilCount) throws ServerArchipelException;

	void updateAndProcessSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException;

	void updateSoilCountLinesForTsBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException;

	/**
	 * Takes the line id, a column index and a quantity as ints, and returns the resulting line.
	 */
	SoilCountLine updateSoilCountLine(long slID, int col, int qty) throws ServerArchipelException;

	/**
	 * Accepts any PersistentObject plus two creation flags and returns a long.
	 */
	long addSoilCountLine(PersistentObject obj, boolean createContactRecord, boolean createSoilCountRecord) throws ServerArchipelException;

	void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException;

	/**
	 * Seven parameters mixing stops, a date value, a destination route and ids, returned as a raw
	 * ArrayList.
	 */
	ArrayList moveStops(List<Stop> stops, long ldestDate, Route destRoute, int originalRoutPackingStatus, long originalRCDrivingDate, long sourceStockroomLocID, long targetStockroomLocID) throws ServerArchipelException;

	void cancelStop(long stopID, boolean reactivateStop) throws ServerArchipelException;

	ARTransaction getInvoiceHeaderFromARTransactionForRemittance(long lid, boolean invoice, boolean loadArtrans, int filterForBU) throws ServerArchipelException;

	/**
	 * Identical parameter list and return type to generateDirectEUInvoicesForDeliveryNotes below,
	 * so the name alone selects the variant.
	 */
	boolean generateDirectEUInvoicesForDeliveryNotesNew(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException;

	boolean generateDirectEUInvoicesForDeliveryNotes(CallbackObject pl, boolean oneInvoiceForAll, BusinessUnit invoiceBU, ArrayList deliveryNotes, long linvoiceDate, String calledFromDialog, int tabNr, long debtorID) throws ServerArchipelException;

	void autoOrderRouteStops(long routeID) throws ServerArchipelException;

	String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException;

	String getInvoiceLayout(long invoiceID) throws ServerArchipelException;

	boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException;

	List<SpecialCharge> getAllSpecialChargesForClientInvoiceCategory(long lcategoryID) throws ServerArchipelException;

	boolean hasEmployeeTurnOverGroup(long turnoverGroupID) throws ServerArchipelException;

	/**
	 * Returns nothing, whereas ExportInvoicesToRotaform.exportInvoices returns the File; the range
	 * here arrives as two long values rather than Date objects.
	 */
	void exportInvoicesToRotaform(CallbackObject pl, long minDateL, long maxDateL) throws ServerArchipelException;

	/**
	 * Same parameters as the id-based ExportInvoicesToRotaform.exportInvoices, again returning
	 * void.
	 */
	void exportInvoicesToRotaform(ArrayList invoiceIDs, boolean createLog) throws ServerArchipelException;

	boolean isRouteControlNotImportedFromPocketPC(long routID) throws ServerArchipelException;

	ArrayList getAdditionalPwbDataForInvoiceAppendix(long salesRegLogId) throws ServerArchipelException;

	int getPaymenttypeForPayByCustomer(long customerID) throws ServerArchipelException;

	ArrayList getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo, long minInvoiceDate, long maxInvoiceDate, String minBU, String maxBU) throws ServerArchipelException;

	void updateInvoicesForPaidAmount(ArrayList invoices) throws ServerArchipelException;

	/**
	 * Takes invoice number and date bounds as longs and a flag for all invoices, plus a progress
	 * callback.
	 */
	void resendPostingsToAxapta(CallbackObject pl, long minInvoiceNr, long maxInvoiceNr, long lminDate, long lmaxDate, boolean ballInvoices) throws ServerArchipelException;

	/**
	 * The three id lists and previous AR entries are passed side by side, so their contents must
	 * correspond as the implementation expects.
	 */
	void transferTransactionToBillTo(List<Long> arTransactionIDs, long newDebtorID, List<Long> invoiceheaderIDs, List<ARTransaction> previousARBillTo, long parentCustomerNumber) throws ServerArchipelException;

	void automaticTransferTransactionToBillTo(DTOCustomer dtoDelToCustomer, DTOCustomer dtoBillToCustomer) throws ServerArchipelException;

	void exportRoutePlanningInfo(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException;

	/**
	 * Same parameters as ExportToProteus.exportProductsAndWeighingCat, with a CallbackObject in
	 * place of the progress listener.
	 */
	void exportProducts(CallbackObject pl, boolean expProducts, boolean expWeighingCat, String minProduct, String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException;

	/**
	 * Same order as ExportToProteus.exportInvoices, with a CallbackObject in place of its first
	 * parameter, and the invoice date passed as a long rather than a Date.
	 */
	void exportInvoicesToProteus(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period, long invDate, boolean onlyNotExported) throws ServerArchipelException;

	/**
	 * Identical parameters to exportMatSortInfoPositek; the two differ only by name.
	 */
	void exportMatSortInfo(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException;

	/**
	 * ExportMatSortInfoPositek.exportMatSortInfoPositek takes a progress listener and returns the
	 * File; this takes a CallbackObject and returns void.
	 */
	void exportMatSortInfoPositek(CallbackObject pl, List<RouteControl> routes) throws ServerArchipelException;

	InvoiceHeader getPreviousGeneratedInvoice(long customerID) throws ServerArchipelException;

	ArrayList getInvoiceFrequenciesForBDE(long buID) throws ServerArchipelException;

	void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException;

	void removeLedgerAccProduct(long accProdID, long accStockID, long accTypeID) throws ServerArchipelException;

	ArrayList getAllLedgerAccPerProd(long productID) throws ServerArchipelException;

	/**
	 * Three long parameters of like meaning, so their order (product, stock, account type) must be
	 * kept.
	 */
	ArrayList getAllLedgerAccPerProdStock(long productId, long stockId, long accType) throws ServerArchipelException;

	boolean existLedgerAccPerProd(long productID, long ledAccTypeID) throws ServerArchipelException;

	boolean existLedgerAccPerProdStock(long productID, long stockID) throws ServerArchipelException;

	ArrayList<String> getReasonGroupsForCombo() throws ServerArchipelException;

	/**
	 * Combines selection criteria with a standard delivery, a customer and a stop id in one call.
	 */
	ArrayList getStopsForVisits(SelectionCriteria sc,StandardDelivery sd,Customer cust,long stopID) throws ServerArchipelException;

	Stop getStopAndInfo(long stopID) throws ServerArchipelException;

	BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException;

	List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID) throws ServerArchipelException;

	/**
	 * Single-type form of getReasonCodesForSpecificRouteTransactionTypes below, which returns a
	 * map keyed by type id.
	 */
	List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID) throws ServerArchipelException;

	Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException;

	/**
	 * This and the check-in screen getters that follow all take a SelectionCriteria, but return
	 * differently typed lists.
	 */
	List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

	ArrayList getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

	List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

	ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

	RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID) throws ServerArchipelException;

	ArrayList getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * Takes the selected invoices as a raw ArrayList along with a progress callback.
	 */
	void exportInvoicesOIOUBL(CallbackObject pl, ArrayList selectedInvoices) throws ServerArchipelException;

	/**
	 * Seventeen positional parameters, most of them booleans, so argument order must be checked at
	 * every call site.
	 */
	void exportCommissionBySalesPersonReport(CallbackObject pl, long plantID, long minDate, long maxDate, long minRoute, long maxRoute, boolean showDrivers, boolean showSalesPersons, boolean showAccountManagers, int showLevel, boolean showTotalsPerEmployee, boolean preview, boolean printSelections, String langCode, boolean showInvoiceDetails, boolean emailReport, boolean exportReport) throws ServerArchipelException;

	ArrayList getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

	ArrayList getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

	int countRouteTransPerCategory(long routeControlID, long routeTransCategoryID, boolean approveManually) throws ServerArchipelException;

	void storeAllRouteTransactions(ArrayList<RouteTransaction> routeTransactionList) throws ServerArchipelException;

	PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException;

	ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException;

	void updateStatus(String scannedSoilBagTag) throws ServerArchipelException;

	boolean existsInvoiceFinalized(ArrayList invoiceHeaderIDs) throws ServerArchipelException;

	String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException;

	TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException;

	TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException;

	int hasRouteTransactionInPending(long routeControlID, long routeTransCategoryID) throws ServerArchipelException;

	boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException;

	/**
	 * Five parameters: criteria, two flags, a route control id and another flag, in that order.
	 */
	ArrayList getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException;

	ArrayList<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException;

	boolean existsLegalEntity() throws ServerArchipelException;

	void updateStop(Stop stop, boolean updateRouteControlEmailStatusCNT) throws ServerArchipelException;

	boolean areRoutesUnlinked(ArrayList routes) throws ServerArchipelException;

	PersistentObject getCustomerDownPayment(long customerID, long customerDownPaymentID) throws ServerArchipelException;

	void deleteCustomerDownPayment(long customerDownPaymentID) throws ServerArchipelException;

	boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException;

	ArrayList<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Overlap check parameters: the down payment's own id, customer, cost centre and two date
	 * values as longs.
	 */
	boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, long lStartDate, long lEndDate) throws ServerArchipelException;

	boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException;

	boolean isCustDebtor(long custID) throws ServerArchipelException;

	void updateBusinessUnitInvoicePeriodCloseDate(long buId, long invoicePeriodCloseDate) throws ServerArchipelException;

	boolean areThereCustomerActivitiesNotInvoced(long buId, long invoicePeriodCloseDate) throws ServerArchipelException;

	long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException;

	ArrayList<StatementLine> getStatementLinesForInvoiceHeaderID(long id) throws ServerArchipelException;

	ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException;

	double getExchangeRateForCurrency(CurrencyExchangeRate currentExchangeRate) throws ServerArchipelException;

	boolean hasTestInvoices(long customerID) throws ServerArchipelException;

	/**
	 * Same customer-range, chain and master-account parameters as getCollectionForSampleInvoices
	 * below, plus a progress callback.
	 */
	boolean generateSampleInvoices(CallbackObject pl, long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, long deliveryDate) throws ServerArchipelException;

	List<Long> getSampleInvoicesForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException;

	List<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, long deliveryDateDate) throws ServerArchipelException;

	InvoiceHeader getSampleInvoiceHeaderByNumber(long nr) throws ServerArchipelException;

	void removeAllSampleInvoices() throws ServerArchipelException;

	/**
	 * The file path and a separator char are passed separately, alongside language, reference and
	 * comment strings.
	 */
	boolean runInvoiceScript(CallbackObject pl, InvoiceHeader invoiceHeader, String languageCode, String reference, String comment, String filePath, char fileSeparatorFromClientEnv) throws ServerArchipelException;

	List<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException;

	Currency getCurrencyForCurrentBU() throws ServerArchipelException;

	/**
	 * Mixes an InvoiceFrequency and a BusinessUnit object with long bounds and dates, returned as
	 * a raw ArrayList.
	 */
	ArrayList generateDownPaymentInvoice(CallbackObject pl, String dialogCode, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo, boolean allCustomers, long lInvoiceDate, long lDownPaymentsDate, BusinessUnit invoiceBU) throws ServerArchipelException;

	/**
	 * Takes the same DTO type as generateCorrectionInvoice below.
	 */
	ArrayList generatePeriodicalInvoice(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException;

	ArrayList generateCorrectionInvoice(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException;

	/**
	 * Same parameter as HungarianTaxExportTest.testToken, with a String result in both.
	 */
	String testHuTaxToken(PlantTaxExportSettings taxSettings) throws ServerArchipelException;

	/**
	 * Same parameters as HungarianTaxExport.doProcessForResend, which returns the count sent; this
	 * returns void.
	 */
	void resendHuTaxInvoices(CallbackObject callbackObject, ArrayList<Long> invIDs) throws ServerArchipelException;

	List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException;

	CustomerBillingComment loadInvoiceComment(long parentID) throws ServerArchipelException;

	/**
	 * Declares CreditCardTransactionUSAEPayWebProcessException and not ServerArchipelException.
	 */
	DTONumber getEbizWebFormURL(DTOCardPaymentRequest dtoCardPaymentRequest) throws CreditCardTransactionUSAEPayWebProcessException;

	DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException;

	/**
	 * processEBIZPaymentFailed below takes the customer and lookup key too, plus a reference
	 * number and an amount.
	 */
	DTOPaymentInfo processEBIZPayment(Customer customer, long transactionLookupKey, long webUserId) throws ServerArchipelException;

	int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException;

	int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException;

	List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException;

	List<RouteControl> getRouteControlWithPAStatusImported(long drivingDate, long plantID, long depotID) throws ServerArchipelException;

	void updateRouteTransactionForRouteReturns(long routeTransactionId, int numberValue3) throws ServerArchipelException;

	List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException;

	boolean isReadOnlyAccesToDialog(String dlgName) throws ServerArchipelException;

	void cancelLossCharges(List<DTOLossChargesMonitor> lossChargesMonitorDTOs) throws ServerArchipelException;

	/**
	 * Same parameters as HungarianTaxExportXML.manuallyExportInvoices, which returns the written
	 * files; this returns void.
	 */
	void manuallyExportInvoices(CallbackObject callbackObject, List<Long> invoiceIDsList) throws ServerArchipelException;

	boolean isProcessActiveForCurrentPlant(long processID) throws ServerArchipelException;

	CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException;

	/**
	 * Shares its parameter list with enforceCreditCardChargeSchedule; both return a long.
	 */
	long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException;

	long enforceCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch) throws ServerArchipelException;

	/**
	 * Identical signature to processTestCard below.
	 */
	ResponseDTO processNewCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException;

	ResponseDTO processTestCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException;

	boolean hasCreditCardHistory(long customerID) throws ServerArchipelException;

	List<CreditCardTransaction> getUnsettledOrCancelledTransactionsWithNoARTrans(SelectionCriteria sc) throws ServerArchipelException;

	CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException;

	DTOPaymentInfo processEBIZPaymentFailed(Customer cust, long transactionLookupKey, long transRefNum, double authAmount) throws ServerArchipelException;

	List<InvoiceLineTax> getInvoiceLineTaxDetails(long invoiceLineID) throws ServerArchipelException;

	void updateRouteTransactionWithNewRouteControlForUndeliverableStop(long stopId, long routeControlId) throws ServerArchipelException;

	DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException;

	/**
	 * Takes a route code next to the route control id, unlike getDTORouteCheckInCounts below.
	 */
	DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID, String routeCode) throws ServerArchipelException;

	DTORouteCheckInCounts getDTORouteCheckInCounts(long routeControlID) throws ServerArchipelException;

	ArrayList getCustomerSpecialCharges(long customerID) throws ServerArchipelException;

	/**
	 * searchPriorTo is a flag that comes after the invoice date value.
	 */
	GenericSpecialChargePrice findCustomerSpecialChargePrice(SpecialCharge specialCharge, Customer customer, long lInvoiceDate, boolean searchPriorTo) throws ServerArchipelException;

	/**
	 * Type and subtype bounds are ints, the language id a long.
	 */
	ArrayList<InvoiceLineSubType> getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoicelineType, int invoicelineSubTypeMin, int invoicelineSubTypeMax, long plantLanguageID) throws ServerArchipelException;

	ArrayList getAllFANotDepOnInvAmtSpecialCharges(InvoiceHeader invoiceHeader) throws ServerArchipelException;

	ArrayList getAllFASpecialChargeNoManualSpecCharge(InvoiceHeader invoiceHeader, boolean removeManualSpecialCharges) throws ServerArchipelException;

	/**
	 * The review category is a nested enum of DTORouteCheckInReviewStatus.
	 */
	void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID, boolean isReviewed) throws ServerArchipelException;

	List<WorkOrderLineRouteCheckInDTO> getWorkOrderLinesForWebOrdersTab(long routeID, SelectionCriteria conditions, String routeCode, long plantID) throws ServerArchipelException;

	void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> linesChanged) throws ServerArchipelException;

	List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException;

	ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException;

	/**
	 * Two separate lists of changed route transactions in one call.
	 */
	void updateRouteTransactionsFromWebX(List<RouteTransaction> linesChanged, List<RouteTransaction> approveRejectRouteTransactionsChanged) throws ServerArchipelException;

	boolean existsNextRouteControl(String routeCode, long currentDrivingDate) throws ServerArchipelException;

	/**
	 * Same parameters as existsNextRouteControl above, returning the route control.
	 */
	RouteControl getNextRouteControlByCode(String routeCode, long currentDrivingDate) throws ServerArchipelException;

	void startCreditFlowProcess(CallbackObject pl, CreditFlowDTO dto) throws ServerArchipelException;

	boolean hasAllInvoicesTaxed(long selectedRouteControlID) throws ServerArchipelException;

	boolean hasAllInvoicesGeneratedAndTaxComplete(long selectedRouteID) throws ServerArchipelException;

	boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeList) throws ServerArchipelException;

	void updateInvoiceCommentsForCredit(String originalComment, String internalRemark, long invoiceHeaderID) throws ServerArchipelException;

	boolean existsCustomerSpecificPriceListPerCustomerForType(long customerID, int priceType) throws ServerArchipelException;

	void updateRouteControlPackingStatus(long routeControlID, int packingStatus) throws ServerArchipelException;

	ArrayList<InvoiceHeader> loadPrintDate(ArrayList<InvoiceHeader> invoices) throws ServerArchipelException;

	List<SpecialCharge> refreshAllSpecialCharges(long customerID) throws ServerArchipelException;

	boolean existsCustomerUsingSpecialCharge(long specialChargeID) throws ServerArchipelException;

	boolean existsSpecialChargeWithEnableBillAssure() throws ServerArchipelException;

	long existsSpecialChargeForBM6MultipleDeliveryDays(int deliveriesPerWeek) throws ServerArchipelException;

	boolean hasCustomerOpenPaymentsAndIsBeingProcessed(long customerID) throws ServerArchipelException;

	boolean isInvoiceHeaderSalesType(long invoiceHeaderID) throws ServerArchipelException;

	List<InvoiceLineSubType> getSubtypesForOveruse(long customerID, long productID, long sizeID, long finishingMethodID, long plantLanguageID) throws ServerArchipelException;

	List<InvoiceLineSubType> getSubtypesForRuin(long plantLanguageID) throws ServerArchipelException;

	/**
	 * Boxed Double return, so a caller must allow for null before unboxing.
	 */
	Double getBudgetProtectionPrice(Customer customer, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int budgetProtectionType) throws ServerArchipelException;

	boolean existNullTaxAreaIdsForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException;

	List<DTONumber> getInvoiceNumberLinkedToCustomerForMissingPO(RouteControl routeControl) throws ServerArchipelException;

	boolean areThereAnyInvoicesForRouteControlsWithFailedTax(List<RouteControl> routeControls) throws ServerArchipelException;

	void updateRouteControlRouteListPrinted(long routeControlID) throws ServerArchipelException;

	/**
	 * List form of the single-id overload below; both return an int.
	 */
	int getRouteNumberForCancelInvoiceMoveToSelectedDay(List<Long> routeControlIDs) throws ServerArchipelException;

	int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException;

	List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControls) throws ServerArchipelException;

	boolean hasCreditedInvoiceLines(List<Long> invoiceLineIds) throws ServerArchipelException;

	List<DTOInvoiceHeaderDetails> getInvoicesWithRouteControlStatus(List<Long> idOfselectedInvoicesToAssign) throws ServerArchipelException;

	List<InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException;

	Timestamp getBulkPutUpTimestampOneWeekEarlier(RouteControl routeControl) throws ServerArchipelException;

	boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException;

	boolean isRouteControlSettled(long routeControlID) throws ServerArchipelException;

	List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException;

	/**
	 * Takes a table name, a record id and a timestamp value as a long.
	 */
	PriceApprovalDTO approvePrice(String tableName, long recordId, long timestamp) throws ServerArchipelException;

	List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException;

	boolean isArTransHugeDebtorWithActiveDelCustomer(long customerID) throws ServerArchipelException;

	ArrayList getStatementsForCustomerFinancialDetails(long fromDate,long customerID,boolean allBusinessUnits) throws ServerArchipelException;

	List<CreditCardTransaction> getCreditCardTransactionList(SelectionCriteria sc) throws ServerArchipelException;

	DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDList) throws ServerArchipelException;

	List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(long routeControlId) throws ServerArchipelException;

	List<DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long routeControlId, boolean showAdjustedLinesOnly, boolean showTaxLines) throws ServerArchipelException;

	/**
	 * Counts are keyed by RouteTransactionForCountDTO.Type.
	 */
	Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException;

	/**
	 * Route transaction types keyed by Integer.
	 */
	Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException;

	/**
	 * createRouteTransactionFromWebX returns a long; storeRouteTransactionFromWebX below takes the
	 * same parameters and returns void.
	 */
	long createRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId) throws ServerArchipelException;

	void storeRouteTransactionFromWebX(RouteTransaction obj, long origRouteTransactionId) throws ServerArchipelException;

	void updateRouteTransactionStringValue10(List<Long> routeTransactionRebillIDList) throws ServerArchipelException;

	List<ReasonCode> getAdjustmentReasonCodes(boolean filterTransaction) throws ServerArchipelException;

	void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException;

	/**
	 * Declares RestWebServicesException besides ServerArchipelException, as does
	 * startRouteFinalizationProcess.
	 */
	RouteDocumentGeneratorResponseDTO startInvoiceProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException, RestWebServicesException;

	double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj invoiceHeaderDto) throws ServerArchipelException;

	void updateOrdersReview(long routeControlID) throws ServerArchipelException;

	/**
	 * A Set parameter, so duplicate route control ids collapse before the call.
	 */
	boolean areRouteControlsFinalized(Set<Long> routeControlIDs) throws ServerArchipelException;

	/**
	 * Takes the same request type as startInvoiceProcess but declares only ServerArchipelException
	 * and returns a status response.
	 */
	RouteDocumentGeneratorGetStatusResponseDTO startRouteControlStatusVerificationProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException;

	List<DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopID) throws ServerArchipelException;

	double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException;

	List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID) throws ServerArchipelException;

	boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException;

	List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException;

	void updateNewRouteForUndeliverableStop(List<Long> rtIds) throws ServerArchipelException;

	/**
	 * Same request and response types as startInvoiceProcess.
	 */
	RouteDocumentGeneratorResponseDTO startRouteFinalizationProcess(RouteDocumentGeneratorRequestDTO request) throws ServerArchipelException, RestWebServicesException;

	/**
	 * Boxed Long return, so callers must handle null before unboxing.
	 */
	Long getMinutesInProgressForActiveFinalization(long routeControlID) throws ServerArchipelException;
}
