package obvatia.dal.scan;

import obvatia.bl.scan.RepairType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of repair types. */
public interface IPDRepairType extends IPersistenceDelegate<RepairType>
{
}
