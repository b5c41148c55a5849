/*
 * Maps national account records between the NATIONALACCOUNT table and NationalAccount objects, on
 * top of the PersistenceDelegate it extends. The constructor fills the inherited CREATE, STORE,
 * REMOVE, LOAD and lock SQL fields. Their placeholders and columns line up with what loadInfo and
 * createOrStore bind and read. getCollection runs the same outer-join query as the single-row
 * load, filtered by selection criteria, but without the managing employee's details. Reads and the
 * after-create and after-store hooks pass the object to the flex-field helper under the key
 * NationalAccount, and a separate query lists the customers linked to a set of accounts.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.NationalAccount;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Spring repository; every read path and write hook calls dialogFlexFieldPDHelper without a null
 * check, so it must be set before any of them runs.
 */
@Repository
public final class PDNationalAccount extends PersistenceDelegate<NationalAccount> implements IPDNationalAccount {
    /**
     * Loads and stores the extra flex fields of an account; every call in this class passes the
     * entity key NationalAccount.
     */
    private IPDDialogFlexFieldHelper<NationalAccount> dialogFlexFieldPDHelper;

    /**
     * The parameter order of CREATE and STORE must stay in step with createOrStore, and LOAD's
     * column order with loadInfo.
     */
    public PDNationalAccount() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns every account matching the criteria as a raw ArrayList, with country, business unit,
     * contract type and competitor codes or descriptions from the joins, but managedBy holding
     * only the employee ID. If the query fails, the error goes to ExceptionHandlerServer.handle
     * and the rows built so far are returned, or null if the failure came before the list was
     * created.
     */
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        NationalAccount nationalaccount;
        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base query ends in WHERE 0=0, so a criteria clause can be appended with AND
                // without checking whether it is the first condition.
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                // Bind only when a clause was produced; the base query has no placeholders of its
                // own.
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity; the list still grows as rows are
            // added.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                // Column 1 is the ID, so fields start at column 2: code 2, name 3, user 4,
                // timestamp 5, country 6-7, business unit 8-10, contract type 11-13, subcontract
                // flag 14, competitor 15-16, beneficiary type 17, start and end dates 18-19,
                // active 20, managing employee 21.
                int index = 1;
                index++;
                nationalaccount = new NationalAccount(id);
                nationalaccount.setCode(rs.getString(index++));
                nationalaccount.setName(rs.getString(index++));
                nationalaccount.setSystemUserID(rs.getLong(index++));
                nationalaccount.setTimestamp(rs.getTimestamp(index++));
                // A joined entity is built only when its ID column is non-null; otherwise index
                // still advances past all its columns so later reads stay aligned. For example, a
                // null country at 6 skips 6 and 7, and the business unit check then reads 8.
                if (rs.getObject(index) != null) {
                    nationalaccount.setCountry(new Country(rs.getLong(index++)));
                    nationalaccount.getCountry().setCode(rs.getString(index++));
                } else {
                    nationalaccount.setCountry(null);
                    index++;
                    index++;
                }
                if (rs.getObject(index) != null) {
                    nationalaccount.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    nationalaccount.getBusinessUnit().setCode(rs.getString(index++));
                    nationalaccount.getBusinessUnit().setDescription(rs.getString(index++));
                } else {
                    nationalaccount.setBusinessUnit(null);
                    index++;
                    index++;
                    index++;
                }
                if (rs.getObject(index) != null) {
                    nationalaccount.setContractType(new ContractType(rs.getLong(index++)));
                    nationalaccount.getContractType().setCode(rs.getString(index++));
                    nationalaccount.getContractType().setDescription(rs.getString(index++));
                } else {
                    nationalaccount.setContractType(null);
                    index++;
                    index++;
                    index++;
                }
                // Only the integer 1 means true; any other value, and a NULL read as 0, gives
                // false.
                nationalaccount.setSubContract(rs.getInt(index++) == 1);
                if (rs.getObject(index) != null) {
                    nationalaccount.setCompetitor(new Competitor(rs.getLong(index++)));
                    nationalaccount.getCompetitor().setDescription(rs.getString(index++));
                } else {
                    nationalaccount.setCompetitor(null);
                    index++;
                    index++;
                }
                nationalaccount.setBeneficiaryType(rs.getInt(index++));
                nationalaccount.setCorpManagedStartDate(rs.getDate(index++));
                nationalaccount.setCorpManagedEndDate(rs.getDate(index++));
                // Active is stored as Y or N; anything but Y, NULL included, gives false.
                nationalaccount.setActive("Y".equals(rs.getString(index++)));
                // This query selects only the employee ID, so the employee number and name stay
                // unset here, unlike in loadInfo.
                if (rs.getObject(index) != null) {
                    nationalaccount.setManagedBy(new Employee(rs.getLong(index++)));
                } else {
                    nationalaccount.setManagedBy(null);
                    index++;
                }
                dialogFlexFieldPDHelper.loadFlexFields(nationalaccount, "NationalAccount");
                al.add(nationalaccount);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Fills only the flex fields of an account whose columns are loaded elsewhere, as by loadInfo.
     */
    public void loadDetails(NationalAccount obj) throws ServerArchipelException {
        dialogFlexFieldPDHelper.loadFlexFields(obj, "NationalAccount");
    }

