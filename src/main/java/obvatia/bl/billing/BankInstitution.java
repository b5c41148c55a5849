/*
 * Persistent bank institution record, identified only by its id.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class BankInstitution extends PersistentObject
{


	public BankInstitution()
	{
	}

	public BankInstitution(long id)
	{
		super(id);
	}


}
