/*
 * Reads and writes rental quantity adjustments, which are signed quantities dated against a
 * distribution point line. The rented quantity on a date is the sum of all adjustments up to and
 * including that date. The inherited create, store and load use the SQL strings set in the
 * constructor, with bind and read mirroring the column order of those strings and of SELECT, while
 * the finders and sums run through PDQueries. Further methods record a service event charge for an
 * adjustment, write a line's adjustments in bulk, and fold an adjustment that carries a delivery
 * variation into the plain adjustment of the same line and date.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of the rental quantity adjustments (RENTALQTYADJUSTMENT): changes of the rented
 * quantity of a product at a distribution point (PRODUCTLISTPERDISTRIBPOINT) from a date; one row
 * per distribution point line, date and delivery variation.
 */
@Repository
public class PDRentalQuantityAdjustment extends PersistenceDelegate<RentalQuantityAdjustment> implements IPDRentalQuantityAdjustment
{
	/**
	 * read consumes these columns by index, so their order must stay in step with it.
	 */
	private static final String SELECT = "select RQA.RENTALQTYADJUSTMENT_ID, RQA.PRODUCTLISTPERDISTRIBPOINT_ID, RQA.ADJUSTMENTDATE, RQA.QUANTITY, "
			+ "RQA.REASONCODE_ID, RQA.MOUNTINGORDER_ID, RQA.DELIVERYVARIATIONS_ID, RQA.REMARK, RQA.SAMPLEITEM, RQA.SYSTEMUSER_ID, RQA.TIMESTAMP "
			+ "from RENTALQTYADJUSTMENT RQA ";
	/** the adjustments of a distribution point's product, size and finishing method (4 parameters) */
	private static final String OF_DP_PRODUCT = "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID "
			+ "where PLPDP.DISTRIBUTIONPOINT_ID = ? and PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? ";
	/** charge type of a service event charge: restocking fee for a lowered, preparation for a raised quantity */
	public static final int CHARGE_RESTOCKING_FEE = 1;
	/**
	 * Only a negative quantity selects the restocking fee, so an adjustment of quantity 0 is
	 * charged as a preparation.
	 */
	public static final int CHARGE_PREPARATION = 2;

	/**
	 * The id is the last column of the insert and the key of the update, which matches the last
	 * parameter bind sets.
	 */
	public PDRentalQuantityAdjustment()
	{
		CREATE = "insert into RENTALQTYADJUSTMENT (PRODUCTLISTPERDISTRIBPOINT_ID, ADJUSTMENTDATE, QUANTITY, REASONCODE_ID, MOUNTINGORDER_ID, "
				+ "DELIVERYVARIATIONS_ID, REMARK, SAMPLEITEM, SYSTEMUSER_ID, TIMESTAMP, RENTALQTYADJUSTMENT_ID) values (" + getParams(11) + ")";
		LOAD = SELECT + "where RQA.RENTALQTYADJUSTMENT_ID = ?";
		STORE = "update RENTALQTYADJUSTMENT set PRODUCTLISTPERDISTRIBPOINT_ID = ?, ADJUSTMENTDATE = ?, QUANTITY = ?, REASONCODE_ID = ?, MOUNTINGORDER_ID = ?, "
				+ "DELIVERYVARIATIONS_ID = ?, REMARK = ?, SAMPLEITEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RENTALQTYADJUSTMENT_ID = ?";
		REMOVE = "delete from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RENTALQTYADJUSTMENT where RENTALQTYADJUSTMENT_ID = ? for update";
		TABLENAME = "RENTALQTYADJUSTMENT";
		TABLENAME_ID = "RENTALQTYADJUSTMENT_ID";
	}

	/**
	 * The id is taken from the table's next-id source and set on the object before bind, because
	 * bind writes it as the last parameter.
	 */
	@Override
	public long create(PreparedStatement stmt, RentalQuantityAdjustment rqa, long sysUserID) throws Exception
	{
		rqa.setID(getTableNextID(Transaction.getConnection(), "RENTALQTYADJUSTMENT"));
		bind(stmt, rqa, sysUserID);
		stmt.executeUpdate();
		return rqa.getID();
	}

