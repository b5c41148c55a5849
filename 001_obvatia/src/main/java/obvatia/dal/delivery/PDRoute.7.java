package obvatia.dal.delivery;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.plant.Depot;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRoute extends PersistenceDelegate<Route> implements IPDRoute {

	@Override
	public Route getRouteByNumberDayAndPlant(
			int routeNumber, long drivingDayID, long plantID) 	throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        
        try 
        {
            String sqlStatement = "select r.route_id, p.code, p.name " + 
              (drivingDayID > 0 ? " , (select dd.description from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) " : " ") +
            "from route r, plant p where r.routenumber = ? " +
              (drivingDayID > 0 ? "      and r.drivingday_id = ? " : " ") +
            "      and r.plant_id = ? and r.plant_id = p.plant_id ";
            
            stmt = con.prepareStatement(sqlStatement);
            // Placeholder positions depend on drivingDayID: with a day, the order is language,
            // route number, day, plant (1 to 4); without one, it is route number, plant (1 and 2).
            int idx = 1;
            if(drivingDayID > 0)
              stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setInt(idx++, routeNumber);
            if(drivingDayID > 0)
              stmt.setLong(idx++, drivingDayID);              
            stmt.setLong(idx++, plantID);
            rs = stmt.executeQuery();
            // Only the first matching row is used; if several routes share the number, day and
            // plant, the one chosen depends on the database's row order.
            if (rs.next())  {
                r = new Route(rs.getLong(1));
                // loadInfo runs before the plant fields are set, so the code and name read from
                // this query overwrite whatever loadInfo put there.
                loadInfo(r);
                r.getPlant().setCode( rs.getString(2) ); 
                r.getPlant().setName( rs.getString(3) ); 
                // Column 4 exists only when the day subquery was added, so this read must stay
                // under the same drivingDayID > 0 test as the SQL.
                if(drivingDayID > 0)
                {
                  r.getDrivingDay().addDescription(new DescriptionObject('X',getSession().getCurrentLanguage(),rs.getString(4)));
                }
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
        
       return r;
	}	
	

	@Override
	public Route getRouteByCustomerAndDeliveryDate(
			long customerID, Date deliveryDate) 	throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Route r = null;

		try {
			String sqlStatement = "select rc.route_id\n" +
					"  from routecontrol rc, routestop rs, stop s\n" +
					" where rc.route_id = rs.route_id\n" +
					"   and rs.routestop_id = s.routestop_id\n" +
					"   and s.customer_link_id = ?\n" +
					"   and rc.drivingdate = ?\n";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, deliveryDate);
			// The day-description subquery comes first in the SQL, so its language parameter must
			// be bound before the route number; adding or reordering optional clauses means
			// shifting every later index.
			rs = stmt.executeQuery();
			// A customer on more than one route that date yields several rows; only the first one
			// is returned.
			if (rs.next())  {
				r = new Route(rs.getLong(1));
				loadInfo(r);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return r;
	}	

	@Override
	public ArrayList getRoutesForPendingDeliveries(Date deliveryDate, 
	                                      long customer_ID,
	                                      long deliveryPoint_ID) 
		                                  		      throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList allRoutes = null;
		Route route = null;
		
		try 
		{
		  String sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n" +
						"    from routecontrol rc, route r, routestop rs\n" +
						"      where rc.drivingdate = ?  \n" +
						"       and rc.route_id = r.route_id \n" +
						"       and rs.route_id = r.route_id and rs.customer_id = ? ";

		  stmt = con.prepareStatement(sqlStatement);
		  stmt.setDate(1, deliveryDate);
		  stmt.setLong(2, customer_ID);
		  rs = stmt.executeQuery();
		  allRoutes = new ArrayList();
		  while(rs.next())
		  { 
		    route = new Route(rs.getLong(1));
		    route.setRouteNumber(rs.getInt(2));
		    route.setDescription(rs.getString(3));
		    route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
		    allRoutes.add(route);
		  }

		  // no route control for that date: fall back to the routes planned for that weekday
		  if(allRoutes.isEmpty())
		  {
			  // The first statement is closed before stmt is reassigned, because the finally block
			  // closes only the last statement held in stmt.
			  DbUtils.close(stmt); // a nu se deschide duble
			  
		     sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n" +
 			                "  from routestop rs, route r\n" +
 			                "    where rs.route_id = r.route_id\n" +
 			                "      and r.drivingday_id = ?\n" +
 			                "      and rs.customer_id = ? \n" +

 			                "      and ((nvl(rs.deliverypoint_id, 0) = 0) or (rs.deliverypoint_id = ?))  ";
			 

		     stmt = con.prepareStatement(sqlStatement);
			 stmt.setInt(1, ABSDateUtils.getABSDayOfWeek(deliveryDate));
			 stmt.setLong(2, customer_ID);
			 stmt.setLong(3, deliveryPoint_ID);

			 rs = stmt.executeQuery();
			 // The list is rebuilt rather than reused, so an empty result here still returns an
			 // empty list, not null.
			 allRoutes = new ArrayList();
			  while(rs.next())
			  { 
			    route = new Route(rs.getLong(1));
			    route.setRouteNumber(rs.getInt(2));
			    route.setDescription(rs.getString(3));
			    route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
			    allRoutes.add(route);
			  }

		  }
		  
		}catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
		
		return allRoutes;
	}
	




	/*
	 * 	(non-Javadoc)
	 * @see obvatia.dal.delivery.IPDRoute#getAllScansByRoute(obvatia.util.SelectionCriteria)
	 */

	@Override
	public ArrayList getAllScansByRoute(final SelectionCriteria sc) throws ServerArchipelException {
		// A null or condition-free criteria returns null, not an empty list.
		if ( sc == null || sc.getNoConditions() == 0) 
			return null;
		
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null, descstmt = null;
		ResultSet rs = null, rsDesc = null;
		ArrayList result = null;
		java.sql.Date date = null;
		int day = 0;
		
		
		
		boolean selectOnLastInRoute = false;
		boolean selectOnPlannedOutRoute = false;

		try{
			SelectionCriteria.ConditionObject co;
			// These pseudo-fields are taken out of sc before getSQLWhere runs, so they never
			// become columns in the generated WHERE clause; sc is changed for the caller as well.
			co = sc.getConditionForField("date");
			if (co != null){
				date = (java.sql.Date)co.value;
				sc.removeCondition(co);	
			}
			co = sc.getConditionForField("DRIVINGDAY");
			if (co != null){
				// DRIVINGDAY must hold an Integer; any other type throws ClassCastException, which
				// the SQLException handler below does not catch.
				day = ((Integer)co.value).intValue();
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectionOnLastInRoute");
			if (co != null){
			  selectOnLastInRoute = true;
			  sc.removeCondition(co);
			}
			co = sc.getConditionForField("selectionOnPlannedOutRoute");
			if (co != null){
			  selectOnPlannedOutRoute = true;
			  sc.removeCondition(co);
			}
			
			String sqlStatement = "select ROUTENUMBER, BATCHNUMBER, DAYNUMBER, \n\t\t\t\t               DESCRIPTION, CODE, GARMENTSOILSCANNED, DEPOTDESC, SORTBATCHDESC \n";
			
			// When both flags are present, the pickup view (last-in date) wins.
			if(selectOnLastInRoute)
			{
			  sqlStatement += "                     from V_SCANSBYROUTE_PICKUP A \n"+
			                    "                      where DAYNUMBER = ? \n"   +
			                  "                     AND LASTINDATE = ? \n";
			}
			else if(selectOnPlannedOutRoute)
			{
			  sqlStatement += "                     from V_SCANSPERROUTE_DELIVERY A \n"+
			                    "                      where DAYNUMBER = ? \n"   +
			                  "                     AND PLANNEDOUTDATE =? \n";

			}
			else
			{
			  // Without either selection flag there is no view to query, so null is returned.
			  return null; 
			}
			
            String sqlWhere = getSQLWhere(sc);
		    if (sqlWhere != null)
		    {
               // getSQLWhere's result is appended right after "AND", so it must start with
               // whitespace or the SQL is malformed.
               sqlStatement += "AND" + sqlWhere + "\n";
		    } 
			stmt = conn.prepareStatement(sqlStatement);
			// idx ends at 3 after the day and date, and the criteria's own bind variables start
			// there.
			int idx = 1;
			
			if(selectOnLastInRoute)
			{
			  stmt.setInt(idx++, day);
			  stmt.setDate(idx++, date);
			} 
			else if (selectOnPlannedOutRoute)
			{
			  stmt.setInt(idx++, day);
			  stmt.setDate(idx++, date);
			}
		    if ( sqlWhere != null ) 
					doBindVariables(idx,stmt,sc);
			
		    rs = stmt.executeQuery();
			result = new ArrayList();
			  
		    String descStatement = "SELECT " + 
				getCFsDescriptionSubSelect("d.day_id", "day", "" + getSession().getCurrentLanguage().getID()) +
		        "FROM DAY D \n" +
		        "WHERE D.DAYNUMBER = ?" ;
		   
		    // The description query depends only on day, not on the row, so the same prepared
		    // statement is re-executed for every route.
		    descstmt = conn.prepareStatement(descStatement);
			descstmt.setInt(1, day);
			while(rs.next())
		    { int indx = 1;
			  Route r = new Route();
			  r.setRouteNumber(rs.getInt(indx++));
			  r.setSortBatchDefinition(new SortBatchDefinition());
			  r.getSortBatchDefinition().setBatchNumber(rs.getInt(indx++));
			  r.setDrivingDay(new Day());
			  // DAYNUMBER is read as a byte, so values outside -128..127 would not fit.
			  r.getDrivingDay().setDayNumber(rs.getByte(indx++));
			  r.setDescription(rs.getString(indx++));
			  r.setDepot(new Depot());
			  r.getDepot().setCode(rs.getString(indx++));
			  r.setPrintOrderForm(rs.getInt(indx++));
			  r.getDepot().setDescription(rs.getString(indx++));
			  r.getSortBatchDefinition().setDescription(rs.getString(indx++));
			  try{
			    rsDesc = descstmt.executeQuery();
			    if(rsDesc.next())
				{
				  r.getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rsDesc.getString(1));
				}
				result.add(r);
			  }finally
			  { 
				  if(rsDesc!=null){
					  rsDesc.close();
				  }
			  }
		    }
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally { 
			try {
				if(rs!=null){
					rs.close();
				}
				if(stmt!=null){
					stmt.close();
				}
				if(descstmt!=null){
					descstmt.close();
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return result;
	}
	
	@Override
	public String getAllDrivingsDaysForCustAndPlant(long custID, long plantID)
	throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer allDays = new StringBuffer("");
        
        try 
        {
            String sqlStatement = "select distinct r.drivingday_id, d.daynumber   \n" +
                "   from route r, routestop rs , day d  \n" +
                "   where  r.plant_id = ?  and rs.route_id = r.route_id and rs.customer_id = ?  and   d.day_id = r.drivingday_id order by 2";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, custID);
            rs = stmt.executeQuery();
            while (rs.next()) 
            {
            	// Day numbers are joined with no separator, so the result reads like "135"; this
            	// only stays unambiguous while every day number is a single digit. Rows come
            	// sorted by day number, and no match gives an empty string.
            	allDays.append(rs.getInt(2));
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
        
       return allDays.toString();
	}
		
	
	@Override
	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNumber, long plantID)
	throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allDays = new ArrayList();
        
        try 
        {
            String sqlStatement = "select r.drivingday_id   from route r  where r.plant_id = ?    and r.routenumber = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            
            stmt.setLong(idx++, plantID);
            stmt.setInt(idx++, routeNumber);
            rs = stmt.executeQuery();
            while (rs.next()) 
            {
            	// drivingday_id is read as an int even though day ids are handled as long
            	// elsewhere.
            	allDays.add(Integer.valueOf(rs.getInt(1)));
            }
        }catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
       }
        
       return allDays;
	}
	
	@Override
	public void loadInfoForCreateRouteControl(Route obj) throws ServerArchipelException {
		try {
			loadInfo(obj);
			Route r = (Route)obj;
			if (r.getDriver() != null) {
				// Driver and truck are loaded only when loadInfo filled them in.
				genericLoadInfo(r.getDriver());
			}
			if (r.getTruck() != null) {
				genericLoadInfo(r.getTruck());
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}		
	
	/*
	 * (non-Javadoc)
	 * @see obvatia.dal.delivery.IPDRoute#getRouteIDForOutscanSortBatch(int, long, java.sql.Date)
	 */
	
	@Override
	public Route getRouteIDForOutscanSortBatch(int driveDay,
											   long custId, 
											   Date plannedDate) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
        Route result = null;
        String sql = "select r.route_id\n" +
        		"  from route r\n"+
        		" where r.drivingday_id = ?\n"+
        		"   and exists (select 1\n"+
                "          from routestop rs\n"+
                "         where rs.customer_id = ?\n"+
                "           and rs.dateactive <= ?\n"+
                "           and ? < rs.dateinactive\n"+
                "           and r.route_id = rs.route_id)";
        try 
        {
           stmt = con.prepareStatement(sql);
           stmt.setInt(1, driveDay);
           stmt.setLong(2, custId);
           stmt.setDate(3, plannedDate);
           stmt.setDate(4, plannedDate);
           rs = stmt.executeQuery();
           // Only the route id is set, not the other fields; when several routes match, the first
           // row returned is used.
           if (rs.next()) {
        	   result = new Route(rs.getLong(1));
           } 
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e); 
        } finally {
        	DbUtils.close(rs, stmt);
       }
        return result;
    }
	
	}
