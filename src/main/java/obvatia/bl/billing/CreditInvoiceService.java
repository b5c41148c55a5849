/*
 * Builds a credit invoice from an existing invoice and records on the original how it was
 * credited, as a Spring-managed service. addManualCreditInvoiceHeader can create the credit
 * invoice, then stores the credited state and, when the SETTLEMENTACTIVE setting is on, adjusts
 * contract install, start and end dates, wearer install dates and the first service date.
 * createCreditInvoice loads the original lines' child records and persists a credit copy of the
 * header. It then makes two passes over the copied lines: ordinary extended lines first, which
 * also add up base amounts per percentage special charge, then special-charge lines (type 16),
 * whose amounts are rebuilt from those sums when the credit is partial. Module flags and the
 * company short name decide which optional currency, tax and code-negation steps run, and the
 * first pass must finish before the second reads its sums.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.cust.InvoiceHeaderCreator;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineCurrency;
import obvatia.dal.billing.IPDInvoiceLineExtraInfo;
import obvatia.dal.billing.IPDInvoiceLineTax;
import obvatia.dal.billing.IPDInvoiceLineVariousCurrency;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Keeps only data-access objects in fields; everything that belongs to one credit run is passed as
 * parameters or held in local maps, so a single instance can serve many calls.
 */
@Service
public class CreditInvoiceService implements MethodObject {

    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDCurrency pdCurrency;
    private IPDCustomer pdCustomer;
    private IPDAddress pdAddress;
    private IPDCostCenter pdCostCenter;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;
    private IPDInvoiceLineCurrency pdInvoiceLineCurrency;
    private IPDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    private IPDInvoiceLineTax pdInvoiceLineTax;
    private IPDStatus pdStatus;
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDTaxGroup pdTaxGroup;
    private IPDInvoiceLineExtraInfo pdInvoiceLineExtraInfo;
    private IPDSpecialCharge pdSpecialCharge;
	private IPDContractCustomer pdContractCustomer;
	private IPDContract pdContract;
	private IPDWearer pdWearer;

