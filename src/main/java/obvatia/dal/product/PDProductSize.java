/*
 * Maps a product's sizes to PRODUCTSIZE rows joined with SIZEDEFINITION, keyed by product and size
 * definition. Every query goes through select, which appends its where fragment to the shared join
 * and orders by product and then sequence number, so a product's sizes come back in the order they
 * were added. The insert numbers each new size one past the product's highest sequence number. The
 * lookups by map, by single size, by customer product line and by the customer, contract and
 * packing note lists all build on select, and descriptions come from a description helper bound to
 * SIZEDEFINITION_DESC when they are asked for.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The sizes of a product (PRODUCTSIZE, parent the product, the child's id is its size
 * definition's id). A size without a row is not active for the product.
 */
@Repository
public class PDProductSize extends PDPOChild<ProductSize> implements IPDProductSize
{
	/**
	 * The where clause already holds the join, so every fragment passed to select must start with
	 * and; the row mapper in select reads these columns by position.
	 */
	private static final String SELECT = "select PS.SIZEDEFINITION_ID, SD.CODE, SD.LEGACYSIZECODE, PS.PACKINGAMOUNT, PS.PRODUCT_ID, PS.SYSTEMUSER_ID, PS.TIMESTAMP"
			+ " from PRODUCTSIZE PS, SIZEDEFINITION SD where SD.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID";

