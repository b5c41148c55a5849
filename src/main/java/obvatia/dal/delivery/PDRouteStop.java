/*
 * Reads and writes route stops, the ROUTESTOP rows that place a customer, and optionally a
 * delivery point and contact person, at a numbered position on a route and a return route for an
 * active period. Inserts, updates and deletes use the three statements passed to the base class in
 * the constructor. storeAll walks a list by each element's I, D or U flag, writes colliding rows
 * under temporary stop numbers and then again under their real numbers, and runs hooks that add or
 * cancel Stop rows in route controls, link delivery schemes, and save opening hours and flex
 * fields. The other methods are queries that join route stops to routes, customers, stops,
 * invoices and sort batches for routing, invoicing, labels and maps. Each takes its connection
 * from the current Transaction, and most pass failures to ExceptionHandlerServer instead of
 * throwing them directly.
 */
package obvatia.dal.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.SortBatchDefinitionContentDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.plant.FormLayoutStatement;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDDialogFlexFieldHelper;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.RouteStopUniqueConstrException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

/**
 * Persistency Delegate for Routelist stops
 *
 */
@Repository
public final class PDRouteStop extends PDPOSequence<RouteStop> implements IPDRouteStop {
	/**
	 * Collaborator used by actionsBeforeRemove and actionsBeforeStore to check whether a route
	 * stop's sort batch may change and to move sort batch contents; it is only called when a
	 * sorting module is switched on.
	 */
	@SuppressWarnings("unused")
	private DeliveryService deliveryService;
	/**
	 * Used by load to fetch the minimal customer record, and by getRouteStopsAtCustomersToDeliver
	 * to fill customer fields from the columns of the shared result set.
	 */
	@SuppressWarnings("unused")
	private IPDCustomer pdCustomer;
	/**
	 * Called once per loaded row in loadAll, load and getCollection to get the most frequent
	 * delivery scheme of the stop on its route's driving day, so long lists cost one extra query
	 * per stop.
	 */
	@SuppressWarnings("unused")
	private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	/**
	 * Cancels individual Stop rows in actionsBeforeStore when a route stop's active period becomes
	 * shorter.
	 */
	@SuppressWarnings("unused")
	private BillingService billingService;
	/**
	 * Loads flex fields for a whole list of route stops in one call after loadAll or getCollection
	 * has built the list, and only when the FLEXFIELDS module is present.
	 */
	@SuppressWarnings("unused")
	private IPDDialogFlexFields pdDialogFlexFields;
	/**
	 * Answers every module check in this class (ROUTESORTING, FLEXFIELDS, TRADE, the sorting
	 * modules, KLHCUSTOM, MERCHANDISEBUYOUTCHARGE) and supplies the ROUTECODECHECK setting read in
	 * load and getCollection.
	 */
	@SuppressWarnings("unused")
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Loads and stores the flex fields of a single route stop under the key RouteStop; used by
	 * load and by the after-create and after-store hooks.
	 */
	@SuppressWarnings("unused")
	private IPDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;
    
