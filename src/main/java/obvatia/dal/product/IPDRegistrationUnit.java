package obvatia.dal.product;

import obvatia.bl.product.RegistrationUnit;
import obvatia.dal.IPersistenceDelegate;

/** Persistence delegate for RegistrationUnit. */
public interface IPDRegistrationUnit extends IPersistenceDelegate<RegistrationUnit>
{
}
