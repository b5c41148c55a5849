package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

/** The function of an employee (EMPLOYEEFUNCTION). */
public class EmployeeFunction extends PersistentObjectDesc
{
	public EmployeeFunction()
	{
	}

	/**
	 * Refers to an existing employee function by its id.
	 */
	public EmployeeFunction(long id)
	{
		super(id);
	}
}
