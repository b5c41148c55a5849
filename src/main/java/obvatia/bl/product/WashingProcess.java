/*
 * Holds a washing process's code and sort code alongside the inherited per-language descriptions.
 * The three-argument constructor fills the id, code and one description in a single call.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/** A washing process (WASHINGPROCESS). */
public class WashingProcess extends PersistentObjectDesc
{
	private String code;

	public WashingProcess()
	{
	}

	public WashingProcess(long id)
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

	/** A washing process with its id, code and one description. */
	public WashingProcess(long id, String code, DescriptionObject description)
	{
		super(id);
		setCode(code);
		addDescription(description);
	}

	/**
	 * Kept apart from code and not filled by the three-argument constructor, so it stays null
	 * until setSortCode is called.
	 */
	private String sortCode;

	public String getSortCode()
	{
		return sortCode;
	}

	public void setSortCode(String sortCode)
	{
		this.sortCode = sortCode;
	}
}
