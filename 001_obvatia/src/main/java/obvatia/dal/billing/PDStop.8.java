package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {
    @Override
    public ArrayList getStopsForVisits(final SelectionCriteria criteria,
            final StandardDelivery sd, final Customer customer, final long stopId) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList stops = new ArrayList();
        Stop stop = null;
        boolean loadInfoForOneStop = false;
        // A positive stopId loads that one stop by id and ignores sd and customer. Otherwise sd
        // and customer must be non-null, because they are dereferenced when binding.
        if (stopId > 0) {
            loadInfoForOneStop = true;
        }
        int filterForWeekNumberOfDrivingDate = -1;
        SelectionCriteria.ConditionObject co = null;
        if (criteria != null) {
            // The week number is removed from the criteria and added as its own clause with
            // getweeknumber, so the generic where-builder never sees it.
            co = criteria.getConditionForField("weekNumberOfDrivingDate");
        }
        if (co != null) {
            filterForWeekNumberOfDrivingDate = ((Integer) co.value).intValue();
            criteria.removeCondition(co);
        }
        try {
            String sqlStatement =
                "       select A.stop_id, A.stopnumber, \n" +
                                    "       A.arrivaltime, A.status,\n" +
                                    "       A.departuretime, A.travelminutes, A.visitminutes,\n" +
                                    "       A.routelistinstructions, A.chargedeliveryfee, A.containerno,\n" +
                                    "       A.soilcountstartdate, A.inscanstartdate, A.timestamp, A.systemuser_id,\n" +
                    // RouteControl
                                    "       rc.routecontrol_id, rc.drivingdate, \n" +
                    // Route
                                    "       r.route_id, r.routenumber, r.description, r.drivingday_id, " +
                    // Day
                                    "       (select day_desc.code from day_desc where day_desc.DAY_ID = day.DAY_ID\n" +
                                    "           and LANGUAGE_ID = ?), " +
                    // ProofOfVisitHistory
                                    "       povh.proofofvisithistory_id, povh.visitdatetime, povh.barcode, povh.scanned,\n" +
                    // hasContact
                                    "       (select min(c.contact_id) from contact c where c.stop_id = A.stop_id),\n" +
                    // Employee
                                    "       emp.employee_id, emp.employeenumber, emp.name,\n" +
                                    "       A.reasoncode_id, " +
                                    getCFsDescriptionSubSelect("REASONCODE.REASONCODE_ID", "reasoncode") +
                                    "       , r.active " +
                                    "  from stop A " +
                                    " left outer join proofofvisithistory povh on A.stop_id = povh.stop_id \n";
            // In customer mode the distribution point is a join condition, not a WHERE filter.
            // Stops without a matching proof-of-visit row are still returned, with that row empty.
            if (!loadInfoForOneStop)
                sqlStatement += "  and povh.distributionpoint_link_id = ? \n";
            sqlStatement +=
                    "  left outer join reasoncode on A.reasoncode_id = reasoncode.reasoncode_id\n" +
                    "  left outer join Deliverypoint dp on dp.deliverypoint_id =\n" +
                                    "                                      A.deliverypoint_id," +
            // Route
                                    "   route r, " +
            // RouteControl
                                    "routecontrol rc, " +
            // Day
                                    "day, \n" +
                    // DUMMY table for drivernumber calculation
                                    " (select rc2.routecontrol_ID, " +
                                    "              coalesce(" +
                                    "(select e.employee_id from employee e where e.plant_id = rc2.plant_id and e.employeenumber=rc2.drivernumber), " +
                                    "                       (select min(e.employee_id) from employee e where e.employeenumber=rc2.drivernumber), " +
                                    "                       (select r.driver_id from route r where r.route_id=rc2.route_id)) emp_id " +
                                    "       from routecontrol rc2 " +
                                    "      ) x " +
            // Employee
                                    "left outer join employee emp on x.emp_id = emp.employee_id " +
                                    " where A.status in (0, 3, 4) \n" +
                                    "   and A.routecontrol_id = rc.routecontrol_id \n" +
                                    "   and rc.route_id = r.route_id \n" +
                                    "    and x.routecontrol_id = rc.routecontrol_id ";
            // end DUMMY
            if (!loadInfoForOneStop)
                sqlStatement +=
                        " and A.customer_link_id = ? \n" +
                        " and ( nvl(A.deliverypoint_id, 0) = 0 " +
                        "or A.deliverypoint_id = ? ) \n";
            else
                sqlStatement += " and A.Stop_Id = ? \n";
            sqlStatement +=
                    " and r.DRIVINGDAY_ID = day.DAY_ID  \n ";
            final String sqlWhere = getSQLWhere(criteria);
            if (sqlWhere != null)
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            // The value is joined into the SQL as text. Only -1, the default when no condition is
            // present, disables the filter.
            if (filterForWeekNumberOfDrivingDate > -1) {
                sqlStatement = sqlStatement.concat(" AND getweeknumber(rc.drivingdate)= " +
                        filterForWeekNumberOfDrivingDate);
            }
            sqlStatement = sqlStatement.concat(" order by " + "rc.drivingdate" +
                            ", r.routenumber" +
                            ", r.description "
            );
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID()); // day_desc.LANGUAGE_ID
            // The first parameter is the language of the day_desc sub-select. The second belongs
            // to the description sub-select from getCFsDescriptionSubSelect, which is placed
            // before any other '?' in the text.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            // Bind order must follow the order of '?' in the SQL: distribution point in the join,
            // then customer, then delivery point. With a single stop, only the stop id is bound.
            if (!loadInfoForOneStop) {
                stmt.setLong(index++, sd.getDistributionPoint().getID()); // povh.distributionpoint_link_id =
                stmt.setLong(index++, customer.getID()); // A.customer_link_id
                stmt.setLong(index++, sd.getDistributionPoint().getDeliveryPoint().getID()); // A.deliverypoint_id
            } else
                stmt.setLong(index++, stopId);
            if (sqlWhere != null)
                doBindVariables(index, stmt, criteria);
            rs = stmt.executeQuery();
            while (rs.next()) {
                stop = new Stop();
                stop.setID(rs.getLong(1));
                stop.setStopNumber(rs.getInt(2));
                stop.setArrivalTime(rs.getTime(3));
                stop.setStatus(rs.getInt(4));
                stop.setDepartureTime(rs.getTime(5));
                stop.setTravelMinutes(rs.getInt(6));
                stop.setVisitMinutes(rs.getInt(7));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(8)));
                stop.setDeliveryFee(rs.getInt(9));
                stop.setContainerNumber(rs.getString(10));
                stop.setSoilCountStartDate(rs.getTimestamp(11));
                stop.setInscanStartDate(rs.getTimestamp(12));
                stop.setTimestamp(rs.getTimestamp(13));
                stop.setSystemUserID(rs.getLong(14));
                stop.setRouteControl(new RouteControl(rs.getLong(15)));
                stop.getRouteControl().setDrivingDate(rs.getDate(16));
                stop.getRouteControl().setRoute(new Route(rs.getLong(17)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(18));
                stop.getRouteControl().getRoute().setDescription(rs.getString(19));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(20)));
                stop.getRouteControl().getRoute().getDrivingDay().addDescription(new DescriptionObject('X',
                        getSession().getCurrentLanguage(), rs.getString(21)));
                // Columns 22-25 are the proof-of-visit fields. When no proof-of-visit row joined,
                // the index jumps to 26, so the later reads stay aligned whichever branch runs.
                int idx = 22;
                long povh_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setProofOfVisitHistory(new ProofOfVisitHistory(povh_id));
                    stop.getProofOfVisitHistory().setVisitDateTime(rs.getTimestamp(idx++));
                    stop.getProofOfVisitHistory().setBarcode(rs.getString(idx++));
                    stop.getProofOfVisitHistory().setScanned("Y".equals(rs.getString(idx++)));
                } else {
                    stop.setProofOfVisitHistory(null);
                    idx = 26;
                }
                long hasContact_id = rs.getLong(idx++);
                if (!rs.wasNull())
                    stop.setHasContact(true);
                else
                    stop.setHasContact(false);
                long emp_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.getRouteControl().setDriver(new Employee(emp_id));
                    stop.getRouteControl().getDriver().setEmployeeNumber(rs.getLong(idx++));
                    stop.getRouteControl().getDriver().setName(rs.getString(idx++));
                } else {
                    stop.getRouteControl().getRoute().setDriver(null);
                    // Skips the employee number and name columns so the reason code id is read
                    // from its own column. No driver is set on the route control in this branch.
                    idx += 2;
                }
                long reasonCode_id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setReasonCode(new ReasonCode(reasonCode_id));
                    stop.getReasonCode().addDescription(new DescriptionObject('X',
                            getSession().getCurrentLanguage(), rs.getString(idx++)));
                } else {
                    stop.setReasonCode(null);
                    // Skips the reason code description column so the final read still hits
                    // r.active.
                    idx++;
                }
                stop.getRouteControl().getRoute().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * Same as the full overload, with the distribution point filter turned on.
     */
    @Override
    public ArrayList getStatusFromStopsForDateField(final long distributionPointID,
            final long customerIDOfDistribPoint, final int year, final long processingBusinessUnitID)
            throws ServerArchipelException {
        return getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, false,
                processingBusinessUnitID);
    }

    @Override
    public ArrayList getStatusFromStopsForDateField(final long distributionPointID,
            final long customerIDOfDistribPoint, final int year, final boolean checkStopsWihtoutDistributionPoint,
            final long processingBusinessUnitID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList stops = new ArrayList();
        try {
            String sqlStatement = "  select rc.routecontrol_id, rc.drivingdate, rc.originaldrivingdate, " +
                                    "s.stop_id, s.status, " +
                                    "s.routestop_id, " +
                                    "rs.Dateactive," +
                                    "rs.Dateinactive " +
                    //Stop
                                    "  from stop s " +
                                    " left outer join routestop rs on s.routestop_id = rs.routestop_id, " +
                    //Route Control
                                    " routecontrol rc ";
            // With the flag set, the distribution point table and its delivery point filter are
            // left out, and only customer, year and plant limit the stops.
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += ", distributionpoint dp ";
            sqlStatement += " " +
                            " where " +
                            "  s.routecontrol_id = rc.routecontrol_id ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement +=
                        "  and dp.distributionpoint_id = ? ";
            // The year filter and the window from 31 days before today apply together. For
            // example, year 2023 asked for today returns only the driving dates from a month ago
            // onward that fall in 2023.
            sqlStatement +=
                            "  and rc.drivingdate >= (trunc(sysdate) - 31) " +
                            "  and year(rc.drivingdate) = ? " +
                            "  and s.customer_link_id = ? ";
            if (!checkStopsWihtoutDistributionPoint)
                sqlStatement += "                                            and (  nvl(s.deliverypoint_id, 0) = 0" +
                                "                                               or\n" +
                                "                                              s.deliverypoint_id = dp.deliverypoint_id" +
                                "                                             ) ";
            sqlStatement += " and rc.plant_id = ? ";
            sqlStatement += " order by rc.drivingdate, s.status ";
            // within a day, stops with status 1 or 2 sort first
            if (checkStopsWihtoutDistributionPoint)
                sqlStatement += ", decode (s.status,1, 999," +
                                "2, 999, s.status) desc";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (!checkStopsWihtoutDistributionPoint)
                stmt.setLong(index++, distributionPointID); // dp.
            // DISTRIBUTIONPOINT_ID
            stmt.setInt(index++, year); // year(rc.DRIVINGDATE)
            stmt.setLong(index++, customerIDOfDistribPoint); // s.customer_link_id
            // A positive business unit id chooses the plant bound to rc.plant_id. Otherwise the
            // plant of the session's business unit is used.
            if (processingBusinessUnitID > 0)
                stmt.setLong(index++, processingBusinessUnitID);
            else
                stmt.setLong(index++, getSession().getCurrentBusinessUnit().getPlant().getID());// rc.PLANT_ID
            rs = stmt.executeQuery();
            RouteControl rc = null;
            Stop stop = null;
            while (rs.next()) {
                // Route Control
                int idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                java.sql.Date drivingDate = rs.getDate(idx++);
                rc.setDrivingDate(drivingDate);
                rc.setOriginalDrivingDate(rs.getDate(idx++));
                // Stop
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(rc);
                stop.setStatus(rs.getInt(idx++));
                long id = rs.getLong(idx++);
                // Active and inactive dates are read only when a route stop is linked. The route
                // stop is kept only if the driving date is on or after the active date and before
                // the inactive date.
                if (!rs.wasNull()) {
                    java.util.Date activeDate = rs.getDate(idx++);
                    java.util.Date inactiveDate = rs.getDate(idx++);
                    if (ABSDateUtils.compareSQLDates(drivingDate, activeDate) >= 0 && ABSDateUtils
                            .compareSQLDates(drivingDate, inactiveDate) < 0) {
                        stop.setRouteStop(new RouteStop(id));
                    } else
                        stop.setRouteStop(null);
                } else
                    stop.setRouteStop(null);
                stops.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return stops;
    }

    /**
     * The result is null only if the first query fails before the list is created. Otherwise a
     * list is always returned, possibly empty.
     */
    @Override
    public ArrayList getStopsForPendingDeliveries(final Date deliveryDate, final long customer_ID,
            final long deliveryPoint_ID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allStops = null;
        Stop stop = null;
        try {
            String sqlStatement = "select distinct(s.stopnumber)," + "s.status" +
                    " from routecontrol " +
                    "rc, stop s\n" +
                    " where s.routecontrol_id = rc.routecontrol_id and s." +
                    "customer_link_id = ? \n" +
                    "  and rc.drivingdate = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_ID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            allStops = new ArrayList();
            while (rs.next()) {
                stop = new Stop();
                stop.setStopNumber(rs.getInt(1));
                stop.setStatus(rs.getInt(2));
                allStops.add(stop);
            }
            // When nothing is planned for that date, stop numbers are taken from the standing
            // route stops for the date's weekday. These rows have no status set.
            if (allStops.isEmpty()) {
                // The first statement is closed before stmt is reassigned, so only the second is
                // left for the finally block.
                DbUtils.close(stmt); // the connection is reused for the second query
                sqlStatement = "select distinct(s.stopnumber) \n" +
                        "   from routestop rs, route r, stop s\n" +
                        "     where rs.route_id = r.route_id \n" +
                        "       and r.drivingday_id = ? \n" +
                        "       and rs.customer_id = ?  \n" +
                        "       and ((nvl(s.deliverypoint_id, 0) = 0) or " +
                        "(s.deliverypoint_id = ?))\n" +
                        "       and s.routestop_id = rs.routestop_id  ";
                stmt = con.prepareStatement(sqlStatement);
                // The weekday number from getABSDayOfWeek must match the drivingday_id values of
                // the route table.
                stmt.setInt(1, ABSDateUtils.getABSDayOfWeek(deliveryDate));
                stmt.setLong(2, customer_ID);
                stmt.setLong(3, deliveryPoint_ID);
                rs = stmt.executeQuery();
                allStops = new ArrayList();
                while (rs.next()) {
                    stop = new Stop();
                    stop.setStopNumber(rs.getInt(1));
                    allStops.add(stop);
                }
            }
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allStops;
    }

    @Override
    public void unlinkFromStop(final long stopID, final String tableName) throws ServerArchipelException {
        final ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        unlinkFromStop(stopList, tableName);
    }

    /**
     * tableName is joined into the UPDATE as text. Every row in it that points to one of the stops
     * gets its STOP_ID cleared and is stamped with the current user and time.
     */
    @Override
    public void unlinkFromStop(final ArrayList stopList, final String tableName) throws ServerArchipelException {
        // An empty or null list returns early, which avoids building an empty IN list that the SQL
        // would reject.
        if (stopList == null || stopList.isEmpty())
            return;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            final String sqlStatement = " UPDATE " + tableName + "    SET STOP_ID = NULL, " +
                    "        SYSTEMUSER_ID = ?, " +
                    "        TIMESTAMP = ? " +
                    "  WHERE STOP_ID in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            // Stop ids start at parameter 3, after the user and timestamp parameters.
            for (int i = 0; i < stopList.size(); i++)
                stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
            rs = stmt.executeQuery();
        } catch (final Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getStopsForLinkOrdersToRouteControl(final ArrayList routeControlIds) throws
            ServerArchipelException {
        // Unlike the other finders, a null or empty input gives null, not an empty list.
        if (routeControlIds == null || routeControlIds.isEmpty())
            return null;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList data = new ArrayList();
        try {
            // Above 900 ids, the ids are written as report parameters and joined, rather than
            // placed in an IN list, so the list stays under the database's limit on IN-list
            // entries.
            final boolean useTempTable = routeControlIds.size() > 900;
            String sqlIn = "";
            long reportParamID = -1L;
            if (useTempTable) {
                final List<ReportParam> params = new ArrayList<ReportParam>();
                ReportParam rp = null;
                for (final Iterator it=routeControlIds.iterator();it.hasNext();) {
                    rp = new ReportParam(((Long) it.next()).longValue());
                    params.add(rp);
                }
                if (!params.isEmpty())
                    reportParamID = Main.getBean(ReportParamCreator.class).createReportParams(params);
            } else {
                final StringBuilder sb = new StringBuilder("");
                // Ids are written into the SQL as literals, comma-separated. For example, [5, 7]
                // gives "5, 7 ".
                for (int i = 0; i < routeControlIds.size(); i++)
                    sb.append(((Long) routeControlIds.get(i)).longValue() +
                            ((i < routeControlIds.size() - 1) ? ", " : " "));
                sqlIn += sb.toString();
            }
            final String sqlStatement = "select rc.routecontrol_id, " +
                    "rc.drivingdate, \n" +
                    "       rc.route_id, " +
                    "r.routenumber, " +
                    "r.description, \n" +
                    "       st.stop_id, " +
                    "st.stopnumber, " +
                    "st.status, \n" +
                    "       st.customer_link_id, " +
                    "c.customernumber, " +
                    "c.name, \n" +
                    "       st.routestop_id, " +
                    "st.deliverypoint_id\n" +
                    "from routecontrol rc, route r, \n" +
                    "     stop st     " +
                    " , customer_link c \n" +
                    (useTempTable ? ", REPORTPARAM RP " : "") +
                    "where rc.route_id = r.route_id \n" +
                    "      and rc.routecontrol_id = st.routecontrol_id \n" +
                    "      and st.customer_link_id = c.customer_id \n" +
                    (useTempTable ? " AND RC.ROUTECONTROL_ID = RP.NUMBER_VALUE AND " +
                            "RP.REPORTPARAM_ID = ? " : " and rc.routecontrol_id in (" + sqlIn + ") ") +
                    "\n      and st.status in (0, 3) \n" +
                    "order by rc.drivingdate, " +
                    "r.routenumber, " +
                    "st.stopnumber, " +
                    "c.customernumber ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if (useTempTable)
                stmt.setLong(idx++, reportParamID);
            long id = -1;
            rs = stmt.executeQuery();
            Stop s = null;
            RouteControl rc = null;
            while (rs.next()) {
                idx = 1;
                rc = new RouteControl(rs.getLong(idx++));
                rc.setDrivingDate(rs.getDate(idx++));
                rc.setRoute(new Route(rs.getLong(idx++)));
                rc.getRoute().setRouteNumber(rs.getInt(idx++));
                rc.getRoute().setDescription(rs.getString(idx++));
                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setStatus(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                s.getCustomer().setNumber(rs.getLong(idx++));
                s.getCustomer().setName(rs.getString(idx++));
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    s.setRouteStop(new RouteStop(id));
                else
                    s.setRouteStop(null);
                id = rs.getLong(idx++);
                if (!rs.wasNull())
                    s.setDeliveryPoint(new DeliveryPoint(id));
                else
                    s.setDeliveryPoint(null);
                s.setRouteControl(rc);
                data.add(s);
            }
            // The temporary parameter rows are removed only after a successful read. The catch
            // handles only SQLException.
            if (useTempTable)
                genericRemove(reportParamID, ReportParam.class);
        } catch (final SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }
}
