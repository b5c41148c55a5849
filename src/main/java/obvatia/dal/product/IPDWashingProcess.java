package obvatia.dal.product;

import obvatia.bl.product.WashingProcess;
import obvatia.dal.IPersistenceDelegate;

/** Persistence of washing processes (WASHINGPROCESS). */
public interface IPDWashingProcess extends IPersistenceDelegate<WashingProcess>
{
}
