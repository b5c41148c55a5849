/* Stand-in for outside code that cannot be had here: a generated type of the Vertex O Series tax web service (types90), with the members the program calls only. */
package com.vertexinc.oseries.services.types90;


public class SellerType
{
	private String company;

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}

	private String division;

	public String getDivision()
	{
		return division;
	}

	public void setDivision(String division)
	{
		this.division = division;
	}

	private LocationType physicalOrigin;

	public LocationType getPhysicalOrigin()
	{
		return physicalOrigin;
	}

	public void setPhysicalOrigin(LocationType physicalOrigin)
	{
		this.physicalOrigin = physicalOrigin;
	}

	private LocationType administrativeOrigin;

	public LocationType getAdministrativeOrigin()
	{
		return administrativeOrigin;
	}

	public void setAdministrativeOrigin(LocationType administrativeOrigin)
	{
		this.administrativeOrigin = administrativeOrigin;
	}
}
