package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

// Loads and searches customers through the database.
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer
{
    private IPDBusinessUnit pdBusinessUnit;
    private IPDCurrency pdCurrency;
    private IPDDeliveryTerm pdDeliveryTerm;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting) throws ServerArchipelException
    {
        return loadCustForSearchField(customerNumber, searchForNotExisting,null);
   }

   @Override
   public Customer loadCustForSearchField(long customerNumber, boolean searchForNotExisting,
                                          ArrayList allowedGarmentInsurances) throws ServerArchipelException
   {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      Customer cust = null;

      boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
      boolean hasTrade = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
      boolean hasCUSTOMERRAGREASON = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERRAGREASON);
      boolean hasMasterAccountManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
      boolean hasCUSTOMERBONUS = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERBONUS);
      boolean hasDirectInvoiceAllServices = systemSettingsAndModulesMgr.hasModule(ABSModules.DIRECTINVOICEALLSERVICES);
      boolean hasWebPlannedData = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA);

      try
      {
         try
         {
            int chainPerGeneralPriceListSystemSetting = 0;
            try
            {
               // A setting that cannot be read is treated as 0, which is off. The same applies to
               // ALLOWCUSTLOCKERSHARING.
               chainPerGeneralPriceListSystemSetting = systemSettingsAndModulesMgr.getIntSettingValue("CHAINPERGENERALPRICELIST");
            }
            catch (Exception e)
            {
               chainPerGeneralPriceListSystemSetting = 0;
            }

            int ssALLOWCUSTLOCKERSHARING = 0;
            try
            {
               ssALLOWCUSTLOCKERSHARING = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
            }
            catch (Exception e)
            {
               ssALLOWCUSTLOCKERSHARING = 0;
            }

            // Only the value 1 turns on loading of the price-update flag.
            boolean loadInformPriceUpdate = chainPerGeneralPriceListSystemSetting == 1;

            CustomerPDHelper pdCustomerHelper = new CustomerPDHelper();
            String sqlColumns = pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
                  hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
                  ssALLOWCUSTLOCKERSHARING == 1, false, hasCUSTOMERBONUS, hasWebPlannedData);

            String sqlTables = " from CUSTOMER    left outer join            ( CUSTOMERBILLINGINFO CBI left outer join CUSTOMER C1                                   on C1.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID )             on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            if(hasBDE)
            {
               sqlTables = sqlTables + " left outer join CUSTOMER C2 on CUSTOMER.COMMONCUSTOMER_ID = C2.CUSTOMER_ID ";
            }
            // These are inner joins, so a customer without a visit address, debtor, master account
            // or default business unit row is not found.
            sqlTables = sqlTables + " , ADDRESS , CUSTOMER A, CUSTOMER B, BUSINESSUNIT BU    where ADDRESS.ADDRESS_ID = CUSTOMER.VISITADDRESS_ID AND CUSTOMER.DEBTOR_ID = A.CUSTOMER_ID  AND B.CUSTOMER_ID = CUSTOMER.MASTERACCOUNT_ID AND BU.BUSINESSUNIT_ID = CUSTOMER.DEFAULTBUSINESSUNIT_ID AND  CUSTOMER.CUSTOMERNUMBER = ? ";

            String sqlStatement = sqlColumns + sqlTables;

            // also look for customer numbers that exist only in CUSTOMER_LINK
            if(searchForNotExisting)
            {
               sqlStatement = sqlStatement + pdCustomerHelper.getAllSqlColumnsSearchField(true, hasBDE,
                     hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
                     ssALLOWCUSTLOCKERSHARING == 1, true, hasCUSTOMERBONUS, hasWebPlannedData)
                     + " from CUSTOMER_LINK where nvl(CUSTOMER_LINK.CUSTOMER_ID, 0) = 0 and  CUSTOMER_LINK.CUSTOMERNUMBER NOT IN (SELECT CUSTOMER.CUSTOMERNUMBER from CUSTOMER)";
            }

            stmt = con.prepareStatement(sqlStatement);
            // Only the customer number is bound. The CUSTOMER_LINK part adds no placeholder.
            stmt.setLong(1, customerNumber);

            rs = stmt.executeQuery();

            // No matching row gives null, not an exception.
            if(!rs.next())
            {
               return null;
            }

            long id = rs.getLong(1);
            // A first column of 0 marks a row with no CUSTOMER id. The number is then resolved
            // through CUSTOMER_LINK alone, and the result carries only that link id.
            if(searchForNotExisting && id == 0)
            {
               // The first statement and result set are closed before being replaced, because the
               // finally block closes only the last ones.
               DbUtils.close(stmt);
               stmt = con.prepareStatement("select CUSTOMER_LINK_ID from CUSTOMER_LINK where CUSTOMERNUMBER = ?");
               stmt.setLong(1, customerNumber);
               DbUtils.close(rs);
               rs = stmt.executeQuery();
               if(rs.next())
               {
                  cust = new Customer(rs.getLong(1));
                  return cust;
               }
               return null;
            }

            cust = pdCustomerHelper.fillCustomer_ForAllColumns(rs, pdBusinessUnit, pdCurrency, pdDeliveryTerm, true,
                  hasBDE, hasMasterAccountManagement, hasDirectInvoiceAllServices, loadInformPriceUpdate,
                  hasTrade, ssALLOWCUSTLOCKERSHARING == 1, hasCUSTOMERBONUS, hasWebPlannedData);

            // hasRagReasons is set only when at least one customerragreason row exists. Otherwise
            // it keeps whatever fillCustomer_ForAllColumns left.
            if(hasCUSTOMERRAGREASON)
            {
               String newSql = "select 1 from customerragreason cr\nwhere cr.customer_id = ? ";
               PreparedStatement stmt2 = null;
               ResultSet rs2 = null;
               try
               {
                  stmt2 = con.prepareStatement(newSql);
                  stmt2.setLong(1, cust.getID());
                  rs2 = stmt2.executeQuery();
                  if(rs2.next())
                  {
                     rs2.getLong(1);
                     if(rs2.wasNull())
                     {
                        cust.setHasRagReasons(false);
                     }
                     else
                     {
                        cust.setHasRagReasons(true);
                     }
                  }
               }
               finally
               {
                  if(rs2 != null)
                  {
                     rs2.close();
                  }
                  if(stmt2 != null)
                  {
                     stmt2.close();
                  }
               }
            }
            return cust;
         }
         catch (Exception e)
         {
            // Errors are handed to the handler, and cust is returned as far as it was filled,
            // which may be null.
            ExceptionHandlerServer.handle(e);
            return cust;
         }
      }
      finally
      {
         // Closes the last result set and statement in use, whichever query produced them.
         DbUtils.close(rs, stmt);
      }
   }



   @Override
  public List<Customer> getAllPayByCustomersForSearchField(SelectionCriteria sc) throws ServerArchipelException
   {  //gets all pay-by customers
      // Returns pay-by customers with their payment terms and invoice address, filtered by the
      // criteria. When a customer-number search finds nothing, it builds a warning that explains
      // which condition excluded that customer.
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      List<Customer> lines = null;

      try
      {
         Customer cust = null;
         int idx = 1;

        Language lang = getSession().getCurrentLanguage();


         // A null criteria object is treated as no filtering.
         if(sc == null)sc = new SelectionCriteria();


         boolean sendPayByList = false;
         SelectionCriteria.ConditionObject co = null;
         // "sendPayByList" and "excludeCustomerID" are control flags, not columns. They are
         // removed before getSQLWhere so they never become SQL conditions.
         co = sc.getConditionForField("sendPayByList");
         if(co != null)
         {
           sendPayByList = true;
           sc.removeCondition(co);
           co = null;
         }


         // Zero or below means no customer is excluded, and its placeholder is then left out.
         long excludeCustomerID = -1;
         co = sc.getConditionForField("excludeCustomerID");
         if(co != null)
         {
           // The value of this condition must be a Long, or the cast throws.
           excludeCustomerID = ((Long)co.value).longValue();
           sc.removeCondition(co);
           co = null;
         }


         String sqlStatement = "select CUSTOMER.customer_id, CUSTOMER.name, CUSTOMER.customernumber, CUSTOMER.SEARCHNAME, CUSTOMER.Phoneno, CUSTOMER.active, CUSTOMER.dateactive, CUSTOMER.dateinactive \n ";
               sqlStatement = sqlStatement + "       , CUSTOMER.invoiceaddress_id, CUSTOMER.extraname1, CUSTOMER.extraname2, CUSTOMER.edimethod, CBI.sendinvoiceby \n  " +
                                             "      , CBI.paymentterms_id, pt.code \n " +
                                             "       , (select ptd.description from paymentterms_desc ptd where ptd.paymentterms_id = pt.paymentterms_id and ptd.language_id = ?)\n" +
                                             "       , ia.street, ia.zipcode, ia.city, ia.state, ia.county, ia.street2, ia.housenumber, ia.housenumberext, ia.systemuser_id, ia.timestamp \n ";
        sqlStatement = sqlStatement + "from customer left outer join address ia on ia.address_id = CUSTOMER.invoiceaddress_id " +
                   " , customerbillinginfo cbi , paymentterms pt \n" +
                   " where CUSTOMER.customer_id = CBI.customer_id and CBI.paybycustomer <> ? \n" +
                   " and CBI.paymentterms_id = pt.paymentterms_id \n ";

      if(sendPayByList)
      {
        // only pay-by customers that are not paid via the debtor and that print invoices
        sqlStatement = sqlStatement + " and CBI.paybycustomer in (1,2) \n ";
        sqlStatement = sqlStatement + " and CBI.printinvoice = 1\n ";
      }

      if(excludeCustomerID > 0)
         sqlStatement = sqlStatement + " and CUSTOMER.customer_id <> ? ";


      String sqlWhere = this.getSQLWhere(sc);

      // A null where clause means no extra conditions. Otherwise it is joined with AND, because
      // the statement already has a WHERE.
      if(sqlWhere == null){
         sqlWhere = "";
      }else{
         sqlWhere = " AND " + sqlWhere ;
      }

      sqlStatement = sqlStatement + sqlWhere;



         stmt = con.prepareStatement(sqlStatement);

         // The binding order must follow the placeholder order: language in the subselect, the
         // pay-by value 0, the optional excluded id, then the criteria values.
         idx = 1;


        stmt.setLong(idx++, lang.getID());
        stmt.setInt(idx++, 0);

        if(excludeCustomerID > 0) stmt.setLong(idx++, excludeCustomerID);


         this.doBindVariables(idx, stmt, sc);

         rs = stmt.executeQuery();

         lines =  new ArrayList<Customer>();

         while (rs.next())
         {
           idx = 1;
            cust = new Customer(rs.getLong(idx++));
            cust.setName(rs.getString(idx++));
            cust.setNumber(rs.getLong(idx++));
            cust.setSearchName(rs.getString(idx++));
            cust.setPhoneNo(rs.getString(idx++));
            cust.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
            cust.setDateActive(rs.getDate(idx++));
            cust.setDateInactive(rs.getDate(idx++));

            cust.setInvoiceAddress( new Address(rs.getLong(idx++)));
            // A NULL invoiceaddress_id is read by getLong as 0. wasNull catches that case, and the
            // placeholder Address is dropped, so the customer then has no invoice address at all.
            if(rs.wasNull()) cust.setInvoiceAddress(null);
            cust.setExtraname1(rs.getString(idx++));
            cust.setExtraname2(rs.getString(idx++));
            cust.setEdiMethod(rs.getInt(idx++));

            cust.setCustomerBillingInfo(new CustomerBillingInfo(cust.getID() ));

            cust.getCustomerBillingInfo().setSendInvoiceBy(rs.getInt(idx++));


            cust.getCustomerBillingInfo().setPaymentTerms(new PaymentTerms( rs.getLong(idx++)  ));
            cust.getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(idx++));

            cust.getCustomerBillingInfo().getPaymentTerms().addDescription( new DescriptionObject('X', lang, rs.getString(idx++))  );

            if(cust.getInvoiceAddress() != null){
               cust.getInvoiceAddress().setStreet(rs.getString(idx++));
               cust.getInvoiceAddress().setZipCodeNotNull( rs.getString(idx++));
               cust.getInvoiceAddress().setCity(rs.getString(idx++));
               cust.getInvoiceAddress().setState(rs.getString(idx++));
               cust.getInvoiceAddress().setCounty(rs.getString(idx++));
               cust.getInvoiceAddress().setStreet2(rs.getString(idx++));
               cust.getInvoiceAddress().setHouseNr( rs.getLong(idx++));
               cust.getInvoiceAddress().setHouseNrExt(rs.getString(idx++));
               cust.getInvoiceAddress().setSystemUserID( rs.getLong(idx++));
               cust.getInvoiceAddress().setTimestamp(rs.getTimestamp(idx++));
            }else{
               // Skips the ten invoice-address columns so that idx stays aligned with the select
               // list when there is no invoice address. Any column read added after the address
               // block depends on this count.
               idx += 10;
            }


            lines.add(cust);


         }


         boolean oneRecordFound = (lines != null && !lines.isEmpty());

         // The explanation query runs only when nothing was found and the where clause filtered on
         // the customer number. Any other empty search just returns an empty list.
         if(!oneRecordFound && sqlWhere.indexOf("CUSTOMER.CUSTOMERNUMBER = ?") >=0 ){

            String errorMsg = "";

            String newSql = "SELECT CUSTOMER.CUSTOMER_ID, CBI.CUSTOMER_ID, CBI.PAYBYCUSTOMER, CBI.printinvoice ";
            StringBuilder builder = new StringBuilder();
            ABSStringUtils.concatenateStringsToStringBuilder(builder, newSql);

            int noOfCond = sc.getNoConditions();
            int saveIndexCustomerNumber = 0;
            // Adds one extra column per criterion, in criteria order, after the four fixed
            // columns. If several criteria use "customernumber", the last index wins. If none
            // does, the default index 0 is used.
            for (int i=0; i<noOfCond; i++)
            {
              if(sc.getField(i).equals("customernumber")){
                saveIndexCustomerNumber = i;
              }else{
                ABSStringUtils.concatenateStringsToStringBuilder(builder, ", ",
                                          getDBColumnByProperty(sc.getField(i)));
              }
            }


            newSql = builder.toString();


            String newSqlTables  = " FROM CUSTOMER left outer join CUSTOMERBILLINGINFO CBI on CBI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ";
            String newSqlWhere = " where " + getDBColumnByProperty("customernumber") + " = ? ";
            newSql += newSqlTables + newSqlWhere;

            DbUtils.close(rs, stmt);

            stmt = con.prepareStatement(newSql);
            stmt.setObject(1, sc.getValue(saveIndexCustomerNumber));

            rs = stmt.executeQuery();

            if(rs.next()){
               int cbiPayByCustomer = rs.getInt(3);
               int cbiPrintInvoice = rs.getInt(4);

               // Columns 1 to 4 are the fixed CUSTOMER/CBI columns of newSql, so the criteria
               // columns start at 5.
               int posToTakeObject = 5;

               if(cbiPayByCustomer == 0){
                  errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_a_pay_by");
               }

               // These checks mirror the extra sendPayByList filters (paybycustomer 1 or 2,
               // printinvoice 1). They report why the customer was left out.
               if(sendPayByList && (cbiPayByCustomer == 0 || cbiPayByCustomer == 3 || cbiPrintInvoice != 1)){
                  errorMsg += "\n  - " + getResourceBundle().getString("msgis_not_set_to_receive_paybylist");
               }


               // This loop must skip the same "customernumber" field as the loop that built the
               // select list, or posToTakeObject drifts. For example, criteria [active_YN,
               // customernumber, businessunit_id] give active_YN in column 5 and businessunit_id
               // in column 6.
               for (int i=0; i<noOfCond; i++)
               {
                  if(sc.getField(i).equals("customernumber")) continue;

                  Object dbObj = rs.getObject(posToTakeObject);
                  Object wantedObg = sc.getValue(i);

                  if (sc.getField(i).equals("businessunit_id"))
                  {
                    if (realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getLong(posToTakeObject) ) == false)
                    {
                      errorMsg += "\n - " +
                          getResourceBundle().getString("msgPDCustomer1") ;
                      errorMsg += "\n   " + getResourceBundle().getString("msgPDCustomer2");

                    }
                  }
                  else if (sc.getField(i).equals("active_YN"))
                  {
                    if (realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject)) == false)
                    {
                      if ("Y".equals(wantedObg))
                      {
                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer9");
                      }
                      else
                      {
                        errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer10");

                      }

                    }
                  }
                  else if (sc.getField(i).equals("dateactive"))
                  {
                     Date dbDate = rs.getDate(posToTakeObject);
                    if (realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate) == false)
                    {

                      errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer18") + " " + dbDate;
                    }
                  }
                  else if (sc.getField(i).equals("dateinactive"))
                  {
                     Date dbDate = rs.getDate(posToTakeObject);
                     if (realValueMatchWantedValue(sc.getRelOperator(i), sc.getValue(i), dbDate) == false)
                     {
                        boolean specialOut = false;
                        Date wantedDate = (Date)sc.getValue(i);
                        Date today = new Date(System.currentTimeMillis());

                        // A distinct message replaces the generic one for this operator when the
                        // stored end date lies after the wanted date and the wanted date is not in
                        // the future.
                        if(sc.getRelOperator(i) == 5
                        && dbDate.after(wantedDate)
                        && wantedDate.compareTo(today) <= 0 )
                        {
                              specialOut = true;
                              errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17_1");
                        }

                        if(!specialOut){
                           errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer17") + " " + dbDate;
                        }
                     }
                  }
                  else
                  {
                    if (realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj) == false)
                    {
                      errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " +
                          getDBColumnByPropertyName(sc.getField(i)) + ". " + getResourceBundle().getString("msgPDCustomer37") + " " +
                          dbObj + ", " +
                          getResourceBundle().getString("msgPDCustomer38")  + " " +
                          getMsgShouldBe(sc.getRelOperator(i)) + " ";
                      if (wantedObg instanceof Boolean)
                      {
                        // Boolean criteria are shown as Y/N, to match how flags are stored.
                        errorMsg += ((Boolean) wantedObg).booleanValue() ? "Y" : "N";
                      }
                      else
                      {
                        errorMsg += wantedObg;
                      }
                    }
                  }

                  ++posToTakeObject;
               }

            }else{ // customer not found
               errorMsg += "\n - " + getResourceBundle().getString("msgPDCustomer16");
            }

            // This is thrown on every path through the explanation branch. It is caught below and
            // passed to the handler, so the caller still receives the empty list.
            throw new WarningException(errorMsg, "");
         }

      }
      catch (IllegalArgumentException|WarningException|SQLException e)
      {
         ExceptionHandlerServer.handle(e);
      }
      finally
      {
         DbUtils.close(rs, stmt);
      }
      // This is null if a failure happened before the list was created.
      return lines;
   }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        return this.getDetailsCollection(sc);
    }

    @Override
    public ArrayList getDetailsCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        return getDetailsCollection(sc, false, false);
    }

}
