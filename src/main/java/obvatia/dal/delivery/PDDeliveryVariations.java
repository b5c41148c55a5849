/*
 * Maps DeliveryVariations objects to and from DELIVERYVARIATIONS and runs the queries and updates
 * built on them. create and store bind in COLUMNS order, and loadInfo and query read back through
 * read. queryLong and update run scalar queries and plain statements, with parameters bound in
 * order. The larger operations change the finishing method of open variations, sum amounts over a
 * date range, and select ids for a clean-up from optional filters. Others move delivery dates when
 * a stop is moved, or book a variation against open ones of the opposite sign before storing what
 * is left. Open means PROCESSED = 'N' throughout.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence of delivery variations (DELIVERYVARIATIONS): amounts to deliver more or less than the standard for an article of a distribution point on a date. */
@Repository
public class PDDeliveryVariations extends PersistenceDelegate<DeliveryVariations> implements IPDDeliveryVariations
{
	/**
	 * Order shared by CREATE, SELECT, bind and read: 22 columns, matching getParams(22).
	 */
	private static final String COLUMNS = "DELIVERYVARIATIONS_ID, DISTRIBUTIONPOINT_ID, PLANTDEPARTMENT_ID, OLDPLANTDEPARTMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYDATE, AMOUNT, ORIGIN, REFERENCE, ADJUSTMENTREASON_ID, CAUSENOTE_ID, PACKINGNOTE_ID, CLEANROOMBATCH_ID, SOILCOUNTDATE, SOILCOUNTSUBTYPE, FIXEDAMOUNT, PROCESSED, UPDATERENTQTY, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from DELIVERYVARIATIONS ";

	public PDDeliveryVariations()
	{
		CREATE = "insert into DELIVERYVARIATIONS (" + COLUMNS + ") values (" + getParams(22) + ")";
		// COLUMNS without the id, in order. bind fills 21 values and the id goes at index 22.
		STORE = "update DELIVERYVARIATIONS set DISTRIBUTIONPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, OLDPLANTDEPARTMENT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DELIVERYDATE = ?, AMOUNT = ?, ORIGIN = ?, REFERENCE = ?, ADJUSTMENTREASON_ID = ?, CAUSENOTE_ID = ?, PACKINGNOTE_ID = ?, CLEANROOMBATCH_ID = ?, SOILCOUNTDATE = ?, SOILCOUNTSUBTYPE = ?, FIXEDAMOUNT = ?, PROCESSED = ?, UPDATERENTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYVARIATIONS_ID = ?";
		REMOVE = "delete from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ?";
		LOAD = SELECT + "where DELIVERYVARIATIONS_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYVARIATIONS where DELIVERYVARIATIONS_ID = ? for update";
	}

