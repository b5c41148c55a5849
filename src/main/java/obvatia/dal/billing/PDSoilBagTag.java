/*
 * Reads and updates SOILBAGTAG rows by tag number or by soil ticket using direct SQL. Of the
 * parent's statements only REMOVE is set, together with the table and id names. Every method
 * passes SQL errors to ExceptionHandlerServer; if the handler returns, the method gives back null,
 * the numbers read so far, or no update.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.SoilBagTag;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The tags of the soil bags picked up with a soil ticket (table SOILBAGTAG): number, ticket and whether scanned (status 1). */
@Repository
public class PDSoilBagTag extends PersistenceDelegate<SoilBagTag> implements IPDSoilBagTag
{
	public PDSoilBagTag()
	{
		REMOVE = "delete from SOILBAGTAG where SOILBAGTAG_ID = ?";
		TABLENAME = "SOILBAGTAG";
		TABLENAME_ID = "SOILBAGTAG_ID";
	}

	/** The tag with the number; null when there is none. */
	@Override
	public SoilBagTag getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SOILBAGTAG_ID, SYSTEMUSER_ID, TIMESTAMP from SOILBAGTAG where SOILBAGTAGNUMBER = ?"))
		{
			stmt.setString(1, soilBagTagNumber);
			try (ResultSet rs = stmt.executeQuery())
			{
				if ( !rs.next() )
					return null;
				// The tag carries only its id, user and timestamp; if several rows share the
				// number, the first row returned is used.
				SoilBagTag tag = new SoilBagTag(rs.getLong(1));
				tag.setSystemUserID(rs.getLong(2));
				tag.setTimestamp(rs.getTimestamp(3));
				return tag;
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/** The numbers of the soil ticket's tags. */
	@Override
	public ArrayList getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException
	{
		// The raw ArrayList in the signature holds only Strings here.
		ArrayList<String> numbers = new ArrayList<>();
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select SOILBAGTAGNUMBER from SOILBAGTAG where SOILTICKET_ID = ? order by SOILBAGTAGNUMBER"))
		{
			stmt.setLong(1, soilTicketID);
			try (ResultSet rs = stmt.executeQuery())
			{
				while ( rs.next() )
					numbers.add(rs.getString(1));
			}
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		// A ticket with no tags gives an empty list, not null.
		return numbers;
	}

	/** The tag with the number is scanned. */
	@Override
	public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException
	{
		// Every row with the number is updated. An unknown number changes nothing and raises no
		// error, because the update count is ignored.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("update SOILBAGTAG set STATUS = 1, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILBAGTAGNUMBER = ?"))
		{
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setString(3, scannedSoilBagTag);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
