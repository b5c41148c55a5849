/*
 * Persists the unique item service type of a product in PRODUCTUNIQUEITEMSERVICE, one row per
 * product, with the product id serving both as the object's id and as the row key. The constructor
 * fills the base class's statements, and create, store and loadInfo bind their values in the order
 * those statements list. loadAllUniqueItemServiceForRA reads the services of the given products in
 * one query, limited to products that any of the given customers has in an active product line on
 * the date.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

import obvatia.bl.product.ProductUniqueItemService;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/** The unique item service of a product (PRODUCTUNIQUEITEMSERVICE), keyed by the product id. */
@Repository
public class PDProductUniqueItemService extends PersistenceDelegate<ProductUniqueItemService> implements IPDProductUniqueItemService
{
	public PDProductUniqueItemService()
	{
		// No id is drawn: create writes the id the object already carries.
		CREATE = "insert into PRODUCTUNIQUEITEMSERVICE (PRODUCT_ID, TYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		LOAD = "select TYPE, SYSTEMUSER_ID, TIMESTAMP from PRODUCTUNIQUEITEMSERVICE where PRODUCT_ID = ?";
		STORE = "update PRODUCTUNIQUEITEMSERVICE set TYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ?";
		REMOVE = "delete from PRODUCTUNIQUEITEMSERVICE where PRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTUNIQUEITEMSERVICE where PRODUCT_ID = ? for update";
	}

	/** The object's id is its product's id. */
	@Override
	public long create(PreparedStatement stmt, ProductUniqueItemService po, long sysUserID) throws Exception
	{
		stmt.setLong(1, po.getID());
		stmt.setInt(2, po.getType());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ProductUniqueItemService po, long sysUserID) throws Exception
	{
		stmt.setInt(1, po.getType());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, po.getID());
		// An update that matches no row raises NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductUniqueItemService po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// The columns are read from the result set that reload returns, and the try closes it.
		try (ResultSet rs = reload(stmt, po))
		{
			po.setType(rs.getInt(1));
			po.setSystemUserID(rs.getLong(2));
			po.setTimestamp(rs.getTimestamp(3));
		}
	}

	/** The services of the products that the customers have in an active product line on the date. */
	@Override
	public List<ProductUniqueItemService> loadAllUniqueItemServiceForRA(List<Long> productIDs, List<Long> customerIDs, Date minRouteDate, long routeControlID)
			throws ServerArchipelException
	{
		// An empty or null product or customer list gives an empty list without running a query.
		if (productIDs == null || productIDs.isEmpty() || customerIDs == null || customerIDs.isEmpty())
			return new ArrayList<>();
		// A line counts when it starts on or before minRouteDate and has no end or ends after it,
		// so the date is bound twice; each product appears once, in id order, carrying only its id
		// and type.
		return GarmentJdbc.queryList("select PUIS.PRODUCT_ID, PUIS.TYPE from PRODUCTUNIQUEITEMSERVICE PUIS where PUIS.PRODUCT_ID in (" + ids(productIDs) + ")"
				+ " and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCT_ID = PUIS.PRODUCT_ID and PLPC.CUSTOMER_ID in (" + ids(customerIDs) + ")"
				+ " and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?)) order by PUIS.PRODUCT_ID", rs -> {
					ProductUniqueItemService service = new ProductUniqueItemService(rs.getLong(1));
					service.setType(rs.getInt(2));
					return service;
				}, minRouteDate, minRouteDate);
	}

	private static String ids(List<Long> ids)
	{
		// Null ids are dropped; [3, null, 8] gives "3,8".
		return ids.stream().filter(id -> id != null).map(String::valueOf).collect(Collectors.joining(","));
	}
}
