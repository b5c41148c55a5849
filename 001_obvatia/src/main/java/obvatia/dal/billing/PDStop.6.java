package obvatia.dal.billing;
import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for stops. Loads stops by customer, plant, route
 * control and cost centre, and builds stop lists for ASCII order forms.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop>
    implements IPDStop {

  /**
   * Returns route and stop numbers of a customer's stops on one driving date for a plant. The
   * result is ordered by route number, then stop number.
   */
  @Override
  public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingPlantId, long routeId, long customerId, java.sql.Date date, long deliverypointId)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteStop> al = null;

    try {
      String sqlStatement =
          "SELECT s.stopnumber, r.route_id, r.routenumber \n" +
          "FROM routecontrol rc, route r, \n" +
          "     STOP s \n" +
          "WHERE s.routecontrol_id = rc.routecontrol_id \n" +
          "      AND rc.route_id = r.route_id \n";

      // A route id of zero or less means all routes of the plant. The parameters below are bound
      // in the same order as these optional clauses.
      if (routeId > 0) {
        sqlStatement += "      AND r.route_id = ? \n";
      }

      sqlStatement +=
          "      AND rc.drivingdate = ? \n" +
          "      AND s.customer_link_id = ? \n" +
          "      AND s.status IN (?, ?) \n";

      // A delivery point id of zero or less matches only stops without a delivery point, not all
      // delivery points.
      if (deliverypointId > 0) {
        sqlStatement += "      AND s.deliverypoint_id = ? \n";
      }else{
        sqlStatement += "      AND s.deliverypoint_id IS NULL \n";
      }
      
      sqlStatement +=
          "      AND r.plant_id = ? \n" +
          "ORDER BY r.routenumber, s.stopnumber";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      if (routeId > 0) {
        stmt.setLong(idx++, routeId);
      }
      stmt.setDate(idx++, date);
      stmt.setLong(idx++, customerId);
      // Only statuses 0 and 3 are included.
      stmt.setInt(idx++, 0);
      stmt.setInt(idx++, 3);
      if (deliverypointId > 0) {
        stmt.setLong(idx++, deliverypointId);
      }
      stmt.setLong(idx++, processingPlantId);
      RouteStop routeStop = null;

      // Execute the statement
      rs = stmt.executeQuery();
      al = new ArrayList<RouteStop>(rs.getFetchSize());
      while (rs.next()) {
        idx = 1;
        routeStop = new RouteStop();

        routeStop.setStopNumber(rs.getInt(idx++));
        routeStop.setRoute(new Route(rs.getLong(idx++)));
        routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
        al.add(routeStop);
      }
    } catch (Exception e) {
      al = null;
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }

    return al;
  }

  /**
   * Get the Stops for the customer on routes of a plant.
   * @return ArrayList containing the Stops for the customer and the plant
   * @param plantID identification of the plant
   * @param customerID identification of the customer
   */
  @Override
  public ArrayList getStopsForCustomerAndPlant(long customerID, long plantID) throws
       ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList stops = new ArrayList();

    try {

      String sqlStatement =
          "select S.STOP_ID, RC.ROUTECONTROL_ID, S.STOPNUMBER, " +
          "RC.PACKINGSTATUS, S.ROUTESTOP_ID, S.STATUS " +
          "from STOP S, ROUTECONTROL RC, ROUTE R " +
          " where S.CUSTOMER_LINK_ID = ? " +
          "AND S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID " +
          "AND RC.ROUTE_ID = R.ROUTE_ID " +
          "AND R.PLANT_ID = ? " +
          "order by S.STATUS desc ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, plantID);

      Stop stop;
      long routeStopID;
      // Execute the statement
      for (rs = stmt.executeQuery(); rs.next(); ) {
        stop = new Stop(rs.getLong(1));
        stop.setRouteControl(new RouteControl(rs.getLong(2)));
        stop.setStopNumber(rs.getInt(3));
        stop.getRouteControl().setPackingstatus(rs.getInt(4));
        routeStopID = rs.getLong(5);
        // A null route stop id leaves the stop without a route stop. Without this check, getLong
        // would return 0 and create a route stop with that id.
        if (!rs.wasNull()) {
          stop.setRouteStop(new RouteStop(routeStopID));
        }
        else {
          stop.setRouteStop(null);
        }
        stop.setStatus(rs.getInt(6));
        stops.add(stop);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      stops = null;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return stops;
  }

  /**
   * Get the first Stop of the CustomerID and CostCenterID on the RouteControlID if exist
   * @return Stop
   * @param costCenterID CostCenterID
   * @param customerID CustomerID
   * @param routeControlID RouteControlID
   */
  @Override
  public Stop getFirstStopForCostCenter(long customerID, long costCenterID, long
                                        routeControlID) throws
       ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = "";
    ResultSet rs = null;
    Stop stop;
    long routeStopID;
    try {

    sqlStatement =
"select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER " +
"FROM STOP, ROUTESTOP RS, DISTRIBUTIONPOINT DIP, DELIVERYPOINT DP " +
"WHERE STOP.CUSTOMER_LINK_ID = ? AND STOP.ROUTECONTROL_ID = ? AND" +
"       STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND RS.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND" +
"       DIP.COSTCENTER_ID = ? AND DP.DELIVERYPOINT_ID = DIP.DELIVERYPOINT_ID AND" +
"      ((STOP.STATUS = 0) or" +
"      (STOP.STATUS = 3)) ORDER BY DP.CODE, DIP.DISTRIBUTIONPOINTNUMBER\t";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, customerID);
      stmt.setLong(2, routeControlID);
      stmt.setLong(3, costCenterID);
      // Execute the statement
      rs = stmt.executeQuery();
      // Fallback order: first, a stop whose route stop has a delivery point in the cost centre,
      // taking the first by delivery point code and distribution point number. If none, a stop
      // whose route stop has no delivery point. If none, a stop with no route stop at all. Each
      // step closes the previous statement before reusing the variable.
      if (!rs.next()) {
    	  stmt.close();
    	  sqlStatement =
"select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER " +
"from STOP, ROUTESTOP RS where STOP.CUSTOMER_LINK_ID = ? and STOP.ROUTECONTROL_ID = ? " +
"and STOP.ROUTESTOP_ID = RS.ROUTESTOP_ID AND nvl(RS.DELIVERYPOINT_ID, 0) = 0 " +
"AND ((STOP.STATUS = 0) or  (STOP.STATUS = 3)) ";
    	  stmt = con.prepareStatement(sqlStatement);
          stmt.setLong(1, customerID);
          stmt.setLong(2, routeControlID);
          // Execute the statement
          rs = stmt.executeQuery();
          if (!rs.next()) {
        	  stmt.close();
        	  sqlStatement =
"select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER " +
"from STOP where STOP.CUSTOMER_LINK_ID = ? and STOP.ROUTECONTROL_ID = ? and " +
"nvl(STOP.ROUTESTOP_ID, 0) = 0 AND ((STOP.STATUS = 0) or  (STOP.STATUS = 3)) ";
              stmt = con.prepareStatement(sqlStatement);
              stmt.setLong(1, customerID);
              stmt.setLong(2, routeControlID);
              // Execute the statement
              rs = stmt.executeQuery();
              // None of the three queries found a stop, so null is returned. The finally block
              // still closes the last result set and statement.
              if (!rs.next())
           	     return null;
          }
      }
          // Only the first row of whichever query matched is used.
          stop = new Stop(rs.getLong(1));
          routeStopID = rs.getLong(2);
          if (!rs.wasNull()) {
            stop.setRouteStop(new RouteStop(routeStopID));
          }
          stop.setStopNumber(rs.getInt(3));
          return stop;
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
      return null;
    } finally {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Convenience overload that loads every eligible stop of the route control without an id filter.
   */
  @Override
  public ArrayList getStopsForASCIIOrderForm(long routeControlID,long langaugeID, int sortOrder)
      throws ServerArchipelException {
    return getStopsForASCIIOrderForm(routeControlID, langaugeID, sortOrder, null);
  }

  @Override
  public ArrayList getStopsForASCIIOrderForm(long routeControlID,long langaugeID, int sortOrder, ArrayList stopIDs)
      throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = null;

    try {

      String inClause = "";
      // Builds an IN list by appending each id as a number, so every element must be a Long. A
      // null or empty list leaves the filter out and returns all stops of the route control.
      if (stopIDs != null && !stopIDs.isEmpty()){
           inClause = " and s.stop_id in ( ";
           StringBuilder sb = new StringBuilder("");
           for (int i = 0; i < stopIDs.size(); i++) {
             sb.append(
                 ( ( (Long) stopIDs.get(i)).longValue() +
                  (i == ( (ArrayList) stopIDs).size() - 1 ? " " : ", ")));
           }
           inClause = inClause + sb.toString() + " ) ";
         }

      String sqlStatement =
          "SELECT "+
          "s.stop_id, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, "+

          "        s.stopnumber, s.routelistinstructions, s.deliverypoint_id," +" "+
          "       R1.ROUTE_ID, R1.ROUTENUMBER, R1.DESCRIPTION," +" "+
          "       r1.driver_id, drv.employeenumber, drv.name," +" "+
          "       r1.depot_id, dpt.code, dpt.description," +" "+
          "       cust.customer_id, cust.customernumber, cust.name, cust.visitaddress_id, cust.LEGACYCUSTOMERNUMBER" + ", " +
          "       RS.ROUTESTOP_ID, rs.stopnumber, rs.routelistinstructions" +" "+
          "       , rs.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id" +" "+
          "       , RR.ROUTE_ID, RR.PLANT_ID, RR.DRIVINGDAY_ID, RR.ROUTENUMBER, RR.DESCRIPTION" +" "+
          "       , RDAY.DAYNUMBER, (SELECT RDAYDESC.CODE FROM DAY_DESC RDAYDESC " +
          "                                  WHERE RDAYDESC.DAY_ID = RDAY.DAY_ID AND RDAYDESC.LANGUAGE_ID = ?) RDAY_CODE" +" "+
          "       , RR.DRIVER_ID, RDRV.EMPLOYEENUMBER, RDRV.NAME, \t\t\t\t" +

          getCFsDescriptionSubSelect("RR.PACKINGDAY_ID", "DAY") +
          ", RR.PACKINGDEADLINE "+

          "FROM ROUTECONTROL RC, CUSTOMER CUST, COMMUNICATIONMETHOD CM" +" "+
          "     ,ROUTE R1 left outer join employee drv on drv.employee_id = r1.driver_id" +" "+
          "             left outer join depot dpt on dpt.depot_id = R1.depot_id" +" "+
          "      ,STOP S" +" "+
          "           LEFT OUTER JOIN (ROUTESTOP RS" +" "+
          "                JOIN (ROUTE RR" +" "+
          "                     JOIN DAY RDAY ON RDAY.DAY_ID = RR.DRIVINGDAY_ID" +" "+
          "                    left outer join employee rdrv on rdrv.employee_id = rr.driver_id)"+
          "               ON RR.ROUTE_ID = RS.RETURNROUTE_ID ) ON S.ROUTESTOP_ID = RS.ROUTESTOP_ID" +" "+
          "         left outer join deliverypoint dp" +" "+
          "                on dp.deliverypoint_id = s.deliverypoint_id" +" "+
          "WHERE S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID" +" "+
          "      and s.status <> 1 and s.status <>  2" +" "+
          "      AND S.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" +" "+
          "      AND CM.COMMUNICATIONMETHOD_ID = CUST.COMMUNICATIONMETHOD_ID AND CM.CODE = 'ORDER' " +" "+
          "      AND RC.ROUTECONTROL_ID = ? " +" "+
          "      AND RC.ROUTE_ID = R1.ROUTE_ID " +
          inClause+" "+
          " ORDER BY S.STOPNUMBER ";
      // Sort order 1 sorts stop numbers ascending; any other value sorts them descending.
      if (sortOrder == 1) {
        sqlStatement += " asc ";
      }
      else {
        sqlStatement += " desc ";
      }

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      // The first two placeholders are the language for the day code sub-select and the language
      // used inside the packing day description sub-select. The route control id follows them.
      stmt.setLong(idx++, langaugeID);
      stmt.setLong(idx++, langaugeID);
      stmt.setLong(idx++, routeControlID);

      // Execute the statement
      rs = stmt.executeQuery();
      al = new ArrayList(rs.getFetchSize());
      int index;
      while (rs.next()) {
        index = 1;
        Stop stop = new Stop(rs.getLong(index++));
        stop.setRouteControl(new RouteControl(rs.getLong(index++)));
        stop.getRouteControl().setDrivingDate(rs.getDate(index++));

        stop.setStopNumber(rs.getInt(index++));
        stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream( index++)));

        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.setDeliveryPoint(new DeliveryPoint(id));
        }

        stop.getRouteControl().setRoute(new Route(rs.getLong(index++)));
        stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
        stop.getRouteControl().getRoute().setDescription(rs.getString(index++));

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.getRouteControl().getRoute().setDriver(new Employee(id));
          stop.getRouteControl().getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
          stop.getRouteControl().getRoute().getDriver().setName(rs.getString(index++));
        } else {
          // The driver columns are null when there is no driver. The index skips the employee
          // number and name so later columns stay aligned.
          stop.getRouteControl().getRoute().setDriver(null);
          index++;
          index++;
        }

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.getRouteControl().getRoute().setDepot(new Depot(id));
          stop.getRouteControl().getRoute().getDepot().setCode(rs.getString(index++));
          stop.getRouteControl().getRoute().getDepot().setDescription(rs.getString(index++));
        } else {
          // The depot columns are null when there is no depot. The index skips code and
          // description.
          stop.getRouteControl().getRoute().setDepot(null);
          index++;
          index++;
        }

        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));
        stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
        stop.getCustomer().setLegacyCustomerNumber(rs.getString(index++));

        id = rs.getLong(index++);
        if (!rs.wasNull()) {
          stop.setRouteStop(new RouteStop(id));
          stop.getRouteStop().setStopNumber(rs.getInt(index++));
          stop.getRouteStop().setRoutListInstructions(getStrFromReader(rs.getCharacterStream( index++)));

          id = rs.getLong(index++);
          if (!rs.wasNull()) {
            stop.getRouteStop().setDeliveryPoint(new DeliveryPoint(id));
          } else {
            stop.getRouteStop().setDeliveryPoint(null);
          }

          // The delivery point code, description and address columns come from the join on the
          // stop's own delivery point, so they are attached to the stop, not the route stop. They
          // are read only inside this branch, so a stop without a route stop never gets them.
          if (stop.getDeliveryPoint() != null){
              stop.getDeliveryPoint().setCode(rs.getString(index++));
              stop.getDeliveryPoint().setDescription(rs.getString(index++));
              stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(index++)));
          }else{
              index++;
              index++;
              index++;
          }

          id = rs.getLong(index++);
          if (!rs.wasNull()) {
            stop.getRouteStop().setReturnRoute(new Route(id));
            stop.getRouteStop().getReturnRoute().setPlant(new Plant(rs.getLong(
                index++)));
            stop.getRouteStop().getReturnRoute().setDrivingDay(new Day(rs.getLong
                (index++)));

            stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(index++));
            stop.getRouteStop().getReturnRoute().setDescription(rs.getString(index++));

            stop.getRouteStop().getReturnRoute().getDrivingDay().setDayNumber(rs.getByte(index++));
            stop.getRouteStop().getReturnRoute().getDrivingDay().addCode(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));

            id = rs.getLong(index++);
            if (!rs.wasNull()){
                stop.getRouteStop().getReturnRoute().setDriver(new Employee(id));
                stop.getRouteStop().getReturnRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
                stop.getRouteStop().getReturnRoute().getDriver().setName(rs.getString(index++));
            }else{
                // The return route has no driver, so the index skips its employee number and name.
                stop.getRouteStop().getReturnRoute().setDriver(null);
                index++;
                index++;
            }
          }else{
              stop.getRouteStop().setReturnRoute(null);
              // Skips the nine return-route columns: plant, driving day, route number,
              // description, day number, day code, driver id, employee number and driver name.
              index += 9;
            }
        }else{
            stop.setRouteStop(null);
              // Skips the fourteen route-stop columns: route stop id, stop number, instructions,
              // three delivery point fields plus its id, and the nine return-route columns.
              index += 14;
        }

        // The packing day description and deadline are the last two columns. They are read only
        // when a return route exists; otherwise the index moves past both.
        if (stop.getRouteStop() != null && stop.getRouteStop().getReturnRoute() != null){
            stop.getRouteStop().getReturnRoute().setPackingDay(new Day());
            stop.getRouteStop().getReturnRoute().getPackingDay().addDescription(new DescriptionObject('X', new Language(langaugeID), rs.getString(index++)));
            stop.getRouteStop().getReturnRoute().setPackingDeadLine(rs.getTime(index++));
        }else{
            index++;
            index++;
        }

        al.add(stop);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Get the Stops for the customer with specific deliveryFee <I>in</I> the specified timespan.
   * @param customerID identification of the customer
   * @param deliveryFee 0 for stops with no deliveryfee, 1 for stops that have chargedeliveryfee is true
   * @param fromDate start of timespan
   * @param toDate end of timespan
   * @return ArrayList containing the Stops for the customer
   */
  @Override
  public ArrayList getStopsForCustomer(long customerID, int deliveryFee, Date fromDate, Date toDate) throws
       ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList al = null;

    try {
      // BETWEEN includes both the start and the end date. Only stops with status 0 or 3 are
      // returned.
      String sqlStatement =
          "SELECT STOP.STOP_ID, RC.ROUTECONTROL_ID, RC.DRIVINGDATE \n" +
          "  FROM ROUTECONTROL RC, STOP \n" +
          " WHERE RC.DRIVINGDATE BETWEEN ? AND ? " +
          "   AND RC.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID \n" +
          "   AND STOP.STATUS IN (?, ?) AND STOP.CUSTOMER_LINK_ID = ? " +
          "AND STOP.CHARGEDELIVERYFEE = ? ";

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setDate(idx++, fromDate);
      stmt.setDate(idx++, toDate);
      stmt.setInt(idx++, 0);
      stmt.setInt(idx++, 3);
      stmt.setLong(idx++, customerID);
      // Compared directly with the charge delivery fee column, so the values 0 and 1 must match
      // how that column is stored.
      stmt.setInt(idx++, deliveryFee);

      // Execute the statement
      rs = stmt.executeQuery();

      al = new ArrayList(rs.getFetchSize());
      int index;
      while (rs.next()) {
        index = 1;
        Stop stop = new Stop(rs.getLong(index++));
        stop.setRouteControl(new RouteControl(rs.getLong(index++)));
        stop.getRouteControl().setDrivingDate(rs.getDate(index++));
        al.add(stop);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
        DbUtils.close(rs, stmt);
    }
    return al;
  }}
