package obvatia.dal.plant;

import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for Plant. */
public interface IPDPlant extends IPersistenceDelegate<Plant>
{
	/** The code of the plant the business unit belongs to, or null when there is none. */
	String getPlantCodeForBusinessUnit(long businessUnitID) throws ServerArchipelException;

	/** The id of the plant the business unit belongs to. */
	long getPlantForBusinessUnit(long businessUnitID) throws ServerArchipelException;

	/** The code of the plant, or null when there is none. */
	String getPlantCodeByID(long plantID) throws ServerArchipelException;

	/** The language of the plant, null when it has none. */
	Language getLanguageFromPlantID(long plantID) throws ServerArchipelException;

	/** The plant of the business unit with its id, code, name and address (by id only); null when there is none. */
	Plant getNameAndAddressIDByBusinessUnit(long businessUnitID) throws ServerArchipelException;
}
