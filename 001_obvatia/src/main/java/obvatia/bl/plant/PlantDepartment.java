package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A department of a plant (PLANTDEPARTMENT). */
public class PlantDepartment extends PersistentObject
{
	private String code;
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
}
