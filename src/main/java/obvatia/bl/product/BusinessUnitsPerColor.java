/*
 * Mutable bean pairing a code and description with a Color reference. This code and description
 * are kept apart from the Color's own, so the two can differ.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A color as offered by a business unit. */
public class BusinessUnitsPerColor extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * Null until setColor runs.
	 */
	private Color color;

	public BusinessUnitsPerColor()
	{
	}

	public BusinessUnitsPerColor(long id)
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

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}
}
