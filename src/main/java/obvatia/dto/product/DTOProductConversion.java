package obvatia.dto.product;

import java.sql.Date;

/**
 * A product conversion of a customer: the product converted to, from a start date, with its emblem template.
 */
public class DTOProductConversion
{
	private long id;
	private long productID;
	private long emblemTemplateID;
	/**
	 * Stored and returned as the same mutable instance.
	 */
	private Date startDate;

	/**
	 * Leaves the IDs at 0 and startDate null. All values come in through the setters.
	 */
	public DTOProductConversion()
	{
	}

	public long getID()
	{
		return id;
	}

	public void setID(long id)
	{
		this.id = id;
	}

	public long getProductID()
	{
		return productID;
	}

	public void setProductID(long productID)
	{
		this.productID = productID;
	}

	public long getEmblemTemplateID()
	{
		return emblemTemplateID;
	}

	public void setEmblemTemplateID(long emblemTemplateID)
	{
		this.emblemTemplateID = emblemTemplateID;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}
}
