package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    private IPDCustomer pdCustomer;

    @Override
    public ArrayList<Stop> getCollectionForMaps(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = new ArrayList<>();
        try {
            String sqlStatement = "select A.STOPNUMBER,\n" + "       B.CUSTOMER_ID,\n" + "       B.CUSTOMERNUMBER,\n"
                + "       B.NAME,\n" + "       B.VISITADDRESS_ID,\n" + "       DP.DELIVERYPOINT_ID,\n"
                + "       DP.DESCRIPTION,\n" + "       DP.GPSLATITUDE,\n" + "       DP.GPSLONGITUDE,\n"
                + "       DP.DELIVERYADDRESS_ID\n" + "  from ROUTESTOP A\n"
                + "  left outer join(DELIVERYPOINT DP\n" + "  left outer join ADDRESS D\n"
                + "    on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n"
                + "  join CUSTOMER B\n" + "    on A.CUSTOMER_ID = B.CUSTOMER_ID\n" + "  join ADDRESS C\n"
                + "    on B.VISITADDRESS_ID = C.ADDRESS_ID\n" + "   where 0=0 \n";

            // ONLYACTIVE is taken out of the criteria so getSQLWhere does not render it again; its
            // column fragment holds one date placeholder, bound first with today's date.
            boolean onlyActive = false;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("ONLYACTIVE");
            if (co != null) {
                onlyActive = (Boolean) co.value;
                sc.removeCondition(co);
            }
            if (onlyActive) {
                sqlStatement = sqlStatement.concat(getDBColumnByProperty("ONLYACTIVE"));
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (onlyActive) {
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }
            if (sqlWhere != null) {
                // Generic condition binds start after the optional date, at 2 when only active
                // ones are selected and at 1 otherwise.
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(bindRsForMaps(rs));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Reads columns in select order; the delivery point columns 7 to 10 are read only when the
     * delivery point ID is not null, because the outer join leaves them null together.
     */
    private Stop bindRsForMaps(ResultSet rs) throws SQLException, ServerArchipelException {
        int index = 1;
        Stop stop = new Stop();
        stop.setStopNumber(rs.getInt(index++));
        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));
        // -- Visit
        long id = rs.getLong(index++);
        // getLong returns 0 for SQL null, so wasNull decides whether an address exists.
        if (!rs.wasNull()) {
            stop.getCustomer().setVisitAddress(new Address(id));
        }
        if (stop.getCustomer().getVisitAddress() != null) {
            genericLoad(stop.getCustomer().getVisitAddress());
        }
        // -- Delivery Point
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            stop.setDeliveryPoint(new DeliveryPoint(id));
            stop.getDeliveryPoint().setDescription(rs.getString(index++));
            stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
            stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
            // Uses index without incrementing because this is the last column.
            id = rs.getLong(index);
            if (!rs.wasNull()) {
                stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
            }
            if (stop.getDeliveryPoint().getDeliveryAddress() != null) {
                genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
            }
            stop.getDeliveryPoint().setOpeningHours(
                genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
        }
        return stop;
    }

    /**
     * Collects the stops to deliver for one route control from three sources: existing stops with
     * a route stop, planned route stops of type 4 that are active on the driving date and have
     * unprocessed variations but no stop yet, and stops without a route stop that have no matching
     * route-stop-backed stop, reduced to one row per customer by the earliest stop ID.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl routeControl,
                                long processingBusinessUnitID, boolean sortAsc, boolean filterOnInternalBu)
                                throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteStop> al = new ArrayList<>();
        // This fragment is spliced into all three union branches, so each added placeholder must
        // be bound three times; with the internal unit filter the statement has 17 parameters,
        // without it 14.
        String sqlBusinessUnitConditions = "and CA.PROCESSBUSINESSUNIT_ID = ? "
                                           + (filterOnInternalBu ? " and CA.INTERNALPROCESSINGBU_ID = ? " : "");
        try {
            /* @formatter:off */
            String sqlStatement = 
                "select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, STOP.CUSTOMER_LINK_ID, ROUTESTOP.STOPTYPE, STOP.STOP_ID, "
                + getGenericTableFields(false, Customer.class) + 
                " from STOP, ROUTESTOP, CUSTOMER C  where STOP.ROUTECONTROL_ID = ? and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and STOP.STATUS in (?, ?) "
                + "and C.ACTIVE = 'Y' and exists "
                + "(select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID "+sqlBusinessUnitConditions+") "
                + "union all "
                + "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE, -1, "
                + getGenericTableFields(false, Customer.class) +
                " from ROUTESTOP, ROUTECONTROL, CUSTOMER C where ROUTECONTROL.ROUTECONTROL_ID = ? and ROUTESTOP.ROUTE_ID = ROUTECONTROL.ROUTE_ID and ROUTESTOP.STOPTYPE = ? "
                + "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and ROUTESTOP.DATEACTIVE <= ROUTECONTROL.DRIVINGDATE "
                +"and ROUTESTOP.DATEINACTIVE > ROUTECONTROL.DRIVINGDATE and C.ACTIVE = 'Y' and exists "
                + "(select 1 from CUSTOMERACTIVITIES CA  where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "+sqlBusinessUnitConditions+") " 
                + "and not exists (select 1 from STOP  where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID) "
                + "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID " 
                + "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID "
                + "and nvl(ROUTESTOP.DELIVERYPOINT_ID, DISTRIBUTIONPOINT.DELIVERYPOINT_ID) = DISTRIBUTIONPOINT.DELIVERYPOINT_ID "
                + "and DELIVERYVARIATIONS.PROCESSED = 'N' and DELIVERYVARIATIONS.AMOUNT > 0  " 
                + "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) "
                + "union all "
                + "select distinct -1, min(STOP.STOPNUMBER) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), "
                + "null,"
                + "min(STOP.CUSTOMER_LINK_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), 1,  "
                + "min(STOP.STOP_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID)," 
                + getGenericTableFields(false, Customer.class) +
                " from STOP, ROUTECONTROL, CUSTOMER C  where ROUTECONTROL.ROUTECONTROL_ID = ? and ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID and STOP.STATUS in (?,?) "
                + "and STOP.ROUTESTOP_ID is null and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and C.ACTIVE = 'Y' "
                + " and exists (select 1 " 
                + " from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID "+sqlBusinessUnitConditions+") "
                + "and not exists (select 1 from STOP ST where ST.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and ST.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID "
                + "and ST.ROUTESTOP_ID is not null and nvl(ST.DELIVERYPOINT_ID , 0) = nvl(STOP.DELIVERYPOINT_ID, 0) and ST.STATUS in (?, ?)) "
                + "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID "
                + "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID "
                + "and (DISTRIBUTIONPOINT.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID or STOP.DELIVERYPOINT_ID is null) and DELIVERYVARIATIONS.PROCESSED = 'N' "
                + "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) "
                + "order by 2 "+(sortAsc ? "ASC" : "DESC");
            /* @formatter:on */
            stmt = con.prepareStatement(sqlStatement);
            // Bind order must match the placeholder order across the three union branches: branch
            // one takes route control, statuses 0 and 3, business unit and the optional internal
            // unit; branch two takes route control, stop type 4, business unit and the optional
            // internal unit; branch three takes route control, statuses 0 and 3, business unit,
            // the optional internal unit, then statuses 0 and 3 for its not-exists subquery.
            int index = 1;
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 4);
            stmt.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                // Rows from the third union branch have -1 as route stop ID, which keeps them out
                // of the stop lookup below.
                RouteStop routeStop = new RouteStop(rs.getLong(index++));
                routeStop.setStopNumber(rs.getInt(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                }
                routeStop.setCustomer(new Customer(rs.getLong(index++)));
                routeStop.setStopType(rs.getInt(index++));
                routeStop.setStopID(rs.getLong(index++));
                // Customer columns start right after the six fixed columns, so the index passed
                // here must be 7; adding a fixed column means shifting this.
                pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);
                // Rows from the second union branch carry a real route stop but -1 as stop ID,
                // since no stop exists yet for this route control; a stop is requested here so the
                // caller gets an ID where one can be made.
                if (routeStop.getID() != -1 && routeStop.getStopID() == -1) {
                    Stop stop =
                        Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(routeStop.getCustomer(),
                            routeControl, routeStop, routeControl.getDrivingDate(), false, true, false);
                    // When no stop can be made, the stop ID stays -1 and the route stop is still
                    // returned.
                    if (stop != null) {
                        routeStop.setStopID(stop.getID());
                    }
                    logger.debug((stop != null ? " created stop " + stop.getID() : "cannot create stop") + " for routeStopID "
                                 + routeStop.getID());
                }
                al.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * An empty customer ID list depends on prepareConditionsForSqlInSplitted producing valid SQL
     * for a count of zero.
     */
    @Override
    public List<RouteStop> getRouteStopForLabels(List<Long> customerIDList, List<Long> deliveryPointIDList)
        throws ServerArchipelException {
        List<RouteStop> routeStopList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Rank 1 per customer prefers rows with a delivery point, then the smallest value of
        // activation day minus now, then the lowest driving day; ties on all three return several
        // rows for one customer.
        String sqlStatement =
            "with RSINFO as\n"
                + "(select RS.ROUTESTOP_ID, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.STOPNUMBER, RS.SORTSEQUENCE,\n"
                + "R.ROUTENUMBER, R.DRIVINGDAY_ID,  R.CODEONLABEL,\n"
                + "rank() over(partition by RS.CUSTOMER_ID order by DECODE(RS.DELIVERYPOINT_ID, null, 0, 1) desc,"
                + "(TRUNC(RS.DATEACTIVE) - sysdate), R.DRIVINGDAY_ID) R\n"
                + "from ROUTESTOP RS join ROUTE R on RS.ROUTE_ID = R.ROUTE_ID\n" + "where "
                + prepareConditionsForSqlInSplitted("RS.CUSTOMER_ID", customerIDList.size()) + "\n"
                + (deliveryPointIDList != null
                    ? "and "
                        + prepareConditionsForSqlInSplitted("NVL(RS.DELIVERYPOINT_ID, 0)", deliveryPointIDList.size() + 1)
                        + ")\n"
                    : ")\n")
                + "select RSINFO.CUSTOMER_ID, RSINFO.DELIVERYPOINT_ID, RSINFO.STOPNUMBER, RSINFO.SORTSEQUENCE, RSINFO.ROUTENUMBER, RSINFO.DRIVINGDAY_ID, RSINFO.CODEONLABEL\n"
                + "from RSINFO\n" + "where RSINFO.R = 1";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (Long custID : customerIDList) {
                stmt.setLong(idx++, custID);
            }
            // The leading 0 matches the NVL default, so route stops without a delivery point also
            // qualify; that is why the placeholder count is the list size plus one.
            if (deliveryPointIDList != null) {
                stmt.setLong(idx++, 0);
                for (Long dpID : deliveryPointIDList) {
                    stmt.setLong(idx++, dpID);
                }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                RouteStop routeStop = new RouteStop();
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                long delPointID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                }
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setSortSequence(rs.getShort(idx++));
                routeStop.setRoute(new Route());
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().setCodeOnLabel(rs.getString(idx));
                routeStopList.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeStopList;
    }

    @Override
    public Route getCustomerRoute(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route route = null;
        try {
            String sqlStatement = "select RS.ROUTE_ID\r\n" + "  from ROUTESTOP RS\r\n" + "  join ROUTE R\r\n"
                + "    on RS.ROUTE_ID = R.ROUTE_ID\r\n" + " where R.ACTIVE = 'Y'\r\n"
                + "   and RS.DATEINACTIVE >= ?\r\n" + "   and RS.CUSTOMER_ID = ?\r\n"
                + " order by RS.DATEACTIVE asc";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Includes stops whose inactive date falls today or later.
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                route = new Route(rs.getLong(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return route;
    }

    @Override
    public int getNumberOfPrintedSoilTicketsForStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select R.SOILTICKETS\n" + "from ROUTESTOP R join STOP S on R.ROUTESTOP_ID = S.ROUTESTOP_ID\n"
                    + "where S.STOP_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            // Also returns 0 when the stop has no route stop; a null SOILTICKETS value reads as 0
            // too.
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler does not rethrow.
        return 0;
    }

    @Override
    public Map<Long, PlantDepotDTO> getPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds)
        throws ServerArchipelException {
        // Null or empty input returns an empty mutable map without touching the database.
        if (ABSCollectionsUtils.isEmpty(invoiceHeaderIds)) {
            return new HashMap<>();
        }
        Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap = new HashMap<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The first pass runs with the flag set to true, the second with false for headers the
            // first pass left unmatched; entries from the second pass never overwrite those from
            // the first.
            String sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIds, true);
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
            }
            // The key set is a live view of the map, so the filter below must run before the
            // second pass adds entries.
            Set<Long> invoiceHeaderIdsWithActiveRS = plantDepotByInvoiceHeaderIdMap.keySet();
            List<Long> invoiceHeaderIdsWithNoActiveRS =
                invoiceHeaderIds.stream().filter(ih -> !invoiceHeaderIdsWithActiveRS.contains(ih)).collect(Collectors.toList());

            //execute the query again for the invoice headers that have no active route stop
            if (ABSCollectionsUtils.isNotEmpty(invoiceHeaderIdsWithNoActiveRS)) {
                // The first statement is closed before reuse; the finally block closes only the
                // last one.
                DbUtils.close(rs, stmt);
                sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIdsWithNoActiveRS, false);
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plantDepotByInvoiceHeaderIdMap;
    }

    /**
     * Column order must match the select built by getSqlPlantDepotDTOByInvoiceHeaderList; the
     * three depot columns are read only when the depot ID is not null, otherwise the DTO gets a
     * null depot.
     */
    private static void getPlantDepotDTOFromResultSet(Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap, ResultSet rs)
        throws SQLException, ServerArchipelException {
        int index = 1;
        long ihId = rs.getLong(index++);
        Plant plant = new Plant(rs.getLong(index++));
        plant.setCode(rs.getString(index++));
        plant.setAddress(new Address(rs.getLong(index++)));
        Language language = new Language(rs.getLong(index++));
        plant.setLanguage(language);
        language.setCode(rs.getString(index++));
        Country country = new Country(rs.getLong(index++));
        plant.setCountry(country);
        country.setDescription(rs.getString(index++));
        Depot depot = null;
        long depotId = rs.getLong(index++);
        if (!rs.wasNull()) {
            depot = new Depot(depotId);
            depot.setCode(rs.getString(index++));
            depot.setDescription(rs.getString(index++));
            depot.setAddress(new Address(rs.getLong(index)));
        }
        // Duplicate rows for the same invoice header overwrite earlier ones, so the last row read
        // wins.
        plantDepotByInvoiceHeaderIdMap.put(ihId, new PlantDepotDTO(plant, depot));
    }
}
