/*
 * Records which follow-up notes a route assistant device has received for a route control. Each
 * DTO in the list becomes one CONTACTFOLLOWUPNOTERASYNC row, and all rows are sent in a single
 * batch. getNewContactFollowUpNotes leaves out the notes recorded here.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Which contact follow-up notes were sent to which route assistant device for which route control (table CONTACTFOLLOWUPNOTERASYNC). */
@Repository
public class PDContactFollowUpNoteRASync implements IPDContactFollowUpNoteRASync
{
	@Override
	public void addNewContactFollowUpNotesRASync(List<ContactFollowUpNoteDTO> followUpNotes, long routeControlID, long mobileDeviceID) throws ServerArchipelException
	{
		// Null or empty input returns before any statement is prepared.
		if ( followUpNotes == null || followUpNotes.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// The row IDs come from the database sequence, not from the DTOs.
			stmt = Transaction.getConnection().prepareStatement("insert into CONTACTFOLLOWUPNOTERASYNC (CONTACTFOLLOWUPNOTERASYNC_ID, CONTACTFOLLOWUPNOTE_ID, ROUTECONTROL_ID, MOBILEDEVICE_ID, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (SEQ_CONTACTFOLLOWUPNOTERASYNC.NEXTVAL, ?, ?, ?, ?, ?)");
			// All rows of one call share the same timestamp.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for ( ContactFollowUpNoteDTO note : followUpNotes )
			{
				stmt.setLong(1, note.getId());
				stmt.setLong(2, routeControlID);
				stmt.setLong(3, mobileDeviceID);
				// The current user is read again for each row and goes into SYSTEMUSER_ID.
				stmt.setLong(4, ServerSessionMgr.getCurrentSysUserID());
				stmt.setTimestamp(5, now);
				stmt.addBatch();
			}
			// All rows go to the database in one batch call.
			stmt.executeBatch();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closes the statement on success and on failure alike.
			DbUtils.close(stmt);
		}
	}
}
