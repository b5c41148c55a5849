package obvatia.dal.scan;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** The made-by-your-order charges of unique items. */
public interface IPDUniqueItemMBYO extends IPersistenceDelegateBasic
{
	void updateChargeAfterDate(long workOrderID) throws ServerArchipelException;
}
