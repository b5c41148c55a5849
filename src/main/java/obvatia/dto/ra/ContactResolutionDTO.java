/*
 * Holds one contact resolution entry: its id, code, description and whether it is the default
 * choice.
 */
package obvatia.dto.ra;

/**
 * A contact resolution as the route assistant gets it.
 */
public class ContactResolutionDTO
{
	private long contactResolution_ID;
	private String code;
	private String description;
	/**
	 * Named defaultEntry because default is a Java keyword. The flag is read and written through
	 * isDefault and setDefault and starts false.
	 */
	private boolean defaultEntry;

	public long getContactResolution_ID()
	{
		return contactResolution_ID;
	}

	public void setContactResolution_ID(long contactResolution_ID)
	{
		this.contactResolution_ID = contactResolution_ID;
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

	public boolean isDefault()
	{
		return defaultEntry;
	}

	public void setDefault(boolean defaultEntry)
	{
		this.defaultEntry = defaultEntry;
	}
}
