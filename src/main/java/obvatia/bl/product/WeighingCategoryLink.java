package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A light reference to a weighing category: its id. */
public class WeighingCategoryLink extends PersistentObject
{
	public WeighingCategoryLink()
	{
	}

	/**
	 * Carries only the id; no code or description is loaded into it.
	 */
	public WeighingCategoryLink(long id)
	{
		super(id);
	}
}
