/*
 * Serves the Route Assistant mobile app. downloadAllData gathers the driver's route controls,
 * stops, invoices and every reference list the device needs into one MobileDeviceDataDTO.
 * uploadRouteData sorts uploaded TransactionDTO records into lists by type number and hands those
 * lists, in a fixed order, to processors in this class and to helper beans fetched through
 * Main.getBean. Smaller calls mark routes as exported, sync contacts and delivery point images,
 * load mat carry units and store device tokens. Instance fields carry per-request state: the
 * loaded route controls, the earliest driving date, and per-route counters that the stop and
 * invoice-line exporters fill and the integrity checks read.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.ContactCause;
import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.RouteOrderTransactionProcessing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.billing.SafetyCheckPerTruck;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopGPSData;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointImage;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.IPDRouteAssistantSyncRequest;
import obvatia.dal.billing.IPDRouteControlContainer;
import obvatia.dal.billing.IPDRouteControlExtraInfo;
import obvatia.dal.billing.IPDRouteControlRADownload;
import obvatia.dal.delivery.IPDMatCarryUnit;
import obvatia.dal.delivery.IPDMatCarryUnitContents;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOFirebaseToken;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.ContactCategoryDTO;
import obvatia.dto.ra.ContactCauseDTO;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.ContactPersonFunctionDTO;
import obvatia.dto.ra.ContactPhraseDTO;
import obvatia.dto.ra.ContactResolutionDTO;
import obvatia.dto.ra.ContainerDTO;
import obvatia.dto.ra.ContainerTypeDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.DeliveryNoteDTO;
import obvatia.dto.ra.DeliveryPointImageDTO;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.IntegrityDTO;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.InvoiceLineTypeDTO;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MatCarryUnitDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.ReliefDriverDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.RouteDownloadedDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.dto.ra.TransactionDTO;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSGPSUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a new instance for each lookup. That matters here because the
 * fields below hold the state of a single download or upload: counters, route lists and the
 * earliest driving date.
 */
