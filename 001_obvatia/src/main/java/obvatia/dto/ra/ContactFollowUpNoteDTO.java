package obvatia.dto.ra;

/**
 * A follow-up note of a contact as the route assistant gets it.
 */
public class ContactFollowUpNoteDTO
{
}
