/*
 * Holds a name, a tax authority code and a TurnoverGroup reference as plain fields, and the
 * setters check nothing.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class CityCounty extends PersistentObject
{
	private String name;
	private String taxAuthorityCode;
	/**
	 * Null until setTurnoverGroup is called, because the no-argument constructor sets no field.
	 */
	private TurnoverGroup turnoverGroup;

	public CityCounty()
	{
	}

	public CityCounty(long id)
	{
		super(id);
	}

	public String getName()
	{
		return name;
	}

	public String getTaxAuthorityCode()
	{
		return taxAuthorityCode;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTaxAuthorityCode(String taxAuthorityCode)
	{
		this.taxAuthorityCode = taxAuthorityCode;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}
}
