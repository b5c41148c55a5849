package obvatia.bl.customer;

/**
 * The customer that pays the invoices of other customers.
 */
public class Debtor extends Customer
{
	/**
	 * Adds nothing to Customer; only the type marks a customer as a debtor.
	 */
	public Debtor()
	{
		super();
	}

	public Debtor(long id)
	{
		super(id);
	}
}
