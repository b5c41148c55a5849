package obvatia.dal.pwb;

import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the rooms of residential customers' departments. */
public interface IPDDepartmentRoom extends IPersistenceDelegate<DepartmentRoom>
{
}
