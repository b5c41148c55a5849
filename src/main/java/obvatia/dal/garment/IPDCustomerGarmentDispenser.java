package obvatia.dal.garment;

import java.util.List;

import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The garment dispensers (automats) that customers use, with the interface each talks. */
public interface IPDCustomerGarmentDispenser extends IPersistenceDelegateBasic
{
	/** Whether the customer has a garment dispenser with the given interface type. */
	boolean existsCGDForCustomer(long customerID, int interfaceType) throws ServerArchipelException;

	/** The garment dispensers of the customer with the interface type, all of them for -1. */
	List<CustomerGarmentDispenser> getAllDispensersForCustomer(long customerID, int interfaceType) throws ServerArchipelException;

	/** Loads the settings of the customer's dispenser of the interface type. */
	void loadInfo(CustomerGarmentDispenser dispenser) throws ServerArchipelException;
}
