package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence for route controls: packing status per internal business unit, counts of connected
 * users for bulk outscan, and linking unassigned packing notes to stops. Every method takes its
 * connection from Transaction and closes only its own statements and result sets.
 */
@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl{

    /**
     * Updates the packing status of a routecontrol for the given internal
     * processing business unit to the provided value
     *
     * @param routeControlId
     * @param status
     * @param internalBusinessUnitID
     * @throws ServerArchipelException
     */
    public void updateRouteControlPackingStatusCodeForInternalBU(long routeControlId, int status, long internalBusinessUnitID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;

        String sqlStatement = "update ROUTECONTROLINTERNALBU RCBU "
                + "set RCBU.PACKINGSTATUS = ? "
                + "where RCBU.ROUTECONTROL_ID = ? "
                + " and RCBU.INTERNALPROCESSINGBU_ID = ?";

        int idx;
        try {

            stmt = con.prepareStatement(sqlStatement);

            idx = 1;
            // Parameters are bound in placeholder order: status, route control, business unit.
            stmt.setInt(idx++, status);
            stmt.setLong(idx++, routeControlId);
            stmt.setLong(idx, internalBusinessUnitID);


            stmt.executeUpdate();
        } catch (Exception ex) {
            
            ExceptionHandlerServer.handle(ex);
            return;
        } finally {
            
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Check to see if there are packingnotes which have a stop which is not
     * completed and thus the routecontrol has skipped stops
     *
     * @param routeControlID
     * @return
     * @throws ServerArchipelException
     */
    public boolean hasSkipedStops(long routeControlID) throws ServerArchipelException {
        
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        boolean result = false;

        try {

            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) "
                    + "FROM PACKINGNOTE PN, STOP S WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
                    + "AND S.SCRUTINYSTATUS NOT IN (?, ?) AND S.ROUTECONTROL_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            // Stops with either of these two scrutiny status values count as completed. Any other
            // status on a stop with packing notes makes the result true.
            stmt.setInt(1, 10);
            stmt.setInt(2, 30);
            stmt.setLong(3, routeControlID);

            rs = stmt.executeQuery();

            // COUNT always returns exactly one row, so the result of next() is not checked.
            rs.next();
            
            result = rs.getInt(1) > 0;

        } catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            // On failure the method returns false unless the count had already been read.
            return result;

        } finally {

            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    @Override
	public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo,
			long maxRouteNo, Date ddeliveryDate) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<RouteControl>();

        try {

            String sqlStatement =
					"SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID,  RC.ORIGINALDRIVINGDATE "
                          + " FROM ROUTECONTROL RC, ROUTE R "
                          + "where  r.routenumber >= ? "
                          + " and r.routenumber <= ? "
                          + " and R.ROUTE_ID = RC.ROUTE_ID "
                          + "and  RC.DRIVINGDATE = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            // Rows are filtered on the current DRIVINGDATE, while ORIGINALDRIVINGDATE is what is
            // copied onto each result.
            stmt.setDate(3, ddeliveryDate);

            rs = stmt.executeQuery();

            while (rs.next()) {

                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol) ;
            }
        } catch (Exception e) {
            
            ExceptionHandlerServer.handle(e);
            // On failure the routes collected before the error are returned, so the list may be
            // partial.
            return rcList;

        } finally {

            DbUtils.close(rs, stmt);
        }

        return rcList;
    }

         
	   /**
         * Completes the route associated with the packaging note/stop.
         * Completion means decreasing the value of column NoOfConnectedUsers in
         * RouteControl table and marking the route as completed for outscan bulk.
         *
         * @param routeControlID
         * @throws ServerArchipelException
         */
        
	@Override
	public void completeRouteForOutscanBulk(long routeControlID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;

		try {

				// The user count is decremented and the route is flagged as completed in one
				// statement, so neither change can happen without the other.
				String sqlStatement =
						"update routecontrol rc"
								+ "\n"
								+ "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,"
								+ "   rc.bulkputuproutecompleted = 'Y', rc.timestamp=?, rc.systemuser_id = ?"
								+ " \n where rc.routecontrol_id = ?";


				stmt = con.prepareStatement(sqlStatement);

				stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(2, getSession().getSysUserProfile().getID());
				stmt.setLong(3, routeControlID);
				stmt.executeUpdate();

		}
		catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			return;

		} finally {

			DbUtils.close(stmt);
		}
	}

	/**
         * Increases or decreases the value of column NoOfConnectedUsers in the
         * RouteControl table for all routes in the given list.
         *
         * @param routeList
         * @param increase
         * @throws ServerArchipelException
         */
        @Override
        public void updateAllRouteControlsForOutscanBulk(ArrayList routeList, boolean increase) throws ServerArchipelException {

                Connection con = null;

                PreparedStatement stmt = null;

                StringBuilder routeIDs = new StringBuilder("");

                try {

                        con = Transaction.getConnection();

                        for (int i = 0; i < routeList.size(); i++) {

                                // Every element must be a BulkPutUpRouteView or the cast throws.
                                // The ids are joined with commas, for example ids 5, 7 and 9 give
                                // "5,7,9", and this text is placed straight into the IN list.
                                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));

                                if (i < (routeList.size() - 1)) {
                                        routeIDs.append(",");
                                }

                        }

                        // Only the sign of the change depends on increase. Each listed route
                        // control moves by exactly one per call. The timestamp and user are
                        // placeholders 1 and 2, while the ids are part of the SQL text.
                        String sqlStatement =
                                "update routecontrol rc" + "\n" + (increase ?
                                "   set rc.noofconnectedusers = rc.noofconnectedusers + 1," + "\n" :
                                "   set rc.noofconnectedusers = rc.noofconnectedusers - 1," + "\n") +
                                "   rc.timestamp=?, rc.systemuser_id = ?"
                                        + " \n where rc.routecontrol_id in (" + routeIDs.toString() + ")";

                        stmt = con.prepareStatement(sqlStatement);

                        stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                        stmt.setLong(2, getSession().getSysUserProfile().getID());
                        
                        stmt.executeUpdate();
                } catch (Exception ex) {
                        
                        ExceptionHandlerServer.handle(ex);
                        return;
                } finally {
                        
                        DbUtils.close(stmt);
                }

        }

	/**
         * Updates the stopno for all connected packingnotes in the case that a
         * packingnote links to that specific route
         *
         * This method updates the "not connected packingnotes".
         *
         * @param routeControlId
         * @throws ServerArchipelException
         */
        @Override
        public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
                // Stops with a fixed delivery point go first. The update only touches notes whose
                // stop_id is still NULL, so notes claimed in the first pass are not taken again by
                // the broader customer-only match in the second pass.
                updateNotConnectedNotes(routeControlId, true);
                updateNotConnectedNotes(routeControlId, false);
        }

        // Handles either the stops with a fixed delivery point or those without one
        private void updateNotConnectedNotes(long routeControlId, boolean fixedDeliveryPoint) throws ServerArchipelException {
                Connection con = null;

                PreparedStatement stmt = null;
                PreparedStatement stmtUpdate = null;
                ResultSet rs = null;

                try {

                        con = Transaction.getConnection();

                        String sqlStatement
                                = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id "
                                + "\n       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id "
                                + "\nFROM stop s, routecontrol rc "
                                + "\nWHERE s.routecontrol_id = rc.routecontrol_id "
                                + "\n      AND s.Status <> ? "
                                + "\n      AND s.Status <> ? "
                                + "\n      AND rc.routecontrol_id = ? "
                                + "\n" + (fixedDeliveryPoint ? "      AND s.deliverypoint_id is NOT NULL " : "      AND s.deliverypoint_id is NULL ");

                        stmt = con.prepareStatement(sqlStatement);

                        int idx = 1;
                        // These two status values are excluded from the stops that get notes
                        // linked.
                        stmt.setInt(idx++, 1);
                        stmt.setInt(idx++, 2);

                        // This is the third placeholder. The delivery-point condition after it is
                        // inline text, not a parameter.
                        stmt.setLong(idx++, routeControlId);

                        String sqlStatementUpdate
                                = "UPDATE packingnote a "
                                + "\nSET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? "
                                + "\nWHERE a.packingnote_id IN "
                                + "\n      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b "
                                + "\n       WHERE pn.stop_id IS NULL "
                                + "\n             AND pn.distributionpoint_id = dp.distributionpoint_id "
                                + "\n             AND dp.department_id = d.department_id "
                                + "\n             AND pn.processbusinessunit_id = b.businessunit_id "
                                + "\n             AND pn.route_id = ? "
                                + "\n             AND (pn.deliverydate = ? OR pn.deliverydate = ?) "
                                + "\n             AND d.customer_id = ? "
                                + "\n             AND b.plant_id = ? "
                                + "\n" + (fixedDeliveryPoint ? "             AND pn.deliverypoint_id = ? \n" : "")
                                + "       ) ";

                        stmtUpdate = con.prepareStatement(sqlStatementUpdate);

                        Stop s = null;
                        RouteControl rc = null;

                        // One timestamp is taken before the loop, so every note updated in this
                        // call gets the same time.
                        Timestamp sysDateTime = new Timestamp(System.currentTimeMillis());

                        rs = stmt.executeQuery();

                        while (rs.next()) {
                                idx = 1;

                                // Route control columns are the same on every row, so they are
                                // read from the first row only. On later rows idx is moved past
                                // those four columns so the stop columns are always read from
                                // column 5 on.
                                if (rc == null) {
                                        rc = new RouteControl(routeControlId);

                                        rc.setDrivingDate(rs.getDate(idx++));
                                        rc.setOriginalDrivingDate(rs.getDate(idx++));
                                        rc.setRoute(new Route(rs.getLong(idx++)));
                                        rc.setPlant(new Plant(rs.getLong(idx++)));
                                } else {
                                        idx++;
                                        idx++;
                                        idx++;
                                        idx++;
                                }

                                s = new Stop(rs.getLong(idx++));
                                s.setStopNumber(rs.getInt(idx++));
                                s.setCustomer(new Customer(rs.getLong(idx++)));
                                long dipId = rs.getLong(idx++);

                                // getLong returns 0 for a SQL NULL, so wasNull is the only way to
                                // tell a missing delivery point from id 0.
                                if (rs.wasNull()) {
                                        s.setDeliveryPoint(null);
                                } else {
                                        s.setDeliveryPoint(new DeliveryPoint(dipId));
                                }

                                s.setRouteControl(rc);

                                // The update statement is reused for every stop row, so the
                                // parameters from the previous stop are cleared first.
                                stmtUpdate.clearParameters();

                                idx = 1;

                                stmtUpdate.setLong(idx++, s.getID());
                                stmtUpdate.setInt(idx++, s.getStopNumber());
                                stmtUpdate.setLong(idx++, s.getRouteControl().getID());
                                stmtUpdate.setLong(idx++, getSysUserID());
                                stmtUpdate.setTimestamp(idx++, sysDateTime);

                                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID());
                                // A note matches on either the current or the original driving
                                // date, so notes still dated for the original day are also linked.
                                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());
                                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());
                                stmtUpdate.setLong(idx++, s.getCustomer().getID());
                                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID());

                                // This placeholder exists only when fixedDeliveryPoint is true, so
                                // the parameter count matches the SQL. The select has already
                                // filtered to a non-null deliverypoint_id, so getDeliveryPoint is
                                // set here.
                                if (fixedDeliveryPoint) {
                                        stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());
                                }

                                stmtUpdate.executeUpdate();
                        }
                } catch (Exception ex) {

                        ExceptionHandlerServer.handle(ex);

                        return;
                } finally {
                        
                        // The select and the update are closed separately, so a failure in one
                        // close call does not stop the other from running.
                        DbUtils.close(rs, stmt);
                        
                        DbUtils.close(stmtUpdate);
                }
        }

}
