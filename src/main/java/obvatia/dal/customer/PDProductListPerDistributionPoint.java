/*
 * Reads and writes the product lines of distribution points, each a product, size and finishing
 * method with its count sequence and yearly planning figures. The inherited create, store and load
 * use the SQL strings set in the constructor, and they rely on bind and read using the same column
 * order as those strings and SELECT. The finder queries run through PDQueries.query with SELECT
 * plus a where or join tail, and each row becomes a new object through read. Further methods swap
 * count sequences, recompute planned quantities from standard deliveries and move a line to
 * another finishing method along with its standard delivery lines, all stamped with the system
 * user and the current time.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the products of distribution points (PRODUCTLISTPERDISTRIBPOINT): a product, size
 * and finishing method a distribution point rents, in its count sequence, with its planning data.
 */
@Repository
public class PDProductListPerDistributionPoint extends PersistenceDelegate<ProductListPerDistributionPoint> implements IPDProductListPerDistributionPoint
{
	/**
	 * The column order here is the order read consumes by index, so a column added or moved must
	 * be added or moved in read at the same position.
	 */
	private static final String SELECT = "select PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID, PLPDP.DISTRIBUTIONPOINT_ID, PLPDP.PRODUCT_ID, PLPDP.SIZEDEFINITION_ID, "
			+ "PLPDP.FINISHINGMETHOD_ID, PLPDP.COUNTSEQUENCE, PLPDP.ORDERINGMETHOD, PLPDP.DELQTYPREVYEAR, PLPDP.PREVYEAR, PLPDP.PLANNEDDELQTYCURRENTYEAR, "
			+ "PLPDP.HOLYDAYUSAGEFACTOR, PLPDP.ADJUSTCIRCINVENTORY, PLPDP.SYSTEMUSER_ID, PLPDP.TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT PLPDP ";
	/**
	 * Needs four parameters in the order distribution point, product, size, finishing method; its
	 * trailing space lets an order by clause follow directly.
	 */
	private static final String BY_KEY = "PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? ";

	/** filled by type like every bean field */
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

	/**
	 * The id comes last in both CREATE and STORE, so the fourteenth parameter that bind sets fills
	 * the insert's id column and the update's where clause alike.
	 */
	public PDProductListPerDistributionPoint()
	{
		CREATE = "insert into PRODUCTLISTPERDISTRIBPOINT (DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, COUNTSEQUENCE, ORDERINGMETHOD, "
				+ "DELQTYPREVYEAR, PREVYEAR, PLANNEDDELQTYCURRENTYEAR, HOLYDAYUSAGEFACTOR, ADJUSTCIRCINVENTORY, SYSTEMUSER_ID, TIMESTAMP, "
				+ "PRODUCTLISTPERDISTRIBPOINT_ID) values (" + getParams(14) + ")";
		LOAD = SELECT + "where PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		STORE = "update PRODUCTLISTPERDISTRIBPOINT set DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, COUNTSEQUENCE = ?, "
				+ "ORDERINGMETHOD = ?, DELQTYPREVYEAR = ?, PREVYEAR = ?, PLANNEDDELQTYCURRENTYEAR = ?, HOLYDAYUSAGEFACTOR = ?, ADJUSTCIRCINVENTORY = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		REMOVE = "delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ? for update";
		TABLENAME = "PRODUCTLISTPERDISTRIBPOINT";
		TABLENAME_ID = "PRODUCTLISTPERDISTRIBPOINT_ID";
	}

	/**
	 * The next id is fetched and put on the object before bind, because bind writes the object's
	 * id as the last parameter of the insert.
	 */
	@Override
	public long create(PreparedStatement stmt, ProductListPerDistributionPoint plpdp, long sysUserID) throws Exception
	{
		plpdp.setID(getTableNextID(Transaction.getConnection(), "PRODUCTLISTPERDISTRIBPOINT"));
		bind(stmt, plpdp, sysUserID);
		stmt.executeUpdate();
		return plpdp.getID();
	}

