package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public boolean isCustomerActiveForDate(long customerID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;

        try {
            sqlStatement
                    = "SELECT C.CUSTOMER_ID, C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE "
                    + "FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? "
                    + "      AND C.ACTIVE = 'Y' "
                    + "      AND C.DATEACTIVE <= ? "
                    + "      AND C.DATEINACTIVE >= ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            stmt.setDate(3, date);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isCustomerActiveForCurrentDate(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;

        try {
            sqlStatement
                    = "SELECT C.CUSTOMER_ID FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? "
                    + "      AND C.ACTIVE = 'Y' "
                    + "      AND C.DATEACTIVE <= SYSDATE "
                    + "      AND C.DATEINACTIVE >= SYSDATE ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerInfoForActive(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer customer = null;

        try {
            stmt = con.prepareStatement(
                    "SELECT C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE, C.PHASEDDELIVERYWO FROM CUSTOMER C WHERE C.CUSTOMER_ID = ? ");
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                customer = new Customer(customerID);
                customer.setActive("Y".equals(rs.getString(1)));
                customer.setDateActive(rs.getDate(2));
                customer.setDateInactive(rs.getDate(3));
                customer.setPhasedDeliveryWO(rs.getInt(4));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
    }

    @Override
    public long getMaxCustomerNumber() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        java.lang.String sqlStatement = null;
        long number = 0;

        try {
            sqlStatement = "select max(CUSTOMERNUMBER) "
                    +
                    "  from CUSTOMER  ";

            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                number = rs.getLong(1);
            }
            // Incremented even when no row matches or MAX is NULL (getLong returns 0), so an empty
            // table yields 1. Returns 0 only if the query fails.
            number++;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return number;
    }

    @Override
    public long getFirstFreeCustomerNumber() throws ServerArchipelException {
        return getFirstFreeCustomerNumber(-1, -1);
    }

    // A bound of -1 means no range restriction.
    @Override
    public long getFirstFreeCustomerNumber(long custMin, long custMax) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        long number = 0;

        try {
            java.lang.String sqlStatement = " select CUSTOMERNUMBER "
                    + "  from CUSTOMER ";

            // The range filter is applied only when both bounds are given; if either is -1 the
            // whole table is searched and the bounds are ignored for binding too.
            if (!((custMin == -1) || (custMax == -1))) {
                sqlStatement += " where customernumber >= ? and customernumber <= ? ";
            }

            sqlStatement += " order by CUSTOMERNUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            // Bind only when the WHERE clause was added, otherwise the statement has no
            // parameters.
            if (!((custMin == -1) || (custMax == -1))) {
                stmt.setLong(1, custMin);
                stmt.setLong(2, custMax);
            }

            rs = stmt.executeQuery();

            long id = -1;
            while (rs.next()) {
                number = rs.getLong(1);
                // A gap of more than one between consecutive sorted numbers yields the first
                // missing value. Example: 4,5,8 returns 6.
                if ((id != -1) && ((number - id) > 1)) {
                    number = id + 1;
                    return number;
                }

                // Before any earlier number is known, a first row above the lower bound means the
                // bottom of the range is free. Example: unbounded with numbers 3,4 returns 1;
                // custMin 100 with first row 102 returns 100.
                if ((id == -1) && ((number > 1 && custMin == -1) || (custMin != -1 && number > custMin))) {
                    if (custMin == -1) {
                        number = 1;
                    } else {
                        number = custMin;
                    }

                    return number;
                }

                // the current number is already used, so it is not incremented here
                id = number;
            }

            // With both bounds set, reaching custMax as the last used number returns -1, meaning
            // the range is full. This check only compares the highest number, so a range whose top
            // is used but holds a gap is caught earlier by the gap check.
            if ((!((custMin == -1) || (custMax == -1))) && (id == custMax)) {
                number = -1;
            } else if (id == -1) {
                if (custMin == -1) {
                    number = 1;
                } else {
                    number = custMin;
                }
            } else {
                // All numbers up to the last are contiguous, so the next one after the highest is
                // free. Example: 1,2,3 returns 4.
                number = id + 1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return number;
    }

    @Override
    public long getFirstFreeCustomerNumberCRM() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;

        long number = 0;

        try {
            int defaultCustNr = systemSettingsAndModulesMgr.getIntSettingValue("DEFAULTCUSTOMERNR");

            // Setting value 2 selects numbering above the current maximum; any other value
            // searches for the first gap that is free in both CUSTOMER and customerinterface.
            if (defaultCustNr == 2) {

                boolean found = false;
                // Starts from max+1 and steps upward until no customerinterface row has that
                // number. The same statement is re-executed each round with a new parameter.
                number = getMaxCustomerNumber();

                stmt = con.prepareStatement("select absdeltocustomernr "
                        + "      from  customerinterface  where absdeltocustomernr = ?"
                );
                while (!found) {

                    stmt.setLong(1, number);
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        number++;

                    } else {
                        found = true; // it was not used yet !!!
                    }
                } //while

            } else {

                // Picks the lowest used number whose successor is unused in both tables; the
                // result is that successor. Returns 0 if the CUSTOMER table is empty or the query
                // yields nothing, since number keeps its initial value.
                stmt = con.prepareStatement("select CUSTOMERNUMBER \n"
                        + "      from CUSTOMER c \n"
                        + "      where\n"
                        + "       (c.customernumber + 1 )not in (select customernumber from customer ) and \n"
                        + "       (c.customernumber + 1) not in (select absdeltocustomernr from customerinterface where absdeltocustomernr is not null)  \n"
                        + "       order by CUSTOMERNUMBER "
                );
                rs = stmt.executeQuery();

                if (rs.next()) {
                    number = rs.getLong(1) + 1;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return number;
    }

    @Override
    public java.util.ArrayList existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        java.lang.String sqlStatement = null;
        Customer c;
        ArrayList ar = new java.util.ArrayList();

        try {

            sqlStatement
                    = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> MASTERACCOUNT_ID AND MASTERACCOUNT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, masterAccountID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                c = new Customer(rs.getLong(1));
                ar.add(c);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return ar;
    }

    @Override
    public boolean isPayByCustomerForOthers(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        java.lang.String sqlStatement = null;

        try {
            sqlStatement = "select 1 \n"
                    + "from customer c, customerbillinginfo cbi\n"
                    + "where cbi.customer_id = c.customer_id \n"
                    + "and cbi.paybycustomer_link_id = ? \n"
                    + "and cbi.customer_id <> ? \n"
                    + "and c.active =  ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, customerID);
            stmt.setString(3, "Y");
            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public void updateLastSurveyDate(long customerID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.lang.String sqlStatement = null;
        // Taken before the update runs, so the stored TIMESTAMP is the method entry time.
        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());

        try {
            sqlStatement
                    = "update CUSTOMER set LASTSURVEYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setDate(1, date);
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, timestamp);
            stmt.setLong(4, customerID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public boolean isCustomerInscanBasedForecast(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        java.lang.String sqlStatement = null;

        try {
            sqlStatement = "SELECT inscanbasedforecast FROM CUSTOMER WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return false;
            }

            return "Y".equals(rs.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    @Override
    public long getFirstDeliverToCustomerNumber(long debtorID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        java.lang.String sqlStatement = null;

        try {
            sqlStatement = "SELECT c1.customer_id "
                    + "FROM CUSTOMER c1 "
                    + "WHERE c1.debtor_id = ? "
                    + " and c1.customernumber = "
                    + "(select min(c2.customernumber)"
                    + "                  from customer c2 where c2.debtor_id = c1.debtor_id) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, debtorID);
            rs = stmt.executeQuery();

            if (!rs.next()) {
                return -1;
            }

            return rs.getLong(1);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return -1;
    }

    @Override
    public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        ResultSet rs = null;
        java.lang.String sqlStatement = null;

        try {
            sqlStatement = "select count(*)"
                    + " from customer"
                    + " where customer_id = ?"
                    + " and (defaultbusinessunit_id = ? or exists (select 1 from customeractivities where customer_id = ? and processbusinessunit_id = ?))";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, businessUnitID);
            stmt.setLong(3, customerID);
            stmt.setLong(4, businessUnitID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Errors while closing are routed to the handler, so the result of the query is still
            // returned.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return false;
    }

    @Override
        public boolean isCustomerChargeRestockingFee(long customerID) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            java.sql.PreparedStatement stmt = null;
            ResultSet rs = null;
            java.lang.String sqlStatement = null;

            try {
                sqlStatement = "SELECT chargerestockingfee FROM CUSTOMER WHERE CUSTOMER_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, customerID);
                rs = stmt.executeQuery();

                if (!rs.next()) {
                    return false;
                }

                return "Y".equals(rs.getString(1));
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }

            return false;
    }
}
