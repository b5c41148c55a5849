/*
 * Carries the input for returning non-unique items to stock. It holds the customer, distribution
 * point, product, size and wearer employment as ids, plus the quantity, the items themselves, the
 * reason, the norm lifetime, a calculated and an entered residual percentage, and whether a wearer
 * garment budget transaction is made. Because it is serializable, the reason code, the entered
 * percentage and the item list are serialized with it, so their types must be serializable too.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.dto.ResidualValueAmtPerc;
import java.io.Serializable;
import java.util.ArrayList;

public class ReturnToStockNonUIPO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private long dipID;
	private int quantity;
	/**
	 * calculatedPercentage and enteredPercentage are kept side by side; nothing here picks one
	 * over the other.
	 */
	private double calculatedPercentage;
	private boolean createWearerGarmBudgetTrans;
	private long defaultBUID;
	/**
	 * The list is stored and returned as the same instance, so changes made through the getter's
	 * result show in this object.
	 */
	private ArrayList<NonUniqueItem> nonUniqueItems;
	private int normLifeTime;
	private ReasonCode reasonCode;
	private long wEmplID;
	private ResidualValueAmtPerc enteredPercentage;
	private long productID;
	private long sizeID;

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public long getDipID()
	{
		return dipID;
	}

	public void setDipID(long dipID)
	{
		this.dipID = dipID;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	public void setCalculatedPercentage(double calculatedPercentage)
	{
		this.calculatedPercentage = calculatedPercentage;
	}

	public void setCreateWearerGarmBudgetTrans(boolean createWearerGarmBudgetTrans)
	{
		this.createWearerGarmBudgetTrans = createWearerGarmBudgetTrans;
	}

	public void setDefaultBUID(long defaultBUID)
	{
		this.defaultBUID = defaultBUID;
	}

	public void setNonUniqueItems(ArrayList<NonUniqueItem> nonUniqueItems)
	{
		this.nonUniqueItems = nonUniqueItems;
	}

	public void setNormLifeTime(int normLifeTime)
	{
		this.normLifeTime = normLifeTime;
	}

	public void setReasonCode(ReasonCode reasonCode)
	{
		this.reasonCode = reasonCode;
	}

	/**
	 * setWEmplID and setwEmplID, like getWEmplID and getwEmplID, read and write the same field, so
	 * either pair may be used.
	 */
	public void setWEmplID(long wEmplID)
	{
		this.wEmplID = wEmplID;
	}

	public void setEnteredPercentage(ResidualValueAmtPerc enteredPercentage)
	{
		this.enteredPercentage = enteredPercentage;
	}

	public double getCalculatedPercentage()
	{
		return calculatedPercentage;
	}

	public boolean isCreateWearerGarmBudgetTrans()
	{
		return createWearerGarmBudgetTrans;
	}

	public long getDefaultBUID()
	{
		return defaultBUID;
	}

	public ArrayList<NonUniqueItem> getNonUniqueItems()
	{
		return nonUniqueItems;
	}

	public int getNormLifeTime()
	{
		return normLifeTime;
	}

	public ReasonCode getReasonCode()
	{
		return reasonCode;
	}

	public long getWEmplID()
	{
		return wEmplID;
	}

	public ResidualValueAmtPerc getEnteredPercentage()
	{
		return enteredPercentage;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public void setSizeID(long sizeID)
	{
		this.sizeID = sizeID;
	}

	public long getwEmplID()
	{
		return wEmplID;
	}

	public void setwEmplID(long wEmplID)
	{
		this.wEmplID = wEmplID;
	}

	public long getProductID()
	{
		return productID;
	}

	public long getSizeID()
	{
		return sizeID;
	}
}
