package obvatia.server;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import obvatia.bl.ABSModules;
import obvatia.bl.PlantInfo;

/**
 * What a licence grants: the licensed plants (each with its own modules) and the modules licensed
 * for the whole server, each with its licensed value. NONE grants nothing.
 */
public class LicenseInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the licence info of a server without a licence */
	public static final LicenseInfo NONE = new LicenseInfo(Collections.emptyList(), Collections.emptyMap());

	private final List<PlantInfo> plants;
	private final Map<ABSModules, String> modules;

	public LicenseInfo(List<PlantInfo> plants, Map<ABSModules, String> modules)
	{
		// Unmodifiable views: callers can't change them, but changes to the passed collections
		// still show through.
		this.plants = Collections.unmodifiableList(plants);
		this.modules = Collections.unmodifiableMap(modules);
	}

	public List<PlantInfo> getPlants()
	{
		return plants;
	}

	public Map<ABSModules, String> getModules()
	{
		return modules;
	}

	/** the licensed plant with that code, or null */
	public PlantInfo getPlant(String plantCode)
	{
		// The first match wins; plants without a code never match, and a null plantCode matches
		// none.
		for ( PlantInfo plant : plants)
			if ( plant.getCode() != null && plant.getCode().equals(plantCode) )
				return plant;
		return null;
	}
}
