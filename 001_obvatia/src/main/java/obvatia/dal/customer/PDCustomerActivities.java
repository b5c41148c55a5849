package obvatia.dal.customer;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;

/**
 * Persistence of the activities of customers (CUSTOMERACTIVITIES, alias CA in the queries that use
 * the filter below).
 */
public final class PDCustomerActivities
{
	private PDCustomerActivities()
	{
	}

	/**
	 * The condition on CUSTOMERACTIVITIES CA that lets the current business unit see the activities
	 * it processes internally for another business unit (internal calculation): the activity's
	 * internal processing business unit is the session's. Without a session business unit no
	 * activity qualifies.
	 */
	public static String getInternalCalcFilterForAllowedSql()
	{
		Session session = ServerSessionMgr.getCurrentSession();
		BusinessUnit businessUnit = session != null ? session.getCurrentBusinessUnit() : null;
		long businessUnitID = businessUnit != null ? businessUnit.getID() : -1;
		return "CA.INTERNALPROCESSINGBU_ID = " + businessUnitID;
	}
}
