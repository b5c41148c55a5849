/*
 * Holds a cost center's code and description and the Address its invoices go to. The Address is
 * kept by reference, so edits to that object show through getInvoiceAddress. All values are null
 * until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CostCenter extends PersistentObject
{
	private String code;
	private String description;
	private Address invoiceAddress;

	public CostCenter()
	{
		super();
	}

	public CostCenter(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Address getInvoiceAddress()
	{
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress)
	{
		this.invoiceAddress = invoiceAddress;
	}
}
