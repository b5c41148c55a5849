package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for product list entries per customer: product
 * conversions, stock charges, inactive dates, route and depot lookups.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private IPDSizeDefinition pdSizeDefinition;

    /**
     * Checks for an active (STATUS 1) product conversion that has started on or before the invoice
     * date and has this entry as its destination.
     */
    @Override
    public boolean existProductConversionLines(long plpcID, Date invoiceDate)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean existsPC = false;
        try {
            sqlStatement =
                    "select count(pc.PRODUCTCONVERSION_ID)\n" +
                    "from PRODUCTCONVERSION pc\n" +
                    "join PRODUCTCONVERSIONLINE pcl ON pc.PRODUCTCONVERSION_ID = pcl.PRODUCTCONVERSION_ID\n" +
                    "where pcl.DESTINATIONPLPC_ID = ?\n" +
                    "and pc.STARTDATE <= ?\n" +
                    "and pc.STATUS = 1";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, plpcID);
            stmt.setDate(idx++, invoiceDate);
            rs = stmt.executeQuery();
            // Several conversion lines may match; any count above zero means true.
            if (rs.next())
                existsPC = rs.getInt(1) > 0 ? true : false;

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return existsPC;
    }

    @Override
    public boolean isProductConversionInThePastWeek(long productID, long customerID, Date invoiceDate)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean resultOk = false;
        try {
            sqlStatement =
                    "select pc.STARTDATE\n" +
                    "from PRODUCTCONVERSION pc\n" +
                    "join PRODUCT p on pc.DESTINATIONPRODUCT_ID = p.PRODUCT_ID\n" +
                    "join CUSTOMER c on pc.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                    "where p.PRODUCT_ID = ?\n" +
                    "and c.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // A null STARTDATE throws here. The exception is caught below and handled, and the
                // method then returns false.
                LocalDate productConversionStartDate = rs.getDate(1).toLocalDate();
                // Both bounds are exclusive. With an invoice date of the 10th, a start date from
                // the 4th to the 9th passes, while the 3rd and the 10th itself do not. Only the
                // first returned conversion row is checked, and the query has no ORDER BY, so when
                // several exist the one checked is not fixed.
                resultOk = (invoiceDate.toLocalDate().minusDays(7).isBefore(productConversionStartDate)) && (productConversionStartDate.isBefore(invoiceDate.toLocalDate()));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (SQLException sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
        return resultOk;
    }

    @Override
    public ProductListPerCustomer retrieveProductConversionSourcePLPC(long destPLPCId, Date invoiceDate)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        ProductListPerCustomer result = null;
        try {
            sqlStatement =
                    "select sourceplpc.PRODUCTLISTPERCUSTOMER_ID, sourceplpc.PRODUCT_ID, sourceplpc.SIZEDEFINITION_ID, sourceplpc.FINISHINGMETHOD_ID\n" +
                    "from PRODUCTCONVERSION pc\n" +
                    "join PRODUCTCONVERSIONLINE pcl ON pc.PRODUCTCONVERSION_ID = pcl.PRODUCTCONVERSION_ID\n" +
                    "join PRODUCTLISTPERCUSTOMER sourceplpc on sourceplpc.PRODUCTLISTPERCUSTOMER_ID = pcl.SOURCEPLPC_ID\n" +
                    "where pcl.DESTINATIONPLPC_ID = ?\n" +
                    "and pc.STARTDATE <= ?\n" +
                    "and pc.STATUS = 1";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, destPLPCId);
            stmt.setDate(idx++, invoiceDate);
            rs = stmt.executeQuery();

            // Only the first matching source is returned. The entry, product, size and finishing
            // method carry only their ids. The result is null when there is no match or the query
            // fails.
            if (rs.next()) {
                idx = 1;

                result = new ProductListPerCustomer(rs.getLong(idx++));
                result.setProduct(new Product(rs.getLong(idx++)));
                result.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
                result.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
        return result;
    }

    /**
     * True when the customer has an active entry for this product that charges rent on stock,
     * either for the given size or for the special size.
     */
    @Override
    public boolean checkProductListPerCustomerForStockCharge(long customerID, long productID, long sizeDefinitionID)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // One timestamp is used for both date bounds and for both queries, so the two attempts
        // test the same day. A row counts as active on that day when DATEACTIVE <= date <=
        // DATEINACTIVE, with both ends inclusive.
        Date date = new Date(System.currentTimeMillis());
        try {
            sqlStatement =
                    "select PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +
                            "  from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n" +
                            " where PLPC.CUSTOMER_ID = ?" + "\r\n" +
                            "   and PLPC.PRODUCT_ID = ?" + "\r\n" +
                            "   and PLPC.SIZEDEFINITION_ID = ?" + "\r\n" +
                            "   and PLPC.Chargerentonstock = 'Y'" + "\r\n" +
                            "   and PLPC.Dateinactive >= ?" + "\r\n" +
                            "   and PLPC.Dateactive <= ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, sizeDefinitionID);
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            }

            // The same prepared statement is reused for the second attempt. All five parameters
            // are set again, and the size is replaced with the special size.
            rs.close();

            // Retry with the special size
            stmt.setLong(1, customerID);
            stmt.setLong(2, productID);
            stmt.setLong(3, getSpecialSizeID());
            stmt.setDate(4, date);
            stmt.setDate(5, date);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Copies this entry's chargerentonstock flag to every other still-active entry with the same
     * customer, product and size. The entry itself is excluded by its id, and rows already
     * inactive are left alone.
     */
    @Override
    public void updatePLPCForChargeRentOnStock(ProductListPerCustomer plpc)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update productlistpercustomer plpc" + "\r\n" +
                    "   set plpc.chargerentonstock = ?" + "\r\n" +
                    " where plpc.customer_id = ?" + "\r\n" +
                    "   and plpc.product_id = ?" + "\r\n" +
                    "   and plpc.sizedefinition_id = ?" + "\r\n" +
                    "   and plpc.DateInactive > sysdate" + "\r\n" +
                    "   and plpc.ProductListPerCustomer_ID != ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, plpc.isChargeRentOnStock() ? "Y" : "N");
            stmt.setLong(index++, plpc.getCustomerID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            stmt.setLong(index++, plpc.getID());
            stmt.executeUpdate();
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public PersistenceDelegateHelper getPersistenceDelegate() {
        return persistenceDelegateHelper;
    }

    @Override
    public Date getDateInactive(long productListPerCustomerID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        // The max date is kept only when no row exists for the id. A row whose DATEINACTIVE is
        // null returns null.
        Date dateInactive = ABSDateUtils.getABSMaxDate();

        try {
            sqlStatement = " select DATEINACTIVE  \t" +
                    " from PRODUCTLISTPERCUSTOMER  \t" +
                    "where PRODUCTLISTPERCUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, productListPerCustomerID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                dateInactive = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return dateInactive;
    }

    @Override
    public boolean isSeasonLinkedToSDL(long plpc_id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Looks for a standard delivery line active now that carries a season. The window is
            // closed at DATEACTIVE and open at DATEINACTIVE.
            sqlStatement = "select 1\n" +
                    "  from standarddeliveryline sdl\n" +
                    " where sdl.productlistpercustomer_id = ?\n" +
                    "   and sdl.dateactive <= sysdate\n" +
                    "   and sdl.dateinactive > sysdate\n" +
                    "   and sdl.season_id is not null";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plpc_id);
            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    @Override
    public long getPLPCFinishingMethodForUISI(long customerID, long productID, long sizeID, long finishingMethodID, long lDate)
        throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long fmID = -1;
        try {
            // Rows with the requested finishing method sort before any other active row
            sqlStatement = " SELECT 1, PLPC.FINISHINGMETHOD_ID " +
                    "                             FROM PRODUCTLISTPERCUSTOMER PLPC " +
                    "                             WHERE  PLPC.CUSTOMER_ID = ? AND  \n" +
                    "                            PLPC.PRODUCT_ID =  ? AND  \n" +
                    "                            (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?) AND  \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t PLPC.FINISHINGMETHOD_ID = ? " +
                    "                             AND ? BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE \n" +
                    " \t\t\t\t\t\t\t\t\t\t\t\t\t\t UNION ALL " +
                    " SELECT 2, PLPC.FINISHINGMETHOD_ID " +
                    "                             FROM PRODUCTLISTPERCUSTOMER PLPC " +
                    "                             WHERE  PLPC.CUSTOMER_ID = ? AND  \n" +
                    "                            PLPC.PRODUCT_ID =  ? AND  \n" +
                    "                            (PLPC.SIZEDEFINITION_ID = ? OR PLPC.SIZEDEFINITION_ID = ?)   \n" +
                    "                             AND ? BETWEEN PLPC.DATEACTIVE AND PLPC.DATEINACTIVE \n" +
                    " ORDER BY 1";
            // The second branch repeats the customer, product, size and date filters without the
            // finishing method, so its parameters are bound a second time below in the same order.
            // Eleven placeholders are bound in total.
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
            stmt.setLong(idx++, finishingMethodID);
            stmt.setDate(idx++, ABSDateUtils.fromLongToDate(lDate));

            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, pdSizeDefinition.getSizeStarID());
            stmt.setDate(idx++, ABSDateUtils.fromLongToDate(lDate));
            rs = stmt.executeQuery();
            // Returns -1 when no active row matches, or when the query fails.
            if (rs.next()) {
                fmID = rs.getLong(2);
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return fmID;
    }

    @Override
    public List<Product> getProductsForActiveStockLocations(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        List<Product> products = new ArrayList<Product>();
        try {
            // DISTINCT removes duplicates when a product appears on several entries. The
            // description comes from an outer join, so it can be null when no text exists in the
            // current language.
            sqlStatement = "select distinct (P.PRODUCT_ID), P.CODE, PDESC.DESCRIPTION" + "\r\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC" + "\r\n" +
                    "  join PRODUCT P" + "\r\n" +
                    "    on (PLPC.PRODUCT_ID = P.PRODUCT_ID and P.TYPEOFMERCHANDISE = ?)" + "\r\n" +
                    "  left outer join PRODUCT_DESC PDESC" + "\r\n" +
                    "    on (P.PRODUCT_ID = PDESC.PRODUCT_ID and PDESC.LANGUAGE_ID = ?)" + "\r\n" +
                    "  left outer join PLPCEXTRAINFO PLPCEI" + "\r\n" +
                    "    on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLPCEI.PRODUCTLISTPERCUSTOMER_ID" + "\r\n" +
                    " where PLPC.DATEACTIVE <= ?" + "\r\n" +
                    "   and PLPC.DATEINACTIVE >= ?" + "\r\n" +
                    "   and PLPC.CUSTOMER_ID = ?" + "\r\n" +
                    "   and (PLPC.SPECIFICPUTUPTYPE in (?, ?) or" + "\r\n" +
                    "       (PLPC.SPECIFICPUTUPTYPE = ? and P.PUTUPTYPE in (?, ?)))" + "\r\n" +
                    "   and (PLPCEI.SPECIFICBULKPACKINGTYPE = ? or" + "\r\n" +
                    "       (PLPCEI.SPECIFICBULKPACKINGTYPE is null and P.BULKPACKINGACTIVESTOCKTYPE = ?) or \r\n" +
                    "       (PLPCEI.SPECIFICBULKPACKINGTYPE = ? and P.BULKPACKINGACTIVESTOCKTYPE = ?))";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Positional values for the placeholders in the query. The first is the merchandise
            // type 1. The next are the current language, today for both bounds, and the customer.
            // The put-up and bulk-packing codes follow in query order. Keep this list aligned with
            // the SQL when either one changes.
            stmt.setInt(index++, 1);
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setDate(index++, new Date(System.currentTimeMillis()));
            stmt.setLong(index++, customerID);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index, 2);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                Product product = new Product(rs.getLong(index++));
                product.setCode(rs.getString(index++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
                products.add(product);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return products;
    }

    @Override
    public long getActiveProductListPerCustomerID(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long plpcID = 0;
        try {
            // The end bound is exclusive here, so an entry ending today is not found. If several
            // rows match, which one's id is returned is not fixed; 0 means none was found, or the
            // query failed.
            sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
                    "  from PRODUCTLISTPERCUSTOMER PLPC\n" +
                    " where PLPC.PRODUCT_ID = ?\n" +
                    "   and PLPC.SIZEDEFINITION_ID =?\n" +
                    "   and PLPC.FINISHINGMETHOD_ID =?\n" +
                    "   and PLPC.CUSTOMER_ID = ?\n" +
                    "   and PLPC.DATEINACTIVE > ?\n";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setLong(index++, finishingMethodID);
            stmt.setLong(index++, customerID);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));

            rs = stmt.executeQuery();

            int idx = 1;
            if (rs.next())
                plpcID = rs.getLong(idx);
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plpcID;
    }

    public void fillRouteDepot(ProductListPerCustomer plpc, int routeNo, long depotID)
        throws ServerArchipelException {
        String routeNumber = null;
        String sRouteNumber = null;
        String routeDesc = null;
        String sRouteDesc = null;
        String depotCode = null;
        String depotDesc = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select R.ROUTENUMBER, R.DESCRIPTION, D.CODE, D.DESCRIPTION" + "\r\n" +
                    "  from ROUTESTOP RS, ROUTE R" + "\r\n" +
                    "  left outer join DEPOT D" + "\r\n" +
                    "    on D.DEPOT_ID = R.DEPOT_ID" + "\r\n" +
                    " where RS.CUSTOMER_ID = ?" + "\r\n" +
                    "   and RS.DATEACTIVE <= ? \r\n" +
                    "   and RS.DATEINACTIVE > ? \r\n" +
                    "   and RS.ROUTE_ID = R.ROUTE_ID ";
            // Optional filters are appended to the SQL only when given, and their parameters must
            // be bound in the same order below. Route number comes before depot, right after the
            // three fixed parameters.
            if (routeNo != -1)
                sqlStatement = sqlStatement.concat(" and R.ROUTENUMBER = ? ");
            if (depotID != -1)
                sqlStatement = sqlStatement.concat(" and D.DEPOT_ID = ? ");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, plpc.getCustomerID());
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            if (routeNo != -1) {
                stmt.setInt(idx++, routeNo);
            }
            if (depotID != -1) {
                stmt.setLong(idx++, depotID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {

                sRouteNumber = String.valueOf(rs.getInt(1));
                // Each route and depot field is folded across all matching route stops. With
                // routeNo -1, route numbers 12 and 14 on two rows yield "Multiple", but a third
                // row with 14 again replaces that label with "14", because the label itself is
                // then the previous value.
                routeNumber = getVal(routeNo, routeNumber, sRouteNumber);

                sRouteDesc = rs.getString(2);
                routeDesc = getVal(routeNo, routeDesc, sRouteDesc);

                String sDepotCode = rs.getString(3);
                depotCode = getVal(depotID, depotCode, sDepotCode);

                String sDepotDesc = rs.getString(4);
                depotDesc = getVal(depotID, depotDesc, sDepotDesc);

            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
            // On a SQL error the plpc is left untouched instead of getting partial route or depot
            // values.
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
        plpc.setRouteNumber(routeNumber);
        plpc.setRouteDesc(routeDesc);
        plpc.setDepotCode(depotCode);
        plpc.setDepotDesc(depotDesc);
    }

    // Without a filter on id, differing values over several rows are shown as "Multiple"
    private String getVal(long id, String prevVal, String currentVal) {
        if (currentVal != null) {
            // A previous value that differs from the current one collapses to the "Multiple" label
            // only when no filter id was given (-1 or below). A null current value is returned as
            // is, so a later row with a null column clears whatever was gathered before.
            if (prevVal != null && id <= -1 && !currentVal.equals(prevVal))
                return getResourceBundle().getString("Multiple");
        }
        return currentVal;
    }

}
