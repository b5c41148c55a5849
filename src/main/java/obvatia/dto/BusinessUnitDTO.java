/*
 * Carries one business unit as four values that the single constructor fills and plain setters can
 * change afterwards; the class holds no logic of its own.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * A business unit as the login lists it: id, code, description and its plant.
 */
public class BusinessUnitDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The only constructor always overwrites this -1 initializer, so the ID is whatever the caller
	 * passes.
	 */
	private long ID = -1;
	private String code;
	private String description;
	private long plantID;

	public BusinessUnitDTO(long ID, String code, String description, long plantID)
	{
		this.ID = ID;
		this.code = code;
		this.description = description;
		this.plantID = plantID;
	}

	public long getID()
	{
		return ID;
	}

	public void setID(long ID)
	{
		this.ID = ID;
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

	public long getPlantID()
	{
		return plantID;
	}

	public void setPlantID(long plantID)
	{
		this.plantID = plantID;
	}
}
