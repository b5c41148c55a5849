package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class CustomerInvLineTypeTaxTurnoverDef extends PersistentObject
{
	private Customer customer;
	private int invLineType;
	private double tax;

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

	public int getInvLineType()
	{
		return invLineType;
	}

	public double getTax()
	{
		return tax;
	}
}
