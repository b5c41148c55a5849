/*
 * Maps rows of the ROUTEEXTRAINFO table, keyed by ROUTE_ID, to RouteExtraInfo objects and back,
 * including an optional link to a main route and its start date. The constructor gives the
 * inherited persistence fields their insert, update, delete, single-row select and row-lock SQL.
 * loadInfo, create and store only bind and run a statement they are handed, so placeholder and
 * column positions must match those strings. The remaining methods prepare their own statements on
 * the connection from Transaction, pass any exception to ExceptionHandlerServer and close their
 * resources in finally.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteExtraInfo;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteExtraInfo extends PersistenceDelegate<RouteExtraInfo> implements IPDRouteExtraInfo {
  
  /**
   * Column order in each SQL string is the positional order that loadInfo and createOrStore bind
   * and read, so a column change must be made in both places.
   */
  public PDRouteExtraInfo() {
    CREATE = getSQLInsert();
    STORE = getSQLUpdate();
    REMOVE = getSQLDelete();
    LOAD = getSQLSelectOneRecord();
    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
  }

  /**
   * The criteria clause is appended with " AND " and its variables bound only when getSQLWhere
   * returns non-null; otherwise every row is selected. If the handler returns instead of throwing,
   * the rows added before the failure are still returned.
   */
  @Override
  public ArrayList<RouteExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<RouteExtraInfo> al = new ArrayList<>();
    try {
      String sqlStatement = getSQLSelectAll();
      String sqlWhere = getSQLWhere(sc);
      if (sqlWhere != null) {
        sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
      }
      stmt = con.prepareStatement(sqlStatement);
      if (sqlWhere != null) {
        doBindVariables(stmt, sc);
      }
      rs = stmt.executeQuery();
      al = new ArrayList<>();
      while (rs.next()) {
        // Reads columns 1 to 7 in the order listed by getSQLSelectAll.
        int index = 1;
        RouteExtraInfo routeExtraInfo = new RouteExtraInfo(rs.getLong(index++));
        long id = rs.getLong(index++);
        // getLong yields 0 for SQL NULL, so wasNull decides whether a main route is linked; a null
        // MAINROUTE_ID leaves the main route unset.
        if (!rs.wasNull()) {
          routeExtraInfo.setMainRoute(new Route(id));
        }
        routeExtraInfo.setSystemUserID(rs.getLong(index++));
        routeExtraInfo.setTimestamp(rs.getTimestamp(index++));
        routeExtraInfo.setMainRouteStartDate(rs.getDate(index++));
        routeExtraInfo.setPaymentCollectionConfirm(rs.getInt(index++));
        // Anything other than "Y" or "y", including NULL, reads as false.
        routeExtraInfo.setAutomaticFinalization("Y".equalsIgnoreCase(rs.getString(index)));
        al.add(routeExtraInfo);
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Binds the object's ID as parameter 1, which leaves index at 2, so reading starts at column 2
   * (MAINROUTE_ID) and skips the already known ROUTE_ID. A missing row raises NO_DATA_FOUND. Only
   * the result set is closed here, because the caller owns the statement.
   */
  @Override
  public void loadInfo(PreparedStatement stmt, RouteExtraInfo routeExtraInfo) throws SQLException {
    int index = 1;
    ResultSet rs = null;
    try {
      stmt.setLong(index++, routeExtraInfo.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          routeExtraInfo.setMainRoute(new Route(id));
        }
        routeExtraInfo.setSystemUserID(rs.getLong(index++));
        routeExtraInfo.setTimestamp(rs.getTimestamp(index++));
        routeExtraInfo.setMainRouteStartDate(rs.getDate(index++));
        routeExtraInfo.setPaymentCollectionConfirm(rs.getInt(index++));
        routeExtraInfo.setAutomaticFinalization("Y".equalsIgnoreCase(rs.getString(index++)));
      }
      else {
        throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
      }
    }
    finally {
      DbUtils.close(rs);
    }
  }

  /**
   * Loads the linked main route through the inherited genericLoadInfo, and only when one is set.
   */
  @Override
  public void loadDetails(RouteExtraInfo routeExtraInfo) throws ServerArchipelException {
    if (routeExtraInfo.getMainRoute() != null) {
      genericLoadInfo(routeExtraInfo.getMainRoute());
    }
  }

  /**
   * Shared binder for insert and update. For an insert, ROUTE_ID goes to 1 and the six data values
   * to 2 through 7. For an update, the six SET values take 1 through 6 and ROUTE_ID goes to 7 for
   * the WHERE. The row is stamped with the given sysUserID and the current time, not with the
   * values held on the object. The return value is the object's own ID and is never read from the
   * database.
   */
  public long createOrStore(PreparedStatement stmt, RouteExtraInfo routeExtraInfo, long sysUserID, boolean createOperation) throws SQLException {
    int index = 1;
    int rows;
    if (createOperation) {
      stmt.setLong(index++, routeExtraInfo.getID());
    }
    if (routeExtraInfo.getMainRoute() == null) {
      // An unlinked main route is written as SQL NULL, which the readers treat as "no main route".
      stmt.setNull(index++, Types.NUMERIC);
    }
    else {
      stmt.setLong(index++, routeExtraInfo.getMainRoute().getID());
    }
    stmt.setLong(index++, sysUserID);
    stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
    stmt.setDate(index++, routeExtraInfo.getMainRouteStartDate());
    stmt.setInt(index++, routeExtraInfo.getPaymentCollectionConfirm());
    stmt.setString(index++, routeExtraInfo.isAutomaticFinalization() ? "Y" : "N");
    if (!createOperation) {
      stmt.setLong(index, routeExtraInfo.getID());
    }
    rows = stmt.executeUpdate();
    // An update that touches no row means the record is missing, so it is reported as
    // NO_DATA_FOUND. Inserts skip this check.
    if (!createOperation && rows == 0) {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
    }
    return (routeExtraInfo.getID());
  }

  @Override
  public long create(PreparedStatement stmt, RouteExtraInfo routeExtraInfo, long sysUserID) throws SQLException {
    return (createOrStore(stmt, routeExtraInfo, sysUserID, true));
  }

  @Override
  public void store(PreparedStatement stmt, RouteExtraInfo routeExtraInfo, long sysUserID) throws SQLException {
    createOrStore(stmt, routeExtraInfo, sysUserID, false);
  }

  /**
   * "where 0 = 0" is always true, so getCollection can append any criteria with " AND " without
   * checking for an existing WHERE.
   */
  private static String getSQLSelectAll() {
    return (" select ROUTE_ID, MAINROUTE_ID, SYSTEMUSER_ID, TIMESTAMP, MAINROUTESTARTDATE, PAYMENTCOLLECTIONCONFIRM, AUTOMATICFINALIZATION " +
            "  from ROUTEEXTRAINFO " +
            "  where 0 = 0 ");
  }

  private static String getSQLSelectOneRecord() {
    return (" select ROUTE_ID, MAINROUTE_ID, SYSTEMUSER_ID, TIMESTAMP, MAINROUTESTARTDATE, PAYMENTCOLLECTIONCONFIRM, AUTOMATICFINALIZATION " +
            "   from ROUTEEXTRAINFO " +
            "  where ROUTE_ID = ? ");
  }

  /**
   * The count passed to getParams matches the seven listed columns and the insert binding in
   * createOrStore.
   */
  private static String getSQLInsert() {
    return (" insert into ROUTEEXTRAINFO (ROUTE_ID, MAINROUTE_ID, SYSTEMUSER_ID, TIMESTAMP, MAINROUTESTARTDATE, PAYMENTCOLLECTIONCONFIRM, AUTOMATICFINALIZATION) " +
              " values ( " + getParams(7) + " )");
  }

  private static String getSQLUpdate() {
    return (" update ROUTEEXTRAINFO " +
            "    set  MAINROUTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, MAINROUTESTARTDATE = ?, PAYMENTCOLLECTIONCONFIRM = ?, AUTOMATICFINALIZATION = ? " +
            "  where ROUTE_ID = ? ");
  }

  private static String getSQLDelete() {
    return (" delete from ROUTEEXTRAINFO " +
            "where ROUTE_ID = ? ");
  }

  /**
   * FOR UPDATE row-locks the record for the current transaction while its audit columns are read.
   */
  private static String getLockAndGetUpdateInfo() {
    return (" select SYSTEMUSER_ID, TIMESTAMP " +
            "from ROUTEEXTRAINFO " +
            "where ROUTE_ID = ? " +
            "for update ");
  }

  /**
   * Returns true when a row exists for routeID. It returns false when no row is found, and also
   * when the handler returns after an exception.
   */
  @Override
  public boolean existsRouteExtraInfo(long routeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      String sqlStatement = " select 1 " +
                            "  from ROUTEEXTRAINFO REI " +
                            " where REI.ROUTE_ID = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      rs = stmt.executeQuery();
      return rs.next();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Returns null when routeID has no row. Outer joins run from the extra info through its main
   * route to that route's plant and driver, so the row still comes back when there is no main
   * route. This select puts MAINROUTE_ID at column 5, ahead of the joined columns, unlike the
   * other selects.
   */
  @Override
  public RouteExtraInfo getRouteExtraInfo(long routeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    RouteExtraInfo routeExtraInfo = null;
    int index = 1;
    try {
      String sqlStatement = 
            "select REI.SYSTEMUSER_ID, REI.TIMESTAMP, REI.PAYMENTCOLLECTIONCONFIRM, REI.AUTOMATICFINALIZATION, REI.MAINROUTE_ID, REI.MAINROUTESTARTDATE, P.PLANT_ID, R.TRUCK_ID, E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, E.MOBILEDEVICE_ID " +
            "  from ROUTEEXTRAINFO REI " +
            " left outer join ROUTE R " +
            "   on R.ROUTE_ID = REI.MAINROUTE_ID " +
            " left outer join PLANT P " + 
            "   on P.PLANT_ID = R.PLANT_ID\t" +
            " left outer join EMPLOYEE E " +
            "   on R.DRIVER_ID = E.EMPLOYEE_ID " +
            "where REI.ROUTE_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        routeExtraInfo = new RouteExtraInfo(routeID);
        routeExtraInfo.setSystemUserID(rs.getLong(index++));
        routeExtraInfo.setTimestamp(rs.getTimestamp(index++));
        routeExtraInfo.setPaymentCollectionConfirm(rs.getInt(index++));
        routeExtraInfo.setAutomaticFinalization("Y".equalsIgnoreCase(rs.getString(index++)));
        // When MAINROUTE_ID is NULL, columns 6 to 12 are never read, so the start date stays unset
        // as well.
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          routeExtraInfo.setMainRoute(new Route(id));
          routeExtraInfo.setMainRouteStartDate(rs.getDate(index++));
          routeExtraInfo.getMainRoute().setPlant(new Plant(rs.getLong(index++)));
          routeExtraInfo.getMainRoute().setTruck(new Truck(rs.getLong(index++)));
          // The driver, with its employee number and name, is attached only when the joined
          // EMPLOYEE_ID is non-null.
          long employeeID = rs.getLong(index++);
          if (!rs.wasNull()) {
            routeExtraInfo.getMainRoute().setDriver(new Employee(employeeID));
            routeExtraInfo.getMainRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
            routeExtraInfo.getMainRoute().getDriver().setName(rs.getString(index++));
            // Column 12; the mobile device is set only when the employee has one.
            long mobileDeviceID = rs.getLong(index);
            if (!rs.wasNull()) {
              routeExtraInfo.getMainRoute().getDriver().setMobileDevice(new MobileDevice(mobileDeviceID));
            }
          }
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return routeExtraInfo;
  }

  /**
   * Clears the main route and its start date, and stamps the row with the current system user and
   * time. The affected row count is not checked, so an unknown routeID changes nothing and raises
   * no error.
   */
  @Override
  public void unlinkFromMainRoute(long routeID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    int index = 1;
    try {
      String sqlStatement = 
            "update ROUTEEXTRAINFO REI\r\n" + 
            "   set REI.MAINROUTE_ID = null, REI.MAINROUTESTARTDATE = null, REI.SYSTEMUSER_ID = ?, REI.TIMESTAMP = ? \r\n" + 
            " where REI.ROUTE_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, getSysUserID());
      stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(index, routeID);
      stmt.executeUpdate();
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(stmt);
    }
  }

  /**
   * Makes one single-row query from DUAL with two scalar subqueries, binding the route's ID to
   * each. The first gives the highest ROUTECONTROL_ID among this route's route controls whose
   * extra info names a main route control, or NULL when there is none. The second counts
   * extra-info rows that use this route as their main route.
   */
  @Override
  public void populateInfoAboutLinkToRoute(Route r) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index = 1;
    try {
      String sqlStatement = 
            "select (select max(RCEI.ROUTECONTROL_ID)\r\n" + 
            "          from ROUTECONTROLEXTRAINFO RCEI, ROUTECONTROL RC\r\n" + 
            "         where RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n" + 
            "           and RC.ROUTE_ID = ?\r\n" + 
            "           and RCEI.MAINROUTECONTROL_ID is not null) EXISTS_RCEI,\r\n" + 
            "       (select count(1) from ROUTEEXTRAINFO REI where REI.MAINROUTE_ID = ?) MAIN_ROUTE\r\n" + 
            "  from DUAL";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(index++, r.getID());
      stmt.setLong(index, r.getID());
      rs = stmt.executeQuery();
      if (rs.next()) {
        // Binding left index at 2, so it is reset before the two result columns are read.
        index = 1;
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
          r.setRouteControlExtraInfo(new RouteControlExtraInfo(id));
        }
        // A count above zero marks the route as a main route. For example, two dependent routes
        // give count 2, so the value is true.
        r.setMainRoute((rs.getInt(index) > 0));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
  }
}
