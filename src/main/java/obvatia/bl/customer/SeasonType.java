/*
 * A persisted season type with a code, which Season points to; its description comes from
 * PersistentObjectDesc.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class SeasonType extends PersistentObjectDesc
{
	private String code;

	public SeasonType()
	{
		super();
	}

	public SeasonType(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
