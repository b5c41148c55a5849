package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /*
     * Builds the SQL text for counting clean-count deliveries. The query differs by whether the count is
     * per customer and whether inline views are used; an internal processing business unit filter is added
     * when requested.
     */
    private String getSqlCountsOut(boolean cntPerCustomer, boolean cntInternalCalc, String tblForCustomer, boolean useInlineViews) {
        // The returned text holds only positional "?" markers and never opens with WHERE, so the
        // caller must bind values in the order they appear and embed this text inside an outer
        // query that supplies DIP, STOP, view1, V_DLVDISTRIBDEPART and the table named by
        // tblForCustomer.
        StringBuilder sqlCountOut = new StringBuilder();
        if (cntPerCustomer) {
            // The "select 0 from dual UNION ALL" branch lets rows with a null PACKINGNOTE_ID,
            // mapped to 0 by nvl, count alongside rows tied to a matching packing note; the
            // parenthesis opened here is closed by whichever branch follows.
            sqlCountOut = new StringBuilder(
                "\n"
                + " SELECT SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) FROM CLEANCOUNTDELIVERY CCD \n"
                + " WHERE  nvl(CCD.PACKINGNOTE_ID, 0) IN \n"
                + "         (select 0 from dual \n"
                + "          UNION ALL \n"
            );
            // With inline views the per-customer text binds no packing-note parameters, so only
            // the CCD.DELIVERYDATE marker appended below is bound here.
            if (useInlineViews) {
                sqlCountOut.append(
                    "   select V_PACKINGNOTE.PACKINGNOTE_ID \n"
                    + "  from V_PACKINGNOTE \n"
                    + "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID ) \n"
                );

                // Restricts the outer V_DLVDISTRIBDEPART rows to those with ln = 1, so each
                // distribution point is counted once.
                sqlCountOut.append(" and V_DLVDISTRIBDEPART.ln = 1 ");
            } else {
                // Binds two values in order: the packing note status, then its delivery date; the
                // closing parenthesis ends the IN list opened above.
                sqlCountOut.append(
                    "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
                    + "          WHERE PN2.STATUS_ID = ? \n"
                    + "               AND PN2.ORIGIN = 2 \n"
                    + "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
                    + "               AND PN2.DELIVERYDATE = ?) \n"
                );
            }

            // The leading space before each AND keeps it from running into the previous fragment;
            // the distribution point column switches with useInlineViews so it matches the alias
            // the outer query supplies.
            sqlCountOut.append("  \n"
                + "       AND CCD.DELIVERYDATE <= ? \n"
                + " AND CCD.DISTRIBUTIONPOINT_ID ="+ (useInlineViews ? "V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " : " DIP.DISTRIBUTIONPOINT_ID ")
            );
        } else {
            // Binds the packing note delivery date, then CCD.DELIVERYDATE. A zero or null
            // view1.DELIVERYPOINT_ID means any delivery point of the customer matches; the final
            // NOT EXISTS keeps only the earliest stop per route control, customer link and
            // delivery point.
            if (useInlineViews) {
                sqlCountOut = new StringBuilder(
                    "\n"
                    + " SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/  \n"
                    + "         SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n"
                    + "          FROM CLEANCOUNTDELIVERY CCD \n"
                    + "          join distributionpoint dip \n"
                    + "            on dip.distributionpoint_id = ccd.distributionpoint_id \n"
                    + "          join department dep \n"
                    + "            on dep.department_id = dip.department_id \n"
                    + "         WHERE (nvl(CCD.PACKINGNOTE_ID, 0) IN \n"
                    + "               (select 0 \n"
                    + "                   from dual \n"
                    + "                 UNION ALL \n"
                    + "                 SELECT PN2.PACKINGNOTE_ID \n"
                    + "                   FROM view4_packingnote PN2 \n"
                    + "                  WHERE PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
                    + "                    AND (nvl(view1.DELIVERYPOINT_ID, 0) = 0 OR \n"
                    + "                        PN2.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n"
                    + "                    AND PN2.DELIVERYDATE = ? )) \n"
                    + "           AND CCD.DELIVERYDATE <= ? \n"
                    + "           AND DEP.CUSTOMER_ID = view1.CUSTOMER_ID \n"
                    + "           AND view1.STATUS IN (0, 3) \n"
                    + "           AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n"
                    + "                (SELECT 1 \n"
                    + "                    FROM view6_stopAndRouteStop s2 \n"
                    + "                   WHERE s2.routecontrol_id = view1.ROUTECONTROL_ID \n"
                    + "                   and s2.customer_link_id = view1.Customer_Link_Id \n"
                    + "                     AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)) OR \n"
                    + "               DIP.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n"
                    + "          and not exists \n"
                    + "         (select 1 \n"
                    + "                  FROM view5_stop s3 \n"
                    + "                 where s3.routecontrol_id = view1.ROUTECONTROL_ID \n"
                    + "                 and s3.customer_link_id = view1.Customer_Link_Id \n"
                    + "                   and ((view1.DELIVERYPOINT_ID is null and \n"
                    + "                       s3.DELIVERYPOINT_ID is null) or \n"
                    + "                       (view1.DELIVERYPOINT_ID = s3.deliverypoint_id)) \n"
                    + "                   AND s3.stop_id < view1.stop_id) "
                );
            } else {
                // Binds status, packing note delivery date, then CCD.DELIVERYDATE, in that order.
                // tblForCustomer is spliced in as a table alias, so it must name a table or alias
                // in the outer query and must not be null.
                sqlCountOut = new StringBuilder(
                    " SELECT /*+index(ccd XSPCLEANCOUNTDELIVERY)*/ \n"
                    + "        SUM(CCD.QUANTITY) + SUM(CCD.QUANTITYCOG) \n"
                    + " FROM CLEANCOUNTDELIVERY CCD \n"
                    + "        join distributionpoint dip\n"
                    + "         on dip.distributionpoint_id = ccd.distributionpoint_id\n"
                    + "       join department dep\n"
                    + "         on dep.department_id = dip.department_id\n"
                    + " WHERE ( nvl(CCD.PACKINGNOTE_ID, 0) IN \n"
                    + "         (select 0 from dual \n"
                    + "           UNION ALL \n"
                    + "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n"
                    + "          WHERE PN2.STATUS_ID = ? \n"
                    + "               AND PN2.ORIGIN = 2 \n"
                    + "               AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n"
                    + "               AND (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 OR PN2.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n"
                    + "               AND PN2.DELIVERYDATE = ?) \n"
                    + "       )\n"
                    + "       AND CCD.DELIVERYDATE <= ? \n"
                    + "       AND DEP.CUSTOMER_ID = " + tblForCustomer + ".CUSTOMER_ID \n"
                    + "       AND STOP.STATUS IN (0, 3) \n"
                    + "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n"
                    + "              AND \n"
                    + "              NOT EXISTS(SELECT 1 FROM STOP s2, routestop rs2\n"
                    + "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"
                    + "                                AND s2.customer_link_id = stop.Customer_Link_Id\n"
                    + "                                AND s2.routestop_id = rs2.routestop_id\n"
                    + "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)             ) \n"
                    + "            OR \n"
                    + "            DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n"
                    + "       and not exists (select 1 FROM STOP s2  \n"
                    + "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n"
                    + "                                AND s2.customer_link_id = stop.Customer_Link_Id \n"
                    + "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n"
                    + "                                       or \n"
                    + "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n"
                    + "                                    ) \n"
                    + "                                AND s2.stop_id < stop.stop_id \n"
                    + "                       )"
                );
            }
        }
        // The line break separates the main body from the product filter appended below.
        sqlCountOut.append(" \n");
        if (useInlineViews) {
            if (cntPerCustomer) {
                // The per-customer inline-view filter binds no parameter here, so the total stays
                // one marker for the delivery date.
                sqlCountOut.append(
                    " and exists  (select 1 \n"
                    + "    from V_CUSTACTPRODUCT CUSTACTPROD  \n"
                    + "    where CUSTACTPROD.PRODUCT_ID= CCD.PRODUCT_ID) "
                );
            } else {
                // The EXISTS parenthesis stays open so the optional internal unit condition can be
                // placed inside it before it is closed below.
                sqlCountOut.append(
                    "  AND EXISTS (SELECT ca.processbusinessunit_id \n"
                    + "                  FROM view3_CustomerActivities ca \n"
                    + "                 WHERE ca.customer_id = view1.customer_id \n"
                    + "                   AND ca.product_id = ccd.product_id  "
                );
                // When set, this adds one more marker after all earlier ones for the internal
                // processing business unit.
                if (cntInternalCalc) {
                    sqlCountOut.append(
                        "\n"
                        + "  AND ca.internalprocessingbu_id = ? "
                    );
                }

                sqlCountOut.append(") ");

            }
        } else {
            // Binds the process business unit after the date markers, and the internal unit after
            // that when cntInternalCalc is set. Example: the non-view, non-per-customer form with
            // the internal filter has five markers: status, packing note date, CCD date, process
            // unit and internal unit.
            sqlCountOut.append(
                "AND EXISTS (SELECT ca.processbusinessunit_id \n"
                + "                   FROM customeractivities ca, productgroup pg, product p \n"
                + "                   WHERE ca.customer_id = "+ tblForCustomer +".customer_id \n"
                + "                         AND ca.activity_id = pg.activity_id \n"
                + "                         AND pg.productgroup_id = p.productgroup_id \n"
                + "                         AND p.product_id = ccd.product_id \n"
                + "                         AND ca.processbusinessunit_id = ? "
            );
            // This marker must also be bound last, directly after the process business unit.
            if (cntInternalCalc) {
                sqlCountOut.append(
                    "\n"
                    + "                         AND ca.internalprocessingbu_id = ? "
                );
            }

            sqlCountOut.append(") \n");

        }

        return sqlCountOut.toString();
    }

}
