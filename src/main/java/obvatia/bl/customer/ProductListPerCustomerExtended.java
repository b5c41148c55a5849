/*
 * Holds, for one product of a customer with its size and finishing method, the active period,
 * circulating inventory figures, delivered amounts, and loan and order counts as plain properties.
 * Each getter returns exactly what its setter stored. Nothing is computed, validated or defaulted
 * beyond Java's 0 and null, so whoever fills the object must keep related figures consistent.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A product of a customer with its delivered amounts and circulating inventory figures.
 */
public class ProductListPerCustomerExtended extends PersistentObject
{
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Either date may be null, and nothing here checks that dateActive comes before dateInactive.
	 */
	private Date dateActive;
	private Date dateInactive;
	private int chargeableCirculatingInventory;
	private int permanentCirculatingInventory;
	/**
	 * The array is stored by reference: the getter hands back the same array the setter received,
	 * so any holder's writes to it are seen here. Its length is not checked against the seven days
	 * of a week.
	 */
	private int[] deliveredAmountPerDayOfWeek;
	private int totalDelAmtLastWeek;
	/**
	 * totalLast4Weeks and delAmtAvgLast4Weeks are set separately; neither is derived from the
	 * other or from deliveredAmountPerDayOfWeek here.
	 */
	private int totalLast4Weeks;
	private int delAmtAvgLast4Weeks;
	private int loansQty;
	/**
	 * The only long figure; the int figures beside it silently wrap past 2147483647.
	 */
	private long minimumTurnAroundValue;
	private int outstandingOrders;

	public ProductListPerCustomerExtended()
	{
		super();
	}

	public ProductListPerCustomerExtended(long id)
	{
		// The id is handed to PersistentObject's constructor; every field of this class starts at
		// 0 or null with either constructor.
		super(id);
	}

	public Product getProduct()
	{
		return product;
	}

	public void setProduct(Product product)
	{
		this.product = product;
	}

	public SizeDefinition getSizeDefinition()
	{
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition)
	{
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod()
	{
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod)
	{
		this.finishingMethod = finishingMethod;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public int getChargeableCirculatingInventory()
	{
		return chargeableCirculatingInventory;
	}

	public void setChargeableCirculatingInventory(int chargeableCirculatingInventory)
	{
		this.chargeableCirculatingInventory = chargeableCirculatingInventory;
	}

	public int getPermanentCirculatingInventory()
	{
		return permanentCirculatingInventory;
	}

	public void setPermanentCirculatingInventory(int permanentCirculatingInventory)
	{
		this.permanentCirculatingInventory = permanentCirculatingInventory;
	}

	public int[] getDeliveredAmountPerDayOfWeek()
	{
		return deliveredAmountPerDayOfWeek;
	}

	public void setDeliveredAmountPerDayOfWeek(int[] deliveredAmountPerDayOfWeek)
	{
		this.deliveredAmountPerDayOfWeek = deliveredAmountPerDayOfWeek;
	}

	public int getTotalDelAmtLastWeek()
	{
		return totalDelAmtLastWeek;
	}

	public void setTotalDelAmtLastWeek(int totalDelAmtLastWeek)
	{
		this.totalDelAmtLastWeek = totalDelAmtLastWeek;
	}

	public int getTotalLast4Weeks()
	{
		return totalLast4Weeks;
	}

	public void setTotalLast4Weeks(int totalLast4Weeks)
	{
		this.totalLast4Weeks = totalLast4Weeks;
	}

	public int getDelAmtAvgLast4Weeks()
	{
		return delAmtAvgLast4Weeks;
	}

	public void setDelAmtAvgLast4Weeks(int delAmtAvgLast4Weeks)
	{
		this.delAmtAvgLast4Weeks = delAmtAvgLast4Weeks;
	}

	public int getLoansQty()
	{
		return loansQty;
	}

	public void setLoansQty(int loansQty)
	{
		this.loansQty = loansQty;
	}

	public long getMinimumTurnAroundValue()
	{
		return minimumTurnAroundValue;
	}

	public void setMinimumTurnAroundValue(long minimumTurnAroundValue)
	{
		this.minimumTurnAroundValue = minimumTurnAroundValue;
	}

	public int getOutstandingOrders()
	{
		return outstandingOrders;
	}

	public void setOutstandingOrders(int outstandingOrders)
	{
		this.outstandingOrders = outstandingOrders;
	}
}
