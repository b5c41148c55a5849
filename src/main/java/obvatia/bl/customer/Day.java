package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.AmountPerDay;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.RouteStop;

/**
 * A day of the week (DAY table); dayNumber is the ABS day of the week, with a code and a description per language.
 */
public class Day extends PersistentObjectDesc
{
	private byte dayNumber;
	private String color;
	private boolean activeCustomerDeliveryDay;
	private String description;
	private ArrayList<RouteStop> routeStops;

	public Day()
	{
		super();
	}

	public Day(long id)
	{
		super(id);
	}

	public byte getDayNumber()
	{
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public boolean isActiveCustomerDeliveryDay()
	{
		return activeCustomerDeliveryDay;
	}

	public void setActiveCustomerDeliveryDay(boolean activeCustomerDeliveryDay)
	{
		this.activeCustomerDeliveryDay = activeCustomerDeliveryDay;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The list starts empty, so getCode returns null before any code is added. setAllCodes keeps
	 * the list it is given, not a copy, so DeliveryDay(Day) shares its list with the day it
	 * copies.
	 */
	private ArrayList<DescriptionObject> allCodes = new ArrayList<>();

	public void addCode(DescriptionObject code)
	{
		allCodes.add(code);
	}

	public ArrayList<DescriptionObject> getAllCodes()
	{
		return allCodes;
	}

	public void setAllCodes(ArrayList<DescriptionObject> allCodes)
	{
		this.allCodes = allCodes;
	}

	/**
	 * The code in the given language, or null.
	 */
	public DescriptionObject getCode(Language language)
	{
		for (DescriptionObject code : allCodes)
		{
			// A code without a language, or a null language, never matches. The null checks keep
			// getID off a null.
			if (code.getLanguage() != null && language != null && code.getLanguage().getID() == language.getID())
			{
				return code;
			}
		}
		// When no code is in the language, the first code is returned. Null comes back only when
		// there are no codes at all. For example, codes in two languages, asked for a third, give
		// the first code.
		return allCodes.isEmpty() ? null : allCodes.get(0);
	}

	/** A day also equals the amount per day of its day (as a standard delivery line's amounts are read), so a day is removed from them. */
	@Override
	public boolean equals(Object other)
	{
		// Equality with an AmountPerDay goes by day ID alone. Against anything else the
		// PersistentObjectDesc rule applies.
		return other instanceof AmountPerDay ? ((AmountPerDay) other).getDayID() == getID() : super.equals(other);
	}

	/**
	 * Whether the list of days holds the day with the given ABS day-of-week number.
	 */
	public static boolean containsDay(List<? extends Day> days, int dayNumber)
	{
		if (days == null)
		{
			return false;
		}
		for (Day day : days)
		{
			// A null list and null entries hold no day, so they give false instead of failing.
			if (day != null && day.getDayNumber() == dayNumber)
			{
				return true;
			}
		}
		return false;
	}

	/** The route stops visiting on this day (set when read with a customer delivery scheme). */	public ArrayList<RouteStop> getRouteStops()
	{
		return routeStops;
	}

	public void setRouteStops(ArrayList<RouteStop> routeStops)
	{
		this.routeStops = routeStops;
	}
}
