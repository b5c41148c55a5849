/*
 * Holds a contract product's two charge percentages as doubles; the setters store them unchecked,
 * and both are 0 until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The pricing settings of a contract product (CONTRACTPRODUCTPRICING), keyed by the contract product id. */
public class ContractProductPricing extends ContractProduct
{
	private double lossChargePercentage;
	private double srChargePercentage;

	public ContractProductPricing()
	{
	}

	/**
	 * The id passed to ContractProduct is the contract product's id, as the record is keyed by it.
	 */
	public ContractProductPricing(long id)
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
}
