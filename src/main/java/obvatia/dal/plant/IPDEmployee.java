package obvatia.dal.plant;

import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

/** Persistence delegate for Employee. */
public interface IPDEmployee extends IPersistenceDelegate<Employee>
{
	/** The employees of the plant that earned commission in the period. */
	ArrayList<Employee> getAllEmployeeForCommissionReport(long plantID, String languageCode, Date fromDate, Date toDate) throws ServerArchipelException;

	/** The relief drivers of the plant, as exported to the route assistant devices. */
	List<Employee> getAllReliefDriversForExportToPDA(Plant plant) throws ServerArchipelException;

	/**
	 * The email address of the employee with this number at the given plant; the plant ID narrows
	 * the lookup together with the number.
	 */
	String getEmployeeEmailAddressForEmpNumberAndPlant(long employeeNumber, long plantID) throws ServerArchipelException;

	/** The employee with only its name and number loaded. */
	Employee getEmployeeNameNumberDate(long employeeID) throws ServerArchipelException;

	/** The driver of the route control, read on the given connection. */
	Employee getRCDriver(Connection connection, long routeControlID) throws ServerArchipelException;

	/** The driver of the route. */
	Employee getDriverForRoute(long routeID) throws ServerArchipelException;
}
