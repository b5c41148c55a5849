package obvatia.dal.ors;

import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of treatment check schemes. */
public interface IPDTreatmentCheckScheme extends IPersistenceDelegate<TreatmentCheckScheme>
{
}
