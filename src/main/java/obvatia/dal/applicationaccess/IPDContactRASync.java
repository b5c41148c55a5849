package obvatia.dal.applicationaccess;

import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ServerArchipelException;

/** Which contacts were sent to which route assistant device for which route control. */
public interface IPDContactRASync extends IPersistenceDelegateBasic
{
	/** Records the contacts as sent to the device for the route control. */
	void addNewContactsRASync(List<ContactDTO> contacts, long routeControlID, long mobileDeviceID) throws ServerArchipelException;
}
