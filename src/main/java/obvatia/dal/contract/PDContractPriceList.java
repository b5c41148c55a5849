/*
 * Persists contract price lists in the CONTRACTPRICELIST table over JDBC. It also answers
 * price-list questions about contracts, customers and contract products. Each method takes its
 * connection from Transaction, runs prepared statements, maps rows into ContractPriceList and
 * related objects, and passes failures to ExceptionHandlerServer instead of throwing raw SQL
 * errors. When the contract management module is on, the create and store hooks keep
 * PRICELISTPERCUSTOMER rows and customer special charges in step with each contract price list.
 * Other methods push contract extension, termination and reactivation dates down to dependent
 * rows, or report per customer and contract product whether a contract list or a customer price
 * wins.
 */
package obvatia.dal.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.ProcessAddCustomerToContract;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GeneralBgProtectionPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dto.contract.DTOCompliantForChargePercentages;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Spring repository on PDPOChild. getParentID reports the contract ID as the parent key, and
 * create and store bind the parentID they receive into CONTRACT_ID, so a row is always written
 * under the contract it is passed with.
 */
@Repository
public final class PDContractPriceList extends PDPOChild<ContractPriceList> implements IPDContractPriceList {

    /**
     * Source of the contract customers that the date cascades and the add and modify processing
     * loop over.
     */
    private transient IPDContractCustomer pdContractCustomer;

    /**
     * Reads and updates the PRICELISTPERCUSTOMER rows derived from contract price lists, and
     * supplies the next free customer priority when a new customer row is built.
     */
    private transient IPDPriceListPerCustomer pdPriceListPerCustomer;

    /**
     * Used by the termination cascade to find the contract's purchase orders for the termination
     * date and end-date each of them.
     */
    private transient IPDContractPurchaseOrder pdContractPurchaseOrder;

    /**
     * Used by the termination cascade to end-date the customers of each purchase order found
     * there.
     */
    private transient IPDContractPOCustomer pdContractPOCustomer;

    /**
     * Supplies the special charge IDs copied to a customer when a price list of type 10 is added.
     */
    private transient IPDSpecialCharge pdSpecialCharge;

    /**
     * Removes a customer's special charges for a general list once a type 10 contract price list
     * has ended.
     */
    private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;

    /**
     * Checked by the create and store hooks; without the CONTRACTMANAGEMENT module those hooks do
     * nothing at all.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * The SQL texts come from static methods because arguments to super(...) cannot call instance
     * methods. LOAD and LOCK_AND_GET_UPD_INFO are set afterwards: the first serves the single-row
     * load, the second the locked read of the audit columns.
     */
    public PDContractPriceList() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Loads every price list of one contract by appending an AND on CONTRACT_ID to the generic
     * select, which ends in where 0=0. On any exception the handler is called and the rows built
     * so far are returned, so a caller cannot tell a failure from a short list.
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList objectList = new ArrayList();
        try {
            getSession().getCurrentLanguage();
            String strSelect = getSQLSelectAll();
            strSelect = strSelect + " AND CONTRACT_ID = ?";
            stmtLoadAll = con.prepareStatement(strSelect);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            // Columns are read in the order of getSQLSelectAll through a running index, so each
            // row restarts at column 1 and reaches column 10.
            while (rs.next()) {
                int index = 1;
                // The byte cast holds the column index only; with ten columns the values stay far
                // inside the byte range.
                byte oneByte = ((byte) (index++));
                long id = rs.getLong(oneByte);
                ContractPriceList contractpricelist = new ContractPriceList(id);
                byte oneByte1 = ((byte) (index++));
                long id1 = rs.getLong(oneByte1);
                // wasNull must follow the getLong at once, because getLong returns 0 for SQL NULL;
                // a NULL foreign key becomes a null reference instead of an object with ID 0.
                if (rs.wasNull())
                    contractpricelist.setContract(null);
                else
                    contractpricelist.setContract(new Contract(id1));
                byte oneByte2 = ((byte) (index++));
                long id2 = rs.getLong(oneByte2);
                if (rs.wasNull())
                    contractpricelist.setGeneralPriceList(null);
                else
                    contractpricelist.setGeneralPriceList(new GeneralPriceList(id2));
                byte oneByte3 = ((byte) (index++));
                contractpricelist.setStartDate(rs.getDate(oneByte3));
                byte oneByte4 = ((byte) (index++));
                contractpricelist.setEndDate(rs.getDate(oneByte4));
                byte oneByte5 = ((byte) (index++));
                // Only the exact string Y counts as agreed; N, NULL and any other value give
                // false.
                contractpricelist.setAgreed("Y".equals(rs.getString(oneByte5)));
                byte oneByte6 = ((byte) (index++));
                contractpricelist.setSystemUserID(rs.getLong(oneByte6));
                byte oneByte7 = ((byte) (index++));
                contractpricelist.setTimestamp(rs.getTimestamp(oneByte7));
                byte oneByte8 = ((byte) (index++));
                contractpricelist.setPriority(rs.getShort(oneByte8));
                byte oneByte9 = ((byte) (index++));
                contractpricelist.setPriceType(rs.getShort(oneByte9));
                objectList.add(contractpricelist);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return objectList;
        } finally {
            // Closing errors are handled here on their own, after the try block has already
            // decided the return value.
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null)
                    stmtLoadAll.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return objectList;
    }

    /**
     * Returns the price lists matching a SelectionCriteria. The clause from getSQLWhere is
     * appended with AND, which works because the base select ends in where 0=0. When that clause
     * is null, nothing is appended and nothing is bound. On error the handler runs and the list
     * built so far is returned, or null if the failure came before the list was created.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // - Get SQL Stetement with base statement
            String sqlStatement = getSQLSelectAll();
            // - Get Where Clause from Masterdata
            String sqlWhere = getSQLWhere(sc);
            // - Append Where Clause to Statement
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // - Get Statement
            stmt = con.prepareStatement(sqlStatement);
            // - Bind Read variables
            if (sqlWhere != null)
                doBindVariables(stmt, sc);
            // - Execute Query
            rs = stmt.executeQuery();
            // - Create Collection
            al = new ArrayList(rs.getFetchSize());
            // - Process ResultSet
            while (rs.next()) {
                // Column 1 is read directly as the ID. The running index is therefore moved to 2
                // before the contract ID is read, and the remaining reads follow the select's
                // column order.
                long id = rs.getLong(1);
                int index = 1;
                index++;
                ContractPriceList contractpricelist = new ContractPriceList(id);
                long id1 = rs.getLong(index++);
                if (rs.wasNull())
                    contractpricelist.setContract(null);
                else
                    contractpricelist.setContract(new Contract(id1));
                long id2 = rs.getLong(index++);
                if (rs.wasNull())
                    contractpricelist.setGeneralPriceList(null);
                else
                    contractpricelist.setGeneralPriceList(new GeneralPriceList(id2));
                contractpricelist.setStartDate(rs.getDate(index++));
                contractpricelist.setEndDate(rs.getDate(index++));
                contractpricelist.setAgreed("Y".equals(rs.getString(index++)));
                contractpricelist.setSystemUserID(rs.getLong(index++));
                contractpricelist.setTimestamp(rs.getTimestamp(index++));
                contractpricelist.setPriority(rs.getShort(index++));
                contractpricelist.setPriceType(rs.getShort(index++));
                al.add(contractpricelist);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Needs a non-null contract on the object; its ID is the parent key of the row.
     */
    @Override
    protected long getParentID(PersistentObject po) {
        ContractPriceList cpl = (ContractPriceList) po;
        return cpl.getContract().getID();
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        return null;
    }

    /**
     * Always loads the linked general price list as well, through loadDetails.
     */
    @Override
    public void load(ContractPriceList po) throws ServerArchipelException {
        loadContractPriceList(po, true);
    }

