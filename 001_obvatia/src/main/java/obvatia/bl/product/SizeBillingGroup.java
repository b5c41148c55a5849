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

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
