/*
 * Persistent object carrying only the id it inherits; it adds no fields.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class SoilBagTag extends PersistentObject
{


	public SoilBagTag()
	{
	}

	public SoilBagTag(long id)
	{
		super(id);
	}


}
