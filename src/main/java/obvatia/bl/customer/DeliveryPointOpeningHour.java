/*
 * Holds one persistent child row with a delivery point, a day, and a start and end time.
 */
package obvatia.bl.customer;

import java.sql.Time;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The opening hours of a delivery point on one day.
 */
public class DeliveryPointOpeningHour extends PersistentObject implements IPOChild
{
	/**
	 * Back-reference. Setting it does not add this row to the point's openingHours list.
	 */
	private DeliveryPoint deliveryPoint;
	private Day day;
	/**
	 * Nothing here checks that startTime precedes endTime or that a point has only one row per
	 * day. Both times are null until set.
	 */
	private Time startTime;
	private Time endTime;
	private char dbFlag;

	public DeliveryPointOpeningHour()
	{
		super();
	}

	public DeliveryPointOpeningHour(long id)
	{
		super(id);
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public Time getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Time startTime)
	{
		this.startTime = startTime;
	}

	public Time getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Time endTime)
	{
		this.endTime = endTime;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
