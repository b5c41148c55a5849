/*
 * Pairs a short day ID with the ID of a delivery scheme; the constructor sets both, and the
 * setters can change them later.
 */
package obvatia.dto.delivery;

public class DTODayOfWeekDeliveryScheme
{
	private short dayId;
	private long deliverySchemeId;

	public DTODayOfWeekDeliveryScheme(short dayId, long deliverySchemeId)
	{
		this.dayId = dayId;
		this.deliverySchemeId = deliverySchemeId;
	}

	public short getDayID()
	{
		return dayId;
	}

	public void setDayID(short dayId)
	{
		this.dayId = dayId;
	}

	public long getDeliverySchemeID()
	{
		return deliverySchemeId;
	}

	public void setDeliverySchemeID(long deliverySchemeId)
	{
		this.deliverySchemeId = deliverySchemeId;
	}
}
