/*
 * Persistent record of one budget transaction for a wearer employment. It holds adjustments to the
 * budget and reserved amounts, the actual budget and reserved amounts, an origin code, a date, a
 * product, a web user and a work order number. The class only stores these values and computes
 * none of them from the others.
 */
package obvatia.bl.garment;

import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.Product;
import obvatia.bl.PersistentObject;
import java.sql.Date;

public class WearerBudgetTransaction extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Adjustments and actual values are independent ints. For example, setting budgetAdjustment to
	 * 5 does not change actualBudget, so each must be set on its own.
	 */
	private int reservedAdjustment;
	private int actualBudget;
	private int actualReserved;
	/**
	 * A byte holds -128 to 127, so an int origin code passed in must be cast, and (byte) 200 wraps
	 * to -56.
	 */
	private byte origin;
	private Date transactionDate;
	private WearerEmployment wearerEmployment;
	private Product product;
	private WEBUser webUser;
	private int budgetAdjustment;

	public int getReservedAdjustment()
	{
		return reservedAdjustment;
	}

	public void setReservedAdjustment(int reservedAdjustment)
	{
		this.reservedAdjustment = reservedAdjustment;
	}

	public void setActualBudget(int actualBudget)
	{
		this.actualBudget = actualBudget;
	}

	public void setActualReserved(int actualReserved)
	{
		this.actualReserved = actualReserved;
	}

	public void setOrigin(byte origin)
	{
		this.origin = origin;
	}

	public void setTransactionDate(Date transactionDate)
	{
		this.transactionDate = transactionDate;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment)
	{
		this.wearerEmployment = wearerEmployment;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public void setWebUser(WEBUser webUser)
	{
		this.webUser = webUser;
	}

	public int getActualBudget()
	{
		return actualBudget;
	}

	public int getActualReserved()
	{
		return actualReserved;
	}

	public byte getOrigin()
	{
		return origin;
	}

	public Date getTransactionDate()
	{
		return transactionDate;
	}

	public WearerEmployment getWearerEmployment()
	{
		return wearerEmployment;
	}

	public Product getProduct()
	{
		return product;
	}

	public WEBUser getWebUser()
	{
		return webUser;
	}

	public void setBudgetAdjustment(int budgetAdjustment)
	{
		this.budgetAdjustment = budgetAdjustment;
	}

	/**
	 * Declared mid-class but a normal instance field, 0 until set.
	 */
	private long workWorderNumber;

	public long getWorkWorderNumber()
	{
		return workWorderNumber;
	}

	public void setWorkWorderNumber(long workWorderNumber)
	{
		this.workWorderNumber = workWorderNumber;
	}

	public int getBudgetAdjustment()
	{
		return budgetAdjustment;
	}
}
