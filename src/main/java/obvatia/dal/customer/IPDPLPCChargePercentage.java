package obvatia.dal.customer;

import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence delegate for PLPCChargePercentage records.
 */
public interface IPDPLPCChargePercentage extends IPersistenceDelegate<PLPCChargePercentage>
{
}
