package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A light reference to a size definition: its id. */
public class SizeDefinitionLink extends PersistentObject
{
	public SizeDefinitionLink()
	{
		super();
	}

	/**
	 * Carries only the id; no code or description is loaded into it.
	 */
	public SizeDefinitionLink(long id)
	{
		super(id);
	}
}
