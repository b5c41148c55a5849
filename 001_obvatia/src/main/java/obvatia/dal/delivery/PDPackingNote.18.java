package obvatia.dal.delivery;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.springframework.stereotype.Repository;

@Repository
public final class PDPackingNote extends PersistenceDelegate<PackingNote> implements IPDPackingNote {

    @Override
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber, boolean forRouteFinalization)
        throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null  ;
        ResultSet rs = null;

        long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
        long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

        try {

    		// True when the driving date is today or later; such route controls take unassigned
    		// notes of any delivery date, past ones only notes dated up to the driving date.
    		boolean isFutureRouteControl = ABSDateUtils.compareSQLDates(routeControl.getDrivingDate(),
    				new Date(System.currentTimeMillis())) >= 0;

            String sqlColumns = "select DISTINCT PN.PACKINGNOTE_ID, PN.NOTENUMBER noteNr, PN.DELIVERYPOINT_ID, "
                + "CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, "
            	+  "\t\tPN.DELIVERYDATE, STOP.STOP_ID, PN.STATUS_ID, STOP.SERVICES, STOP.STOPNUMBER, "
            	+  "PN.ORIGIN, PN.SYSTEMUSER_ID, PN.TIMESTAMP, PN.ROUTECONTROL_ID ";

            String sqlTables = "from PACKINGNOTE PN, STOP, DISTRIBUTIONPOINT, DEPARTMENT, CUSTOMER, BUSINESSUNIT BU ";

            String sqlWhere =
                    "where PN.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID "
                    // link between customer and the RC
                    + " and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID "
                    + " and DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "

                    + " and STOP.ROUTECONTROL_ID = ? "                           // routeControl.getID()
                    + " and STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID "
                    + " and PN.STATUS_ID IN ("+ statusPN +", "+ statusInProgress +", "+ statusPrinted +") "
                    + " and STOP.STATUS IN (0, 3) "
                    + " and (PN.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR nvl(PN.DELIVERYPOINT_ID, 0) = 0 "
                    + " OR nvl(STOP.DELIVERYPOINT_ID, 0) = 0) "
                    + " and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                    + " and BU.PLANT_ID = ? " // routeControl.getPlant().getID()
                    ;

            // Finalization also includes notes already assigned to this route control that still
            // have at least one uninvoiced line, and unassigned notes for the next 7 days whose
            // delivery date falls on no active route day of the customer.
            if (forRouteFinalization){
                sqlWhere +=
                    " and ( "
                        +    "(nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                        +     "  and PN.INVOICESTATUS = 0"
                        +     "  and PN.DELIVERYDATE <= ?) "// routeControl.getOriginalDrivingDate()
                        + " or "  // or
                        +    " (PN.ROUTECONTROL_ID = ? "// routeControl.getID()
                        +     "  and exists (select 1 "
                        +         "        from PACKINGNOTELINE PNL "
                        +         "       where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID "
                        +         "         and PNL.INVOICEHEADER_ID is null)) "
                        + "or "  // or
                        +    " (nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                        +     "  and PN.INVOICESTATUS = 0"
                        +     "  and PN.DELIVERYDATE > ? and PN.DELIVERYDATE < ?" // original driving date and seven days later
                        +     "  and not exists   (select 1 "
                        +         "        from ROUTESTOP RS "
                        +         "        join ROUTE R "
                        +         "          on R.ROUTE_ID = RS.ROUTE_ID "
                        +         "       where PN.DELIVERYDATE between RS.DATEACTIVE and RS.DATEINACTIVE "
                        +         "         and RS.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID "
                        +         "         and GETDAYNUMBER(PN.DELIVERYDATE) = R.DRIVINGDAY_ID)"
                        +     ")"
                        + ") "
                         ;
            } else {
                sqlWhere +=
                    	// link between the PN and the RC
                        " and nvl(PN.ROUTECONTROL_ID, 0) = 0 "
                        + " and PN.INVOICESTATUS = 0";
                if(!isFutureRouteControl)
                	sqlWhere += " and PN.DELIVERYDATE <= ? ";
             }

            if (tabNumber > 0) {
                sqlWhere += getOriginClauseForNotAssinedDelNote(tabNumber);
            }

            String sqlStatement = sqlColumns + sqlTables + sqlWhere;
            stmt = con.prepareStatement(sqlStatement);

            // Parameters are bound in the order the placeholders appear: route control and plant
            // first, then the branch-specific dates, then the origin for the tab clause.
            // Reordering any appended clause requires reordering these binds.
            int idx = 1;
            stmt.setLong(idx++, routeControl.getID());
            stmt.setLong(idx++, routeControl.getPlant().getID());

            // Finalization binds four values: original driving date, route control ID, original
            // driving date again as the lower bound, and that date plus 7 as the upper bound.
            if (forRouteFinalization){
                stmt.setDate(idx++, routeControl.getOriginalDrivingDate());
                stmt.setLong(idx++, routeControl.getID());

                // The third finalization branch takes notes dated strictly after the original
                // driving date and before that date plus 7 days, e.g. original 2 -> 3..8 of the
                // same month; dates 3 to 8 qualify, the 9th does not.
                Date originalDrivingDatePlus7 = Date.valueOf(routeControl.getOriginalDrivingDate().toLocalDate().plusDays(7));
                stmt.setDate(idx++, routeControl.getOriginalDrivingDate());
                stmt.setDate(idx++, originalDrivingDatePlus7);
            } else if (!isFutureRouteControl){
                java.sql.Date drivingDate = routeControl.getDrivingDate();
                stmt.setDate(idx++, drivingDate);
            }

            // Only tabs 1 and 3 add a placeholder; for any other positive tab the clause is empty,
            // so binding index idx here relies on the driver accepting or ignoring the extra
            // value.
            if (tabNumber > 0) {
                // origin value compared in the tab-specific clause
                stmt.setInt(idx, 11);
            }

            ArrayList<PackingNote> al = new ArrayList<>();

            int index;
            rs = stmt.executeQuery();

            // Columns are read by position, so this sequence must match the order of the select
            // list exactly.
            while (rs.next()) {

                index = 1;

                PackingNote pn = new PackingNote(rs.getLong(index++));
                pn.setNoteNumber(rs.getLong(index++));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                genericLoadInfo(pn.getDeliveryPoint());
                pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
                pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(index++));
                pn.setDeliveryDate(rs.getDate(index++));
                pn.setStop(new Stop(rs.getLong(index++)));
                pn.setStatus(new Status(rs.getLong(index++)));
                genericLoadInfo(pn.getStatus());
                pn.getStop().setServices(rs.getInt(index++));
                pn.getStop().setStopNumber(rs.getInt(index++));
                pn.setOrigin(rs.getInt(index++));
                pn.setSystemUserID(rs.getLong(index++));
                pn.setTimestamp(rs.getTimestamp(index++));

                // ROUTECONTROL_ID is nullable; getLong returns 0 for NULL, so wasNull decides
                // whether a route control is attached.
                long id = rs.getLong(index++);
                if(!rs.wasNull()) {
                    pn.setRouteControl(new RouteControl(id));
                }

                al.add(pn);
            }

            // DISTINCT in SQL does not order rows; results are sorted here by note number
            // ascending.
            Collections.sort(al, new MyPNComparator());
            return al;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On any failure the exception handler is called and null is returned, so callers must
            // handle null as well as an empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * For every batch type, an according 'Origin' of the 'PackingNote' does exist.
     * Based no the batch type this method creates an additional 'where'-part.
     *
     * @param tabNumber batch type
     */
    private static String getOriginClauseForNotAssinedDelNote(int tabNumber) {
        String result = "";
        switch (tabNumber) {
            case 1 : // INTERNAL: in case it's not a direct sale, then retrieve direct sales delivery notes
                result = "and PN.ORIGIN <> ?\r\n";
                break;
            case 3 : // SHOPSNOW: in case it's a shopsnow, then retrieve shopsnow delivery notes
                result = "and PN.ORIGIN = ?\r\n";
                break;
            default : // in any other case: the DeliveryNote.origin is not relevant
        }
        return result;
    }

   /**
    * Links the Delivery Note to the given stop
    */
    @Override
    public void updatePackingNoteWithStop (long packingNoteID, Stop stop) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // for delivery date : Update only if the packingnote status != 'Printed' (status row = 30)
        	sqlStatement = "UPDATE PACKINGNOTE SET STOPNUMBER = ?, STOP_ID = ?, " +
                   "ROUTECONTROL_ID = ?, ROUTE_ID = ?, " + ((stop.getRouteControl().getDrivingDate() != null) ?
                    		" DELIVERYDATE = ( CASE WHEN PACKINGNOTE.STATUS_ID != " +
                    		"                    ( SELECT S.STATUS_ID " +
                    		"FROM STATUS S WHERE S.STATUSTYPE='PN' " +
                    		"AND S.CODE='30') then ?" +
                    		"                    ELSE PACKINGNOTE.DELIVERYDATE END ), ":" ") +
                           "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, stop.getStopNumber());
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());
            stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());

            // Binding must follow the same null check used to build the SQL so the placeholder
            // count matches.
            if (stop.getRouteControl().getDrivingDate() != null)
                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());

            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(idx++, packingNoteID);

            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

   /**
    * Links the Delivery Note to the given stop and sets its delivery date
    */
    @Override
    public void updatePackingNoteWithStopForDelivery (long packingNoteID, Stop stop) throws ServerArchipelException{

       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       String sqlStatement = null;
       try {
       	// Unlike updatePackingNoteWithStop, DELIVERYDATE always has a placeholder here, regardless
       	// of status.
       	sqlStatement = "update PACKINGNOTE SET STOPNUMBER = ?, STOP_ID = ?, " +
                  "ROUTECONTROL_ID = ?, ROUTE_ID = ?,  DELIVERYDATE = ? , "
                        + "SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                        + " where PACKINGNOTE_ID = ? ";

           stmt = con.prepareStatement(sqlStatement);

           int idx = 1;
           stmt.setInt(idx++, stop.getStopNumber());
           stmt.setLong(idx++, stop.getID());
           stmt.setLong(idx++, stop.getRouteControl().getID());
           stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());

           // When the driving date is null the DELIVERYDATE placeholder still exists but is
           // skipped here, so every later value shifts one position and the last placeholder is
           // left unbound.
           if (stop.getRouteControl().getDrivingDate() != null)
               stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());

           stmt.setLong(idx++, getSession().getSysUserProfile().getID());
           stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(idx++, packingNoteID);

           stmt.executeUpdate();
       } catch (SQLException e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(stmt);
       }
   }

    @Override
    public void setBtCreatedPerCust(Hashtable btCreatedPerCust){
        setSessionVariable("btCreatedPerCust", btCreatedPerCust);
    }

    @Override
    public Hashtable getBtCreatedPerCust(){
        // The supplied empty Hashtable is returned when the session holds no value under this key.
        return getSessionVariable("btCreatedPerCust", new Hashtable());
    }

    // comparator class to sort Packing Notes by their notenumber
    private static class MyPNComparator implements Comparator{
    	MyPNComparator () {}  // constructor

    	@Override
        public int compare ( Object o1 , Object o2 ) {
            long pnNumber1 = ((PackingNote) o1).getNoteNumber();
            long pnNumber2 = ((PackingNote) o2).getNoteNumber();
            return Long.compare(pnNumber1, pnNumber2);
        }

    }

    /**
     * checks if there exists delivery notes of type bulk
     */
     @Override
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null ;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // A bulk note is one that references itself as its bulk note; only departments flagged
            // for bulk deliveries and notes in status codes 10 or 20 count.
            sqlStatement = "SELECT COUNT(*) FROM CUSTOMER C, DEPARTMENT D, DISTRIBUTIONPOINT DP, PACKINGNOTE P, " +
                           "STATUS S WHERE P.STATUS_ID = S.STATUS_ID " +
                           "      AND S.STATUSTYPE = ? AND (S.CODE = ? OR S.CODE = ?) " +
                           "      AND C.CUSTOMER_ID = ? " +
                           "      AND P.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                           "      AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID " +
                           "      AND D.CUSTOMER_ID = C.CUSTOMER_ID " +
                           "      AND P.PACKINGNOTE_ID = P.BULKPACKINGNOTE_ID " +
                           "      AND D.BULKDELIVERIESDEPT = 'Y' " +
                           "      AND D.DEPARTMENT_ID = ? AND P.ORIGIN = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, "PN");
            stmt.setString(2, "20");
            stmt.setString(3, "10");
            stmt.setLong(4, customerID);
            stmt.setLong(5, departmentID);
            // The origin value 6 is bound as the fixed origin for bulk notes.
            stmt.setInt(6, 6);

            rs = stmt.executeQuery();
            if (!rs.next()) return false;

            long k = rs.getLong(1);
            // COUNT(*) always yields one row, so the false branch above is reached only on an
            // unexpected empty result.
            return (k > 0) ? true : false;
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    // finds the PN for the given delivery date and distribution point that has not been invoiced,
    // and which can therefore be updated with the bulk packing note. If there is none,
    // null is returned and the Packing Note has to be created
    @Override
    public PackingNote getNotInvoicedPackingNote(long distributionPointID,
			Date deliveryDate,
			int origin)
    		throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Only self-referencing bulk notes in status 10 or 20 whose INVOICESTATUS differs from
            // 2 are candidates; if several match, the first row returned is used, in no specified
            // order.
            sqlStatement = "select P.PACKINGNOTE_ID, P.NOTENUMBER from PACKINGNOTE P, STATUS S " +
                    " where P.DISTRIBUTIONPOINT_ID = ? and P.DELIVERYDATE = ? and P.STATUS_ID = S.STATUS_ID" +
                    " and S.STATUSTYPE = ? and (S.CODE = ? OR S.CODE = ?) and P.PACKINGNOTE_ID = P.BULKPACKINGNOTE_ID" +
                    " and P.ORIGIN = ? and P.INVOICESTATUS <> ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            stmt.setDate(2, deliveryDate);
            stmt.setString(3, "PN");
            stmt.setString(4, "20");
            stmt.setString(5, "10");
            stmt.setInt(6, origin);
            stmt.setInt(7, 2);

            rs = stmt.executeQuery();
            if (!rs.next()) return null;

            PackingNote pn = new PackingNote(rs.getLong(1));
            pn.setNoteNumber(rs.getLong(2));
            pn.setOrigin(origin);
            return pn;
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    // updates the Packing Note with the 'bulk packing note ID'
    public void setBulkPackingNote(long pnID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Marks the note as its own bulk note, which is the condition the bulk queries above
            // test for.
            sqlStatement = "update PACKINGNOTE set BULKPACKINGNOTE_ID = PACKINGNOTE_ID where PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, pnID);

            stmt.executeUpdate();

        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    // returns the number of additional delivery notes for the given PN
    //-----------------------------------------------------------------------------
    public int getNumberOfAdditionalDeliveryNotes(long pnID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            // Sequence numbers 2 and higher count as additional notes, so a note with containers
            // 1, 2 and 3 returns 2.
            sqlStatement = "select count(*) from packingnotecontainer pnc where pnc.packingnote_id = ?" +
                      " and pnc.sequencenumber >= 2 ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnID);
            rs = stmt.executeQuery();
            if (!rs.next()) return 0;
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    //-----------------------------------------------------------------------------
    @Override
    public Date getDeliveryDate (long packingnoteID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select PN.DELIVERYDATE from PACKINGNOTE PN " +
                           "where PN.PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);

            rs = stmt.executeQuery();
            if (!rs.next()) return null;

            return rs.getDate(1);
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    @Override
    // locks the packing notes of the given routecontrol
    //-----------------------------------------------------------------------------
    public void lockPackingNotes(long routeControlID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt  = null;

        try {
            // NOWAIT makes the lock attempt fail at once if another session holds any of these
            // rows; the rows stay locked until the surrounding transaction ends, and the result
            // set is never read.
            stmt = con.prepareStatement("select p.packingnote_id from packingnote p " +
                                        " where p.routecontrol_id = ? " +
                                        " for update nowait");

            stmt.setLong(1, routeControlID);
            stmt.execute();

        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    //-----------------------------------------------------------------------------
    @Override
    public void updatePackingNoteStatus (long packingNoteID, long statusID) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt  = null;
        String sqlStatement = null;
        try {
            sqlStatement = "update packingnote set status_id = ?,systemuser_id = ?,timestamp = ? where packingnote_id = ? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, statusID);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, packingNoteID);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing is wrapped separately so a close failure goes through the exception handler
            // rather than escaping from finally.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    //-------------------------------------------------------------------------------------
   private static String getLockAndGetUpdateInfo() {
       // FOR UPDATE locks the note row until the transaction ends, reading who last changed it and
       // when.
       return "select systemuser_id, timestamp from PACKINGNOTE " +
              "where packingnote_id = ? for update";
   }

   //----------------------------------------------------------------------
    /**
     * returns a list of outstanding packing notes for the customer. These are packing notes
     * with status code 10 or 20
     */
    @Override
    public ArrayList getOutstandingNotes(long customerID, long buID)
                    throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt  = null;
        ResultSet rs = null;
        try {
            // Outstanding means status code 10 or 20, restricted to the processing business unit
            // and ordered by note number in SQL.
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());

            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.NOTENUMBER " +
                                 "from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                                 "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
                                 "and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and DEP.CUSTOMER_ID = ? " +
                                 "and PN.STATUS_ID in (?, ?) and PN.PROCESSBUSINESSUNIT_ID = ? " +
                                 "order by PN.NOTENUMBER ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            stmt.setLong(2, statusNew);
            stmt.setLong(3, statusInProgress);
            stmt.setLong(4, buID);

            ArrayList al = new ArrayList();

            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setDeliveryDate(rs.getDate(2));
                pn.setNoteNumber(rs.getLong(3));

                al.add(pn);
            }
            return al;
        } catch (Exception e) {
              ExceptionHandlerServer.handle(e);
              // Failures return null instead of an empty list.
              return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

}