    /**
     * Create a persistence delegate for RouteStop
     */
    public PDRouteStop() {
        // The insert lists 24 columns with 24 placeholders. The update sets 23 columns and takes
        // the key as placeholder 24 in its WHERE clause. create and store bind strictly by
        // position, so adding or moving a column means changing both the SQL here and the matching
        // binding sequence in those methods.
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
        // TABLE_FIELDS holds the same 24 columns in insert order and feeds both LOAD and the query
        // built in load, which reads them by position from column 2 onward; keep this order in
        // step with those reads.
        TABLE_FIELDS =
           " routestop_id, route_id, stopnumber, customer_id, "
            + "contactperson_id, deliverypoint_id  "
            + ", soiltickets, routelistinstructions, returnroute_id, "
            + "systemuser_id, timestamp, stoptype, travelminutes, "
            + "serviceminutes " 

            + ", specificsortbatchdefinition_id  "
            + ", expectedsortpercentage, containerno, chargedeliveryfee, instructionsStartDate, instructionsEndDate, dateactive, dateinactive, MOVEDROUTESTOP_ID, sortsequence  ";
        // Single-row select by key built from TABLE_FIELDS; the trailing spaces of the field list
        // are what separate it from the FROM keyword.
        LOAD = "select " + TABLE_FIELDS + "from ROUTESTOP where routestop_id = ? ";
        // Locks one route stop row with FOR UPDATE and returns the user and the timestamp last
        // written to it.
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * Returns the SQL-statement for loading route stops with the default flags
     * (no route stop code column, not for maps)
     * @return sql-statement
     */ 
    private String getSqlSelectAll() {
        // Used by loadAll; neither the route stop code column nor the map columns are added, so
        // each row ends at column 63 (SORTSEQUENCE). Every row needs a route, a return route, a
        // driving day, a plant, a customer and its visit address, because those are inner joins.
        // The delivery point, its address, the contact person and the plant department are outer
        // joins, so their columns may be NULL.
        return getSqlSelectAll(false, false);
    }

    /**
     * Returns the SQL-statement for LoadAll which differentiates on the given flags
     * @param addColumnRouteStopCode adds the route stop code column
     * @param forMaps adds the route times, depot and plant address columns
     * @return sql SELECT
     */
    private String getSqlSelectAll(boolean addColumnRouteStopCode, boolean forMaps) {
       // The 63 fixed columns are read by position in loadAll and getCollection. Optional columns
       // come only after SORTSEQUENCE (route stop code at 64, then four map columns), so the fixed
       // positions never move. Column 8 holds only the first ten characters of the instructions
       // and feeds a has-instructions flag; column 44 is the full text. DELIVERYSTOP is 1 when a
       // temporary delivery stop of the customer covers today by date range, week range or
       // year-and-week range, at the stop's delivery point or at any point when the stop has none.
       // The text ends inside WHERE, so callers append AND clauses.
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

    /**
     * Child-store entry used by storeAll. The route is replaced by a bare Route that carries only
     * parentID before the row is written, and SQL errors are rethrown so that storeAll can react
     * to duplicate-key error codes.
     */
    @Override
    protected void store(PreparedStatement stmt, long parentID, RouteStop po,
        long sysUserID) throws SQLException {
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
        int index = 1;
        // The binding order must match the SET list of STORE: route, stop number and customer come
        // first, and the key is bound last, at position 24.
        stmt.setLong(index++, rs.getRoute().getID());
        stmt.setInt(index++, rs.getStopNumber());
        stmt.setLong(index++, rs.getCustomer().getID());
        // Optional references are written as SQL NULL of type NUMERIC. The same pattern follows
        // for the delivery point, the sort batch definition and the moved route stop.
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
        // Instructions are streamed as characters with their exact length. Null text is bound as a
        // null CLOB rather than as an empty string.
        if (rs.getRoutListInstructions() != null) {
            stmt.setCharacterStream(index++, new StringReader(rs.getRoutListInstructions()),
                    rs.getRoutListInstructions().length());
        } else {
            stmt.setNull(index++, Types.CLOB);
        }
        stmt.setLong(index++, rs.getReturnRoute().getID());
        // Audit columns take the user passed in by the caller and the current server time, so
        // every update overwrites the previous writer and timestamp.
        stmt.setLong(index++, sysUserID);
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
        // Unlike create, no defaults are filled in here; the two instruction dates and the active
        // and inactive dates are bound exactly as the object holds them.
        stmt.setDate(index++, rs.getInstructionsStartDate());
        stmt.setDate(index++, rs.getInstructionsEndDate());
        stmt.setDate(index++, rs.getActiveDate());
        stmt.setDate(index++, rs.getInactiveDate());
        if (rs.getMovedRouteStop() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, rs.getMovedRouteStop().getID());
        }
        stmt.setShort(index++, rs.getSortSequence());
        // The key goes in position 24, the WHERE clause of STORE.
        stmt.setLong(index++, obj.getID());
        int rows = stmt.executeUpdate();
        // An update count of zero means no row has this key any more. It is raised as an
        // SQLException with the NO_DATA_FOUND error code, so the caller's handler treats it like a
        // row that was not found.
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
        // A null or empty list returns at once, so no lock is taken and no statement is prepared.
        if (objectList == null || objectList.isEmpty()) return;
        // The list is sorted in place with the ChildComparator of PDPOChild, so the caller's own
        // list is reordered and rows are written in that order.
        Collections.sort(objectList, new PDPOChild.ChildComparator());
        Connection con = Transaction.getConnection();
        // The session's user id is fetched once and written on every row handled in this call.
        long sysUserID = getSysUserID();
        PreparedStatement stmtCreate = null;
        PreparedStatement stmtStore = null;
        PreparedStatement stmtRemove = null;
        PreparedStatement stmtLockOnCustomer = null;
        RouteStop rs = null;
        try {
            // When a real parent is given, a SELECT ... FOR UPDATE locks every route stop of the
            // route before anything is written. Two concurrent storeAll calls on the same route
            // therefore run one after the other, and by the rules of FOR UPDATE the lock is held
            // until the transaction ends.
            if (parentID > -1) {
                stmtLockOnCustomer = con.prepareStatement(getLockOnRouteID());
                stmtLockOnCustomer.setLong(1, parentID);
                stmtLockOnCustomer.executeQuery();
            }
            // Each of the three statements is prepared once and reused for every element of the
            // list; only their parameters change.
            stmtCreate = con.prepareStatement(CREATE);
            stmtStore = con.prepareStatement(STORE);
            stmtRemove = con.prepareStatement(REMOVE);
            // Collects route stops that were first written under a temporary stop number because
            // their real number collided with another row.
            ArrayList conflicts = new ArrayList();
            // Temporary numbers start above the larger of 900000 and the highest stop number in
            // the list. Example: stops numbered 3, 5 and 8 leave the maximum at 900000, so the
            // first temporary number is 900001; if one stop already carries 900004, the first
            // temporary number becomes 900005.
            int nextStop = 900000;
            // determine next stop
            Iterator it = objectList.iterator();
            while (it.hasNext()) {
                rs = (RouteStop)it.next();
                if (nextStop < rs.getStopNumber()) {
                    nextStop = rs.getStopNumber(); 
                }    
            }
            // nextStop now exceeds every stop number in the list, so a temporary number never
            // equals the number of another element of this list.
            nextStop++;
            it = objectList.iterator();
            while (it.hasNext()) {
                rs = (RouteStop)it.next();
                switch(rs.getDbFlag()) {
                    case 'I' : {
                        try {
                            // New rows are inserted through the child-create entry, which first
                            // attaches them to the route given by parentID.
                            create(stmtCreate, parentID, rs, sysUserID);
                        } catch (SQLException sqle) {
                             // Only the duplicate-index and primary-key error codes are recovered;
                             // any other SQL error is rethrown to the outer catch and ends the
                             // whole call.
                             if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                                // The real number is saved, the next temporary number is used for
                                // the retry, and the real number is put back on the object
                                // afterwards so that the second pass writes it.
                                int savStop = rs.getStopNumber();
                                rs.setStopNumber(nextStop);
                                nextStop++;
                                // The retry calls create again, which draws a fresh key; the
                                // conflict pass below then updates the row under that key.
                                create(stmtCreate, parentID, rs, sysUserID);
                                rs.setStopNumber(savStop);
                                conflicts.add(rs);
                             } else throw sqle;
                        }     
                        // The after-create hook adds stops to open route controls and links
                        // delivery schemes. It is skipped while the session runs a conversion and
                        // when only information is being stored.
                        if (!getSession().isConversion() && !onlyInfo) actionsAfterCreate(rs);
                        break;
                    }
                    case 'D' : {
                        // actionsBeforeRemove detaches the Stop rows that point at this route stop
                        // and may refuse the delete; only then is the row removed.
                        actionsBeforeRemove(parentID, rs);
                        remove(stmtRemove, parentID, rs);
                        break;
                    }
                    case 'U' : {
                        try {
                            // actionsBeforeStore must run before the update, because it reads the
                            // stored version of the row to compare the old and new active periods,
                            // and that version is overwritten once the update is executed.
                            if (!getSession().isConversion() && !onlyInfo) actionsBeforeStore(rs);
                            // Example of a swap: stops 4 and 5 trade numbers. Updating the first
                            // to 5 collides with the second, so the first is written as 900001;
                            // the second then takes 4 without a clash, and the conflict pass below
                            // sets the first to 5.
                            store(stmtStore, parentID, rs, sysUserID);
                        } catch (SQLException sqle) {
                             if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                                // Updates use the same recovery: the row is written under a
                                // temporary number and queued with its real number restored on the
                                // object.
                                int savStop = rs.getStopNumber();
                                rs.setStopNumber(nextStop);
                                nextStop++;
                                store(stmtStore, parentID, rs, sysUserID);
                                rs.setStopNumber(savStop);
                                conflicts.add(rs);
                             } else throw sqle;
                        }
                        // The after-store hook saves the opening hours and flex fields once the
                        // row has been written.
                        if (!getSession().isConversion() && !onlyInfo) actionsAfterStore(rs);
                        break;
                    }
                    default : {
                        // Do nothing
                    }
                }
            }
            // Store conflicts
            Iterator itConflicts = conflicts.iterator();
            // Second pass: each queued row is updated again with its real stop number, now that
            // the other rows in the list have moved.
            while (itConflicts.hasNext()) {
                rs = (RouteStop)itConflicts.next();
                try {
                    store(stmtStore, parentID, rs, sysUserID);
                } catch (SQLException sqle) {
                     if (sqle.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || sqle.getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED) {
                        // A row that still collides after all other rows have moved is reported as
                        // RouteStopUniqueConstrException, which carries the route stop concerned.
                        throw new RouteStopUniqueConstrException(String.valueOf(sqle.getErrorCode()), sqle.getMessage(), rs);
                     } else throw sqle;
                }
                // The after-store hook runs again here, so a row queued from an update runs it
                // twice, and a row queued from an insert runs both its after-create hook and this
                // after-store hook.
                if (!getSession().isConversion() && !onlyInfo) actionsAfterStore(rs);
            }
        } catch(SQLException ex) {
            // Any SQL error is reported with a message built from the route stop processed last,
            // which names the row that failed.
            ExceptionHandlerServer.handle(ex, getErrorMessage(rs));
        } finally {
            // The statements are closed whatever happened; the route lock taken above lasts until
            // the transaction ends.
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
        // Loads every route stop of the route, regardless of its active period.
        return loadAll(parentID, false);
    }

    
    /**
     * Loads the route stops of one route through the shared select, ordered by stop number,
     * optionally only those active today. Each row becomes a RouteStop whose route, return route,
     * customer, delivery point and contact person are filled from joined columns, plus per-row
     * lookups for the sort batch definition, the delivery scheme and the opening hours.
     */
    @Override
    public ArrayList loadAll(final long parentID, final boolean activeOnly) throws ServerArchipelException
    {
    	    final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        final ArrayList objectList = new ArrayList();
        try
        {
        	    // The base query already ends inside its WHERE clause, so filters are appended
        	    // with AND and the route id is always parameter 1.
        	    String sqlStatement = getSqlSelectAll() + "AND A.ROUTE_ID = ? ";
        	    if(activeOnly)
            {
        	    	   // Both ends are inclusive here: a stop whose inactive date equals today
        	    	   // still counts as active, unlike the methods below that test the inactive
        	    	   // date with a strict greater-than.
        	    	   sqlStatement += "AND TRUNC(A.DATEACTIVE) <= ? AND ? <= TRUNC(A.DATEINACTIVE) ";
            }
        	    sqlStatement += "ORDER BY A.STOPNUMBER";
        	    stmtLoadAll = con.prepareStatement(sqlStatement);
         	    stmtLoadAll.setLong(1, parentID);
         	    if(activeOnly)
                {
               // Parameters 2 and 3 both receive the same current date.
               final Date currentDate = new Date(System.currentTimeMillis());
            	    stmtLoadAll.setDate(2, currentDate);
            	    stmtLoadAll.setDate(3, currentDate);
                }
        		 rs = stmtLoadAll.executeQuery();
            RouteStop routeStop = null;
            // Each row is mapped with a running column index that must follow the select list of
            // getSqlSelectAll column by column; an absent optional object still advances the index
            // past its columns.
            while(rs.next())
            {
                int idx = 1;
                final long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                // Route and customer are created from their ids and filled from joined columns,
                // not loaded separately.
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                final long cpID = rs.getLong(idx++);
                // getLong returns 0 for a NULL column, so an id of 0 is taken to mean no contact
                // person; the delivery point follows the same rule.
                routeStop.setContactPerson(cpID == 0 ? null : new ContactPerson(cpID));
                final long dpID = rs.getLong(idx++);
                routeStop.setDeliveryPoint(dpID == 0 ? null : new DeliveryPoint(dpID));
                routeStop.setSoilTickets(rs.getInt(idx++));
                // Column 8 holds only the first ten characters of the instructions, which is
                // enough to set the has-instructions flag: null or empty text gives false.
                final Reader routeListInstructions = rs.getCharacterStream(idx++);
                final String str = getStrFromReader(routeListInstructions);
                if (str == null)
                    routeStop.sethasRoutListInstructions(false);
                else
                    routeStop.sethasRoutListInstructions(!"".equals(str));
                // Columns 9 to 12 are the return route id, the audit user and timestamp, and the
                // stop type.
                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));
                routeStop.setSystemUserID(rs.getLong(idx++));
                routeStop.setTimestamp(rs.getTimestamp(idx++));
                routeStop.setStopType(rs.getInt(idx++));
                // Columns 13 to 19 describe the route (R1) and the return route (R2); a day number
                // is available only for the route's driving day.
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(idx++));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                // Columns 20 and 21 are the day descriptions from the language sub-selects; each
                // is stored as the description in the session's current language.
                routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getCustomer().setNumber(rs.getLong(idx++));
                routeStop.getCustomer().setName(rs.getString(idx++));
                routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
                // Delivery point code, description and sort address are columns 29 to 31; without
                // a delivery point the three columns are skipped so that later positions stay
                // aligned.
                if(routeStop.getDeliveryPoint() != null)
                {
                    routeStop.getDeliveryPoint().setCode(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setSortAddress(rs.getString(idx++));
                }
                else
                {
                    // skip the delivery point columns
                    idx++;
                    idx++;
                    idx++;
                }
                // Contact person number and name are columns 32 and 33, skipped the same way when
                // there is no contact person.
                if(routeStop.getContactPerson() != null)
                {
                    routeStop.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
                    routeStop.getContactPerson().setName(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                }
                // The plant comes next, then the customer's dates, status and search name; ACTIVE
                // is stored as true only for Y.
                routeStop.getRoute().setPlant(new Plant(rs.getLong(idx++)));
                routeStop.getRoute().getPlant().setCode(rs.getString(idx++));
                routeStop.getRoute().getPlant().setName(rs.getString(idx++));
                routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
                routeStop.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                routeStop.getCustomer().setSearchName(rs.getString(idx++));
                // Travel and service minutes are columns 41 and 42, and column 43 is the route's
                // start time from R1.
                routeStop.setTravelMinutes(rs.getInt(idx++));
                routeStop.setServiceMinutes(rs.getInt(idx++));
                routeStop.getRoute().setStartTime(rs.getTime(idx++));
                // Column 44 is the full instructions text stored on the object; the flag set from
                // column 8 is kept as it is.
                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                final long idSortBatchDefinition = rs.getLong(idx++);
                // A sort batch definition id of 0 means none; otherwise its summary information is
                // loaded, one extra query per row.
                if(idSortBatchDefinition != 0)
                {
                    final SortBatchDefinition s = new SortBatchDefinition(idSortBatchDefinition);
                    genericLoadInfo(s);
                    routeStop.setSpecificSortBatchDefinition(s);
                }
                else
                {
                    routeStop.setSpecificSortBatchDefinition(null);
                }
                routeStop.setExpectedSortPercentage(rs.getInt(idx++));
                // INSCANBASEDFORECAST at column 47 follows the same Y rule.
                routeStop.getCustomer().setInscanBasedForecast("Y".equals(rs.getString(idx++)));
                // For each row, pdDeliverySchemesPerStop is asked for the most frequent delivery
                // scheme of this customer on the route's driving day; the day id is narrowed to
                // int for that call.
                routeStop.setMaxFreqDeliveryScheme(pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(routeStop.getCustomer().getID(), (int) routeStop.getRoute().getDrivingDay().getID(), id));
                // set the opening hours
                if(routeStop.getDeliveryPoint() != null)
                {
                    // The delivery point's opening hours for the route's driving day are looked up
                    // per row. If the lookup fails, the exception is dropped and the stop has no
                    // opening hours. The record is flagged U so that actionsAfterStore updates it
                    // instead of inserting it.
                    try
                    {
                        final DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                        dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
                        dpoh.setDay(routeStop.getRoute().getDrivingDay());
                        genericLoad(dpoh);
                        dpoh.setDbFlag('U');
                        routeStop.setDPOpenHours(dpoh);
                    }
                    catch(final Exception e){}
                    // get the delivery address, city and zipcode
                    final long id44 = rs.getLong(idx++);
                    routeStop.getDeliveryPoint().setDeliveryAddress(new Address(id44));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                }
                else
                {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }
                // Container number, delivery fee and the customer's plant department (id and code)
                // are columns 52 to 55; an outer-joined department that is absent reads as id 0.
                routeStop.setContainerNumber(rs.getString(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));
                routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(idx++));
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));
                // The instruction flag is cleared when today lies outside the instruction window.
                // Example: with a window from day 1 to day 10, the flag is false on day 15 even
                // though text exists.
                final Date currentDate = new Date(System.currentTimeMillis());
                if(routeStop.getInstructionsStartDate().after(currentDate) || routeStop.getInstructionsEndDate().before(currentDate))
                {
                	    routeStop.sethasRoutListInstructions(false);
                }
                // Column 58 is the route's delivery scheme id; the route stop's own active and
                // inactive dates follow.
                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                // The contact person's status is column 61 and is skipped when there is no contact
                // person.
                if(routeStop.getContactPerson() != null)
                {
                    routeStop.getContactPerson().setActive("Y".equals(rs.getString(idx++)));
                }
                else
                {
                	idx ++;
                }
                // Column 62 is the DELIVERYSTOP flag computed by the query, where 1 means a
                // temporary delivery stop is current; column 63 is the sort sequence.
                routeStop.setHasDeliveryStop(rs.getInt(idx++) == 1);
                routeStop.setSortSequence(rs.getShort(idx++));
                
                objectList.add(routeStop);
            }
            // Flex fields are fetched for the whole list at once, after the loop, and only when
            // the module is present and at least one stop was read.
            if(hasFlexFields() && !objectList.isEmpty())
            {
            	    pdDialogFlexFields.loadFlexFieldsForRouteStops(objectList);
            }
        }
        catch(final Exception e)
        {
        	    // Errors go to ExceptionHandlerServer; if the handler does not throw, the list
        	    // built up to that point is returned.
        	    ExceptionHandlerServer.handle(e);
        }
        finally
        {
        	    try
	        {
	        		// The result set and the statement are closed here, and close errors are
	        		// passed to the handler as well.
	        		DbUtils.close(rs);
	        		if(stmtLoadAll != null) stmtLoadAll.close();
	        }
	        catch(final Exception e)
	        {
	        		ExceptionHandlerServer.handle(e);
	        }
        }
        return objectList;
    }

    /**
     * Loads one route stop by id into obj. When possible the values are taken from the transaction
     * cache, and afterwards the object is added to that cache.
     */
    @Override
    public void load(final RouteStop obj) throws ServerArchipelException
    {
    	try
	    {
    		// When the transaction caches objects and cache 5 already holds this route stop, its
    		// values are copied into obj and no query runs; a failing cache lookup is only logged
    		// and the database load goes ahead.
    		if(Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).isCached(obj))
	    	    {
	        		ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).copyValues(obj, obj.getID());
	        		return;
	    	    }
	    }
	    catch(final Exception ex)
	    {
	    		ExceptionHandlerServer.writeExceptionToLog(ex,"");
	    }
    	
	    final RouteStop rs = obj;
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        // The route stop code column is read only when the ROUTESORTING module is present and the
        // ROUTECODECHECK setting is 2; a setting that cannot be read counts as 0, so the column is
        // left out.
        final boolean hasRouteSorting = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
        try
        {
	        int ssRouteCodeCheck = 0;
	        try 
	        {
	        	    ssRouteCodeCheck = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
	        } 
			catch (Exception e) 
			{
	            ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
	        // The optional GETROUTESTOPCODE column sits after the 24 table fields and is read
	        // last, as column 25.
	        final String sqlStatement = "select " + TABLE_FIELDS + 
	        		(hasRouteSorting && ssRouteCodeCheck == 2 ? ", GETROUTESTOPCODE(ROUTESTOP_ID)" : "") +
	        		"from ROUTESTOP where ROUTESTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getID());
            rst = stmt.executeQuery();
            // When no row is found, an SQLException with the NO_DATA_FOUND code is raised, which
            // the handler below receives.
            if(!rst.next())
            {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // column 1 holds the ID, which is already known
            int index = 2;
            // set the route
            rs.setRoute(new Route(rst.getLong(index++)));
            // set the stop number
            rs.setStopNumber(rst.getInt(index++));
            // load the customer
            final long customerID = rst.getLong(index++);
            // Unlike loadAll, the customer comes from pdCustomer.getCustomerMinimalInfo rather
            // than from joined columns.
            final Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            rs.setCustomer(customer);

            // load the contact person
            long id = rst.getLong(index++);
            // Here wasNull, not a test for zero, decides whether the contact person and the
            // delivery point exist.
            if(!rst.wasNull())
            {
                rs.setContactPerson(new ContactPerson(id));
            }
            else
            {
            	    rs.setContactPerson(null);
            }
            // load the delivery point
            id = rst.getLong(index++);
            if(!rst.wasNull())
            {
                rs.setDeliveryPoint(new DeliveryPoint(id));
            }
            else
            {
            	    rs.setDeliveryPoint(null);
            }
            
            rs.setSoilTickets(rst.getInt(index++));
            
            // Column 8 is the full instructions CLOB, read here only to set the has-instructions
            // flag; this method does not put the text on the object.
            final String strFromReader = getStrFromReader(rst.getCharacterStream(index++));
            if (strFromReader == null)
                rs.sethasRoutListInstructions(false);
            else
                rs.sethasRoutListInstructions(!"".equals(strFromReader));

            // Columns 9 to 12 are the return route, audit user, timestamp and stop type; the
            // return route starts as a bare id and gets its summary loaded below.
            rs.setReturnRoute(new Route(rst.getLong(index++)));
            rs.setSystemUserID(rst.getLong(index++));
            rs.setTimestamp(rst.getTimestamp(index++));
            rs.setStopType(rst.getInt(index++));

            //load travel and service minutes
            rs.setTravelMinutes(rst.getInt(index++));
            rs.setServiceMinutes(rst.getInt(index++));
            // Column 15 is the specific sort batch definition. When present it is loaded in full
            // with genericLoad, while loadAll and getCollection load only its summary.
            id = rst.getLong(index++);
            if(!rst.wasNull())
            {
                final SortBatchDefinition s = new SortBatchDefinition(id);
                genericLoad(s);
                rs.setSpecificSortBatchDefinition(s);
            }
            // Column 16 is the expected sort percentage; the index then stays at 17 while the
            // child objects are loaded.
            rs.setExpectedSortPercentage(rst.getInt(index++));

            //load info for all child objects
            if(rs.getDeliveryPoint() != null)
            {
                genericLoadInfo(rs.getDeliveryPoint());
            }
            if(rs.getContactPerson() != null)
            {
                genericLoadInfo(rs.getContactPerson());
            }
           
            // Route and return route get their summary first; the driving-day calls that follow
            // rely on those loads having set each route's driving day.
            genericLoadInfo(rs.getRoute());
            genericLoadInfo(rs.getReturnRoute());
            genericLoadInfo(rs.getRoute().getDrivingDay());
            genericLoadInfo(rs.getReturnRoute().getDrivingDay());
            // The opening hours for the route's driving day are taken from the delivery point's
            // loaded list: the first entry whose day id matches is used and is flagged U for a
            // later update.
            if(rs.getDeliveryPoint() != null)
            {
                final List ophL = rs.getDeliveryPoint().getOpeningHours();
                if(ophL != null && !ophL.isEmpty())
                {
                    for(int i=0;i<ophL.size();i++)
                    {
                        if(((DeliveryPointOpeningHour)ophL.get(i)).getDay().getID() == rs.getRoute().getDrivingDay().getID())
                        {
                            final DeliveryPointOpeningHour dpoh = (DeliveryPointOpeningHour)ophL.get(i);
                            dpoh.setDbFlag('U');
                            rs.setDPOpenHours(dpoh);
                            break;
                        }
                    }
                }
            }
            // The scheme lookup needs the route's driving day, which is why it comes after the
            // route loads; the result set is then read on from column 17.
            rs.setMaxFreqDeliveryScheme(pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(rs.getCustomer().getID(), (int) rs.getRoute().getDrivingDay().getID(), rs.getID()));
            rs.setContainerNumber(rst.getString(index++));
            rs.setDeliveryFee(rst.getInt(index++));
            rs.setInstructionsStartDate(rst.getDate(index++));
            rs.setInstructionsEndDate(rst.getDate(index++));
            // Same instruction-window rule as in loadAll: outside the window the flag is false
            // even when text exists.
            final Date currentDate = new Date(System.currentTimeMillis());
            if(rs.getInstructionsStartDate().after(currentDate) || rs.getInstructionsEndDate().before(currentDate))
            {
            	    rs.sethasRoutListInstructions(false);
            }
            // Columns 21 and 22 are the route stop's active and inactive dates.
            rs.setActiveDate(rst.getDate(index++));
            rs.setInactiveDate(rst.getDate(index++));
            // Column 23 is the moved route stop; when it is present, only its id is set on a new
            // RouteStop.
            long movedRouteStopID = rst.getLong(index++);
            if(rst.wasNull())
            {
            	    rs.setMovedRouteStop(null);
            }
            else
            {
            		RouteStop movedRouteStop = new RouteStop();
            		movedRouteStop.setID(movedRouteStopID);
            		rs.setMovedRouteStop(movedRouteStop);
            }
            // Column 24 is the sort sequence, and column 25, when selected, the route stop code.
            rs.setSortSequence(rst.getShort(index++));
            if(hasRouteSorting && ssRouteCodeCheck == 2)
            {
            	    rs.setRouteStopCode(rst.getString(index++));
            }
            // The flex fields of this route stop are loaded last, inside the same error handling.
            dialogFlexFieldPDHelper.loadFlexFields(rs, "RouteStop");
        }
        catch(final Exception ex)
        {
        	    // Any failure, including the NO_DATA_FOUND raised above, is passed to the handler.
        	    ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	    DbUtils.close(rst, stmt);
        }
        // After the load the object is added to the transaction cache when caching is active, so a
        // later load of the same id in this transaction can be answered from cache 5; cache errors
        // are only logged.
        try
	    {
        		if(Transaction.isCaching())
        		{
        			ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(5).addToCache(obj);
        		}
	    }
	    catch(final Exception ex)
	    {
	    		ExceptionHandlerServer.writeExceptionToLog(ex,"");
	    }
    }

    /**
     * Child-create entry used by storeAll. The route is set from parentID, SQL errors are rethrown
     * for the duplicate-key handling, and any other exception gives -1.
     */
    @Override
    protected long create(final PreparedStatement stmt, final long parentID, final RouteStop po, final long sysUserID) throws SQLException
    {
        po.setRoute(new Route(parentID));
        try
        {
            return create(stmt, po, sysUserID);
        }
        catch(final SQLException sqle)
        {
            throw sqle;
        }
        catch(final Exception e)
        {
            return -1;
        }
    }

    @Override
    public long create(final PreparedStatement stmt, final RouteStop obj, final long sysUserID) throws Exception
    {
        final RouteStop rs = obj;
        long id = 0;

        // The next key for ROUTESTOP is fetched on the transaction connection and put on the
        // object before anything else is bound, so the object keeps this key even if the insert
        // fails.
        id = getTableNextID(Transaction.getConnection(),"ROUTESTOP");

        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setLong(1, rs.getID());
        // Positions 2 to 7 take the route, the stop number, the customer, then the contact person
        // and delivery point (NULL when absent), then the soil tickets.
        stmt.setLong(2, rs.getRoute().getID());
        stmt.setInt(3, rs.getStopNumber());
        stmt.setLong(4, rs.getCustomer().getID());
        
        // check if contact person is set
        if(rs.getContactPerson() == null)
        {
        	    stmt.setNull(5, Types.NUMERIC);
        }
        else
        {
        	    stmt.setLong(5, rs.getContactPerson().getID());
        }

        //Check if there is a deliverypoint set
        if(rs.getDeliveryPoint() == null)
        {
        	    stmt.setNull(6, Types.NUMERIC);
        }
        else
        {
        	    stmt.setLong(6, rs.getDeliveryPoint().getID());
        }

        stmt.setInt(7, rs.getSoilTickets());
        
        // pos tracks the remaining placeholders: the instructions go to 8, then pos moves to 9 for
        // the return route and runs on to 24 for the sort sequence.
        int pos = 8;
        if (rs.getRoutListInstructions() != null)
        {
            stmt.setCharacterStream(8, new StringReader(rs.getRoutListInstructions()), rs.getRoutListInstructions().length());
        }
        else
        {
            stmt.setNull(8, Types.CLOB);
        }

        pos++;
        // The return route, user, timestamp, stop type and travel and service minutes take
        // positions 9 to 14.
        stmt.setLong(pos++, rs.getReturnRoute().getID());
        stmt.setLong(pos++, sysUserID);
        // The audit columns take the caller's user id and the current server time.
        stmt.setTimestamp(pos++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(pos++, rs.getStopType());

        //Save both the travel and service minutes
        stmt.setInt(pos++, rs.getTravelMinutes());
        stmt.setInt(pos++, rs.getServiceMinutes());

        // check if a SortBatchDefinition is set
        if(rs.getSpecificSortBatchDefinition() == null)
        {
            stmt.setNull(pos++, Types.NUMERIC);
        }
        else
        {
            stmt.setLong(pos++, rs.getSpecificSortBatchDefinition().getID());
        }
        // Expected sort percentage, container number and delivery fee take positions 16 to 18,
        // after the sort batch definition at 15.
        stmt.setInt(pos++, rs.getExpectedSortPercentage());
        
        // container number and fee
        stmt.setString(pos++, rs.getContainerNumber());
        stmt.setInt(pos++, rs.getDeliveryFee());
        
        // Empty dates get defaults: a null instructions end date and a null inactive date become
        // ABSDateUtils.getABSMaxDate(), and a null active date becomes today, so a new stop
        // without dates is active from today with no end. The instructions start date is bound as
        // it is.
        stmt.setDate(pos++, rs.getInstructionsStartDate());
        if(rs.getInstructionsEndDate() == null)
        {
            stmt.setDate(pos++, ABSDateUtils.getABSMaxDate());
        }
        else
        {
            stmt.setDate(pos++, rs.getInstructionsEndDate());
        }
        if(null == rs.getActiveDate()) 
        {
        		stmt.setDate(pos++, Date.valueOf(LocalDate.now()));
        }
        else
        {
        		stmt.setDate(pos++, rs.getActiveDate());
        }
        if(null == rs.getInactiveDate())
        {
        		stmt.setDate(pos++, ABSDateUtils.getABSMaxDate());
        }
        else
        {
        		stmt.setDate(pos++, rs.getInactiveDate());
        }
        // The moved route stop takes position 23 and is NULL when absent.
        if(null == rs.getMovedRouteStop())
        {
        		stmt.setNull(pos++, Types.NUMERIC);
        }
        else
        {
        		stmt.setLong(pos++, rs.getMovedRouteStop().getID());
        }
        // The sort sequence is the 24th and last placeholder.
        stmt.setShort(pos++, rs.getSortSequence());

        // The insert is executed and the new key returned; failures reach the caller as
        // SQLException.
        stmt.execute();

        return id;
    }


    /**
     * Runs after a route stop is inserted. It creates stops in the still-open route controls of
     * the route, links the customer's delivery schemes for the driving day, stores the delivery
     * point's opening hours and saves flex fields.
     */
    @Override
    protected void actionsAfterCreate(RouteStop po) throws ServerArchipelException {
        RouteStop rs = (RouteStop) po;

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rst = null;

        RouteControl rc = null;

        try {

        	DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

            // now create the STOPs for all affected RouteControls
            stmt = con.prepareStatement("select rc.routecontrol_id, rc.drivingdate \n" +
                                        "  from routecontrol rc\n" +
                                        " where rc.route_id = ?\n" +
                                        "   and rc.packingstatus < 3\n" +
                                        "   and rc.drivingdate >= ?");

            // A route control qualifies when it belongs to the stop's route, its packing status is
            // below 3 and its driving date is on or after the stop's active date.
            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, rs.getActiveDate());

            ArrayList routeControls = new ArrayList();

            // Each route control row gives its id and driving date; the date is what the visit
            // check needs.
            rst = stmt.executeQuery();

            // Stops are only added to route controls on which the customer is visited
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));

                // A route control is kept only when DeliverySchemeProcedures reports that the
                // customer is visited on its driving date, so dates on which the customer is not
                // visited get no stop.
                if (deliverySchemeProcedures.isCustomerVisited(rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }

            }

            // One Stop row is created for each route control kept, copied from this route stop.
            addStops(rs, routeControls);

        } catch (Exception ex) {
            // Failures while finding route controls or creating stops are only logged, so the
            // insert stands. The delivery-scheme linking after this block is outside the try, so
            // its errors propagate to the caller.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                // Errors while closing are also only logged.
                DbUtils.close(stmt);
                if (rst != null)
                    rst.close();
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }
        
        //load and create all VISITS for days CustomerDeliveryScheme
	    	createDeliverySchemesPerStop(rs);

        // store the open hours for the delivery point
        if (rs.getDPOpenHours() != null) {
        	// The opening hours are stored as a one-element child list under the delivery point's
        	// id; a RecordChangedException is only logged, and nothing is stored when the stop has
        	// no delivery point.
        	ArrayList hours = new ArrayList();
        	hours.add(rs.getDPOpenHours());

        	try {
        		if(rs.getDeliveryPoint()!=null)
        			genericStoreAll(rs.getDeliveryPoint().getID(), hours);
        	} catch (RecordChangedException rec) {
        		ExceptionHandlerServer.handleWithLogOnly(rec, "");
        	}
        }
        
        //persist all flex fields
        this.dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");
    }

    /**
     * Returns the customer's route stop whose active date, truncated to the day, equals the given
     * date, with the number, description and driving day of its route and return route. Only the
     * first row is mapped and there is no ORDER BY, so with several matches any one of them may be
     * returned; no match or any error gives null, and errors are only logged.
     */
    @Override
    public RouteStop getMovedRouteStopForInscan(long customerID, Date date) throws ServerArchipelException{
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = null;

        try {

            // Get the RouteStop of the customer activated on the given date, with its route
            // and return route
            stmt = con.prepareStatement("select RS.ROUTESTOP_ID,\n"+
            							"       R.ROUTE_ID,\n"+
            							"       R.ROUTENUMBER,\n"+
										"       R.DESCRIPTION,\n"+
										"       R.DRIVINGDAY_ID,\n"+
										"       RETR.ROUTE_ID,\n"+
										"       RETR.ROUTENUMBER,\n"+
										"       RETR.DESCRIPTION,\n"+
										"       RETR.DRIVINGDAY_ID,    \n"+
										"       RS.STOPTYPE\n"+
										"  from  ROUTESTOP RS, ROUTE R, ROUTE RETR\n"+
										" where RS.CUSTOMER_ID = ? \n"+
										"   and RS.ROUTE_ID = R.ROUTE_ID\n" +
										"   and RS.RETURNROUTE_ID = RETR.ROUTE_ID\n" +
										"   and trunc(RS.Dateactive) = ? ");

            // Parameter 2 is compared with the truncated active date, so time parts of the stored
            // dates do not matter.
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            
            int index = 1;
            
            rs = stmt.executeQuery();
            
            // Columns 1 to 10 are the route stop id, the route's id, number, description and
            // driving day, the same four for the return route, and the stop type.
            if (rs.next()) {
            	routeStop = new RouteStop(rs.getLong(index++));
            	routeStop.setRoute(new Route(rs.getLong(index++)));
            	routeStop.getRoute().setRouteNumber(rs.getInt(index++));
            	routeStop.getRoute().setDescription(rs.getString(index++));
            	routeStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
            	routeStop.setReturnRoute(new Route(rs.getLong(index++)));
            	routeStop.getReturnRoute().setRouteNumber(rs.getInt(index++));
            	routeStop.getReturnRoute().setDescription(rs.getString(index++));
            	routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
            	routeStop.setStopType(rs.getInt(index++));
            	
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
        	DbUtils.close(stmt);
        	DbUtils.close(rs);
        }
        return routeStop;
    }

    /**
     * Adds Stops to RoutControls when RouteStops are changed
     * @param rs the RotStop
     * @param previousDate the Date the route was active before it was changed
     * @param actualDate the actual Date
     * @throws ServerArchipelException
     */
    @Override
    public void addRouteStops(RouteStop rs,Date previousDate,Date actualDate) throws ServerArchipelException {
        // Creates stops for route controls whose driving date lies in the half-open range from
        // previousDate up to but not including actualDate. Example: moving the active date from
        // day 10 back to day 5 passes 5 and 10, so route controls driving on days 5 to 9 get a
        // stop, provided their packing status is below 3 and the customer is visited that day.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rst = null;

        RouteControl rc = null;

        try {

        	// a failed lookup is only logged
        	DeliverySchemeProcedures deliverySchemeProcedures = null;
        	// If the bean lookup fails, the failure is logged and the method goes on; the visit
        	// check below then runs inside the outer try, whose errors are also only logged.
        	try {
        		deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        	} catch (Exception e) {
        		ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        	}


            // Unlike actionsAfterCreate, both ends of the range are compared against the truncated
            // driving date.
            stmt = con.prepareStatement("select rc.routecontrol_id, rc.drivingdate\n" +
                                        "  from routecontrol rc\n" +
                                        " where rc.route_id = ?\n" +
                                        "   and rc.packingstatus < 3\n" +
                                        "   and trunc(rc.drivingdate) >= ? and trunc(rc.drivingdate) < ?");

            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, previousDate);
            stmt.setDate(3, actualDate);

            ArrayList routeControls = new ArrayList();

            rst = stmt.executeQuery();

            // Stops are only added to route controls on which the customer is visited
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));

                // The same visit rule applies as in actionsAfterCreate.
                if (deliverySchemeProcedures.isCustomerVisited(rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                    routeControls.add(rc);
                }

            }

            // Stops are created the same way as after an insert.
            addStops(rs, routeControls);

        } catch (Exception ex) {
            // Errors are only logged, so callers cannot tell whether stops were created.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null)
                    rst.close();
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }
    }

    /** Gets all Stops that should be cancelled because the RouteStop was changed or deleted
     * @param rs the RouteStop which was changed
     * @return A list of the Stops describing all the Stops that have to be cancelled
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList getStopsToBeCancelled(RouteStop rs) throws ServerArchipelException{
        // Finds Stop rows linked to this route stop in route controls of its route whose packing
        // status is below 3. With an active date set, stops driving before that date are returned;
        // otherwise, stops driving on or after the inactive date. Example: actionsBeforeStore
        // passes only a new active date of day 12 to get the stops before day 12, or only a new
        // inactive date of day 20 to get the stops from day 20 on.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rst = null;

        ArrayList stops = new ArrayList();

        String sqlStatement = null;
        try {

            sqlStatement = "select s.stop_id\n" +
            "  from stop s, routecontrol rc\n" +
            " where s.routecontrol_id = rc.routecontrol_id\n" +
            "   and s.routestop_id = ?\n" +
            "   and rc.route_id = ?\n" +
            "   and rc.packingstatus < 3";
            // The branch depends on whether an active date is set; the same test picks the date
            // bound below, so the SQL text and parameter 3 always agree.
            if (rs.getActiveDate() != null)
                sqlStatement += "   and rc.drivingdate < ?";
            else
                sqlStatement += "   and rc.drivingdate >= ?";


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, rs.getID());
            stmt.setLong(2, rs.getRoute().getID());
            if (rs.getActiveDate() != null)
                stmt.setDate(3, rs.getActiveDate());
            else
                stmt.setDate(3, rs.getInactiveDate());

            stops = new ArrayList();

            rst = stmt.executeQuery();

            while (rst.next()) {
                // Only stop ids are read; the callers cancel the stops by id.
                stops.add(new Stop(rst.getLong(1)));
            }


            // The stops are returned as Stop objects holding only ids; on an error the catch only
            // logs, and null is returned after the finally block.
            return stops;

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null)
                    rst.close();
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx, "");
            }
        }

        return null;
}

    /**
     * Creates one Stop per route control, filled from the route stop: customer, stop number,
     * travel and visit minutes, instructions, fee, container, delivery point, contact person and
     * stop type, with status 0 and no times, reason, soil-count or inscan start dates, or move
     * target. The first create that fails ends the loop and is only logged, so stops created
     * before it remain.
     */
    private void addStops(RouteStop rs, ArrayList routeControls) {
        RouteControl rc = null;
        Stop stop = null;

        Iterator it = routeControls.iterator();

        try {
            while (it.hasNext()) {
                rc = (RouteControl) it.next();

                stop = new Stop();

                stop.setRouteControl(rc);
                stop.setRouteStop(rs);
                stop.setCustomer(rs.getCustomer());
                stop.setStopNumber(rs.getStopNumber());
                stop.setArrivalTime(null);
                stop.setDepartureTime(null);
                stop.setTravelMinutes(rs.getTravelMinutes());
                stop.setVisitMinutes(rs.getServiceMinutes());
                stop.setRouteListInstructions(rs.getRoutListInstructions());
                // Each stop records the current user and the current time as its audit values.
                stop.setSystemUserID(getSysUserID());
                stop.setTimestamp(new Timestamp(System.currentTimeMillis()));
                stop.setMoveToStop(null);
                stop.setStatus(0);
                stop.setDeliveryFee(rs.getDeliveryFee());
                stop.setReasonCode(null);
                stop.setContainerNumber(rs.getContainerNumber());
                stop.setSoilCountStartDate(null);
                stop.setInscanStartDate(null);
                stop.setDeliveryPoint(rs.getDeliveryPoint());
                stop.setContactPerson(rs.getContactPerson());
                stop.setStopType(rs.getStopType());
                stop.setDeliveryFee(rs.getDeliveryFee());

                this.genericCreate(stop);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

    }

    /** This Method checks if the stopnumber of the routeStop is used by another RouteStop of the same Route in the same period of time.
     * @param routeStop The RouteStop which is checked for the right stopnumber
     * @param dataActive The Dateactive which is set for the RouteStop
     * @param dateInactive The Dateinactive which is set for the RouteStop
     * @param checkCustomer If the Field <code>checkCustomer</code> is true the stpnumber is also checked to be used in the time-period by a stop for the same customer
     * @return If the Stopnumber is used by another RouteStop in the same time-period the value of the return-field is false, otherwise there is no other RouteStop found that has the same StpNumber
     * @throws ServerArchipelException
     */
    @Override
    public boolean isAllowedStopNumber(RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {
        // Returns false when another route stop on the same route, and with checkCustomer also for
        // the same customer, uses the same stop number, has not ended by today and has a period
        // that overlaps the given one. Overlap is the negation of ending on or before the new
        // start or starting on or after the new end. Example: for a new period from day 10 to day
        // 20, a stop from day 1 to day 10 does not clash, while one from day 5 to day 15 does.
        // Errors are logged and the answer is true.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date today = new Date(System.currentTimeMillis());

        try {
            sqlStatement = " select 1\n" +
            " from routestop rs\n" +
            " where rs.stopnumber = ? and rs.route_id = ? "+
            (checkCustomer?" and rs.customer_id =  ? " : "")+



            " and rs.routestop_id  <> ? and rs.dateinactive > ? "+
            " and not ((rs.dateactive < ? and  rs.dateinactive <= ?) "+
            " or (rs.dateactive >= ? and  rs.dateinactive > ?))";

            stmt = con.prepareStatement(sqlStatement);


            int idx = 1;
            stmt.setLong(idx++, routeStop.getStopNumber());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            if (checkCustomer)
                stmt.setLong(idx++, routeStop.getCustomer().getID());
            // The route stop itself is excluded by its id, so an existing stop can keep its own
            // number.
            stmt.setLong(idx++, routeStop.getID());
            // Binding order: today for the has-not-ended test, then the new start twice and the
            // new end twice for the two non-overlap cases.
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dateInactive);
            stmt.setDate(idx++, dateInactive);


            rs = stmt.executeQuery();

            if (!rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
        	DbUtils.close(stmt);
        	DbUtils.close(rs);
        }

        return true;
    }

    /**
     * Stores the delivery point opening hours held on the route stop according to their DB flag,
     * then stores flex fields. Errors other than the ones handled in each branch go to the
     * handler.
     */
    @Override
    protected void actionsAfterStore(RouteStop po) throws ServerArchipelException {

        RouteStop rs = (RouteStop) po;

        if (rs.getDPOpenHours() != null) {

            if (rs.getDPOpenHours().getDbFlag() == 'U') {
                try {
                    this.genericStoreInfo(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {

                    // An update that finds no row creates the record instead, so hours flagged U
                    // during a load still reach the database.
                    try {
                        this.genericCreate(rs.getDPOpenHours());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handle( e );
                    }

                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle( se );
                }

            } else if (rs.getDPOpenHours().getDbFlag() == 'I') {
                try {
                    this.genericCreate(rs.getDPOpenHours());
                } catch (UniqueConstrainedException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle( se );
                }

            } else if (rs.getDPOpenHours().getDbFlag() == 'D') {
                // Hours flagged D are removed as a child row; a row that is not found is only
                // logged.
                try {
                    this.genericRemoveChild(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle( se );
                }
            }

        }
        
        //persist all flex fields
        this.dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");

    }
    
    /**
     * Links the new route stop to each of the customer's delivery schemes whose day equals the
     * route's driving day. The route is loaded in full first so that the day is known. One
     * DeliverySchemesPerStop object is reused and created once per matching scheme, with only the
     * scheme changed between creates; a customer with no scheme on that day gets no link.
     */
    private void createDeliverySchemesPerStop (RouteStop rs) throws ServerArchipelException{
    		DeliverySchemesPerStop dsp = new DeliverySchemesPerStop();
    		this.genericLoad(rs.getRoute());
    		
    		dsp.setRouteStop(rs);
    		dsp.setCustomer(rs.getCustomer().getID());
    		dsp.setDay(rs.getRoute().getDrivingDay());
    		
    		List custDelivSchemes = this.genericLoadAll(dsp.getCustomer(), CustomerDeliveryScheme.class);
    		Iterator it = custDelivSchemes.iterator();
    		while(it.hasNext()){
    			CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
    			if (cds.getDay().getID() == dsp.getDay().getID()){
    				dsp.setDeliveryscheme(cds);
    				this.genericCreate(dsp);
    			}
    		}
    }
    
    /**
     * The parent of a route stop is its route.
     */
    @Override
    protected long getParentID (PersistentObject po) {
     	RouteStop  routeStop = (RouteStop)po;
     	return routeStop.getRoute().getID();
    }


    /*
     * (non-Javadoc)
     *
     * @see obvatia.dal.delivery.IPDRouteStop#getCollection(obvatia.util.SelectionCriteria)
     */
    @Override
    public ArrayList<RouteStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Loads route stops by selection criteria with the same row layout as loadAll, plus
        // optional trailing columns. Two pseudo-criteria are taken out of the criteria before the
        // WHERE text is generated: CollectionForMaps adds the map columns and ONLYACTIVE adds the
        // active-today clause. The route stop code column is added when ROUTESORTING is present
        // and ROUTECODECHECK is 2.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteStop> routeStops = null;
        try {

            boolean hasROUTESORTING = false;
            int ssROUTECODECHECK = 0;
            boolean addColumnRouteStopCode = false;

            hasROUTESORTING = this.systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTESORTING);
            try {
                // If the setting cannot be read, the code column stays off and the query still
                // runs.
                ssROUTECODECHECK = this.systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
                addColumnRouteStopCode = hasROUTESORTING && (ssROUTECODECHECK == 2);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            boolean loadInfoForMaps = false;
            SelectionCriteria.ConditionObject condition = null;
            if (sc != null) {
                // CollectionForMaps is a flag rather than a column: its value is kept and the
                // condition is removed, so it does not become part of the generated WHERE text.
                condition = sc.getConditionForField("CollectionForMaps");
            }
            if (condition != null) {
                loadInfoForMaps = ((Boolean) condition.value).booleanValue();
                sc.removeCondition(condition);
            }

            // The two flags decide which trailing columns the select adds, and the same flags
            // decide the reads at the end of each row.
            String sqlStatement = getSqlSelectAll(addColumnRouteStopCode, loadInfoForMaps);

            boolean onlyActive = false;
            // ONLYACTIVE is also a flag; it is removed here and becomes a fixed clause below.
            condition = sc.getConditionForField("ONLYACTIVE");
            if (condition != null) {
                onlyActive = ((Boolean) condition.value).booleanValue();
                sc.removeCondition(condition);
            }

            // The WHERE text is generated only after both pseudo-conditions are removed; null
            // means there are no further criteria.
            String sqlWhere = getSQLWhere(sc);
            if (onlyActive) {
                // The ONLYACTIVE clause from getDBColumnByProperty is appended before the generic
                // criteria, so its date placeholder comes before theirs.
                sqlStatement = sqlStatement.concat(getDBColumnByProperty("ONLYACTIVE"));
            }
            if (null != sqlWhere) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            // When the clause is on, today's date takes placeholder 1.
            if (onlyActive) {
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }
            if (null != sqlWhere) {
                // doBindVariables binds the criteria values from index on, which is 2 when the
                // date clause is present and 1 otherwise.
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The initial capacity comes from the driver's fetch size and is only a sizing hint.
            routeStops = new ArrayList<RouteStop>(rs.getFetchSize());

            RouteStop routeStop = null;
            int idx = 0;
            // Row mapping follows the same positions as loadAll, columns 1 to 63.
            while (rs.next()) {
                idx = 1;
                long id = rs.getLong(idx++);
                routeStop = new RouteStop(id);
                routeStop.setRoute(new Route(rs.getLong(idx++)));
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                long cpID = rs.getLong(idx++);
                // Ids of 0 mean no contact person or delivery point, as in loadAll.
                routeStop.setContactPerson(cpID == 0 ? null : new ContactPerson(cpID));
                long dpID = rs.getLong(idx++);
                routeStop.setDeliveryPoint(dpID == 0 ? null : new DeliveryPoint(dpID));
                routeStop.setSoilTickets(rs.getInt(idx++));

                Reader routeListInstructions = rs.getCharacterStream(idx++);
                String instructionsText = getStrFromReader(routeListInstructions);
                if (instructionsText == null) {
                    routeStop.sethasRoutListInstructions(false);
                } else {
                    routeStop.sethasRoutListInstructions(("".equals(instructionsText)) ? false : true);
                }

                routeStop.setReturnRoute(new Route(rs.getLong(idx++)));

                routeStop.setSystemUserID(rs.getLong(idx++));
                routeStop.setTimestamp(rs.getTimestamp(idx++));
                routeStop.setStopType(rs.getInt(idx++));

                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDescription(rs.getString(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setDayNumber(rs.getByte(idx++));
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getReturnRoute().setDescription(rs.getString(idx++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
                routeStop.getReturnRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));

                routeStop.getCustomer().setNumber(rs.getLong(idx++));
                routeStop.getCustomer().setName(rs.getString(idx++));
                routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
                routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
                routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));

                // Delivery point and contact person columns are skipped when these objects are
                // absent, as in loadAll.
                if (routeStop.getDeliveryPoint() != null) {
                    routeStop.getDeliveryPoint().setCode(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setDescription(rs.getString(idx++));
                    routeStop.getDeliveryPoint().setSortAddress(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                }

                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setContactPersonNumber(rs.getInt(idx++));
                    routeStop.getContactPerson().setName(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                }
                routeStop.getRoute().setPlant(new Plant(rs.getLong(idx++)));
                routeStop.getRoute().getPlant().setCode(rs.getString(idx++));
                routeStop.getRoute().getPlant().setName(rs.getString(idx++));
                routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                routeStop.getCustomer().setDateInactive(rs.getDate(idx++));
                routeStop.getCustomer().setActive("Y".equals(rs.getString(idx++)));
                routeStop.getCustomer().setSearchName(rs.getString(idx++));
                routeStop.setTravelMinutes(rs.getInt(idx++));
                routeStop.setServiceMinutes(rs.getInt(idx++));
                routeStop.getRoute().setStartTime(rs.getTime(idx++));
                routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));

                // A sort batch definition id of 0 means none; otherwise its summary is loaded.
                long idSortBatchDefinition = rs.getLong(idx++);
                if (idSortBatchDefinition != 0L) {
                    SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(idSortBatchDefinition);
                    genericLoadInfo(sortBatchDefinition);
                    routeStop.setSpecificSortBatchDefinition(sortBatchDefinition);
                } else {
                    routeStop.setSpecificSortBatchDefinition(null);
                }

                routeStop.setExpectedSortPercentage(rs.getInt(idx++));
                routeStop.getCustomer().setInscanBasedForecast("Y".equals(rs.getString(idx++)));

                // One extra query per row, as in loadAll.
                routeStop.setMaxFreqDeliveryScheme(this.pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(routeStop.getCustomer().getID(), (int) routeStop.getRoute().getDrivingDay().getID(), id));

                // Opening hours and delivery address are handled as in loadAll: lookup errors are
                // dropped, and four columns are skipped when there is no delivery point.
                if (routeStop.getDeliveryPoint() != null) {
                    try {
                        DeliveryPointOpeningHour dpoh = new DeliveryPointOpeningHour();
                        dpoh.setDeliveryPoint(routeStop.getDeliveryPoint());
                        dpoh.setDay(routeStop.getRoute().getDrivingDay());
                        genericLoad(dpoh);
                        dpoh.setDbFlag('U');
                        routeStop.setDPOpenHours(dpoh);
                    } catch (Exception ex) {
                    }
                    long deliveryAddressID = rs.getLong(idx++);
                    routeStop.getDeliveryPoint().setDeliveryAddress(new Address(deliveryAddressID));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setStreet(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setCity(rs.getString(idx++));
                    routeStop.getDeliveryPoint().getDeliveryAddress().setZipCodeNotNull(rs.getString(idx++));
                } else {
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }

                routeStop.setContainerNumber(rs.getString(idx++));
                routeStop.setDeliveryFee(rs.getInt(idx++));
                routeStop.getCustomer().setPlantDepartment(new PlantDepartment(rs.getLong(idx++)));
                routeStop.getCustomer().getPlantDepartment().setCode(rs.getString(idx++));
                routeStop.setInstructionsStartDate(rs.getDate(idx++));
                routeStop.setInstructionsEndDate(rs.getDate(idx++));

                // Same instruction-window rule as in loadAll.
                Date currentDate = new Date(System.currentTimeMillis());
                if (routeStop.getInstructionsStartDate().after(currentDate) || routeStop.getInstructionsEndDate().before(currentDate))
                    routeStop.sethasRoutListInstructions(false);

                // Columns 58 to 63 are the route's delivery scheme, the active and inactive dates,
                // the contact person's status, the DELIVERYSTOP flag and the sort sequence.
                routeStop.getRoute().setDeliveryScheme(new DeliveryScheme(rs.getLong(idx++)));
                routeStop.setActiveDate(rs.getDate(idx++));
                routeStop.setInactiveDate(rs.getDate(idx++));
                if (routeStop.getContactPerson() != null) {
                    routeStop.getContactPerson().setActive("Y".equals(rs.getString(idx++)));
                } else {
                    idx++;
                }

                routeStop.setHasDeliveryStop(rs.getInt(idx++) == 1 ? true : false);
                routeStop.setSortSequence(rs.getShort(idx++));

                // Column 64 is the route stop code only when it was selected; the map columns
                // follow it, or start at 64 when it was not.
                if (addColumnRouteStopCode)
                    routeStop.setRouteStopCode(rs.getString(idx++));

                // fillExtraInfoForMaps returns the advanced index, so any later column would start
                // after the four map columns.
                if (loadInfoForMaps)
                    idx = fillExtraInfoForMaps(rs, routeStop, idx);

                routeStops.add(routeStop);
            }

            // Flex fields for all stops in one call, as in loadAll.
            if (hasFlexFields() && !routeStops.isEmpty())
                this.pdDialogFlexFields.loadFlexFieldsForRouteStops(routeStops);

        } catch (Exception ex) {
            // On an error, the list built so far is returned, or null when the failure came before
            // the query produced a result.
            ExceptionHandlerServer.handle(ex);
            return routeStops;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return routeStops;
    }

    /**
     * True when the FLEXFIELDS module is present; the check is made again on each call.
     */
    private boolean hasFlexFields() {
        return this.systemSettingsAndModulesMgr.hasModule(ABSModules.FLEXFIELDS);
    }

    /**
     * Reads the four map columns from idxGiven on: the route start time (replacing the one set
     * from column 43), the end time, the depot id and the plant address id. Depot and address are
     * created and their summary loaded only when the column is not NULL.
     */
    private int fillExtraInfoForMaps(ResultSet rs, RouteStop routeStop, final int idxGiven) throws SQLException, ServerArchipelException {
        int idx = idxGiven;

        routeStop.getRoute().setStartTime(rs.getTime(idx++));
        routeStop.getRoute().setEndTime(rs.getTime(idx++));
        final long depotID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            routeStop.getRoute().setDepot(new Depot(depotID));
            genericLoadInfo(routeStop.getRoute().getDepot());
        }
        final long addressID = rs.getLong(idx++);
        if (!rs.wasNull()) {
            routeStop.getRoute().getPlant().setAddress(new Address(addressID));
            genericLoadInfo(routeStop.getRoute().getPlant().getAddress());
        }

        return idx;
    }

    /*
     * (non-Javadoc)
     *
     * @see obvatia.dal.delivery.IPDRouteStop#getMaxSequenceNumber(obvatia.bl.PersistentObject)
     */
    @Override
    public int getMaxSequenceNumber(PersistentObject po) throws ServerArchipelException {
        // Returns the highest stop number on the route of the given route stop. The route id is a
        // long concatenated into the SQL text, so the statement text differs per route. A route
        // without stops gives a NULL maximum, which getInt reads as 0; any error is swallowed, and
        // 0 or the value already read is returned.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int seqNo = 0;
        try {
            String sqlStatement = "select max(STOPNUMBER) from ROUTESTOP where ROUTE_ID = " + ((RouteStop) po).getRoute().getID();
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new ExhaustedResultSetException(this.getResourceBundle().getString("No_data_found"));
            }
            seqNo = rs.getInt(1);
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
        } catch (Exception ex) {
            // errors are ignored; the value read so far (default 0) is returned
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
            }
        }
        return seqNo;
    }

    /*
     * (non-Javadoc)
     *
     * @see obvatia.dal.delivery.IPDRouteStop# getRouteStopForCustomerForDate(long, java.sql.Date,long,long)
     */
    @Override
    public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {
        // Finds the customer's route stop on a route that drives on the weekday of date and is
        // active on that date (active up to and including it, inactive after it), then loads it in
        // full. deliveryPointID -1 accepts any delivery point, 0 or more requires that point, and
        // -2 requires none; processBuID above 0 limits the routes to that business unit's plant.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select ROUTESTOP_ID, EMPLOYEE.EMPLOYEENUMBER, TRUCK.CODE from ROUTESTOP, DAY,  " + " ROUTE left outer join EMPLOYEE on ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID   " + " left outer join TRUCK on ROUTE.TRUCK_ID = TRUCK.TRUCK_ID and ROUTE.PLANT_ID = TRUCK.PLANT_ID" + " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTE.DRIVINGDAY_ID = DAY.DAY_ID and DAY.DAYNUMBER = ? and ROUTESTOP.CUSTOMER_ID = ? AND TRUNC(ROUTESTOP.DATEACTIVE) <= ? AND "
                        + " TRUNC(ROUTESTOP.DATEINACTIVE) > ? ";

                // Only a value of 0 or more adds a placeholder; -2 adds a fixed condition, and
                // other negative values add nothing, which the binding below mirrors.
                if (deliveryPointID != -1L)
                    if (deliveryPointID >= 0)
                        sqlStatement += " and ROUTESTOP.DELIVERYPOINT_ID = ? ";
                    else if (deliveryPointID == -2L)
                        sqlStatement += " and nvl(ROUTESTOP.DELIVERYPOINT_ID, 0) = 0 ";

                // processBuID above 0 restricts the route's plant to the plant of that business
                // unit and adds the last placeholder.
                if (processBuID > 0)
                    sqlStatement += " and route.plant_id = ( select bup.plant_id  " + "from businessunit bup " + "where bup.businessunit_id = ? )  ";

                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // The weekday number of date is matched against DAY.DAYNUMBER of the route's
                // driving day.
                stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(date));
                stmt.setLong(idx++, customerID);
                stmt.setDate(idx++, date);
                stmt.setDate(idx++, date);

                if (deliveryPointID >= 0)
                    stmt.setLong(idx++, deliveryPointID);

                if (processBuID > 0)
                    stmt.setLong(idx++, processBuID);

                rs = stmt.executeQuery();
                // Only the first matching row is used; with several routes on the same weekday,
                // the choice depends on the order in which the database returns rows.
                if (!rs.next()) {
                    return null;
                } else {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    // load fills the route, the customer and the rest. The driver's employee
                    // number and the truck code from this query are copied only onto a driver and
                    // truck that the loaded route already has.
                    load(routeStop);
                    if (routeStop.getRoute() != null && routeStop.getRoute().getDriver() != null)
                        routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(2));
                    if (routeStop.getRoute() != null && routeStop.getRoute().getTruck() != null)
                        routeStop.getRoute().getTruck().setCode(rs.getString(3));
                    return routeStop;
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return null;
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.delivery.IPDRouteStop# getFirstRouteStopForCustomer(long, java.sql.Date)
     */
    @Override
    public RouteStop getFirstRouteStopForCustomer(long customerID, Date statdate) throws ServerArchipelException {

        // Returns the first route stop found for the customer, limited to stops active on statdate
        // when one is given. Without an ORDER BY, the choice among several rows is left to the
        // database. Contact person and delivery point are always created from the raw ids, so a
        // NULL column yields an object with id 0; column 10 is a blank placeholder and is not
        // read.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select r.routestop_id, r.route_id, r.stopnumber, r.customer_id, " + "r.contactperson_id, r.deliverypoint_id, r.systemuser_id, " + "r.soiltickets, r.timestamp, ' ', r.returnroute_id, "
                    + "t.drivingday_id, t.routenumber, r.STOPTYPE " + "from routestop r, route t " + " where r.customer_id = ? and r.route_id = t.route_id ";

            if (statdate != null)
                sqlStatement += "and r.dateactive<=? and r.dateinactive>? ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, customerID);
            if (statdate != null) {
                stmt.setDate(2, statdate);
                stmt.setDate(3, statdate);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            } else {

                RouteStop routeStop = new RouteStop(rs.getLong(1));
                Route route = new Route(rs.getLong(2));
                routeStop.setRoute(route);
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setCustomer(new Customer(rs.getLong(4)));
                routeStop.setContactPerson(new ContactPerson(rs.getLong(5)));
                routeStop.setDeliveryPoint(new DeliveryPoint(rs.getLong(6)));
                routeStop.setSystemUserID(rs.getLong(7));
                routeStop.setSoilTickets(rs.getInt(8));
                routeStop.setTimestamp(rs.getTimestamp(9));
                routeStop.setReturnRoute(new Route(rs.getLong(11)));
                route.setDrivingDay(new Day(rs.getLong(12)));
                route.setRouteNumber(rs.getInt(13));
                routeStop.setStopType(rs.getInt(14));
                return routeStop;
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see obvatia.dal.delivery.IPDRouteStop#getRouteStopsAtCustomersToInvoiceForDirectUS(obvatia.bl.billing.RouteControl, java.sql.Date, obvatia.bl.plant.BusinessUnit, obvatia.bl.billing.InvoiceFrequency, boolean)
     */
    @Override
    public ArrayList<RouteStop> getRouteStopsAtCustomersToInvoiceForDirectUS(RouteControl routeControl, Date invoiceDate, BusinessUnit invoiceBU,
            InvoiceFrequency invoiceFrequency, boolean sortAsc) throws ServerArchipelException {
        // Builds the list of route stops on a route control whose customers are due for direct
        // invoicing by the given business unit and invoice frequency. For each row it picks a
        // reference date, checks the customer's delivery day on that weekday or a sales note on
        // the route control, skips customers already invoiced on that date, and maps the row
        // through extractRouteStopFromResultSet. The two helper statements are prepared once and
        // executed again for each row.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmtCDD = null;
        PreparedStatement stmtSTOP = null;
        ResultSet rs = null;
        ResultSet rsCDD = null;
        ResultSet rsSTOP = null;
        // The TRADE module decides both the SQL shape and the parameter list, so it is read once
        // and passed to the builder and to the row mapper.
        boolean hasTradeModule = this.systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);

        try {
            try {

                // customer_id, day number
                stmtCDD = con.prepareStatement("select count(*)                              from CUSTOMERDELIVERYDAY, DAY                             where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ?                              and CUSTOMERDELIVERYDAY.DAY_ID = DAY.DAY_ID                              and DAY.DAYNUMBER = ? ");

                // idStop
                stmtSTOP = con.prepareStatement("select ORIGINALDRIVINGDATE                              from STOP, ROUTECONTROL                             where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID                               and MOVEDTOSTOP_ID = ? ");

                Date stopRefDate = null;
                // Placeholder order of the main query: the invoice business unit for the
                // activities column; with TRADE, the four sales-note values of the HASSALESNOTE
                // column; the route control and the invoice frequency; with TRADE again, the four
                // sales-note values of the WHERE clause.
                String sqlStatement = getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement(sortAsc, hasTradeModule);
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;

                stmt.setLong(idx++, invoiceBU.getID());

				long statusID = 0l;
				if( hasTradeModule )
				{
					// The status id is looked up once per call from the application cache for the
					// session locale, and is bound with the literals 11 and 0 and the session's
					// business unit in both sales-note parts.
					statusID = this.appServerCache.getStatusID("PN", "30", getSession().getLocale());
                    stmt.setInt(idx++, 11);
                    stmt.setLong(idx++, statusID);
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    stmt.setInt(idx++, 0);
				}

                stmt.setLong(idx++, routeControl.getID());
                stmt.setLong(idx++, invoiceFrequency.getID());

				if( hasTradeModule )
				{
                    stmt.setInt(idx++, 11);
                    stmt.setLong(idx++, statusID);
                    stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
                    stmt.setInt(idx++, 0);
				}

                rs = stmt.executeQuery();
                ArrayList<RouteStop> routeStops = new ArrayList<RouteStop>(rs.getFetchSize());
                while (rs.next()) {
                    // Each row starts with the invoice date as its reference date.
                    stopRefDate = invoiceDate;

                    long stopStatus = rs.getLong(1);
                    long customerID = rs.getLong(2);
                    long stopID = rs.getLong(3);

                    // A stop status of 3 replaces the reference date with the ORIGINALDRIVINGDATE
                    // of the stop whose MOVEDTOSTOP_ID is this stop, when such a stop exists.
                    if (stopStatus == 3L) {
                        stmtSTOP.clearParameters();
                        stmtSTOP.setLong(1, stopID);
                        rsSTOP = stmtSTOP.executeQuery();
                        if (rsSTOP.next()) {
                            stopRefDate = rsSTOP.getDate(1);
                        }
                    }

                    // The delivery-day count runs once per row with the customer and the weekday
                    // number of the reference date.
                    stmtCDD.clearParameters();
                    stmtCDD.setLong(1, customerID);
                    stmtCDD.setLong(2, ABSDateUtils.getABSDayOfWeek(stopRefDate));
                    // only customers with a delivery day on this weekday
                    // or with a sales note on the route control
                    rsCDD = stmtCDD.executeQuery();
                    // The count is tested only after next succeeds, and a NULL count is rejected
                    // through wasNull; routeControl.hasSalesNote is the alternative way in.
                    if ((rsCDD.next() && rsCDD.getLong(1) > 0 && !rsCDD.wasNull()) || routeControl.hasSalesNote(customerID)) {

                        // skip customers already invoiced on this date
                        if (!isCustomerAlreadyInvoicedOnDate(con, customerID, stopRefDate))
                            routeStops.add(extractRouteStopFromResultSet(rs, stopID, routeControl, customerID, hasTradeModule));
                    }

                }

                // On an error the handler is called and an empty list returned; all six JDBC
                // objects are closed in the finally block.
                return routeStops;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                return new ArrayList<RouteStop>();
            }

        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(rsCDD, stmtCDD);
            DbUtils.close(rsSTOP, stmtSTOP);
        }
    }


	/**
	 * Builds the main select for direct invoicing. Columns 1 to 3 (status, customer, stop id) are
	 * read by the caller and columns 4 onward by extractRouteStopFromResultSet, so this list and
	 * that method must change together. DIRECTINVSALESNOTES and LANGUAGE_ID appear twice and are
	 * read twice. The optional merchandise buy-out column and the TRADE sales-note column each
	 * shift every later position by one. The requested direction applies only to the customer
	 * number; stop number always sorts ascending.
	 */
	private String getRouteStopsAtCustomersToInvoiceForDirectUSSqlStatement(boolean sortAsc, boolean hasTradeModule) {
		return //
				"select STOP.STATUS, "
						+ "       STOP.CUSTOMER_LINK_ID, "
						+ "       STOP.STOP_ID, "
						+ "       STOP.ROUTESTOP_ID, "
						+ "       STOP.STOPNUMBER, "
						+ "       CUST.CUSTOMERNUMBER, "
						+ "       CUST.NAME, "
						+ "       CUST.GARMENTRENTSPECIFICATION, "
						+ "       CUST.TAXABLE, "
						+ "       CUST.CURRENCY_ID, "
						+ "       CUST.PAYMENTMETHOD, "
						+ "       CUST.INVOICECOPIES, "
						+ "       CUST.MINIMUMINVOICEAMOUNT, "
						+ "       CUST.VISITADDRESS_ID, "
						+ "       ADDRESS.STREET, "
						+ "       ADDRESS.STREET2, "
						+ "       ADDRESS.ZIPCODE, "
						+ "       ADDRESS.CITY, "
						+ "       ADDRESS.STATE, "
						+ "       ADDRESS.COUNTY, "
						+ "       CUST.DEBTOR_ID, "
						+ "       DEBTOR.CUSTOMERNUMBER, "
						+ "       DEBTOR.NAME, "
						+ "       CUST.DIRECTINVSALESNOTES, "
						+ "       CUST.DIRECTINVSALESNOTESTYPE, "
						+ "       CUST.STATES_ID, "
						+ "       CUST.CITYTAXAUTHORITY_ID, "
						+ "       CUST.COUNTYTAXAUTHORITY_ID, "
						+ "       CUST.LANGUAGE_ID, "
						+ "       CUST.COUNTRY_ID, "
						+ "       CUST.CASHDELAYCHARGE, "
						+ "       CURRENCY.CODE, "
						+ "       CURRENCY.INVOICEAMOUNTDECIMALS, "
						+ "       ROUTESTOP.STOPTYPE, "
						+ "       CUST.CHARGERESIDUALVALUE, "
						+ "       CUST.GARMENTINSURANCE, "
						+ "       CUST.EMBLEMSPECIFICATION, "
						+ "       CUST.DAYSNOPREPCHARGE, "
						+ "       CUST.DATEACTIVE, "
						+ "       CUST.DATEINACTIVE, "
						+ "       CUST.LEGALNAME, "
						+ "       DEBTOR.LEGALNAME, "
						+ "       CBI.FINANCECHARGEPUTON, "
						+ "       CBI.FINANCECHARGEDAYS, "
						+ "       CBI.STATEMENTFREQUENCY_ID, "
						+ "       CBI.STATEMENTCUTOFFDATE, "
						+ "       CBI.SENDSTATEMENT, "
						+ "       PT.PAYMENTTERMS_ID, "
						+ "       PT.NETPAYMENTDAYS, "
						+ "       PT.DISCOUNTDAYS, "
						+ "       CBI.CREDITSQUEEZEPERC, "
						+ "       CUST.INSURANCEPRICETYPE, "
						+ "       CUST.CHARGEREPAIRS, "
						+ "       CUST.DIRECTINVSALESNOTES, "
						+ "       CUST.CHARGELOSSCHARGE, "
						+ "       CUST.SPLITINVOICES, "
						+ "       DEBTOR.INVOICEADDRESS_ID, "
						+ "       ADDRESS1.STREET, "
						+ "       ADDRESS1.STREET2, "
						+ "       ADDRESS1.ZIPCODE, "
						+ "       ADDRESS1.CITY, "
						+ "       ADDRESS1.STATE, "
						+ "       ADDRESS1.COUNTY, "
						+ "       CURRENCY.DECIMALS, "
						+ "       CUST.INVOICEFREQUENCY_ID, "
						+ "       CUST.LANGUAGE_ID, "
						+ "       CUST.CONTRACTUSAGE, "
						+ "       CUST.CHARGEREPAIRCOG, "
						+ "       CUST.VARIABLESERVICES, "
						+ "       CUST.DEFAULTBUSINESSUNIT_ID, "
						+ "       DEBTOR.EMAIL, "
						+ "       CUST.INSURANCESTARTDATE, "
						+ "       CUST.INVWEARERBREAKDOWN, "
						+ "       CUST.DEPRECIATIONLOSSCHARGE, "
						+ "       CUST.CHARGELOSSFORPOOLITEMS, "
						+ "       CUST.CHAIN_ID, "
						+ "       CUST.MASTERACCOUNT_ID, "
						+ "       CBP.CUSTOMER_ID, "
						+ "       CUST.CUSTOMGARMENTCHARGE, "
						+ "       CBI.SPECSTATEMENTHANDLINGPRICE, "
						+ "       CBI.STATEMENTLAYOUT_ID, "
						+ "       FLS.FORMLAYOUT_ID, "
						+ "       FLS.CHARGESTATEMENTHANDLING, "
						+ "       CEI.SPECIALSIZECHARGE, " //
						+ (hasMerchandiseBuyOutCharge() ? " CEI.MERCHANDISEBUYOUTCHARGE," : "")
						+ "       CEI.CHARGEEXCHANGECHARGE, "
						+ "       (select 1 from CUSTOMERACTIVITIES "
						+ "         where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
						+ "           and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?"
						+ "\t\t\t\t    and rownum < 2) "
						+ (hasTradeModule ? stmtGetCustomersWithSalesNote() + ", " : ", ")
						+ "       CG.NONGARMENTCHARGELOSSCHARGE, "
						+ "       CG.NONGARMENTCHARGERESIDUALVALUE  "
						+ "from STOP "
						+ "   left outer join ROUTESTOP "
						+ "     on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID "
						+ " join CUSTOMER CUST "
						+ "     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
						+ "   join ADDRESS "
						+ "     on CUST.VISITADDRESS_ID = ADDRESS.ADDRESS_ID "
						+ "   join CUSTOMER DEBTOR "
						+ "     on CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID "
						+ "   join ADDRESS ADDRESS1 "
						+ "     on DEBTOR.INVOICEADDRESS_ID = ADDRESS1.ADDRESS_ID "
						+ "   join CURRENCY "
						+ "     on CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID "
						+ "   join CUSTOMERBILLINGINFO CBI "
						+ "     on CUST.DEBTOR_ID = CBI.CUSTOMER_ID "
						+ "   join PAYMENTTERMS PT "
						+ "     on CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID "
						+ "   left outer join FORMLAYOUTSTATEMENT FLS "
						+ "     on CBI.STATEMENTLAYOUT_ID = FLS.FORMLAYOUT_ID  "
						+ "   left outer join CUSTOMERBUDGETPROTECTION CBP "
						+ "     on CUST.CUSTOMER_ID = CBP.CUSTOMER_ID  "
						+ "   left outer join CUSTOMEREXTRAINFO CEI "
						+ "     on CUST.CUSTOMER_ID = CEI.CUSTOMER_ID  "
						+ "   left outer join CUSTOMERGENERAL CG "
						+ "     on CUST.CUSTOMER_ID = CG.CUSTOMER_ID  "
						+ " where STOP.ROUTECONTROL_ID = ? "
						+ "   and CUST.INVOICEFREQUENCY_ID = ? "
						+ "   and CUST.ACTIVE = 'Y' "
						+ (!hasTradeModule ?
								" and exists (select 1 from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID ) " :
								stmtGetCustomersWithActivitiesOrWithSalesNote())
						+ " order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER "
						+ (sortAsc ? "ASC" : "DESC");
	}

	/**
	 * Maps columns 4 onward of a direct-invoicing row; column 1, the stop status, is read again
	 * here, while the customer and stop ids arrive as arguments. Without either optional column,
	 * the special size charge is column 84, the exchange charge 85, the activities flag 86 and the
	 * two CUSTOMERGENERAL flags 87 and 88. With both options, merchandise buy-out is 85, the
	 * exchange charge 86, activities 87, sales notes 88 and the CUSTOMERGENERAL flags 89 and 90.
	 */
	private RouteStop extractRouteStopFromResultSet(ResultSet rs, long stopID, RouteControl routeControl, long customerID,
			boolean hasTradeModule) throws SQLException, ServerArchipelException {

		int idx = 4;
		RouteStop routeStop = new RouteStop(rs.getLong(idx++));
		routeStop.setSystemUserID(stopID);
		routeStop.setStopID(stopID);
		routeStop.setStopStatus(rs.getLong(1));
		// The route comes from the route control, not from the row.
		routeStop.setRoute(routeControl.getRoute());
		routeStop.setStopNumber(rs.getInt(idx++));

		// Get the customer
		routeStop.setCustomer(new Customer(customerID));
		routeStop.getCustomer().setNumber(rs.getLong(idx++));
		routeStop.getCustomer().setName(rs.getString(idx++));
		routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
		routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
		routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
		routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
		routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
		routeStop.getCustomer().setVisitAddress(new Address(rs.getLong(idx++)));
		routeStop.getCustomer().getVisitAddress().setStreet(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setStreet2(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setCity(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setState(rs.getString(idx++));
		routeStop.getCustomer().getVisitAddress().setCounty(rs.getString(idx++));

		// Get the debtor
		routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
		// Next, a CustomerBillingInfo keyed by the debtor id is created; the billing and payment
		// columns further down are written into it.
		routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
		// Initiate the billing info
		routeStop.getCustomer().getDebtor().setCustomerBillingInfo(
				new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));

		routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setDirectInvSalesNotesType(rs.getInt(idx++));

		// States, city tax authority and county tax authority are optional: a NULL column gives
		// null instead of an object with id 0.
		long statesID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setStates(null);
		} else {
			routeStop.getCustomer().setStates(new States(statesID));
		}

		// CITYTAXAUTHORITY_ID
		long cityTaxID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setCityTaxAuthority(null);
		} else {
			routeStop.getCustomer().setCityTaxAuthority(new CityCounty(cityTaxID));
		}

		// COUNTYTAXAUTHORITY_ID
		long countyTaxID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setCountyTaxAuthority(null);
		} else {
			routeStop.getCustomer().setCountyTaxAuthority(new CityCounty(countyTaxID));
		}

		// Language and country are always created from their ids; LANGUAGE_ID is read again at
		// column 66 and replaces this language object.
		routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
		routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));

		routeStop.getCustomer().setCashDelayCharge("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
		routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
		routeStop.setStopType(rs.getInt(idx++));
		routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
		routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
		routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
		routeStop.getCustomer().setDateActive(rs.getDate(idx++));
		routeStop.getCustomer().setDateInactive(rs.getDate(idx++));

		routeStop.getCustomer().setLegalName(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setSendStatement(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
		routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
		routeStop.getCustomer().setInsurancePriceType(rs.getInt(idx++));
		routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
		routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));

		routeStop.getCustomer().getDebtor().setInvoiceAddress(new Address(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setStreet2(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setZipCodeNotNull(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setCity(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setState(rs.getString(idx++));
		routeStop.getCustomer().getDebtor().getInvoiceAddress().setCounty(rs.getString(idx++));
		routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
		routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
		routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
		routeStop.getCustomer().setContractUsage(rs.getInt(idx++));
		routeStop.getCustomer().setChargeRepairCog(rs.getInt(idx++));
		routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
		routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
		routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));

		// Insurance Start Date
		routeStop.getCustomer().setInsuranceStartDate(rs.getDate(idx++));

		// Invoice Wearer Breakdown
		routeStop.getCustomer().setInvWearerBreakdown(rs.getInt(idx++));

		// Depreciation Loss Charge
		routeStop.getCustomer().setDepreciationLossCharge("Y".equals(rs.getString(idx++)));

		// Charge loss for pool items
		routeStop.getCustomer().setChargeLossForPoolItems(rs.getInt(idx++));

		// Chain
		long chainID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setChain(null);
		} else {
			routeStop.getCustomer().setChain(new Chain(chainID));
		}

		// Master Account
		routeStop.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(idx++)));

		// Budget Protection
		long cbpID = rs.getLong(idx++);
		if (rs.wasNull()) {
			routeStop.getCustomer().setCustomerBudgetProtection(null);
		} else {
			routeStop.getCustomer().setCustomerBudgetProtection(new CustomerBudgetProtection(cbpID));
		}

		// CustomGarmentCharge
		routeStop.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(idx++)));

		// The statement layout and its statement flag hang off the billing info created above.
		CustomerBillingInfo cbi = routeStop.getCustomer().getDebtor().getCustomerBillingInfo();
		cbi.setSpecStatementHandlingPrice("Y".equals(rs.getString(idx++)));

		// Statement Layout
		long formLayoutID = rs.getLong(idx++);
		// A NULL statement layout skips both statement-layout columns (82 and 83); a layout
		// without a statement record skips only column 83, which keeps later positions aligned.
		if (rs.wasNull()) {
			cbi.setStatementLayout(null);
			idx += 2;
		} else {
			cbi.setStatementLayout(new FormLayout(formLayoutID));

			// Statement Layout Statement
			long formLayoutStatementID = rs.getLong(idx++);
			if (!rs.wasNull()) {
				cbi.getStatementLayout().setFormLayoutStatement(new FormLayoutStatement(formLayoutStatementID));
				cbi.getStatementLayout().getFormLayoutStatement().setChargeStatementHandling("Y".equals(rs.getString(idx++)));
			} else {
				idx++;
			}
		}

		// Extra Info
		routeStop.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(routeStop.getCustomer().getID()));
		routeStop.getCustomer().getCustomerExtraInfo().setSpecialSizeCharge("Y".equals(rs.getString(idx++)));

		// Merchandise Buyout Charge
		if (hasMerchandiseBuyOutCharge()) {
			routeStop.getCustomer().getCustomerExtraInfo().setMerchandiseBuyoutCharge("Y".equals(rs.getString(idx++)));
		}

		// Charge Exchange Charge
		routeStop.getCustomer().getCustomerExtraInfo().setChargeExchangeCharge("Y".equals(rs.getString(idx++)));

		// Invoice Business Unit
		// Whether the target BU has customer activities
		boolean hasCustomerActivities = rs.getInt(idx++) > 0;
		// The activities column is 1 when the invoicing business unit has activities for the
		// customer and NULL otherwise, which getInt reads as 0; with TRADE, the next column counts
		// matching sales notes. The invoice-here flag is the activities result alone, or
		// activities or sales notes with TRADE.
		boolean hasSalesNotes = false;
		if (hasTradeModule) {
			// Check if any of other BU's has sales notes for this customer which have to be sent to the current BU
			hasSalesNotes = rs.getInt(idx++) > 0;
		}

		// Whether this BU invoices the customer
		routeStop.setInvoiceBuThisBu(hasTradeModule ? (hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);

		// Customer General
		routeStop.getCustomer().setCustomerGeneral(new CustomerGeneral(routeStop.getCustomer().getID()));
		// The two CUSTOMERGENERAL flags are the last two columns, whichever options were on.
		routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeLossCharge("Y".equals(rs.getString(idx++)));
		routeStop.getCustomer().getCustomerGeneral().setNonGarmentChargeResidualValue("Y".equals(rs.getString(idx++)));
		return routeStop;
	}

	/**
	 * Lists every stop of the route control whose customer has the given invoice frequency, with
	 * flags for the checks before direct invoicing: whether the invoicing business unit has
	 * activities for the customer (or, with TRADE, sales notes), and whether an invoice is already
	 * linked to the stop. Unlike the invoicing query, there is no active-customer or activities
	 * filter here.
	 */
	@Override
	public List<RouteStop> getRouteStopsForChecksInInvoiceDirectUS(RouteControl routeControl, Date invoiceDate,
			BusinessUnit invoiceBU, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteStop> al = new ArrayList<>();
		boolean hasTradeModule = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);

		try {
			String sqlStatement = "select STOP.ROUTESTOP_ID, "
					+ "       STOP.STOP_ID, "
					+ "       STOP.CUSTOMER_LINK_ID, "
					+ "       (select count(1) " // check if the invoicing business unit has activities for this customer
					+ "          from CUSTOMERACTIVITIES "
					+ "         where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID "
					+ "           and CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?) "
					+ (hasTradeModule ? stmtGetCustomersWithSalesNote() : "")
					+ "   ,(select count(1)" // check if there is already an invoice for this stop
					+ "          from INVOICEHEADER A"
					+ "         where A.DOCUMENTTYPE = ? "
					+ "           and A.INVOICETYPE in (?, ?, ?)"
					+ "           and A.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID"
					+ "           and A.STOP_ID = STOP.STOP_ID) as HASINVOICELINKEDTOSTOP "
					+ " from STOP "
					+ "   join CUSTOMER CUST "
					+ "     on STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID "
					+ " where STOP.ROUTECONTROL_ID = ? "
					+ "   and CUST.INVOICEFREQUENCY_ID = ? "
					+ " order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, invoiceBU.getID());

			// Placeholder order: the invoice business unit, the four TRADE sales-note values when
			// present, document type 1, invoice types 1, 2 and 4, then the route control and the
			// invoice frequency.
			long statusID = 0L;
			if (hasTradeModule) {
				// parameters of the sales note subquery
				statusID = appServerCache.getStatusID("PN", "30", getSession().getLocale());
				stmt.setInt(idx++, 11);
				stmt.setLong(idx++, statusID);
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
				stmt.setInt(idx++, 0);
			}
			// document type and invoice types of the linked invoice check
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 1);
			stmt.setInt(idx++, 2);
			stmt.setInt(idx++, 4);

			stmt.setLong (idx++, routeControl.getID());
			stmt.setLong (idx++, invoiceFrequency.getID());

			rs = stmt.executeQuery();

			// Iterate direct invoicing stops
			while (rs.next()) {
				// Get the stop
				idx = 1;
				// Columns: route stop id, stop id, customer, activities count, sales-note count
				// with TRADE, then HASINVOICELINKEDTOSTOP.
				RouteStop routeStop = new RouteStop(rs.getLong(idx++));
				routeStop.setStopID(rs.getLong(idx++));

				// Get the customer
				routeStop.setCustomer(new Customer(rs.getLong(idx++)));

				// Whether the target BU has customer activities
				boolean hasCustomerActivities = rs.getInt(idx++) > 0;
				boolean hasSalesNotes = false;
				if (hasTradeModule) {
					// Check if any of other BU's has sales notes for this customer which have to be sent to the current BU
					hasSalesNotes = rs.getInt(idx++) > 0;
				}

				routeStop.setInvoiceLinkedToStop(rs.getInt(idx++) > 0);

				// Add customer/BU combination
				routeStop.setInvoiceBuThisBu(hasTradeModule ?
						(hasCustomerActivities || hasSalesNotes) : hasCustomerActivities);
				al.add(routeStop);
			}
		} catch(Exception ex) {
			// On an error, the stops read so far are returned.
			ExceptionHandlerServer.handle(ex);
			// on error return the stops read so far
			return al;
		} finally  {
			// always close rs and stmt in this case there is no commit or rollback
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Checked separately by the SQL builder and by the row mapper; both must see the same module
	 * state, or the merchandise column would shift every later position.
	 */
	private boolean hasMerchandiseBuyOutCharge() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}



    /**
     * Returns the condition that keeps customers with activities or with a sales note to invoice
     *
     * @return where clause for getting the customers
     */
    private String stmtGetCustomersWithActivitiesOrWithSalesNote() {
        // WHERE fragment used with TRADE. It keeps a customer that has any activities, or that has
        // packing notes of a sales note with the bound origin, status, process business unit and
        // invoice status, delivered on the route control's driving date, where the customer's
        // default invoice business unit equals the note's process business unit. It refers to STOP
        // and CUST of the outer query and adds four placeholders.
        return " and (exists\n" +
                "        (select 1\n" +
                "           from CUSTOMERACTIVITIES\n" +
                "          where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID) or\n" +
                "        \t\tCUST.CUSTOMER_ID in\n" +
                "        (select C.CUSTOMER_ID\n" +
                "           from PACKINGNOTE PN\n" +
                "           join WORKORDER WO\n" +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID\n" +
                "           join CUSTOMER C\n" +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                "           join ROUTECONTROL RC\n" +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                "          where PN.ORIGIN = ?\n" +
                "            and PN.STATUS_ID = ?\n" +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE\n" +
                "            and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
                "            and PN.INVOICESTATUS = ?\n" +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID))";
    }

    /**
     * Returns a subquery column that counts the sales notes of this customer
     *
     * @return subquery
     */
    private String stmtGetCustomersWithSalesNote() {
        // Column form of the same sales-note test: it counts the matching packing notes for the
        // row's customer as HASSALESNOTE, starts with its own comma and adds four placeholders
        // right after the activities column.
        return " ,(select count(1)\n" +
                "           from PACKINGNOTE PN\n" +
                "           join WORKORDER WO\n" +
                "             on PN.SALESNOTE_ID = WO.WORKORDER_ID\n" +
                "           join CUSTOMER C\n" +
                "             on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
                "           join ROUTECONTROL RC\n" +
                "             on STOP.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                "          where PN.ORIGIN = ?\n" +
                "            and PN.STATUS_ID = ?\n" +
                "            and PN.DELIVERYDATE = RC.DRIVINGDATE\n" +
                "            and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
                "            and PN.INVOICESTATUS = ?\n" +
                "            and CUST.CUSTOMER_ID = C.CUSTOMER_ID\n" +
                "            and C.DEFAULTINVOICEBUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID) as HASSALESNOTE ";
    }

    /**
     * This method checks if the customer is already invoiced for the date of the route
     *
     * @throws ServerArchipelException
     */
    public boolean isCustomerAlreadyInvoicedOnDate(Connection con, long customerID, Date routeDate) throws ServerArchipelException {
        // True when an invoice of type 1 to this delivery customer is dated exactly routeDate and
        // does not have the status the code looks up as the cancelled-invoice status; errors are
        // handled and give false. The caller's connection is used and left open.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            String sqlStatement = "select 1\n" +
                    "  from INVOICEHEADER IH\n" +
                    " where IH.DELTOCUSTOMER_LINK_ID = ?\n" +
                    "   and IH.INVOICETYPE = ?\n" +
                    "   and IH.INVOICEDATE = ?\n" +
                    "   and IH.STATUS_ID <> ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, 1L);
            stmt.setDate(3, routeDate);
            stmt.setLong(4, statusCancelledInvoiceID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists route stops of a route control at active customers marked for some form of direct
     * invoicing that have activities invoiced, processed or internally processed by the given
     * business unit. Customer, debtor, billing and address details are loaded per row. A customer
     * linked to more than one distinct invoice business unit aborts the whole call with a
     * ServerArchipelException naming the customer.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToInvoice(RouteControl routeControl, BusinessUnit invoiceBU, boolean sortAsc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select STOP.ROUTESTOP_ID, STOP.STOPNUMBER, ' ' " + //
                        ", STOP.CUSTOMER_LINK_ID, CUST.CUSTOMERNUMBER, CUST.NAME, CUST.GARMENTRENTSPECIFICATION" + //
                        ", CUST.TAXABLE, CUST.CURRENCY_ID, CUST.PAYMENTMETHOD, CUST.INVOICECOPIES" + //
                        ", CUST.MINIMUMINVOICEAMOUNT, CUST.INVOICEADDRESS_ID, CUST.SPLITINVOICESPERACTIVITY" + //
                        ", CUST.DEBTOR_ID, DEBTOR.CUSTOMERNUMBER, DEBTOR.NAME, DEBTOR.INVOICEADDRESS_ID" + //
                        ", CUST.LANGUAGE_ID, CUST.COUNTRY_ID, CURRENCY.CODE, CURRENCY.INVOICEAMOUNTDECIMALS" + //
                        ", ROUTESTOP.STOPTYPE, CUST.CHARGERESIDUALVALUE, CUST.GARMENTINSURANCE" + //
                        ", CUST.EMBLEMSPECIFICATION, CUST.DAYSNOPREPCHARGE, CUST.DATEACTIVE" + //
                        ", CUST.LEGALNAME, DEBTOR.LEGALNAME, CBI.FINANCECHARGEPUTON, CBI.FINANCECHARGEDAYS" + //
                        ", CUST.DIRECTINVDELIVERIES, CUST.DIRECTINVCLEANWEIGHTS, CUST.DIRECTINVSOILWEIGHTS" + //
                        ", CUST.DIRECTINVMINIMUMAMOUNT, CUST.SPLITINVOICES" + //
                        ", PT.PAYMENTTERMS_ID, PT.NETPAYMENTDAYS, PT.DISCOUNTDAYS" + //
                        ", CUST.VISITADDRESS_ID, CBI.CREDITSQUEEZEPERC, STOP.STOP_ID" + //
                        ", CUST.EXTRANAME1, CUST.EXTRANAME2, DEBTOR.EXTRANAME1, DEBTOR.EXTRANAME2" + //
                        ", CUST.CHARGEREPAIRS" + //
                        ", CUST.DIRECTINVSALESNOTES" + //
                        ", CUST.chargelosscharge" + //
                        ", CURRENCY.DECIMALS" +
                        ", CUST.DEFAULTBUSINESSUNIT_ID" +
                        ", CUST.VARIABLESERVICES, CUST.INVOICEFREQUENCY_ID" +
                        ", CUST.DIRECTINVALLSERVICES " +
                        ", DEBTOR.EMAIL" +
                        ", case " +
                        "when (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then " +
                        "(select max( CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID) " +
                        "from CUSTOMERACTIVITIES " +
                        "where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID " +
                        "and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or " +
                        "CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or " +
                        "CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? )) " +
                        "else " +
                        "0 " +
                        "end INVOICEBUSINESSUNIT,\n" +
                        "       case " +
                        "         when  (CUST.DIRECTINVALLSERVICES = 'Y' or CUST.InvoiceFrequency_ID = 5) then" +
                        "           (select count ( distinct CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID)" +
                        "              from CUSTOMERACTIVITIES" +
                        "             where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID" +
                        "               and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ? or" +
                        "                   CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ? or" +
                        "                   CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ? ) )" +
                        "           else" +
                        "           0" +
                        "        end COUNT_INVOICEBU" +
                        " from STOP left outer join ROUTESTOP" +
                        " on STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID" +
                        ", CUSTOMER CUST, CUSTOMER DEBTOR, CURRENCY, CUSTOMERBILLINGINFO CBI, PAYMENTTERMS PT" +
                        " where STOP.ROUTECONTROL_ID = ?" +
                        " and STOP.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID" +
                        " and CUST.DEBTOR_ID = DEBTOR.CUSTOMER_ID" +
                        " and CUST.DEBTOR_ID = CBI.CUSTOMER_ID" +
                        " and CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID" +
                        " and CUST.ACTIVE = 'Y'" +
                        " and (CUST.DIRECTINVDELIVERIES = 'Y'" +
                        " or CUST.DIRECTINVCLEANWEIGHTS = 'Y'" +
                        " or CUST.DIRECTINVSOILWEIGHTS = 'Y'" +
                        " or CUST.DIRECTINVSALESNOTES = 'Y'" +
                        " or CUST.DIRECTINVALLSERVICES = 'Y')" +
                        " and CBI.PAYMENTTERMS_ID = PT.PAYMENTTERMS_ID" +
                        " and exists (select * from CUSTOMERACTIVITIES" +
                        " where CUSTOMERACTIVITIES.CUSTOMER_ID = CUST.CUSTOMER_ID" +
                        " and (CUSTOMERACTIVITIES.INVOICEBUSINESSUNIT_ID = ?" +
                        " or CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?" +
                        " or CUSTOMERACTIVITIES.INTERNALPROCESSINGBU_ID = ?)) " +
                        "order by STOP.STOPNUMBER, CUST.CUSTOMERNUMBER ";

                /* Sort direction of the last order column */
                sqlStatement += (sortAsc ? "ASC" : "DESC");

                // The invoice business unit fills all ten placeholders except the seventh: three
                // for each of the two CASE sub-selects, then the route control, then three for the
                // EXISTS filter.
                stmt = con.prepareStatement(sqlStatement);

                int idx = 1;
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, routeControl.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());
                stmt.setLong(idx++, invoiceBU.getID());

                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    idx = 1;
                    RouteStop routeStop = new RouteStop(rs.getLong(idx++));
                    routeStop.setRoute(routeControl.getRoute());
                    routeStop.setStopNumber(rs.getInt(idx++));
                    // Column 3 is a blank literal and is skipped.
                    idx++; // blank placeholder column
                    routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                    routeStop.getCustomer().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().setName(rs.getString(idx++));
                    routeStop.getCustomer().setGarmentRentSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setTaxable("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
                    routeStop.getCustomer().setPaymentMethod(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceCopies(rs.getInt(idx++));
                    routeStop.getCustomer().setMinimumInvoiceAmount(rs.getDouble(idx++));
                    // The customer invoice address, the debtor invoice address and the visit
                    // address are created only when their column is not NULL, and each then has
                    // its summary loaded, one extra query per address per row.
                    long id = rs.getLong(idx++);
                    routeStop.getCustomer().setInvoiceAddress(rs.wasNull() ? null :
                            new Address(id));
                    if (routeStop.getCustomer().getInvoiceAddress() != null) {
                        genericLoadInfo(routeStop.getCustomer().getInvoiceAddress());
                    }
                    routeStop.getCustomer().setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDebtor(new Debtor(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().setNumber(rs.getLong(idx++));
                    routeStop.getCustomer().getDebtor().setName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(routeStop.getCustomer().getDebtor().getID()));
                    id = rs.getLong(idx++);
                    routeStop.getCustomer().getDebtor().setInvoiceAddress(rs.wasNull() ? null :
                            new Address(id));
                    if (routeStop.getCustomer().getDebtor().getInvoiceAddress() != null) {
                        genericLoadInfo(routeStop.getCustomer().getDebtor().getInvoiceAddress());
                    }
                    // Language and country are always created from their ids; the currency code
                    // and decimals fill the currency created earlier.
                    routeStop.getCustomer().setLanguage(new Language(rs.getLong(idx++)));
                    routeStop.getCustomer().setCountry(new Country(rs.getLong(idx++)));
                    routeStop.getCustomer().getCurrency().setCode(rs.getString(idx++));
                    routeStop.getCustomer().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
                    routeStop.setStopType(rs.getInt(idx++));
                    routeStop.getCustomer().setChargeResidualValue("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setGarmentInsurance(rs.getInt(idx++));
                    routeStop.getCustomer().setEmblemSpecification(rs.getInt(idx++));
                    routeStop.getCustomer().setDaysNoPrepCharge(rs.getShort(idx++));
                    routeStop.getCustomer().setDateActive(rs.getDate(idx++));
                    routeStop.getCustomer().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setLegalName(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(idx++));
                    // The three direct-invoicing flags read Y as true; the minimum amount is read
                    // as a double.
                    routeStop.getCustomer().setDirectInvDeliveries("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvCleanWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvSoilWeights("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setDirectInvMinimumAmount(rs.getDouble(idx++));
                    routeStop.getCustomer().setSplitInvoices(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().getPaymentTerms().setDiscountDays(rs.getInt(idx++));
                    id = rs.getLong(idx++);
                    if (rs.wasNull()) {
                        routeStop.getCustomer().setVisitAddress(null);
                    } else {
                        routeStop.getCustomer().setVisitAddress(new Address(id));
                        genericLoadInfo(routeStop.getCustomer().getVisitAddress());
                    }
                    routeStop.getCustomer().getDebtor().getCustomerBillingInfo().setCreditSqueezePerc(rs.getDouble(idx++));
                    routeStop.setSystemUserID(rs.getLong(idx++));

                    routeStop.getCustomer().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname1(rs.getString(idx++));
                    routeStop.getCustomer().getDebtor().setExtraname2(rs.getString(idx++));
                    routeStop.getCustomer().setChargeRepairs(rs.getInt(idx++));
                    routeStop.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().setChargeLossCharge("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
                    routeStop.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                    routeStop.getCustomer().setVariableServices(rs.getInt(idx++));
                    routeStop.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                    routeStop.getCustomer().setDirectInvAllServices("Y".equals(rs.getString(idx++)));
                    routeStop.getCustomer().getDebtor().setEMail(rs.getString(idx++));
                    // Every customer gets a new empty activities list, which is filled below only
                    // for customers that invoice all services directly.
                    routeStop.getCustomer().setAllCustomerActivities(new ArrayList<CustomerActivities>());
                    // The invoice business unit column is used only when the customer invoices all
                    // services directly, and becomes that customer's single CustomerActivities
                    // entry; otherwise the column is skipped.
                    if (routeStop.getCustomer().isDirectInvAllServices()) {
                        CustomerActivities ca = new CustomerActivities();
                        ca.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                        routeStop.getCustomer().getAllCustomerActivities().add(ca);
                    } else {
                        // skip the invoice business unit column
                        idx++;
                    }
                    // COUNT_INVOICEBU above 1 means the customer's activities for this unit point
                    // at more than one invoice business unit. The statement is closed, and an
                    // exception with the customer number and name is thrown, which the
                    // SQLException catch below does not intercept.
                    if (rs.getInt(idx++) > 1) {
                        DbUtils.close(stmt);
                        throw new ServerArchipelException(" " + getResourceBundle().getString("msgCustInvoiceBU1") + " " + routeStop.getCustomer().getNumber() + " " + routeStop.getCustomer().getName() + " " + getResourceBundle().getString("msgCustInvoiceBU2"));
                    }

                    al.add(routeStop);
                }
                return al;
            } catch (SQLException ex) {
                // Only SQL errors are handled here; after handling them the method returns null.
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Route stops to consign on a route, with no date filter.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID) throws ServerArchipelException {
        return getRouteStopsAtCustomersToConsignment(routeID, null);
    }

    /**
     * Lists route stops on a route whose customers have a consignment note level above 0 and
     * either an activity processed by the session's business unit or that unit as default business
     * unit. With deldate, only stops active on it (active up to and including it, inactive after
     * it) are kept. Rows are ordered by stop number; errors give null.
     */
    @Override
    public ArrayList getRouteStopsAtCustomersToConsignment(long routeID, Date deldate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            try {
                String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME, CUSTOMER.CONSIGNMENTNOTELEVEL, ROUTESTOP.DELIVERYPOINT_ID from ROUTESTOP, CUSTOMER where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CONSIGNMENTNOTELEVEL > 0 and (exists (select * from CUSTOMERACTIVITIES where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?) or CUSTOMER.DEFAULTBUSINESSUNIT_ID = ?) ";
                // only route stops active on the delivery date
                if (deldate != null) {
                    sqlStatement += "and ROUTESTOP.DATEACTIVE<=? and ROUTESTOP.DATEINACTIVE>? ";
                }
                sqlStatement += "order by ROUTESTOP.STOPNUMBER ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, routeID);
                stmt.setLong(2, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
                if (deldate != null) {
                    stmt.setDate(4, deldate);
                    stmt.setDate(5, deldate);
                }
                rs = stmt.executeQuery();
                ArrayList al = new ArrayList(rs.getFetchSize());
                while (rs.next()) {
                    RouteStop routeStop = new RouteStop(rs.getLong(1));
                    routeStop.setStopNumber(rs.getInt(2));
                    routeStop.setCustomer(new Customer(rs.getLong(3)));
                    routeStop.getCustomer().setNumber(rs.getLong(4));
                    routeStop.getCustomer().setName(rs.getString(5));
                    routeStop.getCustomer().setConsignmentNoteLevel(rs.getInt(6));
                    // The delivery point uses wasNull, so a point is set only when the column is
                    // not NULL.
                    long delPointID = rs.getLong(7);
                    if (!rs.wasNull()) {
                        routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                    } else {
                        routeStop.setDeliveryPoint(null);
                    }
                    al.add(routeStop);
                }
                return al;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Garment lookups use merchandise type 2 and current stops only.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID) throws ServerArchipelException {
        return getRouteStopForCustomerForGarments(customerID, deliveryPointID, false);
    }

    @Override
    public ArrayList<RouteStop> getRouteStopForCustomerForGarments(long customerID, long deliveryPointID, boolean justFirstRecord) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID, deliveryPointID, 2, justFirstRecord);
    }

    /**
     * A merchandise type of -1 adds no merchandise filter, and -1 as delivery point accepts any
     * point.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID) throws ServerArchipelException {
        return getRouteStopForCustomer(customerID,
                -1L,
                -1,
                false);
    }

    /**
     * Returns the route stops of the customer at the delivery point for the type of merchandise
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise)
            throws ServerArchipelException {
        // Delegates with justFirstRecord false.
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false);
    }

    /**
     * Returns the route stops of the customer at the delivery point for the type of merchandise
     *
     * @param customerID        customer identifier
     * @param deliveryPointID   delivery point identifier
     * @param typeOfMerchandise type of merchandise
     * @param justFirstRecord   first record only
     * @return route stops related to this customer in this delivery point
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID, long deliveryPointID, int typeOfMerchandise, boolean justFirstRecord) throws ServerArchipelException {
        // Delegates with both justFirstRecord and futureStops false.
        return getRouteStopForCustomer(customerID, deliveryPointID, typeOfMerchandise, false, false);
    }




    /**
     * Finds the customer's route stops on days for which the customer has a CUSTOMERDELIVERYDAY
     * with delivery type D or B; merchandise type 1 or 2 also requires that type. Without
     * futureStops, only stops active today are returned, ordered by driving day id. With it, stops
     * not yet ended are returned, current stops first and future stops after them by the days
     * until they start.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopForCustomer(long customerID,
            long deliveryPointID, int typeOfMerchandise,
            boolean justFirstRecord, boolean futureStops)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RS.ROUTESTOP_ID, R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, R.DRIVINGDAY_ID, R.ROUTECODE, RS.SORTSEQUENCE, RETR.ROUTE_ID, RETR.ROUTENUMBER, RETR.DESCRIPTION, RETR.DRIVINGDAY_ID, " + getCFsDescriptionSubSelect("RETR.DRIVINGDAY_ID", "DAY") + " , RS.STOPTYPE , RS.STOPNUMBER, RS.DELIVERYPOINT_ID, RS.CONTAINERNO ";

            if (futureStops) {
                // prio is 1 when the stop starts after now and 0 otherwise; noOfDaysBetween is the
                // number of days until the start for future stops and the driving day id for
                // current ones. Example: a current stop on day 3, a current stop on day 1 and a
                // stop starting in four and a half days are ordered day 1, day 3, then the future
                // one.
                sqlStatement += ", decode(sign(trunc(RS.Dateactive) - sysdate), 1, 1, 0) prio, decode(sign(trunc(RS.Dateactive) - sysdate), 1, trunc(RS.Dateactive) - sysdate, R.DRIVINGDAY_ID) noOfDaysBetween ";
            }
            sqlStatement += ", R.CODEONLABEL, RS.CONTAINERNO ";
            // The description sub-select for the return route's day takes the session language as
            // placeholder 1, before the customer id.
            sqlStatement += "from ROUTESTOP RS, ROUTE R, ROUTE RETR where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = R.ROUTE_ID and RS.RETURNROUTE_ID = RETR.ROUTE_ID and exists (select * from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = RS.CUSTOMER_ID and CDD.DAY_ID = R.DRIVINGDAY_ID and " + (((typeOfMerchandise == 2) || (typeOfMerchandise == 1)) ? "CDD.TYPEOFMERCHADISE = ? and " : "") + "CDD.DELIVERYTYPE in ('D', 'B')) and ";
            if (futureStops) {
                sqlStatement += "trunc(RS.Dateinactive) >? ";
            } else {
                sqlStatement += "trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >? ";
            }
            // -1: any delivery point, -2: only stops without a delivery point
            if (deliveryPointID != -1) {
                if (deliveryPointID >= 0) {
                    sqlStatement += "and RS.DELIVERYPOINT_ID = ? ";
                } else if (deliveryPointID == -2) {
                    sqlStatement += "and nvl(RS.DELIVERYPOINT_ID, 0) = 0 ";
                }
            }
            if (futureStops) {
                sqlStatement += "order by prio, noOfDaysBetween, R.ROUTENUMBER";
            } else {
                sqlStatement += "order by R.DRIVINGDAY_ID";
            }
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, getSession().getCurrentLanguage().getID());
            stmt.setLong(i++, customerID);
            if ((typeOfMerchandise == 2) || (typeOfMerchandise == 1)) {
                stmt.setInt(i++, typeOfMerchandise);
            }
            // One date is bound when futureStops is on (inactive after today), and two when it is
            // off (active by today and inactive after today).
            stmt.setDate(i++, new java.sql.Date(System.currentTimeMillis()));
            if (!futureStops) {
                stmt.setDate(i++, new java.sql.Date(System.currentTimeMillis()));
            }
            // A delivery point of 0 or more is the last placeholder; -2 adds a fixed condition
            // without one.
            if (deliveryPointID >= 0) {
                stmt.setLong(i++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            ArrayList<RouteStop> al = new ArrayList<RouteStop>(rs.getFetchSize());

            while (rs.next()) {
                int idx = 1;
                RouteStop rs1 = new RouteStop(rs.getLong(idx++));
                rs1.setRoute(new Route(rs.getLong(idx++)));
                rs1.getRoute().setRouteNumber(rs.getInt(idx++));
                rs1.getRoute().setDescription(rs.getString(idx++));
                rs1.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rs1.getRoute().setRouteCode(rs.getString(idx++));
                rs1.setSortSequence(rs.getShort(idx++));
                rs1.setReturnRoute(new Route(rs.getLong(idx++)));
                rs1.getReturnRoute().setRouteNumber(rs.getInt(idx++));
                rs1.getReturnRoute().setDescription(rs.getString(idx++));
                rs1.getReturnRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                // The return route's day description is added for the current language with a
                // fixed flag character.
                rs1.getReturnRoute().getDrivingDay().addDescription(new obvatia.bl.DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(idx++)));
                rs1.setStopType(rs.getInt(idx++));
                rs1.setStopNumber(rs.getInt(idx++));
                long idDeliveryPoint = rs.getLong(idx++);
                // Only a positive delivery point id creates a point, and its summary is loaded per
                // row.
                if (idDeliveryPoint > 0) {
                    DeliveryPoint dp = new DeliveryPoint(idDeliveryPoint);
                    genericLoadInfo(dp);
                    rs1.setDeliveryPoint(dp);
                }
                rs1.setContainerNumber(rs.getString(idx++));
                // The prio and noOfDaysBetween columns sit between the first container column and
                // CODEONLABEL and are skipped.
                if (futureStops) {
                    // skip the prio and noOfDaysBetween columns
                    idx++;
                    idx++;
                }
                rs1.getRoute().setCodeOnLabel(rs.getString(idx++));
                // CONTAINERNO is selected twice; the second read sets the same value again.
                rs1.setContainerNumber(rs.getString(idx++));
                al.add(rs1);
                // With justFirstRecord, the loop stops after the first stop in the chosen order.
                if (justFirstRecord) {
                    break;
                }
            }
            return al;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Message used by storeAll: resource texts around the route stop's string form.
     */
    @Override
    protected String getErrorMessage(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return getResourceBundle().getString("Route_Stop") + " " + routeStop + " " + getResourceBundle().getString("cannot_be_saved_1");
    }


    /**
     * Maps criteria property names to SQL. ONLYACTIVE returns a whole clause that starts with AND
     * and has one placeholder for today's date, tested inclusively against the truncated active
     * and inactive dates. Unknown names raise IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTE")) {
            return "ROUTE_ID";
        }
        if (property.equals("CUSTOMER")) {
            return "CUSTOMER_ID";
        }
        if (property.equals("ROUTEID")) {
            return "A.ROUTE_ID";
        }
        if (property.equals("CUSTOMERNUMBER")) {
            return "CUSTOMER.CUSTOMERNUMBER";
        }
        if (property.equals("CUSTOMERACTIVE")) {
            return "CUSTOMER.ACTIVE";
        }
        if (property.equals("ONLYACTIVE")) {
            return " AND ? between TRUNC(A.DATEACTIVE) and TRUNC(A.DATEINACTIVE) ";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }
    
    /**
     * With a null date the active-period filter is left out, so a stop from any period may be
     * returned.
     */
    @Override
    public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID)
            throws ServerArchipelException {
        return getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, null);
    }
    
    /**
     * Returns the customer's route stop on the route with the lowest stop number, limited to stops
     * active on dateActive when one is given, with its dates, stop number, optional delivery point
     * and contact person, stop type and fee. No match or an error gives null.
     */
    @Override
    public RouteStop getRouteStopForCustomerForRouteActiveOnDate(long customerID, long routeID, Date dateActive)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ROUTESTOP_ID, DATEACTIVE, DATEINACTIVE, STOPNUMBER, DELIVERYPOINT_ID, CONTACTPERSON_ID, STOPTYPE, CHARGEDELIVERYFEE from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ? ";
            if (dateActive != null) {
                sqlStatement += "and trunc(ROUTESTOP.DATEACTIVE) <= ? and trunc(ROUTESTOP.DATEINACTIVE) > ? ";
            }
            // Ordering by stop number makes the lowest-numbered stop the one returned.
            sqlStatement += "order by STOPNUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeID);
            stmt.setLong(index++, customerID);
            if (dateActive != null) {
                stmt.setDate(index++, dateActive);
                stmt.setDate(index, dateActive);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            index = 1;
            RouteStop routeStop = new RouteStop(rs.getLong(index++));
            routeStop.setActiveDate(rs.getDate(index++));
            routeStop.setInactiveDate(rs.getDate(index++));
            routeStop.setStopNumber(rs.getInt(index++));
            // Delivery point and contact person are set only when their column is not NULL; the
            // fee is the eighth and last column.
            long delivPointID = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(delivPointID));
            }
            long contactPersonID = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(contactPersonID));
            }
            routeStop.setStopType(rs.getInt(index++));
            routeStop.setDeliveryFee(rs.getInt(index));
            return routeStop;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Returns the instructions text only when date lies inside the instruction window, both ends
     * included; outside the window, or for an unknown id, the result is null.
     */
    @Override
    public String getActiveRouteListInstructions(long routeStopID, java.sql.Date date)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RS.ROUTELISTINSTRUCTIONS  from ROUTESTOP RS "
                    + " where RS.ROUTESTOP_ID = ? "
                    + " and RS.INSTRUCTIONSSTARTDATE <= ? "
                    + " and RS.INSTRUCTIONSENDDATE >= ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeStopID);
            stmt.setDate(index++, date);
            stmt.setDate(index, date);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return getStrFromReader(rs.getCharacterStream(1));
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns SOILTICKETS of the route stop matching route, customer and stop number, or 0 when
     * none matches or on error; with several matches, the first row is used.
     */
    @Override
    public int getNumberOfPrintedSoilTickets(long customerID, long routeID, int stopNumber)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select r.soiltickets from ROUTESTOP r where r.ROUTE_ID = ? and r.CUSTOMER_ID = ? and r.stopnumber = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setInt(3, stopNumber);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Any period counts in this form.
     */
    @Override
    public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber)
            throws ServerArchipelException {
        return isRouteStopDefinedForCustomer(customerID, routeID, stopNumber, false);
    }

    /**
     * Returns the id of a route stop with this route, stop number and customer, optionally only
     * one active today, or -1 when there is none or an error occurs.
     */
    @Override
    public long isRouteStopDefinedForCustomer(long customerID, long routeID, int stopNumber, boolean onlyactive)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // today is computed once and bound to both ends when onlyactive is set: started by today
        // and inactive after today.
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            String sqlStatement = "select RS.ROUTESTOP_ID from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID = ? ";
            if (onlyactive) {
                sqlStatement += "and trunc(RS.dateactive) <= ? and trunc(RS.dateinactive) > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            if (onlyactive) {
                stmt.setDate(4, today);
                stmt.setDate(5, today);
            }
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getLong(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return -1;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when another customer has a route stop with this stop number on this route, in any
     * period.
     */
    @Override
    public boolean isRouteStopDefinedForAnotherCustomer(long customerID, long routeID, int stopNumber)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.STOPNUMBER = ? and RS.CUSTOMER_ID != ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setInt(2, stopNumber);
            stmt.setLong(3, customerID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the route has at least one route stop whose inactive date is after the current
     * database time.
     */
    @Override
    public boolean isRouteStopDefinedForRoute(long routeID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select * from ROUTESTOP RS where RS.ROUTE_ID = ? and RS.Dateinactive > sysdate";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            rs = stmt.executeQuery();
            return rs.next();
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * True when the customer has a route stop other than routeStopID on a route whose driving day
     * is a delivery day for merchandise type 2, the type the garment lookups pass. Errors give
     * false.
     */
    @Override
    public boolean existsOtherStopsWithGarmentDeliveryDays(long customerID, long routeStopID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R, CUSTOMERDELIVERYDAY CDD where RS.CUSTOMER_ID = ? and RS.ROUTESTOP_ID != ? and RS.ROUTE_ID = R.ROUTE_ID and R.DRIVINGDAY_ID = CDD.DAY_ID and CDD.CUSTOMER_ID = RS.CUSTOMER_ID and CDD.TYPEOFMERCHADISE = 2 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, routeStopID);
            rs = stmt.executeQuery();
            if(!rs.next())
                throw new obvatia.exceptions.ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));            
            return rs.getInt(1) != 0;
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the customer's route stops on the route that are active today, ordered by stop
     * number, with the instructions read as a plain string; on an error, the stops read so far are
     * returned.
     */
    @Override
    public ArrayList getRouteStopsForCustomerAndRoute(long customerID, long routeID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
        try {
            String sqlStatement = " select ROUTESTOP_ID, ROUTELISTINSTRUCTIONS,  STOPNUMBER, DATEACTIVE, DATEINACTIVE "
                    + " from ROUTESTOP "
                    + " where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ? "
                    + " AND ROUTESTOP.DATEACTIVE <= ? AND ROUTESTOP.DATEINACTIVE > ? "
                    + " order by STOPNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeID);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);

            rs = stmt.executeQuery();
            while (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setRoutListInstructions(rs.getString(2));
                routeStop.setStopNumber(rs.getInt(3));
                routeStop.setActiveDate(rs.getDate(4));
                routeStop.setInactiveDate(rs.getDate(5));
                al.add(routeStop);
            }
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return al;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * True when the customer has any route stop on the route, in any period.
     */
    @Override
    public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            String sqlStatement = "select STOPNUMBER from ROUTESTOP where ROUTESTOP.ROUTE_ID = ? and ROUTESTOP.CUSTOMER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return result;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Locks all route stops of one route; storeAll runs it before writing the children of that
     * route.
     */
    private static String getLockOnRouteID() {
        return "select 1 from ROUTESTOP where route_id = ? for update";
    }

    /**
     * Lock query stored in LOCK_AND_GET_UPD_INFO by the constructor.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp from ROUTESTOP where routestop_id = ? for update";
    }

    /**
     * Counts the customer's other route stops (routeStopID excluded) on routes that drive on dayID
     * and have not ended by today; 0 on error.
     */
    @Override
    public int getNoOfRouteStopsForCustomerAndDay(long customerID, long dayID, long routeStopID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R where RS.ROUTE_ID = R.ROUTE_ID and RS.ROUTESTOP_ID <> ? and RS.CUSTOMER_ID = ? and R.DRIVINGDAY_ID = ? and trunc(RS.Dateinactive) >?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, dayID);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            if(!rs.next())
                throw new obvatia.exceptions.ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));            
            return rs.getInt(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    @Override
    public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID)
            throws ServerArchipelException {
        return getNoOfRouteStopsForCustomer(customerID, delPointID, plantID, false);
    }

    /**
     * Counts the customer's route stops on routes of the plant; with delPointID above 0 only stops
     * at that point or without a point count, and onlyActive limits the count to stops active
     * today.
     */
    @Override
    public int getNoOfRouteStopsForCustomer(long customerID, long delPointID, long plantID, boolean onlyActive)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(*) from ROUTESTOP RS, ROUTE R where RS.CUSTOMER_ID = ? AND RS.ROUTE_ID = R.ROUTE_ID AND R.PLANT_ID = ? ";
            // The delivery point condition also counts stops without a point, through NVL to 0.
            if (delPointID > 0) {
                sqlStatement += " and (RS.DELIVERYPOINT_ID = ? or nvl(RS.DELIVERYPOINT_ID, 0) = 0)";
            }
            if (onlyActive) {
                sqlStatement += " AND trunc(RS.Dateactive) <=? and trunc(RS.Dateinactive) >?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, plantID);
            if (delPointID > 0) {
                stmt.setLong(idx++, delPointID);
            }
            if (onlyActive) {
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
                stmt.setDate(idx++, new java.sql.Date(System.currentTimeMillis()));
            }
            rs = stmt.executeQuery();
            // count(*) always returns a row; an empty result is raised as
            // ExhaustedResultSetException and handled, giving 0.
            if (!rs.next())
                throw new obvatia.exceptions.ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            return rs.getInt(1);
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return 0;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the full instructions text regardless of the instruction window, or null when the
     * stop does not exist.
     */
    @Override
    public String getRouteListInstructions(long routeStopID)
            throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select ROUTELISTINSTRUCTIONS from ROUTESTOP where ROUTESTOP_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return getStrFromReader(rs.getCharacterStream(1));
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            obvatia.dal.DbUtils.close(rs, stmt);
        }
    }


	/**
	 * Removal by id runs the same preparation with parent 0 and a route stop that holds only the
	 * id.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		actionsBeforeRemove(0, new RouteStop(id));
	}

	/**
	 * Disconnect and delete related information: if route stops is used in
	 * sortbatch definitions then first all the usages should be removed ==> ask
	 * user if it ok to continue
	 * 
	 * @param parent
	 * @param rs
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeRemove(long parent, RouteStop rs) throws ServerArchipelException {
		// Stops that point at this route stop are detached first by setting their ROUTESTOP_ID to
		// NULL, so they stay but no longer reference the row being deleted. After that, the route
		// stop and its route are read, and with a sorting module the delivery service may refuse
		// the delete.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		// detach stops from this route stop
		try {
			String sqlStatement = "update stop set routestop_id = null where routestop_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rs.getID());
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

		// The route stop and its route are read so that the sort batch check works on stored
		// values.
		loadInfo(rs);
		
		this.genericLoadInfo(rs.getRoute());

		// With either sorting module, the delivery service may refuse the delete because of sort
		// batch use, with the given message.
		boolean useSystemSorting = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || 
			this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);

		// only check to remove we use the system!
		if (useSystemSorting) {
			this.deliveryService.checkCanChangeRouteStopSortBatch (rs, getResourceBundle().getString("msgDeleteNotPossibble"));
		}
	}

	/**
	 * Returns the ids of all route stops of the customer on routes of the plant, in any period;
	 * null on error.
	 */
	@Override
	public ArrayList getRouteStopsForCustomerAndPlant(long customerID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList routeStops = new ArrayList();

		try {
			String sqlStatement = "select ROUTESTOP_ID from ROUTESTOP, ROUTE where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = ? AND ROUTE.PLANT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				routeStops.add(new RouteStop(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return routeStops;
	}

	/**
	 * The sortbatch contents can be determined based on a defined sortbatch or
	 * based on an established sortbatch
	 * 
	 * @param batchID
	 * @return
	 * @throws ServerArchipelException
	 */
	@Override
	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) throws ServerArchipelException {
		// Lists the route stops assigned to sort batch definition batchID, either directly through
		// SPECIFICSORTBATCHDEFINITION_ID or through the route's definition when the stop has none.
		// With KLHCUSTOM the rows are joined to the definition's detail lines and ordered by their
		// sequence number.
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SortBatchDefinitionContentDTO> al = new ArrayList<SortBatchDefinitionContentDTO>(100);
		boolean hasKLHCUSTOM = 
			this.systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM);
		try {

			con = Transaction.getConnection();
		
			
			// With KLHCUSTOM the detail table is added to FROM, its id and sequence number to the
			// select list, and a join plus ORDER BY to WHERE; without it, no ORDER BY is given.
			String sqlStatement = 
				"select RS.ROUTESTOP_ID,\n" +
						"       RS.STOPNUMBER,\n" +
						"       C.CUSTOMER_ID,\n" +
						"       C.CUSTOMERNUMBER,\n" +
						"       C.NAME,\n" +
						"       C.VISITADDRESS_ID,\n" +
						"       RS.DELIVERYPOINT_ID,\n" +
						"       RS.ROUTE_ID,\n" +
						"       R.ROUTENUMBER,\n" +
						"       R.DESCRIPTION,\n" +
						"       RS.DATEACTIVE,\n" +
						"       RS.DATEINACTIVE\n" +
						(hasKLHCUSTOM ? 
							"       ,SBDD.SORTBATCHDEFINITIONDETAIL_ID\n"+
							"       ,SBDD.SEQUENCENUMBER\n"
						: "") +
										       "  from ROUTESTOP RS, ROUTE R, CUSTOMER C" +
										       (hasKLHCUSTOM ? ", SORTBATCHDEFINITIONDETAIL SBDD\n" : "" ) +
											       " where (RS.SPECIFICSORTBATCHDEFINITION_ID = ?\n" +
											       " or (R.SORTBATCHDEFINITION_ID = ? and\n" +
											       "       RS.SPECIFICSORTBATCHDEFINITION_ID is null) )\n" +
											       "   and RS.ROUTE_ID = R.ROUTE_ID\n" +
											       "   and RS.CUSTOMER_ID = C.CUSTOMER_ID\n" +
											       (hasKLHCUSTOM ? 
													 "and SBDD.SORTBATCHDEFINITION_ID = ?\n" +
													 "   and SBDD.ROUTESTOP_ID = RS.ROUTESTOP_ID\n" +
													 " order by SBDD.SEQUENCENUMBER" : "" );				
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// batchID fills both assignment placeholders and, with KLHCUSTOM, the third for the
			// detail join.
			stmt.setLong(idx++, batchID);
			stmt.setLong(idx, batchID);
			if (hasKLHCUSTOM) {
				idx++;
				stmt.setLong(idx, batchID);
			}
			rs = stmt.executeQuery();
			// The fetch size is set after execution and applies to the rows fetched from then on.
			rs.setFetchSize(100);
			while (rs.next()) {
				idx=1;

				SortBatchDefinitionContentDTO sortBatchDefinitionContent = new SortBatchDefinitionContentDTO();

				sortBatchDefinitionContent.setRouteStopID(rs.getLong(idx++));
				sortBatchDefinitionContent.setStopNumber(rs.getInt(idx++));

				// Customer number, name and visit address follow the customer id; when the id is
				// NULL, the three columns are skipped. The visit address has its summary loaded
				// per row.
				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setCustomerID(customerID);
					sortBatchDefinitionContent.setCustomerNumber(rs.getLong(idx++));
					sortBatchDefinitionContent.setCustomerName(rs.getString(idx++));

					Address visitadr = new Address(rs.getLong(idx++));
					this.genericLoadInfo(visitadr);
					sortBatchDefinitionContent.setVisitAddress(visitadr);
				} else {
					idx += 3;
				}

				DeliveryPoint deliveryPoint = null;
				// A delivery point is created and its summary loaded only when the column is not
				// NULL.
				long delivPointID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					deliveryPoint = new DeliveryPoint(delivPointID);
					genericLoadInfo(deliveryPoint);
				}
				sortBatchDefinitionContent.setDeliveryPoint(deliveryPoint);

				
				// Route number and description follow the route id and are skipped as a pair when
				// it is NULL.
				long routeID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					sortBatchDefinitionContent.setRouteID(routeID);
					sortBatchDefinitionContent.setRouteNumber(rs.getInt(idx++));
					sortBatchDefinitionContent.setRouteDescription(rs.getString(idx++));
				} else {
					idx+=2;
				}

				sortBatchDefinitionContent.setRouteStopDateActive(rs.getDate(idx++));

				sortBatchDefinitionContent.setRouteStopDateInactive(rs.getDate(idx++));

				
				// With KLHCUSTOM, the detail id and the sequence number are the last two columns.
				if (hasKLHCUSTOM) {
					sortBatchDefinitionContent.setSortBatchDefinitionDetailID(rs.getLong(idx++));
					sortBatchDefinitionContent.setSequenceNumber(rs.getShort(idx));
				}
				al.add(sortBatchDefinitionContent);
			}
		} catch (Exception e) {
			// Errors return the list read so far.
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Lists the route stops in sort batch batchID with a count of their contents at expectation
	 * level 2. The first part of the UNION counts level-2 rows per route stop and customer; the
	 * second lists pairs that have only other levels, with a count of 0. Example: a pair with five
	 * level-2 rows gives 5, and a pair with only level-1 rows gives 0. Rows are ordered by route
	 * id, route number and stop number.
	 */
	@Override
	public ArrayList getContentsPerSortBatch(long batchID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			con = Transaction.getConnection();
			stmt = null;
			rs = null;

			// The second SELECT leaves out pairs that have any level-2 row in the same batch, so
			// no pair appears in both parts.
			String sqlStatement = "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, "
					+ "C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , COUNT(*) "
					+ "\tFROM SORTBATCHCONTENTS "
					+ "SC, CUSTOMER C , ROUTE R, ROUTESTOP RS "
					+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  AND SC.EXPECTATIONLEVEL = 2 "
					+ "AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ "AND RS.ROUTE_ID = R.ROUTE_ID "
					+ "AND  SC.CUSTOMER_ID = RS.CUSTOMER_ID  "
					+ "AND SC.SORTBATCH_ID  = ?  "
					+ "GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  "
					+ "UNION   "
					+ "SELECT SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,"
					+ "C.CUSTOMERNUMBER, C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID , 0  "
					+ "from SORTBATCHCONTENTS SC, CUSTOMER C, ROUTE R, ROUTESTOP RS "
					+ "WHERE   SC.CUSTOMER_ID = C.CUSTOMER_ID  "
					+ "AND SC.EXPECTATIONLEVEL <> 2 AND  SC.ROUTESTOP_ID = RS.ROUTESTOP_ID "
					+ "AND RS.ROUTE_ID = R.ROUTE_ID  "
					+ "AND SC.SORTBATCH_ID  = ?  "
					+ "AND (NOT EXISTS( "
					+ "SELECT S1.ROUTESTOP_ID, S1.CUSTOMER_ID FROM SORTBATCHCONTENTS S1 WHERE     "
					+ "S1.EXPECTATIONLEVEL = 2 AND "
					+ "SC.ROUTESTOP_ID=S1.ROUTESTOP_ID AND     SC.CUSTOMER_ID = S1.CUSTOMER_ID AND S1.SORTBATCH_ID = SC.SORTBATCH_ID ) ) "
					+ "  GROUP BY SC.ROUTESTOP_ID, SC.CUSTOMER_ID, R.ROUTE_ID , R.ROUTENUMBER, RS.STOPNUMBER ,C.CUSTOMERNUMBER,"
					+ " C.NAME, C.VISITADDRESS_ID,  R.DESCRIPTION, RS.DELIVERYPOINT_ID  ORDER BY 3, 4, 5 ";

			stmt = con.prepareStatement(sqlStatement);

			// batchID fills the batch condition of each part.
			stmt.setLong(1, batchID);
			stmt.setLong(2, batchID);

			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());

			while (rs.next()) {

				RouteStop routestop = new RouteStop(rs.getLong(1));

				Route route = null;

				// A route id of 0 leaves the route, and also the customer below, unset.
				if (rs.getLong(3) != 0) {
					route = new Route(rs.getLong(3));
					route.setRouteNumber(rs.getInt(4));
					route.setDescription(rs.getString(9));
				}

				routestop.setRoute(route);

				routestop.setStopNumber(rs.getInt(5));

				Customer cust = null;

				if (rs.getLong(3) != 0) {
					cust = new Customer(rs.getLong(2));
					cust.setNumber(rs.getLong(6));
					cust.setName(rs.getString(7));
					Address visitadr = new Address(rs.getLong(8));
					this.genericLoadInfo(visitadr);
					cust.setVisitAddress(visitadr);
				}

				routestop.setCustomer(cust);

				DeliveryPoint delpnt = null;

				// A delivery point id of 0 means none; otherwise its summary is loaded.
				if (rs.getLong(10) != 0) {
					delpnt = new DeliveryPoint(rs.getLong(10));
					genericLoadInfo(delpnt);
				}

				routestop.setDeliveryPoint(delpnt);

				// The count from the last column goes into the sort-batch-inscanned value.
				routestop.setSortBatchInscanned(rs.getLong(11));

				al.add(routestop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * Compares the stored version of the route stop with the one about to be written. With a
	 * sorting module it checks that the sort batch may change and moves the sort batch contents. A
	 * longer active period gets stops created for the added days, a shorter one gets stops
	 * cancelled for the removed days, and standard deliveries are ended when the customer allows
	 * automatic sales. Errors after the sorting step are only logged.
	 */
	@Override
	protected void actionsBeforeStore(RouteStop po) throws ServerArchipelException {
		RouteStop oldRouteStop = new RouteStop(po.getID());
		RouteStop newRouteStop = po;
		Route route = newRouteStop.getRoute();
		oldRouteStop.setRoute(route);
		
		// The stored row is read into a separate object that shares the new route, so old and new
		// values can be compared.
		this.loadInfo(oldRouteStop);
		this.genericLoadInfo(route);
		
		boolean useSystemSorting = this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM) || 
			this.systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT);

		// only check when we use the system!
		if (useSystemSorting) {
			// Anything thrown by the sort batch check propagates, because this step lies outside
			// the try block below and runs before any stop is added or cancelled.
			this.deliveryService.checkCanChangeRouteStopSortBatch (oldRouteStop, getResourceBundle().getString("msgChangeSDNotPossibble"));
			//change SD for all router stops matching with old routestop !!
			this.deliveryService.moveSortBatchContents(oldRouteStop, newRouteStop, false); 
		}
		
		try {
			
			// The stored values are read again before the date comparisons.
			this.loadInfo(oldRouteStop);
			this.genericLoadInfo(route);
			
			// active period starts earlier: add route stops for the extra days
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) < 0) {
				// Example: the stored period runs from day 10 to day 100. A new active date of day
				// 5 adds stops for days 5 to 9.
				addRouteStops(newRouteStop, newRouteStop.getActiveDate(), oldRouteStop
						.getActiveDate());
			}

			// active period ends later: add route stops for the extra days
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop
					.getInactiveDate()) > 0) {
				// In the same example, a new inactive date of day 120 adds stops for days 100 to
				// 119.
				addRouteStops(newRouteStop, oldRouteStop.getInactiveDate(), newRouteStop
						.getInactiveDate());
			}
			
			// remove stops that are not in the new interval anymore
			ArrayList stops = null;
			Stop stop = null;

			// new startdate
			if (ABSDateUtils.compareSQLDates(newRouteStop.getActiveDate(), oldRouteStop.getActiveDate()) > 0) {
				// A later start cancels stops that drive before the new active date; only the
				// active date is set on the probe object, which selects that branch in
				// getStopsToBeCancelled.
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setActiveDate(newRouteStop.getActiveDate());
					rs.setInactiveDate(null);
					// restrict the lookup to the customer of the route stop
					rs.setCustomer(newRouteStop.getCustomer());
					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}

				// Each stop found is cancelled through the billing service with the flag true.
				if (stops != null) {
					for (Iterator it = stops.iterator(); it.hasNext();) {
						stop = (Stop) it.next();
						billingService.cancelStop(stop.getID(), true);
					}
				}
			}

			// new enddate
			if (ABSDateUtils.compareSQLDates(newRouteStop.getInactiveDate(), oldRouteStop.getInactiveDate()) < 0) {
				// An earlier end cancels stops that drive on or after the new inactive date,
				// selected by leaving the active date null. Example: a new inactive date of day 80
				// cancels the stops from day 80 on.
				try {
					RouteStop rs = new RouteStop();
					rs.setID(newRouteStop.getID());
					rs.setRoute(newRouteStop.getRoute());
					rs.setInactiveDate(newRouteStop.getInactiveDate());
					rs.setActiveDate(null);

					// restrict the lookup to the customer of the route stop
					rs.setCustomer(newRouteStop.getCustomer());
					stops = getStopsToBeCancelled(rs);
				} catch (Exception e1) {
					ExceptionHandlerServer.handleWithLogOnly(e1, "");
				}
				if (stops != null) {
					for (Iterator it = stops.iterator(); it.hasNext();) {
						stop = (Stop) it.next();
						billingService.cancelStop(stop.getID(), true);
					}
				}
			}
			
			// look for standarddeliveries that are not needed anymore and end
			// them
			if (newRouteStop.getCustomer().isAllowAutomaticSales()) {
				// Standard deliveries are examined only for customers that allow automatic sales.
				endStandardDeliveries(newRouteStop);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
		}
	}

	/**
	 * Returns one entry per route of the plant that drives on dayID and on which the customer has
	 * a route stop active on drivingDate, at the given delivery point or without one; each entry
	 * carries the lowest stop number on that route and a route marked with dayID as driving day.
	 */
	@Override
	public ArrayList getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, Date drivingDate) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			con = Transaction.getConnection();

			// Grouping by route leaves one row per route, holding the lowest stop number among the
			// customer's qualifying stops.
			String sqlStatement = "select R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION, MIN(rs.stopnumber) from routestop rs, route r "
					+ "where rs.route_id = r.route_id "
					+ "      and rs.customer_id = ? "
					+
					// a route stop without delivery point matches any
					// delivery point
					"      and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) "
					+ "     and r.drivingday_id = ? "
					+ "      and r.plant_id = ? "
					+ "      and trunc(rs.dateactive) <= ?\n"
					+ "       and trunc(rs.dateinactive) > ?"
					+ " GROUP BY R.ROUTE_ID, R.ROUTENUMBER, R.DESCRIPTION ";
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setLong(2, deliveryPointID);
			stmt.setLong(3, dayID);
			stmt.setLong(4, plantID);
			// The driving date is bound to both ends of the period test: started by that date and
			// inactive after it.
			stmt.setDate(5, drivingDate);
			stmt.setDate(6, drivingDate);
			rs = stmt.executeQuery();

			al = new ArrayList(rs.getFetchSize());
			RouteStop rst = new RouteStop();
			Route route = new Route();

			while (rs.next()) {
				rst = new RouteStop(rs.getLong(1));
				route = new Route(rs.getLong(1));
				route.setRouteNumber(rs.getInt(2));
				route.setDescription(rs.getString(3));
				route.setDrivingDay(new Day(dayID));
				rst.setStopNumber(rs.getInt(4));
				rst.setRoute(route);
				al.add(rst);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the ids of the customer's route stops at the same delivery point, on routes with the
	 * same driving day, whose inactive date is after this stop's inactive date. The stop needs a
	 * delivery point, a route with a driving day, and an inactive date.
	 */
	@Override
	public ArrayList getFutureStops(RouteStop routeStop) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			String sqlStatement = "select rs.routestop_id from routestop rs, route r\n"
					+ "where rs.customer_id = ?\n"
					+ "and rs.deliverypoint_id = ?\n"
					+ "and rs.route_id = r.route_id\n"
					+ "and r.drivingday_id = ?\n"
					+ "and rs.dateinactive > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeStop.getCustomer().getID());
			stmt.setLong(2, routeStop.getDeliveryPoint().getID());
			stmt.setLong(3, routeStop.getRoute().getDrivingDay().getID());
			stmt.setDate(4, routeStop.getInactiveDate());
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				al.add(new RouteStop(rs.getLong(1)));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Passes -1 as the customer id, which is used only when stop is null.
	 */
	@Override
	public DeliveryPoint getBussHrsPerStop(Stop stop) throws ServerArchipelException {
		return getBussHrsPerStop(stop, -1);
	}

	/**
	 * Returns a delivery point with its break times and all its opening hours. When the stop, its
	 * route stop, or that route stop's delivery point is absent, the customer's delivery point
	 * with the lowest code is used, the customer coming from the stop or, for a null stop, from
	 * customerId; otherwise the stop's own delivery point is read by id. When no point is found,
	 * the result is null.
	 */
	@Override
	public DeliveryPoint getBussHrsPerStop(Stop stop, long customerId) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		DeliveryPoint dp = null;

		try {
			con = Transaction.getConnection();

			if (stop == null || stop.getRouteStop() == null || stop.getRouteStop().getDeliveryPoint() == null) {
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp "
								+ "where dp.customer_id = ? order by dp.code ");

				// without a stop the given customer id is used
				if (stop != null) {
					stmt.setLong(1, stop.getCustomer().getID());
				} else {
					stmt.setLong(1, customerId);
				}

				rs = stmt.executeQuery();
				// The first row in code order is used.
				if (rs.next()) {
					dp = new DeliveryPoint(rs.getLong(1));
				}
			} else {
				stmt = con.prepareStatement("select dp.deliverypoint_id, dp.breakstarttime, dp.breakendtime from deliverypoint dp "
								+ "where dp.deliverypoint_id = ? ");
				stmt.setLong(1, stop.getDeliveryPoint().getID());
				rs = stmt.executeQuery();
				if (rs.next()) {
					dp = new DeliveryPoint(stop.getDeliveryPoint().getID());
				}
			}

			if (dp == null) {
				return null;
			}

			// Break times come from the still-open first result set, before it is closed for the
			// opening-hours query.
			dp.setBreakStartTime(rs.getTime(2));
			dp.setBreakEndTime(rs.getTime(3));

			// The first statement and result set are closed before the same variables are reused.
			DbUtils.close(rs, stmt);

			stmt = con
					.prepareStatement(" select dph.day_id, d.daynumber, dph.starttime, dph.endtime \n "
							+ "            from deliverypoint dp, deliverypointopeninghour dph, day d \n "
							+ "            where dp.deliverypoint_id = ? and \n "
							+ "            dp.deliverypoint_id = dph.deliverypoint_id \n "
							+ "            and dph.day_id = d.day_id \n");
			
			stmt.setLong(1, dp.getID());
			rs = stmt.executeQuery();
			
			al = new ArrayList(rs.getFetchSize());
			
			// One DeliveryPointOpeningHour per stored day, with day id, day number and start and
			// end times.
			while (rs.next()) {
				DeliveryPointOpeningHour dph = new DeliveryPointOpeningHour(dp.getID());
				dph.setDay(new Day(rs.getLong(1)));
				dph.getDay().setDayNumber(rs.getByte(2));
				dph.setStartTime(rs.getTime(3));
				dph.setEndTime(rs.getTime(4));
				al.add(dph);
			}
			dp.setOpeningHours(al);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return dp;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dp;
	}



    /**
     * Prepares the query that retrieves the route stops of a customer on a
     * certain day. The stops are ordered by the frequency of their delivery
     * scheme first, then by route number and stop number, so the first row
     * holds the first delivery scheme for that customer on that day.
     *
     * @return the prepared statement
     * @throws Exception
     */
    @Override
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception {
        // Prepares, but does not execute, the route-info export query; the caller binds the
        // customer id and a value compared with R.DRIVINGDAY_ID, and must close the statement.
        Connection con = Transaction.getConnection();
        String sqlStatement = "select rs.routestop_id, rs.routelistinstructions, rs.route_id, r.routenumber, \n"
                + "rs.stopnumber, r.drivingday_id, rs.stoptype \n"
                + "from deliveryschemesperstop dsr, deliveryscheme ds, routestop rs, route r \n"
                + "where dsr.customer_id = ? \n"
                + "      and dsr.deliveryscheme_id = ds.deliveryscheme_id \n"
                + "      and dsr.routestop_id = rs.routestop_id \n"
                + "      and rs.route_id = r.route_id \n"
                + "      and r.drivingday_id = ? \n"
                + "order by ds.frequency asc, r.routenumber, rs.stopnumber ";
        return con.prepareStatement(sqlStatement);
    }

    /**
     * Takes the first row of the export query for the customer and the given day value; by the
     * query's ordering this is the stop whose delivery scheme has the lowest frequency, then the
     * lowest route and stop numbers. When there is none, the result is null.
     */
    @Override
    public RouteStop getRouteStopForRouteInfoExport(long customerID, int dayNr) throws ServerArchipelException {
        ResultSet rs = null;
        RouteStop rst = null;
        PreparedStatement stmtRouteStopsForRouteInfoExport = null;
        try {

            // A new statement is prepared for each call and closed in the finally block.
            stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport();
            stmtRouteStopsForRouteInfoExport.setLong(1, customerID);
            stmtRouteStopsForRouteInfoExport.setInt(2, dayNr);
            rs = stmtRouteStopsForRouteInfoExport.executeQuery();
            if (rs.next()) {

                int idx = 1;
                rst = new RouteStop(rs.getLong(idx++));
                // The instructions are read from the CLOB column as text.
                rst.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                rst.setRoute(new Route(rs.getLong(idx++)));
                rst.getRoute().setRouteNumber(rs.getInt(idx++));
                rst.setStopNumber(rs.getInt(idx++));
                rst.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rst.setStopType(rs.getInt(idx++));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (null != stmtRouteStopsForRouteInfoExport) {
                    stmtRouteStopsForRouteInfoExport.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            try {
                DbUtils.close(rs);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return rst;
    }

    /**
     * Returns each distinct customer with a route stop on the route, with number and default
     * business unit. The list is created on the first row, so a route without stops gives null
     * rather than an empty list.
     */
    @Override
    public ArrayList getCustomersForRoute(long routeID) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        try {
            String sqlStatement = "select distinct c.customer_id, c.customernumber, c.defaultbusinessunit_id \n"
                    + " from routestop r, customer c \n"
                    + " where r.route_id = ? \n"
                    + "       and r.customer_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            Customer cust = null;
            int idx = 1;
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                if (all == null) {
                    all = new ArrayList();
                }
                (all).add(cust);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * This method retrieves all delivery schemes associated to a certain route
     * stop
     *
     * @param routeStopID
     * @return
     */
    @Override
    public ArrayList<DeliveryScheme> getDeliverySchemePerStop(long routeStopID) throws ServerArchipelException {
        // Returns all delivery schemes linked to the route stop through DELIVERYSCHEMESPERSTOP;
        // the list is empty when there are none or an error occurs.
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DeliveryScheme> all = new ArrayList<DeliveryScheme>();
        try {
            String sqlStatement = "select ds.deliveryscheme_id,\n"
                    + "       ds.code,\n"
                    + "       ds.defaultdeliveryscheme,\n"
                    + "       ds.systemuser_id,\n"
                    + "       ds.timestamp,\n"
                    + "       ds.frequency,\n"
                    + "       ds.offsetweek\n"
                    + "  from routestop rs, deliveryschemesperstop dsps, deliveryscheme ds\n"
                    + " where rs.routestop_id = dsps.routestop_id\n"
                    + "   and ds.deliveryscheme_id = dsps.deliveryscheme_id\n"
                    + "   and rs.routestop_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            DeliveryScheme ds = null;
            while (rs.next()) {
                int idx = 1;
                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                // DEFAULTDELIVERYSCHEME Y marks the default scheme.
                ds.setDefault("Y".equals(rs.getString(idx++)) ? true : false);
                ds.setSystemUserID(rs.getLong(idx++));
                ds.setTimestamp(rs.getTimestamp(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));

                all.add(ds);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    /**
     * This method loads the standard delivery lines of the route stop that
     * also have amounts on other weekdays, and prepares in memory a copy
     * without the amount on the driving day and an inactive date for the
     * original line
     *
     * @param routeStop
     */
    @Override
    public void endStandardDeliveries(RouteStop routeStop) throws ServerArchipelException {
        // Selects standard delivery lines of the route stop's customer, at its delivery point or
        // at any point when it has none, that are still active after the route stop's inactive
        // date and have an amount on the route's driving day; the second column counts their
        // amounts on other days.
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        /**
         * select all standard deliveries for this route stop where there are
         * amounts on another weekday than the destination weekday
         */
        try {
            String sqlStatement = "select sdl.standarddeliveryline_id,\n"
                    + "       (select count(1)\n"
                    + "          from standarddeliveryamount sdam\n"
                    + "         where sdam.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sdam.day_id <> r.drivingday_id)\n"
                    + "  from (standarddeliveryline sdl\n"
                    + "        join(standarddelivery sd join(distributionpoint dp join department d on\n"
                    + "                  dp.department_id = d.department_id) on\n"
                    + "             sd.distributionpoint_id = dp.distributionpoint_id) on\n"
                    + "        sdl.standarddelivery_id = sd.standarddelivery_id),\n"
                    + "       routestop rs\n"
                    + "  join route r on rs.route_id = r.route_id\n"
                    + " where d.customer_id = rs.customer_id\n"
                    + "   and (rs.deliverypoint_id is null or\n"
                    + "       rs.deliverypoint_id = dp.deliverypoint_id)\n"
                    + "   and sdl.dateinactive > ?\n"
                    + "   and rs.routestop_id = ?\n"
                    + "   and exists\n"
                    + " (select sda.day_id\n"
                    + "          from standarddeliveryamount sda\n"
                    + "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n"
                    + "           and sda.day_id = r.drivingday_id)";
            stmt = con.prepareStatement(sqlStatement);
            // Parameter 1 is the route stop's inactive date: only lines still active after it
            // qualify.
            stmt.setDate(1, routeStop.getInactiveDate());
            stmt.setLong(2, routeStop.getID());
            long amount = 0;
            rs = stmt.executeQuery();
            StandardDeliveryLine sdl = null;
            StandardDeliveryLine sdl2 = null;
            AmountPerDay amountPerDay = null;
            Iterator it = null;
            while (rs.next()) {
                amount = rs.getLong(2);
                // A line with amounts on other days as well is copied: the copy starts on the
                // later of the line's and the route stop's active dates and loses its amount for
                // the driving day's number, and the line itself gets that same date as inactive
                // date. Example: a line active from day 1 and a stop active from day 30 give day
                // 30 for both.
                if (amount > 0) {
                    sdl = new StandardDeliveryLine(rs.getLong(1));
                    genericLoad(sdl);
                    // makeCopy produces the copy, and id -1 marks it as not yet stored.
                    sdl2 = (StandardDeliveryLine) sdl.makeCopy();
                    sdl2.setID(-1);
                    sdl2.setDateActive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                    it = sdl2.getAllAmounts().iterator();
                    while (it.hasNext()) {
                        amountPerDay = (AmountPerDay) it.next();
                        // The driving day is matched by day number, and only the first matching
                        // amount is removed before the loop stops.
                        if (amountPerDay.getDayNumber() == routeStop.getRoute().getDrivingDay().getDayNumber()) {
                            sdl2.getAllAmounts().remove(amountPerDay);
                            break;
                        }
                    }
                    sdl.setDateInactive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Delegates with the active filter off.
     */
    @Override
    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID) throws ServerArchipelException {
        return getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, false);
    }

    /**
     * Returns the first route stop of the customer on the route at the given delivery point or
     * without one, optionally only one active today, with id and stop number; null when there is
     * none or on error.
     */
    @Override
    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date currentDate = new Date(System.currentTimeMillis());
        try {
            String sqlStatement = "SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER "
                    + " FROM ROUTESTOP RS "
                    + " WHERE RS.ROUTE_ID = ? AND "
                    + " RS.CUSTOMER_ID = ? AND "
                    + " (RS.DELIVERYPOINT_ID = ? OR nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
            if (active) {
                sqlStatement = sqlStatement + " AND RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, delpID);
            if (active) {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }
            rs = stmt.executeQuery();

            if (rs.next()) {
                RouteStop routeStop = new RouteStop(rs.getLong(1));
                routeStop.setStopNumber(rs.getInt(2));
                return routeStop;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Replaces the route stop of the assistant transaction's stop with a new one that has a new
     * stop number from the transaction's active date. The current row is ended on that date; a
     * copy is inserted with the new number, active from that date; and stops of status 0 on route
     * controls driving from that date on, as well as the packing notes and invoice headers of the
     * transaction's stop, take the new number.
     */
    @Override
    //TODO Deze creatie moet via create(ten gebruike van create) zodat we geen updates in database.
    public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The route stop is identified through the stop held by the transaction and is loaded in
        // full before anything changes.
        RouteStop routeStop = new RouteStop(rat.getStop().getRouteStop().getID());

        try {
            /**
             * First we load the routestop as it currently exists
             */
            load(routeStop);

            /**
             * we inactivate the current route stop
             *
             */
            String sqlStatement = " update routestop set dateinactive = ?,"
                    + " systemuser_id = ?, timestamp = ? where routestop_id = ? ";
            // The current row gets the transaction's active date as its inactive date, so the old
            // and new periods meet on that day.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, rat.getDateActive());
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, routeStop.getID());
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = null;

            /**
             * We create a new route Stop by taking the old one and changing its
             * stopnumber
             *
             */
            long oldRouteStopID = routeStop.getID();
            // The loaded object is reused as the new route stop; its number and active date
            // change.
            routeStop.setStopNumber(rat.getNewStopNumber());
            routeStop.setActiveDate(rat.getDateActive());
            routeStop.setInactiveDate(routeStop.getCustomer().getDateInactive()); // The route stop becomes inactive when the customer becomes inactive.

            // create returns the new key, and the object then takes it, so the statements that
            // follow refer to the new row.
            long newRouteStopID = this.create(routeStop);
            routeStop.setID(newRouteStopID);

            /**
             * we update the routestopid and the stopnumber of the stops that
             * are expected to be selected, and for which their driving date is
             * equal or greater than the activedate of the route stop (the
             * routestopid must set)
             *
             */
            sqlStatement = "update stop \n"
                    + "   set routestop_id = ?, stopnumber = ?,\n"
                    + " systemuser_id = ?, timestamp = ? \n"
                    + " where routestop_id = ? \n"
                    + " and status = ? \n"
                    + " and (select trunc(rc.drivingdate)\n"
                    + "           from routecontrol rc where rc.routecontrol_id = stop.routecontrol_id) >= trunc(?)";
            // Stops of status 0 that still point at the old route stop move to the new one when
            // their route control drives on or after the active date; earlier stops keep the old
            // link.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newRouteStopID);
            stmt.setInt(2, rat.getNewStopNumber());
            stmt.setLong(3, this.getSysUserID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, oldRouteStopID);
            stmt.setInt(6, 0);
            // Each stop's route control driving date is compared in truncated form with the
            // truncated active date.
            stmt.setDate(7, rat.getDateActive());

            stmt.executeUpdate();
            DbUtils.close(stmt);

            /**
             * We also update the stopnumber of all packingnotes for that stop
             * which are waiting to be processed
             *
             */
            stmt = con.prepareStatement("update packingnote pn set pn.stopnumber = ?, systemuser_id = ?, "
                    + "timestamp = ?   "
                    + "where pn.stop_id = ? \n"
                    + "  and (select st.status from stop st where st.stop_id = pn.stop_id) = ? ");
            // Packing notes of the transaction's stop take the new number while that stop has
            // status 0.
            stmt.setInt(1, routeStop.getStopNumber());
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt(5, 0);
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = null;
            // Invoice headers of the transaction's stop take the new number under the same
            // status-0 condition.
            stmt = con.prepareStatement("update invoiceheader ih set ih.stopnumber = ?, "
                    + " systemuser_id = ?, timestamp = ? "
                    + " where ih.stop_id = ? \n"
                    + "  and (select st.status from stop st where st.stop_id = ih.stop_id) = ? ");
            stmt.setInt(1, routeStop.getStopNumber());
            stmt.setLong(2, this.getSysUserID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt(5, 0);
            stmt.executeUpdate();

            DbUtils.close(stmt);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns stops on the given route controls whose route stop has stop type 1, with route
     * control, driving date and customer number; with allreadyCancel, stops of status 1 are left
     * out. A null or empty list gives null.
     */
    @Override
    public List<Stop> getStopsSatusBring(List<RouteControl> routeList, boolean allreadyCancel) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        if (routeList == null || routeList.isEmpty()) {
            return null;
        }

        ArrayList all = new ArrayList();
        try {
            // getParams builds one placeholder per route control, bound in list order before the
            // stop type.
            String sqlStatement = "select s.stop_id, rc.routecontrol_id, rc.drivingdate , c.customer_id, c.customernumber\n"
                    + "from STOP s, routestop rs, routecontrol rc , customer_link c \n"
                    + "where s.routecontrol_id in (" + getParams(routeList.size()) + ") and s.routestop_id is not null\n"
                    + "and rs.routestop_id = s.routestop_id\n"
                    + "and rs.stoptype = ?\n"
                    + "and rc.routecontrol_id = s.routecontrol_id and c.customer_link_id = rs.customer_id "
                    + (allreadyCancel ? "and s.status <> ? " : "");

            stmt = con.prepareStatement(sqlStatement);
            Iterator it = routeList.iterator();
            int i = 1;
            while (it.hasNext()) {
                RouteControl rc = (RouteControl) it.next();
                stmt.setLong(i++, rc.getID());
            }
            // stop type
            stmt.setInt(i++, 1);

            if (allreadyCancel) {
                // stop status
                stmt.setInt(i++, 1);
            }
            rs = stmt.executeQuery();
            Stop stop;
            int idx = 1;

            while (rs.next()) {

                idx = 1;
                stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));

                all.add(stop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    //TODO Unittest tegen aanroepen en werken
    @Override
    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
        // Looks for a route stop of the same customer that uses this stop's route as its return
        // route while lying on a different route, unless the customer has a route stop with
        // another stop number on this route. The first one found is returned with summary info;
        // otherwise the result is null.
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select rs.routestop_id, rs.stopnumber, r.route_id, r.routenumber \n"
                    + "from routestop rs , route r \n"
                    + "where rs.returnroute_id = ?\n"
                    + "and rs.customer_id = ? \n"
                    + "and r.route_id = rs.route_id "
                    + "and not exists\n"
                    + "(select 1\n"
                    + "from routestop rst\n"
                    + "where rst.customer_id = ?\n"
                    + "and rst.route_id = ? \n"
                    + "and rst.stopnumber <> ?) \n"
                    + "and rs.route_id <> rs.returnroute_id";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Binding order: this stop's route as the return route, the customer twice, then the
            // route again and the stop number for the exclusion.
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getStopNumber());
            rs = stmt.executeQuery();

            RouteStop rStop = null;
            idx = 1;

            if (rs.next()) {
                rStop = new RouteStop(rs.getLong(idx++));
                rStop.setStopNumber(rs.getInt(idx++));
                rStop.setRoute(new Route(rs.getLong(idx++)));
                rStop.getRoute().setRouteNumber(rs.getInt(idx++));
                // loadInfo fills in the found route stop's summary from its id.
                loadInfo(rStop);

                return rStop;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    /**
     * The customer and day filters are switched off with -1.
     */
    @Override
    public boolean checkIfExistsRouteStop(int stopNumber, Date dateActive, long routeID) throws ServerArchipelException {
        return checkIfExistsRouteStop(stopNumber, dateActive, routeID, -1, -1);
    }

    /**
     * Builds the shared query for the existence checks. Each argument of -1 drops its filter, and
     * WHERE 1 = 1 lets every filter start with AND. A day number adds joins that require an active
     * customer delivery scheme on the route's driving day that is also linked to the route stop.
     * Callers bind in the order stop number, route, customer, day.
     */
    public String getExistingRouteStopQuery(int stopNumber, long routeID, long customerID, int dayno) {
        String sqlStatement = "select rs.stopnumber\n"
                + "  from routestop rs \n"
                + (dayno > -1 ? ",  route r, customerdeliveryscheme cds , deliveryschemesperstop dss" : " ")
                + " where 1 = 1 "
                + (stopNumber > -1 ? " and rs.stopnumber = ?  \n" : "")
                + (routeID > -1 ? " and  rs.route_id = ?   \n" : "")
                + (customerID > -1 ? " and rs.customer_id = ?   \n " : " ")
                + (dayno > -1
                        ? " and rs.route_id = r.route_id \n   and r.drivingday_id = ? and cds.customer_id = rs.customer_id \n"
                        + "   and cds.active = 'Y' \n"
                        + "   and cds.day_id = r.drivingday_id    and dss.routestop_id = rs.routestop_id    and dss.customer_id=rs.customer_id    and dss.deliveryscheme_id = cds.deliveryscheme_id    and dss.day_id = r.drivingday_id "
                        : " ");

        return sqlStatement;

    }

    /**
     * True when a matching route stop exists; with dateActive, it must be active on that date or
     * start after it. Example: for day 50, a stop from day 40 to day 60, or one starting on day
     * 70, matches; one ending on day 50 does not.
     */
    @Override
    public boolean checkIfExistsRouteStop(int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try {
            // The date condition adds three placeholders, all bound with dateActive after the
            // filters.
            String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno)
                    + (dateActive != null ? " and  ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ?)) " : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if (stopNumber > -1) {
                stmt.setInt(idx++, stopNumber);
            }
            if (routeID > -1) {
                stmt.setLong(idx++, routeID);
            }
            if (customerID > -1) {
                stmt.setLong(idx++, customerID);
            }
            if (dayno > -1) {
                stmt.setInt(idx++, dayno);
            }
            if (dateActive != null) {
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                existsRS = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existsRS;
    }

    /**
     * Like checkIfExistsRouteStop, but a given date must lie inside the period; stops that start
     * later do not count.
     */
    @Override
    public boolean checkIfExistsActiveRouteStop(int stopNumber, Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException {
        Connection con = obvatia.dal.Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno)
                    + (dateActive != null ? " and  ((rs.dateactive <= ? and rs.dateinactive > ?)) " : "");

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if (stopNumber > -1) {
                stmt.setInt(idx++, stopNumber);
            }
            if (routeID > -1) {
                stmt.setLong(idx++, routeID);
            }
            if (customerID > -1) {
                stmt.setLong(idx++, customerID);
            }
            if (dayno > -1) {
                stmt.setInt(idx++, dayno);
            }
            if (dateActive != null) {
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

//<editor-fold defaultstate="collapsed" desc="Customer inactive">
    @Override
    public void inactivateRouteStop(long routeStopID) throws ServerArchipelException {
        // Ends the route stop today.
        inactivateRouteStop(routeStopID, null);
    }



    /**
     * Sets the inactive date and audit columns of one route stop. A given date is written when
     * compareSQLDates against today does not return 1; a null date, or one for which it returns 1,
     * writes today instead. Errors are only logged.
     */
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
            ExceptionHandlerServer.handleWithLogOnly(ex, "");        
        }finally{
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }
    
    /**
     * Returns the route with the lowest route id on which the customer has a route stop active on
     * endDate, with its route number; null when there is none.
     */
    @Override
    public Route getMinRouteForCustomer(long customerID, java.sql.Date endDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {        
                         
          // ORDER BY 1 sorts by route id, so the smallest id wins, not the smallest route number.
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
    
    /**
     * Returns all route stops on the route with this stop number, in any period, limited to stops
     * at the delivery point or without one when a point is given; null on error.
     */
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
   
    /**
     * Writes the travel and service minutes of one route stop directly, with the session user and
     * the current time as audit values.
     */
    @Override
    public void updateTravelAndServiceMinutes(long routeStopID, int travelMinutes, int serviceMinutes) 
        throws ServerArchipelException {
        
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
                     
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

    /**
     * Returns the customer's delivery schemes per day, each with the linked route stops that are
     * active today or start later. Rows come ordered by scheme and day, and consecutive rows of
     * the same scheme and day are merged into one entry. Caching of the listed classes is switched
     * on for the call and off again in the finally block.
     */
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

            sqlStatement += " order by A.DELIVERYSCHEME_ID, A.DAY_ID ";

          stmt = con.prepareStatement(sqlStatement);
          int idx = 1;

          // Placeholders: the session language for the description sub-select, today three times
          // for the route stop period test, then the customer.
          stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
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

                
              // A scheme without a linked route stop still yields a RouteStop built from NULL
              // columns, with id 0.
              rstop = new RouteStop(rs.getLong(idx++));        
              rstop.setStopNumber(rs.getInt(idx++));
              rstop.setActiveDate(rs.getDate(idx++));
              rstop.setInactiveDate(rs.getDate(idx++));
              long deliveryPoint = rs.getLong(idx++);
              if (rs.wasNull())
                rstop.setDeliveryPoint(null);
              else
                rstop.setDeliveryPoint(new DeliveryPoint(deliveryPoint));
           
              // The stop is attached to the day only when it is active today or starts later;
              // setRouteStops replaces the day's list with a new one-element list.
              if (
                (ABSDateUtils.compareSQLDates(rstop.getActiveDate(), currentDate) <= 0 &&
                 ABSDateUtils.compareSQLDates(currentDate, rstop.getInactiveDate()) <= 0)
                || ABSDateUtils.compareSQLDates(currentDate, rstop.getActiveDate()) < 0) {
                customerdeliveryscheme.getDay().setRouteStops(new ArrayList());
                customerdeliveryscheme.getDay().getRouteStops().add(rstop);
              }

              customerdeliveryscheme.addRoute(rstop);
                          
            // Rows with the same scheme and day as the previous row are merged into the last entry
            // of the list. Example: rows (scheme 7, day 2, stop A), (7, 2, B) and (7, 3, C) give
            // two entries, the first listing A and B.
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
                // Caching is stopped even when the query failed.
                Transaction.stopCachingForObjects(toCacheObjectsList);
                DbUtils.close(rs, stmt);            
            }catch(Exception e){ 
                ExceptionHandlerServer.handle(e);
            }
        }
        
        return al;
    }

    /**
     * Moves route stops that have not ended from one contact person to its replacement; stops that
     * have ended keep the old contact.
     */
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

    /**
     * Calls the database procedure for an online route change with 19 parameters: 16 inputs, two
     * outputs for the error text and number, and the session user. The error text from output 17
     * is returned under key 16, and the error number from output 18 under key 17. SQL errors are
     * thrown to the caller.
     */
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
            stmt = conn.prepareCall("{call PACK_ROUTETRANSACTION.ONLINEROUTECHANGE(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)}");                    
                
            int idx = 1;
            
            stmt.setDate(idx++, startDate);        
            stmt.setDate(idx++, oldStartDate);
            stmt.setLong(idx++, customerNumber);
            stmt.setString(idx++, deliveryPointCode);
            // Position 5 is the plant code of the session's business unit; position 15 is always
            // an empty string.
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
            stmt.setString(idx++, "");
            stmt.setInt(idx++, sortSequence);
            //the received error message               
            stmt.registerOutParameter(idx++,java.sql.Types.VARCHAR);
            //the received error number               
            stmt.registerOutParameter(idx++,java.sql.Types.INTEGER);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); 
            
            // After execution, the outputs are read by their parameter positions 17 and 18.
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
    
    /**
     * Returns every route stop of the route, in any period, with the fields needed to create route
     * controls: dates, type, number, fee, instruction window and text, delivery point and contact
     * person when their id is positive, and the customer's active flag and inactive date. Null on
     * error.
     */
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
                // Ids of 0 or less leave the delivery point and the contact person unset.
                if (id > 0) 
                  routeStop.setDeliveryPoint(new DeliveryPoint(id));
                
                id = rs.getLong(idx++);
                if (id > 0)
                  routeStop.setContactPerson(new ContactPerson(id));
                
                cust.setActive("Y".equals(rs.getString(idx++)));
                cust.setDateInactive(rs.getDate(idx++));
                
                routeStop.setCustomer(cust);              
                routeStop.setSortSequence(rs.getShort(idx++));
                
                 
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

    /**
     * Finds a free sort sequence on the route among stops that have not ended or ended no more
     * than ssDeliverySortSequenceUsage days ago. The first part pairs each sequence, plus a -1
     * sentinel, with the next one and yields value+1 wherever the next value is not consecutive;
     * the second part yields max+1. Example: sequences 1, 2 and 5 give the candidates 0 (after
     * -1), 3 and 6. The first value of the first row is returned, or 0 when there is no row or on
     * error.
     */
    @Override
    public short getFirstUniqueSequence(long routeID, int ssDeliverySortSequenceUsage) throws ServerArchipelException {
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      
      try{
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
        
        // The route and the day window are bound once for each part of the UNION.
        stmt.setLong(1, routeID);
        stmt.setInt(2, ssDeliverySortSequenceUsage);
        stmt.setLong(3, routeID);
        stmt.setInt(4, ssDeliverySortSequenceUsage);
        
        rs = stmt.executeQuery();
        
        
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


    /**
     * Returns Stop objects for maps, built from the route stops that match the criteria, with
     * customer, visit address and delivery point details. ONLYACTIVE is taken out of the criteria
     * and turned into a clause for today's date that is bound first, as in getCollection.
     */
    @Override
    public ArrayList<Stop> getCollectionForMaps(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Stop> al = new ArrayList<>();
        try {
            String sqlStatement = "select A.STOPNUMBER,\n" + "       B.CUSTOMER_ID,\n" + "       B.CUSTOMERNUMBER,\n"
                + "       B.NAME,\n" + "       B.VISITADDRESS_ID,\n" + "       DP.DELIVERYPOINT_ID,\n"
                + "       DP.DESCRIPTION,\n" + "       DP.GPSLATITUDE,\n" + "       DP.GPSLONGITUDE,\n"
                + "       DP.DELIVERYADDRESS_ID\n" + "  from ROUTESTOP A\n"
                + "  left outer join(DELIVERYPOINT DP\n" + "  left outer join ADDRESS D\n"
                + "    on DP.DELIVERYADDRESS_ID = D.ADDRESS_ID) on A.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\n"
                + "  join CUSTOMER B\n" + "    on A.CUSTOMER_ID = B.CUSTOMER_ID\n" + "  join ADDRESS C\n"
                + "    on B.VISITADDRESS_ID = C.ADDRESS_ID\n" + "   where 0=0 \n";

            boolean onlyActive = false;
            SelectionCriteria.ConditionObject co = sc.getConditionForField("ONLYACTIVE");
            if (co != null) {
                onlyActive = (Boolean) co.value;
                sc.removeCondition(co);
            }
            if (onlyActive) {
                sqlStatement = sqlStatement.concat(getDBColumnByProperty("ONLYACTIVE"));
            }
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            if (onlyActive) {
                stmt.setDate(index++, new Date(System.currentTimeMillis()));
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(bindRsForMaps(rs));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Maps one row: the stop number and customer, the visit address loaded in full when present,
     * and for a delivery point its description, GPS coordinates, its delivery address loaded in
     * full, and all opening hours. Column 10, the delivery address id, is the last column and is
     * read without advancing the index; without a delivery point, columns 7 to 10 are not read.
     */
    private Stop bindRsForMaps(ResultSet rs) throws SQLException, ServerArchipelException {
        int index = 1;
        Stop stop = new Stop();
        stop.setStopNumber(rs.getInt(index++));
        stop.setCustomer(new Customer(rs.getLong(index++)));
        stop.getCustomer().setNumber(rs.getLong(index++));
        stop.getCustomer().setName(rs.getString(index++));
        // -- Visit
        long id = rs.getLong(index++);
        if (!rs.wasNull()) {
            stop.getCustomer().setVisitAddress(new Address(id));
        }
        if (stop.getCustomer().getVisitAddress() != null) {
            genericLoad(stop.getCustomer().getVisitAddress());
        }
        // -- Delivery Point
        id = rs.getLong(index++);
        if (!rs.wasNull()) {
            stop.setDeliveryPoint(new DeliveryPoint(id));
            stop.getDeliveryPoint().setDescription(rs.getString(index++));
            stop.getDeliveryPoint().setGpsLatitude(rs.getString(index++));
            stop.getDeliveryPoint().setGpsLongitude(rs.getString(index++));
            id = rs.getLong(index);
            if (!rs.wasNull()) {
                stop.getDeliveryPoint().setDeliveryAddress(new Address(id));
            }
            if (stop.getDeliveryPoint().getDeliveryAddress() != null) {
                genericLoad(stop.getDeliveryPoint().getDeliveryAddress());
            }
            stop.getDeliveryPoint().setOpeningHours(
                genericLoadAll(stop.getDeliveryPoint().getID(), DeliveryPointOpeningHour.class));
        }
        return stop;
    }

    /**
     * Lists what a route control must deliver for a processing business unit, in three UNION ALL
     * parts. The first gives existing stops of status 0 or 3 linked to a route stop. The second
     * gives active route stops of type 4 without a stop on this route control but with unprocessed
     * positive delivery variations due by the driving date, with stop id -1. The third gives stops
     * of status 0 or 3 without a route stop, one per customer through its first stop id, when no
     * linked stop exists at the same delivery point and variations are due, with route stop id -1.
     */
    @Override
    public ArrayList<RouteStop> getRouteStopsAtCustomersToDeliver(RouteControl routeControl,
                                long processingBusinessUnitID, boolean sortAsc, boolean filterOnInternalBu)
                                throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<RouteStop> al = new ArrayList<>();
        // With filterOnInternalBu, each activity condition also requires the session's business
        // unit as internal processing unit and adds a placeholder, which the binding below adds
        // three times.
        String sqlBusinessUnitConditions = "and CA.PROCESSBUSINESSUNIT_ID = ? "
                                           + (filterOnInternalBu ? " and CA.INTERNALPROCESSINGBU_ID = ? " : "");
        try {
            /* @formatter:off */
            String sqlStatement = 
                "select ROUTESTOP.ROUTESTOP_ID, STOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, STOP.CUSTOMER_LINK_ID, ROUTESTOP.STOPTYPE, STOP.STOP_ID, "
                + getGenericTableFields(false, Customer.class) + 
                " from STOP, ROUTESTOP, CUSTOMER C  where STOP.ROUTECONTROL_ID = ? and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and STOP.STATUS in (?, ?) "
                + "and C.ACTIVE = 'Y' and exists "
                + "(select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID "+sqlBusinessUnitConditions+") "
                + "union all "
                + "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE, -1, "
                + getGenericTableFields(false, Customer.class) +
                " from ROUTESTOP, ROUTECONTROL, CUSTOMER C where ROUTECONTROL.ROUTECONTROL_ID = ? and ROUTESTOP.ROUTE_ID = ROUTECONTROL.ROUTE_ID and ROUTESTOP.STOPTYPE = ? "
                + "and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and ROUTESTOP.DATEACTIVE <= ROUTECONTROL.DRIVINGDATE "
                +"and ROUTESTOP.DATEINACTIVE > ROUTECONTROL.DRIVINGDATE and C.ACTIVE = 'Y' and exists "
                + "(select 1 from CUSTOMERACTIVITIES CA  where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID "+sqlBusinessUnitConditions+") " 
                + "and not exists (select 1 from STOP  where STOP.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and STOP.ROUTESTOP_ID = ROUTESTOP.ROUTESTOP_ID) "
                + "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID " 
                + "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID "
                + "and nvl(ROUTESTOP.DELIVERYPOINT_ID, DISTRIBUTIONPOINT.DELIVERYPOINT_ID) = DISTRIBUTIONPOINT.DELIVERYPOINT_ID "
                + "and DELIVERYVARIATIONS.PROCESSED = 'N' and DELIVERYVARIATIONS.AMOUNT > 0  " 
                + "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) "
                + "union all "
                + "select distinct -1, min(STOP.STOPNUMBER) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), "
                + "null,"
                + "min(STOP.CUSTOMER_LINK_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID), 1,  "
                + "min(STOP.STOP_ID) KEEP(DENSE_RANK first order by STOP.STOP_ID) OVER(partition by STOP.CUSTOMER_LINK_ID)," 
                + getGenericTableFields(false, Customer.class) +
                " from STOP, ROUTECONTROL, CUSTOMER C  where ROUTECONTROL.ROUTECONTROL_ID = ? and ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID and STOP.STATUS in (?,?) "
                + "and STOP.ROUTESTOP_ID is null and STOP.CUSTOMER_LINK_ID = C.CUSTOMER_ID and C.ACTIVE = 'Y' "
                + " and exists (select 1 " 
                + " from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = STOP.CUSTOMER_LINK_ID "+sqlBusinessUnitConditions+") "
                + "and not exists (select 1 from STOP ST where ST.ROUTECONTROL_ID = ROUTECONTROL.ROUTECONTROL_ID and ST.CUSTOMER_LINK_ID = STOP.CUSTOMER_LINK_ID "
                + "and ST.ROUTESTOP_ID is not null and nvl(ST.DELIVERYPOINT_ID , 0) = nvl(STOP.DELIVERYPOINT_ID, 0) and ST.STATUS in (?, ?)) "
                + "and exists (select 1 from DELIVERYVARIATIONS, DISTRIBUTIONPOINT, DEPARTMENT where DEPARTMENT.CUSTOMER_ID = C.CUSTOMER_ID "
                + "and DEPARTMENT.DEPARTMENT_ID = DISTRIBUTIONPOINT.DEPARTMENT_ID and DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID = DELIVERYVARIATIONS.DISTRIBUTIONPOINT_ID "
                + "and (DISTRIBUTIONPOINT.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID or STOP.DELIVERYPOINT_ID is null) and DELIVERYVARIATIONS.PROCESSED = 'N' "
                + "and DELIVERYVARIATIONS.DELIVERYDATE <= ROUTECONTROL.DRIVINGDATE) "
                + "order by 2 "+(sortAsc ? "ASC" : "DESC");
            /* @formatter:on */
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 4);
            stmt.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setLong(index++, routeControl.getID());
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            stmt.setLong(index++, processingBusinessUnitID);
            if (filterOnInternalBu) {
                stmt.setLong(index++, this.getSession().getCurrentBusinessUnit().getID());
            }
            stmt.setInt(index++, 0);
            stmt.setInt(index++, 3);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                RouteStop routeStop = new RouteStop(rs.getLong(index++));
                routeStop.setStopNumber(rs.getInt(index++));
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(id));
                }
                routeStop.setCustomer(new Customer(rs.getLong(index++)));
                routeStop.setStopType(rs.getInt(index++));
                routeStop.setStopID(rs.getLong(index++));
                pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);
                if (routeStop.getID() != -1 && routeStop.getStopID() == -1) {
                    Stop stop =
                        Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(routeStop.getCustomer(),
                            routeControl, routeStop, routeControl.getDrivingDate(), false, true, false);
                    if (stop != null) {
                        routeStop.setStopID(stop.getID());
                    }
                    logger.debug((stop != null ? " created stop " + stop.getID() : "cannot create stop") + " for routeStopID "
                                 + routeStop.getID());
                }
                al.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public List<RouteStop> getRouteStopForLabels(List<Long> customerIDList, List<Long> deliveryPointIDList)
        throws ServerArchipelException {
        List<RouteStop> routeStopList = new ArrayList<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement =
            "with RSINFO as\n"
                + "(select RS.ROUTESTOP_ID, RS.CUSTOMER_ID, RS.DELIVERYPOINT_ID, RS.STOPNUMBER, RS.SORTSEQUENCE,\n"
                + "R.ROUTENUMBER, R.DRIVINGDAY_ID,  R.CODEONLABEL,\n"
                + "rank() over(partition by RS.CUSTOMER_ID order by DECODE(RS.DELIVERYPOINT_ID, null, 0, 1) desc,"
                + "(TRUNC(RS.DATEACTIVE) - sysdate), R.DRIVINGDAY_ID) R\n"
                + "from ROUTESTOP RS join ROUTE R on RS.ROUTE_ID = R.ROUTE_ID\n" + "where "
                + prepareConditionsForSqlInSplitted("RS.CUSTOMER_ID", customerIDList.size()) + "\n"
                + (deliveryPointIDList != null
                    ? "and "
                        + prepareConditionsForSqlInSplitted("NVL(RS.DELIVERYPOINT_ID, 0)", deliveryPointIDList.size() + 1)
                        + ")\n"
                    : ")\n")
                + "select RSINFO.CUSTOMER_ID, RSINFO.DELIVERYPOINT_ID, RSINFO.STOPNUMBER, RSINFO.SORTSEQUENCE, RSINFO.ROUTENUMBER, RSINFO.DRIVINGDAY_ID, RSINFO.CODEONLABEL\n"
                + "from RSINFO\n" + "where RSINFO.R = 1";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (Long custID : customerIDList) {
                stmt.setLong(idx++, custID);
            }
            if (deliveryPointIDList != null) {
                stmt.setLong(idx++, 0);
                for (Long dpID : deliveryPointIDList) {
                    stmt.setLong(idx++, dpID);
                }
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                RouteStop routeStop = new RouteStop();
                routeStop.setCustomer(new Customer(rs.getLong(idx++)));
                long delPointID = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    routeStop.setDeliveryPoint(new DeliveryPoint(delPointID));
                }
                routeStop.setStopNumber(rs.getInt(idx++));
                routeStop.setSortSequence(rs.getShort(idx++));
                routeStop.setRoute(new Route());
                routeStop.getRoute().setRouteNumber(rs.getInt(idx++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                routeStop.getRoute().setCodeOnLabel(rs.getString(idx));
                routeStopList.add(routeStop);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeStopList;
    }

    @Override
    public Route getCustomerRoute(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route route = null;
        try {
            String sqlStatement = "select RS.ROUTE_ID\r\n" + "  from ROUTESTOP RS\r\n" + "  join ROUTE R\r\n"
                + "    on RS.ROUTE_ID = R.ROUTE_ID\r\n" + " where R.ACTIVE = 'Y'\r\n"
                + "   and RS.DATEINACTIVE >= ?\r\n" + "   and RS.CUSTOMER_ID = ?\r\n"
                + " order by RS.DATEACTIVE asc";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, new Date(System.currentTimeMillis()));
            stmt.setLong(idx, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                route = new Route(rs.getLong(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return route;
    }

    @Override
    public int getNumberOfPrintedSoilTicketsForStop(long stopID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "select R.SOILTICKETS\n" + "from ROUTESTOP R join STOP S on R.ROUTESTOP_ID = S.ROUTESTOP_ID\n"
                    + "where S.STOP_ID = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stopID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    @Override
    public Map<Long, PlantDepotDTO> getPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds)
        throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(invoiceHeaderIds)) {
            return new HashMap<>();
        }
        Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap = new HashMap<>();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIds, true);
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
            }
            Set<Long> invoiceHeaderIdsWithActiveRS = plantDepotByInvoiceHeaderIdMap.keySet();
            List<Long> invoiceHeaderIdsWithNoActiveRS =
                invoiceHeaderIds.stream().filter(ih -> !invoiceHeaderIdsWithActiveRS.contains(ih)).collect(Collectors.toList());

            //execute the query again for the invoice headers that have no active route stop
            if (ABSCollectionsUtils.isNotEmpty(invoiceHeaderIdsWithNoActiveRS)) {
                DbUtils.close(rs, stmt);
                sqlStatement = getSqlPlantDepotDTOByInvoiceHeaderList(invoiceHeaderIdsWithNoActiveRS, false);
                stmt = con.prepareStatement(sqlStatement);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    getPlantDepotDTOFromResultSet(plantDepotByInvoiceHeaderIdMap, rs);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return plantDepotByInvoiceHeaderIdMap;
    }

    private static void getPlantDepotDTOFromResultSet(Map<Long, PlantDepotDTO> plantDepotByInvoiceHeaderIdMap, ResultSet rs)
        throws SQLException, ServerArchipelException {
        int index = 1;
        long ihId = rs.getLong(index++);
        Plant plant = new Plant(rs.getLong(index++));
        plant.setCode(rs.getString(index++));
        plant.setAddress(new Address(rs.getLong(index++)));
        Language language = new Language(rs.getLong(index++));
        plant.setLanguage(language);
        language.setCode(rs.getString(index++));
        Country country = new Country(rs.getLong(index++));
        plant.setCountry(country);
        country.setDescription(rs.getString(index++));
        Depot depot = null;
        long depotId = rs.getLong(index++);
        if (!rs.wasNull()) {
            depot = new Depot(depotId);
            depot.setCode(rs.getString(index++));
            depot.setDescription(rs.getString(index++));
            depot.setAddress(new Address(rs.getLong(index)));
        }
        plantDepotByInvoiceHeaderIdMap.put(ihId, new PlantDepotDTO(plant, depot));
    }



	private static String getSqlPlantDepotDTOByInvoiceHeaderList(List<Long> invoiceHeaderIds, boolean isActive) {
		return "select IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION, "
				+ "       R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID, "
				+ "       max(RS.DATEACTIVE)   from ROUTESTOP RS"
				+ "   join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID"
				+ "   join INVOICEHEADER IH on IH.DELTOCUSTOMER_LINK_ID = RS.CUSTOMER_ID"
				+ "   left join DEPOT D on D.DEPOT_ID = R.DEPOT_ID"
				+ "   join PLANT P on P.PLANT_ID = R.PLANT_ID"
				+ "   join COUNTRY C on C.COUNTRY_ID = P.COUNTRY_ID"
				+ "   join LANGUAGES L on L.LANGUAGE_ID = P.LANGUAGE_ID  where "
				+ prepareConditionsForSqlInSplitted("IH.INVOICEHEADER_ID", invoiceHeaderIds,
						invoiceHeaderIds.size())
				+ (isActive ? " and RS.DATEACTIVE <= sysdate and RS.DATEINACTIVE > sysdate " : "")
				+ "   group by IH.INVOICEHEADER_ID, R.PLANT_ID, P.CODE, P.ADDRESS_ID, P.LANGUAGE_ID, L.CODE, P.COUNTRY_ID, C.DESCRIPTION, "
				+ "       R.DEPOT_ID, D.CODE, D.DESCRIPTION, D.ADDRESS_ID";
	}

	@Override
	public void updateStopNumberForFutureRouteControls(final long routeStopID,
			final long stopID, final Date drivingDate, final long newStopNumber)
			throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update (select S.*\r\n"
					+ "          from STOP S\r\n"
					+ "         inner join ROUTECONTROL RC\r\n"
					+ "            on S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
					+ "         where S.ROUTESTOP_ID = ?\r\n"
					+ "           and RC.ROUTE_ID =\r\n"
					+ "               (select ROUTECONTROL.ROUTE_ID\r\n"
					+ "                  from ROUTECONTROL\r\n"
					+ "                 inner join STOP\r\n"
					+ "                    on ROUTECONTROL.ROUTECONTROL_ID = STOP.ROUTECONTROL_ID\r\n"
					+ "                   and STOP.STOP_ID = ?)\r\n"
					+ "           and RC.DRIVINGDATE > ?) ST\r\n"
					+ "\t\tset ST.STOPNUMBER = ?, \r\n"
					+ "\t\t\t\tST.SYSTEMUSER_ID = ?,\r\n"
					+ "\t\t\t\tST.TIMESTAMP = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeStopID);
			stmt.setLong(index++, stopID);
			stmt.setDate(index++, drivingDate);
			stmt.setLong(index++, newStopNumber);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
