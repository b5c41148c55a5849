/*
 * Keeps counts of packing notes per status for one route control and lets callers ask whether any
 * chosen status has a count above zero. updateCounters replaces all four counts together, so
 * hasCounters always reflects the last update. Before any update every count is 0, so hasCounters
 * returns false. packingStatusAfterUpdate is a separate value that the caller sets and reads.
 */
package obvatia.dto.billing;

public class DTORouteControlPackingStatus
{
	private int countStatusInProgress;
	private int countStatusProcessed;
	private int packingStatusAfterUpdate;

	private long id;
	private int countStatusNew;
	private int countStatusCancelled;

	public DTORouteControlPackingStatus()
	{
	}

	public DTORouteControlPackingStatus(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	/** Sets the packing note counts per status: new, in progress, processed, cancelled. */
	public void updateCounters(int countStatusNew, int countStatusInProgress, int countStatusProcessed, int countStatusCancelled)
	{
		// All four counts are overwritten in one call; passing 0 clears a status, and there is no
		// way to update just one count.
		this.countStatusNew = countStatusNew;
		this.countStatusInProgress = countStatusInProgress;
		this.countStatusProcessed = countStatusProcessed;
		this.countStatusCancelled = countStatusCancelled;
	}

	/** Whether any of the chosen counters (new, in progress, processed, cancelled) is above zero. */
	public boolean hasCounters(boolean statusNew, boolean statusInProgress, boolean statusProcessed, boolean statusCancelled)
	{
		// Each flag gates only its own count. For example, with counts new 0, in progress 2,
		// processed 5 and cancelled 0, asking for new and cancelled gives false, while asking for
		// in progress gives true. If every flag is false, or every selected count is 0 or
		// negative, the result is false.
		return (statusNew && countStatusNew > 0) || (statusInProgress && countStatusInProgress > 0)
				|| (statusProcessed && countStatusProcessed > 0) || (statusCancelled && countStatusCancelled > 0);
	}

	public int getCountStatusInProgress()
	{
		return countStatusInProgress;
	}

	public int getCountStatusProcessed()
	{
		return countStatusProcessed;
	}

	public int getPackingStatusAfterUpdate()
	{
		return packingStatusAfterUpdate;
	}

	public void setPackingStatusAfterUpdate(int packingStatusAfterUpdate)
	{
		this.packingStatusAfterUpdate = packingStatusAfterUpdate;
	}
}
