/*
 * A persistent bundle that holds only an id; the no-argument constructor passes -1.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueBundle extends PersistentObject
{

	public UniqueBundle()
	{
		super(-1);
	}

	public UniqueBundle(long id)
	{
		super(id);
	}

}
