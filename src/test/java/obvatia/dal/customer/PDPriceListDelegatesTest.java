/*
 * Checks a group of price list data access beans, each fetched through Main.getBean, ending the
 * transaction after every test. Referenced price lists, products, size definitions and
 * per-customer product lines are given by fixed IDs only. Each test creates rows and then asserts
 * on what the query methods return, including empty results for lists or IDs that hold no data.
 * The date helper only shortens Date.valueOf.
 */
package obvatia.dal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import obvatia.ServerForTests;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.GeneralDiscountList;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GeneralWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;

public class PDPriceListDelegatesTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		ServerForTests.start();
	}

	@After
	public void endTransaction()
	{
		Transaction.end(false);
	}

	private static Date date(String s)
	{
		return Date.valueOf(s);
	}

	@Test
	public void generalPriceListsAndTheirPricesAreStoredAndFound() throws Exception
	{
		IPDGeneralPriceList pdList = Main.getBean(IPDGeneralPriceList.class);
		GeneralPriceList gpl = new GeneralPriceList(-1);
		gpl.setCode("41");
		gpl.setDescription("Sales");
		gpl.setPriceType(4);
		gpl.setActive(true);
		long gplID = pdList.create(gpl);
		// The expected value is one above the code 41 just stored for type 4.
		assertEquals("42", pdList.getMaxNumericCodeForType(4));
		// No sales price exists yet for the new list, so this is false. After the two creates
		// below it turns true.
		assertFalse(pdList.arePricesDefinedForPriceList(gplID, 4));

		IPDGeneralSalesPrice pdSales = Main.getBean(IPDGeneralSalesPrice.class);
		GeneralSalesPrice price = new GeneralSalesPrice(-1);
		price.setGeneralPriceList(new GeneralPriceList(gplID));
		price.setProduct(new Product(7001));
		price.setSizeDefinition(new SizeDefinition(7002));
		price.setStartDate(date("2026-01-01"));
		price.setPrice(12.5);
		long firstID = pdSales.create(price);
		// The copy gets ID -1, so create inserts it as a second row with the same list, product,
		// size and start date but price 10.
		GeneralSalesPrice second = (GeneralSalesPrice) price.makeCopy();
		second.setID(-1);
		second.setPrice(10);
		long secondID = pdSales.create(second);
		assertTrue(pdList.arePricesDefinedForPriceList(gplID, 4));
		// For the same product, size and list, the first stored price is reported as volume 1 and
		// the second is not.
		assertTrue(pdSales.isPriceForVolume1(7001, 7002, gplID, firstID, 0));
		assertFalse(pdSales.isPriceForVolume1(7001, 7002, gplID, secondID, 0));

		SelectionCriteria sc = new SelectionCriteria();
		// Filtering on price 10.0 has to skip the first row at 12.5 and return only the copy.
		sc.addEqualCondition("price", 10.0);
		ArrayList<GeneralSalesPrice> tens = pdSales.loadAll(gplID, sc);
		assertEquals(1, tens.size());
		assertEquals(secondID, tens.get(0).getID());

		ProductListPerCustomer plpc = new ProductListPerCustomer(-1);
		plpc.setProduct(new Product(7001));
		plpc.setSizeDefinition(new SizeDefinition(7002));
		// Both prices match the product and size of the product line, so two are returned.
		assertEquals(2, pdSales.getGeneralSalesPrices(new GeneralPriceList(gplID), plpc).size());

		SelectionCriteria byCode = new SelectionCriteria();
		byCode.addEqualCondition("code", "41");
		assertEquals(1, pdList.getCollection(byCode).size());
		// Queries for a customer or list that has no rows, here 99999 and ID 0, come back empty
		// rather than null.
		assertTrue(pdList.loadBothPricelists(new SelectionCriteria(), 99999).isEmpty());
		assertTrue(pdList.notAllowedPriceListsDefined(byCode).isEmpty());
		assertTrue(pdList.getGeneralPricesForRatificationDialog(0, gplID, 1).isEmpty());
		SelectionCriteria byDate = new SelectionCriteria();
		// The STARTDATE condition would also match the sales prices' date, so the empty results
		// show that the repair, special charge and insurance beans do not return them for this
		// list. The weight price query passes no criteria at all.
		byDate.addCondition("STARTDATE", SelectionCriteria.GREATER_OR_EQUAL, date("2026-01-01"), SelectionCriteria.AND);
		assertTrue(Main.getBean(IPDGeneralRepairPrice.class).loadAll(gplID, byDate).isEmpty());
		assertTrue(Main.getBean(IPDGeneralSpecialChargePrice.class).loadAll(gplID, byDate).isEmpty());
		assertTrue(Main.getBean(IPDGeneralWeightPrice.class).loadAll(gplID, null).isEmpty());
		assertTrue(Main.getBean(IPDGeneralInsurancePrice.class).loadAll(gplID, byDate).isEmpty());
	}

	@Test
	public void washPricesAreListedForTheProductLineAndRemoved() throws Exception
	{
		IPDGeneralWashPrice pd = Main.getBean(IPDGeneralWashPrice.class);
		GeneralWashPrice price = new GeneralWashPrice(-1);
		price.setGeneralPriceList(new GeneralPriceList(8100));
		price.setProduct(new Product(8101));
		price.setSizeDefinition(new SizeDefinition(8102));
		// Price type 1 is asked for again below, while asking for type 2 finds nothing.
		price.setPriceType(1);
		price.setStartDate(date("2026-02-01"));
		price.setPrice(1.25);
		pd.create(price);
		ProductListPerCustomer plpc = new ProductListPerCustomer(-1);
		plpc.setProduct(new Product(8101));
		plpc.setSizeDefinition(new SizeDefinition(8102));
		List<GeneralWashPrice> found = pd.getGeneralWashPriceList(new GeneralPriceList(8100), plpc, 1);
		assertEquals(1, found.size());
		assertEquals(1.25, found.get(0).getPrice(), 0);
		assertTrue(pd.getGeneralWashPriceList(new GeneralPriceList(8100), plpc, 2).isEmpty());
		// Removal by product line and list leaves list 8100 with no wash prices, which loadAll
		// with no criteria confirms.
		pd.removeAllGeneralWashPriceList(plpc, Arrays.asList(new GeneralPriceList(8100)));
		assertTrue(pd.loadAll(8100, null).isEmpty());
	}

	@Test
	public void customerPricesAndDiscountsAreCopiedToAnotherProductLine() throws Exception
	{
		IPDCustomerWashDiscount pdDiscount = Main.getBean(IPDCustomerWashDiscount.class);
		CustomerWashDiscount discount = new CustomerWashDiscount(-1);
		discount.setProductListPerCustomer(new ProductListPerCustomer(9001));
		discount.setStartDate(date("2026-03-01"));
		discount.setDiscount(5);
		// Flagged 'I', the discount is inserted by storeAllCustomerWashDiscounts, which writes the
		// new ID back into the object.
		discount.setDbFlag('I');
		pdDiscount.storeAllCustomerWashDiscounts(new ArrayList<>(Arrays.asList(discount)));
		assertTrue(discount.getID() > 0);
		// Both copy calls take the source product line first and the target second. The criteria
		// on PRODUCTLISTPERCUSTOMER_ID 9002 below then finds the copies of both the rent price and
		// the discount.
		pdDiscount.copyCustomerWashDiscount(9001, 9002);

		IPDCustomerRentPrice pdRent = Main.getBean(IPDCustomerRentPrice.class);
		CustomerRentPrice rent = new CustomerRentPrice(-1);
		rent.setProductListPerCustomer(new ProductListPerCustomer(9001));
		rent.setChangesPerWeek(2);
		rent.setStartDate(date("2026-03-01"));
		rent.setPrice(3.5);
		pdRent.create(rent);
		pdRent.copyCustomerRentPrice(9001, 9002);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("PRODUCTLISTPERCUSTOMER_ID", 9002L);
		ArrayList<CustomerRentPrice> copies = pdRent.getCollection(sc);
		assertEquals(1, copies.size());
		assertEquals(3.5, copies.get(0).getPrice(), 0);
		// The copy keeps the source row's price of 3.5 and its 2 changes per week.
		assertEquals(2, copies.get(0).getChangesPerWeek());
		assertEquals(1, pdDiscount.getCollection(sc).size());
	}

	@Test
	public void theCostReportPriceInForceIsTheLatestStarted() throws Exception
	{
		// The concrete class is fetched for storeAll, which takes the owner ID 9101 and the whole
		// list. getActualPrice is then called through the interface.
		PDCustomerCostReportPrice pd = Main.getBean(PDCustomerCostReportPrice.class);
		CustomerCostReportPrice older = new CustomerCostReportPrice(-1);
		older.setStartDate(date("2026-01-01"));
		older.setPrice(1);
		older.setDbFlag('I');
		CustomerCostReportPrice newer = new CustomerCostReportPrice(-1);
		newer.setStartDate(date("2026-06-01"));
		newer.setPrice(2);
		newer.setDbFlag('I');
		pd.storeAll(9101, new ArrayList<>(Arrays.asList(older, newer)));
		// On 2026-07-01 both prices have started and the June one is the later, so price 2 is in
		// force. On 2026-03-01 only the January one has started, giving price 1.
		IPOPrice actual = Main.getBean(IPDCustomerCostReportPrice.class).getActualPrice(9101, date("2026-07-01"));
		assertEquals(2, actual.getPrice(), 0);
		assertEquals(1, Main.getBean(IPDCustomerCostReportPrice.class).getActualPrice(9101, date("2026-03-01")).getPrice(), 0);
		// No reissue price exists for 9101, so null is returned instead of a price.
		assertNull(Main.getBean(IPDCustomerReissuePrice.class).getActualPrice(9101, date("2026-07-01")));
	}

	@Test
	public void discountListsAreStoredAndListed() throws Exception
	{
		IPDGeneralDiscountList pd = Main.getBean(IPDGeneralDiscountList.class);
		GeneralDiscountList gdl = new GeneralDiscountList(-1);
		gdl.setCode("D1");
		gdl.setPriceType(1);
		long id = pd.create(gdl);
		GeneralDiscountList copy = new GeneralDiscountList(id);
		// Loading into a new object by ID reads back the stored code.
		pd.load(copy);
		assertEquals("D1", copy.getCode());
		assertTrue(pd.loadBothDiscountlists(new SelectionCriteria(), 99999).isEmpty());
		assertTrue(pd.getGeneralDiscountsForRatificationDialog(0, id).isEmpty());
		assertTrue(Main.getBean(IPDDiscountListPerCustomer.class).getCollection(new SelectionCriteria(), true).isEmpty());
		assertTrue(Main.getBean(IPDDiscountListPerCustomer.class).getCustomerDiscountsForRatificationDialog(1, 0).isEmpty());
	}
}
