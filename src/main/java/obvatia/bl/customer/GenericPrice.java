package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A price valid from its start date up to its end date; the base of every customer and general price.
 */
public class GenericPrice extends PersistentObject implements IPOChild
{
	/**
	 * Amount as a double, so values such as 0.1 are not held exactly.
	 */
	private double price;
	private Date startDate;
	private Date endDate;
	/**
	 * Per-row char flag that goes with the IPOChild role; it is stored as given.
	 */
	private char dbFlag;

	public GenericPrice()
	{
		super();
	}

	public GenericPrice(long id)
	{
		super(id);
	}

	public double getPrice()
	{
		return price;
	}

	public void setPrice(double price)
	{
		this.price = price;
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
