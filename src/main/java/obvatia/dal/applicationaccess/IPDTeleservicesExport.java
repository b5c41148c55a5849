package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;

/** Persistence of the teleservices exports. */
public interface IPDTeleservicesExport extends IPersistenceDelegateBasic
{
}
