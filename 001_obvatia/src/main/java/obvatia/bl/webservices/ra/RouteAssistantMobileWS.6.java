package obvatia.bl.webservices.ra;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.billing.DTOSpecialChargeCodeForInvoiceLine;
import obvatia.dto.billing.DTOSuppressStateTaxForTaxGroup;
import obvatia.dto.billing.DTOWearerInventoryForInvoiceLine;
import obvatia.dto.ra.InvoiceDTO;
import obvatia.dto.ra.InvoiceLineDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RouteAssistantMobileWS extends RouteAssistantMobileBasicWS {

    /**
     * These counters are never reset in this class, so they accumulate across every invoice
     * exported by one instance. The prototype scope gives each injection point its own instance,
     * not one per call.
     */
    private int countRentLinesForGarmentPerRoute;
    private int countSoilCountMethodManual;

    /**
     * this method exports all invoice lines for a given invoice
     */
    private ArrayList<InvoiceLineDTO> exportAllInvoiceLinesPerInvoice(InvoiceDTO invoiceDTO,
                                                                      ArrayList invoiceSpecialCharges, List<InvoiceLine> invoiceLinesList,
                                                                      List<DTOWearerInventoryForInvoiceLine> wearerInvForInvoiceLinesForInvHeaderID, List<Long> invLinesWithSpecialChargeLinePercForLost,
                                                                      List<DTOSpecialChargeCodeForInvoiceLine> specialChargeCodeForInvoiceLines,
                                                                      Map<Long, String> salesWearersByInvoiceLines) {
        // This stays null rather than becoming an empty list when the invoice has no matching
        // lines, so callers must handle a null result.
        ArrayList<InvoiceLineDTO> invoiceLineDTOList = null;
        List<InvoiceLineExtraInfo> invoiceLineExtraInfos = new ArrayList<>();
        List<DTOSuppressStateTaxForTaxGroup> suppressStateTaxForTaxGroups = new ArrayList<>();
        List<InvoiceLine> invoiceLines = null;

        // Only lines whose header ID equals the invoice's original ID are kept. The caller may
        // pass lines for several invoices at once. A null list leads to a null result.
        if (invoiceLinesList != null)
            invoiceLines = invoiceLinesList.stream().filter(line -> line.getInvoiceHeader().getID() == invoiceDTO.getOriginal_id())
                    .collect(Collectors.toList());

        // A lookup failure is only logged. Export then continues with the empty lists created
        // above, so no line gets Vertex taxes or suppressed state tax.
        try {
            if (hasVertexTaxModule)
                invoiceLineExtraInfos = pdInvoiceLine.getInvoiceLineExtraInfoListForInvoiceHeader(invoiceDTO.getOriginal_id());
            // Both IDs must be positive. Otherwise no tax group suppresses state tax, and the
            // stream below falls back to false.
            if (invoiceDTO.getCountryID() > 0 && invoiceDTO.getStateID() > 0)
                suppressStateTaxForTaxGroups = pdTaxGroup.getSuppressStateTaxPerTaxGroupForCountryAndState(invoiceDTO.getCountryID(), invoiceDTO.getStateID());
        } catch (ServerArchipelException ex) {
            writeError(ex.getMessage(), ex);
        }

        Language plantLanguage = plant.getLanguage();
        InvoiceLineDTO invoiceLineDTO = null;
        InvoiceLine invoiceLine = null;
        InvoiceLineProduct invoiceLineProduct = null;
        InvoiceLineVarious invoiceLineVarious = null;

        if (invoiceLines != null && !invoiceLines.isEmpty()) {
            // invoiceLineProduct and invoiceLineVarious are declared outside the loop and assigned
            // only on a matching instanceof. They are cleared again at the end of each pass.
            for (Iterator<InvoiceLine> it = invoiceLines.iterator(); it.hasNext(); ) {

                invoiceLine = it.next();
                invoiceLineDTO = new InvoiceLineDTO();

                if (invoiceLine instanceof InvoiceLineProduct) {
                    invoiceLineProduct = (InvoiceLineProduct) invoiceLine;
                }

                if (invoiceLine instanceof InvoiceLineVarious) {
                    invoiceLineVarious = (InvoiceLineVarious) invoiceLine;
                }

                // Counts only lines with type ID 1 and merchandise type 2. The count goes into the
                // instance field, not into the DTO.
                if (invoiceLine.getInvoiceLineType().getID() == 1L
                        && invoiceLine.getTypeOfMerchandise() == 2) {
                    countRentLinesForGarmentPerRoute++;
                }
                // This must run before the soil count check below, because it may replace the
                // line's product list per customer with one that carries only an ID and a soil
                // count method.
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
                if (hasTradeSalesWearer) {
                    if (invoiceLineProduct != null && invoiceLineProduct.getSalesWearerName() != null) {
                        salesWearerName = invoiceLineProduct.getSalesWearerName();
                    } else {
                        // The map may have no entry for this line. In that case the name stays
                        // null and the plain line description is used.
                        salesWearerName = salesWearersByInvoiceLines.get(invoiceLine.getID());
                    }
                }

                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getWearerEmployment() != null
                        && invoiceLineProduct.getWearerEmployment().getWearer() != null
                        && invoiceLine.getInvoiceLineType().getID() == 1L && (invoiceLineProduct.getInvoiceLineSubType() == 1L || invoiceLineProduct.getInvoiceLineSubType() == 2L)) {
                    String str = null;
                    str = invoiceLineProduct.getProduct().getShortDescription();
                    // The ternary covers the whole concatenation. A missing short description
                    // yields an empty description without the wearer's name. For example, a short
                    // description of "Shirt" and a wearer named Ann Lee give "Shirt Ann Lee".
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
                        // getWearer() is not null-checked here, unlike in the description branch
                        // above.
                        invoiceLineDTO.setWearerNumber(invoiceLineProduct.getWearerEmployment().getWearer().getWearerNumber());
                        // Builds "bank-locker". Bank 3 with locker 12 gives "3-12", bank alone
                        // gives "3-", and locker alone gives "12".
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
                    // Line types 3 and 4 pass both quantities through unchanged. A -999 marker is
                    // cast as-is to -999.
                    if (invoiceLine.getInvoiceLineType().getID() == 4L || invoiceLine.getInvoiceLineType().getID() == 3L) {
                        invoiceLineDTO.setDelQty((int)invoiceLineProduct.getDeliveredQty());
                        invoiceLineDTO.setInvQty((int)invoiceLineProduct.getInventoryQty());
                    } else {
                        // -999 marks a deleted detail value
                        if (invoiceLineProduct.getDeliveredQty() == -999.0 || invoiceLine.getInvoiceLineType().getID() == 7L || invoiceLine.getInvoiceLineType().getID() == 8L) {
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
                // Quantities are truncated by the int cast, not rounded. For example, 2.9 becomes
                // 2.
                invoiceLineDTO.setPrebilledQty((int)invoiceLine.getBilledQty());
                invoiceLineDTO.setAdjQty((int)invoiceLine.getAdjustmentBilledQty());

                if (invoiceLineProduct != null) {
                    invoiceLineDTO.setAdjDelQty((int) invoiceLineProduct.getAdjustmentDeliveredQty());
                }
                else
                    invoiceLineDTO.setAdjDelQty(0);

                // Applies the discount to the unit price. A price of 10.00 with a 15% discount
                // gives 10 * 85 / 100 = 8.50.
                double netPrice = invoiceLine.getPrice() * (double) (100 - invoiceLine.getDiscountPercentage()) / 100;
                invoiceLineDTO.setPrebilledAmt(invoiceLine.getAmount());
                // The adjustment amount is a difference, and only when a reason is set. An
                // adjusted amount of 120 against an amount of 100 gives 20. Without a reason it is
                // 0, even if an adjusted amount is stored.
                invoiceLineDTO.setAdjAmt(invoiceLine.getAdjustmentReason() == null ? 0 : invoiceLine.getAdjustmentAmount() - invoiceLine.getAmount());
                invoiceLineDTO.setPrice(netPrice);

                if (invoiceLineVarious != null) {
                    invoiceLineDTO.setPercentage(invoiceLineVarious.getPercentage());
                    invoiceLineDTO.setOverAmt(invoiceLineVarious.getOverAmount());
                    invoiceLineDTO.setTransactionDate(ABSDateUtils.fromDateToLong(invoiceLineVarious.getTransactionDate()));
                } else {
                    invoiceLineDTO.setPercentage(0);
                    invoiceLineDTO.setOverAmt(0);
                    invoiceLineDTO.setTransactionDate(0L);
                }

                // -1 stands for no adjustment reason.
                invoiceLineDTO.setAdjReason_id(invoiceLine.getAdjustmentReason() == null ? -1 : invoiceLine.getAdjustmentReason().getID());
                invoiceLineDTO.setExtend(invoiceLine.isExtend());
                invoiceLineDTO.setSubjectToMin(invoiceLine.isSubjectToMinimum());

                // Only type 16 lines look up the customer's special charge limits. A failed lookup
                // is logged, and the fixed-amount flag and min/max are then left unset on the DTO.
                if (invoiceLine.getInvoiceLineType().getID() == 16L) {
                    CustomerSpecialCharge csc = null;
                    try {
                        csc = pdCustomerSpecialCharge.getCustomerSpecialChargeMinMaxSpecificOrDefault(invoiceDTO.getCustomerID(), invoiceLine.getCode());
                    } catch (Exception ex) {
                        writeError(ex.getMessage(), ex);
                    }
                    if (csc != null && csc.isFixedAmount() == false) {
                        // -999 is passed as the no-minimum or no-maximum marker when the charge
                        // has no limit. Otherwise the stored amount is sent.
                        invoiceLineDTO.setMinAmount(!csc.isHasMinim() && csc.getMinimumAmount() == -999 ? -999 : csc.getMinimumAmount());
                        invoiceLineDTO.setMaxAmount(!csc.isHasMaxim() && csc.getMaximumAmount() == -999 ? -999 : csc.getMaximumAmount());
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                    } else if (csc != null && csc.isFixedAmount() == true) {
                        invoiceLineDTO.setIsFixedAmountSpecialCharge(true);
                    }
                } else {
                    invoiceLineDTO.setIsFixedAmountSpecialCharge(false);
                }

                // The codes attached to this line are matched against the invoice-level list,
                // whose order fixes which of the five slots each code lands in.
                List<String> lineSpecialCharges = getSpecialChargesForInvoiceLineID(specialChargeCodeForInvoiceLines, invoiceLine.getID());

                // Only the first five invoice special charges map to a slot. Further entries
                // re-create the code array but fill no slot. The array is allocated anew on every
                // pass, with the size of the whole list.
                for (int i = 0; i < invoiceSpecialCharges.size(); i++) {
                    int size = invoiceSpecialCharges.size();
                    invoiceLineDTO.setSpecialChargeCodes(new String[size]);

                    switch (i) {
                        case 0:
                            // contains() compares the raw list element itself against the line's
                            // code strings, not its toString().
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

                // Minimums apply only to type 1 lines with billing method 2. All other lines send
                // 0 for quantity, frequency and percentage.
                if (invoiceLine.getInvoiceLineType().getID() == 1L && billingmethod == 2L && invoiceLineProduct != null) {
                    if (invoiceLineProduct.getMinPercentage() == 0) {
                        minQty = invoiceLineProduct.getMinQuantity();
                    } else {
                        // A minimum percentage takes priority over the fixed minimum quantity. 50%
                        // of an inventory of 37 gives 18.5, which rounds to 0 decimals.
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

                // Straight even exchange needs product, size, finishing method and product list
                // per customer. If any is missing, ser and qtyToPick stay 0.
                if ((invoiceLine.getInvoiceLineType().getID() == 1L || invoiceLine.getInvoiceLineType().getID() == 2L) && invoiceLineProduct != null && invoiceLineProduct.getProduct() != null && invoiceLineProduct.getSizeDefinition() != null && invoiceLineProduct.getFinishingMethod() != null && invoiceLineProduct.getProductListPerCustomer() != null) {
                    // ser takes the soil count method, except method 3, and only for straight even
                    // exchange. So ser is 0 whenever this does not apply.
                    if (invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod() != 3 && invoiceLineProduct.getProductListPerCustomer().isStraightEvenExchange())
                        ser = invoiceLineProduct.getProductListPerCustomer().getSoilCountMethod();

                    if (ser != 0) {
                        try {
                            writeMessage("Start pdStraightEvenReturn.getQtyToPick", 6);
                            // A failed lookup is logged and leaves qtyToPick at 0, while ser keeps
                            // its nonzero value.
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
                // Soil count method 1 or no exchange sends a pick-up quantity of 0. Any other
                // method pre-fills it with qtyToPick.
                if (ser == 1 || ser == 0) {
                    invoiceLineDTO.setPickUpQty(0);
                } else {
                    invoiceLineDTO.setPickUpQty(qtyToPick);
                }

                if (invoiceLine.getTaxGroup() != null) {
                    String taxGroupCode = invoiceLine.getTaxGroup().getCode();
                    // If several entries share the tax group code, any one of them decides. If
                    // none match, state tax is not suppressed.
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

                if (invoiceLineProduct != null && invoiceLineProduct.getProduct() != null) {
                    // A missing product list per customer is fetched by invoice date, customer,
                    // product, size and finishing method. -1 is used when size or finishing method
                    // is absent.
                    if (invoiceLineProduct.getProductListPerCustomer() == null) {
                        try {
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(
                                    ABSMobileUtils.fromLongToDateForMobile(invoiceDTO.getInvoiceDate(), MobileAppCode.RA, getRAVersion()),
                                    invoiceDTO.getCustomerID(), invoiceLineProduct.getProduct().getID(),
                                    invoiceLineProduct.getSizeDefinition() != null ? invoiceLineProduct.getSizeDefinition().getID() : -1,
                                    invoiceLineProduct.getFinishingMethod() != null ? invoiceLineProduct.getFinishingMethod().getID() : -1);
                            // The fetched list is stored on the line entity under both setters, so
                            // later reads in this pass see it too.
                            invoiceLineProduct.setProductListPerCustomer(plpc);
                            invoiceLineProduct.setPLPC(plpc);
                        } catch (Exception ex) {
                            writeError(ex.getMessage(), ex);
                        }
                    }

                    if (invoiceLineProduct.getProductListPerCustomer() != null) {

                        invoiceLineDTO.setSrcMethod(invoiceLineProduct.getProductListPerCustomer().getSrcMethod());
                        // Source methods 1, 2 and 4 each use their own percentage field. Method 3
                        // and any other value send 0.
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

                // Runs for every line, whether or not it is a product line.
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


    /**
     * Attaches a minimal product list per customer that carries only its ID and soil count method.
     * This is enough for the soil count check in the export loop.
     */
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
            // A non-positive ID means nothing was found, so any list already on the line is left
            // untouched.
            if (plpcID > 0) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                // Reads only the soil count method column for this ID. No other fields of the list
                // are loaded.
                long soilCountMethod = helperService.getFirstID("PRODUCTLISTPERCUSTOMER", "SOILCOUNTMETHOD", "PRODUCTLISTPERCUSTOMER_ID", plpcID);
                plpc.setSoilCountMethod((int) soilCountMethod);
                invoiceLineProduct.setProductListPerCustomer(plpc);
            }
        } catch (ServerArchipelException e) {
            // A failure is logged and the line keeps whatever list it already had.
            writeError(e.getMessage(), e);
        }
    }
}
