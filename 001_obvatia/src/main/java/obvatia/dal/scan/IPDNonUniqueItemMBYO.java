package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The made-by-your-order charges of non-unique items. */
public interface IPDNonUniqueItemMBYO extends IPersistenceDelegateBasic
{
	void updateChargeAfterDate(long workOrderLineID) throws ServerArchipelException;
}
