package obvatia.dto.ra;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer contact as the route assistant gets it, with its follow-up notes.
 */
public class ContactDTO
{
	private List<ContactFollowUpNoteDTO> followUpNotesList = new ArrayList<>();

	public List<ContactFollowUpNoteDTO> getFollowUpNotesList()
	{
		return followUpNotesList;
	}

	public void setFollowUpNotesList(List<ContactFollowUpNoteDTO> followUpNotesList)
	{
		this.followUpNotesList = followUpNotesList;
	}
}
