package obvatia.dal.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the product list lines of a customer.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements
    IPDProductListPerCustomer {

  /**
   * Loads the product list lines of a customer that are active in the given period, for invoicing.
   * This query is on the invoicing path, so extend it with care.
   */
  @Override
  public ArrayList getPLPCToInvoice(Customer cust, Date startDate, Date endDate,
                                    long plantLanguageID,
                                    long buId,
                                    boolean justForSubscription,
                                    ArrayList customerActivities,
                                    Date endDateInArrearPeriod,
                                    boolean corectionsOnly) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = null;
    // A null or empty activity list means no activity filter is added, so every activity the
    // customer invoices in the current business unit is included.
    boolean isInvoicedPerActivity = (customerActivities != null) && !customerActivities.isEmpty();
    // Read once so the optional PUIS.TYPE column and the PRODUCTUNIQUEITEMSERVICE join are either
    // both added or both left out; otherwise the select list and the join would disagree.
    boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();
    try {

      // The coalesce column finds the DATEACTIVE of the next line for the same customer, product,
      // size and finishing method that starts on or after this line's DATEINACTIVE. If there is
      // none, it falls back to a next line with the '*' size. The '?' placeholders here and in the
      // appended clauses are bound by position below, so any new '?' needs a matching set call at
      // the same place in that order.
      sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEACTIVE, PLPC.DATEINACTIVE, PLPC.CODEUNIQUELY, PLPC.SOILWEIGHT, PLPC.ONSITEINVENTORYCOUNT, PLPC.RENTPRICEPERFREQUENCY, PLPC.CHANGESPERWEEK, PLPC.PERCENTAGEAFTERDEPRECIATION, PLPC.BILLINGMETHOD, PLPC.SOILCOUNTMETHOD, PLPC.SRCMETHOD, PLPC.CLEANCOUNT, PLPC.SRCPERCENTAGESOILCOUNT, PLPC.SRCPERCENTAGEINVENTORY, PLPC.SRCQUANTITY, PLPC.SRCFREQUENCY, PLPC.CHARGEOVERUSE, PLPC.CHARGESTOCKROOMINVENTORY, PLPC.MINIMUMTURNAROUND, PLPC.MINIMUMQUANTITY, PLPC.QTYFREEOFCHARGE, PLPC.CUSTOMCODE, PLPC.CUSTOMDESCRIPTION, PLPC.CUSTOMBUNDLESIZE, PLPC.DELAYEDEVENEXCHANGE, 0" +
                ", PLPC.INVENTORYBILLINGTYPE, PLPC.MINIMUMFREQUENCY, PLPC.DELIVERREPLACEMENTQTY, PLPC.RESIDUALVALUESCHEME_ID, PLPC.SUPPRESSONPACKINGREPORTS, 0, PLPC.PRODUCT_ID, PRODUCT.CODE, " +
                getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT") +
                ", PRODUCT.TYPEOFMERCHANDISE, PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID,PLPC.SIZEDEFINITION_ID, SD.CODE, " +
                getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION") +
                ", PLPC.FINISHINGMETHOD_ID, FM.CODE, " +
                getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
                ", PRODUCT.PRODUCTGROUP_ID, PGPC.CUSTOMCODE, PG.CODE, PGPC.CUSTOMDESCRITPION, " +
                getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP") +
                ", PRODUCT.INVOICECOLUMN, PRODUCT.SHORTDESCRIPTION, PLPC.SEASONTYPE_ID, PLPC.CHARGERENTINACTIVESEASON, PG.ACTIVITY_ID, PLPC.CHARGEWASHESPACK, PLPC.QUANTITYRETURNED, PLPC.FREEQTYFREQUENCY, plpc.DEPOSITSTOCKCHARGEPERCENTAGE, PLPC.CHARGEWASHESONLYFORCOG, PRODUCT.MODEL, PRODUCT.PARENTPRODUCT_ID, PLPC.DEEDELIVERYSCHEME_ID, DEE.CODE, DEE.FREQUENCY, DEE.OFFSETWEEK, FM.PRICEFACTOR, PLPC.AUTOREPLACEMENTDIFFERENCE, PLPC.PRICEUSAGE, PLPC.INVOICEFREQRELATEDRENTPRICE, PLPC.INVWASHBASEDONSOIL, " +
                "coalesce((select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2\n" +
                "          where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                "            and PLPC2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                "            and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                "             and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n" +
                " \t\t\t\t\t\t and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n" +
                "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE)), " +
                "   (select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2, SIZEDEFINITION sz2 \n" +
                "           where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID \n" +
                "              and PLPC2.SIZEDEFINITION_ID = SZ2.SIZEDEFINITION_ID \n" +
                "              and SZ2.CODE = '*' \n" +
                "              and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n" +
                "              and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n" +
                "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n" +
                "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n" +
                "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n" +
                "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n" +
                "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))) , PLPC.SRCCHARGERENT, PLPC.IMAGECARE ," +
                "FM.WASHTYPE  , PLPC.CHARGESERVICECOSTS, PLPC.CHARGESERVICECOSTSFOR   , PLPC.STRAIGHTEVENEXCHANGE  , (select min(CUSTOMERACTIVITIES.processbusinessunit_id) " +
                "    from CUSTOMERACTIVITIES " +
                "  where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
                "    and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? " +
                "    and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID), PLPC.SRCPERCENTAGEBILLEDQTY, PLPC.CONTRACTPURCHASEORDER_ID , PLPC.CHARGEEXCESS, " +
                "PLPC.CHARGERENTNORETURNPOOLAFTERWKS" +
                ", PRODUCT.UNIQUEPOOLITEM" +
                ", PLPC.BUDGETUSAGE, PLPC.CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID, SALESCUSTBUDGETDEFINITION_ID, PLPC.BM4ALLOWSALES" +
                ", PLPC.NOTCHARGEOUTSTANDINGLOANS, PLPC.RENTBUSINESSUNIT_ID " +
                ", PLPC.DEPRECIATIONLOSSSCHEME_ID" +
                ", PLPC.SHOWFOCRENTONINVOICE, PLPC.BM1FIXEDWEARERS " +
                ", PLPC.REMARK, PLPC.PRINTREMARKONINVOICE" +
                ", PRODUCT.CUSTOMGARMENTCHARGE" +
                ", PLPC.ALLOWRETURNTOSTOCK " +
                ", PLPC.SRCPERCENTAGEDELIVEREDQTY, PLPC.BM1RENTCPWMAX " +
                (hasUniqueItemServiceModule ? ", PUIS.TYPE " : "") +
                "from PRODUCTLISTPERCUSTOMER PLPC left outer join DELIVERYSCHEME DEE " +
                "  on (plpc.DEEDELIVERYSCHEME_ID = DEE.DELIVERYSCHEME_ID), " +
                " PRODUCT " +
                (hasUniqueItemServiceModule ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS on PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID " : "") +
                ", SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG" +
                " where PLPC.CUSTOMER_ID = ?" +
                " and ((PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?) or (PLPC.DATEACTIVE >= ? and PLPC.DATEACTIVE <= ?))" +
                " and PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID" +
                " and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID" +
                " and PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID" +
                " and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID" +
                " and PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID" +
                " and PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID" +
                " and exists (select 1 from CUSTOMERACTIVITIES" +
                " where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID" +
                " and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?" +
                " and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID ";

      // Adds one '?' per activity, bound in list order below. It also closes the exists sub-select
      // opened above, so both branches must end with ')'.
      sqlStatement += isInvoicedPerActivity ? " and CUSTOMERACTIVITIES.ACTIVITY_ID in " + addMarksInSQLStatement(customerActivities.size()) + " ) " : " ) ";

      // The subscription and corrections filters each add one BILLINGMETHOD placeholder. When both
      // flags are set, both are appended in this order.
      sqlStatement += justForSubscription ? " and PLPC.CHANGESPERWEEK = 'N' AND PLPC.BILLINGMETHOD = ? " : "";
      sqlStatement += corectionsOnly ? " and PLPC.INVOICEFREQRELATEDRENTPRICE = 'Y' AND PLPC.INVENTORYBILLINGTYPE = 0 AND PLPC.BILLINGMETHOD = ? " : "";
      // Lines are sorted by product code, then by DATEINACTIVE, so lines of one product come out
      // in the order their periods end.
      sqlStatement += "order by PRODUCT.code, PLPC.DATEINACTIVE ";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      // one language id per description sub-select
      stmt.setLong(index++, cust.getLanguage().getID());
      // Four description sub-selects each get the customer's language; plantLanguageID is not used
      // for these.
      stmt.setLong(index++, cust.getLanguage().getID());
      stmt.setLong(index++, cust.getLanguage().getID());
      stmt.setLong(index++, cust.getLanguage().getID());
      // Binds the business unit for the min(processbusinessunit_id) sub-select in the select list.
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      stmt.setLong(index++, cust.getID());
      // A line matches the period if it is active on startDate (DATEACTIVE <= start <=
      // DATEINACTIVE) or starts within it (start <= DATEACTIVE <= end). For example, with a period
      // from the 1st to the 31st, lines running from the 15th to the 20th or from the 25th to the
      // next month both match, but a line ending before the 1st does not.
      stmt.setDate(index++, startDate);
      stmt.setDate(index++, startDate);
      stmt.setDate(index++, startDate);
      stmt.setDate(index++, endDate);
      // Binds the business unit for the exists sub-select on CUSTOMERACTIVITIES.
      stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
      if (isInvoicedPerActivity) {
        for (Iterator cua = customerActivities.iterator(); cua.hasNext(); ) {
          // Every element must be a CustomerActivities; any other type fails the cast here.
          stmt.setLong(index++, ((CustomerActivities) cua.next()).getActivity().getID());
        }
      }
      // Billing method 1 when loading for subscription only, 3 when loading corrections only; this
      // order matches the clauses appended above.
      if (justForSubscription) stmt.setInt(index++, 1);
      if (corectionsOnly) stmt.setInt(index++, 3);

      // Passes false for loading prices. When there is no in-arrear period end, the invoice end
      // date stands in for it.
      return getPLPCFromRS(stmt, cust, startDate, endDate, plantLanguageID, false, buId, endDateInArrearPeriod != null ? endDateInArrearPeriod : endDate, false);
    } catch (SQLException e) {
      // SQL errors are passed to the server handler and the caller gets an empty list instead of
      // an exception.
      ExceptionHandlerServer.handle(e);
      return new ArrayList();
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Shorthand with no start date, no business unit (-1) and no arrear end, and with prices loaded.
   */
  private ArrayList getPLPCFromRS(PreparedStatement stmt, Customer cust, Date invoiceEndDate, long plantLanguageID) throws SQLException, ServerArchipelException {
    return getPLPCFromRS(stmt, cust, null, invoiceEndDate, plantLanguageID, true, -1L, null);
  }

  private ArrayList getPLPCFromRS(PreparedStatement stmt, Customer cust, Date startDate, Date invoiceDate, long plantLanguageID, boolean loadPrices, long buId, Date endDateInArrearPeriod) throws SQLException, ServerArchipelException {
    // Passes true for the last flag, where the invoicing path above passes false.
    return getPLPCFromRS(stmt, cust, startDate, invoiceDate, plantLanguageID, loadPrices, buId, endDateInArrearPeriod, true);
  }

}
