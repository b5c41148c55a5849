/*
 * Stores and loads clean count deliveries in the CLEANCOUNTDELIVERY table and answers two lookups
 * by cleanroom batch and delivery date. The constructor sets the inherited SQL texts. create and
 * store fill their parameters through bind, and loadInfo and query read rows through read, so
 * COLUMNS, bind and read share one column order. getCleanCountDeliveriesForCleanroomBatch returns
 * the full rows through query. getCleanCountsForPackingNotes returns only the distinct customer,
 * delivery point and distribution point combinations that have a non-zero quantity.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.CleanCountDelivery;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence of clean count deliveries (CLEANCOUNTDELIVERY): the counted clean quantities of a cleanroom batch to deliver to a distribution point on a date. */
@Repository
public class PDCleanCountDelivery extends PersistenceDelegate<CleanCountDelivery> implements IPDCleanCountDelivery
{
	/**
	 * Column 1 is the id; bind writes columns 2 to 10 and read reads them in this order, so all
	 * three change together with getParams(10).
	 */
	private static final String COLUMNS = "CLEANCOUNTDELIVERY_ID, CLEANROOMBATCH_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select " + COLUMNS + " from CLEANCOUNTDELIVERY ";

	public PDCleanCountDelivery()
	{
		CREATE = "insert into CLEANCOUNTDELIVERY (" + COLUMNS + ") values (" + getParams(10) + ")";
		// The id is the 10th parameter, after the nine columns bind sets from index 1.
		STORE = "update CLEANCOUNTDELIVERY set CLEANROOMBATCH_ID = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYDATE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANCOUNTDELIVERY_ID = ?";
		REMOVE = "delete from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ?";
		LOAD = SELECT + "where CLEANCOUNTDELIVERY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLEANCOUNTDELIVERY where CLEANCOUNTDELIVERY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CleanCountDelivery po, long sysUserID) throws Exception
	{
		// The id comes from getTableNextID on the transaction's connection and fills parameter 1.
		long id = getTableNextID(Transaction.getConnection(), "CLEANCOUNTDELIVERY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanCountDelivery po, long sysUserID) throws Exception
	{
		// bind from 1 returns 10, where the id goes.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means the id is unknown; the NO_DATA_FOUND code is raised.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the columns after the id; returns the next index. */
	private static int bind(PreparedStatement stmt, int idx, CleanCountDelivery po, long sysUserID) throws SQLException
	{
		// Starting at 2 for create this ends by returning 11; starting at 1 for store it returns
		// 10.
		setID(stmt, idx++, po.getCleanroomBatch());
		setID(stmt, idx++, po.getDistributionPoint());
		stmt.setDate(idx++, po.getDeliveryDate());
		setID(stmt, idx++, po.getProduct());
		setID(stmt, idx++, po.getSizeDefinition());
		setID(stmt, idx++, po.getFinishingMethod());
		// The quantity is stored as an int, and read reads it back the same way.
		stmt.setInt(idx++, po.getQuantity());
		stmt.setLong(idx++, sysUserID);
		// Each write stamps the server's current time, not the object's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A missing reference or an id of 0 or below is written as SQL NULL.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanCountDelivery po) throws Exception
	{
		// Only the result set is closed; the statement belongs to the caller. No row means
		// NO_DATA_FOUND.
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
	private static void read(ResultSet rs, CleanCountDelivery po) throws SQLException
	{
		// Starts at 2 because the id is read by the caller. SQL NULL keys read as 0 and become
		// null references.
		int idx = 2;
		long id;
		id = rs.getLong(idx++);
		po.setCleanroomBatch(id > 0 ? new CleanroomBatch(id) : null);
		id = rs.getLong(idx++);
		po.setDistributionPoint(id > 0 ? new DistributionPoint(id) : null);
		po.setDeliveryDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		po.setProduct(id > 0 ? new Product(id) : null);
		id = rs.getLong(idx++);
		po.setSizeDefinition(id > 0 ? new SizeDefinition(id) : null);
		id = rs.getLong(idx++);
		po.setFinishingMethod(id > 0 ? new FinishingMethod(id) : null);
		po.setQuantity(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx));
	}

	/** The objects the statement selects (COLUMNS first), with the parameters bound in order. */
	private ArrayList<CleanCountDelivery> query(String sql, Object... params) throws ServerArchipelException
	{
		// Binds the parameters with setObject in order and builds one object per row. After a
		// handled SQL error the rows read so far are returned.
		ArrayList<CleanCountDelivery> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = Transaction.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				CleanCountDelivery po = new CleanCountDelivery(rs.getLong(1));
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

	@Override
	public List<CleanCountDelivery> getCleanCountDeliveriesForCleanroomBatch(long distributionPointID, long cleanroomBatchID, Date deliveryDate)
			throws ServerArchipelException
	{
		// A distribution point of -1 makes "? = -1" true and selects every distribution point of
		// the batch; 42 selects only point 42. trunc drops the time of day, so any delivery on
		// that date matches. Rows come in distribution point, product, size and finishing method
		// order.
		return query(SELECT + "where CLEANROOMBATCH_ID = ? and (? = -1 or DISTRIBUTIONPOINT_ID = ?) and trunc(DELIVERYDATE) = ? "
				+ "order by DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID", cleanroomBatchID, distributionPointID, distributionPointID,
				deliveryDate);
	}

	@Override
	public List<DTOCleanCountsForPackingNote> getCleanCountsForPackingNotes(long distributionPointID, long cleanroomBatchID, Date deliveryDate)
			throws ServerArchipelException
	{
		List<DTOCleanCountsForPackingNote> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// distinct folds all product rows into one result per customer, delivery point and
			// distribution point; rows with quantity 0 are skipped, and the customer is found
			// through the distribution point's department.
			stmt = Transaction.getConnection().prepareStatement("select distinct D.CUSTOMER_ID, DP.DELIVERYPOINT_ID, CCD.DISTRIBUTIONPOINT_ID "
					+ "from CLEANCOUNTDELIVERY CCD, DISTRIBUTIONPOINT DP, DEPARTMENT D where CCD.CLEANROOMBATCH_ID = ? and (? = -1 or CCD.DISTRIBUTIONPOINT_ID = ?) "
					+ "and trunc(CCD.DELIVERYDATE) = ? and CCD.QUANTITY <> 0 and DP.DISTRIBUTIONPOINT_ID = CCD.DISTRIBUTIONPOINT_ID "
					+ "and D.DEPARTMENT_ID = DP.DEPARTMENT_ID order by 1, 2, 3");
			stmt.setLong(1, cleanroomBatchID);
			stmt.setLong(2, distributionPointID);
			// The distribution point is bound twice, for the -1 test and for the match, as in the
			// other lookup.
			stmt.setLong(3, distributionPointID);
			stmt.setDate(4, deliveryDate);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOCleanCountsForPackingNote dto = new DTOCleanCountsForPackingNote();
				dto.setCustomer(new Customer(rs.getLong(1)));
				long deliveryPointID = rs.getLong(2);
				// A null DELIVERYPOINT_ID reads as 0 and gives a null delivery point. The customer
				// and distribution point are always set.
				dto.setDeliveryPoint(deliveryPointID > 0 ? new DeliveryPoint(deliveryPointID) : null);
				dto.setDistributionPoint(new DistributionPoint(rs.getLong(3)));
				result.add(dto);
			}
		}
		catch (SQLException e)
		{
			// When handle returns, the entries collected so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
