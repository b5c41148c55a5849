package obvatia.bl;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A plant as the server's licence names it: its id and code and the modules licensed for it,
 * each with its licensed value.
 */
public class PlantInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final long id;
	private final String code;
	private final Map<ABSModules, String> modules;

	public PlantInfo(long id, String code, Map<ABSModules, String> modules)
	{
		this.id = id;
		this.code = code;
		// The map is wrapped read-only but not copied, so later changes the caller makes to it
		// still show through getModules; a null map throws here.
		this.modules = Collections.unmodifiableMap(modules);
	}

	public long getID()
	{
		return id;
	}

	public String getCode()
	{
		return code;
	}

	public Map<ABSModules, String> getModules()
	{
		return modules;
	}
}
