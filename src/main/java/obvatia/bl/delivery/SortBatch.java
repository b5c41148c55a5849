/*
 * Records one dated batch for a plant and a day, with an optional link to a SortBatchDefinition.
 * The batch number, description, color and the two flags that the definition also carries are
 * separate fields here, so changing one object does not update the other. The four garment counts
 * are independent longs, and no code here keeps numberOfGarmentsTotal equal to any sum of the
 * others.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.plant.Plant;

import java.sql.Date;

public class SortBatch extends PersistentObject
{
	private SortBatchDefinition sortBatchDefinition;
	private Plant plant;
	private Day day;
	private int batchNumber;
	private Date batchDate;
	private String description;
	private String color;
	/**
	 * A bare int code; no range or set of allowed values is enforced.
	 */
	private int status;
	private boolean sharedBufferRail;
	/**
	 * The accessor names keep the triple s: isByPasssorting and setByPasssorting.
	 */
	private boolean byPasssorting;
	/**
	 * These counts are longs, so values above Integer.MAX_VALUE fit. Each setter overwrites the
	 * count, so adding to it means reading it, adding and setting the result back.
	 */
	private long numberOfGarments;
	private long numberOfGarmentsInscan;
	private long numberOfGarmentsNoInscan;
	private long numberOfGarmentsTotal;

	public SortBatch()
	{
	}

	public SortBatch(long id)
	{
		super(id);
	}

	public SortBatchDefinition getSortBatchDefinition()
	{
		return sortBatchDefinition;
	}

	public void setSortBatchDefinition(SortBatchDefinition sortBatchDefinition)
	{
		this.sortBatchDefinition = sortBatchDefinition;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public int getBatchNumber()
	{
		return batchNumber;
	}

	public void setBatchNumber(int batchNumber)
	{
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate()
	{
		return batchDate;
	}

	public void setBatchDate(Date batchDate)
	{
		this.batchDate = batchDate;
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

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public boolean isSharedBufferRail()
	{
		return sharedBufferRail;
	}

	public void setSharedBufferRail(boolean sharedBufferRail)
	{
		this.sharedBufferRail = sharedBufferRail;
	}

	public boolean isByPasssorting()
	{
		return byPasssorting;
	}

	public void setByPasssorting(boolean byPasssorting)
	{
		this.byPasssorting = byPasssorting;
	}

	public long getNumberOfGarments()
	{
		return numberOfGarments;
	}

	public void setNumberOfGarments(long numberOfGarments)
	{
		this.numberOfGarments = numberOfGarments;
	}

	public long getNumberOfGarmentsInscan()
	{
		return numberOfGarmentsInscan;
	}

	public void setNumberOfGarmentsInscan(long numberOfGarmentsInscan)
	{
		this.numberOfGarmentsInscan = numberOfGarmentsInscan;
	}

	public long getNumberOfGarmentsNoInscan()
	{
		return numberOfGarmentsNoInscan;
	}

	public void setNumberOfGarmentsNoInscan(long numberOfGarmentsNoInscan)
	{
		this.numberOfGarmentsNoInscan = numberOfGarmentsNoInscan;
	}

	public long getNumberOfGarmentsTotal()
	{
		return numberOfGarmentsTotal;
	}

	public void setNumberOfGarmentsTotal(long numberOfGarmentsTotal)
	{
		this.numberOfGarmentsTotal = numberOfGarmentsTotal;
	}
}
