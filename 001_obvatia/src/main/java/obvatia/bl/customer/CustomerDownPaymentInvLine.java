package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * An invoice line a customer's down payment is settled on.
 */
public class CustomerDownPaymentInvLine extends PersistentObject
{
	public CustomerDownPaymentInvLine()
	{
		super();
	}

	public CustomerDownPaymentInvLine(long id)
	{
		super(id);
	}
}
