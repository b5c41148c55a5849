package obvatia.dal.delivery;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/**
 * Extends the basic delegate with no entity type; the weight is a double.
 */
public interface IPDExchangeCartCycle extends IPersistenceDelegateBasic
{
	/** The weight calculated for the current cycle of the exchange cart container. */
	double getCalculatedWeight(long containerID) throws ServerArchipelException;
}
