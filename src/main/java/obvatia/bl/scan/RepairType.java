/*
 * A described persistent type of repair, tied to an activity, with a code, a defaultFor value and
 * a default time, all set through plain accessors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.product.Activity;

public class RepairType extends PersistentObjectDesc
{
	private Activity activity;
	private int defaultFor;
	private String code;

	/**
	 * Passes -1 to the base class as the id.
	 */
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

	public int getDefaultFor()
	{
		return defaultFor;
	}

	public void setDefaultFor(int defaultFor)
	{
		this.defaultFor = defaultFor;
	}

	/**
	 * An int with no unit conversion or range check here; 0 until set.
	 */
	private int defaultTime;

	public int getDefaultTime()
	{
		return defaultTime;
	}

	public void setDefaultTime(int defaultTime)
	{
		this.defaultTime = defaultTime;
	}
}