	/**
	 * An update that changes no row means the id is not in the table, and this is reported as an
	 * SQLException carrying the NO_DATA_FOUND code.
	 */
	@Override
	public void store(PreparedStatement stmt, ProductListPerDistributionPoint plpdp, long sysUserID) throws Exception
	{
		bind(stmt, plpdp, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the thirteen data columns in CREATE and STORE order and then the id. The timestamp is
	 * taken at bind time, so the stored time is when the statement was prepared for execution.
	 */
	private static void bind(PreparedStatement stmt, ProductListPerDistributionPoint plpdp, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, plpdp.getDistributionPoint());
		setID(stmt, i++, plpdp.getProduct());
		setID(stmt, i++, plpdp.getSizeDefinition());
		setID(stmt, i++, plpdp.getFinishingMethod());
		stmt.setShort(i++, plpdp.getCountSequence());
		stmt.setByte(i++, plpdp.getOrderingMethod());
		stmt.setInt(i++, plpdp.getDelQtyPrevYear());
		stmt.setInt(i++, plpdp.getPrevYear());
		stmt.setInt(i++, plpdp.getPlannedDelQtyCurrentYear());
		stmt.setInt(i++, plpdp.getHolydayUsageFactor());
		stmt.setInt(i++, plpdp.getAdjustCircInventory());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, plpdp.getID());
	}

