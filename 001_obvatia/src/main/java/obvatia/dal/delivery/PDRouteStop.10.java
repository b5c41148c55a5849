package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Database operations for route stops: inactivating them, looking up routes and
 * stops, updating travel and service times, and handling replaced contacts and
 * online route changes.
 */
@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop>
                               implements IPDRouteStop {

    @Override
    public void inactivateRouteStop(long routeStopID,Date dateInactiveForRouteStop) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        Date currentDate = new Date(System.currentTimeMillis());

        try{

            sqlStatement = "update routestop" 
                            + " set dateinactive = ?,"
                            + " systemuser_id = ?,"
                            + " timestamp = ?"
                            + " where routestop_id = ? ";
           
            int idx = 1;
                            
            stmt = con.prepareStatement(sqlStatement);

            //preparedstatements are 1-indexed
            
            if (dateInactiveForRouteStop != null && ABSDateUtils.compareSQLDates(dateInactiveForRouteStop, currentDate) != 1) {
              stmt.setDate(idx++, dateInactiveForRouteStop);
            } else {
              stmt.setDate(idx++, currentDate);
            };
            
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, routeStopID);
            
            stmt.executeUpdate();

        }catch(Exception ex){
            // Failures are only logged, so callers cannot see whether the stop was inactivated.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");        
        }finally{
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }
    
    @Override
    public Route getMinRouteForCustomer(long customerID, java.sql.Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {        
                         
          // Routes are ordered by id and only the first is read, so this returns the route with
          // the lowest id among stops active on endDate. It returns null if there is none.
          String sqlStatement = 
            "select t.route_id, t.routenumber" +
            " from routestop r, route t" +
            " where r.customer_id = ?" +
            " and r.route_id = t.route_id" +
            " and r.dateactive <= ?" +
            " and r.dateinactive > ?" +
            " order by 1 asc";
            
          stmt = con.prepareStatement(sqlStatement);
          
          stmt.setLong(1, customerID);
          stmt.setDate(2, endDate);
          stmt.setDate(3, endDate);                                       
          
          rs = stmt.executeQuery();
          if (rs.next()){
            Route route = new Route(rs.getLong(1));
            route.setRouteNumber(rs.getInt(2));
            return route;
          }
          return null;
        }catch(Exception ex){
          ExceptionHandlerServer.handle(ex);
          return null;
        }finally{
          DbUtils.close(rs, stmt);
        }
    }
    
    @Override
    public ArrayList getRouteStopForCustRouteDelPoint(int stopNumber, long routeID, long custID, DeliveryPoint deliveryPoint) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList routeStops = new ArrayList();

        try {        
                         
          String sqlStatement = 
            " SELECT RS.ROUTESTOP_ID, " +
            "RS.ROUTE_ID, " +
            "RS.STOPNUMBER, " +
            "RS.CUSTOMER_ID, " +
            "RS.DELIVERYPOINT_ID, " +
            "RS.Dateactive, " +
            "RS.Dateinactive " +
            " FROM ROUTESTOP RS " +
            " WHERE RS.ROUTE_ID = ? " +
            "   AND RS.STOPNUMBER = ? "+
            (deliveryPoint != null ? " AND ((RS.DELIVERYPOINT_ID IS NULL) or (RS.DELIVERYPOINT_ID =  ?)) " :  " ");
            
            
            stmt = con.prepareStatement(sqlStatement);
          
            int idx = 1;
            stmt.setLong(idx++, routeID);
            stmt.setInt(idx++, stopNumber);        
            
            // This parameter exists only when the optional clause was appended, so the binding
            // must stay in step with the SQL above.
            if(deliveryPoint != null){               
                stmt.setLong(idx++, deliveryPoint.getID());  
            }
          
                                                 
          
            rs = stmt.executeQuery();
            RouteStop routeStop = null;
                    
            while (rs.next()){
                idx = 1;
                long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                routeStop.setRoute(new Route(rs.getLong(idx++)));                
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                
                long deliveryPointID = rs.getLong(idx++);
                // The wasNull check separates a missing delivery point from an id of 0.
                if(rs.wasNull())
                    routeStop.setDeliveryPoint(null);
                else
                    routeStop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
                
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                
                routeStops.add(routeStop);
          } 
          
        }catch(Exception ex){
          ExceptionHandlerServer.handle(ex);
          return null;
        }finally{
          DbUtils.close(rs, stmt);
        }

        return routeStops;
    }
   
    @Override
    public void updateTravelAndServiceMinutes(long routeStopID, int travelMinutes, int serviceMinutes) 
        throws ServerArchipelException {
        
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
                     
       // The user id is read before the try, so a missing session fails here and is not passed to
       // the exception handler.
       long sysUserID = getSession().getSysUserProfile().getID();
       Timestamp timeStamp = new Timestamp(System.currentTimeMillis()); 

          
       try{       
           String sqlStatement = "UPDATE routestop SET travelminutes = ?, serviceminutes = ?  , SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE routestop_id  = ? ";
             
           stmt = con.prepareStatement(sqlStatement);           
           int index = 1;                      
           stmt.setInt(index++, travelMinutes);                                                                                                                                                                                   
           stmt.setInt(index++, serviceMinutes);                                                                                                                                                                                   
           stmt.setLong(index++, sysUserID);
           stmt.setTimestamp(index++, timeStamp);
           stmt.setLong(index++, routeStopID);                                       
           stmt.executeUpdate();           
       } catch(Exception e){
             ExceptionHandlerServer.handle(e);
       } finally{
           DbUtils.close(stmt);
       }                
    }

    @Override
    public ArrayList getCustomerAndDeliverySchemesForDateField(long parentID)throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;

        ArrayList al = null;
        CustomerDeliveryScheme customerdeliveryscheme = null;
        RouteStop rstop = null;
        Date currentDate = new Date(System.currentTimeMillis());
        long prevDeliverySchemesID = -1;
        long prevDayID = -1;        

        List<Class<?>> toCacheObjectsList = Arrays.asList(new Class[] {RouteStop.class,
                                                                       Route.class,
                                                                       Customer.class,
                                                                       Address.class,
                                                                       DeliveryPoint.class,
                                                                       DeliveryPointOpeningHour.class,
                                                                       DescriptionObject.class});
        try {
          
          // Caching for these classes is switched on for this read and is always stopped in the
          // finally block. Keep the two class lists identical.
          Transaction.startCaching(toCacheObjectsList);
            
          sqlStatement = 
            "SELECT A.DELIVERYSCHEME_ID," +
            "B.CODE,"+                   
            getCFsDescriptionSubSelect("A.DELIVERYSCHEME_ID","DELIVERYSCHEME") + "," +                                 
            "  B.FREQUENCY,B.OFFSETWEEK,A.DAY_ID,DAY.DAYNUMBER, A.SYSTEMUSER_ID,A.TIMESTAMP, A.ACTIVE, RS_ALL.ROUTESTOP_ID, " +
            "RS_ALL.STOPNUMBER, RS_ALL.Dateactive, RS_ALL.Dateinactive, RS_ALL.DELIVERYPOINT_ID, " +
            " RS_ALL.customer_id, RS_ALL.day_id " +        
            " FROM CUSTOMERDELIVERYSCHEME  A left outer join ( " +    
            " SELECT  RS.STOPNUMBER, RS.Dateactive, RS.Dateinactive, RS.DELIVERYPOINT_ID, RS.customer_id, RS.ROUTESTOP_ID \n , CDS.DELIVERYSCHEME_ID, CDS.DAY_ID  "+
            " FROM ROUTESTOP              RS,\n" +
            "       DELIVERYSCHEMESPERSTOP DS,\n" +
            "       ROUTE                  R,\n" +
            "       CUSTOMERDELIVERYSCHEME CDS\n" +
            " WHERE  DS.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
            "   AND R.ROUTE_ID = RS.ROUTE_ID\n" +
            "   AND R.DRIVINGDAY_ID = CDS.DAY_ID\n" +
            "   AND CDS.CUSTOMER_ID = RS.CUSTOMER_ID\n" +
            "   AND CDS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
            " AND (( TRUNC(RS.DATEACTIVE) <= ? AND ? <= TRUNC(RS.DATEINACTIVE) ) OR TRUNC(RS.DATEACTIVE)> ?)\n" +
            " ) RS_ALL  on RS_ALL.DELIVERYSCHEME_ID = A.deliveryscheme_id\n" +
            "  and RS_ALL.customer_id = A.customer_id\n" + 
            "  and RS_ALL.day_id = A.day_id" +
            " ,DELIVERYSCHEME B, DAY WHERE  A.DAY_ID = DAY.DAY_ID AND A.CUSTOMER_ID = ? " +
            " AND A.DELIVERYSCHEME_ID = B.DELIVERYSCHEME_ID ";

            // Required by the merge in the loop, which only compares each row with the one before
            // it.
            sqlStatement += " order by A.DELIVERYSCHEME_ID, A.DAY_ID ";

          stmt = con.prepareStatement(sqlStatement);
          int idx = 1;

          // The first placeholder sits inside the description subselect, so the language id is
          // bound before the three date parameters.
          stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
          // The same current date fills all three date placeholders of the validity filter: active
          // today, or starting later.
          stmt.setDate(idx++, currentDate);
          stmt.setDate(idx++, currentDate);
          stmt.setDate(idx++, currentDate);
  
          stmt.setLong(idx++, parentID);

          rs = stmt.executeQuery();
          al = new ArrayList();
          
          
            while (rs.next()){                
              idx = 1;
              long id = rs.getLong(idx++);
              customerdeliveryscheme = new CustomerDeliveryScheme(id);      
              customerdeliveryscheme.setCode(rs.getString(idx++));
              DescriptionObject dob = new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++));
              ArrayList descr = new ArrayList();
              descr.add(dob);
              customerdeliveryscheme.setAllDescriptions(descr);
              customerdeliveryscheme.setFrequency(rs.getInt(idx++));              
              customerdeliveryscheme.setOffsetWeek(rs.getInt(idx++));
              customerdeliveryscheme.setCustomerID(parentID);
              customerdeliveryscheme.setDay(new Day(rs.getLong(idx++)));
              customerdeliveryscheme.getDay().setDayNumber((byte)rs.getInt(idx++));              
              customerdeliveryscheme.setSystemUserID(rs.getLong(idx++));             
              customerdeliveryscheme.setTimestamp(rs.getTimestamp(idx++));  
              customerdeliveryscheme.setActive("Y".equals(rs.getString(idx++)));

                
              rstop = new RouteStop(rs.getLong(idx++));        
              rstop.setStopNumber(rs.getInt(idx++));
              rstop.setActiveDate(rs.getDate(idx++));
              rstop.setInactiveDate(rs.getDate(idx++));
              long deliveryPoint = rs.getLong(idx++);
              if (rs.wasNull())
                rstop.setDeliveryPoint(null);
              else
                rstop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
           
              // The stop is attached to the day only if it is valid today or starts in the future.
              // This matches the date filter in the subselect. A left join row with no stop has
              // null dates, and the outcome then depends on compareSQLDates.
              if (
                (ABSDateUtils.compareSQLDates(rstop.getActiveDate(), currentDate) <= 0 &&
                 ABSDateUtils.compareSQLDates(currentDate, rstop.getInactiveDate()) <= 0)
                || ABSDateUtils.compareSQLDates(currentDate, rstop.getActiveDate()) < 0) {
                // A fresh list replaces any earlier one, so the day of a new scheme row holds only
                // this stop. Further stops for the same scheme and day are appended to the
                // previous list entry below.
                customerdeliveryscheme.getDay().setRouteStops(new ArrayList());
                customerdeliveryscheme.getDay().getRouteStops().add(rstop);
              }

              customerdeliveryscheme.addRoute(rstop);
                          
            // Rows come ordered by scheme and day, so consecutive rows with the same pair are
            // merged into the last list entry instead of adding a duplicate scheme. This relies on
            // the ORDER BY added above.
            if((prevDeliverySchemesID == customerdeliveryscheme.getID()) && (prevDayID == customerdeliveryscheme.getDay().getID())){
                if(!al.isEmpty()){
                    CustomerDeliveryScheme prevCustomerdeliveryscheme = (CustomerDeliveryScheme)al.get(al.size() - 1);
                    ArrayList routeStops = prevCustomerdeliveryscheme.getDay().getRouteStops();
                    if(routeStops == null){
                        routeStops = new ArrayList();
                    }
                    
                    routeStops.add(rstop);
    
                    prevCustomerdeliveryscheme.getDay().setRouteStops(routeStops);
                    
                    prevCustomerdeliveryscheme.addRoute(rstop);
                }            
            }else{
                al.add(customerdeliveryscheme);
            }
            prevDeliverySchemesID = customerdeliveryscheme.getID();
            prevDayID = customerdeliveryscheme.getDay().getID();
          }
        } catch(Exception e){
          ExceptionHandlerServer.handle(e);
        } finally {
            try{
                Transaction.stopCachingForObjects(toCacheObjectsList);
                DbUtils.close(rs, stmt);            
            }catch(Exception e){ 
                ExceptionHandlerServer.handle(e);
            }
        }
        
        return al;
    }

    @Override
    public void updateRouteStopForReplacedPerson(long contactPersonID, long replaceContactPersonID)  throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
    
    
        try {        
          sqlStatement = "update routestop r\n" +
          "   set r.contactperson_id = ?\n" +
          " where r.contactperson_id = ?\n" +
          "   and r.dateinactive > trunc(sysdate)";
          
          stmt = con.prepareStatement(sqlStatement);
      
          stmt.setLong(1, replaceContactPersonID);
          stmt.setLong(2, contactPersonID);


          stmt.executeUpdate();
          
        }catch(SQLException e){
          ExceptionHandlerServer.handle(e);
        } finally{
          DbUtils.close(stmt);
        }    
    }

    @Override
    public Map<Integer, Object> callOnlineRouteChange(java.sql.Date startDate,
                                                      java.sql.Date oldStartDate,
                                                      long customerNumber,
                                                      String deliveryPointCode,
                                                      int drivingDay,
                                                      long routeNumber,
                                                      String depotCode,
                                                      int stopNumber,
                                                      String delScheme,
                                                      int newDrivingDay,
                                                      long newRouteNumber,
                                                      int newStopNumber,
                                                      String newDelScheme,
                                                      int sortSequence)
                                                      throws SQLException {
        Connection conn    = null;
        CallableStatement stmt = null;    
        
        Map<Integer, Object> map = new HashMap();
        conn = Transaction.getConnection();
        
        try{        
            // Nineteen parameters. The two out parameters at positions 17 and 18 sit between the
            // inputs, so the order of the set calls below must match the procedure signature
            // exactly.
            stmt = conn.prepareCall("{call PACK_ROUTETRANSACTION.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");                    
                
            int idx = 1;
            
            stmt.setDate(idx++, startDate);        
            stmt.setDate(idx++, oldStartDate);
            stmt.setLong(idx++, customerNumber);
            stmt.setString(idx++, deliveryPointCode);
            stmt.setString(idx++, getSession().getCurrentBusinessUnit().getPlant().getCode());
            stmt.setInt(idx++, drivingDay);
            stmt.setLong(idx++, routeNumber);
            stmt.setString(idx++, depotCode);
            stmt.setInt(idx++, stopNumber);
            stmt.setString(idx++, delScheme);
            stmt.setInt(idx++, newDrivingDay);
            stmt.setLong(idx++, newRouteNumber); 
            stmt.setInt(idx++, newStopNumber);
            stmt.setString(idx++, newDelScheme);
            // Position 15 is always passed as an empty string.
            stmt.setString(idx++, "");
            stmt.setInt(idx++, sortSequence);
            //the received error message               
            stmt.registerOutParameter(idx++,java.sql.Types.VARCHAR);
            //the received error number               
            stmt.registerOutParameter(idx++,java.sql.Types.INTEGER);
            // Position 19 comes after the out parameters and carries the system user id.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); 
            
            stmt.execute();

            //the received error message
            map.put(16, stmt.getString(17));                    
            //the received error number      
            map.put(17, stmt.getInt(18));                    
            
             
        }finally{
            DbUtils.close(stmt);
        }
        
        
        return map;
    }
    
    @Override
    public ArrayList<RouteStop> getRouteStopsForRouteControlCreation(long routeID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        ArrayList<RouteStop> routeStops = new ArrayList();

        try {        
                         
          String sqlStatement = 
            "SELECT rs.routestop_id,\n" +
            "       rs.customer_id,\n" +
            "       rs.dateactive,\n" +
            "       rs.dateinactive,\n" +
            "       rs.stoptype,\n" +
            "       rs.stopnumber,\n" +
            "       rs.chargedeliveryfee,\n" +
            "       rs.instructionsstartdate,\n" +
            "       rs.instructionsenddate,\n" +
            "       rs.routelistinstructions,\n" +
            "       rs.deliverypoint_id,\n" +
            "       rs.contactperson_id,\n" +
            "       c.active,\n" +
            "       c.dateinactive,\n" +
            "       rs.sortsequence \n" +
            "   FROM routestop rs\n" +
            "  JOIN customer c\n" +
            "    on c.customer_id = rs.customer_id\n" +
            " WHERE rs.route_id = ?";
            
          stmt = con.prepareStatement(sqlStatement);
          
          int idx = 1;
          stmt.setLong(idx++, routeID);
          
          rs = stmt.executeQuery();  
          
          RouteStop routeStop = null;
                    
          while (rs.next()){
                idx = 1;
          
                long id = rs.getLong(idx++);
                routeStop  = new RouteStop(id);
                routeStop.setRoute(new Route(routeID));  
                
                Customer cust = new Customer(rs.getLong(idx++));
                
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                
                routeStop.setStopType(rs.getInt(idx++));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));
                
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));
                
                routeStop.setRoutListInstructions(rs.getString(idx++));
                
                id = rs.getLong(idx++);
                // Ids of 0 or below, and SQL NULL, which getLong returns as 0, leave the delivery
                // point unset.
                if (id > 0) 
                  routeStop.setDeliveryPoint(new DeliveryPoint(id));
                
                id = rs.getLong(idx++);
                // The contact person follows the same rule: ids of 0 or below leave it unset.
                if (id > 0)
                  routeStop.setContactPerson(new ContactPerson(id));
                
                cust.setActive("Y".equals(rs.getString(idx++)));
                cust.setDateInactive(rs.getDate(idx++));
                
                routeStop.setCustomer(cust);              
                // A NULL sort sequence is read as 0.
                routeStop.setSortSequence(rs.getShort(idx++));
                
                 
                routeStops.add(routeStop);
          } 
          
        }catch(Exception ex){
          // On any error the handler runs and null is returned, not an empty list.
          ExceptionHandlerServer.handle(ex);
          return null;    
        }finally{
          DbUtils.close(rs, stmt);
        }
        
        return routeStops;
    }

    @Override
    public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      
      try{
        // Finds the lowest free sort sequence: the first row of the union is the smallest gap
        // after an existing value (seeded with -1 so 0 is found if free), the second is max + 1.
        // Example: sequences 0, 1, 3 give 2 from the gap branch and 4 from the max branch.
        String sqlStatement = "select SORTSEQUENCE + 1, NEXT_X\n" +
                          "from (\n" +
                          " select SORTSEQUENCE, lead(SORTSEQUENCE) over (order by SORTSEQUENCE) NEXT_X\n" +
                          " from ( select SORTSEQUENCE\n" +
                          "        from ROUTESTOP\n" +
                          "        where ROUTESTOP.ROUTE_ID = ?\n" +
                          "        and   ROUTESTOP.DATEINACTIVE >= sysdate - ?\n" +
                          "       union \n" +
                          "       select -1\n" +
                          "       from dual)\n" +
                          " )\n" +
                          " where SORTSEQUENCE <> NEXT_X-1\n" +
                          " union \n" +  
                          " select  max(RS1.SORTSEQUENCE) + 1, max(RS1.SORTSEQUENCE) + 1\n" +
                          "                       from  ROUTESTOP RS1 \n" +
                          "                       where RS1.ROUTE_ID = ? \n" +
                          "                       and   RS1.DATEINACTIVE >= sysdate - ?";
                          
                          
        stmt = con.prepareStatement(sqlStatement);
        
        stmt.setLong(1, routeID);
        // The window counts back this many days from sysdate, so stops that went inactive within
        // it still hold their sequence and are not reused.
        stmt.setInt(2, ssDeliverySortSequenceUsage);
        stmt.setLong(3, routeID);
        stmt.setInt(4, ssDeliverySortSequenceUsage);
        
        rs = stmt.executeQuery();
        
        
        // Only the first row is read. The union has no ORDER BY, so the shown SQL does not fix
        // which of the gap and max + 1 rows comes first.
        if (rs.next())
          return (short) rs.getShort(1);
        else
          return 0;
        
      }catch(Exception ex){
        ExceptionHandlerServer.handle(ex);
        return 0;    
      }finally{
        DbUtils.close(rs, stmt);
      }    
    }
    

}
