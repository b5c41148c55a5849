package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the optima history; loadInfo finds the row of the plant department, workstation and delivery date. */
public interface IPDOptimaHistory extends IPersistenceDelegate<OptimaHistory>
{
}
