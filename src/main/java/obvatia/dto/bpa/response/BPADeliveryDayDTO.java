/*
 * Describes one delivery day in a response: its date as a long, a colour string and an int
 * percentage, all set and read through accessors.
 */
package obvatia.dto.bpa.response;

public class BPADeliveryDayDTO
{
	private String dayColor;
	/**
	 * The percentage is an int with no range check; it is 0 when unset.
	 */
	private int percentage;
	/**
	 * The date is a plain long whose unit is not fixed here; it defaults to 0.
	 */
	private long deliveryDate;

	public String getDayColor()
	{
		return dayColor;
	}

	public void setDayColor(String dayColor)
	{
		this.dayColor = dayColor;
	}

	public int getPercentage()
	{
		return percentage;
	}

	public void setPercentage(int percentage)
	{
		this.percentage = percentage;
	}

	public long getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}
}
