/*
 * Carries one safety check's code, text and two yes/no results as plain fields; both flags start
 * false, so a check whose flags were never set reads as not ok and not needing maintenance.
 */
package obvatia.dto.ra;

/**
 * A safety check of a route as the route assistant gets it.
 */
public class SafetyDTO
{
	private String safetycode;
	private String description;
	private boolean ok;
	private boolean maintenance;

	public String getSafetycode()
	{
		return safetycode;
	}

	public void setSafetycode(String safetycode)
	{
		this.safetycode = safetycode;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isOk()
	{
		return ok;
	}

	public void setOk(boolean ok)
	{
		this.ok = ok;
	}

	public boolean isMaintenance()
	{
		return maintenance;
	}

	public void setMaintenance(boolean maintenance)
	{
		this.maintenance = maintenance;
	}
}
