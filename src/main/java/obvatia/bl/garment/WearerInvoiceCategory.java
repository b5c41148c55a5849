/*
 * Holds one invoice category as a code and a description on top of the persisted id; both strings
 * start null and are stored exactly as passed.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerInvoiceCategory extends PersistentObject
{
	private String code;
	private String description;

	public WearerInvoiceCategory()
	{
		super(-1);
	}

	public WearerInvoiceCategory(long id)
	{
		super(id);
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCode()
	{
		return code;
	}

	public String getDescription()
	{
		return description;
	}
}
