/*
 * Maps MarketSegment objects to MARKETSEGMENT and keeps their per-language descriptions in
 * MARKETSEGMENT_DESC through the injected description helper. The helper is pointed at that table
 * after construction. create and store write the row and then the descriptions. loadInfo reads the
 * row, then the descriptions, and picks one of them. Removal first deletes the description rows.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.MarketSegment;
import obvatia.bl.session.Session;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the market segments of customers (table MARKETSEGMENT), with their descriptions (MARKETSEGMENT_DESC). */
@Repository
public class PDMarketSegment extends PersistenceDelegate<MarketSegment>
{
	/**
	 * Used for every description read and write, and usable only after initialize has given it its
	 * table.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDMarketSegment(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// The id column comes last in both CREATE and STORE. This lets one bind fill either
		// statement with code, user, timestamp and id at 1 to 4.
		CREATE = "insert into MARKETSEGMENT (CODE, SYSTEMUSER_ID, TIMESTAMP, MARKETSEGMENT_ID) values (" + getParams(4) + ")";
		LOAD = "select CODE, SYSTEMUSER_ID, TIMESTAMP from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
		STORE = "update MARKETSEGMENT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MARKETSEGMENT_ID = ?";
		REMOVE = "delete from MARKETSEGMENT where MARKETSEGMENT_ID = ?";
		TABLENAME = "MARKETSEGMENT";
		TABLENAME_ID = "MARKETSEGMENT_ID";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("MARKETSEGMENT_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, MarketSegment marketSegment, long sysUserID) throws Exception
	{
		// The id is put on the object first, because bind reads it for the last placeholder and
		// the descriptions are stored under it.
		marketSegment.setID(getTableNextID(Transaction.getConnection(), "MARKETSEGMENT"));
		bind(stmt, marketSegment, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(marketSegment.getID(), sysUserID, marketSegment.getAllDescriptions());
		return marketSegment.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MarketSegment marketSegment, long sysUserID) throws Exception
	{
		bind(stmt, marketSegment, sysUserID);
		// A missing row throws before any description is written.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(marketSegment.getID(), sysUserID, marketSegment.getAllDescriptions());
	}

	private static void bind(PreparedStatement stmt, MarketSegment marketSegment, long sysUserID) throws SQLException
	{
		stmt.setString(1, marketSegment.getCode());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, marketSegment.getID());
	}

	/** Reads the code and the descriptions; the description is the one of the session's language, else the first. */
	@Override
	public void loadInfo(PreparedStatement stmt, MarketSegment marketSegment) throws Exception
	{
		stmt.setLong(1, marketSegment.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			marketSegment.setCode(rs.getString(1));
			marketSegment.setSystemUserID(rs.getLong(2));
			marketSegment.setTimestamp(rs.getTimestamp(3));
		}
		marketSegment.setAllDescriptions(pdDescriptionObject.loadDescriptions(marketSegment.getID()));
		Session session = getSession();
		// With no session, null is passed as the language. For example, if descriptions exist only
		// in two other languages, none matches and the first one loaded is used. With no
		// descriptions at all, the description is set to null.
		DescriptionObject d = marketSegment.getDescription(session != null ? session.getCurrentLanguage() : null);
		if ( d == null && !marketSegment.getAllDescriptions().isEmpty() )
			d = marketSegment.getAllDescriptions().get(0);
		marketSegment.setDescription(d == null ? null : d.getDescription());
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("delete from MARKETSEGMENT_DESC where MARKETSEGMENT_ID = ?"))
		{
			stmt.setLong(1, id);
			// Deleting zero rows is no error here, unlike in store.
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}
}
