/*
 * Maps Supplier objects to the SUPPLIER table, without descriptions. create and store share
 * bindFields, which returns the next parameter index so create can put the id first and store can
 * put it last. A missing currency is written as SQL NULL and read back as a null currency, so the
 * absence survives a store and load. loadInfo marks the supplier as fully loaded once its row has
 * been read.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Currency;
import obvatia.bl.product.Supplier;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;

/** Persistence delegate for Supplier (SUPPLIER). */
@Repository
public final class PDSupplier extends PersistenceDelegate<Supplier>
{
	/**
	 * The shared column list puts the id first, which fixes CREATE's parameter order and LOAD's
	 * column positions.
	 */
	private static final String COLUMNS = "SUPPLIER_ID, SUPPLIERNUMBER, NAME, SUPPLIERTYPE, CURRENCY_ID, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	public PDSupplier()
	{
		CREATE = "insert into SUPPLIER (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SUPPLIER set SUPPLIERNUMBER = ?, NAME = ?, SUPPLIERTYPE = ?, CURRENCY_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, "
				+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIER_ID = ?";
		LOAD = "select " + COLUMNS + " from SUPPLIER where SUPPLIER_ID = ?";
		REMOVE = "delete from SUPPLIER where SUPPLIER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SUPPLIER where SUPPLIER_ID = ? for update";
	}

	/** The column of a supplier property, for selections on it. */
	public static String getDBColumnByPropertyName(String propertyName)
	{
		// Only the id (either spelling), supplier number, name and supplier type can be mapped;
		// any other name throws IllegalArgumentException.
		if ( "ID".equals(propertyName) || "id".equals(propertyName) )
			return "SUPPLIER.SUPPLIER_ID";
		else if ( "supplierNumber".equals(propertyName) )
			return "SUPPLIER.SUPPLIERNUMBER";
		else if ( "name".equals(propertyName) )
			return "SUPPLIER.NAME";
		else if ( "supplierType".equals(propertyName) )
			return "SUPPLIER.SUPPLIERTYPE";
		else
			throw new IllegalArgumentException("Wrong instance variable name : " + propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		return getDBColumnByPropertyName(property);
	}

	@Override
	public long create(PreparedStatement stmt, Supplier supplier, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "SUPPLIER");
		supplier.setID(id);
		stmt.setLong(1, id);
		// The fields take positions 2 to 9 after the id at 1.
		bindFields(stmt, supplier, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Supplier supplier, long sysUserID) throws Exception
	{
		// The fields take positions 1 to 8 and the returned 9 is where the id goes, matching the
		// where clause.
		int index = bindFields(stmt, supplier, sysUserID, 1);
		stmt.setLong(index, supplier.getID());
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bindFields(PreparedStatement stmt, Supplier supplier, long sysUserID, int index) throws SQLException
	{
		stmt.setInt(index++, supplier.getSupplierNumber());
		stmt.setString(index++, supplier.getName());
		stmt.setInt(index++, supplier.getSupplierType());
		// Without a currency a typed NULL is bound so the column is left empty.
		if ( supplier.getCurrency() != null )
			stmt.setLong(index++, supplier.getCurrency().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, supplier.getDateactive());
		stmt.setDate(index++, supplier.getDateinactive());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Supplier supplier) throws Exception
	{
		stmt.setLong(1, supplier.getID());
		try (ResultSet rs = stmt.executeQuery())
		{
			if ( !rs.next() )
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			supplier.setSupplierNumber(rs.getInt(2));
			supplier.setName(rs.getString(3));
			supplier.setSupplierType(rs.getInt(4));
			// getLong returns 0 for NULL, so wasNull is checked to tell a missing currency from an
			// id of 0.
			long currencyID = rs.getLong(5);
			supplier.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			supplier.setDateactive(rs.getDate(6));
			supplier.setDateinactive(rs.getDate(7));
			supplier.setSystemUserID(rs.getLong(8));
			supplier.setTimestamp(rs.getTimestamp(9));
			// Set only after all columns have been read; a missing row throws before this point.
			supplier.setFullyLoaded(true);
		}
	}
}
