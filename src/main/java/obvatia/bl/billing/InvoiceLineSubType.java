/*
 * A persistent invoice line sub type with descriptions, a numeric subtype code and an optional
 * turnover group reference; InvoiceLineType holds a list of these.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class InvoiceLineSubType extends PersistentObjectDesc
{
	private long subtype;

	public InvoiceLineSubType()
	{
	}

	public InvoiceLineSubType(long id)
	{
		super(id);
	}

	public long getSubtype()
	{
		return subtype;
	}

	private TurnoverGroup turnoverGroup;

	public TurnoverGroup getTurnoverGroup()
	{
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup)
	{
		this.turnoverGroup = turnoverGroup;
	}

	public void setSubtype(long subtype)
	{
		this.subtype = subtype;
	}
}
