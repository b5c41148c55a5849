package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSSystemUtils;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	@Override
	public void checkRouteControlAlreadyCreatedAndLoadInfo(RouteControl routeControl)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlString = "select RC.ROUTECONTROL_ID, "
							+ "\t\t\t RC.INVOICESGENERATED, "
							+ "\t\t\t RC.PACKINGSTATUS "
							+ "\tfrom ROUTECONTROL RC "
							+ " where RC.ROUTE_ID = ? "
							+ "   and RC.DRIVINGDATE = ? ";
		try {
			stmt = con.prepareStatement(sqlString);
			int idx = 1;
			stmt.setLong(idx++, routeControl.getRoute().getID());
			stmt.setDate(idx, routeControl.getDrivingDate());
	
			rs = stmt.executeQuery();
			// If no row exists for route and driving date, routeControl is left unchanged, so
			// callers can tell a new entry by its unset ID.
			if (rs.next()) {
				routeControl.setID(rs.getLong(1));
				routeControl.setInvoicesGenStatus(rs.getInt(2));
				routeControl.setPackingstatus(rs.getInt(3));
			}
		} catch (Exception exc) {
			ExceptionHandlerServer.handle(exc);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	@Override
	public Employee getDriverEmployeeFromRouteControl(long routeTransactionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee driver = null;

		try {
			String sqlStatement = "select EMP.EMPLOYEE_ID, EMP.EMPLOYEENUMBER, EMP.NAME "
								+ " from ROUTECONTROL RC "
								+ " join ROUTETRANSACTION RT "
								+ "   on RT.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
								+ " join EMPLOYEE EMP "
								+ "   on EMP.EMPLOYEENUMBER = RC.DRIVERNUMBER"
								+ " where RT.ROUTETRANSACTION_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeTransactionID);
			rs = stmt.executeQuery();
			int idx = 1;
			// Returns null when the transaction has no route control or no employee with the
			// driver number; only the first match is read.
			if (rs.next()) {
				driver = new Employee(rs.getLong(idx++));
				driver.setEmployeeNumber(rs.getLong(idx++));
				driver.setName(rs.getString(idx));
			}
		} catch (Exception exc) {
			ExceptionHandlerServer.handle(exc);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return driver;
	}
	
	@Override
	public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin)
			throws ServerArchipelException {
		// A null or empty ID list returns before any SQL is built, so no update is issued with an
		// empty condition.
		if (ABSSystemUtils.isEmpty(routeControlIDs))
			return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// status and origin are only updated when a valid value is passed
			String sqlStatement = "update ROUTECONTROL "
					+ "                  set " +  (settlementStatus > 0 ? "SETTLEMENTSTATUS = ?, " : " ") 
					+ "                       " + (settlementOrigin >= 0 ? "SETTLEMENTORIGIN = ?, " : " ") 
													+ "                       SYSTEMUSER_ID = ?, "
													+ "                       TIMESTAMP = ? "
													+ "                 where " + prepareConditionsForSqlInSplitted("ROUTECONTROL_ID", routeControlIDs.size());

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			if (settlementStatus > 0)
				stmt.setLong(idx++, settlementStatus);
			if (settlementOrigin >= 0)
				stmt.setInt(idx++, settlementOrigin);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			// IDs are bound in list order after SYSTEMUSER_ID and TIMESTAMP, matching the
			// placeholders produced for routeControlIDs.size() entries.
			for (Long rcID : routeControlIDs)
				stmt.setLong(idx++, rcID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}

	}

	@Override
	public RouteControl getRouteControlForNextWeek(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// same route, original driving date seven days later, in the current plant
			String sqlStatement = "select RC.ROUTECONTROL_ID "
					+ " from ROUTECONTROL RC"
					+ " where (RC.ROUTE_ID, RC.ORIGINALDRIVINGDATE) in "
					+ "      (select RC2.ROUTE_ID, RC2.ORIGINALDRIVINGDATE + 7 "
					+ "         from ROUTECONTROL RC2"
					+ "         where RC2.ROUTECONTROL_ID = ?)"
					+ "   and RC.PLANT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, routeControlID);
			stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
			rs = stmt.executeQuery();
			// Only the first matching row is used; with several matches in the plant the choice
			// depends on database row order.
			if (!rs.next())
				return null;

			return new RouteControl(rs.getLong(1));

		} catch (Exception exc) {
			ExceptionHandlerServer.handle(exc);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;

	}
}
