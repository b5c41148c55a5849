package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract attribute a compliancy rule can be kept for (CONTRACTATTRIBUTE). */
public class ContractAttribute extends PersistentObject
{
	public ContractAttribute()
	{
	}

	public ContractAttribute(long id)
	{
		super(id);
	}
}
