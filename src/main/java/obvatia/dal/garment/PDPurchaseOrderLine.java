/*
 * Maps purchase order lines between PurchaseOrderLine objects and PURCHASEORDERLINE rows, using
 * one column list for the insert, the update and the load. create and store share bind, which puts
 * references as ids or NULL, the unique flag as Y/N and the id last. loadInfo reads the columns
 * back in the same order, with the id first, and turns ids into new objects that hold only the id.
 * Two queries answer whether a purchase order still has open lines and what a line's purchase
 * order number is.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The lines of purchase orders (PURCHASEORDERLINE): product and size ordered and received, of them for direct issue. */
@Repository
public class PDPurchaseOrderLine extends PersistenceDelegate<PurchaseOrderLine> implements IPDPurchaseOrderLine
{
	/**
	 * 10 columns plus the id make the 11 parameters of CREATE; bind and loadInfo both follow this
	 * order.
	 */
	private static final String COLUMNS = "PURCHASEORDERHEADER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITYORDERED, QUANTITYORDEREDDIRECTISSUE, QUANTITYRECEIVED, "
			+ "QUANTITYRECEIVEDDIRECTISSUE, UNIQUEITEM, SYSTEMUSER_ID, TIMESTAMP";

	public PDPurchaseOrderLine()
	{
		CREATE = "insert into PURCHASEORDERLINE (" + COLUMNS + ", PURCHASEORDERLINE_ID) values (" + getParams(11) + ")";
		LOAD = "select PURCHASEORDERLINE_ID, " + COLUMNS + " from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?";
		// As for the header, "A, B" becomes "A = ?, B = ?", so the id is parameter 11 here just as
		// in CREATE.
		STORE = "update PURCHASEORDERLINE set " + COLUMNS.replace(",", " = ?,") + " = ? where PURCHASEORDERLINE_ID = ?";
		REMOVE = "delete from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? for update";
		TABLENAME = "PURCHASEORDERLINE";
		TABLENAME_ID = "PURCHASEORDERLINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderLine po, long sysUserID) throws Exception
	{
		// bind reads the id, so it must be set before binding.
		po.setID(getTableNextID(Transaction.getConnection(), "PURCHASEORDERLINE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderLine po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row is turned into a NO_DATA_FOUND error.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, PurchaseOrderLine l, long sysUserID) throws SQLException
	{
		int i = 1;
		// References that are absent, or that have an id of 0 or less, are stored as NULL.
		setID(stmt, i++, l.getPurchaseOrderHeader());
		setID(stmt, i++, l.getProduct());
		setID(stmt, i++, l.getSizeDefinition());
		stmt.setInt(i++, l.getQuantityOrdered());
		stmt.setInt(i++, l.getQuantityOrderedDirrectIssue());
		stmt.setInt(i++, l.getQuantityReceived());
		stmt.setInt(i++, l.getQuantityReceivedDirectIssue());
		// The flag is stored as Y/N, and loadInfo treats only "Y" as true, so NULL or any other
		// value reads back as false.
		stmt.setString(i++, l.isUniqueitem() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, l.getID());
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException
	{
		if ( po != null && po.getID() > 0 )
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderLine l) throws Exception
	{
		// Only the id is bound; reload runs the query, and the index walk below expects the result
		// set on the row.
		stmt.setLong(1, l.getID());
		try (ResultSet rs = reload(stmt, l))
		{
			int i = 1;
			long id;
			l.setID(rs.getLong(i++));
			// A NULL id column reads as 0 and becomes a null reference.
			l.setPurchaseOrderHeader((id = rs.getLong(i++)) > 0 ? new PurchaseOrderHeader(id) : null);
			l.setProduct((id = rs.getLong(i++)) > 0 ? new Product(id) : null);
			l.setSizeDefinition((id = rs.getLong(i++)) > 0 ? new SizeDefinition(id) : null);
			l.setQuantityOrdered(rs.getInt(i++));
			l.setQuantityOrderedDirrectIssue(rs.getInt(i++));
			l.setQuantityReceived(rs.getInt(i++));
			l.setQuantityReceivedDirectIssue(rs.getInt(i++));
			l.setUniqueitem("Y".equals(rs.getString(i++)));
			l.setSystemUserID(rs.getLong(i++));
			l.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** Whether a line of the purchase order has received less than it ordered. */
	@Override
	public boolean existsLinesNotCompleted(long purchaseOrderHeaderID) throws ServerArchipelException
	{
		// nvl treats missing quantities as 0: ordered 10 with received NULL counts as open (0 <
		// 10), while both NULL gives 0 < 0 and does not count.
		return GarmentJdbc.queryLong("select count(*) from PURCHASEORDERLINE where PURCHASEORDERHEADER_ID = ? and nvl(QUANTITYRECEIVED, 0) < nvl(QUANTITYORDERED, 0)",
				purchaseOrderHeaderID) > 0;
	}

	/** The number of the purchase order of the line; -1 when there is none. */
	@Override
	public long getPurchaseOrderNumber(long purchaseOrderLineID) throws ServerArchipelException
	{
		// The header is reached through the line's PURCHASEORDERHEADER_ID, so a line without a
		// header yields no row.
		return GarmentJdbc.queryLong("select POH.PURCHASEORDERNUMBER from PURCHASEORDERLINE POL join PURCHASEORDERHEADER POH "
				+ "on POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID where POL.PURCHASEORDERLINE_ID = ?", purchaseOrderLineID);
	}
}
