package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the product list per customer.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private IPDProduct pdProduct;

    private IPDSizeDefinition pdSizeDefinition;

    @Override
    public EmblemTemplate getEmblemTemplate(long customerID, long productID, long sizeDefinitionID)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = null;
            sqlStatement = "select ET.EMBLEMTEMPLATE_ID, ET.CODE, ET.DESCRIPTION\r\n" +
                "  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
                "  join EMBLEMTEMPLATE ET\r\n" +
                "    on PLPC.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID\r\n" +
                " where PLPC.CUSTOMER_ID = ?\r\n" +
                "   and PLPC.PRODUCT_ID = ?\r\n" +
                "   and (PLPC.SIZEDEFINITION_ID = ? or\r\n" +
                "       PLPC.SIZEDEFINITION_ID =\r\n" +
                "       (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = '*'))\r\n" +
                "   and PLPC.DATEACTIVE <= ?\r\n" +
                "   and PLPC.DATEINACTIVE >= ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            // The current date is bound to both bounds, so rows starting or ending today count as
            // active.
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            // Only the first row is used. The query has no order by, so when both a size-specific
            // row and a '*' row match, which one is returned is not fixed.
            if (!rs.next()) {
                return null;
            }
            index = 1;
            EmblemTemplate et = new EmblemTemplate(rs.getLong(index++));
            et.setCode(rs.getString(index++));
            et.setDescription(rs.getString(index++));
            return et;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only after ExceptionHandlerServer.handle returns without rethrowing.
        return null;
    }

    @Override
    public ArrayList<Product> getAllProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean onlyActive, boolean budgetRelevant)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Product> resultArrayList = new ArrayList<Product>();
        String sqlStatement = null;
        boolean showLongDesc = systemSettingsAndModulesMgr.getBooleanSettingValue("SHOWLONGPRODUCTDESC");
        try {
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
            sqlStatement = "select distinct PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, COALESCE(PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION,  " +
                pdProduct.getProductDescription(showLongDesc, "PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") +
                ") , POP.STERILE " +
                "from PRODUCTLISTPERCUSTOMER, PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID " +
                "where PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID ";
            // The date placeholders exist only when onlyActive is set, and they are bound under
            // the same condition further down.
            if (onlyActive) {
                sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= ?  and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= ? ");
            }
            if (budgetRelevant) {
                sqlStatement = sqlStatement.concat(" and PRODUCTLISTPERCUSTOMER.BudgetRelevant = 'Y' ");
            }
            // Because of distinct, the result lists each product once per distinct code,
            // description and sterile combination, sorted by product code.
            sqlStatement = sqlStatement.concat(" order by PRODUCT.CODE ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Both language IDs are bound first because the description fragment from
            // getProductDescription sits in the select list. Its placeholders come before the
            // customer placeholder in the where clause.
            stmt.setLong(idx++, languages.getWebUserLanguageID());
            stmt.setLong(idx++, languages.getWebUserPlantLanguageID());
            stmt.setLong(idx++, customerID);
            if (onlyActive) {
                stmt.setDate(idx++, today);
                stmt.setDate(idx++, today);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                // A product without a PRODUCTORPACK row comes back with a NULL STERILE from the
                // outer join. getInt then returns 0, so wasNull is what tells a plain Product
                // apart from a ProductORPack.
                int sterile = rs.getInt(4);
                Product object;
                if (rs.wasNull())
                    object = new Product(rs.getLong(1));
                else {
                    object = new ProductORPack(rs.getLong(1));
                    ((ProductORPack) object).setSterile(sterile);
                }
                object.setCode(rs.getString(2));
                String description = rs.getString(3);
                // The description is the customer's custom text when present, otherwise the
                // product description chosen by SHOWLONGPRODUCTDESC.
                object.addDescription(new DescriptionObject('X', null, description));
                resultArrayList.add(object);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // After a handled exception, the list may be empty or hold only the rows read so far.
        return resultArrayList;
    }

    @Override
    public boolean isProductChargeWashOnlyForCog(Date date, long customerID, long productID, long sizeDefinitionID,
        long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The setting adds an extra OR branch together with its two placeholders, which
            // changes the numbering of everything bound after it.
            boolean cogChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK");
            String cogChgWeekClause = "";
            if (cogChgWeek)
                cogChgWeekClause = " or (PLPC.BILLINGMETHOD = ? and PLPC.CHANGESPERWEEK = ?) ";
            String sqlStatement = "select 1\r\n" +
                "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P\r\n" +
                " where PLPC.CUSTOMER_ID = ?\r\n" +
                "   and PLPC.PRODUCT_ID = ?\r\n" +
                "   and P.PRODUCT_ID = PLPC.PRODUCT_ID\r\n" +
                "   and PLPC.SIZEDEFINITION_ID = ?\r\n" +
                "   and PLPC.DATEACTIVE <= ?\r\n" +
                "   and PLPC.DATEINACTIVE >= ?\r\n" +
                "   and ((PLPC.BILLINGMETHOD = ? and P.TYPEOFMERCHANDISE in (?, ?) and PLPC.PRICEUSAGE <> ? and PLPC.CHARGEWASHESONLYFORCOG in (?, ?, ?)) \r\n" +
                "       or PLPC.BILLINGMETHOD = ? " + cogChgWeekClause +
                " \t\t\tor (PLPC.BILLINGMETHOD = ? and P.TYPEOFMERCHANDISE in (?, ?) and PLPC.CHARGEWASHESONLYFORCOG in (?, ?, ?)))";
            // The finishing method filter is appended at the very end, so its value is bound last.
            // A value of 0 or less means no filter.
            if (finishingMethodID > 0) {
                sqlStatement += " and PLPC.FINISHINGMETHOD_ID = ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            // These two values fill the optional weekly clause. That clause sits between the lone
            // BILLINGMETHOD placeholder and the last group, so they must be bound exactly here.
            if (cogChgWeek) {
                stmt.setInt(index++, 1);
                stmt.setString(index++, "Y");
            }
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            if (finishingMethodID > 0) {
                stmt.setLong(index++, finishingMethodID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
            // The same prepared statement is run again with the special size ID. Every placeholder
            // is rebound in the same order, so changes to the first binding block must be mirrored
            // here.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, getSpecialSizeID());
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 5);
            if (cogChgWeek) {
                stmt.setInt(index++, 1);
                stmt.setString(index++, "Y");
            }
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            if (finishingMethodID > 0) {
                stmt.setLong(index++, finishingMethodID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // False is returned when neither the given size nor the special size matched, or after a
        // handled SQL error.
        return false;
    }

    @Override
    public boolean isProductChargeWashForCogOrLog(Date date, long customerID, long productID, long sizeDefinitionID,
        long finishingMethodID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\n" +
                "  from PRODUCTLISTPERCUSTOMER PLPC\n" +
                "  join PRODUCT P\n" +
                "    on P.PRODUCT_ID = PLPC.PRODUCT_ID\n" +
                " where PLPC.CUSTOMER_ID = ?\n" +
                "   and PLPC.PRODUCT_ID = ?\n" +
                "   and PLPC.SIZEDEFINITION_ID = ?\n" +
                (finishingMethodID > 0 ? " and PLPC.FINISHINGMETHOD_ID = ? " : "") +
                "   and PLPC.DATEACTIVE <= ?\n" +
                "   and PLPC.DATEINACTIVE >= ?\n" +
                "   and P.TYPEOFMERCHANDISE in (?, ?)\n" +
                "   and ((PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG in (?, ?)) or\n" +
                "       (PLPC.BILLINGMETHOD = ? and PLPC.CHARGEWASHESONLYFORCOG in (?, ?) and\n" +
                "       PLPC.PRICEUSAGE <> ?))\n";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, sizeDefinitionID);
            // In this query the finishing method clause sits right after the size clause, so its
            // value is bound before the dates, unlike isProductChargeWashOnlyForCog.
            if (finishingMethodID > 0) {
                stmt.setLong(index++, finishingMethodID);
            }
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
            // This second pass uses the special size ID and the identical parameter order as the
            // first pass.
            index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, productID);
            stmt.setLong(index++, getSpecialSizeID());
            if (finishingMethodID > 0) {
                stmt.setLong(index++, finishingMethodID);
            }
            stmt.setDate(index++, date);
            stmt.setDate(index++, date);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            stmt.setInt(index++, 4);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 3);
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 2);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // False is returned when neither pass found a row, or after a handled SQL error.
        return false;
    }

    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc)
        throws ServerArchipelException {
        return existsProductListPerCustomer(plpc, true);
    }

    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean loadPLPC)
        throws ServerArchipelException {
        // This overload always passes true for loading and false for sizeStar.
        return existsProductListPerCustomer(plpc, true, false);
    }

    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean loadPLPC, boolean sizeStar)
        throws ServerArchipelException {
        java.sql.Date crtDate = new java.sql.Date(System.currentTimeMillis());
        // The current date is used as the reference date.
        return existsProductListPerCustomer(plpc, loadPLPC, sizeStar, crtDate);
    }

    /**
     * Returns 0 if no entry exists, 1 if only expired entries exist, 2 if an entry is
     * active on crtDate and 3 if only an entry starting after crtDate exists.
     */
    @Override
    public int existsProductListPerCustomer(ProductListPerCustomer plpc, boolean loadPLPC, boolean sizeStar,
        java.sql.Date crtDate)
        throws ServerArchipelException {
        // The result is cached in cache 5 of the current transaction under a key built from the
        // class, loadPLPC, sizeStar and crtDate. A failed cache lookup is only logged, and the
        // method then falls through to the database query.
        Object cacheKey = "#" + ProductListPerCustomer.class + "#" + loadPLPC + "#" +
            sizeStar + "#" + crtDate + "#";
        try {
            if (Transaction.isCaching()) {
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
                    Integer retValue = (Integer) ServerSessionMgr.getCurrentTransaction().getCacheManager().
                        getCache(5).get(cacheKey);
                    return retValue.intValue();
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int returnValue = 0;
        long id = -1;
        long returnID = -1;
        int index = 1;
        try {
            String sqlStatement =
                "select DATEACTIVE, DATEINACTIVE, PRODUCTLISTPERCUSTOMER_ID " +
                    "from PRODUCTLISTPERCUSTOMER " +
                    "where CUSTOMER_ID = ? and PRODUCT_ID = ? and ( SIZEDEFINITION_ID = ? " +
                    (sizeStar ? " or  SIZEDEFINITION_ID = ?)" : ")") +
                    "and FINISHINGMETHOD_ID = ? order by DATEACTIVE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            stmt.setLong(index++, plpc.getSizeDefinition().getID());
            if (sizeStar) {
                // If the star size lookup throws, -1 is bound instead so that the query still
                // runs.
                long sizestar_id = -1;
                try {
                    sizestar_id = pdSizeDefinition.getSizeStarID();
                } catch (Exception e) {
                    sizestar_id = -1;
                }
                stmt.setLong(index++, sizestar_id);
            }
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            rs = stmt.executeQuery();
            // Rows arrive newest DATEACTIVE first. A future row sets 3 and remembers its ID. A row
            // active on crtDate, with both bounds inclusive, sets 2 and stops, leaving id on that
            // row. An expired row seen after a future row keeps 3 and puts id back to the future
            // row. An expired row with no future row seen sets 1, and id ends on the oldest row
            // read. For example, rows starting in the future and then an expired row give 3 with
            // the future row's ID.
            while (rs.next()) {
                java.sql.Date dateActive = rs.getDate(1);
                java.sql.Date dateInactive = rs.getDate(2);
                id = rs.getLong(3);
                // Here compareSQLDates returns -1 when crtDate lies before dateActive, so this row
                // has not started yet.
                if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == -1) {
                    returnValue = 3;
                    returnID = id;
                } else if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 0 ||
                    ABSDateUtils.compareSQLDates(crtDate, dateInactive) == 0 ||
                    (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 1 &&
                        ABSDateUtils.compareSQLDates(crtDate, dateInactive) == -1)) {
                    returnValue = 2;
                    break;
                } else if (returnValue == 3) {
                    id = returnID;
                } else {
                    returnValue = 1;
                }
            }
            // plpc receives the chosen ID and is reloaded only when some row matched and loadPLPC
            // is set. With 0, plpc is left untouched.
            if (returnValue > 0 && loadPLPC) {
                plpc.setID(id);
                loadInfo(plpc);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        try {
            if (Transaction.isCaching()) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).
                    addToCache(cacheKey, Integer.valueOf(returnValue));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        return returnValue;
    }

    @Override
    public int existsSizeStarForProductListPerCustomer(ProductListPerCustomer plpc, java.sql.Date crtDate)
        throws ServerArchipelException {
        // Results are cached in cache 5 of the current transaction under this key when caching is
        // on.
        Object cacheKey = "#" + ProductListPerCustomer.class + "#";
        try {
            if (Transaction.isCaching()) {
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(cacheKey)) {
                    Integer retValue = (Integer) ServerSessionMgr.getCurrentTransaction().getCacheManager().
                        getCache(5).get(cacheKey);
                    return retValue.intValue();
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        int returnValue = 0;
        long id = -1;
        long returnID = -1;
        int index = 1;
        try {
            String sqlStatement =
                "select DATEACTIVE, DATEINACTIVE, PRODUCTLISTPERCUSTOMER_ID " +
                    "from PRODUCTLISTPERCUSTOMER " +
                    "where CUSTOMER_ID = ? and PRODUCT_ID = ? and  SIZEDEFINITION_ID = ? " +
                    " and FINISHINGMETHOD_ID = ? order by DATEACTIVE desc";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, plpc.getCustomer().getID());
            stmt.setLong(index++, plpc.getProduct().getID());
            long sizestar_id = -1;
            try {
                // The star size ID is looked up by the code '*'. On failure -1 is bound.
                sizestar_id = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            } catch (Exception e) {
                sizestar_id = -1;
            }
            stmt.setLong(index++, sizestar_id);
            stmt.setLong(index++, plpc.getFinishingMethod().getID());
            rs = stmt.executeQuery();
            // This is the same classification as in existsProductListPerCustomer: 3 means only
            // future rows, 2 means active on crtDate, 1 means only expired rows and 0 means no
            // rows.
            while (rs.next()) {
                java.sql.Date dateActive = rs.getDate(1);
                java.sql.Date dateInactive = rs.getDate(2);
                id = rs.getLong(3);
                if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == -1) {
                    returnValue = 3;
                    returnID = id;
                } else if (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 0 ||
                    ABSDateUtils.compareSQLDates(crtDate, dateInactive) == 0 ||
                    (ABSDateUtils.compareSQLDates(crtDate, dateActive) == 1 &&
                        ABSDateUtils.compareSQLDates(crtDate, dateInactive) == -1)) {
                    returnValue = 2;
                    break;
                } else if (returnValue == 3) {
                    id = returnID;
                } else {
                    returnValue = 1;
                }
            }
            // The ID is always written back here, and nothing is loaded into plpc.
            if (returnValue > 0) {
                plpc.setID(id);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        try {
            if (Transaction.isCaching()) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).
                    addToCache(cacheKey, Integer.valueOf(returnValue));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
        return returnValue;
    }

    @Override
    public long getFirstProductOfProductListPerCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        // This stays -1 when the customer has no product active today. Without an order by, any
        // active product may be returned.
        long firstProductID = -1;
        try {
            sqlStatement = "select p.product_id  from productlistpercustomer p where p.customer_id = ? and p.dateactive <= ? and p.dateinactive >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(3, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if (rs.next()) {
                firstProductID = rs.getLong(1);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return firstProductID;
    }
}
