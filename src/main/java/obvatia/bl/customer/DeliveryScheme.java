/*
 * Stores a delivery scheme's code, frequency, week offset, default flag and two description
 * strings as a persistent object with descriptions. It does no date arithmetic itself.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

/**
 * A delivery scheme: a delivery every frequency weeks, shifted by offsetWeek weeks from the reference week.
 */
public class DeliveryScheme extends PersistentObjectDesc
{
	private String code;
	/**
	 * Both ints are 0 until set. This class neither checks that frequency is positive nor reduces
	 * offsetWeek into a range.
	 */
	private int frequency;
	private int offsetWeek;
	private boolean isDefault;
	private String description;
	/**
	 * Kept beside description. The class never derives one from the other.
	 */
	private String descriptionUserLang;

	public DeliveryScheme()
	{
		super();
	}

	public DeliveryScheme(long id)
	{
		super(id);
	}

	/**
	 * Sets the ID, code, frequency and offset only. isDefault stays false and both descriptions
	 * stay null.
	 */
	public DeliveryScheme(long id, String code, int frequency, int offsetWeek)
	{
		super(id);
		this.code = code;
		this.frequency = frequency;
		this.offsetWeek = offsetWeek;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public int getOffsetWeek()
	{
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek)
	{
		this.offsetWeek = offsetWeek;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescriptionUserLang()
	{
		return descriptionUserLang;
	}

	public void setDescriptionUserLang(String descriptionUserLang)
	{
		this.descriptionUserLang = descriptionUserLang;
	}
}
