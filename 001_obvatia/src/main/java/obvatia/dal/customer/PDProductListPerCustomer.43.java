package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerExtended;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Repository;

 @Repository
public final class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> implements IPDProductListPerCustomer {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        CallableStatement stmtDayOfWeek = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = null;
        try {
            long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusPNProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
            // The week bounds are computed by database functions on the database date, not on the
            // JVM clock, so that delivery dates compare consistently.
            String sqlFirstWeekDay = "{? = call getFirstDayofWeek(sysdate)} ";
            String sqlLastWeekDay = "{? = call getLastDayofWeek(sysdate)} ";
            stmtDayOfWeek = con.prepareCall(sqlFirstWeekDay);
            stmtDayOfWeek.registerOutParameter(1, java.sql.Types.DATE);
            stmtDayOfWeek.execute();
            java.sql.Date firstWeekDay = stmtDayOfWeek.getDate(1);
            DbUtils.close(stmtDayOfWeek);
            stmtDayOfWeek = con.prepareCall(sqlLastWeekDay);
            stmtDayOfWeek.registerOutParameter(1, java.sql.Types.DATE);
            stmtDayOfWeek.execute();
            java.sql.Date lastWeekDay = stmtDayOfWeek.getDate(1);
            DbUtils.close(stmtDayOfWeek);
            // Both the count query and the full query share the same from and where clauses, so
            // they count the same joined rows. In the full query, duplicate rows are merged later.
            if (PersistenceDelegate.isCountSelect(sc)) {
                sqlStatement = "select count(1)\n";
            } else {
                sqlStatement = "select /*+ index(PRODUCTLISTPERCUSTOMER, XAK2PRODUCTLISTPERCUSTOMER) */\n"
                        + " P.PRODUCT_ID,\n"
                        + " P.CODE PRODUCT_CODE,\n"
                        + getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") + "\n"
                        + " PRODUCT_DESC,\n"
                        + " (select SD.CODE\n"
                        + "    from SIZEDEFINITION SD\n"
                        + "   where SD.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID) SIZEDEFINITION_CODE,\n"
                        + " (select FM.CODE\n"
                        + "    from FINISHINGMETHOD FM\n"
                        + "   where FM.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID) FINISHINGMETHOD_CODE,\n"
                        + " NVL((select sum(RQA.QUANTITY)\n"
                        + "       from RENTALQTYADJUSTMENT        RQA,\n"
                        + "            PRODUCTLISTPERDISTRIBPOINT PLPD,\n"
                        + "            DISTRIBUTIONPOINT          DP,\n"
                        + "            DEPARTMENT                 D\n"
                        + "      where RQA.ADJUSTMENTDATE <= TRUNC(?)\n"
                        + "        and RQA.ORIGIN <> ?\n"
                        + "        and RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
                        + "            PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                        + "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n"
                        + "        and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
                        + "        and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n"
                        + "        and PLPD.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n"
                        + "        and PLPD.SIZEDEFINITION_ID =\n"
                        + "            PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n"
                        + "        and PLPD.FINISHINGMETHOD_ID =\n"
                        + "            PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID),\n"
                        + "     0) PERMANENT_CIRC,\n"
                        + " NVL((select sum(RQA.QUANTITY)\n"
                        + "       from RENTALQTYADJUSTMENT        RQA,\n"
                        + "            PRODUCTLISTPERDISTRIBPOINT PLPD,\n"
                        + "            DISTRIBUTIONPOINT          DP,\n"
                        + "            DEPARTMENT                 D\n"
                        + "      where RQA.ADJUSTMENTDATE <= TRUNC(?)\n"
                        + "        and RQA.ORIGIN <> ?\n"
                        + "        and RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
                        + "            PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                        + "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n"
                        + "        and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
                        + "        and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n"
                        + "        and PLPD.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n"
                        + "        and PLPD.SIZEDEFINITION_ID =\n"
                        + "            PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n"
                        + "        and PLPD.FINISHINGMETHOD_ID =\n"
                        + "            PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\n"
                        + "        and RQA.SAMPLEITEM = 'N'),\n"
                        + "     0) CHARGEABLE_CIRC,\n"
                        + " NVL((select sum(RQA.QUANTITY)\n"
                        + "       from RENTALQTYADJUSTMENT RQA\n"
                        + "       left outer join DELIVERYVARIATIONS DV\n"
                        + "         on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID,\n"
                        + "      PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DP,\n"
                        + "      DEPARTMENT D\n"
                        + "      where\n"
                        + (hasRelatedLoanBilling
                                ? " DECODE(NVL(RQA.DELIVERYVARIATIONS_ID, 0),\n"
                                + "                   0,\n"
                                + "                   RQA.ADJUSTMENTDATE,\n"
                                + "                   DV.DELIVERYDATE) <= TRUNC(?)\n"
                                : " RQA.ADJUSTMENTDATE <= TRUNC(?)\n")
                        + "        and RQA.ORIGIN = ?\n"
                        + "        and RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
                        + "            PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\n"
                        + "        and DP.DISTRIBUTIONPOINT_ID = PLPD.DISTRIBUTIONPOINT_ID\n"
                        + "        and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
                        + "        and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n"
                        + "        and PLPD.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n"
                        + "        and PLPD.SIZEDEFINITION_ID =\n"
                        + "            PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n"
                        + "        and PLPD.FINISHINGMETHOD_ID =\n"
                        + "            PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID),\n"
                        + "     0) LOAN_QTY,\n"
                        + " PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND MIN_TURN_AROUND_PERC,\n"
                        + " PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY MIN_QTY,\n"
                        + " PNL.DELIVEREDAMOUNT,\n"
                        + " PN.DELIVERYDATE,\n"
                        + " (select /*+ index(DV XAK2DELIVERYVARIATIONS)*/\n"
                        + "   sum(DV.AMOUNT)\n"
                        + "    from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D\n"
                        + "   where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID\n"
                        + "     and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n"
                        + "     and D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n"
                        + "     and DV.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n"
                        + "     and DV.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n"
                        + "     and DV.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\n"
                        + "     and (DV.PROCESSED = ? or\n"
                        + "         (DV.PROCESSED = ? and exists\n"
                        + "          (select PN.PACKINGNOTE_ID\n"
                        + "              from PACKINGNOTE PN\n"
                        + "             where PN.PACKINGNOTE_ID = DV.PACKINGNOTE_ID\n"
                        + "               and PN.STATUS_ID = ?)))) OUTSTANDING_ORDERS,\n"
                        + " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID,\n"
                        + " PRODUCTLISTPERCUSTOMER.DATEACTIVE,\n"
                        + " PRODUCTLISTPERCUSTOMER.DATEINACTIVE";
            }
            // The packing note join keeps only notes with the processed status delivered from four
            // weeks before the first day of the current week up to its last day. Left outer, so a
            // product with no delivery still gives one row with null delivery data.
            sqlStatement = sqlStatement
                    + "  from PRODUCTLISTPERCUSTOMER PRODUCTLISTPERCUSTOMER\n"
                    + "  left outer join(PACKINGNOTELINE PNL\n"
                    + "  join(PACKINGNOTE PN\n"
                    + "  join(DISTRIBUTIONPOINT DP\n"
                    + "  join DEPARTMENT D\n"
                    + "    on (DP.DEPARTMENT_ID = D.DEPARTMENT_ID)) on PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID) on (PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.STATUS_ID = ? and PN.DELIVERYDATE between ? -28 and ?)) on (D.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and PNL.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and PNL.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and PNL.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID), PRODUCT P\n"
                    + " where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and P.TYPEOFMERCHANDISE <> ? ";
            //  We need to find out if there was a condition for field onlyActive. 
            SelectionCriteria.ConditionObject co = sc.getConditionForField("onlyActive");
            boolean onlyActive = false;
            if (co != null) {
                onlyActive = ((Boolean) co.value).booleanValue();
                // The value is removed from the criteria so getSQLWhere does not turn it into an
                // unknown column condition. This changes the caller's criteria object.
                sc.removeCondition(co); //  Removing the condition is required because otherwise 
                //  the onlyActive condition will be added to the where clause. 
            }
            // Active means today falls inclusively between DATEACTIVE and DATEINACTIVE. Its
            // placeholder comes after the fixed ones and before those from the criteria.
            if (onlyActive) {
                sqlStatement = sqlStatement + " and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ";
            }
            String sqlWhereFromSc = getSQLWhere(sc);
            if (sqlWhereFromSc != null) {
                sqlStatement = sqlStatement + " and " + sqlWhereFromSc;
            }
            if (PersistenceDelegate.isCountSelect(sc)) {
                stmt = con.prepareStatement(sqlStatement);
            } else {
                // Only the full select goes through the dynamic SQL helper, which adds the
                // row-load bind values filled by doBindRowLoadVariables. The count query is used
                // as it stands.
                String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, "", "", "", this, sqlStatement);
                stmt = con.prepareStatement(sqlToExecute);
            }

