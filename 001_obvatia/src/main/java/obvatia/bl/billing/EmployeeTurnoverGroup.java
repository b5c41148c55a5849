package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class EmployeeTurnoverGroup extends PersistentObject
{


	public EmployeeTurnoverGroup()
	{
	}

	public EmployeeTurnoverGroup(long id)
	{
		super(id);
	}


}