	public PDProductSize()
	{
		// The subquery takes the product's highest SEQUENCENUMBER plus one, which is 1 for a
		// product without sizes; sizes numbered 1 and 2 give 3. The product id is therefore bound
		// twice.
		super("insert into PRODUCTSIZE (PRODUCT_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, PACKINGAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?,"
				+ " (select nvl(max(SEQUENCENUMBER), 0) + 1 from PRODUCTSIZE where PRODUCT_ID = ?), ?, ?, ?)",
				"update PRODUCTSIZE set PACKINGAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				"delete from PRODUCTSIZE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ?");
	}

	@Override
	protected long getParentID(PersistentObject po)
	{
		Product product = ((ProductSize) po).getProduct();
		return product != null ? product.getID() : -1;
	}

	@Override
	protected long create(PreparedStatement stmt, long productID, ProductSize size, long sysUserID) throws Exception
	{
		size.setProduct(new Product(productID));
		stmt.setLong(1, productID);
		// The child's id is the size definition id, which must be set beforehand; it is also the
		// returned key.
		stmt.setLong(2, size.getID());
		// The third placeholder is the product id for the sequence subquery.
		stmt.setLong(3, productID);
		stmt.setLong(4, size.getPackingAmount());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return size.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long productID, ProductSize size, long sysUserID) throws Exception
	{
		stmt.setLong(1, size.getPackingAmount());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(4, productID);
		stmt.setLong(5, size.getID());
		stmt.executeUpdate();
	}

	@Override
	protected void remove(PreparedStatement stmt, long productID, ProductSize size) throws SQLException
	{
		stmt.setLong(1, productID);
		stmt.setLong(2, size.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException(getClass().getSimpleName() + ": no size " + size.getID() + " of product " + productID, "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public ArrayList<ProductSize> loadAll(long productID) throws ServerArchipelException
	{
		// Every size of the product, in sequence order.
		return new ArrayList<>(select(" and PS.PRODUCT_ID = ?", productID));
	}

	@Override
	public List<Long> filterInactiveSizes(long productID, List<Long> sizeDefinitionIDList) throws ServerArchipelException
	{
		Map<Long, ProductSize> sizes = getProductAllSizes(productID);
		// Keeps the ids that have no PRODUCTSIZE row for the product, that is the sizes inactive
		// for it; rows for 4 and 5 with input [4, 6] give [6]. Input order and duplicates are
		// kept.
		return sizeDefinitionIDList.stream().filter(id -> !sizes.containsKey(id)).collect(Collectors.toList());
	}

	@Override
	public Map<Long, ProductSize> getProductAllSizes(long productID) throws ServerArchipelException
	{
		// The LinkedHashMap keeps the sequence order of loadAll and is keyed by size definition
		// id.
		Map<Long, ProductSize> sizes = new LinkedHashMap<>();
		for (ProductSize size : loadAll(productID))
			sizes.put(size.getID(), size);
		return sizes;
	}

	@Override
	public ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		List<ProductSize> sizes = select(" and PS.PRODUCT_ID = ? and PS.SIZEDEFINITION_ID = ?", productID, sizeDefinitionID);
		// null when the product has no row for the size.
		return sizes.isEmpty() ? null : sizes.get(0);
	}

	/**
	 * The sizes of the product (only the size when sizeDefinitionID is positive); with onlyDefined
	 * only those in a product line of the customer active today; every size with a row is active.
	 */
	@Override
	public ArrayList<ProductSize> loadAll(long productID, long customerID, long sizeDefinitionID, boolean onlyActive, boolean onlyDefined,
			boolean withDescriptions) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		List<Object> params = new ArrayList<>();
		params.add(productID);
		StringBuilder where = new StringBuilder(" and PS.PRODUCT_ID = ?");
		// onlyActive adds no condition, since every size with a row is active; customerID is used
		// only together with onlyDefined.
		if (sizeDefinitionID > 0)
		{
			where.append(" and PS.SIZEDEFINITION_ID = ?");
			params.add(sizeDefinitionID);
		}
		if (onlyDefined)
		{
			where.append(" and exists (select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = PS.PRODUCT_ID"
					+ " and PLPC.SIZEDEFINITION_ID = PS.SIZEDEFINITION_ID and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?)");
			params.add(customerID);
			params.add(today);
			params.add(today);
		}
		ArrayList<ProductSize> sizes = new ArrayList<>(select(where.toString(), params.toArray()));
		if (withDescriptions)
			loadDescriptions(sizes);
		return sizes;
	}

	/** The sizes of the products in the customers' product lines, of the contract products and on the packing notes. */
	@Override
	public List<ProductSize> getAllProductSizesForRA(List<Long> customerIDs, List<Long> rsContractProdIDs, List<Long> packingNoteIDs) throws ServerArchipelException
	{
		// Each non-empty id list adds one source of product ids; the sources are joined with union
		// into a single in-list, so a product found in several of them is listed once.
		List<String> sources = new ArrayList<>();
		if (customerIDs != null && !customerIDs.isEmpty())
			sources.add("select PRODUCT_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID in (" + ids(customerIDs) + ")");
		if (rsContractProdIDs != null && !rsContractProdIDs.isEmpty())
			sources.add("select PRODUCT_ID from CONTRACTPRODUCT where CONTRACTPRODUCT_ID in (" + ids(rsContractProdIDs) + ")");
		if (packingNoteIDs != null && !packingNoteIDs.isEmpty())
			sources.add("select PRODUCT_ID from PACKINGNOTELINE where PACKINGNOTE_ID in (" + ids(packingNoteIDs) + ")");
		// With no ids at all the result is empty rather than every size.
		if (sources.isEmpty())
			return new ArrayList<>();
		return select(" and PS.PRODUCT_ID in (" + String.join(" union ", sources) + ")");
	}

	@Override
	public List<ProductSize> getAllProductSizes(long productID) throws ServerArchipelException
	{
		return loadAll(productID);
	}

	private static List<ProductSize> select(String where, Object... params) throws ServerArchipelException
	{
		// Ordering by product and then by sequence keeps each product's sizes together and in the
		// order they were added.
		return GarmentJdbc.queryList(SELECT + where + " order by PS.PRODUCT_ID, PS.SEQUENCENUMBER", rs -> {
			ProductSize size = new ProductSize(rs.getLong(1));
			size.setCode(rs.getString(2));
			size.setLegacySizeCode(rs.getString(3));
			size.setPackingAmount(rs.getLong(4));
			size.setProduct(new Product(rs.getLong(5)));
			size.setSystemUserID(rs.getLong(6));
			size.setTimestamp(rs.getTimestamp(7));
			return size;
		}, params);
	}

	private static void loadDescriptions(List<ProductSize> sizes) throws ServerArchipelException
	{
		// The helper is obtained through Main.getBean and bound to SIZEDEFINITION_DESC before use,
		// since the descriptions are keyed by the size definition id, which is the size's id.
		DescriptionObjectPDHelper descriptions = obvatia.bl.Main.getBean(DescriptionObjectPDHelper.class);
		descriptions.initialize("SIZEDEFINITION_DESC");
		try
		{
			for (ProductSize size : sizes)
				size.setAllDescriptions(descriptions.loadDescriptions(size.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	private static String ids(List<Long> ids)
	{
		// Null ids are dropped; [3, null, 8] gives "3,8".
		return ids.stream().filter(id -> id != null).map(String::valueOf).collect(Collectors.joining(","));
	}
}
