package obvatia.dal.contract;

import obvatia.bl.contract.Competitor;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of the competitors that a lost contract went to. */
public interface IPDCompetitor extends IPersistenceDelegate<Competitor>
{
}
