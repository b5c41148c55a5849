package obvatia.dal.customer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer
        extends PersistenceDelegate<Customer>
        implements IPDCustomer {

    private IPDSizeDefinition pdSizeDefinition;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public int getCustomerGarmentInsurance(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sql = "select C.GARMENTINSURANCE from CUSTOMER C where C.CUSTOMER_ID = ?";
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // A missing customer and a null column both return 0, as does a handled SQL error.
            if (rs.next())
                return rs.getInt(1);
        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public int getSendInvoiceTo(Customer cust) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select cust.sendinvoiceto\n" +
                    "from customer cust\n" +
                    "where cust.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());
            rs = stmt.executeQuery();
            // A missing customer gives 0.
            if (rs.next())
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public void loadCustomerMUAInfo(Customer customer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement("select  C.CUSTOMERNUMBER, C.NAME, C.LANGUAGE_ID from" +
                    " CUSTOMER C" +
                    " where C.CUSTOMER_ID = ?"
            );
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // Having no customer row is turned into an SQLException that carries
                // NO_DATA_FOUND. That way it goes through the same handler as database errors
                // instead of leaving the customer unchanged without notice.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            int idx = 1;
            customer.setNumber(rs.getLong(idx++));
            customer.setName(rs.getString(idx++));
            customer.setLanguage(new Language(rs.getLong(idx++)));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isAutoLoadPacking(long distributionPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select C.AUTOLOADPACKING from CUSTOMER C, DISTRIBUTIONPOINT DP, DEPARTMENT D " +
                    "where DP.DEPARTMENT_ID = D.DEPARTMENT_ID and D.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "and DP.DISTRIBUTIONPOINT_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, distributionPointID);
            rs = stmt.executeQuery();
            // Only the exact value "Y" counts as true. A null value, no matching distribution
            // point, or a handled error gives false.
            if (rs.next())
                return "Y".equals(rs.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public Customer loadCustInfoForEbizWeb(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = new Customer(customerID);
        try {
            // The outer joins keep the customer when the invoice or visit address is missing, and
            // those address fields then read as null. The billing-info table uses an inner join,
            // so a customer with no CUSTOMERBILLINGINFO row yields no row at all.
            String sqlStatement = "select C.CUSTOMERNUMBER, C.LEGALNAME, C.PHONENO, C.FAXNO, C.EMAIL " +
                    ", C.DEBTOR_ID" +
                    "," +
                    " A1.STREET, A1.STREET2, A1.CITY, A1.STATE, A1.ZIPCODE, " +
                    "       A2.STREET, A2.STREET2, A2.CITY, A2.STATE, A2.ZIPCODE," +
                    " CBI.PROFILENUMBER" +
                    " from CUSTOMER C" +
                    " left outer join ADDRESS A1" +
                    " on C.INVOICEADDRESS_ID = A1.ADDRESS_ID" +
                    " left outer join ADDRESS A2" +
                    " on C.VISITADDRESS_ID = A2.ADDRESS_ID," +
                    " CUSTOMERBILLINGINFO CBI" +
                    " where C.CUSTOMER_ID = CBI.CUSTOMER_ID" +
                    " and C.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // idx starts at 1 for the single parameter. The same value then serves as the first
            // result column.
            int idx = 1;
            stmt.setLong(idx, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                cust.setNumber(rs.getLong(idx++));
                cust.setLegalName(rs.getString(idx++));
                cust.setPhoneNo(rs.getString(idx++));
                cust.setFaxNo(rs.getString(idx++));
                cust.setEMail(rs.getString(idx++));
                cust.setDebtor(new Debtor(rs.getLong(idx++)));
                Address invoiceAddress = new Address();
                invoiceAddress.setStreet(rs.getString(idx++));
                invoiceAddress.setStreet2(rs.getString(idx++));
                invoiceAddress.setCity(rs.getString(idx++));
                invoiceAddress.setState(rs.getString(idx++));
                invoiceAddress.setZipCode(rs.getString(idx++));
                cust.setInvoiceAddress(invoiceAddress);
                Address vizitAddress = new Address();
                vizitAddress.setStreet(rs.getString(idx++));
                vizitAddress.setStreet2(rs.getString(idx++));
                vizitAddress.setCity(rs.getString(idx++));
                vizitAddress.setState(rs.getString(idx++));
                vizitAddress.setZipCode(rs.getString(idx++));
                cust.setVisitAddress(vizitAddress);
                cust.setCustomerBillingInfo(new CustomerBillingInfo());
                // The profile number is stored encrypted and is decrypted here. It is the last
                // column, so idx is read without being advanced.
                cust.getCustomerBillingInfo().setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing errors are passed to the handler here, unlike the other methods in this
            // class.
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return cust;
    }

    @Override
    public int getCustomerGarmentRentSpecification(long customerId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    " select C.GARMENTRENTSPECIFICATION \n" +
                            "  from CUSTOMER C  \n" +
                            " where  C.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerId);
            rs = stmt.executeQuery();
            // A missing customer or a null value gives 0.
            if (rs.next())
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }


    @Override
    public ArrayList<Customer> getCustomersForTemporaryAssignmentComboBox(long uniqueItemID)
            throws ServerArchipelException {
        ArrayList<Customer> list = new ArrayList<Customer>();

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            // A customer qualifies when the item's related customer matches it directly. It also
            // qualifies when that related customer matches the field selected by CUSTOMERRELATED:
            // 2 for the debtor, 3 for the master account, 4 for the common customer, 5 for another
            // customer. The customer must also have an activity for the item's product group in a
            // business unit, and a product-list entry for the item's product.
            String sqlStatement =
                    "select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME\r\n" +
                    "  from CUSTOMER C, UNIQUEITEM UI\r\n" +
                    " where ((C.CUSTOMER_ID = UI.RELATEDCUSTOMER_ID) or\r\n" +
                    "       ((C.DEBTOR_ID = UI.RELATEDCUSTOMER_ID) and (C.CUSTOMERRELATED = 2)) or\r\n" +
                    "       ((C.MASTERACCOUNT_ID = UI.RELATEDCUSTOMER_ID) and\r\n" +
                    "       (C.CUSTOMERRELATED = 3)) or\r\n" +
                    "       ((C.COMMONCUSTOMER_ID = UI.RELATEDCUSTOMER_ID) and\r\n" +
                    "       (C.CUSTOMERRELATED = 4)) or\r\n" +
                    "       ((C.OTHERCUSTOMER_ID = UI.RELATEDCUSTOMER_ID) and\r\n" +
                    "       (C.CUSTOMERRELATED = 5)))\r\n" +
                    "   and UI.UNIQUEITEM_ID = ?\r\n" +
                    "   and exists\r\n" +
                    " (select 1\r\n" +
                    "          from CUSTOMERACTIVITIES CA, PRODUCT P, PRODUCTGROUP PG\r\n" +
                    "         where CA.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                    "           and P.PRODUCT_ID = UI.PRODUCT_ID\r\n" +
                    "           and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n" +
                    "           and CA.ACTIVITY_ID = PG.PRODUCTGROUP_ID\r\n" +
                    "           and CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT_ID)\r\n" +
                    "   and exists (select 1\r\n" +
                    "          from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                    "         where PLPC.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                    "           and PLPC.PRODUCT_ID = UI.PRODUCT_ID\r\n" +
                    "           and ((PLPC.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID) or\r\n" +
                    "               (PLPC.SIZEDEFINITION_ID = ?))\r\n" +
                    "           and PLPC.DATEACTIVE <= SYSDATE\r\n" +
                    "           and PLPC.DATEACTIVE > SYSDATE)\r\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, uniqueItemID);
            // The second parameter is the size ID from the size-definition delegate.
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The column index is reset for each row. The parameter count used the same
                // variable.
                index = 1;
                cust = new Customer(rs.getLong(index++));
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                list.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return list;
    }

    @Override
    public List<DTOCustomerInfo> getCustomersForSearch(String customerSearchName, Date date,
                                                       boolean pendingNotes) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The three status IDs are looked up before the query is built because the status filter
        // binds either the first two or all three of them. Every call does all three lookups, even
        // when only two are used.
        long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
        long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

        List<DTOCustomerInfo> customerList = new ArrayList<DTOCustomerInfo>();
        try {
            // One row per customer, even if several packing notes match. The placeholder order is
            // business unit, search-name prefix, date, then two or three status IDs. Any new
            // condition must keep its bind calls in that same order.
            String sqlStatement = "select distinct C.CUSTOMER_ID, " +
                    "                C.CUSTOMERNUMBER, " +
                    "                C.SEARCHNAME, " +
                    "                C.NAME, " +
                    "                A.CITY " +
                    "  from PACKINGNOTE PN " +
                    "  join DISTRIBUTIONPOINT DP " +
                    "    on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                    "  join DEPARTMENT D " +
                    "    on DP.DEPARTMENT_ID = D.DEPARTMENT_ID " +
                    "  join CUSTOMER C " +
                    "    on D.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "  join ADDRESS A " +
                    "    on C.VISITADDRESS_ID = A.ADDRESS_ID " +
                    " where PN.PROCESSBUSINESSUNIT_ID = ? " +
                    "   and C.SEARCHNAME like ? " +
                    (getSSPackingNoteOverviewDate() == 0 ?
                            "   and PN.PRODUCTIONDATE = TRUNC(?) " : "   and PN.DELIVERYDATE = TRUNC(?) ") +
                    (pendingNotes ? " and PN.STATUS_ID in (?, ?) " : " and PN.STATUS_ID in (?, ?, ?) ") +
                    " order by C.SEARCHNAME";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // Prefix match: the search text is followed by a wildcard. A null search name gives
            // the pattern "null%".
            stmt.setString(index++, (customerSearchName) + "%");
            stmt.setDate(index++, date);
            stmt.setLong(index++, statusNew);
            stmt.setLong(index++, statusInProgress);
            // The status is set at the last index, so index is not advanced here. Nothing is bound
            // after it.
            if (!pendingNotes)
                stmt.setLong(index, statusPrinted);

            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOCustomerInfo customer = new DTOCustomerInfo(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setSearchName(rs.getString(index++));
                customer.setName(rs.getString(index++));
                customer.setCity(rs.getString(index++));
                customerList.add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerList;
    }

    /**
     * Reads the plant-level PACKINGNOTEOVERVIEWDATE setting. If the read fails, the error is only
     * logged and 0 is returned, which means filtering by production date.
     */
    private int getSSPackingNoteOverviewDate() {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "PACKINGNOTEOVERVIEWDATE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting PACKINGNOTEOVERVIEWDATE");
            return 0;
        }
    }

    @Override
    public List<DTOCustomerInfo> getCustomerListForGeneratePNAtInscan() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DTOCustomerInfo> customerList = new ArrayList<DTOCustomerInfo>();
        try {
            // The CUSTOMERINFO subquery keeps a customer's distribution points when the customer's
            // default business unit is the current one, or when it has an activity processed
            // there. A customer with many distribution points can appear once per point, because
            // the grouping includes DV.DISTRIBUTIONPOINT_ID.
            String sqlStatement =
                    "with CUSTOMERINFO as\n" +
                            " (select C.CUSTOMER_ID, C.NAME, C.CUSTOMERNUMBER, DP.DISTRIBUTIONPOINT_ID\n" +
                            "    from CUSTOMER C, DEPARTMENT DT, DISTRIBUTIONPOINT DP\n" +
                            "   where C.CUSTOMER_ID = DT.CUSTOMER_ID\n" +
                            "     and DT.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" +
                            "     and (C.DEFAULTBUSINESSUNIT_ID = ? or exists\n" +
                            "          (select 1\n" +
                            "             from CUSTOMERACTIVITIES CA\n" +
                            "            where CA.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                            "              and CA.PROCESSBUSINESSUNIT_ID = ?)))\n" +
                            "select CUSTOMERINFO.CUSTOMER_ID,\n" +
                            "       CUSTOMERINFO.CUSTOMERNUMBER,\n" +
                            "       CUSTOMERINFO.NAME,\n" +
                            "       TRUNC(sysdate - min(DV.TIMESTAMP)) DAYS,\n" +
                            "       TRUNC(24 * mod(sysdate - min(DV.TIMESTAMP), 1)) as HRS,\n" +
                            "       TRUNC(mod(mod(sysdate - min(DV.TIMESTAMP), 1) * 24, 1) * 60) as MINS\n" +
                            "  from DELIVERYVARIATIONS DV join CUSTOMERINFO on DV.DISTRIBUTIONPOINT_ID = CUSTOMERINFO.DISTRIBUTIONPOINT_ID\n" +
                            " where DV.PROCESSED = ?\n" +
                            "   and NVL(DV.PACKINGNOTE_ID, 0) = 0\n" +
                            "   and DV.ORIGIN = ?\n" +
                            " group by CUSTOMERINFO.CUSTOMER_ID,\n" +
                            "          CUSTOMERINFO.CUSTOMERNUMBER,\n" +
                            "          CUSTOMERINFO.NAME,\n" +
                            "          DV.DISTRIBUTIONPOINT_ID\n" +
                            " order by min(DV.TIMESTAMP)\n";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The business unit is bound twice: once for the default business unit test and once
            // for the activity test.
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
            // The binds select unprocessed variations ("N") that have no packing note and origin
            // 1.
            stmt.setString(index++, "N");
            stmt.setInt(index++, 1);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                DTOCustomerInfo customer = new DTOCustomerInfo(rs.getLong(index++));
                customer.setNumber(rs.getLong(index++));
                customer.setName(rs.getString(index++));
                customer.setDays(rs.getInt(index++));
                customer.setHours(rs.getInt(index++));
                customer.setMin(rs.getInt(index++));
                customerList.add(customer);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customerList;
    }

    @Override
    public long getCustomerIDForRouteControlBulkPackingID(long routeControlBulkPackingID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select RCBP.CUSTOMER_LINK_ID " +
                            "  from ROUTECONTROLBULKPACKING RCBP " +
                            " where RCBP.ROUTECONTROLBULKPACKING_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlBulkPackingID);
            rs = stmt.executeQuery();

            // -1 means there is no such route control bulk packing row. A row with a null link
            // reads as 0 through getLong.
            if (!rs.next())
                return -1;

            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    @Override
    public void updateCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // The acting user and the time are captured before the update and written with it as audit
        // fields.
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement = "update CUSTOMER C " +
                    "set C.PAYMENTMETHOD = ?," +
                    " C.PAYMENTTYPE = ?," +
                    " C.SYSTEMUSER_ID = ?," +
                    " C.TIMESTAMP = ?\n" +
                    " where C.CUSTOMER_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, paymentMethod);
            // a payment type of 0 is stored as NULL
            if (paymentType == 0) {
                stmt.setNull(index++, Types.NUMERIC);
            } else {
                stmt.setInt(index++, paymentType);
            }
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, custID);
            // The update count is not checked, so an unknown customer ID changes nothing and
            // raises no error.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getCustomerPaymentType(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                    "select C.PAYMENTTYPE from CUSTOMER C where C.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, custID);
            rs = stmt.executeQuery();
            // -1 means no customer row. A stored NULL payment type reads as 0 through getInt,
            // which matches how 0 is written on update.
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

}
