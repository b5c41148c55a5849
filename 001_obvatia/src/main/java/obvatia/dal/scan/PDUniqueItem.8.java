package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.scan.ScanAndCount;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem> implements IPDUniqueItem {
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    public ArrayList getScansAndCountsPerRoute(SelectionCriteria conditions) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        boolean hasLSTCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.LSTCUSTOM);
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        int deliveryDateDetermination = getIntValueForSystemSetting("DELIVERYDETERMINATION");
        int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");

        // If the status lookup fails, the error is only logged and -1 is bound wherever the
        // in-progress status is expected. The query still runs.
        long statusPackingNoteInProgress = -1;
        try {
            statusPackingNoteInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading status in progress!");
        }

        boolean skipDepositStockItems = depositStockInCc == 1;

        // -1 marks a criterion that was not supplied. Every ID below is bound as-is, even when it
        // is still -1.
        long routeControlID = -1;
        java.sql.Date routeDate = null;
        boolean checkOnCustomerDeliveryScheme = deliveryDateDetermination != 1;
        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        long processingPlantDepartmentID = -1;
        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        long internalPlantDepartmentID = -1;
        // This method only ever sets 0, or 4 as assigned below. The value is passed on to the
        // scan-out SQL builders and their bind helper.
        int plantDepartmentSelection = 0; //0 - treat both null, 1 - treat only processingPlDptID is not null, 2 - treat only internalPlantDepID is not null 3 - treat both not null
        if (conditions != null) {
            SelectionCriteria.ConditionObject co = null;
            co = conditions.getConditionForField("ROUTE_CONTROL_ID");
            if (co != null) {
                routeControlID = ((Long) co.value).longValue();
            }
            co = conditions.getConditionForField("ROUTE_DATE");
            if (co != null) {
                routeDate = (java.sql.Date) co.value;
            }

            co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
            if (co != null) {
                processingBusinessUnitID = ((Long) co.value).longValue();
            }
            co = conditions.getConditionForField("PROCESSING_PLANT_ID");
            if (co != null) {
                processingPlantID = ((Long) co.value).longValue();
            }
            co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
            if (co != null) {
                processingPlantDepartmentID = ((Long) co.value).longValue();
            }
            // The internal plant and business unit criteria are read only with the INTERNALCALC
            // module. Without it they stay -1 and are never bound.
            if (hasInternalCalc) {
                co = conditions.getConditionForField("INTERNAL_PLANT_ID");
                if (co != null) {
                    internalPlantID = ((Long) co.value).longValue();
                }
                co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
                if (co != null) {
                    internalBusinessUnitID = ((Long) co.value).longValue();
                }
                co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
                if (co != null) {
                    internalPlantDepartmentID = ((Long) co.value).longValue();
                }
                // The value becomes 4 only when an internal plant is given without an internal
                // plant department. In every other case the previous value is kept.
                plantDepartmentSelection = (internalPlantID == -1 || internalPlantDepartmentID != -1) //select any packing notes wich have at least a customeractivity (customer) with either of internal plantdepartment
                                           ? plantDepartmentSelection
                                           : 4; //select the packing notes which have all customeractivities (customer) with either of internal plantdepartment
            }

        }
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        // This is today minus MAXCOMPLETENESSDAYS. For example, a setting of 14 gives the date two
        // weeks before today. It is bound as the lower limit for in-scans.
        java.sql.Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today,
                                                                   -maxCompletenessDays);

        int dayNo = ABSDateUtils.getABSDayOfWeek(routeDate); //needed to determine deliveries according to the schedule

        // Always true here, so the else branches below are never taken. Both variants must still
        // stay in step with their bind sequences.
        boolean useInlineViews = true;

        ArrayList al = null;

        try {

            // Prepared once and re-executed for every result row. Its placeholders are stop,
            // origin, status, processing business unit and, with internal calc, internal business
            // unit. The binds in the row loop must follow that order.
            String sqlStatementDeliveryNote =
                    "SELECT MAX(n.notenumber), COUNT(n.notenumber) \n" +
                    "FROM packingnote n \n" +
                    "WHERE n.stop_id = ? \n" +
                    "      AND n.origin = ? \n" +
                    "      AND n.status_id = ? \n" +
                    "      AND n.processbusinessunit_id = ? \n";
            if (hasInternalCalc) {
                sqlStatementDeliveryNote +=
                        "      AND n.internalprocessingbu_id = ?";
            }
            stmt2 = con.prepareStatement(sqlStatementDeliveryNote);


            String statementCountsIn = getSqlCountsIn(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID,
                    "CUSTOMER", false, useInlineViews, ssNODELIVERYOFREJECTS);
            String statementCountsOut = getSqlCountsOut(false, hasInternalCalc,
                    "CUSTOMER", useInlineViews);
            String statementScansOUT = getSqlScansOut(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection,
                    false, useInlineViews);
            String statementScansOutAndIn = getSqlScansOut(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID, plantDepartmentSelection,
                    true, useInlineViews);
            String statementScansIN = getSqlScansIn(false, hasInternalCalc,
                                                    skipDepositStockItems,
                                                    -1,
                                                    checkOnCustomerDeliveryScheme,
                                                    useInlineViews);
            String statementPOOLScansIn = getSqlCountsIn(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID,
                    "CUSTOMER", true, useInlineViews, ssNODELIVERYOFREJECTS);


            String sqlStatement = "";
            StringBuffer sqlStatementForViews = new StringBuffer("");
            if (useInlineViews) {

                String sqlInlineViewRouteGeneral =
                        "with VIEW1_STOPDLVPNTCUST as \n" +
                        " (select STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER,  CUSTOMER.NAME, CUSTOMER.DEFAULTBUSINESSUNIT_ID, STOP.DELIVERYPOINT_ID, CUSTOMER.CUSTOMER_ID, \n" +
                        "         STOP.STOP_ID,  STOP.STATUS,  STOP.ROUTECONTROL_ID, stop.Customer_Link_Id, DELIVERYPOINT.code, DELIVERYPOINT.description \n" +
                        "    from STOP \n" +
                        "    left outer join DELIVERYPOINT \n" +
                        "      on STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID, CUSTOMER \n" +
                        "   where STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" +
                        "     and STOP.ROUTECONTROL_ID = ? \n" +
                        "     and STOP.STATUS IN ( 0 , 3 )) ";
                String sqlInlineViewsCustomerActivities =
                        " view2_CustomerActivities AS \n" +
                        " (SELECT ca.processbusinessunit_id, ca.activity_id, ca.customer_id, ca.internalprocessingbu_id \n" +
                        "    FROM customeractivities ca \n" +
                        "    join view1_StopDlvPntCust view1 \n" +
                        "      ON ca.customer_id = view1.customer_ID \n" +
                        "   where ca.processbusinessunit_id = ?  ), \n" +
                        " view3_CustomerActivities AS \n" +
                        " (SELECT ca.processbusinessunit_id, ca.activity_id, p.product_id,  ca.customer_id, ca.internalprocessingbu_id \n" +
                        "    FROM view2_CustomerActivities ca, productgroup pg, product p \n" +
                        "   WHERE ca.activity_id = pg.activity_id  \n" +
                        "     AND pg.productgroup_id = p.productgroup_id ) ";
                String sqlInlineViewPackingNote =
                        "view4_packingnote AS \n" +
                        " (SELECT PN2.PACKINGNOTE_ID, PN2.STOP_ID, PN2.DISTRIBUTIONPOINT_ID, PN2.DELIVERYPOINT_ID,  PN2.DELIVERYDATE \n" +
                        "    FROM PACKINGNOTE PN2, view1_StopDlvPntCust view1 \n" +
                        "   WHERE PN2.STATUS_ID = ? \n" +
                        "     AND PN2.ORIGIN = 2 \n" +
                        "     AND (PN2.STOP_ID = view1.STOP_ID OR \n" +
                        "         PN2.DELIVERYDATE = \n" +
                        "         TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS'))) ";
                String sqlInlineViewStop =
                        "view5_stop AS \n" +
                        " (select s2.DELIVERYPOINT_ID, s2.routecontrol_id, s2.customer_link_id, s2.stop_id, s2.routestop_id \n" +
                        "    FROM STOP s2, view1_StopDlvPntCust view1 \n" +
                        "   where s2.routecontrol_id = ? \n" +
                        "     AND s2.customer_link_id = view1.Customer_Link_Id) "; 
                String sqlInlineViewStopAndRoutestop =
                        "view6_stopAndRouteStop AS \n" +
                        " (SELECT s2.deliverypoint_id, s2.Customer_Link_Id, s2.routecontrol_id, rs2.routestop_id \n" +
                        "    FROM view5_stop s2, routestop rs2 \n" +
                        "   where s2.routestop_id = rs2.routestop_id) ";
                // The select list must start with stop number, customer number, name, delivery
                // point ID, code and description. The row loop reads these columns by position.
                sqlStatementForViews.append(sqlInlineViewRouteGeneral).append(", \n").append(sqlInlineViewsCustomerActivities).append(", \n").
                        append(sqlInlineViewPackingNote).append(", \n").append(sqlInlineViewStop).append(", \n").append(sqlInlineViewStopAndRoutestop).
                        append(" \n").append
                        ("SELECT  VIEW1.STOPNUMBER, VIEW1.CUSTOMERNUMBER, VIEW1.NAME \n" +
                         " , VIEW1.DELIVERYPOINT_ID,  VIEW1.CODE, VIEW1.DESCRIPTION,  \n").
                        append(" ( " + statementCountsIn + " ) countsIN, \n ").
                        append(" ( " + statementCountsOut + " ) countsOUT, \n ").
                        append(" ( " + statementScansIN + " ) +  (" +
                               statementScansOutAndIn + " ) scansOutAndIn, \n ").
                        append("\n" + " ( " + statementScansOutAndIn +
                               " ) scansOutAndInOnly, \n").
                        append("\n" + " ( " + statementScansOUT + " ) scansOUT, \n").
                        append(" ( " + statementPOOLScansIn + " ) poolScansIN, \n").
                        append(" VIEW1.CUSTOMER_ID, VIEW1.STOP_ID ").
                        append(" from view1_StopDlvPntCust view1 ").
                        append(" WHERE ").
                        append(!hasInternalCalc ? " view1.DEFAULTBUSINESSUNIT_ID = ? OR  " : //without internalcalc we do not check internalbu_id
                               " ").
                        append(" EXISTS (SELECT 1 \n").
                        append("          FROM view2_CustomerActivities ca \n").
                        append("         WHERE ca.customer_id = view1.CUSTOMER_ID ").
                        append(hasInternalCalc ? "AND  ca.internalprocessingbu_id  = ? )" :
                               " ) ");

            } else { //no views version
                sqlStatement =
" SELECT   /*+ ordered use_nl(routestop customer ) \n" +
"           index(stop XIF1STOP) \n" +
"           index(customer XPKCUSTOMER) \n" +
"       */ \n" +
"  STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME \n" +
" , STOP.DELIVERYPOINT_ID  , (select dp.code from deliverypoint dp where dp.deliverypoint_id = stop.deliverypoint_id) \n" +
" , (select dp.description from deliverypoint dp where dp.deliverypoint_id = stop.deliverypoint_id) \n" +
" , \n" +
"  ( " + statementCountsIn + " ) countsIN \n" +
" , \n" +
"  ( " + statementCountsOut + " ) countsOUT \n" +
" , \n" +
"  ( \n" +
"  ( " + statementScansIN + " ) \n" +
"   + \n" +
"   ( " + statementScansOutAndIn + " ) \n" +
" ) scansOutAndIn \n" +
" , \n" +
"   ( " + statementScansOutAndIn + " ) scansOutAndInOnly, \n" +
" ( " + statementScansOUT + " ) scansOUT, \n" +
" ( " + statementPOOLScansIn + " ) poolScansIN \n" +
" , CUSTOMER.CUSTOMER_ID, STOP.STOP_ID \n" +
" FROM STOP LEFT OUTER JOIN DELIVERYPOINT ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID, CUSTOMER \n" +
" WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID \n" +
"       AND STOP.ROUTECONTROL_ID = ? " +       "       AND STOP.STATUS IN (0, 3) \n" +
"       AND ( "+
(!hasInternalCalc ? " CUSTOMER.DEFAULTBUSINESSUNIT_ID = ? OR \n" : " ") +
"           EXISTS (SELECT 1 FROM customeractivities ca WHERE ca.customer_id = CUSTOMER.CUSTOMER_ID \n" +
"                   AND ca.processbusinessunit_id = ? \n" +
(hasInternalCalc ? " AND ca.internalprocessingbu_id = ? \n" : "") +
"                  )\n" +
"           )";
            }
            stmt = con.prepareStatement( (useInlineViews) ? sqlStatementForViews.toString() : sqlStatement);


            // From here until executeQuery, the binds must follow the exact left-to-right order of
            // the placeholders in the assembled SQL. In the inline-view version, the WITH views
            // come first, then the select-list subqueries in column order (countsIN, countsOUT,
            // scansIN, scansOutAndIn, scansOutAndInOnly, scansOUT, poolScansIN), then the outer
            // WHERE. Adding or moving a "?" in any builder or view shifts every later bind.
            int index = 1;
            if (useInlineViews) {
                // These five binds feed the WITH clause in textual order: route control for view1,
                // processing business unit for view2, in-progress status and route date for view4,
                // and route control again for view5.
                stmt.setLong(index++, routeControlID);
                stmt.setLong(index++, processingBusinessUnitID);
                stmt.setLong(index++, statusPackingNoteInProgress);
                // This date is compared against TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS') in view4, so
                // it is bound as a Date rather than a string.
                stmt.setDate(index++, routeDate);
                stmt.setLong(index++, routeControlID);
                stmt.setDate(index++, routeDate);
                // Start of the countsIN subquery binds. The optional 3 is present only when
                // NODELIVERYOFREJECTS is 1, matching the flag passed to getSqlCountsIn.
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 5);
                if (ssNODELIVERYOFREJECTS == 1) {
                    stmt.setInt(index++, 3);
                }
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                // The plant binds use the department ID when it is positive and fall back to the
                // plant ID otherwise. This holds for both the processing side and the internal
                // side.
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentID > 0) {
                        stmt.setLong(index++, internalPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, internalPlantID);
                    }
                }

                // Binds for the countsOUT subquery.
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                stmt.setInt(index++, 1);

                // The scansIN subquery binds start here. The two extra status IDs appear only with
                // the LSTCUSTOM module and must stay inside that condition.
                stmt.setLong(index++, getStatusInCirculationID());
                stmt.setLong(index++, getStatusAssignedID());
                stmt.setLong(index++, getStayLateID());
                if (hasLSTCustom) {
                    stmt.setLong(index++, getStayInStockroomID());
                    stmt.setLong(index++, getStatusInCirculationID());
                }
                stmt.setDate(index++, routeDate);

                // The same minimum in-scan date is bound twice, so the subquery has two
                // placeholders for it.
                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, routeDate);

                // The day number is bound only when the delivery scheme is checked, that is when
                // DELIVERYDETERMINATION is not 1. Otherwise the scansIN builder gets false and
                // emits no placeholder for it.
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo);
                }
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                // The final scansIN bind is the internal business unit with internal calc, and the
                // processing business unit without it.
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                } else {
                    stmt.setLong(index++, processingBusinessUnitID);
                }
                // The scan-out binds come as three pairs, one pair for each time the scan-out SQL
                // is embedded: inside scansOutAndIn, as scansOutAndInOnly, and as scansOUT. The
                // true/false flags alternate to match the two statement variants, so a pair must
                // not be split or reordered. Each call returns the next free index.
                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                        statusPackingNoteInProgress, routeDate, processingBusinessUnitID,
                        internalBusinessUnitID, plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID, processingPlantDepartmentID,
                        processingPlantID, internalPlantID, getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);

                //all poolScansIN
                stmt.setDate(index++, routeDate);
                // Start of the poolScansIN binds. The view version binds no in-progress status
                // first, unlike the no-views branch.
                stmt.setInt(index++, 1); //stock in stock room considered out
                stmt.setInt(index++, 7); //only transfered to shift considered being on the way to this plant
                stmt.setInt(index++, 5); //Swap
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentID > 0) {
                        stmt.setLong(index++, internalPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, internalPlantID);
                    }
                }
                // This is the single outer WHERE placeholder. Without internal calc it is the
                // DEFAULTBUSINESSUNIT_ID test; with internal calc it is the
                // internalprocessingbu_id test inside EXISTS. view2 has already applied the
                // processing business unit filter.
                if (!hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                }
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }

            } else { //no views version
                // The no-views version inlines subqueries without the WITH views, so its bind
                // sequence differs from the branch above. For example, the in-progress status is
                // bound here per subquery, and internal calc adds a processing business unit bind
                // before the internal one.
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 1); //stock in stock room considered out
                stmt.setInt(index++, 5); //Swap
                if (ssNODELIVERYOFREJECTS == 1) {
                    stmt.setInt(index++, 3); //rejections (during delivery)
                }
                if (hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentID > 0) {
                        stmt.setLong(index++, internalPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, internalPlantID);
                    }
                }

                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setLong(index++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                stmt.setInt(index++, 1); //stock in stock room considered out

                stmt.setLong(index++, getStatusInCirculationID());
                stmt.setLong(index++, getStatusAssignedID());
                stmt.setLong(index++, getStayLateID());
                if (hasLSTCustom) {
                    stmt.setLong(index++, getStayInStockroomID());
                    stmt.setLong(index++, getStatusInCirculationID());
                }
                stmt.setDate(index++, routeDate);

                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, routeDate);

                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo);
                }
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                if (hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                    stmt.setLong(index++, internalBusinessUnitID);
                } else {
                    stmt.setLong(index++, processingBusinessUnitID);
                }

                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                                                           statusPackingNoteInProgress,
                                                           routeDate,
                                                           processingBusinessUnitID,
                                                           internalBusinessUnitID,
                                                           plantDepartmentSelection,
                                                           hasInternalCalc,
                                                           internalPlantDepartmentID,
                                                           processingPlantDepartmentID,
                                                           processingPlantID,
                                                           internalPlantID,
                                                           getSession().getCurrentBusinessUnit().getPlant().getID(), useInlineViews);

                //all poolScansIN
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 1); //stock in stack room considered out
                stmt.setInt(index++, 7); //only transfered to shift considered being on the way to this plant
                stmt.setInt(index++, 5); //Swap
                if (hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else {
                    if (internalPlantDepartmentID > 0) {
                        stmt.setLong(index++, internalPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, internalPlantID);
                    }
                }
                // These binds fill the outer WHERE of the no-views statement in order: route
                // control, then the default business unit when there is no internal calc, then the
                // processing business unit inside EXISTS, then the internal business unit with
                // internal calc.
                stmt.setLong(index++, routeControlID);
                if (!hasInternalCalc) {
                    stmt.setLong(index++, processingBusinessUnitID);
                }
                stmt.setLong(index++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
            }

            rs = stmt.executeQuery();

            long scansOut = 0;
            long scansIn = 0;
            long countsIn = 0;
            long countsOut = 0;
            long scansOutAndInOnly = 0;
            long poolScansIn = 0;

            // The fetch size only sets the initial capacity; the list grows as rows are added.
            al = new ArrayList(rs.getFetchSize());

            ScanAndCount sac = null;

            while (rs.next()) {
                index = 1;
                Stop myStop = new Stop();


                myStop.setStopNumber(rs.getInt(index++));
                myStop.setCustomer(new Customer());
                myStop.getCustomer().setNumber(rs.getLong(index++));
                myStop.getCustomer().setName(rs.getString(index++));
                myStop.setRouteControl(new RouteControl(routeControlID));
                long delPointID = rs.getLong(index++);
                // getLong returns 0 for NULL, so wasNull is the only way to tell a stop without a
                // delivery point. In that case no RouteStop is set.
                if ( !rs.wasNull()) { //This is a route stop on the concrete delivery point
                    DeliveryPoint deliveryPoint = new DeliveryPoint(delPointID);
                    deliveryPoint.setCode(rs.getString(index++));
                    deliveryPoint.setDescription(rs.getString(index++));
                    myStop.setRouteStop(new RouteStop());
                    myStop.getRouteStop().setDeliveryPoint(deliveryPoint);
                } else {
                    // skip the delivery point code and description columns
                    index++;
                    index++;
                }
                countsIn = rs.getLong(index++);
                countsOut = rs.getLong(index++);
                // This column already holds scansIN plus scansOutAndIn, as built in the SQL.
                scansIn = rs.getLong(index++);
                scansOutAndInOnly = rs.getLong(index++);
                scansOut = rs.getLong(index++);
                poolScansIn = rs.getLong(index++);
                // Scan-outs not yet matched by an in-scan are added to scansIn. For example,
                // scansIn 20, scansOut 10 and scansOutAndInOnly 4 give 20 + 6 = 26. Adding
                // poolScansIn 3 then gives 29. When scansOut is less than or equal to
                // scansOutAndInOnly, scansIn is left unchanged.
                scansIn = (scansOut - scansOutAndInOnly) > 0 ?
                          scansIn + scansOut -
                          scansOutAndInOnly : scansIn;
                scansIn += poolScansIn;
                myStop.getCustomer().setID(rs.getLong(index++));
                myStop.setID(rs.getLong(index++));
                myStop.setSatisfacSurvey(false);

                myStop.setContainerNumber(null);

                //Get containernumber and score customer's sono, if any.
                index = 1;
                // stmt2 is reused for every stop, so old parameters are cleared before rebinding.
                // The number of binds varies with internal calc.
                stmt2.clearParameters();
                stmt2.setLong(index++, myStop.getID());
                stmt2.setInt(index++, 2); //2 - from ordering
                stmt2.setLong(index++, statusPackingNoteInProgress);
                stmt2.setLong(index++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt2.setLong(index++, internalBusinessUnitID);
                }
                rs2 = stmt2.executeQuery();
                if (rs2.next()) { //extract the containernumber if any and score for a sono if any
                    index = 1;
                    // MAX(notenumber) is NULL when no packing note matches. The concatenation
                    // would then produce "0", so wasNull resets the container number to null.
                    myStop.setContainerNumber("" + rs2.getLong(index++));
                    if (rs2.wasNull()) {
                        myStop.setContainerNumber(null);
                    }
                    // The survey flag is set only when more than one matching packing note exists.
                    // A NULL count also counts as false.
                    boolean hasMore = rs2.getLong(index++) > 1; //SQL SONO satisfaction survey (score sono)
                    if (rs2.wasNull()) {
                        hasMore = false;
                    }
                    myStop.setSatisfacSurvey(hasMore);
                }

                //Aggregate sac instance with the provided values in DB level:
                sac = new ScanAndCount(myStop, countsIn, countsOut, scansIn,
                                       scansOut);

                al.add(sac);
            }

        } catch (SQLException e) {
            // If handle returns instead of throwing, al holds the rows read so far. It is still
            // null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Both result set and statement pairs are closed on every path. rs2 holds only the
            // last per-stop result set, because each executeQuery replaces the previous one.
            DbUtils.close(rs, stmt);
            DbUtils.close(rs2, stmt2);
        }

        return al;
    }

}
