package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * The loss charge and residual value (SR) charge percentages of a product of a customer; its id is the product list id.
 */
public class PLPCChargePercentage extends PersistentObject
{
	/**
	 * Both percentages start at 0; set copies them from the entry exactly as it holds them.
	 */
	private double lossChargePercentage;
	private double srChargePercentage;

	public PLPCChargePercentage()
	{
		super();
	}

	public PLPCChargePercentage(long id)
	{
		super(id);
	}

	public double getLossChargePercentage()
	{
		return lossChargePercentage;
	}

	public void setLossChargePercentage(double lossChargePercentage)
	{
		this.lossChargePercentage = lossChargePercentage;
	}

	public double getSrChargePercentage()
	{
		return srChargePercentage;
	}

	public void setSrChargePercentage(double srChargePercentage)
	{
		this.srChargePercentage = srChargePercentage;
	}

	/**
	 * Takes over the percentages of the product list entry, with its id.
	 */
	public void set(ProductListPerCustomer plpc)
	{
		// The id is copied as well, so this object takes the entry's id. A null plpc throws
		// NullPointerException here, before any field changes.
		setID(plpc.getID());
		this.lossChargePercentage = plpc.getLossChargePercentage();
		this.srChargePercentage = plpc.getSrChargePercentage();
	}
}
