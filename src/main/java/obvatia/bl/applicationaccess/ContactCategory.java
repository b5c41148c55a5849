/*
 * Adds a code and a default flag to a category that keeps its per-language descriptions through
 * PersistentObjectDesc.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/** A category of customer contacts (CONTACTCATEGORY). */
public class ContactCategory extends PersistentObjectDesc
{
	private String code;
	/**
	 * A plain flag; nothing here stops several categories from carrying it.
	 */
	private boolean defaultContactCategory;

	public ContactCategory()
	{
	}

	public ContactCategory(long id)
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

	public boolean isDefaultContactCategory()
	{
		return defaultContactCategory;
	}

	public void setDefaultContactCategory(boolean defaultContactCategory)
	{
		this.defaultContactCategory = defaultContactCategory;
	}
}
