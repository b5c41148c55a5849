package obvatia.dal.delivery;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {
    private IPDCustomer pdCustomer;
    private IPDRouteStop pdRouteStop;
    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private IPDDeliverySchemesPerStop pdDeliverySchemePerStop;

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return the route found, or null
     * @throws ServerArchipelException
     */
    @Override
    public Route getLastInRouteOfCustomer(long customerID, Date date, final int typeOfMerchandise) throws ServerArchipelException {
        // Takes element 0 of the three-element result, so null means no route was found within the
        // search window. The -1 delivery point and no other filters are passed straight through to
        // the full overload.
        ArrayList al = getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, -1);
        return (Route) al.get(0);
    }

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return an arraylist with the route, the date and the routestop
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, false, -1);
    }

    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, activeRouteStops, specificPlantID, false);
    }

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return an arraylist where the first element is the route this customer appears on, the second element is a Date and the third element is the routestop. <br>
     * If onlySpecifiPlant is set then the route must belong to the plant. <br>
     * Once it has the active deliveryschemes it needs to check on which route is driven on the driving day of the field <b>date</b> and if the customer is active on that route
     */
    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID, boolean onlySpecifiPlant) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, activeRouteStops, specificPlantID,
                onlySpecifiPlant, -1);
    }

    /**
     * This is the method where it will search for a route on which the customer is active, in the past, starting from a start date.
     *
     * @param customerID
     * @param date
     * @return an arraylist where the first element is the route this customer appears on, the second element is a Date and the third element is the routestop. <br>
     * If onlySpecifiPlant is set then the route must belong to the plant. <br>
     * If specificDeliverySchemeId is set then only that deliveryscheme is used. <br>
     * Once it has the active deliveryschemes it needs to check on which route is driven on the driving day of the field <b>date</b> and if the customer is active on that route
     */
    @Override
    public ArrayList getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, final int typeOfMerchandise, long deliveryPointID, boolean activeRouteStops, long specificPlantID, boolean onlySpecifiPlant, long specificDeliverySchemeId) throws ServerArchipelException {

        // The result always holds exactly three entries, in this order: the Route, a Date and the
        // RouteStop. Every return path below adds all three, so callers can rely on get(0), get(1)
        // and get(2).
        ArrayList al = new ArrayList(3);

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        // Without a current business unit or plant, plantID stays -1. A specificPlantID of zero or
        // less means the session plant is used.
        long plantID = -1;
        if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
            plantID = specificPlantID <= 0 ? getSession().getCurrentBusinessUnit().getPlant().getID() : specificPlantID;
        } else {
            plantID = -1;
        }

        //first check if this customer has been on a route before
        int noOfRouteStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, plantID);
        // If the customer has never had a route stop for this delivery point and plant, the
        // backwards date search is skipped. The caller gets no route and the input date unchanged.
        boolean hasStops = noOfRouteStops != 0;
        if (!hasStops) {
            al.add(null);
            al.add(date);
            al.add(null);
            return al;
        }

        //get all the deliveryschemes
        ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAll(customerID, false);
        if (deliverySchemes != null && !deliverySchemes.isEmpty()) {

            //if necessary filter out all the other deliveryschemes
            if (specificDeliverySchemeId > 0) {
                // Iterator.remove is used because removing through the list inside the loop would
                // throw a ConcurrentModificationException.
                Iterator itds = deliverySchemes.iterator();
                while (itds.hasNext()) {
                    if (((DeliveryScheme) itds.next()).getID() != specificDeliverySchemeId) {
                        itds.remove();
                    }
                }

                //we did not find the specific delivery scheme
                if (deliverySchemes.isEmpty()) {
                    al.add(null);
                    al.add(date);
                    al.add(null);
                    return al;
                }
            }

            //get the deliverydays
            ArrayList deliveryDays = pdCustomer.getAllDeliveryDays(customerID, typeOfMerchandise);
            if (deliveryDays != null && !deliveryDays.isEmpty()) {

                // The customer is loaded only to read its active date. That date clamps the
                // returned date and can suppress the route and stop.
                Customer cust = new Customer(customerID);
                genericLoadInfo(cust);

                //we will start searching for a route with a deliveryscheme but maximum 2 years back
                //get the year
                int startYear = ABSDateUtils.getYearNumber(date);
                int currentYear = -1;
                int currentWeek = -1;
                DeliveryScheme ds2 = null;
                ArrayList currentDelSchemes = new ArrayList();
                Date startDate = date;
                // This loop walks backwards one day, or one week, at a time. It ends only through
                // a return: when a route stop is found, or when the year limit above is passed.
                while (true) {

                    //more than 2 years back: stop searching
                    if (ABSDateUtils.getYearNumber(date) < startYear - 2) {
                        al.add(null);
                        // The date returned when the search gives up is the later of the
                        // customer's active date and the original input date.
                        al.add(cust.getDateActive().after(startDate) ? cust.getDateActive() : startDate);
                        al.add(null);
                        return al;
                    }

                    //get the day number
                    int dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);

                    //check if this is a driving day for the customer
                    if (!Day.containsDay(deliveryDays, dayOfWeek)) {
                        // Days that are not delivery days for the customer are skipped one at a
                        // time. This is why a customer with no matching days only stops at the
                        // year limit.
                        date = ABSDateUtils.getDatePlusDays(date, -1);
                        continue;
                    }

                    //get the year and week
                    int year = ABSDateUtils.getYearNumberOfWeek(date);
                    int week = ABSDateUtils.getWeekNumber(date);

                    //get all the active deliveryschemes for that date
                    if (year != currentYear || week != currentWeek) {
                        //clear the list
                        ds2 = null;
                        currentDelSchemes.clear();
                        Iterator it = deliverySchemes.iterator();
                        while (it.hasNext()) {
                            DeliveryScheme ds = (DeliveryScheme) it.next();
                            // A fresh DeliveryScheme holding only the ID is stored. The contains
                            // check therefore depends on DeliveryScheme equality by ID, which
                            // keeps duplicates out.
                            ds2 = new DeliveryScheme(ds.getID());
                            // A scheme counts for this week only if its frequency and offset week
                            // make the given week a delivery week.
                            if (!currentDelSchemes.contains(ds2) && DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
                                currentDelSchemes.add(ds2);
                            }
                        }
                    }

                    //if we found at least one delivery scheme...  then we can continue searching...
                    //else we need to continue a week
                    if (currentDelSchemes.isEmpty()) {
                        // When no scheme delivers in this week, the search jumps to the day before
                        // the first day of the week, skipping the rest of the week in one step.
                        date = ABSDateUtils.getDateFirstDayOfWeek(date);
                        date = ABSDateUtils.getDatePlusDays(date, -1);
                        continue;
                    }


                    //now get the routestops for this driving day and each deliveryscheme
                    RouteStop rs = null;
                    Iterator it = currentDelSchemes.iterator();
                    while (it.hasNext()) {
                        DeliveryScheme ds = (DeliveryScheme) it.next();

                        //get the route stops for this deliveryscheme and this drivingday
                        ArrayList rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, deliveryPointID, date);
                        //if we did not find any route stops for this delivery point
                        //then let's see if we found one for a null delivery point
                        if (rStops == null || rStops.isEmpty()) {
                            // -2 is passed as the delivery point for the second lookup. Going by
                            // the comment above it, this asks for stops with no delivery point
                            // when none exist for the given one.
                            rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, -2, date);
                        }
                        if (rStops != null && !rStops.isEmpty()) {


                            // When the plant is restricted, the first stop whose route belongs to
                            // plantID wins. If none belongs to it, the method moves on to the next
                            // scheme rather than returning.
                            if (onlySpecifiPlant) {
                                //we need to check which routestops we found to see if one of them belongs to the specific plant
                                //the first one that we find takes over
                                for (int j = 0; j < rStops.size(); j++) {
                                    // rs keeps the last stop examined. The check after the loop
                                    // therefore rejects the list when no stop matched.
                                    rs = (RouteStop) rStops.get(j);

                                    if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID) {
                                        continue;
                                    }

                                    break;
                                }

                                if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID) {
                                    continue;
                                }
                            } else {
                                rs = (RouteStop) rStops.get(0);
                            }


                            // If the customer only becomes active after the found date, the route
                            // and stop are replaced by null and the active date is returned
                            // instead. Each getDateActive call must give the same answer for the
                            // three entries to agree.
                            al.add(cust.getDateActive().after(date) ? null : rs.getRoute());
                            al.add(cust.getDateActive().after(date) ? cust.getDateActive() : date);
                            al.add(cust.getDateActive().after(date) ? null : rs);



                            return al;
                        }
                    }

                    //we found a delivery scheme but no route stop
                    date = ABSDateUtils.getDatePlusDays(date, -1);

                }
            }

            // This is reached only when the customer has no delivery days for this type of
            // merchandise.
            al.add(null);
            al.add(date);
            al.add(null);
            return al;

        } else {
            al.add(null);
            al.add(date);
            al.add(null);
            return al;
        }
    }

    @Override
    public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        // The default lists only active routes ("Y") and sets no ID on them.
        return getAllDistinctRouteNumbersForCombo(plantID, "Y", false);
    }

    public ArrayList getAllDistinctRouteNumbersForCombo(long plantID, String activeRoute, boolean addFakeID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        // The WHERE and AND clauses are appended in the same order the parameters are bound below.
        // Any new filter has to keep both lists aligned.
        String sqlStatement = "SELECT DISTINCT ROUTE.ROUTENUMBER FROM ROUTE";
        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;

            //specific plant
            if (plantID > 0) {
                sqlStatement += " WHERE ROUTE.PLANT_ID = ? ";
            }

            //active
            if (activeRoute != null && !"".equals(activeRoute)) {
                // The active filter becomes an AND clause only when the plant clause already
                // opened the WHERE.
                if (plantID > 0) {
                    sqlStatement += " and ROUTE.ACTIVE = ? ";
                } else {
                    sqlStatement += " WHERE ROUTE.ACTIVE = ? ";
                }
            }
            sqlStatement += " order by ROUTE.ROUTENUMBER";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if (plantID > 0) {
                stmt.setLong(index++, plantID);
            }

            if (activeRoute != null && !"".equals(activeRoute)) {
                stmt.setString(index, activeRoute);
            }


            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint for the list, not the row count.
            al = new ArrayList(rs.getFetchSize());

            while (rs.next()) {
                Route route = new Route();
                if (addFakeID) {
                    // With addFakeID set, the route number doubles as the ID, because the query
                    // selects only distinct route numbers and no real route ID exists.
                    route.setID(rs.getLong(1));
                }
                route.setRouteNumber(rs.getInt(1));
                al.add(route);
            }



        } catch (Exception e) {
            // On failure the exception handler is called and al may still be null, or partly
            // filled, when it is returned.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps UI sort and filter property names to qualified columns. The aliases (A, D, DES, DI,
        // E, RM, S, REI, DAY_DESC) must match the queries that use this mapping. Both "D.CODE" and
        // "D.DAYNUMBER" use the alias D.
        if (property.equals("PLANT")) {
            return "A.PLANT_ID";
        }
        if (property.equals("DEPOT.code")) {
            return "DEPOT.CODE";
        }
        if (property.equals("DEPOT.description")) {
            return "DEPOT.DESCRIPTION";
        }
        if ("drivingday_id".equals(property)) {
            return "A.DRIVINGDAY_ID";
        }
        if (property.equals("DRIVINGDAY")) {
            return "DAY_DESC.CODE";
        }
        if ("language_id".equals(property)) {
            return "DAY_DESC.LANGUAGE_ID";
        }
        if (property.equals("PACKINGDAY")) {
            return "DAY_DESC2.CODE";
        }
        if ("language_id2".equals(property)) {
            return "DAY_DESC2.LANGUAGE_ID";
        }
        if (property.equals("ROUTENUMBER")) {
            return "A.ROUTENUMBER";
        }
        if (property.equals("DRIVER")) {
            return "EMPLOYEE.NAME";
        }
        if (property.equals("TRUCK")) {
            return "TRUCK.DESCRIPTION";
        }
        if (property.equals("TRUCKCODE")) {
            return "TRUCK.CODE";
        }
        if (property.equals("CODEONLABEL")) {
            return "A.CODEONLABEL";
        }
        if (property.equals("DESCRIPTION")) {
            return "A.DESCRIPTION";
        }
        if (property.equals("SCHEDULEDSTARTTIME")) {
            return "A.STARTTIME";
        }
        if (property.equals("SCHEDULEDENDTIME")) {
            return "A.ENDTIME";
        }
        if (property.equals("PACKINGDEADLINE")) {
            return "A.PACKINGDEADLINE";
        }
        if (property.equals("LOADINGDOCK")) {
            return "A.LOADINGDOCK";
        }
        if (property.equals("PUTUPREPORTPERCUSTOMER")) {
            return "A.PUTUPREPORTPERCUSTOMER";
        }
        if (property.equals("PUTUPREPORTPERROUTE")) {
            return "A.PUTUPREPORTPERROUTE";
        }
        if (property.equals("PUTUPREPORTPERDEPOT")) {
            return "A.PUTUPREPORTPERDEPOT";
        }
        if (property.equals("PUTUPREPORTROUTESTOP")) {
            return "A.PUTUPREPORTROUTESTOP";
        }
        if (property.equals("PRINTSOILTICKET")) {
            return "A.PRINTSOILTICKET";
        }
        if (property.equals("PRINTORDERFORM")) {
            return "A.PRINTORDERFORM";
        }
        if (property.equals("BUNDLETAGSFLATW")) {
            return "A.BUNDLETAGSFLATW";
        }
        if (property.equals("BUNDLETAGSGARM")) {
            return "A.BUNDLETAGSGARM";
        }
        if (property.equals("ACTIVE")) {
            return "A.ACTIVE";
        }
        if (property.equals("DELIVERYSCHEMECODE")) {
            return "D.CODE";
        }
        if (property.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        }
        if (property.equals("routeListPrinted")) {
            return "ROUTECONTROL.ROUTELISTPRINTED";
        }
        if (property.equals("drivingDate")) {
            return "ROUTECONTROL.DRIVINGDATE";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("settlementstatus")) {
            return "ROUTECONTROL.SETTLEMENTSTATUS";
        }
        if (property.equals("route")) {
            return "ROUTECONTROL.ROUTE_ID";
        }
        if (property.equals("packingstatus")) {
            return "ROUTECONTROL.PACKINGSTATUS";
        }
        if (property.equals("invoicesGenerated")) {
            return "ROUTECONTROL.INVOICESGENERATED";
        }
        if (property.equals("routesettlementprinted")) {
            return "ROUTECONTROL.ROUTESETTLEMENTPRINTED";
        }
        if (property.equals("SORTBATCHDEFINITION")) {
            return "A.SORTBATCHDEFINITION_ID";
        }
        if (property.equals("COMMISSIONPAYABLEDRIVER")) {
            return "A.COMMISSIONPAYABLEDRIVER";
        }
        if (property.equals("SPAREROUTE")) {
            return "A.SPAREROUTE";
        }
        if (property.equals("AUTOSETTLE")) {
            return "A.AUTOMATICSETTLEMENT";
        }
        if (property.equals("SPLITPERPACKINGDEPT")) {
            return "A.SPLITPERPACKINGDEPT";
        }
        if (property.equals("DISTRICTCODE")) {
            return "DI.CODE";
        }
        if (property.equals("DISTRICTDESCRIPTION")) {
            return "DI.DESCRIPTION";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENUMBER")) {
            return "E.EMPLOYEENUMBER";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENAME")) {
            return "E.NAME";
        }
        if (property.equals("ACCOUNTMANAGERNUMBER")) {
            return "RM.EMPLOYEENUMBER";
        }
        if (property.equals("ACCOUNTMANAGERNAME")) {
            return "RM.NAME";
        }
        if (property.equals("sortBatchDefinitionNr")) {
            return "S.BATCHNUMBER";
        }
        if (property.equals("daynr")) {
            return "D.DAYNUMBER";
        }
        if (property.equals("sortbatchnr")) {
            return "S.BATCHNUMBER";
        }
        if (property.equals("PRINTTRANSPORTLABELS")) {
            return "A.PRINTTRANSPORTLABELS";
        }
        if (property.equals("COLOR")) {
            return "A.COLOR";
        }
        if (property.equals("TEXTCOLOR")) {
            return "A.TEXTCOLOR";
        }
        if (property.equals("AUTOMATIC_FINALIZATION")) {
            return "REI.AUTOMATICFINALIZATION";
        }
        // Any name not listed is rejected. This keeps free text out of the SQL built from these
        // columns.
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE locks the route row until the transaction ends, so the user and timestamp
        // read cannot change before the update.
        return "select systemuser_id, timestamp from ROUTE  where route_id = ? for update";
    }

    /**
     * This method returns the active routes of a plant, optionally restricted to a driving day and to the routes on which
     * the customer has a routestop that is active on the given date.
     *
     * @return Returns an ArrayList of routes with their depot, driver, truck and driving day, or null on error.
     */
    @Override
    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, Date date) throws ServerArchipelException {

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        //if date is null then we take today
        if (date == null) {
            // A null date means the stop must be active today. The date is used only when a
            // customer is given.
            date = new Date(System.currentTimeMillis());
        }

        try {
            con = Transaction.getConnection();

            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.Driver_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.Name, ROUTE.Truck_Id, TRUCK.CODE, TRUCK.Description, ROUTE.Drivingday_Id "
                    + "FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID left outer join TRUCK on ROUTE.Truck_Id = TRUCK.Truck_Id left outer join EMPLOYEE on ROUTE.Driver_Id = EMPLOYEE.Employee_Id "
                    + "WHERE ROUTE.PLANT_ID = ? and ROUTE.ACTIVE = ? ";


            //is the driving day specified?
            if (dayID != -1) {
                sqlStatement += " and ROUTE.Drivingday_Id = ? ";
            }

            //is the customer specified
            if (customerID != -1) {
                // TRUNC drops the time part of the active date, so a stop activated later on the
                // same day still counts. The inactive date is compared as stored and must be
                // strictly after the date.
                sqlStatement += " and EXISTS (select * from ROUTESTOP RS where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID and TRUNC(RS.Dateactive) <=? and RS.Dateinactive >? )";
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantID);
            // Only active routes are returned. The plant and active flag always take parameters 1
            // and 2, so the optional ones start at 3.
            stmt.setString(2, "Y");

            int index = 3;

            //is the driving day specified?
            if (dayID != -1) {
                stmt.setLong(index++, dayID);
            }

            if (customerID != -1) {
                stmt.setLong(index++, customerID);
                // The same date is bound twice, once for the active bound and once for the
                // inactive bound.
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);

            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));

                //depot
                long id = rs.getLong(4);
                // wasNull is checked right after getLong, because getLong returns 0 for a SQL
                // NULL.
                if (rs.wasNull()) {
                    route.setDepot(null);
                } else {
                    route.setDepot(new Depot(id));
                    route.getDepot().setCode(rs.getString(5));
                    route.getDepot().setDescription(rs.getString(6));
                }

                //driver
                id = rs.getLong(7);
                if (rs.wasNull()) {
                    route.setDriver(null);
                } else {
                    // The driver is created without its ID. Only the number and name are filled.
                    route.setDriver(new Employee());
                    route.getDriver().setEmployeeNumber(rs.getLong(8));
                    route.getDriver().setName(rs.getString(9));
                }

                //truck
                id = rs.getLong(10);
                if (rs.wasNull()) {
                    route.setTruck(null);
                } else {
                    route.setTruck(new Truck());
                    route.getTruck().setCode(rs.getString(11));
                    route.getTruck().setDescription(rs.getString(12));
                }

                route.setDrivingDay(new Day(rs.getLong(13)));
                // The day number is taken from the driving day ID, cast to a byte, so this relies
                // on day IDs being small day numbers.
                route.getDrivingDay().setDayNumber((byte) route.getDrivingDay().getID());

                al.add(route);
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Unlike the combo query, this method returns null on any error rather than a partial
            // list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }

    @Override
    public void setPlantID(long plantID) throws ServerArchipelException {
        setSessionVariable("plantID", plantID);
    }

    /**
     * This method returns the default business unit (BU) of the customers that appear on the route, together with the
     * plant this business unit belongs to. Only the first one found is returned.
     *
     * @param routeID
     * @return Returns the business unit, or null if none was found.
     */
    @Override
    public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {

            String sqlStatement = "select distinct bu.businessunit_id, p.plant_id, p.code, p.name \n"
                    + " from route r, routestop rs, customer c, businessunit bu, plant p \n"
                    + " where r.route_id = ? \n"
                    + "       and r.route_id = rs.route_id \n"
                    + "       and rs.customer_id = c.customer_id \n"
                    + "       and c.defaultbusinessunit_id = bu.businessunit_id \n"
                    + "       and bu.plant_id = p.plant_id ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);


            rs = stmt.executeQuery();
            // DISTINCT can still return several rows when customers on the route have different
            // business units. Only the first row, in unspecified order, is used.
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setPlant(new Plant(rs.getLong(2)));
                bu.getPlant().setCode(rs.getString(3));
                bu.getPlant().setName(rs.getString(4));
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }

    /**
     * This method returns the business unit (BU) to which the merchandise will be billed (invoice business unit) for a route/customer. This method
     * searches for all the customers that appear on the route. Only the first one found is returned.
     *
     * @param routeID
     * @return Returns the business unit with the plant it belongs to, or null if none was found.
     */
    @Override
    public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {

            String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description, p.plant_id, p.code, p.name \n"
                    + "from route r, routestop rs, customeractivities ca, businessunit bu, plant p \n"
                    + "where r.route_id = ? \n"
                    + "      and r.route_id = rs.route_id \n"
                    + "      and rs.customer_id = ca.customer_id \n"
                    + "      and ca.invoicebusinessunit_id = bu.businessunit_id \n"
                    + "      and bu.plant_id = p.plant_id ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);

            rs = stmt.executeQuery();
            // Only the first invoice business unit found is taken. With no ORDER BY, which one is
            // taken among several is not fixed.
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));

                bu.setPlant(new Plant(rs.getLong(4)));
                bu.getPlant().setCode(rs.getString(5));
                bu.getPlant().setName(rs.getString(6));
            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return bu;
    }
}
