package obvatia.dal.ors;

import java.sql.SQLException;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of sterilization runs. */
public interface IPDSterilizationRun extends IPersistenceDelegateBasic
{
	/** The charge number of the sterilization run of the unique item (none: null). */
	String getChargeNumberForUniqueItem(long uniqueItemID) throws ServerArchipelException, SQLException;
}
