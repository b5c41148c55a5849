package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The garment dispensers (automats) that customers use, with the interface each talks. */
public interface IPDCustomerGarmentDispenser extends IPersistenceDelegateBasic
{
	/** Whether the customer has a garment dispenser with the given interface type. */
	boolean existsCGDForCustomer(long customerID, int interfaceType) throws ServerArchipelException;
}
