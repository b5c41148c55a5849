/*
 * Holds a contract type's code and description. The no-argument constructor sets no id itself, and
 * the other constructor passes the given id on to PersistentObject.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A contract type (CONTRACTTYPE). */
public class ContractType extends PersistentObject
{
	private String code;
	private String description;

	public ContractType()
	{
	}

	public ContractType(long id)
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
