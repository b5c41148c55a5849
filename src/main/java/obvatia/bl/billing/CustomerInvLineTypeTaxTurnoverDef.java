package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Ties a customer and an invoice line type to the customer's tax and turnover group definitions
 * for that line type.
 */
public class CustomerInvLineTypeTaxTurnoverDef extends PersistentObject
{
	private Customer customer;
	private InvoiceLineType invLineType;
	/** the customer's tax definition of the line type (CustomerInvLineTypeTaxDef); null when none */
	private PersistentObject tax;
	/** the customer's turnover groups of the line type, each flagged D, I or U */
	private java.util.List<obvatia.bl.customer.CustomerInvLineTypeTogDef> turnovergroups;

	public CustomerInvLineTypeTaxTurnoverDef()
	{
	}

	public CustomerInvLineTypeTaxTurnoverDef(long id)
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

	public InvoiceLineType getInvLineType()
	{
		return invLineType;
	}

	public void setInvLineType(InvoiceLineType invLineType)
	{
		this.invLineType = invLineType;
	}

	public PersistentObject getTax()
	{
		return tax;
	}

	public void setTax(PersistentObject tax)
	{
		this.tax = tax;
	}

	/**
	 * Null until set, because the no-arg constructor leaves it unset.
	 */
	public java.util.List<obvatia.bl.customer.CustomerInvLineTypeTogDef> getTurnovergroups()
	{
		return turnovergroups;
	}

	/**
	 * The list is stored by reference, so the caller's later changes show through.
	 */
	public void setTurnovergroups(java.util.List<obvatia.bl.customer.CustomerInvLineTypeTogDef> turnovergroups)
	{
		this.turnovergroups = turnovergroups;
	}
}
