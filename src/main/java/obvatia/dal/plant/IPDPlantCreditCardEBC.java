package obvatia.dal.plant;

import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence delegate for PlantCreditCardEBC, the credit card gateway settings of a plant. */
public interface IPDPlantCreditCardEBC extends IPersistenceDelegate<PlantCreditCardEBC>
{
	/** Stores the settings of the plant, creating them when the plant has none yet. */
	void createOrUpdatePlantCreditCardEBC(PlantCreditCardEBC plantCreditCardEBC) throws ServerArchipelException;
}
