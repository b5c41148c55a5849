/*
 * Records that one contract customer belongs to one quantity management group, holding both links
 * as ids and copying the customer's id, number and name alongside. Every field is stored as given.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract customer in a quantity management group of its contract (CONTRACTCUSTOMERQMGROUP). */
public class ContractCustomerQM extends PersistentObject
{
	/**
	 * Ids only, no object references; both are 0 until set, and nothing here checks that the group
	 * and the contract customer share a contract.
	 */
	private long contractCustomerID;
	private long contractQMGroupID;
	private long customerID;
	/**
	 * A String here, unlike the long used in ContractCustomerBrand and ContractCustomerDTO, so
	 * leading zeros or letters are kept.
	 */
	private String customerNumber;
	private String customerName;

	public ContractCustomerQM()
	{
	}

	public ContractCustomerQM(long id)
	{
		super(id);
	}

	public long getContractCustomerID()
	{
		return contractCustomerID;
	}

	public void setContractCustomerID(long contractCustomerID)
	{
		this.contractCustomerID = contractCustomerID;
	}

	public long getContractQMGroupID()
	{
		return contractQMGroupID;
	}

	public void setContractQMGroupID(long contractQMGroupID)
	{
		this.contractQMGroupID = contractQMGroupID;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public String getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber)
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
