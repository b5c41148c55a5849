/*
 * Holds one contact category entry: an id with its code, its description and a flag marking it as
 * the default choice.
 */
package obvatia.dto.ra;

/**
 * A contact category as the route assistant gets it.
 */
public class ContactCategoryDTO
{
	private long contactCategory_ID;
	private String code;
	private String description;
	/**
	 * Named defaultEntry because default is a Java keyword; the accessors are still called
	 * isDefault and setDefault.
	 */
	private boolean defaultEntry;

	public long getContactCategory_ID()
	{
		return contactCategory_ID;
	}

	public void setContactCategory_ID(long contactCategory_ID)
	{
		this.contactCategory_ID = contactCategory_ID;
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
