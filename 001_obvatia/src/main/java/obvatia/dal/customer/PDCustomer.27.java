package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
    private IPDPriceListPerCustomer pdPriceListPerCustomer;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public long getMaxLegacyCustomerNumber() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select getmaxlegacycustomernumber() " +
                           "from dual ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            // An empty result gives 0, and so does a handled exception, so callers cannot tell a
            // failure from an empty customer set.
            if (!rs.next())
                return 0;

            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isMasterAccountInheritPriceList(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "SELECT inheritmapricelist " +
                           "FROM customer " +
                           "WHERE customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return false;

            // Only the exact value "Y" counts as true; NULL, a missing customer or an error all
            // give false.
            return "Y".equals(rs.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateCustomerForRecordLost(Customer customer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        // The acting user and the time are read before the update so both are written with the
        // change as audit fields.
        long sysUserID = this.getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement = "UPDATE CUSTOMER SET " +
                                  "LOSTDATE = ?, " +
                                  "CONTRACTWEEKSLEFT = ?, " +
                                  "LOSTREVENUEAMOUNT = ? , " +
                                  "SYSTEMUSER_ID = ?, " +
                                  "TIMESTAMP = ?  " +
                                  "WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The bind order must match the SET list: lost date, weeks left, revenue, user,
            // timestamp, then the id in the WHERE clause.
            stmt.setDate(index++, customer.getLostDate());
            stmt.setLong(index++, customer.getContractWeeksLeft());
            stmt.setDouble(index++, customer.getLostRevenueAmount());
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, customer.getID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
    }

    @Override
    public long getCustomerContainerOwner(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long rtn = 0;

        try {
            String sqlStatement = "select a.ownedcontainer, a.debtor_id, a.masteraccount_id, a.commoncustomer_id, a.othercustomer_id " +
                                  "from customer a " +
                                  "where a.customer_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // A missing customer row is raised here but caught below and passed to the
                // handler, so unless the handler rethrows the caller gets 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            // The ownedcontainer column selects whose id owns the containers: 1 the customer
            // itself, 2 the debtor, 3 the master account, 4 the common customer, 5 the other
            // customer; any other value yields 0.
            int ownedContainer = rs.getInt(1);
            switch (ownedContainer) {
                case 1:
                    return customerID;
                case 2:
                    return rs.getLong(2);
                case 3:
                    return rs.getLong(3);
                case 4:
                    return rs.getLong(4);
                case 5:
                    return rs.getLong(5);
                default:
                    return 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rtn;
    }

    private int getMaxPriorityPriceList(long customerID, int priceType) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "select max(priority) " +
                           "from pricelistpercustomer " +
                           "where customer_id = ? and pricetype = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setInt(2, priceType);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public void createCogPriceListPerCustomer(long customerID) throws ServerArchipelException {
        long cogGenPriceID = 0;

        try {
            // The code is looked up in GENERALPRICELIST restricted to price type 1, the same type
            // used for the link below.
            cogGenPriceID = HelperService.getIDByCode("GENERALPRICELIST", "GENERALPRICELIST_ID", "CODE",
                    systemSettingsAndModulesMgr.getStringSettingValue("COGPRICETABLECODE"),
                    "PRICETYPE", 1);
        } catch (ServerArchipelException e) {
            // ignored: without a price list id nothing is created below
        } catch (IllegalArgumentException e1) {
            // ignored: without a price list id nothing is created below
        }

        // A zero or negative id means the configured cost price list code was not found or the
        // lookup failed, so no price list is linked.
        if (cogGenPriceID <= 0)
            return;

        // The new link gets the next priority after the current highest for price type 1; with no
        // existing rows max() returns SQL NULL, getInt reads 0, and the first link gets priority
        // 1.
        int priority = getMaxPriorityPriceList(customerID, 1) + 1;
        PriceListPerCustomer plpc = new PriceListPerCustomer();
        plpc.setCustomer(new Customer(customerID));
        plpc.setPriceType((short) 1);
        plpc.setPriority((short) priority);
        plpc.setGeneralPriceList(new GeneralPriceList(cogGenPriceID));
        // Active from now and inactive at the application's maximum date, so the link has no end.
        plpc.setDateActive(new java.sql.Date(System.currentTimeMillis()));
        plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
        // The link is created only once per customer, price type and price list, so calling this
        // again does not add duplicates, although the priority above is computed regardless.
        if (!pdPriceListPerCustomer.existsCustAndPriceTypeAndPriceListCodeCombination(customerID, 1, cogGenPriceID)) {
            genericCreate(plpc);
        }
    }

    @Override
    public ArrayList getCustomerForCobraExport(String minClusterCode, String maxClusterCode, Language lang) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int idx = 1;
        ArrayList all = new ArrayList();
        try {
            sqlStatement = "select DISTINCT c.customer_id, d.customer_id, d.customernumber, d.name, d.invoiceaddress_id, " +
                            "       c.customernumber, c.name, c.visitaddress_id, " +
                            "       c.phoneno, c.faxno, c.dateactive, c.dateinactive, " +
                            "       c.marketsegment_id, mg.code, " +
                            "       (select mgd.description from marketsegment_desc mgd " +
                            "        where mgd.marketsegment_id = mg.marketsegment_id " +
                            "              and mgd.language_id = ?) " +
                            "from customer c, customer d, customercluster cc, marketsegment mg, customerspercluster cpc " +
                            "where cpc.customer_id = c.customer_id and cpc.cluster_id = cc.cluster_id " +
                            "      and cc.code >= ? and cc.code <= ? " +
                            "      and c.debtor_id <> c.customer_id " +
                            "      and c.debtor_id = d.customer_id " +
                            "      and c.marketsegment_id = mg.marketsegment_id " ;

           sqlStatement += "ORDER BY c.customernumber";
           stmt = con.prepareStatement(sqlStatement);
           idx = 1;
           // Parameter order follows the placeholders: the language for the market segment
           // description subquery comes first, then the cluster code bounds.
           stmt.setLong(idx++, lang.getID());
           stmt.setString(idx++, minClusterCode);
           // Cluster codes are compared as strings, so the range is lexical and both bounds are
           // inclusive.
           stmt.setString(idx++, maxClusterCode);
           Customer cust = null;
           rs = stmt.executeQuery();
           while (rs.next()) {
               idx = 1;
               cust = new Customer(rs.getLong(idx++));
               cust.setDebtor(new Debtor(rs.getLong(idx++)));
               cust.getDebtor().setNumber(rs.getLong(idx++));
               cust.getDebtor().setName(rs.getString(idx++));
               long id = rs.getLong(idx++);
               // The invoice address id can be NULL; wasNull must be checked right after getLong,
               // which would otherwise read 0 and create an address for id 0.
               if (rs.wasNull())
                   cust.getDebtor().setInvoiceAddress(null);
               else
                   cust.getDebtor().setInvoiceAddress(new Address(id));
               if (cust.getDebtor().getInvoiceAddress() != null)
                   genericLoadInfo(cust.getDebtor().getInvoiceAddress());

               cust.setNumber(rs.getLong(idx++));
               cust.setName(rs.getString(idx++));
               // Unlike the invoice address, the visit address is always built and loaded, so a
               // NULL visit address id becomes an address with id 0.
               cust.setVisitAddress(new Address(rs.getLong(idx++)));
               genericLoadInfo(cust.getVisitAddress());
               cust.setPhoneNo(rs.getString(idx++));
               cust.setFaxNo(rs.getString(idx++));
               cust.setDateActive(rs.getDate(idx++));
               cust.setDateInactive(rs.getDate(idx++));
               cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
               cust.getMarketSegment().setCode(rs.getString(idx++));
               cust.getMarketSegment().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

               all.add(cust);
           }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return all;
    }

    @Override
    public List<Customer> getAllCustomersForAverageCalcDelStd(long plantID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        ArrayList result = null;
        String sqlStatement = null;
        int idx = 1;

        try {
            result = new ArrayList();
            sqlStatement = "select DISTINCT CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.STANDARDSBASEDON " +
                           "from CUSTOMER, PLANT, BUSINESSUNIT " +
                           "where CUSTOMER.ACTIVE = 'Y' AND " +
                           "PLANT.PLANT_ID = ? AND " +
                           "BUSINESSUNIT.PLANT_ID = PLANT.PLANT_ID AND " +
                            "(CUSTOMER.DEFAULTBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID or " +
                            "CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERACTIVITIES CA WHERE CA.PROCESSBUSINESSUNIT_ID = BUSINESSUNIT.BUSINESSUNIT_ID)) AND " +
                           "CUSTOMER.STANDARDSBASEDON > 0 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, plantID);
            Customer cust = null;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setName(rs.getString(idx++));
                cust.setStandardsBasedOn(rs.getInt(idx++));

                result.add(cust);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null, not an empty list, on error, so callers must tell the two apart.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return result;
    }

    @Override
    public int getScansOnDeliveryNoteForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = " select c.scansondeliverynote " +
                           "from customer c " +
                           "where c.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // -1 marks a missing customer or a handled error; otherwise the stored value is
            // returned as is.
            if (!rs.next())
                return -1;

            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        boolean res = false;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            sqlStatement = "  SELECT CUSTOMER_ID " +
                           "FROM CUSTOMERDELIVERYDAY CD " +
                           "WHERE CD.TYPEOFMERCHADISE = 2 " +
                           "  and cd.customer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return false;

            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return res;
    }

    @Override
    public void updateCustomerEdiMethod(long customer_id, int value) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update customer set edimethod = ? where customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, customer_id);

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getAllCustomersForPosExport(Language lang) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int idx = 1;
        ArrayList result = null;
        try {
            sqlStatement = "select c.customer_id, c.customernumber, c.phoneno, c.legalname, \n" +
                           "       c.exportdatefin, c.dateactive, c.dateinactive, c.remark, \n" +
                           "       c.mailaddress_id, \n" +
                           "       cbi.district, cbi.statementflagcode, \n" +
                           "       cbi.paymentterms_id, (select pyd.description from paymentterms_desc pyd where pyd.paymentterms_id = cbi.paymentterms_id and pyd.language_id = ?), \n" +
                           "       c.country_id, country.code, \n" +
                           "       c.defaultbusinessunit_id, bu.code, plant.plant_id, plant.code, plant.name \n" +
                           "from customer c, customerbillinginfo cbi, businessunit bu, plant, country \n" +
                           "where c.customer_id = cbi.customer_id AND \n" +
                           "      c.defaultbusinessunit_id = bu.businessunit_id AND \n" +
                           "      c.country_id = country.country_id AND \n" +
                           "      bu.plant_id = plant.plant_id and \n" +
                           "      (nvl(c.exportdatefin, to_date('01/01/0001','dd/mm/yyyy')) = " +
                           "to_date('01/01/0001','dd/mm/yyyy') or (c.exportdatefin is not null and c.exportdatefin < cbi.timestamp)) AND \n" +

                           "      c.dateinactive >= ? \n";
            sqlStatement += "order by c.customernumber ";
       stmt = con.prepareStatement(sqlStatement);
       idx = 1;
       stmt.setLong(idx++, lang.getID());
       // The cut-off date is today's date from the server's default time zone, compared against
       // dateinactive with >=, so a customer going inactive today is still exported.
       stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
       Customer cust = null;
       result = new ArrayList();
       rs = stmt.executeQuery();
       while (rs.next()) {
           idx = 1;
           cust = new Customer(rs.getLong(idx++));
           cust.setNumber(rs.getLong(idx++));
           cust.setPhoneNo(rs.getString(idx++));
           cust.setLegalName(rs.getString(idx++));
           cust.setExportDateFin(rs.getTimestamp(idx++));
           cust.setDateActive(rs.getDate(idx++));
           cust.setDateInactive(rs.getDate(idx++));
           cust.setRemark(rs.getString(idx++));
           cust.setMailAddress(new Address(rs.getLong(idx++)));
           genericLoadInfo(cust.getMailAddress());
           cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID()));
           cust.getCustomerBillingInfo().setDistrict(rs.getInt(idx++));
           cust.getCustomerBillingInfo().setStatementFlagCode(rs.getInt(idx++));
           cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
           cust.getCustomerBillingInfo().getPaymentTerms().addDescription(new DescriptionObject('X', lang, rs.getString(idx++)));

           cust.setCountry(new Country(rs.getLong(idx++)));
           cust.getCountry().setCode(rs.getString(idx++));
           cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
           cust.getDefaultBU().setCode(rs.getString(idx++));
           cust.getDefaultBU().setPlant(new Plant(rs.getLong(idx++)));
           cust.getDefaultBU().getPlant().setCode(rs.getString(idx++));
           cust.getDefaultBU().getPlant().setName(rs.getString(idx++));

           result.add(cust);
       }
        } catch (Exception e) {
            // On error the partly filled list is dropped and null is returned.
            result = null;
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void updateCustomerForPosExport(long custID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = this.getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement = "UPDATE CUSTOMER SET " +
                                  "EXPORTDATEFIN = ?, " +
                                  "SYSTEMUSER_ID = ?, " +
                                  "TIMESTAMP = ?  " +
                                  "WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // The same timestamp goes into EXPORTDATEFIN and TIMESTAMP, so a later change to
            // billing info (cbi.timestamp) is what makes the customer eligible for the POS export
            // again.
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, custID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        String sqlStatement = null;
        try {
            // Type 1 counts customers billed to this debtor, excluding the debtor itself, that
            // have no EDI info; type 2 counts billing records paid by this customer that have no
            // EDI info; type 3 counts all customers of the debtor except itself. Any other type
            // returns -1.
            if (type == 1) { // DebtorOtherCustomer
                sqlStatement = "SELECT count(C.CUSTOMER_ID)\n" +
                        "  from CUSTOMER C " +
                        " where C.DEBTOR_ID = ? and c.customer_id != c.debtor_id " +
                        "   and not exists (SELECT cei.CUSTOMER_ID " +
                        "          FROM CUSTOMEREDIINFO cei " +
                        "          WHERE C.CUSTOMER_ID = CEI.CUSTOMER_ID) ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                // A count query always returns one row, so this only guards an unexpected empty
                // result.
                if (!rs.next())
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

                return rs.getInt(1);
            } else if (type == 2) { // PayByCustomer_id
                sqlStatement = "select count(*) from customerbillinginfo cbi where cbi.paybycustomer_link_id = ? and" +
                           "       not exists (SELECT cei.CUSTOMER_ID " +
                           "          FROM CUSTOMEREDIINFO cei " +
                           "          WHERE Cbi.CUSTOMER_ID = CEI.CUSTOMER_ID)";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (!rs.next())
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

                return rs.getInt(1);
            } else if (type == 3) {
                sqlStatement = "SELECT count(C.CUSTOMER_ID) from CUSTOMER C " +
                               " where C.DEBTOR_ID = ? and C.customer_id != C.debtor_id";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, id);
                rs = stmt.executeQuery();
                if (!rs.next())
                    throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));

                return rs.getInt(1);
            } else {
                return -1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after a handled exception, so -1 also signals a failure.
        return -1;
    }

    @Override
    public Customer getCustomerAndCurrencyByCustomerNumber(long customerNumber) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        try {
            String sqlStatement = " select c.customer_id " +
                                  "from customer c " +
                                  "where c.customernumber = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerNumber);
            rs = stmt.executeQuery();
            // Only the first matching row is used; with no match null is returned.
            if (rs.next()) {
                cust = new Customer(rs.getLong(1));
                loadInfo(cust);
                // The currency is loaded only after loadInfo has set it on the customer.
                genericLoadInfo(cust.getCurrency());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return cust;
    }
}
