package obvatia.bl.webservices.ra;

import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.dto.ra.InvoiceLineTypeDTO;
import obvatia.dto.ra.StopDTO;
import obvatia.dto.ra.StopDataDTO;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the per-route counters and flags below
 * are not shared between injection points.
 */
@Service
@Scope("prototype")
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    private PDGarmentSalesHistory pdGarmentSalesHistory;
    /* NUMBER OF INVOICES EXPORTED FOR THE CURRENT ROUTE */
    private int numberOfInvoicesPerRoute;
    private boolean isAtLeastOneStopDifferentFromStatusNoInvoice;
    /* NUMBER OF SOIL TIKET LINES EXPORTED FOR THE CURRENT ROUTE */
    private int countSoilTiketLinePerRoute;

    /*
     * exports stop information for mobile
     */
    private List<StopDTO> exportAllStopsPerRoute(List stopsPerRoute, RouteControl rc) {
        List<StopDTO> stopDTOList = null;
        ListIterator<Stop> stopIt = stopsPerRoute.listIterator();
        List<InvoiceDTO> invoicesPerStop = null;
        StopDTO stopDTO = null;
        Stop stop = null;
		/* IF SETTLEMENT MODULE HAS RA ACTIVE, WE NEED THE INVOICE LINES! */
        List<InvoiceLine> invoiceLinesList = null;

        try {
            // All invoice lines for the route control are loaded once here and then searched in
            // memory for each stop, so there is no query per invoice. When settlement is off, the
            // list stays null.
            if (hasRASModule && settlementActive) {
                writeMessage("Start loading invoice lines for route control", 6);
                /* WE WANT TO OPTIMIZE THE QUERIES. SO, WE GET THE COLLECTION OF ALL INVOICE LINES 
					FOR A ROUTE CONTROL AT ONCE ! */
                invoiceLinesList = pdInvoiceLine.getInvoiceLinesByRouteControlForRA(rc.getID(), session.getCurrentLanguage().getID());
				/* WE CAN LOOK THROUGH THE MEMORY TO EXTRACT INFORMATION! */
                writeMessage("End loading invoice lines for route control", 6);
            }
            // Null entries in the stop list are skipped and produce no DTO.
            while (stopIt.hasNext()) {
                stop = stopIt.next();
                if (stop == null) {
                    continue;
                }
                writeMessage("Start loading stop " + stop.getStopNumber() + (hasRouteSorting ? " with code " + stop.getRouteStopCode() : " "), 6);
                stop.setRouteControl(rc);
                stopDTO = new StopDTO();
                stopDTO.setOriginalID(stop.getID());
                stopDTO.setStopNumber(stop.getStopNumber());
                // replaceFirst treats the route code as a regular expression and removes only its
                // first match. For example, route code "R1" and stop code "R1005" give "005".
                if (hasRouteSorting && getRouteCodeCheck() == 2 && rc.getRoute().getRouteCode() != null
                        && stop.getRouteStop() != null) {
					//Omits starting route code from printed route code
                    stopDTO.setRouteStopCode(pdStop.getRouteStopCode(stop.getRouteStop().getID())
                            .replaceFirst(rc.getRoute().getRouteCode(), ""));
                }
                stopDTO.setCustomerName(stop.getCustomer().getName());
                stopDTO.setCustomerNumber(stop.getCustomer().getNumber());
                stopDTO.setCustomerID(stop.getCustomer().getID());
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

                invoicesPerStop = filterInvoicesForVertex(invoicesPerStop);

                // The order sets the precedence. A reason code marks the stop void (2) even if it
                // has a departure time, and departure (1) outranks having no invoices (3).
                if (stop.getReasonCode() != null) {
                    stopDTO.setStatus(2); //If reasonCode: Void
                } else if (stop.getDepartureTime() != null) {
                    stopDTO.setStatus(1); //If departue: Completed
                } else if (invoicesPerStop == null || invoicesPerStop.isEmpty()) {
                    stopDTO.setStatus(3); //If no invoice: No invoice
                } else {
                    stopDTO.setStatus(0); // Pending
                }

                // This counter is an instance field and nothing in this method resets it, so it
                // adds up over every stop exported by this instance.
                numberOfInvoicesPerRoute += invoicesPerStop != null ? invoicesPerStop.size() : 0;
                // Once any stop has a status other than 3, this flag stays true for the rest of
                // the instance's life.
                isAtLeastOneStopDifferentFromStatusNoInvoice
                        = isAtLeastOneStopDifferentFromStatusNoInvoice || stopDTO.getStatus() != 3;

                // Route days, business hours, payment method, aging and last-payment data are sent
                // only to RA versions below 800.0.
                if (getRAVersion() < 800.0) {
                    String daysList = pdRoute.getAllDrivingsDaysForCustAndPlant(stop.getCustomer().getID(),
                            rc.getPlant().getID());
                    stopDTO.setRouteDays(daysList);
                }
				/* If there isn't a Deliverypoint, the delPointID = -1, and the customer will be used instead */
                long delPointID = -1;
                if (stop.getDeliveryPoint() != null) {
                    delPointID = stop.getDeliveryPoint().getID();
                }
                DeliverySignature delSignature = pdStop.getMostRecentDelivSignature(delPointID, stop.getCustomer().getID(), true);
                // Coordinates come from the most recent delivery signature when both of its values
                // are present. Otherwise the stop address coordinates are used. If neither source
                // has both values, empty strings are sent.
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

                stopDTO.setDeliveryInstructions(stop.getRouteListInstructions());
                stopDTO.setDrivingInstructions(stop.getCustomer().getCustomerRouteInfo().getRouteDescription());
                stopDTO.setCustomerNavigationAddress(stop.getStreetNav());
                stopDTO.setNavigationHouseNr(stop.getHouseNav());
                stopDTO.setNavigationCountryCode(stop.getCustomer().getCountry().getCode());

                if (stop.getCustomer().isChargeLossCharge()) {
                    stopDTO.setChargeForLoss("Y");
                }
                stopDTO.setLossChargeTaxType(getTaxTypeForLoss(stop));

                if (stop.getCustomer().getCustomerBillingInfo() != null) {
                    stopDTO.setFullPaymentOnDelivery(stop.getCustomer().getCustomerBillingInfo()
                            .isFullPaymentOnDelivery());
                }

                // The list is created on the first exported stop. If a route has no non-null
                // stops, this method returns null rather than an empty list.
                if (stopDTOList == null) {
                    stopDTOList = new ArrayList<>();
                }

                // The amount to pay is the sum of the prebilled amounts of the exported invoices.
                // For example, 12.50 and 7.50 give 20.00. It stays 0.0 when settlement is inactive
                // or no invoice is exported.
                double payAmount = 0.0;
                /* IF SETTLEMENT MODULE HAS RA ACTIVE, WE NEED THE INVOICES! */
                if (hasRASModule && settlementActive) {
                    writeMessage("Start loading invoices", 6);
                    // Invoices with more than five special charges are left out by
                    // exportAllInvoicesPerStop, so they add nothing to the amount to pay.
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
                    stopDTO.setBusinessHoursDTO(exportAllBusinessHoursData(stop, null));
                    writeMessage("End loading business hours for stop", 6);
                }

                if (hasKNTModuleActive && containerRecordingActive) {
                    writeMessage("Start loading packing note containers", 6);
                    stopDTO.setTransportItemsList(pdPackingNoteContainer.getPackingNoteContainersForStop(stop.getID()));
                    writeMessage("End loading packing note containers", 6);
                }

                writeMessage("Start loading packing notes for stop", 6);
                stopDTO.setDeliveryNoteList(exportAllDeliveryNotesPerStop(stop));
                writeMessage("End loading packing notes stop", 6);

                writeMessage("Start loading soil ticket lines", 6);
                stopDTO.setSoilTicketLineList(pdSoilTicketLine.getSoilTicketListForRA(stop));
                writeMessage("End loading soil ticket lines", 6);
                if (!ABSCollectionsUtils.isEmpty(stopDTO.getSoilTicketLineList())) {
                    countSoilTiketLinePerRoute += stopDTO.getSoilTicketLineList().size();
                }

                StopDataDTO stopDataDTO = new StopDataDTO();

                writeMessage("Start loading financial info for stop", 6);
                stopDataDTO.setPayThisAmount(payAmount);
                stopDataDTO.setTotalCashCollected(0.0);
                stopDataDTO.setSatisfactionSurvey(pdCustomerSurveyType.hasCustSurveyTypeforCustomer(
                        stop.getCustomer().getID(), new Date(System.currentTimeMillis()), true));
                stopDataDTO.setSignatureRequired(stop.getCustomer().isSignatureRequired());
                stopDataDTO.setOnSiteSoilScanAllowed(stop.getCustomer().isRouteAssistantOnSiteSoilScan());

                if (getRAVersion() < 800.0) {
                    stopDataDTO.setPaymentMethod(stop.getCustomer().getPaymentMethod());

                    // Aging information
                    SelectionCriteria sc = new SelectionCriteria();
                    // Aging covers the customer's open transactions and excludes consolidated
                    // children.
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
                    sc.addCondition("customer", 1,
                            stop.getCustomer().getID(), 9);
                    sc.addCondition("ARTransactionType", 1,
                            5, 9);
                    sc.addCondition("DebitCredit", 1,
                            "C", 9);
                    // If the payment lookup fails, the error is logged and the stop is still
                    // exported with no last-payment date or number and an amount of 0.
                    try {
                        data = pdARTransaction.getCollection(sc);
                    } catch (Exception ex) {
                        writeError(ex.getMessage());
                    }
                    if (data != null && !data.isEmpty()) {
                        for (Iterator<ARTransaction> itAg = data.iterator(); itAg.hasNext();) {
                            at = itAg.next();
                            // Only a transaction dated strictly later replaces the current one, so
                            // a tie keeps the transaction met first. The remit number is kept from
                            // an earlier transaction when the later one has none, while the amount
                            // is always taken from the later one.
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
                    stopDataDTO.setLastPaymentDate(ABSDateUtils.fromDateToLong(lastPaymentDate));
                    stopDataDTO.setLastPaymentNumber(lastPaymentNumber);
                    stopDataDTO.setLastPaymentAmount(lastPaymentAmount);

                    writeMessage("End loading financial info for stop", 6);
                    stopDataDTO.setLockerManagement(stop.getCustomer() != null
                            ? stop.getCustomer().isLockerManagement() : false);
                    stopDataDTO.setCustomerRanking(stop.getCustomer() != null 
                            && stop.getCustomer().getCustomerRanking() != null 
                            ? stop.getCustomer().getCustomerRanking().getRanking() : null);
                }

                // Every exported stop is flagged as emergency.
                stopDataDTO.setEmergency(true);
                stopDataDTO.setStopType(stop.getStopType());

                // The delivery note flag is the inverse of suppress-print. It is null when the
                // stop has no customer.
                stopDataDTO.setdeliveryNote(stop.getCustomer() != null
                        ? !stop.getCustomer().isSuppressPrintDelNote() : null);

                stopDTO.setStopData(stopDataDTO);
                stopDTO.setDamageChargeTaxType(getTaxTypeForDamageCharge(stop));
				/* GET INFORMATION ABOUT THE NEXT CREDIT CARD PAYMENT DATE */
                boolean isUsingCreditCardPayment = hasCreditCardChargeScheduleModule
                        && stop.getCustomer().getCustomerBillingInfo().getGeneratePayment() == 2;
                // -1L tells the mobile side that no credit card payment date applies.
                stopDTO.setNextCreditCardPayment(isUsingCreditCardPayment
                        ? billingService.getNextCreditCardPaymentDateForStopDTO(rc.getDrivingDate(),
                                stop.getCustomer().getID(), getRAVersion()) : -1L);

				/* IF UNF CUSTOM MODULE IS ACTIVE, THE STOP CANNOT BE MARKED UNDELIVERABLE 
				   ONCE THE DRIVING DATE HAS REACHED THE MAX DATE TO MOVE INVOICES !*/
                if (hasUNFCustomModule) {
                    // The stop is blocked from being marked undeliverable when the driving date is
                    // on or after the max date. For example, a max date of the 10th blocks a
                    // driving date of the 10th.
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
            // Any exception in any stop discards the whole list and returns null, so no partial
            // route is sent.
            writeError("Error exportAllStopsPerRoute from ABSSolute ! ", ex);
            stopDTOList = null;
        }

        return stopDTOList;
    }

    /*
     * exports all invoice line types
     */
    public List<InvoiceLineTypeDTO> exportAllInvoiceLineTypes() {
        // If loading the types fails, the error is logged and an empty list is returned.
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
        // With no invoices, the result is an empty list. If invoices were given but none were
        // exported, the result is null.
        if (invoicesPerStop == null || invoicesPerStop.isEmpty()) {
            return new ArrayList<InvoiceDTO>();
        }

        List<InvoiceDTO> invoiceDTOList = null;
        try {
            InvoiceDTO invoiceDTO = null;
            List<InvoiceLineDTO> invoiceLineDTOList = null;
            Customer customer = null;
            ArrayList allSpecialCharges = null;
            // The header IDs are collected once so the wearer inventory, loss-percentage lines and
            // special charge codes for all invoices of the stop each come from a single query.
            List<Long> invoiceHeaderIDs = invoicesPerStop
                    .stream()
                    .map(i -> i.getOriginal_id())
                    .collect(Collectors.toList());

            //Get The wearerInventoryIDs for the invoice headers
            List<DTOWearerInventoryForInvoiceLine> wearerInventoryForInvoiceLines = pdInvoiceLine.getWearerInventoryIDForInvoiceLineTypeLoss(invoiceHeaderIDs);

            //Get The InvoiceLineIDs with special charge codes for the invoice headers
            Map<Long, Long> invLinesWithSpecialChargeLinePercForLossAndIH = pdInvoiceLine.getInvoiceLineIDsWithSpecialChargeLinePercForLoss(invoiceHeaderIDs);

            // This inverts the map from invoice line to header into one from header to its lines.
            // For example, {11→1, 12→1, 13→2} becomes {1→[11,12], 2→[13]}.
            Map<Long, List<Long>> invHeaderIDWithILWithSpecialChargeLinePercForLoss = invLinesWithSpecialChargeLinePercForLossAndIH.entrySet()
                    .stream()
                    .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

            ListIterator<InvoiceDTO> invoiceItr = invoicesPerStop.listIterator();
            List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines
                    = pdInvoiceLine.getSpecialChargeCodesForInvoiceHeaderList(invoiceHeaderIDs);
            while (invoiceItr.hasNext()) {
                invoiceDTO = invoiceItr.next();

                try {
                    allSpecialCharges = pdInvoiceHeader.getSpecChargeCodes(invoiceDTO.getOriginal_id());
                } catch (Exception ex) {
                    writeError("Error retrieving special charges for invoice# " + invoiceDTO.getInvoiceNumber() + " " + ex.getMessage(), ex);
                }
                // An invoice with more than five special charges is not exported and only a
                // message is written.
                if (allSpecialCharges.size() <= 5) {
                    // The customer starts with just its ID set, so if the minimal-info lookup
                    // fails the invoice is still exported with that object's defaults.
                    customer = new Customer();
                    customer.setID(invoiceDTO.getCustomerID());
                    try {
                        customer = pdCustomer.getCustomerMinimalInfoForPDA(invoiceDTO.getCustomerID());
                    } catch (Exception ex) {
                        writeError("Error retrieving customer information for customer id " + invoiceDTO.getCustomerID() + " " + ex.getMessage(), ex);
                    }
                    invoiceDTO.setMinInvoiceAmount(customer.getMinimumInvoiceAmount());
                    // 0L is sent when the customer has no country or state.
                    invoiceDTO.setCountryID(customer.getCountry() != null ? customer.getCountry().getID() : 0L);
                    invoiceDTO.setStateID(customer.getStates() != null ? customer.getStates().getID() : 0L);

                    long invoiceHeaderID = invoiceDTO.getOriginal_id();
                    // Each of the route-wide result lists is filtered in memory down to this
                    // invoice header.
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
                    Map<Long, String> salesWearersByInvoiceLines = Collections.emptyMap();
                    // Sales wearers are fetched when any line in the route-wide list has line type
                    // ID 5, not only when a line of this invoice does. Otherwise the map stays
                    // empty.
                    if (hasTradeSalesWearer
                            && invoiceLinesList.stream().anyMatch(l -> l.getInvoiceLineType().getID() == 5L)) {
                        salesWearersByInvoiceLines = pdGarmentSalesHistory.getSalesWearersByInvoiceLines(invoiceHeaderID);
                    }

                    invoiceLineDTOList = exportAllInvoiceLinesPerInvoice(invoiceDTO, allSpecialCharges, invoiceLinesList, wearerInventoryForInvoiceLinesForInvHeaderID,invoiceLinesWithSpecialChargeLinePercForLost, specialChargeCodeForInvoiceLinesList, salesWearersByInvoiceLines);
                    // An invoice with no exported lines is still added, without a line list.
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
            // On an unexpected error, the invoices already collected are returned and the rest of
            // the stop's invoices are dropped.
            writeError("Error while exporting invoices list!  " + ex.getMessage(), ex);
        }
        return invoiceDTOList;
    }
}
