package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/** A treatment type of unique items. */
public class TreatmentType extends PersistentObject
{
	public TreatmentType()
	{
		super();
	}

	public TreatmentType(long id)
	{
		super(id);
	}
}
