package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** The electronic payment credentials of a plant (PLANTPAYMENTCREDENTIALS), keyed by the plant id. */
public class PlantPaymentCredentials extends PersistentObject
{
	public PlantPaymentCredentials()
	{
	}

	/**
	 * The id is the plant id, because the credentials are keyed by it.
	 */
	public PlantPaymentCredentials(long id)
	{
		super(id);
	}
}
