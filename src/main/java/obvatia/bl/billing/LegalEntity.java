/*
 * A persistent object whose only field of its own is a code string, which starts as null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class LegalEntity extends PersistentObject
{
	private String code;


	public LegalEntity()
	{
	}

	public LegalEntity(long id)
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
