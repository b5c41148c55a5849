/*
 * Records which contacts a route assistant device has received for a route control. Each contact
 * DTO becomes one CONTACTRASYNC row with the same route control, device and time, and all rows are
 * inserted in one batch.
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
import obvatia.dto.ra.ContactDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Which contacts were sent to which route assistant device for which route control (table CONTACTRASYNC). */
@Repository
public class PDContactRASync implements IPDContactRASync
{
	@Override
	public void addNewContactsRASync(List<ContactDTO> contacts, long routeControlID, long mobileDeviceID) throws ServerArchipelException
	{
		// No statement is prepared for null or empty input.
		if ( contacts == null || contacts.isEmpty() )
			return;
		PreparedStatement stmt = null;
		try
		{
			// The sequence supplies each row's own ID; the DTO supplies only CONTACT_ID.
			stmt = Transaction.getConnection().prepareStatement("insert into CONTACTRASYNC (CONTACTRASYNC_ID, CONTACT_ID, ROUTECONTROL_ID, MOBILEDEVICE_ID, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (SEQ_CONTACTRASYNC.NEXTVAL, ?, ?, ?, ?, ?)");
			// One time for the whole batch, so all rows of a call share it.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for ( ContactDTO contact : contacts )
			{
				stmt.setLong(1, contact.getId());
				stmt.setLong(2, routeControlID);
				stmt.setLong(3, mobileDeviceID);
				stmt.setLong(4, ServerSessionMgr.getCurrentSysUserID());
				stmt.setTimestamp(5, now);
				stmt.addBatch();
			}
			// The rows are written only here, in a single round trip.
			stmt.executeBatch();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Runs whether or not the batch failed, closing the statement.
			DbUtils.close(stmt);
		}
	}
}
