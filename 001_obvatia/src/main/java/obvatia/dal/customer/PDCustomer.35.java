package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public ArrayList getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmtLoadAll = null;
    ResultSet rs = null;
    try {
      String sqlStatement
              = "select c.customer_id, c.customernumber, c.name, c.searchname, c.systemuser_id "
              + "from customer c "
              + "where c.siccode_id = ?";
      stmtLoadAll = con.prepareStatement(sqlStatement);
      stmtLoadAll.setLong(1, sicCodeID);
      rs = stmtLoadAll.executeQuery();
      ArrayList customers = new ArrayList();
      int idx = 1;
      while (rs.next()) {
        idx = 1;
        Customer c = new Customer(rs.getLong(idx++));
        c.setNumber(rs.getLong(idx++));
        c.setName(rs.getString(idx++));
        c.setSearchName(rs.getString(idx++));
        c.setSystemUserID(rs.getLong(idx++));
        customers.add(c);
      }
      return customers;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      try {
        // The statement is closed before the result set, and errors while closing are handled here
        // so they don't hide the method's return value.
        if (stmtLoadAll != null) {
          stmtLoadAll.close();
        }
        DbUtils.close(rs);
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  @Override
  public boolean isWearerGarmentBudget(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement
              = "select C.USEWEARERGARMENTSBUDGET "
              + "from CUSTOMER C "
              + "where C.CUSTOMER_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if (!rs.next()) {
        return false;
      } else {
        // Only an exact "Y" counts as true. A missing customer, a null flag or an error all give
        // false.
        return "Y".equals(rs.getString(1));
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  @Override
  public void addCustomerSpecialPriceList(long customerID) throws ServerArchipelException {
    // Makes a customer-specific price list with no general price list behind it: price type 10,
    // priority 1, active from today up to the system maximum date.
    PriceListPerCustomer plpc = new PriceListPerCustomer();
    plpc.setCustomer(new Customer(customerID));
    plpc.setPriceType((short) 10);
    plpc.setGeneralPriceList(null);
    plpc.setPriority((short) 1);
    plpc.setDateActive(new java.sql.Date(System.currentTimeMillis()));
    plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
    // Uses the transaction's connection through the generic persistence path; no commit happens
    // here.
    genericCreate(plpc);
  }

  @Override
  public ArrayList getCustomersWithSpecialScan(long batchID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int showSpecialScansAfter = 0;
    int specialScansExpiration = 0;

    // If a setting can't be read, both values fall back to 0. Then only scans older than now and
    // from after today's date are kept, so in practice nothing is returned.
    try {
      showSpecialScansAfter = systemSettingsAndModulesMgr.getIntSettingValue("SHOWSPECIALSCANSAFTER");
      specialScansExpiration = systemSettingsAndModulesMgr.getIntSettingValue("SPECIALSCANSEXPIRATION");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      showSpecialScansAfter = 0;
      specialScansExpiration = 0;
    }

    try {
      String sqlStatement
              = "select c.customer_id, c.name, c.customernumber ,"
              + " count(uri.primaryid)\n"
              + " from uniqueresidentialitem uri,customer_link c, client cl , specialscans ss\n"
              + " where uri.client_id = cl.client_id\n"
              + " and cl.customer_id = c.customer_id\n"
              + " and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?)\n"
              + " and uri.stay_id = ss.stay_id \n"
              + " and ss.stay_id != ? \n"
              + " and uri.timestamp < ? - numtodsinterval(?, 'hour')\n"
              + " and trunc(uri.timestamp) > ? - ? \n"
              + " group by c.customer_id, c.name, c.customernumber";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, batchID);
      // One stay is left out of the count; its ID comes from the cache lookup with these arguments
      // and the session locale.
      stmt.setLong(idx++, appServerCache.getStayID(5, 25, getSession().getLocale()));
      // The timestamp and date come from the application server clock, not the database clock.
      stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
      stmt.setInt(idx++, showSpecialScansAfter);
      stmt.setDate(idx++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setInt(idx++, specialScansExpiration);

      rs = stmt.executeQuery();
      ArrayList customers = new ArrayList();

      while (rs.next()) {
        idx = 1;
        Customer c = new Customer(rs.getLong(idx++));
        c.setName(rs.getString(idx++));
        c.setNumber(rs.getLong(idx++));
        // The fourth column is the count of special-scan items per customer; it is stored through
        // setAllocationMethod, since Customer is used here as a plain carrier for the count.
        c.setAllocationMethod(rs.getInt(idx++));

        customers.add(c);
      }
      return customers;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList getCustomersWithSpecialScanInfo(long batchID) throws ServerArchipelException {
    return getCustomersWithSpecialScanInfo(batchID, -1, -1);
  }

  @Override
  public ArrayList getCustomersWithSpecialScanInfo(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    int showSpecialScansAfter = 0;
    int specialScansExpiration = 0;

    try {
      showSpecialScansAfter = systemSettingsAndModulesMgr.getIntSettingValue("SHOWSPECIALSCANSAFTER");
      specialScansExpiration = systemSettingsAndModulesMgr.getIntSettingValue("SPECIALSCANSEXPIRATION");
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      showSpecialScansAfter = 0;
      specialScansExpiration = 0;
    }

    try {
      String sqlStatement
              = "select uri.primaryid,  c.customernumber, cl.clientnumber, p.code,\n"
              + getCFsDescriptionSubSelect("p.product_id", "product", getSession().getCurrentLanguage().getID() + "") + ", "
              + getCFsDescriptionSubSelect("s.stay_id", "stay", getSession().getCurrentLanguage().getID() + "")
              + ",(select Max (RIS.Timestamp) from residentialitemscan RIS where RIS.UNIQUERESIDENTIALITEM_LINK_ID = URI.UniqueResidentialItem_ID and RIS.TransactionType_ID = ss.TransactionType_ID )\n"
              + "from uniqueresidentialitem uri,customer_link c, client cl , specialscans ss, product_link p, uniqueresidentialitemproduct up, stay s \n"
              + "where uri.client_id = cl.client_id\n"
              + "and cl.customer_id = c.customer_id\n"
              + "and exists (select 1 from clientdeliverynote cdn where cdn.customer_link_id = c.customer_id and cdn.batch_id = ?"
              + (presortNumber > 0 ? " and cdn.presortnumber = ? " : "")
              + " )\n"
              + "and uri.stay_id = ss.stay_id\n"
              + "and uri.uniqueresidentialitem_id = up.uniqueresidentialitem_id\n"
              + "and up.product_id = p.product_id and s.stay_id = ss.stay_id \n"
              + "and uri.timestamp < ? - numtodsinterval(?, 'hour')\n"
              + "and trunc(uri.timestamp) > ? - ? \n"
              + ((clientID > 0) ? "and cl.client_id = ?\n" : "")
              + "order by c.CustomerNumber, cl.ClientNumber, p.Code";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, batchID);
      if (presortNumber > 0) {
        stmt.setInt(index++, presortNumber);
      }
      stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
      stmt.setInt(index++, showSpecialScansAfter);
      stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setInt(index++, specialScansExpiration);
      if (clientID > 0) {
        stmt.setLong(index++, clientID);
      }
      rs = stmt.executeQuery();
      ArrayList customers = new ArrayList();
      int idx = 1;
      // Each row is a list of seven values in select order: primaryid, customer number, client
      // number, product code, product description, stay description and the latest scan timestamp
      // for the special scan's transaction type, which may be null.
      while (rs.next()) {
        ArrayList row = new ArrayList();
        idx = 1;
        row.add(rs.getString(idx++));
        row.add(rs.getLong(idx++));
        row.add(rs.getLong(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getTimestamp(idx++));
        customers.add(row);
      }
      return customers;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public ArrayList<Customer> getAllCustomersWithWebPlannedData(long webUserID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<Customer> result = new ArrayList<>();
    try {
      String sqlStatement
              = "select CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.ALLOWRECALCPLANNEDDATA "
              + "from WEBUSERCUSTOMER, CUSTOMER "
              + "where WEBUSERCUSTOMER.WEBUSER_ID = ? and "
              + "WEBUSERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
              + "order by CUSTOMER.CUSTOMERNUMBER";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, webUserID);
      rs = stmt.executeQuery();
      while (rs.next()) {
        Customer cust = new Customer(rs.getLong(1));
        cust.setNumber(rs.getLong(2));
        cust.setName(rs.getString(3));
        cust.setAllowRecalcPlannedData(rs.getInt(4));
        result.add(cust);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  @Override
  public ArrayList getCustomerInfoForAspect4(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement
              = "select c.active, "
              + "c.dateactive, "
              + "c.dateinactive, "
              + "      (select max(glr.description) "
              + "        from   contractspercustomer cc "
              + "        join   gainlostreason_desc glr "
              + "        on     glr.gainlostreason_id = cc.gainreason_id "
              + "        where  sysdate between cc.dateactive and cc.dateinactive "
              + "        and    cc.customer_id = c.customer_id "
              + "        and    glr.language_id = ?) gainreasondesc, "
              + "      (select max(lcp.name) "
              + "        from   contractspercustomer cc "
              + "        join   competitor lcp "
              + "        on     lcp.competitor_id = cc.lostcompetitor_id "
              + "        where  sysdate between cc.dateactive and cc.dateinactive "
              + "        and    cc.customer_id = c.customer_id) lostcompetitorname,"
              + "      (select max(glr.description) "
              + "        from   contractspercustomer cc "
              + "        join   gainlostreason_desc glr "
              + "        on     glr.gainlostreason_id = cc.lostreason_id "
              + "        where  sysdate between cc.dateactive and cc.dateinactive "
              + "        and    cc.customer_id = c.customer_id "
              + "        and    glr.language_id = ?) lostreasondesc,"
              + "      c.masteraccount masteraccount,"
              + "      se.employeenumber salesemployeenumber,"
              + " coalesce(scc.code, c.siccode) siccode,"
              + "      scc.description siccodedesc, "
              + "      decode(c.paymenttype, 0, 'Cash', 1, 'Check', 2, 'Credit Card', 3, 'EFT', 4, 'EDI', "
              + "              5, 'Accept Giro', 6, 'Automatic Collection', '7', 'Via Pay by Customer', "
              + "              'Unknown') paymenttype,"
              + "c.ilnnumber,"
              + "cedi.requisitionnumber,"
              + "cedi.accountingstring,"
              + "c.customernumber,"
              + "c.name customername,"
              + "      (select ac.employeenumber "
              + "        from   employee ac "
              + "        where  ac.employee_id = x.accountmanager_id) accountmanagernumber, "
              + "      (select ac.name from employee ac where ac.employee_id = x.accountmanager_id) accountmanagername, "
              + "      se.name salesemployeename, "
              + "      c.legacycustomernumber "
              + "from customer c left outer join customerediinfo cedi "
              + "on cedi.customer_id = c.customer_id "
              + "left outer join (select max(cc.accountmanager_id) accountmanager_id, cc.customer_id "
              + "                  from   contractspercustomer cc "
              + "                  where  sysdate between cc.dateactive and cc.dateinactive "
              + "                  group  by cc.customer_id) x on x.customer_id = c.customer_id "
              + "left outer join siccode scc on to_char(scc.siccode_id) = c.siccode "
              + "left outer join employee se on se.employee_id = c.salesemployee1_id "
              + "where c.customer_id = ?";

      stmt = con.prepareStatement(sqlStatement);
      // Both language binds use the session language, for the gain reason and the lost reason
      // descriptions.
      stmt.setLong(1, getSession().getCurrentLanguage().getID());
      stmt.setLong(2, getSession().getCurrentLanguage().getID());
      stmt.setLong(3, customerID);
      rs = stmt.executeQuery();
      // The list holds 20 values in select order. A numeric column read with getLong gives 0, not
      // null, when the database value is null. An unknown customer gives an empty list, not null.
      ArrayList row = new ArrayList();
      int idx = 1;
      // The query filters on a single customer_id, so only the first row is read.
      if (rs.next()) {
        row.add(rs.getString(idx++));
        row.add(rs.getDate(idx++));
        row.add(rs.getDate(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getLong(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getLong(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getLong(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getLong(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
        row.add(rs.getString(idx++));
      }
      return row;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Customer getCustomerInfo(long id) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement
              = "select SCANSONDELIVERYNOTE, chargerestockingfee "
              + "from CUSTOMER "
              + "where CUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, id);
      rs = stmt.executeQuery();
      Customer cust = new Customer(id);
      if (rs.next()) {
        cust.setScansOnDeliveryNote(rs.getInt(1));
        // The restocking fee flag is true only for the exact value "Y".
        cust.setChargeRestockingFee("Y".equals(rs.getString(2)));
      }
      return cust;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

  @Override
  public boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {

      sqlStatement = "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> SORTCUSTOMER_ID "
              + "AND SORTCUSTOMER_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  @Override
  public boolean existsCustomersForLockerSubCustomer(long mainCustomerID, long subCustomerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    try {
      sqlStatement = "select dp.deliverypoint_id from deliverypoint dp\n"
              + "where dp.customer_id = ?\n"
              + "and dp.maincustomerdeliverypoint_id in (\n"
              + "    select dpl.deliverypoint_id from deliverypoint_link dpl where dpl.customer_link_id = ?\n"
              + ") ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, subCustomerID);
      stmt.setLong(2, mainCustomerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        return true;
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  @Override
  public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException {
    return existsRoutesForLockerSubCustomer(subCustomerID, -1);
  }

  @Override
  public ArrayList existsRoutesForLockerSubCustomer(long subCustomerID, long routeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    ArrayList a = new ArrayList();
    try {
      // Wraps the query in an outer select so the rownum limit applies after the inner order by; a
      // rownum filter inside the sorted query would cut rows before sorting. The last bind caps
      // the result at 15 routes.
      sqlStatement = "select dynamicsql.*, rownum rnum\n"
              + "          from (\n"
              + "\n"
              + "select  x.route_id, x.dpcode, r.routenumber, r.description, mc.customernumber, mc.name, x.maindp \n"
              + "        from (select c.sortcustomer_id maincustomer_id, dp.code dpcode, rs.route_id ,maindp.code maindp\n"
              + "                from customer c, deliverypoint dp, routestop rs , customer mainc, deliverypoint maindp\n"
              + "               where dp.customer_id = c.customer_id \n"
              + "                 and dp.deliverypoint_id = rs.deliverypoint_id \n"
              + "                 and c.customer_id = ?\n"
              + "                 and c.maincustomertype = ?\n"
              + "                 and c.sortcustomer_id=mainc.customer_id\n"
              + "                 and mainc.maincustomertype=?\n"
              + "                 and dp.maincustomerdeliverypoint_id=maindp.deliverypoint_id\n"
              + "                 and maindp.customer_id=mainc.customer_id \n"
              + "               group by c.sortcustomer_id, rs.route_id,dp.code,maindp.code) x, \n"
              + "             route r, \n"
              + "             customer mc \n"
              + "       where r.route_id = x.route_id \n"
              + "         and mc.customer_id = x.maincustomer_id \n"
              + ((routeID > 0) ? "         and r.route_id = ?\n" : "")
              + "         and not exists \n"
              + "       (select 1 \n"
              + "                from customer c2, deliverypoint dp2, routestop rs2 \n"
              + "               where dp2.customer_id = c2.customer_id \n"
              + "                 and rs2.deliverypoint_id = dp2.deliverypoint_id \n"
              + "                 and c2.customer_id = x.maincustomer_id \n"
              + "                 and rs2.route_id = x.route_id) \n"
              + "               \n"
              + "       order by 1)dynamicsql\n"
              + "         where rownum <= ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, subCustomerID);
      // Sub customers are those with maincustomertype 3, and their sort customer must have
      // maincustomertype 2. These binds must keep the order of the three placeholders in the inner
      // where clause.
      stmt.setLong(idx++, 3L);
      stmt.setLong(idx++, 2L);
      if (routeID > 0) {
        stmt.setLong(idx++, routeID);
      }
      // The row cap is always the last placeholder, so it comes after the optional route bind.
      stmt.setLong(idx++, 15);
      rs = stmt.executeQuery();
      DTORoute route = null;
      // Columns go into DTORoute by position: route_id, delivery point code (as the scheme code),
      // route number, route description, main customer number and name (as the driving day code
      // and description), then the main delivery point code (as the scheme description). A change
      // to the select list must keep this order.
      while (rs.next()) {
        idx = 1;
        route = new DTORoute(rs.getLong(idx++));
        route.setDeliveryScheme(new DeliveryScheme());
        route.getDeliveryScheme().setCode(rs.getString(idx++));
        route.setNumber(rs.getInt(idx++));
        route.setDescription(rs.getString(idx++));
        route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++), rs.getString(idx++)));
        route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));
        a.add(route);
      }
      return a;

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

}
