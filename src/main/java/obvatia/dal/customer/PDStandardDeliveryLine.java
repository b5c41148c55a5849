package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.AmountPerDay;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Activity;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

/**
 * Persistence of the standard delivery lines (STANDARDDELIVERYLINE, children of STANDARDDELIVERY)
 * with their amounts per delivery day (STANDARDDELIVERYAMOUNT, by DAY.DAYNUMBER).
 */
@Repository
public class PDStandardDeliveryLine extends PDPOChild<StandardDeliveryLine> implements IPDStandardDeliveryLine
{
	private static final String SELECT = "select SDL.STANDARDDELIVERYLINE_ID, SDL.STANDARDDELIVERY_ID, SDL.PRODUCTLISTPERDISTRIBPOINT_ID, "
			+ "SDL.PRODUCTLISTPERCUSTOMER_ID, SDL.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK, SDL.DATEACTIVE, SDL.DATEINACTIVE, "
			+ "SDL.FIXEDRENTQUANTITY, SDL.LOCATION, SDL.SEASON_ID, PLPDP.DISTRIBUTIONPOINT_ID, PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, "
			+ "PLPDP.FINISHINGMETHOD_ID, SDL.SYSTEMUSER_ID, SDL.TIMESTAMP, PLPDP.COUNTSEQUENCE, PLPDP.ORDERINGMETHOD, PLPDP.HOLYDAYUSAGEFACTOR, "
			+ "PLPDP.ADJUSTCIRCINVENTORY from STANDARDDELIVERYLINE SDL "
			+ "left join DELIVERYSCHEME DS on DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID "
			+ "left join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID ";
	/** a line active on the date (one parameter, used twice: bind the date twice) */
	private static final String ACTIVE_ON = " (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) ";
	/** the lines of a product, size and finishing method of a customer's distribution points (4 parameters) */
	private static final String OF_CUSTOMER_PRODUCT = "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
			+ "where DP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? ";
	/** the lines of a distribution point's product, size and finishing method (4 parameters) */
	private static final String OF_DP_PRODUCT = "where PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? "
			+ "and PLPDP.FINISHINGMETHOD_ID = ? ";
	/** the lines of a customer, of the activity's products only when the activity is given (built by customerLines) */
	private static final String CUSTOMER_LINES = "STANDARDDELIVERYLINE_ID in (select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL "
			+ "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
			+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
			+ "join PRODUCT P on P.PRODUCT_ID = PLPDP.PRODUCT_ID join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID "
			+ "where DP.CUSTOMER_ID = ? and (? = 0 or PG.ACTIVITY_ID = ?))";

	public PDStandardDeliveryLine()
	{
		CREATE = "insert into STANDARDDELIVERYLINE (STANDARDDELIVERY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PRODUCTLISTPERCUSTOMER_ID, DELIVERYSCHEME_ID, "
				+ "DATEACTIVE, DATEINACTIVE, FIXEDRENTQUANTITY, LOCATION, SEASON_ID, SYSTEMUSER_ID, TIMESTAMP, STANDARDDELIVERYLINE_ID) values ("
				+ getParams(12) + ")";
		LOAD = SELECT + "where SDL.STANDARDDELIVERYLINE_ID = ?";
		STORE = "update STANDARDDELIVERYLINE set STANDARDDELIVERY_ID = ?, PRODUCTLISTPERDISTRIBPOINT_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, "
				+ "DELIVERYSCHEME_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, FIXEDRENTQUANTITY = ?, LOCATION = ?, SEASON_ID = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where STANDARDDELIVERYLINE_ID = ?";
		REMOVE = "delete from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ? for update";
		TABLENAME = "STANDARDDELIVERYLINE";
		TABLENAME_ID = "STANDARDDELIVERYLINE_ID";
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		StandardDelivery sd = ((StandardDeliveryLine) po).getStandardDelivery();
		// 0 stands for a line that has no standard delivery.
		return sd != null ? sd.getID() : 0;
	}

