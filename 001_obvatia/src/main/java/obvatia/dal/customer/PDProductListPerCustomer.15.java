package obvatia.dal.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for customer product list entries. It reads net rental quantity in
 * circulation and stores per-plant sort addresses.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer
{

    /**
     * Sums the rental quantity adjustments up to today for the customer's product, size and finishing method.
     * Returns -1 when there is no business unit, no matching row or an error occurred.
     */
    private int loadInventoryInCirc(Connection conn, long plpcID) throws SQLException, ServerArchipelException
    {
        if (getSession().getCurrentBusinessUnit() == null)
        {
            return -1;
        }

        PreparedStatement stmtLoad = null;
        ResultSet rs = null;
        try
        {
            // Three correlated scalar subqueries, one per adjustment bucket, each matched back to
            // the outer customer row on customer, product, size and finishing method. The first
            // takes every origin except 2, dated by ADJUSTMENTDATE.
            String sqlStatement =
                    "select (select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) \n " +
                    "          from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment  \n " +
                    "          where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and \n " +
                    "            DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and \n " +
                    "            DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and \n " +
                    "            RENTALQTYADJUSTMENT.ORIGIN <> 2 and\n " +
                    "            ADJUSTMENTDATE <= ? ),\n" +

                    "\n(select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) \n " +
                    "          from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment  \n " +
                    "          where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and \n " +
                    "            DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and \n " +
                    "            DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and \n " +
                    "            RENTALQTYADJUSTMENT.ORIGIN = 2 and\n " +
                    "            RENTALQTYADJUSTMENT.DELIVERYVARIATIONS_ID is null and\n " +
                    "            ADJUSTMENTDATE <= ? ),\n" +

                    "\n(select coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0) \n " +
                    "          from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment, deliveryvariations  \n " +
                    "          where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and \n " +
                    "            DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and \n " +
                    "            DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and \n " +
                    "            PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and \n " +
                    "            RENTALQTYADJUSTMENT.ORIGIN = 2 and\n " +
                    "            RENTALQTYADJUSTMENT.DELIVERYVARIATIONS_ID = DELIVERYVARIATIONS.DELIVERYVARIATIONS_ID and\n " +
                    "            DELIVERYVARIATIONS.DELIVERYDATE <= ? )  " +
                    "from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ? ";

            stmtLoad = conn.prepareStatement(sqlStatement);

            // One date, today, is bound to all three date parameters so that every bucket uses the
            // same cutoff. The cutoff is inclusive (<=).
            Date stmpDateStart = new Date(System.currentTimeMillis());
            stmtLoad.setDate(1, stmpDateStart);
            stmtLoad.setDate(2, stmpDateStart);
            stmtLoad.setDate(3, stmpDateStart);
            // The outer row selects the single customer product list entry. If no row matches,
            // rs.next() is false and the method falls through to -1.
            stmtLoad.setLong(4, plpcID);
            rs = stmtLoad.executeQuery();

            if (rs.next())
            {
                // Net quantity in circulation is the sum of the three buckets. An int column value
                // of SQL NULL reads as 0, though coalesce already keeps each sum non-null.
                // Example: 40 + (-5) + 12 = 47.
                return (rs.getInt(1) + rs.getInt(2) + rs.getInt(3));
            }
        }
        catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }

        finally
        {
            // Result set and statement are closed even on failure. Errors while closing are passed
            // to the handler rather than propagated.
            try
            {
                DbUtils.close(rs);
                if (stmtLoad != null)
                {
                    stmtLoad.close();
                }
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handle(ex);
            }
        }
        // Reached when no row matched or after an exception was handled. Callers cannot tell -1
        // apart from a genuine net quantity of -1.
        return -1;
    }


    /**
     * Upserts the sort address for this customer product list entry under the plant of the current
     * business unit. It writes nothing when there is no business unit or checkModule() is false.
     */
    private void storeSortAddress(Connection conn, long plpcID, String sortAddress, long sysUserID, Timestamp timestamp)
            throws SQLException, ServerArchipelException
    {
        if( getSession().getCurrentBusinessUnit() == null )
        {
            return;
        }

        if (! this.checkModule())
        {
            return;
        }


        PreparedStatement stmtStore = null;

        try
        {
            // Update first. A zero row count means this plant has no row yet for the entry.
            stmtStore = conn.prepareStatement(
                    "update SORTADDRESSPERPRODPERCUST set Sortaddress = ?, Systemuser_Id = ?, Timestamp = ? where PLANT_ID = ? and Productlistpercustomer_Id = ? ");

            stmtStore.setString(1, sortAddress);
            stmtStore.setLong(2, sysUserID);
            stmtStore.setTimestamp(3, timestamp);
            stmtStore.setLong(4, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmtStore.setLong(5, plpcID);

            // no existing row for this plant: insert one instead
            if (stmtStore.executeUpdate() == 0)
            {
                // The update statement is closed before the variable is reused. Otherwise it would
                // never be closed, because the finally block only sees the last statement.
                stmtStore.close();

                // The insert carries the same values as the update, in the column order of the
                // insert.
                stmtStore = conn.prepareStatement("insert into SORTADDRESSPERPRODPERCUST (PLANT_ID, Productlistpercustomer_Id, Sortaddress, Systemuser_Id, Timestamp) values (?, ?, ?, ?, ?)"
                );

                stmtStore.setLong(1, getSession().getCurrentBusinessUnit().getPlant().getID());
                stmtStore.setLong(2, plpcID);
                stmtStore.setString(3, sortAddress);
                stmtStore.setLong(4, sysUserID);
                stmtStore.setTimestamp(5, timestamp);
                stmtStore.executeUpdate();
            }
        }
        catch( Exception ex )
        {
            // Exceptions from either statement are handed to the handler and not rethrown, so a
            // failed store is silent to the caller.
            ExceptionHandlerServer.handle( ex );
        }
        finally
        {
            try
            {
                if( stmtStore != null )
                {
                    stmtStore.close();
                }
            }
            catch( Exception ex )
            {
                ExceptionHandlerServer.handle( ex );
            }
        }
    }

}
