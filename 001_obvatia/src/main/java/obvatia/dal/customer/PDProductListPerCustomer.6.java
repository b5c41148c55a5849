package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {
    // Builds the CASE0 select column that sums the fixed rent quantity of the customer's active standard delivery lines,
    // skipping lines that are temporarily stopped for the given year/week (and optionally the given date range).
    private String getSQLLoadFixedQtyForPLPCCollection(final boolean loadFixedQuantity, final boolean checkFixedQuantityForDate) {
        if (loadFixedQuantity) {
            String sqlStatement = ", case when PRODUCTLISTPERCUSTOMER.Billingmethod = 1 and PRODUCTLISTPERCUSTOMER.Changesperweek = 'N' then " +
                " ( select coalesce(sum(SDL.FIXEDRENTQUANTITY), 0) " +
                '\t' + '\t' + '\t' + "from STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPDP, " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "STANDARDDELIVERY SD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                " " + '\t' + '\t' + '\t' + "where SDL.STANDARDDELIVERY_ID = SD.STANDARDDELIVERY_ID and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "SD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "DEP.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.Customer_Id and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "PLPDP.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.Product_Id and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "PLPDP.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.Sizedefinition_Id and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "PLPDP.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.Finishingmethod_Id and " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "? between SDL.DATEACTIVE and SDL.DATEINACTIVE and " +
                "\t\t\t\t\t\t(nvl(SDL.SEASON_ID, 0) = 0 or " +
                " " + '\t' + '\t' + '\t' + "\t" + "\t" + "\t" + "\t" + "exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL.SEASON_ID and SW.WEEKNUMBER = ?)) and " +
                " not exists (select 1 from TEMPORARYDELIVERYSTOP YWS " +
                "            where YWS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and " +
                "                  YWS.TEMPSTOPRENTFORYEARWEEK = 'Y' and YWS.TEMPORARYSTOPSTARTYEAR != 0 and " +
                "                  ((? = YWS.TEMPORARYSTOPSTARTYEAR and ? >= YWS.TEMPSTOPSTARTWEEKFORYEAR) or ? > YWS.TEMPORARYSTOPSTARTYEAR) and " +
                "                  ((? = YWS.TEMPORARYSTOPENDYEAR and ? <= YWS.TEMPSTOPENDWEEKFORYEAR) or ? < YWS.TEMPORARYSTOPENDYEAR)) and " +
                " not exists (select 1 from TEMPORARYDELIVERYSTOP WS " +
                "            where WS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and " +
                "                  WS.TEMPSTOPRENTFORWEEK = 'Y' and WS.TEMPORARYSTOPSTARTWEEK != 0 and " +
                "                  ((WS.TEMPORARYSTOPSTARTWEEK <= WS.TEMPORARYSTOPENDWEEK and " +
                "                   ? between WS.TEMPORARYSTOPSTARTWEEK and WS.TEMPORARYSTOPENDWEEK) or " +
                "                  (WS.TEMPORARYSTOPSTARTWEEK > WS.TEMPORARYSTOPENDWEEK and " +
                "                   (? > WS.TEMPORARYSTOPSTARTWEEK or ? < WS.TEMPORARYSTOPENDWEEK)))) ";

            if (checkFixedQuantityForDate) {
                sqlStatement = sqlStatement + " and not exists (select 1 from TEMPORARYDELIVERYSTOP WS " +
                    "            where WS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID " +
                    "              and WS.TEMPSTOPRENTFORDATE = 'Y' " +
                    "              and WS.STARTDATE <= ? " +
                    "              and WS.ENDDATE >= ? ) ";
            }

            sqlStatement = sqlStatement + '\t' +
                ") else null end CASE0 ";

            return sqlStatement;
        }

        return "";
    }

}
