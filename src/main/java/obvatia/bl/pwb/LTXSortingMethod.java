/*
 * Holds a sorting method's code, plain description string and int sort type.
 * CustomerResidentialSettings links to it.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * A sorting method of residential (PWB) customers' laundry.
 */
public class LTXSortingMethod extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * An int that defaults to 0 until set.
	 */
	private int sortType;

	public LTXSortingMethod()
	{
		super();
	}

	public LTXSortingMethod(long id)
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public int getSortType()
	{
		return sortType;
	}

	public void setSortType(int sortType)
	{
		this.sortType = sortType;
	}
}
