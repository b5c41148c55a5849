/*
 * Holds an employee's id, number, name and mobile number, each changeable through its setter.
 */
package obvatia.dto.plant;

import obvatia.dto.DTONumber;

public class DTOEmployee
{
	private long id;
	private long number;
	private String name;
	/**
	 * Holds the DTONumber reference as given; neither constructor sets it, so it is null unless
	 * setDTOMobile is called.
	 */
	private DTONumber dtoMobile;

	/**
	 * Builds an employee from the id alone; number stays 0 and name stays null until set.
	 */
	public DTOEmployee(long id)
	{
		this.id = id;
	}

	public DTOEmployee(long id, long number, String name)
	{
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getNumber()
	{
		return number;
	}

	public void setNumber(long number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public DTONumber getDTOMobile()
	{
		return dtoMobile;
	}

	public void setDTOMobile(DTONumber dtoMobile)
	{
		this.dtoMobile = dtoMobile;
	}
}
