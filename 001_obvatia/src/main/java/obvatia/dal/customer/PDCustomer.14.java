package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    @Override
    public ArrayList getInUseByCustomerCollection(SelectionCriteria sc) throws ServerArchipelException {
        ArrayList dataArray = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            SelectionCriteria.ConditionObject co = sc.getConditionForField("customercluster");
            long filterForCluster = -1;

            boolean isCustomerCluster = false;

            if (co != null) {
                isCustomerCluster = true;
                // The cluster condition value must be a Long; any other type throws
                // ClassCastException, which the catch below does not handle.
                filterForCluster = ((Long) (co.value)).longValue();
                // The cluster condition is removed before getSQLWhere so it is not rendered as a
                // plain column filter; it is added back below as a subquery with its own
                // placeholder. The caller's SelectionCriteria is changed by this call.
                sc.removeCondition(co);
            }

            String whereClause = getSQLWhere(sc);
            String sqlColumns = "select distinct CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER,  "
                    + "CUSTOMER.NAME, CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, "
                    + "CUSTOMER.ACTIVE, CUSTOMER.SYSTEMUSER_ID, CUSTOMER.TIMESTAMP";
            String sqlTables = " from CUSTOMER ";
            String sqlWhere = "";

            if (whereClause != null) {
                sqlWhere = " where " + whereClause;

                // Extra tables are joined only when the generated where clause names them by
                // alias, so the aliases used here must match the ones the criteria emit.
                if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
                    sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
                    sqlWhere = sqlWhere.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID "
                            + "= CUSTOMER.CUSTOMER_ID ");
                }

                if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
                    // CUSTOMERACTIVITIES is joined twice under different aliases so two
                    // independent activity conditions can apply to separate rows. Either join can
                    // give one customer several rows, hence the distinct and the id check when
                    // reading.
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID "
                            + "= CUSTOMER.CUSTOMER_ID ");
                }

                if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
                    sqlWhere = sqlWhere.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID "
                            + "= CUSTOMER.CUSTOMER_ID ");
                }
            }

            if (isCustomerCluster) {
                // If the criteria held only the cluster condition, whereClause is null and the
                // cluster filter must open the WHERE clause itself.
                sqlWhere = sqlWhere.concat((whereClause != null) ? " AND " : " WHERE ");
                sqlWhere = sqlWhere.concat(" CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM "
                        + "CUSTOMERSPERCLUSTER CPC WHERE  CPC.CLUSTER_ID = ?) ");
            }

            String sqlStatement = sqlColumns + sqlTables + sqlWhere + " ORDER BY CUSTOMER.CUSTOMERNUMBER";
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if (whereClause != null) {
                doBindVariables(stmt, sc);
                // Bind positions follow the SQL text: the criteria's own conditions take slots
                // 1..n, so the cluster id goes to n+1. Example: with 3 conditions left after
                // removing the cluster one, the cluster id binds at index 4. This is only right if
                // getNoConditions counts exactly the placeholders doBindVariables filled.
                index = sc.getNoConditions() + 1;
            }

            if (isCustomerCluster) {
                stmt.setLong(index,filterForCluster);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list; it does not limit the rows
            // read.
            dataArray = new ArrayList(rs.getFetchSize());

            long prev_id = -1;

            while (rs.next()) {
                // Rows come sorted by customer number, so equal ids are adjacent only if a
                // customer number maps to one id; repeated rows for the same customer are skipped
                // by comparing with the previous id.
                if (prev_id != rs.getLong(1)) {
                    prev_id=rs.getLong(1);
                    Customer customer = new Customer();
                    customer.setID(prev_id);
                    customer.setNumber(rs.getLong(2));
                    customer.setName(rs.getString(3));
                    customer.setDateActive(rs.getDate(4));
                    customer.setDateInactive(rs.getDate(5));
                    // Only the exact value "Y" counts as active; null or any other value gives
                    // false.
                    customer.setActive("Y".equals(rs.getString(6)));
                    customer.setSystemUserID(rs.getLong(7));
                    customer.setTimestamp(rs.getTimestamp(8));

                    dataArray.add(customer);
                }

            }
        } catch (IllegalArgumentException | SQLException e) {
            // SQL and argument errors go to the shared handler; if it returns instead of throwing,
            // the list built so far is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dataArray;
    }

    @Override
    public boolean isCustomerProcessedByBusinessUnit(long customerID, long businessUnitID) throws ServerArchipelException {
        return isCustomerProcessedOrInvoicedByBU(customerID, businessUnitID, true, false);
    }

    @Override
    public boolean isCustomerProcessedOrInvoicedByBU(long customerID, long businessUnitID, boolean processed, boolean invoiced) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;
        try {

            String sqlStatement =
                    "select COUNT(*) from CUSTOMERACTIVITIES where CUSTOMER_ID = ?";

            if (processed) {
                sqlStatement += " and PROCESSBUSINESSUNIT_ID = ?";
            }

            if (invoiced) {
                sqlStatement += " and INVOICEBUSINESSUNIT_ID = ?";
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // Placeholders are bound in the same order the conditions were appended, so the two
            // flag checks below must stay in step with the ones above.
            stmt.setLong(index++, customerID);

            if (processed) {
                stmt.setLong(index++, businessUnitID);
            }

            if (invoiced) {
                stmt.setLong(index++, businessUnitID);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Any positive count means true. If an exception is handled without being
                // rethrown, false is returned.
                result = (rs.getInt(1) > 0);
            }

        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch(Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return result;
    }

    @Override
    public Language getCustomerLanguage(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Language lang = null;

        try {
            String sqlStatement = "select language_id from CUSTOMER where CUSTOMERNUMBER = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,customerNumber);

            rs = stmt.executeQuery();

            if (rs.next()) {
                long langID = rs.getLong(1);
                lang = new Language(langID);
                // Only the language id is read here; the rest of the Language is filled by
                // genericLoadInfo.
                genericLoadInfo(lang);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }

                if (stmt != null) {
                    stmt.close();
                }
            } catch(Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return lang;

    }

    /**
     * Method will check if customer with particular id is having any customeractivities records linked
     * to business units which belong to logged user user group.
     * If business unit id parameter is <= 0 then it will be checked for any business unit in user group.
     * If business unit id parameter is > 0 then it will be checked if user group contains business unit with defined id.
     */
    @Override
    public boolean  isCustomerProcessedOrInvoicedByBUPerUserGroup(long customerID, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "";
            if (businessUnitID <= 0) {
                // The user group id is bound three times, once for each subquery, in the order
                // default, process, then invoice business unit.
                sqlStatement =
                    "SELECT 1 \n" +
                    "FROM customeractivities ca, customer c \n" +
                    "WHERE c.customer_id = ca.customer_id \n" +
                    "      AND c.customer_id = ? \n" +
                    "      AND \n" +
                    "      ( c.defaultbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" +
                    "       OR \n" +
                    "       ca.processbusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" +
                    "       OR \n" +
                    "       ca.invoicebusinessunit_id IN (SELECT buug.businessunit_id FROM businessunitsperusergroup buug WHERE buug.usergroup_id = ?) \n" +
                    "      ) \n" ;
            } else {
                // The business unit id is bound four times: three times for the OR comparisons and
                // once in EXISTS, which checks that the unit belongs to the user's group. The
                // group id is the last placeholder.
                sqlStatement =
                    "SELECT 1 \n" +
                    "FROM customeractivities ca, customer c \n" +
                    "WHERE c.customer_id = ca.customer_id \n" +
                    "      AND c.customer_id = ? \n" +
                    "      AND (c.defaultbusinessunit_id = ? OR ca.processbusinessunit_id = ? OR ca.invoicebusinessunit_id = ?) \n" +
                    "      AND EXISTS (SELECT 1 FROM businessunitsperusergroup buug WHERE buug.businessunit_id = ? AND buug.usergroup_id = ?) \n";
            }

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (businessUnitID <= 0) {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
            } else {
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, businessUnitID);
                stmt.setLong(idx++, getSession().getSysUserProfile().getUserGroup().getID());
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                // SELECT 1 always returns 1, so having any row is enough to return true.
                return (rs.getInt(1) > 0);
            }

        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch(Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        return false;
    }

    @Override
    public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        // The wrappers below differ only in the flags passed. Invoice variants set
        // invoicedbusinessunit and onlyActive; Consolidated variants also set onlyDebtors,
        // onlyConsolidatedInvoice and defaultOrInvoicedBU. The first argument chooses the minimum
        // (true) or maximum (false).
        return getMinMaxCustomer(true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
    }

    @Override
    public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, filterForNullCluster, null);
    }

    @Override
    public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
    }

    @Override
    public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, false, true, null);
    }

    public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
    }

    public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster) throws ServerArchipelException {
        return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null);
    }

    @Override
    public Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(true, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
    }

    @Override
    public Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
        return getMinMaxCustomer(false, false, true, invBusinessUnitID, false, false, true, invoiceFrequencyID, false, false, null);
    }

    @Override
    public Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(true, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
    }

    @Override
    public Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(false, false, true, invBusinessUnitID, true, false, true, invoiceFrequencyID, true, filterForNullCluster, true, null, filterInvBUOrNotCA);
    }



    /**
     * These overloads only add default values for trailing parameters: defaultOrInvoicedBU and
     * filterInvBUOrNotCA default to false, and the last argument defaults to null.
     */
    public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
                                      boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, SelectionCriteria sc) throws ServerArchipelException {
        return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, false, sc);
    }


    public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
                                      boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, false);
    }


    @Override
    public Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id,
                                      boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException {
        return getMinMaxCustomer(min, processedbusinessunit, invoicedbusinessunit, businessunit_id, onlyDebtors, defaultBU, onlyActive, invoiceFrequencyID, onlyConsolidatedInvoice, filterForNullCluster, defaultOrInvoicedBU, sc, filterInvBUOrNotCA, null);
    }



}
