/*
 * Holds the identifying and dated fields of one wearer as a plain serializable value object. The
 * constructors fill nothing, only the id, or all seven fields, and each getter and setter reads or
 * writes one field directly. getWearerNumber/setWearerNumber and getNumber/setNumber share the
 * single wearerNumber field.
 */
package obvatia.dto.garment;

import java.sql.Date;
import java.io.Serializable;

public class DTOWearer implements Serializable
{
	private static final long serialVersionUID = 1L;
	private long id;
	private String remark;
	private Date dateInactive;
	private long wearerNumber;
	private String fullName;
	private String searchName;
	private Date dateActive;

	/**
	 * Sets only the id; remark, both dates and both names stay null and wearerNumber stays 0.
	 */
	public DTOWearer(long id)
	{
		this.id = id;
	}

	public DTOWearer()
	{
	}

	public DTOWearer(long id, String remark, Date dateInactive, long wearerNumber, String fullName, String searchName, Date dateActive)
	{
		this.id = id;
		this.remark = remark;
		this.dateInactive = dateInactive;
		this.wearerNumber = wearerNumber;
		this.fullName = fullName;
		this.searchName = searchName;
		this.dateActive = dateActive;
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public String getRemark()
	{
		return remark;
	}

	public void setRemark(String remark)
	{
		this.remark = remark;
	}

	public Date getDateInactive()
	{
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive)
	{
		this.dateInactive = dateInactive;
	}

	public long getWearerNumber()
	{
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber)
	{
		this.wearerNumber = wearerNumber;
	}

	public String getFullName()
	{
		return fullName;
	}

	public void setFullName(String fullName)
	{
		this.fullName = fullName;
	}

	public String getSearchName()
	{
		return searchName;
	}

	public void setSearchName(String searchName)
	{
		this.searchName = searchName;
	}

	public Date getDateActive()
	{
		return dateActive;
	}

	public void setDateActive(Date dateActive)
	{
		this.dateActive = dateActive;
	}

	/** The wearer number, as the wearer lists read it. */
	public long getNumber()
	{
		return wearerNumber;
	}

	/**
	 * Writes the same field as setWearerNumber, so a later call to either one replaces the value
	 * the other set.
	 */
	public void setNumber(long number)
	{
		this.wearerNumber = number;
	}
}
