package obvatia.dal.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for unique items; reports scan and count totals per route control in a
 * single aggregated query.
 */
@Repository
public final class PDUniqueItem extends PersistenceDelegate<UniqueItem>
        implements IPDUniqueItem {
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns, per route control, the counts in, counts out, scans out, scans
     * out and in, and scans in (including the pool scans in).
     * 
     * @param routeControlIDs
     *            the route controls to report on
     * @param conditions
     *            the selection conditions (route date, processing and internal
     *            business unit, plant and plant department)
     * @return the list, or null when no route controls are given or an error
     *         occurs
     * @throws ServerArchipelException
     *             when a serious error occurs.
     */
    @Override
    public ArrayList<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails(long[] routeControlIDs, SelectionCriteria conditions)
            throws ServerArchipelException {
        // A null or empty ID array returns null before a connection or any settings are read, so
        // callers must handle null as well as an empty list.
        if (routeControlIDs == null || routeControlIDs.length == 0) {
            return null;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTOScansAndCountsPerRouteDate> al = null;
        // The module flags decide which placeholders the generated SQL contains, so they must be
        // read before both building and binding.
        boolean hasLSTCustom = systemSettingsAndModulesMgr
                .hasModule(ABSModules.LSTCUSTOM);
        boolean hasInternalCalc = systemSettingsAndModulesMgr
                .hasModule(ABSModules.INTERNALCALC);
        int maxCompletenessDays = getIntValueForSystemSetting("MAXCOMPLETENESSDAYS");
        int depositStockInCc = getIntValueForSystemSetting("DEPOSITSTOCKINCC");
        int deliveryDateDetermination = getIntValueForSystemSetting("DELIVERYDETERMINATION");
        int ssNODELIVERYOFREJECTS = getIntValueForSystemSetting("NODELIVERYOFREJECTS");
        // It stays -1 when the status lookup throws. The error is only logged and the query still
        // runs with -1 bound.
        long statusPackingNoteInProgress = -1;
        try {
            statusPackingNoteInProgress = appServerCache.getStatusID("PN",
                    "20", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,
                    "Error reading status in progress!");
        }
        
        // Deposit stock items are skipped only when DEPOSITSTOCKINCC is exactly 1.
        boolean skipDepositStockItems = depositStockInCc == 1;
        // Any DELIVERYDETERMINATION value other than 1 enables the customer delivery scheme check.
        boolean checkOnCustomerDeliveryScheme = deliveryDateDetermination != 1;
        
        Date routeDate = null;
        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        long processingPlantDepartmentID = -1;

        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        long internalPlantDepartmentID = -1;
        int plantDepartmentSelection = 0;
        if (conditions != null) {
            // From the list of conditions try to find a filterByRouteControlIDs
            // conditionObject
            SelectionCriteria.ConditionObject co = null;
            co = conditions.getConditionForField("ROUTE_CONTROL_ID");
            co = conditions.getConditionForField("ROUTE_DATE");
            // routeDate stays null when there is no ROUTE_DATE condition, and it is bound as such
            // in many places below.
            if (co != null) {
                routeDate = (Date) co.value;
            }
            co = conditions.getConditionForField("PROCESSING_BUSINESSUNIT_ID");
            // The condition values are cast directly, so a condition must carry a Long, or a Date
            // for the route date, or a ClassCastException is thrown.
            if (co != null) {
                processingBusinessUnitID = (Long) co.value;
            }
            co = conditions.getConditionForField("PROCESSING_PLANT_ID");
            if (co != null) {
                processingPlantID = (Long) co.value;
            }
            co = conditions.getConditionForField("PROCESSING_PLANTDEPARTMENT_ID");
            if (co != null) {
                processingPlantDepartmentID = (Long) co.value;
            }
            // The internal plant, business unit and department conditions are read only with the
            // INTERNALCALC module. Without it they remain -1.
            if (hasInternalCalc) {
                co = conditions.getConditionForField("INTERNAL_PLANT_ID");
                if (co != null) {
                    internalPlantID = (Long) co.value;
                }
                co = conditions.getConditionForField("INTERNAL_BUSINESSUNIT_ID");
                if (co != null) {
                    internalBusinessUnitID = (Long) co.value;
                }
                co = conditions.getConditionForField("INTERNAL_PLANTDEPARTMENT_ID");
                if (co != null) {
                    internalPlantDepartmentID = (Long) co.value;
                }
                // 4 is chosen only when an internal plant is given without an internal plant
                // department. Otherwise the value stays 0.
                plantDepartmentSelection = internalPlantID != -1 && internalPlantDepartmentID == -1 ? 4
                        : plantDepartmentSelection;

            }

        }
		// Selects between the WITH-view statement and the flat join statement. Each needs its own
		// bind order below.
		boolean useInLineViewsForRouteDate=true;
        
        // The earliest accepted in-scan date is today minus MAXCOMPLETENESSDAYS. For example, with
        // today on the 10th and a setting of 7, the date is the 3rd.
        Date today = new Date(System.currentTimeMillis());
        Date minimumInscanDate = ABSDateUtils.getDatePlusDays(today,
                -maxCompletenessDays);
        // The weekday of the route date is bound only when the customer delivery scheme is
        // checked.
        int dayNo = ABSDateUtils.getABSDayOfWeek(routeDate);
        try {
            // The builders receive the same flags used later when binding. A mismatch shifts every
            // following placeholder.
            String statementCountsIn = getSqlCountsIn(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID,
                    "CUSTOMER", false, useInLineViewsForRouteDate,ssNODELIVERYOFREJECTS);
            String statementCountsOut = getSqlCountsOut(false, hasInternalCalc,
                    "CUSTOMER", useInLineViewsForRouteDate);
            String statementScansOUT = getSqlScansOut(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID,
                    plantDepartmentSelection, false, useInLineViewsForRouteDate);
            String statementScansOutAndIn = getSqlScansOut(false,
                    hasInternalCalc, processingPlantDepartmentID,
                    internalPlantDepartmentID, plantDepartmentSelection, true, useInLineViewsForRouteDate);
            String statementScansIN = getSqlScansIn(false, hasInternalCalc,
                    skipDepositStockItems, -1, checkOnCustomerDeliveryScheme, useInLineViewsForRouteDate);
            String statementPOOLScansIn = getSqlCountsIn(false, hasInternalCalc,
                    processingPlantDepartmentID, internalPlantDepartmentID,
                    "CUSTOMER", true, useInLineViewsForRouteDate,ssNODELIVERYOFREJECTS);

			StringBuffer sqlStatementForViews=new StringBuffer("");
            String sqlStatement="";

            if (useInLineViewsForRouteDate) {
                // The first view restricts stops to the requested route controls. All other views
                // join back to it, which keeps them limited to those routes.
                String sqlInlineViewRouteDateGeneral ="WITH viewRoutDt1_StopCustomer AS \n" + 
						" (select /*+index(routestop XPKROUTESTOP)*/  \n" + 
						"   STOP.STOP_ID          AS STOP_ID, \n" + 
						"   STOP.ROUTECONTROL_ID  AS ROUTECONTROL_ID, \n" + 
						"   STOP.CUSTOMER_LINK_ID AS CUSTOMER_LINK_ID, \n" + 
						"   STOP.DELIVERYPOINT_ID AS DELIVERYPOINT_ID, \n" + 
						"   STOP.STATUS           AS STATUS, \n" + 
						"   CUSTOMER.CUSTOMER_ID  AS CUSTOMER_ID \n" + 
						"    FROM STOP \n" + 
						"    LEFT OUTER JOIN DELIVERYPOINT \n" + 
						"      ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID \n" + 
						"    LEFT OUTER JOIN ROUTESTOP \n" + 
						"      ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID \n" + 
						"    JOIN CUSTOMER \n" + 
						"      ON CUSTOMER.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID \n" + 
						" WHERE "+prepareConditionsForSqlInSplitted("STOP.ROUTECONTROL_ID",routeControlIDs.length)+") ";

                // Restricts customer activities to customers on the selected stops and to one
                // processing business unit, bound by the first placeholder after the IDs.
                String sqlInlineViewsCustomerActivities =" view3_CustomerActivities AS \n" + 
						" (SELECT ca.customer_id, p.product_id, \n" + 
						"  ca.processbusinessunit_id, ca.internalprocessingbu_id \n" +
						"    FROM customeractivities       ca, \n" + 
						"         productgroup             pg, \n" + 
						"         product                  p, \n" + 
						"         viewRoutDt1_StopCustomer view1 \n" + 
						"   WHERE ca.activity_id = pg.activity_id \n" + 
						"     AND pg.productgroup_id = p.productgroup_id \n" + 
						"     AND ca.processbusinessunit_id = ? \n" + 
						"     AND ca.customer_id =view1.CUSTOMER_ID) ";

                String sqlInlineViewPackingNote=" view4_packingnote AS \n" + 
						" (SELECT PN2.PACKINGNOTE_ID, \n" + 
						"         PN2.STOP_ID, \n" + 
						"         PN2.DISTRIBUTIONPOINT_ID, \n" + 
						"         PN2.DELIVERYPOINT_ID, \n" + 
						"         PN2.DELIVERYDATE \n" + 
						"    FROM PACKINGNOTE PN2, viewRoutDt1_StopCustomer view1\r\n" + 
						"   WHERE PN2.STATUS_ID = ? \n" + 
						"     AND PN2.ORIGIN = 2 \n" + 
						"     AND PN2.STOP_ID = view1.STOP_ID ) ";
					
                String sqlInlineViewStop ="view5_stop AS\r\n" + 
						" (select s2.deliverypoint_id,\r\n" + 
						"         s2.stop_id,\r\n" + 
						"         s2.routestop_id,\r\n" + 
						"         s2.customer_link_id,\r\n" + 
						"         s2.routecontrol_id\r\n" + 
						"    FROM STOP s2, viewRoutDt1_StopCustomer view1\r\n" + 
						"   where s2.routecontrol_id = view1.ROUTECONTROL_ID\r\n" + 
						"     AND s2.customer_link_id = view1.Customer_Link_Id) ";

                String sqlInlineViewStopAndRoutestop =" view6_stopAndRouteStop AS\r\n" + 
						" (SELECT s2.deliverypoint_id,\r\n" + 
						"         rs2.routestop_id,\r\n" + 
						"         s2.customer_link_id,\r\n" + 
						"         s2.routecontrol_id\r\n" + 
						"    FROM view5_stop s2, routestop rs2\r\n" + 
						"   where s2.routestop_id = rs2.routestop_id)";
					
		
                // The view order matters: view3 and view4 read viewRoutDt1, and view6 reads view5,
                // so each must be defined after the view it uses.
                sqlStatementForViews
                		.append(sqlInlineViewRouteDateGeneral)
                		.append(", \n")
                		.append(sqlInlineViewsCustomerActivities)
                		.append(", \n")
                		.append(sqlInlineViewPackingNote)
                		.append(", \n")
                		.append(sqlInlineViewStop)
                		.append(", \n")
                		.append(sqlInlineViewStopAndRoutestop)
                		.append(" \n");
                
            
                // The column order here fixes the read order in the result loop: route control,
                // countsIN, countsOUT, scansOUT, scansINAndOut, scansIN, poolScansIn.
                sqlStatementForViews.append(
						"select view1.ROUTECONTROL_ID, \n")
						.append(
						"       sum((" + statementCountsIn + ") ) countsIN  , \n ")
						.append(
						" SUM((" + statementCountsOut + ") ) countsOUT  , \n ")
						.append(
						" SUM( (" + statementScansOUT + ") ) scansOUT  , \n ")
						.append(
						" ( \n   SUM( (" + statementScansOutAndIn + ") )  ) scansINAndOut, \n ")
						.append(
						" (  SUM( (" + statementScansIN + ") )  ) scansIN, \n")
						.append(
						" SUM( (" + statementPOOLScansIn + ") ) poolScansIn \n")
						.append(
						"  from viewRoutDt1_StopCustomer view1 \n")
						.append("  GROUP BY view1.ROUTECONTROL_ID \n");
 
			} else {
                // This is the same aggregation without views. The route control IN list is placed
                // in the final WHERE clause.
                sqlStatement=				
                        " select /*+index(routestop XPKROUTESTOP)*/\n"
                                + "  STOP.ROUTECONTROL_ID  , \n"
                                + "  SUM( ("
                                + statementCountsIn
                                + ") ) countsIN \n , \n"
                                + "  SUM( ("
                                + statementCountsOut
                                + ") ) countsOUT \n , \n"
                                + "  SUM( ("
                                + statementScansOUT
                                + ") ) scansOUT \n , \n"
                                + "  ( \n   SUM( ("
                                + statementScansOutAndIn + ") ) \n "
                                + ") scansINAndOut, \n"
                                + "  (  SUM((" + statementScansIN + ") "
                                + ") \n ) scansIN, \n"
                                + " SUM( ("
                                + statementPOOLScansIn
                                + ") ) poolScansIn \n"
                                + "FROM STOP "
                                + "LEFT OUTER JOIN DELIVERYPOINT ON STOP.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID"
                                + "          LEFT OUTER JOIN ROUTESTOP "
                                + " ON STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID"
                                + " \n"
                                + "      JOIN CUSTOMER"
                                + "\n    ON CUSTOMER.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID"
                                + " \n"

                                + "WHERE  "
                                + "\n "
                                + prepareConditionsForSqlInSplitted("STOP.ROUTECONTROL_ID",routeControlIDs.length)
                                + " \n" + "GROUP BY STOP.ROUTECONTROL_ID";
			}
			// Both branches leave their text in sqlStatement, so only one prepareStatement call is
			// needed.
			sqlStatement = useInLineViewsForRouteDate ? sqlStatementForViews
					.toString() : sqlStatement;

            stmt = con.prepareStatement(sqlStatement);

            // bind values in the order of the placeholders in the statement built above
            int index = 1;
			// Placeholders are bound strictly in the order they appear in the SQL text. In this
			// branch the route control IDs come first, because the first WITH view holds the IN
			// list and the subqueries follow it. Any change to a getSql* builder or to a view must
			// be mirrored here.
			if (useInLineViewsForRouteDate) {
				// One value per placeholder from prepareConditionsForSqlInSplitted, which was
				// given routeControlIDs.length.
				for (int i = 0; i < routeControlIDs.length; i++) {
					stmt.setLong(index++, routeControlIDs[i]);
				}

                // Fills the processing business unit placeholder in view3_CustomerActivities.
                stmt.setLong(index++, processingBusinessUnitID);
                // Fills the status placeholder in view4_packingnote. It is -1 when the status
                // lookup above failed.
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 5);
           
				 // The counts-in SQL is built with ssNODELIVERYOFREJECTS, so it has this extra
				 // placeholder only when that setting is 1. The same test is repeated for the pool
				 // statement further down.
				 if (ssNODELIVERYOFREJECTS == 1) {
	                    stmt.setInt(index++, 3);
	            }
                
                // The internal business unit and plant or department placeholders exist only when
                // the INTERNALCALC module is active. This mirrors the hasInternalCalc argument
                // passed to the SQL builders.
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                if (!hasInternalCalc) {
                    // A plant department ID greater than 0 takes precedence over the plant ID.
                    // Otherwise the plant ID is bound, which may still be -1 when no condition was
                    // given.
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
                stmt.setDate(index++, routeDate);

                stmt.setDate(index++, routeDate);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }

                // The two scans-out statements each take binds through these helper calls, made in
                // the same order as the statements appear in the select list. The helper returns
                // the next free index, which must be carried forward.
                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(),
	                    useInLineViewsForRouteDate);

                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(),
						useInLineViewsForRouteDate);

                // From here the placeholders belong to the scans-in statement. The number bound
                // depends on hasLSTCustom and checkOnCustomerDeliveryScheme, exactly as that
                // statement was built.
                stmt.setInt(index++, 1);
                stmt.setLong(index++, getStatusInCirculationID());
                stmt.setLong(index++, getStatusAssignedID());
                stmt.setLong(index++, getStayLateID());
                if (hasLSTCustom) {
                    stmt.setLong(index++, getStayInStockroomID());
                    stmt.setLong(index++, getStatusInCirculationID());
                }
                // minimumInscanDate is bound twice, between route date binds, to match the date
                // window in the scans-in SQL.
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, minimumInscanDate);
                stmt.setDate(index++, routeDate);
                // The day number is bound only when the delivery scheme is checked, that is, when
                // DELIVERYDETERMINATION is not 1.
                if (checkOnCustomerDeliveryScheme) {
                    stmt.setInt(index++, dayNo);
                }
                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);

                stmt.setDate(index++, routeDate);
                stmt.setDate(index++, routeDate);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                } else {
                    stmt.setLong(index++, processingBusinessUnitID);
                }
                stmt.setDate(index++, routeDate);

                // Placeholders for the pool scans-in statement, which is the second getSqlCountsIn
                // call, built with the pool flag true.
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 7);
                stmt.setInt(index++, 5);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }
                if (!hasInternalCalc) {
                    if (processingPlantDepartmentID > 0) {
                        stmt.setLong(index++, processingPlantDepartmentID);
                    } else {
                        stmt.setLong(index++, processingPlantID);
                    }
                } else if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
               

            } else {
                // This branch has no WITH views. The subquery placeholders start at index 1, and
                // the business unit and packing note status binds come inside the subqueries
                // rather than from the views.
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);
                stmt.setInt(index++, 1);
                stmt.setInt(index++, 5);
				 if (ssNODELIVERYOFREJECTS == 1) {
	                    stmt.setInt(index++, 3);
	            }
                // Without the views, the counts subqueries need the processing business unit bound
                // inline as well as the internal one.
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
                } else if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
                // This branch binds the packing note status inside the subquery, where the other
                // branch takes it from view4.
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);

                stmt.setDate(index++, routeDate);

                stmt.setLong(index++, processingBusinessUnitID);
                if (hasInternalCalc) {
                    stmt.setLong(index++, internalBusinessUnitID);
                }

                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(), false);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(), false);

                index = bindVariablesForRouteScanOutColumn(true, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(), false);
                index = bindVariablesForRouteScanOutColumn(false, stmt, index,
                        statusPackingNoteInProgress, routeDate,
                        processingBusinessUnitID, internalBusinessUnitID,
                        plantDepartmentSelection, hasInternalCalc,
                        internalPlantDepartmentID,
                        processingPlantDepartmentID, processingPlantID,
                        internalPlantID, getSession()
                                .getCurrentBusinessUnit().getPlant().getID(), false);

                stmt.setInt(index++, 1);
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
                stmt.setLong(index++, statusPackingNoteInProgress);
                stmt.setDate(index++, routeDate);

                stmt.setInt(index++, 1);
                stmt.setInt(index++, 7);

                stmt.setInt(index++, 5);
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
                } else if (internalPlantDepartmentID > 0) {
                    stmt.setLong(index++, internalPlantDepartmentID);
                } else {
                    stmt.setLong(index++, internalPlantID);
                }
                // The route control IDs are bound last here because the IN list sits in the outer
                // WHERE, after all select-list subqueries.
                for (int i = 0; i < routeControlIDs.length; i++) {
                    stmt.setLong(index++, routeControlIDs[i]);
                }
            }

            rs = stmt.executeQuery();
            DTOScansAndCountsPerRouteDate dto = null;
            long scansOutAndIn = 0;
            long scansIn = 0;
            // The fetch size is only an initial capacity hint and does not limit the rows read.
            al = new ArrayList<DTOScansAndCountsPerRouteDate>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                // Column 1 is the route control ID, which is used as the DTO key.
                dto = new DTOScansAndCountsPerRouteDate(rs.getLong(index++));
                dto.setCountsIn(rs.getLong(index++));
                dto.setCountsOut(rs.getLong(index++));
                dto.setScansOut(rs.getLong(index++));
                scansOutAndIn = rs.getLong(index++);
                // Adds the scansIN and poolScansIn columns. Java evaluates the operands left to
                // right, so columns five and six are read in select order.
                scansIn = rs.getLong(index++) + rs.getLong(index++);
                // The reported scans in are scansIn + scansOutAndIn + max(scansOut -
                // scansOutAndIn, 0). For example, scansOut 10, scansOutAndIn 4, scansIN 3 and
                // poolScansIn 2 give 5 + 4 + 6 = 15. The surplus is floored at 0 so that more
                // out-and-in scans than out scans never lowers the total.
                dto.setScansIn(scansIn
                        + scansOutAndIn
                        + (dto.getScansOut() - scansOutAndIn > 0 ? dto
                                .getScansOut()
                                - scansOutAndIn : 0));
                al.add(dto);
            }

        } catch (Exception e) {
            // Any failure, including a bind mismatch, is handed to the exception handler, and null
            // is returned instead of a partial list.
            al = null;
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is left open for it.
            DbUtils.close(rs, stmt);
        }
        return al;
    }
}
