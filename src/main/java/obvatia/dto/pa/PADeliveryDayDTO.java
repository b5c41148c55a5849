/*
 * Holds one delivery day for the packing app: the date as a long, a colour as text, and two int
 * percentages, packed and parked.
 */
package obvatia.dto.pa;

public class PADeliveryDayDTO
{
	private long deliveryDate;
	private String dayColor;
	/**
	 * Plain ints with no range check, so nothing here keeps either value between 0 and 100.
	 */
	private int packedPercent;
	private int parkedPercent;

	public long getDeliveryDate()
	{
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate)
	{
		this.deliveryDate = deliveryDate;
	}

	public String getDayColor()
	{
		return dayColor;
	}

	public void setDayColor(String dayColor)
	{
		this.dayColor = dayColor;
	}

	public int getPackedPercent()
	{
		return packedPercent;
	}

	public void setPackedPercent(int packedPercent)
	{
		this.packedPercent = packedPercent;
	}

	public int getParkedPercent()
	{
		return parkedPercent;
	}

	public void setParkedPercent(int parkedPercent)
	{
		this.parkedPercent = parkedPercent;
	}
}
