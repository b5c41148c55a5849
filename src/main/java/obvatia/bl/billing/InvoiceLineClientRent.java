/*
 * A client paired with an integer rental quantity, exposed read-only through two getters.
 */
package obvatia.bl.billing;

import obvatia.bl.pwb.Client;

public class InvoiceLineClientRent
{
	private Client client;
	private int quantity;

	public InvoiceLineClientRent()
	{
	}

	public Client getClient()
	{
		return client;
	}

	public int getQuantity()
	{
		return quantity;
	}
}
