package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Database access for product list entries per customer.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer>
        implements IPDProductListPerCustomer {

    private IPDSizeDefinition pdSizeDefinition;

    @Override
    public void resetNoChargeMerchandiseBuyout(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // Rows for this customer currently marked 4 are reset: the star size definition gets 0,
        // and every other size gets 3. Only rows marked 4 are touched, so running this again
        // changes nothing.
        String sqlStatement = "update PRODUCTLISTPERCUSTOMER PLPC "
            + "\t\tset PLPC.ALLOWRETURNTOSTOCK = case PLPC.SIZEDEFINITION_ID "
            + "                                   when ? then "
            + "                                    ? "
            + "                                   else "
            + "                                    ? "
            + "                                 end, "
            + "\t\t\t\tPLPC.SYSTEMUSER_ID = ?, "
            + "\t\t\t\tPLPC.TIMESTAMP = ? "
            + " where PLPC.CUSTOMER_ID = ? "
            + "\t\tand PLPC.ALLOWRETURNTOSTOCK = ? ";
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, pdSizeDefinition.getSizeStarID());
            stmt.setInt(index++, 0); //STAR

            stmt.setInt(index++, 3); //NO MERCHANDISE BUYOUT
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 4); //MBYO
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public List<ProductListPerCustomer> getPLPCsForInactivateCustomerWithMBYO(
            long customerID, long activityID, Date inactiveDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ProductListPerCustomer> result = new ArrayList<ProductListPerCustomer>();

        try {
            // When the customer has no budget protection row, NVL falls back to the bound default
            // of 0. The date filter keeps rows active on the inactive date as well as rows
            // starting after it, which matches the two updates in
            // setProductListPerCustomerInactive.
            String sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, "
                + "       PLPC.DATEINACTIVE, "
                + "       PLPC.CUSTOMER_ID, "
                + "       PLPC.ALLOWRETURNTOSTOCK, "
                + "       NVL ((select BP.MBYOPPERCENTAGE "
                + "              from PLPCBUDGETPROTECTION BP "
                + "             where BP.PRODUCTLISTPERCUSTOMER_ID = "
                + "                   PLPC.PRODUCTLISTPERCUSTOMER_ID), ?) "
                + "  from PRODUCTLISTPERCUSTOMER PLPC "
                + "  join CUSTOMEREXTRAINFO CEI "
                + "    on CEI.CUSTOMER_ID = PLPC.CUSTOMER_ID "
                + " where CEI.MERCHANDISEBUYOUTCHARGE = ? "
                + "   and PLPC.ALLOWRETURNTOSTOCK = ? "
                + " \tand PLPC.CUSTOMER_ID = ? "
                + "\t\tand ((PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE >= ?) "
                + "\t\t\t\t\tor PLPC.DATEACTIVE > ?) ";
            // The activity filter sits last in the SQL, so its parameter is bound last.
            if (activityID > 0) {
                sqlStatement = sqlStatement + " \tand PLPC.PRODUCT_ID in ("
                    + "select PRODUCT.PRODUCT_ID "
                    + " \t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PRODUCT, PRODUCTGROUP "
                    + " \t\t\t\t\t\t\t\t\t\t\t\t\t\t where PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID  "
                    + " \t\t\t\t\t\t\t\t\t\t\t\t\t\t and PRODUCTGROUP.ACTIVITY_ID = ?) ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // This binding order follows the placeholders top to bottom: the NVL default, then the
            // charge flag, the MBYO marker, the customer and the three dates.
            stmt.setDouble(index++, 0); //default percentage if there is no budget protection
            stmt.setString(index++, "Y");
            stmt.setInt(index++, 4); //MBYO
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, inactiveDate);
            stmt.setDate(index++, inactiveDate);
            stmt.setDate(index++, inactiveDate);
            if (activityID > 0) {
                stmt.setLong(index++, activityID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(index++));
                plpc.setDateInactive(rs.getDate(index++));
                plpc.setCustomer(new Customer(rs.getLong(index++)));
                plpc.setAllowReturnToStock(rs.getInt(index++));

                // The budget protection object is always created, even when no protection row
                // exists, and then holds the 0 default percentage.
                plpc.setPlpcBudgetProtection(new PLPCBudgetProtection(plpc.getID()));
                plpc.getPlpcBudgetProtection().setMBYOPercentage(rs.getDouble(index++));
                result.add(plpc);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    @Override
    public void setProductListPerCustomerInactive(ProxyCallbackProgressListener proxyPL,
            long customerID, long activityID, Date inactiveDate, GainLostReason lostReason,
            Competitor competitor) throws SQLException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        try {
            String sqlStatement = "update PRODUCTLISTPERCUSTOMER \t "
                + " set DATEINACTIVE = ?, "
                + "\t\t\t \tSYSTEMUSER_ID = ?, "
                + "\t\t\t\tTIMESTAMP = ? ";
            // The optional SET clauses are appended in the same order their parameters are bound
            // below. Adding or reordering a clause shifts every later parameter index.
            if (lostReason != null) {
                sqlStatement += ", LOSTREASON_ID = ? ";
            }
            if (competitor != null) {
                sqlStatement += ", LOSTCOMPETITOR_ID = ? ";
            }
            sqlStatement += " where CUSTOMER_ID = ? "
                + "\t\tand DATEACTIVE <= ? "
                + "\t\tand DATEINACTIVE >= ? ";

            // An activityID of 0 or less means all products of the customer. Any positive value
            // limits the update to products whose product group belongs to that activity.
            if (activityID > 0) {
                sqlStatement += " and PRODUCT_ID in ("
                    + "select PRODUCT.PRODUCT_ID "
                    + " from PRODUCT, PRODUCTGROUP "
                    + "where PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID  "
                    + " and PRODUCTGROUP.ACTIVITY_ID = ?) ";
            }

            stmt = con.prepareStatement(sqlStatement);

            int i = 1;
            stmt.setDate(i++, inactiveDate);
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, timeStamp);
            if (lostReason != null) {
                stmt.setLong(i++, lostReason.getID());
            }
            if (competitor != null) {
                stmt.setLong(i++, competitor.getID());
            }
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, inactiveDate);
            stmt.setDate(i++, inactiveDate);
            if (activityID > 0) {
                stmt.setLong(i++, activityID);
            }
            stmt.execute();
            // The progress bar advances once per executed update, so this method always advances
            // it twice when both statements succeed.
            proxyPL.incrementBar();

            // The second pass inactivates rows that start after the inactive date by collapsing
            // their period (DATEINACTIVE = DATEACTIVE). The first pass only covers rows active on
            // that date. Both passes must keep the same optional lost reason, competitor and
            // activity filters.
            sqlStatement = "update PRODUCTLISTPERCUSTOMER \t "
                + " set DATEINACTIVE = DATEACTIVE, "
                + "\t\t\t \tSYSTEMUSER_ID = ?, "
                + "\t\t\t\tTIMESTAMP = ? ";
            if (lostReason != null) {
                sqlStatement += ", LOSTREASON_ID = ? ";
            }
            if (competitor != null) {
                sqlStatement += ", LOSTCOMPETITOR_ID = ? ";
            }
            sqlStatement += " where CUSTOMER_ID = ? "
                + "\t and DATEACTIVE > ? ";

            if (activityID > 0) {
                sqlStatement += " and PRODUCT_ID in ("
                    + "select PRODUCT.PRODUCT_ID "
                    + " from PRODUCT, PRODUCTGROUP "
                    + "where PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID  "
                    + " and PRODUCTGROUP.ACTIVITY_ID = ?) ";
            }

            // The first statement is closed before the variable is reused, because the finally
            // block only closes the last one.
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);

            i = 1;
            stmt.setLong(i++, getSysUserID());
            stmt.setTimestamp(i++, timeStamp);
            if (lostReason != null) {
                stmt.setLong(i++, lostReason.getID());
            }
            if (competitor != null) {
                stmt.setLong(i++, competitor.getID());
            }
            stmt.setLong(i++, customerID);
            stmt.setDate(i++, inactiveDate);
            if (activityID > 0) {
                stmt.setLong(i++, activityID);
            }
            stmt.execute();
            proxyPL.incrementBar();
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public long getPLPCFinishingMethod(long customerID, long productID, long sizeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT FINISHINGMETHOD_ID"
                + " FROM PRODUCTLISTPERCUSTOMER WHERE "
                + " CUSTOMER_ID = ? AND PRODUCT_ID =  ?"
                + " AND SIZEDEFINITION_ID = ? AND "
                + " ? between DATEACTIVE AND DATEINACTIVE ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return 0;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<FinishingMethod> getPLPCFinishingMethods(long customerID, long productID,
            long sizeID, boolean checkClean, Date deliveryDate)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<FinishingMethod> arrayFm = new ArrayList<FinishingMethod>();
        try {
            // The description sub-select takes the first parameter (the current language), so the
            // language is bound before the customer.
            String sqlStatement = "SELECT PLPC.FINISHINGMETHOD_ID, FM.CODE , "
                + getCFsDescriptionSubSelect("PLPC.FINISHINGMETHOD_ID", "FINISHINGMETHOD")
                + "                             FROM PRODUCTLISTPERCUSTOMER PLPC, FINISHINGMETHOD FM\n"
                + "                            WHERE  PLPC.CUSTOMER_ID = ? AND  \n"
                + "                            PLPC.PRODUCT_ID =  ? AND  \n"
                + "                            (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?) AND  \n"
                + "                            ? BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE \n"
                + "                            AND FM.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID\n"
                + "                             ";
            // When checkClean is set, only rows whose CLEANCOUNT is "Y" are kept.
            if (checkClean) {
                sqlStatement += " AND PLPC.CLEANCOUNT = ?\n ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            // Rows for the given size and for the star size are both accepted.
            stmt.setLong(idx++, sizeID);
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            stmt.setLong(idx++, sizeStarID);
            stmt.setDate(idx++, deliveryDate);
            if (checkClean) {
                stmt.setString(idx++, "Y");
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                FinishingMethod fm = new FinishingMethod();
                fm.setID(rs.getLong(idx++));
                fm.setCode(rs.getString(idx++));
                fm.addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(idx++)));
                // The same finishing method can come back for both sizes. contains relies on
                // FinishingMethod equality to keep it only once.
                if (!arrayFm.contains(fm)) {
                    arrayFm.add(fm);
                }
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return arrayFm;
    }

    @Override
    public ProductListPerCustomer getProductListPerCustomerForIssue(Date date, long customerID,
            long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmtFM = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER "
                + "where CUSTOMER_ID = ? "
                + "and PRODUCT_ID = ? "
                + "and SIZEDEFINITION_ID = ? "
                + "and DATEACTIVE <= ? "
                + "and DATEINACTIVE >= ? ";

            stmt = con.prepareStatement(sqlStatement);
            // Reuses the base query's text after its leading "select " (7 characters) so the index
            // hint can be inserted, then narrows it to the finishing method. The base query must
            // keep starting with exactly "select " or this slice breaks.
            stmtFM = con.prepareStatement("select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ "
                + sqlStatement.substring(7) + " and FINISHINGMETHOD_ID = ? ");

            stmtFM.setLong(1, customerID);
            stmtFM.setLong(2, productID);
            stmtFM.setLong(3, sizeDefinitionID);
            stmtFM.setDate(4, date);
            stmtFM.setDate(5, date);
            stmtFM.setLong(6, finishingMethodID);
            rs = stmtFM.executeQuery();
            if (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                loadInfo(plpc);
                return plpc;
            }
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            rs = stmt.executeQuery();
            if (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                loadInfo(plpc);
                return plpc;
            }

            // The parameters are set again because the size changes to the special size. The
            // earlier result set is closed before the statement runs a second time.
            stmtFM.setLong(1, customerID);
            stmtFM.setLong(2, productID);
            stmtFM.setLong(3, getSpecialSizeID());
            stmtFM.setDate(4, date);
            stmtFM.setDate(5, date);
            stmtFM.setLong(6, finishingMethodID);
            DbUtils.close(rs);
            rs = stmtFM.executeQuery();
            if (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                loadInfo(plpc);
                return plpc;
            }
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, getSpecialSizeID());
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            DbUtils.close(rs);
            rs = stmt.executeQuery();
            if (rs.next()) {
                ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1));
                loadInfo(plpc);
                return plpc;
            } else {
                return null;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            return null;
        } finally {
            try {
                // The finally block closes both statements. stmtFM is closed separately because
                // DbUtils.close here takes only one statement.
                DbUtils.close(rs, stmt);
                if (stmtFM != null) {
                    stmtFM.close();
                }
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public Date getEndDateFullRent(long customerID, long productID, long sizeID,
            long finishingMethodID, int daysInCircPrevIssue) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Date endDateFullRent = ABSDateUtils.getABSMaxDate();
        // the first row after ordering decides the calculation weeks;
        // the given size is tried before the special size
        try {
            // Each branch carries an end-rent-date method value in column 2. The first branch uses
            // the row's own value, the others use the constants 2, 3 and 4, and "order by 2" sorts
            // on that column. The ordering puts the given size before the special size, and within
            // a size the finishing-method match before the plain size match. If the first branch's
            // own method values exceed 2, that priority no longer holds.
            stmt = conn.prepareStatement("select b.calculationweeks, "
                + "a.EndRentDateMethod "
                + " from productlistpercustomer a, residualvaluescheme b "
                + " where a.residualvaluescheme_id = b.residualvaluescheme_id "
                + " \tand a.customer_id = ? "
                + " \tand a.product_id = ? "
                + " \tand a.sizedefinition_id = ? "
                + " \tand a.finishingmethod_id = ? "
                + "union all "
                + "select b.calculationweeks, "
                + "2 "
                + " from productlistpercustomer a, residualvaluescheme b "
                + " where a.residualvaluescheme_id = b.residualvaluescheme_id "
                + " \tand a.customer_id = ? "
                + " \tand a.product_id = ? "
                + " \tand a.sizedefinition_id = ? "
                + "union all "
                + "select b.calculationweeks, "
                + "3 "
                + " from productlistpercustomer a, residualvaluescheme b "
                + " where a.residualvaluescheme_id = b.residualvaluescheme_id "
                + " \tand a.customer_id = ? "
                + " \tand a.product_id = ? "
                + " \tand a.sizedefinition_id = ? "
                + " \tand a.finishingmethod_id = ? "
                + "union all "
                + "select b.calculationweeks, "
                + "4 "
                + " from productlistpercustomer a, residualvaluescheme b "
                + " where a.residualvaluescheme_id = b.residualvaluescheme_id "
                + " \tand a.customer_id = ? "
                + " \tand a.product_id = ? "
                + " \tand a.sizedefinition_id = ? "
                + "order by 2");

            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeID);
            stmt.setLong(4, finishingMethodID);

            stmt.setLong(5, customerID);
            stmt.setLong(6, productID);
            stmt.setLong(7, sizeID);

            stmt.setLong(8, customerID);
            stmt.setLong(9, productID);
            stmt.setLong(10, getSpecialSizeID());
            stmt.setLong(11, finishingMethodID);

            stmt.setLong(12, customerID);
            stmt.setLong(13, productID);
            stmt.setLong(14, getSpecialSizeID());
            rs = stmt.executeQuery();

            // No matching scheme in any branch leaves the maximum date as the result. The
            // exception is caught below and deliberately not reported.
            if (!rs.next()) {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }

            int calculationWeeks = rs.getInt(1);
            int endRentDateMethod = rs.getInt(2);
            // Days = 7 * calculation weeks, reduced by the previous issue's circulation days only
            // when the method is 1. For example, 4 weeks with method 1 and 10 days gives today +
            // 18. With method 2 it gives today + 28.
            endDateFullRent = ABSDateUtils.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()),
                    (7 * calculationWeeks) - (endRentDateMethod == 1 ? daysInCircPrevIssue : 0));
        } catch (java.lang.Exception ex) {
            if (ex instanceof ExhaustedResultSetException) {
                // no scheme found: keep the maximum date
            } else {
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (java.lang.Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return endDateFullRent;
    }

    @Override
    public long getSeasonTypeID(long plpcID) throws ServerArchipelException {
        // returns the season type for the product list per customer
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            // Returns -1 when the id has no row and also when an SQL error occurs. Callers cannot
            // tell these two cases apart from a missing season type.
            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } catch (SQLException sqle) {

            ExceptionHandlerServer.handle(sqle);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getFixedRentQuantity(Date date, long customerID, long productID, long sizeID,
            long finMethodID) throws ServerArchipelException {
        // Delegates to the overload with its last flag set to false.
        return getFixedRentQuantity(date, customerID, productID, sizeID, finMethodID, false);
    }

}
