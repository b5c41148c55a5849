/*
 * Describes a plant as a mutable bean. It holds a code, name and description, contact numbers and
 * a time zone string, plus references to an address, a country, a language and a list of
 * departments. Every setter stores its value as given, and every getter returns it unchanged.
 */
package obvatia.bl.plant;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Language;

/** A plant (PLANT): a laundry site with its address, language and time zone. */
public class Plant extends PersistentObject
{
	private String code;
	private String name;
	private String description;
	/**
	 * A shared Address from the customer package; it is not copied.
	 */
	private Address address;
	private Country country;
	private Language language;
	private String phoneNo;
	private String faxNo;
	/**
	 * Kept as free text; nothing here parses it or checks that it is a valid zone id.
	 */
	private String timezone;
	/**
	 * Null until setAllPlantDepartments runs; the list is stored and returned by reference, so
	 * adding to the returned list changes this plant's departments.
	 */
	private ArrayList<PlantDepartment> allPlantDepartments;

	public Plant()
	{
	}

	public Plant(long id)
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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public Country getCountry()
	{
		return country;
	}

	public void setCountry(Country country)
	{
		this.country = country;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo)
	{
		this.phoneNo = phoneNo;
	}

	public String getFaxNo()
	{
		return faxNo;
	}

	public void setFaxNo(String faxNo)
	{
		this.faxNo = faxNo;
	}

	public String getTimezone()
	{
		return timezone;
	}

	public void setTimezone(String timezone)
	{
		this.timezone = timezone;
	}

	public ArrayList<PlantDepartment> getAllPlantDepartments()
	{
		return allPlantDepartments;
	}

	public void setAllPlantDepartments(ArrayList<PlantDepartment> allPlantDepartments)
	{
		this.allPlantDepartments = allPlantDepartments;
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
