package obvatia.bl.scan;

import obvatia.bl.product.Activity;
import obvatia.bl.PersistentObjectDesc;

public class RepairType extends PersistentObjectDesc
{
	private Activity activity;
	private String code;

	public RepairType()
	{
		super(-1);
	}

	public RepairType(long id)
	{
		super(id);
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
