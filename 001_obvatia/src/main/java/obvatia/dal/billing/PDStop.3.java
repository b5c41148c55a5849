package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository 
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

	private IPDStopGPSData pdStopGPSData;

	private IPDRouteControl pdRouteControl;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public ArrayList getCollection(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop,
			boolean isSettlementActive) throws ServerArchipelException {
		ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		
		// parameters for SQL query
		Date drivingDate = null;
		long yearNo = 0L;
		long weekNo = 0L;
		long dayNo = 0L;
		long pnStatusID = -1L;
		long woStatusID = -1L;
		long inStatusID = -1L;
		// A deliveredForRcID of -1 or lower turns off the visit filter, the non-business-day
		// column and the driving-date lookup. Otherwise the stop list is split into stops to be
		// delivered and stops not to be delivered on that route control's driving date.
		boolean filterToBeDelivered = deliveredForRcID > -1 && isToBeDeliveredStop;
		boolean filterNotToBeDelivered = deliveredForRcID > -1 && !isToBeDeliveredStop;		
		boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
		
        boolean hasKNT = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
        boolean hasLOADOPTIMIZER = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
        boolean hasROUTESORTING = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        int ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
        // container recording active
        boolean ssContainerRecordingActive = systemSettingsAndModulesMgr.getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
        // GPS locations in route assistant
        boolean hasVisitLocation =
        systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID)
        &&
        systemSettingsAndModulesMgr.getIntSettingValue("CAPTUREGPSLOCATION") == 2;
     
        boolean hasBagTag = hasBagTag();

		long deliveryPointID = -1L;
		boolean showVirtualStops = false;
		boolean onlyMyStops = false;
		boolean loadInfoForMaps = false;
		long routeControlID = -1L;
		
		// Some criteria are taken out of sc before getSQLWhere builds the generic WHERE clause,
		// because they are handled by custom SQL or only act as flags. The routeControl condition
		// is kept unless it is replaced below.
		if (sc != null) {
			SelectionCriteria.ConditionObject co = sc.getConditionForField("deliverypointid");
			
			if (co != null) {
				deliveryPointID = ((Long) co.value).longValue();
				
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("routeControl");

			if (co != null) {
				routeControlID = ((Long) co.value).longValue();
			}
			
			co = sc.getConditionForField("showVirtualStops");

			if (co != null) {
				showVirtualStops = (Boolean) co.value;
				sc.removeCondition(co);
				
				co = sc.getConditionForField("onlyMyStops");
				onlyMyStops = co != null && (Boolean) co.value;
				// Called even when co is null, which happens when onlyMyStops is absent.
				sc.removeCondition(co);
				
				// Virtual stops across all users widen the route control filter to the set of
				// route controls returned for virtual or main routes.
				if (showVirtualStops && !onlyMyStops) {
					co = sc.getConditionForField("routeControl");
					
					if (co != null) {
						sc.removeCondition(co);						
						sc.addCondition("routeControl", 17, new ArrayList(pdRouteControl.getRouteControlsForVirtualOrMainRoute(routeControlID)), 9); 
					}
				}
			}
			
			co = sc.getConditionForField("CollectionForMaps");
			if (co != null) {
				loadInfoForMaps = (Boolean) co.value;
				sc.removeCondition(co);
			}
			
		}
		
		try {			
			boolean showOnlyInternallyProcessedByCurrentBU = false;
			
			SelectionCriteria.ConditionObject co = sc != null ? sc.getConditionForField("InternallyProcessedByCurrentBu") : null;			
			if (co != null) {				
				showOnlyInternallyProcessedByCurrentBU = (Boolean) co.value;				
				sc.removeCondition(co);
			}
			
			int deleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "DELETENOTVISITEDSTOPS");
			
			if (deliveredForRcID > -1) {
				SelectionCriteria mySc = new SelectionCriteria();				
				mySc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(deliveredForRcID), 9);

				// Get driving date from RouteControl
				
				String sqlStatement = 
						  " SELECT DRIVINGDATE "
						+ "   FROM ROUTECONTROL RC "
						+ "  WHERE RC.ROUTECONTROL_ID = ? ";
				 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong (1, deliveredForRcID);
				
				rs = stmt.executeQuery();
				
				// A missing route control is reported as NO_DATA_FOUND, because the visit filter
				// cannot be evaluated without a driving date.
				if (rs.next()) {
					drivingDate = rs.getDate(1);
					dayNo = ABSDateUtils.getABSDayOfWeek(drivingDate);
					weekNo = ABSDateUtils.getWeekNumber(drivingDate);
					yearNo = ABSDateUtils.getYearNumber(drivingDate);
				} else {
					throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
				}
				
				DbUtils.close(rs, stmt);				
				
				// Status ids are resolved by type and code here, then bound later into the "not in
				// status" checks of the visit filter.
				pnStatusID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
				woStatusID = appServerCache.getStatusID("WO", "40", getSession().getLocale());
				inStatusID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			}

			// SQL statement to get the collection
			
			String sqlStatement = null;
			
			if (minimalInfo) {
				sqlStatement = 
						  "SELECT  A.STOP_ID, " 
						+ "A.STOPNUMBER, " 
						+ "B.CUSTOMERNUMBER, "
						+ "B.NAME ";
			} else {
				sqlStatement = 
						  "SELECT  A.STOP_ID, " 
						+ "A.ROUTECONTROL_ID, " 
						+ "A.ROUTESTOP_ID, " 
						+ "A.CUSTOMER_LINK_ID, " 
						+ "A.STOPNUMBER, "
						+ "A.ARRIVALTIME, " 
						+ "A.DEPARTURETIME, " 
						+ "A.TRAVELMINUTES, " 
						+ "A.VISITMINUTES, " 
						+ "A.ROUTELISTINSTRUCTIONS,"
						+ "A.SYSTEMUSER_ID, "
						+ "A.TIMESTAMP, "
						+ "B.CUSTOMERNUMBER, "  
						+ "B.NAME, "
						+ "B.DATEINACTIVE, " 
						+ "B.routeassistantonsitesoilscan, "  
						+ "CEI.RAONSITEDELIVERYSCAN, "
						+ "B.visitaddress_id, "
						+ "C.STREET, " 
						+ "C.CITY, " 
						+ "C.ZIPCODE, " 
						+ "C.COUNTY, "
						+ "C.STREET2, "
						+ "A.MOVEDTOSTOP_ID, "  
	        			+ "A.STATUS, "													        			
	        			+ "A.CHARGEDELIVERYFEE, "
						+ "RS.DATEACTIVE, " 
						+ "RS.DATEINACTIVE, "
						+ "RS.ROUTE_ID, " 
						+ "R.ROUTENUMBER, "
						+ "R.DESCRIPTION, "
						+ "A.DELIVERYPOINT_ID, " 
						+ " DP.CODE ,DP.DESCRIPTION, "
						+ "D.ADDRESS_ID,"
						+ "D.STREET, " 
						+ "D.CITY, " 
						+ "D.ZIPCODE, " 
						+ "D.COUNTY, " 
						+ "D.STREET2 , "
						+ "A.REASONCODE_ID , "
						+ "RC.CODE , "
						+ "B.COMMUNICATIONMETHOD_ID, "
						+ "CM.CODE, "
						+ "A.CONTAINERNO, "
						+ "A.SOILCOUNTSTARTDATE, "
						+ "A.INSCANSTARTDATE, "
						+ "CR.RANKING, "
						+ "A.SERVICES "
						+ (hasBagTag	? ", A.UNLOADINGSTATUS, A.SORTINGSTATUS, "
						+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
						+ "AND PN.STOP_ID = A.STOP_ID  AND BT.EXTRABAG = 'N' AND BT.PRIMARYID LIKE '%00' ), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT, PACKINGNOTE PN WHERE BT.PACKINGNOTE_ID = PN.PACKINGNOTE_ID AND PN.STOP_ID = A.STOP_ID "
						+ "AND PN.STATUS_ID = (SELECT STATUS_ID FROM STATUS WHERE STATUSTYPE = 'PN' AND CODE = '30') "
						+ "AND BT.EXTRABAG = 'N' ), (SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.PICKUPSTOP_ID = A.STOP_ID AND BT.STATUS = 1), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID), "
						+ "(SELECT COUNT(*) FROM BAGTAG BT WHERE BT.STOP_ID = A.STOP_ID AND BT.STATUS = 1)" : "")
						+ ", NVL(A.STOPTYPE, RS.STOPTYPE), A.SCRUTINYSTATUS, A.CONTACTPERSON_ID, " 
						+ "CP.CONTACTPERSONNUMBER, CP.NAME, "
		        		+ "(select count(1) from packingnote pn where pn.stop_id = A.stop_id), "
		        		+ "B.SEARCHNAME";

			}

				// Controlled by the isSettlementActive parameter, not the SETTLEMENTACTIVE setting
				// read above. The row-reading code uses the same parameter to stay aligned.
				if (isSettlementActive) {
					sqlStatement = sqlStatement.concat(
							  ", (SELECT COUNT(*) "
							+ "          FROM INVOICEHEADER IH "
							+ "         WHERE IH.ROUTECONTROL_ID = A.ROUTECONTROL_ID "
							+ "           AND IH.DELTOCUSTOMER_LINK_ID = A.CUSTOMER_LINK_ID) ");
				}
			
			if (deliveredForRcID > -1) {
				sqlStatement = sqlStatement.concat(
						   ", CASE WHEN EXISTS( "
						+ "    SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ? "
						+ " ) THEN 'Y' ELSE 'N' END ");
			}

			if (hasKNT) {
				sqlStatement = sqlStatement.concat(", A.EMAILSTATUSCNTUSAGERPT ");
				
				if (ssContainerRecordingActive) {
					sqlStatement = sqlStatement.concat(", "
							+ "(select count(PNC.PACKINGNOTECONTAINER_ID)\r\n" + 
							"     from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN\r\n" + 
							"    where PN.STOP_ID = A.STOP_ID\r\n" + 
							"      and PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" + 
							"      and PNC.CONTAINER_ID is not null" + 
							"\t\t\t and PN.STATUS_ID <> ?)");
				}
			}
			
			if (hasROUTESORTING && ssRouteCodeCheck == 2) {
				sqlStatement = sqlStatement.concat(", "
						+ "GETROUTESTOPCODE((select max(RS.ROUTESTOP_ID) "
						+ "                     from ROUTESTOP RS " 
                        + "                left join STOP S on S.ROUTESTOP_ID = RS.ROUTESTOP_ID and S.STOP_ID = A.STOP_ID "  
                        + "                    where RS.CUSTOMER_ID = B.CUSTOMER_ID "  
                        + "                      and RS.DATEACTIVE <= ? and ? < RS.DATEINACTIVE)) as ROUTESTOPCODE");
			}
			
			sqlStatement = sqlStatement.concat(
				  "       , COALESCE(dp.gpslatitude, d.latitude, c.latitude) "
	            + "        , COALESCE(dp.gpslongitude, d.longitude, c.longitude) ");

			if (hasVisitLocation) {
				sqlStatement = sqlStatement.concat(", DP.GPSLATITUDE, DP.GPSLONGITUDE ");				
			}
			
			if (showVirtualStops) {
				sqlStatement = sqlStatement.concat(", RC.DRIVINGDATE, RCEI.MAINROUTECONTROL_ID, P.PLANT_ID, P.CODE, REI.ROUTE_ID, REI.MAINROUTE_ID, REI.MAINROUTESTARTDATE, R1.ROUTENUMBER, " 
					   + "   (case when exists "
					   + "          (select 1 "
					   + "             from ROUTECONTROLEXTRAINFO RCEI " 
					   + "            where RCEI.MAINROUTECONTROL_ID = A.ROUTECONTROL_ID) then 'Y' "
					   + "         else " 
					   + "          case when exists (select 1 " 
					   + "                    			from ROUTEEXTRAINFO REI "
	        			   + "     						 where REI.MAINROUTE_ID = RC.ROUTE_ID and REI.MAINROUTESTARTDATE < RC.DRIVINGDATE) then 'Y' else 'N' "
					   + "          end " 
					   + "    end) as MAINROUTE ");
			}

			if (hasKNT && hasLOADOPTIMIZER) {
				sqlStatement = sqlStatement.concat(getSQLNumberOfNotProcessedPackingNotes());
			}
			// STOP, CUSTOMER, COMMUNICATIONMETHOD and ADDRESS are joined as a comma list with
			// conditions in the WHERE clause, so stops missing any of these rows are left out.
			// Everything else is outer-joined.
			sqlStatement = sqlStatement.concat(
				  "FROM STOP A "
				+ (showVirtualStops	 
				? " join ROUTECONTROL RC\r\n" + 
				  "   on A.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
				  "  join ROUTE R1\r\n" + 
				  "    on R1.ROUTE_ID = RC.ROUTE_ID\r\n" + 
				  " join PLANT P\r\n" + 
				  "   on RC.PLANT_ID = P.PLANT_ID\r\n" + 
				  " left outer join ROUTECONTROLEXTRAINFO RCEI\r\n" + 
				  "   on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" 
				+ "\tleft outer join ROUTEEXTRAINFO REI \t"
				+ "\ton REI.ROUTE_ID = RC.ROUTE_ID "
				: "")
				+ " " + " left outer join  "
				+ "     ( ROUTESTOP RS join route r on rs.route_id = r.route_id ) "
				+ " on A.ROUTESTOP_ID = RS.ROUTESTOP_ID "
				+ " left outer join (DELIVERYPOINT DP left outer join ADDRESS D on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) "
				+ " on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
				+ " left outer join CONTACTPERSON CP on A.CONTACTPERSON_ID = CP.CONTACTPERSON_ID " 
				+ "  left outer join reasoncode RC on rc.reasoncode_id = a.reasoncode_id  "
				+ " , CUSTOMER B\r\n" + 
				"  left outer join CUSTOMERRANKING CR "
				+ "    on B.CUSTOMERRANKING_ID = CR.CUSTOMERRANKING_ID  "
				+ " left outer join CUSTOMEREXTRAINFO CEI "
				+ "    on CEI.CUSTOMER_ID = B.CUSTOMER_ID, " 
				+ " COMMUNICATIONMETHOD CM , "
				+ "ADDRESS C "
				+ "WHERE A.CUSTOMER_LINK_ID = B.CUSTOMER_ID AND B.visitaddress_id  = C.ADDRESS_ID  AND B.COMMUNICATIONMETHOD_ID = CM.COMMUNICATIONMETHOD_ID ");
			
			// A stop counts as not to be visited if the customer has a non-business day on the
			// driving date. It also counts if it is a route-stop based stop with no open packing
			// notes, work orders, invoices (when settlement is on) or straight even returns, and
			// the customer has no active delivery lines, no wearer inventory due that day, and no
			// soil-counted product list.
			String sqlStatementNotToBeVisitedStops =
					  "(     "
					+ " EXISTS(SELECT 1 FROM NONBUSINESSDAY NBD WHERE NBD.NONBUSINESSDAY = ? AND NBD.CUSTOMER_ID = A.CUSTOMER_LINK_ID AND NBD.CLOSESTATUS <> ?) "
					+ ") "
					+ "OR("
					+ "     ("
					+ "       A.ROUTESTOP_ID IS NOT NULL "
					+ "    ) "
					+ "     AND("
					+ "       NOT EXISTS( SELECT 1 "
					+ "                    FROM PACKINGNOTE PN "
					+ "                    WHERE PN.STOP_ID = A.STOP_ID "
					+ "                      AND PN.STATUS_ID <> ?)"
					+ "     AND("
					+ "       NOT EXISTS( SELECT 1 "
					+ "                    FROM WORKORDER WO "
					+ "                   WHERE WO.STOP_ID = A.STOP_ID "
					+ "                     AND WO.STATUS_ID <> ?)"
					+ "           )"
					+ "     ) "
					;
			
			if (settlementActive) {
				sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
					   "    AND("
					+ "       NOT EXISTS( SELECT 1 "
					+ "                    FROM INVOICEHEADER IH "
					+ "                   WHERE IH.STOP_ID = A.STOP_ID "
					+ "                     AND IH.STATUS_ID <> ?)"
					+ "     ) ");
			}
			
			sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
				   "    AND("
				+ "          NOT EXISTS( SELECT 1 FROM STRAIGHTEVENRETURN SER WHERE SER.STOP_ID = A.STOP_ID)"
				+ "     ) "
				+ " "
				);

			// DELETENOTVISITEDSTOPS 3 switches to the season-aware delivery line check, which uses
			// the route stop's delivery point. Every other value uses the temporary-stop exception
			// check with the stop's own delivery point.
			if (deleteNotVisitedStops != 3) {
				sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
					  "    AND("
				    + "      NOT EXISTS( "
				    + "      SELECT 1 "
				    + "        FROM STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLDP, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DPO "
				    + "       WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				    + "         AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
				    + "         AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID "
				    + "         AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
				    + "         AND(nvl(A.DELIVERYPOINT_ID, 0) = 0 OR A.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID) "
				    + "         AND(SDL.DATEACTIVE <= ?) "
				    + "         AND(SDL.DATEINACTIVE > ?) "
				    + "         AND NOT EXISTS( "
				    + "                 SELECT 1 "
				    + "                 FROM TEMPORARYDELIVERYSTOP TDS "
				    + "                 WHERE TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID "
				    + "                 AND( "
				    + "                    ( "
				    + "                      ( "
				    + "                        TDS.TemporaryStopStartWeek <= TDS.TemporaryStopEndWeek AND ? >= TDS.TemporaryStopStartWeek "
				    + "                        AND ? <= TDS.TemporaryStopEndWeek "
				    + "                      ) OR ( "
				    + "                        TDS.TemporaryStopStartWeek > TDS.TemporaryStopEndWeek "
				    + "                        AND(? >= TDS.TemporaryStopStartWeek OR ? <= TDS.TemporaryStopEndWeek) "
				    + "                      ) "
				    + "                    ) "
				    + "                    OR "
				    + "                    ( "
				    + "                      ( "
				    + "                         (? = TDS.TemporaryStopStartYear AND ? >= TDS.TempStopStartWeekForYear) "
				    + "                        OR ? > TDS.TemporaryStopStartYear "
				    + "                      ) "
				    + "                      AND "
				    + "                       ( "
				    + "                        (? = TDS.TemporaryStopEndYear AND ? <= TDS.TempStopEndWeekForYear) "
				    + "                        OR ? < TDS.TemporaryStopEndYear "
				    + "                      ) "
				    + "                    ) "
				    + "                    OR "
				    + "                    ( "
				    + "                       (TDS.STARTDATE <= ? AND TDS.ENDDATE >= ?) "
				    + "                    ) "
				    + "                 ) "
				    + "               ) "
				    + "           ) "
				    + "   ) "
					);
			}
			else {
				sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat( 
						  "   AND  "
						+ " ((SELECT count(1)\n"
						+ "             FROM STANDARDDELIVERYLINE       SDL,\n"
						+ "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n"
						+ "                  DISTRIBUTIONPOINT          DIP,\n"
						+ "                  DELIVERYPOINT              DPO\n"
						+ "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
						+ "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
						+ "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n"
						+ "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n"
						+ "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n"
						+ " \t\t\t\t\t\t\t\t\tRS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n"
						+ "              AND (SDL.DATEACTIVE <= ? )\n"
						+ "              AND (SDL.DATEINACTIVE > ?)) = 0) AND \n"
						+ "        ((SELECT count(1)\n"
						+ "             FROM STANDARDDELIVERYLINE       SDL,\n"
						+ "                  PRODUCTLISTPERDISTRIBPOINT PLDP,\n"
						+ "                  DISTRIBUTIONPOINT          DIP,\n"
						+ "                  DELIVERYPOINT              DPO\n"
						+ "            WHERE SDL.PRODUCTLISTPERDISTRIBPOINT_ID =\n"
						+ "                  PLDP.PRODUCTLISTPERDISTRIBPOINT_ID\n"
						+ "              AND PLDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n"
						+ "              AND DIP.DELIVERYPOINT_ID = DPO.DELIVERYPOINT_ID\n"
						+ "              AND DPO.CUSTOMER_ID = A.CUSTOMER_LINK_ID\n"
						+ "              AND (nvl(RS.DELIVERYPOINT_ID, 0) = 0 OR\n"
						+ "                  RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID)\n"
						+ "              AND (SDL.DATEACTIVE <= ? ) AND (SDL.DATEINACTIVE > ?) AND\n"
						+ "                  ((SDL.Season_ID is Null) OR ((EXISTS (SELECT 1 from SEASONWEEK SK\n"
						+ "                              WHERE SK.SEASON_ID = SDL.SEASON_ID\n"
						+ "                                AND SK.WEEKNUMBER = ? )) AND\n"
						+ "                  ((Select sum(SDA.Amount)\n"
						+ "                       from StandardDeliveryAmount SDA\n"
						+ "                      Where SDA.StandardDeliveryLine_ID =\n"
						+ "                            SDL.StandardDeliveryLine_ID) > 0))))  = 0)"
						+ " "
						);
			} 

			sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
					  "    AND("
					+ "       NOT EXISTS( "
					+ "            SELECT 1 "
					+ "              FROM CUSTOMERDELIVERYDAY CDD "
					+ "             WHERE CDD.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
					+ "               AND CDD.TYPEOFMERCHADISE = 2 "
					+ "               AND CDD.DAY_ID = ? "
					+ "          ) "
					+ "      OR NOT EXISTS( "
					+ "            SELECT 1 "
					+ "              FROM WEARERINVENTORY WI, WEARER W, WEAREREMPLOYMENT WE "
					+ "                   left join LOCKER L on WE.LOCKER_ID = L.LOCKER_ID "
					+ "                   left join GARMENTDISPENSER GD on WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID "
					+ "             WHERE WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID "
					+ "               AND WE.WEARER_ID = W.WEARER_ID "
					+ "               AND W.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
					+ "               AND ( "
					+ "                   nvl(A.DELIVERYPOINT_ID, 0) = 0 "
					+ "                   OR "
					+ "                   A.DELIVERYPOINT_ID = WE.DELIVERYPOINT_ID "
					+ "                   OR "
					+ "                   A.DELIVERYPOINT_ID = L.DELIVERYPOINT_ID "
					+ "                   OR "
					+ "                   A.DELIVERYPOINT_ID = GD.DELIVERYPOINT_ID "					
					+ "                   ) "
					+ "              AND WI.CIRCINVENTORY > 0 "
					+ "               AND WI.DATEACTIVE <= ? "
					+ "               AND WI.DATEINACTIVE > ? "
					+ "      ) "
					+ "    ) "
					);
			
			sqlStatementNotToBeVisitedStops = sqlStatementNotToBeVisitedStops.concat(
				   "    AND( "
				+ "      NOT EXISTS( SELECT 1 "
				+ "                     FROM PRODUCTLISTPERCUSTOMER PLPC "
				+ "                    WHERE PLPC.CUSTOMER_ID = A.CUSTOMER_LINK_ID "
				+ "                     AND PLPC.DATEACTIVE <= ? "
				+ "                     AND PLPC.DATEINACTIVE > ? "
				+ "                     AND PLPC.SOILCOUNTMETHOD <> 0 "
				+ "                )" 
				+ "     ) "
				+ ") ");
			
			if (showOnlyInternallyProcessedByCurrentBU) {
				sqlStatement = sqlStatement.concat(
						  "   and exists (select 1 \n"
						+ "         from CUSTOMERACTIVITIES CA \n"
						+ "       where CA.CUSTOMER_ID = A.CUSTOMER_LINK_ID \n"
						+ "         and CA.INTERNALPROCESSINGBU_ID = ? ) ");
			}
			
			if (filterToBeDelivered) {
				// The same block is reused: negated to list stops to deliver, and kept as is to
				// list stops not to deliver, further limited to status 4 or 1.
				sqlStatement = sqlStatement.concat(" AND NOT( " + sqlStatementNotToBeVisitedStops + " ) ");				
			}
			
			if (filterNotToBeDelivered) {
				sqlStatement = sqlStatement.concat(" AND ( " + sqlStatementNotToBeVisitedStops + " )  AND  A.STATUS in (4, 1)  ");				
			}
			
			if (deliveryPointID != -1) {
				sqlStatement = sqlStatement.concat(" and nvl (rs.deliverypoint_id, 0) = ? ");				
			}
			
			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// Every "?" is bound in the order its SQL fragment was appended above:
			// non-business-day check, container count, route stop code, the visit filter, current
			// business unit, delivery point, then the selection criteria. Adding or moving a
			// fragment means moving its binds to the same place, or every later parameter shifts.
			int idx = 1;
			
			// These two binds belong to the non-business-day CASE column in the select list, so
			// they come before any parameter in the FROM or WHERE part. The 3 is compared with
			// NBD.CLOSESTATUS, so close status 3 is excluded.
			if (deliveredForRcID > -1) {
				stmt.setDate(idx++, drivingDate);	
				stmt.setLong(idx++, 3L);		
			}
						
            if (hasKNT && ssContainerRecordingActive) {
                stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", ServerSessionMgr.getCurrentSession().getLocale()));
            }

            if (hasROUTESORTING&& ssRouteCodeCheck == 2) {
                Date currentDate = Date.valueOf(LocalDate.now());
                stmt.setDate(idx++, currentDate);
                stmt.setDate(idx++, currentDate);
            }		

			// These binds fill the not-to-be-visited block. It is used once, either negated or as
			// is, so it is bound once whichever filter is active. The order follows the fragments:
			// non-business day, packing note status, work order status, optional invoice status,
			// delivery line check, delivery day, wearer inventory, customer product list.
			if (filterToBeDelivered || filterNotToBeDelivered) {
				stmt.setDate(idx++, drivingDate);	
				stmt.setLong(idx++, 3L);
				
				stmt.setLong(idx++, pnStatusID);

				// work orders
				stmt.setLong(idx++, woStatusID);
				
				if (settlementActive) {
					stmt.setLong(idx++, inStatusID);
				}

                // The branch must match the SQL branch chosen by the same DELETENOTVISITEDSTOPS
                // value. The temporary-stop check needs 14 values, while the season-week variant
                // needs 4 dates and one week number.
                if (deleteNotVisitedStops != 3) {
				stmt.setDate(idx++, drivingDate);
				stmt.setDate(idx++, drivingDate);
				// These follow the placeholder order in the temporary-stop check: four week
				// comparisons, then year/week pairs for the start and end bounds (year, week,
				// year; year, week, year), then two dates for the STARTDATE/ENDDATE range.
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, yearNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, yearNo);
				stmt.setLong(idx++, yearNo);
				stmt.setLong(idx++, weekNo);
				stmt.setLong(idx++, yearNo);
				stmt.setDate(idx++, drivingDate);
				stmt.setDate(idx++, drivingDate);
                }
				else{
                    stmt.setDate(idx++, drivingDate);
                    stmt.setDate(idx++, drivingDate);
                    stmt.setDate(idx++, drivingDate);
                    stmt.setDate(idx++, drivingDate);
                    stmt.setLong(idx++, weekNo);
				}
				// Delivery day id for CUSTOMERDELIVERYDAY, then two dates for the wearer inventory
				// range and two for the customer product list range.
				stmt.setLong(idx++, dayNo);
				stmt.setDate(idx++, drivingDate);
				stmt.setDate(idx++, drivingDate);
                stmt.setDate(idx++, drivingDate);
                stmt.setDate(idx++, drivingDate);
				
			}
			
			if (showOnlyInternallyProcessedByCurrentBU) {
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			if (deliveryPointID != -1) {
				stmt.setLong (idx++, deliveryPointID);
			}
			
			if (sqlWhere != null) {
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			
			// Column reading has to follow the SELECT list exactly. Any optional column added to
			// the query needs a matching read, or an index skip, in the same position and under
			// the same flag.
			while (rs.next()) {
				long id = rs.getLong(1);
				int index = 1;

				// Skips column 1, the STOP_ID, which was already read into id.
				index++;

				if (minimalInfo) {
					StopVO stopVO = new StopVO(id);

					stopVO.setStopNo(rs.getInt(index++));
					stopVO.setCustomerNo(rs.getLong(index++));
					stopVO.setCustomerName(rs.getString(index++));
					
					// In minimal mode the select list ends with NAME, so the first optional column
					// is the non-business-day flag, as long as settlement is off. With settlement
					// on, the invoice count column comes first and this read gets the count, not
					// the flag.
					if (deliveredForRcID > -1) {
						stopVO.setOnNonBusinessDay("Y".equalsIgnoreCase(rs.getString(index++)));
					}
					
					al.add(stopVO);
				} else {
					Stop stop = new Stop(id);
	
						long id1 = rs.getLong(index++); // RouteControl on stop	
						if (rs.wasNull()) {
							stop.setRouteControl(null);
						} else {
							stop.setRouteControl(new RouteControl(id1));
						}

						id1 = rs.getLong(index++); // RouteStop
						if (rs.wasNull()) {
							stop.setRouteStop(null);
						} else {
							stop.setRouteStop(new RouteStop(id1));
						}
					
					id1 = rs.getLong(index++); // customer
					if (rs.wasNull()) {
						stop.setCustomer(null);
					} else {
						stop.setCustomer(new Customer(id1));
					}
					stop.setStopNumber(rs.getInt(index++));
					stop.setArrivalTime(rs.getTime(index++));
					stop.setDepartureTime(rs.getTime(index++));
					stop.setTravelMinutes(rs.getInt(index++));
					stop.setVisitMinutes(rs.getInt(index++));
					stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(index++)));
					stop.setSystemUserID(rs.getLong(index++));
					stop.setTimestamp(rs.getTimestamp(index++));
					// customer info
					stop.getCustomer().setNumber(rs.getLong(index++));
					stop.getCustomer().setName(rs.getString(index++));
					stop.getCustomer().setDateInactive(rs.getDate(index++));
					stop.getCustomer().setRouteAssistantOnSiteSoilScan("Y".equalsIgnoreCase(rs.getString(index++))); 
					stop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(stop.getCustomer().getID()));
					stop.getCustomer().getCustomerExtraInfo().setRaOnSiteDeliveryScan("Y".equals(rs.getString(index++)));
					stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
					stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setCounty(rs.getString(index++));
					stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));
						
					long id5 = rs.getLong(index++); // moved to stop
					if (rs.wasNull()) {
						stop.setMoveToStop(null);
					} else {
						stop.setMoveToStop(new Stop(id5));
						loadInfo(stop.getMoveToStop());
						getRouteControlInfo(stop.getMoveToStop().getRouteControl());
					}

					// Runs one more lookup for every row, on top of the moved-to stop lookups
					// above, so large result sets cost extra round trips.
					stop.setMoveOutStop(getMoveOutStop(stop.getID()));
					
					if (stop.getMoveOutStop() != null) {
						getRouteControlInfo(stop.getMoveOutStop().getRouteControl());
					}
				
					stop.setStatus(rs.getInt(index++));
	
					stop.setDeliveryFee(rs.getInt(index++));
						
						// Route stop columns come from an outer join, so with no route stop the
						// five columns are skipped to keep the index aligned.
						if (stop.getRouteStop() != null) {
							stop.getRouteStop().setActiveDate(rs.getDate(index++));
							stop.getRouteStop().setInactiveDate(rs.getDate(index++));
							stop.getRouteStop().setRoute(new Route(rs.getLong(index++)));
                            stop.getRouteStop().getRoute().setRouteNumber(rs.getInt(index++));
                            stop.getRouteStop().getRoute().setDescription(rs.getString(index++));
						} else {index++;index++;index++;index++;index++;}
				
					// Delivery point info
					
					long id6 = rs.getLong(index++);
					// With no delivery point, the eight delivery point and address columns (code,
					// description, address id and five address fields) are skipped.
					if (rs.wasNull()) {						
						stop.setDeliveryPoint(null);
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
						index++;
					} else {
						stop.setDeliveryPoint(new DeliveryPoint(id6));					 		
						stop.getDeliveryPoint().setCode(rs.getString(index++));					
						stop.getDeliveryPoint().setDescription(rs.getString(index++));
						stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setCounty(rs.getString(index++));
						stop.getDeliveryPoint().getDeliveryAddress().setStreet2(rs.getString(index++));							
					}								
					
					// reasoncode info
										
					long idReason = rs.getLong(index++);
					// With no reason code, its CODE column is skipped.
					if (rs.wasNull()) {
						stop.setReasonCode(null);
						index++;
					} else {
						stop.setReasonCode(new ReasonCode(idReason));
						stop.getReasonCode().setCode(rs.getString(index++));
					}	
	
					// The communication method is inner-joined, so it is always present and never
					// skipped.
					stop.getCustomer().setCommunicationMethod(new CommunicationMethod(rs.getLong(index++)));
					stop.getCustomer().getCommunicationMethod().setCode(rs.getString(index++));

					stop.setContainerNumber(rs.getString(index++));
					
					stop.setSoilCountStartDate(rs.getTimestamp(index++));
					stop.setInscanStartDate(rs.getTimestamp(index++));

					String ranking = rs.getString(index++);

					// The ranking object is created with id -1 because only the ranking text is
					// selected, not the CUSTOMERRANKING_ID.
					if (!rs.wasNull()) {						
						stop.getCustomer().setCustomerRanking(new CustomerRanking(-1L));
						stop.getCustomer().getCustomerRanking().setRanking(ranking);						
					} 
					
					stop.setServices(rs.getInt(index++));
	
					if (hasBagTag) {
				        stop.setUnloadingStatus(rs.getInt(index++));
				        stop.setSortingStatusBag(rs.getInt(index++));
                        // get number of bags
				        stop.setNoOfBagsGenerated(rs.getInt(index++));
                        stop.setNoOfBagsProcessed(rs.getInt(index++));
                        // The "not processed" and "to sort" counts come from subtracting two
                        // subquery counts. For example, 12 bags generated and 9 processed gives 3
                        // not processed.
                        stop.setNoOfBagsNotProcessed(stop.getNoOfBagsGenerated() - stop.getNoOfBagsProcessed());
                        stop.setNoOfBagsReceived(rs.getInt(index++));
                        stop.setNoOfBagsSorted(rs.getInt(index++));
                        stop.setNoOfBagsToSort(stop.getNoOfBagsReceived() - stop.getNoOfBagsSorted());
                        stop.setNoOfBagsToBeReturned(rs.getInt(index++));
                        stop.setNoOfBagsToBeReturnedSorted(rs.getInt(index++));
                        stop.setNoOfBagsToBeReturnedToSort(stop.getNoOfBagsToBeReturned() - stop.getNoOfBagsToBeReturnedSorted());
					}
					
					// NVL makes the stop's own type take priority, falling back to the route
					// stop's type.
					stop.setStopType(rs.getInt(index++));
					stop.setScrutinyStatus(rs.getInt(index++));
					
					long idCP = rs.getLong(index++); // contact person

					// With no contact person, its number and name columns are skipped.
					if (rs.wasNull()) {
						stop.setContactPerson(null);
						index++;
						index++;
					} else {
						stop.setContactPerson(new ContactPerson(idCP));
						stop.getContactPerson().setContactPersonNumber(rs.getInt(index++));
						stop.getContactPerson().setName(rs.getString(index++));
					}
					
					stop.setPackingNoteGenerated(rs.getInt(index++) > 0);
					
					stop.getCustomer().setSearchName(rs.getString(index++));

					// This must be gated on isSettlementActive, the parameter that added the
					// invoice count column. The SETTLEMENTACTIVE setting only controls the invoice
					// clause inside the visit filter.
					if (isSettlementActive) {
						stop.setNoOfInvoices(rs.getInt(index++));
	
						// Each row with a route control and a customer triggers a further query
						// for its invoice headers.
						if (stop != null && stop.getRouteControl() != null && stop.getCustomer() != null) {
							List<InvoiceHeader> invoiceHeaderList = getInvoiceHeaderForStopAndCustomer(stop.getRouteControl().getID(), stop.getCustomer().getID());
	
							if (invoiceHeaderList != null) {
								stop.setInvoiceHeaders((ArrayList) invoiceHeaderList);
							}
						}
					}
					
					if (deliveredForRcID > -1) {
						stop.setOnNonBusinessDay("Y".equalsIgnoreCase(rs.getString(index++)));
					}

					if (hasKNT) {
						stop.setEmailStatusCNTUsageRpt(rs.getInt(index++));
						
						if (ssContainerRecordingActive) {
							stop.setNumberOfContainers(rs.getLong(index++));
						}
					}

					if (hasROUTESORTING && ssRouteCodeCheck == 2) {
						stop.setRouteStopCode(rs.getString(index++));
					}

					// These coordinates are always selected. Each one takes the delivery point GPS
					// first, then the delivery address, then the customer's visit address.
					stop.setGpsLatitude(rs.getString(index++));
					stop.setGpsLongitude(rs.getString(index++));

	                // The two extra GPS columns are selected whenever hasVisitLocation is set.
	                // Without a delivery point to hold them they are still skipped, so the index
	                // stays aligned.
	                if (hasVisitLocation && stop.getDeliveryPoint() != null) {
	                    stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
	                    stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
	                } 
	                else if (hasVisitLocation) {
	                    index++;
	                    index++;
	                }
					if (showVirtualStops) {
						// With showVirtualStops, ROUTECONTROL is inner-joined, so the route
						// control read from the row is not null here.
						stop.getRouteControl().setDrivingDate(rs.getDate(index++));
                        long mainRouteControlID = rs.getLong(index++);
                        if (!rs.wasNull()) {
                            RouteControlExtraInfo rcei = new RouteControlExtraInfo();
                            rcei.setMainRouteControl(new RouteControl(mainRouteControlID));
                            stop.getRouteControl().setRouteControlExtraInfo(rcei);
						}
						
						stop.getRouteControl().setPlant(new Plant(rs.getLong(index++)));
						stop.getRouteControl().getPlant().setCode(rs.getString(index++));
						
						long reiRouteID = rs.getLong(index++);
						// With no route extra info row, the main route id and main route start
						// date columns are skipped.
						if (rs.wasNull()) {
							stop.getRouteControl().setRouteExtraInfo(null);
							index++;
							index++;
						}
						else {
							stop.getRouteControl().setRouteExtraInfo(new RouteExtraInfo(reiRouteID));
							long reiMainRouteID = rs.getLong(index++);
							if (!rs.wasNull()) {
								stop.getRouteControl().getRouteExtraInfo().setMainRoute(new Route(reiMainRouteID));
							}
							
							stop.getRouteControl().getRouteExtraInfo().setMainRouteStartDate(rs.getDate(index++));
						}
						
						int routeNumber = rs.getInt(index++);
						if (!rs.wasNull()) {
							stop.getRouteControl().setRoute(new Route());
							stop.getRouteControl().getRoute().setRouteNumber(routeNumber);
						}
						
						stop.getRouteControl().setMainRoute("Y".equals(rs.getString(index++)));
					}
					
					if (hasKNT && hasLOADOPTIMIZER) {
						// This is the last column, so index is read without being incremented.
						stop.setNoOfNotProcessedPn(rs.getLong(index));
					}
					
					al.add(stop);
				}
				
				if (loadInfoForMaps) {
					
					// Checked inside the loop, so reading stops with an error as soon as the
					// 1001st row is added, not after the whole result is read. The message changes
					// depending on whether a route control was given in the criteria.
					if (al.size() > 1000) {
					
						if (routeControlID <= 0) {
							throw new ServerArchipelException(resDeliveryScheme.getString("msgTooManyStops"), resDeliveryScheme.getString("msgNoRouteSelected"));
						}
						else {
							throw new ServerArchipelException(resDeliveryScheme.getString("msgTooManyStops"));
						}
						
					}
					
				}
				
			}

			// GPS data is attached in one batch after all rows are read. It is skipped in minimal
			// mode because al then holds StopVO objects.
			if (!minimalInfo && hasVisitLocation) {
	            pdStopGPSData.loadStopGPSDataForStops(al);
	        }
	
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

}
