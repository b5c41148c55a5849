package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer{
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public Customer getMinMaxCustomer( boolean min,
                                       boolean processedbusinessunit,
                                       boolean invoicedbusinessunit,
                                       long businessunit_id,
                                       boolean onlyDebtors,
                                       boolean defaultBU,
                                       boolean onlyActive,
                                       long invoiceFrequencyID,
                                       boolean onlyConsolidatedInvoice,
                                       boolean filterForNullCluster,
                                       boolean defaultOrInvoicedBU,
                                       SelectionCriteria sc,
                                       boolean filterInvBUOrNotCA,
                                       ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        SelectionCriteria.ConditionObject co = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // When both defaultBU and processedbusinessunit are true, the plain default-BU and
        // processed-BU clauses are replaced by a single OR clause that takes two binds.
        boolean defaultOrProcessedBU = defaultBU && processedbusinessunit;
        try {
            String sqlStatement = "select CUSTOMER.CUSTOMER_ID, " +
                    " (select CRS.CUSTOMER_ID from CustomerResidentialSettings CRS where " +
                    "  CRS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) " +
                    "from CUSTOMER where CUSTOMERNUMBER = ";

            String sqlAddit = "";
            if (min)
                sqlAddit = "select min(CUSTOMER.CUSTOMERNUMBER) ";
            else sqlAddit = "select max(CUSTOMER.CUSTOMERNUMBER) ";

            String sqlTables = "from CUSTOMER ";
            String sqlWhere = " where 0 = 0 ";

            if (onlyDebtors)
                sqlWhere = " where CUSTOMER.CUSTOMER_ID = CUSTOMER.DEBTOR_ID ";
            if (onlyActive) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere += " CUSTOMER.ACTIVE = 'Y' and ? between CUSTOMER.DATEACTIVE and CUSTOMER.DATEINACTIVE ";
            }

            // The plain default business unit test is used only when neither combined OR clause
            // applies. Otherwise the same column would be filtered twice.
            if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere += " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? ";
            }

            if (invoicedbusinessunit && !defaultOrInvoicedBU) {
                if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1)
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere = sqlWhere.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? ");
            }
            // This takes three business unit binds: default BU, default invoice BU and the
            // activity's invoice BU.
            if (defaultOrInvoicedBU) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or (CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) or " +
                        " exists (" +
                        "    select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where " +
                        "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
            }
            if (processedbusinessunit && !defaultOrProcessedBU) {
                // CUSTOMERACTIVITIES is joined only once, even when both the invoiced and
                // processed filters are on. Both conditions then apply to the same activity row.
                if (sqlTables.indexOf(", CUSTOMERACTIVITIES ") == -1)
                    sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES ");
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere = sqlWhere.concat(" CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? ");
            }
            if (defaultOrProcessedBU) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere = sqlWhere.concat(" ((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) or exists " +
                        "(" +
                        "    select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where " +
                        "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.PROCESSBUSINESSUNIT_ID = ?)) ");
            }

            if (onlyConsolidatedInvoice) {
                sqlTables = sqlTables.concat(", CUSTOMERBILLINGINFO ");
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere = sqlWhere.concat(" CUSTOMERBILLINGINFO.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                        "and CUSTOMERBILLINGINFO.CONSOLIDATEDINVOICE = 'Y' ");
            }

            if (invoiceFrequencyID != -1) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";

                boolean hasInvoicePerActivity = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICEPERACTIVITY);
                if(hasInvoicePerActivity){
                    // The frequency id is concatenated into the SQL rather than bound, so it adds
                    // no placeholder to the bind sequence. With the invoice-per-activity module,
                    // customers that split invoices match on any activity with that frequency.
                    sqlWhere = sqlWhere.concat(
                            "  ( (CUSTOMER.SPLITINVOICESPERACTIVITY = 'N' AND CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID +
                            ") \n " +
                            "  OR \n " +
                            "  (CUSTOMER.SPLITINVOICESPERACTIVITY = 'Y' AND EXISTS (SELECT 1 FROM CUSTOMERACTIVITIES \n " +
                            "                                        WHERE CUSTOMERACTIVITIES.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n " +
                            "                                        AND CUSTOMERACTIVITIES.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + "))" +
                            "  ) ");
                } else {
                    sqlWhere = sqlWhere.concat(" CUSTOMER.INVOICEFREQUENCY_ID = " + invoiceFrequencyID + " ");
                }
            }
            if (filterForNullCluster) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                sqlWhere = sqlWhere.concat(" not exists ( select 1 from CUSTOMERSPERCLUSTER CC3 where CC3.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ");
            }
            if (filterInvBUOrNotCA) {
                if (sqlWhere == null) sqlWhere = "where ";
                else sqlWhere += " and ";
                // This takes three binds, all set to businessunit_id: a default or invoice BU
                // match on a customer with no activities, or any activity invoiced by that BU.
                sqlWhere = sqlWhere.concat(" (((CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? or CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID = ?) and not exists( select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where \n" +
                        "    iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID) ) " +
                        " or exists (select iac.CUSTOMER_ID from CUSTOMERACTIVITIES iac where " +
                        "   iac.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and iac.INVOICEBUSINESSUNIT_ID = ?)) ");
            }

            // Eight or more values add no garment insurance filter at all, so every code is
            // allowed. Null and empty lists also skip the filter. The clause starts with " and ",
            // which is valid only because sqlWhere always begins with a where clause.
            if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty() && allowedGarmentInsurances.size() < 8) {
                if (allowedGarmentInsurances.size() == 1) {
                    sqlWhere += " and CUSTOMER.GARMENTINSURANCE = ? ";
                } else {
                    if (allowedGarmentInsurances.size() == 7) {
                        sqlWhere += " and CUSTOMER.GARMENTINSURANCE <> ? ";
                    } else {
                        // n values yield n-1 "?, " entries plus a closing "?". For example, with 3
                        // values this gives IN (?, ?, ?).
                        sqlWhere += " and CUSTOMER.GARMENTINSURANCE IN (";
                        StringBuilder result = new StringBuilder(sqlWhere);
                        for (int i = 0; i < allowedGarmentInsurances.size() - 1; i++) {
                            ABSStringUtils.concatenateStringsToStringBuilder(
                                    result,
                                    "?, "
                            );
                        }
                        sqlWhere = result.toString();
                        sqlWhere += "?) ";
                    }
                }
            }
            boolean filterForCustomerActivitiesPerInternalBU = false;
            // These pseudo-conditions are removed from sc before getSQLWhere runs, so they never
            // reach the generic where clause. This also means the caller's SelectionCriteria is
            // changed.
            if(sc != null && sc.getConditionForField("CAinternalProcesssBU_id_StandAlone") != null){
                filterForCustomerActivitiesPerInternalBU = true;
                sc.removeCondition(sc.getConditionForField("CAinternalProcesssBU_id_StandAlone"));
            }

            long filterCustActivitiesProcessingPlantINTERNALCALC = -1;
            if(sc != null && sc.getConditionForField("CAPRocessingPlantForInternalCalc") != null){
                // The condition value must be a Long, or the cast throws.
                filterCustActivitiesProcessingPlantINTERNALCALC = (Long) sc.getConditionForField("CAPRocessingPlantForInternalCalc").value;
                sc.removeCondition(sc.getConditionForField("CAPRocessingPlantForInternalCalc"));
            }

            long filterCustActivitiesProcessingBU = -1;
            if(sc != null && sc.getConditionForField("CAProcessingBusinessUnitForInternalCalc") != null){
                filterCustActivitiesProcessingBU = (Long) sc.getConditionForField("CAProcessingBusinessUnitForInternalCalc").value;
                sc.removeCondition(sc.getConditionForField("CAProcessingBusinessUnitForInternalCalc"));
            }

            if(filterForCustomerActivitiesPerInternalBU){
                sqlWhere += " and exists ( select 1 \n " +
                        " from CUSTOMERACTIVITIES CA \n " +
                        "where CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n " +
                        "   and CA.INTERNALPROCESSINGBU_ID = ? \n ";
                // The processing business unit wins over the processing plant. If neither is
                // greater than zero, only the internal processing BU test remains.
                if(filterCustActivitiesProcessingBU > 0) {
                    sqlWhere += " and CA.PROCESSBUSINESSUNIT_ID = ? \n";
                } else if(filterCustActivitiesProcessingPlantINTERNALCALC > 0){
                    sqlWhere += "  and CA.PROCESSBUSINESSUNIT_ID in \n " +
                            "                              (select BU.BUSINESSUNIT_ID \n " +
                            "                                 from BUSINESSUNIT BU \n " +
                            "                                where BU.PLANT_ID = ?) \n";
                }
                sqlWhere += ")";
            }

            sqlWhere = sqlWhere.concat(" ");
            // A result of null, or the literal text "null", means the criteria add nothing.
            String sqlAdditionalWhere = getSQLWhere(sc);
            if ((sqlAdditionalWhere != null) && (!"null".equals(sqlAdditionalWhere)))
                sqlWhere = sqlWhere.concat(" AND " + sqlAdditionalWhere);
            // The outer query selects the customer whose number equals the min or max found. If
            // several customers share that number, only the first returned row is used.
            if (sqlWhere != null) sqlStatement += "(" + sqlAddit + sqlTables + sqlWhere + ")";
            else sqlStatement += "(" + sqlAddit + sqlTables + ")";
            // Placeholders are bound below in the same order the clauses were appended above:
            // active date, business unit filters, invoiced-or-not-activity filter, garment
            // insurances, internal BU filter, then the selection criteria. Adding or reordering a
            // clause means changing both blocks together, or values land on the wrong placeholder.
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // Active customers are those whose active period contains today's date.
            if (onlyActive)
                stmt.setDate(i++, new Date(System.currentTimeMillis()));
            if (defaultBU && !defaultOrInvoicedBU && !defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
            }
            if (invoicedbusinessunit && !defaultOrInvoicedBU)
                stmt.setLong(i++, businessunit_id);
            if (defaultOrInvoicedBU) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }
            if (processedbusinessunit && !defaultOrProcessedBU)
                stmt.setLong(i++, businessunit_id);
            if (defaultOrProcessedBU) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }
            if (filterInvBUOrNotCA) {
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
                stmt.setLong(i++, businessunit_id);
            }

            // This condition must match the one that built the garment insurance clause, so the
            // number of values bound equals the number of placeholders written.
            if (allowedGarmentInsurances != null && !allowedGarmentInsurances.isEmpty() && allowedGarmentInsurances.size() < 8) {
                // Seven allowed values out of the codes 0 to 7 are turned into a single "not
                // equal" test against the one missing code. For example, with [0,1,2,4,5,6,7] the
                // clause becomes GARMENTINSURANCE <> 3. With exactly one list value, the single
                // "=" placeholder is bound by the iterator branch below.
                if (allowedGarmentInsurances.size() == 7) {
                    // contains is called with autoboxed Integer values, so the list is expected to
                    // hold Integer codes. Codes of another boxed type never match, and the first
                    // code is then bound.
                    if (!allowedGarmentInsurances.contains(0)) {
                        stmt.setInt(i++, 0);
                    } else if (!allowedGarmentInsurances.contains(1)) {
                        stmt.setInt(i++, 1);
                    } else if (!allowedGarmentInsurances.contains(2)) {
                        stmt.setInt(i++, 2);
                    } else if (!allowedGarmentInsurances.contains(3)) {
                        stmt.setInt(i++, 3);
                    } else if (!allowedGarmentInsurances.contains(4)) {
                        stmt.setInt(i++, 4);
                    } else if (!allowedGarmentInsurances.contains(5)) {
                        stmt.setInt(i++, 5);
                    } else if (!allowedGarmentInsurances.contains(6)) {
                        stmt.setInt(i++, 6);
                    } else if (!allowedGarmentInsurances.contains(7)) {
                        stmt.setInt(i++, 7);
                    }
                } else {
                    // For one to six values, each element is bound in list order to the "=" or IN
                    // placeholders. Elements are cast to Integer, so any other element type throws
                    // ClassCastException.
                    Iterator it = allowedGarmentInsurances.iterator();
                    while (it.hasNext()) {
                        Object obj = it.next();
                        stmt.setInt(i++, (Integer) obj);
                    }
                }
            }

            if(filterForCustomerActivitiesPerInternalBU) {
                stmt.setLong(i++, businessunit_id);
                if(filterCustActivitiesProcessingBU > 0){
                    stmt.setLong(i++, filterCustActivitiesProcessingBU);
                } else if(filterCustActivitiesProcessingPlantINTERNALCALC > 0){
                    stmt.setLong(i++, filterCustActivitiesProcessingPlantINTERNALCALC);
                }
            }

            // Selection criteria values are bound last, starting at the next free index, because
            // their clause is appended last.
            doBindVariables(i, stmt, sc);
            rs = stmt.executeQuery();
            // When no customer matches, an ExhaustedResultSetException is thrown. It is caught
            // below and handled, so the method returns null.
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            long id = rs.getLong(1);
            Customer cust = new Customer(id);
            // The second column holds the customer id from CustomerResidentialSettings, or SQL
            // null when no settings row exists. Null is mapped to -1, so settings are attached
            // only for a positive id.
            long crsID = rs.getLong(2);
            if(rs.wasNull()){
                crsID = -1;
            }

            loadInfo(cust);
            if(crsID > 0){
                cust.setCustomerResidentialSettings(new CustomerResidentialSettings(crsID));
            }

            return cust;
        } catch (SQLException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMinCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        return getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
    }

    @Override
    public PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
        // This calls an overload with a shorter parameter list.
        return getMinMaxCustomer(true, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, onlyActive, -1, false, false, null);
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException {
        return getMaxCustomer(processedbusinessunit, invoicedbusinessunit, businessunit_id, defaultBU, sc, null);
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, SelectionCriteria sc, ArrayList allowedGarmentInsurances) throws ServerArchipelException {
        return getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, false, -1, false, false, false, sc, false, allowedGarmentInsurances);
    }

    @Override
    public PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunit_id, boolean defaultBU, boolean onlyActive) throws ServerArchipelException {
        return getMinMaxCustomer(false, processedbusinessunit, invoicedbusinessunit, businessunit_id, false, defaultBU, onlyActive, -1, false, false, null);
    }

    @Override
    public Customer findByInternetLoginInfo(String userName, String password) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CUSTOMER_ID from CUSTOMERINTERNETOPTIONS where LOGINNAME = ? and PASSWORD = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, userName);
            // The password is encrypted before lookup, so the stored column holds encrypted
            // passwords. The first matching row is used.
            stmt.setString(2, ABSCripto.encryptPassword(password));
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            Customer cust = new Customer(rs.getLong(1));
            loadInfo(cust);
            // The internet options take the customer's id and are then loaded through the generic
            // loader.
            CustomerInternetOptions cio = new CustomerInternetOptions();
            cio.setID(cust.getID());
            cust.setCustomerInternetOptions(cio);
            genericLoad(cust.getCustomerInternetOptions());
            return cust;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isCustomerDeliveredOnDate(long customerID, Date date) throws ServerArchipelException {
        return isCustomerDeliveredOnDate(customerID, date, 0);
    }

    @Override
    public boolean isCustomerDeliveredOnDate(long customerID, Date date, int closeStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;
        try {
            // The query returns a row, giving true, only when the customer exists and has no
            // customer-wide closure on that date. Customer-wide means a department id of null or
            // 0. A closeStatus of 4 checks only status 4 closures. Any other value checks statuses
            // 1 and 2.
            sqlStatement = "select c.customer_id " +
                    " from customer c where c.customer_id = ? and " +
                    "not exists (select 1" +
                    " from  nonbusinessday  where nonbusinessday = ? and" +
                    " nonbusinessday.customer_id = c.customer_id and" +
                    " nvl(nonbusinessday.department_id, 0) = 0 and " + (closeStatus == 4 ? "nonbusinessday.closestatus = 4) " : "(nonbusinessday.closestatus = 1 or nonbusinessday.closestatus = 2)) ");
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            rs = stmt.executeQuery();
            if (rs.next())
                result = true;
        } catch (Exception e) {
            // On an error the result stays false.
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public boolean isAnotherCustomerWithSameLoginName(String loginName, String password, long customerID) throws ServerArchipelException {
        long nr = 0;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;
        try {
            // The password is compared as given, not encrypted, unlike findByInternetLoginInfo.
            // Callers must pass it in the stored form.
            sqlStatement = "SELECT COUNT(*) FROM CUSTOMERINTERNETOPTIONS WHERE LOGINNAME = ? AND PASSWORD = ? AND CUSTOMER_ID != ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, loginName);
            stmt.setString(2, password);
            stmt.setLong(3, customerID);

            rs = stmt.executeQuery();
            if (!rs.next())
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            nr = rs.getLong(1);
        } catch (Exception e) {
            // On an error the count stays 0 and the method returns false.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return nr > 0 ? true : false;
    }

}
