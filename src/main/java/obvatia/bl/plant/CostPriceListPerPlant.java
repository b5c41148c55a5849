package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** A cost price list of a plant. */
public class CostPriceListPerPlant extends PersistentObject
{
	public CostPriceListPerPlant()
	{
		super();
	}

	/**
	 * Refers to an existing cost price list by its id.
	 */
	public CostPriceListPerPlant(long id)
	{
		super(id);
	}
}
