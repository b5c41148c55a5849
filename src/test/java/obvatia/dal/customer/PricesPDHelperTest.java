/*
 * Tests PricesPDHelper, which stores and looks up customer prices, discounts and special charge
 * prices for the price types passed in as numbers. Prices are either saved through the helper with
 * an 'I', 'U' or 'D' flag on each entry, or inserted as raw rows in the test's transaction. The
 * lookups are then checked: a price applies from its start date on, the latest start on or before
 * the date wins, and customer price lists are searched in priority order. Each test runs in a
 * nested session that the After method ends together with the transaction.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.Date;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericSpecialChargePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;

public class PricesPDHelperTest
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
		session.setSysUserProfile(new SysUserProfile(7));
		ServerSessionMgr.startNestedSession(session);
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
		ServerSessionMgr.endNestedSession();
	}

	@Test
	public void theLinePriceForADateIsTheOneWithTheLatestStartDateOnOrBeforeIt() throws Exception
	{
		PricesPDHelper helper = Main.getBean(PricesPDHelper.class);
		EmblemTemplateLine line = new EmblemTemplateLine(9301);
		helper.saveAllCustomerPrices(7, line, new ArrayList<GenericPrice>(Arrays.asList(
				new EmblemTemplateLinePrice(-1, 2.5, Date.valueOf("2026-01-01"), line, 'I'),
				new EmblemTemplateLinePrice(-1, 3.0, Date.valueOf("2026-07-01"), line, 'I'))));
		helper.saveAllCustomerPrices(4, line, new ArrayList<GenericPrice>(Arrays.asList(
				new EmblemTemplateLinePrice(-1, 9.0, Date.valueOf("2026-03-01"), line, 'I'))));

		// On 2026-06-30 the July price has not started, so the January 2.5 applies. From
		// 2026-07-01 on it is 3.0.
		assertEquals(2.5, helper.findPrice(7, line, Date.valueOf("2026-06-30"), false).getPrice(), 0);
		assertEquals(3.0, helper.findPrice(7, line, Date.valueOf("2026-07-01"), false).getPrice(), 0);
		assertNull(helper.findPrice(7, line, Date.valueOf("2025-12-31"), false));
		// With a null date the result here is 3.0, the price with the latest start date.
		assertEquals(3.0, helper.findPrice(7, line, null, false).getPrice(), 0);
		// the sales prices (type 4) are kept apart from the emblem prices (type 7)
		assertEquals(9.0, helper.findPrice(4, line, Date.valueOf("2026-06-30"), false).getPrice(), 0);

		// a price flagged 'D' is deleted, one flagged 'U' rewritten
		ArrayList<GenericPrice> prices = helper.getAllCustomerPrices(7, line);
		// Only the two type 7 prices come back, and the type 4 price is left out.
		assertEquals(2, prices.size());
		// Whichever entry is rewritten, the other one is removed, so only the 2.75 price remains
		// for 2026-08-01.
		prices.get(0).setDbFlag('U');
		prices.get(0).setPrice(2.75);
		prices.get(1).setDbFlag('D');
		helper.saveAllCustomerPrices(7, line, prices);
		// Saving removes the 'D' entry from the list that was passed in, not only from the table.
		assertEquals(1, prices.size());
		assertEquals(2.75, helper.findPrice(7, line, Date.valueOf("2026-08-01"), false).getPrice(), 0);
	}

	@Test
	public void aSpecialChargePriceComesFromTheFirstActivePriceListByPriorityThatHasOne() throws Exception
	{
		Connection con = Transaction.getConnection();
		try ( Statement st = con.createStatement() )
		{
			// customer 9401: own list (priority 1), general list 9402 (priority 2), an ended list and a wash list (type 1)
			st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, GENERALPRICELIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE) values "
					+ "(9411, 9401, 10, 9402, 2, DATE '2026-01-01', DATE '9999-12-31'), (9412, 9401, 10, null, 1, DATE '2026-01-01', DATE '9999-12-31'), "
					+ "(9413, 9401, 10, 9403, 0, DATE '2026-01-01', DATE '2026-03-01'), (9414, 9401, 1, 9402, 0, DATE '2026-01-01', DATE '9999-12-31')");
			// General list 9402 prices charge 9405 at 4 from January and 5 from June, and charge
			// 9406 at 6. The ended list 9403 prices 9405 at 1.
			st.executeUpdate("insert into GENERALSPECIALCHARGEPRICE (GENERALSPECIALCHARGEPRICE_ID, GENERALPRICELIST_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT) values "
					+ "(9421, 9402, 9405, DATE '2026-01-01', 4, 0, -999, -999), (9422, 9402, 9405, DATE '2026-06-01', 5, 0, -999, -999), "
					+ "(9423, 9402, 9406, DATE '2026-01-01', 6, 0, -999, -999), (9424, 9403, 9405, DATE '2026-01-01', 1, 0, -999, -999)");
			// The customer's own price for charge 9406 is 12.5 percent with a minimum of 3, from
			// 2026-02-01. Its -999 maximum is passed through unchanged, as checked below.
			st.executeUpdate("insert into CUSTOMERSPECIALCHARGEPRICE (CUSTOMERSPECIALCHARGEPRICE_ID, CUSTOMER_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT) values "
					+ "(9431, 9401, 9406, DATE '2026-02-01', 0, 12.5, 3, -999)");
		}
		PricesPDHelper helper = Main.getBean(PricesPDHelper.class);
		Customer customer = new Customer(9401);
		Date date = Date.valueOf("2026-07-01");

		// On 2026-07-01 the type 10 lists come back with the lower priority number first: 9412 (1)
		// before 9411 (2). List 9413 has ended and 9414 is type 1.
		List<PriceListPerCustomer> lists = helper.getAllActivePriceLists(customer, 10, date, PriceListPerCustomer.class);
		assertEquals(Arrays.asList(9412L, 9411L), Arrays.asList(lists.get(0).getID(), lists.get(1).getID()));
		assertEquals(2, lists.size());
		// the ended list 9413 is still active on an earlier date, with the highest priority
		assertEquals(9413, helper.getAllActivePriceLists(customer, 10, Date.valueOf("2026-02-28"), PriceListPerCustomer.class).get(0).getID());

		// the customer's own list has no price of charge 9405: the general list's latest on or before the date
		assertEquals(5, helper.findSpecialChargePrice(lists, new SpecialCharge(9405), customer, date).getPrice(), 0);
		// On 2026-05-31 the June price of 5 has not started, so the January 4 applies.
		assertEquals(4, helper.findSpecialChargePrice(lists, new SpecialCharge(9405), customer, Date.valueOf("2026-05-31")).getPrice(), 0);
		GenericSpecialChargePrice own = helper.findSpecialChargePrice(lists, new SpecialCharge(9406), customer, date);
		assertEquals(12.5, own.getPercentage(), 0);
		assertEquals(-999, own.getMaximumAmount(), 0);
		// before the customer's own price starts, the general one applies
		assertEquals(6, helper.findSpecialChargePrice(lists, new SpecialCharge(9406), customer, Date.valueOf("2026-01-15")).getPrice(), 0);
		// No list and no customer row prices charge 9407, so the result is null.
		assertNull(helper.findSpecialChargePrice(lists, new SpecialCharge(9407), customer, date));
	}

	@Test
	public void aContractsSpecialChargePriceComesFromItsRunningSpecialChargePriceLists() throws Exception
	{
		Connection con = Transaction.getConnection();
		try ( Statement st = con.createStatement() )
		{
			// The contract is looked up below by its code 'K9501', not by its ID.
			st.executeUpdate("insert into CONTRACT (CONTRACT_ID, CODE, DESCRIPTION) values (9501, 'K9501', 'contract')");
			// list 9502 ended, 9503 runs for special charges, 9504 runs for another price type
			st.executeUpdate("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRIORITY, PRICETYPE) values "
					+ "(9511, 9501, 9502, DATE '2000-01-01', DATE '2001-01-01', 'Y', 1, 10), (9512, 9501, 9503, DATE '2000-01-01', DATE '9999-12-31', 'Y', 2, 10), "
					+ "(9513, 9501, 9504, DATE '2000-01-01', DATE '9999-12-31', 'Y', 0, 1)");
			st.executeUpdate("insert into GENERALSPECIALCHARGEPRICE (GENERALSPECIALCHARGEPRICE_ID, GENERALPRICELIST_ID, SPECIALCHARGE_ID, STARTDATE, PRICE, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT) values "
					+ "(9521, 9502, 9505, DATE '2000-01-01', 1, 0, -999, -999), (9522, 9503, 9505, DATE '2000-01-01', 7, 0, -999, -999), "
					+ "(9523, 9504, 9505, DATE '2000-01-01', 2, 0, -999, -999)");
		}
		PricesPDHelper helper = Main.getBean(PricesPDHelper.class);
		// Result 7 comes from 9503 even though 9502 has priority 1 and 9504 priority 0: 9502 ended
		// in 2001 and 9504's contract list is type 1, not 10.
		GenericSpecialChargePrice gp = helper.getContractGeneralSpecialChargelPrice("K9501", new SpecialCharge(9505));
		assertEquals(7, gp.getPrice(), 0);
		assertEquals(9503, gp.getGeneralPriceList().getID());
		assertNull(helper.getContractGeneralSpecialChargelPrice("K9501", new SpecialCharge(9506)));
		// An unknown contract code gives null rather than an exception.
		assertNull(helper.getContractGeneralSpecialChargelPrice("K9599", new SpecialCharge(9505)));
	}

	@Test
	public void aProductsPriceComesFromTheFirstActivePriceListThatHasOneAndItsOwnPricesAreStored() throws Exception
	{
		Connection con = Transaction.getConnection();
		try ( Statement st = con.createStatement() )
		{
			// customer 9601: own rent list (priority 1), general rent list 9602 (priority 2); own discount list
			st.executeUpdate("insert into PRICELISTPERCUSTOMER (PRICELISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, GENERALPRICELIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE) values "
					+ "(9611, 9601, 2, null, 1, DATE '2026-01-01', DATE '9999-12-31'), (9612, 9601, 2, 9602, 2, DATE '2026-01-01', DATE '9999-12-31')");
			st.executeUpdate("insert into DISCOUNTLISTPERCUSTOMER (DISCOUNTLISTPERCUSTOMER_ID, CUSTOMER_ID, PRICETYPE, GENERALDISCOUNTLIST_ID, PRIORITY, DATEACTIVE, DATEINACTIVE) values "
					+ "(9613, 9601, 2, null, 1, DATE '2026-01-01', DATE '9999-12-31')");
			// General list 9602 prices the product at 0 changes a week and rent type 1: 1.5 from
			// January and 1.75 from May. It also has rows for 2 and 3 changes a week with rent
			// type 2, at 3 and 4.
			st.executeUpdate("insert into GENERALRENTPRICE (GENERALRENTPRICE_ID, GENERALPRICELIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, CHANGESPERWEEK, TYPEOFRENT, STARTDATE, PRICE) values "
					+ "(9621, 9602, 9603, 9604, 9605, 0, 1, DATE '2026-01-01', 1.5), (9622, 9602, 9603, 9604, 9605, 0, 1, DATE '2026-05-01', 1.75), "
					+ "(9623, 9602, 9603, 9604, 9605, 2, 2, DATE '2026-01-01', 3), (9624, 9602, 9603, 9604, 9605, 3, 2, DATE '2026-01-01', 4)");
		}
		PricesPDHelper helper = Main.getBean(PricesPDHelper.class);
		obvatia.bl.customer.ProductListPerCustomer plpc = new obvatia.bl.customer.ProductListPerCustomer(9606);
		plpc.setCustomer(new Customer(9601));
		plpc.setProduct(new obvatia.bl.product.Product(9603));
		plpc.setSizeDefinition(new obvatia.bl.product.SizeDefinition(9604));
		plpc.setFinishingMethod(new obvatia.bl.product.FinishingMethod(9605));
		plpc.setBillingMethod(1);

		// no own rent price yet: the general list's latest on or before the date
		assertEquals(1.75, helper.findPrice(2, plpc, Date.valueOf("2026-07-01"), true).getPrice(), 0);
		assertEquals(1.5, helper.findPrice(2, plpc, Date.valueOf("2026-04-30"), true).getPrice(), 0);
		assertNull(helper.findPrice(2, plpc, Date.valueOf("2025-12-31"), true));

		// an own price, stored through the helper, comes first (its list has the higher priority)
		obvatia.bl.customer.CustomerRentPrice own = new obvatia.bl.customer.CustomerRentPrice();
		own.setStartDate(Date.valueOf("2026-06-01"));
		own.setPrice(1.25);
		own.setDbFlag('I');
		helper.saveAllCustomerPrices(2, plpc, new ArrayList<GenericPrice>(Arrays.asList(own)));
		// List 9611 is the customer's own list with priority 1, so the new own 1.25 from June
		// beats the general 1.75.
		assertEquals(1.25, helper.findPrice(2, plpc, Date.valueOf("2026-07-01"), true).getPrice(), 0);
		// On 2026-04-30 the own price has not started, and the general list still gives 1.5.
		assertEquals(1.5, helper.findPrice(2, plpc, Date.valueOf("2026-04-30"), true).getPrice(), 0);
		assertEquals(1, helper.getAllCustomerPrices(2, plpc).size());

		// own discounts: stored and found
		obvatia.bl.customer.GenericDiscount discount = new obvatia.bl.customer.CustomerRentDiscount();
		discount.setStartDate(Date.valueOf("2026-01-01"));
		discount.setDiscount(10);
		discount.setDbFlag('I');
		// The discount is saved with flag 'I' like the prices; its own discount list 9613 is of
		// the same type 2.
		helper.saveAllCustomerDiscounts(2, plpc, new ArrayList<>(Arrays.asList(discount)));
		assertEquals(10, helper.findDiscount(2, plpc, Date.valueOf("2026-07-01")).getDiscount(), 0);

		// the general rent price per number of changes a week: exact, best fit above, none
		assertEquals(3, helper.findChangesPerWeekPrice(2, 2, 9601, 9603, 9604, 9605, Date.valueOf("2026-07-01"), false, false, false).getPrice(), 0);
		// Asking for 5 changes a week with the first boolean on gives 4, the price of the row with
		// 3 changes. With it off there is no exact row for 5, and the result is null.
		assertEquals(4, helper.findChangesPerWeekPrice(2, 5, 9601, 9603, 9604, 9605, Date.valueOf("2026-07-01"), true, false, false).getPrice(), 0);
		assertNull(helper.findChangesPerWeekPrice(2, 5, 9601, 9603, 9604, 9605, Date.valueOf("2026-07-01"), false, false, false));
	}

	@Test
	public void deletingACustomersWeightPriceRemovesItsOwnRowAndNoReplacementPrice() throws Exception
	{
		Connection con = Transaction.getConnection();
		try ( Statement st = con.createStatement() )
		{
			st.executeUpdate("insert into CUSTOMERWEIGHTPRICE (CUSTOMERWEIGHTPRICE_ID, WEIGHINGCATEGPERCUSTOMER_ID, STARTDATE, PRICE) values (9651, 9652, date '2026-01-01', 1.5)");
			// Both rows share ID 9651 on purpose, to show which table type 5 deletes from.
			st.executeUpdate("insert into CUSTOMERREPLACEMENTPRICE (CUSTOMERREPLACEMENTPRICE_ID, CUSTOMER_ID, PRODUCT_ID, STARTDATE, PRICE) values (9651, 9653, 9654, date '2026-01-01', 8)");
		}
		Main.getBean(PricesPDHelper.class).deleteCustomerPrice(5, new GenericPrice(9651));
		// Type 5 deletes only from CUSTOMERWEIGHTPRICE; the replacement price with the same ID
		// stays.
		assertEquals(0, count(con, "select count(*) from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = 9651"));
		assertEquals(1, count(con, "select count(*) from CUSTOMERREPLACEMENTPRICE where CUSTOMERREPLACEMENTPRICE_ID = 9651"));
	}

	/**
	 * Runs a single-value query and returns its first column. A count(*) without group by always
	 * yields one row, so the result of next is not checked.
	 */
	private static int count(Connection con, String sql) throws Exception
	{
		try ( Statement st = con.createStatement(); java.sql.ResultSet rs = st.executeQuery(sql) )
		{
			rs.next();
			return rs.getInt(1);
		}
	}
}
