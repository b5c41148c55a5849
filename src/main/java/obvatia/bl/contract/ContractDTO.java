/*
 * Carries a contract's code, description, start and end dates and duration as plain fields, each
 * stored and returned as given.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/** The minimal information of a contract: code, description, its period and its duration in months. */
public class ContractDTO extends PersistentObject
{
	private String code;
	private String description;
	private Date startDate;
	private Date endDate;
	/**
	 * Stored independently of the dates: nothing here works it out from startDate and endDate, so
	 * a contract running from the 1st of one year to the 1st of the next keeps whatever duration
	 * was set, 0 by default. It is an int here but a short in ContractCustomer.
	 */
	private int duration;

	public ContractDTO()
	{
	}

	public ContractDTO(long id)
	{
		super(id);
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

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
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
}
