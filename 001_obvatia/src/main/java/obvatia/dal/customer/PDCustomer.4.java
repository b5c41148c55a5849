package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Stores customers in the database.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * Binds every column of a new customer row in the prepared insert and executes it. Along the
     * way it may change the customer object: it sets the id and own-debtor and own-master-account
     * flags, and it fills in a default currency and invoice frequency.
     */
    @Override
    public long create(final PreparedStatement stmt, Customer obj, final long sysUserID) throws Exception {

        final Customer customer = obj;

        // The id comes from the CUSTOMER sequence and is set on the object before any binding. The
        // debtor, master account and related-customer columns below read getID() and depend on
        // this order.
        long id = 0;
        id = getTableNextID(Transaction.getConnection(), "CUSTOMER");
        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setLong(1, customer.getID());
        stmt.setLong(2, customer.getNumber());
        stmt.setString(3, customer.getName());
        stmt.setString(4, customer.getPhoneNo());
        stmt.setString(5, customer.getLegalName());
        stmt.setString(6, customer.getFaxNo());
        stmt.setString(7, customer.getEMail());
        stmt.setDate(8, customer.getDateActive());
        stmt.setDate(9, customer.getDateInactive());
        // Boolean flags are stored as the single characters "Y" or "N" throughout this statement.
        stmt.setString(10, customer.isActive() ? "Y" : "N");
        stmt.setString(11, customer.getRemark());
        stmt.setString(12, customer.getSicCode());
        stmt.setString(13, customer.getSearchName());
        stmt.setString(14, customer.getLegacyCustomerNumber());
        stmt.setString(15, customer.isOccupancyFromStockCount() ? "Y" : "N");

        // The debtor id resolves in two passes. A debtor id of 0 or -1 is read as "no separate
        // debtor" and flips the customer to own-debtor. Any own-debtor customer then stores its
        // own new id. Example: a customer with new id 5012 and a debtor whose id is 0 ends up with
        // debtorID 5012 and isOwnDebtor() true.
        long debtorID = -1;
        if (customer.isOwnDebtor()) {
            debtorID = 1;
        } else {
            debtorID = customer.getDebtor().getID();
            if (customer.getDebtor().getID() == 0 || customer.getDebtor().getID() == -1) {
                customer.setOwnDebtor(true);
            }
        }
        // This runs after the flag may have been set just above, so the 1 assigned earlier is
        // never what gets stored for an own debtor.
        if (customer.isOwnDebtor()) {
            debtorID = customer.getID();
        }
        // an own debtor is stored with the customer's own id
        stmt.setLong(16, debtorID);
        // Unlike the optional links bound with setNull, the default business unit, market segment,
        // sales area, country, language, addresses, communication method, delivery note layout,
        // invoice layout and default invoice business unit must all be non-null.
        stmt.setLong(17, customer.getDefaultBU().getID());

        // Without a master account, or when the customer is already its own master account, the
        // customer becomes its own master account. The flag is written back to the object so
        // callers see the same state that was stored.
        long masterAccountID = -1;
        if (!customer.isOwnMasterAccount() && customer.getMasterAccount() != null) {
            masterAccountID = customer.getMasterAccount().getID();
        } else {
            masterAccountID = 1;
            customer.setOwnMasterAccount(true);
        }
        // As with the debtor, the placeholder 1 is always replaced by the customer's own id here.
        if (customer.isOwnMasterAccount()) {
            masterAccountID = customer.getID();
        }
        // an own master account is stored with the customer's own id
        stmt.setLong(18, masterAccountID);
        stmt.setInt(19, customer.getUseMasterAccount());
        stmt.setLong(20, customer.getMarketSegment().getID());
        stmt.setLong(21, customer.getSalesArea().getID());
        // A missing currency defaults to the country's default currency and is written back onto
        // the customer, so getCountry() must be non-null here.
        if (customer.getCurrency() == null) {
            customer.setCurrency(customer.getCountry().getDefaultCurrency());
        }
        stmt.setLong(22, customer.getCurrency().getID());
        stmt.setLong(23, customer.getCountry().getID());
        stmt.setLong(24, customer.getLanguage().getID());
        stmt.setLong(25, customer.getVisitAddress().getID());
        stmt.setLong(26, customer.getMailAddress().getID());
        stmt.setLong(27, customer.getCommunicationMethod().getID());
        stmt.setString(28, customer.isSoilCount() ? "Y" : "N");
        stmt.setLong(29, customer.getDeliveryNoteLayout().getID());
        if (customer.getConsignmentNoteLayout() == null) {
            stmt.setNull(30, Types.NUMERIC);
        } else {
            stmt.setLong(30, customer.getConsignmentNoteLayout().getID());
        }
        stmt.setInt(31, customer.getConsignmentNoteLevel());
        stmt.setString(32, customer.isInternetOrdering() ? "Y" : "N");
        stmt.setString(33, customer.isImportOccupancyHHT() ? "Y" : "N");

        stmt.setInt(34, customer.getReturnLinen());
        stmt.setInt(35, customer.getReturnGarments());
        stmt.setString(36, customer.isCodeGarmentsUniquely() ? "Y" : "N");
        stmt.setShort(37, customer.getDaysNoPrepCharge());
        stmt.setInt(38, customer.getChargeRepairs());
        stmt.setInt(39, customer.getGarmentRentSpecification());
        stmt.setString(40, customer.isSwingSuitDelivery() ? "Y" : "N");

        stmt.setString(41, customer.isUsesGarmentDispenser() ? "Y" : "N");
        stmt.setString(42, customer.isLockerManagement() ? "Y" : "N");
        if (customer.getFirstDaysGrade() != null) {
            stmt.setLong(43, customer.getFirstDaysGrade().getID());
        } else {
            stmt.setNull(43, Types.NUMERIC);
        }
        stmt.setShort(44, customer.getDaysSpecialGrade());
        if (customer.getFirstIssueGrade() != null) {
            stmt.setLong(45, customer.getFirstIssueGrade().getID());
        } else {
            stmt.setNull(45, Types.NUMERIC);
        }

        if (customer.getQualityGrade() != null) {
            stmt.setLong(46, customer.getQualityGrade().getID());
        } else {
            stmt.setNull(46, Types.NUMERIC);
        }
        if (customer.getServiceTeam() != null) {
            stmt.setLong(47, customer.getServiceTeam().getID());
        } else {
            stmt.setNull(47, Types.NUMERIC);
        }

        stmt.setInt(48, customer.getStandardQtyDefinition());

        stmt.setString(49, customer.isCorrectShortages() ? "Y" : "N");
        stmt.setString(50, customer.isCorrectOverDeliveries() ? "Y" : "N");
        stmt.setLong(51, customer.getInvoiceLayout().getID());
        stmt.setInt(52, customer.getInvoiceCopies());
        stmt.setDouble(53, customer.getMinimumInvoiceAmount());
        stmt.setString(54, customer.isTaxable() ? "Y" : "N");
        // From here on positions are counted with index, so the order of the bind calls below must
        // match the column order of the statement exactly. Inserting or removing a call shifts
        // every later parameter.
        int index = 55;

        stmt.setInt(index++, customer.getPaymentMethod());
        stmt.setInt(index++, customer.getPaymentType());
        if (customer.getStates() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getStates().getID());
        }

        if (customer.getCountyTaxAuthority() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getCountyTaxAuthority().getID());
        }
        if (customer.getCityTaxAuthority() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getCityTaxAuthority().getID());
        }

        // The creating user and the current server time are recorded with the row.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, customer.getMarkingGarment());

        // A missing invoice frequency defaults to the frequency with id 100. It is set on the
        // object as well as stored.
        if (customer.getInvoiceFrequency() == null) {
            customer.setInvoiceFrequency(new InvoiceFrequency(100L));
        }
        stmt.setLong(index++, customer.getInvoiceFrequency().getID());

        // Here index is advanced after the if/else rather than inside each branch. Both styles
        // bind exactly one position.
        if (customer.getCodeLabelLayout() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, customer.getCodeLabelLayout().getID());
        }
        index++;

        if (customer.getNameLabelLayout() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, customer.getNameLabelLayout().getID());
        }
        index++;

        stmt.setString(index++, customer.isAllowPrepChargePerTemplate() ? "Y" : "N");

        stmt.setInt(index++, customer.getEmblemSpecification());
        stmt.setString(index++, customer.isAllowNegativeStockCount() ? "Y" : "N");
        stmt.setInt(index++, customer.getOutScanSort());

        stmt.setString(index++, customer.isChargeWashFirstIssue() ? "Y" : "N");
        stmt.setString(index++, customer.isAllowAutomaticSales() ? "Y" : "N");
        stmt.setInt(index++, customer.getCustomerRelated());
        stmt.setString(index++, customer.isChargeResidualValue() ? "Y" : "N");

        stmt.setInt(index++, customer.getRentPeriod());
        stmt.setInt(index++, customer.getSplitInvoices());

        stmt.setString(index++, customer.getVatNumber());  // customer vat number

        if (customer.getChain() != null) {
            stmt.setLong(index, customer.getChain().getID());
        } else {
            stmt.setNull(index, Types.NUMERIC);
        }
        index++;

        // garment insurance
        stmt.setLong(index++, customer.getGarmentInsurance());

        if (customer.getInvoiceAddress() == null) {
            stmt.setNull(index, Types.NUMERIC);
        } else {
            stmt.setLong(index, customer.getInvoiceAddress().getID());
        }
        index++;
        stmt.setLong(index++, customer.getIlnNumber());

        // bundle handling
        stmt.setString(index++, customer.isUsesBundles() ? "Y" : "N");

        stmt.setString(index++, customer.getExtraname1());
        stmt.setString(index++, customer.getExtraname2());
        stmt.setInt(index++, customer.getScansOnDeliveryNote());
        stmt.setInt(index++, customer.getAssociationType());
        stmt.setString(index++, customer.isDirectInvDeliveries() ? "Y" : "N");
        stmt.setString(index++, customer.isDirectInvCleanWeights() ? "Y" : "N");
        stmt.setString(index++, customer.isDirectInvSoilWeights() ? "Y" : "N");
        stmt.setDouble(index++, customer.getDirectInvMinimumAmount());
        stmt.setString(index++, customer.isUseCoverPage() ? "Y" : "N");
        stmt.setString(index++, customer.isBulkDelivery() ? "Y" : "N");
        stmt.setInt(index++, customer.getOwnedContainer());
        stmt.setInt(index++, customer.getEdiMethod());
        stmt.setInt(index++, customer.getDelnoteForBulkputupItems());
        stmt.setInt(index++, customer.getInsurancePriceType());

        stmt.setString(index++, customer.isPasserByCustomer() ? "Y" : "N");
        // turnover segment for the MIS report
        if (customer.getMISTurnoverSegment() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getMISTurnoverSegment().getID());
        }
        stmt.setString(index++, customer.isDepositStockAllowed() ? "Y" : "N");
        stmt.setString(index++, customer.isSeasonAutoflagAllowed() ? "Y" : "N");
        stmt.setString(index++, customer.isSignatureRequired() ? "Y" : "N");
        stmt.setString(index++, customer.isWeeklyMinInvAmount() ? "Y" : "N");
        stmt.setString(index++, customer.isOutscanconfirmwearerchng() ? "Y" : "N");
        stmt.setString(index++, customer.isFlatRatedTypeCharge() ? "Y" : "N");
        stmt.setString(index++, customer.isInscanBasedForecast() ? "Y" : "N");
        stmt.setString(index++, customer.getLoadingProgram());
        stmt.setString(index++, customer.isDirectInvSalesNotes() ? "Y" : "N");
        stmt.setInt(index++, customer.getDirectInvSalesNotesType());

        stmt.setString(index++, customer.isDeliveryNoteWithPrices() ? "Y" : "N");
        stmt.setString(index++, customer.isAutoLoadPacking() ? "Y" : "N");
        stmt.setString(index++, customer.isChargePreCharge() ? "Y" : "N");
        stmt.setString(index++, customer.isChargeRestockingFee() ? "Y" : "N");
        stmt.setString(index++, customer.isChargeStockCharge() ? "Y" : "N");
        if (customer.getPlantDepartment() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getPlantDepartment().getID());
        }
        stmt.setString(index++, customer.isChargeLossCharge() ? "Y" : "N");
        if (customer.getNationalAccount() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getNationalAccount().getID());  // national account
        }
        stmt.setString(index++, customer.isAlternateSorting() ? "Y" : "N");
        stmt.setString(index++, customer.isInheritMAPriceList() ? "Y" : "N"); // inherit the master account price list
        stmt.setString(index++, customer.isRestrictOnMAProducts() ? "Y" : "N");
        if (customer.getLostDate() != null) {
            stmt.setDate(index++, customer.getLostDate());
        } else {
            stmt.setNull(index++, Types.DATE);
        }

        stmt.setLong(index++, customer.getContractWeeksLeft());
        stmt.setDouble(index++, customer.getLostRevenueAmount());
        stmt.setInt(index++, customer.getChargeRepairCog());
        stmt.setString(index++, customer.isCompletnessCheckContainer() ? "Y" : "N");
        stmt.setInt(index++, customer.getAllocationMethod());
        stmt.setString(index++, customer.isCOGAllowedOnlyPLPC() ? "Y" : "N");
        stmt.setInt(index++, customer.getStandardsBasedOn());
        stmt.setString(index++, customer.getCocNumber());
        stmt.setString(index++, customer.getPnNumber());

        if (customer.getServiceEmployee() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getServiceEmployee().getID());
        }
        if (customer.getCommonCustomer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getCommonCustomer().getID());
        }
        stmt.setString(index++, customer.isBonusAgreement() ? "Y" : "N");

        if (customer.getAcquisitionCode() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getAcquisitionCode().getID());
        }
        if (customer.getCustomerRanking() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getCustomerRanking().getID());
        }

        stmt.setLong(index++, customer.getTdcCode());
        stmt.setInt(index++, customer.getSendInvoiceTo());
        stmt.setString(index++, customer.isWearerGarmentsBudget() ? "Y" : "N");
        stmt.setTimestamp(index++, customer.getExportDateFin());
        stmt.setString(index++, customer.isAllowOtherContracts() ? "Y" : "N");
        stmt.setString(index++, customer.isAllowOtherPriceLists() ? "Y" : "N");
        stmt.setInt(index++, customer.getMasterAccountRelation());

        stmt.setString(index++, customer.getPriceConcernCode());
        stmt.setString(index++, customer.getInvoiceCouplingCode()); // invoice coupling
        stmt.setString(index++, customer.isSuppressPrintDelNote() ? "Y" : "N");
        stmt.setString(index++, customer.isSuppressPrintDelNoteBatch() ? "Y" : "N");
        stmt.setInt(index++, customer.getCustomerType());
        if (customer.getOrderingStockRoom() != null) {
            stmt.setLong(index++, customer.getOrderingStockRoom().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        // sold to and bill to customer are only stored for the MAL company
        if (CustomerCode.MAL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName())) {
            stmt.setString(index++, customer.getSoldToCustomer());
            stmt.setString(index++, customer.getBillToCustomer());
        } else {
            stmt.setNull(index++, Types.CHAR);
            stmt.setNull(index++, Types.CHAR);
        }

        stmt.setDouble(index++, customer.getMinInvoiceAmountToBeReached());
        stmt.setString(index++, customer.isSplitInvoicesPerActivity() ? "Y" : "N");    // split invoices per activity
        stmt.setInt(index++, customer.getContractPeriod());
        stmt.setInt(index++, customer.getProlongationPeriod());
        stmt.setInt(index++, customer.getCancelAdvancePeriod());
        stmt.setString(index++, customer.getTaxExemptCode());

        stmt.setInt(index++, customer.getContractUsage());
        if (customer.getSalesEmployee1() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getSalesEmployee1().getID());
        }
        if (customer.getSalesEmployee2() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getSalesEmployee2().getID());
        }
        stmt.setInt(index++, customer.getVariableServices());
        stmt.setString(index++, customer.isExportDelNoteInfo() ? "Y" : "N");
        stmt.setString(index++, customer.getCsvFileSeparator());
        stmt.setString(index++, customer.isChargeServiceCosts() ? "Y" : "N");
        stmt.setString(index++, customer.getLabelColor());
        stmt.setString(index++, customer.getCrmCustomerNumber());
        stmt.setString(index++, customer.isPrintTaxOnAppendix() ? "Y" : "N");
        stmt.setString(index++, customer.isMinInvoicePerSplitGroup() ? "Y" : "N");
        if (customer.getInternalBU() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getInternalBU().getID()); //Internal calculation
        }
        stmt.setInt(index++, customer.getPhasedDeliveryWO());
        stmt.setInt(index++, customer.getPhasedDeliverySalesNotes());

        // default invoice business unit
        stmt.setLong(index++, customer.getDefaultInvoiceBU().getID());
        if (customer.getConsignmentContactPerson() != null) {
            stmt.setLong(index++, customer.getConsignmentContactPerson().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, customer.isConsignmentnoteToEmail() ? "Y" : "N");
        stmt.setInt(index++, customer.getLinenOrderingMethod());
        stmt.setInt(index++, customer.getChargeLossForPoolItems());
        stmt.setString(index++, customer.isInOutscanConfirmDept() ? "Y" : "N");
        stmt.setInt(index++, customer.getOutscanConfirmDeptCPChange());
        stmt.setString(index++, customer.isDirectInvAllServices() ? "Y" : "N");
        // -999 marks an unset percentage
        if (customer.getInternalCalcPercentageLog() == -999.0) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, customer.getInternalCalcPercentageLog());
        }
        if (customer.getInternalCalcPercentageCog() == -999.0) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setDouble(index++, customer.getInternalCalcPercentageCog());
        }

        stmt.setByte(index++, customer.getPrintLoadOptimizerDocument());

        if (customer.getDeliveryTerm() != null) {
            stmt.setLong(index++, customer.getDeliveryTerm().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, customer.isInformPriceUpdate() ? "Y" : "N");
        stmt.setString(index++, customer.isAllowPartialInvoicing() ? "Y" : "N");
        stmt.setString(index++, customer.isCleanReturnFreeOfCharge() ? "Y" : "N");
        // -999 marks an unset SIC code id
        if (customer.getSicCodeId() == -999) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, customer.getSicCodeId());
        }
        // main order details
        if (customer.getMainOrderCutOffDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setDate(index++, customer.getMainOrderCutOffDate());
        }
        if (customer.getMainOrderExpectedDeliveryDate() == null) {
            stmt.setNull(index++, Types.DATE);
        } else {
            stmt.setDate(index++, customer.getMainOrderExpectedDeliveryDate());
        }
        stmt.setString(index++, customer.isRouteAssistantOnSiteSoilScan() ? "Y" : "N");
        // target account
        stmt.setString(index++, customer.isTargetAccount() ? "Y" : "N");
        stmt.setInt(index++, customer.getMainCustomerType());
        if (customer.getSortCustomer() != null) {
            stmt.setLong(index++, customer.getSortCustomer().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, customer.getScrutinyExcludeCheckBags());
        stmt.setInt(index++, customer.getScrutinyExcludeCheckDV());
        stmt.setString(index++, customer.getCertificate());
        stmt.setDate(index++, customer.getCertifRecDate());
        stmt.setString(index++, customer.getEncryptedId());
        stmt.setString(index++, customer.isNotChargeOutstandingLoans() ? "Y" : "N");
        stmt.setInt(index++, customer.getGarmentBatchSorting());
        stmt.setString(index++, customer.isBoxDeliveryDocument() ? "Y" : "N");
        // charging of return rent
        stmt.setByte(index++, customer.getAllowChargeReturnRent());
        stmt.setInt(index++, customer.getReturnRentWeeks());
        // minimum rent
        stmt.setByte(index++, customer.getAllowChargeMinRent());
        stmt.setInt(index++, customer.getMinRentWeeks());
        stmt.setInt(index++, customer.getChargeLossUniquePoolDays());
        if (customer.getLossGraceScheme() != null) {
            stmt.setLong(index++, customer.getLossGraceScheme().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, customer.getLossChargeTrigger());
        stmt.setInt(index++, customer.getPreWashForGarments());
        stmt.setInt(index++, customer.getBonusPaidTo());
        // A bonus customer id is bound only when getBonusPaidTo() is 4, and in that case
        // getBonusCustomer() must be non-null. For any other value the column is NULL.
        if (customer.getBonusPaidTo() == 4) {
            stmt.setLong(index++, customer.getBonusCustomer().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, customer.isBonusPayable() ? "Y" : "N");
        stmt.setDouble(index++, customer.getBonus());
        stmt.setInt(index++, customer.getBonusInterval());
        stmt.setString(index++, customer.getBonusRemark());

        // the related customer id depends on the kind of relation
        if (customer.getOtherCustomer() != null && (customer.getCustomerRelated() == 4 || customer.getCustomerRelated() == 5)) {
            stmt.setLong(index++, customer.getOtherCustomer().getID());
        }

        // The related-customer column depends on getCustomerRelated(): 0 binds NULL, 1 binds this
        // customer's own new id, 2 binds the debtor id and 3 binds the master account id. Each
        // case binds exactly one parameter, so the count of later positions stays the same.
        switch (customer.getCustomerRelated()) {
            case 0:
                stmt.setNull(index++, Types.NUMERIC);
                break;
            case 1://sold
                stmt.setLong(index++, customer.getID());
                break;
            case 2://Bill to
                stmt.setLong(index++, customer.getDebtor().getID());
                break;
            case 3://Master
                stmt.setLong(index++, customer.getMasterAccount().getID());
                break;
        }
        if (customer.getSecondLanguage() != null) {
            stmt.setLong(index++, customer.getSecondLanguage().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setDate(index++, customer.getInsuranceStartDate());
        stmt.setInt(index++, customer.getInvWearerBreakdown());

        if (customer.getEdiInfo() != null) {
            stmt.setLong(index++, customer.getEdiInfo().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, customer.getEdiValue1());
        stmt.setString(index++, customer.getEdiValue2());
        stmt.setString(index++, customer.getEdiValue3());
        stmt.setString(index++, customer.getEdiValue4());
        stmt.setString(index++, customer.isDepreciationLossCharge() ? "Y" : "N");// depreciation loss charge
        stmt.setString(index++, customer.isReceiveFromLaundryScan() ? "Y" : "N");
        stmt.setString(index++, customer.isSendToLaundryScan() ? "Y" : "N");
        stmt.setLong(index++, customer.getRepairSpecifOnInvoice());
        stmt.setInt(index++, customer.getPoRequired());
        stmt.setString(index++, customer.isShowReasonCodeOutscan() ? "Y" : "N");
        stmt.setString(index++, customer.isSuppressColDelNoteLinen() ? "Y" : "N");
        stmt.setInt(index++, customer.getAllowRecalcPlannedData());
        stmt.setDouble(index++, customer.getSalesOrderDisc());
        stmt.setInt(index++, customer.getChargeAmortizedUniqueItems());
        stmt.setInt(index++, customer.getSubcontractor());
        if(customer.getSubcontractPartner() != null) {
            stmt.setLong(index++, customer.getSubcontractPartner().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, customer.iscNTUsageReportToEmail() ? "Y" : "N");
        if(customer.getcNTUsageReportContactPerson() != null) {
            stmt.setLong(index++, customer.getcNTUsageReportContactPerson().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setInt(index++, customer.getLinenReduceFactor());
        stmt.setDouble(index++, customer.getContractCoefficient());
        stmt.setString(index++, customer.isUseContractCoefficient() ? "Y" : "N");
        stmt.setString(index++, customer.isReturnSameContainer() ? "Y" : "N");
        stmt.setString(index++, customer.isOwnBatch() ? "Y" : "N");
        stmt.setInt(index++, customer.getUseSpecificInvoiceCurrency());
        if (customer.getInvoiceCurrency() != null) {
            stmt.setLong(index++, customer.getInvoiceCurrency().getID());
        } else {
            stmt.setNull(index++, Types.NUMERIC);
        }
        stmt.setString(index++, customer.isCustomGarmentCharge() ? "Y" : "N");
        stmt.setString(index++, customer.isUseProdSizeSurchargePricing() ? "Y" : "N");
        // A null charge-loss reference date is stored as the application's maximum date rather
        // than NULL.
        stmt.setDate(index++, customer.getChargeLossReferenceDate()!=null ? customer.getChargeLossReferenceDate():ABSDateUtils.getABSMaxDate());
        stmt.setInt(index++, customer.getStackCheckMixedProducts());
        stmt.setDouble(index++, customer.getAutoSoilPercentage());
        stmt.setString(index++, customer.isGalaxieIncInLossPoolWS() ? "Y" : "N");
        stmt.setString(index++, customer.isCashDelayCharge() ? "Y" : "N");
        // The customer row is inserted before the link is written, so the link can refer to the
        // new customer id.
        stmt.execute();

        // This runs on the same transaction connection as the id lookup, so the customer row and
        // its link are committed or rolled back together.
        createLink(Transaction.getConnection(), customer, sysUserID); // also writes the customer link
        // The returned value is the id taken from the sequence above.
        return customer.getID();
    }
}
