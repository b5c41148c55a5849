/*
 * Persistent object holding one product sort group code.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A sort group of products (PRODUCTSORTGROUP). */
public class ProductSortGroup extends PersistentObject
{
	private String code;

	/**
	 * Declares no super call, so the base class's no-argument constructor runs rather than one
	 * given an ID.
	 */
	public ProductSortGroup()
	{
	}

	public ProductSortGroup(long id)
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
