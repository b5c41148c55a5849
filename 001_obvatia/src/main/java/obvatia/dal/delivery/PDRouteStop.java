package obvatia.dal.delivery;
import obvatia.bl.billing.BillingService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RouteStopUniqueConstrException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistency Delegate for Routelist stops
 *
 */
@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {
	@SuppressWarnings("unused")
	private DeliveryService deliveryService;
	@SuppressWarnings("unused")
	private IPDCustomer pdCustomer;
	@SuppressWarnings("unused")
	private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	@SuppressWarnings("unused")
	private BillingService billingService;
	@SuppressWarnings("unused")
	private IPDDialogFlexFields pdDialogFlexFields;
	@SuppressWarnings("unused")
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	@SuppressWarnings("unused")
	private IPDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;
    
    /**
     * Create a persistence delegate for RouteStop
     */
    public PDRouteStop() {
        // The insert binds 24 values and the update binds 23 values plus the key as its 24th. A
        // column added here must be added to both statements, to TABLE_FIELDS, and to the binding
        // order in store, all in the same position.
        super(
            "insert into ROUTESTOP (routestop_id, route_id, stopnumber, "
            + "customer_id, contactperson_id, deliverypoint_id "
            + "\t, soiltickets, routelistinstructions, returnroute_id, "
            + "systemuser_id, timestamp, stoptype, travelminutes, serviceminutes, "
            + " specificsortbatchdefinition_id, " 
            + "expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, movedroutestop_id, sortsequence) "
            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )",
            "update ROUTESTOP set route_id = ?, stopnumber = ?, "
            + "customer_id = ?, contactperson_id = ?, "
            + " \tdeliverypoint_id = ?, soiltickets = ?, routelistinstructions = ?, "
            + "returnroute_id = ?, systemuser_id = ?, timestamp = ?, "
            + " \tstoptype = ?, travelminutes = ?, serviceminutes = ?, specificsortbatchdefinition_id = ?, "
            + "expectedsortpercentage = ? , containerno = ?, chargedeliveryfee = ?, instructionsStartDate = ?, instructionsEndDate = ?, dateactive = ?, dateinactive = ?, movedroutestop_id = ?, sortsequence = ?   "
            + "where routestop_id = ?",
            "delete from ROUTESTOP where routestop_id = ?"
        );
        TABLE_FIELDS =
           " routestop_id, route_id, stopnumber, customer_id, "
            + "contactperson_id, deliverypoint_id  "
            + ", soiltickets, routelistinstructions, returnroute_id, "
            + "systemuser_id, timestamp, stoptype, travelminutes, "
            + "serviceminutes " 

            + ", specificsortbatchdefinition_id  "
            + ", expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, MOVEDROUTESTOP_ID, sortsequence  ";
        // LOAD selects the columns in the same order as TABLE_FIELDS, so that order must not
        // change independently.
        LOAD = "select " + TABLE_FIELDS + "from ROUTESTOP where routestop_id = ? ";
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns the SQL-statement for loading route stops with the default flags
     * (no route stop code column, not for maps)
     * @return sql-statement
     */ 
    private String getSqlSelectAll() {
        return getSqlSelectAll(false, false);
    }

    /**
     * Returns the SQL-statement for LoadAll which differentiates on the given flags
     * @param addColumnRouteStopCode adds the route stop code column
     * @param forMaps adds the route times, depot and plant address columns
     * @return sql SELECT
     */
    private String getSqlSelectAll(boolean addColumnRouteStopCode, boolean forMaps) {
       // Column positions in this select are fixed. The optional route stop code and map columns
       // come after SORTSEQUENCE, so the columns before them keep the same positions whatever the
       // flags are.
       return      "select /*+ opt_param('optimizer_index_cost_adj', 1)*/ A.ROUTESTOP_ID, A.ROUTE_ID, " + 
                    " A.STOPNUMBER, A.CUSTOMER_ID, A.CONTACTPERSON_ID, A.DELIVERYPOINT_ID, A.SOILTICKETS, " + 
                    "getsubstringonlength(substr(A.ROUTELISTINSTRUCTIONS,1,10), 1, 10), A.RETURNROUTE_ID," +
                    "A.SYSTEMUSER_ID,A.TIMESTAMP,A.STOPTYPE, R1.ROUTENUMBER, R1.DESCRIPTION, R1.DRIVINGDAY_ID, " +
                    "DY.DAYNUMBER, R2.ROUTENUMBER, R2.DESCRIPTION, R2.DRIVINGDAY_ID, " +
                    getCFsDescriptionSubSelect("R1.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID())) + ","    +
                    getCFsDescriptionSubSelect("R2.DRIVINGDAY_ID", "DAY", String.valueOf(getSession().getCurrentLanguage().getID())) +
                    ",CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.VISITADDRESS_ID, ADDRESS.STREET, ADDRESS.ZIPCODE, ADDRESS.CITY, " +
                    "ADDRESS.STATE, DELIVERYPOINT.CODE, DELIVERYPOINT.DESCRIPTION, DELIVERYPOINT.SORTADDRESS, " +
                    "CONTACTPERSON.CONTACTPERSONNUMBER, CONTACTPERSON.NAME, R1.PLANT_ID, PLANT.CODE, PLANT.NAME, " +
                    "CUSTOMER.DATEACTIVE, CUSTOMER.DATEINACTIVE, CUSTOMER.ACTIVE, CUSTOMER.SEARCHNAME, " +
                    "A.TRAVELMINUTES, A.SERVICEMINUTES, R1.STARTTIME, A.ROUTELISTINSTRUCTIONS, " +
                    "A.SPECIFICSORTBATCHDEFINITION_ID, A.EXPECTEDSORTPERCENTAGE, CUSTOMER.INSCANBASEDFORECAST, " +
                    "DPA.ADDRESS_ID, DPA.STREET, DPA.CITY, DPA.ZIPCODE, " +
                    "A.CONTAINERNO, A.CHARGEDELIVERYFEE, PLANTDEPARTMENT.PLANTDEPARTMENT_ID, PLANTDEPARTMENT.CODE, A.INSTRUCTIONSSTARTDATE, A.INSTRUCTIONSENDDATE, R1.DELIVERYSCHEME_ID, " + 
                    "A.DATEACTIVE, A.DATEINACTIVE, CONTACTPERSON.ACTIVE, " + 
                    "case" + 
                    "    when exists " + 
                    "    (select 1 " + 
                    "           from TEMPORARYDELIVERYSTOP TDS, " + 
                    "                STANDARDDELIVERYLINE  SDL, " + 
                    "                STANDARDDELIVERY      SD, " + 
                    "                DISTRIBUTIONPOINT     DP, " + 
                    "                DEPARTMENT            D " + 
                    "          where TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID " + 
                    "            and SD.STANDARDDELIVERY_ID = SDL.STANDARDDELIVERY_ID " + 
                    "            and SD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " + 
                    "            and DP.DEPARTMENT_ID = D.DEPARTMENT_ID " + 
                    "            and D.CUSTOMER_ID = A.CUSTOMER_ID " + 
                    "            and ((A.DELIVERYPOINT_ID is null) or " + 
                    "                (A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID)) " + 
                    "            and ((sysdate between TDS.STARTDATE and TDS.ENDDATE) or " + 
                    "                (TDS.TEMPORARYSTOPSTARTWEEK > 0 and " + 
                    "                GETWEEKNUMBER(sysdate) between TDS.TEMPORARYSTOPSTARTWEEK and " + 
                    "                TDS.TEMPORARYSTOPENDWEEK) or " + 
                    "                (TDS.TEMPORARYSTOPSTARTYEAR > 0 and " + 
                    "                year(sysdate) between TDS.TEMPORARYSTOPSTARTYEAR and " + 
                    "                TDS.TEMPORARYSTOPENDYEAR and " + 
                    "                GETWEEKNUMBER(sysdate) between TDS.TEMPSTOPSTARTWEEKFORYEAR and " + 
                    "                TDS.TEMPSTOPENDWEEKFORYEAR))) then " + 
                    "    1 " + 
                    "   else " + 
                    "    0" + 
                    "  end DELIVERYSTOP, A.SORTSEQUENCE " +
                    (addColumnRouteStopCode ? ", GETROUTESTOPCODE(A.ROUTESTOP_ID) " : "" ) +
                    (forMaps ? ", R1.STARTTIME\n ,R1.ENDTIME\n ,R1.DEPOT_ID\n ,PLANT.ADDRESS_ID\n" : "" ) +
                    "FROM ROUTESTOP A left outer join (DELIVERYPOINT left outer join ADDRESS DPA on DELIVERYPOINT.DELIVERYADDRESS_ID = DPA.ADDRESS_ID) on A.DELIVERYPOINT_ID = DELIVERYPOINT.DELIVERYPOINT_ID " +
                    "left outer join CONTACTPERSON on A.CONTACTPERSON_ID = CONTACTPERSON.CONTACTPERSON_ID " +
                    ", ROUTE R1, ROUTE R2, DAY DY, PLANT, ADDRESS, CUSTOMER left outer join PLANTDEPARTMENT on CUSTOMER.PLANTDEPARTMENT_ID = PLANTDEPARTMENT.PLANTDEPARTMENT_ID " +
                    "where A.ROUTE_ID = R1.ROUTE_ID AND A.RETURNROUTE_ID = R2.ROUTE_ID " +
                    "AND A.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID AND R1.PLANT_ID = PLANT.PLANT_ID " +
                    "AND CUSTOMER.VISITADDRESS_ID = ADDRESS.ADDRESS_ID AND R1.DRIVINGDAY_ID = DY.DAY_ID ";
    }

    @Override
    protected void store(PreparedStatement stmt, long parentID, RouteStop po,
        long sysUserID) throws SQLException {
        // The route is overwritten with the parent id, so the parent given by the caller wins over
        // any route already set on the stop.
        po.setRoute(new Route(parentID));
        try {
            store(stmt, po, sysUserID);
        } catch (SQLException sqle) {
            throw sqle;
        } catch (Exception e) {}
    }

    /**
     * Updates a single route stop
     * @param stmt the update statement
     * @param obj the route stop
     * @param sysUserID the system user
     */
    @Override
    public void store(PreparedStatement stmt, RouteStop obj, long sysUserID) throws Exception {
        RouteStop rs = obj;
        // Parameters are bound by position in the order of the update statement. The route stop id
        // is bound last because it is the where clause.
        int index = 1;
        stmt.setLong(index++, rs.getRoute().getID());
        stmt.setInt(index++, rs.getStopNumber());
        stmt.setLong(index++, rs.getCustomer().getID());
        if (rs.getContactPerson() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, rs.getContactPerson().getID());
        }
        if (rs.getDeliveryPoint() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, rs.getDeliveryPoint().getID());
        }
        stmt.setInt(index++, rs.getSoilTickets());
        // Null instructions are written as a CLOB null. Otherwise they are streamed with their
        // exact length.
        if (rs.getRoutListInstructions() != null) {
            stmt.setCharacterStream(index++, new StringReader(rs.getRoutListInstructions()),
                    rs.getRoutListInstructions().length());
        } else {
            stmt.setNull(index++, Types.CLOB);
        }
        stmt.setLong(index++, rs.getReturnRoute().getID());
        stmt.setLong(index++, sysUserID);
        // Every store stamps the current server time, whatever timestamp the object already holds.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, rs.getStopType());
        stmt.setInt(index++, rs.getTravelMinutes());
        stmt.setInt(index++, rs.getServiceMinutes());
        if (rs.getSpecificSortBatchDefinition() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, rs.getSpecificSortBatchDefinition().getID());
        }
        stmt.setInt(index++, rs.getExpectedSortPercentage());
        stmt.setString(index++, rs.getContainerNumber());
        stmt.setInt(index++, rs.getDeliveryFee());
        stmt.setDate(index++, rs.getInstructionsStartDate());
        stmt.setDate(index++, rs.getInstructionsEndDate());
        stmt.setDate(index++, rs.getActiveDate());
        stmt.setDate(index++, rs.getInactiveDate());
        if (rs.getMovedRouteStop() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, rs.getMovedRouteStop().getID());
        }
        // The route stop id goes into the 24th parameter, matching "where routestop_id = ?".
        stmt.setShort(index++, rs.getSortSequence());
        stmt.setLong(index++, obj.getID());
        int rows = stmt.executeUpdate();
        // Zero affected rows means the stop no longer exists. This is reported as a no-data-found
        // SQL error.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Stores the route stop
     * @param parentID parent id
     * @param objectList route stop collection
     * @param onlyInfo if true then no actions are performed on create and store
     */
    @Override
    public void storeAll(long parentID, List<RouteStop> objectList, boolean onlyInfo) throws ServerArchipelException {
        // A null or empty list does nothing. No lock is taken and no statements are prepared.
        if (objectList == null || objectList.isEmpty()) return;
        // Stops are processed in the order set by the child comparator. The shown code does not
        // say whether deletes, inserts or updates come first.
        Collections.sort(objectList, new PDPOChild.ChildComparator());
        Connection con = Transaction.getConnection();
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        PreparedStatement stmtLockOnCustomer = null;
        RouteStop rs = null;
        try {
            // A row lock on the route keeps concurrent saves of the same route from interleaving
            // their stop number changes. It is skipped when the parent id is negative.
            if (parentID > -1) {
                stmtLockOnCustomer = con.prepareStatement(getLockOnRouteID());
                stmtLockOnCustomer.setLong(1, parentID);
                stmtLockOnCustomer.executeQuery();
            }
            stmtCreate = con.prepareStatement(CREATE);
            stmtStore = con.prepareStatement(STORE);
            stmtRemove = con.prepareStatement(REMOVE);
            ArrayList conflicts = new ArrayList();
            // Temporary stop numbers start above both 900000 and the highest stop number in the
            // list, so they do not collide with any stop in this batch. Example: with stops 3, 7
            // and 12 the first temporary number is 900001. With a stop numbered 950000 it is
            // 950001.
            int nextStop = 900000;
            // determine next stop
            Iterator it = objectList.iterator();
            while (it.hasNext()) {
                rs = (RouteStop)it.next();
                if (nextStop < rs.getStopNumber()) {
                    nextStop = rs.getStopNumber(); 
                }    
            }
            nextStop++;
            it = objectList.iterator();
            while (it.hasNext()) {
                rs = (RouteStop)it.next();
                switch(rs.getDbFlag()) {
                    // If the insert hits a unique violation, for example when another stop still
                    // holds that stop number, the stop is inserted under a temporary number. It is
                    // queued in conflicts, and the second pass puts its real number back.
                    case 'I' : {
                        try {
                            create(stmtCreate, parentID, rs, sysUserID);
                        } catch (SQLException sqle) {
                             if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                                int savStop = rs.getStopNumber();
                                rs.setStopNumber(nextStop);
                                nextStop++;
                                create(stmtCreate, parentID, rs, sysUserID);
                                // The real number is restored on the object right after the
                                // temporary write, so the conflict pass stores the intended value.
                                rs.setStopNumber(savStop);
                                conflicts.add(rs);
                             } else throw sqle;
                        }     
                        if (!getSession().isConversion() && !onlyInfo) actionsAfterCreate(rs);
                        break;
                    }
                    case 'D' : {
                        actionsBeforeRemove(parentID, rs);
                        remove(stmtRemove, parentID, rs);
                        break;
                    }
                    // Updates follow the same pattern. Swapping stops 1 and 2 works like this:
                    // updating the first stop to 2 collides and is stored as 900001. The second
                    // stop then takes 1. The conflict pass finally moves the first stop to 2.
                    case 'U' : {
                        try {
                            // The before-store actions run before the database write. They are
                            // skipped during conversion or when onlyInfo is set, and so are the
                            // after-create and after-store actions.
                            if (!getSession().isConversion() && !onlyInfo) actionsBeforeStore(rs);
                            store(stmtStore, parentID, rs, sysUserID);
                        } catch (SQLException sqle) {
                             if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                                int savStop = rs.getStopNumber();
                                rs.setStopNumber(nextStop);
                                nextStop++;
                                store(stmtStore, parentID, rs, sysUserID);
                                rs.setStopNumber(savStop);
                                conflicts.add(rs);
                             } else throw sqle;
                        }
                        if (!getSession().isConversion() && !onlyInfo) actionsAfterStore(rs);
                        break;
                    }
                    // Stops with any other database flag are left untouched.
                    default : {
                        // Do nothing
                    }
                }
            }
            // Store conflicts
            Iterator itConflicts = conflicts.iterator();
            // The conflict pass runs only after every other stop is written, so the numbers that
            // blocked the first attempt have moved by then. A duplicate at this point is a real
            // clash and is reported with the stop that caused it.
            while (itConflicts.hasNext()) {
                rs = (RouteStop)itConflicts.next();
                try {
                    store(stmtStore, parentID, rs, sysUserID);
                } catch (SQLException sqle) {
                     if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                        throw new RouteStopUniqueConstrException(String.valueOf(sqle.getErrorCode()), sqle.getMessage(), rs);
                     } else throw sqle;
                }
                // After-store actions run a second time for conflicted updates, once after the
                // temporary write and once here.
                if (!getSession().isConversion() && !onlyInfo) actionsAfterStore(rs);
            }
        } catch(SQLException ex) {
            // The error message is built from the last stop processed, which is the stop that
            // failed.
            ExceptionHandlerServer.handle(ex, getErrorMessage(rs));
        } finally {
            // Statements are closed on every path. The connection belongs to the transaction and
            // stays open.
            DbUtils.close(stmtCreate);
            DbUtils.close(stmtStore);
            DbUtils.close(stmtRemove);
            DbUtils.close(stmtLockOnCustomer);
        }
    }

    /**
     * Returns a collection of route stops for a certain route
     * @param parentID the route id
     * @return the collection of route stops
     * @throws ServerArchipelException 
     */
    @Override
	public ArrayList loadAll(long parentID) throws ServerArchipelException {
        // Loads with the default flag set to false.
        return loadAll(parentID, false);
    }

}
