/*
 * Creates, stores and loads finishing method rows, and keeps their descriptions in step through a
 * helper bound to FINISHINGMETHOD_DESC. create and store share one binder, and every query selects
 * the same column list, so one reader fills both plain and product finishing methods. The query
 * methods find the methods that customer product lines or contracts use, the id of the '*' method,
 * and whether a customer line covers a product, size and method. Each list that is returned gets
 * its descriptions loaded, with one helper call per method.
 */
package obvatia.dal.product;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The finishing methods (FINISHINGMETHOD, descriptions in FINISHINGMETHOD_DESC; '*' is the star
 * finishing method that stands for any), the finishing methods of products
 * (PRODUCTFINISHINGMETHOD) and their use in customers' product lines.
 */
@Repository
public class PDFinishingMethod extends PersistenceDelegate<FinishingMethod> implements IPDFinishingMethod
{
	/**
	 * The order here fixes the column indexes that read uses, 1 for the id through 9 for
	 * TIMESTAMP, so LOAD and every list query can share read.
	 */
	private static final String COLUMNS = "FM.FINISHINGMETHOD_ID, FM.CODE, FM.CREDITFOAPALCODE, FM.ACTIVE, FM.PRICEFACTOR, FM.WASHTYPE, FM.COLOR, FM.SYSTEMUSER_ID, FM.TIMESTAMP";
	/**
	 * This code marks the wildcard rows: the star size and the star finishing method match in
	 * loadProductSizeFMDefined, and getFinishingMethodStarID looks up its id.
	 */
	private static final String STAR = "*";

	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDFinishingMethod(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		// CREATE takes the id first and then the eight fields that bind fills from index 2. STORE
		// lists the same eight fields first and the id ninth, so bind serves both.
		CREATE = "insert into FINISHINGMETHOD (FINISHINGMETHOD_ID, CODE, CREDITFOAPALCODE, ACTIVE, PRICEFACTOR, WASHTYPE, COLOR, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(9) + ")";
		LOAD = "select " + COLUMNS + " from FINISHINGMETHOD FM where FM.FINISHINGMETHOD_ID = ?";
		STORE = "update FINISHINGMETHOD set CODE = ?, CREDITFOAPALCODE = ?, ACTIVE = ?, PRICEFACTOR = ?, WASHTYPE = ?, COLOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where FINISHINGMETHOD_ID = ?";
		REMOVE = "delete from FINISHINGMETHOD where FINISHINGMETHOD_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FINISHINGMETHOD where FINISHINGMETHOD_ID = ? for update";
	}

	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("FINISHINGMETHOD_DESC");
	}

	@Override
	public long create(PreparedStatement stmt, FinishingMethod po, long sysUserID) throws Exception
	{
		// The id is set on po only after executeUpdate returns. If the insert fails, po keeps its
		// old id.
		long id = getTableNextID(Transaction.getConnection(), "FINISHINGMETHOD");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, FinishingMethod po, long sysUserID) throws Exception
	{
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// A count of zero means no row had this id. It is raised as a SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private static int bind(PreparedStatement stmt, int idx, FinishingMethod po, long sysUserID) throws SQLException
	{
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getCreditFoapalCode());
		// Active is written as Y or N. read treats anything but 'N' as active, including null,
		// which matches nvl(ACTIVE, 'Y') in the queries.
		stmt.setString(idx++, po.isActive() ? "Y" : "N");
		stmt.setInt(idx++, po.getPriceFactor());
		stmt.setInt(idx++, po.getWashType());
		stmt.setString(idx++, po.getColor());
		stmt.setLong(idx++, sysUserID);
		// The timestamp comes from the server clock at binding time, not from the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Returns the next free index. Bound from 1 it returns 9, where store puts the id; bound
		// from 2 it returns 10, which create does not use.
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FinishingMethod po) throws Exception
	{
		stmt.setLong(1, po.getID());
		try (ResultSet rs = reload(stmt, po))
		{
			read(rs, po);
		}
		po.setAllDescriptions(pdDescriptionObject.loadDescriptions(po.getID()));
	}

	/**
	 * It is generic so that the conversion query can fill ProductFinishingMethod objects with the
	 * same code. Descriptions are not loaded here.
	 */
	private static <F extends FinishingMethod> F read(ResultSet rs, F po) throws SQLException
	{
		po.setID(rs.getLong(1));
		po.setCode(rs.getString(2));
		po.setCreditFoapalCode(rs.getString(3));
		po.setActive(!"N".equals(rs.getString(4)));
		po.setPriceFactor(rs.getInt(5));
		po.setWashType(rs.getInt(6));
		po.setColor(rs.getString(7));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
		return po;
	}

	@Override
	protected void actionsAfterCreatePO(FinishingMethod po) throws ServerArchipelException
	{
		storeDescriptions(po);
	}

	@Override
	protected void actionsAfterStorePO(FinishingMethod po) throws ServerArchipelException
	{
		storeDescriptions(po);
	}

	/**
	 * Descriptions are written under po's id, which create sets before the after-create hook. An
	 * SQLException goes to ExceptionHandlerServer.handle.
	 */
	private void storeDescriptions(FinishingMethod po) throws ServerArchipelException
	{
		try
		{
			pdDescriptionObject.storeDescriptions(po.getID(), getSysUserID(), po.getAllDescriptions());
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * The finishing methods of the product in the product lines active today of the customers
	 * whose column customerField (customer_id, debtor_id, ...) is the id.
	 */
	@Override
	public ArrayList<ProductFinishingMethod> getAllFinishingMethodsForConversion(long customerID, String customerField, long productID)
			throws ServerArchipelException
	{
		// The java.sql.Date is bound twice. A line counts only when DATEACTIVE <= today <
		// DATEINACTIVE.
		Date today = new Date(System.currentTimeMillis());
		// customerField is joined into the SQL text instead of being bound, so it must be a column
		// name of CUSTOMER. The distinct keeps a method once even when several lines or customers
		// use it.
		return withDescriptions(new ArrayList<>(GarmentJdbc.queryList("select distinct " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTLISTPERCUSTOMER PLPC, CUSTOMER C"
				+ " where PLPC.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PLPC.PRODUCT_ID = ? and PLPC.CUSTOMER_ID = C.CUSTOMER_ID"
				+ " and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ? and C." + customerField + " = ? order by FM.CODE",
				rs -> read(rs, new ProductFinishingMethod()), productID, today, today, customerID)));
	}

	/** The active finishing methods of the product that the contract has no contract product of the product with yet. */
	@Override
	public ArrayList<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException
	{
		// A null ACTIVE counts as active. The not exists clause drops methods that already have a
		// contract product for this contract and product.
		return withDescriptions(new ArrayList<>(GarmentJdbc.queryList("select " + COLUMNS + " from FINISHINGMETHOD FM, PRODUCTFINISHINGMETHOD PFM"
				+ " where PFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID and PFM.PRODUCT_ID = ? and nvl(FM.ACTIVE, 'Y') = 'Y'"
				+ " and not exists (select 1 from CONTRACTPRODUCT CP where CP.CONTRACT_ID = ? and CP.PRODUCT_ID = PFM.PRODUCT_ID"
				+ " and CP.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID) order by FM.CODE", rs -> read(rs, new FinishingMethod()), productID, contractID)));
	}

	@Override
	public long getFinishingMethodStarID() throws ServerArchipelException
	{
		return GarmentJdbc.queryLong("select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?", STAR);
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
			// null is reached only if handle returns without throwing.
			return null;
		}
	}

	/**
	 * Whether the customer has a product line active today of the product and size (or the star
	 * size) with the finishing method (or the star finishing method).
	 */
	@Override
	public void loadProductSizeFMDefined(FinishingMethod finishingMethod, long customerID, long productID, long sizeDefinitionID) throws ServerArchipelException
	{
		Date today = new Date(System.currentTimeMillis());
		// A customer line with the star size and the star finishing method matches any size and
		// method of the product. The select yields 1 for a match, so found > 0 marks the
		// combination as defined.
		long found = GarmentJdbc.queryLong("select 1 from PRODUCTLISTPERCUSTOMER PLPC where PLPC.CUSTOMER_ID = ? and PLPC.PRODUCT_ID = ?"
				+ " and (PLPC.SIZEDEFINITION_ID = ? or PLPC.SIZEDEFINITION_ID in (select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?))"
				+ " and (PLPC.FINISHINGMETHOD_ID = ? or PLPC.FINISHINGMETHOD_ID in (select FINISHINGMETHOD_ID from FINISHINGMETHOD where CODE = ?))"
				+ " and PLPC.DATEACTIVE <= ? and PLPC.DATEINACTIVE > ?", customerID, productID, sizeDefinitionID, STAR, finishingMethod.getID(), STAR, today, today);
		finishingMethod.setProductFinishingMethodDefined(found > 0);
	}

	@Override
	public List<FinishingMethod> getAllFinishingMethodsForRA() throws ServerArchipelException
	{
		return withDescriptions(GarmentJdbc.queryList("select " + COLUMNS + " from FINISHINGMETHOD FM where nvl(FM.ACTIVE, 'Y') = 'Y' order by FM.CODE",
				rs -> read(rs, new FinishingMethod())));
	}

	/**
	 * The list passed in is filled and returned, so an ArrayList stays an ArrayList for callers.
	 * If a description load fails, handle is called and the loop stops.
	 */
	private <L extends List<? extends FinishingMethod>> L withDescriptions(L methods) throws ServerArchipelException
	{
		try
		{
			for (FinishingMethod fm : methods)
				fm.setAllDescriptions(pdDescriptionObject.loadDescriptions(fm.getID()));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return methods;
	}
}
