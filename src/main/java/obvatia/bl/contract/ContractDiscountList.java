/*
 * Assigns one general discount list to a contract for one price type and a date range, all kept as
 * plain ids, codes and dates with no checks between them.
 */
package obvatia.bl.contract;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/** A general discount list of a contract for one price type (CONTRACTDISCOUNTLIST). */
public class ContractDiscountList extends PersistentObject
{
	private long contractID;
	private long generalDiscountListID;
	/**
	 * Int code with no validation; 0 on a new instance.
	 */
	private int priceType;
	/**
	 * Both dates start as null and are never compared, so an end date before the start date is
	 * stored without complaint.
	 */
	private Date startDate;
	private Date endDate;

	public ContractDiscountList()
	{
	}

	public ContractDiscountList(long id)
	{
		super(id);
	}

	public long getContractID()
	{
		return contractID;
	}

	public void setContractID(long contractID)
	{
		this.contractID = contractID;
	}

	public long getGeneralDiscountListID()
	{
		return generalDiscountListID;
	}

	public void setGeneralDiscountListID(long generalDiscountListID)
	{
		this.generalDiscountListID = generalDiscountListID;
	}

	public int getPriceType()
	{
		return priceType;
	}

	public void setPriceType(int priceType)
	{
		this.priceType = priceType;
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
