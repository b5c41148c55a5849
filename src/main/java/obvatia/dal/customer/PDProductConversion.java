package obvatia.dal.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.garment.GarmentJdbc;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of the product conversions (table PRODUCTCONVERSION) that convert a customer's source
 * product into a destination product from a start date; the customer is linked directly, through its
 * debtor or through its master account (CUSTOMERSELECTION 0, 1 or 2).
 */
@Repository
public class PDProductConversion extends PersistenceDelegate<ProductConversion> implements IPDProductConversion
{
	/** Status of a conversion that converts its source entries (the others do not). */
	public static final int STATUS_CONVERTING = 1;

	public PDProductConversion()
	{
		LOAD = "select PC.PRODUCTCONVERSION_ID, PC.DESTINATIONPRODUCT_ID, PC.STARTDATE, PC.STATUS, PC.SYSTEMUSER_ID, PC.TIMESTAMP from PRODUCTCONVERSION PC where PC.PRODUCTCONVERSION_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ? for update";
	}

	/** The conversions of the customer (parameter), linked directly, through its debtor or through its master account. */
	private static final String FOR_CUSTOMER = " from PRODUCTCONVERSION PC "
			+ " join CUSTOMER PCC "
			+ "   on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = PCC.CUSTOMER_ID) "
			+ "    or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = PCC.DEBTOR_ID) "
			+ "    or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = PCC.MASTERACCOUNT_ID)) "
			+ " where PCC.CUSTOMER_ID = ? ";

	/**
	 * The FROM and WHERE part of a sub-select over the converting conversions (alias PC) of the product of
	 * the wearer inventory row with the given alias for a customer, that convert the row's size or every
	 * size (the size star): the caller binds the customer and the size star id, in that order; with
	 * onlyStarted, only conversions started on a date the caller binds next (one parameter) are kept.
	 */
	public static String getSqlProdConvForWearerInventoryCustomer(String wearerInventoryAlias, boolean onlyStarted)
	{
		// FOR_CUSTOMER ends with the customer placeholder, so the caller binds the customer first,
		// then the size star, then the date. For example, the alias "WI" becomes "WI.PRODUCT_ID"
		// and "WI.SIZEDEFINITION_ID"; the alias is pasted into the SQL text as it is.
		return FOR_CUSTOMER
				+ "   and PC.SOURCEPRODUCT_ID = " + wearerInventoryAlias + ".PRODUCT_ID "
				+ "   and exists (select 1 from PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID "
				+ "                  and PCS.SOURCESIZEDEFINITION_ID in (" + wearerInventoryAlias + ".SIZEDEFINITION_ID, ?)) "
				+ "   and PC.STATUS = " + STATUS_CONVERTING + " "
				+ (onlyStarted ? "   and PC.STARTDATE <= ? " : "");
	}

	/** Whether the customer has a conversion of the source product into the destination product. */
	@Override
	public boolean existsProductConversion(long customerID, long sourceProductID, long destinationProductID) throws ServerArchipelException
	{
		// The parameters follow the placeholder order: customer (from FOR_CUSTOMER), then source,
		// then destination. Any matching row makes the result true.
		return GarmentJdbc.queryLong("select count(*)" + FOR_CUSTOMER + " and PC.SOURCEPRODUCT_ID = ? and PC.DESTINATIONPRODUCT_ID = ?", customerID, sourceProductID,
				destinationProductID) > 0;
	}

	/** The conversion lines the product line is the source or the destination of. */
	@Override
	public int getNumberOfDependentRecords(ProductListPerCustomer productListPerCustomer) throws ServerArchipelException
	{
		// The same id is bound twice, once for each side of the OR.
		return (int) GarmentJdbc.queryLong("select count(*) from PRODUCTCONVERSIONLINE where SOURCEPLPC_ID = ? or DESTINATIONPLPC_ID = ?", productListPerCustomer.getID(),
				productListPerCustomer.getID());
	}

