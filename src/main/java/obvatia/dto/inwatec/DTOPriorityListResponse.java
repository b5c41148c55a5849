/*
 * Holds a list of packing notes as a response; the list starts empty, not null, and setNotes
 * replaces that list reference.
 */
package obvatia.dto.inwatec;

import java.util.ArrayList;
import java.util.List;

public class DTOPriorityListResponse
{
	private List<DTOPackingNote> notes = new ArrayList<>();

	public List<DTOPackingNote> getNotes()
	{
		return notes;
	}

	public void setNotes(List<DTOPackingNote> notes)
	{
		this.notes = notes;
	}
}
