package obvatia.dal.customer;

import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerGarmentCharges;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 *  PersistenceDelegate for the Customer objects
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /**
     * Returns the latest of the earliest cutoff dates of the customers to invoice
     * @param cluster Cluster filter, may be null
     * @param invoiceFrequency An instance of the InvoiceFrequency class indicating the invoice frequency of the customer
     * @param minCustomerNo Minimum customer number filter
     * @param maxCustomerNo Maximum customer number filter
     * @param onlyConsolidated Indicator for only consolidated customers
     * @param excludeCustomersInCluster Indicator for excluding customers that are in a cluster
     * @param allowedCustomerRentPeriods Array indicating the possible periods of customer rent
     * @param invoicedBU Instance of the BusinessUnitClass, corresponding to the invoiced businessUnit
     * @param onlyGenerateCorectionInv Indicator for generating only correction invoices
     * @param filterOnDefaultOrProcessedBU Indicator for filtering using only the business units where the customer has activities
     * @param onlyPWBCustomers Indicator for restricting to only PWB customers
     * @return The cutoff date, or null if no customer matches
     * @throws obvatia.exceptions.ServerArchipelException
     */
    @Override
    public Date getLastCustomerCutOffDate(
            Cluster cluster,
            InvoiceFrequency invoiceFrequency,
            long minCustomerNo,
            long maxCustomerNo,
            boolean onlyConsolidated,
            boolean excludeCustomersInCluster,
            ArrayList allowedCustomerRentPeriods,
            final BusinessUnit invoicedBU,
            final boolean onlyGenerateCorectionInv,
            boolean filterOnDefaultOrProcessedBU,
            boolean onlyPWBCustomers) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Single timestamp taken up front so all six correction-invoice date binds share the same
        // value.
        Date dateActive = new Date(System.currentTimeMillis());

        try {
            long invoiceFrequencyID = -1;
            if (invoiceFrequency != null) {
                invoiceFrequencyID = invoiceFrequency.getID();
            }

            long clusterID = -1;
            if (cluster != null) {
                clusterID = cluster.getID();
            }

            // Zero means no lower limit and is mapped to the -1 sentinel used for every unset
            // filter.
            if (minCustomerNo == 0) {
                minCustomerNo = -1;
            }

            if (maxCustomerNo == 0) {
                maxCustomerNo = -1;
            }

            String sqlSelectCustomers = getStatementCustomersToInvoice(invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated, excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, onlyPWBCustomers, true, clusterID, false, false, false);

            // Takes each matching customer's earliest cutoff date and sorts those descending, so
            // the first row is the latest of the earliest dates; rows with a null cutoff date are
            // excluded.
            String sqlStatement = "select min(CUSTOMERACTIVITIES.CUTOFFDATE), CUSTOMER_ID \n"
                    + "from CUSTOMERACTIVITIES \n"
                    + "where CUSTOMER_ID in ( " + sqlSelectCustomers + ") and INVOICEBUSINESSUNIT_ID = ? and CUTOFFDATE is not null \n"
                    + "group by CUSTOMER_ID \n"
                    + "order by min(CUSTOMERACTIVITIES.CUTOFFDATE) desc";

            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound strictly left to right, so each block below must match, in
            // count and order, the placeholders that getStatementCustomersToInvoice emits for the
            // same flags; adding or reordering a condition there without mirroring it here shifts
            // every later bind index.
            int bind = 1;

            // With invoice-per-activity the frequency id is bound even when it is -1, because the
            // placeholder is always present in that mode.
            if (hasInvoicePerActivity()) {
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }
            if (clusterID != -1) {
                stmt.setLong(bind, clusterID);
                bind++;
            }
            // The range is bound as a pair whenever either bound is set, so the unset side is
            // passed as -1.
            if ((minCustomerNo != -1) || (maxCustomerNo != -1)) {
                stmt.setLong(bind, minCustomerNo);
                bind++;
                stmt.setLong(bind, maxCustomerNo);
                bind++;
            }
            // When invoice-per-activity is on, the frequency id is bound twice here, otherwise
            // once; nothing is bound when there is no frequency filter.
            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity()) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    bind++;
                }
                stmt.setLong(bind, invoiceFrequencyID);
                bind++;
            }

            // This bind depends on both excludeCustomersInCluster and hasInvoicePerActivity; it
            // reuses invoiceFrequencyID, which may still be -1.
            if (excludeCustomersInCluster) {
                if (hasInvoicePerActivity()) {
                    stmt.setLong(bind, invoiceFrequencyID);
                    bind++;
                }
            }

            // With filterOnDefaultOrProcessedBU the business unit id is bound three times,
            // otherwise once.
            if (invoicedBU != null) {
                if (filterOnDefaultOrProcessedBU) {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                } else {
                    stmt.setLong(bind, invoicedBU.getID());
                    bind++;
                }
            }

            // Correction-invoice mode binds one flag followed by six copies of today's date, in
            // that fixed order.
            if (onlyGenerateCorectionInv) {
                stmt.setInt(bind++, 1);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            // The last placeholder is always INVOICEBUSINESSUNIT_ID in the outer query, so this
            // bind must stay after all the sub-select binds.
            stmt.setLong(bind, getSession().getCurrentBusinessUnit().getID());

            rs = stmt.executeQuery();

            // No row means no customer matched, which the caller sees as null.
            if (!rs.next()) {
                return null;
            }

            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Auxiliary method for initializing the customer, debtor and address objects used in invoicing...
     * @param rs Result set with one customer per row
     * @return A list of Customer objects
     */
    private ArrayList getCustomersToInvoiceFromRS(ResultSet rs) throws SQLException, ServerArchipelException {
        // The fetch size is only an initial capacity hint; the list grows as rows are read.
        ArrayList result = new ArrayList(rs.getFetchSize());
        // Column positions are fixed by the customer select; inserting a column there shifts every
        // numeric index below.
        while (rs.next()) {
            Customer cust = new Customer(rs.getLong(1));
            cust.setNumber(rs.getLong(2));
            cust.setName(rs.getString(3));
            cust.setPaymentMethod(rs.getInt(4));
            cust.setDateActive(rs.getDate(5));
            cust.setDateInactive(rs.getDate(6));
            cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));
            cust.setCurrency(new Currency(rs.getLong(8)));
            cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
            cust.setDebtor(new Debtor(rs.getLong(10)));
            cust.getDebtor().setNumber(rs.getLong(11));
            cust.getDebtor().setName(rs.getString(12));
            cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo());
            cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(13));
            cust.getDebtor().getCustomerBillingInfo().setPrintInvoice(rs.getInt("printinvoice"));
            // Read by name, unlike most columns; wasNull must be checked right after this getLong,
            // before any other column is read.
            long cpi = rs.getLong("paybycustomer_link_id");
            if (!rs.wasNull()) {
                cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(cpi));
            }

            // Each nullable foreign key is followed at once by wasNull, because wasNull only
            // reports on the most recently read column.
            long id = rs.getLong(14);
            if (rs.wasNull()) {
                cust.getDebtor().setInvoiceAddress(null);
            } else {
                cust.getDebtor().setInvoiceAddress(new Address(id));
            }
            id = rs.getLong(15);
            if (rs.wasNull()) {
                cust.setStates(null);
            } else {
                cust.setStates(new States(id));
            }
            id = rs.getLong(16);
            if (rs.wasNull()) {
                cust.setCityTaxAuthority(null);
            } else {
                cust.setCityTaxAuthority(new CityCounty(id));
            }
            id = rs.getLong(17);
            if (rs.wasNull()) {
                cust.setCountyTaxAuthority(null);
            } else {
                cust.setCountyTaxAuthority(new CityCounty(id));
            }
            Language lang = new Language(rs.getLong(18));
            genericLoad(lang);
            cust.setLanguage(lang);
            cust.setMinimumInvoiceAmount(rs.getDouble(19));
            // Flag columns hold "Y" for true; any other value, including null, reads as false.
            cust.setTaxable("Y".equals(rs.getString(20)));
            cust.setChargeRepairs(rs.getInt(21));
            cust.setChargeResidualValue("Y".equals(rs.getString(22)));
            cust.setDaysNoPrepCharge(rs.getShort(23));
            cust.getDebtor().setCountry(new Country(rs.getLong(24)));
            cust.setSplitInvoices(rs.getInt(25));
            cust.setCountry(new Country(rs.getLong(26)));
            // Set again from column 49 further down, so the later value is the one kept.
            cust.setGarmentRentSpecification(rs.getInt(27));
            cust.setLegalName(rs.getString(28));
            cust.getDebtor().setLegalName(rs.getString(29));
            id = rs.getLong(30);
            if (rs.wasNull()) {
                cust.setInvoiceAddress(null);
            } else {
                cust.setInvoiceAddress(new Address(id));
            }
            // Address details are loaded only for ids that were present.
            if (cust.getDebtor().getInvoiceAddress() != null) {
                genericLoadInfo(cust.getDebtor().getInvoiceAddress());
            }
            if (cust.getInvoiceAddress() != null) {
                genericLoadInfo(cust.getInvoiceAddress());
            }
            cust.setExtraname1(rs.getString(31));
            cust.setExtraname2(rs.getString(32));
            cust.getDebtor().setExtraname1(rs.getString(33));
            cust.getDebtor().setExtraname2(rs.getString(34));
            cust.getCurrency().setExchangeRate(rs.getDouble(35));
            cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice("Y".equals(rs.getString(36)));
            cust.setDirectInvDeliveries("Y".equals(rs.getString(37)));
            cust.setDirectInvCleanWeights("Y".equals(rs.getString(38)));
            cust.setDirectInvSoilWeights("Y".equals(rs.getString(39)));
            cust.setDirectInvMinimumAmount(rs.getDouble(40));
            cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(41)));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(42));
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(43));
            id = rs.getLong(44);
            if (rs.wasNull()) {
                cust.setVisitAddress(null);
            } else {
                cust.setVisitAddress(new Address(id));
                genericLoadInfo(cust.getVisitAddress());
            }

            // locker service config
            id = rs.getLong(45);
            // Locker settings exist only when column 45 is non-null; otherwise
            // getCustomerLockerManagement stays unset.
            if (!rs.wasNull()) {
                cust.setCustomerLockerManagement(new CustomerLockerManagement());
                cust.getCustomerLockerManagement().setChargeRent(rs.getInt(46));
                cust.getCustomerLockerManagement().setChargeService(rs.getInt(47));
                cust.getCustomerLockerManagement().setFixedNumberBank(rs.getInt(48));
            }

            cust.setGarmentRentSpecification(rs.getInt(49));
            cust.setRentPeriod(rs.getInt(50));

            // A LabelLayout is built first and then dropped if the id was null; the codes come
            // from columns 53 and 54, not the adjacent ones.
            cust.setCodeLabelLayout(new LabelLayout(rs.getLong(51)));
            if (rs.wasNull()) {
                cust.setCodeLabelLayout(null);
            } else {
                cust.getCodeLabelLayout().setCode(rs.getString(53));
            }
            // wasNull here refers to column 52, read in the line above.
            cust.setNameLabelLayout(new LabelLayout(rs.getLong(52)));
            if (rs.wasNull()) {
                cust.setNameLabelLayout(null);
            } else {
                cust.getNameLabelLayout().setCode(rs.getString(54));
            }
            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentDiscount(rs.getDouble(55));
            cust.setWeeklyMinInvAmount("Y".equals(rs.getString(56)));

            cust.getCurrency().setCode(rs.getString(57));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(58));
            cust.getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(59));

            cust.setChargeLossCharge("Y".equals(rs.getString(60)));
            cust.setGarmentInsurance(rs.getInt(61));
            cust.setInsurancePriceType(rs.getInt(62));
            cust.setChargeRepairCog(rs.getInt(63));
            cust.setEmblemSpecification(rs.getInt(64));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(65)));
            cust.getCurrency().setDecimals(rs.getInt(66));

            // Column 69 is applied only when a pay-by customer was found in the
            // paybycustomer_link_id column.
            if (cust.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().setCustomerBillingInfo(new CustomerBillingInfo(cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID()));
                cust.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo().setPayByCustomerType(rs.getInt(69));
            }

            // read only to test the column for null
            rs.getLong(70);
            // Column 70 only flags whether residential settings exist; the object is created empty
            // and only allowRepair is filled, from column 99 at the end.
            if (!rs.wasNull()) {
                cust.setCustomerResidentialSettings(new CustomerResidentialSettings());
            }
            cust.setContractUsage(rs.getInt(71));
            cust.getDebtor().setInvoiceCluster(new Cluster(rs.getLong(72)));
            cust.setSplitInvoicesPerActivity("Y".equals(rs.getString(73)));
            cust.setMinInvoiceAmountToBeReached(rs.getDouble(74));

            // The customer's own invoice cluster stays unset when null, whereas the debtor's
            // cluster from column 72 is always created, with id 0 for SQL null.
            long clustId = rs.getLong(75);
            if (!rs.wasNull()) {
                cust.setInvoiceCluster(new Cluster(clustId));
            }
            cust.getDebtor().getCountry().setCode(rs.getString(76));
            cust.setVariableServices(rs.getInt(77));
            cust.setChargeServiceCosts("Y".equals(rs.getString(78)));
            cust.setMinInvoicePerSplitGroup("Y".equals(rs.getString(79)));
            cust.getDebtor().getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(80));
            cust.setChargeLossForPoolItems(rs.getInt(81));
            cust.getDebtor().setEMail(rs.getString(82));
            cust.setSendInvoiceTo(rs.getInt(83));
            cust.setEMail(rs.getString(84));
            cust.setDepreciationLossCharge("Y".equals(rs.getString(85)));
            cust.setReceiveFromLaundryScan("Y".equals(rs.getString(86)));
            cust.setSendToLaundryScan("Y".equals(rs.getString(87)));
            cust.setRepairSpecifOnInvoice(rs.getInt(88));
            cust.setContractCoefficient(rs.getDouble(89));
            id = rs.getLong(90);

            if (rs.wasNull()) {
                cust.setInvoiceCurrency(null);
            } else {
                // Both currency columns are ignored unless hasInvoiceCurrency; a non-null id then
                // leaves the field untouched rather than null.
                if (hasInvoiceCurrency()) {
                    cust.setInvoiceCurrency(new Currency(id));
                    genericLoadInfo(cust.getInvoiceCurrency());
                }
            }
            id = rs.getLong(91);
            if (rs.wasNull()) {
                cust.setPlantCurrency(null);
            } else {
                if (hasInvoiceCurrency()) {
                    cust.setPlantCurrency(new Currency(id));
                    genericLoadInfo(cust.getPlantCurrency());
                }
            }

            cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setPaymentTermType(rs.getByte(92));

            // Uses the customer id from column 1 as the CustomerGeneral id.
            cust.setCustomerGeneral(new CustomerGeneral(rs.getLong(1)));

            // Column 93 acts as a presence test for the four general charge flags; when it is null
            // none of them is set.
            rs.getString(93);
            if (!rs.wasNull()) {
                cust.getCustomerGeneral().setNonGarmentChargeResidualValue("Y".equals(rs.getString(93)));
                cust.getCustomerGeneral().setNonGarmentChargeLossCharge("Y".equals(rs.getString(94)));
                cust.getCustomerGeneral().setChargeIncreaseOfCircInv("Y".equals(rs.getString(95)));
                cust.getCustomerGeneral().setChargeDecreaseOfCircInv("Y".equals(rs.getString(96)));
            }

            // Garment charges are attached only when column 97 is non-null.
            rs.getInt(97);
            if (!rs.wasNull()) {
                CustomerGarmentCharges customerGarmentCharges = new CustomerGarmentCharges();
                customerGarmentCharges.setRentCalcMethodPositiveMove(rs.getInt(97));
                customerGarmentCharges.setRentCalcMethodNegativeMove(rs.getInt(98));
                cust.setCustomerGarmentCharges(customerGarmentCharges);
            }

            if (cust.getCustomerResidentialSettings() != null) {
                cust.getCustomerResidentialSettings().setAllowRepair(rs.getInt(99));
            }

            result.add(cust);
        }
        return result;
    }

}
