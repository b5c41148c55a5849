/*
 * Carries one contract customer's identity, brand and two quantity-control switches as a mutable
 * bean. The id comes from PersistentObject through the only constructor. Every other field is
 * filled by its setter and read back unchanged by its getter, with no checks or derived values.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

/** The quantity control settings of a contract customer. */
public class DTOContractCustomerForQuantityControl extends PersistentObject
{
	/**
	 * Numeric fields start at 0, strings at null and switches at false until their setters run.
	 */
	private long customerID;
	/**
	 * Held as a long here, while DTOContractProductPLPC and DTOContractPurchaseOrderUsage keep a
	 * customer number as a String.
	 */
	private long customerNumber;
	private String customerName;
	private String brandCode;
	private String brandDescription;
	/**
	 * The two switches are independent fields; setting one leaves the other as it was.
	 */
	private boolean cplQtyControl;
	private boolean wearerQtyControl;

	/**
	 * The only constructor, so every instance needs an id; reflective creation through a
	 * no-argument constructor is not possible for this class.
	 */
	public DTOContractCustomerForQuantityControl(long id)
	{
		super(id);
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getCustomerNumber()
	{
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public String getCustomerName()
	{
		return customerName;
	}

	public void setCustomerName(String customerName)
	{
		this.customerName = customerName;
	}

	public String getBrandCode()
	{
		return brandCode;
	}

	public void setBrandCode(String brandCode)
	{
		this.brandCode = brandCode;
	}

	public String getBrandDescription()
	{
		return brandDescription;
	}

	public void setBrandDescription(String brandDescription)
	{
		this.brandDescription = brandDescription;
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
}
