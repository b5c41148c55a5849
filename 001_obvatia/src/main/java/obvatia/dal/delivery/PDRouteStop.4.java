package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.Reader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {

    private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;

    private IPDDialogFlexFields pdDialogFlexFields;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /*
     * (non-Javadoc)
     *
     * @see obvatia.dal.delivery.IPDRouteStop#getCollection(obvatia.util.SelectionCriteria)
     */
    @Override
    public ArrayList<RouteStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteStop> routeStops = null;
        try {

            boolean hasROUTESORTING = false;
            int ssROUTECODECHECK = 0;
            boolean addColumnRouteStopCode = false;

            hasROUTESORTING = this.systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
            try {
                ssROUTECODECHECK = this.systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
                // The route stop code column is selected only when the route sorting module is
                // present and ROUTECODECHECK equals 2. If the setting cannot be read, the column
                // stays off and the query still runs.
                addColumnRouteStopCode = hasROUTESORTING && (ssROUTECODECHECK == 2);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            boolean loadInfoForMaps = false;
            SelectionCriteria.ConditionObject condition = null;
            if (sc != null) {
                condition = sc.getConditionForField("CollectionForMaps");
            }
            if (condition != null) {
                loadInfoForMaps = ((Boolean) condition.value).booleanValue();
                // The condition is removed so that getSQLWhere does not try to turn it into a
                // column filter. The same applies to ONLYACTIVE below.
                sc.removeCondition(condition);
            }

            String sqlStatement = getSqlSelectAll(addColumnRouteStopCode, loadInfoForMaps);

            boolean onlyActive = false;
            condition = sc.getConditionForField("ONLYACTIVE");
            if (condition != null) {
                onlyActive = ((Boolean) condition.value).booleanValue();
                sc.removeCondition(condition);
            }

            String sqlWhere = getSQLWhere(sc);
            if (onlyActive) {
                // The ONLYACTIVE fragment carries one date placeholder. It must be appended before
                // the " AND " where-clause so that its date is bound first, at index 1, ahead of
                // the selection-criteria variables.
                sqlStatement = sqlStatement.concat(getDBColumnByProperty("ONLYACTIVE"));
            }
            if (null != sqlWhere) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // The bind order must follow the order in which the fragments were appended. Today's
            // date goes first, then doDBindVariables continues from the next index.
            if (onlyActive) {
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }
            if (null != sqlWhere) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size is only a capacity hint. The list still grows for any number of rows.
            routeStops = new ArrayList<RouteStop>(rs.getFetchSize());

            RouteStop routeStop = null;
            int idx = 0;
            while (rs.next()) {
                // Column positions are read strictly in the order produced by getSqlSelectAll.
                // Every branch below either reads a column or skips its index, so that later reads
                // stay aligned.
                idx = 1;
                long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                long cpID = rs.getLong(idx++);
                // A zero ID from getLong (SQL NULL or 0) means no contact person, so the object is
                // left null. The later reads then skip the matching columns.
                routeStop.setContactPerson(cpID == 0 ? null : new ContactPerson(cpID));
                long dpID = rs.getLong(idx++);
                routeStop.setDeliveryPoint(dpID == 0 ? null : new DeliveryPoint(dpID));
                routeStop.setSoilTickets(rs.getInt(idx++));

                Reader routeListInstructions = rs.getCharacterStream(idx++);
                String instructionsText = getStrFromReader(routeListInstructions);
                if (instructionsText == null) {
                    routeStop.sethasRoutListInstructions(false);
                } else {
                    // Instructions count as present only when the text is non-empty. The date
                    // window check further down can still switch the flag off.
                    routeStop.sethasRoutListInstructions(("".equals(instructionsText)) ? false : true);
                }

                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));

                routeStop.setSystemUserID(rs.getLong(idx++));
                routeStop.setTimestamp(rs.getTimestamp(idx++));
                routeStop.setStopType(rs.getInt(idx++));

                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(idx++));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                routeStop.getCustomer().setNumber(rs.getLong(idx++));
                routeStop.getCustomer().setName(rs.getString(idx++));
                routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));

                if (routeStop.getDeliveryPoint() != null) {
                    routeStop.getDeliveryPoint().setCode(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setSortAddress(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                }

                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
                    routeStop.getContactPerson().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                routeStop.getRoute().setPlant(new Plant(rs.getLong(idx++)));
                routeStop.getRoute().getPlant().setCode(rs.getString(idx++));
                routeStop.getRoute().getPlant().setName(rs.getString(idx++));
                routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
                routeStop.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                routeStop.getCustomer().setSearchName(rs.getString(idx++));
                routeStop.setTravelMinutes(rs.getInt(idx++));
                routeStop.setServiceMinutes(rs.getInt(idx++));
                routeStop.getRoute().setStartTime(rs.getTime(idx++));
                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));

                long idSortBatchDefinition = rs.getLong(idx++);
                if (idSortBatchDefinition != 0L) {
                    SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(idSortBatchDefinition);
                    genericLoadInfo(sortBatchDefinition);
                    routeStop.setSpecificSortBatchDefinition(sortBatchDefinition);
                } else {
                    routeStop.setSpecificSortBatchDefinition(null);
                }

                routeStop.setExpectedSortPercentage(rs.getInt(idx++));
                routeStop.getCustomer().setInscanBasedForecast("Y".equals(rs.getString(idx++)));

                // The driving day ID is narrowed to int for this lookup. Passing the stop ID
                // limits the maximum frequency scheme to this stop's customer and day.
                routeStop.setMaxFreqDeliveryScheme(this.pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(routeStop.getCustomer().getID(), (int) routeStop.getRoute().getDrivingDay().getID(), id));

                // The opening-hour load uses the route's driving day. A failure there is ignored,
                // which leaves DPOpenHours unset. The four delivery address columns are read
                // afterwards either way.
                if (routeStop.getDeliveryPoint() != null) {
                    try {
                        DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                        dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
                        dpoh.setDay(routeStop.getRoute().getDrivingDay());
                        genericLoad(dpoh);
                        // 'U' marks the loaded opening hours as an existing record rather than a
                        // new one.
                        dpoh.setDbFlag('U');
                        routeStop.setDPOpenHours(dpoh);
                    } catch (Exception ex) {
                    }
                    long deliveryAddressID = rs.getLong(idx++);
                    routeStop.getDeliveryPoint().setDeliveryAddress(new Address(deliveryAddressID));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }

                routeStop.setContainerNumber(rs.getString(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));
                routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(idx++));
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));

                // Instructions outside their start/end window are treated as absent for today. For
                // example, a start date of tomorrow clears the flag even when the text exists.
                Date currentDate = new Date(System.currentTimeMillis());
                if (routeStop.getInstructionsStartDate().after(currentDate) || routeStop.getInstructionsEndDate().before(currentDate))
                    routeStop.sethasRoutListInstructions(false);

                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setActive("Y".equals(rs.getString(idx++)));
                } else {
                    idx++;
                }

                // Only the value 1 means the stop has a delivery stop. Any other value, including
                // NULL read as 0, means false.
                routeStop.setHasDeliveryStop(rs.getInt(idx++) == 1 ? true : false);
                routeStop.setSortSequence(rs.getShort(idx++));

                // This column exists only when getSqlSelectAll was called with
                // addColumnRouteStopCode. The two flags must match or every later index shifts.
                if (addColumnRouteStopCode)
                    routeStop.setRouteStopCode(rs.getString(idx++));

                // The map columns come last in the select. fillExtraInfoForMaps returns the next
                // free index.
                if (loadInfoForMaps)
                    idx = fillExtraInfoForMaps(rs, routeStop, idx);

                routeStops.add(routeStop);
            }

            // Flex fields are loaded in one pass for the whole list after all rows are read.
            if (hasFlexFields() && !routeStops.isEmpty())
                this.pdDialogFlexFields.loadFlexFieldsForRouteStops(routeStops);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            // On error, the stops collected so far are returned, or null if the failure came
            // before the list was created.
            return routeStops;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routeStops;
    }

    private boolean hasFlexFields() {
        return this.systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS);
    }

    /**
     * Reads start/end time, depot ID and plant address ID from idxGiven onward, and returns the
     * index after the last column read.
     */
    private int fillExtraInfoForMaps(ResultSet rs, RouteStop routeStop, final int idxGiven) throws SQLException, ServerArchipelException {
        int idx = idxGiven;

        routeStop.getRoute().setStartTime(rs.getTime(idx++));
        routeStop.getRoute().setEndTime(rs.getTime(idx++));
        final long depotID = rs.getLong(idx++);
        // wasNull separates SQL NULL from a real ID, so a depot or address is attached only when
        // the column had a value.
        if (!rs.wasNull()) {
            routeStop.getRoute().setDepot(new Depot(depotID));
            genericLoadInfo(routeStop.getRoute().getDepot());
        }
        final long addressID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            routeStop.getRoute().getPlant().setAddress(new Address(addressID));
            genericLoadInfo(routeStop.getRoute().getPlant().getAddress());
        }

        return idx;
    }

    /*
     * (non-Javadoc)
     *
     * @see obvatia.dal.delivery.IPDRouteStop#getMaxSequenceNumber(obvatia.bl.PersistentObject)
     */
    @Override
    public int getMaxSequenceNumber(PersistentObject po) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int seqNo = 0;
        try {
            // max over a route without stops yields NULL, which getInt turns into 0. The first
            // stop number is then derived from 0.
            String sqlStatement = "select max(STOPNUMBER) from ROUTESTOP where ROUTE_ID = " + ((RouteStop) po).getRoute().getID();
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            }
            seqNo = rs.getInt(1);
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception ex) {
            // errors are ignored; the value read so far (default 0) is returned
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            }
        }
        return seqNo;
    }

    /*
     * (non-Javadoc)
     *
     * @see obvatia.dal.delivery.IPDRouteStop# getRouteStopForCustomerForDate(long, java.sql.Date,long,long)
     */
    @Override
    public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select ROUTESTOP_ID, EMPLOYEE.EMPLOYEENUMBER, TRUCK.CODE from ROUTESTOP, DAY,  " + " ROUTE left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID   " + " left outer join TRUCK on ROUTE.TRUCK_ID = TRUCK.TRUCK_ID and ROUTE.PLANT_ID = TRUCK.PLANT_ID" + " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTE.DRIVINGDAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ? and ROUTESTOP.CUSTOMER_ID = ? AND TRUNC(ROUTESTOP.DATEACTIVE) <= ? AND "
                        + " TRUNC(ROUTESTOP.DATEINACTIVE) > ? ";

                // deliveryPointID -1 means no filter, a value of 0 or more means that exact
                // delivery point, and -2 means only stops without a delivery point (NULL or 0).
                // Other negative values also add no filter.
                if (deliveryPointID != -1L)
                    if (deliveryPointID >= 0)
                        sqlStatement += " and ROUTESTOP.DELIVERYPOINT_ID = ? ";
                    else if (deliveryPointID == -2L)
                        sqlStatement += " and nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 ";

                if (processBuID > 0)
                    sqlStatement += " and route.plant_id = ( select bup.plant_id  " + "from businessunit bup " + "where bup.businessunit_id = ? )  ";

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // The day number of the date is bound first, then the customer, then the same date
                // twice for the active/inactive bounds. Optional binds follow in the order their
                // clauses were appended.
                stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(date));
                stmt.setLong(idx++, customerID);
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);

                // This only binds when the exact-match clause was added. The -2 clause has no
                // placeholder.
                if (deliveryPointID >= 0)
                    stmt.setLong(idx++, deliveryPointID);

                if (processBuID > 0)
                    stmt.setLong(idx++, processBuID);

                rs = stmt.executeQuery();
                if (!rs.next()) {
                    return null;
                } else {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    // load fills the route. The driver number and truck code from the outer joins
                    // are set only when the loaded route has a driver or truck.
                    load(routeStop);
                    if (routeStop.getRoute() != null && routeStop.getRoute().getDriver() != null)
                        routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(2));
                    if (routeStop.getRoute() != null && routeStop.getRoute().getTruck() != null)
                        routeStop.getRoute().getTruck().setCode(rs.getString(3));
                    return routeStop;
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.delivery.IPDRouteStop# getFirstRouteStopForCustomer(long, java.sql.Date)
     */
    @Override
    public RouteStop getFirstRouteStopForCustomer(long customerID, Date statdate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Column 10 is a constant placeholder that is never read. Indexes 11 to 14 follow it.
            String sqlStatement = "select r.routestop_id, r.route_id, r.stopnumber, r.customer_id, " + "r.contactperson_id, r.deliverypoint_id, r.systemuser_id, " + "r.soiltickets, r.timestamp, ' ', r.returnroute_id, "
                    + "t.drivingday_id, t.routenumber, r.STOPTYPE " + "from routestop r, route t " + " where r.customer_id = ? and r.route_id = t.route_id ";

            if (statdate != null)
                sqlStatement += "and r.dateactive<=? and r.dateinactive>? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            if (statdate != null) {
                stmt.setDate(2, statdate);
                stmt.setDate(3, statdate);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            } else {

                RouteStop routeStop = new RouteStop(rs.getLong(1));
                Route route = new Route(rs.getLong(2));
                routeStop.setRoute(route);
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setCustomer(new Customer(rs.getLong(4)));
                // Contact person and delivery point are always created here, even for ID 0. Unlike
                // getCollection, null is never used.
                routeStop.setContactPerson(new ContactPerson(rs.getLong(5)));
                routeStop.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
                routeStop.setSystemUserID(rs.getLong(7));
                routeStop.setSoilTickets(rs.getInt(8));
                routeStop.setTimestamp(rs.getTimestamp(9));
                routeStop.setReturnRoute(new Route(rs.getLong(11)));
                route.setDrivingDay(new Day(rs.getLong(12)));
                route.setRouteNumber(rs.getInt(13));
                routeStop.setStopType(rs.getInt(14));
                return routeStop;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.delivery.IPDRouteStop#getRouteStopsAtCustomersToInvoiceForDirectUS(obvatia.bl.billing.RouteControl, java.sql.Date, obvatia.bl.plant.BusinessUnit, obvatia.bl.billing.InvoiceFrequency, boolean)
     */
    @Override
    public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoiceForDirectUS(RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU,
            InvoiceFrequency invoiceFrequency, boolean sortAsc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCDD = null;
        PreparedStatement stmtSTOP = null;
        ResultSet rs = null;
        ResultSet rsCDD = null;
        ResultSet rsSTOP = null;
        boolean hasTradeModule = this.systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);

        try {
            try {

                // customer_id, day number
                stmtCDD = con.prepareStatement("select count(*)                              from CUSTOMERDELIVERYDAY, DAY                             where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ?                              and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID                              and DAY.DAYNUMBER = ? ");

                // idStop
                stmtSTOP = con.prepareStatement("select ORIGINALDRIVINGDATE                              from STOP, ROUTECONTROL                             where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID                               and MOVEDTOSTOP_ID = ? ");

                Date stopRefDate = null;
                // The placeholder order of this statement depends on hasTradeModule. The binds
                // below must follow it exactly: BU, optional trade block, route control, invoice
                // frequency, then the trade block again.
                String sqlStatement = getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement(sortAsc, hasTradeModule);
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;

                stmt.setLong(idx++, invoiceBU.getID());

				long statusID = 0l;
				if( hasTradeModule )
				{
					// The same status and business-unit values are bound in both trade blocks, so
					// the lookup is done once.
					statusID = this.appServerCache.getStatusID("PN", "30", getSession().getLocale());
                    stmt.setInt(idx++, 11);
                    stmt.setLong(idx++, statusID);
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    stmt.setInt(idx++, 0);
				}

                stmt.setLong(idx++, routeControl.getID());
                stmt.setLong(idx++, invoiceFrequency.getID());

				if( hasTradeModule )
				{
                    stmt.setInt(idx++, 11);
                    stmt.setLong(idx++, statusID);
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    stmt.setInt(idx++, 0);
				}

                rs = stmt.executeQuery();
                ArrayList<RouteStop> routeStops = new ArrayList<RouteStop>(rs.getFetchSize());
                while (rs.next()) {
                    // The reference date starts as the invoice date for each row and is overridden
                    // only for moved stops.
                    stopRefDate = invoiceDate;

                    long stopStatus = rs.getLong(1);
                    long customerID = rs.getLong(2);
                    long stopID = rs.getLong(3);

                    // Status 3 stops use the original driving date of the stop they were moved to.
                    // If no row is found, the invoice date stays.
                    if (stopStatus == 3L) {
                        stmtSTOP.clearParameters();
                        stmtSTOP.setLong(1, stopID);
                        rsSTOP = stmtSTOP.executeQuery();
                        if (rsSTOP.next()) {
                            stopRefDate = rsSTOP.getDate(1);
                        }
                    }

                    // stmtCDD and stmtSTOP are prepared once outside the loop and reused for every
                    // row after their parameters are cleared.
                    stmtCDD.clearParameters();
                    stmtCDD.setLong(1, customerID);
                    stmtCDD.setLong(2, ABSDateUtils.getABSDayOfWeek(stopRefDate));
                    // only customers with a delivery day on this weekday
                    // or with a sales note on the route control
                    rsCDD = stmtCDD.executeQuery();
                    // A customer qualifies with at least one delivery day on the reference
                    // weekday, or with a sales note on the route control, even without a delivery
                    // day.
                    if ((rsCDD.next() && rsCDD.getLong(1) > 0 && !rsCDD.wasNull()) || routeControl.hasSalesNote(customerID)) {

                        // skip customers already invoiced on this date
                        if (!isCustomerAlreadyInvoicedOnDate(con, customerID, stopRefDate))
                            routeStops.add(extractRouteStopFromResultSet(rs, stopID, routeControl, customerID, hasTradeModule));
                    }

                }

                return routeStops;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                // Any failure returns an empty list, so callers cannot tell an error apart from no
                // stops to invoice.
                return new ArrayList<RouteStop>();
            }

        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rsCDD, stmtCDD);
            DbUtils.close(rsSTOP, stmtSTOP);
        }
    }

}
