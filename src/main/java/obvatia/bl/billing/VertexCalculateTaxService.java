package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineExtraInfo;
import obvatia.dal.billing.IPDInvoiceLineTax;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDLegalEntity;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDVertexBatchControl;
import obvatia.dal.billing.IPDVertexTransactionLog;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dto.DTOCode;
import obvatia.dto.billing.DTOVertexTaxRecalculationOnWebX;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.VertexCustomException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProductUtils;
import obvatia.ws.util.SOAPLoggingHandler;
import obvatia.ws.vertex.VertexCalculateTaxWSClient;

import com.vertexinc.oseries.services.types90.CustomerCodeType;
import com.vertexinc.oseries.services.types90.CustomerType;
import com.vertexinc.oseries.services.types90.FlexibleFields;
import com.vertexinc.oseries.services.types90.JurisdictionLevelCodeType;
import com.vertexinc.oseries.services.types90.LineItemQSIType;
import com.vertexinc.oseries.services.types90.LineItemQSOType;
import com.vertexinc.oseries.services.types90.LocationType;
import com.vertexinc.oseries.services.types90.LoginType;
import com.vertexinc.oseries.services.types90.MeasureType;
import com.vertexinc.oseries.services.types90.Product;
import com.vertexinc.oseries.services.types90.QuotationRequestType;
import com.vertexinc.oseries.services.types90.QuotationResponseType;
import com.vertexinc.oseries.services.types90.SaleTransactionType;
import com.vertexinc.oseries.services.types90.SellerType;
import com.vertexinc.oseries.services.types90.TaxesType;
import com.vertexinc.oseries.services.types90.VertexEnvelope;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.WebServiceException;

import org.springframework.stereotype.Service;

@Service
public class VertexCalculateTaxService implements MethodObject {

    /**
     * The service keeps no per-invoice state in fields: every method gets the invoice, batch ID,
     * bundle and settings it needs as arguments, and these fields are only the data-access objects
     * and settings manager it reads and writes through.
     */
    private IPDVertexBatchControl pdVertexBatchControl;

    private IPDVertexTransactionLog pdVertexTransactionLog;

    private IPDLegalEntity pdLegalEntity;

    private IPDDepot pdDepot;

    private IPDPlant pdPlant;

    private IPDAddress pdAddress;

    private IPDCustomer pdCustomer;

    private IPDInvoiceLineType pdInvoiceLineType;

    private IPDProductGroup pdProductGroup;

    private IPDContract pdContract;

    private IPDRouteControl pdRouteControl;

    private IPDInvoiceLine pdInvoiceLine;

    private IPDInvoiceHeader pdInvoiceHeader;

    private IPDCountry pdCountry;

    private IPDInvoiceLineTax pdInvoiceLineTax;

    private IPDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;

    private IPDRoute pdRoute;

    private IPDProduct pdProduct;

    private IPDRouteTransaction pdRouteTransaction;

    private IPDTaxGroup pdTaxGroup;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDRouteStop pdRouteStop;

    /**
     * Largest gap allowed between the summed effective rate and the rate recomputed from amount
     * over line amount before checkPercentageVersusAmount overwrites it; a stored 0.20 against a
     * recomputed 0.05 differs by 0.15 and is replaced, while 0.0725 against 0.07 differs by 0.0025
     * and is kept.
     */
    private static final double PERC_THRESHOLD = 0.05;

    /**
     * Line amount that must be exceeded before either rate check runs, here and in
     * createInvoiceLineTaxRecordsAfterBCI; a line of exactly 10.00 keeps whatever rate the service
     * returned.
     */
    private static final double AMOUNT_THRESHOLD = 10;

    public void processingForNewInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        // The bundle and the trusted ID are read once here and passed to every helper, so a
        // missing trusted ID fails inside fillInfoFromInvoiceHeader and ends in the REQUEST error
        // branch below.
        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        String trustedID = getStringSettingValue("VERTEXTAXSECURITY");
        // Stays -1 until the log rows exist, so an error raised before that point is recorded by
        // updateInvoiceWhenProcessingError against batch -1.
        long batchID = -1;

