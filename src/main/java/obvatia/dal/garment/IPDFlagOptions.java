/*
 * Persistence contract for flag options: the generic delegate plus a lookup by the owning flag's
 * id.
 */
package obvatia.dal.garment;

import java.util.ArrayList;

import obvatia.bl.garment.FlagOptions;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of flag options. */
public interface IPDFlagOptions extends IPersistenceDelegate<FlagOptions>
{
	/**
	 * Takes the flag's numeric id, not a loaded Flag.
	 */
	ArrayList<FlagOptions> getFlagOptionsForFlag(long flagID) throws ServerArchipelException;
}
