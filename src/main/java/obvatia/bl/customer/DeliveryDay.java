/*
 * Builds on Day by adding a delivery type code and two activity flags. An instance is made either
 * from an ID or by copying an existing Day.
 */
package obvatia.bl.customer;

/**
 * A day on which a customer or product is delivered, with its delivery type.
 */
public class DeliveryDay extends Day
{
	private char deliveryType;
	private boolean activeInFuture;
	private boolean activeRouteStopForDeliveryDay;

	public DeliveryDay(long id)
	{
		super(id);
	}

	public char getDeliveryType()
	{
		return deliveryType;
	}

	public void setDeliveryType(char deliveryType)
	{
		this.deliveryType = deliveryType;
	}

	public boolean isActiveInFuture()
	{
		return activeInFuture;
	}

	public void setActiveInFuture(boolean activeInFuture)
	{
		this.activeInFuture = activeInFuture;
	}

	public boolean isActiveRouteStopForDeliveryDay()
	{
		return activeRouteStopForDeliveryDay;
	}

	public void setActiveRouteStopForDeliveryDay(boolean activeRouteStopForDeliveryDay)
	{
		this.activeRouteStopForDeliveryDay = activeRouteStopForDeliveryDay;
	}

	/**
	 * Copies the Day's ID, number, colour, user, timestamp, descriptions, codes and delivery-day
	 * flag, but not its description or route stops. The code list is shared, not copied, so adding
	 * a code to one shows in both. A null day throws NullPointerException.
	 */
	public DeliveryDay(Day day)
	{
		super(day.getID());
		setDayNumber(day.getDayNumber());
		setColor(day.getColor());
		setSystemUserID(day.getSystemUserID());
		setTimestamp(day.getTimestamp());
		setAllDescriptions(day.getAllDescriptions());
		setAllCodes(day.getAllCodes());
		setActiveCustomerDeliveryDay(day.isActiveCustomerDeliveryDay());
	}
}
