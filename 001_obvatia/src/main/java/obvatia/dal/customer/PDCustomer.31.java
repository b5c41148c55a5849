package obvatia.dal.customer;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
@SuppressWarnings("unchecked")
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer
{
  private HelperService helperService;

  /**
   * Finds customers in a cluster
   * 
   * @param proxyPL = Progress listener
   * @param incomingCustomerIDs = IDs of customers to leave out of the result
   * @param clusterID = ID of the cluster we want the customers from
   * @param invoiceDate = Cutoffdate of the transaction
   * @param currentBU_ID = Business unit
   * @return ArrayList with the customer IDs found, null if none
   * @throws ServerArchipelException
   */
  public ArrayList getCustomerInACluster(ProxyCallbackProgressListener proxyPL,
      ArrayList incomingCustomerIDs, long clusterID, Date invoiceDate, long currentBU_ID)
      throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ArrayList custnotInvoiced = null;
    ResultSet rs = null;
    try
    {
      int nr = 0;
      String sqlStatement = "select cu.customer_id, cu.customernumber, cu.name, bu.code\n" +
          "  from customer cu, customerspercluster cc, businessunit bu, customeractivities cua \n" +
          " where cu.customer_id = cc.customer_id \n" + "   and cu.defaultbusinessunit_id = bu.businessunit_id\n"
          + "   and cc.cluster_id = ? "
          + "   and cu.dateactive < ? "
          + "   and bu.businessunit_id = ? "
          + "   and cua.customer_id = cu.customer_id "
          + "   and cua.invoicebusinessunit_id = ? " + " and cua.cutoffdate <= ? ";

      if ((incomingCustomerIDs != null) && (!incomingCustomerIDs.isEmpty()))
      {
        String sqlWithIn = null;
        int k = 0;
        int j = 0;
        Iterator idsForCount = incomingCustomerIDs.iterator();
        Iterator idsForBinding = incomingCustomerIDs.iterator();

        sqlWithIn = sqlStatement;
        StringBuilder builder = new StringBuilder ();
        
        ABSStringUtils.concatenateStringsToStringBuilder (builder, new String [] { sqlWithIn });
        // the excluded IDs are split into "not in" lists of at most 900 bind variables each
        for (k = 0; k <= incomingCustomerIDs.size() / 900; k++)
        {
          if (!idsForCount.hasNext())
          {
            break;
          }
          // This call consumes the first ID of the list; the inner loop therefore starts at j = 1
          // so that a list never holds more than 900 placeholders.
          idsForCount.next();
          ABSStringUtils.concatenateStringsToStringBuilder (builder, new String [] { " and cu.customer_id not in (? " });
          for (j = 1; idsForCount.hasNext() && j < 900; j++)
          {
            idsForCount.next();
            ABSStringUtils.concatenateStringsToStringBuilder (builder, new String [] { ",? " });
          }
          ABSStringUtils.concatenateStringsToStringBuilder (builder, new String [] { " ) " });
          if (logger.isDebugEnabled())
          {
            logger.debug("sqlStatement = " + builder.toString ());
          }
        }
        sqlWithIn = builder.toString ();
        stmt = con.prepareStatement(sqlWithIn);

        stmt.setLong(1, clusterID);
        stmt.setDate(2, invoiceDate);
        stmt.setLong(3, currentBU_ID);
        // The business unit is bound twice because the query compares it both to the customer's
        // default unit and to the invoicing unit in customeractivities.
        stmt.setLong(4, currentBU_ID);
        stmt.setDate(5, invoiceDate);

        // The ID placeholders follow the five fixed parameters. They must be bound in the same
        // order and in the same groups of 900 as the loop above created them, so both loops walk
        // the same list with their own iterators.
        int i = 6;
        for (k = 0; k <= incomingCustomerIDs.size() / 900; k++)
        {
          for (j = 0; idsForBinding.hasNext() && j < 900; j++)
          {
            long customerID = ((Long) idsForBinding.next()).longValue();
            if (logger.isDebugEnabled())
            {
              logger.debug("customerID = "+i+" "+customerID);
            }
            stmt.setLong(i, customerID);
            i++;
          }
        }

        rs = stmt.executeQuery();
      }
      else
      {
        stmt = con.prepareStatement(sqlStatement);

        stmt.setLong(1, clusterID);
        stmt.setDate(2, invoiceDate);
        stmt.setLong(3, currentBU_ID);
        stmt.setLong(4, currentBU_ID);
        stmt.setDate(5, invoiceDate);

        rs = stmt.executeQuery();
      }

      while (rs.next())
      {
        long custId = rs.getLong(1);

        // The list is created on the first row, so the method returns null when the query finds
        // nothing. It returns an empty list when every row found is filtered out below.
        if (custnotInvoiced == null)
        {
          custnotInvoiced = new ArrayList();
        }
        String buCode = rs.getString(4);
        // Rows whose business unit code passes isBUCodeFromLST are left out of both the result and
        // the count.
        if (!ABSSystemUtils.isBUCodeFromLST(buCode))
        {
          custnotInvoiced.add(Long.valueOf(custId));
          proxyPL.setMessage(ABSStringUtils.LeftPadAndTrim(String.valueOf(custId), 20, ' ') +
              ABSStringUtils.LeftPadAndTrim(String.valueOf(rs.getLong(2)), 20, ' '));
          nr++;
        }
      }

      // nr counts only the customers that were added to the list, not every row the query
      // returned.
      proxyPL.setMessage("Number of customers updated  " + nr);
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return custnotInvoiced;
  }

  /**
   * This method retrieves the extraname 1 for the given customer id
   * 
   * @param customerId
   * @return extraname1
   * @throws ServerArchipelException
   */
  public String getExtraname1ByCustomerId(long customerId) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    String extraname1 = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer c = null;
    try
    {
      String sqlStatement = " select c.extraname1 from customer c where c.customer_id=?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerId);
      rs = stmt.executeQuery();

      // Only the first row is read. A missing customer gives null.
      if (rs.next())
      {
        extraname1 = rs.getString(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return extraname1;
  }

  /**
   * Updates the sales person of the products of the customers selected by zip code
   * 
   * @param selectZIPCode = 1 to match the full zip code, otherwise the zip code is matched as a prefix
   * @param zipCode = It can be the full or part of the zipcode
   * @param selectReplace = 2 to replace only the current sales person, otherwise all sales persons
   * @param currentSalesPersonID = Current sales person ID (used only when selectReplace is 2)
   * @param currentPerson
   * @param newSalesPersonID = New sales person ID
   * @param newPerson
   * @return the ArrayList result with the sales person info
   * @throws ServerArchipelException
   */
  public ArrayList updateSalesPerson(int selectZIPCode, String zipCode, int selectReplace, long currentSalesPersonID,
      String currentPerson, long newSalesPersonID, String newPerson) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList result = new ArrayList();

    String line = "";
    String plpcIDs = "";

    try
    {
      // The result column positions matter: the report line below reads column 11 (OLDEMP) and the
      // update reads column 10 (the PRODUCTLISTPERCUSTOMER IDs).
      String sqlStatement = "SELECT CU.CUSTOMERNUMBER, CU.NAME, A.ZIPCODE, "
          + "(SELECT AC.CODE FROM ACTIVITY AC WHERE AC.ACTIVITY_ID = CA.ACTIVITY_ID) \"ACTIVITY\", "
          + "PG.CODE \"PRODUCTGROUP\","
          + "PR.CODE \"PRODUCT\", "
          + "(SELECT SD.CODE FROM SIZEDEFINITION SD WHERE SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID) \"SIZE\", "
          + "(SELECT FM.CODE FROM FINISHINGMETHOD FM WHERE FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) \"FM\", "
          +
          " PLPC.SALESEMPLOYEE_ID, PLPC.PRODUCTLISTPERCUSTOMER_ID, (SELECT RPAD(TO_CHAR(E.EMPLOYEENUMBER),5,' ') || RPAD(E.SEARCHNAME,10,' ') FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = PLPC.SALESEMPLOYEE_ID) \"OLDEMP\" "
          + "FROM CUSTOMER CU, ADDRESS A, CUSTOMERACTIVITIES CA, "
          +
          " PRODUCTGROUPPERCUSTOMER PGC, PRODUCTGROUP PG, " +
          " PRODUCTLISTPERCUSTOMER PLPC, PRODUCT PR " + "WHERE CU.VISITADDRESS_ID = A.ADDRESS_ID ";
      // The SQL fragments must be appended in the same order as the parameters are bound further
      // down. Both blocks use the same two flags to decide this.
      if (selectZIPCode == 1)
      {
        // select the postal code by typing the full code
        sqlStatement += "AND A.ZIPCODE = ? ";
      }
      else
      {
        // select the postal code by typing the initial part
        sqlStatement += "AND A.ZIPCODE LIKE ? ";
      }
      sqlStatement += "AND CA.CUSTOMER_ID = CU.CUSTOMER_ID "
          + "AND (CU.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?) "
          + "AND PGC.CUSTOMER_ID = CU.CUSTOMER_ID " + "AND PG.PRODUCTGROUP_ID = PGC.PRODUCTGROUP_ID "
          + "AND PG.ACTIVITY_ID = CA.ACTIVITY_ID " + "AND PR.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID "
          + "AND PLPC.CUSTOMER_ID = CU.CUSTOMER_ID " + "AND PLPC.PRODUCT_ID = PR.PRODUCT_ID "
          + "AND PLPC.DATEINACTIVE > SYSDATE ";
      if (selectReplace == 2)
      {
        sqlStatement += " AND PLPC.SALESEMPLOYEE_ID = ? ";
      }
      sqlStatement += " ORDER BY CU.CUSTOMERNUMBER,\"ACTIVITY\", PG.CODE, \"PRODUCT\", \"SIZE\",\"FM\" ";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      if (selectZIPCode == 1)
      {
        // select the zip code by typing the full code
        stmt.setString(index++, zipCode);
      }
      else
      {
        // select the zip code by typing the initial part
        stmt.setString(index++, zipCode + "%");
      }
      // The current business unit fills both sides of the OR between the default unit and the
      // processing unit.
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      if (selectReplace == 2)
      {
        // we replace only the given current sales person
        stmt.setLong(index++, currentSalesPersonID);
      }

      rs = stmt.executeQuery();
      StringBuilder builder = new StringBuilder ();
      // plpcIDs is still empty at this point, so the builder starts empty. Every row then adds its
      // ID followed by ", ".
      ABSStringUtils.concatenateStringsToStringBuilder (builder, new String [] { plpcIDs });
      while (rs.next())
      {
        line = ABSStringUtils.rightPad(rs.getString(1), 9, ' ') + ABSStringUtils.rightPad(rs.getString(2), 20, ' ') +
            ABSStringUtils.rightPad(rs.getString(3), 15, ' ') + ABSStringUtils.rightPad(rs.getString(11), 15, ' ') +
            ABSStringUtils.rightPad(rs.getString(4), 8, ' ') + ABSStringUtils.rightPad(rs.getString(5), 10, ' ') +
            ABSStringUtils.rightPad(rs.getString(6), 15, ' ') + ABSStringUtils.rightPad(rs.getString(7), 4, ' ') +
            ABSStringUtils.rightPad(rs.getString(8), 4, ' ');
        result.add(line);
        ABSStringUtils.concatenateStringsToStringBuilder (builder, new String [] { rs.getString(10), ", " });
      }

      plpcIDs = builder.toString ();
      // A length greater than 2 means at least one row was collected. The substring removes the
      // trailing ", ". For example, "5, 7, " becomes "( 5, 7 )".
      if (plpcIDs.length() > 2)
      {
        plpcIDs = "( " + plpcIDs.substring(0, plpcIDs.length() - 2) + " )";
        // The IN list is built from ID values read back from the database, not from caller input.
        // Every matched product row gets the new sales person and the current time as its
        // timestamp.
        String sqlUpdate =
            "UPDATE PRODUCTLISTPERCUSTOMER PLPC SET PLPC.SALESEMPLOYEE_ID = ?, PLPC.TIMESTAMP = ? WHERE PLPC.PRODUCTLISTPERCUSTOMER_ID IN "
                + plpcIDs;
        // The select statement is closed before stmt is reused for the update. The finally block
        // closes only the last statement.
        DbUtils.close(stmt);
        stmt = con.prepareStatement(sqlUpdate);
        stmt.setLong(1, newSalesPersonID);
        stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        stmt.executeUpdate();
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      try
      {
        DbUtils.close(rs, stmt);
      }
      catch (Exception ex)
      {
        ExceptionHandlerServer.handle(ex);
      }
    }

    return result;
  }

  /**
   * This method returns a list of customers for which the user can change the product alternative. The selection
   * criterion are
   * ID: current customer
   * Top level: Same Debtor as current customer
   * Sold to: Same as Deliver to of current customer, same sold to for other deliver to
   * customers of main, other or common. Over the BU
   * Common: Same common customer
   * Other: Same other customer
   * 
   * @param customerID
   * @param selectionType
   * @return customers as ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList getCustomersForProductConversion(long customerID, int selectionType) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList data = null;
    try
    {
      String sqlStatement = "SELECT c.customer_id, c.customernumber, c.name, c.contractusage \n"
          + "FROM customer c \n" + "WHERE ";
      String sqlWhere = "";
      // Any selectionType other than 1 to 4 falls back to the customer itself, and in that case
      // the active flag is not checked.
      switch (selectionType)
      {
        case 1:
          // top level
          sqlWhere = " c.debtor_id = ? AND c.active = 'Y' ";
          break;
        case 2:
          // sold to
          sqlWhere = " c.masteraccount_id = ? AND c.masteraccount in (?, ?) AND c.active = 'Y' ";
          break;
        case 3:
          // common
          sqlWhere = " c.commoncustomer_id = ? AND c.active = 'Y' ";
          break;
        case 4:
          // other
          sqlWhere = " c.othercustomer_id = ? AND c.active = 'Y' ";
          break;

        default:
          sqlWhere = " c.customer_id = ? ";
          break;
      }
      sqlStatement += sqlWhere + " ORDER BY c.customernumber ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      Customer c = null;
      stmt.setLong(idx++, customerID);
      // Only the "sold to" case has the two extra placeholders for the masteraccount values 2 and
      // 3. The order of the bindings must follow the WHERE text.
      if (selectionType == 2)
      {
        stmt.setInt(idx++, 2);
        stmt.setInt(idx++, 3);
      }

      rs = stmt.executeQuery();
      // The fetch size is only used as the initial capacity, so the list still grows past it.
      data = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        idx = 1;
        c = new Customer(rs.getLong(idx++), rs.getLong(idx++));
        c.setName(rs.getString(idx++));
        c.setContractUsage(rs.getInt(idx++));
        data.add(c);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return data;
  }

  /**
   * Get the country ID by ID of customer
   * 
   * @param customerID
   * @return the country ID, 0 if the customer is not found
   * @throws ServerArchipelException
   */
  public long getCountryIDForCustomerID(long customerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    long countryID = 0L;
    try
    {
      String sqlStatement = "SELECT COUNTRY_ID FROM CUSTOMER " + "WHERE CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        countryID = rs.getLong(1);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return countryID;
  }

  /**
   * This method retrieves a list of delivery-to customers for a 'debtor or pay by' customer. If the boolean argument
   * allBu is true, then returns the delivery-to customers for
   * all BUs, otherwise returns the customers only for the current BU
   * 
   * @param customerID
   * @param allBu
   * @return ArrayList
   * @throws ServerArchipelException
   */
  public ArrayList getDeltoCustomersForDebtorOrPayBy(long customerID, boolean allBu) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      String sqlStatement =
          " select c.customer_id,\n" + "       c.customernumber,\n" + "       c.name,\n" +
              "       a.street, a.zipcode, a.city, \n" + "       c.systemuser_id,\n" + "       c.timestamp,\n" +
              "       bu.code, bu.description,\n" + "       billTo.Customernumber, billTo.Name,\n" +
              "       p.code, p.name\n" + "  from customer c, businessunit bu, customerbillinginfo cbi, customer_link billTo, plant p, "
              + "       address a \n"
              + " where c.customer_id <> ? \n"
              + "   and c.defaultbusinessunit_id = bu.businessunit_id\n"
              + "   and bu.plant_id = p.plant_id\n"
              + "   and c.debtor_id = billTo.Customer_Link_Id\n"
              + "   and cbi.customer_id = billTo.Customer_Link_Id\n"
              + "   and (cbi.paybycustomer_link_id = ? OR cbi.customer_id = ?) "
              + "   and a.address_id = c.visitaddress_id \n " + (!allBu ? " and c.defaultbusinessunit_id = ? " : " ")
              + " order by c.customernumber ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The same ID is bound three times: once to exclude the customer itself, and once for each
      // side of the pay-by/debtor OR.
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, customerID);
      if (!allBu)
      {
        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
      }

      rs = stmt.executeQuery();
      ArrayList result = new ArrayList(rs.getFetchSize());
      while (rs.next())
      {
        idx = 1;
        DTOCustomer cust = new DTOCustomer(rs.getLong(idx++));
        cust.setNumber(rs.getLong(idx++));
        cust.setName(rs.getString(idx++));
        cust.setDeliveryAddress(rs.getString(idx++));
        cust.setZipCode(rs.getString(idx++));
        cust.setCity(rs.getString(idx++));
        cust.setSystemUserID(rs.getLong(idx++));
        cust.setTimestamp(rs.getTimestamp(idx++));
        cust.setDefaultBUcode(rs.getString(idx++));
        cust.setDefaultBUdescription(rs.getString(idx++));
        cust.setDebtor(rs.getLong(idx++));
        cust.setDebtorName(rs.getString(idx++));
        cust.setDefaultBUPlantCode(rs.getString(idx++));
        cust.setDefaultBUPlantName(rs.getString(idx++));

        result.add(cust);
      }

      return result;
    }
    catch (Exception e)
    {
      // If the handler returns instead of throwing, the caller receives null rather than an empty
      // list.
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Checks the RESTRICTONMAPRODUCTS flag of the customer
   * 
   * @param customerID
   * @return true if the flag is "Y"
   * @throws ServerArchipelException
   */
  public boolean isRestrictOnMAProducts(long customerID) throws ServerArchipelException
  {
    String[] colNames = { "CUSTOMER_ID" };
    Object[] colValues = { Long.valueOf(customerID) };
    Object result =
        helperService.getObjectByCode("CUSTOMER", "RESTRICTONMAPRODUCTS", 1, colNames, colValues);
    // The result is read with toString, so a null from getObjectByCode throws here. The method
    // only returns true for an exact "Y".
    return "Y".equals(result.toString());
  }

  /**
   * Returns the bill to customer for the delivery to
   * 
   * @param delToCustomerID
   * @return the bill to customer ID, -1 if the customer is not found
   */
  public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // -1 marks a customer that was not found. A customer that exists but has a null DEBTOR_ID
    // returns 0, because getLong reads SQL NULL as 0.
    long billToCustomerID = -1;
    try
    {
      String sqlStatement = "SELECT DEBTOR_ID FROM CUSTOMER WHERE CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, delToCustomerID);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        billToCustomerID = rs.getLong(1);
      }

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return billToCustomerID;
  }

  /**
   * Retrieves the address of the given customer, having the given address type (prefix of the customer's
   * ADDRESS_ID column, e.g. VISIT).
   * 
   * @param customerID
   * @param addressType
   * @return the address, empty if the customer is not found
   * @throws ServerArchipelException
   */
  public Address getAddressForCustomer(long customerID, String addressType) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Address address = new Address();
    try
    {
      // addressType becomes part of a column name, so only identifier characters are allowed
      if (addressType != null && !addressType.matches("[A-Za-z0-9_]*"))
      {
        throw new IllegalArgumentException("Invalid address type: " + addressType);
      }
      String sqlStatement =
          "select A.STREET, A.ZIPCODE, A.CITY, A.STATE, A.COUNTY, A.STREET2, A.HOUSENUMBER, A.HOUSENUMBEREXT "
              + "  from CUSTOMER C, " + "\t\t\t\tADDRESS A " + " where C." + addressType + "ADDRESS_ID = A.ADDRESS_ID " +
              "   and C.CUSTOMER_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();

      // If no row is found, the Address object created above is returned unchanged instead of
      // null.
      if (rs.next())
      {
        int idx = 1;
        address.setStreet(rs.getString(idx++));
        address.setZipCodeNotNull(rs.getString(idx++));
        address.setCity(rs.getString(idx++));
        address.setState(rs.getString(idx++));
        address.setCounty(rs.getString(idx++));
        address.setStreet2(rs.getString(idx++));
        address.setHouseNr(rs.getLong(idx++));
        address.setHouseNrExt(rs.getString(idx));
      }
    }

    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return address;
  }
}
