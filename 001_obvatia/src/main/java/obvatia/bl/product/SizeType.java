package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A size type (SIZETYPE), grouping the sizes a product comes in. */
public class SizeType extends PersistentObjectDesc
{
	private String code;

	public SizeType()
	{
	}

	public SizeType(long id)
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