	/**
	 * An update of zero rows means the id is gone, reported as an SQLException with the
	 * NO_DATA_FOUND code.
	 */
	@Override
	public void store(PreparedStatement stmt, RentalQuantityAdjustment rqa, long sysUserID) throws Exception
	{
		bind(stmt, rqa, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * The delivery variation is a nullable number and is bound as SQL NULL when absent. The sample
	 * flag is stored as Y or N, and the timestamp is the time of binding.
	 */
	private static void bind(PreparedStatement stmt, RentalQuantityAdjustment rqa, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, rqa.getProductListPerDistributionPoint());
		stmt.setDate(i++, rqa.getAdjustmentDate());
		stmt.setInt(i++, rqa.getQuantity());
		setID(stmt, i++, rqa.getReasonCode());
		setID(stmt, i++, rqa.getMountingOrder());
		if ( rqa.getDeliveryVariation() != null )
			stmt.setLong(i++, rqa.getDeliveryVariation());
		else
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		stmt.setString(i++, rqa.getRemark());
		stmt.setString(i++, rqa.isSampleItem() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, rqa.getID());
	}

	/**
	 * A missing object or an id of zero or less becomes SQL NULL.
	 */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, java.sql.Types.NUMERIC);
	}

	/**
	 * Unlike the distribution point line delegate, a key read as 0 here becomes null rather than
	 * an object with id 0.
	 */
	private static RentalQuantityAdjustment read(ResultSet rs, RentalQuantityAdjustment rqa) throws SQLException
	{
		int i = 1;
		rqa.setID(rs.getLong(i++));
		long id = rs.getLong(i++);
		rqa.setProductListPerDistributionPoint(id > 0 ? new ProductListPerDistributionPoint(id) : null);
		rqa.setAdjustmentDate(rs.getDate(i++));
		rqa.setQuantity(rs.getInt(i++));
		id = rs.getLong(i++);
		rqa.setReasonCode(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(i++);
		rqa.setMountingOrder(id > 0 ? new WorkOrder(id) : null);
		id = rs.getLong(i++);
		// wasNull tells a NULL delivery variation from a stored 0: NULL gives null, while 0 gives
		// Integer 0.
		rqa.setDeliveryVariation(rs.wasNull() ? null : Integer.valueOf((int) id));
		rqa.setRemark(rs.getString(i++));
		// Only the exact string Y counts as a sample item, so N, NULL or any other value reads as
		// false.
		rqa.setSampleItem("Y".equals(rs.getString(i++)));
		rqa.setSystemUserID(rs.getLong(i++));
		rqa.setTimestamp(rs.getTimestamp(i));
		return rqa;
	}

	/**
	 * Binds the id into LOAD, passes the statement to reload and fills the same object from the
	 * row; the result set is always closed.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, RentalQuantityAdjustment rqa) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, rqa.getID());
			rs = reload(stmt, rqa);
			read(rs, rqa);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Column names here carry no alias, unlike the distribution point line delegate; any property
	 * not listed maps to null.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		switch ( property )
		{
			case "productListPerDistributionPoint":
				return "PRODUCTLISTPERDISTRIBPOINT_ID";
			case "adjustmentDate":
				return "ADJUSTMENTDATE";
			case "quantity":
				return "QUANTITY";
			case "reasonCode":
				return "REASONCODE_ID";
			case "mountingOrder":
				return "MOUNTINGORDER_ID";
			case "deliveryVariation":
				return "DELIVERYVARIATIONS_ID";
			case "remark":
				return "REMARK";
			case "sampleItem":
				return "SAMPLEITEM";
			default:
				return null;
		}
	}

	/**
	 * The tail goes straight after SELECT's from clause, so it has to start with a join or a
	 * where.
	 */
	private static ArrayList<RentalQuantityAdjustment> adjustments(String rest, Object... params) throws ServerArchipelException
	{
		return PDQueries.query(SELECT + rest, rs -> read(rs, new RentalQuantityAdjustment()), params);
	}

	@Override
	public long create(RentalQuantityAdjustment rqa, boolean logUniqueConstrainedException) throws ServerArchipelException
	{
		// Runs the inherited create(rqa) through runLogging, passing the caller's flag along.
		return runLogging(logUniqueConstrainedException, () -> create(rqa));
	}

	/**
	 * Records an open service event charge for the adjustment: a restocking fee when it lowers the
	 * quantity, a preparation charge when it raises it.
	 */
	@Override
	public void createServiceEventChargeForRQA(RentalQuantityAdjustment rqa) throws ServerArchipelException
	{
		long id;
		try
		{
			// If no id can be obtained, the error goes to the handler and no charge row is
			// inserted.
			id = getTableNextID("SERVICEEVENTCHARGE");
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return;
		}
		// The status is fixed at 0, and the quantity is stored without its sign: −3 gives a
		// restocking fee of 3, +2 a preparation of 2. A missing line or reason code is passed as
		// null, which PDQueries binds as SQL NULL.
		PDQueries.update("insert into SERVICEEVENTCHARGE (SERVICEEVENTCHARGE_ID, RENTALQTYADJUSTMENT_ID, PRODUCTLISTPERDISTRIBPOINT_ID, REASONCODE_ID, "
				+ "CHARGETYPE, QUANTITY, CHARGEDATE, STATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 0, ?, ?)", id, rqa.getID(),
				rqa.getProductListPerDistributionPoint() != null ? rqa.getProductListPerDistributionPoint().getID() : null,
				rqa.getReasonCode() != null ? rqa.getReasonCode().getID() : null, rqa.getQuantity() < 0 ? CHARGE_RESTOCKING_FEE : CHARGE_PREPARATION,
				Math.abs(rqa.getQuantity()), rqa.getAdjustmentDate(), getSysUserID(), new Timestamp(System.currentTimeMillis()));
	}

	/** The adjustments matching the criteria, by date. */
	@Override
	public ArrayList getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException
	{
		// Delegates to the inherited criteria-based getCollection.
		return getCollection(sc);
	}

	@Override
	public int getLineCountPerPLPDP(long productListPerDistributionPointID) throws ServerArchipelException
	{
		return (int) PDQueries.queryLong("select count(*) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ?", 0,
				productListPerDistributionPointID);
	}

	@Override
	public int getLineCountPerPLPDP(long distributionPointID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException
	{
		// OF_DP_PRODUCT starts with the join, so it follows the from alias directly and adds the
		// four key placeholders.
		return (int) PDQueries.queryLong("select count(*) from RENTALQTYADJUSTMENT RQA " + OF_DP_PRODUCT, 0, distributionPointID, productID, sizeID,
				finishingMethodID);
	}

	/** The adjustments made for the delivery variation. */
	@Override
	public ArrayList getRQAForDelVar(long deliveryVariationID) throws ServerArchipelException
	{
		// Ordering by id gives a stable order for the adjustments of one delivery variation.
		return adjustments("where RQA.DELIVERYVARIATIONS_ID = ? order by RQA.RENTALQTYADJUSTMENT_ID", deliveryVariationID);
	}

	/** The adjustments of the customer's distribution points for the product, size and finishing method dated in the period. */
	@Override
	public ArrayList getRQAPerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, Date startDate, Date endDate)
			throws ServerArchipelException
	{
		// Each date is bound twice, once for the "is null" test and once for the comparison, so a
		// null start or end date leaves that side of the period open. Both bounds are inclusive.
		return adjustments("join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID where DP.CUSTOMER_ID = ? and PLPDP.PRODUCT_ID = ? "
				+ "and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? and (? is null or RQA.ADJUSTMENTDATE >= ?) "
				+ "and (? is null or RQA.ADJUSTMENTDATE <= ?) order by RQA.ADJUSTMENTDATE, RQA.RENTALQTYADJUSTMENT_ID", customerID, productID,
				sizeDefinitionID, finishingMethodID, startDate, startDate, endDate, endDate);
	}

	/** The rented quantity of the distribution point's product on the date: the sum of its adjustments up to it. */
	@Override
	public int getRentAmountForProduct(long distributionPointID, long productID, long sizeID, long finishingMethodID, Date date) throws ServerArchipelException
	{
		// The adjustment dated on the day itself is included: adjustments of +10, −3 and +5 on or
		// before the date give 12, and no adjustments give 0.
		return (int) PDQueries.queryLong("select coalesce(sum(RQA.QUANTITY), 0) from RENTALQTYADJUSTMENT RQA " + OF_DP_PRODUCT
				+ "and RQA.ADJUSTMENTDATE <= ?", 0, distributionPointID, productID, sizeID, finishingMethodID, date);
	}

	/**
	 * The rented quantity of the product on the date at the distribution point (all the customer's
	 * with none given): the sum of the adjustments up to it, of the origin when one is given,
	 * without sample items when they are checked.
	 */
	@Override
	public int getRentAmountPerPLPCustomer(DTORentAmountPLPCCustomerInput input) throws ServerArchipelException
	{
		// Values are added to the list in the order their placeholders are appended to the SQL,
		// and that order is the binding order.
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select coalesce(sum(RQA.QUANTITY), 0) from RENTALQTYADJUSTMENT RQA "
				+ "join PRODUCTLISTPERDISTRIBPOINT PLPDP on PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID = RQA.PRODUCTLISTPERDISTRIBPOINT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PLPDP.DISTRIBUTIONPOINT_ID "
				+ "where PLPDP.PRODUCT_ID = ? and PLPDP.SIZEDEFINITION_ID = ? and PLPDP.FINISHINGMETHOD_ID = ? and RQA.ADJUSTMENTDATE <= ?");
		params.add(input.getProductID());
		params.add(input.getSizeDefinitionID());
		params.add(input.getFinishingMethodID());
		// A missing date means today; a given date is reduced to a java.sql.Date.
		params.add(input.getDate() != null ? new Date(input.getDate().getTime()) : new Date(System.currentTimeMillis()));
		// A positive distribution point id restricts the sum to that point; otherwise every
		// distribution point of the customer counts.
		if ( input.getDistributionPointID() > 0 )
		{
			sql.append(" and DP.DISTRIBUTIONPOINT_ID = ?");
			params.add(input.getDistributionPointID());
		}
		else
		{
			sql.append(" and DP.CUSTOMER_ID = ?");
			params.add(input.getCustomerID());
		}
		// An origin of 0 or less adds no origin filter.
		if ( input.getOrigin() > 0 )
		{
			sql.append(" and RQA.ORIGIN = ?");
			params.add(input.getOrigin());
		}
		// With the check on, rows whose flag is Y are left out, while NULL and N rows are still
		// counted.
		if ( input.isCheckSampleItem() )
			sql.append(" and (RQA.SAMPLEITEM is null or RQA.SAMPLEITEM <> 'Y')");
		return (int) PDQueries.queryLong(sql.toString(), 0, params.toArray());
	}

	/** The rented quantity of the distribution point line on the date: the sum of its adjustments up to it. */
	@Override
	public int getRentAmountPerPLPDip(long productListPerDistributionPointID, Date date) throws ServerArchipelException
	{
		// Includes the adjustment dated on the date; a line without adjustments sums to 0.
		return (int) PDQueries.queryLong("select coalesce(sum(QUANTITY), 0) from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? "
				+ "and ADJUSTMENTDATE <= ?", 0, productListPerDistributionPointID, date);
	}

	@Override
	public ArrayList<RentalQuantityAdjustment> loadAll(long productListPerDistributionPointID) throws ServerArchipelException
	{
		// Date then id gives a fixed order even for several adjustments on the same day.
		return adjustments("where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = ? order by RQA.ADJUSTMENTDATE, RQA.RENTALQTYADJUSTMENT_ID",
				productListPerDistributionPointID);
	}

	/** Writes the adjustments of the distribution point line: one without id is created, the others stored. */
	@Override
	public void storeAllForProductListPerDistribPoint(ArrayList<RentalQuantityAdjustment> rentalQuantityAdjustments, long productListPerDistributionPointID)
			throws ServerArchipelException
	{
		// A null list writes nothing, while an empty list simply runs no iterations.
		if ( rentalQuantityAdjustments == null )
			return;
		for ( RentalQuantityAdjustment rqa : rentalQuantityAdjustments)
		{
			// Every adjustment is linked to the given line before it is written, whatever line it
			// pointed to before.
			rqa.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(productListPerDistributionPointID));
			// An id of zero or less marks a new adjustment to insert; any other id is updated
			// through store, which fails if that row no longer exists.
			if ( rqa.getID() <= 0 )
				create(rqa);
			else
				store(rqa);
		}
	}

	/**
	 * Moves the adjustment's quantity onto the adjustment of the same distribution point line and
	 * date without delivery variation and removes the adjustment (its link cleared would clash);
	 * without such an adjustment only clears its delivery variation.
	 */
	@Override
	public void updateRentalQtyAndSetNullDelVar(RentalQuantityAdjustment rqa) throws ServerArchipelException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The update excludes the adjustment itself by id. For example, an adjustment of 4 folded
		// into the plain adjustment of 6 on the same line and date leaves 10, so the line's summed
		// rented quantity stays the same.
		int merged = PDQueries.update("update RENTALQTYADJUSTMENT set QUANTITY = QUANTITY + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE = ? and DELIVERYVARIATIONS_ID is null and RENTALQTYADJUSTMENT_ID <> ?",
				rqa.getQuantity(), getSysUserID(), now, rqa.getProductListPerDistributionPoint().getID(), rqa.getAdjustmentDate(), rqa.getID());
		// The removal happens only after the quantity has been added elsewhere, so the sum is
		// never short by the removed quantity.
		if ( merged > 0 )
			remove(rqa.getID());
		else
			PDQueries.update("update RENTALQTYADJUSTMENT set DELIVERYVARIATIONS_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RENTALQTYADJUSTMENT_ID = ?",
					getSysUserID(), now, rqa.getID());
	}

	/** The id of the adjustment of the same distribution point line and date without delivery variation; -1 when none. */
	@Override
	public long getUnique(RentalQuantityAdjustment rqa) throws ServerArchipelException
	{
		// Without a line or a date there is nothing to match on, so -1 is returned without
		// querying.
		if ( rqa.getProductListPerDistributionPoint() == null || rqa.getAdjustmentDate() == null )
			return -1;
		// The no-row default of -1 is returned when no plain adjustment exists; if several rows
		// match, the first row returned is used.
		return PDQueries.queryLong("select RENTALQTYADJUSTMENT_ID from RENTALQTYADJUSTMENT where PRODUCTLISTPERDISTRIBPOINT_ID = ? and ADJUSTMENTDATE = ? "
				+ "and DELIVERYVARIATIONS_ID is null", -1, rqa.getProductListPerDistributionPoint().getID(), rqa.getAdjustmentDate());
	}
}
