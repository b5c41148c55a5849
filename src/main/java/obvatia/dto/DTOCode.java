/*
 * Holds an id, a code and a description, with constructors that each fill a longer prefix of these
 * three values.
 */
package obvatia.dto;

import java.io.Serializable;

/**
 * An object reduced to its id, code and description (for lists and combo boxes).
 */
public class DTOCode implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the no-argument constructor leaves ID at -1; code and description stay null unless a
	 * constructor or setter fills them.
	 */
	private long ID = -1;
	private String code;
	private String description;

	public DTOCode()
	{
	}

	public DTOCode(long ID)
	{
		this.ID = ID;
	}

	public DTOCode(long ID, String code)
	{
		this.ID = ID;
		this.code = code;
	}

	public DTOCode(long ID, String code, String description)
	{
		this.ID = ID;
		this.code = code;
		this.description = description;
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
}
