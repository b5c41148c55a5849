/*
 * Holds the shared state and setup that route-assistant mobile web-service handlers build on: the
 * plant, mobile device and employee a request comes from, a per-plant snapshot of licensed modules
 * and system settings, and logging to an RALogFile. A request is expected to pass through
 * validateRequest first. It resolves the plant, device and employee from their codes, opens the
 * log file and then calls fillSystemSettings to fill the module flags and setting fields.
 * initLogFilePlantAndSettings does the same setup when the plant and log already exist. Later
 * steps read those fields through the getters, use the helpers for time conversion, tax types,
 * business hours, product lists and transaction checks, and send messages through the write*
 * methods to the log and an optional progress listener.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.StraightEvenReturnProcessing;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactCategory;
import obvatia.dal.applicationaccess.IPDContactCause;
import obvatia.dal.applicationaccess.IPDContactFollowUpNote;
import obvatia.dal.applicationaccess.IPDContactFollowUpNoteRASync;
import obvatia.dal.applicationaccess.IPDContactRASync;
import obvatia.dal.applicationaccess.IPDContactResolution;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDTeleservicesExport;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDInvoiceLineExtraInfo;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDStopGPSData;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.bm6.IPDProductGroupBM6;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractProductDelFreq;
import obvatia.dal.contract.IPDContractProductQMGLimit;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerExtraInfo;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDCustomerSBCHistory;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryPointImage;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFirstDeliveryScheme;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDPredefinedContactNotes;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainerType;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDStockReservationPerGrade;
import obvatia.dal.garment.IPDStockRoomProduct;
import obvatia.dal.garment.IPDStockroomsPerReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerAccountabilityHist;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.mobile.IPDMAATemplateDetail;
import obvatia.dal.mobile.IPDMAATemplateHeader;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDModificationGroup;
import obvatia.dal.product.IPDPackContents;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDProductUniqueItemService;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.ra.BusinessHoursDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

/**
 * Being abstract, the class is only used through subclasses. Plant, device, employee, log and
 * every setting field are instance state, so one object reflects a single plant and device at a
 * time, and calling validateRequest or initLogFilePlantAndSettings again overwrites that view.
 */
public abstract class RouteAssistantMobileBasicWS implements MethodObject {

	/**
	 * Billing-method codes, numbered 1 to 10 across the groups declared below.
	 * BM_1_GARMENTS_WITH_NO_FREQ takes 10, after the BM_4 group, rather than a value next to the
	 * other BM_1 codes, so a new code must take a value not already used here.
	 */
	protected static final int BM_1_FIXED = 1;
	protected static final int BM_1_MOUNTED = 2;
	protected static final int BM_1_GARMENTS = 3;
	protected static final int BM_2_RENT_BASED_ON_MINIMUM = 4;

	protected static final int BM_3_RENT_ONLY = 5;
	protected static final int BM_3_RENT_AND_WASH = 6;
	protected static final int BM_3_WASHING_ONLY = 7;

	protected static final int BM_4_SALES = 8;
	protected static final int BM_4_WASHING_ONLY = 9;

	protected static final int BM_1_GARMENTS_WITH_NO_FREQ = 10;

	/**
	 * Delivery screen codes numbered 1 to 5 in declaration order; each value must stay distinct.
	 */
	protected static final int DELIVERY_SCREEN_STRAIGHT_EVEN_EXCHANGE = 1;
	protected static final int DELIVERY_SCREEN_DELAYED_EXCHANGE = 2;
	protected static final int DELIVERY_SCREEN_STANDING_ORDER = 3;
	protected static final int DELIVERY_SCREEN_SALES = 4;
	protected static final int DELIVERY_SCREEN_GARMENTS = 5;

	protected static final int SMART_BARCODES_LENGTH = 10;

	/**
	 * Captured once, when the object is created, from the session current on the creating thread.
	 * initialize uses it for the resource-bundle language, and fillSystemSettings uses it for the
	 * business-unit plant, so the object follows that session even if later calls run elsewhere.
	 */
	protected Session session = ServerSessionMgr.getCurrentSession();

	protected ContractService contractService;

	/**
	 * This class only reads these data-access references and never assigns them, so they must be
	 * non-null before the methods that use them run. For example, pdPlant, pdMobileDevice and
	 * pdEmployee are needed by validateRequest, pdEmailSettings by fillSystemSettings, pdRouteStop
	 * by exportAllBusinessHoursData, and pdTaxDefinition with pdInvoiceLineType by the tax-type
	 * helpers.
	 */
	protected IPDPlant pdPlant;
	protected IPDCountry pdCountry;
	protected IPDMobileDevice pdMobileDevice;
	protected IPDEmployee pdEmployee;
	protected IPDRouteControl pdRouteControl;
	protected IPDStop pdStop;
	protected IPDSysUserProfile pdSYSUser;
	protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDCustomer pdCustomer;
	protected IPDRouteStop pdRouteStop;
	protected IPDRoute pdRoute;
	protected IPDReasonCode pdReasonCode;
	protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDStraightEvenReturn pdStraightEvenReturn;
	protected IPDCustomerSurveyType pdCustomerSurveyType;
	protected IPDARTransaction pdARTransaction;
	protected IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	protected IPDSafetyCheckHistory pdSafetyCheckHistory;
	protected IPDPackingNote pdPackingNote;
	protected IPDTruck pdTruck;
	/**
	 * These three processing beans are fetched from Main.getBean in initialize rather than being
	 * passed in.
	 */
	protected DeliverySchemeProcedures deliverySchemesProcedures;
	protected StraightEvenReturnProcessing straightEvenReturnProcessing;
	protected SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;
	protected RAMobileContractManagement raMobileContractManagement;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDInvoiceLineAdjust pdInvoiceLineAdjust;
	protected IPDContainerType pdContainerType;
	protected IPDContactCategory pdContactCategory;
	protected IPDContactCause pdContactCause;
	protected IPDContactResolution pdContactResolution;
	protected IPDContactPersonFunction pdContactPersonFunction;
	protected IPDPredefinedContactNotes pdPredefinedContactNotes;
	protected IPDPackingNoteContainer pdPackingNoteContainer;
	protected IPDDeliveryPoint pdDeliveryPoint;
	protected IPDContainer pdContainer;
	protected IPDContainerScan pdContainerScan;
	protected IPDRouteTransaction pdRouteTransaction;
	protected IPDRouteTransactionType pdRouteTransactionType;
	protected IPDContactPerson pdContactPerson;
	protected IPDContact pdContact;
	protected IPDWearer pdWearer;
	protected IPDRouteTransTypeReasonCode pdRouteTransactionTypeReasonCode;
	protected IPDDepartment pdDepartment;
	protected IPDWearerFunction pdWearerFunction;
	protected IPDLocker pdLocker;
	protected IPDProduct pdProduct;
	protected IPDFinishingMethod pdFinishingMethod;
	protected IPDSizeDefinition pdSizeDefinition;
	protected IPDProductSize pdProductSize;
	protected IPDEmblemTemplate pdEmblemTemplate;
	protected IPDStandardInventory pdStandardInventory;
	protected IPDFlag pdFlag;
	protected IPDUniqueItem pdUniqueItem;
	protected IPDUniqueItemNonPool pdUniqueItemNonPool;
	protected IPDContract pdContract;
	protected IPDContractsPerCustomer pdContractsPerCustomer;
	protected IPDCostCenter pdCostCenter;
	protected IPDDistributionPoint pdDistributionPoint;
	protected IPDUniqueItemFlag pdUniqueItemFlag;
	protected IPDWearerEmployment pdWearerEmployment;
	protected IPDOrderPriority pdOrderPriority;
	protected IPDSysUserProfile pdSysUserProfile;
	protected IPDInvoiceLineType pdInvoiceLineType;
	protected IPDTaxDefinition pdTaxDefinition;
	protected IPDTaxGroup pdTaxGroup;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDAutomaticFlag pdAutomaticFlag;
	protected IPDStay pdStay;
	protected IPDScan pdScan;
	protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	protected IPDStatus pdStatus;
	protected IPDWorkOrder pdWorkOrder;
	protected IPDSoilTicketLine pdSoilTicketLine;
	protected IPDSoilTicket pdSoilTicket;
	protected IPDWearerAccountabilityHist pdWearerAccountabilityHist;
	protected IPDModificationGroup pdModificationGroup;
	protected IPDModification pdModification;
	protected IPDStatement pdStatement;
	protected IPDQualityGrade pdQualityGrade;
	protected IPDNonUniqueItem pdNonUniqueItem;
	protected IPDEmailSetting pdEmailSettings;
	protected IPDGainLostReason pdGainLostReason;
	protected IPDContractProduct pdContractProduct;
	protected IPDCustomerInsurancePrice pdCustomerInsurancePrice;
	protected IPDFirstDeliveryScheme pdFirstDeliveryScheme;
	protected IPDDeliveryScheme pdDeliveryScheme;
	protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	protected IPDPackingNoteLine pdPackingNoteLine;
	protected IPDContractProductQMGLimit pdContractProductQMGLimit;
	protected IPDContactFollowUpNote pdContactFollowUpNote;
	protected IPDProofOfVisitHistory pdProofOfVisitHistory;
	protected IPDPackContents pdPackContents;
	protected IPDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
	protected IPDProductUniqueItemService pdProductUniqueItemService;
	protected IPDContractProductDelFreq pdContractProductDelFreq;
	protected IPDDeliveryPointImage pdDeliveryPointImage;
	protected IPDStopGPSData pdStopGPSData;
	protected IPDMAATemplateHeader pdMAATemplateHeader;
	protected IPDMAATemplateDetail pdMAATemplateDetail;

	protected IPDProductGroupBM6 pdProductGroupBM6;

	protected IPDContactRASync pdContactRASync;
	protected IPDContactFollowUpNoteRASync pdContactFollowUpNoteRASync;
	protected IPDTeleservicesExport pdTeleservicesExport;

	protected RAMobileContactSyncService raMobileContactSyncService;

