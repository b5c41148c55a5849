package obvatia.dal.billing;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDRouteExtraInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	private IPDRouteControlExtraInfo pdRouteControlExtraInfo;
	private IPDRouteExtraInfo pdRouteExtraInfo;

	@Override
	public List<RouteControl> getImportedRouteControls(final SelectionCriteria sc) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RouteControl> al = null;
		boolean showPendingOnly = false;
		// With no business unit or plant on the session the filter becomes A.PLANT_ID = -1, so the
		// query returns no rows rather than all plants.
		long plantID = -1;
		if ((getSession().getCurrentBusinessUnit() != null) && (getSession().getCurrentBusinessUnit().getPlant() != null)) {
			plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		}

		try {		
			// Only imported route controls are listed (Pocketpcstatus = 2). The plant id is
			// concatenated as a long, not bound, so the placeholder count stays at one.
			String sqlStatement = "SELECT A.ROUTECONTROL_ID,\n       A.ROUTE_ID,\n       A.DRIVINGDATE,\n       R.ROUTENUMBER,\n       R.DESCRIPTION,\n       DAY.DAYNUMBER, DAY_DESC.Description,\n       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n      \n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id\n            and rat.status not in (2, 4)) totalPending                  \n       \n  FROM ROUTECONTROL A, \n  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n ,DAY, DISTRICT DI, DISTRICTPLANT DP\n WHERE A.ROUTE_ID = R.ROUTE_ID\n   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n   AND DP.Plant_Id = R.Plant_Id\n   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plantID;

			if (sc != null) {
				// showPendingOnly is not a table column; it is taken out of the criteria before
				// getSQLWhere runs so it never reaches the generated WHERE clause. Note this
				// mutates the caller's SelectionCriteria.
				final SelectionCriteria.ConditionObject co = sc.getConditionForField("showPendingOnly");
				if (co != null) {
					// The condition value is unboxed as a Boolean; a non-Boolean value throws
					// ClassCastException, and a null value throws NullPointerException, both
					// ending in the handler below.
					showPendingOnly = (Boolean)co.value;
					sc.removeCondition(co);
				}
			}
			// keep only route controls that still have pending transactions
			if (showPendingOnly) {
				sqlStatement += " AND (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n          where rat.routecontrol_id = A.Routecontrol_Id and rat.status not in (2, 4)) > 0 \n ";
			}
			int idx = 1;
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// The only placeholder in the base query is DAY_DESC.LANGUAGE_ID, so the language goes
			// to index 1 and any criteria variables are bound from index 2 onward.
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				// doBindVariables receives idx already past the language parameter, so criteria
				// placeholders start at 2.
				doBindVariables(idx, stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<RouteControl>();
			RouteControl routecontrol = null;
			while (rs.next()) {
				// Column positions restart at 1 for every row and must follow the SELECT list
				// order exactly; inserting a column in the query means shifting every read after
				// it.
				idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
				id = rs.getLong(idx++);
				// Depot id, code and description are three consecutive columns from a left outer
				// join. When the route has no depot the id reads as 0 and wasNull is true, so the
				// code and description columns are skipped by advancing idx by two; without that
				// skip every later column would be read at the wrong index.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					// Keeps idx aligned after a null depot id: one column was read, two remain
					// unread.
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				// Same pattern for the driver from the EMPLOYEE outer join: id, employee number
				// and name occupy three columns, and a missing driver still has to consume all
				// three so the pending counts line up.
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					// Keeps idx aligned after a null driver id before the six pending-count
					// columns.
					idx += 2;
				}

				// The six counts come from the correlated subqueries in select order: transaction
				// types 1 to 5, then the total over all types. Statuses 2 and 4 are excluded from
				// every count, so totalPending equals the sum of the five only when no other
				// transaction type exists.
				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));

				// ArrayList.add always returns true, so the loop ends only when the result set is
				// exhausted.
				if (!al.add(routecontrol)) {
					break;
				}
			}
		} catch (Exception e) {
			// On any failure the handler decides what is thrown; if it returns normally, al may
			// still be null or hold only the rows read so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			// close only the result set and statement, not the connection
			DbUtils.close(rs, stmt);
		}
		// Returns an empty list when nothing matches, but null if the failure happened before the
		// list was created.
		return al;
	}

	@Override
	public RouteControl loadRouteControlMinInfo(long routeControlID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		try {
			// Loads a single route control with its route basics, plant and packing data, without
			// the depot, driver or pending counts of the imported queries.
			String sqlStatement = "select A.ROUTECONTROL_ID,\r\n" + 
					"       A.ROUTE_ID,\r\n" + 
					"       A.DRIVINGDATE,\r\n" + 
					"       A.ORIGINALDRIVINGDATE,\r\n" + 
					"       R.ROUTENUMBER,\r\n" + 
					"       A.PLANT_ID,\r\n" + 
					"       R.DESCRIPTION,\r\n" + 
					"       A.PACKINGSTATUS,\r\n" + 
					"       A.BULKPUTUPFIRSTTIMESTAMP,\r\n" + 
					"       R.DAYSBEFORETOGENERATEGARMDELN\r\n" + 
					"  from ROUTECONTROL A, ROUTE R\r\n" + 
					" where A.ROUTE_ID = R.ROUTE_ID\r\n" + 
					"   and A.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			int idx = 1;
			if (rs.next()){
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				long id2 = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id2));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.setOriginalDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.setPlant(new Plant(rs.getLong(idx++)));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.setPackingstatus(rs.getInt(idx++));
				routecontrol.setBulkPutUpFirstTimestamp(rs.getTimestamp(idx++));
				// Last column, so idx is not incremented.
				routecontrol.getRoute().setDaysBeforeToGenerateGarmDelN(rs.getInt(idx));
				// The route assistant transactions are loaded in a further query once the main row
				// is read; when no row matches, routecontrol stays null and nothing further is
				// loaded.
				routecontrol.setRouteAssistantTransaction(genericLoadAll(routecontrol.getID(), RouteAssistantTransaction.class));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Attaches extra info keyed by the route control id. On any failure the extra info is reset to
	 * null and the error is only logged, so callers must handle a missing extra-info object.
	 */
	private void fillRCExtraInfo(RouteControl routeControl) {		
		try{
			routeControl.setRouteControlExtraInfo(new RouteControlExtraInfo(routeControl.getID()));
			genericLoad(routeControl.getRouteControlExtraInfo(), false, RouteControlExtraInfo.class);
			if(hasCombinedRouteLogistics()) {
				// Main route control and route extra info are only resolved when combined route
				// logistics is enabled; route extra info is kept if already set.
				routeControl.getRouteControlExtraInfo().setMainRouteControl(pdRouteControlExtraInfo.getMainRouteControl(routeControl.getID()));
				if (routeControl.getRouteExtraInfo() == null)
					routeControl.setRouteExtraInfo(pdRouteExtraInfo.getRouteExtraInfo(routeControl.getRoute().getID()));
			}
		} catch (Exception e) {
			routeControl.setRouteControlExtraInfo(null);
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}		
	}

	@Override
	public RouteControl getImportedRouteControlInfo(long routeControlID) throws ServerArchipelException {

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		RouteControl routecontrol = null;
		// Same plant fallback as the list query: -1 yields no row when the session has no plant.
		long plantID = -1;
		if ((getSession().getCurrentBusinessUnit() != null) && (getSession().getCurrentBusinessUnit().getPlant() != null)) {
			plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		}

		try {
			// The statement embeds both ids as numeric literals; only the language id is bound, at
			// index 1.
			String sqlStatement = getStatementForImportedRouteControlInfo(routeControlID, plantID);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			// At most one row is expected for one route control id; null is returned when it is
			// not imported, belongs to another plant, or does not exist.
			if (rs.next()) {
				// Column layout matches getImportedRouteControls, including the two-column skips
				// for a missing depot or driver.
				int idx = 1;
				long id = rs.getLong(idx++);
				routecontrol = new RouteControl(id);
				id = rs.getLong(idx++);
				routecontrol.setRoute(new Route(id));
				routecontrol.setDrivingDate(rs.getDate(idx++));
				routecontrol.getRoute().setRouteNumber(rs.getInt(idx++));
				routecontrol.getRoute().setDescription(rs.getString(idx++));
				routecontrol.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
				routecontrol.getRoute().getDrivingDay().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDepot(new Depot(id));
					routecontrol.getRoute().getDepot().setCode(rs.getString(idx++));
					routecontrol.getRoute().getDepot().setDescription(rs.getString(idx++));
				} else {
					idx += 2;
				}
				routecontrol.getRoute().setDistrictPlant(new DistrictPlant(rs.getLong(idx++)));
				routecontrol.getRoute().getDistrictPlant().setCode(rs.getString(idx++));
				routecontrol.getRoute().getDistrictPlant().setDescription(rs.getString(idx++));
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					routecontrol.getRoute().setDriver(new Employee(id));
					routecontrol.getRoute().getDriver().setEmployeeNumber(rs.getLong(idx++));
					routecontrol.getRoute().getDriver().setName(rs.getString(idx++));
				} else {
					idx += 2;
				}

				routecontrol.setNewProductsPending(rs.getInt(idx++));
				routecontrol.setQuitProductsPending(rs.getInt(idx++));
				routecontrol.setModifyQuantityPending(rs.getInt(idx++));
				routecontrol.setTempStopsPending(rs.getInt(idx++));
				routecontrol.setStopChangesPending(rs.getInt(idx++));
				routecontrol.setTotalPending(rs.getInt(idx++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// close only the result set and statement, not the connection
			DbUtils.close(rs, stmt);
		}
		return routecontrol;
	}

	/**
	 * Same select list and joins as the list query, narrowed to one route control id. Both queries
	 * must change together because the readers share the column order.
	 */
	private String getStatementForImportedRouteControlInfo(long routeControlID, long plantID) {
		return "SELECT A.ROUTECONTROL_ID,\n" + 
				"       A.ROUTE_ID,\n" + 
				"       A.DRIVINGDATE,\n" + 
				"       R.ROUTENUMBER,\n" + 
				"       R.DESCRIPTION,\n" + 
				"       DAY.DAYNUMBER, DAY_DESC.Description,\n" + 
				"       DEPOT.Depot_Id, DEPOT.CODE, DEPOT.DESCRIPTION,\n" + 
				"       DI.DISTRICT_ID,DI.CODE, DI.DESCRIPTION,\n" + 
				"       EMPLOYEE.Employee_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME,\n" + 
				"      \n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 1) newProductsPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 2) quiteProductsPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 3) modifyQuantityPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 4) newTempStopsPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)and rat.transactiontype = 5) stopChangesPending,\n" + 
				"       (select count(rat.routeassistanttransaction_id)from routeassistanttransaction rat\n" + 
				"          where rat.routecontrol_id = A.Routecontrol_Id\n" + 
				"            and rat.status not in (2, 4)) totalPending                  \n" + 
				"       \n" + 
				"  FROM ROUTECONTROL A, \n" + 
				"  ROUTE R left outer join DEPOT on R.DEPOT_ID = DEPOT.DEPOT_ID \n" + 
				"          left outer join EMPLOYEE on R.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID\n" + 
				"          left outer join DAY_DESC DAY_DESC  on  R.DRIVINGDAY_ID = DAY_DESC.DAY_ID  AND DAY_DESC.LANGUAGE_ID = ? \n" + 
				" ,DAY, DISTRICT DI, DISTRICTPLANT DP\n" + 
				" WHERE A.ROUTE_ID = R.ROUTE_ID\n" + 
				"   AND R.DRIVINGDAY_ID = DAY.DAY_ID AND R.DISTRICT_ID = DI.DISTRICT_ID and DI.DISTRICT_ID = DP.DISTRICT_ID \n" + 
				"   AND DP.Plant_Id = R.Plant_Id\n" + 
				"   AND A.Pocketpcstatus = 2    AND A.PLANT_ID = " + plantID +
				"   AND A.Routecontrol_Id = " + routeControlID;
	}

}
