package obvatia.dal.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * <p>Klasa <code>PDStop</code> predstavlja "persistence delegate" za klasu {@link Stop}</p>
 */

@Repository
public final class PDStop extends PersistenceDelegate<Stop> implements IPDStop {

    /**
     * Sets each stop of the route control to 0 or 1 depending on whether its usage report goes by
     * email. A stop linked to a delivery point takes the delivery point's flag, and a stop without
     * one takes the customer's flag. The CASE has no ELSE, so a stop matching none of the four
     * branches (for example, a flag that is neither 'N' nor 'Y', or no linked customer) is set to
     * NULL.
     */
    @Override
    public void updateEmailStatusForStops(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The branches are exclusive because the first two require deliverypoint_id IS NOT
            // NULL and the last two require IS NULL. So only the flag value decides between 0 and
            // 1 within each pair.
            sqlStatement = "UPDATE stop s\n" +
                    "   SET s.emailstatuscntusagerpt = CASE\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = N*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND dp.cntusagereporttoemail = 'N') THEN\n" +
                    "                                     ?\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop linked to deliv pt and dp.email = Y*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NOT NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND dp.cntusagereporttoemail = 'Y') THEN\n" +
                    "                                     ?\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = N*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                            LEFT OUTER JOIN customer c\n" +
                    "                                              ON c.customer_id =\n" +
                    "                                                 st.customer_link_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND c.cntusagereporttoemail = 'N') THEN\n" +
                    "                                     ?\n" +
                    "                                    WHEN EXISTS\n" +
                    "                                     (SELECT st.stop_id\n" +
                    "                                            FROM stop st\n" +
                    "                                            LEFT OUTER JOIN deliverypoint dp /* Stop NOT linked to deliv pt and cust.email = Y*/\n" +
                    "                                              ON dp.deliverypoint_id =\n" +
                    "                                                 st.deliverypoint_id\n" +
                    "                                            LEFT OUTER JOIN customer c\n" +
                    "                                              ON c.customer_id =\n" +
                    "                                                 st.customer_link_id\n" +
                    "                                           WHERE st.deliverypoint_id IS NULL\n" +
                    "                                             AND s.stop_id = st.stop_id\n" +
                    "                                             AND c.cntusagereporttoemail = 'Y') THEN\n" +
                    "                                     ?\n" +
                    "                                  END\n" +
                    " WHERE s.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The parameter order must follow the four CASE branches: N gives 0, Y gives 1, N
            // gives 0, Y gives 1. The route control id is bound last, for the outer WHERE.
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, 1);
            stmt.setLong(idx++, 0);
            stmt.setLong(idx++, 1);
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Sets STOP.SOILCOUNTSTARTDATE to NULL for all Stops related to given RouteControl object.
     * It is used at the beginning of the process that generates soil count containers.
     *
     * @param routeControlID Which value of routecontrol_id will be used for UPDATE stop.
     * @throws obvatia.exceptions.ServerArchipelException See base implementation.
     */
    @Override
    public void updateSoilCountStartDateByRouteControlId(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "UPDATE stop s" +
                    "    SET s.SOILCOUNTSTARTDATE = NULL, systemuser_id = ?, timestamp = ?" +
                    "   WHERE s.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            // The user and time of the change are stored alongside the cleared date.
            stmt.setLong(i++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(i, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Overwrites emailstatuscntusagerpt for every stop of the route control. It becomes 1 where
     * the stop has a reason code and 0 otherwise, which replaces any value set by
     * updateEmailStatusForStops.
     */
    @Override
    public void updateAllStopsWithReasonCode(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement =
                    "UPDATE stop s\n" +
                            "   SET s.emailstatuscntusagerpt = CASE\n" +
                            "                                    WHEN EXISTS\n" +
                            "                                     (SELECT st.stop_id\n" +
                            "                                            FROM stop st\n" +
                            "                                           WHERE s.stop_id = st.stop_id\n" +
                            "                                             AND st.reasoncode_id IS NOT NULL) THEN\n" +
                            "                                     ?\n" +
                            "                                    ELSE\n" +
                            "                                     ?\n" +
                            "                                  END\n" +
                            "\n" +
                            " WHERE s.routecontrol_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first value is for stops with a reason code, the second is the ELSE value.
            stmt.setLong(idx++, 1L);
            stmt.setLong(idx++, 0L);
            stmt.setLong(idx++, routeControlID);

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Za dati routecontrol_id vraca TRUE ukoliko postoji barem jedan stop koji ima
     * emailstatuscntusagerpt = 1.
     *
     * @param routeControlID Za koji routecontrol se vrsi provjera.
     * @return TRUE ukoliko postoji barem jedan stop sa emailstatuscntusagerpt = 1.
     * @throws ServerArchipelException
     */
    @Override
    public boolean hasRCStopsWithEmailStatusNeedsToCreatePDF(long routeControlID)
            throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = "SELECT count(*)\n" +
                    "  FROM stop s\n" +
                    " WHERE s.routecontrol_id = ?\n" +
                    "   AND s.emailstatuscntusagerpt = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            // 1 is the status value this check looks for, the same value the updates above assign.
            stmt.setLong(2, 1L);

            rs = stmt.executeQuery();
            // A count query always returns one row, so this branch only guards against an
            // unexpected empty result.
            if (!rs.next())
                return false;

            return rs.getInt(1) > 0;

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Also reached after an error is passed to the handler, so a failure reads as "no stops".
        return false;
    }

    /**
     * Metoda za ubacivanje objekta u bazu primjenljiva za nove customer-e tako da nema provjere postojanja novog stop-a
     *
     * @param pl                 Instanca callback procedure
     * @param customerID         ID exstojeceg customer-a
     * @param serviceStartDate   Datum od kada se ubacuju novi ruta stop-ovi (ujedno i novih stop-ova) za exstojeceg customer-a
     * @param number             Customerov broj
     * @throws ServerArchipelException the server archipel exception
     */
    @Override
    public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number) throws ServerArchipelException {
        // Omits the not-exists check, so every matching route stop yields a new stop even if one
        // already exists for that route control.
        createStopForCustomer(pl, customerID, serviceStartDate, number, false, true);
    }


    /**
     * Metoda za ubacivanje objekta u bazu
     *
     * @param pl                     Instanca callback procedure
     * @param customerID             ID exstojeceg customer-a kojemu se dodaju rute
     * @param serviceStartDate       Datum od kada se ubacuju novi ruta stop-ovi za exstojeceg customer-a
     * @param number                 Customerov broj
     * @param forExistingCustomer    Da li se radi o customeru koji postoji, jer se ovom proceduron ne dodaju
     *                               stopovi za sve postojece, nego samo za nove rutestopove.
     * @param forNewCustomer         Ako se radi o relativno novom customeru, onda je forNewCustomer=true i to je bitno radi
     *                               ispisa u logu (u koji se pise da li se 'Add customer' ili 'Add route to customer').
     * @throws ServerArchipelException the server archipel exception
     */
    @Override
    public void createStopForCustomer(CallbackObject pl, long customerID, Date serviceStartDate, long number, boolean forExistingCustomer, boolean forNewCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ScheduledProcessLogFile logProcessing = null;
        long absLogProcessJobID = -1;

        ProxyCallbackProgressListener proxyPL = (pl != null) ? new ProxyCallbackProgressListener(pl) : null;
        ABSResourceBundle resCustomer = ABSResourceBundle.getBundle("Customer_Res");
        ABSResourceBundle resDeliveryScheme = ABSResourceBundle.getBundle("DeliveryScheme_Res");

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        // The selected columns are read by position in the loop below, so their order here and the
        // reads there must change together. Instructions are taken only when the driving date lies
        // inside the instructions period, otherwise NULL. A route stop counts only if the driving
        // date is on or after DATEACTIVE and before DATEINACTIVE.
        String sqlStatement =
                "select RC.PACKINGSTATUS, RC.INVOICESGENERATED, " +
                        "      RC.ROUTECONTROL_ID, " +
                        "      RS.ROUTESTOP_ID, " +
                        "      RS.DELIVERYPOINT_ID,  " +
                        "       RS.STOPNUMBER, " +
                        "      case " +
                        "        when RC.DRIVINGDATE >= RS.INSTRUCTIONSSTARTDATE and " +
                        "             RC.DRIVINGDATE <= RS.INSTRUCTIONSENDDATE then " +
                        "          RS.ROUTELISTINSTRUCTIONS " +
                        "        else " +
                        "          null " +
                        "      end case, " +
                        "      RS.CHARGEDELIVERYFEE, " +
                        "      RS.CONTAINERNO, " +
                        "      R.ROUTENUMBER, " +
                        "      RC.DRIVINGDATE " +
                        " from ROUTESTOP RS, ROUTECONTROL RC, ROUTE R" +
                        " where RC.ROUTE_ID = RS.ROUTE_ID " +
                        "   and R.ROUTE_ID = RC.ROUTE_ID" +
                        "   and (RS.DATEACTIVE <= RC.DRIVINGDATE and RC.DRIVINGDATE < RS.DATEINACTIVE)" +
                        "   and RS.CUSTOMER_ID = ?" +
                        "   and RC.DRIVINGDATE >= ?";
        // For an existing customer, route stops that already have a stop on the same route control
        // are skipped. This keeps a second run from creating duplicates.
        if (forExistingCustomer){
            sqlStatement = sqlStatement + " and not exists (select S2.STOP_ID from STOP S2 where S2.ROUTESTOP_ID = RS.ROUTESTOP_ID and S2.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)";
        }

        try {

            // scroll cursor omogucava last() i beforeFirst()
            stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.setLong(1, customerID);
            stmt.setDate(2, serviceStartDate);

            rs = stmt.executeQuery();

            String msg = null;
            Stop stop = null;

            if (proxyPL != null) {
                // The row count is known only by jumping to the last row, which is why the cursor
                // is scrollable. beforeFirst() then rewinds so the loop below starts at row one.
                rs.last();
                int unitsBar = rs.getRow();
                // An empty result leaves the bar count untouched instead of setting it to zero.
                if ( unitsBar > 0 )
                    proxyPL.setNoOfUnitsBar(unitsBar);
                rs.beforeFirst();

                // The log file and the log job are only created when a progress listener is given.
                // Every later addToLog call is guarded by proxyPL != null, so logProcessing is
                // never null there.
                int settingLogDestination =
                        ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

                //Ako je log destinacija "u bazi" ili "u bazi i u fajlovima", tada se AbsLogProcessJob kreira.
                if (settingLogDestination > -1 && settingLogDestination != 1) {
                    LogProcessJob logProcessJob =
                            Main.getBean(LogProcessJob.class);
                    ContextAbsLogProcessJobCreation contextAbsLogprocess =
                            new ContextAbsLogProcessJobCreation("Customer");
                    AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                    if (absLogProcessJob != null)
                        absLogProcessJobID = absLogProcessJob.getID();
                }

                String name = "AddCustomerToExistingRoutes";

                /*
                 * kreiranje loga sa definiranom log destinacijom
                 */
                logProcessing = new ScheduledProcessLogFile(name,
                        DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()),
                        absLogProcessJobID, settingLogDestination);

                if (forNewCustomer)
                    msg = resCustomer.getString("msgAddCustomer") + " " + number;
                else {
                    msg = resCustomer.getString("msgAddRoutesToCustomer") + " " + number;
                }
                addToLog(proxyPL, logProcessing, msg, 1);
            }

            while (rs.next()) {
                int index = 1;
                int packingStatus = rs.getInt(index++);
                int invoicesgenerated = rs.getInt(index++);
                long routeControlID = rs.getLong(index++);
                long routeStopID = rs.getLong(index++);
                /*
                 * getLong vraca 0 kada je vrijednost null,
                 * pa se preko wasNull deliveryPointId tada postavlja na -1
                 */
                long deliveryPointId = rs.getLong(index++);
                // Without wasNull a NULL delivery point would read as 0. Both 0 and -1 fail the >
                // 0 test below, so neither links a delivery point.
                if (rs.wasNull())
                    deliveryPointId = -1;
                int stopNumber = rs.getInt(index++);
                String routeListInstructions = rs.getString(index++);
                int deliveryFee = rs.getInt(index++);
                String containerNr = rs.getString(index++);
                int routeNumber = rs.getInt(index++);
                Date drivingDate = rs.getDate(index++);
                boolean isCustomerVisited = false;

                // Every ServerArchipelException is swallowed here, and isCustomerVisited stays
                // false, so no stop is created for that row. Only the "no delivery scheme for
                // date" case is reported, and only when a listener exists. Other failures pass
                // silently.
                try {
                    boolean IgnoreActivityIfCustomerIsLinkedToDeliveryPoints = true;
                    isCustomerVisited = deliverySchemeProcedures.isCustomerVisited(drivingDate, customerID, IgnoreActivityIfCustomerIsLinkedToDeliveryPoints);
                } catch (obvatia.exceptions.ServerArchipelException exception) {
                    String noDeliverySchemeForCustomerMessage = resDeliveryScheme.getString("msgNoDeliverySchemeForDate");
                    String exceptionMessage = exception.getMessage();

                    // The exception is recognised by comparing its message with the resource text,
                    // so both must stay identical.
                    if ((noDeliverySchemeForCustomerMessage != null) &&
                            (noDeliverySchemeForCustomerMessage.equals(exceptionMessage))) {
                        String pattern = resCustomer.getString("msgNoDeliverySchemeForRouteNumberOnDrivingDate");
                        MessageFormat messageForm = new MessageFormat("");
                        messageForm.applyPattern(pattern);
                        String message = messageForm.format(new String[]{String.valueOf(routeNumber), String.valueOf(drivingDate)});

                        if (proxyPL != null) {
                            addToLog(proxyPL, logProcessing, message, 1);
                        }
                    }

                }
                if (isCustomerVisited) {

                    // A stop is created only when both packing status and invoices-generated are
                    // 1. Any other combination means the route control is still in progress, and
                    // it is logged as a warning with priority 2.
                    if (packingStatus == 1 && invoicesgenerated == 1) {

                        stop = new Stop();
                        stop.setRouteControl(new RouteControl(routeControlID));
                        stop.setRouteStop(new RouteStop(routeStopID));
                        //ukoliko DP_ID nije veci od 0, deliverypoint se ne postavlja
                        if (deliveryPointId > 0) {
                            stop.setDeliveryPoint(new DeliveryPoint(deliveryPointId));

                        }

                        stop.setCustomer(new Customer(customerID));
                        stop.setStopNumber(stopNumber);
                        stop.setTravelMinutes(0);
                        stop.setVisitMinutes(0);
                        stop.setRouteListInstructions(routeListInstructions);
                        // Travel and visit minutes start at 0, status starts at 0, and move-to,
                        // reason code, soil-count and inscan dates start empty.
                        stop.setSystemUserID(getSysUserID());
                        stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
                        stop.setMoveToStop(null);
                        stop.setStatus(0);
                        stop.setDeliveryFee(deliveryFee);
                        stop.setReasonCode(null);
                        stop.setContainerNumber(containerNr);

                        stop.setSoilCountStartDate(null);

                        stop.setInscanStartDate(null);

                        //метод който запазва вече довършен обект
                        create(stop);

                        if (proxyPL != null) {
                            msg = resCustomer.getString("msgCustomerAddedToRoute") + " " + routeNumber + " " +
                                    resCustomer.getString("msgStop") + " " + stop.getStopNumber() + " " +
                                    resCustomer.getString("msgDate") + " " + drivingDate;
                            addToLog(proxyPL, logProcessing, msg, 1);
                        }
                    } else {
                        if (proxyPL != null) {
                            msg = resCustomer.getString("msgRoutecontrol") + " " + routeNumber + " " +
                                    resCustomer.getString("msgDate") + " " + drivingDate + " " +
                                    resCustomer.getString("msgRoutecontrolInProgress");
                            addToLog(proxyPL, logProcessing, msg, 2);
                        }
                    }
                }
                // The bar advances once per row, whether or not a stop was created, so it ends at
                // the count taken from last().
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
        } catch (ServerArchipelException | SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            // Closing and ending the progress run share one try block, so a failure while closing
            // still reaches the handler. The log file and job are ended after this block in any
            // case.
            try {
                DbUtils.close(rs, stmt);
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }

            if (logProcessing != null)
                logProcessing.end();

            // Only a job that was actually created (id > 0) gets its end timestamp.
            if (absLogProcessJobID > 0) {
                Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
            }
        }
    }


    /**
     * Priority 1 goes to the listener as a normal message, any other priority as a warning. The
     * message is written to the log file in both cases. fw must be non-null, and callers make sure
     * of this by checking proxyPL first. A failed write is only logged and does not stop the
     * process.
     */
    private void addToLog(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, int priority) {
        try {
            if (proxyPL != null) {
                if (priority == 1) {
                    proxyPL.setMessage(message);
                } else
                    proxyPL.setWarningMessage(message);
            }
            fw.addMessageLine(message, priority, true);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }


    /**
     * Metoda za brisanje objekata stop-a iz baze čije se ID-evi nalaze u listi
     *
     * @param stopList lista stop-ova koje trebamo ukloniti iz baze
     *
     * @throws ServerArchipelException the server archipel exception
     */
    @Override
    public void removeStops(ArrayList stopList) throws ServerArchipelException {
        // An empty list returns early, since an empty IN () list would not be valid SQL.
        if (stopList == null || stopList.isEmpty())
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // One placeholder is generated per element, so the bind loop below must cover exactly
            // stopList.size() values. Elements must be Stop objects: any other type fails the cast
            // and goes to the handler before anything is deleted.
            sqlStatement = "delete from STOP where stop_id in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            for (int i = 0; i < stopList.size(); i++)
                stmt.setLong(i + 1, ((Stop) stopList.get(i)).getID());

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    /**
     * Method for updating Stop objects which have the same ID-s as objects in the list
     *
     * @param stopList list of Stop object which we update in a  database
     *
     * @throws obvatia.exceptions.ServerArchipelException the server archipel
     */
    @Override
    public void updateStopsStatus(ArrayList stopList, int status) throws ServerArchipelException {
        // As with removeStops, an empty list returns before any SQL is built.
        if (stopList == null || stopList.isEmpty())
            return;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement = "update stop set status = ?, systemuser_id = ?, timestamp = ? where stop_id in (" + getParams(stopList.size()) + ")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, status);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            for (int i = 0; i < stopList.size(); i++) {
                // The ids start at parameter 4 because status, user and timestamp take positions 1
                // to 3. For example, three stops bind to positions 4, 5 and 6.
                stmt.setLong(i + 4, ((Stop) stopList.get(i)).getID());
            }
            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception sqle) {
                ExceptionHandlerServer.handle(sqle);
            }
        }
    }

    @Override
    public Stop getStopForContainerShippingScan(long customerID, long deliveryPointID, Date drivingDate) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // nvl(...,0)=0 matches stops with no delivery point, or with id 0, as well as stops on the
        // given delivery point. Stops with status 1 or 2 are excluded.
        String sqlStatement = "select STOP.STOP_ID, STOP.ROUTECONTROL_ID, STOP.STOPNUMBER, ROUTECONTROL.ROUTE_ID\n" +
                "  from STOP, ROUTECONTROL\n" +
                " where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID\n" +
                "   and ROUTECONTROL.DRIVINGDATE = ?\n" +
                "   and STOP.CUSTOMER_LINK_ID = ? and\n" +
                "    ( nvl(stop.deliverypoint_id ,0)=0 or\n" +
                "      stop.deliverypoint_id  = ? )\n" +
                " and STOP.STATUS <> 1\n" +
                "  and STOP.STATUS <> 2";
        Stop stop = null;
        try
        {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, drivingDate);
            stmt.setLong(2, customerID);
            stmt.setLong(3, deliveryPointID);
            rs = stmt.executeQuery();
            // Only the first row is used. If several stops match, which one is returned depends on
            // the database's row order, because there is no ORDER BY.
            if (!rs.next())
            {
                return null;
            }
            stop = new Stop(rs.getLong(1));
            RouteControl routeControl = new RouteControl(rs.getLong(2));
            stop.setRouteControl(routeControl);
            stop.setStopNumber(rs.getInt(3));
            Route route = new Route(rs.getLong(4));
            // The route is attached to the route control that was just set, so these two steps
            // must stay in this order.
            stop.getRouteControl().setRoute(route);
        } catch (Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            // Errors give null, the same result as "no stop found", so callers cannot tell the two
            // apart.
            return null;
        } finally
        {
            DbUtils.close(rs, stmt);
        }


        return stop;
    }

    /**
     * Vraca Stop customera na zadanoj ruti za zadani datum voznje, bez ogranicenja na delivery point.
     *
     * @param customerID
     * @param routeID
     * @param drivingDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Stop getStopForCustomerForRoute(long customerID, long routeID, Date drivingDate) throws ServerArchipelException {
        // -1 is passed as the delivery point id, which stands for the "no delivery point
        // restriction" described above.
        return getStopForCustomerForRoute(customerID, routeID, drivingDate, -1L);
    }
}
