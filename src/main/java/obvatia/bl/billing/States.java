/*
 * Persistent record with a code, a name and a turnover group, each a plain field whose setter
 * stores the value unchanged; the no-argument constructor leaves all three null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class States extends PersistentObject
{
	private String code;
	private TurnoverGroup turnoverGroup;

	public States()
	{
	}

	public States(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	private String name;

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}
}
