/*
 * A persistent object that carries only an id, created empty or with a given one.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ReferenceWeighingDetails extends PersistentObject
{
	public ReferenceWeighingDetails()
	{
	}

	public ReferenceWeighingDetails(long id)
	{
		super(id);
	}
}
