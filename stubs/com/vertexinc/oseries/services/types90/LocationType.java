/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;


public class LocationType
{
	private Integer taxAreaId;

	public Integer getTaxAreaId()
	{
		return taxAreaId;
	}

	public void setTaxAreaId(Integer taxAreaId)
	{
		this.taxAreaId = taxAreaId;
	}

	private String streetAddress1;

	public String getStreetAddress1()
	{
		return streetAddress1;
	}

	public void setStreetAddress1(String streetAddress1)
	{
		this.streetAddress1 = streetAddress1;
	}

	private String city;

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	private String mainDivision;

	public String getMainDivision()
	{
		return mainDivision;
	}

	public void setMainDivision(String mainDivision)
	{
		this.mainDivision = mainDivision;
	}

	private String subDivision;

	public String getSubDivision()
	{
		return subDivision;
	}

	public void setSubDivision(String subDivision)
	{
		this.subDivision = subDivision;
	}

	private String postalCode;

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	private String country;

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}
}
