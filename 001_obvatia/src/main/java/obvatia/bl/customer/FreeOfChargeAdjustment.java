package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A quantity of a customer's product delivered free of charge.
 */
public class FreeOfChargeAdjustment extends PersistentObject
{
	public FreeOfChargeAdjustment()
	{
		super();
	}

	public FreeOfChargeAdjustment(long id)
	{
		super(id);
	}
}
