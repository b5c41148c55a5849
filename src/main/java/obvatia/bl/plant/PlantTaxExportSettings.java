package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** The tax export settings of a plant (PLANTTAXEXPORTSETTINGS), keyed by the plant id. */
public class PlantTaxExportSettings extends PersistentObject
{
	public PlantTaxExportSettings()
	{
	}

	/**
	 * Takes the plant's id as its own, so there is at most one settings object per plant id.
	 */
	public PlantTaxExportSettings(long id)
	{
		super(id);
	}
}
