/*
 * Reads and writes the rows recording what an invoice left uncharged. The shared column list
 * COLUMNS drives the insert and the load, and the update repeats the same order. bind and loadInfo
 * then walk those positions in step. create takes a new id before binding, store fails when no row
 * matched, and loadInfo fills the record by index.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Persistence of what an invoice did not charge (table NOTCHARGEDINVOICELINE): per wearer, product,
 * size and finishing method of a line type and subtype, the quantity and amount left uncharged and why.
 */
@Repository
public class PDNotChargedInvoiceLine extends PersistenceDelegate<NotChargedInvoiceLine> implements IPDNotChargedInvoiceLine
{
	/**
	 * The fourteen non-id columns live in one list used by both the insert and the load. Their
	 * order must stay in step with bind and loadInfo.
	 */
	private static final String COLUMNS = "WEAREREMPLOYMENT_LINK_ID, PRICE, AMOUNT, BILLEDQTY, INVOICELINESUBTYPE, NOCHARGEREASONTYPE, SIZEDEFINITION_LINK_ID, "
			+ "INVOICEHEADER_ID, INVOICELINETYPE_ID, PRODUCTLISTPERCUSTOMER_ID, FINISHINGMETHOD_ID, PRODUCT_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDNotChargedInvoiceLine()
	{
		// Fifteen placeholders: the fourteen columns plus the id appended last.
		CREATE = "insert into NOTCHARGEDINVOICELINE (" + COLUMNS + ", NOTCHARGEDINVOICELINE_ID) values (" + getParams(15) + ")";
		LOAD = "select NOTCHARGEDINVOICELINE_ID, " + COLUMNS + " from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ?";
		// The set list repeats COLUMNS in the same order, so bind's positions fit this statement
		// too.
		STORE = "update NOTCHARGEDINVOICELINE set WEAREREMPLOYMENT_LINK_ID = ?, PRICE = ?, AMOUNT = ?, BILLEDQTY = ?, INVOICELINESUBTYPE = ?, NOCHARGEREASONTYPE = ?, "
				+ "SIZEDEFINITION_LINK_ID = ?, INVOICEHEADER_ID = ?, INVOICELINETYPE_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCT_LINK_ID = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where NOTCHARGEDINVOICELINE_ID = ?";
		REMOVE = "delete from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ? for update";
		TABLENAME = "NOTCHARGEDINVOICELINE";
		TABLENAME_ID = "NOTCHARGEDINVOICELINE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, NotChargedInvoiceLine po, long sysUserID) throws Exception
	{
		// The id is set first because bind writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "NOTCHARGEDINVOICELINE"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, NotChargedInvoiceLine po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means the id is not stored, and the error carries NO_DATA_FOUND as its
		// vendor code.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, NotChargedInvoiceLine po, long sysUserID) throws SQLException
	{
		// Positions 1 to 14 follow COLUMNS, ending with the user and the current time. Position 15
		// is the id, serving as the insert's id column or the update's where.
		int i = 1;
		stmt.setLong(i++, po.getWearerEmploymentLinkID());
		stmt.setDouble(i++, po.getPrice());
		stmt.setDouble(i++, po.getAmount());
		stmt.setInt(i++, po.getBilledQty());
		stmt.setLong(i++, po.getInvoiceLineSubType());
		stmt.setInt(i++, po.getNoChargeReasonType());
		stmt.setLong(i++, po.getSizeDefinitionLinkID());
		stmt.setLong(i++, po.getInvoiceHeaderID());
		stmt.setLong(i++, po.getInvoiceLineTypeID());
		stmt.setLong(i++, po.getProductListPerCustomerID());
		stmt.setLong(i++, po.getFinishingMethodID());
		stmt.setLong(i++, po.getProductLinkID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NotChargedInvoiceLine po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reading starts at column 2 because the load selects the id first and the record
			// already holds it. getLong and getInt give 0 for a NULL column.
			int i = 2;
			po.setWearerEmploymentLinkID(rs.getLong(i++));
			po.setPrice(rs.getDouble(i++));
			po.setAmount(rs.getDouble(i++));
			po.setBilledQty(rs.getInt(i++));
			po.setInvoiceLineSubType(rs.getLong(i++));
			po.setNoChargeReasonType(rs.getInt(i++));
			po.setSizeDefinitionLinkID(rs.getLong(i++));
			po.setInvoiceHeaderID(rs.getLong(i++));
			po.setInvoiceLineTypeID(rs.getLong(i++));
			po.setProductListPerCustomerID(rs.getLong(i++));
			po.setFinishingMethodID(rs.getLong(i++));
			po.setProductLinkID(rs.getLong(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}
}
