/*
 * Maps EmblemHistory objects to EMBLEMHISTORY rows and marks them as invoiced. Insert and update
 * share one bind routine because both statements put EMBLEMHISTORY_ID last, after the eight data
 * columns. loadInfo and the invoice query share read, which starts at the id column that SELECT
 * puts first. Lines not yet invoiced are found per customer, business unit and date, then stamped
 * with an invoice header one row at a time through ORSSql.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.EmblemHistory;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.ors.ORSSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The emblems put on garments, to charge (EMBLEMHISTORY): per customer, invoicing business unit
 * and emblem date; INVOICEHEADER_ID is set once invoiced.
 */
@Repository
public class PDEmblemHistory extends PersistenceDelegate<EmblemHistory> implements IPDEmblemHistory
{
	private static final String FIELDS = "PRODUCT_ID, SIZEDEFINITION_ID, EMBLEMTEMPLATE_ID, WEAREREMPLOYMENT_ID, QUANTITY, PRICE, SYSTEMUSER_ID, TIMESTAMP";
	private static final String SELECT = "select EMBLEMHISTORY_ID, " + FIELDS + " from EMBLEMHISTORY ";

	public PDEmblemHistory()
	{
		// The id comes after the eight fields, 9 placeholders in all, in the same order that bind
		// writes for STORE.
		CREATE = "insert into EMBLEMHISTORY (" + FIELDS + ", EMBLEMHISTORY_ID) values (" + getParams(9) + ")";
		LOAD = SELECT + "where EMBLEMHISTORY_ID = ?";
		STORE = "update EMBLEMHISTORY set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, EMBLEMTEMPLATE_ID = ?, WEAREREMPLOYMENT_ID = ?, QUANTITY = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMHISTORY_ID = ?";
		REMOVE = "delete from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMBLEMHISTORY where EMBLEMHISTORY_ID = ? for update";
		TABLENAME = "EMBLEMHISTORY";
		TABLENAME_ID = "EMBLEMHISTORY_ID";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemHistory history, long sysUserID) throws Exception
	{
		// The id is set on the object before bind, because bind writes it as the last parameter.
		history.setID(getTableNextID(Transaction.getConnection(), "EMBLEMHISTORY"));
		bind(stmt, history, sysUserID);
		stmt.executeUpdate();
		return history.getID();
	}

	@Override
	public void store(PreparedStatement stmt, EmblemHistory history, long sysUserID) throws Exception
	{
		bind(stmt, history, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void setID(PreparedStatement stmt, int i, PersistentObject po) throws SQLException
	{
		// A present object's id is written as it is, even 0 or negative; only a null object gives
		// NULL.
		if ( po != null )
			stmt.setLong(i, po.getID());
		else
			stmt.setNull(i, Types.NUMERIC);
	}

	private static void bind(PreparedStatement stmt, EmblemHistory history, long sysUserID) throws SQLException
	{
		int i = 1;
		setID(stmt, i++, history.getProduct());
		setID(stmt, i++, history.getSizeDefinition());
		setID(stmt, i++, history.getEmblemTemplate());
		setID(stmt, i++, history.getWearerEmployment());
		stmt.setInt(i++, history.getQuantity());
		stmt.setDouble(i++, history.getPrice());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Parameter 9 is the id: the insert's last column and the update's where clause.
		stmt.setLong(i, history.getID());
	}

	/** The id in the column, or -1 when it is null. */
	private static long id(ResultSet rs, int i) throws SQLException
	{
		long id = rs.getLong(i);
		// wasNull tells NULL from a stored 0: NULL gives -1 and so a null reference in read, while
		// 0 becomes an object with id 0.
		return rs.wasNull() ? -1 : id;
	}

	private static EmblemHistory read(ResultSet rs, EmblemHistory history) throws SQLException
	{
		int i = 1;
		// Column 1 is the id, because LOAD and the invoice query both use SELECT.
		history.setID(rs.getLong(i++));
		long id = id(rs, i++);
		history.setProduct(id < 0 ? null : new Product(id));
		id = id(rs, i++);
		history.setSizeDefinition(id < 0 ? null : new SizeDefinition(id));
		id = id(rs, i++);
		history.setEmblemTemplate(id < 0 ? null : new EmblemTemplate(id));
		id = id(rs, i++);
		history.setWearerEmployment(id < 0 ? null : new WearerEmployment(id));
		history.setQuantity(rs.getInt(i++));
		history.setPrice(rs.getDouble(i++));
		history.setSystemUserID(rs.getLong(i++));
		history.setTimestamp(rs.getTimestamp(i));
		return history;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemHistory history) throws Exception
	{
		stmt.setLong(1, history.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			read(rs, history);
		}
	}

	@Override
	public ArrayList<EmblemHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date date) throws ServerArchipelException
	{
		// trunc compares the emblem's day, so with a date of the 10th an emblem at 15:30 on the
		// 10th is included. INVOICEHEADER_ID null or 0 both count as not invoiced, and rows come
		// oldest first.
		return ORSSql.query(SELECT + "where CUSTOMER_ID = ? and INVOICEDBUSINESSUNIT_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0 and trunc(EMBLEMDATE) <= ? "
				+ "order by EMBLEMDATE, EMBLEMHISTORY_ID", rs -> read(rs, new EmblemHistory()), customer.getID(), businessUnit.getID(), date);
	}

	@Override
	public void setLinesToInvoiced(List<EmblemHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if ( lines == null )
			return;
		// One update per line; invoiceHeader must not be null when there is a line.
		for ( EmblemHistory line : lines )
			ORSSql.update("update EMBLEMHISTORY set INVOICEHEADER_ID = ? where EMBLEMHISTORY_ID = ?", invoiceHeader.getID(), line.getID());
	}

	/** The emblem records of the garment sales history rows of the invoiced sales order lines. */
	@Override
	public void setLinesToInvoicedForSalesOrder(List<DTOGarmentSalesHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if ( lines == null )
			return;
		// Rows that are already invoiced keep their header, while every row of the sales history
		// id not yet invoiced is set.
		for ( DTOGarmentSalesHistory line : lines )
			ORSSql.update("update EMBLEMHISTORY set INVOICEHEADER_ID = ? where GARMENTSALESHISTORY_ID = ? and nvl(INVOICEHEADER_ID, 0) = 0", invoiceHeader.getID(),
					line.getID());
	}
}
