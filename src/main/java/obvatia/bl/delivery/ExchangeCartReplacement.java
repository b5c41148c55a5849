package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

/**
 * Adds no fields of its own; the id constructor passes the id to PersistentObject.
 */
public class ExchangeCartReplacement extends PersistentObject
{
	public ExchangeCartReplacement()
	{
	}

	public ExchangeCartReplacement(long id)
	{
		super(id);
	}
}
