package obvatia.bl.applicationaccess;

import obvatia.bl.plant.BusinessUnit;

/** A business unit that a user group may work in (BUSINESSUNITSPERUSERGROUP). */
public class BusinessUnitPerUserGroup extends BusinessUnit
{
	/**
	 * Adds nothing to BusinessUnit; only its type tells it from a plain business unit.
	 */
	public BusinessUnitPerUserGroup()
	{
	}

	public BusinessUnitPerUserGroup(long id)
	{
		super(id);
	}
}
