package obvatia.dal.applicationaccess;

import java.util.List;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ServerArchipelException;

/** Which contact follow-up notes were sent to which route assistant device for which route control. */
public interface IPDContactFollowUpNoteRASync extends IPersistenceDelegateBasic
{
	/** Records the follow-up notes as sent to the device for the route control. */
	void addNewContactFollowUpNotesRASync(List<ContactFollowUpNoteDTO> followUpNotes, long routeControlID, long mobileDeviceID)
			throws ServerArchipelException;
}