	protected IPDStockRoomProduct pdStockRoomProduct;
	protected IPDCommunicationMethod pdCommunicationMethod;
	protected IPDShipmentType pdShipmentType;
	protected IPDDeliveryTerm pdDeliveryTerm;
	/**
	 * Used by fillSystemSettings, getDebugLevel and hasMatTransport for every module and setting
	 * lookup, so it must be set before any of them runs.
	 */
	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	protected AppServerCache appServerCache;
	protected ScanService scanService;
	protected IPDStockReservationPerGrade pdStockReservationPerGrade;
	protected IPDPlantDepartment pdPlantDepartment;
	protected IPDStockroomsPerReasonCode pdStockroomsPerReasonCode;
	protected IPDCustomerExtraInfo pdCustomerExtraInfo;
	protected IPDRagReason pdRagReason;
	protected IPDCustomerSBCHistory pdCustomerSmartBarcodeHistory;
	protected IPDWorkstation pdWorkstation;
	protected IPDOutOfCirculationHistory pdOutOfCirculationHistory;

	/**
	 * EMPTY doubles as the "no problem found" result of checkValidEditWearerInvTrans and the empty
	 * result of getCustListStringFromAllRoutesToDownload.
	 */
	protected static final String SPACE = " ";
	protected static final String EMPTY = "";

	/**
	 * plant and mobileDevice are set by validateRequest from the request codes, or through
	 * setPlant and setMobileDevice. hasMatTransport treats a null plant as "no module".
	 */
	protected Plant plant;
	protected String plantCode;
	protected MobileDevice mobileDevice;
	protected String mobileDeviceCode;
	/**
	 * Stored by validateRequest only after it has checked that the value is neither null nor
	 * empty.
	 */
	protected String username;

	protected String laundryCode;
	/**
	 * Read only through getRAVersion, which parses it as a double and falls back to 1 when parsing
	 * fails. That version then drives every long-to-time conversion in getTimeValue and
	 * fromLongToTimestampForRA.
	 */
	protected String versionPDA;
	/**
	 * Employee tied to the requesting mobile device, loaded in validateRequest after the device ID
	 * is known.
	 */
	protected Employee emp;
	/**
	 * Public and non-final; it stays null until initLocaleFormats runs, which initialize does on
	 * construction.
	 */
	public DecimalFormat floatFormat;
	/**
	 * A single static instance shared by all objects. It prints whole numbers with no grouping and
	 * the default half-even rounding, e.g. 12.6 gives "13" and 1234.0 gives "1234".
	 */
	public static final DecimalFormat integerFormat = new DecimalFormat("###0");

	/**
	 * Module licence flags filled by fillSystemSettings. Each flag except
	 * hasBudgetProtectionMLPModule is checked for this plant's code, while that one uses the
	 * system-wide hasModule check. hasModuleContract and hasRouteAssistantContractModule are both
	 * filled from ABSModules.ROUTEASSISTANTCONTRACT.
	 */
	protected boolean hasModuleContract;
	protected boolean hasModuleContact;
	protected boolean hasWISBasisModule;
	protected boolean hasRASModule;
	protected boolean hasNavigationModule;
	protected boolean hasSoilCountLoss;
	protected boolean hasBKLModuleActive;
	protected boolean hasKNTModuleActive;
	protected boolean hasRAAndroidModule;
	protected boolean hasRAGarmentModule;
	protected boolean hasRAContainerModule;
	protected boolean hasSoilScanModule;
	protected boolean hasReliefDriver;
	protected boolean hasUhfReaderModule;
	protected boolean hasRouteAssistantContractModule;
	protected boolean hasImageCareModule;
	protected boolean hasChargeSpecialSizeModule;
	protected boolean hasBudgetProtectionModule;
	protected boolean hasBudgetProtectionMLPModule;
	protected boolean hasRouteSorting;
	protected boolean hasMerchandiseBuyoutCharge;
	protected boolean hasSmartBarcodes;
	protected boolean hasRouteAssistantBillDamageModule;
	protected boolean hasContractQuantityManagementModule;
	protected boolean hasCreditCardChargeScheduleModule;
	protected boolean hasUNFCustomModule;
	protected boolean hasRouteAssistantFullCredit;
	protected boolean hasAUSCustomModule;
	protected boolean hasVertexTaxModule;
	protected boolean hasRouteAssistantDeliveryScanModule;
	protected boolean hasUniqueItemServiceModule;
	protected boolean hasMobileAppAccessTemplate;
	protected boolean hasBillingMethod6;
	protected boolean hasRouteAssistantOneOffOrder;
	protected boolean hasCombinedRouteLogistics;
	protected boolean hasModuleFirebase;
	protected boolean hasFacilityService;
	protected boolean hasTeleservicesModule;
	protected boolean hasTrade;
	protected boolean hasRouteAssistantContactSyncModule;
	protected boolean hasNegativeManualInvoiceFlowModule;
	protected boolean hasTradeSalesWearer;

	/**
	 * Setting values filled by fillSystemSettings. The initial values here only matter before the
	 * first fill, or for fields whose lookup fails and which the fill does not reset first.
	 */
	protected int syncTimer = 0;
	protected int defaultWearerNr = 0;
	protected int stopOrderChange = 0;
	protected boolean autoSyncStop;
	protected boolean autoSyncRoute;
	protected boolean garmentOrdering;
	protected boolean voiceRecord;
	protected boolean editDelQty;
	protected boolean showWorkOrders;
	protected boolean settlementAdjDelQty;
	protected boolean settlementActive;
	protected boolean selectDrivingDate;
	protected boolean pdaAllowCashPayment;
	protected boolean raShowDepartment;
	protected boolean wearerinvprice;
	protected boolean bAllowInvoiceAdjust;
	protected boolean bVoiceRecording;
	protected boolean bPDADeliverPickUp;
	protected boolean quitContract;
	protected boolean tempStop;
	protected boolean soilCountLoss;
	protected boolean showAccountability;
	protected float soilDeviationPercentage;
	/**
	 * Four flags at indexes 0 to 3, one per BILL1 to BILL4 setting read in fillSystemSettings. All
	 * four are false when the contract module is off.
	 */
	protected boolean billingMethod[];
	/**
	 * Charset name derived from the EXPORTCHARSET setting. It starts as an empty string until
	 * fillSystemSettings runs.
	 */
	protected String charsetName = "";
	protected boolean isSOILCOUNTINSTREVENEXCH;
	/**
	 * Defaults to 1. fillSystemSettings also resets it to 1 before the lookup, so a failed
	 * ARAGINGMETHOD read leaves 1 rather than a previous plant's value.
	 */
	protected int aragingmethod = 1;

	protected int productSelect = 0;
	protected int maxWearersPDA = 0;
	protected int showWoForLastXDays = 0;
	protected int raShowAccForLastXDays = 0;
	protected boolean insuranceMLPReadOnly;
	protected boolean insuranceMMPReadOnly;
	protected int contactStatuses;
	protected int contactCheckRouteStart;
	protected int contactBlockStopDepart;
	protected int contactFollowUpTime;
	protected boolean raAllowWearerFullCredit;
	/**
	 * Starts at 1, but fillSystemSettings does not reset it before its lookup, so a failed read
	 * keeps the last value it held.
	 */
	protected int raWearerInvoiceSummary = 1;
	protected int raBlockWearerActions;
	protected int raAutoUseCODOpenPayment;
	protected int raShowSelectStopInfo;
	protected int raShowGarmentInfo;
	protected int raInvoiceLinesSortOrder;
	protected int raChangesRcDrivingDate;
	protected int raDataIntegrityChecks;

	/**
	 * Date patterns are day-month-year with a 24-hour clock. tf is the one used here, giving
	 * business-hour times such as "14:05".
	 */
	protected SimpleDateFormat sdftLogUS = new SimpleDateFormat("dd-MM-yyyy");
	protected SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
	protected SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	/**
	 * Per-object log file. Every write* method checks it for null, so messages written before
	 * createLogFile or setRaLog has supplied it are silently dropped for the log and only reach a
	 * progress listener.
	 */
	protected RALogFile raLog;
	/**
	 * Localised message bundle, set once by initialize. fillSystemSettings and getDebugLevel call
	 * res.getString in their error paths, so those paths need it to be non-null.
	 */
	protected ABSResourceBundle res;

	protected String pdaSettingsPassword;
	protected int showRememberMeCredentials;
	/**
	 * Threshold for the writeMessage variants that take a level: a message is only written when
	 * debugLevel is at least that level.
	 */
	protected int debugLevel;

	protected int unloadActive; // if it's 0-No unload otherwise unload active

	protected boolean useRouteCheckInScreen;
	/**
	 * fillSystemSettings only ever sets this to true and never back to false, so once set it stays
	 * true for the life of the object.
	 */
	protected boolean scanContainerActive;
	/**
	 * Filled from the plant of the session's current business unit, not from the plant passed to
	 * fillSystemSettings. It keeps 1 when that lookup fails.
	 */
	protected int settingActivateReplacementFlag;
	protected int lockerNumberNumeric;
	protected boolean noSignatureButton;
	protected int captureGPS;
	protected int googleMapsNagivation;
	protected boolean containerRecordingActive;
	protected BillingService billingService;
	protected HelperService helperService;