        try {
            // The header is refilled in place from storage, then its lines are loaded into it; an
            // invoice with no lines returns here before any batch control row is created.
            pdInvoiceHeader.loadInfo(invoiceHeader);
            pdInvoiceHeader.loadInvoiceLines(invoiceHeader);
            if(ABSSystemUtils.isEmpty(invoiceHeader.getInvoiceLines())) {
                return;
            }
            // Plant and depot must be known before the logs are built, because the physical origin
            // address and flexible code fields 3 and 4 are taken from them.
            PlantDepotDTO plantDepotDTO = loadPlantAndDepotInfo(invoiceHeader);
            // Creates the batch and its log rows in their own committing transaction, going
            // through runThroughProxy(this) the same way as the after-call write and the error
            // update.
            List<VertexTransactionLog> vertexTransactionLogList = runThroughProxy(this).
                    writeIntoVertexTablesBeforeWebServiceCall(invoiceHeader, res, trustedID, plantDepotDTO);
            // The list is empty when no line is extended or every extended line has type ID 18;
            // then no request is sent and the header is left as it was, although the batch control
            // row has already been created.
            if (vertexTransactionLogList.isEmpty()) {
                return;
            }
            // Every log in the list carries the same batch ID, so the first one stands for all of
            // them.
            batchID = vertexTransactionLogList.get(0).getBatchID();
            // The request header is taken from the first log; all logs are copies of one header
            // log, but fillInfoFromInvoiceLine can append "LD" to a line's document number, so
            // whatever the first log holds is what gets sent.
            VertexEnvelope envelope = buildRequestUsingHeaderInfo(vertexTransactionLogList.get(0), trustedID);
            // One request line per log, numbered with the invoice line number; that number is how
            // the response lines are matched back to logs and invoice lines afterwards.
            for (VertexTransactionLog vertexTransactionLog : vertexTransactionLogList) {
                addRequestLine(envelope, vertexTransactionLog);
            }
            VertexCalculateTaxWSClient wsClient = new VertexCalculateTaxWSClient();
            // The logging data tags the SOAP exchange with the bill-to customer number and the
            // invoice number, the same pair used when an error is written to the web service log.
            LoggingDataDTO loggingDataDTO = buildLoggingDataDTO(invoiceHeader.getDebtor().getNumber(),
                    invoiceHeader.getInvoiceNumber());
            QuotationResponseType response = wsClient.getQuotationResponse(loggingDataDTO, envelope);
            // Response totals are committed to the log rows before any invoice records are
            // touched, so they stay stored even if processingInABSSolute fails afterwards.
            runThroughProxy(this).writeIntoVertexTablesAfterWebServiceCall(vertexTransactionLogList, response);
            processingInABSSolute(invoiceHeader, response, res, batchID);
        } catch (WebServiceException wse) {
            // A WebServiceException is recorded as a RESPONSE-side failure; VertexCustomException
            // and every other exception are recorded as REQUEST-side, including parse errors
            // raised while building the envelope.
            handleInvoiceWhenProcessingError("RESPONSE", invoiceHeader, wse, res, batchID);
        } catch (VertexCustomException vte) {
            handleInvoiceWhenProcessingError("REQUEST", invoiceHeader, vte, res, batchID);
        } catch (Exception e) {
            handleInvoiceWhenProcessingError("REQUEST", invoiceHeader, e, res, batchID);
        }
    }

    private void handleInvoiceWhenProcessingError(String transactionType, InvoiceHeader invoiceHeader, Exception exception, ABSResourceBundle res, long batchID)
            throws ServerArchipelException {
        // Only a ServerArchipelException supplies an exception type, its original message; any
        // other exception is stored with an empty type.
        String exceptionType = exception instanceof ServerArchipelException ? ((ServerArchipelException) exception).getOriginalMessage() : "";
        // The error status and texts are written in their own committing transaction before
        // ExceptionHandlerServer.handle is called with the msgErrorVertex text.
        runThroughProxy(this).updateInvoiceWhenProcessingError(transactionType, invoiceHeader, exception.getMessage(), exceptionType,
                batchID);
        ExceptionHandlerServer.handle(exception, res.getString("msgErrorVertex"));
    }

    public void processingForExistingInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Earlier tax rows, extra-info rows and generated tax lines are removed first, so the
        // rerun does not add a second set of tax lines next to the old ones.
        deleteTaxLinesForInvoice(invoiceHeader.getID());
        processingForNewInvoice(invoiceHeader);
    }

    public void processingInABSSolute(InvoiceHeader invoiceHeader, QuotationResponseType response, ABSResourceBundle res, long batchID)
            throws ServerArchipelException {

        // The order matters: tax rows per line come first, then the extra-info rows for the batch,
        // then the tax lines built from getDataForTaxLinesInVertex, and the header update runs
        // last, after the new tax lines have been added to the in-memory line list.
        createInvoiceLineTaxRecords(invoiceHeader, response, res, batchID);
        pdInvoiceLineExtraInfo.createOrUpdateLinesForVertex(batchID, String.valueOf(invoiceHeader.getInvoiceNumber()),invoiceHeader.getID());
        createInvoiceLinesForTypeTax(invoiceHeader);
        updateInvoiceHeader(invoiceHeader);
    }

    private void updateInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Both checks read the status held in memory, not the one just written; for example status
        // 0 becomes 2 and the amounts are recalculated, status 5 becomes 2 but amounts are not
        // touched, and status 4 changes neither.
        if (invoiceHeader.getTaxStatus() != 2 &&
                invoiceHeader.getTaxStatus() != 4){
            pdInvoiceHeader.updateTaxStatusAndError(invoiceHeader.getID(), 2, null);
        }
        if(invoiceHeader.getTaxStatus() != 4 &&
                invoiceHeader.getTaxStatus() != 5 &&
                invoiceHeader.getTaxStatus() != 6) {
            pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceHeader,true, true, true, false);
        }
    }

    private void createInvoiceLineTaxRecords(InvoiceHeader invoiceHeader, QuotationResponseType response, ABSResourceBundle res, long batchID)
            throws ServerArchipelException {

        // The country comes from the response destination and is compared case-insensitively with
        // "USA" and "Canada" in computeJurisdictionLayer; any other value puts every tax into
        // layer 3.
        String country = response.getCustomer().getDestination().getCountry();
        for (InvoiceLine invoiceLine : invoiceHeader.getInvoiceLines()) {

            // Response lines are matched by line item number; an invoice line without a matching
            // response line gets no tax rows at all.
            Optional<LineItemQSOType> optionalForLineItem = response.getLineItem().stream().filter(
                    line -> line.getLineItemNumber().longValue() == invoiceLine.getLineNumber()).findFirst();
            LineItemQSOType responseLine = optionalForLineItem.orElse(null);
            if (responseLine != null) {
                // a map containing the jurisdiction level as key and the computed invoiceLine percentage and amount as the value
                HashMap<Integer, InvoiceLineTax> taxesByJurisdiction = new HashMap<>();
                int jurisdictionLayer;
                // For example, two city-level taxes with rates 0.01 and 0.005 and amounts 1.00 and
                // 0.50 end up in one layer 1 record holding 0.015 and 1.50.
                for (TaxesType tax : responseLine.getTaxes()) {
                    jurisdictionLayer = computeJurisdictionLayer(country, tax);
                    InvoiceLineTax invoiceLineTax = taxesByJurisdiction.computeIfAbsent(jurisdictionLayer, key -> createInvoiceLineTax(invoiceLine, key));
                    taxesByJurisdiction.put(jurisdictionLayer, invoiceLineTax);
                    invoiceLineTax.setPercentage(invoiceLineTax.getPercentage() + tax.getEffectiveRate().doubleValue());
                    invoiceLineTax.setAmount(invoiceLineTax.getAmount() + tax.getCalculatedTax().doubleValue());
                    // The check runs after every single tax entry against the running totals, so a
                    // correction made early can be overwritten as further taxes of the same layer
                    // are added.
                    checkPercentageVersusAmount(invoiceHeader, invoiceLine, invoiceLineTax,res, batchID);
                }
                for (InvoiceLineTax invoiceLineTax : taxesByJurisdiction.values()) {
                    // Layers whose summed amount is exactly 0.0 are not stored, so exempt
                    // jurisdictions leave no tax row.
                    if(invoiceLineTax.getAmount() != 0.0 ){
                        pdInvoiceLineTax.create(invoiceLineTax);
                    }
                }
            }
        }
    }

    public void createInvoiceLinesForTypeTax(InvoiceHeader invoiceHeader) throws ServerArchipelException {

        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18);
        List<TaxLinesInVertexDTO> dataForTaxLines = pdInvoiceLine.getDataForTaxLinesInVertex(invoiceHeader.getID());
        int numberOfTaxLine = 9500;

        for(TaxLinesInVertexDTO dto : dataForTaxLines) {
            InvoiceLineVarious invoiceLineForTax = new InvoiceLineVarious();
            invoiceLineForTax.fillDefaultValuesTaxGroup();
            invoiceLineForTax.setInvoiceHeader(invoiceHeader);
            invoiceLineForTax.setLineNumber(numberOfTaxLine++);
            invoiceLineForTax.setInvoiceLineType(invoiceLineTypeTax);
            String jurisdictionLayerDescription = getJurisdictionLayerDescription(dto.getJurisdictionLayer(), res);
            // The customer's country is loaded only when it is missing or has a blank description,
            // and then stays set on the customer for the remaining DTOs.
            if (invoiceHeader.getCustomer().getCountry() == null || ABSStringUtils.isEmpty(invoiceHeader.getCustomer().getCountry().getDescription())) {
                invoiceHeader.getCustomer().setCountry(pdCountry.getCountryOfCustomer(invoiceHeader.getCustomer().getID()));
            }
            // For Canadian customers layer 2 holds the federal COUNTRY tax, so it is labelled with
            // the "Country" text instead of the "County" text given by
            // getJurisdictionLayerDescription.
            if ("Canada".equalsIgnoreCase(invoiceHeader.getCustomer().getCountry().getDescription()) && dto.getJurisdictionLayer() == 2) {
                jurisdictionLayerDescription = res.getString("Country");
            }
            invoiceLineForTax.setCode(jurisdictionLayerDescription);
            invoiceLineForTax.setDescription(jurisdictionLayerDescription + " "  + res.getString("TAX"));
            invoiceLineForTax.setTaxType(dto.getTaxType());
            invoiceLineForTax.setAmount(dto.getTaxAmount());
            invoiceLineForTax.setPercentage(dto.getTaxPercentage());
            // The over-amount is the amount of the invoice line the tax was computed on, as
            // delivered by the DTO.
            invoiceLineForTax.setOverAmount(dto.getInvoiceLineAmount());
            invoiceLineForTax.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
            invoiceLineForTax.setGenerated(true);
            invoiceLineForTax.setVertexGeneratedLine(true);
            // The line is added to the in-memory invoice before it is stored, so a later
            // updateInvoiceHeader on the same header sees it.
            invoiceHeader.getInvoiceLines().add(invoiceLineForTax);
            pdInvoiceLine.createInfo(invoiceLineForTax);
        }
    }

    /**
     * Builds one placeholder tax line labelled with the "State" text, the given line number and
     * tax type, a percentage of 0.0 and no amount or over-amount set, then stores it and adds it
     * to the invoice.
     */
    private void createDummyInvoiceLineTax(InvoiceHeader invoiceHeader, ABSResourceBundle res, InvoiceLineType invoiceLineTypeTax,
                                           int numberOfTaxLine, int taxType) throws ServerArchipelException {
        String state = res.getString("State");
        InvoiceLineVarious invoiceLineForTax = new InvoiceLineVarious();
        invoiceLineForTax.fillDefaultValuesTaxGroup();
        invoiceLineForTax.setInvoiceHeader(invoiceHeader);
        invoiceLineForTax.setLineNumber(numberOfTaxLine);
        invoiceLineForTax.setInvoiceLineType(invoiceLineTypeTax);
        invoiceLineForTax.setCode(state);
        invoiceLineForTax.setDescription(state + " "  + res.getString("TAX"));
        invoiceLineForTax.setTaxType(taxType);
        invoiceLineForTax.setPercentage(0.0);
        invoiceLineForTax.setProcessingBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        invoiceLineForTax.setGenerated(true);
        invoiceLineForTax.setVertexGeneratedLine(true);
        invoiceHeader.getInvoiceLines().add(invoiceLineForTax);
        pdInvoiceLine.createInfo(invoiceLineForTax);
    }

    private void checkPercentageVersusAmount(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine, InvoiceLineTax invoiceLineTax, ABSResourceBundle res,
                                             long batchID) throws ServerArchipelException {
        // The rate is recomputed from the running tax amount and the line amount, rounded to the
        // invoice currency's decimals; 5.00 of tax on a 100.00 line with 2 decimals gives 0.05.
        double newPerc = divideDoublesWithPrecision(invoiceLineTax.getAmount(), invoiceLine.getAmount(), invoiceHeader.getCurrency().getDecimals());
        // Both conditions must hold: the recomputed rate differs by more than PERC_THRESHOLD and
        // the line amount exceeds AMOUNT_THRESHOLD; a stored 0.20 against 0.05 on a 100.00 line is
        // replaced by 0.05.
        if (Math.abs(newPerc - invoiceLineTax.getPercentage()) > PERC_THRESHOLD && invoiceLine.getAmount() > AMOUNT_THRESHOLD) {
            double oldPerc = invoiceLineTax.getPercentage();
            invoiceLineTax.setPercentage(newPerc);
            // The correction is recorded as error text on the log row of this batch, invoice
            // number and line number, giving the old rate, the new rate and the jurisdiction
            // layer.
            pdVertexTransactionLog.updateErrorTextForInvoiceAndLine(batchID, invoiceHeader.getInvoiceNumber(), invoiceLine.getLineNumber(),
                    MessageFormat.format(res.getString("percentageCorrectionError"), oldPerc, newPerc, invoiceLineTax.getJurisdictionLayer()));
        }
    }

    private static double divideDoublesWithPrecision(double d1, double d2, int scale) {
        // A zero divisor returns 0 instead of throwing; otherwise the quotient is rounded
        // half-even at the given scale, so 1 divided by 3 at scale 2 gives 0.33 and 0.075 at scale
        // 2 gives 0.08.
        return d2 != 0 ?
                BigDecimal.valueOf(d1).divide(BigDecimal.valueOf(d2), scale, RoundingMode.HALF_EVEN)
                        .doubleValue() : 0;
    }

    // Jurisdiction layers: 0 = state/province, 1 = city, 2 = county/country, 3 = district/other
    private int computeJurisdictionLayer(String country, TaxesType tax) {
        // Any country other than USA or Canada falls through to layer 3; for example a USA COUNTY
        // tax maps to 2, a Canadian COUNTRY tax maps to 2, and any tax for a third country maps to
        // 3.
        JurisdictionLevelCodeType jurisdictionLevel = tax.getJurisdiction().getJurisdictionLevel();
        int jurisdictionLayer = 3;
        if ("USA".equalsIgnoreCase(country)) {
            jurisdictionLayer = computeJurisdictionLayerUSA(jurisdictionLevel);
        } else if ("Canada".equalsIgnoreCase(country)) {
            jurisdictionLayer = computeJurisdictionLayerCanada(jurisdictionLevel);
        }
        return jurisdictionLayer;
    }

    private int computeJurisdictionLayerCanada(JurisdictionLevelCodeType jurisdictionLevel) {
        int jurisdictionLayer;
        // Only PROVINCE, CITY and COUNTRY are recognised for Canada; a Canadian TERRITORY tax
        // falls to layer 3, whereas the same level maps to 0 in the USA mapping.
        switch (jurisdictionLevel) {
            case PROVINCE:
                jurisdictionLayer = 0;
                break;
            case CITY:
                jurisdictionLayer = 1;
                break;
            case COUNTRY:
                jurisdictionLayer = 2;
                break;
            default:
                jurisdictionLayer = 3;
        }
        return jurisdictionLayer;
    }

    private int computeJurisdictionLayerUSA(JurisdictionLevelCodeType jurisdictionLevel) {
        int jurisdictionLayer;
        // APO and FPO share layer 1 with CITY, and PARISH shares layer 2 with COUNTY; districts
        // and any other level end in layer 3.
        switch (jurisdictionLevel) {
            case STATE:
            case TERRITORY:
                jurisdictionLayer = 0;
                break;
            case CITY:
            case APO:
            case FPO:
                jurisdictionLayer = 1;
                break;
            case COUNTY:
            case PARISH:
                jurisdictionLayer = 2;
                break;
            default:
                jurisdictionLayer = 3;
        }
        return jurisdictionLayer;
    }

    private InvoiceLineTax createInvoiceLineTax(InvoiceLine invoiceLine, int jurisdictionLayer) {
        InvoiceLineTax invoiceLineTax = new InvoiceLineTax();
        invoiceLineTax.setInvoiceLine(invoiceLine);
        invoiceLineTax.setJurisdictionLayer(jurisdictionLayer);
        return invoiceLineTax;
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void writeIntoVertexTablesAfterWebServiceCall(List<VertexTransactionLog> vertexTransactionLogList, QuotationResponseType response)
            throws ServerArchipelException {
        // The country is read once from the response destination and used to split each line's
        // taxes into the stored totals.
        String country = response.getCustomer().getDestination().getCountry();
        for (VertexTransactionLog vertexTransactionLog : vertexTransactionLogList) {
            // Logs are matched to response lines by line item number; a log without a matching
            // response line is not stored again and keeps the values it was created with.
            Optional<LineItemQSOType> optionalForLineItem = response.getLineItem().stream().filter(
                    responseLine -> responseLine.getLineItemNumber().longValue() == vertexTransactionLog.getLineItemNumber()).findFirst();
            LineItemQSOType responseLine = optionalForLineItem.orElse(null);
            if (responseLine != null) {
                // The line total comes straight from the response, independent of the per-layer
                // sums computed next.
                vertexTransactionLog.setTotalLineItemTax(responseLine.getTotalTax().doubleValue());
                // Each matched log gets its own response time stamp, taken as it is processed.
                vertexTransactionLog.setResponseTimeStamp(new Timestamp(System.currentTimeMillis()));
                computeAndSetTaxesPerLine(vertexTransactionLog, responseLine, country);
                pdVertexTransactionLog.store(vertexTransactionLog);
            }
        }
    }

    private void computeAndSetTaxesPerLine(VertexTransactionLog vertexTransactionLog, LineItemQSOType line, String country) {
        // Computes the combined rate and the per-jurisdiction totals of one response line; for a
        // USA line with STATE 6.00, COUNTY 1.00 and CITY 0.50 this stores main division 6.00,
        // subdivision 1.00, city 0.50, district 0 and country 0.
        BigDecimal sumOfEffectiveRates = BigDecimal.ZERO;
        BigDecimal totalCountryTax = BigDecimal.ZERO;
        BigDecimal totalMainDivisionTax =  BigDecimal.ZERO;
        BigDecimal totalSubDivisionTax =  BigDecimal.ZERO;
        BigDecimal totalCityTax =  BigDecimal.ZERO;
        BigDecimal totalDistrictTax =  BigDecimal.ZERO;
        int jurisdictionLayer;
        for (TaxesType tax : line.getTaxes()) {
            // The combined rate adds every effective rate of the line, whatever its layer; rates
            // of 0.06, 0.01 and 0.005 give 0.075.
            sumOfEffectiveRates = sumOfEffectiveRates.add(tax.getEffectiveRate());
            jurisdictionLayer = computeJurisdictionLayer(country, tax);
            // For Canada the COUNTRY level fills the country total and the subdivision total stays
            // 0; for the USA layer 2 fills the subdivision total and the country total stays 0;
            // for other countries every tax lands in the district total.
            if ("Canada".equalsIgnoreCase(country) && tax.getJurisdiction().getJurisdictionLevel() == JurisdictionLevelCodeType.COUNTRY) {
                totalCountryTax = totalCountryTax.add(tax.getCalculatedTax());
            }
            if ("USA".equalsIgnoreCase(country) && jurisdictionLayer == 2) {
                totalSubDivisionTax = totalSubDivisionTax.add(tax.getCalculatedTax());
            }
            if (jurisdictionLayer == 0) {
                totalMainDivisionTax = totalMainDivisionTax.add(tax.getCalculatedTax());
            }
            if (jurisdictionLayer == 1) {
                totalCityTax = totalCityTax.add(tax.getCalculatedTax());
            }
            if (jurisdictionLayer == 3) {
                totalDistrictTax = totalDistrictTax.add(tax.getCalculatedTax());
            }
        }
        vertexTransactionLog.setCombinedRate(sumOfEffectiveRates.doubleValue());
        vertexTransactionLog.setTotalCountryTax(totalCountryTax.doubleValue());
        vertexTransactionLog.setTotalMainDivisionTax(totalMainDivisionTax.doubleValue());
        vertexTransactionLog.setTotalSubDivisionTax(totalSubDivisionTax.doubleValue());
        vertexTransactionLog.setTotalCityTax(totalCityTax.doubleValue());
        vertexTransactionLog.setTotalDistrictTax(totalDistrictTax.doubleValue());
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public List<VertexTransactionLog> writeIntoVertexTablesBeforeWebServiceCall(InvoiceHeader invoiceHeader, ABSResourceBundle res, String trustedID,
                                                                                PlantDepotDTO plantDepotDTO) throws ServerArchipelException {
        // The single-invoice path always opens its batch with status 5, while
        // writeIntoVertexTables takes the status from its caller.
        long batchID = createVertexBatchControl(5);
        // With the generated-invoices flag false the logs get batch type 1 and status 5, and with
        // invoicing true they get message type QUOTATION and document type ORDER.
        return createVertexTransactionLogs(invoiceHeader, false, true, res, trustedID,
                plantDepotDTO, batchID);

    }

    public long writeIntoVertexTables(List<InvoiceHeader> invoiceHeaderList, Plant plant, Depot depot,
                                      int vertexBatchControlStatus, boolean isUsedForInvoicing) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        String trustedID = getStringSettingValue("VERTEXTAXSECURITY");

        // Plant and depot per invoice are fetched for the whole list in one query keyed by invoice
        // header ID.
        List<Long> ihIds = invoiceHeaderList.stream().map(ih -> ih.getID()).collect(Collectors.toList());
        Map<Long, PlantDepotDTO> plantDepotDTOByInvoiceHeaderList = pdRouteStop.getPlantDepotDTOByInvoiceHeaderList(ihIds);

        // The plant and depot passed in are loaded only when at least one header has no entry in
        // the map, since only those headers use them.
        if(plantDepotDTOByInvoiceHeaderList.keySet().size()!=invoiceHeaderList.size()) {
            pdPlant.loadInfo(plant);
            pdCountry.loadInfo(plant.getCountry());
            if (depot == null) {
                pdAddress.loadInfo(plant.getAddress());
            } else {
                pdDepot.loadInfo(depot);
                pdAddress.loadInfo(depot.getAddress());
            }
        }
        // This fallback pair is built every time but used only for headers missing from the
        // route-stop map.
        PlantDepotDTO plantDepotFromRC = new PlantDepotDTO(plant, depot);

        // One batch covers the whole list, so every log created below shares this batch ID.
        long batchID = createVertexBatchControl(vertexBatchControlStatus);
        List<VertexTransactionLog> vertexTransactionLogList = new ArrayList<>();
        // Headers with no extended stored lines are flagged before any log is written; they
        // produce no logs in the loop.
        updateIHExtraInfoForNoExtendedLines(invoiceHeaderList, isUsedForInvoicing);
        for (InvoiceHeader invoiceHeader : invoiceHeaderList) {
            try {
                // A header's own plant and depot from its route stop win; otherwise the plant and
                // depot passed in are used.
                PlantDepotDTO plantDepot = plantDepotDTOByInvoiceHeaderList.get(invoiceHeader.getID())!=null ? plantDepotDTOByInvoiceHeaderList.get(invoiceHeader.getID()):plantDepotFromRC;
                // With the generated-invoices flag true, logs get batch type 0 and status 0 here.
                vertexTransactionLogList.addAll(createVertexTransactionLogs(invoiceHeader, true, isUsedForInvoicing, res, trustedID, plantDepot, batchID));
            } catch (ServerArchipelException sae) {
                // handleException always throws, so the first failing header ends this method:
                // later headers are not processed and no batch ID is returned.
                handleException(invoiceHeader,sae.getOriginalMessage(), sae);
            } catch (Exception e){
                handleException(invoiceHeader,e.getMessage(), e);
            }
        }
        // Returns the shared batch ID, or -1 when no header produced a single log.
        return vertexTransactionLogList.isEmpty()? -1: vertexTransactionLogList.get(0).getBatchID();
    }

    private void updateIHExtraInfoForNoExtendedLines(List<InvoiceHeader> invoiceHeaderList, boolean isUsedForInvoicing) throws ServerArchipelException {
        // Lines with ID -1 are ignored, so a header whose only extended line is still unsaved
        // counts as having none; a header with an empty line list also qualifies.
        List<Long> ihIDs = invoiceHeaderList.stream().
                filter(ih -> ih.getInvoiceLines().stream().filter(il -> il.getID() != -1).
                        noneMatch(il -> il.isExtend())).map(ih -> ih.getID()).collect(Collectors.toList());
        if (!ihIDs.isEmpty()) {
            pdInvoiceHeader.updateIHExtraInfoForInvoicesWithNoExtendedLines(ihIDs, isUsedForInvoicing);
        }
    }

    /**
     * Writes the exception to the log with the given message, then raises a new
     * ServerArchipelException naming the invoice number, the customer and the message.
     */
    protected void handleException(InvoiceHeader invoiceHeader, String errorMsg, Exception e) throws ServerArchipelException {
        ExceptionHandlerServer.writeExceptionToLog(e, errorMsg);
        throw new ServerArchipelException("VertexTransactionLogs can not be created for ih : " + invoiceHeader.getInvoiceNumber() + "\n" +
                "customer id : " + invoiceHeader.getCustomer() + "\n " + "error :" + errorMsg);
    }

    private List<VertexTransactionLog> createVertexTransactionLogs(InvoiceHeader invoiceHeader, boolean modifyVTLStatusForGeneratedInvoices,
                                                                   boolean isUsedForInvoicing, ABSResourceBundle res, String trustedID,
                                                                   PlantDepotDTO plantDepotDTO, long batchID) throws ServerArchipelException {
        // Sized for the worst case of one log per invoice line; only extended lines actually add
        // an entry.
        List<VertexTransactionLog> vertexTransactionLogList = new ArrayList<>(invoiceHeader.getInvoiceLines().size());
        // Header, address and setting fields are filled once and then copied per line, so a
        // failure here, such as a missing trusted ID, aborts the invoice before any log is stored.
        VertexTransactionLog vertexTransactionLogWithHeaderInfo = buildVertexTransactionLogWithHeaderInfo(invoiceHeader,
                modifyVTLStatusForGeneratedInvoices, isUsedForInvoicing, res, trustedID, plantDepotDTO, batchID);
        for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
            // Only extended lines get a log, and lines of type ID 18, the number the generated tax
            // lines are looked up with, are skipped.
            if (line.isExtend() && line.getInvoiceLineType().getID() != 18L) {
                VertexTransactionLog vertexTransactionLog = (VertexTransactionLog) vertexTransactionLogWithHeaderInfo.makeCopy();
                // The country ID is -1 when the customer or its country is missing; it is only
                // used for the tax group lookup of non-product lines.
                long countryID= invoiceHeader.getCustomer()!=null && invoiceHeader.getCustomer().getCountry()!=null ? invoiceHeader.getCustomer().getCountry().getID():-1;
                fillInfoFromInvoiceLine(vertexTransactionLog, line, plantDepotDTO.getPlant(), countryID,isUsedForInvoicing);
                // Each log is stored as soon as it is filled, inside the caller's transaction.
                pdVertexTransactionLog.create(vertexTransactionLog);
                vertexTransactionLogList.add(vertexTransactionLog);
            }
        }
        return vertexTransactionLogList;
    }

    private VertexTransactionLog buildVertexTransactionLogWithHeaderInfo(InvoiceHeader invoiceHeader, boolean modifyVTLStatusForGeneratedInvoices,
                                                                         boolean isUsedForInvoicing, ABSResourceBundle res, String trustedID,
                                                                         PlantDepotDTO plantDepotDTO, long batchID) throws ServerArchipelException {
        // The creation time stamp is set before anything else, so all copies of this header log
        // share it.
        VertexTransactionLog vertexTransactionLogWithHeaderInfo = new VertexTransactionLog();
        vertexTransactionLogWithHeaderInfo.setCreatedTimeStamp(new Timestamp(System.currentTimeMillis()));
        // Header data is filled before the addresses because fillInfoFromInvoiceHeader may throw
        // on a missing trusted ID or instance code before any address is loaded.
        fillInfoFromInvoiceHeader(vertexTransactionLogWithHeaderInfo, invoiceHeader, modifyVTLStatusForGeneratedInvoices, isUsedForInvoicing, res, trustedID,
                plantDepotDTO, batchID);
        // Java evaluates arguments left to right, so getBillToCustomerAddress and
        // getDelToCustomerAddress reload the debtor's and customer's countries before getCountry()
        // is read for the second argument.
        fillInfoFromPhysicalOriginAddress(vertexTransactionLogWithHeaderInfo, getPhysicalOriginAddress(plantDepotDTO),
                plantDepotDTO.getPlant());
        fillInfoFromBillToCustomerAddress(vertexTransactionLogWithHeaderInfo, getBillToCustomerAddress(invoiceHeader),
                invoiceHeader.getDebtor().getCountry());
        fillInfoFromDelToCustomerAddress(vertexTransactionLogWithHeaderInfo, getDelToCustomerAddress(invoiceHeader),
                invoiceHeader.getCustomer().getCountry());
        return vertexTransactionLogWithHeaderInfo;
    }

    private Address getDelToCustomerAddress(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // The delivery address is the customer's address of kind "VISIT"; the customer's country
        // is refreshed here because fillInfoFromDelToCustomerAddress reads it right afterwards.
        Address delToCustomerAddress = new Address(pdCustomer.getAddressID(invoiceHeader.getCustomer().getID(), "VISIT"));
        pdAddress.loadInfo(delToCustomerAddress);
        invoiceHeader.getCustomer().setCountry(pdCountry.getCountryOfCustomer(invoiceHeader.getCustomer().getID()));
        return delToCustomerAddress;
    }

    private Address getBillToCustomerAddress(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // The bill-to address is the debtor's address of kind "INVOICE", and the debtor's country
        // is refreshed for the same reason as the delivery address.
        Address billToCustomerAddress = new Address(pdCustomer.getAddressID(invoiceHeader.getDebtor().getID(), "INVOICE"));
        pdAddress.loadInfo(billToCustomerAddress);
        invoiceHeader.getDebtor().setCountry(pdCountry.getCountryOfCustomer(invoiceHeader.getDebtor().getID()));
        return billToCustomerAddress;
    }

    private Address getPhysicalOriginAddress(PlantDepotDTO plantDepotDTO) throws ServerArchipelException {
        Address physicalOriginAddress = null;
        Depot depot = plantDepotDTO.getDepot();
        // A depot's address takes precedence over the plant's, and whichever address is chosen is
        // loaded in place before it is returned.
        if (depot == null) {
            physicalOriginAddress = plantDepotDTO.getPlant().getAddress();
        } else {
            physicalOriginAddress = depot.getAddress();
        }
        pdAddress.loadInfo(physicalOriginAddress);
        return physicalOriginAddress;
    }

    public PlantDepotDTO loadPlantAndDepotInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        PlantDepotDTO plantDepotDTO=null;
        // Looks up the route-stop plant and depot for this one invoice; a missing entry or an
        // empty map leaves the DTO null.
        Map<Long, PlantDepotDTO> plantDepotDTOByInvoiceHeaderList = pdRouteStop.getPlantDepotDTOByInvoiceHeaderList(Arrays.asList(invoiceHeader.getID()));
        if(!ABSCollectionsUtils.isEmpty(plantDepotDTOByInvoiceHeaderList)) {
            plantDepotDTO=plantDepotDTOByInvoiceHeaderList.get(invoiceHeader.getID());
        }
        // The fallback takes the plant of the invoice's business unit and loads its details and
        // country so that the plant code and country description are available later.
        if (plantDepotDTO == null) {
            Plant plant = pdPlant.getNameAndAddressIDByBusinessUnit(invoiceHeader.getInvoiceBusinessUnit().getID());
            pdPlant.loadInfo(plant);
            pdCountry.loadInfo(plant.getCountry());
            Depot depot = null;
            // A depot is looked up only when the invoice has a route stop with a route, and the
            // route code is set on that route object as a side effect.
            if (invoiceHeader.getRouteStop() != null && invoiceHeader.getRouteStop().getRoute() != null) {
                depot = pdDepot.getDescAndAddressIDByRoute(invoiceHeader.getRouteStop().getRoute().getID());
                invoiceHeader.getRouteStop().getRoute().setRouteCode(pdRoute.getRouteCode(invoiceHeader.getRouteStop().getRoute().getID()));
            }
            plantDepotDTO = new PlantDepotDTO(plant, depot);
        }
        return plantDepotDTO;
    }

    private long createVertexBatchControl(int batchStatus) throws ServerArchipelException {
        // The batch is created for the plant of the current server session, and the ID read back
        // after create becomes the batch ID of every log written for it.
        VertexBatchControl vertexBatchControl = new VertexBatchControl();
        vertexBatchControl.setBatchStatus(batchStatus);
        vertexBatchControl.setPlantID(ServerSessionMgr.getCurrentSession().getCurrentPlantID());
        pdVertexBatchControl.create(vertexBatchControl);
        return vertexBatchControl.getID();
    }

    /**
     * Copies the line-level data into a log: price, quantity, transaction type, product codes,
     * type descriptions and dates, plus the tax figures from the extra info when not invoicing.
     */
    public void fillInfoFromInvoiceLine(VertexTransactionLog vertexTransactionLog, InvoiceLine line, Plant plant, long countryID,boolean isUsedForInvoicing) throws ServerArchipelException {
        vertexTransactionLog.setLineItemNumber(line.getLineNumber());
        // Outside invoicing a line with an adjustment reason is priced at its adjustment amount;
        // otherwise, and always when invoicing, the plain line amount is used.
        if (!isUsedForInvoicing && line.getAdjustmentReason() != null) {
            vertexTransactionLog.setExtendedPrice(line.getAdjustmentAmount());
        } else {
            vertexTransactionLog.setExtendedPrice(line.getAmount());
        }
        // Quantity is billed plus adjustment quantity, for example 10 billed and -2 adjusted gives
        // 8, always in unit "EA".
        vertexTransactionLog.setQuantity(line.getBilledQty() + line.getAdjustmentBilledQty());
        vertexTransactionLog.setUnitOfMeasure("EA");
        // Tax type 2 is sent as a RENTAL transaction and every other tax type as a SALE.
        vertexTransactionLog.setTransactionType(line.getTaxType() == 2 ? "RENTAL" : "SALE");
        vertexTransactionLog.setProductCode(line.getDescription());

        // Flexible code field 6 holds the line type's type as text;
        // createInvoiceLineTaxRecordsAfterBCI later parses it back to match logs to invoice lines.
        vertexTransactionLog.setFlexibleCodeField6(String.valueOf(line.getInvoiceLineType().getType()));
        vertexTransactionLog.setFlexibleCodeField7(String.valueOf(line.getInvoiceLineSubType()));

        // Descriptions are taken in the plant's language; field 17 stays unset when no description
        // exists for the line's subtype.
        vertexTransactionLog.setFlexibleCodeField16(pdInvoiceLineType.getDescriptionByType(line.getInvoiceLineType().getType(), plant.getLanguage().getID()));
        Map<Integer, InvoiceLineSubType> ht = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(line.getInvoiceLineType().getType(), (int)line.getInvoiceLineSubType(), (int)line.getInvoiceLineSubType(), null);
        if (ht.get((int)line.getInvoiceLineSubType()) != null){
            vertexTransactionLog.setFlexibleCodeField17(ht.get((int)line.getInvoiceLineSubType()).getDescription(plant.getLanguage()).getDescription());
        }

        // Product lines and various lines set their product class and codes in different ways; any
        // other line kind keeps only the fields set above.
        if (line instanceof InvoiceLineProduct) {
            fillInfoFromInvoiceLineIfInvoiceLineProduct(vertexTransactionLog, line,isUsedForInvoicing);
        } else if (line instanceof InvoiceLineVarious) {
            fillInfoFromInvoiceLineIfInvoiceLineVarious(vertexTransactionLog, line, countryID);
        }
        // A credited line carries the date of the invoice it credits in flexible date field 3.
        Date invoiceDateForCreditedLine = pdInvoiceLine.getInvoiceDateForCreditedLine(line.getID());
        if (invoiceDateForCreditedLine != null) {
            vertexTransactionLog.setFlexibleDateField3(ABSDateUtils.formatDate("yyyy-MM-dd", invoiceDateForCreditedLine.toLocalDate()));
        }
        // outside invoicing the tax is taken from the invoice line extra info;
        // if that cannot be loaded, the extra info lines are created or updated for the batch
        if(!isUsedForInvoicing) {
            InvoiceLineExtraInfo ile = new InvoiceLineExtraInfo(line.getID());
            try {
                pdInvoiceLineExtraInfo.loadInfo(ile);
            }catch (Exception e) {
                pdInvoiceLineExtraInfo.createOrUpdateLinesForVertex(vertexTransactionLog.getBatchID(), String.valueOf(line.getInvoiceHeader().getInvoiceNumber()), line.getInvoiceHeader().getID());
            }
            vertexTransactionLog.setInputTotalTax(ile.getTotalTax());
            vertexTransactionLog.setChargedTax(ile.getTotalTax());
        }
    }


    private void fillInfoFromInvoiceLineIfInvoiceLineVarious(VertexTransactionLog vertexTransactionLog, InvoiceLine line, long countryID)
            throws ServerArchipelException {
        // Lines of type ID 16 send their own code and description; otherwise the line's tax group
        // wins, and only without one are the tax group tables searched.
        if (line.getInvoiceLineType().getID() == 16L) {
            vertexTransactionLog.setProductClassCode(line.getCode());
            vertexTransactionLog.setProductCode(line.getDescription());
        } else if (line.getTaxGroup() != null) {
            vertexTransactionLog.setProductClassCode(line.getTaxGroup().getCode());
        } else {
            // The search first tries subtype and country, then falls back to the line type and
            // country, so a subtype-specific code overrides the general one.
            String taxCode = pdTaxGroup.getTaxGroupCodeByInvoiceLineSubtype(countryID,line.getInvoiceLineType().getID(), line.getInvoiceLineSubType());
            if(taxCode == null){
                taxCode= pdTaxGroup.getTaxGroupCodeByInvoiceLineType(line.getInvoiceLineType().getID(),countryID);
            }
            vertexTransactionLog.setProductClassCode(taxCode);
        }
    }

    private void fillInfoFromInvoiceLineIfInvoiceLineProduct(VertexTransactionLog vertexTransactionLog, InvoiceLine line,boolean isUsedForInvoicing) throws ServerArchipelException {
        InvoiceLineProduct ilp = (InvoiceLineProduct) line;
        // Only a line with a tax group sets the product class; otherwise it stays unset for
        // product lines.
        if (line.getTaxGroup() != null) {
            vertexTransactionLog.setProductClassCode(line.getTaxGroup().getCode());
        }
        // Material code, product group and merchandise type are sent only when the line has a
        // product.
        if (ilp.getProduct() != null) {
            vertexTransactionLog.setMaterialCode(ilp.getProduct().getCode());
            vertexTransactionLog.setFlexibleCodeField8(pdProductGroup.getProductGroupCode(ilp.getProduct().getID()));
            vertexTransactionLog.setFlexibleCodeField9(ProductUtils.getTypeOfMerchandize(ilp.getProduct().getTypeOfMerchandise()));
        }
        if (ilp.getWearerEmployment() != null && ilp.getWearerEmployment().getWearer() != null) {
            vertexTransactionLog.setFlexibleNumericField1(ilp.getWearerEmployment().getWearer().getWearerNumber());
        }
        if(!isUsedForInvoicing){
        // Outside invoicing a product marked for tax-only adjustment switches the log to indicator
        // 1 and billing type ONDEMANDTAX, overriding the header's billing type for this line.
        if(ilp.getProduct() != null && (pdVertexTransactionLog.isProductForTaxOnlyAdjustmentInd(ilp.getProduct().getID())))     {
            vertexTransactionLog.setTaxOnlyAdjustmentInd(1);
            vertexTransactionLog.setBillingType("ONDEMANDTAX");
        }}
        if(isUsedForInvoicing) {
            // When invoicing, lost and damaged garment lines get "LD" appended to the invoice
            // number as their document number.
            if (ilp.getCode().equals("LOST_GARMENT") || ilp.getCode().equals("DAMAGED_GARMENT")) {
                vertexTransactionLog.setDocumentNumber(vertexTransactionLog.getDocumentNumber()+"LD");
            }
        }
    }


    private void fillInfoFromInvoiceHeader(VertexTransactionLog vertexTransactionLog, InvoiceHeader invoiceHeader,
                                           boolean modifyVTLStatusForGeneratedInvoices, boolean isUsedForInvoicing, ABSResourceBundle res,
                                           String trustedID, PlantDepotDTO plantDepotDTO, long batchID) throws ServerArchipelException {
        // Billing type is set first because the CREDITMEMO check further down reads it.
        fillInfoForCompleteSettlementProcess(vertexTransactionLog, invoiceHeader, isUsedForInvoicing);
        vertexTransactionLog.setBatchID(batchID);
        vertexTransactionLog.setFlexibleNumericField2(batchID);
        // Batch type is 0 for generated invoices and 1 otherwise, and the batch ID is repeated as
        // numeric field 2 and export ID.
        vertexTransactionLog.setBatchType(modifyVTLStatusForGeneratedInvoices ? 0 : 1);
        vertexTransactionLog.setExportID(String.valueOf(batchID));
        // Quotations are sent as QUOTATION with document type ORDER; everything else as
        // DISTRIBUTETAX with document type INVOICE.
        vertexTransactionLog.setMessageType(isUsedForInvoicing ? "QUOTATION" : "DISTRIBUTETAX");
        vertexTransactionLog.setCompanyCode(getStringSettingValue("VERTEXTAXCOMPANY"));
        vertexTransactionLog.setDivisionCode(pdLegalEntity.getLegalEntityCodeForBusinessUnit(invoiceHeader.getInvoiceBusinessUnit().getID()));

        String formattedInvoiceDate = ABSDateUtils.formatDate("yyyy-MM-dd", invoiceHeader.getInvoiceDate().toLocalDate());
        vertexTransactionLog.setDocumentDate(formattedInvoiceDate);
        vertexTransactionLog.setDocumentNumber(String.valueOf(invoiceHeader.getInvoiceNumber()));
        vertexTransactionLog.setDocumentType(isUsedForInvoicing ? "ORDER" : "INVOICE");
        vertexTransactionLog.setCustomerCode(String.valueOf(invoiceHeader.getDebtor().getNumber()));
        vertexTransactionLog.setCustomerClass(String.valueOf(pdCustomer.getMasterAccountNumber(invoiceHeader.getDebtor().getID())));

        // A trusted ID shorter than 3 characters, or empty, rejects the invoice with
        // msgTrustedIDNotSet before any flexible field is filled.
        if (!ABSStringUtils.isEmpty(trustedID) && trustedID.length() >= 3) {
            vertexTransactionLog.setFlexibleCodeField1("ABS");
            String ssVertexTaxInstanceCode = getStringSettingValue("VERTEXTAXINSTANCECODE");
            // An instance code of "-" is rejected with msgSSVERTEXTAXINSTANCECODE.
            if("-".equals(ssVertexTaxInstanceCode)){
                throw new ServerArchipelException(res.getString("msgSSVERTEXTAXINSTANCECODE"));
            }
            vertexTransactionLog.setFlexibleCodeField2(ssVertexTaxInstanceCode);
            // The plant code is always sent; the depot code only when there is a depot, otherwise
            // field 4 stays empty.
            vertexTransactionLog.setFlexibleCodeField3(plantDepotDTO.getPlant().getCode());
            Depot depot = plantDepotDTO.getDepot();
            if (depot != null) {
                vertexTransactionLog.setFlexibleCodeField4(depot.getCode());
            }
            vertexTransactionLog.setFlexibleCodeField5(String.valueOf(invoiceHeader.getCustomer().getNumber()));

            // The contract code is the one valid for the customer on the invoice date, and is left
            // out when none is found.
            DTOCode contractDTO = pdContract.getContractByCustomerAndDate(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
            if (contractDTO != null) {
                vertexTransactionLog.setFlexibleCodeField10(contractDTO.getCode());
            }

            if (invoiceHeader.getRouteControl() != null && invoiceHeader.getRouteControl().getRoute() != null){
                vertexTransactionLog.setFlexibleCodeField11(invoiceHeader.getRouteControl().getRoute().getRouteCode());
            }
            vertexTransactionLog.setFlexibleCodeField12(invoiceHeader.getDebtor().getName());
            vertexTransactionLog.setFlexibleCodeField13(invoiceHeader.getCustomer().getName());
            vertexTransactionLog.setFlexibleCodeField14(invoiceHeader.getInvoiceComments());
            // Invoice comments are cut to their first 250 characters; shorter comments and null
            // are sent unchanged.
            if(vertexTransactionLog.getFlexibleCodeField14()!=null && vertexTransactionLog.getFlexibleCodeField14().length()>250){
                vertexTransactionLog.setFlexibleCodeField14(vertexTransactionLog.getFlexibleCodeField14().substring(0,250));
            }
            vertexTransactionLog.setFlexibleCodeField15("ABS");

            vertexTransactionLog.setFlexibleDateField1(formattedInvoiceDate);
            // The driving date of the route control is sent only when the invoice has one.
            if (invoiceHeader.getRouteControl() != null) {
                vertexTransactionLog.setFlexibleDateField2((ABSDateUtils.formatDate("yyyy-MM-dd",
                        pdRouteControl.getDrivingDate(invoiceHeader.getRouteControl().getID()).toLocalDate())));
            }

            // For credit memos the document date and flexible date 3 are replaced by the credited
            // invoice's date, when one is found.
            if ("CREDITMEMO".equals(vertexTransactionLog.getBillingType())) {
                Date ciDate = getCreditInvoiceDate(invoiceHeader);
                if (ciDate != null) {
                    vertexTransactionLog.setDocumentDate(ABSDateUtils.formatDate("yyyy-MM-dd", ciDate.toLocalDate()));
                    vertexTransactionLog.setFlexibleDateField3(ABSDateUtils.formatDate("yyyy-MM-dd", ciDate.toLocalDate()));
                }
            }

            // Flexible date 4 is always today's date, so every request carries at least date
            // fields 1 and 4.
            vertexTransactionLog.setFlexibleDateField4(ABSDateUtils.formatCurrentDate("yyyy-MM-dd"));

            // Logs for generated invoices start with status 0, all others with status 5.
            vertexTransactionLog.setStatus(modifyVTLStatusForGeneratedInvoices ? 0 : 5);
        } else {
            throw new ServerArchipelException(res.getString("msgTrustedIDNotSet"));
        }
    }

    private Date getCreditInvoiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return pdInvoiceHeader.getCreditInvoiceDate(invoiceHeader.getID());
    }

    private void fillInfoForCompleteSettlementProcess(VertexTransactionLog vertexTransactionLog, InvoiceHeader invoiceHeader, boolean isUsedForInvoicing) throws ServerArchipelException {
        // Only outside invoicing, and checked in this order: a tax-only product gives ONDEMANDTAX,
        // a negative line sum gives CREDITMEMO, invoice type 1 gives DELINV, anything else
        // ONDEMAND.
        if(!isUsedForInvoicing) {
            if (isProductVertexTaxOnly(invoiceHeader)){
                vertexTransactionLog.setBillingType("ONDEMANDTAX");
            }else if (invoiceHeader.getSumInvoiceLineAmounts() < 0) {
                vertexTransactionLog.setBillingType("CREDITMEMO");
            } else if (invoiceHeader.getInvoiceType() == 1) {
                vertexTransactionLog.setBillingType("DELINV");
            } else {
                vertexTransactionLog.setBillingType("ONDEMAND");
            }
            // The posting date is today's date, and the tax-only indicator starts at 0 so that
            // only product lines can raise it.
            String formattedPostingDate = ABSDateUtils.formatDate("yyyy-MM-dd", new java.sql.Date(System.currentTimeMillis()).toLocalDate());
            vertexTransactionLog.setPostingDate(formattedPostingDate);
            vertexTransactionLog.setTaxOnlyAdjustmentInd(0);
        }
    }

    private boolean isProductVertexTaxOnly(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        // Only the first extended product line with a product and a type ID other than 18 decides;
        // later lines are not looked at.
        for(InvoiceLine il:invoiceHeader.getInvoiceLines()){
            if(il instanceof InvoiceLineProduct && il.getInvoiceLineType().getID() !=  18L &&
                    il.isExtend() && (((InvoiceLineProduct) il).getProduct() !=null)){
                    return pdProduct.existsVertexTaxOnlyProductForProductID(((InvoiceLineProduct) il).getProduct().getID());
            }
        }
        return false;
    }

    private void fillInfoFromDelToCustomerAddress(VertexTransactionLog vertexTransactionLog, Address delToCustomerAddress, Country country) {
        // The destination is the customer's delivery address, with the customer's country
        // description.
        vertexTransactionLog.setDestinationTaxAreaId(delToCustomerAddress.getTaxAreaID());
        vertexTransactionLog.setDestinationStreet(delToCustomerAddress.getStreet());
        vertexTransactionLog.setDestinationCity(delToCustomerAddress.getCity());
        vertexTransactionLog.setDestinationMainDivision(delToCustomerAddress.getState());
        vertexTransactionLog.setDestinationSubDivision(delToCustomerAddress.getCounty());
        vertexTransactionLog.setDestinationPostalCode(delToCustomerAddress.getZipCode());
        vertexTransactionLog.setDestinationCountry(country.getDescription());
    }

    private void fillInfoFromBillToCustomerAddress(VertexTransactionLog vertexTransactionLog, Address billToCustomerAddress, Country country) {
        // The administrative destination is the debtor's bill-to address, with the debtor's
        // country description.
        vertexTransactionLog.setAdminDestinationTaxAreaId(billToCustomerAddress.getTaxAreaID());
        vertexTransactionLog.setAdminDestinationStreet(billToCustomerAddress.getStreet());
        vertexTransactionLog.setAdminDestinationCity(billToCustomerAddress.getCity());
        vertexTransactionLog.setAdminDestinationMainDivision(billToCustomerAddress.getState());
        vertexTransactionLog.setAdminDestinationSubDivision(billToCustomerAddress.getCounty());
        vertexTransactionLog.setAdminDestinationPostalCode(billToCustomerAddress.getZipCode());
        vertexTransactionLog.setAdminDestinationCountry(country.getDescription());
    }

    private void fillInfoFromPhysicalOriginAddress(VertexTransactionLog vertexTransactionLog, Address physicalOriginAddress, Plant plant) {
        // The physical origin is the depot or plant address, but the country always comes from the
        // plant.
        vertexTransactionLog.setPhysicalOriginTaxAreaId(physicalOriginAddress.getTaxAreaID());
        vertexTransactionLog.setPhysicalOriginStreet(physicalOriginAddress.getStreet());
        vertexTransactionLog.setPhysicalOriginCity(physicalOriginAddress.getCity());
        vertexTransactionLog.setPhysicalOriginMainDivision(physicalOriginAddress.getState());
        vertexTransactionLog.setPhysicalOriginSubDivision(physicalOriginAddress.getCounty());
        vertexTransactionLog.setPhysicalOriginPostalCode(physicalOriginAddress.getZipCode());
        vertexTransactionLog.setPhysicalOriginCountry(plant.getCountry().getDescription());
    }

    private VertexEnvelope buildRequestUsingHeaderInfo(VertexTransactionLog vertexTransactionLog, String trustedID) throws DatatypeConfigurationException {
        VertexEnvelope envelope = new VertexEnvelope();
        LoginType login = new LoginType();
        // The trusted ID from the VERTEXTAXSECURITY setting authenticates the request.
        login.setTrustedId(trustedID);
        envelope.setLogin(login);

        QuotationRequestType quotationRequest = new QuotationRequestType();
        // The document date must be a yyyy-MM-dd text, as written by fillInfoFromInvoiceHeader.
        quotationRequest.setDocumentDate(buildCalendarFromDate(vertexTransactionLog.getDocumentDate()));
        quotationRequest.setDocumentNumber(vertexTransactionLog.getDocumentNumber());
        quotationRequest.setDocumentType(vertexTransactionLog.getDocumentType());
        quotationRequest.setTransactionType(SaleTransactionType.SALE);
        envelope.setQuotationRequest(quotationRequest);

        SellerType seller = new SellerType();
        seller.setCompany(vertexTransactionLog.getCompanyCode());
        seller.setDivision(vertexTransactionLog.getDivisionCode());

        LocationType physicalOrigin = new LocationType();
        // Tax area IDs are parsed with Integer.valueOf, so a null or non-numeric value throws and
        // the invoice ends in the REQUEST error branch of processingForNewInvoice.
        physicalOrigin.setTaxAreaId(Integer.valueOf(vertexTransactionLog.getPhysicalOriginTaxAreaId()));
        physicalOrigin.setStreetAddress1(vertexTransactionLog.getPhysicalOriginStreet());
        physicalOrigin.setCity(vertexTransactionLog.getPhysicalOriginCity());
        physicalOrigin.setMainDivision(vertexTransactionLog.getPhysicalOriginMainDivision());
        physicalOrigin.setSubDivision(vertexTransactionLog.getPhysicalOriginSubDivision());
        physicalOrigin.setPostalCode(vertexTransactionLog.getPhysicalOriginPostalCode());
        physicalOrigin.setCountry(vertexTransactionLog.getPhysicalOriginCountry());
        seller.setPhysicalOrigin(physicalOrigin);

        LocationType administrativeOrigin = new LocationType();
        // The seller's administrative origin is filled from the log's admin destination fields,
        // which hold the debtor's bill-to address.
        administrativeOrigin.setTaxAreaId(Integer.valueOf(vertexTransactionLog.getAdminDestinationTaxAreaId()));
        administrativeOrigin.setStreetAddress1(vertexTransactionLog.getAdminDestinationStreet());
        administrativeOrigin.setCity(vertexTransactionLog.getAdminDestinationCity());
        administrativeOrigin.setMainDivision(vertexTransactionLog.getAdminDestinationMainDivision());
        administrativeOrigin.setSubDivision(vertexTransactionLog.getAdminDestinationSubDivision());
        administrativeOrigin.setPostalCode(vertexTransactionLog.getAdminDestinationPostalCode());
        administrativeOrigin.setCountry(vertexTransactionLog.getAdminDestinationCountry());
        seller.setAdministrativeOrigin(administrativeOrigin);

        quotationRequest.setSeller(seller);

        CustomerType customer = new CustomerType();
        CustomerCodeType customerCode = new CustomerCodeType();
        customerCode.setValue(vertexTransactionLog.getCustomerCode());
        customerCode.setClassCode(vertexTransactionLog.getCustomerClass());
        customer.setCustomerCode(customerCode);

        LocationType destination = new LocationType();
        // The customer's destination is the delivery address stored on the log.
        destination.setTaxAreaId(Integer.valueOf(vertexTransactionLog.getDestinationTaxAreaId()));
        destination.setStreetAddress1(vertexTransactionLog.getDestinationStreet());
        destination.setCity(vertexTransactionLog.getDestinationCity());
        destination.setMainDivision(vertexTransactionLog.getDestinationMainDivision());
        destination.setSubDivision(vertexTransactionLog.getDestinationSubDivision());
        destination.setPostalCode(vertexTransactionLog.getDestinationPostalCode());
        destination.setCountry(vertexTransactionLog.getDestinationCountry());
        customer.setDestination(destination);

        quotationRequest.setCustomer(customer);
        return envelope;
    }

    private XMLGregorianCalendar buildCalendarFromDate(String date) throws DatatypeConfigurationException {
        XMLGregorianCalendar calendar = DatatypeFactory.newInstance().newXMLGregorianCalendar();
        // Reads fixed positions of a yyyy-MM-dd text: characters 0 to 3 are the year, 5 and 6 the
        // month, and everything from 8 on the day; time and time zone are left unset.
        calendar.setDay(Integer.valueOf(date.substring(8)));
        calendar.setMonth(Integer.valueOf(date.substring(5, 7)));
        calendar.setYear(Integer.valueOf(date.substring(0, 4)));
        return calendar;
    }

    private void addRequestLine(VertexEnvelope envelope, VertexTransactionLog vertexTransactionLog) throws DatatypeConfigurationException {
        List<LineItemQSIType> lineItemList = envelope.getQuotationRequest().getLineItem();

        LineItemQSIType line = new LineItemQSIType();
        // The line item number is the invoice line number, the key used to match response lines
        // later.
        line.setLineItemNumber((long) vertexTransactionLog.getLineItemNumber());

        MeasureType measure = new MeasureType();
        measure.setValue(BigDecimal.valueOf(vertexTransactionLog.getQuantity()));
        measure.setUnitOfMeasure(vertexTransactionLog.getUnitOfMeasure());
        line.setQuantity(measure);
        line.setExtendedPrice(BigDecimal.valueOf(vertexTransactionLog.getExtendedPrice()));

        line.setMaterialCode(vertexTransactionLog.getMaterialCode());
        // The stored text "RENTAL" or "SALE" is turned back into the service's enum.
        line.setTransactionType(SaleTransactionType.fromValue(vertexTransactionLog.getTransactionType()));

        Product product = new Product();
        product.setProductClass(vertexTransactionLog.getProductClassCode());
        product.setValue(vertexTransactionLog.getProductCode());
        line.setProduct(product);
        // The line is added to the request list before its flexible fields are filled; the list
        // holds the same object, so the later changes are still sent.
        lineItemList.add(line);

        FlexibleFields flexibleFields = new FlexibleFields();
        line.setFlexibleFields(flexibleFields);
        fillFlexibleCodeFields(vertexTransactionLog, flexibleFields);
        fillFlexibleNumericFields(vertexTransactionLog, flexibleFields);

        List<FlexibleFields.FlexibleDateField> flexibleDateFields = flexibleFields.getFlexibleDateField();

        FlexibleFields.FlexibleDateField dateField = new FlexibleFields.FlexibleDateField();
        // Date fields 1 and 4 are always sent, fields 2 and 3 only when the log has them.
        dateField.setFieldId(1);
        dateField.setValue(buildCalendarFromDate(vertexTransactionLog.getFlexibleDateField1()));
        flexibleDateFields.add(dateField);

        if(vertexTransactionLog.getFlexibleDateField2() != null) {
            dateField = new FlexibleFields.FlexibleDateField();
            dateField.setFieldId(2);
            dateField.setValue(buildCalendarFromDate(vertexTransactionLog.getFlexibleDateField2()));
            flexibleDateFields.add(dateField);
        }
        if(vertexTransactionLog.getFlexibleDateField3() != null) {
            dateField = new FlexibleFields.FlexibleDateField();
            dateField.setFieldId(3);
            dateField.setValue(buildCalendarFromDate(vertexTransactionLog.getFlexibleDateField3()));
            flexibleDateFields.add(dateField);
        }
        dateField = new FlexibleFields.FlexibleDateField();
        dateField.setFieldId(4);
        dateField.setValue(buildCalendarFromDate(vertexTransactionLog.getFlexibleDateField4()));
        flexibleDateFields.add(dateField);
    }

    private void fillFlexibleNumericFields(VertexTransactionLog vertexTransactionLog, FlexibleFields flexibleFields) {
        List<FlexibleFields.FlexibleNumericField> flexibleNumericFields = flexibleFields.getFlexibleNumericField();

        FlexibleFields.FlexibleNumericField numericField1 = new FlexibleFields.FlexibleNumericField();
        // Only numeric field 1, the wearer number, is sent with each line.
        numericField1.setFieldId(1);
        numericField1.setValue(BigDecimal.valueOf(vertexTransactionLog.getFlexibleNumericField1()));
        flexibleNumericFields.add(numericField1);
    }

    private void fillFlexibleCodeFields(VertexTransactionLog vertexTransactionLog, FlexibleFields flexibleFields) {
        List<FlexibleFields.FlexibleCodeField> flexibleCodeFields = flexibleFields.getFlexibleCodeField();

        // All seventeen code fields are sent in order with IDs 1 to 17, including those left null,
        // such as field 4 when there is no depot.
        FlexibleFields.FlexibleCodeField codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(1);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField1());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(2);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField2());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(3);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField3());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(4);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField4());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(5);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField5());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(6);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField6());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(7);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField7());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(8);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField8());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(9);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField9());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(10);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField10());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(11);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField11());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(12);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField12());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(13);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField13());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(14);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField14());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(15);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField15());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(16);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField16());
        flexibleCodeFields.add(codeField);

        codeField = new FlexibleFields.FlexibleCodeField();
        codeField.setFieldId(17);
        codeField.setValue(vertexTransactionLog.getFlexibleCodeField17());
        flexibleCodeFields.add(codeField);
    }

    private LoggingDataDTO buildLoggingDataDTO(long billToCustomerNumber, long invoiceNumber) {
        // The user name comes from the current server session, so this needs an active session.
        LoggingDataDTO loggingDataDTO = new LoggingDataDTO();
        loggingDataDTO.setTransactionID(invoiceNumber);
        loggingDataDTO.setFunction("Vertex Tax Quotation");
        loggingDataDTO.setBillToCustomerNumber(billToCustomerNumber);
        loggingDataDTO.setUsername(ServerSessionMgr.getCurrentSession().getSysUserProfile().getName());
        return loggingDataDTO;
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void updateInvoiceWhenProcessingError(String transactionType, InvoiceHeader invoiceHeader, String rootCause,
                                                 String exceptionType, long batchID) throws ServerArchipelException {

        // The root cause is cut to 200 characters and the exception type to 100 before they are
        // stored.
        if (rootCause.length() > 200) {
            rootCause = rootCause.substring(0,200);
        }
        if (exceptionType.length() > 100) {
            exceptionType = exceptionType.substring(0,100);
        }
        // Route info is removed from the invoice before the status is set to 3 with the root
        // cause.
        pdInvoiceHeader.removeInvoiceRouteInfo(new ArrayList<>(Arrays.asList(invoiceHeader)));
        pdInvoiceHeader.updateTaxStatusAndError(invoiceHeader.getID(), 3, rootCause);
        // The error cause and type are written to every log row of the batch, which is batch -1
        // when the failure came before logs existed.
        pdVertexTransactionLog.updateErrorCauseAndType(batchID, rootCause, exceptionType);
        addRecordToWebServiceLog(transactionType, invoiceHeader, " Error calculate Vertex Tax Result: " + rootCause);
    }

    private void addRecordToWebServiceLog(String transactionType, InvoiceHeader invoiceHeader, String error) throws ServerArchipelException {
        // The SOAP logging handler is fetched as a bean and given the same logging data as a real
        // call, so the error line is tagged with the same customer and invoice.
        SOAPLoggingHandler soapLoggingHandler = Main.getBean(SOAPLoggingHandler.class);
        LoggingDataDTO loggingDataDTO = buildLoggingDataDTO(invoiceHeader.getDebtor().getNumber(), invoiceHeader.getInvoiceNumber());
        soapLoggingHandler.setLoggingDataDTO(loggingDataDTO);
        // The service URL from the VERTEXTAXURL setting is appended directly after the error text.
        String message = error.concat(getURL());
        soapLoggingHandler.writeToWebServiceLog(transactionType, "ERROR", message);
    }

    private String getURL() throws ServerArchipelException {
        return getStringSettingValue("VERTEXTAXURL");
    }

    private String getJurisdictionLayerDescription(int jurisdictionLayer, ABSResourceBundle res) {
        // Layers 0 to 3 map to the State, City, County and District texts; any other value gives
        // an empty description.
        switch (jurisdictionLayer) {
            case 0:
                return res.getString("State");
            case 2:
                return res.getString("County");
            case 1:
                return res.getString("City");
            case 3:
                return res.getString("District");
            default:
                return "";
        }
    }

    public void actionsWhenChangingAnInvoice(long invoiceHeaderID) throws ServerArchipelException {
        // Tax status goes back to 0 before the existing tax data of the invoice is removed.
        pdInvoiceHeader.updateTaxStatusAndError(invoiceHeaderID, 0, null);
        deleteTaxLinesForInvoice(invoiceHeaderID);
    }

    private void deleteTaxLinesForInvoice(long invoiceHeaderID) throws ServerArchipelException {
        // Tax rows go first, then the extra-info rows, then the generated tax lines themselves.
        pdInvoiceLineTax.deleteTaxesForInvoiceHeader(invoiceHeaderID);
        pdInvoiceLineExtraInfo.deleteLinesForInvoiceHeader(invoiceHeaderID);
        pdInvoiceLine.deleteTaxLinesForInvoiceHeader(invoiceHeaderID);
    }

    public void createInvoiceLineTaxRecordsAfterBCI(InvoiceHeader invoiceHeader, List<VertexTransactionLog> vertexTransLogForCurrentInv,
                                                    boolean isUsedForQuotation) throws ServerArchipelException {
        for (VertexTransactionLog vertexTransactionLog : vertexTransLogForCurrentInv) {
            if(vertexTransactionLog.getMaterialCode()==null && ("DAMAGED".equals(vertexTransactionLog.getProductClassCode()) || "LOST".equals(vertexTransactionLog.getProductClassCode()))){
                // logs without material code and with a damaged or lost product class are skipped
                continue;
            }
            // A log matches an invoice line when the line number equals its line item number and
            // the line type ID equals flexible code field 6 parsed as a long, with -1 when it
            // cannot be parsed.
            Optional<InvoiceLine> ilOptional = invoiceHeader.getInvoiceLines().stream().filter(il -> il.getLineNumber() == vertexTransactionLog.getLineItemNumber()
                    && il.getInvoiceLineType().getID() == ABSNumberUtils.toLong(vertexTransactionLog.getFlexibleCodeField6(), -1)).findFirst();
            if (ilOptional.isPresent()) {
                InvoiceLine invoiceLine = ilOptional.get();

                // A matching line with this type ID ends the whole method, so logs after it are
                // not processed.
                if (invoiceLine.getInvoiceLineType().getID() == Integer.MAX_VALUE) {
                    return;
                }

                // For quotations on lines over 10.00 the rate is recomputed from the stored total
                // tax; 8.00 of tax on 100.00 gives 0.08.
                if (isUsedForQuotation && invoiceLine.getAmount() > AMOUNT_THRESHOLD) {
                    double calculatedRated = vertexTransactionLog.getTotalLineItemTax() / invoiceLine.getAmount();

                    // Differences within 0.005 either way are kept; a stored rate of 0.0725
                    // against 0.08 differs by 0.0075, so the log is rewritten with 0.08 and an
                    // explanatory error text.
                    if ((vertexTransactionLog.getCombinedRate() - calculatedRated < -0.005) ||
                            (vertexTransactionLog.getCombinedRate() - calculatedRated > 0.005)) {
                        double combinedRate = vertexTransactionLog.getCombinedRate();
                        vertexTransactionLog.setCombinedRate(calculatedRated);
                        vertexTransactionLog.setErrorText("Effective rate correction from " + combinedRate + " to calculated rate: "+ calculatedRated);

                        pdVertexTransactionLog.store(vertexTransactionLog);
                    }
                }
                // Tax rows are created from the totals stored on the log, one per jurisdiction
                // layer.
                createInvoiceTaxLineForEachJurisdiction(vertexTransactionLog, invoiceLine,isUsedForQuotation);
            } else {
                // A log whose line cannot be found stops processing with an exception naming its
                // line number.
                throw new ServerArchipelException("VertexTransactionLong.lineNumber: " + vertexTransactionLog.getLineItemNumber() +
                        " can not be found in the invoiceLines");

            }
        }
    }

    public void createInvoiceLinesForTaxAndUpdateInvoiceHeader(long batchId, InvoiceHeader invoiceHeader, boolean createTaxLineDuringQuotation) throws ServerArchipelException {
        List<InvoiceLine> invoiceLinesList = invoiceHeader.getInvoiceLines();
        // An invoice holding a line with this type ID is left without tax lines and without a
        // header update.
        if (invoiceLinesList.stream().anyMatch(il -> il.getInvoiceLineType().getID() == Integer.MAX_VALUE)) {
            return;
        }

        // Extra-info rows for the batch are written before the tax lines are built, then the
        // header is updated, the same order as in processingInABSSolute.
        pdInvoiceLineExtraInfo.createOrUpdateLinesForVertex(batchId,String.valueOf(invoiceHeader.getInvoiceNumber()),invoiceHeader.getID());

        createInvoiceLinesForTypeTax(invoiceHeader);
        updateInvoiceHeader(invoiceHeader);
    }

    private void createInvoiceTaxLineForEachJurisdiction(VertexTransactionLog vertexTransactionLog, InvoiceLine invoiceLine,
                                                         boolean isUsedForQuotation) throws ServerArchipelException {
        // For quotations only non-zero layers get a row; otherwise all four layers get a row, even
        // with amount 0.0.
        if((vertexTransactionLog.getTotalMainDivisionTax() != 0.0)|| !isUsedForQuotation){
            createInvoiceTaxLine(0,vertexTransactionLog.getTotalMainDivisionTax(),invoiceLine);
        }
        if((vertexTransactionLog.getTotalCityTax() != 0.0)|| !isUsedForQuotation){
            createInvoiceTaxLine(1,vertexTransactionLog.getTotalCityTax(),invoiceLine);
        }
        // Layer 2 takes the subdivision total when it is non-zero and the country total otherwise,
        // so USA county tax and Canadian federal tax both land in layer 2.
        double countyAmount = vertexTransactionLog.getTotalSubDivisionTax() != 0.0 ? vertexTransactionLog.getTotalSubDivisionTax() :
                vertexTransactionLog.getTotalCountryTax();
        if((countyAmount != 0.0) || !isUsedForQuotation){
            createInvoiceTaxLine(2,countyAmount,invoiceLine);
        }
        if((vertexTransactionLog.getTotalDistrictTax() != 0.0) || !isUsedForQuotation){
            createInvoiceTaxLine(3,vertexTransactionLog.getTotalDistrictTax(),invoiceLine);
        }
    }

    private void createInvoiceTaxLine(int jurisdictionLayer, double amount,InvoiceLine invoiceLine) throws ServerArchipelException {
        // Rows made from stored totals carry only the layer and amount; the percentage is 0.0 and
        // the state, city-or-county and tax authority code are null.
        InvoiceLineTax invoiceLineTax = new InvoiceLineTax();
        invoiceLineTax.setJurisdictionLayer(jurisdictionLayer);
        invoiceLineTax.setState(null);
        invoiceLineTax.setCityCounty(null);
        invoiceLineTax.setTaxAuthorityCode(null);
        invoiceLineTax.setAmount(amount);
        invoiceLineTax.setPercentage(0.0);
        invoiceLineTax.setInvoiceLine(invoiceLine);
        pdInvoiceLineTax.create(invoiceLineTax);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void processingForNewInvoiceOnANewTransaction(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        // Calls processingForNewInvoice directly, so everything it does, apart from the calls it
        // routes through runThroughProxy, runs inside this method's own committing transaction.
        processingForNewInvoice(invoiceHeader);
    }

    public void createVertexTransactionLogDataForCreditFlow(InvoiceHeader creditIH, InvoiceHeader originalIH, long batchID, long routeID, PlantDepotDTO plantDepotDTO) throws ServerArchipelException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        String trustedID = getStringSettingValue("VERTEXTAXSECURITY");

        // The original invoice is loaded only for its invoice date, which becomes the document
        // date of the credit logs.
        pdInvoiceHeader.loadInfo(originalIH);
        // Built as a non-invoicing, non-generated header log, then turned into a credit by forcing
        // batch type 2 and billing type CREDITMEMO below.
        VertexTransactionLog vertexTransactionLogWithHeaderInfo = buildVertexTransactionLogWithHeaderInfo(creditIH,false,
                false, res, trustedID, plantDepotDTO, batchID);
        vertexTransactionLogWithHeaderInfo.setBatchType(2);
        vertexTransactionLogWithHeaderInfo.setBillingType("CREDITMEMO");
        // The original invoice date replaces the credit's own document date and also fills
        // flexible date 3 of every line log.
        String formattedInvoiceDate = ABSDateUtils.formatDate("yyyy-MM-dd", originalIH.getInvoiceDate().toLocalDate());
        vertexTransactionLogWithHeaderInfo.setDocumentDate(formattedInvoiceDate);

        String routeCode = pdRoute.getRouteCode(routeID);

        List<InvoiceLine> invLines = creditIH.getInvoiceLines();
        for (InvoiceLine line : invLines) {
            if (line.isExtend() && line.getInvoiceLineType().getID() != 18L) {
                // Each credited line is traced back to its original line so that the tax area
                // stored for the original line is reused.
                long originalLineID = pdInvoiceLine.getOriginalInvoiceLineForCreditedLine(line.getID());
                VertexTransactionLog vertexTransactionLog = (VertexTransactionLog) vertexTransactionLogWithHeaderInfo.makeCopy();
                // The country ID is passed as -1 and invoicing as false, so the tax group lookup
                // runs without a country and the tax comes from the line's extra info.
                fillInfoFromInvoiceLine(vertexTransactionLog, line, plantDepotDTO.getPlant(), -1, false);
                vertexTransactionLog.setTaxAreaID(pdInvoiceLineExtraInfo.getLineTaxAreaID(originalLineID));
                vertexTransactionLog.setFlexibleDateField3(formattedInvoiceDate);
                // The logs start at status 0 and carry the code of the given route in flexible
                // field 11, replacing any route code from the invoice.
                vertexTransactionLog.setStatus(0);
                vertexTransactionLog.setFlexibleCodeField11(routeCode);
                // The logs are stored but not returned; callers pick them up through the batch ID
                // they passed in.
                pdVertexTransactionLog.create(vertexTransactionLog);
            }
        }
    }

    public void calculateTaxesForVertexTax(List<RouteTransaction> routeTransactions, Map<Integer,Long> reasonCodesPerRTType, boolean changeApprovalStatus) throws ServerArchipelException {
        // Nothing happens unless the VERTEXTAX module is active.
        if(systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
            List<Long> invoiceHeadersIDList = BillingService.getInvoiceHeadersIDList(routeTransactions, changeApprovalStatus);
            // All rows for all invoices are fetched in one call and then split per invoice by
            // invoice header ID.
            List<DTOVertexTaxRecalculationOnWebX> routeTransactionsAndInvoiceLines = pdRouteTransaction.
                    getRouteTransactionsAndInvoiceLinesForVertexTaxRecalculation(invoiceHeadersIDList);
            for (Long invoiceHeaderID : invoiceHeadersIDList) {
                List<DTOVertexTaxRecalculationOnWebX> allRouteTransactionsAndInvoiceLinesForInvoice =
                        routeTransactionsAndInvoiceLines.stream().filter(
                                d -> d.getInvoiceHeaderID() == invoiceHeaderID).collect(
                                Collectors.toList());
                // Route transaction tax values are recalculated first, so the totals below use the
                // updated doubleValue6 values.
                calculateNewTaxValueForRouteTransactions(allRouteTransactionsAndInvoiceLinesForInvoice);
                double newTotalTaxValue = 0.0;
                // The invoice's change in tax adds up differences on existing lines and the full
                // tax of route transactions not linked to an existing line.
                newTotalTaxValue = calculateNewTotalTaxValue(filterTransactionsCreatedForExistingInvoiceLineForTaxRecalculation(allRouteTransactionsAndInvoiceLinesForInvoice), newTotalTaxValue);
                newTotalTaxValue = calculateNewTotalTaxValue(filterTransactionsCreatedForNonExistingInvoiceLineForTaxRecalculation(allRouteTransactionsAndInvoiceLinesForInvoice), newTotalTaxValue);
                // The summed change is then written to the invoice's tax route transaction, or a
                // new one is created.
                createOrUpdateRouteTransactionForTheTaxLine(allRouteTransactionsAndInvoiceLinesForInvoice,
                        newTotalTaxValue, reasonCodesPerRTType);
            }
        }
    }

    private static void calculateNewTaxValueForRouteTransactions(List<DTOVertexTaxRecalculationOnWebX> allRouteTransactionsAndInvoiceLinesForInvoice) throws ServerArchipelException {
        // Only rows with a route transaction and a line type ID other than 18 are recalculated.
        List<DTOVertexTaxRecalculationOnWebX> allRouteTransactionsInvoice =
                allRouteTransactionsAndInvoiceLinesForInvoice.stream().filter(rt -> rt.getRouteTransactionID() > 0 && rt.getInvoiceLineTypeID() != 18).collect(Collectors.toList());
        for (DTOVertexTaxRecalculationOnWebX d : allRouteTransactionsInvoice) {

            // doubleValue1 is summed over all route transactions of the same invoice line, so
            // every transaction on that line is priced on the same combined change.
            double doubleValue1Sum = allRouteTransactionsInvoice.stream().filter(rt -> rt.getInvoiceLineID() == d.getInvoiceLineID()).
                        mapToDouble(DTOVertexTaxRecalculationOnWebX::getDoubleValue1).sum();

            if (d.isRouteTransactionLinkedToExistingInvoiceLine() && d.isExtend()) {
                // For example an amount of 100.00, a doubleValue1 sum of 20.00, a tax percentage
                // of 0.08 and 2 decimals give 9.60; the value is written only when it differs from
                // the stored doubleValue6.
                double newTaxValuePerLine = ABSNumberUtils.round((d.getAmount() + doubleValue1Sum) * d.getTotalTaxPercentage(), d.getInvoiceAmountDecimals());
                if (newTaxValuePerLine != d.getDoubleValue6()) {
                    updateNewTaxValue(d.getRouteTransactionID(), newTaxValuePerLine);
                    // The in-memory rows are updated too, so the totals computed later in
                    // calculateTaxesForVertexTax use the new value without reading it back.
                    updateDoubleValue6ForRouteTransaction(allRouteTransactionsAndInvoiceLinesForInvoice,d.getRouteTransactionID(), newTaxValuePerLine);
                }
            } else {
                // Rows linked to an existing line that is not extended keep their old tax value.
                if (!d.isRouteTransactionLinkedToExistingInvoiceLine()) {
                    double newTaxValuePerLine = ABSNumberUtils.round(getNewTaxValuePerLineRTNotLinkedInvoiceLine(allRouteTransactionsInvoice, d, doubleValue1Sum),
                            d.getInvoiceAmountDecimals());
                    if (newTaxValuePerLine != d.getDoubleValue6()) {
                        updateNewTaxValue(d.getRouteTransactionID(), newTaxValuePerLine);
                        updateDoubleValue6ForRouteTransaction(allRouteTransactionsAndInvoiceLinesForInvoice, d.getRouteTransactionID(), newTaxValuePerLine);
                    }
                }
            }

        }
    }

    public static double getNewTaxValuePerLineRTNotLinkedInvoiceLine(List<DTOVertexTaxRecalculationOnWebX> allRouteTransactionsInvoice, DTOVertexTaxRecalculationOnWebX currentRt, double doubleValue1Sum) {
        // The tax is the doubleValue1 sum times this row's percentage; a sum of 20.00 at 0.08
        // gives 1.60 before rounding by the caller.
        double newTaxValuePerLine = (doubleValue1Sum * currentRt.getTotalTaxPercentage());
        if ((currentRt.getRouteTransactionTypeID() == 701) || (currentRt.getRouteTransactionTypeID() == 702)) {
            // For types 701 and 702 the percentage is taken from the first row in list order on
            // the same invoice line with a lower route transaction ID; without one, this row's own
            // percentage stays in use.
            DTOVertexTaxRecalculationOnWebX parentRt = allRouteTransactionsInvoice.stream().filter(rt -> rt.getInvoiceLineID() == currentRt.getInvoiceLineID() &&
                    rt.getRouteTransactionID() < currentRt.getRouteTransactionID()).findFirst().orElse(null);
            if (parentRt != null) {
                newTaxValuePerLine = ((doubleValue1Sum * parentRt.getTotalTaxPercentage()));
            }
        }
        return newTaxValuePerLine;
    }

    private static void updateNewTaxValue(long routeTransactionID, double doubleValue6) throws ServerArchipelException {
        // The new value is written straight to the ROUTETRANSACTION row together with the current
        // user and a fresh time stamp.
        final HashMap<String, Object> updateColumns = new HashMap<>();
        updateColumns.put("DOUBLEVALUE6", doubleValue6);
        updateColumns.put("SYSTEMUSER_ID", ServerSessionMgr.getCurrentSysUserID());
        updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
        Main.getBean(HelperService.class).updateColumns("ROUTETRANSACTION", "ROUTETRANSACTION_ID", routeTransactionID, updateColumns);
    }

    private static void updateDoubleValue6ForRouteTransaction(List<DTOVertexTaxRecalculationOnWebX> allRouteTransactionsInvoice, long routeTransactionID, double newValue) {
        // Every in-memory row with that route transaction ID is updated, since one route
        // transaction can appear in several rows.
        allRouteTransactionsInvoice.stream().filter(rt -> rt.getRouteTransactionID() == routeTransactionID).forEach(rt -> rt.setDoubleValue6(newValue));
    }

    private static List<DTOVertexTaxRecalculationOnWebX> filterTransactionsCreatedForExistingInvoiceLineForTaxRecalculation(List<DTOVertexTaxRecalculationOnWebX> routeTransactions) {
        // Linked rows count when their line is extended, or when it is not extended but the route
        // transaction type is 703 or 704; rows with line type ID 18 never count.
        return routeTransactions.stream().filter(
                rt-> rt.isRouteTransactionLinkedToExistingInvoiceLine() && (rt.isExtend() || (!rt.isExtend() &&
                        (rt.getRouteTransactionTypeID() == 703 || rt.getRouteTransactionTypeID() == 704)))
                        && rt.getInvoiceLineTypeID() != 18).collect(Collectors.toList());
    }

    private static List<DTOVertexTaxRecalculationOnWebX> filterTransactionsCreatedForNonExistingInvoiceLineForTaxRecalculation(List<DTOVertexTaxRecalculationOnWebX> routeTransactionsAndInvoiceLinesForProcessedInvoices) {
        // Every row not linked to an existing invoice line counts, without any filter on line
        // type.
        return routeTransactionsAndInvoiceLinesForProcessedInvoices.stream().filter(
                rt -> !rt.isRouteTransactionLinkedToExistingInvoiceLine()).collect(Collectors.toList());
    }

    private static double calculateNewTotalTaxValue(List<DTOVertexTaxRecalculationOnWebX> routeTransactionsList, double newTotalTaxValue) {
        // Rows are grouped per invoice line so that each line adds to the total only once.
        Map<Long, List<DTOVertexTaxRecalculationOnWebX>> groupedByInvoiceLineID =
                routeTransactionsList.stream().collect(Collectors.groupingBy(DTOVertexTaxRecalculationOnWebX::getInvoiceLineID));

        // Within each group the row with the highest route transaction ID is the one that counts.
        List<DTOVertexTaxRecalculationOnWebX> uniqueEntriesWithMaxRouteControlID = groupedByInvoiceLineID.values().stream().map(group ->
                        group.stream().max(Comparator.comparingDouble(d -> d.getRouteTransactionID())).orElseThrow()).collect(Collectors.toList());

        for (DTOVertexTaxRecalculationOnWebX rt : uniqueEntriesWithMaxRouteControlID) {
            if (rt.isRouteTransactionLinkedToExistingInvoiceLine()) {
                // Rows of line type ID 9 count unless they are not extended and have no route
                // transaction; rows of every other type always count.
                if ((rt.getInvoiceLineTypeID() == 9 &&
                    (rt.isExtend() && rt.getRouteTransactionID() <= 0 || rt.getRouteTransactionID() > 0) ||
                    (rt.getInvoiceLineTypeID() != 9 ))){
                    // An existing line adds only its change, so a new value of 9.60 against a
                    // current tax of 8.00 adds 1.60.
                    newTotalTaxValue += (rt.getDoubleValue6() - rt.getTotalTax());
                }
            } else {
                // A transaction on a new line adds its full tax value, so with the example above a
                // further 2.40 brings the total to 4.00.
                newTotalTaxValue += rt.getDoubleValue6();
            }
        }
        return newTotalTaxValue;
    }

    private void createOrUpdateRouteTransactionForTheTaxLine(List<DTOVertexTaxRecalculationOnWebX> allRouteTransactionsAndInvoiceLinesForInvoice,
                                                             double newTotalTaxValue, Map<Integer,Long> reasonCodesPerRTType) throws ServerArchipelException {

        if (ABSCollectionsUtils.isEmpty(allRouteTransactionsAndInvoiceLinesForInvoice)) {
            return;
        }
        // The total is rounded with the decimals of the first row, which all rows of one invoice
        // share.
        int invoiceDecimals = allRouteTransactionsAndInvoiceLinesForInvoice.get(0).getInvoiceAmountDecimals();
        newTotalTaxValue = ABSNumberUtils.round(newTotalTaxValue, invoiceDecimals);
        // A tax route transaction is a row with line type ID 18 and a route transaction ID above
        // 0.
        DTOVertexTaxRecalculationOnWebX routeTransForTaxLine = allRouteTransactionsAndInvoiceLinesForInvoice.stream().
                filter(rt -> rt.getInvoiceLineTypeID() == 18 && rt.getRouteTransactionID() > 0).findFirst().orElse(null);

        if (routeTransForTaxLine != null) {
            // An existing tax route transaction is always updated, even to 0, with type 701 for
            // totals of 0 or less and 702 for positive totals, and the reason code chosen by
            // BillingService.getRTType.
            long reasonCodeID = reasonCodesPerRTType.get(BillingService.getRTType(newTotalTaxValue));
            pdRouteTransaction.updateRouteTransactionForTaxLine(newTotalTaxValue, newTotalTaxValue <= 0 ? 701 : 702,
                    routeTransForTaxLine.getRouteTransactionID(), reasonCodeID);
        } else if (newTotalTaxValue != 0) {
            DTOVertexTaxRecalculationOnWebX invoiceLineTax = allRouteTransactionsAndInvoiceLinesForInvoice.stream().
                    filter(rt -> rt.getInvoiceLineTypeID() == 18 && rt.getRouteTransactionID() <= 0).findFirst().orElse(null);
            if (invoiceLineTax != null) {
                // Only IDs are set on these objects, namely invoice header, stop, route control
                // and the tax line, which is all createRouteTransaction gets to work with.
                InvoiceHeader ih = new InvoiceHeader(invoiceLineTax.getInvoiceHeaderID());
                ih.setStop(new Stop(invoiceLineTax.getStopID()));
                ih.setRouteControl(new RouteControl(invoiceLineTax.getRouteControlID()));
                InvoiceLine il = new InvoiceLineProduct();
                il.setID(invoiceLineTax.getInvoiceLineID());
                Main.getBean(BillingService.class).createRouteTransaction(ih, il, newTotalTaxValue, reasonCodesPerRTType);
            }
        }
    }

    public void createExtraInvoiceLinesTaxWhenQuotation(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        List<InvoiceLine> invoiceLines = invoiceHeader.getInvoiceLines();
        // An invoice that already has a line of type ID 18 gets no placeholder.
        boolean existsTaxType = invoiceLines.stream().anyMatch(il -> il.getInvoiceLineType().getID() == 18L);
        if (existsTaxType) {
            return;
        }

        ABSResourceBundle res = ABSResourceBundle.getBundle("MaintainInvoices_Res");
        InvoiceLineType invoiceLineTypeTax = pdInvoiceLineType.getInvoiceLineTypeForType(18);

        InvoiceLine ilTaxWithMaxLineNumber = invoiceLines.stream()
                .filter(il -> il.getInvoiceLineType().getID() == 18L)
                .max(Comparator.comparing(InvoiceLine::getLineNumber))
                .orElse(null);
        int numberOfTaxLine = ilTaxWithMaxLineNumber==null?9500:ilTaxWithMaxLineNumber.getLineNumber()+1;
        // The placeholder uses tax type 2 and the State label, with no amount set.
        createDummyInvoiceLineTax(invoiceHeader, res, invoiceLineTypeTax, numberOfTaxLine, 2);
    }
}
