/*
 * Maps seasons to SEASON rows as children of a season type. create and store receive the season
 * type's id as a parameter, and getParentID answers it from the season. Every write rewrites the
 * season's descriptions through the helper, which the @PostConstruct step points at SEASON_DESC,
 * and every full load reads them back. The finders share SELECT and read, so they all fill the
 * same seven fields. The customer finders pick seasons through the season type recorded on the
 * customer's product line rows.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.SeasonType;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ServerArchipelException;

/**
 * The seasons of a season type (SEASON, descriptions in SEASON_DESC), children of the season
 * type, each from its start to its end date; a customer's product line rented by season names
 * its season type.
 */
@Repository
public class PDSeason extends PDPOChild<Season> implements IPDSeason
{
	/**
	 * The column order here is the order read takes them in; each finder only appends its own
	 * where and order clauses.
	 */
	private static final String SELECT = "select S.SEASON_ID, S.SEASONTYPE_ID, S.CODE, S.STARTDATE, S.ENDDATE, S.SYSTEMUSER_ID, S.TIMESTAMP from SEASON S ";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDSeason(DescriptionObjectPDHelper pdDescriptionObject)
	{
		// Insert and update bind the same seven values in the same order with the id last, so one
		// bind serves both.
		super("insert into SEASON (SEASONTYPE_ID, CODE, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, SEASON_ID) values (" + getParams(7) + ")",
				"update SEASON set SEASONTYPE_ID = ?, CODE = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SEASON_ID = ?",
				"delete from SEASON where SEASON_ID = ?");
		this.pdDescriptionObject = pdDescriptionObject;
		LOAD = SELECT + "where S.SEASON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SEASON where SEASON_ID = ? for update";
		TABLENAME = "SEASON";
		TABLENAME_ID = "SEASON_ID";
	}

	/**
	 * Runs after injection and before any description is stored or loaded, so the helper knows
	 * which table holds them.
	 */
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("SEASON_DESC");
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		SeasonType seasonType = ((Season) po).getSeasonType();
		// A season without a season type yields -1 rather than failing.
		return seasonType != null ? seasonType.getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long seasonTypeID, Season po, long sysUserID) throws Exception
	{
		po.setID(getTableNextID(Transaction.getConnection(), "SEASON"));
		bind(stmt, seasonTypeID, po, sysUserID);
		stmt.executeUpdate();
		// Descriptions are written after the row so they refer to the season's new id.
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long seasonTypeID, Season po, long sysUserID) throws Exception
	{
		bind(stmt, seasonTypeID, po, sysUserID);
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(po.getID(), sysUserID, po.getAllDescriptions());
	}

	/**
	 * The parameter index runs from 1 to 7. The id goes last to match the update's where clause
	 * and the insert's last column.
	 */
	private static void bind(PreparedStatement stmt, long seasonTypeID, Season po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, seasonTypeID);
		stmt.setString(i++, po.getCode());
		stmt.setDate(i++, po.getStartDate());
		stmt.setDate(i++, po.getEndDate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Season po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	private static Season read(ResultSet rs, Season po) throws SQLException
	{
		po.setID(rs.getLong(1));
		// Only the id of the season type is set; its code and descriptions are not loaded here.
		po.setSeasonType(new SeasonType(rs.getLong(2)));
		po.setCode(rs.getString(3));
		po.setStartDate(rs.getDate(4));
		po.setEndDate(rs.getDate(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
		return po;
	}

	/** The seasons of the season type, by start date, with their descriptions. */
	@Override
	public ArrayList<Season> loadAll(long seasonTypeID) throws ServerArchipelException
	{
		return seasons(SELECT + "where S.SEASONTYPE_ID = ? order by S.STARTDATE", seasonTypeID);
	}

	private ArrayList<Season> seasons(String sql, Object... params) throws ServerArchipelException
	{
		// Each row is read into a new Season, and each season then costs one more query for its
		// descriptions.
		ArrayList<Season> seasons = new ArrayList<>(GarmentJdbc.queryList(sql, rs -> read(rs, new Season()), params));
		try
		{
			for ( Season season : seasons)
				season.setAllDescriptions(pdDescriptionObject.loadDescriptions(season.getID()));
		}
		catch ( SQLException e)
		{
			// A failure while loading descriptions goes to the server handler; if that handler
			// returns, the seasons found so far come back, and some may lack descriptions.
			obvatia.exceptions.ExceptionHandlerServer.handle(e);
		}
		return seasons;
	}

	/**
	 * The seasons of the season type of the customer's product line for the product, size (with
	 * checkSize; else any size) and finishing method; with filterDate only those not ended today.
	 */
	@Override
	public List<Season> getSeasonsForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// Each "? = 0 or" pair switches a filter off when its flag is bound as 0. With checkSize
		// false, the size test passes for any size. With filterDate true, a season that ends today
		// still qualifies because the test is ENDDATE >= today. The parameters bind in this order:
		// customer, product, size flag, size, finishing method, date flag, today.
		return seasons(SELECT + "where S.SEASONTYPE_ID in (select PLPC.SEASONTYPE_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ?"
				+ " and (? = 0 or PLPC.SIZEDEFINITION_ID = ?) and PLPC.FINISHINGMETHOD_ID = ?) and (? = 0 or S.ENDDATE >= ?) order by S.STARTDATE",
				customerID, productID, checkSize ? 1 : 0, sizeID, finishingMethodID, filterDate ? 1 : 0, today);
	}

	@Override
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		// Without filterDate, all seasons come back, ended ones included, and the size is checked.
		return getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, false);
	}

	@Override
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate) throws ServerArchipelException
	{
		// The size is always checked on this path.
		return getSeasonsForProductSizeFM(customerID, productID, sizeID, finishingMethodID, filterDate, true);
	}

	@Override
	public List<Season> getSeasonsForProductSizeFM(long customerID, long productID, long sizeID, long finishingMethodID, boolean filterDate, boolean checkSize) throws ServerArchipelException
	{
		return getSeasonsForPLPC(customerID, productID, sizeID, finishingMethodID, filterDate, checkSize);
	}

	/** The season's code and dates, without its descriptions. */
	@Override
	public void loadSeasonMinInfo(Season season) throws ServerArchipelException
	{
		// The row is read into the passed season itself; the list only shows whether a row was
		// found.
		List<Season> found = GarmentJdbc.queryList(SELECT + "where S.SEASON_ID = ?", rs -> read(rs, season), season.getID());
		if ( found.isEmpty() )
			throw new obvatia.exceptions.NoDataFoundException("No data found!", "season " + season.getID());
	}

	/** The season of the type that runs today; -1 when none does. */
	@Override
	public long getCurrentSeasonFromSeasonType(long seasonTypeID) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// Start and end dates count inclusively. If seasons of the type overlap today, the one
		// that started last comes first.
		return GarmentJdbc.queryLong("select SEASON_ID from SEASON where SEASONTYPE_ID = ? and STARTDATE <= ? and ENDDATE >= ? order by STARTDATE desc", seasonTypeID, today, today);
	}
}
