package obvatia.dal.garment;

import obvatia.bl.garment.Flag;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of flags, with their descriptions per language. */
public interface IPDFlag extends IPersistenceDelegate<Flag>
{
	/** The flag linked to the automatic flag (table AUTOMATICFLAG), loaded; null when none is linked. */
	Flag getFlagForAutomaticFlagID(int automaticFlagID) throws ServerArchipelException;

	/** All flags, for the route assistant download. */
	java.util.List<Flag> getAllFlagsForRA() throws ServerArchipelException;
}
