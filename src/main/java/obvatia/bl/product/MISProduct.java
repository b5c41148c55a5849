/*
 * A grouping record that adds an optional code to the inherited descriptions; the one-argument
 * constructor leaves code null, and the two-argument one sets it directly.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/** A management information product group (MISPRODUCT). */
public class MISProduct extends PersistentObjectDesc
{
	public MISProduct()
	{
	}

	public MISProduct(long id)
	{
		super(id);
	}

	private String code;

	public MISProduct(long id, String code)
	{
		super(id);
		this.code = code;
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