	/**
	 * The customer's latest started conversion of the product (only converting ones with onlyActive,
	 * of the type with checkType): its id, destination product and start date; null when there is none.
	 */
	@Override
	public DTOProductConversion getProductConversionDTOByCheckingType(long customerID, long productID, boolean onlyActive, int type, boolean checkType) throws ServerArchipelException
	{
		// The type is written into the SQL as a literal only when checkType is set; otherwise rows
		// of every type match. Rows are sorted by newest start date, and the highest id breaks a
		// tie.
		List<DTOProductConversion> found = GarmentJdbc.queryList("select PC.PRODUCTCONVERSION_ID, PC.DESTINATIONPRODUCT_ID, PC.STARTDATE" + FOR_CUSTOMER
				+ " and PC.SOURCEPRODUCT_ID = ?" + (onlyActive ? " and PC.STATUS = " + STATUS_CONVERTING : "") + (checkType ? " and PC.TYPE = " + type : "")
				+ " order by PC.STARTDATE desc, PC.PRODUCTCONVERSION_ID desc", rs -> {
					DTOProductConversion dto = new DTOProductConversion();
					dto.setID(rs.getLong(1));
					dto.setProductID(rs.getLong(2));
					dto.setStartDate(rs.getDate(3));
					return dto;
				}, customerID, productID);
		// Because of the descending sort, the first row is the latest one.
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public ProductConversion getProductConversionForWearerInventory(long wearerInventoryID, long sizeStarID) throws ServerArchipelException
	{
		// Without the start date filter, conversions that start later also count.
		return getProductConversionForWearerInventory(wearerInventoryID, sizeStarID, false);
	}

	/**
	 * The first starting conversion of the wearer inventory's product and size (or every size) for its
	 * wearer's customer, with its destination product's code; with onlyActive only one started by today.
	 * Null when there is none.
	 */
	@Override
	public ProductConversion getProductConversionForWearerInventory(long wearerInventoryID, long sizeStarID, boolean onlyActive) throws ServerArchipelException
	{
		// The customer is reached through the inventory's employment and wearer rather than passed
		// in. The ascending sort makes the earliest start date (then the lowest id) the first row.
		List<ProductConversion> found = GarmentJdbc.queryList("select PC.PRODUCTCONVERSION_ID, PC.DESTINATIONPRODUCT_ID, DP.CODE, PC.STARTDATE, PC.STATUS"
				+ " from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " join CUSTOMER PCC on PCC.CUSTOMER_ID = W.CUSTOMER_ID"
				+ " join PRODUCTCONVERSION PC on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = PCC.CUSTOMER_ID) "
				+ "    or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = PCC.DEBTOR_ID) or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = PCC.MASTERACCOUNT_ID))"
				+ " left outer join PRODUCT DP on DP.PRODUCT_ID = PC.DESTINATIONPRODUCT_ID"
				+ " where WI.WEARERINVENTORY_ID = ? and PC.SOURCEPRODUCT_ID = WI.PRODUCT_ID and PC.STATUS = " + STATUS_CONVERTING
				+ " and exists (select 1 from PRODUCTCONVERSIONSIZE PCS where PCS.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID and PCS.SOURCESIZEDEFINITION_ID in (WI.SIZEDEFINITION_ID, ?))"
				+ (onlyActive ? " and PC.STARTDATE <= ?" : "") + " order by PC.STARTDATE, PC.PRODUCTCONVERSION_ID", rs -> {
					ProductConversion pc = new ProductConversion(rs.getLong(1));
					long destinationID = rs.getLong(2);
					// The left outer join keeps conversions that have no destination product. For
					// those, no product is set and the code column is ignored.
					if ( !rs.wasNull() )
					{
						pc.setDestinationProduct(new Product(destinationID));
						pc.getDestinationProduct().setCode(rs.getString(3));
					}
					pc.setStartDate(rs.getDate(4));
					pc.setStatus(rs.getInt(5));
					return pc;
				}, onlyActive ? new Object[] { wearerInventoryID, sizeStarID, new Date(System.currentTimeMillis()) } : new Object[] { wearerInventoryID, sizeStarID });
		return found.isEmpty() ? null : found.get(0);
	}

	/** The customer's conversions of the source product and/or into the destination product (-1: any). */
	@Override
	public List<ProductConversion> getProductConversion(long customerID, long sourceProductID, long destinationProductID) throws ServerArchipelException
	{
		List<ProductConversion> conversions = new ArrayList<>();
		// Each filter value is bound twice, once for the "? = -1" test and once for the column.
		// For example, source -1 and destination 7 return all of the customer's conversions into
		// product 7.
		for ( Long id : GarmentJdbc.queryList("select PC.PRODUCTCONVERSION_ID" + FOR_CUSTOMER + " and (? = -1 or PC.SOURCEPRODUCT_ID = ?) and (? = -1 or PC.DESTINATIONPRODUCT_ID = ?)"
				+ " order by PC.PRODUCTCONVERSION_ID", rs -> rs.getLong(1), customerID, sourceProductID, sourceProductID, destinationProductID, destinationProductID))
		{
			ProductConversion pc = new ProductConversion(id);
			// Each conversion id found runs its own LOAD query.
			loadInfo(pc);
			conversions.add(pc);
		}
		return conversions;
	}

	/**
	 * The destination product, size and finishing method (in that order) of the converting conversion
	 * line whose source line is for the phase-out product, size and finishing method and whose
	 * destination line is for the product given last; empty when there is none.
	 */
	@Override
	public List<Long> getPhaseOutDestinationProdSizeFM(long productID, long sizeDefinitionID, long finishingMethodID, long phaseOutProductID) throws ServerArchipelException
	{
		// The newest start date comes first, so when several converting conversions match, the
		// latest one is returned.
		List<List<Long>> found = GarmentJdbc.queryList("select D.PRODUCT_ID, D.SIZEDEFINITION_ID, D.FINISHINGMETHOD_ID from PRODUCTCONVERSION PC"
				+ " join PRODUCTCONVERSIONLINE PCL on PCL.PRODUCTCONVERSION_ID = PC.PRODUCTCONVERSION_ID"
				+ " join PRODUCTLISTPERCUSTOMER S on S.PRODUCTLISTPERCUSTOMER_ID = PCL.SOURCEPLPC_ID"
				+ " join PRODUCTLISTPERCUSTOMER D on D.PRODUCTLISTPERCUSTOMER_ID = PCL.DESTINATIONPLPC_ID"
				+ " where PC.STATUS = " + STATUS_CONVERTING + " and S.PRODUCT_ID = ? and S.SIZEDEFINITION_ID = ? and S.FINISHINGMETHOD_ID = ? and D.PRODUCT_ID = ?"
				+ " order by PC.STARTDATE desc", rs -> Arrays.asList(rs.getLong(1), rs.getLong(2), rs.getLong(3)), productID, sizeDefinitionID, finishingMethodID, phaseOutProductID);
		// Arrays.asList has a fixed size, so the row is copied into an ArrayList that the caller
		// can change.
		return found.isEmpty() ? new ArrayList<>() : new ArrayList<>(found.get(0));
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversion productConversion) throws Exception
	{
		// The result set is closed in finally, which also covers the throw when no row is found.
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, productConversion.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			productConversion.setID(rs.getLong(1));
			long destinationProductID = rs.getLong(2);
			// wasNull keeps a NULL destination as null instead of becoming a product with id 0.
			productConversion.setDestinationProduct(rs.wasNull() ? null : new Product(destinationProductID));
			productConversion.setStartDate(rs.getDate(3));
			productConversion.setStatus(rs.getInt(4));
			productConversion.setSystemUserID(rs.getLong(5));
			productConversion.setTimestamp(rs.getTimestamp(6));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
