package obvatia.dal.customer;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryDay;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    private static final String ADD_DELIVERYDAY = "insert into CUSTOMERDELIVERYDAY(" + "  CUSTOMER_ID,"
            + "DAY_ID," + "TYPEOFMERCHADISE," + "DELIVERYTYPE," + "SYSTEMUSER_ID," + "TIMESTAMP)" + "  values "
            + "(" + PersistenceDelegate.getParams(6) + ") ";
    private IPDCustomerBillingComment pdCustomerBillingComment;

    @Override
    public long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException {
        long nr = 0;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;
        try {
            // A garment-dispenser customer is counted if its default business unit is the
            // session's current one, or if it is processed there. That is why the same id is bound
            // twice.
            sqlStatement = "select count(*) from customer a where a.usesgarmentdispenser = 'Y' and "
                    + "(a.defaultbusinessunit_id = ? or exists (select customer_id from CUSTOMERACTIVITIES "
                    + "where CUSTOMER_ID = a.customer_id and PROCESSBUSINESSUNIT_ID = ?))";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            // A count query always returns one row, so the exception branch covers a failing
            // driver rather than an empty table.
            if (rs.next()) {
                nr = rs.getLong(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (java.lang.Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // If the handler does not rethrow, 0 is returned after a failure.
        return nr;
    }

    // Delivery days:
    @Override
    public ArrayList<DeliveryDay> loadDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        try {
            stmtLoadAll = con.prepareStatement("select DAY_ID, DELIVERYTYPE, SYSTEMUSER_ID,TIMESTAMP"
                    + " from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and TYPEOFMERCHADISE = ? ");
            stmtLoadAll.setLong(1, customerID);
            stmtLoadAll.setInt(2, typeOfMerchandise);
            rs = stmtLoadAll.executeQuery();
            ArrayList deliveryDays = new ArrayList();
            DeliveryDay deliveryDay;
            Day day;
            // Columns are read by position: the day id first, then the one-character delivery
            // type. Only the first character of DELIVERYTYPE is used.
            while (rs.next()) {
                int idx = 1;
                day = new Day(rs.getLong(idx++));
                genericLoadInfo(day);
                deliveryDay = new DeliveryDay(day);
                deliveryDay.setDeliveryType(rs.getString(idx++).charAt(0));
                deliveryDays.add(deliveryDay);
            }
            return deliveryDays;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
    }

    @Override
    public ArrayList getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement;
        ResultSet rs = null;
        try {
            sqlStatement = "select distinct d.day_id , d.customer_id "
                    + " from customerdeliveryscheme d where d.customer_id = ? order by d.day_id asc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint for the list. The distinct query returns each
            // day once, in ascending day id order.
            ArrayList a = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Day day = new Day(rs.getLong(1));
                genericLoadInfo(day);
                a.add(day);
            }
            return a;
        } catch (java.lang.Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void storeDeliveryDays(long customerID, int typeOfMerchandise, ArrayList deliveryDays)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        DeliveryDay deliveryDay;
        // Every inserted row gets the same timestamp.
        Timestamp sysDate = new Timestamp(System.currentTimeMillis());
        // Delete-then-insert runs inside the caller's transaction connection. If an insert fails
        // outside the caught constraint case, the rows already deleted stay deleted until that
        // transaction is rolled back.
        try {
            // Replace all existing delivery days of this merchandise type
            stmt = con.prepareStatement("delete from CUSTOMERDELIVERYDAY " + " where CUSTOMER_ID=? and "
                    + "TYPEOFMERCHADISE=? ");
            stmt.setLong(1, customerID);
            stmt.setLong(2, typeOfMerchandise);
            stmt.execute();
            DbUtils.close(stmt);
            // A null or empty list leaves the customer with no delivery days for this merchandise
            // type.
            if (deliveryDays == null || deliveryDays.isEmpty()) {
                return;
            }
            stmt = con.prepareStatement(ADD_DELIVERYDAY);
            Iterator it = deliveryDays.iterator();
            while (it.hasNext()) {
                deliveryDay = (DeliveryDay) it.next();
                stmt.setLong(1, customerID);
                stmt.setLong(2, deliveryDay.getID());
                stmt.setInt(3, typeOfMerchandise);
                stmt.setString(4, String.valueOf(deliveryDay.getDeliveryType()));
                stmt.setLong(5, getSysUserID());
                stmt.setTimestamp(6, sysDate);

                // If the list holds the same day twice, the key constraint rejects the second
                // insert. It is skipped and the remaining days are still inserted.
                try {
                    stmt.execute();
                } catch (SQLIntegrityConstraintViolationException e) {
                    // If the entry already exists, ignore the error
                    continue;
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList getAllDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        // This is the same as loadDeliveryDays.
        return loadDeliveryDays(customerID, typeOfMerchandise);
    }

	@Override
	public ArrayList<Customer> getAllActiveCustomersProcessedByBU(Date deliveryDate, long businessUnitID,
			long minCustomerNumber, long maxCustomerNumber,long plantID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
  
        ArrayList<Customer> al = null;
        
        try {
        Connection con = Transaction.getConnection();
        // A customer qualifies if it is active, is in the number range, has a master account row,
        // and is processed by the business unit. It must also either have a delivery day matching
        // the weekday of deliveryDate or be on a stop of a route driven that date at the plant.
        String sqlStatement =
          "select c.customer_id, " +
                  getTableFields(true) +
          " from CUSTOMER C " +
          " ,CUSTOMER ma " +
          " where C.CUSTOMERNUMBER >= ? and " +
          " C.CUSTOMERNUMBER <= ? and " +
          " C.ACTIVE = 'Y' and " +
          "   c.masteraccount_id = ma.customer_id  and " +
          "exists (select 1 from CUSTOMERACTIVITIES where " +
          "CUSTOMERACTIVITIES.CUSTOMER_ID = C.CUSTOMER_ID and " +
          "CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) " +
          " and (exists (select 1 from CUSTOMERDELIVERYDAY, " +
          "DAY where " +
          "CUSTOMERDELIVERYDAY.CUSTOMER_ID = C.CUSTOMER_ID and " +
          "CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID and " +
          "DAY.DAYNUMBER = ?) " +
          " or exists (select 1 from ROUTECONTROL RC, STOP S " +
          " where RC.DRIVINGDATE = ? " +
          "  and RC.PLANT_ID = ? " +
          " and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
          " and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID  and S.STATUS NOT IN (?, ?)))";
        stmt = con.prepareStatement(sqlStatement);
        
        // The bind order must follow the placeholders. These are: customer number range,
        // processing business unit, day number of the delivery date, driving date, plant, and the
        // two excluded stop statuses.
        int index = 1;
        stmt.setLong(index++, minCustomerNumber);
        stmt.setLong(index++, maxCustomerNumber);
        stmt.setLong(index++, businessUnitID);
        // The weekday is compared with DAY.DAYNUMBER, so it uses the numbering from ABSDateUtils
        // and not the numbering from java.util.Calendar.
        stmt.setInt(index++, ABSDateUtils.getABSDayOfWeek(deliveryDate));
        stmt.setDate(index++, deliveryDate);
        stmt.setLong(index++, plantID);
        stmt.setInt(index++, 1);
        stmt.setInt(index++, 2);
        
        rs = stmt.executeQuery();
        al = new ArrayList<Customer>(rs.getFetchSize());
        while (rs.next()) {
        	Customer cust = new Customer(rs.getLong(1));
            readDataIntoObject(rs, cust, 2, true);
            al.add(cust);
        }
        } catch (java.lang.Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
	}  
  

  @Override
  public ArrayList getAllCustomersProcessedAndInvoicedByBU(long processBUID, long invoiceBUID) 
  throws ServerArchipelException {
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    try {
	      Connection con = Transaction.getConnection();
	      // The invoice business unit filter and its placeholder are added only when invoiceBUID
	      // is positive. With zero or a negative value, every customer processed by processBUID is
	      // returned. The group by returns each customer only once.
	      String sqlStatement = 
          "\tselect g.customer_id\n" +
          "        from   customeractivities g\n" +
          "        where  g.processbusinessunit_id = ?\n" +
	        (invoiceBUID > 0 ? 
          "        and    g.invoicebusinessunit_id = ?\n" : "") +
          "        group by g.customer_id"; 
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, processBUID);
	      if (invoiceBUID > 0)
	        stmt.setLong(2, invoiceBUID);
	      rs = stmt.executeQuery();
	      // Only the ids are set on these Customer objects; no other fields are loaded.
	      al = new ArrayList(rs.getFetchSize());
	      while (rs.next()) {
           Customer cust = new Customer(rs.getLong(1));
           al.add(cust);
	      }
	    } catch (java.lang.Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return al;		  
  }
  

  @Override
  public ArrayList getSelectedCustomersForStatement(
	    int sortOn, long minCustNo, long maxCustNo, 
	    long frequencyID, String minChainCode, String maxChainCode, long formLayoutID, long defaultBUId)
	    throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList a = null;
	    String sqlStatement;
	    
	    try {
	    	
	    	// The statement is a UNION ALL of four branches. The first two cover customers who are
	    	// their own debtor, and the last two cover customers billed through another debtor
	    	// whose billing info has statementpercustomer = 'Y'. Within each pair, one branch is
	    	// for customers not on any route and one is for customers on a route.
	    	sqlStatement = 
	    			"select c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1 " + 
	    			(sortOn == 5 ? ", ch.code " : "") +
	    			" from customer c" +
	    			(minChainCode == null && sortOn != 5 ? "" : " left outer join chain ch on c.chain_id = ch.chain_id ") +
	    			", customerbillinginfo b, address a " + 
	    			"where  c.customernumber >= ? and " +
	    			" c.customernumber <= ? and " + 
	    			(defaultBUId == -1 ? "" : " c.defaultbusinessunit_id = ? and ") +
	    			" c.mailaddress_id = a.address_id and " + 
	    			" c.debtor_id = c.customer_id and " + 
	    			" c.customer_id = b.customer_id  " +
	    			((formLayoutID > 0) ? " and b.statementlayout_id = " + formLayoutID + " " : "") +
	    	        (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "");
          // In the first two branches the frequency placeholder comes after the customer range and
          // business unit. In the first branch it comes after the chain range; in the second it
          // comes before. The binding order below follows this.
          sqlStatement += " and ((B.SENDSTATEMENT = 2) or (" +
              (frequencyID > -1 ? " B.STATEMENTFREQUENCY_ID = ? " : " B.STATEMENTFREQUENCY_ID is not null ") +
              " )) "; 
          sqlStatement += 
	    			"and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) " +
	    			"union all  " +
	    			" select c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id " +
	                (sortOn == 5 ? ", ch.code " : "") + 
	                " from customer c " +
                (minChainCode == null && sortOn != 5 ? "" : 
                  " left outer join chain ch on c.chain_id = ch.chain_id ") +
	    			", customerbillinginfo b, address a, routestop rs, route r " + 
	    			"where  c.customernumber >= ? and " +
	    			" c.customernumber <= ? and " + 
	    			(defaultBUId == -1 ? "" : " c.defaultbusinessunit_id = ? and ") + 
	    			" c.mailaddress_id = a.address_id and " + 
	    			" c.debtor_id = c.customer_id and " + 
	    			" c.customer_id = b.customer_id  " +
	    			((formLayoutID > 0) ? " and b.statementlayout_id = " + formLayoutID + " " : "");
          sqlStatement += " and ((B.SENDSTATEMENT = 2) or (" +
              (frequencyID > -1 ? " B.STATEMENTFREQUENCY_ID = ? " : " B.STATEMENTFREQUENCY_ID is not null ") +
              " )) ";
          sqlStatement += "and c.customer_id = rs.customer_id " + 
	    			"and rs.route_id = r.route_id " +
	    	        (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "") +
	    			"union all  " +
	    			" select c.customer_id, c.customernumber, c.name, a.zipcode, -1, -1, -1" +
	                (sortOn == 5 ? ", ch.code " : "") + 
	                " from customer c " + 	    			
                    (minChainCode == null && sortOn != 5 ? "" : 
                      " left outer join chain ch on c.chain_id = ch.chain_id ") +
	    			", address a " + 
	    			"where     c.mailaddress_id = a.address_id    and c.customer_id in ( " +
	    			"    select c.customer_id " +
	    			"    from customer c, customer c1, customerbillinginfo b " +
	    			"    where c.customer_id != c.debtor_id and " +
	    			"    c.debtor_id = c1.customer_id and " + 
	    			"    c1.customer_id = b.customer_id and " +
	    			((formLayoutID > 0) ? " b.statementlayout_id = " + formLayoutID + " and " : "") +
	    			"    c1.customernumber >= ? and " + 
	    			"    c1.customernumber <= ?  and " +
	    			(defaultBUId == -1 ? "" : " c1.defaultbusinessunit_id = ? and ") + 
	    			"    b.statementpercustomer = 'Y'  " +
	    			" ) " + 
	    			" and not exists (select routestop.customer_id from routestop where routestop.customer_id = c.customer_id) " + 
	    	        (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "") +
	    			"union all  " + 
	    			" select c.customer_id, c.customernumber, c.name, a.zipcode, rs.stopnumber, r.routenumber, r.drivingday_id " + 
	                (sortOn == 5 ? ", ch.code " : "") + 
	                " from customer c" +
                    (minChainCode == null && sortOn != 5 ? "" : 
                      " left outer join chain ch on c.chain_id = ch.chain_id ") +
	    			", address a, routestop rs, route r " + 
	    			"where     c.mailaddress_id = a.address_id and  " +
	    			" c.customer_id in ( " +
	    			"    select c.customer_id " +
	    			"    from customer c, customer c1, customerbillinginfo b " +
	    			"    where c.customer_id != c.debtor_id and " +
	    			"    c.debtor_id = c1.customer_id and " + 
	    			"    c1.customer_id = b.customer_id and " +
	    			((formLayoutID > 0) ? " b.statementlayout_id = " + formLayoutID + " and " : "") +
	    			"    b.statementpercustomer = 'Y' and " +
	    			"    c1.customernumber >= ? and " + 
	    			"    c1.customernumber <= ? " + 
	    			(defaultBUId == -1 ? "" : " and c1.defaultbusinessunit_id = ? ") +
	    			"  ) " + 
	    			" and c.customer_id = rs.customer_id " + 
	    			"and rs.route_id = r.route_id " +
	    	        (minChainCode != null ? " and ch.code >= ? and ch.code <= ?" : "");
	      // Columns are chosen by position. 2 is the customer number, 3 the name, 4 the zip code,
	      // and 8 the chain code (sortOn 5 only). The default orders by route number, driving day,
	      // stop number and then customer number.
	      if (sortOn == 1)	    	  	
	    	  sqlStatement = sqlStatement + " order by 2 ";
	      else if (sortOn == 2)
				  sqlStatement = sqlStatement + " order by 3 ";
	      else if (sortOn == 3)	    	  	
	    	  sqlStatement = sqlStatement + " order by 4 ";
	      else if (sortOn == 5)
          sqlStatement = sqlStatement + " order by 8, 2 ";
	      else
		  sqlStatement = sqlStatement + " order by 6,7,5,2 ";
	      stmt = con.prepareStatement(sqlStatement);
	      // The parameters are bound branch by branch, in the order their placeholders appear in
	      // the SQL. If a condition is moved inside one branch, its binding must move here as
	      // well.
	      int i = 1;
	      
	      stmt.setLong(i++, minCustNo);
	      stmt.setLong(i++, maxCustNo);
	      if (defaultBUId != -1)
	    	  stmt.setLong(i++, defaultBUId);
	      if (minChainCode != null) {
	    	  stmt.setString(i++, minChainCode);
	    	  stmt.setString(i++, maxChainCode);
	      }
	      // The first branch gives no placeholder for the frequency when frequencyID is -1 or
	      // lower; it uses "is not null" instead. The non-debtor branches never filter on
	      // frequency.
	      if (frequencyID > -1)
	    	  stmt.setLong(i++, frequencyID);
	      
	      stmt.setLong(i++, minCustNo);
	      stmt.setLong(i++, maxCustNo);
	      if (defaultBUId != -1)
	    	  stmt.setLong(i++, defaultBUId);
          if (frequencyID > -1)
              stmt.setLong(i++, frequencyID);
	      if (minChainCode != null) {
	    	  stmt.setString(i++, minChainCode);
	    	  stmt.setString(i++, maxChainCode);
	      }
	      
	      stmt.setLong(i++, minCustNo);
	      stmt.setLong(i++, maxCustNo);
	      if (defaultBUId != -1)
	    	  stmt.setLong(i++, defaultBUId);
	      if (minChainCode != null) {
	    	  stmt.setString(i++, minChainCode);
	    	  stmt.setString(i++, maxChainCode);
	      }
	      
	      stmt.setLong(i++, minCustNo);
	      stmt.setLong(i++, maxCustNo);
	      if (defaultBUId != -1)
	    	  stmt.setLong(i++, defaultBUId);
	      if (minChainCode != null) {
	    	  stmt.setString(i++, minChainCode);
	    	  stmt.setString(i++, maxChainCode);
	      }
	      
	      rs = stmt.executeQuery();
	      a = new ArrayList(rs.getFetchSize());
	      // A customer can appear in several branches or on several route stops. Only the first
	      // occurrence is kept, so the list keeps the chosen sort order with no duplicates. The
	      // list holds Long ids, not Customer objects.
	      while (rs.next()) {
	    	  Long l = rs.getLong(1);
	    	  if (!a.contains(l))	    		  
	    		  a.add(l);
	      }
	    } catch (java.lang.Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    return a;		  
  }
    
  @Override
  public PersistentObject getCustomerForStatement(long customerID) throws ServerArchipelException {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    Customer cust = null;
	    String sqlStatement;
	    try {
// The column list and the idx reads below must stay in the same order; each getter takes the next
// column, so inserting a column here means inserting a read at the matching place. CUSTOMER D,
// CUSTOMERBILLINGINFO and CURRENCY are inner joins, so a customer whose debtor has no billing info
// or currency row yields no row and null is returned. Only the invoice address is an outer join.
sqlStatement = "select C.CUSTOMERNUMBER,\r\n" +
"       C.NAME,\r\n" +
"       C.PAYMENTMETHOD,\r\n" +
"       D.CUSTOMER_ID,\r\n" +
"       D.CUSTOMERNUMBER,\r\n" +
"       D.NAME,\r\n" +
"       D.CURRENCY_ID,\r\n" +
"       D.PAYMENTMETHOD,\r\n" +
"       D.PAYMENTTYPE,\r\n" +
"       A.ADDRESS_ID,\r\n" +
"       A.COUNTY,\r\n" +
"       A.CITY,\r\n" +
"       A.STATE,\r\n" +
"       A.ZIPCODE,\r\n" +
"       A.STREET,\r\n" +
"       A.STREET2,\r\n" +
"       B.STATEMENTFREQUENCY_ID,\r\n" +
"       B.FINANCECHARGEPUTON,\r\n" +
"       B.FINANCECHARGEDAYS,\r\n" +
"       B.GENERATEPAYMENT,\r\n" +
"       B.PROFILENUMBER,\r\n" +
"       B.STATEMENTPERCUSTOMER,\r\n" +
"       B.STATEMENTCUTOFFDATE,\r\n" +
"       B.SENDSTATEMENTBYEMAIL,\r\n" +
"       R.INVOICEAMOUNTDECIMALS,\r\n" +
"       C.LEGALNAME,\r\n" +
"       D.LEGALNAME,\r\n" +
"       C.VISITADDRESS_ID,\r\n" +
"       C.ACTIVE\r\n" +
"  from CUSTOMER C, CUSTOMER D\r\n" +
"  left outer join ADDRESS A\r\n" +
"    on D.INVOICEADDRESS_ID = A.ADDRESS_ID, CUSTOMERBILLINGINFO B, CURRENCY R\r\n" +
" where C.CUSTOMER_ID = ?\r\n" +
"   and C.DEBTOR_ID = D.CUSTOMER_ID\r\n" +
"   and B.CUSTOMER_ID = D.CUSTOMER_ID\r\n" +
"   and D.CURRENCY_ID = R.CURRENCY_ID\r\n" +
" "; 
	    	
	      stmt = con.prepareStatement(sqlStatement);
	      stmt.setLong(1, customerID);
	      rs = stmt.executeQuery();
	      if (rs.next()) {
            cust = new Customer(customerID);
            int idx = 1; 
            cust.setNumber(rs.getLong(idx++));
            cust.setName(rs.getString(idx++));
            cust.setPaymentMethod(rs.getInt(idx++));  
	        Debtor debtor = new Debtor(rs.getLong(idx++));
            debtor.setNumber(rs.getLong(idx++));
            debtor.setName(rs.getString(idx++));
            Currency c = new Currency(rs.getLong(idx++));
            debtor.setCurrency(c);
            debtor.setPaymentMethod(rs.getInt(idx++));
            debtor.setPaymentType(rs.getInt(idx++));
            Address ad = new Address(rs.getLong(idx++));
            ad.setCounty(rs.getString(idx++));
            ad.setCity(rs.getString(idx++));
            ad.setState(rs.getString(idx++));
            // A left outer join with no invoice address gives address id 0 and null fields here.
            ad.setZipCodeNotNull(rs.getString(idx++));
            ad.setStreet(rs.getString(idx++));
            ad.setStreet2(rs.getString(idx++));
            cust.setMailAddress(ad);
	        CustomerBillingInfo cb = new CustomerBillingInfo(debtor.getID());
	        cb.setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
	        cb.setContactPerson(this.getStatementContactPerson(debtor));
	        cb.setFinanceChargePutOn(rs.getInt(idx++));	        
	        cb.setFinanceChargeDays(rs.getInt(idx++));
	        cb.setGeneratePayment(rs.getInt(idx++));
	        // The profile number is stored encrypted and is decrypted when it is read.
	        cb.setProfileNumber(ABSCripto.decryptPassword(rs.getString(idx++)));
	        cb.setStatementPerCustomer("Y".equals(rs.getString(idx++)));
	        cb.setStatementCutOffDate(rs.getDate(idx++));
            cb.setSendStatementByEMail("Y".equals(rs.getString(idx++)));            
            c.setInvoiceAmountDecimals(rs.getInt(idx++));
            cust.setLegalName(rs.getString(idx++));
            debtor.setLegalName(rs.getString(idx++));
            // Only the visit address id comes from the query; genericLoadInfo fills in the rest.
            cust.setVisitAddress(new Address(rs.getLong(idx++)));
            genericLoadInfo(cust.getVisitAddress());
	        debtor.setCustomerBillingInfo(cb);	        
	        debtor.setStatementComment(pdCustomerBillingComment.loadStatementComment(debtor.getID()));
	        cust.setDebtor(debtor);	        		    		    		    
            // ACTIVE is the last column, so it is read after the debtor is attached.
            cust.setActive("Y".equals(rs.getString(idx++)));
	      }			
	    } catch (java.lang.Exception e) {
	      ExceptionHandlerServer.handle(e);
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	    // This is null when no row matched or when the handler did not rethrow.
	    return cust;
  }
}
