/*
 * A persistent record with no fields of its own beyond what PersistentObject gives.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class CustomerCreditHistory extends PersistentObject
{


	public CustomerCreditHistory()
	{
	}

	public CustomerCreditHistory(long id)
	{
		super(id);
	}


}
