/*
 * Tests the product conversion data layer in three ways. It runs the SQL fragment
 * PDProductConversion builds for finding conversions that apply to a wearer inventory's customer,
 * loads one conversion, and chooses a destination size. Conversions are inserted through a helper
 * that fixes the destination product and gives each conversion one size row. The fragment is run
 * inside a wrapping query that returns the earliest matching start date. The session here carries
 * a business unit in place of a user profile.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PDProductConversionTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@Before
	public void startSession()
	{
		Session session = new Session();
		session.setCurrentLanguage(new Language(1));
		session.setBusinessUnit(new BusinessUnit(10));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	/**
	 * Builds the insert by string concatenation, so startDate must be an ISO date literal; the
	 * destination product is always 999, and every conversion gets one size row, for size 9601.
	 */
	private static void conversion(Statement stmt, long id, int selection, long linkID, long sourceProductID, String startDate, int status) throws Exception
	{
		stmt.execute("insert into PRODUCTCONVERSION (PRODUCTCONVERSION_ID, CUSTOMERSELECTION, CUSTOMER_LINK_ID, SOURCEPRODUCT_ID, DESTINATIONPRODUCT_ID, STARTDATE, STATUS) values ("
				+ id + ", " + selection + ", " + linkID + ", " + sourceProductID + ", 999, DATE '" + startDate + "', " + status + ")");
		// the conversion converts every size (the size star 9601)
		stmt.execute("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID) values (" + id + ", 9601)");
	}

	/** The caller binds the customer and the size star before the wearer inventory (PDWearerInventory's order). */
	private static Date firstConversionStart(long wearerInventoryID) throws Exception
	{
		// The fragment sits in a scalar subquery with MIN, so no matching conversion yields null
		// rather than no row; its outer alias must be A, the alias given to WEARERINVENTORY.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select (select MIN(PC.STARTDATE) "
				+ PDProductConversion.getSqlProdConvForWearerInventoryCustomer("A", false) + ") from WEARERINVENTORY A where A.WEARERINVENTORY_ID = ?"))
		{
			// Parameter 1 is customer 9101, and parameter 2 is size 9601, the size carried by
			// every conversion's size row rather than the inventory's own size.
			stmt.setLong(1, 9101);
			stmt.setLong(2, 9601);
			stmt.setLong(3, wearerInventoryID);
			try (ResultSet rs = stmt.executeQuery())
			{
				// The outer query returns one row as long as the wearer inventory ID exists.
				rs.next();
				return rs.getDate(1);
			}
		}
	}

	@Test
	public void aWearerInventoryFindsTheConvertingConversionsOfItsProductForItsCustomerDebtorOrMasterAccount() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// Customer 9101 has debtor 9102 and master account 9103, which the conversions below
			// link to.
			stmt.execute("insert into CUSTOMER (CUSTOMER_ID, DEBTOR_ID, MASTERACCOUNT_ID) values (9101, 9102, 9103)");
			stmt.execute("insert into WEARER (WEARER_ID, CUSTOMER_ID) values (9201, 9101)");
			stmt.execute("insert into WEAREREMPLOYMENT (WEAREREMPLOYMENT_ID, WEARER_ID) values (9301, 9201)");
			stmt.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (9401, 9301, 77, 9602)");
			stmt.execute("insert into WEARERINVENTORY (WEARERINVENTORY_ID, WEAREREMPLOYMENT_ID, PRODUCT_ID, SIZEDEFINITION_ID) values (9402, 9301, 78, 9602)");
			// through the debtor, through the master account, for another customer, and not converting (status 2)
			conversion(stmt, 9501, 1, 9102, 77, "2027-03-01", 1);
			conversion(stmt, 9502, 2, 9103, 77, "2027-02-01", 1);
			// 9503 and 9504 start earliest but must be excluded: one is for customer 9999, and the
			// other has status 2.
			conversion(stmt, 9503, 0, 9999, 77, "2027-01-01", 1);
			conversion(stmt, 9504, 0, 9101, 77, "2026-12-01", 2);
		}
		// Of the remaining 9501 and 9502, 9502 starts earlier, so the minimum is its start;
		// getting the start of 9503 or 9504 would mean the filter let them through.
		assertEquals(Date.valueOf("2027-02-01"), firstConversionStart(9401));
		// no conversion of the other product
		assertNull(firstConversionStart(9402));

		// loadInfo fills the object from its ID alone, so start, destination and status read back
		// exactly as inserted for 9501.
		ProductConversion pc = new ProductConversion(9501);
		Main.getBean(PDProductConversion.class).loadInfo(pc);
		assertEquals(Date.valueOf("2027-03-01"), pc.getStartDate());
		assertEquals(999, pc.getDestinationProduct().getID());
		assertEquals(1, pc.getStatus());
	}

	@Test
	public void aConversionOfEverySizeGivesItsDestinationForAConcreteSizeAndARowOfTheSizeItselfWins() throws Exception
	{
		try (Statement stmt = Transaction.getConnection().createStatement())
		{
			// Adds a size with code * only when none exists, so the test works whether or not the
			// database already has one; the next insert reads whichever ID that row has.
			stmt.execute("insert into SIZEDEFINITION (SIZEDEFINITION_ID, CODE) select 48401, '*' from DUAL where not exists (select 1 from SIZEDEFINITION where CODE = '*')");
			stmt.execute("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) "
					+ "select 48402, 48403, SIZEDEFINITION_ID, 48404 from SIZEDEFINITION where CODE = '*'");
			stmt.execute("insert into PRODUCTCONVERSIONSIZE (PRODUCTCONVERSIONSIZE_ID, PRODUCTCONVERSION_ID, SOURCESIZEDEFINITION_ID, DESTINATIONSIZEDEFINITION_ID) values (48405, 48403, 48406, 48407)");
		}
		IPDProductConversionSize pd = Main.getBean(IPDProductConversionSize.class);
		// Size 48408 has no row of its own under conversion 48403, so the destination of the *
		// row, 48404, is returned.
		assertEquals(48404, pd.getSizeToConvertTo(48403, 48408, -1));
		// Size 48406 has its own row, and its destination 48407 is chosen over the * row.
		assertEquals(48407, pd.getSizeToConvertTo(48403, 48406, -1));
	}
}