            //  Set the bind variables.
            int index = 1;
            // The order must match the placeholders in the select list: language for the
            // description sub-select, then date and origin for each of the three circulation sums,
            // then the two PROCESSED flags and the status for OUTSTANDING_ORDERS.
            if (!PersistenceDelegate.isCountSelect(sc)) {

                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                // Origin 2 is left out of the two circulation sums and is the only origin counted
                // in the loan sum.
                stmt.setInt(index++, 2); // RQA.ORIGIN
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setInt(index++, 2); // RQA.ORIGIN
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setInt(index++, 2); // RQA.ORIGIN
                stmt.setString(index++, "N");
                stmt.setString(index++, "Y");
                stmt.setLong(index++, statusPN);
            }
            // Bound in both branches: in the count query these are the first placeholders, because
            // the select list that holds the other placeholders is left out.
            stmt.setLong(index++, statusPNProcessed);
            // The range start is firstWeekDay - 28, so the window covers the current week and the
            // four full weeks before it.
            stmt.setDate(index++, firstWeekDay);
            stmt.setDate(index++, lastWeekDay);
            // Products with merchandise type 5 are left out.
            stmt.setInt(index++, 5); // P.TYPEOFMERCHANDISE
            if (onlyActive) {
                stmt.setDate(index++, new java.sql.Date(System.currentTimeMillis()));
            }
            if (sqlWhereFromSc != null) {
                doBindVariables(index, stmt, sc);
            }
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            al = new ArrayList();
            int[] deliveredAmountPerDayOfWeek = null;
            //The ResultSet may be returning the count of PLPC records. If it is so, 
            //we simply obtain the value returned by the database and place it in 
            //the returned ArrayList.
            if (PersistenceDelegate.isCountSelect(sc)) {
                // A count query always returns a one-element list, holding 0 if no row comes back.
                long numberOfRecords = 0;
                if (rs.next()) {
                    numberOfRecords = rs.getLong(1);
                }
                al.add(numberOfRecords);
                return al;
            }
            while (rs.next()) {
                boolean isDuplicate = false;
                ProductListPerCustomerExtended plpc = new ProductListPerCustomerExtended();
                index = 1;
                plpc.setProduct(new Product(rs.getLong(index++)));
                plpc.getProduct().setCode(rs.getString(index++));
                plpc.getProduct().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(index++)));
                plpc.setSizeDefinition(new SizeDefinition());
                plpc.getSizeDefinition().setCode(rs.getString(index++));
                plpc.setFinishingMethod(new FinishingMethod());
                plpc.getFinishingMethod().setCode(rs.getString(index++));
                // The outer join gives one row per matching packing note line. Rows with the same
                // product, size and finishing codes are merged into the first object, which is
                // already in the list and is updated in place.
                ProductListPerCustomerExtended existingPLPC = getPLPC(al, plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode(),
                        plpc.getFinishingMethod().getCode());
                if (existingPLPC != null) {
                    isDuplicate = true;
                    plpc = existingPLPC;
                }
                // These values come from correlated sub-selects and are the same on every row of a
                // group, so overwriting them on a duplicate does not change them.
                plpc.setPermanentCirculatingInventory(rs.getInt(index++));
                plpc.setChargeableCirculatingInventory(rs.getInt(index++));
                plpc.setLoansQty(rs.getInt(index++));
                double minTurnAroundPerc = rs.getDouble(index++);
                int minQty = rs.getInt(index++);
                // The percentage takes precedence over the fixed quantity. Example: 15 percent of
                // 40 chargeable items gives round(6.0) = 6.
                if (minTurnAroundPerc != 0) {
                    plpc.setMinimumTurnAroundValue((Math.round(minTurnAroundPerc * plpc.getChargeableCirculatingInventory()
                            / 100)));
                } else if (minQty != 0) {
                    plpc.setMinimumTurnAroundValue(minQty);
                }
                Double amount = rs.getDouble(index++);
                java.sql.Date data = rs.getDate(index++);
                plpc.setOutstandingOrders(rs.getInt(index++));
                // Skips CUSTOMER_ID, which is selected but not read.
                index++;
                plpc.setDateActive(rs.getDate(index++));
                plpc.setDateInactive(rs.getDate(index++));
                // wasNull refers to DATEINACTIVE, the last column read. Delivery and average
                // figures are only computed when an inactive date is set.
                if (!rs.wasNull()) {
                    if (!isDuplicate) {
                        deliveredAmountPerDayOfWeek = plpc.getDeliveredAmountPerDayOfWeek();
                    } else {
                        deliveredAmountPerDayOfWeek = existingPLPC.getDeliveredAmountPerDayOfWeek();
                    }
                    if (deliveredAmountPerDayOfWeek == null) {
                        deliveredAmountPerDayOfWeek = new int[7];
                    }
                    // Only deliveries in the current week fill the per-day array. The day of week
                    // is taken as 1-based, so 1 maps to slot 0.
                    if (ABSDateUtils.getWeekNumber(data) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
                        int i = ABSDateUtils.getABSDayOfWeek(data) - 1;
                        deliveredAmountPerDayOfWeek[i] = (int) (deliveredAmountPerDayOfWeek[i] + amount);
                    }

                    plpc.setDeliveredAmountPerDayOfWeek(deliveredAmountPerDayOfWeek);

                    java.sql.Date sysdate = new java.sql.Date(System.currentTimeMillis());
                    boolean activeWeek4 = false, activeWeek3 = false, activeWeek2 = false, activeWeek1 = false;
                    // The product is still active today. An earlier week counts only if the
                    // product was already active at its start, and it becomes a divisor for the
                    // average.
                    if (ABSDateUtils.compareSQLDates(sysdate, plpc.getDateInactive()) == -1) {
                        if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -1)) <= 0) {
                            activeWeek1 = true;
                            // Moving the delivery date forward by n weeks lands in the current
                            // week only if the delivery was n weeks ago.
                            if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 1)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {

                                // The totals are read from the existing object, which is the same
                                // object as plpc on a duplicate, so each matching row adds its
                                // amount once.
                                plpc.setTotalDelAmtLastWeek((existingPLPC != null ? existingPLPC.getTotalDelAmtLastWeek() : 0) + amount.intValue());
                                plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
                            }
                        }
                        if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -2)) <= 0) {
                            activeWeek2 = true;
                            if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 2)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
                                plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
                            }
                        }
                        if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -3)) <= 0) {
                            activeWeek3 = true;
                            if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 3)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
                                plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
                            }
                        }
                        if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), ABSDateUtils.getDatePlusWeeks(sysdate, -4)) <= 0) {
                            activeWeek4 = true;
                            if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 4)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
                                plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
                            }
                        }
                        // Divides by the number of whole weeks the product has been active, from 4
                        // down to 1. Example: a total of 30 over 4 weeks gives round(7.5) = 8.
                        if (activeWeek4 == true) {
                            plpc.setDelAmtAvgLast4Weeks(Math.round(plpc.getTotalLast4Weeks() / 4f));
                        } else if (activeWeek3 == true) {
                            plpc.setDelAmtAvgLast4Weeks(Math.round(plpc.getTotalLast4Weeks() / 3f));
                        } else if (activeWeek2 == true) {
                            plpc.setDelAmtAvgLast4Weeks(Math.round(plpc.getTotalLast4Weeks() / 2f));
                        } else {
                            plpc.setDelAmtAvgLast4Weeks(plpc.getTotalLast4Weeks());
                        }
                    } else {
                        // The product is already inactive. Only deliveries inside its active
                        // period and within the last four weeks count.
                        if (ABSDateUtils.compareSQLDates(data, plpc.getDateActive()) >= 0 && ABSDateUtils.compareSQLDates(data, plpc.getDateInactive()) == -1
                                && ABSDateUtils.compareSQLDates(ABSDateUtils.getDatePlusWeeks(sysdate, -4), data) <= 0) {
                            plpc.setTotalLast4Weeks((existingPLPC != null ? existingPLPC.getTotalLast4Weeks() : 0) + amount.intValue());
                            if (ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusWeeks(data, 1)) == ABSDateUtils.getWeekNumber(firstWeekDay)) {
                                plpc.setTotalDelAmtLastWeek((existingPLPC != null ? existingPLPC.getTotalDelAmtLastWeek() : 0) + amount.intValue());
                            }
                        }
                        // Divides by the weeks from the later of (today - 4 weeks) and the active
                        // date up to the inactive date. Any failure, for example a division that
                        // cannot be done, sets the average to 0.
                        try {
                            plpc.setDelAmtAvgLast4Weeks(Math.round(plpc.getTotalLast4Weeks() / (float) ABSDateUtils.getNoWeeksInBetween(
                                    plpc.getDateInactive(), ABSDateUtils
                                    .getMaxDate(ABSDateUtils.getDatePlusWeeks(sysdate, -4), plpc.getDateActive()))));
                        } catch (Exception e) {
                            plpc.setDelAmtAvgLast4Weeks(0);
                        }
                    }
                }
                if (!isDuplicate) {
                    al.add(plpc);
                }
            }
            // The list is sorted only after all rows are merged, because lookups by code scan the
            // list.
            Collections.sort(al, new MyPLPCExtendedComparator());
        } catch (SQLException sqle) {
            // On an SQL error the handler is called, and the method returns whatever list was
            // built so far, which may be null.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Linear search by the three codes. It fails with a NullPointerException if a stored code is
     * null, for example a row without a size or finishing method.
     */
    private ProductListPerCustomerExtended getPLPC(List<ProductListPerCustomerExtended> productListPerCustomerRecords, String productCode, String sizeDefinitionCode,
            String finishingMethodCode) {
        for (ProductListPerCustomerExtended productListPerCustomer : productListPerCustomerRecords) {
            if (productListPerCustomer.getProduct().getCode().equals(productCode)
                    && productListPerCustomer.getSizeDefinition().getCode().equals(sizeDefinitionCode) && productListPerCustomer.getFinishingMethod().getCode().equals(finishingMethodCode)) {
                return productListPerCustomer;
            }
        }

        return null;
    }

}