    /**
     * Runs the single-row LOAD statement through loadInfo and, when loadDetails is true, fills the
     * general price list too. Exceptions, including the no-data error for an unknown ID, go to the
     * handler, and the method returns with po possibly only partly filled.
     */
    @Override
    public void loadContractPriceList(ContractPriceList po, boolean loadDetails) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(LOAD);
            loadInfo(stmt, po);
            if (loadDetails)
                loadDetails(po);
        } catch (Exception sqle) {
            ExceptionHandlerServer.handle(sqle);
            return;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Binds the object's ID into stmt, which must have LOAD's single placeholder and column order,
     * and copies columns 2 to 10 into the object. No matching row raises an SQLException carrying
     * ExceptionHandlerServer.NO_DATA_FOUND. Only the result set is closed here; the caller owns
     * the statement.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, ContractPriceList contractpricelist) throws Exception {
        ResultSet rs = null;
        try {
            int index = 1;
            stmt.setLong(index++, contractpricelist.getID());
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            // Column 1 is the ID the object already has, so reading starts at column 2.
            index = 2;
            long id3 = rs.getLong(index++);
            if (rs.wasNull())
                contractpricelist.setContract(null);
            else
                contractpricelist.setContract(new Contract(id3));
            long id4 = rs.getLong(index++);
            if (rs.wasNull())
                contractpricelist.setGeneralPriceList(null);
            else
                contractpricelist.setGeneralPriceList(new GeneralPriceList(id4));
            contractpricelist.setStartDate(rs.getDate(index++));
            contractpricelist.setEndDate(rs.getDate(index++));
            contractpricelist.setAgreed("Y".equals(rs.getString(index++)));
            contractpricelist.setSystemUserID(rs.getLong(index++));
            contractpricelist.setTimestamp(rs.getTimestamp(index++));
            contractpricelist.setPriority(rs.getShort(index++));
            contractpricelist.setPriceType(rs.getShort(index++));
        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(ContractPriceList contractpricelist) throws ServerArchipelException {
        // With no general price list linked, nothing is loaded and the field stays null.
        if (contractpricelist.getGeneralPriceList() != null)
            genericLoad(contractpricelist.getGeneralPriceList());
    }

    /**
     * Gives a new row the next priority within its contract and price type, one more than the
     * current maximum. Example: priorities 1 and 3 for type 2 on the contract give 4. With no
     * matching rows max returns NULL, getShort reads 0, and the row gets 1. Needs the contract set
     * on the object, and does nothing unless the contract management module is on.
     */
    @Override
    protected void actionsBeforeCreate(ContractPriceList newContractPriceList) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)) {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            short priority = 0;
            try {
                // - Get SQL Stetement with base statement
                String sqlStatement = " select max(C.PRIORITY)\n " +
                        "from CONTRACTPRICELIST C\n " +
                        "where C.PRICETYPE = ?\n " +
                        "\t\t\tand C.CONTRACT_ID = ?";
                stmt = con.prepareStatement(sqlStatement);
                int index = 1;
                // The price type is bound first and the contract second, matching the placeholder
                // order of the query.
                stmt.setInt(index++, newContractPriceList.getPriceType());
                stmt.setLong(index++, newContractPriceList.getContract().getID());
                rs = stmt.executeQuery();
                if (rs.next()) {
                    priority = rs.getShort(1);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            } finally {
                DbUtils.close(rs, stmt);
            }
            // The increment sits after the try block, so if the query failed and the handler
            // returned, priority is still 0 and the row gets 1.
            priority++;
            newContractPriceList.setPriority(priority);
        }
    }

    /**
     * Before an update, compares the stored row with the new values. If priority, start date, end
     * date or the general list's price index code changed, it re-runs the customer-level
     * processing. The index code counts as changed only when both lists are present, the old code
     * is not null, and it differs from the new one. A null old code therefore never triggers
     * processing by itself.
     */
    @Override
    protected void actionsBeforeStore(ContractPriceList newContractPriceList) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)) {
            // The old row is loaded with details so its general price list and price index code
            // are present. This read must run before the UPDATE so it still sees the stored
            // values.
            ContractPriceList oldContractPriceList = new ContractPriceList(newContractPriceList.getID());
            loadContractPriceList(oldContractPriceList, true);
            if (oldContractPriceList.getPriority() != newContractPriceList.getPriority() ||
                    ABSDateUtils.compareSQLDates(oldContractPriceList.getStartDate(), newContractPriceList.getStartDate()) != 0 ||
                    ABSDateUtils.compareSQLDates(oldContractPriceList.getEndDate(), newContractPriceList.getEndDate()) != 0 ||
                    (oldContractPriceList.getGeneralPriceList() != null && newContractPriceList.getGeneralPriceList() != null &&
                            oldContractPriceList.getGeneralPriceList().getPriceIndexCode() != null &&
                            !oldContractPriceList.getGeneralPriceList().getPriceIndexCode().equals(newContractPriceList.getGeneralPriceList().getPriceIndexCode()))) {
                // Failures in the customer processing go to the handler rather than being thrown
                // from the hook.
                try {
                    processAfterModyfingContractPriceList(newContractPriceList);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

    }

    /**
     * Binds either the insert or the update statement, depending on createOperation, in the value
     * order of getSQLInsert and getSQLUpdate. A create draws a new ID, writes it to the object and
     * binds it first. An update binds the object's ID last and returns 0. Unlike create and store,
     * it reads the contract and general price list from the object, and both must be non-null.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        ContractPriceList contractpricelist = (ContractPriceList) po;
        if (createOperation) {
            try {
                // Any failure to get the next ID is replaced by an SQLException with the localized
                // msgFail_to_get_nextID text, so the cause is not kept.
                id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICELIST");
            } catch (Exception ex) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            contractpricelist.setID(id);
            stmt.setLong(index, contractpricelist.getID());
            index++;
        }
        stmt.setLong(index++, contractpricelist.getContract().getID());
        stmt.setLong(index++, contractpricelist.getGeneralPriceList().getID());
        stmt.setDate(index++, contractpricelist.getStartDate());
        stmt.setDate(index++, contractpricelist.getEndDate());
        stmt.setString(index++, contractpricelist.isAgreed() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The audit columns always take the given system user and the current time, not the values
        // already on the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, contractpricelist.getPriority());
        stmt.setInt(index++, contractpricelist.getPriceType());
        if (!createOperation)
            stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        // Zero updated rows means the row is gone; only the update path checks the count.
        if (!createOperation && rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        return id;
    }

    /**
     * After an insert, when contract management is on, creates the customer-level price lists and
     * special charges for the new row. The processing looks up the contract customers by the row's
     * ID, and its failures go to the handler.
     */
    @Override
    protected void actionsAfterCreate(ContractPriceList cpl) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT)) {
            try {
                processAfterAddingANewContractPriceList(cpl);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Inserts a new row. It draws the next ID for CONTRACTPRICELIST, stores it on the object, and
     * binds values in the order of getSQLInsert. CONTRACT_ID comes from parentID, not from the
     * object's contract. A missing general price list is written as a NUMERIC NULL.
     */
    @Override
    protected long create(PreparedStatement stmt, long parentID, ContractPriceList contractpricelist, long sysUserID) throws Exception {
        long id = 0;
        int index = 1;
        try {
            id = getTableNextID(Transaction.getConnection(), "CONTRACTPRICELIST");
        } catch (Exception ex) {
            throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
        }
        contractpricelist.setID(id);
        // The ID must be bound first because it is the first column of the insert.
        stmt.setLong(index, contractpricelist.getID());
        index++;
        stmt.setLong(index++, parentID);
        if (contractpricelist.getGeneralPriceList() != null)
            stmt.setLong(index++, contractpricelist.getGeneralPriceList().getID());
        else
            stmt.setNull(index++, Types.NUMERIC);
        stmt.setDate(index++, contractpricelist.getStartDate());
        stmt.setDate(index++, contractpricelist.getEndDate());
        stmt.setString(index++, contractpricelist.isAgreed() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, contractpricelist.getPriority());
        stmt.setInt(index++, contractpricelist.getPriceType());
        stmt.executeUpdate();
        return id;
    }

    /**
     * Updates an existing row, binding values in the order of getSQLUpdate with the ID last for
     * the where clause. CONTRACT_ID again comes from parentID, and a missing general price list is
     * stored as NULL. Zero updated rows raises the NO_DATA_FOUND SQLException, for example when
     * the row was deleted after it was read.
     */
    @Override
    protected void store(PreparedStatement stmt, long parentID, ContractPriceList po, long sysUserID) throws Exception {
        int index = 1;
        ContractPriceList contractpricelist = po;
        stmt.setLong(index++, parentID);
        if (contractpricelist.getGeneralPriceList() != null)
            stmt.setLong(index++, contractpricelist.getGeneralPriceList().getID());
        else
            stmt.setNull(index++, Types.NUMERIC);
        stmt.setDate(index++, contractpricelist.getStartDate());
        stmt.setDate(index++, contractpricelist.getEndDate());
        stmt.setString(index++, contractpricelist.isAgreed() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, contractpricelist.getPriority());
        stmt.setInt(index++, contractpricelist.getPriceType());
        stmt.setLong(index++, po.getID());
        int rows = stmt.executeUpdate();
        if (rows == 0)
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }

    /**
     * Base select for lists. Its where 0=0 lets callers append conditions that all begin with AND.
     * Loaders read its ten columns by position, so adding or reordering columns means changing
     * every reader.
     */
    private static String getSQLSelectAll() {
        return "select CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE from CONTRACTPRICELIST where 0=0";
    }

    /**
     * Same ten columns as the base select, limited to one ID; loadInfo binds that ID and reads by
     * the same positions.
     */
    private static String getSQLSelectOneRecord() {
        return "select CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ?";
    }

    /**
     * The ten placeholders from getParams(10) line up with the ten values that create and
     * createOrStore bind, ID first.
     */
    private static String getSQLInsert() {
        return "insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, SYSTEMUSER_ID, TIMESTAMP, PRIORITY, PRICETYPE ) values ( " + getParams(10) + " )";
    }

    /**
     * The ID placeholder comes last, so store and createOrStore bind it after the nine data
     * values.
     */
    private static String getSQLUpdate() {
        return "update CONTRACTPRICELIST set CONTRACT_ID = ?, GENERALPRICELIST_ID = ?, STARTDATE = ?, ENDDATE = ?, AGREED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRIORITY = ?, PRICETYPE = ?  where CONTRACTPRICELIST_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? ";
    }

    /**
     * Reads the audit columns under a row lock; with for update, the row stays locked until the
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = ? for update ";
    }

    /**
     * Lists every contract price list that uses one general price list, with its contract, the
     * contract's optional customer and its contract type, ordered by contract code. Contracts
     * without a customer link still appear, through the left outer join. Only the list's ID,
     * dates, agreed flag and audit columns are set, not its general price list. On error the list
     * built so far, or null, is returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // - Get SQL Stetement with base statement
            String sqlStatement = "select cpl.contractpricelist_id, cpl.startdate, cpl.enddate, cpl.agreed, cpl.systemuser_id, cpl.timestamp, \n" +
                    "        cpl.contract_id, c.code, c.description, \n" +
                    "        c.customer_link_id, cust.customernumber, \n" +
                    "        c.owner, c.signdate, c.startdate, c.enddate, c.terminationdate, \n" +
                    "        c.contracttype_id, ct.code, ct.description \n" +
                    " from contractpricelist cpl, contract c left outer join customer_link cust \n" +
                    "                                        on c.customer_link_id = cust.customer_link_id \n" +
                    "      , contracttype ct \n" +
                    " where cpl.generalpricelist_id = ? \n" +
                    "       and cpl.contract_id = c.contract_id \n" +
                    "       and c.contracttype_id = ct.contracttype_id \n" +
                    " order by c.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, generalPriceListID);
            // - Execute Query
            rs = stmt.executeQuery();
            // - Create Collection
            al = new ArrayList(rs.getFetchSize());
            // - Process ResultSet
            ContractPriceList contractpricelist = null;
            long id = -1;
            while (rs.next()) {
                // load contractpricelist info
                idx = 1;
                contractpricelist = new ContractPriceList(rs.getLong(idx++));
                contractpricelist.setStartDate(rs.getDate(idx++));
                contractpricelist.setEndDate(rs.getDate(idx++));
                contractpricelist.setAgreed("Y".equals(rs.getString(idx++)));
                contractpricelist.setSystemUserID(rs.getLong(idx++));
                contractpricelist.setTimestamp(rs.getTimestamp(idx++));
                // load contract info
                contractpricelist.setContract(new Contract(rs.getLong(idx++)));
                contractpricelist.getContract().setCode(rs.getString(idx++));
                contractpricelist.getContract().setDescription(rs.getString(idx++));
                id = rs.getLong(idx++);
                // With no customer link, the customer is set to null and the index still skips the
                // customer number column, keeping later columns aligned.
                if (rs.wasNull()) {
                    contractpricelist.getContract().setCustomer(null);
                    idx++;
                } else {
                    contractpricelist.getContract().setCustomer(new Customer(id));
                    contractpricelist.getContract().getCustomer().setNumber(rs.getLong(idx++));
                }
                contractpricelist.getContract().setOwner(rs.getString(idx++));
                contractpricelist.getContract().setSignDate(rs.getDate(idx++));
                contractpricelist.getContract().setStartDate(rs.getDate(idx++));
                contractpricelist.getContract().setEndDate(rs.getDate(idx++));
                contractpricelist.getContract().setTerminationDate(rs.getDate(idx++));
                contractpricelist.getContract().setContractType(new ContractType(rs.getLong(idx++)));
                contractpricelist.getContract().getContractType().setCode(rs.getString(idx++));
                contractpricelist.getContract().getContractType().setDescription(rs.getString(idx++));
                al.add(contractpricelist);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Tells whether the customer has a contract ending after today with a price list also ending
     * after today. That list must point to an active general price list holding a wash, rent or
     * sales price for the product. union all may repeat a list ID, which is harmless because only
     * the first row is checked. Returns false when an error is handled.
     */
    @Override
    public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        Date today = new Date(System.currentTimeMillis());
        try {
            stmt = con.prepareStatement("select cc.contract_id \n"
                    + "from contractcustomer cc, contractpricelist cpl, \n"
                    + "      (select gp.generalpricelist_id\n"
                    + "        from generalpricelist gp, generalwashprice w\n"
                    + "        where gp.generalpricelist_id = w.generalpricelist_id and\n"
                    + "              gp.active = 'Y' and\n"
                    + "              w.product_id = ?\n"
                    + "        union all\n"
                    + "        select gp.generalpricelist_id\n"
                    + "        from generalpricelist gp, generalrentprice r\n"
                    + "        where gp.generalpricelist_id = r.generalpricelist_id and\n"
                    + "              gp.active = 'Y' and\n"
                    + "              r.product_id = ?\n"
                    + "        union all\n"
                    + "        select gp.generalpricelist_id\n"
                    + "        from generalpricelist gp, generalsalesprice s\n"
                    + "        where gp.generalpricelist_id = s.generalpricelist_id and\n"
                    + "              gp.active = 'Y' and\n"
                    + "              s.product_id = ?) gpl \n"
                    + "where cc.customer_link_id = ? and\n"
                    + "      cc.contract_id = cpl.contract_id and\n"
                    + "      cpl.generalpricelist_id = gpl.generalpricelist_id and\n"
                    + "      cc.enddate > ? and\n"
                    + "      cpl.enddate > ?");
            // The product ID fills the three union branches, followed by the customer and then
            // today for both end-date checks.
            stmt.setLong(1, productID);
            stmt.setLong(2, productID);
            stmt.setLong(3, productID);
            stmt.setLong(4, customerID);
            stmt.setDate(5, today);
            stmt.setDate(6, today);
            rs = stmt.executeQuery();
            if (rs.next())
                result = true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns the contract's price lists whose end date is on or after the given end date, passed
     * as a long and converted by ABSDateUtils. Only ID, start date, general price list ID,
     * priority and price type are set, and a NULL general list ID becomes an object with ID 0.
     * Returns null rather than an empty list when an exception is handled.
     */
    @Override
    public ArrayList<ContractPriceList> getActiveContractCustomerForContractID(long contractID, long contractEndDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractPriceList> contractCustomers = new ArrayList<ContractPriceList>();
        try
        {
            String sqlStatement = "\tselect cpl.contractpricelist_id, cpl.startdate, cpl.generalpricelist_id, cpl.priority, cpl.pricetype " +
                    "   from contractpricelist cpl " +
                    "  where cpl.contract_id = ? " +
                    "    and cpl.enddate >= ?";
            stmt =  con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            stmt.setDate(2, ABSDateUtils.fromLongToDate(contractEndDateLong));
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractPriceList cpl = new ContractPriceList(rs.getLong(index++));
                cpl.setStartDate(rs.getDate(index++));
                cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
                cpl.setPriority(rs.getShort(index++));
                cpl.setPriceType(rs.getShort(index++));
                contractCustomers.add(cpl);
            }
            return contractCustomers;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns all price lists of a contract with the same five fields as
     * getActiveContractCustomerForContractID, but with no date filter. On error the list built so
     * far is returned.
     */
    @Override
    public List<ContractPriceList> getAllContractPriceListsForContractID(long contractID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ContractPriceList> contractCustomers = new ArrayList<ContractPriceList>();
        try
        {
            String sqlStatement = "select CPL.CONTRACTPRICELIST_ID," +
                                "       CPL.STARTDATE," +
                                "       CPL.GENERALPRICELIST_ID," +
                                "       CPL.PRIORITY," +
                                "       CPL.PRICETYPE" +
                                "  from CONTRACTPRICELIST CPL where CPL.CONTRACT_ID = ?";
            stmt =  con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                ContractPriceList cpl = new ContractPriceList(rs.getLong(index++));
                cpl.setStartDate(rs.getDate(index++));
                cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(index++)));
                cpl.setPriority(rs.getShort(index++));
                // The index is not advanced here because the price type is the last selected
                // column.
                cpl.setPriceType(rs.getShort(index));
                contractCustomers.add(cpl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return contractCustomers;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractCustomers;
    }

    /**
     * Extends the contract's price lists. Each list still running on or after the old contract end
     * date gets the new end date, and the price lists of the contract's customers are extended as
     * well. Only SQLException is handled; other exceptions leave the method.
     */
    @Override
    public void updateContractPriceListsForExtendedContract(Contract contract, long contractEndDateLong, long newEndDateLong) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            Date newEndDate = ABSDateUtils.fromLongToDate(newEndDateLong);
            ArrayList<ContractPriceList> contractPriceLists = getActiveContractCustomerForContractID(contract.getID(), contractEndDateLong);
            sqlStatement = "\tupdate contractpricelist cpl  " +
                    "\tset cpl.enddate = ?, cpl.systemuser_id = ?, cpl.timestamp = ? " +
                    " where cpl.enddate >= ? and cpl.contractpricelist_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);
            for (ContractPriceList cpl : contractPriceLists) {
                int index = 1;
                // The new end never goes before the list's start. If newEndDate precedes
                // cpl.getStartDate(), the start date is written instead, giving a list that starts
                // and ends on the same day.
                stmt.setDate(index++, ABSDateUtils.compareSQLDates(newEndDate, cpl.getStartDate()) >= 0 ? newEndDate : cpl.getStartDate());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                // The old contract end date in the where clause limits the update to the rows the
                // selection returned.
                stmt.setDate(index++, contractEndDate);
                stmt.setLong(index++, cpl.getID());
                stmt.executeUpdate();
                // The customer lookup and the price-list-per-customer updates sit inside the price
                // list loop. They therefore run again for every contract price list, each time
                // with the same old end date.
                ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomersForContractIDAndEndDate(contract.getID(), contractEndDateLong);
                for(ContractCustomer cc : contractCustomers)
                {
                    List<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getAllPriceListsPerCustomersForBothExtendedAndTerminatedContract(cc.getCustomerID(), contractEndDate);
                    for(PriceListPerCustomer priceListPerCustomer : priceListPerCustomers) {
                        pdPriceListPerCustomer.updatePriceListsPerCustomersForExtendedContract(priceListPerCustomer, newEndDateLong);
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Terminates the contract's price lists at newTerminationDate, never earlier than each list's
     * start date. When shouldTerminateComponents is true, the customer-level lists tied to each
     * contract customer found for the termination date are ended too. Purchase orders and their
     * customers are ended whatever the flag says. None of this runs when the contract has no price
     * list ending on or after the old end date.
     */
    @Override
    public void updateContractPriceListsForTerminatedContract(Contract contract, long contractEndDateLong, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try
        {
            Date newTerminationDate = ABSDateUtils.fromLongToDate(newTerminationDateLong);
            ArrayList<ContractPriceList> contractPriceLists = getActiveContractCustomerForContractID(contract.getID(), contractEndDateLong);
            sqlStatement = "\tupdate contractpricelist cpl  " +
                    "\tset cpl.enddate = ?, cpl.systemuser_id = ?, cpl.timestamp = ? " +
                    " where cpl.enddate > ? and cpl.contractpricelist_id = ? ";
            stmt =  con.prepareStatement(sqlStatement);
            for(ContractPriceList cpl : contractPriceLists) {
                int index = 1;
                stmt.setDate(index++, ABSDateUtils.compareSQLDates(newTerminationDate, cpl.getStartDate()) >= 0 ? newTerminationDate : cpl.getStartDate());
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                // Binding the termination date in the where clause leaves lists that already end
                // on or before it unchanged.
                stmt.setDate(index++, newTerminationDate);
                stmt.setLong(index++, cpl.getID());
                stmt.executeUpdate();
                if(shouldTerminateComponents) {
                    ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getContractCustomersForContractIDAndTerminationDate(contract.getID(), newTerminationDateLong);
                    for(ContractCustomer cc : contractCustomers) {
                        // The customer-level lists are found per contract, price list and contract
                        // customer, so each list only touches its own customer rows.
                        List<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getAllPriceListsPerCustomersForTerminatedContract(contract, cpl, cc);
                        for(PriceListPerCustomer priceListPerCustomer : priceListPerCustomers) {
                            pdPriceListPerCustomer.updatePriceListsPerCustomersForTerminatedContract(priceListPerCustomer, newTerminationDateLong);
                        }
                    }
                }
                // The purchase-order pass sits inside the contract price list loop, so it is
                // repeated once per contract price list.
                ArrayList<ContractPurchaseOrder> contractPurchaseOrders = pdContractPurchaseOrder.getContractPurchaseOrderForContractIDAndTerminationDate(contract.getID(), newTerminationDateLong);
                for(ContractPurchaseOrder cpo : contractPurchaseOrders) {
                    pdContractPurchaseOrder.updateContractPurchaseOrderForTerminatedContract(cpo, newTerminationDateLong);
                    ArrayList<ContractPOCustomer> contractPOCustomers = pdContractPOCustomer.getContractPOCustomerForContractPurchaseOrderID(cpo.getID());
                    for (ContractPOCustomer contractPOCustomer : contractPOCustomers) {
                        pdContractPOCustomer.updateContractPOCustomerForTerminatedContract(contractPOCustomer, newTerminationDateLong);
                    }
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Returns the contract's price lists whose period overlaps the contract period: the start is
     * before contractEndDate and the end is after contractStartDate, both strictly. Each list
     * comes with its general price list filled from GENERALPRICELIST. Example: a list starting
     * exactly on the contract's end date is excluded. Returns null when an exception is handled.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<ContractPriceList> getAvailableContractPriceLists(long contractID, Date contractStartDate, Date contractEndDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractPriceList> contractPriceLists = new ArrayList<ContractPriceList>();
        try
        {
            String sqlStatement = "select cpl.contractpricelist_id, cpl.generalpricelist_id, cpl.startdate, cpl.enddate, cpl.priority, gpl.pricetype, " +
                    "          GPL.PRICETYPE, GPL.CODE, GPL.DESCRIPTION, " +
                    "        GPL.ACTIVE, GPL.AUTOPRICEUPDATE, " +
                    "        GPL.PRICEINDEXCODE, GPL.CURRENCY_ID, GPL.SYSTEMUSER_ID, GPL.TIMESTAMP, " +
                    "        GPL.USAGE, GPL.USERGROUP_ID, GPL.AUTHORISED_ID, GPL.AUTHORISEDTIMESTAMP, CPL.AGREED " +
                    " from contractpricelist cpl, generalpricelist gpl " +
                    " where cpl.generalpricelist_id = gpl.generalpricelist_id " +
                    " \tand cpl.contract_id = ? " +
                    " \tand cpl.startdate < ? " +
                    " \tand cpl.enddate > ? ";
            stmt =  con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contractID);
            // The contract end is bound against the list's start and the contract start against
            // the list's end, following the order of the overlap test.
            stmt.setDate(index++, contractEndDate);
            stmt.setDate(index++, contractStartDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                ContractPriceList cpl = new ContractPriceList(rs.getLong(idx++));
                cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                cpl.setStartDate(rs.getDate(idx++));
                cpl.setEndDate(rs.getDate(idx++));
                cpl.setPriority(rs.getShort(idx++));
                // GPL.PRICETYPE fills both column 6 and column 7, so the contract price list and
                // its general price list both get the general list's price type.
                cpl.setPriceType(rs.getShort(idx++));
                cpl.getGeneralPriceList().setPriceType(rs.getShort(idx++));
                cpl.getGeneralPriceList().setCode(rs.getString(idx++));
                cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
                cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
                cpl.getGeneralPriceList().setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
                cpl.getGeneralPriceList().setPriceIndexCode(rs.getString(idx++));
                cpl.getGeneralPriceList().setCurrency(new Currency(rs.getLong(idx++)));
                cpl.getGeneralPriceList().setSystemUserID(rs.getLong(idx++));
                cpl.getGeneralPriceList().setTimestamp(rs.getTimestamp(idx++));
                cpl.getGeneralPriceList().setUsage(rs.getInt(idx++));
                // The user group and authoriser stay unset when their IDs are NULL, since wasNull
                // is checked right after each getLong.
                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                    cpl.getGeneralPriceList().setUserGroup(new UserGroup(id));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    cpl.getGeneralPriceList().setAuthorisedUser(new SysUserProfile(id));
                cpl.getGeneralPriceList().setAuthorisedTimestamp(rs.getTimestamp(idx++));
                cpl.setAgreed("Y".equals(rs.getString(idx++)));
                contractPriceLists.add(cpl);
            }
            return contractPriceLists;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the contract's price lists that end after today and whose general price list is not
     * yet attached to the customer in PRICELISTPERCUSTOMER. A priceType above zero adds a filter
     * on the general list's type, while zero or less returns all types and binds no fourth value.
     * The is not null guard matters, because one NULL inside a not in list makes the test unknown
     * for every row.
     */
    @Override
    public List<ContractPriceList> getAvailableContractPriceListsWherePriceListsAreNotOnCustomer(long customerID, long contractID, int priceType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ContractPriceList> contractPriceLists = new ArrayList<ContractPriceList>();
        try {
            String sqlStatement = "select CPL.CONTRACTPRICELIST_ID,\n" +
                    "       CPL.GENERALPRICELIST_ID,\n" +
                    "       CPL.STARTDATE,\n" +
                    "       CPL.ENDDATE,\n" +
                    "       CPL.PRIORITY,\n" +
                    "       GPL.PRICETYPE,\n" +
                    "       GPL.CODE,\n" +
                    "       GPL.DESCRIPTION,\n" +
                    "       GPL.ACTIVE,\n" +
                    "       GPL.AUTOPRICEUPDATE,\n" +
                    "       GPL.PRICEINDEXCODE,\n" +
                    "       GPL.CURRENCY_ID,\n" +
                    "       GPL.SYSTEMUSER_ID,\n" +
                    "       GPL.TIMESTAMP,\n" +
                    "       GPL.USAGE,\n" +
                    "       GPL.USERGROUP_ID,\n" +
                    "       GPL.AUTHORISED_ID,\n" +
                    "       GPL.AUTHORISEDTIMESTAMP,\n" +
                    "       CPL.AGREED\n" +
                    " from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL\n" +
                    " where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    " \tand GPL.GENERALPRICELIST_ID not in (select PRLPC.GENERALPRICELIST_ID from PRICELISTPERCUSTOMER PRLPC where PRLPC.CUSTOMER_ID = ?" +
                    "  and PRLPC.GENERALPRICELIST_ID is not null)\n" +
                    " \tand CPL.CONTRACT_ID = ?\n" +
                    " \tand CPL.ENDDATE > ?\n" +
                    ((priceType > 0) ?
                    " and GPL.PRICETYPE = ?" : "");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, contractID);
            // Today is taken from LocalDate.now(), so the cut-off follows the server's default
            // time zone.
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            if (priceType > 0) {
                stmt.setInt(index, priceType);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                ContractPriceList cpl = new ContractPriceList(rs.getLong(idx++));
                cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                cpl.setStartDate(rs.getDate(idx++));
                cpl.setEndDate(rs.getDate(idx++));
                cpl.setPriority(rs.getShort(idx++));
                // idx is not advanced here, so column 6, the general list's PRICETYPE, feeds both
                // this setter and the general list's price type on the next line; this select has
                // only one price type column.
                cpl.setPriceType(rs.getShort(idx));
                cpl.getGeneralPriceList().setPriceType(rs.getShort(idx++));
                cpl.getGeneralPriceList().setCode(rs.getString(idx++));
                cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
                cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
                cpl.getGeneralPriceList().setAutoPriceUpdate("Y".equals(rs.getString(idx++)));
                cpl.getGeneralPriceList().setPriceIndexCode(rs.getString(idx++));
                cpl.getGeneralPriceList().setCurrency(new Currency(rs.getLong(idx++)));
                cpl.getGeneralPriceList().setSystemUserID(rs.getLong(idx++));
                cpl.getGeneralPriceList().setTimestamp(rs.getTimestamp(idx++));
                cpl.getGeneralPriceList().setUsage(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                    cpl.getGeneralPriceList().setUserGroup(new UserGroup(id));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    cpl.getGeneralPriceList().setAuthorisedUser(new SysUserProfile(id));
                cpl.getGeneralPriceList().setAuthorisedTimestamp(rs.getTimestamp(idx++));
                cpl.setAgreed("Y".equals(rs.getString(idx++)));
                contractPriceLists.add(cpl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return contractPriceLists;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return contractPriceLists;
    }

    /**
     * Creates one customer-level price list per contract customer to process for this list, each
     * built by getPriceListPerCustomer. For a general price list of type 10, it also creates one
     * customer special charge per special charge ID returned for that list, customer and inactive
     * date. The type is read from the general price list, which must be loaded. Exceptions
     * propagate to the caller.
     */
    public void processAfterAddingANewContractPriceList(ContractPriceList cpl) throws Exception {
        ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getAllContractCustomerForProcessing(cpl.getID());
        for(ContractCustomer cc : contractCustomers) {
            PriceListPerCustomer plc = getPriceListPerCustomer(cpl, cc);
            genericCreate(plc);
            if(cpl.getGeneralPriceList().getPriceType() == 10) {
                ArrayList<Long> specialChargesIDs = pdSpecialCharge.getAllSpecialChargeIDForProcessing(cpl.getGeneralPriceList().getID(), plc.getDateInactive(), cc.getCustomerID());
                for(Long id : specialChargesIDs) {
                    // Each special charge is created with only its ID and customer set, as built
                    // by getCustomerSpecialCharge.
                    genericCreate(getCustomerSpecialCharge(cc.getCustomerID(), id));
                }
            }
        }
    }

    /**
     * Pushes the changes of a contract price list to each matching customer-level list of its
     * customers. Priority and price index code are copied, and the active period is narrowed to
     * the overlap of both periods. Example: a customer row active from day 10 to day 90 and a list
     * changed to run from day 20 to day 60 give day 20 to day 60.
     */
    public void processAfterModyfingContractPriceList(ContractPriceList cpl) throws Exception {
        ArrayList<ContractCustomer> contractCustomers = pdContractCustomer.getAllContractCustomerForProcessing(cpl.getID());
        for(ContractCustomer cc : contractCustomers) {
            ArrayList<PriceListPerCustomer> priceListPerCustomers = pdPriceListPerCustomer.getPriceListPerCustomerForProcessing(cpl.getGeneralPriceList().getID(), cc.getCustomerID());
            for(PriceListPerCustomer plc : priceListPerCustomers) {
                plc.setPriority(cpl.getPriority());
                plc.setPriceIndexCode(cpl.getGeneralPriceList().getPriceIndexCode());
                // Later start and earlier end of the two. A list running from day 1 to day 200
                // leaves a day 10 to day 90 customer row unchanged.
                plc.setDateActive(ABSDateUtils.getMaxDate(plc.getDateActive(), cpl.getStartDate()));
                plc.setDateInactive(ABSServerUtils.getMinDate(plc.getDateInactive(), cpl.getEndDate()));
                plc.setGeneralPriceList(cpl.getGeneralPriceList());
                plc.setCustomer(new Customer(cc.getCustomerID()));
                genericStore(plc);
                // For type 10 lists whose end date is today or earlier, the customer's special
                // charges for that general list are removed; the check runs once per matching
                // customer row.
                if(cpl.getGeneralPriceList().getPriceType() == 10 && ABSDateUtils.compareSQLDates(cpl.getEndDate(),
                        new java.sql.Date(System.currentTimeMillis())) <= 0) {
                    pdCustomerSpecialCharge.removeCustomerSpecialChargeForProcessing(cc.getCustomerID(), cpl.getGeneralPriceList().getID());
                }
            }
        }
    }

    /**
     * Builds, without storing it, the customer-level row for a contract price list and a contract
     * customer. Its active date is the later of the customer's contract start and the list's
     * start. Its priority is what the price-list-per-customer layer reports as available for the
     * customer and the list's price type, given the list's own priority and the minimum from
     * ProcessAddCustomerToContract.getMinValue.
     */
    public PriceListPerCustomer getPriceListPerCustomer(ContractPriceList cpl, ContractCustomer contractCustomer) throws Exception {
        PriceListPerCustomer plc = new PriceListPerCustomer();
        plc.setCustomer(new Customer(contractCustomer.getCustomerID()));
        plc.setPriceType((short)cpl.getGeneralPriceList().getPriceType());
        plc.setGeneralPriceList(cpl.getGeneralPriceList());
        plc.setDateActive(ABSDateUtils.getMaxDate(contractCustomer.getStartDate(), cpl.getStartDate()));
        int minValue = ProcessAddCustomerToContract.getMinValue(cpl, contractCustomer);
        // The priority lookup reads the customer through getCustomer(), so the contract customer
        // must have its customer object set, while the link above uses getCustomerID().
        short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(contractCustomer.getCustomer().getID(),
                cpl.getPriceType(),
                cpl.getPriority(),
                minValue);
        plc.setPriority(minPriority);
        plc.setPriceIndexCode(cpl.getGeneralPriceList().getPriceIndexCode());
        return plc;
    }

    /**
     * Builds an unsaved customer special charge: its ID field holds the special charge ID and its
     * customer holds only the ID.
     */
    public CustomerSpecialCharge getCustomerSpecialCharge(long customerID, long specialChargeID) {
        CustomerSpecialCharge csc = new CustomerSpecialCharge();
        csc.setID(specialChargeID);
        csc.setCustomer(new Customer(customerID));
        return csc;
    }

    /**
     * Finds an agreed contract price list of one price type whose general price list has the same
     * code as the contract, optionally only among active general lists. When several match, only
     * the first row is used. Returns null when none matches or when an error is handled.
     */
    @Override
    public ContractPriceList getGeneralPriceListForContract(int priceType, Contract contract, boolean checkOnlyActiveGPL) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContractPriceList cpl = null;
        try {
            String sqlStatement = "select CPL.CONTRACTPRICELIST_ID, \n" +
                    "       CPL.GENERALPRICELIST_ID, \n" +
                    "       GPL.CODE, \n" +
                    "       GPL.DESCRIPTION, \n" +
                    "       GPL.ACTIVE, \n" +
                    "       CPL.STARTDATE, \n" +
                    "       CPL.ENDDATE, \n" +
                    "       CPL.PRIORITY, \n" +
                    "       CPL.PRICETYPE \n" +
                    "  from CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C \n" +
                    " where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \n" +
                    "   and CPL.CONTRACT_ID = C.CONTRACT_ID \n" +
                    "   and GPL.CODE = C.CODE \n" +
                    "   and C.CONTRACT_ID = ? \n" +
                    "   and CPL.AGREED = ? \n" +
                    "   and GPL.PRICETYPE = ? \n" +
                    ((checkOnlyActiveGPL) ?
                            "   and GPL.ACTIVE = ? " : "");
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contract.getID());
            stmt.setString(index++, "Y");
            stmt.setInt(index++, priceType);
            // The extra ACTIVE placeholder exists only when checkOnlyActiveGPL is true, so its
            // bind must stay under the same condition.
            if (checkOnlyActiveGPL) {
                stmt.setString(index++, "Y");
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                cpl = new ContractPriceList(rs.getLong(idx++));
                cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                cpl.getGeneralPriceList().setCode(rs.getString(idx++));
                cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
                cpl.getGeneralPriceList().setActive("Y".equals(rs.getString(idx++)));
                cpl.setStartDate(rs.getDate(idx++));
                cpl.setEndDate(rs.getDate(idx++));
                cpl.setPriority(rs.getShort(idx++));
                cpl.setPriceType(rs.getShort(idx++));
                //set price type
                cpl.getGeneralPriceList().setPriceType(priceType);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return cpl;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cpl;
    }

    /**
     * Makes sure the contract has a current BG protection price list and stores the given prices
     * into it. It first looks for an agreed contract price list of the price type, running today,
     * whose active general list has the contract's code. If none is found, it reuses or creates a
     * general list and creates the contract price list for it. Returns null on any handled error.
     */
    @Override
    public ContractPriceList createOrUpdateGeneralBgProtectionPriceListForContract(int priceType, Contract contract, List<GeneralBgProtectionPrice> prices, List<GeneralPriceList> contractPriceLists) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ContractPriceList cpl = null;
        GeneralPriceList generalpricelist = null;
        try {
            String sqlStatement = "SELECT CPL.CONTRACTPRICELIST_ID,\n" +
                                "       CPL.GENERALPRICELIST_ID,\n" +
                                "       GPL.CODE,\n" +
                                "       GPL.DESCRIPTION,\n" +
                                "       CPL.STARTDATE,\n" +
                                "       CPL.ENDDATE,\n" +
                                "       CPL.PRIORITY,\n" +
                                "       CPL.PRICETYPE\n" +
                                " FROM CONTRACTPRICELIST CPL, GENERALPRICELIST GPL, CONTRACT C\n" +
                                " WHERE CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID AND CPL.CONTRACT_ID = C.CONTRACT_ID AND C.CONTRACT_ID = ?\n" +
                                " AND GPL.CODE = C.CODE\n" +
                                " AND CPL.AGREED = 'Y' AND CPL.STARTDATE <= ?\n" +
                                " AND CPL.ENDDATE >= ? AND CPL.PRICETYPE = ?\n" +
                                " AND GPL.ACTIVE = 'Y'\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, contract.getID());
            // Today is bound twice so the list must have started on or before today and end on or
            // after today.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setInt(index++, priceType);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int idx = 1;
                cpl = new ContractPriceList(rs.getLong(idx++));
                cpl.setGeneralPriceList(new GeneralPriceList(rs.getLong(idx++)));
                cpl.getGeneralPriceList().setCode(rs.getString(idx++));
                cpl.getGeneralPriceList().setDescription(rs.getString(idx++));
                cpl.setStartDate(rs.getDate(idx++));
                cpl.setEndDate(rs.getDate(idx++));
                cpl.setPriority(rs.getShort(idx++));
                cpl.setPriceType(rs.getShort(idx++));
                //set price type
                cpl.getGeneralPriceList().setPriceType(priceType);
                //set the BG protection prices into the general price list
                cpl.getGeneralPriceList().setPriceLines(prices);
                //store in database the price components for BG protection
                genericStoreAll(cpl.getGeneralPriceList().getID(), prices);
            } else {
                long gplID;
                // - try and find the general price list with the same code as the contract (from contract price lists)
                if (contractPriceLists != null) {
                    // Reuse needs a list of type 9 whose code equals the contract's code; the
                    // first such list in contractPriceLists wins.
                    generalpricelist = contractPriceLists.stream().filter(generalPriceList -> generalPriceList.getPriceType() == 9 &&
                            generalPriceList.getCode().equals(contract.getCode())).findFirst().orElse(null);
                }
                if (generalpricelist == null) {
                    // can't find the general price list - create it
                    generalpricelist = new GeneralPriceList();
                    generalpricelist.setPriceType(priceType);
                    generalpricelist.setCode(contract.getCode());
                    generalpricelist.setDescription(contract.getDescription());
                    generalpricelist.setActive(true);
                    generalpricelist.setAutoPriceUpdate(true);
                    generalpricelist.setPriceIndexCode(null);
                    generalpricelist.setCurrency(contract.getCurrency());
                    generalpricelist.setSystemUserID(getSysUserID());
                    generalpricelist.setTimestamp(new Timestamp(System.currentTimeMillis()));
                    generalpricelist.setUsage(1);
                    generalpricelist.setUserGroup(null);
                    generalpricelist.setDefaultPriceList(false);
                    // genericCreate returns the new general list's ID, and the prices are stored
                    // under that ID next.
                    gplID = genericCreate(generalpricelist);
                } else {
                    gplID = generalpricelist.getID();
                }
                // store the BG protection prices for this new/found general price list
                genericStoreAll(gplID, prices);
                // can't find the contract price list in database - create it
                cpl = new ContractPriceList();
                cpl.setContract(contract);
                cpl.setGeneralPriceList(generalpricelist);
                cpl.setStartDate(new java.sql.Date(System.currentTimeMillis()));
                cpl.setEndDate(contract.getEndDate());
                cpl.setAgreed(true);
                cpl.setSystemUserID(getSysUserID());
                cpl.setTimestamp(new Timestamp(System.currentTimeMillis()));
                cpl.setPriceType((short) priceType);
                // Calls the one-argument create inherited from the parent; no priority is set on
                // the object here.
                create(cpl);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cpl;
    }

    /**
     * Returns the price types, among those given, for which the customer has a
     * PRICELISTPERCUSTOMER row linked to a general price list. A type appears once per such row,
     * so duplicates are possible. priceTypeList must not be empty, because
     * argumentsListForPriceType needs at least one entry to build the in list.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Integer> getPriceTypeForCustomerPriceListAttached(List<Integer> priceTypeList, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Integer> customerPriceLists = new ArrayList<Integer>();
        try {
            String list = argumentsListForPriceType(priceTypeList);
            String sqlStatement = " select PLC.PRICETYPE \n" +
                    "   from PRICELISTPERCUSTOMER PLC \n" +
                    "  where PLC.CUSTOMER_ID = ? \n" +
                    "    and PLC.GENERALPRICELIST_ID is not null \n" +
                    "    and PLC.PRICETYPE in ( "+ list +" ) \n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            // The customer is bound first, then one price type per placeholder, in list order.
            for (Integer priceType : priceTypeList) {
                stmt.setInt(index++, priceType);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                customerPriceLists.add(rs.getInt(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerPriceLists;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerPriceLists;
    }

    /**
     * Batch form for many customers. It maps each customer ID to the price types of its rows
     * linked to a general price list, keeping duplicates and leaving out customers without such
     * rows. An empty customer list returns an empty map without a query, since no in condition
     * could be built from it. An empty priceTypeList drops the price type condition.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, List<Integer>> getPriceTypeForCustomersPriceListAttached(List<Integer> priceTypeList, List<Long> customerIds) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(customerIds)) {
            return new HashMap<Long, List<Integer>>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, List<Integer>>customerPriceTypeMap = new HashMap<Long, List<Integer>>();
        try {
            String sqlStatement = " select PLC.CUSTOMER_ID, PLC.PRICETYPE " +
                    "   from PRICELISTPERCUSTOMER PLC " +
                    "  where " + prepareConditionsForSqlInSplitted("PLC.CUSTOMER_ID", customerIds.size()) +
                    "    and PLC.GENERALPRICELIST_ID is not null "
                    + (ABSCollectionsUtils.isEmpty(priceTypeList) ? "" : "  and " + prepareConditionsForSqlInSplitted("PLC.PRICETYPE", priceTypeList.size()));
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Binds must follow the text's order: all customer IDs first, then the price types,
            // one value per entry.
            for (Long customerId : customerIds) {
                stmt.setLong(index++, customerId);
            }
            for (Integer priceType : priceTypeList) {
                stmt.setInt(index++, priceType);
            }
            rs = stmt.executeQuery();
            // Rows arrive in no set order, so each customer's list is created on first sight and
            // appended to after that.
            while (rs.next()) {
                long customerId = rs.getLong(1);
                List<Integer> priceTypes = customerPriceTypeMap.get(customerId);
                if (priceTypes == null) {
                    priceTypes = new ArrayList<Integer>();
                    customerPriceTypeMap.put(customerId, priceTypes);
                }
                priceTypes.add(rs.getInt(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerPriceTypeMap;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerPriceTypeMap;
    }

    /**
     * Same check as the price list version, but over DISCOUNTLISTPERCUSTOMER rows linked to a
     * general discount list; priceTypeList must not be empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Integer> getPriceTypeForCustomerDiscountListAttached(List<Integer> priceTypeList, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Integer> customerDiscountLists = new ArrayList<Integer>();
        try {
            String list = argumentsListForPriceType(priceTypeList);
            String sqlStatement = " select DLC.PRICETYPE \n" +
                    "   from DISCOUNTLISTPERCUSTOMER DLC \n" +
                    "  where DLC.CUSTOMER_ID = ? \n" +
                    "    and DLC.GENERALDISCOUNTLIST_ID is not null \n" +
                    "    and DLC.PRICETYPE in ( "+ list +" ) \n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            for (Integer priceType : priceTypeList) {
                stmt.setInt(index++, priceType);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                customerDiscountLists.add(rs.getInt(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerDiscountLists;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerDiscountLists;
    }

    /**
     * Batch form over DISCOUNTLISTPERCUSTOMER that maps each customer ID to the price types of its
     * rows linked to a general discount list. Unlike the price list batch, the price type
     * condition is always added. An empty customer list returns an empty map at once.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<Long, List<Integer>> getPriceTypeForCustomerDiscountListAttached(List<Integer> priceTypeList, List<Long> customerIds) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(customerIds)) {
            return new HashMap<Long, List<Integer>>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, List<Integer>> customerDiscountMap = new HashMap<Long, List<Integer>>();
        try {
            argumentsListForPriceType(priceTypeList);
            String sqlStatement = " select DLC.CUSTOMER_ID, DLC.PRICETYPE \n" +
                    "   from DISCOUNTLISTPERCUSTOMER DLC \n" +
                    "  where " + prepareConditionsForSqlInSplitted("DLC.CUSTOMER_ID", customerIds.size()) +
                    "    and DLC.GENERALDISCOUNTLIST_ID is not null \n" +
                    "    and " + prepareConditionsForSqlInSplitted("DLC.PRICETYPE", priceTypeList.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            for (Long customerId : customerIds) {
                stmt.setLong(index++, customerId);
            }
            for (Integer priceType : priceTypeList) {
                stmt.setInt(index++, priceType);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                long customerId = rs.getLong(1);
                List<Integer> priceTypes = customerDiscountMap.get(customerId);
                if (priceTypes == null) {
                    priceTypes = new ArrayList<Integer>();
                    customerDiscountMap.put(customerId, priceTypes);
                }
                priceTypes.add(rs.getInt(2));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return customerDiscountMap;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerDiscountMap;
    }

    /**
     * Builds the placeholder text for an in list, one question mark per entry. Example: three
     * entries give a 12-character string of three " ?, " groups, and cutting the last two
     * characters leaves " ?,  ?,  ?". With an empty list the end index is -2 and substring throws.
     */
    private String argumentsListForPriceType(List<Integer> priceTypeList) {
        StringBuilder priceTypeIDs = new StringBuilder();
        for(Integer priceType : priceTypeList) {
            priceTypeIDs.append(" ?, ");
        }
        String list = priceTypeIDs.substring(0, priceTypeIDs.length() - 2);
        return list;
    }

    /**
     * Returns the given customers minus those that, for this contract and price type, have a
     * customer price for a contract product while their top-ranked current price list of that type
     * is not a general one. If the query finds no such customer, or fails and the handler returns,
     * the input list itself is returned, not a copy. An empty input returns a new empty list.
     */
    @Override
    public List<Long> hasCustomerPriceForPriceType(long contractID, List<Long> customerIds, Integer priceType) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(customerIds)) {
            return new ArrayList<Long>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> customerIdsWithoutPriceType = new ArrayList<Long>();
        String tableName = null;
        String generalTableName = null;
        boolean isReplacementOrSales = false;
        // Types 1, 2, 3 and 4 pick the wash, rent, replacement and sales tables. Replacement and
        // sales prices are keyed by product, size and customer, so isReplacementOrSales switches
        // the join and also drops the finishing method match.
        if (priceType.equals(2)) {
            tableName = "CUSTOMERRENTPRICE";
            generalTableName = "GENERALRENTPRICE";
        } else if (priceType.equals(1)) {
            tableName = "CUSTOMERWASHPRICE";
            generalTableName = "GENERALWASHPRICE";
        } else if (priceType.equals(4)) {
            tableName = "CUSTOMERSALESPRICE";
            generalTableName = "GENERALSALESPRICE";
            isReplacementOrSales = true;
        } else if (priceType.equals(3)) {
            tableName = "CUSTOMERREPLACEMENTPRICE";
            generalTableName = "GENERALREPLACEMENTPRICE";
            isReplacementOrSales = true;
        }
        // The scalar subquery ranks the customer's lists of this type that are still active after
        // today by PRIORITY and takes the first. Its GENERALPRICELIST_ID is null when that list is
        // customer-specific, and the subquery is null too when no list exists, so both cases pass.
        // Example: priority 1 without a general list and priority 2 with one selects the customer.
        String sqlStatement = " select PLPC.CUSTOMER_ID" +
                "    from " + tableName + "  CXP," +
                "        " + generalTableName + "  GXP," +
                "        CONTRACTPRICELIST      CPL," +
                "         PRODUCTLISTPERCUSTOMER PLPC," +
                "         CONTRACTPRODUCTPLPC    CPLPC," +
                "         CONTRACTPRODUCT        CP" +
                "   where CPL.CONTRACT_ID = ?" +
                "    and CPL.PRICETYPE = " + priceType +
                (isReplacementOrSales ?
                        "    and PLPC.PRODUCT_ID = CXP.PRODUCT_ID" +
                        "    and PLPC.SIZEDEFINITION_ID = CXP.SIZEDEFINITION_ID" +
                        "    and PLPC.CUSTOMER_ID = CXP.CUSTOMER_ID":
                        "  and CXP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID ")
                + "    and " + prepareConditionsForSqlInSplitted("PLPC.CUSTOMER_ID", customerIds.size())
                + "    and PLPC.PRODUCT_ID = GXP.PRODUCT_ID" +
                "    and PLPC.SIZEDEFINITION_ID = GXP.SIZEDEFINITION_ID" +
                (isReplacementOrSales ? "" : "    and PLPC.FINISHINGMETHOD_ID = GXP.FINISHINGMETHOD_ID")+
                "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" +
                "    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
                "    and (select X.GENERALPRICELIST_ID" +
                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," +
                "                       PLC.GENERALPRICELIST_ID" +
                "                  from PRICELISTPERCUSTOMER PLC" +
                "                 where PLC.PRICETYPE = CPL.PRICETYPE" +
                "                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "         and PLC.DATEINACTIVE > ?) X" +
                "         where X.ROWNR = 1) is null" +
                "    group by PLPC.CUSTOMER_ID";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            for (Long custId : customerIds) {
                stmt.setLong(idx++, custId);
            }
            // Today is the last placeholder because the ranking subquery follows the customer in
            // condition.
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while(rs.next()) {
                customerIdsWithoutPriceType.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        if (customerIdsWithoutPriceType.isEmpty()) {
            return customerIds;
        }
        // removeAll works on a copy, so the caller's list is left unchanged.
        List<Long> customerIdsWithPriceType = new ArrayList<Long>(customerIds);
        customerIdsWithPriceType.removeAll(customerIdsWithoutPriceType);
        return customerIdsWithPriceType;
    }

    /**
     * For each given customer on the contract, counts the current product rows and how many of
     * them have matching loss and SR charge percentages between contract product pricing and the
     * customer's product list. Both sides are truncated to four decimals first, and Oracle's
     * DECODE treats two NULLs as equal, so a row missing on both sides counts as a match. Example:
     * 5 rows with 5 loss and 4 SR matches give (5, 5, 4).
     */
    @Override
    public Map<Long, DTOCompliantForChargePercentages> getCompliantForChargePercentagesInfo(long contractID, List<Long> customerIds) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(customerIds)) {
            return new HashMap<Long, DTOCompliantForChargePercentages>();
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, DTOCompliantForChargePercentages> result = new HashMap<Long, DTOCompliantForChargePercentages>();
        String sqlStatement = "select CC.CUSTOMER_LINK_ID," +
                " count(*)," +
                "         sum(DECODE(TRUNC(CPP.LOSSCHARGEPERCENTAGE, 4), TRUNC(PLPCCP.LOSSCHARGEPERCENTAGE, 4), 1, 0))," +
                "         sum(DECODE(TRUNC(CPP.SRCHARGEPERCENTAGE, 4), TRUNC(PLPCCP.SRCHARGEPERCENTAGE, 4), 1, 0))" +
                "   from CONTRACTCUSTOMER CC" +
                "   join CONTRACTPRODUCT CP on CP.CONTRACT_ID = CC.CONTRACT_ID" +
                "   left join CONTRACTPRODUCTPRICING CPP on CPP.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" +
                "   join CONTRACTPRODUCTPLPC CPLPC on CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" +
                "   join\tPRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID" +
                "   left join PLPCCHARGEPERCENTAGE PLPCCP on PLPCCP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "  where CC.CONTRACT_ID = ?" +
                "    and PLPC.DATEACTIVE <= ?" +
                "   and PLPC.DATEINACTIVE > ?" +
                "   and CC.STARTDATE <= ?" +
                "   and CC.ENDDATE > ? " +
                "\tand " + prepareConditionsForSqlInSplitted("CC.CUSTOMER_LINK_ID", customerIds.size()) +
                " group by CC.CUSTOMER_LINK_ID ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            // Today is bound four times: the product-list row must be active today, and the
            // contract customer must have started and not yet ended.
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            for (Long custId : customerIds) {
                stmt.setLong(idx++, custId);
            }
            rs = stmt.executeQuery();
            // Customers with no current rows get no entry, so callers must handle a missing key.
            while(rs.next()) {
                idx = 1;
                long custId = rs.getLong(idx++);
                int compliancyCounterToMatch = rs.getInt(idx++);
                int compliancyCounterLossChargePercentage = rs.getInt(idx++);
                int compliancyCounterSrChargePercentage = rs.getInt(idx);
                result.put(custId, new DTOCompliantForChargePercentages(compliancyCounterToMatch, compliancyCounterLossChargePercentage, compliancyCounterSrChargePercentage));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Maps each contract product of the contract and customer to whether the contract's wash price
     * list, type 1, currently governs. A row is not compliant when the customer has no
     * PRICELISTPERCUSTOMER link to the general list. It is also not compliant when a customer wash
     * price exists while a customer-specific list with a smaller priority number is active after
     * today. Otherwise it is compliant.
     */
    @Override
    public Map<Long, Boolean> getContractProductWashPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        try {
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" +
                    "       case\n" +
                    "         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
                    "          0\n" +
                    "         when exists (select 1 from CUSTOMERWASHPRICE CWP\n" +
                    "                where CWP.PRODUCTLISTPERCUSTOMER_ID =\n" +
                    "                      PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "                  and exists\n" +
                    "                (select 1 from PRICELISTPERCUSTOMER PPC\n" +
                    "                        where PPC.PRIORITY < PRLPC.PRIORITY\n" +
                    "                          and PPC.CUSTOMER_ID = PRLPC.CUSTOMER_ID\n" +
                    "                          and PPC.PRICETYPE = PRLPC.PRICETYPE\n" +
                    "                          and PPC.GENERALPRICELIST_ID is null\n" +
                    "\t\t\t\t\t\t   \t\t\t\t\t\t and PPC.DATEINACTIVE > ?)) then\n" +
                    "          0\n" +
                    "         else\n" +
                    "          1\n" +
                    "       end COMPLIANT\n" +
                    "from CONTRACTPRODUCT CP, CONTRACTPRICELIST CPL, PRODUCTLISTPERCUSTOMER PLPC,\n" +
                    " GENERALPRICELIST GPL left join PRICELISTPERCUSTOMER PRLPC on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?\n" +
                    "where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                    "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "   and CPL.PRICETYPE = ?\n" +
                    "   and CPL.CONTRACT_ID = ?\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and PLPC.DATEACTIVE <= ?\n" +
                    "   and PLPC.DATEINACTIVE > ?\n" +
                    "order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc";
            // Binds follow the placeholder order of the text: the date inside the CASE, the
            // customer of the left join, price type 1, the contract twice, the customer, then
            // today twice for the product-list period.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            //current date
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            // Rows are ordered by product with COMPLIANT descending, and each put overwrites the
            // last, so the lowest value decides. A product with rows 1 and 0 ends as false.
            while (rs.next()) {
                index = 1;
                long contractProductID = rs.getLong(index++);
                boolean isCompliant = (rs.getInt(index) == 1);
                result.put(contractProductID, isCompliant);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Rent counterpart of the wash check, with price type 2 and CUSTOMERRENTPRICE; the rows, bind
     * order and last-row-wins rule are the same.
     */
    @Override
    public Map<Long, Boolean> getContractProductRentPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        try {
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" +
                    "       case\n" +
                    "         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
                    "          0\n" +
                    "         when exists (select 1 from CUSTOMERRENTPRICE CRP\n" +
                    "                where CRP.PRODUCTLISTPERCUSTOMER_ID =\n" +
                    "                      PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "                  and exists\n" +
                    "                (select 1 from PRICELISTPERCUSTOMER PPC\n" +
                    "                        where PPC.PRIORITY < PRLPC.PRIORITY\n" +
                    "                          and PPC.CUSTOMER_ID = PRLPC.CUSTOMER_ID\n" +
                    "                          and PPC.PRICETYPE = PRLPC.PRICETYPE\n" +
                    "                          and PPC.GENERALPRICELIST_ID is null\n" +
                    "\t\t\t\t\t\t   \t\t\t\t\t\t and PPC.DATEINACTIVE > ?)) then\n" +
                    "          0\n" +
                    "         else\n" +
                    "          1\n" +
                    "       end COMPLIANT\n" +
                    "from CONTRACTPRODUCT CP, CONTRACTPRICELIST CPL, PRODUCTLISTPERCUSTOMER PLPC,\n" +
                    " GENERALPRICELIST GPL left join PRICELISTPERCUSTOMER PRLPC on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?\n" +
                    "where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                    "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "   and CPL.PRICETYPE = ?\n" +
                    "   and CPL.CONTRACT_ID = ?\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and PLPC.DATEACTIVE <= ?\n" +
                    "   and PLPC.DATEINACTIVE > ?\n" +
                    " order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            //current date
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                long contractProductID = rs.getLong(index++);
                boolean isCompliant = (rs.getInt(index) == 1);
                result.put(contractProductID, isCompliant);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Replacement counterpart, price type 3. Customer replacement prices are matched by product,
     * size and customer rather than by product-list row, which adds a customer placeholder at the
     * start of the CASE.
     */
    @Override
    public Map<Long, Boolean> getContractProductReplacementPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        try {
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" +
                    "       case\n" +
                    "         when nvl(PRLPC.CUSTOMER_ID, 0) = 0 then 0\n" +
                    "         when exists (select 1 from CUSTOMERREPLACEMENTPRICE CRP\n" +
                    "                   where CRP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "                     and CRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "                     and CRP.CUSTOMER_ID = ?\n" +
                    "             and exists\n" +
                    "                (select 1 from PRICELISTPERCUSTOMER PPC\n" +
                    "                        where PPC.PRIORITY < PRLPC.PRIORITY\n" +
                    "                          and PPC.CUSTOMER_ID = PRLPC.CUSTOMER_ID\n" +
                    "                          and PPC.PRICETYPE = PRLPC.PRICETYPE\n" +
                    "                          and PPC.GENERALPRICELIST_ID is null\n " +
                    " \t\t\t\t\t\t   \t\t\t\t\t and PPC.DATEINACTIVE > ?)) then \n" +
                    "             0 \n" +
                    "            else \n" +
                    "             1 \n" +
                    "         end COMPLIANT\n" +
                    "from CONTRACTPRODUCT        CP,\n" +
                    "     PRODUCTLISTPERCUSTOMER PLPC,\n" +
                    "     CONTRACTPRICELIST      CPL,\n" +
                    "     GENERALPRICELIST       GPL left join PRICELISTPERCUSTOMER PRLPC on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?\n" +
                    "where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                    "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "   and CPL.PRICETYPE = ? \n" +
                    "   and CPL.CONTRACT_ID = ?\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID =  ?\n" +
                    "   and PLPC.DATEACTIVE <= ?\n" +
                    "   and PLPC.DATEINACTIVE > ?\n" +
                    "order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // That extra customer ID is bound before the date because its placeholder comes first
            // in the text.
            stmt.setLong(index++, customerID);  //CUSTOMERREPLACEMENTPRICE
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, customerID);  //PRICELISTPERCUSTOMER
            stmt.setInt(index++, 3);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            //current date
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                long contractProductID = rs.getLong(index++);
                boolean isCompliant = (rs.getInt(index) == 1);
                result.put(contractProductID, isCompliant);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sales counterpart, price type 4, matching CUSTOMERSALESPRICE by product, size and customer;
     * the bind order is the same as in the replacement check.
     */
    @Override
    public Map<Long, Boolean> getContractProductSalesPriceCompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Boolean> result = new HashMap<Long, Boolean>();
        try {
            String sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" +
                    "       case\n" +
                    "         when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
                    "          0\n" +
                    "         when exists (select 1 from CUSTOMERSALESPRICE CSP\n" +
                    "                where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "                  and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "                  and CSP.CUSTOMER_ID = ?\n" +
                    "                  and exists\n" +
                    "                (select 1 from PRICELISTPERCUSTOMER PPC\n" +
                    "                        where PPC.PRIORITY < PRLPC.PRIORITY\n" +
                    "                          and PPC.CUSTOMER_ID = PRLPC.CUSTOMER_ID\n" +
                    "                          and PPC.PRICETYPE = PRLPC.PRICETYPE\n" +
                    "                          and PPC.GENERALPRICELIST_ID is null" +
                    "                          and PPC.DATEINACTIVE > ?)) then\n" +
                    "          0\n" +
                    "         else\n" +
                    "          1\n" +
                    "       end COMPLIANT\n" +
                    "from CONTRACTPRODUCT CP, CONTRACTPRICELIST CPL, PRODUCTLISTPERCUSTOMER PLPC,\n" +
                    " GENERALPRICELIST GPL left join PRICELISTPERCUSTOMER PRLPC on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID and PRLPC.CUSTOMER_ID = ?\n " +
                    "where CP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "   and CP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "   and CP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                    "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "   and CPL.PRICETYPE = ?\n" +
                    "   and CPL.CONTRACT_ID = ?\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and PLPC.DATEACTIVE <= ?\n" +
                    "   and PLPC.DATEINACTIVE > ?\n" +
                    " order by CP.CONTRACTPRODUCT_ID, COMPLIANT desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 4);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            //current date
            stmt.setDate(index, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                long contractProductID = rs.getLong(index++);
                boolean isCompliant = (rs.getInt(index) == 1);
                result.put(contractProductID, isCompliant);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Returns two strings for one contract product of the customer, via
     * processContractProductPriceLists. The first subquery gives the code of a wash contract list
     * with a general price for the product. The second gives a PRICELISTPERCUSTOMER row linking
     * the customer to such a list. The third gives 1 when a customer wash price exists and the
     * top-ranked current wash list has no general list. With no matching row the list stays empty.
     */
    @Override
    public List<String> getContractProductWashPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            String sqlStatement = " select (select GPL.CODE\n" +
                    "          from GENERALPRICELIST  GPL,\n" +
                    "               GENERALWASHPRICE  GWP,\n" +
                    "               CONTRACTPRICELIST CPL\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GWP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GWP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and GWP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                    "           and ROWNUM < 2) CONTRACTPRICELIST,\n" +
                    "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n" +
                    "          from CONTRACTPRICELIST    CPL,\n" +
                    "               GENERALPRICELIST     GPL,\n" +
                    "               GENERALWASHPRICE     GWP,\n" +
                    "               PRICELISTPERCUSTOMER PRLPC\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GWP.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GWP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GWP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and GWP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                    "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n" +
                    "       (select 1\n" +
                    "          from CUSTOMERWASHPRICE CWP\n" +
                    "         where CWP.PRODUCTLISTPERCUSTOMER_ID =\n" +
                    "               PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "           and ROWNUM < 2 \n" +
                    "           and (select X.GENERALPRICELIST_ID\n" +
                    "                  from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\n" +
                    "                               PLC.GENERALPRICELIST_ID\n" +
                    "                          from PRICELISTPERCUSTOMER PLC\n" +
                    "                         where PLC.PRICETYPE = ?\n" +
                    "                           and PLC.CUSTOMER_ID = ?" +
                    "                           and PLC.DATEINACTIVE > ?) X\n" +
                    "                 where X.ROWNR = 1) is null) CUSTOMERPRICELIST\n" +
                    "  from CONTRACTPRODUCTPLPC    CPPLPC,\n" +
                    "       CONTRACTPRODUCT        CP,\n" +
                    "       PRODUCTLISTPERCUSTOMER PLPC\n" +
                    " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and CP.CONTRACTPRODUCT_ID = ?\n";

            // Bind order: type 1 and contract for each of the first two subqueries, then type 1,
            // customer and today for the ranking, then contract, customer and contract product for
            // the outer query.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 1);
            stmt.setLong(index++, contractID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, contractID);
            stmt.setInt(index++, 1);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index, contractProductID);
            rs = stmt.executeQuery();
            // Only the first row is read, so the result holds at most one pair of strings.
            if (rs.next()) {
                processContractProductPriceLists(rs, result);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Rent counterpart, price type 2, with the same three columns and bind order as the wash
     * lookup.
     */
    @Override
    public List<String> getContractProductRentPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            String sqlStatement = " select (select GPL.CODE\n" +
                    "          from GENERALPRICELIST  GPL,\n" +
                    "               GENERALRENTPRICE  GRP,\n" +
                    "               CONTRACTPRICELIST CPL\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                    "           and ROWNUM < 2) CONTRACTPRICELIST,\n" +
                    "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n" +
                    "          from CONTRACTPRICELIST    CPL,\n" +
                    "               GENERALPRICELIST     GPL,\n" +
                    "               GENERALRENTPRICE     GRP,\n" +
                    "               PRICELISTPERCUSTOMER PRLPC\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and GRP.FINISHINGMETHOD_ID = CP.FINISHINGMETHOD_ID\n" +
                    "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n" +
                    "       (select 1\n" +
                    "          from CUSTOMERRENTPRICE CRP\n" +
                    "         where CRP.PRODUCTLISTPERCUSTOMER_ID =\n" +
                    "               PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "           and ROWNUM < 2\n" +
                    "           and (select X.GENERALPRICELIST_ID\n" +
                    "                  from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\n" +
                    "                               PLC.GENERALPRICELIST_ID\n" +
                    "                          from PRICELISTPERCUSTOMER PLC\n" +
                    "                         where PLC.PRICETYPE = ?\n" +
                    "                           and PLC.CUSTOMER_ID = ?" +
                    "\t\t\t\t\t\t\tand PLC.DATEINACTIVE > ?) X\n" +
                    "                 where X.ROWNR = 1) is null) CUSTOMERPRICELIST\n" +
                    "  from CONTRACTPRODUCTPLPC    CPPLPC,\n" +
                    "       CONTRACTPRODUCT        CP,\n" +
                    "       PRODUCTLISTPERCUSTOMER PLPC\n" +
                    " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and CP.CONTRACTPRODUCT_ID = ?\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, contractID);
            stmt.setInt(index++, 2);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                processContractProductPriceLists(rs, result);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Replacement counterpart, price type 3. General and customer prices are matched by product
     * and size only, and the customer replacement price needs the customer ID, bound before the
     * ranking's price type.
     */
    @Override
    public List<String> getContractProductReplacementPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            String sqlStatement = " select (select GPL.CODE\n" +
                    "          from GENERALPRICELIST         GPL,\n" +
                    "               GENERALREPLACEMENTPRICE  GRP,\n" +
                    "               CONTRACTPRICELIST        CPL\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and ROWNUM < 2) CONTRACTPRICELIST,\n" +
                    "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n" +
                    "          from CONTRACTPRICELIST       CPL,\n" +
                    "               GENERALPRICELIST        GPL,\n" +
                    "               GENERALREPLACEMENTPRICE GRP,\n" +
                    "               PRICELISTPERCUSTOMER PRLPC\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GRP.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GRP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GRP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n" +
                    "       (select 1\n" +
                    "          from CUSTOMERREPLACEMENTPRICE CRP\n" +
                    "         where CRP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "\t\t\t\t\t  and CRP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "           and CRP.CUSTOMER_ID = ?\n" +                    "           and ROWNUM < 2\n" +                    "           and (select X.GENERALPRICELIST_ID\n" +                    "                  from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\n" +                    "                               PLC.GENERALPRICELIST_ID\n" +                    "                          from PRICELISTPERCUSTOMER PLC\n" +                    "                         where PLC.PRICETYPE = ?\n" +                    "                           and PLC.CUSTOMER_ID = ?" +                    "                           and PLC.DATEINACTIVE > ?) X\n" +                    "                 where X.ROWNR = 1) is null) CUSTOMERPRICELIST\n" +                    "  from CONTRACTPRODUCTPLPC    CPPLPC,\n" +                    "       CONTRACTPRODUCT        CP,\n" +                    "       PRODUCTLISTPERCUSTOMER PLPC\n" +                    " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +                    "   and CP.CONTRACT_ID = ?\n" +                    "   and PLPC.CUSTOMER_ID = ?\n" +                    "   and CP.CONTRACTPRODUCT_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 3);
            stmt.setLong(index++, contractID);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                processContractProductPriceLists(rs, result);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Sales counterpart, price type 4, bound like the replacement lookup.
     */
    @Override
    public List<String> getContractProductSalesPriceLists(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<String> result = new ArrayList<String>();
        try {
            String sqlStatement = " select (select GPL.CODE\n" +
                    "          from GENERALPRICELIST   GPL,\n" +
                    "               GENERALSALESPRICE  GSP,\n" +
                    "               CONTRACTPRICELIST  CPL\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GSP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GSP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and ROWNUM < 2) CONTRACTPRICELIST,\n" +
                    "       (select PRLPC.PRICELISTPERCUSTOMER_ID\n" +
                    "          from CONTRACTPRICELIST    CPL,\n" +
                    "               GENERALPRICELIST     GPL,\n" +
                    "               GENERALSALESPRICE    GSP,\n" +
                    "               PRICELISTPERCUSTOMER PRLPC\n" +
                    "         where CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and GPL.GENERALPRICELIST_ID = GSP.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "           and PRLPC.CUSTOMER_ID = PLPC.CUSTOMER_ID\n" +
                    "           and CPL.PRICETYPE = ?\n" +
                    "           and CPL.CONTRACT_ID = ?\n" +
                    "           and GSP.PRODUCT_ID = CP.PRODUCT_ID\n" +
                    "           and GSP.SIZEDEFINITION_ID = CP.SIZEDEFINITION_ID\n" +
                    "           and ROWNUM < 2) PRICELISTPERCUSTOMER,\n" +
                    "       (select 1\n" +
                    "          from CUSTOMERSALESPRICE CSP\n" +
                    "         where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "\t\t\t\t\t  and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "           and CSP.CUSTOMER_ID = ?\n" +                    "           and ROWNUM < 2\n" +                    "           and (select X.GENERALPRICELIST_ID\n" +                    "                  from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR,\n" +                    "                               PLC.GENERALPRICELIST_ID\n" +                    "                          from PRICELISTPERCUSTOMER PLC\n" +                    "                         where PLC.PRICETYPE = ?\n" +                    "                           and PLC.CUSTOMER_ID = ?" +                    "                           and PLC.DATEINACTIVE > ?) X\n" +                    "                 where X.ROWNR = 1) is null) CUSTOMERPRICELIST\n" +                    "  from CONTRACTPRODUCTPLPC    CPPLPC,\n" +                    "       CONTRACTPRODUCT        CP,\n" +                    "       PRODUCTLISTPERCUSTOMER PLPC\n" +                    " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +                    "   and CP.CONTRACT_ID = ?\n" +                    "   and PLPC.CUSTOMER_ID = ?\n" +                    "   and CP.CONTRACTPRODUCT_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, 4);
            stmt.setLong(index++, contractID);
            stmt.setInt(index++, 4);
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 4);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);
            stmt.setLong(index, contractProductID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                processContractProductPriceLists(rs, result);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Turns the three columns of the current row into two strings appended to result. The first is
     * the contract list code, or empty when there is none. The second is the localized
     * msgCustomerSpecific text when a customer price wins. Otherwise it is the contract code,
     * provided that code is non-empty and the customer is linked to that list, else empty.
     * Example: code A1 with a link gives A1 twice.
     */
    private void processContractProductPriceLists(ResultSet rs, List<String> result) throws SQLException {
        int index = 1;
        String contractPriceListCode = rs.getString(index++);
        if (rs.wasNull()) {
            contractPriceListCode = "";
        }
        long priceListPerCustomerID = rs.getLong(index++);
        // -1 marks a missing link, since getLong returns 0 for NULL and only wasNull tells the two
        // apart.
        if (rs.wasNull()) {
            priceListPerCustomerID = -1;
        }
        String customerSpecificPriceListCode = rs.getString(index++);
        if (rs.wasNull()) {
            // Example: code A1 without a link gives A1 and an empty string; no code at all gives
            // two empty strings.
            customerSpecificPriceListCode = (contractPriceListCode != null && !contractPriceListCode.isEmpty() && priceListPerCustomerID > -1) ? contractPriceListCode : "";
        } else {
            customerSpecificPriceListCode = getResourceBundle().getString("msgCustomerSpecific");
        }
        result.add(contractPriceListCode);
        result.add(customerSpecificPriceListCode);
    }

    /**
     * Returns false only when a rent customer price exists for the contract product while the
     * customer's top-ranked current rent price list has no general list. No such row, or a handled
     * error, gives true. ROWNUM < 2 stops the search at the first match.
     */
    @Override
    public boolean hasCustomerPriceForRentForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " select 1" +
                "   from CUSTOMERRENTPRICE      CRP," +
                "        GENERALRENTPRICE       GRP," +
                "        CONTRACTPRICELIST      CPL," +
                "        PRODUCTLISTPERCUSTOMER PLPC," +
                "        CONTRACTPRODUCTPLPC    CPLPC, " +
                "        CONTRACTPRODUCT        CP\n" +
                "  where CPL.CONTRACT_ID = ?" + // current contractID
                "    and CPL.PRICETYPE = ?" + // rent
                "    and CRP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and PLPC.CUSTOMER_ID = ?" + // current customer id
                "    and PLPC.PRODUCT_ID = GRP.PRODUCT_ID" +
                "    and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID" +
                "    and PLPC.FINISHINGMETHOD_ID = GRP.FINISHINGMETHOD_ID" +
                "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
                "    and CPLPC.CONTRACTPRODUCT_ID = ?" + // current contractProductID
                "    and (select X.GENERALPRICELIST_ID" +
                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," +
                "                       PLC.GENERALPRICELIST_ID" +
                "                  from PRICELISTPERCUSTOMER PLC" +
                "                 where PLC.PRICETYPE = CPL.PRICETYPE" +
                "                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
                "         where X.ROWNR = 1) is null" +
                "    and ROWNUM < 2";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, contractProductID);
            // Today is the last value bound because the ranking subquery sits at the end of the
            // where clause.
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Wash version of the rent check, binding price type 1; it returns true unless a winning
     * customer wash price is found.
     */
    @Override
    public boolean hasCustomerPriceForWashForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " select 1" +
                "   from CUSTOMERWASHPRICE      CWP," +
                "        GENERALWASHPRICE       GWP," +
                "        CONTRACTPRICELIST      CPL," +
                "        PRODUCTLISTPERCUSTOMER PLPC," +
                "        CONTRACTPRODUCTPLPC    CPLPC," +
                "        CONTRACTPRODUCT        CP\n" +
                "  where CPL.CONTRACT_ID = ?" + // current contractID
                "    and CPL.PRICETYPE = ?" + // wash
                "    and CWP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and PLPC.CUSTOMER_ID = ?" + // current customer id
                "    and PLPC.PRODUCT_ID = GWP.PRODUCT_ID" +
                "    and PLPC.SIZEDEFINITION_ID = GWP.SIZEDEFINITION_ID" +
                "    and PLPC.FINISHINGMETHOD_ID = GWP.FINISHINGMETHOD_ID" +
                "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
                "    and CPLPC.CONTRACTPRODUCT_ID = ?" + // current contractProductID
                "    and (select X.GENERALPRICELIST_ID" +
                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," +
                "                       PLC.GENERALPRICELIST_ID" +
                "                  from PRICELISTPERCUSTOMER PLC" +
                "                 where PLC.PRICETYPE = CPL.PRICETYPE" +
                "                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
                "         where X.ROWNR = 1) is null" +
                "    and ROWNUM < 2";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, contractProductID);
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Sales version, price type 4; customer sales prices are joined by product, size and customer
     * instead of by the product-list row.
     */
    @Override
    public boolean hasCustomerPriceForSalesForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " select 1" +
                "   from CUSTOMERSALESPRICE     CSP," +
                "        GENERALSALESPRICE      GSP," +
                "        CONTRACTPRICELIST      CPL," +
                "        PRODUCTLISTPERCUSTOMER PLPC," +
                "        CONTRACTPRODUCTPLPC    CPLPC," +
                "        CONTRACTPRODUCT        CP\n" +
                "  where CPL.CONTRACT_ID = ?" + // current contractID
                "    and CPL.PRICETYPE = ?" + // sales
                "    and CSP.PRODUCT_ID = PLPC.PRODUCT_ID" +
                "    and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID" +
                "    and CSP.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "    and PLPC.CUSTOMER_ID = ?" + // current customerID
                "    and PLPC.PRODUCT_ID = GSP.PRODUCT_ID" +
                "    and PLPC.SIZEDEFINITION_ID = GSP.SIZEDEFINITION_ID" +
                "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
                "    and CPLPC.CONTRACTPRODUCT_ID = ?" + // current contractProductID
                "    and (select X.GENERALPRICELIST_ID" +
                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," +
                "                       PLC.GENERALPRICELIST_ID" +
                "                  from PRICELISTPERCUSTOMER PLC" +
                "                 where PLC.PRICETYPE = CPL.PRICETYPE" +
                "                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
                "         where X.ROWNR = 1) is null" +
                "    and ROWNUM < 2";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, 4);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, contractProductID);
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Replacement version, price type 3, joined like the sales check.
     */
    @Override
    public boolean hasCustomerPriceForReplacementForContractProduct(long contractID, long customerID, long contractProductID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = " select 1" +
                "    from CUSTOMERREPLACEMENTPRICE CRP," +
                "        GENERALREPLACEMENTPRICE  GRP," +
                "        CONTRACTPRICELIST        CPL," +
                "        PRODUCTLISTPERCUSTOMER   PLPC," +
                "        CONTRACTPRODUCTPLPC      CPLPC," +
                "        CONTRACTPRODUCT          CP\n" +
                "  where CPL.CONTRACT_ID = ?" + // current contractID
                "    and CPL.PRICETYPE = ?" + // replacement
                "    and PLPC.PRODUCT_ID = CRP.PRODUCT_ID" +
                "    and PLPC.SIZEDEFINITION_ID = CRP.SIZEDEFINITION_ID" +
                "    and PLPC.CUSTOMER_ID = CRP.CUSTOMER_ID" +
                "    and PLPC.CUSTOMER_ID = ?" + // current customerID
                "    and PLPC.PRODUCT_ID = GRP.PRODUCT_ID" +
                "    and PLPC.SIZEDEFINITION_ID = GRP.SIZEDEFINITION_ID" +
                "    and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID" +
                "    and CP.CONTRACT_ID = CPL.CONTRACT_ID" +
                "    and CPLPC.CONTRACTPRODUCT_ID = ?" + // current contractProductID
                "    and (select X.GENERALPRICELIST_ID" +
                "          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR," +
                "                       PLC.GENERALPRICELIST_ID" +
                "                  from PRICELISTPERCUSTOMER PLC" +
                "                 where PLC.PRICETYPE = CPL.PRICETYPE" +
                "                   and PLC.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                "\t\t\t\t\tand PLC.DATEINACTIVE > ?) X" +
                "         where X.ROWNR = 1) is null" +
                "    and ROWNUM < 2";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, contractID);
            stmt.setInt(idx++, 3);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, contractProductID);
            stmt.setDate(idx, Date.valueOf(LocalDate.now()));
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return true;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    // true when no contract price list missing on the customer has a general price for the product
    @SuppressWarnings("unchecked")
    @Override
    public boolean hasCustomerAllPriceListsFromContractForProduct(List<Integer> priceTypeList, long contractID, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            argumentsListForPriceType(priceTypeList);
            // Picks the contract's price lists that are not linked to the customer, then keeps
            // those whose type branch finds a general price for the product and size. Price types
            // with no branch fall to else 0 and are never counted.
            String sqlStatement = "select 1 from CONTRACTPRICELIST CPL" +
                    "\twhere not exists (select 1 " +
                    "\t\tfrom PRICELISTPERCUSTOMER PL" +
                    "   \twhere PL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
                    "   \tand PL.CUSTOMER_ID = ?)" +
                    "  and CPL.CONTRACT_ID = ?" +
                    "   and (case ";
            // Each type from 1 to 4 adds one WHEN branch with three placeholders: the type, the
            // product and the size definition.
            for (Integer priceType : priceTypeList) {
                if (priceType == 2) {
                    sqlStatement = sqlStatement +
                            "when CPL.PRICETYPE = ? then" +
                            "  NVL((select 1" +
                            "       from GENERALRENTPRICE GR" +
                            "      where GR.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
                            "        and GR.PRODUCT_ID = ?" +
                            "        and GR.SIZEDEFINITION_ID = ?" +
                            "        and ROWNUM < 2), 0) ";
                } else if (priceType == 1) {
                    sqlStatement = sqlStatement +
                            "when CPL.PRICETYPE = ? then" +
                            "  NVL((select 1" +
                            "       from GENERALWASHPRICE GW" +
                            "      where GW.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
                            "        and GW.PRODUCT_ID = ?" +
                            "        and GW.SIZEDEFINITION_ID = ?" +
                            "        and ROWNUM < 2), 0) ";
                } else if (priceType == 4) {
                    sqlStatement = sqlStatement +
                            "when CPL.PRICETYPE = ? then" +
                            "  NVL((select 1" +
                            "       from GENERALSALESPRICE GS" +
                            "      where GS.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
                            "        and GS.PRODUCT_ID = ?" +
                            "        and GS.SIZEDEFINITION_ID = ?" +
                            "        and ROWNUM < 2), 0) ";
                } else if (priceType == 3) {
                    sqlStatement = sqlStatement +
                            "when CPL.PRICETYPE = ? then" +
                            "  NVL((select 1" +
                            "       from GENERALREPLACEMENTPRICE GREP" +
                            "      where GREP.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID" +
                            "        and GREP.PRODUCT_ID = ?" +
                            "        and GREP.SIZEDEFINITION_ID = ?" +
                            "        and ROWNUM < 2), 0) ";
                }

            }
            // The CASE is closed once after the loop; when no branch was added, the text is just
            // else 0 and every row fails the = 1 test.
            sqlStatement = sqlStatement + " else 0 end) = 1";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, contractID);
            // Three values per entry, in list order, matching the branches built above.
            for (Integer priceType : priceTypeList) {
                stmt.setInt(index++, priceType);
                stmt.setLong(index++, productID);
                stmt.setLong(index++, sizeDefinitionID);
            }
            rs = stmt.executeQuery();
            // A row means a missing list has a general price for the product, so the result is
            // false; an error also gives false.
            if (rs.next()) {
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

    /**
     * Maps each contract product to a map from BG protection price component to compliance for the
     * contract's type 9 price list. Taking min over the CASE makes a component compliant only if
     * every row is. A row fails when the customer has no PRICELISTPERCUSTOMER link to the general
     * list, or has its own BG protection price for that product, size and component. Only
     * product-list rows not inactive before today count.
     */
    @Override
    public Map<Long, Map<Integer, Boolean>> getProductBgProtectionPricingCompliancyStatus(long contractID, long customerID, List<Integer> priceComponents) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Map<Long, Map<Integer, Boolean>> result = new HashMap<>();
        try {
            String sqlStatement = " select CP.CONTRACTPRODUCT_ID,\n" +
                    "       GPL.PRICECOMPONENT,\n" +
                    "       min(case\n" +
                    "             when NVL(PRLPC.CUSTOMER_ID, 0) = 0 then\n" +
                    "              0\n" +
                    "             when exists (select 1\n" +
                    "                     from CUSTOMERBGPROTECTIONPRICE CSP\n" +
                    "                    where CSP.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                    "                      and CSP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                    "                      and CSP.PRICECOMPONENT = GPL.PRICECOMPONENT\n" +
                    "                      and CSP.CUSTOMER_ID = ?) then\n" +
                    "              0\n" +
                    "             else\n" +
                    "              1\n" +
                    "           end) COMPLIANT\n" +
                    "  from CONTRACTPRODUCT             CP,\n" +
                    "       CONTRACTPRODUCTPLPC         CPPLPC,\n" +
                    "       PRODUCTLISTPERCUSTOMER      PLPC,\n" +
                    "       CONTRACTPRODUCTBGPROTECTION CPBP,\n" +
                    "       CONTRACTPRICELIST           CPL,\n" +
                    "       GENERALBGPROTECTIONPRICE    GPL\n" +
                    "  left join PRICELISTPERCUSTOMER PRLPC\n" +
                    "    on GPL.GENERALPRICELIST_ID = PRLPC.GENERALPRICELIST_ID\n" +
                    "   and PRLPC.CUSTOMER_ID = ?\n" +
                    " where CP.CONTRACTPRODUCT_ID = CPPLPC.CONTRACTPRODUCT_ID\n" +
                    "   and CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "   and CPPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID\n" +
                    "   and CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID\n" +
                    "   and CPL.PRICETYPE = ?\n" +
                    "   and CPL.CONTRACT_ID = ?\n" +
                    "   and PLPC.DATEINACTIVE >= ?\n" +
                    "   and CP.CONTRACT_ID = ?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and " + prepareConditionsForOptimizedSqlIn("GPL.PRICECOMPONENT", priceComponents.stream().collect(Collectors.toCollection(ArrayList::new))) +
                    " group by CP.CONTRACTPRODUCT_ID, GPL.PRICECOMPONENT\n";
            // Seven values are bound, for the customer twice, type 9, the contract, today, the
            // contract and the customer; nothing is bound for the price component condition built
            // from priceComponents.
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, customerID);
            stmt.setInt (index++, 9);
            stmt.setLong(index++, contractID);
            //current date
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index++, contractID);
            stmt.setLong(index++, customerID);

            rs  = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                long contractProductID = rs.getLong(index++);
                Map<Integer, Boolean> priceComponentCompliancy = null;
                // The inner map is fetched or created and put back each time, so the component
                // rows of one product collect in the same map.
                if (result.containsKey(contractProductID)) {
                    priceComponentCompliancy = result.get(contractProductID);
                } else {
                    priceComponentCompliancy = new HashMap<>();
                }
                int priceComponent = rs.getInt(index++);
                boolean isCompliant = (rs.getInt(index++) == 1);
                priceComponentCompliancy.put(priceComponent, isCompliant);
                result.put(contractProductID, priceComponentCompliancy);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Moves the end date of the contract's price lists that end exactly on the contract's current
     * end date to newContractEndDate. contract.getEndDate() must still hold the old end date when
     * this runs, otherwise no row matches. Lists ending on any other date are untouched. Only
     * SQLException is handled.
     */
    @Override
    public void updateEndDatesForReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update CONTRACTPRICELIST CPL\r\n" +
                    "   set CPL.ENDDATE = ?, \r\n" +
                    "   CPL.SYSTEMUSER_ID = ?, \r\n" +
                    "   CPL.TIMESTAMP = ?\r\n" +
                    " where CPL.ENDDATE = ?\r\n" +
                    "   and CPL.CONTRACT_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The new date comes in as a long and is converted by ABSDateUtils before binding.
            stmt.setDate(index++, ABSDateUtils.fromLongToDate(newContractEndDate));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setDate(index++, contract.getEndDate());
            stmt.setLong(index, contract.getID());
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Reopens the customer-level price lists of every customer on the contract whose inactive date
     * equals the contract's current end date, setting it to ABSDateUtils.getABSMaxDate(). Like the
     * price list update, it needs the contract object to still carry the old end date.
     */
    @Override
    public void updateEndDatesForPRPCForReactivatedContract(Contract contract) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update PRICELISTPERCUSTOMER PRPC\r\n" +
                                "   set PRPC.DATEINACTIVE = ?, " +
                                "\t\tPRPC.SYSTEMUSER_ID = ?, " +
                                "\t\tPRPC.TIMESTAMP = ?\r\n" +
                                " where PRPC.DATEINACTIVE = ?\r\n" +
                                "   and PRPC.CUSTOMER_ID in (select CC.CUSTOMER_LINK_ID\r\n" +
                                "                              from CONTRACTCUSTOMER CC\r\n" +
                                "                             where CC.CONTRACT_ID = ?)";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setDate(index++, contract.getEndDate());
            stmt.setLong(index, contract.getID());
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Reopens, for one customer, the PRICELISTPERCUSTOMER rows whose general price list belongs to
     * a price list of this contract covering today, meaning it started on or before today and ends
     * after today. Their inactive date is set to ABSDateUtils.getABSMaxDate(). Returns the number
     * of rows changed, or 0 after a handled SQLException.
     */
    @Override
    public int reactivateContractPriceListsForGeneralPriceListPerCustomer(long contractID, long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int result = 0;
        try {
            String sqlStatement = "update PRICELISTPERCUSTOMER                     set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?                   where GENERALPRICELIST_ID in (                         select GPL.GENERALPRICELIST_ID \t                        from GENERALPRICELIST GPL \t                        join CONTRACTPRICELIST CPL on CPL.GENERALPRICELIST_ID = GPL.GENERALPRICELIST_ID \t                       where CPL.CONTRACT_ID = ? \t                         and cpl.STARTDATE <= ? and ? < cpl.ENDDATE) \t                  and CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, ABSDateUtils.getABSMaxDate());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, contractID);
            // The same day fills both sides of the coverage test: start on or before today, and
            // today before the end.
            Date today = Date.valueOf(LocalDate.now());
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);
            stmt.setLong(idx, customerID);
            result = stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return result;
    }
}
