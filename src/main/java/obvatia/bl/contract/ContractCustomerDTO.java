/*
 * Carries the few values needed to list one contract customer: the contract code and the
 * customer's id, number and name, each a plain field with getter and setter and none derived.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A customer of a contract, as listed for the contract screen. */
public class ContractCustomerDTO extends PersistentObject
{
	private String contractCode;
	private long customerID;
	private String customerName;
	/**
	 * A long here, while ContractCustomerQM keeps the customer number as a String, so moving
	 * values between them needs a conversion.
	 */
	private long customerNumber;

	public ContractCustomerDTO()
	{
	}

	public ContractCustomerDTO(long id)
	{
		super(id);
	}

	public String getContractCode()
	{
		return contractCode;
	}

	public void setContractCode(String contractCode)
	{
		this.contractCode = contractCode;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}
}
