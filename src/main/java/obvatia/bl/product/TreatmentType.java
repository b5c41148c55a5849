/*
 * Holds a treatment type's code, one plain description string, a characteristics template, an int
 * color and an active flag, each behind a getter and setter with no logic between them.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A treatment type of unique items. */
public class TreatmentType extends PersistentObject
{
	public TreatmentType()
	{
		super();
	}

	public TreatmentType(long id)
	{
		super(id);
	}

	private String characteristicsTemplate;

	public String getCharacteristicsTemplate()
	{
		return characteristicsTemplate;
	}

	public void setCharacteristicsTemplate(String characteristicsTemplate)
	{
		this.characteristicsTemplate = characteristicsTemplate;
	}

	private String code;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/**
	 * A single string, unlike the per-language description lists of the classes built on
	 * PersistentObjectDesc.
	 */
	private String description;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	private int color;

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Defaults to false, so a new object stays inactive until setActive(true) is called.
	 */
	private boolean active;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