	@Override
	public long create(PreparedStatement stmt, StandardDeliveryLine sdl, long sysUserID) throws Exception
	{
		// The id is taken before binding because bind writes it into the insert.
		sdl.setID(getTableNextID(Transaction.getConnection(), "STANDARDDELIVERYLINE"));
		bind(stmt, sdl, sysUserID);
		stmt.executeUpdate();
		// The amounts are written only after the line's row exists, since every amount row carries
		// the line's id.
		storeAmounts(sdl);
		return sdl.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StandardDeliveryLine sdl, long sysUserID) throws Exception
	{
		bind(stmt, sdl, sysUserID);
		// An update touching no row raises NO_DATA_FOUND, so the amounts of a removed line are not
		// rewritten.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		storeAmounts(sdl);
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		// The amounts and stops of the line are deleted before the line itself is removed.
		PDQueries.update("delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ?", id);
		PDQueries.update("delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ?", id);
	}

	@Override
	protected void actionsBeforeRemove(long parentID, StandardDeliveryLine sdl) throws ServerArchipelException
	{
		actionsBeforeRemovePO(sdl.getID());
	}

	private static void bind(PreparedStatement stmt, StandardDeliveryLine sdl, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, sdl.getStandardDelivery());
		setID(stmt, i++, sdl.getProductListPerDistrPoint());
		// A product list line id of 0 or below is stored as NULL, like setID does.
		if ( sdl.getProductListPerCustomerID() > 0 )
			stmt.setLong(i++, sdl.getProductListPerCustomerID());
		else
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		setID(stmt, i++, sdl.getDeliveryScheme());
		stmt.setDate(i++, sdl.getDateActive());
		stmt.setDate(i++, sdl.getDateInactive());
		stmt.setInt(i++, sdl.getFixedRentQuantity());
		stmt.setString(i++, sdl.getLocation());
		setID(stmt, i++, sdl.getSeason());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The id is bound last because CREATE and STORE both list it as their twelfth parameter,
		// so one bind serves insert and update. Any change to either statement's column order has
		// to follow here.
		stmt.setLong(i, sdl.getID());
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// An object with id 0 or below is written as NULL. read turns NULL back into 0 or null,
		// because ResultSet.getLong answers 0 for NULL.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, java.sql.Types.NUMERIC);
	}

	/** Writes the line's amounts per day anew (its day number to the DAY of that number). */
	private static void storeAmounts(StandardDeliveryLine sdl) throws ServerArchipelException
	{
		// All of the line's amounts are replaced. With a null list the old ones are still deleted,
		// so the line is left with none.
		PDQueries.update("delete from STANDARDDELIVERYAMOUNT where STANDARDDELIVERYLINE_ID = ?", sdl.getID());
		if ( sdl.getAllAmounts() == null )
			return;
		for ( Object o : sdl.getAllAmounts())
		{
			if ( o instanceof AmountPerDay )
			{
				AmountPerDay amount = (AmountPerDay) o;
				// When no DAY row has the day number, the insert selects nothing and that amount
				// is dropped without error. Entries that are not AmountPerDay are skipped.
				PDQueries.update("insert into STANDARDDELIVERYAMOUNT (STANDARDDELIVERYLINE_ID, DAY_ID, AMOUNT) select ?, D.DAY_ID, ? from DAY D "
						+ "where D.DAYNUMBER = ?", sdl.getID(), amount.getAmount(), amount.getDayNumber());
			}
		}
	}

	private static StandardDeliveryLine read(ResultSet rs, StandardDeliveryLine sdl) throws SQLException
	{
		int i = 1;
		sdl.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		sdl.setStandardDelivery(id > 0 ? new StandardDelivery(id) : null);
		long plpdpID = rs.getLong(i++);
		sdl.setProductListPerCustomerID(rs.getLong(i++));
		long dsID = rs.getLong(i++);
		CustomerDeliverySchemePerWeek ds = null;
		if ( dsID > 0 )
		{
			ds = new CustomerDeliverySchemePerWeek(dsID);
			ds.setCode(rs.getString(i));
			ds.setFrequency(rs.getInt(i + 1));
			ds.setOffsetWeek(rs.getInt(i + 2));
		}
		// The three scheme columns are skipped whether or not a scheme was read, which keeps every
		// later column index in step with SELECT.
		i += 3;
		sdl.setDeliveryScheme(ds);
		sdl.setDateActive(rs.getDate(i++));
		sdl.setDateInactive(rs.getDate(i++));
		sdl.setFixedRentQuantity(rs.getInt(i++));
		sdl.setLocation(rs.getString(i++));
		id = rs.getLong(i++);
		sdl.setSeason(id > 0 ? new Season(id) : null);
		ProductListPerDistributionPoint plpdp = null;
		if ( plpdpID > 0 )
		{
			plpdp = new ProductListPerDistributionPoint(plpdpID);
			plpdp.setDistributionPoint(new DistributionPoint(rs.getLong(i)));
			plpdp.setProduct(new Product(rs.getLong(i + 1)));
			plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(i + 2)));
			plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(i + 3)));
			// the point's planning data, which a copy of the line to another point carries
			plpdp.setCountSequence(rs.getShort(i + 6));
			plpdp.setOrderingMethod(rs.getByte(i + 7));
			plpdp.setHolydayUsageFactor(rs.getInt(i + 8));
			plpdp.setAdjustCircInventory(rs.getInt(i + 9));
		}
		// Only the four point, product, size and finishing method columns are skipped, even when
		// no point line was read, so that i lands on SYSTEMUSER_ID (column 18) either way.
		i += 4;
		sdl.setProductListPerDistrPoint(plpdp);
		sdl.setSystemUserID(rs.getLong(i++));
		sdl.setTimestamp(rs.getTimestamp(i));
		return sdl;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StandardDeliveryLine sdl) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, sdl.getID());
			rs = reload(stmt, sdl);
			read(rs, sdl);
		}
		finally
		{
			DbUtils.close(rs);
		}
		// The amounts are loaded only after the line's result set is closed.
		loadAmounts(List.of(sdl));
	}

	/** Fills the amounts per day of the lines, in day order, with their days' ids. */
	private static void loadAmounts(List<StandardDeliveryLine> lines) throws ServerArchipelException
	{
		Map<Long, StandardDeliveryLine> byID = new HashMap<>();
		for ( StandardDeliveryLine sdl : lines)
		{
			// Every line gets a fresh list, so a line without amount rows ends with an empty list,
			// never null.
			sdl.setAllAmounts(new ArrayList<AmountPerDay>());
			byID.put(sdl.getID(), sdl);
		}
		for ( StandardDeliveryLine sdl : lines)
		{
			// One query is run per line. Each row carries its own line id, which picks the line
			// from byID.
			for ( Object[] row : PDQueries.query("select SDA.STANDARDDELIVERYLINE_ID, D.DAYNUMBER, SDA.AMOUNT, SDA.DAY_ID from STANDARDDELIVERYAMOUNT SDA "
					+ "join DAY D on D.DAY_ID = SDA.DAY_ID where SDA.STANDARDDELIVERYLINE_ID = ? order by D.DAYNUMBER",
					rs -> new Object[] { rs.getLong(1), rs.getInt(2), rs.getInt(3), rs.getLong(4) }, sdl.getID()))
			{
				AmountPerDay amount = new AmountPerDay((Integer) row[1], (Integer) row[2]);
				amount.setDayID((Long) row[3]);
				byID.get(row[0]).getAllAmounts().add(amount);
			}
		}
	}

	/** The lines the query finds (SELECT + the rest), with their amounts. */
	private static ArrayList<StandardDeliveryLine> lines(String rest, Object... params) throws ServerArchipelException
	{
		ArrayList<StandardDeliveryLine> result = PDQueries.query(SELECT + rest, rs -> read(rs, new StandardDeliveryLine()), params);
		loadAmounts(result);
		return result;
	}

	private static Date today()
	{
		return new Date(System.currentTimeMillis());
	}

	@Override
	public ArrayList<StandardDeliveryLine> loadAll(long standardDeliveryID) throws ServerArchipelException
	{
		return lines("where SDL.STANDARDDELIVERY_ID = ? order by SDL.PRODUCTLISTPERDISTRIBPOINT_ID, SDL.DATEACTIVE, SDL.STANDARDDELIVERYLINE_ID",
				standardDeliveryID);
	}

	/** Writes the lines of the standard delivery: a line without id is created, the others stored. */
	@Override
	public void storeAll(long standardDeliveryID, List<StandardDeliveryLine> lines, boolean onlyInfo) throws ServerArchipelException
	{
		if ( lines == null )
			return;
		for ( StandardDeliveryLine sdl : lines)
		{
			// A line without a standard delivery is put under the given one before it is written.
			if ( sdl.getStandardDelivery() == null )
				sdl.setStandardDelivery(new StandardDelivery(standardDeliveryID));
			if ( sdl.getID() <= 0 )
				create(sdl);
			else if ( onlyInfo )
				storeInfo(sdl);
			else
				store(sdl);
		}
	}

	@Override
	public long create(StandardDeliveryLine sdl, boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		return runLogging(logUniqueConstrainedException, () -> create(sdl));
	}

	/** Removes the customer's lines (of the activity's products when given) that start after the inactive date. */
	@Override
	public void deleteFutureSDLofCustomer(long customerID, Date inactiveDate, Activity activity) throws ServerArchipelException
	{
		long activityID = activity != null ? activity.getID() : 0;
		// The closing parenthesis of CUSTOMER_LINES is cut off so that the start date condition
		// goes inside the subquery; the fourth parameter is then the inactive date.
		String lines = CUSTOMER_LINES.substring(0, CUSTOMER_LINES.length() - 1) + " and SDL.DATEACTIVE > ?)";
		// Amounts and stops go before the lines themselves, because the subquery finds the lines
		// to match; once the lines are deleted, their amounts and stops would no longer be found.
		// A line starting on the inactive date itself is kept.
		PDQueries.update("delete from STANDARDDELIVERYAMOUNT where " + lines, customerID, activityID, activityID, inactiveDate);
		PDQueries.update("delete from TEMPORARYDELIVERYSTOP where " + lines, customerID, activityID, activityID, inactiveDate);
		PDQueries.update("delete from STANDARDDELIVERYLINE where " + lines, customerID, activityID, activityID, inactiveDate);
	}

	/** Ends on the inactive date the customer's lines (of the activity's products when given) that run past it. */
	@Override
	public void updateStandardDeliveryLineEndDate(long customerID, Date inactiveDate, Activity activity) throws ServerArchipelException
	{
		long activityID = activity != null ? activity.getID() : 0;
		// The set values are bound first, then the three CUSTOMER_LINES parameters, then the date
		// twice. Lines that start after the date are left alone, and lines already ending on or
		// before it keep their own end.
		PDQueries.update("update STANDARDDELIVERYLINE set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " + CUSTOMER_LINES
				+ " and (DATEINACTIVE is null or DATEINACTIVE > ?) and (DATEACTIVE is null or DATEACTIVE <= ?)", inactiveDate, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), customerID, activityID, activityID, inactiveDate, inactiveDate);
	}

	/** Whether the product list line has a line that is active today or later. */
	@Override
	public boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException
	{
		// Lines that start after today count too; only ended lines are ignored.
		return PDQueries.queryLong("select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERCUSTOMER_ID = ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE >= ?)", 0, plpcID, today()) > 0;
	}

	@Override
	public boolean existsLinesForProductListDistributionPoint(long productListPerDistributionPointID) throws ServerArchipelException
	{
		return PDQueries.queryLong("select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0,
				productListPerDistributionPointID) > 0;
	}

	/** The lines of the product list line that have a delivery scheme (with its frequency); null when none. */
	@Override
	public ArrayList getAllDeliverySchemes(long plpcID) throws ServerArchipelException
	{
		ArrayList<StandardDeliveryLine> result = lines("where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.DELIVERYSCHEME_ID is not null "
				+ "order by SDL.DATEACTIVE, SDL.STANDARDDELIVERYLINE_ID", plpcID);
		// An empty result is returned as null, not as an empty list.
		return result.isEmpty() ? null : result;
	}

	/** As getAllDeliverySchemes(plpcID), of the lines active on the date. */
	@Override
	public ArrayList getAllDeliverySchemes(long plpcID, Date date) throws ServerArchipelException
	{
		ArrayList<StandardDeliveryLine> result = lines("where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and SDL.DELIVERYSCHEME_ID is not null and "
				+ ACTIVE_ON + "order by SDL.DATEACTIVE, SDL.STANDARDDELIVERYLINE_ID", plpcID, date, date);
		return result.isEmpty() ? null : result;
	}

	/** The lines of the product list line active on the date, with their distribution point and amounts. */
	@Override
	public ArrayList<StandardDeliveryLine> getAllSDLsFromPLPCMinimal(long plpcID, Date date) throws ServerArchipelException
	{
		return lines("where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and " + ACTIVE_ON + "order by SDL.STANDARDDELIVERYLINE_ID", plpcID, date, date);
	}

	/** The product list line of the distribution point line's lines (the one active today, else the latest); null when none. */
	@Override
	public ProductListPerCustomer getPLPCForAutosoilUpdate(long productListPerDistributionPointID) throws ServerArchipelException
	{
		Date today = today();
		long id = PDQueries.queryLong("select SDL.PRODUCTLISTPERCUSTOMER_ID from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and SDL.PRODUCTLISTPERCUSTOMER_ID is not null order by case when " + ACTIVE_ON + " then 0 else 1 end, SDL.DATEACTIVE desc", 0,
				productListPerDistributionPointID, today, today);
		return id > 0 ? genericLoadInfo(id, ProductListPerCustomer.class) : null;
	}

	/** The customer's lines at the delivery point with the delivery scheme and an amount on the day. */
	@Override
	public List<StandardDeliveryLine> getStandardDeliveriesForDeliverySchemeAndDay(long customerID, long deliverySchemeID, long dayID, long deliveryPointID)
			throws ServerArchipelException
	{
		return lines("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID where DP.CUSTOMER_ID = ? "
				+ "and SDL.DELIVERYSCHEME_ID = ? and DP.DELIVERYPOINT_ID = ? and exists (select 1 from STANDARDDELIVERYAMOUNT SDA "
				+ "where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID and SDA.DAY_ID = ?) order by SDL.STANDARDDELIVERYLINE_ID",
				customerID, deliverySchemeID, deliveryPointID, dayID);
	}

	/** The lines of the department's distribution points with an amount on the day. */
	@Override
	public List<StandardDeliveryLine> getStandardDeliveriesLinesForDepartment(long departmentID, long dayID) throws ServerArchipelException
	{
		return lines("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID where DP.DEPARTMENT_ID = ? "
				+ "and exists (select 1 from STANDARDDELIVERYAMOUNT SDA where SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID "
				+ "and SDA.DAY_ID = ?) order by SDL.STANDARDDELIVERYLINE_ID", departmentID, dayID);
	}

	/** The id of the product list line's current line that follows a season (the latest started); -1 when none. */
	@Override
	public long getStandardDeliveryLinePerPLPCAndSeason(long plpcID) throws ServerArchipelException
	{
		Date today = today();
		// Here "current" means not ended before today, so lines that start later count as well.
		return PDQueries.queryLong("select SDL.STANDARDDELIVERYLINE_ID from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID = ? "
				+ "and SDL.SEASON_ID is not null and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) order by SDL.DATEACTIVE desc, "
				+ "SDL.STANDARDDELIVERYLINE_ID desc", -1, plpcID, today);
	}

	/** Ends today the product list line's lines that run past today. */
	@Override
	public void inactivateStandardDeliveryLines(long plpcID) throws ServerArchipelException
	{
		Date today = today();
		// Only lines open or ending after today are changed. Lines that already ended keep their
		// earlier end date.
		PDQueries.update("update STANDARDDELIVERYLINE set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ? "
				+ "and (DATEINACTIVE is null or DATEINACTIVE > ?)", today, getSysUserID(), new Timestamp(System.currentTimeMillis()), plpcID, today);
	}

	@Override
	public void unlinkStandardDeliveryLineFromSeason(long plpcID) throws ServerArchipelException
	{
		PDQueries.update("update STANDARDDELIVERYLINE set SEASON_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), plpcID);
	}

	/**
	 * Makes the product list line's lines follow its period: the end date (when given) on every line,
	 * the start date (when given) on the earliest line, or on every line with updateStart.
	 */
	@Override
	public void updateSDLLifespan(long plpcID, Date dateActive, Date dateInactive, boolean updateStart) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A null end date leaves the end dates as they are rather than clearing them.
		if ( dateInactive != null )
			PDQueries.update("update STANDARDDELIVERYLINE set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
					dateInactive, getSysUserID(), now, plpcID);
		if ( dateActive == null )
			return;
		if ( updateStart )
			PDQueries.update("update STANDARDDELIVERYLINE set DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?",
					dateActive, getSysUserID(), now, plpcID);
		else
			PDQueries.update("update STANDARDDELIVERYLINE set DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ? "
					+ "and DATEACTIVE = (select min(S2.DATEACTIVE) from STANDARDDELIVERYLINE S2 where S2.PRODUCTLISTPERCUSTOMER_ID = ?)",
					dateActive, getSysUserID(), now, plpcID, plpcID);
	}

	/** Sets the location of the product list line's lines that have the old location (or none when the old one is null). */
	@Override
	public void updateStandardDeliveryLineLocation(long plpcID, String location, String oldLocation) throws ServerArchipelException
	{
		// Binding the old location twice makes a null old location match the lines with no
		// location.
		PDQueries.update("update STANDARDDELIVERYLINE set LOCATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ? "
				+ "and (LOCATION = ? or (LOCATION is null and ? is null))", location, getSysUserID(), new Timestamp(System.currentTimeMillis()),
				plpcID, oldLocation, oldLocation);
	}

	/**
	 * Sets the amount of the day number (every day with -1) on the distribution point's lines of
	 * the product, size and finishing method active on the date; answers the amounts changed.
	 */
	@Override
	public int updateStdDelAmntForAvgCalculation(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int dayNumber,
			int amount, Date toDate) throws ServerArchipelException
	{
		// Parameters are bound in placeholder order: amount, the four OF_DP_PRODUCT values, the
		// date twice, the day number twice. Only existing amount rows change; no row is added for
		// a day that has none.
		return PDQueries.update("update STANDARDDELIVERYAMOUNT SDA set AMOUNT = ? where SDA.STANDARDDELIVERYLINE_ID in (select SDL.STANDARDDELIVERYLINE_ID "
				+ "from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ OF_DP_PRODUCT + "and " + ACTIVE_ON + ") and (? = -1 or SDA.DAY_ID in (select D.DAY_ID from DAY D where D.DAYNUMBER = ?))", amount,
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, toDate, toDate, dayNumber, dayNumber);
	}

	/**
	 * The lines of a product list line (line set) or of a standard delivery, active on the date when
	 * one is given; with endPLPC only those whose product list line has not ended by then, with a
	 * customer only that customer's.
	 */
	@Override
	public ArrayList loadAll(DTOStandardDeliveryLineLoadParameters loadParameters) throws ServerArchipelException
	{
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("where ");
		// Each placeholder appended below has its value added to params at the same time, keeping
		// the two in order. For a line set with a date, endPLPC and a customer, params are id,
		// date, date, date, customer.
		sql.append(loadParameters.isLine() ? "SDL.PRODUCTLISTPERCUSTOMER_ID = ? " : "SDL.STANDARDDELIVERY_ID = ? ");
		params.add(loadParameters.getId());
		if ( loadParameters.getDate() != null )
		{
			sql.append("and").append(ACTIVE_ON);
			params.add(loadParameters.getDate());
			params.add(loadParameters.getDate());
		}
		if ( loadParameters.isEndPLPC() || loadParameters.getCustID() > 0 )
		{
			sql.append("and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = SDL.PRODUCTLISTPERCUSTOMER_ID");
			if ( loadParameters.isEndPLPC() )
			{
				sql.append(" and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?)");
				// Without a date, the product list line is checked against today.
				params.add(loadParameters.getDate() != null ? loadParameters.getDate() : today());
			}
			if ( loadParameters.getCustID() > 0 )
			{
				sql.append(" and PLPC.CUSTOMER_ID = ?");
				params.add(loadParameters.getCustID());
			}
			sql.append(") ");
		}
		sql.append("order by SDL.PRODUCTLISTPERDISTRIBPOINT_ID, SDL.DATEACTIVE, SDL.STANDARDDELIVERYLINE_ID");
		return lines(sql.toString(), params.toArray());
	}

	/** The delivery scheme (loaded) of the distribution point's line of the product active today (else the latest); null when none. */
	@Override
	public DeliveryScheme getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(long productID, long sizeDefinitionID,
			long finishingMethodID, long distributionPointID) throws ServerArchipelException
	{
		Date today = today();
		long id = PDQueries.queryLong("select SDL.DELIVERYSCHEME_ID from STANDARDDELIVERYLINE SDL join PRODUCTLISTPERDISTRIBPOINT PLPDP "
				+ "on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = SDL.PRODUCTLISTPERDISTRIBPOINT_ID " + OF_DP_PRODUCT + "and SDL.DELIVERYSCHEME_ID is not null "
				+ "order by case when " + ACTIVE_ON + " then 0 else 1 end, SDL.DATEACTIVE desc", 0, distributionPointID, productID, sizeDefinitionID,
				finishingMethodID, today, today);
		return id > 0 ? genericLoadInfo(id, DeliveryScheme.class) : null;
	}

	/**
	 * The customer's lines of the product, size and finishing method active in the period; when the
	 * overlapping stops are kept (their ids given) without the lines that have a stop overlapping it.
	 */
	@Override
	public ArrayList getStandardDeliveriesLinesWithoutOverlappingTempDelStop(long customerID, long productID, long sizeID, long finishingMethodID,
			Date tempDelStopStartDate, Date tempDelStopEndDate, ArrayList overlappingTempDelStopIDs) throws ServerArchipelException
	{
		// A line is active in the period when it starts by the period's end and ends on or after
		// its start, so the end date is bound before the start date.
		String sql = OF_CUSTOMER_PRODUCT + "and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?) ";
		// Only whether the list is empty matters here. Once it is not, any stop on the line that
		// overlaps the period removes the line; with a period from the 10th to the 20th, a stop
		// from the 18th to the 25th does.
		if ( overlappingTempDelStopIDs != null && !overlappingTempDelStopIDs.isEmpty() )
			sql += "and not exists (select 1 from TEMPORARYDELIVERYSTOP T where T.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID "
					+ "and T.STARTDATE <= ? and T.ENDDATE >= ?) ";
		sql += "order by SDL.STANDARDDELIVERYLINE_ID";
		return overlappingTempDelStopIDs != null && !overlappingTempDelStopIDs.isEmpty()
				? lines(sql, customerID, productID, sizeID, finishingMethodID, tempDelStopEndDate, tempDelStopStartDate, tempDelStopEndDate,
						tempDelStopStartDate)
				: lines(sql, customerID, productID, sizeID, finishingMethodID, tempDelStopEndDate, tempDelStopStartDate);
	}

	/** Whether a line of the product list line follows a season of another season type. */
	@Override
	public boolean checkWhetherSeasonTypeForStandardDeliveryLineChanged(long plpcID, long seasonTypeID) throws ServerArchipelException
	{
		// The join leaves out lines without a season. A season without a season type counts as
		// another type.
		return PDQueries.queryLong("select count(*) from STANDARDDELIVERYLINE SDL join SEASON S on S.SEASON_ID = SDL.SEASON_ID "
				+ "where SDL.PRODUCTLISTPERCUSTOMER_ID = ? and (S.SEASONTYPE_ID is null or S.SEASONTYPE_ID <> ?)", 0, plpcID, seasonTypeID) > 0;
	}

	/**
	 * Creates a line without amounts for the distribution point line when it has none: under the
	 * distribution point's standard delivery, for the customer's product list line of the product
	 * active today, over that line's period from today. Nothing when either is missing.
	 */
	@Override
	public void createNotExistingSDL(long productListPerDistributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		if ( existsLinesForProductListDistributionPoint(productListPerDistributionPointID) )
			return;
		// When the point has several standard deliveries, the lowest id is used.
		long sdID = PDQueries.queryLong("select min(SD.STANDARDDELIVERY_ID) from STANDARDDELIVERY SD join PRODUCTLISTPERDISTRIBPOINT PLPDP "
				+ "on PLPDP.DISTRIBUTIONPOINT_ID = SD.DISTRIBUTIONPOINT_ID where PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0, productListPerDistributionPointID);
		Date today = today();
		ArrayList<Object[]> plpcs = PDQueries.query("select PLPC.PRODUCTLISTPERCUSTOMER_ID, PLPC.DATEACTIVE, PLPC.DATEINACTIVE from PRODUCTLISTPERCUSTOMER PLPC "
				+ "join DISTRIBUTIONPOINT DP on DP.CUSTOMER_ID = PLPC.CUSTOMER_ID join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID "
				+ "where PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = ? and PLPC.PRODUCT_ID = ? and PLPC.SIZEDEFINITION_ID = ? and PLPC.FINISHINGMETHOD_ID = ? "
				+ "and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE >= ?) order by PLPC.DATEACTIVE",
				rs -> new Object[] { rs.getLong(1), rs.getDate(2), rs.getDate(3) }, productListPerDistributionPointID, productID, sizeDefinitionID,
				finishingMethodID, today);
		if ( sdID <= 0 || plpcs.isEmpty() )
			return;
		Object[] plpc = plpcs.get(0);
		StandardDeliveryLine sdl = new StandardDeliveryLine();
		sdl.setStandardDelivery(new StandardDelivery(sdID));
		sdl.setProductListPerDistrPoint(new ProductListPerDistributionPoint(productListPerDistributionPointID));
		sdl.setProductListPerCustomerID((Long) plpc[0]);
		Date start = (Date) plpc[1];
		// The start is never before today. A product list line that started last month gives a
		// line from today; one starting next month keeps its own start.
		sdl.setDateActive(start == null || start.before(today) ? today : start);
		sdl.setDateInactive((Date) plpc[2]);
		// The empty list means create writes no amount rows.
		sdl.setAllAmounts(new ArrayList<AmountPerDay>());
		create(sdl);
	}

	/**
	 * The sum over the days of the period of the amounts the distribution point's lines of the
	 * product, size and finishing method deliver on each day (by its day of the week).
	 */
	@Override
	public long getAllSDLAmountInInterval(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, Date startDate,
			Date endDate) throws ServerArchipelException
	{
		// Without both dates the sum is 0, and a start after the end also gives 0 because the loop
		// does not run.
		if ( startDate == null || endDate == null )
			return 0;
		// The query keeps the lines overlapping the period; isActive then decides for each day.
		ArrayList<StandardDeliveryLine> lines = lines(OF_DP_PRODUCT + "and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) "
				+ "and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)", distributionPointID, productID, sizeDefinitionID, finishingMethodID,
				endDate, startDate);
		long sum = 0;
		// Both ends of the period are included. A line with amount 5 on one weekday, active over
		// 14 days, adds 10.
		for ( Date day = startDate; !day.after(endDate); day = ABSDateUtils.getDatePlusDays(day, 1))
		{
			int dayNumber = ABSDateUtils.getABSDayOfWeek(day);
			for ( StandardDeliveryLine sdl : lines)
			{
				if ( !sdl.isActive(day) )
					continue;
				for ( Object o : sdl.getAllAmounts())
				{
					AmountPerDay amount = (AmountPerDay) o;
					if ( amount.getDayNumber() == dayNumber )
						sum += amount.getAmount();
				}
			}
		}
		// The sum is kept as a long, so many days of large amounts do not overflow an int.
		return sum;
	}
}
