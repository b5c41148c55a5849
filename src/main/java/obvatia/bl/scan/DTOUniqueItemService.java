/*
 * Serializable carrier of a unique item's numeric id, primary ID string and remark, each set and
 * read unchanged.
 */
package obvatia.bl.scan;

import java.io.Serializable;

public class DTOUniqueItemService implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to 0 when setID is never called; its accessors use the upper-case ID spelling.
	 */
	private long id;
	private String primaryID;
	private String remark;

	public void setID(long id)
	{
		this.id = id;
	}

	public void setPrimaryID(String primaryID)
	{
		this.primaryID = primaryID;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public long getID()
	{
		return id;
	}

	public String getPrimaryID()
	{
		return primaryID;
	}

	public String getRemark()
	{
		return remark;
	}
}
