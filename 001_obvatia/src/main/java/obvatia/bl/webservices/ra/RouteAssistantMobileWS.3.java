package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDRouteControlRADownload;
import obvatia.dto.ra.CustomerDTO;
import obvatia.dto.ra.DeliveryDateDTO;
import obvatia.dto.ra.IntegrityDTO;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.ReasonCodeDTO;
import obvatia.dto.ra.RouteDTO;
import obvatia.dto.ra.SafetyDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    private IPDRouteControlRADownload pdRouteControlRADownload;
	private int numberOfInvoicesPerRoute;
    private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
	private int countRentLinesForGarmentPerRoute;
	private List<RouteDTO> rentLinesForGarmentRoutes;
	private int countSoilCountMethodManual;
	private int countSoilTiketLinePerRoute;

    private int settledStops;
    private int undeliveredStops;
    private List<RouteControl> routeControlList;
    private List<RouteControlRADownload> routeControlRADownloadList;
    private List<Stop> allStopsForAllRoutes = new ArrayList<>();
    
	protected Date minRouteDate = ABSDateUtils.getABSMaxDate();

    private long currentRouteControl_Id;
    
    private void handleIntegrityFail(MobileDeviceDataDTO mobileDeviceDataResponse, String integrityError,
    		List<RouteDTO> integrityCheckFailedRoutes) {
        // A null or empty list adds nothing to the response and logs nothing.
        if (ABSCollectionsUtils.isEmpty(integrityCheckFailedRoutes)) {
            return;
        }
        // Route descriptions go to the PDA in the IntegrityDTO. The route control ids only go to
        // the log.
        String routesString = integrityCheckFailedRoutes.stream().map(RouteDTO::getRouteDescription).collect(Collectors.joining(", "));
        String routeIds = integrityCheckFailedRoutes.stream().map(RouteDTO::getOriginalRouteID).map(i -> i.toString()).collect(Collectors.joining(", "));

        // Any existing integrity list is reused so that errors added earlier, for example soil
        // tickets before invoices, are kept.
        List<IntegrityDTO> integrityList = mobileDeviceDataResponse.getIntegrityList() != null ? mobileDeviceDataResponse.getIntegrityList()
                : new ArrayList<>();
        integrityList.add(new IntegrityDTO(integrityError, routesString));
        mobileDeviceDataResponse.setIntegrityList(integrityList);
        writeError("Error: " + integrityError + " for route(s) with description: " + routesString + " rout control ids: " + routeIds);
    }

    private boolean isGarmentIntegrityCheckFailed(MobileDeviceDataDTO mobileDeviceDataResponse) {
        // With no route carrying garment rent lines, the garment check never fails.
        if (ABSCollectionsUtils.isEmpty(rentLinesForGarmentRoutes)) {
            return false;
        }

        // Perform our Garment Integrity Check
        boolean hasWearerInventories = !ABSCollectionsUtils.isEmpty(mobileDeviceDataResponse.getWearersList()) && mobileDeviceDataResponse.getWearersList().stream()
                .anyMatch(e -> !ABSCollectionsUtils.isEmpty(e.getWearerInventoriesList()));

        // The check fails when the response has no wearers, no wearer with any inventory, or no
        // lockers.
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
        // A null or empty id list leaves every customer unmarked, rather than marking all of them.
        if (customerIDsWithoutMaxWearersReached == null || customerIDsWithoutMaxWearersReached.isEmpty()) {
            return;
        }
        List<CustomerDTO> customerList = mobileDeviceDataResponse.getCustomersList();
        for (CustomerDTO customerDTO : customerList) {
            // List.contains makes this a linear scan per customer, e.g. 200 customers against 200
            // ids is up to 40,000 comparisons.
            if (!customerIDsWithoutMaxWearersReached.contains(customerDTO.getId())) {
                customerDTO.setTooManyWearers(true);
            }
        }
    }
    
	/**
	 * This runs in its own committed transaction, so the start-download row persists even if the
	 * later export fails. The created record is also kept in routeControlRADownloadList so
	 * stampEndDownloadTime can close it.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void stampStartDownloadTime(long routeControlId)throws ServerArchipelException{
		RouteControlRADownload routeControlRADownload = new RouteControlRADownload();
		routeControlRADownload.setRouteControlId(routeControlId);
		routeControlRADownload.setStartDownloadTimestamp(Timestamp
				.valueOf(LocalDateTime.now()));
		
		pdRouteControlRADownload.create(routeControlRADownload);
		routeControlRADownloadList.add(routeControlRADownload);
	}
	
	/**
	 * This sets the end timestamp on every download record started during the current export,
	 * including routes later rejected by the integrity checks.
	 */
	private void stampEndDownloadTime()throws ServerArchipelException{
		for(RouteControlRADownload rcrDownload: routeControlRADownloadList){
			writeMessage("Stampping End DownloadTime for RouteControl ID [ " + rcrDownload.getRouteControlId() + " ]", 1);
			rcrDownload.setEndDownloadTimestamp(Timestamp
					.valueOf(LocalDateTime.now()));
			pdRouteControlRADownload.store(rcrDownload);
		}
	}
	
    public List<RouteDTO> exportAllRoutesData(MobileDeviceDataDTO mobileDeviceDataResponse) throws Exception {
        routeControlList = pdRouteControl.getRouteControlforPDA(emp.getEmployeeNumber(), plant.getID());
        // This throws ERR_ROUTE_002 before anything is stamped when the employee has no route
        // controls for this plant.
        checkNoNewInformationToDownload(routeControlList);

        ListIterator<RouteControl> routeIt = routeControlList.listIterator();
        RouteControl rc = null;
        RouteDTO routeDTO = null;
        List<RouteDTO> routeDTOList = new ArrayList<RouteDTO>();
        List<Stop> stopsPerRoute = null;
        rentLinesForGarmentRoutes = new ArrayList<RouteDTO>();
        List<RouteDTO> soilTicketIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();
        List<RouteDTO> invoiceIntegrityCheckFailedRoutes = new ArrayList<RouteDTO>();

        routeControlRADownloadList = new ArrayList<>();
        while (routeIt.hasNext()) {
            rc = routeIt.next();
            currentRouteControl_Id = rc.getID();
            setLogRouteControlID(currentRouteControl_Id);
            this.writeMessage(
                    "Stampping Start DownloadTime for Route [ " + rc.getID() + " / " + rc.getRoute().getRouteNumber() + " ]", 1);
            // The call goes through the proxy so that the REQUIRES_NEW transaction on
            // stampStartDownloadTime applies. A plain this-call would skip the proxy, and the
            // start stamp would not be committed on its own, apart from the rest of the export.
            runThroughProxy(this).stampStartDownloadTime(currentRouteControl_Id);
            if(hasKNTModuleActive){
                this.pdStop.updateEmailStatusForStops(rc.getID());
                boolean b = this.pdStop.hasRCStopsWithEmailStatusNeedsToCreatePDF(rc.getID());
                this.pdRouteControl.updateRouteControlEmailCNTUsageRpt(rc.getID(), b?1:0);
            }
            routeDTO = new RouteDTO();
            // The per-route counters are reset before this route's stops are exported, so the
            // integrity checks below see only this route's values.
            this.numberOfInvoicesPerRoute = 0;
            this.isAtLeastOneStopDifferentFromStatusNoInvoice = false;
            this.countRentLinesForGarmentPerRoute = 0;
            this.countSoilCountMethodManual = 0;
            this.countSoilTiketLinePerRoute = 0;
            routeDTO.setOriginalRouteID(rc.getID());
            routeDTO.setDrivingDate(ABSMobileUtils.fromDateToLongForMobile(rc.getDrivingDate(), MobileAppCode.RA, getRAVersion()));
            routeDTO.setOriginalDrivingDate(ABSMobileUtils.fromDateToLongForMobile(rc.getOriginalDrivingDate(), MobileAppCode.RA,
                    getRAVersion()));
            // This keeps the earliest driving date over all exported routes. It starts from the
            // ABS max date, so the first route always replaces it.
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
            // Amounts combine the charge and COD totals, e.g. COD 40.0 plus charge 60.0 gives a
            // pre-bill of 100.0.
            routeDTO.setPreBillAmount(rc.getTotalCodPreBilled() + rc.getTotalChargePreBilled());
            // Sum of all adjustments
            routeDTO.setTotalAdjustments(rc.getTotalChargePlusAdj() + rc.getTotalCodPlusAdj() + rc.getTotalChargeMinusAdj()
                    + rc.getTotalCodMinusAdj());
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
            // The start mileage is taken from the truck's previous day relative to this route's
            // driving date.
            routeDTO.setStartMileage(pdRouteControl.getMileagePrevDay(rc.getTruck().getCode(), rc.getDrivingDate()));
            stopsPerRoute = pdStop.loadStopInfoForHHT(rc, true, hasModuleNav());
            // Stops are collected here before the integrity checks, so stops of rejected routes
            // are included too.
            allStopsForAllRoutes.addAll(stopsPerRoute);
            // This is equivalent to stopsPerRoute.size(), which is 0 for an empty list.
            int totalStopsNo = (stopsPerRoute.isEmpty()) ? 0 : stopsPerRoute.size();
            routeDTO.setTotalStops(totalStopsNo);
            // The settled and undelivered counters are per route and must be zeroed before
            // determineSettledAndUndeliveredStops adds to them.
            this.settledStops = 0;
            this.undeliveredStops = 0;
            determineSettledAndUndeliveredStops(stopsPerRoute);
            routeDTO.setSettledStops(settledStops);
            routeDTO.setUndeliveredStops(undeliveredStops);
            this.writeMessage("Export Route " + rc.getRoute().getRouteNumber() + (hasRouteSorting? " with code " + routeDTO.getRouteCode() : " ") + sdftLogUS.format(rc.getDrivingDate()));
            this.writeMessage("Route has " + totalStopsNo + " stops ");
            this.writeMessage("Start loading stops", 6);
            List<StopDTO> stopDTOList = exportAllStopsPerRoute(stopsPerRoute, rc);
            if (isDataIntegrityChecks) {
                // Soil Ticket Integrity Check
                if (this.countSoilCountMethodManual > 0 && this.countSoilTiketLinePerRoute == 0) {
                    soilTicketIntegrityCheckFailedRoutes.add(routeDTO);
                    this.writeMessage("Error: ERR_INTEGRITY_SOIL_TICKETS for route with description: " + routeDTO
                            .getRouteDescription(), 6);
                    // The continue skips stop, safety and accountability loading and never adds
                    // this route to routeDTOList. The route is only reported through the
                    // soil-ticket failure list.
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
            if (stopDTOList != null && !stopDTOList.isEmpty()) {
                routeDTO.setStopList(stopDTOList);
            }
            this.writeMessage("End loading stops", 6);

            this.writeMessage("Start loading safetys", 6);
            List<SafetyDTO> safetyDTOList = exportSafetyChecksPerRoute(rc);
            if (safetyDTOList != null && !safetyDTOList.isEmpty()) {
                routeDTO.setSafetyList(safetyDTOList);
            }
            this.writeMessage("End loading safetys", 6);
            if(isShowAccountability()){
                this.writeMessage("Start loading wearerAccountability", 6);
                // When no stop list exists, null is passed on as the customer list.
                List<Long> customerIDList = (stopDTOList != null) ? stopDTOList.stream().map(StopDTO::getCustomerID).collect(Collectors.toList()) : null;
                RAMobileGarmentOrdering raGarmentOrdering = Main.getBean(RAMobileGarmentOrdering.class);
                raGarmentOrdering.versionPDA = versionPDA;
                raGarmentOrdering.setMaxWearersPDA(getMaxWearersPDA());
                // The list is replaced with the customers within the permitted number of wearers,
                // and only their accountability history is loaded.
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
    private void checkNoNewInformationToDownload(List<?> routeList) throws WebServicesException {
        if (ABSCollectionsUtils.isEmpty(routeList)) {
            writeMessage("No new information to download to PDA with code " + ((mobileDevice != null) ? mobileDevice.getCode() : -1) + " for employee number " + emp.getEmployeeNumber());
            throw new WebServicesException("ERR_ROUTE_002");
        }
    }

	private void determineSettledAndUndeliveredStops(List stopsPerRoute) {
		Iterator it = stopsPerRoute.iterator();
		Stop stop = null;
		while(it.hasNext()){
			stop = (Stop)it.next();
			// Only stops with a departure time are counted. Without a reason code the stop is
			// settled, with one it is undelivered. Null stops and stops without a departure time
			// count as neither.
			if(stop != null && stop.getDepartureTime() != null && stop.getReasonCode() == null){
				settledStops = settledStops + 1;
			}else if(stop != null && stop.getDepartureTime() != null && stop.getReasonCode()!= null){
				undeliveredStops = undeliveredStops + 1;
			}
		}
	}

	public List<ReasonCodeDTO> exportAllReasonCodesData(){
		List<ReasonCodeDTO> adjustmentReasonDTOList = new ArrayList<ReasonCodeDTO>();
		List<ReasonCode> reasonCodes = new ArrayList<ReasonCode>();
		List<GainLostReason> gainLostReasons = new ArrayList<GainLostReason>();
		boolean undelivReason = false;
        // A failure loading reason codes is only logged. Export continues with an empty list, so
        // the PDA may receive gain/lost reasons alone.
        try {
    		reasonCodes = pdReasonCode.getAllReasonCodesForPDA();
        } catch (Exception ex) {
            writeError("Error on loading Reason Codes", ex);
        }
        
        // This is handled the same way as above. A failure here still returns the ordinary reason
        // codes.
        try {
            gainLostReasons = pdGainLostReason.getAllGainLostReasonCodesForPDA();
        } catch (Exception ex) {
            writeError("Error on loading Reason Codes", ex);
        }

		for(ReasonCode rc: reasonCodes) {
            ReasonCodeDTO reasonCode = new ReasonCodeDTO();
			// With settlement active, a reason counts as undeliverable only when its invoice
			// adjustment is 1. Otherwise the customer-undelivered flag decides.
			if (isSettlementActive()) {
				undelivReason = (rc.getInvoiceAdjustment() == 1) ? true : false;
			} else {
				undelivReason = rc.isCustomerUndelivered();
			}

            reasonCode.setReasonCode_ID(rc.getID());
            reasonCode.setCode(rc.getCode());
            reasonCode.setDescription(getDescriptionToExport(rc, session.getCurrentLanguage()));
            // Ordinary reason codes send flags as "true"/"false" strings, while gain/lost entries
            // below send "N".
            reasonCode.setUndeliverableReason(String.valueOf(undelivReason));
            reasonCode.setInventoryReason(String.valueOf(rc.isGarmentReason() || rc.isLinenReason()));
            reasonCode.setLossChargeReason(String.valueOf(false));
            reasonCode.setBillingReason(String.valueOf(rc.isAffectCurrentInvoice()));
            reasonCode.setOrderingReason(String.valueOf(rc.isLinenReason() && rc.getInventoryTrigger() != 0));
            // The cancel-invoice option is sent only for invoice-adjustment reasons. All others
            // send 0.
            reasonCode.setUndeliverableOption((rc.getInvoiceAdjustment() == 1) ? rc.getCancelInvoice() : 0);
            reasonCode.setFirstIssueReason(rc.isFirstIssue());
            reasonCode.setByPassCustomerInsurance(rc.isBypassInsuranceOnRA());
            adjustmentReasonDTOList.add(reasonCode);
        }

        for (GainLostReason gainLostReason: gainLostReasons) {
            ReasonCodeDTO reasonCode = new ReasonCodeDTO();
            // Gain/lost ids are negated so they cannot collide with reason code ids in the shared
            // list, e.g. id 7 is sent as -7.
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
            // "G" marks a gain reason and "L" a lost reason. Ordinary reason codes leave this
            // unset.
            reasonCode.setGainLostReason(gainLostReason.isGainReason() ? "G" : "L");
            adjustmentReasonDTOList.add(reasonCode);
        }

		return adjustmentReasonDTOList;
	}
	
	
}
