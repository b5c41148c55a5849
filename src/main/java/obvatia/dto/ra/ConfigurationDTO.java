package obvatia.dto.ra;

/** A setting of the route assistant: its code and the plant's value. */
public class ConfigurationDTO
{
	private String code;
	/**
	 * Kept as text whatever kind of setting it is, so callers convert it themselves.
	 */
	private String value;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
