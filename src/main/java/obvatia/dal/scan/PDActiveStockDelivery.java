/*
 * Maps ActiveStockDelivery objects to rows of ACTIVESTOCKDELIVERY through the SQL strings that the
 * constructor hands to PersistenceDelegate. bind fills the insert and the update in one shared
 * order with the id last, and loadInfo reads the same columns back, turning null foreign keys into
 * null references. Removing a delivery first deletes its detail rows. Two driving-list calls
 * support a recount: one sets every requested quantity of a route control to zero, the other
 * deletes the rows left with nothing requested, nothing delivered and no detail rows.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The active stock to deliver per driving list (ACTIVESTOCKDELIVERY): per route control, packing
 * note line, product, size, finishing method and deliver-from the quantity requested and delivered.
 */
@Repository
public class PDActiveStockDelivery extends PersistenceDelegate<ActiveStockDelivery> implements IPDActiveStockDelivery
{
	/**
	 * The column order here must match the order bind sets parameters and the order loadInfo reads
	 * columns; changing one without the others shifts every value by a column.
	 */
	private static final String FIELDS = "ROUTECONTROL_ID, PACKINGNOTELINE_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, DELIVERFROM, "
			+ "CUSTOMER_ID, RELATEDCUSTOMER_ID, BUSINESSUNIT_ID, STOPNUMBER, QUANTITYREQUESTED, QUANTITYDELIVERED, SYSTEMUSER_ID, TIMESTAMP";

	public PDActiveStockDelivery()
	{
		// Fifteen placeholders: the fourteen FIELDS columns plus the id, which comes last, just as
		// bind binds it last.
		CREATE = "insert into ACTIVESTOCKDELIVERY (" + FIELDS + ", ACTIVESTOCKDELIVERY_ID) values (" + getParams(15) + ")";
		// The id is selected first, so loadInfo starts reading the other fields at column 2.
		LOAD = "select ACTIVESTOCKDELIVERY_ID, " + FIELDS + " from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
		// Same column order as FIELDS with the id in the where clause, so the one bind method
		// serves both the insert and the update.
		STORE = "update ACTIVESTOCKDELIVERY set ROUTECONTROL_ID = ?, PACKINGNOTELINE_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, "
				+ "DELIVERFROM = ?, CUSTOMER_ID = ?, RELATEDCUSTOMER_ID = ?, BUSINESSUNIT_ID = ?, STOPNUMBER = ?, QUANTITYREQUESTED = ?, QUANTITYDELIVERED = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVESTOCKDELIVERY_ID = ?";
		REMOVE = "delete from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ACTIVESTOCKDELIVERY where ACTIVESTOCKDELIVERY_ID = ? for update";
		TABLENAME = "ACTIVESTOCKDELIVERY";
		TABLENAME_ID = "ACTIVESTOCKDELIVERY_ID";
	}

