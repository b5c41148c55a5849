/*
 * Persistence contract for ARTransactionType, adding lookups by debit/credit sign and type number,
 * by usage, the default type number, and the write-off types.
 */
package obvatia.dal.billing;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.IPersistenceDelegate;

public interface IPDARTransactionType extends IPersistenceDelegate<ARTransactionType>
{

	/**
	 * Returns only the id, while getARTransactionType returns the loaded object for the same pair.
	 */
	long getARTransactionTypeID(String debitCredit, int typeNumber) throws ServerArchipelException;

	/** The type with the debit/credit sign and type number. */
	ARTransactionType getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException;

	/** As getARTransactionType(debitCredit, typeNumber), of the types with the write-off flag (Y/N) given. */
	ARTransactionType getARTransactionType(String debitCredit, int typeNumber, String writeOff) throws ServerArchipelException;

	/**
	 * Skips the type whose id is given, so a caller can ask for another type with the same usage.
	 */
	ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws ServerArchipelException;

	int getDefaultTypeNumber() throws ServerArchipelException;

	/**
	 * Takes credit as a boolean instead of a debit/credit string, and returns a raw ArrayList.
	 */
	ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException;

	/**
	 * Overloads the usage lookup with a boolean credit in place of the debit/credit string and the
	 * excluded id.
	 */
	ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException;
}
