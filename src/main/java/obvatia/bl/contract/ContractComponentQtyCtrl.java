package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The quantity control component of a contract (CONTRACTCOMPONENTQTYCTRL), keyed by the contract id. */
public class ContractComponentQtyCtrl extends PersistentObject
{
	/**
	 * Both flags start false unless the two-argument constructor is used.
	 */
	private boolean cplQtyControl;
	private boolean wearerQtyControl;

	public ContractComponentQtyCtrl()
	{
	}

	public ContractComponentQtyCtrl(long id)
	{
		super(id);
	}

	public boolean isCplQtyControl()
	{
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl)
	{
		this.cplQtyControl = cplQtyControl;
	}

	public boolean isWearerQtyControl()
	{
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl)
	{
		this.wearerQtyControl = wearerQtyControl;
	}

	/** The component of the contract with both quantity controls set as given. */
	public ContractComponentQtyCtrl(long id, boolean qtyControl)
	{
		super(id);
		// Both flags always get the same value here. Use the setters when they should differ.
		this.cplQtyControl = qtyControl;
		this.wearerQtyControl = qtyControl;
	}
}
