package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactResolution;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of contact resolutions. */
public interface IPDContactResolution extends IPersistenceDelegate<ContactResolution>
{
	/** The resolution marked as default (none: null). */
	ContactResolution getDefaultContactResolution() throws ServerArchipelException;
}
