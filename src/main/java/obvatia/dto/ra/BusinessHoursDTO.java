package obvatia.dto.ra;

/**
 * The opening hours of a stop on one day as the route assistant gets them (times as text).
 */
public class BusinessHoursDTO
{
	/**
	 * A byte, so the value is limited to -128..127. Nothing here checks which day numbers are
	 * valid.
	 */
	private byte dayNumber;
	/**
	 * All four times are plain text and are not parsed or compared here. Break times may stay
	 * null.
	 */
	private String startTime;
	private String endTime;
	private String breakStart;
	private String breakEnd;

	public byte getDayNumber()
	{
		return dayNumber;
	}

	public void setDayNumber(byte dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public String getStartTime()
	{
		return startTime;
	}

	public void setStartTime(String startTime)
	{
		this.startTime = startTime;
	}

	public String getEndTime()
	{
		return endTime;
	}

	public void setEndTime(String endTime)
	{
		this.endTime = endTime;
	}

	public String getBreakStart()
	{
		return breakStart;
	}

	public void setBreakStart(String breakStart)
	{
		this.breakStart = breakStart;
	}

	public String getBreakEnd()
	{
		return breakEnd;
	}

	public void setBreakEnd(String breakEnd)
	{
		this.breakEnd = breakEnd;
	}
}
