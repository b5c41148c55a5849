package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/** How a client (resident) is billed; its id is the client id. */
public class ClientBillingInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private ClientInvoiceCategory invoiceCategory;

	public ClientBillingInfo()
	{
	}

	/**
	 * Pass the client id, since this object takes the client's id as its own.
	 */
	public ClientBillingInfo(long clientID)
	{
		super(clientID);
	}

	public ClientInvoiceCategory getInvoiceCategory()
	{
		return invoiceCategory;
	}

	public void setInvoiceCategory(ClientInvoiceCategory invoiceCategory)
	{
		this.invoiceCategory = invoiceCategory;
	}
}
