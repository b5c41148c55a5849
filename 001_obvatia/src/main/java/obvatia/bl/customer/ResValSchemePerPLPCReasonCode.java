package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * The residual value scheme a customer's product uses for a reason code.
 */
public class ResValSchemePerPLPCReasonCode extends PersistentObject
{
	public ResValSchemePerPLPCReasonCode()
	{
		super();
	}

	public ResValSchemePerPLPCReasonCode(long id)
	{
		super(id);
	}
}