@Service
@Scope ("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {
	
	// Reads mat carry units with their details for the download, and checks whether a container is
	// a mat carry unit before loadMatCarryUnitAsExtraUnit accepts it.
	private IPDMatCarryUnit pdMatCarryUnit;
	
	// Supplies a mat carry unit's contents when the unit is loaded as an extra unit. An empty
	// contents list sets the unit's usage to 2, any content sets it to 1.
	private IPDMatCarryUnitContents pdMatCarryUnitContents;
	
	// Used to refuse a container that is already linked to another route control, which answers
	// with ERR_MAT_CARRY_UNIT_003.
	private IPDRouteControlContainer pdRouteControlContainer;
	
	// Stores the device token on each route control that sendFirebaseTokenFromRA receives.
	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	
	// Sync request store. It returns the stored tokens per route control, and its sent and sync
	// timestamps are updated after a contact synchronization when the Firebase module is on.
	private IPDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	
	// Persists one download record per route control, holding the start timestamp and, once the
	// download finishes, the end timestamp.
	private IPDRouteControlRADownload pdRouteControlRADownload;
	
	// Provides the server version string that is sent back to the device in the download response.
	private ServerVersionCheckMgr serverVersionCheckMgr;

	// Creates the dummy session that the invoice email thread runs under.
	private ServerSessionMgr serverSessionMgr;

	// Looks up sales wearer names per invoice line. It is used only under the trade-sales-wearer
	// flag.
	private PDGarmentSalesHistory pdGarmentSalesHistory;
	
	// Number of invoices found across the current route's stops. exportAllRoutesData resets it per
	// route and exportAllStopsPerRoute adds to it. The invoice integrity check rejects the route
	// while it is 0.
	private int numberOfInvoicesPerRoute;
	
	// Becomes true as soon as one stop of the current route gets a status other than 3 (no
	// invoice). It is reset per route, and together with the invoice count it decides the invoice
	// integrity check.
	private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
	
	// Invoice lines of type 1 with merchandise type 2 on the current route. A route with at least
	// one such line goes into rentLinesForGarmentRoutes for the garment check that runs later in
	// downloadAllData.
	private int countRentLinesForGarmentPerRoute;
	
	// Routes that passed the soil ticket and invoice checks but carry garment rent lines.
	// downloadAllData removes them from the route list when the garment integrity check fails.
	private List<RouteDTO> rentLinesForGarmentRoutes;
	
	// Product invoice lines on the current route whose customer product list uses soil count
	// method 1. When this is positive and the route has no soil ticket lines, the soil ticket
	// integrity check drops the route.
	private int countSoilCountMethodManual;
	
	// Soil ticket lines summed over the current route's stops. It is read together with
	// countSoilCountMethodManual.
	private int countSoilTiketLinePerRoute;
	
	// Stops of the current route with a departure time and no reason code. It is zeroed per route
	// and filled by determineSettledAndUndeliveredStops.
	private int settledStops;
	
	// Stops of the current route with both a departure time and a reason code. It is zeroed and
	// filled together with settledStops.
	private int undeliveredStops;

	// Route controls loaded for the employee and plant by exportAllRoutesData. Later download
	// steps read it (containers, PLPC export, garment IDs, truck stock), so they need that method
	// to have run first.
	private List<RouteControl> routeControlList;
	
	// Download records opened by stampStartDownloadTime in this request. stampEndDownloadTime
	// stamps and stores each of them when the download succeeds.
	private List<RouteControlRADownload> routeControlRADownloadList;
	
	// Stops of every exported route. They are gathered so the delivery part can create soil counts
	// and export delivery and pick-up info for all of them in one call.
	private List<Stop> allStopsForAllRoutes = new ArrayList<Stop>();
	
	// Decreasing garment transactions that have a matching 703 loss adjust on the same stop and
	// wearer inventory. It is rebuilt per upload and read by hasInvLineLossAdjust to approve those
	// transactions automatically.
	private List<TransactionDTO> invLineLossAdjustDecreasedGarmentTransList = new ArrayList<TransactionDTO>();
	
	// Earliest driving date among the exported routes. It starts at the ABS max date, so the first
	// route always lowers it, and it is passed to many loaders as the reference date.
	protected Date minRouteDate = ABSDateUtils.getABSMaxDate();
	
	// ID of the route control being exported. After the loop it holds the last route's ID, which
	// later download steps use for contact sync records, delivery point images, wearers and unique
	// item service.
	private long currentRouteControl_Id;


    // Answers the device's full download. It validates the request, updates and locks the device
    // record, checks app compatibility, exports the routes, then exports every reference list the
    // device needs, chosen by active modules and app version. Expected business failures come back
    // as an error code in the response: a locked device, a route export error, or no routes left
    // after the garment check. Unexpected errors are logged and rethrown. The finally block logs
    // the end and closes the RA log on every path.
    public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser,
        String plantCode, String mobileDeviceCode) throws Exception
    {
        // The response is built step by step. The early-return paths hand it back with an error
        // code and whatever was filled before them.
        MobileDeviceDataDTO mobileDeviceDataResponse = new MobileDeviceDataDTO();
        // Stays null when no customers are found. It is then passed as null to every
        // customer-based loader below.
        List<Long> customerIDList = null;
        // Filled only when garment ordering is on. When it stays null,
        // updateCustomersWithMaxWearersReached marks no customer.
        List<Long> customerIDsWithoutMaxWearersReached = null;

       try
        {
            // Stored on the instance before validation so that later logging and lookups can refer
            // to the device code.
            this.mobileDeviceCode = mobileDeviceCode;
            // Must run before anything that reads plant, mobileDevice, emp or the RA log, all of
            // which the rest of the method uses.
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);

            this.versionPDA = appVersion;
           // Numeric app version, used below to choose export formats. From 800 on, customers come
           // from the off-cycle export. Below 400, route statuses are set during the download
           // itself.
           double raVersion = getRAVersion();

            try
            {
                // Stores the app version and load start time and locks the device record. A lock
                // held by another call raises ResourceBusyException, which is answered with
                // ERR_MOBILE_DEVICE_RECORD_LOCKED instead of an exception.
                updateMobileDevice(this.versionPDA);
            }
            catch(ResourceBusyException e)
            {
                mobileDeviceDataResponse.setErrorCode("ERR_MOBILE_DEVICE_RECORD_LOCKED");
                return mobileDeviceDataResponse;
            }

            // A too-old app is rejected with exception code 998. The device record has already
            // been updated at this point.
            if(Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion) == false)
            {
                writeMessage("Route Assistant Android application version: " + appVersion + " too old and is not compatible with this ABSSolute version!");
                throw new WebServicesException("998");
            }
            // Plant name and address fields are sent only when the plant has an address; otherwise
            // those response fields stay unset.
            if(plant != null && plant.getAddress() != null)
            {
                mobileDeviceDataResponse.setPlantName(plant.getName());
                mobileDeviceDataResponse.setPlantAddress(plant.getAddress().getStreet());
                mobileDeviceDataResponse.setPlantCity(plant.getAddress().getCity());
                mobileDeviceDataResponse.setPlantState(plant.getAddress().getState());
            }

            mobileDeviceDataResponse.setMobileDeviceID(mobileDevice.getID());
            // Server version string, requested with the arguments true and false.
            mobileDeviceDataResponse.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(true, false));

            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(mobileUser);
            // The system user profile ID of the mobile user is returned to the device.
            mobileDeviceDataResponse.setSystemUserID(sysUserProfile.getID());

            writeMessage("");
            writeMessage("START downloadAllRouteData for user " + mobileUser + " from plant " + plantCode +
            		" mobile device " + mobileDeviceCode);
            writeMessage("RA version: " + versionPDA);

            writeMessage("Start loading configs", 2);

            // A fresh configuration bean gets this request's plant and log before it exports the
            // settings for this app version and device.
            RAMobileExportConfiguration raConfig = Main.getBean(RAMobileExportConfiguration.class);
            raConfig.initLogFilePlantAndSettings(getPlant(), getRaLog());
            mobileDeviceDataResponse.setConfigurationList(raConfig.exportConfigurationInfoForMobileUser(raVersion, mobileDevice.getID()));
            // Unique ID configurations for pack type 3 are always sent. Those for pack type 1 are
            // appended under mat transport, which is why the list is extended in place below.
            mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(3));

            if(hasMatTransport())
            {
                List<UniqueIdConfigurationDTO> uniqueIdConfigForProduct = pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(1);
                mobileDeviceDataResponse.getUniqueIdConfigList().addAll(uniqueIdConfigForProduct);
            }

            writeMessage("End loading configs", 2);

            writeMessage("Start loading routes, stops, invoices", 2);

            List<RouteDTO> routeControlDTOList;
            try
            {
                // Makes log lines carry the route control ID that exportAllRoutesData sets for
                // each route it exports.
                getRaLog().setLoggingRouteControlId(true);
                // Besides the route list, this fills routeControlList, minRouteDate,
                // currentRouteControl_Id and allStopsForAllRoutes for the later steps. A
                // WebServicesException such as ERR_ROUTE_002 ends the download with that code in
                // the response instead of an exception.
                routeControlDTOList = exportAllRoutesData(mobileDeviceDataResponse);
                mobileDeviceDataResponse.setRouteList(routeControlDTOList);
            }
            catch(WebServicesException wex)
            {
                mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
                return mobileDeviceDataResponse;
            }

            writeMessage("End loading routes", 2);

            // From app version 800 on, customers are exported by the off-cycle helper, which also
            // receives the device and the earliest driving date.
            if (getRAVersion() >= 800)
            {
               writeMessage("Start loading customers ", 2);

               RAMobileOffCycle raMobileOffCycle = Main.getBean(RAMobileOffCycle.class);
               raMobileOffCycle.initLogFilePlantAndSettings(getPlant(), getRaLog());
               raMobileOffCycle.versionPDA = versionPDA;
               List<CustomerDTO> customerList = raMobileOffCycle.exportAllCustomers(routeControlDTOList, mobileDevice, minRouteDate);
               mobileDeviceDataResponse.setCustomersList(customerList);
               if (customerList != null && !customerList.isEmpty())
               {
                  //Collect all customerIDs in the order in which they are fetched
                  customerIDList = customerList.stream().map(CustomerDTO::getId).distinct().collect(Collectors.toList());
               }
               
               writeMessage("End loading customers", 2);
            }
            else
            {
                // Older apps get no customer list. The customer IDs for the remaining loaders come
                // from the customers on the loaded route controls.
                List <Customer> custFromAllRoutesToDownload = pdRouteControl.getAllCustomerForRC(routeControlList);
                if (custFromAllRoutesToDownload != null && custFromAllRoutesToDownload.isEmpty() == false)
                {
                    customerIDList = custFromAllRoutesToDownload.stream().map(PersistentObject::getID).collect(Collectors.toList());
                }
            }

            writeMessage("Start loading reason codes", 2);
            // Reason codes and gain/lost reasons together; each half is exported even if the other
            // fails to load.
            mobileDeviceDataResponse.setReasonCodesList(exportAllReasonCodesData());
            writeMessage("End loading reason codes", 2);

            writeMessage("Start loading Statements", 2);
            // Statements and open invoices are limited to the collected customers and shaped for
            // the numeric app version.
            mobileDeviceDataResponse.setStatementList(pdStatement.getStatemens(customerIDList, raVersion));
            writeMessage("End loading Statements", 2);

            writeMessage("Start loading OpenedInvoices", 2);
            mobileDeviceDataResponse.setOpenInvoiceList(pdARTransaction.getOpenedInvoices(customerIDList, raVersion));
            writeMessage("End loading OpenedInvoices", 2);

            // Container types and containers are needed either for container recording under the
            // KNT module or for mat transport.
            if((hasKNTModuleActive && containerRecordingActive) || hasMatTransport())
            {
                writeMessage("Start loading container types", 2);
                mobileDeviceDataResponse.setContainerTypeList(exportAllContainerTypesData());
                mobileDeviceDataResponse.setContainerList(exportAllContainerData());
                writeMessage("End loading container types", 2);
            }

            writeMessage("Start loading Contact Categories, Causes, Resolutions and Phrases", 2);
            // The four contact reference lists are exported unfiltered. Each exporter swallows
            // load errors and returns what it has, possibly an empty list.
            mobileDeviceDataResponse.setContactResolutionsList(exportAllContactResolutionsData());
            mobileDeviceDataResponse.setContactCategoriesList(exportAllContactCategoriesData());
            mobileDeviceDataResponse.setContactCausesList(exportAllContactCausesData());
            mobileDeviceDataResponse.setContactPhrasesList(exportAllContactPhrasesData());
            writeMessage("End loading Contact Categories, Causes, Resolutions and Phrases", 2);

            writeMessage("Start loading Contact Person Functions", 2);
            mobileDeviceDataResponse.setContactPersonFunctionsList(exportAllContactPersonFunctionsData());
            writeMessage("End loading Contact Person Functions", 2);

            writeMessage("Start loading Contacts and Contact Persons", 2);
            // Contact persons of the collected customers; with no customer IDs the loader receives
            // null.
            mobileDeviceDataResponse.setContactPersonList(pdContactPerson.getContactPersonsForRA(customerIDList));
            SysUserProfile mobileSysUser = pdSysUserProfile.getSysUserProfileByUsername(mobileUser);
            // -1 is passed as the user ID when the mobile user has no system user profile.
            List<ContactDTO> contactDTOList = pdContact.getContactsForRA(customerIDList, (mobileSysUser != null ? mobileSysUser.getID() : -1L), raVersion);
            mobileDeviceDataResponse.setContactList(contactDTOList);
            
            // IDs of closed contacts for the collected customers, queried with the argument 2, are
            // sent alongside the contact list.
            List<Long> closedContactsIDsList = pdContact.getClosedContactsIDs(2, customerIDList);
            mobileDeviceDataResponse.setClosedContactsIDsList(closedContactsIDsList);
            
            // With the contact sync module, the contacts and follow-up notes sent now are recorded
            // against the last exported route control and this device. These are the same kind of
            // records synchronizeContactData writes for what it returns.
            if (contactDTOList != null && hasRouteAssistantContactSyncModule)
            {
        	pdContactRASync.addNewContactsRASync(contactDTOList, currentRouteControl_Id,this.mobileDevice.getID());
        	// Flattens every contact's follow-up notes into one list. Each contact's note list is
        	// streamed, so each list must be non-null here.
        	List<ContactFollowUpNoteDTO> followUpNotesDTO = contactDTOList.stream().flatMap(contact -> contact.getFollowUpNotesList().stream()).collect(Collectors.toList());
        	pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(followUpNotesDTO, currentRouteControl_Id, mobileDevice.getID());
            }
            writeMessage("End loading Contacts and Contact Persons", 2);
            
            writeMessage("Start loading Consumption Points per Customer", 2);
            List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(customerIDList);
            // The consumption point list is set only when it is non-empty, so the response field
            // keeps its default otherwise.
            if (distributionPointList != null && distributionPointList.isEmpty() == false)
            {
                mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
            }
            writeMessage("End loading Consumption Points per Customer", 2);

            writeMessage("Start loading Delivery Points per Customer", 2);
            mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(customerIDList));
            // Delivery point images are selected by currentRouteControl_Id, which at this point is
            // the last exported route.
            mobileDeviceDataResponse.setDeliveryPointImageList(this.pdDeliveryPointImage.getAllDeliveryPointsImagesForRA(this.currentRouteControl_Id));
            writeMessage("End loading Delivery Points per Customer", 2);

            writeMessage("Start loading garment part", 2);
            mobileDeviceDataResponse.setTransTypeReasonList(this.pdRouteTransactionTypeReasonCode.getAllTransTypeReasonCodesForRA());

            mobileDeviceDataResponse.setDepartmentList(pdDepartment.getAllDepartmentsForRA(customerIDList, minRouteDate));
            mobileDeviceDataResponse.setFinishingMethodList(pdFinishingMethod.getAllFinishingMethodsForRA());

            // Kept in a field because the contract step further down reuses the same bean through
            // this.raMobileContractManagement.
            this.raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
            this.raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
            this.raMobileContractManagement.versionPDA = this.versionPDA;

            writeMessage("Start loading Customer PLPC Part", 2);
            // Route control IDs joined with commas for loaders that take an ID string; e.g. route
            // controls 10 and 11 give "10,11".
            String routeControlIDs = routeControlList.stream().map(x -> String.valueOf(x.getID())).collect(Collectors.joining(","));
            // Customer PLPC records for those route controls, valid from minRouteDate on and
            // limited to this device.
            mobileDeviceDataResponse.setCustomerProductList(this.raMobileContractManagement.getAllCustomerPlpcForRA(routeControlIDs, plant, minRouteDate, this.mobileDevice));
            writeMessage("End loading Customer PLPC Part", 2);

            mobileDeviceDataResponse.setEmblemTemplateList(this.pdEmblemTemplate.getAllEmblemTemplatesForRA(customerIDList));

            List<Long> plpcIDs = mobileDeviceDataResponse.getCustomerProductList().parallelStream().map(CustomerProductDTO::getPlpc_id).collect(Collectors.toList());
            // Consumption point products use the same ID string and reference date as the PLPC
            // export.
            mobileDeviceDataResponse.setConsumpPointProdList(pdDistributionPoint.getAllConsumptionPointProductsForRA(routeControlIDs, minRouteDate, this.mobileDevice));

            // Wearer functions, lockers, standard inventory, wearers, garment IDs and flags are
            // exported only with garment ordering.
            if(garmentOrdering)
            {
                RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                raGarmentOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raGarmentOrdering.versionPDA = this.versionPDA;

                mobileDeviceDataResponse.setWearerFunctionList(pdWearerFunction.getAllWearerFunctionsForRA(customerIDList));
                mobileDeviceDataResponse.setLockerList(this.pdLocker.getAllLockersForRA(customerIDList));
                mobileDeviceDataResponse.setStandardInventoryList(pdStandardInventory.getAllStandardInventoryForRA(customerIDList));

                // Customers whose wearer count stays within the permitted maximum. Only their
                // wearers and inactive wearers are exported; the others are marked tooManyWearers
                // near the end of the method.
                customerIDsWithoutMaxWearersReached = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, minRouteDate);

                writeMessage("Start loading setWearersList", 2);
                mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(customerIDsWithoutMaxWearersReached, minRouteDate, this.currentRouteControl_Id, raVersion));
                writeMessage("End loading setWearersList", 2);

                mobileDeviceDataResponse.setInactiveWearerList(raGarmentOrdering.exportInactiveWearersForRA(customerIDsWithoutMaxWearersReached, minRouteDate));
                mobileDeviceDataResponse.setGarmentIDList(raGarmentOrdering.fillGarmentIdDTOBasedOnRAVersion(this.routeControlList, this.minRouteDate));
                mobileDeviceDataResponse.setFlagList(this.pdFlag.getAllFlagsForRA());

                // Runs only when integrity checks are on. On failure, the routes with garment rent
                // lines are removed from the route list and reported as ERR_INTEGRITY_GARMENTS.
                if (isDataIntegrityChecks && this.isGarmentIntegrityCheckFailed(mobileDeviceDataResponse))
                {

                    routeControlDTOList.removeAll(this.rentLinesForGarmentRoutes);
                    this.handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_GARMENTS", this.rentLinesForGarmentRoutes);
                    
                    // If removing those routes leaves none, the download ends with ERR_ROUTE_002,
                    // the same answer as a download without routes.
                    if (ABSCollectionsUtils.isEmpty(routeControlDTOList))
                    {
                        writeMessage("No new information to download to PDA with code " + (mobileDevice != null ? mobileDevice.getCode() : -1) + " for employee number " + emp.getEmployeeNumber());
                        mobileDeviceDataResponse.setErrorCode("ERR_ROUTE_002");
                        return mobileDeviceDataResponse;
                    }
                }
            }
            writeMessage("End loading garment part", 2);

            // Soil counts are created for all stops of all routes first, and then their delivery
            // and pick-up info is exported by stop ID.
            if (hasWISBasisModule())
            {
                writeMessage("Start loading delivery part", 6);
                
                RAMobileDelivery raDeliv = Main.getBean(RAMobileDelivery.class);
                raDeliv.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raDeliv.versionPDA = this.versionPDA;
                raDeliv.createSoilCount(this.allStopsForAllRoutes);
                
                List<Long> stopIDsForAllRoutes = this.allStopsForAllRoutes.stream().map(PersistentObject::getID).collect(Collectors.toList());
                mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(stopIDsForAllRoutes));
                
                writeMessage("End loading delivery part", 6);
            }

            if (hasReliefDriver)
            {
                writeMessage("Start loading relief drivers", 6);
                // Relief drivers of the plant are converted one by one into ReliefDriverDTO.
                List<Employee> employees = pdEmployee.getAllReliefDriversForExportToPDA(plant);
                List<ReliefDriverDTO> reliefDrivers = new ArrayList<>();
                employees.forEach(e -> reliefDrivers.add(ReliefDriverDTO.ReliefDriverMapper.convert(e)));
                mobileDeviceDataResponse.setReliefDriversList(reliefDrivers);
                writeMessage("End loading relief drivers", 6);
            }

            writeMessage("Start loading statuses", 6);
            mobileDeviceDataResponse.setStatusList(this.pdStatus.retrieveStatusListForRA(this.plant));
            writeMessage("End loading statuses", 6);

            writeMessage("Start loading modification groups", 6);
            mobileDeviceDataResponse.setModificationGroupList(this.pdModificationGroup.getAllModificationGroupsForRA());
            writeMessage("End loading modification groups", 6);

            writeMessage("Start loading modification", 6);
            mobileDeviceDataResponse.setModificationList(this.pdModification.getAllModificatiosForRA());
            writeMessage("End loading modification", 6);

            writeMessage("Start loading grade list", 6);
            mobileDeviceDataResponse.setGradeList(this.pdQualityGrade.getAllGradesForRA());
            writeMessage("End loading grade list", 6);

            // First delivery schemes belong to the contract module and are loaded for the plant.
            if (hasModuleContract)
            {
                writeMessage("Start loading first delivery scheme list", 6);
                mobileDeviceDataResponse.setFirstDeliverySchemeList(this.pdFirstDeliveryScheme.getAllFirstDeliverySchemesForRA(this.plant.getID()));
                writeMessage("End loading first delivery scheme list", 6);
            }

            writeMessage("Start loading contracts, products and sizes data", 6);
            // With the contract module, the contract helper loads contracts together with products
            // and sizes. Without it, only products and sizes are loaded, with empty extra lists.
            if(hasModuleContract)
            {
                RAMobileContractManagement raMobileContractManagement = this.raMobileContractManagement;
                raMobileContractManagement.setContractsData(mobileDeviceDataResponse, customerIDList, minRouteDate, this.plant.getID(), routeControlDTOList);
            }
            else
            {
                loadProductAndSizeData(mobileDeviceDataResponse, customerIDList, routeControlDTOList, Collections.emptyList(), Collections.emptyList());
            }
            writeMessage("End loading contracts, products and sizes data", 6);

            writeMessage("Start loading deliveryFrequncies", 6);
            mobileDeviceDataResponse.setDeliveryFrequencyList(this.pdDeliveryScheme.getAllDeliveryFrequencies());
            writeMessage("End loading deliveryFrequncies", 6);

            // Reads the product list filled by the contract/product step above, so it must stay
            // after that step. It is skipped when no product list was set.
            if (this.hasUniqueItemServiceModule && mobileDeviceDataResponse.getProductList() != null)
            {
                List<Long> productIdList = mobileDeviceDataResponse.getProductList().stream().map(ProductDTO::getId).collect(Collectors.toList());

                writeMessage("Start loading uisItemList", 6);
                // Unique item service items for those products and customers, dated from
                // minRouteDate and tied to the last exported route control.
                mobileDeviceDataResponse.setUniqueItemServiceList(this.pdProductUniqueItemService.loadAllUniqueItemServiceForRA(productIdList, customerIDList, this.minRouteDate, this.currentRouteControl_Id));
                writeMessage("End loading uisItemList", 6);

                writeMessage("Start loading uisContentList", 6);
                mobileDeviceDataResponse.setUniqueItemServiceContentList(this.pdPackContents.loadUniqueItemServiceContentsForRA(productIdList));
                writeMessage("End loading uisContentList", 6);
            }

            if(hasMobileAppAccessTemplate)
            {
                RAMobileMAATemplate raMaaTemplate = Main.getBean(RAMobileMAATemplate.class);

                writeMessage("Start loading MAA template headers", 6);
                // Mobile app access template headers and details are limited to the collected
                // customers.
                mobileDeviceDataResponse.setMaaTHeaderList(raMaaTemplate.exportAllMAATHeaders(customerIDList));
                writeMessage("End loading MAA template headers", 6);

                writeMessage("Start loading MAA template details/attributes", 6);
                mobileDeviceDataResponse.setMaaTDetailList(raMaaTemplate.exportAllMAATDetail(customerIDList));
                writeMessage("End loading MAA template details/attributes", 6);
            }

            if(hasMatTransport())
            {
                // IDs of the routes still in the list. After the garment check this may be fewer
                // than routeControlList holds.
                List<Long> routeControlIDList = routeControlDTOList.stream().map(rc -> rc.getOriginalRouteID()).collect(Collectors.toList());

                writeMessage("Start loading Mat Carry Units", 6);
                mobileDeviceDataResponse.setMatCarryUnitList(this.pdMatCarryUnit.getMatCarryUnitListDetails(routeControlIDList));
                writeMessage("End loading Mat Carry Units", 6);

                writeMessage("Start loading mats that are the customers belonging to downloaded route", 6);
                mobileDeviceDataResponse.setMatIDList(this.pdMatCarryUnit.getAllMatsThatAreAtCustomer(routeControlIDList));
                writeMessage("End loading mats that are the customers belonging to downloaded route", 6);
            }

            if(hasFacilityServiceModule())
            {
                writeMessage("Start loading truck stock belonging to downloaded route", 6);
                mobileDeviceDataResponse.setOrderPriorityList(pdOrderPriority.getAllOrderPrioritiesForRA());
                writeMessage("End loading truck stock belonging to downloaded route", 6);

                writeMessage("Start loading order priorities belonging to downloaded route", 6);
                // Truck stock is read for the first loaded route control only.
                mobileDeviceDataResponse.setTruckStockList(this.pdStockRoomProduct.getTruckStockForRA(this.routeControlList.get(0).getID()));
                writeMessage("End loading order priorities belonging to downloaded route", 6);
            }

            if(hasSmartBarcodes)
            {
                writeMessage("Start loading customer smartbarcode history for downloaded route", 6);
                List<Long> routeControlIDList = routeControlDTOList.stream().map(rc -> rc.getOriginalRouteID()).collect(Collectors.toList());
                // Smart barcode history for the remaining routes, limited by the
                // DELIVERYSORTSEQREUSAGE integer setting.
                mobileDeviceDataResponse.setCustomerSmartBarcodeHistory(this.pdCustomerSmartBarcodeHistory.getCustomerSmartBarcodeHistoryForRA(routeControlIDList, this.systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYSORTSEQREUSAGE")));
                writeMessage("End loading customer smartbarcode history for downloaded route", 6);
            }

            // Active trucks of the plant let the driver choose a truck on the device. The
            // start-route upload then reads the chosen code from string2.
            if(isActiveTrucksOnRA())
            {
               writeMessage("Start loading active trucks for selected plant ", 6);
               mobileDeviceDataResponse.setActiveTruckList(this.pdTruck.getActiveTrucksforRA(plant.getID()));
               writeMessage("End loading active trucks for selected plant", 6);
            }

            writeMessage("Start loading invoice line types", 2);
            mobileDeviceDataResponse.setInvoiceLineTypeList(exportAllInvoiceLineTypes());
            writeMessage("End loading invoice line types", 2);

           // Runs after the customer list is filled, because it only flags customer DTOs already
           // present in the response.
           if (getRAVersion() >= 800)
           {
              updateCustomersWithMaxWearersReached(mobileDeviceDataResponse, customerIDsWithoutMaxWearersReached);
           }

            // Apps below version 400 have their route controls marked as exported during the
            // download. markRoutesAsExportedToPDA sets the same status 1 when it is called.
            if(raVersion < 400)
            {
                updateRouteControlsStatus(routeControlDTOList);
            }

            // Closes the start stamps written per route. This line is reached only when nothing
            // above threw or returned early.
            this.stampEndDownloadTime();
            mobileDeviceDataResponse.setErrorCode("OK");
        }
        catch (Exception ex)
        {
            // A WebServicesException carries an expected code and is rethrown without an error
            // log. Anything else is logged first and then rethrown.
            if (!(ex instanceof WebServicesException))
            {
                writeError("Error downloadAllRouteData from ABSSolute ! " + ex.getMessage(), ex);
            }
            throw ex;
        }
       finally
        {
            // Logs the end of the download and closes the RA log on every path, including the
            // early returns.
            Timestamp today = new Timestamp(System.currentTimeMillis());
            writeMessage("END downloadAllRouteData " + sdftLogUS.format(today));

            if (this.raLog != null)
            {
                this.raLog.close();
            }
        }

        return mobileDeviceDataResponse;
    }

    
    // Adds one IntegrityDTO for an error code, with the failing routes' descriptions joined as
    // "Route A, Route B". It creates the response's integrity list if there is none yet, so soil,
    // invoice and garment failures can all appear together. It also logs the descriptions and
    // route control IDs. A null or empty route list adds nothing.
    private void handleIntegrityFail(MobileDeviceDataDTO mobileDeviceDataResponse, String integrityError,
    		List<RouteDTO> integrityCheckFailedRoutes) {
        if (ABSCollectionsUtils.isEmpty(integrityCheckFailedRoutes)) {
            return;
        }
        String routesString = integrityCheckFailedRoutes.stream().map(RouteDTO::getRouteDescription).collect(Collectors.joining(", "));
        String routeIds = integrityCheckFailedRoutes.stream().map(RouteDTO::getOriginalRouteID).map(i -> i.toString()).collect(Collectors.joining(", "));

        List<IntegrityDTO> integrityList = mobileDeviceDataResponse.getIntegrityList() != null ? mobileDeviceDataResponse.getIntegrityList()
                : new ArrayList<>();
        integrityList.add(new IntegrityDTO(integrityError, routesString));
        mobileDeviceDataResponse.setIntegrityList(integrityList);
        writeError("Error: " + integrityError + " for route(s) with description: " + routesString + " rout control ids: " + routeIds);
    }

    // Decides the garment integrity check. Routes with garment rent lines need wearers with
    // inventories and lockers in the response. The check fails when the wearer list is empty, when
    // no wearer has any inventory, or when the locker list is empty. Without such routes it never
    // fails.
    private boolean isGarmentIntegrityCheckFailed(MobileDeviceDataDTO mobileDeviceDataResponse) {
        if (ABSCollectionsUtils.isEmpty(rentLinesForGarmentRoutes)) {
            return false;
        }

        // Perform our Garment Integrity Check
        boolean hasWearerInventories = !ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList()) && mobileDeviceDataResponse.getWearersList().stream()
                .anyMatch(e -> !ABSCollectionsUtils.isEmpty(e.getWearerInventoriesList()));

        return ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList())
                || !hasWearerInventories
                || ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getLockerList());
    }

    /**
     * Post-processing method that is in charge of updating already loaded Customer DTO records regarding the max
     * permitted number of Wearers per Customer rule. If a {@link CustomerDTO} is NOT included in the provided
     * identifiers List, then it'll be marked as having more Wearers than allowed, so that PDA will understand that
     * such a Customer will need to be manually refreshed.
     *
     * @param mobileDeviceDataResponse   Response to be sent to PDA via WS, containing all data to be downloaded.
     * @param customerIDsWithoutMaxWearersReached List of Customer IDs NOT to be marked as 'having more Wearers than
     *                                        the permitted number'. Every Customer in the
     *                                        {@link MobileDeviceDataDTO#getCustomersList()} list whose Id is not in
     *                                        this list gets its {@link CustomerDTO#isTooManyWearers()} set to true.
     *                                        Nothing is marked when this list is null or empty.
     */
    private void updateCustomersWithMaxWearersReached(MobileDeviceDataDTO mobileDeviceDataResponse,
                                                      List<Long> customerIDsWithoutMaxWearersReached) {
        if (customerIDsWithoutMaxWearersReached == null || customerIDsWithoutMaxWearersReached.isEmpty()) {
            return;
        }
        List<CustomerDTO> customerList = mobileDeviceDataResponse.getCustomersList();
        // Example: allowed IDs [1, 2] and customers 1, 2 and 3 in the response mark only customer
        // 3 as having too many wearers.
        for (CustomerDTO customerDTO : customerList) {
            if (!customerIDsWithoutMaxWearersReached.contains(customerDTO.getId())) {
                customerDTO.setTooManyWearers(true);
            }
        }
    }
    
	// Writes the download start stamp for one route control in its own transaction, committed on
	// return (REQUIRES_NEW with commit). The stamp is therefore kept even if the rest of the
	// download fails. exportAllRoutesData calls it through runThroughProxy(this) rather than
	// directly.
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void stampStartDownloadTime(long routeControlId)throws ServerArchipelException{
		RouteControlRADownload routeControlRADownload = new RouteControlRADownload();
		routeControlRADownload.setRouteControlId(routeControlId);
		routeControlRADownload.setStartDownloadTimestamp(Timestamp
				.valueOf(LocalDateTime.now()));
		
		pdRouteControlRADownload.create(routeControlRADownload);
		// Kept in memory so that stampEndDownloadTime can update the same records.
		routeControlRADownloadList.add(routeControlRADownload);
	}
	
	// Sets the end timestamp on every download record created in this request and stores each one.
	// It is called only once the whole download has succeeded.
	private void stampEndDownloadTime()throws ServerArchipelException{
		for(RouteControlRADownload rcrDownload: routeControlRADownloadList){
			writeMessage("Stampping End DownloadTime for RouteControl ID [ " + rcrDownload.getRouteControlId() + " ]", 1);
			rcrDownload.setEndDownloadTimestamp(Timestamp
					.valueOf(LocalDateTime.now()));
			pdRouteControlRADownload.store(rcrDownload);
		}
	}
	
    // Exports each route control of the employee and plant as a RouteDTO with stops, invoices,
    // safety checks and optional wearer accountability. Per route it resets the counters, exports
    // the stops (which fill the counters) and runs the soil ticket and invoice integrity checks; a
    // route that fails is not added. After the loop the failures are reported in the response, and
    // if every route was dropped, ERR_ROUTE_002 is thrown.
    public List<RouteDTO> exportAllRoutesData(MobileDeviceDataDTO mobileDeviceDataResponse) throws Exception {
        routeControlList = pdRouteControl.getRouteControlforPDA(emp.getEmployeeNumber(), plant.getID());
        // Throws ERR_ROUTE_002 before anything is stamped when the employee has no route controls.
        checkNoNewInformationToDownload(routeControlList);

        ListIterator<RouteControl> routeIt = routeControlList.listIterator();
        RouteControl rc = null;
        RouteDTO routeDTO = null;
        List<RouteDTO> routeDTOList = new ArrayList<RouteDTO>();
        List<Stop> stopsPerRoute = null;
        // Reset per call. It is filled only for routes that pass the other checks and carry
        // garment rent lines.
        rentLinesForGarmentRoutes = new ArrayList<RouteDTO>();
        List<RouteDTO> soilTicketIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();
        List<RouteDTO> invoiceIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();

        // A new list per download, so the end stamps cover only this request's start stamps.
        routeControlRADownloadList = new ArrayList<>();
        while (routeIt.hasNext()) {
            rc = routeIt.next();
            currentRouteControl_Id = rc.getID();
            // Tags further log lines with this route control.
            setLogRouteControlID(currentRouteControl_Id);
            this.writeMessage(
                    "Stampping Start DownloadTime for Route [ " + rc.getID() + " / " + rc.getRoute().getRouteNumber() + " ]", 1);
            // The start stamp is written before the route is exported, so it also exists for
            // routes that the integrity checks drop later.
            runThroughProxy(this).stampStartDownloadTime(currentRouteControl_Id);
            if(hasKNTModuleActive){
                // Under the KNT module the stops' email status is refreshed first. The route
                // control flag is then set to 1 when any stop still needs a PDF, else 0.
                this.pdStop.updateEmailStatusForStops(rc.getID());
                boolean b = this.pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
                this.pdRouteControl.updateRouteControlEmailCNTUsageRpt(rc.getID(), b?1:0);
            }
            routeDTO = new RouteDTO();
            // The per-route counters are filled while this route's stops and invoice lines are
            // exported, and read right after.
            this.numberOfInvoicesPerRoute = 0;
            this.isAtLeastOneStopDifferentFromStatusNoInvoice = false;
            this.countRentLinesForGarmentPerRoute = 0;
            this.countSoilCountMethodManual = 0;
            this.countSoilTiketLinePerRoute = 0;
            routeDTO.setOriginalRouteID(rc.getID());
            // Dates go to the device as long values in the format the app version expects.
            routeDTO.setDrivingDate(ABSMobileUtils.fromDateToLongForMobile(rc.getDrivingDate(), MobileAppCode.RA, getRAVersion()));
            routeDTO.setOriginalDrivingDate(ABSMobileUtils.fromDateToLongForMobile(rc.getOriginalDrivingDate(), MobileAppCode.RA,
                    getRAVersion()));
            // minRouteDate only ever decreases; e.g. routes on a Tuesday and then a Monday leave
            // it on the Monday.
            if(rc.getDrivingDate().compareTo(minRouteDate) < 0){
            	minRouteDate = rc.getDrivingDate();
            }
            routeDTO.setRouteNumber(rc.getRoute().getRouteNumber());
            if (hasRouteSorting) {
                routeDTO.setRouteCode(rc.getRoute().getRouteCode());
            }
            routeDTO.setRouteDescription(rc.getRoute().getDescription());
            routeDTO.setRouteManNumber(rc.getDriver().getEmployeeNumber());
            routeDTO.setRouteManName(rc.getDriver().getName());
            routeDTO.setTruckCode(rc.getTruck().getCode());
            routeDTO.setTruckDescription(rc.getTruck().getDescription());
            // Pre-billed amount adds the COD and charge sides, e.g. 120.0 + 30.0 gives 150.0.
            routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() + rc.getTotalChargePreBilled());
            // Sum of all adjustments
            routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj() + rc.getTotalCodPlusAdj() + rc.getTotalChargeMinusAdj()
                    + rc.getTotalCodMinusAdj());
            // The undelivered, pay-this and collections totals likewise each add their two sides.
            routeDTO.setTotalUndelivered(rc.getTotalChargeUndelivered() + rc.getTotalCodUndelivered());
            routeDTO.setPayThisAmount(rc.getTotalChargePayThisAmnt() + rc.getTotalCodPayThisAmnt());
            routeDTO.setTotalCollectionsCharge(rc.getTotalChargeCollections() + rc.getTotalCashCollected());
            routeDTO.setVoucherAmount(rc.getVoucherAmount());
            routeDTO.setParking(rc.getExpenseparking());
            routeDTO.setTolls(rc.getExpensetolls());
            routeDTO.setFuel(rc.getExpensefuel());
            routeDTO.setRepair(rc.getExpenserepair());
            routeDTO.setFood(rc.getExpensefood());
            routeDTO.setLodging(rc.getExpenselodging());
            if (rc.getRouteExtraInfo() != null) {
                routeDTO.setPaymentCollectionConf(rc.getRouteExtraInfo().getPaymentCollectionConfirm());
            }
            // Start mileage is the truck's mileage from the previous day, looked up by truck code
            // and driving date.
            routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(rc.getTruck().getCode(), rc.getDrivingDate()));
            // Loads the route's stops; the third argument depends on the navigation module.
            stopsPerRoute = pdStop.loadStopInfoForHHT(rc, true, hasModuleNav());
            // Stops are collected across routes before the integrity checks run on this route.
            allStopsForAllRoutes.addAll(stopsPerRoute);
            int totalStopsNo = (stopsPerRoute.isEmpty()) ? 0 : stopsPerRoute.size();
            routeDTO.setTotalStops(totalStopsNo);
            this.settledStops = 0;
            this.undeliveredStops = 0;
            // The two counters are zeroed first because determineSettledAndUndeliveredStops only
            // adds to them.
            determineSettledAndUndeliveredStops(stopsPerRoute);
            routeDTO.setSettledStops(settledStops);
            routeDTO.setUndeliveredStops(undeliveredStops);
            this.writeMessage("Export Route " + rc.getRoute().getRouteNumber() + (hasRouteSorting? " with code " + routeDTO.getRouteCode() : " ") + sdftLogUS.format(rc.getDrivingDate()));
            this.writeMessage("Route has " + totalStopsNo + " stops ");
            this.writeMessage("Start loading stops", 6);
            // Returns null when exporting any stop fails. The route then gets no stop list.
            List<StopDTO> stopDTOList = exportAllStopsPerRoute(stopsPerRoute, rc);
            if (isDataIntegrityChecks) {
                // Soil Ticket Integrity Check
                if (this.countSoilCountMethodManual > 0 && this.countSoilTiketLinePerRoute == 0) {
                    soilTicketIntegrityCheckFailedRoutes.add(routeDTO);
                    this.writeMessage("Error: ERR_INTEGRITY_SOIL_TICKETS for route with description: " + routeDTO
                            .getRouteDescription(), 6);
                    continue;
                }
                // Invoice Integrity Check
                if (!this.isAtLeastOneStopDifferentFromStatusNoInvoice || this.numberOfInvoicesPerRoute == 0) {
                    invoiceIntegrityCheckFailedRoutes.add(routeDTO);
                    this.writeMessage("Error: ERR_INTEGRITY_INVOICES for route with description: " + routeDTO
                            .getRouteDescription(), 6);
                    continue;
                }

                // Garment Integrity Check
                if (countRentLinesForGarmentPerRoute > 0) {
                    rentLinesForGarmentRoutes.add(routeDTO);
                }
            }
            // An empty stop list is not set, so the DTO keeps its default.
            if (stopDTOList != null && !stopDTOList.isEmpty()) {
                routeDTO.setStopList(stopDTOList);
            }
            this.writeMessage("End loading stops", 6);

            this.writeMessage("Start loading safetys", 6);
            // Safety checks due for the route's truck on its driving date.
            List<SafetyDTO> safetyDTOList = exportSafetyChecksPerRoute(rc);
            if (safetyDTOList != null && !safetyDTOList.isEmpty()) {
                routeDTO.setSafetyList(safetyDTOList);
            }
            this.writeMessage("End loading safetys", 6);
            // Wearer accountability history covers only the stops' customers that are within the
            // maximum wearer count, for the last raShowAccForLastXDays days before the driving
            // date.
            if(isShowAccountability()){
                this.writeMessage("Start loading wearerAccountability", 6);
                // Customer IDs may repeat when a customer has several stops on the route.
                List<Long> customerIDList = (stopDTOList != null) ? stopDTOList.stream().map(StopDTO::getCustomerID).collect(Collectors.toList()) : null;
                RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                raGarmentOrdering.versionPDA = versionPDA;
                raGarmentOrdering.setMaxWearersPDA(getMaxWearersPDA());
                customerIDList = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, rc.getDrivingDate());
                List<DeliveryDateDTO> wearerAccountabilityList = pdWearerAccountabilityHist.getWearerAccoutabilityHistForRa(
                		customerIDList, raShowAccForLastXDays, rc.getDrivingDate(),
                        getRAVersion());
                if (wearerAccountabilityList != null && !wearerAccountabilityList.isEmpty()) {
                    routeDTO.setWearerAccountabilityList(wearerAccountabilityList);                		
                }
                this.writeMessage("End loading wearerAccountability");
            }

            routeDTOList.add(routeDTO);
        }
        // Failures are reported only after all routes were tried, so one response lists every
        // failing route per error code.
        if (isDataIntegrityChecks) {
            handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_SOIL_TICKETS",
                    soilTicketIntegrityCheckFailedRoutes);

            handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_INVOICES",
                    invoiceIntegrityCheckFailedRoutes);

            // Fail when every route was rejected by the integrity checks
            checkNoNewInformationToDownload(routeDTOList);
        }

        return routeDTOList;
    }
    // Throws ERR_ROUTE_002 when the list is null or empty. It is used both for the loaded route
    // controls and for the routes left after the integrity checks.
    private void checkNoNewInformationToDownload(List<?> routeList) throws WebServicesException {
        if (ABSCollectionsUtils.isEmpty(routeList)) {
            writeMessage("No new information to download to PDA with code " + ((mobileDevice != null) ? mobileDevice.getCode() : -1) + " for employee number " + emp.getEmployeeNumber());
            throw new WebServicesException("ERR_ROUTE_002");
        }
    }

	// Counts only stops with a departure time: without a reason code a stop is settled, with one
	// it is undelivered. Stops without a departure time, and null entries, count as neither.
	// Example: departed without reason, departed with reason, and not departed give 1 settled and
	// 1 undelivered.
	private void determineSettledAndUndeliveredStops(List stopsPerRoute) {
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		while(it.hasNext()){
			stop = (Stop)it.next();
			if(stop != null && stop.getDepartureTime() != null && stop.getReasonCode() == null){
				settledStops = settledStops + 1;
			}else if(stop != null && stop.getDepartureTime() != null && stop.getReasonCode()!= null){
				undeliveredStops = undeliveredStops + 1;
			}
		}
	}

	// Builds the device's reason list from the regular reason codes and the gain/lost reasons. A
	// failed load of either list is logged and leaves that list empty, so the other is still
	// exported.
	public List<ReasonCodeDTO> exportAllReasonCodesData(){
		List<ReasonCodeDTO> adjustmentReasonDTOList = new ArrayList<ReasonCodeDTO>();
		List<ReasonCode> reasonCodes = new ArrayList<ReasonCode>();
		List<GainLostReason> gainLostReasons = new ArrayList<GainLostReason>();
		boolean undelivReason = false;
        try {
    		reasonCodes = pdReasonCode.getAllReasonCodesForPDA();
        } catch (Exception ex) {
            writeError("Error on loading Reason Codes", ex);
        }
        
        try {
            gainLostReasons = pdGainLostReason.getAllGainLostReasonCodesForPDA();
        } catch (Exception ex) {
            writeError("Error on loading Reason Codes", ex);
        }

		for(ReasonCode rc: reasonCodes) {
            ReasonCodeDTO reasonCode = new ReasonCodeDTO();
			// With settlement active, a reason counts as undeliverable when its invoice adjustment
			// is 1; otherwise the reason's customer-undelivered flag decides.
			if (isSettlementActive()) {
				undelivReason = (rc.getInvoiceAdjustment() == 1) ? true : false;
			} else {
				undelivReason = rc.isCustomerUndelivered();
			}

            reasonCode.setReasonCode_ID(rc.getID());
            reasonCode.setCode(rc.getCode());
            // Descriptions use the session language and fall back to an empty string.
            reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
            reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
            // Regular reasons carry their flags as the strings "true" and "false", while the
            // gain/lost entries below use "N".
            reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
            reasonCode.setLossChargeReason(String.valueOf(false));
            reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
            // An ordering reason needs to be a linen reason with a non-zero inventory trigger.
            reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
            // The cancel-invoice option is passed only for invoice-adjustment reasons; other
            // reasons send 0.
            reasonCode.setUndeliverableOption((rc.getInvoiceAdjustment() == 1) ? rc.getCancelInvoice() : 0);
            reasonCode.setFirstIssueReason(rc.isFirstIssue());
            reasonCode.setByPassCustomerInsurance(rc.isBypassInsuranceOnRA());
            adjustmentReasonDTOList.add(reasonCode);
        }

        for (GainLostReason gainLostReason: gainLostReasons) {
            ReasonCodeDTO reasonCode = new ReasonCodeDTO();
            // Example: gain/lost reason 12 is sent as -12, so it cannot collide with a positive
            // reason code ID.
            reasonCode.setReasonCode_ID(gainLostReason.getID() * -1L); // to make it negative to treat it as Gain Lost
            reasonCode.setCode(gainLostReason.getCode());
            reasonCode.setDescription(getDescriptionToExport(gainLostReason, session.getCurrentLanguage()));
            reasonCode.setUndeliverableReason("N");
            reasonCode.setInventoryReason("N");
            reasonCode.setLossChargeReason("N");
            reasonCode.setBillingReason("N");
            reasonCode.setOrderingReason("N");
            reasonCode.setUndeliverableOption(0);
            reasonCode.setFirstIssueReason(false);
            // "G" marks a gain reason and "L" a lost one.
            reasonCode.setGainLostReason(gainLostReason.isGainReason() ? "G" : "L");
            adjustmentReasonDTOList.add(reasonCode);
        }

		return adjustmentReasonDTOList;
	}


    /*
     * exports stop information for mobile
     */
    private List<StopDTO> exportAllStopsPerRoute(List stopsPerRoute, RouteControl rc) {
        // Converts one route's stops into StopDTOs: address, contact, delivery point and GPS,
        // invoice status, soil tickets, delivery notes, financial data and, for older apps,
        // business hours and aging. Along the way it feeds the route counters
        // numberOfInvoicesPerRoute, isAtLeastOneStopDifferentFromStatusNoInvoice and
        // countSoilTiketLinePerRoute. Any exception makes the whole result null.
        List<StopDTO> stopDTOList = null;
        ListIterator<Stop> stopIt = stopsPerRoute.listIterator();
        List<InvoiceDTO> invoicesPerStop = null;
        StopDTO stopDTO = null;
        Stop stop = null;
		/* IF SETTLEMENT MODULE HAS RA ACTIVE, WE NEED THE INVOICE LINES! */
        List<InvoiceLine> invoiceLinesList = null;

        try {
            // Only the settlement path reads invoiceLinesList; otherwise it stays null.
            if (hasRASModule && settlementActive) {
                writeMessage("Start loading invoice lines for route control", 6);
                /* WE WANT TO OPTIMIZE THE QUERIES. SO, WE GET THE COLLECTION OF ALL INVOICE LINES 
					FOR A ROUTE CONTROL AT ONCE ! */
                invoiceLinesList = pdInvoiceLine.getInvoiceLinesByRouteControlForRA(rc.getID(), session.getCurrentLanguage().getID());
				/* WE CAN LOOK THROUGH THE MEMORY TO EXTRACT INFORMATION! */
                writeMessage("End loading invoice lines for route control", 6);
            }
            while (stopIt.hasNext()) {
                stop = stopIt.next();
                // Null entries are skipped and produce no DTO.
                if (stop == null) {
                    continue;
                }
                writeMessage("Start loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stop.getRouteStopCode() : " "), 6);
                // Links the stop to its route control before the lookups further down that receive
                // the stop.
                stop.setRouteControl(rc);
                stopDTO = new StopDTO();
                stopDTO.setOriginalID(stop.getID());
                stopDTO.setStopNumber(stop.getStopNumber());
                // With route sorting and route code check 2, the route code is removed from the
                // route stop code; e.g. route code R1 and stop code R1-07 give "-07". replaceFirst
                // treats the route code as a regular expression.
                if (hasRouteSorting && getRouteCodeCheck() == 2 && rc.getRoute().getRouteCode() != null
                        && stop.getRouteStop() != null) {
					//Omits starting route code from printed route code
                    stopDTO.setRouteStopCode(pdStop.getRouteStopCode(stop.getRouteStop().getID())
                            .replaceFirst(rc.getRoute().getRouteCode(), ""));
                }
                stopDTO.setCustomerName(stop.getCustomer().getName());
                stopDTO.setCustomerNumber(stop.getCustomer().getNumber());
                stopDTO.setCustomerID(stop.getCustomer().getID());
                // The address comes from the stop's delivery point when it has one, otherwise from
                // the customer's visit address.
                if (stop.getDeliveryPoint() != null) {
                    stopDTO.setCustomerAddress1(stop.getDeliveryPoint().getDeliveryAddress().getStreet());
                    stopDTO.setCustomerAddress2(stop.getDeliveryPoint().getDeliveryAddress().getStreet2());
                    stopDTO.setCustomerCity(stop.getDeliveryPoint().getDeliveryAddress().getCity());
                    stopDTO.setCustomerState(stop.getDeliveryPoint().getDeliveryAddress().getState());
                    stopDTO.setCustomerZipcode(stop.getDeliveryPoint().getDeliveryAddress().getZipCode());
                } else {
                    stopDTO.setCustomerAddress1(stop.getCustomer().getVisitAddress().getStreet());
                    stopDTO.setCustomerAddress2(stop.getCustomer().getVisitAddress().getStreet2());
                    stopDTO.setCustomerCity(stop.getCustomer().getVisitAddress().getCity());
                    stopDTO.setCustomerState(stop.getCustomer().getVisitAddress().getState());
                    stopDTO.setCustomerZipcode(stop.getCustomer().getVisitAddress().getZipCode());
                }

                // Contact fields stay unset when the stop has no contact person.
                if (stop.getContactPerson() != null) {
                    stopDTO.setContactPersonName(stop.getContactPerson().getName());
                    stopDTO.setContactPersonPhone(stop.getContactPerson().getPhone());
                    stopDTO.setContactPersonMobile(stop.getContactPerson().getMobilePhone());
                }
                if (hasMobileAppAccessTemplate && stop.getCustomer().getCustomerExtraInfo() != null
                        && stop.getCustomer().getCustomerExtraInfo().getMobileTemplateHeader() != null) {
                    stopDTO.setMobileAccessTemplateID(stop.getCustomer().getCustomerExtraInfo()
                            .getMobileTemplateHeader().getID());
                }

                DeliveryPoint dp = null;
                RouteStop rs = null;
                // Delivery point ID, description and proof-of-visit barcode come from the stop's
                // own delivery point, or else from the delivery point of its route stop.
                if (stop.getDeliveryPoint() != null) {
                    dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
                    pdDeliveryPoint.loadInfo(dp);
                    stopDTO.setDeliveryPointID(dp.getID());
                    stopDTO.setDeliveryPointDesc(dp.getDescription());
                    stopDTO.setPovBarcode(dp.getSignatureBarcode());
                } else if (stop.getRouteStop() != null) {
                    rs = new RouteStop(stop.getRouteStop().getID());
                    pdRouteStop.loadInfo(rs);
                    if (rs.getDeliveryPoint() != null) {
                        stopDTO.setPovBarcode(rs.getDeliveryPoint().getSignatureBarcode());
                        stopDTO.setDeliveryPointID(rs.getDeliveryPoint().getID());
                        stopDTO.setDeliveryPointDesc(rs.getDeliveryPoint().getDescription());
                    }
                }
				// Gets the invoice headers that will be printed for a stop
                invoicesPerStop = pdInvoiceHeader.getInvoiceDTOsForPDAStop(stop, hasVertexTaxModule,
                        getRAVersion());

                // With hasVertexTaxModule on, only invoices with tax status 2 remain.
                invoicesPerStop = filterInvoicesForVertex(invoicesPerStop);

                // The tests run in this order, so a stop with a reason code gets status 2 even
                // when it also has a departure time.
                if (stop.getReasonCode() != null) {
                    stopDTO.setStatus(2); //If reasonCode: Void
                } else if (stop.getDepartureTime() != null) {
                    stopDTO.setStatus(1); //If departue: Completed
                } else if (invoicesPerStop == null || invoicesPerStop.isEmpty()) {
                    stopDTO.setStatus(3); //If no invoice: No invoice
                } else {
                    stopDTO.setStatus(0); // Pending
                }

                // Invoices are counted for the route after the filter above.
                numberOfInvoicesPerRoute += invoicesPerStop != null ? invoicesPerStop.size() : 0;
                isAtLeastOneStopDifferentFromStatusNoInvoice
                        = isAtLeastOneStopDifferentFromStatusNoInvoice || stopDTO.getStatus() != 3;

                // Apps below 800 also get the customer's driving days as a string.
                if (getRAVersion() < 800.0) {
                    String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(),
                            rc.getPlant().getID());
                    stopDTO.setRouteDays(daysList);
                }
				/* If there isn't a Deliverypoint, the delPointID = -1, and the customer will be used instead */
                long delPointID = -1;
                // Without a delivery point, the customer ID is used for the signature lookup.
                if (stop.getDeliveryPoint() != null) {
                    delPointID = stop.getDeliveryPoint().getID();
                }
                // Stop GPS comes from the most recent delivery signature when it has both
                // coordinates. Otherwise it comes from the stop address, and if that also lacks
                // coordinates both values are sent as empty strings.
                DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(delPointID, stop.getCustomer().getID(), true);
                if (delSignature != null && (delSignature.getGpsWidth() != null && delSignature.getGpsLength() != null)) {
                    stopDTO.setGPSWidth(delSignature.getGpsWidth());
                    stopDTO.setGPSLength(delSignature.getGpsLength());
                } else {
                    Address address = pdStop.getStopAddressCoordinates(stop.getID());
                    if (address.getLatitude() != null && address.getLongitude() != null) {
                        stopDTO.setGPSWidth(address.getLatitude());
                        stopDTO.setGPSLength(address.getLongitude());
                    } else {
                        stopDTO.setGPSWidth("");
                        stopDTO.setGPSLength("");
                    }
                }

                // Delivery instructions come from the stop and driving instructions from the
                // customer's route info.
                stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
                stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
                stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
                stopDTO.setNavigationHouseNr(stop.getHouseNav());
                stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());

                // The charge-for-loss flag is set to "Y" only when the customer charges loss;
                // otherwise it keeps the DTO default.
                if (stop.getCustomer().isChargeLossCharge()) {
                    stopDTO.setChargeForLoss("Y");
                }
                stopDTO.setLossChargeTaxType(getTaxTypeForLoss(stop));

                if (stop.getCustomer().getCustomerBillingInfo() != null) {
                    stopDTO.setFullPaymentOnDelivery(stop.getCustomer().getCustomerBillingInfo()
                            .isFullPaymentOnDelivery());
                }

                // The list is created lazily, so the result stays null when every entry was null.
                if (stopDTOList == null) {
                    stopDTOList = new ArrayList<>();
                }

                // The pay-this amount is the sum of the exported invoices' pre-billed amounts,
                // e.g. 40.0 and 25.5 give 65.5. Without settlement it stays 0.0.
                double payAmount = 0.0;
                /* IF SETTLEMENT MODULE HAS RA ACTIVE, WE NEED THE INVOICES! */
                if (hasRASModule && settlementActive) {
                    writeMessage("Start loading invoices", 6);
                    // Uses the route-wide invoice lines loaded at the start instead of querying
                    // per invoice.
                    List<InvoiceDTO> invoiceDTOList = exportAllInvoicesPerStop(invoicesPerStop, invoiceLinesList);
                    if (invoiceDTOList != null && !invoiceDTOList.isEmpty()) {
                        stopDTO.setInvoiceList(invoiceDTOList);
                        Iterator itInvoices = invoiceDTOList.iterator();
                        InvoiceDTO invoice = null;
                        while (itInvoices.hasNext()) {
                            invoice = (InvoiceDTO) itInvoices.next();
                            payAmount += invoice.getPrebilledAmount();
                        }
                    }
                    writeMessage("End loading invoices", 6);
                }

                if (getRAVersion() < 800.0) {
                    writeMessage("Start loading business hours for stop", 6);
                    // Business hours are exported only for apps below 800.
                    stopDTO.setBusinessHoursDTO(exportAllBusinessHoursData(stop, null));
                    writeMessage("End loading business hours for stop", 6);
                }

                if (hasKNTModuleActive && containerRecordingActive) {
                    writeMessage("Start loading packing note containers", 6);
                    // Packing note containers are sent only with container recording under the KNT
                    // module.
                    stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(stop.getID()));
                    writeMessage("End loading packing note containers", 6);
                }

                writeMessage("Start loading packing notes for stop", 6);
                stopDTO.setDeliveryNoteList(exportAllDeliveryNotesPerStop(stop));
                writeMessage("End loading packing notes stop", 6);

                writeMessage("Start loading soil ticket lines", 6);
                stopDTO.setSoilTicketLineList(pdSoilTicketLine.getSoilTicketListForRA(stop));
                writeMessage("End loading soil ticket lines", 6);
                // Adds the stop's soil ticket lines to the route total that the soil ticket check
                // reads.
                if (!ABSCollectionsUtils.isEmpty(stopDTO.getSoilTicketLineList())) {
                    countSoilTiketLinePerRoute += stopDTO.getSoilTicketLineList().size();
                }

                StopDataDTO stopDataDTO = new StopDataDTO();

                writeMessage("Start loading financial info for stop", 6);
                stopDataDTO.setPayThisAmount(payAmount);
                stopDataDTO.setTotalCashCollected(0.0);
                // Survey availability is checked against the current date, not the driving date.
                stopDataDTO.setSatisfactionSurvey(pdCustomerSurveyType.hasCustSurveyTypeforCustomer(
                        stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true));
                stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired());
                stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());

                if (getRAVersion() < 800.0) {
                    // Apps below 800 also get payment method, aging buckets, open credit and last
                    // cash payment per stop.
                    stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());

                    // Aging information
                    SelectionCriteria sc = new SelectionCriteria();
                    // Open AR transactions of the customer, excluding consolidated children, feed
                    // the aging buckets.
                    sc.addCondition("open", 1, "null", 9);
                    sc.addCondition("customer", 1, stop.getCustomer().getID(),
                            9);
                    sc.addCondition("not_child_consolid", 1, "null",
                            9);
                    ARTransaction at = null;
                    Date lastPaymentDate = null;
                    double lastPaymentAmount = 0;
                    String lastPaymentNumber = null;
                    ArrayList<ARTransaction> data = null;

                    ARAgingControlDTO arAgingControlDTO = billingService.
                            getFinancialAggingInformation(sc);

                    stopDataDTO.setAgingCurent(arAgingControlDTO.getAmountCurrent());
                    stopDataDTO.setAging30(arAgingControlDTO.getAmount30());
                    stopDataDTO.setAging60(arAgingControlDTO.getAmount60());
                    stopDataDTO.setAging90(arAgingControlDTO.getAmount90());
                    stopDataDTO.setAging120(arAgingControlDTO.getAmount120());
                    stopDataDTO.setOpenCredit(arAgingControlDTO.getAmountUnapplied());
                    //Last payment info form cash
                    sc = new SelectionCriteria();
                    // A second query picks the customer's credit AR transactions of type 5 for the
                    // last payment info.
                    sc.addCondition("customer", 1,
                            stop.getCustomer().getID(), 9);
                    sc.addCondition("ARTransactionType", 1,
                            5, 9);
                    sc.addCondition("DebitCredit", 1,
                            "C", 9);
                    try {
                        data = pdARTransaction.getCollection(sc);
                    } catch (Exception ex) {
                        writeError(ex.getMessage());
                    }
                    if (data != null && !data.isEmpty()) {
                        // Keeps the transaction with the latest date: its amount replaces the
                        // earlier amount, while the remit number changes only when the newer
                        // transaction has one.
                        for (Iterator<ARTransaction> itAg = data.iterator(); itAg.hasNext();) {
                            at = itAg.next();
                            if (ABSDateUtils.compareSQLDates(lastPaymentDate,
                                    at.getArtransactionDate()) < 0) {
                                lastPaymentDate = at.getArtransactionDate();
                                if (at.getRemitIdentification() != null) {
                                    lastPaymentNumber = at.getRemitIdentification();
                                }
                                lastPaymentAmount = at.getAmount();
                            }
                        }
                    }
                    // The last payment date goes to the device as a long.
                    stopDataDTO.setLastPaymentDate(ABSDateUtils.fromDateToLong(lastPaymentDate));
                    stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
                    stopDataDTO.setLastPaymentAmount(lastPaymentAmount);

                    writeMessage("End loading financial info for stop", 6);
                    // Locker management and customer ranking are sent only for apps below 800; a
                    // missing ranking gives null.
                    stopDataDTO.setLockerManagement(stop.getCustomer() != null
                            ? stop.getCustomer().isLockerManagement() : false);
                    stopDataDTO.setCustomerRanking(stop.getCustomer() != null 
                            && stop.getCustomer().getCustomerRanking() != null 
                            ? stop.getCustomer().getCustomerRanking().getRanking() : null);
                }

                // Every stop is sent with emergency set to true.
                stopDataDTO.setEmergency(true);
                stopDataDTO.setStopType(stop.getStopType());

                // The delivery note flag is the inverse of the customer's suppress-print setting.
                stopDataDTO.setdeliveryNote(stop.getCustomer() != null
                        ? !stop.getCustomer().isSuppressPrintDelNote() : null);

                stopDTO.setStopData(stopDataDTO);
                stopDTO.setDamageChargeTaxType(getTaxTypeForDamageCharge(stop));
				/* GET INFORMATION ABOUT THE NEXT CREDIT CARD PAYMENT DATE */
                boolean isUsingCreditCardPayment = hasCreditCardChargeScheduleModule
                        && stop.getCustomer().getCustomerBillingInfo().getGeneratePayment() == 2;
                // The next credit card payment date is looked up only with the schedule module and
                // generatePayment 2; otherwise -1 is sent.
                stopDTO.setNextCreditCardPayment(isUsingCreditCardPayment
                        ? billingService.getNextCreditCardPaymentDateForStopDTO(rc.getDrivingDate(),
                                stop.getCustomer().getID(), getRAVersion()) : -1L);

				/* IF UNF CUSTOM MODULE IS ACTIVE, THE STOP CANNOT BE MARKED UNDELIVERABLE 
				   ONCE THE DRIVING DATE HAS REACHED THE MAX DATE TO MOVE INVOICES !*/
                if (hasUNFCustomModule) {
                    // The max date to move invoices is requested with null and -1 as the other
                    // arguments. A driving date on that day or after it blocks marking the stop
                    // undeliverable.
                    LocalDate maxDate = pdStop.getMaxDateToMoveInvoice(stop, null, -1L);
                    boolean isDrivingDateAfterMaxDate = rc.getDrivingDate().toLocalDate().isEqual(maxDate)
                            || rc.getDrivingDate().toLocalDate().isAfter(maxDate);
                    stopDTO.setBlockUndeliverable(isDrivingDateAfterMaxDate);
                }

                stopDTOList.add(stopDTO);
                writeMessage("End loading stop " + stop.getStopNumber() + (hasRouteSorting
                        ? " with code " + stopDTO.getRouteStopCode() : " "), 6);
            }
        } catch (Exception ex) {
            // One failing stop discards the whole route's stop list, so the route then has no
            // stops in the response.
            writeError("Error exportAllStopsPerRoute from ABSSolute ! ", ex);
            stopDTOList = null;
        }

        return stopDTOList;
    }

    /*
     * exports all invoice line types
     */
    public List<InvoiceLineTypeDTO> exportAllInvoiceLineTypes() {
        // Maps each invoice line type to its type and whether it counts toward the invoice
        // minimum. A failed load yields an empty list.
        List<InvoiceLineTypeDTO> invoiceLineTypesDTO = new ArrayList<InvoiceLineTypeDTO>();
        List<InvoiceLineType> invoiceLineTypes = new ArrayList<InvoiceLineType>();
        try {
            invoiceLineTypes = pdInvoiceLineType.getAllInvoiceLineTypesForPDA();
        } catch (Exception ex) {
            writeError("Error on loading Invoice Line Types", ex);
        }
        for (InvoiceLineType invoiceLine : invoiceLineTypes) {
            InvoiceLineTypeDTO invoiceLineTypeDTO = new InvoiceLineTypeDTO();
            invoiceLineTypeDTO.setLineType(invoiceLine.getType());
            invoiceLineTypeDTO.setSubjectToMin(invoiceLine.isIncludeInMinimumCalc());
            invoiceLineTypesDTO.add(invoiceLineTypeDTO);
        }
        return invoiceLineTypesDTO;
    }

    /* EXPORTS ALL INVOICES PER STOP */
    private List<InvoiceDTO> exportAllInvoicesPerStop(List<InvoiceDTO> invoicesPerStop, List<InvoiceLine> invoiceLinesList) {
        // No invoices gives an empty list, not null.
        if (invoicesPerStop == null || invoicesPerStop.isEmpty()) {
            return new ArrayList<InvoiceDTO>();
        }

        // Stays null when no invoice is exported or an error occurs early, so the caller checks
        // for both null and empty.
        List<InvoiceDTO> invoiceDTOList = null;
        try {
            InvoiceDTO invoiceDTO = null;
            List<InvoiceLineDTO> invoiceLineDTOList = null;
            Customer customer = null;
            ArrayList allSpecialCharges = null;
            // The header IDs are collected once, so the three batch queries below run per stop
            // rather than per invoice.
            List<Long> invoiceHeaderIDs = invoicesPerStop
                    .stream()
                    .map(i -> i.getOriginal_id())
                    .collect(Collectors.toList());

            //Get The wearerInventoryIDs for the invoice headers
            List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines = pdInvoiceLine.getWearerInventoryIDForInvoiceLineTypeLoss(invoiceHeaderIDs);

            //Get The InvoiceLineIDs with special charge codes for the invoice headers
            Map<Long, Long> invLinesWithSpecialChargeLinePercForLossAndIH = pdInvoiceLine.getInvoiceLineIDsWithSpecialChargeLinePercForLoss(invoiceHeaderIDs);

            // Inverts the line-to-header map into header-to-lines, e.g. {101→7, 102→7, 103→8}
            // becomes {7:[101,102], 8:[103]}.
            Map<Long, List<Long>> invHeaderIDWithILWithSpecialChargeLinePercForLoss = invLinesWithSpecialChargeLinePercForLossAndIH.entrySet()
                    .stream()
                    .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

            ListIterator<InvoiceDTO> invoiceItr = invoicesPerStop.listIterator();
            List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines
                    = pdInvoiceLine.getSpecialChargeCodesForInvoiceHeaderList(invoiceHeaderIDs);
            while (invoiceItr.hasNext()) {
                invoiceDTO = invoiceItr.next();

                try {
                    // All special charge codes on the invoice decide whether it can be exported
                    // and fill the line slots.
                    allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(invoiceDTO.getOriginal_id());
                } catch (Exception ex) {
                    writeError("Error retrieving special charges for invoice# " + invoiceDTO.getInvoiceNumber() + " " + ex.getMessage(), ex);
                }
                // An invoice with more than five special charges is not exported, since each line
                // DTO has only five special charge slots.
                if (allSpecialCharges.size() <= 5) {
                    // If the minimal customer load fails, a Customer that carries only the ID
                    // stays in use for the fields below.
                    customer = new Customer();
                    customer.setID(invoiceDTO.getCustomerID());
                    try {
                        customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceDTO.getCustomerID());
                    } catch (Exception ex) {
                        writeError("Error retrieving customer information for customer id " + invoiceDTO.getCustomerID() + " " + ex.getMessage(), ex);
                    }
                    // Minimum invoice amount, country and state go on the invoice. A missing
                    // country or state sends 0, which later skips the suppress-state-tax lookup.
                    invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());
                    invoiceDTO.setCountryID(customer.getCountry() != null ? customer.getCountry().getID() : 0L);
                    invoiceDTO.setStateID(customer.getStates() != null ? customer.getStates().getID() : 0L);

                    long invoiceHeaderID = invoiceDTO.getOriginal_id();
                    // The batch results are narrowed to this invoice header.
                    List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLinesForInvHeaderID = wearerInventoryForInvoiceLines.stream()
                    		.filter(wi -> wi.getInvoiceHeaderID() == invoiceHeaderID)
                    		.collect(Collectors.toList());
                    
                    List<Long> invoiceLinesWithSpecialChargeLinePercForLost = invHeaderIDWithILWithSpecialChargeLinePercForLoss.entrySet()
                            .stream()
                            .filter(map -> map.getKey() == invoiceHeaderID)
                            .flatMap(v -> v.getValue().stream())
                            .collect(Collectors.toList());

                    List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLinesList
                            = specialChargeCodeForInvoiceLines.stream().filter(s -> s.getInvoiceHeaderID() == invoiceHeaderID)
                            .collect(Collectors.toList());
                    // Stays empty unless the sales wearer lookup below runs.
                    Map<Long, String> salesWearersByInvoiceLines = Collections.emptyMap();
                    // Sales wearer names are fetched only with the trade-sales-wearer flag and
                    // only when the route's lines include type 5.
                    if (hasTradeSalesWearer
                            && invoiceLinesList.stream().anyMatch(l -> l.getInvoiceLineType().getID() == 5L)) {
                        salesWearersByInvoiceLines = pdGarmentSalesHistory.getSalesWearersByInvoiceLines(invoiceHeaderID);
                    }

                    invoiceLineDTOList = exportAllInvoiceLinesPerInvoice(invoiceDTO, allSpecialCharges, invoiceLinesList, wearerInventoryForInvoiceLinesForInvHeaderID,invoiceLinesWithSpecialChargeLinePercForLost, specialChargeCodeForInvoiceLinesList, salesWearersByInvoiceLines);
                    // An invoice keeps its default line list when no lines are exported.
                    if (invoiceLineDTOList != null && !invoiceLineDTOList.isEmpty()) {
                        invoiceDTO.setInvoiceLineList(invoiceLineDTOList);
                    }
                    if (invoiceDTOList == null) {
                        invoiceDTOList = new ArrayList<InvoiceDTO>();
                    }
                    invoiceDTOList.add(invoiceDTO);
                    writeMessage("Invoice " + invoiceDTO.getInvoiceNumber() + " is exported", 2);
                } else {
                    writeMessage("Invoice not exported!  There are more than 5 special charges.");
                }
            }
        } catch (Exception ex) {
            // Any error ends the export for the remaining invoices of the stop; what was built so
            // far is returned.
            writeError("Error while exporting invoices list!  " + ex.getMessage(), ex);
        }
        return invoiceDTOList;
    }



	// Lists the safety checks due for the route's truck on the driving date, each sent with ok and
	// maintenance false. A check whose last check date is the ABS max date has never been done and
	// is always due. Otherwise it is due once the driving date reaches the last check date plus 1,
	// 7 or 30 days, depending on frequency.
	private List<SafetyDTO> exportSafetyChecksPerRoute(RouteControl rc) {
		List<SafetyDTO> safetyDTOList = null;
		SafetyDTO safetyDTO = null;
		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("code", 1, rc.getTruck().getCode(), 9);
			sc.addCondition("plant", 1, Long.valueOf(rc.getPlant().getID()) ,9);
			ArrayList checks = pdSafetyCheckPerTruck.getCollection(sc);
			// A null collection gives an empty list, while a collection with no due checks gives
			// null; the caller handles both.
			if(checks == null){
				return new ArrayList<SafetyDTO>();
			}
			Iterator c = checks.iterator();
			while (c.hasNext()) {
				SafetyCheckPerTruck sct = (SafetyCheckPerTruck) c.next();
				boolean addCheck = false;
				if (ABSDateUtils.compareSQLDates(sct.getLastCheckDate(),
						ABSDateUtils.getABSMaxDate()) == 0)   addCheck = true;			
				else
				{
					Date date = sct.getLastCheckDate();
					// frequency: 0 = daily, 1 = weekly, 2 = monthly
					switch (sct.getSafetyCheck().getFrequency()) {
					case 0:
						date = ABSDateUtils.getDatePlusDays(date, 1);
						break;
					case 1:
						date = ABSDateUtils.getDatePlusDays(date, 7);
						break;
					case 2:
						date = ABSDateUtils.getDatePlusDays(date, 30);
						break;
					// An unknown frequency adds no days, so the check is due from its last check
					// date on.
					default:
						break;
					}
					// Example: a weekly check last done on day 1 is not due on day 7 and is due
					// from day 8.
					if (ABSDateUtils.compareSQLDates(rc.getDrivingDate(), date)>=0) addCheck=true;
					
				}
				if(addCheck){
					safetyDTO = new SafetyDTO();
					safetyDTO.setSafetycode(sct.getSafetyCheck().getCode());
					safetyDTO.setDescription(sct.getSafetyCheck().getDescription());
					safetyDTO.setOk(false);
					safetyDTO.setMaintenance(false);
					if(safetyDTOList == null){
						safetyDTOList = new ArrayList<SafetyDTO>();
					}
					safetyDTOList.add(safetyDTO);
				}
			}
		} catch (Exception ex) {
			// Errors are logged and whatever was collected so far is returned.
			this.writeError("Error while exporting safetychecks!  "+ex.getMessage(), ex);
		}
		return safetyDTOList;
	}


    /**
     * this method exports all invoice lines for a given invoice
     */
    private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(InvoiceDTO invoiceDTO,
                                                                      ArrayList invoiceSpecialCharges, List<InvoiceLine> invoiceLinesList,
                                                                      List<DTOWearerInventoryForInvoiceLine> wearerInvForInvoiceLinesForInvHeaderID, List<Long> invLinesWithSpecialChargeLinePercForLost,
                                                                      List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines,
                                                                      Map<Long, String> salesWearersByInvoiceLines) {
        // Builds the line DTOs for one invoice from the route-wide line list, adding quantities,
        // prices, special charge slots, minimum billing, straight even exchange, source and tax
        // data. On the way it increments the route counters for garment rent lines and manual soil
        // counting that exportAllRoutesData checks. The result is null when the invoice has no
        // lines.
        ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
        List<InvoiceLineExtraInfo> invoiceLineExtraInfos = new ArrayList<>();
        List<DTOSuppressStateTaxForTaxGroup> suppressStateTaxForTaxGroups = new ArrayList<>();
        List<InvoiceLine> invoiceLines = null;

        // Keeps only lines whose header ID equals this invoice's original ID. With no route-wide
        // list, no lines are exported.
        if (invoiceLinesList != null)
            invoiceLines = invoiceLinesList.stream().filter(line -> line.getInvoiceHeader().getID() == invoiceDTO.getOriginal_id())
                    .collect(Collectors.toList());

        try {
            // Line extra infos carry the per-line total tax and tax percentage used under
            // hasVertexTaxModule.
            if (hasVertexTaxModule)
                invoiceLineExtraInfos = pdInvoiceLine.getInvoiceLineExtraInfoListForInvoiceHeader(invoiceDTO.getOriginal_id());
            // Suppress-state-tax settings need both a country ID and a state ID above 0.
            if (invoiceDTO.getCountryID() > 0 && invoiceDTO.getStateID() > 0)
                suppressStateTaxForTaxGroups = pdTaxGroup.getSuppressStateTaxPerTaxGroupForCountryAndState(invoiceDTO.getCountryID(), invoiceDTO.getStateID());
        } catch (ServerArchipelException ex) {
            // A failure here is logged and leaves the two lists empty, so their lookups below find
            // nothing.
            writeError(ex.getMessage(), ex);
        }

        // Line type descriptions use the plant language, not the session language.
        Language plantLanguage = plant.getLanguage();
        InvoiceLineDTO invoiceLineDTO = null;
        InvoiceLine invoiceLine = null;
        InvoiceLineProduct invoiceLineProduct = null;
        InvoiceLineVarious invoiceLineVarious = null;

        if (invoiceLines != null && !invoiceLines.isEmpty()) {
            for (Iterator<InvoiceLine> it = invoiceLines.iterator(); it.hasNext(); ) {

                invoiceLine = it.next();
                invoiceLineDTO = new InvoiceLineDTO();

                // A line may be a product line or a various line. Both variables are reset at the
                // end of each pass so one line's cast never carries into the next.
                if (invoiceLine instanceof InvoiceLineProduct) {
                    invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                }

                if (invoiceLine instanceof InvoiceLineVarious) {
                    invoiceLineVarious = (InvoiceLineVarious) invoiceLine;
                }

                // Type 1 lines with merchandise type 2 count as garment rent lines for the garment
                // integrity check.
                if (invoiceLine.getInvoiceLineType().getID() == 1L
                        && invoiceLine.getTypeOfMerchandise() == 2) {
                    countRentLinesForGarmentPerRoute++;
                }
                // Must run before the soil count test below, which needs the PLPC this call may
                // attach.
                loadPLPCForInvoiceLineProduct(invoiceLineProduct);
                if (invoiceLineProduct != null && invoiceLineProduct.getProductListPerCustomer() != null && invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() == 1) {
                    countSoilCountMethodManual++;
                }

                invoiceLineDTO.setOriginal_id(invoiceLine.getID());
                invoiceLineDTO.setLineType(invoiceLine.getInvoiceLineType().getType());
                invoiceLineDTO.setTypeOfMerchandise(invoiceLine.getTypeOfMerchandise());
                setLineTypeDescription(plantLanguage, invoiceLineDTO, invoiceLine);
                invoiceLineDTO.setCode(invoiceLine.getCode());
                invoiceLineDTO.setLineNumber(invoiceLine.getLineNumber());

                String salesWearerName = null;
                // Under trade sales, the wearer name comes from the product line if it is set
                // there, else from the per-line map fetched for the invoice.
                if (hasTradeSalesWearer) {
                    if (invoiceLineProduct != null && invoiceLineProduct.getSalesWearerName() != null) {
                        salesWearerName = invoiceLineProduct.getSalesWearerName();
                    } else {
                        salesWearerName = salesWearersByInvoiceLines.get(invoiceLine.getID());
                    }
                }

                // Rent lines (type 1) of subtype 1 or 2 with a wearer show the product short
                // description followed by the wearer's full name. A missing short description
                // gives an empty description.
                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null
                        && invoiceLineProduct.getWearerEmployment().getWearer() != null
                        && invoiceLine.getInvoiceLineType().getID() == 1L && (invoiceLineProduct.getInvoiceLineSubType() == 1L || invoiceLineProduct.getInvoiceLineSubType() == 2L)) {
                    String str = null;
                    str = invoiceLineProduct.getProduct().getShortDescription();
                    invoiceLineDTO.setDescription(str == null ? "" : str + " " + invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
                } else if (salesWearerName != null) {
                    invoiceLineDTO.setDescription(invoiceLine.getDescription() + " " + salesWearerName);
                } else {
                    invoiceLineDTO.setDescription(invoiceLine.getDescription());
                }

                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setSizeCode(invoiceLineProduct.getSizeDefinition() == null ? "" : invoiceLineProduct.getSizeDefinition().getCode());
                    invoiceLineDTO.setFinMethodCode(invoiceLineProduct.getFinishingMethod() == null ? "" : invoiceLineProduct.getFinishingMethod().getCode());

                    if (invoiceLineProduct.getWearerEmployment() != null) {
                        invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());
                        // Bank and locker are joined with a dash, e.g. bank B2 and locker 14 give
                        // "B2-14"; a bank alone gives "B2-".
                        StringBuilder bankLocker = new StringBuilder();
                        if (invoiceLineProduct.getWearerEmployment().getLocker() != null) {
                            if (invoiceLineProduct.getWearerEmployment().getLocker().getBank() != null)
                                bankLocker.append(invoiceLineProduct.getWearerEmployment().getLocker().getBank() + "-");
                            if (invoiceLineProduct.getWearerEmployment().getLocker().getLocker() != null)
                                bankLocker.append(invoiceLineProduct.getWearerEmployment().getLocker().getLocker());
                        }
                        invoiceLineDTO.setWearerLocker(bankLocker.toString());
                    } else {
                        invoiceLineDTO.setWearerLocker("");
                    }
                } else {
                    invoiceLineDTO.setSizeCode("");
                    invoiceLineDTO.setFinMethodCode("");
                    invoiceLineDTO.setWearerLocker("");
                }

                if (invoiceLineProduct != null && invoiceLineProduct.getWearerEmployment() != null) {
                    invoiceLineDTO.setWearerName(invoiceLineProduct.getWearerEmployment().getWearer().getFullName());
                } else if (salesWearerName != null) {
                    invoiceLineDTO.setWearerName(salesWearerName);
                } else {
                    invoiceLineDTO.setWearerName("");
                }

                invoiceLineDTO.setTaxType(invoiceLine.getTaxType());
                // Kept for the minimum quantity rule below, where only billing method 2 applies.
                long billingmethod = 0;
                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setBillingMethod(invoiceLineProduct.getBillingMethod());
                    billingmethod = invoiceLineProduct.getBillingMethod();
                } else
                    invoiceLineDTO.setBillingMethod(0);

                if (invoiceLineProduct != null && invoiceLineProduct.getDeliverySchemeCode() != null)
                    invoiceLineDTO.setFrequencyCode(invoiceLineProduct.getDeliverySchemeCode());
                else
                    invoiceLineDTO.setFrequencyCode("");

                if (invoiceLineProduct != null) {
                    // Types 3 and 4 send delivered and inventory quantities as they are.
                    if (invoiceLine.getInvoiceLineType().getID() == 4L || invoiceLine.getInvoiceLineType().getID() == 3L) {
                        invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
                        invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
                    } else {
                        // -999 marks a deleted detail value
                        if (invoiceLineProduct.getDeliveredQty() == -999.0 || invoiceLine.getInvoiceLineType().getID() == 7L || invoiceLine.getInvoiceLineType().getID() == 8L) {
                            // Types 7 and 8 always send 0 as delivered quantity.
                            invoiceLineDTO.setDelQty(0);
                        } else {
                            invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
                        }

                        if (invoiceLineProduct.getInventoryQty() == -999.0) {
                            invoiceLineDTO.setInvQty(0);
                        } else {
                            invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
                        }
                    }
                } else {
                    invoiceLineDTO.setDelQty(0);
                    invoiceLineDTO.setInvQty(0);
                }
                // Quantities are cast to int, which drops fractions, e.g. 2.7 becomes 2.
                invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
                invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());

                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setAdjDelQty((int) invoiceLineProduct.getAdjustmentDeliveredQty());
                }
                else
                    invoiceLineDTO.setAdjDelQty(0);

                // The net price applies the discount percentage: price 10.0 with 20 percent
                // discount gives 8.0.
                double netPrice = invoiceLine.getPrice() * (double) (100 - invoiceLine.getDiscountPercentage()) / 100;
                invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
                // The adjustment amount is the difference from the billed amount, e.g. billed 50.0
                // adjusted to 45.0 sends -5.0. Without an adjustment reason it is 0.
                invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason() == null ? 0 : invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount());
                invoiceLineDTO.setPrice(netPrice);

                // Percentage, over amount and transaction date come only from various lines; other
                // lines send zeros.
                if (invoiceLineVarious != null) {
                    invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
                    invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
                    invoiceLineDTO.setTransactionDate(ABSDateUtils.fromDateToLong(invoiceLineVarious.getTransactionDate()));
                } else {
                    invoiceLineDTO.setPercentage(0);
                    invoiceLineDTO.setOverAmt(0);
                    invoiceLineDTO.setTransactionDate(0L);
                }

                // Without an adjustment reason the ID is sent as -1.
                invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? -1 : invoiceLine.getAdjustmentReason().getID());
                invoiceLineDTO.setExtend(invoiceLine.isExtend());
                invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

                // Type 16 special charge lines get the customer's minimum and maximum, or only the
                // fixed-amount flag. When no customer special charge is found, the flag is left
                // unset.
                if (invoiceLine.getInvoiceLineType().getID() == 16L) {
                    CustomerSpecialCharge csc = null;
                    try {
                        csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceDTO.getCustomerID(), invoiceLine.getCode());
                    } catch (Exception ex) {
                        writeError(ex.getMessage(), ex);
                    }
                    if (csc != null && csc.isFixedAmount() == false) {
                        invoiceLineDTO.setMinAmount(!csc.isHasMinim() && csc.getMinimumAmount() == -999 ? -999 : csc.getMinimumAmount());
                        invoiceLineDTO.setMaxAmount(!csc.isHasMaxim() && csc.getMaximumAmount() == -999 ? -999 : csc.getMaximumAmount());
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                    } else if (csc != null && csc.isFixedAmount() == true) {
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
                    }
                } else {
                    invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                }

                // Special charge codes linked to this line, without duplicates.
                List<String> lineSpecialCharges = getSpecialChargesForInvoiceLineID(specialChargeCodeForInvoiceLines, invoiceLine.getID());

                // The invoice-level charge at position i fills slot i+1 with its code when the
                // line carries it, else with an empty string. Example: invoice charges [A, B] and
                // a line charged only B give slot 1 "" and slot 2 "B".
                for (int i = 0; i < invoiceSpecialCharges.size(); i++) {
                    int size = invoiceSpecialCharges.size();
                    invoiceLineDTO.setSpecialChargeCodes(new String[size]);

                    switch (i) {
                        case 0:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
                                invoiceLineDTO.setSpecialChargeCode1(invoiceSpecialCharges.get(i).toString());
                            else
                                invoiceLineDTO.setSpecialChargeCode1("");
                            break;
                        case 1:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
                                invoiceLineDTO.setSpecialChargeCode2(invoiceSpecialCharges.get(i).toString());
                            else
                                invoiceLineDTO.setSpecialChargeCode2("");
                            break;
                        case 2:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
                                invoiceLineDTO.setSpecialChargeCode3(invoiceSpecialCharges.get(i).toString());
                            else
                                invoiceLineDTO.setSpecialChargeCode3("");
                            break;
                        case 3:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
                                invoiceLineDTO.setSpecialChargeCode4(invoiceSpecialCharges.get(i).toString());
                            else
                                invoiceLineDTO.setSpecialChargeCode4("");
                            break;
                        case 4:
                            if (lineSpecialCharges != null && lineSpecialCharges.contains(invoiceSpecialCharges.get(i)))
                                invoiceLineDTO.setSpecialChargeCode5(invoiceSpecialCharges.get(i).toString());
                            else
                                invoiceLineDTO.setSpecialChargeCode5("");
                            break;
                    }
                }

                double minQty = 0.0;
                int minFreq = 0;
                double minPerc = 0;

                // Minimum billing applies to rent lines (type 1) with billing method 2. The
                // minimum quantity is fixed, or a percentage of the inventory quantity when a
                // minimum percentage is set.
                if (invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2L && invoiceLineProduct != null) {
                    if (invoiceLineProduct.getMinPercentage() == 0) {
                        minQty = invoiceLineProduct.getMinQuantity();
                    } else {
                        // Example: 80 percent of an inventory of 52 is 41.6, rounded to 42.
                        minQty = ABSNumberUtils.round((invoiceLineProduct.getMinPercentage() * invoiceLineProduct.getInventoryQty() / 100), 0);/*Apply % to inventory qty*/
                    }
                    minPerc = invoiceLineProduct.getMinPercentage();
                    if (invoiceLineProduct.getProductListPerCustomer() != null)
                        minFreq = invoiceLineProduct.getProductListPerCustomer().getMinFrequency();
                }

                invoiceLineDTO.setMinQty(minQty);
                invoiceLineDTO.setMinFreq(minFreq);
                invoiceLineDTO.setMinPerc(minPerc);

                int ser = 0;
                long qtyToPick = 0;

                // Straight even exchange needs a type 1 or 2 product line with product, size,
                // finishing method and PLPC. Its soil count method becomes ser unless that method
                // is 3.
                if ((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L) && invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null && invoiceLineProduct.getProductListPerCustomer() != null) {
                    if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3 && invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange())
                        ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();

                    if (ser != 0) {
                        try {
                            writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
                            // The quantity to pick is calculated for this customer, stop and
                            // article as of the invoice date. Errors leave it at 0.
                            qtyToPick = pdStraightEvenReturn.getQtyToPick(invoiceDTO.getCustomerID(), invoiceDTO.getStop().getOriginalID(),
                                    invoiceLineProduct.getProduct().getID(), invoiceLineProduct.getSizeDefinition().getID(), invoiceLineProduct.getFinishingMethod().getID(),
                                    ABSDateUtils.fromLongToDate(invoiceDTO.getInvoiceDate()));
                            writeMessage("End pdStraightEvenReturn.getQtyToPick", 6);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }
                }

                invoiceLineDTO.setSer(ser);
                invoiceLineDTO.setQtyToPick(qtyToPick);
                // A pick-up quantity is sent only when ser is neither 0 nor 1; otherwise 0.
                if (ser == 1 || ser == 0) {
                    invoiceLineDTO.setPickUpQty(0);
                } else {
                    invoiceLineDTO.setPickUpQty(qtyToPick);
                }

                // Suppress-state-tax is looked up by the line's tax group code among the settings
                // for the customer's country and state. No match means false.
                if (invoiceLine.getTaxGroup() != null) {
                    String taxGroupCode = invoiceLine.getTaxGroup().getCode();
                    invoiceLineDTO.setSuppressStateTax(
                            suppressStateTaxForTaxGroups
                                    .stream()
                                    .filter(stg -> stg.getTaxGroupCode().equals(taxGroupCode))
                                    .map(DTOSuppressStateTaxForTaxGroup::isSuppressStateTax)
                                    .findAny()
                                    .orElse(false)
                    );
                } else {
                    invoiceLineDTO.setSuppressStateTax(false);
                }

                // A product line without a PLPC gets one looked up for the invoice date; -1 stands
                // for a missing size or finishing method.
                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {
                    if (invoiceLineProduct.getProductListPerCustomer() == null) {
                        try {
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
                                    ABSMobileUtils.fromLongToDateForMobile(invoiceDTO.getInvoiceDate(), MobileAppCode.RA, getRAVersion()),
                                    invoiceDTO.getCustomerID(), invoiceLineProduct.getProduct().getID(),
                                    invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1,
                                    invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
                            invoiceLineProduct.setProductListPerCustomer(plpc);
                            invoiceLineProduct.setPLPC(plpc);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }

                    if (invoiceLineProduct.getProductListPerCustomer() != null) {

                        invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
                        // Method 1 uses the soil count percentage, 2 the inventory one and 4 the
                        // billed-quantity one. Any other method sends 0.0.
                        switch (invoiceLineProduct.getProductListPerCustomer().getSrcMethod()) {
                            case 1:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageSoilCount());
                                break;
                            case 2:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageInventory());
                                break;
                            case 4:
                                invoiceLineDTO.setSrcPercentage(invoiceLineProduct.getProductListPerCustomer().getSrcPercentageBilledQty());
                                break;
                            default:
                                invoiceLineDTO.setSrcPercentage(0.0);
                                break;
                        }
                    } else {
                        invoiceLineDTO.setSrcMethod(0);
                        invoiceLineDTO.setSrcPercentage(0.0);
                    }
                } else {
                    invoiceLineDTO.setSrcMethod(0);
                    invoiceLineDTO.setSrcPercentage(0.0);
                }

                if (hasVertexTaxModule) {
                    fillInvoiceLineDTOTaxesForVertex(invoiceLineExtraInfos, invoiceLineDTO, invoiceLine.getID());
                }

                // Sets loss weeks to go, the loss special charge marker and, for type 9, the
                // wearer inventory ID.
                fillInvoiceLineDTOLossInfo(invLinesWithSpecialChargeLinePercForLost, wearerInvForInvoiceLinesForInvHeaderID, invoiceLineDTO, invoiceLine);

                if (invoiceLineDTOList == null) {
                    invoiceLineDTOList = new ArrayList<>();
                }
                invoiceLineDTOList.add(invoiceLineDTO);

                invoiceLineProduct = null;
                invoiceLineVarious = null;
            }
        }
        return invoiceLineDTOList;
    }


    // Under integrity checks, gives product lines without a PLPC a minimal one holding only the
    // soil count method, so the manual soil count counter can see it. A PLPC ID of 0 or less
    // leaves the line as it is. Errors are logged only.
    private void loadPLPCForInvoiceLineProduct(InvoiceLineProduct invoiceLineProduct) {
        if (!haveToLoadPLPCDetailsForIntegrityCheck(invoiceLineProduct)) {
            return;
        }
        try {
            long plpcID = pdProductListPerCustomer.getPlpcId(
                    invoiceLineProduct.getInvoiceHeader().getDelToCustomerID(),
                    invoiceLineProduct.getProduct().getID(),
                    invoiceLineProduct.getSizeDefinition().getID(),
                    invoiceLineProduct.getFinishingMethod().getID(),
                    invoiceLineProduct.getInvoiceHeader().getInvoiceDate()
            );
            if (plpcID > 0) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                // The soil count method is read directly from the PRODUCTLISTPERCUSTOMER row with
                // that ID.
                long soilCountMethod = helperService.getFirstID("PRODUCTLISTPERCUSTOMER", "SOILCOUNTMETHOD", "PRODUCTLISTPERCUSTOMER_ID", plpcID);
                plpc.setSoilCountMethod((int) soilCountMethod);
                invoiceLineProduct.setProductListPerCustomer(plpc);
            }
        } catch (ServerArchipelException e) {
            writeError(e.getMessage(), e);
        }
    }


	
	// True only when integrity checks are on, for a product line without a PLPC, on an invoice of
	// type 1, with line type 1 or 2.
	private boolean haveToLoadPLPCDetailsForIntegrityCheck(InvoiceLineProduct invoiceLine)
	{
		return isDataIntegrityChecks && invoiceLine != null
				&& invoiceLine.getProductListPerCustomer() == null
				&& invoiceLine.getInvoiceHeader().getInvoiceType() == 1
				&& (((InvoiceLine)invoiceLine).getInvoiceLineType().getID() == 1L || ((InvoiceLine)invoiceLine).getInvoiceLineType().getID() == 2L);
	}	
	
	private List<String> getSpecialChargesForInvoiceLineID(List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines, final long invoiceLineID) {
		return specialChargeCodeForInvoiceLines.stream().filter(scc -> scc.getInvoiceLineID() == invoiceLineID).map(DTOSpecialChargeCodeForInvoiceLine::getSpecialChargeCode).distinct().collect(Collectors.toList());
	}	
	
	// Finds the extra info whose ID equals the invoice line ID and copies its total tax and tax
	// percentage. Without a match the DTO keeps its defaults.
	private void fillInvoiceLineDTOTaxesForVertex(List<InvoiceLineExtraInfo> invoiceLineExtraInfos, InvoiceLineDTO invoiceLineDTO, final long invoiceLineID)
	{
		InvoiceLineExtraInfo invoiceLineExtraInfo = invoiceLineExtraInfos.parallelStream().filter(ilei -> ilei.getID() == invoiceLineID).findAny().orElse(null);
		if(invoiceLineExtraInfo != null)
		{
			invoiceLineDTO.setTotalTax(invoiceLineExtraInfo.getTotalTax());				
			invoiceLineDTO.setTaxPercentage(invoiceLineExtraInfo.getTotalTaxPercentage());
		}
	}
	
	// Adds loss data. Every line gets its weeks to go. Type 16 lines listed with a special charge
	// line percentage for loss get "Y". Type 9 lines get the linked wearer inventory ID, or -1
	// when none is linked.
	private void fillInvoiceLineDTOLossInfo(List<Long> invoiceLinesWithSpecialChargeLinePercForLost, List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine)
	{
		final long invoiceLineID = invoiceLine.getID();
		invoiceLineDTO.setLossWeeksToGo(invoiceLine.getLossWeeksToGo());
		if(invoiceLine.getInvoiceLineType().getID() == 16L && !invoiceLinesWithSpecialChargeLinePercForLost.isEmpty() && invoiceLinesWithSpecialChargeLinePercForLost.contains(invoiceLine.getID()))
		{
			invoiceLineDTO.setLossSpecialCharge("Y");
		}
		
		if(invoiceLine.getInvoiceLineType().getID() == 9L) 
		{
			DTOWearerInventoryForInvoiceLine dtoWearerInventoryForInvoiceLine = wearerInventoryForInvoiceLines.parallelStream().filter(dto -> dto.getInvoiceLineID() == invoiceLineID).findFirst().orElse(null);
			invoiceLineDTO.setExtWearerInventoryID(dtoWearerInventoryForInvoiceLine != null ? dtoWearerInventoryForInvoiceLine.getWearerInventoryID() : -1L);
		}
	}
	
	
	private void setLineTypeDescription(Language plantLanguage, InvoiceLineDTO invoiceLineDTO, InvoiceLine invoiceLine)
	{
		// Budget protection lines (9 with subtype 31, 11 with subtypes 26 to 32, and 33 with the
		// MLP module) show the subtype description. Types 13 and 14 with subtype 1 also do,
		// regardless of the module. All others use the type's description in the plant language,
		// or its factory description when that is missing.
		if(hasBudgetProtectionModule && ((invoiceLine.getInvoiceLineType().getID() == 9L && invoiceLine.getInvoiceLineSubType() == 31L)
			|| (invoiceLine.getInvoiceLineType().getID() == 11L 
				&&  (invoiceLine.getInvoiceLineSubType() == 26L 
					|| invoiceLine.getInvoiceLineSubType() == 27L || invoiceLine.getInvoiceLineSubType() == 28L
					|| invoiceLine.getInvoiceLineSubType() == 29L || invoiceLine.getInvoiceLineSubType() == 30L
					|| invoiceLine.getInvoiceLineSubType() == 31L || invoiceLine.getInvoiceLineSubType() == 32L
					|| (hasBudgetProtectionMLPModule && invoiceLine.getInvoiceLineSubType() == 33L)))) 
			|| (invoiceLine.getInvoiceLineType().getID() == 14L && invoiceLine.getInvoiceLineSubType() == 1L) || (invoiceLine.getInvoiceLineType().getID() == 13L && invoiceLine.getInvoiceLineSubType() == 1L))
		{
			invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoicelineSubTypeDescription());
		} else {
			invoiceLineDTO.setLineTypeDesc(invoiceLine.getInvoiceLineType().getDescription(plantLanguage) != null && invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() != null ? invoiceLine.getInvoiceLineType().getDescription(plantLanguage).getDescription() : invoiceLine.getInvoiceLineType().getFactoryDescription());
		}
	}
	
	// Returns the description in the given language, or an empty string when there is none for it.
	protected String getDescriptionToExport(PersistentObjectDesc poDesc, Language plantLanguage)
	{
		DescriptionObject dObj = poDesc.getDescription(plantLanguage);
		if(dObj == null)
		{
			return "";
		}
		else
		{
			return dObj.getDescription();
		}
	}
	

	
	// Imports one batch of device transactions. After validating and locking the device, it drops
	// transactions already uploaded, sorts the rest into lists by type number, skipping routes
	// already settled, and processes the lists in a fixed order through local methods and helper
	// beans. The answer is "OK", or "OK" followed by the settled route IDs, e.g. "OK [55]". A
	// locked device returns ERR_MOBILE_DEVICE_RECORD_LOCKED_UPLOAD.
	public String uploadRouteData(String appVersion, String operationName, String mobileUser,String plantCode, String mobileDeviceCode,	List<TransactionDTO> transactionList) throws Exception
	{
		Timestamp today = null;
		boolean hasInvoicesToBeEmailed = false;
		
		// Set before validation so the version is known to the base class and to the helper beans
		// below.
		versionPDA = appVersion;
		try {
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);
			// A locked device record ends the call with its error code instead of an exception.
			String lockDeviceErrorCode = updateAndLockMobileDevice();
			if(lockDeviceErrorCode != null)
			{
				return lockDeviceErrorCode;
			}

			// Transactions already stored for the same route, device transaction ID and creation
			// timestamp are removed, so a resent batch is not imported twice.
			List<TransactionDTO> transList = getTransactionListToBeProcessed(transactionList);
			
			// The session uses the device's packing assistant workstation for the whole import.
			session.setWorkstation(mobileDevice.getPackingAssistantWorkstation());

			writeMessage("");
			writeMessage("START uploadRouteData for user "+mobileUser+" from plant " + plantCode + " mobile device " + mobileDeviceCode );
			writeMessage("RA version:"+appVersion);
			
			// At debug level 6 and above the full received list is logged, including transactions
			// already uploaded.
			if(debugLevel >= 6)
			{
				writeDebug("Received Transaction List :");
				for (Iterator<TransactionDTO> itTrans = transactionList.iterator(); itTrans.hasNext();) {
					TransactionDTO tDTO = itTrans.next();
					writeDebug(tDTO.toString());
				}
			}
			
			List<Long> alreadySettledRouteControlIds = null;
			Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM = null;  
			
			List<TransactionDTO> allRouteTrans = null;
			List<TransactionDTO> allRouteSafety = null;
			List<TransactionDTO> allStopTrans = null;
			List<TransactionDTO> allGarmentTrans = null;
			List<TransactionDTO> allGarmentFlagTrans = null;
			List<TransactionDTO> allGarmentReplaceAndDamageTrans = null;
			List<TransactionDTO> allGarmentSoilAndDeliveryTrans = null;
			List<TransactionDTO> allDeliveryTrans = null;
			List<TransactionDTO> allGarmentScanReturnTrans = null;
			List<TransactionDTO> allStatementTransactions = null;
			List<TransactionDTO> allContractTransactions = null;
			List<TransactionDTO> allServiceTransactions = null;
			List<TransactionDTO> allOneOffOrderTransactions = null;
			List<TransactionDTO> allMatTransportTransactions = null;
			
			List<String> stopIds = new ArrayList<String>();
			List<String> routeControlIds = new ArrayList<String>();
			List<String> wearerInvIds = new ArrayList<String>();
			
			writeMessage("Start Import Transactions");
			if (transList != null && !transList.isEmpty()) 
			{
				TransactionDTO transDTO = null;
				ListIterator<TransactionDTO> transItr = transList.listIterator();
				int transType = -1;
				
				getRaLog().setLoggingRouteControlId(true);
				// Settled route controls are determined once. Their transactions are skipped and
				// their IDs are returned with the answer.
				alreadySettledRouteControlIds = getAlreadySettledRouteList(transList);
				while (transItr.hasNext()) 
				{
					transDTO = transItr.next();
					transType = transDTO.getType();
					
					// Log lines are tagged with the transaction's route control.
					setLogRouteControlID(transDTO.getRouteID());
					
					// Under the AUS module, stop and route control IDs are collected as strings
					// without duplicates. This happens before the settled check, for the replace
					// processing later.
					if (hasAUSCustomModule && transDTO.getStopID() != null && transDTO.getRouteID() != null)
					{
						if (stopIds.indexOf(transDTO.getStopID().toString()) < 0)
						{
							stopIds.add(transDTO.getStopID().toString());
						}
						
						if (routeControlIds.indexOf(transDTO.getRouteID().toString()) < 0)
						{
							routeControlIds.add(transDTO.getRouteID().toString());
						}
					}
					
					if (alreadySettledRouteControlIds.contains(transDTO.getRouteID())) //Already settled
					{
						continue;
					}
					// Each branch ends with continue, so a transaction lands in at most one list.
					// The order of the checks matters where type ranges overlap.
					if (transType >= 100	&& transType <= 101) //Start route / Stop route
					{
						if (allRouteTrans == null)
						{
							allRouteTrans = new ArrayList<TransactionDTO>();
						}
						allRouteTrans.add(transDTO);
						
						continue;
					}
					
					if (transType >= 102	&& transType <= 103) //Route Safety management - Start/Stop
					{
						if (allRouteSafety == null)
						{
							allRouteSafety = new ArrayList<TransactionDTO>();
						}
						allRouteSafety.add(transDTO);
						
						continue;
					}	
					
					// Every type from 200 to 299 is stored as a stop transaction.
					if (transType >= 200	&& transType <= 299) //Arrive stop, Leave Stop
					{
						if (allStopTrans == null)
						{
							allStopTrans = new ArrayList<TransactionDTO>();
						}
						allStopTrans.add(transDTO);
						
						continue;
					}				
					
					// Types 308, 309 and 310 fall through this range. Type 310 is then collected
					// with the invoice transactions, while 308 and 309 match no later branch and
					// are not collected.
					if (transType >= 300	&& transType <= 350)
					{
						 if(transType != 308 && transType != 309 && transType != 310)
						 {
							if (allGarmentTrans == null)
							{
								allGarmentTrans = new ArrayList<TransactionDTO>();
							}
							allGarmentTrans.add(transDTO);
							
							continue;
						 }
					}
					
					if (transType >= 400	&& transType <= 419) //Delivery
					{
						if (allDeliveryTrans == null)
						{
							allDeliveryTrans = new ArrayList<TransactionDTO>();
						}
						allDeliveryTrans.add(transDTO);
						
						continue;
					}
					
					if (transType >= 500	&& transType <= 599) //Contract Changes
					{
						if (allContractTransactions == null)
						{
							allContractTransactions = new ArrayList<TransactionDTO>();
						}
						allContractTransactions.add(transDTO);
						
						continue;
					}
					
					// Types 600 to 699 are recognised and ignored.
					if (transType >= 600	&& transType <= 699)
					{
						//These transactions are not imported
						continue;
					}
					
					// Invoice adjustment and settlement transactions are grouped per invoice ID;
					// e.g. two 701s and one 310 for invoice 9 end up in one list under key 9.
					if (transType == 701 
						|| transType == 702
						|| transType == 703
						|| transType == 704
						|| transType == 705 
						|| transType == 700
						|| transType == 310
						|| transType == 706
						|| transType == 707)
					{
						if(allInvoiceAdjAndSettleTransHM == null)
						{
							allInvoiceAdjAndSettleTransHM = new HashMap<Long, List<TransactionDTO>>();
						}
						ArrayList allInAdjAndSettleTrans = (ArrayList)allInvoiceAdjAndSettleTransHM.get(transDTO.getInvoiceID());
						if(allInAdjAndSettleTrans == null)
						{
							allInAdjAndSettleTrans = new ArrayList<TransactionDTO>();
						} 
						allInAdjAndSettleTrans.add(transDTO);
						allInvoiceAdjAndSettleTransHM.put(transDTO.getInvoiceID(), allInAdjAndSettleTrans);
						
						continue;
					}					
					
					// Statement transactions (750 to 752) are kept together for the invoicing
					// bean.
					if (transType >= 750 && transType <= 752)
					{
						if(allStatementTransactions == null)
						{
							allStatementTransactions = new ArrayList<TransactionDTO>();
							}
						allStatementTransactions.add(transDTO);
						
						continue;
						}

					if (transType == 800) 
					{
						if (allGarmentFlagTrans == null) 
						{
							allGarmentFlagTrans = new ArrayList<TransactionDTO>();
						}
						allGarmentFlagTrans.add(transDTO);
						
						continue;
					}
					// Types 801 and 806 go to the replace/damage list. Under the UNF module they
					// are kept only when both the wearer ID and the wearer inventory ID are
					// positive; otherwise the scan is logged as rejected.
					if (transType == 801 || transType == 806) 
					{
						if (allGarmentReplaceAndDamageTrans == null) 
						{
							allGarmentReplaceAndDamageTrans = new ArrayList<TransactionDTO>();
						}
						
						if(hasUNFCustomModule)
						{
							if(transDTO.getWearerID() != null && transDTO.getWearerID() > 0 && transDTO.getWearerInvID() != null && transDTO.getWearerInvID() > 0)
							{
								allGarmentReplaceAndDamageTrans.add(transDTO);
							}
							else
							{
								writeMessage("Scanned garment with id code : " + transDTO.getString1() + " was rejected because wearer or wearer inventory id's were not found!");
							}
						}
						else
						{
							allGarmentReplaceAndDamageTrans.add(transDTO);
						}
						
						// The AUS module also keeps each wearer inventory ID once, including those
						// of rejected scans.
						if(hasAUSCustomModule && transDTO.getWearerInvID() != null && wearerInvIds.indexOf(transDTO.getWearerInvID().toString()) < 0)
						{
							wearerInvIds.add(transDTO.getWearerInvID().toString());
						}
						
						continue;
					}
					
					// Types 803 and 808 share one list and are split again by type during scan
					// processing.
					if (transType == 803 || transType == 808) 
					{
						if (allGarmentSoilAndDeliveryTrans == null) 
						{
							allGarmentSoilAndDeliveryTrans = new ArrayList<TransactionDTO>();
						}
						allGarmentSoilAndDeliveryTrans.add(transDTO);
						
						continue;
					}
					
					if (transType == 804) 
					{
						if (allGarmentScanReturnTrans == null) 
						{
							allGarmentScanReturnTrans = new ArrayList<TransactionDTO>();
						}
						
						if(hasUNFCustomModule)
						{
							if(transDTO.getWearerID() != null && transDTO.getWearerID() > 0 && transDTO.getWearerInvID() != null && transDTO.getWearerInvID() > 0)
							{
								allGarmentScanReturnTrans.add(transDTO);
							}
							else
							{
								writeMessage("Scanned garment with id code : " + transDTO.getString1() + " was rejected because wearer or wearer inventory id's were not found!");
							}
						}
						else
						{
							allGarmentScanReturnTrans.add(transDTO);
						}
						
						continue;
					}
					
					// Unique item service transactions (850 to 856) are processed only when that
					// module is active.
					if (transType >= 850 && transType <= 856) 
					{
						if(allServiceTransactions == null)
						{
							allServiceTransactions = new ArrayList<TransactionDTO>();
						}
						allServiceTransactions.add(transDTO);
						
						continue;
					}
					
					if (transType == 360 || transType == 361 || transType == 362) 
					{	
						if(allOneOffOrderTransactions == null)
						{
							allOneOffOrderTransactions = new ArrayList<TransactionDTO>();
						}
						allOneOffOrderTransactions.add(transDTO);
						
						continue;
					}
					
					// Mat transport types 420 to 431 are tested last, so no continue is needed.
					if (transType >= 420 && transType <= 431) 
					{
						if(allMatTransportTransactions == null)
						{
							allMatTransportTransactions = new ArrayList<TransactionDTO>();
						}
						allMatTransportTransactions.add(transDTO);
					}						
				}
			}
			

			// Delivery transactions are processed first. Each helper bean gets this request's
			// plant, log, app version and device before use.
			RAMobileDelivery raDelivery = Main.getBean(RAMobileDelivery.class);
			raDelivery.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raDelivery.versionPDA = versionPDA;
			raDelivery.setMobileDevice(mobileDevice);
			raDelivery.processDeliveryTransactions(allDeliveryTrans);

			/*Line loss adjust check */
			if(allGarmentTrans != null)
			{
				// The loss adjust check must run before the garment transactions are built,
				// because it decides which of them are approved automatically.
				checkInvLineLossAdjustForDecreasedGarmentTransactions(allInvoiceAdjAndSettleTransHM, allGarmentTrans);
			}
			// Each process method returns at once on a null or empty list.
			processAllGarmentTransactions(allGarmentTrans);

			processAllGarmentFlagTransactions(allGarmentFlagTrans);
			
			RAMobileGarmentScanReplace raScanReplace = Main.getBean(RAMobileGarmentScanReplace.class);
			raScanReplace.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReplace.versionPDA = versionPDA;
			raScanReplace.setMobileDevice(mobileDevice);
			// Returns the route transactions created for the replace scans; the AUS step below
			// uses them.
			List<RouteTransaction> allReplaceRouteTrans = raScanReplace.processAllGarmentReplaceTransactions(allGarmentReplaceAndDamageTrans);
			 
			// Under AUS, only replace route transactions of types 801 and 805 go into the extra
			// processing, together with the collected stop, route control and wearer inventory
			// IDs.
			if(hasAUSCustomModule && allReplaceRouteTrans != null && !allReplaceRouteTrans.isEmpty())
			{
				List<RouteTransaction> filteredReplaceRouteTrans = allReplaceRouteTrans.stream().filter(trans -> trans.getRouteTransactionType().getID() == 801L || trans.getRouteTransactionType().getID() == 805L).collect(Collectors.toList());
				raScanReplace.processReplaceTransForAUS(filteredReplaceRouteTrans, stopIds, routeControlIds, wearerInvIds);
			}
			
			RAMobileGarmentDeliveryScan raDeliveryScan = Main.getBean(RAMobileGarmentDeliveryScan.class);
			raDeliveryScan.initLogFilePlantAndSettings(getPlant(), this.raLog);
			raDeliveryScan.versionPDA = versionPDA;
			raDeliveryScan.setMobileDevice(mobileDevice);
			// The delivery scan bean also gets the user name.
			raDeliveryScan.username = username;
			processAllGarmentSoilAndDeliveryTransactions(allGarmentSoilAndDeliveryTrans, mobileDeviceCode, raDeliveryScan);
			
			RAMobileInvoicing raInvoicing = Main.getBean(RAMobileInvoicing.class);
			raInvoicing.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raInvoicing.versionPDA = versionPDA;
			raInvoicing.setMobileDevice(mobileDevice);
			// Statements are processed together with the invoice map and return the invoices to
			// email.
			List<InvoiceHeader> invoicesToBeEmailed = raInvoicing.processAllStatementsTransactions(allStatementTransactions, allInvoiceAdjAndSettleTransHM);
			raInvoicing.processApplyOpenPaymentToInvoice(allInvoiceAdjAndSettleTransHM);	
			
			if(hasAUSCustomModule)
			{
				// Under AUS the invoicing bean gets the wearer inventories gathered by the replace
				// processing, so the replace step must run before this.
				raInvoicing.setWearerInventoriesAndIDs(raScanReplace.getWearerInventoriesAndIDs());
			}
				// Adjustments and settlements are imported; the boolean passed is whether
				// invoiceLineAdjApproveRule is 0.
				raInvoicing.processAllInvoicesAdjAndSettleTransactionsDuringUpload(allInvoiceAdjAndSettleTransHM, invoiceLineAdjApproveRule == 0);
			
			// Stop transactions run after the invoice imports. An undeliverable stop then adjusts
			// the invoices linked to it.
			processStopTransactions(allStopTrans);
			processRouteSafetyTransactions(allRouteSafety);
			 
			//MAT TRANSPORT TRANSACTIONS
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.MATTRANSPORT))
			{
				RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
				raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileMatCarryUnit.versionPDA = versionPDA;
				raMobileMatCarryUnit.setMobileDevice(mobileDevice);
				raMobileMatCarryUnit.processMatTransportTransactions(allMatTransportTransactions);
			}
				
			// Route start and end run after the stop, delivery, invoice and mat transport imports
			// of the same batch.
			processRouteTransactions(allRouteTrans, appVersion);	

			RAMobileGarmentScanReturn raScanReturn = Main.getBean(RAMobileGarmentScanReturn.class);
			raScanReturn.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raScanReturn.versionPDA = versionPDA;
			raScanReturn.setMobileDevice(mobileDevice);
			raScanReturn.processAllGarmentScanReturnTransactions(allGarmentScanReturnTrans);
			
			// The contract bean prepared here is used after the unique item service step.
			raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
			raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
			raMobileContractManagement.versionPDA = versionPDA;
			raMobileContractManagement.setMobileDevice(mobileDevice);
			
			 
			//UNIQUE ITEM SERVICE TRANSACTIONS
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE))
			{
				RAMobileUniqueItemService raMobileUniqueItemService = Main.getBean(RAMobileUniqueItemService.class);
				raMobileUniqueItemService.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileUniqueItemService.versionPDA = versionPDA;
				raMobileUniqueItemService.processAllServiceTransactions(allServiceTransactions);
			}
			
			raMobileContractManagement.processAllContractTrans(allContractTransactions);
			
			 
			//ONE OFF ORDERING TRANSACTIONS
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER))
			{
				RAMobileOneOffOrdering raMobileOneOffOrdering = Main.getBean(RAMobileOneOffOrdering.class);
				raMobileOneOffOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
				raMobileOneOffOrdering.versionPDA = versionPDA;
				raMobileOneOffOrdering.setMobileDevice(mobileDevice);
				raMobileOneOffOrdering.username = username;
				raMobileOneOffOrdering.processAllOneOffOrderTransactions(allOneOffOrderTransactions);
			}
			
			writeMessage("End Import Transactions");
			/*
			  Send invoice emails 
			 */
			if(!invoicesToBeEmailed.isEmpty())
			{
				// Invoices are emailed on a separate thread that writes to raLog. This flag keeps
				// the finally block from closing the log while that thread may still use it.
				hasInvoicesToBeEmailed = true;
				emailInvoices(invoicesToBeEmailed, plant, raLog);
			}
			
			
			// The list is null when the batch was empty, which also answers "OK".
			if (alreadySettledRouteControlIds == null || alreadySettledRouteControlIds.isEmpty()) 
			{
				return "OK";
			} 
			else 
			{
				return "OK "+alreadySettledRouteControlIds.toString(); 
			}
			
		} catch (Exception ex) {
			if(ex instanceof WebServicesException)
			{
				writeError("Error uploadRouteData from ABSSolute ! "+((WebServicesException)ex).getErrorCode()+ex.getMessage(),ex);
			}
			else
			{
				writeError("Error uploadRouteData from ABSSolute ! "+ex.getMessage(),ex);
			}
			// The error is logged with its code when it has one, then rethrown.
			throw ex;
		} finally {
			today = new Timestamp(System.currentTimeMillis());
			writeMessage("END uploadRouteData "+sdftLogUS.format(today)); 
			if(!hasInvoicesToBeEmailed && raLog != null)
			{
				raLog.close();
			}
		}
	}	
	
	
	/**
	 * Will update mobile device
	 * @return an error code when the mobile device record is locked, otherwise null
	 * @throws ServerArchipelException 
	 */
	private String updateAndLockMobileDevice() throws ServerArchipelException
	{
		// ResourceBusyException from the lock becomes the upload error code. Any other
		// ServerArchipelException propagates to the caller.
		try
		{
		updateMobileDevice(versionPDA);
			return null;
		}
		catch (ResourceBusyException e) 
		{
			return "ERR_MOBILE_DEVICE_RECORD_LOCKED_UPLOAD";
		}
	}	


	// Collects garment transactions of a decreasing type for which some invoice's list holds a 703
	// transaction with the same stop ID and wearer inventory ID. The shared list is cleared first,
	// so entries from an earlier call never count. The break adds each garment transaction at most
	// once.
	private void checkInvLineLossAdjustForDecreasedGarmentTransactions(Map<Long, List<TransactionDTO>> allInvoiceAdjAndSettleTransHM, List<TransactionDTO> allGarmentTrans)
	{
		invLineLossAdjustDecreasedGarmentTransList.clear();
		// Without invoice transactions or garment transactions the list stays empty.
		if (allInvoiceAdjAndSettleTransHM == null || allInvoiceAdjAndSettleTransHM.isEmpty() || ABSSystemUtils.isEmpty(allGarmentTrans))
			return;

		for (TransactionDTO garmentTrans : allGarmentTrans)
		{
			if (RouteTransaction.hasDecreased(garmentTrans.getType().intValue()))
			{
				for (Map.Entry<Long, List<TransactionDTO>> invoiceEntry : allInvoiceAdjAndSettleTransHM.entrySet())
				{
					List<TransactionDTO> invoiceAdjTransList = invoiceEntry.getValue();

					// 703: invoice line loss adjust transaction
					Optional<TransactionDTO> findAnyInvLineLossAdjustTrans = invoiceAdjTransList.stream().filter(invLineAdjustTrans -> invLineAdjustTrans.getType().intValue() == 703 && invLineAdjustTrans.getStopID() != null
							&& invLineAdjustTrans.getStopID().equals((garmentTrans.getStopID())) && invLineAdjustTrans.getWearerInvID() != null
							&& invLineAdjustTrans.getWearerInvID().equals(garmentTrans.getWearerInvID())).findAny();
					// The first matching invoice is enough; the other invoices are not searched.
					if (findAnyInvLineLossAdjustTrans.isPresent())
					{
						invLineLossAdjustDecreasedGarmentTransList.add(garmentTrans);
						break;
					}
				}
			}
		}
	}
	
	// Removes transactions the server already has. The batch's route IDs, device transaction IDs
	// and creation timestamps are collected into sets and one query returns the matches. Removal
	// then uses contains, so it relies on TransactionDTO equality. Null or empty input yields an
	// empty list.
	private List<TransactionDTO> getTransactionListToBeProcessed(List<TransactionDTO> transactionList) throws ServerArchipelException
	{
		if (transactionList == null || transactionList.isEmpty())
		{
			return Collections.emptyList();
		}

		Set<Long> routeIDs = new HashSet<>();
		Set<Long> deviceTransactionIDs = new HashSet<>();
		Set<Long> creationTimestamps = new HashSet<>();
		for (TransactionDTO transaction : transactionList)
		{
			routeIDs.add(transaction.getRouteID());
			deviceTransactionIDs.add(transaction.getTransactionDtoID());
			creationTimestamps.add(transaction.getCreationTimestamp());
		}

		if (routeIDs.isEmpty() || deviceTransactionIDs.isEmpty() || creationTimestamps.isEmpty())
		{
			return transactionList;
		}
		List<TransactionDTO> transactionsAlreadyUploaded = pdRouteTransaction.getTransactionsAlreadyUploaded(routeIDs, deviceTransactionIDs, creationTimestamps, getRAVersion());
		// Example: five sent and two already stored leaves the other three. When none are stored,
		// the input list itself is returned.
		return transactionsAlreadyUploaded.isEmpty() ? transactionList : transactionList.stream().filter(Predicate.not(transaction -> transactionsAlreadyUploaded.contains(transaction))).collect(Collectors.toList());
	}

	// Checks each distinct route control ID once; e.g. 20 transactions over routes 5 and 6 cost
	// two settled checks.
	private List<Long> getAlreadySettledRouteList(List<TransactionDTO> transList) throws ServerArchipelException
	{
		List<Long> routeControlIDs = transList.stream().map(TransactionDTO::getRouteID).distinct().collect(Collectors.toList());
		List<Long> alreadySettledRouteControlIds = new ArrayList<>();
		for (Long routeControlID : routeControlIDs)
		{
			if (pdRouteControl.isRouteControlSettled(routeControlID))
			{
				alreadySettledRouteControlIds.add(routeControlID);
			}
		}

		return alreadySettledRouteControlIds;
	}

	// Emails the invoices on a new thread so the upload can answer without waiting. The thread
	// runs in a nested dummy session copied from this session and always ends it. Failures are
	// only logged.
	private void emailInvoices(List<InvoiceHeader> invoicesToBeEmailed, Plant plant, RALogFile ralogFile)
	{

		Runnable task = () ->
		{
			try
			{

				Session ds = serverSessionMgr.createNewDummySessionFromSession(session);
				ServerSessionMgr.startNestedSession(ds);
				ExportAndSendInvoicesForRA sendInvoicesProcess = Main.getBean(ExportAndSendInvoicesForRA.class);
				sendInvoicesProcess.initialize(invoicesToBeEmailed, plant, ralogFile);
				sendInvoicesProcess.exportAndEmailInvoices();
			} catch (Exception ex)
			{
				writeError("Error sending emails on upload! " + ex.getMessage(), ex);
			} finally
			{
				ServerSessionMgr.endNestedSession();
			}
		};
		new Thread(task).start();
	}

	// Handles start (100) and end (101) route transactions in list order. With combined route
	// logistics, each transaction is applied to the route control and to its virtual route
	// controls. Any error is logged with the last step message and turned into
	// WebServicesException 999, which stops the remaining route transactions.
	public void processRouteTransactions(List<TransactionDTO> allRouteTrans, String appVersion) throws Exception
	{
		if (allRouteTrans == null || allRouteTrans.isEmpty())
		{
			writeMessage("No Route Transactions found to import!");
			return;
		}

		String msgError = "";
		try
		{
			ListIterator routeTransIt = allRouteTrans.listIterator();
			TransactionDTO transDTO = null;
			writeMessage("START processing Route Transactions ");

			while (routeTransIt.hasNext())
			{
				transDTO = (TransactionDTO) routeTransIt.next();
				RouteControl rc = new RouteControl(transDTO.getRouteID());
				// Loaded fresh for each transaction, so a start and an end for the same route each
				// see the stored state.
				pdRouteControl.loadInfo(rc);
				// Passed as true; the check-in helpers switch to create when no earlier
				// transaction exists.
				boolean updateRt = true;
				List<RouteControl> routeControls = new ArrayList<>();
				routeControls.add(rc);
				// The main route control stays first in the list; virtual ones are appended after
				// it.
				if (hasCombinedRouteLogistics)
				{
					getVirtualRoutesControls(rc, routeControls);
				}
				msgError = processTransactionsByRouteTransactionsTypes(appVersion, msgError, transDTO, routeControls, updateRt);
			}
		} catch (RuntimeException re)
		{
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, re);
			throw new WebServicesException("999");

		} catch (Exception e)
		{
			writeError("Error occurred on upload while processing Route Transactions. " + msgError, e);
			throw new WebServicesException("999");
		} finally
		{
			writeMessage("END processing Route Transactions");
		}
	}

	// Appends the loaded virtual route controls of the given route control to the list.
	private void getVirtualRoutesControls(RouteControl rc, List<RouteControl> routeControls) throws ServerArchipelException
	{
		List<Long> virtualRouteControlsIds = pdRouteControl.getVirtualRouteControlsIDsList(rc.getID());
		for (Long virtualRouteID : virtualRouteControlsIds)
		{
			RouteControl routeControl = new RouteControl(virtualRouteID);
			pdRouteControl.loadInfo(routeControl);
			routeControls.add(routeControl);
		}
	}

	public String processTransactionsByRouteTransactionsTypes(String appVersion, String msgError, TransactionDTO transDTO, List<RouteControl> routeControlList,
			boolean updateRt) throws ServerArchipelException
	{
		// The first route control is the main one. Types other than 100 and 101 leave the message
		// unchanged.
		RouteControl mainRC = routeControlList.get(0);
		// 100: start route, 101: end route
		if (transDTO.getType().intValue() == 100)
		{
			msgError = processStartRouteTransaction(appVersion, msgError, transDTO, routeControlList, updateRt);
		} else if (transDTO.getType().intValue() == 101)
		{
			msgError = processEndRouteTransaction(msgError, transDTO, routeControlList, updateRt, mainRC);
		}
		return msgError;
	}

	// For each route control: sets return data and expenses and stores it, runs straight even
	// exchange with deliveries and pick-ups when allowed, handles the main route's containers
	// under mat transport when on a virtual route control, and writes the check-in transaction.
	private String processEndRouteTransaction(String msgError, TransactionDTO transDTO, List<RouteControl> routeControlList, boolean updateRt, RouteControl mainRC) throws ServerArchipelException
	{
		for (RouteControl rc : routeControlList)
		{
			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_END_ROUTE transaction!");

			setRouteControlInfoForEndRoute(transDTO, rc);

			pdRouteControl.store(rc);
			writeMessage("Stored route: routecontrol ID =  " + rc.getID() + " ReturnTime = " + rc.getReturnTime() + " EndMileage = " + rc.getEndMileage());

			msgError = "Process straight even exchage error ";

			// Runs without settlement, or with settlement when hasPDADelPickUp is on.
			if (!isSettlementActive() || isSettlementActive() && hasPDADelPickUp())
			{
				writeMessage("Start - Processing StraightEvenReturn/Deliveries and PickUps", 6);
				processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(rc);
			}
			//if it is combined route checking for material transport only for main route control
			if (rc.getID() != mainRC.getID() && hasMatTransport())
			{
				processRouteControlContainers(mainRC.getID());
			}
			// msgError was set just before, so a check-in failure is logged with the straight even
			// exchange text.
			createOrUpdateRouteTransactionForRouteCheckIn(msgError, transDTO, rc.getID(), updateRt);

		}
		return msgError;
	}

	// For each route control: sets start time and mileage, may take the device's driving date,
	// records the app's major version and the chosen truck, stores it, and writes the check-in
	// transaction.
	private String processStartRouteTransaction(String appVersion, String msgError, TransactionDTO transDTO, List<RouteControl> routeControlList, boolean updateRt) throws ServerArchipelException
	{

		for (RouteControl rc : routeControlList)
		{
			// The original driving date is kept so it can be restored if the new one clashes.
			Date drivingDate = rc.getDrivingDate();
			writeMessage("For RouteControlID " + rc.getID() + "  process ROUTE_TRANSACTION_START_ROUTE transaction!");

			rc.setStartTime(getTimeValue(transDTO.getLongDate1()));
			rc.setStartMileage(transDTO.getDouble1());

			// The major version is the part before the first dot, e.g. "7.4.2" gives 7. A
			// non-numeric part throws.
			String[] parts = appVersion.split("\\.");

			// The device's driving date is taken only when raChangesRcDrivingDate is 0 and a date
			// was sent.
			if (transDTO.getLongDate2() != null && raChangesRcDrivingDate == 0)
			{
				rc.setDrivingDate(ABSMobileUtils.fromLongLocalDateToDateForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}

			int majorVersionApp = Integer.parseInt(parts[0]);
			rc.setRaandroidversion(majorVersionApp);

			/* set truck from device for start route */
			if (isActiveTrucksOnRA() && transDTO.getString2() != null)
			{
				// The truck is replaced by a new Truck that holds only the code chosen on the
				// device.
				rc.setTruck(new Truck());
				rc.getTruck().setCode(transDTO.getString2());
			}

			msgError = "Storing routecontrol error";

			// Another route control for the same route on the new date means the change is
			// refused. The original date is restored, and the check-in transaction gets an error
			// message.
			boolean existsRouteControl = pdRouteControl.existsDifferentRouteControlForRouteAndDrivingDate(rc.getID(), rc.getRoute().getID(), rc.getDrivingDate());

			if (existsRouteControl)
			{
				rc.setDrivingDate(drivingDate); //save route control with its initial drivingDate
				pdRouteControl.store(rc);
			} else
			{

				pdRouteControl.store(rc);
			}
			writeMessage("Store route: routecontrol ID =  " + rc.getID() + " StartTime = " + rc.getStartTime() + " StartMileage = " + rc.getStartMileage());

			setRouteTransactionInfoForRouteCheckInScreen(msgError, transDTO, rc.getID(), updateRt, existsRouteControl);
		}
		return msgError;
	}

	// Runs the mat carry unit helper's container processing for one route control.
	private void processRouteControlContainers(long routeControlID) throws ServerArchipelException
	{
		RAMobileMatCarryUnit raMobileMatCarryUnit = Main.getBean(RAMobileMatCarryUnit.class);
		raMobileMatCarryUnit.initLogFilePlantAndSettings(getPlant(), getRaLog());
		raMobileMatCarryUnit.versionPDA = versionPDA;
		raMobileMatCarryUnit.setMobileDevice(mobileDevice);
		raMobileMatCarryUnit.processRouteControlContainers(routeControlID);
	}

	// With the check-in screen enabled, updates this route control's existing 101 transaction or
	// creates one. Without an existing transaction the local flag switches to create. Storing
	// errors are logged, not thrown.
	private void createOrUpdateRouteTransactionForRouteCheckIn(String msgError, TransactionDTO transDTO, long routeControlID, boolean updateRt) throws ServerArchipelException
	{
		if (useRouteCheckInScreen)
		{
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(101, routeControlID);

			if (rt == null)
			{
				rt = new RouteTransaction();
				updateRt = false;
			}

			setRouteTransactionInfoForEndRoute(transDTO, rt);

			try
			{
				if (updateRt)
				{
					pdRouteTransaction.store(rt);
				} else
				{
					pdRouteTransaction.create(rt);
				}
			} catch (Exception ex)
			{
				writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_END_ROUTE transactiontype " + msgError, ex);
			}

		}
	}

	// Copies return time, end mileage and expenses from the end-route transaction and updates the
	// truck's mileage. Without settlement the return date is derived: the driving date when the
	// return time is not before the start time, else the next day.
	public void setRouteControlInfoForEndRoute(TransactionDTO transDTO, RouteControl rc) throws ServerArchipelException
	{
		rc.setReturnDate(ABSMobileUtils.fromLongLocalDateTimeToDateForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rc.setReturnTime(getTimeValue(transDTO.getLongDate1()));
		rc.setEndMileage(transDTO.getDouble1());
		setExpensesForEndRoute(transDTO, rc);

		pdTruck.updateTruckMileage(rc.getTruck().getCode(), rc.getPlant().getID(), rc.getEndMileage());

		if (!settlementActive)
		{
			// Example: start 06:00 and return 15:30 keep the driving date; start 22:00 and return
			// 01:30 give the next day.
			if (rc.getReturnTime() != null && ABSDateUtils.compareTimes(rc.getStartTime(), rc.getReturnTime()) <= 0)
			{
				rc.setReturnDate(rc.getDrivingDate());
			} else
			{
				rc.setReturnDate(ABSDateUtils.getDatePlusDays(rc.getDrivingDate(), 1));
			}
		}
		// End route sets pocket PC status 2; marking routes as exported sets 1.
		rc.setPocketPCStatus(2);
		if (hasKNTModuleActive)
		{
			// Under the KNT module the email flag is refreshed at end route: 1 when any stop still
			// needs a PDF, else 0.
			boolean b = pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
			rc.setEmailStatusCNTUsageRPT(b ? 1 : 0);
		}
	}

	// Fills a 101 route transaction from the DTO, approved at once by the current user. double2 to
	// double8 are copied only when sent.
	public void setRouteTransactionInfoForEndRoute(TransactionDTO transDTO, RouteTransaction rt)
	{
		rt.setRouteTransactionType(new RouteTransactionType(101L));
		rt.setRouteControl(new RouteControl(transDTO.getRouteID()));
		rt.setMobileDevice(mobileDevice);
		rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		rt.setImportedTimestamp(LocalDateTime.now());
		rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());

		rt.setApprovalStatus(1);
		rt.setApprovalTimestamp(LocalDateTime.now());
		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		rt.setDoubleValue1(transDTO.getDouble1());

		if (transDTO.getDouble2() != null)
		{
			rt.setDoubleValue2(transDTO.getDouble2());
		}
		if (transDTO.getDouble3() != null)
		{
			rt.setDoubleValue3(transDTO.getDouble3());
		}

		if (transDTO.getDouble4() != null)
		{
			rt.setDoubleValue4(transDTO.getDouble4());
		}

		if (transDTO.getDouble5() != null)
		{
			rt.setDoubleValue5(transDTO.getDouble5());
		}

		if (transDTO.getDouble6() != null)
		{
			rt.setDoubleValue6(transDTO.getDouble6());
		}

		if (transDTO.getDouble7() != null)
		{
			rt.setDoubleValue7(transDTO.getDouble7());
		}

		if (transDTO.getDouble8() != null)
		{
			rt.setDoubleValue8(transDTO.getDouble8());
		}
	}

	// Loads all deliveries and pick-ups of the route, clears the update flag on soil count lines
	// and stores them. It then processes them unless mat transport is on. Errors are logged only,
	// so the end route still completes.
	public void processStraightEvenReturnOrDeliveriesAndPickUpsForEndRoute(RouteControl rc)
	{
		try
		{
			ArrayList<DeliveryOrPickUp> srList = straightEvenReturnProcessing.getAllDeliveriesAndPickUps(rc, -1L, -1L, true, true, false, null);
			removeUpdateFlagForSoilCountLines(srList);

			straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(rc, srList, true);
			if (!hasMatTransport())
			{
				straightEvenReturnProcessing.processDeliveriesAndPickUps(rc, srList, false);
			}

			writeMessage("End - Processing StraightEvenReturn/Deliveries and PickUps", 6);
		} catch (ServerArchipelException ex)
		{
			writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", ex);
		} catch (Exception e)
		{
			writeError("Error on processing StraightEvenReturn/Deliveries and PickUps", e);
		}
	}

	// Maps double2 to double8 to parking, tolls, fuel, repair, food, lodging and voucher amount,
	// each only when sent. A positive long1 (employee ID) and long2 (employee number) mark a
	// relief driver and make that person the route's driver.
	public void setExpensesForEndRoute(TransactionDTO transDTO, RouteControl rc)
	{
		if (transDTO.getDouble2() != null)
			rc.setExpenseparking(transDTO.getDouble2());

		if (transDTO.getDouble3() != null)
			rc.setExpensetolls(transDTO.getDouble3());

		if (transDTO.getDouble4() != null)
			rc.setExpensefuel(transDTO.getDouble4());

		if (transDTO.getDouble5() != null)
			rc.setExpenserepair(transDTO.getDouble5());

		if (transDTO.getDouble6() != null)
			rc.setExpensefood(transDTO.getDouble6());

		if (transDTO.getDouble7() != null)
			rc.setExpenselodging(transDTO.getDouble7());

		if (transDTO.getDouble8() != null)
			rc.setVoucherAmount(transDTO.getDouble8());

		if (transDTO.getLong2() != null && transDTO.getLong2() > 0 && transDTO.getLong1() != null && transDTO.getLong1() > 0)
		{
			rc.setReliefDriver(true);
			Employee e = new Employee(transDTO.getLong1());
			e.setEmployeeNumber(transDTO.getLong2());
			rc.setDriver(e);
		}
	}

	// With the check-in screen enabled, updates or creates the route's 100 transaction with time,
	// mileage, the device's driving date and truck code. When the date change was refused, the
	// errorSaveRouteControl text is stored as the process error message.
	public void setRouteTransactionInfoForRouteCheckInScreen(String msgError, TransactionDTO transDTO, long routeControlID, boolean updateRt, boolean existsRouteControl) throws ServerArchipelException
	{
		if (useRouteCheckInScreen)
		{
			RouteTransaction rt = pdRouteTransaction.getRouteTansactionForRouteControl(100, routeControlID);

			if (rt == null)
			{
				rt = new RouteTransaction();

				updateRt = false;
			}

			rt.setRouteTransactionType(new RouteTransactionType(100L));
			rt.setRouteControl(new RouteControl(routeControlID));
			rt.setMobileDevice(mobileDevice);
			rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
			rt.setImportedTimestamp(LocalDateTime.now());
			rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());

			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(LocalDateTime.now());
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());

			rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, getRAVersion()));
			rt.setDoubleValue1(transDTO.getDouble1());
			if (transDTO.getLongDate2() != null)
			{
				// The device's driving date is stored without a time.
				rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, getRAVersion()));
			}
			rt.setStringValue2(transDTO.getString2());

			if (existsRouteControl)
			{
				rt.setProcessErrorMessage(res.getString("errorSaveRouteControl"));
			}

			try
			{
				if (updateRt)
				{
					pdRouteTransaction.store(rt);
				} else
				{
					pdRouteTransaction.create(rt);
				}
			} catch (Exception ex)
			{
				writeError("Error occurred while creating RouteTransaction for ROUTE_TRANSACTION_START_ROUTE transactiontype " + msgError, ex);
			}
		}
	}


    // Safety transactions. A 102 records a check result on the truck's safety checks and adds a
    // history row. A 103 stores safety remarks on the route control. Any error becomes
    // WebServicesException 999.
    public void processRouteSafetyTransactions(List<TransactionDTO> allRouteSafetyTrans) throws Exception
    {
        if (allRouteSafetyTrans == null || allRouteSafetyTrans.isEmpty())
        {
            writeMessage("No " + "Safety per route Transactions found to import!", 1);
        }
        else
        {
            String msgError = "";
            try
            {
                ListIterator routeTransIt = allRouteSafetyTrans.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START processing " + "Safety per route Transactions ");

                RouteControl rc = null;
                long routeControlID = -1l;
                boolean isOK = false;
                boolean isNeedsMaintaintenance = false;
                SelectionCriteria sc = null;
                while (routeTransIt.hasNext())
                {
                    transDTO = (TransactionDTO) routeTransIt.next();
                    routeControlID = transDTO.getRouteID();
                    rc = new RouteControl(routeControlID);
                    pdRouteControl.loadInfo(rc);
                    switch (transDTO.getType())
                    {
                        case 102:
                            writeMessage("For RouteControlID " + routeControlID + "  process " + "ROUTE_TRANSACTION_SAFETY_CHECK transaction!");

                            String safetyCode = transDTO.getString1();
                            // string3 "Y" means OK and "N" means needs maintenance. Any other
                            // value skips the transaction.
                            isOK = "Y".equals(transDTO.getString3());
                            isNeedsMaintaintenance = "N".equals(transDTO.getString3());

                            if (!isOK && !isNeedsMaintaintenance)
                            {
                                continue;
                            }

                            sc = new SelectionCriteria();
                            // Checks are matched by safety check code, plant and truck code.
                            sc.addCondition("safetycheck_code", 1, safetyCode, 9);
                            sc.addCondition("plant", 1, rc.getPlant().getID(), 9);
                            sc.addCondition("code", 1, rc.getTruck().getCode(), 9);

                            ArrayList safetyChecks = pdSafetyCheckPerTruck.getCollection(sc);

                            if (safetyChecks != null && !safetyChecks.isEmpty())
                            {
                                for (Iterator it2 = safetyChecks.iterator(); it2.hasNext(); )
                                {
                                    SafetyCheckPerTruck sct = (SafetyCheckPerTruck) it2.next();
                                    // The last check date becomes the driving date, which resets
                                    // the due calculation in exportSafetyChecksPerRoute.
                                    sct.setLastCheckDate(rc.getDrivingDate());
                                    
                                    msgError = "Storing safety check per truck error ";
                                    pdSafetyCheckPerTruck.storeSafetyCheckPerTruck(sct.getTruck().getID(), sct);

                                    SafetyCheckHistory sch = new SafetyCheckHistory();
                                    sch.setCheckDate(rc.getDrivingDate());
                                    sch.setTruck(sct.getTruck());
                                    sch.setSafetyCheck(sct.getSafetyCheck());
                                    sch.setNeedsMaintenance(isNeedsMaintaintenance);

                                    msgError = "Creating safety check history error ";
                                    pdSafetyCheckHistory.create(sch);
                                }
                            }


                            break;
                        case 103:
                            writeMessage("For RouteControlID " + routeControlID + "  process " + "ROUTE_TRANSACTION_REMARKS transaction!");
                            rc.setSafetyRemarks(transDTO.getString1());
                            msgError = "Storing routecontrol error ";
                            pdRouteControl.store(rc);
                            break;
                        default:
                            break;
                    }
                }

            }
            catch (Exception e)
            {
                writeError("Error occurred on upload while processing " + "Safety per route Transactions. " + msgError, e);
                throw new WebServicesException("999");
            }
            finally
            {
                writeMessage("END processing " + "Safety per route Transactions");
            }
        }
    }
    
    // Stores each stop transaction as a route transaction with process status 0, so
    // processStopTransactions later finds it among the unprocessed 200 to 299 types. A failing
    // create is logged and the rest continue; other errors become WebServicesException 999.
    private void storeStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException
    {
        if (allStopTransDTO == null || allStopTransDTO.isEmpty())
        {
            writeMessage("No " + "Stop Transactions found to import!");
        }
        else
        {
            try
            {
                ListIterator stopTransIt = allStopTransDTO.listIterator();
                TransactionDTO transDTO = null;

                writeMessage("START Storing " + "Stop Transactions ");

                while (stopTransIt.hasNext())
                {
                    transDTO = (TransactionDTO) stopTransIt.next();

                    RouteTransaction rt = new RouteTransaction();

                    rt.setRouteTransactionType(new RouteTransactionType(transDTO.getType().intValue()));
                    rt.setRouteControl(new RouteControl(transDTO.getRouteID().longValue()));
                    rt.setMobileDevice(mobileDevice);
                    if (transDTO.getStopID() != null)
                    {
                        rt.setStop(new Stop(transDTO.getStopID().longValue()));
                    }

                    // A customer link is set only for a positive customer ID.
                    if (transDTO.getCustomerID() != null && transDTO.getCustomerID().longValue() > 0)
                    {
                        rt.setCustomerLink(new CustomerLink(transDTO.getCustomerID().longValue()));
                    }

                    rt.setCreationSystemUserID(transDTO.getCreationSystemUserID());
                    rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getCreationTimestamp(), MobileAppCode.RA, this.getRAVersion()));
                    rt.setImportedTimestamp(LocalDateTime.now());
                    rt.setDeviceTransaction_ID(transDTO.getTransactionDtoID());
                    rt.setApprovalStatus(1);
                    rt.setApprovalTimestamp(LocalDateTime.now());
                    rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
                    rt.setProcessStatus(0);

                    // A reason code is set only for a positive reason code ID.
                    if (transDTO.getReasonCodeID() != null && transDTO.getReasonCodeID().longValue() > 0l)
                    {
                        rt.setReasonCode(new ReasonCode(transDTO.getReasonCodeID().longValue()));
                    }

                    if (transDTO.getLong1() != null)
                    {
                        rt.setNumberValue1(transDTO.getLong1());
                    }
                    if (transDTO.getLong2() != null)
                    {
                        rt.setNumberValue2(transDTO.getLong2());
                    }
                    if (transDTO.getLong3() != null)
                    {
                        rt.setNumberValue3(transDTO.getLong3());
                    }
                    if (transDTO.getLong4() != null)
                    {
                        rt.setNumberValue4(transDTO.getLong4());
                    }
                    if (transDTO.getLong5() != null)
                    {
                        rt.setNumberValue5(transDTO.getLong5());
                    }
                    if (transDTO.getLong6() != null)
                    {
                        rt.setNumberValue6(transDTO.getLong6());
                    }
                    if (transDTO.getLong7() != null)
                    {
                        rt.setNumberValue7(transDTO.getLong7());
                    }
                    if (transDTO.getLong8() != null)
                    {
                        rt.setNumberValue8(transDTO.getLong8());
                    }
                    if (transDTO.getLong9() != null)
                    {
                        rt.setNumberValue9(transDTO.getLong9());
                    }
                    if (transDTO.getLong10() != null)
                    {
                        rt.setNumberValue10(transDTO.getLong10());
                    }

                    if (transDTO.getLongDate1() != null)
                    {
                        rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, this.getRAVersion()));
                    }
                    
                    if (transDTO.getLongDate2() != null)
                    {
                        rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate2(), MobileAppCode.RA, this.getRAVersion()));
                    }
                    
                    if (transDTO.getLongDate3() != null)
                    {
                        rt.setDateValue3(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate3(), MobileAppCode.RA, this.getRAVersion()));
                    }

                    if (transDTO.getLongDate4() != null)
                    {
                        rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate4(), MobileAppCode.RA, this.getRAVersion()));
                    }

                    if (transDTO.getLongDate5() != null)
                    {
                        rt.setDateValue5(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate5(), MobileAppCode.RA, this.getRAVersion()));
                    }

                    setDoubleValuesForRouteTransaction(transDTO, rt);

                    // type 205 does not take over the first string
                    if (transDTO.getType().intValue() != 205)
                    {
                        rt.setStringValue1(transDTO.getString1());
                    }

                    rt.setStringValue2(transDTO.getString2());
                    rt.setStringValue3(transDTO.getString3());
                    rt.setStringValue4(transDTO.getString4());
                    rt.setStringValue5(transDTO.getString5());
                    rt.setStringValue6(transDTO.getString6());
                    rt.setStringValue7(transDTO.getString7());
                    rt.setStringValue8(transDTO.getString8());
                    rt.setStringValue9(transDTO.getString9());
                    rt.setStringValue10(transDTO.getString10());

                    // processStopTransactions reads arrival and departure times from this fourth
                    // date value.
                    if (transDTO.getType().intValue() >= 200
                            && transDTO.getType().intValue() <= 202)
                    {// types 200 to 202 keep the first date in the fourth date value
                        rt.setDateValue4(ABSMobileUtils.fromLongToLocalDateTimeForMobile(transDTO.getLongDate1(), MobileAppCode.RA, this.getRAVersion()));
                    } 

                    // Images arrive as Base64 text and are stored as bytes.
                    if (transDTO.getImageSignature() != null)
                    {
                        rt.setSignatureImage(Base64.getDecoder().decode(transDTO.getImageSignature()));
                    }
                    
                    if (transDTO.getImage1() != null)
                    {
                        rt.setImage1(Base64.getDecoder().decode(transDTO.getImage1()));
                    }

                    try
                    {
                        pdRouteTransaction.create(rt);
                    }
                    catch (Exception ex)
                    {//error in storing exception so that other transactions among the list will be proccessed
                        writeError("Error occurred while creating RouteTransaction for transactiontype " + transDTO.getType().intValue(), ex);
                    }
                }

            }
            catch (RuntimeException re)
            {
                writeError("Error while " + "Storing Stop Transactions", re);
                throw new WebServicesException("999");
            }
            catch (Exception e)
            {
                writeError("Error while " + "Storing Stop Transactions", e);
                throw new WebServicesException("999");
            }
            finally
            {
                writeMessage("END Storing " + "Stop Transactions ");
            }
        }
    }

    // Creates contact persons from unprocessed 214 transactions. The customer comes from the link
    // or the stop, the function from numberValue3, and the number is one above the customer's
    // last, or 1. The new ID goes into numberValue1 and the transaction is marked processed (2).
    // Afterwards, each stop transaction's route gets its transactions updated for newly added
    // persons.
    private void processNewContactPersonTransactions(List<TransactionDTO> allStopTransDTO, List<Long> routeControlIDs)
    {
        ArrayList approvedNewContactPersTransactions = null;
        try
        {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("routeTransactionType", 1, Long.valueOf(214L), 9);
            sc.addCondition("processedStatus", 1, Long.valueOf(0L), 9);
            // Without route IDs no route filter is added, so unprocessed 214s of all routes
            // qualify.
            if (!routeControlIDs.isEmpty())
            {
                sc.addCondition("ROUTECONTROL_ID", 17, routeControlIDs, 9);
            }
            approvedNewContactPersTransactions = pdRouteTransaction.getCollection(sc);
        }
        catch (Exception e)
        {
            writeError("Error retrieving route transaction for new contact persons");
        }

        if (approvedNewContactPersTransactions != null && !approvedNewContactPersTransactions.isEmpty())
        {
            Iterator itr = approvedNewContactPersTransactions.iterator();
            RouteTransaction routeTrans = null;
            while (itr.hasNext())
            {
                routeTrans = (RouteTransaction) itr.next();
                Stop stop = null;
                Customer customer = null;
                ContactPersonFunction contactPersonFunction = null;
                try
                {
                    if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0l)
                    {
                        customer = new Customer(routeTrans.getCustomerLink().getID());
                    }
                    else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0l)
                    {
                        stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
                        customer = stop.getCustomer();
                    }

                    contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
                    pdContactPersonFunction.loadInfo(contactPersonFunction);
                }
                catch (Exception e)
                {
                    writeError("Error retrieving info for new contactperson " + routeTrans.getStringValue1());
                }
                
                try
                {
                    ContactPerson contactPerson = new ContactPerson();
                    contactPerson.setCustomer(customer);
                    ContactPerson lastContactPerson = pdContactPerson.getLastContactPersonForCustomer(customer.getID());
                    
                    if (lastContactPerson != null)
                    {
                        // Example: a customer whose last contact person number is 4 gets number 5.
                        contactPerson.setContactPersonNumber(lastContactPerson.getContactPersonNumber() + 1);
                    }
                    else
                    {
                        contactPerson.setContactPersonNumber(1);
                    }
                    
                    contactPerson.setContactPersonFunction(contactPersonFunction);
                    contactPerson.setName(routeTrans.getStringValue1());
                    contactPerson.setPhone(routeTrans.getStringValue2());
                    contactPerson.setMobilePhone(routeTrans.getStringValue3());
                    contactPerson.setEMail(routeTrans.getStringValue4());
                    contactPerson.setInvoiceContactPerson(false);
                    contactPerson.setActive(true);
                    pdContactPerson.create(contactPerson);
                    
                    routeTrans.setNumberValue1(contactPerson.getID());
                    routeTrans.setProcessStatus(2);
                    pdRouteTransaction.updateRouteTransaction(routeTrans);
                }
                catch (Exception e)
                {
                    writeError("Error creating new Contact Person for " + (stop != null ? "stopID " + stop.getID()
                            : "customerID" + (customer != null ? String.valueOf(customer.getID()) : "null")), e);
                }
            }
        }

        try
        {
            if (allStopTransDTO != null)
            {
                ListIterator stopTransIt = allStopTransDTO.listIterator();
                TransactionDTO transDTO = null;
                while (stopTransIt.hasNext())
                {
                    transDTO = (TransactionDTO) stopTransIt.next();
                    // Called once per stop transaction, so a route with several transactions is
                    // updated several times.
                    pdRouteTransaction.UpdateTransactionsForNewlyAddedPerson(transDTO.getRouteID());
                }
            }
        }
        catch (Exception e)
        {
            writeError("Error finding replacement person id ", e);
        }
    }


	// Processes a batch of stop transactions. It stores them, creates new contact persons, runs
	// proof of visit and delivery signatures, then applies every unprocessed 200 to 299
	// transaction of the batch's routes to stops, contacts, contact persons and images. GPS
	// changes run first and container unload/pick-up last, in device order. Each applied
	// transaction is marked processed (2).
	private void processStopTransactions(List<TransactionDTO> allStopTransDTO) throws WebServicesException {
		List<Long> routeControlIDs = new ArrayList<>();
		if (allStopTransDTO != null) {
			routeControlIDs = allStopTransDTO
					.stream()
					.map(TransactionDTO::getRouteID)
					.distinct()
					.collect(Collectors.toList());
		}
		// Storing must come first, because the later steps read the stored route transactions.
		storeStopTransactions(allStopTransDTO);
		processNewContactPersonTransactions(allStopTransDTO, routeControlIDs);
		RAMobileProofOfVisit raMobileProofOfVisit = Main.getBean(RAMobileProofOfVisit.class);
		raMobileProofOfVisit.processPovTransactions(routeControlIDs);
		processStopDeliverySignatureTransaction(routeControlIDs);
		ArrayList<RouteTransaction> approvedRouteTransactions = null;
		ArrayList<RouteTransaction> unloadAndPickupCartTransactions = new ArrayList<>();
		List<RouteTransaction> gpsTransactions = new ArrayList<>();
		// get unprocessed stop transactions (types 200..299) of the received routes
		try {
			// Unprocessed (0) transactions with a type between 200 and 299, limited to the batch's
			// routes when there are any.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("processedStatus", 1, 
					Long.valueOf(0L), 9);
			sc.addCondition("routeTransactionType", 4, 
					Long.valueOf(200L), 9);
			sc.addCondition("routeTransactionType", 5, 
					Long.valueOf(200L + 99L), 9);
			if (!routeControlIDs.isEmpty()) {
			sc.addCondition("ROUTECONTROL_ID", 17, 
					routeControlIDs, 9);
			}
			approvedRouteTransactions = (ArrayList<RouteTransaction>)pdRouteTransaction.getCollection(sc);
		}
		catch (Exception e) {
			writeError("Error retrieving stop transaction", e);
		}

		if (approvedRouteTransactions == null || approvedRouteTransactions.isEmpty()) {
			writeMessage("No Stop Transactions found to import!");
			return;
		}

		// Go through all approved stop transactions.
		// process every route transaction according to its type.
		BusinessUnit mobileDeviceBU = (BusinessUnit)session.getCurrentBusinessUnit();
		// The device's business unit was saved just before, because each stop below switches the
		// session to its own unit; it is restored after the loop.
		try {
			// GPS coordinate changes (type 209) are processed first and separately
			Iterator<RouteTransaction> itr = approvedRouteTransactions.iterator();
			// GPS changes are taken out of the list and applied before all others.
			while (itr.hasNext()) {
				RouteTransaction routeTransaction = itr.next();
				if (routeTransaction.getRouteTransactionType().getID() == 209L) {
					gpsTransactions.add(routeTransaction);
					itr.remove();
				}
			}			
			processGPSTransactions(gpsTransactions);
			itr = approvedRouteTransactions.iterator();
			RouteTransaction routeTrans;
			Stop stop = new Stop();
			Customer customer = new Customer();
			long stopID = 0L;
			while (itr.hasNext()) {
				routeTrans = itr.next();

				// get the customer and stop info. First select them from database
				if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
					// A customer link takes precedence over the stop when choosing the customer.
					customer.setID(routeTrans.getCustomerLink().getID());
				} else if ((routeTrans.getStop() != null) && (routeTrans.getStop().getID() > 0)) {
					stop = routeTrans.getStop();
					pdStop.loadInfo(stop);
					stopID = stop.getID();
					customer = stop.getCustomer();
				}
				pdCustomer.loadInfo(customer);

				BusinessUnit stopBU = pdBusinessUnit.getBusinessUnitOfStop(stop.getID());
				// Only after a stop has been loaded does the session switch to that stop's
				// business unit, with this plant set on it.
				if (stopID != 0) {
					session.setBusinessUnit(stopBU);
					if (session.getCurrentBusinessUnit() != null)
						session.getCurrentBusinessUnit().setPlant(plant);
				}

				SysUserProfile sysUserProfile = null;
				try {
					// The sending user is loaded when the transaction has a user ID. Errors leave
					// it null.
					if (routeTrans.getSystemUserID() > 0) {
						sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
						pdSYSUser.loadInfo(sysUserProfile);
					}
				}
				catch (Exception e) {
					writeError("Error loading System User: "+routeTrans.getSystemUserID(), e);
				}

				RouteTransactionType routeTransactionType = routeTrans.getRouteTransactionType();
				// The type is loaded before the switch dispatches on its ID.
				pdRouteTransactionType.load(routeTransactionType);
				switch ((int)routeTransactionType.getID()) {
					// arrive at stop
					case 200:
					{
						writeMessage("For stop nr "+stop.getStopNumber()+", stopID "+stop.getID()+"  process STOP_TRANSACTION_ARRIVE_AT_STOP transaction!", 1);
						// Arrival time comes from dateValue4, which storeStopTransactions filled
						// from the device's first date; travel minutes come from numberValue1.
						stop.setArrivalTime(Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
						stop.setTravelMinutes((int)routeTrans.getNumberValue1());
						// Clearing the reason code undoes an earlier undeliverable mark.
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						storeStopGPSData(stop, 1, routeTrans);
						writeMessage("Store stop: stop ID =  "+stopID+" ArrivalTime = "+stop.getArrivalTime()+" TravelMinutes = "+stop.getTravelMinutes(), 1);
					}
					break;

					// depart from stop
					case 201:
					{
						writeMessage("For stop nr "+stop.getStopNumber()+ " stopID "+stop.getID()+"  process STOP_TRANSACTION_DEPART_FROM_STOP transaction!", 1);
						stop.setDepartureTime(Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
						stop.setVisitMinutes((int)routeTrans.getNumberValue1());
						stop.setReasonCode(null);
						pdStop.storeInfo(stop);
						storeStopGPSData(stop, 2, routeTrans);
						writeMessage("Store stop: stopID =  "+stopID+" DepartureTime = "+stop.getDepartureTime()+" VisitMinutes = "+stop.getVisitMinutes(), 1);
					}
					break;


					// stop undeliverable
					case 202:
					{
						writeMessage("Process Undeliverable: stopID =  "+stopID+" ReasonCodeID = "+((stop.getReasonCode()!=null)? stop.getReasonCode().getID() : "-1"), 1);
						// Undeliverable: arrival and departure get the same time, visit minutes
						// become 0, and the reason code comes from the transaction.
						stop.setArrivalTime(Time.valueOf(routeTrans.getDateValue4().toLocalTime()));
						stop.setDepartureTime(stop.getArrivalTime());
						stop.setTravelMinutes((int)routeTrans.getNumberValue1());
						stop.setVisitMinutes(0);
						stop.setReasonCode(routeTrans.getReasonCode());
						if(hasKNTModuleActive) stop.setEmailStatusCNTUsageRpt(0);
						pdStop.storeInfo(stop);
						storeStopGPSData(stop, 3, routeTrans);
						// modify Invoices also
						makeInvoicesLinkedToStopUndeliverable(stop);
						// Without settlement, the stop's packing notes are cancelled and its
						// straight even return is updated.
						if(!isSettlementActive()){
							pdPackingNote.updatePackingNotesForCancelStop(stop.getID());
							pdStraightEvenReturn.updateStraightEvenReturnForUndeliverableStop(stop.getID());
						}
						writeMessage("Store stopID =  "+stopID+" ArrivalTime=DepartureTime = "+stop.getArrivalTime()+" ReasonCodeID = "+((stop.getReasonCode()!=null)? stop.getReasonCode().getID() : "-1"), 1);
					}
					break;

					case 203:
					case 208:
					case 217:
					{
						// Types 203, 208 and 217 change stop numbers; processMoveStopTransactions
						// decides which records each one updates.
						processMoveStopTransactions(routeTrans, stop, customer);
					}
					break;

					case 204: 
					{
						processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile);
					}
					break; 

					case 205:
					{
						processUpdateExistingContactMessageTransaction(routeTrans, stopID, sysUserProfile);
					}
					break;
					
					// container unload / pick up, processed after all other transactions
					case 212:
					case 213:
					{
						// Unload and pick-up scans are collected here and applied after the loop
						// in creation order.
						unloadAndPickupCartTransactions.add(routeTrans);
					}
					break;

					// update contact person info
					case 215:
					{
						try {
							ContactPerson contactPerson;
							ContactPersonFunction contactPersonFunction = null;
							//Load Contact Person
							try {
								// A loading failure breaks out of the case. The transaction is
								// still marked processed below.
								contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
							}
							catch (Exception e) {
								writeError("Error loading Contact Person info for ContactPersonID " + routeTrans.getNumberValue1(), e);
								break;
							}
							//Load Contact Person Function
							try {
								contactPersonFunction = new ContactPersonFunction(routeTrans.getNumberValue3());
								pdContactPersonFunction.load(contactPersonFunction);
							}
							catch (Exception e) {
								writeError("Error loading info for ContactPersonFunctionID " + routeTrans.getNumberValue3(), e);
								break;
							}
							contactPerson.setName(routeTrans.getStringValue1());
							contactPerson.setPhone(routeTrans.getStringValue2());
							contactPerson.setMobilePhone(routeTrans.getStringValue3());
							contactPerson.setEMail(routeTrans.getStringValue4());
							contactPerson.setContactPersonFunction(contactPersonFunction);
							pdContactPerson.store(contactPerson);
						}
						catch (Exception e) {
							writeError("Error updating contact Person for stopID " + stopID, e);
						}
					}
					break;
					
					// replaced contact person: move its references to the replacing person
					case 216:
					{
						try {
							// References to the person in numberValue1 are moved to numberValue3
							// in contacts, contracts, customer contracts, cost centers, customers,
							// delivery points, departments, route stops and stops. The old person
							// is then deactivated.
							if (routeTrans.getNumberValue1() > 0) {
								ContactPerson contactPerson = new ContactPerson(routeTrans.getNumberValue1());
								pdContactPerson.load(contactPerson);
								pdContact.updateContactForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContract.updateContractForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdContractsPerCustomer.updateContractsPerCustForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCostCenter.updateCostCenterForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdCustomer.updateCustomerForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDeliveryPoint.updateDeliveryPointForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdDepartment.updateDepartmentsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdRouteStop.updateRouteStopForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								pdStop.updateStopsForReplacedPerson(contactPerson.getID(), routeTrans.getNumberValue3());
								//set contact person as InActive (removed)
								contactPerson.setActive(false);
								pdContactPerson.store(contactPerson);
							}
						}
						catch (Exception e) {
							writeError("Error updating contact for stopID "+stopID, e);
						}
					}
					break;

					case 221:
					{
						writeMessage("For delivery point id "+(routeTrans.getNumberValue1())+" process STOP_TRANSACTION_ADD_DELIVERY_POINT_IMAGE transaction!", 1);
						processAddDeliveryPointImageTransaction(routeTrans);
					}
					break;

					case 222:
					{
						writeMessage("For delivery point id "+(routeTrans.getNumberValue1())+" process STOP_TRANSACTION_DELETE_DELIVERY_POINT_IMAGE transaction!", 1);
						processDeleteDeliveryPointImageTransaction(routeTrans);
					}
					break;
				}

				// set processStatus on the route transaction to processed
				routeTrans.setProcessStatus(2);
				// Stored after the switch, so values a case wrote into the transaction, such as a
				// new contact or image ID, are saved too.
				pdRouteTransaction.updateRouteTransaction(routeTrans);

			}

			// Sorted by PDA creation time ascending, so an unload and a later pick-up of the same
			// container apply in scan order.
			Collections.sort(unloadAndPickupCartTransactions, (o1, o2) -> {
				if (null != o1 && null != o2) {
					return o1.getPdaCreationTimestamp().isAfter(o2.getPdaCreationTimestamp()) ? 1 : -1;
				} else {
					return 0;
				}
			});
			
			// Anything other than 212 is handled as a pick-up.
			for (RouteTransaction rt : unloadAndPickupCartTransactions) {
				if (212L == rt.getRouteTransactionType().getID()) {
					processContainerTransactionUnload(rt, rt.getStop().getID());
				} else {
					processContainerTransactionPickUp(rt, rt.getStop().getID());		
				}
			}
			
			session.setBusinessUnit(mobileDeviceBU);
		}
		catch (RuntimeException re) {
			writeError("Error while processing Stop Transactions", re);
			throw new WebServicesException("999");
		}
		catch (Exception e) {
			writeError("Error while processing Stop Transactions", e);
			throw new WebServicesException("999");
		}
		finally {
			writeMessage("END processing Stop Transactions ");
		}
	}

	// Loads each GPS transaction's stop and applies the new coordinates to its delivery point or
	// customer.
	private void processGPSTransactions(List<RouteTransaction> gpsTransactions) throws ServerArchipelException {
		for (RouteTransaction routeTransaction : gpsTransactions) {
			Stop stop = routeTransaction.getStop();
			pdStop.loadStopForGPSTransactions(stop);
			writeMessage("For stop nr "+ stop.getStopNumber()+" stopID "+ stop.getID()+"  process STOP_TRANSACTION_CHANGE_GPS_COORDINATES transaction!", 1);
			processStopChangeGPSCoordinatesTrans(routeTransaction, stop, stop.getCustomer().getID());
		}

	}

	// Applies a 205 transaction to the existing contact in numberValue5: stop, user, resolution,
	// status, in-progress data, an optional follow-up note and the contact person. Errors are
	// logged, and then the contact is not stored.
	private void processUpdateExistingContactMessageTransaction(RouteTransaction routeTrans, long stopID, SysUserProfile sysUserProfile) {
		try {
			Contact contact = new Contact(routeTrans.getNumberValue5());
			pdContact.loadInfo(contact);
			contact.setStop(routeTrans.getStop());
			contact.setSystemUserID(routeTrans.getSystemUserID());
			// A resolution of 0 or -1 clears it.
			contact.setContactResolution(routeTrans.getNumberValue4()==0 || routeTrans.getNumberValue4()==-1?null:new ContactResolution(routeTrans.getNumberValue4()));
			// The status comes from numberValue6: 2 or 3 gives 3. A value of 4 gives 4 when
			// contactStatuses is 1, else 6 with close data. Other values keep the status.
			if (routeTrans.getNumberValue6() == 3 || routeTrans.getNumberValue6() == 2) {
				contact.setStatus(3);
			} else if (routeTrans.getNumberValue6() == 4) {
				if (contactStatuses == 1) {
					contact.setStatus(4);
					contact.setCompletedDate(routeTrans.getTimestamp());
					contact.setCompletedByUser(sysUserProfile);
					contact.setCompletedByUserName(sysUserProfile.getFullName());
					// Completing a contact with no follow-up user and the ABS max date as
					// follow-up date gives it the default resolution.
					if (contact.getFollowUpByUser() == null && contact.getFollowUpDate() != null && ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(contact.getFollowUpDate()), ABSDateUtils.getABSMaxDate()) == 0) {
						contact.setContactResolution(pdContactResolution.getDefaultContactResolution());
					}
				} else {
					contact.setStatus(6);
					contact.setCloseDate(routeTrans.getTimestamp());
					contact.setClosedByUser(sysUserProfile);
					contact.setClosedByUserName(sysUserProfile.getFullName());
				}
			}

			// In-progress data is set on every update, also when the contact is completed or
			// closed.
			contact.setInProgressDate(routeTrans.getTimestamp());
			contact.setInProgressByUser(sysUserProfile);
			contact.setInProgressByUserName(sysUserProfile.getFullName());
			// A note in stringValue2 is appended after the existing notes are loaded, so the store
			// keeps them.
			if (routeTrans.getStringValue2() != null) {
				contact.setFollowUpNotesList(pdContactFollowUpNote.loadAll(contact.getID()));
				createFollowUpNote(routeTrans, sysUserProfile, contact);
			}

			// A positive numberValue1 sets the contact person.
			if (routeTrans.getNumberValue1() > 0) {
				contact.setContactPerson(new ContactPerson(routeTrans.getNumberValue1()));
				pdContactPerson.loadInfo(contact.getContactPerson());
			}

			pdContact.store(contact);
		}
		catch (Exception e) {
			writeError("Error updating contact for stopID "+stopID, e);
		}
	}

	// Builds a follow-up note from the transaction, stamped with the PDA creation time and the
	// user and flagged 'I', and appends it to the contact's note list.
	private void createFollowUpNote(RouteTransaction routeTrans, SysUserProfile sysUserProfile, Contact contact) {
		ContactFollowUpNote contactFollowUpNote = new ContactFollowUpNote();
		contactFollowUpNote.setContact(contact);
		contactFollowUpNote.setCreationTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
		contactFollowUpNote.setCreatedByUserFullName(sysUserProfile.getFullName());
		contactFollowUpNote.setCreatedByUserName(sysUserProfile.getName());
		contactFollowUpNote.setCreatedByUserID(sysUserProfile.getID());
		contactFollowUpNote.setNote(routeTrans.getStringValue2());
		contactFollowUpNote.setSystemUserID(sysUserProfile.getID());
		contactFollowUpNote.setSystemUserName(sysUserProfile.getName());
		contactFollowUpNote.setTimestamp(routeTrans.getTimestamp());
		contactFollowUpNote.setDbFlag('I');
		contact.getFollowUpNotesList().add(contactFollowUpNote);
	}

	// True only under the AUS module, when the invoice header is locked and auto-settled on RA.
	// Such headers keep their adjustment reason.
	private boolean isInvoiceHeaderLocked(long invoiceHeaderID)throws Exception{
		return hasAUSCustomModule && pdInvoiceHeader.isInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeaderID);
	}

	// Marks the stop's invoices undelivered. Headers whose status equals the settled status are
	// skipped. The others get the stop's reason code, unless locked, and zero pay-this, cash
	// collected and plus/minus adjustments. Errors are logged and rethrown, which aborts stop
	// processing.
	private void makeInvoicesLinkedToStopUndeliverable(Stop stop) throws Exception{
		try{
			// Status IDs are resolved from the cache by code and session locale.
			long statusInvoiceCancelled = appServerCache.getStatusID("IN","3",session.getLocale());
			long statusSettledInvoiceID = appServerCache.getStatusID("IN","2",session.getLocale());
			Status statusSettledInvoice = new Status(statusSettledInvoiceID);

			// The first status ID is passed to the invoice query for the stop.
			ArrayList invoices	= pdInvoiceHeader.getInvoicesForPDAStop(stop, statusInvoiceCancelled);
			if (invoices != null && !invoices.isEmpty()){
				Iterator itInvoices = invoices.iterator();
				InvoiceHeader ih = null;
				while(itInvoices.hasNext()) {
					ih = (InvoiceHeader)itInvoices.next();	
					pdInvoiceHeader.loadInfo(ih);

					if (ih.getStatus().equals(statusSettledInvoice)) {
						writeMessage("Invoice header is already settled, import is not done for it !! "+ih.getInvoiceNumber());
						continue;
					}					
					// The stop's reason code becomes the invoice's adjustment reason.
					if(!isInvoiceHeaderLocked(ih.getID())) ih.setAdjustmentReason(new ReasonCode(stop.getReasonCode().getID()));
					// this invoice is undelivered, settle amount = 0
					ih.setPayThisAmount(0.0);
					// cash collected = 0
					ih.setCashCollected(0.0);
					ih.setTotalPlusAdjustment(0.0);
					ih.setTotalMinusAdjustment(0.0);	
					pdInvoiceHeader.storeInfo(ih);
				}	
			}

		} catch(Exception ex){
			writeError("Error while making Invoice Undelivered for Invoice for stopID="+stop.getID(), ex);
			throw ex;
		}		
	}

	// Stores the app version (null becomes an empty string) and the load start time, clears the
	// initial-load flag, and locks the device record before storing. Without a device nothing
	// happens.
	protected void updateMobileDevice(String versionPDA) throws ServerArchipelException {
		if (versionPDA == null) {
			versionPDA = "";
		}

		if (mobileDevice == null) {
			return;
		}

		// The version is written only when it changed.
		if (mobileDevice.getRouteAssistantVersion() == null || !mobileDevice.getRouteAssistantVersion().equals(versionPDA)) {
			mobileDevice.setRouteAssistantVersion(versionPDA);
		}

		mobileDevice.setInitialLoadRequired(false);
		mobileDevice.setLastLoadStartTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
		//put a lock on mobile device
		pdMobileDevice.lockMobileDeviceRecord(mobileDevice);
		// The lock is taken before the store, so a record held elsewhere fails before anything is
		// written.
		pdMobileDevice.storeInfo(mobileDevice);
	}

	// Exports all container types plus a final entry with ID 0 and the localized "unknown"
	// description, so the device always has at least that entry. Load errors are ignored and then
	// only the extra entry is sent.
	public ArrayList<ContainerTypeDTO> exportAllContainerTypesData() {
		ArrayList<ContainerTypeDTO> containerTypeDTOList = new ArrayList<>();
		ArrayList containerTypes = new ArrayList();
		try {
			containerTypes = pdContainerType.getCollection(null);
		} catch (Exception e) {
		}
		ContainerTypeDTO containerDTO = null;
		for (ContainerType ct : (ArrayList<ContainerType>)containerTypes) {
			containerDTO = new ContainerTypeDTO();
			containerDTO.setID(ct.getID());
			containerDTO.setDescription(getDescriptionToExport(ct,session.getCurrentLanguage()));
			containerTypeDTOList.add(containerDTO);
		}
		containerDTO = new ContainerTypeDTO();
		containerDTO.setID(0L);
		containerDTO.setDescription(res.getString("descriptionUnknown"));
		containerTypeDTOList.add(containerDTO);
		return containerTypeDTOList;
	}

	// Gathers the containers of each loaded route control. It needs routeControlList from
	// exportAllRoutesData; without it the list stays empty. Errors are logged.
	public ArrayList<ContainerDTO> exportAllContainerData() {
		ArrayList<ContainerDTO> allContainers = new ArrayList<>();
		ArrayList containers = null;
		try {
			if(routeControlList != null) {
				for(RouteControl rc: routeControlList) {
					containers = pdContainer.getContainersForRAExport(rc.getID());
					if(containers != null) allContainers.addAll(containers);
				}

			}
		}
		catch (Exception ex) {
			writeError(ex.getMessage(), ex);
		}

		return allContainers;
	}

	// Exports contact categories with ID, code, default flag and description in the session
	// language. Load errors are ignored and give an empty list.
	public ArrayList<ContactCategoryDTO> exportAllContactCategoriesData() {
		ArrayList<ContactCategoryDTO> contactCategoryDTOList = new ArrayList<ContactCategoryDTO>();
		ArrayList contactCategories = new ArrayList();
		try {
			contactCategories = pdContactCategory.getCollection(null);
		} catch (Exception e) {
		}
		ContactCategoryDTO contactCategoryDTO = null;
		for (ContactCategory cc : (ArrayList<ContactCategory>)contactCategories) {
			contactCategoryDTO = new ContactCategoryDTO();
			contactCategoryDTO.setContactCategory_ID(cc.getID());
			contactCategoryDTO.setCode(cc.getCode());
			contactCategoryDTO.setDefault(cc.isDefaultContactCategory());
			contactCategoryDTO.setDescription(getDescriptionToExport(cc,session.getCurrentLanguage()));
			contactCategoryDTOList.add(contactCategoryDTO);
		}
		return contactCategoryDTOList;
	}



    // Exports contact causes with ID, code, default flag and description. Load errors give an
    // empty list.
    public ArrayList<ContactCauseDTO> exportAllContactCausesData() {
        final ArrayList<ContactCauseDTO> contactCauseDTOList = new ArrayList<>();
        ArrayList contactCauses = new ArrayList();
        try {
            contactCauses = pdContactCause.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactCauseDTO contactCauseDTO = null;
        for (final Iterator it = contactCauses.iterator(); it.hasNext(); ) {

            final ContactCause cc = (ContactCause) it.next();
            contactCauseDTO = new ContactCauseDTO();
            contactCauseDTO.setContactCause_ID(cc.getID());
            contactCauseDTO.setCode(cc.getCode());
            contactCauseDTO.setDefault(cc.isDefaultCause());
            contactCauseDTO.setDescription(getDescriptionToExport(cc, session.getCurrentLanguage()));
            contactCauseDTOList.add(contactCauseDTO);
        }

        return contactCauseDTOList;
    }

    // Exports contact resolutions with ID, code, default flag and description. Load errors give an
    // empty list.
    public ArrayList<ContactResolutionDTO> exportAllContactResolutionsData() {
        final ArrayList<ContactResolutionDTO> contactResolutionDTOList = new ArrayList<>();
        ArrayList contactResolutions = new ArrayList();
        try {
            contactResolutions = pdContactResolution.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactResolutionDTO contactResolutionDTO = null;
        for (final Iterator it = contactResolutions.iterator(); it.hasNext(); ) {

            final ContactResolution cr = (ContactResolution) it.next();
            contactResolutionDTO = new ContactResolutionDTO();
            contactResolutionDTO.setContactResolution_ID(cr.getID());
            contactResolutionDTO.setCode(cr.getCode());
            contactResolutionDTO.setDefault(cr.isDefaultResolution());
            contactResolutionDTO.setDescription(getDescriptionToExport(cr, session.getCurrentLanguage()));
            contactResolutionDTOList.add(contactResolutionDTO);
        }

        return contactResolutionDTOList;
    }

    // Exports contact person functions with ID, code and description. Load errors give an empty
    // list.
    public ArrayList<ContactPersonFunctionDTO> exportAllContactPersonFunctionsData() {
        final ArrayList<ContactPersonFunctionDTO> contactPersonFunctionsList = new ArrayList<>();
        ArrayList contactPersonFunctions = new ArrayList();
        try {
            contactPersonFunctions = pdContactPersonFunction.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactPersonFunctionDTO contactPersonFunctionDTO = null;
        for (final Iterator it = contactPersonFunctions.iterator(); it.hasNext(); ) {

            final ContactPersonFunction cpf = (ContactPersonFunction) it.next();
            contactPersonFunctionDTO = new ContactPersonFunctionDTO();
            contactPersonFunctionDTO.setContactPersonFunction_ID(cpf.getID());
            contactPersonFunctionDTO.setCode(cpf.getCode());
            contactPersonFunctionDTO.setDescription(getDescriptionToExport(cpf, session.getCurrentLanguage()));
            contactPersonFunctionsList.add(contactPersonFunctionDTO);
        }

        return contactPersonFunctionsList;
    }

    // Exports predefined contact notes as phrases with their sequence number. Load errors give an
    // empty list.
    public ArrayList<ContactPhraseDTO> exportAllContactPhrasesData() {
        final ArrayList<ContactPhraseDTO> contactPhraseDTOList = new ArrayList<>();
        ArrayList predefinedContactNotes = new ArrayList();
        try {
            predefinedContactNotes = pdPredefinedContactNotes.getCollection(null);
        } catch (Exception e) {
            //do nothing
        }
        ContactPhraseDTO contactPhraseDTO = null;
        for (final Iterator it = predefinedContactNotes.iterator(); it.hasNext(); ) {

            final PredefinedContactNotes pcn = (PredefinedContactNotes) it.next();
            contactPhraseDTO = new ContactPhraseDTO();
            contactPhraseDTO.setContactPhrase_ID(pcn.getID());
            contactPhraseDTO.setPhrase(getDescriptionToExport(pcn, session.getCurrentLanguage()));
            contactPhraseDTO.setSequencenumber(pcn.getSequenceNumber());
            contactPhraseDTOList.add(contactPhraseDTO);
        }

        return contactPhraseDTOList;
    }

    // Creates one route transaction per garment transaction. Type 300s are grouped under masters:
    // a 300 that follows a master on the same stop (or customer link) with the same numberValue7
    // points to that master, otherwise it becomes a new master. 350 transfers a wearer, 311
    // modifies one, 312 and 313 run replacement. A failure on one transaction is logged and the
    // loop continues.
    public void processAllGarmentTransactions(List<TransactionDTO> allGarmentTrans) throws Exception {
        if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
            writeMessage("No Garment Transactions found to import!");
            return;
        }

        // The replacement flag setting defaults to 1 when it cannot be read.
        int settingActivateReplacementFlag = 1;
        try {
            settingActivateReplacementFlag = getIntSettingValue("ACTIVATEREPLACEMENTFLAG");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
        }

        String msgError = "";
        try {
            ListIterator itGarmentTrans = allGarmentTrans.listIterator();
            TransactionDTO garmentTrans = null;
            writeMessage("START processing Garment Transactions ");
            RouteTransaction masterRoute = null;
            long masterRouteTransactionID = -1;
            while (itGarmentTrans.hasNext()) {
                garmentTrans = (TransactionDTO) itGarmentTrans.next();
                RouteTransaction rt = setInfoRouteTransactionForGarmentProcessing(garmentTrans);
                try {
                    if (rt.getRouteTransactionType().getID() == 300L) {
                        // Example: three 300s for stop 4 with numberValue7 2, then one for stop 5.
                        // The first becomes master, the next two point to it, and the fourth
                        // starts a new master.
                        masterRoute = createMasterRouteIfNotExists(masterRoute, masterRouteTransactionID);
                        if (masterRoute != null && ((masterRoute.getStop() != null && rt.getStop() != null && masterRoute.getStop().getID() == rt.getStop().getID())
                                || (masterRoute.getCustomerLink() != null && rt.getCustomerLink() != null && masterRoute.getCustomerLink().getID() == rt.getCustomerLink().getID()))
                                && masterRoute.getNumberValue7() == rt.getNumberValue7()) {
                            rt.setMasterRouteTransaction(masterRoute);
                            pdRouteTransaction.create(rt);
                        } else {
                            // The new master's ID may be swapped for an older master's ID found
                            // for this transaction, and the transaction then points to that one.
                            masterRouteTransactionID = pdRouteTransaction.create(rt);
                            masterRouteTransactionID = setOldMasterRouteTransactionId(garmentTrans, masterRouteTransactionID);
                            pdRouteTransaction.load(rt);
                            rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransactionID));
                            // Cleared so the next 300 reloads the master by its ID.
                            masterRoute = null;
                            pdRouteTransaction.store(rt);
                        }
                    } else {
                        if (rt.getRouteTransactionType().getID() == 350L) {
                            // A wearer transfer also creates a contact message before the
                            // transaction is stored.
                            processWearerTransferTransaction(rt);
                        }
                        pdRouteTransaction.create(rt);
                    }

                    // Modify wearer runs only after the transaction has been created.
                    if (rt.getRouteTransactionType().getID() == 311L) {
                        processModifyWearerTransaction(rt);
                    }

                    // Replacement (312) and loss replacement (313) each return at once for other
                    // types.
                    processReplaceWearerInventory(rt);

                    processLossReplaceWearerInventory(rt, settingActivateReplacementFlag);
                } catch (Exception ex) {
                    writeError("Error occurred while creating Garment Transaction for transactiontype " + msgError, ex);
                }
            }
        } catch (RuntimeException re) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, re);
            throw new WebServicesException("999");
        } catch (Exception e) {
            writeError("Error occurred on upload while processing Garment Transactions. " + msgError, e);
            throw new WebServicesException("999");
        } finally {
            writeMessage("END processing Garment Transactions");
        }
    }

    // Loads the master by ID when one was created and it is not loaded yet. Otherwise it returns
    // the given master unchanged.
    private RouteTransaction createMasterRouteIfNotExists(RouteTransaction masterRoute, long masterRouteTransactionID) throws ServerArchipelException {
        if (masterRouteTransactionID != -1 && masterRoute == null) {
            masterRoute = new RouteTransaction(masterRouteTransactionID);
            pdRouteTransaction.load(masterRoute);
        }
        return masterRoute;
    }

    // Asks the route transaction store for an older master ID matching the garment transaction;
    // the result becomes the master ID.
    public long setOldMasterRouteTransactionId(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
        return pdRouteTransaction.getOldMasterRouteTransactionID(garmentTrans, masterRouteTransactionID);
    }

    // Builds a garment route transaction. It is approved automatically unless its type needs
    // manual approval, but a matching loss adjust or type 312/313 approves it anyway. Type 350
    // stores the creating user and the current time; other types get the first active PLPC.
    public RouteTransaction setInfoRouteTransactionForGarmentProcessing(TransactionDTO garmentTrans) throws ServerArchipelException {
        final RouteTransaction rt = new RouteTransaction();
        rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
        pdRouteTransactionType.load(rt.getRouteTransactionType());
        final LocalDateTime nowTS = LocalDateTime.now();
        if (!rt.getRouteTransactionType().isApproveManually_YN() || hasInvLineLossAdjust(garmentTrans)
                || isReplaceWearerIventory(rt)) {
            rt.setApprovalStatus(1);
            rt.setApprovalTimestamp(nowTS);
            rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
        } else {
            rt.setApprovalStatus(0);
        }
        rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
        rt.setMobileDevice(mobileDevice);
        if (garmentTrans.getStopDtoID() != null) {
            rt.setStop(new Stop(garmentTrans.getStopID()));
        }
        if (rt.getRouteTransactionType().getID() == 350L) {
            rt.setSystemUserID(garmentTrans.getCreationSystemUserID());
            rt.setTimestamp(new Timestamp(System.currentTimeMillis()));
        } else {
            rt.setPlpc(determineFirstActiveProductListPerCustomer(garmentTrans));
        }
        if (garmentTrans.getCustomerID() != null && garmentTrans.getCustomerID() > 0l) {
            rt.setCustomerLink(new CustomerLink(garmentTrans.getCustomerID()));
        }
        if (garmentTrans.getWearerID() != null && garmentTrans.getWearerID() > 0l) {
            rt.setWearer(new Wearer(garmentTrans.getWearerID()));
        }
        if (garmentTrans.getWearerInvID() != null && garmentTrans.getWearerInvID() > 0l) {
            rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
        }
        if (garmentTrans.getReasonCodeID() != null && garmentTrans.getReasonCodeID() > 0l) {
            rt.setReasonCode(new ReasonCode(garmentTrans.getReasonCodeID()));
        }

        rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
        rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
        rt.setImportedTimestamp(nowTS);
        rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
        setRouteTransactionValueInfo(garmentTrans, rt);
        return rt;
    }

    // Copies the dates, numbers, strings and doubles that were sent; unsent values keep their
    // defaults.
    public void setRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {
        //DateValue1
        if (garmentTrans.getLongDate1() != null) {
            // Type 350 keeps the time of longDate1; other types keep only the date.
            rt.setDateValue1(((garmentTrans.getType()) == 350 ? ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion())
                    : ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate1(), MobileAppCode.RA, getRAVersion())));
        }
        //DateValue2
        if (garmentTrans.getLongDate2() != null) {
            // Either of the two listed longDate2 values maps to the ABS max date instead of being
            // converted.
            rt.setDateValue2((((garmentTrans.getLongDate2() != 20991231 && garmentTrans.getLongDate2() != 20991131) ? ABSMobileUtils.fromLongToLocalDateTimeNoTimeForMobile(garmentTrans.getLongDate2(), MobileAppCode.RA, getRAVersion()) : ABSDateUtils.getABSMaxLocalDateTime())));
        }
        //NUMBERVALUES
        setNumberValuesForRouteTransactionValueInfo(garmentTrans, rt);
        //STRINGVALUES
        if (garmentTrans.getString1() != null) {
            rt.setStringValue1(garmentTrans.getString1());
        }
        if (garmentTrans.getString2() != null) {
            rt.setStringValue2(garmentTrans.getString2());
        }
        if (garmentTrans.getString3() != null) {
            rt.setStringValue3(garmentTrans.getString3());
        }
        if (garmentTrans.getString4() != null) {
            rt.setStringValue4(garmentTrans.getString4());
        }
        if (garmentTrans.getString5() != null) {
            rt.setStringValue5(garmentTrans.getString5());
        }
        if (garmentTrans.getString5() != null) {
            rt.setStringValue5(garmentTrans.getString5());
        }
        if (garmentTrans.getString6() != null) {
            rt.setStringValue6(garmentTrans.getString6());
        }
        if (garmentTrans.getString7() != null) {
            rt.setStringValue7(garmentTrans.getString7());
        }
        if (garmentTrans.getString8() != null) {
            rt.setStringValue8(garmentTrans.getString8());
        }
        if (garmentTrans.getString9() != null) {
            rt.setStringValue9(garmentTrans.getString9());
        }
        if (garmentTrans.getString10() != null) {
            rt.setStringValue10(garmentTrans.getString10());
        }
        //DOUBLE VALUES
        setDoubleValuesForRouteTransaction(garmentTrans, rt);
    }

    // Copies long1 to long11 into the number values, each only when sent.
    public void setNumberValuesForRouteTransactionValueInfo(TransactionDTO garmentTrans, RouteTransaction rt) {
        if (garmentTrans.getLong1() != null) {
            rt.setNumberValue1(garmentTrans.getLong1());
        }
        if (garmentTrans.getLong2() != null) {
            rt.setNumberValue2(garmentTrans.getLong2());
        }
        if (garmentTrans.getLong3() != null) {
            rt.setNumberValue3(garmentTrans.getLong3());
        }
        if (garmentTrans.getLong4() != null) {
            rt.setNumberValue4(garmentTrans.getLong4());
        }
        if (garmentTrans.getLong5() != null) {
            rt.setNumberValue5(garmentTrans.getLong5());
        }
        if (garmentTrans.getLong6() != null) {
            rt.setNumberValue6(garmentTrans.getLong6());
        }
        if (garmentTrans.getLong7() != null) {
            rt.setNumberValue7(garmentTrans.getLong7());
        }
        if (garmentTrans.getLong8() != null) {
            rt.setNumberValue8(garmentTrans.getLong8());
        }
        if (garmentTrans.getLong9() != null) {
            rt.setNumberValue9(garmentTrans.getLong9());
        }
        if (garmentTrans.getLong10() != null) {
            rt.setNumberValue10(garmentTrans.getLong10());
        }
        if (garmentTrans.getLong11() != null) {
            rt.setNumberValue11(garmentTrans.getLong11());
        }

    }

    // Copies double1 to double10 into the double values, each only when sent. Garment and stop
    // transactions both use it.
    public void setDoubleValuesForRouteTransaction(TransactionDTO garmentTrans, RouteTransaction rt) {
        if (garmentTrans.getDouble1() != null) {
            rt.setDoubleValue1(garmentTrans.getDouble1());
        }
        if (garmentTrans.getDouble2() != null) {
            rt.setDoubleValue2(garmentTrans.getDouble2());
        }
        if (garmentTrans.getDouble3() != null) {
            rt.setDoubleValue3(garmentTrans.getDouble3());
        }
        if (garmentTrans.getDouble4() != null) {
            rt.setDoubleValue4(garmentTrans.getDouble4());
        }
        if (garmentTrans.getDouble5() != null) {
            rt.setDoubleValue5(garmentTrans.getDouble5());
        }
        if (garmentTrans.getDouble6() != null) {
            rt.setDoubleValue6(garmentTrans.getDouble6());
        }
        if (garmentTrans.getDouble7() != null) {
            rt.setDoubleValue7(garmentTrans.getDouble7());
        }
        if (garmentTrans.getDouble8() != null) {
            rt.setDoubleValue8(garmentTrans.getDouble8());
        }
        if (garmentTrans.getDouble9() != null) {
            rt.setDoubleValue9(garmentTrans.getDouble9());
        }
        if (garmentTrans.getDouble10() != null) {
            rt.setDoubleValue10(garmentTrans.getDouble10());
        }
    }

    // For 312: takes the primary IDs linked to the wearer inventory, replaces up to the requested
    // quantity and flags the rest for return. The transaction is then marked processed, or error
    // if any replacement returned a message.
    private void processReplaceWearerInventory(RouteTransaction rt) throws ServerArchipelException {
        if (rt.getRouteTransactionType().getID() != 312L) {
            return;
        }

        List<DTOCode> allScannedICodes = pdUniqueItemNonPool.getAllPrimaryIdsLinkedToWearerInventory(rt.getWearerInventory().getID());
        if (allScannedICodes.isEmpty()) {
            writeMessage("No Garment Replace Transactions found to import!", 1);
            return;
        }

        final List<String> scannedICodes = getScannedCodesToReplaceAndMarkForReturnExtraItems(rt, allScannedICodes);

        final List<RouteTransaction> rtList = new ArrayList<>();
        scannedICodes.forEach(idCode -> rtList.add(createTempGarmentReplTrans(rt, idCode)));

        if (processReplaceAllScansLinkedToWearerInv(rtList)) {
            pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);
        } else {
            pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), null);
        }
    }

    // Example: five linked codes and numberValue1 3. The first three are replaced and the last two
    // flagged for return.
    private List<String> getScannedCodesToReplaceAndMarkForReturnExtraItems(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        List<String> scannedICodes;

        if (rt.getNumberValue1() < allScannedICodes.size()) {//Mark extra quantity for return
            markExtraItemsForReturn(rt, allScannedICodes);
            scannedICodes = allScannedICodes.stream().limit(rt.getNumberValue1()).map(o -> o.getCode()).collect(Collectors.toList());
        } else {
            scannedICodes = allScannedICodes.stream().map(o -> o.getCode()).collect(Collectors.toList());
        }
        return scannedICodes;
    }

    // Skips the first numberValue1 items and flags each remaining one.
    private void markExtraItemsForReturn(RouteTransaction rt, List<DTOCode> allScannedICodes) throws ServerArchipelException {
        final List<Long> uisToBeReturned = allScannedICodes.stream().skip(rt.getNumberValue1()).map(o -> o.getID()).collect(Collectors.toList());

        for (long uiId : uisToBeReturned) {
            createReturnFlag(uiId);
        }
    }

    // Flags one unique item with automatic flag 4 from the cache, starting today. Without that
    // flag it only logs.
    private void createReturnFlag(long uiId) throws ServerArchipelException {
        final Flag automaticFlagReturnToStock = appServerCache.getAutoFlag(4);
        if (automaticFlagReturnToStock == null) {
            writeMessage("No Automatic Flag for AUTOMATICFLAG_REPLACEMENT was found!", 1);
            return;
        }

        UniqueItemFlag uif = new UniqueItemFlag(automaticFlagReturnToStock.getID());
        uif.setUniqueItemID(uiId);
        uif.setStartDate(new java.sql.Date(System.currentTimeMillis()));

        pdUniqueItemFlag.create(uif);
    }

    // Builds an 801 replacement for one scanned code with quantity 1, copying route, stop, wearer,
    // timestamps and reason. stringValue6 and stringValue7 of the original go to stringValue2 and
    // stringValue4.
    private RouteTransaction createTempGarmentReplTrans(RouteTransaction rt, String scannedIdCode) {
        final RouteTransaction tempGarmReplTransaction = new RouteTransaction();
        tempGarmReplTransaction.setRouteTransactionType(new RouteTransactionType(801L));
        tempGarmReplTransaction.setApprovalStatus(1);
        tempGarmReplTransaction.setNumberValue1(1L);
        tempGarmReplTransaction.setRouteControl(rt.getRouteControl());
        tempGarmReplTransaction.setMobileDevice(mobileDevice);
        tempGarmReplTransaction.setStop(rt.getStop());
        tempGarmReplTransaction.setWearer(rt.getWearer());
        tempGarmReplTransaction.setWearerInventory(rt.getWearerInventory());
        tempGarmReplTransaction.setCreationSystemUserID(rt.getCreationSystemUserID());
        tempGarmReplTransaction.setPdaCreationTimestamp(rt.getPdaCreationTimestamp());
        tempGarmReplTransaction.setImportedTimestamp(rt.getImportedTimestamp());
        tempGarmReplTransaction.setDeviceTransaction_ID(rt.getDeviceTransaction_ID());
        tempGarmReplTransaction.setReasonCode(rt.getReasonCode());
        tempGarmReplTransaction.setStringValue1(scannedIdCode);
        tempGarmReplTransaction.setStringValue2(rt.getStringValue6());

        tempGarmReplTransaction.setStringValue4(rt.getStringValue7());
        return tempGarmReplTransaction;
    }

    // Processes each temporary replacement. A non-empty message is logged and makes the result
    // false, but the rest still run.
    private boolean processReplaceAllScansLinkedToWearerInv(List<RouteTransaction> allGarmentReplaceTrans) throws ServerArchipelException {
        RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);
        String msgProcessingScanGarment;
        boolean processedOK = true;
        for (RouteTransaction rt : allGarmentReplaceTrans) {
            msgProcessingScanGarment = routeOrderTransProcessing.processScanGarmentReplaceTrans(rt, settingActivateReplacementFlag, null, null, null, false);

            if (!msgProcessingScanGarment.equals("")) {
                writeError(msgProcessingScanGarment);
                processedOK = false;
            }
        }
        return processedOK;
    }



	/**
	 * Gets the first active {@link ProductListPerCustomer} for the current
	 * transaction.
	 * 
	 * @param     garmentTrans the {@link TransactionDTO} transaction
	 * 
	 * @return the ProductListPerCustomer
	 */
	private ProductListPerCustomer determineFirstActiveProductListPerCustomer(final TransactionDTO garmentTrans) {
		// No product in long3 means no PLPC. Otherwise customer, product long3, size long4 and
		// finishing method long5 are used. A lookup error is logged and gives null.
		if (garmentTrans == null || garmentTrans.getLong3() == null) {
			return null;
		} 
		try {
			return pdProductListPerCustomer.getFirstActiveProductListPerCustomer(garmentTrans.getCustomerID(), garmentTrans.getLong3(), -1, garmentTrans.getLong4(), garmentTrans.getLong5(), null);
		} catch (ServerArchipelException ex) {
			writeMessage("No plpc was found for garment transaction for product "+garmentTrans.getLong3() +", size "+garmentTrans.getLong4() +" and fm "+ garmentTrans.getLong5());
			//ignore
		}
		return null;
	}


	/**
	 * Process a route transaction container unload.
	 * @param routeTrans
	 * @throws Exception
	 */
	private void processContainerTransactionUnload(final RouteTransaction routeTrans, final long stopID) throws Exception {
		// A positive numberValue1 names a packing note container. Otherwise the container is found
		// by the ID code in stringValue1.
		final long packingNoteContainerID = routeTrans.getNumberValue1();
		final LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();
		writeMessage ("For PackingNoteContainer ID " + packingNoteContainerID + ", stopID " + stopID + "  process " +
		"STOP_TRANSACTION_UNLOAD_SCAN transaction !", 1);
		PackingNoteContainer pnc = new PackingNoteContainer(packingNoteContainerID);
		if (packingNoteContainerID > 0) {
			pdPackingNoteContainer.load(pnc);
			// The delivery scan time is the PDA creation time.
			pnc.setDeliveryScanTimestamp(Timestamp.valueOf(scanDateTime));

			pdPackingNoteContainer.storeInfo(pnc);	
			if (pnc.getContainer() != null) {
				final Container container = (Container)pdContainer.getContainer(routeTrans.getStringValue1());
				// An unload uses stay 21 and scan type 546.
				setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
				createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
				
				// -1 makes the fee step read the distribution point from the packing note.
				createOrUpdateContainerFeesForPNContainer(pnc, -1);
			}

			// Unique items in the container get the unload scan, and scan records are created for
			// the container's route.
			pdUniqueItem.updatePackingNoteContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime));
			
			long routeID = pdRouteControl.getRouteIDForRouteControl(routeTrans.getRouteControl().getID());
			pdScan.createScanForPNContainerContentUIForUnloadScan(packingNoteContainerID, Timestamp.valueOf(scanDateTime), routeID);
			
		} else {
			final Container container = (Container)pdContainer.getContainer(routeTrans.getStringValue1());
			if (container != null) {
				
				final SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("stop_id", 1, Long.valueOf(stopID), 9);
				final ArrayList<PackingNote> pns = pdPackingNote.getCollection(sc);
								
				// The distribution point comes from the stop's packing notes or, without them,
				// from the route stop or the customer.
				final DistributionPoint dp = calculateDistributionPointForPNListAndStopID(routeTrans.getRouteControl().getID(), stopID, pns);
				setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 21);
				container.setLastOutScanDate(Timestamp.valueOf(scanDateTime));
				// The container takes the computed point when it has none or a different one.
				if (container.getDistributionPoint() == null || container.getDistributionPoint().getID() <= 0 ||
						(dp != null && container.getDistributionPoint().getID() != dp.getID())) {
					container.setDistributionPoint(dp);
				}
				createContainerScanTransaction(routeTrans, stopID, packingNoteContainerID, container, 546L);
				
				pnc.setContainer(container);
				createOrUpdateContainerFeesForPNContainer(pnc, container.getDistributionPoint().getID());
				
			} else {
				writeError("Could not find container, stopID " + stopID);;
			}
		}
	}
	
	
	// Only with container billing: creates or updates the rent at out scan and the delivery charge
	// for the container on the delivery scan date.
	private void createOrUpdateContainerFeesForPNContainer(PackingNoteContainer pnc, long distributionPointID) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
			
			if (distributionPointID == -1) {
				distributionPointID = HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "DISTRIBUTIONPOINT_ID", Long.valueOf(pnc.getPackingNoteID()));
			}
			
			Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerRentAtOutscan(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
			Main.getBean(ContainerBillPerCustomerProcessing.class).createOrUpdateContainerChargeAtDelivery(distributionPointID, ABSDateUtils.fromTimestampToDate(pnc.getDeliveryScanTimestamp()), List.of(pnc));
		}
	}
	

	/**
	 * @param routeControlID
	 * @param stopID
	 * @param packingNotesList
	 * @return
	 * @throws ServerArchipelException
	 */
	private DistributionPoint calculateDistributionPointForPNListAndStopID(long routeControlID, long stopID, ArrayList<PackingNote> packingNotesList) throws ServerArchipelException {
		// The first packing note's distribution point wins. Without packing notes, a route stop
		// with a delivery point gives the first active point for the route control, else the
		// customer's first point.
		DistributionPoint distributionPoint = null;
		if (packingNotesList == null || packingNotesList.isEmpty()) {
			Stop stop = new Stop(stopID);
			pdStop.load(stop);
			if (stop.getRouteStop() != null && stop.getRouteStop().getDeliveryPoint() != null && stop.getRouteStop().getDeliveryPoint().getID() > 0) {
				final ArrayList<DistributionPoint> distributionPointsList = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(routeControlID, stopID);
				if (!(distributionPointsList == null || distributionPointsList.isEmpty())) {
					distributionPoint = distributionPointsList.get(0);
				}
			} else {
				distributionPoint = pdDistributionPoint.getFirstDistributionPointOfCustomer(stop.getCustomer().getID(), false, 0, true);
			}
		} else {
			PackingNote packingNote = packingNotesList.get(0);
			pdPackingNote.load(packingNote);
			distributionPoint = packingNote.getDistributionPoint();
		}
		return distributionPoint;
	}


	/**
	 * @param routeTrans
	 * @throws Exception
	 */
	private void processContainerTransactionPickUp(final RouteTransaction routeTrans, final long stopID) throws Exception {
		// A pick-up uses stay 22 and scan type 547. With container billing, the previous rent is
		// updated and a return fee is created.
		final LocalDateTime scanDateTime = routeTrans.getPdaCreationTimestamp();
		final Container container = (Container)pdContainer.getContainer(routeTrans.getStringValue1());
		if (container != null && container.getID() > 0) {
			setStatusForContainerScanTransactions(routeTrans, Timestamp.valueOf(scanDateTime), container, 22);
			createContainerScanTransaction(routeTrans, stopID, null, container, 547L);
			
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
				Main.getBean(ContainerBillPerCustomerProcessing.class).updatePreviousContainerRent(container.getID(), false);
				Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(container.getID(), false);
			}
		} else {
			writeError("Container " + routeTrans.getStringValue1() + " not found at stop " + stopID);
		}
	}
	
	/* 
	 * add flag to garment
	 */
    public void processAllGarmentFlagTransactions(final List<TransactionDTO> allGarmentTrans) throws Exception {
    	// Each flag transaction becomes a route transaction approved at once. Process status is 2
    	// when the flag was placed and 3 when the flag, the unique item or the placement failed.
    	// It is stored in every case.
    	if (allGarmentTrans == null || allGarmentTrans.isEmpty()) {
    		writeMessage("No Garment Flag Transactions found to import!", 1);
    		return;
    	}
    	RouteTransaction rt = null;
    	UniqueItem ui;
    	for (TransactionDTO garmentTrans : allGarmentTrans) {
    		rt = new RouteTransaction();
    		LocalDateTime nowTS = LocalDateTime.now();
    		rt.setRouteTransactionType(new RouteTransactionType(garmentTrans.getType()));
    		rt.setRouteControl(new RouteControl(garmentTrans.getRouteID()));
			rt.setMobileDevice(mobileDevice);
    		rt.setStop(new Stop(garmentTrans.getStopID()));
    		rt.setWearer(new Wearer(garmentTrans.getWearerID()));
    		rt.setWearerInventory(new WearerInventory(garmentTrans.getWearerInvID()));
    		rt.setCreationSystemUserID(garmentTrans.getCreationSystemUserID());
    		
    		rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(garmentTrans.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
    		rt.setImportedTimestamp(nowTS);
    		rt.setDeviceTransaction_ID(garmentTrans.getTransactionDtoID());
    		rt.setReasonCode(null);
    		rt.setStringValue1(garmentTrans.getString1());//store unique item id code
    		rt.setStringValue2(garmentTrans.getString2());//store remark
    		rt.setNumberValue1(garmentTrans.getLong1());//store flag id
    		rt.setApprovalStatus(1);
    		
    		rt.setApprovalTimestamp(nowTS);
    		rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
    		rt.setProcessStatus(0);
    		rt.setTimestamp(Timestamp.valueOf(nowTS));
    		rt.setProcessErrorMessage(null);
    		    		
			Flag flag = new Flag(garmentTrans.getLong1());
			try {
				pdFlag.load(flag);
			} catch (Exception ex) {
				writeError("Error placing flag on"+rt.getStringValue1()+"  flag with ID "+garmentTrans.getLong1()+" deleted from flag table.", ex);
				flag = null;
				// A missing flag leaves status 3 and skips the item lookup.
				rt.setProcessStatus(3);
			}
    		if (flag != null) {
				ui = null;
				try {
					// The unique item is searched by wearer inventory, stop and ID code.
					ui = pdUniqueItem.getUniqueItemByIDCodeForRA(rt.getWearerInventory().getID(), rt.getStop().getID(), garmentTrans.getString1());
				} catch (Exception e) {
					writeError("An exception occurred while searching for unique item", e);
				}
	    		if (ui != null) {
	        		long time = System.currentTimeMillis();
	    			try {
	    				pdUniqueItemFlag.addUniqueItemFlagRA(ui.getID(), flag.getID(), new Date(time), rt.getStringValue2());
	    				rt.setProcessStatus(2);
	    			} catch (Exception e) {
	    				writeError("Error placing flag " + flag.getCode() + " on " + garmentTrans.getString1() + " . Flag already put.", e);
	    				rt.setProcessStatus(3);
	    			}
	    		} else {
	    			writeError(String.format("Error placing flag %s on %s. Unique item not found with wearerInventoryID %d and stopID %d", flag.getCode(), garmentTrans.getString1(), rt.getWearerInventory().getID(), rt.getStop().getID()), null);
	    			rt.setProcessStatus(3);
	    		}
    		}
    		
			rt.setProcessedTimestamp(nowTS);
			
			try {
				// The created ID is written back to the transaction.
				rt.setID(pdRouteTransaction.create(rt));
			} catch (Exception ex) {
				writeError("Error occurred while creating RouteTransaction for SCAN_GARMENT_FLAG_ITEM ", ex);
			}
    	}
    }	
    
	// Applies a 311 transaction to a wearer. It validates the transaction, may change the wearer
	// number if the new one is free, updates the names, then updates each employment's
	// distribution point, delivery point, function and locker. Any failure logs and ends
	// processing for this wearer; changes stored before that remain.
	public void processModifyWearerTransaction (final RouteTransaction routeTrans) throws Exception {
		 Stop stop=null;
		 Customer customer = null;
		 Locker locker = null;
		 DistributionPoint dp = null;
		 long dpID = -1;

		 try {
			 // The customer comes from the link, else from the stop.
			 if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
				 customer = new Customer (routeTrans.getCustomerLink().getID());
				 pdCustomer.loadCustomerShortInfo(customer);
			} else if (routeTrans.getStop() != null && routeTrans.getStop().getID() > 0) {
					stop = pdStop.getCustomerForStop(routeTrans.getStop().getID());
					customer = stop.getCustomer();
			 }
		 } catch (ServerArchipelException e) {
			 writeError("Error while searching stop for "+(routeTrans.getStop() != null?("stopID "+routeTrans.getStop().getID()):"customerID "+routeTrans.getCustomerLink().getID()));
			 return;
		 }
		 
		 String msgError = "Error on creating modify wearer method";
		 
		 // A non-empty message from validation stops the modification.
		 msgError = checkValidEditWearerInvTrans(routeTrans, customer);

		 if (!("".equals(msgError)))
		 {
			 writeError(msgError, null);
			 return;
		 }

		 
		 if (routeTrans.getWearer() != null) {
		 	Wearer wearer = routeTrans.getWearer();
			pdWearer.loadInfo(wearer);
			wearer.setWearerEmployments(pdWearerEmployment.getInfoCollection(wearer, (wearer.getCustomer().getSortCustomer() != null), wearer.getCustomer()));

			long oldWearerNumber = wearer.getWearerNumber();
			
			// A new wearer number must be the first free number from that value; e.g. asking for
			// 12 and getting 13 means 12 is taken and processing stops.
			if (oldWearerNumber != routeTrans.getNumberValue7()){
				// first check available wearer number
				try {
					// A defaultWearerNr of 0 is raised to 1 before the search.
					if (defaultWearerNr == 0) {
						defaultWearerNr = 1;
					}
					long wearerNr = -1;
					msgError = "Check in the new wearer number if free for " + routeTrans.getNumberValue7() + " check for errors in server log !!";
					wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(customer.getID(), routeTrans.getNumberValue7(), defaultWearerNr, null);
					if (wearerNr != routeTrans.getNumberValue7()) {
						writeError("The wearer from PDA with number " + routeTrans.getNumberValue7() + " already exists! The modify wearer process in stopped! ");
						return;
					}
				} catch (Exception ex) {
					writeError(msgError);
					return;
				}
			}
			wearer.setWearerNumber(routeTrans.getNumberValue7());

			wearer.setCustomer(customer);
			wearer.setFullName(routeTrans.getStringValue1());
			wearer.setFirstName(routeTrans.getStringValue4());
			wearer.setEmblemName(routeTrans.getStringValue2());
			wearer.setSearchName(routeTrans.getStringValue3());
			wearer.setRemark(routeTrans.getStringValue5());
			wearer.setCustomerEmployeeNumber(routeTrans.getStringValue8());

			try {
				pdWearer.store(wearer);
			} catch (ServerArchipelException e) {
				writeError("Error when modify  wearer record " + oldWearerNumber + " for customer " + wearer.getCustomer().getName());
				return;
			}
	
			//WearerEmployments
			WearerEmployment we;
			List wearerEmployments = wearer.getWearerEmployments();
			Iterator it = wearerEmployments.iterator();
			while (it.hasNext()) {
				we = (WearerEmployment)it.next();
				pdWearerEmployment.loadJustInfo(we);
				
				String bankStr = routeTrans.getStringValue9();
				String lockerStr = routeTrans.getStringValue10();
				
				try {
					msgError = "First Distribution point record for wearer " + routeTrans.getNumberValue7() + " on department ID " + routeTrans.getNumberValue8()+ " can not be found.";
					// The employment's distribution point is the first one of the department in
					// numberValue8.
					dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(routeTrans.getNumberValue8(), false);

					dp = new DistributionPoint(dpID);			
					pdDistributionPoint.loadInfo(dp);
					we.setDistributionPoint(dp);
	
					// A bank or locker text, or a locker ID, clears the delivery point. Otherwise
					// the distribution point's delivery point is used.
					if ((bankStr != null && !"".equals(bankStr)) || (lockerStr != null && !"".equals(lockerStr)) || routeTrans.getDoubleValue2() > 0D) {
						we.setDeliveryPoint(null);
					} else {
						we.setDeliveryPoint(dp.getDeliveryPoint());
					}
				} catch (Exception e) {
					writeError(msgError);
					return;				
				}
				
				// The function changes only when a positive function ID differs from the current
				// one.
				if (routeTrans.getNumberValue10() > 0 && (we.getWearerFunction() != null && we.getWearerFunction().getID() != routeTrans.getNumberValue10())) {
					we.setWearerFunction(new WearerFunction (routeTrans.getNumberValue10()));
				}
		
				//Manage the wearer locker
				if (routeTrans.getDoubleValue2() > 0D) {// manage with locker assignment
					// doubleValue2 carries the locker ID.
					try {
						msgError = "Error when load locker ID record " + routeTrans.getDoubleValue2() + " for wearer " + routeTrans.getNumberValue7() + " : Please check, locker does not exits ";
						locker = new Locker();
						locker.setID((long)routeTrans.getDoubleValue2());
						pdLocker.loadInfo(locker);
						
						boolean isLockerEqualWithExistingLockerForWearer = false;
						if (routeTrans.getWearer() != null) {
							isLockerEqualWithExistingLockerForWearer = (pdLocker.getLockerIDForWearer(routeTrans.getWearer().getID()) == locker.getID());
						}
						
						// Under UNF, a locker that is not free (status 1) and is not already this
						// wearer's is swapped for the customer's first free locker. If none is
						// free, processing ends.
						if (hasUNFCustomModule && locker.getLockerStatus() != 1 && 
								!isLockerEqualWithExistingLockerForWearer) {
							final String oldLocker = locker.getLocker();
							locker = pdLocker.getFirstLockerFromCustomerByStatus(customer.getID(), 1);
							
							if (locker == null) {
								writeWarning("No available locker found for customer: " + customer.getNumber());	
								return;
							}
							
							writeWarning("Locker occupied: " + oldLocker + ", locker to be used for this wearer: " + locker.getLocker());
						}
						// The locker in use is marked occupied (2) and stored.
						locker.setLockerStatus((short) 2);
						msgError = "Error when update locker record with status occupied  : locker/ bank  "
							+ locker.getLocker() + "/ " + locker.getBank() + " for wearer " + routeTrans.getNumberValue7(); 
						pdLocker.store(locker);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;				
					}
				} else if (routeTrans.getStringValue10() != null && !"".equals(routeTrans.getStringValue10()) ) {
					//when is no locker management and there is a locker
					//check if there is a locker with this code
					try {
						locker = getLockerForNoLockerManagement(routeTrans, customer, dp.getDeliveryPoint(), we);
					} catch (Exception e) {
						writeError(e.getMessage(), e);
						return;		
					}
				}
				
				// The locker chosen above, or null, is linked to the employment.
				we.setLocker(locker);
				we.setWearer(wearer);
				
				try {
					msgError = "Error when modify wearer employment record for wearer " + routeTrans.getNumberValue7() + ", customer " + customer.getName() + "! Please check error logs!";
					pdWearerEmployment.store(we);
				} catch (Exception e) {
					writeError(msgError);
					return;				
				}
			}//end while
		 }//end wearer != null   
	     
	}


	/**
	 * @param routeTrans
	 * @param customer 
	 * @param deliveryPoint 
	 * @param wearerEmployment 
	 * @return
	 * @throws ServerArchipelException 
	 */
	private Locker getLockerForNoLockerManagement(RouteTransaction routeTrans, Customer customer, DeliveryPoint deliveryPoint, WearerEmployment wearerEmployment) throws ServerArchipelException {
		// Resolves a locker by bank and locker text when the customer has no locker management.
		// Occupied (2): kept only if it is already this employment's locker; otherwise a warning,
		// and the employment's current locker if any. Free (1): taken. Missing: created occupied
		// with bank, locker, customer and delivery point. Any other status gives null.
		Locker locker = null;
		Locker existingLocker = pdLocker.getLockerByBankAndLocker(customer.getID(), routeTrans.getStringValue9(), routeTrans.getStringValue10());
		if (existingLocker != null) {
			if (existingLocker.getLockerStatus() == 2) {
				Locker alreadyLinkedLocker = pdLocker.getLockerForWearerEmploymentID(wearerEmployment.getID());
				if (alreadyLinkedLocker != null && existingLocker.getID() == alreadyLinkedLocker.getID()) {
					locker = existingLocker;
				} else {
					writeWarning(String.format("Wearer cannot be added to this locker (bank: %s, locker: %s) since it is already in use.", routeTrans.getStringValue9(), routeTrans.getStringValue10()));
					if (alreadyLinkedLocker != null) {
						locker = alreadyLinkedLocker;
					}
				}
			} else if (existingLocker.getLockerStatus() == 1) {
				locker = existingLocker;
			}
			if (locker != null) {
				locker.setCustomer(customer);
			}
		} else {
			//if there is no such locker, create one
			locker = new Locker();
			locker.setLocker(routeTrans.getStringValue10());
			locker.setLockerStatus((short) 2);
			locker.setCustomer(customer);
			locker.setBank(routeTrans.getStringValue9());

			locker.setDeliveryPoint(deliveryPoint);
			pdLocker.create(locker);
		}
		return locker;
	}



  public void processAllGarmentSoilAndDeliveryTransactions(
    List<TransactionDTO> allSoilAndDeliveryTrans,
    String mobileDeviceCode,
    RAMobileGarmentDeliveryScan raMobileDeliveryScan)
    throws Exception {
    // Handles soil scans and delivery scans (808) grouped per stop. Soil scans not yet processed
    // run as on-site scans, delivery scans go through the delivery scan bean, and one mail per
    // stop is sent at the end.
    if (allSoilAndDeliveryTrans != null && !allSoilAndDeliveryTrans.isEmpty()) {
      // The current business unit gets this plant before scan processing.
      if (session.getCurrentBusinessUnit() != null) {
        session.getCurrentBusinessUnit().setPlant(this.plant);
      }
      ScanService scanService = Main.getBean(ScanService.class);

      Map allSoilTransHMPerStop = new HashMap();
      Map<Long, List<TransactionDTO>> allDeliveryTransactions = new HashMap<>();

      groupTransactionsPerStopID(
        allSoilAndDeliveryTrans,
        allSoilTransHMPerStop,
        allDeliveryTransactions);

      Iterator itHash = allSoilTransHMPerStop.entrySet().iterator();
      Map.Entry pairsHash = null;
      long stopID = -1;
      List soilScansListPerStopList = null;
      Map<Long, Integer> sendMail = new HashMap<>();

      while (itHash.hasNext()) {
        pairsHash = (Map.Entry) itHash.next();
        stopID = (Long) pairsHash.getKey();
        writeMessage("Onsite Soil Scan for stopID " + stopID, 6);
        soilScansListPerStopList = (List) pairsHash.getValue();

        ListIterator<TransactionDTO> itTransPerStopList = soilScansListPerStopList.listIterator();
        TransactionDTO transaction = null;
        ArrayList soilScans = new ArrayList();
        while (itTransPerStopList.hasNext()) {
          transaction = itTransPerStopList.next();
          // Scans already processed for the stop and ID code are logged and skipped.
          if (!pdScan.isPDASoilTransactionProcessed(
            stopID,
            transaction.getString1())) {
            ArrayList soilScanValues = new ArrayList();
            // Each soil scan is passed as [ID code, creation timestamp].
            soilScanValues.add(transaction.getString1());
            soilScanValues.add(transaction.getCreationTimestamp());
            soilScans.add(soilScanValues);
          } else {
            writeError(
              "Transaction was already processed for on site soil scan with ID "
                + transaction.getString1());
          }
        }
        try {
          if (soilScans != null
            && scanService.processOnSiteScans(
            raLog,
            soilScans,
            stopID,
            mobileDeviceCode,
            this.getRAVersion())) {
            // Mail code 1 marks a stop with soil scans only; the delivery loop below raises it.
            sendMail.put(stopID, 1);
          }
        } catch (ServerArchipelException sae) {
          writeError("Error while processing on site soil scans." + sae);
        }
      }

      // The delivery scan bean's logging spans the whole delivery loop.
      raMobileDeliveryScan.startLogging();
      for (Map.Entry<Long, List<TransactionDTO>> entry : allDeliveryTransactions.entrySet()) {
        writeMessage(
          "Onsite Garment Delivery for stopID " + entry.getKey(),
          6);
        Stop stop = pdStop.getStopForGarmentDeliveryLogging(entry.getKey());

        for (TransactionDTO transaction : entry.getValue()) {
          raMobileDeliveryScan.processGarmentDeliveryTransaction(
            transaction,
            stop,
            raMobileDeliveryScan.versionPDA);
        }
        // Codes: 1 soil only, 2 delivery only, 3 both; e.g. stop 7 with soil and delivery scans
        // ends at 3, and stop 8 with only deliveries at 2.
        sendMail.put(
          entry.getKey(),
          sendMail.containsKey(entry.getKey()) ? 3 : 2);
      }
      raMobileDeliveryScan.stopLogging();
      scanService.exportOnSiteScansPDFAndSendMail(raLog, sendMail);
    } else {
      writeMessage(
        "No Garment Soil or Delivery Scan Transactions found to import!",
        1);
    }
  }

  private void groupTransactionsPerStopID(
    List<TransactionDTO> allSoilAndDeliveryTrans,
    Map allSoilTransHMPerStop,
    Map<Long, List<TransactionDTO>> allDeliveryTransactions) {
    List soilScanTransactionsPerStop;
    List<TransactionDTO> deliveryScans;
    for (TransactionDTO transaction : allSoilAndDeliveryTrans) {
      // type 808 marks a garment delivery scan, everything else is a soil scan
      if (transaction.getType().intValue() == 808) {
        // Type 808 goes to the delivery map and every other type to the soil map, both keyed by
        // stop ID.
        deliveryScans = allDeliveryTransactions.get(transaction.getStopID());
        if (deliveryScans == null) {
          deliveryScans = new ArrayList<>();
        }
        deliveryScans.add(transaction);
        allDeliveryTransactions.put(transaction.getStopID(), deliveryScans);
      } else {
        soilScanTransactionsPerStop = (ArrayList) allSoilTransHMPerStop.get(transaction.getStopID());
        if (soilScanTransactionsPerStop == null) {
          soilScanTransactionsPerStop = new ArrayList();
        }
        soilScanTransactionsPerStop.add(transaction);
        allSoilTransHMPerStop.put(transaction.getStopID(), soilScanTransactionsPerStop);
      }
    }
  }

  // Marks the route controls the device reports as downloaded, including each route's virtual
  // route controls, with pocket PC status 1 in one update. For route 10 with virtual route 12 the
  // ID string is "10,12". Errors are logged and rethrown, and the log is closed in every case.
  public String markRoutesAsExportedToPDA(
    String appVersion,
    String operationName,
    String mobileUser,
    String plantCode,
    String mobileDeviceCode,
    List<RouteDownloadedDTO> routesList)
    throws Exception {
    Timestamp today = null;
    try {
      validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);

      writeMessage("");
      writeMessage(
        "START markRoutesAsExportedToPDA for user " + mobileUser
          + " from plant " + plantCode
          + " mobile device " + mobileDeviceCode);

      writeMessage("RA version:" + appVersion);
      if (debugLevel >= 6) {
        writeDebug("Received Routes List To be marked as expoted:");
        for (RouteDownloadedDTO itTrans : routesList) {
          writeDebug(itTrans.toString());
        }
      }

      getRaLog().setLoggingRouteControlId(true);
      StringBuilder sbRouteControls = new StringBuilder();
      // index tells when the last route is reached, so no trailing separator follows it.
      int index = 1;
      for (ListIterator it = routesList.listIterator(); it.hasNext();) {
        RouteDownloadedDTO routeDown = (RouteDownloadedDTO) it.next();
        setLogRouteControlID(routeDown.getRouteID());
        ABSStringUtils.concatenateStringsToStringBuilder(
          sbRouteControls,
          new String[]{String.valueOf(routeDown.getRouteID()),
            ((index == routesList.size()) ? "" : ", ")});
        List<Long> virtualRoutesControlsList =
          pdRouteControl.getVirtualRouteControlsIDsList(
          routeDown.getRouteID());
        for (Long l : virtualRoutesControlsList) {
          long virtualRouteControlID = l;
          ABSStringUtils.concatenateStringsToStringBuilder(
            sbRouteControls,
            new String[]{"," + virtualRouteControlID});
        }
        index++;
      }

      pdRouteControl.updateRouteControlPocketPcStatus(sbRouteControls.
        toString(), 1);
      writeMessage("RouteControl with ID's: " + sbRouteControls.toString()
        + " successfully downloaded and marked as exported to PDA.");

      return "OK";

    } catch (Exception ex) {
      if (ex instanceof WebServicesException) {
        writeError(
          "Error markRoutesAsExportedToPDA " + ((WebServicesException) ex).
          getErrorCode() + ex.getMessage(), ex);
      }
      writeError("Error markRoutesAsExportedToPDA " + ex.getMessage(), ex);
      throw ex;
    } finally {
      today = new java.sql.Timestamp(System.currentTimeMillis());
      writeMessage("END markRoutesAsExportedToPDA " + sdftLogUS.format(today));
      if (raLog != null) {
        raLog.close();
      }
    }
  }

  // Exports the distribution points of the given customers. No customers gives an empty list.
  // Errors are logged and what was built is returned.
  public List<DistributionPointDTO> exportAllDistributionPointData(
    List<Long> customerIDList) {
    List<DistributionPointDTO> distributionPointList = new ArrayList<>();
    if (customerIDList == null || customerIDList.isEmpty()) {
      return distributionPointList;
    }
    try {
      List<DistributionPoint> distributionPoints = pdDistributionPoint.
        getAllDistributionPointsForCustomer(customerIDList);
      DistributionPointDTO dpDTO = null;
      for (DistributionPoint dp : distributionPoints) {
        dpDTO = new DistributionPointDTO();
        dpDTO.setDistributionPointID(dp.getID());
        dpDTO.setCustomerID(dp.getDepartment().getCustomer().getID());
        dpDTO.setDistributionPointNumber(dp.getDistributionPointNumber());
        dpDTO.setDistributionPointDescription(dp.getDescription());
        dpDTO.setDepartmentID(dp.getDepartment().getID());
        dpDTO.setDeliveryPointID(dp.getDeliveryPoint().getID());
        dpDTO.setPovBarcode(dp.getProofOfVisitBarcode());
        dpDTO.setDriverInstruction(dp.getDriverInstruction());
        dpDTO.setActiveYn(dp.isActive());
        distributionPointList.add(dpDTO);
      }
    } catch (Exception e) {
      writeError(e.getMessage(), e);
    }

    return distributionPointList;
  }

  // Exports the stop's packing notes as delivery notes, with number, distribution point, origin,
  // reference as delivery ID code and colli count. Errors leave the list as built so far.
  public ArrayList<DeliveryNoteDTO> exportAllDeliveryNotesPerStop(Stop stop) {
    ArrayList<DeliveryNoteDTO> deliveryNoteList = new ArrayList<>();
    try {
      ArrayList<PackingNote> deliveryNotes = pdPackingNote.
        getPackingNotesForStop(stop);
      DeliveryNoteDTO dnDTO = null;
      for (PackingNote pn : deliveryNotes) {
        dnDTO = new DeliveryNoteDTO();
        dnDTO.setDeliveryNoteID(pn.getID());
        dnDTO.setStopID(stop.getID());
        dnDTO.setNoteNumber(pn.getNoteNumber());
        dnDTO.setDistributionPointID(pn.getDistributionPoint().getID());
        dnDTO.setOrigin(pn.getOrigin());
        dnDTO.setDeliveryIdCode(pn.getReferenceNumber());
        dnDTO.setNumberOfColli(pn.getNumberOfColli());
        deliveryNoteList.add(dnDTO);
      }
    } catch (Exception e) {
      writeError(e.getMessage(), e);
    }

    return deliveryNoteList;
  }

  // Creates delivery signatures from unprocessed 207 transactions of the routes. Person
  // identification comes from stringValue1, the signature image is used if present, and the PDA
  // time becomes the scan time. The packing notes listed in stringValue2 are then updated.
  private void processStopDeliverySignatureTransaction(
    List<Long> routeControlIDs) {
    ArrayList deliverySignTransactions = null;
    try {
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition(
        "routeTransactionType",
        1,
        Long.valueOf(207L),
        9);
      sc.addCondition(
        "processedStatus",
        1,
        Long.valueOf(0L),
        9);
      if (!routeControlIDs.isEmpty()) {
        sc.addCondition(
          "ROUTECONTROL_ID",
          17,
          routeControlIDs,
          9);
      }
      deliverySignTransactions = pdRouteTransaction.getCollection(sc);
      if (deliverySignTransactions != null
        && !deliverySignTransactions.isEmpty()) {
        Iterator itr = deliverySignTransactions.iterator();
        RouteTransaction delivSignTrans = null;
        while (itr.hasNext()) {
          delivSignTrans = (RouteTransaction) itr.next();
          Stop stop = null;
          stop = delivSignTrans.getStop();
          pdStop.loadInfo(stop);
          long stopID = stop.getID();

          writeMessage(
            "For stop nr " + stop.getStopNumber() + " stopID " + stop.getID()
            + "  process STOP_TRANSACTION_SIGNATURE_CAPTURE transaction!",
            1);

          DeliverySignature deliverySignature = null;
          InternalImage signature = null;
          // Without an image the signature is stored without one.
          if (delivSignTrans.getSignatureImage() != null) {
            signature = new InternalImage();
            signature.setInternalImageSize(
              delivSignTrans.getSignatureImage().length);
            signature.setInternalImageData(delivSignTrans.getSignatureImage());
          }
          try {
            deliverySignature = new DeliverySignature();
            deliverySignature.setStop(new Stop(stopID));
            deliverySignature.setPersonIdentification(delivSignTrans.
              getStringValue1());
            deliverySignature.setBarcode(null);
            deliverySignature.setScannedYN(false);
            deliverySignature.setScanTimestamp(
              Timestamp.valueOf(delivSignTrans.getPdaCreationTimestamp()));
            deliverySignature.setSignature(signature);

            pdStop.createStopSignature(deliverySignature);
          } catch (Exception ex) {
            writeError("Failed to create or update deliverysignature ", ex);
          }

          // update the delivery signature on the packing notes listed in the transaction
          updatePNDelSignature(delivSignTrans, stopID);
        }
      }
    } catch (Exception e) {
      writeError("Error processing Delivery Signature transaction", e);
    }
  }

  // Updates the packing note signatures for the delivery notes named in stringValue2, when that
  // string is non-empty.
  private void updatePNDelSignature(
    RouteTransaction delivSignTrans,
    long stopID) {
    try {
      if (delivSignTrans.getStringValue2() != null
        && !delivSignTrans.getStringValue2().isEmpty()) {
        pdPackingNote.updatePackingNoteSignatureForDelNotes(
          stopID,
          delivSignTrans.getStringValue2());
      }
    } catch (Exception ex) {
      writeError(
        "Failed to update packingnote signature delivery for stopID "
        + stopID,
        ex);
    }
  }

  // New coordinates go to the stop's delivery point when it has one, else to the customer, with -1
  // in the unused ID. A GPS delivery signature is then created.
  private void processStopChangeGPSCoordinatesTrans(
    RouteTransaction gpsTrans,
    Stop stop,
    long customerID) {
    try {
      DeliveryPoint dp = stop.getDeliveryPoint();

      if (dp != null) {
        pdDeliveryPoint.updateGPSCoordinates(dp.getID(), -1L, gpsTrans);
      } else {
        pdDeliveryPoint.updateGPSCoordinates(-1L, customerID, gpsTrans);
      }
      createDeliverySignatureGPS(gpsTrans, stop.getID());
    } catch (Exception e) {
      writeError("Error processing Change GPS coordinates transaction", e);
    }
  }

  // Stores a delivery signature holding width from stringValue1, length from stringValue2, and the
  // date of dateValue1 as ISO text (yyyy-MM-dd).
  private void createDeliverySignatureGPS(
    RouteTransaction gpsTrans,
    long stopID) {
    DeliverySignature ds = null;
    try {
      ds = new DeliverySignature();
      ds.setStop(new Stop(stopID));
      ds.setGpsWidth(gpsTrans.getStringValue1());
      ds.setGpsLength(gpsTrans.getStringValue2());
      ds.setGpsTime(gpsTrans.getDateValue1().toLocalDate().toString());
      pdStop.createStopSignature(ds);
      writeMessage(
        "Created/Updated deliverysignature stop update GPS for stopID=" + stopID,
        1);
    } catch (Exception ex) {
      writeError("Failed to create or update deliverysignature ", ex);
    }
  }

  // Sets pocket PC status 1 on each route control in the list. Failures are logged per route and
  // the rest continue.
  private void updateRouteControlsStatus(List<RouteDTO> routeControlDTOList) {
    if (routeControlDTOList == null || routeControlDTOList.isEmpty()) {
      return;
    }
    ListIterator<RouteDTO> itRouteControl =
      routeControlDTOList.listIterator();
    RouteControl routeControl = null;
    RouteDTO routeDTO = null;
    while (itRouteControl.hasNext()) {
      routeDTO = itRouteControl.next();
      routeControl = new RouteControl(routeDTO.getOriginalRouteID());
      try {
        pdRouteControl.loadInfo(routeControl);
        routeControl.setPocketPCStatus(1);
        pdRouteControl.storeInfo(routeControl);
        writeMessage(
          " Route " + routeDTO.getRouteNumber()
          + (hasRouteSorting
          ? "with code " + routeDTO.getRouteCode() : "") + " for "
          + sdftLogUS.format(
            ABSDateUtils.fromLongToDate(
            routeDTO.getDrivingDate()))
          + " successfully downloaded ");
      } catch (Exception e) {
        writeError(
          "Error when update route control for routecontrolID ! " + routeDTO.
          getOriginalRouteID()
          + " error msg" + e.getMessage(),
          e);
      }
    }
  }

  // Moves a container into the stay for the given code (21 unload, 22 pick-up). If a later scan
  // already exists, the new stay is inserted before it: the container takes that scan's previous
  // stay and the later scan gets the new stay as its previous one. A pick-up also detaches the
  // container from its distribution point, keeping it as last point, and adds the days since the
  // last out scan.
  private void setStatusForContainerScanTransactions(
    RouteTransaction routeTrans,
    Timestamp scanDateTime,
    Container container,
    int containerAndroidStay)
    throws ServerArchipelException {
    try {
      pdContainer.loadInfo(container);
      Stay stay = new Stay(
        appServerCache.getStayID(
          2,
          containerAndroidStay,
          session.getLocale()));
      ContainerScan nextContainerScan =
        pdContainerScan.getNextContainerScan(
        Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()),
        container.getPrimaryID());
      if (nextContainerScan != null) {
        container.setPrevStay(nextContainerScan.getPrevStay());
        pdContainerScan.updateNextContainerScan(
          nextContainerScan.getID(), stay.getID());
      } else {
        container.setPrevStay(container.getStay());
      }
      container.setStay(stay);
      container.setStayChangeDate(scanDateTime);
      if (routeTrans.getRouteTransactionType().getID()
        == 213L) {
        if (container.getDistributionPoint() != null) {
          pdDistributionPoint.load(container.getDistributionPoint());
        }
        container.setLastDistributionPoint(
          container.getDistributionPoint() != null
          ? container.getDistributionPoint().makeDistributionPointLink() : null);
        container.setDistributionPoint(null);
        container.setNumberOfDaysAtCustPrev(
          container.getNumberOfDaysAtCustPrev() + ABSDateUtils.
          getNoDaysInBetween(scanDateTime, container.getLastOutScanDate()));
      }
    } catch (Exception e) {
      writeError(
        "Error creating container scan for IDCode "
        + routeTrans.getStringValue1()
        + ", stopID " + routeTrans.getStop().getID());
    }
  }

  // Creates a scan of the given type at the PDA time, with the container's last or current
  // business unit. It then refreshes the container's stay and previous stay from the latest scans
  // and stores the container. Errors are logged with the packing note container ID or the ID code.
  private void createContainerScanTransaction(
    RouteTransaction routeTrans,
    long stopID,
    Long packingNoteContainerID,
    Container container,
    long transactionType) {
    try {
      ContainerScan containerScan =
        container.makeScan(session.toUserSession(), transactionType);
      if (container.getLastBusinessUnit() != null) {
        containerScan.setBusinessUnit(new BusinessUnit(container.
          getLastBusinessUnit().getID()));
      } else if (container.getBusinessUnit() != null) {
        containerScan.setBusinessUnit(container.getBusinessUnit());
      }
      containerScan.setScanTimestamp(Timestamp.valueOf(routeTrans.
        getPdaCreationTimestamp()));
      pdContainerScan.create(containerScan);

      ContainerScan lastContainerScan =
        pdContainerScan.getCurrentAndPreviousStay(container.getPrimaryID());
      if (lastContainerScan.getPrevStay() != null) {
        container.setStay(lastContainerScan.getStay());
      }
      if (lastContainerScan.getPrevStay() != null) {
        container.setPrevStay(lastContainerScan.getPrevStay());
      }
      pdContainer.storeInfo(container);
    } catch (Exception e) {
      if (packingNoteContainerID != null) {
        writeError(
          "Error creating container scan for packingNoteContainerID "
          + packingNoteContainerID
          + ", stopID " + stopID);
      } else {
        writeError(
          "Error creating container scan for IDCode "
          + routeTrans.getStringValue1()
          + ", stopID " + stopID);
      }
    }
  }

  // Creates a new contact for the customer from a 204 or 350 transaction. Category comes from
  // numberValue2, contact person from numberValue8, cause from numberValue3; status is 1 and
  // follow-up is by route, with an optional follow-up date. The new contact ID goes to
  // numberValue11. Nothing happens without a customer.
  private void processAddNewContactMessageTransaction(
    RouteTransaction routeTrans,
    Customer customer,
    SysUserProfile sysUserProfile)
    throws ServerArchipelException {
    if (customer == null) {
      return;
    }

    CustomerLink customerLink = null;
    BusinessUnit defaultBU = null;
    ContactPerson contactPerson = null;
    try {
      customerLink = new CustomerLink(customer.getID());
      defaultBU = pdBusinessUnit.getBusinessUnitCodeAndDesc(customer.
        getDefaultBU().getID());
      contactPerson = new ContactPerson(routeTrans.getNumberValue8());
      pdContactPerson.loadInfo(contactPerson);
    } catch (Exception e) {
      writeError(
        "Error retrieving info for creating contact for customerID" + customer.
        getID(),
        e);
      return;
    }

    try {
      Contact contact = new Contact();
      contact.setCustomerLink(customerLink);
      contact.setBusinessUnit(defaultBU);
      contact.setContactCategory(
        new ContactCategory(routeTrans.getNumberValue2()));
      contact.setSystemUserID(routeTrans.getSystemUserID());
      contact.setNewDate(routeTrans.getTimestamp());
      // The call number comes from the business unit's sequence, e.g. unit code N1 uses
      // SEQ_CONTACTMGR_N1.
      contact.setCallNumber(
        pdSYSUser.getSequenceNextVal(
        "SEQ_CONTACTMGR_" + defaultBU.getCode()));
      contact.setInProgressDate(ABSDateUtils.getABSMaxTimestamp());
      contact.setCloseDate(ABSDateUtils.getABSMaxTimestamp());
      contact.setStatus(1);
      if (contactPerson != null) {
        contact.setContactPersonName(contactPerson.getName());
        contact.setContactPerson(contactPerson);
      }
      if (sysUserProfile != null) {
        contact.setCreatedByUser(sysUserProfile);
        contact.setCreatedByUserName(sysUserProfile.getFullName());
      }
      // For 350 the notes start with numberValue10 and stringValue2 on their own line.
      contact.setContactNotes(
        (routeTrans.getRouteTransactionType().getID()
        == 350L
        ? routeTrans.getNumberValue10() + " " + routeTrans.getStringValue2()
        + "\n" : "") + routeTrans.getStringValue1());
      contact.setShowOnRouteAssistant(true);
      contact.setPriority(1);
      contact.setStop(routeTrans.getStop());
      contact.setFollowUpByUser(null);
      contact.setFollowUpByUserName(null);
      contact.setFollowUpByRoute(true);
      contact.setFollowUpDate(
        routeTrans.getDateValue1() != null
        ? Timestamp.valueOf(routeTrans.getDateValue1())
        : ABSDateUtils.getABSMaxTimestamp());
      // A positive contactFollowUpTime moves the follow-up to that hour of the same day.
      if (contactFollowUpTime > 0) {
        contact.setFollowUpDate(
          getTimestampForContactFollowUp(
          contact.getFollowUpDate(),
          contactFollowUpTime));
      }
      if (routeTrans.getNumberValue3() > 0) {
        contact.setContactCause(
          new ContactCause(routeTrans.getNumberValue3()));
      }
      contact.setLinkContactCustomerList(new ArrayList<>());

      contact.setCheckBeforeRouteStart(this.contactCheckRouteStart);
      contact.setBlockDepartureOnStop(this.contactBlockStopDepart);

      long contactID = pdContact.create(contact);
      routeTrans.setNumberValue11(contactID);
    } catch (Exception e) {
      writeError(
        "Error creating contact for customerID" + customer.getID(),
        e);
    }
  }

  // Sets the hour of day and keeps minutes and seconds, e.g. 09:30 with 14 gives 14:30. Null stays
  // null.
  private static Timestamp getTimestampForContactFollowUp(
    Timestamp timestamp,
    int hoursAfterMidnight) {
    if (timestamp == null) {
      return null;
    }
    Calendar cal = ABSCalendar.getInstance();
    cal.setTime(timestamp);
    cal.set(Calendar.HOUR_OF_DAY, hoursAfterMidnight);
    return new java.sql.Timestamp(cal.getTime().getTime());
  }


	// Changes stop numbers. 203 updates the route stop (and future route controls), 208 only the
	// stop, 217 both. On a unique constraint clash the number is raised by one and retried until
	// it fits; a changed number is logged with the requested one.
	private void processMoveStopTransactions(RouteTransaction routeTrans, Stop stop, Customer customer)
			throws ServerArchipelException {
		// Reloads stop and customer when the caller's stop is missing or is a different one.
		if (stop == null || stop.getID() != routeTrans.getStop().getID()) {
			stop = new Stop(routeTrans.getStop().getID());
			pdStop.loadInfo(stop);
			customer = stop.getCustomer();
			pdCustomer.loadInfo(customer);
		}

		long newStopNumber = routeTrans.getNumberValue1();

		// On a duplicated stop number, the next stop number is tried until the update succeeds
		boolean stopNumberUpdated = true;
		do {
			try {
				stopNumberUpdated = true;

				if (stop.getRouteStop() != null && routeTrans.getRouteTransactionType().getID() != 208) {
					pdRouteStop.updateColumn("ROUTESTOP", "STOPNUMBER", stop.getRouteStop().getID(), newStopNumber);
					// Update stop number also for all future routes
					pdRouteStop.updateStopNumberForFutureRouteControls(stop.getRouteStop().getID(), stop.getID(),
							pdRouteControl.getDrivingDate(stop.getRouteControl().getID()), newStopNumber);
				}

				if (routeTrans.getRouteTransactionType().getID() != 203) {
					pdStop.updateColumn("STOP", "STOPNUMBER", stop.getID(), newStopNumber);
				}

			} catch (UniqueConstrainedException uce) {
				// Example: requested 5 is taken and 6 is taken, so 7 succeeds; the log names 5 and
				// 7.
				newStopNumber++;
				stopNumberUpdated = false;
			}
		} while (!stopNumberUpdated);

		if (routeTrans.getNumberValue1() != newStopNumber) {
			writeError(MessageFormat.format(res.getString("duplicatedStopNumberError"), routeTrans.getNumberValue1(),
					String.valueOf(customer.getNumber()), newStopNumber));
		}

	}

	// For 313: runs loss replacement and marks the transaction processed, or error with the
	// returned message.
	private void processLossReplaceWearerInventory(RouteTransaction rt, int settingActivateReplacementFlag)
			throws ServerArchipelException {
		if (rt.getRouteTransactionType().getID() != 313) {
			return;
		}
		RouteOrderTransactionProcessing routeOrderTransProcessing = Main.getBean(RouteOrderTransactionProcessing.class);

		String msgProcessingScanGarment = routeOrderTransProcessing.processLossReplacementTrans(rt,
				settingActivateReplacementFlag);

		if (!msgProcessingScanGarment.equals("")) {
			writeError(msgProcessingScanGarment);
			pdRouteTransaction.updateRouteTransactionStatusAsError(rt.getID(), msgProcessingScanGarment);
			return;
		}
		pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(rt.getID(), -1L);

	}

	// Loads the customer from the link, or an empty one, and the sending user if any, then creates
	// a contact message.
	private void processWearerTransferTransaction(RouteTransaction routeTrans) throws ServerArchipelException {
		Customer customer = new Customer();
		if (routeTrans.getCustomerLink() != null && routeTrans.getCustomerLink().getID() > 0) {
			customer.setID(routeTrans.getCustomerLink().getID());
		}
		pdCustomer.loadInfo(customer);

		// Try to get the system user that sent the message
		SysUserProfile sysUserProfile = null;
		try {
			if (routeTrans.getSystemUserID() > 0) {
				sysUserProfile = new SysUserProfile(routeTrans.getSystemUserID());
				pdSYSUser.loadInfo(sysUserProfile);
			}
		} catch (Exception e) {
			writeError("Error loading System User: " + routeTrans.getSystemUserID(), e);
		}
		processAddNewContactMessageTransaction(routeTrans, customer, sysUserProfile);
	}

	// With hasVertexTaxModule on, only invoices of tax status 2 remain; otherwise the list is
	// returned as it is.
	private List<InvoiceDTO> filterInvoicesForVertex(List<InvoiceDTO> invoicesPerStop) {
		if (hasVertexTaxModule) {
			invoicesPerStop = invoicesPerStop.stream().filter(inv -> inv.getTaxStatus() == 2)
					.collect(Collectors.toList());
		}
		return invoicesPerStop;

	}

	// Collects delivery point images for each requested route control, passing the device's
	// current image IDs, and answers OK.
	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(
			DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest)
			throws ServerArchipelException {

		DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
		List<DeliveryPointImageDTO> deliveryPointImages = new ArrayList<>();

		for (long routeControlID : deliveryPointImagesSynchronizeRequest.getRouteControlIDs()) {
			deliveryPointImages.addAll(pdDeliveryPointImage.getDeliveryPointImagesForSync(
					deliveryPointImagesSynchronizeRequest.getCurrentDeliveryPointImageIDs(), routeControlID));
		}

		response.setDeliveryPointImages(deliveryPointImages);
		response.setErrorCode("OK");
		return response;
	}

	// Creates an active delivery point image from a 221 transaction. The delivery point comes from
	// numberValue1, name and description from stringValue1 and stringValue2, the bytes from
	// image1, plus the current employee. The new ID goes to numberValue2.
	public void processAddDeliveryPointImageTransaction(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		try {
			DeliveryPointImage deliveryPointImage = new DeliveryPointImage();
			deliveryPointImage.setDeliveryPoint(new DeliveryPoint(routeTransaction.getNumberValue1()));
			deliveryPointImage.setImageName(routeTransaction.getStringValue1());
			deliveryPointImage.setDescription(routeTransaction.getStringValue2());
			deliveryPointImage.setImage(new InternalImage());
			deliveryPointImage.getImage().setInternalImageData(routeTransaction.getImage1());
			deliveryPointImage.getImage().setInternalImageSize(routeTransaction.getImage1().length);
			deliveryPointImage.setEmployee(new Employee(emp.getID()));
			deliveryPointImage.setActive(true);
			long deliveryPointImageID = pdDeliveryPointImage.create(deliveryPointImage);

			routeTransaction.setNumberValue2(deliveryPointImageID);
		} catch (Exception e) {
			writeError("Error adding delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
		}
	}

	// Deletes the image named in stringValue1 on delivery point numberValue1. Errors are logged.
	public void processDeleteDeliveryPointImageTransaction(RouteTransaction routeTransaction)
			throws ServerArchipelException {
		try {
			pdDeliveryPointImage.deleteDeliveryPointImageByNameAndDeliveryPointID(routeTransaction.getStringValue1(),
					routeTransaction.getNumberValue1());
		} catch (Exception e) {
			writeError("Error deleting delivery image for delivery point id " + routeTransaction.getNumberValue1(), e);
		}
	}

	// Records GPS data for a stop event only when its delivery point has coordinates and capture
	// GPS is 2. Without device coordinates a warning is logged. It stores the allowed distance
	// (RAGPSALLOWEDDISTANCE rounded to 2 decimals) and the distance between delivery point and
	// device in LENGTHUNIT.
	private void storeStopGPSData(Stop stop, int eventType, RouteTransaction routeTrans)
			throws ServerArchipelException {

		if (isGPSLocationStoredForDeliveryPoint(stop) && getCaptureGPS() == 2) {
			if (routeTrans.getStringValue1() == null || routeTrans.getStringValue2() == null) {
				writeWarning("Could not store GPS Data for event type " + getGPSEventTypeName(eventType) + " for Stop "
						+ stop.getStopNumber() + " Customer " + stop.getCustomer().getNumber()
						+ ". GPS coordinates not captured.");
				return;
			}
			StopGPSData stopGPSData = new StopGPSData();
			stopGPSData.setStop(new Stop(stop.getID()));
			stopGPSData.setEventType(eventType);
			stopGPSData.setEmployee(new Employee(emp.getID()));
			stopGPSData.setMobileDevice(mobileDevice);
			stopGPSData.setAllowedDistance(ABSNumberUtils
					.round(systemSettingsAndModulesMgr.getFloatSettingValue("RAGPSALLOWEDDISTANCE").floatValue(), 2));
			stopGPSData
					.setCalculatedDistance(ABSGPSUtils.calculateDistance(
							Double.valueOf(stop.getDeliveryPoint().getGpsLatitude()),
							Double.valueOf(stop.getDeliveryPoint().getGpsLongitude()),
							Double.valueOf(routeTrans.getStringValue1()), Double.valueOf(routeTrans.getStringValue2()),
							systemSettingsAndModulesMgr.getStringSettingValue("LENGTHUNIT")));
			stopGPSData.setGpsLatitude(routeTrans.getStringValue1());
			stopGPSData.setGpsLongitude(routeTrans.getStringValue2());
			stopGPSData.setGpsTimestamp(Timestamp.valueOf(routeTrans.getPdaCreationTimestamp()));
			pdStopGPSData.create(stopGPSData);
		}
	}

	// Names the event types 1 to 3 that storeStopGPSData uses in its messages.
	private String getGPSEventTypeName(int eventType) {
		switch (eventType) {
		case 1:
			return "ARRIVAL_AT_STOP";
		case 2:
			return "DEPARTURE_FROM_STOP";
		case 3:
			return "MARK_STOP_UNDELIVERABLE";
		default:
			return "";
		}
	}

	// Loads GPS info onto the stop's delivery point and requires both latitude and longitude to be
	// non-empty.
	private boolean isGPSLocationStoredForDeliveryPoint(Stop stop) throws ServerArchipelException {
		if (stop != null && stop.getDeliveryPoint() != null) {
			pdDeliveryPoint.loadGPSInfo(stop.getDeliveryPoint());
			return stop.getDeliveryPoint().getGpsLatitude() != null
					&& !"".equals(stop.getDeliveryPoint().getGpsLatitude())
					&& stop.getDeliveryPoint().getGpsLongitude() != null
					&& !"".equals(stop.getDeliveryPoint().getGpsLongitude());
		}
		return false;
	}

	// Checks a scanned container in this order: unknown ID code (001), inactive before today
	// (004), not a mat carry unit (002), on another route control (003). Otherwise it returns the
	// container as a unit with status 2 and its contents, with usage 2 when empty, else 1.
	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(
			LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest) throws Exception {
		LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();
		Container container = pdContainer
				.getContainerInfoForMatCarryUnitByIDCode(loadMatCarryUnitAsExtraUnitRequest.getIdCode());

		if (container == null) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_001");
		} else if (ABSDateUtils.compareSQLDates(container.getDateInactive(),
				new java.sql.Date(System.currentTimeMillis())) < 0) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_004");
		} else if (!pdMatCarryUnit.existsMatCarryUnitForContainerID(container.getID())) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_002");
		} else if (pdRouteControlContainer.existsRouteControlContainerForOtherRouteControl(container.getID(),
				loadMatCarryUnitAsExtraUnitRequest.getRouteControlID())) {
			throw new WebServicesException("ERR_MAT_CARRY_UNIT_003");
		} else {
			MatCarryUnitDTO matCarryUnitDTO = new MatCarryUnitDTO();
			matCarryUnitDTO.setContainerID(container.getID());
			matCarryUnitDTO.setContainerTypeID(container.getContainerType().getID());
			matCarryUnitDTO.setIdCode(container.getPrimaryID());
			matCarryUnitDTO.setSecondaryIdCode(container.getSecondaryID());
			matCarryUnitDTO.setStatus(2);
			matCarryUnitDTO.setRouteID(loadMatCarryUnitAsExtraUnitRequest.getRouteControlID());

			matCarryUnitDTO.setMatCarryUnitContentList(
					pdMatCarryUnitContents.getMatCarryUnitContentForContainer(container.getID()));
			matCarryUnitDTO.setUsage(matCarryUnitDTO.getMatCarryUnitContentList().isEmpty() ? 2 : 1);
			response.setMatCarryUnitDTO(matCarryUnitDTO);
			response.setErrorCode("OK");
			return response;
		}

	}

	// Syncs contacts during a route. It filters already uploaded transactions, validates, checks
	// app compatibility, collects new contacts and notes, applies 205 transactions and adds the
	// updated contacts or their new notes, records what was sent, and updates the sync timestamps
	// when the Firebase module is on.
	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest contactDataRequest,
			String operationName, String appVersion) throws Exception {

		// Set application version on a variable
		versionPDA = appVersion;

		// Select only those transactions which must be processed
		List<TransactionDTO> transList = getTransactionListToBeProcessed(contactDataRequest.getTransactionsList());

		// Validate user/device/plant
		validateRequest(contactDataRequest.getPlantCode(), contactDataRequest.getMobileDeviceCode(),
				contactDataRequest.getMobileUser(), operationName);

		// Compare App version with current Supported Version
		// If the application is too old, reject the request

		if (!Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion)) {
			writeMessage("Route Assistant Android application version: " + appVersion
					+ " too old and is not compatible with this ABSSolute version!");
			throw new WebServicesException("998");
		}
		writeMessage("");
		writeMessage(
				"START upload Contact Data for user " + contactDataRequest.getMobileUser() + " from plant " + plantCode
						+ " mobile device " + mobileDeviceCode);
		writeMessage("RA version:" + appVersion);

		if (debugLevel >= 6) {
			// Write the list of transactions
			writeDebug("Received Transaction List :");
			for (TransactionDTO itTrans : transList) {
				writeDebug(itTrans.toString());
			}
		}

		List<ContactFollowUpNote> contactFollowUpNotesFromTransactions = new ArrayList<>();
		List<Contact> contactsFromTransactions = new ArrayList<>();

		writeMessage("Start Import Transactions");

		// Synchronize Contact Transactions
		raMobileContactSyncService = Main.getBean(RAMobileContactSyncService.class);
		// The sync bean is assigned first, because getContactRouteTransactions uses it.
		raMobileContactSyncService.initLogFilePlantAndSettings(getPlant(), getRaLog());
		raMobileContactSyncService.versionPDA = versionPDA;
		raMobileContactSyncService.setMobileDevice(mobileDevice);

		// Get new contacts and contactFollowUpNotes for the related customers
		ContactDataSyncResponse response = getNewContactsAndFollowUpNotes(contactDataRequest, mobileDevice);

		if (transList != null && !transList.isEmpty()) {
			// Get all transactions for Contacts
			List<RouteTransaction> allContactTransactions = getContactRouteTransactions(transList);

			for (RouteTransaction transaction : allContactTransactions) {
				Contact contact = raMobileContactSyncService.processUpdateContactTransactionOnSync(transaction);
				// A transaction without note text that left the default follow-up date unchanged
				// returns the whole contact. Otherwise only the notes created at this
				// transaction's PDA time are returned.
				if (contact != null) {
					// include the contact itself, or otherwise only the follow up notes created by this transaction
					if (transaction.getStringValue2().isEmpty() && !contact.isDefaultFollowUpDateChanged()) {
						contactsFromTransactions.add(contact);
					} else {
						contactFollowUpNotesFromTransactions.addAll(contact.getFollowUpNotesList().stream()
								.filter(fn -> fn.getCreationTimestamp()
										.equals(Timestamp.valueOf(transaction.getPdaCreationTimestamp())))
								.collect(Collectors.toList()));
					}
				}
			}
			response.getContactFollowUpNotes()
					.addAll(contactFollowUpNotesFromTransactions.stream().map(
							fn -> raMobileContactSyncService.createContactFollowUpNoteDTO(fn, mobileDevice.getRaDoubleVersion()))
							.collect(Collectors.toList()));
			response.getContacts()
					.addAll(contactsFromTransactions.stream()
							.map(contact -> raMobileContactSyncService.createContactDTO(contact, mobileDevice.getRaDoubleVersion()))
							.collect(Collectors.toList()));
		}

		// save newly created contact dtos and contactFollowUpNoteDTOs
		pdContactRASync.addNewContactsRASync(response.getContacts(), contactDataRequest.getRouteControlID(), mobileDevice.getID());
		// Records the sent contacts and notes against the route control and device.
		pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(response.getContactFollowUpNotes(),
				contactDataRequest.getRouteControlID(), mobileDevice.getID());

		// With the Firebase module on, the route control's sent and sync timestamps are updated.
		if (hasModuleFirebase()) {
			pdRouteAssistantSyncRequest.updateSentTimeStampForRouteControl(contactDataRequest.getRouteControlID());
			pdRouteAssistantSyncRequest.updateSyncTimestamp(contactDataRequest.getRouteControlID());
		}
		response.setErrorCode("OK");
		writeMessage("Synchronization finished");
		return response;
	}

	// Returns the stored device tokens per route control.
	public List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException {
		return pdRouteAssistantSyncRequest.getTokensFromRouteControls();
	}

	// Stores the device token on each listed route control when the Firebase module is on; with it
	// off, answers OK without changes. Errors answer 999 instead of throwing. The log is closed in
	// every case.
	public String sendFirebaseTokenFromRA(String appVersion, String operationName, String mobileUser,
			String plantCode, String mobileDeviceCode, List<RouteDownloadedDTO> routesList, String token)
			throws ServerArchipelException {

		Timestamp today = null;

		try {
			validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);

			if (hasModuleFirebase) {
				// General Information
				writeMessage("");
				writeMessage(
						"START sendFirebaseTokenFromRA for user " + mobileUser + " from plant " + plantCode + " mobile device " + mobileDeviceCode);
				writeMessage("RA version:" + appVersion);

				if (debugLevel >= 6) {
					// Write the list of routes
					writeDebug("Received Routes List That will have tokens asigned to them:");
					for (RouteDownloadedDTO itTrans : routesList) {
						writeDebug(itTrans.toString());
					}
				}

				StringBuilder sbRouteControls = new StringBuilder();

				int index = 1;
				// iterate through the route list that will have the token
				for (ListIterator<RouteDownloadedDTO> it = routesList.listIterator(); it.hasNext();) {
					RouteDownloadedDTO routeDown = it.next();

					pdRouteControlExtraInfo.updateRouteControlWithToken(routeDown.getRouteID(), token);

					ABSStringUtils.concatenateStringsToStringBuilder(sbRouteControls,
							String.valueOf(routeDown.getRouteID()), index == routesList.size() ? "" : ", ");

					index++;
				}
				writeMessage("RouteControls with ID's: " + sbRouteControls.toString()
						+ " successfully updated with Token");

			}
			return "OK";
		} catch (WebServicesException ex) {
			writeError("Error sendFirebaseTokenFromRA " + ex.getErrorCode() + ex.getMessage(), ex);
			return "999";
		} catch (Exception ex) {
			writeError("Error sendFirebaseTokenFromRA " + ex.getMessage(), ex);
			return "999";
		} finally {
			today = new Timestamp(System.currentTimeMillis());
			writeMessage("END sendFirebaseTokenFromRA " + sdftLogUS.format(today));
			if (raLog != null) {
				raLog.close();
			}
		}

	}

	// Marks one sync request as sent.
	public void updateSentTimeStamp(long routeAssistantSyncID) throws ServerArchipelException {
		pdRouteAssistantSyncRequest.updateSentTimeStamp(routeAssistantSyncID);
	}

	// Finds the customers for contact sync from the route control and device, including off-cycle
	// customers if the device loads them. It then gets new contacts for the device's user and new
	// follow-up notes for the route control and device.
	public ContactDataSyncResponse getNewContactsAndFollowUpNotes(ContactDataSyncRequest contactDataRequest,
			MobileDevice mobileDevice) throws ServerArchipelException {
		ContactDataSyncResponse response = new ContactDataSyncResponse();

		// get relevant customerIDs
		List<Long> customerIDList = pdCustomer.getCustomerIDsForContactSync(contactDataRequest.getRouteControlID(),
				mobileDevice.getID(), mobileDevice.isLoadOffCycleCustomers());

		// get new Contacts
		response.setContacts(
				pdContact.getNewContacts(customerIDList, mobileDevice.getRaDoubleVersion(), mobileDevice.getSystemUserID()));
		// get new ContactFollowUpNotes for the same customers
		response.setContactFollowUpNotes(pdContactFollowUpNote.getNewContactFollowUpNotes(customerIDList,
				contactDataRequest.getRouteControlID(), mobileDevice.getID(), mobileDevice.getRaDoubleVersion()));

		return response;
	}

	// Turns 205 transactions into route transactions through the sync bean, dropping those it
	// returns null for.
	List<RouteTransaction> getContactRouteTransactions(List<TransactionDTO> transList) {
		List<TransactionDTO> allContactTransactionsDTOs = new ArrayList<>();
		TransactionDTO transDTO = null;
		// Filter transList into allContactTransactionsDTOs
		for (ListIterator<TransactionDTO> transItr = transList.listIterator(); transItr.hasNext();) {
			transDTO = transItr.next();
			if (transDTO.getType().intValue() == 205) {
				allContactTransactionsDTOs.add(transDTO);
			}
		}

		List<RouteTransaction> allContactTransactions = new ArrayList<>();
		for (TransactionDTO trans : allContactTransactionsDTOs) {
			RouteTransaction newRouteTransaction = raMobileContactSyncService.createDefaultTransaction(trans);
			if (newRouteTransaction != null) {
				allContactTransactions.add(newRouteTransaction);
			}
		}

		return allContactTransactions;
	}

	// True for garment transactions collected by
	// checkInvLineLossAdjustForDecreasedGarmentTransactions, found with a list contains check.
	private boolean hasInvLineLossAdjust(TransactionDTO garmentTrans) {
		return invLineLossAdjustDecreasedGarmentTransList.contains(garmentTrans);
	}

	// Types 312 and 313 are approved automatically.
	private boolean isReplaceWearerIventory(RouteTransaction routeTransaction) {
		return (routeTransaction.getRouteTransactionType().getID() == 312L
				|| routeTransaction.getRouteTransactionType().getID() == 313L);
	}
}
