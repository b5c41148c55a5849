/*
 * Holds a customer budget definition as a mutable bean: a code and a description plus a start and
 * an end date, each read and written only through plain getters and setters that check nothing.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class CustomerBudgetDefinition extends PersistentObject
{
	private String code;
	private String description;
	/**
	 * Both dates are java.sql.Date and stay null until set, and the setters accept any order, so
	 * startDate may fall after endDate.
	 */
	private Date startDate;
	private Date endDate;

	public CustomerBudgetDefinition()
	{
		super();
	}

	public CustomerBudgetDefinition(long id)
	{
		super(id);
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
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
}
