/*
 * Pairs a description with an active flag; the no-argument constructor leaves the description null
 * and active false until the setters run.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * A description and whether it is active.
 */
public class DTOActiveDesc implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String description;
	private boolean active;

	public DTOActiveDesc()
	{
	}

	public DTOActiveDesc(String description, boolean active)
	{
		this.description = description;
		this.active = active;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
