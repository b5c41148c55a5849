package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

    /**
     * Maps a property name to the SQL expression used for it in generated queries. Aliases such as
     * A, ROUTE, R, DEPOT, EMPLOYEE, TRUCK, DS, DES, MNG, DI, E, RM, rc, r, d and dd must all exist
     * in whatever query the result is spliced into. Matching is case-sensitive, so "routenr" and
     * "ROUTENR" are different keys. A null property throws NullPointerException at the "route"
     * check, since that test calls equals on the argument.
     */
    @Override
    public String getDBColumnByProperty(String pProperty) {
        // Read before any branch runs, so every lookup needs a session with a current language,
        // even for plain column names.
        String languageID = String.valueOf(getSession().getCurrentLanguage().getID());
        // "routenr" reads the route table under the full name ROUTE, while "route" below reads it
        // under the alias R; which one works depends on how the query names that table.
        if ("routenr".equals(pProperty)) {
            return "ROUTE.ROUTENUMBER";
        }
        if (pProperty.equals("route")) {
            return "R.ROUTENUMBER";
        }
        else if ("depot".equals(pProperty)) {
            return "DEPOT.CODE";
        }
        else if ("driver".equals(pProperty)) {
            return "EMPLOYEE.NAME";
        }
        else if ("drivernumber".equals(pProperty)) {
            return "EMPLOYEE.EMPLOYEENUMBER";
        }
        else if ("truck".equals(pProperty)) {
            return "TRUCK.DESCRIPTION";
        }
        else if (pProperty.equals("drivingDate")) {
            return "A.DRIVINGDATE";
        }
        else if (pProperty.equals("originalDrivingDate")) {
            return "A.ORIGINALDRIVINGDATE";
        }
        else if (pProperty.equals("packingstatus")) {
            return "A.PACKINGSTATUS";
        }
        else if (pProperty.equals("settlementstatus")) {
            return "A.SETTLEMENTSTATUS";
        }
        else if (pProperty.equals("soilcountstatus")) {
            return "A.SOILCOUNTSTATUS";
        }
        else if (pProperty.equals("invoicesGenerated")) {
            return "A.INVOICESGENERATED";
        }
        else if (pProperty.equals("soilTicketPrinted")) {
            return "A.SOILTICKETSPRINTED";
        }
        else if (pProperty.equals("routeListPrinted")) {
            return "A.ROUTELISTPRINTED";
        }
        else if (pProperty.equals("packingDeadline")) {
            return "A.PACKINGDEADLINE";
        }
        else if (pProperty.equals("loadingDock")) {
            return "A.LOADINGDOCK";
        }
        else if (pProperty.equals("startTime")) {
            return "A.STARTTIME";
        }
        else if (pProperty.equals("returnDate")) {
            return "A.RETURNDATE";
        }
        else if (pProperty.equals("returnTime")) {
            return "A.RETURNTIME";
        }
        else if (pProperty.equals("totalChargePreBilled")) {
            return "A.TOTALCHARGEPREBILLED";
        }
        else if (pProperty.equals("totalChargeMinusAdj")) {
            return "A.TOTALCHARGEMINUSADJ";
        }
        else if (pProperty.equals("totalChargePlusAdj")) {
            return "A.TOTALCHARGEPLUSADJ";
        }
        else if (pProperty.equals("totalChargeUndelivered")) {
            return "A.TOTALCHARGEUNDELIVERED";
        }
        else if (pProperty.equals("totalChargePayThisAmnt")) {
            return "A.TOTALCHARGEPAYTHISAMNT";
        }
        else if (pProperty.equals("totalChargeCollections")) {
            return "A.TOTALCHARGECOLLECTIONS";
        }
        else if (pProperty.equals("totalCodPreBilled")) {
            return "A.TOTALCODPREBILLED";
        }
        else if (pProperty.equals("totalCodMinusAdj")) {
            return "A.TOTALCODMINUSADJ";
        }
        else if (pProperty.equals("totalCodPlusAdj")) {
            return "A.TOTALCODPLUSADJ";
        }
        else if (pProperty.equals("totalCodUndelivered")) {
            return "A.TOTALCODUNDELIVERED";
        }
        else if (pProperty.equals("totalCodPayThisAmnt")) {
            return "A.TOTALCODPAYTHISAMNT";
        }
        else if (pProperty.equals("totalCodDelayed")) {
            return "A.TOTALCODDELAYED";
        }
        else if (pProperty.equals("totalCashCollected")) {
            return "A.TOTALCASHCOLLECTED";
        }
        else if (pProperty.equals("voucherAmount")) {
            return "A.VOUCHERAMOUNT";
        }
        else if (pProperty.equals("overageAmount")) {
            return "A.OVERAGEAMOUNT";
        }
        else if (pProperty.equals("plant")) {
            return "A.PLANT_ID";
        }
        else if (pProperty.equals("routeControlID")) {
            return "A.ROUTECONTROL_ID";
        }
        else if (pProperty.equals("route_id")) {
            return "A.ROUTE_ID";
        }
        else if (pProperty.equals("startmileage")) {
            return "A.STARTMILEAGE";
        }
        else if (pProperty.equals("endmileage")) {
            return "A.ENDMILEAGE";
        }
        else if (pProperty.equals("straightevenreturnstatus")) {
            return "A.STRAIGHTEVENRETURNSTATUS";
        }
        else if (pProperty.equals("pocketpcstatus")) {
            return "A.POCKETPCSTATUS";
        }
        else if (pProperty.equals("routesettlementprinted")) {
            return "A.ROUTESETTLEMENTPRINTED";
        }
        else if (pProperty.equals("activestockcompleted")) {
            return "A.ACTIVESTOCKCOMPLETED";
        }
        else if (pProperty.equals("bulkputuproutecompleted")) {
            return "A.BULKPUTUPROUTECOMPLETED";
        }
        else if (pProperty.equals("OPTIMIZINGSTATUS")) {
            return "A.OPTIMIZINGSTATUS";
        }
        else if (pProperty.equals("exportdate")) {
            return "A.EXPORTDATE";
        }
        else if (pProperty.equals("DELIVERYSCHEMECODE")) {
            return "DS.CODE";
        }
        else if (pProperty.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        }
        else if (pProperty.equals("truckReloadCalculated")) {
            return "A.TRUCKRELOADCALCULATED";
        }
        else if (pProperty.equals("sortingStatus")) {
            return "A.SORTINGSTATUS";
        }
        else if (pProperty.equals("ROUTEMANAGER_NUMBER")) {
            return "MNG.EMPLOYEENUMBER";
        }
        else if (pProperty.equals("ROUTEMANAGER_NAME")) {
            return "MNG.NAME";
        }
        else if (pProperty.equals("RELIEFDRIVER")) {
            return "A.RELIEFDRIVER";
        }
        else if ("bdeScNoStops".equals(pProperty)) {
            return " (select count(*) "
                + "from stop st "
                + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) "
                + ") ";
        }
        else if ("bdeScStopsInProgress".equals(pProperty)) {
            // Same stop set as "bdeScNoStops", further limited to stops where a soil count or
            // inscan has started. Keep the filters of the two subqueries identical or the
            // percentage below stops matching them.
            return "(select count(*) from stop st "
                + "left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
                + "and (st.SoilCountStartDate is not null "
                + "or st.InscanStartDate is not null) "
                + ") ";
        }
        else if ("bdeScPercentage".equals(pProperty)) {
            // Percentage of counted stops already in progress. The case branch returns 0 when
            // there are no counted stops, which avoids division by zero. Example: 3 started out of
            // 8 counted gives 100 * 3 / 8 = 37.5; the result is not rounded here.
            return " ( case when "
                + " (select count(*) "
                + "from stop st "
                + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) "
                + ") "
                + " = 0 then 0 "
                + " else "
                + "( "
                + " 100 * "
                + "(select count(*) from stop st "
                + "left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "and (nvl(st.routestop_id, 0) = 0 or rs.StopType <> 1 ) "
                + "and (st.SoilCountStartDate is not null "
                + "or st.InscanStartDate is not null) "
                + ") "
                + " / "
                + " (select count(*) "
                + "from stop st "
                + "   left outer join routestop rs on st.routestop_id = rs.routestop_id "
                + "   where st.RouteControl_ID = a.routecontrol_id and st.status in (0, 3, 4) "
                + "   and (nvl(st.routestop_id, 0) = 0 or rs.stoptype <> 1) "
                + ") "
                + " ) "
                + " end) ";
        }
        else if (pProperty.equals("deliveryNotesPrinted")) {
            return "A.DELIVERYNOTESPRINTED";
        }
        else if ("district".equals(pProperty)) {
            return "DI.CODE";
        }
        else if (pProperty.equals("DEPOTID")) {
            // The trailing space is part of the returned text, so callers that append to it get a
            // separator for free.
            return "route.depot_id ";
        }
        else if (pProperty.equals("BTSC_DRIVINGDATE")) {
            return "rc.drivingdate";
        }
        else if (pProperty.equals("BTSC_ROUTENUMBER")) {
            return "r.routenumber";
        }
        else if (pProperty.equals("BTSC_ROUTEDESCRIPTION")) {
            return "r.description";
        }
        else if (pProperty.equals("BTSC_PACKINGSTATUS")) {
            return "rc.packingstatus";
        }
        else if (pProperty.equals("BTSC_ORIGINALDRIVINGDATE")) {
            return "rc.originaldrivingdate";
        }
        else if (pProperty.equals("BTSC_PACKINGDEADLINE")) {
            return "rc.packingdeadline";
        }
        else if (pProperty.equals("BTSC_DAYNUMBER")) {
            return "d.daynumber";
        }
        else if (pProperty.equals("BTSC_DAYCODE")) {
            return "dd.code";
        }
        else if (pProperty.equals("BTSC_DAYDESCRIPTION")) {
            return "dd.description";
        }
        else if (pProperty.equals("BTSC_TIMESTAMP")) {
            return "rc.timestamp";
        }
        else if (pProperty.equals("ScrutinyStatus")) {
            return "A.SCRUTINYSTATUS";
        }
        else if (pProperty.equals("PackingNoteGeneration")) {
            return "A.PACKINGNOTEGENERATION";
        }
        else if (pProperty.equals("route.DISTRICT_ID")) {
            return "ROUTE.DISTRICT_ID";
        }
        else if (pProperty.equals("deliveryNotesPrinted")) {
            return "A.DELIVERYNOTESPRINTED";
        }
        else if ("plantDistrictManager".equals(pProperty)) {
            return "E.EMPLOYEE_ID";
        }
        else if ("routeManager".equals(pProperty)) {
            return "RM.EMPLOYEE_ID";
        }
        else if (pProperty.equals("expenseparking")) {
            return "A.expenseparking";
        }
        else if (pProperty.equals("expensetolls")) {
            return "A.expensetolls";
        }
        else if (pProperty.equals("expensefuel")) {
            return "A.expensefuel";
        }
        else if (pProperty.equals("expenserepair")) {
            return "A.expenserepair";
        }
        else if (pProperty.equals("expensefood")) {
            return "A.expensefood";
        }
        else if (pProperty.equals("expenselodging")) {
            return "A.expenselodging";
        }
        else if (pProperty.equals("raandroidversion")) {
            return "A.raandroidversion";
        }
        else if (pProperty.equals("emailstatuscntusagerpt")) {
            return "A.EMAILSTATUSCNTUSAGERPT";
        }
        else if (pProperty.equals("SCHEDULEDSTARTTIME")) {
            return "ROUTE.STARTTIME";
        }
        else if (pProperty.equals("SCHEDULEDENDTIME")) {
            return "ROUTE.ENDTIME";
        }
        else if (pProperty.equals("packingDay")) {
            // The language id is concatenated into the SQL, not bound. It comes from a numeric ID
            // through String.valueOf, so it is always a number. If no DAY_DESC row exists for the
            // language, the subquery yields null.
            return "(select DD.CODE from DAY_DESC DD where A.PACKINGDAY_ID = DD.DAY_ID and DD.LANGUAGE_ID = " +
                languageID + ")";
        }
        else if (pProperty.equals("packingDayDesc")) {
            return getCFsDescriptionSubSelect("A.PACKINGDAY_ID", "DAY", languageID);
        }
        else if (pProperty.equals("routeCode")) {
            return "ROUTE.ROUTECODE";
        }
        else if (pProperty.equals("RETURNSTATUS")) {
            return "A.RETURNSTATUS";
        }
        else if (pProperty.equals("PLANTID")) {
            return "A.PLANT_ID";
        }
        else if (pProperty.equals("startRADownloadTimestamp")) {
            // Returns the latest download start for the route control, or null when it has never
            // been downloaded.
            return
                " (select max(STARTDOWNLOADTIMESTAMP) " +
                "      from ROUTECONTROLRADOWNLOAD " +
                "     where ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";

        }
        else if (pProperty.equals("endRADownloadTimestamp")) {
            // Picks the end timestamp of the download with the latest start. If two downloads
            // share that same latest start, the scalar subquery returns more than one row and the
            // database raises an error.
            return
                " (select ENDDOWNLOADTIMESTAMP        from ROUTECONTROLRADOWNLOAD       where ROUTECONTROL_ID = A.ROUTECONTROL_ID         and STARTDOWNLOADTIMESTAMP = (select max(STARTDOWNLOADTIMESTAMP)                                         from ROUTECONTROLRADOWNLOAD                                        where ROUTECONTROL_ID = A.ROUTECONTROL_ID)) ";

        }
        else if (pProperty.equals("attemptsRADownload")) {
            // The group by makes this return no row, and so null rather than 0, when there are no
            // downloads.
            return
                " (select count(ROUTECONTROLRADOWNLOAD_ID) " +
                "       from ROUTECONTROLRADOWNLOAD " +
                "      where ROUTECONTROL_ID = A.ROUTECONTROL_ID " +
                "      group by ROUTECONTROL_ID) ";

        }
        else if (pProperty.equals("routeFinalizationStatus")){
            // Expects at most one ROUTECONTROLEXTRAINFO row per route control; more than one makes
            // this scalar subquery fail.
            return
                " (select RCEI2.FINALIZATIONSTATUS " +
                "       from ROUTECONTROLEXTRAINFO RCEI2 " +
                "      where RCEI2.ROUTECONTROL_ID = A.ROUTECONTROL_ID) ";
        }
        else if (pProperty.equals("startFinalizationTimestamp")){
            return getRecentStartFinalizationTimestamp("A");
        }
        else if (pProperty.equals("endFinalizationTimestamp")){
            return getRecentEndFinalizationTimestamp("A");
        }
        else {
            // Any key not listed above is rejected. Adding a property therefore needs a branch
            // here before it can be sorted or filtered on.
            throw new IllegalArgumentException("Wrong property : " + pProperty);
        }
    }

    /**
     * Same as the three-argument form with completed route controls included.
     */
    @Override
    public RouteControl getRouteControlForRouteAndDate(long pRouteID, Date pDeliveryDate) throws ServerArchipelException {
        return this.getRouteControlForRouteAndDate(pRouteID, pDeliveryDate, false);
    }

    /**
     * Forwards to the five-argument overload with both extra flags set to false.
     */
    @Override
    public RouteControl getRouteControlForRouteAndDate(long pRouteID, Date pDeliveryDate,
                                                       boolean pExludeCompletedRouteControl) throws
    ServerArchipelException {
        return this.getRouteControlForRouteAndDate(pRouteID, pDeliveryDate, pExludeCompletedRouteControl,
                                                   false, false);
    }

}