	/**
	 * Detail rows are deleted before the delivery itself, so no ACTIVESTOCKDELIVERYDETAIL row is
	 * left pointing at a deleted delivery.
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException
	{
		removeRecords("ACTIVESTOCKDELIVERYDETAIL", "ACTIVESTOCKDELIVERY_ID", id);
	}

	@Override
	public long create(PreparedStatement stmt, ActiveStockDelivery delivery, long sysUserID) throws Exception
	{
		// The id must be set before bind, because bind writes delivery.getID() into the final
		// parameter that the insert stores as ACTIVESTOCKDELIVERY_ID.
		delivery.setID(getTableNextID(Transaction.getConnection(), "ACTIVESTOCKDELIVERY"));
		bind(stmt, delivery, sysUserID);
		stmt.executeUpdate();
		return delivery.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ActiveStockDelivery delivery, long sysUserID) throws Exception
	{
		bind(stmt, delivery, sysUserID);
		// An update matching no row, for example a deleted delivery, becomes a NO_DATA_FOUND
		// SQLException rather than a silent no-op.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * A null reference is bound as SQL NULL of type NUMERIC instead of calling getID on it.
	 */
	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		if ( po != null )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	/**
	 * SYSTEMUSER_ID and TIMESTAMP come from the caller's user id and the current clock, not from
	 * the object, so every create or store restamps the row.
	 */
	private static void bind(PreparedStatement stmt, ActiveStockDelivery delivery, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, delivery.getRouteControl());
		setID(stmt, i++, delivery.getPackingNoteLine());
		setID(stmt, i++, delivery.getProduct());
		setID(stmt, i++, delivery.getSizeDefinition());
		setID(stmt, i++, delivery.getFinishingMethod());
		stmt.setInt(i++, delivery.getDeliverFrom());
		setID(stmt, i++, delivery.getCustomer());
		setID(stmt, i++, delivery.getRelatedCustomer());
		setID(stmt, i++, delivery.getBusinessUnit());
		stmt.setInt(i++, delivery.getStopNumber());
		stmt.setInt(i++, delivery.getQuantityRequested());
		stmt.setInt(i++, delivery.getQuantityDelivered());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, delivery.getID());
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		// getLong returns 0 for SQL NULL, so wasNull must be checked right after it; a null column
		// yields -1, which loadInfo turns into a null reference instead of an object with id 0.
		long id = rs.getLong(i);
		return rs.wasNull() ? -1 : id;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ActiveStockDelivery delivery) throws Exception
	{
		stmt.setLong(1, delivery.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 2;
			long id = id(rs, i++);
			delivery.setRouteControl(id < 0 ? null : new RouteControl(id));
			id = id(rs, i++);
			delivery.setPackingNoteLine(id < 0 ? null : new PackingNoteLine(id));
			id = id(rs, i++);
			delivery.setProduct(id < 0 ? null : new Product(id));
			id = id(rs, i++);
			delivery.setSizeDefinition(id < 0 ? null : new SizeDefinition(id));
			id = id(rs, i++);
			delivery.setFinishingMethod(id < 0 ? null : new FinishingMethod(id));
			// deliverFrom, stopNumber and the quantities are read with getInt, so a NULL column
			// comes back as 0.
			delivery.setDeliverFrom(rs.getInt(i++));
			id = id(rs, i++);
			delivery.setCustomer(id < 0 ? null : new Customer(id));
			id = id(rs, i++);
			delivery.setRelatedCustomer(id < 0 ? null : new Customer(id));
			id = id(rs, i++);
			delivery.setBusinessUnit(id < 0 ? null : new BusinessUnit(id));
			delivery.setStopNumber(rs.getInt(i++));
			delivery.setQuantityRequested(rs.getInt(i++));
			delivery.setQuantityDelivered(rs.getInt(i++));
			delivery.setSystemUserID(rs.getLong(i++));
			delivery.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** Resets the requested quantities of the driving list to zero before they are summed up again. */
	@Override
	public void updateQuantityRequested(long routeControlID) throws ServerArchipelException
	{
		// Only requested quantities are zeroed; QUANTITYDELIVERED and detail rows stay as they
		// are, which removeAllZeroQuantities then relies on.
		ORSSql.update("update ACTIVESTOCKDELIVERY set QUANTITYREQUESTED = 0 where ROUTECONTROL_ID = ?", routeControlID);
	}

	/** Removes the driving list's deliveries with nothing requested, nothing delivered and no quit mats. */
	@Override
	public void removeAllZeroQuantities(long routeControlID) throws ServerArchipelException
	{
		// nvl counts NULL quantities as 0. A row with requested 0 and delivered NULL is deleted
		// when it has no detail row; the same row with one detail row is kept, and a row with
		// requested 0 and delivered 2 is always kept.
		ORSSql.update("delete from ACTIVESTOCKDELIVERY A where A.ROUTECONTROL_ID = ? and nvl(A.QUANTITYREQUESTED, 0) = 0 and nvl(A.QUANTITYDELIVERED, 0) = 0 "
				+ "and not exists (select 1 from ACTIVESTOCKDELIVERYDETAIL D where D.ACTIVESTOCKDELIVERY_ID = A.ACTIVESTOCKDELIVERY_ID)", routeControlID);
	}
}
