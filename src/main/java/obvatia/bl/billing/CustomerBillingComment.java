/*
 * A persistent comment record for one customer's billing documents: a description with start and
 * end dates, a document type, and the db flag that IPOChild asks for. It is made of plain get/set
 * pairs, and nothing is computed.
 */
package obvatia.bl.billing;

import java.sql.Date;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** A comment printed on a customer's invoices (type 1) or statements (type 2); its id is the customer's. */
public class CustomerBillingComment extends PersistentObject implements IPOChild
{
	/**
	 * These are the values setType is meant to take, but setType stores any int without checking
	 * it against them.
	 */
	public static final int TYPE_INVOICE = 1;
	public static final int TYPE_STATEMENT = 2;

	private String description;
	private Date startDate;
	private Date endDate;
	private int type;
	/**
	 * This starts as 'X' until setDbFlag is called.
	 */
	private char dbFlag = 'X';

	public CustomerBillingComment()
	{
	}

	public CustomerBillingComment(long id)
	{
		super(id);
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

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	@Override
	public char getDbFlag()
	{
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag)
	{
		this.dbFlag = dbFlag;
	}
}
