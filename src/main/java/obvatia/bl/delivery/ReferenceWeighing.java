/*
 * A persistent object that carries only an id, created empty or with one.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ReferenceWeighing extends PersistentObject
{
	public ReferenceWeighing()
	{
	}

	public ReferenceWeighing(long id)
	{
		super(id);
	}
}
