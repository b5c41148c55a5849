package obvatia.dal.delivery;

import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the delivery schemes per route stop (DELIVERYSCHEMESPERSTOP): which customer delivery
 * schemes a route stop drives on its day; the scheme column holds the id of the (customer) delivery scheme.
 */
@Repository
public class PDDeliverySchemesPerStop extends PersistenceDelegate<DeliverySchemesPerStop> implements IPDDeliverySchemesPerStop
{
	public PDDeliverySchemesPerStop()
	{
		// The placeholder order is the binding order in create: route stop, customer, day, scheme.
		CREATE = "insert into DELIVERYSCHEMESPERSTOP (ROUTESTOP_ID, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values (?, ?, ?, ?)";
		// the rows of a route stop, by the route stop's id
		REMOVE = "delete from DELIVERYSCHEMESPERSTOP where ROUTESTOP_ID = ?";
	}

	/** Rows have no id of their own: the object keeps its id (0 is answered). */
	@Override
	public long create(PreparedStatement stmt, DeliverySchemesPerStop po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getRouteStop().getID());
		stmt.setLong(2, po.getCustomer());
		stmt.setLong(3, po.getDay().getID());
		stmt.setLong(4, po.getDeliveryscheme().getID());
		stmt.executeUpdate();
		return 0;
	}

	/**
	 * Route stops of the customer (id, route id and stop number filled) linked to the delivery scheme, on routes
	 * driven on the week day (ABS day number), active on the date. deliveryPointID: -1 any, -2
	 * stops without delivery point, else that one.
	 */
	@Override
	public ArrayList getRouteStopsForCustomer(long customerID, long deliverySchemeID, int dayOfWeek, long deliveryPointID, Date date)
			throws ServerArchipelException
	{
		ArrayList<RouteStop> routeStops = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A stop can have several rows for one customer and scheme (one per DAY_ID), and
			// DSPS.DAY_ID is not filtered here, so distinct folds them into one stop.
			stmt = Transaction.getConnection().prepareStatement("select distinct RS.ROUTESTOP_ID, RS.ROUTE_ID, RS.STOPNUMBER from DELIVERYSCHEMESPERSTOP DSPS, "
					+ "ROUTESTOP RS, ROUTE R, DAY D where DSPS.ROUTESTOP_ID = RS.ROUTESTOP_ID and DSPS.CUSTOMER_ID = ? and DSPS.DELIVERYSCHEME_ID = ? "
					+ "and R.ROUTE_ID = RS.ROUTE_ID and D.DAY_ID = R.DRIVINGDAY_ID and D.DAYNUMBER = ? "
					+ "and (? = -1 or (? = -2 and RS.DELIVERYPOINT_ID is null) or RS.DELIVERYPOINT_ID = ?) "
					+ "and (RS.DATEACTIVE is null or trunc(RS.DATEACTIVE) <= ?) and (RS.DATEINACTIVE is null or trunc(RS.DATEINACTIVE) > ?) "
					+ "order by RS.ROUTE_ID, RS.STOPNUMBER");
			// dayOfWeek is matched against DAYNUMBER, not DAY_ID. deliveryPointID is bound three
			// times because the filter tests it three times: for -1, for -2 and for equality.
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, deliverySchemeID);
			stmt.setInt(i++, dayOfWeek);
			stmt.setLong(i++, deliveryPointID);
			stmt.setLong(i++, deliveryPointID);
			stmt.setLong(i++, deliveryPointID);
			stmt.setDate(i++, date);
			// The last parameter needs no increment.
			stmt.setDate(i, date);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				RouteStop routeStop = new RouteStop(rs.getLong(1));
				routeStop.setRoute(new Route(rs.getLong(2)));
				routeStop.setStopNumber(rs.getInt(3));
				routeStops.add(routeStop);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return routeStops;
	}

	/** The scheme delivering most often (the lowest number of weeks between deliveries); null when the stop has none for the day. */
	@Override
	public DeliveryScheme getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Ties on FREQUENCY go to the lowest scheme id; only the first row is read. Here the
			// day is a DAY_ID, unlike the day number of getRouteStopsForCustomer.
			stmt = Transaction.getConnection().prepareStatement("select DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK from DELIVERYSCHEMESPERSTOP DSPS, "
					+ "DELIVERYSCHEME DS where DS.DELIVERYSCHEME_ID = DSPS.DELIVERYSCHEME_ID and DSPS.CUSTOMER_ID = ? and DSPS.DAY_ID = ? and DSPS.ROUTESTOP_ID = ? "
					+ "order by DS.FREQUENCY, DS.DELIVERYSCHEME_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, dayID);
			stmt.setLong(3, routeStopID);
			rs = stmt.executeQuery();
			return rs.next() ? new DeliveryScheme(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getInt(4)) : null;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// null also when the handler returns instead of throwing.
			return null;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
}
