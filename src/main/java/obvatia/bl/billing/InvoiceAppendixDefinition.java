package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Ties an appendix definition to a customer code and, optionally, a module; both stay null until
 * set.
 */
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

	public void setCustomerCode(String customerCode)
	{
		this.customerCode = customerCode;
	}

	/** the module (an ABSModules name) the appendix is tied to; null when none */
	private String module;

	public String getModule()
	{
		return module;
	}

	public void setModule(String module)
	{
		this.module = module;
	}
}
