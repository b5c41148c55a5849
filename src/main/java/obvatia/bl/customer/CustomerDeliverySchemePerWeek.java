package obvatia.bl.customer;

import java.util.ArrayList;

/**
 * A delivery scheme of a customer with the days of the week it is delivered on.
 */
public class CustomerDeliverySchemePerWeek extends DeliveryScheme
{
	/**
	 * Null until set. The setter keeps the list it is given, so later changes by the caller show
	 * here.
	 */
	private ArrayList<Day> allDays;

	public CustomerDeliverySchemePerWeek()
	{
		super();
	}

	public CustomerDeliverySchemePerWeek(long id)
	{
		super(id);
	}

	public ArrayList<Day> getAllDays()
	{
		return allDays;
	}

	public void setAllDays(ArrayList<Day> allDays)
	{
		this.allDays = allDays;
	}
}
