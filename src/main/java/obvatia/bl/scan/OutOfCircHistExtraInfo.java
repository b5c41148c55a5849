/*
 * A persistent companion record for an out of circulation history line, linked to it by a plain
 * id. It holds a charge reason id, a forgiveness amount, a forgiveness percentage and a flag
 * recorded beside them, all through plain accessors. The no-argument constructor passes -1 as id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** Extra data of an out of circulation history line: the residual value charge reason and its forgiveness. */
public class OutOfCircHistExtraInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Links are plain long ids, not object references, so this class resolves neither the history
	 * line nor the reason code.
	 */
	private long outOfCirculationHistoryID;
	private long rvChargeReasonCodeID;
	/**
	 * The amount and the percentage are both stored whatever the flag says; nothing here clears
	 * the one not selected or derives one from the other.
	 */
	private boolean forgiveAmountSelected;
	private double forgivenessAmount;
	private double forgivenessPercentage;

	public OutOfCircHistExtraInfo()
	{
		super(-1);
	}

	public OutOfCircHistExtraInfo(long id)
	{
		super(id);
	}

	public long getOutOfCirculationHistoryID()
	{
		return outOfCirculationHistoryID;
	}

	public void setOutOfCirculationHistoryID(long outOfCirculationHistoryID)
	{
		this.outOfCirculationHistoryID = outOfCirculationHistoryID;
	}

	public long getRvChargeReasonCodeID()
	{
		return rvChargeReasonCodeID;
	}

	public void setRvChargeReasonCodeID(long rvChargeReasonCodeID)
	{
		this.rvChargeReasonCodeID = rvChargeReasonCodeID;
	}

	public boolean isForgiveAmountSelected()
	{
		return forgiveAmountSelected;
	}

	public void setForgiveAmountSelected(boolean forgiveAmountSelected)
	{
		this.forgiveAmountSelected = forgiveAmountSelected;
	}

	public double getForgivenessAmount()
	{
		return forgivenessAmount;
	}

	public void setForgivenessAmount(double forgivenessAmount)
	{
		this.forgivenessAmount = forgivenessAmount;
	}

	public double getForgivenessPercentage()
	{
		return forgivenessPercentage;
	}

	public void setForgivenessPercentage(double forgivenessPercentage)
	{
		this.forgivenessPercentage = forgivenessPercentage;
	}
}
