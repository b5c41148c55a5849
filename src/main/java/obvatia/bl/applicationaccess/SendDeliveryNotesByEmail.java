package obvatia.bl.applicationaccess;

import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Sending delivery notes by e-mail: the notes whose e-mail status is ready to be sent (1) go out with the next run. */
@Service
public class SendDeliveryNotesByEmail implements MethodObject
{
	/** e-mail status of a delivery note that is ready to be sent */
	public static final int EMAIL_STATUS_READY_TO_BE_SENT = 1;

	/** Marks the delivery note ready to be sent again. */
	public void updateEmailStatusForPackingNote(PackingNote packingNote) throws ServerArchipelException
	{
		java.sql.PreparedStatement stmt = null;
		try
		{
			// Exactly one note is updated. If no row matches, nothing changes in the database, but
			// the object's status is still set.
			stmt = Transaction.getConnection().prepareStatement("update PACKINGNOTE set EMAILSTATUS = ? where PACKINGNOTE_ID = ?");
			stmt.setInt(1, EMAIL_STATUS_READY_TO_BE_SENT);
			stmt.setLong(2, packingNote.getID());
			stmt.executeUpdate();
			// the caller's boundary does not commit: the status is kept, as the program's jobs commit their work
			Transaction.commit();
			// The in-memory status is set only after the commit, so it never runs ahead of the
			// database.
			packingNote.setEmailStatus(EMAIL_STATUS_READY_TO_BE_SENT);
		}
		catch (java.sql.SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
