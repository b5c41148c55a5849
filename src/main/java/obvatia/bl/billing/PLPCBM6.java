/*
 * Extends BasicPersistentObjectBM6 with a message text, a list of per-delivery-day records, and
 * flags for a changed number of delivery days, a changed factor, a changed weekly usage and a
 * variable delivery quantity. Of these flags only changedPLPCFactor and specificMaintInv have
 * setters in this class.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.billing.bm6.BasicPersistentObjectBM6;

public class PLPCBM6 extends BasicPersistentObjectBM6
{
	private String messageQMG;
	private boolean changedNoOfDelDays;
	private boolean changedPLPCFactor;
	private boolean changedWeeklyUsage;
	private boolean variableDeliveryQuantity;
	private List<PLPCBM6DelDays> plpcBM6DelDays;

	public PLPCBM6()
	{
	}

	public PLPCBM6(long id)
	{
		super(id);
	}

	public String getMessageQMG()
	{
		return messageQMG;
	}

	public void setMessageQMG(String messageQMG)
	{
		this.messageQMG = messageQMG;
	}

	public boolean isChangedNoOfDelDays()
	{
		return changedNoOfDelDays;
	}

	public boolean isChangedPLPCFactor()
	{
		return changedPLPCFactor;
	}

	public boolean isChangedWeeklyUsage()
	{
		return changedWeeklyUsage;
	}

	public boolean isVariableDeliveryQuantity()
	{
		return variableDeliveryQuantity;
	}

	/**
	 * The caller's list is stored by reference, so later changes the caller makes to it show
	 * through here.
	 */
	public void setPlpcBM6DelDays(List<PLPCBM6DelDays> plpcBM6DelDays)
	{
		this.plpcBM6DelDays = plpcBM6DelDays;
	}

	public void setChangedPLPCFactor(boolean changedPLPCFactor)
	{
		this.changedPLPCFactor = changedPLPCFactor;
	}

	/**
	 * specificMaintInv can be set but has no getter in this class.
	 */
	private boolean specificMaintInv;

	public void setSpecificMaintInv(boolean specificMaintInv)
	{
		this.specificMaintInv = specificMaintInv;
	}
}
