package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class StatementLine extends PersistentObject
{


	public StatementLine()
	{
	}

	public StatementLine(long id)
	{
		super(id);
	}


}
