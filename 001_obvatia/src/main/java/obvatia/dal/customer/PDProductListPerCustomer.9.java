package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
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

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate that loads the customer product list rows that can be invoiced for a given
 * customer and date.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
        implements IPDProductListPerCustomer {

    /**
     * Returns the entries active on invoiceDate, meaning DATEACTIVE <= invoiceDate <=
     * DATEINACTIVE. Only product groups whose activity belongs to the session's current business
     * unit are included. That unit can be the invoicing, processing or internal processing unit of
     * the customer activity. Rental quantity adjustments are summed up to and including
     * invoiceDate.
     */
    @Override
    public ArrayList getPLPCToInvoice(Customer cust, Date invoiceDate, long plantLanguageID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;

        // This is read once so that the PUIS.TYPE column and the PRODUCTUNIQUEITEMSERVICE join are
        // either both present or both absent. Without the join, that alias would not resolve.
        boolean hasUniqueItemServiceModule = hasUniqueItemServiceModule();

        try {
            // The literal 0 column and the order of every selected column must stay as they are,
            // since getPLPCFromRS reads this result set. Placeholders are numbered by their
            // position in the text, so moving a subselect shifts every later bind index.
            sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEACTIVE, PLPC.DATEINACTIVE,"
                    + " PLPC.CODEUNIQUELY, PLPC.SOILWEIGHT, PLPC.ONSITEINVENTORYCOUNT, PLPC.RENTPRICEPERFREQUENCY,"
                    + " PLPC.CHANGESPERWEEK, PLPC.PERCENTAGEAFTERDEPRECIATION, PLPC.BILLINGMETHOD, PLPC.SOILCOUNTMETHOD,"
                    + " PLPC.SRCMETHOD, PLPC.CLEANCOUNT, PLPC.SRCPERCENTAGESOILCOUNT, PLPC.SRCPERCENTAGEINVENTORY,"
                    + " PLPC.SRCQUANTITY, PLPC.SRCFREQUENCY, PLPC.CHARGEOVERUSE, PLPC.CHARGESTOCKROOMINVENTORY,"
                    + " PLPC.MINIMUMTURNAROUND, PLPC.MINIMUMQUANTITY, PLPC.QTYFREEOFCHARGE, PLPC.CUSTOMCODE,"
                    + " PLPC.CUSTOMDESCRIPTION, PLPC.CUSTOMBUNDLESIZE, PLPC.DELAYEDEVENEXCHANGE, 0,"
                    + " PLPC.INVENTORYBILLINGTYPE, PLPC.MINIMUMFREQUENCY, PLPC.DELIVERREPLACEMENTQTY,"
                    + " PLPC.RESIDUALVALUESCHEME_ID, PLPC.SUPPRESSONPACKINGREPORTS,"
                    + "  (  select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0)"
                    + "      from RENTALQTYADJUSTMENT, PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT"
                    + "      where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and"
                    + "        PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and"
                    + "        DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and"
                    + "        DEPARTMENT.CUSTOMER_ID = PLPC.CUSTOMER_ID and"
                    + "        PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PLPC.PRODUCT_ID and"
                    + "        PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and"
                    + "        PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID and"
                    + "        ADJUSTMENTDATE <= ? ), PLPC.PRODUCT_ID, PRODUCT.CODE, "
                    + getCFsDescriptionSubSelect("PLPC.PRODUCT_ID", "PRODUCT")
                    + ", PRODUCT.TYPEOFMERCHANDISE,"
                    + " PRODUCT.RENTTURNOVERGROUP_ID, PRODUCT.WASHTURNOVERGROUP_ID, PRODUCT.SALESTURNOVERGROUP_ID, "
                    + "PLPC.SIZEDEFINITION_ID, SD.CODE, "
                    + getCFsDescriptionSubSelect("PLPC.SIZEDEFINITION_ID", "SIZEDEFINITION")
                    + ", PLPC.FINISHINGMETHOD_ID, FM.CODE, "
                    + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", PRODUCT.PRODUCTGROUP_ID,"
                    + " PGPC.CUSTOMCODE, PG.CODE, PGPC.CUSTOMDESCRITPION, "
                    + getCFsDescriptionSubSelect("PG.PRODUCTGROUP_ID", "PRODUCTGROUP")
                    + ", PRODUCT.INVOICECOLUMN, PRODUCT.SHORTDESCRIPTION, PLPC.SEASONTYPE_ID,"
                    + " PLPC.CHARGERENTINACTIVESEASON, PG.ACTIVITY_ID, PLPC.CHARGEWASHESPACK,"
                    + " PLPC.QUANTITYRETURNED, PLPC.FREEQTYFREQUENCY, PLPC.DEPOSITSTOCKCHARGEPERCENTAGE,"
                    + " PLPC.CHARGEWASHESONLYFORCOG, PRODUCT.MODEL, PRODUCT.PARENTPRODUCT_ID, PLPC.DEEDELIVERYSCHEME_ID,"
                    + " DEE.CODE, DEE.FREQUENCY, DEE.OFFSETWEEK, FM.PRICEFACTOR, PLPC.AUTOREPLACEMENTDIFFERENCE,"
                    + " PLPC.PRICEUSAGE, PLPC.INVOICEFREQRELATEDRENTPRICE, PLPC.INVWASHBASEDONSOIL, "
                    + "coalesce((select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2\n"
                    + "          where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                    + "            and PLPC2.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
                    + "            and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                    + "             and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n"
                    + "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n"
                    + "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                    + "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
                    + "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                    + "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE)),"
                    + "    (select PLPC2.DATEACTIVE from PRODUCTLISTPERCUSTOMER PLPC2, SIZEDEFINITION sz2 \n"
                    + "           where PLPC2.PRODUCT_ID = PLPC.PRODUCT_ID \n"
                    + "              and PLPC2.SIZEDEFINITION_ID = SZ2.SIZEDEFINITION_ID \n"
                    + "              and SZ2.CODE = '*' \n"
                    + "              and PLPC2.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
                    + "              and PLPC2.DATEACTIVE >= PLPC.DATEINACTIVE \n"
                    + "             and PLPC2.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "             and PLPC2.DATEINACTIVE <= (select min(PLPC3.DATEINACTIVE) from PRODUCTLISTPERCUSTOMER PLPC3\n"
                    + "                                           where PLPC3.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                    + "                                                 and PLPC3.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID\n"
                    + "                                                 and PLPC3.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                    + "                                                 and PLPC3.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "                                                 and PLPC3.DATEACTIVE >= PLPC.DATEINACTIVE))) "
                    + " , PLPC.SRCCHARGERENT, PLPC.IMAGECARE, FM.WASHTYPE \n"
                    + " , PLPC.CHARGESERVICECOSTS, PLPC.CHARGESERVICECOSTSFOR   "
                    + ", PLPC.STRAIGHTEVENEXCHANGE  , (select min(CUSTOMERACTIVITIES.processbusinessunit_id)     "
                    + "from CUSTOMERACTIVITIES   where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID     and "
                    + "(CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?"
                    + " or          CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)     and CUSTOMERACTIVITIES.ACTIVITY_ID"
                    + " = PG.ACTIVITY_ID), PLPC.SRCPERCENTAGEBILLEDQTY, PLPC.CONTRACTPURCHASEORDER_ID "
                    + ", PLPC.CHARGEEXCESS, PLPC.CHARGERENTNORETURNPOOLAFTERWKS,PRODUCT.UNIQUEPOOLITEM"
                    + ", PLPC.BUDGETUSAGE, PLPC.CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID,"
                    + " SALESCUSTBUDGETDEFINITION_ID, PLPC.BM4ALLOWSALES "
                    + " , PLPC.NOTCHARGEOUTSTANDINGLOANS, PLPC.RENTBUSINESSUNIT_ID, PLPC.DEPRECIATIONLOSSSCHEME_ID,"
                    + " PLPC.SHOWFOCRENTONINVOICE, PLPC.BM1FIXEDWEARERS "
                    + " , PLPC.REMARK, PLPC.PRINTREMARKONINVOICE, PRODUCT.CUSTOMGARMENTCHARGE,"
                    + " PLPC.ALLOWRETURNTOSTOCK , PLPC.SRCPERCENTAGEDELIVEREDQTY, PLPC.BM1RENTCPWMAX  "
                    + (hasUniqueItemServiceModule ? ", PUIS.TYPE " : "") + "from PRODUCTLISTPERCUSTOMER PLPC "
                    + "left outer join DELIVERYSCHEME DEE   on (plpc.DEEDELIVERYSCHEME_ID = DEE.DELIVERYSCHEME_ID), "
                    + "PRODUCT " + (hasUniqueItemServiceModule
                            ? "left outer join PRODUCTUNIQUEITEMSERVICE PUIS on "
                                    + "PRODUCT.PRODUCT_ID = PUIS.PRODUCT_ID "
                            : "")
                    + ", SIZEDEFINITION SD, FINISHINGMETHOD FM, PRODUCTGROUPPERCUSTOMER PGPC, PRODUCTGROUP PG where"
                    + " PLPC.CUSTOMER_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ? "
                    + "and PLPC.PRODUCT_ID = PRODUCT.PRODUCT_ID and PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and "
                    + "PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.CUSTOMER_ID = PGPC.CUSTOMER_ID and "
                    + "PRODUCT.PRODUCTGROUP_ID = PGPC.PRODUCTGROUP_ID and "
                    + "PRODUCT.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID and "
                    + "exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = PLPC.CUSTOMER_ID "
                    + "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID"
                    + " = ? or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?) "
                    + "and CUSTOMERACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID) ";

            stmt = con.prepareStatement(sqlStatement);
            // This is the cutoff for the RENTALQTYADJUSTMENT sum. It is the first placeholder in
            // the text.
            stmt.setDate(1, invoiceDate);
            // Positions 2 to 5 are the placeholders inside the four getCFsDescriptionSubSelect
            // fragments, in the order product, size, finishing method, product group. All four are
            // bound to the customer's language, not plantLanguageID.
            stmt.setLong(2, cust.getLanguage().getID());
            stmt.setLong(3, cust.getLanguage().getID());
            stmt.setLong(4, cust.getLanguage().getID());
            stmt.setLong(5, cust.getLanguage().getID());
            // Positions 6 to 8 belong to the process business unit subselect in the column list.
            // That subselect takes the lowest PROCESSBUSINESSUNIT_ID that matches.
            stmt.setLong(6, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(7, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(8, getSession().getCurrentBusinessUnit().getID());
            // Positions 9 to 11 are the outer WHERE: the customer, then invoiceDate against both
            // DATEACTIVE and DATEINACTIVE.
            stmt.setLong(9, cust.getID());
            stmt.setDate(10, invoiceDate);
            stmt.setDate(11, invoiceDate);
            // Positions 12 to 14 are the EXISTS filter. It uses the same three business unit
            // columns as positions 6 to 8, so the subselect in the column list finds a row for
            // every row returned.
            stmt.setLong(12, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(13, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(14, getSession().getCurrentBusinessUnit().getID());

            // getPLPCFromRS runs the statement and builds the result objects. The statement is
            // closed in finally only after that method has returned.
            return getPLPCFromRS(stmt, cust, invoiceDate, plantLanguageID);
        } catch (SQLException e) {
            // A SQL failure is handed to the exception handler. If the handler returns normally,
            // the caller gets an empty list, not null.
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Range variant. It delegates with justForSubscription set to false.
     */
    @Override
    public ArrayList getPLPCToInvoice(Customer cust, Date startDate, Date endDate, long plantLanguageID, long buId)
            throws ServerArchipelException {
        return getPLPCToInvoice(cust, startDate, endDate, plantLanguageID, buId, false);

    }

    /**
     * Delegates with both trailing object arguments set to null and corectionsOnly set to false.
     */
    @Override
    public ArrayList getPLPCToInvoice(Customer cust, Date startDate, Date endDate, long plantLanguageID, long buId,
            boolean justForSubscription) throws ServerArchipelException {
        return getPLPCToInvoice(cust, startDate, endDate, plantLanguageID, buId, justForSubscription, null, null,
                false);

    }

    /**
     * Same as the previous variant, but it passes corectionsOnly through.
     */
    @Override
    public ArrayList getPLPCToInvoice(Customer cust, Date startDate, Date endDate, long plantLanguageID, long buId,
            boolean justForSubscription, boolean corectionsOnly) throws ServerArchipelException {
        return getPLPCToInvoice(cust, startDate, endDate, plantLanguageID, buId, justForSubscription, null, null,
                corectionsOnly);

    }

}
