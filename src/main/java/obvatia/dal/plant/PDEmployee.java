/*
 * Reads employees. Full loads go through the COLUMNS list and read, which maps one row into an
 * Employee. query adds a caller's where clause to that column list and runs it through
 * GarmentJdbc. The by-id load, commission report, relief driver export and both driver lookups
 * share this mapping, while the email and name lookups select fewer columns. getRCDriver alone
 * runs on a connection passed in by the caller.
 */
package obvatia.dal.plant;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The employees of the plants (EMPLOYEE): drivers with their number, mobile device and relief driver flag. */
@Repository
public class PDEmployee extends PersistenceDelegate<Employee> implements IPDEmployee
{
	/**
	 * Column order matters: read takes the fields by position 1 to 9, so this list and read must
	 * change together.
	 */
	private static final String COLUMNS = "E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, E.SEARCHNAME, E.PLANT_ID, E.MOBILEDEVICE_ID, E.EMAIL, E.RELIEFDRIVER, E.DATEINACTIVE";

	public PDEmployee()
	{
		LOAD = "select " + COLUMNS + " from EMPLOYEE E where E.EMPLOYEE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Employee employee) throws Exception
	{
		stmt.setLong(1, employee.getID());
		try (ResultSet rs = reload(stmt, employee))
		{
			read(rs, employee);
		}
	}

	/**
	 * Sets the id too, so it serves both loadInfo and rows read into a new Employee.
	 */
	private static Employee read(ResultSet rs, Employee employee) throws SQLException
	{
		employee.setID(rs.getLong(1));
		employee.setEmployeeNumber(rs.getLong(2));
		employee.setName(rs.getString(3));
		employee.setSearchName(rs.getString(4));
		long plantID = rs.getLong(5);
		// getLong yields 0 for NULL, so any id of 0 or less leaves the plant, and likewise the
		// mobile device, unset.
		employee.setPlant(plantID > 0 ? new Plant(plantID) : null);
		long mobileDeviceID = rs.getLong(6);
		employee.setMobileDevice(mobileDeviceID > 0 ? new MobileDevice(mobileDeviceID) : null);
		employee.setEmail(rs.getString(7));
		// Only the exact value "Y" marks a relief driver; NULL or any other value reads as false.
		employee.setReliefDriver("Y".equals(rs.getString(8)));
		employee.setDateInactive(rs.getDate(9));
		return employee;
	}

	private static List<Employee> query(String where, Object... params) throws ServerArchipelException
	{
		// The where text is appended after the alias E, so it must begin with "where"; params fill
		// its placeholders in order.
		return GarmentJdbc.queryList("select " + COLUMNS + " from EMPLOYEE E " + where, rs -> read(rs, new Employee()), params);
	}

	/** Plainest reading: the employees of the plant that drove a route control of the plant in the period, by number. */
	@Override
	public ArrayList<Employee> getAllEmployeeForCommissionReport(long plantID, String languageCode, Date fromDate, Date toDate)
			throws ServerArchipelException
	{
		// Each employee is listed once when its number is the driver number on at least one route
		// control of the plant dated from fromDate to toDate, both ends included.
		return new ArrayList<>(query("where E.PLANT_ID = ? and exists (select 1 from ROUTECONTROL RC where RC.PLANT_ID = E.PLANT_ID"
				+ " and RC.DRIVERNUMBER = E.EMPLOYEENUMBER and RC.DRIVINGDATE between ? and ?) order by E.EMPLOYEENUMBER", plantID, fromDate, toDate));
	}

	/** The active relief drivers of the plant, by number. */
	@Override
	public List<Employee> getAllReliefDriversForExportToPDA(Plant plant) throws ServerArchipelException
	{
		// An employee whose DATEINACTIVE is today is already left out, since the date must be
		// strictly after the current date.
		return query("where E.PLANT_ID = ? and E.RELIEFDRIVER = 'Y' and (E.DATEINACTIVE is null or E.DATEINACTIVE > current_date)"
				+ " order by E.EMPLOYEENUMBER", plant.getID());
	}

	/** The email address of the plant's employee with the number; null when there is none. */
	@Override
	public String getEmployeeEmailAddressForEmpNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException
	{
		List<String> emails = GarmentJdbc.queryList("select EMAIL from EMPLOYEE where EMPLOYEENUMBER = ? and PLANT_ID = ? and EMAIL is not null",
				rs -> rs.getString(1), employeeNumber, plantID);
		// Rows are not ordered, so when several employees share the number in the plant, the first
		// row the database returns decides.
		return emails.isEmpty() ? null : emails.get(0);
	}

	@Override
	public Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException
	{
		List<Employee> employees = GarmentJdbc.queryList("select EMPLOYEE_ID, NAME, EMPLOYEENUMBER from EMPLOYEE where EMPLOYEE_ID = ?", rs -> {
			Employee employee = new Employee(rs.getLong(1));
			employee.setName(rs.getString(2));
			employee.setEmployeeNumber(rs.getLong(3));
			return employee;
		}, employeeID);
		return employees.isEmpty() ? null : employees.get(0);
	}

	/** The employee of the route control's plant whose number is the route control's driver number; null when none. */
	@Override
	public Employee getRCDriver(Connection connection, long routeControlID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.prepareStatement("select " + COLUMNS + " from EMPLOYEE E, ROUTECONTROL RC where RC.ROUTECONTROL_ID = ?"
					+ " and E.EMPLOYEENUMBER = RC.DRIVERNUMBER and E.PLANT_ID = RC.PLANT_ID");
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			return rs.next() ? read(rs, new Employee()) : null;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/** The route's driver; null when it has none. */
	@Override
	public Employee getDriverForRoute(long routeID) throws ServerArchipelException
	{
		// The subquery yields no employee when the route is unknown or has no driver id, and the
		// result is then null.
		List<Employee> employees = query("where E.EMPLOYEE_ID = (select R.DRIVER_ID from ROUTE R where R.ROUTE_ID = ?)", routeID);
		return employees.isEmpty() ? null : employees.get(0);
	}
}
