/*
 * Records one delivery frequency allowed for a contract product. Unlike the settings records keyed
 * by the contract product id, it has its own id and refers to the contract product through
 * contractProductID.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A delivery frequency that a contract product allows (CONTRACTPRODUCTDELFREQ). */
public class ContractProductDelFreq extends PersistentObject
{
	private long contractProductID;
	private int deliveryFrequency;

	public ContractProductDelFreq()
	{
	}

	public ContractProductDelFreq(long id)
	{
		super(id);
	}

	public long getContractProductID()
	{
		return contractProductID;
	}

	public void setContractProductID(long contractProductID)
	{
		this.contractProductID = contractProductID;
	}

	public int getDeliveryFrequency()
	{
		return deliveryFrequency;
	}

	public void setDeliveryFrequency(int deliveryFrequency)
	{
		this.deliveryFrequency = deliveryFrequency;
	}
}
