package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Builds the customer selection for invoicing as one SQL string. Every "?" it adds must be bound
 * by the caller in the same order the fragments are appended.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    /**
     ** Gets the sql statement used to get the customers that will be invoiced
     * Decide the columns that the query will return. If the parameter onlyColumns is true, the long list
     * of customer detail columns is left out of the select, for callers who are
     * only interested in customerIDs.
     */
    public String getStatementCustomersToInvoice(long invoiceFrequencyID, long customerNumberFrom,
            long customerNumberTo, boolean onlyConsolidatedInvoice, boolean excludeInvoicedCustomersForFrequency,
            ArrayList customerRentPeriodToLimitSelection, BusinessUnit privateBusinessUnit,
            boolean getCustomersToGenerateCorectionInvoices, boolean filterOnDefaultOrInvoiceBU,
            boolean onlyPWBCustomers, boolean onlyColumns, long clusterID, boolean getCorectionInvoices,
            boolean fromConsolidatedInvoice, boolean finalizeRevenueInvoices) {
        // The CLUST common table expression maps customers to clusters. When invoiceFrequencyID >
        // 0 it is limited to clusters of that frequency and takes the first placeholder. Otherwise
        // it covers all clusters and takes no parameter.
        String ret = "with CLUST as \n(select CC.CLUSTER_ID, CC.CUSTOMER_ID \n                     from CUSTOMERSPERCLUSTER CC"
                        + (invoiceFrequencyID > 0 ? ", \t"
                                        + "CUSTOMERCLUSTER C"
                                        + " where C.INVOICEFREQUENCY_ID = ? and CC.CLUSTER_ID  = C.CLUSTER_ID)"
                        : ")");
        // With onlyColumns true, the select list shrinks to CUSTOMER_ID plus the columns after the
        // detail block (CR.CUSTOMER_ID, CONTRACTUSAGE, the cluster ids, and so on). A result-set
        // reader must know which shape it gets, because column positions differ between the two.
        ret += "select CUST.CUSTOMER_ID "
                        + (onlyColumns ? ""
                                        : ", CUST.CUSTOMERNUMBER"
                                                        + ", CUST.NAME, CUST.PAYMENTMETHOD, CUST.DATEACTIVE, CUST.DATEINACTIVE, CUST.INVOICEFREQUENCY_ID, CUST.CURRENCY_ID, CURRENCY.INVOICEAMOUNTDECIMALS, CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER, DEBT.NAME, CBI.CREDITSQUEEZEPERC, DEBT.INVOICEADDRESS_ID"
                                                        + ", CUST.STATES_ID, CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, CUST.LANGUAGE_ID, CUST.MINIMUMINVOICEAMOUNT, CUST.TAXABLE, CUST.CHARGEREPAIRS, CUST.CHARGERESIDUALVALUE, CUST.DAYSNOPREPCHARGE, DEBT.COUNTRY_ID, CUST.SPLITINVOICES, CUST.COUNTRY_ID, CUST.GARMENTRENTSPECIFICATION, CUST.LEGALNAME, DEBT.LEGALNAME, CUST.INVOICEADDRESS_ID, CUST.EXTRANAME1, CUST.EXTRANAME2, DEBT.EXTRANAME1, DEBT.EXTRANAME2, CURRENCY.EXCHANGERATE, CBI.CONSOLIDATEDINVOICE"
                                                        + ", CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS, CUST.DIRECTINVMINIMUMAMOUNT, PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS, CUST.VISITADDRESS_ID, CLM.CUSTOMER_ID, CLM.CHARGERENT, CLM.CHARGESERVICE, CLM.FIXEDNUMBERBANK, CUST.GARMENTRENTSPECIFICATION, CUST.RENTPERIOD, CUST.CODELABELLAYOUT_ID, CUST.NAMELABELLAYOUT_ID, "
                                                        + "(select LLCODE.CODE from LABELLAYOUT LLCODE \n    where LLCODE.LABELLAYOUT_ID = CUST.CODELABELLAYOUT_ID) LLCODE_CODE,\n"
                                                        + "(select LLNAME.CODE from LABELLAYOUT LLNAME\n    where LLNAME.LABELLAYOUT_ID = CUST.NAMELABELLAYOUT_ID) LLNAME_CODE,\n"
                                                        + " PT.PAYMENTDISCOUNT, CUST.WEEKLYMININVAMOUNT, CURRENCY.CODE, "
                                                        + "  CBI.financechargeputon, CBI.financechargedays, CUST.chargelosscharge, CUST.garmentinsurance, CUST.INSURANCEPRICETYPE, CUST.chargerepaircog, CUST.emblemspecification, CUST.DEFAULTBUSINESSUNIT_ID, CURRENCY.DECIMALS "
                                                        + " , CBI.printinvoice,CBI.paybycustomer_link_id "
                                                        + " , (SELECT pCBI.PAYBYCUSTOMER FROM CUSTOMERBILLINGINFO pCBI WHERE pCBI.CUSTOMER_ID = CBI.paybycustomer_link_id) ")
                        + " , CR.CUSTOMER_ID"
                        + " , CUST.CONTRACTUSAGE "
                        + " , (select C2.CLUSTER_ID from CLUST C2 where C2.CUSTOMER_ID = DEBT.CUSTOMER_ID) DEBT_CLUSTER_ID, \n"
                                        + "CUST.SPLITINVOICESPERACTIVITY, cust.mininvamounttobereached, "
                                        + "  (select C1.CLUSTER_ID from CLUST C1 where C1.CUSTOMER_ID = CUST.CUSTOMER_ID) CUST_CLUSTER_ID \n"
                        + ", (select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID)"
                                        + ", CUST.VARIABLESERVICES, CUST.CHARGESERVICECOSTS"
                                        + ", CUST.MININVOICEPERSPLITGROUP "
                                        + ", CBI.sendinvoiceby, CUST.chargelossforpoolitems"
                                        + ",  DEBT.EMAIL, CUST.sendinvoiceto, CUST.EMAIL,"
                                        + "CUST.DEPRECIATIONLOSSCHARGE, CUST.RECEIVEFROMLAUNDRYSCAN, CUST.SENDTOLAUNDRYSCAN, CUST.REPAIRSPECIFICATIONONINVOICE, CUST.CONTRACTCOEFFICIENT, CUST.INVOICECURRENCY_ID,"
                                        + "(SELECT C.DEFAULTCURRENCY_ID FROM PLANT P, BUSINESSUNIT BU, COUNTRY C WHERE C.COUNTRY_ID=P.COUNTRY_ID AND P.PLANT_ID=BU.PLANT_ID AND BU.BUSINESSUNIT_ID =CUST.DEFAULTINVOICEBUSINESSUNIT_ID), PT.PAYMENTTERMTYPE, CG.NONGARMENTCHARGERESIDUALVALUE, CG.NONGARMENTCHARGELOSSCHARGE, CG.CHARGEINCREASEOFCIRCINV, CG.CHARGEDECREASEOFCIRCINV, CGC.RENTCALCMETHODPOSITIVEMOVE, "
                                        + "CGC.RENTCALCMETHODNEGATIVEMOVE, CR.ALLOWREPAIR ";

        // CURRENCY and PAYMENTTERMS are comma-joined, so the currency and payment-terms conditions
        // at the end of this WHERE clause are what keep them from multiplying rows. DEBT and CBI
        // are inner joins, so a customer without a debtor row or a debtor billing row is never
        // returned.
        ret += "from CUSTOMER CUST "
                        + "left outer join CUSTOMERLOCKERMANAGEMENT CLM on CUST.CUSTOMER_ID = CLM.CUSTOMER_ID "
                        + " left outer join CUSTOMERRESIDENTIALSETTINGS CR ON CR.CUSTOMER_ID = CUST.CUSTOMER_ID "
                        + " left outer join CUSTOMERGARMENTCHARGES CGC ON CGC.CUSTOMER_ID = CUST.CUSTOMER_ID "
                        + " left outer join CUSTOMERGENERAL CG ON CG.CUSTOMER_ID = CUST.CUSTOMER_ID "
                        + " join CUSTOMER DEBT on DEBT.CUSTOMER_ID = CUST.DEBTOR_ID "
                        + " join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUST.DEBTOR_ID , CURRENCY, PAYMENTTERMS PT "
                        + "where CUST.ACTIVE = 'Y' and "
                        + (clusterID > 0 ? " exists (select 1 from CLUST where CLUST.CUSTOMER_ID = CUST.CUSTOMER_ID and CLUST.CLUSTER_ID = ?) and " : "")
                        + "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID ";
        // Either bound being positive adds the range with both placeholders. With only
        // customerNumberTo = 500 given, the range is 0..500. With only customerNumberFrom = 100
        // given, the upper bound is 0, which matches nobody.
        if (customerNumberFrom > 0 || customerNumberTo > 0) {
            // When finalizing revenue invoices, the number range selects the debtors of customers
            // in that range rather than the customers themselves.
            if (finalizeRevenueInvoices) {
                ret += "and CUST.CUSTOMER_ID in (select distinct CT.DEBTOR_ID from CUSTOMER CT where CT.CUSTOMERNUMBER >= ? and CT.CUSTOMERNUMBER <= ?)";
            } else {
                ret += "and CUST.CUSTOMERNUMBER >= ? and CUST.CUSTOMERNUMBER <= ? ";
            }
        }

        // The value -1 is the only one that skips this filter. An id of 0 still adds the condition
        // and binds 0, while the CLUST expression above stays unfiltered because it checks > 0.
        if (invoiceFrequencyID != -1) {
            // Per-activity invoicing lets a split customer match through any activity with this
            // frequency, so this branch uses two placeholders instead of one.
            if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                ret += "  and ((CUST.SPLITINVOICESPERACTIVITY = 'N' and \n         \t\t\t\t\t\t\t\t\t\t\t\t\t\t CUST.INVOICEFREQUENCY_ID = ? ) \n         \t\t\t\t\t\t\t\t\t\t\t\t\t\t or \n        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t(CUST.SPLITINVOICESPERACTIVITY = 'Y' and \n        \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t exists (select 1\n                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t from  CUSTOMERACTIVITIES CA \n                 \t\t\t\t\t\t\t\t\t\t\t\t\t\t where CA.INVOICEFREQUENCY_ID = ? and \n                       \t\t\t\t\t\t\t\t\t\t\t\t\t\t CA.CUSTOMER_ID = CUST.CUSTOMER_ID)))";
            } else {
                ret += "and CUST.INVOICEFREQUENCY_ID = ? ";
            }
        }

        // With finalizeRevenueInvoices and a customer number range, the range already resolves to
        // debtors, so the consolidated restriction is applied only when no range is given.
        if (onlyConsolidatedInvoice && (!finalizeRevenueInvoices || customerNumberFrom < 1 && customerNumberTo < 1)) {
            ret += "and CUST.CUSTOMER_ID = DEBT.CUSTOMER_ID and CBI.CONSOLIDATEDINVOICE = 'Y' ";
        }

        if (excludeInvoicedCustomersForFrequency) {
            if (hasInvoicePerActivity()) {
                // This exclusion has a placeholder only in the per-activity branch. The other
                // branch excludes any clustered customer regardless of frequency.
                ret += " and not exists ( select 1 \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC1, CUSTOMERCLUSTER C1 \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC1.CUSTOMER_ID = CUST.CUSTOMER_ID and \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t      CC1.CLUSTER_ID  = C1.CLUSTER_ID and \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t  C1.INVOICEFREQUENCY_ID = ? )";
            } else {
                ret += " and not exists ( select 1 \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom CUSTOMERSPERCLUSTER CC3 \n\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere CC3.CUSTOMER_ID = CUST.CUSTOMER_ID) \n";
            }
        }

        // Rent periods are inlined as literals, not bound, so they add no placeholders. Each
        // element must be an Integer, or the cast throws ClassCastException. An empty or null list
        // adds no filter.
        if (customerRentPeriodToLimitSelection != null && customerRentPeriodToLimitSelection.size() >= 1) {
            Iterator it = customerRentPeriodToLimitSelection.iterator();
            ret += " and CUST.RENTPERIOD IN (";
            StringBuilder sb = new StringBuilder();
            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{ret});
            boolean bFirst = true;
            while (it.hasNext()) {
                if (!bFirst) {
                    ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{", "});
                }
                bFirst = false;
                int jj = ((Integer) it.next()).intValue();
                ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{"" + jj});
            }

            ABSStringUtils.concatenateStringsToStringBuilder(sb, new String[]{" ) "});
            ret = sb.toString();
        }

        // The number of business-unit placeholders depends on the flags: two for finalize plus
        // consolidated, three for the other default-or-invoice filter, and one or none otherwise.
        if (privateBusinessUnit != null) {
            if (filterOnDefaultOrInvoiceBU) {
                if (finalizeRevenueInvoices && fromConsolidatedInvoice) {
                    ret += "and CUST.CUSTOMER_ID in (select distinct CT.DEBTOR_ID from CUSTOMER CT where ((CT.DEFAULTBUSINESSUNIT_ID = ?) or exists  (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA   where CA.CUSTOMER_ID = CT.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?)))";
                } else {
                    ret += "and ((CUST.DEFAULTBUSINESSUNIT_ID = ?) or (CUST.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?)) ";
                }
            } else {
                if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                    ret += "and exists (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = CUST.CUSTOMER_ID and CA.INVOICEBUSINESSUNIT_ID = ?) ";
                }

            }
        }

        // Each correction filter adds seven placeholders: a billing method followed by six
        // reference dates.
        if (getCustomersToGenerateCorectionInvoices) {
            ret += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC \n                      "
                            + "where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and \n"
                            + "                            PLPC.CHANGESPERWEEK = 'N' AND PLPC.BILLINGMETHOD = ? AND \n"
                            + "                            ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or (PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                            + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or (PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }
        if (onlyPWBCustomers) {
            ret += "and exists (select 1 from customerresidentialsettings crs where crs.customer_id = CUST.customer_id)";
        }
        if (getCorectionInvoices) {
            ret += "and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC                       where PLPC.CUSTOMER_ID = CUST.CUSTOMER_ID and                             PLPC.INVOICEFREQRELATEDRENTPRICE = 'Y' AND PLPC.INVENTORYBILLINGTYPE = 0 AND                             PLPC.BILLINGMETHOD = ? AND                             ((PLPC.DATEACTIVE <= ? AND ? <= CUST.DATEINACTIVE ) or (PLPC.DATEACTIVE <= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ? ))\n"
                    + "                            and ((PLPC.DATEINACTIVE >= ? AND ? <= CUST.DATEINACTIVE) or (PLPC.DATEINACTIVE >= CUST.DATEINACTIVE AND CUST.DATEINACTIVE <= ?)))";
        }
        return ret;
    }


    /**
     * Gets a list with customers to invoice, based on certain parameters.
     * Returns null if the query fails.
     *
     * @param invoiceFrequencyID the id of the selected invoiceFrequency. If ==-1, no invoice frequency filter is applied
     * @param customerNumberFrom the minimum customernumber of the desired result (range search)
     * @param customerNumberTo   the maximum customernumber of the desired result (range search)
     * @param excludeInvoicedCustomersForFrequency
     *                           excludes customers that belong to a cluster.
     * @return An arraylist of customers that match the given parameters (see method).
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<Customer> getCustomersToInvoice(long invoiceFrequencyID, long customerNumberFrom,
            long customerNumberTo, boolean onlyConsolidatedInvoice, boolean excludeInvoicedCustomersForFrequency,
            ArrayList customerRentPeriodToLimitSelection, BusinessUnit privateBusinessUnit,
            boolean getCustomersToGenerateCorectionInvoices, boolean filterOnDefaultOrInvoiceBU,
            boolean onlyPWBCustomers, boolean getCorectionInvoices, boolean fromConsolidatedInvoice,
            boolean finalizeRevenueInvoices) throws ServerArchipelException {
        // Uses the transaction's shared connection. Only the result set and statement are closed
        // here, not the connection.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The current date is the reference date bound to every date placeholder of the correction
        // filters.
        Date dateActive = new Date(System.currentTimeMillis());
        try {
            String sqlStatement;
            // Full detail columns are requested, and clusterID -1 disables the cluster filter, so
            // no cluster placeholder is bound below.
            sqlStatement = getStatementCustomersToInvoice(invoiceFrequencyID, customerNumberFrom,
                    customerNumberTo, onlyConsolidatedInvoice, excludeInvoicedCustomersForFrequency,
                    customerRentPeriodToLimitSelection, privateBusinessUnit, getCustomersToGenerateCorectionInvoices,
                    filterOnDefaultOrInvoiceBU, onlyPWBCustomers, false, -1, getCorectionInvoices,
                    fromConsolidatedInvoice, finalizeRevenueInvoices);
            // The statement ends with a space or ")", so appending the ORDER BY needs no leading
            // separator.
            sqlStatement += "order by CUST.CUSTOMERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            // The binds below follow the placeholder order of the built SQL: CLUST frequency,
            // number range, frequency filter, exclusion, business unit, and corrections.
            // Reordering either side shifts every later parameter.
            int bind = 1;
            if (invoiceFrequencyID > 0) {
                stmt.setLong(bind++, invoiceFrequencyID);
            }
            if (customerNumberFrom > 0 || customerNumberTo > 0) {
                stmt.setLong(bind++, customerNumberFrom);
                stmt.setLong(bind++, customerNumberTo);
            }
            // In the per-activity branch the frequency is bound twice, once for non-split
            // customers and once for the activity subquery.
            if (invoiceFrequencyID != -1) {
                if (hasInvoicePerActivity() && !fromConsolidatedInvoice) {
                    stmt.setLong(bind++, invoiceFrequencyID);
                }
                stmt.setLong(bind++, invoiceFrequencyID);
            }

            // Binds only when the exclusion fragment was the per-activity variant that contains a
            // placeholder.
            if (excludeInvoicedCustomersForFrequency && hasInvoicePerActivity()) {
                stmt.setLong(bind++, invoiceFrequencyID);
            }

            if (privateBusinessUnit != null) {
                if (filterOnDefaultOrInvoiceBU) {
                    stmt.setLong(bind++, privateBusinessUnit.getID());
                    stmt.setLong(bind++, privateBusinessUnit.getID());
                    // Mirrors the SQL choice. The finalize plus consolidated variant has two
                    // business-unit placeholders, and the other has three.
                    if (!finalizeRevenueInvoices || !fromConsolidatedInvoice) {
                        stmt.setLong(bind++, privateBusinessUnit.getID());
                    }
                } else {
                    if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                        stmt.setLong(bind++, privateBusinessUnit.getID());
                    }
                }
            }

            if (getCustomersToGenerateCorectionInvoices) {
                // Billing method 1 is used for correction-invoice generation and 3 for correction
                // invoices. Each is followed by the six reference dates.
                stmt.setInt(bind++, 1);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }
            if (getCorectionInvoices) {
                stmt.setInt(bind++, 3);
                for (int j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }
            rs = stmt.executeQuery();
            return getCustomersToInvoiceFromRS(rs);
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
