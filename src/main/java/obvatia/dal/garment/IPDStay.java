package obvatia.dal.garment;

import obvatia.bl.garment.Stay;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of stays. */
public interface IPDStay extends IPersistenceDelegate<Stay>
{
	/** The stay with the number within the stay type. */
	long getStayID(int stayType, int stayNr) throws ServerArchipelException;
}
