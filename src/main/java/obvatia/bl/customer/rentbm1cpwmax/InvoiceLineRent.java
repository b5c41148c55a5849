package obvatia.bl.customer.rentbm1cpwmax;

import obvatia.bl.PersistentObject;

/**
 * A rent invoice line of billing method 1 with a maximum of changes per week.
 */
public class InvoiceLineRent extends PersistentObject
{
	/**
	 * Holds no fields of its own, only the id from the superclass.
	 */
	public InvoiceLineRent()
	{
		super();
	}

	public InvoiceLineRent(long id)
	{
		super(id);
	}
}
