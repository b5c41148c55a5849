package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop
{
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public LocalDate getMaxDateToMoveInvoice(Stop stop, String routeCode, long plantID) throws ServerArchipelException
  {
    // A value of 0 turns the limit off. Any other value is used as an index into the list of later
    // driving dates of the same route.
    int maxRouteDaysToMoveInvoice = systemSettingsAndModulesMgr.getIntSettingValue("MAXROUTEDAYSTOMOVEINVOICE");
    if (maxRouteDaysToMoveInvoice == 0)
    {// 0 - 'NO LIMIT'
      return ABSDateUtils.getABSMaxDate().toLocalDate();
    }

    // Without any invoice on this stop and customer there is nothing to anchor the limit to, so
    // the open end date is returned.
    Date minInvoiceDateSQL = getMinInvoiceDate(stop.getID(), stop.getCustomer().getID());
    if (minInvoiceDateSQL == null)
    {
      return ABSDateUtils.getABSMaxDate().toLocalDate();
    }

    LocalDate minInvoiceDate = minInvoiceDateSQL.toLocalDate();

    List<LocalDate> nextPossibleMaxDateList = null;
    // An explicit route code and plant win only when both are given. With either one missing, the
    // stop's own route control must be loaded with its route and plant, or this line throws.
    if (routeCode != null && plantID != -1)
    {
      nextPossibleMaxDateList = getNextDatesForSameRouteDefinedInRouteControl(routeCode, minInvoiceDate, plantID);
    }
    else
    {
      nextPossibleMaxDateList = getNextDatesForSameRouteDefinedInRouteControl(stop.getRouteControl().getRoute().getRouteCode(), minInvoiceDate,
        stop.getRouteControl().getPlant().getID());
    }
    // An empty list or one holding only the earliest date allows no move, so the maximum date is
    // returned. Otherwise the index is capped at the last entry: with 5 dates and a setting of 2
    // the third date is returned, and with a setting of 9 the fifth date.
    return (nextPossibleMaxDateList.isEmpty() || nextPossibleMaxDateList.size() == 1) ? ABSDateUtils.getABSMaxDate().toLocalDate() :
      nextPossibleMaxDateList.get(Math.min(maxRouteDaysToMoveInvoice, nextPossibleMaxDateList.size() - 1));
  }

  public String getRouteCode(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;

    try
    {
      String sqlStatement =
        "select R.ROUTECODE\n" +
          "  from ROUTECONTROL RC, ROUTE R\n" +
          " where RC.ROUTE_ID = R.ROUTE_ID\n" +
          "   and RC.ROUTECONTROL_ID = ?";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        // An empty string means a route was found with no code, while null means the route control
        // was not found or the query failed.
        result = rs.getString(1) != null ? rs.getString(1) : "";
      }

      return result;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  private void createRouteControlInternalBUForNewStop(long routeControlId, long customerID) throws ServerArchipelException
  {
    Connection con = null;
    PreparedStatement stmt = null;

    try
    {
      con = Transaction.getConnection();

      // The merge inserts one row per distinct internal processing unit of the customer that is
      // not yet linked to this route control. Running it twice therefore adds no duplicate rows.
      String sqlStatement = "merge into ROUTECONTROLINTERNALBU RCBU\n" +
        "using (select distinct CA.INTERNALPROCESSINGBU_ID\n" +
        "         from CUSTOMERACTIVITIES CA\n" +
        "        where CA.CUSTOMER_ID = ?\n" +
        "          and CA.INTERNALPROCESSINGBU_ID is not null) CAIB\n" +
        "on (RCBU.INTERNALPROCESSINGBU_ID = CAIB.INTERNALPROCESSINGBU_ID and RCBU.ROUTECONTROL_ID = ?)\n" +
        "when not matched then\n" +
        "  insert\n" +
        "    (ROUTECONTROL_ID, INTERNALPROCESSINGBU_ID, PACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP)\n" +
        "  values\n" +
        "    (?, CAIB.INTERNALPROCESSINGBU_ID, ?, ?, sysdate)";

      stmt = con.prepareStatement(sqlStatement);
      // The route control id is bound twice, once for the match condition and once for the
      // inserted value, so the order of the binds must follow the placeholders exactly.
      int idx = 1;
      stmt.setLong(idx++, customerID);
      stmt.setLong(idx++, routeControlId);
      stmt.setLong(idx++, routeControlId);
      stmt.setInt(idx++, 1);
      stmt.setLong(idx, getSysUserID());

      stmt.executeUpdate();
    }
    catch (Exception ex)
    {
      // Failures are passed to the handler and not rethrown here, so the caller gets no signal
      // that nothing was inserted.
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public Stop getStopInfoForRouteControl(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
        "select S.STOP_ID, " +
          "C.CUSTOMER_ID, " +
          "C.CUSTOMERNUMBER " +
          "  from STOP S, CUSTOMER C " +
          " where S.ROUTECONTROL_ID = ? " +
          "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();

      // Only the first matching row is read. If the route control has several stops, which one is
      // returned depends on the database row order.
      if (!rs.next())
      {
        return null;
      }
      else
      {
        int index = 1;
        Stop stop = new Stop();
        stop.setID(rs.getLong(index++));
        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index));

        return stop;
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Stop getStopForGarmentDeliveryLogging(long stopID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Stop stop = null;

    try
    {
      // Left joins keep the stop even when it has no customer or route control. The missing
      // numbers then read as 0 and the name as null.
      String sqlStatement =
        "select S.STOPNUMBER,\r\n" +
          "       C.CUSTOMERNUMBER,\r\n" +
          "       C.NAME,\r\n" +
          "       (select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = RC.ROUTE_ID)\r\n" +
          "  from STOP S\r\n" +
          "  left outer join ROUTECONTROL RC\r\n" +
          "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
          "  left outer join CUSTOMER C\r\n" +
          "    on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n" +
          " where S.STOP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();

      if(rs.next())
      {
        int index = 1;
        stop = new Stop();
        stop.setStopNumber(rs.getInt(index++));
        stop.setCustomer(new Customer());
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));

        stop.setRouteControl(new RouteControl());
        stop.getRouteControl().setRoute(new Route());
        stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(index++));
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    // This is null when the stop does not exist or the query failed.
    return stop;
  }

  @Override
  public void loadStopForGPSTransactions(Stop stop) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
			String sqlStatement =
        "select S.STOPNUMBER," +
					"\t\t\t\tC.CUSTOMER_ID, " +
					"      C.CUSTOMERNUMBER, " +
					"      S.DELIVERYPOINT_ID " +
					"  from STOP S " +
					"  left outer join CUSTOMER C " +
					"   on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID" +
					" where S.STOP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stop.getID());
      rs = stmt.executeQuery();

      // The stop passed in is filled in place. When no row is found it is left unchanged.
      if (rs.next())
      {
        int index = 1;
        stop.setStopNumber(rs.getInt(index++));
				stop.setCustomer(new Customer(rs.getLong(index++)));
				stop.getCustomer().setNumber(rs.getLong(index++));
				long deliveryPointID = rs.getLong(index);
				// The null check must follow getLong directly, because getLong gives 0 for a SQL
				// null and the id alone cannot tell the two apart.
				if (rs.wasNull())
				{
					stop.setDeliveryPoint(null);
				}
				else
				{
					stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
				}
			}
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public int getStopNumberForStopID(long stopID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement =
        " select st.stopnumber from stop st " +
          "  where st.stop_id = ? ";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();

      // 0 is returned both for a missing stop and for a failed query.
      if (!rs.next())
      {
        return 0;
      }
      else
      {
        return rs.getInt(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return 0;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public Date getLastDrivingDateAfterContainerDeliveryPerCustomer(long customerID, java.sql.Date lastDeliveryDate) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // The driving date must lie after the last delivery and not later than today. Descending
      // order makes the first row the latest such date.
      String sqlStatement =
        "select RC.DRIVINGDATE\n" +
          "  from STOP S\n" +
          "  join ROUTECONTROL RC\n" +
          "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\n" +
          " where S.CUSTOMER_LINK_ID = ?\n" +
          "   and RC.DRIVINGDATE > ? and RC.DRIVINGDATE <= ?\n" +
          "   and S.STOPTYPE in (?, ?, ?)\n" +
          " order by RC.DRIVINGDATE desc";

      stmt = con.prepareStatement(sqlStatement);

      int index = 1;
      stmt.setLong(index++, customerID);
      stmt.setDate(index++, lastDeliveryDate);
      // The upper bound uses the server's current date.
      stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
      stmt.setLong(index++, 1L);
      stmt.setLong(index++, 3L);
      stmt.setLong(index, 4L);

      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return null;
      }
      else
      {
        return rs.getDate(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return null;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public List<StopVO> getNotVisitedStops(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<StopVO> list = new ArrayList<>();

    try
    {
      // A stop is listed only if nothing was recorded for it: no packing note or work order
      // outside the status bound at the same position, no expected straight-even return, and no
      // delivery day of the customer matching the route's weekday for the bound merchandise type.
      String sqlStatement = "select S.STOP_ID,\r\n"
                        + "       S.STOPNUMBER,\r\n"
                        + "       C.CUSTOMERNUMBER,\r\n"
                        + "       C.NAME,\r\n"
                        + "       case\r\n"
                        + "         when exists (select 1\r\n"
                        + "                 from NONBUSINESSDAY NBD\r\n"
                        + "                where NBD.NONBUSINESSDAY = RC.DRIVINGDATE\r\n"
                        + "                  and NBD.CUSTOMER_ID = S.CUSTOMER_LINK_ID\r\n"
                        + "                  and NBD.CLOSESTATUS <> ?) then\r\n"
                        + "          'Y'\r\n"
                        + "         else\r\n"
                        + "          'N'\r\n"
                        + "       end BD\r\n"
                        + "  from STOP S\r\n"
                        + "  join CUSTOMER C\r\n"
                        + "    on S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
                        + "  join ROUTECONTROL RC\r\n"
                        + "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
                        + " where S.ROUTECONTROL_ID = ?\r\n"
                        + "   and S.STATUS <> ?\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from PACKINGNOTE PN\r\n"
                        + "         where PN.STOP_ID = S.STOP_ID\r\n"
                        + "           and PN.STATUS_ID <> ?)\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from WORKORDER WO\r\n"
                        + "         where WO.STOP_ID = S.STOP_ID\r\n"
                        + "           and WO.STATUS_ID <> ?)\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from STRAIGHTEVENRETURN SER\r\n"
                        + "         where SER.STOP_ID = S.STOP_ID\r\n"
                        + "           and SER.QTYEXPECTED > 0)\r\n"
                        + "   and not exists (select 1\r\n"
                        + "          from CUSTOMERDELIVERYDAY CDD\r\n"
                        + "          join day D\r\n"
                        + "            on D.DAY_ID = CDD.DAY_ID\r\n"
                        + "         where CDD.CUSTOMER_ID = C.CUSTOMER_ID\r\n"
                        + "           and CDD.TYPEOFMERCHADISE = ?\r\n"
                        + "           and D.DAYNUMBER = GETDAYNUMBER(RC.DRIVINGDATE))\r\n"
                        + "   and (S.STOPTYPE = ? or S.STOPTYPE = ?)";

      stmt = con.prepareStatement(sqlStatement);
      // Each bind follows the order of the placeholders: close status, route control, stop status,
      // packing note status, work order status, merchandise type, then the two stop types.
      int index = 1;
      stmt.setInt(index++, 4);
      stmt.setLong(index++, routeControlID);
      stmt.setInt(index++, 1);
      stmt.setLong(index++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
      stmt.setLong(index++, appServerCache.getStatusID("WO", "40", getSession().getLocale()));
      stmt.setInt(index++, 2);
      stmt.setInt(index++, 1);
      stmt.setInt(index, 3);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        index = 1;
        StopVO stopVO = new StopVO(rs.getLong(index++));
        stopVO.setStopNo(rs.getInt(index++));
        stopVO.setCustomerNo(rs.getLong(index++));
        stopVO.setCustomerName(rs.getString(index++));
        // A Y is set when the customer has a non-business day on the driving date whose close
        // status differs from the bound one.
        stopVO.setOnNonBusinessDay("Y".equalsIgnoreCase(rs.getString(index)));
        list.add(stopVO);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

  @Override
  public int getMaxStopNumberOfRouteControl(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      String sqlStatement = "select max(S.STOPNUMBER)\r\n"
                        + "  from STOP S\r\n"
                        + " where S.ROUTECONTROL_ID = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);
      rs = stmt.executeQuery();

      // An aggregate always returns one row, so -1 comes only from a failed query. A route control
      // without stops yields NULL, which getInt reads as 0.
      if (!rs.next())
      {
        return -1;
      }
      else
      {
        return rs.getInt(1);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
      return -1;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
  }

  @Override
  public List<Stop> getStopsForRouteControlAndStatusNormalOrMovedIn(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Stop> stopList = new ArrayList<>();

    try
    {
      // The route control id is bound twice: once in the driving-date subquery and once in the
      // stop filter.
      String sqlStatement =
        "with RCINFO as\n" +
          " (select RC.DRIVINGDATE\n" +
          "    from ROUTECONTROL RC\n" +
          "   where RC.ROUTECONTROL_ID = ?)\n" +
          "select S.STOP_ID,\n" +
          "       S.STOPNUMBER,\n" +
          "       S.CUSTOMER_LINK_ID,\n" +
          "       CUST.CUSTOMERNUMBER,\n" +
          "       CUST.NAME,\n" +
          "       RCINFO.DRIVINGDATE,\n" +
          "       (select C.INVOICEAMOUNTDECIMALS\n" +
          "        from CURRENCY C\n" +
          "\t\t\t\t where exists (select 1 from INVOICEHEADER IH\n" +
          "           \t\t\t\t\t  where C.CURRENCY_ID = IH.CURRENCY_ID\n" +
          "          \t\t\t\t\t\t\tand IH.STOP_ID = S.STOP_ID\n" +
          "           \t\t\t\t\t\tand IH.DOCUMENTTYPE = 1))\n" +
          "  from RCINFO, STOP S\n" +
          "  join CUSTOMER CUST on CUST.CUSTOMER_ID = S.CUSTOMER_LINK_ID\n" +
          " where S.ROUTECONTROL_ID = ?\n" +
         " and S.STATUS in (0,3)";

      stmt = con.prepareStatement(sqlStatement);
      int index = 1;
      stmt.setLong(index++, routeControlID);
      stmt.setLong(index, routeControlID);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        index = 1;
        Stop stop = new Stop(rs.getLong(index++));
        stop.setStopNumber(rs.getInt(index++));
        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));
        stop.setRouteControl(new RouteControl(routeControlID));
        stop.getRouteControl().setDrivingDate(rs.getDate(index++));
        stop.getCustomer().setCurrency(new Currency());
        stop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(index));
        stopList.add(stop);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return stopList;
  }

  @Override
  public void updateStopReasonAndArrivalTime(long stopId, long reasonCodeID, boolean setArrivalTime) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;

    String sqlStatement = null;
    try
    {
      sqlStatement = "update STOP s "
                   + "   set S.REASONCODE_ID = ?, "
                   + "       S.ARRIVALTIME = ?, "
                   + "       S.SYSTEMUSER_ID = ?, "
                   + "       S.TIMESTAMP = ? "
                   + "  where S.STOP_ID = ?";

      stmt = con.prepareStatement(sqlStatement);

      int idx = 1;
      // A reason code of 0 or below clears the reason on the stop.
      if (reasonCodeID > 0)
      {
        stmt.setLong(idx++, reasonCodeID);
      }
      else
      {
        stmt.setNull(idx++, Types.NUMERIC);
      }
      // Passing false clears an arrival time that was already recorded, instead of leaving it as
      // it is.
      if (setArrivalTime)
      {
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      } else
      {
        stmt.setNull(idx++, Types.DATE);
      }
      stmt.setLong(idx++, getSysUserID());
      stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
      stmt.setLong(idx, stopId);

      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(stmt);
    }
  }

  @Override
  public List<DTOUndeliverableInfo> getUndeliverableWithWrongNewRoute(long routeControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<DTOUndeliverableInfo> list = new ArrayList<>();

    try
    {
      // The left join is turned into an inner join by the filter on RC.POCKETPCSTATUS, so
      // transactions whose target route control is missing are not listed.
      String sqlStatement =
        "select S.STOP_ID, S.STOPNUMBER, RT.ROUTETRANSACTION_ID" +
          "   from ROUTETRANSACTION RT" +
          "   join STOP S on RT.STOP_ID = S.STOP_ID" +
          "   left join ROUTECONTROL RC on RC.ROUTECONTROL_ID = RT.NUMBERVALUE3" +
          "   left join ROUTE R on RC.ROUTE_ID = R.ROUTE_ID" +
          "  where S.ROUTECONTROL_ID = ?" +
          "    and RT.ROUTETRANSACTIONTYPE_ID = 202" +
          "    and RT.NUMBERVALUE3 > 0" +
          "    and RC.POCKETPCSTATUS != 0";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, routeControlID);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        int index = 1;
        DTOUndeliverableInfo dto = new DTOUndeliverableInfo();
        dto.setUndeliverableStopId(rs.getLong(index++));
        dto.setUndeliverableStopNb(rs.getLong(index++));
        dto.setRouteTransactionId(rs.getLong(index));
        list.add(dto);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return list;

  }

  @Override
  public List<Long> getNewCustomersOnRoute(long currentRouteControlID, long previousRouteControlID) throws ServerArchipelException
  {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<Long> list = new ArrayList<>();

    try
    {
      // NOT IN yields no rows at all if any customer link id in the subquery is null. Customers of
      // the previous route control that carry a reason code count as new.
      String sqlStatement =
        "select S1.CUSTOMER_LINK_ID " +
          " from STOP S1 " +
          "where S1.ROUTECONTROL_ID = ? " +
          "  and S1.CUSTOMER_LINK_ID not in " +
          "      (select S0.CUSTOMER_LINK_ID " +
          "         from STOP S0 " +
          "        where S0.ROUTECONTROL_ID = ? " +
          "          and S0.REASONCODE_ID is null)";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, currentRouteControlID);
      stmt.setLong(2, previousRouteControlID);

      rs = stmt.executeQuery();

      while (rs.next())
      {
        // A customer with several stops on the current route control appears once per stop.
        list.add(rs.getLong(1));
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }

    return list;
  }

}
