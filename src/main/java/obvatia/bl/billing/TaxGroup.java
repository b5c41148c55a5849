/*
 * Stores a tax group as a persisted record: a code, a description and the country it belongs to,
 * with its id held by the PersistentObject base. The fields can be filled through the full
 * constructor or through the setters, in any order.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.Country;
import obvatia.bl.PersistentObject;

public class TaxGroup extends PersistentObject
{
	private String code;
	private String description;
	private Country country;

	/**
	 * Code, description and country stay null until they are set.
	 */
	public TaxGroup()
	{
	}

	public TaxGroup(long id)
	{
		super(id);
	}

	public TaxGroup(long id, String code, String description, Country country)
	{
		super(id);
		this.code = code;
		this.description = description;
		this.country = country;
	}

	public String getCode()
	{
		return code;
	}

	public Country getCountry()
	{
		return country;
	}

	public String getDescription()
	{
		return description;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}
}
