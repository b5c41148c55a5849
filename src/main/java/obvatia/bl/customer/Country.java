/*
 * Stores a country's code, its description and its default Currency. The code and description fit
 * the countryCode and countryDescription arguments of Address.getAddressFormatedByCountryCode.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Country extends PersistentObject
{
	private String code;
	private String description;
	private Currency defaultCurrency;

	public Country()
	{
		super();
	}

	public Country(long id)
	{
		super(id);
	}

	/**
	 * Sets the id, code and description in one step; defaultCurrency stays null until
	 * setDefaultCurrency is called.
	 */
	public Country(long id, String code, String description)
	{
		super(id);
		this.code = code;
		this.description = description;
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

	public Currency getDefaultCurrency()
	{
		return defaultCurrency;
	}

	public void setDefaultCurrency(Currency defaultCurrency)
	{
		this.defaultCurrency = defaultCurrency;
	}
}
