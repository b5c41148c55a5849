/*
 * Mutable bean tying a district's code and description to one plant and one employee; setters
 * store what they get, null included.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A district plant (DISTRICTPLANT). */
public class DistrictPlant extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * Null until setPlant runs; the no-argument constructor leaves every field unset.
	 */
	private Plant plant;
	private Employee employee;


	public DistrictPlant()
	{
	}

	public DistrictPlant(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public Employee getEmployee()
	{
		return employee;
	}

	public void setEmployee(Employee employee)
	{
		this.employee = employee;
	}
}
