/*
 * A stored correction type with no fields beyond those it inherits.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceCorrectionType extends PersistentObject
{


	public InvoiceCorrectionType()
	{
	}

	public InvoiceCorrectionType(long id)
	{
		super(id);
	}


}
