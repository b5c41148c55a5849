/*
 * Carries one work order line's route check-in decision: the line id, the work order number, the
 * approve/reject state and a replacement flag. Getters and setters pass the values through
 * unchanged.
 */
package obvatia.dto.webx;

/**
 * A work order line approved or rejected at route check-in (1 approve, 2 reject).
 */
public class WorkOrderLineRouteCheckInDTO
{
	private long ID;
	private long workOrderNumber;
	/**
	 * Starts at 0, which is neither of the two documented codes, and the setter accepts any int.
	 */
	private int stateApproveReject;
	private boolean replacement;

	public long getID()
	{
		return ID;
	}

	public void setID(long ID)
	{
		this.ID = ID;
	}

	public long getWorkOrderNumber()
	{
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber)
	{
		this.workOrderNumber = workOrderNumber;
	}

	public int getStateApproveReject()
	{
		return stateApproveReject;
	}

	public void setStateApproveReject(int stateApproveReject)
	{
		this.stateApproveReject = stateApproveReject;
	}

	public boolean isReplacement()
	{
		return replacement;
	}

	public void setReplacement(boolean replacement)
	{
		this.replacement = replacement;
	}
}
