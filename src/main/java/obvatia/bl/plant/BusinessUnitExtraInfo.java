package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/** Extra settings of a business unit (BUSINESSUNITEXTRAINFO), keyed by the business unit id. */
public class BusinessUnitExtraInfo extends PersistentObject
{
	public BusinessUnitExtraInfo()
	{
	}

	/**
	 * The id is the business unit id, because the extra info is keyed by it.
	 */
	public BusinessUnitExtraInfo(long id)
	{
		super(id);
	}
}
