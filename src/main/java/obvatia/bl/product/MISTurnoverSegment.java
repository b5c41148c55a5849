/*
 * A code and description pair held as plain strings, both null until set; unlike the
 * PersistentObjectDesc classes, it keeps one description with no language attached.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A turnover segment of the management information reports.
 */
public class MISTurnoverSegment extends PersistentObject
{
	private String code;
	private String description;

	public MISTurnoverSegment()
	{
		super();
	}

	public MISTurnoverSegment(long id)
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
}
