/*
 * Carries two numeric ids, the record's own and the employee's, through plain getters and setters;
 * both start at 0.
 */
package obvatia.dto.pa;

public class PASystemUserDTO
{
	private long id;
	private long employeeID;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public long getEmployeeID()
	{
		return employeeID;
	}

	public void setEmployeeID(long employeeID)
	{
		this.employeeID = employeeID;
	}
}
