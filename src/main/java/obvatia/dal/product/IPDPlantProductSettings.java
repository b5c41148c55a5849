package obvatia.dal.product;

import obvatia.bl.product.PlantProductSettings;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for PlantProductSettings, the per-plant settings of a product. */
public interface IPDPlantProductSettings extends IPersistenceDelegate<PlantProductSettings>
{
}