    /*
     * The isPartlyCredited parameter marks a credit invoice that credits only
     * part of the original invoice. In that case the original invoice is marked
     * as partly credited and the amounts and tax lines of the credit invoice
     * are recalculated.
     */
    public long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice
            , List<String> childComments, ReasonCode creditReasonCode)
            throws ServerArchipelException {
        // Full-credit shortcut: with isPartlyCredited false the stored credited state ends up as 1
        // or 2, never 3.
        return addManualCreditInvoiceHeader(originalInvoiceHeader, restoreCutOff, createCreditInvoice, childComments, false, creditReasonCode);
    }

    public long addManualCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, boolean restoreCutOff, boolean createCreditInvoice
            , List<String> childComments, boolean isPartlyCredited, ReasonCode creditReasonCode)
            throws ServerArchipelException {

        // Stays -1 when createCreditInvoice is false; that value is then returned and also handed
        // to updateWearerInstallDate.
        long creditInvoiceHeaderID = -1;
        if(createCreditInvoice){
            creditInvoiceHeaderID = createCreditInvoice(originalInvoiceHeader, childComments, isPartlyCredited, creditReasonCode);
        }

        // credited state: 1 = credited, 2 = cut-off restored, 3 = partly credited
        if(restoreCutOff){
            // The partly-credited flag is applied last and overrides both branches: restoreCutOff
            // true with isPartlyCredited true stores 2 first, then 3.
            originalInvoiceHeader.setCredited(2);
        }else{
            originalInvoiceHeader.setCredited(1);
        }
        if (isPartlyCredited) {
        	originalInvoiceHeader.setCredited(3);
        }
        // Only the credited value of the original header is written here; the original's amounts
        // and lines are not changed.
        pdInvoiceHeader.updateCredited(originalInvoiceHeader.getID(), originalInvoiceHeader.getCredited());
		// Each of the three follow-up updates checks SETTLEMENTACTIVE itself, so with that setting
		// off none of them touches contract, wearer or service dates.
		updateContractDates(originalInvoiceHeader);
		// Acts only when the stored state is 1, so partial credits (3) and restored cut-offs (2)
		// leave wearer install dates alone.
		updateWearerInstallDate(creditInvoiceHeaderID, originalInvoiceHeader.getCredited());
        updateFirstServiceDate(originalInvoiceHeader);
        return creditInvoiceHeaderID;
    }

	/**
	 * When the credited invoice is dated on the contract customer's install date, moves that
	 * install date back to the oldest settled invoice date, or clears it to a SQL NULL when no
	 * settled invoice remains. A null map from the lookup gives contract customer ID 0 and a null
	 * install date. Contract start and end dates are then checked whenever settlement is active,
	 * whether or not the install date matched.
	 */
	private void updateContractDates(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
		boolean settlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
		if (settlementActive) {
			Map<Long, Date> contractAndInstallDate = pdContractCustomer.getContractCustomerInstallDate(originalInvoiceHeader.getID(),
					originalInvoiceHeader.getInvoiceDate());
			long contractCustomerID = contractAndInstallDate != null ? contractAndInstallDate.keySet().iterator().next():0;
			Date installDate = (contractCustomerID > 0) ? contractAndInstallDate.get(contractCustomerID) : null;
			// Only an invoice dated exactly on the install date can shift it; crediting any later
			// invoice leaves the install date as it is.
			if(ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), installDate) == 0) {
				Date foundInvoiceDate = pdInvoiceHeader.getOldestSettledInvoiceDate(originalInvoiceHeader);
				if (foundInvoiceDate != null) {
					pdContractCustomer.updateColumn("CONTRACTCUSTOMER", "INSTALLDATE",
							contractCustomerID, foundInvoiceDate);
				} else {
					// 91 is the SQL type code for DATE
					pdContractCustomer.updateColumn("CONTRACTCUSTOMER", "INSTALLDATE",
							contractCustomerID, null, 91);
				}
			}
			// Runs outside the date-equality check, so start and end dates are re-evaluated on
			// every credit while settlement is active.
			updateContractStartEndDates(originalInvoiceHeader);
		}
	}

	/**
	 * Each setting turns its date update on only when it equals 1. With start control 1 and end
	 * control 0, the contract is updated with flags true and false, so only the start date may
	 * move. When the credited invoice was dated on the primary contract's start date and an older
	 * invoice exists for any of the contract's customers, that older date becomes the new date.
	 * Unlike the install date, nothing is cleared when no older invoice is found.
	 */
	private void updateContractStartEndDates(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
		int ssContractStartDateControl = getIntSettingValue("CONTRACTSTARTDATECONTROL");
		int ssContractEndDateControl = getIntSettingValue("CONTRACTENDDATECONTROL");
		if (ssContractStartDateControl == 1 || ssContractEndDateControl == 1) {
			ContractDTO contractDTO = pdContract.getContractMinimalInfo(
					pdContract.getPrimaryContractForCustomerID(originalInvoiceHeader.getCustomer().getID(),
							originalInvoiceHeader.getInvoiceDate()));
			if (contractDTO != null) {
				if (ABSDateUtils.compareSQLDates(originalInvoiceHeader.getInvoiceDate(), contractDTO.getStartDate()) == 0) {
					Date foundInvoiceDate = pdInvoiceHeader.getOldestInvoiceDateForAllContractCustomers(
							originalInvoiceHeader.getID(), originalInvoiceHeader.getInvoiceDate());
					if (foundInvoiceDate != null) {
						pdContract.updateContractDates(contractDTO, ABSDateUtils.fromDateToLong(foundInvoiceDate),
								ssContractStartDateControl == 1, ssContractEndDateControl == 1);
					}
				}
			}
		}
	}

    /**
     * Resets the install dates of wearers linked to the credit invoice when settlement is active,
     * the first-invoice charge setting is 1 or 2, and the credit is full (state 1). A failure from
     * the data layer is logged and swallowed, so the credit itself still completes; any other
     * exception type still propagates.
     */
    private void updateWearerInstallDate(long creditInvoiceHeaderID, int credited) throws ServerArchipelException {
		if (getBooleanSettingValue("SETTLEMENTACTIVE")
				&& (getIntSettingValue("PREPANDEMBCHARGEON1STINV") == 1
						|| getIntSettingValue("PREPANDEMBCHARGEON1STINV") == 2)
				&& credited == 1) {
			try {
				pdWearer.updateWearerInstallDate(creditInvoiceHeaderID);
			} catch (ServerArchipelException e) {
				// just log the exception and continue
				ExceptionHandlerServer.handle(e);
			}
		}
	}

    /**
     * Refreshes the customer's first service date after a credit when settlement is active,
     * logging and ignoring data-layer failures so the credit is not undone by them.
     */
    private void updateFirstServiceDate(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        if(getBooleanSettingValue("SETTLEMENTACTIVE")) {
            try {
                pdInvoiceHeader.updateFirstServiceDate(invoiceHeader);
            }catch (ServerArchipelException e){
                // just log the exception and continue
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Creates the credit header, then writes every credit line and its child records, and returns
     * the new header ID. Lines that are extended but not type 16 are written in the first loop;
     * type 16 special-charge lines wait for processingForSpecialChargeLines, which needs the base
     * amounts the first loop collects. When the copy has no lines, only the header is stored and
     * no tax, currency or amount update runs.
     */
    private long createCreditInvoice(InvoiceHeader originalInvoiceHeader, List<String> childComments, boolean isPartlyCredited, ReasonCode creditReasonCode) throws ServerArchipelException {
        /**
         * isCustomerHPL will be used in order to set "-" before the code of a TaxGroup for each InvoiceLine
         */
        boolean isCustomerHPL = (getCompanyShortName() != null && CustomerCode.HPL.getCode().equals(getCompanyShortName()));

        /**
         * hasInvoiceCurrency will be used when we have multiple currencies on an InvoiceHeader, or
         * if the Currency of this InvoiceHeader is different from the Currency of the Customer.
         */
        boolean hasInvoiceCurrency = hasModule(ABSModules.INVOICECURRENCY);

        // Both flags are read once here and passed down, so a module switched on or off mid-run
        // does not change how this invoice is handled.
        boolean hasInvoiceLineTax = hasModule(ABSModules.INVOICELINETAX);
        boolean hasVertexTax = hasModule(ABSModules.VERTEXTAX);

        // Child collections (cost center lines, report lines, additions, currency and tax rows)
        // are loaded onto the original lines before makeCreditCopy is called; processInvoiceLine
        // later writes the collections of the same kinds held by the credit lines.
        loadInvoiceLineInfo(originalInvoiceHeader, hasInvoiceLineTax);

        if (hasInvoiceCurrency) {
            loadInvoiceHeaderCurrencies(originalInvoiceHeader);
        }

        // This one instance is passed to every later step; configureCurrencies sets currencies on
        // it, and the special-charge pass reads and changes its spChargeAppliedToSpChargeInvLine
        // field, so a second instance would lose that state.
        InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
        InvoiceHeader creditInvoiceHeader = createCreditInvoiceHeader(originalInvoiceHeader, childComments,
				invoiceManualMaintenance, creditReasonCode, hasInvoiceCurrency);

        // Null when the currency module is off or the header has no currency rows;
        // createOrUpdateTaxGroupLines then receives null.
        ArrayList<Currency> currencies = configureCurrencies(hasInvoiceCurrency, invoiceManualMaintenance, creditInvoiceHeader);

        // Caches, per negated tax code, whether a tax group exists for the customer's country
        // (true) or not (false), so each code is looked up only once per invoice.
        Map<String, Boolean> taxCodesPerCustomer = new HashMap<String, Boolean>();
        Map<String, String> taxDescrPerTaxGroupCode = new HashMap<String, String>();
        // Sums, per percentage special charge, the amounts of the first-pass lines it applies to;
        // fixed-amount charges are never added.
        Map<SpecialCharge, Double> overAmountPerSpecialCharge = new HashMap<SpecialCharge, Double>();
        // Counts the type 16 lines; the second pass uses it to decide whether a line matching the
        // applied special charge is skipped.
        int noOfSpecialChargeInvoiceLine = 0;
        if(creditInvoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
            while (itInvLines.hasNext()) {
                // The negated-code step runs on every copied line, special-charge lines included,
                // before the split by line type.
                InvoiceLine invLine = (InvoiceLine)itInvLines.next();
                if(isCustomerHPL) {
                    processingForCustomerHPL(originalInvoiceHeader, taxCodesPerCustomer, taxDescrPerTaxGroupCode, invLine);
                }
                // Lines that are neither extended nor type 16 fall through both branches and are
                // not written for the credit invoice.
                long origInvoiceLineID;
                // line type 16 is a special charge line
                if(invLine.isExtend() && (invLine.getInvoiceLineType().getID() != 16L)) {
                    // the line gets a new ID when it is created for the credit invoice,
                    // so keep the original one to link both lines
                    origInvoiceLineID = invLine.getID();
                    processInvoiceLine(originalInvoiceHeader, isPartlyCredited, isCustomerHPL, hasInvoiceCurrency, hasVertexTax,
                            invoiceManualMaintenance, creditInvoiceHeader, currencies, overAmountPerSpecialCharge, invLine, origInvoiceLineID);
                }else if(invLine.getInvoiceLineType().getID() == 16L) {
                    noOfSpecialChargeInvoiceLine++;
                }
            }
            // Must follow the loop: with lines of 100 and 50 carrying a 10 percent charge S, the
            // map holds S = 150 by now, and the S line is credited as 15.
            processingForSpecialChargeLines(originalInvoiceHeader, isPartlyCredited, creditInvoiceHeader,
                    currencies, overAmountPerSpecialCharge, noOfSpecialChargeInvoiceLine, invoiceManualMaintenance, isCustomerHPL, hasInvoiceCurrency, hasInvoiceLineTax, hasVertexTax);
            // Runs after both passes so the tax service sees every credit line, including the
            // recomputed special-charge amounts.
            if(hasVertexTax) {
                createTaxLinesForVertex(creditInvoiceHeader);
            }

            // Header totals are recalculated only after all lines exist; for a full credit this
            // call changes nothing.
            updateInvoiceHeader(isPartlyCredited, invoiceManualMaintenance, creditInvoiceHeader, isCustomerHPL, hasInvoiceCurrency);
        }

        return creditInvoiceHeader.getID();
    }

    /**
     * Writes one non-special-charge line under the credit header and links it to its original
     * line. create assigns a new ID, so every child record is written after it, while
     * origInvoiceLineID keeps the source ID that the link and the VERTEXTAX copy read from. Last,
     * the line's amount is added to the sum of each non-fixed special charge it carries.
     */
    private void processInvoiceLine(InvoiceHeader originalInvoiceHeader, boolean isPartlyCredited, boolean isCustomerHPL, boolean hasInvoiceCurrency,
                                    boolean hasVertexTax, InvoiceManualMaintenance invoiceManualMaintenance, InvoiceHeader creditInvoiceHeader,
                                    ArrayList<Currency> currencies, Map<SpecialCharge, Double> overAmountPerSpecialCharge, InvoiceLine invLine, long origInvoiceLineID) throws ServerArchipelException {
        // Reassigned before create so the stored row points at the credit header, not the
        // original.
        invLine.setInvoiceHeader(creditInvoiceHeader);
        // A business unit copied from the original is kept; only a missing one is filled with the
        // current unit.
        if(invLine.getProcessingBusinessUnit() == null){
            invLine.setProcessingBusinessUnit(getCurrentBusinessUnit());
        }
        invLine.setID(pdInvoiceLine.create(invLine));
        // Links the original line to its credit line; it needs both IDs, so it must follow create.
        pdInvoiceLine.updateCreditInvoiceLine(origInvoiceLineID, invLine.getID());
        pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(), invLine.getAllCostCenterInvoiceLines());
        pdInvoiceLine.createCostCenterReport(invLine.getID(), invLine.getAllCostCenterReportLines());
        pdInvoiceLine.createInvoiceLineAddition(invLine.getID(), invLine.getAllInvoiceLineAdditions());
        pdInvoiceLine.createCostReportExtraInfo(invLine.getID(), invLine.getAllCostReportExtraInfoLines());

        if(hasVertexTax){
            // Reads tax and extra-info rows from the original line ID and writes them under the
            // new one.
            copyInvoiceLineInfoForVertex(invLine, origInvoiceLineID, isPartlyCredited);
        }

        if(hasInvoiceCurrency) {
            createInvoiceLineCurrency(invLine);
        }

        //if we have partly credited and the customer is not HPL we will need to copy (or create) the TaxGroup lines
        if (isPartlyCredited && !isCustomerHPL) {
            /*
             * Only for an invoice that has no parent invoice header (-999)
             * or that is its own parent.
             */
            if((originalInvoiceHeader.getParentInvoiceHeaderID() == -999)|| (originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())){

            // Reached only for a partial credit of a non-negated-code customer whose original has
            // no parent (-999) or is its own parent. Tax group lines are rebuilt only when
            // VERTEXTAX is off, since that module makes its own tax lines later; storeUS runs in
            // both cases and once per qualifying line.
            if (!hasVertexTax) {
                createOrUpdateTaxGroupLines(currencies, invLine, invoiceManualMaintenance);
            }
            pdInvoiceHeader.storeUS(creditInvoiceHeader);
        }
        }

        //To record to a map the Amount for which the SpecialCharges should be applied.
        //This map will be used when loading the special charges.
        if (invLine.getAllSpecialCharges() != null) {
            // Example: a line of 80 with percentage charges A and B adds 80 to both sums; a
            // fixed-amount charge C on the same line is filtered out and gets no entry.
            invLine.getAllSpecialCharges().stream()
                    .filter(specialCharge -> !specialCharge.isFixedAmount())
                    .forEach(specialCharge -> {
                        overAmountPerSpecialCharge.put(specialCharge, overAmountPerSpecialCharge.getOrDefault(specialCharge, 0D) + invLine.getAmount());
                    });
        }
    }

    /**
     * Writes the credit header's currency rows and returns three currencies in a fixed order:
     * header currency, customer invoice currency, plant currency of the invoice business unit. The
     * same customer and plant currencies are also set on the maintenance object. Returns null when
     * the module is off or there are no currency rows, in which case nothing is written.
     */
    private ArrayList<Currency> configureCurrencies(boolean hasInvoiceCurrency, InvoiceManualMaintenance invoiceManualMaintenance, InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        ArrayList<Currency> currencies = null;
        if(hasInvoiceCurrency){
            if(creditInvoiceHeader.getAllInvoiceHeaderCurrencies() != null) {
                createInvoiceHeaderCurrencies(creditInvoiceHeader);
                Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(creditInvoiceHeader.getInvoiceBusinessUnit().getID());
                invoiceManualMaintenance.setCustomerInvoiceCurrency(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
                invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
                currencies = new ArrayList<Currency>();
                currencies.add(creditInvoiceHeader.getCurrency());
                currencies.add(creditInvoiceHeader.getCustomer().getInvoiceCurrency());
                currencies.add(plantCountryCurrency);
            }
        }
        return currencies;
    }

    /**
     * Only a partial credit of a non-negated-code customer has its header amounts recomputed from
     * the stored lines; a full credit keeps the amounts copied from the original.
     */
    private void updateInvoiceHeader(boolean isPartlyCredited, InvoiceManualMaintenance invoiceManualMaintenance, InvoiceHeader creditInvoiceHeader
            , boolean isCustomerHPL, boolean hasInvoiceCurrency) throws ServerArchipelException {
        if(isPartlyCredited) {
            if(!isCustomerHPL) {
                pdInvoiceHeader.updateInvoiceHeaderAmounts(creditInvoiceHeader, true, false, true, false);
                if (hasInvoiceCurrency) {
                    // The reload follows the amount update, so the currency rows are rebuilt from
                    // the header as stored rather than from the in-memory copy.
                    pdInvoiceHeader.load(creditInvoiceHeader);
                    invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(creditInvoiceHeader, false);
                }
            }
        }
    }

    /**
     * For a partly credited percentage special-charge line, whose amount was recomputed, tax rows
     * are copied through a separate special-charge copy; every other line gets a straight copy of
     * its original tax rows. The same flag is passed to the extra-info copy.
     */
    private void copyInvoiceLineInfoForVertex(InvoiceLine invLine, long origInvoiceLineID, boolean isPartlyCredited) throws ServerArchipelException {

        boolean isPartlyCreditedForPercentageSpecialChargeLine = isPartlyCreditedForPercentageSpecialChargeLine(invLine, isPartlyCredited);
        pdInvoiceLineExtraInfo.copyLinesForCreditInvoice(origInvoiceLineID, invLine.getID(), isPartlyCreditedForPercentageSpecialChargeLine);
        if(isPartlyCreditedForPercentageSpecialChargeLine) {
            pdInvoiceLineTax.copyLinesForCreditInvoiceSpecialChargeLine(origInvoiceLineID, invLine.getID());
        }else {
            pdInvoiceLineTax.copyLinesForCreditInvoice(origInvoiceLineID, invLine.getID());
        }
    }

    /**
     * Example: a type 16 line whose code names a percentage charge gives true only when
     * isPartlyCredited is true; a full credit gives false, and lines of other types never query
     * pdSpecialCharge.
     */
    private boolean isPartlyCreditedForPercentageSpecialChargeLine(InvoiceLine invLine, boolean isPartlyCredited) throws ServerArchipelException {
        // Partly credited and is Special Charge line (Special Charge type is percentage)
        boolean hasPercentageSpecialCharge = false;
        if(invLine.getInvoiceLineType().getID() == 16L){
            hasPercentageSpecialCharge = pdSpecialCharge.isPercentageSpecialCharge((invLine.getCode()));
        }
        return isPartlyCredited && hasPercentageSpecialCharge;
    }

    /**
     * Tax lines already stored for the credit header are deleted first, so the tax service builds
     * them from scratch instead of adding to them.
     */
    private void createTaxLinesForVertex(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        pdInvoiceLine.deleteTaxLinesForInvoiceHeader(creditInvoiceHeader.getID());
        Main.getBean(VertexCalculateTaxService.class).createInvoiceLinesForTypeTax(creditInvoiceHeader);
    }

    private void createInvoiceHeaderCurrencies(InvoiceHeader creditInvoiceHeader) throws ServerArchipelException {
        // Create InvoiceHeaderCurrency
        for (InvoiceHeaderCurrency ihc : creditInvoiceHeader.getAllInvoiceHeaderCurrencies()) {
            // Each row takes the credit header's ID as its ID before create, which ties the copied
            // row to the new header.
            ihc.setID(creditInvoiceHeader.getID());
            pdInvoiceHeaderCurrency.create(ihc);
        }
    }

    private void loadInvoiceHeaderCurrencies(InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
        originalInvoiceHeader.setAllInvoiceHeaderCurrencies(pdInvoiceHeaderCurrency.loadAll(originalInvoiceHeader.getID()));
    }

    /**
     * Rebuilds the tax group lines of one credit line; currencies may be null when the currency
     * module is off or found no rows.
     */
    private void createOrUpdateTaxGroupLines(ArrayList<Currency> currencies, InvoiceLine invLine, InvoiceManualMaintenance invoiceManualMaintenance) throws ServerArchipelException {
        invoiceManualMaintenance.createOrUpdateTaxGroupLines(invLine, true, true, null, currencies);
    }

    /**
     * Second pass: writes each type 16 line of the credit header. A line not marked selected whose
     * code matches a collected charge gets percentage × collected base as its amount, and that
     * base as its over-amount. Other lines keep their own rounded amount with over-amount 0. The
     * computed values are applied only for partial credits. Cost center defaults, currency rows,
     * VERTEXTAX rows and the link to the original line follow, as in the first pass.
     */
    private void processingForSpecialChargeLines(InvoiceHeader originalInvoiceHeader, boolean isPartlyCredited,
                                                 InvoiceHeader creditInvoiceHeader, ArrayList<Currency> currencies,
                                                 Map<SpecialCharge, Double> overAmountPerSpecialCharge,
                                                 int noOfSpecialChargeInvoiceLine, InvoiceManualMaintenance invoiceManualMaintenance, boolean isCustomerHPL
                                                , boolean hasInvoiceCurrency, boolean hasInvoiceLineTax, boolean hasVertexTax) throws ServerArchipelException {
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        Iterator itSCInvLines = creditInvoiceHeader.getInvoiceLines().iterator();
        while (itSCInvLines.hasNext()) {
            InvoiceLine invLine = (InvoiceLine) itSCInvLines.next();
            if (invLine.getInvoiceLineType().getID() == 16L) {
                // A line is skipped only when all four hold: partial credit, at least two
                // special-charge lines, a charge applied to special-charge lines is set, and this
                // line's code matches it ignoring case. Example: lines A and B with the applied
                // charge B leave B out of this loop. The applied charge can change at
                // updateSpChargeAppliedToSpecialChargeInvLine further down, so later lines may be
                // judged against a newer value.
                if(!isPartlyCredited || noOfSpecialChargeInvoiceLine <= 1
                        || invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine == null
                        || !invLine.getCode().equalsIgnoreCase(invoiceManualMaintenance.spChargeAppliedToSpChargeInvLine.getCode())){
                    // Saved before create replaces the line's ID; the link to the original line
                    // and the VERTEXTAX copy both need it.
                    long originalInvoiceLineID = invLine.getID();
                    invLine.setInvoiceHeader(creditInvoiceHeader);
                    invLine.setProcessingBusinessUnit(getCurrentBusinessUnit());
                    double amount = 0D;
                    double overAmount = 0D;
                    SpecialCharge currentSpecialCharge = null;
                    if(!invLine.isSelected()){
                        Set<SpecialCharge> allSpecialCharges = overAmountPerSpecialCharge.keySet();
                        for (SpecialCharge sp : allSpecialCharges) {
                            if (sp.getCode().equals(invLine.getCode())) {
                                currentSpecialCharge = sp;
                                overAmount = overAmountPerSpecialCharge.get(sp);
                                // Type 16 lines must be InvoiceLineVarious here, or the cast
                                // throws. Example: base 150, percentage 10, two decimals gives
                                // 15.00, with over-amount 150.
                                amount = ABSNumberUtils.round((overAmountPerSpecialCharge.get(sp) * ((InvoiceLineVarious)invLine).getPercentage()) / 100, invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                                break;
                            }
                        }
                    }

                    // Reached for selected lines and for unmatched codes; amount is still 0 here,
                    // so over-amount becomes 0. A line of 12.345 at two decimals becomes 12.35
                    // under the library's rounding rule.
                    if (currentSpecialCharge == null) {
                        overAmount = amount;
                        amount = ABSNumberUtils.round(invLine.getAmount(), invLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
                    }
                    if(isPartlyCredited){
                        // The credit line takes the computed amount only for partial credits; a
                        // full credit keeps the copied amount unchanged.
                        invLine.setAmount(amount);
                        if(hasInvoiceLineTax && currentSpecialCharge != null){/*to set the amount for the percentage special charge inv line*/
                            // Only lines whose amount came from a collected base get tax amounts
                            // recomputed; a line using its own amount keeps its copied tax
                            // amounts.
                            updateSpChargeInvLineTax(invLine);
                        }
                        ((InvoiceLineVarious)invLine).setOverAmount(overAmount);
                    }

                    // create the cost center related info only if the customer is using cost center
                    if((creditInvoiceHeader.getCostCenter() != null)){
                        CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
                        ccrp.createDefaultCostCenterRecords(invLine, creditInvoiceHeader.getCostCenter(), 0, 0);
                    }

                    // Unlike the first pass, cost center rows are written only when their
                    // collections are present and non-empty.
                    invLine.setID(pdInvoiceLine.create(invLine));
                    if (invLine.getAllCostCenterInvoiceLines() != null && !invLine.getAllCostCenterInvoiceLines().isEmpty())
                        pdInvoiceLine.createCostCenterInvoiceLines(invLine.getID(), invLine.getAllCostCenterInvoiceLines());
                    if (invLine.getAllCostCenterReportLines() != null && !invLine.getAllCostCenterReportLines().isEmpty())
                        pdInvoiceLine.createCostCenterReport(invLine.getID(), invLine.getAllCostCenterReportLines());

                    pdInvoiceLine.updateCreditInvoiceLine(originalInvoiceLineID, invLine.getID());
                    if(hasInvoiceCurrency) {
                        createInvoiceLineCurrency(invLine);
                    }

                    if(hasVertexTax) {
                        copyInvoiceLineInfoForVertex(invLine, originalInvoiceLineID, isPartlyCredited);
                    }

                    //should only do this when we have partly credited the inv and the customer is not HPL
                    if (isPartlyCredited && !isCustomerHPL) {
                        /*
                         * Only for an invoice that has no parent invoice header (-999)
                         * or that is its own parent.
                         */
                        if((originalInvoiceHeader.getParentInvoiceHeaderID() == -999)|| (originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID())){

                        /*Load the special charges of the customer, they are needed
                    to recalculate the special charge lines*/
                        creditInvoiceHeader.getCustomer().setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(creditInvoiceHeader.getCustomer().getID()));
                        // Reloads the customer's special charges and active price lists on every
                        // qualifying line, using the credit header's end date, before the applied
                        // charge is recalculated.
                        List<PriceListPerCustomer> specialChargePriceLists = pdPrices.getAllActivePriceLists
                                (creditInvoiceHeader.getCustomer(), 10, invLine.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

                        invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(creditInvoiceHeader, true, true, specialChargePriceLists, isPartlyCredited);

                            if (!hasVertexTax) {
                                createOrUpdateTaxGroupLines(currencies, invLine, invoiceManualMaintenance);
                            }
                            pdInvoiceHeader.storeUS(creditInvoiceHeader);
                        }
                    }
                }
            }
        }
    }

    /**
     * Must run after create, since the rows are stored under the line's current ID; a null
     * collection is skipped.
     */
    private void createInvoiceLineCurrency(InvoiceLine invLine) throws ServerArchipelException {
        if(invLine.getAllInvoiceLineCurrency() != null) {
            pdInvoiceLine.createInvoiceLineCurrency(invLine.getID(), invLine.getAllInvoiceLineCurrency());
        }
        if(invLine.getAllInvoiceLineVariousCurrency() != null) {
            pdInvoiceLine.createInvoiceLineVariousCurrency(invLine.getID(), invLine.getAllInvoiceLineVariousCurrency());
        }
    }

    /**
     * Builds the negated code: type 18 lines negate their own code, other lines the code of their
     * tax group when it is not blank, so "A1" becomes "-A1". A line with neither gives null and is
     * left unchanged.
     */
    private void processingForCustomerHPL(InvoiceHeader originalInvoiceHeader, Map<String, Boolean> taxCodesPerCustomer, Map<String, String> taxDescrPerTaxGroupCode, InvoiceLine invLine) throws ServerArchipelException {
        String newTaxGroupCode = null;
        if(invLine.getInvoiceLineType().getType() == 18){
            newTaxGroupCode = "-" + invLine.getCode();
        }else if((invLine.getTaxGroup() != null) && (invLine.getTaxGroup().getCode() != null)
                && !"".equals(invLine.getTaxGroup().getCode().trim())){
            newTaxGroupCode = "-" + invLine.getTaxGroup().getCode();
        }
        changeTaxCodeDescriptionOrCode(originalInvoiceHeader, taxCodesPerCustomer, taxDescrPerTaxGroupCode, invLine, newTaxGroupCode);
    }

    /**
     * Makes a credit copy of the original header, resets its status, web and payment fields, sets
     * comments and reason, chooses its addresses, then stores it. It is stored through
     * InvoiceHeaderCreator when it has lines; with no lines, or when the creator throws anything,
     * it is stored by a plain create. The returned object carries the new ID.
     */
    private InvoiceHeader createCreditInvoiceHeader(InvoiceHeader originalInvoiceHeader, List<String> childComments, InvoiceManualMaintenance invoiceManualMaintenance, ReasonCode creditReasonCode, boolean hasInvoiceCurrency) throws ServerArchipelException {
        InvoiceHeader creditInvoiceHeader = (InvoiceHeader)originalInvoiceHeader.makeCreditCopy();
        creditInvoiceHeader.setStatus(getStatusUnsettled());
        creditInvoiceHeader.setInvoiceType(2);
        creditInvoiceHeader.setShowOnWeb(0);
        creditInvoiceHeader.setShowOnWebSystemUserId(0L);
        creditInvoiceHeader.setShowOnWebTimestamp(null);
        // The first entry becomes the invoice comment and the second the internal remark.
        if(childComments != null){
            creditInvoiceHeader.setInvoiceComments(childComments.get(0));
            creditInvoiceHeader.setInternalRemark(childComments.get(1));
        }
        if (creditReasonCode != null) {
			// A credit copy without a reason object gets a new one, so the credit reason code is
			// always stored when supplied.
			if (creditInvoiceHeader.getInvoiceHeaderReason() == null) {
				creditInvoiceHeader.setInvoiceHeaderReason(new InvoiceHeaderReason());
			}
			creditInvoiceHeader.getInvoiceHeaderReason().setCreditReasonCode(creditReasonCode);
        }
        // A fresh customer is loaded from storage, so addresses and currency come from current
        // customer data rather than from the original's customer object.
        Customer customer = new Customer(originalInvoiceHeader.getCustomer().getID());
        pdCustomer.loadInfo(customer);
        pdAddress.loadInfo(customer.getVisitAddress());
        invoiceManualMaintenance.refreshDBInfoForManualIH(creditInvoiceHeader.getCustomer().getID());
        // With settlement active the visit address is used and route data is cleared; otherwise a
        // cost center found from the split-up code is set first, because getInvoiceAddress prefers
        // that cost center's address.
        if (invoiceManualMaintenance.isSettlementActive()) {
            creditInvoiceHeader.setAddress(customer.getVisitAddress());
            creditInvoiceHeader.setDTORouteControl(null);
            creditInvoiceHeader.setDTORouteStop(null);
            creditInvoiceHeader.setRouteStop(null);
        } else {
            /*Use the invoice address of the cost center, the customer or the debtor.*/
            if(creditInvoiceHeader.getSplitUpCode() != null){
                setCostCenter(creditInvoiceHeader);
            }
            creditInvoiceHeader.setAddress(getInvoiceAddress(originalInvoiceHeader, creditInvoiceHeader, customer));
        }
        creditInvoiceHeader.setDeliveryAddress(customer.getVisitAddress());
        creditInvoiceHeader.setCashCollected(0.00D);
        creditInvoiceHeader.setExternalPrintDate(null);
        // A debtor without billing info gets an empty one holding its ID, so the minimal load
        // below has an object to fill.
        if(creditInvoiceHeader.getDebtor().getCustomerBillingInfo() == null){
            creditInvoiceHeader.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(creditInvoiceHeader.getDebtor().getID()));
        }
        pdCustomerBillingInfo.loadMinimalInfo(creditInvoiceHeader.getDebtor().getCustomerBillingInfo());
        // Any parent ID other than -999, including the invoice's own ID, marks the credit to be
        // added to a consolidated invoice.
        if(originalInvoiceHeader.getParentInvoiceHeaderID() != -999L) {
            creditInvoiceHeader.setAddtoConsolidatedInv(true);
        }
        if (!invoiceManualMaintenance.isSettlementActive()) {
            creditInvoiceHeader.setInvoiceNumber(-999L);
        }

        // -1 means not yet created; it stays -1 when there are no lines or when the creator fails.
        long creditInvoiceHeaderID = -1;
        /*Use the InvoiceHeaderCreator only when there are invoice lines; otherwise, or when it fails, the header is created directly*/
        if (creditInvoiceHeader.getInvoiceLines() != null && !creditInvoiceHeader.getInvoiceLines().isEmpty()){
            try {
                if(hasInvoiceCurrency) {
                    // With the currency module on, the header's customer is replaced by the loaded
                    // one and its invoice currency is loaded first, so the creator works with full
                    // currency data.
                    invoiceManualMaintenance.setRoundTotalAmntInvoice(customer);
                    if (customer.getInvoiceCurrency() != null) {
                        pdCurrency.load(customer.getInvoiceCurrency());
                    }
                    creditInvoiceHeader.setCustomer(customer);
                }
                creditInvoiceHeaderID = Main.getBean(InvoiceHeaderCreator.class).createCreditInvoiceHeader(creditInvoiceHeader).getID();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error when updating the invoice header info");
            }
        }
        if (creditInvoiceHeaderID == -1){
            creditInvoiceHeaderID = pdInvoiceHeader.create(creditInvoiceHeader);
        }
        // The ID is set here whichever path created the row, because callers read it from the
        // returned header.
        creditInvoiceHeader.setID(creditInvoiceHeaderID);

        return creditInvoiceHeader;
    }

    /**
     * Looks up the cost center by split-up code and customer ID and loads its details; a lookup
     * that throws is ignored, leaving the header's cost center as copied.
     */
    private void setCostCenter(InvoiceHeader creditInvoiceHeader) {
        String[] fieldNames = new String[]{"CODE", "CUSTOMER_ID"};
        Object[] values = new Object[]{creditInvoiceHeader.getSplitUpCode(), creditInvoiceHeader.getCustomer().getID()};
        long ccID = -1;
        try {
            ccID = HelperService.getIDByCode("COSTCENTER", "COSTCENTER_ID", 2, fieldNames, values);
            creditInvoiceHeader.setCostCenter(new CostCenter(ccID));
            pdCostCenter.loadInfo(creditInvoiceHeader.getCostCenter());
        } catch (ServerArchipelException e) {
            // Nothing to do if the cost center will not be found
        }
    }

    /**
     * Chooses the invoice address in order: the cost center's, then the customer's, then the
     * debtor's freshly loaded one. Example: a cost center without an invoice address and a
     * customer with one gives the customer's. A null result is returned as is, without loading.
     */
    private Address getInvoiceAddress( InvoiceHeader originalInvoiceHeader, InvoiceHeader creditInvoiceHeader, Customer customer) throws ServerArchipelException {
        Address invAddress = customer.getInvoiceAddress();
        if((creditInvoiceHeader.getCostCenter() != null) && (creditInvoiceHeader.getCostCenter().getInvoiceAddress() != null)){
            invAddress =  creditInvoiceHeader.getCostCenter().getInvoiceAddress();
        } else if (invAddress == null) {
            Customer debtor = new Customer(originalInvoiceHeader.getDebtor().getID());
            pdCustomer.loadInfo(debtor);
            invAddress = debtor.getInvoiceAddress();
        }
        if (invAddress != null) {
            pdAddress.loadInfo(invAddress);
        }
        return invAddress;
    }

    /**
     * Loads each original line's child rows from storage, using separate queries per line; tax
     * rows are fetched only with INVOICELINETAX, and one selection criteria object serves both the
     * currency and the tax query.
     */
    private void loadInvoiceLineInfo(InvoiceHeader originalInvoiceHeader, boolean hasInvoiceLineTax) throws ServerArchipelException {
        if(originalInvoiceHeader.getInvoiceLines() != null) {
            Iterator itInvLines = originalInvoiceHeader.getInvoiceLines().iterator();
            while(itInvLines.hasNext()){
                InvoiceLine invLine = (InvoiceLine)itInvLines.next();
                //the original inv line
                invLine.setAllCostCenterInvoiceLines(pdInvoiceLine.getCostCenterInvoiceLines(invLine.getID()));
                invLine.setAllCostCenterReportLines(pdInvoiceLine.getCostCenterReportLines(invLine.getID()));
                invLine.setAllCostReportExtraInfoLines(pdInvoiceLine.getCostReportExtraInfoLines(invLine.getID()));
                invLine.setAllInvoiceLineAdditions(pdInvoiceLine.getInvoiceLinesAddition(invLine.getID()));
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("invoiceLine_id", 1, Long.valueOf(invLine.getID()), 9);
                invLine.setAllInvoiceLineCurrency(pdInvoiceLineCurrency.getCollection(sc));
                invLine.setAllInvoiceLineVariousCurrency(pdInvoiceLineVariousCurrency.loadAll(invLine.getID()));
                if(hasInvoiceLineTax) {
                    invLine.setInvoiceLineTaxes(pdInvoiceLineTax.getCollection(sc));
                }
             }
        }
    }


    /**
     * Loads the status with type "IN" and code "1" through its unique index and gives it to the
     * credit header.
     */
    private Status getStatusUnsettled() throws ServerArchipelException {
        Status status = new Status();
        status.setStatusType("IN");
        status.setCode("1");
        pdStatus.loadByUniqueIndex(status);
        return status;
    }

    /**
     * Recomputes each tax row from the line's current amount: an amount of 15.00 with a 20 percent
     * rate at two decimals gives 3.00. Does nothing when the line has no tax rows.
     */
    private void updateSpChargeInvLineTax(InvoiceLine invoiceLine) {
        List<InvoiceLineTax> invLineTaxes = invoiceLine.getInvoiceLineTaxes();
        if(invLineTaxes == null){
            return;
        }
        for (InvoiceLineTax ilt : invLineTaxes) {
            double amountInvLineTax = ABSNumberUtils.round((invoiceLine.getAmount() * ilt.getPercentage()) / 100,
                    invoiceLine.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals());
            ilt.setAmount(amountInvLineTax);
        }
    }

    /**
     * Applies a negated code only when a tax group with that code exists for the original
     * customer's country. The first lookup of a code fills both caches; later lines with the same
     * code use the cached answer, and a cached false skips them without a query. A type 18 line
     * takes the new code as its own and, when cached, its description; any other line has its tax
     * group's code replaced.
     */
    private void changeTaxCodeDescriptionOrCode(InvoiceHeader originalInvoiceHeader, Map<String, Boolean> taxCodesPerCustomer, Map<String, String> taxDescrPerTaxGroupCode, InvoiceLine invLine, String newTaxGroupCode) throws ServerArchipelException {
        Boolean isDefinedPerCustomer;
        boolean changeTaxCode = false;
        if(newTaxGroupCode == null){
            return;
        }
        isDefinedPerCustomer = taxCodesPerCustomer.get(newTaxGroupCode);
        if (isDefinedPerCustomer != null && isDefinedPerCustomer == true){
            changeTaxCode = true;
        }else if(isDefinedPerCustomer != null) {
            //do nothing
        }else{
            TaxGroup newTaxGroup = pdTaxGroup.getTaxGroupForCode(newTaxGroupCode, originalInvoiceHeader.getCustomer().getCountry().getID());
            taxCodesPerCustomer.put(newTaxGroupCode, newTaxGroup != null);
            if (newTaxGroup != null) {
                taxDescrPerTaxGroupCode.put(newTaxGroupCode, newTaxGroup.getDescription());
                changeTaxCode = true;
            }
        }
        if (changeTaxCode) {
            String newTaxGroupDescr = taxDescrPerTaxGroupCode.get(newTaxGroupCode);
            if(invLine.getInvoiceLineType().getType() == 18){
                invLine.setCode(newTaxGroupCode);
                if(newTaxGroupDescr != null) {
                    invLine.setDescription(newTaxGroupDescr);
                }
            }else{
                invLine.getTaxGroup().setCode(newTaxGroupCode);
            }
        }
    }
}
