package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.MarketSegment;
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
import obvatia.util.ProxyCallbackProgressListener;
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

/**
 * Handles stop queries and updates against the database.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop>  implements IPDStop  {

    @Override
    public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID,
            boolean firstRecordOnly, boolean allStops)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Stop> stops = new ArrayList<>();

        try {
            String sqlStatement =
                    "select S.STOP_ID,\r\n"
                    + "       S.ROUTESTOP_ID,\r\n"
                    + "       S.STOPNUMBER,\r\n"
                    + "       C.CUSTOMERNUMBER,\r\n"
                    + "       C.NAME,\r\n"
                    + "       C.VISITADDRESS_ID,\r\n"
                    + "       VISITADDRESS.STREET,\r\n"
                    + "       VISITADDRESS.CITY,\r\n"
                    + "       VISITADDRESS.STREET2,\r\n"
                    + "       C.EXTRANAME1,\r\n"
                    + "\t\t\t\tS.STATUS\r\n"
                    + "  from STOP S, CUSTOMER C, ADDRESS VISITADDRESS\r\n"
                    + " where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
                    + "   and C.CUSTOMER_ID = ?\r\n"
                    + "   and S.ROUTECONTROL_ID = ?\r\n"
                    + "   and C.VISITADDRESS_ID = VISITADDRESS.ADDRESS_ID\r\n"
                    + ((allStops) ? "" : "   and (S.STATUS = ? or S.STATUS = ?)\r\n")
                    + " order by S.STOPNUMBER";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, routeControlID);
            if (!allStops) {
                stmt.setInt(index++, 0);
                stmt.setInt(index, 3);
            }
            rs = stmt.executeQuery();

            while (rs.next()) {
                index = 1;
                Stop stop = new Stop(rs.getLong(index++));
                long routeStopID = rs.getLong(index++);

                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                }

                stop.setStopNumber(rs.getInt(index++));
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(index++));
                stop.getCustomer().setName(rs.getString(index++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
                stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));
                stop.getCustomer().setExtraname1(rs.getString(index++));
                stop.setStatus(rs.getInt(index));

                stops.add(stop);

                if (firstRecordOnly) {
                    break;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return stops;
    }

    @Override
    public List<Stop> getStopsForCustomerInRouteControl(long customerID, long routeControlID,
            boolean firstRecordOnly)
            throws ServerArchipelException {
		
        return getStopsForCustomerInRouteControl(customerID, routeControlID, firstRecordOnly, false);
    }

    @Override
    public Stop getFirstStopForDeliveryPoint(long customerID, long routeControlID, long deliveryPointID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "select S.STOP_ID,\r\n"
                    + "       S.ROUTESTOP_ID,\r\n"
                    + "       S.STOPNUMBER,\r\n"
                    + "       C.CUSTOMERNUMBER,\r\n"
                    + "       C.NAME,\r\n"
                    + "       C.VISITADDRESS_ID,\r\n"
                    + "       VISITADDRESS.STREET,\r\n"
                    + "       VISITADDRESS.CITY,\r\n"
                    + "       VISITADDRESS.STREET2,\r\n"
                    + "       C.EXTRANAME1,\r\n"
                    + "       S.STATUS\r\n"
                    + "  from STOP S, ADDRESS VISITADDRESS, CUSTOMER C\r\n"
                    + " where S.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n"
                    + "   and C.CUSTOMER_ID = ?\r\n"
                    + "   and S.ROUTECONTROL_ID = ?\r\n"
                    + "   and C.VISITADDRESS_ID = VISITADDRESS.ADDRESS_ID\r\n"
                    + "   and S.DELIVERYPOINT_ID = ?\r\n"
                    + "   and (S.STATUS = ? or S.STATUS = ?)\r\n"
                    + " order by S.STOPNUMBER";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, customerID);
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setInt(index++, 0);
            stmt.setInt(index, 3);

            rs = stmt.executeQuery();

            if (rs.next()) {
                index = 1;
                Stop stop = new Stop(rs.getLong(index++));
                long routeStopID = rs.getLong(index++);

                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                }

                stop.setStopNumber(rs.getInt(index++));
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(index++));
                stop.getCustomer().setName(rs.getString(index++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
                stop.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setCity(rs.getString(index++));
                stop.getCustomer().getVisitAddress().setStreet2(rs.getString(index++));
                stop.getCustomer().setExtraname1(rs.getString(index++));
                stop.setStatus(rs.getInt(index));

                return stop;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }

@Override
public void setStopsInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate)
            throws SQLException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        long sysUserID = getSession().getSysUserProfile().getID();

        try {
            stmt =
                    con.prepareStatement(
                    "update (select s.status, s.systemuser_id, s.timestamp\n"
                    + "\t\t\t\tfrom stop s, routecontrol rc\n"
                    + "      \twhere s.routecontrol_id = rc.routecontrol_id and\n"
                    + "      \t\t\t\ts.customer_link_id = ? and\n"
                    + "      \t\t\t\ts.status = ? and\n"
                    + "      \t\t\t\trc.drivingdate > ? and\n"
                    + "\t     \t\t\t\trc.packingstatus in (?, ?))\n"
                    + "set status = ?, systemuser_id = ?, timestamp = ?");

            int i = 1;
            stmt.setLong(i++, customer.getID());
            stmt.setInt(i++, 0);
            stmt.setDate(i++, inactiveDate);
            stmt.setInt(i++, 1);
            stmt.setInt(i++, 2);
            stmt.setInt(i++, 4);
            stmt.setLong(i++, sysUserID);
            stmt.setTimestamp(i++, timeStamp);

            stmt.execute();

            proxyPL.incrementBar();
            
        } finally {
            DbUtils.close(stmt);
        }
    }
  @Override
  public ArrayList getAllStopsForExternalRouteOptimization(Date drivingDate, 
            int minRouteNumber, int maxRouteNumber, boolean allRoutes, long plantID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList stops = new  ArrayList();
        
        try {
            String sqlStatement =
                    "SELECT s.stop_id, rc.routecontrol_id, rc.drivingdate, rc.plant_id, pl.code, \n" +
                    "        A.ROUTE_ID, A.ROUTENUMBER, A.DESCRIPTION, A.DEPOT_ID, a.drivingday_id, \n" +
                    "        s.stopnumber, s.routelistinstructions, \n" +
                    "        s.customer_link_id, c.customernumber, c.name, c.extraname1, c.dateinactive, c.remark, c.phoneno, c.visitaddress_id, \n" +
                    "        c.debtor_id, d.name, d.extraname1, \n" +
                    "        c.marketsegment_id, m.code, \n" +
                    "        rs.routestop_id, rs.returnroute_id, rr.routenumber, \n" +
                    "        dp.deliverypoint_id, dp.code, dp.description, dp.deliveryaddress_id, \n" +
                    "        (select dep.departmentnumber from department dep \n" +
                    "         where dep.customer_id=c.customer_id and rownum<=1), \n" +
                    "         (select dep.description from department dep \n" +
                    "         where dep.customer_id=c.customer_id and rownum<=1), \n" +
                    "        e.employee_id,e.name,  \n" +
                    "         cp.contactperson_id, cp.name, cp.phone \n" +
                    "FROM ROUTE A, ROUTECONTROL rc, plant pl \n" +
                    "      , STOP s left outer join routestop rs \n" +
                    "                    join route rr \n" +
                    "                      on rs.returnroute_id = rr.route_id \n" +
                    "                on s.routestop_id = rs.routestop_id \n" +
                    "                left outer join deliverypoint dp \n" +
                    "                      on dp.deliverypoint_id = s.deliverypoint_id \n" +
                    "                         left outer join contactperson cp \n" +
                    "                           on s.contactperson_id = cp.contactperson_id \n" +
                    "      , customer c left outer join employee e on c.serviceemployee_id=e.employee_id, marketsegment m, customer d \n" +
                    " WHERE rc.plant_id = ? \n" +
                    "       and rc.plant_id = pl.plant_id \n" +
                    "       and rc.OptimizingStatus = 0 \n" +
                    "       and (rc.packingstatus = ? or rc.packingstatus = ? or rc.packingstatus = ?)\n" +
                    "       and rc.drivingdate = ? \n" +
                    "       and rc.ROUTE_ID = A.ROUTE_ID \n " +
                    ((allRoutes) ? " " : "      and a.routenumber >= ? and a.routenumber <= ? \n ") +
                    "      and s.routecontrol_id = rc.routecontrol_id \n" +
                    "       and s.customer_link_id = c.customer_id \n" +
                    "       and s.status in (0, 3, 4) \n" +
                    "       and c.marketsegment_id = m.marketsegment_id \n"+
                    "       and c.debtor_id = d.customer_id \n"+
                    "  order by A.ROUTENUMBER, s.stopnumber ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, 2L);
            stmt.setLong(idx++, 3L);
            stmt.setLong(idx++, 4L);
            stmt.setDate(idx++, drivingDate);
            if(!allRoutes) {
                stmt.setInt(idx++, minRouteNumber);
                stmt.setInt(idx++, maxRouteNumber);
            }
            
            Stop stop = null;
            long id = -1;

            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.getRouteControl().setPlant(new Plant(rs.getLong(idx++)));
                stop.getRouteControl().getPlant().setCode(rs.getString(idx++));
                stop.getRouteControl().setDrivingDate(drivingDate);
                stop.getRouteControl().setRoute(new Route(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setRouteNumber(rs.getInt(idx++));
                stop.getRouteControl().getRoute().setDescription(rs.getString(idx++));
                stop.getRouteControl().getRoute().setDepot(new Depot(rs.getLong(idx++)));
                stop.getRouteControl().getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                stop.setStopNumber(rs.getInt(idx++));
                stop.setRouteListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                stop.getCustomer().setName(rs.getString(idx++));
                stop.getCustomer().setExtraname1(rs.getString(idx++));
                stop.getCustomer().setDateInactive(rs.getDate(idx++));
                stop.getCustomer().setRemark(rs.getString(idx++));
                stop.getCustomer().setPhoneNo(rs.getString(idx++));
                stop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                stop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                stop.getCustomer().getDebtor().setName(rs.getString(idx++));
                stop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
                stop.getCustomer().setMarketSegment(new MarketSegment(rs.getLong(idx++)));
                stop.getCustomer().getMarketSegment().setCode(rs.getString(idx++));
                
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(id));
                    stop.getRouteStop().setReturnRoute(new Route(rs.getLong(idx++)));
                    stop.getRouteStop().getReturnRoute().setRouteNumber(rs.getInt(idx++));
                } else {
                    stop.setRouteStop(null);
                    idx++;
                    idx++;
                }
                
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.setDeliveryPoint(new DeliveryPoint(id));
                    stop.getDeliveryPoint().setCode(rs.getString(idx++));
                    stop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    stop.getDeliveryPoint().setDeliveryAddress(new Address(rs.getLong(idx++)));
                } else {
                    idx++; idx++; idx++;
                }
                
                stop.getCustomer().setAllocationMethod(rs.getInt(idx++));
                stop.getCustomer().setExtraname2(rs.getString(idx++));
                
                id = rs.getLong(idx++);
                if(!rs.wasNull()){
                    stop.getCustomer().setServiceEmployee(new Employee(id));
                    stop.getCustomer().getServiceEmployee().setName(rs.getString(idx++));
                } else {
                    idx++;
                }
                                
                    
                stops.add(stop);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return stops;
    }
  
   @Override
   public Stop getStopForOptimizingStatusImport(long routeControlID, int stopNr)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop s = null;
        
        try {
            String sqlStatement =
                    "select s.stop_id \n" +
                    " from stop s \n" +
                    " where s.routecontrol_id = ? \n " +
                    "      and s.stopnumber = ? \n" +
                    "       and s.status <> ? \n" +
                    "       and s.status <> ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeControlID);
            stmt.setInt(idx++, stopNr);
            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                s = new Stop(rs.getLong(idx++));
                loadInfo(s);
            }
          
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return s;
    }
     
     @Override
     public void updateStopForInscan(long customerID, long routeControlID, long deliveryPointID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt2 = null;
        ResultSet rs = null;
        
        ArrayList stops = new  ArrayList();

        try {
            String sqlStatement =
                    "select STOP.STOP_ID, STOP.ROUTESTOP_ID, STOP.STOPNUMBER, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, STOP.deliverypoint_id FROM STOP, CUSTOMER WHERE STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CUSTOMER_ID = ? AND       STOP.ROUTECONTROL_ID = ? AND nvl(STOP.INSCANSTARTDATE, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') ";
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, routeControlID);
            
            rs = stmt.executeQuery();

            while (rs.next()) {
                Stop stop = new Stop(rs.getLong(1)); //STOP.STOP_ID
                long routeStopID = rs.getLong(2); //STOP.ROUTESTOP_ID

                if (!rs.wasNull()) {
                    stop.setRouteStop(new RouteStop(routeStopID));
                }

                stop.setStopNumber(rs.getInt(3)); // STOP.STOPNUMBER
                stop.setCustomer(new Customer(customerID));
                stop.getCustomer().setNumber(rs.getLong(4)); // CUSTOMER.CUSTOMERNUMBER
                stop.getCustomer().setName(rs.getString(5)); //CUSTOMER.NAME
                
                rs.getLong(6); //STOP.DELIVERYPOINT_ID
                // only stops without a delivery point are updated
                if (rs.wasNull()) {
                    stops.add(stop);
                }
            }
            //the loop through all the stops to be updated
            Iterator it;
            if(stops != null){
                it = stops.iterator();
                sqlStatement = "update stop set INSCANSTARTDATE = ? where STOP_ID = ?";
                stmt2 = con.prepareStatement(sqlStatement);
               
                 while (it.hasNext()) {
                    Stop stop = (Stop) it.next();
                   
                    stmt2.setObject(1, new Timestamp(System.currentTimeMillis()));
                    stmt2.setLong(2, stop.getID());
                    stmt2.executeUpdate();
                    
                }
                
                if(stmt2 != null)
                    stmt2.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(rs, stmt);
                if(stmt2 != null)
                    stmt2.close();
            } catch (Exception sqle) {
                 ExceptionHandlerServer.handle(sqle);
            }
        }
        return;
    } 
     
    @Override
    public void updateStopsForCompleteSoilCount(long distributionPointID)
            throws ServerArchipelException {
		
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> stops = new ArrayList<Stop>();
        
        Stop stop = null;
        
        try {
            String sqlStatement =
                    "select dp.deliverypoint_id, s.stop_id, s.deliverypoint_id \n" +
                    "from distributionpoint dp, department d, customer c, \n" +
                    "     stop s where dp.distributionpoint_id = ? \n" + 
                    "      and dp.department_id = d.department_id \n" +
                    "      and d.customer_id = c.customer_id \n" +
                    "      and s.status in (0, 3, 4) \n" +
                    "      and nvl(s.soilcountstartdate, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') \n" + 
                    "      and s.customer_link_id = c.customer_id ";
            
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            
            rs = stmt.executeQuery();

            long delivPointID = -1;
            
            while (rs.next()) {
                delivPointID = rs.getLong(1); //DISTRIBUTIONPOINT.DELIVERYPOINT_ID
                
                stop = new Stop(rs.getLong(2)); //STOP.STOP_ID
                
                long id = rs.getLong(3); //STOP.DELIVERYPOINT_ID
                if(!rs.wasNull()){
                    if(delivPointID != id){
                        continue;
                    }
                }
                
                stops.add(stop);
            }
            
            if(!stops.isEmpty()) {
                
                DbUtils.close(rs, stmt);
                Iterator<Stop> it = stops.iterator();
                Date date = new Date(System.currentTimeMillis());
                
                sqlStatement = "update stop set soilcountstartdate = ?, systemuser_id = ?, timestamp = ? where STOP_ID = ?";
                stmt = con.prepareStatement(sqlStatement);   
            
                while (it.hasNext()) {
                    stop = it.next();
                    
                    stmt.setDate(1, date);
                    stmt.setLong(2, this.getSysUserID());
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(4, stop.getID());
                    //execute each update
                    stmt.executeUpdate();
                }
            }
          
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return;
    }
}
