package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

  @Override
  public ArrayList getDeltoCustomersForDebtorMasterAccount(long customerID, boolean searchForMasterAccount, boolean allBu)
          throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList customers = null;
    // -1 means the session has no current business unit. In that case the business unit filter is
    // left out even when allBu is false.
    long businessUnitId = getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1;
    try {
      // Returns other customers that share the given ID as debtor (and, if requested, as master
      // account), excluding the customer itself. The inner joins drop any customer without a
      // matching business unit or visit address.
      String sqlStatement = " select c.customer_id, c.customernumber, c.name,"
              + "        c.visitaddress_id, a.street, a.zipcode, a.city,"
              + "         c.systemuser_id, c.timestamp, \n"
              + "         c.defaultbusinessunit_id, bu.code, bu.description \n"
              + "  from customer c, businessunit bu, address a \n"
              + "  where c.customer_id <> ? and \n"
              + "        c.defaultbusinessunit_id = bu.businessunit_id and"
              + "        a.address_id = c.visitaddress_id and \n"
              + "       (c.debtor_id = ? " + (searchForMasterAccount ? " or c.masteraccount_id = ? " : " ") + " ) "
              + (!allBu && businessUnitId != -1 ? " and c.defaultbusinessunit_id = ? " : " ")
              + " order by c.customernumber ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, customerID);
      if (searchForMasterAccount) {
        stmt.setLong(idx++, customerID);
      }
      // Placeholders are bound in the order they appear in the SQL text: customer ID for the
      // exclusion, then debtor, then master account, then business unit. These two conditions must
      // stay identical to the ones used to build the statement, or the parameter count will not
      // match.
      if (!allBu && businessUnitId != -1) {
        stmt.setLong(idx++, businessUnitId);
      }
      rs = stmt.executeQuery();
      // The fetch size is only a sizing hint for the list. The list grows as needed.
      customers = new ArrayList(rs.getFetchSize());
      Customer cust = null;
      while (rs.next()) {
        // Column positions follow the select list. Reordering the SQL columns requires reordering
        // these reads.
        idx = 1;
        cust = new Customer(rs.getLong(idx++));
        cust.setNumber(rs.getLong(idx++));
        cust.setName(rs.getString(idx++));
        cust.setVisitAddress(new Address(rs.getLong(idx++)));
        cust.getVisitAddress().setStreet(rs.getString(idx++));
        cust.getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
        cust.getVisitAddress().setCity(rs.getString(idx++));
        cust.setSystemUserID(rs.getLong(idx++));
        cust.setTimestamp(rs.getTimestamp(idx++));
        cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
        cust.getDefaultBU().setCode(rs.getString(idx++));
        cust.getDefaultBU().setDescription(rs.getString(idx++));
        customers.add(cust);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      // On any failure this returns null, while a query with no matches returns an empty list.
      // Callers must handle both.
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return customers;
  }

  @Override
  public int getNumberOfCustomersConnectedToPayBy(long customerID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int nr = 0;
    try {
      String sqlStatement = " select count(cb.customer_id) "
              + "from customerbillinginfo cb "
              + "where cb.paybycustomer_link_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx, customerID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        nr = rs.getInt(1);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return nr;
  }

  @Override
  public Customer getCustomerInfoMasterAcc(long custID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer c = null;
    try {
      String sqlStatement = " select c.customer_id, c.customernumber, c.name, c.debtor_id, c.masteraccount_id, c.masteraccount\n"
              + "from customer c\n"
              + "where c.customer_id = ? ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(1, custID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        idx = 1;
        c = new Customer(rs.getLong(idx++));
        c.setNumber(rs.getLong(idx++));
        c.setName(rs.getString(idx++));
        c.setDebtor(new Debtor(rs.getLong(idx++)));
        c.setMasterAccount(new MasterAccount(rs.getLong(idx++)));
        // The masteraccount column is read as an int flag, separate from the masteraccount_id read
        // before it.
        c.setUseMasterAccount(rs.getInt(idx++));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return c;
  }

  @Override
  public Customer getCustomerInfoByNumber(long customerNumber) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer c = null;
    try {
      String sqlStatement = " select c.customer_id from customer c where c.customernumber = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerNumber);
      rs = stmt.executeQuery();
      if (rs.next()) {
        c = new Customer(rs.getLong(1));
        loadInfo(c);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return c;
  }

  @Override
  public Customer getFirstCustomerByName(String customerName) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Customer c = null;
    try {
      String sqlStatement = " select c.customer_id from customer c where UPPER(c.name) = UPPER(?) ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, customerName);
      rs = stmt.executeQuery();
      if (rs.next()) {
        c = new Customer(rs.getLong(1));
        loadInfo(c);
        loadCustomerResidentialSettings(c);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return c;
  }

  @Override
  public ArrayList getCustomersForRoutePlanningExport() throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList customers = null;
    try {
      String sqlStatement = " select c.customer_id, c.customernumber, c.name, c.dateactive, c.dateinactive, \n"
              + "         c.marketsegment_id, m.code, \n"
              + "         c.salesarea_id, s.code \n"
              + "         , (Select count(cdd.day_id) from CustomerDeliveryDay cdd where cdd.Typeofmerchadise = 1 and cdd.customer_id = c.customer_id) \n"
              + "  from customer c, marketsegment m, salesarea s \n"
              + "  where c.active = 'Y' \n"
              + "       and c.marketsegment_id = m.marketsegment_id \n"
              + "       and c.salesarea_id = s.salesarea_id \n"
              + "  order by c.customernumber ";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      rs = stmt.executeQuery();
      customers = new ArrayList(rs.getFetchSize());
      Customer cust = null;
      while (rs.next()) {
        idx = 1;
        cust = new Customer(rs.getLong(idx++));
        cust.setNumber(rs.getLong(idx++));
        cust.setName(rs.getString(idx++));
        cust.setDateActive(rs.getDate(idx++));
        cust.setDateInactive(rs.getDate(idx++));
        cust.setMarketSegment(new MarketSegment(rs.getLong(idx++)));
        cust.getMarketSegment().setCode(rs.getString(idx++));
        cust.setSalesArea(new SalesArea(rs.getLong(idx++)));
        cust.getSalesArea().setCode(rs.getString(idx++));
        // the delivery day count is stored in the charge repairs field
        cust.setChargeRepairs(rs.getInt(idx++));
        customers.add(cust);
      }
    } catch (Exception e) {
      // If the failure happens after the list is created, the rows read so far are returned. If it
      // happens before, null is returned.
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return customers;
  }
}
