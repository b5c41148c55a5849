/*
 * Maps PickedUpContainers objects to rows of PICKEDUPCONTAINERS through the SQL strings the
 * constructor hands to the PersistenceDelegate base, plus three queries scoped to a route control.
 * create and store share one bind routine, so both statements take the same six parameters in the
 * same order. Every query selects six columns in the order read expects, so read can fill an
 * object from any of them. find runs each query on the transaction's connection, binding the route
 * control id and, when given, a customer id.
 */
package obvatia.dal.delivery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PickedUpContainers;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the containers to pick up on stops (table PICKEDUPCONTAINERS): one row per stop, distribution point and container type. */
@Repository
public class PDPickedUpContainers extends PersistenceDelegate<PickedUpContainers> implements IPDPickedUpContainers
{
	private static final String SELECT = "select PC.PICKEDUPCONTAINERS_ID, PC.STOP_ID, PC.DISTRIBUTIONPOINT_LINK_ID, PC.CONTAINERTYPE_ID, PC.SYSTEMUSER_ID, PC.TIMESTAMP "
			+ "from PICKEDUPCONTAINERS PC ";

	public PDPickedUpContainers()
	{
		// The id column is listed last so that bind's parameter 6 serves both this insert and the
		// where clause of STORE.
		CREATE = "insert into PICKEDUPCONTAINERS (STOP_ID, DISTRIBUTIONPOINT_LINK_ID, CONTAINERTYPE_ID, SYSTEMUSER_ID, TIMESTAMP, PICKEDUPCONTAINERS_ID) values ("
				+ getParams(6) + ")";
		LOAD = SELECT + "where PC.PICKEDUPCONTAINERS_ID = ?";
		STORE = "update PICKEDUPCONTAINERS set STOP_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, CONTAINERTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PICKEDUPCONTAINERS_ID = ?";
		REMOVE = "delete from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PICKEDUPCONTAINERS where PICKEDUPCONTAINERS_ID = ? for update";
		TABLENAME = "PICKEDUPCONTAINERS";
		TABLENAME_ID = "PICKEDUPCONTAINERS_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PickedUpContainers po, long sysUserID) throws Exception
	{
		// The id is drawn for the table before binding because bind writes po.getID() into
		// parameter 6; that same id is returned.
		po.setID(getTableNextID(Transaction.getConnection(), "PICKEDUPCONTAINERS"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PickedUpContainers po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means no row has this id, reported as a SQLException carrying
		// NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PickedUpContainers po, long sysUserID) throws SQLException
	{
		setID(stmt, 1, po.getStop());
		setID(stmt, 2, po.getDistributionPoint());
		setID(stmt, 3, po.getContainerType());
		stmt.setLong(4, sysUserID);
		// Each insert or update stamps the current server time rather than any timestamp held by
		// the object.
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(6, po.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference, or one whose id is 0 or less, is written as NULL; for example a
		// stop with id 0 binds NULL, not 0.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/** Reads id, stop, distribution point, container type, user and timestamp from the first column on. */
	private static PickedUpContainers read(ResultSet rs, PickedUpContainers po) throws SQLException
	{
		po.setID(rs.getLong(1));
		// Referenced objects are built from the stored id alone, not loaded from their tables.
		po.setStop(new Stop(rs.getLong(2)));
		po.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
		po.setContainerType(new ContainerType(rs.getLong(4)));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
		return po;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickedUpContainers po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			// An id with no row is reported as NO_DATA_FOUND instead of leaving the object
			// unfilled.
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
	}

	/**
	 * Per stop of the route control: the distribution points of the stop's customer that hold active containers, per container
	 * type, without a row yet (new objects, not stored).
	 */
	@Override
	public List<PickedUpContainers> findContainerPickupToAddToRouteControl(RouteControl routeControl) throws ServerArchipelException
	{
		// The constant 0 and null stand in for the id and timestamp columns so read accepts these
		// rows. Distinct turns two active containers of one type at one point into a single entry.
		// The -1 leaves only the route control bound.
		return find("select distinct 0, S.STOP_ID, C.DISTRIBUTIONPOINT_ID, C.CONTAINERTYPE_ID, 0, null from STOP S "
				+ "join DEPARTMENT DEP on DEP.CUSTOMER_ID = S.CUSTOMER_LINK_ID join DISTRIBUTIONPOINT DIP on DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID "
				+ "join CONTAINER C on C.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID "
				+ "where S.ROUTECONTROL_ID = ? and C.DATEINACTIVE is null and C.CONTAINERTYPE_ID is not null "
				+ "and not exists (select 1 from PICKEDUPCONTAINERS PC where PC.STOP_ID = S.STOP_ID and PC.DISTRIBUTIONPOINT_LINK_ID = C.DISTRIBUTIONPOINT_ID "
				+ "and PC.CONTAINERTYPE_ID = C.CONTAINERTYPE_ID) order by S.STOP_ID, C.DISTRIBUTIONPOINT_ID, C.CONTAINERTYPE_ID", routeControl.getID(), -1);
	}

	@Override
	public List<PickedUpContainers> findContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException
	{
		// The only query here with a second placeholder, so the real customer id is passed instead
		// of -1.
		return find(SELECT + "join STOP S on S.STOP_ID = PC.STOP_ID where S.ROUTECONTROL_ID = ? and S.CUSTOMER_LINK_ID = ? "
				+ "order by PC.STOP_ID, PC.PICKEDUPCONTAINERS_ID", routeControl.getID(), customer.getID());
	}

	@Override
	public List<PickedUpContainers> findContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException
	{
		return find(SELECT + "join STOP S on S.STOP_ID = PC.STOP_ID where S.ROUTECONTROL_ID = ? order by PC.STOP_ID, PC.PICKEDUPCONTAINERS_ID",
				routeControl.getID(), -1);
	}

	/** The rows of the query for the route control and, when not -1, the customer. */
	private static List<PickedUpContainers> find(String sql, long routeControlID, long customerID) throws ServerArchipelException
	{
		List<PickedUpContainers> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, routeControlID);
			// -1 means no customer; a query with one placeholder must get -1, or a second
			// parameter would be bound that the statement lacks.
			if ( customerID != -1 )
				stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			while ( rs.next() )
				result.add(read(rs, new PickedUpContainers()));
		}
		catch ( SQLException e)
		{
			// An SQLException is passed to ExceptionHandlerServer.handle; if that returns
			// normally, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// The result set and statement are closed on every path, including after a failed
			// query.
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
