/*
 * Holds the settings of a sort batch definition: its batch number, description, color, day, plant,
 * and the byPasssorting and sharedBufferRail flags. SortBatch carries the same seven values in
 * fields of its own and can link back to a definition, and RouteStop can also point to one.
 * Copying values between these objects is left to callers.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;

public class SortBatchDefinition extends PersistentObject
{
	private int batchNumber;
	private String description;
	private String color;
	private Day day;
	private Plant plant;
	/**
	 * Uses the same triple-s accessor names as SortBatch.
	 */
	private boolean byPasssorting;
	private boolean sharedBufferRail;

	public SortBatchDefinition()
	{
	}

	public SortBatchDefinition(long id)
	{
		super(id);
	}

	public int getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public boolean isByPasssorting()
	{
		return byPasssorting;
	}

	public void setByPasssorting(boolean byPasssorting)
	{
		this.byPasssorting = byPasssorting;
	}

	public boolean isSharedBufferRail()
	{
		return sharedBufferRail;
	}

	public void setSharedBufferRail(boolean sharedBufferRail)
	{
		this.sharedBufferRail = sharedBufferRail;
	}
}
