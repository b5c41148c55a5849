/*
 * A persistent record that carries only the id held by PersistentObject.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class PaymentTransaction extends PersistentObject
{


	public PaymentTransaction()
	{
	}

	public PaymentTransaction(long id)
	{
		super(id);
	}


}
