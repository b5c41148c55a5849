/*
 * Maps wash price rows of CUSTOMERWASHPRICE to CustomerWashPrice objects for the persistence base
 * class, using the SQL set in the constructor. create and store both bind the shared leading
 * columns through bind, which returns the next free parameter index. create then adds the creation
 * user, the creation time and the new id, while store adds only the id for its where clause.
 * loadInfo fills an object back by column position, and copyCustomerWashPrice duplicates a product
 * line's prices in one insert-select.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the wash prices of a customer's product line by price type and start date (table CUSTOMERWASHPRICE). */
@Repository
public class PDCustomerWashPrice extends PersistenceDelegate<CustomerWashPrice> implements IPDCustomerWashPrice
{
	public PDCustomerWashPrice()
	{
		// The column order must match the binding order: bind fills parameters one to six, and
		// create fills the creation columns and the id as parameters seven to nine.
		CREATE = "insert into CUSTOMERWASHPRICE (PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "CREATIONUSER_ID, CREATIONTIMESTAMP, CUSTOMERWASHPRICE_ID) values (" + getParams(9) + ")";
		LOAD = "select CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICETYPE, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?";
		STORE = "update CUSTOMERWASHPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, PRICETYPE = ?, STARTDATE = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWASHPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHPRICE where CUSTOMERWASHPRICE_ID = ? for update";
		TABLENAME = "CUSTOMERWASHPRICE";
		TABLENAME_ID = "CUSTOMERWASHPRICE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashPrice po, long sysUserID) throws Exception
	{
		// The id is taken from the table's id generator before binding, so the object carries it
		// both for the insert and as the return value.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERWASHPRICE"));
		int i = bind(stmt, po, sysUserID);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashPrice po, long sysUserID) throws Exception
	{
		int i = bind(stmt, po, sysUserID);
		stmt.setLong(i, po.getID());
		// Zero updated rows means no row has this id, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the row's fields; returns the next parameter index. */
	private static int bind(PreparedStatement stmt, CustomerWashPrice po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A missing product line is written as a numeric SQL null instead of failing on getID.
		if ( po.getProductListPerCustomer() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductListPerCustomer().getID());
		stmt.setInt(i++, po.getPriceType());
		// The start date is narrowed to a java.sql.Date for the DATE column, and a null start date
		// binds SQL null.
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getPrice());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			po.setID(rs.getLong(i++));
			// getLong returns 0 for a null column, so wasNull must be read right after it to tell
			// an absent product line from id 0.
			long plpcID = rs.getLong(i++);
			po.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
			po.setPriceType(rs.getInt(i++));
			po.setStartDate(rs.getDate(i++));
			po.setPrice(rs.getDouble(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** Copies all the wash prices of one product line to another (new ids, all price columns kept). */
	@Override
	public void copyCustomerWashPrice(long fromPLPCID, long toPLPCID) throws ServerArchipelException
	{
		// The insert-select also copies VOLUME and RATIFICATIONSTARTDATE, which LOAD and STORE do
		// not handle, and it takes each new id from SEQ_CUSTOMERWASHPRICE. For example, three
		// prices on the source line insert three rows for toPLPCID, each stamped with the same
		// user and time as both its last and its creation values.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into CUSTOMERWASHPRICE (CUSTOMERWASHPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, "
				+ "PRICETYPE, VOLUME, STARTDATE, PRICE, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP, CREATIONUSER_ID, CREATIONTIMESTAMP) "
				+ "select SEQ_CUSTOMERWASHPRICE.nextval, ?, PRICETYPE, VOLUME, STARTDATE, PRICE, RATIFICATIONSTARTDATE, ?, ?, ?, ? "
				+ "from CUSTOMERWASHPRICE where PRODUCTLISTPERCUSTOMER_ID = ?"))
		{
			long sysUserID = getSysUserID();
			Timestamp now = new Timestamp(System.currentTimeMillis());
			stmt.setLong(1, toPLPCID);
			stmt.setLong(2, sysUserID);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, sysUserID);
			stmt.setTimestamp(5, now);
			stmt.setLong(6, fromPLPCID);
			stmt.executeUpdate();
		}
		catch ( SQLException e)
		{
			// SQL errors go to the shared handler instead of propagating as SQLException.
			ExceptionHandlerServer.handle(e);
		}
	}
}
