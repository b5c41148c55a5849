/*
 * Maps a customer and an int invoice line type to a TurnoverGroup, with a dbFlag char. It mirrors
 * CustomerInvLineTypeTaxDef but also implements IPOChild.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.TurnoverGroup;

/**
 * The turnover group a customer's invoice lines of one type are booked on.
 */
public class CustomerInvLineTypeTogDef extends PersistentObject implements IPOChild
{
	private Customer customer;
	/**
	 * An int, so taking a line type from the long field of CustomerInvLineTypeTaxDef needs a
	 * narrowing cast.
	 */
	private int invoiceLineType;
	private TurnoverGroup turnoverGroup;
	private char dbFlag;

	public CustomerInvLineTypeTogDef()
	{
		super();
	}

	public CustomerInvLineTypeTogDef(long id)
	{
		super(id);
	}

	public Customer getCustomer()
	{
		return customer;
	}

	public void setCustomer(Customer customer)
	{
		this.customer = customer;
	}

	public int getInvoiceLineType()
	{
		return invoiceLineType;
	}

	public void setInvoiceLineType(int invoiceLineType)
	{
		this.invoiceLineType = invoiceLineType;
	}

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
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
