/*
 * Reads and writes size definitions and their short descriptions, and answers which sizes a
 * customer can use for a product. The star size, code '*', in a customer's product line stands for
 * every size of the product, so several queries either exclude it or test for it. Descriptions are
 * stored in the after-create and after-store hooks, not in create and store. The list queries
 * share one select helper that orders by code and then loads the descriptions of each size with
 * one further query per size. Date-bound queries treat a product line as active when DATEACTIVE is
 * on or before the date and DATEINACTIVE is after it.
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

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The size definitions (SIZEDEFINITION, descriptions in SIZEDEFINITION_DESC; '*' is the star size
 * that stands for any) and their use in products and customers' product lines.
 */
@Repository
public class PDSizeDefinition extends PersistenceDelegate<SizeDefinition> implements IPDSizeDefinition
{
	private static final String STAR = "*";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDSizeDefinition(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// Unlike the other writes, the id comes first here, so create binds it at position 1.
		CREATE = "insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE, LEGACYSIZECODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select CODE, LEGACYSIZECODE, SYSTEMUSER_ID, TIMESTAMP from SIZEDEFINITION where SIZEDEFINITION_ID = ?";
		STORE = "update SIZEDEFINITION set CODE = ?, LEGACYSIZECODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_ID = ?";
		REMOVE = "delete from SIZEDEFINITION where SIZEDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SIZEDEFINITION where SIZEDEFINITION_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("SIZEDEFINITION_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, SizeDefinition po, long sysUserID) throws Exception
	{
		long id = getTableNextID(Transaction.getConnection(), "SIZEDEFINITION");
		stmt.setLong(1, id);
		stmt.setString(2, po.getCode());
		stmt.setString(3, po.getLegacySizeCode());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The id is set on the object only after the insert has run.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SizeDefinition po, long sysUserID) throws Exception
	{
		stmt.setString(1, po.getCode());
		stmt.setString(2, po.getLegacySizeCode());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(5, po.getID());
		// Zero updated rows means the id does not exist and is reported as no-data-found.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeDefinition po) throws Exception
	{
		stmt.setLong(1, po.getID());
		// LOAD selects no id column, so the code is column 1 here.
		try (ResultSet rs = reload(stmt, po))
		{
			po.setCode(rs.getString(1));
			po.setLegacySizeCode(rs.getString(2));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	@Override
	protected void actionsAfterCreatePO(SizeDefinition po) throws ServerArchipelException
	{
		// Descriptions are stored here rather than in create, under the id that create has set.
		storeDescriptions(po);
	}

	@Override
	protected void actionsAfterStorePO(SizeDefinition po) throws ServerArchipelException
	{
		storeDescriptions(po);
	}

	private void storeDescriptions(SizeDefinition po) throws ServerArchipelException
	{
		try
		{
			// Only the short descriptions are written, with the user id taken from the inherited
			// getSysUserID.
			pdDescriptionObject.storeDescriptions(po.getID(), getSysUserID(), po.getAllDescriptions());
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	@Override
	public long getSizeStarID() throws ServerArchipelException
	{
		// Looks the star size up by its code each time it is asked for.
		return GarmentJdbc.queryLong("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", STAR);
	}

	@Override
	public ArrayList<DescriptionObject> getAllDescriptions(long sizeDefinitionID) throws ServerArchipelException
	{
		try
		{
			return pdDescriptionObject.loadDescriptions(sizeDefinitionID);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		}
	}

	@Override
	public String getSizeDefinitionCode(long sizeDefinitionID) throws ServerArchipelException
	{
		// The first code found is returned, or null if the id has no row.
		return GarmentJdbc.queryList("select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = ?", rs -> rs.getString(1), sizeDefinitionID)
				.stream().findFirst().orElse(null);
	}

	@Override
	public String getDescription(long id, long languageID) throws ServerArchipelException
	{
		try
		{
			return pdDescriptionObject.getDescription(id, languageID);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	/** The sizes of the product in the product lines active today of the customers whose column customerField is the id. */
	@Override
	public ArrayList<ProductSize> getAllSizesForConversion(long customerID, String customerField, long productID) throws ServerArchipelException
	{
		// Today's date is bound twice so that it lies inside the line's active window: DATEACTIVE
		// <= today < DATEINACTIVE.
		Date today = new Date(System.currentTimeMillis());
		// customerField is a CUSTOMER column name placed into the SQL text, and customerID is
		// bound as its value. distinct keeps each size once when several matching customers list
		// it.
		ArrayList<ProductSize> sizes = new ArrayList<>(GarmentJdbc.queryList("select distinct SD.SIZEDEFINITION_ID, SD.CODE, SD.LEGACYSIZECODE"
				+ " from SIZEDEFINITION SD, PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C where PLPC.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID and PLPC.PRODUCT_ID = ?"
				+ " and PLPC.CUSTOMER_ID = C.CUSTOMER_ID and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? and C." + customerField + " = ? order by SD.CODE",
				rs -> {
					ProductSize size = new ProductSize(rs.getLong(1));
					size.setCode(rs.getString(2));
					size.setLegacySizeCode(rs.getString(3));
					// Each size carries only the product's id, not a loaded product.
					size.setProduct(new Product(productID));
					return size;
				}, productID, today, today, customerID));
		// One description query per size found.
		for (ProductSize size : sizes)
			size.setAllDescriptions(getAllDescriptions(size.getID()));
		return sizes;
	}

	/** The sizes of the customer's product lines of the product active on the date. */
	@Override
	public List<SizeDefinition> getAllSizesFromPlpcWhenSizeStarNotExists(long customerID, long productID, Date deliveryDate) throws ServerArchipelException
	{
		// The subquery picks the sizes in the customer's product lines for the product that are
		// active on the delivery date; the star size itself is excluded from the result.
		return select(" where SD.SIZEDEFINITION_ID in (select PLPC.SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ?"
				+ " and PLPC.PRODUCT_ID = ? and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?) and SD.CODE <> ?", customerID, productID, deliveryDate, deliveryDate, STAR);
	}

	/** All sizes of the product, the customer's product line having the star size. */
	@Override
	public List<SizeDefinition> getAllSizesFromProductSizeWhenPlpcSizeStarExists(long customerID, long productID) throws ServerArchipelException
	{
		// All sizes defined for the product in PRODUCTSIZE, except the star size itself.
		return select(" where SD.SIZEDEFINITION_ID in (select PS.SIZEDEFINITION_ID from PRODUCTSIZE PS where PS.PRODUCT_ID = ?) and SD.CODE <> ?", productID, STAR);
	}

	@Override
	public void loadProductAllSizeDefined(ArrayList<SizeDefinition> sizeDefinitions, long customerID, long productID) throws ServerArchipelException
	{
		for (SizeDefinition size : sizeDefinitions)
			loadProductSizeDefined(size, customerID, productID);
	}

	/** Whether the customer has a product line active today of the product with the size or the star size. */
	@Override
	public void loadProductSizeDefined(SizeDefinition sizeDefinition, long customerID, long productID) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// Matches a line with this exact size or with the star size. For example, a customer whose
		// active line for the product has size '*' counts as having size 12 defined.
		long found = GarmentJdbc.queryLong("select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ?"
				+ " and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?))"
				+ " and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?", customerID, productID, sizeDefinition.getID(), STAR, today, today);
		// Any result not above zero is taken as no matching line.
		sizeDefinition.setProductSizeDefined(found > 0);
	}

	/** The sizes used in the customers' product lines and in the contract products. */
	@Override
	public List<SizeDefinition> getAllSizesForRA(List<Long> customerIDs, List<Long> rsContractProdIDs) throws ServerArchipelException
	{
		// Each non-empty list adds one subquery; the subqueries are joined with union, so a size
		// used in both lists appears once.
		List<String> sources = new ArrayList<>();
		if (customerIDs != null && !customerIDs.isEmpty())
			sources.add("select SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID in (" + ids(customerIDs) + ")");
		if (rsContractProdIDs != null && !rsContractProdIDs.isEmpty())
			sources.add("select SIZEDEFINITION_ID from CONTRACTPRODUCT where CONTRACTPRODUCT_ID in (" + ids(rsContractProdIDs) + ")");
		// With both lists null or empty no query is run and the result is empty.
		if (sources.isEmpty())
			return new ArrayList<>();
		return select(" where SD.SIZEDEFINITION_ID in (" + String.join(" union ", sources) + ")");
	}

	private List<SizeDefinition> select(String where, Object... params) throws ServerArchipelException
	{
		// The where text is placed between the from clause and the order by, so it must begin with
		// a space and the where keyword.
		List<SizeDefinition> sizes = GarmentJdbc.queryList("select SD.SIZEDEFINITION_ID, SD.CODE, SD.LEGACYSIZECODE, SD.SYSTEMUSER_ID, SD.TIMESTAMP from SIZEDEFINITION SD"
				+ where + " order by SD.CODE", rs -> {
					SizeDefinition size = new SizeDefinition(rs.getLong(1));
					size.setCode(rs.getString(2));
					size.setLegacySizeCode(rs.getString(3));
					size.setSystemUserID(rs.getLong(4));
					size.setTimestamp(rs.getTimestamp(5));
					return size;
				}, params);
		for (SizeDefinition size : sizes)
			size.setAllDescriptions(getAllDescriptions(size.getID()));
		return sizes;
	}

	private static String ids(List<Long> ids)
	{
		// Null ids are dropped and the rest are joined with commas, so [3, null, 5] becomes "3,5".
		return ids.stream().filter(id -> id != null).map(String::valueOf).collect(Collectors.joining(","));
	}
}
