package obvatia.dal.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {
	@Override
	public DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		DTORoute route=null;
		try{
			
			sqlStatement="select r.route_id,\n"+
					 "       r.routenumber,\n"+
					 "       r.description, \n"+
				     "       c.customernumber, \n"+
				     "       c.name\n"+
				     "  from customer c, deliverypoint dp,  routestop rs ,  route r\n"+
				     " where dp.customer_id = c.customer_id\n"+
				     "   and rs.deliverypoint_id = dp.deliverypoint_id\n"+
				     "   and c.customer_id = ( select c2.sortcustomer_id from customer c2 where c2.customer_id = ? )\n"+
				     "   and r.route_id = rs.route_id\n"+
				     "   and rs.route_id = ?\n";
			
			// The delivery point filter is optional: ids of 0 or below leave it out, and then the
			// third parameter must not be bound either.
			if (deliveryPointID>0){
			sqlStatement+="and rs.deliverypoint_id = ?";
			}
			
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			stmt.setLong(2, routeID);
			
			if (deliveryPointID>0){
			stmt.setLong(3, deliveryPointID);
			}
			
			rs=stmt.executeQuery();
			
			// Only the first matching row is read; with several delivery points on the route the
			// result comes from whichever row the database returns first.
			if (!rs.next()) return null;
			
			
			route=new DTORoute(rs.getLong(1));
			route.setNumber(rs.getInt(2));
			route.setDescription(rs.getString(3));
			// The main customer's number and name are carried in the driving-day field of the
			// route.
			route.setDrivingDay(new DTOCodeDesc(rs.getLong(4),rs.getString(5)));
			return route;

		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException {
		return existsRoutesForLockerMainCustomer(mainCustomerID,-1);
	}
	
	@Override
	public ArrayList existsRoutesForLockerMainCustomer(long mainCustomerID,long routeID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		ArrayList routes = new ArrayList();
		int idx;
		try{
			// The inner query is ordered before rownum is applied, so the 15-row cap keeps the
			// lowest route ids rather than an arbitrary 15 rows.
			sqlStatement="select dynamicsql.*, rownum rnum\n" +
	  		    				  "          from (\n" +
	  		    				  "          select   x.route_id, x.code, r.routenumber, r.description, mc.customernumber, mc.name,x.subdpcode\n" +
	  		    				  "  from (select rs.route_id, dp.code,subdp.code subdpcode\n" +
	  		    				  "          from customer c, deliverypoint dp, routestop rs, customer subc, deliverypoint subdp\n" +
	  		    				  "         where dp.customer_id = c.customer_id\n" +
	  		    				  "           and dp.deliverypoint_id = rs.deliverypoint_id\n" +
	  		    				  "           and c.customer_id = ? \n" +
	  		    				  "           and c.maincustomertype = ?\n" +
	  		    				  "           and subc.sortcustomer_id=c.customer_id\n" +
	  		    				  "            and subc.maincustomertype = ?\n"+
	  		    				  "           and subdp.maincustomerdeliverypoint_id=dp.deliverypoint_id\n"+
	  		    				  "           and subdp.customer_id=subc.customer_id\n"+
	  		    				  "         group by c.sortcustomer_id, rs.route_id,dp.code,subdp.code) x,\n" +
	  		    				  "       route r,\n" +
	  		    				  "       customer mc\n" +
	  		    				  " where r.route_id = x.route_id\n" +
	  		    				  "   and mc.sortcustomer_id = ? \n" +
	  		    				  "   and mc.maincustomertype = ?\n" +
	  		    				  "   and not exists\n" +
	  		    				  " (select 1\n" +
	  		    				  "          from deliverypoint dp2, routestop rs2\n" +
	  		    				  "         where dp2.customer_id = mc.customer_id\n" +
	  		    				  "           and rs2.deliverypoint_id = dp2.deliverypoint_id\n" +
	  		    				  "           and rs2.route_id = x.route_id)\n" +
	  		    				(routeID>0?"and x.route_id=?\n":"")+
	  		    				  "          order by 1 )dynamicsql\n" +
	  		    				  "         where rownum <= ?";	
			
			
			stmt=con.prepareStatement(sqlStatement);
			
			idx=1;
			// Placeholder order must match the SQL text: main customer id, type 2, type 3, main
			// customer id again, type 3, then the optional route id, then the row limit. Adding or
			// moving a condition means renumbering these calls.
			stmt.setLong(idx++, mainCustomerID);
			stmt.setLong(idx++, 2L);
			stmt.setLong(idx++, 3L);
			stmt.setLong(idx++, mainCustomerID);
			stmt.setLong(idx++, 3L);
			// The route id is bound only when the "and x.route_id=?" clause was appended above;
			// both checks use routeID>0 so the placeholder count stays in step. The one-argument
			// overload passes -1 to skip the filter.
			if (routeID>0)
			stmt.setLong(idx++, routeID);
			// at most 15 rows
			stmt.setLong(idx++, 15L);
			
			rs=stmt.executeQuery();
			
			
			while (rs.next()){
				// Column positions follow the select list: route_id, code, routenumber,
				// description, customernumber, name, subdpcode. The main customer's number and
				// name go into the driving-day slot and the sub delivery point code into the
				// scheme's user-language description.
				idx=1;
				DTORoute route=new DTORoute(rs.getLong(idx++));
				route.setDeliveryScheme(new DeliveryScheme());
				route.getDeliveryScheme().setCode(rs.getString(idx++));
				route.setNumber(rs.getInt(idx++));
				route.setDescription(rs.getString(idx++));
				route.setDrivingDay(new DTOCodeDesc(rs.getLong(idx++),rs.getString(idx++)));
				route.getDeliveryScheme().setDescriptionUserLang(rs.getString(idx++));
				routes.add(route);
			}
			return routes;
			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public boolean areLockersLinkedToSubCustomer(long subCustomerID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		boolean exists=false;
		try{
			sqlStatement="SELECT MIN(dp.deliverypoint_id) FROM deliverypoint dp WHERE dp.customer_id = ? AND dp.maincustomerdeliverypoint_id IS NOT NULL";
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, subCustomerID);
			
			rs=stmt.executeQuery();
			
			if (rs.next()) {
				long id=rs.getLong(1);
				// MIN over no rows still yields one row holding NULL, so wasNull is what tells "no
				// linked delivery point" apart from a real id.
				exists=(!rs.wasNull()) && id>0;
			}
			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return exists;

	}

	@Override
	public void unlinkLockersForSubCustomer(long subCustomerID, int customerType) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		String sqlStatement=null;
		// One timestamp is shared by every statement so all rows changed in this unlink carry the
		// same time.
		Timestamp today = new Timestamp(System.currentTimeMillis());
		
		try{
			// Change the status of the lockers of wearers that have an external locker.
			sqlStatement="update locker l\n" + 
					 "   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
					 " where l.locker_id in (select we.locker_id\n" + 
					 "                         from wearer w, weareremployment we\n" + 
					 "                        where w.customer_id = ?\n" + 
					 "                          and we.wearer_id = w.wearer_id" +
					 "                          and we.externallocker_id is not null )"  ;
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			stmt.close();
			
			// From wearerEmployment, change the status of the external lockers of the sub-customer's wearers.
			sqlStatement="update locker l\n" + 
					 "   set l.lockerstatus = 1   ,l.timestamp=?,l.systemuser_id=?\n" +
					 " where l.locker_id in (select we.externallocker_id\n" + 
					 "                         from wearer w, weareremployment we\n" + 
					 "                        where w.customer_id = ?\n" + 
					 "                          and we.wearer_id = w.wearer_id)"  ;
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			stmt.close();
			
			// Remove the references to the external locker. In the case that there was a delivery point (physical locker) assigned to the wearer,
			// the reference is reassigned to that, otherwise it is left empty.
			
			sqlStatement="update weareremployment we\n" + 
					 "   set we.externallocker_id = null, we.timestamp = ?, we.systemuser_id = ?,   we.deliverypoint_id =\n" + 
					 "       (select l.deliverypoint_id\n" + 
					 "          from locker l\n" + 
					 "         where l.locker_id = we.locker_id), we.locker_id = null \n" + 
					 " where we.wearer_id in (select w.wearer_id from wearer w where w.customer_id = ? ) and we.externallocker_id is not null";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			stmt.close();
			
			
			// The same for physical deliverypoints
			sqlStatement=" update deliverypoint dp\n" +
	         "    set dp.maincustomerdeliverypoint_id = null,dp.timestamp=?,dp.systemuser_id=?\n" +
	         "    where dp.customer_id = ?";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, today);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setLong(3, subCustomerID);
			stmt.executeUpdate();
			stmt.close();
			
			
			// Update the customer type.
				sqlStatement="update customer c set c.maincustomertype=?,c.timestamp=?,c.systemuser_id=?,c.sortcustomer_id = null\n"+
			             "where c.customer_id=?";

				stmt=con.prepareStatement(sqlStatement);

				
				stmt.setInt(1, customerType);
				stmt.setTimestamp(2, today);
				stmt.setLong(3,getSession().getSysUserProfile().getID());
				
				stmt.setLong(4, subCustomerID);
			 
				stmt.executeUpdate(); 

		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
		
	}
	
	@Override
	public ArrayList<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		ArrayList<DTOCodeDesc> list = null;
		try{
			// Only type-3 customers with locker management and a set sort customer qualify; rownum
			// = 1 after ordering by code keeps the delivery point with the lowest code.
			sqlStatement="select *\n" +
				     "  from (select sc.customer_id,\n" +
				     "               sc.maincustomertype,\n" +
				     "               sc.sortcustomer_id,\n" +
				     "               sc.customernumber   sc_customerno,\n" +
				     "               sc.name             sc_customername,\n" +
				     "               dp.code             sc_depcode,\n" +
				     "               dp.description      sc_depdesc,\n" +
				     "               mc.customernumber   mc_customerno,\n" +
				     "               mc.name             mc_customername,\n" +
				     "               mcdp.code           mc_depcode,\n" +
				     "               mcdp.description    mc_depdesc\n" +
				     "          from customer      sc,\n" +
				     "               deliverypoint dp,\n" +
				     "               deliverypoint mcdp,\n" +
				     "               customer      mc\n" +
				     "         where dp.customer_id = sc.customer_id\n" +
				     "           and sc.lockermanagement = 'Y'\n" +
				     "           and sc.maincustomertype = 3\n" +
				     "           and dp.maincustomerdeliverypoint_id is not null\n" +
				     "           and sc.sortcustomer_id is not null\n" +
				     "           and sc.customer_id = ?\n" +
				     "           and mcdp.customer_id = sc.sortcustomer_id\n" +
				     "           and mcdp.deliverypoint_id = dp.maincustomerdeliverypoint_id\n" +
				     "           and mc.customer_id = sc.sortcustomer_id\n" +
				     "         order by dp.code) x\n" +
				     " where rownum = 1";
			
			stmt=con.prepareStatement(sqlStatement);
			
			
			stmt.setLong(1, subCustomerID);
			
			rs=stmt.executeQuery();
			// The list is created after the query runs, so an empty list means no connected
			// delivery point and null means the query failed.
			list = new ArrayList<DTOCodeDesc>();
			
			if (rs.next()) {
				DTOCodeDesc scDep = new DTOCodeDesc (-1L, rs.getString(6), rs.getString(7));
				DTOCodeDesc mcCust = new DTOCodeDesc (rs.getLong(8), rs.getString(9));
				DTOCodeDesc mcDep = new DTOCodeDesc (-1L, rs.getString(10), rs.getString(11));
				// Fixed order for callers: main customer delivery point, sub-customer delivery
				// point, then main customer number and name. The two delivery point entries use -1
				// as id.
				list.add(mcDep);
				list.add(scDep);
				list.add(mcCust);
			}
			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	@Override
	public boolean existsCustomersForBUPerUserGroup(long customer_id) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		ArrayList array= new ArrayList();
		try{
			sqlStatement="select bug.businessunit_id from businessunitsperusergroup bug where\n"+
					"bug.usergroup_id = ? ";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getSysUserProfile().getUserGroup().getID());
			rs=stmt.executeQuery();
			
			while (rs.next()){
				array.add(rs.getLong(1));
			}
			rs.close();
		    stmt.close();
		    
		    // An empty group list would build "in ()", which is not valid SQL, so the method
		    // returns false before the second query is built.
		    if (array.isEmpty()) return false;
		    
		    sqlStatement="SELECT 1\n"+
		    		"FROM CUSTOMER CUSTOMER WHERE\n"+
		    		" EXISTS (SELECT 1 \n"+
		    		         "          FROM CUSTOMERACTIVITIES CA  \n"+
		    		         "          WHERE CA.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID  \n"+
		    		         "           AND (CA.PROCESSBUSINESSUNIT_ID in ("+getParams(array.size())+") OR CA.INVOICEBUSINESSUNIT_ID in ("+getParams(array.size())+"))\n"+
		    		         "            OR CUSTOMER.DEFAULTBUSINESSUNIT_ID in ("+getParams(array.size())+") OR \n" +
		    		         "            CUSTOMER.DEFAULTINVOICEBUSINESSUNIT_ID in ("+getParams(array.size())+"))                \n"+
		    		         "   AND CUSTOMER.CUSTOMER_ID =? ";
		    		         
		    stmt=con.prepareStatement(sqlStatement);
		    
		    Iterator it = array.iterator();
			int idx=1;
			while (it.hasNext()){
				stmt.setLong(idx++, (Long)it.next());
				
			}
			
			it = array.iterator();
			while (it.hasNext()){
				stmt.setLong(idx++, (Long)it.next());
				
			}
			
			it = array.iterator();
			while (it.hasNext()){
				stmt.setLong(idx++, (Long)it.next());
				
			}
			
			it = array.iterator();
			while (it.hasNext()){
				stmt.setLong(idx++, (Long)it.next());
				
			}
			
			stmt.setLong(idx++,customer_id);
			
			rs=stmt.executeQuery();
			
			// Any row means the customer matches one of the group's business units; the exception
			// path also reports false.
			if (!rs.next()) return false;
		    

		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		} finally{
			DbUtils.close(rs, stmt);
		}
		return true;
	}
	
	
	
	@Override
	public ArrayList loadTimestampAndSysuser(long customerID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		ArrayList list=null;
		try{
			sqlStatement="select c.timestamp,c.systemuser_id from customer c where c.customer_id=?";
			stmt=con.prepareStatement(sqlStatement);
			
			stmt.setLong(1,customerID);

			rs=stmt.executeQuery();
			
			if (!rs.next()) return null;
			
			// Entry 0 is the timestamp, entry 1 the system user id as a Long; null is returned
			// when the customer does not exist.
			list=new ArrayList();
			list.add(rs.getTimestamp(1));
			list.add(rs.getLong(2));
			
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	@Override
	public DTORoute findRouteAtSubCustomer(long mainCustomerID,long routeID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		DTORoute route=null;
		try{
			// Finds a type-3 sub-customer of the main customer that has no delivery point on the
			// given route; only the first such row is used.
			sqlStatement="select c.customernumber, \n"+
	                     "       c.name\n" +
	                     "  from customer c\n" + 
	                     " where c.sortcustomer_id = ? \n" + 
	                     "   and c.maincustomertype = 3\n" + 
					"and not exists (   \n"+
	            	"    select 1\n"+
					"  from deliverypoint dp2,  routestop rs2 \n"+
					" where dp2.customer_id  = c.customer_id\n"+
					"   and rs2.deliverypoint_id = dp2.deliverypoint_id\n"+
					"   and rs2.route_id = ?\n"+
	            	")";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, mainCustomerID);
			stmt.setLong(2, routeID);
			rs=stmt.executeQuery();
			
			if (!rs.next()) return null;
			
			
			// This result holds a sub-customer, not a route: the id field gets the customer number
			// and the description gets the customer name.
			route=new DTORoute(-1L);
			route.setID(rs.getLong(1));
			route.setDescription(rs.getString(2));
			return route;

		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public String getPathToOpenFile(long customerID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		String path = null;
		try{
			sqlStatement="select cu.taxexemptcertificatedocument\n" +
	                     "  from customer cu\n" +
	                     " where cu.customer_id = ? \n";
			
			stmt=con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			
			rs=stmt.executeQuery();
			
			if (rs.next()){
				path=rs.getString(1);
			}

		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return path;
	}
	
	@Override
	public void updateAllCustomersForCurrentPlant(long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		String sqlStatement=null;
		try{
			// Changes every customer whose default business unit belongs to the plant; customers
			// linked to the plant only through invoice units are left as they are.
			sqlStatement = "update CUSTOMER C " +
						   "   set C.SCRUTINYEXCLUDECHECKBAGS = ?, " +
						   "C.SCRUTINYEXCLUDECHECKDV = ?, " +
						   "C.SYSTEMUSER_ID = ?, " +
						   "C.TIMESTAMP = ? " +
						   " where C.DEFAULTBUSINESSUNIT_ID in " +
						   "       (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) ";

			
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			// Both scrutiny flags are always set to the same value, stored as 1 or 0.
			stmt.setInt(index++, customerExcludeScrutiny?1:0);
			stmt.setInt(index++, customerExcludeScrutiny?1:0);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index, plantID);
			stmt.executeUpdate();
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
	}

	// Marks every product list of the customer as not charging outstanding loans.
	private void updatePLPCNotChargeOutstandingLoans(long customerID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		try{
			stmt = con.prepareStatement(" UPDATE PRODUCTLISTPERCUSTOMER PLPC " +
					" SET PLPC.NOTCHARGEOUTSTANDINGLOANS = ?, PLPC.SYSTEMUSER_ID = ?, PLPC.TIMESTAMP = ? " +
					" WHERE PLPC.CUSTOMER_ID = ? ");
			stmt.setString(1, "Y");
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, customerID);
			stmt.executeUpdate();
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean isCustomerReturnCleanPerPLPC(long plpcID) throws ServerArchipelException {
		Connection con=Transaction.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		boolean result = false;
		try{
			String sqlStatement = "SELECT C.CLEANRETURNFREEOFCHARGE FROM CUSTOMER C, PRODUCTLISTPERCUSTOMER PLPC WHERE C.CUSTOMER_ID = PLPC.CUSTOMER_ID AND PLPC.PRODUCTLISTPERCUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plpcID);


			rs = stmt.executeQuery();
			// Only the stored value "Y" counts as true; a missing product list or any other value
			// gives false.
			if(rs.next())
				result = "Y".equals(rs.getString(1));

			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
