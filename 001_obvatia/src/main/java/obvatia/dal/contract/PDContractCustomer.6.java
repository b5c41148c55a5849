package obvatia.dal.contract;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.ContractCompliancyEmblemTemplateProcessing;
import obvatia.bl.contract.ContractCompliancyWearerFunctionProcessing;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.bl.customer.CustomerExchangeCharge;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.mobile.MAATemplateHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.customer.IPDCustomerCashDelayCharge;
import obvatia.dal.customer.IPDCustomerExchangeCharge;
import obvatia.dal.customer.IPDCustomerPrepCharge;
import obvatia.dto.DTOActiveDesc;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/*
 * Loads the compliancy rows for a contract's customers, fills in their prep,
 * cash-delay and exchange charges, and applies special-charge and
 * emblem/wearer-function compliancy checks.
 */
@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {
    private IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private IPDCustomerPrepCharge pdCustomerPrepCharge;
    private IPDCustomerCashDelayCharge pdCustomerCashDelayCharge;
    private IPDCustomerExchangeCharge pdCustomerExchangeCharge;

    @Override
    public ArrayList<DTOCustomerContractCompliancy> getCustomerContractCompliancyList(final long contractID)
            throws ServerArchipelException {
        // This uses the connection of the current transaction.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList<DTOCustomerContractCompliancy> customerCompliancyList = new ArrayList<>();
        final List<DTOCustomerContractCompliancy> custWithPrepCharge = new ArrayList<>();
        final List<DTOCustomerContractCompliancy> custWithCashDelayCharge = new ArrayList<>();
        final List<DTOCustomerContractCompliancy> custWithExchangeCharge = new ArrayList<>();
        try {
            final long languageID = this.getSession().getCurrentLanguage().getID();

            // The order of this select list is the contract with readFromRSforCompliancy. Adding,
            // removing or reordering a column, including columns inside a subselect, means
            // changing that reader in step.
            final String sqlStatement = " " +
                    "  select CC.CUSTOMER_LINK_ID, CC.ENDDATE, CC.STARTDATE, C.CUSTOMERNUMBER, C.NAME, " +
                    "       CBI.SENDSTATEMENTBYEMAIL, CBI.PAYMENTTERMS_ID, " +
                    "				(select PT.CODE from PAYMENTTERMS PT where PT.PAYMENTTERMS_ID = CBI.PAYMENTTERMS_ID), " +
                    "    	CBI.FINANCECHARGEPUTON, CBI.SENDSTATEMENT, CBI.STATEMENTFREQUENCY_ID, " +
                    "				(select SFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY SFR where SFR.INVOICEFREQUENCY_ID = CBI.STATEMENTFREQUENCY_ID), " +
                    "				CBI.ATTACHINVOICECOPIES, CBI.STATEMENTPERCUSTOMER, CBI.FINANCECHARGEDAYS, C.INVOICEFREQUENCY_ID, " +
                    "				(select IFR.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY IFR where IFR.INVOICEFREQUENCY_ID = C.INVOICEFREQUENCY_ID), " +
                    getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "INVOICEFREQUENCY", String.valueOf(languageID)) + ", " +
                    "				C.MINIMUMINVOICEAMOUNT, CBCI.STARTDATE, CBCI.ENDDATE, CBCI.DESCRIPTION, CBCS.STARTDATE, CBCS.ENDDATE, CBCS.DESCRIPTION, " +
                    "				CC.SYSTEMUSER_ID, CC.TIMESTAMP, " +
                    "			CBI.CUSTOMER_ID, CBCI.CUSTOMER_ID, CBCS.CUSTOMER_ID, " +
                    "			C.ALLOWAUTOMATICSALES, C.NAMELABELLAYOUT_ID, C.SPLITINVOICESPERACTIVITY, C.CHARGELOSSFORPOOLITEMS, C.CHARGELOSSUNIQUEPOOLDAYS, " +
                    "			C.CUSTOMERRELATED, C.SOILCOUNT, C.INTERNETORDERING, CEI.RAATEMPLATEHEADER_ID, " +
                    "		 (select MAATH.CODE from MAATEMPLATEHEADER MAATH where MAATH.MAATEMPLATEHEADER_ID = CEI.RAATEMPLATEHEADER_ID), " +
                    " 		C.CUSTOMGARMENTCHARGE, C.CHARGEREPAIRS, C.CHARGEREPAIRCOG, C.VARIABLESERVICES, C.CHARGERESIDUALVALUE, C.CHARGELOSSCHARGE, C.USEPRODSIZESURCHARGEPRICING, " +
                    "			CBP.MATERIALMAINTENANCEPERCENTAGE, CBP.MATERIALLOSSPERCENTAGE, CBP.MBYOPPERCENTAGE, CBP.GARMENTLOSSPERCENTAGE, CBP.GARMENTSETUP, CBP.GARMENTMAINTENANCE, CBP.GARMENTLOSS, CBP.GARMENTREPAIR, CBP.GARMENTEMBLEM, " +
                    "     C.AUTOSOILPERCENTAGE, C.POREQUIRED, C.GARMENTRENTSPECIFICATION, CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE, " +
                    "			C.PAYMENTTYPE, CBI.GENERATEPAYMENT, CUSTCCCS.CREDITCARDCHARGESCHEDULE_ID, C.CHARGEPRECHARGES, C.CASHDELAYCHARGE, CEI.CHARGEEXCHANGECHARGE, CGC.NOEMBLEMCHARGE1STINVOICE, CGC.NOPREPCHARGE1STINVOICE, " +
                    "			CGEN.NONGARMENTCHARGERESIDUALVALUE, CGEN.NONGARMENTCHARGELOSSCHARGE " +
                    "   from CONTRACTCUSTOMER CC, CUSTOMER C" +
                    " 						left outer join CUSTOMERBILLINGINFO CBI on C.CUSTOMER_ID = CBI.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERBILLINGCOMMENT CBCI on C.CUSTOMER_ID = CBCI.CUSTOMER_ID and CBCI.TYPE = ?" +
                    " 						left outer join CUSTOMERBILLINGCOMMENT CBCS on C.CUSTOMER_ID = CBCS.CUSTOMER_ID and CBCS.TYPE = ?" +
                    " 						left outer join CUSTOMERBUDGETPROTECTION CBP on C.CUSTOMER_ID = CBP.CUSTOMER_ID" +
                    " 						left outer join CUSTOMEREXTRAINFO CEI on C.CUSTOMER_ID = CEI.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERGARMENTCHARGES CGC on C.CUSTOMER_ID = CGC.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERGENERAL CGEN on C.CUSTOMER_ID = CGEN.CUSTOMER_ID" +
                    " 						left outer join CUSTOMERCCCHARGESCHEDULE CUSTCCCS on CUSTCCCS.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "    where CC.CONTRACT_ID = ? " +
                    "			and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CC.ENDDATE >= ? ";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // These bind, in placeholder order, the invoice comment type (1), the statement
            // comment type (2), the contract id, and today's date. Only customers whose contract
            // link has not yet ended are kept.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            // Index is not incremented here because this is the last placeholder.
            stmt.setDate(index, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();
            while (rs.next()) {
                readFromRSforCompliancy(rs, customerCompliancyList, custWithPrepCharge, custWithCashDelayCharge, custWithExchangeCharge);
            }
        } catch (final Exception e) {
            // Errors go to the shared handler. Whatever rows were read before the failure still
            // flow through the enrichment steps below.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement but not the connection, which belongs to the
            // transaction.
            DbUtils.close(rs, stmt);
        }

        // Prep-charge prices are fetched with one call for all flagged customers instead of one
        // call per customer. A customer missing from the returned map gets null.
        if (!ABSCollectionsUtils.isEmpty(custWithPrepCharge)) {
            final List<Long> custIds = custWithPrepCharge.stream().map(PersistentObject::getID).collect(Collectors.toList());
            final Map<Long, List<CustomerPrepCharge>> customerPrepChargeMap = this.pdCustomerPrepCharge.loadAllByCustomerIds(custIds);
            custWithPrepCharge.stream().forEach(c -> c.setCustomerPrepChargePrices(customerPrepChargeMap.get(c.getID())));
        }

        // This does the same bulk load for cash-delay charge prices, only for customers whose
        // cash-delay flag was "Y".
        if (!ABSCollectionsUtils.isEmpty(custWithCashDelayCharge)) {
            final List<Long> custIds2 = custWithCashDelayCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            final Map<Long, List<CustomerCashDelayCharge>> customerDelayChargeMap = this.pdCustomerCashDelayCharge
                    .loadAllByCustomerIds(custIds2);
            custWithCashDelayCharge.stream()
                    .forEach(c -> c.setCustomerCashDelayChargePrices(customerDelayChargeMap.get(c.getID())));
        }

        // This does the same bulk load for exchange charge prices.
        if (!ABSCollectionsUtils.isEmpty(custWithExchangeCharge)) {
            final List<Long> custIds2 = custWithExchangeCharge.stream().map(PersistentObject::getID)
                    .collect(Collectors.toList());
            final Map<Long, List<CustomerExchangeCharge>> customerDelayChargeMap = this.pdCustomerExchangeCharge
                    .loadAllByCustomerIds(custIds2);
            custWithExchangeCharge.stream()
                    .forEach(c -> c.setCustomerExchangeChargePrices(customerDelayChargeMap.get(c.getID())));
        }

        // These ids feed all three compliancy checks below, so each check sees the same set of
        // customers as the result list.
        final List<Long> custIds = customerCompliancyList.stream().map(PersistentObject::getID)
                .collect(Collectors.toList());
        // The special-charge group is true only when a customer is in the map with an inactive
        // entry. An active entry marks the customer non-compliant and carries the description to
        // show. Customers absent from the map keep their DTO defaults.
        final Map<Long, DTOActiveDesc> nonCompliantSpecialChargesMap = this.pdCustomerSpecialCharge.hasCustomerSpecialChargePrice(custIds, contractID);
        if (!nonCompliantSpecialChargesMap.isEmpty()) {
            customerCompliancyList.stream().forEach(c -> {
                DTOActiveDesc nonCompliantSpecialCharges = nonCompliantSpecialChargesMap.get(c.getID());
                if (nonCompliantSpecialCharges != null) {
                    c.setSpecialChargeGroup(!nonCompliantSpecialCharges.isActive());
                    if (nonCompliantSpecialCharges.isActive()) {
                        c.setNotCompliantSpecialCharges(nonCompliantSpecialCharges.getDescription());
                    }
                }
            });
        }

        final ContractCompliancyEmblemTemplateProcessing contractCompliancyEmblemTemplateProcessing = Main
                .getBean(ContractCompliancyEmblemTemplateProcessing.class);
        final Map<Long, String> checkCompliancyStringByCustId = contractCompliancyEmblemTemplateProcessing
                .checkContractCompliancy(contractID, custIds);
        // An empty map leaves every customer at its defaults. Otherwise every customer is updated:
        // no entry gives the marker text "NOTSHOWINCOMPLIANCYTABLE", and a null or empty string
        // counts as compliant.
        if (!checkCompliancyStringByCustId.isEmpty()) {
            customerCompliancyList.stream().forEach(c -> {
                final String checkCompliancyString = checkCompliancyStringByCustId.get(c.getID());
                c.setEmblemTemplateGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                c.setNotCompliantInfoEmblemTemplate(
                        checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        }

        final ContractCompliancyWearerFunctionProcessing contractCompliancyWearerFunctionProcessing = Main
                .getBean(ContractCompliancyWearerFunctionProcessing.class);
        final Map<Long, String> checkContractCompliancyWearerByCustId = contractCompliancyWearerFunctionProcessing
                .checkContractCompliancy(contractID, custIds);
        // This follows the same rules as the emblem template check, applied to wearer functions.
        if (!checkContractCompliancyWearerByCustId.isEmpty()) {
            customerCompliancyList.stream().forEach(c -> {
                final String checkCompliancyString = checkContractCompliancyWearerByCustId.get(c.getID());
                c.setWearerFunctionGroup(checkCompliancyString == null || checkCompliancyString.isEmpty());
                c.setNotCompliantInfoWearerFunction(
                        checkCompliancyString == null ? "NOTSHOWINCOMPLIANCYTABLE" : checkCompliancyString);
            });
        }

        return customerCompliancyList;
    }

    /**
     * Builds one DTO from the current row and appends it to the result list. It also adds the DTO
     * to each charge list whose flag column is "Y". The column order must match the select in
     * getCustomerContractCompliancyList exactly.
     */
    private static void readFromRSforCompliancy(final ResultSet rs,
            final ArrayList<DTOCustomerContractCompliancy> customerCompliancyList,
            final List<DTOCustomerContractCompliancy> custWithPrepCharge,
            final List<DTOCustomerContractCompliancy> custWithCashDelayCharge,
            final List<DTOCustomerContractCompliancy> custWithExchangeCharge) throws SQLException {
        int index = 1;
        final DTOCustomerContractCompliancy dtoCustomerCompliancy = new DTOCustomerContractCompliancy();

        dtoCustomerCompliancy.setID(rs.getLong(index++));
        dtoCustomerCompliancy.setEndDateCustomerContract(rs.getDate(index++));
        dtoCustomerCompliancy.setStartDateCustomerContract(rs.getDate(index++));
        dtoCustomerCompliancy.setNumber(rs.getLong(index++));
        dtoCustomerCompliancy.setName(rs.getString(index++));

        dtoCustomerCompliancy.setSendStatementByEmail("Y".equals(rs.getString(index++)));

        // The reader walks the select list strictly by position, so each nullable lookup below
        // must consume exactly as many columns as its subselects produce. Here a null
        // payment-terms id skips the one CODE column that follows it.
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final PaymentTerms pt = new PaymentTerms(id);
            pt.setCode(rs.getString(index++));
            dtoCustomerCompliancy.setPaymentTerms(pt);
        } else {
            dtoCustomerCompliancy.setPaymentTerms(null);
            index++;
        }

        dtoCustomerCompliancy.setPutFinanceChargeOn(rs.getInt(index++));

        int val = rs.getInt(index++);
        if (rs.wasNull()) {
            dtoCustomerCompliancy.setSendStatement(null);
        } else {
            dtoCustomerCompliancy.setSendStatement(val);
        }

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final InvoiceFrequency sfr = new InvoiceFrequency(id);
            sfr.setInvoiceFrequencyNumber(rs.getInt(index++));
            dtoCustomerCompliancy.setStatementFrequency(sfr);
        } else {
            dtoCustomerCompliancy.setStatementFrequency(null);
            index++;
        }

        dtoCustomerCompliancy.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setStatementPerCustomer("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setFinancialChargeDays(rs.getInt(index++));

        // A non-null invoice frequency consumes two extra columns: the frequency number and the
        // translated description from the description subselect. A null one must skip both to stay
        // aligned.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final InvoiceFrequency ifr = new InvoiceFrequency(id);
            ifr.setInvoiceFrequencyNumber(rs.getInt(index++));
            ifr.setDescription(rs.getString(index++));
            dtoCustomerCompliancy.setInvoiceFrequency(ifr);
        } else {
            dtoCustomerCompliancy.setInvoiceFrequency(null);
            index++;
            index++;
        }

        dtoCustomerCompliancy.setMinimumInvoiceAmount(rs.getDouble(index++));

        // Both comment objects are always created, even when their join found no row. In that case
        // their dates and description are null, and whether a row existed is recorded separately
        // further down.
        final CustomerBillingComment cbci = new CustomerBillingComment(dtoCustomerCompliancy.getID());
        cbci.setStartDate(rs.getDate(index++));
        cbci.setEndDate(rs.getDate(index++));
        cbci.setDescription(rs.getString(index++));
        // Type 1 and 2 here match the values bound to the two CUSTOMERBILLINGCOMMENT join
        // conditions in the query.
        cbci.setType(1);
        dtoCustomerCompliancy.setCommentOnInvoice(cbci);

        final CustomerBillingComment cbcs = new CustomerBillingComment(dtoCustomerCompliancy.getID());
        cbcs.setStartDate(rs.getDate(index++));
        cbcs.setEndDate(rs.getDate(index++));
        cbcs.setDescription(rs.getString(index++));
        cbcs.setType(2);
        dtoCustomerCompliancy.setCommentOnStatement(cbcs);

        dtoCustomerCompliancy.setSystemUserID(rs.getLong(index++));
        dtoCustomerCompliancy.setTimestamp(rs.getTimestamp(index++));

        // These three customer ids come from left outer joins. They are read only to learn whether
        // the billing-info row and each billing-comment row exist.
        rs.getLong(index++);
        dtoCustomerCompliancy.setCustomerBillingInfo(!rs.wasNull());

        rs.getLong(index++);
        dtoCustomerCompliancy.setInvoiceCustomerBillingComment(!rs.wasNull());

        rs.getLong(index++);
        dtoCustomerCompliancy.setStatementCustomerBillingComment(!rs.wasNull());

        dtoCustomerCompliancy.setAllowAutomaticSales("Y".equals(rs.getString(index++)));

        // The label layout has no companion column, so neither branch moves the index.
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            final LabelLayout nameLbl = new LabelLayout(id);
            dtoCustomerCompliancy.setNameLabelLayout(nameLbl);
        } else {
            dtoCustomerCompliancy.setNameLabelLayout(null);
        }

        dtoCustomerCompliancy.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setChargeLossForPoolItems(rs.getInt(index++) == 1);
        dtoCustomerCompliancy.setChargeLossForUniquePoolDays(rs.getInt(index++));
        dtoCustomerCompliancy.setCustomerRelated(rs.getInt(index++));
        dtoCustomerCompliancy.setSoilCount("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setInternetOrdering("Y".equals(rs.getString(index++)));

        // Unlike the other lookup ids, this one is read as an int. A null template id still skips
        // its CODE column.
        final int maathID = rs.getInt(index++);
        if (!rs.wasNull()) {
            final MAATemplateHeader maath = new MAATemplateHeader(maathID);
            maath.setCode(rs.getString(index++));
            dtoCustomerCompliancy.setRAAccessTemplate(maath);
        } else {
            dtoCustomerCompliancy.setRAAccessTemplate(null);
            index++;
        }

        dtoCustomerCompliancy.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setChargeRepairs(rs.getInt(index++));
        dtoCustomerCompliancy.setChargeRepairsCOG(rs.getInt(index++));
        dtoCustomerCompliancy.setVariableServices(rs.getInt(index++));
        dtoCustomerCompliancy.setChargeResidualValue("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setChargeLossCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));

        final double materialMaintenacePercentage = rs.getDouble(index++);
        final double materialLossPercentage = rs.getDouble(index++);
        final double mbyoPPercentage = rs.getDouble(index++);
        // The four percentages are read before the null test because wasNull only reports the most
        // recently read column. That column is the garment loss percentage.
        final double garmentLossPercentage = rs.getDouble(index++);
        // a null garment loss percentage is taken to mean there is no budget protection row
        if (!rs.wasNull()) {
            final CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection();
            customerBudgetProtection.setMaterialMaintenancePercentage(materialMaintenacePercentage);
            customerBudgetProtection.setMaterialLossPercentage(materialLossPercentage);
            customerBudgetProtection.setGarmentSetup("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentLoss("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentRepair("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setGarmentEmblem("Y".equals(rs.getString(index++)));
            customerBudgetProtection.setMBYOPercentage(mbyoPPercentage);
            customerBudgetProtection.setGarmentLossPercentage(garmentLossPercentage);

            dtoCustomerCompliancy.setCustomerBudgetProtection(customerBudgetProtection);
        } else {
            // These five skips match GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR
            // and GARMENTEMBLEM, which the branch above reads when the row exists.
            index++;
            index++;
            index++;
            index++;
            index++;
        }

        dtoCustomerCompliancy.setAutoSoilPercentage(rs.getDouble(index++));
        dtoCustomerCompliancy.setPoRequired(rs.getInt(index++));
        dtoCustomerCompliancy.setGarmentRentSpecification(rs.getInt(index++));
        dtoCustomerCompliancy.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setPaymentType(rs.getInt(index++));
        dtoCustomerCompliancy.setCreditCardPayment(rs.getInt(index++));

        final long creditCardChargeScheduleID = rs.getLong(index++);
        dtoCustomerCompliancy
                .setCreditCardChargeSchedule(!rs.wasNull() ? Long.valueOf(creditCardChargeScheduleID) : null);

        // The three charge flags do not set fields directly. They put the DTO into lists whose
        // prices are loaded in bulk once every row has been read.
        if ("Y".equals(rs.getString(index++))) {
            custWithPrepCharge.add(dtoCustomerCompliancy);
        }
        if ("Y".equals(rs.getString(index++))) {
            custWithCashDelayCharge.add(dtoCustomerCompliancy);
        }
        if ("Y".equals(rs.getString(index++))) {
            custWithExchangeCharge.add(dtoCustomerCompliancy);
        }
        dtoCustomerCompliancy.setNoEmblemCharge1stInvoice("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setNoPrepCharge1stInvoice("Y".equals(rs.getString(index++)));
        dtoCustomerCompliancy.setNonGarmentChargeResidualValue("Y".equals(rs.getString(index++)));
        // This is the last column, so the index is not advanced.
        dtoCustomerCompliancy.setNonGarmentChargeLossCharge("Y".equals(rs.getString(index)));
        customerCompliancyList.add(dtoCustomerCompliancy);
    }

}
