/*
 * Maps a customer and an invoice line type to a TaxGroup. All three are set independently, and
 * nothing here prevents two definitions for the same customer and type.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TaxGroup;

/**
 * The tax group a customer's invoice lines of one type are taxed by.
 */
public class CustomerInvLineTypeTaxDef extends PersistentObject
{
	private Customer customer;
	/**
	 * The line type is a long here, while CustomerInvLineTypeTogDef stores its line type as an
	 * int.
	 */
	private long invoiceLineType;
	private TaxGroup taxGroup;

	public CustomerInvLineTypeTaxDef()
	{
		super();
	}

	public CustomerInvLineTypeTaxDef(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public long getInvoiceLineType()
	{
		return invoiceLineType;
	}

	public void setInvoiceLineType(long invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}

	public TaxGroup getTaxGroup()
	{
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup)
	{
		this.taxGroup = taxGroup;
	}
}
