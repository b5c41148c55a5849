package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class TurnoverGroup extends PersistentObjectDesc
{
	private String code;

	public TurnoverGroup()
	{
	}

	public TurnoverGroup(long id)
	{
		super(id);
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
