/*
 * Bundles the garment and non-garment charge components of one contract with that contract's id,
 * so both travel as one serializable object; it copies nothing and checks nothing.
 */
package obvatia.bl.contract;

import java.io.Serializable;

/** The garment and non-garment charge components of a contract, loaded and stored together. */
public class ContractComponentProductSettingsChargesDTO implements Serializable
{
	/**
	 * Fixed serialization version; a serialized form carrying another value is rejected when read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Held separately from the ids of the two components; the no-arg constructor leaves it 0, and
	 * no code here makes it match them.
	 */
	private long contractID;
	private ContractComponentGrmCharges garmentCharges;
	private ContractComponentNonGrmCharges nonGarmentCharges;

	public ContractComponentProductSettingsChargesDTO()
	{
	}

	public ContractComponentProductSettingsChargesDTO(long contractID)
	{
		this.contractID = contractID;
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public ContractComponentGrmCharges getGarmentCharges()
	{
		return garmentCharges;
	}

	public void setGarmentCharges(ContractComponentGrmCharges garmentCharges)
	{
		this.garmentCharges = garmentCharges;
	}

	public ContractComponentNonGrmCharges getNonGarmentCharges()
	{
		return nonGarmentCharges;
	}

	public void setNonGarmentCharges(ContractComponentNonGrmCharges nonGarmentCharges)
	{
		this.nonGarmentCharges = nonGarmentCharges;
	}
}
