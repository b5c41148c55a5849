package obvatia.dto.ra;

import obvatia.bl.plant.Employee;

/**
 * An employee who can drive a route as relief driver, as the route assistant gets it.
 */
public class ReliefDriverDTO
{
	private long employeeID;
	private long employeeNumber;
	private String name;

	public long getEmployeeID()
	{
		return employeeID;
	}

	public void setEmployeeID(long employeeID)
	{
		this.employeeID = employeeID;
	}

	public long getEmployeeNumber()
	{
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber)
	{
		this.employeeNumber = employeeNumber;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** Makes relief driver DTOs from employees. */
	public static class ReliefDriverMapper
	{
		/**
		 * Private so the mapper is used only through its static method.
		 */
		private ReliefDriverMapper()
		{
		}

		/**
		 * Copies id, number and name one to one. A null employee throws NullPointerException at
		 * the first getter call.
		 */
		public static ReliefDriverDTO convert(Employee employee)
		{
			ReliefDriverDTO dto = new ReliefDriverDTO();
			dto.setEmployeeID(employee.getID());
			dto.setEmployeeNumber(employee.getEmployeeNumber());
			dto.setName(employee.getName());
			return dto;
		}
	}
}
