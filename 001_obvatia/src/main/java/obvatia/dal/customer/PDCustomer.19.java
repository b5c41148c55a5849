package obvatia.dal.customer;

import obvatia.bl.billing.States;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public Customer getCustomerMinimalInfoForPDA(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // The inner join with CURRENCY means a customer without a matching currency row is
            // reported as not found.
            String sqlStatement = " SELECT C.CURRENCY_ID , C.MINIMUMINVOICEAMOUNT, C.COUNTRY_ID, C.STATES_ID, CC.DECIMALS " +
                    " FROM CUSTOMER C, CURRENCY CC WHERE C.CURRENCY_ID = CC.CURRENCY_ID "
                    + " AND C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            // Column reads must follow the SELECT list order, since index is advanced on every
            // read.
            int index = 1;
            Customer cust = new Customer(id);
                cust.setCurrency(new Currency(rs.getLong(index++)));
                cust.setMinimumInvoiceAmount(rs.getDouble(index++));
                // getLong returns 0 for SQL NULL, so wasNull is checked to leave country and state
                // unset rather than creating objects with id 0.
                long countryID = rs.getLong(index++);
                if(!rs.wasNull()) {
                    cust.setCountry(new Country(countryID));
                }
                long stateID = rs.getLong(index++);
                if(!rs.wasNull()) {
                    cust.setStates(new States(stateID));
                }
                // Decimals are set on the Currency object created from the first column of the
                // same row.
                cust.getCurrency().setDecimals(rs.getInt(index++));

            return cust;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler does not rethrow; callers then receive null.
        return null;
    }

    /**
     * Ia ultima distributie a ultimului departament;
     * departamentul trebuie sa aiba active='Y' si cel putin o distributie activa,
     * distributiile trebuie sa aiba active = 'Y'
     *
     * @param customerID
     * @return 0 in caz de eroare
     * @throws ServerArchipelException
     */
    @Override
    public long getLastDistibutionOfLastDepartment(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Picks the department with the highest number among active departments of the
            // customer that own at least one active distribution point, then the highest-numbered
            // active distribution point of that department. The customer id is bound twice, once
            // per nested department lookup.
            String sqlStatement = "select a.distributionpoint_id \n" +
                    "  from distributionpoint a\n" +
                    "   where a.distributionpointnumber =\n" +
                    "       (select max(distributionpointnumber)\n" +
                    "          from distributionpoint c\n" +
                    "         where c.active = 'Y'\n" +
                    "           and a.department_id = c.department_id\n" +
                    "           and c.department_id =\n" +
                    "               (select b.department_id\n" +
                    "                  from department b\n" +
                    "                 where b.customer_id = ? \n" +
                    "                   and b.departmentnumber =\n" +
                    "                       (select max(department.departmentnumber)\n" +
                    "                          from department\n" +
                    "                         where customer_id = ? \n" +
                    "                           and active = 'Y'\n" +
                    "                           and 1 <=\n" +
                    "                               (select count(*)\n" +
                    "                                  from distributionpoint dp\n" +
                    "                                 where dp.active = 'Y'\n" +
                    "                                   and dp.department_id =\n" +
                    "                                       department.department_id)" +
                    "                                       )))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            // No active department with an active point yields no row; the thrown exception goes
            // through the handler below and the method then returns 0.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            // More than one row is possible if several points share the maximum number; only the
            // first row is read.
            return  rs.getLong(1);


        } catch (Exception e) {
            // Whether control reaches the final return depends on the handler; if it does not
            // rethrow, callers see 0 rather than an exception.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     *
     * @param customerID
     * @param departmentID
     * @param typeOfMerchandise
     * @return dayID-ul din nomenclatorul DAY
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getVisitDaysOfCustomer(long customerID, long departmentID, int typeOfMerchandise) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlStatement = "select distinct c.day_id from customerdeliveryday c where c.customer_id = ? ";
            // Days already registered as delivery days of the given department are left out; a
            // departmentID of zero or less disables this filter and shifts the merchandise
            // placeholder from index 3 to 2.
            if (departmentID > 0) {
                sqlStatement += "and not exists (select dd.day_id from deliveryday dd where  dd.department_id = ? and dd.day_id = c.day_id) ";
            }
            if (typeOfMerchandise > 0) {
                sqlStatement += "and c.typeofmerchadise = ? ";
            }
            sqlStatement += "order by c.day_id asc ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            // Binding mirrors the optional clauses appended above; the two conditions must stay in
            // the same order as the SQL text.
            if (departmentID > 0) {
                stmt.setLong(2, departmentID);
                if (typeOfMerchandise > 0) {
                    stmt.setInt(3, typeOfMerchandise);
                }
            } else if (typeOfMerchandise > 0) {
                stmt.setInt(2, typeOfMerchandise);
            }
            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint; an empty result still returns an empty list,
            // not null.
            ArrayList visitDays = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // Values are boxed Integers, the day identifiers in the order given by the ORDER
                // BY clause.
                visitDays.add(rs.getInt(1));
            }
            return visitDays;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Returneaza lista de customeri de facturat pentru zona de responsabilitate (cluster) clusterID.
     *
     * @param clusterID
     * @param onlyConsolidated
     * @param allowedCustomerRentPeriods
     * @param invoicedBU
     * @param onlyGenerateCorectionInv
     * @param filterOnDefaultOrProcessedBU
     * @param onlyPWBCustomers
     * @param corectionsOnly
     * @param fromConsolidatedInvoice
     * @param finalizeRevenueInvoices
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<Customer> getCustomersToInvoice(long clusterID,
                                                     boolean onlyConsolidated,
                                                     ArrayList allowedCustomerRentPeriods,
                                                     BusinessUnit invoicedBU,
                                                     boolean onlyGenerateCorectionInv,
                                                     boolean filterOnDefaultOrProcessedBU,
                                                     boolean onlyPWBCustomers,
                                                     boolean corectionsOnly,
                                                     boolean fromConsolidatedInvoice,
                                                     boolean finalizeRevenueInvoices) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // One date taken once, so every date placeholder in the statement compares against the
        // same instant even if the query is built across a midnight boundary.
        final Date dateActive = new Date(System.currentTimeMillis());
        try {

            // The -1 values and the two false flags are passed as the frequency, customer number
            // range and cluster-exclusion arguments, leaving clusterID as the only positional
            // filter from this overload.
            String sqlStatement = getStatementCustomersToInvoice(-1l, -1, -1, onlyConsolidated, false, allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, onlyPWBCustomers, false, clusterID,corectionsOnly, fromConsolidatedInvoice,finalizeRevenueInvoices);

            sqlStatement += "order by CUST.CUSTOMERNUMBER ";

            stmt = con.prepareStatement(sqlStatement);
            // Placeholder order must match the SQL built by getStatementCustomersToInvoice:
            // cluster first, then business unit, then correction-invoice and correction-only
            // blocks. A flag set differently here than there shifts every later index.
            int j, bind = 1;

            if (clusterID > 0) {
                stmt.setLong(bind++,clusterID);
            }

            if(invoicedBU != null){
                if(filterOnDefaultOrProcessedBU){
                    stmt.setLong(bind++, invoicedBU.getID());
                    stmt.setLong(bind++, invoicedBU.getID());
                    // With the default-or-processed filter a third business unit placeholder is
                    // bound unless both finalizeRevenueInvoices and fromConsolidatedInvoice are
                    // true; without that filter one is bound only when both are false.
                    if (!finalizeRevenueInvoices || !fromConsolidatedInvoice) {
                        stmt.setLong(bind++, invoicedBU.getID());
                    }
                } else {
                    if (!finalizeRevenueInvoices && !fromConsolidatedInvoice) {
                        stmt.setLong(bind++, invoicedBU.getID());
                    }
                }
            }

            // Correction invoices bind the type value 1 followed by six copies of today's date, so
            // the statement is expected to hold exactly seven placeholders for this block.
            if (onlyGenerateCorectionInv) {
                stmt.setInt(bind++, 1);
                for (j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            // Same shape as the block above but with the type value 3; when both flags are set,
            // the 1-block comes first and the 3-block follows.
            if (corectionsOnly) {
                stmt.setInt(bind++, 3);
                for (j = 0; j < 6; j++) {
                    stmt.setDate(bind++, dateActive);
                }
            }

            rs = stmt.executeQuery();

            return getCustomersToInvoiceFromRS (rs);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Defaults filterOnDefaultOrProcessedBU to false.
     */
    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID,
                                           long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated,
                                           boolean excludeCustomersInCluster,
                                           ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU,
                                           boolean onlyGenerateCorectionInv) throws ServerArchipelException {
        return getCustomersToInvoice(invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated, excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, false);
    }

    @Override
    public ArrayList getCustomersToInvoice(long invoiceFrequencyID,
                                           long minCustomerNo,
                                           long maxCustomerNo,
                                           boolean onlyConsolidated,
                                           boolean excludeCustomersInCluster,
                                           ArrayList allowedCustomerRentPeriods,
                                           BusinessUnit invoicedBU,
                                           boolean onlyGenerateCorectionInv,
                                           boolean filterOnDefaultOrProcessedBU) throws ServerArchipelException {
        // The four trailing false arguments are passed to the thirteen-argument overload; their
        // meaning is defined there.
        return getCustomersToInvoice(invoiceFrequencyID, minCustomerNo, maxCustomerNo, onlyConsolidated, excludeCustomersInCluster, allowedCustomerRentPeriods, invoicedBU, onlyGenerateCorectionInv, filterOnDefaultOrProcessedBU, false, false, false, false);
    }

}
