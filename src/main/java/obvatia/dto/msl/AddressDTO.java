/*
 * Holds an address as three separate strings: street, zip code and city. Each is null until its
 * setter runs. The class is Serializable, so it can be serialized inside an MSLBusinessUnitDTO.
 */
package obvatia.dto.msl;

import java.io.Serializable;

/** An address as the MSL client gets it. */
public class AddressDTO implements Serializable
{
	private String street;
	private String zipCode;
	private String city;

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getZipCode()
	{
		return zipCode;
	}

	public void setZipCode(String zipCode)
	{
		this.zipCode = zipCode;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}
}
