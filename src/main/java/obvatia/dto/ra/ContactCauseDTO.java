/*
 * Holds one contact cause entry: its id, code, description and whether it is the default choice.
 */
package obvatia.dto.ra;

/**
 * A contact cause as the route assistant gets it.
 */
public class ContactCauseDTO
{
	private long contactCause_ID;
	private String code;
	private String description;
	/**
	 * Stored as defaultEntry because default is reserved in Java; it is exposed as isDefault and
	 * setDefault and starts false.
	 */
	private boolean defaultEntry;

	public long getContactCause_ID()
	{
		return contactCause_ID;
	}

	public void setContactCause_ID(long contactCause_ID)
	{
		this.contactCause_ID = contactCause_ID;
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