	protected int weeksWarnLossCharge;
	/**
	 * True only when the TAXDEFINITION setting equals "US" exactly; it gates both
	 * getTaxTypeForLoss and getTaxTypeForDamageCharge.
	 */
	protected boolean taxDefinitionUS;
	protected int changesWeekRelatedToMax;
	protected boolean emailInvoices;
	protected boolean emailStatement;
	/**
	 * True when laundryCode matches CustomerCode.LST's code, ignoring case.
	 */
	protected boolean isLST;
	protected int routeCodeCheck;
	/**
	 * Records whether CHANGESWEEKRELATEDTOMAX came from a default rather than from a value set for
	 * the plant.
	 */
	protected boolean isChangesWeekRelatedToMaxDefault;
	protected int routeReturnItemReduction;
	/**
	 * Filled only when the bill-damage module is on. An empty string means no description was
	 * found, and null means it was never looked up.
	 */
	protected String damageChargeLineTypeDescription;
	protected int lossChargeInventoryType;
	protected int raReplacementAutoreturn;
	protected int chargeLossUsingStay;
	protected int raWearerSortOrder;
	protected int raShowTotalToPay;
	protected int raMandatorySoilCount;
	protected int raShowConsumptionPoint;
	protected int raReplaceLossGarment;
	protected boolean isPdaInvoiceAdjust;
	protected int makeCircEqualToMaxOnChangeMax;
	protected double raGPSAllowedDistance;
	protected String lengthUnit;
	protected String raPovScanBypassAllowed;
	protected boolean deliveryPickUpScanCheckFM;
	protected String srcProtectsAgainstOnRa;
	protected int soilDeviationOptions;
	protected int autoSoilCountOptions;
	protected boolean activeTrucksOnRA;
	protected int raZeroPriceOrdering;
	/**
	 * Derived from raDataIntegrityChecks: true only when that setting is exactly 1.
	 */
	protected boolean isDataIntegrityChecks;
	protected int invoiceLineAdjApproveRule;
	protected int invoiceLineAdjValueRule;
	/**
	 * Either 0 or 1: it is 1 only when QUITWEARERINVWITHWOINPROG and ALLOWAUTOCANCELWOINPROGRS are
	 * both 1.
	 */
	protected int quitWearerInvWithWOInProgress;

