/*
 * Stores invoice frequencies and their per-language descriptions. create and store bind the same
 * five columns through bind and then write the descriptions through the helper. loadInfo reads the
 * row, then the descriptions, and picks the one to show. Removal first deletes the description
 * rows keyed by the frequency's id.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.session.Session;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the invoice frequencies (table INVOICEFREQUENCY: number and factory description),
 * with their descriptions per language (INVOICEFREQUENCY_DESC).
 */
@Repository
public class PDInvoiceFrequency extends PersistenceDelegate<InvoiceFrequency> implements IPDInvoiceFrequency
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDInvoiceFrequency(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// The id comes last in CREATE, as in STORE's where clause, so a single bind serves both
		// statements.
		CREATE = "insert into INVOICEFREQUENCY (INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP, INVOICEFREQUENCY_ID) values (" + getParams(5) + ")";
		LOAD = "select INVOICEFREQUENCYNUMBER, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
		STORE = "update INVOICEFREQUENCY set INVOICEFREQUENCYNUMBER = ?, FACTORYDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEFREQUENCY_ID = ?";
		REMOVE = "delete from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ? for update";
		TABLENAME = "INVOICEFREQUENCY";
		TABLENAME_ID = "INVOICEFREQUENCY_ID";
	}

	@PostConstruct
	public void initialize()
	{
		// Runs after injection, telling the helper which description table to use before any
		// create, store or load reaches it.
		pdDescriptionObject.initialize("INVOICEFREQUENCY_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceFrequency frequency, long sysUserID) throws Exception
	{
		// The id must be set before bind, which writes it as parameter 5 and later keys the
		// descriptions.
		frequency.setID(getTableNextID(Transaction.getConnection(), "INVOICEFREQUENCY"));
		bind(stmt, frequency, sysUserID);
		stmt.executeUpdate();
		// The descriptions are written after the row insert, under the new id.
		pdDescriptionObject.storeDescriptions(frequency.getID(), sysUserID, frequency.getAllDescriptions());
		return frequency.getID();
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceFrequency frequency, long sysUserID) throws Exception
	{
		bind(stmt, frequency, sysUserID);
		// When no row was updated, the frequency no longer exists; the error is raised before any
		// description is written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(frequency.getID(), sysUserID, frequency.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, InvoiceFrequency frequency, long sysUserID) throws SQLException
	{
		stmt.setInt(1, frequency.getInvoiceFrequencyNumber());
		stmt.setString(2, frequency.getFactoryDescription());
		stmt.setLong(3, sysUserID);
		// The timestamp is always the time of this write, never the object's own value.
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, frequency.getID());
	}

	/** Reads the row and the descriptions; the description is the one of the session's language, else the factory one. */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceFrequency frequency) throws Exception
	{
		stmt.setLong(1, frequency.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			frequency.setInvoiceFrequencyNumber(rs.getInt(1));
			frequency.setFactoryDescription(rs.getString(2));
			frequency.setSystemUserID(rs.getLong(3));
			frequency.setTimestamp(rs.getTimestamp(4));
		}
		// The descriptions must be loaded before getDescription can pick one from them.
		frequency.setAllDescriptions(pdDescriptionObject.loadDescriptions(frequency.getID()));
		Session session = getSession();
		// Without a session, a null language is passed. When no description is found, the factory
		// description is shown: a frequency with no row in the session's language shows
		// FACTORYDESCRIPTION.
		DescriptionObject d = frequency.getDescription(session != null ? session.getCurrentLanguage() : null);
		frequency.setDescription(d != null ? d.getDescription() : frequency.getFactoryDescription());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// Deletes every language row of the frequency by its id.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from INVOICEFREQUENCY_DESC where INVOICEFREQUENCY_ID = ?"))
		{
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