	/**
	 * A missing object or an id of zero or less is written as SQL NULL, which is the reverse of
	 * read, where a NULL key column comes back as an object with id 0.
	 */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, java.sql.Types.NUMERIC);
	}

	/**
	 * Every foreign key becomes a fresh object that holds only its id, and a NULL column gives id
	 * 0 because getLong returns 0 for NULL. Callers can therefore call getID on these fields
	 * without a null check.
	 */
	private static ProductListPerDistributionPoint read(ResultSet rs, ProductListPerDistributionPoint plpdp) throws SQLException
	{
		int i = 1;
		plpdp.setID(rs.getLong(i++));
		plpdp.setDistributionPoint(new DistributionPoint(rs.getLong(i++)));
		plpdp.setProduct(new Product(rs.getLong(i++)));
		plpdp.setSizeDefinition(new SizeDefinition(rs.getLong(i++)));
		plpdp.setFinishingMethod(new FinishingMethod(rs.getLong(i++)));
		plpdp.setCountSequence(rs.getShort(i++));
		plpdp.setOrderingMethod(rs.getByte(i++));
		plpdp.setDelQtyPrevYear(rs.getInt(i++));
		plpdp.setPrevYear(rs.getInt(i++));
		plpdp.setPlannedDelQtyCurrentYear(rs.getInt(i++));
		plpdp.setHolydayUsageFactor(rs.getInt(i++));
		plpdp.setAdjustCircInventory(rs.getInt(i++));
		plpdp.setSystemUserID(rs.getLong(i++));
		plpdp.setTimestamp(rs.getTimestamp(i));
		return plpdp;
	}

	/**
	 * Binds the id into the LOAD statement and hands it to reload, then fills the same object from
	 * the result row; the result set is closed even when reading fails.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ProductListPerDistributionPoint plpdp) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, plpdp.getID());
			rs = reload(stmt, plpdp);
			read(rs, plpdp);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Returns column names qualified with the PLPDP alias that SELECT uses, for the properties
	 * listed here; any other property name gives null.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "distributionPoint":
				return "PLPDP.DISTRIBUTIONPOINT_ID";
			case "product":
				return "PLPDP.PRODUCT_ID";
			case "sizeDefinition":
				return "PLPDP.SIZEDEFINITION_ID";
			case "finishingMethod":
				return "PLPDP.FINISHINGMETHOD_ID";
			case "countSequence":
				return "PLPDP.COUNTSEQUENCE";
			default:
				return null;
		}
	}

	/**
	 * The tail is appended straight after SELECT's from clause, so it has to begin with a join or
	 * a where.
	 */
	private static ArrayList<ProductListPerDistributionPoint> lines(String rest, Object... params) throws ServerArchipelException
	{
		return PDQueries.query(SELECT + rest, rs -> read(rs, new ProductListPerDistributionPoint()), params);
	}

	/** The lines of the customer's distribution points for the product, size and finishing method, in distribution point and count order. */
	@Override
	public ArrayList getAllPLPDP(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		// The join limits the lines to distribution points whose CUSTOMER_ID matches; the four
		// values are bound in the placeholder order.
		return lines("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID where DP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? "
				+ "and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? order by PLPDP.DISTRIBUTIONPOINT_ID, PLPDP.COUNTSEQUENCE", customerID,
				productID, sizeDefinitionID, finishingMethodID);
	}

	/** The first line of the customer's distribution points for the product that has no rental quantity adjustment; null when none. */
	@Override
	public ProductListPerDistributionPoint getExistingPLPDForInventoryTriggerWithoutAdjustment(long productID, long sizeDefinitionID, long finishingMethodID,
			long customerID) throws ServerArchipelException
	{
		// The customer id is bound first here, unlike the method's parameter order, because its
		// placeholder comes first in the SQL. The not exists test drops every line that has at
		// least one rental quantity adjustment.
		ArrayList<ProductListPerDistributionPoint> list = lines("join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
				+ "where DP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? "
				+ "and not exists (select 1 from RENTALQTYADJUSTMENT RQA where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID) "
				+ "order by PLPDP.DISTRIBUTIONPOINT_ID, PLPDP.COUNTSEQUENCE", customerID, productID, sizeDefinitionID, finishingMethodID);
		// With the order by, the line returned is the one with the lowest distribution point id
		// and then the lowest count sequence.
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public int getMaxSequenceForDistributionPoint(long distributionPointID) throws ServerArchipelException
	{
		// The coalesce turns a distribution point without lines into 0, and the no-row default is
		// 0 too, so the result is 0 rather than an error when nothing is found.
		return (int) PDQueries.queryLong("select coalesce(max(COUNTSEQUENCE), 0) from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ?", 0,
				distributionPointID);
	}

	@Override
	public short getMaxCountSequence(long distributionPointID) throws ServerArchipelException
	{
		// Narrows the same maximum to the short type used for the count sequence.
		return (short) getMaxSequenceForDistributionPoint(distributionPointID);
	}

	/** The distribution point's line of the product, size and finishing method; null when none. */
	@Override
	public ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException
	{
		// Ordering by id makes the choice fixed if the four key values match more than one row,
		// since the line with the lowest id is returned.
		ArrayList<ProductListPerDistributionPoint> list = lines("where " + BY_KEY + "order by PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID", distributionPointID,
				productID, sizeDefinitionID, finishingMethodID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The id of the distribution point's line of the product, size and finishing method; -1 when none. */
	@Override
	public long getPLPDPID(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		ProductListPerDistributionPoint plpdp = getPLPD(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		return plpdp != null ? plpdp.getID() : -1;
	}

	/** The distribution point's lines matching the criteria, in count order. */
	@Override
	public ArrayList getPLPDCollectionForInventoryTab(SelectionCriteria sc, long distributionPointID) throws ServerArchipelException
	{
		// When getSQLWhere gives null, the criteria add no condition and no binding.
		String where = getSQLWhere(sc);
		ArrayList<ProductListPerDistributionPoint> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The distribution point takes placeholder 1, so the criteria variables are bound from
			// 2. The id breaks ties between equal count sequences.
			stmt = Transaction.getConnection().prepareStatement(SELECT + "where PLPDP.DISTRIBUTIONPOINT_ID = ? " + (where != null ? "and " + where + " " : "")
					+ "order by PLPDP.COUNTSEQUENCE, PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID");
			stmt.setLong(1, distributionPointID);
			if ( where != null )
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while ( rs.next())
				result.add(read(rs, new ProductListPerDistributionPoint()));
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The product's lines of the distribution point: the line id by size. */
	@Override
	public Map<Long, Long> getProductAllSizesListPerDistributionPoint(long productID, long distributionPointID) throws ServerArchipelException
	{
		Map<Long, Long> result = new LinkedHashMap<>();
		// Iterating in count sequence order with putIfAbsent keeps, for each size, the line that
		// comes first; the linked map keeps the sizes in that order. A line without a size has
		// size id 0 after read, so it appears under key 0.
		for ( ProductListPerDistributionPoint plpdp : lines("where PLPDP.PRODUCT_ID = ? and PLPDP.DISTRIBUTIONPOINT_ID = ? order by PLPDP.COUNTSEQUENCE",
				productID, distributionPointID))
			result.putIfAbsent(plpdp.getSizeDefinition().getID(), plpdp.getID());
		return result;
	}

	/** The line with its rental quantity adjustments. */
	@Override
	public ProductListPerDistributionPoint getProductListPerDistributionPointForInventory(long productListPerDistributionPointID) throws ServerArchipelException
	{
		// Loads the line's own columns through the inherited loadInfo, then attaches its
		// adjustments, which loadAll returns ordered by date and id.
		ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(productListPerDistributionPointID);
		loadInfo(plpdp);
		plpdp.setAllRentalQuantitiesAdjustment(pdRentalQuantityAdjustment.loadAll(productListPerDistributionPointID));
		return plpdp;
	}

	/** The count sequence of the distribution point's line of the product, size and finishing method; 0 when none. */
	@Override
	public int getSeqPLPDP_PDA(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException
	{
		ProductListPerDistributionPoint plpdp = getPLPD(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
		return plpdp != null ? plpdp.getCountSequence() : 0;
	}

	@Override
	public POUpdateInfo swapRows(long productListPerDistributionPointID1, long productListPerDistributionPointID2) throws ServerArchipelException
	{
		return swapRows(productListPerDistributionPointID1, productListPerDistributionPointID2, getSysUserID());
	}

	/** Swaps the count sequences of the two lines, recorded under the user; answers the first line's new update info. */
	@Override
	public POUpdateInfo swapRows(long productListPerDistributionPointID1, long productListPerDistributionPointID2, long webUserID) throws ServerArchipelException
	{
		// A missing line reads as sequence 0 through the default, and the swap still runs. For
		// example, sequences 3 and 7 become 7 and 3.
		long seq1 = PDQueries.queryLong("select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0,
				productListPerDistributionPointID1);
		long seq2 = PDQueries.queryLong("select COUNTSEQUENCE from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0,
				productListPerDistributionPointID2);
		// Both updates share one timestamp and user, and the returned update info carries that
		// same pair.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String update = "update PRODUCTLISTPERDISTRIBPOINT set COUNTSEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERDISTRIBPOINT_ID = ?";
		PDQueries.update(update, seq2, webUserID, now, productListPerDistributionPointID1);
		PDQueries.update(update, seq1, webUserID, now, productListPerDistributionPointID2);
		return new POUpdateInfo(webUserID, now);
	}

	/**
	 * Sets the planned delivery quantity of the current year of the lines of the standard
	 * delivery's distribution point: the weekly amounts of their lines active today, over 52
	 * weeks, by the holiday usage factor (percent).
	 */
	@Override
	public void updatePLPDForPlannedData(long standardDeliveryID) throws ServerArchipelException
	{
		// A standard delivery line counts when DATEACTIVE is null or not after today and
		// DATEINACTIVE is null or not before today. Weekly amounts 10 and 5 with a factor of 80
		// give 15 × 52 × 80 / 100 = 624. A null factor counts as 100, and a line with no active
		// amounts gets 0. Only lines of the standard delivery's distribution point are updated.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		PDQueries.update("update PRODUCTLISTPERDISTRIBPOINT PLPDP set PLANNEDDELQTYCURRENTYEAR = (select coalesce(sum(SDA.AMOUNT), 0) * 52 "
				+ "* coalesce(PLPDP.HOLYDAYUSAGEFACTOR, 100) / 100 from STANDARDDELIVERYLINE SDL join STANDARDDELIVERYAMOUNT SDA "
				+ "on SDA.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID where SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "and SDL.STANDARDDELIVERY_ID = ? and (SDL.DATEACTIVE is null or SDL.DATEACTIVE <= ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE >= ?)), "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPDP.DISTRIBUTIONPOINT_ID = (select SD.DISTRIBUTIONPOINT_ID from STANDARDDELIVERY SD "
				+ "where SD.STANDARDDELIVERY_ID = ?)", standardDeliveryID, today, today, getSysUserID(), new Timestamp(System.currentTimeMillis()),
				standardDeliveryID);
	}

	/** The lowest finishing method of the distribution point's lines of the product and size; -1 when none. */
	@Override
	public long getFirstFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		// Null finishing methods are excluded so the first row holds a real id; ascending order
		// plus queryLong taking the first row yields the lowest id.
		return PDQueries.queryLong("select FINISHINGMETHOD_ID from PRODUCTLISTPERDISTRIBPOINT where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID is not null order by FINISHINGMETHOD_ID", -1, distributionPointID, productID,
				sizeDefinitionID);
	}

	@Override
	public int getNoOfDependentSDL(long productListPerDistributionPointID) throws ServerArchipelException
	{
		// Counts the standard delivery lines that point at this distribution point line.
		return (int) PDQueries.queryLong("select count(*) from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0,
				productListPerDistributionPointID);
	}

	/**
	 * Moves the distribution point's line of the product and size from the old to the new finishing
	 * method, its standard delivery lines from the old to the new product list line; a line is not
	 * moved when the distribution point already has the product and size in the new finishing
	 * method. Answers {lines moved, lines not moved}.
	 */
	@Override
	public ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeDefinitionID, long oldFinishingMethodID,
			long newFinishingMethodID, String newFinishingMethodCode, long sizeStarID, long oldPLPCID, long newPLPCID, long reasonCodeID)
			throws ServerArchipelException
	{
		// At most one line is looked up, so the answer is {1, 0}, {0, 1}, or {0, 0} when the
		// distribution point has no line in the old finishing method.
		int updated = 0;
		int notUpdated = 0;
		ProductListPerDistributionPoint old = getPLPD(distributionPointID, productID, sizeDefinitionID, oldFinishingMethodID);
		if ( old != null )
		{
			// When the new finishing method is already present, nothing is written, which avoids
			// two lines with the same four key values.
			if ( getPLPD(distributionPointID, productID, sizeDefinitionID, newFinishingMethodID) != null )
				notUpdated++;
			else
			{
				Timestamp now = new Timestamp(System.currentTimeMillis());
				PDQueries.update("update PRODUCTLISTPERDISTRIBPOINT set FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where PRODUCTLISTPERDISTRIBPOINT_ID = ?", newFinishingMethodID, getSysUserID(), now, old.getID());
				// Only the standard delivery lines of this distribution point line that still
				// point at the old customer product list line are repointed to the new one.
				PDQueries.update("update STANDARDDELIVERYLINE set PRODUCTLISTPERCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
						+ "where PRODUCTLISTPERDISTRIBPOINT_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ?", newPLPCID, getSysUserID(), now, old.getID(), oldPLPCID);
				updated++;
			}
		}
		// The counts are returned in a fixed order: moved first, then not moved.
		ArrayList<Integer> result = new ArrayList<>();
		result.add(updated);
		result.add(notUpdated);
		return result;
	}
}
