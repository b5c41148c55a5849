/*
 * A plain holder, not persistent itself, for the choices made when business is given up: an
 * activity, a competitor, a reason, two dates kept as long values and six boolean switches. Each
 * is read and written through its own getter and setter, with no checks or side effects.
 */
package obvatia.bl.customer;

import obvatia.bl.contract.Competitor;
import obvatia.bl.product.Activity;

/**
 * What is lost when a customer or its products leave: the reason, the competitor and what to do with wearers and work orders.
 */
public class LostBusiness
{
	private Activity activity;
	private Competitor competitor;
	private GainLostReason lostReason;
	/**
	 * This and lflagStartDate are dates kept as plain longs, so each stays 0 until a caller sets
	 * it.
	 */
	private long lineActiveDate;
	private long lflagStartDate;
	/**
	 * All the boolean switches start false, so each action is off unless a caller turns it on. The
	 * class never ties one flag to another; for example, setting lostCompleteCustomer does not set
	 * markAllWearersAsInactive.
	 */
	private boolean lostCompleteCustomer;
	private boolean allowInactivateWearers;
	private boolean markAllWearersAsInactive;
	private boolean cancelWorkOrders;
	private boolean dontUpdInactiveDate;

	/**
	 * Leaves every reference null, both dates 0 and every flag false; callers fill the object
	 * through the setters.
	 */
	public LostBusiness()
	{
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public Competitor getCompetitor()
	{
		return competitor;
	}

	public void setCompetitor(Competitor competitor)
	{
		this.competitor = competitor;
	}

	public GainLostReason getLostReason()
	{
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason)
	{
		this.lostReason = lostReason;
	}

	public long getLineActiveDate()
	{
		return lineActiveDate;
	}

	public void setLineActiveDate(long lineActiveDate)
	{
		this.lineActiveDate = lineActiveDate;
	}

	public long getLflagStartDate()
	{
		return lflagStartDate;
	}

	public void setLflagStartDate(long lflagStartDate)
	{
		this.lflagStartDate = lflagStartDate;
	}

	public boolean isLostCompleteCustomer()
	{
		return lostCompleteCustomer;
	}

	public void setLostCompleteCustomer(boolean lostCompleteCustomer)
	{
		this.lostCompleteCustomer = lostCompleteCustomer;
	}

	public boolean isAllowInactivateWearers()
	{
		return allowInactivateWearers;
	}

	public void setAllowInactivateWearers(boolean allowInactivateWearers)
	{
		this.allowInactivateWearers = allowInactivateWearers;
	}

	public boolean isMarkAllWearersAsInactive()
	{
		return markAllWearersAsInactive;
	}

	public void setMarkAllWearersAsInactive(boolean markAllWearersAsInactive)
	{
		this.markAllWearersAsInactive = markAllWearersAsInactive;
	}

	public boolean isCancelWorkOrders()
	{
		return cancelWorkOrders;
	}

	public void setCancelWorkOrders(boolean cancelWorkOrders)
	{
		this.cancelWorkOrders = cancelWorkOrders;
	}

	public boolean isDontUpdInactiveDate()
	{
		return dontUpdInactiveDate;
	}

	public void setDontUpdInactiveDate(boolean dontUpdInactiveDate)
	{
		this.dontUpdInactiveDate = dontUpdInactiveDate;
	}
}
