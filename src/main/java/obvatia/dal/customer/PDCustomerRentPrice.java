/*
 * Maps rows of CUSTOMERRENTPRICE to CustomerRentPrice objects. A row holds the product line as an
 * id-only ProductListPerCustomer, plus changes per week, type of rent, coefficient, start date and
 * price. bind fills the eight columns shared by the insert and the update and returns the next
 * index. From that index create adds the creation user, creation time and id, while store adds
 * only the id. copyCustomerRentPrice duplicates one product line's rows into another in a single
 * insert-select.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the rent prices of a customer's product line by start date (table CUSTOMERRENTPRICE). */
@Repository
public class PDCustomerRentPrice extends PersistenceDelegate<CustomerRentPrice> implements IPDCustomerRentPrice
{
	public PDCustomerRentPrice()
	{
		// There are eleven columns: the eight bind fills, then CREATIONUSER_ID, CREATIONTIMESTAMP
		// and the id, which only create binds.
		CREATE = "insert into CUSTOMERRENTPRICE (PRODUCTLISTPERCUSTOMER_ID, CHANGESPERWEEK, TYPEOFRENT, COEFFICIENT, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "CREATIONUSER_ID, CREATIONTIMESTAMP, CUSTOMERRENTPRICE_ID) values (" + getParams(11) + ")";
		// The creation columns are not selected, so loadInfo leaves them off the object.
		LOAD = "select CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, CHANGESPERWEEK, TYPEOFRENT, COEFFICIENT, STARTDATE, PRICE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?";
		STORE = "update CUSTOMERRENTPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, CHANGESPERWEEK = ?, TYPEOFRENT = ?, COEFFICIENT = ?, STARTDATE = ?, PRICE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERRENTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRENTPRICE where CUSTOMERRENTPRICE_ID = ? for update";
		TABLENAME = "CUSTOMERRENTPRICE";
		TABLENAME_ID = "CUSTOMERRENTPRICE_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRentPrice po, long sysUserID) throws Exception
	{
		// bind returns 9, so the creation user goes to 9, the creation time to 10 and the id to
		// 11, matching CREATE's column list. TIMESTAMP and CREATIONTIMESTAMP come from two
		// separate clock reads and can differ slightly.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERRENTPRICE"));
		int i = bind(stmt, po, sysUserID);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRentPrice po, long sysUserID) throws Exception
	{
		int i = bind(stmt, po, sysUserID);
		// bind also returns 9 here, and the id fills the where clause. STORE has no creation
		// columns, so an update keeps the original creator.
		stmt.setLong(i, po.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/** Binds the row's fields; returns the next parameter index. */
	private static int bind(PreparedStatement stmt, CustomerRentPrice po, long sysUserID) throws SQLException
	{
		int i = 1;
		// A price without a product line is written with a NULL foreign key instead of calling
		// getID on null.
		if ( po.getProductListPerCustomer() == null )
			stmt.setNull(i++, Types.NUMERIC);
		else
			stmt.setLong(i++, po.getProductListPerCustomer().getID());
		stmt.setInt(i++, po.getChangesPerWeek());
		stmt.setInt(i++, po.getTypeOfRent());
		stmt.setDouble(i++, po.getCoefficient());
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getPrice());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		// Returns 9, one past the timestamp, and the callers continue binding from there.
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRentPrice po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int i = 1;
			po.setID(rs.getLong(i++));
			// wasNull is checked right after getLong because getLong gives 0 for SQL NULL.
			long plpcID = rs.getLong(i++);
			po.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
			po.setChangesPerWeek(rs.getInt(i++));
			po.setTypeOfRent(rs.getInt(i++));
			po.setCoefficient(rs.getDouble(i++));
			po.setStartDate(rs.getDate(i++));
			po.setPrice(rs.getDouble(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** Copies all the rent prices of one product line to another (new ids, all price columns kept). */
	@Override
	public void copyCustomerRentPrice(long fromPLPCID, long toPLPCID) throws ServerArchipelException
	{
		// The copy also carries MAXINVENTORY, INVOICEFREQUENCYNUMBER and RATIFICATIONSTARTDATE,
		// which create, store and loadInfo never touch. Each new id comes from
		// SEQ_CUSTOMERRENTPRICE.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("insert into CUSTOMERRENTPRICE (CUSTOMERRENTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, "
				+ "CHANGESPERWEEK, MAXINVENTORY, TYPEOFRENT, INVOICEFREQUENCYNUMBER, COEFFICIENT, STARTDATE, PRICE, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "CREATIONUSER_ID, CREATIONTIMESTAMP) select SEQ_CUSTOMERRENTPRICE.nextval, ?, CHANGESPERWEEK, MAXINVENTORY, TYPEOFRENT, INVOICEFREQUENCYNUMBER, "
				+ "COEFFICIENT, STARTDATE, PRICE, RATIFICATIONSTARTDATE, ?, ?, ?, ? from CUSTOMERRENTPRICE where PRODUCTLISTPERCUSTOMER_ID = ?"))
		{
			// The caller becomes both the changing user and the creation user, and one timestamp
			// is used for both times.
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
			ExceptionHandlerServer.handle(e);
		}
	}
}
