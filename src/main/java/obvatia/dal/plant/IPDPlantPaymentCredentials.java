package obvatia.dal.plant;

import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for PlantPaymentCredentials, the electronic payment credentials of a plant. */
public interface IPDPlantPaymentCredentials extends IPersistenceDelegate<PlantPaymentCredentials>
{
}
