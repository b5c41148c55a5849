package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the delivery schemes of a customer per day (table CUSTOMERDELIVERYSCHEME, one row
 * per customer, day and delivery scheme). A CustomerDeliveryScheme's id is its DELIVERYSCHEME_ID,
 * as the given queries build it; its delivery days per type of merchandise are in CUSTOMERDELIVERYDAY.
 */
@Repository
public class PDCustomerDeliveryScheme extends PDPOChild<CustomerDeliveryScheme> implements IPDCustomerDeliveryScheme
{
	/**
	 * Column order is what read() consumes by position. The joins supply the scheme's code,
	 * frequency, offset and default flag, and the day's number.
	 */
	private static final String SELECT = "select CDS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, DS.DEFAULTDELIVERYSCHEME, CDS.CUSTOMER_ID, CDS.DAY_ID, "
			+ "D.DAYNUMBER, CDS.ACTIVE, CDS.SYSTEMUSER_ID, CDS.TIMESTAMP from CUSTOMERDELIVERYSCHEME CDS "
			+ "join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID join DAY D on D.DAY_ID = CDS.DAY_ID ";
	/**
	 * A row is identified by customer, day and scheme together. bindKey() binds them in this
	 * order.
	 */
	private static final String KEY = "CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID = ?";

	public PDCustomerDeliveryScheme()
	{
		// CUSTOMERDELIVERYSCHEME_ID gets its own sequence number. The key columns come last, in
		// bindKey() order.
		CREATE = "insert into CUSTOMERDELIVERYSCHEME (CUSTOMERDELIVERYSCHEME_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID, DAY_ID, DELIVERYSCHEME_ID) values ("
				+ getParams(7) + ")";
		// A day id of 0 matches every day. Ordering by day number then makes the first row the
		// scheme's earliest day.
		LOAD = SELECT + "where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and (? = 0 or CDS.DAY_ID = ?) order by D.DAYNUMBER";
		STORE = "update CUSTOMERDELIVERYSCHEME set ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + KEY;
		REMOVE = "delete from CUSTOMERDELIVERYSCHEME where " + KEY;
		TABLENAME = "CUSTOMERDELIVERYSCHEME";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		// The parent is the customer.
		return ((CustomerDeliveryScheme) po).getCustomerID();
	}

	private static long dayID(CustomerDeliveryScheme cds)
	{
		// 0 stands for "no day". LOAD treats that as any day.
		return cds.getDay() == null ? 0 : cds.getDay().getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, CustomerDeliveryScheme cds, long sysUserID) throws Exception
	{
		// The object takes the customer it is created under.
		cds.setCustomerID(parentID);
		int i = 1;
		// This sequence number is not kept on the object. The object's id stays the scheme id,
		// which is what is returned.
		stmt.setLong(i++, getTableNextID(Transaction.getConnection(), "CUSTOMERDELIVERYSCHEME"));
		stmt.setString(i++, cds.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The key starts at parameter 5, after the four values above.
		bindKey(stmt, i, parentID, cds);
		stmt.executeUpdate();
		return cds.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, CustomerDeliveryScheme cds, long sysUserID) throws Exception
	{
		int i = 1;
		stmt.setString(i++, cds.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The key starts at parameter 4, after the three values above.
		bindKey(stmt, i, parentID, cds);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, CustomerDeliveryScheme cds) throws SQLException
	{
		bindKey(stmt, 1, parentID, cds);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bindKey(PreparedStatement stmt, int i, long customerID, CustomerDeliveryScheme cds) throws SQLException
	{
		stmt.setLong(i++, customerID);
		stmt.setLong(i++, dayID(cds));
		stmt.setLong(i, cds.getID());
	}

	private static CustomerDeliveryScheme read(ResultSet rs, CustomerDeliveryScheme cds) throws SQLException
	{
		int i = 1;
		cds.setID(rs.getLong(i++));
		cds.setCode(rs.getString(i++));
		cds.setFrequency(rs.getInt(i++));
		cds.setOffsetWeek(rs.getInt(i++));
		// Only "Y" counts as true. Any other value or null is false.
		cds.setDefault("Y".equals(rs.getString(i++)));
		cds.setCustomerID(rs.getLong(i++));
		Day day = new Day(rs.getLong(i++));
		// The day number is narrowed to a byte.
		day.setDayNumber((byte) rs.getInt(i++));
		cds.setDay(day);
		cds.setActive("Y".equals(rs.getString(i++)));
		cds.setSystemUserID(rs.getLong(i++));
		cds.setTimestamp(rs.getTimestamp(i));
		cds.setDbFlag('X');
		return cds;
	}

	/** Loads the customer's row of the scheme for the object's day (the first day of the scheme when it has none). */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerDeliveryScheme cds) throws Exception
	{
		long dayID = dayID(cds);
		stmt.setLong(1, cds.getCustomerID());
		stmt.setLong(2, cds.getID());
		stmt.setLong(3, dayID);
		stmt.setLong(4, dayID);
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, cds);
		}
	}

