package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Spring registers this class as a repository bean. It handles Customer persistence through the
 * base delegate.
 */
@Repository
public final class PDCustomer extends PersistenceDelegate<Customer>
        implements IPDCustomer {

    private IPDContactPerson pdContactPerson;

    /**
     * Returns the debtor's statement contact person. When none is found, it falls back to the
     * contact person linked to invoices. It may still return null if neither lookup finds one.
     */
    private ContactPerson getStatementContactPerson(Debtor debtor)
            throws ServerArchipelException {
        // pdContactPerson must be set before this is called. No assignment to it appears in this
        // class.
        ContactPerson statementContactPerson = pdContactPerson
                .getStatementContactPerson(debtor.getID());

        if (statementContactPerson == null) {
            // NO STATEMENT CP FOUND, RETURN INVOICE LINKED CP
            statementContactPerson = pdContactPerson
                    .getInvoiceCPWhenStatementCPNotFound(debtor.getID());
        }

        return statementContactPerson;
    }

    /**
     * Delegates to getMinMaxCustomer. The leading true selects the minimum, and getMaxDebtor
     * passes false there. The other fixed arguments are the same in both methods except the
     * seventh, which follows the same true or false as the first.
     */
    @Override
    public PersistentObject getMinDebtor(boolean processedbusinessunit,
            boolean invoicedbusinessunit, long businessunit_id)
            throws ServerArchipelException {

        PersistentObject minCustomer = getMinMaxCustomer(true,
                processedbusinessunit, invoicedbusinessunit, businessunit_id,
                true, false, true, -1, false, false, null);

        return minCustomer;
    }

    @Override
    public PersistentObject getMaxDebtor(boolean processedbusinessunit,
            boolean invoicedbusinessunit, long businessunit_id)
            throws ServerArchipelException {

        // Same call as getMinDebtor except the first and seventh flags, which are false here.
        PersistentObject maxCustomer = getMinMaxCustomer(false,
                processedbusinessunit, invoicedbusinessunit, businessunit_id,
                true, false, false, -1, false, false, null);

        return maxCustomer;
    }

    /**
     * Marks the customer inactive as of inactiveDate. It also stamps the row with the current
     * session user and the current time, so the audit columns always change together with
     * DATEINACTIVE.
     */
    @Override
    public void setCustomerInactive(Customer customer, Date inactiveDate)
            throws SQLException {

        // The connection belongs to the surrounding Transaction, so it is not closed here, and
        // commit or rollback is left to the transaction owner.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // The user id and timestamp are read before the statement is prepared. A missing session
        // or profile fails here, before any SQL runs.
        long sysUserID = getSession().getSysUserProfile().getID();
        // Uses the application server clock, not the database clock.
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {

            String sqlStatement = "UPDATE CUSTOMER "
                    + " SET DATEINACTIVE = ? , "
                    + "     SYSTEMUSER_ID = ?, " + "     TIMESTAMP = ?  "
                    + " WHERE CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, inactiveDate);
            stmt.setLong(2, sysUserID);
            stmt.setTimestamp(3, timeStamp);
            // Only CUSTOMER_ID is matched. An id with no row updates nothing and raises no error.
            stmt.setLong(4, customer.getID());

            // A null inactiveDate is bound as SQL NULL by setDate on common drivers, which clears
            // the inactive date.
            stmt.execute();

        } finally {
            // Only the statement is released, even when execute throws. The SQLException still
            // propagates to the caller.
            DbUtils.close(stmt);
        }

    }
    
    /**
     * this function returns the name of the database column
     * regarding the string name of the bean property.
     *
     * @param property the bean property
     * @return the database column
     */
    public static String getDBColumnByPropertyName(String property) {
        // The property is dereferenced with equals, so a null property raises NullPointerException
        // on this first test rather than the IllegalArgumentException at the end.
        if (property.equals("businessunit_id")) {
            return "V_CUSTOMERSPERBUSINESSUNIT.BUSINESSUNIT_ID";
        } else if (property.equals("DIbusinessunit_id")) {
            return "v_customersperbusinessunitDI.BUSINESSUNIT_ID";
        } else if (property.equals("DPbusinessunit_id")) {
            return "v_customersperbusinessunitDP.BUSINESSUNIT_ID";
        } else if (property.equals("DPbusinessunit_id_sr")) {
            return "v_customersperbusinessunitDPSR.BUSINESSUNIT_ID";
        } else if (property.equals("processedbu_id")) {
            return "CUSTOMERACTIVITIESP.PROCESSBUSINESSUNIT_ID";
        } else if (property.equals("invoicedbu_id")) {
            return "CUSTOMERACTIVITIESI.INVOICEBUSINESSUNIT_ID";
        } else if (property.equals("defaultbu_id")) {
            return "CUSTOMER.DEFAULTBUSINESSUNIT_ID";
        } else if (property.equals("defaultinvoicebu_id")) {
            return "CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID";
        } else if (property.equals("customernumber")) {
            return "CUSTOMER.CUSTOMERNUMBER";
        } else if (property.equals("name")) {
            return "CUSTOMER.NAME";
        } else if (property.equals("searchname")) {
            return "CUSTOMER.SEARCHNAME";
        } else if (property.equals("phoneno")) {
            return "CUSTOMER.PHONENO";
        } else if (property.equals("faxno")) {
            return "CUSTOMER.FAXNO";
        } else if (property.equals("additionalname")) {
            return "CUSTOMER.ADDITIONALNAME";
        } else if (property.equals("email")) {
            return "CUSTOMER.EMAIL";
        } else if (property.equals("dateactive")) {
            return "CUSTOMER.DATEACTIVE";
        } else if (property.equals("dateinactive")) {
            return "CUSTOMER.DATEINACTIVE";
        } else if (property.equals("masteraccount")) {
            return "CUSTOMER.MASTERACCOUNT";
        } else if (property.equals("legalname")) {
            return "CUSTOMER.LEGALNAME";
        } else if (property.equals("siccode")) {
            return "CUSTOMER.SICCODE";
        } else if (property.equals("remark")) {
            return "CUSTOMER.REMARK";
        } else if (property.equals("occupancy_from_stock")) {
            return "CUSTOMER.OCCUPANCYFROMSTOCKCOUNT";
        } else if (property.equals("legacycode")) {
            return "CUSTOMER.LEGACYCUSTOMERNUMBER";
        } else if (property.equals("defaultbu")) {
            return "BUSINESSUNIT.CODE";
        } else if (property.equals("defaultbudesc")) {
            return "BUSINESSUNIT.DESCRIPTION";
        } else if (property.equals("debtor")) {
            // debtor and masteraccountnumber read CUSTOMERNUMBER from two different aliases of the
            // customer table, A and B. The two must stay distinct aliases in the calling query.
            return "A.CUSTOMERNUMBER";
        } else if (property.equals("debtorName")) {
            return "A.NAME";
        } else if (property.equals("masteraccountnumber")) {
            return "B.CUSTOMERNUMBER";
        } else if (property.equals("marketsegment")) {
            return "MARKETSEGMENT.CODE";
        } else if (property.equals("salesarea")) {
            return "SALESAREA.CODE";
        } else if (property.equals("currency")) {
            return "CURRENCY.CODE";
        } else if (property.equals("country")) {
            return "COUNTRY.CODE";
        } else if (property.equals("language")) {
            return "LANGUAGES.CODE";
        } else if (property.equals("communicationmethod")) {
            return "COMMUNICATIONMETHOD.CODE";
        } else if (property.equals("soilcount")) {
            return "CUSTOMER.SOILCOUNT";
        } else if (property.equals("deliverynote_layout")) {
            return "DNL.CODE";
        } else if (property.equals("consignmentnote")) {
            return "FORMLAYOUT.CODE";
        } else if (property.equals("consignmentlevel")) {
            return "CUSTOMER.CONSIGNMENTNOTELEVEL";
        } else if (property.equals("internet_ordering")) {
            return "CUSTOMER.INTERNETORDERING";
        } else if (property.equals("import_occupancy")) {
            return "CUSTOMER.IMPORTOCCUPANCYHHT";
        } else if (property.equals("returnlinen")) {
            return "CUSTOMER.RETURNLINEN";
        } else if (property.equals("returngarments")) {
            return "CUSTOMER.RETURNGARMENTS";
        } else if (property.equals("codegarmentsuniquely")) {
            return "CUSTOMER.CODEGARMENTSUNIQUELY";
        } else if (property.equals("lockermanagement")) {
            return "CUSTOMER.LOCKERMANAGEMENT";
        } else if (property.equals("usesgarmentdispenser")) {
            return "CUSTOMER.USESGARMENTDISPENSER";
        } else if (property.equals("swingsuitdelivery")) {
            return "CUSTOMER.SWINGSUITDELIVERY";
        } else if (property.equals("garmentrentspecification")) {
            return "CUSTOMER.GARMENTRENTSPECIFICATION";
        } else if (property.equals("chargerepairs")) {
            return "CUSTOMER.CHARGEREPAIRS";
        } else if (property.equals("daysnoprepcharge")) {
            return "CUSTOMER.DAYSNOPREPCHARGE";
        } else if (property.equals("daysspecialgrade")) {
            return "CUSTOMER.DAYSSPECIALGRADE";
        } else if ("firstdaysgrade".equals(property)) {
            // These three grade properties use the aliases Q1, Q2 and Q3, one join per grade, all
            // returning CODE.
            return "Q1.CODE";
        } else if ("firstissuegrade".equals(property)) {
            return "Q2.CODE";
        } else if ("qualitygrade".equals(property)) {
            return "Q3.CODE";
        } else if (property.equals("serviceteam")) {
            return "SERVICETEAM.CODE";
        } else if (property.equals("standardqtydefinition")) {
            return "CUSTOMER.STANDARDQTYDEFINITION";
        } else if (property.equals("correctshortages")) {
            return "CUSTOMER.CORRECTSHORTAGES";
        } else if (property.equals("correctoverdeliveries")) {
            return "CUSTOMER.CORRECTOVERDELIVERIES";
        } else if (property.equals("BUSSINESSUNIT_ID_AndNotCA")) {
            return "v_customersperbusinessunitDNOI.BUSINESSUNIT_ID";
        } else if (property.equals("active_YN")) {
            return "CUSTOMER.ACTIVE";
        } else if (property.equals("invoicelayout")
                || property.equals("invoicelayout1")
                || property.equals("invoicelayout2")) {
            // The suffixed variants 1 and 2 resolve to the same column as the plain name. For
            // example, invoicelayout, invoicelayout1 and invoicelayout2 all yield INVL.CODE. The
            // same holds for the other groups that list three names.
            return "INVL.CODE";
        } else if (property.equals("invoicecopies")
                || property.equals("invoicecopies1")
                || property.equals("invoicecopies2")) {
            return "CUSTOMER.INVOICECOPIES";
        } else if (property.equals("mininvoiceamount")
                || property.equals("mininvoiceamount1")
                || property.equals("mininvoiceamount2")) {
            return "CUSTOMER.MINIMUMINVOICEAMOUNT";
        } else if (property.equals("taxable") || property.equals("taxable1")
                || property.equals("taxable2")) {
            return "CUSTOMER.TAXABLE";
        } else if (property.equals("paymentmethod")) {
            return "CUSTOMER.PAYMENTMETHOD";
        } else if (property.equals("paymenttype")
                || property.equals("paymenttype1")
                || property.equals("paymenttype2")) {
            return "CUSTOMER.PAYMENTTYPE";
        } else if (property.equals("states")) {
            return "STATES.NAME";
        } else if (property.equals("countytax")) {
            return "COUNTY.NAME";
        } else if (property.equals("citytax")) {
            return "CITY.NAME";
        } else if (property.equals("markinggarment")) {
            return "CUSTOMER.CUSTOMERMARKINGGARMENT";
        } else if (property.equals("invoicefrequency")
                || property.equals("invoicefrequency1")
                || property.equals("invoicefrequency2")) {
            return "CUSTOMER.INVOICEFREQUENCY_ID";
        }
        else if (property.equals("debtorID")) {
            return "CUSTOMER.DEBTOR_ID";
        } else if (property.equals("masteraccount_id")) {
            return "CUSTOMER.MASTERACCOUNT_ID";
        } else if (property.equals("codelabellayout")) {
            return "LABELLAYOUT.DESCRIPTION";
        } else if (property.equals("namelabellayout")) {
            return "LABELLAYOUT2.DESCRIPTION";
        } else if (property.equals("allowprepchargepertemplate")) {
            return "CUSTOMER.ALLOWPREPCHARGEPERTEMPLATE";
        } else if (property.equals("emblemspecification")) {
            return "CUSTOMER.EMBLEMSPECIFICATION";
        } else if (property.equals("allownegativestockcount")) {
            return "CUSTOMER.ALLOWNEGATIVESTOCKCOUNT";
        } else if (property.equals("outscansort")) {
            return "CUSTOMER.OUTSCANSORT";
        } else if (property.equals("chargeWashFirstIssue")) {
            return "CUSTOMER.CHARGEWASHFIRSTISSUE";
        } else if (property.equals("allowAutomaticSales")) {
            return "CUSTOMER.ALLOWAUTOMATICSALES";
        } else if (property.equals("customerRelated")) {
            return "CUSTOMER.CUSTOMERRELATED";
        } else if (property.equals("chargeResidualValue")) {
            return "CUSTOMER.CHARGERESIDUALVALUE";
        } else if (property.equals("invoicecluster")
                || property.equals("invoicecluster1")
                || property.equals("invoicecluster2")) {
            // single cluster code, NULL without cluster, '<multiple>' otherwise
            return "(CASE \n"
                    + "WHEN (1 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n"
                    + "THEN (SELECT CC.CODE FROM CUSTOMERCLUSTER CC, CUSTOMERSPERCLUSTER CPC2 \n"
                    + "      WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND CC.CLUSTER_ID = CPC2.CLUSTER_ID)\n"
                    + "WHEN (0 = (SELECT COUNT(1) FROM CUSTOMERSPERCLUSTER CPC2 WHERE CPC2.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID)) \n"
                    + "THEN NULL \n" + "ELSE '<multiple>' \n" + "END) ";
        } else if (property.equals("rentperiod")) {
            return "CUSTOMER.RENTPERIOD";
        } else if (property.equals("splitinvoices")
                || property.equals("splitinvoices1")
                || property.equals("splitinvoices2")) {
            return "CUSTOMER.SPLITINVOICES";
        } else if (property.equals("vatnumber")) {
            return "CUSTOMER.VATNUMBER";
        } else if (property.equals("cluster_id")) {
            return "CUSTOMER.CLUSTER_ID";
        } else if (property.equals("chain")) {
            return "CHAIN.CODE";
        } else if (property.equals("garmentinsurance")) {
            return "CUSTOMER.GARMENTINSURANCE";
        } else if (property.equals("ilnnumber")) {
            return "CUSTOMER.ILNNUMBER";
        } else if (property.equals("usesbundles")) {
            return "CUSTOMER.USESBUNDLES";
        } else if (property.equals("extraname1")
                || property.equals("extraname11")
                || property.equals("extraname12")) {
            return "CUSTOMER.EXTRANAME1";
        } else if (property.equals("extraname2")
                || property.equals("extraname21")
                || property.equals("extraname22")) {
            return "CUSTOMER.EXTRANAME2";
        } else if (property.equals("SCANSONDELIVERYNOTE")) {
            return "CUSTOMER.SCANSONDELIVERYNOTE ";
        } else if (property.equals("associationType")) {
            return "CUSTOMER.ASSOCIATIONTYPE";
        } else if (property.equals("directinvdeliveries")) {
            return "CUSTOMER.DIRECTINVDELIVERIES";
        } else if (property.equals("directinvcleanweights")) {
            return "CUSTOMER.DIRECTINVCLEANWEIGHTS";
        } else if (property.equals("directsoilweights")) {
            return "CUSTOMER.DIRECTINVSOILWEIGHTS";
        } else if (property.equals("directinvminiumamount")) {
            return "CUSTOMER.DIRECTINVMINIMUMAMOUNT";
       } else if (property.equals("usecoverpage")) {
            return "CUSTOMER.USECOVERPAGE";
        } else if (property.equals("bulkdelivery")) {
            return "CUSTOMER.BULKPACKING";
        } else if (property.equals("ownedcontainer")) {
            return "CUSTOMER.OWNEDCONTAINER";
       } else if (property.equals("EDIMETHOD")) {
            return "CUSTOMER.EDIMETHOD";
       } else if (property.equals("delnoteforbulkputupitems")) {
            return "CUSTOMER.DELNOTEFORBULKPUTUPITEMS";
        } else if (property.equals("passerbycustomer")) {
            return "CUSTOMER.PASSERBYCUSTOMER";
       } else if (property.equals("misturnoversegment_code")) {
            return "MISTURNOVERSEGMENT.CODE";
       } else if (property.equals("seasonautoflagallowed")) {
            return "CUSTOMER.SEASONAUTOFLAGALLOWED";
       } else if (property.equals("depositStockAllowed")) {
            return "CUSTOMER.DEPOSITSTOCKALLOWED";
       } else if (property.equals("signaturerequired")) {
            return "CUSTOMER.SIGNATUREREQUIRED";
       } else if (property.equals("weeklyMinInvAmount")) {
            return "CUSTOMER.WEEKLYMININVAMOUNT";
       } else if (property.equals("outscanconfirmwearerchng")) {
            return "CUSTOMER.OUTSCANCONFIRMWEARERCHNG";
       } else if (property.equals("flatratedtypecharge")) {
            return "CUSTOMER.FLATRATEDTYPECHARGE" ;
       } else if (property.equals("inscanbasedforecast")) {
            return "CUSTOMER.INSCANBASEDFORECAST" ;
        } else if (property.equals("loadingprogram")) {
            return "CUSTOMER.LOADINGPROGRAM" ;
        } else if (property.equals("directInvSalesNotes")) {
            return "CUSTOMER.DIRECTINVSALESNOTES" ;
        } else if (property.equals("directInvSalesNotesType")) {
            return "CUSTOMER.DIRECTINVSALESNOTESTYPE" ;
        } else if (property.equals("deliverynotewithprices")) {
            return "CUSTOMER.DELIVERYNOTEWITHPRICES" ;
        } else if (property.equals("autoloadpacking")) {
            return "CUSTOMER.AUTOLOADPACKING" ;
        } else if (property.equals("chargeprecharges")) {
            return "CUSTOMER.CHARGEPRECHARGES" ;
        } else if (property.equals("chargerestockingfee")) {
            return "CUSTOMER.CHARGERESTOCKINGFEE" ;
        } else if (property.equals("chargestockcharge")) {
            return "CUSTOMER.CHARGESTOCKCHARGE" ;
        } else if (property.equals("plantdepartment")) {
            return "PD.CODE" ;
        } else if (property.equals("plantdepartment_id")) {
            return "CUSTOMER.PLANTDEPARTMENT_ID" ;
        } else if (property.equals("chargelosscharge")) {
            return "CUSTOMER.CHARGELOSSCHARGE" ;
        } else if (property.equals("nationalaccount")) {
            return "NATIONALACCOUNT.NAME";
        } else if (property.equals("nationalaccountcode")) {
            return "NATIONALACCOUNT.CODE" ;
        } else if (property.equals("inheritmapricelist")) {
            return "CUSTOMER.INHERITMAPRICELIST" ;
        } else if (property.equals("restrictonmaproducts")) {
            return "CUSTOMER.RESTRICTONMAPRODUCTS" ;
        } else if (property.equals("completnessCheckContainer")) {
            return "CUSTOMER.COMPLETNESSCHECKCONTAINER" ;
        } else if (property.equals("chargerepaircog")) {
            return "CUSTOMER.CHARGEREPAIRCOG" ;
        } else if (property.equals("allocationmethod")) {
            return "CUSTOMER.ALLOCATIONMETHOD" ;
        } else if (property.equals("cogallowedonlyplpc")) {
            return "CUSTOMER.COGALLOWEDONLYPLPC" ;
        } else if (property.equals("COMMONCUSTOMER")) {
            // COMMONCUSTOMER and COMMONCUSTOMER2 return the same column.
            return "CUSTOMER.COMMONCUSTOMER_ID" ;
        } else if (property.equals("COMMONCUSTOMER2")) {
            return "CUSTOMER.COMMONCUSTOMER_ID" ;
        } else if (property.equals("COMMONCUSTOMERNUMBER")) {
            return "COMMON.CUSTOMERNUMBER" ;
        } else if (property.equals("useWearerGarmentsBudget")) {
            return "CUSTOMER.USEWEARERGARMENTSBUDGET";
        } else if (property.equals("paybycustomer")) {
            return "C1.CUSTOMERNUMBER";
        } else if (property.equals("isPayByCustomer")) {
            return "CBI.PAYBYCUSTOMER";
        } else if (property.equals("commoncustomernr")) {
            return "C2.CUSTOMERNUMBER";
        } else if (property.equals("COC#")) {
            // Some returned strings carry leading or trailing spaces. They are concatenated into
            // SQL as they are, where the whitespace has no effect.
            return " CUSTOMER.COCNUMBER";
        } else if (property.equals("consolidatedinvoice")) {
            return "CBI.CONSOLIDATEDINVOICE";
        } else if (property.equals("allowOtherContracts")) {
            return "Customer.ALLOWOTHERCONTRACTS";
        } else if (property.equals("allowOtherPricelists")) {
            return "Customer.ALLOWOTHERPRICELISTS";
        } else if (property.equals("masterAccountRelation")) {
            return "Customer.MASTERACCOUNTRELATION";
        } else if (property.equals("INFORMPRICEUPDATE")) {
            return "CUSTOMER.INFORMPRICEUPDATE";
        } else if (property.equals("priceconcerncode")) {
            return "Customer.PRICECONCERNCODE";
        } else if (property.equals("invoicecouplingcode")) {
            return "Customer.INVOICECOUPLINGCODE";
        } else if (property.equals("SUPPRESSPRINTDELNOTE")) {
            return "Customer.SUPPRESSPRINTDELNOTE";
        } else if (property.equals("SUPPRESSPRINTDELNOTEBATCH")) {
            return "Customer.SUPPRESSPRINTDELNOTEBATCH";
       } else if (property.equals("chainname")) {
            return "CHAIN.NAME";
        } else if (property.equals("nacode")) {
            return "NATIONALACCOUNT.CODE";
        } else if (property.equals("customertype")) {
            return "CUSTOMER.CUSTOMERTYPE";
        } else if (property.equals("stockroomcode")) {
            return "STOCKROOM.CODE";
        } else if (property.equals("stockroomname")) {
            return "STOCKROOM.NAME";
        } else if (property.equals("PaymentTermsCode")) {
            return "PT.CODE";
        } else if (property.equals("contractusage")) {
            return "Customer.CONTRACTUSAGE";
        } else if ("Customer_id".equals(property)) {
            return "Customer.Customer_ID";
        } else if (property.equals("taxexemptcode")) {
            return "CUSTOMER.TAXEXEMPTCODE";
        } else if (property.equals("printInvoice")) {
            return "CBI.PRINTINVOICE";
        } else if (property.equals("consolidatedinvoicelayout")) {
            return "FL.CODE";
        } else if (property.equals("SALESEMPLNUMBER1") 
        				|| property.equals("SALESEMPLNUMBER10")) {
            // SALESEMPLNUMBER1 and SALESEMPLNUMBER10 both resolve to EMP1.EMPLOYEENUMBER.
            return "EMP1.EMPLOYEENUMBER";
        } else if (property.equals("SALESEMPLNAME1")) {
            return "EMP1.NAME";
        } else if (property.equals("SALESEMPLNUMBER2")) {
            return "EMP2.EMPLOYEENUMBER";
        } else if (property.equals("SALESEMPLNAME2")) {
            return "EMP2.NAME";
        } else if (property.equals("VARIABLESERVICES")) {
            return "Customer.VARIABLESERVICES";
        } else if (property.equals("CUSTOMERRANKING_ID")) {
            return "Customer.CUSTOMERRANKING_ID";
        } else if (property.equals("EXPORTDELNOTEINFO")) {
            return "CUSTOMER.EXPORTDELNOTEINFO";
        } else if (property.equals("servEmpNo")) {
            return " SEMP.EMPLOYEENUMBER ";
        } else if (property.equals("servEmpName")) {
            return " SEMP.NAME ";
        }
       else if (property.equals("CRMCUSTOMERNUMBER")) {
            return "CUSTOMER.CRMCUSTOMERNUMBER ";
        }
       else if (property.equals("defaultinvoicebu")) {
            return "INVOICEBU.CODE";
        }
        else if ("CPNUMBER".equals(property)) {
            return "CP.CONTACTPERSONNUMBER";
        } else if ("CPNAME".equals(property)) {
            return "CP.NAME";
        }
       else if (property.equals("LABELCOLOR")) {
            return "CUSTOMER.LABELCOLOR";
        }
      else if (property.equals("CONSIGNMENTNOTETOEMAIL")) {
          return "CUSTOMER.CONSIGNMENTNOTETOEMAIL ";
      }
     else if ("CUSTOMERSPERCLUSTER.CLUSTER_ID".equals(property)) {
          return "CUSTOMERSPERCLUSTER.CLUSTER_ID ";
      } else if (property.equals("contactpersonname")) {
          return "CP.NAME"; 
      } else if (property.equals("contactpersonphone")) {
          return "CP.PHONE";
      }  
     else if (property.equals("PRINTLOADOPTIMIZERDOCUMENT")) {
          return "CUSTOMER.PRINTLOADOPTIMIZERDOCUMENT";
      } 
      else if (property.equals("ranking")) {
            return "CUSTOMERRANKING.RANKING";
       } else if (property.equals("TARGETACCOUNT")) {
            return "CUSTOMER.TARGETACCOUNT";
       } else if (property.equals("MAIN_LOCKER_CUSTOMER_TYPE")) {
            return "CUSTOMER.MAINCUSTOMERTYPE";
       } else if (property.equals("SORT_CUSTOMER")) {
            return "CUSTOMER.SORTCUSTOMER_ID";
       } else if (property.equalsIgnoreCase("taxexemptcertificatedocument")) {
    	   return "CUSTOMER.TAXEXEMPTCERTIFICATEDOCUMENT";
       } else if (property.equals("RETURNRENTWEEKS")) {
           return "CUSTOMER.RETURNRENTWEEKS";
      } else if (property.equals("ALLOWCHARGEMINRENT")) {
           return "CUSTOMER.ALLOWCHARGEMINRENT";
      } else if (property.equals("MINRENTWEEKS")) {
           return "CUSTOMER.MINRENTWEEKS";
      } else if (property.equals("OTHERCUSTOMER_ID")) {
    	  return "CUSTOMER.OTHERCUSTOMER_ID";
      } else if (property.equals("OTHERCUSTOMERNUMBER")) {
    	  return "OTHER.CUSTOMERNUMBER";
      } else if (property.equals("BONUSPAIDTO")) {
    	  return "CUSTOMER.BONUSPAIDTO";
      } else if (property.equals("secondlanguage")) {
    	  // secondlanguage is also a correlated subquery, so the caller's query must expose
    	  // CUSTOMER.SECONDLANGUAGE_ID. It yields NULL when no LANGUAGES row has that id.
    	  return " (SELECT L.CODE\n" +
    			  "FROM LANGUAGES L\n" +
    			  "WHERE L.LANGUAGE_ID = CUSTOMER.SECONDLANGUAGE_ID )";
      } else if (property.equals("GARMENTSPORTAL")) {
    	  return "CUSTOMERINTERNETOPTIONS.GARMENTSWEBPORTAL";
      } else if (property.equals("ediinfocode")) {
    	  return "EDIINFO.CODE";
      } else if (property.equals("ediinfodescription")) {
    	  return "EDIINFO.DESCRIPTION";
      } else if (property.equals("edivalue1")) {
    	  return "CUSTOMER.edivalue1";  
      } else if (property.equals("edivalue2")) {
    	  return "CUSTOMER.edivalue2";
      } else if (property.equals("edivalue3")) {
    	  return "CUSTOMER.edivalue3";
      } else if (property.equals("edivalue4")) {
    	  return "CUSTOMER.edivalue4";
	  } else if (property.equals("porequired")) {
		  return "CUSTOMER.porequired";
	  } else if (property.equals("subcontractor")) {
		  return "CUSTOMER.subcontractor";
	  } else if (property.equals("COMPETITOR.CODE")) {
		  return "COMPETITOR.CODE";
	  } else if (property.equals("COMPETITOR.NAME")) {
		  return "COMPETITOR.NAME";
	  } else if (property.equals("fullPaymentOnDelivery")) {
		  return "CBI.FULLPAYMENTONDELIVERY";
	  } else if (property.equals("customGarmentCharge")) {
		  return "Customer.CUSTOMGARMENTCHARGE";
	  } else if (property.equals("currency_id")) {
		  return "Customer.CURRENCY_ID";
	  } else if (property.equals("EMAILCONSOLIDATEDINVOICE")) {
		  return "CBI.EMAILCONSOLIDATEDINVOICE";
	  }
      
     else {
            // An unmapped property always throws here, so a caller that builds SQL from a property
            // name fails before any text reaches the statement. Every new sortable or filterable
            // bean property therefore needs a branch above.
            throw new IllegalArgumentException("Wrong column property "
                    + property);
        }
    }

}
