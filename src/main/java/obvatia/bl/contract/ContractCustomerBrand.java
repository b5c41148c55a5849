/*
 * Links a contract customer to a contract brand by id and keeps the customer's id, number and name
 * alongside; every value is stored and returned as given.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The contract brand a contract customer uses (CONTRACTCUSTOMERBRAND); the ID is the contract customer's. */
public class ContractCustomerBrand extends PersistentObject
{
	/**
	 * Plain id with no reference object; 0 until set, and nothing here checks that the brand
	 * exists.
	 */
	private long contractBrandID;
	private long customerID;
	private long customerNumber;
	private String customerName;

	public ContractCustomerBrand()
	{
	}

	public ContractCustomerBrand(long id)
	{
		super(id);
	}

	public long getContractBrandID()
	{
		return contractBrandID;
	}

	public void setContractBrandID(long contractBrandID)
	{
		this.contractBrandID = contractBrandID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}
}