    /**
     * Reads one account into the given object through a statement prepared from LOAD, whose only
     * placeholder is the account ID. A missing row throws SQLException with
     * ExceptionHandlerServer.NO_DATA_FOUND as its error code. Only the result set is closed here;
     * the statement stays with the caller.
     */
    public void loadInfo(PreparedStatement stmt, NationalAccount po) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            NationalAccount nationalaccount = po;
            stmt.setLong(1, nationalaccount.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Same layout as getCollection up to column 21, then the managing employee's number
            // and name in 22 and 23 from the extra EMPLOYEE join.
            index = 2;
            nationalaccount.setCode(rs.getString(index++));
            nationalaccount.setName(rs.getString(index++));
            nationalaccount.setSystemUserID(rs.getLong(index++));
            nationalaccount.setTimestamp(rs.getTimestamp(index++));
            if (rs.getObject(index) != null) {
                nationalaccount.setCountry(new Country(rs.getLong(index++)));
                nationalaccount.getCountry().setCode(rs.getString(index++));
            } else {
                nationalaccount.setCountry(null);
                index++;
                index++;
            }
            if (rs.getObject(index) != null) {
                nationalaccount.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                nationalaccount.getBusinessUnit().setCode(rs.getString(index++));
                nationalaccount.getBusinessUnit().setDescription(rs.getString(index++));
            } else {
                nationalaccount.setBusinessUnit(null);
                index++;
                index++;
                index++;
            }
            if (rs.getObject(index) != null) {
                nationalaccount.setContractType(new ContractType(rs.getLong(index++)));
                nationalaccount.getContractType().setCode(rs.getString(index++));
                nationalaccount.getContractType().setDescription(rs.getString(index++));
            } else {
                nationalaccount.setContractType(null);
                index++;
                index++;
                index++;
            }
            nationalaccount.setSubContract(rs.getInt(index++) == 1);
            if (rs.getObject(index) != null) {
                nationalaccount.setCompetitor(new Competitor(rs.getLong(index++)));
                nationalaccount.getCompetitor().setDescription(rs.getString(index++));
            } else {
                nationalaccount.setCompetitor(null);
                index++;
                index++;
            }
            nationalaccount.setBeneficiaryType(rs.getInt(index++));
            nationalaccount.setCorpManagedStartDate(rs.getDate(index++));
            nationalaccount.setCorpManagedEndDate(rs.getDate(index++));
            nationalaccount.setActive("Y".equals(rs.getString(index++)));
            // A null MANAGEDBY skips all three employee columns together.
            if (rs.getObject(index) != null) {
                nationalaccount.setManagedBy(new Employee(rs.getLong(index++)));
                nationalaccount.getManagedBy().setEmployeeNumber(rs.getLong(index++));
                nationalaccount.getManagedBy().setName(rs.getString(index++));
            } else {
                nationalaccount.setManagedBy(null);
                index++;
                index++;
                index++;
            }
            return;
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Binds every account field to an insert or update statement and runs it. For create, the next
     * NATIONALACCOUNT ID is fetched, written back into the object and bound to parameter 1, which
     * shifts the rest by one. For store, the fields start at parameter 1 and the ID is bound last
     * for the WHERE clause. Create returns the new ID; store returns 0.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
                              boolean createOperation) throws Exception {
        long id = 0L;
        int index = 1;
        NationalAccount nationalaccount = (NationalAccount) po;
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "NATIONALACCOUNT");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            nationalaccount.setID(id);
            // The caller's object holds the new ID from here on, before executeUpdate has run.
            stmt.setLong(1, nationalaccount.getID());
            index++;
        }
        stmt.setString(index++, nationalaccount.getCode());
        stmt.setString(index++, nationalaccount.getName());
        // The given user ID and the current time are written on every create and store, whatever
        // the object holds; these are the two columns the lock query reads back.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // A reference is written only when it exists and has a positive ID; otherwise the column
        // is set to NULL with java.sql.Types.NUMERIC (2). The same rule applies to business unit,
        // contract type, competitor and managing employee.
        if (nationalaccount.getCountry() != null && nationalaccount.getCountry().getID() > 0L)
            stmt.setLong(index++, nationalaccount.getCountry().getID());
        else
            stmt.setNull(index++, 2);
        if (nationalaccount.getBusinessUnit() != null && nationalaccount.getBusinessUnit().getID() > 0L)
            stmt.setLong(index++, nationalaccount.getBusinessUnit().getID());
        else
            stmt.setNull(index++, 2);
        if (nationalaccount.getContractType() != null && nationalaccount.getContractType().getID() > 0L)
            stmt.setLong(index++, nationalaccount.getContractType().getID());
        else
            stmt.setNull(index++, 2);
        stmt.setInt(index++, nationalaccount.isSubContract() ? 1 : 0);
        if (nationalaccount.getCompetitor() != null && nationalaccount.getCompetitor().getID() > 0L)
            stmt.setLong(index++, nationalaccount.getCompetitor().getID());
        else
            stmt.setNull(index++, 2);
        stmt.setInt(index++, nationalaccount.getBeneficiaryType());
        // A missing start or end date is stored as ABSDateUtils.getABSMaxDate() rather than NULL,
        // so reading the account back yields that date, not null.
        if (nationalaccount.getCorpManagedStartDate() != null)
            stmt.setDate(index++, nationalaccount.getCorpManagedStartDate());
        else
            stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        if (nationalaccount.getCorpManagedEndDate() != null)
            stmt.setDate(index++, nationalaccount.getCorpManagedEndDate());
        else
            stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
        stmt.setString(index++, nationalaccount.isActive() ? "Y" : "N");
        if (nationalaccount.getManagedBy() != null && nationalaccount.getManagedBy().getID() > 0L)
            stmt.setLong(index++, nationalaccount.getManagedBy().getID());
        else
            stmt.setNull(index++, 2);
        // In an update the 14 field values fill parameters 1 to 14, so the ID goes to 15; in an
        // insert the ID was already at 1 and managedBy ended at 15.
        if (!createOperation)
            stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        // An update matching no row, for example because the account was deleted, is reported as
        // NO_DATA_FOUND; an insert's row count is not checked.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        else
            return id;
    }

    /**
     * Both create and store go through createOrStore; the flag decides whether an ID is generated
     * and where the ID is bound.
     */
    public long create(PreparedStatement stmt, NationalAccount po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    public void store(PreparedStatement stmt, NationalAccount po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * Every join is a LEFT OUTER JOIN, so accounts without a country, business unit, contract type
     * or competitor still appear, with NULL in those columns.
     */
    private static String getSQLSelectAll() {
        return "SELECT NA.NATIONALACCOUNT_ID,\n       NA.CODE,\n       NA.NAME,\n       NA.SYSTEMUSER_ID,\n       NA.TIMESTAMP,\n       NA.COUNTRY_ID,\n       CO.CODE,\n       NA.BUSINESSUNIT_ID,\n       BU.CODE,\n       BU.DESCRIPTION,\n       NA.CONTRACTTYPE_ID,\n       CT.CODE,\n       CT.DESCRIPTION,\n       NA.SUBCONTRACT,\n       NA.SUBCONTRACTOR_ID,\n       COM.NAME,\n       NA.BENEFICIARYTYPE,\n       NA.CORPMANSTARTDATE,\n       NA.CORPMANENDDATE,\n       NA.ACTIVE,\n       NA.MANAGEDBY \n  FROM NATIONALACCOUNT NA\n  LEFT OUTER JOIN COUNTRY CO\n    ON NA.COUNTRY_ID = CO.COUNTRY_ID\n  LEFT OUTER JOIN BUSINESSUNIT BU\n    ON NA.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n  LEFT OUTER JOIN CONTRACTTYPE CT\n    ON NA.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID\n  LEFT OUTER JOIN COMPETITOR COM\n    ON NA.SUBCONTRACTOR_ID = COM.COMPETITOR_ID \n  WHERE 0=0 ";
    }

    /**
     * Flex fields are written after the main row, with the same helper call in both create and
     * store.
     */
    public void actionsAfterCreatePO(NationalAccount obj) throws ServerArchipelException {
        dialogFlexFieldPDHelper.storeFlexFields(obj, "NationalAccount");
    }

    public void actionsAfterStorePO(NationalAccount obj) throws ServerArchipelException {
        dialogFlexFieldPDHelper.storeFlexFields(obj, "NationalAccount");
    }

    /**
     * The getCollection columns plus an EMPLOYEE join for the manager's number and name, limited
     * to one account ID.
     */
    private static String getSQLSelectOneRecord() {
        return "SELECT NA.NATIONALACCOUNT_ID,\n       NA.CODE,\n       NA.NAME,\n       NA.SYSTEMUSER_ID,\n       NA.TIMESTAMP,\n       NA.COUNTRY_ID,\n       CO.CODE,\n       NA.BUSINESSUNIT_ID,\n       BU.CODE,\n       BU.DESCRIPTION,\n       NA.CONTRACTTYPE_ID,\n       CT.CODE,\n       CT.DESCRIPTION,\n       NA.SUBCONTRACT,\n       NA.SUBCONTRACTOR_ID,\n       COM.NAME,\n       NA.BENEFICIARYTYPE,\n       NA.CORPMANSTARTDATE,\n       NA.CORPMANENDDATE,\n       NA.ACTIVE,\n       NA.MANAGEDBY,\n       EMP.EMPLOYEENUMBER,\n       EMP.NAME\n  FROM NATIONALACCOUNT NA\n  LEFT OUTER JOIN COUNTRY CO\n    ON NA.COUNTRY_ID = CO.COUNTRY_ID\n  LEFT OUTER JOIN BUSINESSUNIT BU\n    ON NA.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n  LEFT OUTER JOIN CONTRACTTYPE CT\n    ON NA.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID\n  LEFT OUTER JOIN COMPETITOR COM\n    ON NA.SUBCONTRACTOR_ID = COM.COMPETITOR_ID \n LEFT OUTER JOIN EMPLOYEE EMP\n    ON NA.MANAGEDBY = EMP.EMPLOYEE_ID\n WHERE NA.NATIONALACCOUNT_ID = ? ";
    }

    /**
     * getParams(15) supplies the value list for the fifteen listed columns, in the order
     * createOrStore binds them when creating.
     */
    private static String getSQLInsert() {
        return "insert into NATIONALACCOUNT (NATIONALACCOUNT_ID, CODE, NAME, SYSTEMUSER_ID, TIMESTAMP, COUNTRY_ID, BUSINESSUNIT_ID, CONTRACTTYPE_ID, SUBCONTRACT, SUBCONTRACTOR_ID, BENEFICIARYTYPE, CORPMANSTARTDATE, CORPMANENDDATE, ACTIVE, MANAGEDBY  ) values ( " +
                getParams(15) +
                " )";
    }

    /**
     * Fourteen SET placeholders, then the ID in the WHERE clause, matching createOrStore's store
     * path.
     */
    private static String getSQLUpdate() {
        return "update NATIONALACCOUNT set CODE = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, COUNTRY_ID = ?, BUSINESSUNIT_ID = ?, CONTRACTTYPE_ID = ?, SUBCONTRACT = ?, SUBCONTRACTOR_ID = ?, BENEFICIARYTYPE = ?, CORPMANSTARTDATE = ?, CORPMANENDDATE = ?  , ACTIVE = ?, MANAGEDBY = ?  where NATIONALACCOUNT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from NATIONALACCOUNT where NATIONALACCOUNT_ID = ? ";
    }

    /**
     * Reads the last user and time written for one account and locks that row with FOR UPDATE
     * until the transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from NATIONALACCOUNT where NATIONALACCOUNT_ID = ? for update ";
    }

    /**
     * Maps a criteria property name to its column in the getCollection query, where NA is the
     * NATIONALACCOUNT alias. Only active, country, nacode and name are known; any other name
     * throws IllegalArgumentException, and a null name throws NullPointerException at the first
     * equals.
     */
    public String getDBColumnByProperty(String property) {
        if (property.equals("active"))
            return "NA.ACTIVE";
        if (property.equals("country"))
            return "NA.COUNTRY_ID";
        if (property.equals("nacode"))
            return "NA.CODE";
        if (property.equals("name"))
            return "NA.NAME";
        else
            throw new IllegalArgumentException((new StringBuilder()).append("Wrong property : ").append(property).toString());
    }

    /**
     * Returns the distinct customer IDs whose NATIONALACCOUNT_ID is in the list. A null or empty
     * list gives a new empty list without touching the database. On SQLException the error goes to
     * ExceptionHandlerServer.handle and the IDs read so far are returned.
     */
    public List<Long> getCustomerIDsFromNationalAccountsList(List<Long> nationalAccountIDsList)
            throws ServerArchipelException {
        if (nationalAccountIDsList == null || nationalAccountIDsList.isEmpty())
            return new ArrayList();
        List<Long> customerIDsList = new ArrayList();
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "select distinct C.CUSTOMER_ID\n   from CUSTOMER C\n  where ";
        // The whole condition is built from the list and its size, and nothing is bound
        // afterwards, so the IDs are carried in the SQL text itself.
        sqlStatement = (new StringBuilder()).append(sqlStatement).append(prepareConditionsForSqlInSplitted("C.NATIONALACCOUNT_ID", nationalAccountIDsList,
                nationalAccountIDsList.size())).toString();
        try {
            stmt = conn.prepareStatement(sqlStatement);
            // The loop header both runs the query and assigns rs, so the finally block can close
            // it.
            for (rs = stmt.executeQuery(); rs.next();)
                customerIDsList.add(Long.valueOf(rs.getLong(1)));

        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
            return customerIDsList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerIDsList;
    }
}
