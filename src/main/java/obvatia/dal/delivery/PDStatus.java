/*
 * Loads statuses. The constructor sets only the LOAD statement. loadInfo fills type and code by
 * id, and loadDetails adds the descriptions through the helper set up for STATUS_DESC.
 * loadByUniqueIndex finds the id from type and code before loading. retrieveStatusListForRA
 * gathers the ids of the route assistant's status types and loads each status.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The statuses (STATUS), each of a status type (PN, IN, WN, ...) with a code, and their descriptions (STATUS_DESC). */
@Repository
public final class PDStatus extends PersistenceDelegate<Status> implements IPDStatus
{
	private final DescriptionObjectPDHelper pdDescr;

	public PDStatus(DescriptionObjectPDHelper pdDescr)
	{
		this.pdDescr = pdDescr;
		// The helper is initialised with the description table once, when the delegate is built,
		// before any loadDetails call can use it.
		pdDescr.initialize("STATUS_DESC");
		LOAD = "select STATUSTYPE, CODE from STATUS where STATUS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Status status) throws Exception
	{
		// Only the result set is closed here; the statement comes from the caller.
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, status.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			status.setStatusType(rs.getString(1));
			status.setCode(rs.getString(2));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Status status) throws ServerArchipelException
	{
		try
		{
			status.setAllDescriptions(pdDescr.loadDescriptions(status.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public void loadByUniqueIndex(Status status) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Type and code together select the status, and only the first matching row is used.
			stmt = Transaction.getConnection().prepareStatement("select STATUS_ID from STATUS where STATUSTYPE = ? and CODE = ?");
			stmt.setString(1, status.getStatusType());
			stmt.setString(2, status.getCode());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			status.setID(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// load still runs if the lookup failed and the handler returned; the status then keeps the
		// id it had before.
		load(status);
	}

	/** The status types the route assistant shows: delivery notes, invoices and unique items. */
	private static final String[] RA_STATUS_TYPES = { "PN", "IN", "UI" };

	/** The statuses of the route assistant's status types with their descriptions; they are the same for every plant. */
	@Override
	public List<Status> retrieveStatusListForRA(Plant plant) throws ServerArchipelException
	{
		List<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The three placeholders match the three entries of RA_STATUS_TYPES, so adding a type
			// needs another placeholder; results are ordered by type, then code.
			stmt = Transaction.getConnection().prepareStatement("select STATUS_ID from STATUS where STATUSTYPE in (?, ?, ?) order by STATUSTYPE, CODE");
			for (int i = 0; i < RA_STATUS_TYPES.length; i++)
				stmt.setString(i + 1, RA_STATUS_TYPES[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// The ids are collected and the result set closed before any status is loaded, so no load
		// runs while this query is open.
		List<Status> statuses = new ArrayList<>(ids.size());
		for (long id : ids)
		{
			Status status = new Status(id);
			load(status);
			statuses.add(status);
		}
		return statuses;
	}
}
