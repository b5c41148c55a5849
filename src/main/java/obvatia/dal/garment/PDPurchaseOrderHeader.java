/*
 * Maps purchase order headers between PurchaseOrderHeader objects and PURCHASEORDERHEADER rows.
 * One column list drives the insert, the update and the select, and bind and read walk it in the
 * same order, with the id last when binding and first when reading. References to other objects
 * are stored as ids, with NULL for an absent or unsaved one, and are read back as new objects that
 * carry only the id. Lookups build on SELECT through first, which returns the first matching
 * header or null.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The purchase orders (PURCHASEORDERHEADER) of a business unit to a supplier, or internal ones for a customer's stock room. */
@Repository
public class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> implements IPDPurchaseOrderHeader
{
	/**
	 * bind and read both follow this order, so adding, removing or moving a column means changing
	 * the list, bind and read together.
	 */
	private static final String COLUMNS = "BUSINESSUNIT_ID, CUSTOMER_ID, PURCHASEORDERNUMBER, STOCKROOM_ID, CREATIONBUSINESSUNIT_ID, FIRSTRECEIVINGDATE, "
			+ "LASTRECEIVINGDATE, ORDERTYPE, PURCHASEORDERTYPE, SUPPLIER_ID, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP";
	/**
	 * Replacing ", " with ", POH." qualifies each column, e.g. "BUSINESSUNIT_ID, CUSTOMER_ID"
	 * becomes "POH.BUSINESSUNIT_ID, POH.CUSTOMER_ID"; the trailing space lets a where or join
	 * clause follow directly.
	 */
	private static final String SELECT = "select POH.PURCHASEORDERHEADER_ID, POH." + COLUMNS.replace(", ", ", POH.") + " from PURCHASEORDERHEADER POH ";

	public PDPurchaseOrderHeader()
	{
		// 13 columns plus the id make 14 parameters, the id at 14 as bind sets it.
		CREATE = "insert into PURCHASEORDERHEADER (" + COLUMNS + ", PURCHASEORDERHEADER_ID) values (" + getParams(14) + ")";
		LOAD = SELECT + "where POH.PURCHASEORDERHEADER_ID = ?";
		// Each "," turns into " = ?,", and the appended " = ?" covers the last column, so "A, B"
		// becomes "A = ?, B = ?"; the id is then parameter 14, the same as in CREATE.
		STORE = "update PURCHASEORDERHEADER set " + COLUMNS.replace(",", " = ?,") + " = ? where PURCHASEORDERHEADER_ID = ?";
		REMOVE = "delete from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? for update";
		TABLENAME = "PURCHASEORDERHEADER";
		TABLENAME_ID = "PURCHASEORDERHEADER_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception
	{
		// The id is set before bind, which binds it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "PURCHASEORDERHEADER"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PurchaseOrderHeader h, long sysUserID) throws SQLException
	{
		// i runs from 1 to 14, and the final setLong uses i without incrementing it, so the id
		// lands at 14.
		int i = 1;
		setID(stmt, i++, h.getBusinessUnit());
		setID(stmt, i++, h.getCustomer());
		stmt.setLong(i++, h.getPurchaseOrderNumber());
		setID(stmt, i++, h.getStockRoom());
		setID(stmt, i++, h.getCreationBusinessUnit());
		stmt.setDate(i++, h.getFirstReceivingDate());
		stmt.setDate(i++, h.getLastReceivingDate());
		stmt.setInt(i++, h.getOrdertype());
		stmt.setInt(i++, h.getPurchaseorderType());
		setID(stmt, i++, h.getSupplier());
		setID(stmt, i++, h.getStatus());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, h.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		// A null reference or an id of 0 or less binds SQL NULL, so a referenced object that was
		// never saved is stored as no link.
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	private static PurchaseOrderHeader read(ResultSet rs, PurchaseOrderHeader h) throws SQLException
	{
		int i = 1;
		long id;
		h.setID(rs.getLong(i++));
		// getLong gives 0 for SQL NULL, so a NULL column becomes a null reference; a present one
		// becomes a new object holding only the id.
		h.setBusinessUnit((id = rs.getLong(i++)) > 0 ? new BusinessUnit(id) : null);
		h.setCustomer((id = rs.getLong(i++)) > 0 ? new Customer(id) : null);
		h.setPurchaseOrderNumber(rs.getLong(i++));
		h.setStockRoom((id = rs.getLong(i++)) > 0 ? new StockRoom(id) : null);
		h.setCreationBusinessUnit((id = rs.getLong(i++)) > 0 ? new BusinessUnit(id) : null);
		h.setFirstReceivingDate(rs.getDate(i++));
		h.setLastReceivingDate(rs.getDate(i++));
		h.setOrdertype(rs.getInt(i++));
		h.setPurchaseorderType(rs.getInt(i++));
		h.setSupplier((id = rs.getLong(i++)) > 0 ? new Supplier(id) : null);
		h.setStatus((id = rs.getLong(i++)) > 0 ? new Status(id) : null);
		h.setSystemUserID(rs.getLong(i++));
		// Index 14 is the TIMESTAMP column, after the id and the 13 listed columns.
		h.setTimestamp(rs.getTimestamp(i));
		return h;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderHeader h) throws Exception
	{
		stmt.setLong(1, h.getID());
		// read expects the result set to be on the loaded row, and try-with-resources closes it
		// afterwards.
		try (ResultSet rs = reload(stmt, h))
		{
			read(rs, h);
		}
	}

	private PurchaseOrderHeader first(String where, Object... params) throws ServerArchipelException
	{
		// Every matching row is read into a new header and only the first is kept, so the where
		// clause's order by decides which header wins.
		List<PurchaseOrderHeader> found = GarmentJdbc.queryList(SELECT + where, rs -> read(rs, new PurchaseOrderHeader()), params);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The (internal) purchase order the lines of the work order were ordered on; null when none is. */
	@Override
	public PurchaseOrderHeader getPOHForStockTransHeader(WorkOrder workOrder) throws ServerArchipelException
	{
		// When the work order's lines point to several purchase orders, ordering by id returns the
		// one with the lowest id.
		return first("where POH.PURCHASEORDERHEADER_ID in (select POL.PURCHASEORDERHEADER_ID from WORKORDERLINE WOL join PURCHASEORDERLINE POL "
				+ "on POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID where WOL.WORKORDER_ID = ?) order by POH.PURCHASEORDERHEADER_ID", workOrder.getID());
	}

	/** The purchase order of the line; null when the line has none. */
	@Override
	public PurchaseOrderHeader getPOHMinimalInfoForPOLine(long purchaseOrderLineID) throws ServerArchipelException
	{
		// The join can follow straight after SELECT because SELECT ends with the POH alias and a
		// space.
		return first("join PURCHASEORDERLINE POL on POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID where POL.PURCHASEORDERLINE_ID = ?", purchaseOrderLineID);
	}
}
