/*
 * Ties one unique item to its cleanroom batch and batch customer, the scan that brought it in, its
 * sterilization run and its flags, all as plain fields with getters and setters.
 */
package obvatia.bl.ors;

import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;

/**
 * An item (unique item) in a cleanroom batch (CLEANROOMBATCHCONTENT), with its inscan record, sterilization run and flags.
 */
public class CleanroomBatchContent extends PersistentObject
{
	/**
	 * Batch and batch customer are stored separately, although the customer also links a batch.
	 * Setting one does not change the other, so both must be updated when an item moves.
	 */
	private CleanroomBatch cleanroomBatch;
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private UniqueItem uniqueItem;
	private Scan inscanRecord;
	private SterilizationRun sterilizationRun;
	/**
	 * The flags are kept as the very list passed in, so changes to that list show through the
	 * getter. The field is null until set.
	 */
	private List<Flag> flags;

	public CleanroomBatchContent()
	{
	}

	public CleanroomBatchContent(long id)
	{
		super(id);
	}

	public CleanroomBatch getCleanroomBatch()
	{
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch)
	{
		this.cleanroomBatch = cleanroomBatch;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer()
	{
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer)
	{
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public UniqueItem getUniqueItem()
	{
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem)
	{
		this.uniqueItem = uniqueItem;
	}

	public Scan getInscanRecord()
	{
		return inscanRecord;
	}

	public void setInscanRecord(Scan inscanRecord)
	{
		this.inscanRecord = inscanRecord;
	}

	public SterilizationRun getSterilizationRun()
	{
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun)
	{
		this.sterilizationRun = sterilizationRun;
	}

	public List<Flag> getFlags()
	{
		return flags;
	}

	public void setFlags(List<Flag> flags)
	{
		this.flags = flags;
	}
}
