/*
 * Holds a discount and its validity dates as the base of GeneralRentDiscount and
 * GeneralWashDiscount. It mirrors GenericPrice field for field, with a discount in place of a
 * price.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A discount percentage valid from its start date up to its end date.
 */
public class GenericDiscount extends PersistentObject implements IPOChild
{
	/**
	 * No range check is made, so values such as 150 or -5 are stored as given.
	 */
	private double discount;
	private Date startDate;
	private Date endDate;
	private char dbFlag;

	public GenericDiscount()
	{
		super();
	}

	public GenericDiscount(long id)
	{
		super(id);
	}

	public double getDiscount()
	{
		return discount;
	}

	public void setDiscount(double discount)
	{
		this.discount = discount;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public char getDbFlag()
	{
		return dbFlag;
	}

	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
