package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

import obvatia.bl.customer.ProductConversion;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * Persistence of the product conversions (table PRODUCTCONVERSION) that convert a customer's source
 * product into a destination product from a start date; the customer is linked directly, through its
 * debtor or through its master account (CUSTOMERSELECTION 0, 1 or 2).
 */
@Repository
public class PDProductConversion extends PersistenceDelegate<ProductConversion>
{
	/** Status of a conversion that converts its source entries (the others do not). */
	public static final int STATUS_CONVERTING = 1;

	public PDProductConversion()
	{
		LOAD = "select PC.PRODUCTCONVERSION_ID, PC.DESTINATIONPRODUCT_ID, PC.STARTDATE, PC.STATUS, PC.SYSTEMUSER_ID, PC.TIMESTAMP from PRODUCTCONVERSION PC where PC.PRODUCTCONVERSION_ID = ?";
		REMOVE = "delete from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTCONVERSION where PRODUCTCONVERSION_ID = ? for update";
	}

	/**
	 * The FROM and WHERE part of a sub-select over the converting conversions (alias PC) of the product of
	 * the wearer inventory row with the given alias, for the customer of that wearer inventory's wearer;
	 * with onlyStarted, only conversions started on a date the caller binds (one parameter) are kept.
	 */
	public static String getSqlProdConvForWearerInventoryCustomer(String wearerInventoryAlias, boolean onlyStarted)
	{
		return " from PRODUCTCONVERSION PC "
				+ " join CUSTOMER PCC "
				+ "   on ((PC.CUSTOMERSELECTION = 0 and PC.CUSTOMER_LINK_ID = PCC.CUSTOMER_ID) "
				+ "    or (PC.CUSTOMERSELECTION = 1 and PC.CUSTOMER_LINK_ID = PCC.DEBTOR_ID) "
				+ "    or (PC.CUSTOMERSELECTION = 2 and PC.CUSTOMER_LINK_ID = PCC.MASTERACCOUNT_ID)) "
				+ " where PC.SOURCEPRODUCT_ID = " + wearerInventoryAlias + ".PRODUCT_ID "
				+ "   and PCC.CUSTOMER_ID = (select PCW.CUSTOMER_ID from WEAREREMPLOYMENT PCWE, WEARER PCW "
				+ "                           where PCWE.WEAREREMPLOYMENT_ID = " + wearerInventoryAlias + ".WEAREREMPLOYMENT_ID "
				+ "                             and PCW.WEARER_ID = PCWE.WEARER_ID) "
				+ "   and PC.STATUS = " + STATUS_CONVERTING + " "
				+ (onlyStarted ? "   and PC.STARTDATE <= ? " : "");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductConversion productConversion) throws Exception
	{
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
