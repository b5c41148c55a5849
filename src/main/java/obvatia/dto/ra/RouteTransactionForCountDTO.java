package obvatia.dto.ra;

/**
 * Only mapToType reads any field, and it reads only aprovalStatus.
 */
public class RouteTransactionForCountDTO
{
	private int aprovalStatus;
	private long mobileDeviceID;
	private long routeTransactionTypeId;

	private long routeTransactionID;

	public RouteTransactionForCountDTO()
	{
	}

	/**
	 * Sets only the id, so aprovalStatus stays 0 and mapToType gives PENDING until the status is
	 * set.
	 */
	public RouteTransactionForCountDTO(long routeTransactionID)
	{
		this.routeTransactionID = routeTransactionID;
	}

	public void setAprovalStatus(int aprovalStatus)
	{
		this.aprovalStatus = aprovalStatus;
	}

	public void setMobileDeviceID(long mobileDeviceID)
	{
		this.mobileDeviceID = mobileDeviceID;
	}

	public void setRouteTransactionTypeId(long routeTransactionTypeId)
	{
		this.routeTransactionTypeId = routeTransactionTypeId;
	}

	/** how a route transaction counts in the reviewed dialog: by its approval status (0 pending, 1 approved, 2 rejected) */
	public enum Type
	{
		PENDING, APPROVED, REJECTED, OTHER
	}

	/** The count type of the transaction's approval status. */
	public Type mapToType()
	{
		switch (aprovalStatus)
		{
			case 0:
				return Type.PENDING;
			case 1:
				return Type.APPROVED;
			case 2:
				return Type.REJECTED;
			// Any other status, negative ones included, counts as OTHER instead of failing.
			default:
				return Type.OTHER;
		}
	}
}
