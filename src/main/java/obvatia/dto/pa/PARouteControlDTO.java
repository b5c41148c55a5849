/*
 * Holds a route control with its number and description, the packing deadline and day as ints,
 * packed and parked percentages, and a plant department. Every field is set on its own and starts
 * at 0 or null.
 */
package obvatia.dto.pa;

/**
 * A route control as the packing app gets it.
 */
public class PARouteControlDTO
{
	private long routeControlId;
	private long routeNumber;
	private String routeDescription;
	/**
	 * An int here, while PAPackingNoteDTO keeps packingDeadLine as a long, so a value copied from
	 * there must fit in an int.
	 */
	private int packingDeadline;
	private int packingDay;
	/**
	 * The percentages are plain ints; nothing here keeps them within 0 to 100 or makes packed and
	 * parked add up to any total.
	 */
	private int packedPercent;
	private int parkedPercent;
	private long plantDepartmentId;
	/**
	 * Rejected packing note numbers are kept as one string rather than a list, so a caller that
	 * needs single numbers has to split it.
	 */
	private String packingNoteNumbersRejected;

	public long getRouteControlId()
	{
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId)
	{
		this.routeControlId = routeControlId;
	}

	public long getRouteNumber()
	{
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber)
	{
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}

	public int getPackingDeadline()
	{
		return packingDeadline;
	}

	public void setPackingDeadline(int packingDeadline)
	{
		this.packingDeadline = packingDeadline;
	}

	public int getPackingDay()
	{
		return packingDay;
	}

	public void setPackingDay(int packingDay)
	{
		this.packingDay = packingDay;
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

	public long getPlantDepartmentId()
	{
		return plantDepartmentId;
	}

	public void setPlantDepartmentId(long plantDepartmentId)
	{
		this.plantDepartmentId = plantDepartmentId;
	}

	public String getPackingNoteNumbersRejected()
	{
		return packingNoteNumbersRejected;
	}

	public void setPackingNoteNumbersRejected(String packingNoteNumbersRejected)
	{
		this.packingNoteNumbersRejected = packingNoteNumbersRejected;
	}
}
