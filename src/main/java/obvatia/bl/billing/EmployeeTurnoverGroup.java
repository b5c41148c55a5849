/*
 * Holds one link between an employee and a turnover group as a persistent object; the setters
 * store values without checks, and both fields stay null until set.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class EmployeeTurnoverGroup extends PersistentObject
{
	private obvatia.bl.plant.Employee employee;
	private TurnoverGroup turnoverGroup;


	public EmployeeTurnoverGroup()
	{
	}

	/**
	 * Hands the id to the PersistentObject constructor, unlike the no-argument constructor.
	 */
	public EmployeeTurnoverGroup(long id)
	{
		super(id);
	}

	public obvatia.bl.plant.Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(obvatia.bl.plant.Employee employee)
	{
		this.employee = employee;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}
}
