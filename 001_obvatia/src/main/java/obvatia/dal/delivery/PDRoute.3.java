package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {

  private IPDRouteExtraInfo pdRouteExtraInfo;

  private IPDDialogFlexFieldHelper<Route> dialogFlexFieldPDHelper;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public void loadDetails(final Route obj) throws ServerArchipelException  {
    final Route r = obj;

    if (r.getPlant() != null) {
      genericLoadInfo(r.getPlant());
    }

    if (r.getDriver() != null) {
      genericLoadInfo(r.getDriver());
    }

    if (r.getDrivingDay() != null) {
      genericLoadInfo(r.getDrivingDay());
    }

    if (r.getPackingDay() != null) {
      genericLoadInfo(r.getPackingDay());
    }

    if (r.getTruck() != null) {
      genericLoadInfo(r.getTruck());
    }

    if (r.getDepot() != null) {
      genericLoadInfo(r.getDepot());
    }

    if (r.getSortBatchDefinition() != null) {
      genericLoadInfo(r.getSortBatchDefinition());
    }

    if (r.getDeliveryScheme() != null) {
      genericLoadInfo(r.getDeliveryScheme());
    }

    if (r.getDistrictPlant() != null) {
      genericLoadInfo(r.getDistrictPlant());
    }

    if (r.getRouteManager() != null) {
      genericLoadInfo(r.getRouteManager());
    }

    // Extra info is loaded only when one of these modules is on. For ROUTEASSISTANT, settlement
    // must also be active for the current session.
    if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)
        || (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANT)
            && systemSettingsAndModulesMgr.isSettlementActive(getSession()))
        || systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM)) {
      r.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(r.getID()));
    }

    if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMBINEDROUTELOGISTICS)) {
      pdRouteExtraInfo.populateInfoAboutLinkToRoute(r);
    }

    dialogFlexFieldPDHelper.loadFlexFields(r, Route.class.getSimpleName());
  }

  @Override
  public long create(PreparedStatement stmt, Route obj, long sysUserID) throws Exception {
    final Route r = obj;
    long id = 0;
    int idx = 1;

    // The ID is taken from the ROUTE sequence before binding and written back onto obj. The caller
    // therefore sees the new ID even before execute runs.
    id = getTableNextID(Transaction.getConnection(), "ROUTE");
    stmt.setLong(idx++, id);
    obj.setID(id);
    // The bind order must match the column order of the INSERT statement supplied by the caller.
    // Plant, driving day, delivery scheme and district plant are dereferenced without a null
    // check, so they are required. Depot, driver, truck, packing day, sort batch and route manager
    // may be null and are stored as NULL.
    stmt.setLong(idx++, r.getPlant().getID());
    stmt.setLong(idx++, r.getDrivingDay().getID());
    stmt.setInt(idx++, r.getRouteNumber());
    stmt.setString(idx++, r.getRouteCode());
    stmt.setString(idx++, r.getDescription());
    if (r.getDepot() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else {
      stmt.setLong(idx++, r.getDepot().getID());
    }
    stmt.setString(idx++, r.getCodeOnLabel());
    if (r.getDriver() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else{
      stmt.setLong(idx++, r.getDriver().getID());
    }
    if (r.getTruck() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else{
      stmt.setLong(idx++, r.getTruck().getID());
    }
    stmt.setTime(idx++, r.getStartTime());
    stmt.setTime(idx++, r.getEndTime());
    if (r.getPackingDay() == null) {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    else {
      stmt.setLong(idx++, r.getPackingDay().getID());
    }
    stmt.setTime(idx++, r.getPackingDeadLine());
    stmt.setString(idx++, r.getLoadingDock());


    // These two binds are the creating user and the server-side creation timestamp.
    stmt.setLong(idx++, sysUserID);
    stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
    stmt.setInt(idx++, r.getPutUpReportPerCustomer());
    // Booleans are stored as "Y"/"N" strings throughout.
    stmt.setString(idx++, r.isPutUpReportPerRoute()?"Y":"N");
    stmt.setString(idx++, r.isPutUpReportPerDepot()?"Y":"N");
    stmt.setInt(idx++, r.getPutUpReportPerRouteStop());
    stmt.setString(idx++, r.isPrintSoilTicket()?"Y":"N");
    stmt.setInt(idx++, r.getPrintOrderForm());
    stmt.setInt(idx++, r.getBundleTagsFlatw());
    stmt.setInt(idx++, r.getBundleTagsGarm());
    stmt.setString(idx++, r.isActive()?"Y":"N");

    if (r.getSortBatchDefinition() != null) {
      stmt.setLong(idx++, r.getSortBatchDefinition().getID());
    }
    else {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    stmt.setString(idx++, r.isCommisionPayableDriver()?"Y":"N");
    stmt.setString(idx++, r.isSpareRoute()?"Y":"N");
    stmt.setString(idx++, r.isAutoSettle() ? "Y" : "N");
    stmt.setString(idx++, r.isSplitPerPackingDept() ? "Y" : "N");
    stmt.setLong(idx++, r.getDeliveryScheme().getID());
    stmt.setString(idx++, r.isPrintPickListRSC()?"Y":"N");
    stmt.setString(idx++, r.isPrintMoutingOrders()?"Y":"N");
    stmt.setString(idx++, r.isPrintDismountingOrders()?"Y":"N");
    stmt.setString(idx++, r.isPrintSalesNotes() ? "Y" : "N");

    stmt.setString(idx++, r.isPrintTransportLabels() ? "Y" : "N");
    stmt.setLong(idx++, r.getDistrictPlant().getID());
    
    if (r.getRouteManager() != null) {
      stmt.setLong(idx++, r.getRouteManager().getID());
    }
    else {
      stmt.setNull(idx++, Types.NUMERIC);
    }
    stmt.setString(idx++, r.getColor());
    stmt.setInt(idx++, r.getTextColor());
    stmt.setInt(idx++, r.getRouteHandling());
    stmt.setInt(idx++,r.getDaysBeforeToGenerateGarmDelN());
    stmt.execute();

    return id;
  }

 

  @Override
  public ArrayList getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;

    try {
      con = Transaction.getConnection();
      String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION FROM ROUTE ";

      // A dayID of -1 means all days. The WHERE/AND wording depends on whether the day filter is
      // present, and the binds follow the same order. Every returned route gets a Day built from
      // dayID, which is -1 in the all-days case.
      if (dayID != -1) {
        sqlStatement += "WHERE ROUTE.DRIVINGDAY_ID = ? ";
      }

      if ( (activeRoute != null) && (!"".equals(activeRoute))) {
        if (dayID != -1) {
          sqlStatement += " AND ROUTE.ACTIVE = ?";
        }
        else {
          sqlStatement += " WHERE ROUTE.ACTIVE = ?";
        }
      }

      int cnt = 1;
      stmt = con.prepareStatement(sqlStatement);
      if (dayID != -1) {
        stmt.setLong(cnt++, dayID);
      }

      if ( (activeRoute != null) && (!"".equals(activeRoute))) {

        stmt.setString(cnt++, activeRoute);
      }
      rs = stmt.executeQuery();

      Route route = null;
      final Day day = new Day(dayID);

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        route = new Route(rs.getLong(1));
        route.setRouteNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
        route.setDrivingDay(day);
        al.add(route);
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
   * getRouteIDForSimulateInscan
   * 
   * Finds a route of the plant, driven on the given day, that has a stop for the customer.
   *
   * @param dayID long
   * @param customerID long
   * @param plantID long
   * @return long the route id, or -1 if none is found
   * @throws ServerArchipelException
   */
  @Override
  public long getRouteIDForSimulateInscan(long dayID, long customerID, long plantID)
      throws ServerArchipelException {
    final Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // ROWNUM = 1 (Oracle) limits the result to a single arbitrary matching route. There is no
      // ordering, so which route is returned is not defined when several match.
      final String sqlStatement =
          "select distinct R.ROUTE_ID\n" +
          "  from ROUTE R, ROUTESTOP S, DAY D\n" +
          " where R.ROUTE_ID = S.ROUTE_ID\n" +
          "   and R.PLANT_ID = ?\n" +
          "   and S.CUSTOMER_ID = ?\n" +
          "   and R.DRIVINGDAY_ID = D.DAY_ID\r\n" +
          "   and D.DAY_ID = ?\n" +
          "   and ROWNUM = 1";
     
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, plantID);
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx,   dayID);
      rs = stmt.executeQuery();
      // -1 means no route was found. It is also what the method returns when an error is handled
      // without being rethrown.
      if (!rs.next()) {
        return -1;
      }
      return rs.getLong(1);
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return -1;
  }


  @Override
  public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute)
      throws ServerArchipelException {
    return getAllRoutesForDay(dayID, plantID, activeRoute, null);
  }


  @Override
  public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay, long invoicingBuID)
      throws ServerArchipelException {
    return getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, null, null, null, -1, -1, isPackingDay, invoicingBuID);
  }


  @Override
  public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate) throws ServerArchipelException {
    return getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, null, null, -1, -1);
  }


  @Override
  public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate, String minDistrictCode,
      String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
    return getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate, minDistrictCode, maxDistrictCode, minRouteMgrNo,
        maxRouteMgrNo, false, -1);
  }


  public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, Date onlyDrivenRoutesAtDate, String minDistrictCode,
      String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo, boolean isPackingDay, long invoicingBuID) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    PreparedStatement stmt2 = null;
    ResultSet rs = null;
    ResultSet rs2 = null;
    List<Route> al = null;
    // Overload that every other getAllRoutesForDay variant ends up in. A dayID of -1 drops the day
    // filter, and plantID is always bound. A null or empty activeRoute drops the ACTIVE filter.
    // The district and route-manager ranges only apply when both of their bounds are given
    // (non-null codes, numbers >= 0). An invoicingBuID <= 0 skips the invoicing filter. If an
    // exception is handled without being rethrown, the result can be null.
    Route route;
    boolean addRoute;

    final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    try {
      con = Transaction.getConnection();
      String active = activeRoute;
      int year = 0;
      int week = 0;

      // When onlyDrivenRoutesAtDate is set, the ACTIVE filter is forced to "Y", whatever the
      // caller passed. The ISO-style year-of-week and week number of that date are computed once
      // here and then used to test each route's scheme frequency and offset.
      if (onlyDrivenRoutesAtDate != null) {
        year = ABSDateUtils.getYearNumberOfWeek(onlyDrivenRoutesAtDate);
        week = ABSDateUtils.getWeekNumber(onlyDrivenRoutesAtDate);
        active = "Y";
        // This per-route query lists the distinct frequency/offset pairs of the schemes on the
        // route's stops for the given day. It is bound with dayID, so it only matches the SQL-side
        // exists check (which uses route.drivingday_id) when dayID is a real driving day and not
        // -1.
        final String sql2 = " select distinct ds.frequency, ds.offsetweek \n" +
            " from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" +
            " where dss.routestop_id = rs.routestop_id \n" +
            "       and rs.route_id = ? \n" +
            "       and dss.day_id = ? \n" +
            "       and dss.deliveryscheme_id = ds.deliveryscheme_id \n" +
            " order by ds.frequency ";
        stmt2 = con.prepareStatement(sql2);
      }

      final boolean districtSelection = minDistrictCode != null && maxDistrictCode != null;
      final boolean employeeSelection = minRouteMgrNo >= 0 && maxRouteMgrNo >= 0;
      // The DISTRICT and EMPLOYEE tables are added as comma joins. Their join conditions are only
      // appended further down, in the matching blocks. Adding a table here without its condition
      // would produce a cross product.
      String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE,DEPOT.DESCRIPTION,ROUTE.DELIVERYSCHEME_ID, ROUTE.ROUTECODE FROM ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID " +
          (districtSelection ? ", DISTRICT D " : "") +
          (employeeSelection ? ", EMPLOYEE EMP " : "") +
          "WHERE ";

      // Every optional clause ends with "AND" or starts with "AND", so that the mandatory PLANT_ID
      // condition always closes the WHERE correctly. The order of the clauses here must match the
      // order of the parameter binds below.
      if (dayID != -1) {
        if (!isPackingDay) {
          sqlStatement += "\tROUTE.DRIVINGDAY_ID = ? AND ";
        }
        else {
          sqlStatement += "  ROUTE.PACKINGDAY_ID = ? AND ";
        }
      }

      sqlStatement += " ROUTE.PLANT_ID = ?";

      if ( (active != null) && (!"".equals(active))) {
        sqlStatement += " AND ACTIVE = ?";
      }

      // This is a cheap pre-filter that keeps only routes having at least one stop scheme on their
      // driving day. Whether the route is actually driven in the requested week is decided per row
      // in Java.
      if (onlyDrivenRoutesAtDate != null) {
        sqlStatement += "  and exists \n" +
            "           (select 1 \n" +
            "           from deliveryschemesperstop dss, routestop rs, deliveryscheme ds \n" +
            "           where dss.routestop_id = rs.routestop_id \n" +
            "                 and rs.route_id = route.route_id \n" +
            "                 and dss.day_id = route.drivingday_id \n" +
            "                 and dss.deliveryscheme_id = ds.deliveryscheme_id) \n ";
      }

      if (districtSelection) {
        sqlStatement += " AND (D.DISTRICT_ID = ROUTE.DISTRICT_ID) AND (D.CODE >= ?) AND (D.CODE <= ?) ";
      }

      if (employeeSelection) {
        sqlStatement += " AND (ROUTE.ROUTEMANAGER_ID = EMP.EMPLOYEE_ID) AND (EMP.EMPLOYEENUMBER >= ?) AND (EMP.EMPLOYEENUMBER <= ?) ";
      }

      // This keeps routes that have an active stop (today between DATEACTIVE and DATEINACTIVE,
      // date-truncated) whose customer invoices through the given business unit. It also keeps
      // routes with no active stop at all, so empty routes are not dropped.
      if (invoicingBuID > 0) {
        sqlStatement += "     and (exists (select 1" +
                        "                    from ROUTESTOP rs" +
                        "                    join CUSTOMER c on c.CUSTOMER_ID = rs.CUSTOMER_ID and c.DEFAULTINVOICEBUSINESSUNIT_ID = ?" +
                        "                   where rs.ROUTE_ID = route.ROUTE_ID and ? between TRUNC(rs.DATEACTIVE) and TRUNC(rs.DATEINACTIVE))" +
                        "          or not exists (select 1" +
                        "                            from ROUTESTOP rs" +
                        "                           where rs.ROUTE_ID = route.ROUTE_ID and ? between TRUNC(rs.DATEACTIVE) and TRUNC(rs.DATEINACTIVE)))";
        
      }
      
      int idx = 1;

      stmt = con.prepareStatement(sqlStatement);
      if (dayID != -1) {
        stmt.setLong(idx++, dayID);
      }
      stmt.setLong(idx++, plantID);
      if ( (active != null) && (!"".equals(active))) {
        stmt.setString(idx++, active);
      }
      if (districtSelection) {
        stmt.setString(idx++, minDistrictCode);
        stmt.setString(idx++, maxDistrictCode);
      }
      if (employeeSelection) {
        stmt.setLong(idx++, minRouteMgrNo);
        stmt.setLong(idx++, maxRouteMgrNo);
      }
      // Three binds: the business unit, then the same current date for both subqueries. The date
      // comes from the server clock, not from onlyDrivenRoutesAtDate.
      if (invoicingBuID > 0) {
        stmt.setLong(idx++, invoicingBuID);
        final Date today = Date.valueOf(LocalDate.now());
        stmt.setDate(idx++, today);
        stmt.setDate(idx++, today);
      }
      rs = stmt.executeQuery();

      route = null;

      al = new ArrayList<Route>(rs.getFetchSize());
      
      while (rs.next()) {
        route = new Route(rs.getLong(1));
        route.setRouteNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
       
        route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
        // getLong returns 0 for SQL NULL, so wasNull is needed to tell "no depot" apart from a
        // depot with ID 0.
        final long id4 = rs.getLong(4);
        if (rs.wasNull()) {
          route.setDepot(null);
        }
        else {
          route.setDepot(new Depot(id4));
          route.getDepot().setCode(rs.getString(5));
          route.getDepot().setDescription(rs.getString(6));
        }
        route.setRouteCode(rs.getString(8));
        addRoute = true;
        // A route is added as soon as any of its stop schemes hits the week. The loop stops early
        // once one does. A route with no matching scheme rows is left out.
        if (onlyDrivenRoutesAtDate != null) {
          addRoute = false;
          stmt2.setLong(1, route.getID());
          stmt2.setLong(2, dayID);
          rs2 = stmt2.executeQuery();
          while (!addRoute && rs2.next()) {
            addRoute = DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, rs2.getInt(1), rs2.getInt(2));
          }
        }
        if (addRoute) {
          al.add(route);
        }
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
        // rs2 and stmt2 are closed separately because DbUtils.close only receives the main pair.
        // Only the last rs2 is still open at this point; earlier ones are replaced by each
        // executeQuery.
        if (rs2 != null) {
          rs2.close();
        }
        if (stmt2 != null) {
          stmt2.close();
        }
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }

    return al;
  }





  @Override
  public ArrayList<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute,
      Date drivingDay) throws ServerArchipelException {
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    Route route = null;

    final DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    
    try {
      con = Transaction.getConnection();
      String active = activeRoute;
     

      // dayID and plantID are always bound here; there is no -1 shortcut. Routes already present
      // in ROUTECONTROL for this original driving date and plant are left out.
      String sqlStatement =
          "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE,DEPOT.DESCRIPTION,ROUTE.DELIVERYSCHEME_ID, DS.OFFSETWEEK, DS.FREQUENCY " +
          "FROM DELIVERYSCHEME DS, ROUTE left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID WHERE " +
          "ROUTE.DRIVINGDAY_ID = ? AND ROUTE.PLANT_ID = ? AND " +
          "DS.DELIVERYSCHEME_ID = ROUTE.DELIVERYSCHEME_ID ";



      if ( (active != null) && (!"".equals(active))) {
        sqlStatement += " AND ACTIVE = ?";
      }

      sqlStatement += "   and not ROUTE.ROUTE_ID in (" +
          "             select A.ROUTE_ID from ROUTECONTROL A where A.ORIGINALDRIVINGDATE = ? and A.PLANT_ID = ?" +
           "    ) ";


      int idx = 1;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(idx++, dayID);
      stmt.setLong(idx++, plantID);
      if ( (active != null) && (!"".equals(active))) {
        stmt.setString(idx++, active);
      }
      stmt.setDate(idx++, drivingDay);
      stmt.setLong(idx++, plantID);
      rs = stmt.executeQuery();

      route = null;

      al = new ArrayList(rs.getFetchSize());
      while (rs.next()) {
        route = new Route(rs.getLong(1));
        route.setRouteNumber(rs.getInt(2));
        route.setDescription(rs.getString(3));
        route.setDeliveryScheme(new DeliveryScheme(rs.getLong(7)));
        final long id4 = rs.getLong(4);
        if (rs.wasNull()) {
          route.setDepot(null);
        }
        else {
          route.setDepot(new Depot(id4));
          route.getDepot().setCode(rs.getString(5));
          route.getDepot().setDescription(rs.getString(6));
        }
        route.getDeliveryScheme().setOffsetWeek(rs.getInt(8));
        route.getDeliveryScheme().setFrequency(rs.getInt(9));
        route.setPlant(new Plant(plantID));
        // The scheme's offset and frequency were read into the route above. The route is kept only
        // if its own scheme is active on drivingDay. The schemes of its stops are not considered.
        if (DeliverySchemeProcedures.isDeliverySchemeActive(route.getDeliveryScheme(), drivingDay)) {
          al.add(route);
        }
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


 
}
