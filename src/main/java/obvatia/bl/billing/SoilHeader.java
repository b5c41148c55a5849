/*
 * Base of the soil count and soil ticket headers, holding their lines with the count date, last
 * delivery date and process business unit.
 */
package obvatia.bl.billing;

import java.util.List;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class SoilHeader extends PersistentObject
{
	/**
	 * Raw List, null until set: the getter and setter hand over the same list object with no copy
	 * or element check, so subclasses decide the element type.
	 */
	private List allSoilLines;
	private Date countDate;
	private Date lastDeliveryDate;
	private BusinessUnit processBusinessUnit;

	public SoilHeader()
	{
	}

	public SoilHeader(long id)
	{
		super(id);
	}

	public List getAllSoilLines()
	{
		return allSoilLines;
	}

	public void setAllSoilLines(List allSoilLines)
	{
		this.allSoilLines = allSoilLines;
	}

	public Date getCountDate()
	{
		return countDate;
	}

	public void setCountDate(Date countDate)
	{
		this.countDate = countDate;
	}

	public Date getLastDeliveryDate()
	{
		return lastDeliveryDate;
	}

	public void setLastDeliveryDate(Date lastDeliveryDate)
	{
		this.lastDeliveryDate = lastDeliveryDate;
	}

	public BusinessUnit getProcessBusinessUnit()
	{
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit)
	{
		this.processBusinessUnit = processBusinessUnit;
	}
}
