package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SizeBillingGroup extends PersistentObject
{
	public SizeBillingGroup()
	{
		super();
	}

	public SizeBillingGroup(long id)
	{
		super(id);
	}

	private String code;
	/**
	 * A new group is not standard until setStandard(true) is called.
	 */
	private boolean standard;

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	/** Whether this is a standard size billing group (column STANDARD 'Y'). */
	public boolean isStandard()
	{
		return standard;
	}

	public void setStandard(boolean standard)
	{
		this.standard = standard;
	}
}
