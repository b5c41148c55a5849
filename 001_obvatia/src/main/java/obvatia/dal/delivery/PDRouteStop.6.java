package obvatia.dal.delivery;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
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

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    /**
     * Returns the condition that keeps customers with activities or with a sales note to invoice
     *
     * @return where clause for getting the customers
     */
    private String stmtGetCustomersWithActivitiesOrWithSalesNote() {
        // This fragment starts with "and" and is appended after an existing condition. It uses the
        // aliases CUST and STOP, and both must be in the outer query. Its four placeholders take
        // origin, status, process business unit and invoice status, in that order.
        return " and (exists\n" +
                "        (select 1\n" +
                "           from CUSTOMERACTIVITIES\n" +
                "          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID) or\n" +
                "        \t\tCUST.CUSTOMER_ID in\n" +
                "        (select C.CUSTOMER_ID\n" +
                "           from PACKINGNOTE PN\n" +
                "           join WORKORDER WO\n" +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID\n" +
                "           join CUSTOMER C\n" +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                "           join ROUTECONTROL RC\n" +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                "          where PN.ORIGIN = ?\n" +
                "            and PN.STATUS_ID = ?\n" +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE\n" +
                "            and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
                "            and PN.INVOICESTATUS = ?\n" +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID))";
    }

    /**
     * Returns a subquery column that counts the sales notes of this customer
     *
     * @return subquery
     */
    private String stmtGetCustomersWithSalesNote() {
        // This fragment starts with a comma, so it can only follow another select column. Its four
        // placeholders are bound in the same order as the filter above, and it yields 0 for
        // customers without matching sales notes.
        return " ,(select count(1)\n" +
                "           from PACKINGNOTE PN\n" +
                "           join WORKORDER WO\n" +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID\n" +
                "           join CUSTOMER C\n" +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                "           join ROUTECONTROL RC\n" +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                "          where PN.ORIGIN = ?\n" +
                "            and PN.STATUS_ID = ?\n" +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE\n" +
                "            and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
                "            and PN.INVOICESTATUS = ?\n" +
                "            and CUST.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID) as HASSALESNOTE ";
    }

    /**
     * This method checks if the customer is already invoiced for the date of the route
     *
     * @throws ServerArchipelException
     */
    public boolean isCustomerAlreadyInvoicedOnDate(Connection con, long customerID, Date routeDate) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The status to exclude is looked up for the session locale, so invoices in that
            // status never count as an existing invoice.
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            String sqlStatement = "select 1\n" +
                    "  from INVOICEHEADER IH\n" +
                    " where IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                    "   and IH.INVOICETYPE = ?\n" +
                    "   and IH.INVOICEDATE = ?\n" +
                    "   and IH.STATUS_ID <> ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Only invoice type 1 is matched.
            stmt.setLong(2, 1L);
            stmt.setDate(3, routeDate);
            stmt.setLong(4, statusCancelledInvoiceID);
            rs = stmt.executeQuery();
            // True as soon as one matching invoice exists; more rows are not counted.
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the stops of the route control whose active customers have at least one
     * direct-invoice flag set and have activities invoiced, processed or internally processed by
     * invoiceBU. Rows are kept only when the debtor, billing info, currency and payment terms all
     * join. The route on each stop is taken from routeControl and is not read from the row.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToInvoice(RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select STOP.ROUTESTOP_ID, STOP.STOPNUMBER, ' ' " + //
                        ", STOP.CUSTOMER_LINK_ID, CUST.CUSTOMERNUMBER, CUST.NAME, CUST.GARMENTRENTSPECIFICATION" + //
                        ", CUST.TAXABLE, CUST.CURRENCY_ID, CUST.PAYMENTMETHOD, CUST.INVOICECOPIES" + //
                        ", CUST.MINIMUMINVOICEAMOUNT, CUST.INVOICEADDRESS_ID, CUST.SPLITINVOICESPERACTIVITY" + //
                        ", CUST.DEBTOR_ID, DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, DEBTOR.INVOICEADDRESS_ID" + //
                        ", CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS" + //
                        ", ROUTESTOP.STOPTYPE, CUST.CHARGERESIDUALVALUE, CUST.GARMENTINSURANCE" + //
                        ", CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE" + //
                        ", CUST.LEGALNAME, DEBTOR.LEGALNAME, CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS" + //
                        ", CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS" + //
                        ", CUST.DIRECTINVMINIMUMAMOUNT, CUST.SPLITINVOICES" + //
                        ", PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS" + //
                        ", CUST.VISITADDRESS_ID, CBI.CREDITSQUEEZEPERC, STOP.STOP_ID" + //
                        ", CUST.EXTRANAME1, CUST.EXTRANAME2, DEBTOR.EXTRANAME1, DEBTOR.EXTRANAME2" + //
                        ", CUST.CHARGEREPAIRS" + //
                        ", CUST.DIRECTINVSALESNOTES" + //
                        ", CUST.chargelosscharge" + //
                        ", CURRENCY.DECIMALS" +
                        ", CUST.DEFAULTBUSINESSUNIT_ID" +
                        ", CUST.VARIABLESERVICES, CUST.INVOICEFREQUENCY_ID" +
                        ", CUST.DIRECTINVALLSERVICES " +
                        ", DEBTOR.EMAIL" +
                        ", case " +
                        "when (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then " +
                        "(select max( CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) " +
                        "from CUSTOMERACTIVITIES " +
                        "where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or " +
                        "CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
                        "CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? )) " +
                        "else " +
                        "0 " +
                        "end INVOICEBUSINESSUNIT,\n" +
                        "       case " +
                        "         when  (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then" +
                        "           (select count ( distinct CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID)" +
                        "              from CUSTOMERACTIVITIES" +
                        "             where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID" +
                        "               and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or" +
                        "                   CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or" +
                        "                   CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ) )" +
                        "           else" +
                        "           0" +
                        "        end COUNT_INVOICEBU" +
                        " from STOP left outer join ROUTESTOP" +
                        " on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID" +
                        ", CUSTOMER CUST, CUSTOMER DEBTOR, CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT" +
                        " where STOP.ROUTECONTROL_ID = ?" +
                        " and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" +
                        " and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID" +
                        " and CUST.DEBTOR_ID = CBI.CUSTOMER_ID" +
                        " and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID" +
                        " and CUST.ACTIVE = 'Y'" +
                        " and (CUST.DIRECTINVDELIVERIES = 'Y'" +
                        " or CUST.DIRECTINVCLEANWEIGHTS = 'Y'" +
                        " or CUST.DIRECTINVSOILWEIGHTS = 'Y'" +
                        " or CUST.DIRECTINVSALESNOTES = 'Y'" +
                        " or CUST.DIRECTINVALLSERVICES = 'Y')" +
                        " and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID" +
                        " and exists (select * from CUSTOMERACTIVITIES" +
                        " where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID" +
                        " and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?" +
                        " or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?" +
                        " or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)) " +
                        "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

                /* Sort direction of the last order column */
                sqlStatement += (sortAsc ? "ASC" : "DESC");

                stmt = con.prepareStatement(sqlStatement);

                // The ten placeholders bind in text order: six for the two CASE subqueries
                // (INVOICEBUSINESSUNIT, then COUNT_INVOICEBU), one for STOP.ROUTECONTROL_ID, and
                // three for the closing EXISTS filter. Adding or moving a "?" in the statement
                // means redoing this sequence.
                int idx = 1;
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, routeControl.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                rs = stmt.executeQuery();
                // The fetch size is only a capacity hint for the list; it does not limit how many
                // rows are read.
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    // Columns are read by position, so this order must match the select list
                    // exactly. A column added to the statement without a matching read here shifts
                    // every later value onto the wrong setter.
                    idx = 1;
                    RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                    routeStop.setRoute(routeControl.getRoute());
                    routeStop.setStopNumber(rs.getInt(idx++));
                    // Column 3 is the literal ' ' in the select list. It is skipped so the
                    // customer ID stays at column 4.
                    idx++; // blank placeholder column
                    routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                    routeStop.getCustomer().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().setName(rs.getString(idx++));
                    routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                    routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
                    routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                    // wasNull must be checked right after reading this column. getLong returns 0
                    // for NULL, and a later read would overwrite the flag.
                    long id = rs.getLong(idx++);
                    routeStop.getCustomer().setInvoiceAddress(rs.wasNull() ? null :
                            new Address(id));
                    if (routeStop.getCustomer().getInvoiceAddress() != null) {
                        genericLoadInfo(routeStop.getCustomer().getInvoiceAddress());
                    }
                    routeStop.getCustomer().setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
                    id = rs.getLong(idx++);
                    routeStop.getCustomer().getDebtor().setInvoiceAddress(rs.wasNull() ? null :
                            new Address(id));
                    if (routeStop.getCustomer().getDebtor().getInvoiceAddress() != null) {
                        genericLoadInfo(routeStop.getCustomer().getDebtor().getInvoiceAddress());
                    }
                    routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
                    routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));
                    routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
                    routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                    routeStop.setStopType(rs.getInt(idx++));
                    routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
                    routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
                    routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                    routeStop.getCustomer().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvDeliveries("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvCleanWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvSoilWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvMinimumAmount(rs.getDouble(idx++));
                    routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
                    id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        routeStop.getCustomer().setVisitAddress(null);
                    } else {
                        routeStop.getCustomer().setVisitAddress(new Address(id));
                        genericLoadInfo(routeStop.getCustomer().getVisitAddress());
                    }
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
                    routeStop.setSystemUserID(rs.getLong(idx++));

                    routeStop.getCustomer().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
                    routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                    routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                    routeStop.getCustomer().setDirectInvAllServices("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));
                    routeStop.getCustomer().setAllCustomerActivities(new ArrayList<CustomerActivities>());
                    // Column INVOICEBUSINESSUNIT is always in the row. It is read only when
                    // DIRECTINVALLSERVICES is set and is otherwise skipped, so COUNT_INVOICEBU is
                    // still read from the next position. The SQL CASE also fills it for invoice
                    // frequency 5, but that value is dropped here unless the all-services flag is
                    // set.
                    if (routeStop.getCustomer().isDirectInvAllServices()) {
                        CustomerActivities ca = new CustomerActivities();
                        ca.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                        routeStop.getCustomer().getAllCustomerActivities().add(ca);
                    } else {
                        // skip the invoice business unit column
                        idx++;
                    }
                    // A count above 1 means the customer's activities linked to this business unit
                    // point at more than one invoice business unit. The whole lookup then fails
                    // with a message naming the customer, not just this row.
                    if (rs.getInt(idx++) > 1) {
                        // The statement is closed before throwing. The finally block closes it
                        // again together with the result set.
                        DbUtils.close(stmt);
                        throw new ServerArchipelException(" " + getResourceBundle().getString("msgCustInvoiceBU1") + " " + routeStop.getCustomer().getNumber() + " " + routeStop.getCustomer().getName() + " " + getResourceBundle().getString("msgCustInvoiceBU2"));
                    }

                    al.add(routeStop);
                }
                return al;
            } catch (SQLException ex) {
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only when an SQLException was handled without being rethrown. Callers
        // then get null instead of an empty list.
        return null;
    }

    @Override
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID) throws ServerArchipelException {
        return getRouteStopsAtCustomersToConsignment(routeID, null);
    }

    /**
     * Returns the stops on the route whose customer has a consignment note level above 0 and is
     * tied to the session's current business unit, either through an activity processed there or
     * as the default business unit. A null deldate leaves out the date filter and returns stops
     * regardless of their active period.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.CONSIGNMENTNOTELEVEL, ROUTESTOP.DELIVERYPOINT_ID from ROUTESTOP, CUSTOMER where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CONSIGNMENTNOTELEVEL > 0 and (exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) or CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) ";
                // only route stops active on the delivery date
                if (deldate != null) {
                    // The active period is half-open: a stop that becomes inactive on deldate is
                    // already excluded, while one that becomes active on deldate is included.
                    sqlStatement += "and ROUTESTOP.DATEACTIVE<=? and ROUTESTOP.DATEINACTIVE>? ";
                }
                sqlStatement += "order by ROUTESTOP.STOPNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeID);
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                // Placeholders 4 and 5 exist only when the date clause was appended. That is why
                // they are bound under the same condition.
                if (deldate != null) {
                    stmt.setDate(4, deldate);
                    stmt.setDate(5, deldate);
                }
                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(3)));
                    routeStop.getCustomer().setNumber(rs.getLong(4));
                    routeStop.getCustomer().setName(rs.getString(5));
                    routeStop.getCustomer().setConsignmentNoteLevel(rs.getInt(6));
                    long delPointID = rs.getLong(7);
                    // A NULL delivery point column gives a stop with no delivery point. An ID of 0
                    // is never used in its place.
                    if (!rs.wasNull()) {
                        routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                    } else {
                        routeStop.setDeliveryPoint(null);
                    }
                    al.add(routeStop);
                }
                return al;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only after an exception has been handled, so the caller receives null
        // and not an empty list.
        return null;
    }

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID) throws ServerArchipelException {
        return getRouteStopForCustomerForGarments(customerID, deliveryPointID, false);
    }

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException {
        // Garment lookups use merchandise type 2.
        return getRouteStopForCustomer(customerID, deliveryPointID, 2, justFirstRecord);
    }

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID) throws ServerArchipelException {
        // -1 is passed for both the delivery point and the merchandise type.
        return getRouteStopForCustomer(customerID,
                -1L,
                -1,
                false);
    }

    /**
     * Returns the route stops of the customer at the delivery point for the type of merchandise
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise)
            throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false);
    }

    /**
     * Returns the route stops of the customer at the delivery point for the type of merchandise
     *
     * @param customerID        customer identifier
     * @param deliveryPointID   delivery point identifier
     * @param typeOfMerchandise type of merchandise
     * @param justFirstRecord   first record only
     * @return route stops related to this customer in this delivery point
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord) throws ServerArchipelException {
        // justFirstRecord is not forwarded; false is always passed, along with a fifth argument of
        // false. The result is the same whichever value the caller gives.
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false, false);
    }

}
