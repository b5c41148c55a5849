package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

public class InvoiceLineSubType extends PersistentObjectDesc
{
	private int subtype;

	public InvoiceLineSubType()
	{
	}

	public InvoiceLineSubType(long id)
	{
		super(id);
	}

	public int getSubtype()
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

	public void setSubtype(int subtype)
	{
		this.subtype = subtype;
	}
}
