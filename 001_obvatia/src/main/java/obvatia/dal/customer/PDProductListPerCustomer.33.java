package obvatia.dal.customer;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for product list per customer.
 */
@Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    @Override
    public ProductListPerCustomer getAllPricesForPlpc(ProductListPerCustomer plpc, Date date, int delSchemeFrequency) throws ServerArchipelException {
        HashMap allPricelists = getAllPricelists(plpc.getCustomer(), date);
        HashMap allDiscountlists = getAllDiscountlists(plpc.getCustomer(), date);
        fillPrices(plpc, allPricelists, allDiscountlists, date, true, delSchemeFrequency);
        return plpc;
    }

    /**
     * Prepares a Statement to retrieve all Products used for a given Customer
     * number.
     *
     * @param customerNumber The Customer number
     * @param custType The type of the Customer
     * @param selectOnly Flag indicating if the Statement is used for a query or
     * just to check if the Products exist
     * @return The PreparedStatement or null in case preparing the Statement
     * failed.
     * @throws ServerArchipelException A persistence exception occurred
     */
    public PreparedStatement prepProductOverviewStmt(long customerNumber,
            int custType,
            boolean selectOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        long languageID = getSession().getCurrentLanguage().getID();
        Date currentDate = new Date(System.currentTimeMillis());
        try {
            // Any custType other than 1, 2 or 3 appends no branch. In select-only mode that leaves
            // only the order-by text, and preparing or executing that statement fails.
            String sqlStatement = " ";
            // In the exists form the query returns at most one row with the constant 1, which only
            // tells whether a matching row exists.
            if (!selectOnly) {
                sqlStatement = "select 1 from dual where exists ( ";
            }
            // type respective part of the selection
            // customers sharing the same debtor
            if (custType
                    == 2) {
                sqlStatement += "select "
                        + ((selectOnly) ? " distinct p.code, " + getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, c1.customer_id, " + "b.businessunit_id, p.active, c1.customernumber, b.description " : " 1 ") + "  from productlistpercustomer plpc, customer c, customer debt, customer c1"
                        + ((selectOnly) ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "")
                        + " where c.debtor_id = debt.customer_id "
                        + "   and debt.customer_id = c1.debtor_id "
                        + "   and c1.customer_id = plpc.customer_id "
                        + "   and c.customernumber = ? "
                        + ((selectOnly) ? "   and p.productgroup_id = pg.productgroup_id "
                        + "   and pg.activity_id = ca.activity_id "
                        + "   and ca.customer_id = c1.customer_id "
                        + "   and ca.processbusinessunit_id = b.businessunit_id "
                        + "   and plpc.product_id = p.product_id "
                        : "")
                        + "   and plpc.dateactive <= ? "
                        + "   and plpc.dateinactive >= ? ";
            }
            // customers sharing the same master account
            if (custType
                    == 3) {
                sqlStatement += "select "
                        + ((selectOnly) ? " distinct p.code, " + getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, c1.customer_id, " + "b.businessunit_id, p.active, c1.customernumber, b.description " : " 1 ") + "  from productlistpercustomer plpc, customer c, customer ma, customer c1"
                        + ((selectOnly) ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "")
                        + " where c.masteraccount_id = ma.customer_id "
                        + "   and c1.masteraccount_id = ma.customer_id "
                        + "   and c1.customer_id = plpc.customer_id "
                        + "   and c.customernumber = ? "
                        + ((selectOnly) ? "   and p.productgroup_id = pg.productgroup_id "
                        + "   and pg.activity_id = ca.activity_id "
                        + "   and ca.customer_id = c1.customer_id "
                        + "   and ca.processbusinessunit_id = b.businessunit_id "
                        + "   and plpc.product_id = p.product_id "
                        : "")
                        + "   and plpc.dateactive <= ? "
                        + "   and plpc.dateinactive >= ? ";
            }
            // the common customer itself and all customers sharing it
            if (custType
                    == 1) {
                // Type 1 is the union of two queries. The first covers the common customer's own
                // list, excluding a customer that points to itself as its common customer, because
                // the second query already returns that customer. The second covers every customer
                // sharing the same common customer.
                sqlStatement += " select "
                        + ((selectOnly) ? " distinct p.code, " + getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, coc.customer_id, " + "b.businessunit_id, p.active, coc.customernumber, b.description " : " 1 ") + "  from productlistpercustomer plpc, customer c, customer coc"
                        + ((selectOnly) ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "")
                        + " where c.commoncustomer_id = coc.customer_id "
                        + " and coc.customer_id = plpc.customer_id "
                        + "   and c.customernumber = ? "
                        + " and (nvl(coc.commoncustomer_id, 0) = 0 "
                        + "or coc.commoncustomer_id <> coc.customer_id) "
                        + ((selectOnly) ? "   and p.productgroup_id = pg.productgroup_id "
                        + "   and pg.activity_id = ca.activity_id "
                        + "   and ca.customer_id = coc.customer_id "
                        + "   and ca.processbusinessunit_id = b.businessunit_id "
                        + "   and plpc.product_id = p.product_id "
                        : "")
                        + "   and plpc.dateactive <= ? "
                        + "   and plpc.dateinactive >= ? "
                        + "union all select "
                        + ((selectOnly) ? " distinct p.code, " + getCFsDescriptionSubSelect("plpc.PRODUCT_ID", "PRODUCT") + ", b.code, plpc.product_id, c1.customer_id, " + "b.businessunit_id, p.active, c1.customernumber, b.description " : " 1 ") + "  from productlistpercustomer plpc, customer c, customer coc, customer c1"
                        + ((selectOnly) ? ", businessunit b, product p, productgroup pg, customeractivities ca " : "")
                        + " where c.commoncustomer_id = coc.customer_id "
                        + "   and c1.commoncustomer_id = coc.customer_id "
                        + "   and c1.customer_id = plpc.customer_id "
                        + "   and c.customernumber = ? "
                        + ((selectOnly) ? "   and p.productgroup_id = pg.productgroup_id "
                        + "   and pg.activity_id = ca.activity_id "
                        + "   and ca.customer_id = c1.customer_id "
                        + "   and ca.processbusinessunit_id = b.businessunit_id "
                        + "   and plpc.product_id = p.product_id "
                        : "")
                        + "   and plpc.dateactive <= ? "
                        + "   and plpc.dateinactive >= ? ";
            }
            // Column 2 is the product description and column 8 the customer number, so rows sort
            // by description, then customer. Without select-only mode the closing parenthesis ends
            // the "exists" wrapper opened at the start.
            sqlStatement += ((selectOnly) ? " order by 2, 8  " : " ) "); // Select the product description as primary sort key and customernumber secondary

            stmt = con.prepareStatement(sqlStatement);
            // Placeholders are bound in the same order the SQL fragments were appended. When
            // selectOnly is set, each branch starts with the language ID used by the description
            // sub-select, then the customer number and the date twice. Type 1 binds this sequence
            // twice, once for each half of the union.
            int index = 1;
            // type respective part of the selection
            if (custType
                    == 2) {
                // The language placeholder is only present in the select-only column list, so
                // binding it in the exists form would shift every later parameter.
                if (selectOnly) {
                    stmt.setLong(index++, languageID);
                }
                stmt.setLong(index++, customerNumber);
                stmt.setDate(index++, currentDate);
                stmt.setDate(index++, currentDate);
            }
            if (custType
                    == 3) {
                if (selectOnly) {
                    stmt.setLong(index++, languageID);
                }
                stmt.setLong(index++, customerNumber);
                stmt.setDate(index++, currentDate);
                stmt.setDate(index++, currentDate);
            }
            if (custType
                    == 1) {
                if (selectOnly) {
                    stmt.setLong(index++, languageID);
                }
                stmt.setLong(index++, customerNumber);
                stmt.setDate(index++, currentDate);
                stmt.setDate(index++, currentDate);
                if (selectOnly) {
                    stmt.setLong(index++, languageID);
                }
                stmt.setLong(index++, customerNumber);
                stmt.setDate(index++, currentDate);
                stmt.setDate(index++, currentDate);
            }
            // The caller owns the returned statement and must close it. The connection comes from
            // the current transaction and is not closed here.
            return stmt;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // Reached only after the exception handler returns. Callers treat null as "no rows".
        return null;
    }

    /**
     * Retrieve all Products used for a given Customer number.
     *
     * @param customerNumber The Customer number
     * @param custType The type of the Customer
     * @return A list of all Products for the Customer or an empty list, in case
     * there are none.
     * @throws ServerArchipelException A persistence exception occurred
     */
    @Override
    public ArrayList getProductOverview(long customerNumber,
            int custType) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ProductListPerCustomer plpc;
        ArrayList overview = new ArrayList();

        try {
            stmt = prepProductOverviewStmt(customerNumber, custType, true);

            if (stmt == null) {
                return overview;
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                plpc = new ProductListPerCustomer();
                // Column positions follow the select list: 1 product code, 2 description, 3
                // business unit code, 4 product ID, 5 customer ID, 6 business unit ID, 7 active
                // flag, 8 customer number, 9 business unit description.
                plpc.setProduct(new Product(rs.getLong(4)));
                plpc.getProduct().setCode(rs.getString(1));

                // Set product description in the current language
                plpc.getProduct().addDescription(new DescriptionObject(
                        'X',
                        getSession().getCurrentLanguage(),
                        rs.getString(2)));

                plpc.setCustomer(new Customer(rs.getLong(5)));
                plpc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(6)));
                plpc.getCustomer().getDefaultBU().setCode(rs.getString(3));
                plpc.getCustomer().getDefaultBU().setDescription(rs.getString(9));
                // A null or any value other than "Y" counts as inactive.
                plpc.getProduct().setActive("Y".equals(rs.getString(7)));
                plpc.getCustomer().setNumber(rs.getLong(8));
                overview.add(plpc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return overview;
    }

    /**
     * Checks if any Products are used for a given Customer.
     *
     * @param customerNumber The Customer number
     * @param custType The type of the Customer
     * @return true, if any Products exist and false if none do exist.
     * @throws ServerArchipelException A persistence exception occurred
     */
    @Override
    public boolean existsProductOverview(long customerNumber,
            int custType) throws ServerArchipelException {

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // This uses the select-only form, not the exists form, so the full join runs. Only
            // whether a first row exists is checked.
            stmt = prepProductOverviewStmt(customerNumber, custType, true);
            if (stmt == null) {
                return false;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Return whether this is really sales or it is actually just returns or
     * something else.
     *
     * @param reasonCodeID The ID of the ReasonCode
     * @param plpcID The ID of the ProductListPerCustomer
     * @return Whether this is really sales (true) or it is actually just returns
     * or something else (false)
     * @throws ServerArchipelException a persistence exception occurred
     */
    @Override
    public boolean isSales(long reasonCodeID,
            long plpcID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean resultOk = false;

        try {
            sqlStatement = "select plpc.automaticsales from productlistpercustomer plpc"
                    + " where plpc.productlistpercustomer_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);

            // check if automatic sales are valid for this productlistpercustomer entry
            rs = stmt.executeQuery();
            // value set to 'Y', so automatic sales are always allowed
            if (rs.next()) {
                // A missing row or a null flag falls through to the reason-code check below.
                resultOk = (rs.getString(1) != null
                        && "Y".equals(rs.getString(1)));
            }
            // otherwise automatic sales are forbidden for this product:
            // if it is sales, then read from reasoncode.
            if (!resultOk) {
                // The first statement and result set are closed before the variables are reused,
                // so that only the second pair is left for the finally block.
                DbUtils.close(rs, stmt);

                stmt = con.prepareStatement(" select rc.inventorytrigger"
                        + " from reasoncode rc where rc.reasoncode_id = ? ");
                stmt.setLong(1, reasonCodeID);

                // inventory trigger 9 marks sales
                rs = stmt.executeQuery();
                if (rs.next()) {
                    // The result stays false when the reason code does not exist.
                    resultOk = (rs.getInt(1) == 9);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return resultOk;
    }

    @Override
    public boolean existsPlpcLocation(long plpcID,
            long processBusinessUnitID,
            String location,
            boolean uniqueLocation,
            boolean checkCpl,
            Date date1,
            Date date2) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean bool = false;

        try {
            // Is it CPL or PLPC
            String viewName = ((checkCpl) ? " V_CPLLocation " : " V_PLPCLocation ");
            /* Find entry in VIEW */
            sqlStatement = "select v.Productlistpercustomer_Id from " + viewName + " v \n"
                    + " where v.Productlistpercustomer_Id <> ? and v.Processbusinessunit_Id = ? \n"
                    + "       and v.Location = ? and v.UniqueLocation = ? ";

            // in case of uniqueness filter with parameter datum.
            if (uniqueLocation) {
                // Two date ranges overlap when either an existing entry covers date1, or an
                // existing entry starts between date1 and date2. For example, with date1 = 1 Mar
                // and date2 = 31 Mar, an entry running 1 Feb to 10 Mar matches the first test and
                // one starting 15 Mar matches the second.
                sqlStatement += " and ((v.dateactive <= ? and v.dateinactive >= ?)        or       (v.dateactive >= ? and v.dateactive <= ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            // set search criteria parameters
            int idx = 1;
            // The PLPC being checked is excluded by its own ID, so it does not collide with
            // itself.
            stmt.setLong(idx++, plpcID);
            stmt.setLong(idx++, processBusinessUnitID);
            stmt.setString(idx++, location);
            stmt.setString(idx++, uniqueLocation ? "Y" : "N");
            if (uniqueLocation) {
                // The first three date placeholders all take date1; only the upper bound of the
                // second range uses date2.
                stmt.setDate(idx++, date1);
                stmt.setDate(idx++, date1);
                stmt.setDate(idx++, date1);
                stmt.setDate(idx++, date2);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                bool = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bool;
    }

    /**
     * Update the location on the standarddeliverylines of a productlistpercustomer.
     *
     * @param plpc The ProductListPerCustomer whose location is copied
     * @throws ServerArchipelException a persistence exception occurred
     */
    private void updateForDefaultLocation(ProductListPerCustomer plpc) throws ServerArchipelException {
        // quick exit
        if (plpc == null || plpc.getID() <= 0
                || plpc.getLocation() == null || "".equalsIgnoreCase(plpc.getLocation().trim())) {
            // Without a non-blank location there is nothing to copy, and an ID of 0 or less means
            // the row is not yet stored.
            return;
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        try {
            // Update location on all standarddeliverylines
            // for the plpc where the location is empty
            // to the authorized location
            sqlStatement = "update standarddeliveryline sdl set sdl.location = ? \n"
                    + "where nvl(sdl.location, ' ') = ' ' \n"
                    + "       and sdl.productlistpercustomer_id = (select plpc.productlistpercustomer_id from productlistpercustomer plpc \n"
                    + "                                            where plpc.productlistpercustomer_id = ? "
                    + "                                           and nvl(plpc.location, ' ') = ' ') ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, plpc.getLocation());
            stmt.setLong(2, plpc.getID());
            // The number of updated lines is ignored. Zero updated lines is a normal outcome.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return;
    }

    /**
     * Get sort address for ProductListPerCustomer and Plant.
     *
     * @param plpcID ID of the ProductListPerCustomer
     * @param plantID ID of the Plant
     * @return The sort address or null if it is not set for the given
     * ProductListPerCustomer and Plant
     * @throws ServerArchipelException a persistence exception occurred
     */
    @Override
    public String getSortAddressForPlpcIdAndPlantId(long plpcID,
            long plantID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String ret = null;

        try {
            String sqlStatement = "select sapc.SORTADDRESS from SORTADDRESSPERPRODPERCUST sapc \n"
                    + " where sapc.PLANT_ID = ? and sapc.PRODUCTLISTPERCUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            stmt.setLong(2, plpcID);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first row is used if the plant and PLPC pair has several sort
                // addresses.
                ret = rs.getString(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return ret;
    }

    /**
     * Get circulating Inventory at a certain Date in a certain DistributionPoint of any Customer.
     * In case explicit stock is found that is not circulating inventory, 0 is returned.
     *
     * @param customerID ID of the Customer the dipID must belong to or -1 to get it from the dipID
     * @param dipID ID of DistributionPoint to get the relevant Customer from, and in which
     * department the circulating inventory must exist.
     * @param date gives the date in the past, on which Inventory is returned
     * @param productID refers to concrete product
     * @param sizeID refers to concrete size
     * @param finMethID refers to concrete finishing method
     * @return <code>-999</code> if no ProductListPerCustomer is found for the Customer,
     *         otherwise the sum of all matching RQA or <code>0</code> if none was found
     * @throws ServerArchipelException A persistence exception occurred
     */
    @Override
    public int getCirculatingInventory(long customerID,
            long dipID,
            Date date,
            long productID,
            long sizeID,
            long finMethID) throws ServerArchipelException {
        // False means the fixed rent quantity is never read in this overload.
        return getCirculatingInventory(customerID, dipID, date, productID, sizeID, finMethID, false);
    }

    /**
     * Get circulating Inventory at a certain Date in a certain DistributionPoint of any Customer.
     * In case explicit stock is found that is not circulating inventory, 0 is returned.
     * @param customerID ID of the Customer or a value &lt;= 0 to get it from the dipID
     * @param dipID ID of the DistributionPoint
     * @param date date on which the Inventory is returned
     * @param productID ID of the product
     * @param sizeID ID of the size
     * @param finMethID ID of the finishing method
     * @param readFixedRentQtyAlso whether the fixed rent quantity is read as well
     * @return Stock level, or -999 if no ProductListPerCustomer is found
     * @throws ServerArchipelException A persistence exception occurred
     */
    @Override
    public int getCirculatingInventory(long customerID,
            long dipID,
            Date date,
            long productID,
            long sizeID,
            long finMethID,
            boolean readFixedRentQtyAlso) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int qty = -999;

        try {
            long custID = -1;
            /* In case there is no customer ID given, find it from the dipID */
            if (customerID <= 0) {
                sqlStatement = "select dep.customer_id from DISTRIBUTIONPOINT DIP, DEPARTMENT DEP "
                        + "where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
                        + "and DIP.DISTRIBUTIONPOINT_ID = ? ";

                stmt = con.prepareStatement(sqlStatement);
                // substitute 1st parameter with ID of Distributionpoint
                stmt.setLong(1, dipID);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    custID = rs.getLong(1);
                }
                // The lookup statement is closed here because the variables may be reused later.
                // After this point the finally block only closes whatever is still assigned.
                DbUtils.close(rs, stmt);
            } // customerID<=0
            else {
                custID = customerID;
            }

            /* Find the plpc to limit results */
            ProductListPerCustomer plpc
                    = getProductListPerCustomer(date, custID, productID, sizeID, finMethID, -1, false);
            if (plpc == null) {
                // -999 marks a missing PLPC, and this overload passes it through to the caller.
                // The inner overload, by contrast, turns -999 into 0.
                return -999;
            }

            qty = getCirculatingInventory(dipID, date, productID, sizeID, finMethID, readFixedRentQtyAlso, plpc.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qty;
    }

    /**
     * Get circulating Inventory at a certain Date in a certain DistributionPoint of any Customer.
     * In case explicit stock is found that is not circulating inventory, 0 is returned.
     * @param dipID ID of the DistributionPoint or -1 for all DistributionPoints
     * @param date date on which the Inventory is returned
     * @param productID ID of the product
     * @param sizeID ID of the size
     * @param finMethID ID of the finishing method
     * @param readFixedRentQtyAlso whether the fixed rent quantity is read as well
     * @param plpcID the productlistpercustomer.id whose quantity adjustments are summed.
     * @return Stock level
     * @throws ServerArchipelException A persistence exception occurred
     */
    @Override
    public int getCirculatingInventory(long dipID,
            Date date,
            long productID,
            long sizeID,
            long finMethID,
            boolean readFixedRentQtyAlso,
            long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        int qty = -999;

        try {
            // find relevant stock
            sqlStatement = "select PLPC.Billingmethod, PLPC.Inventorybillingtype, coalesce(sum(RQA.QUANTITY), 0) \n"
                    + "  from PRODUCTLISTPERCUSTOMER PLPC, \n"
                    + "       RENTALQTYADJUSTMENT RQA, \n"
                    + "       PRODUCTLISTPERDISTRIBPOINT PLPDP, \n"
                    + "       DISTRIBUTIONPOINT DIP, \n"
                    + "       DEPARTMENT DEP \n"
                    + " where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID \n"
                    + "   and PLPC.Productlistpercustomer_Id = ? \n"
                    + (dipID != -1 ? "   and PLPDP.DISTRIBUTIONPOINT_ID = ? \n" : "")
                    + "   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
                    + "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID \n"
                    + "   and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID \n"
                    + "   and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID \n   and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID \n   and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID \n"
                    + "   and RQA.ADJUSTMENTDATE <= ? \n"
                    + " group by PLPC.Billingmethod, PLPC.Inventorybillingtype ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plpcID);
            // DistributionPoint only if given
            if (dipID != -1) {
                stmt.setLong(idx++, dipID);
            }
            stmt.setDate(idx++, date);

            rs = stmt.executeQuery();
            // reset qty-indicator
            int bMeth = -1;
            int invType = -1;
            if (rs.next()) {
                bMeth = rs.getInt(1);
                invType = rs.getInt(2);
                // only for rentals relevant stock is available
                if ((bMeth == 3
                        && invType
                        == 0)
                        || (dipID == -1)) {
                    qty = rs.getInt(3);
                } else {
                    /*
                     * Explicit stocklevel is found, but this stock is not circulating Inventory,
                     * hence mark it with -999, which is reported as 0.
                     */
                    qty = -999;
                }
            }

            /* Read fixed rent qty as well */
            if (readFixedRentQtyAlso && bMeth == 1) {
                DbUtils.close(rs, stmt);

                sqlStatement = "select sdl.fixedrentquantity \n"
                        + "from standarddeliveryline sdl, productlistperdistribpoint pd \n"
                        + "where sdl.dateactive <= ? and sdl.dateinactive > ? \n"
                        + "      and sdl.productlistperdistribpoint_id = pd.productlistperdistribpoint_id \n"
                        + "      and pd.product_id = ? and pd.sizedefinition_id = ? and pd.finishingmethod_id = ? \n"
                        + "      and pd.distributionpoint_id = ? ";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setDate(1, date);
                stmt.setDate(2, date);
                stmt.setLong(3, productID);
                stmt.setLong(4, sizeID);
                stmt.setLong(5, finMethID);
                stmt.setLong(6, dipID);
                rs = stmt.executeQuery();

                if (rs.next()) {
                    qty = rs.getInt(1);
                    // A null fixed rent quantity counts as 0. When no line exists, the earlier
                    // value is kept.
                    if (rs.wasNull()) {
                        qty = 0;
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Both "no adjustments found" and "not circulating inventory" become 0, so callers cannot
        // tell them apart.
        if (qty == -999) {
            qty = 0;
        }
        return qty;
    }
}
