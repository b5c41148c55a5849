/*
 * Describes an order priority by id; the only constructor takes just the id, leaving the
 * description null and active false until their setters run.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * An order priority: its id, description and whether it is active.
 */
public class DTOOrderPriority implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long ID = -1;
	private String description;
	private boolean active;

	public DTOOrderPriority(long ID)
	{
		this.ID = ID;
	}

	public long getID()
	{
		return ID;
	}

	public void setID(long ID)
	{
		this.ID = ID;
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
