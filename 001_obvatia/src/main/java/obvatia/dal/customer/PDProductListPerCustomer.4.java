package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public final class PDProductListPerCustomer
        extends PersistenceDelegate<ProductListPerCustomer>
        implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getCollection(
            SelectionCriteria sc,
            long customerID,
            boolean onlyActive,
            boolean loadPrices,
            boolean loadRentalQuantity,
            boolean loadFixedQuantity,
            java.sql.Date currentDateParam,
            boolean checkFixedQuantityForDate)
            throws ServerArchipelException {
        // If the setting cannot be read, on-site inventory stays off and no date parameter is
        // bound for it. The error is logged only when a business unit is set on the session;
        // otherwise it is dropped silently.
        boolean recordOnSiteInventory = false;
        try {
            recordOnSiteInventory =
                    systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
        } catch (Exception ex) {
            if (getSession().getCurrentBusinessUnit() != null) {
                ExceptionHandlerServer.handleWithLogOnly(
                        ex, "Error systemsetting RECORDONSITEINVENTORY !");
            }
        }
        boolean hasTextileControlling = hasTextileControlling();
        boolean hasBUDGETMGMTINVOICING =
                systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
        hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlStatement = null;
        long languageID = getSession().getCurrentLanguage().getID();

        // This flag is taken out of the criteria before the WHERE clause is built, so it never
        // becomes a bound condition. It only changes the selected columns.
        boolean testInvoicePeriodClosed = false;

        if (sc != null && sc.getConditionForField("testInvoicePeriodClosed") != null) {
            testInvoicePeriodClosed = true;
            sc.removeCondition(sc.getConditionForField("testInvoicePeriodClosed"));
        }

        try {
            int i;

            Date currentDate;
            int currentYear, currentWeek;
            java.sql.Date currDate = new java.sql.Date(System.currentTimeMillis());
            Customer cust = null;
            HashMap allPricelists = null;
            HashMap allDiscountlists = null;
            long prevCustomerID = 0;
            // When one customer is requested, its price and discount lists are loaded once up
            // front. Setting prevCustomerID means the row loop does not load them again for the
            // first row.
            if (customerID > 0 && loadPrices) {
                cust = new Customer(customerID);
                allPricelists = getAllPricelists(cust, currDate);
                allDiscountlists = getAllDiscountlists(cust, currDate);
                prevCustomerID = customerID;
            }
            sqlStatement =
                    getSqlColumnsForPLPCCollection(
                            loadRentalQuantity,
                            loadFixedQuantity,
                            checkFixedQuantityForDate,
                            testInvoicePeriodClosed);
            // This must run before getSqlFromWhereForPLPCCollection, because that method removes
            // the product group, business unit and active-customer conditions from sc.
            String whereClause = getSQLWhere(sc);
            // Read the product group codes now, while their conditions are still in sc. The
            // FROM/WHERE builder removes them next, and after that this list is the only source of
            // their bind values.
            ArrayList<String> productGroupCodes = getProductGroupCodeParameters(sc);
            String sqlFromWhere =
                    getSqlFromWhereForPLPCCollection(sc, customerID, onlyActive, whereClause);
            sqlStatement = sqlStatement + sqlFromWhere;
            stmt = con.prepareStatement(sqlStatement);

            // the first nine parameters all take the current language
            int numberOfConditions = 9;
            for (i = 1; i <= numberOfConditions; i++) stmt.setLong(i, languageID);

            currentDate = new java.sql.Date(System.currentTimeMillis());
            // Eleven parameters are bound when fixed quantities are loaded: one date, then a fixed
            // sequence of week and year values. For example, with week 10 of 2024 the values are
            // date, 10, 2024, 10, 2024, 2024, 10, 2024, 10, 10, 10. Two more dates follow when
            // checking for a date.
            if (loadFixedQuantity) {
                currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);
                currentWeek = ABSDateUtils.getWeekNumber(currentDate);

                numberOfConditions += 1;
                stmt.setDate(numberOfConditions, new java.sql.Date(currentDate.getTime()));
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentWeek);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentYear);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentWeek);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentYear);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentYear);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentWeek);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentYear);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentWeek);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentWeek);
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, currentWeek);

                if (checkFixedQuantityForDate) {
                    numberOfConditions += 1;
                    stmt.setDate(
                            numberOfConditions, new java.sql.Date(currentDate.getTime()));
                    numberOfConditions += 1;
                    stmt.setDate(
                            numberOfConditions, new java.sql.Date(currentDate.getTime()));
                }
            }
            if (loadRentalQuantity) {
                numberOfConditions += 1;
                stmt.setDate(numberOfConditions, new java.sql.Date(currentDate.getTime()));
            }
            if (recordOnSiteInventory) {
                numberOfConditions += 1;
                stmt.setDate(numberOfConditions, new java.sql.Date(currentDate.getTime()));
            }
            // The caller's conditions sit right after "where" in the SQL, ahead of the fixed join
            // predicates. That is why they are bound before the customer ID. The counter moves by
            // the number of conditions still left in sc after the builder has removed its own.
            if (whereClause != null && sc != null) {
                doBindVariables(numberOfConditions + 1, stmt, sc);
                numberOfConditions = numberOfConditions + sc.getNoConditions();
            }
            // Matches the "CUSTOMER_ID = ?" that comes first in the fixed predicates. It is only
            // present for a positive customer ID.
            if (customerID > 0) {
                numberOfConditions += 1;
                stmt.setLong(numberOfConditions, customerID);
            }
            // The list holds zero, one, two or three codes: MIN and MAX for the range subquery,
            // then the single code. This matches the order in which those subqueries are appended.
            for (String productGroupCode : productGroupCodes) {
                numberOfConditions += 1;
                stmt.setString(numberOfConditions, productGroupCode);
            }
            // The active date is the last placeholder in the statement. It uses the caller's date,
            // not the current time.
            if (onlyActive) {
                numberOfConditions += 1;
                stmt.setDate(numberOfConditions, currentDateParam);
            }
            rs = stmt.executeQuery();
            // The fetch size also serves as the starting capacity of the result list, which is
            // 100.
            rs.setFetchSize(100);
            resultArrayList = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                ProductListPerCustomer plpc =
                        getPLPCFromResultSetForCollection(
                                customerID, loadRentalQuantity, loadFixedQuantity, rs);
                if (loadPrices) {
                    // reload the price and discount lists whenever the customer changes
                    if (prevCustomerID != plpc.getCustomer().getID()) {
                        cust = plpc.getCustomer();
                        allPricelists = getAllPricelists(cust, currDate);
                        allDiscountlists = getAllDiscountlists(cust, currDate);
                        prevCustomerID = plpc.getCustomer().getID();
                    }
                    fillPrices(plpc, allPricelists, allDiscountlists, currDate, false, 0, true);
                }
                setPLPCOutstandigLoanForCollection(plpc);
                loadPLPCBM6IfPossible(plpc);
                resultArrayList.add(plpc);
            }
            return resultArrayList;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return new ArrayList();
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * With a null sc this returns an empty list. The range values are added only when both MIN and
     * MAX are present, which mirrors the range subquery condition.
     */
    private ArrayList<String> getProductGroupCodeParameters(SelectionCriteria sc) {
        ArrayList<String> codes = new ArrayList<String>();
        if (sc == null) {
            return codes;
        }
        if (sc.getConditionForField("productGroupMIN") != null
                && sc.getConditionForField("productGroupMAX") != null) {
            codes.add((String) sc.getConditionForField("productGroupMIN").value);
            codes.add((String) sc.getConditionForField("productGroupMAX").value);
        }
        if (sc.getConditionForField("productGroupCode") != null) {
            codes.add((String) sc.getConditionForField("productGroupCode").value);
        }
        return codes;
    }

    /**
     * This removes the conditions it turns into SQL from sc. So sc is changed for the caller, and
     * the later binding of sc's conditions sees only what is left.
     */
    private String getSqlFromWhereForPLPCCollection(
            SelectionCriteria sc, long customerID, boolean onlyActive, String whereClause) {

        boolean hasContractPo = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO);
        boolean hasTextileControlling = hasTextileControlling();

        // The optional joins depend on modules. The column list built separately has to reference
        // these joined tables only when the same modules are active.
        String sqlFromWhere =
                " from PRODUCTLISTPERCUSTOMER "
                        + "left outer join GAINLOSTREASON GR on PRODUCTLISTPERCUSTOMER.GAINREASON_ID = GR.GAINLOSTREASON_ID "
                        + "                     left outer join GAINLOSTREASON LR on PRODUCTLISTPERCUSTOMER.LOSTREASON_ID = LR.GAINLOSTREASON_ID "
                        + "                     left outer join COMPETITOR GC on PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID = GC.COMPETITOR_ID "
                        + "                     left outer join COMPETITOR LC on PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID = LC.COMPETITOR_ID "
                        + "                     left outer join EMBLEMTEMPLATE on PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID "
                        + "                     left outer join WASHINGPROCESS on PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID "
                        + "                     left outer join SEASONTYPE on PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID "
                        + "                     left outer join FINISHINGCODE on PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID "
                        + "                     left outer join EMPLOYEE on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID "
                        + "                     left outer join EMPLOYEE EMPLOYEE2 on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID = EMPLOYEE2.EMPLOYEE_ID "
                        + (hasContractPo
                        ? "    left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID "
                        + "                     left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID "
                        : "")
                        + "                     left outer join RESIDUALVALUESCHEME on PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID "
                        + (hasTextileControlling || hasBudgetBI()
                        ? "left outer join CUSTOMERBUDGETDEFINITION on PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITION.CUSTOMERBUDGETDEFINITION_ID "
                        + "left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONRENT on PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONRENT.CUSTOMERBUDGETDEFINITION_ID "
                        + "left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONSALES on PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONSALES.CUSTOMERBUDGETDEFINITION_ID "
                        : "")
                        + " ,PRODUCT, FINISHINGMETHOD, "
                        + "SIZEDEFINITION, CUSTOMER, CURRENCY, COLOR ";

        // A leading space is kept in both branches so the predicates join cleanly after "where" or
        // after "and".
        String sqlWhere =
                customerID > 0 ? " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " : " ";
        sqlWhere = sqlWhere
                + "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
                + "and CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID "
                + "and PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID "
                + "and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID "
                + "and PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID "
                + "and PRODUCT.COLOR_ID = COLOR.COLOR_ID ";

        if (sc != null
                && sc.getConditionForField("productGroupMIN") != null
                && sc.getConditionForField("productGroupMAX") != null) {
            // These two placeholders are bound from the codes list in MIN, MAX order, after the
            // customer ID.
            sqlWhere =
                    sqlWhere.concat(
                            " and exists(select PG.CODE from PRODUCTGROUP PG "
                                    + " where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                                    + " and PG.CODE >= ? AND PG.CODE <= ?)");
            sc.removeCondition(sc.getConditionForField("productGroupMIN"));
            sc.removeCondition(sc.getConditionForField("productGroupMAX"));
        }

        if (sc != null && sc.getConditionForField("productGroupCode") != null) {
            sqlWhere =
                    sqlWhere.concat(
                            " and exists(select PG.CODE from PRODUCTGROUP PG "
                                    + "where PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID "
                                    + " and PG.CODE = ? )");
            sc.removeCondition(sc.getConditionForField("productGroupCode"));
        }

        // The business unit ID is written into the SQL as a literal, so it takes no parameter
        // index. The condition is removed even when its value is null.
        if (sc != null && sc.getConditionForField("customerDefaultBusinessUnitID") != null) {
            Long buID = (Long) sc.getConditionForField("customerDefaultBusinessUnitID").value;
            if (buID != null) {
                sqlWhere =
                        sqlWhere.concat(" and CUSTOMER.DEFAULTBUSINESSUNIT_ID = " + buID.longValue() + " ");
            }
            sc.removeCondition(sc.getConditionForField("customerDefaultBusinessUnitID"));
        }

        if (onlyActive) {
            sqlWhere =
                    sqlWhere.concat(
                            " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
        }

        // This adds a constant predicate with no placeholder, so it does not shift the binding
        // positions.
        if (sc != null && sc.getConditionForField("onlyactivecustomers") != null) {
            sqlWhere = sqlWhere + " and CUSTOMER.ACTIVE = 'Y' ";
            sc.removeCondition(sc.getConditionForField("onlyactivecustomers"));
        }

        if (whereClause != null) {
            sqlFromWhere = sqlFromWhere + " where " + whereClause + " and " + sqlWhere;
        } else {
            sqlFromWhere = sqlFromWhere + " where " + sqlWhere;
        }
        // Multi-customer results are ordered by customer so that the price list caching in
        // getCollection reloads lists only when the customer changes.
        if (customerID <= 0) {
            sqlFromWhere = sqlFromWhere + " order by CUSTOMER.CUSTOMER_ID ";
        }
        return sqlFromWhere;
    }

}
