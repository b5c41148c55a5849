/*
 * Persistent entity holding only an id; the no-argument constructor passes -1.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Image extends PersistentObject
{

	public Image()
	{
		super(-1);
	}

	public Image(long id)
	{
		super(id);
	}

}
