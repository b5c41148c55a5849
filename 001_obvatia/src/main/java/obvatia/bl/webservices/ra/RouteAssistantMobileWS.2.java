package obvatia.bl.webservices.ra;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Employee;
import obvatia.dal.delivery.IPDMatCarryUnit;
import obvatia.dto.ra.ContactDTO;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.CustomerProductDTO;
import obvatia.dto.ra.DistributionPointDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ProductDTO;
import obvatia.dto.ra.ReliefDriverDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.UniqueIdConfigurationDTO;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each request its own instance, which is needed because downloadAllData
 * keeps per-download state in fields (minRouteDate, currentRouteControl_Id, allStopsForAllRoutes,
 * routeControlList); a shared singleton would mix devices' data.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS
{
    // Services
    private IPDMatCarryUnit pdMatCarryUnit;

    private ServerVersionCheckMgr serverVersionCheckMgr;
	private List<RouteDTO> rentLinesForGarmentRoutes;
	private List<RouteControl> routeControlList;
	/**
	 * Holds the stops of every exported route; the delivery part reads it after the route export,
	 * so it must be filled by then and stays empty when no stops were exported.
	 */
	private List<Stop> allStopsForAllRoutes = new ArrayList<>();

    /**
     * Starts at the maximum date so that the route export can lower it to the earliest route date;
     * later steps use it as the lower bound for customers, departments, wearers and contract data.
     */
    protected Date minRouteDate = ABSDateUtils.getABSMaxDate();

    private long currentRouteControl_Id;

    /**
     * Builds the full data set for one mobile device in a fixed order: validate and register the
     * device, export routes (which sets minRouteDate, routeControlList and
     * currentRouteControl_Id), derive the customer ID list, then load everything keyed by those
     * customers and routes. Known business failures come back as an error code on the response
     * instead of an exception; "OK" is set only when every step finished.
     */
    public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser,
        String plantCode, String mobileDeviceCode) throws Exception
    {
        MobileDeviceDataDTO mobileDeviceDataResponse = new MobileDeviceDataDTO();
        List<Long> customerIDList = null;
        List<Long> customerIDsWithoutMaxWearersReached = null;

       try
        {
            // Stored before validation because validateRequest and the device update work on this
            // instance field, not on the parameter.
            this.mobileDeviceCode = mobileDeviceCode;
            validateRequest(plantCode, mobileDeviceCode, mobileUser, operationName);

            this.versionPDA = appVersion;
           double raVersion = getRAVersion();

            try
            {
                // A locked device record is reported to the client as an error code so it can
                // retry, rather than failing the whole request.
                updateMobileDevice(this.versionPDA);
            }
            catch(ResourceBusyException e)
            {
                mobileDeviceDataResponse.setErrorCode("ERR_MOBILE_DEVICE_RECORD_LOCKED");
                return mobileDeviceDataResponse;
            }

            // The compatibility check runs after the device record is updated, so even a rejected
            // app version is recorded on the device before the "998" error is thrown.
            if(Version.isAndroidAppVersionCompatible(MobileAppCode.RA, appVersion) == false)
            {
                writeMessage("Route Assistant Android application version: " + appVersion + " too old and is not compatible with this ABSSolute version!");
                throw new WebServicesException("998");
            }
            // Plant fields are only filled when both the plant and its address exist; otherwise
            // the response carries no plant name either.
            if(plant != null && plant.getAddress() != null)
            {
                mobileDeviceDataResponse.setPlantName(plant.getName());
                mobileDeviceDataResponse.setPlantAddress(plant.getAddress().getStreet());
                mobileDeviceDataResponse.setPlantCity(plant.getAddress().getCity());
                mobileDeviceDataResponse.setPlantState(plant.getAddress().getState());
            }

            mobileDeviceDataResponse.setMobileDeviceID(mobileDevice.getID());
            mobileDeviceDataResponse.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(true, false));

            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(mobileUser);
            mobileDeviceDataResponse.setSystemUserID(sysUserProfile.getID());

            writeMessage("");
            writeMessage("START downloadAllRouteData for user " + mobileUser + " from plant " + plantCode +
            		" mobile device " + mobileDeviceCode);
            writeMessage("RA version: " + versionPDA);

            writeMessage("Start loading configs", 2);

            RAMobileExportConfiguration raConfig = Main.getBean(RAMobileExportConfiguration.class);
            raConfig.initLogFilePlantAndSettings(getPlant(), getRaLog());
            mobileDeviceDataResponse.setConfigurationList(raConfig.exportConfigurationInfoForMobileUser(raVersion, mobileDevice.getID()));
            mobileDeviceDataResponse.setUniqueIdConfigList(pdUniqueIdConfiguration.getConfigurationsForPlantAndPackType(3));

            // Mat transport also needs the product-level unique ID configurations (pack type 1) on
            // top of the pack type 3 ones loaded above; both go into one list.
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
                // Enabled before the route export so that log lines written from then on carry the
                // route control ID.
                getRaLog().setLoggingRouteControlId(true);
                // Must run before everything below: it fills routeControlList, minRouteDate and
                // currentRouteControl_Id, which later steps read. A WebServicesException here is
                // turned into the response error code and ends the download.
                routeControlDTOList = exportAllRoutesData(mobileDeviceDataResponse);
                mobileDeviceDataResponse.setRouteList(routeControlDTOList);
            }
            catch(WebServicesException wex)
            {
                mobileDeviceDataResponse.setErrorCode(wex.getErrorCode());
                return mobileDeviceDataResponse;
            }

            writeMessage("End loading routes", 2);

            // From version 800 the customer list comes from the off-cycle export, which may return
            // the same customer more than once, hence distinct(); older versions take customers
            // straight from the route controls. In both branches customerIDList stays null when no
            // customers are found, and the later loaders receive that null.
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
                List <Customer> custFromAllRoutesToDownload = pdRouteControl.getAllCustomerForRC(routeControlList);
                if (custFromAllRoutesToDownload != null && custFromAllRoutesToDownload.isEmpty() == false)
                {
                    customerIDList = custFromAllRoutesToDownload.stream().map(PersistentObject::getID).collect(Collectors.toList());
                }
            }

            writeMessage("Start loading reason codes", 2);
            mobileDeviceDataResponse.setReasonCodesList(exportAllReasonCodesData());
            writeMessage("End loading reason codes", 2);

            writeMessage("Start loading Statements", 2);
            mobileDeviceDataResponse.setStatementList(pdStatement.getStatemens(customerIDList, raVersion));
            writeMessage("End loading Statements", 2);

            writeMessage("Start loading OpenedInvoices", 2);
            mobileDeviceDataResponse.setOpenInvoiceList(pdARTransaction.getOpenedInvoices(customerIDList, raVersion));
            writeMessage("End loading OpenedInvoices", 2);

            if((hasKNTModuleActive && containerRecordingActive) || hasMatTransport())
            {
                writeMessage("Start loading container types", 2);
                mobileDeviceDataResponse.setContainerTypeList(exportAllContainerTypesData());
                mobileDeviceDataResponse.setContainerList(exportAllContainerData());
                writeMessage("End loading container types", 2);
            }

            writeMessage("Start loading Contact Categories, Causes, Resolutions and Phrases", 2);
            mobileDeviceDataResponse.setContactResolutionsList(exportAllContactResolutionsData());
            mobileDeviceDataResponse.setContactCategoriesList(exportAllContactCategoriesData());
            mobileDeviceDataResponse.setContactCausesList(exportAllContactCausesData());
            mobileDeviceDataResponse.setContactPhrasesList(exportAllContactPhrasesData());
            writeMessage("End loading Contact Categories, Causes, Resolutions and Phrases", 2);

            writeMessage("Start loading Contact Person Functions", 2);
            mobileDeviceDataResponse.setContactPersonFunctionsList(exportAllContactPersonFunctionsData());
            writeMessage("End loading Contact Person Functions", 2);

            writeMessage("Start loading Contacts and Contact Persons", 2);
            mobileDeviceDataResponse.setContactPersonList(pdContactPerson.getContactPersonsForRA(customerIDList));
            SysUserProfile mobileSysUser = pdSysUserProfile.getSysUserProfileByUsername(mobileUser);
            List<ContactDTO> contactDTOList = pdContact.getContactsForRA(customerIDList, (mobileSysUser != null ? mobileSysUser.getID() : -1L), raVersion);
            mobileDeviceDataResponse.setContactList(contactDTOList);
            
            // The 2 passed here is a fixed argument to getClosedContactsIDs and is kept as is.
            List<Long> closedContactsIDsList = pdContact.getClosedContactsIDs(2, customerIDList);
            mobileDeviceDataResponse.setClosedContactsIDsList(closedContactsIDsList);
            
            // With the contact sync module the downloaded contacts and all their follow-up notes
            // are registered against the current route control and device, so later uploads can be
            // matched to what this device received.
            if (contactDTOList != null && hasRouteAssistantContactSyncModule)
            {
        	pdContactRASync.addNewContactsRASync(contactDTOList, currentRouteControl_Id,this.mobileDevice.getID());
        	List<ContactFollowUpNoteDTO> followUpNotesDTO = contactDTOList.stream().flatMap(contact -> contact.getFollowUpNotesList().stream()).collect(Collectors.toList());
        	pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(followUpNotesDTO, currentRouteControl_Id, mobileDevice.getID());
            }
            writeMessage("End loading Contacts and Contact Persons", 2);
            
            writeMessage("Start loading Consumption Points per Customer", 2);
            List<DistributionPointDTO> distributionPointList = exportAllDistributionPointData(customerIDList);
            // The distribution point list is set only when it has entries; otherwise the response
            // field keeps its default.
            if (distributionPointList != null && distributionPointList.isEmpty() == false)
            {
                mobileDeviceDataResponse.setDistributionPointList(distributionPointList);
            }
            writeMessage("End loading Consumption Points per Customer", 2);

            writeMessage("Start loading Delivery Points per Customer", 2);
            mobileDeviceDataResponse.setDeliveryPointList(pdDeliveryPoint.getAllDeliveryPointsForRA(customerIDList));
            mobileDeviceDataResponse.setDeliveryPointImageList(this.pdDeliveryPointImage.getAllDeliveryPointsImagesForRA(this.currentRouteControl_Id));
            writeMessage("End loading Delivery Points per Customer", 2);

            writeMessage("Start loading garment part", 2);
            mobileDeviceDataResponse.setTransTypeReasonList(this.pdRouteTransactionTypeReasonCode.getAllTransTypeReasonCodesForRA());

            mobileDeviceDataResponse.setDepartmentList(pdDepartment.getAllDepartmentsForRA(customerIDList, minRouteDate));
            mobileDeviceDataResponse.setFinishingMethodList(pdFinishingMethod.getAllFinishingMethodsForRA());

            // The contract management bean is kept in a field because it is used again further
            // down for contract data when the contract module is on.
            this.raMobileContractManagement = Main.getBean(RAMobileContractManagement.class);
            this.raMobileContractManagement.initLogFilePlantAndSettings(getPlant(), getRaLog());
            this.raMobileContractManagement.versionPDA = this.versionPDA;

            writeMessage("Start loading Customer PLPC Part", 2);
            // Route control IDs are joined as a comma-separated string, e.g. IDs 12 and 15 give
            // "12,15", for loaders that take the IDs as text.
            String routeControlIDs = routeControlList.stream().map(x -> String.valueOf(x.getID())).collect(Collectors.joining(","));
            mobileDeviceDataResponse.setCustomerProductList(this.raMobileContractManagement.getAllCustomerPlpcForRA(routeControlIDs, plant, minRouteDate, this.mobileDevice));
            writeMessage("End loading Customer PLPC Part", 2);

            mobileDeviceDataResponse.setEmblemTemplateList(this.pdEmblemTemplate.getAllEmblemTemplatesForRA(customerIDList));

            List<Long> plpcIDs = mobileDeviceDataResponse.getCustomerProductList().parallelStream().map(CustomerProductDTO::getPlpc_id).collect(Collectors.toList());
            mobileDeviceDataResponse.setConsumpPointProdList(pdDistributionPoint.getAllConsumptionPointProductsForRA(routeControlIDs, minRouteDate, this.mobileDevice));

            if(garmentOrdering)
            {
                RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                raGarmentOrdering.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raGarmentOrdering.versionPDA = this.versionPDA;

                mobileDeviceDataResponse.setWearerFunctionList(pdWearerFunction.getAllWearerFunctionsForRA(customerIDList));
                mobileDeviceDataResponse.setLockerList(this.pdLocker.getAllLockersForRA(customerIDList));
                mobileDeviceDataResponse.setStandardInventoryList(pdStandardInventory.getAllStandardInventoryForRA(customerIDList));

                // Only customers returned here are used for the wearer exports below, and the same
                // list is handed to updateCustomersWithMaxWearersReached later; it stays null when
                // garment ordering is off.
                customerIDsWithoutMaxWearersReached = raGarmentOrdering.getCustomerListWithMaxPermittedNumberOfWearers(customerIDList, minRouteDate);

                writeMessage("Start loading setWearersList", 2);
                mobileDeviceDataResponse.setWearersList(raGarmentOrdering.exportWearersAndWearerInvForRA(customerIDsWithoutMaxWearersReached, minRouteDate, this.currentRouteControl_Id, raVersion));
                writeMessage("End loading setWearersList", 2);

                mobileDeviceDataResponse.setInactiveWearerList(raGarmentOrdering.exportInactiveWearersForRA(customerIDsWithoutMaxWearersReached, minRouteDate));
                mobileDeviceDataResponse.setGarmentIDList(raGarmentOrdering.fillGarmentIdDTOBasedOnRAVersion(this.routeControlList, this.minRouteDate));
                mobileDeviceDataResponse.setFlagList(this.pdFlag.getAllFlagsForRA());

                // When garment data fails the integrity check, the garment routes are removed from
                // the route list and reported through handleIntegrityFail. If no routes are left
                // the download ends with "ERR_ROUTE_002" and skips all remaining steps, including
                // the end-of-download time stamp.
                if (isDataIntegrityChecks && this.isGarmentIntegrityCheckFailed(mobileDeviceDataResponse))
                {

                    routeControlDTOList.removeAll(this.rentLinesForGarmentRoutes);
                    this.handleIntegrityFail(mobileDeviceDataResponse, "ERR_INTEGRITY_GARMENTS", this.rentLinesForGarmentRoutes);
                    
                    if (ABSCollectionsUtils.isEmpty(routeControlDTOList))
                    {
                        writeMessage("No new information to download to PDA with code " + (mobileDevice != null ? mobileDevice.getCode() : -1) + " for employee number " + emp.getEmployeeNumber());
                        mobileDeviceDataResponse.setErrorCode("ERR_ROUTE_002");
                        return mobileDeviceDataResponse;
                    }
                }
            }
            writeMessage("End loading garment part", 2);

            if (hasWISBasisModule())
            {
                writeMessage("Start loading delivery part", 6);
                
                RAMobileDelivery raDeliv = Main.getBean(RAMobileDelivery.class);
                raDeliv.initLogFilePlantAndSettings(getPlant(), getRaLog());
                raDeliv.versionPDA = this.versionPDA;
                // Soil counts are created from the collected stops before the pickup info is
                // exported for those same stop IDs.
                raDeliv.createSoilCount(this.allStopsForAllRoutes);
                
                List<Long> stopIDsForAllRoutes = this.allStopsForAllRoutes.stream().map(PersistentObject::getID).collect(Collectors.toList());
                mobileDeviceDataResponse.setDeliveryPickUpList(raDeliv.exportDelPickUpInfo(stopIDsForAllRoutes));
                
                writeMessage("End loading delivery part", 6);
            }

            if (hasReliefDriver)
            {
                writeMessage("Start loading relief drivers", 6);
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

            if (hasModuleContract)
            {
                writeMessage("Start loading first delivery scheme list", 6);
                mobileDeviceDataResponse.setFirstDeliverySchemeList(this.pdFirstDeliveryScheme.getAllFirstDeliverySchemesForRA(this.plant.getID()));
                writeMessage("End loading first delivery scheme list", 6);
            }

            writeMessage("Start loading contracts, products and sizes data", 6);
            if(hasModuleContract)
            {
                RAMobileContractManagement raMobileContractManagement = this.raMobileContractManagement;
                raMobileContractManagement.setContractsData(mobileDeviceDataResponse, customerIDList, minRouteDate, this.plant.getID(), routeControlDTOList);
            }
            else
            {
                // Without the contract module, products and sizes are loaded with empty lists for
                // the last two arguments instead of contract data.
                loadProductAndSizeData(mobileDeviceDataResponse, customerIDList, routeControlDTOList, Collections.emptyList(), Collections.emptyList());
            }
            writeMessage("End loading contracts, products and sizes data", 6);

            writeMessage("Start loading deliveryFrequncies", 6);
            mobileDeviceDataResponse.setDeliveryFrequencyList(this.pdDeliveryScheme.getAllDeliveryFrequencies());
            writeMessage("End loading deliveryFrequncies", 6);

            // Unique item service data depends on the product list, so it must run after the
            // contract or product loading above and is skipped when no product list was set.
            if (this.hasUniqueItemServiceModule && mobileDeviceDataResponse.getProductList() != null)
            {
                List<Long> productIdList = mobileDeviceDataResponse.getProductList().stream().map(ProductDTO::getId).collect(Collectors.toList());

                writeMessage("Start loading uisItemList", 6);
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
                mobileDeviceDataResponse.setMaaTHeaderList(raMaaTemplate.exportAllMAATHeaders(customerIDList));
                writeMessage("End loading MAA template headers", 6);

                writeMessage("Start loading MAA template details/attributes", 6);
                mobileDeviceDataResponse.setMaaTDetailList(raMaaTemplate.exportAllMAATDetail(customerIDList));
                writeMessage("End loading MAA template details/attributes", 6);
            }

            if(hasMatTransport())
            {
                // Mat and smart barcode data are keyed by each exported route's original route ID,
                // not by the route control IDs used above.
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
                // Truck stock is read only for the first route control, so routeControlList must
                // not be empty when the facility service module is active.
                mobileDeviceDataResponse.setTruckStockList(this.pdStockRoomProduct.getTruckStockForRA(this.routeControlList.get(0).getID()));
                writeMessage("End loading order priorities belonging to downloaded route", 6);
            }

            if(hasSmartBarcodes)
            {
                writeMessage("Start loading customer smartbarcode history for downloaded route", 6);
                List<Long> routeControlIDList = routeControlDTOList.stream().map(rc -> rc.getOriginalRouteID()).collect(Collectors.toList());
                mobileDeviceDataResponse.setCustomerSmartBarcodeHistory(this.pdCustomerSmartBarcodeHistory.getCustomerSmartBarcodeHistoryForRA(routeControlIDList, this.systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYSORTSEQREUSAGE")));
                writeMessage("End loading customer smartbarcode history for downloaded route", 6);
            }

            if(isActiveTrucksOnRA())
            {
               writeMessage("Start loading active trucks for selected plant ", 6);
               mobileDeviceDataResponse.setActiveTruckList(this.pdTruck.getActiveTrucksforRA(plant.getID()));
               writeMessage("End loading active trucks for selected plant", 6);
            }

            writeMessage("Start loading invoice line types", 2);
            mobileDeviceDataResponse.setInvoiceLineTypeList(exportAllInvoiceLineTypes());
            writeMessage("End loading invoice line types", 2);

           // Runs near the end because it updates customers that were already put into the
           // response, using the list built in the garment part; that list may be null.
           if (getRAVersion() >= 800)
           {
              updateCustomersWithMaxWearersReached(mobileDeviceDataResponse, customerIDsWithoutMaxWearersReached);
           }

            // Clients below version 400 get their route controls' status updated here, once the
            // download is complete.
            if(raVersion < 400)
            {
                updateRouteControlsStatus(routeControlDTOList);
            }

            // The end time is stamped only on a successful path; early error-code returns and
            // exceptions skip it.
            this.stampEndDownloadTime();
            mobileDeviceDataResponse.setErrorCode("OK");
        }
        catch (Exception ex)
        {
            // WebServicesException is rethrown without logging, since it carries a known error
            // code; any other exception is logged with its stack trace first.
            if (!(ex instanceof WebServicesException))
            {
                writeError("Error downloadAllRouteData from ABSSolute ! " + ex.getMessage(), ex);
            }
            throw ex;
        }
       finally
        {
            Timestamp today = new Timestamp(System.currentTimeMillis());
            writeMessage("END downloadAllRouteData " + sdftLogUS.format(today));

            if (this.raLog != null)
            {
                this.raLog.close();
            }
        }

        return mobileDeviceDataResponse;
    }

}
