/*
 * Maps rows of CUSTOMERWASHDISCOUNT to CustomerWashDiscount objects. The product line is held on
 * the object as a ProductListPerCustomer built from its id alone. create and store share one bind
 * whose order fits both the insert and the update, and loadInfo reads a row back.
 * copyCustomerWashDiscount duplicates a product line's rows in one insert-select.
 * storeAllCustomerWashDiscounts walks a list of edited lines and writes each as its flag says.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the wash discounts of a customer's product line by start date (table CUSTOMERWASHDISCOUNT). */
@Repository
public class PDCustomerWashDiscount extends PersistenceDelegate<CustomerWashDiscount> implements IPDCustomerWashDiscount
{
	public PDCustomerWashDiscount()
	{
		CREATE = "insert into CUSTOMERWASHDISCOUNT (PRODUCTLISTPERCUSTOMER_ID, STARTDATE, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERWASHDISCOUNT_ID) values (" + getParams(6) + ")";
		LOAD = "select CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, STARTDATE, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?";
		STORE = "update CUSTOMERWASHDISCOUNT set PRODUCTLISTPERCUSTOMER_ID = ?, STARTDATE = ?, DISCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWASHDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?";
		// Reads the row's last user and timestamp, and the for update clause locks the row until
		// the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ? for update";
		TABLENAME = "CUSTOMERWASHDISCOUNT";
		TABLENAME_ID = "CUSTOMERWASHDISCOUNT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashDiscount po, long sysUserID) throws Exception
	{
		// The id is taken and set before binding, since bind writes it last and it is also the
		// result.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERWASHDISCOUNT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashDiscount po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// An update that touches no row means no row is stored under this id, and it is reported
		// as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, CustomerWashDiscount po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A discount without a product line is written with a NULL foreign key instead of calling
		// getID on null.
		if ( po.getProductListPerCustomer() == null )
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductListPerCustomer().getID());
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getDiscount());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// The id is parameter 6, which is the insert's last column and the update's where value.
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashDiscount po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setID(rs.getLong(1));
			// wasNull is checked right after getLong because getLong gives 0 for SQL NULL. The
			// NULL comes back as a null product line, matching what bind writes.
			long plpcID = rs.getLong(2);
			po.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
			po.setStartDate(rs.getDate(3));
			po.setDiscount(rs.getDouble(4));
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		}
	}

	/** Copies all the discounts of one product line to another (new ids, same start dates and discounts). */
	@Override
	public void copyCustomerWashDiscount(long fromPLPCID, long toPLPCID) throws ServerArchipelException
	{
		// Each copied row gets its id from SEQ_CUSTOMERWASHDISCOUNT. The user and time are
		// replaced by the caller's id and the current time, and a source line with no rows inserts
		// nothing.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into CUSTOMERWASHDISCOUNT (CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, "
				+ "STARTDATE, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP) select SEQ_CUSTOMERWASHDISCOUNT.nextval, ?, STARTDATE, DISCOUNT, ?, ? "
				+ "from CUSTOMERWASHDISCOUNT where PRODUCTLISTPERCUSTOMER_ID = ?"))
		{
			stmt.setLong(1, toPLPCID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, fromPLPCID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/** Stores the discount lines as their db flag says: 'I' created, 'U' stored, 'D' removed; others left as they are. */
	@Override
	public void storeAllCustomerWashDiscounts(List lines) throws ServerArchipelException
	{
		if ( lines == null )
			return;
		// Lines are handled in list order. Every element must be a CustomerWashDiscount, or the
		// cast throws ClassCastException.
		for ( Object line : lines)
		{
			CustomerWashDiscount po = (CustomerWashDiscount) line;
			switch ( po.getDbFlag())
			{
				case 'I':
					create(po);
					// Setting 'X' after a create or store makes a second pass over the same list
					// fall into the default case and skip the line.
					po.setDbFlag('X');
					break;
				case 'U':
					store(po);
					po.setDbFlag('X');
					break;
				case 'D':
					// A removed line keeps its 'D' flag, so passing the list again would remove
					// the same id again.
					remove(po.getID());
					break;
				default:
					break;
			}
		}
	}
}
