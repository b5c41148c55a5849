package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** The credit card gateway settings of a plant (PLANTCREDITCARDEBC), keyed by the plant id. */
public class PlantCreditCardEBC extends PersistentObject
{
	public PlantCreditCardEBC()
	{
	}

	public PlantCreditCardEBC(long id)
	{
		super(id);
	}

	/** the gateway's source key of the plant (its merchant credential) */
	private String sourceKey;

	public String getSourceKey()
	{
		return sourceKey;
	}

	/**
	 * Stores the key as given. Nothing here checks it, and null is accepted.
	 */
	public void setSourceKey(String sourceKey)
	{
		this.sourceKey = sourceKey;
	}
}
