package obvatia.dal.billing;
import obvatia.bl.billing.DeliverySignature;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * DAO implementation for the translation of Stop data between the objects and the database.
 */
@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

	@Override
	public Stop getMoveOutStopForLinkOrdersToRouteStatusControl(long stopID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
        ResultSet rs = null;
		Stop stop = null; 
        try {
			String sqlStatement = 
				"select rc.routecontrol_id, rc.drivingdate, \n" +
                "       rc.route_id, r.routenumber, r.description, \n" +
                "       st.stop_id, st.stopnumber, st.customer_link_id, st.status, \n" +
                "       st.routestop_id, st.deliverypoint_id \n" +
                "from routecontrol rc, route r, \n" +
                "     stop st where rc.route_id = r.route_id \n" +
                "      and rc.routecontrol_id = st.routecontrol_id \n" +
                "      and st.movedtostop_id = ? \n" +
                "      and st.status = 2 ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			long id = -1;
			stmt.setLong(idx++, stopID);
			rs = stmt.executeQuery();
			RouteControl rc = null;
			// When several status-2 stops were moved to the same stop, the last row read wins.
			// Returns null when none match or when an exception is handled.
			while (rs.next()) {
				idx = 1;
				rc = new RouteControl(rs.getLong(idx++));
				rc.setDrivingDate(rs.getDate(idx++));
				rc.setRoute(new Route(rs.getLong(idx++)));
				rc.getRoute().setRouteNumber(rs.getInt(idx++));
				rc.getRoute().setDescription(rs.getString(idx++));
				stop = new Stop(rs.getLong(idx++));
				stop.setStopNumber(rs.getInt(idx++));
				stop.setCustomer(new Customer(rs.getLong(idx++)));
				stop.setStatus(rs.getInt(idx++));
				// The routestop and deliverypoint columns are read as a pair. If routestop is
				// null, deliverypoint is skipped and idx is advanced past it, so the delivery
				// point keeps whatever the Stop constructor set.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					stop.setRouteStop(new RouteStop(id));
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						stop.setDeliveryPoint(new DeliveryPoint(id));
					} else {
						stop.setDeliveryPoint(null);
					}
				} else {
					stop.setRouteStop(null);
					++idx;
				}
				stop.setRouteControl(rc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stop;
	}

	
	/**
     * Returns the ID of the active stop.
     * 
     * It looks by means of the given route ID, the given driving date,
     * the given customer ID and the given delivery point ID for an existing stop
     * with status 3, 0 or 2.
     * 
     * @param routeID the ID of the route
     * @param drivingDate the driving date for which to look
     * @param customerID the object ID of the customer
     * @param deliveryPointID the object ID of the delivery point, or 0 or less for none
     * @return the ID of the found stop. Value -1 is given if no stop is found
     */
    @Override
    public long getActiveStop(
    	long routeID, Date drivingDate, long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long id = -1;
        try {
			String sqlStatement = 
				"SELECT s.stop_id \n" +
				"FROM routecontrol rc, STOP s WHERE rc.route_id = ? \n" +
				"      AND rc.drivingdate = ? \n" +
				"      AND rc.routecontrol_id = s.routecontrol_id \n" +
				"      AND s.customer_link_id = ? \n" +
				((deliveryPointID > 0) ? 
				   "      AND (s.deliverypoint_id IS NULL OR s.deliverypoint_id = ?) \n" :
				   "      AND s.deliverypoint_id IS NULL \n") +
				"      AND (s.status = ? OR s.status = ? OR s.status = ?) ";
        	stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        stmt.setLong(idx++, routeID);
	        stmt.setDate(idx++, drivingDate);
	        stmt.setLong(idx++, customerID);
	        if (deliveryPointID > 0) {
	        	stmt.setLong(idx++, deliveryPointID);
	        }
	        // These are the three accepted statuses, in the order 3, 0, 2. When several stops
	        // match, only the first row is taken, and the query imposes no order.
	        stmt.setInt(idx++, 3);
	        stmt.setInt(idx++, 0);
	        stmt.setInt(idx++, 2);
	        rs = stmt.executeQuery();
	        if (rs.next()) {
            	id = rs.getLong(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return id;	
    }
	
    @Override
    public Stop getStopForCustomerForRoute(long routeControlID, long customerID, long deliveryPointID, 
    	long contactPersonID, int deliveryFee, long routeStopID) throws ServerArchipelException {
    	Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
        try {
            String sqlStatement = 
                "select S.STOP_ID,\r\n" +
                "       S.ROUTECONTROL_ID,\r\n" +
                "       S.STOPNUMBER,\r\n" +
                "       S.ROUTESTOP_ID\r\n" +
                "  from STOP S, CUSTOMER_LINK CL\r\n" +
                " where S.ROUTECONTROL_ID = ?\r\n" +
                "   and CL.CUSTOMER_ID = ?\r\n" +
                "   and S.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID \n" +
                "   and S.STATUS <> ?\r\n" +
                "   and S.STATUS <> ?\r\n" +
                "   and (NVL(S.DELIVERYPOINT_ID, 0) = 0 or S.DELIVERYPOINT_ID = ?)\r\n";
	        stmt = con.prepareStatement(sqlStatement);
	        int index = 1;
	        stmt.setLong(index++, routeControlID);
	        stmt.setLong(index++, customerID);
	        stmt.setInt(index++, 1);
	        stmt.setInt(index++, 2);
	        stmt.setLong(index++, deliveryPointID);
	        rs = stmt.executeQuery();
	        return loadStopForCustomerForRoute(
	        		routeControlID, customerID, deliveryPointID, contactPersonID, deliveryFee, routeStopID, rs);
	    } catch (Exception ex) {
	        ExceptionHandlerServer.handle(ex);
	        return null;
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
    }

	private Stop loadStopForCustomerForRoute(long routeControlID, long customerID, long deliveryPointID, 
			long contactPersonID, int deliveryFee, long routeStopID, ResultSet rs) throws SQLException, ServerArchipelException {
		Stop stop;
		// No match means a new stop of type 4 is inserted through create(), so this call writes to
		// the database. A routeStopID of -1 means no route stop.
		if (!rs.next()) {
		    stop = new Stop();
		    stop.setRouteControl(new RouteControl(routeControlID));
		    stop.setRouteStop(routeStopID != -1 ? new RouteStop(routeStopID) : null);
		    stop.setCustomer(new Customer(customerID));
		    stop.setStopNumber(0);
		    stop.setTravelMinutes(0);
		    stop.setVisitMinutes(0);
		    stop.setStatus(0);
		    stop.setDeliveryFee(deliveryFee);
		    if (deliveryPointID > 0) {
		    	stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		    } else {
		    	stop.setDeliveryPoint(null);
		    }
		    if (contactPersonID > 0) {
		    	stop.setContactPerson(new ContactPerson(contactPersonID));
		    } else {
		    	stop.setContactPerson(null);
		    }
		    stop.setStopType(4);
		    stop.setID(create(stop));
		} else {
		    long id = rs.getLong(1);
		    stop = new Stop(id);
		    stop.setRouteControl(new RouteControl(rs.getLong(2)));
		    stop.setStopNumber(rs.getInt(3));
		    stop.setRouteStop(new RouteStop(rs.getLong(4)));
		    stop.setCustomer(new Customer(customerID));
		    stop.setTravelMinutes(0);
		    stop.setVisitMinutes(0);
		    stop.setStatus(0);
		    stop.setDeliveryFee(deliveryFee);
		    if (deliveryPointID > 0) {
		    	stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		    } else {
		    	stop.setDeliveryPoint(null);
		    }
		    if (contactPersonID > 0) {
		    	stop.setContactPerson(new ContactPerson(contactPersonID));
		    } else {
		    	stop.setContactPerson(null);
		    }
		    stop.setStopType(4);
		}
		return stop;
	}


	/**
	 * Returns values for the most recent delivery signature.
	 * 
	 * Looks for the most recent delivery signature with GPS data for the given delivery point;
	 * if none is found, for stops of the given customer without a delivery point. Returns person
	 * identification, system user, time of delivery and GPS data of this delivery signature.
	 * @param deliveryPointID the object ID of the delivery point
	 * @param customerID the object ID of the customer
	 * @param arrivalTimeFilled if true, only deliverysignatures are considered which have an
	 * 		  corresponding stop with arrivaltime
	 * @return a value object with the found values filled, or null if nothing is found
	 */
	@Override
	public DeliverySignature getMostRecentDelivSignature(
			long deliveryPointID, long customerID, boolean arrivalTimeFilled) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    DeliverySignature deliverySignature = null;
		boolean found;
	    try {
	        try {
	            String sqlStatement =
	                "  select ds.personidentification, " +
                    "         ds.systemuser_id, " +
                    "         ds.timestamp, " +
                    "         ds.gpstime, " +
                    "         ds.gpswidth, " +
                    "         ds.gpslength " +
                    "    from deliverysignature ds, stop s " +
                    "   where ds.stop_id = s.stop_id " +
                    "     and s.deliverypoint_id = ? " +
                    "     and ds.gpswidth is not null " +
                    "     and ds.gpslength is not null " +
                    (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") + " " +
                    "  order by ds.stop_id desc ";
		        stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, deliveryPointID);
                rs = stmt.executeQuery();
                // found records whether the first query already has its row positioned. The
                // customer fallback needs its own rs.next(), which the short-circuit in the check
                // below performs only when found is false.
                found = true;
                if (!rs.next()) {
    		        // The first statement is closed before the variables are reassigned, since the
    		        // finally block closes only the last ones.
    		        DbUtils.close(rs, stmt);
                    sqlStatement =
                        "  select ds.personidentification, " +
	                    "         ds.systemuser_id, " +
	                    "         ds.timestamp, " +
	                    "         ds.gpstime, " +
	                    "         ds.gpswidth, " +
	                    "         ds.gpslength " +
	                    "    from deliverysignature ds, stop s " +
	                    "   where ds.stop_id = s.stop_id " +
	                    "     and nvl(s.deliverypoint_id, 0) = 0 " +
                        "     and s.customer_link_id = ? " +
	                    "     and ds.gpswidth is not null " +
	                    "     and ds.gpslength is not null " +
	                    (arrivalTimeFilled ? " and s.arrivaltime is not null " : "") + " " +
                        "  order by ds.stop_id desc ";
    		        stmt = con.prepareStatement(sqlStatement);
                    stmt.setLong(1, customerID);
                    rs = stmt.executeQuery();
                    found = false;
                }
                if (found || rs.next()) {
    	            deliverySignature = new DeliverySignature();
    	            int idx = 1; 
    	            deliverySignature.setPersonIdentification(rs.getString(idx++));
    	            deliverySignature.setSystemUserID(rs.getLong(idx++));
    	            deliverySignature.setTimestamp(rs.getTimestamp(idx++));
    	            deliverySignature.setGpsTime(rs.getString(idx++));
    	            deliverySignature.setGpsWidth(rs.getString(idx++));
    	            deliverySignature.setGpsLength(rs.getString(idx++));
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
	        return deliverySignature;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public Address getStopAddressCoordinates(long stopID) throws ServerArchipelException {
		String sql = 
			"SELECT COALESCE(dp.gpslatitude, dpa.latitude, cda.latitude) lat, \n" +
		    "       COALESCE(dp.gpslongitude, dpa.longitude, cda.longitude) lon \n" +
			"  FROM STOP s \n" +
			"  LEFT OUTER JOIN deliverypoint dp \n" +
			"    ON s.deliverypoint_id = dp.deliverypoint_id \n" +
			"  LEFT OUTER JOIN address dpa \n" +
			"    ON dpa.address_id = dp.deliveryaddress_id \n" +
			"  JOIN customer c \n" +
			"    ON c.customer_id = dp.customer_id \n" +
			"  JOIN address cda \n" +
			"    ON cda.address_id = c.visitaddress_id \n" +
			"    and s.stop_id = ? ";
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    Address address = new Address();
	    try {
            stmt = con.prepareStatement(sql);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	address.setLatitude(rs.getString(1));
            	address.setLongitude(rs.getString(2));
            }
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return address;
	}


	@Override
	public void updateVisitAndTranvelMinutesForRC(long rcID) throws Exception {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		try {
			// Date differences are in days, so multiplying by 24*60 and truncating gives whole
			// minutes. For example, 0.0625 days becomes 90. Travel time counts from the latest
			// earlier departure on the same routecontrol, or from the route start if there is
			// none. Stops with status 1 or 2 are neither updated nor used as predecessors.
			String sqlStatement = 
				"update stop s " +
				"   set s.visitminutes  = trunc(coalesce(s.departuretime - s.arrivaltime, 0) * 24 * 60), " +
				"       s.travelminutes = trunc(24 * 60 * coalesce(s.arrivaltime - coalesce( " +
				"                                  (select max(s2.departuretime) " +
				"                                     from stop s2 " +
				"                                    where s2.routecontrol_id = s.routecontrol_id " +
				"                                      and s2.status <> ? " +
				"                                      and s2.status <> ? " +
				"                                      and s2.arrivaltime < s.arrivaltime), " +
				"                                  (select rc.starttime " +
				"                                     from routecontrol rc " +
				"                                    where rc.routecontrol_id = s.routecontrol_id)), 0)) " +
				"  where s.routecontrol_id = ? " +
				"    and s.status <> ? " +
				"    and s.status <> ? ";
			stmt = con.prepareStatement(sqlStatement);
	        int idx = 1;
	        // The two pairs of status values match the two pairs of status conditions, first in
	        // the subquery and then in the outer where clause.
	        stmt.setLong(idx++, 1L);
	        stmt.setLong(idx++, 2L);
	        stmt.setLong(idx++, rcID);
	        stmt.setLong(idx++, 1L);
	        stmt.setLong(idx++, 2L);
            stmt.execute();
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	@Override
	public ArrayList getStopDeliveryNotesForExportPDS(RouteControl routeControl) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList allStops =null;
		// These are the packing note status IDs for codes "40" and "30" of type "PN", looked up in
		// the session locale. Packing notes in either status are left out of the export.
		long pnCancelledID = appServerCache.getStatusID("PN", "40", getSession().getLocale());
		long pnCompletedID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		// A fresh Route is loaded by ID so that its plant is available. The routeControl's own
		// route object is used only for its ID and driving day.
		Route route = new Route(routeControl.getRoute().getID());
		genericLoad(route);
        try {
        	String sqlStatement = 
        		"select pn.packingnote_id, \t\t\t\t" +
        		"pn.notenumber, " +
                "        s.routecontrol_id, " +
                "       s.stopnumber, " +
                "       c.customernumber, " +
                "       dp.code, " +
                "       c.name, " +
                "       c.extraname1, " +
                "       (select dip2.description " +
                "           from distributionpoint dip2 " +
                "         where dip2.distributionpoint_id = pn.distributionpoint_id), " +
                " \t\t\t\tcoalesce(a.street, va.street), " +
                "       coalesce(a.zipcode, va.zipcode), " +
                "       coalesce(a.city, va.city), " +
                "       c.phoneno, " +
                "       ( " +
                "         select ds.personidentification " +
                "          from deliverysignature ds " +
                "          where ds.stop_id = coalesce(( select max(s2.stop_id) " +
                "                                          from stop s2, deliverysignature ds2 " +
                "                                         where ds2.stop_id = s2.stop_id " +
                "                                           and s2.routestop_id = s.routestop_id), " +
                "                                      ( select max(s2.stop_id) " +
                "                                          from stop s2, deliverysignature ds2, " +
                "                                                routestop rs2, route r2 " +
                "                                         where ds2.stop_id = s2.stop_id \n" +
                "                                           and s2.routestop_id = rs2.routestop_id " +
                "                                           and rs2.route_id = r2.route_id " +
                "                                           and s2.deliverypoint_id = dp.deliverypoint_id " +
				"                                           and r2.drivingday_id = ? " +
				"                                           and r2.plant_id = ?), " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t" +
				"-1) " +
                "       ), " +
                "       ( " +
                "       select d.customernumber " + 
                "          from customer d " +
				"         where d.customer_id = c.debtor_id " +
				"       ), " +
                "       dpoh.starttime, " +
                "       dp.breakstarttime, " +
                "       dp.breakendtime, " +
                "       dpoh.endtime, " +
                "       s.routelistinstructions,  " +
                "       (select dip2.driverinstruction " + 
                "           from distributionpoint dip2 " +
				"          where dip2.distributionpoint_id = pn.distributionpoint_id), " +
				"       (select bu.code " +
                "          from businessunit bu " +
                "         where bu.businessunit_id = pn.processbusinessunit_id " +
                "       ), " +
        	    "       case when exists( " +
        	    "            select 1 " +
        	    "              from productlistpercustomer plpc, product p " +
        	    "             where plpc.customer_id = c.customer_id " +
        	    "               and plpc.product_id = p.product_id " +
        	    "               and p.mountingproduct = 'Y' " +
        	    "       ) then 'Y' else 'N' end, " +
				"       rs.stoptype, " +
				"       c.signaturerequired " +
                "  from stop " +
                "                         s " +
				"       left outer join routestop rs on rs.routestop_id = s.routestop_id, " + 
                "       packingnote " +
                "                  pn, " +
                "       customer " +
                "                     c, " +
                "       deliverypoint " +
				"                dp " +  
				"       left outer join deliverypointopeninghour dpoh on dpoh.deliverypoint_id = dp.deliverypoint_id " +
				"                                                     and dpoh.day_id = ? " +
				"       left outer join address a on a.address_id = dp.deliveryaddress_id, \t\t\t\t" +
				"address " +
				"                      va " +
				" where s.routecontrol_id = ? " +
                "   and s.status <> 1 " + 
				"   and s.status <> 2 " + 
				"   and pn.stop_id = s.stop_id " +
				"   and s.customer_link_id = c.customer_id " +
				"   and dp.deliverypoint_id = " +
				"       coalesce(s.deliverypoint_id, " +
				"                (select min(dp2.deliverypoint_id) " +
				"                   from deliverypoint dp2 " +
				"                  where dp2.active = 'Y' " +
				"                    and dp2.customer_id = s.customer_link_id " +
				"                    and dp2.code = " +
				"                          (select min(dp3.code) " +
				"                             from deliverypoint dp3 " +
				"                            where dp3.active = 'Y' " +
				"                              and dp3.customer_id = s.customer_link_id) " +
				"                    )) " +
				"   and va.address_id = c.visitaddress_id " +
                "   and pn.status_id <> ? " +
                "   and pn.status_id <> ? " +
                " order by pn.packingnote_id ";
            stmt = con.prepareStatement(sqlStatement);
            int param = 1;
            // The parameters follow the placeholder order in the SQL. First come the driving day
            // and plant for the signature fallback, then the driving day for the opening-hours
            // join, then the routecontrol, then the two excluded packing note statuses. The
            // driving day is bound twice because it appears twice.
            stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
            stmt.setLong(param++, route.getPlant().getID());
            stmt.setLong(param++, routeControl.getRoute().getDrivingDay().getID());
            stmt.setLong(param++, routeControl.getID());
            stmt.setLong(param++, pnCancelledID);
            stmt.setLong(param++, pnCompletedID);
            rs = stmt.executeQuery();
	        allStops = new ArrayList();
            while (rs.next()) {
            	// Each row is one packing note. The route stop's ID holds the packing note ID, and
            	// the stop's ID holds the note number. The system user ID holds the routecontrol
            	// ID. The customer fields then take the columns in select order, so any change to
            	// the select list must keep this order.
            	Stop stop = new Stop();
                RouteStop routeStop = new RouteStop();
                DeliveryPoint dp = new DeliveryPoint();
                stop.setRouteStop(routeStop);
                stop.setCustomer(new Customer());
                stop.getCustomer().setVisitAddress(new Address());
                routeStop.setDeliveryPoint(dp);
                int idx = 1;
                stop.getRouteStop().setID(rs.getLong(idx++));
                stop.setID(rs.getLong(idx++));
                stop.setSystemUserID(rs.getLong(idx++));
                stop.setStopNumber(rs.getInt(idx++));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                dp.setCode(rs.getString(idx++));
                stop.getCustomer().setName(rs.getString(idx++));
                stop.getCustomer().setExtraname1(rs.getString(idx++));
                // Extraname2 receives the distribution point description, not a customer name
                // column.
                stop.getCustomer().setExtraname2(rs.getString(idx++));
                stop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                stop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                stop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                stop.getCustomer().setPhoneNo(rs.getString(idx++));
                stop.getCustomer().setEMail(rs.getString(idx++)); // holds the person identification of the most recent delivery signature
                // Bill-to customer holds the debtor's customer number. Sold-to customer, set
                // below, holds the distribution point's driver instruction with line breaks
                // flattened to spaces.
                stop.getCustomer().setBillToCustomer(rs.getString(idx++));
                // Arrival and departure times come from the delivery point's opening hours for the
                // route's driving day, not from the stop. Without an opening-hours row for that
                // day they are null.
                stop.setArrivalTime(rs.getTime(idx++));
                dp.setBreakStartTime(rs.getTime(idx++));
                dp.setBreakEndTime(rs.getTime(idx++));
                stop.setDepartureTime(rs.getTime(idx++));
                String text = rs.getString(idx++);
                stop.setRouteListInstructions(text != null ? text.replace("\n", " ") : "");
                text = rs.getString(idx++);
                stop.getCustomer().setSoldToCustomer(text != null ? text.replace("\n", " ") : "");
                // Container number holds the code of the processing business unit. "Has contact"
                // is true when the customer has a mounting product in its product list.
                stop.setContainerNumber(rs.getString(idx++));
                stop.setHasContact("Y".equalsIgnoreCase(rs.getString(idx++) ));
                stop.getRouteStop().setStopType(rs.getInt(idx++));
                stop.getCustomer().setSignatureRequired("Y".equalsIgnoreCase(rs.getString(idx++)));
                allStops.add(stop);
            }
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return allStops;
	}
	
	@Override
	public void updateStopForMovedRouteStop(long fromRouteStopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = 
            	" update stop " +
            	"   set routestop_id = null, systemuser_id = ?, timestamp = ? " +
            	" where routestop_id = ? "; 
	        stmt = con.prepareStatement(sqlStatement);
	        int i = 1;
	        stmt.setLong(i++, getSession().getSysUserProfile().getID());
	        stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
	        stmt.setLong(i++, fromRouteStopID);
	        stmt.executeUpdate();
        } catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(stmt);
        }
	}
	
}
