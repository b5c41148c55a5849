package obvatia.dal.delivery;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository()
public final class PDRouteStop extends obvatia.dal.PDPOSequence<RouteStop> implements obvatia.dal.delivery.IPDRouteStop {


    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID,
            long deliveryPointID, int typeOfMerchandise,
            boolean justFirstRecord, boolean futureStops)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The binding below sets parameter 1 to the current language ID before the customer
            // ID. So the description subselect for the return route's driving day must add exactly
            // one placeholder, and it must come before every other placeholder in this statement.
            String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID, R.ROUTECODE, RS.SORTSEQUENCE, RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, " + getCFsDescriptionSubSelect("RETR.DRIVINGDAY_ID", "DAY") + " , RS.STOPTYPE , RS.STOPNUMBER, RS.DELIVERYPOINT_ID, RS.CONTAINERNO ";

            if (futureStops) {
                // prio is 1 for a stop whose activation date is after now and 0 for one already
                // active, so active stops sort first. For a future stop, noOfDaysBetween holds the
                // days until activation. For an active stop it holds the route's driving day ID.
                // For example, a stop activating in 3 days gets prio 1 and value 3.
                sqlStatement += ", decode(sign(trunc(RS.Dateactive) - sysdate), 1, 1, 0) prio, decode(sign(trunc(RS.Dateactive) - sysdate), 1, trunc(RS.Dateactive) - sysdate, R.DRIVINGDAY_ID) noOfDaysBetween ";
            }
            sqlStatement += ", R.CODEONLABEL, RS.CONTAINERNO ";
            // The merchandise filter and its placeholder are added only for type 1 or 2. Any other
            // value matches delivery days of every type. This condition must stay identical to the
            // one guarding the bind further down, or the parameter positions shift.
            sqlStatement += "from ROUTESTOP RS, ROUTE R, ROUTE RETR where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = R.ROUTE_ID and RS.RETURNROUTE_ID = RETR.ROUTE_ID and exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = RS.CUSTOMER_ID and CDD.DAY_ID = R.DRIVINGDAY_ID and " + (((typeOfMerchandise == 2) || (typeOfMerchandise == 1)) ? "CDD.TYPEOFMERCHADISE = ? and " : "") + "CDD.DELIVERYTYPE in ('D', 'B')) and ";
            if (futureStops) {
                // In future mode the activation date is not checked. Stops not yet active are
                // returned as well, as long as their inactive date is after today.
                sqlStatement += "trunc(RS.Dateinactive) >? ";
            } else {
                // This is the active window for today: the active date is inclusive and the
                // inactive date is exclusive.
                sqlStatement += "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ";
            }
            // -1: any delivery point, -2: only stops without a delivery point
            if (deliveryPointID != -1) {
                // Negative values other than -1 and -2 add no filter, so they behave like -1.
                if (deliveryPointID >= 0) {
                    sqlStatement += "and RS.DELIVERYPOINT_ID = ? ";
                } else if (deliveryPointID == -2) {
                    // A NULL delivery point and a delivery point of 0 both count as "no delivery
                    // point".
                    sqlStatement += "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
                }
            }
            if (futureStops) {
                sqlStatement += "order by prio, noOfDaysBetween, R.ROUTENUMBER";
            } else {
                sqlStatement += "order by R.DRIVINGDAY_ID";
            }
            // Bind order must follow placeholder order: language, customer, optional merchandise
            // type, inactive-date bound, optional active-date bound, then optional delivery point.
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, customerID);
            if ((typeOfMerchandise == 2) || (typeOfMerchandise == 1)) {
                stmt.setInt(i++, typeOfMerchandise);
            }
            // In future mode this is the only date placeholder. Otherwise it fills the active-date
            // bound and the next line fills the inactive-date bound. Both get today's date, so the
            // order between them does not matter.
            stmt.setDate(i++, new java.sql.Date(System.currentTimeMillis()));
            if (!futureStops) {
                stmt.setDate(i++, new java.sql.Date(System.currentTimeMillis()));
            }
            // This uses the same ">= 0" test that added the placeholder, so -1 and -2 bind
            // nothing.
            if (deliveryPointID >= 0) {
                stmt.setLong(i++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the starting capacity of the list. It is not a row count.
            ArrayList<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;
                RouteStop rs1 = new RouteStop(rs.getLong(idx++));
                rs1.setRoute(new Route(rs.getLong(idx++)));
                rs1.getRoute().setRouteNumber(rs.getInt(idx++));
                rs1.getRoute().setDescription(rs.getString(idx++));
                rs1.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rs1.getRoute().setRouteCode(rs.getString(idx++));
                rs1.setSortSequence(rs.getShort(idx++));
                rs1.setReturnRoute(new Route(rs.getLong(idx++)));
                rs1.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                rs1.getReturnRoute().setDescription(rs.getString(idx++));
                rs1.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                // This column comes from the description subselect. It is attached to the return
                // route's driving day in the session language.
                rs1.getReturnRoute().getDrivingDay().addDescription(new obvatia.bl.DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                rs1.setStopType(rs.getInt(idx++));
                rs1.setStopNumber(rs.getInt(idx++));
                // getLong returns 0 for a NULL column, so a stop without a delivery point gets
                // none set. Only positive IDs are loaded in full.
                long idDeliveryPoint = rs.getLong(idx++);
                if (idDeliveryPoint > 0) {
                    DeliveryPoint dp = new DeliveryPoint(idDeliveryPoint);
                    genericLoadInfo(dp);
                    rs1.setDeliveryPoint(dp);
                }
                rs1.setContainerNumber(rs.getString(idx++));
                // Column reads are positional. When the two ordering columns were selected they
                // sit between the first container number and CODEONLABEL, and must be stepped
                // over.
                if (futureStops) {
                    // skip the prio and noOfDaysBetween columns
                    idx++;
                    idx++;
                }
                rs1.getRoute().setCodeOnLabel(rs.getString(idx++));
                rs1.setContainerNumber(rs.getString(idx++));
                al.add(rs1);
                // With justFirstRecord the list holds at most one stop: the first one in the ORDER
                // BY order above. In future mode that is an active stop before any future one.
                if (justFirstRecord) {
                    break;
                }
            }
            return al;
        } catch (Exception ex) {
            // Any failure, including SQL errors, is passed to the handler and yields null rather
            // than an empty list. Callers must check for both.
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    protected String getErrorMessage(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return getResourceBundle().getString("Route_Stop") + " " + routeStop + " " + getResourceBundle().getString("cannot_be_saved_1");
    }


    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTE")) {
            return "ROUTE_ID";
        }
        if (property.equals("CUSTOMER")) {
            return "CUSTOMER_ID";
        }
        if (property.equals("ROUTEID")) {
            return "A.ROUTE_ID";
        }
        if (property.equals("CUSTOMERNUMBER")) {
            return "CUSTOMER.CUSTOMERNUMBER";
        }
        if (property.equals("CUSTOMERACTIVE")) {
            return "CUSTOMER.ACTIVE";
        }
        if (property.equals("ONLYACTIVE")) {
            // This returns a filter clause with one placeholder, not a column. Both bounds are
            // inclusive and are compared against the alias A.
            return " AND ? between TRUNC(A.DATEACTIVE) and TRUNC(A.DATEINACTIVE) ";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    @Override
    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID)
            throws ServerArchipelException {
        // A null date means no date filter, so any stop of the customer on the route qualifies.
        return getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, null);
    }
    
    @Override
    public RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerID, long routeID, Date dateActive)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Only the first row is used. With several matches, the stop with the lowest stop
            // number wins.
            String sqlStatement = "select ROUTESTOP_ID, DATEACTIVE, DATEINACTIVE, STOPNUMBER, DELIVERYPOINT_ID, CONTACTPERSON_ID, STOPTYPE, CHARGEDELIVERYFEE from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ? ";
            if (dateActive != null) {
                sqlStatement += "and trunc(ROUTESTOP.DATEACTIVE) <= ? and trunc(ROUTESTOP.DATEINACTIVE) > ? ";
            }
            sqlStatement += "order by STOPNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeID);
            stmt.setLong(index++, customerID);
            if (dateActive != null) {
                stmt.setDate(index++, dateActive);
                // The same date fills both bounds. The active date is inclusive and the inactive
                // date is exclusive.
                stmt.setDate(index, dateActive);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            index = 1;
            RouteStop routeStop = new RouteStop(rs.getLong(index++));
            routeStop.setActiveDate(rs.getDate(index++));
            routeStop.setInactiveDate(rs.getDate(index++));
            routeStop.setStopNumber(rs.getInt(index++));
            long delivPointID = rs.getLong(index++);
            // wasNull separates a NULL column from a real ID of 0. Only non-null IDs create a
            // delivery point or contact person.
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(delivPointID));
            }
            long contactPersonID = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(contactPersonID));
            }
            routeStop.setStopType(rs.getInt(index++));
            routeStop.setDeliveryFee(rs.getInt(index));
            return routeStop;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    
    @Override
    public String getActiveRouteListInstructions(long routeStopID, java.sql.Date date)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Unlike the stop's active window, both instruction dates are inclusive, and neither
            // side is truncated.
            String sqlStatement = "select RS.ROUTELISTINSTRUCTIONS  from ROUTESTOP RS "
                    + " where RS.ROUTESTOP_ID = ? "
                    + " and RS.INSTRUCTIONSSTARTDATE <= ? "
                    + " and RS.INSTRUCTIONSENDDATE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeStopID);
            stmt.setDate(index++, date);
            stmt.setDate(index, date);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            // The instructions are read as a character stream, so the column can be longer than a
            // plain string fetch allows.
            return getStrFromReader(rs.getCharacterStream(1));
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getNumberOfPrintedSoilTickets(long customerID, long routeID, int stopNumber)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select r.soiltickets from ROUTESTOP r where r.ROUTE_ID = ? and r.CUSTOMER_ID = ? and r.stopnumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setInt(3, stopNumber);
            rs = stmt.executeQuery();
            // No matching stop and a failed query both return 0, so callers cannot tell them apart
            // from a real count of 0.
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber)
            throws ServerArchipelException {
        return isRouteStopDefinedForCustomer(customerID, routeID, stopNumber, false);
    }

    @Override
    public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber, boolean onlyactive)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            // This returns the first matching stop ID, or -1 when there is none or on error.
            String sqlStatement = "select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID = ? ";
            if (onlyactive) {
                // Today is the same value for both bounds. The active date is inclusive and the
                // inactive date is exclusive.
                sqlStatement += "and trunc(RS.dateactive) <= ? and trunc(RS.dateinactive) > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            if (onlyactive) {
                stmt.setDate(4, today);
                stmt.setDate(5, today);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteStopDefinedForAnotherCustomer(long customerID, long routeID, int stopNumber)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Rows with a NULL customer do not match "!=" in SQL, so they never count as another
            // customer's stop.
            String sqlStatement = "select * from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID != ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean isRouteStopDefinedForRoute(long routeID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The inactive date is compared untruncated against sysdate, so the current time of
            // day matters. Any stop not yet ended counts, including future ones.
            String sqlStatement = "select * from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.Dateinactive > sysdate";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean existsOtherStopsWithGarmentDeliveryDays(long customerID, long routeStopID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // This counts the customer's other stops whose route drives on a day with a type 2
            // delivery day. There is no date filter, so inactive stops count too.
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R, CUSTOMERDELIVERYDAY CDD where RS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID != ? and RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = CDD.DAY_ID and CDD.CUSTOMER_ID = RS.CUSTOMER_ID and CDD.TYPEOFMERCHADISE = 2 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeStopID);
            rs = stmt.executeQuery();
            // count(*) always yields one row. The exception only guards the read and ends in the
            // catch, which returns false.
            if(!rs.next())
                throw new obvatia.exceptions.ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));            
            return rs.getInt(1) != 0;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList getRouteStopsForCustomerAndRoute(long customerID, long routeID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The list is created before the query, so an error returns whatever rows were already
        // added rather than null.
        ArrayList al = new ArrayList();
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            String sqlStatement = " select ROUTESTOP_ID, ROUTELISTINSTRUCTIONS,  STOPNUMBER, DATEACTIVE, DATEINACTIVE "
                    + " from ROUTESTOP "
                    + " where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ? "
                    + " AND ROUTESTOP.DATEACTIVE <= ? AND ROUTESTOP.DATEINACTIVE > ? "
                    + " order by STOPNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);

            rs = stmt.executeQuery();
            while (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setRoutListInstructions(rs.getString(2));
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setActiveDate(rs.getDate(4));
                routeStop.setInactiveDate(rs.getDate(5));
                al.add(routeStop);
            }
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return al;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            // Any row for the route and customer counts, whatever its active dates.
            String sqlStatement = "select STOPNUMBER from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return result;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return result;
    }

    private static String getLockOnRouteID() {
        // This locks every stop of the route until the surrounding transaction ends.
        return "select 1 from ROUTESTOP where route_id = ? for update";
    }

    private static String getLockAndGetUpdateInfo() {
        // This locks a single stop and reads who last changed it, and when, before an update.
        return "select systemuser_id, timestamp from ROUTESTOP where routestop_id = ? for update";
    }

    @Override
    public int getNoOfRouteStopsForCustomerAndDay(long customerID, long dayID, long routeStopID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The stop given by ID is left out, so the count covers the customer's other stops on
            // that driving day. Future stops count as well, since only the inactive date is
            // checked.
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R where RS.ROUTE_ID = R.ROUTE_ID and RS.ROUTESTOP_ID <> ? and RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ? and trunc(RS.Dateinactive) >?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, dayID);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if(!rs.next())
                throw new obvatia.exceptions.ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));            
            return rs.getInt(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID)
            throws ServerArchipelException {
        // Without onlyActive, stops of every date range are counted.
        return getNoOfRouteStopsForCustomer(customerID, delPointID, plantID, false);
    }

    @Override
    public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID, boolean onlyActive)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R where RS.CUSTOMER_ID = ? AND RS.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? ";
            if (delPointID > 0) {
                // For a positive delivery point, stops with no delivery point (NULL or 0) also
                // count. For 0 or below, all of the customer's stops at the plant count.
                sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
            }
            if (onlyActive) {
                sqlStatement += " AND trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, plantID);
            if (delPointID > 0) {
                stmt.setLong(idx++, delPointID);
            }
            if (onlyActive) {
                // Both dates are today: the active date is inclusive and the inactive date is
                // exclusive.
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            }
            rs = stmt.executeQuery();
            if (!rs.next())
                throw new obvatia.exceptions.ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            return rs.getInt(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public String getRouteListInstructions(long routeStopID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            // An unknown stop ID returns null, the same as an error.
            if (!rs.next()) {
                return null;
            }
            return getStrFromReader(rs.getCharacterStream(1));
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

}