	/**
	 * Parameters are bound in order from 1. The result is an empty list when the handler returns
	 * after an SQL error.
	 */
	private ArrayList<CustomerDeliveryScheme> query(String rest, Object... params) throws ServerArchipelException
	{
		ArrayList<CustomerDeliveryScheme> schemes = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(SELECT + rest);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				schemes.add(read(rs, new CustomerDeliveryScheme()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return schemes;
	}

	/** The first number of each row the query finds. */
	private List<Long> queryLongs(String sql, Object... params) throws ServerArchipelException
	{
		List<Long> values = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while ( rs.next() )
				values.add(rs.getLong(1));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	private int update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for ( int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public ArrayList<CustomerDeliveryScheme> loadAll(long customerID) throws ServerArchipelException
	{
		return loadAll(customerID, false);
	}

	/** The customer's scheme days (only the active ones when onlyActive), by scheme and day number. */
	@Override
	public ArrayList<CustomerDeliveryScheme> loadAll(long customerID, boolean onlyActive) throws ServerArchipelException
	{
		// onlyActive is passed as 1 or 0 because "? = 0" turns the active filter off.
		return query("where CDS.CUSTOMER_ID = ? and (? = 0 or CDS.ACTIVE = 'Y') order by DS.CODE, CDS.DELIVERYSCHEME_ID, D.DAYNUMBER", customerID, onlyActive ? 1 : 0);
	}

	/**
	 * Removes the customer's delivery days of the day (all types of merchandise); with dayID -1 those
	 * of the days no delivery scheme of the customer has any more.
	 */
	@Override
	public void deleteCustomerDeliveryDays(long customerID, long dayID) throws ServerArchipelException
	{
		// The -1 sweep removes delivery days whose day no scheme row of the customer uses any
		// more.
		if ( dayID == -1 )
			update("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID not in (select CDS.DAY_ID from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ?)",
					customerID, customerID);
		else
			update("delete from CUSTOMERDELIVERYDAY where CUSTOMER_ID = ? and DAY_ID = ?", customerID, dayID);
	}

	/** Takes the scheme's day of the customer off its route stops (DELIVERYSCHEMESPERSTOP). */
	@Override
	public void deleteRouteStops(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException
	{
		update("delete from DELIVERYSCHEMESPERSTOP where CUSTOMER_ID = ? and DAY_ID = ? and DELIVERYSCHEME_ID = ?", customerID, dayID, deliverySchemeID);
	}

	@Override
	public boolean existsDeliveryDayOfTypeOfMerchandise(long customerID, int typeOfMerchandise) throws ServerArchipelException
	{
		return !queryLongs("select 1 from CUSTOMERDELIVERYDAY CD where CD.CUSTOMER_ID = ? and CD.TYPEOFMERCHADISE = ?", customerID, typeOfMerchandise).isEmpty();
	}

	/** The ids of the (at most two) schemes the customer has on most days, the most days first. */
	@Override
	public List<Long> findFirstTwoMostFrequentCustomerDeliverySchemesIDs(long customerID) throws ServerArchipelException
	{
		// Schemes are ordered by number of days, descending. Ties go to the lower scheme id.
		List<Long> ids = queryLongs("select CDS.DELIVERYSCHEME_ID from CUSTOMERDELIVERYSCHEME CDS where CDS.CUSTOMER_ID = ? "
				+ "group by CDS.DELIVERYSCHEME_ID order by count(*) desc, CDS.DELIVERYSCHEME_ID", customerID);
		// The sublist is copied so the result does not keep the longer list behind it.
		return ids.size() > 2 ? new ArrayList<>(ids.subList(0, 2)) : ids;
	}

	/** The day ids (1 Monday ... 7 Sunday) of the customer's billing days (delivery type 'B'). */
	@Override
	public List<Integer> getAllBillingDaysForCustomer(long customerID) throws ServerArchipelException
	{
		List<Integer> days = new ArrayList<>();
		// Distinct is needed because several types of merchandise can share a billing day.
		for ( long dayID : queryLongs("select distinct CD.DAY_ID from CUSTOMERDELIVERYDAY CD where CD.CUSTOMER_ID = ? and CD.DELIVERYTYPE = 'B' order by CD.DAY_ID",
				customerID))
			days.add((int) dayID);
		return days;
	}

	/** The customer's schemes, each once (the row of its first day). */
	@Override
	public ArrayList getAllDistinctCustomerDeliverySchemes(long customerID) throws ServerArchipelException
	{
		// Insertion order keeps loadAll's order (code, scheme, day number). putIfAbsent keeps each
		// scheme's first day row.
		Map<Long, CustomerDeliveryScheme> byID = new LinkedHashMap<>();
		for ( CustomerDeliveryScheme cds : loadAll(customerID, false))
			byID.putIfAbsent(cds.getID(), cds);
		return new ArrayList<>(byID.values());
	}

	/** The scheme with the customer's days of it; null when the customer does not have the scheme. */
	@Override
	public CustomerDeliverySchemePerWeek getCustomerDeliverySchemePerWeek(long customerID, long deliverySchemeID) throws ServerArchipelException
	{
		List<CustomerDeliveryScheme> rows = query("where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? order by D.DAYNUMBER", customerID, deliverySchemeID);
		// All rows belong to one scheme, so perWeek() yields exactly one entry.
		return rows.isEmpty() ? null : perWeek(rows).get(0);
	}

	/** One CustomerDeliverySchemePerWeek per scheme of the rows, with the days of its rows. */
	private static ArrayList<CustomerDeliverySchemePerWeek> perWeek(List<CustomerDeliveryScheme> rows)
	{
		// Rows of one scheme are merged even if they are not adjacent. Schemes keep the order of
		// their first row, and days keep the row order.
		Map<Long, CustomerDeliverySchemePerWeek> byID = new LinkedHashMap<>();
		for ( CustomerDeliveryScheme cds : rows)
		{
			CustomerDeliverySchemePerWeek week = byID.get(cds.getID());
			if ( week == null )
			{
				week = new CustomerDeliverySchemePerWeek(cds.getID());
				week.setCode(cds.getCode());
				week.setFrequency(cds.getFrequency());
				week.setOffsetWeek(cds.getOffsetWeek());
				week.setDefault(cds.isDefault());
				week.setAllDays(new ArrayList<>());
				byID.put(cds.getID(), week);
			}
			week.getAllDays().add(cds.getDay());
		}
		return new ArrayList<>(byID.values());
	}

	/** The customer's schemes (each once) that the route stop serves. */
	@Override
	public ArrayList getDeliverySchemeForCustomerAndRoute(long customerID, long routeStopID) throws ServerArchipelException
	{
		Map<Long, CustomerDeliveryScheme> byID = new LinkedHashMap<>();
		// The join on customer, day and scheme keeps only the scheme days this stop serves.
		// Schemes come by frequency.
		for ( CustomerDeliveryScheme cds : query("join DELIVERYSCHEMESPERSTOP DSPS on DSPS.DELIVERYSCHEME_ID = CDS.DELIVERYSCHEME_ID and DSPS.DAY_ID = CDS.DAY_ID "
				+ "and DSPS.CUSTOMER_ID = CDS.CUSTOMER_ID where CDS.CUSTOMER_ID = ? and DSPS.ROUTESTOP_ID = ? order by DS.FREQUENCY, CDS.DELIVERYSCHEME_ID, D.DAYNUMBER",
				customerID, routeStopID))
			byID.putIfAbsent(cds.getID(), cds);
		return new ArrayList<>(byID.values());
	}

	/** The number of the customer's delivery days of the type of merchandise with the delivery type (e.g. 'B' billing). */
	@Override
	public int getNumberOfDeliveryDaysOfType(long customerID, int typeOfMerchandise, String deliveryType) throws ServerArchipelException
	{
		// count(*) always returns one row, so get(0) reads the count.
		return queryLongs("select count(*) from CUSTOMERDELIVERYDAY CD where CD.CUSTOMER_ID = ? and CD.TYPEOFMERCHADISE = ? and CD.DELIVERYTYPE = ?",
				customerID, typeOfMerchandise, deliveryType).get(0).intValue();
	}

	/** The customer's schemes with their days. */
	@Override
	public ArrayList<CustomerDeliverySchemePerWeek> loadAllInfo(long customerID) throws ServerArchipelException
	{
		return perWeek(loadAll(customerID, false));
	}

	@Override
	public void removeCustomerDeliveryScheme(long customerID, long dayID, long deliverySchemeID) throws ServerArchipelException
	{
		// Unlike remove(), a key that matches no row is not an error.
		update("delete from CUSTOMERDELIVERYSCHEME where " + KEY, customerID, dayID, deliverySchemeID);
	}

	/** Whether the customer has the scheme on the day (ABS day number) and a delivery day there for the type of merchandise. */
	@Override
	public boolean isCustomerDeliveredOnDay(long customerID, long deliverySchemeID, int typeOfMerchandise, int dayNumber) throws ServerArchipelException
	{
		// The scheme and the delivery day must share the customer and the day. Any match is
		// enough.
		return !queryLongs("select 1 from CUSTOMERDELIVERYSCHEME CDS join DAY D on D.DAY_ID = CDS.DAY_ID join CUSTOMERDELIVERYDAY CD on CD.CUSTOMER_ID = CDS.CUSTOMER_ID "
				+ "and CD.DAY_ID = CDS.DAY_ID where CDS.CUSTOMER_ID = ? and CDS.DELIVERYSCHEME_ID = ? and CD.TYPEOFMERCHADISE = ? and D.DAYNUMBER = ?",
				customerID, deliverySchemeID, typeOfMerchandise, dayNumber).isEmpty();
	}
}
