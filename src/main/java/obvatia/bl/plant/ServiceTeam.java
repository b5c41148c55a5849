/*
 * Mutable bean for a service team that holds only a code and a description.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A service team (SERVICETEAM). */
public class ServiceTeam extends PersistentObject
{
	/**
	 * Null until setCode runs.
	 */
	private String code;

	public ServiceTeam()
	{
	}

	public ServiceTeam(long id)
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

	private String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
