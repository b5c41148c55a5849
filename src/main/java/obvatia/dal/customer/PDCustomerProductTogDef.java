package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import org.springframework.stereotype.Repository;

import obvatia.bl.billing.InvoiceLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.bl.customer.CustomerProductTogDef;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the turnover groups a customer books a product's lines on, per type of line
 * (table CUSTOMERPRODUCTTOGDEF; types 1 rental, 2 washing, 3 replacement, 4 sales, 5 wash COG).
 */
@Repository
public class PDCustomerProductTogDef extends PersistenceDelegate<CustomerProductTogDef> implements IPDCustomerProductTogDef
{
	public PDCustomerProductTogDef()
	{
		// The id comes last in CREATE and STORE, so bind() serves both.
		CREATE = "insert into CUSTOMERPRODUCTTOGDEF (CUSTOMER_ID, PRODUCT_ID, TYPE, TURNOVERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERPRODUCTTOGDEF_ID) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERPRODUCTTOGDEF set CUSTOMER_ID = ?, PRODUCT_ID = ?, TYPE = ?, TURNOVERGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPRODUCTTOGDEF_ID = ?";
		REMOVE = "delete from CUSTOMERPRODUCTTOGDEF where CUSTOMERPRODUCTTOGDEF_ID = ?";
		TABLENAME = "CUSTOMERPRODUCTTOGDEF";
		TABLENAME_ID = "CUSTOMERPRODUCTTOGDEF_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws Exception
	{
		// The id is taken before binding, since bind() writes it as the last parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERPRODUCTTOGDEF"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, CustomerProductTogDef po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setLong(i++, po.getCustomer().getID());
		stmt.setLong(i++, po.getProduct().getID());
		stmt.setInt(i++, po.getType());
		stmt.setLong(i++, po.getTurnoverGroup().getID());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	/** The type of the customer's product definitions that holds lines of the invoice line's type; 0 for other lines. */
	private static int typeOf(InvoiceLine invoiceLine)
	{
		// Maps the line type's id to a definition type: 1 gives 1 (rental), 2 gives 2 (washing) or
		// 5 (wash COG), 5 gives 4 (sales), and 7 and 8 give 3 (replacement).
		switch ( (int) invoiceLine.getInvoiceLineType().getID())
		{
			case 1:
				return 1;
			case 2:
				// Subtype 15 of line type 2 goes to type 5; every other subtype goes to type 2.
				return invoiceLine.getInvoiceLineSubType() == 15L ? 5 : 2;
			case 5:
				return 4;
			case 7:
			case 8:
				return 3;
			default:
				// A line of any other type is looked up with TYPE 0.
				return 0;
		}
	}

	/**
	 * The line's amount per processing business unit on the turnover group the customer books the
	 * product's lines of its type on; null when the customer defines none (the line's own group then counts).
	 */
	@Override
	public Map<String, Double> getCustomerProductTogForInvoiceLine(long customerID, long productID, int decimals, InvoiceLine invoiceLine) throws ServerArchipelException
	{
		// When several groups are defined, min() picks the lowest group id. With none the query
		// gives no value and -1 is passed on.
		long turnoverGroupID = PDQueries.queryLong("select min(TURNOVERGROUP_ID) from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ? and PRODUCT_ID = ? and TYPE = ?", -1,
				customerID, productID, typeOf(invoiceLine));
		return CustomerTurnoverGroupAmounts.amountsPerBU(turnoverGroupID, invoiceLine.getAmount(), invoiceLine.getAllInvoiceLineActivities(),
				invoiceLine.getProcessingBusinessUnit() == null ? -1 : invoiceLine.getProcessingBusinessUnit().getID(), decimals);
	}

	@Override
	public void deleteCustomerProductTog(long customerID, long productID, int type, long turnoverGroupID) throws ServerArchipelException
	{
		// Only the row matching all four values is deleted.
		PDQueries.update("delete from CUSTOMERPRODUCTTOGDEF where CUSTOMER_ID = ? and PRODUCT_ID = ? and TYPE = ? and TURNOVERGROUP_ID = ?", customerID, productID, type,
				turnoverGroupID);
	}
}
