package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceAppendixDefinition extends PersistentObject
{
	private String customerCode;

	public InvoiceAppendixDefinition()
	{
	}

	public InvoiceAppendixDefinition(long id)
	{
		super(id);
	}

	public String getCustomerCode()
	{
		return customerCode;
	}
}
