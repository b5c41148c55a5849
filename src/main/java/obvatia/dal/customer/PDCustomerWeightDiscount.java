/*
 * Reads and writes CUSTOMERWEIGHTDISCOUNT rows for CustomerWeightDiscount objects through the
 * persistence base class, using the SQL set in the constructor. CREATE and STORE both end with the
 * row id, so one bind method fills all six parameters for either statement.
 * storeAllCustomerWeightDiscounts walks an edited discount list and creates, updates or removes a
 * row according to each line's flag.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.CustomerWeightDiscount;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** Persistence of the weight discounts of a customer's weighing category by start date (table CUSTOMERWEIGHTDISCOUNT). */
@Repository
public class PDCustomerWeightDiscount extends PersistenceDelegate<CustomerWeightDiscount> implements IPDCustomerWeightDiscount
{
	public PDCustomerWeightDiscount()
	{
		CREATE = "insert into CUSTOMERWEIGHTDISCOUNT (WEIGHINGCATEGPERCUSTOMER_ID, STARTDATE, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP, CUSTOMERWEIGHTDISCOUNT_ID) values (" + getParams(6) + ")";
		LOAD = "select CUSTOMERWEIGHTDISCOUNT_ID, WEIGHINGCATEGPERCUSTOMER_ID, STARTDATE, DISCOUNT, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		STORE = "update CUSTOMERWEIGHTDISCOUNT set WEIGHINGCATEGPERCUSTOMER_ID = ?, STARTDATE = ?, DISCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTDISCOUNT where CUSTOMERWEIGHTDISCOUNT_ID = ? for update";
		TABLENAME = "CUSTOMERWEIGHTDISCOUNT";
		TABLENAME_ID = "CUSTOMERWEIGHTDISCOUNT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWeightDiscount po, long sysUserID) throws Exception
	{
		// The id is set on the object before bind runs, because bind reads it for the sixth
		// parameter.
		po.setID(getTableNextID(Transaction.getConnection(), "CUSTOMERWEIGHTDISCOUNT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWeightDiscount po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row means the id is unknown, which is reported as NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Fills parameters one to six in the column order of both CREATE and STORE. The id goes last
	 * because both statements expect it in that position.
	 */
	private static void bind(PreparedStatement stmt, CustomerWeightDiscount po, long sysUserID) throws SQLException
	{
		int i = 1;
		if ( po.getWeighingCategoryPerCustomer() == null )
			stmt.setNull(i++, java.sql.Types.NUMERIC);
		else
			stmt.setLong(i++, po.getWeighingCategoryPerCustomer().getID());
		stmt.setDate(i++, po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()));
		stmt.setDouble(i++, po.getDiscount());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWeightDiscount po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			po.setID(rs.getLong(1));
			// getLong gives 0 for a null column, so wasNull decides whether the weighing category
			// is absent.
			long wcpcID = rs.getLong(2);
			po.setWeighingCategoryPerCustomer(rs.wasNull() ? null : new WeighingCategoryPerCustomer(wcpcID));
			po.setStartDate(rs.getDate(3));
			po.setDiscount(rs.getDouble(4));
			po.setSystemUserID(rs.getLong(5));
			po.setTimestamp(rs.getTimestamp(6));
		}
	}

	/**
	 * Stores the discount lines as their db flag says: 'I' created (a CustomerWeightDiscount of its
	 * weighing category), 'U' its start date and discount stored, 'D' removed; others left as they are.
	 */
	@Override
	public void storeAllCustomerWeightDiscounts(List lines) throws ServerArchipelException
	{
		// A null list stores nothing.
		if ( lines == null )
			return;
		for ( Object line : lines)
		{
			GenericDiscount po = (GenericDiscount) line;
			switch ( po.getDbFlag())
			{
				// Lines flagged 'I' must be CustomerWeightDiscount instances; any other
				// GenericDiscount here fails with a ClassCastException.
				case 'I':
					create((CustomerWeightDiscount) po);
					po.setDbFlag('X');
					break;
				case 'U':
					// The update writes only the start date, the discount and the audit columns,
					// and leaves the weighing category as stored. If zero rows are updated,
					// NO_DATA_FOUND is passed to ExceptionHandlerServer.handle before the flag is
					// reset.
					if ( PDQueries.update("update CUSTOMERWEIGHTDISCOUNT set STARTDATE = ?, DISCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWEIGHTDISCOUNT_ID = ?",
							po.getStartDate() == null ? null : new Date(po.getStartDate().getTime()), po.getDiscount(), getSysUserID(),
							new Timestamp(System.currentTimeMillis()), po.getID()) == 0 )
						ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
					po.setDbFlag('X');
					break;
				// Removal goes through the base class by id, and the line's flag is left as 'D'.
				case 'D':
					remove(po.getID());
					break;
				// 'X' and any other flag mean there is nothing to write.
				default:
					break;
			}
		}
	}
}
