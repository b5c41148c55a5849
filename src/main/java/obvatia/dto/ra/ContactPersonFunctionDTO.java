/*
 * Holds one contact person function entry: its id, code and description. Unlike the category,
 * cause and resolution entries, it has no default flag.
 */
package obvatia.dto.ra;

/**
 * A contact person function as the route assistant gets it.
 */
public class ContactPersonFunctionDTO
{
	/**
	 * Starts at 0 until setContactPersonFunction_ID is called.
	 */
	private long contactPersonFunction_ID;
	private String code;
	private String description;

	public long getContactPersonFunction_ID()
	{
		return contactPersonFunction_ID;
	}

	public void setContactPersonFunction_ID(long contactPersonFunction_ID)
	{
		this.contactPersonFunction_ID = contactPersonFunction_ID;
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
