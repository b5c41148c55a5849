/*
 * Reads depots in two ways. loadInfo fills the code, description and address of a depot by id
 * through LOAD. getDescAndAddressIDByRoute finds the depot of a route with a join, loading only
 * its id, description and address id, and getDepotIDForRouteID builds on it.
 */
package obvatia.dal.plant;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Address;
import obvatia.bl.plant.Depot;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The depots routes leave from (DEPOT), with their code, description and address. */
@Repository
public final class PDDepot extends PersistenceDelegate<Depot> implements IPDDepot
{
	public PDDepot()
	{
		LOAD = "select CODE, DESCRIPTION, ADDRESS_ID from DEPOT where DEPOT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Depot depot) throws Exception
	{
		// The statement is handed in by the caller, so only the result set is closed here.
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, depot.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			depot.setCode(rs.getString(1));
			depot.setDescription(rs.getString(2));
			long addressID = rs.getLong(3);
			// An address id of 0, which is also what getLong gives for NULL, means no address.
			depot.setAddress(addressID == 0 ? null : new Address(addressID));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long getDepotIDForRouteID(long routeID) throws ServerArchipelException
	{
		Depot depot = getDescAndAddressIDByRoute(routeID);
		// A route with no depot found gives 0 rather than null.
		return depot == null ? 0 : depot.getID();
	}

	@Override
	public Depot getDescAndAddressIDByRoute(long routeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join drops routes without a depot, so such a route gives null, as does an
			// unknown route id.
			stmt = Transaction.getConnection().prepareStatement(
					"select D.DEPOT_ID, D.DESCRIPTION, D.ADDRESS_ID from ROUTE R join DEPOT D on D.DEPOT_ID = R.DEPOT_ID where R.ROUTE_ID = ?");
			stmt.setLong(1, routeID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			Depot depot = new Depot(rs.getLong(1));
			depot.setDescription(rs.getString(2));
			long addressID = rs.getLong(3);
			depot.setAddress(addressID == 0 ? null : new Address(addressID));
			return depot;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
