package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

/** The billing method 6 values per number of deliveries a week, shared by product list and contract product lines. */
public class BasicPersistentObjectBM6DelDays extends PersistentObject
{
	/**
	 * Whether the circulating inventory multiplier and the load share were changed;
	 * fillDefaultValues resets both flags to false.
	 */
	private boolean changedCircInvMultiplier;
	private boolean changedLoadPercPerDay;
	private Double circInventoryMultiplier;
	/**
	 * Null until set or until fillDefaultValues sets it to 1, so callers must allow for null.
	 */
	private Integer deliveriesPerWeek;
	private Double loadPercentPerDay;

	public BasicPersistentObjectBM6DelDays()
	{
	}

	public BasicPersistentObjectBM6DelDays(long id)
	{
		super(id);
	}

	public void setChangedCircInvMultiplier(boolean changedCircInvMultiplier)
	{
		this.changedCircInvMultiplier = changedCircInvMultiplier;
	}

	public void setChangedLoadPercPerDay(boolean changedLoadPercPerDay)
	{
		this.changedLoadPercPerDay = changedLoadPercPerDay;
	}

	public void setCircInventoryMultiplier(Double circInventoryMultiplier)
	{
		this.circInventoryMultiplier = circInventoryMultiplier;
	}

	public void setDeliveriesPerWeek(Integer deliveriesPerWeek)
	{
		this.deliveriesPerWeek = deliveriesPerWeek;
	}

	public void setLoadPercentPerDay(Double loadPercentPerDay)
	{
		this.loadPercentPerDay = loadPercentPerDay;
	}

	public Double getCircInventoryMultiplier()
	{
		return circInventoryMultiplier;
	}

	public Integer getDeliveriesPerWeek()
	{
		return deliveriesPerWeek;
	}

	public Double getLoadPercentPerDay()
	{
		return loadPercentPerDay;
	}

	/** Neutral values: one delivery a week, circulating inventory multiplier of 1, no load share, nothing changed. */
	public void fillDefaultValues()
	{
		deliveriesPerWeek = 1;
		circInventoryMultiplier = 1.0;
		loadPercentPerDay = 0.0;
		changedCircInvMultiplier = false;
		changedLoadPercPerDay = false;
	}
}
