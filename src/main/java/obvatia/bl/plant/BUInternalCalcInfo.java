package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** Internal calculation settings of a business unit (BUINTERNALCALCINFO). */
public class BUInternalCalcInfo extends PersistentObject
{
	/**
	 * No fields of its own. BusinessUnit keeps a list of these.
	 */
	public BUInternalCalcInfo()
	{
	}

	public BUInternalCalcInfo(long id)
	{
		super(id);
	}
}
