/*
 * Persists the standard stock room location of a product, either for general use or tied to a
 * customer and marked as customer-owned or not. create, store and loadInfo run the base delegate's
 * SQL through fixed parameter positions. getDBColumnByProperty maps criteria properties to SQL
 * expressions for queries the base class builds, and one count query tests for a customer-owned
 * standard location.
 */
package obvatia.dal.garment;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The standard stock room locations of products (STANDARDLOCATIONPERPRODUCT), general (no customer,
 * CUSTOMEROWNED N) or for a customer's related or owned garments.
 */
@Repository
public class PDStandardLocationPerProduct extends PersistenceDelegate<StandardLocationPerProduct> implements IPDStandardLocationPerProduct
{
	public PDStandardLocationPerProduct()
	{
		// The id is the last parameter in both CREATE and STORE, so bind's positions 1 to 7 serve
		// both.
		CREATE = "insert into STANDARDLOCATIONPERPRODUCT (STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED, STANDARDLOCATIONPERPRODUCT_ID) values (" + getParams(7) + ")";
		LOAD = "select STANDARDLOCATIONPERPRODUCT_ID, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ?";
		STORE = "update STANDARDLOCATIONPERPRODUCT set STOCKROOMLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, PRODUCT_ID = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ? where STANDARDLOCATIONPERPRODUCT_ID = ?";
		REMOVE = "delete from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ? for update";
		TABLENAME = "STANDARDLOCATIONPERPRODUCT";
		TABLENAME_ID = "STANDARDLOCATIONPERPRODUCT_ID";
	}

	@Override
	public long create(PreparedStatement stmt, StandardLocationPerProduct po, long sysUserID) throws Exception
	{
		// The next table id is set before bind, which writes it into parameter 7.
		po.setID(getTableNextID(Transaction.getConnection(), "STANDARDLOCATIONPERPRODUCT"));
		bind(stmt, po, sysUserID);
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StandardLocationPerProduct po, long sysUserID) throws Exception
	{
		bind(stmt, po, sysUserID);
		// No updated row raises an SQLException with vendor code NO_DATA_FOUND.
		if ( stmt.executeUpdate() == 0 )
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static void bind(PreparedStatement stmt, StandardLocationPerProduct po, long sysUserID) throws SQLException
	{
		// The location, product and customer are each bound as NULL when missing or when their id
		// is 0 or less. customerOwned is written as Y or N.
		if ( po.getStockRoomLocation() != null && po.getStockRoomLocation().getID() > 0 )
			stmt.setLong(1, po.getStockRoomLocation().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		if ( po.getProduct() != null && po.getProduct().getID() > 0 )
			stmt.setLong(4, po.getProduct().getID());
		else
			stmt.setNull(4, Types.NUMERIC);
		if ( po.getCustomer() != null && po.getCustomer().getID() > 0 )
			stmt.setLong(5, po.getCustomer().getID());
		else
			stmt.setNull(5, Types.NUMERIC);
		stmt.setString(6, po.isCustomerOwned() ? "Y" : "N");
		stmt.setLong(7, po.getID());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StandardLocationPerProduct po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			po.setID(rs.getLong(1));
			long id = rs.getLong(2);
			// Ids of 0 or less, including NULL read as 0, give a null reference.
			po.setStockRoomLocation(id > 0 ? new StockRoomLocation(id) : null);
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
			long productID = rs.getLong(5);
			po.setProduct(productID > 0 ? new Product(productID) : null);
			long customerID = rs.getLong(6);
			po.setCustomer(customerID > 0 ? new Customer(customerID) : null);
			// Only Y counts as customer-owned; N or NULL read as false.
			po.setCustomerOwned("Y".equals(rs.getString(7)));
		}
	}

	/** Columns of the criteria getCollection takes: stockRoom (of the location), customer (0 for none), product, customerOwned (Y/N). */
	@Override
	public String getDBColumnByProperty(String property)
	{
		if ( "stockRoom".equalsIgnoreCase(property) )
			return "(select SRL.STOCKROOM_ID from STOCKROOMLOCATION SRL where SRL.STOCKROOMLOCATION_ID = STANDARDLOCATIONPERPRODUCT.STOCKROOMLOCATION_ID)";
		if ( "customer".equalsIgnoreCase(property) )
			return "nvl(CUSTOMER_ID, 0)";
		if ( "product".equalsIgnoreCase(property) )
			return "PRODUCT_ID";
		if ( "customerOwned".equalsIgnoreCase(property) )
			return "nvl(CUSTOMEROWNED, 'N')";
		return super.getDBColumnByProperty(property);
	}

	/** Whether the location is a standard location of the product for garments the customer owns. */
	@Override
	public boolean isProductFromCustomerOwnedLocation(long stockRoomLocationID, long productID, long customerID) throws ServerArchipelException
	{
		// A row counts only when all three ids match and CUSTOMEROWNED is Y; general rows with a
		// NULL customer never match.
		return GarmentJdbc.queryLong("select count(*) from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ? and PRODUCT_ID = ? and CUSTOMER_ID = ? "
				+ "and CUSTOMEROWNED = 'Y'", stockRoomLocationID, productID, customerID) > 0;
	}
}
