package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CustomerCreditHistory;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer
extends PersistenceDelegate<Customer>
implements IPDCustomer {

    protected final String TABLE_FIELDS_INI;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
    
    @Override
    public boolean existsInvBUForCustButNotDebtor(long customerID, long debtorID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        
        // True when the customer has consolidated invoicing and uses an invoice business unit that
        // the debtor neither has in its own activities nor as its default business unit. The first
        // parameter is the customer; the other three are all the debtor.
        String sqlStatement =
                " select count(1) "
                + " from customer cu, customeractivities cca "
                + " where cu.customer_id = cca.customer_id and cu.customer_id = ? "
                + " and 'Y' = (select cbi.consolidatedinvoice "
                + "            from customerbillinginfo cbi "
                + "            where cbi.customer_id = ?) "
                + " and cca.invoicebusinessunit_id not in "
                + "(select dca.invoicebusinessunit_id "
                + "  from customer deb, customeractivities dca "
                + "  where deb.customer_id = dca.customer_id and deb.customer_id = ?) "
                + " and cca.invoicebusinessunit_id != (select deb.defaultbusinessunit_id "
                + "  from customer deb where deb.customer_id = ?) ";

        
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, debtorID);
            stmt.setLong(3, debtorID);
            stmt.setLong(4, debtorID);

            rs = stmt.executeQuery();
            // A count query always returns one row; any count above zero means such a business
            // unit exists.
            if (rs.next()) {
                result = rs.getLong(1) > 0;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public ArrayList getCustomerInfoForCFD(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList customerInfo = null;
        
        try {
            String sqlStatement =
                    " select c.customernumber, c.name, \n"
                    + "       c.defaultbusinessunit_id, \n"
                    + "       c.phoneno, \n"
                    + "       c.debtor_id, \n"
                    + "       cu.currency_id, cu.code, cu.description, cu.exchangerate, cu.decimals, cu.invoiceamountdecimals \n"
                    + "  from customer c, currency cu \n"
                    + " where c.customer_id = ? \n"
                    + "   and c.currency_id = cu.currency_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();
            // A missing customer or currency row raises no-data, which the handler below turns
            // into a null return.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            // The returned list holds two entries in a fixed order: first the Customer, then the
            // debtor's credit history. Callers read them by position.
            customerInfo = new ArrayList();
            Customer cust = new Customer(id);

            int idx = 1;
            cust.setNumber(rs.getLong(idx++));
            cust.setName(rs.getString(idx++));
            cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
            cust.setPhoneNo(rs.getString(idx++));
            
            long debtor_id = rs.getLong(idx++);
            cust.setDebtor(new Debtor(debtor_id));
            // Billing info is keyed by the debtor id and then filled by genericLoad, so it
            // describes the debtor, not the customer itself.
            cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(debtor_id));
            
            Currency curr = new Currency(rs.getLong(idx++));
            cust.setCurrency(curr);
            cust.getCurrency().setCode(rs.getString(idx++));
            cust.getCurrency().setDescription(rs.getString(idx++));
            cust.getCurrency().setExchangeRate(rs.getDouble(idx++));
            cust.getCurrency().setDecimals(rs.getInt(idx++));
            cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
            
            genericLoad(cust.getDebtor().getCustomerBillingInfo());
            
            customerInfo.add(cust);
            
            CustomerCreditHistory custCreditHist = pdCustomerBillingInfo.getCustomerCreditHistory(cust.getDebtor().getID());
            customerInfo.add(custCreditHist);
        } catch (SQLException  | IllegalArgumentException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return customerInfo;
    }

    @Override
    public int getCountCustomerCostSpecificationForPLPC(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
        // Sums occurrences of the cost specification in both the product list and the weighing
        // category tables for this customer. Example: 2 product rows and 1 weighing row give 3.
        String sql = " SELECT SUM(TC.OCCURRENCES)" +
                " FROM (" +
                " SELECT COUNT(*) OCCURRENCES" +
                " FROM PRODUCTLISTPERCUSTOMER PLPC" +
                " WHERE PLPC.CUSTOMER_ID = " + customerID +
                " AND PLPC.CUSTOMERCOSTSPECIFICATION_ID = " + customerCostSpecificationID +
                " UNION" +
                " SELECT COUNT(*) OCCURRENCES" +
                " FROM WEIGHINGCATEGPERCUSTOMER WCPC" +
                " WHERE WCPC.CUSTOMER_ID = " + customerID +
                " AND WCPC.CUSTOMERCOSTSPECIFICATION_ID = " + customerCostSpecificationID +
                ") TC ";
        
        // A null or unreadable result is read as 0.
        int count = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), 0);
        return count;
    }

    @Override
    public int getCountCustomerCostSpecificationForActive(long customerID, long customerCostSpecificationID) throws ServerArchipelException {
        // Counts other active cost specifications for the customer, leaving out the given one.
        String sql = "SELECT COUNT(*) " +
                "FROM CUSTOMERCOSTSPECIFICATION CCS " +
                "WHERE CCS.ACTIVE = 'Y' " +
                "AND CCS.CUSTOMER_LINK_ID = " + customerID +
                " AND CCS.CUSTOMERCOSTSPECIFICATION_ID != " + customerCostSpecificationID;

        int count = ABSNumberUtils.toInt(selectOneColumnGeneric(sql), 0);
        return count;
    }

    @Override
    public String getCsvFileSeparatorByCustomerNo(long customernumber) throws ServerArchipelException {
        String csvFileSeparator = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = " select c.csvFileSeparator from customer c where c.customernumber=?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customernumber);
            rs = stmt.executeQuery();
            // Customer number is looked up here, not customer id; with no match the result is
            // null.
            if (rs.next()) {
                csvFileSeparator = rs.getString(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return csvFileSeparator;
    }

    @Override
    public boolean isExportDeliveryNotesToCSV(long ID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select exportdelnoteinfo from customer c where c.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, ID);

            rs = stmt.executeQuery();

            // A missing customer or any value other than Y, in either case, means no export.
            if (!rs.next()) {
                return false;
            }

            return "Y".equalsIgnoreCase(rs.getString(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1) throws ServerArchipelException {
        // Same lookup with the ordinary, non bag-contents error messages.
        return getCustomerForLCTTransaction(customerName, res1, false);
    }

    @Override
    public Customer getCustomerForLCTTransaction(String customerName, ABSResourceBundle res1,
            boolean forIssueBagContents) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Customer cust = null;
        
        try {
            String sqlStatement =
                    "SELECT C.CUSTOMERNUMBER, C.NAME,C.PAYMENTTYPE,C.SEARCHNAME,C.LEGALNAME, C.GARMENTINSURANCE, C.EDIMETHOD, C.OWNEDCONTAINER,  C.INSCANBASEDFORECAST , C.MASTERACCOUNT_ID, "
                    + " C.DEFAULTBUSINESSUNIT_ID, P.PLANTDEPARTMENT_ID, "
                    + " P.CODE, P.DESCRIPTION, "
                    + " C.USEWEARERGARMENTSBUDGET, C.ORDERINGSTOCKROOM_ID, C.DEBTOR_ID, C.COMMONCUSTOMER_ID, C.OTHERCUSTOMER_ID, C.CUSTOMERRELATED  , C.ACTIVE, C.DATEACTIVE, C.DATEINACTIVE , C.SERVICETEAM_ID ,"
                    + "(select cr.ranking from customerranking cr "
                    + " where cr.customerranking_id = C.customerranking_id) ,"// result 25 
                    + " C.CURRENCY_ID, CC.DECIMALS, CC.CODE, C.CUSTOMER_ID " // #26 , #27, #28, #29
                    + " FROM CUSTOMER C LEFT OUTER JOIN PLANTDEPARTMENT P ON C.PLANTDEPARTMENT_ID=P.PLANTDEPARTMENT_ID "
                    + " JOIN CURRENCY CC ON CC.CURRENCY_ID = C.CURRENCY_ID "
                    + " WHERE searchname = ? ";
                
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, customerName);

            int rows = 0;
            rs = stmt.executeQuery();

            // searchname must identify one customer: a second row aborts with a multiple-customers
            // message, and no row at all aborts after the loop. The message key depends on
            // forIssueBagContents.
            while (rs.next()) {
                rows++;
                if (rows > 1) {
                    throw new ServerArchipelException(forIssueBagContents ? res1.getString("msgMultipleCustomers1") : res1.getString("msgMultipleCustomers"));
                }
                // Column numbers are fixed positions in the select list above; the customer id is
                // last, at 29, so adding a column before it shifts every index after it.
                cust = new Customer(rs.getLong(29));
                cust.setNumber(rs.getLong(1));
                cust.setName(rs.getString(2));
                cust.setPaymentType(rs.getInt(3));
                cust.setSearchName(rs.getString(4));
                cust.setLegalName(rs.getString(5));

                cust.setGarmentInsurance(rs.getInt(6));
                cust.setEdiMethod(rs.getInt(7));
                cust.setOwnedContainer(rs.getInt(8));
                cust.setInscanBasedForecast("Y".equals(rs.getString(9)));

                cust.setMasterAccount(new MasterAccount(rs.getLong(10)));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(11)));

                // A null plant department comes from the left outer join; wasNull is checked right
                // after getLong because getLong returns 0 for SQL null.
                long id10 = rs.getLong(12);
                if (rs.wasNull()) {
                    cust.setPlantDepartment(null);
                } else {
                    cust.setPlantDepartment(new PlantDepartment(id10));
                    cust.getPlantDepartment().setCode(rs.getString(13));
                    cust.getPlantDepartment().setDescription(rs.getString(14));
                }

                cust.setWearerGarmentsBudget("Y".equals(rs.getString(15)));
                long idStockroom = rs.getLong(16);
                if (!rs.wasNull()) {
                    cust.setOrderingStockRoom(new StockRoom(idStockroom));
                } else {
                    cust.setOrderingStockRoom(null);
                }

                // Debtor, common customer, other customer and service team are set only when the
                // column is not null, otherwise they stay as the new Customer leaves them.
                long idDebtor = rs.getLong(17);
                if (!rs.wasNull()) {
                    cust.setDebtor(new Debtor(idDebtor));
                }
                
                long idCommonCust = rs.getLong(18);
                if (!rs.wasNull()) {
                    cust.setCommonCustomer(new Customer(idCommonCust));
                }

                long idOtherCust = rs.getLong(19);
                if (!rs.wasNull()) {
                    cust.setOtherCustomer(new Customer(idOtherCust));
                }

                cust.setCustomerRelated(rs.getInt(20));
                cust.setActive("Y".equalsIgnoreCase(rs.getString(21)));
                cust.setDateActive(rs.getDate(22));
                cust.setDateInactive(rs.getDate(23));
                
                long idServiceTeam = rs.getLong(24);
                if (!rs.wasNull()) {
                    cust.setServiceTeam(new ServiceTeam(idServiceTeam));
                }

                // The ranking is carried on a placeholder object with id -1; only its ranking text
                // comes from the database.
                CustomerRanking cr = new CustomerRanking(-1L);
                cr.setRanking(rs.getString(25));
                
                cust.setCustomerRanking(cr);
                
                cust.setCurrency(new Currency(rs.getLong(26)));
                cust.getCurrency().setDecimals(rs.getInt(27));
                cust.getCurrency().setCode(rs.getString(28));                
            }

            if (rows == 0) {
                throw new ServerArchipelException(forIssueBagContents ? res1.getString("msgCustomerNotFound1") : res1.getString("msgCustomerNotFound"));
            }

            return cust;
        } catch (SQLException | IllegalArgumentException | ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Throws if another customer already holds the CRM number, naming that customer's number and
     * name in the message.
     */
    private void checkCRMNumber(long exceptThisID, String crmNo) throws ServerArchipelException {
        DTONumber dto = getCustomerForCrmNumber(exceptThisID, crmNo); 
        if (dto != null) {
            throw new ServerArchipelException(getResourceBundle().getString("CRMAlreadyExists") + " " + dto.getNumber() + " " + dto.getName());
        }
    }
    
    @Override
    public DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTONumber dto = null;
        
        try {
            // The customer's own id is excluded so saving an existing customer with an unchanged
            // CRM number does not clash with itself. Only the first match is returned.
            String sqlStatement =
                    "select c.customer_id, c.customernumber, c.name "
                    + "  from customer c "
                    + " where c.customer_id <> ? "
                    + "   and c.crmcustomernumber = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, exceptThisID);
            stmt.setString(2, crmNo);

            rs = stmt.executeQuery();
            if (rs.next()) {
                dto = new DTONumber(rs.getLong(1), rs.getLong(2), rs.getString(3));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return dto;
    }

    @Override
    public long getHighstCustNoForInternalBU(long internalBUID, long exceptCustNo) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            // nvl makes an empty set yield -1, so -1 means no other customer number exists in that
            // internal business unit; the given number is left out of the maximum.
            String sqlStatement =
                    "select nvl(max(c.customernumber), -1) "
                    + "  from customer c "
                    + " where c.internalbusinessunit_id = ? "
                    + "   and c.customernumber <> ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, internalBUID);
            stmt.setLong(2, exceptCustNo);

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
    public PersistentObject getCustomerInfoForCostCenter(long id) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        Customer customer = new Customer(id);
        ResultSet rs = null;

        try {
            conn = Transaction.getConnection();
            // The invoice address falls back to the debtor's: each coalesce takes the customer's
            // own value first, then the debtor's, so a customer without an address inherits it
            // field by field.
            String sqlString =
                    TABLE_FIELDS_INI +
                    "      ,coalesce(c.invoiceaddress_id,d.invoiceaddress_id), " +
                    "\t\t\t\tcoalesce(CIA.street, DIA.street), " +
                    "       coalesce(CIA.street2, DIA.street2), " +
                    "       coalesce(CIA.zipcode, DIA.zipcode), " +
                    "       coalesce(CIA.city, DIA.city), " +
                    "       coalesce(CIA.state, DIA.state), " +
                    "       coalesce(CIA.county, DIA.county), " +
                    "       coalesce(CIA.housenumber, DIA.housenumber), " +
                    "       coalesce(CIA.housenumberext, dIA.housenumberext) " +
                    "  from customer c " +
                    "  left outer join address CIA on c.invoiceaddress_id = cia.address_id, " +
                    " customer d " +
                    "  left outer join address DIA on d.invoiceaddress_id = dia.address_id, " +
                    " CUSTOMER ma " +
                    " where c.customer_id = ? " +
                    "   and c.debtor_id = d.customer_id " +
                    "   and c.masteraccount_id = ma.customer_id ";

            stmt = conn.prepareStatement(sqlString);
            int index = 1;
            stmt.setLong(index, customer.getID());

            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An empty result is turned into an SQLException carrying the no-data code so it
                // goes through the same handler as other SQL failures; the caller still gets the
                // customer holding only its id.
                throw new SQLException("", "",ExceptionHandlerServer.NO_DATA_FOUND);
            }
            
            // readDataIntoObject returns the next unread column index, so the eight
            // invoice-address columns are read from there in the order the select lists them after
            // TABLE_FIELDS_INI.
            int idx = readDataIntoObject(rs, customer, 1, true);
            long idInvoiceAddress = rs.getLong(idx++);
            if (!rs.wasNull()) {
                Address address = new Address(idInvoiceAddress);
                customer.setInvoiceAddress(address);
                customer.getInvoiceAddress().setStreet(rs.getString(idx++));
                customer.getInvoiceAddress().setStreet2(rs.getString(idx++));
                customer.getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
                customer.getInvoiceAddress().setCity(rs.getString(idx++));
                customer.getInvoiceAddress().setState(rs.getString(idx++));
                customer.getInvoiceAddress().setCounty(rs.getString(idx++));
                customer.getInvoiceAddress().setHouseNr(rs.getLong(idx++));
                customer.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
            } else {
                idx++;
                idx++;
                idx++;
                idx++;
                idx++;
                idx++;
                idx++;
                idx++;
            }
            
        } catch (IllegalArgumentException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        
        return customer;
    }

    @Override
    public boolean existCOGItemsInCirculation(long customerID, long debtorID, long masterAccountID,
            long commonCustomerID, long otherCustomerID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        // Customer and debtor are always bound; each of the other three ids is added only when
        // positive, so the placeholder count must match the binds below exactly. Example: master
        // account 7, common 0, other 3 gives four placeholders.
        int noParam = 2;
        if (masterAccountID > 0) noParam++;
        if (commonCustomerID > 0) noParam++;
        if (otherCustomerID > 0) noParam++;
        
        try {
            String sqlStatement =
                    " select 1"
                  + " from uniqueitem ui "
                  + " where  ui.relatedcustomer_id in (" + getParams(noParam) + 
                    ")";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, debtorID);
            // Bind order follows the same conditions as the placeholder count; changing one
            // without the other breaks the parameter binding.
            if (masterAccountID > 0) stmt.setLong(index++, masterAccountID);
            if (commonCustomerID > 0) stmt.setLong(index++, commonCustomerID);
            if (otherCustomerID > 0) stmt.setLong(index++, otherCustomerID);
            
            rs = stmt.executeQuery();

            // Any single matching item is enough, so only the presence of a first row is checked.
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }
}