	/**
	 * Takes the next id, binds it first and the other columns from index 2, and returns it;
	 * createOrStoreDV puts it on the object.
	 */
	@Override
	public long create(PreparedStatement stmt, DeliveryVariations po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYVARIATIONS");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	/**
	 * An update touching no row raises an SQLException with the NO_DATA_FOUND code.
	 */
	@Override
	public void store(PreparedStatement stmt, DeliveryVariations po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, DeliveryVariations po, long sysUserID) throws SQLException
	{
		// Every reference goes through setID: NULL when absent or without a positive id.
		setID(stmt, idx++, po.getDistributionPoint());
		setID(stmt, idx++, po.getPlantDepartment());
		setID(stmt, idx++, po.getOldPlantDepartment());
		setID(stmt, idx++, po.getProduct());
		setID(stmt, idx++, po.getSizeDefinition());
		setID(stmt, idx++, po.getFinishingMethod());
		stmt.setDate(idx++, po.getDeliveryDate());
		stmt.setInt(idx++, po.getAmount());
		// Origin and soil count subtype are plain ints, so 0 is stored as 0, not NULL.
		stmt.setInt(idx++, po.getOrigin());
		stmt.setString(idx++, po.getReference());
		setID(stmt, idx++, po.getAdjustmentReason());
		setID(stmt, idx++, po.getCauseNote());
		setID(stmt, idx++, po.getPackingNote());
		setID(stmt, idx++, po.getCleanroomBatch());
		stmt.setDate(idx++, po.getSoilCountDate());
		stmt.setInt(idx++, po.getSoilCountSubType());
		// The three flags are stored as 'Y' or 'N'.
		stmt.setString(idx++, po.isFixedAmount() ? "Y" : "N");
		stmt.setString(idx++, po.isProcessed() ? "Y" : "N");
		stmt.setString(idx++, po.isUpdateRentQty() ? "Y" : "N");
		// Writer and time come from the argument and the clock on every create and store.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	/**
	 * NULL for a null reference or an id of 0 or less.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	/**
	 * A missing row raises NO_DATA_FOUND; the result set is closed on every path.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryVariations po) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, po);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS (the id first) into the object. */
	private static void read(ResultSet rs, DeliveryVariations po) throws SQLException
	{
		// Column 1, the id, is skipped. getLong gives 0 for NULL, which turns back into a null
		// reference.
		int idx = 2;
		long id;
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		id = rs.getLong(idx++);
		po.setPlantDepartment(id > 0 ? new PlantDepartment(id) : null);
		id = rs.getLong(idx++);
		po.setOldPlantDepartment(id > 0 ? new PlantDepartment(id) : null);
		id = rs.getLong(idx++);
		po.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(idx++);
		po.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(idx++);
		po.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		po.setDeliveryDate(rs.getDate(idx++));
		po.setAmount(rs.getInt(idx++));
		po.setOrigin(rs.getInt(idx++));
		po.setReference(rs.getString(idx++));
		id = rs.getLong(idx++);
		po.setAdjustmentReason(id > 0 ? new ReasonCode(id) : null);
		id = rs.getLong(idx++);
		// Both the cause note column and the packing note column are read as PackingNote objects.
		po.setCauseNote(id > 0 ? new PackingNote(id) : null);
		id = rs.getLong(idx++);
		po.setPackingNote(id > 0 ? new PackingNote(id) : null);
		id = rs.getLong(idx++);
		po.setCleanroomBatch(id > 0 ? new CleanroomBatch(id) : null);
		po.setSoilCountDate(rs.getDate(idx++));
		po.setSoilCountSubType(rs.getInt(idx++));
		// Anything other than 'Y', NULL included, reads as false.
		po.setFixedAmount("Y".equals(rs.getString(idx++)));
		po.setProcessed("Y".equals(rs.getString(idx++)));
		po.setUpdateRentQty("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		// The last column is read without advancing idx.
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<DeliveryVariations> query(String sql, Object... params) throws ServerArchipelException
	{
		ArrayList<DeliveryVariations> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Parameters bind with setObject in the given order. On SQLException the handler is
			// called, and the rows read so far are returned if it returns.
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DeliveryVariations po = new DeliveryVariations(rs.getLong(1));
				read(rs, po);
				result.add(po);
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
		return result;
	}

	/**
	 * Matches one article of one distribution point with four parameters in this order. It ends in
	 * a space because further conditions follow it.
	 */
	private static final String ARTICLE = "DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? ";

	/**
	 * Returns the first column of the first row as a long. It returns 0 when there is no row, or
	 * when the handler returns after an SQL error.
	 */
	private long queryLong(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs one statement with the parameters bound in order; the update count is discarded.
	 */
	private void update(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/** sizeStarID: the star size, standing for every size (the old size filter is then left out). Returns { changed, left }. */
	@Override
	public ArrayList changeFinishingMethod(long distributionPointID, long productID, long sizeID, long oldFinishingMethodID, long newFinishingMethodID,
			long sizeStarID) throws ServerArchipelException
	{
		// The clause (? = ? or SIZEDEFINITION_ID = ?) gets sizeID, sizeStarID and sizeID. With
		// sizeID 7 and star 7 the first test holds and every size matches; with sizeID 5 and star
		// 7 only size 5 does. Only open variations with the old finishing method are chosen.
		ArrayList<DeliveryVariations> changed = query(SELECT + "where DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? "
				+ "and PROCESSED = 'N' and (? = ? or SIZEDEFINITION_ID = ?)", distributionPointID, productID, oldFinishingMethodID, sizeID, sizeStarID, sizeID);
		for (DeliveryVariations dv : changed)
		{
			// Each row is changed on its own through updateColumn, and the loaded object is kept
			// in step.
			updateColumn("DELIVERYVARIATIONS", "FINISHINGMETHOD_ID", dv.getID(), Long.valueOf(newFinishingMethodID), Types.NUMERIC);
			dv.setFinishingMethod(new FinishingMethod(newFinishingMethodID));
		}
		// The first entry is the number of variations changed; the second is always 0.
		return new ArrayList<>(Arrays.asList(changed.size(), 0));
	}

	/**
	 * A variation without a positive id is created and given its new id. Otherwise it is stored,
	 * after a timestamp check when one is asked for.
	 */
	@Override
	public void createOrStoreDV(DeliveryVariations deliveryVariations, boolean checkTimestamp) throws ServerArchipelException
	{
		if (deliveryVariations.getID() <= 0)
		{
			deliveryVariations.setID(create(deliveryVariations));
			return;
		}
		if (checkTimestamp)
			checkTimestamp(deliveryVariations);
		store(deliveryVariations);
	}

	/**
	 * Sums the amounts of the article's variations, open and processed alike, with delivery dates
	 * between the two dates inclusive, compared by day. nvl turns the sum over no rows into 0.
	 */
	@Override
	public long getAllDVAmountInInterval(long distributionPointID, long productID, long sizeID, long finishingMethodID, Date fromDate, Date toDate)
			throws ServerArchipelException
	{
		return queryLong("select nvl(sum(AMOUNT), 0) from DELIVERYVARIATIONS where " + ARTICLE + "and trunc(DELIVERYDATE) >= ? and trunc(DELIVERYDATE) <= ?",
				distributionPointID, productID, sizeID, finishingMethodID, fromDate, toDate);
	}

	/** Not processed variations only. */
	@Override
	public Date getOldestNegativeDeliveryVariationDate(long distributionPointID, long productID, long sizeID, long finishingMethodID, Date deliveryDate)
			throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// min over no rows still yields one row holding NULL, which getDate returns as null.
			// Only negative open variations dated before the given day count.
			stmt = Transaction.getConnection().prepareStatement("select min(DELIVERYDATE) from DELIVERYVARIATIONS where " + ARTICLE
					+ "and AMOUNT < 0 and PROCESSED = 'N' and trunc(DELIVERYDATE) < ?");
			int i = 1;
			// Binds in the order of ARTICLE, followed by the date.
			for (Object p : new Object[] { distributionPointID, productID, sizeID, finishingMethodID, deliveryDate })
				stmt.setObject(i++, p);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getDate(1) : null;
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

	/**
	 * The ids of the variations matching the clean-up selection: delivery and creation date, customer,
	 * department and distribution point number ranges; status 1 not processed, 2 processed (else
	 * both); quantity 1 positive, 2 negative (else any); type 1 fixed amounts, 2 not fixed (else
	 * both); only the checked origins; onlyCurrentBUForDataHistory: entered by a plant department of
	 * the session's plant; onlyCurrentBUForCustomer: customers processed by the session's business unit.
	 */
	@Override
	public ArrayList<Long> getCleanUpCollection(Date fromDeliveryDate, Date toDeliveryDate, Date fromCreationDate, Date toCreationDate, long minCustomerNo,
			long maxCustomerNo, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo, int status,
			int quantity, int type, boolean origin1, boolean origin2, boolean origin3, boolean origin4, boolean origin5, boolean origin6, boolean origin7,
			boolean origin8, boolean origin9, boolean origin10, boolean origin14, boolean onlyCurrentBUForDataHistory, boolean onlyCurrentBUForCustomer)
			throws ServerArchipelException
	{
		// params grows in step with every ? appended to sql, so each filter adds its text and its
		// value together.
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("select DV.DELIVERYVARIATIONS_ID from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C "
				+ "where DP.DISTRIBUTIONPOINT_ID = DV.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID "
				+ "and C.CUSTOMERNUMBER between ? and ? and D.DEPARTMENTNUMBER between ? and ? and DP.DISTRIBUTIONPOINTNUMBER between ? and ? ");
		// The three number ranges are always applied and are inclusive at both ends.
		params.addAll(Arrays.asList(minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo));
		// A null date leaves that bound out; dates are compared by day through trunc.
		if (fromDeliveryDate != null)
		{
			sql.append("and trunc(DV.DELIVERYDATE) >= ? ");
			params.add(fromDeliveryDate);
		}
		if (toDeliveryDate != null)
		{
			sql.append("and trunc(DV.DELIVERYDATE) <= ? ");
			params.add(toDeliveryDate);
		}
		if (fromCreationDate != null)
		{
			// Creation date means the row's TIMESTAMP, which bind sets on every create and store,
			// so it reflects the last change.
			sql.append("and trunc(DV.TIMESTAMP) >= ? ");
			params.add(fromCreationDate);
		}
		if (toCreationDate != null)
		{
			sql.append("and trunc(DV.TIMESTAMP) <= ? ");
			params.add(toCreationDate);
		}
		// Any other status, quantity or type value adds no filter.
		if (status == 1 || status == 2)
			sql.append(status == 1 ? "and DV.PROCESSED = 'N' " : "and DV.PROCESSED = 'Y' ");
		if (quantity == 1 || quantity == 2)
			sql.append(quantity == 1 ? "and DV.AMOUNT > 0 " : "and DV.AMOUNT < 0 ");
		if (type == 1 || type == 2)
			sql.append(type == 1 ? "and DV.FIXEDAMOUNT = 'Y' " : "and DV.FIXEDAMOUNT = 'N' ");
		// checked and origins line up by position, so origin14 pairs with origin code 14.
		boolean[] checked = { origin1, origin2, origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10, origin14 };
		int[] origins = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14 };
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < origins.length; i++)
		{
			if (checked[i])
			{
				// Each checked origin adds a placeholder and its code. With origin1 and origin14
				// checked the clause is in (?, ?), bound to 1 and 14.
				in.append(in.length() == 0 ? "?" : ", ?");
				params.add(origins[i]);
			}
		}
		// With no origin checked nothing can match, so an empty list is returned without running
		// the query.
		if (in.length() == 0)
			return new ArrayList<>();
		sql.append("and DV.ORIGIN in (").append(in).append(") ");
		if (onlyCurrentBUForDataHistory)
		{
			// Restricts to plant departments of the session's current plant.
			sql.append("and DV.PLANTDEPARTMENT_ID in (select PD.PLANTDEPARTMENT_ID from PLANTDEPARTMENT PD where PD.PLANT_ID = ?) ");
			params.add(getSession().getCurrentPlantID());
		}
		if (onlyCurrentBUForCustomer)
		{
			// Restricts to customers with an activity whose process business unit is the session's
			// current one.
			sql.append("and exists (select 1 from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = C.CUSTOMER_ID and CA.PROCESSBUSINESSUNIT_ID = ?) ");
			params.add(getSession().getCurrentBusinessUnit().getID());
		}
		sql.append("order by DV.DELIVERYVARIATIONS_ID");
		ArrayList<Long> ids = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			for (int i = 0; i < params.size(); i++)
				stmt.setObject(i + 1, params.get(i));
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
		return ids;
	}

	/** The not processed variations of the distribution points of the stop's customer (at its delivery point, when it has one). */
	@Override
	public void updateNotProcessedDeliveryVariationsForMoveStop(long stopID, Date originalDate, Date newDate) throws ServerArchipelException
	{
		// Only open variations on the stop's original day move. When the stop has no delivery
		// point, every distribution point of the customer's departments is included. Parameters
		// bind as new date, original date, stop id.
		update("update DELIVERYVARIATIONS set DELIVERYDATE = ? where PROCESSED = 'N' and trunc(DELIVERYDATE) = ? and DISTRIBUTIONPOINT_ID in "
				+ "(select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, STOP S where S.STOP_ID = ? and D.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "and DP.DEPARTMENT_ID = D.DEPARTMENT_ID and (S.DELIVERYPOINT_ID is null or DP.DELIVERYPOINT_ID = S.DELIVERYPOINT_ID))",
				newDate, originalDate, stopID);
	}

	/**
	 * Books the variation against the open (not processed) variations of the same article and
	 * distribution point with the opposite sign, oldest first: those used up are removed, the
	 * rest reduced. A variation used up itself is removed, else stored with what is left.
	 */
	@Override
	public void updateOtherDVAmountAndDeleteDVORStoreDV(DeliveryVariations deliveryVariations, boolean checkTimestamp) throws ServerArchipelException
	{
		DeliveryVariations dv = deliveryVariations;
		int amount = dv.getAmount();
		// A zero amount has nothing to book; it goes straight to removal when the variation
		// exists.
		if (amount != 0)
		{
			// Selects only the opposite sign and excludes the variation itself, oldest delivery
			// date first, with the id breaking ties.
			ArrayList<DeliveryVariations> others = query(SELECT + "where " + ARTICLE + "and PROCESSED = 'N' and DELIVERYVARIATIONS_ID <> ? "
					+ (amount > 0 ? "and AMOUNT < 0 " : "and AMOUNT > 0 ") + "order by DELIVERYDATE, DELIVERYVARIATIONS_ID",
					idOf(dv.getDistributionPoint()), idOf(dv.getProduct()), idOf(dv.getSizeDefinition()), idOf(dv.getFinishingMethod()), dv.getID());
			for (DeliveryVariations other : others)
			{
				if (amount == 0)
					break;
				// Example: an amount of 5 against others of -3 and then -4. First 3 is booked, the
				// -3 is removed and the amount becomes 2. Then 2 is booked, the -4 is cut to -2
				// and the amount is 0, so the loop stops before any third row.
				int booked = Math.min(Math.abs(amount), Math.abs(other.getAmount()));
				// Moves the other amount toward zero by the booked quantity, whatever its sign.
				int otherLeft = other.getAmount() + (other.getAmount() < 0 ? booked : -booked);
				amount += amount < 0 ? booked : -booked;
				if (otherLeft == 0)
					remove(other.getID());
				else
					updateColumn("DELIVERYVARIATIONS", "AMOUNT", other.getID(), Integer.valueOf(otherLeft), Types.INTEGER);
			}
		}
		dv.setAmount(amount);
		// A variation used up is removed if it exists, and otherwise never written. Anything left
		// is created or stored with the reduced amount.
		if (amount == 0)
		{
			if (dv.getID() > 0)
				remove(dv.getID());
			return;
		}
		createOrStoreDV(dv, checkTimestamp);
	}

	/**
	 * A missing reference gives -1 rather than null, so ARTICLE still receives a number for each
	 * of its four placeholders.
	 */
	private static long idOf(PersistentObject po)
	{
		return po != null ? po.getID() : -1L;
	}

	/** The processed variations of the stop's packing notes. */
	@Override
	public void updateProcessedDeliveryVariationsForMoveStop(long stopID, Date destDate) throws ServerArchipelException
	{
		// Every processed variation tied to a packing note of the stop gets the new date, whatever
		// its old one.
		update("update DELIVERYVARIATIONS set DELIVERYDATE = ? where PROCESSED = 'Y' and PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN "
				+ "where PN.STOP_ID = ?)", destDate, stopID);
	}
}
