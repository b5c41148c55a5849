package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/** A safety check of trucks: its code, description and how often it is due (0 daily, 1 weekly, 2 monthly). */
public class SafetyCheck extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * Frequency code as listed in the class comment. Values outside 0 to 2 are not rejected here.
	 */
	private int frequency;

	public SafetyCheck()
	{
	}

	public SafetyCheck(long id)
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

	public int getFrequency()
	{
		return frequency;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}
}
