/*
 * Holds a customer's number, name, search name and city together with a span split into days,
 * hours and minutes, each stored exactly as set.
 */
package obvatia.dto.customer;

/**
 * A customer by number, name and city, with a time span in days, hours and minutes.
 */
public class DTOCustomerInfo
{
	private long number;
	private String name;
	private String searchName;
	private String city;
	/**
	 * The three parts are not normalised: setting 90 minutes keeps 90 rather than becoming 1 hour
	 * and 30 minutes.
	 */
	private int days;
	private int hours;
	private int min;

	public DTOCustomerInfo()
	{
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

	public String getSearchName()
	{
		return searchName;
	}

	public void setSearchName(String searchName)
	{
		this.searchName = searchName;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public int getDays()
	{
		return days;
	}

	public void setDays(int days)
	{
		this.days = days;
	}

	public int getHours()
	{
		return hours;
	}

	public void setHours(int hours)
	{
		this.hours = hours;
	}

	public int getMin()
	{
		return min;
	}

	public void setMin(int min)
	{
		this.min = min;
	}

	/**
	 * Sets only the number; every other field stays null or 0.
	 */
	public DTOCustomerInfo(long number)
	{
		this.number = number;
	}
}
