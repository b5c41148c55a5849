/*
 * Pairs an id with a boolean, both given to the only constructor.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * An id with a flag.
 */
public class DTONumberBoolean implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor always overwrites this -1 initializer.
	 */
	private long ID = -1;
	private boolean value;

	public DTONumberBoolean(long ID, boolean value)
	{
		this.ID = ID;
		this.value = value;
	}

	public long getID()
	{
		return ID;
	}

	public void setID(long ID)
	{
		this.ID = ID;
	}

	public boolean isValue()
	{
		return value;
	}

	public void setValue(boolean value)
	{
		this.value = value;
	}
}
