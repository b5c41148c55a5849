/*
 * Exposes a service route transaction's id and approval status through getters only.
 */
package obvatia.dto.billing;

public class DTOServiceRouteTransaction
{
	private int approvalStatus;
	private long id;

	public DTOServiceRouteTransaction()
	{
	}

	public int getApprovalStatus()
	{
		return approvalStatus;
	}

	public long getID()
	{
		return id;
	}
}
