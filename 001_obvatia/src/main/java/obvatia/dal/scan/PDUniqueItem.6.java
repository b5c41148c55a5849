package obvatia.dal.scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.PersistenceDelegate;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {

    /**
     * Builds a scalar subquery counting distinct unique items scanned out. It refers to outer
     * aliases (DELP/DIP or V_DLVDISTRIBDEPART per customer; STOP/CUSTOMER or view1 otherwise), so
     * it only works embedded in a query that defines them. The placeholders depend on the flags,
     * so the binding code must follow the same branches.
     */
    private String getSqlScansOut(boolean perCustomer, boolean hasInternalCalc, long processingPlantDepartmentID,
                                  long internalPlantDepartmentID, int plantDepartmentSelection, boolean onlyScansOutAndIn, boolean useInlineViews) {
        StringBuilder sql = new StringBuilder("");
        StringBuilder sql2 = new StringBuilder("");
        // Per customer, scans without a packing note are unioned with scans whose packing note
        // matches the status and delivery date; the union drops duplicate rows before counting.
        if (perCustomer) {
            sql.append("")
                    .append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n")
                    .append("    from (select * \n")
                    .append("            from DELIVERYSCAN DS1 \n")
                    .append("           where DS1.PACKINGNOTE_ID is null \n")
                    .append("          union \n")
                    .append("          select * \n")
                    .append("            from DELIVERYSCAN DS2 \n")
                    .append("           where DS2.PACKINGNOTE_ID in ");
            if (useInlineViews) {
                sql.append("  (select V_PACKINGNOTE.PACKINGNOTE_ID from V_PACKINGNOTE) ");
            } else {
                sql.append("")
                        .append("(select PN2.PACKINGNOTE_ID \n")
                        .append("                                                  from PACKINGNOTE PN2 \n")
                        .append("                                                 where PN2.ORIGIN = 2 \n")
                        .append("                                                   and PN2.STATUS_ID = ? \n")
                        .append("                                                   and PN2.DELIVERYDATE = ?)");
            }
            sql.append(") DS3 \n ");
        } else {
            sql.append("")
                    .append("select count(distinct DS3.UNIQUEITEM_LINK_ID) \n")
                    .append("   from DELIVERYSCAN DS3 \n")
                    .append("   join ROUTECONTROL RC on RC.ROUTECONTROL_ID = DS3.ROUTECONTROL_ID \n");
        }

        // Restricts the count to items whose previous stay has STAYNR 30 or more; the lowercase
        // alias "ui" still resolves as UI because unquoted Oracle identifiers are
        // case-insensitive.
        if (onlyScansOutAndIn) {
            sql.append("")
                    .append("    join UNIQUEITEM ui on UI.UNIQUEITEM_ID = DS3.UNIQUEITEM_LINK_ID \n")
                    .append("    join STAY STY on STY.STAY_ID = UI.PREVSTAY_ID and STY.STAYNR >= 30 \n");
        }
        // nvl(DS3.PACKINGNOTE_ID, 0) joins only real packing notes, since no packing note has ID
        // 0; the second half picks exactly the scans whose ID is null or 0, so no scan is counted
        // in both halves.
        if (!perCustomer) {
            // sql covers scans with a packing note, sql2 those without one; both are summed below
            sql2.append(sql.toString());
            if (useInlineViews) {
                sql.append("")
                        .append("    join view4_packingnote PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n")
                        .append("   where PN2.STOP_ID = view1.STOP_ID \n");
            } else {
                sql.append("")
                        .append("    join PACKINGNOTE PN2 on PN2.PACKINGNOTE_ID = nvl(DS3.PACKINGNOTE_ID, 0) \n")
                        .append("   where PN2.ORIGIN = 2 AND PN2.STATUS_ID = ? and PN2.STOP_ID = STOP.STOP_ID \n");
            }

            sql2.append("")
                    .append("   where nvl(DS3.PACKINGNOTE_ID, 0) = 0 \n");
        }

        // In the non-per-customer branch the tail starts with "and", which relies on the WHERE
        // already appended to both halves.
        StringBuilder sqlWhere = new StringBuilder("");

        if (perCustomer) {
            sqlWhere.append("  where DS3.DELIVERYPOINT_LINK_ID = " +
                    (useInlineViews ? " V_DLVDISTRIBDEPART.DELIVERYPOINT_ID " : " DELP.DELIVERYPOINT_ID ") +
                    "    and DS3.DISTRIBUTIONPOINT_LINK_ID = " +
                    (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " : " DIP.DISTRIBUTIONPOINT_ID ") +
                    "    and nvl(DS3.PLANNEDDELIVERYDATE, ?) <= ? \n");
        } else {
            // The two variants express the same rule over views or base tables: only stops with
            // status 0 or 3, only the customer's first stop on the route for that delivery point
            // (lowest STOP_ID), and for a stop without a delivery point only scans whose delivery
            // point has no stop of its own on that route.
            if (useInlineViews) {
                sqlWhere.append("")
                        .append("     and RC.DRIVINGDATE <= ? \n")
                        .append("     and DS3.CUSTOMER_LINK_ID = view1.CUSTOMER_ID \n")
                        .append("     and view1.STATUS in (0, 3) \n")
                        .append("     and ((nvl(view1.DELIVERYPOINT_ID, 0) = 0  \n")
                        .append("           and not exists \n")
                        .append("              (select 1 \n")
                        .append("                  from view6_stopAndRouteStop s2 \n")
                        .append("                 where S2.ROUTECONTROL_ID = view1.ROUTECONTROL_ID \n")
                        .append("                   and S2.CUSTOMER_LINK_ID = view1.CUSTOMER_LINK_ID \n")
                        .append("                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))  \n")
                        .append("          or DS3.DELIVERYPOINT_LINK_ID = view1.DELIVERYPOINT_ID) \n")
                        .append("     and not exists (select 1 \n")
                        .append("             FROM view5_stop s3 \n")
                        .append("           where S3.ROUTECONTROL_ID = view1.ROUTECONTROL_ID \n")
                        .append("             and S3.CUSTOMER_LINK_ID = view1.CUSTOMER_LINK_ID \n")
                        .append("             and ((view1.DELIVERYPOINT_ID is null and S3.DELIVERYPOINT_ID is null) or \n")
                        .append("                 (view1.DELIVERYPOINT_ID = S3.DELIVERYPOINT_ID)) \n")
                        .append("             and S3.STOP_ID < view1.STOP_ID) \n");
            } else {
                sqlWhere.append("")
                        .append("     and RC.DRIVINGDATE <= ? \n")
                        .append("     and DS3.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n")
                        .append("     and STOP.STATUS in (0, 3) \n")
                        .append("     and ((nvl(STOP.DELIVERYPOINT_ID, 0) = 0  \n")
                        .append("           and not exists \n")
                        .append("              (select 1 \n")
                        .append("                  from STOP S2, ROUTESTOP RS2 \n")
                        .append("                 where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n")
                        .append("                   and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n")
                        .append("                   and S2.ROUTESTOP_ID = RS2.ROUTESTOP_ID \n")
                        .append("                   and S2.DELIVERYPOINT_ID = DS3.DELIVERYPOINT_LINK_ID))  \n")
                        .append("          or DS3.DELIVERYPOINT_LINK_ID = STOP.DELIVERYPOINT_ID) \n")
                        .append("     and not exists (select 1 \n")
                        .append("            from STOP S2 \n")
                        .append("           where S2.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n")
                        .append("             and S2.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID \n")
                        .append("             and ((STOP.DELIVERYPOINT_ID is null and S2.DELIVERYPOINT_ID is null) or \n")
                        .append("                 (STOP.DELIVERYPOINT_ID = S2.DELIVERYPOINT_ID)) \n")
                        .append("             and S2.STOP_ID < STOP.STOP_ID) \n");
            }
        }

        // With onlyScansOutAndIn the OUTSCANNODELIVERY filter is dropped, so items flagged with
        // other values are counted too.
        if (!onlyScansOutAndIn) {
            sqlWhere.append("    and (DS3.OUTSCANNODELIVERY = 0 or DS3.OUTSCANNODELIVERY = 2) ");
        }
        sqlWhere.append(getSqlForPlantDepartmentFilter("DS3.PLANTDEPARTMENT_ID", hasInternalCalc, internalPlantDepartmentID, processingPlantDepartmentID, plantDepartmentSelection) + "\n");
        sqlWhere.append("    and DS3.BUSINESSUNIT_ID = ? \n");
        // This placeholder exists only with internal calculation, which shifts the positions of
        // any parameters the caller binds after it.
        if (hasInternalCalc) {
            sqlWhere.append("    and DS3.INTERNALPROCESSINGBU_ID = ? \n");
        }
        sql.append(sqlWhere);
        if (!perCustomer) {
            sql2.append(sqlWhere);
            // In the non-per-customer case the result is "(A) + (B)": two scalar subqueries
            // summed, A counting scans tied to a qualifying packing note and B those without one.
            // Both halves share the same WHERE tail, so every bind parameter in sqlWhere appears
            // twice and the caller must bind them in that doubled order.
            sql.insert(0, "(").append(") + (" + sql2 + ")");
        }
        return sql.toString();
    }

    /**
     * Builds a scalar subquery summing positive DELIVERYVARIATIONS amounts for the current outer
     * row. Like getSqlScansOut it depends on outer aliases and on bind parameters whose number
     * changes with forInscan, ssNODELIVERYOFREJECTS, hasInternalCalc and the plant department IDs.
     */
    private String getSqlCountsIn(boolean perCustomer, boolean hasInternalCalc, long processingPlantDepartmentID,
                                  long internalPlantDepartmentID, String tableForCustomerIdColumn, boolean forInscan, boolean useInlineViews, int ssNODELIVERYOFREJECTS) {
        String sql = "";

        if (perCustomer) {
            // A variation counts if it has no packing note and is not yet processed, or if its
            // packing note qualifies. The CASE yields 1 or 0 and is then compared with "> 0".
            sql = " SELECT SUM(DV.AMOUNT) \n " +
                    "FROM DELIVERYVARIATIONS DV " +
                    " WHERE ((case\r\n" +
                    "               when NVL(DV.PACKINGNOTE_ID, 0) = 0 and DV.PROCESSED = 'N' then 1\n" +
                    "               when DV.PACKINGNOTE_ID in ";
            if (useInlineViews) {
                sql += "" +
                        "   (select V_PACKINGNOTE.PACKINGNOTE_ID \n" +
                        " from V_PACKINGNOTE \n" +
                        "  where V_PACKINGNOTE.DISTRIBUTIONPOINT_ID =   V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID " +
                        ") \n";
                // This line is appended after the closing parenthesis of the IN list, so the ln =
                // 1 condition joins the WHEN condition that follows the IN test.
                sql += " and V_DLVDISTRIBDEPART.ln = 1 ";
            } else {
                sql += "" +
                        "          (SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                        "          WHERE PN2.STATUS_ID = ? \n" +
                        "                AND PN2.ORIGIN = 2 \n" +
                        "                AND PN2.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                        "                AND PN2.DELIVERYDATE = ?) \n";
            }
            sql += " then 1\n" +
                    " else  0\n" +
                    " end) > 0       )\n" +
                    "       AND DV.DELIVERYDATE <= ? \n" +
                    "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? " + (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "") + " or DV.ORIGIN = ? ) \n";
            // The subtype exclusion applies only to counts that are not for inscan and only when
            // ssNODELIVERYOFREJECTS is exactly 1; any other value leaves it out.
            if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
                sql += "       and DV.SOILCOUNTSUBTYPE <> ? \n";
            }
            sql += " AND DV.DISTRIBUTIONPOINT_ID =  " +
                    (useInlineViews ? " V_DLVDISTRIBDEPART.DISTRIBUTIONPOINT_ID  "
                            : "  DIP.DISTRIBUTIONPOINT_ID \n") +
                    "       AND DV.AMOUNT > 0 \n";
        } else {
            if (useInlineViews) {
                sql = "" +
                        "select SUM(DV.AMOUNT) /*+index(dv XSP3DELVAR)*/  \n" +
                        "          FROM DELIVERYVARIATIONS DV  \n" +
                        "          JOIN DISTRIBUTIONPOINT DIP  \n" +
                        "            ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID \n" +
                        "          JOIN DEPARTMENT DEP  \n" +
                        "            ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID \n" +
                        "         WHERE (nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                        "               (select 0 PACKINGNOTE_ID \n" +
                        "                   from dual  \n" +
                        "                 UNION ALL  \n" +
                        "                 select pn.packingnote_id \n" +
                        "                   from view4_packingnote pn  \n" +
                        "                  where PN.STOP_ID = view1.STOP_ID)) \n" +
                        "           AND DV.DELIVERYDATE <=  ? \n" +
                        "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? " + (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "") + " or DV.ORIGIN = ? ) \n";
                if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
                    sql += "       and DV.SOILCOUNTSUBTYPE <> ? \n";
                }
                sql += "" +
                        "           AND DV.AMOUNT > 0 \n" +
                        "           AND DEP.CUSTOMER_ID = view1.CUSTOMER_ID \n" +
                        "           AND view1.STATUS IN (0, 3) \n" +
                        "           AND ((nvl(view1.DELIVERYPOINT_ID, 0) = 0 AND NOT EXISTS \n" +
                        "                (SELECT 1 \n" +
                        "                    FROM view6_stopAndRouteStop s2 \n" +
                        "                   WHERE s2.customer_link_id = view1.Customer_Link_Id \n" +
                        "                     AND s2.routecontrol_id = view1.ROUTECONTROL_ID \n" +
                        "                     AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID)) OR \n" +
                        "               DIP.DELIVERYPOINT_ID = view1.DELIVERYPOINT_ID) \n" +
                        "           and not exists \n" +
                        "         (select 1 \n" +
                        "                  FROM view5_stop s3 \n" +
                        "                 where s3.routecontrol_id = view1.ROUTECONTROL_ID \n" +
                        "                   and s3.customer_link_id = view1.Customer_Link_Id \n" +
                        "                   and ((view1.DELIVERYPOINT_ID is null and \n" +
                        "                       s3.DELIVERYPOINT_ID is null) or \n" +
                        "                       (view1.DELIVERYPOINT_ID = s3.deliverypoint_id)) \n" +
                        "                   AND s3.stop_id < view1.stop_id) \n";
            } else {
                sql = "" +
                        "  select /*+index(dv XSP3DELVAR)*/\n" +
                        "   \n" +
                        "    SUM(DV.AMOUNT) \n" +
                        " FROM DELIVERYVARIATIONS DV " +
                        "       JOIN DISTRIBUTIONPOINT DIP\n" +
                        "         ON DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                        "       JOIN DEPARTMENT DEP\n" +
                        "         ON DEP.DEPARTMENT_ID = DIP.DEPARTMENT_ID\n" +
                        " WHERE ( nvl(DV.PACKINGNOTE_ID, 0) IN \n" +
                        "         (select 0 from dual \n" +
                        "           UNION ALL \n" +
                        "          SELECT PN2.PACKINGNOTE_ID FROM PACKINGNOTE PN2 \n" +
                        "          WHERE PN2.STATUS_ID = ? \n" +
                        "                AND PN2.ORIGIN = 2 \n" +
                        "                AND PN2.STOP_ID = STOP.STOP_ID) \n" +
                        "       ) \n" +
                        "       AND DV.DELIVERYDATE <= ? \n" +
                        "       and (" + (forInscan ? "(" : "") + " DV.ORIGIN = ? " + (forInscan ? "and DV.SOILCOUNTSUBTYPE = ? )" : "") + " or DV.ORIGIN = ? ) \n";
                if (ssNODELIVERYOFREJECTS == 1 && !forInscan) {
                    sql += "       and DV.SOILCOUNTSUBTYPE <> ? \n";
                }
                sql += "       AND DV.AMOUNT > 0 \n" +
                        "       AND DEP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID \n" +
                        "       AND STOP.STATUS IN (0, 3) \n" +
                        "       AND ( (nvl(STOP.DELIVERYPOINT_ID, 0) = 0 \n" +
                        "              AND \n" +
                        "              NOT EXISTS (SELECT 1 FROM STOP s2, routestop rs2 \n" +
                        "                          WHERE s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
                        "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
                        "                                AND s2.routestop_id = rs2.routestop_id \n" +
                        "                                AND s2.deliverypoint_id = DIP.DELIVERYPOINT_ID) \n" +
                        "             ) \n" +
                        "            OR \n" +
                        "           DIP.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID) \n" +
                        "       and not exists (select 1 FROM STOP s2  \n" +
                        "                       where s2.routecontrol_id = STOP.ROUTECONTROL_ID \n" +
                        "                                AND s2.customer_link_id = stop.Customer_Link_Id \n" +
                        "                                and ( (STOP.DELIVERYPOINT_ID is null and s2.DELIVERYPOINT_ID is null) \n" +
                        "                                       or \n" +
                        "                                       (STOP.DELIVERYPOINT_ID = s2.deliverypoint_id) \n" +
                        "                                    ) \n" +
                        "                                AND s2.stop_id < stop.stop_id \n" +
                        "                       )";
            }
        }
        if (hasInternalCalc) {
            sql += " \n";
            if (useInlineViews) {
                if (perCustomer) {
                    sql += " and exists " +
                            "  (select 1    " +
                            " from V_CUSTACTPRODUCT CUSTACTPROD \n" +
                            "" +
                            "    where CUSTACTPROD.PRODUCT_ID= DV.PRODUCT_ID) ";
                } else {
                    sql += "  AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                            "                  FROM view3_CustomerActivities ca \n" +
                            "                 WHERE ca.customer_id = view1.customer_id \n" +
                            "                    AND ca.product_id = dv.product_id  \n" +
                            "                   AND ca.internalprocessingbu_id = ?) \n";
                }
            } else {
                // tableForCustomerIdColumn is pasted into the SQL as an alias and must name a
                // table in the outer query that has a customer_id column. This variant takes two
                // placeholders; the inline-view variants take one or none.
                sql += "AND EXISTS (SELECT ca.processbusinessunit_id \n" +
                        "                   FROM customeractivities ca, productgroup pg, product p \n" +
                        "                   WHERE ca.customer_id = " + tableForCustomerIdColumn + ".customer_id \n" +
                        "                         AND ca.activity_id = pg.activity_id \n" +
                        "                         AND pg.productgroup_id = p.productgroup_id \n" +
                        "                         AND p.product_id = dv.product_id \n" +
                        "                         AND ca.processbusinessunit_id = ? \n" +
                        "                         AND ca.internalprocessingbu_id = ?) \n";
            }
            // A positive internal plant department filters on that department directly; otherwise
            // the parameter is compared with the plant of the variation's department.
            if (internalPlantDepartmentID > 0) {
                sql += " \n       AND DV.PLANTDEPARTMENT_ID = ? ";
            } else {
                sql += " \n AND (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n";
            }
        }
        // Without internal calculation, variations with no plant department are always included,
        // and the placeholder is either the department ID or a plant ID, depending on
        // processingPlantDepartmentID.
        if (!hasInternalCalc) {
            if (processingPlantDepartmentID > 0) {
                sql += " \n       AND (NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 OR (DV.PLANTDEPARTMENT_ID = ?) ) ";
            } else {
                sql += " \n" +
                        " AND ( \n " +
                        " NVL(DV.PLANTDEPARTMENT_ID, 0) = 0 \n" +
                        "    OR \n " +
                        " (? = (SELECT pd.plant_id FROM plantdepartment pd WHERE pd.plantdepartment_id = DV.PLANTDEPARTMENT_ID)) \n " +
                        "    )";
            }
        }
        // Always appended last: a processed variation without a packing note is excluded on every
        // path, which matches the PROCESSED = 'N' condition in the per-customer CASE.
        sql += "\n and not (DV.PROCESSED = 'Y' and nvl(DV.PACKINGNOTE_ID, 0) = 0) \n";
        return sql;
    }

}