	/**
	 * Runs once after construction and injection. It prepares the message bundle, the number
	 * formats and the three processing beans that other methods rely on.
	 */
	@PostConstruct
	private void initialize() {
		try {
			// The bundle is only built when none is set yet. Its locale combines the session
			// language code, in lower case, with the JVM default country, e.g. language "NL" on a
			// default-country "US" JVM gives nl_US.
			if (res == null) {
				res = ABSResourceBundle.getBundle("RouteAssistantWebServices_Res", new Locale(
						session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
			}
			// Must run here so floatFormat is ready before any subclass formats a number.
			initLocaleFormats();

			this.deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
			this.straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
			this.settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);

		} catch (Exception e) {
			// A failure anywhere in this block stops the remaining steps, so the beans after the
			// failing step stay null. The error is logged only if raLog is already set at this
			// point.
			writeError(e.getMessage(), e);
		}
	}

	/**
	 * Reads every licensed module and setting the route assistant needs for the given plant into
	 * the fields above. Module checks run outside any try block, so their exceptions leave the
	 * method. Each setting is read in its own try block, so one bad or missing setting is logged
	 * and skipped without stopping the rest. Most fields are reset to a default before their
	 * lookup; those that are not keep their previous value when the lookup fails. Requires res,
	 * systemSettingsAndModulesMgr and pdEmailSettings to be set, and a log file so the errors are
	 * recorded.
	 */
	public void fillSystemSettings(Plant plant) throws ServerArchipelException {

		// laundryCode must be filled first, because isLST further down compares it with the LST
		// customer code.
		this.laundryCode = getCompanyShortName();
		this.hasModuleContract = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTCONTRACT);
		this.hasSoilCountLoss = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.SOILCOUNTLOSS);
		this.hasModuleContact = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.CONTACTMANAGER);
		this.hasWISBasisModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.WISBASIS);
		this.hasRASModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.RAS);
		this.hasNavigationModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTNAVIGATION);
		this.hasBKLModuleActive = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.BKLBASIS);
		this.hasKNTModuleActive = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.KNT);
		this.hasRAAndroidModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTANDROID);
		this.hasRAGarmentModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTGARMENT);
		this.hasRAContainerModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTCONTAINER);
		this.hasSoilScanModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTSOILSCAN);
		this.hasReliefDriver = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.RELIEFDRIVER);
		this.hasUhfReaderModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.UHFREADER);
		this.hasRouteAssistantContractModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTCONTRACT);
		this.hasImageCareModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.IMAGECARE);
		this.hasChargeSpecialSizeModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.CHARGESPECIALSIZE);
		this.hasBudgetProtectionModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.BUDGETPROTECTION);
		// The only module flag checked system-wide rather than for this plant's code.
		this.hasBudgetProtectionMLPModule = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTIONMLP);
		this.hasRouteSorting = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTESORTING);
		this.hasMerchandiseBuyoutCharge = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.MERCHANDISEBUYOUTCHARGE);
		this.hasSmartBarcodes = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.SMARTBARCODES);
		this.hasRouteAssistantBillDamageModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTBILLDAMAGE);
		this.hasContractQuantityManagementModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.CONTRACTQUANTITYMANAGEMENT);
		this.hasCreditCardChargeScheduleModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.CREDITCARDCHARGESCHEDULE);
		this.hasUNFCustomModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.UNFCUSTOM);
		this.hasRouteAssistantFullCredit = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTFULLCREDIT);
		this.hasAUSCustomModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.AUSCUSTOM);
		this.hasVertexTaxModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.VERTEXTAX);
		this.hasRouteAssistantDeliveryScanModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTDELIVERYSCAN);
		this.hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.UNIQUEITEMSERVICE);
		this.hasMobileAppAccessTemplate = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.MOBILEAPPACCESSTEMPLATE);
		this.hasBillingMethod6 = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.BILLINGMETHOD6);
		this.hasRouteAssistantOneOffOrder = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTONEOFFORDER);
		this.hasCombinedRouteLogistics = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.COMBINEDROUTELOGISTICS);
		this.hasModuleFirebase = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTFIREBASE);
		this.hasFacilityService = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.FACILITYSERVICE);
		this.hasTeleservicesModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.TELESERVICES);
		this.hasTrade = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.TRADE);
		this.hasRouteAssistantContactSyncModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.ROUTEASSISTANTCONTACTSYNC);
		this.hasNegativeManualInvoiceFlowModule = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.NEGATIVEMANUALINVOICEFLOW);
		this.hasTradeSalesWearer = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(),
				ABSModules.TRADESALESWEARER);

		// Reset to 0 before the lookup, so a failed read gives 0 instead of a value left from an
		// earlier plant.
		syncTimer = 0;
		try {
			syncTimer = systemSettingsAndModulesMgr.getIntSettingValue(plant, "PDASYNCINTERVAL");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDASYNCINTERVAL");
			syncTimer = 0;
		}

		autoSyncStop = false;
		try {
			autoSyncStop = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "PDAAUTOSYNCSTOP");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDAAUTOSYNCSTOP");
			autoSyncStop = false;
		}

		autoSyncRoute = false;
		try {
			autoSyncRoute = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "PDAAUTOSYNCROUTE");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDAAUTOSYNCROUTE");
			autoSyncRoute = false;
		}

		// The raw PDAGARMENTORDER value is kept in a local because showAccountability below needs
		// it too. The field garmentOrdering is only true when the RA garment module is also
		// licensed.
		boolean pdaGarmentOrderSS = false;
		try {
			pdaGarmentOrderSS = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAGARMENTORDER");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDAGARMENTORDER");
			pdaGarmentOrderSS = false;
		}
		this.garmentOrdering = pdaGarmentOrderSS && hasRAGarmentModule;
		voiceRecord = false;
		try {
			this.voiceRecord = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAVOICERECORDING");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDAVOICERECORDING");
			voiceRecord = false;
		}

		try {
			this.defaultWearerNr = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEFAULTWEARERNR");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " DEFAULTWEARERNR");
		}
		// When the first lookup fails, a second lookup is tried under the name with a trailing
		// space. Only when both fail is the value left false.
		editDelQty = false;
		try {
			this.editDelQty = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAEDITDELIVERQTY");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + "PDAEDITDELIVERQTY");
			editDelQty = false;
			try {
				this.editDelQty = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
						"PDAEDITDELIVERQTY ");
			} catch (Exception ex1) {
				writeError(res.getString("Error_setting") + " PDAEDITDELIVERQTY");
				editDelQty = false;
			}
		}
		try {
			this.isSOILCOUNTINSTREVENEXCH = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"SOILCOUNTINSTREVENEXCH");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + "SOILCOUNTINSTREVENEXCH");
			isSOILCOUNTINSTREVENEXCH = false;
		}

		// The integer EXPORTCHARSET value, or 0 when it cannot be read, is turned into a charset
		// name by ABSStringUtils.getCharsetForSystemSetting.
		int chset = 0;
		try {
			chset = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EXPORTCHARSET");
		} catch (Exception ex1) {
			writeError(res.getString("Error_setting") + " EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);

		aragingmethod = 1;

		try {
			aragingmethod = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ARAGINGMETHOD");
		} catch (Exception ex1) {
			writeError(res.getString("Error_setting") + " ARAGINGMETHOD");
		}
		// A fresh array is created on every call, so no billing flag carries over from an earlier
		// plant. Each BILL setting is read only when the contract module is licensed, and a failed
		// read leaves that index false.
		billingMethod = new boolean[4];
		if (hasModuleContract) {
			billingMethod[0] = false;
			try {
				billingMethod[0] = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
						"BILL1FLATRATEDRENT");
			} catch (Exception e) {
				writeError(res.getString("Error_setting") + " BILL1FLATRATEDRENT");
			}
			billingMethod[1] = false;
			try {
				billingMethod[1] = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
						"BILL2RENTBASEDONMIN");
			} catch (Exception e) {
				writeError(res.getString("Error_setting") + " BILL2RENTBASEDONMIN");
			}
			billingMethod[2] = false;
			try {
				billingMethod[2] = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
						"BILL3CIRCULATINGINV");
			} catch (Exception e) {
				writeError(res.getString("Error_setting") + " BILL3CIRCULATINGINV");
			}
			billingMethod[3] = false;
			try {
				billingMethod[3] = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
						"BILL4PIECERENTONLY");
			} catch (Exception e) {
				writeError(res.getString("Error_setting") + " BILL4PIECERENTONLY");
			}
		} else
			for (int i = 0; i < 4; i++) {
				// Without the contract module all four billing methods are off, whatever the BILL
				// settings say.
				billingMethod[i] = false;
			}

		settlementAdjDelQty = false;
		try {
			settlementAdjDelQty = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"SETTLEMENTADJDELIVERQTY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " SETTLEMENTADJDELIVERQTY");
		}
		settlementActive = false;
		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"SETTLEMENTACTIVE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " SETTLEMENTACTIVE");
		}
		try {
			this.wearerinvprice = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"WEARERINVENTPRICE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " WEARERINVENTPRICE");
		}

		try {
			this.bAllowInvoiceAdjust = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAINVOICEADJUST");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDAINVOICEADJUST");
		}
		try {
			this.bVoiceRecording = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAVOICERECORDING");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDAVOICERECORDING");
		}

		// STOPORDERCHANGE is read first. When it is 2 and STOPNRIMPORTANT is true it is lowered to
		// 1, e.g. 2 with STOPNRIMPORTANT true gives 1, 2 with it false stays 2, and 3 stays 3
		// without reading STOPNRIMPORTANT.
		stopOrderChange = 0;
		try {
			stopOrderChange = systemSettingsAndModulesMgr.getIntSettingValue(plant, "STOPORDERCHANGE");
			if (stopOrderChange == 2) {
				if (systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "STOPNRIMPORTANT")) {
					stopOrderChange = 1;
				}
			}
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " STOPORDERCHANGE");
		}
		try {
			this.bPDADeliverPickUp = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDADELIVERPICKUP");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDADELIVERPICKUP");
		}

		try {
			this.quitContract = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAALLOWQUITCONTRACT");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDAALLOWQUITCONTRACT");
		}
		try {
			this.tempStop = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAALLOWTEMPSTOP");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDAALLOWTEMPSTOP");
		}

		try {
			this.productSelect = systemSettingsAndModulesMgr.getIntSettingValue(plant, "PDAPRODUCTSELECT");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDAPRODUCTSELECT");
		}

		try {
			// SOILCOUNTLOSS is only consulted when the soil-count-loss module is licensed;
			// otherwise soilCountLoss is false.
			if (hasSoilCountLoss) {
				this.soilCountLoss = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
						"SOILCOUNTLOSS");
			} else {
				this.soilCountLoss = false;
			}
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " SOILCOUNTLOSS");
		}
		try {
			this.pdaSettingsPassword = systemSettingsAndModulesMgr.getStringSettingValue(plant,
					"PDASETTINGSPASSWORD");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDASETTINGSPASSWORD");
		}

		try {
			this.showRememberMeCredentials = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"SHOWREMEMBERMECREDENTIALS");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " SHOWREMEMBERMECREDENTIALS");
		}

		// These two locals and CONTAINERRECORDINGACTIVE together decide unloadActive and
		// scanContainerActive below; both locals default to 0 when their lookups fail.
		int rasScanTransportItems = 0;
		containerRecordingActive = false;
		try {
			rasScanTransportItems = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RASCANTRANSPORTITEMS");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RASCANTRANSPORTITEMS");
		}
		int rasContainerRecording = 0;
		try {
			rasContainerRecording = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RACONTAINERRECORDING");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RACONTAINERRECORDING");
		}
		try {
			containerRecordingActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"CONTAINERRECORDINGACTIVE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " CONTAINERRECORDINGACTIVE");
		}

		// unloadActive takes the RASCANTRANSPORTITEMS count only when that count is above 1,
		// container recording is 0, and the KNT module, RA container module and
		// CONTAINERRECORDINGACTIVE are all on. For example, a count of 3 gives unloadActive 3,
		// while a count of 1 leaves it unchanged.
		if (hasKNTModuleActive && containerRecordingActive && rasScanTransportItems > 1 && rasContainerRecording == 0
				&& hasRAContainerModule) {
			unloadActive = rasScanTransportItems;
		}
		// Scan-container mode needs the same module and activation conditions, with container
		// recording set to 1, so it and the unload branch above cannot both be chosen in one call.
		if (hasKNTModuleActive && containerRecordingActive && rasContainerRecording == 1 && hasRAContainerModule) {
			scanContainerActive = true;
		}

		useRouteCheckInScreen = false;
		try {
			useRouteCheckInScreen = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"USEROUTECHECKINSCREEN");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " USEROUTECHECKINSCREEN");
		}

		try {
			maxWearersPDA = systemSettingsAndModulesMgr.getIntSettingValue(plant, "MAXWEARERSPDA");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " MAXWEARERSPDA");
		}

		settingActivateReplacementFlag = 1;
		try {
			// This lookup goes through the session's current business unit plant rather than the
			// plant parameter, so the two can differ when the session's business unit belongs to
			// another plant.
			settingActivateReplacementFlag = systemSettingsAndModulesMgr
					.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ACTIVATEREPLACEMENTFLAG");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " ACTIVATEREPLACEMENTFLAG");
		}

		try {
			lockerNumberNumeric = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"LOCKERNUMBERNUMERIC");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " LOCKERNUMBERNUMERIC");
		}
		noSignatureButton = false;
		try {
			noSignatureButton = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDANOSIGNATUREBUTTON");
		} catch (Exception e) {
			noSignatureButton = false;
			writeError(res.getString("Error_setting") + " PDANOSIGNATUREBUTTON");
		}

		try {
			captureGPS = systemSettingsAndModulesMgr.getIntSettingValue(plant, "CAPTUREGPSLOCATION");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " CAPTUREGPSLOCATION");
		}
		try {
			googleMapsNagivation = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"GOOGLEMAPSNAVIGATION");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " GOOGLEMAPSNAVIGATION");
		}
		try {
			weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"WEEKSWARNLOSSCHARGE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " WEEKSWARNLOSSCHARGE");
		}

		taxDefinitionUS = false;
		try {
			// Compared with "US" through a literal equals call, so a null setting value gives
			// false instead of an exception.
			taxDefinitionUS = "US".equals(systemSettingsAndModulesMgr.getStringSettingValue(plant,
					"TAXDEFINITION"));
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " TAXDEFINITION");
		}
		selectDrivingDate = false;
		try {
			selectDrivingDate = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDASELECTDRIVINGDATE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDASELECTDRIVINGDATE");
		}
		// Work orders are shown only when garment ordering is on (setting plus module) and
		// RASHOWWORKORDERS is true. The day limit is read only in that case, so otherwise
		// showWoForLastXDays keeps its previous value.
		boolean showWorkOrdersSS = false;
		try {
			showWorkOrdersSS = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "RASHOWWORKORDERS");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RASHOWWORKORDERS");
		}
		this.showWorkOrders = garmentOrdering && showWorkOrdersSS;
		if (showWorkOrders) {
			try {
				showWoForLastXDays = systemSettingsAndModulesMgr.getIntSettingValue(plant,
						"RASHOWWOFORLASTXDAYS");
			} catch (Exception e) {
				writeError(res.getString("Error_setting") + " RASHOWWOFORLASTXDAYS");
			}
		}

		try {
			changesWeekRelatedToMax = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"CHANGESWEEKRELATEDTOMAX");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " CHANGESWEEKRELATEDTOMAX");
		}

		try {
			soilDeviationPercentage = systemSettingsAndModulesMgr.getFloatSettingValue(plant,
					"SOILDEVIATIONPERCENTAGE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " SOILDEVIATIONPERCENTAGE");
		}

		boolean showAccountabilitySS = false;
		try {
			showAccountabilitySS = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"RASHOWACCOUNTABILITY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RASHOWACCOUNTABILITY");
		}
		// Needs the same PDAGARMENTORDER setting and garment module as garmentOrdering, plus
		// RASHOWACCOUNTABILITY.
		this.showAccountability = pdaGarmentOrderSS && hasRAGarmentModule && showAccountabilitySS;

		try {
			raShowAccForLastXDays = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RASHOWACCFORLASTXDAYS");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RASHOWACCFORLASTXDAYS");
		}
		pdaAllowCashPayment = false;
		try {
			pdaAllowCashPayment = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"PDAALLOWCASHPAYMENT");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " PDAALLOWCASHPAYMENT");
		}
		raShowDepartment = false;
		try {
			raShowDepartment = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"RASHOWDEPARTMENT");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RASHOWDEPARTMENT");
		}
		emailInvoices = false;
		try {
			// Both lookups pass the plant ID with a document-type number: emailInvoices uses 1 and
			// emailStatement uses 2. Each is false when its lookup fails.
			emailInvoices = pdEmailSettings.existEmailSettingForDocType(plant.getID(), 1);
		} catch (Exception e) {
			writeError(res.getString("Error getting Email Invoices Settings"));
		}
		emailStatement = false;
		try {
			emailStatement = pdEmailSettings.existEmailSettingForDocType(plant.getID(), 2);
		} catch (Exception e) {
			writeError(res.getString("Error getting Email Statement Settings"));
		}
		insuranceMLPReadOnly = false;
		try {
			insuranceMLPReadOnly = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"INSURANCEMLPREADONLY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " INSURANCEMLPREADONLY");
		}
		insuranceMMPReadOnly = false;
		try {
			insuranceMMPReadOnly = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"INSURANCEMMPREADONLY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " INSURANCEMMPREADONLY");
		}
		isLST = CustomerCode.LST.getCode().equalsIgnoreCase(laundryCode);
		try {
			this.routeCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ROUTECODECHECK");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " ROUTECODECHECK");
		}
		try {
			// Failures here are logged under the same CHANGESWEEKRELATEDTOMAX text as the value
			// lookup above, so the log alone does not tell the two apart.
			isChangesWeekRelatedToMaxDefault = systemSettingsAndModulesMgr.isSettingUsedAsDefault(plant,
					"CHANGESWEEKRELATEDTOMAX");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " CHANGESWEEKRELATEDTOMAX");
		}
		try {
			routeReturnItemReduction = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"ROUTERETURNITEMREDUCTION");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " ROUTERETURNITEMREDUCTION");
		}
		// damageChargeLineTypeDescription is looked up only when the bill-damage module is on;
		// otherwise it keeps whatever value it had, null on a fresh object.
		if (hasRouteAssistantBillDamageModule) {
			// invoice line type 10, subtype 48: damage charge
			damageChargeLineTypeDescription = getDescriptionForInvoiceLineSubtypeBasedOnTypes(plant, 10, 48);
		}

		try {
			lossChargeInventoryType = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"LOSSCHARGEINVENTORYTYPE");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " LOSSCHARGEINVENTORYTYPE");
		}
		try {
			raReplacementAutoreturn = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RAREPLACEMENTAUTORETURN");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAREPLACEMENTAUTORETURN");
		}
		try {
			chargeLossUsingStay = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"CHARGELOSSUSINGSTAY");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " CHARGELOSSUSINGSTAY");
		}

		try {
			contactStatuses = systemSettingsAndModulesMgr.getIntSettingValue(plant, "CONTACTSTATUSES");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " CONTACTSTATUSES");
		}

		try {
			raWearerSortOrder = systemSettingsAndModulesMgr.getIntSettingValue(plant, "RAWEARERSORTORDER");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAWEARERSORTORDER");
		}

		try {
			contactCheckRouteStart = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"CONTACTCHECKROUTESTART");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " CONTACTCHECKROUTESTART");
		}

		try {
			contactBlockStopDepart = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"CONTACTBLOCKSTOPDEPART");
		} catch (ServerArchipelException ex) {
			writeError(res.getString("Error_setting") + " CONTACTBLOCKSTOPDEPART");
		}

		try {
			contactFollowUpTime = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"CONTACTFOLLOWUPTIME");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " CONTACTFOLLOWUPTIME");
		}

		try {
			raAllowWearerFullCredit = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"RAALLOWWEARERFULLCREDIT");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RAALLOWWEARERFULLCREDIT");
		}

		try {
			raWearerInvoiceSummary = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RAWEARERINVOICESUMMARY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RAWEARERINVOICESUMMARY");
		}

		try {
			raShowTotalToPay = systemSettingsAndModulesMgr.getIntSettingValue(plant, "RASHOWTOTALTOPAY");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RASHOWTOTALTOPAY");
		}

		try {
			raMandatorySoilCount = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RAMANDATORYSOILCOUNT");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAMANDATORYSOILCOUNT");
		}

		try {
			raShowConsumptionPoint = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RASELECTWEARERCPL");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RASELECTWEARERCPL");
		}

		try {
			raReplaceLossGarment = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RAREPLACELOSSGARMENT");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAREPLACELOSSGARMENT");
		}

		try {
			raBlockWearerActions = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RABLOCKWEARERACTIONS");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RABLOCKWEARERACTIONS");
		}

		try {
			this.isPdaInvoiceAdjust = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "PDAINVOICEADJUST");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " PDAINVOICEADJUST");
		}

		try {
			makeCircEqualToMaxOnChangeMax = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"MAKECIRC=MAXONCHANGEMAX");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " MAKECIRC=MAXONCHANGEMAX");
		}
		
		try {
			raAutoUseCODOpenPayment = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RAAUTOUSECODOPENPAYMENT");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAAUTOUSECODOPENPAYMENT");
		}
		
		try {
			raShowSelectStopInfo = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RASHOWSELECTSTOPINFO");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RASHOWSELECTSTOPINFO");
		}
		try {
			this.raGPSAllowedDistance = systemSettingsAndModulesMgr.getFloatSettingValue(plant, "RAGPSALLOWEDDISTANCE");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAGPSALLOWEDDISTANCE");
		}

		try {
			this.lengthUnit = systemSettingsAndModulesMgr.getStringSettingValue(plant, "LENGTHUNIT");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " LENGTHUNIT");
		}

		try {
			raShowGarmentInfo = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RASHOWGARMENTINFO");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RASHOWGARMENTINFO");
		}
		
		try {
			raPovScanBypassAllowed = systemSettingsAndModulesMgr.getStringSettingValue(plant,
					"RAPOVSCANBYPASSALLOWED");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAPOVSCANBYPASSALLOWED");
		}


		try {
			deliveryPickUpScanCheckFM = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"DELIVERYPICKUPSCANCHECKFM");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " DELIVERYPICKUPSCANCHECKFM");
		}
		try {
			this.raInvoiceLinesSortOrder = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RAINVOICELINESORTORDER");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RAINVOICELINESORTORDER");
		}

		try {
			this.srcProtectsAgainstOnRa = systemSettingsAndModulesMgr.getStringSettingValue(plant, "SRCPROTECTSAGAINSTONRA");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " SRCPROTECTSAGAINSTONRA");
		}

		try {
			soilDeviationOptions = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"SOILDEVIATIONOPTIONS");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " SOILDEVIATIONOPTIONS");
		}

		try {
			autoSoilCountOptions = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"AUTOSOILCOUNTOPTIONS");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " AUTOSOILCOUNTOPTIONS");
		}
		
		try {
			activeTrucksOnRA = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,
					"ACTIVETRUCKSONRA");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " ACTIVETRUCKSONRA");
		}
		
		try {
			this.raChangesRcDrivingDate = systemSettingsAndModulesMgr.getIntSettingValue(plant,
					"RACHANGESRCDRIVINGDATE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " RACHANGESRCDRIVINGDATE");
		}

		try {
			raZeroPriceOrdering = systemSettingsAndModulesMgr.getIntSettingValue(plant, "RAZEROPRICEORDERING");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RAZEROPRICEORDERING");
		}

		// The flag is reset before the lookup. raDataIntegrityChecks itself is not reset, so a
		// failed read leaves it at its previous value while the flag stays false.
		isDataIntegrityChecks = false;
		try {
			raDataIntegrityChecks = systemSettingsAndModulesMgr.getIntSettingValue(plant, "RADATAINTEGRITYCHECKS");
			isDataIntegrityChecks = raDataIntegrityChecks == 1;
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " RADATAINTEGRITYCHECKS");
		}

		invoiceLineAdjApproveRule = 0;
		try {
			invoiceLineAdjApproveRule = systemSettingsAndModulesMgr.getIntSettingValue(plant, "INVOICELINEADJAPPROVERULE");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " INVOICELINEADJAPPROVERULE");
		}

		invoiceLineAdjValueRule = 0;
		try {
			invoiceLineAdjValueRule = systemSettingsAndModulesMgr.getIntSettingValue(plant, "INVOICELINEADJVALUERULE");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " INVOICELINEADJVALUERULE");
		}
		try {
			// Reset to 0 inside the try, then raised to 1 only when both settings equal 1. A
			// failure in either lookup therefore leaves 0.
			this.quitWearerInvWithWOInProgress = 0;
			if(systemSettingsAndModulesMgr.getIntSettingValue(plant, "QUITWEARERINVWITHWOINPROG")==1 
					&& systemSettingsAndModulesMgr.getIntSettingValue(plant, "ALLOWAUTOCANCELWOINPROGRS")==1) {
				this.quitWearerInvWithWOInProgress = 1;
			}
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " QUITWEARERINVWITHWOINPROG");
		}

	}

	/**
	 * Groups each garment transaction's string value under its wearer-inventory ID. An empty list
	 * is created the first time an ID is seen, so, for example, three transactions for the same
	 * inventory ID 42 end up as one list of three strings under key 42. Duplicate strings are
	 * kept, and the map passed in is changed in place.
	 */
	protected void createScanGarmentReplaceUniqueItemMap(Map<Long, List<String>> wearerInvAndIDs,
			RouteTransaction garmentTrans) {
		if (!wearerInvAndIDs.containsKey(garmentTrans.getWearerInventory().getID())) {
			wearerInvAndIDs.put(garmentTrans.getWearerInventory().getID(), new ArrayList<>());
		}

		if (wearerInvAndIDs.containsKey(garmentTrans.getWearerInventory().getID())) {
			wearerInvAndIDs.get(garmentTrans.getWearerInventory().getID()).add(garmentTrans.getStringValue1());
		}
	}

	/**
	 * The getters and setters below only read or replace fields that fillSystemSettings fills. A
	 * value set through a setter is overwritten by the next fillSystemSettings call.
	 */
	public boolean hasModuleNav() {
		return hasNavigationModule;
	}

	public boolean hasPDADelPickUp() {
		return bPDADeliverPickUp;
	}

	public int getStopOrderChange() {
		return stopOrderChange;
	}

	public String getLaundryCode() {
		return laundryCode;
	}

	public boolean isGarmentOrdering() {
		return garmentOrdering;
	}

	public boolean hasSettlementAdjDelQty() {
		return settlementAdjDelQty;
	}

	public boolean isSettlementActive() {
		return settlementActive;
	}

	public boolean hasWearerInvPrice() {
		return wearerinvprice;
	}

	public boolean isAllowInvoiceAdjust() {
		return bAllowInvoiceAdjust;
	}

	public int getDefaultWearerNr() {
		return defaultWearerNr;
	}

	public boolean hasVoiceRecording() {
		return bVoiceRecording;
	}

	public int getSyncTimer() {
		return syncTimer;
	}

	public boolean isAutoSyncStop() {
		return autoSyncStop;
	}

	public boolean isAutoSyncRoute() {
		return autoSyncRoute;
	}

	public boolean isEditDelQty() {
		return editDelQty;
	}

	public boolean hasContactManagerModule() {
		return hasModuleContact;
	}

	public boolean hasRASModule() {
		return hasRASModule;
	}

	public boolean hasWISBasisModule() {
		return hasWISBasisModule;
	}

	public boolean isQuitContract() {
		return quitContract;
	}

	public boolean isTempStop() {
		return tempStop;
	}

	public boolean isSoilCountLoss() {
		return soilCountLoss;
	}

	public float getSoilDeviationPercentage() {
		return soilDeviationPercentage;
	}

	public int getProductSelect() {
		return productSelect;
	}

	public boolean hasModuleContract() {
		return hasModuleContract;
	}

	public int getLockerNumberNumeric() {
		return lockerNumberNumeric;
	}

	public boolean hasRAGarmentModule() {
		return hasRAGarmentModule;
	}

	public boolean hasRAContainerModule() {
		return hasRAContainerModule;
	}

	public boolean hasPDANoSignatureButton() {
		return noSignatureButton;
	}

	public boolean isSelectDrivingDate() {
		return selectDrivingDate;
	}

	public void setSelectDrivingDate(boolean selectDrivingDate) {
		this.selectDrivingDate = selectDrivingDate;
	}

	public boolean isPdaAllowCashPayment() {
		return pdaAllowCashPayment;
	}

	public void setPdaAllowCashPayment(boolean pdaAllowCashPayment) {
		this.pdaAllowCashPayment = pdaAllowCashPayment;
	}

	public boolean isRaShowDepartment() {
		return raShowDepartment;
	}

	public void setRaShowDepartment(boolean raShowDepartment) {
		this.raShowDepartment = raShowDepartment;
	}

	public int getMaxWearersPDA() {
		return maxWearersPDA;
	}

	public void setMaxWearersPDA(int maxWearersPDA) {
		this.maxWearersPDA = maxWearersPDA;
	}

	public int getRouteCodeCheck() {
		return routeCodeCheck;
	}

	public boolean isInsuranceMLPReadOnly() {
		return insuranceMLPReadOnly;
	}

	public void setInsuranceMLPReadOnly(boolean insuranceMLPReadOnly) {
		this.insuranceMLPReadOnly = insuranceMLPReadOnly;
	}

	public boolean isInsuranceMMPReadOnly() {
		return insuranceMMPReadOnly;
	}

	public void setInsuranceMMPReadOnly(boolean insuranceMMPReadOnly) {
		this.insuranceMMPReadOnly = insuranceMMPReadOnly;
	}

	public boolean hasRouteSortingModule() {
		return hasRouteSorting;
	}

	public boolean isChangesWeekRelatedToMaxDefault() {
		return isChangesWeekRelatedToMaxDefault;
	}

	public boolean hasMerchandiseBuyoutChargeModule() {
		return hasMerchandiseBuyoutCharge;
	}

	public boolean hasSmartBarcodesModule() {
		return hasSmartBarcodes;
	}

	public int getRouteReturnItemReduction() {
		return routeReturnItemReduction;
	}

	public int getLossChargeInventoryType() {
		return lossChargeInventoryType;
	}

	public int getRaReplacementAutoreturn() {
		return raReplacementAutoreturn;
	}

	public int getRaWearerSortOrder() {
		return raWearerSortOrder;
	}

	public boolean hasUNFCustomModule() {
		return hasUNFCustomModule;
	}

	public int getRaReplaceLossGarment() {
		return raReplaceLossGarment;
	}

	public boolean isPdaInvoiceAdjust() {
		return isPdaInvoiceAdjust;
	}

	public boolean hasAUSCustomModule() {
		return hasAUSCustomModule;
	}

	public boolean hasVertexTaxModule() {
		return hasVertexTaxModule;
	}

	public boolean hasUniqueItemServiceModule() {
		return hasUniqueItemServiceModule;
	}

	public boolean hasMobileAppAccessTemplate() {
		return hasMobileAppAccessTemplate;
	}

	/**
	 * Unlike the cached module flags, this checks the module on every call. It returns false
	 * without a lookup when no plant has been set.
	 */
	public boolean hasMatTransport() {
		return ((plant != null) && systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.MATTRANSPORT));
	}

	public boolean hasBillingMethod6() {
		return hasBillingMethod6;
	}

	public boolean hasRouteAssistantOneOffOrder() {
		return hasRouteAssistantOneOffOrder;
	}

	public boolean hasTeleservices() {
		return hasTeleservicesModule;
	}

	public boolean hasRouteAssistantContactSyncModule() {
		return hasRouteAssistantContactSyncModule;
	}

	public boolean hasModuleFirebase() {
		return this.hasModuleFirebase;
	}

	public boolean hasFacilityServiceModule() {
		return this.hasFacilityService;
	}

	/**
	 * Resolves the plant, mobile device and employee from the request codes in that order, opens
	 * the log file, and fills all settings. Any failure is turned into a WebServicesException
	 * whose code names the first step that did not complete.
	 */
	public void validateRequest(String plantCode, String pdaCode, String username, String webServiceFunctionName)
			throws ServerArchipelException, WebServicesException {
		// Each ID starts at -1 and is only replaced once its lookup succeeds. The catch block
		// checks them in order to tell which step failed.
		long plantID = -1;
		long mobileDeviceID = -1;
		long employeeID = -1;

		try {
			// A null or empty username stops validation before any lookup; otherwise it is kept in
			// the username field.
			if (username == null || EMPTY.equals(username)) {
				throw new WebServicesException("ERR_LOGIN_001");
			} else {
				this.username = username;
			}
			plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
			plant = new Plant(plantID);
			pdPlant.load(plant);
			// The debug level is read as soon as the plant is loaded, so writeMessage calls that
			// take a level already have a threshold from here on.
			this.debugLevel = getDebugLevel(plant);
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(),
					"CODE", pdaCode);
			mobileDevice = new MobileDevice(mobileDeviceID);
			pdMobileDevice.loadInfo(mobileDevice);
			// The log file is opened once the device is known and before the employee lookup.
			// Failures from the employee step onward are written to it, while plant and device
			// failures are only written when raLog was already set.
			createLogFile(plant, pdaCode, username, "Create log file", session, "RouteAssistantAndroid",
					webServiceFunctionName);
			employeeID = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "PLANT_ID", plant.getID(),
					"MOBILEDEVICE_ID", mobileDeviceID);
			this.emp = new Employee(employeeID);
			pdEmployee.loadInfo(emp);
			// fillSystemSettings runs after the log exists so its setting errors are recorded. It
			// must precede the check below, because hasRAAndroidModule is only filled there.
			fillSystemSettings(plant);

			if (!hasRAAndroidModule) {
				// The plain Exception carries the code as its message; the catch block matches
				// that message and rethrows the same code as a WebServicesException.
				throw new Exception("ERR_LOGIN_011");
			}

		} catch (Exception ex) {
			// The full error and stack trace are logged before the code is chosen, so the caller
			// only gets a short code while the cause stays in the log.
			writeError("Error dowloading data from ABSSolute ! " + ex.getMessage(), ex);
			// Example: the plant resolves but the device lookup throws, so mobileDeviceID is still
			// -1 and the caller gets ERR_LOGIN_003. "999" covers failures after all three IDs are
			// known, such as a load error or an exception from fillSystemSettings.
			if (plantID == -1) {
				writeMessage("No plants found for plant code = " + plantCode);
				throw new WebServicesException("ERR_LOGIN_002");
			} else if (mobileDeviceID == -1) {
				writeMessage("No mobile device found for mobile device code = " + pdaCode);
				throw new WebServicesException("ERR_LOGIN_003");
			} else if (employeeID == -1) {
				writeMessage("No employee defined for mobile device code = " + pdaCode);
				throw new WebServicesException("ERR_LOGIN_004");
			} else if ("ERR_LOGIN_011".equals(ex.getMessage())) {
				writeMessage("Module Route Assistant Android not licensed for plant " + pdaCode);
				throw new WebServicesException("ERR_LOGIN_011");
			} else {
				throw new WebServicesException("999");
			}
		}
	}

	/**
	 * Creates the log file only on the first call and returns the same instance afterwards; the
	 * later arguments are then ignored. When creation fails, only msg goes to the server-wide log,
	 * raLog stays null and null is returned.
	 */
	public RALogFile createLogFile(Plant plant, String pdaCode, String username, String msg, Session session,
			String calledFromDialog, String webServiceFunctionName) {
		if (raLog == null) {
			try {
				raLog = new RALogFile(plant, pdaCode, username, session, calledFromDialog, webServiceFunctionName);
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(msg);
			}
		}
		return raLog;
	}

	public void writeMessage(String s) {
		writeMessage(null, s);
	}

	/**
	 * Informational messages go to the log at level 1 and, unchanged, to the progress listener
	 * when one is given. Either target may be absent.
	 */
	public void writeMessage(ProxyCallbackProgressListenerWithLogger proxyPL, String s) {
		if (raLog != null) {
			raLog.write(s, 1);
		}
		if (proxyPL != null) {
			proxyPL.setMessage(s);
		}
	}

	public void writeMessage(String s, int debug) {
		writeMessage(null, s, debug);
	}

	/**
	 * Same as the plain message variant, but both targets are skipped unless debugLevel is at
	 * least debug. For example, with debugLevel 2 a message passed with level 3 is dropped, while
	 * one with level 2 is written.
	 */
	public void writeMessage(ProxyCallbackProgressListenerWithLogger proxyPL, String s, int debug) {
		if (debugLevel >= debug && raLog != null) {
			raLog.write(s, 1);
		}
		if (debugLevel >= debug && proxyPL != null) {
			proxyPL.setMessage(s);
		}
	}

	public void writeWarning(String s) {
		writeWarning(null, s);
	}

	/**
	 * Warnings use log level 2. The listener text is prefixed with "^", so "Low stock" appears
	 * there as "^Low stock".
	 */
	public void writeWarning(ProxyCallbackProgressListenerWithLogger proxyPL, String s) {
		if (raLog != null) {
			raLog.write(s, 2);
		}
		if (proxyPL != null) {
			proxyPL.setMessage("^" + s);
		}
	}

	public void writeError(String s) {
		writeError(null, s);
	}

	/**
	 * Errors use log level 3. The listener text is prefixed with "~", so "Timeout" appears there
	 * as "~Timeout".
	 */
	public void writeError(ProxyCallbackProgressListenerWithLogger proxyPL, String s) {
		if (raLog != null) {
			raLog.write(s, 3);
		}
		if (proxyPL != null) {
			proxyPL.setMessage("~" + s);
		}
	}

	public void writeError(String s, Exception ex) {
		writeError(null, s, ex);
	}

	/**
	 * Writes the message first, then the exception's stack trace as a second error entry. The
	 * trace is only built when both an exception and a log file exist; a listener alone receives
	 * just the message.
	 */
	public void writeError(ProxyCallbackProgressListenerWithLogger proxyPL, String s, Exception ex) {
		writeError(proxyPL, s);
		if (ex != null && raLog != null) {
			// A 1 MiB initial buffer, grown automatically by ByteArrayOutputStream if a trace is
			// longer.
			int bufferSize = 1048576;
			ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
			PrintStream ps = new PrintStream(out, true);
			ex.printStackTrace(ps);
			writeError(proxyPL, out.toString());
		}
	}

	public void writeDebug(String s) {
		writeDebug(null, s);
	}

	public void writeDebug(ProxyCallbackProgressListenerWithLogger proxyPL, String s) {
		if (raLog != null) {
			raLog.write(s, 5);
		}
		if (proxyPL != null) {
			proxyPL.setDebugMessage(s);
		}
	}

	/**
	 * Builds a number format that always uses '.' as decimal separator whatever the JVM locale,
	 * keeps two to three decimals and rounds half up. For example, 7 gives "7.00" and 3.14159
	 * gives "3.142". The pattern has no grouping, so 1234.5 gives "1234.50" despite the ','
	 * grouping symbol.
	 */
	public void initLocaleFormats() {
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		otherSymbols.setGroupingSeparator(',');
		this.floatFormat = new DecimalFormat("###0.00#", otherSymbols);
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
	}

	/**
	 * Reads DEBUG_LEVEL for the plant and returns 0 when it cannot be read. In validateRequest
	 * this runs before the log file is opened, so a failure here on a fresh object is not written
	 * anywhere.
	 */
	protected int getDebugLevel(Plant plant) {
		int debug_level = 0;
		try {
			debug_level = systemSettingsAndModulesMgr.getIntSettingValue(plant, "DEBUG_LEVEL");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " DEBUG_LEVEL");
			debug_level = 0;
		}
		return debug_level;
	}

	public void setPdaSettingsPassword(String pdaSettingsPassword) {
		this.pdaSettingsPassword = pdaSettingsPassword;
	}

	public String getPdaSettingsPassword() {
		return pdaSettingsPassword;
	}

	public void setShowRememberMeCredentials(int showRememberMeCredentials) {
		this.showRememberMeCredentials = showRememberMeCredentials;
	}

	public int getShowRememberMeCredentials() {
		return showRememberMeCredentials;
	}

	public int getUnloadActive() {
		return unloadActive;
	}

	public boolean isScanContanerActive() {
		return scanContainerActive;
	}

	/**
	 * Converts the app's long time value to a LocalDateTime for the route assistant's version,
	 * then keeps only the time of day as a java.sql.Time.
	 */
	public Time getTimeValue(long longValueTime) {
		return Time.valueOf(ABSMobileUtils
				.fromLongToLocalDateTimeForMobile(longValueTime, MobileAppCode.RA, getRAVersion()).toLocalTime());
	}

	/**
	 * Checks that the department, wearer function and locker referred to by an edited
	 * wearer-inventory transaction still belong to the given customer. Each check runs only when
	 * its ID is above 0. The first mismatch or failed lookup returns a message naming that ID and
	 * the customer number, and EMPTY means all checks passed.
	 */
	public String checkValidEditWearerInvTrans(RouteTransaction invTrans, Customer cust) {
		long custID;
		String msgError = "Error on checking if valid Edit Wearer Transaction";
		if (invTrans.getNumberValue8() > 0) {
			try {
				// The customer owning the department held in NumberValue8 is looked up and
				// compared with cust. The specific message is only assigned after a successful
				// lookup, so a failed lookup here, runtime exceptions included, returns the
				// generic message.
				custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
						invTrans.getNumberValue8());
				msgError = "Department ID " + invTrans.getNumberValue8() + " does not exist any longer for customer "
						+ cust.getNumber();
				if (custID != cust.getID()) {
					return msgError;
				}
			} catch (Exception ex) {
				writeMessage(msgError);
				return msgError;
			}
		}
		if (invTrans.getNumberValue10() > 0) {
			try {
				// For functions and lockers the specific message is set before the lookup, so a
				// failed lookup returns that specific text. Runtime exceptions from these two
				// lookups are rethrown instead of being turned into a message.
				msgError = "Function ID " + invTrans.getNumberValue10() + " does not exist any longer for customer "
						+ cust.getNumber();
				custID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
						invTrans.getNumberValue10());
				if (custID != cust.getID()) {
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				writeMessage(msgError);
				return msgError;
			}
		}
		if (invTrans.getDoubleValue2() > 0) {
			try {
				// The locker ID travels in a double field and is cast to long, which drops any
				// fraction, e.g. 17.0 becomes locker 17.
				msgError = "Locker ID " + (long) invTrans.getDoubleValue2() + " does not exist any longer for customer "
						+ cust.getNumber();
				custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID",
						(long) invTrans.getDoubleValue2());
				if (custID != cust.getID()) {
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
				writeMessage(msgError);
				return msgError;
			}
		}
		return EMPTY;
	}

	public boolean hasSoilScanModule() {
		return this.hasSoilScanModule;
	}

	public void setCaptureGPS(int captureGPS) {
		this.captureGPS = captureGPS;
	}

	public int getCaptureGPS() {
		return captureGPS;
	}

	public void setGoogleMapsNagivation(int googleMapsNagivation) {
		this.googleMapsNagivation = googleMapsNagivation;
	}

	public int getGoogleMapsNagivation() {
		return googleMapsNagivation;
	}

	/**
	 * Returns the licence as the string "Y" or "N" rather than a boolean.
	 */
	public String hasReliefDriver() {
		return (hasReliefDriver ? "Y" : "N");
	}

	public boolean hasUhfReaderModule() {
		return hasUhfReaderModule;
	}

	public boolean hasRouteAssitantContractModule() {
		return hasRouteAssistantContractModule;
	}

	public boolean hasImageCareModule() {
		return hasImageCareModule;
	}

	/**
	 * Builds a parenthesised, comma-separated list of customer IDs. For example, IDs 5, 7 and 9
	 * give "(5, 7, 9)" and a single ID 5 gives "(5)". A null or empty list gives an empty string
	 * rather than "()".
	 */
	protected String getCustListStringFromAllRoutesToDownload(List<Customer> customerList) {
		if (customerList == null || customerList.isEmpty()) {
			return EMPTY;
		}

		StringBuilder customerIDs = new StringBuilder("(");
		Iterator<Customer> it = customerList.iterator();

		int index = 1;
		while (it.hasNext()) {
			Customer cust = it.next();
			// index runs from 1, so when it equals the list size the current customer is the last
			// one and gets ")" instead of ", ".
			ABSStringUtils.concatenateStringsToStringBuilder(customerIDs,
					new String[] { cust.getID() + (index == customerList.size() ? ")" : ", ") });
			index++;
		}
		return customerIDs.toString();
	}

	public RALogFile getRaLog() {
		return raLog;
	}

	public void setRaLog(RALogFile raLog) {
		this.raLog = raLog;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	/**
	 * Setup path for callers that already have a plant and log file. The debug level and log are
	 * set before fillSystemSettings so its setting errors go to the supplied log.
	 */
	protected void initLogFilePlantAndSettings(Plant plant, RALogFile raLogFile) throws ServerArchipelException {
		setPlant(plant);
		this.debugLevel = getDebugLevel(plant);
		setRaLog(raLogFile);
		fillSystemSettings(plant);
	}

	public int getWeeksWarnLossCharge() {
		return weeksWarnLossCharge;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	/**
	 * Returns 0 unless the plant uses US tax definition and the customer's states have no tax
	 * groups to suppress; only then is the tax type of invoice line type 9 returned. An empty or
	 * null list both count as none, while a single suppressed group keeps the result at 0.
	 */
	protected int getTaxTypeForLoss(Stop stop) throws ServerArchipelException {
		int lossNotApplicable = 0;
		if (taxDefinitionUS) {
			States states = stop.getCustomer().getStates();
			List<TaxGroup> suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
			if (suppressPerTaxGroup == null || suppressPerTaxGroup.isEmpty()) {
				lossNotApplicable = pdInvoiceLineType.getTaxType(9L);
			}
		}
		return lossNotApplicable;
	}

	public boolean isShowWorkOrders() {
		return showWorkOrders;
	}

	public int getShowWoForLastXDays() {
		return showWoForLastXDays;
	}

	public int getChangesWeekRelatedToMax() {
		return changesWeekRelatedToMax;
	}

	public void setChangesWeekRelatedToMax(int changesWeekRelatedToMax) {
		this.changesWeekRelatedToMax = changesWeekRelatedToMax;
	}

	public boolean isShowAccountability() {
		return showAccountability;
	}

	public void setShowAccountability(boolean showAccountability) {
		this.showAccountability = showAccountability;
	}

	/**
	 * Collects business hours for a stop or, when no stop is given, for the customer in
	 * customerDTO; the stop takes precedence when both are passed. The result holds an optional
	 * break entry first, then one entry per opening hour with its day number. It is null rather
	 * than empty when nothing is found.
	 */
	public List<BusinessHoursDTO> exportAllBusinessHoursData(Stop stopDetails, CustomerDTO customerDTO) throws Exception {
		List<BusinessHoursDTO> businessHoursDTOList = new ArrayList<>();
		DeliveryPoint dp = null;
		if (stopDetails != null) {
			dp = pdRouteStop.getBussHrsPerStop(stopDetails);
		} else if (customerDTO != null) {
			dp = pdRouteStop.getBussHrsPerStop(null, customerDTO.getId());
		}
		if (dp != null) {
			// A break entry is added only when both break times are present; an opening hour with
			// a missing start or end time still gets an entry, with an empty string in that place.
			if (dp.getBreakStartTime() != null && dp.getBreakEndTime() != null) {
				BusinessHoursDTO businessHoursDTO = new BusinessHoursDTO();
				businessHoursDTO.setBreakStart(dp.getBreakStartTime() != null ? tf.format(dp.getBreakStartTime()) : EMPTY);
				businessHoursDTO.setBreakEnd(dp.getBreakEndTime() != null ? tf.format(dp.getBreakEndTime()) : EMPTY);
				businessHoursDTOList.add(businessHoursDTO);
			}
			for (DeliveryPointOpeningHour dpoh : (ArrayList<DeliveryPointOpeningHour>) (ArrayList) dp.getOpeningHours()) {
				BusinessHoursDTO businessHoursDTO = new BusinessHoursDTO();
				businessHoursDTO.setDayNumber(dpoh.getDay().getDayNumber());
				businessHoursDTO.setStartTime(dpoh.getStartTime() != null ? tf.format(dpoh.getStartTime()) : EMPTY);
				businessHoursDTO.setEndTime(dpoh.getEndTime() != null ? tf.format(dpoh.getEndTime()) : EMPTY);
				businessHoursDTOList.add(businessHoursDTO);
			}
		}
		// Callers get null, not an empty list, when neither a delivery point nor any hours were
		// found.
		return !businessHoursDTOList.isEmpty() ? businessHoursDTOList : null;
	}

	public boolean isEmailInvoices() {
		return emailInvoices;
	}

	public boolean isEmailStatement() {
		return emailStatement;
	}

	/**
	 * Marks every attached soil count line with database flag 'X'; entries without a soil count
	 * line are skipped. The list must not be null.
	 */
	protected void removeUpdateFlagForSoilCountLines(List<DeliveryOrPickUp> delAndPickUpsList) {
		for (DeliveryOrPickUp delAndPickUp : delAndPickUpsList) {
			if (delAndPickUp.getSoilCountLine() != null) {
				delAndPickUp.getSoilCountLine().setDbFlag('X');
			}
		}
	}

	/**
	 * Returns the description, in the plant's language, of one invoice line subtype within the
	 * given line type. The same subtype is passed for both subtype arguments of the lookup. A
	 * failed lookup, a null map or a missing description all give an empty string.
	 */
	private String getDescriptionForInvoiceLineSubtypeBasedOnTypes(Plant plant, int invoiceLineType,
			int invoiceLineSubType) throws ServerArchipelException {
		Map<Integer, InvoiceLineSubType> invoiceLineSubtypeDescriptionHS = null;
		String invoiceLineSubTypeDescription = "";
		try {
			invoiceLineSubtypeDescriptionHS = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(
					invoiceLineType, invoiceLineSubType, invoiceLineSubType, null);
		} catch (Exception e) {
			invoiceLineSubtypeDescriptionHS = null;
		}
		if (invoiceLineSubtypeDescriptionHS != null) {
			DescriptionObject descriptionObject = invoiceLineSubtypeDescriptionHS.get(invoiceLineSubType)
					.getDescription(plant.getLanguage());
			if (descriptionObject != null) {
				invoiceLineSubTypeDescription = descriptionObject.getDescription();
			}
		}
		return invoiceLineSubTypeDescription;
	}

	public String getDamageChargeLineTypeDescription() {
		return damageChargeLineTypeDescription;
	}

	/**
	 * Like getTaxTypeForLoss but for invoice line type 10. It also requires the bill-damage module
	 * and a customer that is charged residual value, and returns 0 in every other case.
	 */
	protected int getTaxTypeForDamageCharge(Stop stop) throws ServerArchipelException {
		int damageChargeNotApplicable = 0;
		if (taxDefinitionUS && hasRouteAssistantBillDamageModule && stop.getCustomer().isChargeResidualValue()) {

			States states = stop.getCustomer().getStates();
			List<TaxGroup> suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
			if (suppressPerTaxGroup == null || suppressPerTaxGroup.isEmpty()) {
				damageChargeNotApplicable = pdInvoiceLineType.getTaxType(10L);
			}
		}
		return damageChargeNotApplicable;
	}

	/**
	 * Keeps the given transaction type unless the grade was overruled. In that case the ID becomes
	 * 805 when the type passed in is 801, and 807 for any other type; for example, 803 with an
	 * overruled grade becomes 807.
	 */
	protected RouteTransactionType getScanGarmentTransaction(boolean isOverruledGrade, int routeAssistantTransactionType) {
		RouteTransactionType routeTransactionType = new RouteTransactionType(routeAssistantTransactionType);
		if (isOverruledGrade) {
			routeTransactionType.setID(
					routeAssistantTransactionType == 801 ? 805L : 807L);
		}
		return routeTransactionType;
	}

	/**
	 * Fills the product, size-definition and product-size lists of the response for the given
	 * customers and contract products. Only the product query also receives the delivery-note IDs
	 * found on the routes.
	 */
	protected void loadProductAndSizeData(MobileDeviceDataDTO mobileDeviceDataResponse, List<Long> customerIDList,
			List<RouteDTO> routeControlDTOList, List<Long> rsContractsProdIds, List<Long> rsContractProdSizeDef)
			throws ServerArchipelException {
		// Gathers the delivery-note IDs of every stop on every route. Routes without a stop list
		// and stops without a delivery-note list are skipped rather than causing an exception.
		List<Long> packingNoteIDs = routeControlDTOList.stream()
				.filter(routeDTO -> Objects.nonNull(routeDTO.getStopList()))
				.flatMap(routeControl -> routeControl.getStopList().stream()
						.filter(stopDTO -> Objects.nonNull(stopDTO.getDeliveryNoteList()))
						.flatMap(stop -> stop.getDeliveryNoteList().stream()))
				.map(DeliveryNoteDTO::getDeliveryNoteID).collect(Collectors.toList());

		mobileDeviceDataResponse
				.setProductList(pdProduct.getAllProductsForRA(customerIDList, rsContractsProdIds, packingNoteIDs));
		mobileDeviceDataResponse.setSizeDefitionList(pdSizeDefinition.getAllSizesForRA(customerIDList, rsContractsProdIds));
		mobileDeviceDataResponse.setProductSizeList(pdProductSize.getAllProductSizesForRA(customerIDList,
				rsContractsProdIds, rsContractProdSizeDef));
	}

	public boolean hasRouteAssistantBillDamageModule() {
		return hasRouteAssistantBillDamageModule;
	}

	public int getContactFollowUpTime() {
		return contactFollowUpTime;
	}

	public boolean isRaAllowWearerFullCredit() {
		return raAllowWearerFullCredit;
	}

	public int getRaWearerInvoiceSummary() {
		return raWearerInvoiceSummary;
	}

	public int getRaShowTotalToPay() {
		return raShowTotalToPay;
	}

	public void setRaShowTotalToPay(int raShowTotalToPay) {
		this.raShowTotalToPay = raShowTotalToPay;
	}

	public boolean hasRouteAssistantFullCreditModule() {
		return hasRouteAssistantFullCredit;
	}

	public int getRaShowConsumptionPoint() {
		return raShowConsumptionPoint;
	}

	public int getRaMandatorySoilCount() {
		return raMandatorySoilCount;
	}

	public void setRaMandatorySoilCount(int raMandatorySoilCount) {
		this.raMandatorySoilCount = raMandatorySoilCount;
	}

	public boolean hasRouteAssistantDeliveryScanModule() {
		return hasRouteAssistantDeliveryScanModule;
	}

	public int getRaBlockWearerActions() {
		return raBlockWearerActions;
	}

	public boolean hasBudgetProtectionMLPModule() {
		return hasBudgetProtectionMLPModule;
	}

	/**
	 * Replaces the system-wide value that fillSystemSettings read; the next fill overwrites it
	 * again.
	 */
	public void setBudgetProtectionMLPModule(boolean hasBudgetProtectionMLPModule) {
		this.hasBudgetProtectionMLPModule = hasBudgetProtectionMLPModule;
	}

	public int getMakeCircEqualToMaxOnChangeMax() {
		return makeCircEqualToMaxOnChangeMax;
	}

	public double getRaGPSAllowedDistance() {
		return raGPSAllowedDistance;
	}

	public void setRaGPSAllowedDistance(double raGPSAllowedDistance) {
		this.raGPSAllowedDistance = raGPSAllowedDistance;
	}

	public String getLengthUnit() {
		return lengthUnit;
	}

	public void setLengthUnit(String lengthUnit) {
		this.lengthUnit = lengthUnit;
	}

	/**
	 * Parses the app version sent by the device, e.g. "2.5" gives 2.5. Text that is not a number
	 * is logged and treated as version 1, so time conversions still run with the oldest version's
	 * rules.
	 */
	protected double getRAVersion() {
		try {
			return Double.parseDouble(versionPDA);
		} catch (NumberFormatException nf) {
			writeError("Wrong format of RA version:" + versionPDA);
			return 1;
		}
	}
	/**
	 * Converts the app's long timestamp with the same version-dependent rules as getTimeValue,
	 * keeping date and time.
	 */
	protected Timestamp fromLongToTimestampForRA(long timestamp) {
		return ABSMobileUtils.fromLongToTimestampForMobile(timestamp,MobileAppCode.RA,getRAVersion());
	} 

	public void setRaAutoUseCODOpenPayment(int raAutoUseCODOpenPayment) {
		this.raAutoUseCODOpenPayment = raAutoUseCODOpenPayment;
	}

	public int getRaAutoUseCODOpenPayment() {
		return this.raAutoUseCODOpenPayment;
	}

	public int getRaShowSelectStopInfo() {
		return raShowSelectStopInfo;
	}

	public void setRaShowSelectStopInfo(int raShowSelectStopInfo) {
		this.raShowSelectStopInfo = raShowSelectStopInfo;
	}

	public int getRaShowGarmentInfo() {
		return raShowGarmentInfo;
	}

	public String getRaPovScanBypassAllowed() {
		return raPovScanBypassAllowed;
	}

	public boolean isDeliveryPickUpScanCheckFM() {
		return this.deliveryPickUpScanCheckFM;
	}

	public boolean isActiveTrucksOnRA() {
		return this.activeTrucksOnRA;
	}

	public int getRaInvoiceLinesSortOrder() {
		return raInvoiceLinesSortOrder;
	}
	public String getSrcProtectsAgainstOnRa() {
		return srcProtectsAgainstOnRa;
	}

	public void setSrcProtectsAgainstOnRa(String srcProtectsAgainstOnRa) {
		this.srcProtectsAgainstOnRa = srcProtectsAgainstOnRa;
	}

	public void setSoilDeviationOptions(int soilDeviationOptions) {
		this.soilDeviationOptions = soilDeviationOptions;
	}

	public int getSoilDeviationOptions() {
		return soilDeviationOptions;
	}

	public void setAutoSoilCountOptions(int autoSoilCountOptions) {
		this.autoSoilCountOptions = autoSoilCountOptions;
	}

	public int getAutoSoilCountOptions() {
		return autoSoilCountOptions;
	}
	public int getQuitWearerInvWithWOInProgress() {
		return quitWearerInvWithWOInProgress;
	}

	/**
	 * Passes the route control ID on to the log file, so raLog must already be set.
	 */
	public void setLogRouteControlID(long routeControlID) {
		this.raLog.setRouteControlID(routeControlID);
	}
}
