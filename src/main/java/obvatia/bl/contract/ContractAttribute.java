package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract attribute a compliancy rule can be kept for (CONTRACTATTRIBUTE). */
public class ContractAttribute extends PersistentObject
{
	/**
	 * internalName is null until set.
	 */
	private String internalName;
	/**
	 * groupNumber is 0 until set, which is outside the groups 10 to 13; the setter accepts any
	 * int.
	 */
	private int groupNumber;
	private int sequenceNumber;

	public ContractAttribute()
	{
	}

	public ContractAttribute(long id)
	{
		super(id);
	}

	/** The name the attribute is known by in compliancy rules (e.g. RentPrice). */
	public String getInternalName()
	{
		return internalName;
	}

	public void setInternalName(String internalName)
	{
		this.internalName = internalName;
	}

	/** The compliancy group of the attribute (10 billing, 11 pricing, 12 logistics, 13 miscellaneous). */
	public int getGroupNumber()
	{
		return groupNumber;
	}

	public void setGroupNumber(int groupNumber)
	{
		this.groupNumber = groupNumber;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}
}
