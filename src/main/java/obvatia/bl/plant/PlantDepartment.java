/*
 * Mutable bean for one department of a plant: a code, a description and a reference back to its
 * Plant.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A department of a plant (PLANTDEPARTMENT). */
public class PlantDepartment extends PersistentObject
{
	private String code;
	/**
	 * Plant keeps its departments in a list of its own, and setting this field does not update
	 * that list, nor the other way round.
	 */
	private Plant plant;
	private String description;

	public PlantDepartment()
	{
	}

	public PlantDepartment(long id)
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

	/** The plant of the department. */
	public obvatia.bl.plant.Plant getPlant()
	{
		return plant;
	}

	public void setPlant(obvatia.bl.plant.Plant plant)
	{
		this.plant = plant;
	}
}
