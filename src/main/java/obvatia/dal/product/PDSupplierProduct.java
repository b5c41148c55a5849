/*
 * Maps SupplierProduct objects, the supplier's code for a product, to the SUPPLIERPRODUCT table.
 * create and store share one binder because both statements bind code, user, timestamp and then
 * the id. getSupplierProductForWeb finds the product's lowest-id supplier product and loads it
 * through the inherited loadInfo.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.SupplierProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The products as suppliers deliver them (SUPPLIERPRODUCT): the supplier's code of a product. */
@Repository
public class PDSupplierProduct extends PersistenceDelegate<SupplierProduct> implements IPDSupplierProduct
{
	/**
	 * The shared column list omits the id; CREATE appends it last, so inserts and updates both
	 * take it in fourth place.
	 */
	private static final String COLUMNS = "SUPPLIERPRODUCTCODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDSupplierProduct()
	{
		CREATE = "insert into SUPPLIERPRODUCT (" + COLUMNS + ", SUPPLIERPRODUCT_ID) values (" + getParams(4) + ")";
		LOAD = "select " + COLUMNS + " from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ?";
		STORE = "update SUPPLIERPRODUCT set SUPPLIERPRODUCTCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERPRODUCT_ID = ?";
		REMOVE = "delete from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SUPPLIERPRODUCT where SUPPLIERPRODUCT_ID = ? for update";
		TABLENAME = "SUPPLIERPRODUCT";
		TABLENAME_ID = "SUPPLIERPRODUCT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws Exception
	{
		// The id is set before bind, because bind reads it from the object for position 4.
		po.setID(getTableNextID(Transaction.getConnection(), "SUPPLIERPRODUCT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// Zero updated rows means the id does not exist and is reported as no-data-found.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds code, user, the current time and the id in positions 1 to 4, which suits both CREATE
	 * and STORE.
	 */
	private static void bind(PreparedStatement stmt, SupplierProduct po, long sysUserID) throws SQLException
	{
		int i = 1;
		stmt.setString(i++, po.getSupplierProductCode());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SupplierProduct po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			// LOAD selects no id column, so the code is column 1.
			int i = 1;
			po.setSupplierProductCode(rs.getString(i++));
			po.setSystemUserID(rs.getLong(i++));
			po.setTimestamp(rs.getTimestamp(i));
		}
	}

	/** The first supplier product of the product, as the web shows its supplier code; null when it has none. */
	@Override
	public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException
	{
		// Ordering by id makes the lowest-id supplier product the one returned when the product
		// has several.
		long id = GarmentJdbc.queryLong("select SUPPLIERPRODUCT_ID from SUPPLIERPRODUCT where PRODUCT_ID = ? order by SUPPLIERPRODUCT_ID", productID);
		// A negative id is taken as no supplier product for the product.
		if ( id < 0 )
			return null;
		SupplierProduct supplierProduct = new SupplierProduct(id);
		loadInfo(supplierProduct);
		return supplierProduct;
	}
}
