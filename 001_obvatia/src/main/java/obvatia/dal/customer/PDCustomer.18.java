package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private DatabaseSettingsCache databaseSettingsCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Prefixed address properties are handed to the address mapping with the prefix removed.
     * Example: "invoiceaddress.city" has 15 characters removed, which leaves "city".
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.startsWith("deliveryaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(16));
        }
        if (property.startsWith("invoiceaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(15));
        }
        if (property.startsWith("mailaddress.")) {
            return PDAddress.getDBColumnByPropertyName(property.substring(12));
        }
        return getDBColumnByPropertyName(property);
    }

    @Override
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        CustomerLink customerLink = (CustomerLink) po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CUSTOMERNUMBER,NAME,LEGACYCUSTOMERNUMBER,SYSTEMUSER_ID,TIMESTAMP from CUSTOMER_LINK where CUSTOMER_LINK_ID = ?";
            stmtLoadLink = con.prepareStatement(sqlStatement);
            stmtLoadLink.setLong(1, customerLink.getID());
            rs = stmtLoadLink.executeQuery();
            // A missing row is raised as an SQLException carrying the no-data code, so it goes
            // through the same handler as real SQL errors.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                int idx = 1;
                customerLink.setCustomerNumber(rs.getLong(idx++));
                customerLink.setName(rs.getString(idx++));
                // LEGACYCUSTOMERNUMBER is skipped
                idx++;
                customerLink.setSystemUserID(rs.getLong(idx++));
                customerLink.setTimestamp(rs.getTimestamp(idx++));
            }
        } catch (final SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink != null) {
                    stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadCustomerShortInfo(PersistentObject po) throws ServerArchipelException {
        Customer customerLink = (Customer) po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select c.customernumber, c.name, c.defaultbusinessunit_id,\n"
                    + "       c.systemuser_id, c.timestamp, c.active, c.dateInactive, c.dateactive\n"
                    + "  from customer c where c.customer_id = ? ";
            stmtLoadLink = con.prepareStatement(sqlStatement);
            stmtLoadLink.setLong(1, customerLink.getID());
            rs = stmtLoadLink.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            } else {
                int idx = 1;
                customerLink.setNumber(rs.getLong(idx++));
                customerLink.setName(rs.getString(idx++));
                customerLink.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                customerLink.setSystemUserID(rs.getLong(idx++));
                customerLink.setTimestamp(rs.getTimestamp(idx++));
                // Only an exact "Y" counts as active here, while the minimal info load ignores
                // case.
                customerLink.setActive("Y".equals(rs.getString(idx++)));
                customerLink.setDateInactive(rs.getDate(idx++));
                customerLink.setDateActive(rs.getDate(idx++));
            }
        } catch (final SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink != null) {
                    stmtLoadLink.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    @Override
    public void loadInfoForPrintQueue(final List<Customer> customerList) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Inner joins drop any customer that has no debtor, business unit or plant. Those list
            // entries are left as they were.
            String sqlStatement = "select CUST.CUSTOMER_ID, CUST.DEFAULTBUSINESSUNIT_ID, BU.PLANT_ID, PLANT.CODE, PLANT.NAME, PLANT.LANGUAGE_ID,\n"
                    +
                    "BU.CODE, BU.DESCRIPTION, CUST.CUSTOMERNUMBER, CUST.SEARCHNAME, CUST.NAME,\n"
                    +
                    "CUST.CUSTOMERMARKINGGARMENT, CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER\n"
                    +
                    "from CUSTOMER CUST join CUSTOMER DEBT on CUST.DEBTOR_ID = DEBT.CUSTOMER_ID\n"
                    +
                    "join BUSINESSUNIT BU on CUST.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\n"
                    +
                    "join PLANT on BU.PLANT_ID = PLANT.PLANT_ID\n"
                    +
                    "where " + prepareConditionsForSqlInSplitted("CUST.CUSTOMER_ID", customerList.size());
            // There is one bind parameter for each customer, in list order, filled into the IN
            // condition built for this list size.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (final Customer cust : customerList) {
                stmt.setLong(idx++, cust.getID());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                final long custID = rs.getLong(idx++);
                // Each row is mapped back to the list entry with the same id. The first match
                // wins, so if the list holds the same id twice, only the first object is filled.
                final Customer customer = customerList.stream().filter(cust -> cust.getID() == custID).collect(Collectors.toList()).get(0);
                customer.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                customer.getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
                customer.getDefaultBU().getPlant().setCode(rs.getString(idx++));
                customer.getDefaultBU().getPlant().setName(rs.getString(idx++));
                customer.getDefaultBU().getPlant().setLanguage(new Language(rs.getLong(idx++)));
                customer.getDefaultBU().setCode(rs.getString(idx++));
                customer.getDefaultBU().setDescription(rs.getString(idx++));
                customer.setNumber(rs.getLong(idx++));
                customer.setSearchName(rs.getString(idx++));
                customer.setName(rs.getString(idx++));
                customer.setMarkingGarment(rs.getString(idx++));
                customer.setDebtor(new Debtor(rs.getLong(idx++)));
                // This is the last column, so idx is not advanced.
                customer.getDebtor().setNumber(rs.getLong(idx));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public PersistentObject getInfoCustomerForWorkOrder(final Customer customer) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select a.customerrelated,\r\n"
                    + "       b.customer_id,\r\n"
                    + "       b.customernumber,\r\n"
                    + "       c.customer_id,\r\n"
                    + "       c.customernumber,\r\n"
                    + "       d.customer_id,\r\n"
                    + "       d.customernumber,\r\n"
                    + "       e.customer_id,\r\n"
                    + "       e.customernumber,\r\n"
                    + "       a.orderingstockroom_id,\r\n"
                    + "       a.phaseddeliverywo,\r\n"
                    + "       a.phaseddeliverysalesnote,\r\n"
                    + "       a.directinvsalesnotes\r\n"
                    + "  from customer a\r\n"
                    + "  left outer join customer b\r\n"
                    + "    on a.debtor_id = b.customer_id\r\n"
                    + "  left outer join customer c\r\n"
                    + "    on a.masteraccount_id = c.customer_id\r\n"
                    + "  left outer join customer d\r\n"
                    + "    on a.commoncustomer_id = d.customer_id\r\n"
                    + "  left outer join customer e\r\n"
                    + "    on a.othercustomer_id = e.customer_id\r\n"
                    + " where a.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer.getID());
            rs = stmt.executeQuery();
            // If no row is found, the customer passed in is returned unchanged.
            if (rs.next()) {
                int index = 1;
                customer.setCustomerRelated(rs.getInt(index++));
                // Each linked customer id that is not null creates its object. Only then can the
                // number column that follows be set on it.
                long rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.setDebtor(new Debtor(rslong));
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    // A null id always comes with a null number from the same outer join, so the
                    // getter here does not meet a missing object.
                    customer.getDebtor().setNumber(rslong);
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.setMasterAccount(new MasterAccount(rslong));
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.getMasterAccount().setNumber(rslong);
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.setCommonCustomer(new Customer(rslong));
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.getCommonCustomer().setNumber(rslong);
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.setOtherCustomer(new Customer(rslong));
                }
                rslong = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.getOtherCustomer().setNumber(rslong);
                }
                long orderingStockRoomId = rs.getLong(index++);
                if (!rs.wasNull()) {
                    customer.setOrderingStockRoom(new StockRoom(orderingStockRoomId));
                } else {
                    customer.setOrderingStockRoom(null);
                }
                customer.setPhasedDeliveryWO(rs.getInt(index++));
                customer.setPhasedDeliverySalesNotes(rs.getInt(index++));
                customer.setDirectInvSalesNotes("Y".equals(rs.getString(index++)));
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return customer;
    }

    /**
     * This overload always loads the minimal info of the related customer.
     */
    @Override
    public Customer getCustomerRelatedInfo(final long id) throws ServerArchipelException {
        return getCustomerRelatedInfo(id, true);
    }

    @Override
    public Customer getCustomerRelatedInfo(final long id, final boolean loadMinimalInfo) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select CUSTOMERRELATED, DEBTOR_ID, MASTERACCOUNT_ID, COMMONCUSTOMER_ID, OTHERCUSTOMER_ID from CUSTOMER where CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            } else {
                // The CUSTOMERRELATED code chooses the customer to return. 0 gives null, 1 gives
                // this customer, 2 gives the debtor, 3 gives the master account, 4 gives the
                // common customer and 5 gives the other customer. Any other value leaves cust
                // null.
                final int customerRelated = rs.getInt(1);
                if (customerRelated == 0) {
                    return null;
                }
                Customer cust = null;
                if (customerRelated == 1) {
                    cust = new Customer(id);
                }
                if (customerRelated == 2) {
                    // Codes 2 and 3 do not check for null, so a null DEBTOR_ID or MASTERACCOUNT_ID
                    // gives a customer with id 0.
                    cust = new Customer(rs.getLong(2));
                }
                if (customerRelated == 3) {
                    cust = new Customer(rs.getLong(3));
                }
                boolean allowCommonCustomer = false;
                // The common customer, code 4, is used only when the BDE or the business
                // intelligence module is present, or when the company short name matches the AMM
                // code ignoring case. Otherwise code 4 returns null.
                allowCommonCustomer = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BDE)
                        || this.systemSettingsAndModulesMgr.hasModule(ABSModules.BUSINESSINTELLIGENCE)
                        || CustomerCode.AMM.getCode().equalsIgnoreCase(this.databaseSettingsCache.getCompanyShortName());
                if (customerRelated == 4 && allowCommonCustomer) {
                    final long customerID = rs.getLong(4);
                    // A relation code that points at an empty link column returns null rather than
                    // a customer with id 0.
                    if (rs.wasNull()) {
                        return null;
                    }
                    cust = new Customer(customerID);
                }
                if (customerRelated == 5) {
                    final long customerID = rs.getLong(5);
                    if (rs.wasNull()) {
                        return null;
                    }
                    cust = new Customer(customerID);
                }
                if (cust != null) {
                    // With minimal info, the result is a fresh, possibly cached load of the target
                    // customer, and customerRelated holds that customer's own column. Without it,
                    // the returned shell carries the code read from the source row.
                    if (loadMinimalInfo) {
                        cust = this.getCustomerMinimalInfo(cust.getID());
                    } else {
                        cust.setCustomerRelated(customerRelated);
                    }
                }
                return cust;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerMinimalInfo(long id) throws ServerArchipelException {
        // Cache key joins the class and the customer id, so each id gets its own entry in cache 4.
        // Example: id 42 gives "#class obvatia.dal.customer.PDCustomer#42#".
        final Object cacheKey = "#" + PDCustomer.class + "#" + id + "#";
        try {
            // A failed cache lookup is only logged, and the method falls through to the database
            // query. The cache can therefore never stop the load.
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).isCached(cacheKey)) {
                return (Customer) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).get(cacheKey);
            }
        } catch (final Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT C.CUSTOMERNUMBER, C.NAME" +
                    ",C.PAYMENTTYPE" +
                    ",C.SEARCHNAME" +
                    ",C.LEGALNAME" +
                    ", C.GARMENTINSURANCE" +
                    ", C.EDIMETHOD" +
                    ", C.OWNEDCONTAINER" +
                    ",  C.INSCANBASEDFORECAST " +
                    ", C.MASTERACCOUNT_ID" +
                    ",  C.DEFAULTBUSINESSUNIT_ID" +
                    ", C.DEFAULTINVOICEBUSINESSUNIT_ID" +
                    ", P.PLANTDEPARTMENT_ID" +
                    ",  P.CODE" +
                    ", P.DESCRIPTION" +
                    ",  C.USEWEARERGARMENTSBUDGET" +
                    ", C.ORDERINGSTOCKROOM_ID" +
                    ", C.DEBTOR_ID" +
                    ", C.COMMONCUSTOMER_ID" +
                    ", C.OTHERCUSTOMER_ID" +
                    ", C.CUSTOMERRELATED  " +
                    ", C.ACTIVE" +
                    ", C.DATEACTIVE" +
                    ", C.DATEINACTIVE " +
                    ", C.SERVICETEAM_ID " +
                    ",(select cr.ranking" +
                    " from customerranking cr " +
                    " where cr.customerranking_id = C.customerranking_id) " +
                    ", C.CURRENCY_ID" +
                    ", CC.DECIMALS" +
                    ", CC.CODE" +
                    ", C.INOUTSCANCONFIRMDEPTCHANGE" +
                    ", C.OUTSCANCONFIRMDEPTCPCHANGE" +
                    ", C.INVOICEFREQUENCY_ID" +
                    ", C.EMAIL" +
                    ", C.INFORMPRICEUPDATE" +
                    ", C.SORTCUSTOMER_ID" +
                    ", C.BONUS" +
                    ", C.BONUSINTERVAL" +
                    ", C.BONUSPAYABLE" +
                    ", C.RETURNSAMECONTAINER " +
                    " FROM CUSTOMER C " +
                    "LEFT OUTER JOIN PLANTDEPARTMENT P " +
                    "ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID " +
                    " JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID " +
            " WHERE CUSTOMER_ID = ? ";
            // Every getter below reads by position. Any column added to or removed from the select
            // list must be matched in the same order in these reads.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            } else {
                final Customer cust = new Customer(id);
                int index = 1;
                cust.setNumber(rs.getLong(index++));
                cust.setName(rs.getString(index++));
                cust.setPaymentType(rs.getInt(index++));
                cust.setSearchName(rs.getString(index++));
                cust.setLegalName(rs.getString(index++));
                cust.setGarmentInsurance(rs.getInt(index++));
                cust.setEdiMethod(rs.getInt(index++));
                cust.setOwnedContainer(rs.getInt(index++));
                cust.setInscanBasedForecast("Y".equals(rs.getString(index++)));
                // MASTERACCOUNT_ID, DEFAULTBUSINESSUNIT_ID and DEFAULTINVOICEBUSINESSUNIT_ID are
                // not null-checked. A null column comes back from getLong as 0, so it becomes an
                // object with id 0.
                cust.setMasterAccount(new MasterAccount(rs.getLong(index++)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                cust.setDefaultInvoiceBU(new BusinessUnit(rs.getLong(index++)));
                // When PLANTDEPARTMENT_ID is null, the outer join also leaves the code and
                // description null. The index must still move past both columns so that the reads
                // after this stay aligned with the select list.
                final long id101 = rs.getLong(index++);
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                    // skip the plant department code and description
                    index += 2;
                } else {
                    cust.setPlantDepartment(new PlantDepartment(id101));
                    cust.getPlantDepartment().setCode(rs.getString(index++));
                    cust.getPlantDepartment().setDescription(rs.getString(index++));
                }
                cust.setWearerGarmentsBudget("Y".equals(rs.getString(index++)));
                final long idStockroom = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }
                final long idDebtor = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setDebtor(new Debtor(idDebtor));
                }
                final long idCommonCust = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }
                final long idOtherCust = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }
                cust.setCustomerRelated(rs.getInt(index++));
                cust.setActive("Y".equalsIgnoreCase(rs.getString(index++)));
                cust.setDateActive(rs.getDate(index++));
                cust.setDateInactive(rs.getDate(index++));
                final long idServiceTeam = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam(idServiceTeam));
                }
                // The ranking comes from a scalar subquery, so no ranking id is read here. The
                // ranking object is built with -1 and holds only the ranking text.
                final CustomerRanking cr = new CustomerRanking(-1L);
                cr.setRanking(rs.getString(index++));
                cust.setCustomerRanking(cr);
                cust.setCurrency(new Currency(rs.getLong(index++)));
                cust.getCurrency().setDecimals(rs.getInt(index++));
                cust.getCurrency().setCode(rs.getString(index++));
                cust.setInOutscanConfirmDept("Y".equalsIgnoreCase(rs.getString(index++)));
                cust.setOutscanConfirmDeptCPChange(rs.getInt(index++));
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                cust.setEMail(rs.getString(index++));
                cust.setInformPriceUpdate("Y".equalsIgnoreCase(rs.getString(index++)));
                // The id parameter is reused here to read SORTCUSTOMER_ID, so later code in this
                // block no longer sees the requested customer id. cacheKey and cust were built
                // earlier, so they still use the original id.
                id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    cust.setSortCustomer(new Customer(id));
                }
                cust.setBonus(rs.getDouble(index++));
                cust.setBonusInterval(rs.getInt(index++));
                cust.setBonusPayable("Y".equals(rs.getString(index++)));
                cust.setReturnSameContainer("Y".equals(rs.getString(index++)));
                // Caching happens only after a row has been fully mapped. A failure to store is
                // logged and the customer is still returned.
                try {
                    if (Transaction.isCaching()) {
                        ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, cust);
                    }
                } catch (final Exception ex) {
                    ExceptionHandlerServer.writeExceptionToLog(ex, "");
                }
                return cust;
            }
        } catch (final ExhaustedResultSetException | SQLException | IllegalArgumentException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Customer getCustomerVariableServices(final long id) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT  C.VARIABLESERVICES "
                    + " FROM CUSTOMER C "
                    + " WHERE CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // A missing row goes to the handler and yields null rather than an empty customer.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            } else {
                final Customer cust = new Customer(id);
                cust.setVariableServices(rs.getInt(1));
                return cust;
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
