/*
 * Carries a non-pool unique item's values as flat ids, dates, amounts and counts rather than
 * linked objects, so it serializes without an object graph. Each accessor only stores or returns
 * its field; nothing is derived or checked. Unlike the persistent classes in this package, the
 * no-argument constructor leaves the id at 0, not -1.
 */
package obvatia.bl.scan;

import java.io.Serializable;
import java.sql.Date;

public class UniqueItemNonPoolDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Plain field, not a PersistentObject id; 0 when the object is built without one.
	 */
	private long id;
	/**
	 * Related records are kept as numeric ids, 0 when never set, as Java defaults long fields.
	 */
	private long customerID;
	private int daysInCircPrevIssue;
	private Date endDateFullRent;
	private long finishingMethodID;
	/**
	 * Dates are java.sql.Date and stay null until set.
	 */
	private Date firstIssueDate;
	/**
	 * Replacement prices for first and last use are kept as double, so amounts carry binary
	 * floating-point rounding.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private Date lastIssueDate;
	private long productID;
	/**
	 * Both residual values are stored as given; no relation between them is computed here.
	 */
	private double residualValue;
	private double residualValueAmount;
	private long sizeDefinitionID;
	/**
	 * The flag is held as its code string, not as a Flag object.
	 */
	private String uniqueItemFlagCode;
	private int washesTotal;

	public UniqueItemNonPoolDTO()
	{
	}

	public UniqueItemNonPoolDTO(long id)
	{
		this.id = id;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public void setDaysInCircPrevIssue(int daysInCircPrevIssue)
	{
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public void setEndDateFullRent(Date endDateFullRent)
	{
		this.endDateFullRent = endDateFullRent;
	}

	public void setFinishingMethodID(long finishingMethodID)
	{
		this.finishingMethodID = finishingMethodID;
	}

	public void setFirstIssueDate(Date firstIssueDate)
	{
		this.firstIssueDate = firstIssueDate;
	}

	public void setHistReplacementPriceFirstUse(double histReplacementPriceFirstUse)
	{
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceLastUse(double histReplacementPriceLastUse)
	{
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public void setLastIssueDate(Date lastIssueDate)
	{
		this.lastIssueDate = lastIssueDate;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public void setResidualValue(double residualValue)
	{
		this.residualValue = residualValue;
	}

	public void setResidualValueAmount(double residualValueAmount)
	{
		this.residualValueAmount = residualValueAmount;
	}

	public void setSizeDefinitionID(long sizeDefinitionID)
	{
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public void setUniqueItemFlagCode(String uniqueItemFlagCode)
	{
		this.uniqueItemFlagCode = uniqueItemFlagCode;
	}

	public void setWashesTotal(int washesTotal)
	{
		this.washesTotal = washesTotal;
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public int getDaysInCircPrevIssue()
	{
		return daysInCircPrevIssue;
	}

	public Date getEndDateFullRent()
	{
		return endDateFullRent;
	}

	public long getFinishingMethodID()
	{
		return finishingMethodID;
	}

	public Date getFirstIssueDate()
	{
		return firstIssueDate;
	}

	public double getHistReplacementPriceFirstUse()
	{
		return histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse()
	{
		return histReplacementPriceLastUse;
	}

	public Date getLastIssueDate()
	{
		return lastIssueDate;
	}

	public long getProductID()
	{
		return productID;
	}

	public double getResidualValue()
	{
		return residualValue;
	}

	public double getResidualValueAmount()
	{
		return residualValueAmount;
	}

	public long getSizeDefinitionID()
	{
		return sizeDefinitionID;
	}

	public String getUniqueItemFlagCode()
	{
		return uniqueItemFlagCode;
	}

	public int getWashesTotal()
	{
		return washesTotal;
	}
}
