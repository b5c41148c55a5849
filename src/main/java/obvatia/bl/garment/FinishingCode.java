/*
 * Persistent entity holding a code string; constructors taking an id keep that id, and the
 * no-argument one passes -1.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class FinishingCode extends PersistentObject
{
	private String code;

	public FinishingCode()
	{
		super(-1);
	}

	public FinishingCode(long id)
	{
		super(id);
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}

	public FinishingCode(long id, String code)
	{
		super(id);
		this.code = code;
	}
}
