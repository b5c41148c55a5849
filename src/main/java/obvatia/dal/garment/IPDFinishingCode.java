package obvatia.dal.garment;

import obvatia.bl.garment.FinishingCode;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of finishing codes. */
public interface IPDFinishingCode extends IPersistenceDelegate<FinishingCode>
{
}
