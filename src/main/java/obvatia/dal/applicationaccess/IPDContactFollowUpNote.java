package obvatia.dal.applicationaccess;

import java.util.List;

import obvatia.bl.applicationaccess.ContactFollowUpNote;
import obvatia.dal.IPDPOChild;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the follow-up notes of contacts (children of the contact). */
public interface IPDContactFollowUpNote extends IPDPOChild<ContactFollowUpNote>
{
	/** The follow-up notes of the customers' contacts that the device does not have yet for the route control. */
	List<ContactFollowUpNoteDTO> getNewContactFollowUpNotes(List<Long> customerIDs, long routeControlID, long mobileDeviceID, double raVersion)
			throws ServerArchipelException;

	/** Adds the follow-up note for the approval (or rejection) of a wearer transfer transaction to the contact. */
	void createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(long contactID, int approvalStatus) throws ServerArchipelException;
}
