package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public List<Product> getProductsForSoilCount(long customerID, Date date) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> result = new ArrayList<Product>();

        try {
            String sqlStatement = null;
            ProductListPerCustomer plpc = null;
            boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
            IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
            // Sets the plant process from the session before any findPrice call in this method.
            pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));

            sqlStatement = "select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.PRODUCT_ID, P.CODE, \n"
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
                    + " from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P \n"
                    + "where PLPC.CUSTOMER_ID = ? \n"
                    + "      and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? \n"
                    + "      and (PLPC.BILLINGMETHOD = ? or PLPC.BILLINGMETHOD = ?) \n"
                    + "      and PLPC.PRODUCT_ID = P.PRODUCT_ID "
                    + "      and P.TYPEOFMERCHANDISE in (?, ?) and P.ACTIVE = 'Y' ";
            if (hasInternalCalc) {
                sqlStatement += "and exists (select 1\r\n"//
                        + "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"//
                        + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"//
                        + "   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"//
                        + "   and CA.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n"//
                        + "   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + ")\n";
            }
            sqlStatement += " order by p.code ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Placeholders are bound in text order, so the language id for the description
            // subselect comes first, ahead of the WHERE clause values. Adding or moving a
            // placeholder in the SQL means shifting every later bind.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            // Billing methods 3 and 4 fill the BILLINGMETHOD pair and merchandise types 1 and 2
            // fill the TYPEOFMERCHANDISE list. The second method in this file writes 3 and 4
            // straight into its SQL, so a change here must be matched there.
            stmt.setInt(idx++, 3);
            stmt.setInt(idx++, 4);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            // The internal-calc filter SQL is taken to hold exactly two placeholders, both given
            // the current business unit id. The last bind skips the increment because nothing
            // follows it.
            if (hasInternalCalc) {
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                plpc = new ProductListPerCustomer(rs.getLong(idx++));
                Product product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));

                // A product can come back more than once, one row per customer list entry, for
                // example once for each size. Only its first row is priced, so a product with an
                // unpriced first row is left out even when a later row has a price. The contains
                // check depends on Product equality.
                if (!result.contains(product)) {
                    loadInfo(plpc);
                    plpc.setProduct(product);
                    // only products that have a price are offered
                    GenericPrice price = pdPrices.findPrice(100, plpc, date, true);
                    if (price != null) {
                        result.add(product);
                    }
                }
            }
        } catch (Exception e) {
            // Errors go to the handler, and whatever was collected before the failure is still
            // returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public ArrayList getSizesForSoilCount(long customerID, Date date, long productID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();

        try {
            String sqlStatement = null;
            ProductListPerCustomer plpc = null;
            GenericPrice price = null;
            SizeDefinition size = null;
            IPricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
            pdPrices.setPlantProcess(getSessionVariable("plantProcess", null));

            // a priced '*' size entry stands for every size of the product
            boolean sizeStarPLPCDefined = false;
            sqlStatement = "select plpc.productlistpercustomer_id \n"
                    + "from productlistpercustomer plpc, sizedefinition s \n"
                    + "where plpc.customer_id = ? \n"
                    + "      and plpc.product_id = ? \n"
                    + "      and plpc.sizedefinition_id = s.sizedefinition_id \n"
                    + "      and s.code = '*' \n"
                    + "      and plpc.dateactive <= ? and plpc.dateinactive > ? \n"
                    + "      and (plpc.billingmethod = 3 or plpc.billingmethod = 4) ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            rs = stmt.executeQuery();

            // Only the first matching '*' row is checked. When several rows match, the others are
            // ignored and the order is not fixed.
            if (rs.next()) {
                idx = 1;
                plpc = new ProductListPerCustomer(rs.getLong(idx++));
                loadInfo(plpc);

                price = pdPrices.findPrice(100, plpc, date, true);
                if (price != null) {
                    sizeStarPLPCDefined = true;
                }
            }

            // Closes the first statement here because stmt and rs are reused below. The finally
            // block closes only the last pair.
            DbUtils.close(rs, stmt);

            if (sizeStarPLPCDefined) {
                sqlStatement = "select s.sizedefinition_id, s.code, \n"
                        + "       (select sd.description from sizedefinition_desc sd \n"
                        + "       where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n"
                        + "from productsize ps, sizedefinition s \n"
                        + "where ps.product_id = ? \n"
                        + "      and ps.sizedefinition_id = s.sizedefinition_id \n"
                        + "      and s.code <> '*' \n"
                        + "order by ps.sequencenumber, s.code ";
                idx = 1;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                stmt.setLong(idx++, productID);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    size = new SizeDefinition(rs.getLong(1));
                    size.setCode(rs.getString(2));
                    size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                    result.add(size);
                }
            } else {
                sqlStatement = "select plpc.productlistpercustomer_id, \n"
                        + "       s.sizedefinition_id, s.code, \n"
                        + "       (select sd.description from sizedefinition_desc sd \n"
                        + "        where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n"
                        + "from productlistpercustomer plpc, sizedefinition s, productsize ps \n"
                        + "where plpc.customer_id = ? \n"
                        + "      and plpc.product_id = ? \n"
                        + "      and plpc.sizedefinition_id = s.sizedefinition_id \n"
                        + "      and plpc.dateactive <= ? and plpc.dateinactive > ? \n"
                        + "      and (plpc.billingmethod = 3 or plpc.billingmethod = 4) \n"
                        + "      and ps.product_id = plpc.product_id \n"
                        + "      and ps.sizedefinition_id = s.sizedefinition_id \n"
                        + "order by ps.sequencenumber, s.code ";
                idx = 1;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                stmt.setLong(idx++, customerID);
                stmt.setLong(idx++, productID);
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    plpc = new ProductListPerCustomer(rs.getLong(1));
                    size = new SizeDefinition(rs.getLong(2));
                    size.setCode(rs.getString(3));
                    size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));
                    // The first row for each size decides whether it is included, as with products
                    // above. The contains check depends on SizeDefinition equality.
                    if (!result.contains(size)) {
                        loadInfo(plpc);

                        price = pdPrices.findPrice(100, plpc, date, true);
                        if (price != null) {
                            result.add(size);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public List<Product> getProductsForSoilCountFromWashPriceTable(long customerID, Date date) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Product> result = new ArrayList<Product>();

        try {
            String sqlStatement = null;
            boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
            // DISTINCT removes the duplicate rows produced when several price lists or several
            // wash price rows match the same product.
            sqlStatement = "select distinct P.PRODUCT_ID, P.CODE, "
                    + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT")
                    + " from GENERALWASHPRICE GW, PRICELISTPERCUSTOMER PLC, PRODUCT P \n"
                    + "where GW.PRICETYPE = 2 \n"
                    + "      and GW.STARTDATE <= ? \n"
                    + "      and GW.GENERALPRICELIST_ID = PLC.GENERALPRICELIST_ID \n"
                    + "      and PLC.CUSTOMER_ID = ? \n"
                    + "      and GW.PRODUCT_ID = P.PRODUCT_ID \n"
                    + "      and not exists (select PLPC.PRODUCTLISTPERCUSTOMER_ID FROM PRODUCTLISTPERCUSTOMER PLPC \n"
                    + "                      where PLPC.CUSTOMER_ID = PLC.CUSTOMER_ID and PLPC.PRODUCT_ID = GW.PRODUCT_ID "
                    + "                            and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? )\n";
            if (hasInternalCalc) {
                sqlStatement += " and exists (select 1\r\n"//
                        + "  from CUSTOMERACTIVITIES CA, PRODUCTGROUP PG\r\n"//
                        + " where CA.ACTIVITY_ID = PG.ACTIVITY_ID\r\n"//
                        + "   and PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID\r\n"//
                        + "   and CA.CUSTOMER_ID = PLC.CUSTOMER_ID\r\n"//
                        + "   and " + PDCustomerActivities.getInternalCalcFilterForAllowedSql() + ")\n";
            }
            sqlStatement += " order by P.CODE ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The bind order follows the SQL text: language, the start date, the customer, then
            // the two dates for the NOT EXISTS window.
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setDate(idx++, date);
            if (hasInternalCalc) {
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(idx, getSession().getCurrentBusinessUnit().getID());
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                Product product = new Product(rs.getLong(idx++));
                product.setCode(rs.getString(idx++));
                product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx)));
                result.add(product);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }

    @Override
    public ArrayList getSizesForSoilCountFromWashPriceTable(long customerID, Date date, long productID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList result = new ArrayList();

        try {
            String sqlStatement = null;
            SizeDefinition size = null;
            sqlStatement = "select s.sizedefinition_id, s.code, \n"
                    + "       (select sd.description from sizedefinition_desc sd \n"
                    + "       where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n"
                    + "from generalwashprice gw, pricelistpercustomer plc, sizedefinition s, productsize ps \n"
                    + "where gw.pricetype = 2 \n"
                    + "      and gw.startdate <= ? \n"
                    + "      and gw.generalpricelist_id = plc.generalpricelist_id \n"
                    + "      and plc.customer_id = ? \n"
                    + "      and gw.product_id = ? \n"
                    + "      and gw.sizedefinition_id = s.sizedefinition_id \n"
                    + "      and ps.product_id = gw.product_id \n"
                    + "      and ps.sizedefinition_id = s.sizedefinition_id \n"
                    + "order by ps.sequencenumber, s.code ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, productID);
            rs = stmt.executeQuery();
            boolean sizeStarFound = false;
            // Reading stops after the first '*' row. Sizes collected before it are thrown away
            // below, so where '*' sorts has no effect on the result.
            while (rs.next() && !sizeStarFound) {
                idx = 1;
                size = new SizeDefinition(rs.getLong(idx++));
                size.setCode(rs.getString(idx++));
                size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                sizeStarFound = "*".equalsIgnoreCase(size.getCode());
                // One size can match several price lists or wash price rows, so duplicates are
                // skipped here.
                if (!result.contains(size)) {
                    result.add(size);
                }
            }
            // a '*' size price applies to all sizes of the product, so list them instead
            if (sizeStarFound) {
                DbUtils.close(rs, stmt);
                // A fresh list replaces the old one, so no sizes read before the '*' row remain.
                result = new ArrayList();

                sqlStatement = "select s.sizedefinition_id, s.code, \n"
                        + "       (select sd.description from sizedefinition_desc sd \n"
                        + "       where sd.sizedefinition_id = s.sizedefinition_id and sd.language_id = ?) \n"
                        + "from productsize ps, sizedefinition s \n"
                        + "where ps.product_id = ? \n"
                        + "      and ps.sizedefinition_id = s.sizedefinition_id \n"
                        + "      and s.code <> '*' \n"
                        + "order by ps.sequencenumber, s.code ";
                idx = 1;
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
                stmt.setLong(idx++, productID);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    size = new SizeDefinition(rs.getLong(1));
                    size.setCode(rs.getString(2));
                    size.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
                    result.add(size);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return result;
    }
}
