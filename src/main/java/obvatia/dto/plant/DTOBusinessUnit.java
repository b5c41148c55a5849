/*
 * Holds a business unit whose identity is fixed when it is built, while its display color can be
 * set later.
 */
package obvatia.dto.plant;

import java.io.Serializable;

/** A business unit's id, code, description and status bar color. */
public class DTOBusinessUnit implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long id;
	private final String code;
	private final String description;
	/**
	 * This is the only field that is not final, and it stays null until setStatusBarColor is
	 * called.
	 */
	private String statusBarColor;

	/**
	 * No setter exists for id, code or description, so these can only be given here.
	 */
	public DTOBusinessUnit(long id, String code, String description)
	{
		this.id = id;
		this.code = code;
		this.description = description;
	}

	public long getID()
	{
		return id;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}

	public String getStatusBarColor()
	{
		return statusBarColor;
	}

	public void setStatusBarColor(String statusBarColor)
	{
		this.statusBarColor = statusBarColor;
	}
}
